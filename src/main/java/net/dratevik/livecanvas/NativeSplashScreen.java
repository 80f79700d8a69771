/*
 * Covers the activity's content view with a full-screen launch overlay: a drawn backdrop, a brand
 * mark and name, an illustration, a tagline and three pulsing dots. The constructor builds and
 * attaches everything at once and schedules an automatic dismiss after MAX_VISIBLE_MS. The caller
 * signals readiness through ready(). When motion is enabled, ready() keeps the overlay up until
 * MIN_VISIBLE_MS have passed since construction. dismiss then fades the overlay out, and dispose
 * detaches it. The closing flag and the shared main-thread handler stop these steps from running
 * twice or firing after the overlay is gone.
 */
package net.dratevik.livecanvas;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

final class NativeSplashScreen {
    /**
     * Lower bound, applied by ready() only when motion is enabled.
     */
    private static final long MIN_VISIBLE_MS = 850L;
    /**
     * Upper bound: the constructor schedules dismiss at this delay whether or not ready() is ever
     * called.
     */
    private static final long MAX_VISIBLE_MS = 1500L;

    private final Activity activity;
    private final NativeUi ui;
    private final FrameLayout host;
    private final FrameLayout overlay;
    private final LinearLayout brand;
    private final ImageView illustration;
    private final TextView tagline;
    private final LinearLayout dots;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ObjectAnimator> pulses = new ArrayList<>();
    /**
     * Captured when the instance is created, so the minimum visible time is measured from
     * construction, not from the first frame.
     */
    private final long shownAt = SystemClock.uptimeMillis();
    private int laidOutWidth;
    private int laidOutHeight;
    /**
     * Set once by dismiss; after that, ready, dismiss and a pending enter do nothing.
     */
    private boolean closing;

    static NativeSplashScreen show(Activity activity) {
        return new NativeSplashScreen(activity);
    }

    private NativeSplashScreen(Activity activity) {
        this.activity = activity;
        this.ui = new NativeUi(activity);
        host = activity.findViewById(android.R.id.content);

        overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0xFFFBFCFA);
        // Being clickable, the overlay consumes touches, so the content underneath cannot be
        // tapped while it is shown.
        overlay.setClickable(true);
        overlay.setContentDescription("正在打开 AI播小助");
        overlay.addView(new Backdrop(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        brand = ui.column();
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView mark = new ImageView(activity);
        mark.setImageDrawable(new BrandMark());
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        brand.addView(mark, new LinearLayout.LayoutParams(ui.d(62), ui.d(62)));
        ui.space(brand, 16);
        TextView name = ui.text("AI播小助", 29, 0xFF1F2D27, true);
        name.setGravity(Gravity.CENTER);
        brand.addView(name);
        overlay.addView(brand);

        illustration = new ImageView(activity);
        illustration.setImageResource(R.drawable.splash_illustration);
        illustration.setScaleType(ImageView.ScaleType.FIT_CENTER);
        illustration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlay.addView(illustration);

        tagline = ui.text("让每一场直播，轻松开始", 18, 0xFF1F2D27, true);
        tagline.setGravity(Gravity.CENTER);
        overlay.addView(tagline);

        dots = ui.row();
        dots.setGravity(Gravity.CENTER);
        for (int index = 0; index < 3; index++) {
            View dot = new View(activity);
            dot.setBackground(ui.surface(0xFF1A8F60, 8));
            // Starting alphas rise 0.32, 0.59 and 0.86 from left to right, which leaves a fixed
            // gradient when motion is off.
            dot.setAlpha(0.32f + index * 0.27f);
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ui.d(8), ui.d(8));
            if (index > 0) params.leftMargin = ui.d(8);
            dots.addView(dot, params);
        }
        dots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlay.addView(dots);

        overlay.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            // setLayoutParams in place() requests another layout pass, and skipping an unchanged
            // size stops that from looping. Positions are fractions of the overlay height; at 2000
            // px high, for example, the illustration's top sits at 630 px and it is 900 px tall.
            if (width == laidOutWidth && height == laidOutHeight) return;
            laidOutWidth = width;
            laidOutHeight = height;
            place(brand, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Math.round(height * 0.115f));
            place(illustration, Math.round(width * 0.86f), Math.round(height * 0.45f),
                    Math.round(height * 0.315f));
            place(tagline, FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Math.round(height * 0.815f));
            place(dots, FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Math.round(height * 0.905f));
        });

        host.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Posted so that the entrance starts after the overlay is attached; with motion off, the
        // children simply stay in their resting state.
        if (Motion.enabled()) overlay.post(this::enter);
        // Dismisses the overlay even if ready() never arrives.
        handler.postDelayed(this::dismiss, MAX_VISIBLE_MS);
    }

    private void place(View view, int width, int height, int top) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    private void enter() {
        // The posted call may run after dismiss or after removal, and then it starts no
        // animations.
        if (closing || overlay.getParent() == null) return;
        brand.setAlpha(0);
        brand.setTranslationY(ui.d(14));
        brand.animate().alpha(1).translationY(0).setDuration(360)
                .setInterpolator(Motion.EASE).start();

        illustration.setAlpha(0);
        illustration.setTranslationY(ui.d(30));
        illustration.setScaleX(0.94f);
        illustration.setScaleY(0.94f);
        illustration.animate().alpha(1).translationY(0).scaleX(1).scaleY(1)
                .setStartDelay(120).setDuration(540)
                .setInterpolator(Motion.EMPHASIZED).start();

        tagline.setAlpha(0);
        tagline.animate().alpha(1).setStartDelay(420).setDuration(330)
                .setInterpolator(Motion.EASE).start();

        dots.setAlpha(0);
        dots.animate().alpha(1).setStartDelay(510).setDuration(300).start();
        // Pulses start at 530, 650 and 770 ms and repeat forever, fading each dot between 0.25 and
        // 1 over 600 ms. They are kept in a list so that dismiss and dispose can cancel them.
        for (int index = 0; index < dots.getChildCount(); index++) {
            ObjectAnimator pulse =
                    ObjectAnimator.ofFloat(dots.getChildAt(index), View.ALPHA, 0.25f, 1f);
            pulse.setStartDelay(530 + index * 120L);
            pulse.setDuration(600);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            pulse.start();
            pulses.add(pulse);
        }
    }

    void ready() {
        if (closing) return;
        // For example, ready at 300 ms after construction waits another 550 ms, while ready at
        // 1000 ms dismisses at once; with motion off there is no wait.
        long remaining = Motion.enabled()
                ? Math.max(0, MIN_VISIBLE_MS - (SystemClock.uptimeMillis() - shownAt))
                : 0;
        // The MAX_VISIBLE_MS dismiss stays pending, and whichever call runs first sets closing and
        // clears the other.
        handler.postDelayed(this::dismiss, remaining);
    }

    void dismiss() {
        if (closing) return;
        closing = true;
        // Clears both pending dismiss calls, and any other message on this handler, before the
        // fade.
        handler.removeCallbacksAndMessages(null);
        for (ObjectAnimator pulse : pulses) pulse.cancel();
        pulses.clear();
        if (!Motion.enabled()) {
            dispose();
            return;
        }
        // dispose runs when the 180 ms fade ends; with motion off it is called directly instead.
        overlay.animate().alpha(0).setDuration(180).setInterpolator(Motion.LEAVE)
                .withEndAction(this::dispose).start();
    }

    /**
     * Can also be called on its own; it repeats the cleanup in dismiss, so a direct call still
     * leaves no timers or pulses running.
     */
    void dispose() {
        handler.removeCallbacksAndMessages(null);
        for (ObjectAnimator pulse : pulses) pulse.cancel();
        pulses.clear();
        overlay.animate().cancel();
        ViewParent parent = overlay.getParent();
        // Removes the overlay only while it is still a child of the content view, so a second call
        // finds no such parent and does nothing.
        if (parent == host) host.removeView(overlay);
    }

    /**
     * Paints the overlay background in onDraw from the view's current size, so it rescales with
     * the view.
     */
    private static final class Backdrop extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Backdrop(Activity activity) {
            super(activity);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            canvas.drawColor(0xFFFBFCFA);
            paint.setColor(0xFFF4FBF6);
            Path path = new Path();
            // The upper edge of the bottom band waves between about 79% and 85% of the height, and
            // the band fills down to the bottom edge.
            path.moveTo(0, height * 0.850f);
            path.cubicTo(width * 0.220f, height * 0.810f,
                    width * 0.450f, height * 0.850f,
                    width * 0.640f, height * 0.825f);
            path.cubicTo(width * 0.830f, height * 0.800f,
                    width * 0.940f, height * 0.810f, width, height * 0.790f);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.close();
            canvas.drawPath(path, paint);

            paint.setColor(0xFFEDFAF2);
            // The disc is centred at 54% of the height, the middle of the illustration's slot from
            // 31.5% to 76.5%. Its radius is the smaller of 46% of the width and 23.5% of the
            // height.
            canvas.drawCircle(width / 2f, height * 0.540f,
                    Math.min(width * 0.460f, height * 0.235f), paint);
        }
    }
}
