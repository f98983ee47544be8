package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/** Interim compile-only placeholder until issue 4 writes the stand-in (see interim/README.md). */
public interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            throw new UnsupportedOperationException("IInAppBillingService: issue 4");
        }
    }
}
