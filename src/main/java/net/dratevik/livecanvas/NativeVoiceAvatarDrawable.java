/*
 * Draws a round voice avatar: a tinted disc, a small circle above a curved body shape in a darker
 * ink, and two white arcs to the right. Shapes are laid out in a 64 by 64 space that draw
 * translates and scales to the bounds, and the colour pair is chosen from the id's hash.
 */
package net.dratevik.livecanvas;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Flat drawn avatar whose colours are picked from the hash of the given id. */
final class NativeVoiceAvatarDrawable extends Drawable {
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int ink;
  private final int background;
  private int alpha = 255;

  NativeVoiceAvatarDrawable(String voiceId) {
    // floorMod keeps negative hash codes in 0 to 3, and a null id uses pair 0.
    int seed = Math.floorMod(voiceId == null ? 0 : voiceId.hashCode(), 4);
    int[] inks = {0xff176b59, 0xff536d8b, 0xff916750, 0xff775b7c};
    int[] backgrounds = {0xffe2f3e9, 0xffe9eff7, 0xfff6ede5, 0xfff0e9f2};
    ink = inks[seed];
    background = backgrounds[seed];
  }

  @Override public void draw(Canvas canvas) {
    int count = canvas.save();
    canvas.translate(getBounds().left, getBounds().top);
    canvas.scale(getBounds().width() / 64f, getBounds().height() / 64f);
    p.setStyle(Paint.Style.FILL);
    p.setColor(background);
    // setColor replaces the alpha too, so the stored alpha is reapplied after every colour change.
    p.setAlpha(alpha);
    canvas.drawCircle(32, 32, 32, p);
    p.setColor(ink);
    p.setAlpha(alpha);
    canvas.drawCircle(28, 23, 10, p);
    Path body = new Path();
    body.moveTo(10, 54); body.cubicTo(11, 33, 44, 33, 46, 54); body.close();
    canvas.drawPath(body, p);
    p.setColor(0xffffffff);
    p.setAlpha(alpha);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(2.5f);
    p.setStrokeCap(Paint.Cap.ROUND);
    canvas.drawArc(41, 17, 50, 32, -55, 110, false, p);
    canvas.drawArc(42, 12, 58, 37, -55, 110, false, p);
    // Restores the canvas to its state before the translate and scale so later drawing is
    // unaffected.
    canvas.restoreToCount(count);
  }
  @Override public void setAlpha(int alpha) { this.alpha = alpha; p.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter colorFilter) { p.setColorFilter(colorFilter); }
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
