/*
 * Read-only view of a queued message: its id, text and optional expiry.
 */
package net.belnetec.androidsdk.chats;

public interface UnsentChatMessage
{
	ChatMessageId getId();
	String        getMessage();
	Integer       getExpiresIn();
}
