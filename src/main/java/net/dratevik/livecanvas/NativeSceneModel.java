/*
 * Keeps a canvas scene as a JSON object whose "layers" array holds layer objects, with x, y, width
 * and height in percent of the canvas. parse normalizes a stored snapshot into that shape, and
 * layer builds new layers with per-type defaults. The insert, move and apply methods build the new
 * order aside, then clear and refill the same layers array so holders of that array see the
 * result. Index 0 holds the full-canvas background that setMediaAsBackground moves there. fit and
 * nudge clamp geometry so a layer stays at least partly on the canvas.
 */
package net.dratevik.livecanvas;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pure native scene tree transitions. Mutates the supplied JSON snapshot in place. */
final class NativeSceneModel {
  /**
   * NativeSceneSnapshot validates against this constant, but applyCommerceBackground and
   * applyProductBackdrop compare with a literal 16, so changing this value alone leaves their
   * limit as it is.
   */
  static final int MAX_LAYERS = 16;

  /**
   * Covers background, aspect ratio, template text and each layer's id, type, visibility and
   * properties, but no geometry, opacity or rotation. Two scenes that differ only in layer
   * position give the same string. A scene with no template and no layers and background #F3F6EF
   * gives "#F3F6EF||null".
   */
  static String renderSignature(JSONObject scene) {
    StringBuilder signature = new StringBuilder();
    signature.append(scene.optString("background")).append('|')
        .append(scene.optString("aspectRatio")).append('|')
        .append(scene.optJSONObject("template"));
    JSONArray layers = scene.optJSONArray("layers");
    if (layers == null) return signature.toString();
    for (int index = 0; index < layers.length(); index++) {
      JSONObject layer = layers.optJSONObject(index);
      if (layer == null) continue;
      signature.append('|').append(layer.optString("id")).append(':')
          .append(layer.optString("type")).append(':')
          .append(layer.optBoolean("visible", true)).append(':')
          .append(layer.optJSONObject("properties"));
    }
    return signature.toString();
  }

  /**
   * Missing geometry fields default to -1, so they never match. The loop does not stop at a match,
   * so the last visible full-canvas, fully opaque, unrotated camera wins, and -1 means none.
   */
  static int cameraCoverIndex(JSONArray layers) {
    int found = -1;
    for (int index = 0; index < layers.length(); index++) {
      JSONObject layer = layers.optJSONObject(index);
      if (layer == null || !layer.optBoolean("visible", true)
          || !"camera".equals(layer.optString("type"))) continue;
      if (layer.optDouble("x", -1) != 0 || layer.optDouble("y", -1) != 0
          || layer.optDouble("width", -1) != 100 || layer.optDouble("height", -1) != 100
          || layer.optDouble("opacity", -1) != 100 || layer.optDouble("rotation", -1) != 0) continue;
      found = index;
    }
    return found;
  }

  /**
   * String.valueOf turns null into "null", which fails to parse and yields an empty scene. A
   * "layers" array wins over the "overlays" array, and "overlays" is removed either way.
   */
  static JSONObject parse(Object legacySnapshot) {
    JSONObject scene;
    try { scene = new JSONObject(String.valueOf(legacySnapshot)); }
    catch (Exception ignored) { scene = new JSONObject(); }
    try {
      JSONArray layers = scene.optJSONArray("layers");
      if (layers == null) layers = scene.optJSONArray("overlays");
      scene.put("layers", layers == null ? new JSONArray() : layers);
      scene.remove("overlays");
      // A background that is not '#' followed by six hex digits, including a missing one, is
      // replaced with the default colour.
      if (!scene.optString("background").matches("#[0-9a-fA-F]{6}")) {
        scene.put("background", "#F3F6EF");
      }
    } catch (JSONException ignored) {}
    return scene;
  }

  static void applyCommerceTemplate(JSONObject scene, JSONObject clock,
      String selectedAspectRatio) throws JSONException {
    NativeCommerceTemplate.apply(scene, clock, selectedAspectRatio);
  }

  /**
   * Each call gets a new random UUID, so two layers made with the same arguments still differ.
   * Types not listed get the frame {9, 10, 82, 9} and empty properties. A null type makes the
   * String switch throw NullPointerException.
   */
  static JSONObject layer(String type, String label) throws JSONException {
    int[] frame;
    switch (type) {
      case "camera": frame = new int[]{15, 20, 70, 56}; break;
      case "avatar": frame = new int[]{18, 19, 64, 72}; break;
      case "video": frame = new int[]{5, 54, 90, 40}; break;
      case "product": frame = new int[]{7, 67, 86, 17}; break;
      case "clock": frame = new int[]{29, 36, 42, 24}; break;
      case "logo": frame = new int[]{6, 5, 25, 7}; break;
      case "captions": frame = new int[]{10, 84, 80, 8}; break;
      case "image": frame = new int[]{5, 6, 90, 42}; break;
      case "text": frame = new int[]{8, 18, 84, 10}; break;
      default: frame = new int[]{9, 10, 82, 9};
    }
    return new JSONObject()
        .put("id", UUID.randomUUID().toString()).put("type", type).put("label", label)
        .put("x", frame[0]).put("y", frame[1]).put("width", frame[2]).put("height", frame[3])
        .put("visible", true).put("opacity", 100).put("rotation", 0).put("locked", false)
        .put("properties", "camera".equals(type)
            ? new JSONObject().put("facing", "back").put("mirror", false)
            : "avatar".equals(type) ? new JSONObject().put("removeGreen", false)
            : "clock".equals(type) ? new JSONObject().put("style", "analog")
            : "text".equals(type) ? new JSONObject().put("text", "").put("textStyle", "plain")
            .put("fontSize", 28).put("textColor", "#FFFFFF").put("backgroundOpacity", 0)
            .put("textBaseWidth", 84)
            : new JSONObject());
  }

  /** Moves one layer to the requested index. */
  static boolean move(JSONArray layers, int from, int to) {
    // Returns false without touching the array for out-of-range indices or a move to the same
    // place.
    if (from < 0 || from >= layers.length() || to < 0 || to >= layers.length() || from == to) {
      return false;
    }
    // After the removal the array has n-1 entries, and the loop writes n slots, putting value at
    // slot "to" and the rest in order. For [A,B,C,D] with from 0 and to 2, the result is
    // [B,C,A,D].
    Object value = layers.opt(from);
    layers.remove(from);
    JSONArray moved = new JSONArray();
    int source = 0;
    for (int index = 0; index <= layers.length(); index++) {
      if (index == to) { moved.put(value); }
      else { moved.put(layers.opt(source)); source++; }
    }
    while (layers.length() > 0) layers.remove(0);
    for (int index = 0; index < moved.length(); index++) layers.put(moved.opt(index));
    return true;
  }

  /** Turns an image layer into the full-canvas bottom layer; other types are rejected. */
  static int setImageAsBackground(JSONArray layers, int index) throws JSONException {
    JSONObject layer = layers.optJSONObject(index);
    if (layer == null || !"image".equals(layer.optString("type"))) return -1;
    return setMediaAsBackground(layers, index);
  }

  /**
   * Returns -1 for anything but image or video. Otherwise the layer gets the full frame, is made
   * visible and opaque, and is moved to index 0, so the result is 0.
   */
  static int setMediaAsBackground(JSONArray layers, int index) throws JSONException {
    JSONObject layer = layers.optJSONObject(index);
    if (layer == null || (!"image".equals(layer.optString("type"))
        && !"video".equals(layer.optString("type")))) return -1;
    layer.put("x", 0).put("y", 0).put("width", 100).put("height", 100)
        .put("rotation", 0).put("opacity", 100).put("visible", true);
    // Only images get fit "contain"; a video's properties are left as they are.
    if ("image".equals(layer.optString("type"))) {
      JSONObject properties = NativeApi.object(layer.opt("properties"));
      properties.put("fit", "contain");
      layer.put("properties", properties);
    }
    if (index > 0) move(layers, index, 0);
    return 0;
  }

  /**
   * An explicit fit decides, and only "contain" counts as full. Without a fit, the exact
   * full-canvas frame decides, and a missing x reads as NaN, which is never equal to 0.
   */
  static boolean showFullImage(JSONObject layer) {
    if (layer == null || !"image".equals(layer.optString("type"))) return false;
    String fit = NativeApi.object(layer.opt("properties")).optString("fit");
    if (!fit.isEmpty()) return "contain".equals(fit);
    return layer.optDouble("x") == 0 && layer.optDouble("y") == 0
        && layer.optDouble("width") == 100 && layer.optDouble("height") == 100;
  }

  /** 在开头连续的视频/静态图片底层之上、其余图层之下插入，保持既有顺序。 */
  static int insertBelowOverlays(JSONArray layers, JSONObject imported)
      throws JSONException {
    // at counts the leading run of image and video layers that are not product stickers, and a
    // null entry ends it. For [video, image, text] at is 2, giving [video, image, imported, text].
    int at = 0;
    while (at < layers.length()) {
      JSONObject layer = layers.optJSONObject(at);
      if (layer == null || (!"image".equals(layer.optString("type"))
          && !"video".equals(layer.optString("type")))
          || "product_sticker".equals(NativeApi.object(layer.opt("properties"))
              .optString("role"))) break;
      at++;
    }
    // The copy is reparsed from text, so the layers put back are new objects. Layer references
    // taken before this call no longer point into the array.
    JSONArray old = new JSONArray(layers.toString());
    while (layers.length() > 0) layers.remove(0);
    for (int index = 0; index < old.length(); index++) {
      if (index == at) layers.put(imported);
      layers.put(old.opt(index));
    }
    // When every layer is media, the loop never reaches at, so imported is appended.
    if (at == old.length()) layers.put(imported);
    return at;
  }

  /** 把商品贴图放在画布底部居中，并插入到最后一个人像/摄像头/图片/视频图层之上。 */
  static int insertProductSticker(JSONArray layers, JSONObject product, String aspectRatio)
      throws JSONException {
    JSONObject layer = layer("image", product.optString("name", "商品贴图"));
    // Width and height are each floored at 1 to avoid division by zero. Because height is in
    // percent of canvas height, height = width * canvasAspect / naturalAspect. On a 9:16 canvas a
    // square product gives 50.625, over 28, so height becomes 28, width 49.78, x 25.11 and y 68.
    double naturalAspect = Math.max(1, product.optInt("width", 1))
        / (double) Math.max(1, product.optInt("height", 1));
    // Any ratio other than "16:9" is treated as 9:16.
    double canvasAspect = "16:9".equals(aspectRatio) ? 16.0 / 9 : 9.0 / 16;
    double width = 90;
    double height = width * canvasAspect / naturalAspect;
    if (height > 28) {
      height = 28;
      width = naturalAspect * height / canvasAspect;
      width = Math.max(4, Math.min(90, width));
    }
    // The 4 floor on width applies only in the capped branch, and height is floored at 4 in both
    // cases.
    height = Math.max(4, height);
    layer.put("x", (100 - width) / 2).put("y", 96 - height)
        .put("width", width).put("height", height)
        .put("properties", new JSONObject().put("assetId", product.optString("id"))
            .put("fit", "contain").put("role", "product_sticker"));
    // at ends one past the last avatar, camera, image or video anywhere in the stack, even above
    // text layers, and is 0 when there is none.
    int at = 0;
    for (int index = 0; index < layers.length(); index++) {
      JSONObject existing = layers.optJSONObject(index);
      if (existing != null && Arrays.asList("avatar", "camera", "image", "video")
          .contains(existing.optString("type"))) at = index + 1;
    }
    JSONArray old = new JSONArray(layers.toString());
    while (layers.length() > 0) layers.remove(0);
    // The loop runs to old.length inclusive so that at equal to the length appends the sticker at
    // the end. As in insertBelowOverlays, the other layers come back as copies.
    for (int index = 0; index <= old.length(); index++) {
      if (index == at) layers.put(layer);
      if (index < old.length()) layers.put(old.opt(index));
    }
    return at;
  }

  /** Replaces any commerce background with the selected image as a full-canvas bottom layer. */
  static void applyCommerceBackground(JSONArray layers, JSONObject selected)
      throws JSONException {
    // A null selection or blank id throws before layers is touched.
    String assetId = selected == null ? "" : selected.optString("id").trim();
    if (assetId.isEmpty()) throw new IllegalArgumentException("背景图片尚未保存，请稍后重试");
    // The new background goes first, followed by every layer whose role is not
    // commerce_background, so earlier commerce backgrounds are dropped. The limit is checked
    // before clearing, so an oversized result leaves layers unchanged.
    JSONArray original = new JSONArray(layers.toString());
    JSONArray updated = new JSONArray();
    JSONObject background = layer("image", selected.optString("name", "AI 氛围背景"));
    background.put("x", 0).put("y", 0).put("width", 100).put("height", 100)
        .put("properties", new JSONObject().put("assetId", assetId)
            .put("fit", "contain").put("role", "commerce_background"));
    updated.put(background);
    for (int index = 0; index < original.length(); index++) {
      JSONObject layer = original.optJSONObject(index);
      if (layer == null || !"commerce_background".equals(NativeApi.object(layer.opt("properties"))
          .optString("role"))) updated.put(original.opt(index));
    }
    if (updated.length() > 16) throw new IllegalArgumentException("画布最多支持 16 个图层，请先减少图层");
    while (layers.length() > 0) layers.remove(0);
    for (int index = 0; index < updated.length(); index++) layers.put(updated.opt(index));
  }

  /** 替换商品布景背景，并按需插入商品贴图和文案图层。 */
  static void applyProductBackdrop(JSONArray layers, JSONObject selected, String aspectRatio) throws JSONException {
    // Work is done on a copy, and layers is overwritten only after the 16-layer check, so any
    // exception, including getJSONObject on a non-object entry, leaves the caller's array intact.
    JSONArray updated = new JSONArray(layers.toString());
    // Removal runs backwards so that removing an entry does not shift indices not yet visited.
    for (int index = updated.length() - 1; index >= 0; index--) {
      JSONObject layer = updated.optJSONObject(index);
      if (layer != null && NativeApi.object(layer.opt("properties")).optString("role")
          .startsWith("product_backdrop_")) updated.remove(index);
    }
    // A remaining full-canvas image at index 0 that is not a product sticker is treated as the old
    // background and dropped. Only index 0 is checked, once.
    JSONObject first = updated.optJSONObject(0);
    if (first != null && "image".equals(first.optString("type"))
        && first.optDouble("x") == 0 && first.optDouble("y") == 0
        && first.optDouble("width") == 100 && first.optDouble("height") == 100
        && !"product_sticker".equals(NativeApi.object(first.opt("properties")).optString("role"))) {
      updated.remove(0);
    }
    JSONObject image = layer("image", selected.optString("name", "搭配背景"));
    image.put("properties", new JSONObject().put("assetId", selected.optString("id"))
        .put("fit", "contain").put("role", "product_backdrop_background"));
    // Appending and then calling setImageAsBackground sets the full frame and fit and moves the
    // layer to index 0, while keeping its assetId and role.
    updated.put(image);
    setImageAsBackground(updated, updated.length() - 1);

    // The sticker is inserted only when no layer already carries its id as assetId.
    JSONObject sticker = selected.optJSONObject("stickerAsset");
    if (sticker != null && !sticker.optString("id").isEmpty()) {
      boolean exists = false;
      for (int index = 0; index < updated.length(); index++) {
        if (sticker.optString("id").equals(NativeApi.object(updated.getJSONObject(index)
            .opt("properties")).optString("assetId"))) exists = true;
      }
      if (!exists) insertProductSticker(updated, sticker, aspectRatio);
    }
    boolean recommendedLayout = selected.optBoolean("recommendedLayout");
    if (recommendedLayout) for (int index = 0; index < updated.length(); index++) {
      JSONObject layer = updated.optJSONObject(index);
      if (layer != null && "avatar".equals(layer.optString("type"))
          && layer.optBoolean("visible", true)) {
        layer.put("x", 18).put("y", 30).put("width", 64).put("height", 64);
      }
    }
    JSONObject copy = NativeApi.object(selected.opt("overlayText"));
    String title = copy.optString("title").trim();
    String description = copy.optString("description").trim();
    JSONArray points = copy.optJSONArray("sellingPoints");
    StringBuilder bullets = new StringBuilder();
    // Up to the first three selling points are taken, blank ones are skipped, and they are joined
    // with newlines.
    if (points != null) for (int index = 0; index < Math.min(3, points.length()); index++) {
      String point = points.optString(index).trim();
      if (!point.isEmpty()) { if (bullets.length() > 0) bullets.append("\n"); bullets.append(point); }
    }
    if (!title.isEmpty()) {
      // A title of 16 characters or fewer gets size 38, 17 to 30 gets 24, and longer gets 18. A
      // 20-character title gives 24.
      int size = title.length() <= 30 ? (title.length() > 16 ? 24 : 38) : 18;
      updated.put(backdropText("title", title, 5, 5, 90, 10, size));
    }
    if (bullets.length() > 0) {
      // The length counts the joining newlines. Over 45 characters the text gets font size 14 in
      // an 18-high box, and otherwise size 20 in a 14-high box.
      int size = bullets.length() > 45 ? 14 : 20;
      updated.put(backdropText("points", bullets.toString(), 8, 16, 84, bullets.length() > 45 ? 18 : 14, size));
    }
    if (!description.isEmpty()) {
      updated.put(backdropText("description", description, 8, 92, 84, 8, description.length() > 24 ? 14 : 20));
    }
    // When a template style is set, every product_backdrop_ text layer is restyled as poster text
    // with a colour derived from themeColor and no background.
    if (!selected.optString("templateStyle").isEmpty()) {
      String textColor = NativeCommerceTheme.hex(NativeCommerceTheme.readable(
          NativeTextStyle.parseColor(selected.optString("themeColor"), 0xFF294B66)));
      for (int index = 0; index < updated.length(); index++) {
        JSONObject layer = updated.optJSONObject(index);
        if (layer == null || !"text".equals(layer.optString("type"))) continue;
        // getJSONObject throws if a text layer has no properties object.
        JSONObject properties = layer.getJSONObject("properties");
        if (properties.optString("role").startsWith("product_backdrop_")) {
          properties.put("textStyle", "poster").put("textColor", textColor)
              .put("backgroundOpacity", 0);
        }
      }
    }
    if (updated.length() > 16) throw new IllegalArgumentException("图层不足，请删除一些图层后再应用布景（最多16个）");
    while (layers.length() > 0) layers.remove(0);
    for (int index = 0; index < updated.length(); index++) layers.put(updated.opt(index));
  }

  /**
   * The role prefix lets the removal pass in applyProductBackdrop find and replace these layers on
   * the next apply.
   */
  private static JSONObject backdropText(String role, String text, double x, double y,
      double width, double height, int fontSize) throws JSONException {
    JSONObject layer = layer("text", "title".equals(role) ? "商品标题"
        : "points".equals(role) ? "商品卖点" : "商品描述");
    layer.put("x", x).put("y", y).put("width", width).put("height", height);
    layer.getJSONObject("properties").put("text", text).put("fontSize", fontSize)
        .put("textColor", "#183C36").put("textBaseWidth", width)
        .put("backgroundOpacity", 12).put("role", "product_backdrop_" + role);
    return layer;
  }

  /** Makes the selected live source the only visible one among the live sources. */
  static void selectLiveSource(JSONArray layers, JSONObject selected) throws JSONException {
    String type = selected.optString("type");
    if (!"avatar".equals(type) && !"video".equals(type) && !"camera".equals(type)) {
      throw new IllegalArgumentException("Unsupported live source");
    }
    boolean ownedSource = false;
    // The check uses reference equality, so selected must be the same instance held in layers. An
    // object fetched before insertBelowOverlays or insertProductSticker replaced the layers with
    // copies fails it.
    for (int index = 0; index < layers.length(); index++) {
      if (layers.optJSONObject(index) == selected) ownedSource = true;
    }
    if (!ownedSource) throw new IllegalArgumentException("Live source is not on this canvas");
    // Every avatar and camera is shown only if it is the selected one. Videos take part only when
    // properties.liveSource is true, and all other layers keep their visibility.
    for (int index = 0; index < layers.length(); index++) {
      JSONObject layer = layers.optJSONObject(index);
      if (layer == null) continue;
      String layerType = layer.optString("type");
      if ("avatar".equals(layerType)) layer.put("visible", layer == selected);
      else if ("camera".equals(layerType)) layer.put("visible", layer == selected);
      else if ("video".equals(layerType) && layer.optJSONObject("properties") != null
          && layer.optJSONObject("properties").optBoolean("liveSource", false)) {
        layer.put("visible", layer == selected);
      }
    }
  }

  static boolean nudge(JSONObject layer, double deltaX, double deltaY) throws JSONException {
    double beforeX = layer.optDouble("x");
    double beforeY = layer.optDouble("y");
    layer.put("x", beforeX + deltaX).put("y", beforeY + deltaY);
    fit(layer);
    // Returns false when fit pushed the layer back within 0.001 on both axes, for example when
    // nudging against an edge.
    return Math.abs(layer.optDouble("x") - beforeX) > 0.001
        || Math.abs(layer.optDouble("y") - beforeY) > 0.001;
  }

  /**
   * Missing sizes default to 20, and sizes are clamped to 4..300.
   */
  static void fit(JSONObject layer) throws JSONException {
    double width = clamp(layer.optDouble("width", 20), 4, 300);
    double height = clamp(layer.optDouble("height", 20), 4, 300);
    layer.put("width", width).put("height", height);
    String type = layer.optString("type");
    if ("image".equals(type) || "video".equals(type)) {
      // Media may extend past the canvas, but keeps at least a small part visible.
      double overlap = Math.min(10, width);
      double overlapY = Math.min(10, height);
      // For an image 50 wide, x ranges over [-40, 90]. At width 300 the lower bound -290 is raised
      // to -200 by the outer max.
      layer.put("x", Math.max(-200, clamp(layer.optDouble("x", 0), overlap - width, 100 - overlap)));
      layer.put("y", Math.max(-200, clamp(layer.optDouble("y", 0), overlapY - height, 100 - overlapY)));
    } else {
      // A layer that fits stays inside [0, 100 - width]. A wider one must cover the canvas, so a
      // text box 120 wide gets x in [-20, 0].
      layer.put("x", clamp(layer.optDouble("x", 0), Math.min(0, 100 - width), Math.max(0, 100 - width)));
      layer.put("y", clamp(layer.optDouble("y", 0), Math.min(0, 100 - height), Math.max(0, 100 - height)));
    }
  }

  private static double clamp(double value, double lower, double upper) {
    return Math.max(lower, Math.min(upper, value));
  }
}
