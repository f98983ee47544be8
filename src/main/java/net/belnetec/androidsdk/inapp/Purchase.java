package net.belnetec.androidsdk.inapp;

import net.belnetec.androidsdk.common.EqualsHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its purchase JSON, the store's signature of that
 * JSON and, once matched, the product it buys. Two purchases are equal when they carry the same
 * item type, purchase JSON and signature.
 */
public class Purchase
{
	private String mItemType;
	private String mOrderId;
	private String mSku;
	private String mToken;
	private String mOriginalJson;
	private String mSignature;
	private Product mProduct;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	public Product getProduct()
	{
		return mProduct;
	}

	public void setProduct(Product product)
	{
		mProduct = product;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		if (!(o instanceof Purchase)) {
			return false;
		}
		Purchase p = (Purchase) o;
		return EqualsHelper.equals(mItemType, p.mItemType) && EqualsHelper.equals(mOriginalJson, p.mOriginalJson)
				&& EqualsHelper.equals(mSignature, p.mSignature);
	}

	@Override
	public int hashCode()
	{
		return mOriginalJson.hashCode();
	}

	@Override
	public String toString()
	{
		return "Purchase(type:" + mItemType + "): " + mOriginalJson;
	}
}
