/*
 * A horizontal scroller that snaps the row of cards in its first child, a LinearLayout, so that a
 * card's left edge lines up with the scroll position, and slightly shrinks and fades each card by
 * its distance from that position. Touch down cancels any pending or running snap. Touch release,
 * flings and idle scroll changes all lead to settleTo, which animates to the card edge chosen by
 * nearestTarget. The touching flag and the settle animator are shared state: they decide whether a
 * delayed snap gets posted, so a drag is never fought by an animation.
 */
package net.dratevik.livecanvas;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

final class NativeCaseScrollView extends HorizontalScrollView {

    private final int minimumFling;
    /**
     * Posted with a delay and computes its target when it runs, so it uses the scroll position
     * after motion has stopped, not the one at posting time.
     */
    private final Runnable snap = () -> settleTo(nearestTarget(getScrollX()));
    private boolean touching;
    private ObjectAnimator settle;

    NativeCaseScrollView(Context context) {
        super(context);
        minimumFling = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        setHorizontalScrollBarEnabled(false);
        setClipToPadding(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While touching is true, onScrollChanged does not schedule snaps, and the finger takes
        // over from any snap already pending or animating.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touching = true;
            removeCallbacks(snap);
            if (settle != null) settle.cancel();
        }
        boolean result = super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // A fling triggered inside super.dispatchTouchEvent on release may already have
            // started settle; only when nothing is animating does a plain release snap after 80
            // ms.
            if (settle == null || !settle.isRunning()) postDelayed(snap, 80);
        }
        return result;
    }

    @Override
    public void fling(int velocityX) {
        LinearLayout row = cards();
        if (row == null || row.getChildCount() < 2) return;
        // Card pitch is measured from the first two children's left edges, margins included, so it
        // assumes evenly spaced cards.
        int step = row.getChildAt(1).getLeft() - row.getChildAt(0).getLeft();
        // Below the system minimum fling speed the fling only snaps to the nearest card; otherwise
        // the target is pushed 0.55 of a step in the velocity's direction. Example: step 300,
        // scrollX 100, positive velocity gives 265, which snaps to the card at 300.
        float projected = Math.abs(velocityX) < minimumFling
                ? 0 : Math.signum(velocityX) * step * 0.55f;
        settleTo(nearestTarget(getScrollX() + projected));
    }

    @Override
    protected void onScrollChanged(int nextX, int nextY, int previousX, int previousY) {
        super.onScrollChanged(nextX, nextY, previousX, previousY);
        updateCards();
        // With no finger down and no animation, each scroll change restarts a 100 ms timer, so the
        // snap fires once scrolling goes quiet. Scroll changes produced by settle itself never
        // reschedule it.
        if (!touching && (settle == null || !settle.isRunning())) {
            removeCallbacks(snap);
            postDelayed(snap, 100);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateCards();
    }

    private LinearLayout cards() {
        if (getChildCount() <= 0 || !(getChildAt(0) instanceof LinearLayout)) return null;
        return (LinearLayout) getChildAt(0);
    }

    /**
     * Picks the child left edge closest to current, then clamps it to the largest scroll offset.
     * Example: row 1000 wide, view 400, nearest edge 900 gives 600. A missing or empty row gives
     * 0.
     */
    private int nearestTarget(float current) {
        LinearLayout row = cards();
        if (row == null) return 0;
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int index = 0; index < row.getChildCount(); index++) {
            int candidate = row.getChildAt(index).getLeft();
            float distance = candidate - current;
            if (Math.abs(distance) < bestDistance) {
                bestDistance = Math.abs(distance);
                best = candidate;
            }
        }
        return Math.min(best, Math.max(0, row.getWidth() - getWidth()));
    }

    private void settleTo(int target) {
        removeCallbacks(snap);
        // The pending snap is removed even when nothing moves, so an equal target or a detached
        // view ends the snap cycle.
        if (getScrollX() == target || !isAttachedToWindow()) return;
        if (settle != null) settle.cancel();
        // When the system animator duration scale turns animations off, jump directly to the
        // target.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            scrollTo(target, 0);
            return;
        }
        // Animates the scrollX property through setScrollX, so onScrollChanged and updateCards run
        // on every frame.
        settle = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), target);
        settle.setDuration(280);
        settle.setInterpolator(new DecelerateInterpolator(1.5f));
        settle.start();
    }

    private void updateCards() {
        LinearLayout row = cards();
        if (row == null) return;
        boolean motion = ValueAnimator.areAnimatorsEnabled();
        for (int index = 0; index < row.getChildCount(); index++) {
            View child = row.getChildAt(index);
            // Distance is in card widths and is capped at 1. Example: left 300, scrollX 150, width
            // 300 gives 0.5, so scale 0.9875 and alpha 0.96; at most 2.5% shrink and 8% fade.
            float distance = Math.min(1, Math.abs(child.getLeft() - getScrollX())
                    / (float) Math.max(1, child.getWidth()));
            float scale = motion ? 1 - distance * 0.025f : 1;
            child.setPivotX(child.getWidth() / 2f);
            child.setPivotY(child.getHeight() / 2f);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setAlpha(motion ? 1 - distance * 0.08f : 1);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears all snap state so no posted runnable or animator touches the view after detach.
        touching = false;
        removeCallbacks(snap);
        if (settle != null) settle.cancel();
        super.onDetachedFromWindow();
    }
}
