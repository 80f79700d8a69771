/*
 * A transparent View that draws one text layer. On every onDraw it rereads the layer's properties
 * and passes them to NativeTextRenderer, using the view's full size as bounds. The layer is held
 * by reference, so edits show after the next redraw, but the content description is set only once
 * at construction.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONObject;

final class NativeTextOverlay extends View {
  private final JSONObject layer;
  private final NativeTextRenderer renderer;
  private final float viewportWidth;
  private final RectF bounds = new RectF();

  NativeTextOverlay(Context context, JSONObject layer, float viewportWidth) {
    super(context);
    this.layer = layer;
    this.viewportWidth = viewportWidth;
    renderer = new NativeTextRenderer(context);
    setBackgroundColor(Color.TRANSPARENT);
    setContentDescription(NativeApi.object(layer.opt("properties")).optString("text"));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    JSONObject properties = NativeApi.object(layer.opt("properties"));
    bounds.set(0, 0, getWidth(), getHeight());
    renderer.draw(
        canvas,
        bounds,
        properties.optString("text"),
        properties,
        viewportWidth,
        (float) layer.optDouble("width", 84)
    );
  }
}
