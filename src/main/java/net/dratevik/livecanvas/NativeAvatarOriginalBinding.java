/*
 * Turns an avatar layer in a JSON canvas payload into a player for an original video asset, and
 * turns it back again. bind saves the avatar's restorable properties as a size-capped JSON string,
 * overwrites them with the video settings and deletes the video layers tied to that avatar layer.
 * clear and posterProperties read that string back through savedSettings to restore those
 * properties. migrateLegacy folds an older, separate video layer into its avatar by calling bind.
 * The mutating methods edit the payload's layers array in place and return the avatar's index
 * afterwards, or -1 when lookup or validation fails.
 */
package net.dratevik.livecanvas;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarOriginalBinding {
  /**
   * The backup is stored as a serialized string, not as a nested object, and savedSettings rejects
   * anything that is not a string.
   */
  private static final String BACKUP = "avatarOriginalSettings";
  /**
   * These are the keys bind may overwrite. snapshot saves whichever of them are present, and
   * restoring puts back exactly these, removing any that were absent before.
   */
  private static final String[] RESTORE_KEYS = new String[]{
      "assetId", "liveSource", "loop", "muted", "removeGreen",
      "chromaConfigured", "chromaColor", "chromaMode", "chromaTolerance", "fit"
  };
  /**
   * These are the markers bind adds. They are stripped after restoring so the result no longer
   * counts as an original binding.
   */
  private static final String[] SOURCE_KEYS = new String[]{
      "avatarOriginalSource", "sourceAvatarLayerId", "avatarOriginalAssetName",
      "avatarOriginalSourceAvatarId", "avatarOriginalKnownGreen", BACKUP
  };

  /**
   * Keeps the preferred index when it is a visible match. Otherwise it takes the only visible
   * match, or, when no match is visible, the only hidden one. Any tie gives -1; for example,
   * visible matches at 2 and 5 with no match at index return -1.
   */
  static int target(JSONObject payload, int index, String avatarId) {
    JSONArray layers = payload == null ? null : payload.optJSONArray("layers");
    if (layers == null || text(avatarId).isEmpty()) return -1;
    JSONObject selected = layers.optJSONObject(index);
    if (matchesAvatar(selected, avatarId) && selected.optBoolean("visible", true)) {
      return index;
    }
    int visibleCount = 0;
    int hiddenCount = 0;
    int visibleIndex = -1;
    int hiddenIndex = -1;
    for (int i = 0; i < layers.length(); i++) {
      JSONObject layer = layers.optJSONObject(i);
      if (!matchesAvatar(layer, avatarId)) continue;
      if (layer.optBoolean("visible", true)) {
        visibleCount += 1;
        visibleIndex = i;
      } else {
        hiddenCount += 1;
        hiddenIndex = i;
      }
    }
    // Any visible match outranks hidden ones, so several visible matches give -1 rather than
    // falling back to a unique hidden layer.
    if (visibleCount > 0) {
      return visibleCount == 1 ? visibleIndex : -1;
    }
    return hiddenCount == 1 ? hiddenIndex : -1;
  }

  /**
   * Both sides compare after text() normalization; a layer counts as absent from "visible" when
   * the key is missing.
   */
  private static boolean matchesAvatar(JSONObject layer, String avatarId) {
    JSONObject properties = layer == null ? null : layer.optJSONObject("properties");
    return layer != null
        && "avatar".equals(layer.optString("type"))
        && properties != null
        && avatarId.equals(text(properties.opt("avatarId")));
  }

  /**
   * Requires an id naming exactly one avatar-typed layer, an asset with a normalized id and kind
   * "video", and a non-empty avatarId on the avatar. Any failure returns -1 before the payload
   * changes.
   */
  static int bind(
      JSONObject payload,
      String avatarLayerId,
      JSONObject assetSnapshot,
      boolean soundEnabled,
      boolean removeGreen,
      boolean knownGreen) throws JSONException {
    JSONArray layers = payload == null ? null : payload.optJSONArray("layers");
    int avatarIndex = avatarIndex(layers, avatarLayerId);
    String assetId = assetSnapshot == null ? "" : text(assetSnapshot.opt("id"));
    if (avatarIndex < 0 || assetId.isEmpty()
        || !"video".equals(text(assetSnapshot.opt("kind")))) {
      return -1;
    }
    JSONObject avatar = layers.getJSONObject(avatarIndex);
    JSONObject source = avatar.optJSONObject("properties");
    if (source == null) source = new JSONObject();
    if (text(source.opt("avatarId")).isEmpty()) return -1;
    // An already-bound avatar reuses its existing backup, so binding again never records the video
    // settings as the originals. A null result from either path (corrupt, non-scalar or oversized)
    // aborts the bind.
    JSONObject backup = Boolean.TRUE.equals(source.opt("avatarOriginalSource"))
        ? savedSettings(source) : snapshot(source);
    if (backup == null) return -1;
    // Edits go onto a reparsed copy, and the avatar keeps its old properties until the put below.
    JSONObject bound = new JSONObject(source.toString())
        .put(BACKUP, backup.toString())
        .put("avatarOriginalSource", true)
        .put("assetId", assetId)
        .put("sourceAvatarLayerId", avatarLayerId)
        .put("muted", !soundEnabled)
        .put("loop", true)
        .put("liveSource", true)
        .put("removeGreen", removeGreen)
        .put("avatarOriginalKnownGreen", knownGreen);
    String name = text(assetSnapshot.opt("name"));
    String sourceAvatarId = text(source.opt("avatarId"));
    // Removing the name when it is empty clears a name left over from an earlier binding.
    if (name.isEmpty()) bound.remove("avatarOriginalAssetName"); else bound.put("avatarOriginalAssetName", name);
    if (sourceAvatarId.isEmpty()) bound.remove("avatarOriginalSourceAvatarId");
    else bound.put("avatarOriginalSourceAvatarId", sourceAvatarId);
    // The fixed green key is applied only when removal is requested and the source is known green.
    // Otherwise the chroma values copied from source stay as they were.
    if (removeGreen && knownGreen) {
      bound.put("chromaConfigured", true)
          .put("chromaMode", "green")
          .put("chromaColor", "#00FF00")
          .put("chromaTolerance", 50);
    }
    avatar.put("properties", bound).put("visible", true);
    // Removing video layers that come before the avatar shifts its position, so the index is
    // looked up again.
    removeRelatedVideos(layers, avatarLayerId);
    return avatarIndex(layers, avatarLayerId);
  }

  /**
   * Converts a visible legacy video layer that points at an avatar through sourceAvatarLayerId
   * into an avatar binding. A hidden one is simply deleted.
   */
  static int migrateLegacy(JSONObject payload, String videoLayerId) throws JSONException {
    JSONArray layers = payload == null ? null : payload.optJSONArray("layers");
    int videoIndex = layerIndex(layers, videoLayerId);
    if (videoIndex < 0) return -1;
    JSONObject video = layers.getJSONObject(videoIndex);
    if (!"video".equals(video.optString("type")) || !isOriginal(video)) return -1;
    JSONObject videoProperties = video.getJSONObject("properties");
    String avatarLayerId = text(videoProperties.opt("sourceAvatarLayerId"));
    int avatarIndex = avatarIndex(layers, avatarLayerId);
    if (avatarIndex < 0) return -1;
    if (!video.optBoolean("visible", true)) {
      layers.remove(videoIndex);
      return avatarIndex(layers, avatarLayerId);
    }
    int visibleRelated = 0;
    for (int i = 0; i < layers.length(); i++) {
      JSONObject candidate = layers.optJSONObject(i);
      if (related(candidate, avatarLayerId) && candidate.optBoolean("visible", true)) {
        visibleRelated += 1;
      }
    }
    // The count includes this video itself, so 1 means it is the only visible one; with more,
    // nothing changes and -1 is returned.
    if (visibleRelated != 1) return -1;
    JSONObject avatarProperties = layers.getJSONObject(avatarIndex).optJSONObject("properties");
    // If the avatar already has its own chroma configuration, that configuration is kept instead
    // of the video's.
    boolean protectedChroma = avatarProperties != null
        && avatarProperties.optBoolean("chromaConfigured", false);
    JSONObject asset = new JSONObject()
        .put("id", assetId(video)).put("kind", "video")
        .put("name", video.optString("label", "视频原声"));
    boolean knownGreen = "green".equals(videoProperties.optString("chromaMode"))
        && "#00FF00".equalsIgnoreCase(videoProperties.optString("chromaColor"));
    // "muted" defaults to true, so a video without the flag binds with sound off.
    int bound = bind(payload, avatarLayerId, asset,
        !videoProperties.optBoolean("muted", true),
        videoProperties.optBoolean("removeGreen", false), knownGreen);
    if (bound < 0) return -1;
    // Copies the video's chroma keys over whatever bind set, including the fixed green values.
    // Keys the video lacks keep bind's values.
    if (!protectedChroma) {
      JSONObject target = layers.getJSONObject(bound).getJSONObject("properties");
      for (String key : new String[]{
          "chromaConfigured", "chromaColor", "chromaMode", "chromaTolerance"
      }) {
        if (videoProperties.has(key)) target.put(key, videoProperties.opt(key));
      }
    }
    return bound;
  }

  /**
   * Undoes a binding. The saved keys are restored, the markers are stripped and the related video
   * layers are deleted. The avatar is made visible if it was bound or a related video was showing.
   * A corrupt backup returns -1 before anything changes.
   */
  static int clear(JSONObject payload, String avatarLayerId) throws JSONException {
    JSONArray layers = payload == null ? null : payload.optJSONArray("layers");
    int avatarIndex = avatarIndex(layers, avatarLayerId);
    if (avatarIndex < 0) return -1;
    JSONObject avatar = layers.getJSONObject(avatarIndex);
    JSONObject current = avatar.optJSONObject("properties");
    boolean original = current != null
        && Boolean.TRUE.equals(current.opt("avatarOriginalSource"));
    JSONObject restored = current == null
        ? new JSONObject() : new JSONObject(current.toString());
    // This must be computed before removeRelatedVideos deletes those layers.
    boolean relatedVisible = false;
    for (int i = 0; i < layers.length(); i++) {
      JSONObject candidate = layers.optJSONObject(i);
      if (related(candidate, avatarLayerId) && candidate.optBoolean("visible", true)) {
        relatedVisible = true;
      }
    }
    if (original) {
      JSONObject backup = savedSettings(current);
      if (backup == null) return -1;
      JSONObject values = backup.getJSONObject("values");
      for (String key : RESTORE_KEYS) {
        // Keys missing from the backup are removed. For example, if "loop" was absent before
        // binding, the true that bind set disappears.
        if (values.has(key)) restored.put(key, values.opt(key));
        else restored.remove(key);
      }
      for (String key : SOURCE_KEYS) restored.remove(key);
      avatar.put("properties", restored);
    }
    removeRelatedVideos(layers, avatarLayerId);
    if (original || relatedVisible) avatar.put("visible", true);
    return avatarIndex(layers, avatarLayerId);
  }

  /**
   * Accepts avatar or video layers that carry the marker and a normalized assetId. Avatar layers
   * also need an avatarId.
   */
  static boolean isOriginal(JSONObject layer) {
    if (layer == null || (!"avatar".equals(layer.optString("type"))
        && !"video".equals(layer.optString("type")))) return false;
    JSONObject properties = layer.optJSONObject("properties");
    return properties != null
        && Boolean.TRUE.equals(properties.opt("avatarOriginalSource"))
        && !text(properties.opt("assetId")).isEmpty()
        && (!"avatar".equals(layer.optString("type"))
        || !text(properties.opt("avatarId")).isEmpty());
  }

  static String assetId(JSONObject layer) {
    return isOriginal(layer) ? text(layer.optJSONObject("properties").opt("assetId")) : "";
  }

  /**
   * Builds the properties the avatar would have after clear, on a copy, without touching the
   * layer. Returns null for video layers or an invalid backup.
   */
  static JSONObject posterProperties(JSONObject layer) {
    if (!isOriginal(layer) || !"avatar".equals(layer.optString("type"))) return null;
    JSONObject properties = layer.optJSONObject("properties");
    JSONObject backup = savedSettings(properties);
    if (backup == null) return null;
    try {
      JSONObject poster = new JSONObject(properties.toString());
      JSONObject values = backup.getJSONObject("values");
      for (String key : RESTORE_KEYS) {
        if (values.has(key)) poster.put(key, values.opt(key));
        else poster.remove(key);
      }
      for (String key : SOURCE_KEYS) poster.remove(key);
      return poster;
    } catch (JSONException error) {
      return null;
    }
  }

  private static boolean related(JSONObject layer, String avatarLayerId) {
    return layer != null
        && "video".equals(layer.optString("type"))
        && isOriginal(layer)
        && avatarLayerId.equals(text(layer.optJSONObject("properties").opt("sourceAvatarLayerId")));
  }

  private static void removeRelatedVideos(JSONArray layers, String avatarLayerId) {
    // Walking backwards keeps the indices still to be visited valid as elements are removed.
    for (int i = layers.length() - 1; i >= 0; i--) {
      if (related(layers.optJSONObject(i), avatarLayerId)) layers.remove(i);
    }
  }

  private static int avatarIndex(JSONArray layers, String id) {
    int index = layerIndex(layers, id);
    return index >= 0 && "avatar".equals(layers.optJSONObject(index).optString("type"))
        ? index : -1;
  }

  /**
   * A duplicated id gives -1. Because ids are compared after normalization, an id with surrounding
   * spaces never matches.
   */
  private static int layerIndex(JSONArray layers, String id) {
    if (layers == null || text(id).isEmpty()) return -1;
    int found = -1;
    for (int i = 0; i < layers.length(); i++) {
      JSONObject layer = layers.optJSONObject(i);
      if (layer == null || !id.equals(text(layer.opt("id")))) continue;
      if (found >= 0) return -1;
      found = i;
    }
    return found;
  }

  /**
   * A single non-scalar value aborts the snapshot. The 2048-character cap matches the limit in
   * savedSettings, so any snapshot it produces can be read back.
   */
  private static JSONObject snapshot(JSONObject properties) throws JSONException {
    JSONObject values = new JSONObject();
    for (String key : RESTORE_KEYS) {
      if (!properties.has(key)) continue;
      Object value = properties.opt(key);
      if (!scalar(value)) return null;
      values.put(key, value);
    }
    JSONObject backup = new JSONObject().put("version", 1).put("values", values);
    return backup.toString().length() <= 2048 ? backup : null;
  }

  /**
   * Validates the shape strictly. The value must be a string of at most 2048 characters with
   * exactly two keys, a numeric version equal to 1 (1.0 passes, "1" fails) and values whose keys
   * all come from RESTORE_KEYS with scalar values.
   */
  private static JSONObject savedSettings(JSONObject properties) {
    Object saved = properties.opt(BACKUP);
    if (!(saved instanceof String) || ((String) saved).length() > 2048) return null;
    try {
      JSONObject backup = new JSONObject((String) saved);
      JSONObject values = backup.optJSONObject("values");
      if (backup.length() != 2
          || !(backup.opt("version") instanceof Number)
          || backup.optDouble("version") != 1
          || values == null) return null;
      for (Iterator<String> keys = values.keys(); keys.hasNext();) {
        String key = keys.next();
        boolean known = false;
        for (String allowed : RESTORE_KEYS) known = known || allowed.equals(key);
        Object value = values.opt(key);
        if (!known || !scalar(value)) return null;
      }
      return backup;
    } catch (JSONException error) {
      return null;
    }
  }

  private static boolean scalar(Object value) {
    // JSON null, strings, booleans and finite numbers count as scalar; NaN and infinite numbers
    // are rejected.
    return value == JSONObject.NULL || value instanceof String || value instanceof Boolean
        || (value instanceof Number && Double.isFinite(((Number) value).doubleValue()));
  }

  private static String text(Object value) {
    // Non-strings, empty strings, strings with leading or trailing whitespace and "null" in any
    // case all become "". For example, " a" yields "".
    if (!(value instanceof String)) return "";
    String text = (String) value;
    return !text.isEmpty() && text.equals(text.trim()) && !"null".equalsIgnoreCase(text)
        ? text : "";
  }

  private NativeAvatarOriginalBinding() {}
}
