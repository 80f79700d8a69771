// Stand-in, not production code: the remote template listing of the backend: it echoes
// the bundled catalog's ids (market id = bundled id) with the app's four recommendations; and the plan of an AI
// replacement of a template's product: one sticker for the template's portrait product place.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Templates {
    private final StandIn standIn;

    Templates(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/template-catalog", req -> catalog());
    }

    /** A bundled template's catalog entry, or null. */
    static JSONObject find(String id) throws Exception {
        JSONArray bundled = new JSONObject(Files.readString(Path.of("src/main/assets/template-market/catalog.json")))
                .getJSONArray("templates");
        for (int i = 0; i < bundled.length(); i++) if (bundled.getJSONObject(i).getString("id").equals(id)) return bundled.getJSONObject(i);
        return null;
    }

    /**
     * A new campaign's canvas as the draft of a market template: its presenter and product places
     * (portrait layout) as template material layers, the commerce template (with its copy slots) and the draft marker.
     */
    static JSONObject draft(JSONObject template) throws Exception {
        String id = template.getString("id");
        JSONObject portrait = template.getJSONObject("layouts").getJSONObject("portrait");
        JSONArray layers = new JSONArray();
        String[][] materials = {{"avatar", "数字人主播", "presenter", "avatar"}, {"image", "模板商品", "product", "products"}};
        for (String[] m : materials) {
            JSONObject rect = portrait.getJSONObject(m[3]);
            layers.put(StandIn.obj("id", "lyr_" + StandIn.randomHex(6), "type", m[0], "label", m[1], "visible", true,
                    "x", rect.get("x"), "y", rect.get("y"), "width", rect.get("width"), "height", rect.get("height"),
                    "opacity", 100, "rotation", 0, "locked", false,
                    "properties", StandIn.obj("templateMaterial", m[2], "templateId", id, "fit", "contain")));
        }
        // One empty, hidden copy slot per key of the app's commerce template, for the user's copy to fill.
        JSONArray slots = new JSONArray();
        for (String key : new String[] {"title", "tags", "core", "headline", "trust", "badge", "banner", "ai"}) {
            slots.put(StandIn.obj("key", key, "text", "", "visible", false, "manual", false));
        }
        return StandIn.obj("layers", layers, "background", template.getString("backgroundColor"),
                "template", StandIn.obj("version", 1, "mode", "commerce", "layout", "standard", "templateId", id, "templateVersion", 1,
                        "presenterMode", "avatar", "backgroundMode", "template", "theme", template.getString("theme"),
                        "primaryColor", template.getString("primaryColor"), "autoColor", false,
                        "productIds", new JSONArray(), "slots", slots),
                "templateDraft", StandIn.obj("version", 1, "templateId", id));
    }

    /**
     * The plan of an AI product replacement: one sticker in the template's portrait product place, sized for a
     * 270×480 canvas (a quarter of 1080×1920).
     */
    static JSONObject plan(String templateId) throws Exception {
        JSONObject template = find(templateId);
        if (template == null) throw new StandIn.ApiError(404, "template_not_found", "模板不存在");
        JSONObject place = template.getJSONObject("layouts").getJSONObject("portrait").getJSONObject("products");
        int width = (int) Math.round(place.getDouble("width") * 2.7);
        int height = (int) Math.round(place.getDouble("height") * 4.8);
        return StandIn.obj("templateId", templateId, "canvasAspectRatio", "9:16",
                "rect", StandIn.obj("x", place.get("x"), "y", place.get("y"), "width", place.get("width"), "height", place.get("height")),
                "targetWidth", width, "targetHeight", height, "targetAspectRatio", (double) width / height,
                "arrangement", place.getString("arrangement"), "stickerMode", "single", "stickerCount", 1,
                "primaryColor", template.getString("primaryColor"), "targetLayerIds", new JSONArray());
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
}
