// Stand-in, not production code: the remote template listing of the backend (notes/backend.md §6.1): it echoes
// the bundled catalog's ids (market id = bundled id) with the app's four recommendations.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Templates {
    private final StandIn standIn;

    Templates(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/template-catalog", req -> catalog());
    }

    /** The bundled templates as remote listings (market id = bundled id), with the app's four recommendations. */
    private static JSONObject catalog() throws Exception {
        JSONArray bundled = new JSONObject(Files.readString(Path.of("src/main/assets/template-market/catalog.json")))
                .getJSONArray("templates");
        JSONArray listings = new JSONArray();
        for (int i = 0; i < bundled.length(); i++) {
            JSONObject t = bundled.getJSONObject(i);
            if (t.getString("id").equals("scene-silverman-tea-20261011")) continue;
            listings.put(StandIn.obj("marketTemplateId", t.getString("id"), "id", t.getString("id"), "name", t.getString("name"),
                    "marketTemplateVersion", 1, "category", t.optString("category"), "description", t.optString("description"),
                    "tags", t.optJSONObject("tags")));
        }
        return StandIn.obj("version", 1, "revision", "r1", "templates", listings, "recommended",
                StandIn.array("brand-poster", "living-room", "scene-silverman-pantry-20261011", "scene-tea-20261011"));
    }
}
