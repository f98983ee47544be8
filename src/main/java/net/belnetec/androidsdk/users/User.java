package net.belnetec.androidsdk.users;

import java.util.Date;

import org.json.JSONObject;

/**
 * User object
 */
public interface User {

    /**
     * Unique identifier of user in project
     */
    public String getId();

    /**
     * Publicly visible user name
     */
    public String getName();

    /**
     * Date and time when user was last seen online
     */
    public Date getLastSeenAt();

    /**
     * URL to user avatar image.
     * null if user didn't upload own avatar.
     * If url is not null, it is persistent for each unique user icon
     */
    public String getAvatarUrl();

    /**
     * Avatar last update or attachment date, if any
     */
    public Date getAvatarTimestamp();

    /**
     * Informative user metadata
     */
    public String getMetadata();

    /**
     * Register update listener.
     * Listener can be called on UI thread and from another thread
     */
    public void addUpdateListener(final UserUpdateListener listener);

    /**
     * Remove update listener
     */
    public void removeUpdateListener(final UserUpdateListener listener);

    /**
     * Returns JSONObject user representation to save
     */
    JSONObject toJson();
}
