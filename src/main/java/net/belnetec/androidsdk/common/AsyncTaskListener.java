/*
 * Callback pair for a task with no result: success, or failure with error text.
 */
package net.belnetec.androidsdk.common;

public interface AsyncTaskListener
{
	void onTaskSucceeded();
	void onTaskFailed(String errorMessage);
}
