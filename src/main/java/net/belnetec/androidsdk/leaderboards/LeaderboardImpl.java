/*
 * A leaderboard built from server JSON by fromJson, which also receives the two user providers
 * used to parse scores. Each query method resolves an account through SdkInternal, adds only the
 * non-negative arguments as GET parameters, and starts an asynchronous request. On success the
 * request logs through a QueryLogger, caches the result in mPlayerRank or mCachedPoints, and then
 * calls the listener. dispose sets a flag that every request reports through isCancelled.
 */
package net.belnetec.androidsdk.leaderboards;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.users.UserProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardImpl implements Leaderboard {
	private String mId;
	private SortOrder mSortOrder;
	private String mTitle;
	private TimeScope mScope;
	private Date mStartDate;
    private int mCurrentPeriod;
    private Date mCurrentPeriodEnd;
    private int mCurrentPeriodRemainingTime;
	private boolean mFriendsOnly;
	/**
	 * Holds the last successful rank result. It is null before any query succeeds, and also after
	 * a success whose response was an empty object.
	 */
	private Score mPlayerRank;
	/**
	 * Used to parse score-list entries, while mLocalUserProvider parses the player's own rank.
	 */
	private UserProvider mUserProvider;
	private UserProvider mLocalUserProvider;
	private Collection<Score> mCachedPoints;
	private JSONObject mJson;
	private boolean mDisposed;
	private int mSafeTime;
	private TimeZone	mTimeZone;
	
	/**
	 * Only the providers are set here. All other fields keep their defaults until fromJson fills
	 * them.
	 */
	public LeaderboardImpl(UserProvider userProvider, UserProvider localUserProvider) {
		mUserProvider = userProvider;
		mLocalUserProvider = localUserProvider;
	}

	public void dispose() {
		mDisposed = true;
	}

	@Override
	public String getIdentifier() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public TimeScope getScope() {
		return mScope;
	}

	@Override
	public Date getStartDate() {
		return mStartDate;
	}

    @Override
    public int getCurrentPeriod() {
        return mCurrentPeriod;
    }

    @Override
    public Date getCurrentPeriodEnd() {
        return mCurrentPeriodEnd;
    }

    @Override
    public  int getCurrentPeriodRemainingTime() {
        return mCurrentPeriodRemainingTime;
    }

	@Override
	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	@Override
	public boolean getFriendsOnly() {
		return mFriendsOnly;
	}

	@Override
	public int getSafeTime() {
		return mSafeTime;
	}

	@Override
	public TimeZone getTimeZone() {
		return mTimeZone;
	}

	public JSONObject getJson() {
		return mJson;
	}

	@Override
	public void queryPlayerRank(int period, UUID accountId, RankListener listener) {
		AccountImpl account = SdkInternal.getAccount(accountId);
		// A competition stage of -1 keeps competition_stage out of the request, making this a
		// plain rank query.
		queryPlayerRankImpl(period, -1, account, listener);
	}
	
	@Override
	public void queryCompetitionPlayerRank(int period, int competitionStage, UUID accountId, RankListener listener) {
		AccountImpl account = SdkInternal.getAccount(accountId);
		queryPlayerRankImpl(period, competitionStage, account, listener);
	}

	private void queryPlayerRankImpl(int period, int competitionStage, AccountImpl account, final RankListener listener) {
		// Create logger instance
		final QueryLogger logger = new QueryLogger("Query player rank from '"+ mId +"'");

		// Create parameters
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// A negative period is the documented current-period value, so no parameter is sent and
		// the server's default applies.
		if (period >= 0) {
			params.add(new BasicNameValuePair("period", Integer.toString(period)));
		}
		if (competitionStage >= 0) {
			params.add(new BasicNameValuePair("competition_stage", Integer.toString(competitionStage)));
		}

		AsyncRequest<Score> op = new AsyncRequest<Score>(account, logger.getId()) {
			@Override
			protected void onSuccess(Score result) {
				// Log sucess
				logger.success();

				// Cache result and fire callback
				mPlayerRank = result;
				if (listener != null) {
					listener.onQueryRankSucceeded(LeaderboardImpl.this, result);
				}				
			}

			@Override
			protected void onFailure(Exception ex) {
				// Log failure
				logger.failure(ex);

				// Fire callback
				if (listener != null) {
					// getLocalizedMessage can be null for exceptions created without a message.
					listener.onQueryRankFailed(LeaderboardImpl.this, ex.getLocalizedMessage());
				}
			}

			@Override
			protected Score parseJson(JSONObject obj)
					throws JSONException, ParseException {
				// An empty object turns into a null Score, which is cached and reported through
				// onQueryRankSucceeded, not as a failure.
				return (obj.length() > 0) ? new Score(obj, mLocalUserProvider) : null;				
			}

			@Override
			protected boolean isCancelled() {
				// Check leaderboard disposal
				return mDisposed;
			}
		};
		
		// Execute query
		op.startGet(ClientConfig.getQueryRankUrl(mId), params);
	}

	@Override
	public Score getPlayerRank() {		
		return mPlayerRank;
	}

	@Override
	public void queryScores(long rank_from, long rank_to, int period, long playerWindow, UUID accountId, ScoreListener listener) {
		AccountImpl account = SdkInternal.getAccount(accountId);
		// Passing -1 as the stage keeps competition_stage out of the request.
		queryScoresImpl(rank_from, rank_to, period, -1, playerWindow, account, listener);
	}

	@Override
	public void queryCompetitionScores(int competitionStage, long rank_from, long rank_to, int period, UUID accountId, ScoreListener listener) {
		AccountImpl account = SdkInternal.getAccount(accountId);
		// A player window of -1 keeps include_player_window out of competition queries.
		queryScoresImpl(rank_from, rank_to, period, competitionStage, -1, account, listener);		
	}

	private void queryScoresImpl(long rank_from, long rank_to, int period, int competitionStage, long playerWindow, AccountImpl account, ScoreListener listener) {
		// Create logger instance
		final QueryLogger logger = new QueryLogger("Query scores from '"+ mId +"'");

		// Create parameters
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		// For example, rank_from 1, rank_to 10 and period -1 produce only from=1 and to=10.
		// Passing -1 for both ranks lifts both limits.
		if (rank_from >= 0) {
			params.add(new BasicNameValuePair("from", Long.toString(rank_from)));
		}
		if (rank_to >= 0) {
			params.add(new BasicNameValuePair("to", Long.toString(rank_to)));
		}
		if (period >= 0) {
			params.add(new BasicNameValuePair("period", Integer.toString(period)));
		}
		if (competitionStage >= 0) {
			params.add(new BasicNameValuePair("competition_stage", Integer.toString(competitionStage)));
		}
		if (playerWindow >= 0) {
			params.add(new BasicNameValuePair("include_player_window", Long.toString(playerWindow)));
		}

		// Create operation and execute it
		final ScoreListener finalListener = listener;
		AsyncRequestArray<Score> op = new AsyncRequestArray<Score>(account, logger.getId()) {
			@Override
			protected void onSuccess(List<Score> result) {
				// Log sucess
				logger.success();

				// Cache result and fire callback
				mCachedPoints = result;
				if (finalListener != null) {
					finalListener.onQuerySucceeded(result);
				}				
			}

			@Override
			protected void onFailure(Exception ex) {
				// Log failure
				logger.failure(ex);

				// Fire callback
				if (finalListener != null) {
					finalListener.onQueryFailed(ex.getLocalizedMessage());
				}
			}

			@Override
			protected Score parseJson(JSONObject obj)
					throws JSONException, ParseException {
				return new Score(obj, mUserProvider);
			}

			@Override
			protected boolean isCancelled() {
				// Check leaderboard disposal
				return mDisposed;
			}
		};
		op.startGet(ClientConfig.getQueryRankListUrl(mId), params);
	}

	@Override
	public Collection<Score> getScores() {
		return mCachedPoints;
	}

	public static LeaderboardImpl fromJson(JSONObject json, UserProvider userProvider, UserProvider localUserProvider) 
			throws JSONException {

		// Create leaderboard instance
		LeaderboardImpl leader = new LeaderboardImpl(userProvider, localUserProvider);
		// The raw object is kept so getJson can expose fields this class does not map.
		leader.mJson = json;
		// friendly_id, name and interval are required; if any is missing, getString throws and no
		// leaderboard is returned.
		leader.mId = json.getString("friendly_id");
		leader.mTitle = json.getString("name");
		leader.mScope = scopeFromString(json.getString("interval"));
		leader.mStartDate = DateHelper.dateFromString(json.optString("starts_on"));
        // When absent, the current period reads as 0, not -1.
        leader.mCurrentPeriod = json.optInt("current_period");
        leader.mCurrentPeriodEnd = DateHelper.dateFromString(json.optString("current_period_ends_on"));
        // -1 when absent, matching the interface's value for no remaining time.
        leader.mCurrentPeriodRemainingTime = json.optInt("current_period_ends_on_sec", -1);
		// A sort_type of 1, or no sort_type, gives Ascending. Any other value, for example 2,
		// gives Descending.
		leader.mSortOrder = (json.optInt("sort_type", 1) == 1) ? SortOrder.Ascending : SortOrder.Descending;
		leader.mFriendsOnly = json.optBoolean("friends_only");
		leader.mSafeTime = json.optInt("safe_time", Integer.MAX_VALUE);//the default value is like there is no need to check this rule
		// An unrecognized zone ID makes TimeZone.getTimeZone return GMT rather than fail.
		leader.mTimeZone = TimeZone.getTimeZone(json.optString("timezone", "UTC"));

		return leader;
	}

	private static TimeScope scopeFromString(final String str) {
		// "10minutely" is mapped before the loop, which matches each constant's toString ignoring
		// case.
		if (str.equalsIgnoreCase("10minutely")) {
			return TimeScope.TenMinute;
		}
			
		for (TimeScope s: TimeScope.values()) {
			if (EqualsHelper.equalsIgnoreCase(str, s.toString())) {
				return s;
			}
		}
		
		// An unrecognized interval is logged with a stack trace and falls back to Overall, so
		// parsing still succeeds.
		Log.e("Wrong time scope: '" + str + "'\n" + Log.getStackTrace());
		return TimeScope.Overall;
	}
}
