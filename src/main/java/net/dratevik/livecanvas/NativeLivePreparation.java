/*
 * Decides when the live view may switch from preparation to presentation. A worker frame must
 * first be decoded for the current player generation, and then a live speech frame of that same
 * generation can be presented. After beginPresentation, complete stays true for this instance and
 * later generations skip preparation. Static helpers build a short hashed room id and a
 * whitelisted phase for logs, plus a Chinese progress message with elapsed time.
 */
package net.dratevik.livecanvas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

final class NativeLivePreparation {
    private boolean complete;
    /**
     * -1 means no worker frame has been decoded in the current generation.
     */
    private int decodedEpoch = -1;

    boolean complete() {
        return complete;
    }

    boolean needsWorkerProbe(boolean stopped) {
        return !complete && !stopped;
    }

    boolean startGeneration() {
        // Clears the decode marker and returns whether preparation is still needed.
        decodedEpoch = -1;
        return !complete;
    }

    void workerFrame(boolean stopped, boolean ready, int generation, int playerGeneration) {
        if (isWorkerFrame(stopped, ready, generation, playerGeneration)) {
            decodedEpoch = playerGeneration;
        }
    }

    boolean canPresent(
            String phase,
            boolean stopped,
            boolean ready,
            int generation,
            int playerGeneration
    ) {
        // Both conditions are needed: a worker frame decoded earlier for this player generation,
        // and the current frame being a live speech frame.
        return decodedEpoch == playerGeneration
                && isSpeechFrame(phase, stopped, ready, generation, playerGeneration);
    }

    void beginPresentation() {
        complete = true;
        decodedEpoch = -1;
    }

    /**
     * Returns the first 6 bytes of the SHA-256 of the UTF-8 room id as 12 lowercase hex
     * characters, so logs can link entries for a room without holding the raw id. A null roomId
     * throws NullPointerException.
     */
    static String logIdentity(String roomId) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    roomId.getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder identity = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                identity.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return identity.toString();
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(error);
        }
    }

    static String safePhase(String phase) {
        // Null and any value outside the known phases are logged as "unknown".
        if (phase == null) return "unknown";
        switch (phase) {
            case "provisioning":
            case "ready":
            case "live":
            case "paused":
            case "stopping":
            case "stopped":
            case "ended":
            case "failed":
                return phase;
            default:
                return "unknown";
        }
    }

    static String message(JSONObject session) {
        // A null session or missing stage yields "", which falls through to the default message.
        String stage = session == null ? "" : session.optString("preparationStage");
        String message;
        switch (stage) {
            case "assets":
                message = "正在读取本场素材";
                break;
            case "validating":
                message = "正在校验声音和口型";
                break;
            case "synthesizing":
                message = "正在合成本场口播";
                break;
            case "preparing_avatar":
                message = "正在准备主播画面";
                break;
            case "buffering":
                message = "正在准备连续播放";
                break;
            case "rendering":
                message = "正在生成主播画面";
                break;
            default:
                message = "正在准备直播画面";
                break;
        }
        Object value = session == null ? null : session.opt("preparationElapsedMs");
        if (value instanceof Number) {
            double elapsed = ((Number) value).doubleValue();
            // Elapsed time must be a finite, non-negative Number that fits in a long. Example:
            // 125000 ms is 125 s, shown as 2分5秒; 45000 ms is shown as 45秒.
            if (Double.isFinite(elapsed) && elapsed >= 0 && elapsed <= Long.MAX_VALUE) {
                long seconds = (long) (elapsed / 1000);
                message += " · 已用时 " + (seconds >= 60 ? seconds / 60 + "分" : "")
                        + seconds % 60 + "秒";
            }
        }
        return message + "…";
    }

    static boolean isSpeechFrame(
            String phase,
            boolean stopped,
            boolean ready,
            int generation,
            int playerGeneration
    ) {
        return "live".equals(phase) && isWorkerFrame(stopped, ready, generation, playerGeneration);
    }

    static boolean isWorkerFrame(
            boolean stopped,
            boolean ready,
            int generation,
            int playerGeneration
    ) {
        return !stopped && ready && generation == playerGeneration;
    }
}
