/*
 * Loads a product catalog from a JSON asset once, checks every entry against strict rules and
 * keeps the accepted products in an unmodifiable map keyed by id, in file order. `initialize` must
 * succeed before `all` and `find` return anything; until then the map is empty. Readers never get
 * the stored objects: `all` and `find` return fresh copies made by a JSON text round trip, so
 * callers can edit results without touching the catalog. `matches` does a case-insensitive
 * substring search over a product's text fields and facts. `referenceText` turns a product into a
 * labelled multi-line summary.
 */
package net.dratevik.livecanvas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePresetProductCatalog {
    static final String ASSET_PATH = "product-library/catalog.json";

    /**
     * Replaced as a whole only after a full successful parse, and volatile so readers on other
     * threads see the finished map.
     */
    private static volatile Map<String, JSONObject> products = Collections.emptyMap();
    /**
     * Set only on success, so a failed load leaves this false and a later call retries.
     */
    private static volatile boolean initialized;

    private NativePresetProductCatalog() { }

    /**
     * Opens the asset through the application context, and skips all work once a load has
     * succeeded.
     */
    static synchronized void initialize(Context context) throws IOException, JSONException {
        if (initialized) return;
        try (InputStream input = context.getApplicationContext()
                .getAssets().open(ASSET_PATH)) {
            initialize(input);
        }
    }

    /**
     * Builds the new map locally and publishes it only at the end, so a `JSONException` or
     * `IOException` from any entry keeps the previous products unchanged.
     */
    static synchronized void initialize(InputStream input) throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The limit is 262144 bytes: with 260000 bytes buffered, a further read of 4096 gives
            // 264096 and the load fails before those bytes are added.
            if (output.size() + read > 256 * 1024) {
                throw new IOException("商品资料目录过大");
            }
            output.write(buffer, 0, read);
        }
        JSONObject catalog = new JSONObject(new String(
                output.toByteArray(), StandardCharsets.UTF_8));
        // The version must be a JSON number equal to 1, so 1 or 1.0 pass, while the string "1"
        // fails the instanceof check.
        if (!(catalog.opt("version") instanceof Number)
                || catalog.getDouble("version") != 1D) {
            throw new JSONException("商品资料目录版本不正确");
        }
        JSONArray entries = catalog.getJSONArray("products");
        if (entries.length() < 1 || entries.length() > 100) {
            throw new JSONException("商品资料目录数量不正确");
        }
        Map<String, JSONObject> parsed = new LinkedHashMap<>();
        for (int index = 0; index < entries.length(); index += 1) {
            JSONObject source = entries.getJSONObject(index);
            // Stores a separate copy of each entry rather than the parsed array element.
            JSONObject product = new JSONObject(source.toString());
            String id = required(product, "id", 80);
            // Ids are 1 to 80 lowercase letters, digits or hyphens, not starting with a hyphen:
            // "tea-01" passes, "-tea" and "Tea" fail, and a repeated id fails.
            if (!id.matches("[a-z0-9][a-z0-9-]{0,79}") || parsed.containsKey(id)) {
                throw new JSONException("商品资料编号不正确或重复");
            }
            required(product, "name", 160);
            required(product, "brand", 80);
            required(product, "model", 160);
            required(product, "category", 80);
            required(product, "introduction", 1600);
            String image = required(product, "imageAsset", 160);
            // The image path follows from the id: id "tea-01" requires exactly
            // "product-library/tea-01.webp".
            if (!("product-library/" + id + ".webp").equals(image)) {
                throw new JSONException("商品图片路径不正确");
            }
            String source_url = required(product, "sourceUrl", 2048);
            try {
                URI source_uri = new URI(source_url);
                int port = source_uri.getPort();
                // Accepts only hierarchical https URLs with a non-blank host and no user info; an
                // explicit port passes only if it is 443, so a URL naming port 8443 is rejected.
                if (!"https".equalsIgnoreCase(source_uri.getScheme())
                        || source_uri.getHost() == null
                        || source_uri.getHost().trim().isEmpty()
                        || source_uri.getUserInfo() != null
                        || source_uri.isOpaque()
                        || port != -1 && port != 443) {
                    throw new JSONException("商品来源必须为公开 HTTPS 网页");
                }
            } catch (URISyntaxException invalid) {
                throw new JSONException("商品来源网址不正确");
            }
            String verified_at = required(product, "verifiedAt", 10);
            try {
                // The ten-character limit plus `LocalDate.parse` requires an ISO year-month-day
                // date.
                LocalDate.parse(verified_at);
            } catch (DateTimeParseException invalid) {
                throw new JSONException("商品资料核对日期不正确");
            }
            JSONArray facts = product.getJSONArray("facts");
            if (facts.length() < 1 || facts.length() > 20) {
                throw new JSONException("商品规格数量不正确");
            }
            Set<String> keys = new HashSet<>();
            for (int fact_index = 0; fact_index < facts.length(); fact_index += 1) {
                JSONObject fact = facts.getJSONObject(fact_index);
                String key = required(fact, "key", 80);
                // Fact keys must be unique within one product; the same key in two different
                // products is allowed.
                if (!keys.add(key)) {
                    throw new JSONException("商品规格重复");
                }
                required(fact, "value", 800);
            }
            parsed.put(id, product);
        }
        products = Collections.unmodifiableMap(parsed);
        initialized = true;
    }

    /**
     * Checks a required string field and returns it: it must be a String (numbers or null fail),
     * not blank, without leading or trailing whitespace, at most `max` chars, and free of control
     * characters except newline.
     */
    private static String required(JSONObject product, String name, int max) throws JSONException {
        Object raw = product.opt(name);
        if (!(raw instanceof String)) throw new JSONException("商品资料字段不正确：" + name);
        String value = (String) raw;
        // `raw.equals(value.trim())` rejects " Tea" and "Tea " while keeping inner spaces.
        if (value.trim().isEmpty() || !raw.equals(value.trim()) || value.length() > max) {
            throw new JSONException("商品资料字段不正确：" + name);
        }
        for (int index = 0; index < value.length(); index += 1) {
            if (Character.isISOControl(value.charAt(index))
                    && value.charAt(index) != '\n') {
                throw new JSONException("商品资料包含无效字符");
            }
        }
        return value;
    }

    /**
     * Builds a new array of copies on each call, in catalog order.
     */
    static JSONArray all() {
        JSONArray result = new JSONArray();
        for (JSONObject product : products.values()) {
            result.put(copy(product));
        }
        return result;
    }

    static JSONArray list() {
        return all();
    }

    /**
     * Returns null for an unknown id, including when nothing has been loaded yet.
     */
    static JSONObject find(String id) {
        JSONObject product = products.get(id);
        return product == null ? null : copy(product);
    }

    /**
     * A null product never matches; a null or blank query matches every product.
     */
    static boolean matches(JSONObject product, String query) {
        if (product == null) return false;
        String normalized = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return true;
        StringBuilder text = new StringBuilder();
        for (String field : new String[] {
                "name", "brand", "model", "category", "introduction", "templateName" }) {
            // Fields are joined with spaces in this order, so a query can span neighbours: brand
            // "Lumo" and model "X1" give " lumo x1", which matches "lumo x1". Missing fields add
            // only a space.
            text.append(' ').append(product.optString(field));
        }
        JSONArray facts = product.optJSONArray("facts");
        if (facts != null) {
            for (int index = 0; index < facts.length(); index += 1) {
                JSONObject fact = facts.optJSONObject(index);
                if (fact != null) {
                    text.append(' ').append(fact.optString("key"))
                            .append(' ').append(fact.optString("value"));
                }
            }
        }
        return text.toString().toLowerCase(Locale.ROOT).contains(normalized);
    }

    /**
     * Each field gets its own labelled line, each fact adds a "key：value" line, and the source and
     * check date come last; a null product gives an empty string.
     */
    static String referenceText(JSONObject product) {
        if (product == null) return "";
        StringBuilder text = new StringBuilder()
                .append("商品：").append(product.optString("name"))
                .append("\n品牌：").append(product.optString("brand"))
                .append("\n型号：").append(product.optString("model"))
                .append("\n分类：").append(product.optString("category"))
                .append("\n简介：").append(product.optString("introduction"));
        JSONArray facts = product.optJSONArray("facts");
        if (facts != null) {
            for (int index = 0; index < facts.length(); index += 1) {
                JSONObject fact = facts.optJSONObject(index);
                if (fact != null) {
                    text.append('\n').append(fact.optString("key"))
                            .append("：").append(fact.optString("value"));
                }
            }
        }
        return text.append("\n公开资料来源：")
                .append(product.optString("sourceUrl"))
                .append("\n核对日期：").append(product.optString("verifiedAt"))
                .toString();
    }

    /**
     * Re-parses the object's own JSON text to get a deep copy; a failure there is rethrown as an
     * unchecked error.
     */
    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
