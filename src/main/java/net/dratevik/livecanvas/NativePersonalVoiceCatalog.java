/*
 * Filters a voice list down to ready cloned voices owned by the given account in the given
 * workspace, and returns copies of those that pass. text trims string fields and treats
 * non-strings as empty. settings accepts an object, a JSON string, or a null or missing value, and
 * returns null for anything unusable, which excludes the voice.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePersonalVoiceCatalog {
  static JSONArray readyPersonal(JSONArray rows, String accountUuid, String workspaceId) {
    JSONArray result = new JSONArray();
    // A blank account or workspace yields an empty array instead of matching every voice.
    if (rows == null || accountUuid == null || accountUuid.trim().isEmpty()
        || workspaceId == null || workspaceId.trim().isEmpty()) return result;
    String owner = accountUuid.trim();
    String workspace = workspaceId.trim();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject voice = rows.optJSONObject(i);
      // A voice is also dropped if it is only a candidate, has any licenseStatus key, or has
      // previewEvidenceReady present but not true; an absent previewEvidenceReady passes.
      if (voice == null || !owner.equals(text(voice, "createdBy"))
          || !workspace.equals(text(voice, "workspaceId")) || !"ready".equals(text(voice, "status"))
          || !"clone".equals(text(voice, "sourceType")) || text(voice, "id").isEmpty()
          || Boolean.TRUE.equals(voice.opt("candidateOnly"))
          || voice.has("licenseStatus")
          || (voice.has("previewEvidenceReady")
              && !Boolean.TRUE.equals(voice.opt("previewEvidenceReady")))) continue;
      Object deleted = voice.opt("deletedAt");
      // Only an absent or JSON-null deletedAt keeps the voice.
      if (deleted != null && deleted != JSONObject.NULL) continue;
      JSONObject settings = settings(voice.opt("settings"));
      // Settings holding stockLicense, or settings that are not parsable objects, exclude the
      // voice.
      if (settings == null || settings.has("stockLicense")) continue;
      try {
        // Copying through toString keeps the result separate from the input rows; a copy that
        // fails skips the voice.
        result.put(new JSONObject(voice.toString()));
      } catch (JSONException ignored) {
      }
    }
    return result;
  }

  private static JSONObject settings(Object value) {
    if (value == null || value == JSONObject.NULL) return new JSONObject();
    if (value instanceof JSONObject) return (JSONObject) value;
    if (!(value instanceof String)) return null;
    String raw = ((String) value).trim();
    if (raw.isEmpty()) return new JSONObject();
    try {
      return new JSONObject(raw);
    } catch (JSONException ignored) {
      return null;
    }
  }

  private static String text(JSONObject source, String key) {
    Object value = source.opt(key);
    return value instanceof String ? ((String) value).trim() : "";
  }
}
