/*
 * Keeps a single SurfaceView centred and sized to a width-to-height aspect ratio, defaulting to
 * 9:16 in fill mode; each setter and every size change re-runs fit.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Centres the video surface at the set aspect ratio, either filling or fitting the frame. */
final class NativeVideoFrame extends FrameLayout {
  final SurfaceView surface;
  private float aspect = 9f / 16f;
  private boolean fill = true;

  NativeVideoFrame(Context context) {
    super(context);
    surface = new SurfaceView(context);
    addView(surface, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER));
  }

  void setAspect(float aspect) {
    if (!Float.isFinite(aspect) || aspect <= 0f) return;
    this.aspect = aspect;
    fit();
  }

  void setFill(boolean fill) {
    this.fill = fill;
    fit();
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fit();
  }

  private void fit() {
    int width = getWidth();
    int height = getHeight();
    // Before the first layout the size is zero; onSizeChanged calls fit again once it is known.
    if (width <= 0 || height <= 0) return;
    // Fill covers the frame and may overflow, fit letterboxes: a 1920x1080 frame at 9/16 is wider
    // than the aspect, so fill gives a 1920x3413 surface and fit gives 608x1080.
    boolean heightFits = fill != (width / (float) height > aspect);
    int videoWidth = heightFits ? Math.round(height * aspect) : width;
    int videoHeight = heightFits ? height : Math.round(width / aspect);
    surface.setLayoutParams(new LayoutParams(videoWidth, videoHeight, Gravity.CENTER));
  }
}
