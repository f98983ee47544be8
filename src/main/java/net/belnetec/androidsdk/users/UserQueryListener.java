package net.belnetec.androidsdk.users;

/**
 *
 * Listener of UsersManager query operation results
 *
 */

public interface UserQueryListener {

    /**
     * The user from a query; failures go to onTaskFailed.
     */
    void onTaskSucceeded(User result);

    void onTaskFailed(String error);
}
