/*
 * Loads the bundled template catalog from app assets and rejects it unless every template passes
 * strict structural checks. It then publishes an unmodifiable id index and a private copy through
 * volatile fields. `initialize(Context)` first initialises `NativePublicMedia`, parses the asset
 * at most once, and then initialises the showcase and restores the remote catalog. `all` and
 * `find` hand out deep copies, while `entry` returns the indexed object itself. `configure` writes
 * a commerce layout that points at a template, and `layout` picks one of its four layout variants
 * by aspect and presenter mode.
 */
package net.dratevik.livecanvas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTemplateCatalog {
    static final String ASSET_PATH = "template-market/catalog.json";
    /**
     * The catalog must contain exactly these 28 ids, each once, in any order.
     */
    static final String[] IDS = {
            "brand-poster", "living-room", "beauty-vanity", "tech-lab", "snack-stall",
            "oriental-tea", "fashion-editorial", "luxury-showcase", "everyday-explainer", "pop-showcase",
            "wellness-nutrition", "sport-protein", "beauty-skincare", "universal-empty-hands",
            "scene-tea-20261011", "scene-perfume-20261011", "scene-kitchen-20261011", "scene-sport-20261011",
            "scene-tech-20261011", "scene-jewelry-20261011", "scene-silver-grain-20261011", "scene-silver-soup-20261011",
            "scene-silver-cardigan-20261011", "scene-silver-shoes-20261011",
            "scene-silverman-tea-20261011", "scene-silverman-pantry-20261011",
            "scene-young-beauty-h3-20261011", "scene-young-breakfast-h3-20261011"
    };
    /**
     * Both fields are written only under the class lock in `initialize` and read without it. The
     * index is published before the array.
     */
    private static volatile JSONArray catalog;
    private static volatile Map<String, JSONObject> indexed = Collections.emptyMap();

    /**
     * Any media initialisation failure is rewrapped as IOException before the catalog is touched.
     */
    static synchronized void initialize(Context context)
            throws IOException, org.json.JSONException {
        try {
            NativePublicMedia.initialize(context);
        } catch (Exception exception) {
            throw new IOException("素材直链未加载", exception);
        }
        // The asset is parsed only on the first successful call, but the showcase and
        // remote-catalog steps run on every call.
        if (catalog == null) {
            try (InputStream input = context.getApplicationContext().getAssets().open(ASSET_PATH)) {
                initialize(input);
            }
        }
        NativeTemplateShowcase.initialize(context);
        NativeTemplateRemoteCatalog.restore(context);
    }

    /**
     * Reads the stream without closing it, which stays the caller's job. A chunk that would push
     * the total past 512 KiB fails before being written, so exactly 524,288 bytes is accepted.
     */
    static synchronized void initialize(InputStream input)
            throws IOException, org.json.JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (output.size() + read > 512 * 1024) throw new IOException("模板目录过大");
            output.write(buffer, 0, read);
        }
        JSONObject root = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        JSONArray next = root.getJSONArray("templates");
        // With the count equal to IDS.length and ids required to be known and unique below, every
        // listed id must appear exactly once.
        if (root.optInt("version") != 1 || next.length() != IDS.length) {
            throw new org.json.JSONException("模板目录版本不正确");
        }
        Set<String> ids = new HashSet<>();
        for (int templateIndex = 0; templateIndex < next.length(); templateIndex++) {
            JSONObject template = next.getJSONObject(templateIndex);
            String id = template.getString("id");
            // `Set.add` returns false on a repeat, so a duplicated id fails here.
            if (!known(id) || !ids.add(id) || template.optInt("version") != 1) {
                throw new org.json.JSONException("模板目录包含无效编号");
            }
            if (template.has("presenterFit") && !"contain".equals(template.getString("presenterFit"))) {
                throw new org.json.JSONException("模板主播显示方式不正确");
            }
            if (template.has("presenterStockCatalogId")
                    && !template.getString("presenterStockCatalogId").matches("[A-Za-z0-9_-]{1,100}")) {
                throw new org.json.JSONException("模板主播编号不正确");
            }
            // Tag rules live in `NativeTemplateTags` and throw on failure, like the other checks.
            NativeTemplateTags.validate(template);
            // A missing colour reads as "" and fails the "#RRGGBB" pattern.
            if (!template.optString("primaryColor").matches("#[0-9a-fA-F]{6}")
                    || !template.optString("backgroundColor").matches("#[0-9a-fA-F]{6}")) {
                throw new org.json.JSONException("模板配色不正确");
            }
            JSONObject layouts = template.getJSONObject("layouts");
            // All four layout variants are required. Each needs valid avatar, products and sticker
            // rectangles plus a rectangle for every slot key. The template-wide slot font size
            // must be 14–64, and a missing size reads as 0 and fails.
            for (String layoutName : new String[] {"portrait", "productOnly", "landscape", "landscapeProductOnly"}) {
                JSONObject layout = layouts.getJSONObject(layoutName);
                if (layout.has("styles")) validateLayoutStyles(layout.getJSONObject("styles"));
                for (String area : new String[] {"avatar", "products", "sticker"}) {
                    validateRect(layout.getJSONObject(area));
                }
                for (String slot : NativeCommerceTemplate.SLOT_KEYS) {
                    validateRect(layout.getJSONObject("slots").getJSONObject(slot));
                    JSONObject style = template.getJSONObject("styles").getJSONObject(slot);
                    if (style.optInt("fontSize") < 14 || style.optInt("fontSize") > 64) {
                        throw new org.json.JSONException("模板字号不正确");
                    }
                }
            }
        }
        // The validated array is re-parsed into a copy that the index is built from. Nothing is
        // published until every check has passed, so a failed load leaves earlier state unchanged.
        JSONArray copy = new JSONArray(next.toString());
        Map<String, JSONObject> byId = new HashMap<>();
        for (int index = 0; index < copy.length(); index++) {
            JSONObject template = copy.getJSONObject(index);
            byId.put(template.getString("id"), template);
        }
        indexed = Collections.unmodifiableMap(byId);
        catalog = copy;
    }

    /**
     * Returns an empty array before loading, otherwise a deep copy that callers may modify.
     */
    static JSONArray all() {
        JSONArray value = catalog;
        if (value == null) return new JSONArray();
        try {
            return new JSONArray(value.toString());
        } catch (org.json.JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * One listed id is kept out of the bundled market even though the catalog must contain it.
     */
    static boolean available(String id) {
        return known(id)
                && !"scene-silverman-tea-20261011".equals(id);
    }

    static JSONArray market() {
        return NativeTemplateRemoteCatalog.templates();
    }

    static JSONArray bundledMarket() {
        JSONArray source = all();
        JSONArray result = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject template = source.optJSONObject(index);
            if (template != null && available(template.optString("id"))) result.put(template);
        }
        return result;
    }

    /**
     * Returns null for an unknown id or before loading, otherwise a copy independent of the index.
     */
    static JSONObject find(String id) {
        JSONObject value = indexed.get(id);
        if (value == null) return null;
        try {
            return new JSONObject(value.toString());
        } catch (org.json.JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Takes a layout config, not a template. It returns the shared indexed object, so changing it
     * would alter what later `find` calls copy.
     */
    static JSONObject entry(JSONObject layout) {
        if (layout == null || layout.optInt("templateVersion") != 1) return null;
        return indexed.get(layout.optString("templateId"));
    }

    /**
     * Throws if the template is not loaded. It copies `existing`, overwrites the fixed commerce
     * fields, keeps a "custom" background mode, and fills `productIds` and `slots` only when they
     * are absent.
     */
    static JSONObject configure(JSONObject existing, String templateId, boolean avatar)
            throws org.json.JSONException {
        JSONObject template = find(templateId);
        if (template == null) throw new IllegalArgumentException("模板尚未加载，请重新打开");
        JSONObject next = existing == null ? new JSONObject() : new JSONObject(existing.toString());
        next.put("version", 1).put("mode", "commerce").put("layout", "standard")
                .put("templateId", templateId).put("templateVersion", 1)
                .put("presenterMode", avatar ? "avatar" : "product");
        if (!"custom".equals(next.optString("backgroundMode"))) next.put("backgroundMode", "template");
        next.put("theme", template.getString("theme"))
                .put("primaryColor", template.getString("primaryColor"))
                .put("autoColor", false);
        if (next.optJSONArray("productIds") == null) next.put("productIds", new JSONArray());
        if (next.optJSONArray("slots") == null) next.put("slots", new JSONArray());
        return next;
    }

    /**
     * "16:9" with presenterMode "product" selects `landscapeProductOnly`. Any other aspect with a
     * non-product mode selects `portrait`.
     */
    static JSONObject layout(JSONObject layout, String aspect) {
        JSONObject template = entry(layout);
        if (template == null || layout.optInt("templateVersion") != 1) return null;
        boolean product = "product".equals(layout.optString("presenterMode"));
        String key = "16:9".equals(aspect) ? product ? "landscapeProductOnly" : "landscape"
                : product ? "productOnly" : "portrait";
        return template.optJSONObject("layouts").optJSONObject(key);
    }

    static boolean known(String id) {
        for (String known : IDS) if (known.equals(id)) return true;
        return false;
    }

    /**
     * Reads the presenter id through `entry`, so it expects a layout config. It returns the
     * matching element of `stocks`, or null when there is no id or no match.
     */
    static JSONObject recommendedPresenter(JSONObject template, JSONArray stocks) {
        JSONObject entry = entry(template);
        String presenterId = entry == null ? "" : entry.optString("presenterStockCatalogId");
        if (presenterId.isEmpty() || stocks == null) return null;
        for (int index = 0; index < stocks.length(); index++) {
            JSONObject stock = stocks.optJSONObject(index);
            if (stock != null && presenterId.equals(stock.optString("id"))) return stock;
        }
        return null;
    }

    /**
     * Rectangles are percentages of the canvas: each side must be at least 4 and fit within 0–100.
     * For example, x 60 with width 45 reaches 105 and fails.
     */
    private static void validateRect(JSONObject rect) throws org.json.JSONException {
        double x = rect.getDouble("x");
        double y = rect.getDouble("y");
        double width = rect.getDouble("width");
        double height = rect.getDouble("height");
        if (!Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)
                || x < 0 || y < 0 || width < 4 || height < 4
                || x + width > 100 || y + height > 100) {
            throw new org.json.JSONException("模板区域超出画布");
        }
    }

    /**
     * Each key must be a slot key whose style has exactly one member, an integral `fontSize` from
     * 14 to 64. For example, 18.5 fails while 18 passes.
     */
    private static void validateLayoutStyles(JSONObject styles) throws org.json.JSONException {
        java.util.Iterator<String> slots = styles.keys();
        while (slots.hasNext()) {
            String slot = slots.next();
            if (!java.util.Arrays.asList(NativeCommerceTemplate.SLOT_KEYS).contains(slot)) {
                throw new org.json.JSONException("模板局部样式包含无效文字区域");
            }
            JSONObject style = styles.getJSONObject(slot);
            Object fontSize = style.opt("fontSize");
            if (style.length() != 1 || !(fontSize instanceof Number)) {
                throw new org.json.JSONException("模板局部样式仅支持字号");
            }
            double value = ((Number) fontSize).doubleValue();
            if (!Double.isFinite(value) || value != Math.rint(value)
                    || value < 14 || value > 64) {
                throw new org.json.JSONException("模板局部字号不正确");
            }
        }
    }

    /**
     * Static members only; the class is never instantiated.
     */
    private NativeTemplateCatalog() {}
}
