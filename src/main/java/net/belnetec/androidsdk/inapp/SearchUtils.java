/*
 * Finds the first element of a list whose SKU matches the given one, or returns null when none
 * matches. Each of the four methods walks its list in order and compares SKUs through
 * EqualsHelper.equals.
 */
package net.belnetec.androidsdk.inapp;

import java.util.List;

import net.belnetec.androidsdk.common.EqualsHelper;

public class SearchUtils {
	public static ProductImpl findProductBySku(String sku, List<ProductImpl> products) {
		for (ProductImpl p : products) {
			// Because the method returns on the first hit, the earliest entry wins when SKUs
			// repeat. A null list throws NullPointerException when the for-each loop starts.
			if (EqualsHelper.equals(p.getSku(), sku)) {
				return p;
			}
		}

		return null;
	}
	
	public static SkuDetails findSkuDetailsBySku(String sku, List<SkuDetails> skuDetails) {
		for (SkuDetails details : skuDetails) {
			if (EqualsHelper.equals(details.getSku(), sku)) {
				return details;
			}
		}

		return null;
	}

	public static ProductInfo findProductInfoBySku(String sku, List<ProductInfo> products) {
		for (ProductInfo p : products) {
			if (EqualsHelper.equals(p.getSku(), sku)) {
				return p;
			}
		}
		
		return null;
	}

	public static Purchase findPurchaseBySku(String sku, List<Purchase> purchases) {
		for (Purchase p : purchases) {
			if (EqualsHelper.equals(p.getSku(), sku)) {
				return p;
			}
		}
		
		return null;
	};
}
