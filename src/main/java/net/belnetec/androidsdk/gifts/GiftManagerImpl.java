/*
 * Runs each gift operation as one asynchronous request against the account picked by its UUID.
 * Arguments are checked first, and bad ones are reported straight to the listener without sending
 * a request. Every call wraps the caller's listener in a proxy tied to a QueryLogger whose id is
 * also given to the request. Every request asks isCancelled, which turns true for all of them once
 * dispose is called. Gift and recipient responses are parsed item by item, and gift senders go
 * through a provider that stores them in the shared users cache.
 */
package net.belnetec.androidsdk.gifts;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.StringHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftManagerImpl implements GiftManager {

    /**
     * Shared by every gift parsed here. Senders are added to the cache and the user the cache
     * returns is kept on the gift, while a missing sender object yields null.
     */
    private final UserProvider _userProvider;
    /**
     * Set only by dispose and read by each request's isCancelled, so it also affects requests
     * already started.
     */
    private boolean mDisposed;

    public GiftManagerImpl(final UsersCache usersCache){
        _userProvider = new UserProvider() {
            @Override
            public User getUser(JSONObject json) throws JSONException {
                return json != null
                        ? usersCache.addUser(new UserImpl(json))
                        : null;
            }
        };
    }
    /**
     * One-way: nothing here sets the flag back to false.
     */
    public void dispose() {
        mDisposed = true;
    }

    @Override
    public void queryGifts(UUID accountId, GiftsQueryListener queryListener) {
        // The logger's id is passed to the request, and the same logger backs the listener proxy.
        QueryLogger qlogger = new QueryLogger("Query gifts");
        final AsyncTaskWithResultListenerProxy<Collection<Gift>> listener = new AsyncTaskWithResultListenerProxy<Collection<Gift>>(queryListener, qlogger);
        new AsyncRequestArray<Gift>(SdkInternal.getAccount(accountId), qlogger.getId()) {
            @Override
            protected Gift parseJson(JSONObject json) throws JSONException, ParseException {
                return new GiftImpl(json, _userProvider);
            }

            @Override
            protected void onSuccess(List<Gift> result) {
                // The level check keeps the per-gift logging loop from running when verbose
                // logging is off.
                if (Log.checkLogLevel(LogLevel.Verbose)) {
                    Log.v("Gifts received:");
                    for (Gift gift: result) {
                        Log.v(gift.getId());
                    }
                }
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception ex) {
                listener.onTaskFailed(ex);
            }

            @Override
            protected boolean isCancelled() { return mDisposed; }

        }.startGet(ClientConfig.getQueryGiftsUrl());
    }

    @Override
    public void consumeGift(String giftId, UUID accountId, AsyncTaskListener taskListener) {
        QueryLogger qlogger = new QueryLogger("Consume gift '" + giftId + "'");
        final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(taskListener, qlogger);
        // A null or empty id fails at once through the proxy, and no request is sent.
        if (giftId == null || giftId.length() == 0) {
            listener.onTaskFailed("Empty consumable gift ID");
        } else {
            // Consuming sends a patch to the gift's own URL with no body.
            new AsyncPost(SdkInternal.getAccount(accountId), qlogger.getId()) {
                @Override
                protected void onSuccess() {
                    listener.onTaskSucceeded();
                }

                @Override
                protected void onFailure(Exception ex) {
                    listener.onTaskFailed(ex);
                }

                @Override
                protected boolean isCancelled() { return mDisposed; }
            }.startPatch(ClientConfig.getConsumeGiftUrl(giftId), null);
        }
    }

    @Override
    public void sendGift(String bundleId, String recipientId, String payload, UUID accountId, AsyncTaskListener taskListener) {
        QueryLogger qlogger = new QueryLogger("Sending gift '" + bundleId + "' to '" + recipientId + (payload != null ? "' with payload '" + payload + "'" : ""));
        final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(taskListener, qlogger);
        // The bundle is checked before the recipient, so when both are empty only the bundle error
        // is reported.
        if (bundleId == null || bundleId.length() == 0) {
            listener.onTaskFailed("Empty gift bundle ID");
        } else if (recipientId == null || recipientId.length() == 0) {
            listener.onTaskFailed("Empty gift recipient ID");
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("bundle_id", bundleId);
                json.put("player_id", recipientId);
                // putOpt leaves payload out of the body entirely when it is null, so the shorter
                // sendGift sends only bundle_id and player_id.
                json.putOpt("payload", payload);
            } catch (JSONException ex) {
                // A failure while building the body is reported as text, and the method returns
                // before any request is made.
                listener.onTaskFailed(ex.toString());
                return;
            }
            new AsyncPost(SdkInternal.getAccount(accountId), qlogger.getId()) {
                @Override
                protected void onSuccess() {
                    listener.onTaskSucceeded();
                }

                @Override
                protected void onFailure(Exception ex) {
                    listener.onTaskFailed(ex);
                }

                @Override
                protected boolean isCancelled() { return mDisposed; }
            }.startPost(ClientConfig.getSendGiftUrl(), json);
        }
    }

    @Override
    public void sendGift(String bundleId, String recipientId, UUID accountId, AsyncTaskListener taskListener) {
        // Same as sending with a null payload, which leaves the payload field out.
        sendGift(bundleId, recipientId, null, accountId, taskListener);
    }

    @Override
    public void queryRecipientsStatus(String bundleId, String[] recipientIds, UUID accountId, RecipientsStatusQueryListener queryListener) {
        QueryLogger qlogger = new QueryLogger("Query recipients status");
        final AsyncTaskWithResultListenerProxy<Collection<RecipientStatus>> listener = new AsyncTaskWithResultListenerProxy<Collection<RecipientStatus>>(queryListener, qlogger);
        // An empty bundle id fails, but a null or empty recipient array succeeds at once with an
        // empty list and sends nothing.
        if (bundleId == null || bundleId.length() == 0) {
            listener.onTaskFailed("Empty gift bundle ID");
        } else if (recipientIds == null || 0 == recipientIds.length) {
            listener.onTaskSucceeded(new ArrayList<RecipientStatus>());
        } else {
            JSONObject json = new JSONObject();
            try {
                json.put("bundle_id", bundleId);
                JSONArray jsonArray = new JSONArray();
                // Ids are copied in the given order into player_ids, with no de-duplication.
                for(String recipientId : recipientIds) {
                    jsonArray.put(recipientId);
                }
                json.put("player_ids", jsonArray);
            } catch (JSONException ex) {
                listener.onTaskFailed(ex.toString());
                return;
            }
            new AsyncRequestArray<RecipientStatus>(SdkInternal.getAccount(accountId), qlogger.getId()) {
                @Override
                protected RecipientStatus parseJson(JSONObject json) throws JSONException, ParseException {
                    // A recipient entry that fails to parse is logged as a warning and returned as
                    // null instead of throwing, so one bad entry does not raise from this method.
                    RecipientStatusImpl recipientStatus = null;
                    try {
                        recipientStatus = new RecipientStatusImpl(json);
                    } catch (JSONException je) {
                        Log.w("Error while parsing recipient status json: ", je);
                    }
                    return recipientStatus;
                }

                @Override
                protected void onSuccess(List<RecipientStatus> result) {
                    if (Log.checkLogLevel(LogLevel.Verbose)) {
                        // StringHelper.join builds text for the whole list, so it runs only at
                        // verbose level.
                        Log.v("Recipients status received: " + StringHelper.join(", ", result));
                    }
                    listener.onTaskSucceeded(result);
                }

                @Override
                protected void onFailure(Exception ex) {
                    listener.onTaskFailed(ex);
                }

                @Override
                protected boolean isCancelled() { return mDisposed; }

            }.startPost(ClientConfig.getQueryAvailableRecipientsUrl(), json);
        }
    }
}
