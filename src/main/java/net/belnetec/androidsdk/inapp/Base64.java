package net.belnetec.androidsdk.inapp;

/**
 * Base64 decoding for the billing public key and purchase signatures. The platform's decoder
 * (android.util.Base64, present on every API level the app supports) does the work; it skips
 * line breaks and other whitespace.
 */
public class Base64
{
	public static byte[] decode(String s) throws Base64DecoderException
	{
		try {
			return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException("Bad Base64 input", e);
		}
	}
}
