/*
 * Remembers where the user was when a login interrupts navigation: the tab, page, back stack,
 * scroll offset and pending action. take() can then resume that place once. Only the first begin
 * before a take or clear is kept.
 */
package net.dratevik.livecanvas;

import java.util.ArrayDeque;

final class NativeLoginContinuation<T> {
    private Destination<T> pending;

    void begin(
            String tab,
            T page,
            ArrayDeque<T> history,
            int scrollY,
            T action
    ) {
        // Later begin calls are ignored while one is pending, so the earliest destination wins.
        if (pending == null) {
            pending = new Destination<>(tab, page, history, scrollY, action);
        }
    }

    Destination<T> take() {
        Destination<T> destination = pending;
        // take is one-shot: it returns null when nothing is pending and empties the slot.
        pending = null;
        return destination;
    }

    void clear() {
        pending = null;
    }

    static final class Destination<T> {
        final String tab;
        final T page;
        final ArrayDeque<T> history;
        final int scrollY;
        final T action;

        Destination(
                String tab,
                T page,
                ArrayDeque<T> history,
                int scrollY,
                T action
        ) {
            this.tab = tab;
            this.page = page;
            // The history is copied into a new deque, so later changes to the caller's deque do
            // not alter it; a null history throws. A negative scroll offset is clamped to 0.
            this.history = new ArrayDeque<>(history);
            this.scrollY = Math.max(0, scrollY);
            this.action = action;
        }
    }
}
