// Stand-in, not production code: the workspace's media of the backend kept in memory:
// assets, owned and stock avatars (a copied catalog presenter's active version carries its catalog default
// voice, one of the stock voices, when it has one), cast binding, and media tasks as a plain generator (each result is one
// fixed small PNG kept in the Storage object store; a template replacement's is drawn at its plan's target size and
// put in place of the campaign scene's product layers).
// Billing is unpaid: creating a media task answers 402 "Insufficient credits" unless the workspace holds its cost in
// Billing's credits (granted only by the test hook StandIn.setPaid).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Assets {
    private static final String MEDIA = "https://" + StandIn.MEDIA_HOST + "/objects/";
    /** The generator's fixed results: a 96×96 PNG (stickers, AI images, posters) and a tiny MP4 clip. */
    static final byte[] PNG = png(96, 96);
    static final byte[] MP4 = mp4();
    private static final JSONArray STOCK = new JSONArray()
            .put(StandIn.obj("id", "stock-lin-yue", "displayName", "林悦", "gender", "female", "framing", "half_body",
                    "previewUrl", MEDIA + "stock/lin-yue.mp4", "defaultVoiceId", "voice_stock-female-01"))
            .put(StandIn.obj("id", "stock-zhou-hang", "displayName", "周航", "gender", "male", "framing", "half_body",
                    "previewUrl", MEDIA + "stock/zhou-hang.mp4"));

    private final StandIn standIn;
    private final Map<String, JSONObject> assets = new LinkedHashMap<>();
    private final Map<String, JSONObject> avatars = new LinkedHashMap<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final Map<String, String> byKey = new HashMap<>();

    Assets(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.storage.store("stock/lin-yue.mp4", MP4, "video/mp4");
        standIn.storage.store("stock/zhou-hang.mp4", MP4, "video/mp4");
        standIn.storage.store("stock/poster.png", PNG, "image/png");
        standIn.route("GET", "/api/live/assets", req -> list(assets, Live.workspace(req, req.query("workspaceId")), req.query("kind")));
        standIn.route("POST", "/api/live/assets", this::createAsset);
        standIn.route("GET", "/api/live/avatars", req -> list(avatars, Live.workspace(req, req.query("workspaceId")), null));
        standIn.route("GET", "/api/live/avatars/{id}", this::avatar);
        standIn.route("GET", "/api/live/stock-avatars", req -> {
            Live.workspace(req, req.query("workspaceId"));
            return STOCK;
        });
        standIn.route("POST", "/api/live/stock-avatars", this::copyStock);
        standIn.route("GET", "/api/live/stock-avatars/preview", req -> stock(req, true));
        standIn.route("GET", "/api/live/stock-avatars/thumbnail", req -> stock(req, false));
        standIn.route("POST", "/api/live/cast", this::cast);
        standIn.route("GET", "/api/live/media-tasks", this::mediaTasks);
        standIn.route("POST", "/api/live/media-tasks", this::createTask);
        standIn.route("GET", "/api/live/media-tasks/{id}", this::task);
    }

    private synchronized JSONArray list(Map<String, JSONObject> rows, String workspaceId, String kind) {
        JSONArray items = new JSONArray();
        List<JSONObject> all = new ArrayList<>(rows.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject row = all.get(i);
            if (workspaceId.equals(row.optString("workspaceId")) && (kind == null || kind.equals(row.optString("kind")))) items.put(row);
        }
        return items;
    }

    private synchronized JSONObject createAsset(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String name = body.optString("name").trim();
        String kind = body.optString("kind");
        if (name.isEmpty() || name.length() > 160 || !(kind.equals("image") || kind.equals("video"))
                || !body.optString("url").startsWith("https://")) {
            throw new StandIn.ApiError(400, "INVALID_ASSET", "素材信息不完整");
        }
        return save(new JSONObject(body.toString()), workspaceId);
    }

    private JSONObject save(JSONObject asset, String workspaceId) throws Exception {
        asset.put("id", "ast_" + StandIn.randomHex(8)).put("workspaceId", workspaceId).put("createdAt", Instant.now().toString());
        assets.put(asset.getString("id"), asset);
        return asset;
    }

    private Object stock(StandIn.Req req, boolean video) throws Exception {
        Live.workspace(req, req.query("workspaceId"));
        for (int i = 0; i < STOCK.length(); i++) {
            JSONObject stock = STOCK.getJSONObject(i);
            if (stock.optString("id").equals(req.query("catalogId"))) return StandIn.Reply.redirect(video ? stock.getString("previewUrl") : MEDIA + "stock/poster.png");
        }
        return StandIn.error(404, "NOT_FOUND", "Stock avatar not found");
    }

    private synchronized Object avatar(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        JSONObject avatar = avatars.get(req.param("id"));
        if (avatar == null || !workspaceId.equals(avatar.optString("workspaceId"))) throw new StandIn.ApiError(404, "avatar_not_found", "Avatar not found");
        // The active version's default voice is its catalog presenter's (one of the stock voices), if it has one.
        JSONObject metadata = new JSONObject();
        for (int i = 0; i < STOCK.length(); i++) {
            if (STOCK.getJSONObject(i).optString("id").equals(avatar.optString("catalogId"))) metadata.putOpt("defaultVoiceId", STOCK.getJSONObject(i).opt("defaultVoiceId"));
        }
        return new JSONObject(avatar.toString()).put("versions", new JSONArray().put(StandIn.obj("id", avatar.optString("activeVersionId"),
                "avatarId", avatar.optString("id"), "workspaceId", workspaceId, "status", "ready",
                "sourceVideoUrl", avatar.optString("activeVersionSourceVideoUrl"), "metadata", metadata)));
    }

    /** Copies a catalog presenter into the workspace, once per idempotency key. */
    private synchronized Object copyStock(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String key = workspaceId + ":avatar:" + body.optString("idempotencyKey", body.optString("catalogId"));
        if (byKey.containsKey(key)) return StandIn.obj("avatar", avatars.get(byKey.get(key)));
        JSONObject stock = null;
        for (int i = 0; i < STOCK.length(); i++) if (STOCK.getJSONObject(i).optString("id").equals(body.optString("catalogId"))) stock = STOCK.getJSONObject(i);
        if (stock == null) throw new StandIn.ApiError(404, "stock_avatar_not_found", "Stock avatar not found");
        JSONObject avatar = StandIn.obj("id", "av_" + StandIn.randomHex(8), "workspaceId", workspaceId, "name", stock.getString("displayName"),
                "status", "ready", "catalogId", stock.getString("id"), "gender", stock.getString("gender"), "framing", stock.getString("framing"),
                "activeVersionId", "ver_" + StandIn.randomHex(6), "activeVersionSourceVideoUrl", stock.getString("previewUrl"),
                "activeVersionSourceImageUrl", MEDIA + "stock/poster.png", "sourceType", "stock");
        avatars.put(avatar.getString("id"), avatar);
        byKey.put(key, avatar.getString("id"));
        return StandIn.obj("avatar", avatar);
    }

    /** Binds a workspace presenter (and voice) to a campaign: {workspaceId, campaignId, avatarId[, voiceId]}. */
    private Object cast(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        synchronized (this) {
            JSONObject avatar = avatars.get(body.optString("avatarId"));
            if (avatar == null || !workspaceId.equals(avatar.optString("workspaceId"))) throw new StandIn.ApiError(404, "avatar_not_found", "Avatar not found");
        }
        synchronized (standIn.live) {
            JSONObject campaign = standIn.live.campaigns.get(body.optString("campaignId"));
            if (campaign == null || !workspaceId.equals(campaign.optString("workspaceId"))) throw new StandIn.ApiError(404, "campaign_not_found", "Campaign not found");
            campaign.put("avatarId", body.getString("avatarId")).put("updatedAt", Instant.now().toString());
            if (body.has("voiceId")) campaign.put("voiceId", body.getString("voiceId"));
            return campaign;
        }
    }

    private synchronized Object mediaTasks(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        String purpose = req.query("purpose") == null ? "" : req.query("purpose");
        if ("1".equals(req.query("quote"))) {
            JSONObject quote = StandIn.obj("purpose", purpose, "resolution", req.query("resolution"), "aspectRatio", req.query("aspectRatio"),
                    "available", true, "costCredits", 10, "policyId", "policy-" + purpose, "model", "stand-in",
                    "pairedBackgroundSupported", true, "productReferenceBackgroundSupported", true);
            String templateId = req.query("templateReplacementId");
            if (templateId == null) return quote;
            JSONObject plan = Templates.plan(templateId);
            double ratio = plan.getDouble("targetAspectRatio");
            return quote.put("templateReplacementId", templateId).put("templateReplacement", plan)
                    .put("aspectRatio", ratio > 1.3 ? "16:9" : ratio < 0.77 ? "9:16" : "1:1");
        }
        if ("1".equals(req.query("references"))) return new JSONArray();
        if ("1".equals(req.query("backdrop"))) {
            // The campaign's products (their order in the workspace), the first one's name as the title.
            req.params.put("id", String.valueOf(req.query("campaignId")));
            JSONArray ids = standIn.live.campaign(req, workspaceId).getJSONArray("productIds");
            JSONArray all = new JSONArray(standIn.products.of(workspaceId)), products = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                for (int j = 0; j < ids.length(); j++) if (ids.optString(j).equals(all.getJSONObject(i).optString("id"))) products.put(all.get(i));
            }
            return StandIn.obj("pairedBackground", true, "products", products, "overlayText", StandIn.obj("title",
                    products.length() == 0 ? "" : products.getJSONObject(0).optString("name"), "sellingPoints", new JSONArray(), "description", ""));
        }
        if (req.query("operationKey") != null) {
            String id = byKey.get(workspaceId + ":task:" + req.query("operationKey"));
            return StandIn.obj("task", id == null ? JSONObject.NULL : tasks.get(id));
        }
        JSONArray items = new JSONArray();
        JSONArray all = list(tasks, workspaceId, null);
        for (int i = 0; i < all.length(); i++) if (purpose.isEmpty() || purpose.equals(all.getJSONObject(i).optString("purpose"))) items.put(all.get(i));
        return items;
    }

    private synchronized Object createTask(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String key = workspaceId + ":task:" + body.optString("idempotencyKey");
        if (byKey.containsKey(key)) return tasks.get(byKey.get(key));
        if (body.optString("prompt").trim().isEmpty() || body.optString("quotedPolicyId").isEmpty()) {
            throw new StandIn.ApiError(400, "INVALID_TASK", "生成参数不完整");
        }
        if (standIn.billing.credits(workspaceId) < 10) throw new StandIn.ApiError(402, "INSUFFICIENT_CREDITS", "Insufficient credits");
        JSONObject task = StandIn.obj("id", "task_" + StandIn.randomHex(8), "workspaceId", workspaceId, "status", "running",
                "purpose", body.optString("purpose"), "campaignId", body.optString("campaignId", null),
                "productIds", body.optJSONArray("productIds") == null ? new JSONArray() : body.getJSONArray("productIds"),
                "request", body, "createdAt", Instant.now().toString());
        if (body.has("templateReplacementId")) {
            task.put("templateReplacementId", body.getString("templateReplacementId"))
                    .put("templateReplacement", Templates.plan(body.getString("templateReplacementId")));
        }
        tasks.put(task.getString("id"), task);
        if (!body.optString("idempotencyKey").isEmpty()) byKey.put(key, task.getString("id"));
        return task;
    }

    /**
     * A task is running when created and has its fixed result on the next read; a template replacement's sticker
     * is drawn at its plan's target size and put on the campaign's scene (auto-apply).
     */
    private synchronized Object task(StandIn.Req req) throws Exception {
        JSONObject task = tasks.get(req.param("id"));
        if (task == null) throw new StandIn.ApiError(404, "task_not_found", "Task not found");
        String workspaceId = Live.workspace(req, task.getString("workspaceId"));
        if ("running".equals(task.optString("status"))) {
            JSONObject request = task.getJSONObject("request");
            String path = "live/" + workspaceId + "/" + task.getString("id") + "/0." + ("scene_image".equals(task.optString("purpose")) ? "image" : "sticker") + ".png";
            JSONObject plan = task.optJSONObject("templateReplacement");
            int width = plan == null ? 96 : plan.getInt("targetWidth");
            int height = plan == null ? 96 : plan.getInt("targetHeight");
            standIn.storage.store(path, plan == null ? PNG : png(width, height), "image/png");
            JSONObject asset = save(StandIn.obj("name", request.optString("name", "AI 图片"), "kind", "image", "mimeType", "image/png",
                    "url", MEDIA + path, "width", width, "height", height, "storageKey", path, "productIds", task.get("productIds"),
                    "usage", "product_sticker".equals(task.optString("purpose")) ? "product_sticker"
                            : request.optBoolean("pairedBackground") ? "product_background" : null,
                    "overlayText", request.opt("overlayText"), "templateReplacementId", task.opt("templateReplacementId"),
                    "templateReplacement", plan, "stickerAsset", assets.get(request.optString("stickerAssetId"))), workspaceId);
            task.put("status", "success").put("result", StandIn.obj("asset", asset,
                    "autoApply", plan == null ? null : standIn.live.placeSticker(task.getString("campaignId"), asset)));
        }
        return task;
    }

    /** A one-second MP4 a player can open: one video track holding one 16×16 grey H.264 frame (an I_PCM macroblock). */
    private static byte[] mp4() {
        byte[] sps = {0x67, 0x42, 0, 10, (byte) 0xDA, 0x79};
        byte[] pps = {0x68, (byte) 0xCE, 0x38, (byte) 0x80};
        byte[] frame = new byte[394];
        java.util.Arrays.fill(frame, (byte) 0x80);
        System.arraycopy(new byte[] {0, 0, 1, (byte) 0x86, 0x65, (byte) 0x88, (byte) 0x84, (byte) 0x86}, 0, frame, 0, 8);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = box("ftyp", "isom", 0x200, "isomavc1mp41");
        byte[] avc1 = box("avc1", 0, 1, new byte[16], 0x100010, 0x480000, 0x480000, 0, new byte[] {0, 1}, new byte[32], 0x18FFFF,
                box("avcC", new byte[] {1, 66, 0, 10, (byte) 0xFF, (byte) 0xE1, 0, 6}, sps, new byte[] {1, 0, 4}, pps));
        byte[] stbl = box("stbl", box("stsd", 0, 1, avc1), box("stts", 0, 1, 1, 1000), box("stsc", 0, 1, 1, 1, 1),
                box("stsz", 0, 0, 1, frame.length), box("stco", 0, 1, ftyp.length + 8));
        byte[] trak = box("trak", box("tkhd", 3, 0, 0, 1, 0, 1000, 0, 0, 0, 0, matrix, 16 << 16, 16 << 16),
                box("mdia", box("mdhd", 0, 0, 0, 1000, 1000, 0x55C40000), box("hdlr", 0, 0, "vide", 0, 0, 0, new byte[1]),
                        box("minf", box("vmhd", 1, 0, 0), stbl)));
        byte[] moov = box("moov", box("mvhd", 0, 0, 0, 1000, 1000, 0x10000, 0x1000000, 0, 0, matrix, new byte[24], 2), trak);
        return box("", ftyp, box("mdat", frame), moov);
    }

    /** An MP4 box of this type (none: the parts alone) from byte arrays, ASCII strings and big-endian ints. */
    private static byte[] box(String type, Object... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof byte[]) body.writeBytes((byte[]) part);
            else if (part instanceof String) body.writeBytes(((String) part).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            else for (int value : part instanceof int[] ? (int[]) part : new int[] {(Integer) part}) {
                body.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(value).array());
            }
        }
        if (type.isEmpty()) return body.toByteArray();
        return java.nio.ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .put(body.toByteArray()).array();
    }

    /** A transparent PNG of this size with a green square inset by a sixth of each side. */
    private static byte[] png(int width, int height) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = height / 6; y < height - height / 6; y++) for (int x = width / 6; x < width - width / 6; x++) image.setRGB(x, y, 0xFF1A8F60);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
