/*
 * Loads a bundled catalog of template products, checks every entry strictly, and keeps them in an
 * unmodifiable map keyed by template id in file order. Any failed check throws before the map is
 * replaced, so a bad catalog leaves the previous data in place. `find` and the preset methods hand
 * out copies, while `name` and `allowedAsset` read the shared objects directly. Presets are copies
 * that get a "template-" id and display fields from `NativeTemplateCatalog`. Before loading,
 * lookups return null, an empty string or false.
 */
package net.dratevik.livecanvas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeRealTemplateProducts {
    static final String ASSET_PATH = "template-market/real-products/catalog.json";

    /**
     * Volatile, so readers outside the synchronized loaders see the fully built map as soon as it
     * is swapped in.
     */
    private static volatile Map<String, JSONObject> bundles = Collections.emptyMap();
    private static volatile boolean initialized;

    static synchronized void initialize(Context context) throws IOException, JSONException {
        // Only the asset-based overload skips work after the first load; the stream overload
        // always parses again and replaces the map.
        if (initialized) return;
        try (InputStream input = context.getApplicationContext().getAssets().open(ASSET_PATH)) {
            initialize(input);
        }
    }

    static synchronized void initialize(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // Caps the catalog at 128 × 1024 = 131072 bytes, checked before each write.
            if (buffer.size() + read > 128 * 1024) {
                throw new IOException("商品配置过大");
            }
            buffer.write(chunk, 0, read);
        }

        JSONObject root = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
        JSONArray array = root.getJSONArray("bundles");
        // The root must have a numeric version equal to 2, a bundle count equal to the length of
        // `NativeTemplateCatalog.IDS`, and the exact `dataOrigin` string.
        if (!(root.opt("version") instanceof Number) || root.getDouble("version") != 2D
                || array.length() != NativeTemplateCatalog.IDS.length
                || !"user-authorized-template-authoring".equals(root.optString("dataOrigin"))) {
            throw new JSONException("商品配置版本不正确");
        }

        Map<String, JSONObject> loaded = new LinkedHashMap<>();
        Set<String> skus = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            // Re-parses the item from its text, so the stored object is independent of the parsed
            // array.
            JSONObject item = new JSONObject(array.getJSONObject(index).toString());
            String id = required(item, "id", 80);
            // Each id must be known to the catalog and appear only once, and its image name must
            // be exactly the id plus "-product.webp".
            if (!NativeTemplateCatalog.known(id) || loaded.containsKey(id)
                    || !(id + "-product.webp").equals(required(item, "image", 100))) {
                throw new JSONException("商品配置编号不正确");
            }

            String sourceType = item.optString("sourceType");
            // `sourceType` must be "template_authoring", and `sourceUrl` and `verifiedAt` must be
            // missing or empty.
            if (!"template_authoring".equals(sourceType) || !item.optString("sourceUrl").isEmpty()
                    || !item.optString("verifiedAt").isEmpty()) {
                throw new JSONException("模板商品来源不正确");
            }
            String sku = required(item, "sku", 100);
            // The SKU is derived from the id, uppercased with the root locale, so id "tea" needs
            // "CANVAS-TEA".
            if (!("CANVAS-" + id.toUpperCase(Locale.ROOT)).equals(sku) || !skus.add(sku)) {
                throw new JSONException("模板商品编号不正确");
            }
            required(item, "name", 160);
            required(item, "brand", 80);
            Object price = item.opt("priceMinor");
            // Only JSON numbers are accepted, so a quoted "100" fails. The value must be whole,
            // positive and at most 1E10: 1990 passes, while 19.9 and 0 fail.
            double value = price instanceof Number ? ((Number) price).doubleValue()
                    : Double.NaN;
            if (!Double.isFinite(value) || value != Math.rint(value) || value <= 0D
                    || value > 1E10) {
                throw new JSONException("模板商品售价不正确");
            }

            JSONArray facts = item.getJSONArray("facts");
            // Requires 1 to 20 facts, each with a unique key (checked by `required`, at most 80
            // characters) and a value of at most 800 characters.
            if (facts.length() < 1 || facts.length() > 20) {
                throw new JSONException("模板商品资料数量不正确");
            }
            Set<String> keys = new HashSet<>();
            for (int fact = 0; fact < facts.length(); fact++) {
                JSONObject row = facts.getJSONObject(fact);
                if (!keys.add(required(row, "key", 80))) {
                    throw new JSONException("模板商品资料重复");
                }
                required(row, "value", 800);
            }

            JSONObject copy = item.getJSONObject("copy");
            // Every slot key must be present as a string of at most 800 characters; unlike
            // `required` fields, an empty string is allowed here.
            for (String key : NativeCommerceTemplate.SLOT_KEYS) {
                Object value1 = copy.opt(key);
                if (!(value1 instanceof String) || ((String) value1).length() > 800) {
                    throw new JSONException("模板商品文案不正确");
                }
            }
            loaded.put(id, item);
        }

        // The map is replaced only after every item has passed, and `initialized` is set after it.
        bundles = Collections.unmodifiableMap(loaded);
        initialized = true;
    }

    static JSONObject find(String templateId) {
        JSONObject bundle = bundles.get(templateId);
        // Returns a copy, so callers can edit it without changing the shared bundle.
        return bundle == null ? null : copy(bundle);
    }

    static String name(String templateId) {
        JSONObject bundle = bundles.get(templateId);
        return bundle == null ? "" : bundle.optString("name");
    }

    /**
     * The path depends only on catalog membership, not on a loaded bundle; `allowedAsset` adds the
     * requirement that a bundle is loaded.
     */
    static String asset(String templateId) {
        return NativeTemplateCatalog.known(templateId)
                ? "template-market/showcase/" + templateId + "-product.webp" : "";
    }

    static boolean allowedAsset(String value) {
        if (value == null) return false;
        // Linear scan over the loaded ids, comparing each derived asset path with the value.
        for (String templateId : bundles.keySet()) {
            if (asset(templateId).equals(value)) return true;
        }
        return false;
    }

    static JSONArray presetList() {
        JSONArray array = new JSONArray();
        for (JSONObject bundle : bundles.values()) array.put(preset(bundle));
        return array;
    }

    static JSONObject findPreset(String id) {
        // Preset ids are the template id with a "template-" prefix, so "template-tea" looks up
        // bundle "tea".
        if (id == null || !id.startsWith("template-")) return null;
        JSONObject bundle = bundles.get(id.substring("template-".length()));
        return bundle == null ? null : preset(bundle);
    }

    static String referenceText(JSONObject product) {
        if (product == null) return "";
        // Builds "商品：" plus the name, then one "key：value" line per fact. Facts that are not
        // objects are skipped, and a null product gives "".
        StringBuilder text = new StringBuilder("商品：").append(product.optString("name"));
        JSONArray facts = product.optJSONArray("facts");
        if (facts != null) {
            for (int index = 0; index < facts.length(); index++) {
                JSONObject fact = facts.optJSONObject(index);
                if (fact != null) text.append('\n').append(fact.optString("key")).append('：')
                        .append(fact.optString("value"));
            }
        }
        return text.toString();
    }

    private static JSONObject preset(JSONObject bundle) {
        // Starts from a copy of the bundle, replaces its id with the prefixed form and keeps the
        // plain id as `templateId`. When the catalog lacks the template, it falls back to the id
        // and a generic category.
        JSONObject result = copy(bundle);
        String templateId = bundle.optString("id");
        JSONObject template = NativeTemplateCatalog.find(templateId);
        try {
            return result.put("id", "template-" + templateId)
                    .put("templateId", templateId)
                    .put("imageAsset", asset(templateId))
                    .put("imageCaption", "模板原商品图")
                    .put("templateName", template == null ? templateId : template.optString("name", templateId))
                    .put("category", template == null ? "模板商品" : template.optString("category", "模板商品"));
        } catch (JSONException exception) {
            // Turns the checked exception from `put` into an unchecked one.
            throw new IllegalStateException(exception);
        }
    }

    private static String required(JSONObject item, String key, int length)
            throws JSONException {
        Object value = item.opt(key);
        // A required field must be a non-blank string with no leading or trailing whitespace and
        // no longer than the limit. ISO control characters other than newline, such as a tab, are
        // rejected. The string is returned.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()
                || !value.equals(((String) value).trim()) || ((String) value).length() > length) {
            throw new JSONException("模板商品字段不正确：" + key);
        }
        for (int index = 0; index < ((String) value).length(); index++) {
            char character = ((String) value).charAt(index);
            if (Character.isISOControl(character) && character != '\n') {
                throw new JSONException("模板商品包含无效字符");
            }
        }
        return (String) value;
    }

    private static JSONObject copy(JSONObject value) {
        try {
            // Deep copy through serializing and re-parsing.
            return new JSONObject(value.toString());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Holds only static state and methods, so no instances are made.
     */
    private NativeRealTemplateProducts() {}
}
