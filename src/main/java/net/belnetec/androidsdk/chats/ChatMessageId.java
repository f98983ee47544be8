package net.belnetec.androidsdk.chats;

import java.io.Serializable;
import java.util.UUID;

/**
 * Wraps a UUID. Equality, hashing and ordering all delegate to it, and toString gives the text
 * sent as the uid, since and before values.
 */
public final class ChatMessageId implements Serializable, Comparable<ChatMessageId> {

	private UUID _id;

	public ChatMessageId(String id) {
		// UUID.fromString throws IllegalArgumentException when the text is not a valid UUID.
		_id = UUID.fromString(id);
	}

	public ChatMessageId(UUID id) {
		_id = id;
	}

	public static ChatMessageId Random() {
		return new ChatMessageId(UUID.randomUUID());
	}

	@Override
	public int compareTo(ChatMessageId another) {
		return _id.compareTo(another._id);
	}

	@Override
	public boolean equals(Object object) {
		return object instanceof ChatMessageId && _id.equals(((ChatMessageId) object)._id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return _id.toString();
	}
}
