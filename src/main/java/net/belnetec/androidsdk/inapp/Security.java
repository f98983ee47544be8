package net.belnetec.androidsdk.inapp;

import android.text.TextUtils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import net.belnetec.androidsdk.common.Log;

/**
 * Checks the store's signature of purchase data: an RSA signature (SHA1withRSA) over the purchase
 * JSON, verified with the app's Base64-encoded X.509 public key given to InAppManager.init.
 */
public class Security
{
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * True only when signature is a valid signature of signedData under base64PublicKey; a missing
	 * or malformed key, data or signature gives false.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e("Purchase verification failed: missing key, data or signature");
			return false;
		}

		try {
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
					.generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature))) {
				Log.e("Purchase signature verification failed");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("Purchase verification failed", e);
			return false;
		}
	}
}
