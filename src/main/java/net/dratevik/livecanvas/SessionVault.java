/*
 * Holds session cookies as a JSON map of name to value and expiry, AES-GCM encrypted under a
 * Keystore key in a private SharedPreferences file. accept merges cookies from a response header
 * and rewrites the whole ciphertext, header renders the unexpired ones for a request, and clear
 * wipes both copies. Each synchronized method calls reload first, which decrypts only when the
 * stored string differs from the last one seen.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
    private static final String ALIAS = "livecanvas.native.session.v1";
    private final SharedPreferences preferences;
    /**
     * Each value holds "value" and "until" in epoch millis, Long.MAX_VALUE for cookies without
     * Max-Age.
     */
    private JSONObject cookies = new JSONObject();
    /**
     * Null at first, so the constructor's reload always reads the store, even when it is empty.
     */
    private String loadedCiphertext;

    SessionVault(Context context) {
        preferences = context.getSharedPreferences("native_session_v1", Context.MODE_PRIVATE);
        reload();
    }

    private void reload() {
        String encoded = preferences.getString("cookies", "");
        if (encoded.equals(loadedCiphertext)) return;
        // Reset first so a failed decrypt leaves an empty map.
        cookies = new JSONObject();
        try {
            if (!encoded.isEmpty()) {
                String[] parts = encoded.split(":", 2);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
                String value = new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
                cookies = new JSONObject(value);
            }
            loadedCiphertext = encoded;
        } catch (Exception ex) {
            // Drop the stored session when it cannot be decrypted.
            preferences.edit().clear().apply();
            // Matches the now-empty store so the next reload does not retry the decrypt.
            loadedCiphertext = "";
        }
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    synchronized void clear() {
        cookies = new JSONObject();
        // apply writes in the background but empties the in-memory preferences at once, so the
        // next reload reads an empty string and skips decryption.
        preferences.edit().clear().apply();
        loadedCiphertext = "";
    }

    synchronized String header() {
        reload();
        StringBuilder value = new StringBuilder();
        Iterator<String> names = cookies.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject item = cookies.optJSONObject(name);
            // Expired entries are skipped but kept in the map; an entry without "until" never
            // expires.
            if (item == null || item.optLong("until", Long.MAX_VALUE) < System.currentTimeMillis()) continue;
            if (value.length() > 0) value.append("; ");
            value.append(name).append('=').append(item.optString("value"));
        }
        return value.toString();
    }

    synchronized void accept(String header) {
        reload();
        try {
            // A malformed header makes parse throw before any entry changes.
            for (HttpCookie cookie : HttpCookie.parse(header)) {
                if (!cookie.getName().matches("[A-Za-z0-9_.-]+")) continue;
                String expected = URI.create("https://live.studio.example").getHost();
                String domain = cookie.getDomain();
                // A cookie without Domain is kept; with one, after dropping a leading dot, it must
                // equal the service host or be a parent of it.
                if (domain != null && !expected.equals(domain.replaceFirst("^\\.", ""))
                        && !expected.endsWith("." + domain.replaceFirst("^\\.", ""))) continue;
                if (cookie.getMaxAge() == 0) { cookies.remove(cookie.getName()); continue; }
                // A missing Max-Age is -1 in HttpCookie, so the cookie never expires; positive
                // ages cap at one year, e.g. 86400 gives now + 86,400,000 ms.
                long ttl = cookie.getMaxAge() < 0 ? Long.MAX_VALUE
                        : System.currentTimeMillis() + Math.min(cookie.getMaxAge(), 365L * 24 * 60 * 60) * 1000L;
                cookies.put(cookie.getName(), NativeApi.obj("value", cookie.getValue(), "until", ttl));
            }
            // The whole map is re-encrypted with a fresh IV on every call.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String encoded = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(cookies.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            preferences.edit().putString("cookies", encoded).apply();
            // Recording what was written lets the next reload skip decrypting it.
            loadedCiphertext = encoded;
        } catch (Exception ignored) {
            // On failure the stored session is left unchanged.
        }
    }
}
