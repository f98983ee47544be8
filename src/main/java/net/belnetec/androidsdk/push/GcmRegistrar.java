package net.belnetec.androidsdk.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.Log;

/**
 * Asks the GCM service for a registration and keeps the registration id it sends back in the
 * shared preferences from ClientConfig. The listener is told on the main thread.
 */
public final class GcmRegistrar {
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_APP = "app";
    static final String EXTRA_SENDER = "sender";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String KEY_REGISTRATION_ID = "belnetec.net.push.registrationId";

    private static volatile RegistrationListener sListener;

    private GcmRegistrar() {
    }

    /**
     * Throws when no GCM service on the device answers a REGISTER intent.
     */
    public static void checkDevice(Context context) {
        Intent register = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
        if (context.getPackageManager().queryIntentServices(register, 0).isEmpty())
            throw new UnsupportedOperationException("Device does not support GCM: no " + GSF_PACKAGE + " service");
    }

    /**
     * The stored registration id, "" when none is stored.
     */
    public static String getRegistrationId(Context context) {
        return ClientConfig.getSharedPrefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void setRegistrationListener(RegistrationListener listener) {
        sListener = listener;
    }

    /**
     * The GCM service answers with a REGISTRATION broadcast, which GcmBaseIntentService hands
     * to onRegistered or onError below.
     */
    public static void register(Context context, String senderId) {
        Log.d("Asking GCM for a registration, sender " + senderId);
        Intent intent = new Intent(ACTION_REGISTER).setPackage(GSF_PACKAGE);
        intent.putExtra(EXTRA_APP, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra(EXTRA_SENDER, senderId);
        context.startService(intent);
    }

    /**
     * The listener is dropped; an id that still arrives is stored all the same.
     */
    public static void onDestroy(Context context) {
        sListener = null;
    }

    /**
     * Stores the new id and tells the listener, with the id stored before ("" when none).
     */
    static void onRegistered(Context context, final String registrationId) {
        final String oldId = getRegistrationId(context);
        storeRegistrationId(context, registrationId);
        final RegistrationListener listener = sListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onRegistrationSucceeded(registrationId, oldId);
                } catch (Exception ex) {
                    Log.e("Registration listener failed", ex);
                }
            }
        });
    }

    static void onError(final String errorId) {
        final RegistrationListener listener = sListener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onRegistrationFailed(errorId);
            }
        });
    }

    static void onUnregistered(Context context) {
        storeRegistrationId(context, "");
    }

    private static void storeRegistrationId(Context context, String registrationId) {
        ClientConfig.getSharedPrefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
    }
}
