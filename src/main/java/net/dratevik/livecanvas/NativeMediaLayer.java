/*
 * Scales a TextureView so video of a given size either fills the view and crops the overflow, or
 * fits inside it. It does this by building a Matrix around the view's centre; the fit-inside case
 * reuses the packed result of NativePresenterFit.
 */
package net.dratevik.livecanvas;

import android.graphics.Matrix;
import android.view.TextureView;

import androidx.media3.common.VideoSize;

final class NativeMediaLayer {
  static void centerCrop(TextureView texture, VideoSize size) {
    fit(texture, size, false);
  }

  static void fit(TextureView texture, VideoSize size, boolean contained) {
    // Posting defers the work until the view has been laid out, so getWidth and getHeight return
    // real sizes; zero sizes leave the transform unchanged.
    texture.post(
        () -> {
          int width = texture.getWidth();
          int height = texture.getHeight();
          if (width < 1 || height < 1 || size.width < 1 || size.height < 1) return;
          float videoAspect = size.width * size.pixelWidthHeightRatio / size.height;
          float viewAspect = width / (float) height;
          Matrix matrix = new Matrix();
          if (contained) {
            float[] contain = NativePresenterFit.transform(videoAspect, viewAspect, true);
            matrix.setScale(contain[2], contain[3], width / 2f, height / 2f);
          } else if (videoAspect > viewAspect) {
            // Example: 16:9 video (1.78) in a 9:16 view (0.5625) gives an x scale of about 3.16,
            // so the sides are cropped.
            float scale = videoAspect / viewAspect;
            matrix.setScale(scale, 1f, width / 2f, height / 2f);
          } else {
            float scale = viewAspect / videoAspect;
            matrix.setScale(1f, scale, width / 2f, height / 2f);
          }
          texture.setTransform(matrix);
        });
  }

  private NativeMediaLayer() {}
}
