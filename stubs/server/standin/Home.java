// Stand-in, not production code: the home page's live activity list: the workspace's sessions that still run (Sessions).
package standin;

public final class Home {
    private final StandIn standIn;

    Home(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/activity", req -> standIn.sessions.activity(Live.workspace(req, req.query("workspaceId"))));
    }
}
