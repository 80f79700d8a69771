/*
 * Draws a fixed line illustration, laid out in a 480 by 120 design space, stretched to whatever
 * bounds it is given. draw maps that space onto the bounds and then paints shapes in order, so
 * each later shape covers the ones before it. The round and leaf helpers fill a shape and then
 * outline it. All drawing shares one Paint, which fill and stroke fully reset before each use and
 * to which they reapply the stored alpha.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

final class NativeStudioFooter extends Drawable {
    private static final int WHITE = 0xffffffff;
    private static final int MINT = 0xffedfaf2;
    private static final int LINE = 0xffa9bfb3;
    private static final int GREEN = 0xff3ecf8e;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept apart from the Paint because setColor also replaces the paint's alpha, so fill and
     * stroke must reapply this value after every color change.
     */
    private int alpha = 255;

    @Override
    public void draw(Canvas canvas) {
        // Restoring to this count keeps the translate and scale below from leaking into the
        // caller's canvas.
        int saved = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // For bounds of 240 by 60 both factors are 0.5, so design point (480,120) lands on the
        // bottom-right corner; a different aspect ratio stretches the shapes unevenly.
        canvas.scale(getBounds().width() / 480f, getBounds().height() / 120f);
        stroke(LINE, 1.6f);
        canvas.drawLine(60, 100, 419, 100, paint);
        canvas.drawLine(96, 100, 96, 114, paint);
        canvas.drawLine(390, 100, 390, 114, paint);
        round(canvas, 175, 19, 296, 83, 9, MINT);
        // Painted after the mint rectangle so the white one covers its inner part, leaving a mint
        // border.
        round(canvas, 182, 26, 289, 75, 5, WHITE);
        stroke(LINE, 1.6f);
        canvas.drawLine(235, 83, 235, 98, paint);
        canvas.drawLine(213, 98, 257, 98, paint);
        Path play = new Path();
        play.moveTo(226, 40);
        play.lineTo(247, 51);
        play.lineTo(226, 63);
        play.close();
        fill(GREEN);
        canvas.drawPath(play, paint);
        round(canvas, 108, 60, 151, 72, 5, WHITE);
        round(canvas, 110, 57, 142, 97, 8, MINT);
        stroke(LINE, 1.6f);
        canvas.drawLine(118, 67, 134, 67, paint);
        // Draws an open arc, with no lines to the center, starting at 115 degrees and sweeping 160
        // degrees clockwise within the given oval.
        canvas.drawArc(118, 37, 126, 52, 115, 160, false, paint);
        round(canvas, 316, 40, 337, 77, 10, MINT);
        stroke(LINE, 1.6f);
        // Angles run clockwise from the right because y grows downward, so 0 to 180 traces the
        // lower half of the oval.
        canvas.drawArc(309, 52, 344, 85, 0, 180, false, paint);
        canvas.drawLine(326, 85, 326, 98, paint);
        canvas.drawLine(310, 98, 342, 98, paint);
        canvas.drawLine(322, 50, 331, 50, paint);
        canvas.drawLine(322, 57, 331, 57, paint);
        round(canvas, 365, 44, 399, 98, 6, WHITE);
        round(canvas, 370, 52, 394, 87, 4, MINT);
        stroke(LINE, 1.6f);
        canvas.drawLine(378, 92, 386, 92, paint);
        round(canvas, 45, 80, 68, 100, 4, MINT);
        leaf(canvas, 57, 80, 34, 42);
        leaf(canvas, 57, 80, 80, 54);
        round(canvas, 428, 80, 449, 100, 4, MINT);
        leaf(canvas, 438, 80, 421, 48);
        leaf(canvas, 438, 80, 460, 60);
        canvas.restoreToCount(saved);
    }
    /**
     * Builds a closed shape from the base (x1,y1) to the tip (x2,y2) and back, through two
     * quadratic curves whose control points sit on either side of the tip.
     */
    private void leaf(Canvas canvas, float x1, float y1, float x2, float y2) {
        Path path = new Path();
        path.moveTo(x1, y1); path.quadTo(x2 - 12, y2 + 6, x2, y2);
        path.quadTo(x2 + 12, y2 + 17, x1, y1); path.close();
        fill(MINT); canvas.drawPath(path, paint); stroke(LINE, 1.6f); canvas.drawPath(path, paint);
    }
    private void round(Canvas canvas, float left, float top, float right, float bottom,
            float radius, int color) {
        // The outline is drawn after the fill, so it stays visible on top of it.
        fill(color); canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        stroke(LINE, 1.6f); canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }
    private void fill(int color) { paint.setColor(color); paint.setAlpha(alpha); paint.setStyle(Paint.Style.FILL); }
    private void stroke(int color, float width) {
        paint.setColor(color); paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter); invalidateSelf();
    }
    /**
     * Reported as translucent because alpha and anti-aliased edges can leave pixels partly
     * transparent.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    /**
     * Matches the design space, so drawing at intrinsic size gives a scale of 1.
     */
    @Override public int getIntrinsicWidth() { return 480; }
    @Override public int getIntrinsicHeight() { return 120; }
}
