package gcm;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

/**
 * Stand-in for Google's GCM push service (package com.google.android.gsf), which can't be had
 * here. Started with a REGISTER intent (extras "app": a PendingIntent of the asking app, "sender"),
 * it answers the app with a REGISTRATION broadcast carrying a new registration id;
 * {@link #deliver} sends a RECEIVE push with the given extras to an app's receiver.
 * Under Robolectric, the test or example plays Android's part of starting this service.
 */
public class GcmService extends Service {
    public static final String PACKAGE = "com.google.android.gsf";
    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && REGISTER.equals(intent.getAction())) {
            PendingIntent app = intent.getParcelableExtra("app");
            String appPackage = app.getCreatorPackage();
            Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
            answer.putExtra("registration_id", "gcm-" + intent.getStringExtra("sender") + "-" + UUID.randomUUID());
            send(this, appPackage, answer);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Delivers a push with these extras to the app of the package, as GCM does. */
    public static void deliver(Context context, String appPackage, Bundle extras) {
        send(context, appPackage, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
    }

    private static void send(Context context, String appPackage, Intent intent) {
        intent.setPackage(appPackage).addCategory(appPackage);
        context.sendOrderedBroadcast(intent, appPackage + ".permission.C2D_MESSAGE");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
