/*
 * Keeps one process-wide device identity, a UUID plus a token, that request code adds to backend
 * calls. The constructor tries to load it from shared preferences, where it is stored as JSON
 * encrypted with a DES key. Both the preference key and the cipher key come from the device's
 * ANDROID_ID, so the record is found and decrypted only under the same id. If nothing usable was
 * loaded, obtainCredentials fetches a new pair with an unauthenticated POST and saves it.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import net.belnetec.androidsdk.common.Cipher;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCredentials implements Credentials {
	private static DeviceCredentials _instance;
	private static Object _lock = new Object();
	final Context _context;
	
	// Keys used in the locally stored encrypted credentials
	private static final String kUid = "3a1af3df";
	private static final String kToken = "cb4646bf";

	UUID _uid;
	String _token;
	
	/**
	 * Creates the single instance lazily under _lock from the application context, so the first
	 * call reads and decrypts preferences on the calling thread.
	 */
	public static DeviceCredentials instance() {
		synchronized (_lock) {
			if (_instance == null)
				_instance = new DeviceCredentials(CurrentContextStorage.getAppContext());
		}
		return _instance;
	}

	private DeviceCredentials(Context context) {
		_context = context;
		loadCredentials(this, context);
	}

	public boolean isValid() {
		return _uid != null;
	}

	/**
	 * Throws AssertionError when no uid is held, so obtainCredentials must succeed first; the
	 * token goes under device_token and the uid string under device_data.
	 */
	public void setupCredentialsInRequestParams(JSONObject params) {
		if (!isValid())
			throw new AssertionError("Device credentials is invalid!");

        try {
            params.put("device_token", _token);
            params.put("device_data", _uid.toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
	}

	/**
	 * Returns at once when a uid is held, so a stored or earlier fetched pair is reused. The
	 * response body must be a JSON object with uid and token; a body that fails to parse is logged
	 * in full and rethrown as ServerSideException.
	 */
	public void obtainCredentials() throws ServerSideException, IOException {
		if (isValid())
			return;
		try {
			HttpUriRequest request = HttpHelper.requestPost(ClientConfig.getCredentialsUrl(), null);
			HttpHelper.Response response = HttpHelper.sendRequestNoAuth(-1, request);
			try {
				JSONObject json = new JSONObject(response.Data);
				_uid = JsonHelper.getUuid(json, "uid");
				Log.fd("Device uid obtained: %s", _uid);
				_token = json.getString("token");
				saveCredentials(this, _context);
			} catch (JSONException e) {
				Log.fe("%s: %s", e.getLocalizedMessage(), response.Data);
				throw new ServerSideException("Bad json received from backend", e);			
			}
		} catch (ServerSideException e) {
			Log.fe("Obtain credentials failed: %s", e.getLocalizedMessage());
			throw e;
		} catch (IOException e) {
			Log.fe("Obtain credentials failed: %s", e.getLocalizedMessage());
			throw e;
		}
	}

	/**
	 * Clears memory only; the encrypted record stays in preferences, and the next
	 * obtainCredentials fetches a new pair and overwrites it.
	 */
	public void invalidate() {
		_uid = null;
		_token = null;
	}
	
	public UUID getUid() {
		return _uid;
	}
	
	/**
	 * Returns true only when a record exists, decrypts and parses. A JSON error is logged and
	 * yields false with the fields unchanged; any other failure, such as in decryption, is
	 * rethrown unchecked.
	 */
	private static boolean loadCredentials(DeviceCredentials cred, Context context) {
		SharedPreferences prefs = ClientConfig.getSharedPrefs(context);
		String encryptedData = prefs.getString(credentialsStorageKey(context), null);
	
		if (encryptedData != null) {
			try {
				String json = Cipher.decrypt(encryptedData, credentialsCipherKey(context));
				JSONObject obj = new JSONObject(json);
				cred._uid = JsonHelper.getUuid(obj, kUid);
				cred._token = obj.getString(kToken);
				return true;
			} catch (JSONException e) {
				Log.fe("Error while reading credentials: %s", e.getMessage());
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
		return false;
	}
	
	private static void saveCredentials(DeviceCredentials creds, Context context) {
		try {
			JSONObject json = new JSONObject();
			json.put(kUid, creds._uid);
			json.put(kToken, creds._token);

			SharedPreferences.Editor prefs = ClientConfig.getSharedPrefs(context).edit();
			prefs.putString(credentialsStorageKey(context), Cipher.encrypt(json.toString(), credentialsCipherKey(context)));
			// apply updates the in-memory preferences at once and writes them to disk in the
			// background.
			prefs.apply();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	private static String credentialsStorageKey(Context context) {
		try {
			String device = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// Name-based UUID of the ANDROID_ID string, used as the preference key for the record.
			return UUID.nameUUIDFromBytes(device.getBytes("UTF8")).toString();
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
	
	private static SecretKey credentialsCipherKey(Context context) {
		try {
			String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			MessageDigest mdigest = MessageDigest.getInstance("MD5");
			// The MD5 digest gives 16 bytes, and DESKeySpec takes the first 8 as the key.
			byte[] dig = mdigest.digest(android_id.getBytes("UTF8"));
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			return skf.generateSecret(new DESKeySpec(dig));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
