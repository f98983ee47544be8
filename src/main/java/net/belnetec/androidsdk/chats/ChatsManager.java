/*
 * Asynchronous lookup of a chat by id, answered through a result listener.
 */
package net.belnetec.androidsdk.chats;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface ChatsManager
{
	void queryChat(String id, AsyncTaskWithResultListener<Chat> l);
}
