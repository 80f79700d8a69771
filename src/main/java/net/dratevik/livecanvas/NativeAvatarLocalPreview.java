/*
 * Decides whether an avatar record, or a cached copy record, points at one of two fixed catalog
 * presenter videos, and if so maps it to a single bundled asset URI. sourceCatalog parses an https
 * URL and matches its raw path against two fixed suffixes. exactSource, resolve and originalCopy
 * all build on it. format hands back fixed packed-alpha dimensions, but only for that bundled URI.
 * Each lookup returns "" rather than throwing for input that doesn't match; format is the one
 * method that throws.
 */
package net.dratevik.livecanvas;

import java.net.URI;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarLocalPreview {
    static final String CATALOG = "template-jade-lowbun-sd25-v1-20261021";
    static final String FULL_CATALOG = "template-jade-lowbun-sd25-full15-v1-20261021";
    static final String URI = "asset:///avatar-previews/"
            + "jade-lowbun-sd25-rim03-native24-sbs-with-original-aac-v1.mp4";
    static final String ASSET = "avatar-previews/"
            + "jade-lowbun-sd25-rim03-native24-sbs-with-original-aac-v1.mp4";
    static final String SOURCE_SHA =
            "1c8e633150da5a3bde21533c20628423d46ade29af3f0ac617c1913647ea70a8";
    private static final String SUFFIX = "/_stock-catalog/" + CATALOG
            + "/presenter-" + SOURCE_SHA + ".mp4";

    static boolean trustedUri(String value) {
        return URI.equals(value);
    }

    /**
     * Accepts only the exact URI constant, so callers should pass a value obtained from resolve or
     * originalCopy. The 720x1280 display inside a 1440x1280 encoded frame equals what
     * NativeAvatarMatteProfile.packedAlpha accepts.
     */
    static NativeAvatarMatteProfile.PackedAlpha format(String uri) {
        if (!trustedUri(uri)) throw new IllegalArgumentException(
                "Unknown local paired preview");
        return new NativeAvatarMatteProfile.PackedAlpha(
                720, 1280, 1440, 1280);
    }

    static String sourceCatalog(String value) {
        // Leading or trailing whitespace is refused rather than trimmed, so only the literal value
        // can match.
        if (value == null || !value.equals(value.trim())) return "";
        try {
            URI source = java.net.URI.create(value);
            String path = source.getRawPath();
            // The query string is never inspected, since only the path is compared. Dot segments
            // are refused so that a path reaching a suffix through "/../" cannot match.
            if (!"https".equals(source.getScheme())
                    || source.getHost() == null
                    || source.getUserInfo() != null
                    || source.getFragment() != null
                    || path == null
                    || path.contains("/../") || path.contains("/./")) {
                return "";
            }
            if (path.endsWith(SUFFIX)) return CATALOG;
            return path.endsWith("/_stock-catalog/" + FULL_CATALOG
                    + "/presenter-" + SOURCE_SHA + ".mp4")
                    ? FULL_CATALOG : "";
        } catch (IllegalArgumentException ignored) {
            // URI.create throws IllegalArgumentException on malformed syntax.
            return "";
        }
    }

    static boolean exactSource(String value) {
        return !sourceCatalog(value).isEmpty();
    }

    static String resolve(JSONObject record, boolean paired) {
        if (record == null) return "";
        if (paired) {
            String id = record.optString("id");
            // The id and the catalog named by previewUrl must agree. A CATALOG id with a
            // FULL_CATALOG preview URL gives "".
            if ((CATALOG.equals(id) || FULL_CATALOG.equals(id))
                    && id.equals(sourceCatalog(
                    record.optString("previewUrl")))) return URI;
            return "";
        }
        // The green-screen flag must be a real Boolean true, so the string "true" fails. The id
        // must be "stock-" followed by 32 lowercase hex characters. Either catalog suffix is
        // accepted here.
        return "stock".equals(record.opt("sourceType"))
                && "ready".equals(record.opt("status"))
                && record.optString("id").matches("stock-[a-f0-9]{32}")
                && !record.optString("activeVersionId").isEmpty()
                && Boolean.TRUE.equals(
                record.opt("activeVersionGreenScreenReady"))
                && exactSource(record.optString("activeVersionSourceVideoUrl"))
                ? URI : "";
    }

    static String originalCopy(JSONObject preview, String workspace,
                               String avatar,
                               Map<String, ?> records) {
        if (preview == null || records == null || workspace == null
                || workspace.isEmpty() || avatar == null
                || !avatar.matches("stock-[a-f0-9]{32}")
                || !"video".equals(preview.opt("kind"))
                || preview.optString("id").isEmpty()
                || preview.optString("url").isEmpty()) return "";
        // Records are keyed "workspace:avatar:version" and hold JSON strings. A key that is only
        // the prefix, or a value that isn't a String, is skipped.
        String prefix = workspace + ':' + avatar + ':';
        for (Map.Entry<String, ?> entry : records.entrySet()) {
            if (!entry.getKey().startsWith(prefix)
                    || entry.getKey().length() == prefix.length()
                    || !(entry.getValue() instanceof String)) continue;
            try {
                JSONObject record = new JSONObject((String) entry.getValue());
                // The key must end with the record's own version, so a record stored under ":v2"
                // that claims version "v1" is rejected. examplePath must be missing or empty.
                // Malformed JSON only skips that entry.
                if (entry.getKey().equals(prefix + record.optString("version"))
                        && !record.optString("version").isEmpty()
                        && preview.getString("id").equals(record.opt("id"))
                        && preview.getString("url").equals(record.opt("url"))
                        && "".equals(record.optString("examplePath"))
                        && Boolean.TRUE.equals(record.opt("greenSource"))
                        && exactSource(record.optString("source"))) return URI;
            } catch (JSONException ignored) {
            }
        }
        return "";
    }

    private NativeAvatarLocalPreview() {}
}
