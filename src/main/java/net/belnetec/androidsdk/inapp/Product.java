/*
 * Read-only view of a purchasable item given to clients; ProductImpl fills it from backend info
 * and billing sku details.
 */
package net.belnetec.androidsdk.inapp;

import java.util.Map;

public interface Product
{
	public String getProductId();

	public String getTitle();

	public String getDescription();

	public String getLocalPrice();

	public boolean isConsumable();

	public String getCurrency();
	
	public float getPrice();

	@Override
	public String toString();
	
	public Map<String, String> getContent();
}
