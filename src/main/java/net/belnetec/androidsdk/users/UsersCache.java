/*
 * Keeps one holder object per user id. Callers get that stable User reference back, and its data
 * is replaced whenever a newer copy of the same user is added. The holder only tells its
 * registered listeners about a change when the new data differs from the data it already has. The
 * id map is guarded by its own lock, and each holder's listener list has a separate lock.
 */
package net.belnetec.androidsdk.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONObject;

public class UsersCache {

    public UsersCache() {
    }

    public User getUser(String uid)
    {
        // Reads take the same lock as writes because HashMap is not thread-safe. Returns the
        // holder, or null for an unknown id.
        synchronized(_users) {
            return _users.get(uid);
        }
    }

    public User addUser(User user)
    {
        synchronized (_users) {
            return addUserImpl(user);
        }
    }

    /**
     * A null element throws partway through the loop, and the elements before it stay cached. The
     * returned holders are in input order.
     */
    public Collection<User> addUsers(Collection<User> users) {
        if (users == null) throw new IllegalArgumentException("users is null!");

        List<User> returnList = new ArrayList<User>(users.size());
        synchronized (_users) {
            for (User user : users) {
                returnList.add(addUserImpl(user));
            }
        }
        return returnList;
    }

    /**
     * The caller must hold the _users lock. For a known id the existing holder is updated in
     * place, so references handed out earlier see the new data.
     */
    private User addUserImpl(User user)
    {
        if (user == null) throw new IllegalArgumentException("user is null!");
        if (user.getId() == null) throw new IllegalArgumentException("user with null id!");

        UserHolder holder = _users.get(user.getId());
        if (holder != null) {
            Log.fv("Update user in cache %s", user);
            holder.update(user);
        } else {
            Log.fv("Add user to cache %s", user);
            holder =  new UserHolder(user);
            _users.put(user.getId(), holder);
        }

        Log.fv("Holder: " + holder);
        return holder;
    }

    Map<String, UserHolder> _users =  new HashMap<String, UserHolder>();

    class UserHolder implements User {

        public UserHolder(User user) {
            if (user == null) throw new IllegalArgumentException("user is null!");
            _user =  user;
        }

        public void update(User user)
        {
            if (user == null) throw new IllegalArgumentException("user is null on update!");
            // A holder's id never changes; only the data behind it does.
            if (EqualsHelper.equals(user.getId(), getId()) == false) {
                throw new IllegalArgumentException("user id mismatch on update! (" + user.getId() + "!=" + getId() + ")");
            }

            // equals delegates to the wrapped user. With UserImpl it compares all six fields, so
            // adding an identical copy replaces nothing and notifies no one.
            if (equals(user) == false)
            {
                _user =  user;

                // Listeners are copied under the lock and called outside it, so a listener can
                // remove itself without a ConcurrentModificationException. They still run on the
                // adding thread while the _users lock is held.
                UserUpdateListener[] listeners;
                synchronized (_listeners) {
                    listeners = _listeners.toArray(new UserUpdateListener[0]);
                }

                for(UserUpdateListener l : listeners)
                {
                    l.onUserUpdated(user);
                }
            }
        }

        @Override
        public String getId() {
            return _user.getId();
        }

        @Override
        public String getName() {
            return _user.getName();
        }

        @Override
        public Date getLastSeenAt() { return _user.getLastSeenAt(); }

        @Override
        public String getAvatarUrl() {
            return _user.getAvatarUrl();
        }

        @Override
        public Date getAvatarTimestamp() {
            return _user.getAvatarTimestamp();
        }

        @Override
        public String getMetadata() {
            return _user.getMetadata();
        }

        @Override
        public void addUpdateListener(UserUpdateListener listener) {
            synchronized (_listeners) {
                _listeners.add(listener);
            }
        }

        @Override
        public void removeUpdateListener(UserUpdateListener listener) {
            synchronized (_listeners) {
                _listeners.remove(listener);
            }
        }

        @Override
        public JSONObject toJson() {
            return _user.toJson();
        }

        @Override
        public String toString() {
            return _user.toString();
        }

        /**
         * Equality and hash follow the wrapped user, so a holder equals a plain user that has the
         * same data.
         */
        @Override
        public boolean equals(Object u) {
            return _user.equals(u);
        }

        @Override
        public int hashCode() {
            return _user.hashCode();
        }

        private User _user;
        /**
         * Listeners belong to the holder, so they stay registered when _user is replaced.
         */
        private List<UserUpdateListener> _listeners = new LinkedList<UserUpdateListener>();
    }
}
