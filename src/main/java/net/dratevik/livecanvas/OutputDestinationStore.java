/*
 * Keeps one encrypted streaming-destination record per origin, user and kind in a private
 * SharedPreferences file. save validates the input, serializes it to JSON and seals it with
 * AES-GCM under a Keystore key made on first use; read reverses this, returning an empty
 * JSONObject when nothing is stored or decryption fails. The scope string is both the preference
 * key and the GCM additional data.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class OutputDestinationStore {
    static final String DOUYIN = "douyin";
    static final String CHANNELS = "channels";
    private static final String ALIAS = "livecanvas.native.output.v1";
    private final SharedPreferences preferences;

    OutputDestinationStore(Context context) {
        preferences = context.getSharedPreferences("native_output_v1", Context.MODE_PRIVATE);
    }

    /**
     * For example "o", "u" and "k" give "o:u:k".
     */
    private String scope(String origin, String user, String kind) {
        return origin + ":" + user + ":" + kind;
    }

    synchronized JSONObject read(String origin, String user, String kind) {
        String scoped = scope(origin, user, kind);
        String stored = preferences.getString(scoped, "");
        if (stored.isEmpty()) return new JSONObject();
        try {
            // The envelope is Base64 IV, colon, Base64 ciphertext; Base64 has no colon, and a
            // value lacking one fails on parts[1] and lands in the catch.
            String[] parts = stored.split(":", 2);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // Must match the AAD used in save, so an envelope moved under another key fails tag
            // verification.
            cipher.updateAAD(scoped.getBytes(StandardCharsets.UTF_8));
            String json = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
            return new JSONObject(json);
        } catch (Exception ex) {
            // Any failure deletes only this entry and answers as if nothing were saved.
            preferences.edit().remove(scoped).apply();
            return new JSONObject();
        }
    }

    synchronized void save(String origin, String user, String kind, String destination,
                           String url, String secret) {
        if (!DOUYIN.equals(destination) && !CHANNELS.equals(destination)) {
            throw new IllegalArgumentException("未知直播平台");
        }
        // A blank address and key together skip validation; otherwise an exception from resolve
        // aborts before anything is written.
        if (CHANNELS.equals(destination) && !(url.trim().isEmpty() && secret.trim().isEmpty())) {
            ChannelsDestination.resolve(url, secret);
        }
        String scoped = scope(origin, user, kind);
        // The other destination always stores an empty address and key, whatever was passed.
        JSONObject value = NativeApi.obj("kind", destination,
                "address", CHANNELS.equals(destination) ? url.trim() : "",
                "key", CHANNELS.equals(destination) ? secret.trim() : "");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is given, so the cipher generates a fresh one per save, read back through
            // getIV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(scoped.getBytes(StandardCharsets.UTF_8));
            String envelope = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
            // commit is synchronous and reports failure, so a lost write becomes an exception.
            if (!preferences.edit().putString(scoped, envelope).commit()) {
                throw new IllegalStateException("推流设置保存失败");
            }
        } catch (Exception ex) {
            // Also catches the commit failure above, so every failure reaches the caller as this
            // one exception.
            throw new IllegalStateException("推流设置保存失败，请重试");
        }
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }
}
