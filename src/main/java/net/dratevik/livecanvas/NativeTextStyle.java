/*
 * Turns a loosely typed JSON text item into checked style fields, replacing unknown or
 * out-of-range values with defaults. It also writes a preset's defaults back into an item.
 */
package net.dratevik.livecanvas;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeTextStyle {
    final String preset, posterRole, fontFamily, fontWeight, alignment;
    final int color, backgroundColor, backgroundOpacity;
    final float fontSize, baseWidth, cornerRadius;
    final boolean vertical;
    NativeTextStyle(JSONObject object) {
        // Without an explicit textStyle, a commerce_text item whose posterRole is a template slot
        // key defaults to poster, and any other item defaults to plain.
        String rawPreset = object.optString("textStyle", "commerce_text".equals(object.optString("role")) && Arrays.asList(NativeCommerceTemplate.SLOT_KEYS).contains(object.optString("posterRole")) ? "poster" : "plain");
        preset = "strip".equals(rawPreset) || "price".equals(rawPreset) || "poster".equals(rawPreset) ? rawPreset : "plain";
        // The poster role is kept only for the poster preset, so the other presets always see an
        // empty role.
        String rawRole = object.optString("posterRole"); posterRole = "poster".equals(preset) && Arrays.asList(NativeCommerceTemplate.SLOT_KEYS).contains(rawRole) ? rawRole : "";
        String family = object.optString("fontFamily"); fontFamily = "serif".equals(family) || "wenkai".equals(family) || "mashan".equals(family) || "kuaile".equals(family) ? family : "sans-serif";
        fontWeight = "normal".equals(object.optString("fontWeight")) ? "normal" : "bold";
        String rawAlignment = object.optString("textAlign"); alignment = "right".equals(rawAlignment) || "left".equals(rawAlignment) ? rawAlignment : "center";
        vertical = "poster".equals(preset) && "ai".equals(posterRole) && object.optBoolean("verticalText", false);
        // Out-of-range values are clamped, e.g. fontSize 100 becomes 64.
        cornerRadius = bounded(object.optDouble("cornerRadius", 9), 0, 30, 9); fontSize = bounded(object.optDouble("fontSize", 28), 14, 64, 28); baseWidth = bounded(object.optDouble("textBaseWidth", 84), 4, 300, 84);
        color = parseColor(object.optString("textColor"), "price".equals(preset) ? 0xFFED735F : 0xFFFFFFFF); backgroundColor = parseColor(object.optString("backgroundColor"), 0xFF1E2729);
        // Strip defaults to 22 percent opacity; the cap is 80 without a poster role and 100 with
        // one.
        int defaultOpacity = "strip".equals(preset) ? 22 : 0; backgroundOpacity = Math.round(bounded(object.optDouble("backgroundOpacity", defaultOpacity), 0, posterRole.isEmpty() ? 80 : 100, defaultOpacity));
    }
    /**
     * NaN and infinite values take the fallback instead of being clamped.
     */
    static float bounded(double value, float minimum, float maximum, float fallback) { return Double.isFinite(value) ? (float) Math.max(minimum, Math.min(maximum, value)) : fallback; }
    /**
     * Only "#RRGGBB" is accepted, and alpha is forced opaque: "#ED735F" gives 0xFFED735F.
     */
    static int parseColor(String value, int fallback) { if (!value.matches("#[0-9a-fA-F]{6}")) return fallback; return (int) (0xFF000000L | Long.parseLong(value.substring(1), 16)); }
    static void preset(JSONObject item, String preset) throws JSONException {
        // Any preset other than strip or price, including poster, is written as plain with white
        // text and no background.
        item.put("textStyle", "strip".equals(preset) || "price".equals(preset) ? preset : "plain").put("textColor", "price".equals(preset) ? "#ED735F" : "#FFFFFF").put("backgroundOpacity", "strip".equals(preset) ? 22 : 0);
    }
}
