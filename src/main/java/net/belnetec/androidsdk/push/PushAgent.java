package net.belnetec.androidsdk.push;

import net.belnetec.androidsdk.common.AsyncTaskListener;

/**
 * Public entry point for push notifications: registration, reading the push that opened the app,
 * and channel subscriptions.
 */
public interface PushAgent {

    /**
     * Initializes push notifications.
     * @param senderId    Sender id used for registration
     */
    public void init(String senderId);

    /**
     * Initializes push notifications.
     * @param senderId    Sender id used for registration
     * @param listener    Callback listener
     */
    public void init(String senderId, AsyncTaskListener listener);

    /**
     * Returns true if activity was started from push notification in status bar
     */
    @SuppressWarnings("unused")
    public boolean wasStartedByPush();

    /**
     * get push message if activity was started from notification
     */
    @SuppressWarnings("unused")
    public String getPushNotificationMessage();

    /**
     * Get push token
     */
    public String getPushToken();

    /**
     * Returns the channel names stored locally after earlier successful subscriptions.
     */
    @SuppressWarnings("unused")
    public String[] getChannels();

    /**
     * Subscribe to the channels.
     * {@link SubscribeUnsubscribeListener#onOperationSucceeded(String[])} will be invoked on subscribe success.
     * {@link SubscribeUnsubscribeListener#onOperationFailed(String[], String)} will be invoked on subscribe failure.
     * @param channels  List of channels
     * @param listener  Callback listener
     */
    @SuppressWarnings("unused")
    public void subscribe(String[] channels, SubscribeUnsubscribeListener listener);

    /**
     * Subscribe to the channels
     * @param channels  List of channels
     */
    @SuppressWarnings("unused")
    public void subscribe(String[] channels);

    /**
     * Unsubscribe from the channels.
     * {@link SubscribeUnsubscribeListener#onOperationSucceeded(String[])} will be invoked on unsubscribe success.
     * {@link SubscribeUnsubscribeListener#onOperationFailed(String[], String)} will be invoked on unsubscribe failure.
     * @param channels  List of channels
     * @param listener  Callback listener
     */
    @SuppressWarnings("unused")
    public void unsubscribe(String[] channels, SubscribeUnsubscribeListener listener);

    /**
     * Unsubscribe from the channels
     * @param channels  List of channels
     */
    @SuppressWarnings("unused")
    public void unsubscribe(String[] channels);
}
