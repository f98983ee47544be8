/*
 * Keeps the list of leaderboards known to the SDK and reports scores to them. The constructor
 * restores the list saved in shared preferences, then asks LeaderboardScoreCache to reload its
 * queue and resend queued scores. queryLeaderboards fetches a fresh list on the request executor,
 * then replaces and saves the array on the caller's Handler thread. A score report posts a JSON
 * body of points, leaderboard identifiers and an optional period. A failed post hands the score to
 * the cache, and a successful one triggers a resend of the cached queue. After dispose, pending
 * callbacks are skipped and posts report themselves cancelled.
 */
package net.belnetec.androidsdk.leaderboards;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardManagerImpl implements LeaderboardManager
{
	/**
	 * Starts as an empty array so the getters and serializeLeaderboards can iterate before any
	 * load. setLeaderboards keeps it non-null by turning a null list into an empty array.
	 */
	private LeaderboardImpl[] mLeaderboards = new LeaderboardImpl[0];
	/**
	 * Set by dispose and read from worker threads to suppress listener callbacks and cancel posts
	 * that finish after disposal.
	 */
	private boolean mDisposed;

    /**
     * Shared-preferences key for the serialized leaderboard list; loadLeaderboards and
     * saveLeaderboards must use the same key.
     */
    private static final String KeyName = "56Ba962a-f143-465f-9087-f8351a641700";

    private final UserProvider mLocalUserProvider;
    private final UserProvider mUserProvider;

	public LeaderboardManagerImpl(final AccountManager accountManager, final UsersCache usersCache)
	{
        // Ignores the given JSON and resolves the main account's user through the cache; passed as
        // the second provider to LeaderboardImpl.fromJson.
        mLocalUserProvider = new UserProvider() {
            @Override
            public User getUser(final JSONObject json) throws JSONException
            {
                return usersCache.getUser(accountManager.getMainAccount().getUser().getId());
            }
        };

        // Builds a user from the JSON and registers it in the cache, returning null when the JSON
        // is absent.
        mUserProvider = new UserProvider() {
            @Override
            public User getUser(final JSONObject json) throws JSONException
            {
                return json != null ? usersCache.addUser(new UserImpl(json)) : null;
            }
        };

        // Cached leaderboards are restored first so getLeaderboards has data before any query. The
        // queue must be loaded before the async resend, because sendCachedScoreAsync returns at
        // once when the queue is empty.
        loadLeaderboards();

        LeaderboardScoreCache.getInstance().loadQueue(CurrentContextStorage.getAppContext());
        LeaderboardScoreCache.getInstance().sendCachedScoreAsync();
	}

	public void dispose()
	{
		mDisposed = true;
	}

	@Override
	public void queryLeaderboards(final UUID accountId, final AsyncTaskListener listener)
	{
		// Created on the calling thread, so results are delivered on that thread's looper; Android
		// requires the caller to have one.
		final Handler handler = new Handler();
        final AccountImpl account = SdkInternal.getAccount(accountId);

		RequestExecutor.instance().execute(new Runnable()
		{
			public void run()
			{
				List<LeaderboardImpl> leaderboards;
				try
				{
					leaderboards = queryLeaderboardsSync(account);
				}
				catch (final Exception ex)
				{
					// Any exception from the request or parsing is reported by its message, and
					// nothing is delivered after dispose.
					if (!mDisposed && listener != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								listener.onTaskFailed(ex.getMessage());
							}
						});
					}
					return;
				}

				if (!mDisposed)
				{
                    final List<LeaderboardImpl> ldrbrd = leaderboards;
					handler.post(new Runnable()
					{
						public void run()
						{
							// The array is replaced before saving because serializeLeaderboards
							// reads the field. Both steps run on the handler's thread, not the
							// executor's.
							setLeaderboards(ldrbrd);
                            saveLeaderboards();
							if (listener != null)
							{
								listener.onTaskSucceeded();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Returns the field itself; a later query assigns a new array rather than changing this one.
	 */
	public Leaderboard[] getLeaderboards()
	{
		return mLeaderboards;
	}

	/**
	 * Linear scan comparing identifiers with EqualsHelper; returns the first match, or null when
	 * none matches.
	 */
	public Leaderboard getLeaderboardByIdentifier(String identifier)
	{

		if (mLeaderboards != null)
		{
			for (Leaderboard l : mLeaderboards)
			{
				if (EqualsHelper.equals(l.getIdentifier(), identifier))
				{
					return l;
				}
			}
		}
		return null;
	}
	/**
	 * Same scan as getLeaderboardByIdentifier, answering only whether a match exists.
	 */
	public boolean checkLeaderboardByIdentifier(String identifier) {

	       if (mLeaderboards != null) {
	            for (Leaderboard l : mLeaderboards) {
	                if (EqualsHelper.equals(l.getIdentifier(), identifier)) {
	                	
	                	return true;
	            }
	        }
	       }
	       
	             
	    return false;
	}

	@Override
	public void reportScoreToLeaderboards(final float score, final Leaderboard[] leaderboards, final UUID accountId, final AsyncTaskListener lis)
	{
		// -1 means no period; reportScoreToLeaderboardsImpl then leaves the period key out of the
		// request.
		reportScoreToLeaderboardsImpl(score, leaderboards, -1 /* null period */, accountId, lis);
	}

	public void reportCompetitionScore(float score, Leaderboard competitionLeaderboard, int period, UUID accountId, AsyncTaskListener lis)
	{
		reportScoreToLeaderboardsImpl(score, new Leaderboard[] { competitionLeaderboard }, period, accountId, lis);
	}

	private void reportScoreToLeaderboardsImpl(final float score, final Leaderboard[] leaderboards, final int period, final UUID accountId, final AsyncTaskListener lis)
	{
		final QueryLogger logger = new QueryLogger("Report score " + score + " to leaderboards");
		final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(lis, logger);

		// Captured at report time so a queued score keeps its original date, which the cache later
		// sends as updated_at.
		final Date date = new Date();

        JSONObject data = new JSONObject();
		try
		{
            JSONArray leaderboard_ids = new JSONArray();
			// Example: score 150.5 to boards "a" and "b" with period 3 gives points 150.5,
			// leaderboard_ids ["a","b"] and period 3. With period -1 there is no period key.
			for (Leaderboard leaderboard : leaderboards)
			{
                leaderboard_ids.put(leaderboard.getIdentifier());
			}
            data.put("points", score);
            data.put("leaderboard_ids", leaderboard_ids);
            if (period != -1) {
                data.put("period", period);
            }

		}
		catch (JSONException e)
		{
			// A JSON error ends the report before any request and without queueing the score.
			listener.onTaskFailed(e.toString());
			return;
		}

        new AsyncPost(SdkInternal.getAccount(accountId), logger.getId())
        {
            @Override
            protected boolean isCancelled()
            {
                return mDisposed;
            }

            @Override
            protected void onSuccess()
            {
                // Each successful report also triggers a resend of queued scores, which does
                // nothing when the queue is empty.
                listener.onTaskSucceeded();
                LeaderboardScoreCache.getInstance().sendCachedScoreAsync();
            }

            @Override
            protected void onFailure(final Exception ex)
            {
                // Whatever the exception, the score is queued with its original date and period
                // before the listener is told of the failure.
                LeaderboardScoreCache.getInstance().placeScore(score, leaderboards, period, date, accountId);
                listener.onTaskFailed(ex);
            }
        }.startPost(ClientConfig.getPostScoreUrl(), data);
	}

	@Override
	public void reportScoreToAllLeaderboards(final float score, final UUID accountId, final AsyncTaskListener listener)
	{
		// Uses the current array, so a report made before any query goes to the leaderboards
		// restored from preferences.
		reportScoreToLeaderboards(score, getLeaderboards(), accountId, listener);
	}

	private void setLeaderboards(List<LeaderboardImpl> leaderboards)
	{
		this.mLeaderboards = leaderboards != null
			? leaderboards.toArray(new LeaderboardImpl[0])
			: new LeaderboardImpl[0];
	}


	private List<LeaderboardImpl> queryLeaderboardsSync(AccountImpl account) throws ClientProtocolException, IOException, ServerSideException, JSONException
	{
		HttpGet request = HttpHelper.requestGet(ClientConfig.getQueryLeaderboardsUrl());
		String json = HttpHelper.sendRequest(-1, request, account);
        // The response must be a JSON array of leaderboard objects; anything else throws
        // JSONException to the caller.
        return parseJson(json);
    }

    private List<LeaderboardImpl> parseJson(String json) throws JSONException
    {
        JSONArray array = new JSONArray(json);
        List<LeaderboardImpl> leaderboards = new ArrayList<LeaderboardImpl>();
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject obj = array.getJSONObject(i);
			// Entries for which fromJson returns null are dropped instead of failing the whole
			// list.
			LeaderboardImpl leaderboard = LeaderboardImpl.fromJson(obj, mUserProvider, mLocalUserProvider);
			if (leaderboard != null)
			{
				leaderboards.add(leaderboard);
			}
        }
        return leaderboards;
    }

    private void saveLeaderboards()
    {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        // Stores the JSON of the current array; apply writes to disk asynchronously.
        editor.putString(KeyName, serializeLeaderboards());
        editor.apply();
    }

    private String serializeLeaderboards()
    {
        JSONArray arr = new JSONArray();
        for (LeaderboardImpl leaderboard : mLeaderboards)
        {
            // Each leaderboard's own JSON is stored so parseJson can rebuild it through
            // LeaderboardImpl.fromJson on the next start.
            arr.put(leaderboard.getJson());
        }

        return arr.toString();
    }

    private void loadLeaderboards()
    {
        Log.d("Loading leaderboards from cache");
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        // Defaults to an empty JSON array, so a first run loads zero leaderboards without error.
        String json = settings.getString(KeyName, "[]");
        Log.fv("Leaderboards from save:\n%s", json);
        try
        {
            setLeaderboards(parseJson(json));
            Log.d("Loaded " + mLeaderboards.length + " leaderboards from cache");
        }
        catch (Exception e)
        {
            // A corrupt cache is only logged, leaving the empty initial array in place.
            Log.e("Can't deserialize leaderboards", e);
        }
    }
}
