// Stand-in, not production code: the billing of the backend stand-in (balance, purchase options, orders, credit
// ledger). Billing answers unpaid: every workspace starts at zero, an
// order only returns a pay URL and never credits. Only the test hook StandIn.setPaid grants credits. A credit is a live
// minute: Sessions bills the seconds a session was live from the same balance.
package standin;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Billing {
    static final JSONArray OPTIONS = StandIn.array(
            StandIn.obj("id", "live_hours_10", "name", "10 小时", "currency", "CNY", "amount", 1990, "points", 600, "validDays", 30),
            StandIn.obj("id", "live_hours_50", "name", "50 小时", "currency", "CNY", "amount", 7990, "points", 3000, "validDays", 90));
    private final StandIn standIn;
    /** Credit seconds by workspace. */
    private final Map<String, Long> seconds = new HashMap<>();
    /** Ledger rows by workspace, newest first. */
    private final Map<String, JSONArray> ledger = new HashMap<>();
    /** Orders by id; they stay pending. */
    private final Map<String, JSONObject> orders = new HashMap<>();

    Billing(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/billing", this::billing);
        standIn.route("GET", "/api/live/billing/options", req -> {
            Live.workspace(req, req.query("workspaceId"));
            return OPTIONS;
        });
        standIn.route("POST", "/api/live/billing/orders", this::order);
        standIn.route("GET", "/api/live/billing/ledger", req -> {
            synchronized (this) {
                return ledger.getOrDefault(Live.workspace(req, req.query("workspaceId")), new JSONArray());
            }
        });
    }

    private synchronized Object billing(StandIn.Req req) {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        return StandIn.obj("assetCreditBalance", credits(workspaceId), "minuteAccount", minuteAccount(workspaceId));
    }

    synchronized JSONObject minuteAccount(String workspaceId) {
        return StandIn.obj("balanceSeconds", seconds(workspaceId), "reservedSeconds", 0);
    }

    /** The workspace's live seconds (going live needs some). */
    synchronized long seconds(String workspaceId) {
        return seconds.getOrDefault(workspaceId, 0L);
    }

    /** Bills a session's live seconds from the balance (not below zero) and writes its ledger row. */
    synchronized void consume(String workspaceId, String sessionId, long used) {
        seconds.put(workspaceId, Math.max(0, seconds(workspaceId) - used));
        row(workspaceId, StandIn.obj("type", "live", "sessionId", sessionId, "seconds", used, "createdAt", Instant.now().toString()));
    }

    private synchronized Object order(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        JSONObject option = null;
        for (int i = 0; i < OPTIONS.length(); i++) {
            if (OPTIONS.getJSONObject(i).getString("id").equals(body.optString("optionId"))) option = OPTIONS.getJSONObject(i);
        }
        if (option == null) throw new StandIn.ApiError(400, "option_not_found", "套餐不存在");
        String id = "ord_" + StandIn.randomHex(8);
        JSONObject order = StandIn.obj("id", id, "workspaceId", workspaceId, "optionId", option.getString("id"),
                "amount", option.getLong("amount"), "status", "pending", "payurl", "https://pay.example/checkout/" + id);
        orders.put(id, order);
        return order;
    }

    /** The workspace's credits, as the balance shows them (media tasks need their cost in credits). */
    synchronized long credits(String workspaceId) {
        return seconds.getOrDefault(workspaceId, 0L) / 60;
    }

    /** Test hook only: credits the workspace as if an order had been paid. */
    synchronized void grant(String workspaceId, int credits) {
        seconds.merge(workspaceId, credits * 60L, Long::sum);
        row(workspaceId, StandIn.obj("type", "grant", "seconds", credits * 60L, "createdAt", Instant.now().toString()));
    }

    private void row(String workspaceId, JSONObject row) {
        JSONArray rows = new JSONArray().put(row);
        JSONArray old = ledger.getOrDefault(workspaceId, new JSONArray());
        for (int i = 0; i < old.length(); i++) rows.put(old.opt(i));
        ledger.put(workspaceId, rows);
    }
}
