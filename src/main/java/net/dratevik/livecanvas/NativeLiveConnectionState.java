/*
 * Tracks one live-connection generation with every method synchronized on the instance. For each
 * generation it allows at most one outstanding read and one output-attach attempt at a time. Each
 * result is checked against the current generation and the active flag, so results from an earlier
 * start, or arriving after stop, are rejected. Call start(generation) first. Reads then run as
 * beginRead/completeRead pairs, and output as beginOutput/completeOutput until an attach succeeds.
 */
package net.dratevik.livecanvas;

final class NativeLiveConnectionState {
    /**
     * -1 means start has not been called yet.
     */
    private int generation = -1;
    private boolean active;
    /**
     * Never reset, so read tokens stay unique across generations; 0 is kept to mean "no request".
     */
    private long sequence;
    private long pendingRead;
    private int attachedGeneration = -1;
    private boolean pendingOutput;

    synchronized void start(int nextGeneration) {
        generation = nextGeneration;
        active = true;
        pendingRead = 0;
        pendingOutput = false;
        // A new generation starts unattached, so output must be attached again.
        attachedGeneration = -1;
    }

    synchronized void stop() {
        active = false;
        pendingRead = 0;
        pendingOutput = false;
    }

    synchronized long beginRead(int expectedGeneration) {
        if (!active
                || generation != expectedGeneration
                || pendingRead != 0
                || pendingOutput) {
            // Returns 0 to refuse; a read is also refused while an output attach is in progress.
            return 0;
        }
        pendingRead = ++sequence;
        return pendingRead;
    }

    synchronized boolean completeRead(int expectedGeneration, long request) {
        if (active
                && generation == expectedGeneration
                && request != 0
                && pendingRead == request) {
            pendingRead = 0;
            return true;
        }
        return false;
    }

    synchronized boolean needsOutput(int expectedGeneration) {
        return active
                && generation == expectedGeneration
                && attachedGeneration != expectedGeneration
                && !pendingOutput;
    }

    synchronized boolean recoverFromObservation(int expectedGeneration, String status) {
        // A ready, live or paused observation starts a re-attach only if this generation still
        // lacks attached output.
        return ("ready".equals(status) || "live".equals(status) || "paused".equals(status))
                && needsOutput(expectedGeneration);
    }

    synchronized boolean beginOutput(int expectedGeneration) {
        if (!needsOutput(expectedGeneration)) return false;
        pendingOutput = true;
        return true;
    }

    synchronized boolean completeOutput(int completedGeneration, boolean attached) {
        if (!active || generation != completedGeneration || !pendingOutput) return false;
        pendingOutput = false;
        // A failed attach still clears the pending flag, so needsOutput becomes true again and a
        // retry can begin.
        if (attached) attachedGeneration = completedGeneration;
        return true;
    }

    synchronized boolean hasOutput(int expectedGeneration) {
        return active && generation == expectedGeneration
                && attachedGeneration == expectedGeneration;
    }
}
