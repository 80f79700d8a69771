/*
 * Recognises a commerce template draft by a strict metadata shape, finds layers that are still
 * unbound template placeholders (presenter avatars and product images), and binds a real avatar or
 * a set of products into them. templateId is the gate that the other checks build on: it yields an
 * empty string for anything that is not a valid draft, and materialRole adds per-layer checks on
 * top of it. bindAvatar and syncMarker change the given root in place, while bindProducts
 * normalises and rebuilds a copy and returns it. After binding, the templateDraft marker is
 * removed once no layer carries placeholder keys and the template lists at least one product id.
 */
package net.dratevik.livecanvas;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板草稿的元数据校验、数字人物料识别与安全绑定。
 */
final class NativeTemplateDraft {
    /**
     * An empty string means "not a draft". The templateDraft object must have exactly two keys and
     * a numeric version of 1, so a string "1" is rejected. The template must be commerce mode with
     * version and templateVersion 1, and both objects must name the same catalog-known id. For
     * example,
     * {"templateDraft":{"version":1,"templateId":"X"},"template":{"version":1,"mode":"commerce","templateVersion":1,"templateId":"X"}}
     * returns "X" when X is known, and adding any third key to templateDraft returns "".
     */
    static String templateId(JSONObject root) {
        if (root == null) return "";
        JSONObject draft = root.optJSONObject("templateDraft");
        JSONObject template = root.optJSONObject("template");
        if (draft == null || draft.length() != 2 || !(draft.opt("version") instanceof Number) ||
                draft.optDouble("version") != 1D || template == null
                || template.optInt("version") != 1 ||
                !"commerce".equals(template.optString("mode")) ||
                template.optInt("templateVersion") != 1) return "";
        String id = draft.optString("templateId");
        return NativeTemplateCatalog.known(id) && id.equals(template.optString("templateId"))
                ? id : "";
    }

    static boolean isDraft(JSONObject root) {
        return !templateId(root).isEmpty();
    }

    /**
     * A layer counts as a placeholder only if its properties repeat the draft's template id and
     * its role and type pair up as presenter/avatar or product/image. The properties may hold
     * nothing beyond templateMaterial, templateId and an optional fit of "contain". Once a binding
     * adds a key such as avatarId or productId, the layer stops matching. For example,
     * {"templateId":"X","templateMaterial":"product","fit":"contain"} on an image layer gives
     * "product", but the same on a video layer gives "".
     */
    static String materialRole(JSONObject root, JSONObject layer) {
        String templateId = templateId(root);
        JSONObject props = layer == null ? null : layer.optJSONObject("properties");
        if (templateId.isEmpty() || props == null || !templateId.equals(props.optString("templateId"))) return "";
        String role = props.optString("templateMaterial");
        if ((!"presenter".equals(role) || !"avatar".equals(layer.optString("type"))) &&
                (!"product".equals(role) || !"image".equals(layer.optString("type")))) return "";
        // Any extra property key disqualifies the layer, which is how bound layers drop out of the
        // placeholder set.
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"templateMaterial".equals(key) && !"templateId".equals(key) && !"fit".equals(key)) return "";
        }
        if (props.has("fit") && !"contain".equals(props.optString("fit"))) return "";
        return role;
    }

    /**
     * Produces keys such as "template-draft:X:presenter", or "" when the layer is not a
     * placeholder.
     */
    static String mediaKey(JSONObject root, JSONObject layer) {
        String role = materialRole(root, layer);
        return role.isEmpty() ? "" : "template-draft:" + templateId(root) + ":" + role;
    }

    /**
     * Layers without a "visible" field count as visible, because the default passed to optBoolean
     * is true.
     */
    static boolean hasPresenter(JSONObject root) {
        JSONArray layers = root == null ? null : root.optJSONArray("layers");
        if (layers == null) return false;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && layer.optBoolean("visible", true) &&
                    "presenter".equals(materialRole(root, layer))) return true;
        }
        return false;
    }

    /**
     * Scanning starts at the index reported by NativeSceneModel.cameraCoverIndex, clamped to 0, so
     * layers before it are ignored. Any visible avatar layer is enough. A visible video layer also
     * counts when it is marked as an original and its source avatar passes
     * legacyOriginalHasPresenter.
     */
    static boolean needsLiveAvatar(JSONObject root) {
        JSONArray layers = root == null ? null : root.optJSONArray("layers");
        if (layers == null) return false;
        int start = Math.max(0, NativeSceneModel.cameraCoverIndex(layers));
        for (int i = start; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || !layer.optBoolean("visible", true)) continue;
            if ("avatar".equals(layer.optString("type"))) return true;
            if ("video".equals(layer.optString("type")) &&
                    NativeAvatarOriginalBinding.isOriginal(layer) &&
                    legacyOriginalHasPresenter(layers, layer.optJSONObject("properties"))) return true;
        }
        return false;
    }

    /**
     * The video's sourceAvatarLayerId must be a valid id that matches exactly one avatar layer.
     * That layer needs a valid avatarId that is not the text "null" and, when
     * avatarOriginalSourceAvatarId is present, equals it. Any matching layer that fails these
     * checks returns false at once, and two layers with the same id also give false.
     */
    private static boolean legacyOriginalHasPresenter(JSONArray layers, JSONObject props) {
        Object source = props == null ? null : props.opt("sourceAvatarLayerId");
        if (!(source instanceof String) || !validBindingId((String) source)) return false;
        int avatars = 0;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || !"avatar".equals(layer.optString("type")) ||
                    !source.equals(layer.opt("id"))) continue;
            JSONObject avatarProps = layer.optJSONObject("properties");
            Object avatarId = avatarProps == null ? null : avatarProps.opt("avatarId");
            if (!(avatarId instanceof String) || !validBindingId((String) avatarId) ||
                    "null".equalsIgnoreCase((String) avatarId)) return false;
            if (props.has("avatarOriginalSourceAvatarId") &&
                    !avatarId.equals(props.opt("avatarOriginalSourceAvatarId"))) return false;
            avatars++;
        }
        return avatars == 1;
    }

    /**
     * Text and logo layers count only when their text is not blank. The other listed media types
     * count just by being visible, and any unlisted type never counts.
     */
    static boolean hasDisplayContent(JSONObject root) {
        JSONArray layers = root == null ? null : root.optJSONArray("layers");
        if (layers == null) return false;
        int start = Math.max(0, NativeSceneModel.cameraCoverIndex(layers));
        for (int i = start; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || !layer.optBoolean("visible", true)) continue;
            String type = layer.optString("type");
            JSONObject props = layer.optJSONObject("properties");
            if (!materialRole(root, layer).isEmpty() || "avatar".equals(type) || "image".equals(type) ||
                    "video".equals(type) || "camera".equals(type) || "clock".equals(type) ||
                    "product".equals(type) || (("text".equals(type) || "logo".equals(type)) && props != null &&
                    !props.optString("text").trim().isEmpty())) return true;
        }
        return false;
    }

    /**
     * Placeholder keys are detected by presence alone, so a layer with a stray templateId still
     * blocks marker removal. refreshAi runs while templateDraft is still present. The marker is
     * dropped only when no such keys remain and productIds is non-empty.
     */
    static void syncMarker(JSONObject root) throws JSONException {
        if (!isDraft(root)) return;
        JSONArray layers = root.optJSONArray("layers");
        boolean materials = false;
        boolean presenter = false;
        if (layers != null) for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            JSONObject props = layer == null ? null : layer.optJSONObject("properties");
            if (props != null && (props.has("templateMaterial") || props.has("templateId"))) materials = true;
            if (layer != null && "avatar".equals(layer.optString("type")) && layer.optBoolean("visible", true)) presenter = true;
        }
        // getJSONObject cannot fail here, because isDraft already required a template object.
        JSONObject template = root.getJSONObject("template");
        // presenterMode is "avatar" if any visible avatar layer exists, whether bound or not;
        // otherwise it is "product".
        template.put("presenterMode", presenter ? "avatar" : "product");
        NativeCommerceTemplate.refreshAi(root);
        JSONArray productIds = template.optJSONArray("productIds");
        if (!materials && productIds != null && productIds.length() > 0) root.remove("templateDraft");
    }

    /**
     * Removing these two keys makes materialRole stop matching the layer; fit stays in place.
     */
    static void clearMaterial(JSONObject layer) {
        JSONObject props = layer == null ? null : layer.optJSONObject("properties");
        if (props == null) return;
        props.remove("templateMaterial");
        props.remove("templateId");
    }

    /**
     * Returns false and changes nothing when the id is invalid or no presenter placeholder exists.
     * Otherwise every presenter placeholder gets the avatar id, fit "contain" and a trimmed label,
     * which defaults to "数字人" when the name is blank.
     */
    static boolean bindAvatar(JSONObject root, String avatarId, String name) throws JSONException {
        if (!isDraft(root) || !validBindingId(avatarId)) return false;
        JSONArray layers = root.optJSONArray("layers");
        boolean presenter = false;
        if (layers != null) for (int i = 0; i < layers.length(); i++)
            if ("presenter".equals(materialRole(root, layers.optJSONObject(i)))) presenter = true;
        if (!presenter) return false;
        // layers is non-null here, because finding a presenter placeholder required it.
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null || !"presenter".equals(materialRole(root, layer))) continue;
            clearMaterial(layer);
            // clearMaterial must run first; otherwise avatarId would sit beside the placeholder
            // keys.
            layer.getJSONObject("properties").put("avatarId", avatarId).put("fit", "contain");
            layer.put("label", name == null || name.trim().isEmpty() ? "数字人" : name.trim());
        }
        // Despite the name, this flag is set by any remaining placeholder key, including those on
        // presenter layers.
        boolean products = false;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            JSONObject props = layer == null ? null : layer.optJSONObject("properties");
            if (props != null && (props.has("templateMaterial") || props.has("templateId"))) products = true;
        }
        JSONArray productIds = root.getJSONObject("template").optJSONArray("productIds");
        if (!products && productIds != null && productIds.length() > 0) root.remove("templateDraft");
        return true;
    }

    static JSONObject bindProducts(JSONObject root, JSONArray products, String market) throws JSONException {
        return bindProducts(root, products, market, false);
    }

    static JSONObject bindReplacementProducts(JSONObject root, JSONArray products, String market)
            throws JSONException {
        return bindProducts(root, products, market, true);
    }

    /**
     * Replacement mode needs a saved commerce template with a catalog entry, while normal mode
     * needs a draft. In both modes 1 to 6 products with unique, valid ids are required. Every
     * product-like layer is removed and the new product layers go where the first one stood. Any
     * exception leaves root untouched, because only the copy is edited.
     */
    private static JSONObject bindProducts(JSONObject root, JSONArray products, String market,
            boolean replaceSavedTemplate) throws JSONException {
        if (replaceSavedTemplate) {
            if (!NativeCommerceTemplate.isTemplate(root) ||
                    NativeTemplateCatalog.entry(root.optJSONObject("template")) == null) {
                throw new IllegalArgumentException("请先打开有效的市场模板");
            }
        } else if (!isDraft(root)) {
            throw new IllegalArgumentException("请先打开模板草稿");
        }
        if (products == null || products.length() < 1 || products.length() > 6) {
            throw new IllegalArgumentException("请选择1至6件本场商品");
        }
        Set<String> unique = new HashSet<>();
        JSONArray ids = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            String id = product == null ? "" : product.optString("id");
            // HashSet.add returns false on a duplicate, so repeating an id throws just like an
            // invalid one.
            if (!validBindingId(id) || !unique.add(id)) {
                throw new IllegalArgumentException("商品编号不正确");
            }
            ids.put(id);
        }

        // 在副本上规范化后再重排图层，原文档保持不变。
        JSONObject updated = new JSONObject(root.toString());
        NativeCommerceTemplate.syncEdits(updated);
        JSONArray layers = updated.getJSONArray("layers");
        JSONArray kept = new JSONArray();
        // In replacement mode productRegion never returns null, so the first removed layer does
        // not override it at the next step.
        JSONObject place = replaceSavedTemplate ? productRegion(updated, market) : null;
        int insert = -1;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            JSONObject props = layer.optJSONObject("properties");
            if ("product".equals(materialRole(updated, layer)) ||
                    "product".equals(layer.optString("type")) || (replaceSavedTemplate &&
                    "image".equals(layer.optString("type")) && props != null &&
                    "product_sticker".equals(props.optString("role")))) {
                if (place == null) place = layer;
                // Records the kept-list position at the first removed layer, so the new layers
                // take its slot in the stacking order.
                if (insert < 0) insert = kept.length();
            } else {
                kept.put(layer);
            }
        }
        if (place == null) {
            place = NativeTemplateCatalog.layout(updated.getJSONObject("template"), market)
                    .getJSONObject("products");
        }
        if (insert < 0) {
            // 没有商品图层时，插在第一个文字图层之前；没有文字图层则放在末尾。
            insert = kept.length();
            for (int i = 0; i < kept.length(); i++) {
                if ("text".equals(kept.getJSONObject(i).optString("type"))) { insert = i; break; }
            }
        }

        JSONArray merged = new JSONArray();
        // The loop runs one step past the last kept layer so that insert == kept.length() appends
        // at the end.
        for (int i = 0; i <= kept.length(); i++) {
            if (i == insert) {
                for (int product = 0; product < products.length(); product++) {
                    JSONObject layer = NativeSceneModel.layer("product",
                            products.getJSONObject(product).optString("name", "本场商品"));
                    layer.put("properties", new JSONObject()
                            .put("productId", ids.getString(product))
                            .put("role", "commerce_product")
                            .put("fit", "contain")
                            .put("templateIndex", product));
                    for (String key : new String[]{"x", "y", "width", "height", "rotation", "opacity",
                            "locked", "visible"}) if (place.has(key)) layer.put(key, place.get(key));
                    // Several products split the region horizontally, with a gap of 5% of each
                    // share, capped at 1. For example, width 300 and 3 products give gap min(1, 5)
                    // = 1 and width (300 − 2) / 3 ≈ 99.33, so x is offset by 0, ≈100.33 and
                    // ≈200.67. Each layer keeps the region's y and height.
                    if (products.length() > 1) {
                        double count = products.length();
                        double gap = Math.min(1D, place.getDouble("width") / count * 0.05D);
                        double width = (place.getDouble("width") - gap * (count - 1D)) / count;
                        if (width < 4D) throw new IllegalArgumentException("商品区域太窄，请放大后再选择多件商品");
                        layer.put("x", place.getDouble("x") + product * (width + gap)).put("width", width);
                    }
                    merged.put(layer);
                }
            }
            if (i < kept.length()) merged.put(kept.get(i));
        }
        // The layer limit is checked after merging, so many kept layers can reject even a single
        // product.
        if (merged.length() > 16) throw new IllegalArgumentException("最多支持16个图层");
        updated.put("layers", merged);
        updated.getJSONObject("template").put("productIds", ids);
        if (replaceSavedTemplate) updated.getJSONObject("template").put("autoColor", false);
        refreshAutomaticCopy(updated, products, replaceSavedTemplate);
        // In replacement mode on a saved template that is not a draft, syncMarker returns at once.
        syncMarker(updated);
        return updated;
    }

    /**
     * Collects the same product-like layers as bindProducts, except that product_sticker images
     * always count here. One layer is returned as a copy. Several layers must all be unrotated and
     * share their display settings, and their union box is returned. With no such layer, a copy of
     * the catalog layout's products region is used. For example, boxes at x 10 and x 70 with width
     * 50, y 20 and height 40 give x 10, y 20, width 110, height 40.
     */
    static JSONObject productRegion(JSONObject root, String market) throws JSONException {
        JSONArray layers = root.getJSONArray("layers");
        JSONObject result = null;
        int count = 0;
        double left = 0D;
        double top = 0D;
        double right = 0D;
        double bottom = 0D;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            JSONObject props = layer.optJSONObject("properties");
            if (!"product".equals(materialRole(root, layer)) &&
                    !"product".equals(layer.optString("type")) &&
                    (!"image".equals(layer.optString("type")) || props == null ||
                            !"product_sticker".equals(props.optString("role")))) continue;
            // getDouble throws JSONException if a coordinate is missing or not numeric.
            double x = layer.getDouble("x");
            double y = layer.getDouble("y");
            double width = layer.getDouble("width");
            double height = layer.getDouble("height");
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width) ||
                    !Double.isFinite(height) || width < 4D || height < 4D) {
                throw new IllegalArgumentException("商品区域尺寸不正确");
            }
            if (result == null) {
                result = new JSONObject(layer.toString());
                left = x;
                top = y;
                right = x + width;
                bottom = y + height;
            } else {
                if (result.optDouble("rotation", 0D) != 0D || layer.optDouble("rotation", 0D) != 0D) {
                    throw new IllegalArgumentException("请先将多件商品区域恢复为同一方向");
                }
                for (String key : new String[]{"opacity", "locked", "visible"}) {
                    // Compared as strings, so two missing values match ("null"), but a missing
                    // value and false do not.
                    if (!String.valueOf(result.opt(key)).equals(String.valueOf(layer.opt(key)))) {
                        throw new IllegalArgumentException("请先统一商品区域的显示设置");
                    }
                }
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x + width);
                bottom = Math.max(bottom, y + height);
            }
            count++;
        }
        if (result == null) {
            return new JSONObject(NativeTemplateCatalog.layout(root.getJSONObject("template"), market)
                    .getJSONObject("products").toString());
        }
        if (count > 1) {
            result.put("x", left).put("y", top).put("width", right - left).put("height", bottom - top);
        }
        return result;
    }

    /**
     * The default slots are rebuilt from the products. An old slot replaces its default only when
     * it was edited manually, and in replacement mode only for the "ai" key. template.manual
     * becomes true if any resulting slot is manual. Then every commerce_text layer takes its
     * slot's text and visibility, unless the same manual rule protects it.
     */
    private static void refreshAutomaticCopy(JSONObject root, JSONArray products, boolean replacement)
            throws JSONException {
        JSONObject template = root.getJSONObject("template");
        JSONArray oldSlots = template.optJSONArray("slots");
        JSONArray defaults = NativeTemplateMarketBinding.slots(products,
                NativeTemplateMarketBinding.hasAvatar(root));
        JSONArray slots = new JSONArray();
        boolean manual = false;
        for (int i = 0; i < defaults.length(); i++) {
            // 替换商品时只保留手动编辑过的 ai 栏位，否则保留所有手动编辑过的栏位。
            JSONObject next = defaults.getJSONObject(i);
            JSONObject old = slot(oldSlots, next.getString("key"));
            if ((!replacement || "ai".equals(next.getString("key"))) && old != null &&
                    old.optBoolean("manual", false)) next = old;
            slots.put(next);
            manual |= next.optBoolean("manual", false);
        }
        template.put("slots", slots).put("manual", manual);
        JSONArray layers = root.getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            JSONObject props = layer.optJSONObject("properties");
            if (props == null || !"commerce_text".equals(props.optString("role"))) continue;
            JSONObject slot = slot(slots, props.optString("templateSlot"));
            // && binds tighter than ||, so the layer is skipped when it has no slot, or when the
            // slot is manual under the same rule used when choosing slots.
            if (slot == null || (!replacement || "ai".equals(props.optString("templateSlot"))) && slot.optBoolean("manual", false)) continue;
            props.put("text", slot.getString("text")).put("manual", false);
            layer.put("visible", slot.getBoolean("visible"));
        }
    }

    /**
     * Returns the first slot whose key matches, or null when slots is null or nothing matches.
     */
    private static JSONObject slot(JSONArray slots, String key) {
        if (slots == null) return null;
        for (int i = 0; i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot != null && key.equals(slot.optString("key"))) return slot;
        }
        return null;
    }

    /**
     * Requires a non-blank value of at most 100 characters with no leading or trailing whitespace;
     * for example, " a" is rejected.
     */
    private static boolean validBindingId(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 100 && value.equals(value.trim());
    }

    private NativeTemplateDraft() { }
}
