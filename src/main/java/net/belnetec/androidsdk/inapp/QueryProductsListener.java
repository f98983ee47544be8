/*
 * Receives the product list from queryProducts and queryAvailableProducts.
 */
package net.belnetec.androidsdk.inapp;

public interface QueryProductsListener
{
	public void onRequestSucceeded(Product[] products);
	public void onRequestFailed(String error);
}
