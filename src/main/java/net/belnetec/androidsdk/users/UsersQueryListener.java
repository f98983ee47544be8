/*
 * Callback pair reporting a collection of users or a failure message.
 */
package net.belnetec.androidsdk.users;

import java.util.Collection;

public interface UsersQueryListener {

    void onTaskSucceeded(Collection<User> users);
    void onTaskFailed(String message);

}
