/*
 * Product description parsed from a backend JSON object; the constructor reads every field up
 * front, and the getters only return the stored values.
 */
package net.belnetec.androidsdk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo
{
    private String mId;
    private String mSku;
    private String mTitle;
    private String mDescription;
    private boolean mConsumable;
    private JSONObject mContent;
    private String mJson;
    
    public ProductInfo(JSONObject json) throws JSONException
    {    	
    	// Taken before parsing, so toString returns the source JSON text.
    	mJson = json.toString();
    	// identifier, platform_id and consumable are required, and a missing or wrongly typed one
    	// throws JSONException; title and description fall back to an empty string through
    	// optString.
    	mId = json.getString("identifier");
    	mSku = json.getString("platform_id");
    	mConsumable = json.getBoolean("consumable");
    	mTitle = json.optString("title");
    	mDescription = json.optString("description");
    	
    	// content is kept only when it is a JSON object; any other type leaves mContent null,
    	// which ProductImpl.create turns into an empty map.
    	if (json.has("content")) {
    		Object obj = json.get("content");
    		if (obj != null && obj instanceof JSONObject) {
    			mContent = (JSONObject)obj;
    		}
    	}
    }
    
    public String getId()
    {
    	return mId;
    }
    
    public String getSku()
    {
    	return mSku;
    }
    
    public String getTitle()
    {
    	return mTitle;
    }
    
    public String getDescription()
    {
    	return mDescription;
    }
    
    public boolean isConsumable()
    {
    	return mConsumable;
    }
    
    public JSONObject getContent()
    {
    	return mContent;
    }
    
    @Override
    public String toString()
    {
    	return mJson;
    }
}
