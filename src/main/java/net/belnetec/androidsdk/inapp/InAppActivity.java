/*
 * Runs a single store purchase for the in-app manager. It reads the SKU and payload from its
 * launch intent, asks the billing helper for a buy bundle, and then either starts the store's
 * purchase screen or reports the outcome at once. Results, errors, already-owned notices and
 * cancels all go to the InAppManagerImpl obtained from SdkMain. The started and finished flags
 * keep a cancel from being reported for a purchase whose result has already arrived.
 */
package net.belnetec.androidsdk.inapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;

public class InAppActivity extends Activity {

    public static final String SKU     = "sku";
    public static final String PAYLOAD = "payload";
    /**
     * Matched in onActivityResult to tell the store's result apart from any other activity result.
     */
    private static final int REQUEST_CODE = 1001;

    private String mSku;
    private String mPayload;
    private boolean mDisposed;
    /**
     * Set only once the store screen has been launched, so a failure before launch, which the
     * catch in launchPurchase already reports, does not also trigger a cancel in onDestroy.
     */
    private boolean mPurchaseStarted;
    private boolean mPurchaseFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("InAppActivity.onCreate");
        super.onCreate(savedInstanceState);
        mDisposed = false;

        final Intent data = getIntent();
        mSku = data.getStringExtra(SKU);
        mPayload = data.getStringExtra(PAYLOAD);

        // launch purchase flow from posted runnable
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                launchPurchase();
            }
        };
        // Posting defers the launch until after onCreate has returned, running it later from this
        // thread's message queue.
        handler.post(r);
    }

    @Override
    public void onDestroy() {
        Log.d("InAppActivity.onDestroy()");

        // if purchase has started and activity destroyed without receiving result -> report cancel
        if (mPurchaseStarted && !mPurchaseFinished) {
            // Covers the activity being destroyed while the store screen is open with no result
            // delivered; setting the finished flag makes this report happen at most once.
            final InAppManagerImpl inAppManager = getManager();
            inAppManager.handlePurchaseResultCancel(mSku);
            mPurchaseFinished = true;
        }

        mDisposed = true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE) {
            // pass purchase result down the road
            final InAppManagerImpl inAppManager = getManager();
            inAppManager.handlePurchaseResult(mSku, requestCode, resultCode, data);
            mPurchaseFinished = true;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

        // Runs for every result, including those with other request codes that were passed to the
        // superclass.
        finish();
    }

    private InAppBillingHelper getHelper() {
        return getManager().getHelper();
    }
    private InAppManagerImpl getManager() {
        return (InAppManagerImpl) SdkMain.getInAppManager();
    }

    private void launchPurchase() {
        try {
            final InAppBillingHelper helper = getHelper();
            // create buy now intent
            final Bundle buyIntentBundle = helper.createBuyIndentBundle(mSku, mPayload);

            final int response = helper.getResponseCodeFromBundle(buyIntentBundle);
            // Per the comment below, 7 means the item is already owned. Only 0 starts the flow,
            // and any other code becomes a ClientSideException reported by the catch block.
            if (response == 7) {
                // item already owned
                if (!getManager().handleAlreadyOwnedPurchaseResult(mSku)) {
                    // Reached only when the manager declines the already-owned case; if it
                    // accepts, nothing is reported here and the activity is not finished by this
                    // method.
                    final String exMessage = InAppBillingHelper.getResponseDesc(response);
                    throw new ClientSideException(exMessage, response, "IAB");
                }
            } else if (response == 0) {
                // launch activity and wait for onActivityResult call
                helper.launchPurchaseFlow(this, mSku, REQUEST_CODE, buyIntentBundle);
                // Set after launching, so if launchPurchaseFlow throws, only the catch reports the
                // error and onDestroy adds no cancel.
                mPurchaseStarted = true;
            } else {
                final String exMessage = InAppBillingHelper.getResponseDesc(response);
                throw new ClientSideException(exMessage, response, "IAB");
            }

        } catch (Exception e) {
            Log.e("Error purchasing item " + mSku, e);

            // report error and bail
            getManager().handlePurchaseResult(mSku, e);
            // The error has already gone to the manager through handlePurchaseResult, and because
            // mPurchaseStarted is still false, onDestroy reports nothing more.
            finish();
        }
    }
}
