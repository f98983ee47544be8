/*
 * Drives the in-app purchase manager against the billing service that PlayStore installs and the
 * test backend. Init must merge the backend's products with store details and owned purchases. A
 * purchase before init fails, and a cancelled purchase ends the flow. A paid purchase counts only
 * if its signature verifies against the key given to init and the backend then validates it.
 * Finishing a purchase consumes it both at the store and on the backend. Purchases are signed with
 * SecurityTest's key pair, and every PurchaseListener call is added as a line to told, so each
 * test checks the exact sequence of callbacks.
 */
package net.belnetec.androidsdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;
import net.belnetec.androidsdk.common.AsyncTaskListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InAppManagerTest extends SdkTestCase {
    /**
     * Full store SKUs; the products the manager exposes carry the short ids such as gems_small.
     */
    private static final String GEMS = "com.peldara.dungeoncrusher.gems_small";
    private static final String NO_ADS = "com.peldara.dungeoncrusher.no_ads";

    /**
     * The billing service that PlayStore.install hands back; tests add purchases to it and read
     * its consumeRequests.
     */
    private IInAppBillingService.Stub store;
    private InAppManager manager;
    /**
     * Set by init's completion listener to "ok" or to the error text, and null until init
     * finishes, which is what init() waits on.
     */
    private String initResult;
    /** What the purchase listener was told, one line per call. */
    private final List<String> told = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void installStore() {
        // Installed before each test so the billing service can be found when the manager's init
        // binds to it.
        store = PlayStore.install(RuntimeEnvironment.getApplication());
        manager = SdkMain.getInAppManager();
    }

    @Test
    public void initReadsBackendProductsStoreDetailsAndOwnedPurchases() throws Exception {
        String owned = purchaseData(NO_ADS, "t-owned");
        String forged = purchaseData("com.peldara.dungeoncrusher.gems_large", "t-forged");
        // The owned purchase is signed with the key pair whose public key init receives; the
        // forged one is signed with a fresh pair, so its signature cannot verify.
        store.addPurchase(owned, SecurityTest.sign(SecurityTest.KEYS, owned));
        store.addPurchase(forged, SecurityTest.sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), forged));
        init();

        assertTrue(manager.isInited());
        Product[] products = manager.getProducts();
        // The order follows the backend's product list, and each product is filled in with store
        // details such as title, price and currency.
        assertEquals(Arrays.asList("gems_small", "gems_large", "no_ads"), ids(products));
        Product gems = products[0];
        assertEquals("Handful of gems", gems.getTitle());
        assertEquals("$0.99", gems.getLocalPrice());
        assertEquals(0.99f, gems.getPrice(), 0.0001f);
        assertEquals("USD", gems.getCurrency());
        assertTrue(gems.isConsumable());
        assertEquals("100", gems.getContent().get("gems"));
        // Init made exactly one request for the product list.
        assertEquals(1, backend.received("GET", "/in_app_purchases").size());

        List<Product[]> answers = new ArrayList<Product[]>();
        manager.queryProducts(answer(answers));
        // queryAvailableProducts leaves out the non-consumable no_ads because a verified purchase
        // of it is owned.
        manager.queryAvailableProducts(answer(answers));
        assertEquals(ids(products), ids(answers.get(0)));
        // The forged purchase is refused and handed back to the store for consumption; the owned one is kept.
        assertEquals(Arrays.asList("gems_small", "gems_large"), ids(answers.get(1)));
        assertEquals(Arrays.asList("no_ads"), ids(manager.getPurchasedNonConsumables()));
        assertEquals(Arrays.asList("t-forged"), store.consumeRequests);
        // The forged purchase is refused locally: its token is the only one sent to the store for
        // consumption, and no validation request reached the backend.
        assertEquals(0, backend.received("POST", "/in_app_purchases/validate").size());
    }

    @Test
    public void untilInitIsDoneNothingIsOfferedAndAPurchaseFails() throws Exception {
        // Init is started with no completion listener and is not awaited, so the calls below run
        // before it has finished.
        manager.init(SecurityTest.PUBLIC_KEY, InAppFlowScheme.LocalConsumption, listener(), null);
        assertFalse(manager.isInited());
        assertEquals(0, manager.getProducts().length);
        // With a null product the failure line reads "failed null", and no activity is started.
        manager.launchPurchaseFlow(null, null);
        assertEquals(Arrays.asList("failed null: IAP not inited"), told);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Waits until init finishes, so the test ends with the manager initialised.
        await(() -> manager.isInited());
    }

    @Test
    public void launchPurchaseFlowRunsThroughInAppActivityAndEndsUnpaid() throws Exception {
        init();
        Product gems = manager.getProducts()[0];
        manager.launchPurchaseFlow(gems, "payload");
        // The flow counts as in progress from launch until the purchase screen's result is
        // handled.
        assertTrue(manager.isPurchaseInProgress());

        InAppActivity buy = openPurchaseScreen();
        // A cancelled result from the store leads to the cancelled callback, clears the
        // in-progress flag and finishes the InAppActivity.
        shadowOf(buy).callOnActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, store.unpaidResult());

        assertEquals(Arrays.asList("cancelled gems_small"), told);
        assertFalse(manager.isPurchaseInProgress());
        assertTrue(buy.isFinishing());
    }

    @Test
    public void aPurchaseIsRefusedUnlessItsSignatureVerifiesAndTheBackendConfirmsIt() throws Exception {
        init();
        Product gems = manager.getProducts()[0];

        String data = purchaseData(GEMS, "t-forged");
        manager.launchPurchaseFlow(gems, null);
        // Paid, but signed with an unrelated key, so the purchase is refused before any backend
        // call.
        payWith(openPurchaseScreen(), data, SecurityTest.sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), data));
        assertEquals(Arrays.asList("failed gems_small: Purchase signature verification failed"), told);
        assertEquals(0, backend.received("POST", "/in_app_purchases/validate").size());

        told.clear();
        data = purchaseData(GEMS, "t-signed");
        manager.launchPurchaseFlow(gems, null);
        // Signed with the right key, so it is posted to the backend for validation with its token
        // and raw data; told shows that the validation failed.
        payWith(openPurchaseScreen(), data, SecurityTest.sign(SecurityTest.KEYS, data));
        assertEquals(Arrays.asList("validation failed gems_small"), told);
        JSONObject sent = new JSONObject(backend.received("POST", "/in_app_purchases/validate").get(0).text());
        assertEquals("t-signed", sent.getString("purchase_token"));
        assertEquals(data, sent.getString("purchase_data"));
        // Even after validation fails, the purchase's token still reaches the store for
        // consumption; this happens asynchronously, so the test waits for it.
        await(() -> store.consumeRequests.contains("t-signed"));
    }

    @Test
    public void finishPurchaseConsumesAtTheStoreAndOnTheBackend() throws Exception {
        init();
        String data = purchaseData(GEMS, "t-finish");
        store.addPurchase(data, "signature");
        // The Purchase is built directly rather than by a flow, and its product is set so the
        // backend request can carry the identifier gems_small.
        Purchase purchase = new Purchase("inapp", data, "signature");
        purchase.setProduct(manager.getProducts()[0]);

        manager.finishPurchase(purchase);

        // The backend consume request arrives asynchronously; by then the store has already been
        // asked to consume the same token.
        await(() -> backend.received("PUT", "/in_app_purchases/consume").size() == 1);
        assertEquals(Arrays.asList("t-finish"), store.consumeRequests);
        JSONObject sent = new JSONObject(backend.received("PUT", "/in_app_purchases/consume").get(0).text());
        assertEquals("gems_small", sent.getString("identifier"));
        assertEquals("t-finish", sent.getString("purchase_token"));
    }

    /**
     * Starts init with the LocalConsumption scheme and blocks until initResult is set; any error
     * text then fails the assertion.
     */
    private void init() throws Exception {
        manager.init(SecurityTest.PUBLIC_KEY, InAppFlowScheme.LocalConsumption, listener(), new AsyncTaskListener() {
            public void onTaskSucceeded() {
                initResult = "ok";
            }

            public void onTaskFailed(String error) {
                initResult = error;
            }
        });
        await(() -> initResult != null);
        assertEquals("ok", initResult);
    }

    /**
     * Records each callback as one line in told, naming the product id, or null when there is no
     * product.
     */
    private PurchaseListener listener() {
        return new PurchaseListener() {
            public void onPurchaseFailed(Product product, String error) {
                told.add("failed " + id(product) + ": " + error);
            }

            public void onPurchaseCancelled(Product product) {
                told.add("cancelled " + id(product));
            }

            public void onPurchaseSucceeded(Product product, Purchase purchase) {
                told.add("succeeded " + id(product));
            }

            public void onPurchaseValidationFailed(Product product) {
                told.add("validation failed " + id(product));
            }
        };
    }

    private static String id(Product product) {
        return product == null ? null : product.getProductId();
    }

    /** Starts the InAppActivity that launchPurchaseFlow asked for; it opens the store's purchase screen. */
    private InAppActivity openPurchaseScreen() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        InAppActivity buy = Robolectric.buildActivity(InAppActivity.class, started).setup().get();
        // Idles the main looper so the work the activity posted runs before the test reads its
        // intent-sender request.
        shadowOf(Looper.getMainLooper()).idle();
        return buy;
    }

    /** The purchase screen's answer had the user paid: the purchase data and its signature. */
    private static void payWith(InAppActivity buy, String data, String signature) {
        IntentSenderRequest request = shadowOf(buy).getLastIntentSenderRequest();
        // A paid answer carries RESPONSE_CODE 0 along with the purchase data and its signature
        // under the extra names given here.
        shadowOf(buy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static String purchaseData(String sku, String token) {
        // Builds a purchase's JSON with the token as both the order id suffix and purchaseToken,
        // the value that consumeRequests and the validate request are checked against.
        return "{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.peldara.dungeoncrusher\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1765900000000,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    /**
     * Collects each product array, and a failure throws at once; the test reads answers right
     * after the two calls, so both callbacks must have arrived by then.
     */
    private static QueryProductsListener answer(final List<Product[]> answers) {
        return new QueryProductsListener() {
            public void onRequestSucceeded(Product[] products) {
                answers.add(products);
            }

            public void onRequestFailed(String error) {
                throw new AssertionError(error);
            }
        };
    }

    private static List<String> ids(Product[] products) {
        List<String> ids = new ArrayList<String>();
        for (Product p : products) {
            ids.add(p.getProductId());
        }
        return ids;
    }
}
