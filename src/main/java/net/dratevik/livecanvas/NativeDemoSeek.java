/*
 * Allows at most one seek at a time: begin clamps the target index and remembers whether playback
 * was running, complete returns that flag once, and close makes both reject every later call.
 */
package net.dratevik.livecanvas;

final class NativeDemoSeek {
    private boolean pending;
    private boolean resume;
    private boolean closed;

    int begin(int requested, int itemCount, boolean currentlyPlaying) {
        if (closed || pending) return -1;
        pending = true;
        resume = currentlyPlaying;
        // Clamps into 0..itemCount-1, e.g. requested 10 with 4 items gives 3, and any request with
        // 0 items gives 0.
        return Math.min(Math.max(0, requested), Math.max(0, itemCount - 1));
    }

    boolean pending() {
        return pending;
    }

    boolean complete() {
        if (closed || !pending) return false;
        boolean shouldResume = resume;
        pending = false;
        resume = false;
        return shouldResume;
    }

    void close() {
        closed = true;
        pending = false;
        resume = false;
    }
}
