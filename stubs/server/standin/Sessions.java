// Stand-in, not production code: going live on the backend.
// It stands in for the launch preflight, the GPU worker capacity (video and voice-only), the live sessions (a state
// machine provisioning → ready → live ↔ paused → ended, kept in memory and billed in live minutes from Billing), the
// output token and output address, and the live worker's output: a manifest of fixed small media segments (the stand-in
// MP4 of Assets for video, half a second of silent WAV for voice) and the safe-idle clip. Going live needs live minutes:
// the billing is unpaid, so capacity and sessions are refused 402 "Insufficient live minutes" until StandIn.setPaid.
package standin;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Sessions {
    /** Length of one output segment in ms; the manifest lists one segment per period live (the last three). */
    static final long SEGMENT_MS = 4000;
    private static final String OUTPUT = "https://" + StandIn.API_HOST + "/output/";
    private static final String VOICE_OUTPUT = "https://" + StandIn.VOICE_HOST + "/voice-output/";
    private final StandIn standIn;
    /** Sessions by id, in creation order. */
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    /** The video worker capacity by workspace: {state, workerReady, requestedAt, providerInstanceId}. */
    private final Map<String, JSONObject> capacity = new LinkedHashMap<>();
    /** Voice-only capacity replies by client intent id. */
    private final Map<String, JSONObject> voiceIntents = new LinkedHashMap<>();

    Sessions(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/preflight", this::preflight);
        standIn.route("GET", "/api/live/capacity", req -> capacity(Live.workspace(req, req.query("workspaceId"))));
        standIn.route("POST", "/api/live/capacity", this::requestCapacity);
        standIn.route("POST", "/api/live/voice-capacity", this::requestVoiceCapacity);
        standIn.route("GET", "/api/live/sessions", this::list);
        standIn.route("POST", "/api/live/sessions", this::create);
        standIn.route("GET", "/api/live/sessions/{id}", req -> read(session(req, req.query("workspaceId"))));
        standIn.route("PATCH", "/api/live/sessions/{id}", this::control);
        standIn.route("POST", "/api/live/sessions/{id}/output-token", this::outputToken);
        standIn.route("GET", "/api/live/output/{id}", req -> StandIn.obj("outputUrl",
                OUTPUT + output(req).getString("id") + "?token=" + req.query("token")));
        standIn.route("GET", "/output/{id}/manifest", req -> StandIn.Reply.json(200, manifest(output(req), false)));
        standIn.route("GET", "/output/{id}/segments/{n}", req -> new StandIn.Reply(200, "video/mp4", Assets.MP4));
        standIn.route("GET", "/output/{id}/safe-idle", req -> new StandIn.Reply(200, "video/mp4", Assets.MP4));
        standIn.route(StandIn.VOICE_HOST, "GET", "/voice-output/{id}/manifest",
                req -> StandIn.Reply.json(200, manifest(output(req), true)));
        standIn.route(StandIn.VOICE_HOST, "GET", "/voice-output/{id}/segments/{n}", req -> new StandIn.Reply(200, "audio/wav", Voices.wav()));
    }

    /** The checks a launch must pass: a confirmed script, no other campaign live in the workspace, and the GPU worker ready. */
    private synchronized Object preflight(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        String campaignId = req.query("campaignId");
        JSONObject program;
        synchronized (standIn.live) {
            JSONObject campaign = standIn.live.campaigns.get(campaignId);
            if (campaign == null || !workspaceId.equals(campaign.optString("workspaceId"))) {
                throw new StandIn.ApiError(404, "campaign_not_found", "Campaign not found");
            }
            program = campaign.optJSONObject("program");
        }
        return StandIn.obj("campaignId", campaignId, "checks", StandIn.array(
                StandIn.obj("code", "script", "label", "口播文案", "passed", program != null && !program.optString("confirmedContent").isBlank()),
                StandIn.obj("code", "concurrency", "label", "同时开播", "passed", active(workspaceId, campaignId) == null),
                StandIn.obj("code", "gpu", "label", "直播生成资源", "passed", capacity(workspaceId).optBoolean("workerReady"))));
    }

    private synchronized JSONObject capacity(String workspaceId) throws Exception {
        JSONObject state = capacity.get(workspaceId);
        if (state == null) state = StandIn.obj("state", "stopped", "workerReady", false, "requestedAt", 0, "providerInstanceId", "");
        return new JSONObject(state.toString()).put("autoStartEnabled", true).put("detail", "");
    }

    /** Starts the workspace's video worker; the stand-in's worker is ready at once. */
    private synchronized Object requestCapacity(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        if (!"start_capacity".equals(body.optString("confirmation"))) throw new StandIn.ApiError(400, "confirmation_required", "请确认开始准备直播资源");
        requireMinutes(workspaceId);
        capacity.put(workspaceId, StandIn.obj("state", "ready", "workerReady", true, "requestedAt", System.currentTimeMillis(),
                "providerInstanceId", "gpu-" + StandIn.randomHex(4), "campaignId", body.optString("campaignId")));
        return capacity(workspaceId);
    }

    /** A voice-only capacity cycle owned by the client's intent; a repeated intent gets its reply again. */
    private synchronized Object requestVoiceCapacity(StandIn.Req req) {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String intent = body.optString("clientIntentId");
        if (intent.isEmpty()) throw new StandIn.ApiError(400, "intent_required", "Capacity intent is required");
        requireMinutes(workspaceId);
        return voiceIntents.computeIfAbsent(intent, id -> StandIn.obj("clientIntentId", id, "revision", 1, "intentStatus", "owned",
                "createdByThisIntent", true, "workspaceId", workspaceId, "ownedCycle", StandIn.obj("rowId", "cap_" + StandIn.randomHex(6),
                        "requestedAt", System.currentTimeMillis(), "workerId", "voice-" + StandIn.randomHex(4), "mode", "voice_only",
                        "sharedPoolInstanceId", JSONObject.NULL)));
    }

    private void requireMinutes(String workspaceId) {
        if (standIn.billing.seconds(workspaceId) <= 0) throw new StandIn.ApiError(402, "minutes_required", "Insufficient live minutes");
    }

    private synchronized Object list(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        JSONArray items = new JSONArray();
        for (JSONObject session : sessions.values()) if (workspaceId.equals(session.optString("workspaceId"))) items.put(read(session));
        return items;
    }

    /** A video session ({workspaceId, campaignId, avatarTransport}) or a voice-only one ({…, outputMode:"voice_only", clientIntentId}). */
    private synchronized Object create(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        JSONObject campaign;
        synchronized (standIn.live) {
            campaign = standIn.live.campaigns.get(body.optString("campaignId"));
        }
        if (campaign == null || !workspaceId.equals(campaign.optString("workspaceId"))) {
            throw new StandIn.ApiError(404, "campaign_not_found", "Campaign not found");
        }
        requireMinutes(workspaceId);
        if (active(workspaceId, null) != null) throw new StandIn.ApiError(409, "concurrency", "Concurrent live session limit reached");
        boolean voice = "voice_only".equals(body.optString("outputMode"));
        JSONObject intent = voiceIntents.get(body.optString("clientIntentId"));
        if (voice ? intent == null || !workspaceId.equals(intent.optString("workspaceId")) : !capacity(workspaceId).optBoolean("workerReady")) {
            throw new StandIn.ApiError(409, "GPU_CAPACITY", "GPU_CAPACITY");
        }
        String id = "ses_" + StandIn.randomHex(8);
        JSONObject session = StandIn.obj("id", id, "workspaceId", workspaceId, "campaignId", campaign.getString("id"),
                "campaign", StandIn.obj("id", campaign.getString("id"), "sceneId", campaign.optString("sceneId")),
                "outputMode", voice ? "voice_only" : "green_screen".equals(campaign.optString("outputMode")) ? "green_screen" : "full_scene",
                "status", "provisioning", "createdAt", Instant.now().toString(), "liveMs", 0, "token", StandIn.randomHex(12));
        if (voice) session.put("manifestUrl", VOICE_OUTPUT + id + "/manifest?token=" + session.getString("token"));
        sessions.put(id, session);
        return read(session);
    }

    /** The workspace's session that still runs (not ended), other than one of this campaign when given; or null. */
    private JSONObject active(String workspaceId, String exceptCampaignId) {
        for (JSONObject session : sessions.values()) {
            if (workspaceId.equals(session.optString("workspaceId")) && !"ended".equals(session.optString("status"))
                    && !session.optString("campaignId").equals(exceptCampaignId)) return session;
        }
        return null;
    }

    private synchronized JSONObject session(StandIn.Req req, String workspaceId) {
        Live.workspace(req, workspaceId);
        JSONObject session = sessions.get(req.param("id"));
        if (session == null || !workspaceId.equals(session.optString("workspaceId"))) {
            throw new StandIn.ApiError(404, "session_not_found", "Session not found");
        }
        return session;
    }

    /** What the session's reader sees: the worker has provisioned by the first read; an ended session carries its report. */
    private synchronized JSONObject read(JSONObject session) throws Exception {
        if ("provisioning".equals(session.optString("status"))) session.put("status", "ready");
        JSONObject view = new JSONObject(session.toString());
        view.remove("token");
        view.remove("liveMs");
        view.remove("liveSince");
        if ("ended".equals(session.optString("status"))) {
            long seconds = session.optLong("billableSeconds");
            view.put("summary", StandIn.obj("duration", StandIn.obj("billableSeconds", seconds),
                    "cost", StandIn.obj("consumedSeconds", seconds)));
            view.put("minuteAccount", standIn.billing.minuteAccount(session.getString("workspaceId")));
        }
        return view;
    }

    /** start: ready → live; pause: live → paused; resume: paused → live; stop: → ended, billed for the time live. */
    private synchronized Object control(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        JSONObject session = session(req, body.optString("workspaceId"));
        read(session);
        String status = session.optString("status");
        String action = body.optString("action");
        long now = System.currentTimeMillis();
        String next = "start".equals(action) && "ready".equals(status) ? "live"
                : "pause".equals(action) && "live".equals(status) ? "paused"
                : "resume".equals(action) && "paused".equals(status) ? "live"
                : "stop".equals(action) && !"ended".equals(status) ? "ended" : null;
        if (next == null) throw new StandIn.ApiError(409, "invalid_transition", "Session is " + status);
        if ("live".equals(status)) session.put("liveMs", session.optLong("liveMs") + now - session.optLong("liveSince"));
        if ("live".equals(next)) session.put("liveSince", now);
        session.put("status", next);
        if ("ended".equals(next)) {
            long seconds = (session.optLong("liveMs") + 999) / 1000;
            session.put("billableSeconds", seconds).put("endedAt", Instant.now().toString());
            standIn.billing.consume(session.getString("workspaceId"), session.getString("id"), seconds);
        }
        return read(session);
    }

    private synchronized Object outputToken(StandIn.Req req) throws Exception {
        JSONObject session = session(req, req.json().optString("workspaceId"));
        if ("ended".equals(session.optString("status"))) {
            throw new StandIn.ApiError(409, "output_inactive", "Output access is only available for active sessions");
        }
        return StandIn.obj("outputPath", "/output/" + session.getString("id") + "?token=" + session.getString("token"));
    }

    /** The session whose output token the request carries; another token is refused 403. */
    private synchronized JSONObject output(StandIn.Req req) throws Exception {
        JSONObject session = sessions.get(req.param("id"));
        if (session == null || !session.getString("token").equals(req.query("token"))) {
            throw new StandIn.ApiError(403, "FORBIDDEN", "Forbidden");
        }
        return session;
    }

    /** The worker's output now: one fixed segment per period live (the last three), the position in the newest. */
    private synchronized JSONObject manifest(JSONObject session, boolean voice) throws Exception {
        String status = session.optString("status");
        long liveMs = session.optLong("liveMs") + ("live".equals(status) ? System.currentTimeMillis() - session.optLong("liveSince") : 0);
        long newest = liveMs / SEGMENT_MS;
        JSONArray segments = new JSONArray();
        for (long n = Math.max(0, newest - 2); n <= newest; n++) {
            segments.put(voice ? StandIn.obj("sequence", n, "url", "segments/" + n)
                    : StandIn.obj("id", "seg-" + n, "sequence", n, "url", "segments/" + n, "durationMs", SEGMENT_MS,
                            "text", "欢迎来到直播间", "oneShot", false));
        }
        JSONObject manifest = StandIn.obj("sessionId", session.getString("id"), "status", status, "segments", segments);
        if (voice) return manifest.put("prioritySequence", -1);
        return manifest.put("playbackPositionMs", liveMs % SEGMENT_MS).put("safeIdleUrl", "safe-idle").put("scene", new JSONObject())
                .put("products", new JSONArray()).put("outputMode", session.optString("outputMode"));
    }

    /** The home's live activity: the sessions that still run. */
    synchronized JSONArray activity(String workspaceId) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject session : sessions.values()) {
            if (workspaceId.equals(session.optString("workspaceId")) && !"ended".equals(session.optString("status"))) {
                items.put(StandIn.obj("kind", "session", "campaignId", session.optString("campaignId"),
                        "sessionId", session.getString("id"), "status", session.optString("status")));
            }
        }
        return items;
    }
}
