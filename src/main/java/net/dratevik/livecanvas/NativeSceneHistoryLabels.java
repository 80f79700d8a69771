/*
 * Turns two scene snapshots into a short Chinese label describing the change between them.
 * describe decodes both snapshots, keys each layer by id or position, and sorts the keys into
 * added, removed and changed sets. It then returns the label of the first rule that matches, in a
 * fixed priority order. A single changed layer is handed to edit, which names the layer through
 * element and picks the first property group that differs. All value comparisons go through same,
 * and any failure along the way yields the generic edit label.
 */
package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSceneHistoryLabels {
    private NativeSceneHistoryLabels() {}

    /**
     * A snapshot that cannot be decoded, or a canvas without a layers array, throws. The catch at
     * the end then turns that into the generic label, so callers always get a non-null string.
     */
    static String describe(String before, String after) {
        try {
            NativeSceneSnapshot.DecodedState beforeState = NativeSceneSnapshot.decode(before);
            NativeSceneSnapshot.DecodedState afterState = NativeSceneSnapshot.decode(after);
            JSONArray beforeLayers = beforeState.canvas.getJSONArray("layers");
            JSONArray afterLayers = afterState.canvas.getJSONArray("layers");
            Map<String, JSONObject> beforeMap = keyed(beforeLayers);
            Map<String, JSONObject> afterMap = keyed(afterLayers);
            // keyed returns null when the layer list is malformed or has duplicate keys. A layer
            // diff would then be meaningless, so the generic label is used.
            if (beforeMap == null || afterMap == null) {
                return "编辑画布";
            }
            ArrayList<JSONObject> added = new ArrayList<>();
            ArrayList<JSONObject> removed = new ArrayList<>();
            ArrayList<String> changed = new ArrayList<>();
            // changed collects the keys present on both sides whose layer objects differ under
            // same. Keys missing from after are collected as removed.
            for (String key : beforeMap.keySet()) {
                if (!afterMap.containsKey(key)) {
                    removed.add(beforeMap.get(key));
                } else if (!same(beforeMap.get(key), afterMap.get(key))) {
                    changed.add(key);
                }
            }
            for (String key : afterMap.keySet()) {
                if (!beforeMap.containsKey(key)) {
                    added.add(afterMap.get(key));
                }
            }
            // A swap appears as one removed and one added layer. This rule must run before the
            // add, delete and mixed rules, because the mixed rule would otherwise report it as a
            // general adjustment.
            if (added.size() == 1 && removed.size() == 1 && isBackground(added.get(0)) && isBackground(removed.get(0))) {
                return "更换背景";
            }
            // For example, keys [id:a] before and [id:a, id:b] after give one added layer, so the
            // label is the add prefix plus that layer's element name.
            if (!added.isEmpty() && removed.isEmpty()) {
                return added.size() == 1 ? "添加" + element(added.get(0)) : "添加画面元素";
            }
            if (!removed.isEmpty() && added.isEmpty()) {
                return removed.size() == 1 ? "删除" + element(removed.get(0)) : "删除画面元素";
            }
            if (!added.isEmpty() || !removed.isEmpty()) {
                return "调整画面元素";
            }
            // This is reached only when nothing was added or removed, so both key sets are equal.
            // Comparing the insertion-ordered key lists therefore detects a pure reorder, such as
            // [id:a, id:b] becoming [id:b, id:a]. Because it runs before the changed checks, a
            // reorder combined with a property edit is reported as a reorder.
            if (!new ArrayList<>(beforeMap.keySet()).equals(new ArrayList<>(afterMap.keySet()))) {
                return "调整图层顺序";
            }
            if (changed.size() == 1) {
                String key = changed.get(0);
                return edit(beforeMap.get(key), afterMap.get(key));
            }
            if (changed.size() > 1) {
                return "调整多个图层";
            }
            // These canvas-level checks run only when every layer matches in key, order and
            // content.
            if (!beforeState.name.equals(afterState.name)) {
                return "修改直播间名称";
            }
            if (!same(beforeState.canvas.opt("background"), afterState.canvas.opt("background"))) {
                return "更换背景颜色";
            }
            if (!same(beforeState.canvas.opt("template"), afterState.canvas.opt("template"))) {
                return "修改搭配模板";
            }
            return "编辑画布";
        } catch (Exception ignored) {
            return "编辑画布";
        }
    }

    /**
     * Checks run in a fixed priority order and the first difference wins. For example, a layer
     * that is both resized and moved is labelled as resized, because width and height are checked
     * before x and y.
     */
    private static String edit(JSONObject before, JSONObject after) {
        String element = element(after);
        JSONObject beforeProps = properties(before);
        JSONObject afterProps = properties(after);
        if (!same(beforeProps.opt("text"), afterProps.opt("text"))) {
            return "修改" + element;
        }
        // A missing visible flag defaults to true, so going from absent to true is not treated as
        // a change.
        if (before.optBoolean("visible", true) != after.optBoolean("visible", true)) {
            return (after.optBoolean("visible", true) ? "显示" : "隐藏") + element;
        }
        if (before.optBoolean("locked") != after.optBoolean("locked")) {
            return (after.optBoolean("locked") ? "锁定" : "解锁") + element;
        }
        if (diff(beforeProps, afterProps, "assetId", "url", "src", "productId", "avatarId")) {
            return "更换" + element;
        }
        // Style keys are checked only for text layers. For other layer types a change to these
        // keys falls through to the catch-all properties check below.
        if ("text".equals(after.optString("type")) && diff(beforeProps, afterProps,
                "fontSize", "fontFamily", "fontWeight", "textColor", "textAlign",
                "textStyle", "backgroundColor", "backgroundOpacity")) {
            return "修改" + element + "样式";
        }
        if (diff(before, after, "width", "height")) {
            return "调整" + element + "大小";
        }
        if (diff(before, after, "rotation")) {
            return "旋转" + element;
        }
        if (diff(before, after, "x", "y")) {
            return "移动" + element;
        }
        if (diff(before, after, "opacity")) {
            return "调整" + element + "透明度";
        }
        if (!same(beforeProps, afterProps)) {
            return "修改" + element + "样式";
        }
        if (!same(before.opt("label"), after.opt("label"))) {
            return "重命名" + element;
        }
        return "编辑" + element;
    }

    // Layers without an id are keyed by position; duplicate keys yield null.
    private static Map<String, JSONObject> keyed(JSONArray layers) {
        // LinkedHashMap keeps array order, which the reorder check in describe relies on.
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        for (int index = 0; index < layers.length(); index += 1) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) {
                return null;
            }
            String id = layer.optString("id");
            // A layer at index 2 with no id gets the key "index:2", and a layer with id x gets
            // "id:x". The prefixes keep the two kinds of key from colliding. Inserting a layer
            // before id-less layers shifts their keys, so that shows up as adds and removes.
            String key = id.isEmpty() ? "index:" + index : "id:" + id;
            if (result.put(key, layer) != null) {
                return null;
            }
        }
        return result;
    }

    /**
     * The product check runs before the background check, so a product layer is named as a product
     * even if it also covers the full canvas.
     */
    private static String element(JSONObject layer) {
        JSONObject props = properties(layer);
        String role = props.optString("role");
        String material = props.optString("templateMaterial");
        if ("product_sticker".equals(role) || "product".equals(material)) {
            return "商品贴图";
        }
        if (isBackground(layer)) {
            return "背景";
        }
        String type = layer.optString("type");
        if ("text".equals(type)) {
            switch (props.optString("templateSlot")) {
                case "banner":
                    return "底部文案";
                case "headline":
                    return "主标题";
                case "ai":
                    return "AI 主播标识";
                case "core":
                    return "卖点文案";
                case "tags":
                    return "卖点标签";
                case "badge":
                    return "商品标贴";
                case "title":
                    return "商品标题";
                case "trust":
                    return "说明文案";
                default:
                    // With no known slot, the layer's trimmed label is used, cut to 16 characters.
                    // An empty label falls back to the generic text name.
                    String fallback = layer.optString("label").trim();
                    return fallback.isEmpty() ? "文字" : fallback.substring(0, Math.min(16, fallback.length()));
            }
        }
        switch (type) {
            case "avatar":
                return "数字人";
            case "product":
                return "商品卡片";
            case "captions":
                return "字幕";
            case "image":
                return "图片";
            case "camera":
                return "摄像头";
            case "video":
                return "视频";
            case "clock":
                return "时钟";
            case "logo":
                return "标识";
            default:
                return "图层";
        }
    }

    // A full-canvas image counts as a background even without a background role.
    private static boolean isBackground(JSONObject layer) {
        // optDouble defaults to -1, so an image missing any coordinate or size never counts as
        // full-canvas.
        String role = properties(layer).optString("role");
        return "commerce_background".equals(role)
                || "market_background".equals(role)
                || ("image".equals(layer.optString("type"))
                && layer.optDouble("x", -1) == 0
                && layer.optDouble("y", -1) == 0
                && layer.optDouble("width", -1) == 100
                && layer.optDouble("height", -1) == 100);
    }

    /**
     * Returning an empty object instead of null lets callers call opt on the result without a null
     * check.
     */
    private static JSONObject properties(JSONObject layer) {
        JSONObject result = layer.optJSONObject("properties");
        return result == null ? new JSONObject() : result;
    }

    /**
     * Returns true at the first listed key whose values differ under same. It returns false when
     * no keys are given.
     */
    private static boolean diff(JSONObject before, JSONObject after, String... keys) {
        for (String key : keys) {
            if (!same(before.opt(key), after.opt(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Java null and JSONObject.NULL count as equal to each other, so an explicit null and a
     * missing key compare the same.
     */
    private static boolean same(Object left, Object right) {
        if (left == null || left == JSONObject.NULL) {
            return right == null || right == JSONObject.NULL;
        }
        if (right == null || right == JSONObject.NULL) {
            return false;
        }
        if (left instanceof JSONObject && right instanceof JSONObject) {
            // Nested objects are rendered through the same snapshot encoder with an empty name,
            // and the resulting strings are compared.
            return NativeSceneSnapshot.of("", (JSONObject) left)
                    .equals(NativeSceneSnapshot.of("", (JSONObject) right));
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray leftArray = (JSONArray) left;
            JSONArray rightArray = (JSONArray) right;
            if (leftArray.length() != rightArray.length()) {
                return false;
            }
            for (int index = 0; index < leftArray.length(); index += 1) {
                if (!same(leftArray.opt(index), rightArray.opt(index))) {
                    return false;
                }
            }
            return true;
        }
        if (left instanceof Number && right instanceof Number) {
            // compareTo ignores scale, so Integer 100 and Double 100.0 compare equal, where equals
            // would not.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        // Any other pairing falls back to equals, so the String "1" and the Number 1 differ.
        return left.equals(right);
    }
}
