/*
 * Works out which product a live script or canvas should feature by matching a session's product
 * id list against the items carried in a selection object. boundItems is the base for current,
 * pending, suggestion and display: each of them rebuilds it and searches it by id, so only
 * products that are both listed for the session and described in the selection come back.
 * canvasPrimaryId checks the product layers of a canvas state against the same session list. The
 * draft helpers compare a draft's knowledge id with a given one. Returned objects are fresh JSON
 * copies that callers may change freely.
 */
package net.dratevik.livecanvas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeScriptProductContext {
  /**
   * Output follows the session's id order, not the selection's, and an id with no usable item in
   * the selection is dropped.
   */
  static JSONArray boundItems(JSONObject session, JSONObject selection) {
    List<String> ids = ids(session);
    Map<String, JSONObject> available = new LinkedHashMap<>();
    // The "boundItems" array wins whenever that key is present, even if it holds no array; then
    // source is null and nothing is bound.
    JSONArray source = selection == null ? null : selection.optJSONArray(
        selection.has("boundItems") ? "boundItems" : "items");
    if (source != null) {
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.optJSONObject(i);
        String id = text(item, "id");
        // Items without an id or a name are ignored, and for a repeated id the first item seen is
        // kept.
        if (!id.isEmpty() && !text(item, "name").isEmpty() && !available.containsKey(id)) {
          available.put(id, item);
        }
      }
    }
    JSONArray bound = new JSONArray();
    for (String id : ids) {
      if (available.containsKey(id)) {
        bound.put(copy(available.get(id)));
      }
    }
    return bound;
  }

  static JSONObject current(JSONObject session, JSONObject selection) {
    JSONObject selected = selection == null ? null : selection.optJSONObject("selected");
    if (selected == null || text(selected, "id").isEmpty()) {
      return null;
    }
    // The selected object itself is returned, not the bound item, so its own fields survive; its
    // id only has to be among the bound items.
    return find(boundItems(session, selection), text(selected, "id")) == null
        ? null : copy(selected);
  }

  static JSONObject pending(JSONObject session, JSONObject selection, String productId) {
    String id = clean(productId);
    if (id.isEmpty()) {
      return null;
    }
    return find(boundItems(session, selection), id);
  }

  /**
   * With a confirmed id, the matching bound item is suggested unless it is already the current
   * selection. Without one, a product is suggested only when nothing is selected and the session
   * lists exactly one id; for example, ids ["a"] with no selection yields item "a".
   */
  static JSONObject suggestion(JSONObject session, JSONObject selection, String productId) {
    JSONObject selected = current(session, selection);
    String confirmed = clean(productId);
    if (!confirmed.isEmpty()) {
      JSONObject pending = pending(session, selection, confirmed);
      return pending == null || selected != null && confirmed.equals(text(selected, "id"))
          ? null : pending;
    }
    if (selected != null) {
      return null;
    }
    List<String> bound = ids(session);
    return bound.size() == 1
        ? find(boundItems(session, selection), bound.get(0)) : null;
  }

  static JSONObject display(JSONObject session, JSONObject selection, String productId) {
    JSONObject suggestion = suggestion(session, selection, productId);
    return suggestion == null ? current(session, selection) : suggestion;
  }

  static String primaryId(JSONObject session, JSONObject selection, String productId) {
    return text(display(session, selection, productId), "id");
  }

  static String canvasPrimaryId(JSONObject state, JSONObject session) {
    JSONArray layers = state == null ? null : state.optJSONArray("layers");
    if (layers == null) {
      return "";
    }
    List<String> allowed = ids(session);
    // A negative cover index is clamped to 0, so the scan then covers every layer.
    int start = Math.max(0, NativeSceneModel.cameraCoverIndex(layers));
    String primary = "";
    for (int i = start; i < layers.length(); i++) {
      JSONObject layer = layers.optJSONObject(i);
      if (layer == null || !layer.optBoolean("visible", true)
          || !"product".equals(layer.optString("type"))) {
        continue;
      }
      // Alpha example: opacity 30 gives (int)(30*255) = 7650, then /100 = 76, so the layer is
      // kept; opacity 0.3 gives 76 then 0, so the layer is skipped.
      JSONObject properties = layer.optJSONObject("properties");
      // Opacity 0-100 mapped to an 8-bit alpha; fully transparent layers are skipped.
      if (properties == null || !"commerce_product".equals(properties.optString("role"))
          || (int) (Math.max(0.0, Math.min(100.0, layer.optDouble("opacity", 100))) * 255.0) / 100 == 0) {
        continue;
      }
      String id = text(properties, "productId");
      // A second qualifying layer, or one with an empty or unlisted product id, empties the whole
      // result, so a value comes back only when exactly one listed product is visible.
      if (!primary.isEmpty() || id.isEmpty() || !allowed.contains(id)) {
        return "";
      }
      primary = id;
    }
    return primary;
  }

  static boolean staleDraft(JSONObject draft, String knowledgeId) {
    // A draft with neither title nor content is never stale; otherwise it is stale unless both
    // knowledge ids are non-empty and equal.
    if (draft == null || text(draft, "title").isEmpty() && text(draft, "content").isEmpty()) {
      return false;
    }
    String id = clean(knowledgeId);
    String draftId = text(draft, "knowledgeId");
    return id.isEmpty() || draftId.isEmpty() || !id.equals(draftId);
  }

  static String baseDraftId(JSONObject draft) {
    Object value = draft == null ? null : draft.opt("requestId");
    // Unlike text, this returns the request id untrimmed and keeps a literal "null" string.
    return value instanceof String ? (String) value : "";
  }

  private static List<String> ids(JSONObject session) {
    if (session == null) {
      return new ArrayList<>();
    }
    try {
      // A session that the id parser rejects with IllegalArgumentException is treated like one
      // with no products.
      return NativeProductStickerSelection.productIds(session);
    } catch (IllegalArgumentException ignored) {
      return new ArrayList<>();
    }
  }

  private static JSONObject find(JSONArray items, String id) {
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (id.equals(text(item, "id"))) {
        return copy(item);
      }
    }
    return null;
  }

  private static String text(JSONObject object, String name) {
    Object value = object == null ? null : object.opt(name);
    return value instanceof String ? clean((String) value) : "";
  }

  private static String clean(String raw) {
    String value = raw == null ? "" : raw.trim();
    // The string "null", in any letter case, is read as absent, just as text reads non-string
    // values.
    return "null".equalsIgnoreCase(value) ? "" : value;
  }

  private static JSONObject copy(JSONObject source) {
    try {
      // Round-tripping through the serialised form detaches the copy from the source object.
      return new JSONObject(source.toString());
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  private NativeScriptProductContext() {
  }
}
