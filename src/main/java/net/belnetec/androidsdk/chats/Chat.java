package net.belnetec.androidsdk.chats;

import java.util.Collection;
import java.util.Date;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

/**
 * A chat handle whose getters show the metadata from the last load or queryInfo refresh.
 */
public interface Chat {

	String getId();

	/**
	 * You can have a subject to add some details for this chat, but it is not necessary.
	 */
	String getSubject();

	Date getCreationDate();

	Date getModificationDate();

	int getOnlineUsersCount();

	boolean isPrivate();

	void queryInfo(AsyncTaskWithResultListener<ChatInfo> listener);

	/**
	 * This method requests chat messages from the remote server.
	 *
	 * @param forward
	 *            Direction of message retrieving
	 * @param count
	 *            Max number of messages
	 * @param fromMessage
	 *            Uid of last cached message, so messages since this message uid will be retrieved
	 * @param tillMessage
	 *            Uid of first cached message, so messages before this message will be retrieved
	 * @param listener
	 *            Receives the list of received messages
	 */
	void queryMessages(boolean forward, int count, ChatMessageId fromMessage, ChatMessageId tillMessage,
			AsyncTaskWithResultListener<Collection<ChatMessage>> listener);

	void queryUnsent(AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener);

	/**
	 * Returns the id the message is sent under, so it can be matched later in queryUnsent or
	 * passed to deleteUnsent.
	 */
	ChatMessageId send(String message, SendMessageListener listener);

	/**
	 * Sends under an id the caller chooses instead of a generated one.
	 */
	void send(String message, ChatMessageId uid, SendMessageListener listener);

	/**
	 * expires_in is sent to the server as-is under the key "expires_in".
	 */
	ChatMessageId send(String message, SendMessageListener listener, int expires_in);

	void send(String message, ChatMessageId uid, SendMessageListener listener, int expires_in);

	void deleteUnsent(ChatMessageId uid);
}
