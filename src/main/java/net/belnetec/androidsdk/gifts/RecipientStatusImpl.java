/*
 * Parses one recipient entry of the status query into eligibility and cooldown values.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientStatusImpl implements RecipientStatus {
    String mUserId;
    boolean mIsAvailable;
    int mCooldown;
    Date mCooldownEndingDate;

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public boolean isAvailable() {
        return mIsAvailable;
    }

    @Override
    public int getCooldown() {
        return mCooldown;
    }

    @Override
    public Date getCooldownEndingDate() {
        return mCooldownEndingDate;
    }

    public boolean hasCooldownEndingDate() {
        return mCooldownEndingDate != null;
    }

    /**
     * player_id and is_eligible are required and throw if absent; the cooldown fields are
     * optional.
     */
    public RecipientStatusImpl(JSONObject json) throws JSONException {
        if(json == null || json.length() == 0){
            throw new JSONException("Empty JSON received");
        }

        mUserId = json.getString("player_id");
        mIsAvailable = json.getBoolean("is_eligible");
        // Eligible users always get 0. Otherwise cooldown_sec is used, or -1 when it is missing or
        // not convertible; for example {player_id: p1, is_eligible: false} gives -1.
        mCooldown =  mIsAvailable ? 0 : json.optInt("cooldown_sec", -1);
        mCooldownEndingDate = optDate(json, "cooldown_at");
    }

    private Date optDate(JSONObject json, String key) {
        // An absent key reads as an empty string, and a JSON null can read as the text null. Both
        // end as a null date.
        String dateStr  = json.optString(key);
        return (null != dateStr && dateStr.length() > 0 && !"null".equals(dateStr)) ? DateHelper.dateFromString(dateStr) : null;
    }
}
