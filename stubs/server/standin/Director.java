// Stand-in, not production code: the live director of the backend: the campaign's program
// (script) and knowledge (its products, the first one selected), the script composer (a plain generator that speaks of
// the campaign's products: names, prices, selling points), the comment-answer and welcome settings and the
// platform comment events. Every call needs a session and the account's own workspaceId.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Director {
    private final StandIn standIn;
    /** Interaction state by campaign id: {provider, active, settings, welcome}. */
    final Map<String, JSONObject> interactions = new HashMap<>();
    /** Platform comment events by workspace id. */
    final Map<String, JSONArray> events = new HashMap<>();

    Director(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/program", req -> program(campaign(req, req.query("workspaceId"), req.query("campaignId"))));
        standIn.route("GET", "/api/live/knowledge", req -> knowledge(campaign(req, req.query("workspaceId"), req.query("campaignId"))));
        standIn.route("POST", "/api/live/director/compose", this::compose);
        standIn.route("GET", "/api/live/director/interaction", req -> interaction(campaign(req, req.query("workspaceId"), req.query("campaignId"))));
        standIn.route("PUT", "/api/live/director/interaction", this::saveInteraction);
        standIn.route("GET", "/api/live/channels/events", this::events);
    }

    private JSONObject campaign(StandIn.Req req, String workspaceId, String campaignId) {
        req.params.put("id", String.valueOf(campaignId));
        return standIn.live.campaign(req, String.valueOf(workspaceId));
    }

    private static JSONObject program(JSONObject campaign) {
        return StandIn.obj("draft", campaign.optJSONObject("liveWritingDraft") == null ? new JSONObject() : campaign.optJSONObject("liveWritingDraft"),
                "program", campaign.optJSONObject("program") == null ? new JSONObject() : campaign.optJSONObject("program"));
    }

    /** The campaign's products as knowledge items {id, name}, the first one selected; without products, the campaign itself. */
    private JSONObject knowledge(JSONObject campaign) throws Exception {
        JSONArray products = products(campaign), items = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            items.put(StandIn.obj("id", products.getJSONObject(i).optString("id"), "name", products.getJSONObject(i).optString("name")));
        }
        return StandIn.obj("selected", items.length() > 0 ? items.getJSONObject(0)
                : StandIn.obj("id", "knowledge_" + campaign.optString("id"), "name", campaign.optString("name")), "items", items);
    }

    /** The workspace's products that the campaign binds, in its productIds order. */
    private JSONArray products(JSONObject campaign) throws Exception {
        JSONArray all = new JSONArray(standIn.products.of(campaign.optString("workspaceId"))), products = new JSONArray();
        JSONArray ids = campaign.optJSONArray("productIds") == null ? new JSONArray() : campaign.getJSONArray("productIds");
        for (int j = 0; j < ids.length(); j++) {
            for (int i = 0; i < all.length(); i++) if (ids.optString(j).equals(all.getJSONObject(i).optString("id"))) products.put(all.get(i));
        }
        return products;
    }

    /** action "draft" writes a script for the title from the campaign's products; action "confirm" makes the content the campaign's program. */
    private Object compose(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject campaign = campaign(req, body.optString("workspaceId"), body.optString("campaignId"));
        JSONObject settings = body.optJSONObject("settings") == null ? new JSONObject() : body.getJSONObject("settings");
        String title = body.optString("title").trim();
        synchronized (standIn.live) {
            if ("confirm".equals(body.optString("action"))) {
                String content = body.optString("content").trim();
                if (title.isEmpty() || content.isEmpty()) throw new StandIn.ApiError(400, "writing_empty", "请填写讲解主题和文案");
                campaign.remove("liveWritingDraft");
                campaign.put("program", StandIn.obj("topic", title, "confirmedContent", content,
                        "roundMinutes", settings.optInt("roundMinutes", 3), "autoContinue", settings.optBoolean("autoContinue")));
                return program(campaign);
            }
            String topic = title.isEmpty() ? campaign.optString("name") : title;
            JSONArray products = products(campaign);
            StringBuilder about = new StringBuilder();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                String price = product.optString("priceText").trim(), points = product.optString("referenceText").trim().replace('\n', '，');
                about.append(i == 0 ? "先看" : "再看").append(product.optString("name")).append(price.isEmpty() ? "" : "，直播间价 " + price + " 元")
                        .append(points.isEmpty() ? "" : "，" + points).append("。");
            }
            JSONObject draft = StandIn.obj("title", topic, "requestId", body.optString("requestId"), "knowledgeId", body.optString("knowledgeId"),
                    "content", "大家好，欢迎来到直播间！今天给大家介绍" + topic + "。" + (about.length() > 0 ? about.toString() : "它的做工和用料都很讲究，日常使用非常方便。")
                            + "喜欢的朋友可以点击下方链接下单，有问题随时在评论区留言。", "settings", settings);
            campaign.put("liveWritingDraft", draft);
            return program(campaign);
        }
    }

    private synchronized JSONObject interaction(JSONObject campaign) {
        return interactions.computeIfAbsent(campaign.optString("id"), id -> StandIn.obj("provider", "douyin", "active", false,
                "pendingActivation", false, "settings", StandIn.obj("mode", "manual", "connectionId", "", "faqs", new JSONArray()
                        .put(StandIn.obj("question", "什么时候发货", "answer", "下单后 48 小时内发货。", "keywords", StandIn.array("发货", "快递")))
                        .put(StandIn.obj("question", "有没有优惠", "answer", "直播间下单立享专属优惠。", "keywords", StandIn.array("优惠", "便宜"))))));
    }

    /** Saves comment-answer settings ({settings:{mode,…}}) or welcome settings ({provider, settings:{enabled,…}}). */
    private Object saveInteraction(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject state = interaction(campaign(req, body.optString("workspaceId"), body.optString("campaignId")));
        JSONObject settings = body.optJSONObject("settings");
        if (settings == null) throw new StandIn.ApiError(400, "interaction_settings_invalid", "设置无效");
        synchronized (this) {
            if (!settings.has("mode")) return state.put("welcome", StandIn.obj("provider", body.optString("provider"), "settings", settings));
            String mode = settings.optString("mode");
            if (!mode.matches("manual|assisted|auto_faq|auto_ai")) throw new StandIn.ApiError(400, "interaction_mode_invalid", "回复方式无效");
            if (!"manual".equals(mode) && !mode.equals("assisted") && settings.optString("connectionId").isEmpty()) {
                throw new StandIn.ApiError(409, "interaction_live_connection_required", "interaction_live_connection_required");
            }
            if (body.has("provider")) state.put("provider", body.getString("provider"));
            return state.put("settings", settings);
        }
    }

    private synchronized Object events(StandIn.Req req) {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        JSONArray list = events.getOrDefault(workspaceId, new JSONArray());
        JSONArray connections = new JSONArray();
        if (list.length() > 0) connections.put(StandIn.obj("id", "conn_" + workspaceId, "status", "live_detected", "displayName", "抖音直播间", "provider", "douyin"));
        return StandIn.obj("connections", connections, "events", list);
    }

    /** Test hook: a viewer's comment arrives from the platform. */
    synchronized void comment(String workspaceId, String nickname, String content) {
        events.computeIfAbsent(workspaceId, w -> new JSONArray()).put(StandIn.obj("connectionId", "conn_" + workspaceId,
                "eventType", "comment", "nickname", nickname, "content", content, "payload", StandIn.obj("actorRole", "viewer"),
                "createdAt", java.time.Instant.now().toString()));
    }
}
