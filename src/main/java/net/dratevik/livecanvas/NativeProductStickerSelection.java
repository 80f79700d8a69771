/*
 * Reads a canvas state's productIds into a list of distinct product IDs. It accepts a JSON array,
 * a JSON-encoded string, or an absent or null value, which counts as empty; any other type, or a
 * string that does not parse, raises IllegalArgumentException with a user-facing message. Entries
 * are trimmed, non-string and blank values are dropped, order of first sight is kept, and
 * collection stops at 100 distinct IDs.
 */
package net.dratevik.livecanvas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProductStickerSelection {
    static List<String> productIds(JSONObject state) {
        Object raw = state.opt("productIds");
        if (raw != null && raw != JSONObject.NULL && !(raw instanceof JSONArray) && !(raw instanceof String)) {
            throw new IllegalArgumentException("本场商品资料未能读取，请重新打开画布");
        }
        JSONArray requested;
        try {
            requested = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(raw instanceof String ? (String) raw : "[]");
        } catch (Exception error) {
            throw new IllegalArgumentException("本场商品资料未能读取，请重新打开画布");
        }
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (int i = 0; i < requested.length() && values.size() < 100; i++) {
            Object value = requested.opt(i);
            if (value instanceof String && !((String) value).trim().isEmpty()) values.add(((String) value).trim());
        }
        return new ArrayList<>(values);
    }
}
