/*
 * Keeps one principal's template preferences in a SharedPreferences file named from a SHA-256 hash
 * of principalId. Favorites are stored as a string set under "favorites". Saved templates are a
 * JSON array string under "saved", newest first, capped at twenty entries by prepend. Each write
 * reads the current value, builds a new one and stores it with apply.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateMarketPreferences {
  private final SharedPreferences sharedPreferences;

  NativeTemplateMarketPreferences(Context context, String principalId) {
    sharedPreferences = context.getSharedPreferences(storageKey(principalId), Context.MODE_PRIVATE);
  }

  boolean favorite(String templateId) {
    return favorites().contains(templateId);
  }

  void favorite(String templateId, boolean value) {
    Set<String> favorites = favorites();
    if (value) {
      favorites.add(templateId);
    } else {
      favorites.remove(templateId);
    }
    sharedPreferences.edit().putStringSet("favorites", favorites).apply();
  }

  /**
   * The set returned by getStringSet must not be modified, so callers get a copy.
   */
  private Set<String> favorites() {
    return new HashSet<>(sharedPreferences.getStringSet("favorites", new HashSet<>()));
  }

  /**
   * Stored text that fails to parse reads as an empty list, and the next write replaces it.
   */
  JSONArray saved() {
    try {
      return new JSONArray(sharedPreferences.getString("saved", "[]"));
    } catch (JSONException error) {
      return new JSONArray();
    }
  }

  void save(String name, JSONObject canvas) throws JSONException {
    JSONArray current = saved();
    JSONArray next = prepend(current, name, canvas);
    sharedPreferences.edit().putString("saved", next.toString()).apply();
  }

  /**
   * Renames the first entry with a matching id to the trimmed name. It throws when the name is
   * blank or no entry has that id.
   */
  void rename(String templateId, String name) throws JSONException {
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("请填写模板名称");
    }
    JSONArray current = saved();
    for (int i = 0; i < current.length(); i++) {
      JSONObject template = current.optJSONObject(i);
      if (template != null && templateId.equals(template.optString("id"))) {
        template.put("name", name.trim());
        sharedPreferences.edit().putString("saved", current.toString()).apply();
        return;
      }
    }
    throw new IllegalArgumentException("这个模板已删除，请重新打开我的模板");
  }

  /**
   * The new entry gets a random UUID, the current time and a deep copy of the canvas. At most 19
   * older entries follow it, so the list never exceeds twenty. getJSONObject throws if one of
   * those older entries is not an object.
   */
  static JSONArray prepend(
      JSONArray current,
      String name,
      JSONObject canvas)
      throws JSONException {
    if (name == null || name.trim().isEmpty()) {
      throw new IllegalArgumentException("请填写模板名称");
    }
    JSONArray next = new JSONArray();
    next.put(new JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("name", name.trim())
        .put("savedAt", System.currentTimeMillis())
        .put("canvas", new JSONObject(canvas.toString())));
    for (int i = 0; i < Math.min(19, current.length()); i++) {
      next.put(new JSONObject(current.getJSONObject(i).toString()));
    }
    return next;
  }

  /**
   * Non-object entries are dropped as well. An unknown id rewrites the list unchanged.
   */
  void remove(String templateId) {
    JSONArray current = saved();
    JSONArray next = new JSONArray();
    for (int i = 0; i < current.length(); i++) {
      JSONObject item = current.optJSONObject(i);
      if (item != null && !templateId.equals(item.optString("id"))) {
        next.put(item);
      }
    }
    sharedPreferences.edit().putString("saved", next.toString()).apply();
  }

  /**
   * String.valueOf turns a null principalId into "null", which shares a file with the literal
   * string "null". The result is the prefix plus 64 lowercase hex digits.
   */
  static String storageKey(String principalId) {
    try {
      byte[] digest = MessageDigest
          .getInstance("SHA-256")
          .digest(String.valueOf(principalId).getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte value : digest) {
        result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      }
      return "template-market-" + result;
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }
}
