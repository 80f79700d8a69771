/*
 * Validates and formats a canvas's optional "tags" object, which holds the productCategories,
 * liveScenarios and styles lists. validate throws on any malformed tags. details renders the lists
 * into a labelled multi-line summary, skipping bad entries instead of throwing.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateTags {
  private static final String[] KEYS = {
    "productCategories",
    "liveScenarios",
    "styles"
  };

  /**
   * Absent tags pass. Because exactly three keys are required and each is fetched with
   * getJSONArray, any other key name throws. Each list needs 1 to 6 non-blank strings of at most
   * 40 characters, with length measured before trimming.
   */
  static void validate(JSONObject canvas) throws JSONException {
    if (!canvas.has("tags")) {
      return;
    }
    JSONObject tags = canvas.getJSONObject("tags");
    if (tags.length() != KEYS.length) {
      throw new JSONException("模板标签格式不正确");
    }
    for (String key : KEYS) {
      JSONArray values = tags.getJSONArray(key);
      if (values.length() < 1 || values.length() > 6) {
        throw new JSONException("模板标签数量不正确");
      }
      for (int i = 0; i < values.length(); i++) {
        Object value = values.get(i);
        if (!(value instanceof String)
            || ((String) value).trim().isEmpty()
            || ((String) value).length() > 40) {
          throw new JSONException("模板标签内容不正确");
        }
      }
    }
  }

  static String scenes(JSONObject canvas) {
    return labels(canvas, "liveScenarios");
  }

  /**
   * Returns "" when there are no scenes, even if the other lists have entries.
   */
  static String details(JSONObject canvas) {
    String scenes = scenes(canvas);
    if (scenes.isEmpty()) {
      return "";
    }
    return "适用场景："
        + scenes
        + "\n适合商品："
        + labels(canvas, "productCategories")
        + "\n画面风格："
        + labels(canvas, "styles");
  }

  /**
   * Looks at no more than the first six entries and skips non-strings, blanks and trimmed values
   * over 40 characters.
   */
  private static String labels(JSONObject canvas, String key) {
    JSONObject tags = canvas == null ? null : canvas.optJSONObject("tags");
    JSONArray values = tags == null ? null : tags.optJSONArray(key);
    if (values == null) {
      return "";
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < Math.min(values.length(), 6); i++) {
      if (!(values.opt(i) instanceof String)) {
        continue;
      }
      String value = values.optString(i).trim();
      if (value.isEmpty() || value.length() > 40) {
        continue;
      }
      if (result.length() > 0) {
        result.append(" · ");
      }
      result.append(value);
    }
    return result.toString();
  }
}
