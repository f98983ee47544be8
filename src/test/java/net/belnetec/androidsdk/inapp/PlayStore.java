package net.belnetec.androidsdk.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.IInAppBillingService;

/**
 * Plays Android's part of binding to Google Play's billing service under Robolectric: the service
 * is found on the device and bindService hands over the billing stand-in.
 */
public class PlayStore {
    public static IInAppBillingService.Stub install(Application app) {
        IInAppBillingService.Stub store = new IInAppBillingService.Stub(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);
        return store;
    }
}
