/*
 * Builds and reshapes the JSON product forms used by the product editor. A form can start as a
 * draft from a catalog or template preset, or be read back from a stored product. Edits are
 * captured with snapshot, reconciled against the latest record with mergeExisting, and turned into
 * a save request by savePayload. None of the methods writes to its argument objects; results are
 * new objects or serialized copies. Bad user input raises IllegalArgumentException with a message
 * for the user, while JSON failures are wrapped in IllegalStateException.
 */
package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProductFormDraft {
    /**
     * Fields the user types into. mergeExisting copies each one only when the draft value differs
     * from the original form, so untouched fields keep the current record's value.
     */
    private static final String[] EDITABLE = {"name", "priceText", "referenceText", "primaryImageUrl"};
    /**
     * Source-tracking fields. mergeExisting copies these from the draft whenever they are present,
     * without comparing them to the original form.
     */
    private static final String[] PROVENANCE = {"imageAsset", "sourceUrl", "sku", "presetId", "templateId", "sourceType"};

    static JSONObject fromPreset(JSONObject preset) {
        if (preset == null) throw new IllegalArgumentException("商品资料不能为空");
        String id = text(preset, "id");
        // The id must use lowercase letters, digits and hyphens, start with a letter or digit and
        // be at most 80 characters. The asset must then be exactly "product-library/<id>.webp",
        // e.g. id "tea-set" requires "product-library/tea-set.webp".
        boolean validAsset = id.matches("[a-z0-9][a-z0-9-]{0,79}")
                && ("product-library/" + id + ".webp").equals(text(preset, "imageAsset"));
        if (!validAsset) throw new IllegalArgumentException("商品图片来源不正确");
        try {
            return new JSONObject()
                    .put("name", text(preset, "name"))
                    .put("priceMinor", JSONObject.NULL)
                    .put("priceText", "")
                    .put("primaryImageUrl", "")
                    .put("imageAsset", text(preset, "imageAsset"))
                    .put("referenceText", NativePresetProductCatalog.referenceText(preset))
                    .put("sku", "REAL-CATALOG-" + id.toUpperCase(Locale.ROOT))
                    .put("sourceUrl", text(preset, "sourceUrl"))
                    .put("presetId", id);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static JSONObject fromTemplatePreset(JSONObject preset) {
        if (preset == null) throw new IllegalArgumentException("商品资料不能为空");
        String templateId = text(preset, "templateId");
        String id = text(preset, "id");
        // The caller's preset is checked against the registered preset with the same id. The
        // result takes name, price, sku, image and facts from the registered copy, so only id and
        // templateId come from the caller.
        JSONObject verified = NativeRealTemplateProducts.findPreset(id);
        // The id must be "template-" plus the templateId, e.g. templateId "spring" requires id
        // "template-spring".
        if (verified == null
                || !("template-" + templateId).equals(id)
                || !"template_authoring".equals(text(preset, "sourceType"))
                || !verified.optString("sku").equals(text(preset, "sku"))
                || !verified.optString("imageAsset").equals(text(preset, "imageAsset"))
                || !NativeRealTemplateProducts.allowedAsset(text(preset, "imageAsset"))) {
            throw new IllegalArgumentException("模板商品来源不正确");
        }
        try {
            // getLong throws when priceMinor is missing or not numeric, which surfaces as
            // IllegalStateException.
            long priceMinor = verified.getLong("priceMinor");
            return new JSONObject()
                    .put("name", text(verified, "name"))
                    .put("priceMinor", priceMinor)
                    .put("priceText", BigDecimal.valueOf(priceMinor, 2)
                            .stripTrailingZeros().toPlainString())
                    .put("primaryImageUrl", "")
                    .put("imageAsset", text(verified, "imageAsset"))
                    .put("referenceText", NativeRealTemplateProducts.referenceText(verified))
                    .put("sku", text(verified, "sku"))
                    .put("presetId", id)
                    .put("templateId", templateId)
                    .put("sourceType", "template_authoring")
                    .put("facts", new JSONArray(verified.getJSONArray("facts").toString()));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Keeps every other field of the source, including provenance and price, and overwrites the
     * four editable fields with the given values; a null value becomes "".
     */
    static JSONObject snapshot(JSONObject source, String name, String priceText,
            String reference, String imageUrl) {
        JSONObject result = copy(source);
        try {
            if (!result.has("priceMinor")) result.put("priceMinor", JSONObject.NULL);
            return result.put("name", safe(name)).put("priceText", safe(priceText))
                    .put("referenceText", safe(reference))
                    .put("primaryImageUrl", safe(imageUrl));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    static JSONObject fromProduct(JSONObject product) {
        return storedForm(product);
    }

    /**
     * Returns a copy of a live (not deleted, not pending deletion) product in
     * the given workspace that has the same SKU and source URL, or null.
     */
    static JSONObject existingTemplateCopy(JSONObject product, JSONArray products, String templateId) {
        if (product == null || products == null || templateId == null || templateId.isEmpty()) {
            return null;
        }
        String sku = text(product, "sku");
        String sourceUrl = text(product, "sourceUrl");
        // Without a SKU nothing is matched. An empty or missing sourceUrl only matches a candidate
        // whose sourceUrl also reads as "".
        if (sku.isEmpty()) return null;
        for (int index = 0; index < products.length(); index++) {
            JSONObject candidate = products.optJSONObject(index);
            // A candidate qualifies only if it has a non-empty id, a workspaceId equal to
            // templateId, a deletedAt that is absent or JSON null, and no "deletion_pending"
            // status. The first qualifying entry in array order wins.
            if (candidate == null || text(candidate, "id").isEmpty()
                    || !templateId.equals(text(candidate, "workspaceId"))
                    || !sku.equals(text(candidate, "sku"))
                    || !sourceUrl.equals(text(candidate, "sourceUrl"))
                    || (candidate.has("deletedAt") && !candidate.isNull("deletedAt"))
                    || "deletion_pending".equals(text(candidate, "status"))) {
                continue;
            }
            return copy(candidate);
        }
        return null;
    }

    /** Starts from the current record and applies only the fields that differ
     * between the draft and the original form. */
    static JSONObject mergeExisting(JSONObject current, JSONObject draft,
            JSONObject original) {
        // The current record goes through storedForm, so a missing priceText or referenceText is
        // derived the same way as for a freshly opened product.
        JSONObject result = fromProduct(current);
        draft = draft == null ? new JSONObject() : draft;
        original = original == null ? new JSONObject() : original;
        try {
            // Values are compared through text, so a non-string draft value reads as "" and can
            // overwrite a field with "".
            for (String field : EDITABLE) {
                if (draft.has(field) && !text(draft, field).equals(text(original,
                        field))) result.put(field, text(draft, field));
            }
            // The gallery is replaced only when the draft list differs from the original list. The
            // primary image then follows the draft's first entry, or becomes "" for an empty list.
            if (draft.has("imageUrls") && !NativeProductImages.urls(draft).equals(
                    NativeProductImages.urls(original))) {
                result.put("imageUrls", new JSONArray(NativeProductImages.urls(draft)));
                result.put("primaryImageUrl", NativeProductImages.urls(draft).isEmpty()
                        ? "" : NativeProductImages.urls(draft).get(0));
                // The expected image set is taken from the current record.
                result.put("expectedImageUrls", new JSONArray(NativeProductImages.urls(current)));
            }
            for (String field : new String[] {"imageVariants", "imageVariantSelections"}) {
                // Variant maps are copied whenever the draft holds them as objects, even if they
                // are unchanged.
                if (draft.optJSONObject(field) != null) {
                    result.put(field, new JSONObject(draft.getJSONObject(field).toString()));
                }
            }
            for (String field : PROVENANCE) {
                if (draft.has(field)) result.put(field, draft.opt(field));
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Validates the form and builds the save request. The price, name and reference are checked
     * first, then the image URL, and only then is the payload assembled; a failure at any step
     * throws before anything is built.
     */
    static JSONObject savePayload(JSONObject form, String workspaceId, String imageUrl) {
        if (form == null) throw new IllegalArgumentException("商品资料不能为空");
        String name = text(form, "name").trim();
        String priceText = text(form, "priceText").trim();
        // parseAmount yields null for text it cannot read. An empty price is allowed, but
        // non-empty text that fails to parse is rejected.
        Long priceMinor = NativeProductReference.parseAmount(priceText);
        if (!priceText.isEmpty() && priceMinor == null) {
            throw new IllegalArgumentException("请输入正确的售价");
        }
        // The reference is validated with its price line removed. The payload's reference is
        // rebuilt by withStoredPrice from the parsed amount.
        String reference = NativeProductReference.withoutPriceLine(
                text(form, "referenceText")).trim();
        // A product needs a name plus either a reference or a valid price.
        if (name.isEmpty() || (reference.isEmpty() && priceMinor == null)) {
            throw new IllegalArgumentException("请填写商品名称，以及售价或规格卖点");
        }
        imageUrl = safe(imageUrl).trim();
        if (!imageUrl.isEmpty()) {
            try {
                // Only absolute https URLs with a non-empty host and no user-info pass. An http or
                // relative address gets the upload prompt, while malformed syntax gets the
                // address-error message.
                URI uri = new URI(imageUrl);
                if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                        || uri.getHost().isEmpty() || uri.getUserInfo() != null || uri.isOpaque()) {
                    throw new IllegalArgumentException("请先上传商品图片");
                }
            } catch (URISyntaxException error) {
                throw new IllegalArgumentException("商品图片地址不正确");
            }
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("workspaceId", safe(workspaceId))
                    .put("name", name)
                    .put("referenceText", NativeProductReference.withStoredPrice(
                            reference, priceMinor))
                    .put("priceMinor", priceMinor == null ? JSONObject.NULL : priceMinor)
                    .put("currency", "CNY")
                    .put("primaryImageUrl", imageUrl);
            if (form.has("imageUrls")) {
                // More than nine entries are rejected, which matches the nine-image limit kept by
                // NativeProductGalleryEditor.
                if (form.optJSONArray("imageUrls") != null
                        && form.optJSONArray("imageUrls").length() > 9) {
                    throw new IllegalArgumentException("每件商品最多保存9张图片");
                }
                // The list is derived from a copy of the form whose primaryImageUrl is replaced by
                // the validated imageUrl, so the form's own primary value is not used.
                JSONObject gallery = new JSONObject(form.toString())
                        .put("primaryImageUrl", imageUrl);
                payload.put("imageUrls", new JSONArray(NativeProductImages.urls(gallery)));
                if (form.has("expectedImageUrls")) {
                    // expectedImageUrls is passed through unchanged; mergeExisting sets it from
                    // the record that the edit started from.
                    payload.put("expectedImageUrls", form.opt("expectedImageUrls"));
                }
            }
            for (String field : new String[] {"imageVariants", "imageVariantSelections"}) {
                if (form.optJSONObject(field) != null) {
                    payload.put(field, new JSONObject(form.getJSONObject(field).toString()));
                }
            }
            // sku and sourceUrl are sent only when they are non-blank after trimming.
            for (String field : new String[] {"sku", "sourceUrl"}) {
                String value = text(form, field).trim();
                if (!value.isEmpty()) payload.put(field, value);
            }
            return payload;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Turns a stored product into an editable form with priceText, referenceText and
     * primaryImageUrl always present as strings.
     */
    private static JSONObject storedForm(JSONObject product) {
        JSONObject result = copy(product);
        try {
            if (!result.has("priceMinor")) result.put("priceMinor", JSONObject.NULL);
            String price = text(result, "priceText");
            // A price is derived only when priceText is absent and priceMinor is a number, e.g.
            // 1250 gives "12.5". A non-string priceText reads as "".
            if (!result.has("priceText") && result.opt("priceMinor") instanceof Number) {
                price = BigDecimal.valueOf(result.optLong("priceMinor"), 2)
                        .stripTrailingZeros().toPlainString();
            }
            String reference = text(result, "referenceText");
            // An empty reference is rebuilt from facts. Each fact object not marked isCurrent
            // false adds a "key：value" line with a full-width colon; a missing isCurrent counts as
            // current, and non-object entries are skipped.
            if (reference.isEmpty()) {
                StringBuilder facts = new StringBuilder();
                JSONArray array = result.optJSONArray("facts");
                if (array != null) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject fact = array.optJSONObject(index);
                        if (fact == null || !fact.optBoolean("isCurrent", true)) continue;
                        if (facts.length() > 0) facts.append('\n');
                        facts.append(text(fact, "key")).append('：')
                                .append(text(fact, "value"));
                    }
                }
                reference = facts.toString();
            }
            return result.put("name", text(result, "name"))
                    .put("priceText", price)
                .put("referenceText", NativeProductReference.withoutPriceLine(reference))
                    .put("primaryImageUrl", text(result, "primaryImageUrl"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static JSONObject copy(JSONObject source) {
        try {
            // Deep copy by serializing and reparsing; a null source gives an empty object.
            return source == null ? new JSONObject() : new JSONObject(source.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Returns only string values. Missing keys, JSON null, numbers and other types all read as "".
     */
    private static String text(JSONObject object, String key) {
        Object value = object.opt(key);
        return value instanceof String ? (String) value : "";
    }

    private static String safe(String text) {
        return text == null ? "" : text;
    }

    private NativeProductFormDraft() {
    }
}
