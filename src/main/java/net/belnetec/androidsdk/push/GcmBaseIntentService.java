package net.belnetec.androidsdk.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Handles the intents of the GCM service that GcmBroadcastReceiver passes on: a REGISTRATION
 * goes to GcmRegistrar and to onRegistered / onError / onUnregistered, a RECEIVE to onMessage.
 * A wake lock, taken by runIntentInService, is held until the intent is handled.
 */
public abstract class GcmBaseIntentService extends IntentService {
    static PowerManager.WakeLock sWakeLock;

    protected GcmBaseIntentService() {
        super("GcmIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    /**
     * Starts the service className with the intent, keeping the device awake until it is handled.
     */
    static void runIntentInService(Context context, Intent intent, String className) {
        synchronized (GcmBaseIntentService.class) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belnetec:gcm");
            }
            sWakeLock.acquire();
        }
        intent.setClassName(context, className);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            if (GcmRegistrar.ACTION_REGISTRATION.equals(action)) {
                String registrationId = intent.getStringExtra(GcmRegistrar.EXTRA_REGISTRATION_ID);
                String unregistered = intent.getStringExtra(GcmRegistrar.EXTRA_UNREGISTERED);
                if (registrationId != null) {
                    GcmRegistrar.onRegistered(context, registrationId);
                    onRegistered(context, registrationId);
                } else if (unregistered != null) {
                    GcmRegistrar.onUnregistered(context);
                    onUnregistered(context, unregistered);
                } else {
                    String error = intent.getStringExtra(GcmRegistrar.EXTRA_ERROR);
                    GcmRegistrar.onError(error);
                    onError(context, error);
                }
            } else if (GcmRegistrar.ACTION_RECEIVE.equals(action)) {
                onMessage(context, intent);
            }
        } finally {
            synchronized (GcmBaseIntentService.class) {
                if (sWakeLock != null && sWakeLock.isHeld())
                    sWakeLock.release();
            }
        }
    }
}
