package net.belnetec.androidsdk.common;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the text the SDK stores (accounts, device credentials) with a key made from device
 * data; the result is Base64 text.
 */
public final class Cipher {
    public static SecretKey GenerateKey(byte[] key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public static String encrypt(String text, SecretKey key) throws InvalidKeyException {
        byte[] data = run(javax.crypto.Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String text, SecretKey key) throws InvalidKeyException {
        return new String(run(javax.crypto.Cipher.DECRYPT_MODE, key, Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, SecretKey key, byte[] data) throws InvalidKeyException {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(key.getAlgorithm() + "/ECB/PKCS5Padding");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
