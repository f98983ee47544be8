/*
 * Holds one leaderboard entry parsed from JSON: its rank, points, update date and optional player.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Score
{
	private long mRank;
	private float mValue;
	private Date mDate;
	private User mPlayer;

	public Score(JSONObject json, UserProvider userProvider) throws JSONException
	{
		// rank, points and updated_at are required; the getters throw JSONException when any is
		// missing.
		mRank = json.getLong("rank");
        // Points are read as a double and narrowed to float, so very large or precise values lose
        // precision.
        mValue = (float)json.getDouble("points");
        mDate = DateHelper.dateFromString(json.getString("updated_at"));
        // A missing player passes null to the provider; whether that gives no player depends on
        // the provider.
        mPlayer = userProvider.getUser(JsonHelper.optJsonObject(json, "player", null));
	}

    public boolean hasPlayer()
    {
        return mPlayer != null;
    }

	// returns null when player missed
	public User getPlayer()
	{
		return mPlayer;
	}

	public long getRank()
	{
		return mRank;
	}

	public float getValue()
	{
		return mValue;
	}

	public Date getDate()
	{
		return mDate;
	}

	@Override
	public String toString()
	{
		String playerName;
		if (mPlayer != null)
		{
			playerName = mPlayer.getName();
		}
		else
		{
			playerName = "<null>";
		}
		String id;
		if(mPlayer!=null) {
			id = mPlayer.getId();
		}
		else {
			id = "<null>";
		}
		// Example: rank 3, no player, value 12.5 prints "#3. <null> (<null>) : 12.500000" followed
		// by the date.
		return String.format("#%d. %s (%s) : %f (%s)", getRank(), playerName, id,  getValue(), getDate());
	}
}
