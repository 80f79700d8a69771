package net.dratevik.livecanvas;

import android.content.Context;

/** Persisted fill-screen preference and viewport sizing for canvas editors. */
final class NativeCanvasViewport {
    /** Defaults to filling the screen. */
    static boolean fillsScreen(Context context) {
        // When nothing is stored, the editor fills the screen.
        return context.getSharedPreferences("canvas_display", Context.MODE_PRIVATE)
                .getBoolean("fill_screen", true);
    }

    static void setFillsScreen(Context context, boolean fill) {
        context.getSharedPreferences("canvas_display", Context.MODE_PRIVATE)
                .edit().putBoolean("fill_screen", fill).apply();
    }

    /** Fit a stable content ratio into the measured area; fill uses all measured space. */
    static int[] size(int availableWidth, int availableHeight, double contentRatio, boolean fill) {
        // Clamping to 1 keeps the result non-zero even before layout has measured.
        int maxWidth = Math.max(1, availableWidth);
        int maxHeight = Math.max(1, availableHeight);
        if (fill) return new int[]{maxWidth, maxHeight};
        // A NaN, infinite or non-positive ratio falls back to 9:16.
        double ratio = Double.isFinite(contentRatio) && contentRatio > 0 ? contentRatio : 9d / 16d;
        // Example: for 2000×1000 at 9/16, width = min(2000, round(562.5)) = 563 and height =
        // min(1000, round(1000.9)) = 1000.
        int width = Math.min(maxWidth, (int) Math.round(maxHeight * ratio));
        width = Math.max(1, width);
        int height = Math.min(maxHeight, (int) Math.round(width / ratio));
        return new int[]{width, Math.max(1, height)};
    }
}
