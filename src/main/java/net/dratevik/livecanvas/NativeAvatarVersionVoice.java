/*
 * Ensures an avatar summary carries its active version's default voice id under
 * activeVersionDefaultVoiceId. needsDetail tells whether the key is missing, and canRequest
 * whether the summary has the workspace, avatar and version ids needed to fetch a detail. merge
 * then checks the fetched detail against the summary and returns a copy with the voice id added,
 * or null when any check fails.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarVersionVoice {
    static boolean needsDetail(JSONObject version) {
        // has() is true even when the stored value is JSONObject.NULL, so such a summary needs no
        // detail.
        return version != null && !version.has("activeVersionDefaultVoiceId");
    }

    static boolean canRequest(JSONObject summary, String workspaceId) {
        // workspaceId must equal the summary's own workspaceId, and the avatar and active version
        // ids must survive text() as non-empty.
        return summary != null
                && !text(workspaceId).isEmpty()
                && workspaceId.equals(text(summary.opt("workspaceId")))
                && !text(summary.opt("id")).isEmpty()
                && !text(summary.opt("activeVersionId")).isEmpty();
    }

    /** 从同一工作区、同一数字人的详情中取活动版本的默认声音，合并进摘要的副本。 */
    static JSONObject merge(JSONObject summary, JSONObject detail, String workspaceId) {
        if (summary == null) return null;
        try {
            // The toString round trip returns an independent copy, so callers never mutate the
            // summary they passed in.
            if (!needsDetail(summary)) return new JSONObject(summary.toString());
            if (!canRequest(summary, workspaceId)) return null;
            if (detail == null
                    || !workspaceId.equals(text(detail.opt("workspaceId")))
                    || !text(summary.opt("id")).equals(text(detail.opt("id")))
                    || !text(summary.opt("activeVersionId"))
                    .equals(text(detail.opt("activeVersionId")))) {
                return null;
            }
            JSONArray versions = detail.optJSONArray("versions");
            if (versions == null) return null;
            JSONObject active = null;
            // A second entry with the active version id makes the detail ambiguous, so merge gives
            // up rather than pick one.
            for (int index = 0; index < versions.length(); index++) {
                JSONObject candidate = versions.optJSONObject(index);
                if (candidate == null
                        || !text(summary.opt("activeVersionId"))
                        .equals(text(candidate.opt("id")))) continue;
                if (active != null) return null;
                active = candidate;
            }
            if (active == null
                    || !workspaceId.equals(text(active.opt("workspaceId")))
                    || !text(summary.opt("id")).equals(text(active.opt("avatarId")))) {
                return null;
            }
            Object metadataValue = active.opt("metadata");
            JSONObject metadata = null;
            if (metadataValue instanceof JSONObject) {
                metadata = (JSONObject) metadataValue;
            } else if (metadataValue instanceof String) {
                // An unparsable metadata string throws JSONException, which the catch below turns
                // into null.
                metadata = new JSONObject((String) metadataValue);
            }
            if (metadata == null) return null;
            Object idValue = metadata.opt("defaultVoiceId");
            // A missing or JSON null defaultVoiceId becomes "", meaning the version has no default
            // voice.
            String voiceId = idValue == null || idValue == JSONObject.NULL
                    ? "" : text(idValue);
            // Rejects non-string ids and non-empty strings that text() would blank out, such as "
            // v1" or "null"; an empty string is kept as "".
            if (idValue != null
                    && idValue != JSONObject.NULL
                    && !(idValue instanceof String)
                    || idValue instanceof String
                    && !((String) idValue).isEmpty()
                    && voiceId.isEmpty()) return null;
            return new JSONObject(summary.toString())
                    .put("activeVersionDefaultVoiceId", voiceId);
        } catch (JSONException exception) {
            return null;
        }
    }

    private static String text(Object value) {
        if (!(value instanceof String)) return "";
        String text = (String) value;
        return text.isEmpty() || !text.equals(text.trim())
                || "null".equalsIgnoreCase(text) ? "" : text;
    }

    private NativeAvatarVersionVoice() {}
}
