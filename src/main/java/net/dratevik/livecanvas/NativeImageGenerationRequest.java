/*
 * Validates the inputs for a scene-image generation request and builds its JSON body. The checks
 * run in a fixed order: prompt length, then workspace, quote and idempotency fields, then
 * resolution and aspect ratio, then the optional reference URL. The first failing check throws an
 * IllegalArgumentException carrying a user-facing message, so that check alone decides what the
 * user sees.
 */
package net.dratevik.livecanvas;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeImageGenerationRequest {
    static JSONObject create(String workspaceId, String rawPrompt, String referenceImageUrl, String resolution, String aspectRatio, String quotedPolicyId, String idempotencyKey) throws JSONException {
        // A null prompt becomes empty and so fails the length check; length counts UTF-16 chars
        // after trimming.
        final String prompt = rawPrompt == null ? "" : rawPrompt.trim();
        if (prompt.length() < 12 || prompt.length() > 1200) {
            throw new IllegalArgumentException("请填写 12–1200 个字的图片描述");
        }
        // The idempotency key must be at least 12 chars long; the workspace and quoted policy ids
        // only need to be non-empty.
        if (workspaceId == null || workspaceId.isEmpty() || quotedPolicyId == null || quotedPolicyId.isEmpty() || idempotencyKey == null || idempotencyKey.length() < 12) {
            throw new IllegalArgumentException("请等待积分费用加载后重试");
        }
        // Only these exact lowercase strings pass, so "1K" or "16x9" is rejected.
        if (!("1k".equals(resolution) || "2k".equals(resolution) || "4k".equals(resolution))
                || !("9:16".equals(aspectRatio) || "16:9".equals(aspectRatio) || "1:1".equals(aspectRatio))) {
            throw new IllegalArgumentException("请重新选择图片比例和清晰度");
        }
        JSONObject request = new JSONObject()
                .put("workspaceId", workspaceId)
                .put("purpose", "scene_image")
                .put("name", prompt.substring(0, Math.min(40, prompt.length())))
                .put("prompt", prompt)
                .put("locale", "zh")
                .put("resolution", resolution)
                .put("aspectRatio", aspectRatio)
                .put("quotedPolicyId", quotedPolicyId)
                .put("idempotencyKey", idempotencyKey);
        // A null or empty reference leaves the key out of the request entirely.
        if (referenceImageUrl != null && !referenceImageUrl.isEmpty()) {
            try {
                URI reference = new URI(referenceImageUrl);
                if (referenceImageUrl.length() > 2048
                        || !"https".equals(reference.getScheme())
                        || reference.getHost() == null
                        || reference.getUserInfo() != null
                        || reference.getFragment() != null) {
                    // This bare exception is caught just below, so both a URISyntaxException and a
                    // rule failure end in the same message.
                    throw new IllegalArgumentException();
                }
            } catch (Exception error) {
                throw new IllegalArgumentException("参考图无效，请重新选择");
            }
            request.put("referenceImageUrl", referenceImageUrl);
        }
        return request;
    }

    private NativeImageGenerationRequest() {}
}
