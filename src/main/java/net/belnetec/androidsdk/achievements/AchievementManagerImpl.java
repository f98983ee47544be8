/*
 * Caches achievements by id and keeps them in step with the backend. Each public call builds a
 * Handler on the calling thread, so that thread needs a Looper. The HTTP work runs on a
 * low-priority worker thread, and results are posted back, so cache changes and listener callbacks
 * happen on the caller's thread. Queries replace states inside existing AchievementImpl objects,
 * so references already handed out stay current. Reveal and unlock compare the returned state with
 * the cached one to fire AchievementListener events.
 */
package net.belnetec.androidsdk.achievements;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementManagerImpl implements AchievementManager {
	/**
	 * Keyed by friendly_id; queries add or replace entries and never remove them, even after a
	 * reset.
	 */
	private Map<String, Achievement> mAchievements = new Hashtable<String, Achievement>();
	private AchievementListener mListener;
	/**
	 * Worker threads check this just before posting; a Runnable already posted still runs.
	 */
	private boolean mDisposed = false;

	public void dispose() {
		mDisposed = true;
	}
	
	@Override
	public void queryAchievements(UUID accountId, QueryAchievementsListener listener) {
		queryUserAchievementsAsync(listener, SdkInternal.getAccount(accountId));
	}

	@Override
	public Collection<Achievement> getAchievements() {
		// A live view of the map, so later queries change what a held collection shows.
		return mAchievements.values();
	}

	@Override
	public Achievement getAchievementById(String achievementId) {
		return mAchievements.get(achievementId);
	}

	@Override
	public void setAchievementListener(AchievementListener listener) {
		mListener = listener;
	}

	/**
	 * The caller gets no callback: failures are only logged, and success surfaces only through
	 * mListener.
	 */
	public void revealAchievement(String id, AccountImpl account) {
		modifyAchievementAsync(ClientConfig.getRevealAchievementUrl(id), account);
	}

	public void unlockAchievement(String id, AccountImpl account) {
		modifyAchievementAsync(ClientConfig.getUnlockAchievementUrl(id), account);
	}

	@Override
	public void resetAndQueryAchievements(UUID accountId, QueryAchievementsListener listener) {
		resetAndQueryAchievementsAsync(SdkInternal.getAccount(accountId), listener);
	}

	@Override
	public void resetAchievements(UUID accountId, AsyncTaskListener listener) {
		resetAchievementsAsync(SdkInternal.getAccount(accountId), listener);
	}

	/**
	 * A reset alone leaves the cached states untouched; they change only with the next query.
	 */
	private void resetAchievementsAsync(final AccountImpl account,
										final AsyncTaskListener listener) {
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendReset(account);
				} catch (final Exception ex) {
					// When disposed or without a listener, the failure is dropped without a log.
					if (mDisposed || listener == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onTaskFailed(ex.getMessage());
						}

					});
					return;
				}

				if (mDisposed || listener == null)
					return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onTaskSucceeded();
					}
				});
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Reset and query run in one worker, in that order, so the query sees the reset state. If the
	 * reset fails, the query is skipped and onQueryFailed gets the reset's error.
	 */
	private void resetAndQueryAchievementsAsync(
			final AccountImpl account,
			final QueryAchievementsListener listener) {
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<AchievementState> achievements;
				try {
					sendReset(account);
					achievements = getAchievementStates(account);
				} catch (final Exception ex) {
					if (mDisposed || listener == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onQueryFailed(ex.getMessage());
						}
					});
					return;
				}

				// Unlike the failure path, a null listener doesn't stop the post, because the
				// cache still needs the new states.
				if (mDisposed)
					return;
				final List<AchievementState> states = achievements;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The cache is written here on the handler thread rather than on the
						// worker.
						setAchievements(states);
						if (listener != null)
							listener.onQuerySucceeded(getAchievements());
					}
				});
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void sendReset(AccountImpl account) throws ClientProtocolException,
			IOException, ServerSideException {
		HttpDelete request = HttpHelper.requestDelete(ClientConfig
				.getResetAchievementsUrl());
		HttpHelper.sendRequest(-1, request, account);
	}

	private void modifyAchievementAsync(final String url,
										final AccountImpl account) {
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AchievementState achievement;
				try {
					achievement = postAchievementRequest(url, account);
				} catch (Exception ex) {
					Log.e("Can't change achievement: " + url, ex);
					return;
				}

				// Null when the server answered with an empty object; nothing is updated then.
				if (achievement == null)
					return;

				if (mDisposed)
					return;

				final AchievementState newState = achievement;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onAchievementUpdated(newState);
					}
				});
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Expects an earlier query to have cached the id, since the entry is used without a null
	 * check.
	 */
	private void onAchievementUpdated(AchievementState state) {
		Log.d("Achievement " + state.mId + " updated");
		AchievementImpl achievement = (AchievementImpl) mAchievements
				.get(state.mId);
		AchievementState old = achievement.getState();
		achievement.setState(state);

		if (mListener == null)
			Log.w("Achievement listener not set!");
		else {
			// Events fire in the order reveal, progress, unlock, and only on a change in that
			// direction. For example, old progress 0.5 and new 1.0 with unlocked turning true
			// fires progress and then unlocked, while falling progress fires nothing.
			if (!old.mRevealed && state.mRevealed)
				mListener.onAchievementRevealed(achievement);
			if (old.mProgress < state.mProgress)
				mListener.onAchievementProgressUpdated(achievement);
			if (!old.mUnlocked && state.mUnlocked)
				mListener.onAchievementUnlocked(achievement);
		}
	}

	private AchievementState postAchievementRequest(String url,
													AccountImpl account) throws ClientProtocolException,
			IOException, ServerSideException, JSONException {
		// Posts an empty JSON object; the response must be a single achievement object.
		HttpPost request = HttpHelper.requestPost(url, new JSONObject());
		String response = HttpHelper.sendRequest(-1, request, account);
		JSONObject obj = new JSONObject(response);
		return AchievementState.fromJson(obj);
	}

	private void queryUserAchievementsAsync(
			final QueryAchievementsListener listener,
			final AccountImpl account) {
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<AchievementState> achievements;
				try {
					achievements = getAchievementStates(account);
				} catch (final Exception ex) {
					if (mDisposed || listener == null)
						return;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onQueryFailed(ex.getMessage());
						}
					});
					return;
				}

				if (mDisposed)
					return;
				final List<AchievementState> states = achievements;
				handler.post(new Runnable() {
					@Override
					public void run() {
						setAchievements(states);
						if (listener != null)
							listener.onQuerySucceeded(getAchievements());
					}
				});
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private List<AchievementState> getAchievementStates(AccountImpl account)
			throws ClientProtocolException, IOException, ServerSideException,
			JSONException {
		HttpGet request = HttpHelper.requestGet(ClientConfig
				.getQueryAchievementsUrl());
		String json = HttpHelper.sendRequest(-1, request, account);
		return ParseJson(json);
	}

	/**
	 * Expects a JSON array of objects. An unparseable body is logged in full before the error is
	 * rethrown, and a bad element aborts the whole list.
	 */
	private List<AchievementState> ParseJson(String json) throws JSONException {
		JSONArray arr;
		try {
			arr = new JSONArray(json);
		} catch (JSONException ex) {
			Log.e("Can't parse json: " + json, ex);
			throw ex;
		}

		List<AchievementState> achievements = new ArrayList<AchievementState>();

		for (int i = 0; i < arr.length(); ++i) {
			JSONObject obj = arr.getJSONObject(i);
			AchievementState achievement = AchievementState.fromJson(obj);
			achievements.add(achievement);
		}

		return achievements;
	}

	private void setAchievements(List<AchievementState> achievements) {
		for (AchievementState ach : achievements) {
			updateAchievementState(ach);
		}
	}

	/**
	 * Reusing the existing object keeps callers' and listeners' references pointing at the newest
	 * state; an unknown id gets a new entry.
	 */
	private AchievementImpl updateAchievementState(AchievementState state) {
		AchievementImpl achievement = (AchievementImpl) mAchievements
				.get(state.mId);
		if (achievement != null)
			achievement.setState(state);
		else {
			achievement = new AchievementImpl(state);
			mAchievements.put(state.mId, achievement);
		}
		return achievement;
	}
}
