/*
 * Classifies voice session state strings and maps them to display text for the canvas and playback
 * views. ended and failed are terminal, six named states are known, and any other string is
 * unknown.
 */
package net.dratevik.livecanvas;

final class NativeVoiceSessionState {
  private NativeVoiceSessionState() {
  }

  static boolean terminal(String state) {
    return "ended".equals(state) || "failed".equals(state);
  }

  static boolean known(String state) {
    return terminal(state)
        || "live".equals(state)
        || "paused".equals(state)
        || "stopping".equals(state)
        || "provisioning".equals(state)
        || "ready".equals(state);
  }

  static String canvasLabel(String state) {
    if ("live".equals(state)) return "● 语音直播中";
    if ("paused".equals(state)) return "语音直播已暂停";
    if ("stopping".equals(state)) return "正在结束语音直播…";
    // Terminal states show no canvas label at all.
    if (terminal(state)) return "";
    // Other states get one of two waiting texts depending on whether they are known; e.g. ready
    // and an unrecognized string show different text.
    return known(state) ? "正在准备语音直播…" : "正在确认语音直播状态…";
  }

  static String canvasNotice(String state) {
    String label = canvasLabel(state);
    // Only the live state adds a second instruction line below the label.
    if ("live".equals(state)) {
      return label + "\n请到抖音开启语音直播，用另一台设备确认能听到口播；听不到请停止直播。";
    }
    return label;
  }

  static String playbackLabel(String state, boolean active) {
    if ("paused".equals(state)) return "语音直播已暂停";
    if ("stopping".equals(state)) return "正在停止直播…";
    if (terminal(state)) return "直播已结束";
    // A live state without an active player falls through to the preparing text.
    if ("live".equals(state) && active) return "语音播放中";
    return "正在准备语音";
  }
}
