/*
 * Picks the voice an avatar speaks with, working only on JSON records. choose finds a voice by id,
 * either the current id for a custom choice or the avatar's default, and returns a copy only if it
 * passes the availability rules. followSource turns that result into a small rule object: speak
 * with the default voice if there is one, else use the original video's audio when each
 * precondition holds, else report unavailable with a reason message. text() treats non-strings,
 * empty or padded strings and a literal "null" as absent, so every check reads missing and
 * malformed fields the same way.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarDefaultVoice {
    /**
     * origin "custom" looks up currentId; a null, empty or "default" origin looks up the avatar's
     * activeVersionDefaultVoiceId; any other origin returns null. The first voice with that id
     * that also passes available() wins, so an unavailable duplicate does not hide a later usable
     * one.
     */
    static JSONObject choose(JSONObject avatar, JSONArray voices, String origin, String currentId) {
        String normalizedOrigin = origin == null ? "" : origin;
        String targetId;
        if ("custom".equals(normalizedOrigin)) {
            targetId = text(currentId);
        } else if (normalizedOrigin.isEmpty() || "default".equals(normalizedOrigin)) {
            targetId = avatar != null ? text(avatar.opt("activeVersionDefaultVoiceId")) : "";
        } else {
            return null;
        }
        if (targetId.isEmpty() || voices == null) return null;
        for (int i = 0; i < voices.length(); i++) {
            JSONObject voice = voices.optJSONObject(i);
            if (voice != null && targetId.equals(text(voice.opt("id")))
                    && available(avatar, voice)) {
                // Round-tripping through text gives the caller a copy it can change without
                // touching the voices array; parsing valid JSON output is not expected to fail.
                try { return new JSONObject(voice.toString()); }
                catch (JSONException unexpected) {
                    throw new IllegalStateException(unexpected);
                }
            }
        }
        return null;
    }

    /**
     * Checks run in a fixed order and the first that fails supplies the reason, so a default voice
     * always wins and a hidden current script is reported before any original-video problem.
     */
    static JSONObject followSource(JSONObject avatar, JSONArray allowedVoices,
                                   boolean hiddenCurrentScript, boolean originalSourceAvailable) {
        JSONObject scriptDefault = choose(avatar, allowedVoices, "default", "");
        if (scriptDefault != null) {
            return follow("tts", scriptDefault, "", false);
        }
        if (avatar == null) return follow("unavailable", null, "请先选择数字人", false);
        if (hiddenCurrentScript) {
            return follow("unavailable", null, "本场已有新稿或新商品，请选择朗读音色", false);
        }
        if (!originalSourceAvailable) {
            return follow("unavailable", null, "当前画面不能使用原视频原声", false);
        }
        if (!"ready".equals(text(avatar.opt("status")))) {
            return follow("unavailable", null, "这位主播的视频暂未就绪", false);
        }
        // status is already known to be "ready" here, so this call effectively checks only that a
        // source video URL is present.
        if (!canPlayOriginalVideo(avatar, true, false)) {
            return follow("unavailable", null, "这位主播没有可播放的原视频", false);
        }
        return follow("original", null, "检查原视频音轨后使用原声", true);
    }

    /**
     * Result shape: kind, reason, requiresAudioCheck and, when given, voice; only the "original"
     * outcome asks for the audio track check.
     */
    private static JSONObject follow(String sourceKind, JSONObject voice, String reason,
                                     boolean requiresTrackCheck) {
        try {
            JSONObject ruleSource = new JSONObject()
                    .put("kind", sourceKind)
                    .put("reason", reason)
                    .put("requiresAudioCheck", requiresTrackCheck);
            if (voice != null) ruleSource.put("voice", voice);
            return ruleSource;
        } catch (JSONException unexpected) {
            throw new IllegalStateException(unexpected);
        }
    }

    /**
     * Counts as modified when the local flag is set, or when config (an object or a JSON string)
     * asks for knowledge or script confirmation or holds a live writing draft or live program. A
     * missing, null or empty config is unmodified, while an unparseable string or another type
     * counts as modified.
     */
    static boolean modifiedContent(JSONObject avatar, boolean localModification) {
        if (localModification) return true;
        Object raw = avatar == null ? null : avatar.opt("config");
        if (raw == null || raw == JSONObject.NULL || "".equals(raw)) return false;
        JSONObject config;
        try {
            if (raw instanceof JSONObject) config = (JSONObject) raw;
            else if (raw instanceof String) config = new JSONObject((String) raw);
            else return true;
        } catch (JSONException unexpected) { return true; }
        return config.optBoolean("knowledgeNeedsConfirmation", false)
                || config.optBoolean("scriptNeedsConfirmation", false)
                || config.optJSONObject("liveWritingDraft") != null
                || config.optJSONObject("liveProgram") != null;
    }

    /**
     * An allowance counts unless it is null or explicitly has visible false, and it must also
     * satisfy NativeAvatarOriginalBinding.isOriginal.
     */
    static boolean hasOriginalVoiceSource(JSONArray allowances) {
        if (allowances == null) return false;
        for (int i = 0; i < allowances.length(); i++) {
            JSONObject allowance = allowances.optJSONObject(i);
            JSONObject record = allowance == null
                    ? null : allowance.optJSONObject("properties");
            if (allowance != null
                    && allowance.optBoolean("visible", true)
                    && NativeAvatarOriginalBinding.isOriginal(allowance)) return true;
        }
        return false;
    }

    /**
     * A user request always yields false; otherwise the avatar needs a non-blank source video URL
     * and, if it has a status, that status must be "ready".
     */
    static boolean canPlayOriginalVideo(JSONObject avatar, boolean originalAvailable,
                                        boolean requestedByUser) {
        return avatar != null
                && originalAvailable
                && !requestedByUser
                && !text(avatar.opt("activeVersionSourceVideoUrl")).isEmpty()
                && (!avatar.has("status")
                || "ready".equals(text(avatar.opt("status"))));
    }

    /**
     * A voice must be "ready", not deleted (deletedAt absent, null or empty), have
     * previewEvidenceReady exactly Boolean true when the field exists (the string "true" fails),
     * and have no sourceType or one of "stock" and "clone". E.g. a ready clone voice with
     * workspaceId "w1" passes for an avatar in "w1" or an avatar with no workspace, but fails for
     * "w2".
     */
    private static boolean available(JSONObject avatar, JSONObject voice) {
        if (!"ready".equals(text(voice.opt("status")))) return false;
        if (voice.has("deletedAt") && !voice.isNull("deletedAt")
                && !"".equals(voice.opt("deletedAt"))) return false;
        if (voice.has("previewEvidenceReady")
                && !Boolean.TRUE.equals(voice.opt("previewEvidenceReady"))) return false;
        String source = text(voice.opt("sourceType"));
        if (!source.isEmpty() && !"stock".equals(source) && !"clone".equals(source)) return false;
        String workspace = avatar == null ? "" : text(avatar.opt("workspaceId"));
        return workspace.isEmpty() || workspace.equals(text(voice.opt("workspaceId")));
    }

    /**
     * E.g. " a" and "NULL" both become "", while "a" is returned as is.
     */
    private static String text(Object value) {
        if (!(value instanceof String)) return "";
        String text = (String) value;
        if (text.isEmpty() || !text.equals(text.trim()) || "null".equalsIgnoreCase(text)) {
            return "";
        }
        return text;
    }

    private NativeAvatarDefaultVoice() { }
}
