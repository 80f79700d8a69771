/*
 * Draws one of several line icons on a 24-unit grid, picked by the kind given at construction and
 * scaled to the bounds. All shapes share one Paint, switched between fill and stroke per shape;
 * setSelected fills the main shape of kinds 0, 1 and the fallback figure and redraws.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NavIcon extends Drawable {
    private final int kind;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean selected;
    NavIcon(int kind, int size) {
        this.kind = kind;
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.1f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(104, 104, 113));
        // Otherwise the bounds stay empty and draw would scale to zero.
        setBounds(0, 0, size, size);
    }
    void setSelected(boolean value) {
        selected = value;
        invalidateSelf();
    }
    @Override public int getIntrinsicWidth() { return size; }
    @Override public int getIntrinsicHeight() { return size; }
    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Stroke width scales with the grid too: a 48 px icon has scale 2, so 2.1-unit strokes
        // draw 4.2 px wide.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        Path path = new Path();
        if (kind == 0) {
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            // House: roof peak at (12,3), door notch from x 9 to 15 up to y 14.
            path.moveTo(3, 10); path.lineTo(12, 3); path.lineTo(21, 10); path.lineTo(21, 21);
            path.lineTo(15, 21); path.lineTo(15, 14); path.lineTo(9, 14); path.lineTo(9, 21);
            path.lineTo(3, 21); path.close(); canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
        } else if (kind == 1) {
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRoundRect(4, 6, 20, 21, 3, 3, paint);
            // Back to stroke so the handle stays an outline; the arc from 180° sweeping 180° is
            // its oval's top half, rising above the body to y 2.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(8, 2, 16, 12, 180, 180, false, paint);
        } else if (kind == 2) {
            // Sound-wave icon: a dot with two pairs of arcs.
            paint.setStyle(Paint.Style.FILL);
            // This kind ignores selection: the dot is always filled and the arcs always stroked.
            canvas.drawCircle(12, 12, 2, paint);
            paint.setStyle(Paint.Style.STROKE);
            // Angles run clockwise from 3 o'clock: -54 sweeping 108 spans ±54° on the right and
            // 126 mirrors it on the left; the outer pair spans ±47°.
            canvas.drawArc(6, 6, 18, 18, -54, 108, false, paint);
            canvas.drawArc(6, 6, 18, 18, 126, 108, false, paint);
            canvas.drawArc(2, 2, 22, 22, -47, 94, false, paint);
            canvas.drawArc(2, 2, 22, 22, 133, 94, false, paint);
        } else if (kind == 4) {
            // Three staggered layers.
            path.moveTo(2, 8); path.lineTo(12, 3); path.lineTo(22, 8); path.lineTo(12, 13);
            // Reset so the diamond is not stroked again with each chevron that follows.
            path.close(); canvas.drawPath(path, paint); path.reset();
            path.moveTo(2, 12); path.lineTo(12, 17); path.lineTo(22, 12); canvas.drawPath(path, paint);
            path.reset(); path.moveTo(2, 16); path.lineTo(12, 21); path.lineTo(22, 16);
            canvas.drawPath(path, paint);
        } else {
            // Any other kind, 3 included, draws a head over shoulders.
            paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(12, 7, 4, paint);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawArc(4, 12, 20, 28, 180, 180, false, paint);
        }
        canvas.restore();
    }
    @Override public void setTint(int tintColor) { paint.setColor(tintColor); invalidateSelf(); }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
