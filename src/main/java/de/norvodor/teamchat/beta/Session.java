/*
 * Keeps the login cookie encrypted at rest and cached in memory. The same preferences file also
 * holds the recorded push token and the last chosen channel. saveCookie encrypts with an AES-GCM
 * key held in the Android Keystore and stores the IV and ciphertext as Base64. cookie decrypts
 * once and then serves the cached value until clear or the next save. The cookie methods are
 * synchronized on the class, so the cache fields and stored entries change together.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Session {
    private static final String PREFS = "session";
    private static final String ALIAS = "teamchat_session";
    /**
     * While loaded is true this value is authoritative, even when it is null.
     */
    private static String cachedCookie;
    private static boolean loaded;

    private Session() {
    }

    /**
     * Non-exportable AES key in the Android Keystore, created on first use.
     */
    private static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must run before the keystore can be queried.
        keys.load(null);
        if (keys.containsAlias(ALIAS)) {
            // The existing key is reused; a newly generated key could not decrypt the stored
            // cookie.
            return (SecretKey) keys.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void saveCookie(Context context, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore creates a fresh one for this encryption; it is read
            // back with getIV and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            prefs(context).edit()
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("cookie", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .apply();
            // apply writes in the background, so the cache is set here for cookie() to see the new
            // value at once.
            cachedCookie = value;
            loaded = true;
        } catch (Exception ignored) {
            // Store nothing instead of falling back to a recoverable value.
            clear(context);
        }
    }

    public static synchronized String cookie(Context context) {
        if (loaded) {
            return cachedCookie;
        }
        SharedPreferences prefs = prefs(context);
        String iv = prefs.getString("iv", null);
        String encrypted = prefs.getString("cookie", null);
        // With either part missing there is no session, and loaded stops later calls from reading
        // preferences again.
        if (iv == null || encrypted == null) {
            loaded = true;
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag is checked during doFinal, so altered or mismatched data throws
            // instead of yielding text.
            cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            cachedCookie = new String(cipher.doFinal(
                Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            loaded = true;
            return cachedCookie;
        } catch (Exception ignored) {
            // Undecryptable data counts as no session.
            return null;
        }
    }

    public static synchronized void clear(Context context) {
        cachedCookie = null;
        loaded = true;
        Images.clear();
        Videos.clear(context);
        // Dropping fcm_registered makes Push.send post the token again after the next login.
        prefs(context).edit().remove("iv").remove("cookie").remove("fcm_registered").apply();
    }

    public static void setFcmRegistered(Context context, String token) {
        prefs(context).edit().putString("fcm_registered", token).apply();
    }

    public static String fcmRegistered(Context context) {
        return prefs(context).getString("fcm_registered", null);
    }

    /** Persists the last selected channel. */
    public static void setChannel(Context context, String channel) {
        prefs(context).edit().putString("channel", channel).apply();
    }

    /**
     * Returns the given channel if the session lists it, otherwise the
     * default channel if listed, and finally the first listed channel.
     */
    public static String validChannel(JSONObject session, String last) {
        JSONArray list = session.optJSONArray("channels");
        Set<String> ids = new LinkedHashSet<>();
        // Entries that are not objects or lack an id are skipped, and duplicate ids collapse. For
        // channels "a" and "b" with last "x" and default "b", the result is "b"; with no default
        // it is "a".
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject channel = list.optJSONObject(i);
            if (channel != null && !channel.optString("id").isEmpty()) {
                ids.add(channel.optString("id"));
            }
        }
        if (last != null && ids.contains(last)) {
            return last;
        }
        // A JSON null default is treated as absent rather than read as text.
        String fallback = session.isNull("default_channel") ? null
            : session.optString("default_channel", null);
        if (fallback != null && ids.contains(fallback)) {
            return fallback;
        }
        // The LinkedHashSet keeps the array's order, so this is the first listed channel with an id.
        return ids.isEmpty() ? null : ids.iterator().next();
    }

    public static String channel(Context context) {
        // Falls back to "general" when nothing is stored. The value is not checked against the
        // channel list here; validChannel does that.
        return prefs(context).getString("channel", "general");
    }
}
