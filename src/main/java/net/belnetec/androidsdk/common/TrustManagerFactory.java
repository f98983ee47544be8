/*
 * Builds, on first request, the TrustManagers that HTTPS connections use, trusting one certificate
 * held inside the class in encrypted form. getTrustManagers caches the array in a static field, so
 * createKeyStore and createTrustManagers run only while that field is still null. createKeyStore
 * decrypts the stored string with a key made from cipherKey, Base64-decodes the result, parses it
 * as an X.509 certificate and puts it in an empty in-memory KeyStore. createTrustManagers then
 * initialises a factory of the platform's default algorithm with that store. Base64 and key errors
 * are rethrown unchecked, while certificate, key-store and I/O errors propagate as declared.
 */
package net.belnetec.androidsdk.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;

import net.belnetec.androidsdk.inapp.Base64;
import net.belnetec.androidsdk.inapp.Base64DecoderException;

/**
 * SSL通信（HTTPS）を実施する際に用いるTrustManagerを取得する。
 *
 */
class TrustManagerFactory {
    /**
     * Encrypted certificate text, read only by createKeyStore, which must decrypt it and then
     * Base64-decode it before the certificate can be parsed.
     */
    private final static String encryptedCertificate = "deraGWI5V3JAO7CTeGBVPBMueDz6mrPW/mfJ7u44Uu6fX8Ih7s/4M1zfgpZzY5rWnXOE3O3JqEKTpjp8wuW6Gh/cy54hnU839msoxQcgQ0O6NBzCMkPMJPjkFjbVM3/egC8mhIGhKT2uT4N+kedfAiKx27haPBNVipaOa07go4+a3t/grAiYlllAzYzVOqUQ7tI92TGpbrW90AD6hq9AytND7yiivJBVfGj/l5r1Z52bDp6WLgj3h9hFeDqUJg5HxCb9myFOFv5SRlc4tIkUNypnTuBYic7Qf2B42x9ZfSlaI3vGi402ZyvyOANdsdonmIDDPwxw4NhuSQGRTbFEt81YdQtnNQLmk/2dpX5wq1OCiG0YVidLo9KoPWAz5ZpjH9zLniGdTzf2ayjFByBDQ7o0HMIyQ8wk+OQWNtUzf96ALyaEgaEpPa5Pg36R518CIrHbuFo8E1WKlo5rTuCjj5re3+CsCJiWWUDNjNU6pRDu0j3ZMalutb3QAPqGr0DK00PvKKK8kFV8aP+XmvVnnZsOnpYuCPeH2EV4OpQmDkfEJv2bIU4W/lJGVzi0iRQ3KmdO4FiJztB/YHjbH1l9KVoje8aLjTZnK/I4A12x2id8F00fxlrhIdNJNJqQzBrLql+RncqZSWw/9ZGkcBjO7zGPM02TTCJDD0zXaUd0cDTmfIy7TMvtaHJtYPxQOd4PAA14Y+VxSFLvT/NewikIGUX4ZQ0jtEnDYLv/MajxjR7iu53fAVBvty6+SfffLDW+FP0njgXOn5F7X9vdFKjHYtO/dyqQMNqKgAwnRi5Wrv65f+otEJDWbNQd7Ly9xuUyK7MgJfJld3/jqt7pQzkG49Y8eelpWUDS/g+KhZIE4UFZstuh7ktPufJCCaYUVUZYieKWwyyTLAcluDy92+pCrsd3WZbu9wexWiF3yWayLUfAGVPaWi4jzhg0k6BoSyPAq6c0sskpjNzuDwws6nMIiQGt8c9gyiDeR7zwAHdLEpAXWVBSDDIZ2iAbMqsbYMAYOWSci+5KK6m2QCtMxvV/pXXZHiMAdLygH3ys8G1n3H547fRKbiUGcL9CRPbgIQOli+qaCmijNi45aTtp/Sp/3LLdQHbu/hifc7bWwodxP0Zjtg03uTaS67jgdvDH7YyLa8folQg47u0oyO5urh7KyNBIqrcPMjfcKUoM/0y6bdYB6AwRGTWozC6BEt/6SSLJTEKE6Arm/cWWbQCJlCuUVKk7FyB+s3dlr1bBVWefnbSFKihotsPDgoy8x8/jjHBjNyxG2v58Qp86/4JFgoym1hPnwszisJ1un8ETNGqlc6bSKR7tTkdwUNjHQyGpDQAa/7d/st4m9VTKHCdxDd44ilCczdys+QJ3VaWg+BuFXZMHYAmYX8gK4sJGf9d2BMi3gyTjzlqG/06qUEpSIlNVLG+AakX5GHELeGvtxDGnheUZEZm2Bzvn1ap29XQLr1A2AZxRilqdler+Cn9n/LoOAWKGzI5VMKUc4HHJ7MByp0TT1VPBfX/UMH+3r6DTC/Ll4nEuPKDZLvCpOSN8YgJcbcELGnnMCsN9md0z51AzbFVj7Jm3gGf6v77FDVJ0/mY+oke7yvEowatPZlH2r2fsgmWgsju4WHkVVl4AL9Ma17WbLpDi0f+Lz8t2PPUe77OBpMpO4fRRCelasyLVdRizfD3H7lzQv/x+tkeIH98iYF8rq4dDpvMrFw+Zja0BDgvnwmkMtTJ9nYckLKKxnM1UyAVjCTNjwDuyx4tLVy1dmKdwb8Vzlc88M9186v3gf/opVRkSqf5IkkIhi3pfMr2gbwwIp7s3iVDUDB2sva9HtMPNLT2hZkpfm9dSZFYvHJuDGmZrM7nlkrnseVhXwWE5N+Fihoj4N2pqM7aby6oDpkErNSCyPmKq2g1vMJvR/WQsLK4aZZuf1LwrBttoUTM1Ut/gYHvKL758Nnh8596uUcKCEK9dACbzVwfft30n7XHaXdvMsgJn57dEZb13fZVUB3CxX9jlqUcRfpCPdyyT4b9e4KJM/CUJmTEdLe1HaYANUghwYczPtU2V0SxoDXrGon4yGU5jSY38zLhdcgWfsraH9fhwh53JAZhMIC6HKGUr/QSRZ/z6xPXiuxyDhxNPCUkztP8es7F5kE9ragr5d5QUb4WytGtCRONT7yqvLD5fHZbyfbi4btrtGSOMpRTqN+KzUpRgObB2tckvN6J6XAgsj0r/s2dH3Uv1veivNzsw7yg9b5TuImHeop34QJQcbsOpv8nocYZqQyBHdq0xuJlKWURBE8NC3mAtWmhuskZJ08opxOQxTUVT253NXR5o5JG//EOPI+3OzrylSt24WpxTNO5MmdIhXDUtiwGe/vzTs5wtmKZqXbyg+Hr36brrsUYwBB+1rWgjhpapAZIcItKBgqR1yup5zRUCHq2AFQb0VORoNXVfNAMHtp77vAnoS1LdyCx/eg90MkKVxH5n5Shu43zDxaI11bmwOEvOQuIWh8H3YwdePxeQ+vxynoROJxwnsaO+smIOxAs0ENVkwQjGV3RmuXn8gIsIXHQpL6fDxAhsPQhhMS8MNeXxAvzF/q5cRlMkEbH1+cndPVZH5VYbCT3aNMVNqjRJ+APe4YMCWCPHHGWTyHYjhN7lKBfkqjzay8mQph5+u1V+xUikFdUihBJwz8HwNQ==";
    /**
     * Raw bytes passed to Cipher.GenerateKey to build the key for decrypting encryptedCertificate;
     * the two fields are used only together.
     */
    private final static byte[] cipherKey =
            {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Stays null until the first successful getTrustManagers call; if building throws, it remains
     * null and the next call repeats the whole build.
     */
    private static TrustManager[] _thrustManagers;

    /**
     * After the first success every call returns the same cached array, so all callers share one
     * set of TrustManager objects.
     */
    public static TrustManager[] getTrustManagers() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        if (_thrustManagers == null) {
            _thrustManagers = createTrustManagers(createKeyStore());
        }

        return _thrustManagers;
    }

    /**
     * 指定されたKeyStoreを用いてSSL通信時に用いるTrustManagerを生成する。
     *
     * @param keyStore 信頼する証明書を格納したKeyStore
     * @return TrustManager[]
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private static TrustManager[] createTrustManagers(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        // The algorithm name comes from the security configuration rather than being fixed here,
        // so the kind of manager follows the platform.
        String tmfAlgorithm = javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance(tmfAlgorithm);
        // Initialising with this KeyStore makes the resulting managers trust the entries in that
        // store instead of the platform's default trust store.
        tmf.init(keyStore);

        return tmf.getTrustManagers();
    }

    /**
     * 埋め込まれた証明書を復号し、それを信頼するKeyStoreを作成する。
     *
     * @return KeyStore
     * @throws CertificateException
     * @throws IOException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private static KeyStore createKeyStore() throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException {
        // load the certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = null;
        try
        {
            // Order matters: the string is decrypted first, and the decrypted text is then
            // Base64-decoded into the bytes the certificate parser reads.
            byte[] data = Base64.decode(Cipher.decrypt(encryptedCertificate, Cipher.GenerateKey(cipherKey)));
            caInput = new ByteArrayInputStream(data);
        }
        catch (Base64DecoderException e)
        {
            // Both checked failures are wrapped unchecked, so they leave getTrustManagers without
            // appearing in its throws clause.
            throw new RuntimeException(e);
        }
        catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        }

        Certificate ca;
        try {
            // caInput is never null here because both catch blocks rethrow; the finally still
            // closes it when parsing throws CertificateException.
            ca = cf.generateCertificate(caInput);
        } finally {
            caInput.close();
        }

        // create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream and password initialises an empty store; setCertificateEntry
        // throws KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        // The only trusted entry uses alias "ca"; setting another certificate under the same alias
        // would replace it.
        keyStore.setCertificateEntry("ca", ca);

        return keyStore;
    }
}
