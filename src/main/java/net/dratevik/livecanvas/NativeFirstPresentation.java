/*
 * Gates the reveal of a scene's first frame on an (epoch, generation) pair that only moves
 * forward. beginScene switches to a newer pair; framePresented for surface-backed scenes or
 * reuseWorkerFrame otherwise records a frame only for the current active pair; readyToReveal and
 * markRevealed then allow one reveal. terminal rejects every later call.
 */
package net.dratevik.livecanvas;

final class NativeFirstPresentation {
    private int epoch = -1;
    private int sceneGeneration = -1;
    private boolean requiresSurface;
    private boolean active;
    private boolean framePresented;
    private boolean revealed;
    private boolean terminal;

    /**
     * (3,0) after (2,5) starts a scene and (2,4) is rejected; repeating (2,5) returns true only
     * while active with the same surface mode, and resets nothing.
     */
    boolean beginScene(int nextEpoch, int nextGeneration, boolean surfaceBacked) {
        if (terminal || nextEpoch < 0 || nextGeneration < 0) return false;
        if (nextEpoch < epoch || nextEpoch == epoch && nextGeneration < sceneGeneration) {
            return false;
        }
        if (nextEpoch == epoch && nextGeneration == sceneGeneration) {
            return active && requiresSurface == surfaceBacked;
        }
        epoch = nextEpoch;
        sceneGeneration = nextGeneration;
        requiresSurface = surfaceBacked;
        framePresented = false;
        active = true;
        return true;
    }

    boolean framePresented(int frameEpoch, int frameGeneration) {
        if (!current(frameEpoch, frameGeneration) || !requiresSurface) return false;
        framePresented = true;
        return true;
    }

    boolean reuseWorkerFrame(int frameEpoch, int frameGeneration) {
        if (!current(frameEpoch, frameGeneration) || requiresSurface) return false;
        framePresented = true;
        return true;
    }

    boolean readyToReveal(int frameEpoch, int frameGeneration, boolean surfaceValid,
            boolean launchSettled, boolean visible, boolean reversing) {
        return !revealed
                && current(frameEpoch, frameGeneration)
                && framePresented
                && surfaceValid
                && launchSettled
                && visible
                && !reversing;
    }

    /**
     * revealed is never cleared, so the reveal happens at most once per instance, across scenes.
     */
    boolean markRevealed(int frameEpoch, int frameGeneration) {
        if (revealed || !current(frameEpoch, frameGeneration) || !framePresented) return false;
        revealed = true;
        return true;
    }

    boolean hasRevealed() { return revealed; }

    void stopGeneration() {
        active = false;
        framePresented = false;
    }

    void terminal() {
        terminal = true;
        stopGeneration();
    }

    private boolean current(int frameEpoch, int frameGeneration) {
        // Requires active, so after stopGeneration frames for the same pair are rejected until
        // beginScene moves to a newer pair.
        return !terminal && active && frameEpoch == epoch
                && frameGeneration == sceneGeneration;
    }
}
