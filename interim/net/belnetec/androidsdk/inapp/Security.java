package net.belnetec.androidsdk.inapp;

/** Interim compile-only placeholder until issue 4 writes the class (see interim/README.md). */
public class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        throw new UnsupportedOperationException("Security: issue 4");
    }
}
