/*
 * Derives the stored voice mode from a raw mode string and the voice identity fields. The
 * five-argument mode() first clears a custom mode for imported templates outside campaign editing,
 * then defers to the four-argument rules, which normalize an explicit mode or infer default or
 * custom. The two predicates read mode and kind from a selection state object.
 */
package net.dratevik.livecanvas;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeVoicePreference {
  private NativeVoicePreference() {
  }

  /**
   * An imported template outside campaign editing drops the stored custom mode,
   * so the mode is derived from the voice identity instead.
   */
  static String mode(
      String rawMode,
      String voiceId,
      String originalName,
      JSONObject selectedVoice,
      String editingCampaignId,
      Object template) {
    String mode = rawMode;
    // Every condition is required: custom mode, no campaign being edited, an original name, some
    // voice ID, and a template carrying both templateId and revision.
    if ("custom".equals(rawMode)
        && (editingCampaignId == null || editingCampaignId.isEmpty())
        && originalName != null && !originalName.isEmpty()
        && ((voiceId != null && !voiceId.isEmpty())
            || (selectedVoice != null && !selectedVoice.optString("id").isEmpty()))
        && importedTemplate(template)) {
      mode = "";
    }
    return mode(mode, voiceId, originalName, selectedVoice);
  }

  private static boolean importedTemplate(Object value) {
    try {
      // Accepts an already-parsed object or a JSON string; any other type, or malformed JSON,
      // counts as not imported.
      JSONObject template = value instanceof JSONObject ? (JSONObject) value
          : value instanceof String ? new JSONObject((String) value) : null;
      JSONObject bundle = template == null
          ? null : template.optJSONObject("templateBundle");
      return bundle != null
          && nonblank(bundle.opt("templateId"))
          && nonblank(bundle.opt("revision"));
    } catch (JSONException ignored) {
      return false;
    }
  }

  private static boolean nonblank(Object value) {
    // Rejects non-strings, empty or padded strings, and the text null in any case, so a numeric
    // revision does not count.
    return value instanceof String && !((String) value).isEmpty()
        && value.equals(((String) value).trim())
        && !"null".equalsIgnoreCase((String) value);
  }

  /** Without an explicit mode, a voice identity means the default mode. */
  static String mode(
      String rawMode,
      String voiceId,
      String originalName,
      JSONObject selectedVoice) {
    if (rawMode != null && !rawMode.isEmpty()) {
      return NativeVoiceSelection.normalizeMode(rawMode);
    }
    if ((voiceId != null && !voiceId.isEmpty())
        || (selectedVoice != null && !selectedVoice.optString("id").isEmpty())) {
      return "default";
    }
    // With no mode and no voice ID, an original name alone means custom; e.g. ("", "", "clip",
    // null) yields custom and ("", "", "", null) yields default.
    String original = originalName == null ? "" : originalName;
    return original.isEmpty() ? "default" : "custom";
  }

  static boolean pendingDefault(JSONObject selection) {
    return selection != null
        && "default".equals(selection.optString("mode"))
        && "missing".equals(selection.optString("kind"));
  }

  /**
   * True for default mode or for a default or original kind, even when the mode itself is custom.
   */
  static boolean followsPresenter(JSONObject selection) {
    return selection != null
        && ("default".equals(selection.optString("mode"))
        || "default".equals(selection.optString("kind"))
        || "original".equals(selection.optString("kind")));
  }
}
