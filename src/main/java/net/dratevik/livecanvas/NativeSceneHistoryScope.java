/*
 * Derives the strings that scope locally stored history. storageKey hashes two identifiers into an
 * "h_" key made of SHA-256 hex. binding serialises a canonical subset of the default fields.
 * digest is also used by the history store, which keeps only the hashed binding and compares
 * against it.
 */
package net.dratevik.livecanvas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hashed storage keys and scene bindings for local history. */
final class NativeSceneHistoryScope {
    private NativeSceneHistoryScope() {}

    /**
     * Length prefixes keep the joined text unambiguous. For example, ("ab","c") gives "2:ab1:c"
     * and ("a","bc") gives "1:a2:bc", so the two pairs hash differently. null is treated as empty.
     */
    static String storageKey(String sceneId, String binding) {
        String scene = sceneId == null ? "" : sceneId;
        String bound = binding == null ? "" : binding;
        return "h_" + digest(scene.length() + ":" + scene + bound.length() + ":" + bound);
    }

    static String binding(JSONObject defaults) {
        JSONObject source = defaults == null ? new JSONObject() : defaults;
        try {
            JSONObject stable = new JSONObject();
            String[] scalarKeys = {"id", "avatarId", "voiceId", "outputMode"};
            for (String key : scalarKeys) {
                // Missing and null keys both become "", and values are trimmed, so whitespace
                // alone does not change the binding.
                Object value = source.isNull(key) ? "" : source.optString(key, "").trim();
                stable.put(key, value);
            }
            stable.put("productIds", normalizedProducts(source.opt("productIds")));
            return NativeSceneSnapshot.of("", stable);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters;
            // the store validates this form.
            for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * A string is first parsed as a JSON array. If parsing fails, the trimmed text itself is
     * returned. In an array, null and blank strings are dropped, strings are trimmed and
     * deduplicated in order, and other items are kept as they are. Example: [" a","a",null,"",7]
     * becomes ["a",7].
     */
    private static Object normalizedProducts(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) return new JSONArray();
        if (value instanceof String) {
            String text = (String) value;
            if (text.trim().isEmpty()) return new JSONArray();
            try {
                value = new JSONArray(text);
            } catch (JSONException ignored) {
                return text.trim();
            }
        }
        if (!(value instanceof JSONArray)) return value;
        JSONArray source = (JSONArray) value;
        JSONArray normalized = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < source.length(); i++) {
            Object item = source.get(i);
            if (item == JSONObject.NULL) continue;
            if (item instanceof String) {
                String id = ((String) item).trim();
                if (!id.isEmpty() && seen.add(id)) normalized.put(id);
            } else normalized.put(item);
        }
        return normalized;
    }
}
