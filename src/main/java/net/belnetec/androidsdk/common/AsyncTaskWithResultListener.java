/*
 * Callback pair for a task that produces a value of type E, or fails with error text.
 */
package net.belnetec.androidsdk.common;

public interface AsyncTaskWithResultListener<E>
{
	void onTaskSucceeded(E result);
	void onTaskFailed(String errorMessage);
}
