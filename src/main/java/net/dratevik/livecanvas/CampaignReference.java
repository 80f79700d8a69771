/*
 * Suggests a catalog item for a draft, but only when nothing is selected yet and the draft names
 * exactly one product. The result is the item whose id matches that product, or null.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampaignReference {
    static JSONObject suggested(JSONObject draft, JSONObject catalog) {
        if (catalog.optJSONObject("selected") != null) return null;
        Object raw = draft.opt("productIds");
        JSONArray ids;
        // productIds may be a JSON array or text that parses as one; anything else gives null.
        try { ids = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray(String.valueOf(raw)); }
        catch (Exception ignored) { return null; }
        if (ids.length() != 1) return null;

        JSONArray items = catalog.optJSONArray("items");
        if (items == null) return null;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && ids.optString(0).equals(item.optString("id"))) return item;
        }
        return null;
    }
}
