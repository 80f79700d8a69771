/*
 * Draws a logo designed on a 100 by 100 grid, scaled to fit the drawable's bounds. In tile mode a
 * green rounded square is drawn first and the white mark is inset on top of it. Otherwise the mark
 * is drawn in green with no background.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

final class BrandMark extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    /**
     * Uses even-odd filling, set in the constructor, so the second subpath, which lies inside the
     * first, is cut out as a hole.
     */
    private final Path glyph = PathParser.createPathFromPathData("M68,65 V44 C68,39 72,35 77,35 C82,35 86,39 86,44 V70 C86,80 80,86 72,86 C66,86 61,83 57,78 C50,84 43,87 35,86 C20,85 10,74 10,58 C10,41 21,29 37,29 C52,29 63,40 63,57 V61 C63,67 64,71 68,74 Z M25,58 C25,50 29,45 36,45 C41,45 45,48 50,52 C55,56 55,62 50,67 C45,72 37,73 31,69 C27,67 25,63 25,58 Z");
    private final Path play = PathParser.createPathFromPathData("M35,53 Q35,50 38,52 L48,58 Q51,60 48,62 L38,68 Q35,70 35,67 Z");
    private final boolean tile;

    BrandMark(boolean tile) {
        this.tile = tile;
        glyph.setFillType(Path.FillType.EVEN_ODD);
    }

    BrandMark() { this(true); }

    @Override public void draw(Canvas canvas) {
        int state = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 100f, getBounds().height() / 100f);
        if (tile) {
            fill(0xFF1A8F60);
            canvas.drawRoundRect(0, 0, 100, 100, 30, 30, paint);
            // Moving 8 units and scaling by 0.84 shrinks the 100-unit mark to 84 units, leaving an
            // 8-unit margin on every side of the tile.
            canvas.translate(8, 8);
            canvas.scale(0.84f, 0.84f);
        }
        fill(tile ? 0xFFFFFFFF : 0xFF1A8F60);
        canvas.drawPath(glyph, paint);
        canvas.drawCircle(77, 19, 8, paint);
        canvas.drawPath(play, paint);
        // Restoring to the saved count stops the translate and scale calls from affecting later
        // drawing on the same canvas.
        canvas.restoreToCount(state);
    }

    private void fill(int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // setColor replaces the paint's alpha with the color's own, so the stored alpha has to be
        // applied again after each color change.
        paint.setAlpha(alpha);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return 100; }
    @Override public int getIntrinsicHeight() { return 100; }
}
