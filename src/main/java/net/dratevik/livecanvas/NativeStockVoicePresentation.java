/*
 * Turns stock voice JSON into labels and filters for a voice picker. Each field goes through a
 * length-capped reader that refuses control characters, so oversized or malformed values behave as
 * absent. group, groups and filter sort voices into a fixed set of four groups, and displayName,
 * detail and languageLabel build the Chinese captions. avatarUrl passes an image link through only
 * when it meets strict https and host rules, and otherwise returns an empty string.
 */
package net.dratevik.livecanvas;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStockVoicePresentation {
  /**
   * The order here fixes the order in which groups() lists them.
   */
  private static final String[] GROUPS =
      {"female", "male", "elder", "child"};

  static String group(JSONObject voice) {
    String group = text(voice, "group", 16);
    for (String known : GROUPS) if (known.equals(group)) return group;
    return "";
  }

  static List<String> groups(JSONArray voices) {
    ArrayList<String> output = new ArrayList<>();
    if (voices == null) return output;
    // Each group is added at most once, in GROUPS order, as soon as one voice of that group is
    // found.
    for (String group : GROUPS) for (int index = 0; index < voices.length(); index++)
      if (group.equals(group(voices.optJSONObject(index)))) {
        output.add(group);
        break;
      }
    return output;
  }

  static String groupLabel(String group) {
    if ("female".equals(group)) return "女声";
    if ("male".equals(group)) return "男声";
    if ("elder".equals(group)) return "长者";
    if ("child".equals(group)) return "童声";
    // Empty or unknown groups, including "all", get the catch-all label.
    return "全部";
  }

  static JSONArray filter(JSONArray voices, String group) {
    JSONArray output = new JSONArray();
    if (voices == null) return output;
    // A null, empty or "all" group keeps every object voice. Any other value keeps only voices
    // whose recognised group equals it, so an unknown group yields an empty array.
    boolean all = group == null || group.isEmpty() || "all".equals(group);
    for (int index = 0; index < voices.length(); index++) {
      JSONObject voice = voices.optJSONObject(index);
      if (voice != null && (all || group.equals(group(voice)))) output.put(voice);
    }
    return output;
  }

  static String sourceNumber(JSONObject voice) {
    String value = voice == null || !(voice.opt("sourceNumber") instanceof String)
        ? "" : (String) voice.opt("sourceNumber");
    // Only a two-digit string from 01 to 50 passes: "07" is kept, while "7", "51" and "00" give
    // "".
    return value.matches("(?:0[1-9]|[1-4][0-9]|50)") ? value : "";
  }

  static String displayName(JSONObject voice) {
    String name = text(voice, "displayName", 80);
    if (name.isEmpty()) name = "声音";
    String number = sourceNumber(voice);
    // Avoids a double prefix: number "07" with name "07 Nova" stays as it is, while name "Nova"
    // becomes "07 Nova".
    return number.isEmpty() || name.startsWith(number + " ")
        ? name : number + " " + name;
  }

  static String detail(JSONObject voice) {
    String style = text(voice, "ageStyle", 32);
    String language = languageLabel(voice);
    return (style.isEmpty() ? "" : style + " · ") + language + " · 可用于直播";
  }

  static String languageLabel(JSONObject voice) {
    // Underscores become hyphens, so "zh_HK" matches "zh-hk". The Cantonese test runs first
    // because that code also starts with "zh-". An unrecognised code is returned as written, with
    // its case kept.
    String code = text(voice, "locale", 20).replace('_', '-');
    String lower = code.toLowerCase(Locale.ROOT);
    if (lower.equals("zh-hk") || lower.startsWith("yue")) return "粤语";
    if (lower.isEmpty() || lower.equals("zh") || lower.startsWith("zh-")) return "中文";
    if (lower.equals("en") || lower.startsWith("en-")) return "英语";
    if (lower.equals("ja") || lower.startsWith("ja-")) return "日语";
    if (lower.equals("ko") || lower.startsWith("ko-")) return "韩语";
    return code;
  }

  static boolean avatarAiGenerated(JSONObject voice) {
    // Only a JSON boolean true counts; the string "true" does not.
    return voice != null && Boolean.TRUE.equals(voice.opt("avatarAiGenerated"));
  }

  static String avatarUrl(JSONObject voice) {
    String raw = text(voice, "avatarUrl", 2048);
    if (raw.isEmpty()) return "";
    try {
      URI uri = new URI(raw);
      // The URL must use https and have a host, with no user info or fragment. Any explicit port
      // must be in 1–65535, and the path must end in one of the listed image extensions.
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null
          || uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)
          || !uri.getPath().toLowerCase(Locale.ROOT)
              .matches(".*\\.(?:png|jpe?g|webp|gif|avif|bmp)")) return "";
      String host = uri.getHost().toLowerCase(Locale.ROOT)
          .replace("[", "").replace("]", "");
      // IPv6 literals that map an IPv4 address are checked as that IPv4 address.
      if (host.contains(":")) {
        InetAddress address = InetAddress.getByName(host);
        if (address instanceof Inet4Address) host = address.getHostAddress();
      }
      // Refuses local names and hosts in the loopback, private, link-local, shared-address,
      // benchmarking, multicast or reserved IPv4 ranges. It also refuses IPv6 addresses with
      // unique-local, link-local or multicast prefixes.
      if (host.equals("localhost") || host.equals("0.0.0.0") || host.equals("::")
          || host.equals("::1") || host.endsWith(".localhost") || host.endsWith(".local")
          || host.endsWith(".internal") || host.endsWith(".home.arpa")
          || host.matches("(?:0|10|127)\\..*") || host.matches("169\\.254\\..*")
          || host.matches("192\\.168\\..*")
          || host.matches("172\\.(?:1[6-9]|2[0-9]|3[01])\\..*")
          || host.matches("100\\.(?:6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\\..*")
          || host.matches("198\\.(?:18|19)\\..*")
          || host.matches("(?:22[4-9]|23[0-9]|24[0-9]|25[0-5])\\..*")
          || host.contains(":") && host.matches("(?:fc|fd|fe8|fe9|fea|feb|ff).*")) return "";
      return raw;
    } catch (Exception ignored) {
      // Any parse or address-lookup failure yields an empty string instead of an error.
      return "";
    }
  }

  private static String text(JSONObject object, String name, int maximum) {
    Object value = object == null ? null : object.opt(name);
    if (!(value instanceof String)) return "";
    String text = ((String) value).trim();
    // Length is checked after trimming, and any ASCII control character, such as a newline,
    // rejects the whole value.
    return text.length() > maximum || !text.matches("[^\\x00-\\x1f\\x7f]*") ? "" : text;
  }
}
