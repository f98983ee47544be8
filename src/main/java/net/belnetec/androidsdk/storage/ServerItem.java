/*
 * Holds one entry from the server's save listing. fromJson builds it from a JSON object, toJson
 * turns it back into JSON, and toString uses toJson; CloudSaveManagerImpl matches entries to local
 * saves by filename.
 */
package net.belnetec.androidsdk.storage;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerItem {
	public String filename;
	public long size;
	public String md5;
	/**
	 * The defaults, an epoch date and a random uid, stay in place unless fromJson replaces them.
	 */
	public Date updated_at = new Date(0L);
	public UUID uid = UUID.randomUUID();
	public static ServerItem fromJson(JSONObject json) throws JSONException, ParseException {
		ServerItem item = new ServerItem();
		item.updated_at = DateHelper.dateFromString(json.optString("updated_at"));
		try{
			// The size may arrive as a string; if it can't be parsed, it is logged and stays 0,
			// but a missing "size" key throws JSONException.
			item.size = Long.parseLong(json.getString("size"));
		} catch (NumberFormatException e){
			Log.e("Can't parse size from "+json.getString("size"));
		}
		item.md5 = json.getString("md5");
		item.filename = json.getString("filename");
		// When "id" is missing, the entry gets a fresh random UUID.
		item.uid = JsonHelper.optUuid(json, "id", UUID.randomUUID());
    	return item;
	}

	public JSONObject toJson() {
		JSONObject json  = new JSONObject();
		try{
			json.put("id", uid);
			json.put("filename", filename);
			json.put("updated_at", DateHelper.stringFromDate(updated_at));
			json.put("md5", md5 != null ? md5 : "");
			json.put("size", size);
		} catch (JSONException e) {
			// Rethrowing as AssertionError means toJson declares no checked exception.
			throw new AssertionError(e);
		}
		return json;
	}

	@Override
	public String toString() {
		return toJson().toString();
	}
}
