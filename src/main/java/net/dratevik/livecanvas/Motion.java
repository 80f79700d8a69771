/*
 * Shared view-animation helpers: press feedback, staggered entrances, pops, fades, a number
 * count-up, layout transitions, a drag-to-dismiss sheet, page entrances and a bitmap snapshot that
 * carries a container's old pixels out while new content arrives. The duration and interpolator
 * constants give every helper the same timing vocabulary. Most helpers first consult enabled() and
 * either return or jump straight to the final state when system animations are off. A Snapshot
 * must be taken before the host's contents change and released after, because it draws whatever
 * the host shows at take time.
 */
package net.dratevik.livecanvas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.text.DecimalFormat;

final class Motion {
    /**
     * Durations in milliseconds: QUICK for presses and exits, BASE for settling and fades, SLOW
     * for entrances and page moves.
     */
    static final long BASE = 220L;
    static final long QUICK = 120L;
    static final long SLOW = 320;
    /**
     * Cubic Bézier curves through the given control points: EASE decelerates smoothly, EMPHASIZED
     * rises steeply then settles, LEAVE starts slowly and accelerates for exits, and SPRING
     * overshoots its target before coming back.
     */
    static final Interpolator EASE = new PathInterpolator(0.2f, 0f, 0f, 1f);
    static final Interpolator EMPHASIZED = new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    static final Interpolator LEAVE = new PathInterpolator(0.3f, 0f, 0.8f, 0.15f);
    static final Interpolator SPRING = new OvershootInterpolator(1.8f);

    /**
     * Reflects the system-wide animator setting, so turning animations off in system settings
     * makes the helpers below skip their motion.
     */
    static boolean enabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Converts dp to pixels with the screen density, e.g. 14dp at density 3 gives 42px.
     */
    private static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }

    static void press(View view) {
        press(view, 0.96f);
    }

    /**
     * Replaces any touch listener on the view with one that shrinks it on DOWN and springs it back
     * on UP, CANCEL or a long drift. Every branch returns false, so the view's own click and
     * long-press handling still receives the events.
     */
    static void press(View view, float minimumScale) {
        // Kept across listener calls so later MOVE events can measure drift from the DOWN
        // position.
        float[] down = new float[2];
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener((target, event) -> {
            if (!enabled()) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    down[0] = event.getX();
                    down[1] = event.getY();
                    target.animate().cancel();
                    target.animate().scaleX(minimumScale).scaleY(minimumScale)
                            .setDuration(QUICK).setInterpolator(EASE).start();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    // The threshold is three touch slops, e.g. an 8px slop lets the finger move
                    // 24px before the press visually releases; each later MOVE beyond it calls
                    // release again.
                    if (Math.abs(event.getX() - down[0]) > slop * 3
                            || Math.abs(event.getY() - down[1]) > slop * 3) {
                        release(target);
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    release(target);
                    return false;
                default:
                    return false;
            }
        });
    }

    /**
     * Cancelling first stops a running shrink so the spring-back starts from the current scale; a
     * view already at full size is left untouched.
     */
    private static void release(View target) {
        target.animate().cancel();
        if (target.getScaleX() == 1f && target.getScaleY() == 1f) {
            return;
        }
        target.animate().scaleX(1f).scaleY(1f).setDuration(BASE)
                .setInterpolator(SPRING).start();
    }

    /**
     * Fades the view up from 14dp below. index staggers list items by 32ms each and is capped at
     * 8, so item 3 waits 96ms and any item past the eighth waits 256ms.
     */
    static void enter(View view, int index) {
        if (!enabled()) {
            return;
        }
        view.setAlpha(0f);
        view.setTranslationY(dp(view, 14));
        view.animate().cancel();
        view.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(index, 8) * 32L)
                .setDuration(SLOW).setInterpolator(EMPHASIZED).start();
    }

    static void pop(View view) {
        pop(view, 0);
    }

    /**
     * Springs the view from 70% size and fully transparent to full size; the overshoot makes it
     * briefly exceed full size before settling.
     */
    static void pop(View view, long delay) {
        if (!enabled()) {
            return;
        }
        view.setScaleX(0.7f);
        view.setScaleY(0.7f);
        view.setAlpha(0f);
        view.animate().scaleX(1f).scaleY(1f).alpha(1f).setStartDelay(delay)
                .setDuration(SLOW).setInterpolator(SPRING).start();
    }

    /** A single confirmation breath; never a loop. */
    static void pulse(View view) {
        if (!enabled()) {
            return;
        }
        // Resetting to 1 keeps repeated calls from growing the view past 1.03, and the explicit
        // zero delay clears any start delay left on the view's animator by an earlier call such as
        // enter.
        view.setScaleX(1f);
        view.setScaleY(1f);
        // Two stages: a quick grow to 1.03, then the end action springs back to 1 with BASE
        // duration.
        view.animate().scaleX(1.03f).scaleY(1.03f).setStartDelay(0).setDuration(QUICK)
                .setInterpolator(EASE).withEndAction(() ->
                        view.animate().scaleX(1f).scaleY(1f).setDuration(BASE)
                                .setInterpolator(SPRING).start()).start();
    }

    /**
     * A positive fromDp starts the view to the right of its place and a negative one to the left;
     * it fades in while sliding to zero.
     */
    static void slideIn(View view, float fromDp, long delay) {
        if (!enabled()) {
            return;
        }
        view.setAlpha(0f);
        view.setTranslationX(dp(view, fromDp));
        view.animate().cancel();
        view.animate().alpha(1f).translationX(0f).setStartDelay(delay)
                .setDuration(SLOW).setInterpolator(EMPHASIZED).start();
    }

    /**
     * With animations off the view still ends visible at full opacity, so callers get the same end
     * state either way.
     */
    static void fadeIn(View view) {
        if (!enabled()) {
            view.setAlpha(1f);
            view.setVisibility(View.VISIBLE);
            return;
        }
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().cancel();
        view.animate().alpha(1f).setDuration(BASE).setInterpolator(EASE).start();
    }

    /**
     * Hides the view and then runs end, which may be null. A view that is not VISIBLE, or disabled
     * animations, skip the fade and call end at once.
     */
    static void fadeOut(View view, Runnable end) {
        if (!enabled() || view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            if (end != null) {
                end.run();
            }
            return;
        }
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(QUICK).setInterpolator(LEAVE)
                .withEndAction(() -> {
                    view.setVisibility(View.GONE);
                    // Alpha is restored after hiding so a later plain setVisibility(VISIBLE) shows
                    // the view opaque.
                    view.setAlpha(1f);
                    if (end != null) {
                        end.run();
                    }
                }).start();
    }

    /** Restrained count-up for a displayed numeric metric. */
    static void countUp(TextView target, double amount, DecimalFormat format) {
        // Zero or negative amounts and disabled animations show the final text immediately.
        // Otherwise each frame formats amount times progress, e.g. 1200 at progress 0.5 shows
        // format(600).
        if (!enabled() || amount <= 0) {
            target.setText(format.format(amount));
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(650);
        animator.setInterpolator(EMPHASIZED);
        animator.addUpdateListener(a -> {
            float progress = (float) a.getAnimatedValue();
            target.setText(format.format(amount * progress));
        });
        // onAnimationEnd also fires on cancel, so the exact final amount is always written at the
        // end.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                target.setText(format.format(amount));
            }
        });
        animator.start();
    }

    /**
     * Replaces the group's layout transition. CHANGING is enabled so resizes of children also
     * animate, and the start delays are zeroed so appearing items and shifting siblings move
     * together instead of waiting on each other's phase.
     */
    static void animateLayout(ViewGroup group) {
        if (!enabled()) {
            return;
        }
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.CHANGING);
        transition.setDuration(BASE);
        transition.setInterpolator(LayoutTransition.CHANGING, EASE);
        transition.setInterpolator(LayoutTransition.APPEARING, EASE);
        transition.setInterpolator(LayoutTransition.DISAPPEARING, LEAVE);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        group.setLayoutTransition(transition);
    }

    /** Applies the rising sheet window animation to a dialog. */
    static void sheet(Dialog dialog) {
        // Dialogs without a window are left unchanged.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setWindowAnimations(R.style.SheetAnimation);
        }
    }

    /**
     * The listener consumes every event. A gesture that ends with UP without passing the touch
     * slop is forwarded as performClick.
     */
    static void dragToDismiss(View touchTarget, View sheet, Runnable dismiss) {
        // state[0] is the raw Y at DOWN and state[1] the sheet's translation then, so a drag that
        // begins mid-animation continues from where the sheet was. Raw screen coordinates keep the
        // delta stable even if the touch target moves with the sheet.
        float[] state = new float[2];
        boolean[] dragging = new boolean[1];
        int slop = ViewConfiguration.get(touchTarget.getContext()).getScaledTouchSlop();
        touchTarget.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    state[0] = event.getRawY();
                    sheet.animate().cancel();
                    state[1] = sheet.getTranslationY();
                    dragging[0] = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float delta = event.getRawY() - state[0];
                    // Once the slop is passed the gesture stays a drag until it ends, even if the
                    // finger returns near its start.
                    if (!dragging[0] && Math.abs(delta) > slop) {
                        dragging[0] = true;
                    }
                    if (dragging[0]) {
                        // Clamped at 0 so the sheet cannot be pulled above its resting position.
                        sheet.setTranslationY(Math.max(0f, state[1] + delta));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (!dragging[0]) {
                        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                            view.performClick();
                        }
                        return true;
                    }
                    // The max with 1 avoids a zero height before layout. A sheet of 600px dragged
                    // 250px past the one-third mark (200px) slides off and dismisses on UP; one
                    // dragged 150px, or any CANCEL, springs back to 0.
                    float height = Math.max(1, sheet.getHeight());
                    if (sheet.getTranslationY() > height / 3f
                            && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        sheet.animate().translationY(height).setDuration(BASE)
                                .setInterpolator(LEAVE).withEndAction(() -> {
                                    dismiss.run();
                                    // The translation is reset after dismiss so a reused sheet
                                    // shows at rest next time.
                                    sheet.setTranslationY(0f);
                                }).start();
                    } else {
                        sheet.animate().translationY(0f).setDuration(SLOW)
                                .setInterpolator(SPRING).start();
                    }
                    return true;
                default:
                    return true;
            }
        });
    }

    /** Slides a page in from the direction of travel, or rises it when the direction is 0. */
    static void pageIn(View page, int direction) {
        // The sign of direction picks the side, e.g. +1 starts 28dp to the right and -1 28dp to
        // the left; 0 instead rises from 10dp below with the shorter BASE duration.
        if (!enabled()) {
            return;
        }
        page.animate().cancel();
        page.setAlpha(0f);
        page.setTranslationX(direction == 0 ? 0f : dp(page, 28) * direction);
        page.setTranslationY(direction == 0 ? dp(page, 10) : 0f);
        page.animate().alpha(1f).translationX(0f).translationY(0f)
                .setDuration(direction == 0 ? BASE : SLOW)
                .setInterpolator(EMPHASIZED).start();
    }

    /**
     * Pixels of the old container are drawn into a bitmap and animated out
     * in the host's overlay.
     */
    static final class Snapshot {
        /**
         * The container whose overlay shows the old pixels, and the drawable holding those pixels.
         */
        private final ViewGroup host;
        private final BitmapDrawable drawable;

        private Snapshot(ViewGroup host, BitmapDrawable drawable) {
            this.host = host;
            this.drawable = drawable;
        }

        /**
         * Returns null when animations are off, the host has no size yet, it isn't attached, or
         * capture fails; callers treat null as no exit animation.
         */
        static Snapshot take(ViewGroup host) {
            if (!enabled() || host.getWidth() <= 0 || host.getHeight() <= 0
                    || !host.isAttachedToWindow()) {
                return null;
            }
            try {
                // RGB_565 uses two bytes per pixel instead of four but has no alpha channel, so
                // the captured image is opaque.
                Bitmap bitmap = Bitmap.createBitmap(host.getWidth(), host.getHeight(),
                        Bitmap.Config.RGB_565);
                // Renders what the host currently shows, which is why this must run before its
                // contents are replaced.
                host.draw(new Canvas(bitmap));
                BitmapDrawable drawable =
                        new BitmapDrawable(host.getResources(), bitmap);
                drawable.setBounds(0, 0, host.getWidth(), host.getHeight());
                return new Snapshot(host, drawable);
            } catch (Throwable failure) {
                return null;
            }
        }

        /**
         * Adds the snapshot over the host and fades it out while sliding against the travel
         * direction: direction 1 at density 2 moves it 72px to the left, direction 0 only fades.
         * It is meant to be called once per snapshot, since the end listener recycles the bitmap.
         */
        void release(int direction) {
            host.getOverlay().add(drawable);
            int distance = Math.round(dp(host, direction == 0 ? 0f : 36f))
                    * direction * -1;
            int width = host.getWidth();
            int height = host.getHeight();
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(direction == 0 ? BASE : SLOW);
            animator.setInterpolator(direction == 0 ? EASE : EMPHASIZED);
            animator.addUpdateListener(item -> {
                float progress = (float) item.getAnimatedValue();
                // Alpha falls from 255 to 0, e.g. progress 0.25 gives round(191.25) = 191.
                drawable.setAlpha(Math.round(255f * (1f - progress)));
                int offset = Math.round(distance * progress);
                // Only the horizontal position shifts; width and height keep the captured size.
                drawable.setBounds(offset, 0, offset + width, height);
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    host.getOverlay().remove(drawable);
                    drawable.getBitmap().recycle();
                }
            });
            animator.start();
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private Motion() {
    }
}
