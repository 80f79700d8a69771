/*
 * Decides which voice a launch should use and packages the decision as JSON with needsSelection,
 * voice, mode, needsBinding, needsModeChange, restoreOriginal and reason. The requested mode is
 * normalized, NativeAvatarDefaultVoice picks a candidate, and a candidate that fails the TTS
 * profile check yields a result with a reason and no voice.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeVoiceLaunchChoice {
  private NativeVoiceLaunchChoice() {
  }

  static JSONObject resolve(
      String requestedMode,
      String savedVoiceId,
      JSONObject dashboard,
      JSONArray myVoices,
      boolean queued) {
    String mode = NativeVoiceSelection.normalizeMode(requestedMode);
    // A pending custom mode never picks a voice automatically; the user has to choose explicitly.
    if ("custom_pending".equals(mode)) {
      return result(null, mode, mode, false, false, "explicit_selection_required");
    }
    String availabilityMode = "custom".equals(mode) ? "custom" : "default";
    // Only custom mode passes the saved voice ID as a preference; default mode picks with no
    // preference.
    JSONObject chosen = NativeAvatarDefaultVoice.choose(
        dashboard,
        myVoices,
        availabilityMode,
        "custom".equals(mode) ? savedVoiceId : "");
    if (!ttsProfile(chosen)) {
      String reason = "custom".equals(mode)
          ? "saved_voice_unavailable" : "default_voice_unavailable";
      return result(null, mode, mode, false, false, reason);
    }
    // Binding is needed whenever the chosen voice differs from the saved one; e.g. saved "" and
    // chosen "v1" gives true.
    boolean needsBinding = !chosen.optString("id").equals(savedVoiceId);
    // kind is custom or default, so needsModeChange is true when the requested mode differs, e.g.
    // video_original resolving to a default voice.
    return result(
        chosen,
        "custom".equals(availabilityMode) ? "custom" : "default",
        mode,
        needsBinding,
        queued,
        "");
  }

  /**
   * Accepts only clone or stock voices that are not candidate-only, not unverified and not
   * audition-only; a missing sourceType fails.
   */
  private static boolean ttsProfile(JSONObject voice) {
    if (voice == null) return false;
    String source = voice.optString("sourceType");
    return ("clone".equals(source) || "stock".equals(source))
        && !voice.optBoolean("candidateOnly", false)
        && !"unverified".equals(voice.optString("licenseStatus"))
        && !"audition_only".equals(voice.optString("useState"));
  }

  private static JSONObject result(
      JSONObject voice,
      String kind,
      String requestedMode,
      boolean needsBinding,
      boolean queued,
      String reason) {
    try {
      // The voice is copied through a string round-trip, so later edits to the caller's object do
      // not change the result.
      return new JSONObject()
          .put("needsSelection", voice == null)
          .put("voice", voice == null ? JSONObject.NULL : new JSONObject(voice.toString()))
          .put("mode", kind)
          .put("needsBinding", needsBinding)
          .put("needsModeChange", voice != null && !kind.equals(requestedMode))
          .put("restoreOriginal", queued)
          .put("reason", reason);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
