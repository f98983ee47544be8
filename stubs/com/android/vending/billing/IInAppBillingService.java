/*
 * Purchases live only in this Stub's in-memory lists, which addPurchase fills and consumePurchase
 * empties, whereas Google Play keeps them per account in the store.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service (version 3), which can't be had here. It
 * answers unpaid: billing is supported, any SKU asked for gets details built from its name, nobody
 * owns anything, and the buy flow ends without payment (unpaidResult() is what the purchase screen
 * hands back). Only a test's own addPurchase call makes the store report a purchase. Stub is the
 * service's binder: under Robolectric, whoever plays Android's part of bindService hands it over.
 * Only the calls that InAppBillingHelper makes are here.
 */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5,
                ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

        private final Context mContext;
        private final List<String> mPurchaseData = new ArrayList<String>();
        private final List<String> mSignatures = new ArrayList<String>();
        /** The purchase tokens that consumePurchase was asked to consume, in order. */
        public final List<String> consumeRequests = Collections.synchronizedList(new ArrayList<String>());

        public Stub(Context context) {
            mContext = context;
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Generated AIDL stubs wrap a binder from another process in a proxy when
         * queryLocalInterface finds nothing; this one gives null then, so only an in-process Stub
         * yields an interface.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** For tests only: the store reports this purchase (its JSON and signature) as owned. */
        public synchronized void addPurchase(String purchaseData, String signature) {
            mPurchaseData.add(purchaseData);
            mSignatures.add(signature);
        }

        /** What the purchase screen hands back: the user left it without paying. */
        public Intent unpaidResult() {
            return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            try {
                // Google Play leaves unknown SKUs out of DETAILS_LIST; here every SKU gets an
                // entry whose title and description are its id, with a fixed $0.99 USD price.
                for (String sku : skus) {
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("title", sku)
                            .put("description", sku).put("price", "$0.99").put("price_amount_micros", 990000)
                            .put("price_currency_code", "USD").toString());
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                                String developerPayload) {
            Bundle answer = new Bundle();
            if (indexOf("productId", sku) >= 0) {
                answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return answer;
            }
            Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, 0));
            return answer;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Unlike Google Play, type and continuationToken are ignored: every added purchase
            // comes back in one answer, and no INAPP_CONTINUATION_TOKEN is ever set.
            ArrayList<String> skus = new ArrayList<String>();
            for (String data : mPurchaseData) {
                skus.add(field(data, "productId"));
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mPurchaseData));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
            return answer;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumeRequests.add(purchaseToken);
            int i = indexOf("purchaseToken", purchaseToken);
            if (i < 0) {
                return ITEM_NOT_OWNED;
            }
            mPurchaseData.remove(i);
            mSignatures.remove(i);
            return OK;
        }

        private int indexOf(String name, String value) {
            for (int i = 0; i < mPurchaseData.size(); i++) {
                if (field(mPurchaseData.get(i), name).equals(value)) {
                    return i;
                }
            }
            return -1;
        }

        private static String field(String json, String name) {
            try {
                return new JSONObject(json).optString(name);
            } catch (JSONException e) {
                return "";
            }
        }
    }
}
