/*
 * Callbacks for a channel subscription request, receiving the channels sent with it.
 */
package net.belnetec.androidsdk.push;

public interface SubscribeUnsubscribeListener {
    void onOperationSucceeded(String[] channels);

    void onOperationFailed(String[] channels, String errorMessage);
}
