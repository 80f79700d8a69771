/*
 * Prepares binding a chosen product to a canvas sticker. productIds checks the id and merges it
 * into the sticker's existing ids. candidate writes that list into a copy of the canvas's nested
 * "template" object. action chooses between "bind_draft" and "restore" from the roles of the
 * canvas layers.
 */
package net.dratevik.livecanvas;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProductImagePickerBinding {
    static JSONArray productIds(JSONObject sticker, String productId) {
        // Ids must be non-blank, untrimmed-free, at most 100 characters and not the literal "null".
        if (productId == null || productId.trim().isEmpty()
                || !productId.equals(productId.trim())
                || productId.length() > 100
                || "null".equalsIgnoreCase(productId)) {
            throw new IllegalArgumentException("商品编号不正确，请重新选择");
        }
        // The existing ids keep their order, and an id already present changes nothing. For
        // example, five ids plus a new one gives six, and a seventh distinct id is rejected.
        LinkedHashSet<String> ids = new LinkedHashSet<>(
                NativeProductStickerSelection.productIds(
                        sticker == null ? new JSONObject() : sticker));
        ids.add(productId);
        if (ids.size() > 6) {
            throw new IllegalArgumentException("本场最多支持6件商品，请先移除一件本场商品");
        }
        return new JSONArray(ids);
    }

    static JSONObject candidate(JSONObject fabricatedCanvas,
            JSONObject sticker, String productId) {
        if (fabricatedCanvas == null) throw new IllegalArgumentException("画布未能读取，请重新打开");
        // Writes the product ids into a copy of the canvas template.
        JSONArray ids = productIds(sticker, productId);
        try {
            // The canvas is copied first so the caller's object is untouched. Without a "template"
            // object the copy is returned with no ids written.
            JSONObject template = new JSONObject(fabricatedCanvas.toString());
            JSONObject renderTemplate = template.optJSONObject("template");
            if (renderTemplate != null) renderTemplate.put("productIds", ids);
            return template;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Returns "bind_draft" when any layer has a material role, otherwise "restore". */
    static String action(JSONObject canvas) {
        JSONArray layers = canvas == null ? null : canvas.optJSONArray("layers");
        if (layers != null) for (int index = 0; index < layers.length(); index += 1) {
            // materialRole receives the whole canvas with each layer; an entry that is not an
            // object is passed as null.
            if (!NativeTemplateDraft.materialRole(canvas, layers.optJSONObject(index)).isEmpty()) {
                return "bind_draft";
            }
        }
        return "restore";
    }

    private NativeProductImagePickerBinding() {}
}
