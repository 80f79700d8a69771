// Stand-in, not production code: the remote template listing and the AI generator of the backend
// (notes/backend.md §6.1, §6.7). The listing echoes the bundled catalog's ids; quotes carry real prices;
// paid tasks are refused (402) while the account is unpaid (only a test sets it paid, StandIn.setPaid);
// a task succeeds on its first read with a fixed transparent PNG.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Media {
    static final int STICKER_CREDITS = 12;
    private final StandIn standIn;
    /** Tasks by id, and task ids by workspace and idempotency key (= operationKey). */
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, String> byKey = new HashMap<>();
    volatile boolean paid;

    Media(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/template-catalog", req -> catalog());
        standIn.route("GET", "/api/live/media-tasks", this::read);
        standIn.route("POST", "/api/live/media-tasks", this::create);
        standIn.route("GET", "/api/live/media-tasks/{id}", this::task);
    }

    /** The bundled templates as remote listings (market id = bundled id), with the app's four recommendations. */
    private static JSONObject catalog() throws Exception {
        JSONArray bundled = new JSONObject(Files.readString(Path.of("src/main/assets/template-market/catalog.json")))
                .getJSONArray("templates");
        JSONArray listings = new JSONArray();
        for (int i = 0; i < bundled.length(); i++) {
            JSONObject t = bundled.getJSONObject(i);
            if (t.getString("id").equals("scene-silverman-tea-20261011")) continue;
            listings.put(StandIn.obj("marketTemplateId", t.getString("id"), "id", t.getString("id"), "name", t.getString("name"),
                    "marketTemplateVersion", 1, "category", t.optString("category"), "description", t.optString("description"),
                    "tags", t.optJSONObject("tags")));
        }
        return StandIn.obj("version", 1, "revision", "r1", "templates", listings, "recommended",
                StandIn.array("brand-poster", "living-room", "scene-silverman-pantry-20261011", "scene-tea-20261011"));
    }

    private synchronized Object read(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        if ("1".equals(req.query("quote"))) {
            String template = req.query("templateReplacementId");
            JSONObject quote = StandIn.obj("purpose", req.query("purpose"), "resolution", req.query("resolution"),
                    "aspectRatio", req.query("aspectRatio") == null ? "1:1" : req.query("aspectRatio"), "available", true,
                    "costCredits", STICKER_CREDITS, "policyId", "policy-sticker-1k", "model", "stand-in-image-1");
            if (template != null) quote.put("templateReplacementId", template).put("templateReplacement", plan(template));
            return quote;
        }
        if (req.query("operationKey") != null) {
            return new JSONObject().put("task", tasks.getOrDefault(byKey.get(workspaceId + ":" + req.query("operationKey")), null));
        }
        JSONArray list = new JSONArray();
        for (JSONObject task : tasks.values()) {
            if (workspaceId.equals(task.optString("workspaceId")) && task.optString("purpose").equals(req.query("purpose"))) list.put(task);
        }
        return list;
    }

    /** The replacement plan of a template: one product in the lower middle of a 9:16 canvas. */
    private static JSONObject plan(String template) {
        return StandIn.obj("templateId", template, "canvasAspectRatio", "9:16", "rect", StandIn.obj("x", 10, "y", 40, "width", 80, "height", 40),
                "targetWidth", 1024, "targetHeight", 512, "targetAspectRatio", 2.0, "arrangement", "hero",
                "stickerMode", "single", "stickerCount", 1, "primaryColor", "#1A8F60", "targetLayerIds", new JSONArray());
    }

    private synchronized Object create(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String key = workspaceId + ":" + body.optString("idempotencyKey");
        if (byKey.containsKey(key)) return tasks.get(byKey.get(key));
        if (!paid) throw new StandIn.ApiError(402, "INSUFFICIENT_CREDITS", "Insufficient credits");
        JSONObject task = new JSONObject(body.toString()).put("id", "task_" + StandIn.randomHex(8)).put("status", "running");
        task.remove("idempotencyKey");
        if (body.has("templateReplacementId")) task.put("templateReplacement", plan(body.getString("templateReplacementId")));
        tasks.put(task.getString("id"), task);
        byKey.put(key, task.getString("id"));
        return task;
    }

    /** A task; a running one is done on this read: its sticker is a fixed PNG sized to the plan. */
    private synchronized Object task(StandIn.Req req) throws Exception {
        JSONObject task = tasks.get(req.param("id"));
        if (task == null) throw new StandIn.ApiError(404, "task_not_found", "Task not found");
        Live.workspace(req, task.optString("workspaceId"));
        if (task.optString("status").equals("running")) {
            JSONObject plan = task.optJSONObject("templateReplacement");
            String storageKey = "live/" + task.optString("workspaceId") + "/" + task.optString("id") + "/0.sticker.png";
            JSONObject asset = StandIn.obj("id", "ast_" + StandIn.randomHex(8), "kind", "image", "mimeType", "image/png",
                    "url", "https://" + StandIn.MEDIA_HOST + "/" + storageKey, "usage", "product_sticker", "storageKey", storageKey,
                    "workspaceId", task.optString("workspaceId"), "productIds", task.optJSONArray("productIds"),
                    "templateReplacementId", task.opt("templateReplacementId"), "templateReplacement", plan,
                    "width", plan == null ? 1024 : plan.optInt("targetWidth"), "height", plan == null ? 1024 : plan.optInt("targetHeight"));
            task.put("status", "success").put("result", StandIn.obj("asset", asset, "autoApply", StandIn.obj("status", "failed")));
        }
        return task;
    }
}
