/*
 * Keeps a floating panel inside a stage view, lets the user drag it by a handle, and remembers
 * where it was left. The constructor reads a saved position from shared preferences and hooks
 * layout listeners on both views, so place() runs whenever either one changes size. place() first
 * fixes the panel's width and then clamps the remembered or default position into the bounds that
 * minX()…maxY() compute. touch() moves the panel inside those same bounds during a drag, and
 * remember() saves the result as fractions of the stage size.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Draggable layer panel that remembers its position relative to the stage. */
final class NativeFloatingPanel {
  private final FrameLayout stage;
  private final View panel;
  private final SharedPreferences preferences;
  private final float margin;
  private final float topInset;
  private final float bottomInset;
  private final int touchSlop;
  /**
   * Position as a fraction of stage width and height, so a saved spot scales when the stage is
   * resized.
   */
  private float fractionX;
  private float fractionY;
  private boolean hasPosition;
  private float downX;
  private float downY;
  private float startX;
  private float startY;
  private boolean dragging;

  NativeFloatingPanel(FrameLayout stage, View panel, View handle, int marginDp, int topInsetDp) {
    this.stage = stage;
    this.panel = panel;
    Context context = stage.getContext();
    preferences = context.getSharedPreferences("canvas_layer_panel", Context.MODE_PRIVATE);
    fractionX = preferences.getFloat("x", 0.5f);
    fractionY = preferences.getFloat("y", 0f);
    // Both keys must exist; otherwise place() ignores the fractions and uses the default corner.
    hasPosition = preferences.contains("x") && preferences.contains("y");
    float density = context.getResources().getDisplayMetrics().density;
    margin = marginDp * density;
    topInset = topInsetDp * density;
    bottomInset = 84f * density;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    handle.setOnTouchListener(this::touch);
    stage.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place());
    panel.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> place());
    panel.post(this::place);
  }

  /**
   * Normally the margin, but it shrinks when the panel barely fits: stage 400px, panel 390px,
   * margin 16 gives min(16, 10) = 10, and maxX is then also 10, so the panel is pinned rather than
   * given an inverted range.
   */
  private float minX() {
    return Math.min(margin, Math.max(0, stage.getWidth() - panel.getWidth()));
  }

  private float maxX() {
    return Math.max(minX(), stage.getWidth() - panel.getWidth() - margin);
  }

  private float minY() {
    return Math.min(topInset, Math.max(0, stage.getHeight() - panel.getHeight() - bottomInset));
  }

  /**
   * Falls back to minY() when the panel is taller than the room left above the bottom inset, so
   * the clamp range never inverts.
   */
  private float maxY() {
    return Math.max(minY(), stage.getHeight() - panel.getHeight() - bottomInset);
  }

  /**
   * Waits until both views have been measured, because every bound here divides or subtracts real
   * sizes.
   */
  private void place() {
    if (stage.getWidth() <= 0 || stage.getHeight() <= 0 || panel.getWidth() <= 0) return;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
    // The panel's tag may carry its preferred width in dp.
    int preferred =
        Math.round((panel.getTag() instanceof Integer ? (Integer) panel.getTag() : 140)
            * stage.getResources().getDisplayMetrics().density);
    int capped = Math.round(stage.getWidth() - 2f * margin);
    int width = Math.max(1, Math.min(preferred, capped));
    // Changing the width triggers a new layout, and the panel's layout listener calls place()
    // again, so positioning is left to that second pass.
    if (params.width != width) {
      params.width = width;
      panel.setLayoutParams(params);
      return;
    }
    // Skips positioning mid-drag so layout passes don't snap the panel back to its saved spot.
    if (dragging) return;
    // Without a saved position, the panel defaults to the right edge, inset 60dp, and sits at the
    // top inset.
    float x = hasPosition ? fractionX * stage.getWidth() : stage.getWidth() - panel.getWidth()
        - 60f * stage.getResources().getDisplayMetrics().density;
    float y = hasPosition ? fractionY * stage.getHeight() : topInset;
    panel.setX(Math.max(minX(), Math.min(maxX(), x)));
    panel.setY(Math.max(minY(), Math.min(maxY(), y)));
  }

  private void remember() {
    // Fractions are taken from the clamped on-screen position, so a restored value is already
    // inside the bounds for this stage size.
    fractionX = panel.getX() / stage.getWidth();
    fractionY = panel.getY() / stage.getHeight();
    hasPosition = true;
    preferences.edit().putFloat("x", fractionX).putFloat("y", fractionY).apply();
  }

  /**
   * Uses raw screen coordinates because the handle moves with the panel; coordinates local to the
   * handle would shift under the finger.
   */
  private boolean touch(View handle, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getRawX();
        downY = event.getRawY();
        startX = panel.getX();
        startY = panel.getY();
        dragging = false;
        // Stops the stage's parent from taking the gesture over, for example as a scroll.
        stage.getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      case MotionEvent.ACTION_MOVE:
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        // Motion under the touch slop is treated as a tap; once it is exceeded, the gesture stays
        // a drag until it ends.
        if (!dragging && Math.hypot(deltaX, deltaY) > touchSlop) dragging = true;
        if (dragging) {
          panel.setX(Math.max(minX(), Math.min(maxX(), startX + deltaX)));
          panel.setY(Math.max(minY(), Math.min(maxY(), startY + deltaY)));
        }
        return true;
      case MotionEvent.ACTION_UP:
        boolean wasDragging = dragging;
        if (wasDragging) remember();
        dragging = false;
        stage.getParent().requestDisallowInterceptTouchEvent(false);
        // A gesture that never passed the slop is delivered as a click on the handle.
        if (!wasDragging) handle.performClick();
        return true;
      case MotionEvent.ACTION_CANCEL:
        // A cancelled drag still saves wherever the panel ended up, but it never counts as a
        // click.
        if (dragging) remember();
        dragging = false;
        stage.getParent().requestDisallowInterceptTouchEvent(false);
        return true;
      default:
        return true;
    }
  }

}
