/*
 * Holds a Google+ access token and ID token supplied by the caller and sends them as
 * google_plus_token and google_plus_data.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusCredentials implements Credentials {
	private String _accessToken;
    private String _idToken;

	public GooglePlusCredentials(String accessToken, String idToken) {
		_accessToken = accessToken;
        _idToken = idToken;
	}

	/**
	 * Validity depends on the access token alone; the ID token may be null and is still sent.
	 */
	public boolean isValid() {
		return _accessToken != null;
	}

	public void setupCredentialsInRequestParams(JSONObject params) {
        try {
            params.put("google_plus_token", _accessToken);
            params.put("google_plus_data", _idToken);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
	}

	public void obtainCredentials() throws ServerSideException, IOException {
		if (!isValid())
			throw new ServerSideException("No google plus access token", -1);
	}

	/**
	 * Clears only the access token; the ID token stays set.
	 */
	public void invalidate() {
		_accessToken = null;
	}
}
