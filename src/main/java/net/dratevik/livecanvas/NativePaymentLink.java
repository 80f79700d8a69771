/*
 * Picks the first usable payment address from an order, trying payurl2, then payurl, then
 * checkout_url. It returns an empty string when none passes isSupported.
 */
package net.dratevik.livecanvas;

import java.net.URI;

import org.json.JSONObject;

final class NativePaymentLink {
  static String select(JSONObject order) {
    for (String key : new String[] {"payurl2", "payurl", "checkout_url"}) {
      String candidate = order.optString(key, "");
      if (isSupported(candidate)) return candidate;
    }
    return "";
  }

  static boolean isSupported(String candidate) {
    try {
      URI url = new URI(candidate);
      String scheme = url.getScheme();
      // Embedded credentials are refused. http and https need a non-empty host, weixin and alipays
      // only a non-null host, and parse failures return false.
      if (url.getUserInfo() != null) return false;
      if ("https".equals(scheme) || "http".equals(scheme))
        return url.getHost() != null && !url.getHost().isEmpty();
      return ("weixin".equals(scheme) || "alipays".equals(scheme)) && url.getHost() != null;
    } catch (Exception ignored) {
      return false;
    }
  }
}
