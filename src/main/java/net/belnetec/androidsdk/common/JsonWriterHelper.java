/*
 * Writes org.json objects and arrays to an Android JsonWriter by walking them recursively.
 * writeValue sends each member to a container write, a boolean, a number or a string, and keys
 * come out in the order json.keys() yields them.
 */
package net.belnetec.androidsdk.common;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonWriterHelper
{
    public static void writeJsonObject(JSONObject json, JsonWriter writer) throws IOException
    {
        writer.beginObject();
        Iterator<String> itr = json.keys();
        while (itr.hasNext())
        {
            String key = itr.next();
            Object value = json.opt(key);
            writer.name(key);
            writeValue(value, writer);
        }
        writer.endObject();
    }

    public static void writeJsonArray(JSONArray array, JsonWriter writer) throws IOException
    {
        writer.beginArray();
        int cnt = array.length();
        for (int i = 0; i < cnt; i++)
        {
            Object value = array.opt(i);
            writeValue(value, writer);
        }
        writer.endArray();
    }

    private static void writeValue(Object value, JsonWriter writer) throws IOException
    {
        // Both Java null and JSONObject.NULL become a JSON null; any type not matched below is
        // written as its toString text in quotes.
        if (value == null || value == JSONObject.NULL)
            writer.nullValue();
        else if (value instanceof JSONArray)
            writeJsonArray((JSONArray) value, writer);
        else if (value instanceof JSONObject)
            writeJsonObject((JSONObject) value, writer);
        else if (value instanceof Boolean)
            writer.value(((Boolean) value).booleanValue());
        else if (value instanceof Number)
            writer.value((Number) value);
        else
            writer.value(value.toString());
    }
}
