/*
 * Formats a session's billing figures as Chinese display strings for an end-of-session report.
 * Seconds are shown as minutes with up to two decimals, and missing data falls back to fixed
 * placeholder text. The session object must be non-null.
 */
package net.dratevik.livecanvas;

import java.text.DecimalFormat;

import org.json.JSONObject;

final class NativeSessionReport {
  static boolean terminal(JSONObject session) {
    return "ended".equals(session.optString("status"))
        || "failed".equals(session.optString("status"));
  }

  static String duration(JSONObject session) {
    JSONObject summary = session.optJSONObject("summary");
    JSONObject duration = summary == null ? null : summary.optJSONObject("duration");
    // The summary's duration block takes precedence over the session-level billableSeconds; for
    // example, 90 seconds formats as "1.5 分钟".
    double seconds = duration == null ? session.optDouble("billableSeconds", 0)
        : duration.optDouble("billableSeconds", 0);
    if (!Double.isFinite(seconds) || seconds < 0) seconds = 0;
    return new DecimalFormat("0.##").format(seconds / 60) + " 分钟";
  }

  static String consumed(JSONObject session) {
    JSONObject summary = session.optJSONObject("summary");
    JSONObject cost = summary == null ? null : summary.optJSONObject("cost");
    // Until a finite, non-negative consumedSeconds appears, the text says settlement is still
    // syncing.
    if (cost != null && cost.has("consumedSeconds")) {
      double seconds = cost.optDouble("consumedSeconds", -1);
      if (Double.isFinite(seconds) && seconds >= 0) {
        return new DecimalFormat("0.##").format(seconds / 60) + " 积分";
      }
    }
    return "正在同步结算";
  }

  static String balance(JSONObject session) {
    JSONObject account = session.optJSONObject("minuteAccount");
    if (account == null) return "暂未同步";
    // Reserved seconds are subtracted from the balance and the result is floored at zero; for
    // example, 600 balance with 660 reserved shows "0 积分".
    double seconds = Math.max(0, account.optDouble("balanceSeconds", 0)
        - account.optDouble("reservedSeconds", 0));
    return new DecimalFormat("0.##").format(seconds / 60) + " 积分";
  }

  private NativeSessionReport() {
  }
}
