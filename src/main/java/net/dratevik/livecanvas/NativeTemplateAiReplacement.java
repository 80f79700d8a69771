/*
 * Checks a market-template canvas, the chosen products and a price quote, then builds an AI
 * product-sticker generation request, and later checks the finished task before putting its
 * sticker into the canvas. prepareProducts checks the canvas and products and then leaves binding
 * to NativeTemplateDraft. generationRequest cross-checks the quote and its embedded plan against
 * the template and the selection. bindSuccessfulTask checks the task, its asset, the storage key
 * and the plan against each other, then returns a modified copy of the canvas. Failed checks throw
 * IllegalArgumentException with a Chinese user-facing message. The only shared state is the
 * compiled storage-key pattern.
 */
package net.dratevik.livecanvas;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers only; the private constructor at the end blocks instances.
 */
final class NativeTemplateAiReplacement {
    // Storage key of a generated sticker: live/<workspaceId>/<taskId>/<n>.sticker.png
    private static final Pattern GENERATED_STICKER =
            Pattern.compile("^live/([^/]+)/([^/]+)/\\d+\\.sticker\\.png$");

    /**
     * Wraps the single product in a one-element array so the same 1–4 count, duplicate and id
     * rules apply as for a list.
     */
    static JSONObject prepareProducts(
            JSONObject canvas, JSONObject sourceProduct, String canvasAspectRatio
    ) throws JSONException {
        return prepareProducts(
                canvas, new JSONArray().put(sourceProduct), canvasAspectRatio);
    }

    static JSONObject prepareProducts(
            JSONObject canvas, JSONArray sourceProducts, String canvasAspectRatio
    ) throws JSONException {
        // The canvas is checked before products; productIds is called here only so that an empty,
        // oversized, duplicate or malformed selection throws before binding.
        validateCanvas(canvas, canvasAspectRatio);
        productIds(sourceProducts);
        return NativeTemplateDraft.bindReplacementProducts(
                canvas, sourceProducts, canvasAspectRatio);
    }

    static JSONObject generationRequest(
            String workspaceId, String campaignId, String templateId, JSONObject sourceProduct,
            JSONObject availability, String clientRequestId
    ) throws JSONException {
        return generationRequest(workspaceId, campaignId, templateId,
                new JSONArray().put(sourceProduct), availability, clientRequestId);
    }

    static JSONObject generationRequest(
            String workspaceId, String campaignId, String templateId, JSONArray sourceProducts,
            JSONObject availability, String clientRequestId
    ) throws JSONException {
        requireId(workspaceId, 160);
        requireId(campaignId, 160);
        if (!NativeTemplateCatalog.known(templateId)) {
            throw invalid("模板资料未就绪");
        }
        JSONArray productIds = productIds(sourceProducts);
        // The prefix alone is twelve characters, so the length floor of 12 accepts a bare
        // "template-ai-"; the value is later sent as the idempotency key.
        if (clientRequestId == null || !clientRequestId.startsWith("template-ai-")
                || clientRequestId.length() < 12 || clientRequestId.length() > 120) {
            throw invalid("生成操作编号不正确");
        }
        // optBoolean yields false for a missing flag, so a quote without "available" is rejected,
        // as is one issued for another purpose or another template.
        if (availability == null || availability.optBoolean("available") != true
                || !"product_sticker".equals(availability.optString("purpose"))
                || !templateId.equals(availability.optString("templateReplacementId"))) {
            throw invalid("请重新查询模板贴图报价");
        }
        requireId(availability.optString("policyId"), 120);
        requireId(availability.optString("model"), 160);
        // The cost is only range-checked (a whole number of at least 1); its value is not carried
        // into the request.
        integer(availability, "costCredits", 1, Integer.MAX_VALUE);
        // getString throws JSONException rather than IllegalArgumentException when the key is
        // absent, so callers can see either exception type.
        String resolution = availability.getString("resolution");
        String aspectRatio = availability.getString("aspectRatio");
        if (!("1k".equals(resolution) || "2k".equals(resolution)) || !validRatio(aspectRatio)) {
            throw invalid("模板贴图报价规格不正确");
        }
        JSONObject plan = validatePlan(availability.optJSONObject("templateReplacement"), templateId);
        String stickerMode = plan.getString("stickerMode");
        int stickerCount = plan.getInt("stickerCount");
        // Single mode needs exactly one product and one sticker; other modes need at least one
        // sticker per product, e.g. a group of 3 products allows stickerCount 3 to 6.
        if ("single".equals(stickerMode) && (sourceProducts.length() != 1 || stickerCount != 1)) {
            throw invalid("单件贴图只能选择一件商品");
        }
        if (!"single".equals(stickerMode) && stickerCount < sourceProducts.length()) {
            throw invalid("展示数量不能少于商品数量");
        }
        // Trimmed names are joined with the Chinese enumeration comma, e.g. products "A" and "B"
        // give "A、B" inside the prompt.
        StringBuilder names = new StringBuilder();
        for (int index = 0; index < sourceProducts.length(); index += 1) {
            JSONObject product = sourceProducts.getJSONObject(index);
            if (product.optString("name").trim().isEmpty()
                    || product.optString("primaryImageUrl").trim().isEmpty()) {
                throw invalid("请先完善所选商品名称和图片");
            }
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(product.optString("name").trim());
        }
        String prompt = "依据所选商品参考图，生成独立透明商品贴图。商品为「" + names
                + "」。展示" + stickerCount + "件商品，保留真实包装、中文标识、颜色与比例，"
                + "适合模板原商品区域。商品完整且四周留边；不添加人物、手部、文字说明、价格、功效、柜台、大展示台、不透明底板、水印或棋盘格。";
        // Long names are rejected rather than cut, since the names make up the only variable text
        // in the prompt.
        if (prompt.length() > 1200) {
            throw invalid("商品名称过长，请先精简");
        }
        // The display name uses only the first product and is cut to 80 UTF-16 characters.
        String name = "模板商品贴图 · " + sourceProducts.getJSONObject(0).optString("name").trim();
        if (name.length() > 80) name = name.substring(0, 80);
        // productIds is re-parsed from its text so the request gets its own array instance.
        return new JSONObject()
                .put("workspaceId", workspaceId)
                .put("campaignId", campaignId)
                .put("purpose", "product_sticker")
                .put("templateReplacementId", templateId)
                .put("name", name)
                .put("prompt", prompt)
                .put("productIds", new JSONArray(productIds.toString()))
                .put("stickerMode", stickerMode)
                .put("stickerCount", stickerCount)
                .put("aspectRatio", aspectRatio)
                .put("resolution", resolution)
                .put("locale", "zh")
                .put("quotedPolicyId", availability.getString("policyId"))
                .put("idempotencyKey", clientRequestId);
    }

    /**
     * One-product overload that wraps the product in an array and delegates.
     */
    static JSONObject bindSuccessfulTask(
            JSONObject canvas, JSONObject sourceProduct, String canvasAspectRatio,
            JSONObject task, String workspaceId, String capturedTemplateId
    ) throws JSONException {
        return bindSuccessfulTask(canvas, new JSONArray().put(sourceProduct),
                canvasAspectRatio, task, workspaceId, capturedTemplateId);
    }

    static JSONObject bindSuccessfulTask(
            JSONObject canvas, JSONArray sourceProducts, String canvasAspectRatio,
            JSONObject task, String workspaceId, String capturedTemplateId
    ) throws JSONException {
        // validateCanvas returns the canvas's template id; comparing it with the id captured at
        // request time rejects a template switch made while generation ran.
        String templateId = validateCanvas(canvas, canvasAspectRatio);
        if (!templateId.equals(capturedTemplateId)) {
            throw invalid("本场模板已变更，请重新选择");
        }
        requireId(workspaceId, 160);
        JSONArray productIds = productIds(sourceProducts);
        // Order is ignored; the canvas template must list the same set of ids as the selection.
        if (!sameIds(productIds,
                canvas.getJSONObject("template").optJSONArray("productIds"))) {
            throw invalid("本场商品已变更，请重新生成");
        }
        if (task == null
                || !"success".equals(task.optString("status"))
                || !"product_sticker".equals(task.optString("purpose"))
                || !templateId.equals(task.optString("templateReplacementId"))) {
            throw invalid("模板贴图尚未成功交付");
        }
        // The task id must be a well-formed id because it is matched against the storage key
        // below.
        requireId(task.optString("id"), 160);
        if (!sameIds(productIds, task.optJSONArray("productIds"))) {
            throw invalid("生成任务与本场商品不匹配");
        }
        JSONObject plan = validatePlan(task.optJSONObject("templateReplacement"), templateId);
        // The plan remembers the ratio it was made for, so switching the canvas between 9:16, 16:9
        // and 1:1 after generation is rejected.
        if (!canvasAspectRatio.equals(plan.getString("canvasAspectRatio"))) {
            throw invalid("画布比例已变更，请重新生成");
        }
        JSONObject result = task.optJSONObject("result");
        JSONObject asset = result == null ? null : result.optJSONObject("asset");
        if (asset == null
                || !"image".equals(asset.optString("kind"))
                || !"image/png".equals(asset.optString("mimeType"))
                || !"product_sticker".equals(asset.optString("usage"))
                || !workspaceId.equals(asset.optString("workspaceId"))
                || !templateId.equals(asset.optString("templateReplacementId"))) {
            throw invalid("模板贴图来源不正确");
        }
        requireId(asset.optString("id"), 160);
        // For workspace w1 and task t9, "live/w1/t9/0.sticker.png" passes, while a key under
        // another workspace or task id fails.
        Matcher key = GENERATED_STICKER.matcher(asset.optString("storageKey"));
        if (!key.matches() || !workspaceId.equals(key.group(1))
                || !task.getString("id").equals(key.group(2))) {
            throw invalid("模板贴图没有对应的成功生成任务");
        }
        if (!sameIds(productIds, asset.optJSONArray("productIds"))) {
            throw invalid("商品贴图与本场商品不匹配");
        }
        // The asset's plan must match the task's plan key by key, with numbers compared by value.
        if (!sameJson(plan, validatePlan(
                asset.optJSONObject("templateReplacement"), templateId))) {
            throw invalid("模板贴图与生成目标不匹配");
        }
        // Delivered pixels must equal the plan's target size exactly, e.g. 1024×768 for a 1024×768
        // plan.
        if (integer(asset, "width", 16, 2048) != plan.getInt("targetWidth")
                || integer(asset, "height", 16, 2048) != plan.getInt("targetHeight")) {
            throw invalid("模板贴图交付尺寸不正确");
        }
        // Works on a copy re-parsed from text so the caller's canvas is left unchanged if a later
        // step throws.
        JSONObject next = new JSONObject(canvas.toString());
        JSONObject slot = NativeTemplateDraft.productRegion(next, canvasAspectRatio);
        JSONArray nextLayers = new JSONArray();
        JSONArray oldLayers = next.getJSONArray("layers");
        boolean inserted = false;
        // Replace all product layers with a single sticker layer at the first product position.
        for (int i = 0; i < oldLayers.length(); i++) {
            JSONObject layer = oldLayers.getJSONObject(i);
            JSONObject properties = layer.optJSONObject("properties");
            // Any one of the three tests marks a product image. Non-product layers keep their
            // order; for layers [background, product, text, product] the result is [background,
            // sticker, text].
            boolean productImage = "product".equals(NativeTemplateDraft.materialRole(next, layer))
                    || "product".equals(layer.optString("type"))
                    || ("image".equals(layer.optString("type")) && properties != null
                    && "product_sticker".equals(properties.optString("role")));
            if (!productImage) {
                nextLayers.put(layer);
            } else if (!inserted) {
                nextLayers.put(sticker(slot, asset, productIds));
                inserted = true;
            }
        }
        // If no layer qualified, nothing was replaced, so the bind is refused instead of silently
        // dropping the sticker.
        if (!inserted) throw invalid("模板商品区域已删除，请先恢复商品图层");
        next.put("layers", nextLayers);
        // Runs after the layer list is replaced so it sees the final layers.
        NativeTemplateDraft.syncMarker(next);
        return next;
    }

    /**
     * Starts from a copy of the product region's slot so position and size carry over, and strips
     * the arrangement and preview keys that validateCanvas would otherwise reject. Product ids are
     * stored as a JSON string, not an array.
     */
    private static JSONObject sticker(
            JSONObject slot, JSONObject asset, JSONArray productIds
    ) throws JSONException {
        JSONObject layer = new JSONObject(slot.toString());
        layer.remove("arrangement");
        layer.remove("previewOnly");
        layer.remove("previewLocalMediaKey");
        return layer.put("type", "image")
                .put("label", "本场商品贴图")
                .put("properties", new JSONObject()
                        .put("assetId", asset.getString("id"))
                        .put("role", "product_sticker")
                        .put("fit", "contain")
                        .put("productIds", productIds.toString()));
    }

    /**
     * Accepts only an editable catalog template canvas with no showcase preview material and a
     * known ratio, and returns its template id.
     */
    private static String validateCanvas(JSONObject canvas, String ratio) {
        if (!validRatio(ratio) || !NativeCommerceTemplate.isTemplate(canvas)
                || NativeTemplateCatalog.entry(canvas.optJSONObject("template")) == null
                || NativeTemplateShowcase.containsPreviewMaterials(canvas)) {
            throw invalid("请使用可编辑的市场模板画布");
        }
        if (canvas.has("templateDraft") && !NativeTemplateDraft.isDraft(canvas)) {
            throw invalid("模板草稿标记不正确");
        }
        JSONArray layers = canvas.optJSONArray("layers");
        // Between 1 and 16 layers are allowed; a missing or empty list fails the same way.
        if (layers == null || layers.length() == 0 || layers.length() > 16) {
            throw invalid("模板图层不正确");
        }
        for (int index = 0; index < layers.length(); index += 1) {
            JSONObject layer = layers.optJSONObject(index);
            JSONObject properties = layer == null ? null : layer.optJSONObject("properties");
            // properties is read null-safely first, so a null layer reaches this throw instead of
            // failing earlier.
            if (layer == null) throw invalid("模板图层不正确");
            if (properties != null && (properties.has("previewOnly")
                    || properties.has("previewLocalMediaKey")
                    || properties.has("showcaseTemplateId"))) {
                throw invalid("模板示例预览不能保存为真实素材");
            }
            // A layer that carries template-material markers must resolve to a material role;
            // otherwise it is treated as a leftover sample layer.
            if (properties != null && (properties.has("templateMaterial")
                    || properties.has("templateId"))
                    && NativeTemplateDraft.materialRole(canvas, layer).isEmpty()) {
                throw invalid("模板示例图层不正确");
            }
        }
        return canvas.optJSONObject("template").optString("templateId");
    }

    /**
     * Returns the ids in input order after requiring 1 to 4 entries. Each id is a trimmed,
     * non-empty string of at most 100 characters, with no repeats. A non-object entry yields "",
     * which requireId rejects.
     */
    private static JSONArray productIds(JSONArray products) throws JSONException {
        if (products == null || products.length() < 1 || products.length() > 4) {
            throw invalid("请选择1至4件本场商品");
        }
        JSONArray ids = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < products.length(); i += 1) {
            JSONObject product = products.optJSONObject(i);
            String id = product == null ? "" : product.optString("id");
            requireId(id, 100);
            if (!seen.add(id)) {
                throw invalid("不能重复选择商品");
            }
            ids.put(id);
        }
        return ids;
    }

    /**
     * Each of the eleven keys checked below is required, and the size check of 11 means no extra
     * key is allowed.
     */
    private static JSONObject validatePlan(JSONObject plan, String templateId) throws JSONException {
        if (plan == null || plan.length() != 11
                || !templateId.equals(plan.optString("templateId"))
                || !validRatio(plan.optString("canvasAspectRatio"))) {
            throw invalid("模板生成目标不正确");
        }
        JSONObject rect = plan.optJSONObject("rect");
        // The rect must hold exactly x, y, width and height as finite numbers; a numeric string
        // such as "10" fails the instanceof test.
        if (rect == null || rect.length() != 4) throw invalid("模板生成区域不正确");
        for (String key : new String[]{"x", "y", "width", "height"}) {
            Object value = rect.opt(key);
            if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) {
                throw invalid("模板生成区域不正确");
            }
        }
        // Bounds are inclusive: origins from -200 to 100 and sizes from 4 to 600.
        if (rect.getDouble("x") < -200 || rect.getDouble("x") > 100
                || rect.getDouble("y") < -200 || rect.getDouble("y") > 100
                || rect.getDouble("width") < 4 || rect.getDouble("width") > 600
                || rect.getDouble("height") < 4 || rect.getDouble("height") > 600) {
            throw invalid("模板生成区域不正确");
        }
        int width = integer(plan, "targetWidth", 16, 2048);
        int height = integer(plan, "targetHeight", 16, 2048);
        Object target = plan.opt("targetAspectRatio");
        // The stated ratio must equal targetWidth/targetHeight within 1e-6, e.g. 1024×768 needs
        // about 1.333333.
        if (!(target instanceof Number) || !Double.isFinite(((Number) target).doubleValue())
                || Math.abs(((Number) target).doubleValue() - ((double) width / height)) >= 0.000001D) {
            throw invalid("模板目标比例不正确");
        }
        if (!oneOf(plan.optString("arrangement"), "shelf", "stack", "grid", "hero")
                || !oneOf(plan.optString("stickerMode"), "single", "group", "platform")) {
            throw invalid("模板陈列方式不正确");
        }
        integer(plan, "stickerCount", 1, 6);
        if (!plan.optString("primaryColor").matches("#[0-9a-fA-F]{6}")) {
            throw invalid("模板配色不正确");
        }
        JSONArray layers = plan.optJSONArray("targetLayerIds");
        if (layers == null || layers.length() > 16) {
            throw invalid("模板目标图层不正确");
        }
        // An empty list passes; each present entry must be a well-formed id of at most 100
        // characters.
        for (int i = 0; i < layers.length(); i += 1) requireId(layers.optString(i), 100);
        return plan;
    }

    /**
     * Deep equality built on equal key counts. Nested objects recurse, arrays compare by
     * serialized text (so order and formatting matter), and numbers compare by double value, so 2
     * equals 2.0. Anything else compares by string form, so a key missing on the right becomes
     * "null".
     */
    private static boolean sameJson(JSONObject left, JSONObject right) {
        if (left.length() != right.length()) return false;
        Iterator<String> keys = left.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object first = left.opt(key);
            Object second = right.opt(key);
            if (first instanceof JSONObject && second instanceof JSONObject) {
                if (!sameJson((JSONObject) first, (JSONObject) second)) return false;
            } else if (first instanceof JSONArray && second instanceof JSONArray) {
                if (!first.toString().equals(second.toString())) return false;
            } else if (first instanceof Number && second instanceof Number) {
                if (((Number) first).doubleValue() != ((Number) second).doubleValue()) return false;
            } else if (!String.valueOf(first).equals(String.valueOf(second))) return false;
        }
        return true;
    }

    /**
     * Set equality that ignores order, e.g. ["a","b"] matches ["b","a"]. Provided entries must be
     * strings without repeats, so equal lengths plus containment prove both sets hold the same
     * ids.
     */
    private static boolean sameIds(JSONArray canonical, JSONArray provided) {
        if (provided == null || canonical.length() != provided.length()) return false;
        Set<String> remaining = new HashSet<>();
        for (int i = 0; i < provided.length(); i += 1) {
            Object id = provided.opt(i);
            if (!(id instanceof String) || !remaining.add((String) id)) return false;
        }
        for (int i = 0; i < canonical.length(); i += 1) {
            if (!remaining.contains(canonical.optString(i))) return false;
        }
        return true;
    }

    /**
     * Accepts any finite whole number inside the inclusive range, e.g. 512.0 passes while 512.5
     * and "512" fail, then returns it as an int.
     */
    private static int integer(JSONObject value, String name, int minimum, int maximum) {
        Object item = value.opt(name);
        if (!(item instanceof Number)) throw invalid("贴图数值参数不正确");
        double number = ((Number) item).doubleValue();
        if (!Double.isFinite(number) || number < minimum || number > maximum
                || number != Math.rint(number)) {
            throw invalid("贴图数值参数不正确");
        }
        return (int) number;
    }

    /**
     * Rejects null, empty and overlong values, and any value with leading or trailing whitespace.
     */
    private static void requireId(String value, int maxLength) {
        if (value == null || value.isEmpty() || value.length() > maxLength
                || !value.equals(value.trim())) {
            throw invalid("贴图绑定编号不正确");
        }
    }

    /**
     * Only these three canvas ratios are recognised anywhere in this class.
     */
    private static boolean validRatio(String value) {
        return oneOf(value, "9:16", "16:9", "1:1");
    }

    private static boolean oneOf(String value, String... values) {
        for (String candidate : values) if (candidate.equals(value)) return true;
        return false;
    }

    /**
     * Returns rather than throws the exception so call sites can write "throw invalid(...)" and
     * the compiler sees the branch end.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private NativeTemplateAiReplacement() {}
}
