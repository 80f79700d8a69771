package net.dratevik.livecanvas;

/** Save and recovery request fence for one native canvas editor. */
final class NativeCanvasSaveSession {
    /**
     * Tokens come from sequence and start at 1; 0 means refused. request 0 means nothing is in
     * flight.
     */
    private int sequence;
    private int request;
    private boolean recoveryRequired;
    private boolean recovering;
    private boolean pausedForExit;
    private boolean closed;

    boolean active() { return !closed; }
    boolean needsRecovery() { return recoveryRequired; }

    /** A newer write is blocked by an unresolved earlier failure. */
    boolean canPersist() {
        return !closed && !pausedForExit && !recoveryRequired && !recovering && request == 0;
    }

    void pauseForExit() { pausedForExit = true; }

    void resumeEditing() { pausedForExit = false; }

    int beginSave() {
        if (!canPersist()) return 0;
        request = ++sequence;
        return request;
    }

    boolean completeSave(int token) {
        // Rejected while recovering, so a save token can never complete a recovery.
        if (closed || recovering || token == 0 || token != request) return false;
        request = 0;
        return true;
    }

    void requireRecovery() {
        if (!closed) recoveryRequired = true;
    }

    int beginRecovery() {
        // Recovery only starts while no other request is in flight and the
        // editor is not paused for exit.
        if (closed || pausedForExit || recovering || request != 0) return 0;
        recovering = true;
        request = ++sequence;
        return request;
    }

    /**
     * A conflict result clears recoveryRequired; any other result leaves it set.
     */
    boolean completeRecovery(int token, boolean conflict) {
        if (closed || !recovering || token == 0 || token != request) return false;
        request = 0;
        recovering = false;
        recoveryRequired = !conflict;
        return true;
    }

    /**
     * Bumping sequence and clearing request make every outstanding token stale.
     */
    void close() {
        closed = true;
        request = 0;
        recovering = false;
        sequence++;
    }
}
