/*
 * Maps raw platform names onto two supported platforms and their provider ids, and decides from
 * broadcaster and settings JSON whether text replies may be sent.
 */
package net.dratevik.livecanvas;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommentSource {
    static String platform(String raw) {
        // Any value other than the two channel names, including null, falls back to "douyin".
        return "channels".equals(raw) || "wechat_channels".equals(raw) ? "channels" : "douyin";
    }

    static String provider(String platform) {
        return "channels".equals(platform(platform)) ? "wechat_channels" : "douyin";
    }

    static String label(String platform) {
        return "channels".equals(platform(platform)) ? "视频号" : "抖音";
    }

    static boolean textSelectionAvailable(String platform, JSONObject broadcaster) {
        if (!provider(platform).equals(broadcaster.optString("provider"))) return false;
        // Text replies need a matching provider, textRepliesSupported set to true, and replyText
        // present as a real Boolean.
        return Boolean.TRUE.equals(broadcaster.opt("textRepliesSupported")) && broadcaster.opt("replyText") instanceof Boolean;
    }

    static boolean sendTextReplies(String platform, JSONObject settings, JSONObject broadcaster) {
        return textSelectionAvailable(platform, broadcaster) && settings.optBoolean("sendTextReplies", false);
    }

    /**
     * Returns the first broadcaster whose provider matches, or null when none does.
     */
    static JSONObject selected(JSONArray broadcasters, String platform) {
        for (int index = 0; index < broadcasters.length(); index++) {
            JSONObject candidate = broadcasters.optJSONObject(index);
            if (candidate != null && provider(platform).equals(candidate.optString("provider"))) return candidate;
        }
        return null;
    }

    static String scope(String platform, String provider, String broadcasterId) {
        // Builds a colon-separated key, for example "douyin:douyin:42".
        return platform + ":" + provider + ":" + broadcasterId;
    }
}
