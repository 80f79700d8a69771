/*
 * Maps preview-player audio flags to a JSON status holding a kind, a display label and normalized
 * booleans. The conditions are checked in a fixed priority: unknown track, then no track, then
 * muted, then unselected track, then playing versus paused.
 */
package net.dratevik.livecanvas;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeAvatarPreviewAudio {
  static JSONObject status(
      boolean trackKnown,
      boolean hasAudioTrack,
      boolean audioSelected,
      boolean muted,
      boolean playing) {
    String kind;
    String label;
    if (!trackKnown) {
      kind = "loading";
      label = "正在检测视频声音";
    } else if (!hasAudioTrack) {
      kind = "silent";
      label = "动作视频无原声";
    } else if (muted) {
      kind = "muted";
      label = "视频原声已静音";
    } else if (!audioSelected) {
      kind = "unavailable";
      label = "视频音轨暂不可播放";
    } else if (playing) {
      kind = "audible";
      label = "视频原声";
    } else {
      kind = "paused";
      label = "视频原声未播放";
    }
    try {
      // Each boolean is masked by the earlier conditions. For example, hasAudioTrack reports false
      // while trackKnown is false, and audible is true only for the "audible" kind.
      return new JSONObject()
          .put("kind", kind)
          .put("label", label)
          .put("trackKnown", trackKnown)
          .put("hasAudioTrack", trackKnown && hasAudioTrack)
          .put("audioSelected", trackKnown && hasAudioTrack && audioSelected)
          .put("muted", muted)
          .put("audible", trackKnown && hasAudioTrack && audioSelected && !muted && playing);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private NativeAvatarPreviewAudio() {}
}
