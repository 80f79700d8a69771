// Stand-in, not production code: the home page's live activity list, which no other module serves yet (empty).
package standin;

import org.json.JSONArray;

public final class Home {
    private final StandIn standIn;

    Home(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/activity", req -> list(req));
    }

    private static JSONArray list(StandIn.Req req) {
        Live.workspace(req, req.query("workspaceId"));
        return new JSONArray();
    }
}
