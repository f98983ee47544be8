package net.belnetec.androidsdk.users;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Concrete users provider, that knows how to instantiate User from JSON
 *
 */

public interface UserProvider {

    /**
     * Creates User from JSON and returns it
     */
    User getUser(JSONObject userJson) throws JSONException;
}
