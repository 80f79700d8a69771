/*
 * Saves and restores one scene history as a JSON record in a private SharedPreferences file, under
 * a key from NativeSceneHistoryScope.storageKey(userId, sceneId). A record holds a version, the
 * hashed binding, the save time and the exported state. Restoring succeeds only when the version
 * and the binding digest match, and then the state is handed to history.restoreState. Each save
 * also prunes other "h_" records, dropping malformed ones and evicting the oldest until the limits
 * fit. Failures return false or are swallowed.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists one validated, size-bounded history record per storage key. */
final class NativeSceneHistoryStore {
    /**
     * All three size limits are measured in UTF-8 bytes of the stored JSON string.
     */
    static final int MAX_RECORD_BYTES = 2 * 1024 * 1024;
    static final int MAX_TOTAL_BYTES = 12 * 1024 * 1024;
    static final int MAX_SCENES = 16;
    private static final int VERSION = 1;
    /**
     * Static, so every store instance in the process serialises its reads and its prune-and-write
     * steps.
     */
    private static final Object IO_LOCK = new Object();
    private final SharedPreferences prefs;
    private final String key;

    /**
     * prefs stays null unless the context is present and both ids are non-blank, or when opening
     * the file throws. load and save then do nothing.
     */
    NativeSceneHistoryStore(Context context, String userId, String sceneId) {
        key = NativeSceneHistoryScope.storageKey(userId, sceneId);
        SharedPreferences opened = null;
        if (context != null && userId != null && !userId.trim().isEmpty()
                && sceneId != null && !sceneId.trim().isEmpty()) {
            try {
                opened = context.getSharedPreferences("canvas-history-v1", Context.MODE_PRIVATE);
            } catch (RuntimeException ignored) {
                opened = null;
            }
        }
        prefs = opened;
    }

    boolean load(NativeSceneHistory history, String sceneId, String binding) {
        if (prefs == null || history == null || sceneId == null || binding == null) return false;
        synchronized (IO_LOCK) {
            try {
                String raw = prefs.getString(key, null);
                return restoreRecord(raw, history, sceneId, binding);
            } catch (RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Encoding and the size check happen outside the lock. A record that is too large is silently
     * not saved, and the previous record stays.
     */
    void save(NativeSceneHistory history, String binding) {
        if (prefs == null || history == null || binding == null) return;
        try {
            JSONObject state = history.exportState();
            if (state == null) return;
            String record = encodeRecord(state, binding, System.currentTimeMillis());
            if (record == null) return;
            synchronized (IO_LOCK) {
                SharedPreferences.Editor editor = prefs.edit();
                ArrayList<CachedRecord> others = new ArrayList<>();
                long totalBytes = byteLength(record);
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    String candidateKey = entry.getKey();
                    // The scene's own key is skipped because the new record replaces it and is
                    // never evicted.
                    if (!candidateKey.startsWith("h_") || candidateKey.equals(key)) continue;
                    CachedRecord cached = inspect(candidateKey, entry.getValue());
                    if (cached == null) {
                        editor.remove(candidateKey);
                        continue;
                    }
                    others.add(cached);
                    totalBytes += cached.bytes;
                }
                // Evict the oldest records until the scene count and byte budget fit.
                others.sort(Comparator.comparingLong(value -> value.updatedAt));
                // Example: with 16 other records, count starts at 17, so the oldest is removed.
                // The loop stops once there are at most 16 records and the total is within 12 MB.
                int count = others.size() + 1;
                for (CachedRecord cached : others) {
                    if (count <= MAX_SCENES && totalBytes <= MAX_TOTAL_BYTES) break;
                    editor.remove(cached.key);
                    count--;
                    totalBytes -= cached.bytes;
                }
                // The removals and the new record go through one editor; apply writes them
                // asynchronously.
                editor.putString(key, record).apply();
            }
        } catch (RuntimeException ignored) {
            // Saving is best effort.
        }
    }

    /**
     * Returns null for missing inputs, a non-positive time, or a result over MAX_RECORD_BYTES.
     * Only the SHA-256 hex of the binding is stored.
     */
    static String encodeRecord(JSONObject state, String binding, long updatedAt) {
        if (state == null || binding == null || updatedAt <= 0) return null;
        try {
            String encoded = new JSONObject()
                    .put("version", VERSION)
                    .put("binding", NativeSceneHistoryScope.digest(binding))
                    .put("updatedAt", updatedAt)
                    .put("state", state)
                    .toString();
            return encoded == null || byteLength(encoded) > MAX_RECORD_BYTES ? null : encoded;
        } catch (JSONException ignored) {
            return null;
        }
    }

    static boolean restoreRecord(String raw, NativeSceneHistory history, String sceneId, String binding) {
        if (raw == null || history == null || sceneId == null || binding == null) return false;
        // Oversized input is rejected before any JSON parsing.
        if (byteLength(raw) > MAX_RECORD_BYTES) return false;
        try {
            JSONObject stored = new JSONObject(raw);
            if (stored.getInt("version") != VERSION || stored.getLong("updatedAt") <= 0
                    || !NativeSceneHistoryScope.digest(binding).equals(stored.getString("binding"))) {
                return false;
            }
            return history.restoreState(stored.getJSONObject("state"), sceneId);
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null for anything that is not a well-formed record of this version with a 64-hex
     * binding; save removes such keys.
     */
    private static CachedRecord inspect(String candidateKey, Object raw) {
        if (!(raw instanceof String) || byteLength((String) raw) > MAX_RECORD_BYTES) return null;
        try {
            JSONObject stored = new JSONObject((String) raw);
            if (stored.getInt("version") != VERSION || stored.getLong("updatedAt") <= 0
                    || !(stored.opt("state") instanceof JSONObject)
                    || !stored.optString("binding").matches("[a-f0-9]{64}")) return null;
            return new CachedRecord(candidateKey, byteLength((String) raw), stored.getLong("updatedAt"));
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static int byteLength(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Key, size and save time of another scene's record; save sorts these by time to pick what to
     * evict and subtracts their sizes from the total.
     */
    private static final class CachedRecord {
        final String key;
        final int bytes;
        final long updatedAt;
        CachedRecord(String key, int bytes, long updatedAt) {
            this.key = key;
            this.bytes = bytes;
            this.updatedAt = updatedAt;
        }
    }
}
