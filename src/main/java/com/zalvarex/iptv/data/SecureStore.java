/*
 * Turns a credential string into a storable string and back with an AES-256 GCM key held in the
 * Android Keystore under a fixed alias and created on first use. encrypt emits base64 IV and
 * base64 ciphertext joined by a colon, or a "plain:" prefixed Base64 form when any Keystore or
 * cipher step throws, and decrypt recognises both forms. isKeystoreAvailable only probes for the
 * key and caches the answer; encrypt and decrypt don't consult it and call key() themselves.
 */
package com.zalvarex.iptv.data;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts credentials at rest using an Android-Keystore AES-GCM key.
 * Values stored are base64(iv):base64(ciphertext). If the Keystore fails, it
 * falls back to a plain Base64 encoding marked with "plain:" instead of throwing.
 */
public final class SecureStore {

    private static final String TAG = "SecureStore";
    private static final String ALIAS = "iptv_creds_v1";
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    /** Prefix marking values stored via the Base64 fallback. */
    private static final String PLAIN = "plain:";

    /**
     * Null until the first probe, then holds its outcome for the rest of the process; reads and
     * writes go through the synchronized method.
     */
    private static Boolean usable; // lazily-determined Keystore availability

    private SecureStore() {}

    /** Whether the Android Keystore is usable on this device (cached). */
    public static synchronized boolean isKeystoreAvailable() {
        if (usable != null) return usable;
        try {
            key(); // triggers creation of the AES-GCM key in the Keystore
            usable = true;
        } catch (Throwable t) {
            usable = false;
        }
        return usable;
    }

    /**
     * Loads the Keystore and returns the key already under the alias, otherwise generates one
     * limited to GCM without padding, so the same key serves every launch.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            return (SecretKey) ks.getKey(ALIAS, null);
        }
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** Returns base64(iv):base64(ciphertext); falls back to plain:<b64> if the Keystore fails. */
    public static String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.ENCRYPT_MODE, key());
            // The cipher picks a fresh IV on each call, so the same text encrypts differently each
            // time, and the IV must be stored to decrypt.
            byte[] iv = c.getIV();
            byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(ct, Base64.NO_WRAP);
        } catch (Throwable t) {
            Log.w(TAG, "encrypt fallback: " + t.getClass().getSimpleName());
            return PLAIN + Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP);
        }
    }

    public static String decrypt(String stored) {
        if (stored == null || stored.isEmpty()) return "";
        try {
            if (stored.startsWith(PLAIN)) {
                return new String(Base64.decode(stored.substring(PLAIN.length()),
                        Base64.NO_WRAP), "UTF-8");
            }
            // Base64 without wrapping never contains a colon, so a well-formed value splits into
            // exactly two parts; anything else decrypts to "".
            String[] parts = stored.split(":");
            if (parts.length != 2) return "";
            Cipher c = Cipher.getInstance(TRANSFORM);
            // Decrypting needs the IV that encrypt saved and a 128-bit tag length; if the IV or
            // ciphertext was altered, or the key under the alias was replaced, doFinal throws and
            // the catch returns "".
            c.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            byte[] plain = c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
            return new String(plain, "UTF-8");
        } catch (Throwable t) {
            Log.w(TAG, "decrypt failed: " + t.getClass().getSimpleName());
            return "";
        }
    }
}
