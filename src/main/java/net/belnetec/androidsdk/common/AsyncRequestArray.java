/*
 * Like AsyncRequest, but the response body is a JSON array. Each element is parsed by the
 * subclass, and the non-null results are collected in array order into a list. startRequest works
 * asynchronously with Handler-posted callbacks and delayed retries. startRequestSync runs the
 * attempt, the retry wait and the callbacks all on the calling thread.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestArray<T>
{
	/**
	 * Delay in seconds before retrying after a 503, where a negative value means no retry. Every
	 * startGet overload sets it, with startGet(url) passing -1; startPost leaves it as it was.
	 */
	float    mRetryDelay = -1.0f;
	/**
	 * -1 when the constructor without queryId is used.
	 */
	private final int    mId;
	private final AccountImpl mAccount;

	protected boolean isCancelled() { return false; }

	public AsyncRequestArray(AccountImpl account)
	{
		mId = -1;
		mAccount = account;
	}

	public AsyncRequestArray(AccountImpl account, int queryId)
	{
		mId = queryId;
		mAccount = account;
	}

	public void startGet(String url)
	{
		startGet(url, -1f);
	}

	public void startGet(String url, float retryDelay)
	{
		mRetryDelay = retryDelay;
		HttpGet request = HttpHelper.requestGet(url);
		startRequest(request);
	}

	public void startGet(String url, List<? extends NameValuePair> params)
	{
		startGet(url, params, -1f);
	}

	public void startGet(String url, List<? extends NameValuePair> params, float retryDelay)
	{
		mRetryDelay = retryDelay;
		HttpGet request = HttpHelper.requestGet(url, params);
		startRequest(request);
	}

	public void startPost(String url, JSONObject data)
	{
		HttpPost request = HttpHelper.requestPost(url, data);
		startRequest(request);
	}

	public void startRequest(final HttpRequestBase request)
	{
		// Captured on the caller's thread, which must have a Looper; the callbacks and delayed
		// retries all run there.
		final Handler handler = new Handler();
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					final List<T> result = executeRequestSync(request);
					if (!isCancelled())
					{
						handler.post(new Runnable()
						{
							@Override public void run()
							{
								onSuccess(result);
							}
						});
					}
				}
				catch (final Exception ex)
				{
					if (!isCancelled())
					{
						// Only an exception of exactly ServerSideException with status 503 is
						// retried, and only when mRetryDelay is not negative; every other failure
						// goes straight to onFailure.
						if (ex.getClass() == ServerSideException.class &&
							((ServerSideException) ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE &&
							mRetryDelay >= 0f)
						{
							//wait for another try
							handler.postDelayed(new Runnable()
							{
								@Override public void run()
								{
									startRequest(request);
								}
							}, (int) (mRetryDelay * 1000f));
						}
						else
						{
							handler.post(new Runnable()
							{
								@Override public void run()
								{
									onFailure(ex);
								}
							});
						}
					}
				}
			}
		});
	}

	/**
	 * Blocks the caller until the request and all its retries finish, and calls onSuccess or
	 * onFailure on this same thread.
	 */
	public void startRequestSync(final HttpRequestBase request) throws InterruptedException
	{
		try
		{
			final List<T> result = executeRequestSync(request);
			if (!isCancelled())
			{
				onSuccess(result);
			}
		}
		catch (final Exception ex)
		{
			if (!isCancelled())
			{
				if (ex.getClass() == ServerSideException.class &&
					((ServerSideException) ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE &&
					mRetryDelay >= 0f)
				{
					//wait for another try
					Thread.sleep((int) (mRetryDelay * 1000f));
					// Each retry adds one level of recursion on the caller's stack.
					startRequestSync(request);
				}
				else
				{
					onFailure(ex);
				}
			}
		}
	}

	protected List<T> executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException, JSONException, ParseException, ClientSideException
	{
		String text = HttpHelper.sendRequest(mId, request, mAccount);

		List<T> result = new ArrayList<T>();
		JSONArray jsonArray = new JSONArray(text);
		// Every element must be an object; getJSONObject throws JSONException otherwise, which
		// fails the whole request.
		for (int i = 0; i < jsonArray.length(); i++)
		{
			JSONObject json = jsonArray.getJSONObject(i);
			T obj = parseJson(json);
			// A null from parseJson skips that element, so three elements with one null give a
			// list of two.
			if (obj != null)
			{
				result.add(obj);
			}
		}
		return result;
	}

	protected abstract T parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException;
	protected abstract void onSuccess(List<T> result);
	protected abstract void onFailure(Exception ex);
}
