/*
 * Folds both callbacks into one onTaskFinished call: success passes true and a null message, and
 * failure passes false and the error text.
 */
package net.belnetec.androidsdk.common;

public abstract class AsyncTaskListenerSimple implements AsyncTaskListener
{
	@Override public final void onTaskSucceeded()
	{
		onTaskFinished(true, null);
	}

	@Override public final void onTaskFailed(String errorMessage)
	{
		onTaskFinished(false, errorMessage);
	}

	public abstract void onTaskFinished(boolean success, String errorMessage);
}
