/*
 * Maps each message kind to its numeric server code. byCode searches all values and falls back to
 * Unknown when no code matches.
 */
package net.belnetec.androidsdk.chats;

public enum ChatMessageKind {

	Unknown(0), Message(1), Add(2), Kick(3);

	private int _code;

	/* ctor */

	ChatMessageKind(int code) {
		_code = code;
	}

	/* public */
	
	public int code() {
		return _code;
	}

	public static ChatMessageKind byCode(int code) {
		
		for (ChatMessageKind kind : ChatMessageKind.values()) {
			if (kind.code() == code) {
				return kind;
			}
		}
		
		return Unknown;
	}
}
