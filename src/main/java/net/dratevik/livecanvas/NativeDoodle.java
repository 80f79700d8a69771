/*
 * Drawable that fills its bounds with a pale green and tiles faint StudioIcon glyphs over it in
 * three staggered, tilted rows. The tiling is worked out from the bounds' width alone.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

final class NativeDoodle extends Drawable {
    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipRect(getBounds());
        canvas.drawColor(0xffedfaf2);
        String[] glyphs = {"camera", "voice", "chat", "product", "video", "music", "layers"};
        // Width 600 gives step 100, rows with tops at -10, 55 and 120, and 50-pixel icons; columns
        // -1..6 with odd rows shifted half a step cover both edges.
        float step = getBounds().width() / 6f;
        for (int row = 0; row < 3; row++) {
            for (int column = -1; column < 7; column++) {
                int itemSave = canvas.save();
                canvas.translate(getBounds().left + column * step
                                + (row % 2 == 0 ? 0f : step / 2f),
                        getBounds().top + row * step * 0.65f - step * 0.1f);
                // Java's % keeps the sign, so column -1 tilts -30 degrees, and columns 0, 1 and 2
                // tilt -15, 0 and 15, a pattern that repeats every three columns.
                canvas.rotate((column % 3 - 1) * 15);
                StudioIcon icon = new StudioIcon(
                        glyphs[Math.floorMod(row * 2 + column, glyphs.length)], 0xffdff7ea);
                icon.setBounds(0, 0, (int) (step * 0.5f), (int) (step * 0.5f));
                icon.draw(canvas);
                canvas.restoreToCount(itemSave);
            }
        }
        canvas.restoreToCount(save);
    }

    /**
     * Alpha and colour filter are ignored; OPAQUE holds because drawColor covers the whole clipped
     * bounds.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override @SuppressWarnings("deprecation") public int getOpacity() {
        return android.graphics.PixelFormat.OPAQUE;
    }
}
