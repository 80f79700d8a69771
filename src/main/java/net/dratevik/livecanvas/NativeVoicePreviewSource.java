/*
 * Picks a preview source for a voice and returns JSON with source, catalog and available. A stock
 * license in the voice settings takes priority and yields its catalog ID. Otherwise
 * previewAudioUrl is used only if it passes the public HTTPS host checks. Malformed input produces
 * an empty, unavailable result instead of an exception.
 */
package net.dratevik.livecanvas;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeVoicePreviewSource {
  static JSONObject resolve(JSONObject voice) {
    if (voice == null) return result("", false, false);
    // Settings may be an object or a JSON string; a blank string, a missing value or JSON null
    // means no settings, while any other type or an unparsable string ends resolution.
    Object rawSettings = voice.opt("settings");
    JSONObject settings;
    if (rawSettings instanceof JSONObject) {
      settings = (JSONObject) rawSettings;
    } else if (rawSettings instanceof String
        && !((String) rawSettings).trim().isEmpty()) {
      try {
        settings = new JSONObject((String) rawSettings);
      } catch (JSONException ignored) {
        return result("", false, false);
      }
    } else if (rawSettings != null && rawSettings != JSONObject.NULL
        && !(rawSettings instanceof String)) {
      return result("", false, false);
    } else {
      settings = null;
    }
    // Once a stockLicense key exists, the URL is never tried, even if the license itself is
    // malformed.
    if (settings != null && settings.has("stockLicense")) {
      Object license = settings.opt("stockLicense");
      if (!(license instanceof JSONObject)) return result("", false, false);
      Object catalogValue = ((JSONObject) license).opt("catalogId");
      if (!(catalogValue instanceof String)) return result("", false, false);
      String catalogId = ((String) catalogValue).trim();
      // The trimmed ID must be 1 to 160 letters, digits, underscores or hyphens; e.g. " ab_1 "
      // passes as "ab_1".
      if (!catalogId.matches("[A-Za-z0-9_-]{1,160}")) {
        return result("", false, false);
      }
      return result(catalogId, true, true);
    }
    Object value = voice.opt("previewAudioUrl");
    if (!(value instanceof String)) return result("", false, false);
    String source = ((String) value).trim();
    return publicHttps(source) ? result(source, false, true) : result("", false, false);
  }

  /** Accepts only HTTPS URLs whose host is not loopback, link-local, private or internal. */
  private static boolean publicHttps(String source) {
    if (source.isEmpty() || source.length() > 4096) return false;
    try {
      URI uri = new URI(source);
      String host = uri.getHost();
      // Rejects non-HTTPS schemes, host-less URIs, embedded credentials and fragments; an explicit
      // port must lie within 1 to 65535.
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || host == null
          || uri.getUserInfo() != null
          || uri.getFragment() != null
          || (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535))) {
        return false;
      }
      // Brackets are stripped so that an IPv6 literal like [::1] compares as ::1.
      String normalized = host.toLowerCase(Locale.ROOT)
          .replace("[", "").replace("]", "");
      if (normalized.equals("localhost")
          || normalized.equals("0.0.0.0")
          || normalized.equals("::")
          || normalized.equals("::1")
          || normalized.endsWith(".localhost")
          || normalized.endsWith(".local")
          || normalized.endsWith(".internal")
          || normalized.endsWith(".home.arpa")
          || normalized.matches("(?:0|10|127)\\..*")
          || normalized.matches("169\\.254\\..*")
          || normalized.matches("192\\.168\\..*")
          || normalized.matches(
          "172\\.(?:1[6-9]|2[0-9]|3[01])\\..*")
          || normalized.matches(
          "100\\.(?:6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\\..*")) {
        return false;
      }
      // Hosts without a colon pass here; IPv6 hosts pass unless they start with a unique-local or
      // link-local prefix, e.g. fd00::1 is refused.
      return !normalized.contains(":")
          || !normalized.matches("(?:fc|fd|fe8|fe9|fea|feb).*");
    } catch (Exception ignored) {
      return false;
    }
  }

  private static JSONObject result(
      String preview, boolean catalog, boolean available) {
    try {
      return new JSONObject()
          .put("source", preview)
          .put("catalog", catalog)
          .put("available", available);
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }
}
