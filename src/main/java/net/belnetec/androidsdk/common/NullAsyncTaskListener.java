/*
 * Implements AsyncTaskListener with empty success and failure callbacks, so a task can be given a
 * listener that ignores its outcome.
 */
package net.belnetec.androidsdk.common;

public class NullAsyncTaskListener implements AsyncTaskListener
{
	/*(non-Javadoc)
	 * @see net.belnetec.androidsdk.common.AsyncTaskListener#onTaskSucceeded()
	 */
	@Override
	public void onTaskSucceeded() 
	{
	}

	/*(non-Javadoc)
	 * @see net.belnetec.androidsdk.common.AsyncTaskListener#onTaskFailed(java.lang.String)
	 */
	@Override
	public void onTaskFailed(String error) 
	{
	}

}
