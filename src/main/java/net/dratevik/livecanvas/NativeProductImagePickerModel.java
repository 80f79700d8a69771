/*
 * Builds the JSON item lists for a product image picker. Template items come from the preset list,
 * one per matching preset that has a template id and an allowed asset. "Mine" items expand each
 * product's gallery into one entry per image, at most nine per product, deduplicated by media key
 * across the whole list. Both paths filter with the same case-insensitive substring query on name,
 * templateName and sku. Missing, non-string or literal "null" fields are read as empty strings
 * throughout.
 */
package net.dratevik.livecanvas;

import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProductImagePickerModel {
    /**
     * With an empty query, matches accepts every preset, so this returns all presets that pass the
     * id and asset checks.
     */
    static JSONArray templateItems() {
        return templateItems("");
    }

    static JSONArray templateItems(String rawQuery) {
        JSONArray result = new JSONArray();
        JSONArray presets = NativeRealTemplateProducts.presetList();
        for (int i = 0; i < presets.length(); i++) {
            JSONObject preset = presets.optJSONObject(i);
            // Non-object entries and presets that fail the query are skipped silently rather than
            // failing the whole list.
            if (preset == null || !matches(preset, rawQuery)) continue;
            String templateId = string(preset, "templateId");
            String imageAsset = string(preset, "imageAsset");
            // Presets with a blank template id, or whose image asset is rejected by allowedAsset,
            // never reach the picker.
            if (templateId.isEmpty() || !NativeRealTemplateProducts.allowedAsset(imageAsset)) continue;
            try {
                result.put(new JSONObject()
                        .put("key", "template:" + templateId)
                        .put("templateId", templateId)
                        .put("presetId", string(preset, "id"))
                        .put("name", string(preset, "name"))
                        .put("imageAsset", imageAsset)
                        .put("templateName", string(preset, "templateName"))
                        .put("sku", string(preset, "sku")));
            } catch (JSONException exception) {
                // JSON errors are rethrown unchecked, so callers get either a complete array or an
                // exception.
                throw new IllegalStateException(exception);
            }
        }
        return result;
    }

    /**
     * A null product array yields an empty result instead of an error.
     */
    static JSONArray mineItems(JSONArray products, String rawQuery) {
        JSONArray result = new JSONArray();
        if (products == null) return result;
        // The set is shared by all products, so a key produced twice anywhere in the list is
        // emitted only the first time.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product == null || !matches(product, rawQuery)) continue;
            String productId = string(product, "id");
            if (productId.isEmpty()) continue;
            int imageIndex = 0;
            for (String sourceUrl : gallery(product)) {
                // Caps each product at nine images, matching the cap already applied inside
                // gallery.
                if (imageIndex >= 9) break;
                String display = NativeProductImages.preferred(product, sourceUrl);
                String imageKey = NativeProductImages.key(display);
                String key = NativeProductImages.mediaKey(productId, imageKey);
                // The index is captured before incrementing, and the increment happens before the
                // duplicate check, so a skipped duplicate leaves a gap. For example, with gallery
                // URLs a, b, c where b maps to an already seen key, the emitted indexes are 0 and
                // 2.
                int currentImageIndex = imageIndex;
                imageIndex++;
                if (!seen.add(key)) continue;
                try {
                    result.put(new JSONObject()
                            .put("key", key)
                            .put("id", productId)
                            .put("productId", productId)
                            .put("url", display)
                            .put("sourceUrl", sourceUrl)
                            .put("transparentUrl", NativeProductImages.transparent(product, sourceUrl))
                            .put("productImageKey", imageKey)
                            .put("imageIndex", currentImageIndex)
                            .put("name", string(product, "name"))
                            .put("product", copy(product)));
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        return result;
    }

    /**
     * Returns false for a null layer or a blank id, and also when productIds rejects the layer
     * with IllegalArgumentException. The id is trimmed before lookup, so " p1 " matches a bound
     * "p1".
     */
    static boolean isAlreadyBound(JSONObject layer, String productId) {
        if (layer == null || productId == null || productId.trim().isEmpty()) return false;
        try { return NativeProductStickerSelection.productIds(layer).contains(productId.trim()); }
        catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Puts primaryImageUrl first, then imageUrls, which may be a JSONArray or JSON array text.
     * Unparseable text is ignored. The set drops repeats, so a primary URL listed again in
     * imageUrls appears once, and the size check keeps the total, primary included, at nine.
     */
    private static LinkedHashSet<String> gallery(JSONObject product) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        addUrl(result, product.opt("primaryImageUrl"));
        Object raw = product.opt("imageUrls");
        JSONArray urls = raw instanceof JSONArray
                ? (JSONArray) raw : null;
        if (urls == null && raw instanceof String) {
            try { urls = new JSONArray((String) raw); } catch (JSONException ignored) {}
        }
        if (urls != null) {
            for (int i = 0; i < urls.length() && result.size() < 9; i++) addUrl(result, urls.opt(i));
        }
        return result;
    }

    /**
     * Accepts only string values, trimmed; blank strings and the text "null" in any case are
     * dropped.
     */
    private static void addUrl(LinkedHashSet<String> result, Object value) {
        if (!(value instanceof String)) return;
        String url = ((String) value).trim();
        if (!url.isEmpty() && !"null".equalsIgnoreCase(url)) result.add(url);
    }

    /**
     * Query and fields are lowercased with Locale.ROOT so matching does not depend on the device
     * locale. For example, the query " ABC " becomes "abc" and matches sku "x-abc-1".
     */
    private static boolean matches(JSONObject product, String rawQuery) {
        String query = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        if (query.isEmpty()) return true;
        return string(product, "name").toLowerCase(Locale.ROOT).contains(query)
                || string(product, "templateName").toLowerCase(Locale.ROOT).contains(query)
                || string(product, "sku").toLowerCase(Locale.ROOT).contains(query);
    }

    /**
     * Normalizes absent, non-string and "null" values to "" so callers can test isEmpty instead of
     * checking for null.
     */
    private static String string(JSONObject value, String key) {
        Object raw = value.opt(key);
        if (!(raw instanceof String)) return "";
        String result = ((String) raw).trim();
        return "null".equalsIgnoreCase(result) ? "" : result;
    }

    /**
     * Serializing and reparsing gives each item its own product object, separate from the entry in
     * the input array.
     */
    private static JSONObject copy(JSONObject product) {
        try { return new JSONObject(product.toString()); }
        catch (JSONException exception) { throw new IllegalStateException(exception); }
    }

    private NativeProductImagePickerModel() {}
}
