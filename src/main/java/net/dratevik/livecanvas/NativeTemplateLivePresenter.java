/*
 * Maps a commerce template model to a presenter catalog code of the form "template-live-<id>",
 * then picks the matching live entry from a product list. Both methods accept only catalog-known
 * template ids. Values are read through strict text and number checks, so malformed fields simply
 * yield no match.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 将商业模板解析为直播主持人的目录编码，并在目录中查找对应的正式条目。
 */
final class NativeTemplateLivePresenter {
    /**
     * Preview models never get a code. A valid draft's id wins. A model that has a templateDraft
     * marker but fails draft validation gets "" instead of falling back to the template's own id.
     */
    static String catalogCode(JSONObject model) {
        if (model == null || model.optBoolean("marketShowcasePreview", false)) return "";
        JSONObject canvas = model.optJSONObject("template");
        if (canvas == null || !one(canvas.opt("version")) ||
                !one(canvas.opt("templateVersion")) ||
                !"commerce".equals(canvas.optString("mode"))) return "";
        String linkedId = NativeTemplateDraft.templateId(model);
        if (!linkedId.isEmpty()) return "template-live-" + linkedId;
        if (model.has("templateDraft")) return "";
        String id = text(canvas.opt("templateId"));
        return NativeTemplateCatalog.known(id) ? "template-live-" + id : "";
    }

    /**
     * Returns the first entry with the same code and a usable id. Its status must be missing or
     * "active", and it must carry no preview flags, no previewLocalMediaKey and no demoVideo.
     */
    static JSONObject find(String code, JSONArray products) {
        if (code == null || !code.startsWith("template-live-") ||
                !NativeTemplateCatalog.known(code.substring("template-live-".length())) || products == null) {
            return null;
        }
        for (int i = 0; i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i);
            if (item != null && code.equals(text(item.opt("code"))) &&
                    !text(item.opt("id")).isEmpty() &&
                    (!item.has("status") || "active".equals(text(item.opt("status")))) &&
                    !item.optBoolean("previewOnly", false) &&
                    !item.optBoolean("marketShowcasePreview", false) &&
                    !item.has("previewLocalMediaKey") && text(item.opt("demoVideo")).isEmpty()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Accepts numeric 1 or 1.0, but not the string "1".
     */
    private static boolean one(Object v) { return v instanceof Number && ((Number) v).doubleValue() == 1D; }

    /** 返回非空、无首尾空白和控制字符、长度不超过 160 的字符串，否则返回空串。 */
    private static String text(Object value) {
        if (!(value instanceof String)) return "";
        String s = (String) value;
        // The text "null" is also rejected in any letter case, for example "NULL".
        if (s.isEmpty() || !s.equals(s.trim()) || "null".equalsIgnoreCase(s) || s.length() > 160) return "";
        for (int i = 0; i < s.length(); i++) if (Character.isISOControl(s.charAt(i))) return "";
        return s;
    }

    private NativeTemplateLivePresenter() { }
}
