/*
 * Keeps, for each tab id, the last current item, a back stack and a scroll offset, so a tab can
 * later be restored. Snapshots copy the deque when stored and again when restored, so changes made
 * by the caller never alter what is kept.
 */
package net.dratevik.livecanvas;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

final class NativeTabHistory<T> {
    private final Map<String, Snapshot<T>> tabs = new HashMap<>();
    void remember(String tabId, T current, ArrayDeque<T> back, int scrollY) {
        // A null current records nothing and leaves any earlier snapshot for that tab in place.
        if (current != null) tabs.put(tabId, new Snapshot<>(current, back, scrollY));
    }
    Snapshot<T> restore(String tabId) {
        Snapshot<T> snapshot = tabs.get(tabId);
        return snapshot == null
                ? null
                : new Snapshot<>(snapshot.current, snapshot.history, snapshot.scrollY);
    }
    void reset(String tabId) { tabs.remove(tabId); }
    void clear() { tabs.clear(); }
    static final class Snapshot<T> {
        final T current;
        final ArrayDeque<T> history;
        final int scrollY;
        Snapshot(T current, ArrayDeque<T> history, int scrollY) {
            this.current = current; this.history = new ArrayDeque<>(history);
            // Negative offsets are clamped to zero, so -30 is stored as 0.
            this.scrollY = Math.max(0, scrollY);
        }
    }
}
