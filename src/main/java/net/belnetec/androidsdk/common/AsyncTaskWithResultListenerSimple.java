/*
 * Routes both callbacks into one onTaskFinished call: success gives true, the result and a null
 * message, and failure gives false, a null result and the error text.
 */
package net.belnetec.androidsdk.common;

public abstract class AsyncTaskWithResultListenerSimple<E> implements AsyncTaskWithResultListener<E>
{
	@Override public final void onTaskSucceeded(E result)
	{
		onTaskFinished(true, result, null);
	}

	@Override public final void onTaskFailed(String errorMessage)
	{
		onTaskFinished(false, null, errorMessage);
	}

	public abstract void onTaskFinished(boolean success, E result, String errorMessage);
}
