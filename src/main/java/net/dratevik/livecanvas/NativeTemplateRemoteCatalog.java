/*
 * Holds the public template catalog in static, process-wide state. restore loads the cached copy
 * once per process, refresh fetches a new one, and install validates a catalog before replacing
 * installed. templates, recommended and hasListing read installed, falling back to the bundled
 * market catalog and a fixed recommendation list until a catalog is installed. requestVersion lets
 * only the newest refresh's response take effect, and every read or write of the static fields
 * happens under the class lock.
 */
package net.dratevik.livecanvas;

import android.content.Context;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateRemoteCatalog {
  private static final String PREF = "public-template-catalog-v1";
  private static JSONObject installed;
  private static long requestVersion;
  private static boolean restored;
  private static NativeApi publicApi;

  private NativeTemplateRemoteCatalog() {}

  /**
   * restored is set before parsing, so an invalid cache is not retried and installed stays null.
   */
  static synchronized void restore(Context context) {
    if (restored) {
      return;
    }
    restored = true;
    String value = context
        .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .getString("catalog", "");
    try {
      if (!value.isEmpty()) {
        install(new JSONObject(value));
      }
    } catch (JSONException | IllegalArgumentException ignored) {
      // 缓存的目录无效时忽略。
    }
  }

  /**
   * Any invalid entry rejects the whole catalog. installed is replaced only after every check
   * passes, and it is replaced by a copy.
   */
  static synchronized void install(JSONObject catalog) throws JSONException {
    if (catalog.optInt("version") != 1 || catalog.optString("revision").isEmpty()) {
      throw new JSONException("模板目录版本无效");
    }
    JSONArray listings = catalog.getJSONArray("templates");
    JSONArray recommendations = catalog.getJSONArray("recommended");
    if (listings.length() > 200 || recommendations.length() > 4) {
      throw new JSONException("模板目录过大");
    }
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < listings.length(); i++) {
      JSONObject item = listings.getJSONObject(i);
      String id = item.optString("marketTemplateId");
      // An id must start with a lowercase letter or digit, be at most 120 characters of lowercase
      // letters, digits, "_" or "-", and be unique. Its "id" must be available in
      // NativeTemplateCatalog.
      if (!id.matches("[a-z0-9][a-z0-9_-]{0,119}")
          || !seen.add(id)
          || !NativeTemplateCatalog.available(item.optString("id"))
          || item.optString("name").trim().isEmpty()
          || item.optInt("marketTemplateVersion") < 1
          || !safeMedia(item.optString("coverUrl"))
          || !safeMedia(item.optString("previewUrl"))) {
        throw new JSONException("模板目录包含无效资料");
      }
    }
    // Recommendations must name listed ids without repeats.
    Set<String> recommended = new HashSet<>();
    for (int i = 0; i < recommendations.length(); i++) {
      String id = recommendations.getString(i);
      if (!seen.contains(id) || !recommended.add(id)) {
        throw new JSONException("首页推荐包含无效模板");
      }
    }
    installed = new JSONObject(catalog.toString());
  }

  /**
   * An empty URL passes, meaning no media. Otherwise the URL needs https, a host, no user info and
   * at most 2048 characters, and a parse failure returns false.
   */
  static boolean safeMedia(String value) {
    if (value.isEmpty()) {
      return true;
    }
    try {
      URI uri = new URI(value);
      return value.length() <= 2048
          && "https".equals(uri.getScheme())
          && uri.getHost() != null
          && uri.getRawUserInfo() == null;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The version is captured before the request. If another refresh starts first, this response is
   * discarded. Request errors and invalid bodies keep the current catalog. The cache is written
   * only after install succeeds, and refreshAll runs outside the lock and only while
   * activeSupplier reports true.
   */
  static void refresh(
      Context context,
      NativeApi publicApi,
      BooleanSupplier activeSupplier,
      Runnable refreshAll) {
    restore(context);
    long version;
    synchronized (NativeTemplateRemoteCatalog.class) {
      version = ++requestVersion;
    }
    publicApi.request("GET", "/api/live/template-catalog", null, (body, error) -> {
      if (error != null) {
        return;
      }
      try {
        synchronized (NativeTemplateRemoteCatalog.class) {
          if (version != requestVersion) {
            return;
          }
          JSONObject catalog = NativeApi.object(body);
          install(catalog);
          context
              .getSharedPreferences(PREF, Context.MODE_PRIVATE)
              .edit()
              .putString("catalog", catalog.toString())
              .apply();
        }
        if (activeSupplier.getAsBoolean()) {
          refreshAll.run();
        }
      } catch (JSONException | IllegalArgumentException ignored) {
        // 线上目录验证失败时保持当前目录。
      }
    });
  }

  /**
   * Lazily creates one shared NativeApi on the application context.
   */
  static void refresh(
      Context context,
      BooleanSupplier activeSupplier,
      Runnable refreshAll) {
    NativeApi api;
    synchronized (NativeTemplateRemoteCatalog.class) {
      if (publicApi == null) {
        publicApi = new NativeApi(context.getApplicationContext());
      }
      api = publicApi;
    }
    refresh(context, api, activeSupplier, refreshAll);
  }

  /**
   * Returns a copy so callers cannot alter installed.
   */
  static synchronized JSONArray templates() {
    if (installed == null) {
      return NativeTemplateCatalog.bundledMarket();
    }
    try {
      return new JSONArray(installed.getJSONArray("templates").toString());
    } catch (JSONException ignored) {
      return new JSONArray();
    }
  }

  /**
   * Falls back to "id" when marketTemplateId is absent.
   */
  static String listingId(JSONObject template) {
    return template.optString(
        "marketTemplateId",
        template.optString("id")
    );
  }

  /**
   * Results follow the order of the recommendation ids, and ids with no matching listing are
   * skipped.
   */
  static JSONArray recommended() {
    JSONArray result = new JSONArray();
    JSONArray items = templates();
    JSONArray ids;
    synchronized (NativeTemplateRemoteCatalog.class) {
      if (installed != null) {
        ids = installed.optJSONArray("recommended");
      } else {
        ids = new JSONArray(Arrays.asList(
            "brand-poster",
            "living-room",
            "scene-silverman-pantry-20261011",
            "scene-tea-20261011"
        ));
      }
    }
    if (ids != null) {
      for (int i = 0; i < ids.length(); i++) {
        for (int j = 0; j < items.length(); j++) {
          JSONObject item = items.optJSONObject(j);
          if (item != null && ids.optString(i).equals(listingId(item))) {
            result.put(item);
            break;
          }
        }
      }
    }
    return result;
  }

  static boolean hasListing(String listingId) {
    JSONArray items = templates();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && listingId.equals(listingId(item))) {
        return true;
      }
    }
    return false;
  }
}
