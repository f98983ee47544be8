/*
 * Contract for one sign-in method: prepare credential data, write it into a JSON request body, and
 * report or drop validity.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONObject;

public interface Credentials 
{
	void obtainCredentials() throws ServerSideException, IOException;
	void setupCredentialsInRequestParams(JSONObject requestBody);
	boolean isValid();
	void invalidate(); 
}
