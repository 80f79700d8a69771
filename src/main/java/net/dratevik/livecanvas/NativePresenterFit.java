/*
 * Computes four scale factors for video in a view. Packed shrinks one axis in the last pair;
 * otherwise it scales the width and caps the height at 96% of the view.
 */
package net.dratevik.livecanvas;

final class NativePresenterFit {
  private static final float PHONE_HEIGHT = 0.96f;

  static float[] transform(float videoAspect, float viewAspect, boolean packed) {
    if (!Float.isFinite(videoAspect) || !(videoAspect > 0f)) videoAspect = 9f / 16f;
    if (!Float.isFinite(viewAspect) || !(viewAspect > 0f)) viewAspect = videoAspect;
    if (packed)
      return new float[] {
        1f,
        1f,
        videoAspect < viewAspect ? videoAspect / viewAspect : 1f,
        videoAspect > viewAspect ? viewAspect / videoAspect : 1f,
      };
    float verticalCap = videoAspect < viewAspect ? videoAspect / viewAspect : 1f;
    // Example: 9:16 video (0.5625) in a square view gives 0.5625 × 0.96 = 0.54.
    float intrinsicHeight = verticalCap * PHONE_HEIGHT;
    return new float[] {videoAspect > viewAspect ? viewAspect / videoAspect : 1f, intrinsicHeight, 1f, 1f};
  }

  private NativePresenterFit() {}
}
