/*
 * Draws a product bitmap into a target rectangle in one of two modes. One mode letterboxes the
 * whole bitmap. The other crops to the bitmap's content bounds, fills the area, and sits the
 * product near the bottom on a flattened radial shadow. The static draw methods work with any
 * canvas and paint, and onDraw passes this view's own bitmap and mode. Content bounds are computed
 * once per bitmap and kept in a static weak cache that all callers share.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.util.WeakHashMap;

final class NativeCommerceProductView extends View {
    /**
     * Weak keys let an entry go once its bitmap is no longer reachable elsewhere; access goes
     * through the synchronized contentBounds.
     */
    private static final WeakHashMap<Bitmap, Rect> CONTENT = new WeakHashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean preservePadding;
    private Bitmap image;

    NativeCommerceProductView(Context context) {
        super(context);
        setContentDescription("本场商品图片");
    }

    void setImage(Bitmap temporary) {
        image = temporary;
        invalidate();
    }

    /**
     * Does not invalidate, so the new mode shows only on the next draw.
     */
    void preservePadding(boolean preserve) {
        preservePadding = preserve;
    }

    boolean preservesPadding() {
        return preservePadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        draw(canvas, new RectF(0, 0, getWidth(), getHeight()), image, paint, preservePadding);
    }

    /**
     * Always uses the cropped, shadowed mode.
     */
    static void draw(Canvas canvas, RectF target, Bitmap bitmap, Paint paint) {
        draw(canvas, target, bitmap, paint, false);
    }

    static void draw(
            Canvas canvas,
            RectF target,
            Bitmap bitmap,
            Paint paint,
            boolean preservePadding) {
        // Nothing is drawn for a missing or recycled bitmap or an empty target.
        if (bitmap == null || bitmap.isRecycled()
                || target.width() <= 0 || target.height() <= 0) {
            return;
        }
        if (preservePadding) {
            // Example: a 200x100 bitmap in a 300x300 target gives scale min(1.5, 3) = 1.5, so it
            // is drawn at 300x150 with its top at 75.
            float scale = Math.min(
                    target.width() / bitmap.getWidth(),
                    target.height() / bitmap.getHeight());
            float drawWidth = bitmap.getWidth() * scale;
            float drawHeight = bitmap.getHeight() * scale;
            RectF fitted = new RectF(
                    target.centerX() - drawWidth / 2,
                    target.centerY() - drawHeight / 2,
                    target.centerX() + drawWidth / 2,
                    target.centerY() + drawHeight / 2);
            // The paint may be shared and still hold the shadow gradient from an earlier crop-mode
            // call.
            paint.setShader(null);
            canvas.drawBitmap(bitmap, null, fitted, paint);
            return;
        }
        // Fit the object itself rather than its transparent padding, so the product
        // fills the product area.
        Rect crop = contentBounds(bitmap);
        // Height is capped at 96% and the bottom is raised by 2.5%; e.g. a 100x200 crop in a
        // 300x400 target gives min(3, 1.92) = 1.92, drawn 192x384 from y=6 to 390.
        float scale = Math.min(
                target.width() / crop.width(),
                target.height() * .96f / crop.height());
        float drawWidth = crop.width() * scale;
        float drawHeight = crop.height() * scale;
        RectF output = new RectF(
                target.centerX() - drawWidth / 2,
                target.bottom - drawHeight - target.height() * .025f,
                target.centerX() + drawWidth / 2,
                target.bottom - target.height() * .025f);
        // The clip keeps the shadow and image inside the target; restoreToCount also undoes the
        // nested save below.
        int checkpoint = canvas.save();
        canvas.clipRect(target);
        // RadialGradient rejects a radius of zero or less, hence the 1px floor for tiny crops.
        float shadowWidth = drawWidth * .46f;
        paint.setShader(new RadialGradient(
                output.centerX(), output.bottom, Math.max(1f, shadowWidth),
                0x2e162b25, 0x00162b25, Shader.TileMode.CLAMP));
        canvas.save();
        // Squashing the y-axis to 16% around the bottom center turns the circle into a flat
        // ellipse under the product.
        canvas.scale(1f, .16f, output.centerX(), output.bottom);
        canvas.drawCircle(output.centerX(), output.bottom, shadowWidth, paint);
        canvas.restore();
        paint.setShader(null);
        // An opaque white paint color keeps the bitmap at full alpha after the shadow pass.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, crop, output, paint);
        canvas.restoreToCount(checkpoint);
    }

    /**
     * Opaque bitmaps use their full size without reading pixels; otherwise every pixel is copied
     * into an int array, and the box from find is read as left, top, right, bottom. Both results
     * are cached.
     */
    private static synchronized Rect contentBounds(Bitmap bitmap) {
        Rect cached = CONTENT.get(bitmap);
        if (cached != null) {
            return cached;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Rect bounds = new Rect(0, 0, width, height);
        if (bitmap.hasAlpha()) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] box = NativeProductImageBounds.find(pixels, width, height);
            bounds = new Rect(box[0], box[1], box[2], box[3]);
        }
        CONTENT.put(bitmap, bounds);
        return bounds;
    }
}
