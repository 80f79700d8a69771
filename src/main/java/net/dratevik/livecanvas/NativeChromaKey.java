/*
 * Removes a key colour from pixels and bitmaps, and guesses a key colour from an image's border.
 * keyPixel lowers alpha by how close a pixel's chromaticity is to the key's, gated by saturation
 * and brightness; in luminance mode it goes by brightness alone. It then reduces green or blue
 * spill on the pixels that stay visible. keyPoster runs keyPixel over a mutable ARGB copy of a
 * bitmap. detectEdges samples a thin border band and reports green, blue or black with a
 * confidence, or "none" when the border is mostly transparent or no class wins at least 55% of the
 * samples.
 */
package net.dratevik.livecanvas;

import android.graphics.Bitmap;
import android.graphics.Color;

final class NativeChromaKey {
    static final int DEFAULT_COLOR = 0x00ff00;
    static final int DEFAULT_TOLERANCE = 50;

    private NativeChromaKey() {
    }

    static int parseColor(String hex) {
        try {
            // Color.parseColor returns a full ARGB value; a format it rejects falls back to
            // DEFAULT_COLOR, which keyPixel reads only for its RGB bytes.
            return Color.parseColor(hex);
        } catch (IllegalArgumentException error) {
            return DEFAULT_COLOR;
        }
    }

    static int keyPixel(int pixel) {
        return keyPixel(pixel, DEFAULT_COLOR, DEFAULT_TOLERANCE);
    }

    static int keyPixel(int pixel, int keyColor, int tolerance) {
        return keyPixel(pixel, keyColor, tolerance, false);
    }

    static int keyPixel(int pixel, int keyColor, int tolerance, boolean luminanceKey) {
        int red = pixel >>> 16 & 0xff;
        int green = pixel >>> 8 & 0xff;
        int blue = pixel & 0xff;
        int keyRed = keyColor >>> 16 & 0xff;
        int keyGreen = keyColor >>> 8 & 0xff;
        int keyBlue = keyColor & 0xff;
        // Each channel is divided by the channel sum, so brightness drops out and only hue ratios
        // are compared; the floor of 1 avoids dividing by zero on black. Example: key 0,255,0 is
        // (0,1,0) and pixel 40,200,40 is about (0.143,0.714,0.143), a distance of about 0.35.
        float luminance = Math.max(1, red + green + blue);
        float keyLuminance = Math.max(1, keyRed + keyGreen + keyBlue);
        float chromaDelta = red / luminance - keyRed / keyLuminance;
        chromaDelta = chromaDelta * chromaDelta
                + (green / luminance - keyGreen / keyLuminance)
                * (green / luminance - keyGreen / keyLuminance)
                + (blue / luminance - keyBlue / keyLuminance)
                * (blue / luminance - keyBlue / keyLuminance);
        float distance = (float) Math.sqrt(chromaDelta);
        // Tolerance is clamped to 0..100 and maps linearly to a distance threshold of 0.12..0.25;
        // the default 50 gives 0.185, with removal fading out by 0.285, so the 0.35 pixel above
        // stays opaque.
        float colorTolerance = 0.12f
                + Math.max(0, Math.min(100, tolerance)) * 0.13f / 100f;
        int maximum = Math.max(red, Math.max(green, blue));
        float saturation = (maximum - Math.min(red, Math.min(green, blue)))
                / (float) Math.max(1, maximum);
        // keepColor is the fraction of alpha removed. In colour mode full removal needs a close
        // chroma match, saturation of at least 0.32 and a brightest channel of at least 80; pure
        // 0,255,0 scores 1 and becomes fully transparent. In luminance mode, tolerance 50 removes
        // pixels whose brightest channel is at most 37 and keeps those at 55 or above; here
        // tolerance is not clamped.
        float keepColor = luminanceKey
                ? 1f - smooth(18f + tolerance * 0.38f, 32f + tolerance * 0.46f, maximum)
                : (1f - smooth(colorTolerance, colorTolerance + 0.1f, distance))
                * smooth(0.20f, 0.32f, saturation)
                * smooth(38f, 80f, maximum);
        // Scales the pixel's own alpha, so partly transparent input stays at least as transparent;
        // a zero result returns all-zero.
        int alpha = Math.round((pixel >>> 24 & 0xff) * (1f - keepColor));
        if (alpha == 0) return 0;
        // Spill suppression runs only for a clearly green key (green over 1.2 times red and blue),
        // or likewise for blue. It pulls the channel down to 4 above the larger of the other two,
        // ramped in over an excess of 2..12. Example: 100,130,90 has excess 30, so green drops by
        // 26 to 104.
        if (!luminanceKey && keyGreen > keyRed * 1.2f && keyGreen > keyBlue * 1.2f) {
            int excess = green - Math.max(red, blue);
            green -= Math.round(Math.max(0, excess - 4) * smooth(2f, 12f, excess));
        } else if (!luminanceKey
                && keyBlue > keyRed * 1.2f && keyBlue > keyGreen * 1.2f) {
            int excess = blue - Math.max(red, green);
            blue -= Math.round(Math.max(0, excess - 4) * smooth(2f, 12f, excess));
        }
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static float smooth(float edge0, float edge1, float value) {
        // Smoothstep, expecting edge0 < edge1: 0 at or below edge0, 1 at or above edge1, an
        // S-curve between.
        float progress = Math.max(0f, Math.min(1f, (value - edge0) / (edge1 - edge0)));
        return progress * progress * (3f - 2f * progress);
    }

    static Bitmap keyPoster(Bitmap source) {
        return keyPoster(source, DEFAULT_COLOR, DEFAULT_TOLERANCE);
    }

    static Bitmap keyPoster(Bitmap source, int keyColor, int tolerance) {
        return keyPoster(source, keyColor, tolerance, false);
    }

    static Bitmap keyPoster(Bitmap source, int keyColor, int tolerance,
            boolean luminanceKey) {
        // A null or recycled source is returned unchanged; otherwise the source is left untouched
        // and the keyed copy is returned.
        if (source == null || source.isRecycled()) return source;
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int index = 0; index < pixels.length; index++) {
            pixels[index] = keyPixel(pixels[index], keyColor, tolerance, luminanceKey);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    static Detection detectEdges(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return new Detection("none", DEFAULT_COLOR, DEFAULT_TOLERANCE, 0);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        return detectEdges(pixels, width, height);
    }

    static boolean hasTransparentEdges(Bitmap source) {
        if (source == null || source.isRecycled() || !source.hasAlpha()) return false;
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        return hasTransparentEdges(pixels, width, height);
    }

    static boolean hasTransparentEdges(int[] pixels, int width, int height) {
        if (pixels == null || width < 8 || height < 8 || pixels.length < width * height) {
            return false;
        }
        // Samples a grid with a step of about 1/48 of the shorter side, keeping only points within
        // 1/16 of the width or height from an edge. Example: 480×480 gives step 10 and margin 30.
        // The result is true when at least half of the samples have alpha below 128.
        int step = Math.max(1, Math.min(width, height) / 48);
        int xMargin = Math.max(1, width / 16);
        int yMargin = Math.max(1, height / 16);
        int sampled = 0;
        int transparent = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if (x >= xMargin && x < width - xMargin
                        && y >= yMargin && y < height - yMargin) {
                    continue;
                }
                sampled++;
                if ((pixels[y * width + x] >>> 24) < 128) transparent++;
            }
        }
        return sampled > 0 && transparent * 2 >= sampled;
    }

    static Detection detectEdges(int[] pixels, int width, int height) {
        if (pixels == null || width < 8 || height < 8 || pixels.length < width * height) {
            return new Detection("none", DEFAULT_COLOR, DEFAULT_TOLERANCE, 0);
        }
        // A mostly transparent border means the background is already cut out, so no key is
        // suggested.
        if (hasTransparentEdges(pixels, width, height)) {
            return new Detection("none", DEFAULT_COLOR, DEFAULT_TOLERANCE, 0);
        }
        int[] counts = new int[3];
        int[] red = new int[3];
        int[] green = new int[3];
        int[] blue = new int[3];
        int step = Math.max(1, Math.min(width, height) / 48);
        int xMargin = Math.max(1, width / 16);
        int yMargin = Math.max(1, height / 16);
        int sampled = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if (x >= xMargin && x < width - xMargin
                        && y >= yMargin && y < height - yMargin) {
                    continue;
                }
                int pixel = pixels[y * width + x];
                // Transparent samples are skipped before counting, so confidence is measured only
                // against opaque border pixels.
                if ((pixel >>> 24) < 128) continue;
                int r = pixel >>> 16 & 0xff;
                int g = pixel >>> 8 & 0xff;
                int b = pixel & 0xff;
                // Category 0 is green-dominant, 1 blue-dominant and 2 dark (no channel above 65);
                // green is tested first. Pixels in none of these still count toward sampled and
                // lower the confidence.
                int category = g >= 45 && g > r * 1.25f && g > b * 1.18f ? 0
                        : b >= 45 && b > r * 1.25f && b > g * 1.18f ? 1
                        : Math.max(r, Math.max(g, b)) <= 65 ? 2 : -1;
                sampled++;
                if (category < 0) continue;
                counts[category]++;
                red[category] += r;
                green[category] += g;
                blue[category] += b;
            }
        }
        // Ties go to green, then to blue.
        int index = counts[0] >= counts[1] && counts[0] >= counts[2] ? 0
                : counts[1] >= counts[2] ? 1 : 2;
        // Confidence is the winner's share of sampled pixels in percent; reaching 55 guarantees
        // counts[index] is non-zero for the averaging below.
        int confidence = sampled == 0 ? 0 : Math.round(counts[index] * 100f / sampled);
        if (confidence < 55) {
            return new Detection("none", DEFAULT_COLOR, DEFAULT_TOLERANCE, confidence);
        }
        // A dark border yields key colour 0 with the narrower tolerance 30.
        if (index == 2) return new Detection("black", 0, 30, confidence);
        // The key colour is the average RGB of the winning border pixels, with no alpha byte, in
        // the same form as DEFAULT_COLOR.
        int color = red[index] / counts[index] << 16
                | green[index] / counts[index] << 8
                | blue[index] / counts[index];
        return new Detection(index == 0 ? "green" : "blue", color,
                DEFAULT_TOLERANCE, confidence);
    }

    /**
     * Carries a detection result: mode is "none", "green", "blue" or "black", and confidence is a
     * 0..100 percentage.
     */
    static final class Detection {
        final String mode;
        final int color;
        final int tolerance;
        final int confidence;

        Detection(String mode, int color, int tolerance, int confidence) {
            this.mode = mode;
            this.color = color;
            this.tolerance = tolerance;
            this.confidence = confidence;
        }

        boolean found() {
            return !"none".equals(mode);
        }
    }
}
