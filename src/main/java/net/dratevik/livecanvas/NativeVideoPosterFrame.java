package net.dratevik.livecanvas;

/**
 * Tells whether sampled frame pixels hold a visible picture: at least two pixels must have
 * a colour channel above near-black.
 */
final class NativeVideoPosterFrame {
  private NativeVideoPosterFrame() {}

  static boolean usable(int[] pixels) {
    // Fewer than two pixels can never reach the two visible pixels required.
    if (pixels == null || pixels.length < 2) return false;
    int visible = 0;
    for (int pixel : pixels) {
      int red = (pixel >>> 16) & 0xff;
      int green = (pixel >>> 8) & 0xff;
      int blue = pixel & 0xff;
      // Any channel above 12 of 255 counts as visible; alpha is ignored.
      if (red > 12 || green > 12 || blue > 12) {
        visible++;
        if (visible >= 2) return true;
      }
    }
    return false;
  }
}
