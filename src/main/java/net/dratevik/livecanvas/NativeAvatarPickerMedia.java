/*
 * Pulls display values out of an avatar JSON record for a picker: an https video URL, a name, a
 * gender, a framing label and whether an entry is the current selection. It also checks that a
 * decoded video frame has opaque pixels before its visible region goes to NativeChromaKey edge
 * detection. Missing or invalid input yields "", fixed fallback labels, false or null instead of
 * exceptions.
 */
package net.dratevik.livecanvas;

import java.net.URI;

import org.json.JSONObject;

final class NativeAvatarPickerMedia {
  /**
   * Background mode reads previewUrl without any status check. Otherwise the avatar must be
   * "ready" and activeVersionSourceVideoUrl is used. Both URLs pass through https.
   */
  static String video(JSONObject avatar, boolean background) {
    if (avatar == null) return "";
    if (!background && !"ready".equals(avatar.optString("status"))) return "";
    return https(avatar.optString(
        background ? "previewUrl" : "activeVersionSourceVideoUrl"));
  }

  /**
   * originalAsset selects displayName instead of name; a blank value gets a fixed placeholder
   * label.
   */
  static String name(JSONObject avatar, boolean originalAsset) {
    String value = avatar == null ? "" : avatar.optString(originalAsset ? "displayName" : "name").trim();
    return value.isEmpty() ? "未命名主播" : value;
  }

  static String gender(JSONObject avatar) {
    String value = avatar == null ? "" : avatar.optString("gender");
    return "female".equals(value) || "male".equals(value) ? value : "";
  }

  /**
   * Underscore, hyphen and short spellings are all accepted. Any other value, including a missing
   * one, gets the generic label.
   */
  static String framing(JSONObject avatar) {
    String value = avatar == null ? "" : avatar.optString("framing");
    if ("full_body".equals(value) || "full-body".equals(value) || "full".equals(value)) {
      return "全身";
    }
    if ("half_body".equals(value) || "half-body".equals(value) || "half".equals(value)) {
      return "半身";
    }
    return "动作视频";
  }

  /**
   * Without version selection, only the avatar id is compared. With it, the version id must match
   * and the avatar's https preview URL must equal the version's source or preview URL; an empty
   * preview never matches.
   */
  static boolean current(
      JSONObject avatar,
      boolean versionSelection,
      String selectedId,
      JSONObject version) {
    if (avatar == null || selectedId == null || selectedId.isEmpty()) return false;
    if (!versionSelection) return selectedId.equals(avatar.optString("id"));
    if (version == null || !selectedId.equals(version.optString("id"))) return false;
    String current = video(avatar, true);
    return !current.isEmpty() && (current.equals(https(version.optString(
        "activeVersionSourceVideoUrl"))) || current.equals(https(version.optString(
        "activeVersionPreviewUrl"))));
  }

  static NativeChromaKey.Detection videoBackground(
      int[] argb,
      int width,
      int height,
      float visibleScale) {
    // The product is computed as a long so that large dimensions cannot overflow the size check
    // against the array length.
    if (argb == null || width <= 0 || height <= 0
        || (long) width * height > argb.length
        || !Float.isFinite(visibleScale) || visibleScale <= 0) return null;
    // Indices 2 and 3 are read as half-extents in -1..1 space. For example, 0.5 on a 100-pixel
    // width gives left = ceil(25) = 25 and right = floor(75) = 75, keeping 50 columns.
    float[] projection = NativePresenterFit.transform(
        visibleScale, width / (float) height, true);
    int left = Math.max(0, Math.min(width,
        (int) Math.ceil(width * (1.0 - projection[2]) / 2.0)));
    int top = Math.max(0, Math.min(height,
        (int) Math.ceil(height * (1.0 - projection[3]) / 2.0)));
    int right = Math.max(left, Math.min(width,
        (int) Math.floor(width * (projection[2] + 1.0) / 2.0)));
    int bottom = Math.max(top, Math.min(height,
        (int) Math.floor(height * (projection[3] + 1.0) / 2.0)));
    int visibleWidth = right - left;
    int visibleHeight = bottom - top;
    if (visibleWidth == 0 || visibleHeight == 0) return null;
    int[] visible = new int[visibleWidth * visibleHeight];
    // A frame whose pixels all have zero alpha returns null instead of running edge detection on
    // it.
    boolean playerFrame = false;
    for (int row = 0; row < visibleHeight; row++) {
      int target = row * visibleWidth;
      System.arraycopy(argb, (top + row) * width + left, visible, target, visibleWidth);
      for (int column = 0; column < visibleWidth; column++) {
        playerFrame = playerFrame || (visible[target + column] >>> 24) != 0;
      }
    }
    return playerFrame
        ? NativeChromaKey.detectEdges(visible, visibleWidth, visibleHeight)
        : null;
  }

  /**
   * Returns raw unchanged only when it has no surrounding whitespace, its scheme is exactly
   * "https", it has a host and it has no user info. Parse failures give "".
   */
  static String https(String raw) {
    if (raw == null || !raw.equals(raw.trim())) return "";
    try {
      URI uri = URI.create(raw);
      return "https".equals(uri.getScheme()) && uri.getHost() != null
          && uri.getUserInfo() == null ? raw : "";
    } catch (IllegalArgumentException ignored) {
      return "";
    }
  }

  private NativeAvatarPickerMedia() {}
}
