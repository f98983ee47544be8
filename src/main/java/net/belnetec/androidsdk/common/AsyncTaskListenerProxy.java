/*
 * Wraps an AsyncTaskListener. Each outcome is first logged to an optional QueryLogger on the
 * calling thread, then forwarded to an optional target listener, either directly or posted to an
 * optional Handler.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

public class AsyncTaskListenerProxy implements AsyncTaskListener
{
	private AsyncTaskListener mListener;
	private QueryLogger       mLogger;
	private Handler           mHandler;

	public AsyncTaskListenerProxy(AsyncTaskListener listener)
	{
		mListener = listener;
		mLogger = null;
		mHandler = null;
	}

	public AsyncTaskListenerProxy(AsyncTaskListener listener, QueryLogger logger)
	{
		mListener = listener;
		mLogger = logger;
		mHandler = null;
	}

	public AsyncTaskListenerProxy(AsyncTaskListener listener, Handler handler)
	{
		mListener = listener;
		mLogger = null;
		mHandler = handler;
	}

	public AsyncTaskListenerProxy(AsyncTaskListener listener, QueryLogger logger, Handler handler)
	{
		mListener = listener;
		mLogger = logger;
		mHandler = handler;
	}

	@Override public void onTaskSucceeded()
	{
		if (mLogger != null) mLogger.success();
		// A null listener makes the call log only.
		if (mListener != null)
		{
			// With a handler the listener runs later on the handler's thread; without one it runs
			// inside this call.
			if (mHandler != null)
			{
				mHandler.post(new Runnable()
				{
					@Override public void run() { mListener.onTaskSucceeded(); }
				});
			}
			else
			{
				mListener.onTaskSucceeded();
			}
		}
	}

	@Override public void onTaskFailed(final String errorMessage)
	{
		if (mLogger != null) mLogger.failure(errorMessage);
		if (mListener != null)
		{
			if (mHandler != null)
			{
				mHandler.post(new Runnable()
				{
					@Override public void run() { mListener.onTaskFailed(errorMessage); }
				});
			}
			else
			{
				mListener.onTaskFailed(errorMessage);
			}
		}
	}

	public void onTaskFailed(Exception ex)
	{
		// Forwards getLocalizedMessage as it is, so the text passed on may be null.
		onTaskFailed(ex.getLocalizedMessage());
	}
}
