/*
 * Decides which canvas layers a native preview can play as a presenter and where to draw them.
 * playable accepts avatar layers, and video layers marked as original bindings with an asset id,
 * when they are visible, have an id and have finite geometry with positive size. index,
 * sourceBinding and pixels all go through it. Geometry is stored as percent of the canvas, and
 * pixels converts it to pixel units.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAvatarPreviewLayout {
  /**
   * Returns the first playable layer with this id; a non-playable layer with the same id earlier
   * in the array is skipped.
   */
  static int index(JSONArray layers, String clipLayerId) {
    if (layers == null || clipLayerId == null || clipLayerId.isEmpty()) return -1;
    for (int i = 0; i < layers.length(); i++) {
      JSONObject layer = layers.optJSONObject(i);
      if (layer == null || !clipLayerId.equals(layer.optString("id"))
          || !playable(layer)) continue;
      return i;
    }
    return -1;
  }

  /**
   * optDouble returns NaN for a missing key, so missing geometry fails finite(). Rotation defaults
   * to 0 and visible to true.
   */
  static boolean playable(JSONObject layer) {
    return layer != null
        && presenter(layer)
        && !layer.optString("id").isEmpty()
        && layer.optBoolean("visible", true)
        && finite(layer.optDouble("x"))
        && finite(layer.optDouble("y"))
        && finite(layer.optDouble("width")) && layer.optDouble("width") > 0
        && finite(layer.optDouble("height")) && layer.optDouble("height") > 0
        && finite(layer.optDouble("rotation", 0));
  }

  /**
   * An original binding gives "video:" plus its asset id even on an avatar layer, so an avatar
   * bound to a video and a legacy video layer for the same asset share one key. Other avatars give
   * "avatar:" plus avatarId.
   */
  static String sourceBinding(JSONObject layer) {
    if (!playable(layer)) return "";
    JSONObject properties = layer.optJSONObject("properties");
    if (properties == null) return "";
    if (NativeAvatarOriginalBinding.isOriginal(layer)) {
      return "video:" + NativeAvatarOriginalBinding.assetId(layer);
    }
    boolean avatar = "avatar".equals(layer.optString("type"));
    String id = text(properties.opt(avatar ? "avatarId" : "assetId"));
    return id.isEmpty() ? "" : (avatar ? "avatar:" : "video:") + id;
  }

  private static boolean presenter(JSONObject layer) {
    if ("avatar".equals(layer.optString("type"))) return true;
    if (!"video".equals(layer.optString("type"))) return false;
    JSONObject properties = layer.optJSONObject("properties");
    return properties != null
        && Boolean.TRUE.equals(properties.opt("avatarOriginalSource"))
        && !text(properties.opt("assetId")).isEmpty();
  }

  /** Returns x, y, width and height in pixels, rotation, and opacity clamped to 0..1. */
  static float[] pixels(JSONObject layer, int canvasWidth, int canvasHeight) {
    if (!playable(layer) || canvasWidth <= 0 || canvasHeight <= 0) return null;
    // Example: x = 25 on a 1920-pixel canvas gives 480. A missing opacity reads as 100, giving 1,
    // and 150 clamps to 1.
    return new float[] {
        (float) layer.optDouble("x") * canvasWidth / 100,
        (float) layer.optDouble("y") * canvasHeight / 100,
        (float) layer.optDouble("width") * canvasWidth / 100,
        (float) layer.optDouble("height") * canvasHeight / 100,
        (float) layer.optDouble("rotation", 0),
        Math.max(0, Math.min(1, (float) layer.optDouble("opacity", 100) / 100))
    };
  }

  /**
   * With no clip (negative index) every layer is drawn. Otherwise only layers on one side of the
   * clip are drawn, and never the clip itself. For a clip at 3, fileBelowActor draws 4 and up, and
   * the other mode draws 0 to 2.
   */
  static boolean drawLayer(int layerIndex, int clipIndex, boolean fileBelowActor) {
    return clipIndex < 0 || (fileBelowActor ? layerIndex > clipIndex : layerIndex < clipIndex);
  }

  private static boolean finite(double value) {
    return !Double.isNaN(value) && !Double.isInfinite(value);
  }

  private static String text(Object value) {
    // Non-strings, empty strings, padded strings and "null" in any case become "", the same rule
    // NativeAvatarOriginalBinding uses.
    if (!(value instanceof String)) return "";
    String text = (String) value;
    return !text.isEmpty() && text.equals(text.trim())
        && !"null".equalsIgnoreCase(text) ? text : "";
  }

  private NativeAvatarPreviewLayout() {}
}
