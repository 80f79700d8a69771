/*
 * Builds the request body that creates a template draft, either from a market listing model or
 * from a model that carries a saved canvas. The template id is checked against the catalog first.
 * A fresh idempotency key is generated on each call. A saved canvas adds a copy of itself plus the
 * product ids and avatar id derived from it. A market listing instead adds its listing id and
 * version.
 */
package net.dratevik.livecanvas;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 构建创建模板草稿的请求。 */
final class NativeTemplateDraftRequest {
    static JSONObject create(JSONObject model, String workspaceId, String market)
            throws JSONException {
        JSONObject canvas = model.optJSONObject("canvas");
        JSONObject canvasTemplate = canvas == null ? null : canvas.optJSONObject("template");
        // With a canvas the id comes from canvas.template.templateId, otherwise from the model's
        // own id.
        String templateId = canvasTemplate == null ? model.optString("id") : canvasTemplate.optString("templateId");
        if (!NativeTemplateCatalog.available(templateId)) throw new IllegalArgumentException("模板已下架或资料未就绪，请重新选择");
        String sourceName = model.optString("name", "模板直播间").trim();
        JSONObject request = new JSONObject()
                .put("workspaceId", workspaceId)
                .put("name", sourceName.isEmpty() ? "模板直播间" : sourceName)
                .put("market", market)
                .put("platform", "companion")
                .put("automationLevel", "l2")
                .put("templateId", templateId)
                .put("productIds", new JSONArray())
                .put("avatarId", "")
                .put("voiceId", "")
                .put("idempotencyKey", "template-draft:" + UUID.randomUUID());
        // Listing fields are added only when there is no canvas; getInt throws if
        // marketTemplateVersion is missing.
        if (canvas == null && model.has("marketTemplateId")) {
            if (!NativeTemplateRemoteCatalog.hasListing(model.optString("marketTemplateId"))) {
                throw new IllegalArgumentException("模板已下架，请返回列表重新选择");
            }
            request.put("marketTemplateId", model.getString("marketTemplateId"))
                    .put("marketTemplateVersion", model.getInt("marketTemplateVersion"));
        }
        if (canvas != null) {
            if (NativeTemplateShowcase.containsPreviewMaterials(canvas)) {
                throw new IllegalArgumentException("这个私有模板暂时无法使用，请在直播画布中重新保存");
            }
            // The canvas is copied through a string round trip, so the request does not share
            // objects with the model.
            JSONObject root = new JSONObject(canvas.toString());
            request.put("templateCanvas", root)
                    .put("productIds", new JSONArray(NativeTemplateMarketBinding.ids(
                            canvasTemplate == null ? null : canvasTemplate.opt("productIds"))))
                    .put("avatarId", NativeTemplateMarketBinding.avatarId(root));
        }
        return request;
    }

    private NativeTemplateDraftRequest() { }
}
