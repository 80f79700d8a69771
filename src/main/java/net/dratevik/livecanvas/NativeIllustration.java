/*
 * Draws one of several flat vector scenes as an Android Drawable, choosing the scene from the kind
 * string given to the constructor. draw maps the drawable's bounds onto a fixed design box sized
 * by the intrinsic width and height, then hands off to one scene method; a kind that matches no
 * branch gets the studio scene. All scene methods share one Paint, which fill and stroke
 * reconfigure before each shape, so every draw call uses the style and color set last. The
 * drawable's alpha is stored and reapplied by fill and stroke. The two desk scenes reuse product
 * and studio by drawing them scaled down inside a saved canvas state.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NativeIllustration extends Drawable {
    /**
     * All palette colors are fully opaque ARGB values; the visible transparency comes only from
     * the alpha field, applied after each color is set.
     */
    private static final int INK = 0xFF6F8078;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int WARM = 0xFFFFB46B;
    private static final int PALE = 0xFFF2F7F3;
    private static final int SUN = 0xFFFFD166;
    private static final int MINT = 0xFFEDFAF2;
    private static final int GREEN = 0xFF1A8F60;
    private static final int LIME = 0xFFDFF7EA;
    private final String kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Drawable alpha in the 0 to 255 range, starting fully opaque; fill and stroke copy it into
     * the paint.
     */
    private int alpha = 255;
    /**
     * True for the five kinds drawn in the smaller 194 by 148 box and shifted in draw; a null kind
     * makes every equals check here false.
     */
    private final boolean caseScene;

    NativeIllustration(String kind) {
        this.kind = kind;
        caseScene = "apparel".equals(kind) || "store".equals(kind)
                || "skincare".equals(kind) || "home".equals(kind)
                || "knowledge".equals(kind);
    }

    /**
     * Desk kinds are checked first; the desk and case sets share no kind, so the order only keeps
     * the checks cheap. Sizes are 360x152 for desk, 194x148 for case scenes, 240x180 for the rest.
     */
    @Override public int getIntrinsicWidth() {
        if (deskScene()) return 360;
        return caseScene ? 194 : 240;
    }
    @Override public int getIntrinsicHeight() {
        if (deskScene()) return 152;
        return caseScene ? 148 : 180;
    }
    private boolean deskScene() { return "product-desk".equals(kind) || "live-desk".equals(kind); }
    @Override public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Scales the design box onto the bounds; for example, bounds of 120x90 with the default
        // 240x180 box give 0.5 on both axes. The intrinsic sizes are never zero, but empty bounds
        // give a zero scale and nothing visible.
        canvas.scale((float) getBounds().width() / getIntrinsicWidth(), (float) getBounds().height() / getIntrinsicHeight());
        // Applied after the scale, so the shift is in design units: apparel's x range 41 to 199
        // lands at 9 to 167 inside the 194-wide box, and its y range 22 to 153 lands at 10 to 141
        // inside 148.
        if (caseScene) canvas.translate(-32, -12);
        // "voice" and "person" share one drawing; null and any unlisted kind fall through to
        // studio.
        if ("wallet".equals(kind)) wallet(canvas);
        else if ("product".equals(kind)) product(canvas);
        else if ("chat".equals(kind)) chat(canvas);
        else if ("voice".equals(kind) || "person".equals(kind)) voice(canvas);
        else if ("apparel".equals(kind)) apparel(canvas);
        else if ("store".equals(kind)) store(canvas);
        else if ("skincare".equals(kind)) skincare(canvas);
        else if ("home".equals(kind)) home(canvas);
        else if ("knowledge".equals(kind)) knowledge(canvas);
        else if ("broadcast".equals(kind)) broadcast(canvas);
        else if ("product-desk".equals(kind)) productDesk(canvas);
        else if ("live-desk".equals(kind)) liveDesk(canvas);
        else studio(canvas);
        // Undoes the translate and scale, along with any save a scene method left open.
        canvas.restoreToCount(save);
    }

    /**
     * Screen with a play triangle and two pairs of signal arcs. The right arcs sweep from -65 to
     * 65 degrees, facing right, and the left arcs sweep from 115 to 245 degrees, mirroring them.
     */
    private void broadcast(Canvas c) {
        round(c, 83, 17, 157, 164, 16, WHITE);
        round(c, 90, 36, 150, 145, 9, MINT);
        stroke(INK, 2);
        c.drawLine(109, 27, 131, 27, paint);
        c.drawLine(111, 154, 129, 154, paint);
        Path play = new Path(); play.moveTo(109, 74); play.lineTo(132, 90); play.lineTo(109, 106); play.close();
        fill(GREEN); c.drawPath(play, paint);
        stroke(GREEN, 3); c.drawArc(171, 59, 196, 119, -65, 130, false, paint);
        c.drawArc(166, 40, 219, 138, -65, 130, false, paint);
        c.drawArc(44, 59, 69, 119, 115, 130, false, paint);
        c.drawArc(21, 40, 74, 138, 115, 130, false, paint);
    }

    private void apparel(Canvas c) {
        // Hanger with a shirt.
        stroke(INK, 2);
        // Android arc angles start at 3 o'clock and grow clockwise, so 180 plus 230 runs from the
        // left, over the top, to 50 degrees below the right: the hanger's hook.
        c.drawArc(109, 22, 132, 44, 180, 230, false, paint);
        c.drawLine(120, 44, 120, 55, paint);
        // Closed outline of the hanger bar, running from the neck out to both rounded ends.
        Path hook = new Path(); hook.moveTo(120, 55); hook.lineTo(48, 95);
        hook.quadTo(41, 101, 52, 104); hook.lineTo(188, 104); hook.quadTo(199, 101, 192, 95); hook.close();
        stroke(INK, 2); c.drawPath(hook, paint);

        Path shirt = new Path();
        shirt.moveTo(96, 63); shirt.lineTo(74, 75); shirt.lineTo(53, 106); shirt.lineTo(76, 120);
        shirt.lineTo(85, 104); shirt.lineTo(85, 153); shirt.lineTo(155, 153); shirt.lineTo(155, 104);
        shirt.lineTo(164, 120); shirt.lineTo(187, 106); shirt.lineTo(166, 75); shirt.lineTo(144, 63);
        // The quad's control point at (120, 91) pulls the edge between the shoulders at 144 and 96
        // down into a neckline dip.
        shirt.quadTo(120, 91, 96, 63); shirt.close();
        fill(MINT); c.drawPath(shirt, paint); stroke(INK, 2); c.drawPath(shirt, paint);
        c.drawArc(100, 62, 140, 82, 0, 180, false, paint);
        round(c, 123, 95, 141, 116, 4, WHITE);
        stroke(GREEN, 2); c.drawLine(92, 144, 148, 144, paint);
    }

    private void store(Canvas c) {
        // A miniature shop front with an awning.
        round(c, 51, 63, 190, 153, 10, WHITE);
        Path awning = new Path(); awning.moveTo(47, 63); awning.lineTo(61, 34);
        awning.lineTo(181, 34); awning.lineTo(195, 63); awning.close();
        fill(MINT); c.drawPath(awning, paint); stroke(INK, 2); c.drawPath(awning, paint);
        stroke(INK, 2); c.drawLine(83, 35, 78, 62, paint); c.drawLine(121, 35, 121, 62, paint); c.drawLine(159, 35, 164, 62, paint);
        // i takes 47, 84, 121 and 158 (195 fails the bound), giving four 37-wide scallops that
        // span 47 to 195 like the awning's base; the ones at 84 and 158 are lime and the others
        // mint.
        for (int i = 47; i < 194; i += 37) { fill(i == 84 || i == 158 ? LIME : MINT); c.drawRoundRect(i, 60, i + 37, 76, 7, 7, paint); stroke(INK, 2); c.drawRoundRect(i, 60, i + 37, 76, 7, 7, paint); }
        round(c, 66, 93, 126, 134, 6, PALE);
        round(c, 143, 91, 173, 153, 5, MINT);
        fill(GREEN); c.drawCircle(163, 123, 2, paint);
        stroke(INK, 2); c.drawLine(95, 94, 95, 133, paint);
    }

    private void skincare(Canvas c) {
        // A bottle with a leaf label next to a jar.
        round(c, 56, 50, 108, 151, 12, MINT);
        // The cap and the pump spout sit on top of the bottle body drawn just before.
        round(c, 64, 32, 100, 52, 5, WHITE);
        round(c, 100, 31, 118, 39, 3, WHITE);
        round(c, 128, 90, 193, 151, 14, WHITE);
        round(c, 125, 77, 196, 94, 5, LIME);
        stroke(INK, 2);
        c.drawLine(139, 112, 181, 112, paint); c.drawLine(145, 122, 175, 122, paint);
        // Two quad curves meet at (78, 115) and (91, 76) to make the leaf; the line drawn after it
        // is its midrib.
        Path leaf = new Path(); leaf.moveTo(78, 115); leaf.quadTo(61, 86, 91, 76); leaf.quadTo(103, 101, 78, 115); leaf.close();
        fill(WHITE); c.drawPath(leaf, paint); stroke(GREEN, 2); c.drawPath(leaf, paint); c.drawLine(78, 115, 86, 88, paint);
    }

    private void home(Canvas c) {
        // A sofa with a cushion and a floor lamp.
        round(c, 48, 64, 164, 126, 17, MINT);
        round(c, 51, 92, 161, 136, 9, MINT);
        round(c, 37, 83, 60, 139, 9, WHITE);
        round(c, 153, 83, 176, 139, 9, WHITE);
        round(c, 65, 74, 91, 96, 6, WHITE);
        stroke(INK, 2); c.drawLine(56, 139, 56, 153, paint); c.drawLine(156, 139, 156, 153, paint);

        c.drawLine(201, 70, 201, 151, paint); c.drawLine(187, 151, 215, 151, paint);
        // This path is the lamp shade: a trapezoid narrower at the top, sitting on the pole drawn
        // at x 201.
        Path awning = new Path(); awning.moveTo(190, 35); awning.lineTo(211, 35); awning.lineTo(221, 70); awning.lineTo(181, 70); awning.close();
        fill(LIME); c.drawPath(awning, paint); stroke(INK, 2); c.drawPath(awning, paint);
    }

    private void knowledge(Canvas c) {
        // An open book with text lines on one page and a video card on the other.
        Path left = new Path(); left.moveTo(119, 58); left.quadTo(79, 34, 42, 51); left.lineTo(42, 140); left.quadTo(79, 124, 119, 147); left.quadTo(162, 124, 200, 140); left.lineTo(200, 51); left.quadTo(162, 34, 119, 58); left.close();
        fill(WHITE); c.drawPath(left, paint); stroke(INK, 2); c.drawPath(left, paint);
        c.drawLine(119, 58, 119, 146, paint);
        stroke(INK, 2); c.drawLine(59, 73, 100, 83, paint); c.drawLine(59, 92, 100, 102, paint); c.drawLine(59, 111, 87, 118, paint);
        round(c, 137, 71, 183, 108, 7, MINT);
        Path play = new Path(); play.moveTo(155, 81); play.lineTo(166, 89); play.lineTo(155, 97); play.close();
        fill(GREEN); c.drawPath(play, paint); stroke(INK, 2); c.drawLine(140, 123, 177, 119, paint);
    }

    private void studio(Canvas c) {
        // Host framed in a screen, with a camera beside it.
        round(c, 42, 14, 150, 166, 17, WHITE);
        // The save comes before clipPath so the rounded clip holds only for the host;
        // restoreToCount removes it so the camera can draw outside the screen, while the dress,
        // reaching y 163, is cut at 159.
        int save = c.save();
        Path mirror = new Path(); mirror.addRoundRect(49, 21, 143, 159, 11, 11, Path.Direction.CW);
        c.clipPath(mirror);
        fill(PALE); c.drawRect(49, 21, 143, 159, paint);
        // Abstract host.
        fill(INK); c.drawRoundRect(66, 40, 122, 123, 25, 25, paint);
        fill(WHITE); c.drawOval(77, 50, 112, 94, paint);
        // Sweeping 20 to 160 degrees keeps the arc to the lower half of its box, forming the
        // smile.
        stroke(INK, 2); c.drawArc(90, 75, 101, 84, 20, 140, false, paint);
        fill(INK); c.drawCircle(87, 70, 1.4f, paint); c.drawCircle(103, 70, 1.4f, paint);
        fill(WHITE); c.drawRoundRect(86, 88, 103, 106, 5, 5, paint);
        Path dress = new Path(); dress.moveTo(82, 99); dress.quadTo(55, 102, 55, 133); dress.lineTo(51, 163); dress.lineTo(143, 163); dress.lineTo(139, 133); dress.quadTo(135, 101, 108, 99); dress.lineTo(96, 114); dress.close();
        fill(MINT); c.drawPath(dress, paint); stroke(INK, 2); c.drawPath(dress, paint);
        stroke(INK, 2); c.drawLine(72, 124, 68, 159, paint); c.drawLine(122, 124, 126, 159, paint);
        c.restoreToCount(save);
        // Camera with framing corners.
        round(c, 145, 91, 204, 145, 13, WHITE);
        round(c, 186, 109, 200, 129, 6, WHITE);
        round(c, 158, 104, 188, 134, 7, MINT);
        stroke(INK, 2); c.drawLine(164, 112, 181, 112, paint);
        stroke(GREEN, 2);
        // Green corner brackets framing the camera's top-left and bottom-right.
        c.drawLine(138, 102, 138, 85, paint); c.drawLine(138, 85, 155, 85, paint);
        c.drawLine(211, 135, 211, 152, paint); c.drawLine(211, 152, 194, 152, paint);
    }

    private void product(Canvas c) {
        // A product jar with a face, steam and a tilted price tag.
        round(c, 129, 70, 178, 111, 16, WHITE);
        round(c, 139, 80, 168, 101, 8, PALE);
        round(c, 58, 58, 146, 149, 20, MINT);
        fill(LIME); c.drawOval(59, 50, 145, 71, paint); stroke(INK, 2); c.drawOval(59, 50, 145, 71, paint);
        face(c, 102, 95);
        stroke(INK, 2); c.drawArc(76, 23, 87, 45, 100, 155, false, paint); c.drawArc(104, 20, 115, 43, 100, 155, false, paint);
        // Rotates 15 degrees about a point near the tag's center, about (178, 132); the save and
        // restore keep the tilt to the tag alone.
        c.save(); c.rotate(15, 177, 137);
        round(c, 150, 113, 206, 151, 10, GREEN); stroke(WHITE, 3); c.drawLine(161, 128, 174, 128, paint); c.drawLine(161, 137, 185, 137, paint);
        c.restore();
    }

    /**
     * The embedded product maps each point (x, y) to (-5 + 0.72x, 11 + 0.72y), so the jar's bottom
     * at 149 lands near 118, above the desk line at 133. Each later shape sets its own paint, so
     * the state product leaves behind does no harm.
     */
    private void productDesk(Canvas c) {
        // Product scene laid out along one desktop line.
        stroke(INK, 2); c.drawLine(22, 133, 338, 133, paint);
        // Central hero product, resized down for desktop scale.
        c.save(); c.translate(-5, 11); c.scale(.72f, .72f); product(c); c.restore();
        // Order/checklist card.
        round(c, 145, 24, 233, 126, 10, WHITE); round(c, 169, 17, 209, 32, 5, MINT);
        // The trailing stroke sets ink for the text lines that follow.
        round(c, 157, 45, 179, 67, 5, MINT); stroke(INK, 2);
        c.drawLine(188, 49, 220, 49, paint); c.drawLine(188, 61, 211, 61, paint);
        c.drawLine(158, 81, 218, 81, paint); c.drawLine(158, 94, 204, 94, paint);
        stroke(GREEN, 2); c.drawLine(158, 112, 183, 112, paint);
        // Microphone on a stand.
        round(c, 271, 43, 303, 93, 15, MINT); stroke(INK, 2);
        c.drawLine(280, 57, 294, 57, paint); c.drawLine(280, 66, 294, 66, paint); c.drawLine(280, 75, 294, 75, paint);
        // The lower half-arc is the mic cradle, with the stand and base below it.
        c.drawArc(261, 65, 313, 107, 0, 180, false, paint); c.drawLine(287, 107, 287, 132, paint); c.drawLine(270, 132, 304, 132, paint);
        // Sound bars and a potted plant.
        stroke(GREEN, 2); c.drawLine(323, 59, 323, 83, paint); c.drawLine(331, 66, 331, 76, paint);
        // Pot with its stem first, then two leaves filled and then outlined.
        round(c, 20, 105, 39, 132, 5, MINT); stroke(INK, 2); c.drawLine(29, 105, 29, 84, paint);
        fill(MINT); c.drawOval(15, 77, 29, 95, paint); c.drawOval(29, 87, 43, 103, paint);
        stroke(INK, 2); c.drawOval(15, 77, 29, 95, paint); c.drawOval(29, 87, 43, 103, paint);
    }

    /**
     * The embedded studio maps y to 18 + 0.72y, so its frame bottom at 166 lands near 137.5, just
     * above the desk line at 140.
     */
    private void liveDesk(Canvas c) {
        // Broadcast studio on a desktop, with a microphone and a phone beside it.
        stroke(INK, 2); c.drawLine(20, 140, 340, 140, paint);
        // Scaled-down studio scene.
        c.save(); c.translate(0, 18); c.scale(.72f, .72f); studio(c); c.restore();
        // Short tick spanning y 138 to 140, from just below the scaled frame down to the desk
        // line.
        stroke(INK, 2); c.drawLine(69, 138, 69, 140, paint);
        // Typing bubble above the studio.
        bubble(c, 157, 23, 219, 53, MINT, false); fill(GREEN);
        c.drawCircle(176, 38, 2, paint); c.drawCircle(188, 38, 2, paint); c.drawCircle(200, 38, 2, paint);
        // Microphone on a stand.
        round(c, 185, 77, 211, 115, 13, MINT); stroke(INK, 2);
        c.drawLine(192, 88, 204, 88, paint); c.drawLine(192, 96, 204, 96, paint);
        c.drawArc(176, 94, 220, 125, 0, 180, false, paint); c.drawLine(198, 125, 198, 139, paint);
        c.drawLine(181, 139, 215, 139, paint);
        // Phone playing a stream, with signal arcs.
        round(c, 258, 17, 324, 139, 14, WHITE); round(c, 265, 34, 317, 122, 8, MINT);
        stroke(INK, 2); c.drawLine(282, 25, 300, 25, paint); c.drawLine(283, 131, 299, 131, paint);
        Path camera = new Path(); camera.moveTo(282, 65); camera.lineTo(304, 79); camera.lineTo(282, 93); camera.close();
        fill(GREEN); c.drawPath(camera, paint); stroke(GREEN, 2);
        // Signal arcs on both sides of the phone, mirrored as in broadcast.
        c.drawArc(231, 56, 247, 102, 115, 130, false, paint); c.drawArc(335, 56, 351, 102, -65, 130, false, paint);
    }

    private void chat(Canvas c) {
        // The green reply bubble is drawn second, so it overlaps the mint one; its tail sits on
        // the right because shop is true.
        bubble(c, 42, 37, 155, 106, MINT, false); stroke(INK, 2); c.drawLine(63, 58, 130, 58, paint); c.drawLine(63, 74, 111, 74, paint);
        bubble(c, 111, 93, 207, 146, GREEN, true); stroke(WHITE, 3); c.drawLine(133, 111, 178, 111, paint); c.drawLine(133, 125, 167, 125, paint);
    }

    private void wallet(Canvas c) {
        // Wallet body and flap, a coin whose three white strokes mark it, a green clasp and two
        // ink text lines.
        round(c, 49, 65, 187, 149, 18, MINT);
        round(c, 63, 53, 174, 72, 8, LIME);
        fill(GREEN); c.drawCircle(154, 41, 22, paint); stroke(INK, 2); c.drawCircle(154, 41, 22, paint);
        stroke(WHITE, 3); c.drawLine(154, 31, 154, 51, paint); c.drawLine(146, 36, 162, 36, paint); c.drawLine(146, 45, 162, 45, paint);
        round(c, 155, 97, 199, 123, 9, GREEN); fill(WHITE); c.drawCircle(168, 110, 3, paint);
        stroke(INK, 2); c.drawLine(71, 98, 117, 98, paint); c.drawLine(71, 112, 104, 112, paint);
    }

    private void voice(Canvas c) {
        // Microphone head with grille lines, a cradle arc and a stand, flanked by green sound bars
        // on each side.
        round(c, 86, 30, 145, 116, 28, MINT);
        stroke(INK, 2); c.drawLine(101, 52, 130, 52, paint); c.drawLine(101, 64, 130, 64, paint); c.drawLine(101, 76, 130, 76, paint);
        stroke(INK, 3); c.drawArc(70, 59, 160, 136, 0, 180, false, paint);
        c.drawLine(115, 136, 115, 156, paint); c.drawLine(90, 156, 140, 156, paint);
        stroke(GREEN, 4); c.drawLine(47, 65, 47, 102, paint); c.drawLine(36, 77, 36, 90, paint);
        c.drawLine(187, 64, 187, 103, paint); c.drawLine(199, 77, 199, 90, paint);
    }

    // Speech bubble whose tail sits at the right edge when shop is true, otherwise at the left.
    private void bubble(Canvas c, float l, float t, float r, float b, int color, boolean shop) {
        round(c, l, t, r, b, 18, color);
        // The tail sits 15 units in from the chosen edge; for chat's first bubble, l = 42 gives x
        // = 57, a tip at (57, 116) and a slant end at (72, 106).
        float x = shop ? r - 15 : l + 15;
        // Starting 3 units above the bottom makes the tail's fill cover that stretch of the body's
        // outline, so the bubble opens into the tail; the two ink lines then draw only the tail's
        // outer edges.
        Path tail = new Path(); tail.moveTo(x, b - 3); tail.lineTo(x, b + 10); tail.lineTo(x + (shop ? -15 : 15), b - 3);
        fill(color); c.drawPath(tail, paint); stroke(INK, 2); c.drawLine(x, b - 1, x, b + 10, paint); c.drawLine(x, b + 10, x + (shop ? -15 : 15), b, paint);
    }

    private void face(Canvas c, float cx, float y) {
        // Eyes sit 13 units either side of cx, and the arc from 15 to 165 degrees below them is
        // the smile.
        fill(INK); c.drawCircle(cx - 13, y, 3, paint); c.drawCircle(cx + 13, y, 3, paint);
        stroke(INK, 2); c.drawArc(cx - 13, y + 2, cx + 13, y + 20, 15, 150, false, paint);
    }

    private void round(Canvas c, float l, float t, float r, float b, float radius, int color) {
        // Fill first, then a 2-wide ink outline, so the outline is never hidden by the fill.
        fill(color); c.drawRoundRect(l, t, r, b, radius, radius, paint); stroke(INK, 2); c.drawRoundRect(l, t, r, b, radius, radius, paint);
    }
    /**
     * setColor also replaces the paint's alpha with the color's own, so the stored alpha has to be
     * reapplied after it.
     */
    private void fill(int color) { paint.setStyle(Paint.Style.FILL); paint.setColor(color); paint.setAlpha(alpha); }
    private void stroke(int color, float width) { paint.setStyle(Paint.Style.STROKE); paint.setColor(color); paint.setAlpha(alpha); paint.setStrokeWidth(width); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); }
    /**
     * The stored value matters more than the paint call, since every later fill or stroke
     * overwrites the paint alpha with it.
     */
    @Override public void setAlpha(int a) { alpha = a; paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); invalidateSelf(); }
    /**
     * Translucent because the shapes leave parts of the bounds uncovered and alpha may be below
     * 255.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
