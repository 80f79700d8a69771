/*
 * Decides whether a live speech manifest describes a loop that can be played as one repeating
 * timeline, and judges whether playback has drifted far enough from a predicted point to need a
 * seek. ordinaryFromManifest first defers to fromManifest, which reads a declared closed-loop
 * contract from "motionContinuity". Only when that fails does it derive a contract by hashing the
 * session id and segment list. shouldSeek takes the resulting Contract, or null, together with
 * per-segment durations. It compares the actual and predicted positions either on that looping
 * timeline or segment by segment.
 */
package net.dratevik.livecanvas;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeClosedLoopPlayback {
    /**
     * Drift tolerance for seeking, in milliseconds, applied both per segment and around the loop.
     */
    private static final long DRIFT_TOLERANCE_MS = 3_000L;

    private NativeClosedLoopPlayback() {
    }

    /**
     * Result of a successful manifest check: revision is a 64-character lowercase hex string and
     * durationMs is the summed length of all segments, so one full loop.
     */
    static final class Contract {
        final String revision;
        final long durationMs;

        Contract(String revision, long durationMs) {
            this.revision = revision;
            this.durationMs = durationMs;
        }
    }

    /**
     * Returns null whenever any check fails; callers treat null as "no loop contract" rather than
     * as an error.
     */
    static Contract ordinaryFromManifest(JSONObject manifest) {
        if (manifest == null || !"live".equals(manifest.opt("status"))
            || !Boolean.TRUE.equals(manifest.opt("initialContentComplete"))
            || !"loop".equals(manifest.opt("queuePolicy"))
            || !"speech".equals(manifest.opt("playbackMode"))) {
            return null;
        }
        JSONArray segments = manifest.optJSONArray("segments");
        // At most 256 segments, so the fingerprint and per-segment checks stay bounded.
        if (segments == null || segments.length() == 0 || segments.length() > 256) return null;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            // Any one-shot segment disqualifies the whole manifest before either contract path is
            // tried.
            if (segment == null || Boolean.TRUE.equals(segment.opt("oneShot"))) return null;
        }
        // A manifest with a valid closed-loop contract takes precedence.
        Contract closedLoop = fromManifest(manifest);
        if (closedLoop != null) return closedLoop;
        Object rawSessionId = manifest.opt("sessionId");
        // Only letters, digits, '_' and '-' are accepted, 1 to 160 characters, so the id can be
        // embedded in the expected URL path below without escaping.
        if (!(rawSessionId instanceof String) || !((String) rawSessionId).matches("[A-Za-z0-9_-]{1,160}")) return null;
        String sessionId = (String) rawSessionId;
        Set<String> idSet = new HashSet<>();
        Set<Long> sequences = new HashSet<>();
        StringBuilder fingerprint = new StringBuilder(sessionId);
        long totalMs = 0;
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            Object id = segment.opt("id");
            Object url = segment.opt("url");
            long sequence = asLong(segment.opt("sequence"));
            long duration = asLong(segment.opt("durationMs"));
            // oneShot must be literally false here; a missing flag passes the earlier check but
            // fails this one.
            if (!Boolean.FALSE.equals(segment.opt("oneShot")) || !(id instanceof String)) return null;
            String segmentId = (String) id;
            // Ids and sequence numbers must each be unique, and every duration must lie in
            // 1..300000 ms. The sum is checked so it cannot overflow.
            if (!segmentId.matches("[A-Za-z0-9_-]{1,160}") || !idSet.add(segmentId) || sequence < 0
                || !sequences.add(sequence) || duration <= 0 || duration > 300_000L
                || totalMs > Long.MAX_VALUE - duration || !(url instanceof String)) return null;
            try {
                URI uri = URI.create((String) url);
                // Only a relative reference with no host or fragment is allowed, and its path must
                // match the session and sequence exactly. For example, session "s1" and sequence 4
                // require "/output/s1/segments/4".
                if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getFragment() != null) return null;
                if (!uri.getRawPath().equals("/output/" + sessionId + "/segments/" + sequence)) return null;
            } catch (RuntimeException e) {
                return null;
            }
            totalMs += duration;
            // For session "s1" with one segment "a", sequence 0 and 5000 ms, the fingerprint is
            // "s1\na:0:5000". Any change to id, order, sequence or duration changes the revision.
            fingerprint.append('\n').append(segmentId).append(':').append(sequence).append(':').append(duration);
        }
        // The revision is the SHA-256 hex digest of the session id and segment list.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(fingerprint.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder revision = new StringBuilder();
            // The masked byte is formatted as two hex digits, giving the same 64-character
            // lowercase form that fromManifest demands of a declared revision.
            for (byte b : digest) revision.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return new Contract(revision.toString(), totalMs);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this is treated as
            // unreachable.
            throw new IllegalStateException(e);
        }
    }

    static Contract fromManifest(JSONObject manifest) {
        if (manifest == null || !"live".equals(manifest.opt("status"))
            || !Boolean.TRUE.equals(manifest.opt("initialContentComplete"))
            || !"loop".equals(manifest.opt("queuePolicy"))
            || !"speech".equals(manifest.opt("playbackMode"))) {
            return null;
        }
        JSONObject continuity = manifest.optJSONObject("motionContinuity");
        JSONArray segments = manifest.optJSONArray("segments");
        if (continuity == null || segments == null || segments.length() == 0 || asLong(continuity.opt("version")) != 1
            || !Boolean.TRUE.equals(continuity.opt("closedLoop"))) return null;
        Object rawRevision = continuity.opt("revision");
        if (!(rawRevision instanceof String) || !((String) rawRevision).matches("[0-9a-f]{64}")) return null;
        String revision = (String) rawRevision;
        JSONArray ids = continuity.optJSONArray("segmentIds");
        // segmentIds must list the segment ids in the same order as segments, one per segment.
        if (ids == null || ids.length() != segments.length()) return null;
        long totalFrames = asLong(continuity.opt("totalFrames"));
        // The upper bound keeps totalFrames * 40 below Long.MAX_VALUE.
        if (totalFrames <= 0 || totalFrames > Long.MAX_VALUE / 40L) return null;
        long totalMs = 0;
        Set<String> idSet = new HashSet<>();
        for (int i = 0; i < segments.length(); i++) {
            JSONObject segment = segments.optJSONObject(i);
            Object id = ids.opt(i);
            if (segment == null || !(id instanceof String) || ((String) id).isEmpty() || !id.equals(segment.opt("id")) || !idSet.add((String) id)) return null;
            long duration = asLong(segment.opt("durationMs"));
            if (duration <= 0 || totalMs > Long.MAX_VALUE - duration) return null;
            totalMs += duration;
        }
        // Each frame counts as 40 ms, with 80 ms of slack per segment. For example, 3 segments
        // totalling 12100 ms against 300 frames (12000 ms) differ by 100, within the 240 allowed.
        if (Math.abs(totalMs - totalFrames * 40L) > segments.length() * 80L) return null;
        return new Contract(revision, totalMs);
    }

    /**
     * Accepts only boxed integral types; doubles, strings and null become -1, which every caller's
     * range check rejects.
     */
    private static long asLong(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte ? ((Number) value).longValue() : -1;
    }

    static boolean shouldSeek(Contract contract, long[] durations, int activeIndex, long activePositionMs, int predictedIndex, long predictedPositionMs) {
        // Without a contract, a seek is needed whenever the segment differs or the in-segment
        // offset drifts past the tolerance.
        if (contract == null) return activeIndex != predictedIndex || Math.abs(activePositionMs - predictedPositionMs) > DRIFT_TOLERANCE_MS;
        long active = positionOf(durations, activeIndex, activePositionMs);
        long predicted = positionOf(durations, predictedIndex, predictedPositionMs);
        // An invalid position on either side always forces a seek.
        if (active < 0 || predicted < 0 || contract.durationMs <= 0) return true;
        long direct = Math.floorMod(active - predicted, contract.durationMs);
        // The distance is measured around the loop. With a 60000 ms loop, active 59000 and
        // predicted 1000, floorMod gives 58000 and the shorter way is 2000, which is within 3000,
        // so no seek.
        return Math.min(direct, contract.durationMs - direct) > DRIFT_TOLERANCE_MS;
    }

    /**
     * Converts a segment index plus offset to an absolute timeline position, or -1 if the index,
     * offset or any earlier duration is invalid. The offset may overrun its segment by up to 80
     * ms.
     */
    private static long positionOf(long[] durations, int index, long positionMs) {
        if (durations == null || index < 0 || index >= durations.length || positionMs < 0
            || positionMs > durations[index] + 80) return -1;
        long position = positionMs;
        for (int i = 0; i < index; i++) {
            long duration = durations[i];
            if (duration <= 0 || position > Long.MAX_VALUE - duration) return -1;
            position += duration;
        }
        return position;
    }

}
