/*
 * Runs a POST or PATCH on the shared request executor and reports the outcome on the thread that
 * started it, through a Handler created at start time. The response body is not parsed. Subclasses
 * supply onSuccess and onFailure, and can override isCancelled to suppress both callbacks once the
 * request finishes.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public abstract class AsyncPost
{
	/**
	 * Stays -1 when the one-argument constructor is used, and is passed to HttpHelper.sendRequest
	 * unchanged.
	 */
	private int mId = -1;
	private AccountImpl mAccount;

	protected boolean isCancelled() { return false; }

	public AsyncPost(AccountImpl account)
	{
		mAccount = account;
	}

	public AsyncPost(AccountImpl account, int id)
	{
		mId = id;
		mAccount = account;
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

	private void startRequest(final HttpRequestBase request)
	{
		// Created on the caller's thread, which must have a Looper, so the callbacks run there
		// rather than on the executor thread.
		final Handler handler = new Handler();
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					executeRequestSync(request);
					// Cancellation is checked only after the request completes, so the request
					// itself always runs.
					if (!isCancelled())
					{
						handler.post(new Runnable()
						{
							@Override public void run()
							{
								onSuccess();
							}
						});
					}
				}
				catch (final Exception ex)
				{
					// Any exception from sending, including runtime ones, goes to onFailure; this
					// class has no retry.
					if (!isCancelled())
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
		});
	}

	protected void executeRequestSync(HttpRequestBase request) throws IOException, ServerSideException
	{
		HttpHelper.sendRequest(mId, request, mAccount);
	}

	protected abstract void onSuccess();
	protected abstract void onFailure(Exception ex);
}
