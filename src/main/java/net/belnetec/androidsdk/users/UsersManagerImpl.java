/*
 * Fetches user records from the server and keeps them in a shared UsersCache, letting several
 * callers share one network request per uid. Each caller's query becomes a Request holding
 * RequestStatus objects, and mUserRequested maps each uid in flight to its status so later callers
 * attach to it instead of starting another request. When a network request finishes, its callback
 * marks the statuses Succeeded or Failed, drops them from the map and calls fireListeners.
 * fireListeners completes every Request whose statuses are all resolved, reading the users back
 * from the cache. dispose sets a flag that the async requests read through isCancelled.
 */
package net.belnetec.androidsdk.users;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.QueryLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersManagerImpl implements UsersManager {
    /**
     * Set by dispose and returned from isCancelled of every request this manager starts, including
     * ones already in flight.
     */
    private boolean mDisposed;

    private enum RequestResult {
        None,
        Succeeded,
        Failed
    }

    /**
     * One status per uid per network request, shared by every Request waiting on that uid, so a
     * single result update reaches all of them.
     */
    class RequestStatus {
        public RequestStatus(String uid) {
            this.uid = uid;
        }

        public final String uid;
        // None while the query for this user is still pending
        public RequestResult result = RequestResult.None;
        /**
         * Set only together with Failed; fireListeners passes its localized message to the failing
         * Request.
         */
        public Exception error;
    }

    /**
     * A caller's pending query: fireListeners checks getUids, then calls exactly one of the two
     * callbacks and drops the Request from mRequests.
     */
    interface Request {
        List<RequestStatus> getUids();
        void onTaskSucceeded(List<User> users);
        void onTaskFailed(String message);
    }

    /**
     * Adapts the list-based completion to a listener that expects a single user; it always holds
     * exactly one status.
     */
    class RequestSingle implements Request {
        private List<RequestStatus> uids = new ArrayList<RequestStatus>(1);
        private AsyncTaskWithResultListener<User> listener;

        @Override
        public List<RequestStatus> getUids() {
            return uids;
        }

        public RequestSingle(RequestStatus uid, AsyncTaskWithResultListener<User> listener) {
            this.uids.add(uid);
            this.listener = listener;
        }

        @Override
        public void onTaskSucceeded(List<User> users) {
            // An empty list means the query succeeded but the cache has no entry for the uid,
            // because fireListeners skips uids missing from the cache.
            if (users.size() > 0) {
                listener.onTaskSucceeded(users.get(0));
            }
            else {
                listener.onTaskFailed("User not found");
            }
        }

        @Override
        public void onTaskFailed(String message) {
            listener.onTaskFailed(message);
        }
    }

    /**
     * Passes on whichever requested users were found in the cache, which can be fewer than were
     * asked for.
     */
    class RequestMany implements Request {
        private List<RequestStatus> uids;
        private AsyncTaskWithResultListener<Collection<User>> listener;

        @Override
        public List<RequestStatus> getUids() {
            return uids;
        }

        public RequestMany(List<RequestStatus> uids, AsyncTaskWithResultListener<Collection<User>> listener) {
            this.uids = uids;
            this.listener = listener;
        }

        @Override
        public void onTaskSucceeded(List<User> users) {
            listener.onTaskSucceeded(users);
        }

        @Override
        public void onTaskFailed(String message) {
            listener.onTaskFailed(message);
        }
    }

    private final UsersCache mUsersCache;
    /**
     * Holds only uids whose network request is still in flight; the entry is removed on
     * completion, so a later query for the same uid starts a new request.
     */
    private final Map<String, RequestStatus> mUserRequested = new HashMap<String, RequestStatus>();
    /**
     * Callers still waiting. fireListeners walks this list by index from the end, so a removal
     * never shifts an entry it has yet to visit.
     */
    private final List<Request> mRequests = new LinkedList<Request>();

    public UsersManagerImpl(UsersCache usersCache) {
        mUsersCache = usersCache;
    }

    public void dispose() {
        mDisposed = true;
    }

    @Override
    public User getUser(String uid) {
        return mUsersCache.getUser(uid);
    }

    @Override
    public User getUserOrStub(String uid) {
        if (uid == null)
            throw new IllegalArgumentException("User id is null!");

        User user = mUsersCache.getUser(uid);
        // On a miss, a placeholder with an empty name and epoch dates is created and added to the
        // cache, so this method never returns null.
        if (user == null) {
            user = new UserImpl(uid, "", new Date(0), null, new Date(0), null);
            mUsersCache.addUser(user);
        }

        return user;
    }

    @Override
    public void queryUser(final String uid, UUID accountId, AsyncTaskWithResultListener<User> l) {
        QueryLogger logger = new QueryLogger("Query user info for '" + uid + "'");
        AsyncTaskWithResultListenerProxy<User> listener = new AsyncTaskWithResultListenerProxy<User>(l, logger);

        if (uid == null || uid.length() == 0) {
            listener.onTaskFailed("User Id is empty");
            return;
        }

        // A uid already in flight gets no second request; this listener is attached to the
        // existing status and fires when that request completes.
        RequestStatus ureq = mUserRequested.get(uid);
        if (ureq != null) {
            mRequests.add(new RequestSingle(ureq, listener));
            return;
        }

        // The status is registered before the request starts, so any query for this uid made while
        // the request is in flight joins it.
        ureq = new RequestStatus(uid);
        mUserRequested.put(uid, ureq);
        mRequests.add(new RequestSingle(ureq, listener));

        new AsyncRequest<User>(SdkInternal.getAccount(accountId), logger.getId()) {
            @Override
            protected boolean isCancelled() {
                return mDisposed;
            }

            @Override
            protected void onSuccess(User result) {
                // The server must answer with the requested uid; a mismatch is raised as an
                // AssertionError rather than being cached under the wrong id.
                if (!EqualsHelper.equals(result.getId(), uid)) {
                    throw new AssertionError("User id mismatch (" + result.getId() + " != " + uid + ")");
                }

                mUsersCache.addUser(result);

                // The status is marked before it leaves the map; waiting Requests still hold the
                // same object, so fireListeners sees Succeeded after the entry is gone.
                mUserRequested.get(uid).result = RequestResult.Succeeded;
                mUserRequested.remove(uid);

                fireListeners();
            }

            @Override
            protected void onFailure(Exception error) {
                // The error is kept on the shared status so every Request waiting on this uid
                // fails with its message.
                RequestStatus ureq = mUserRequested.get(uid);
                ureq.result = RequestResult.Failed;
                ureq.error = error;
                mUserRequested.remove(uid);

                fireListeners();
            }

            @Override
            protected User parseJson(JSONObject json) throws JSONException, ParseException {
                return new UserImpl(json);
            }
        }.startGet(ClientConfig.getQueryUserUrl(uid));
    }

    @Override
    public void queryUsers(final String[] uids, UUID accountId, AsyncTaskWithResultListener<Collection<User>> l) {
        QueryLogger logger = new QueryLogger("Query info for " + ((uids != null) ? uids.length : 0) + " users");
        AsyncTaskWithResultListenerProxy<Collection<User>> listener = new AsyncTaskWithResultListenerProxy<Collection<User>>(l, logger);

        // A null or empty array succeeds at once with an empty collection and no network call.
        if (uids == null || uids.length == 0) {
            listener.onTaskSucceeded(new ArrayList<User>());
            return;
        }

        List<RequestStatus> ureqs = new ArrayList<RequestStatus>(uids.length);
        final List<String> uidsForNewRequest = new ArrayList<String>(uids.length);

        // Splits the uids: those in flight reuse their existing status, and the rest go into one
        // new POST. For example, {a, b, a} with b in flight gives ureqs [b] and a new request for
        // [a].
        for (String uid : uids) {
            RequestStatus ureq = mUserRequested.get(uid);
            if (ureq == null) {
                // A repeated uid is asked for once.
                if (!uidsForNewRequest.contains(uid))
                    uidsForNewRequest.add(uid);
            }
            else {
                ureqs.add(ureq);
            }
        }

        // Every uid is already in flight, so the caller only waits on existing statuses.
        if (uidsForNewRequest.size() == 0) {
            mRequests.add(new RequestMany(ureqs, listener));
        }
        else {
            for (String uid : uidsForNewRequest) {
                RequestStatus ureq = new RequestStatus(uid);
                ureqs.add(ureq);
                mUserRequested.put(uid, ureq);
            }

            mRequests.add(new RequestMany(ureqs, listener));

            // The body is {"ids": [...]} listing only the uids not already in flight.
            JSONObject data = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for(String s : uidsForNewRequest) {
                    array.put(s);
                }
                data.put("ids", array);
            } catch (JSONException e) {
                listener.onTaskFailed(e.toString());
                return;
            }

            new AsyncRequestArray<User>(SdkInternal.getAccount(accountId), logger.getId()) {
                @Override
                protected boolean isCancelled() {
                    return mDisposed;
                }

                @Override
                protected void onSuccess(List<User> result) {
                    // Every uid sent is marked Succeeded even if the response omitted it. Such a
                    // uid is then missing from the cache, so it is left out of a RequestMany
                    // result and makes a RequestSingle report "User not found".
                    mUsersCache.addUsers(result);

                    for (String uid : uidsForNewRequest) {
                        mUserRequested.get(uid).result = RequestResult.Succeeded;
                        mUserRequested.remove(uid);
                    }

                    fireListeners();
                }

                @Override
                protected void onFailure(Exception error) {
                    // One failed POST fails every uid it carried, so each Request waiting on any
                    // of them fails with the same error.
                    for (String uid : uidsForNewRequest) {
                        RequestStatus ureq = mUserRequested.get(uid);
                        ureq.result = RequestResult.Failed;
                        ureq.error = error;
                        mUserRequested.remove(uid);
                    }

                    fireListeners();
                }

                @Override
                protected User parseJson(JSONObject json) throws JSONException, ParseException {
                    return new UserImpl(json);
                }
            }.startPost(ClientConfig.getQueryUsersUrl(), data);
        }
    }

    /**
     * Called after each network completion; completes every waiting Request whose statuses are all
     * resolved and leaves the rest queued.
     */
    private void fireListeners() {
        for (int i = mRequests.size() - 1; i >= 0 ; i--) {
            Request r = mRequests.get(i);
            // a request completes once none of its users is pending; any failure fails it
            boolean allSucceeded = true;
            // Statuses are scanned in order, and the first None or Failed ends the scan. For
            // example, [Succeeded, Failed, None] fails at the second status without reaching the
            // pending one.
            for (RequestStatus ur : r.getUids()) {
                if (ur.result == RequestResult.None) {
                    allSucceeded = false;
                    break;
                }

                if (ur.result == RequestResult.Failed) {
                    mRequests.remove(i);
                    r.onTaskFailed(ur.error.getLocalizedMessage());
                    allSucceeded = false;
                    break;
                }
            }

            // Users are gathered from the cache in status order, and uids with no cache entry are
            // skipped.
            if (allSucceeded) {
                List<User> users = new ArrayList<User>(r.getUids().size());
                for (RequestStatus rs : r.getUids()) {
                    User u = mUsersCache.getUser(rs.uid);
                    if (u != null)
                        users.add(u);
                }
                // The Request is removed before its callback runs, so a listener that queries
                // again appends a new entry beyond the indices still to be visited.
                mRequests.remove(i);
                r.onTaskSucceeded(users);
            }
        }
    }
}
