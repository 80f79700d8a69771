/*
 * Pixel arithmetic behind the cutout: size checks, building the model's normalised planar input
 * from ARGB pixels, and turning a raw mask back into alpha on the original image. Both directions
 * resample with the same separable Lanczos-3 weights from Weights, rounding and clamping through
 * byteValue. BusyGate is the atomic flag that keeps cutouts from overlapping.
 */
package net.dratevik.livecanvas;

import java.util.concurrent.atomic.AtomicBoolean;

final class NativeProductCutoutMath {
    /**
     * Side of the square model input and of the mask it returns; infer and compose both depend on
     * it.
     */
    static final int INPUT_SIZE = 320;
    /**
     * Longest side accepted, which keeps width * height well inside int range: 2048 × 2048 =
     * 4194304.
     */
    static final int MAX_SOURCE_SIDE = 2048;

    /**
     * Per-channel offsets and divisors for red, green and blue, applied after each channel is
     * scaled into [0, 1].
     */
    private static final double[] MEAN = {0.485, 0.456, 0.406};
    private static final double[] STD = {0.229, 0.224, 0.225};

    private NativeProductCutoutMath() {}

    static void checkSize(int width, int height) {
        if (width < 1 || height < 1
                || width > MAX_SOURCE_SIDE || height > MAX_SOURCE_SIDE) {
            throw new IllegalArgumentException("cutout_image_size");
        }
    }

    /**
     * Returns true at the first pixel whose alpha byte is not 255; an empty array gives false.
     */
    static boolean hasTransparency(int[] pixels) {
        for (int pixel : pixels) {
            if (pixel >>> 24 != 255) {
                return true;
            }
        }
        return false;
    }

    /**
     * Output is channel-planar: all red values, then green from offset side, then blue from 2 *
     * side, matching the 1×3×320×320 tensor. Example: with the brightest channel at 200, a red of
     * 100 becomes 0.5, then (0.5 − 0.485) / 0.229 ≈ 0.066.
     */
    static float[] input(int[] pixels, int width, int height) {
        checkPixels(pixels, width, height);
        int[] resized = resizeRgb(pixels, width, height, INPUT_SIZE, INPUT_SIZE);
        int maximum = 0;
        for (int pixel : resized) {
            maximum = Math.max(maximum, Math.max(pixel >>> 16 & 255,
                Math.max(pixel >>> 8 & 255, pixel & 255)));
        }
        // Scale by the brightest channel value, then normalise each plane with mean/std.
        double divisor = Math.max((double) maximum, 1.0e-6);
        float[] result = new float[3 * INPUT_SIZE * INPUT_SIZE];
        int side = INPUT_SIZE * INPUT_SIZE;
        for (int index = 0; index < side; index++) {
            int pixel = resized[index];
            result[index] = (float) (((pixel >>> 16 & 255) / divisor
                - MEAN[0]) / STD[0]);
            result[side + index] = (float) (((pixel >>> 8 & 255) / divisor
                - MEAN[1]) / STD[1]);
            result[side * 2 + index] = (float) (((pixel & 255) / divisor
                - MEAN[2]) / STD[2]);
        }
        return result;
    }

    /**
     * Validates and stretches the mask, resamples it to the image size in two passes and
     * multiplies it into each pixel's own alpha, copying the RGB bits unchanged. Every rejection
     * throws IllegalArgumentException, which the caller reports as no clear product found.
     */
    static int[] compose(int[] pixels, int width, int height, float[] rawMask,
                         int maskWidth, int maskHeight) {
        checkPixels(pixels, width, height);
        if (maskWidth < 1 || maskHeight < 1
                || maskWidth > INPUT_SIZE || maskHeight > INPUT_SIZE
                || rawMask == null
                || rawMask.length != maskWidth * maskHeight) {
            throw new IllegalArgumentException("cutout_mask_shape");
        }
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        for (float value : rawMask) {
            // Values up to 0.01 outside [0, 1] are tolerated; NaN, infinity or anything further
            // out rejects the mask.
            if (!Float.isFinite(value)
                    || value < -0.01f || value > 1.01f) {
                throw new IllegalArgumentException("cutout_mask_values");
            }
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
        }
        float range = maximum - minimum;
        // A flat mask cannot be stretched, since dividing by range would blow up.
        if (range < 1.0e-6f) {
            throw new IllegalArgumentException("cutout_mask_uniform");
        }
        // Stretch the mask to [0, 1] and reject masks that are almost empty or full.
        float[] mask = new float[rawMask.length];
        double sum = 0.0;
        int foreground = 0;
        int background = 0;
        for (int index = 0; index < mask.length; index++) {
            mask[index] = (rawMask[index] - minimum) / range;
            sum += mask[index];
            if (mask[index] >= 0.5f) {
                foreground++;
            } else {
                background++;
            }
        }
        // With 102400 cells the mean must stay strictly between 0.001 and 0.999, and at least one
        // cell must fall on each side of 0.5.
        double density = sum / mask.length;
        if (foreground == 0 || background == 0
                || density <= 0.001 || density >= 0.999) {
            throw new IllegalArgumentException("cutout_mask_empty_or_full");
        }

        Weights horizontal = new Weights(maskWidth, width);
        Weights vertical = new Weights(maskHeight, height);
        float[] verticallyScaled = new float[width * maskHeight];
        // First pass resamples each mask row to the image width, clamping to [0, 1] because
        // Lanczos lobes can overshoot; the buffer is width × maskHeight.
        for (int row = 0; row < maskHeight; row++) {
            for (int x = 0; x < width; x++) {
                double total = 0;
                for (int tap = 0; tap < horizontal.values[x].length; tap++) {
                    total += mask[row * maskWidth + horizontal.starts[x] + tap]
                        * horizontal.values[x][tap];
                }
                verticallyScaled[row * width + x] = (float) Math.max(
                    0.0, Math.min(1.0, total));
            }
        }

        int[] result = new int[pixels.length];
        // Second pass resamples columns to the image height, giving the mask alpha for each output
        // pixel.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double total = 0;
                for (int tap = 0; tap < vertical.values[y].length; tap++) {
                    int row = vertical.starts[y] + tap;
                    total += verticallyScaled[row * width + x]
                        * vertical.values[y][tap];
                }
                int alpha = byteValue(total * 255.0);
                int index = y * width + x;
                int pixel = pixels[index];
                int sourceAlpha = pixel >>> 24;
                // Multiplies the two alphas with rounding: mask alpha 153 on an opaque pixel gives
                // (255 × 153 + 127) / 255 = 153, while a source alpha of 0 stays 0.
                result[index] = (pixel & 0x00FFFFFF)
                    | ((sourceAlpha * alpha + 127) / 255 << 24);
            }
        }
        return result;
    }

    private static void checkPixels(int[] pixels, int width, int height) {
        checkSize(width, height);
        if (pixels == null || pixels.length != width * height) {
            throw new IllegalArgumentException("cutout_pixel_shape");
        }
    }

    // Separable Lanczos-3 resize: horizontal pass first, then vertical.
    private static int[] resizeRgb(int[] source, int sourceWidth,
                                   int sourceHeight, int targetWidth,
                                   int targetHeight) {
        // Equal sizes return the input array itself, not a copy, with its alpha bits kept.
        if (sourceWidth == targetWidth && sourceHeight == targetHeight) {
            return source;
        }
        Weights horizontal = new Weights(sourceWidth, targetWidth);
        Weights vertical = new Weights(sourceHeight, targetHeight);
        // Holds targetWidth × sourceHeight pixels; alpha is forced opaque and each channel is
        // rounded and clamped between the passes.
        int[] horizontallyScaled = new int[targetWidth * sourceHeight];
        for (int row = 0; row < sourceHeight; row++) {
            for (int x = 0; x < targetWidth; x++) {
                double red = 0;
                double green = 0;
                double blue = 0;
                for (int tap = 0; tap < horizontal.values[x].length; tap++) {
                    int pixel = source[row * sourceWidth
                        + horizontal.starts[x] + tap];
                    double weight = horizontal.values[x][tap];
                    red += (pixel >>> 16 & 255) * weight;
                    green += (pixel >>> 8 & 255) * weight;
                    blue += (pixel & 255) * weight;
                }
                horizontallyScaled[row * targetWidth + x] = 0xFF000000
                    | byteValue(red) << 16 | byteValue(green) << 8
                    | byteValue(blue);
            }
        }

        int[] result = new int[targetWidth * targetHeight];
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                double red = 0;
                double green = 0;
                double blue = 0;
                for (int tap = 0; tap < vertical.values[y].length; tap++) {
                    int pixel = horizontallyScaled[(vertical.starts[y]
                        + tap) * targetWidth + x];
                    double weight = vertical.values[y][tap];
                    red += (pixel >>> 16 & 255) * weight;
                    green += (pixel >>> 8 & 255) * weight;
                    blue += (pixel & 255) * weight;
                }
                result[y * targetWidth + x] = 0xFF000000
                    | byteValue(red) << 16 | byteValue(green) << 8
                    | byteValue(blue);
            }
        }
        return result;
    }

    /**
     * Rounds half up and clamps to 0..255, so 255.6 gives 255 and −3.2 gives 0.
     */
    private static int byteValue(double value) {
        return (int) Math.max(0, Math.min(
            255, Math.floor(value + 0.5)));
    }

    /**
     * For each target position, the first source index and the normalised filter taps that cover
     * it.
     */
    private static final class Weights {
        final int[] starts;
        final double[][] values;

        /**
         * Maps target centres back into the source, widening the kernel by the scale factor when
         * shrinking. Example 640 to 320: scale 2, radius 6, position 0 centres at 1.0, so taps run
         * from max(0, ceil(−5.5)) = 0 to floor(6.5) = 6, seven weights divided by their sum.
         */
        Weights(int sourceSize, int targetSize) {
            double scale = (double) sourceSize / targetSize;
            double filterScale = Math.max(1.0, scale);
            double radius = 3.0 * filterScale;
            starts = new int[targetSize];
            values = new double[targetSize][];
            for (int position = 0; position < targetSize; position++) {
                double center = (position + 0.5) * scale;
                // Taps are clipped to the source edges; renormalising below still makes them sum
                // to 1, so a flat input stays flat at the borders.
                int first = Math.max(0,
                    (int) Math.ceil(center - radius - 0.5));
                int last = Math.min(sourceSize - 1,
                    (int) Math.floor(center + radius - 0.5));
                starts[position] = first;
                values[position] = new double[last - first + 1];
                double total = 0;
                for (int tap = 0; tap < values[position].length; tap++) {
                    values[position][tap] = lanczos(
                        (first + tap + 0.5 - center) / filterScale);
                    total += values[position][tap];
                }
                // A near-zero sum would make normalising explode, so it is rejected instead.
                if (Math.abs(total) < 1.0e-12) {
                    throw new IllegalArgumentException(
                        "cutout_resize_weights");
                }
                for (int tap = 0; tap < values[position].length; tap++) {
                    values[position][tap] /= total;
                }
            }
        }

        /**
         * Computes sinc(x)·sinc(x/3) as 3·sin(πx)·sin(πx/3)/(π²x²), with the limit 1 at zero and 0
         * from distance 3 on.
         */
        private static double lanczos(double value) {
            double magnitude = Math.abs(value);
            if (magnitude < 1.0e-12) {
                return 1.0;
            }
            if (magnitude >= 3.0) {
                return 0.0;
            }
            double pi = Math.PI * magnitude;
            return Math.sin(pi) * Math.sin(pi / 3.0)
                / (Math.PI * Math.PI * magnitude * magnitude / 3.0);
        }
    }

    static final class BusyGate {
        private final AtomicBoolean busy = new AtomicBoolean();

        /**
         * Only one caller can switch false to true; the others get false until end runs.
         */
        boolean begin() {
            return busy.compareAndSet(false, true);
        }

        /**
         * Clears the flag unconditionally, so it must run exactly once for each successful begin.
         */
        void end() {
            busy.set(false);
        }
    }
}
