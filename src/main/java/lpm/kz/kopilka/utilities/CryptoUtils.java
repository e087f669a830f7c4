package lpm.kz.kopilka.utilities;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keeps the PIN encrypted with an RSA key pair in the Android keystore. Encrypting uses the public
 * key and needs no authentication; the private key decrypts only through a cipher unlocked by a
 * fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CryptoUtils {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "pinKey";
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final OAEPParameterSpec OAEP_SPEC = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    /**
     * Returns the Base64 cipher text, or null if encryption failed.
     */
    public static String encode(String input) {
        try {
            KeyStore keyStore = getKeyStore();
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                generateKeyPair();
            }
            PublicKey key = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
            // The keystore's own public key object carries the key's restrictions, so a plain copy
            // is used to encrypt.
            PublicKey unrestrictedKey = KeyFactory.getInstance(key.getAlgorithm())
                    .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, unrestrictedKey, OAEP_SPEC);
            return Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The cipher must come from an authenticated getCryptoObject(). Returns null on failure.
     */
    public static String decode(String encodedString, Cipher cipher) {
        try {
            return new String(cipher.doFinal(Base64.decode(encodedString, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A decrypting cipher waiting for fingerprint authentication. Null when there is no usable key,
     * e.g. after a new fingerprint was enrolled: the invalidated key is then deleted, so the next
     * encode makes a new pair.
     */
    public static FingerprintManagerCompat.CryptoObject getCryptoObject() {
        try {
            KeyStore keyStore = getKeyStore();
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(KEY_ALIAS, null), OAEP_SPEC);
                return new FingerprintManagerCompat.CryptoObject(cipher);
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static KeyStore getKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    private static void generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE);
        generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .build());
        generator.generateKeyPair();
    }
}
