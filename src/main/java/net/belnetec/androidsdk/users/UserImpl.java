/*
 * Holds the six fields of one user, filled either from explicit values or by parsing a JSON
 * object, and writes them back to JSON under the same keys. There are no setters, and the listener
 * methods do nothing. Equality compares all six fields against any User implementation, while the
 * hash uses only the id.
 */
package net.belnetec.androidsdk.users;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RedSky user dto
 *
 */
public class UserImpl
        implements User {


    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Date getLastSeenAt() {
        return mLastSeenAt;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public Date getAvatarTimestamp() {
        return mAvatarTimestamp;
    }

    public String getMetadata() {
        return mMetadata;
    }

    /**
     * Registering a listener has no effect, so this class never sends update notifications;
     * UsersCache holders are the objects that send them.
     */
    @Override
    public void addUpdateListener(UserUpdateListener listener)
    {
    }

    @Override
    public void removeUpdateListener(UserUpdateListener listener)
    {

    }

    /**
     * Creates user from explicit values
     */
    public UserImpl(String id, String name, Date lastSeenAt, String avatarUrl, Date avatarTimestamp, String metadata) {
        mId = id;
        mName = name;
        mAvatarUrl = avatarUrl;
        mAvatarTimestamp = avatarTimestamp;
        mLastSeenAt = lastSeenAt;
        mMetadata = metadata;
    }

    /**
     * Null or empty JSON is rejected at once. The uid key is required, and getString throws
     * JSONException when it is missing. Name and avatar URL default to the empty string, and
     * metadata defaults to null.
     */
    public UserImpl(final JSONObject userJson) throws JSONException
    {
        if (userJson == null || userJson.length() == 0)
        {
            throw new JSONException("Empty JSON received");
        }

        mId = userJson.getString(kUid);
        mName = JsonHelper.optString(userJson, kName, "");
        mAvatarUrl = JsonHelper.optString(userJson, kAvatarUrl, "");
        // Both dates are read as strings and converted by DateHelper; toJson writes them back
        // through DateHelper.stringFromDate under the same keys.
        mAvatarTimestamp = DateHelper.dateFromString(userJson.optString(kAvatarTimestamp));
        mLastSeenAt = DateHelper.dateFromString(userJson.optString(kLastSeenAt));
        mMetadata = JsonHelper.optString(userJson, kMetadata, null);
    }

    @Override
    public JSONObject toJson()
    {
        // Uses the same key constants as the JSON constructor, so a user written here can be
        // parsed back by that constructor.
        JSONObject json = new JSONObject();
        try
        {
            json.put(kUid, mId);
            json.put(kName, mName);
            json.put(kAvatarUrl, mAvatarUrl);
            json.put(kAvatarTimestamp, DateHelper.stringFromDate(mAvatarTimestamp));
            json.put(kLastSeenAt, DateHelper.stringFromDate(mLastSeenAt));
            json.put(kMetadata, mMetadata);

            return json;
        }
        catch(JSONException ex)
        {
            throw new RuntimeException(ex); // never
        }
    }

    /**
     * Reference equality short-circuits to true. Any other User, such as a UsersCache holder, is
     * compared field by field, so a holder and a UserImpl with the same data are equal.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean result = true;
        if (other != this) {
            if (other == null) {
                result = false;
            } else if (other instanceof User) {
                User u = (User) other;
                if (
                    !EqualsHelper.equals(getId(), u.getId()) ||
                    !EqualsHelper.equals(getName(), u.getName()) ||
                    !EqualsHelper.equals(getLastSeenAt(), u.getLastSeenAt()) ||
                    !EqualsHelper.equals(getAvatarUrl(), u.getAvatarUrl()) ||
                    !EqualsHelper.equals(getAvatarTimestamp(), u.getAvatarTimestamp()) ||
                    !EqualsHelper.equals(getMetadata(), u.getMetadata())) {
                    result = false;
                }

            } else {
                result = false;
            }

        }
        return result;
    }

    /**
     * Users that are equal have the same id.
     */
    @Override
    public int hashCode() {
        // Equal users always share an id, so hashing on the id alone stays consistent with equals.
        // Two users that differ only in name or dates land in the same bucket.
        return getId() != null ? getId().hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the JSON text, so log lines show every field.
        return toJson().toString();
    }

    private String mId;
    private String mName;
    private String mAvatarUrl;
    private Date mAvatarTimestamp;
    private Date mLastSeenAt;


    private String mMetadata;

    // user dto keys
    private static final String kUid = "uid";
    private static final String kName = "username";
    private static final String kLastSeenAt = "last_seen_at";
    private static final String kAvatarUrl = "avatar_url";
    private static final String kAvatarTimestamp = "avatar_updated_at";
    private static final String kMetadata = "metadata";
}
