/*
 * A read-only view of one chat message: id, text, kind, time, sender and optional expiry.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.users.User;

public interface ChatMessage {
	ChatMessageId getId();
	String getMessage();
	ChatMessageKind getKind();
	Date getTimestamp();
	User getPlayer();
	Integer getExpiresIn();
}
