/*
 * Holds one chat message. Every field is final except the sender User, which is attached after
 * construction. The JSON constructor requires "id" and "player_id", falls back to an empty text
 * and the current time when those are missing, and rejects unknown kind codes. toJson writes the
 * same keys that the JSON constructor reads.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.users.User;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageImpl implements ChatMessage {

	interface PlayerProvider {
		User get(String uid);
	}

	/* constants */
	private static final String kExpiresIn = "expires_in";
	private static final String kId = "id";
	private static final String kKind = "kind";
	private static final String kMessage = "message";
	private static final String kPlayerId = "player_id";
	private static final String kTimestamp = "created_at";

	private final ChatMessageId _id;
	private final String _message;
	private final ChatMessageKind _kind;
	private final Date _timestamp;
	private final String _playerId;
	private final Integer _expiresIn;
	/**
	 * This is the only mutable field; populateMessagesByUsers sets it after parsing, once the
	 * sender is looked up.
	 */
	private User _player;

	@Override
	public ChatMessageId getId() {
		return _id;
	}

	@Override
	public String getMessage() {
		return _message;
	}

	@Override
	public ChatMessageKind getKind() {
		return _kind;
	}

	@Override
	public User getPlayer() {
		return _player;
	}

	@Override
	public Date getTimestamp() {
		return _timestamp;
	}

	public boolean hasPlayer() {
		return _player != null;
	}

	public String getPlayerId() {
		return _playerId;
	}

	@Override
	public Integer getExpiresIn() {
		return _expiresIn;
	}

	public void setPlayer(User player) {
		_player = player;
	}

	public ChatMessageImpl(ChatMessageId id, String message, ChatMessageKind kind, Date timestamp, User player,
			Integer expiresIn) {
		_id = id;
		_message = message;
		_kind = kind;
		_timestamp = timestamp;
		_player = player;
		// With a User the sender id is taken from it, and with no user the id stays null.
		_playerId = player != null ? player.getId() : null;
		_expiresIn = expiresIn;
	}

	/**
	 * This form keeps only the sender id and leaves the player null until setPlayer is called.
	 */
	public ChatMessageImpl(ChatMessageId id, String message, ChatMessageKind kind, Date timestamp, String playerId,
			Integer expiresIn) {
		_id = id;
		_message = message;
		_kind = kind;
		_timestamp = timestamp;
		_playerId = playerId;
		_expiresIn = expiresIn;
	}

	public ChatMessageImpl(JSONObject json) throws JSONException {
		// getString throws JSONException when "id" or "player_id" is missing. A malformed id
		// throws IllegalArgumentException from UUID parsing instead.
		this(new ChatMessageId(json.getString(kId)), JsonHelper.optString(json, kMessage, ""), getMessageKind(json),
				JsonHelper.optDate(json, kTimestamp, new Date()), json.getString(kPlayerId), JsonHelper.optInteger(
						json, kExpiresIn));
	}

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put(kId, _id).put(kMessage, _message).put(kKind, _kind.code())
				.put(kTimestamp, DateHelper.stringFromDate(_timestamp)).put(kPlayerId, _playerId)
				.put(kExpiresIn, _expiresIn);
	}

	private static ChatMessageKind getMessageKind(JSONObject json) throws JSONException {

		// When "kind" is absent the message counts as an ordinary Message.
		int kindCode = JsonHelper.optInt(json, kKind, ChatMessageKind.Message.code());

		ChatMessageKind kind = ChatMessageKind.byCode(kindCode);

		// An unmatched code, or an explicit 0, becomes a JSONException, so callers that skip
		// unparsable entries drop this message.
		if (kind == ChatMessageKind.Unknown) {
			throw new JSONException("Unknown chat message kind code '" + kindCode + "'");
		}

		return kind;
	}
}
