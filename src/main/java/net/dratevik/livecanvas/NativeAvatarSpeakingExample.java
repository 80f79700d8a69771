/*
 * Picks a bundled speaking-example video and label for an avatar from the stock-license record in
 * its metadata. resolve reads that metadata from a media object's settings. resolveDetail first
 * cross-checks an avatar summary against its fetched detail and the single matching active
 * version, then passes that version's metadata on. Both feed fromMetadata, and every rejection,
 * malformed value or unrecognised license yields an empty JSONObject rather than null.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarSpeakingExample {
    /**
     * Each catalog id is paired with a snapshot hash, and a license matches only when both its
     * catalogId and its sourceSnapshotHash equal one pair.
     */
    private static final String BRAND_ID = "template-live-brand-poster-r4-v1";
    private static final String BRAND_SNAPSHOT = "29e668f1e4c5edc72bb6c6c299495166c5486be677ae2269d5e165461569ed13";
    private static final String LIVING_ID = "template-live-living-room-real-v1";
    private static final String LIVING_SNAPSHOT = "fe3406ee0ad0fae1bf1c607fe89a9724f94f2588833ba6e735f7419015f70b70";
    private static final String UNIVERSAL_ID = "template-live-universal-v1-fabe67ac";
    private static final String UNIVERSAL_SNAPSHOT =
            "aa3b88533ea714032c37ddce487abcb1960f80b7823553ea549f87e95dc5cf49";

    /**
     * settings may be a nested object or a JSON string; an unparsable or other-typed value becomes
     * null, which fromMetadata turns into an empty result.
     */
    static JSONObject resolve(JSONObject currentAvatarMedia) {
        JSONObject metadata = currentAvatarMedia == null ? null : object(
                currentAvatarMedia.opt("settings"));
        return fromMetadata(metadata);
    }

    static JSONObject resolveDetail(JSONObject avatar, JSONObject detail) {
        if (avatar == null || detail == null) {
            return new JSONObject();
        }
        String avatarId = text(avatar.opt("id"));
        String versionId = text(avatar.opt("activeVersionId"));
        String workspaceId = text(avatar.opt("workspaceId"));
        String summarySourceVideoUrl = text(avatar.opt("activeVersionSourceVideoUrl"));
        // text() maps missing, padded or "null" strings to "", so the emptiness checks also reject
        // those; ids must agree between summary and detail, and both records must be ready and
        // carry no deletedAt value.
        if (avatarId.isEmpty()
                || versionId.isEmpty()
                || workspaceId.isEmpty()
                || summarySourceVideoUrl.isEmpty()
                || !avatarId.equals(text(detail.opt("id")))
                || !workspaceId.equals(text(detail.opt("workspaceId")))
                || !versionId.equals(text(detail.opt("activeVersionId")))
                || !"ready".equals(text(avatar.opt("status")))
                || !"ready".equals(text(detail.opt("status")))
                || deleted(avatar)
                || deleted(detail)) {
            return new JSONObject();
        }
        JSONArray versions = detail.optJSONArray("versions");
        if (versions == null) {
            return new JSONObject();
        }
        JSONObject activeVersion = null;
        // Scans every entry rather than stopping at the first match, so a version id that appears
        // twice is treated as ambiguous and rejected.
        for (int index = 0; index < versions.length(); index++) {
            JSONObject version = versions.optJSONObject(index);
            if (version == null || !versionId.equals(text(version.opt("id")))) {
                continue;
            }
            if (activeVersion != null) {
                return new JSONObject();
            }
            activeVersion = version;
        }
        // The active version must be approved and must point back to the same avatar, workspace
        // and source video URL as the summary.
        if (activeVersion == null
                || !"approved".equals(text(activeVersion.opt("qualityStatus")))
                || !avatarId.equals(text(activeVersion.opt("avatarId")))
                || !workspaceId.equals(text(activeVersion.opt("workspaceId")))
                || !summarySourceVideoUrl.equals(text(activeVersion.opt("sourceVideoUrl")))) {
            return new JSONObject();
        }
        JSONObject metadata = object(activeVersion.opt("metadata"));
        // A null metadata passes this check and reaches fromMetadata, which returns an empty
        // result for it.
        if (metadata != null && meaningful(metadata.opt("discardedAt"))) {
            return new JSONObject();
        }
        return fromMetadata(metadata);
    }

    private static JSONObject fromMetadata(JSONObject metadata) {
        JSONObject license = metadata == null ? null : metadata.optJSONObject("stockLicense");
        if (license == null) {
            return new JSONObject();
        }
        String catalogId = text(license.opt("catalogId"));
        String snapshot = text(license.opt("sourceSnapshotHash"));
        if (BRAND_ID.equals(catalogId) && BRAND_SNAPSHOT.equals(snapshot)) {
            return example("template-previews/brand-poster-speaking-example.mp4",
                    "原模板示例口播 · 草本洗护礼盒");
        }
        if (LIVING_ID.equals(catalogId) && LIVING_SNAPSHOT.equals(snapshot)) {
            return example("template-previews/living-room-speaking-example.mp4",
                    "原模板示例口播 · 陶瓷咖啡杯");
        }
        if (UNIVERSAL_ID.equals(catalogId) && UNIVERSAL_SNAPSHOT.equals(snapshot)) {
            return example("template-previews/universal-original-speaking.mp4",
                    "主播原声 · 通用好物");
        }
        return new JSONObject();
    }

    /**
     * Wraps the checked JSONException from put in an unchecked IllegalStateException.
     */
    private static JSONObject example(String assetPath, String label) {
        try {
            return new JSONObject()
                    .put("assetPath", assetPath)
                    .put("label", label);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Returns null for a string that fails to parse and for any other type, including
     * JSONObject.NULL.
     */
    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }

    private static boolean deleted(JSONObject record) {
        return meaningful(record.opt("deletedAt"));
    }

    /**
     * Only null, JSONObject.NULL and the empty string count as unset; any other value, such as
     * false or 0, marks a record as deleted or discarded.
     */
    private static boolean meaningful(Object value) {
        return value != null && value != JSONObject.NULL && !"".equals(value);
    }

    /**
     * Normalises to "" any value that is not a String, is empty, has leading or trailing
     * whitespace, or equals "null" in any case; for example " id1" and "NULL" both become "".
     */
    private static String text(Object value) {
        if (!(value instanceof String)) {
            return "";
        }
        String string = (String) value;
        return string.isEmpty()
                || !string.equals(string.trim())
                || "null".equalsIgnoreCase(string)
                ? "" : string;
    }

    private NativeAvatarSpeakingExample() {
    }
}
