/*
 * Looks up chats by id, answering repeat lookups from an in-memory map and fetching misses with a
 * GET to the chat URL for the main account. A fetched ChatInfoImpl is wrapped in a ChatImpl,
 * cached under the chat's own id and passed on. Both paths report through a proxy that logs the
 * query. After dispose, in-flight fetches deliver nothing because isCancelled returns true, and
 * every cached chat is disposed.
 */
package net.belnetec.androidsdk.chats;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.users.UsersManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatsManagerImpl implements ChatsManager
{
	/**
	 * Keyed by chat id. Entries are added only in onSuccess and never removed here.
	 */
	private final Map<String, ChatImpl> _chats = new HashMap<String, ChatImpl>();
	private final UsersManager          _usersManager;
	private boolean _disposed;

	public ChatsManagerImpl(UsersManager usersManager)
	{
		_usersManager = usersManager;
	}

	@Override
	public void queryChat(final String id, final AsyncTaskWithResultListener<Chat> taskListener)
	{
		QueryLogger logger = new QueryLogger("Query chat '%s'", id);
		final AsyncTaskWithResultListenerProxy<Chat> l = new AsyncTaskWithResultListenerProxy<Chat>(taskListener, logger);
		ChatImpl chat = _chats.get(id);
		// A cache hit answers synchronously, before queryChat returns.
		if (chat != null)
		{
			l.onTaskSucceeded(chat);
		}
		else
		{
			//TODO: can be executed lot of times async for a same id, so need to store request
			//TODO: and do before callback for each request
			new AsyncRequest<ChatInfoImpl>(SdkInternal.getMainAccount())
			{
				@Override
				protected ChatInfoImpl parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException
				{
					return new ChatInfoImpl(json);
				}

				@Override
				protected void onSuccess(ChatInfoImpl result)
				{
					ChatImpl chat = new ChatImpl(result, _usersManager);
					// Keyed by the id taken from the response, which later lookups must match to
					// hit the cache.
					_chats.put(chat.getId(), chat);
					l.onTaskSucceeded(chat);
				}

				@Override
				protected void onFailure(Exception ex)
				{
					l.onTaskFailed(ex);
				}

				@Override
				protected boolean isCancelled()
				{
					// Once this is true, AsyncRequest skips both onSuccess and onFailure, so the
					// listener gets no answer.
					return _disposed;
				}
			}.startGet(ClientConfig.getChatUrl(id));
		}
	}

	public void dispose()
	{
		// Set before the chats are disposed, so responses that arrive later are ignored.
		_disposed = true;

		for(ChatImpl chat : _chats.values())
		{
			chat.dispose();
		}
	}
}
