/*
 * Tracks the live output phase and at most one in-flight observation request. Once the phase
 * becomes ended, stopped or failed it is frozen and observing stops. Observation tokens count up
 * from 1, and 0 means "none".
 */
package net.dratevik.livecanvas;

final class NativeLiveOutputState {
    /**
     * volatile so phase() and isTerminal() can read it without taking the lock.
     */
    private volatile String phase = "";
    private boolean observing;
    private long observationGeneration;
    private long pendingObservation;
    private long observationSequence;

    String phase() {
        return phase;
    }

    synchronized boolean update(String nextPhase) {
        // A terminal phase is sticky: later updates are rejected and return false.
        if (isTerminal()) return false;
        phase = nextPhase == null ? "" : nextPhase;
        // Reaching a terminal phase stops observing at once, which also bumps the generation and
        // drops any pending token.
        if (isTerminal()) stopObserving();
        return true;
    }

    boolean isTerminal() {
        return "ended".equals(phase) || "stopped".equals(phase) || "failed".equals(phase);
    }

    boolean canReconnect() {
        return !isTerminal();
    }

    synchronized void startObserving() {
        // Bumping the generation lets callers drop results from an earlier observation round by
        // comparing observationGeneration().
        observationGeneration++;
        pendingObservation = 0;
        observing = !isTerminal();
    }

    synchronized void stopObserving() {
        observationGeneration++;
        pendingObservation = 0;
        observing = false;
    }

    synchronized long observationGeneration() {
        return observationGeneration;
    }

    synchronized boolean observing() {
        return observing && !isTerminal();
    }

    synchronized void cancelObservation() {
        // Keeps observing on and only frees the slot, so beginObservation can issue a new token.
        pendingObservation = 0;
    }

    synchronized long beginObservation() {
        if (!observing() || pendingObservation != 0) return 0;
        pendingObservation = ++observationSequence;
        return pendingObservation;
    }

    synchronized boolean completeObservation(long request) {
        if (!observing() || request == 0 || pendingObservation != request) return false;
        pendingObservation = 0;
        return true;
    }
}
