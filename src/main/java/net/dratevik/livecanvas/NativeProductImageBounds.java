package net.dratevik.livecanvas;

/** Finds the bounding box {left, top, right, bottom} of visible pixels, padded by one pixel. */
final class NativeProductImageBounds {
    /**
     * pixels must hold width*height ARGB values in row order.
     */
    static int[] find(int[] pixels, int width, int height) {
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        // Pixels with an alpha below 16 count as transparent.
        for (int y = 0; y < height; y += 1) {
            for (int x = 0; x < width; x += 1) {
                if ((pixels[y * width + x] >>> 24) < 16) continue;
                left = Math.min(left, x);
                top = Math.min(top, y);
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
        }
        // A fully transparent image returns the whole frame.
        if (right < left) return new int[] {0, 0, width, height};
        // right and bottom are exclusive. Visible x 5..10 in width 20 gives left 4 and right 12.
        return new int[] {
            Math.max(0, left - 1), Math.max(0, top - 1),
            Math.min(width, right + 2), Math.min(height, bottom + 2)
        };
    }

    private NativeProductImageBounds() {
    }
}
