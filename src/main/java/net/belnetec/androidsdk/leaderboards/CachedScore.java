/*
 * A score waiting to be reported: its points, target leaderboard ids, period, date and account.
 * toJson and fromJson round-trip it through a JSONObject. fromJson also accepts a single
 * "leaderboard" string or a "points" key, and restores the no-period marker -1 when the key is
 * absent.
 */
package net.belnetec.androidsdk.leaderboards;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedScore {
	private static final String kScore = "score";
	private static final String kPoints = "points";
	private static final String kLeaderboards = "leaderboards";
	private static final String kLeaderboard = "leaderboard";
	private static final String kDate = "date";
	private static final String kPeriod = "period";
	private static final String kAccount = "account";
	
	private float mPoints;
	private String[] mLeaderboardIds;
	private Date mDate;
	private int mPeriod;    
	private UUID mAccountId;
	
	public CachedScore(float points, List<String> leaderboardIds, int period, Date date, UUID accountId) {
		mPoints = points;
		mDate = date;
		mPeriod = period;
		// Copying into a new array means later changes to the caller's list don't alter this
		// score. An empty list gives an empty array.
		mLeaderboardIds = leaderboardIds.toArray(new String[leaderboardIds.size()]);
		mAccountId = accountId;
	}
	
	public float getPoints() {
		return mPoints;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	public String[] getLeaderboardIds() {
		return mLeaderboardIds;
	}
	
	public int getPeriod() {
		return mPeriod;
	}
	
	public UUID getAccountId() {
		return mAccountId;
	}
	
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		try {
			// A JSONException from any put stops filling at that point, and the partly built
			// object is still returned. For example, a NaN or infinite score is rejected by
			// org.json, so the leaderboards and later keys are never written.
			for (String id: mLeaderboardIds) {
				arr.put(id);
			}
			obj.put(kScore, mPoints);
			obj.put(kLeaderboards, arr);
			obj.put(kDate, DateHelper.stringFromDate(mDate));
			
			// -1 means no period. It is left out here so that fromJson's optInt default brings
			// back -1.
			if (mPeriod != -1) {
				obj.put(kPeriod, mPeriod);
			}

			obj.put(kAccount, mAccountId);
		} catch (JSONException ex) {
		}
		return obj;
	}
	
	public static CachedScore fromJson(JSONObject obj) throws ParseException, JSONException {
		// Without a "score" key the record falls back to "points", read as a whole number, so any
		// fraction stored there is lost.
		float points = (float) obj.optDouble(kScore, -1);
		if (!obj.has(kScore)) {
			points = obj.getLong(kPoints);
		}

		// The date is required: a missing key throws JSONException, and DateHelper's parsing may
		// throw ParseException.
		Date date = DateHelper.dateFromString(obj.getString(kDate));
		List<String> leaderboards = new ArrayList<String>();

		// Without a "leaderboards" array, the record must hold a single "leaderboard" string, or
		// getString throws.
		JSONArray leaders = obj.optJSONArray(kLeaderboards);
		if (leaders != null) {
			final int len = leaders.length();
			for (int i = 0; i < len; ++i) {
				leaderboards.add(leaders.get(i).toString());
			}
		} else {
			leaderboards.add(obj.getString(kLeaderboard));
		}
		
		int period = obj.optInt(kPeriod, -1);
		UUID accountId = JsonHelper.optUuid(obj, kAccount, null);
		
		return new CachedScore(points, leaderboards, period, date, accountId);		
	}
}
