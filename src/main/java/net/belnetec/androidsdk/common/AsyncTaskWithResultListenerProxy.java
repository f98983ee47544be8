/*
 * Wraps a result listener so each outcome is first recorded in an optional QueryLogger, then
 * passed synchronously to an optional target listener. Either one may be null.
 */
package net.belnetec.androidsdk.common;

public class AsyncTaskWithResultListenerProxy<E> implements AsyncTaskWithResultListener<E>
{
	private AsyncTaskWithResultListener<E> mListener;
	private QueryLogger mLogger;

	public AsyncTaskWithResultListenerProxy(AsyncTaskWithResultListener<E> listener)
	{
		mListener = listener;
		mLogger = null;
	}

	public AsyncTaskWithResultListenerProxy(AsyncTaskWithResultListener<E> listener, QueryLogger logger)
	{
		mListener = listener;
		mLogger = logger;
	}

	@Override public void onTaskSucceeded(E result)
	{
		if (mLogger != null) mLogger.success();
		if (mListener != null) mListener.onTaskSucceeded(result);
	}

	/**
	 * Same as onTaskSucceeded, but hands msg to the logger's success entry.
	 */
	public void onTaskSucceeded(E result, String msg)
	{
		if (mLogger != null) mLogger.success(msg);
		if (mListener != null) mListener.onTaskSucceeded(result);
	}

	@Override public void onTaskFailed(String errorMessage)
	{
		if (mLogger != null) mLogger.failure(errorMessage);
		if (mListener != null) mListener.onTaskFailed(errorMessage);
	}

	public void onTaskFailed(Exception ex)
	{
		// Falls back from the localized message to getMessage, then to a fixed text, so this path
		// never forwards null. For example, an exception with no message yields "Unspecified
		// error".
		String error = ex.getLocalizedMessage();
		if (error == null) error = ex.getMessage();
		if (error == null) error = "Unspecified error";
		onTaskFailed(error);
	}
}
