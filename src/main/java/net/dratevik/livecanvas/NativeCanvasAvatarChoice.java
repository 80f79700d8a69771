/*
 * Builds the request that binds an avatar, and optionally a voice, to a workspace and campaign,
 * and writes an avatar into a scene design's layer list. bindLayer reuses the requested layer or
 * the first avatar layer, or appends a new avatar layer, and returns its index or -1 when nothing
 * was bound. When the avatar actually changes, it drops chroma settings that were not configured
 * explicitly, and it always clears preview-only keys. Every id passes through text(), which turns
 * any non-string, blank, space-padded or "null" value into "".
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCanvasAvatarChoice {
    private NativeCanvasAvatarChoice() {}

    static JSONObject castRequest(String workspaceId, String campaignId, String avatarId, JSONObject voice) {
        // The ids are checked, not trimmed: " a1" becomes "" through text(), so a padded id is
        // rejected with IllegalArgumentException.
        if (text(workspaceId).isEmpty() || text(campaignId).isEmpty() || text(avatarId).isEmpty()) {
            throw new IllegalArgumentException("主播绑定信息不完整");
        }
        // The voice is optional; a missing voice or an unusable "id" leaves voiceId out of the
        // request instead of sending an empty value.
        String voiceId = voice == null ? "" : text(voice.opt("id"));
        try {
            JSONObject request = new JSONObject()
                    .put("workspaceId", workspaceId)
                    .put("campaignId", campaignId)
                    .put("avatarId", avatarId);
            if (!voiceId.isEmpty()) request.put("voiceId", voiceId);
            return request;
        } catch (JSONException cause) {
            // JSONException is checked, so it is rethrown unchecked to keep the method signature
            // free of it.
            throw new IllegalStateException(cause);
        }
    }

    /**
     * Edits design in place and returns the bound layer index, or -1 when the design, avatar id or
     * layer list is missing, the layer cap is reached, or a template-bound layer refuses the
     * change.
     */
    static int bindLayer(
            JSONObject design, int sourceIndex, String avatarId, String sourceName
    ) throws JSONException {
        if (design == null || text(avatarId).isEmpty()) return -1;
        JSONArray layers = design.optJSONArray("layers");
        if (layers == null) return -1;
        JSONObject selected = layers.optJSONObject(sourceIndex);
        // An out-of-range or non-avatar sourceIndex falls back to the first avatar layer. For
        // example, index 5 with 3 layers gives null here, and the scan picks the first layer whose
        // type is "avatar", or leaves -1.
        if (selected == null || !"avatar".equals(selected.optString("type"))) {
            sourceIndex = -1;
            for (int index = 0; index < layers.length(); index++) {
                JSONObject candidate = layers.optJSONObject(index);
                if (candidate != null && "avatar".equals(candidate.optString("type"))) {
                    sourceIndex = index;
                    break;
                }
            }
        }
        String label = sourceName == null || sourceName.trim().isEmpty()
                ? "数字人" : sourceName.trim();
        if (sourceIndex < 0) {
            // At most 16 layers: with 16 already present, no avatar layer is appended and -1 is
            // returned.
            if (layers.length() >= 16) return -1;
            JSONObject layer = NativeSceneModel.layer("avatar", label);
            layer.getJSONObject("properties").put("avatarId", avatarId);
            layers.put(layer);
            // The appended layer is last, so with 3 existing layers the result is 3.
            return layers.length() - 1;
        }
        JSONObject layer = layers.getJSONObject(sourceIndex);
        JSONObject current = layer.optJSONObject("properties");
        // Computed before any write, because avatarId is overwritten further down and the chroma
        // reset depends on whether it differed.
        boolean sourceChanged = current == null || !avatarId.equals(text(current.opt("avatarId")));
        // Presenter-role layers are bound through NativeTemplateDraft.bindAvatar, and their
        // properties are re-read so the edits below apply to what that call left.
        if ("presenter".equals(NativeTemplateDraft.materialRole(design, layer))) {
            if (!NativeTemplateDraft.bindAvatar(design, avatarId, label)) return -1;
            current = layer.getJSONObject("properties");
        } else if (current != null && (current.has("templateMaterial") || current.has("templateId"))) {
            return -1;
        }
        JSONObject properties = current == null ? new JSONObject() : current;
        // A different avatar drops chroma settings that were not configured explicitly.
        if (sourceChanged && !properties.optBoolean("chromaConfigured", false)) {
            properties.remove("chromaMode");
            properties.remove("chromaColor");
            properties.remove("chromaTolerance");
            properties.put("removeGreen", false);
        }
        properties.put("avatarId", avatarId);
        // Preview and showcase keys are stripped so the layer holds only the real avatar binding.
        for (String key : new String[] {
                "previewAvatarKey", "catalogId", "previewOnly", "showcaseTemplateId",
                "previewLocalMediaKey", "previewFrameZoom", "previewFrameAnchorY"
        }) properties.remove(key);
        // The label is rewritten and the layer is forced visible on every successful bind.
        layer.put("properties", properties).put("label", label).put("visible", true);
        return sourceIndex;
    }

    /**
     * Returns the value only if it is a non-empty String with no leading or trailing whitespace
     * and is not "null" in any case. For example "NULL", " x" and 42 all give "".
     */
    private static String text(Object value) {
        return value instanceof String text
                && !text.isEmpty() && text.equals(text.trim())
                && !"null".equalsIgnoreCase(text) ? text : "";
    }
}
