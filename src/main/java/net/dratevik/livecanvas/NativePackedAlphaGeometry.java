/*
 * Returns four scale factors for a width-to-height ratio: packed gives {1, 1, x, y} with the
 * longer axis shrunk, otherwise {x, y, 1, 1}. An invalid width defaults to 9/16, and an invalid
 * height to width.
 */
package net.dratevik.livecanvas;

final class NativePackedAlphaGeometry {
  static float[] fit(float width, float height, boolean packed) {
    if (!Float.isFinite(width) || !(width > 0f)) width = 9f / 16f;
    if (!Float.isFinite(height) || !(height > 0f)) height = width;
    if (packed)
      return new float[] {
        1f,
        1f,
        width < height ? width / height : 1f,
        width > height ? height / width : 1f,
      };
    return new float[] {
      width > height ? height / width : 1f,
      width < height ? width / height : 1f,
      1f,
      1f,
    };
  }

  private NativePackedAlphaGeometry() {}
}
