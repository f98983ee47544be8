/*
 * Holds scores whose upload failed in one shared queue and retries them later. placeScore appends
 * a score and writes the queue to shared preferences, and loadQueue restores it at startup.
 * sendCachedScoreSync takes the whole queue out under its lock and posts scores oldest first until
 * one must be retried. It then puts the unsent rest back and saves, and sendCachedScoreAsync runs
 * it on the request executor. Access to the list goes through blocks synchronized on mQueue, which
 * loadQueue replaces with a new list.
 */
package net.belnetec.androidsdk.leaderboards;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreCache
{
    /**
     * Preference key for the serialized queue, shared by loadQueue and saveQueue.
     */
    private static final String KeyName = "7a4d038e-b74c-4755-b0b7-fd74e1f7c205";
    /**
     * Bounds the queue: placeScore drops the oldest entries while the queue is over this size, and
     * loadQueue keeps only the last this many stored entries.
     */
    private static final int QueueLimit = 2000;

    private static LeaderboardScoreCache mInstance;

    private ArrayList<CachedScore> mQueue = new ArrayList<CachedScore>();

    /**
     * Lazily creates the single instance used by LeaderboardManagerImpl and the resend paths.
     */
    public static LeaderboardScoreCache getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new LeaderboardScoreCache();
        }
        return mInstance;
    }

    public int getQueueSize()
    {
        synchronized (mQueue)
        {
            return mQueue.size();
        }
    }

    public void placeScore(final float points, final Leaderboard[] leaderboards, final int period, final Date date, final UUID accountId)
    {
        Log.d("Placing score to local cache");
        synchronized (mQueue)
        {
            // Trims from the front because new scores are appended at the end, so the oldest go
            // first.
            while (mQueue.size() > QueueLimit)
            {
                mQueue.remove(0);
            }
        }

        List<String> leaderboardIds = new ArrayList<String>();
        for (Leaderboard l: leaderboards)
        {
            if (l != null)
            {
                leaderboardIds.add(l.getIdentifier());
            }
        }

        // If every leaderboard was null, the score is dropped without being stored.
        if (leaderboardIds.size() == 0)
        {
            return;
        }
        synchronized (mQueue)
        {
            mQueue.add(new CachedScore(points, leaderboardIds, period, date, accountId));
        }

        // Persisted on every placement so a queued score outlives the process.
        saveQueue(CurrentContextStorage.getAppContext());
    }

    public void sendCachedScoreSync(final Context context)
    {
        Log.d("Sending score from cache sync...");
        if (getInstance().getQueueSize() == 0)
        {
            Log.d("Score cache is empty");
            return;
        }

        final ArrayList<CachedScore> queue;
        synchronized (mQueue)
        {
            // The queue is copied and emptied under the lock, then sent without holding it, so
            // network calls don't block placeScore.
            queue = new ArrayList<CachedScore>(mQueue);
            mQueue.clear();
        }

        // Stops at the first score to be retried, keeping order. Example: with three scores where
        // the second gets a temporary server error, the first is removed and the second and third
        // go back.
        while (queue.size() > 0)
        {
            CachedScore cachedScore = queue.get(0);
            boolean toRemove = TryToSend(cachedScore);
            if (toRemove)
            {
                queue.remove(0);
            }
            else
            {
                break;
            }
        }

        // The unsent rest is appended after any scores placed during the send, so those newer
        // scores now come first.
        synchronized (mQueue)
        {
            for (CachedScore s : queue)
            {
                mQueue.add(s);
            }
        }
        // Saved even when everything was sent, so the stored queue matches what remains.
        saveQueue(context);
    }

    public void sendCachedScoreAsync()
    {
        Log.d("Sending score from cache async...");
        if (getInstance().getQueueSize() == 0)
        {
            Log.d("Score cache is empty");
            return;
        }

        RequestExecutor.instance().execute(new Runnable()
        {
            public void run()
            {
                sendCachedScoreSync(CurrentContextStorage.getAppContext());
            }});
    }

    public void loadQueue(final Context context)
    {
        Log.d("Loading queue...");
        SharedPreferences settings = ClientConfig.getSharedPrefs(context);
        String json = settings.getString(KeyName, "[]");

        ArrayList<CachedScore> queue = new ArrayList<CachedScore>();
        final JSONArray array;
        try
        {
            array = new JSONArray(json);
        }
        catch (JSONException e)
        {
            Log.fe("Can't parse json %s", json);
            // An unparseable stored string leaves the current queue untouched.
            return;
        }

        // Example: 2500 stored scores give beginWith 500, so entries 500 to 2499 are loaded.
        final int beginWith = Math.max(array.length() - QueueLimit, 0);
        for (int i = beginWith; i < array.length(); i++)
        {
            // An entry that fails to parse is logged and skipped; the others still load.
            try {
                JSONObject obj = array.getJSONObject(i);
                final CachedScore score = CachedScore.fromJson(obj);
                queue.add(score);
            } catch (JSONException e)
            {
                Log.e("Can't parse score", e);
            } catch (ParseException e)
            {
                Log.e("Can't parse score", e);
            }
        }

        synchronized (mQueue)
        {
            // Replaces the list object, so later synchronized blocks lock the new list.
            mQueue = new ArrayList<CachedScore>(queue);
            Log.fd("Queue size: %d", mQueue.size());
        }
    }

    private void saveQueue(final Context context)
    {
        Log.fd("Saving queue. Queue size: %d", mQueue.size());
        SharedPreferences settings = ClientConfig.getSharedPrefs(context);
        SharedPreferences.Editor editor = settings.edit();

        ArrayList<CachedScore> queue;
        synchronized (mQueue)
        {
            // Serialized while the lock is held so no other thread changes the list meanwhile.
            queue = mQueue;
            editor.putString(KeyName, serializeScore(queue));
        }
        editor.apply();
    }

    private static String serializeScore(final ArrayList<CachedScore> queue)
    {
        JSONArray array = new JSONArray();
        for (CachedScore score : queue)
        {
            array.put(score.toJson());
        }

        final String str = array.toString();
        Log.fv("Cached score:\n%s", str);
        return str;
    }

    /**
     * True means drop the score: it was sent, has no date, couldn't be built, or got a
     * non-temporary server error. Temporary server errors and other exceptions return false so it
     * stays queued.
     */
    private boolean TryToSend(final CachedScore cachedScore)
    {
        final String date = DateHelper.stringFromDate(cachedScore.getDate());
        if (date == null)
        {
            Log.e("Cached score without date");
            return true;
        }
        final AccountImpl account = SdkInternal.getAccount(cachedScore.getAccountId());
        final int period = cachedScore.getPeriod();

        JSONObject data = new JSONObject();
        JSONArray leaderboards = new JSONArray();
        try
        {
            for (String id: cachedScore.getLeaderboardIds())
            {
                leaderboards.put(id);
            }
            data.put("points", cachedScore.getPoints());
            data.put("leaderboard_ids", leaderboards);
            // Unlike a direct report, a cached score carries updated_at, the time it was first
            // reported.
            data.put("updated_at", date);
            if (period != -1)
                data.put("period", period);
        }
        catch (JSONException e)
        {
            Log.e(e.toString());
            return true;
        }

        try
        {
            final String url = ClientConfig.getPostScoreUrl();
            HttpPost request = HttpHelper.requestPost(url, data);
            HttpHelper.sendRequest(-1, request, account);
            return true;
        }
        catch (ServerSideException se)
        {
            Log.e("Exception when trying to send cached score", se);
            return !se.isTemporary();
        }
        catch (Exception e)
        {
            Log.e("Exception when trying to send cached score", e);
            return false;
        }
    }
}
