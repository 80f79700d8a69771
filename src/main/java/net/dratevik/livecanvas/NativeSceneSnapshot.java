package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Canonical text format for canvas snapshots: quoted name, '|', then the canvas JSON. */
final class NativeSceneSnapshot {
  private NativeSceneSnapshot() {}

  /** Deterministic snapshot with sorted object keys and normalized numbers. */
  static String of(String name, JSONObject canvas) {
    StringBuilder json = new StringBuilder();
    json.append(JSONObject.quote(name == null ? "" : name)).append('|');
    append(json, canvas);
    return json.toString();
  }

  static DecodedState decode(String snapshot) {
    if (snapshot == null || snapshot.indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException("画布记录格式不正确");
    }
    try {
      JSONTokener tokener = new JSONTokener(snapshot);
      if (tokener.nextClean() != '"') {
        throw new IllegalArgumentException("画布记录名称不正确");
      }
      tokener.back();
      Object nameValue = tokener.nextValue();
      if (!(nameValue instanceof String) || tokener.nextClean() != '|') {
        throw new IllegalArgumentException("画布记录分隔符不正确");
      }
      Object canvas = tokener.nextValue();
      if (!(canvas instanceof JSONObject) || tokener.nextClean() != '\u0000'
          || tokener.more()) {
        throw new IllegalArgumentException("画布记录内容不正确");
      }
      JSONObject decodedCanvas = (JSONObject) canvas;
      validateCanvas(decodedCanvas);
      return new DecodedState((String) nameValue, decodedCanvas);
    } catch (JSONException error) {
      throw new IllegalArgumentException("画布记录格式不正确", error);
    }
  }

  /** Restores the decoded canvas into the existing scene and layers objects, keeping their references. */
  static void restoreInto(JSONObject scene, JSONArray layers, JSONObject decoded) {
    if (scene == null || layers == null || decoded == null || scene.opt("layers") != layers) {
      throw new IllegalArgumentException("画布图层引用不正确");
    }
    try {
      String decodedJson = decoded.toString();
      if (decodedJson == null) {
        throw new IllegalArgumentException("画布内容不正确");
      }
      JSONObject restored = new JSONObject(decodedJson);
      JSONArray restoredLayers = validateCanvas(restored);
      ArrayList<String> sceneKeys = new ArrayList<>();
      Iterator<String> existing = scene.keys();
      while (existing.hasNext()) sceneKeys.add(existing.next());
      for (String key : sceneKeys) {
        if (!"layers".equals(key)) scene.remove(key);
      }
      Iterator<String> keys = restored.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        if (!"layers".equals(key)) scene.put(key, restored.get(key));
      }
      while (layers.length() > 0) layers.remove(layers.length() - 1);
      for (int index = 0; index < restoredLayers.length(); index++) {
        layers.put(restoredLayers.getJSONObject(index));
      }
      scene.put("layers", layers);
    } catch (JSONException error) {
      throw new IllegalArgumentException("画布内容不正确", error);
    }
  }

  private static JSONArray validateCanvas(JSONObject canvas) {
    JSONArray layers = canvas.optJSONArray("layers");
    if (layers == null || layers.length() > NativeSceneModel.MAX_LAYERS) {
      throw new IllegalArgumentException("画布图层格式不正确");
    }
    for (int index = 0; index < layers.length(); index++) {
      if (!(layers.opt(index) instanceof JSONObject)) {
        throw new IllegalArgumentException("画布图层内容不正确");
      }
    }
    return layers;
  }

  private static void append(StringBuilder json, Object value) {
    if (value == null || value == JSONObject.NULL) {
      json.append("null");
      return;
    }
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      ArrayList<String> keys = new ArrayList<>();
      Iterator<String> iterator = object.keys();
      while (iterator.hasNext()) keys.add(iterator.next());
      Collections.sort(keys);
      json.append('{');
      for (int index = 0; index < keys.size(); index++) {
        if (index > 0) json.append(',');
        String key = keys.get(index);
        json.append(JSONObject.quote(key)).append(':');
        append(json, object.opt(key));
      }
      json.append('}');
      return;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      json.append('[');
      for (int index = 0; index < array.length(); index++) {
        if (index > 0) json.append(',');
        append(json, array.opt(index));
      }
      json.append(']');
      return;
    }
    if (value instanceof Number) {
      BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
      json.append(number.toString());
      return;
    }
    if (value instanceof String) {
      json.append(JSONObject.quote((String) value));
      return;
    }
    if (value instanceof Boolean) {
      json.append(value);
      return;
    }
    throw new IllegalArgumentException("画布包含无法保存的数据");
  }

  static final class DecodedState {
    final String name;
    final JSONObject canvas;

    private DecodedState(String name, JSONObject canvas) {
      this.name = name;
      this.canvas = canvas;
    }
  }
}
