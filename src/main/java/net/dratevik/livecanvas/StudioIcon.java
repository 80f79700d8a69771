/*
 * Draws one of a fixed set of line icons, chosen by a string key, as an Android Drawable. Each
 * draw call moves and scales the canvas so that shapes laid out on a 24x24 grid fill the current
 * bounds. It then resets the shared Paint to the icon color and stroke settings, draws the shapes
 * for the key, and restores the canvas. Alpha set through setAlpha and any color filter are
 * carried on the instance and applied to every later draw.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Only the key and color given at construction pick what is drawn; bounds, alpha and color filter
 * come from the Drawable machinery and can change between draws.
 */
final class StudioIcon extends Drawable {
    /**
     * Selects the shape in draw; any value without a matching case, including an empty string,
     * gets the default shape, and a null value makes the string switch throw a
     * NullPointerException.
     */
    private final String kind;
    /**
     * Packed ARGB; its top byte is combined with the drawable alpha on each draw rather than used
     * alone.
     */
    private final int color;
    /**
     * Shared by every shape and reset at the top of draw, so style changes made by one icon (such
     * as FILL) never leak into the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawable alpha in 0..255, starting opaque; multiplied into the color's own alpha in draw.
     */
    private int alpha = 255;

    StudioIcon(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    @Override
    public void draw(Canvas c) {
        // Paired with the restore at the end so the translate and scale below do not stay on the
        // caller's canvas.
        c.save();
        // Moves the origin to the bounds' top-left so grid coordinate (0,0) lands on the bounds
        // corner.
        c.translate(getBounds().left, getBounds().top);
        // Icons are drawn on a 24x24 grid scaled to the bounds
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color);
        // The unsigned shift gives the color's alpha byte as 0..255; the product is at most 65025,
        // so it cannot overflow. Example: color alpha 128 and drawable alpha 128 give 128*128/255
        // = 64 after integer division.
        paint.setAlpha((color >>> 24) * alpha / 255);
        // Width is in grid units and is scaled with the canvas, so 48x48 bounds (scale 2) give
        // about a 4.2 pixel stroke; bounds that are not square stretch both shapes and strokes
        // unevenly.
        paint.setStrokeWidth(2.1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Every case draws in grid coordinates; paths are built fresh on each call, so no geometry
        // is kept between draws.
        switch (kind) {
            case "settings":
                c.drawCircle(12, 12, 4, paint);
                c.drawCircle(12, 12, 8, paint);
                // Eight ticks spaced by PI/4 (45 degrees), each running from radius 8 to radius
                // 10. Example: i = 2 gives a = PI/2, cos 0 and sin 1, a tick from (12,20) to
                // (12,22).
                for (int i = 0; i < 8; i++) {
                    double a = Math.PI * i / 4;
                    line(c, 12 + (float) Math.cos(a) * 8, 12 + (float) Math.sin(a) * 8, 12 + (float) Math.cos(a) * 10, 12 + (float) Math.sin(a) * 10);
                }
                break;
            case "plus":
                line(c, 12, 5, 12, 19);
                line(c, 5, 12, 19, 12);
                break;
            case "image":
                c.drawRoundRect(2, 3, 22, 21, 2, 2, paint);
                c.drawCircle(17, 8, 1.7f, paint);
                line(c, 4, 18, 10, 12);
                line(c, 10, 12, 14, 16);
                line(c, 14, 16, 17, 13);
                line(c, 17, 13, 21, 18);
                break;
            case "video":
                c.drawRoundRect(2, 3, 22, 21, 3, 3, paint);
                Path video = new Path();
                video.moveTo(10, 8);
                video.lineTo(16, 12);
                video.lineTo(10, 16);
                video.close();
                c.drawPath(video, paint);
                break;
            case "voice":
                c.drawRoundRect(9, 3, 15, 15, 3, 3, paint);
                // Android measures arc angles clockwise from the positive x axis with y pointing
                // down, so start 0 and sweep 180 trace the lower half of the oval.
                c.drawArc(6f, 8f, 18f, 19f, 0f, 180f, false, paint);
                line(c, 12, 19, 12, 22);
                break;
            case "music":
                line(c, 10, 5, 19, 3);
                line(c, 10, 5, 10, 18);
                line(c, 19, 3, 19, 16);
                c.drawOval(4, 17, 10, 21, paint);
                c.drawOval(13, 15, 19, 19, paint);
                break;
            case "product":
                c.drawRoundRect(4, 7, 20, 21, 3, 3, paint);
                // Start 180 with sweep 180 passes through 270, the top of the oval, giving an
                // upward handle over the box.
                c.drawArc(8f, 2f, 16f, 12f, 180f, 180f, false, paint);
                break;
            case "beauty":
                line(c, 5, 20, 18, 7);
                line(c, 15, 5, 20, 10);
                line(c, 4, 4, 4, 8);
                line(c, 2, 6, 6, 6);
                line(c, 19, 17, 19, 22);
                line(c, 16, 19, 22, 19);
                break;
            case "landscape":
                c.drawRoundRect(2, 6, 22, 18, 2, 2, paint);
                line(c, 6, 10, 10, 10);
                line(c, 6, 10, 6, 14);
                line(c, 18, 10, 14, 10);
                line(c, 18, 10, 18, 14);
                break;
            case "layers":
                Path p = new Path();
                p.moveTo(12, 3);
                p.lineTo(22, 8);
                p.lineTo(12, 13);
                p.lineTo(2, 8);
                p.close();
                c.drawPath(p, paint);
                line(c, 3, 12, 12, 17);
                line(c, 12, 17, 21, 12);
                line(c, 3, 16, 12, 21);
                line(c, 12, 21, 21, 16);
                break;
            case "volume":
                Path s = new Path();
                s.moveTo(3, 9);
                s.lineTo(7, 9);
                s.lineTo(12, 5);
                s.lineTo(12, 19);
                s.lineTo(7, 15);
                s.lineTo(3, 15);
                s.close();
                c.drawPath(s, paint);
                // Both arcs are centered on angle 0 (for example -65 plus half of 130 gives 0), so
                // they open to the right of the speaker shape.
                c.drawArc(11, 6, 20, 18, -65, 130, false, paint);
                c.drawArc(9, 3, 23, 21, -58, 116, false, paint);
                break;
            case "camera":
                c.drawRoundRect(2, 7, 22, 20, 3, 3, paint);
                c.drawRect(7, 4, 14, 7, paint);
                c.drawCircle(12, 13, 4, paint);
                break;
            case "broadcast":
                // The center dot is filled and the style is set back to STROKE right away, because
                // the arcs that follow share the same Paint.
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(12, 12, 2, paint);
                paint.setStyle(Paint.Style.STROKE);
                // Each pair of arcs is symmetric about the horizontal: one is centered on 0
                // degrees and the other on 180 degrees (126 plus half of 108).
                c.drawArc(6, 6, 18, 18, -54, 108, false, paint);
                c.drawArc(6, 6, 18, 18, 126, 108, false, paint);
                c.drawArc(2, 2, 22, 22, -47, 94, false, paint);
                c.drawArc(2, 2, 22, 22, 133, 94, false, paint);
                break;
            case "connect":
                c.drawCircle(5, 5, 2, paint);
                c.drawCircle(19, 12, 2, paint);
                c.drawCircle(5, 19, 2, paint);
                line(c, 7, 5, 14, 5);
                line(c, 14, 5, 17, 10);
                line(c, 7, 19, 14, 19);
                line(c, 14, 19, 17, 14);
                break;
            case "redo":
                Path r = new Path();
                r.moveTo(21, 10);
                r.cubicTo(17, 6, 11, 5, 7, 8);
                r.cubicTo(4, 10, 3, 14, 5, 18);
                c.drawPath(r, paint);
                line(c, 16, 5, 21, 10);
                line(c, 21, 10, 16, 15);
                break;
            case "undo":
                Path u = new Path();
                u.moveTo(3, 10);
                u.cubicTo(7, 6, 13, 5, 17, 8);
                u.cubicTo(20, 10, 21, 14, 19, 18);
                c.drawPath(u, paint);
                line(c, 8, 5, 3, 10);
                line(c, 3, 10, 8, 15);
                break;
            case "clear":
                c.drawRoundRect(3, 3, 21, 21, 3, 3, paint);
                c.drawRoundRect(7, 7, 17, 17, 2, 2, paint);
                break;
            case "chevron":
                line(c, 9, 6, 15, 12);
                line(c, 15, 12, 9, 18);
                break;
            case "chevronup":
                line(c, 6, 15, 12, 9);
                line(c, 12, 9, 18, 15);
                break;
            case "chevrondown":
                line(c, 6, 9, 12, 15);
                line(c, 12, 15, 18, 9);
                break;
            case "back":
                line(c, 14, 5, 7, 12);
                line(c, 7, 12, 14, 19);
                break;
            case "up":
                line(c, 6, 14, 12, 8);
                line(c, 12, 8, 18, 14);
                line(c, 12, 8, 12, 20);
                break;
            case "down":
                line(c, 6, 10, 12, 16);
                line(c, 12, 16, 18, 10);
                line(c, 12, 4, 12, 16);
                break;
            case "search":
                c.drawCircle(10.5f, 10.5f, 6.5f, paint);
                line(c, 15.5f, 15.5f, 21, 21);
                break;
            case "info":
                c.drawCircle(12, 12, 9, paint);
                line(c, 12, 11, 12, 17);
                c.drawCircle(12, 7, .5f, paint);
                break;
            case "lock":
                c.drawRoundRect(5, 10, 19, 22, 3, 3, paint);
                c.drawArc(8f, 2f, 16f, 16f, 180f, 180f, false, paint);
                line(c, 12, 15, 12, 17);
                break;
            case "unlock":
                c.drawRoundRect(5, 10, 19, 22, 3, 3, paint);
                c.drawArc(8f, 2f, 18f, 16f, 165f, 190f, false, paint);
                break;
            case "edit":
                c.drawRoundRect(3, 4, 20, 21, 3, 3, paint);
                line(c, 8, 10, 14, 10);
                line(c, 8, 14, 12, 14);
                line(c, 14, 19, 21, 12);
                break;
            case "flip":
                c.drawArc(3f, 3f, 21f, 21f, 200f, 150f, false, paint);
                c.drawArc(3f, 3f, 21f, 21f, 20f, 150f, false, paint);
                line(c, 2f, 8f, 4f, 13f);
                line(c, 4f, 13f, 8f, 11f);
                line(c, 22f, 16f, 20f, 11f);
                line(c, 20f, 11f, 16f, 13f);
                break;
            case "trash":
                c.drawRoundRect(6, 7, 18, 21, 2, 2, paint);
                line(c, 4, 7, 20, 7);
                line(c, 9, 4, 15, 4);
                line(c, 10, 11, 10, 17);
                line(c, 14, 11, 14, 17);
                break;
            case "more":
                // FILL is left set after these dots; the next draw resets the style before any
                // shape.
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(5, 12, 2, paint);
                c.drawCircle(12, 12, 2, paint);
                c.drawCircle(19, 12, 2, paint);
                break;
            case "check":
                line(c, 4, 12, 10, 18);
                line(c, 10, 18, 20, 6);
                break;
            case "write":
                c.drawRoundRect(4, 3, 19, 21, 3, 3, paint);
                line(c, 8, 8, 14, 8);
                line(c, 8, 12, 14, 12);
                line(c, 8, 16, 11, 16);
                line(c, 16, 15, 22, 9);
                line(c, 20, 8, 23, 11);
                break;
            case "play":
                // The triangle is filled, not outlined, unlike the video icon's stroked triangle.
                paint.setStyle(Paint.Style.FILL);
                Path play = new Path();
                play.moveTo(9, 5);
                play.lineTo(19, 12);
                play.lineTo(9, 19);
                play.close();
                c.drawPath(play, paint);
                break;
            case "chat":
                Path chat = new Path();
                chat.moveTo(5, 4);
                chat.lineTo(19, 4);
                chat.quadTo(22, 4, 22, 7);
                chat.lineTo(22, 15);
                chat.quadTo(22, 18, 19, 18);
                chat.lineTo(10, 18);
                chat.lineTo(5, 22);
                chat.lineTo(5, 18);
                chat.quadTo(2, 18, 2, 15);
                chat.lineTo(2, 7);
                chat.quadTo(2, 4, 5, 4);
                c.drawPath(chat, paint);
                line(c, 7, 9, 17, 9);
                line(c, 7, 13, 13, 13);
                break;
            case "history":
                // Sweeping 315 degrees from -135 stops at 180, leaving a 45-degree gap at the
                // upper left where the two lines below add an arrow tip.
                c.drawArc(3f, 3f, 21f, 21f, -135f, 315f, false, paint);
                line(c, 3f, 3f, 3f, 9f);
                line(c, 3f, 9f, 9f, 9f);
                line(c, 12f, 7f, 12f, 12f);
                line(c, 12f, 12f, 16f, 14f);
                break;
            case "eye":
                c.drawOval(2, 7, 22, 17, paint);
                c.drawCircle(12, 12, 2.5f, paint);
                break;
            case "eyeoff":
                c.drawOval(3, 7, 21, 17, paint);
                c.drawCircle(12, 12, 2.5f, paint);
                line(c, 3, 21, 21, 3);
                break;
            case "person":
                c.drawCircle(12, 7, 4, paint);
                // The oval reaches y = 27, past the grid edge, so only its top half arc is drawn
                // and it ends at y = 20.
                c.drawArc(4f, 13f, 20f, 27f, 180f, 180f, false, paint);
                break;
            case "guide":
                c.drawArc(5f, 2f, 19f, 17f, 190f, 160f, false, paint);
                line(c, 8, 17, 16, 17);
                line(c, 9, 20, 15, 20);
                line(c, 12, 1, 12, 0);
                line(c, 2, 8, 4, 8);
                line(c, 20, 8, 22, 8);
                break;
            case "clock":
                c.drawCircle(12, 12, 9, paint);
                line(c, 12, 12, 12, 6);
                line(c, 12, 12, 17, 14);
                break;
            case "remote":
                c.drawCircle(12, 12, 9, paint);
                line(c, 12, 5, 12, 19);
                line(c, 5, 12, 19, 12);
                c.drawCircle(12, 12, 2, paint);
                break;
            case "wallet":
                c.drawRoundRect(3, 5, 21, 20, 3, 3, paint);
                line(c, 5, 5, 17, 2);
                c.drawRoundRect(14, 10, 22, 16, 2, 2, paint);
                c.drawCircle(17, 13, .6f, paint);
                break;
            // Used for every key not listed above.
            default:
                c.drawRoundRect(2f, 3f, 22f, 19f, 4f, 4f, paint);
                line(c, 8f, 22f, 16f, 22f);
                Path fallback = new Path();
                fallback.moveTo(10f, 8f);
                fallback.lineTo(15f, 11f);
                fallback.lineTo(10f, 14f);
                fallback.close();
                c.drawPath(fallback, paint);
                break;
        }
        // Undoes the save, so the canvas matrix is as the caller left it.
        c.restore();
    }

    /**
     * Draws one segment from (a,b) to (d,e) with the shared paint, under whatever canvas transform
     * is in effect.
     */
    private void line(Canvas c, float a, float b, float d, float e) {
        c.drawLine(a, b, d, e, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha is kept and applied in draw after setColor, scaling the color's own alpha.
        this.alpha = alpha;
        // This paint alpha is replaced at the next draw, when setColor and setAlpha are applied
        // again from the color and the stored alpha.
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter stays on the shared Paint across draws, because draw resets only the color,
        // alpha, stroke and style.
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The shapes cover only part of the bounds and their alpha can fall below 255, so the
        // drawable reports itself as translucent.
        return PixelFormat.TRANSLUCENT;
    }
}
