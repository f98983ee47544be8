/*
 * Client-facing product built through create, which merges backend ProductInfo with billing
 * SkuDetails. The private constructor leaves create as the only way to make one, while the public
 * setters still allow later changes.
 */
package net.belnetec.androidsdk.inapp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductImpl implements Product
{
	private String mProductId;
	private String mTitle;
	private String mDescription;
	private String mLocalPrice;
	private boolean mConsumable;
	private String mCurrency;
	private float mPrice;
	private String mSku;
	private Map<String, String> mContent;
	
	private ProductImpl()
	{
		// Empty
	}
	
	@Override
	public String getProductId()
	{
		return mProductId;
	}
	
	public void setProductId(String id)
	{
		mProductId = id;
	}
	
	public String getSku()
	{
		return mSku;
	}
	
	public void setSku(String id)
	{
		mSku = id;
	}
	
	@Override
	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle(String title)
	{
		mTitle = title;
	}

	@Override
	public String getDescription()
	{
		return mDescription;
	}
	
	public void setDescription(String desc)
	{
		mDescription = desc;
	}
	
	@Override
	public String getLocalPrice()
	{
		return mLocalPrice;
	}
	
	public void setLocalPrice(String price)
	{
		mLocalPrice = price;
	}
	
	@Override
	public boolean isConsumable()
	{
		return mConsumable;
	}
	
	public void setConsumable(boolean isConsumable)
	{
		mConsumable = isConsumable;
	}

	@Override
	public String getCurrency()
	{
		return mCurrency;
	}
	
	public void setCurrency(String currency)
	{
		mCurrency = currency;
	}
	
	@Override
	public float getPrice()
	{
		return mPrice;
	}
	
	public void setPrice(float price)
	{
		mPrice = price;
	}
	
	@Override
	public Map<String, String> getContent()
	{
		return mContent;
	}
	
	public void setContent(Map<String, String> content)
	{
		mContent = content;
	}
	
	@Override
	public String toString()
	{
		// Writes one "Label: value" line per field, each ended by CRLF; null fields print as null.
		StringBuilder builder = new StringBuilder();		
	    builder.append("Id: " + mProductId).append("\r\n");
	    builder.append("Sku: " + mSku).append("\r\n");
	    builder.append("Title: " + mTitle).append("\r\n");
	    builder.append("Description: " + mDescription).append("\r\n");
	    builder.append("Local price: " + mLocalPrice).append("\r\n");
	    builder.append("Consumable: " + mConsumable).append("\r\n");
	    builder.append("Currency: " + mCurrency).append("\r\n");
	    builder.append("Price: " + mPrice).append("\r\n");
	    builder.append("Content: " + mContent).append("\r\n");
	    
	    return builder.toString();
	}
	
	/**
	 * Id, title and consumable come from ProductInfo; sku, description, local price, currency and
	 * price come from SkuDetails, so ProductInfo's description is not used.
	 */
	public static ProductImpl create(ProductInfo productInfo, SkuDetails skuDetails)
	{
		ProductImpl product = new ProductImpl();
		
		product.setProductId(productInfo.getId());
		product.setSku(skuDetails.getSku());
		product.setTitle(productInfo.getTitle());
		product.setDescription(skuDetails.getDescription());
		product.setLocalPrice(skuDetails.getLocalPrice());
		product.setConsumable(productInfo.isConsumable());
		product.setCurrency(skuDetails.getCurrency());
		product.setPrice(skuDetails.getPrice());
		
		// The map is never null: with no JSON content it stays empty. Each value is flattened with
		// toString, so a nested object becomes its JSON text and the number 5 becomes the string
		// 5.
		HashMap<String, String> content = new HashMap<String, String>();
		JSONObject json = productInfo.getContent();
		if (json != null) {
    		Iterator<String> i = json.keys();
    	    while (i.hasNext()) {    	    	
    	    	String k = i.next();
    	    	try {
					content.put(k, json.get(k).toString());
				} catch (JSONException e) {
					// A key whose value cannot be read is logged and skipped, and the remaining
					// keys are still copied.
					Log.e("JSON Exception", e);
				}
    	    }
		}
		product.setContent(content);
		
		return product;
	}
}
