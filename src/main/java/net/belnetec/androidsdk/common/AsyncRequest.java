/*
 * Sends a GET, POST or PATCH on the shared request executor and parses the response body as a JSON
 * object through the subclass's parseJson. It then delivers the result or the exception on the
 * starting thread's Handler. For GETs given a non-negative retry delay, a 503 server error
 * re-sends the same request after that delay instead of failing. isCancelled is checked when each
 * attempt ends, and when true it drops both the callback and any retry.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequest<T>
{
	/**
	 * Delay in seconds before retrying after a 503, where a negative value means no retry. Only
	 * the startGet overloads that take a delay or params set it.
	 */
	private float   mRetryDelay = -1.0f;
	private int     mId         = -1;
	private AccountImpl mAccount;

	protected boolean isCancelled() { return false; }

	public AsyncRequest(AccountImpl account)
	{
		mAccount = account;
	}

	public AsyncRequest(AccountImpl account, int id)
	{
		mId = id;
		mAccount = account;
	}

	public void startGet(String url)
	{
		HttpGet request = HttpHelper.requestGet(url);
		startRequest(request);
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

	public void startPatch(String url, JSONObject data)
	{
		HttpPatch request = HttpHelper.requestPatch(url, data);
		startRequest(request);
	}

	public void startRequest(final HttpRequestBase request)
	{
		// Captured on the caller's thread. Retries are posted to the same Handler, so each retry
		// also starts from that thread.
		final Handler handler = new Handler();
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// Runs the network call and the parsing on the executor thread.
					final T result = executeRequestSync(request);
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
						// Only an exception of exactly ServerSideException, not a subclass, with
						// status 503 is retried. Example: a retryDelay of 1.5 posts the retry 1500
						// ms later, and this repeats for as long as each attempt gets a 503.
						if (ex.getClass() == ServerSideException.class &&
							((ServerSideException) ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE &&
							mRetryDelay >= 0f)
						{
							//wait for another try
							handler.postDelayed(new Runnable()
							{
								@Override public void run()
								{
									// Re-enters startRequest on the Handler's thread, which makes
									// a new Handler there and queues the same request object
									// again.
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
	 * A body that is not a JSON object throws JSONException here, and the caller passes it to
	 * onFailure.
	 */
	protected T executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException, JSONException, ParseException, ClientSideException
	{
		String text = HttpHelper.sendRequest(mId, request, mAccount);
		JSONObject json = new JSONObject(text);
		return parseJson(json);
	}

	protected abstract T parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException;
	protected abstract void onSuccess(T result);
	protected abstract void onFailure(Exception ex);
}
