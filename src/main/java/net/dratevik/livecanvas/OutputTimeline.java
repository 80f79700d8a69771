/*
 * Derives and checks the HTTPS manifest and media addresses for an output, and maps a playback
 * position onto a list of segment durations.
 */
package net.dratevik.livecanvas;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Pattern;

public final class OutputTimeline {
    private OutputTimeline() {}

    public static String manifest(String base) {
        URI value = URI.create(base);
        if (!"https".equals(value.getScheme()) || value.getHost() == null
                || value.getUserInfo() != null
                || !value.getRawPath().matches("/output/[A-Za-z0-9_-]+/?")) {
            throw new IllegalArgumentException("Invalid output");
        }
        // Path "/output/ab_1/" with query "t=1" becomes "/output/ab_1/manifest?t=1"; any fragment
        // is dropped.
        return value.getScheme() + "://" + value.getRawAuthority()
                + value.getRawPath().replaceFirst("/$", "") + "/manifest"
                + (value.getRawQuery() != null ? "?" + value.getRawQuery() : "");
    }

    public static String media(String manifest, String reference) {
        URI base = URI.create(manifest);
        URI value = base.resolve(reference);
        // A relative "segments/3" resolves beside manifest; the path must then be that directory
        // plus /segments/<digits> or /safe-idle, quoted so it matches literally.
        if (!"https".equals(value.getScheme())
                || !Objects.equals(base.getRawAuthority(), value.getRawAuthority())
                || value.getUserInfo() != null
                || !value.getRawPath().matches(Pattern.quote(base.getRawPath()
                .replaceFirst("/manifest$", "")) + "/(?:segments/[0-9]+|safe-idle)")) {
            throw new IllegalArgumentException("Invalid media");
        }
        return value.toString();
    }

    /**
     * Durations under 1 count as 1: {4000, 0, 3000} at 4500 leaves 500, then 499, giving {2, 499};
     * past the end it gives {length, 0}.
     */
    public static long[] locate(long[] durations, long position) {
        long offset = Math.max(0, position);
        for (int index = 0; index < durations.length; index++) {
            long duration = Math.max(1, durations[index]);
            if (offset < duration) return new long[]{index, offset};
            offset -= duration;
        }
        return new long[]{durations.length, 0};
    }
}
