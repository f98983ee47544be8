/*
 * Wraps the in-app billing service (IInAppBillingService), which is reached over IPC, for SKU
 * lookup, owned-purchase listing, buying and consuming. init binds to the service, and the
 * ServiceConnection from createConnection stores the stub in mService and confirms version 3
 * support before it reports to the listener. querySkuDetails, queryPurchases and consume use
 * mService without a null check, so they need a connected service. Purchases from queryPurchases
 * and parsePurchase are checked against mPublicKey with Security.verifyPurchase. After a consume,
 * the purchase is reported to BackendHelper; reports that fail go into a JSON list in shared
 * preferences, and processPendingConsume retries that list.
 */
package net.belnetec.androidsdk.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.ErrorFormatter;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelper {

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // IAB Helper error codes
    public static final int IABHELPER_ERROR_BASE = -1000;

    // Known bundle keys
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys of the Bundles and Intent extras exchanged with the billing service; the string values
     * are the service's own protocol keys, so the lookups below depend on their exact spelling.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Set in onServiceConnected and cleared on disconnect or dispose, so it is non-null only while
     * bound; isConnected reads it.
     */
    private IInAppBillingService mService; // The item billing service
    private ServiceConnection mServiceConn;
    /**
     * Lets onServiceConnected ignore a binding that completes after dispose has run.
     */
    private boolean mDisposed;
    /**
     * Base64 key kept from init and passed to Security.verifyPurchase for every purchase read in
     * queryPurchases and parsePurchase.
     */
    private String mPublicKey;
    /**
     * Largest SKU list sent in one getSkuDetails call; createSkuLists chunks the products by this
     * size.
     */
    private static final int SKU_DETAILS_ITEM_LIST_MAX_SIZE = 20;

    /**
     * The public key is stored before any check, so it is kept even when init fails. Failures
     * found before binding call listener.onTaskFailed synchronously; otherwise the result arrives
     * later through the ServiceConnection callbacks.
     */
    public void init(String base64PublicKey, AsyncTaskListener listener) {
        mPublicKey = base64PublicKey;
        String billingServiceAction = "com.android.vending.billing.InAppBillingService.BIND";
        Intent intent = new Intent(billingServiceAction);
        // setPackage makes the intent explicit, which binding to another app's service requires.
        intent.setPackage("com.android.vending");

        Context context = CurrentContextStorage.getAppContext();
        if (context == null) {
            Log.e("Wrong initialization sequence - context not set!");
            if (listener != null) {
                listener.onTaskFailed("App context not set!");
            }
            return;
        }

        // Checks that some installed service answers the action before binding, so a device
        // without it fails at once with a clear message.
        List<ResolveInfo> intentServices = context.getPackageManager()
                .queryIntentServices(intent, 0);
        if (intentServices == null || intentServices.isEmpty()) {
            Log.e("Billing service unavailable on device");
            if (listener != null) {
                listener.onTaskFailed("Billing service unavailable on device.");
            }
            return;
        }

        // The listener is handed to the connection, which reports success or failure once the
        // service answers the support check.
        mServiceConn = createConnection(listener);
        context.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Set before unbinding so that a connection still in flight is ignored by
        // onServiceConnected.
        mDisposed = true;
        if (mServiceConn != null) {
            Log.d("Unbinding from service.");
            CurrentContextStorage.getAppContext().unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
    }

    /**
     * True from onServiceConnected until a disconnect or dispose; the service lives in another
     * process and can drop at any time.
     */
    public boolean isConnected() {
        return mService != null;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    /**
     * Queries the SKU details of all given products.
     *
     * @return list of SKU details
     * @throws RemoteException if IAB throws it while communicating
     * @throws JSONException   if a returned SKU detail can't be parsed
     */
    public ArrayList<SkuDetails> querySkuDetails(ProductType productType, List<ProductInfo> productInfos)
            throws RemoteException, JSONException {

        Log.d("Querying SKU details for " + productInfos.size() + " products");
        ArrayList<SkuDetails> result = new ArrayList<SkuDetails>();

        // Split the skus into lists of 20 items each
        ArrayList<ArrayList<String>> skuLists = createSkuLists(productInfos);

        // Call the query in a loop for each list of 20 items
        if (skuLists.size() == 0) {
            Log.d("querySkuDetails: nothing to do because there are no SKUs.");
        } else {
            // Chunks are queried in order and their results appended, e.g. 45 products give lists
            // of 20, 20 and 5, three service calls, and up to 45 details. An exception in any
            // chunk aborts the whole query and discards the earlier chunks' results.
            for (ArrayList<String> oneSkuList : skuLists) {
                result.addAll(querySkuDetailsImpl(productType, oneSkuList));
                Log.d("Total SKU details count: " + result.size());
            }
        }

        return result;
    }

    /**
     * Query IAB using a list of up to 20 SKUs at a time.
     */
    private ArrayList<SkuDetails> querySkuDetailsImpl (ProductType productType,
                                                       ArrayList<String> skuList)
            throws RemoteException, JSONException {

        // Ask IAB for the details about each of the skus
        Bundle requestSkus = new Bundle();
        // The SKU list goes in under ITEM_ID_LIST; the first getSkuDetails argument selects API
        // version 3 and productType.toString() gives the item type string.
        requestSkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        String packageName = SdkUtils.getPackageName();
        Bundle skuDetails = mService.getSkuDetails(3, packageName, productType.toString(),
                requestSkus);

        // A bundle without DETAILS_LIST always ends in an exception: either the service's error
        // code, or a generic message when the code is OK or absent (getResponseCodeFromBundle
        // treats a missing code as OK).
        if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCodeFromBundle(skuDetails);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new ClientSideException(getResponseDesc(response), response, "IAB");
            } else {
                throw new ClientSideException("querySkuDetails() returned a bundle " +
                        "with neither an error nor a detail list.");
            }
        }

        // Process the responses and create SkuDetails objects of them
        ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // A count mismatch is only logged; every entry that came back is still parsed and
        // returned.
        if (responseList.size() != skuList.size()) {
            Log.e("querySkuDetails: response list contains " + responseList.size() +
                    " items but requested " + skuList.size());
        } else {
            Log.d("querySkuDetails: response list contains " + responseList.size() +
                    " requested items");
        }

        ArrayList<SkuDetails> detailsList = new ArrayList<SkuDetails>();

        for (String thisResponse : responseList) {
            // The SkuDetails constructor parses the JSON string; a JSONException propagates and
            // aborts the query.
            SkuDetails details = new SkuDetails(productType, thisResponse);
            Log.d("Got sku details: " + details);
            detailsList.add(details);
        }

        return detailsList;
    }

    /**
     * Splits a list of skus into lists of at most 20 items each
     */
    private static ArrayList<ArrayList<String>> createSkuLists(List<ProductInfo> products) {
        // curLst is created lazily, so no empty list is ever added: 20 products give one list of
        // 20, 21 give [20] and [1], and no products give an empty outer list.
        ArrayList<ArrayList<String>> skuLists = new ArrayList<ArrayList<String>>();
        ArrayList<String> curLst = null;
        for (ProductInfo product : products) {
            if (curLst == null) {
                curLst = new ArrayList<String>();
            }
            curLst.add(product.getSku());
            if (curLst.size() == SKU_DETAILS_ITEM_LIST_MAX_SIZE) {
                skuLists.add(curLst);
                curLst = null;
            }
        }
        if (curLst != null) {
            skuLists.add(curLst);
        }
        return skuLists;
    }

    /**
     * Returns a list of the purchased products (non-consumed in-app products)
     *
     * @return list of purchases
     * @throws JSONException       if a problem occurs while getting Json objects
     * @throws RemoteException     if IAB throws it while communicating
     */
    public ArrayList<Purchase> queryPurchases() throws JSONException, RemoteException {
        // Pages through getPurchases, passing each response's continuation token into the next
        // call until the token is null or empty; purchases from all pages are collected into one
        // list.
        Log.d("Querying owned items");
        Log.d("Package name: " + SdkUtils.getPackageName());
        String continueToken = null;
        ArrayList<Purchase> itemInfos = new ArrayList<Purchase>();

        // Get the purchases list from the service
        do {
            Log.d("Calling getPurchases with continuation token: " + continueToken);
            Bundle ownedItems = mService
                    .getPurchases(3, SdkUtils
                            .getPackageName(), ProductType.INAPP.toString(), continueToken);

            int response = getResponseCodeFromBundle(ownedItems);
            Log.d("Owned items response: " + String.valueOf(response));
            // An error response is only logged; the loop still reads the continuation token from
            // the same bundle, so an error bundle without a token ends the loop.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // On error only log it and go on
                Log.e("getPurchases() failed: " + new ErrorFormatter(
                        getResponseDesc(response),
                        response, "IAB"));
            } else {
                // All three lists must be present, although only the purchase data and signature
                // lists are read.
                if (ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) &&
                        ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST) &&
                        ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                    ArrayList<String> purchaseList =
                            ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);

                    // The two lists are read in parallel, so signature i belongs to purchase i.
                    for (int i = 0; i < purchaseList.size(); ++i) {
                        String purchaseData = purchaseList.get(i);
                        String signature = signatureList.get(i);
                        // Only purchases whose signature verifies against mPublicKey are returned.
                        if (Security.verifyPurchase(mPublicKey, purchaseData, signature)) {
                            Log.d("Purchase data: " + purchaseData);
                            Purchase info = new Purchase(ProductType.INAPP.toString(),
                                    purchaseData, signature);
                            // A purchase with an empty token is still returned, but consume later
                            // rejects it with "Missing token for purchase".
                            if (TextUtils.isEmpty(info.getToken())) {
                                Log.w("BUG: empty/null token!");
                                Log.d("Purchase data: " + purchaseData);
                            }
                            itemInfos.add(info);
                        } else {
                            Log.e("Purchase signature verification **FAILED**. "
                                    + "Purchase data:\n" + purchaseData
                                    + " Signature:\n" + signature);
                            // A purchase whose signature fails is consumed using the token from
                            // its own JSON; optString yields "" when the field is missing. Any
                            // failure here is only logged, so the remaining purchases are still
                            // processed.
                            try {
                                // Consume this "bad purchase" so that it isn't returned again.
                                JSONObject json = new JSONObject(purchaseData);
                                String token = json.optString("purchaseToken");
                                mService.consumePurchase(3, SdkUtils.getPackageName(), token);
                            } catch (Exception e) {
                                // JSON parsing might fail (if the source is forged)
                                // IAB consuming might also fail of course.
                                Log.w("Exception while trying to consume bad purchase: " + e);
                            }
                        }
                    }
                } else {
                    Log.e("Bundle returned from getPurchases() doesn't contain required fields.");
                }
            }

            // Bundle.getString returns null when the key is absent, and TextUtils.isEmpty treats
            // both null and "" as the last page.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            Log.d("Continuation token: " + continueToken);
        } while (!TextUtils.isEmpty(continueToken));

        Log.d("Got " + itemInfos.size() + " purchases");
        return itemInfos;
    }

    /**
     * Requests the buy intent bundle for a product.
     *
     * @return The buy intent bundle
     * @throws RemoteException             if IAB throws it while communicating
     * @throws IntentSender.SendIntentException       if the app fails to launch the purchase
     * @throws InAppPurchaseException if the IAB service is disconnected
     */
    public Bundle createBuyIndentBundle(String productId, String developerPayload)
            throws RemoteException, IntentSender.SendIntentException, InAppPurchaseException {

        // Checked here because the connection can be lost between init and a purchase attempt.
        if (mService == null) {
            // Possible, since service is in another process and can disconnect asynchronously.
            throw new InAppPurchaseException("IAB service is disconnected by now!");
        }

        // Build the buy intent
        Log.d("Constructing buy intent for " + productId);
        Bundle buyIntentBundle = mService.getBuyIntent(3, SdkUtils.getPackageName(),
                productId, ProductType.INAPP.toString(), developerPayload);

        // getResponseCodeFromBundle throws a RuntimeException when the code has an unexpected
        // type, so this call only rejects a malformed bundle; the bundle is returned whatever the
        // code is.
        getResponseCodeFromBundle(buyIntentBundle);

        return buyIntentBundle;
    }

    public void launchPurchaseFlow(Activity act, String productId, int requestCode, Bundle buyIntentBundle)
            throws RemoteException, IntentSender.SendIntentException, InAppPurchaseException {

        Log.d("Launching buy intent for " + productId + ". Request code: " + requestCode);
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        // The PendingIntent from BUY_INTENT starts the purchase screen, and its result is
        // delivered to act with requestCode. The zero flag mask, flag values and extra flags leave
        // the intent's flags unchanged; parsePurchase reads the result Intent's extras.
        act.startIntentSenderForResult(pendingIntent.getIntentSender(),
                requestCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                Integer.valueOf(0));

    }

    /**
     * Parses the IAB purchaseData and checks its validity.
     *
     * @return The parsed purchase data
     * @throws InAppPurchaseException indicating bad IAB response / inability to parse the data
     */
    public Purchase parsePurchase(Product product,
                                  int requestCode, int resultCode, Intent data, List<Purchase> incompletePurchases)
            throws InAppPurchaseException {
        // The outcome is chosen from both codes. RESULT_OK with response 0 gives a parsed and
        // verified Purchase. RESULT_CANCELED with response 1 returns null. Any other
        // RESULT_CANCELED throws with the response code. Everything else throws with both codes;
        // for example, RESULT_OK with response 7 (item already owned) reaches the last branch.
        if (data == null) {
            throw new InAppPurchaseException("Null data in IAB activity result.");
        }

        int responseCode = getResponseCodeFromIntent(data);
        final String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        Log.d("Result code: " + resultCode);
        Log.d("Response: (" + responseCode + ") " + getResponseDesc(responseCode));
        Log.d("Purchase data: " + purchaseData); 
        Log.d("Data signature: " + dataSignature);
        // getExtras is non-null here, because getResponseCodeFromIntent has already dereferenced
        // it.
        Log.d("Extras: " + data.getExtras().toString());

        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            Log.d("Successful resultcode from purchase activity.");
            if (purchaseData == null) {
                throw new InAppPurchaseException("IAB returned null purchaseData");
            }
            if (dataSignature == null) {
                throw new InAppPurchaseException("IAB returned null dataSignature");
            }

            try {
                // Parsing comes before the signature check, so malformed JSON is reported as a
                // parse failure even if its signature would also fail.
                purchase = new Purchase(ProductType.INAPP.toString(), purchaseData, dataSignature);
            } catch (JSONException e) {
                throw new InAppPurchaseException("Failed to parse IAB purchase data: " + e.getMessage(), e);
            }

            // Verify signature
            if (!Security.verifyPurchase(mPublicKey, purchaseData, dataSignature)) {
                throw new InAppPurchaseException("Purchase signature verification failed");
            }

            Log.d("Purchase signature successfully verified.");

        } else if (resultCode == Activity.RESULT_CANCELED && responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED) {
            Log.d("Purchase canceled: " + new ErrorFormatter(
                    getResponseDesc(responseCode), responseCode, "IAB"
            ));
            purchase = null;

        } else if (resultCode == Activity.RESULT_CANCELED) {
            throw new InAppPurchaseException(
                    getResponseDesc(responseCode), responseCode, "IAB");

        } else {
            throw new InAppPurchaseException(getResponseDesc(responseCode),
                    resultCode, responseCode, "IAB");
        }

        return purchase;
    }

    /**
     * Consumes a purchase in the background and, if requested, reports the consumption.
     *
     * @param purchase    purchase to consume
     * @param sendConsume whether to report the consumption after a successful consume
     */
    public void consumeAsyncInternal (final Purchase purchase, final boolean sendConsume) {
        // Runs on RequestExecutor. consume either returns true or throws, so the backend report
        // runs only after a successful consume, and only when sendConsume is true. Failures are
        // only logged.
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (consume(purchase)  &&  sendConsume) {
                        sendConsume(purchase);
                    }
                }
                catch (InAppPurchaseException ex) {
                    Log.e("Consume failed for " + purchase.getSku(), ex);
                }
            }
        });
    }

    /**
     * Only reports to the backend; nothing is consumed through the billing service here.
     */
    public void sendConsumeAsyncInternal (final Purchase purchase) {
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sendConsume(purchase);
                }
                catch (InAppPurchaseException ex) {
                    Log.e("Send consume failed for " + purchase.getSku(), ex);
                }
            }
        });
    }

    /**
     * A null or empty token is rejected before any IPC. A non-OK response and a RemoteException
     * are both turned into InAppPurchaseException, so callers handle a single exception type. The
     * method only ever returns true.
     */
    private boolean consume(Purchase itemInfo) throws InAppPurchaseException {
        try {
            String token = itemInfo.getToken();
            String sku = itemInfo.getSku();
            if (token == null || token.equals("")) {
                throw new InAppPurchaseException("Missing token for purchase");
            }
            Log.d("Consuming sku: " + sku + ", token: " + token);
            int response = mService.consumePurchase(3, SdkUtils.getPackageName(), token);

            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new InAppPurchaseException(
                        getResponseDesc(response), response, "IAB");
            }
            return true;

        } catch (RemoteException e) {
            throw new InAppPurchaseException(e.getMessage(), e);
        }
    }

    /**
     * The server's rejection is thrown inside the try, so the catch below handles it too. A
     * rejected report and a thrown exception both add the purchase to the pending list and throw.
     */
    private void sendConsume(Purchase purchase) throws InAppPurchaseException {
        try {
            boolean sent = BackendHelper.sendPurchaseConsumed(
                    purchase.getProduct().getProductId(),
                    purchase.getToken(),
                    purchase.getOrderId());
            if (!sent) {
                throw new InAppPurchaseException(
                        "Consumption rejected by server. Purchase: " + purchase);
            }
        }
        catch (Exception e) {
            // Stored so that processPendingConsume can resend the report later.
            addPendingConsume(purchase); // consume later
            throw new InAppPurchaseException("Exception while consuming. Purchase: " + purchase, e);
        }
    }

    /**
     * Each call builds a new connection holding its own reference to the listener; that reference
     * is cleared after the first successful report.
     */
    private ServiceConnection createConnection(final AsyncTaskListener listener) {
        return new ServiceConnection() {
            AsyncTaskListener mListener = listener;
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("Billing service disconnected.");
                // The listener is not notified; only isConnected changes.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Ignores a binding that completes after dispose, leaving mService null.
                if (mDisposed) return;
                Log.d("Billing service connected.");
                // mService is set before the version 3 check, so isConnected is already true even
                // when the check fails below.
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = SdkUtils.getPackageName();
                int response;
                try {
                    Log.d("Checking for in-app billing 3 support.");

                    // check for in-app billing v3 support
                    response = mService
                            .isBillingSupported(3, packageName, ProductType.INAPP.toString());

                    // The failure paths return before mListener is cleared, so a later reconnect
                    // can report to the listener again.
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        if (mListener != null) {
                            mListener.onTaskFailed("Error checking for billing v3 support");
                        }
                        return;
                    } else {
                        Log.d("In-app billing version 3 supported for " + packageName);
                    }
                } catch (RemoteException e) {
                    Log.e("RemoteException while setting up in-app billing", e);
                    if (mListener != null) {
                        mListener.onTaskFailed("RemoteException while setting up in-app billing:" +
                                e.getMessage());
                    }
                    return;
                }

                if (mListener != null) {
                    mListener.onTaskSucceeded();
                }
                // After a success, any reconnect after a disconnect runs the support check again
                // but reports nothing.
                mListener = null; // Report success at most once.
            }
        };
    }

    /**
     * Used internally to obtain a response code from a Bundle. Normally we expect the response code
     * to be an integer, but a Long object is accepted as well.
     *
     * @return The response code.
     */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // A missing code counts as OK. A Long is narrowed with a cast, which keeps only its low 32
        // bits. Any other type throws an unchecked RuntimeException that callers do not declare.
        Object responseCode = bundle.get(RESPONSE_CODE);
        int result;
        if (responseCode == null) {
            Log.d("Bundle with null response code, assuming OK (known issue)");
            result = BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            result = (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            result = (int) ((Long) responseCode).longValue();
        } else {
            Log.e("Unexpected type for bundle response code.");
            Log.e(responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for bundle response code: " +
                    responseCode.getClass().getName());
        }

        return result;
    }

    /**
     * Used internally to obtain a response code from an Intent. Normally we expect the response code
     * to be an integer, but a Long object is accepted as well.
     *
     * @return The response code.
     */
    int getResponseCodeFromIntent(Intent intent) {
        // Same rules as getResponseCodeFromBundle, except that a missing code is logged as an
        // error. The intent must carry extras; null extras fail on this dereference.
        final Object responseCode = intent.getExtras().get(RESPONSE_CODE);
        int result;
        if (responseCode == null) {
            Log.e("Intent with no response code, assuming OK (known issue)");
            result = BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            result = (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            result = (int) ((Long) responseCode).longValue();
        } else {
            Log.e("Unexpected type for intent response code.");
            Log.e(responseCode.getClass().getName());
            throw new RuntimeException("Unexpected type for intent response code: " +
                    responseCode.getClass().getName());
        }

        return result;
    }

    /**
     * Both tables are split on "/" and indexed by code. 7 maps to iab_msgs[7], "Failure to
     * purchase since item is already owned". -1003 gives index -1000 - (-1003) = 3, "Purchase
     * signature verification failed". Codes from -999 to -1, and codes of 9 or more, give
     * "<unknown error>".
     */
    public static String getResponseDesc(int code) {
        String[] iab_msgs = ("OK/Canceled by user/Network connection is down/" +
                "Billing API version is not supported for the type requested/" +
                "Requested product is not available for purchase/" +
                "Developer error/Fatal error during the API action/" +
                "Failure to purchase since item is already owned/" +
                "Failure to consume since item is not owned").split("/");
        String[] iabhelper_msgs = ("OK/Remote exception during initialization/" +
                "Bad response received/Purchase signature verification failed/" +
                "Send intent failed/User cancelled/Unknown purchase response/" +
                "Missing token/Unknown error/Subscriptions not available/" +
                "Invalid consumption attempt").split("/");

        // Codes at or below the helper base are helper errors, indexed by their distance below it;
        // -1000 itself maps to "OK".
        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index >= 0 && index < iabhelper_msgs.length) return iabhelper_msgs[index];
            else return "<unknown helper error>";
        } else if (code >= 0 && code < iab_msgs.length)
            return iab_msgs[code];
        else {
            return "<unknown error>";
        }
    }

    /* Preferences key of the persistent list of pending consume attempts */
    private static final String CONSUME_LATER_STORAGE_KEY = "4118a134-3683-47ef-a9a7-d76db8fbb6b7";

    /**
     * One pending report, stored as JSON with productId under "p", orderId under "o" and token
     * under "t". The JSON constructor uses getString, so a missing key throws JSONException.
     * org.json's put removes a key when its value is null, so an entry saved with a null field
     * cannot be read back.
     */
    private class ConsumeLaterInfo {
        public String productId;
        public String orderId;
        public String token;

        public ConsumeLaterInfo(Purchase purchase) {
            productId = purchase.getProduct().getProductId();
            orderId = purchase.getOrderId();
            token = purchase.getToken();
        }
        public ConsumeLaterInfo(JSONObject json) throws JSONException {
            productId = json.getString("p");
            orderId = json.getString("o");
            token = json.getString("t");
        }
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("p", productId)
                    .put("t", token)
                    .put("o", orderId);
        }
    }

    /**
     * Each stored entry is resent in order. Once the call returns, the entry is removed by its
     * order id; if the call throws, the entry stays for a later attempt. The loop walks the array
     * read at the start, so removals written during the loop do not change the iteration.
     */
    public void processPendingConsume() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(
                CurrentContextStorage.getAppContext());
        // The "[]" default makes a missing key read as an empty list, so nothing is sent.
        String result = settings.getString(CONSUME_LATER_STORAGE_KEY, "[]");
        try {
            JSONArray jsonArray = new JSONArray(result);
            for (int i=0;  i<jsonArray.length();  i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                try {
                    ConsumeLaterInfo info = new ConsumeLaterInfo(json);
                    Log.fd("Pending consume product '%s' order '%s'", info.productId, info.orderId);

                    try {
                        BackendHelper.sendPurchaseConsumed(info.productId, info.token, info.orderId);
                        removePendingConsume(info.orderId);
                    }
                    catch (Exception sendEx) {
                        // Ignored - the entry stays in the list for a later attempt.
                    }
                }
                catch (JSONException ex) {
                    // A malformed entry is logged and skipped but left in storage.
                    Log.e("Exception while reading pending-consume-list: " + json, ex);
                }
            }
        }
        catch (JSONException ex) {
            Log.e("Exception while reading pending-consume-list: " + result, ex);
        }
    }

    /**
     * Read-modify-write of the stored array. Entries are appended without a duplicate check, so
     * the same order can be stored twice. apply() writes to disk asynchronously.
     */
    private void addPendingConsume(Purchase purchase) {
        Log.v("Add to pending-consume-list: " + purchase.getOrderId());
        SharedPreferences settings = ClientConfig.getSharedPrefs(
                CurrentContextStorage.getAppContext());
        String result = settings.getString(CONSUME_LATER_STORAGE_KEY, "[]");
        try {
            JSONArray jsonArray = new JSONArray(result);
            jsonArray.put(new ConsumeLaterInfo(purchase).toJson());
            result = jsonArray.toString();
            settings.edit().putString(CONSUME_LATER_STORAGE_KEY, result).apply();
            Log.v("pending-consume-list:\n" + result);
        }
        catch (JSONException ex) {
            Log.e("Exception while adding to pending-consume-list: " + purchase, ex);
        }
    }

    /**
     * Rebuilds the array without every entry whose order id matches, which also drops duplicates.
     * If any entry fails to parse, the whole removal is abandoned and nothing is written.
     */
    private void removePendingConsume(String orderId) {
        Log.v("Remove from pending-consume-list: " + orderId);
        SharedPreferences settings = ClientConfig.getSharedPrefs(
                CurrentContextStorage.getAppContext());
        String result = settings.getString(CONSUME_LATER_STORAGE_KEY, "[]");
        try {
            JSONArray jsonArray = new JSONArray(result);
            JSONArray newJsonArray = new JSONArray();
            for (int i=0;  i<jsonArray.length();  i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                ConsumeLaterInfo info = new ConsumeLaterInfo(json);
                if (!EqualsHelper.equals(info.orderId, orderId)) {
                    newJsonArray.put(json);
                }
            }

            result = newJsonArray.toString();
            settings.edit().putString(CONSUME_LATER_STORAGE_KEY, result).apply();
            Log.v("pending-consume-list:\n" + result);
        }
        catch (JSONException ex) {
            Log.e("Exception while removing from pending-consume-list: " + result, ex);
        }
    }
}
