/*
 * Runs the in-app billing lifecycle. init starts an InAppBillingHelper, and once that succeeds, a
 * low-priority background thread loads purchases, backend product info and sku details, links
 * purchases to products and validates consumable purchases. It then posts the outcome to a Handler
 * bound to the thread that called init. Purchases start in InAppActivity, which reports back
 * through the handlePurchaseResult methods; these validate through completePurchase and notify the
 * PurchaseListener. mIniting, mInited and mPurchaseInProgress carry state across threads, and
 * dispose releases the helper and listener and clears both init flags.
 */
package net.belnetec.androidsdk.inapp;

import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

public class InAppManagerImpl implements InAppManager
{
	// Main Class Data
	private InAppBillingHelper mHelper;
	/**
	 * Chosen at init; decides whether a valid consumable is consumed locally in finishPurchase or
	 * right after validation under RemoteConsumption.
	 */
	private InAppFlowScheme mFlowScheme;
	private boolean mInited;
	/**
	 * True from the start of init until the posted load result runs or dispose is called; while it
	 * is set, further init calls fail.
	 */
	private boolean mIniting;
	
	// Product Data
	private ArrayList<ProductInfo> mProductInfos;
	/**
	 * Built from mProductInfos and mSkuDetails during the load; the purchase handlers look
	 * products up here by sku, and purchases point at these instances.
	 */
	private ArrayList<ProductImpl> mProducts;
	
	// Sku Data
	private ArrayList<SkuDetails> mSkuDetails;
	private ArrayList<Purchase> mPurchases;
	/**
	 * Purchases received but not yet finished through completePurchase; an entry stays here if
	 * validation throws, so handleAlreadyOwnedPurchaseResult can retry it.
	 */
	private ArrayList<Purchase> mNotValidatedPurchases;
	
	// Purchase Data
	private PurchaseListener mPurchaseListener;
	/**
	 * Set when a purchase flow starts and cleared by the result handlers and by completePurchase.
	 */
	private boolean mPurchaseInProgress;
	
	///////////////////////////////////////////////////
	
	@Override
	public void init(String publicKey, InAppFlowScheme flowScheme, PurchaseListener purchaseListener, final AsyncTaskListener listener)
	{
		// if we already disposed IAP, we cannot re-use it
		if ((mHelper != null) && mHelper.isDisposed()) {
			if (listener != null) {
				listener.onTaskFailed("In-app purchases already disposed");
			}
			return;
		}
		
		if (mIniting) {
			Log.w("Trying to initialize InAppManager while previous initialization is in progress");
			if (listener != null) {
				listener.onTaskFailed("Trying to initialize InAppManager while previous initialization is in progress");
			}
			return;
		}
		
		// A second init after success tears down the previous helper and listener first, so the
		// new key, scheme and listener fully replace them.
		if (mInited) {
			dispose();
		}
		
		Log.fd("Starting in-app billing setup with flow scheme '%s'", flowScheme.toString());
		
		// Set before the asynchronous helper setup so that a concurrent init is rejected above
		// until the load finishes.
		mIniting = true;
		mFlowScheme = flowScheme;
		mPurchaseListener = purchaseListener;
		mPurchaseInProgress = false;
		
		mNotValidatedPurchases = new ArrayList<Purchase>();
		
		// Handler() binds to the calling thread's Looper, so init needs a Looper thread, and the
		// client callbacks below are posted back to it.
		final Handler handler = new Handler();
		mHelper = new InAppBillingHelper();
		
		AsyncTaskListener taskListener = new AsyncTaskListener() {
			
			@Override
			public void onTaskSucceeded()
			{
				Log.d("InAppBillingHelper successfully inited");
				
				// Helper setup is only the first stage; the client listener hears of success only
				// after the data load completes.
				queryDataOnStart(handler, listener);
			}
			
			@Override
			public void onTaskFailed(final String errorMessage)
			{
				Log.d("InAppBillingHelper initialization failed");
				
				// The error is reported only while the helper is live; dispose runs afterwards
				// either way, leaving the manager uninitialised.
				if ((mHelper != null) && !mHelper.isDisposed()) {
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							if (listener != null) {
								listener.onTaskFailed(errorMessage);
							}
						}
					});
				}
				
				dispose();
			}
		};
		
		// Returns before setup completes; the result arrives later through taskListener, so the
		// log below does not mean setup succeeded.
		mHelper.init(publicKey, taskListener);
		
		Log.d("In-app billing setup finished");
	}
	
	/**
	 * Product, sku and purchase lists are left in place, so the getters still return data from the
	 * last load.
	 */
	public void dispose()
	{
		if (mHelper != null) {
		    mHelper.dispose();
		    mHelper = null;
		}
		
		mPurchaseListener = null;
		
		Log.i("InAppManager disposed");
		
		mIniting = false;
		mInited = false;
	}
	
	@Override
	public boolean isInited()
	{
		// Requires both a finished load and a live helper connection.
		return mInited && mHelper.isConnected();
	}
	
	@Override
	public boolean isPurchaseInProgress()
	{
		return mPurchaseInProgress;
	}
	
	public InAppBillingHelper getHelper()
	{
		return mHelper;
	}

	@Override
	public Product[] getPurchasedNonConsumables()
	{
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mPurchases != null) {
			for (Purchase purchase : mPurchases) {
			    ProductInfo info = SearchUtils.findProductInfoBySku(purchase.getSku(), mProductInfos);
			    if (info == null) {
			    	Log.w("Can't find product info for " + purchase.getSku());
			    	continue;
			    }
			    
			    SkuDetails details = SearchUtils.findSkuDetailsBySku(purchase.getSku(), mSkuDetails);
			    if (details == null) {
			    	Log.w("Can't find sku details for " + purchase.getSku());
			    	continue;
			    }
			    
			    products.add(ProductImpl.create(info, details));
			}
		} else {
			Log.e("Looks like IAP not initialized");
		}
		
		return products.toArray(new Product[0]);
	}

	@Override
	public Product[] getProducts()
	{
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo info : mProductInfos) {
				SkuDetails d = SearchUtils.findSkuDetailsBySku(info.getSku(), mSkuDetails);
				if (d == null) {
					Log.w("Can't find sku details for " + info.getSku());
					continue;
				}
				
			    products.add(ProductImpl.create(info, d));
			}
		} else {
			Log.e("Looks like IAP not initialized");
		}

		return products.toArray(new Product[0]);
	}
	
	@Override
	public void queryProducts(QueryProductsListener listener)
	{
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo info : mProductInfos) {
				SkuDetails d = SearchUtils.findSkuDetailsBySku(info.getSku(), mSkuDetails);
				if (d == null) {
					Log.w("Can't find sku details for " + info.getSku());
					continue;
				}
				
			    products.add(ProductImpl.create(info, d));
			}
		} else {
			Log.e("Looks like IAP not initialized");
		}

		listener.onRequestSucceeded(products.toArray(new Product[0]));
	}

	@Override
	public void queryAvailableProducts(QueryProductsListener listener)
	{
		ArrayList<Product> products = new ArrayList<Product>();
		
		if (mProductInfos != null) {
			for (ProductInfo info : mProductInfos) {
				Purchase purchase = SearchUtils.findPurchaseBySku(info.getSku(), mPurchases);
				if (purchase != null) {
					continue;
				}
				
				SkuDetails d = SearchUtils.findSkuDetailsBySku(info.getSku(), mSkuDetails);
				if (d == null) {
					Log.e("Can't find sku details for " + info.getSku());
					continue;
				}
				
			    products.add(ProductImpl.create(info, d));
			}
		} else {
			Log.e("Looks like IAP not initialized");
		}

		listener.onRequestSucceeded(products.toArray(new Product[0]));
	}
	
	@Override
	public void launchPurchaseFlow(Product product, String payload)
	{
		// Checks mInited only, not the helper connection that isInited also checks.
		if (!mInited) {
			Log.e("IAP not inited");
			
			if (mPurchaseListener != null) {
				mPurchaseListener.onPurchaseFailed(product, "IAP not inited");
			}
			
			return;
		}
		
		// Set before the activity starts; a later purchase-result handler clears it.
		mPurchaseInProgress = true;
		
		Intent intent = new Intent(CurrentContextStorage.getActivity(), InAppActivity.class);
		// The cast requires a ProductImpl, as returned by this class; the activity receives only
		// the sku and payload.
		intent.putExtra(InAppActivity.SKU, ((ProductImpl)product).getSku());
		intent.putExtra(InAppActivity.PAYLOAD, payload);
		
		CurrentContextStorage.getActivity().startActivity(intent);
	}
	
	@Override
    public void finishPurchase(Purchase purchase)
    {
    	// Only LocalConsumption acts here; under RemoteConsumption, consumables are consumed in
    	// completePurchase or notifyValidationResults. The assert has no effect unless assertions
    	// are enabled.
    	switch (mFlowScheme) {
    	case LocalConsumption:
    	    Log.fd("Purchase %s of product %s(%s) finished", purchase.getOrderId(), purchase.getProduct().getProductId(), purchase.getSku());
    	    if (purchase != null) {
    	    	if (purchase.getProduct().isConsumable()) {
	    	        // Consumables are consumed and dropped from mPurchases; non-consumables stay
	    	        // in the list and go to sendConsumeAsyncInternal instead.
	    	        mHelper.consumeAsyncInternal(purchase, true);
	    	        mPurchases.remove(purchase);
    	    	} else {
    	    		mHelper.sendConsumeAsyncInternal(purchase);
    	    	}
    	    }
    	    break;
    	case RemoteConsumption:
    		break;
    	default:
    		assert(false);
    	}
    }
	
    ///////////////////////////////////////////////////
	
	public void handlePurchaseResultCancel(String sku)
	{
		// product is null when the sku is not in mProducts, and the listener receives that null.
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		mPurchaseInProgress = false;
		mPurchaseListener.onPurchaseCancelled(product);
	}
	
	public void handlePurchaseResult(String sku, int requestCode, int resultCode, Intent data)
	{
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		
		Purchase purchase = null;
		try {
			// Parsing failures surface as InAppPurchaseException and end the flow as failed; a
			// null purchase means cancellation.
			purchase = mHelper.parsePurchase(product, requestCode, resultCode, data, mNotValidatedPurchases);
		} catch (InAppPurchaseException e) {
			Log.e("Purchase failed", e);
			
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseFailed(product, e.getMessage());
			return;
		}
		
		if (purchase == null) {
			mPurchaseInProgress = false;
			mPurchaseListener.onPurchaseCancelled(product);
		} else {
			purchase.setProduct(product);
			// Recorded before validation so that, if completePurchase throws, the purchase stays
			// pending for a later handleAlreadyOwnedPurchaseResult.
			if (!mNotValidatedPurchases.contains(purchase)) {
				mNotValidatedPurchases.add(purchase);
			}
			
			try {
				// Blocks the calling thread for up to 60 seconds while PurchaseValidationTask
				// checks the purchase.
				completePurchase(purchase);
			} catch (Exception e) {
				Log.e("Purchase failed", e);
				
				mPurchaseInProgress = false;
				mPurchaseListener.onPurchaseFailed(product, e.getMessage());
				return;
			}
			
			// Reached whenever completePurchase returned without throwing, which includes a failed
			// validation that it has already reported.
			mNotValidatedPurchases.remove(purchase);
			if (!product.isConsumable()) {
				mPurchases.add(purchase);
			}
		}
	}
	
	/**
	 * Retries validation of the first pending purchase whose product is the same mProducts
	 * instance found for this sku. Returns true once that validation returns, and false if no
	 * purchase matches or validation throws.
	 */
	public boolean handleAlreadyOwnedPurchaseResult(String sku)
	{
		Log.fd("Product '%s' already owned: checking for not validated purchase for this product.", sku);
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);			
		for (Purchase purchase : mNotValidatedPurchases) {
			if (purchase.getProduct() == product) {
				Log.fd("Not validated purchase found: %s", purchase.getOrderId());
				try {
					completePurchase(purchase);
				} catch (Exception e) {
					Log.e("Purchase failed", e);
					
					mPurchaseInProgress = false;
					mPurchaseListener.onPurchaseFailed(product, e.getMessage());
					return false;
				}
				
				mNotValidatedPurchases.remove(purchase);
				if (!product.isConsumable()) {
					mPurchases.add(purchase);
				}
				
				// Returning straight after the removal keeps the for-each loop from continuing
				// over a list it has just changed.
				return true;
			}
		}
		Log.fd("No not validated purchases found: product is seems to really have already purchased");
		return false;
	}
	
	/**
	 * Unlike the other handlers, this one tolerates a null listener, as after dispose.
	 */
	public void handlePurchaseResult(String sku, Exception e)
	{
		ProductImpl product = SearchUtils.findProductBySku(sku, mProducts);
		mPurchaseInProgress = false;
		if (mPurchaseListener != null) {
			mPurchaseListener.onPurchaseFailed(product, e.getMessage());
		}
	}
	
	///////////////////////////////////////////////////
	
	private void queryDataOnStart(final Handler handler, final AsyncTaskListener listener)
	{
		// The load runs off the Handler thread at minimum priority; the fields it fills are read
		// by the posted runnable on the Handler thread.
		Thread queryDataThread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				Log.d("Querying data on start...");
				
				final List<Purchase> valid = new ArrayList<Purchase>();
	    		final List<Purchase> invalid = new ArrayList<Purchase>();
				
				try {
					// Fetch purchases from the billing service
					mPurchases = mHelper.queryPurchases();
					
					// Fetch product info from our back-end
					mProductInfos = BackendHelper.queryProductInfo();
				
					// Fetch sku info from the billing service
					mSkuDetails = mHelper.querySkuDetails(ProductType.INAPP, mProductInfos);
					
					// Create products for sending to user
					mProducts = BackendHelper.createProducts(mProductInfos, mSkuDetails);
					
					// Combine data into single structure
					setProductsForPurchases();
					
				    // Process pending consumptions
					mHelper.processPendingConsume();
				    
				    // Validate consumable products in accordance with IAP flow scheme
					List<Purchase> consumables = getConsumablePurchases();
					// Order matters: sku details need mProductInfos, products need both,
					// setProductsForPurchases needs mProducts, and getConsumablePurchases needs
					// mProductInfos. validatePurchaseList fills valid and invalid and also
					// receives mNotValidatedPurchases.
					BackendHelper.validatePurchaseList(consumables, mFlowScheme, valid, invalid, mNotValidatedPurchases);
				} catch (final Exception e) {
					// Fetch info failed, notify client
					Log.e("IAP Initialization failed", e);
					
					final String message = e.getMessage();
					if ((mHelper != null) && !mHelper.isDisposed()) {
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								if (listener != null) {
									listener.onTaskFailed(message);
								}
							}
						});
					}
					
					// Runs on the background thread and leaves mHelper null and both init flags
					// false, so a new init can be attempted.
					dispose();
					return;
				}
				
				if ((mHelper != null) && !mHelper.isDisposed()) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							// Checked again because dispose may run between the post and this
							// runnable.
							if ((mHelper != null) && !mHelper.isDisposed()) {
								notifyValidationResults(valid, invalid);
								
								mInited = true;
								
								if (listener != null) {
									listener.onTaskSucceeded();
								}
							} else {
								if (listener != null) {
									listener.onTaskFailed("Trying to init InAppManager that is already disposed");
								}
							}
							
							// Cleared on both branches so that a later init is not rejected.
							mIniting = false;
						}
					});
				} else {
					// The helper was disposed while data loaded, so failure is reported and
					// dispose runs on the Handler thread.
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							if (listener != null) {
								listener.onTaskFailed("Trying to init InAppManager that is already disposed");
							}
							
							dispose();
						}
					});
				}
			}
		});
		queryDataThread.setPriority(Thread.MIN_PRIORITY);
		queryDataThread.start();
	}
	
	protected void setProductsForPurchases()
	{
	    // The first pass attaches each purchase to the mProducts entry with its sku.
	    for (Purchase purchase : mPurchases) {
	    	ProductImpl product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
	    	if (product == null) {
	    		Log.w("Product for sku " + purchase.getSku() + " not found");
	    		continue;
	    	}
	    	
	    	purchase.setProduct(product);
	    }
	    
	    int i = 0;
	    // The second pass drops purchases left without a product, and the index advances only when
	    // nothing is removed. Example: [A without product, B, C without product] becomes [B], with
	    // i going 0, 0, 1.
	    while (i < mPurchases.size()) {
	    	if (mPurchases.get(i).getProduct() == null) {
	    		mPurchases.remove(i);
	    	} else {
	    		i++;
	    	}
	    }
	}
	
	/**
	 * Throws when the validation task times out or its background check threw; an invalid result
	 * is handled here and does not throw.
	 */
	private void completePurchase(Purchase purchase) throws Exception
	{
    	Log.d("Creating validator on thread with ID: " + Thread.currentThread().getId());
    	
		PurchaseValidationTask validationTask = PurchaseValidationTask.validate(purchase, mFlowScheme);
		if (validationTask.getResult()) {
			switch (mFlowScheme) {
	    	// LocalConsumption only logs; the consumable is consumed later in finishPurchase.
	    	case LocalConsumption:
	    	    Log.fd("Purchase '%s' verified", purchase.toString());
	    	    break;
	    	case RemoteConsumption:
	    	    Log.fd("Purchase '%s' verified and consumed by remote side", purchase.toString());
	    	    if (purchase.getProduct().isConsumable()) {
	    	        // Under RemoteConsumption a valid consumable is consumed at once, with the
	    	        // second argument false, unlike finishPurchase.
	    	        mHelper.consumeAsyncInternal(purchase, false);
	    	    }
	    	    break;
	    	default:
	    		assert(false);
	    	}
	    	
	    	mPurchaseInProgress = false;
	    	mPurchaseListener.onPurchaseSucceeded(purchase.getProduct(), purchase);
		} else {
	        Log.w("Purchase of " + purchase.getSku() + " IS NOT VALID: " + validationTask.getError());
	        
        	mPurchaseInProgress = false;
			// An invalid purchase is consumed whatever its type, and the listener gets
			// onPurchaseValidationFailed.
			mHelper.consumeAsyncInternal(purchase, false);
        	mPurchaseListener.onPurchaseValidationFailed(purchase.getProduct());
		}
	}
	
	/**
	 * Keeps purchases whose ProductInfo is consumable; purchases without product info are left
	 * out.
	 */
	private List<Purchase> getConsumablePurchases()
	{
		ArrayList<Purchase> notFinishedPurchases = new ArrayList<Purchase>();
		for (Purchase purchase : mPurchases) {
	        ProductInfo info = SearchUtils.findProductInfoBySku(purchase.getSku(), mProductInfos);
	        if (info == null) {
	        	Log.w("Can't find product info for " + purchase.getSku());
	        	continue;
	        }
			
			// Skip non-consumables
		    if (!info.isConsumable()) {
		    	continue;
		    }
		    
		    notFinishedPurchases.add(purchase);
		}
		
		return notFinishedPurchases;
	}
	
	private void notifyValidationResults(List<Purchase> valid, List<Purchase> invalid)
	{
	    // Each invalid purchase leaves mPurchases even when its product is missing or consuming
	    // throws, because the removal comes after the try.
	    for (Purchase purchase : invalid) {
	    	try {
	    		Product product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
	    		if (product == null) {
	    			Log.w("Product for sku " + purchase.getSku() + " not found");
	    		} else {
	    			mHelper.consumeAsyncInternal(purchase, false);
	    			
	    			mPurchaseInProgress = false;
	    			mPurchaseListener.onPurchaseValidationFailed(product);
	    		}
	    	} catch (Exception e) {
				Log.e("Exception", e);
			}
	
	    	mPurchases.remove(purchase);
	    }
	    
	    // Each valid purchase with a product yields onPurchaseSucceeded, so a load with pending
	    // purchases can fire several success callbacks before init reports success.
	    for (Purchase purchase : valid) {
	    	Product product = SearchUtils.findProductBySku(purchase.getSku(), mProducts);
	    	if (product == null) {
	    		Log.w("Product for sku " + purchase.getSku() + " not found");
	    		mPurchases.remove(purchase);
	    		continue;
	    	}
	    		
	    	// Under LocalConsumption a valid consumable stays in mPurchases until finishPurchase;
	    	// under RemoteConsumption it is consumed and removed here.
	    	if (product.isConsumable()) {
	    		switch (mFlowScheme) {
		    	case LocalConsumption:
		    		break;
		    	case RemoteConsumption:
	    	        mHelper.consumeAsyncInternal(purchase, false);
	    	        mPurchases.remove(purchase);
		    		break;
		    	default:
		    		assert(false);
		    	}
	    	}
	    	
    		mPurchaseInProgress = false;
    		mPurchaseListener.onPurchaseSucceeded(product, purchase);
	    }
	}	
}
