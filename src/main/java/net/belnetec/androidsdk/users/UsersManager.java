package net.belnetec.androidsdk.users;

import java.util.Collection;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface UsersManager {

    /**
     * Returns real user or null
     */
    User getUser(final String id);

    User getUserOrStub(final String id);

    void queryUser(final String id,
                          final UUID accountId,
                          final AsyncTaskWithResultListener<User> listener);

    /**
     * The batch form of queryUser: one accountId and one listener for all uids, with the users
     * delivered as a collection.
     */
    void queryUsers(final String []uids,
                          final UUID accountId,
                          final AsyncTaskWithResultListener<Collection<User>> listener);
}
