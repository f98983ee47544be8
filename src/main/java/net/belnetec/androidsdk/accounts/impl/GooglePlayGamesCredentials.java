/*
 * Holds a Google Play Games access token given by the caller and sends it as google_play_token;
 * there is nothing to fetch, so obtainCredentials only reports a missing token as
 * ServerSideException code -1.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayGamesCredentials implements Credentials {
	private String _accessToken;

	public GooglePlayGamesCredentials(String accessToken) {
		_accessToken = accessToken;
	}

	public boolean isValid() {
		return _accessToken != null;
	}

	public void setupCredentialsInRequestParams(JSONObject params) {
        try {
            params.put("google_play_token", _accessToken);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
	}

	public void obtainCredentials() throws ServerSideException, IOException {
		if (!isValid())
			throw new ServerSideException("No google play games access token", -1);
	}

	/**
	 * After this, obtainCredentials always throws on this instance, since the token can't be set
	 * again.
	 */
	public void invalidate() {
		_accessToken = null;
	}
}
