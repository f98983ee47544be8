package net.belnetec.androidsdk.chats;

/**
 * Outcome of sending a message; a failure carries error text and a retryable flag.
 */
public interface SendMessageListener
{
	void onTaskSucceeded();

	/**
	 * Send message failed
	 * @param errorMessage error text
	 */
	void onTaskFailed(String errorMessage, boolean retryable);
}
