/*
 * Picks a matte profile name from avatar JSON metadata and maps profile names to integer modes.
 * live applies a fixed priority: an exact packed-alpha matte first, then a refusal when packed
 * alpha was requested but doesn't match, then a verified green mixture, then the
 * avatarMatteProfile field. originalPreview separately checks a stock detail and version pair
 * against fixed license values before granting SILVER_V3. PackedAlpha holds fixed frame dimensions
 * and checks a decoder's reported output against them.
 */
package net.dratevik.livecanvas;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarMatteProfile {
    static final String OLD_SILVER = "silverman_green_v1";
    static final String SILVER_V3 = "silver_tea_green_v3";
    static final String STOCK_GREEN_MIXTURE = "stock_green_mixture_v1";
    static final String PACKED_ALPHA = "stock_alpha_sbs_v1";
    private static final String CATALOG =
            "template-silver-tea-green-v3-20261017";
    private static final String CODE =
            "template-live-scene-silverman-tea-20261011-green-v3";
    private static final String SNAPSHOT =
            "90b9938e1a50186606ff390124918bec07edd8f424db4797bdc559f5bf592015";
    private static final String VIDEO_SUFFIX = "/_stock-catalog/" + CATALOG
            + "/presenter-bde5d19aacd9b4e9d33bcf0333a2bcd82c9934fd3c23b2c52626d17a10dbbcfa.mp4";

    /**
     * Null and unknown names give 0, and the four constants give 1 to 4 in declaration order.
     */
    static int mode(String profile) {
        if (OLD_SILVER.equals(profile)) return 1;
        if (SILVER_V3.equals(profile)) return 2;
        if (STOCK_GREEN_MIXTURE.equals(profile)) return 3;
        if (PACKED_ALPHA.equals(profile)) return 4;
        return 0;
    }

    static String live(JSONObject data) {
        if (packedAlpha(data) != null) return PACKED_ALPHA;
        // An inexact packed request returns "" here, before the profile field is read. For
        // example, frameRate 30 disables matting instead of falling back to a silver profile.
        if (packedAlphaRequested(data)) return "";
        // A verified green mixture matte wins over the profile field.
        if (verifiedGreenMixture(data == null
                ? null : data.opt("avatarMatte"))) return STOCK_GREEN_MIXTURE;
        // Only the two silver names are honoured from this field. STOCK_GREEN_MIXTURE or
        // PACKED_ALPHA written here gives "" because those need verified metadata.
        Object value = data == null ? null : data.opt("avatarMatteProfile");
        return value instanceof String
                && (OLD_SILVER.equals(value) || SILVER_V3.equals(value))
                ? (String) value : "";
    }

    static boolean packedAlphaRequested(JSONObject data) {
        JSONObject metadata = data == null ? null
                : data.optJSONObject("avatarMatte");
        // A packed or version-2 matte is never treated as a plain green
        // source; it is only usable when it matches the packed format exactly.
        return metadata != null && ("rgb_alpha_sbs".equals(metadata.opt("encoding"))
                || Integer.valueOf(2).equals(metadata.opt("version"))
                || Long.valueOf(2L).equals(metadata.opt("version")));
    }

    static PackedAlpha packedAlpha(JSONObject data) {
        JSONObject metadata = data == null
                ? null : data.optJSONObject("avatarMatte");
        // Length 12 means exactly the twelve keys checked below, so any extra key rejects the
        // matte. Hashes must be 64 lowercase hex characters, so uppercase fails.
        if (metadata == null || metadata.length() != 12
                || !integer(metadata.opt("version"), 2)
                || !"rgb_alpha_sbs".equals(metadata.opt("encoding"))
                || !"rgb_left_alpha_right".equals(metadata.opt("layout"))
                || !"straight".equals(metadata.opt("alphaMode"))
                || !integer(metadata.opt("displayWidth"), 720)
                || !integer(metadata.opt("displayHeight"), 1280)
                || !integer(metadata.opt("encodedWidth"), 1440)
                || !integer(metadata.opt("encodedHeight"), 1280)
                || !integer(metadata.opt("frameRate"), 25)
                || !hash(metadata.opt("sourceSha256"))
                || !hash(metadata.opt("foregroundSha256"))
                || !hash(metadata.opt("alphaSha256"))) return null;
        // The dimensions are constants equal to the ones just checked, not values read back from
        // metadata.
        return new PackedAlpha(720, 1280, 1440, 1280);
    }

    private static boolean integer(Object value, int expected) {
        return Integer.valueOf(expected).equals(value)
                || Long.valueOf(expected).equals(value);
    }

    private static boolean hash(Object value) {
        return value instanceof String
                && ((String) value).matches("[a-f0-9]{64}");
    }

    /**
     * Unlike packedAlpha, no key count is enforced here, so extra keys are allowed.
     */
    private static boolean verifiedGreenMixture(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject metadata = (JSONObject) value;
        Object version = metadata.opt("version");
        Object hash = metadata.opt("sourceSha256");
        return (Integer.valueOf(1).equals(version)
                || Long.valueOf(1L).equals(version))
                && "foreground_over_chroma".equals(metadata.opt("encoding"))
                && "#00FF00".equals(metadata.opt("chromaColor"))
                && STOCK_GREEN_MIXTURE.equals(metadata.opt("recovery"))
                && hash instanceof String
                && ((String) hash).matches("[a-f0-9]{64}");
    }

    static String originalPreview(JSONObject detail, JSONObject version) {
        // Detail and version must agree on avatar id, workspace id and the active version id, and
        // all three must be non-empty.
        if (detail == null || version == null
                || !"stock".equals(detail.optString("sourceType"))
                || !"ready".equals(detail.optString("status"))
                || !detail.optString("id").matches("stock-[a-f0-9]{32}")
                || !detail.optString("id").equals(version.optString("avatarId"))
                || detail.optString("workspaceId").isEmpty()
                || !detail.optString("workspaceId")
                .equals(version.optString("workspaceId"))
                || detail.optString("activeVersionId").isEmpty()
                || !detail.optString("activeVersionId")
                .equals(version.optString("id"))) return "";
        // The metadata may be an embedded object or a JSON string. An unparseable string becomes
        // null and gives "".
        JSONObject metadata = toJsonObject(version.opt("metadata"));
        JSONObject license = metadata == null ? null
                : metadata.optJSONObject("stockLicense");
        if (metadata == null || license == null
                || !"platform_catalog".equals(metadata.optString("mediaOwnership"))
                || !Boolean.TRUE.equals(metadata.opt("greenScreenReady"))
                || !CATALOG.equals(license.opt("catalogId"))
                || !CODE.equals(license.opt("catalogCode"))
                || !SNAPSHOT.equals(license.opt("sourceSnapshotHash"))) return "";
        String value = version.optString("sourceVideoUrl");
        // Whitespace-padded URLs are refused instead of trimmed.
        if (!value.equals(value.trim())) return "";
        try {
            URI source = URI.create(value);
            return "https".equals(source.getScheme()) && source.getHost() != null
                    && source.getUserInfo() == null && source.getFragment() == null
                    && source.getPath().endsWith(VIDEO_SUFFIX)
                    ? SILVER_V3 : "";
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    private static JSONObject toJsonObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        try {
            if (value instanceof String) return new JSONObject((String) value);
        } catch (JSONException ignored) {
        }
        return null;
    }

    private NativeAvatarMatteProfile() {}

    /**
     * Holds the side-by-side layout's sizes. The encoded width is twice the display width, with
     * the same height.
     */
    static final class PackedAlpha {
        final int displayWidth;
        final int displayHeight;
        final int encodedWidth;
        final int encodedHeight;
        PackedAlpha(int displayWidth, int displayHeight,
                    int encodedWidth, int encodedHeight) {
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.encodedWidth = encodedWidth;
            this.encodedHeight = encodedHeight;
        }
        float displayAspect() {
            // Example: 720 / 1280 gives 0.5625.
            return (float) displayWidth / displayHeight;
        }
        /**
         * Requires the exact encoded size and square pixels within 0.0001. A 1440x1280 frame at
         * 1.0 passes, 720x1280 fails, and a NaN aspect fails.
         */
        boolean matchesDecoder(int width, int height, float pixelAspectRatio) {
            return width == encodedWidth && height == encodedHeight
                    && Float.isFinite(pixelAspectRatio)
                    && Math.abs(pixelAspectRatio - 1f) < .0001f;
        }
    }
}
