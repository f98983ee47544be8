/*
 * Holds a chat's metadata, parsed from server JSON. The id comes from the required "friendly_id"
 * field and is fixed at construction; Update refreshes the other fields in place, and
 * ChatImpl.queryInfo calls it to apply fresh data.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatInfoImpl implements ChatInfo {
	
	private Date _creationDate;
	private boolean _isPrivate;
	private Date _modificationDate;
	private int _onlineUsersCount;
	private String _subject;
	private final String _chatId;
	
	@Override
	public String getId() {
		return _chatId;
	}

	@Override
	public String getSubject() {
		return _subject;
	}
	
	@Override
	public Date getCreationDate() {
		return _creationDate;
	}
	
	@Override
	public Date getModificationDate() {
		return _modificationDate;
	}

	@Override
	public int getOnlineUsersCount() {
		return _onlineUsersCount;
	}
	
	@Override
	public boolean isPrivate() {
		return _isPrivate;
	}
	
	public ChatInfoImpl(JSONObject json) throws JSONException {
		
		_chatId = json.getString("friendly_id");
		Update(json);
	}
	
	public void Update(JSONObject json) throws JSONException {
		// A missing field falls back to a default: an empty subject, not private, the current time
		// for both dates, and zero users online.
		_subject = JsonHelper.optString(json, "subject", "");
		_isPrivate = JsonHelper.optBoolean(json, "is_private", false);
		_creationDate = JsonHelper.optDate(json, "created_at", new Date());
		_modificationDate = JsonHelper.optDate(json, "updated_at", new Date());
		_onlineUsersCount = JsonHelper.optInt(json, "nb_players_online", 0);
	}
}
