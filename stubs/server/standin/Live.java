// Stand-in, not production code: the workspace data of the backend (campaigns and their scenes) kept in
// memory. Every call needs a session and the account's own workspaceId.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Live {
    private final StandIn standIn;
    /** Campaigns by id, in creation order. */
    final Map<String, JSONObject> campaigns = new LinkedHashMap<>();
    /** Scenes by id: {id, workspaceId, aspectRatio, canvas}. */
    final Map<String, JSONObject> scenes = new HashMap<>();
    /** Campaign ids by idempotency key, so a repeated create makes one campaign. */
    private final Map<String, String> createdByKey = new HashMap<>();

    Live(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/campaigns", this::listCampaigns);
        standIn.route("POST", "/api/live/campaigns", this::createCampaign);
        standIn.route("GET", "/api/live/campaigns/{id}", req -> campaign(req, req.query("workspaceId")));
        standIn.route("PATCH", "/api/live/campaigns/{id}", this::updateCampaign);
        standIn.route("DELETE", "/api/live/campaigns/{id}", this::deleteCampaign);
        standIn.route("GET", "/api/live/scenes/{id}", req -> scene(req, req.query("workspaceId")));
        standIn.route("PATCH", "/api/live/scenes/{id}", this::saveScene);
        standIn.route("POST", "/api/live/scenes/{id}/template-copy", this::retryTemplateCopy);
        standIn.route("POST", "/api/live/scenes/{id}/template", this::applyTemplate);
    }

    /** The workspace of the signed-in account; another workspace is refused. */
    static String workspace(StandIn.Req req, String workspaceId) {
        Auth.Account account = req.requireAccount();
        if (!account.workspaceId.equals(workspaceId)) throw new StandIn.ApiError(403, "FORBIDDEN", "Forbidden");
        return workspaceId;
    }

    private synchronized Object listCampaigns(StandIn.Req req) {
        String workspaceId = workspace(req, req.query("workspaceId"));
        JSONArray items = new JSONArray();
        List<JSONObject> list = new ArrayList<>(campaigns.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            if (workspaceId.equals(list.get(i).optString("workspaceId"))) items.put(list.get(i));
        }
        return items;
    }

    synchronized JSONObject campaign(StandIn.Req req, String workspaceId) {
        workspace(req, workspaceId);
        JSONObject campaign = campaigns.get(req.param("id"));
        if (campaign == null || !workspaceId.equals(campaign.optString("workspaceId"))) {
            throw new StandIn.ApiError(404, "campaign_not_found", "Campaign not found");
        }
        return campaign;
    }

    private synchronized Object createCampaign(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = workspace(req, body.optString("workspaceId"));
        String key = body.optString("idempotencyKey");
        if (!key.isEmpty() && createdByKey.containsKey(workspaceId + ":" + key)) {
            return campaigns.get(createdByKey.get(workspaceId + ":" + key));
        }
        String name = body.optString("name").trim();
        if (name.isEmpty()) throw new StandIn.ApiError(400, "INVALID_NAME", "请填写直播间名称");
        String now = Instant.now().toString();
        JSONObject scene = new JSONObject().put("id", "scn_" + StandIn.randomHex(8)).put("workspaceId", workspaceId)
                .put("aspectRatio", body.optString("aspectRatio", "9:16"));
        Object canvas = body.opt("templateCanvas");
        // A campaign made from a market template starts as that template's draft; any other starts empty on the app's own
        // default background (NativeSceneModel.parse's), the form in which the app reads it and then expects it back on save.
        JSONObject template = Templates.find(body.optString("templateId"));
        if (!(canvas instanceof JSONObject)) canvas = template != null ? Templates.draft(template)
                : new JSONObject().put("layers", new JSONArray()).put("background", "#F3F6EF");
        scene.put("canvas", canvas);
        scenes.put(scene.getString("id"), scene);
        JSONObject campaign = new JSONObject(body.toString());
        campaign.remove("idempotencyKey");
        campaign.remove("templateCanvas");
        campaign.put("id", "cmp_" + StandIn.randomHex(8)).put("workspaceId", workspaceId).put("name", name)
                .put("sceneId", scene.getString("id")).put("status", "draft").put("kind", body.optString("kind", "live"))
                .put("productIds", body.optJSONArray("productIds") == null ? new JSONArray() : body.getJSONArray("productIds"))
                .put("createdAt", now).put("updatedAt", now);
        campaigns.put(campaign.getString("id"), campaign);
        if (!key.isEmpty()) createdByKey.put(workspaceId + ":" + key, campaign.getString("id"));
        return campaign;
    }

    private synchronized Object updateCampaign(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject campaign = campaign(req, body.optString("workspaceId"));
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("id") && !key.equals("workspaceId") && !key.equals("sceneId")) campaign.put(key, body.get(key));
        }
        return campaign.put("updatedAt", Instant.now().toString());
    }

    private synchronized Object deleteCampaign(StandIn.Req req) {
        JSONObject campaign = campaign(req, req.query("workspaceId"));
        campaigns.remove(campaign.optString("id"));
        scenes.remove(campaign.optString("sceneId"));
        return StandIn.obj("deleted", true);
    }

    synchronized JSONObject scene(StandIn.Req req, String workspaceId) {
        workspace(req, workspaceId);
        JSONObject scene = scenes.get(req.param("id"));
        if (scene == null || !workspaceId.equals(scene.optString("workspaceId"))) {
            throw new StandIn.ApiError(404, "scene_not_found", "Scene not found");
        }
        return scene;
    }

    /** Saves the canvas ({workspaceId, canvas, expectedCanvas, name?}); 409 when expectedCanvas is not the stored one. */
    private synchronized Object saveScene(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject scene = scene(req, body.optString("workspaceId"));
        Object expected = body.opt("expectedCanvas");
        if (expected instanceof String) expected = StandIn.parse((String) expected);
        Object stored = scene.opt("canvas");
        if (stored instanceof String) stored = StandIn.parse((String) stored);
        if (!canonical(expected).equals(canonical(stored))) {
            throw new StandIn.ApiError(409, "canvas_conflict", "画布已在其他位置更新");
        }
        if (!(body.opt("canvas") instanceof JSONObject)) throw new StandIn.ApiError(400, "INVALID_CANVAS", "画布数据不完整");
        scene.put("canvas", body.getJSONObject("canvas"));
        if (!body.optString("name").isEmpty()) scene.put("name", body.optString("name"));
        return scene;
    }

    /** Retries a fallback template-copy adaptation once; the stand-in's writer ends it as applied. */
    private synchronized Object retryTemplateCopy(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject scene = scene(req, body.optString("workspaceId"));
        JSONObject state = scene.optJSONObject("templateCopyState");
        if (state == null || !state.optBoolean("canRetry") || !"fallback".equals(state.optString("status"))) {
            throw new StandIn.ApiError(409, "copy_not_retryable", "文案暂不可重试");
        }
        state.put("status", "ai").put("applied", true).put("canRetry", false).put("retryState", "used");
        return scene;
    }

    /**
     * Auto-apply of a template replacement's sticker: the campaign scene's product layers (while its template shows
     * the sticker's products) become one sticker image at the first one's place. Returns {status, sceneId}.
     */
    synchronized JSONObject placeSticker(String campaignId, JSONObject asset) throws Exception {
        JSONObject campaign = campaigns.get(campaignId);
        JSONObject scene = campaign == null ? null : scenes.get(campaign.optString("sceneId"));
        if (scene == null) return StandIn.obj("status", "failed");
        JSONObject canvas = (JSONObject) StandIn.parse(String.valueOf(scene.opt("canvas")));
        JSONObject template = canvas.optJSONObject("template");
        JSONArray layers = new JSONArray();
        boolean placed = false;
        for (int i = 0; i < canvas.getJSONArray("layers").length(); i++) {
            JSONObject layer = canvas.getJSONArray("layers").getJSONObject(i);
            JSONObject props = layer.optJSONObject("properties") == null ? new JSONObject() : layer.getJSONObject("properties");
            if (!"product".equals(layer.optString("type")) && !"product".equals(props.optString("templateMaterial"))
                    && !"product_sticker".equals(props.optString("role"))) {
                layers.put(layer);
            } else if (!placed) {
                layers.put(layer.put("type", "image").put("label", "本场商品贴图").put("properties", StandIn.obj("assetId", asset.getString("id"),
                        "role", "product_sticker", "fit", "contain", "productIds", asset.getJSONArray("productIds").toString())));
                placed = true;
            }
        }
        if (!placed || template == null || !canonical(template.opt("productIds")).equals(canonical(asset.get("productIds")))) {
            return StandIn.obj("status", "conflict", "sceneId", scene.getString("id"));
        }
        scene.put("canvas", canvas.put("layers", layers));
        return StandIn.obj("status", "applied", "sceneId", scene.getString("id"));
    }

    /** JSON text with object keys sorted, so two canvases compare by content. */
    static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, canonical(object.opt(key)));
            }
            return sorted.toString();
        }
        if (value instanceof JSONArray) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) items.add(canonical(((JSONArray) value).opt(i)));
            return items.toString();
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 1e15 ? Long.toString((long) number) : Double.toString(number);
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }

    /** Puts a template canvas on a campaign's scene (or restores the previous one); the campaign takes its products and presenter. */
    private synchronized Object applyTemplate(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject scene = scene(req, body.optString("workspaceId"));
        JSONObject campaign = campaigns.get(body.optString("campaignId"));
        JSONObject canvas = body.optJSONObject("canvas");
        if (campaign == null || !scene.optString("id").equals(campaign.optString("sceneId"))) {
            throw new StandIn.ApiError(404, "campaign_not_found", "Campaign not found");
        }
        if (canvas == null) throw new StandIn.ApiError(400, "INVALID_CANVAS", "请选择模板画布");
        JSONObject previousScene = StandIn.obj("canvas", scene.opt("canvas"));
        JSONObject previousCampaign = StandIn.obj("avatarId", campaign.optString("avatarId"),
                "productIds", campaign.opt("productIds"), "voiceId", campaign.optString("voiceId"));
        JSONObject template = canvas.optJSONObject("template");
        boolean restore = "restore".equals(body.optString("action"));
        Object productIds = restore ? body.opt("productIds") : template == null ? null : template.opt("productIds");
        if (productIds != null) campaign.put("productIds", productIds);
        if (body.has("avatarId")) campaign.put("avatarId", body.optString("avatarId"));
        if (restore && body.has("voiceId")) campaign.put("voiceId", body.optString("voiceId"));
        scene.put("canvas", canvas);
        campaign.put("updatedAt", Instant.now().toString());
        return StandIn.obj("campaign", campaign, "scene", StandIn.obj("canvas", canvas), "previousScene", previousScene,
                "previousCampaign", previousCampaign, "needsConfirmation", false);
    }
}
