package net.belnetec.androidsdk.users;

/**
 * User object update listener interface
 *
 */
public interface UserUpdateListener {

    /**
     * Notification about user update. This call can affect many times for one User
     */
    void onUserUpdated(final User user);
}
