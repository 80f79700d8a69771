/*
 * Groups credit rows from a JSON array into display summaries and renders each one's title, time
 * range and signed amount. group walks the rows once and extends the current summary only with
 * consecutive consume rows of the same type and session; any other row opens a new summary. A
 * merge overwrites oldest with the incoming row while newest keeps the first row's time, so with
 * newest-first input the names stay accurate.
 */
package net.dratevik.livecanvas;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Groups sequential credit rows into plain Chinese summaries. */
final class NativeUsageSummary {
  final String type;
  final String sessionId;
  String oldest;
  String newest;
  final boolean positive;
  double seconds;
  int rows;

  private NativeUsageSummary(String type, String sessionId, String createdAt) {
    this.type = type;
    this.sessionId = sessionId;
    oldest = newest = createdAt;
    // Only types containing grant, release or refund are shown with a plus sign; every other type,
    // including unknown ones, gets a minus.
    positive =
        type.contains("grant")
            || type.contains("release")
            || type.contains("refund");
  }

  static List<NativeUsageSummary> group(JSONArray rowsJson) {
    List<NativeUsageSummary> groups = new ArrayList<>();
    NativeUsageSummary current = null;
    for (int i = 0; i < rowsJson.length(); i++) {
      JSONObject row = rowsJson.optJSONObject(i);
      if (row == null) continue;
      String type = row.optString("type");
      String sessionId = row.optString("sessionId");
      String createdAt = row.optString("createdAt");
      // Without a session id, rows merge only within 300,000 ms of the group's current oldest
      // time: rows at 10:00:00Z and 09:56:00Z are 240,000 ms apart and merge. A skipped null row
      // does not break the run.
      if (type.contains("consume")
          && current != null
          && current.type.equals(type)
          && current.sessionId.equals(sessionId)
          && (!sessionId.isEmpty()
              || Math.abs(millis(current.oldest) - millis(createdAt)) <= 300_000L)) {
        current.seconds += row.optDouble("seconds", 0);
        current.oldest = createdAt;
        current.rows += 1;
        continue;
      }
      current = new NativeUsageSummary(type, sessionId, createdAt);
      current.seconds = row.optDouble("seconds", 0);
      current.rows = 1;
      groups.add(current);
    }
    return groups;
  }

  private static long millis(String value) {
    // Empty or unparseable times map to Long.MIN_VALUE / 2, far enough from any real time to fail
    // the five-minute window, yet far enough from the limit that the subtraction in group cannot
    // overflow; two such times differ by zero and merge.
    if (value == null || value.isEmpty()) return Long.MIN_VALUE / 2;
    try {
      if (value.matches("[0-9]{13}")) return Long.parseLong(value);
      return Instant.parse(value).toEpochMilli();
    } catch (Exception exception) {
      // Fall through to the stable sentinel.
    }
    return Long.MIN_VALUE / 2;
  }

  String title() {
    if (type.contains("grant")) return "积分到账";
    if (type.startsWith("asset")) {
      if (type.contains("refund")) return "生成退回";
      return rows > 1 ? "内容生成消耗" : "内容生成";
    }
    if (type.contains("consume")) return rows > 1 ? "直播消耗" : "积分使用";
    if (type.contains("reserve")) return "直播预留";
    if (type.contains("release")) return "释放预留";
    return "账户变动";
  }

  String detail() {
    if (rows <= 1 || oldest.equals(newest)) return NativeDisplay.time(newest);
    String first = NativeDisplay.time(oldest);
    String last = NativeDisplay.time(newest);
    int firstSpace = first.indexOf(' ');
    int lastSpace = last.indexOf(' ');
    String unit = type.startsWith("asset") ? " 次" : " 分钟";
    if (firstSpace > 0 && lastSpace > 0 && first.substring(0, firstSpace).equals(
        last.substring(0, lastSpace)))
      return first + " 至 " + last.substring(lastSpace + 1) + " · " + rows + unit;
    return first + " 至 " + last;
  }

  String amount() {
    // Summed seconds become minutes with up to two decimals: 150 seconds give 2.5 and 100 seconds
    // give 1.67.
    double minutes = seconds / 60;
    String value = new DecimalFormat("0.##").format(minutes);
    return (positive ? "+" : "-") + value + " 积分";
  }
}
