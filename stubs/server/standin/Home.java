// Stand-in, not production code: the home page's workspace reads that no other module serves yet: the live activity
// list (no session exists on the stand-in, so it is empty) and the workspace's digital presenters (none).
package standin;

import org.json.JSONArray;

public final class Home {
    private final StandIn standIn;

    Home(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/activity", req -> list(req));
        standIn.route("GET", "/api/live/avatars", req -> list(req));
    }

    private static JSONArray list(StandIn.Req req) {
        Live.workspace(req, req.query("workspaceId"));
        return new JSONArray();
    }
}
