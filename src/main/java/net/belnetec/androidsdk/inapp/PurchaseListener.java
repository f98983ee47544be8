/*
 * Callbacks through which InAppManagerImpl reports each purchase outcome, including purchases
 * found pending during init.
 */
package net.belnetec.androidsdk.inapp;

public interface PurchaseListener
{
	public void onPurchaseFailed(Product product, String error);
	public void onPurchaseCancelled(Product product);
	public void onPurchaseSucceeded(Product product, Purchase purchase);
	public void onPurchaseValidationFailed(Product product);
}
