/*
 * Holds one product's details, parsed eagerly from a JSON string whose raw text is kept for
 * toString. A malformed string, or a missing currency or micros field, makes the constructor throw
 * JSONException. Absent text fields become empty strings through optString.
 */
package net.belnetec.androidsdk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private String mSku;
	private String mType;
	private String mLocalPrice;
	private String mTitle;
	private float mPrice;
	private String mDescription;
	private String mJson;
	private String mCurrency;

	public SkuDetails(String json) throws JSONException {
		this(ProductType.INAPP, json);
	}

	public SkuDetails(ProductType type, String json) throws JSONException {
		mJson = json;
		JSONObject obj = new JSONObject(json);
		mSku = obj.optString("productId");
		mType = obj.optString("type");
		mLocalPrice = obj.optString("price");
		mTitle = obj.optString("title");
		mDescription = obj.optString("description");
		mCurrency = obj.getString("price_currency_code");

		long micros = obj.getLong("price_amount_micros");
		// Micros are millionths of the currency unit, so 1990000 becomes 1.99. Float holds about
		// seven significant digits, so large amounts lose their last digits.
		mPrice = micros / 1000000.0f;
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getLocalPrice() {
		return mLocalPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public float getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mJson;
	}
}
