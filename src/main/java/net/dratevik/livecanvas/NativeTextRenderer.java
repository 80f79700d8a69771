/*
 * Lays out and paints styled text inside a rectangle on an Android canvas, using a cached pair of
 * StaticLayouts: a filled one and an outlined one drawn beneath it. Both entry points,
 * requiredHeight and draw, call prepare first, which rebuilds the paints and layouts only when the
 * text, style JSON, box width or reference sizes change. The fields style, unit, padding and the
 * layouts are valid only after that call. draw centres the layout vertically and can paint a
 * rounded background pane, while poster tag slots go to drawTags, which paints up to three pill
 * labels instead.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class NativeTextRenderer {
    /**
     * Matches a yen or fullwidth yen sign, optional spaces, digits and up to two decimals, e.g. "¥
     * 99.5"; the price preset enlarges and recolours each match.
     */
    private static final Pattern MONEY = Pattern.compile("[¥￥]\\s*\\d+(?:\\.\\d{1,2})?");
    private final TextPaint fill = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint stroke = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Context context;
    private NativeTextStyle style;
    private StaticLayout fillLayout;
    private StaticLayout strokeLayout;
    /**
     * Cache key of the last prepare call; every real key contains "|" separators, so the first
     * call always builds.
     */
    private String signature = "";
    private float unit;
    private float padding;

    /**
     * The context is used only for the font lookup in prepare.
     */
    NativeTextRenderer(Context context) { this.context = context.getApplicationContext(); }

    private void prepare(String text, JSONObject object, float boxWidth, float referenceHeight, float referenceWidth) {
        // The JSON object's string form is part of the key, so changing a field in the same object
        // still forces a rebuild.
        String key = text + "|" + object + "|" + boxWidth + "|" + referenceHeight + "|" + referenceWidth;
        if (signature.equals(key)) return;
        signature = key;
        style = new NativeTextStyle(object);
        // Stacks the label as one line per glyph group for vertical poster text.
        if (style.vertical) text = text.replace("AI主播", "AI\n主\n播");
        // Example: referenceHeight 720 gives unit 2; referenceWidth 168 with baseWidth 84 gives
        // widthScale 2; fontSize 28 then yields text size 28*2*2 = 112.
        unit = Math.max(.2f, referenceHeight / 360f);
        float widthScale = Math.max(.1f, Math.min(4f, referenceWidth / style.baseWidth));
        padding = ("strip".equals(style.preset) ? 10 : 3) * unit;
        fill.setTypeface(NativeFonts.scene(context, style.fontFamily, !"normal".equals(style.fontWeight)));
        fill.setTextSize(style.fontSize * unit * widthScale);
        if (style.vertical) {
            float width = Math.max(fill.measureText("AI"), Math.max(fill.measureText("主"), fill.measureText("播")));
            fill.setTextSize(fill.getTextSize() * Math.min(1f, Math.max(1f, boxWidth - padding * 2) / Math.max(1f, width)));
        }
        // Price text is white by default, and style.color is applied only to the money spans.
        fill.setColor("price".equals(style.preset) ? Color.WHITE : style.color);
        fill.setStyle(Paint.Style.FILL);
        fill.setShadowLayer(1.5f * unit, 0, .8f * unit, 0x99000000);
        if ("poster".equals(style.preset)) fill.clearShadowLayer();
        // Copies fill only after every size and typeface change, so the outline glyphs match the
        // fill glyphs exactly.
        stroke.set(fill); stroke.clearShadowLayer(); stroke.setColor(0xCC1E2729); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(1.2f * unit); stroke.setStrokeJoin(Paint.Join.ROUND);
        // The outline gets the size span but not the colour span, because a ForegroundColorSpan
        // would replace the stroke colour.
        SpannableString visible = new SpannableString(text), outline = new SpannableString(text);
        if ("price".equals(style.preset)) {
            Matcher matcher = MONEY.matcher(text);
            while (matcher.find()) {
                visible.setSpan(new ForegroundColorSpan(style.color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                visible.setSpan(new RelativeSizeSpan(1.35f), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                outline.setSpan(new RelativeSizeSpan(1.35f), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Clamped to at least 1 so the layout builder always receives a positive width.
        int width = Math.max(1, Math.round(boxWidth - padding * 2));
        Layout.Alignment alignment = "poster".equals(style.preset) ? ("right".equals(style.alignment) ? Layout.Alignment.ALIGN_OPPOSITE : "left".equals(style.alignment) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER) : "strip".equals(style.preset) ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
        fillLayout = layout(visible, fill, width, alignment);
        strokeLayout = layout(outline, stroke, width, alignment);
    }

    /**
     * Uses no font padding and 1.12 line spacing, and stops at 20 lines.
     */
    private static StaticLayout layout(CharSequence text, TextPaint paint, int width, Layout.Alignment alignment) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(alignment).setIncludePad(false).setLineSpacing(0, 1.12f).setMaxLines(20).build();
    }

    float requiredHeight(String text, JSONObject object, float boxWidth, float referenceHeight, float referenceWidth) {
        prepare(text, object, boxWidth, referenceHeight, referenceWidth);
        // Adds 12 units of vertical room to the laid-out text height.
        return fillLayout.getHeight() + 12f * unit;
    }

    void draw(Canvas canvas, RectF rect, String text, JSONObject object, float referenceHeight, float referenceWidth) {
        // Returns before prepare, so empty text or an empty rect leaves the cache untouched.
        if (text.isEmpty() || rect.width() <= 0 || rect.height() <= 0) return;
        prepare(text, object, rect.width(), referenceHeight, referenceWidth);
        if ("poster".equals(style.preset) && "tags".equals(style.posterRole)) {
            drawTags(canvas, rect, text);
            return;
        }
        // Poster slots shrink the layout to fit the rect height, never enlarge it: with unit 2, a
        // rect 100 tall gives margin 6, and a layout 188 tall gets scale 88/188 ≈ 0.47.
        float margin = style.posterRole.isEmpty() ? 3 * unit : Math.min(3 * unit, rect.height() * .08f), scale = style.posterRole.isEmpty() ? 1 : Math.min(1, Math.max(.1f, rect.height() - margin * 2) / Math.max(1, fillLayout.getHeight()));
        float top = rect.top + Math.max(margin, (rect.height() - fillLayout.getHeight() * scale) / 2);
        // Saving before the clip lets restoreToCount undo the clip, translate and scale together.
        int restore = canvas.save();
        canvas.clipRect(rect);
        if (style.backgroundOpacity > 0) {
            float maxWidth = 0; for (int i = 0; i < fillLayout.getLineCount(); i++) maxWidth = Math.max(maxWidth, fillLayout.getLineWidth(i));
            float pane = Math.min(rect.width(), maxWidth + padding * 2), left = "strip".equals(style.preset) ? rect.centerX() - pane / 2 : rect.left;
            // Converts a percentage to alpha: opacity 22 gives round(56.1) = 56 in the top byte,
            // over the background's RGB.
            background.setColor((style.backgroundColor & 0xffffff) | (Math.round(style.backgroundOpacity * 255 / 100f) << 24));
            // Poster slots fill the whole rect; other text gets a pane 5 units above and below the
            // text, kept inside the rect.
            RectF box = style.posterRole.isEmpty() ? new RectF(left, Math.max(rect.top, top - 5 * unit), left + pane, Math.min(rect.bottom, top + fillLayout.getHeight() + 5 * unit)) : rect;
            float radius = "banner".equals(style.posterRole) ? 0 : style.cornerRadius * unit;
            canvas.drawRoundRect(box, radius, radius, background);
        }
        // With scale 1 the layout's own alignment applies; when scaled, the reduced width is
        // placed by hand to the right, left or centre.
        float x = rect.left + padding; if (scale < 1) { if ("right".equals(style.alignment)) x = rect.right - padding - fillLayout.getWidth() * scale; else if ("left".equals(style.alignment)) x = rect.left + padding; else x = rect.centerX() - fillLayout.getWidth() * scale / 2; }
        // The outline is drawn first so the fill covers its inner half; poster text has no
        // outline.
        canvas.translate(x, top); canvas.scale(scale, scale); if (!"poster".equals(style.preset)) strokeLayout.draw(canvas); fillLayout.draw(canvas);
        canvas.restoreToCount(restore);
    }

    /**
     * Splits on middle dots or newlines and keeps at most three non-empty trimmed tags, centred as
     * a row of pills.
     */
    private void drawTags(Canvas canvas, RectF rect, String text) {
        ArrayList<String> tags = new ArrayList<>(); for (String item : text.split("\\s*[·\\n]\\s*")) { if (!item.trim().isEmpty() && tags.size() < 3) tags.add(item.trim()); }
        if (tags.isEmpty()) return;
        int restore = canvas.save();
        canvas.clipRect(rect);
        float height = Math.min(rect.height(), 25 * unit), gap = Math.min(7 * unit, height * .28f), pillPadding = Math.min(10 * unit, height * .4f);
        // Each tag gets an equal share of the width left after the gaps.
        float available = (rect.width() - gap * (tags.size() - 1)) / tags.size(), maxTextSize = fill.getTextSize();
        Paint.FontMetrics metrics = fill.getFontMetrics();
        // The text size at which the font's ascent-to-descent span fits the pill height minus a
        // small inset.
        float fittedAtMax = maxTextSize * Math.max(1, height - Math.min(6 * unit, height * .2f)) / Math.max(1, metrics.descent - metrics.ascent);
        float[] tagWidths = new float[tags.size()], tagTextSizes = new float[tags.size()];
        float total = 0;
        for (int index = 0; index < tags.size(); index++) {
            // Width scales linearly with size: a share of 100 with padding 10 and text 160 wide at
            // size 40 gives 80*40/160 = 20, capped by the base and height-fit sizes.
            tagTextSizes[index] = Math.min(fittedAtMax, Math.min(maxTextSize, Math.max(.1f, available - pillPadding * 2) * maxTextSize / Math.max(1, fill.measureText(tags.get(index)))));
            fill.setTextSize(tagTextSizes[index]);
            tagWidths[index] = Math.min(available, fill.measureText(tags.get(index)) + pillPadding * 2);
            total += tagWidths[index];
            // Restores the base size so the next tag is measured from the same starting size.
            fill.setTextSize(maxTextSize);
        }
        total += gap * (tags.size() - 1);
        float left = rect.centerX() - total / 2;
        // Without background opacity, the pill colour is derived from the text colour through
        // NativeCommerceTheme.mix.
        background.setColor(style.backgroundOpacity > 0 ? (style.backgroundColor & 0xffffff) | (Math.round(style.backgroundOpacity * 255 / 100f) << 24) : NativeCommerceTheme.mix(style.color, 88));
        fill.setTextAlign(Paint.Align.CENTER);
        for (int index = 0; index < tags.size(); index++) {
            RectF pill = new RectF(left, rect.centerY() - height / 2, left + tagWidths[index], rect.centerY() + height / 2);
            canvas.drawRoundRect(pill, height / 2, height / 2, background);
            fill.setTextSize(tagTextSizes[index]);
            Paint.FontMetrics tagMetrics = fill.getFontMetrics();
            // Offsets the baseline by half the ascent and descent so the glyphs sit centred in the
            // pill.
            canvas.drawText(tags.get(index), pill.centerX(), pill.centerY() - (tagMetrics.ascent + tagMetrics.descent) / 2, fill);
            left += tagWidths[index] + gap;
        }
        // fill is shared with the cached layouts, so alignment and size must be put back after the
        // pills are drawn.
        fill.setTextAlign(Paint.Align.LEFT);
        fill.setTextSize(maxTextSize);
        canvas.restoreToCount(restore);
    }

}
