/*
 * Turns the templateCopyState object inside a scene JSON into a read-only status, then derives the
 * banner's title, detail, action label and visibility from it. read rejects state for another
 * canvas or workspace, state without a task id, and any status outside ai, fallback, processing
 * and unknown. At most one action applies: retry only for fallback with canRetry, refresh for
 * processing or unknown. retryRequest builds the JSON body for a retry and refuses when no retry
 * is allowed.
 */
package net.dratevik.livecanvas;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateCopyStatus {
    static final String ACTION_REFRESH = "刷新文案状态";
    static final String ACTION_RETRY = "重新适配文案";

    final String taskId, status, retryState, reason, skipReason;
    final boolean canRetry, applied;

    private NativeTemplateCopyStatus(JSONObject value) {
        taskId = value.optString("taskId");
        status = value.optString("status");
        retryState = value.optString("retryState");
        reason = value.optString("reason");
        skipReason = value.optString("skipReason");
        // The server flag counts only for fallback: {"status":"ai","canRetry":true} yields
        // canRetry false, so no retry is offered.
        canRetry = value.optBoolean("canRetry", false) && "fallback".equals(status);
        applied = value.optBoolean("applied", false);
    }

    static NativeTemplateCopyStatus read(
            JSONObject scene,
            String workspaceId,
            String canvasId) {
        // canvasId and workspaceId must be non-null, because equals is called on them.
        if (scene == null
                || !canvasId.equals(scene.optString("id"))) return null;
        JSONObject value = scene.optJSONObject("templateCopyState");
        // optString gives an empty string for a missing key, so an absent taskId, sceneId or
        // campaignId rejects the state.
        if (value == null
                || value.optString("taskId").isEmpty()
                || !canvasId.equals(value.optString("sceneId"))
                || !workspaceId.equals(value.optString("campaignId"))) {
            return null;
        }
        String status = value.optString("status");
        if (!"ai".equals(status) && !"fallback".equals(status)
                && !"processing".equals(status) && !"unknown".equals(status)) {
            return null;
        }
        return new NativeTemplateCopyStatus(value);
    }

    boolean observing() { return "processing".equals(status); }
    boolean canRefresh() { return observing() || "unknown".equals(status); }
    boolean visible() {
        // Hidden only in the settled case, for example status ai, applied true and skipReason
        // empty. Any other status, an unapplied result or a skip reason keeps the banner shown.
        return !"ai".equals(status) || !applied || !skipReason.isEmpty();
    }

    String title() {
        if ("processing".equals(status)) return "正在适配 AI 文案";
        if ("unknown".equals(status)) return "AI 文案结果待确认";
        if ("ai".equals(status)) return applied ? "AI 文案已就绪 · 手动编辑已保留" : "AI 文案已生成 · 画布有新的编辑";
        return "商品图已就绪 · AI 文案未完成";
    }

    String detail() {
        if ("processing".equals(status)) return "完成后自动填回画布，手动修改的文字会保留。";
        if ("unknown".equals(status)) return "文案结果未明确，已保留当前内容，可继续编辑。";
        if ("ai".equals(status)) return "现有编辑已保留，可继续点选画布文字调整。";
        // Reached only for fallback, because every other accepted status returned above.
        if (canRetry) return "画布暂用基础文案，本次可恢复一次，不另扣积分。";
        if ("writing_not_configured".equals(reason)) return "文案服务暂不可用，可点画布文字继续编辑。";
        return "文案适配未完成，可点画布文字继续编辑。";
    }

    String action() {
        // An empty label makes the banner hide its button.
        return canRetry ? ACTION_RETRY : canRefresh() ? ACTION_REFRESH : "";
    }

    JSONObject retryRequest(String workspaceId, String canvasId) throws JSONException {
        // Rejects with IllegalArgumentException, not JSONException, when retry is not allowed or
        // either id is empty. The canvas id is sent as operationId.
        if (!canRetry || workspaceId.isEmpty() || canvasId.isEmpty()) {
            throw new IllegalArgumentException("文案暂不可重试");
        }
        return new JSONObject().put("workspaceId", workspaceId).put("operationId", canvasId);
    }

    private NativeTemplateCopyStatus() {
        throw new AssertionError();
    }
}
