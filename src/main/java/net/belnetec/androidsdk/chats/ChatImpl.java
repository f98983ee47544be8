/*
 * Implements one chat on top of a shared ChatInfoImpl record and a ChatUnsent store that holds
 * outgoing messages by id until they are confirmed. Info and message-page reads go over HTTP and
 * report to the caller's listener through a logging proxy. Sends first record the message in the
 * unsent store, then POST it; a success removes the record, and a "collision" reply retries under
 * a fresh id. Fetched messages also clear matching unsent entries and get their sender attached
 * from UsersManager. Message queries and unsent lookups check _disposed and stop reporting once
 * dispose() has run, while queryInfo hands the same flag to its request as the cancellation test.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.UsersManager;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatImpl implements Chat {

	private static final int PageSize = 100;
	/**
	 * Set once by dispose(). It is read on the worker thread and again inside the posted handler
	 * callbacks, so results that finish after disposal are dropped.
	 */
	private boolean _disposed;
	/**
	 * Shared with callers: queryInfo updates this object in place and returns the same instance,
	 * so earlier ChatInfo references also see the new values.
	 */
	private ChatInfoImpl _chatInfo;
	private final UsersManager _usersManager;
	/**
	 * Per-chat store of messages sent but not yet confirmed, keyed by ChatMessageId and created
	 * for this chat's id.
	 */
	private final ChatUnsent _unsent;

	public ChatImpl(ChatInfoImpl chatInfo, UsersManager usersManager) {

		// Every getter delegates to _chatInfo, so a null record is rejected here rather than on
		// first use.
		if (chatInfo == null) {
			throw new IllegalArgumentException("chatInfo is null!");
		}

		_chatInfo = chatInfo;

		_usersManager = usersManager;

		_unsent = new ChatUnsent(_chatInfo.getId());
	}

	@Override
	public String getId() {
		return _chatInfo.getId();
	}

	@Override
	public String getSubject() {
		return _chatInfo.getSubject();
	}

	@Override
	public Date getCreationDate() {
		return _chatInfo.getCreationDate();
	}

	@Override
	public Date getModificationDate() {
		return _chatInfo.getModificationDate();
	}

	@Override
	public int getOnlineUsersCount() {
		return _chatInfo.getOnlineUsersCount();
	}

	@Override
	public boolean isPrivate() {
		return _chatInfo.isPrivate();
	}

	@Override
	public void queryInfo(final AsyncTaskWithResultListener<ChatInfo> taskListener) {

		final QueryLogger logger = new QueryLogger("Query chat info '%s'", _chatInfo.getId());
		final AsyncTaskWithResultListenerProxy<ChatInfo> l = new AsyncTaskWithResultListenerProxy<ChatInfo>(
				taskListener, logger);

		// parseJson passes the response through unchanged, and onSuccess applies it to _chatInfo.
		new AsyncRequest<JSONObject>(SdkInternal.getMainAccount()) {

			@Override
			protected JSONObject parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException {
				return json;
			}

			@Override
			protected void onSuccess(JSONObject json) {
				try {
					// A JSONException raised while applying the fields is reported as a failure
					// instead of a success.
					_chatInfo.Update(json);
					l.onTaskSucceeded(_chatInfo);
				} catch (JSONException e) {
					l.onTaskFailed(e);
				}
			}

			@Override
			protected void onFailure(Exception ex) {
				l.onTaskFailed(ex);
			}

			@Override
			protected boolean isCancelled() {
				// The request sees the chat as cancelled once dispose() has run.
				return _disposed;
			}
		}.startGet(ClientConfig.getChatUrl(_chatInfo.getId()));
	}

	@Override
	public void queryMessages(final boolean forward, final int limit, final ChatMessageId fromMessage,
			final ChatMessageId tillMessage, final AsyncTaskWithResultListener<Collection<ChatMessage>> l) {
		final QueryLogger logger = new QueryLogger("Pull chat messages from '%s' %s", _chatInfo.getId(),
				forward ? "forward" : "backward");
		final AsyncTaskWithResultListenerProxy<Collection<ChatMessage>> listener = new AsyncTaskWithResultListenerProxy<Collection<ChatMessage>>(
				l, logger);
		// A Handler made with no arguments binds to the calling thread's Looper. queryMessages
		// must therefore be called on a Looper thread, normally the UI thread, and both success
		// and failure are delivered back on that thread.
		final Handler handler = new Handler();
		final AccountImpl account = SdkInternal.getMainAccount();

		// A non-positive limit fails at once on the calling thread, and no request is made.
		if (limit <= 0) {
			listener.onTaskFailed("Value of 'limit' must be a great than 0");
		} else {

			// Paging uses blocking HTTP calls, so it runs on RequestExecutor instead of the
			// caller's thread.
			RequestExecutor.instance().execute(new Runnable() {

				@Override
				public void run() {
					try {

						Collection<ChatMessageImpl> messages;

						if (forward) {
							messages = queryMessagesForward(limit, fromMessage, tillMessage, logger, account);
						} else {
							messages = queryMessagesBackward(limit, fromMessage, tillMessage, logger, account);
						}

						// Disposal is checked here and again inside the posted callback, because
						// dispose() may run between the post and its execution.
						if (!_disposed) {

							// Runs on the worker thread: any fetched message whose id is still in
							// the unsent store has reached the server, so its pending record is
							// dropped.
							cleanupUnsent(messages);
							final Collection<ChatMessageImpl> messages_ = messages;

							handler.post(new Runnable() {

								@Override
								public void run() {
									if (!_disposed) {
										// User lookup happens on the handler thread. Senders that
										// are not cached get a stub now, and their ids are
										// requested in the background.
										Collection<String> unknownUsers = populateMessagesByUsers(messages_,
												_usersManager);
										requestUnknownUsers(unknownUsers, _usersManager, account);
										listener.onTaskSucceeded(new ArrayList<ChatMessage>(messages_));
									}
								}
							});
						}
					} catch (final Exception e) {

						// Any exception from paging, including the network-unavailable
						// ServerSideException, is posted back as a failure unless the chat is
						// disposed by then.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (!_disposed) {
									listener.onTaskFailed(e);
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void queryUnsent(final AsyncTaskWithResultListener<Collection<UnsentChatMessage>> l) {

		final QueryLogger logger = new QueryLogger("Request unsent chat messages");
		final AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>> listener = new AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>>(
				l, logger);

		// scanMessages supplies the stored ids, and queryUnsentImpl then loads each message one at
		// a time into the list.
		_unsent.scanMessages(new ChatUnsent.MessagesListConsumer() {
			@Override
			public void accept(ChatMessageId[] msgIds) {

				ArrayList<UnsentChatMessage> unsentMessages = new ArrayList<UnsentChatMessage>(msgIds.length);

				queryUnsentImpl(msgIds, 0, unsentMessages, listener);
			}
		});
	}

	@Override
	public ChatMessageId send(String message, SendMessageListener listener) {

		// The null literal cannot bind to the int overload, so it selects the private Integer
		// overload and sends with no expiry.
		return send(message, listener, null);
	}

	@Override
	public void send(String message, ChatMessageId uid, SendMessageListener listener) {

		// The caller supplies the uid, and nothing is added to the unsent store here. A successful
		// send still removes that uid if it was stored.
		sendImpl(message, uid, null, SdkInternal.getMainAccount(), listener);
	}

	@Override
	public ChatMessageId send(String message, SendMessageListener listener, int expires_in) {

		// Boxing to Integer makes the call pick the private Integer overload instead of calling
		// this method again.
		Integer expIn = expires_in;

		return send(message, listener, expIn);
	}

	@Override
	public void send(String message, ChatMessageId uid, SendMessageListener listener, int expires_in) {

		sendImpl(message, uid, expires_in, SdkInternal.getMainAccount(), listener);
	}

	@Override
	public void deleteUnsent(ChatMessageId uid) {
		_unsent.remove(uid);
	}

	public void dispose() {

		// Calling dispose() a second time does nothing, so the unsent store is disposed only once.
		if (!_disposed) {
			_unsent.dispose();
			_disposed = true;
		}
	}

	/* private */

	private List<ChatMessageImpl> queryMessagesForward(int limit, ChatMessageId fromMessage, ChatMessageId tillMessage,
			QueryLogger logger, AccountImpl account) throws JSONException, ServerSideException, IOException {

		ArrayList<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);

		// Each request asks for the remaining limit. For a limit of 250, with pages of 100
		// (partial), 100 (partial) and then 50, the remaining limit goes 250, 150, 50 and 0, and
		// 250 messages are returned.
		do {

			QueryResult result = queryMessagesSync(logger, _chatInfo.getId(), true, fromMessage, tillMessage, limit,
					account);

			if (result.Messages.size() > 0) {

				messages.addAll(result.Messages);
				limit -= result.Messages.size();
				// The "since" cursor moves to the last message of this page, so the next request
				// continues after it.
				fromMessage = result.Messages.get(result.Messages.size() - 1).getId();
			}

			// Paging stops when the server does not flag partial content, when the limit is used
			// up, or when a page comes back empty. The empty-page case prevents an endless loop
			// that would repeat the same cursor.
			if (!result.PartialContent || limit <= 0 || result.Messages.size() <= 0) {
				break;
			}

		} while (true);

		return messages;
	}

	private List<ChatMessageImpl> queryMessagesBackward(int limit, ChatMessageId fromMessage,
			ChatMessageId tillMessage, QueryLogger logger, AccountImpl account) throws JSONException,
			ServerSideException, IOException {

		List<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);

		do {

			QueryResult result = queryMessagesSync(logger, _chatInfo.getId(), false, fromMessage, tillMessage, limit,
					account);

			if (result.Messages.size() > 0) {

				messages.addAll(result.Messages);
				limit -= result.Messages.size();
				// Going backward, the "before" cursor moves to the last message of the page just
				// received.
				tillMessage = result.Messages.get(result.Messages.size() - 1).getId();
			}

			if (!result.PartialContent || limit <= 0 || result.Messages.size() <= 0) {
				break;
			}

		} while (true);

		// The whole list is reversed, so it comes out in the opposite order to the one in which
		// the pages arrived.
		Collections.reverse(messages);

		return messages;
	}

	private static QueryResult queryMessagesSync(QueryLogger logger, String chatId, boolean forward,
			ChatMessageId from, ChatMessageId till, int limit, AccountImpl account) throws JSONException,
			ServerSideException, IOException {

		// Fails fast with a 503-status ServerSideException when there is no network, before any
		// request is built.
		if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
			throw new ServerSideException("Network is unavailable", HttpStatus.SC_SERVICE_UNAVAILABLE);
		}

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// The "forward" flag is sent only when it is true; leaving it out asks for a backward
		// query.
		if (forward) {
			params.add(new BasicNameValuePair("forward", "true"));
		}
		if (from != null) {
			params.add(new BasicNameValuePair("since", from.toString()));
		}
		if (till != null) {
			params.add(new BasicNameValuePair("before", till.toString()));
		}
		// limit is always sent, while since and before are added only when a cursor is given.
		params.add(new BasicNameValuePair("limit", Integer.toString(limit)));

		HttpGet request = HttpHelper.requestGet(ClientConfig.getChatMessagesUrl(chatId), params);

		HttpHelper.Response response = HttpHelper.sendRequestExt(logger.getId(), request, account);

		JSONArray array = new JSONArray(response.Data);

		QueryResult result = new QueryResult();
		// Only the presence of the header counts; its value is never read.
		result.PartialContent = response.GetHeader("X-PARTIAL-CONTENT") != null;
		result.Messages = new ArrayList<ChatMessageImpl>(array.length());

		for (int i = 0; i < array.length(); i++) {

			JSONObject json = array.getJSONObject(i);

			// An entry that cannot be parsed, including one with an unknown kind code, is logged
			// and skipped, so the rest of the page is still returned.
			try {
				ChatMessageImpl msg = new ChatMessageImpl(json);
				result.Messages.add(msg);
			} catch (JSONException e) {
				Log.fw("%s: %s", e.getLocalizedMessage(), json.toString());
			}
		}

		return result;
	}

	private ChatMessageId send(String message, SendMessageListener listener, Integer expires_in) {
		ChatMessageId msgId;
		// Without an account id the message gets a random id and is not stored as unsent, so no
		// pending record is left behind.
		if (SdkInternal.getMainAccount().getId() != null) {
			msgId = _unsent.add(message, expires_in);
		} else {
			msgId = ChatMessageId.Random();
		}
		sendImpl(message, msgId, expires_in, SdkInternal.getMainAccount(), listener);

		return msgId;
	}

	private void queryUnsentImpl(final ChatMessageId[] ids, final int idIdx,
			final ArrayList<UnsentChatMessage> unsentMessages,
			final AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener) {

		// After disposal the chain stops, and the listener is never called.
		if (_disposed) {
			return;
		}

		// This is the end of the chain. With no stored ids at all, the listener receives an empty
		// list straight away.
		if (idIdx >= ids.length) {
			listener.onTaskSucceeded(unsentMessages);
			return;
		}

		_unsent.get(ids[idIdx], new ChatUnsent.MessageConsumer() {

			@Override
			public void accept(ChatMessageId msgId, String message, Integer expires_in) {
				unsentMessages.add(new UnsentChatMessageImpl(msgId, message, expires_in));
				// The next lookup starts only from inside this callback, so the gets run one after
				// another and the list keeps the order of ids.
				queryUnsentImpl(ids, idIdx + 1, unsentMessages, listener);
			}
		});
	}

	private void cleanupUnsent(Collection<ChatMessageImpl> messages) {

		// check() is consulted before remove() for each message, so only ids that really are
		// pending are removed.
		for (ChatMessage m : messages) {
			if (_unsent.check(m.getId())) {
				_unsent.remove(m.getId());
			}
		}
	}

	private static Collection<String> populateMessagesByUsers(Collection<ChatMessageImpl> messages,
			UsersManager userManager) {

		// A HashSet ensures that a sender who appears in many messages is requested only once.
		final HashSet<String> unknownUsers = new HashSet<String>(messages.size());

		for (ChatMessageImpl message : messages) {

			if (userManager.getUser(message.getPlayerId()) == null) {
				unknownUsers.add(message.getPlayerId());
			}

			// Every message gets a player: the cached user if one exists, otherwise the stub that
			// UsersManager supplies.
			message.setPlayer(userManager.getUserOrStub(message.getPlayerId()));
		}

		return unknownUsers;
	}

	private static void requestUnknownUsers(Collection<String> unknownUsers, UsersManager usersManager,
			AccountImpl account) {
		// No request is made when every sender is already known. The null listener means the
		// lookup result is not reported here.
		if (unknownUsers.size() > 0) {
			Log.fv("Request %d unknown chat users", unknownUsers.size());

			usersManager.queryUsers(unknownUsers.toArray(new String[0]), account.getId(), null);
		}
	}

	private void sendImpl(final String message, final ChatMessageId msgId, final Integer expiresIn,
			final AccountImpl account, final SendMessageListener listener) {

		final QueryLogger logger = new QueryLogger("Send chat message " + msgId + " to '" + _chatInfo.getId() + "'");

		// A null message fails as not temporary, and nothing is sent.
		if (message == null) {
			listener.onTaskFailed("Chat message is empty", false);
			return;
		}

		try {
			logger.verbose(message);
			JSONObject params = new JSONObject();
			// The payload carries the client-chosen uid, which lets the server report a uid
			// collision.
			params.put("uid", msgId.toString());
			params.put("message", message);

			if (expiresIn != null) {
				params.put("expires_in", expiresIn);
			}

			new AsyncPost(account, logger.getId()) {

				@Override
				protected void onSuccess() {
					// The server accepted the message, so it is no longer pending.
					_unsent.remove(msgId);

					logger.success();

					listener.onTaskSucceeded();
				}

				@Override
				protected void onFailure(Exception e) {

					logger.failure(e);

					boolean temporary = false;

					// Only an exception whose class is exactly ServerSideException is examined;
					// subclasses and other exceptions are reported as not temporary.
					if (e.getClass() == ServerSideException.class) {

						ServerSideException sse = (ServerSideException) e;

						// check for UID collision
						if (sse.getReason().equals("collision")) {

							// change UID and send again
							_unsent.remove(msgId);

							logger.debug("UID collision detected: retry sending with another uid");

							// The old uid is dropped and the message is stored again under a new
							// id from _unsent.add, then sent again with the same listener.
							sendImpl(message, _unsent.add(message, expiresIn), expiresIn, account, listener);

							// avoid failure processing
							return;
						}

						temporary = sse.isTemporary();
					}

					// temporary stays false unless a ServerSideException marked itself temporary.
					listener.onTaskFailed(e.getMessage(), temporary);
				}
			}.startPost(ClientConfig.getChatMessagesUrl(_chatInfo.getId()), params);
		} catch (JSONException je) {
			// Building the JSON payload failed, so the send fails at once as not temporary.
			logger.failure(je);
			listener.onTaskFailed(je.getLocalizedMessage(), false);
		}
	}

	/**
	 * Holds the result of one page request: the parsed messages, and whether the server flagged
	 * more data with X-PARTIAL-CONTENT.
	 */
	private static class QueryResult {
		public List<ChatMessageImpl> Messages;
		public boolean PartialContent;
	}
}
