/*
 * Decides whether an imported product is the one originally picked. SKU and name must match
 * exactly after the text normalization. The primary image must then match the transparent URL in
 * canonical form, the legacy URL exactly, or the workspace product record.
 */
package net.dratevik.livecanvas;

import org.json.JSONObject;

/** Checks whether an imported candidate product corresponds to the original
 * selection by SKU and name, and by its primary image or workspace product. */
final class NativeProductImagePickerImport {
    static boolean matches(JSONObject original, JSONObject candidate,
            String transparentUrl, JSONObject workspaceProduct, String legacyUrl) {
        if (original == null || candidate == null) return false;
        String sku = text(original.opt("sku"));
        String name = text(original.opt("name"));
        String productId = text(candidate.opt("id"));
        String primaryImageUrl = text(candidate.opt("primaryImageUrl"));
        if (sku.isEmpty() || name.isEmpty() || productId.isEmpty()
                || primaryImageUrl.isEmpty()) return false;
        if (!sku.equals(text(candidate.opt("sku")))
                || !name.equals(text(candidate.opt("name")))) return false;
        String expectedTransparent = text(transparentUrl);
        String expectedLegacy = text(legacyUrl);
        // The transparent URL is compared after canonicalizing both sides, while the legacy URL
        // must match character for character.
        if ((!expectedTransparent.isEmpty()
                && NativePublicMedia.canonical(expectedTransparent).equals(
                NativePublicMedia.canonical(primaryImageUrl)))
                || (!expectedLegacy.isEmpty()
                && expectedLegacy.equals(primaryImageUrl))) return true;
        // Fallback: the workspace record's productId must equal the candidate id and its url must
        // equal the candidate's primary image.
        return workspaceProduct != null && productId.equals(text(workspaceProduct
                .opt("productId"))) && primaryImageUrl.equals(text(workspaceProduct
                .opt("url")));
    }

    /**
     * Strings with leading or trailing whitespace, or the literal "null" in any case, read as "".
     * They therefore fail the required-field checks instead of matching.
     */
    private static String text(Object value) {
        if (!(value instanceof String)) return "";
        String text = (String) value;
        return text.isEmpty() || !text.equals(text.trim())
                || "null".equalsIgnoreCase(text) ? "" : text;
    }

    private NativeProductImagePickerImport() {}
}
