/*
 * Reads a product JSON object's image list and maps each image to stable keys and display URLs.
 * urls gathers primaryImageUrl and then imageUrls, which may be an array or a JSON-encoded string;
 * it trims and deduplicates the values and caps them at MAX, and allUrls adds each listed image's
 * https transparent variant. key hashes a URL, keys adds matching stored entries from imageKeys,
 * and selected walks allUrls to find the image whose key set holds a slot's productImageKey.
 * preferred returns the transparent variant unless imageVariantSelections marks that URL
 * "original", and formPreview applies that rule to a copy carrying form values.
 */
package net.dratevik.livecanvas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProductImages {
    /**
     * Cap on the list urls returns; a primary plus nine distinct array entries keeps only the
     * first nine values.
     */
    static final int MAX = 9;

    private NativeProductImages() {}

    /**
     * Returns an empty list for a null product; the LinkedHashSet keeps the primary first and
     * drops repeats, so primary "a" with imageUrls ["a", " b "] yields [a, b].
     */
    static ArrayList<String> urls(JSONObject product) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (product == null) return new ArrayList<>();
        String primary = product.optString("primaryImageUrl", "").trim();
        if (!primary.isEmpty()) values.add(primary);
        Object rawUrls = product.opt("imageUrls");
        JSONArray urls = rawUrls instanceof JSONArray ? (JSONArray) rawUrls : null;
        // A string value is parsed as a JSON array; if parsing fails it is treated as no list, so
        // only the primary survives.
        if (urls == null && rawUrls instanceof String) {
            try {
                urls = new JSONArray((String) rawUrls);
            } catch (JSONException ignored) {}
        }
        if (urls != null) {
            for (int i = 0; i < urls.length(); i++) {
                Object value = urls.opt(i);
                // Non-string and blank entries are skipped, and stored values are trimmed.
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    values.add(((String) value).trim());
                }
            }
        }
        ArrayList<String> result = new ArrayList<>(values);
        // Copies the sublist so the returned list does not share the larger list.
        if (result.size() > MAX) return new ArrayList<>(result.subList(0, MAX));
        return result;
    }

    /**
     * MD5 of the UTF-8 bytes, with each byte written as two lowercase hex digits, so the result is
     * always 32 characters and fits the pattern that keys checks.
     */
    static String key(String url) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return output.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * An empty productImageKey falls back to primaryImageUrl, or "" when that is absent; no match
     * returns "". Searching allUrls lets a transparent variant's key select that variant.
     */
    static String selected(JSONObject product, JSONObject slot) {
        if (product == null) return "";
        String selectedKey = slot.optString("productImageKey");
        if (selectedKey.isEmpty()) return product.optString("primaryImageUrl");
        for (String image : allUrls(product)) {
            if (keys(product, image).contains(selectedKey)) return image;
        }
        return "";
    }

    /**
     * Starts with the computed hash, then adds stored imageKeys entries that are 32 lowercase hex
     * characters, map to exactly this image, and only while the image is still among allUrls.
     */
    static Set<String> keys(JSONObject product, String image) {
        Set<String> values = new LinkedHashSet<>();
        values.add(key(image));
        JSONObject existing = product.optJSONObject("imageKeys");
        if (existing == null) return values;
        Iterator<String> iterator = existing.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.matches("[a-f0-9]{32}") || !image.equals(existing.optString(key))) continue;
            if (allUrls(product).contains(image)) values.add(key);
        }
        return values;
    }

    /**
     * For example, ("p1", "") gives "product:p1" and ("p1", "abc") gives "product:p1:abc".
     */
    static String mediaKey(String productId, String productImageKey) {
        return "product:" + productId + (productImageKey.isEmpty() ? "" : ":" + productImageKey);
    }

    static String transparent(JSONObject product, String url) {
        JSONObject variants = product == null ? null : product.optJSONObject("imageVariants");
        String value = variants == null ? "" : variants.optString(url, "");
        return urls(product).contains(url) && value.startsWith("https://") ? value : "";
    }

    static boolean preferTransparent(JSONObject product, String url) {
        JSONObject selections = product == null ? null : product.optJSONObject("imageVariantSelections");
        // When no selections map exists, an available transparent variant is preferred by default.
        return !transparent(product, url).isEmpty() && (selections == null || !"original".equals(selections.optString(url)));
    }

    static String preferred(JSONObject product, String url) {
        return preferTransparent(product, url) ? transparent(product, url) : url;
    }

    /**
     * Works on a copy made by a toString round trip, so the caller's objects stay unchanged;
     * setting the image as primary makes it pass the urls membership test in transparent.
     */
    static String formPreview(JSONObject product, String imageUrl, JSONObject imageVariants, JSONObject imageSelections) {
        String image = imageUrl == null ? "" : imageUrl;
        if (image.isEmpty()) return "";
        try {
            JSONObject target = product == null ? new JSONObject() : new JSONObject(product.toString());
            target.put("primaryImageUrl", image);
            if (imageVariants != null) target.put("imageVariants", new JSONObject(imageVariants.toString()));
            if (imageSelections != null) target.put("imageVariantSelections", new JSONObject(imageSelections.toString()));
            return preferred(target, image);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Originals come first and variants follow, deduplicated in that order.
     */
    static ArrayList<String> allUrls(JSONObject product) {
        LinkedHashSet<String> values = new LinkedHashSet<>(urls(product));
        for (String url : urls(product)) {
            String transparent = transparent(product, url);
            if (!transparent.isEmpty()) values.add(transparent);
        }
        return new ArrayList<>(values);
    }

    /**
     * The first value becomes primaryImageUrl and an empty list sets it to ""; the product is
     * copied, not modified.
     */
    static JSONObject withUrls(JSONObject product, List<String> values) {
        try {
            return new JSONObject(product.toString())
                    .put("primaryImageUrl", values.isEmpty() ? "" : values.get(0))
                    .put("imageUrls", new JSONArray(values));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
