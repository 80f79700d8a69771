/*
 * Adds pull-to-refresh to a `ScrollView`. The scroll's touch listener feeds raw Y positions into
 * `Gesture`, which decides when a downward drag at the top becomes a pull, damps the distance, and
 * reports when the pull is armed. While a pull is active, `body` follows the finger, and a round
 * indicator in `shell` fades in, moves down and rotates. On release, everything animates back, and
 * an armed release posts `refresh`. `onDown` runs on every touch-down, even with motion disabled.
 * The listener consumes events only while a pull is in progress, so ordinary scrolling is
 * unaffected.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

final class NativePullRefresh {
    private final ScrollView scroll;
    private final View body;
    private final FrameLayout indicator;
    private final ImageView glyph;
    private final Runnable onDown;
    private final Runnable refresh;
    /**
     * Damped pull distance at which a release triggers a refresh; it is also the full-scale value
     * for the indicator's progress.
     */
    private final float threshold;
    private final Gesture gesture;

    NativePullRefresh(Activity activity, NativeUi ui, FrameLayout shell, ScrollView scroll,
                      View body, Runnable onDown, Runnable refresh) {
        this.scroll = scroll; this.body = body;
        this.onDown = onDown; this.refresh = refresh;
        threshold = ui.d(72);
        // Passes the platform touch slop so that small finger jitter at the top does not start a
        // pull.
        gesture = new Gesture(threshold,
                ViewConfiguration.get(activity).getScaledTouchSlop());
        indicator = new FrameLayout(activity);
        indicator.setBackground(ui.surface(0xFFFFFFFF, 22));
        indicator.setElevation(ui.d(4));
        glyph = new ImageView(activity);
        glyph.setImageDrawable(new StudioIcon("down", 0xFF1A8F60));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int pad = ui.d(11); glyph.setPadding(pad, pad, pad, pad);
        indicator.addView(glyph, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ui.d(44), ui.d(44), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = ui.d(6);
        // Starts fully transparent and `GONE`; the first move of a pull makes it visible.
        indicator.setAlpha(0f); indicator.setVisibility(View.GONE);
        shell.addView(indicator, params);
        // Replaces any touch listener already set on the scroll view.
        scroll.setOnTouchListener(this::touch);
    }

    private boolean touch(View view, MotionEvent event) {
        // With motion off, pull state is cleared and events are not consumed, so the scroll view
        // behaves normally apart from the `onDown` callback.
        if (!Motion.enabled()) {
            gesture.reset();
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) onDown.run();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown.run();
                gesture.down(event.getRawY());
                // The down event is not consumed, so the scroll view still receives it and can
                // scroll if no pull starts.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Captures the state before `move` so that the start of a pull and the moment of
                // arming can be detected as transitions.
                boolean wasPulling = gesture.pulling, wasArmed = gesture.armed;
                // A negative result means no pull, either because the drag did not start at scroll
                // position 0 or because it is still within the slop; the event then goes to the
                // scroll view.
                float distance = gesture.move(event.getRawY(), scroll.getScrollY() == 0);
                if (distance < 0f) return false;
                if (!wasPulling) indicator.setVisibility(View.VISIBLE);
                body.setTranslationY(distance);
                // Maps the distance onto 0 to 1. With a threshold of 72 and a distance of 36, this
                // gives alpha 0.5, an indicator offset of 19.8, and a glyph rotation of 90
                // degrees.
                float progress = Math.min(1f, distance / threshold);
                indicator.setAlpha(progress);
                indicator.setTranslationY(distance * 0.55f);
                glyph.setRotation(180f * progress);
                // The pulse fires once per pull, on the move that first reaches the threshold.
                if (gesture.armed && !wasArmed) Motion.pulse(indicator);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean pulling = gesture.pulling;
                // `pulling` is read before `end()` clears it; a cancel never refreshes.
                boolean shouldRefresh = gesture.end(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                // Without an active pull, the release belongs to the scroll view.
                if (!pulling) return false;
                reset(shouldRefresh);
                return true;
            default: return false;
        }
    }

    private void reset(boolean shouldRefresh) {
        gesture.reset();
        // `body` always slides back over 320 ms, whether or not a refresh follows.
        body.animate().translationY(0f).setDuration(320).setInterpolator(Motion.EMPHASIZED).start();
        if (shouldRefresh) {
            glyph.animate().rotationBy(360f).setDuration(320).setInterpolator(Motion.EASE).start();
            indicator.animate().alpha(0f).translationY(0f).setStartDelay(160).setDuration(220)
                    .withEndAction(() -> indicator.setVisibility(View.GONE)).start();
            // `refresh` runs 180 ms after release, on the indicator's handler, while the indicator
            // is still fading out (its fade starts at 160 ms and lasts 220 ms).
            indicator.postDelayed(refresh, 180);
        } else {
            // The explicit zero start delay clears the 160 ms delay that a previous refresh set on
            // the same view animator.
            indicator.animate().alpha(0f).translationY(0f).setStartDelay(0).setDuration(120)
                    .withEndAction(() -> indicator.setVisibility(View.GONE)).start();
        }
    }

    /**
     * View-free state machine: `tracking` after a down event, `pulling` once the drag qualifies,
     * and `armed` while the damped distance is at or beyond the threshold.
     */
    static final class Gesture {
        private final float threshold, slop;
        private boolean tracking;
        boolean pulling, armed;
        private float downY;

        Gesture(float threshold, float slop) { this.threshold = threshold; this.slop = slop; }
        void down(float y) { reset(); tracking = true; downY = y; }
        float move(float y, boolean atTop) {
            if (!tracking) return -1f;
            if (!pulling) {
                // A pull starts only at the top of the list and only after a downward travel of
                // more than twice the slop.
                if (!atTop || y - downY <= slop * 2f) return -1f;
                // Rebases the origin so that the raw distance at the start of a pull is exactly
                // twice the slop, however far the finger moved before the list reached the top.
                pulling = true; downY = y - slop * 2f;
            }
            // Moving back above the rebased origin clamps to 0 instead of going negative.
            float distance = Math.max(0f, y - downY);
            // Damps the distance as 1.4·T·(1 − e^(−d/1.6T)), which approaches 1.4·T. With T = 72,
            // a raw 72 gives about 46.8, so a raw drag of about 144 is needed to arm.
            distance = (float) (threshold * 1.4 * (1 - Math.exp(-distance / (threshold * 1.6))));
            armed = distance >= threshold;
            return distance;
        }
        boolean end(boolean cancelled) {
            // A refresh needs a full tracked, pulled and armed sequence that ends without a
            // cancel; all state is cleared either way.
            boolean refresh = tracking && pulling && armed && !cancelled;
            reset(); return refresh;
        }
        void reset() { tracking = pulling = armed = false; }
    }
}
