/*
 * Reads typed values out of org.json objects by first fetching each field as text and treating an
 * empty string or the text null as absent. The get methods throw on an absent value
 * (NullPointerException) or unparsable text (ClassCastException). The opt methods return a
 * caller-given default or null instead, and toJsonArray builds an array through a Converter.
 */
package net.belnetec.androidsdk.common;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper
{
	public static <T, R> JSONArray toJsonArray(Collection<T> objects, Converter<T, R> converter)
	{
		JSONArray array = new JSONArray();
		for(T o : objects)
			array.put(converter.convert(o));
		return array;
	}
	
	public static java.util.Date getDate(JSONObject json, String id) 
	{
		String str = json.optString(id);
		// An empty string or the text null counts as absent, so a JSON null and a missing key fail
		// here the same way.
		if (str == null || str.length() <= 0 || "null".equals(str))
			throw new NullPointerException("Name '" + id + "' doesn't have any mapping in JSON");
		try 
		{
			return DateHelper.dateFromStringUnsafe(str);
		}
		catch 
		(	@SuppressWarnings("unused") 
			ParseException ex
		) 
		{
			// Parse failures surface as ClassCastException, as in getUuid, so callers catch the
			// same pair of exceptions for both get methods.
			throw new ClassCastException("Can't parse date from '" + str + "'");
		}
	}
	
	public static java.util.UUID getUuid(JSONObject json, String id) 
	{
		String str = json.optString(id);
		if (str == null || str.length() <= 0 || "null".equals(str))
			throw new NullPointerException("Name '" + id + "' doesn't have any mapping in JSON");
		try 
		{
			return UUID.fromString(str);
		}
		catch 
		(	@SuppressWarnings("unused") 
			IllegalArgumentException ex
		) 
		{
			throw new ClassCastException("Can't parse UUID from '" + str + "'");
		}
	}

	public static Date optDate(JSONObject json, String id, Date defaults)
	{
		String str = json.optString(id);
		if (str == null || str.length() <= 0 || "null".equals(str))
			return defaults;
		// Unlike getDate, parse errors are not caught here; what bad text yields depends on
		// DateHelper.dateFromString.
		return DateHelper.dateFromString(str);
	}	

	public static int optInt(JSONObject json, String id, int defaults)
	{
		String str = json.optString(id);
		if (str == null || str.length() <= 0 || "null".equals(str)) 
			return defaults;
		return json.optInt(id);
	}	
	
	public static Integer optInteger(JSONObject json, String id)
	{
		String str = json.optString(id);
		// The extra isNull check makes JSON null return null as well, so callers can tell an
		// absent value from 0.
		if (str == null || str.length() <= 0 || "null".equals(str) || json.isNull(id)) 
			return null;
		return json.optInt(id);
	}
	
	public static boolean optBoolean(JSONObject json, String id, boolean defaults)
	{
		String str = json.optString(id);
		if (str == null || str.length() <= 0 || "null".equals(str)) 
			return defaults;
		return json.optBoolean(id);
	}	
	
	public static String optString(JSONObject json, String id, String defaults)
	{
		String str = json.optString(id);
		if (str == null || str == "null") 
			return defaults;
		return str;
	}
	
	public static UUID optUuid(JSONObject json, String id, UUID defaults)
	{
		String uuidStr = json.optString(id);
		if (uuidStr != null && uuidStr.length() > 0 && !"null".equals(uuidStr))
		{
			try
			{
				defaults = UUID.fromString(uuidStr);
			}
			catch
			(
					@SuppressWarnings("unused") 
					IllegalArgumentException ex
					)
			{
				// A malformed string is not replaced by the default; it throws, so the default
				// covers only an absent value.
				throw new ClassCastException("Can't parse UUID from '" + uuidStr + "'");
			}
		}
		return defaults;
	}	

	public static JSONObject optJsonObject(JSONObject json, String id, JSONObject objDefault) throws JSONException
	{
		String objStr = json.optString(id);
		if (objStr != null && objStr.length() > 0 && !"null".equals(objStr))
			return new JSONObject(objStr);
		return objDefault;
	}

	public abstract class Converter<T, R>
	{
		public abstract R convert(T obj);
	}		
}
