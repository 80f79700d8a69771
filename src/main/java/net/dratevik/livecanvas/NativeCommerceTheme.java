/*
 * Derives a readable accent color from product images and paints procedural commerce backgrounds
 * onto an Android Canvas. An image's main color comes from scaling it down, cropping its centre,
 * bucketing its saturated pixels into a 512-entry color histogram and averaging the most populated
 * bucket. That color then goes through readable(), which darkens it until it contrasts with its
 * own pale tint. The color drives either the gradient, leaf and hill scene in drawBackground or
 * one of several JSON-selected "signature" scenes in drawMarketBackground, which lays out shapes
 * in a 0..100 coordinate space around the product area from the template layout.
 */
package net.dratevik.livecanvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor at the end blocks instances.
 */
final class NativeCommerceTheme {
    /**
     * KEYS, NAMES and DEFAULTS are parallel arrays of six entries each, so index i names the same
     * theme in all three.
     */
    static final String[] KEYS = {"minimal", "heritage", "premium", "fresh", "tech", "beauty"};
    static final String[] NAMES = {"简约", "国货", "轻奢", "清新", "数码", "美妆"};
    static final int[] DEFAULTS = {0xff1b5752, 0xff15533c, 0xff765334, 0xff24695b, 0xff233f55, 0xff8d335a};
    /**
     * The first six swatches equal DEFAULTS in order, followed by two extra colors.
     */
    static final int[] SWATCHES = {0xff1b5752, 0xff15533c, 0xff765334, 0xff24695b, 0xff233f55, 0xff8d335a, 0xff894532, 0xff574c84};

    /**
     * Blends an opaque color toward white, with whitePercent clamped to 0..100 and each channel
     * truncated by integer division; alpha is always forced opaque. Example: red channel 27 at 88%
     * white gives (27*12 + 255*88)/100 = 22764/100 = 227.
     */
    static int mix(int color, int whitePercent) {
        int white = Math.max(0, Math.min(100, whitePercent));
        int dark = 100 - white;
        int r = (((color >> 16) & 255) * dark + 255 * white) / 100;
        int g = (((color >> 8) & 255) * dark + 255 * white) / 100;
        int b = ((color & 255) * dark + 255 * white) / 100;
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Relative luminance in 0..1: each channel is linearised with the sRGB transfer curve and
     * weighted. The shift 16 - i*8 walks red, green and blue in that order. Alpha is ignored.
     */
    static double luminance(int color) {
        double result = 0;
        final double[] weights = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double value = ((color >> (16 - i * 8)) & 255) / 255.0;
            result += weights[i] * (value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4));
        }
        return result;
    }

    /**
     * WCAG-style contrast ratio from 1 to 21; argument order does not matter because max and min
     * are taken.
     */
    static double contrast(int a, int b) {
        double lighter = luminance(a), darker = luminance(b);
        return (Math.max(lighter, darker) + .05) / (Math.min(lighter, darker) + .05);
    }

    /**
     * Darkens a color by 8% per step until it reaches a 4.5 contrast ratio against its own 88%
     * white tint. Because the tint is recomputed from the darkened color each pass, both sides
     * move. The 40-step cap bounds the loop, and the last value is returned whether or not the
     * ratio was reached.
     */
    static int readable(int color) {
        int result = color | 0xff000000;
        for (int i = 0; i < 40 && contrast(result, mix(result, 88)) < 4.5; i++) {
            result = 0xff000000 | ((((result >> 16) & 255) * 92 / 100) << 16)
                    | ((((result >> 8) & 255) * 92 / 100) << 8) | ((result & 255) * 92 / 100);
        }
        return result;
    }

    /**
     * Drops alpha and formats six uppercase hex digits; Locale.ROOT keeps the formatting
     * independent of the device locale.
     */
    static String hex(int color) {
        return String.format(Locale.ROOT, "#%06X", color & 0xffffff);
    }

    /**
     * Finds the dominant saturated color among ARGB pixels. Each channel is cut to 3 bits for 512
     * buckets, and per-bucket channel sums are kept in longs so large images cannot overflow. The
     * result is the mean of the most populated bucket, not the bucket's corner value.
     */
    static int primary(int[] pixels, int fallback) {
        int[] counts = new int[512];
        long[] red = new long[512], green = new long[512], blue = new long[512];
        for (int pixel : pixels) {
            // Pixels with alpha below 220 are skipped so translucent edges do not vote.
            if ((pixel >>> 24) < 220) continue;
            int r = (pixel >> 16) & 255, g = (pixel >> 8) & 255, b = pixel & 255;
            int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            // Rejects near-white, very dark and low-saturation pixels (channel spread under 40),
            // so backdrops and greys do not win.
            if ((max > 245 && min > 225) || max < 35 || max - min < 40) continue;
            // Example: r=200, g=80, b=40 gives 6*64 + 2*8 + 1 = 401.
            int key = (r / 32) * 64 + (g / 32) * 8 + (b / 32);
            counts[key]++;
            red[key] += r;
            green[key] += g;
            blue[key] += b;
        }
        int best = -1;
        for (int i = 0; i < counts.length; i++) {
            // Strict greater-than means a tie keeps the lowest bucket index.
            if (counts[i] > 0 && (best < 0 || counts[i] > counts[best])) best = i;
        }
        // An empty array, or one where every pixel was filtered out, yields the darkened fallback
        // instead.
        if (best < 0) return readable(fallback);
        return readable(0xff000000 | ((int) (red[best] / counts[best]) << 16)
                | ((int) (green[best] / counts[best]) << 8) | (int) (blue[best] / counts[best]));
    }

    /**
     * A null bitmap yields readable(fallback). Otherwise the image is filtered down to 64x64 and
     * only the central 52x52 block, starting 6 pixels in from each edge, is sampled, which keeps
     * borders and frames out of the histogram.
     */
    static int primary(Bitmap bitmap, int fallback) {
        if (bitmap == null) return readable(fallback);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
        int[] pixels = new int[52 * 52];
        small.getPixels(pixels, 0, 52, 6, 6, 52, 52);
        // Recycles the scaled copy only when it is a separate object, so the caller's bitmap stays
        // usable.
        if (small != bitmap) small.recycle();
        return primary(pixels, fallback);
    }

    /**
     * Allocates a new ARGB bitmap that the caller owns: "16:9" gives 1920x1080, "1:1" gives
     * 1080x1080 and any other value, null included, gives 1080x1920.
     */
    static Bitmap background(String ratio, int primary, int form) {
        int w = "16:9".equals(ratio) ? 1920 : 1080;
        int h = "1:1".equals(ratio) || "16:9".equals(ratio) ? 1080 : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawBackground(new Canvas(bitmap), new RectF(0, 0, w, h), primary, form);
        return bitmap;
    }

    /**
     * Paints the gradient scene into target. It returns early for an empty rectangle, and the
     * save, clip and translate let every shape use local 0..w by 0..h coordinates until
     * restoreToCount undoes them.
     */
    static void drawBackground(Canvas canvas, RectF target, int primary, int form) {
        float w = target.width(), h = target.height();
        if (w <= 0 || h <= 0) return;
        int count = canvas.save();
        canvas.clipRect(target);
        canvas.translate(target.left, target.top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // form picks the fixed gradient stops: 2 and 5 change the start color, and 4 and 5 change
        // the middle one. The middle and end stops are both tinted from primary.
        int start = form == 2 ? 0xffeee7dc : form == 5 ? 0xfff2e0e8 : 0xffcde6e8;
        int soft = form == 4 ? 0xffe1ebf0 : form == 5 ? 0xffece4ef : 0xffe8efd8;
        // The gradient runs diagonally from the top-right corner to the bottom-left.
        paint.setShader(new LinearGradient(w, 0, 0, h, new int[]{start, blend(soft, mix(primary, 90), .28f), mix(primary, 80)},
                new float[]{0, .65f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
        // Two radial glows centred partly outside the edges light the left and right sides.
        glow(canvas, paint, -w * .06f, h * .18f, w * .52f, 0x70e1edab);
        glow(canvas, paint, w * 1.07f, h * .44f, w * .42f, 0x8be2f2f3);
        // Forms 0, 1 and 3 get three overlapping leaves near the lower left; form 4 gets faint
        // vertical lines; other forms get no motif.
        if (form == 0 || form == 1 || form == 3) {
            paint.setAlpha(165);
            leaf(canvas, paint, w, h, -.13f, .69f, .29f, .16f, -24, blend(primary, 0xff377c38, .35f));
            leaf(canvas, paint, w, h, -.12f, .79f, .34f, .15f, -12, blend(primary, 0xff285b27, .22f));
            leaf(canvas, paint, w, h, -.06f, .88f, .28f, .15f, 18, primary);
            // leaf() leaves the paint at a partial alpha, so full opacity is restored here; the
            // hill's shader fill further down is multiplied by the paint alpha.
            paint.setAlpha(255);
        } else if (form == 4) {
            // Keeps primary's RGB but sets a very low alpha for faint lines.
            paint.setColor((primary & 0x00ffffff) | 0x12000000);
            paint.setStrokeWidth(w * 0.0018f);
            for (int i = 0; i < 5; i++) {
                float x = w * (.90f + i * .02f);
                canvas.drawLine(x, h * .47f, x, h * .86f, paint);
            }
            paint.setAlpha(255);
        }
        // The hill fills roughly the bottom 12% of the target under a gently curved top edge.
        Path hill = new Path();
        hill.moveTo(0, h * .885f);
        hill.cubicTo(w * .30f, h * .866f, w * .70f, h * .885f, w, h * .88f);
        hill.lineTo(w, h);
        hill.lineTo(0, h);
        hill.close();
        paint.setShader(new LinearGradient(0, h * .87f, 0, h, mix(primary, 48), mix(primary, 66),
                Shader.TileMode.CLAMP));
        canvas.drawPath(hill, paint);
        paint.setShader(null);
        // The outline retraces only the hill's curved top edge as a stroke. Its width never drops
        // below 1 pixel, and form 1 uses a fixed color instead of a primary tint.
        paint.setColor(form == 1 ? 0xffe6d77d : mix(primary, 75));
        paint.setStrokeWidth(Math.max(1, h * .003f));
        paint.setStyle(Paint.Style.STROKE);
        Path outline = new Path();
        outline.moveTo(0, h * .885f);
        outline.cubicTo(w * .30f, h * .866f, w * .70f, h * .885f, w, h * .88f);
        canvas.drawPath(outline, paint);
        canvas.restoreToCount(count);
    }

    /**
     * The template's primaryColor is parsed with the theme's parsed primaryColor as the fallback
     * argument, and that lookup has a fixed default as its own fallback. The "brand" signature
     * hands off to drawBackground with form 1.
     */
    static void drawMarketBackground(Canvas canvas, RectF target, JSONObject theme, JSONObject template) {
        int primary = NativeTextStyle.parseColor(template.optString("primaryColor"),
                NativeTextStyle.parseColor(theme.optString("primaryColor"), 0xff15533c));
        String signature = theme.optString("signature");
        if ("brand".equals(signature)) {
            drawBackground(canvas, target, primary, 1);
            return;
        }
        float w = target.width(), h = target.height();
        if (w <= 0 || h <= 0) return;
        int count = canvas.save();
        canvas.clipRect(target);
        canvas.translate(target.left, target.top);
        // From here on every coordinate is a percentage of the target; x and y scale
        // independently, so strokes and corner radii stretch with the aspect ratio.
        canvas.scale(w / 100f, h / 100f);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int background = NativeTextStyle.parseColor(theme.optString("backgroundColor"), 0xffeef3ed);
        p.setColor(background);
        // The theme background is painted first, so an unknown signature still gets a plain fill.
        canvas.drawRect(0, 0, 100, 100, p);
        // Targets wider than tall read the "16:9" layout; square targets count as portrait and
        // read "9:16".
        boolean landscape = target.width() > target.height();
        JSONObject layout = NativeTemplateCatalog.layout(template, landscape ? "16:9" : "9:16");
        JSONObject products = layout == null ? null : layout.optJSONObject("products");
        // Without a layout or a products entry, the product area defaults to x 5, y 50, width 90,
        // height 40.
        float productX = products == null ? 5 : (float) products.optDouble("x", 5);
        float productY = products == null ? 50 : (float) products.optDouble("y", 50);
        float productW = products == null ? 90 : (float) products.optDouble("width", 90);
        float productH = products == null ? 40 : (float) products.optDouble("height", 40);
        // The pedestal sits under the product area but never lower than 95, which leaves room for
        // floor bands.
        float pedestalY = Math.min(95, productY + productH);
        if ("living".equals(signature)) {
            p.setColor(0xfff8fbf8);
            canvas.drawRoundRect(5, 20, 43, 60, 1, 1, p);
            p.setColor(0xffd6e4df);
            p.setStrokeWidth(0.6f);
            canvas.drawLine(24, 20, 24, 60, p);
            canvas.drawLine(5, 40, 43, 40, p);
            p.setColor(0xffc7d5ce);
            canvas.drawRect(4, 60, 45, 62, p);
            p.setColor(0xffdce1d5);
            canvas.drawRoundRect(61, 12, 99, 88, 19, 14, p);
            p.setColor(0xffc6b59a);
            canvas.drawRect(0, pedestalY, 100, 100, p);
            p.setColor(0xffdfd3bd);
            canvas.drawRoundRect(productX - 3, pedestalY - 2, productX + productW + 3, pedestalY + 1, 1, 1, p);
            p.setColor(0x22ffffff);
            p.setStrokeWidth(0.15f);
            // Thin translucent lines every 2 units under the pedestal.
            for (int i = 0; i < 5; i++)
                canvas.drawLine(0, pedestalY + 2 + i * 2, 100, pedestalY + 2 + i * 2, p);
        } else if ("beauty".equals(signature)) {
            // Diagonal wash from a fixed pale color to the theme background, drawn over the plain
            // fill.
            p.setShader(new LinearGradient(0, 0, 100, 100, 0xFFF9EDF3, background, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 100, 100, p);
            p.setShader(null);
            p.setColor(0xffd7b5c7);
            canvas.drawOval(1, 23, 67, 87, p);
            p.setColor(0xfff1ecf0);
            canvas.drawOval(3, 25, 65, 85, p);
            p.setColor(0x55ffffff);
            canvas.drawOval(10, 29, 29, 77, p);
            p.setColor(0xfff9f3f7);
            canvas.drawRoundRect(productX - 1, pedestalY - 1.5f, productX + productW + 2, pedestalY + 3, 2, 2, p);
            p.setColor(0xffc9a1b7);
            canvas.drawRect(0, 94, 100, 100, p);
            p.setColor(0xffb98aa5);
            canvas.drawRect(0, 93.5f, 100, 94, p);
        } else if ("tech".equals(signature)) {
            p.setColor(0xff174357);
            p.setStrokeWidth(0.12f);
            // Eleven vertical and eleven horizontal lines; the rows run from y 28 to 28 + 10*6.5 =
            // 93.
            for (int i = 0; i <= 10; i++) {
                canvas.drawLine(i * 10, 28, i * 10, 93, p);
                canvas.drawLine(0, 28 + i * 6.5f, 100, 28 + i * 6.5f, p);
            }
            p.setColor(0xff0f3041);
            canvas.drawRoundRect(productX - 2, productY - 2, productX + productW + 2, pedestalY + 3, 3, 3, p);
            p.setColor(0xff2b7991);
            // A trapezoid deck 5 units deep that narrows under the product area.
            Path deck = new Path();
            deck.moveTo(productX - 3, pedestalY);
            deck.lineTo(productX + productW + 3, pedestalY);
            deck.lineTo(productX + productW - 2, pedestalY + 5);
            deck.lineTo(productX + 2, pedestalY + 5);
            deck.close();
            canvas.drawPath(deck, p);
            p.setColor(0xff5dd1d9);
            p.setStrokeWidth(.4f);
            canvas.drawLine(productX - 3, pedestalY, productX + productW + 3, pedestalY, p);
            p.setColor(0xff133548);
            canvas.drawRect(0, 94, 100, 100, p);
            p.setColor(0xff5dd1d9);
            canvas.drawRect(6, 93.4f, 16, 94, p);
        } else if ("snack".equals(signature)) {
            // Ten 10-unit columns alternate two colors, each a rectangle plus an oval below it,
            // giving a scalloped top edge.
            for (int i = 0; i < 10; i++) {
                p.setColor(i % 2 == 0 ? 0xffcf452b : 0xffffe799);
                canvas.drawRect(i * 10, 0, (i + 1) * 10, 4, p);
                canvas.drawOval(i * 10, 2, (i + 1) * 10, 6, p);
            }
            p.setColor(0xffffd768);
            canvas.drawRoundRect(2, 31, 30, 68, 3, 3, p);
            p.setColor(0xffcf452b);
            canvas.drawRect(0, pedestalY - 1, 100, 100, p);
            p.setColor(0xffffd768);
            canvas.drawRect(0, pedestalY - 2, 100, pedestalY, p);
            p.setColor(0x44ffffff);
            p.setStrokeWidth(.3f);
            // Six lines at x = 0, 20, ..., 100 over the floor band.
            for (int i = 0; i < 6; i++)
                canvas.drawLine(i * 20, pedestalY, i * 20, 100, p);
        } else if ("tea".equals(signature)) {
            p.setColor(0xffd7dfd1);
            canvas.drawOval(0, 23, 75, 82, p);
            p.setColor(0xffecf0e7);
            canvas.drawOval(2, 25, 73, 80, p);
            p.setColor(0xffa5b3a0);
            p.setStrokeWidth(0.3f);
            canvas.drawLine(38, 25, 38, 80, p);
            canvas.drawLine(5, 45, 69, 45, p);
            canvas.drawLine(5, 61, 69, 61, p);
            p.setColor(0xffad9371);
            // The tea shelf runs from just left of the product area to x 99, with two legs below
            // it.
            canvas.drawRoundRect(productX - 3, pedestalY - 1, 99, pedestalY + 2, .5f, .5f, p);
            p.setColor(0xff755f49);
            canvas.drawRect(productX + 3, pedestalY + 2, productX + 6, 100, p);
            canvas.drawRect(93, pedestalY + 2, 96, 100, p);
            p.setColor(0x66708b68);
            p.setStrokeWidth(.3f);
            canvas.drawLine(0, 57, 6, 88, p);
            canvas.drawLine(3, 59, 10, 92, p);
            // Four translucent ovals stacked 7 units apart, partly clipped at the left edge.
            for (int i = 0; i < 4; i++) {
                p.setColor(0x44708b68);
                canvas.drawOval(-6, 62 + i * 7, 10, 65 + i * 7, p);
            }
        } else if ("fashion".equals(signature)) {
            p.setColor(0xffe4e3e7);
            canvas.drawRect(0, 12, 33, 93, p);
            p.setColor(0xfffafafa);
            canvas.drawRect(36, 10, 98, 94, p);
            // The two horizontal rules take the theme's primary color.
            p.setColor(primary);
            p.setStrokeWidth(.25f);
            canvas.drawLine(5, 11, 96, 11, p);
            canvas.drawLine(5, 93.5f, 96, 93.5f, p);
            p.setColor(0xffd8d5db);
            canvas.drawRoundRect(productX, productY, productX + productW, pedestalY, .5f, .5f, p);
            p.setColor(0xffbdacb8);
            canvas.drawRect(0, 0, 1.2f, 100, p);
        } else if ("luxury".equals(signature)) {
            p.setShader(new LinearGradient(0, 0, 100, 100, 0xFF2E343C, background, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, 100, 100, p);
            p.setShader(null);
            p.setColor(0xff384049);
            canvas.drawRoundRect(productX - 4, productY - 12, productX + productW + 4, pedestalY + 1, 26, 18, p);
            p.setColor(0xffa98c5a);
            // Stroke style is used only for the arch outline; switching back to FILL is needed, or
            // the following rectangle and oval would also be drawn as outlines.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(.35f);
            canvas.drawRoundRect(productX - 3, productY - 11, productX + productW + 3, pedestalY, 25, 17, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xff8e7959);
            canvas.drawRect(productX - 3, pedestalY - 2, productX + productW + 3, pedestalY + 5, p);
            p.setColor(0xffc9b991);
            canvas.drawOval(productX - 3, pedestalY - 5, productX + productW + 3, pedestalY + 1, p);
            p.setColor(0xff9c845b);
            canvas.drawRect(6, 93.4f, 94, 93.8f, p);
        } else if ("everyday".equals(signature)) {
            p.setColor(0xfff8fcfd);
            canvas.drawRoundRect(productX - 1, productY - 1, productX + productW + 1, pedestalY + 1, 3, 3, p);
            p.setColor(0xffbddbd7);
            canvas.drawRoundRect(53, 30, 98, 89, 3, 3, p);
            p.setColor(0xff7ebbbb);
            canvas.drawRect(50.5f, 32, 51, 88, p);
            p.setColor(0xffedf6f9);
            canvas.drawRect(0, 90, 100, 96, p);
            p.setColor(primary);
            // A solid primary-colored band across the bottom 4 units.
            canvas.drawRect(0, 96, 100, 100, p);
        } else if ("pop".equals(signature)) {
            p.setColor(0xffcad9f5);
            polygon(canvas, p, 18, 26, 77, 23, 81, 91, 20, 94);
            p.setColor(0xfff8f1ce);
            // The starburst is centred on the product area, with radii at 60% of its width and 56%
            // of its height.
            starburst(canvas, p, productX + productW / 2f, productY + productH / 2f,
                    productW * .6f, productH * .56f);
            p.setColor(0xffe7689d);
            canvas.drawRoundRect(64, 47, 100, 91, 3, 3, p);
            p.setColor(0xffe9eff9);
            canvas.drawRoundRect(66, 49, 98, 89, 2, 2, p);
            p.setColor(0xff2946aa);
            canvas.drawRect(0, 95, 100, 100, p);
            p.setColor(0x332946aa);
            // A 5x5 dot grid spaced 2 units apart, starting at (1, 70).
            for (int y = 0; y < 5; y++)
                for (int x = 0; x < 5; x++)
                    canvas.drawCircle(1 + x * 2, 70 + y * 2, .25f, p);
        }
        canvas.restoreToCount(count);
    }

    /**
     * Treats values as x,y pairs forming a closed polygon, so it expects an even count of at least
     * two.
     */
    private static void polygon(Canvas canvas, Paint p, float... values) {
        Path path = new Path();
        path.moveTo(values[0], values[1]);
        for (int i = 2; i < values.length; i += 2)
            path.lineTo(values[i], values[i + 1]);
        path.close();
        canvas.drawPath(path, p);
    }

    /**
     * 24 vertices spaced pi/12 (15 degrees) apart alternate between the full radii and 85% of
     * them, giving 12 shallow points.
     */
    private static void starburst(Canvas canvas, Paint p, float x, float y, float rx, float ry) {
        Path star = new Path();
        int points = 24;
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * i / (points / 2.0);
            float factor = i % 2 == 0 ? 1f : .85f;
            float px = x + (float) Math.cos(angle) * rx * factor;
            float py = y + (float) Math.sin(angle) * ry * factor;
            if (i == 0) star.moveTo(px, py);
            else star.lineTo(px, py);
        }
        star.close();
        canvas.drawPath(star, p);
    }

    /**
     * Linear interpolation of each channel: amount 0 returns a, amount 1 returns b, and the result
     * is always opaque.
     */
    private static int blend(int a, int b, float amount) {
        float minimum = 1 - amount;
        return Color.rgb(Math.round(Color.red(a) * minimum + Color.red(b) * amount),
                Math.round(Color.green(a) * minimum + Color.green(b) * amount),
                Math.round(Color.blue(a) * minimum + Color.blue(b) * amount));
    }

    /**
     * Fades from color at the centre to the same RGB at zero alpha on the rim. The shader is
     * cleared afterwards so later plain fills on the shared paint are not gradient-filled.
     */
    private static void glow(Canvas canvas, Paint paint, float x, float y, float r, int color) {
        paint.setShader(new RadialGradient(x, y, r, color, color & 0x00ffffff, Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, r, paint);
        paint.setShader(null);
    }

    /**
     * Draws one leaf on a saved canvas placed at (ox*w, oy*h) and rotated by angle degrees. Length
     * scales with width and breadth with height, and the two cubic curves form the upper and lower
     * edges meeting at the tip (length, 0).
     */
    private static void leaf(Canvas canvas, Paint paint, float w, float h, float ox, float oy,
            float lenRatio, float widthRatio, float angle, int color) {
        int count = canvas.save();
        canvas.translate(ox * w, oy * h);
        canvas.rotate(angle);
        Path path = new Path();
        float length = lenRatio * w;
        float width = widthRatio * h;
        path.moveTo(0, 0);
        path.cubicTo(length * .28f, -width * .65f, length * .88f, -width * .35f, length, 0);
        path.cubicTo(length * .68f, width * .60f, length * .20f, width * .38f, 0, 0);
        path.close();
        // The gradient is set before the alpha, so the alpha applies to the shaded fill, which
        // goes from a 43% white tint at the top to the base color.
        paint.setShader(new LinearGradient(0, -width * .25f, 0, width * .30f,
                mix(color, 43), color, Shader.TileMode.CLAMP));
        paint.setAlpha(165);
        canvas.drawPath(path, paint);
        paint.setShader(null);
        // The vein uses a 55% white tint with a fixed partial alpha. The paint keeps that alpha
        // after return, while its style is put back to FILL for the caller.
        paint.setColor((mix(color, 55) & 0x00ffffff) | 0x88000000);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(w * 0.002f);
        Path vein = new Path();
        vein.moveTo(0, 0);
        vein.quadTo(length * .52f, width * .06f, length, 0);
        canvas.drawPath(vein, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.restoreToCount(count);
    }

    private NativeCommerceTheme() {}
}
