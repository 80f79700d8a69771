/*
 * Paints a fixed portrait-layout illustration from rounded boxes, ovals and two paths on a 160 by
 * 220 grid scaled to the view.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class StudioArtwork extends View {
    /**
     * Shared by all shapes; each draw sets its colour first, so only draw order decides overlap.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    StudioArtwork(Context context) {
        super(context);
        setContentDescription("竖屏直播画布布局示意");
    }

    private void box(Canvas canvas, int color, float x, float y, float width, float height, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(x, y, x + width, y + height, radius, radius, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The axes scale separately: a 320x440 view scales both by 2, while a wider one stretches
        // shapes sideways.
        canvas.scale(getWidth() / 160f, getHeight() / 220f);

        // Stylized preview of a portrait live canvas layout.
        box(canvas, 0xffb7dad5, 18, 17, 134, 197, 20);
        // Painted back to front: this card sits 10 units left and 12 up from the first, leaving
        // that card's edge showing.
        box(canvas, 0xfff6f8f7, 8, 5, 134, 197, 19);
        box(canvas, 0xffd5e9e5, 16, 13, 118, 157, 13);
        box(canvas, 0xffd7e8e0, 24, 22, 102, 138, 9);
        paint.setColor(0xffb6cdca);
        canvas.drawCircle(112, 45, 37, paint);
        box(canvas, 0xff879e98, 91, 80, 21, 65, 6);
        paint.setColor(0xff263d3e);
        // The figure layers a dark oval, then a lighter oval and box over it, then the shirt and
        // collar paths.
        canvas.drawOval(47, 44, 91, 106, paint);
        paint.setColor(0xffd5b5a6);
        canvas.drawOval(54, 53, 84, 91, paint);
        box(canvas, 0xffd5b5a6, 62, 82, 14, 16, 5);
        paint.setColor(0xff548c8a);
        Path shirt = new Path();
        shirt.moveTo(61, 92); shirt.cubicTo(42, 95, 34, 114, 32, 151);
        shirt.lineTo(106, 151); shirt.cubicTo(102, 115, 94, 95, 77, 92);
        shirt.lineTo(69, 109); shirt.close(); canvas.drawPath(shirt, paint);
        paint.setColor(0xfffbf6f0);
        Path collar = new Path(); collar.moveTo(61, 92); collar.lineTo(77, 92);
        collar.lineTo(70, 114); collar.close(); canvas.drawPath(collar, paint);
        // Drawn after the figure, this card covers the shirt from y 132 down.
        box(canvas, 0xfffdfcfe, 25, 132, 105, 30, 8);
        box(canvas, 0xfff0d5bf, 30, 138, 19, 18, 4);
        box(canvas, 0xff777080, 56, 139, 55, 3, 2);
        box(canvas, 0xff83b8b2, 56, 148, 35, 4, 2);
        box(canvas, 0xffdce9e6, 24, 180, 61, 4, 2);
        box(canvas, 0xff1a8f60, 101, 177, 24, 9, 4);
        canvas.restore();
    }
}
