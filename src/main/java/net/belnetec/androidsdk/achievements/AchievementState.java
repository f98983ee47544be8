/*
 * Parsed snapshot of one achievement from backend JSON, keeping the source object for toString.
 */
package net.belnetec.androidsdk.achievements;

import org.json.JSONException;
import org.json.JSONObject;

public class AchievementState {
	public String mId;
	public String mTitle;
	public String mDescription;
	public boolean mUnlocked;
	public boolean mRevealed;
	public float mProgress;
	public JSONObject mJson;

	@Override
	public String toString() {
		return mJson.toString();
	}

	/**
	 * An empty object yields null. Progress is progress divided by max, with defaults 0 and 1:
	 * progress 3 and max 4 give 0.75, and a missing max leaves the raw count. unlocked and visible
	 * default to false.
	 */
	public static AchievementState fromJson(JSONObject obj) throws JSONException {
		if (obj.toString().equals("{}"))
			return null;

		AchievementState achievement = new AchievementState();
		achievement.mId = obj.getString("friendly_id");
		achievement.mTitle = obj.getString("name");
		achievement.mDescription = obj.getString("description");
		achievement.mUnlocked = obj.optBoolean("unlocked", false);
		achievement.mRevealed = obj.optBoolean("visible", false);
		achievement.mProgress = (float) obj
				.optInt("progress", 0) / (float) obj.optInt("max", 1);
		achievement.mJson = obj;

		return achievement;
	}
}
