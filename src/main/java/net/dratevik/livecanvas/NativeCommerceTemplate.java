/*
 * Builds and maintains a commerce scene stored as JSON: a "template" object holding eight text
 * slots and product ids, a "layers" array, and a "background" color. apply merges an incoming
 * template with the current slots, keeps the user's non-template layers, regenerates product and
 * slot text layers in a fixed order, and writes the result back into the caller's scene. syncEdits
 * copies edits made on slot text layers back into the template slots and flags them manual. apply
 * and recolor call syncEdits first, so later merges respect those flags. refreshPresenter and
 * refreshAi re-place presenter layers and switch the automatic AI label whenever avatar visibility
 * changes. drawBackground paints the backdrop.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCommerceTemplate {

    /**
     * The order here sets the order of merged slots and of generated slot text layers. It is
     * index-aligned with SLOT_NAMES, so the two arrays must change together.
     */
    static final String[] SLOT_KEYS = {
            "title", "tags", "core", "headline", "trust", "badge", "banner", "ai"
    };
    /**
     * Layer names for the generated slot text layers, read by the same index as SLOT_KEYS.
     */
    private static final String[] SLOT_NAMES = {
            "商品标题", "商品标签", "核心卖点", "展示标题", "商品资质", "商品角标", "底部横幅", "AI主播标识"
    };

    /**
     * A null scene or a missing template gives false. ensure, syncEdits, recolor, refreshPresenter
     * and drawBackground all return early when this is false.
     */
    static boolean isTemplate(JSONObject scene) {
        JSONObject template = scene == null ? null : scene.optJSONObject("template");
        return template != null && template.optInt("version") == 1
                && "commerce".equals(template.optString("mode"));
    }

    /**
     * Returns true only when it built layers. A scene whose layers array is non-empty keeps its
     * layers and only has its automatic AI label visibility re-synced. A missing or empty array
     * triggers a full apply, using the scene's own template as the source.
     */
    static boolean ensure(JSONObject scene, String ratio) throws JSONException {
        if (!isTemplate(scene)) return false;
        JSONArray layers = scene.optJSONArray("layers");
        if (layers != null && layers.length() != 0) {
            refreshAi(scene); return false;
        }
        // apply copies source through toString before changing anything, so the scene's own
        // template can serve as the source.
        apply(scene, scene.getJSONObject("template"), ratio); return true;
    }

    /**
     * All work happens on a string copy of the scene. The caller's scene is written only at the
     * end, so the exceptions thrown for a bad source, an unloaded catalog template or too many
     * layers leave it unchanged.
     */
    static void apply(JSONObject scene, JSONObject source, String ratio) throws JSONException {
        if (source == null || source.optInt("version") != 1
                || !"commerce".equals(source.optString("mode"))) {
            throw new IllegalArgumentException("请选择带货模板");
        }
        // Deep copy, so that syncEdits and the layer edits below do not touch the caller's objects
        // before the final write-back.
        JSONObject oldScene = new JSONObject(scene.toString());
        // Folding text-layer edits into the copy's slots first lets the merge below see the user's
        // latest text and manual flags.
        syncEdits(oldScene);
        JSONObject oldTemplate = oldScene.optJSONObject("template");
        JSONObject template = new JSONObject(source.toString());
        // An empty templateId marks a template with no catalog entry. For it, the catalog-only
        // rules below are skipped: the version check, product-change detection, presenter mode,
        // avatar, sticker and background filtering, and the catalog background color.
        boolean missingCatalog = template.optString("templateId").isEmpty();
        if (!missingCatalog && (template.optInt("templateVersion") != 1
                || NativeTemplateCatalog.entry(template) == null)) {
            throw new IllegalArgumentException("模板尚未加载，请重新打开");
        }
        // Products count as changed when the trimmed id sets differ or the first ids differ.
        // Example: old ["a","b"] and new ["b","a"] form equal sets, but "a" differs from "b", so
        // productChanged is true.
        boolean productChanged = !missingCatalog && oldTemplate != null
                && (!sameProductIds(oldTemplate.optJSONArray("productIds"),
                template.optJSONArray("productIds"))
                || !NativeApi.array(oldTemplate.opt("productIds")).optString(0)
                .equals(NativeApi.array(template.opt("productIds")).optString(0)));
        JSONArray slots = template.optJSONArray("slots");
        if (slots == null) slots = new JSONArray();
        JSONArray mergedSlots = new JSONArray();
        // Starts true if either template was marked manual, unless the products changed. Any slot
        // that ends up manual in the loop also sets it.
        boolean slotsChanged = !productChanged && (template.optBoolean("manual", false)
                || oldTemplate != null && oldTemplate.optBoolean("manual", false));
        // Each key yields exactly one slot, so mergedSlots always holds all eight keys. The slot
        // lookup at the text-layer loop depends on that.
        for (String key : SLOT_KEYS) {
            JSONObject incoming = slot(slots, key);
            JSONObject existing = oldTemplate == null ? null
                    : slot(oldTemplate.optJSONArray("slots"), key);
            // On a product change, non-AI incoming slots are copied and cleared of the manual
            // flag. If an incoming slot's text equals the old manually edited text, it is blanked
            // and hidden, so the previous product's edited copy does not come back.
            if (productChanged && !"ai".equals(key) && incoming != null) {
                incoming = new JSONObject(incoming.toString());
                if (existing != null && existing.optBoolean("manual")
                        && incoming.optString("text").equals(existing.optString("text"))) {
                    incoming.put("text", "").put("visible", false);
                }
                incoming.put("manual", false);
            }
            // A manual edit survives unless the products changed (the AI slot always keeps it)
            if ((!productChanged || "ai".equals(key)) && existing != null
                    && existing.optBoolean("manual")
                    && (incoming == null || !incoming.optBoolean("manual"))) {
                // Example: with unchanged products, an old manual title "X" and an incoming
                // automatic title "Y", the slot keeps "X". An incoming slot that is itself manual
                // wins instead.
                incoming = existing;
            }
            // A key missing from both the source and the old template becomes an empty, hidden,
            // automatic slot.
            if (incoming == null) incoming = new JSONObject().put("key", key)
                    .put("text", "").put("visible", false).put("manual", false);
            // Copied so that later puts, such as the AI text written in the layer loop, never
            // change the source, oldTemplate or the incoming array.
            incoming = new JSONObject(incoming.toString());
            // Blank text forces the slot hidden whatever its stored visible flag says.
            if (incoming.optString("text").trim().isEmpty()) {
                incoming.put("visible", false);
            }
            if (incoming.optBoolean("manual", false)) slotsChanged = true;
            mergedSlots.put(incoming);
        }
        template.put("slots", mergedSlots).put("manual", slotsChanged);
        // primary falls back to the theme default when primaryColor does not parse. Writing the
        // hex back stores the readable-adjusted color.
        int color = primary(template);
        template.put("primaryColor", NativeCommerceTheme.hex(color));

        // Holds copies of the old scene's layers that the template does not generate, after the
        // catalog filters below.
        List<JSONObject> preserved = new ArrayList<>();
        boolean productFixedPresenter = !missingCatalog
                && "product".equals(template.optString("presenterMode"));
        boolean keptAvatar = false;
        JSONArray currentLayers = oldScene.optJSONArray("layers");
        if (currentLayers != null) {
            for (int index = 0; index < currentLayers.length(); index++) {
                JSONObject layer = currentLayers.optJSONObject(index);
                // Product and slot text layers are always discarded here and regenerated below.
                if (layer == null || owned(layer)) continue;
                JSONObject props = NativeApi.object(layer.opt("properties"));
                // For catalog templates at most one avatar survives: the first visible one. None
                // survive when presenterMode was "product", and hidden avatars are always dropped.
                if (!missingCatalog && "avatar".equals(layer.optString("type"))) {
                    if (productFixedPresenter || !layer.optBoolean("visible", true) || keptAvatar) continue;
                    keptAvatar = true;
                }
                // A product sticker survives only if its ids match the new product ids. Without a
                // catalog, every sticker is kept.
                if (!missingCatalog && "product_sticker".equals(props.optString("role"))
                        && !matchingProductSticker(layer, template.optJSONArray("productIds"))) {
                    continue;
                }
                // In "template" background mode, user layers with these two background roles are
                // dropped.
                if (!missingCatalog && "template".equals(template.optString("backgroundMode"))
                        && ("commerce_background".equals(props.optString("role"))
                        || "market_background".equals(props.optString("role")))) {
                    continue;
                }
                preserved.add(new JSONObject(layer.toString()));
            }
        }
        if (!missingCatalog) {
            // The presenter mode is recomputed from the kept layers, so dropping every avatar
            // switches it to "product".
            template.put("presenterMode", visibleAvatar(preserved) ? "avatar" : "product");
        }
        // May be null. Every placement below then falls back to built-in frames chosen by ratio.
        JSONObject catalogLayout = NativeTemplateCatalog.layout(template, ratio);
        // Layers are assembled in a fixed order: media behind the presenter, presenters, stickers
        // or generated products, slot texts, then all remaining kept layers.
        JSONArray next = new JSONArray();
        for (JSONObject layer : preserved) {
            if (behindPresenter(layer)) next.put(layer);
        }
        for (JSONObject layer : preserved) {
            if (presenter(layer)) next.put(layer);
        }
        // When a visible matching sticker exists, no product layers are generated for the ids.
        boolean hasConfiguredSticker = false;
        for (JSONObject layer : preserved) {
            if (visibleProductSticker(layer)) {
                if (catalogLayout != null) position(layer, catalogLayout.getJSONObject("sticker"));
                else {
                    // Fallback frame: height is clamped to 4..28 (default 25) and the bottom sits
                    // at 95.5, where the fallback banner begins. Example: height 25 gives y 70.5.
                    double height = Math.max(4, Math.min(28, layer.optDouble("height", 25)));
                    layer.put("x", 5).put("y", 95.5D - height)
                            .put("width", 90).put("height", height);
                }
                next.put(layer);
                hasConfiguredSticker = true;
            }
        }
        JSONArray ids = template.optJSONArray("productIds");
        if (!hasConfiguredSticker && ids != null) {
            // At most six products are made, from the last index to the first. Blank ids are
            // skipped, but the count still uses the full length, so positions keep gaps. Example:
            // ["a","","c"] gives layers at index 2 and 0 out of 3. templateIndex lets
            // refreshPresenter re-place them later.
            for (int index = Math.min(6, ids.length()) - 1; index >= 0; index--) {
                String productId = ids.optString(index).trim();
                if (productId.isEmpty()) continue;
                JSONObject product = NativeSceneModel.layer("product", "商品 " + (index + 1));
                product.put("properties", new JSONObject().put("productId", productId)
                        .put("role", "commerce_product").put("fit", "contain")
                        .put("templateIndex", index));
                if (catalogLayout != null) {
                    positionCatalogProduct(product, index, Math.min(6, ids.length()),
                            catalogLayout.getJSONObject("products"));
                } else {
                    positionProduct(product, index, Math.min(6, ids.length()),
                            ratio, template.optString("layout", "standard"));
                }
                next.put(product);
            }
        }
        // Read from next, which already holds the kept presenters.
        boolean avatarActive = visibleAvatar(next);
        for (int index = 0; index < SLOT_KEYS.length; index++) {
            String key = SLOT_KEYS[index];
            JSONObject data = slot(mergedSlots, key);
            String text = data.optString("text").trim();
            // A slot shows only if its visible flag (default true) is set and its trimmed text is
            // non-empty.
            boolean visible = data.optBoolean("visible", true) && !text.isEmpty();
            // The automatic AI label gets fixed text and is visible only alongside a visible
            // avatar. Writing this to the slot keeps the template in step with the layer.
            if ("ai".equals(key) && !data.optBoolean("manual")) {
                text = "AI主播";
                visible = avatarActive;
                data.put("text", text).put("visible", avatarActive);
            }
            JSONObject layer = NativeSceneModel.layer("text", SLOT_NAMES[index]);
            // The commerce_text role makes owned() match this layer, and templateSlot links it to
            // its slot for syncEdits and refreshAi.
            layer.getJSONObject("properties").put("role", "commerce_text")
                    .put("templateSlot", key).put("posterRole", key)
                    .put("text", text).put("manual", data.optBoolean("manual", false));
            layer.put("visible", visible);
            if (catalogLayout != null) {
                position(layer, catalogLayout.getJSONObject("slots").getJSONObject(key));
            } else {
                positionText(layer, key, ratio);
            }
            // Runs after positioning because styleText reads the layer's width for textBaseWidth.
            styleText(layer, template, color, catalogLayout);
            next.put(layer);
        }
        // Places every kept layer not already added by the earlier passes.
        for (JSONObject layer : preserved) {
            if (!presenter(layer) && !behindPresenter(layer)
                    && !visibleProductSticker(layer)) {
                next.put(layer);
            }
        }
        // Checked before anything is written to the caller's scene, so a rejected apply leaves it
        // as it was.
        if (next.length() > 16) {
            throw new IllegalArgumentException("图层不足，请删除一些图层后再应用模板（最多16个）");
        }

        // Catalog templates take their background color from the entry. Others derive it from the
        // primary color through mix.
        JSONObject catalog = missingCatalog ? null : NativeTemplateCatalog.entry(template);
        oldScene.put("template", template).put("layers", next)
                .put("background", catalog == null
                        ? NativeCommerceTheme.hex(NativeCommerceTheme.mix(color, 94))
                        : catalog.getString("backgroundColor"));
        // Places the presenter layers and updates AI label visibility on the copy before it is
        // copied out.
        refreshPresenter(oldScene, ratio);
        // Refill the caller's existing layers array in place instead of replacing it
        JSONArray target = scene.optJSONArray("layers");
        // A scene without a layers array gets a new one, which is attached in the final put.
        if (target == null) target = new JSONArray();
        while (target.length() > 0) target.remove(0);
        for (int index = 0; index < next.length(); index++) {
            target.put(next.opt(index));
        }
        // Only template, layers and background are replaced. Other scene keys stay as the caller
        // had them.
        scene.put("template", oldScene.getJSONObject("template")).put("layers", target)
                .put("background", oldScene.getString("background"));
    }

    /**
     * For each owned layer, compares its text and visibility with its slot. Any difference copies
     * the layer's state into the slot and flags both slot and layer manual. Slots that no layer
     * refers to are hidden and flagged manual, so a deleted text layer stays hidden through a
     * later apply. The template's manual flag ends true if any slot is manual.
     */
    static void syncEdits(JSONObject scene) throws JSONException {
        if (!isTemplate(scene)) return;
        JSONArray slots = scene.getJSONObject("template").optJSONArray("slots");
        JSONArray layers = scene.optJSONArray("layers");
        // Nothing to compare when slots or layers are missing or empty.
        if (slots == null || layers == null || layers.length() == 0) return;
        Set<String> used = new HashSet<>();
        boolean manual = scene.getJSONObject("template").optBoolean("manual", false);
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            JSONObject props = layer.optJSONObject("properties");
            // Owned product layers carry no templateSlot. Their empty key is recorded and normally
            // finds no slot.
            if (props == null || !owned(layer)) continue;
            String key = props.optString("templateSlot");
            used.add(key);
            JSONObject data = slot(slots, key);
            if (data == null) continue;
            String text = props.optString("text");
            boolean visible = layer.optBoolean("visible", true);
            // True only for an AI label that neither the layer nor the slot marks as manual.
            boolean ai = "ai".equals(key) && !props.optBoolean("manual")
                    && !data.optBoolean("manual");
            // For the automatic AI label, text that differs only by spaces does not count as an
            // edit.
            boolean textChanged = ai
                    ? !text.replace(" ", "").equals(data.optString("text").replace(" ", ""))
                    : !text.equals(data.optString("text"));
            // An automatic AI label hidden only because no avatar is visible is not an edit
            boolean stateChanged = visible != data.optBoolean("visible", true)
                    && (!ai || visible || visibleAvatar(layers));
            // A layer already flagged manual also pushes its state into a slot that is not yet
            // manual.
            if (textChanged || stateChanged
                    || props.optBoolean("manual") && !data.optBoolean("manual")) {
                data.put("text", text).put("visible", visible).put("manual", true);
                props.put("manual", true);
                manual = true;
            }
        }
        // A second pass over slots catches slots whose layers were deleted and recomputes the
        // template's manual flag from every slot.
        for (int index = 0; index < slots.length(); index++) {
            JSONObject data = slots.optJSONObject(index);
            if (data != null && !used.contains(data.optString("key"))) {
                data.put("visible", false).put("manual", true);
                manual = true;
            }
            if (data != null && data.optBoolean("manual")) manual = true;
        }
        scene.getJSONObject("template").put("manual", manual);
    }

    /**
     * Applies a user-picked color after syncing edits. autoColor is set false and the background
     * is recomputed from the adjusted color. Each owned text layer is restyled without a catalog
     * layout. For catalog templates, a previous font size in 14..64 is then restored, so
     * recoloring keeps the sizes.
     */
    static void recolor(JSONObject scene, int selectedColor) throws JSONException {
        if (!isTemplate(scene)) return;
        syncEdits(scene);
        int color = NativeCommerceTheme.readable(selectedColor);
        JSONObject template = scene.getJSONObject("template");
        template.put("primaryColor", NativeCommerceTheme.hex(color)).put("autoColor", false);
        scene.put("background", NativeCommerceTheme.hex(NativeCommerceTheme.mix(color, 94)));
        JSONArray layers = scene.optJSONArray("layers");
        if (layers == null) return;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            // The text-type check skips generated product layers, which are owned but not text.
            if (layer == null || !owned(layer) || !"text".equals(layer.optString("type"))) continue;
            JSONObject props = layer.getJSONObject("properties");
            // Read before styleText overwrites it. A missing size reads as 0, which is outside
            // 14..64, so the newly styled size stays.
            int fontSize = props.optInt("fontSize");
            styleText(layer, template, color, null);
            JSONObject catalog = NativeTemplateCatalog.entry(template);
            if (catalog != null && fontSize >= 14 && fontSize <= 64) {
                props.put("fontSize", fontSize);
            }
        }
    }

    /**
     * Catalog templates recompute presenterMode from avatar visibility. When the mode flips, slot
     * texts other than AI, generated products and matching stickers are re-placed from the new
     * layout. Visible presenters are repositioned on every call. It finishes by re-syncing the AI
     * label.
     */
    static void refreshPresenter(JSONObject scene, String ratio) throws JSONException {
        if (!isTemplate(scene)) return;
        JSONArray layers = scene.optJSONArray("layers");
        if (layers == null) return;
        JSONObject template = scene.getJSONObject("template");
        JSONObject catalog = NativeTemplateCatalog.entry(template);
        boolean catalogPresenterChanged = false;
        if (catalog != null) {
            String nextPresenterMode = visibleAvatar(layers) ? "avatar" : "product";
            catalogPresenterChanged = !nextPresenterMode.equals(template.optString("presenterMode"));
            template.put("presenterMode", nextPresenterMode);
        }
        JSONObject layout = NativeTemplateCatalog.layout(template, ratio);
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            if (presenter(layer) && layer.optBoolean("visible", true)) {
                if (layout != null) {
                    position(layer, layout.getJSONObject("avatar"));
                    // A catalog presenterFit of "contain" is copied onto the presenter's
                    // properties.
                    if ("contain".equals(catalog.optString("presenterFit"))) {
                        layer.getJSONObject("properties").put("fit", "contain");
                    }
                } else if ("16:9".equals(ratio)) {
                    layer.put("x", 44).put("y", 8).put("width", 40).put("height", 78);
                } else {
                    layer.put("x", 5).put("y", 29).put("width", 90).put("height", 58);
                }
            } else if (catalogPresenterChanged && layout != null) {
                JSONObject props = NativeApi.object(layer.opt("properties"));
                if ("commerce_text".equals(props.optString("role"))
                        && !"ai".equals(props.optString("templateSlot"))) {
                    String slot = props.optString("templateSlot");
                    JSONObject slotLayout = layout.getJSONObject("slots").optJSONObject(slot);
                    if (slotLayout != null) {
                        position(layer, slotLayout);
                        styleText(layer, template, primary(template), layout);
                    }
                } else if ("commerce_product".equals(props.optString("role"))) {
                    // Uses the templateIndex stored when the product layer was created, together
                    // with the current product id count.
                    positionCatalogProduct(layer, props.optInt("templateIndex"),
                            template.optJSONArray("productIds").length(),
                            layout.getJSONObject("products"));
                } else if (matchingProductSticker(layer, template.optJSONArray("productIds"))) {
                    position(layer, layout.getJSONObject("sticker"));
                }
            }
        }
        refreshAi(scene);
    }

    /**
     * Returns true when it painted and false when it painted nothing: not a template, or a catalog
     * template in "custom" background mode. Catalog templates try the showcase background first
     * and fall back to the market background. Other templates use the theme background.
     */
    static boolean drawBackground(Canvas canvas, RectF bounds, JSONObject scene) {
        if (!isTemplate(scene)) return false;
        JSONObject template = scene.optJSONObject("template");
        JSONObject catalog = NativeTemplateCatalog.entry(template);
        if (catalog != null) {
            if ("custom".equals(template.optString("backgroundMode"))) return false;
            if (NativeTemplateShowcase.drawBackground(canvas, bounds, template.optString("templateId"))) {
                return true;
            }
            NativeCommerceTheme.drawMarketBackground(canvas, bounds, catalog, template); return true;
        }
        NativeCommerceTheme.drawBackground(canvas, bounds, primary(template),
                themeIndex(template.optString("theme"))); return true;
    }

    /**
     * Count is clamped to 1..6 and index to 0..count-1, then both index the tables as
     * [count-1][index]. Centers fall as index rises, and index 0 is widest. Example count 2, index
     * 1: width 40, center 37, height max(19.5, 24.45) = 24.45, x = 37 - 20 = 17, y = 71.05.
     */
    static void positionProduct(JSONObject layer, int rawIndex, int rawCount,
                                String ratio, String rawLayout) throws JSONException {
        int count = Math.max(1, Math.min(6, rawCount));
        int index = Math.max(0, Math.min(count - 1, rawIndex));
        double[][] widths = {
                {44}, {45, 40}, {39, 35, 32}, {35, 32, 29, 27},
                {32, 29.5, 27.5, 25.5, 23.5}, {32, 29.5, 27.5, 25.5, 24.5, 23.5}
        };
        double[][] centers = {
                {50}, {75, 37}, {77.5, 49.5, 23}, {79.5, 56.5, 36, 18.5},
                {81, 61, 43, 28, 14}, {81, 64, 48, 35, 24, 13}
        };
        double width = widths[count - 1][index];
        double center = centers[count - 1][index];
        double height = count == 1 ? 22 : Math.max(19.5, 25.5 - index * 1.05);
        // Wide frames narrow, grow taller and shift right. Example count 1: width 22.88, height
        // 31.9, center 97 - 48 × 0.52 = 72.04, x = 60.6.
        if ("16:9".equals(ratio)) {
            width *= 0.52; height *= 1.45; center = 97 - (98 - center) * 0.52;
        }
        // x is kept within 1..98-width, and the bottom edge always lands at 95.5.
        layer.put("x", Math.max(1, Math.min(98 - width, center - width / 2)))
                .put("y", 95.5 - height).put("width", width).put("height", height);
    }

    /**
     * Starts from the title frame, and each other key replaces all four values.
     */
    static void positionText(JSONObject layer, String key, String ratio) throws JSONException {
        double x = 6, y = 3.5, width = 88, height = 8.2;
        if ("tags".equals(key)) { x = 12; y = 12.2; width = 76; height = 4; }
        else if ("core".equals(key)) { x = 4; y = 16.7; width = 92; height = 4; }
        else if ("headline".equals(key)) { x = 4; y = 21.6; width = 92; height = 7.6; }
        else if ("trust".equals(key)) { x = 6; y = 29.6; width = 88; height = 4; }
        else if ("badge".equals(key)) { x = 5; y = 90; width = 24; height = 4; }
        else if ("banner".equals(key)) { x = 0; y = 95.5; width = 100; height = 4.5; }
        else if ("ai".equals(key)) { x = 79; y = 35; width = 8; height = 19; }
        // Wide layouts move the listed slots; the banner keeps its full-width place
        if ("16:9".equals(ratio)) {
            if ("title".equals(key)) { x = 4; y = 6; width = 40; height = 14; }
            else if ("tags".equals(key)) { x = 4; y = 21; width = 40; height = 8; }
            else if ("core".equals(key)) { x = 4; y = 30; width = 40; height = 8; }
            else if ("headline".equals(key)) { x = 4; y = 40; width = 40; height = 15; }
            else if ("trust".equals(key)) { x = 4; y = 56; width = 40; height = 8; }
            else if ("badge".equals(key)) { x = 4; y = 88; width = 19; height = 7.5; }
            else if ("ai".equals(key)) { x = 84; y = 23; width = 5; height = 32; }
        }
        layer.put("x", x).put("y", y).put("width", width).put("height", height);
    }

    /**
     * Matches the roles apply regenerates: generated products, slot texts, and any role with the
     * commerce_slot_ prefix. Layers without properties are never owned.
     */
    static boolean owned(JSONObject layer) {
        JSONObject props = layer == null ? null : layer.optJSONObject("properties");
        if (props == null) return false;
        String role = props.optString("role");
        return "commerce_product".equals(role) || "commerce_text".equals(role)
                || role.startsWith("commerce_slot_");
    }

    /**
     * "luxury" maps straight to 2. Other names map to their position in KEYS, and unknown or empty
     * names map to 0.
     */
    static int themeIndex(String theme) {
        if ("luxury".equals(theme)) return 2;
        for (int index = 0; index < NativeCommerceTheme.KEYS.length; index++) {
            if (NativeCommerceTheme.KEYS[index].equals(theme)) return index;
        }
        return 0;
    }

    /**
     * An unparsable primaryColor falls back to the theme default, and the result always passes
     * through readable.
     */
    private static int primary(JSONObject template) {
        int fallback = NativeCommerceTheme.DEFAULTS[themeIndex(template.optString("theme"))];
        return NativeCommerceTheme.readable(NativeTextStyle.parseColor(
                template.optString("primaryColor"), fallback));
    }

    /**
     * Returns the first slot whose key matches. Null slots or no match give null.
     */
    private static JSONObject slot(JSONArray slots, String key) {
        if (slots == null) return null;
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            if (slot != null && key.equals(slot.optString("key"))) return slot;
        }
        return null;
    }

    /**
     * A layer without a visible flag counts as visible.
     */
    static boolean visibleAvatar(JSONArray layers) {
        if (layers == null) return false;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && "avatar".equals(layer.optString("type"))
                    && layer.optBoolean("visible", true)) return true;
        }
        return false;
    }

    /**
     * List overload used inside apply before the layer array is built.
     */
    private static boolean visibleAvatar(List<JSONObject> layers) {
        for (JSONObject layer : layers) {
            if ("avatar".equals(layer.optString("type"))
                    && layer.optBoolean("visible", true)) return true;
        }
        return false;
    }

    /**
     * Only visible product stickers can match, and never against empty ids. The sticker's ids may
     * be a JSON array, a string holding a JSON array, or a comma-separated string. A malformed
     * bracket string gives false. Example: "a, b" matches ["b","a"].
     */
    static boolean matchingProductSticker(JSONObject layer, JSONArray productIds) {
        if (!visibleProductSticker(layer) || productIds == null || productIds.length() == 0) {
            return false;
        }
        JSONObject props = NativeApi.object(layer.opt("properties"));
        JSONArray stickerIds = props.optJSONArray("productIds");
        if (stickerIds == null) {
            String text = props.optString("productIds").trim();
            try {
                if (text.startsWith("[")) stickerIds = new JSONArray(text);
            } catch (JSONException ignored) {
                return false;
            }
            if (stickerIds == null) {
                stickerIds = new JSONArray();
                if (!text.isEmpty()) {
                    for (String item : text.split(",")) {
                        if (!item.trim().isEmpty()) stickerIds.put(item.trim());
                    }
                }
            }
        }
        return sameProductIds(stickerIds, productIds);
    }

    /**
     * Compares trimmed, non-blank ids as sets, so order and duplicates are ignored. Example:
     * ["a","a"," "] equals ["a"]. Two null or empty arrays are equal.
     */
    private static boolean sameProductIds(JSONArray left, JSONArray right) {
        Set<String> leftIds = new HashSet<>();
        Set<String> rightIds = new HashSet<>();
        if (left != null) {
            for (int index = 0; index < left.length(); index++) {
                if (!left.optString(index).trim().isEmpty()) {
                    leftIds.add(left.optString(index).trim());
                }
            }
        }
        if (right != null) {
            for (int index = 0; index < right.length(); index++) {
                if (!right.optString(index).trim().isEmpty()) {
                    rightIds.add(right.optString(index).trim());
                }
            }
        }
        return leftIds.equals(rightIds);
    }

    /**
     * getDouble throws when the frame lacks any of the four keys.
     */
    private static void position(JSONObject layer, JSONObject frame) throws JSONException {
        for (String key : new String[]{"x", "y", "width", "height"}) {
            layer.put(key, frame.getDouble(key));
        }
    }

    /**
     * Lays out one of up to six products inside a catalog frame. A single product fills the frame.
     * "shelf", the default, staggers shrinking products from right to left on a shared bottom
     * edge. Other arrangements use a grid.
     */
    private static void positionCatalogProduct(JSONObject layer, int rawIndex, int rawCount,
                                               JSONObject frame) throws JSONException {
        int count = Math.max(1, Math.min(6, rawCount));
        int index = Math.max(0, Math.min(count - 1, rawIndex));
        double left = frame.getDouble("x");
        double top = frame.getDouble("y");
        double width = frame.getDouble("width");
        double height = frame.getDouble("height");
        String arrange = frame.optString("arrangement", "shelf");
        if (count == 1) {
            position(layer, frame); return;
        }
        if ("shelf".equals(arrange)) {
            // Shelf example with frame x 10, y 50, width 60, height 30, count 3, index 1: scale
            // .432, width 25.92, gap .3, center 28.8, height 28.35, x = max(10, min(44.08, 25.84))
            // = 25.84, y = 51.65.
            double scale = count == 2 ? .57 : .46 - index * .028;
            double productWidth = Math.max(4, width * scale);
            double gap = count == 2 ? .52 : .6 / (count - 1);
            double center = width * (.78 - gap * index);
            double productHeight = Math.max(4, height * (1 - index * .055));
            layer.put("x", Math.max(left, Math.min(left + width - productWidth,
                            left + center - productWidth / 2)))
                    .put("y", top + height - productHeight)
                    .put("width", productWidth).put("height", productHeight);
            return;
        }
        // "stack" uses one column for up to three products and two otherwise. Other grids use two
        // columns for two products and three otherwise.
        int columns = "stack".equals(arrange) ? (count <= 3 ? 1 : 2)
                : (count == 2 ? 2 : 3);
        int rows = (count + columns - 1) / columns;
        // Grid example with count 5 in a 60 × 30 frame: 3 columns, 2 rows, gap 1.2, cells 19.2 ×
        // 14.4. Index 4 sits in column 1, row 1, at offsets 20.4 and 15.6.
        double gap = Math.min(1.5, Math.min(width / columns, height / rows) * .08);
        double cellWidth = (width - gap * (columns - 1)) / columns;
        double cellHeight = (height - gap * (rows - 1)) / rows;
        layer.put("x", left + index % columns * (cellWidth + gap))
                .put("y", top + index / columns * (cellHeight + gap))
                .put("width", Math.max(4, cellWidth)).put("height", Math.max(4, cellHeight));
    }

    /**
     * Shows or hides every automatic AI label layer, and the AI slot, by whether any avatar is
     * visible. Manual labels or a manual slot are left alone. It does not check isTemplate and
     * needs a template object in the scene, which its two callers ensure.
     */
    static void refreshAi(JSONObject scene) throws JSONException {
        JSONArray layers = scene.optJSONArray("layers");
        if (layers == null) return;
        boolean visible = visibleAvatar(layers);
        JSONObject slot = slot(scene.getJSONObject("template").optJSONArray("slots"), "ai");
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null || !owned(layer)) continue;
            if (!"ai".equals(NativeApi.object(layer.opt("properties"))
                    .optString("templateSlot"))) continue;
            if (NativeApi.object(layer.opt("properties")).optBoolean("manual")
                    || slot != null && slot.optBoolean("manual")) continue;
            layer.put("visible", visible);
            if (slot != null) slot.put("visible", visible);
        }
    }

    /**
     * Avatars, cameras and live-source videos count as presenters.
     */
    private static boolean presenter(JSONObject layer) {
        String type = layer.optString("type");
        return "avatar".equals(type) || "camera".equals(type)
                || "video".equals(type) && NativeApi.object(layer.opt("properties"))
                .optBoolean("liveSource", false);
    }

    /**
     * Background, image and non-live video layers other than product stickers are placed before
     * the presenters.
     */
    private static boolean behindPresenter(JSONObject layer) {
        return !presenter(layer) && ("background".equals(layer.optString("type"))
                || "image".equals(layer.optString("type"))
                || "video".equals(layer.optString("type")))
                && !"product_sticker".equals(NativeApi.object(layer.opt("properties"))
                .optString("role"));
    }

    private static boolean visibleProductSticker(JSONObject layer) {
        return "image".equals(layer.optString("type")) && layer.optBoolean("visible", true)
                && "product_sticker".equals(NativeApi.object(layer.opt("properties"))
                .optString("role"));
    }

    /**
     * Sets font size from the text's code-point length. Example: a 10-character title gets 32 and
     * a 7-character headline gets 38. Filled slots get an opaque primary-colored box, while other
     * slots get transparent backgrounds with primary-colored text. Catalog templates then overlay
     * their per-slot style and layout size, capped for long text.
     */
    private static void styleText(JSONObject layer, JSONObject template, int primary,
                                  JSONObject catalogLayout) throws JSONException {
        JSONObject props = layer.getJSONObject("properties");
        String key = props.optString("templateSlot");
        String text = props.optString("text");
        // Counts code points, so characters outside the basic plane count once.
        int length = text.codePointCount(0, text.length());
        int size = 16;
        if ("title".equals(key)) {
            size = length > 16 ? 20 : length > 12 ? 25 : length > 8 ? 32
                    : length > 5 ? 42 : 52;
        } else if ("headline".equals(key)) {
            size = length > 12 ? 23 : length > 9 ? 29 : length > 6 ? 38 : 48;
        } else if ("banner".equals(key)) size = 19;
        else if ("core".equals(key)) size = 18;
        else if ("badge".equals(key)) size = 17;
        else if ("ai".equals(key)) size = 24;
        boolean filled = Arrays.asList("tags", "core", "badge", "banner", "ai")
                .contains(key);
        String surface = NativeCommerceTheme.hex(primary);
        // Filled slots get white text when it contrasts enough with the primary color
        String color = filled ? NativeCommerceTheme.contrast(primary, -1) >= 4.5
                ? "#FFFFFF" : "#10291E" : surface;
        if ("trust".equals(key)) color = "#C52A32";
        else if ("badge".equals(key)) color = "#FFF1A1";
        else if ("ai".equals(key)) {
            surface = "#050505";
            color = "#FFFFFF";
        }
        props.put("textStyle", "poster").put("posterRole", key)
                .put("fontSize", size)
                .put("textBaseWidth", layer.optDouble("width", 90))
                .put("textColor", color)
                .put("backgroundColor", surface)
                .put("backgroundOpacity", filled ? 100 : 0)
                .put("fontFamily", "sans-serif").put("fontWeight", "bold")
                .put("verticalText", "ai".equals(key))
                .put("textAlign", "center")
                .put("cornerRadius", "core".equals(key) || "badge".equals(key) ? 20
                        : "ai".equals(key) ? 18 : 0);
        JSONObject catalog = NativeTemplateCatalog.entry(template);
        JSONObject style = catalog == null ? null
                : catalog.optJSONObject("styles").optJSONObject(key);
        // Catalog style keys overwrite the defaults above wholesale, including colors.
        if (style != null) {
            Iterator<String> keys = style.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                props.put(name, style.get(name));
            }
            size = style.optInt("fontSize", size);
            JSONObject layoutStyle = catalogLayout == null ? null
                    : catalogLayout.optJSONObject("styles");
            JSONObject layoutSlot = layoutStyle == null ? null
                    : layoutStyle.optJSONObject(key);
            // The layout's size, when present, wins over the catalog style's size.
            if (layoutSlot != null) size = layoutSlot.getInt("fontSize");
            // Long text caps the size. Example: a catalog size 48 on 15 characters becomes min(48,
            // 26) = 26. Over 20 characters caps at 20, with a floor of 14.
            if (length > 20) {
                size = Math.max(14, Math.min(size, 20));
            } else if (length > 12) {
                size = Math.max(14, Math.min(size, 26));
            }
            props.put("fontSize", size);
        }
    }

    /**
     * Private constructor, since every member is static.
     */
    private NativeCommerceTemplate() {}
}
