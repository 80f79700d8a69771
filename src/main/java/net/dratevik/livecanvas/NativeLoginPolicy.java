package net.dratevik.livecanvas;

import org.json.JSONObject;

/// Authentication decisions kept separate from widget construction.
final class NativeLoginPolicy {
    /// WeChat login is reached only from the production application identity.
    static String wechatUnavailable(String packageName, JSONObject config) {
        // Any other package name is refused before the server flag is checked.
        if (!"net.dratevik.livecanvas".equals(packageName)) {
            return "微信登录需要正式版 App，当前版本请使用手机号或邮箱登录。";
        }
        // optString returns "" for a missing key, so only a value reading "true" enables WeChat.
        if (!"true".equals(config.optString("wechat_login_enabled"))) {
            return "微信登录暂未开放，请先使用手机号或邮箱登录。";
        }
        return "";
    }

    /// Public phone auth is closed unless the server explicitly emits `true`.
    static boolean phoneEnabled(JSONObject config) {
        return "true".equals(config.optString("phone_auth_enabled"));
    }

    /// Builds the notice shown after a code is sent, naming the server-managed SMS signature.
    static String smsSentMessage(JSONObject config) {
        // A missing or blank signature falls back to the built-in name.
        String signature = config.optString("phone_auth_sms_signature", "").trim();
        if (signature.isEmpty()) signature = "示例科技";
        return "验证码短信由【" + signature + "】发送，请留意短信，5 分钟内有效";
    }

    /// Email login stays available unless the server explicitly emits `false`.
    static boolean emailEnabled(JSONObject config) {
        // A missing key yields "", which counts as enabled.
        return !"false".equals(config.optString("email_auth_enabled"));
    }

    /// Seconds left before another code may be requested, rounded up and capped at 60.
    static int resendSeconds(long resendAt, long now) {
        // Ceiling division: 1 ms left gives 1, and 60001 ms gives 61, which is capped to 60. Past
        // times give 0 or less and clamp to 0.
        long ceilingSeconds = (resendAt - now + 999L) / 1000L;
        return (int) Math.max(0L, Math.min(60L, ceilingSeconds));
    }
}
