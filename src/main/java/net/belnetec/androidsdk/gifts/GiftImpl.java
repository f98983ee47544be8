/*
 * Builds a gift from one server JSON object and turns the nested sender object into a User through
 * the supplied provider. checkSender reports whether that lookup produced a user.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftImpl implements Gift {
    private String mId;
    private String mBundleId;
    private Date mSendingTime;
    private String mPayload;
    private User mSender;

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getBundleId() {
        return mBundleId;
    }

    @Override
    public Date getSendingTime() {
        return mSendingTime;
    }

    @Override
    public String getPayload() {
        return mPayload;
    }

    @Override
    public User getSender() { return mSender; }

    @Override
    public boolean checkSender() { return null != mSender; }

    /**
     * Throws on null or empty JSON, and when id or bundle_id is missing. created_at, payload and
     * sender are optional, and payload defaults to an empty string. The provider must be non-null,
     * and it receives null when there is no sender object.
     */
    public GiftImpl(JSONObject json, UserProvider userProvider ) throws JSONException {
        if(json == null || json.length() == 0) {
            throw new JSONException("Empty JSON received");
        }
        mId = json.getString("id");
        mBundleId = json.getString("bundle_id");
        mSendingTime = DateHelper.dateFromString(json.optString("created_at"));
        mPayload = json.optString("payload");
        mSender = userProvider.getUser(json.optJSONObject("sender"));
    }
}
