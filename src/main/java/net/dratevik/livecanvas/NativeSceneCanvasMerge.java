/*
 * Performs a three-way merge of scene canvas JSON from a base snapshot, the local edit and the
 * current remote copy. merge normalizes each copy by folding an "overlays" array into "layers",
 * then validates it. It rejects a remote template change when local has edits, then lets
 * mergeValue walk the objects key by key. Layer and template-slot arrays are merged by their id or
 * key field through mergeKeyed, which also rebuilds their order; any other array changed
 * differently on both sides raises Conflict. Every rejection is a Conflict with a user-facing
 * message, and the result is validated again before it is returned.
 */
package net.dratevik.livecanvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneCanvasMerge {
  /**
   * Sentinel for an absent key, kept apart from JSONObject.NULL so a key deleted on one side can
   * be told from one set to null; equal treats it as unequal to everything but itself.
   */
  private static final Object MISSING = new Object();
  private static final int MAX_LAYERS = 16;
  /**
   * Thrown for every merge or validation failure; as an IllegalArgumentException it is unchecked,
   * so it passes through callers that only declare JSONException.
   */
  static final class Conflict extends IllegalArgumentException {
    Conflict(String message) { super(message); }
  }
  private NativeSceneCanvasMerge() {}

  static JSONObject merge(JSONObject base, JSONObject local, JSONObject remote) throws JSONException {
    JSONObject baseCanvas = normalize(base);
    JSONObject localCanvas = normalize(local);
    JSONObject remoteCanvas = normalize(remote);
    for (JSONObject value : new JSONObject[] { baseCanvas, localCanvas, remoteCanvas }) validate(value);
    // A template swap on the remote side is accepted only when local made no change at all. Two
    // MISSING ids compare equal, so both sides without a template pass, while a template added or
    // removed remotely counts as a swap.
    if (!equal(templateId(baseCanvas), templateId(remoteCanvas)) && !equal(baseCanvas, localCanvas)) {
      throw new Conflict("本场模板已经更换，请重新读取画布");
    }
    // The root path is empty, so top-level keys get paths such as "layers" and "template.slots",
    // which mergeValue matches exactly.
    JSONObject merged = (JSONObject) mergeValue(baseCanvas, localCanvas,
        remoteCanvas, "");
    // Reparsing the text gives a result that shares no objects with the inputs, since mergeKeyed
    // puts input items in directly. validate then checks the combined set: with an empty base, 10
    // new layers on each side give 20 and fail the 16-layer limit here.
    merged = new JSONObject(merged.toString());
    validate(merged);
    return merged;
  }

  private static JSONObject normalize(JSONObject value) throws JSONException {
    if (value == null) throw new Conflict("画布数据不完整，请重新读取画布");
    // Copies by serializing so the put and remove below never touch the caller's object.
    JSONObject canvas = new JSONObject(value.toString());
    // When "layers" is absent, "overlays" takes its place, or an empty array does; "overlays" is
    // removed either way, even when "layers" already existed.
    if (!canvas.has("layers")) {
      JSONArray loose = canvas.optJSONArray("overlays");
      canvas.put("layers", loose == null ? new JSONArray() : loose);
    }
    canvas.remove("overlays");
    return canvas;
  }

  private static void validate(JSONObject canvas) throws JSONException {
    if (canvas == null
        || !(canvas.opt("layers") instanceof JSONArray layers)) {
      throw new Conflict("画布数据不完整，请重新读取画布");
    }
    if (layers.length() > MAX_LAYERS) {
      throw new Conflict("最多支持16个图层");
    }
    // Called only for its checks: each layer must be an object with a non-empty, unique string id.
    keyed(layers, "id");
    // An explicit JSON null template is allowed; any other non-object value, or an object without
    // a slots array, is rejected.
    if (canvas.has("template") && canvas.opt("template") != JSONObject.NULL) {
      JSONObject template = canvas.optJSONObject("template");
      if (template == null
          || !(template.opt("slots") instanceof JSONArray slots)) {
        throw new Conflict("模板文字数据不完整，请重新读取画布");
      }
      keyed(slots, "key");
    }
  }

  private static Object templateId(JSONObject canvas) {
    JSONObject template = canvas.optJSONObject("template");
    // Yields MISSING both when there is no template object and when it lacks templateId, so merge
    // treats those cases as the same template.
    return template == null ? MISSING : value(template, "templateId");
  }

  /**
   * Indexes items by the given field in array order; a non-object item, a non-string or empty key,
   * or a repeated key throws Conflict, so callers can rely on unique keys.
   */
  private static LinkedHashMap<String, JSONObject> keyed(JSONArray items,
      String field) throws JSONException {
    LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      Object id = item == null ? MISSING : value(item, field);
      if (!(id instanceof String key) || key.isEmpty() || entries.containsKey(key)) {
        throw new Conflict("图层或文字槽编号冲突，请重新读取画布");
      }
      entries.put(key, item);
    }
    return entries;
  }

  /**
   * Local entries are decided first. An item new locally is kept unless the remote added the same
   * key with different content. An item the remote removed is dropped if local left it unchanged
   * and conflicts otherwise. An item on all three sides is merged recursively. A key in base and
   * remote but removed locally stays out, whatever the remote did to it.
   */
  private static JSONArray mergeKeyed(JSONArray base, JSONArray local,
      JSONArray remote, String field, String path) throws JSONException {
    LinkedHashMap<String, JSONObject> baseItems = keyed(base, field);
    LinkedHashMap<String, JSONObject> localItems = keyed(local, field);
    LinkedHashMap<String, JSONObject> remoteItems = keyed(remote, field);
    LinkedHashMap<String, Object> merged = new LinkedHashMap<>();
    for (Map.Entry<String, JSONObject> localEntry : localItems.entrySet()) {
      String key = localEntry.getKey();
      JSONObject baseItem = baseItems.get(key);
      JSONObject remoteItem = remoteItems.get(key);
      JSONObject localItem = localEntry.getValue();
      if (baseItem == null) {
        if (remoteItem != null && !equal(localItem, remoteItem)) {
          throw new Conflict("新增图层编号已被占用，请重新读取画布");
        }
        merged.put(key, remoteItem == null ? localItem : remoteItem);
      } else if (remoteItem == null) {
        if (!equal(baseItem, localItem)) {
          throw new Conflict("正在编辑的图层已被更新或移除，请重新读取画布");
        }
      } else {
        merged.put(key, mergeValue(baseItem, localItem, remoteItem,
            path + "." + key));
      }
    }
    // Remote additions are added after the local decisions; a key already taken from local is not
    // added twice.
    for (Map.Entry<String, JSONObject> remoteEntry : remoteItems.entrySet()) {
      if (!baseItems.containsKey(remoteEntry.getKey())
          && !merged.containsKey(remoteEntry.getKey())) {
        merged.put(remoteEntry.getKey(), remoteEntry.getValue());
      }
    }

    // Local counts as reordered only when the keys shared by base and local appear in a different
    // relative order, e.g. base [a,b] and local [b,a]; additions and removals alone do not count.
    List<String> baseOrder = new ArrayList<>();
    List<String> localOrder = new ArrayList<>();
    for (String key : baseItems.keySet()) {
      if (localItems.containsKey(key)) baseOrder.add(key);
    }
    for (String key : localItems.keySet()) {
      if (baseItems.containsKey(key)) localOrder.add(key);
    }
    boolean localOrderChanged = !baseOrder.equals(localOrder);
    // The reordered side's order wins and the other side places the keys only it holds; with no
    // local reorder, the remote order wins.
    List<String> preferred = retained(localOrderChanged ? localItems : remoteItems, merged);
    List<String> secondary = retained(localOrderChanged ? remoteItems : localItems, merged);
    JSONArray result = new JSONArray();
    for (String key : insertMissing(preferred, secondary)) result.put(merged.get(key));
    return result;
  }

  private static List<String> retained(Map<String, ?> order,
      Map<String, ?> merged) {
    List<String> result = new ArrayList<>();
    for (String key : order.keySet()) {
      if (merged.containsKey(key)) result.add(key);
    }
    return result;
  }

  /**
   * Starts from preferred and puts each key that only secondary holds beside its nearest secondary
   * neighbour already placed: after the closest earlier one, else before the closest later one,
   * else at the end. For preferred [a,c] and secondary [a,b,c,d], b goes after a and d after c,
   * giving [a,b,c,d].
   */
  private static List<String> insertMissing(List<String> preferred,
      List<String> secondary) {
    List<String> result = new ArrayList<>(preferred);
    for (int index = 0; index < secondary.size(); index++) {
      String key = secondary.get(index);
      if (result.contains(key)) continue;
      String before = null;
      for (int earlier = index - 1; earlier >= 0; earlier--) {
        if (result.contains(secondary.get(earlier))) { before = secondary.get(earlier); break; }
      }
      String after = null;
      for (int later = index + 1; later < secondary.size(); later++) {
        if (result.contains(secondary.get(later))) { after = secondary.get(later); break; }
      }
      if (before != null) result.add(result.indexOf(before) + 1, key);
      else if (after != null) result.add(result.indexOf(after), key);
      else result.add(key);
    }
    return result;
  }

  /**
   * A side that matches base yields to the other, and identical changes collapse to one value.
   * When the two sides changed differently, arrays conflict unless they sit at the layers or
   * template.slots path, and objects merge key by key.
   */
  private static Object mergeValue(Object base, Object local, Object remote, String path)
      throws JSONException {
    if (equal(local, base)) return remote;
    if (equal(remote, base) || equal(local, remote)) return local;
    if (base instanceof JSONArray baseArray && local instanceof JSONArray
        && remote instanceof JSONArray) {
      // Paths must match exactly, so an array inside a layer, at a path like layers.<id>.<name>,
      // is not merged by key and conflicts.
      if ("layers".equals(path)) {
        return mergeKeyed(baseArray, (JSONArray) local, (JSONArray) remote, "id", path);
      }
      if ("template.slots".equals(path)) {
        return mergeKeyed(baseArray, (JSONArray) local, (JSONArray) remote, "key", path);
      }
      throw new Conflict("画布已在其他位置更新，请重新读取后再保存");
    }
    // Scalars, nulls and type mismatches changed differently on both sides resolve to the local
    // value without a Conflict.
    if (!(base instanceof JSONObject baseObject && local instanceof JSONObject
        && remote instanceof JSONObject)) return local;
    JSONObject merged = new JSONObject();
    LinkedHashSet<String> names = new LinkedHashSet<>();
    addKeys(names, baseObject);
    addKeys(names, (JSONObject) local);
    addKeys(names, (JSONObject) remote);
    for (String name : names) {
      // A key absent from a side is passed as MISSING, so a deletion merges like any other change,
      // and a MISSING result leaves the key out.
      Object value = mergeValue(value(baseObject, name), value((JSONObject) local, name),
          value((JSONObject) remote, name), path.isEmpty() ? name : path + "." + name);
      if (value != MISSING) merged.put(name, value);
    }
    return merged;
  }

  /**
   * Tells an absent key (MISSING) from one holding JSONObject.NULL.
   */
  private static Object value(JSONObject object, String key) {
    return object.has(key) ? object.opt(key) : MISSING;
  }

  private static void addKeys(LinkedHashSet<String> names, JSONObject object) {
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) names.add(keys.next());
  }

  /**
   * Structural comparison behind every merge decision. Numbers compare by double value, so 1 and
   * 1.0 are equal, and arrays compare element by element in order. Objects compare by equal length
   * and matching keys, whatever their key order.
   */
  private static boolean equal(Object left, Object right) throws JSONException {
    if (left == right) return true;
    if (left == MISSING || right == MISSING) return false;
    if (left instanceof Number && right instanceof Number) {
      return ((Number) left).doubleValue() == ((Number) right).doubleValue();
    }
    if (left instanceof JSONArray a && right instanceof JSONArray b) {
      if (a.length() != b.length()) return false;
      for (int i = 0; i < a.length(); i++) if (!equal(a.get(i), b.get(i))) return false;
      return true;
    }
    if (left instanceof JSONObject a && right instanceof JSONObject b) {
      if (a.length() != b.length()) return false;
      for (Iterator<String> keys = a.keys(); keys.hasNext();) {
        String key = keys.next();
        if (!b.has(key) || !equal(a.get(key), b.get(key))) return false;
      }
      return true;
    }
    return left != null && left.equals(right);
  }
}
