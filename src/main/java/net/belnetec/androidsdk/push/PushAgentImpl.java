/*
 * Manages push registration and the channels this device is subscribed to. init saves notification
 * defaults, captures a payload if the current activity was opened from a notification, checks the
 * device, and creates the RegistrationManager once. After registration succeeds, the stored
 * channels are moved to the current token and account changes are watched. subscribe and
 * unsubscribe validate their input, send through TokenSender, and update the channel set in shared
 * preferences only on success.
 */
package net.belnetec.androidsdk.push;

import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.MainAccountChangedListener;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

public class PushAgentImpl implements PushAgent, MainAccountChangedListener {
	/**
	 * Shared-preferences key under which subscribed channel names are kept as a string set;
	 * getChannels, addChannels and removeChannels all use it.
	 */
	private static final String KeyName = "4e7a9476-948c-440f-bc41-7b646138a931";
    /**
     * Extra name shared with GcmIntentService.createContentIntent, which stores the notification
     * payload as JSON under it; init reads it back from the launching activity's intent.
     */
    public static final String PUSH_NOTIFICATION_KEY = "push-notification";

	/**
	 * Null until the first init passes its checks, and null again after dispose. subscribe, the
	 * two-argument unsubscribe and getPushToken treat null as not initialized.
	 */
	private RegistrationManager mRegManager;	
	/**
	 * JSON payload of the notification that opened the activity, or null; wasStartedByPush is true
	 * exactly when this is set.
	 */
	private String mPushMessage;

    public void init(String senderId, String smallIcon, String largeIcon, String title, String sound, final AsyncTaskListener listener) {
        // A null or blank senderId disables push, and the listener is not called in that case.
        if(senderId == null || senderId.trim().length() == 0)
        {
            Log.e("Push token is not defined! Push notifications disabled.");
            return;
        }
        senderId = senderId.trim();
		Log.fd("Push init.\n token:%s\n title:%s\n small icon:%s\n large icon:%s\n sound:%s", senderId, title, smallIcon, largeIcon, sound);
		
		// GcmIntentService.onMessage reads these defaults whenever a message has no title, large
		// icon, sound or icon of its own. The shorter init overloads pass nulls here.
		PushDefaults pushDefaults = new PushDefaults(CurrentContextStorage.getAppContext());
		pushDefaults.setSmallIcon(smallIcon);
		pushDefaults.setLargeIcon(largeIcon);
		pushDefaults.setSound(sound);
		pushDefaults.setTitle(title);
		pushDefaults.commit();
		
		// Get activity intent and search message key in it. It may present if activity was
		// started from push notification.
		Bundle extras = CurrentContextStorage.getActivity() != null ? CurrentContextStorage.getActivity().getIntent().getExtras() : null;
	    // Only a non-empty bundle that holds the key sets mPushMessage; otherwise an earlier value
	    // is kept.
	    if(extras != null && !extras.isEmpty() && (extras.containsKey(PUSH_NOTIFICATION_KEY)))
	    {
	        mPushMessage = extras.getString(PUSH_NOTIFICATION_KEY);
            Log.d("Push notification message found: " + mPushMessage);
	    }

        try
        {
            // An unsupported device is signalled by UnsupportedOperationException. Its message
            // goes to the listener, and init stops before a registration manager exists.
            GcmRegistrar.checkDevice(CurrentContextStorage.getAppContext());
        }
        catch (UnsupportedOperationException ex)
        {
            if(listener != null)
                listener.onTaskFailed(ex.getMessage());

            return;
        }
		
		// Registration and the account listener are set up only on the first init that gets this
		// far. Later calls only refresh the defaults and the captured message, and they reach the
		// listener only if checkDevice fails.
		if(mRegManager == null) {
			mRegManager = new RegistrationManager();

            final PushAgentImpl thisPushAgent = this;
            mRegManager.init(senderId, new AsyncTaskWithResultListener<String>()
            {
                @Override
                public void onTaskFailed(String errorMessage) {
                    if (listener != null)
                        listener.onTaskFailed(errorMessage);
                }

                @Override
                public void onTaskSucceeded(String result) {
                    // The registration result is used as the token the stored channels were
                    // subscribed under. When it is null or empty there is nothing to move, and the
                    // stored channels are simply subscribed with the current token.
                    final String oldTokenStr = result;

                    // init's listener succeeds only when this final subscribe succeeds, and fails
                    // on any failure along the way.
                    final SubscribeUnsubscribeListener subscribeListener = new SubscribeUnsubscribeListener() {
                        @Override
                        public void onOperationSucceeded(String[] channels) {
                            if (listener != null)
                                listener.onTaskSucceeded();
                        }

                        @Override
                        public void onOperationFailed(String[] channels, String errorMessage) {
                            if (listener != null)
                                listener.onTaskFailed(errorMessage);
                        }
                    };

                    if(oldTokenStr == null || oldTokenStr.equals(""))
                    {
                        thisPushAgent.subscribe(thisPushAgent.getChannels(), subscribeListener);
                    }
                    else
                    {
                        // Read before the unsubscribe, which drops them from the local store.
                        final String[] stored = thisPushAgent.getChannels();
                        thisPushAgent.unsubscribe(oldTokenStr, stored, new SubscribeUnsubscribeListener() {
                            @Override
                            public void onOperationSucceeded(String[] channels) {
                                // Example: stored {news, sports} are unsubscribed from the old
                                // token, which also drops them locally. They are then resubscribed
                                // from the earlier copy with the current token and written back.
                                thisPushAgent.subscribe(stored, subscribeListener);
                            }

                            @Override
                            public void onOperationFailed(String[] channels, String errorMessage) {
                                if (listener != null)
                                    listener.onTaskFailed(errorMessage);
                            }
                        });
                    }

                    // Subscribe on account change
                    SdkInternal.getAccountManager().addMainAccountChangedListener(thisPushAgent);
                }
            });
		}
	}

    public void init(String senderId, final AsyncTaskListener listener)
    {
        init(senderId, null, null, null, null, listener);
    }

	public void init(String senderId)
    {
        init(senderId, null);
    }
	
	/**
	 * Drops the registration manager so a following init builds a new one. The stored channel set
	 * is left untouched.
	 */
	public void dispose() {
		if(mRegManager != null) {
			mRegManager.dispose();
			mRegManager = null;
		}
        mPushMessage = null;

        // Stop listening for account changes
        SdkInternal.getAccountManager().removeMainAccountChangedListener(this);
	}

    public boolean wasStartedByPush() {
		return mPushMessage != null;
	}

    public String getPushNotificationMessage() {
		return mPushMessage;
	}

    public String getPushToken() {
		return mRegManager != null ? mRegManager.getToken() : null;
	}
	
	/**
	 * Re-sends every stored channel with the current token and no listener.
	 */
	void sentToken() {
		subscribe(getChannels(), null);
	}

    /**
     * Checks run in this order: init, then token, then channel names. The first failure is
     * reported once with the whole input array and nothing is sent. A null array skips the name
     * check and goes on to TokenSender.
     */
    public void subscribe(final String[] channels, final SubscribeUnsubscribeListener listener) {
        if (mRegManager == null) {
            if (listener != null)
                listener.onOperationFailed(channels, "Push notifications not initialized");

            return;
        }

        String token = getPushToken();
        if (token == null || token.equals("")) {
            if (listener != null)
                listener.onOperationFailed(channels, "Empty push token");

            return;
        }

        if (channels != null) {
            for (String channel : channels) {
                if (channel == null || channel.length() == 0) {
                    if (listener != null)
                        listener.onOperationFailed(channels, "Empty channel name");

                    return;
                }
            }
        }

        // Channels are added locally only after the backend reports success, using the array the
        // callback returns.
        TokenSender.sendJsonToBackendAsync(ClientConfig.getChannelSubscribeUrl(), token, channels, SdkInternal.getMainAccount(), new SubscribeUnsubscribeListener() {
            @Override
            public void onOperationSucceeded(final String[] channels) {
                addChannels(channels);
                if (listener != null)
                    listener.onOperationSucceeded(channels);
            }

            @Override
            public void onOperationFailed(String[] channels, String errorMessage) {
                if (listener != null)
                    listener.onOperationFailed(channels, errorMessage);
            }
        });
    }

    public void subscribe(String[] channels) {
        this.subscribe(channels, null);
    }

    public void unsubscribe(final String[] channels, final SubscribeUnsubscribeListener listener){
        if (mRegManager == null) {
            if (listener != null)
                listener.onOperationFailed(channels, "Push notifications not initialized");

            return;
        }

        String token = mRegManager.getToken();
        unsubscribe(token, channels, listener);
    }

    /**
     * Takes an explicit token so init can drop channels from an earlier token. Unlike the
     * two-argument overload, it does not require mRegManager.
     */
    public void unsubscribe(String token, final String[] channels, final SubscribeUnsubscribeListener listener){

        if (token == null || token.length() == 0) {
            if (listener != null)
                listener.onOperationFailed(channels, "Empty push token");

            return;
        }

        if (channels != null) {
            for (String channel : channels) {
                if (channel == null || channel.length() == 0) {
                    if (listener != null)
                        listener.onOperationFailed(channels, "Empty channel name");

                    return;
                }
            }
        }

        TokenSender.sendJsonToBackendAsync(ClientConfig.getChannelUnsubscribeUrl(), token, channels, SdkInternal.getMainAccount(), new SubscribeUnsubscribeListener() {
            @Override
            public void onOperationSucceeded(final String[] channels) {
                // Removed locally only on success, so a failed unsubscribe keeps the channel
                // listed.
                removeChannels(channels);
                if (listener != null)
                    listener.onOperationSucceeded(channels);
            }

            @Override
            public void onOperationFailed(String[] channels, String errorMessage) {
                if (listener != null)
                    listener.onOperationFailed(channels, errorMessage);
            }
        });


    }

    public void unsubscribe(String[] channels) {
        this.unsubscribe(channels, null);
    }

    /**
     * Returns the stored names without the empty string. When nothing is stored the result is an
     * empty array, never null.
     */
    public String[] getChannels()
    {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        Set<String> set = settings.getStringSet(KeyName, new HashSet<String>());
        set.remove("");
        return set.toArray(new String[set.size()]);
    }

    /**
     * Merges into a fresh copy rather than the set instance preferences returned, then writes it
     * with apply, which saves in the background. Example: stored {news} plus [sports, news]
     * becomes {news, sports}. A null or empty array writes nothing.
     */
    private void addChannels(String[] channels)
    {
        if(channels == null || channels.length == 0)
            return;

        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        Set<String> oldSet = settings.getStringSet(KeyName, null);

        HashSet<String> newSet = oldSet != null ? new HashSet<String>(oldSet) : new HashSet<String>();
        for(String channel : channels)
        {
            newSet.add(channel);
        }

        // Save
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(KeyName, newSet);
        editor.apply();
    }

    /**
     * Same copy-and-write pattern as addChannels. Names not in the set are ignored, so stored
     * {news, sports} minus [sports, weather] leaves {news}.
     */
    private void removeChannels(String[] channels)
    {
        if(channels == null || channels.length == 0)
            return;

        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        Set<String> oldSet = settings.getStringSet(KeyName, null);

        HashSet<String> newSet = oldSet != null ? new HashSet<String>(oldSet) : new HashSet<String>();
        for(String channel : channels)
        {
            newSet.remove(channel);
        }

        // Save
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(KeyName, newSet);
        editor.apply();
    }

    /**
     * Re-subscribes every stored channel without a listener, so the backend receives them together
     * with the new main account.
     */
    @Override
    public void onMainAccountChanged(Account account) {
        Log.d("Re-send push token because main account was switched");
        this.subscribe(this.getChannels());
    }
}
