/*
 * Pure helpers that read a service state JSON and a welcome-settings JSON to drive a welcome
 * feature for two providers, where the wechat flag selects WeChat Channels rules and otherwise
 * Douyin rules apply. They decide whether text welcome can be offered, build the settings and
 * save-request objects, and check that a saved response echoes the user's current selection. They
 * also turn the state into a Chinese status line. The status and output messages reuse
 * textSupported and selected, so they share the same capability rules.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeWelcomeState {
    private NativeWelcomeState() {}

    /**
     * Douyin always allows the choice. For WeChat the service must send welcomeText as a real
     * boolean; true or false both count, while an absent key or a string does not.
     */
    static boolean textSelectionAvailable(JSONObject state, boolean wechat) {
        return !wechat || state.opt("welcomeText") instanceof Boolean;
    }

    /**
     * For Douyin this is always true.
     */
    static boolean textSupported(JSONObject state, boolean wechat) {
        // Text welcome requires an explicit true from the service.
        return !wechat || Boolean.TRUE.equals(state.opt("welcomeText"));
    }

    /**
     * The enabled flag is required. A missing key defaults to true only for sendText, so
     * {"enabled":true} yields sendText true and speak false.
     */
    static boolean selected(JSONObject settings, String key) {
        return settings != null && settings.optBoolean("enabled")
                && settings.optBoolean(key, "sendText".equals(key));
    }

    /**
     * Checks run from least to most available: option exposed, sending capability, then a live
     * comment channel.
     */
    static String outputStatus(JSONObject state, boolean wechat) {
        if (!textSelectionAvailable(state, wechat))
            return "当前服务尚未提供视频号文字欢迎；主播口播设置保留。";
        if (!textSupported(state, wechat))
            return "文字欢迎：等待视频号发送能力；主播口播可单独使用。";
        if (!Boolean.TRUE.equals(state.opt("commentAvailable")))
            return "文字欢迎：等待当前直播间发送连接；主播口播可单独使用。";
        return "文字欢迎：当前直播间发送通道已就绪；主播口播需在 App 中开播。";
    }

    /**
     * enabled is derived as text || speak, so it cannot be true with both channels off. The
     * sessionId is kept only when speaking is chosen.
     */
    static JSONObject settings(boolean text, boolean speak, JSONArray templates,
            int cooldown, boolean everyEntry, String sessionId, String connectionId) {
        try {
            return new JSONObject()
                    .put("enabled", text || speak).put("sendText", text)
                    .put("speak", speak).put("templates", templates)
                    .put("cooldownSeconds", cooldown)
                    .put("repeatMode", everyEntry ? "every_entry" : "once_per_live")
                    .put("sessionId", speak ? sessionId : "")
                    .put("connectionId", connectionId);
        } catch (JSONException error) {
            throw new IllegalArgumentException("Invalid welcome settings", error);
        }
    }

    static JSONObject saveRequest(String workspaceId, String campaignId,
            String provider, JSONObject settings) {
        // Only these two provider strings are accepted; anything else, including null, throws.
        if (!"wechat_channels".equals(provider) && !"douyin".equals(provider))
            throw new IllegalArgumentException("Invalid welcome provider");
        // The settings are copied by reparsing their text, so later changes to the caller's object
        // do not alter the request.
        try { return new JSONObject().put("workspaceId", workspaceId)
                .put("campaignId", campaignId).put("provider", provider)
                .put("settings", new JSONObject(settings.toString())); }
        catch (JSONException error) { throw new IllegalArgumentException("Invalid welcome request", error); }
    }

    static boolean savedSelectionMatches(JSONObject current, JSONObject saved,
            String provider) {
        // provider must be non-null, since equals is called on it.
        if (current == null || saved == null || !provider.equals(saved.optString("provider")))
            return false;
        JSONObject selection = saved.optJSONObject("settings");
        if (selection == null) return false;
        // Saved flags must be real booleans equal to the current values. A saved string "true"
        // does not match.
        for (String key : new String[] { "enabled", "sendText", "speak" })
            if (!(selection.opt(key) instanceof Boolean) || !selection.opt(key).equals(current.opt(key)))
                return false;
        // A missing current cooldown reads as 0 and a missing repeatMode as an empty string, so
        // both sides must agree even when absent.
        if (!(selection.opt("cooldownSeconds") instanceof Number)
                || selection.optInt("cooldownSeconds") != current.optInt("cooldownSeconds")
                || !selection.optString("repeatMode").equals(current.optString("repeatMode")))
            return false;
        JSONArray expected = current.optJSONArray("templates");
        JSONArray saved_templates = selection.optJSONArray("templates");
        // Templates must match in count and order, and each saved entry must be a string equal to
        // the expected one.
        if (expected == null || saved_templates == null || expected.length() != saved_templates.length())
            return false;
        for (int index = 0; index < expected.length(); index++)
            if (!(saved_templates.opt(index) instanceof String)
                    || !saved_templates.opt(index).equals(expected.opt(index))) return false;
        return true;
    }

    /**
     * The checks act as gates in order: WeChat entry support, room connection, entry events,
     * configuration, and source sync. Each gate has a saved and an unsaved variant, and only then
     * are the per-channel states combined.
     */
    static String status(JSONObject state, boolean wechat) {
        JSONObject settings = state.optJSONObject("settings");
        boolean configured = settings != null && settings.optBoolean("enabled");
        String label = wechat ? "视频号" : "抖音";
        // This gate applies only to WeChat and is checked before the room connection.
        if (wechat && !state.optBoolean("entrySupported"))
            return configured ? "欢迎设置已保存 · 等待真实进场信号" : "真实进场信号尚未接通 · 欢迎未生效";
        if (!state.optBoolean("roomConnected"))
            return configured ? "欢迎设置已保存 · 等待" + label + "直播间连接" : "等待" + label + "直播间连接 · 欢迎未生效";
        if (!state.optBoolean("eventAvailable"))
            return configured ? "欢迎设置已保存 · 直播间已连接，等待真实进场信号"
                    : "直播间已连接 · 等待真实进场信号";
        if (!configured) return "真实进场信号已连接 · 欢迎未启用";
        if (!state.optBoolean("sourceReady"))
            return "欢迎设置已保存 · 正在同步进场来源";
        boolean text = selected(settings, "sendText");
        boolean voice = selected(settings, "speak");
        // Text counts as running only when the feature is active, text is selected and supported,
        // the comment channel is up, and no text send is pending.
        boolean runningText = state.optBoolean("active") && text && textSupported(state, wechat)
                && Boolean.TRUE.equals(state.opt("commentAvailable")) && !state.optBoolean("textPending");
        boolean pendingVoice = voice && state.optBoolean("voicePending");
        // For example, with active true, voice selected, and voicePending false, voice runs even
        // if the text channel is down, so the message is the one at the next-but-one check when
        // text is also selected.
        boolean runningVoice = state.optBoolean("active") && voice && !pendingVoice;
        if (runningText && runningVoice) return "文字欢迎与主播口播已启用";
        if (runningVoice && text) return "主播口播已启用 · 文字欢迎等待发送连接";
        if (runningText && pendingVoice) return "文字欢迎已启用 · 等待 App 主播开播";
        if (runningVoice) return "主播口播欢迎已启用";
        if (runningText) return "文字欢迎已启用";
        if (text && pendingVoice) return "欢迎设置已保存 · 文字等待连接，口播等待开播";
        if (text && !textSupported(state, wechat)) return "欢迎设置已保存 · 文字欢迎等待发送能力";
        if (text && !Boolean.TRUE.equals(state.opt("commentAvailable")))
            return "欢迎设置已保存 · 文字欢迎等待发送连接";
        if (pendingVoice) return "欢迎设置已保存 · 等待 App 主播开播";
        // This is reached, for example, when the feature is not yet active and nothing is pending.
        return "欢迎设置已保存 · 正在同步进场来源";
    }
}
