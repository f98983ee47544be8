/*
 * Builds org.json trees by pulling tokens from an Android JsonReader. readObject and readArray
 * call each other recursively for nested containers and map each scalar token to the matching
 * org.json value. readJson peeks the first token to choose between them. readJsonObject and
 * readJsonArray assume the top-level shape and let the reader's begin call throw if it differs.
 */
package net.belnetec.androidsdk.common;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonReaderHelper
{
    public static Object readJson(Reader reader) throws IOException, JSONException
    {
        JsonReader jr = new JsonReader(reader);
        JsonToken token = jr.peek();
        switch (token)
        {
            case BEGIN_ARRAY:
                return readArray(jr);
            case BEGIN_OBJECT:
                return readObject(jr);
            case END_DOCUMENT:
                return null;
            default:
                // A bare scalar at top level, such as a lone number or string, is rejected; only
                // an object or array is accepted.
                throw new JSONException("Unexpected token: " + token);
        }
    }

    public static JSONObject readJsonObject(Reader reader) throws IOException, JSONException
    {
        return readObject(new JsonReader(reader));
    }

    public static JSONArray readJsonArray(Reader reader) throws IOException, JSONException
    {
        return readArray(new JsonReader(reader));
    }

    public static JSONObject readObject(JsonReader reader) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        reader.beginObject();
        for (;;)
        {
            JsonToken token = reader.peek();
            // Peeking before nextName lets the loop stop at the closing brace without consuming
            // it, leaving it for endObject below.
            if (token == JsonToken.END_OBJECT)
                break;
            if (token != JsonToken.NAME)
                throw new JSONException("Unexpected token instead NAME: " + token);
            String name = reader.nextName();
            switch (reader.peek())
            {
                case BEGIN_ARRAY:
                    json.put(name, readArray(reader));
                    break;
                case BEGIN_OBJECT:
                    json.put(name, readObject(reader));
                    break;
                case STRING:
                    json.put(name, reader.nextString());
                    break;
                case NUMBER:
                    // Numbers are stored as org.json reads them: int, long or double.
                    json.put(name, new JSONTokener(reader.nextString()).nextValue());
                    break;
                case BOOLEAN:
                    json.put(name, reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    // With org.json, putting null removes the name, so a field that is null in the
                    // text ends up absent from the result.
                    json.put(name, null);
                    break;
                default:
                    throw new JSONException("Unexpected token: " + token);
            }
        }
        // Consumes the closing brace so the reader is positioned at the next sibling value for the
        // caller.
        reader.endObject();
        return json;
    }

    public static JSONArray readArray(JsonReader reader) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();
        reader.beginArray();
        for (;;)
        {
            JsonToken token = reader.peek();
            if (token == JsonToken.END_ARRAY)
                break;
            switch (token)
            {
                case BEGIN_ARRAY:
                    array.put(readArray(reader));
                    break;
                case BEGIN_OBJECT:
                    array.put(readObject(reader));
                    break;
                case STRING:
                    array.put(reader.nextString());
                    break;
                case NUMBER:
                    // The raw number text is re-read by JSONTokener, so 42 becomes an Integer and
                    // 4.2 a Double instead of every number sharing one type.
                    array.put(new JSONTokener(reader.nextString()).nextValue());
                    break;
                case BOOLEAN:
                    array.put(reader.nextBoolean());
                    break;
                case NULL:
                    reader.nextNull();
                    array.put(null);
                    break;
                default:
                    throw new JSONException("Unexpected token: " + token);
            }
        }
        reader.endArray();
        return array;
    }
}
