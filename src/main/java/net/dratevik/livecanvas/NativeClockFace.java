/*
 * Draws a clock showing the current device time, either as digital text or as an analog face. The
 * view redraws itself about once a second. The static draw method takes any canvas, bounds and
 * Paint, so it can render the same clock outside this view. The kind string picks the variant:
 * names starting with "digital" take the text path, and every other value draws an analog face,
 * light unless it is a recognised dark or red kind. draw changes the Paint's style, colour,
 * stroke, text alignment and size and never restores them, so callers should not rely on earlier
 * Paint state.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class NativeClockFace extends View {
    private final String style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    NativeClockFace(Context context, String style) {
        super(context);
        this.style = style;
    }

    @Override protected void onDraw(Canvas canvas) {
        draw(canvas, new RectF(0, 0, getWidth(), getHeight()), paint, style);
        // Each draw schedules the next invalidate about 1 s later, which keeps the seconds ticking
        // while the view is being drawn.
        postInvalidateDelayed(1000);
    }

    static void draw(Canvas canvas, RectF bounds, Paint paint, String kind) {
        // kind must be non-null because startsWith is called on it; an unrecognised digital kind
        // draws the text with no background.
        if (kind.startsWith("digital")) {
            Calendar now = Calendar.getInstance();
            if ("digital_dark".equals(kind) || "digital_light".equals(kind)) {
                paint.setStyle(Paint.Style.FILL);
                // The dark and light panels are rounded rectangles with a corner radius of 10% of
                // the height; the ring is a white outline with a radius of 47% of the shorter
                // side.
                paint.setColor("digital_dark".equals(kind) ? 0xe51b1d22 : 0xeaf8f8f8);
                canvas.drawRoundRect(bounds, bounds.height() * 0.1f,
                        bounds.height() * 0.1f, paint);
            } else if ("digital_ring".equals(kind)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1, bounds.height() * 0.02f));
                paint.setColor(0xffffffff);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(),
                        Math.min(bounds.width(), bounds.height()) * 0.47f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor("digital_light".equals(kind) ? 0xff20242a : 0xffffffff);
            // Example: bounds of 300×150 give time text of min(60,50)=50 and date text of
            // min(25,18.75)=18.75, placed 34.5 px below the centre.
            paint.setTextSize(Math.min(bounds.width() / 5f, bounds.height() / 3f));
            // The time baseline sits on the vertical centre, so the digits appear just above it;
            // Locale.CHINA sets the weekday name produced by EEEE.
            canvas.drawText(new SimpleDateFormat("HH:mm:ss", Locale.CHINA)
                    .format(now.getTime()), bounds.centerX(), bounds.centerY(), paint);
            paint.setTextSize(Math.min(bounds.width() / 12f, bounds.height() / 8f));
            canvas.drawText(new SimpleDateFormat("yyyy.MM.dd EEEE", Locale.CHINA)
                    .format(now.getTime()), bounds.centerX(),
                    bounds.centerY() + bounds.height() * 0.23f, paint);
            return;
        }
        Calendar calendar = Calendar.getInstance();
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // The radius is 47% of the shorter side, never below 2, and every later length is a
        // fraction of it.
        float radius = Math.max(2, Math.min(bounds.width(), bounds.height()) * 0.47f);
        boolean dark = "analog_dark".equals(kind);
        boolean red = "analog_red".equals(kind);
        boolean minimal = "analog_minimal".equals(kind);
        int face = dark ? 0xff22252c : red ? 0xffed4267 : 0xfff8f9fa;
        int ink = dark ? 0xffeeeeee : 0xff2d2e30;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(face);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, radius * (minimal ? 0.02f : 0.05f)));
        paint.setColor(ink);
        canvas.drawCircle(cx, cy, radius, paint);
        // Subtracting 90 degrees puts index 0 at twelve o'clock, because angle 0 points right and
        // canvas y grows downward; the ticks run from 80% to 91% of the radius.
        for (int index = 0; index < 12; index++) {
            double angle = Math.toRadians(index * 30 - 90);
            float cosine = (float) Math.cos(angle);
            float sine = (float) Math.sin(angle);
            paint.setStrokeWidth(Math.max(1, radius * 0.025f));
            canvas.drawLine(cx + cosine * radius * 0.80f, cy + sine * radius * 0.80f,
                    cx + cosine * radius * 0.91f, cy + sine * radius * 0.91f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(radius * 0.11f);
        paint.setColor(dark ? 0xffd0d0d0 : 0xff77787b);
        // Numerals sit at 69% of the radius, with the baseline moved down 0.34 of the text size so
        // each digit is roughly centred on its point; the minimal kind skips them.
        for (int index = 1; index <= 12 && !minimal; index++) {
            double angle = Math.toRadians(index * 30 - 90);
            canvas.drawText(String.valueOf(index),
                    cx + (float) Math.cos(angle) * radius * 0.69f,
                    cy + (float) Math.sin(angle) * radius * 0.69f + paint.getTextSize() * 0.34f,
                    paint);
        }
        paint.setTextSize(radius * 0.10f);
        paint.setColor(0xffa9aaad);
        if (!minimal) canvas.drawText("CLOCK", cx, cy - radius * 0.27f, paint);

        // The hour and minute hands move smoothly: at 3:30 the hour hand is at (3 + 0.5) × 30 =
        // 105 degrees. The second hand steps a whole 6 degrees each second.
        int hour = calendar.get(Calendar.HOUR_OF_DAY) % 12;
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        hand(canvas, paint, cx, cy, radius * 0.50f,
                (hour + minute / 60f) * 30f, radius * 0.065f, ink);
        hand(canvas, paint, cx, cy, radius * 0.72f,
                (minute + second / 60f) * 6f, radius * 0.04f, ink);
        hand(canvas, paint, cx, cy, radius * 0.77f,
                second * 6f, Math.max(1, radius * 0.015f), 0xffd44245);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffd44245);
        canvas.drawCircle(cx, cy, radius * 0.05f, paint);
    }

    private static void hand(Canvas canvas, Paint paint, float cx, float cy,
            float length, float degrees, float width, int color) {
        // degrees run clockwise from twelve o'clock; subtracting 90 converts them to the canvas
        // convention where 0 points right.
        double radians = Math.toRadians(degrees - 90);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(radians) * length,
                cy + (float) Math.sin(radians) * length, paint);
    }
}
