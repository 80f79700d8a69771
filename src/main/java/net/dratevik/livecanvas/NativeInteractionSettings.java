/*
 * Interprets comment-answer settings and worker status JSON for automatic replies to live
 * comments. It sorts reply modes, decides whether text or voice output is ready, builds the save
 * request, and turns status into Chinese UI labels or a coarse Status value. "assisted",
 * "auto_faq" and "auto_ai" count as reply modes, and only the two auto_ modes count as automatic.
 * Every readiness check first needs the status's provider to equal the current platform, and
 * sameProvider accepts only two platform keys. Any other platform therefore gets the "checking"
 * label and is never reported as ready.
 */
package net.dratevik.livecanvas;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeInteractionSettings {
    /**
     * status() maps a worker status to one of these values, and it can produce each of them.
     */
    enum Status {
        MANUAL,
        ACTIVE,
        DEFERRED,
        SESSION_PENDING,
        SOURCE_PENDING,
        ROOM_CHANGED,
        LIMIT_REACHED,
        PENDING
    }

    private NativeInteractionSettings() {}

    static boolean repliesSelected(String mode) {
        return "assisted".equals(mode) || automatic(mode);
    }

    static boolean automatic(String mode) {
        return "auto_faq".equals(mode) || "auto_ai".equals(mode);
    }

    static boolean speechSelected(JSONObject settings, String mode) {
        // optBoolean defaults to true here, so a missing speakReplies key still counts as speech
        // selected unless it is explicitly false.
        return repliesSelected(mode) && settings.optBoolean("speakReplies", true);
    }

    static boolean deferUntilReady(
            String mode,
            boolean speech,
            boolean textRequested,
            boolean speechReady,
            boolean textReady
    ) {
        // && binds tighter than ||, so an automatic mode defers when speech is wanted but not
        // ready, or when speech or text is wanted and text is not ready. Example: auto_ai with
        // speech=true, speechReady=true, textRequested=false and textReady=false still defers,
        // because speech alone makes text readiness required.
        return automatic(mode) && (speech && !speechReady || (speech || textRequested) && !textReady);
    }

    static boolean deferredOutputIntent(String mode) {
        return automatic(mode);
    }

    static boolean pendingActivation(JSONObject status, String platform) {
        JSONObject settings = status.optJSONObject("settings");
        return sameProvider(status, platform)
                && settings != null
                && automatic(settings.optString("mode"))
                && Boolean.TRUE.equals(status.opt("pendingActivation"));
    }

    static boolean sameProvider(JSONObject status, String platform) {
        // optString returns "" for a missing provider, which never equals an accepted platform.
        return ("douyin".equals(platform) || "wechat_channels".equals(platform))
                && platform.equals(status.optString("provider"));
    }

    private static boolean requested(JSONObject status, boolean textOutput) {
        JSONObject settings = status.optJSONObject("settings");
        return settings != null
                && repliesSelected(settings.optString("mode"))
                && settings.optBoolean(textOutput ? "sendTextReplies" : "speakReplies");
    }

    static boolean textReady(JSONObject status, String platform) {
        return sameProvider(status, platform)
                && requested(status, true)
                && NativeCommentSource.textSelectionAvailable(platform, status)
                && Boolean.TRUE.equals(status.opt("replyText"))
                && Boolean.TRUE.equals(status.opt("textAvailable"))
                && Boolean.TRUE.equals(status.opt("textActive"))
                && Boolean.TRUE.equals(status.opt("active"))
                && Boolean.FALSE.equals(status.opt("textPending"));
    }

    static boolean voiceReady(JSONObject status, String platform) {
        return sameProvider(status, platform)
                && requested(status, false)
                && Boolean.TRUE.equals(status.opt("voiceActive"))
                && Boolean.TRUE.equals(status.opt("active"))
                && Boolean.FALSE.equals(status.opt("voicePending"));
    }

    static boolean anyOutputReady(JSONObject status, String platform) {
        return textReady(status, platform) || voiceReady(status, platform);
    }

    static String outputStatus(
            JSONObject status,
            String platform,
            boolean textOutput,
            boolean selected
    ) {
        String label = textOutput ? "文字" : "口播";
        // The checks run in a fixed order: provider match, text capability, form selection, saved
        // request, readiness, then the pending flag. The first check that matches picks the label.
        if (!sameProvider(status, platform)) return "正在核对本平台回答状态…";
        if (textOutput && !NativeCommentSource.textSelectionAvailable(platform, status)) {
            return "当前服务尚未接入文字问答，请更新连接后重试。";
        }
        // selected is the form's current choice; comparing it with the saved request tells
        // "deselected but still saved" apart from "never chosen".
        if (!selected) {
            return requested(status, textOutput)
                    ? label + "已取消选择 · 点击保存后关闭原设置"
                    : label + "未选择";
        }
        if (!requested(status, textOutput)) return label + "已选择 · 点击底部保存后生效";
        boolean ready = textOutput ? textReady(status, platform) : voiceReady(status, platform);
        if (ready) return textOutput ? "评论区文字回复已启用" : "主播口播回答已启用";
        if (Boolean.TRUE.equals(status.opt(textOutput ? "textPending" : "voicePending"))) {
            return textOutput ? "文字已保存 · 等待平台直播与发送通道就绪" : "口播已保存 · 等待本场主播与评论就绪";
        }
        return label + "已保存 · 正在核对生效状态";
    }

    static String summary(JSONObject status, String platform) {
        if (!sameProvider(status, platform)) return "正在核对本平台回答状态…";
        JSONObject settings = status.optJSONObject("settings");
        if (settings == null || !repliesSelected(settings.optString("mode"))) {
            return "本场自动回答未启用";
        }
        boolean textReady = textReady(status, platform);
        boolean voiceReady = voiceReady(status, platform);
        if (textReady && voiceReady) return "文字回复与主播口播已启用";
        if (textReady) {
            return requested(status, false)
                    ? "文字回复已启用 · 口播等待就绪"
                    : "评论区文字回复已启用";
        }
        if (voiceReady) {
            return requested(status, true)
                    ? "主播口播已启用 · 文字等待发送通道"
                    : "主播口播回答已启用";
        }
        // This is reached only when neither output is ready. The more specific pending labels are
        // used only when activation is pending; otherwise the inactive reason picks between the
        // limit label and a generic one.
        if (pendingActivation(status, platform)) {
            boolean textRequested = requested(status, true);
            boolean textUnavailable = textRequested && !NativeCommentSource.textSelectionAvailable(platform, status);
            if (textUnavailable && requested(status, false)) return "口播等待就绪 · 文字等待服务能力确认";
            if (textUnavailable) return "文字设置已保存 · 等待服务能力确认";
            if (textRequested && requested(status, false)) return "设置已保存 · 文字与口播各自就绪后分别生效";
            if (textRequested) {
                return "文字设置已保存 · 平台直播与发送通道就绪后自动生效";
            }
            return "口播设置已保存 · 本场主播与评论就绪后自动生效";
        }
        return "limit_reached".equals(status.optString("inactiveReason"))
                ? "自动回答已达上限 · 调整后可重新启用"
                : "设置已保存 · 当前尚未生效，请查看连接状态";
    }

    static JSONObject saveRequest(
            JSONObject form,
            String workspaceId,
            String campaignId,
            String platform
    ) throws JSONException {
        // The form's speakReplies uses optBoolean without a default, so a missing value means no
        // speech.
        JSONObject settings = payload(form, form.optString("mode"), form.optBoolean("speakReplies"),
                form.optString("sessionId"), form.optString("connectionId"));
        if (!settings.optBoolean("speakReplies")) {
            // When speech is not kept, the session id is blanked so the saved settings carry no
            // session.
            settings.put("sessionId", "");
        }
        JSONObject request = new JSONObject()
                .put("workspaceId", workspaceId)
                .put("campaignId", campaignId)
                .put("provider", platform)
                .put("settings", settings)
                .put("confirmAutomatic", automatic(settings.optString("mode")));
        // deferUntilReady is added only for automatic modes; otherwise the key is left out rather
        // than set to false.
        if (deferredOutputIntent(settings.optString("mode"))) {
            request.put("deferUntilReady", true);
        }
        return request;
    }

    static Status status(JSONObject workerStatus) {
        JSONObject settings = workerStatus.optJSONObject("settings");
        if (settings == null || !repliesSelected(settings.optString("mode"))) {
            return Status.MANUAL;
        }
        // The platform passed here is the status's own provider, so readiness can make this ACTIVE
        // only for the two accepted providers.
        if (anyOutputReady(workerStatus, workerStatus.optString("provider"))) return Status.ACTIVE;
        // pendingActivation is checked before the plain active flag, so a deferred save reports
        // DEFERRED even if active is true.
        if (Boolean.TRUE.equals(workerStatus.opt("pendingActivation"))) return Status.DEFERRED;
        // optBoolean also accepts the string "true", unlike the strict Boolean checks used for
        // readiness.
        if (workerStatus.optBoolean("active")) return Status.ACTIVE;
        switch (workerStatus.optString("inactiveReason")) {
            case "source_unavailable":
            case "comment_source_unavailable":
            case "not_bound":
            case "source_stale":
                return Status.SOURCE_PENDING;
            case "room_changed":
                return Status.ROOM_CHANGED;
            case "session_inactive":
                return Status.SESSION_PENDING;
            case "limit_reached":
                return Status.LIMIT_REACHED;
            default:
                return Status.PENDING;
        }
    }

    static JSONObject payload(
            JSONObject existing,
            String mode,
            boolean speech,
            String sessionId,
            String connectionId
    ) throws JSONException {
        // Only "manual" and the three reply modes are accepted; anything else, including "",
        // throws.
        if (!"manual".equals(mode) && !repliesSelected(mode)) {
            throw new IllegalArgumentException("Unknown comment-answer mode");
        }
        JSONObject settings = new JSONObject();
        for (String key : new String[] {
                "mode",
                "keywordReplies",
                "speakReplies",
                "sendTextReplies",
                "reviewAiReplies",
                "sessionId",
                "connectionId",
                "cooldownSeconds",
                "maxReplies",
                "faqs"
        }) {
            // Copies only the listed keys that exist in the source and drops everything else; the
            // next lines then overwrite mode, speech, text, session and connection.
            if (existing.has(key)) settings.put(key, existing.opt(key));
        }
        settings.put("mode", mode);
        // Example: mode "manual" with speech=true stores speakReplies=false, and "assisted" always
        // stores sendTextReplies=false even if the source had true.
        settings.put("speakReplies", repliesSelected(mode) && speech);
        settings.put(
                "sendTextReplies",
                automatic(mode) && existing.optBoolean("sendTextReplies")
        );
        settings.put("sessionId", sessionId);
        settings.put("connectionId", connectionId);
        return settings;
    }
}
