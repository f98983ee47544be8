package net.belnetec.androidsdk.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;

import gcm.GcmService;

import org.robolectric.Robolectric;

/**
 * Plays Android's part for push under Robolectric: puts the GCM service stand-in on the device,
 * and runs the services that were started (Robolectric records them but runs none).
 */
public final class GcmHost {
    private GcmHost() {
    }

    public static void install(Application app) {
        ComponentName gcm = new ComponentName(GcmService.PACKAGE, GcmService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(gcm);
        shadowOf(app.getPackageManager()).addIntentFilterForService(gcm, new IntentFilter(GcmService.REGISTER));
        // GCM holds the permission that GcmBroadcastReceiver asks of its sender; here it runs in the app's process.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /**
     * Starts each service of the app or of GCM that was asked for; an IntentService handles its intent
     * on its own thread. Robolectric records bound services (Google Play's billing) here too: they are left alone.
     */
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceInfo service = app.getPackageManager().resolveService(intent, 0).serviceInfo;
            if (service.packageName.equals(app.getPackageName()) || service.packageName.equals(GcmService.PACKAGE)) {
                Robolectric.buildService(Class.forName(service.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }
}
