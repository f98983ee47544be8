/*
 * Checks Security.verifyPurchase with RSA key pairs generated when the class loads. A SHA1withRSA
 * signature over the UTF-8 data verifies only with the matching Base64 public key and the same
 * data. A missing, empty or malformed key, data or signature gives false rather than throwing.
 * KEYS, PUBLIC_KEY and sign are also used by InAppManagerTest to sign purchases the same way.
 */
package net.belnetec.androidsdk.inapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    /** A key pair of the test's own and its Base64 public key, as the store's key would be given to init. */
    static final KeyPair KEYS = keys();
    /**
     * Base64 of the public key in its standard X.509 encoding.
     */
    static final String PUBLIC_KEY = encode(KEYS.getPublic().getEncoded());

    /**
     * Signs the UTF-8 bytes of data with SHA1withRSA using the pair's private key and returns the
     * signature in Base64.
     */
    static String sign(KeyPair keys, String data) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(data.getBytes(StandardCharsets.UTF_8));
        return encode(s.sign());
    }

    @Test
    public void acceptsOnlyTheKeysOwnSignatureOfTheSameData() throws Exception {
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseToken\":\"t1\"}";
        String signature = sign(KEYS, data);
        assertTrue(Security.verifyPurchase(PUBLIC_KEY, data, signature));

        // Swapping only the token t1 for t2 is enough to break the signature.
        assertFalse("other data", Security.verifyPurchase(PUBLIC_KEY, data.replace("t1", "t2"), signature));
        // A fresh key pair fails in either role: as the verifying key, or as the signer of the
        // same data.
        assertFalse("other key", Security.verifyPurchase(encode(keys().getPublic().getEncoded()), data, signature));
        assertFalse("signature of another key", Security.verifyPurchase(PUBLIC_KEY, data, sign(keys(), data)));
    }

    @Test
    public void refusesMissingOrMalformedKeyDataOrSignature() throws Exception {
        String data = "{\"productId\":\"gems\"}";
        String signature = sign(KEYS, data);
        assertFalse(Security.verifyPurchase(null, data, signature));
        assertFalse(Security.verifyPurchase("", data, signature));
        assertFalse(Security.verifyPurchase("not a key!", data, signature));
        // This is valid Base64, but its bytes are not a key encoding.
        assertFalse(Security.verifyPurchase(encode("not a key".getBytes()), data, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, null, signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, "", signature));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, null));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, ""));
        // Not Base64 at all.
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, "%%%"));
        assertFalse(Security.verifyPurchase(PUBLIC_KEY, data, encode(new byte[256])));
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // Makes 1024-bit RSA pairs; every call to keys() returns a new, unrelated pair.
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exception so keys() can set the static KEYS field.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
