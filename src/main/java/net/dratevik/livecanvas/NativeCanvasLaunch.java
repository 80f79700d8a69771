/*
 * Tracks one owned launch attempt: whether it is still active, an epoch that fences asynchronous
 * responses and recovery actions, one-shot request flags, and what it has seen of a server-side
 * auto launch. Callers take an epoch from beginRequest, pass it back to acceptResponse, and on
 * failure to awaitRecovery and then takeRecovery. cancel bumps the epoch so every outstanding
 * token goes stale. observeCapacity latches the first qualifying auto-launch intent, capacity
 * cycle, provider and session. The ownership and reconciliation methods then accept only data that
 * matches those latched values. Static helpers classify failures and preflight blockers and map
 * states to user-facing messages.
 */
package net.dratevik.livecanvas;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** State of one owned live-canvas launch and its pending requests. */
final class NativeCanvasLaunch {
    enum Recovery { CHECK, CAPACITY, SESSION }
    /**
     * Returned by capacityAction: request capacity, keep polling, re-check readiness, or give up.
     */
    enum CapacityAction { REQUEST, WAIT, RECHECK, FAIL }

    /**
     * Compared with the caller's current owner in isCurrent; a launch for any other owner is not
     * current.
     */
    final int owner;
    static final long RECOVERY_DELAY_MS = 3_000;
    /**
     * 15 × 60_000 = 900_000 ms, fifteen minutes; the L suffixes keep the product in long
     * arithmetic.
     */
    static final long PREVIOUS_LIVE_STOP_TIMEOUT_MS = 15L * 60_000L;

    private final long startedAt;
    private boolean active = true;
    /**
     * The three request flags only ever go from false to true while the launch lives; see the
     * request…Once methods.
     */
    private boolean requested, switchRequested, sessionRequested, responsePending, observedStarting;
    private boolean capacityUncertain;
    /**
     * Zero or empty observed values mean nothing has been latched yet; observeCapacity fills each
     * one once.
     */
    private long observedIntentAt;
    private long observedCycleAt;
    private String observedProviderId = "";
    private String observedSessionId = "";
    /**
     * Incremented by beginRequest and by cancel, so an epoch from before a cancel never matches
     * again.
     */
    private int requestEpoch;

    NativeCanvasLaunch(int owner, long startedAt) {
        this.owner = owner;
        this.startedAt = startedAt;
    }

    /**
     * The launch is current only while it is active, its owner matches current, and the host is
     * not destroyed.
     */
    boolean isCurrent(int current, boolean destroyed, long now) {
        return active && owner == current && !destroyed;
    }

    void cancel() {
        active = false;
        responsePending = false;
        pendingRecovery = null;
        // Bumping the epoch makes late responses and recoveries for earlier tokens fail their
        // epoch checks.
        requestEpoch++;
    }

    private Recovery pendingRecovery;

    /**
     * Returns -1 once cancelled. The first request gets 1; if cancel then runs the epoch becomes
     * 2, and a late response carrying 1 is rejected.
     */
    int beginRequest() {
        if (!active) return -1;
        // A new request drops any recovery action left from an earlier failure.
        pendingRecovery = null;
        responsePending = true;
        return ++requestEpoch;
    }

    boolean acceptResponse(int epoch) {
        // A response is accepted at most once per epoch; a duplicate finds responsePending already
        // cleared and gets false.
        if (!active || epoch != requestEpoch || !responsePending) return false;
        responsePending = false;
        return true;
    }

    /** Store the only action allowed to run after the given failed request. */
    boolean awaitRecovery(int epoch, Recovery action) {
        // Recovery may be stored only after the response for this epoch was accepted, and only
        // once; a second call returns false.
        if (!active || epoch != requestEpoch || responsePending || pendingRecovery != null) return false;
        pendingRecovery = action;
        return true;
    }

    Recovery takeRecovery(int epoch) {
        // Take-and-clear: a second call for the same epoch returns null, as does a stale epoch or
        // a cancelled launch.
        if (!active || epoch != requestEpoch) return null;
        Recovery action = pendingRecovery;
        pendingRecovery = null;
        return action;
    }

    /**
     * Retry only when the lowercased message has none of the listed phrases and the code is 0, 408
     * or 5xx gateway/server. For example, 503 with "timeout" is true, 503 with "Forbidden" is
     * false, and 404 is false. A null message is treated as empty.
     */
    static boolean recoverableFailure(int code, String message) {
        String text = message == null ? "" : message.toLowerCase(Locale.ROOT);
        return !(text.contains("unauthorized")
                || text.contains("forbidden")
                || text.contains("pricing_")
                || text.contains("paid generation is unavailable")
                || text.contains("not configured")
                || text.contains("does not support")
                || text.contains("insufficient ")
                || text.contains("preflight blocked")
                || text.contains("script_facts_changed"))
                && (code == 0 || code == 408 || code == 500
                || code == 502 || code == 503 || code == 504);
    }

    /**
     * Returns the id of the single live-like session for the campaign in full_scene or
     * green_screen output. It returns empty when there is no such session or when the match is
     * ambiguous.
     */
    static String reconciledSessionId(JSONArray sessions, String campaignId) {
        if (campaignId == null || campaignId.isEmpty()) return "";
        String found = "";
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.optJSONObject(i);
            if (item == null || !campaignId.equals(item.optString("campaignId"))) continue;
            String output = item.optString("outputMode");
            if (!"full_scene".equals(output) && !"green_screen".equals(output)) continue;
            String status = item.optString("status");
            if (!"provisioning".equals(status) && !"ready".equals(status)
                    && !"live".equals(status) && !"paused".equals(status)) {
                continue;
            }
            // An explicit JSON null id counts as empty, so the session is skipped.
            String id = item.isNull("id") ? "" : item.optString("id");
            if (id.isEmpty()) continue;
            // A second qualifying session makes the answer ambiguous, so no id is returned.
            if (!found.isEmpty()) return "";
            found = id;
        }
        return found;
    }

    void observeCapacity(JSONObject status) {
        if (!active) return;
        JSONObject auto = status.optJSONObject("autoLaunch");
        if (auto == null) return;
        long launchAt = positiveTimestamp(auto, "requestedAt");
        long cycleAt = positiveTimestamp(status, "requestedAt");
        // The auto-launch intent must be no earlier than its capacity cycle. With a cycle at 1000
        // and an intent at 900, the snapshot is ignored. A missing timestamp reads as 0 and is
        // also ignored.
        if (launchAt == 0 || cycleAt == 0 || launchAt < cycleAt) return;
        // The first latch happens only for a pending, session_created or started intent.
        // Afterwards, updates come only from snapshots that this launch owns.
        if (observedIntentAt == 0) {
            String state = auto.optString("state");
            if (!"pending".equals(state) && !"session_created".equals(state)
                    && !"started".equals(state)) {
                return;
            }
            observedIntentAt = launchAt;
            observedCycleAt = cycleAt;
            observedProviderId = nonNullString(status, "providerInstanceId");
        } else if (!ownsAutoLaunch(status)) {
            return;
        }
        String provider = nonNullString(status, "providerInstanceId");
        // Provider and session ids keep their first non-empty value; later differing ids are not
        // stored.
        if (observedProviderId.isEmpty()) observedProviderId = provider;
        String session = nonNullString(auto, "sessionId");
        if (observedSessionId.isEmpty()) observedSessionId = session;
    }

    private static long positiveTimestamp(JSONObject source, String key) {
        Object raw = source.opt(key);
        // Missing, non-numeric or negative values become 0, so 0 always means "no usable
        // timestamp"; a string "123" also gives 0.
        return raw instanceof Number ? Math.max(0L, ((Number) raw).longValue()) : 0L;
    }

    private static String nonNullString(JSONObject source, String key) {
        Object value = source.opt(key);
        // Missing values, non-strings and the literal text "null" all become empty.
        return value instanceof String && !"null".equals(value) ? (String) value : "";
    }

    private boolean sameCapacityCycle(JSONObject status) {
        // Cycles match only by exact requestedAt; provider ids are compared only when both sides
        // are known.
        if (!active || observedCycleAt == 0
                || positiveTimestamp(status, "requestedAt") != observedCycleAt) {
            return false;
        }
        String provider = nonNullString(status, "providerInstanceId");
        return observedProviderId.isEmpty() || provider.isEmpty()
                || observedProviderId.equals(provider);
    }

    /** Auto-launch ownership is matched by capacity cycle and intent time. */
    private boolean ownsAutoLaunch(JSONObject status) {
        JSONObject auto = status.optJSONObject("autoLaunch");
        // Ownership also requires a latched intent and an auto requestedAt identical to it, not
        // merely later.
        return observedIntentAt > 0
                && auto != null
                && sameCapacityCycle(status)
                && positiveTimestamp(auto, "requestedAt") == observedIntentAt;
    }

    String ownAutoLaunchSessionId(JSONObject status) {
        if (!ownsAutoLaunch(status)) return "";
        String sessionId = autoLaunchSessionId(status);
        // Once a session is latched, a different id here yields empty rather than adopting it.
        return observedSessionId.isEmpty() || observedSessionId.equals(sessionId)
                ? sessionId
                : "";
    }

    String reconciledSessionIdForAttempt(JSONArray sessions, String campaignId) {
        if (!active) return "";
        String sessionId = reconciledSessionId(sessions, campaignId);
        // Same latched-session guard as ownAutoLaunchSessionId, applied to the reconciled session
        // list.
        return observedSessionId.isEmpty() || observedSessionId.equals(sessionId)
                ? sessionId
                : "";
    }

    /**
     * Message for the session this launch observed once it has ended, is
     * stopping or has failed; empty otherwise.
     */
    String knownSessionFailure(JSONArray sessions, String campaignId) {
        // Nothing can be reported until a session id has been latched; records for other ids,
        // campaigns or outputs are skipped.
        if (!active || observedSessionId.isEmpty()) return "";
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.optJSONObject(i);
            if (item == null
                    || !observedSessionId.equals(nonNullString(item, "id"))
                    || !campaignId.equals(item.optString("campaignId"))) {
                continue;
            }
            String output = item.optString("outputMode");
            if (!"full_scene".equals(output) && !"green_screen".equals(output)) continue;
            String status = item.optString("status");
            if ("ended".equals(status)) return "本场直播已结束，请查看直播状态后再开播。";
            if ("stopping".equals(status)) return "本场直播正在停止，请稍后查看直播状态。";
            if ("failed".equals(status)) return "本场直播准备失败，请查看直播状态后重试。";
        }
        return "";
    }

    /** Failure message when the capacity of this launch's cycle stopped or failed. */
    String capacityReconciliationFailure(JSONObject provider) {
        // Only a snapshot from the same capacity cycle can fail this launch; an older or newer
        // cycle yields empty.
        if (!sameCapacityCycle(provider)) return "";
        String state = provider.optString("state");
        if ("failed".equals(state) || "stopped".equals(state) || "stopping".equals(state)) {
            return "本场主播资源已停止或准备失败，请查看资源状态后重试。";
        }
        return "";
    }

    /** Start the video session only from a selectable, ready provider. */
    static boolean shouldStartPlayback(boolean selectable, String providerState) {
        return selectable && "ready".equals(providerState);
    }

    /** True when every preflight item is a GPU capacity item. */
    static boolean onlyCapacityMissing(JSONArray preflightItems) {
        // An empty list is not "only capacity", so it returns false.
        if (preflightItems.length() == 0) return false;
        for (int i = 0; i < preflightItems.length(); i++) {
            JSONObject item = preflightItems.optJSONObject(i);
            if (item == null || !"gpu".equals(item.optString("code"))) return false;
        }
        return true;
    }

    /** True when the blockers are a previous session plus, at most, GPU capacity. */
    static boolean onlyPreviousSessionAndCapacityMissing(JSONArray preflightItems) {
        // A concurrency blocker is required. So [gpu, concurrency] gives true, [gpu] and [] give
        // false, and a null item or any other code gives false.
        boolean sawConcurrency = false;
        for (int i = 0; i < preflightItems.length(); i++) {
            JSONObject item = preflightItems.optJSONObject(i);
            if (item == null) return false;
            String code = item.optString("code");
            if ("concurrency".equals(code)) sawConcurrency = true;
            else if (!"gpu".equals(code)) return false;
        }
        return sawConcurrency;
    }

    /** Decides the next step from a provider capacity snapshot. */
    CapacityAction capacityAction(JSONObject provider) {
        String state = provider.optString("state");
        // A ready provider with a ready worker wins first; ready without a worker falls through to
        // WAIT below.
        if ("ready".equals(state) && provider.optBoolean("workerReady")) {
            return CapacityAction.RECHECK;
        }
        if ("starting".equals(state) || "stopping".equals(state) || "ready".equals(state)) {
            // Seeing the provider move clears any uncertainty from an earlier request, since its
            // effect is now visible.
            observedStarting = true;
            capacityUncertain = false;
            return CapacityAction.WAIT;
        }
        // A failure after the provider was seen starting is final.
        if (observedStarting && "failed".equals(state)) return CapacityAction.FAIL;
        // Stopped, failed, or unavailable for lack of managed capacity all count as capacity that
        // a request could start.
        boolean idleCapacity = "stopped".equals(state) || "failed".equals(state)
                || ("unavailable".equals(state)
                && "no_managed_capacity".equals(provider.optString("detail")));
        if (capacityUncertain && !observedStarting && idleCapacity) {
            // The earlier request's result is unknown; poll instead of requesting again.
            return CapacityAction.WAIT;
        }
        // For example, stopped with autoStartEnabled and no earlier request gives REQUEST. After
        // requestCapacityOnce, the same snapshot gives WAIT below. A failed snapshot at that point
        // falls through to FAIL.
        if (idleCapacity && !requested
                && provider.optBoolean("autoStartEnabled")
                && !"elastic_attention_required".equals(provider.optString("detail"))) {
            return CapacityAction.REQUEST;
        }
        if (requested && !observedStarting && "stopped".equals(state)) {
            // Already requested; this stopped snapshot may predate the request.
            return CapacityAction.WAIT;
        }
        return CapacityAction.FAIL;
    }

    /** Session id of the auto launch, empty when absent or failed. */
    static String autoLaunchSessionId(JSONObject status) {
        JSONObject auto = status.optJSONObject("autoLaunch");
        // Ownership is not checked here; a failed auto launch yields empty even if a session id is
        // present.
        if (auto == null || auto.isNull("sessionId") || "failed".equals(auto.optString("state"))) {
            return "";
        }
        return auto.optString("sessionId");
    }

    /** User-facing message for a failed auto launch, empty when not failed. */
    static String autoLaunchFailure(JSONObject capacityStatus) {
        JSONObject auto = capacityStatus.optJSONObject("autoLaunch");
        if (auto == null || !"failed".equals(auto.optString("state"))) return "";
        String error = auto.isNull("error") ? "" : auto.optString("error");
        // Matches are checked in order: the minutes shortage by substring, then the preflight and
        // session_ errors by prefix; anything else gets the generic retry message.
        if (error.contains("Insufficient live minutes")) return "直播分钟不足，请先购买后再开播。";
        if (error.startsWith("Preflight blocked")) return "开播检查未通过，请按提示完成设置后重试。";
        // session_ errors give no message here; ownAutoLaunchFailure maps them when this launch
        // owns the auto launch.
        if (error.startsWith("session_")) return "";
        return "主播已就绪，但自动开播未完成，请重试开播。";
    }

    /** Failure message for an auto launch owned by this launch attempt. */
    String ownAutoLaunchFailure(JSONObject capacityStatus) {
        // Only an owned failed auto launch maps its error here; expired and session_ errors get
        // specific messages, and anything else uses autoLaunchFailure.
        if (!ownsAutoLaunch(capacityStatus)) return "";
        JSONObject auto = capacityStatus.optJSONObject("autoLaunch");
        if (auto == null || !"failed".equals(auto.optString("state"))) return "";
        String error = nonNullString(auto, "error");
        if ("expired".equals(error)) return "本次自动开播等待已到期，请重新确认开播。";
        if ("session_ended".equals(error)) return "本场直播已结束，请查看直播状态后再开播。";
        if ("session_stopping".equals(error)) return "本场直播正在停止，请稍后查看直播状态。";
        if (error.startsWith("session_")) return "本场直播准备失败，请查看直播状态后重试。";
        return autoLaunchFailure(capacityStatus);
    }

    /** A launch for another campaign blocks starting this one. */
    static boolean blocksCampaignStart(JSONObject auto, String campaignId) {
        // No auto launch means nothing blocks; a missing campaign id blocks; the same campaign
        // never blocks.
        if (auto == null) return false;
        if (campaignId == null || campaignId.isEmpty()) return true;
        if (campaignId.equals(nonNullString(auto, "campaignId"))) return false;
        // A pending switch to this campaign does not block until a session exists.
        return !nonNullString(auto, "sessionId").isEmpty()
                || !campaignId.equals(nonNullString(auto, "switchToCampaignId"));
    }

    boolean requestCapacityOnce() {
        // After the session has been requested, neither capacity nor a switch can be requested.
        if (!active || requested || sessionRequested) return false;
        requested = true;
        return true;
    }

    boolean capacityRequested() { return requested; }

    void capacityResultUncertain() {
        // Uncertainty applies only after a real request; capacityAction clears it once the
        // provider is seen moving.
        if (active && requested) capacityUncertain = true;
    }

    boolean requestSwitchOnce() {
        if (!active || switchRequested || sessionRequested) return false;
        switchRequested = true;
        return true;
    }

    boolean switchRequested() { return switchRequested; }

    /**
     * Session request is one-shot; any later call returns false.
     */
    boolean requestSessionOnce() {
        if (!active || sessionRequested) return false;
        sessionRequested = true;
        return true;
    }

    boolean sessionRequested() { return sessionRequested; }
}
