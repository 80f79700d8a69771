/*
 * Builds and inspects voice selection states: JSON records with kind, name, label, voiceId,
 * catalogId, selected, available, muted, mode and a copy of the voice. current() derives a state
 * from the normalized mode. Original audio overrides everything, pending and video-original modes
 * give a missing state, and default or custom look up a voice through NativeAvatarDefaultVoice.
 * The other methods read these states back, so they depend on the same field names and on text()
 * treating padded, empty or "null" strings as absent.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeVoiceSelection {
  private NativeVoiceSelection() {
  }

  static JSONObject current(
      JSONObject dashboard,
      JSONArray myVoices,
      String originalName,
      String mode,
      boolean originalAudio,
      boolean muted) {
    String safeMode = normalizeMode(mode);
    // Original audio is selected and available only while not muted; muting turns both off and
    // switches to the muted label.
    if (originalAudio) {
      return state(
          "original",
          "\u89c6\u9891\u539f\u58f0",
          muted ? "\u539f\u58f0\u5df2\u5173\u95ed" : "\u89c6\u9891\u539f\u58f0",
          "",
          "",
          !muted,
          !muted,
          muted,
          safeMode,
          null);
    }
    if ("custom_pending".equals(safeMode) || "video_original".equals(safeMode)) {
      return missing(safeMode);
    }
    if ("default".equals(safeMode)) {
      JSONObject voice = NativeAvatarDefaultVoice.choose(
          dashboard, myVoices, "default", "");
      // A default voice counts only when its ID equals originalName; e.g. chosen ID v1 with
      // originalName v2 gives a missing state.
      if (voice == null
          || !text(originalName).equals(text(voice.opt("id")))) {
        return missing(safeMode);
      }
      String name = name(voice);
      return state("default", name, name, text(voice.opt("id")),
          catalogId(voice), true, true, false, safeMode, voice);
    }
    if ("custom".equals(safeMode)) {
      // In custom mode originalName serves as the preferred voice ID, and any voice returned is
      // accepted.
      JSONObject voice = NativeAvatarDefaultVoice.choose(
          dashboard, myVoices, "custom", originalName);
      if (voice == null) return missing(safeMode);
      String name = name(voice);
      return state("custom", name, name, text(voice.opt("id")),
          catalogId(voice), true, true, false, safeMode, voice);
    }
    return missing(safeMode);
  }

  /** A selected custom state matches only by its exact voice ID. */
  static boolean manualSelected(JSONObject state, String voiceId) {
    String id = text(voiceId);
    return state != null
        && !id.isEmpty()
        && "custom".equals(text(state.opt("kind")))
        && state.optBoolean("selected", false)
        && id.equals(text(state.opt("voiceId")));
  }

  /** A selected custom state matches the voice's ID against its catalog ID. */
  static boolean featuredSelected(JSONObject state, JSONObject voice) {
    // The voice's own id is compared against the state's catalogId, not against its voiceId.
    String catalogId = voice == null ? "" : text(voice.opt("id"));
    return state != null
        && !catalogId.isEmpty()
        && "custom".equals(text(state.opt("kind")))
        && state.optBoolean("selected", false)
        && catalogId.equals(text(state.opt("catalogId")));
  }

  static String buttonLabel(JSONObject state, boolean rentedVoice) {
    // Only a rented voice can show the selected label; a selected custom state alone is not
    // enough.
    boolean selected = rentedVoice
        && state != null
        && "custom".equals(text(state.opt("kind")))
        && state.optBoolean("selected", false);
    return selected ? "\u5df2\u9009\u4e2d" : "\u9009\u4e2d";
  }

  static String normalizeMode(String value) {
    // Null or empty becomes default, and any unknown value becomes custom_pending; e.g. "Custom"
    // gives custom_pending because the check is case-sensitive.
    if (value == null || value.isEmpty()) return "default";
    return "default".equals(value) || "custom".equals(value)
        || "custom_pending".equals(value) || "video_original".equals(value)
        ? value
        : "custom_pending";
  }

  static boolean canUseTts(JSONObject state) {
    if (state == null) return false;
    String kind = text(state.opt("kind"));
    // The original and missing kinds never allow TTS; e.g. a selected, available default state
    // whose voiceId is "" is refused.
    return ("default".equals(kind) || "custom".equals(kind))
        && state.optBoolean("selected", false)
        && state.optBoolean("available", false)
        && !text(state.opt("voiceId")).isEmpty();
  }

  static String catalogId(JSONObject voice) {
    // Settings may be stored as an object or a JSON string; if the string fails to parse, the
    // catalog ID is empty.
    JSONObject settings = voice == null ? null : object(voice.opt("settings"));
    JSONObject license = settings == null
        ? null : settings.optJSONObject("stockLicense");
    return license == null ? "" : text(license.opt("catalogId"));
  }

  private static JSONObject missing(String mode) {
    return state("missing", "\u672a\u9009\u62e9\u58f0\u97f3",
        "\u672a\u9009\u62e9\u58f0\u97f3", "", "", false, false, false, mode, null);
  }

  private static JSONObject state(
      String kind,
      String name,
      String label,
      String voiceId,
      String catalogId,
      boolean selected,
      boolean available,
      boolean muted,
      String mode,
      JSONObject voice) {
    try {
      // A null voice is stored as JSONObject.NULL, so the voice key is always present.
      return new JSONObject()
          .put("kind", kind)
          .put("name", name)
          .put("label", label)
          .put("voiceId", voiceId)
          .put("catalogId", catalogId)
          .put("selected", selected)
          .put("available", available)
          .put("muted", muted)
          .put("mode", mode)
          .put("voice", voice == null
              ? JSONObject.NULL : new JSONObject(voice.toString()));
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  private static String name(JSONObject voice) {
    String value = text(voice.opt("name"));
    // An empty or padded name falls back to a fixed label.
    return value.isEmpty() ? "\u5f53\u524d\u58f0\u97f3" : value;
  }

  private static JSONObject object(Object value) {
    if (value instanceof JSONObject) return (JSONObject) value;
    if (!(value instanceof String)) return null;
    try {
      return new JSONObject((String) value);
    } catch (JSONException ignored) {
      return null;
    }
  }

  private static String text(Object value) {
    if (!(value instanceof String)) return "";
    String text = (String) value;
    // Returns the string only when it is non-empty, unpadded and not the text null; e.g. " v1"
    // becomes empty instead of being trimmed.
    return !text.isEmpty()
        && text.equals(text.trim())
        && !"null".equalsIgnoreCase(text)
        ? text : "";
  }
}
