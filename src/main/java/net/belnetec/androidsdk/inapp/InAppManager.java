/*
 * Contract for a purchase manager: initialise it with an id, a flow scheme and listeners, query
 * products through a QueryProductsListener, launch and finish purchases, and inspect purchase and
 * product state.
 */
package net.belnetec.androidsdk.inapp;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface InAppManager {
    void init(String id, InAppFlowScheme inAppFlowScheme,
              PurchaseListener purchaseListener, AsyncTaskListener asyncTaskListener);
    boolean isInited();
    void queryAvailableProducts(QueryProductsListener queryProductsListener);
    void queryProducts(QueryProductsListener queryProductsListener);
    boolean isPurchaseInProgress();
    Product[] getPurchasedNonConsumables();
    void launchPurchaseFlow(Product product, String extraData);
    Product[] getProducts();
    void finishPurchase(Purchase purchase);
}
