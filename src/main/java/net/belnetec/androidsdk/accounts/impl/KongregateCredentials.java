/*
 * Holds a Kongregate user id and token from the caller; the id goes out as kongregate_data and the
 * token as kongregate_token.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class KongregateCredentials implements Credentials {
	String _userId;
	String _token;

	public KongregateCredentials(String uid, String token) {
		_userId = uid;
		_token = token;
	}

	/**
	 * Only the token decides validity, and invalidate clears only the token, so a null user id
	 * still counts as valid.
	 */
	public boolean isValid() {
		return _token != null;
	}

	public void setupCredentialsInRequestParams(JSONObject params) {
		try {
			params.put("kongregate_data", _userId);
			params.put("kongregate_token", _token);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	public void obtainCredentials() throws ServerSideException, IOException {
		if (_token == null)
			throw new ServerSideException("No Kongregate token", -1);
	}

	public void invalidate() {
		_token = null;
	}
}
