/*
 * Fills a scene card frame with a preview of the scene's saved canvas. load shows a status label
 * and fetches the scene. It then shows an empty-canvas icon or renders a preview-only
 * NativeSceneBoard into a small bitmap. Visible image, video and avatar layers trigger further
 * requests whose posters are handed to the board, each followed by the same refresh redraw. Every
 * callback first checks the active supplier, so results arriving after it turns false are dropped.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSceneCover {
  static void load(Activity activity, NativeUi ui, NativeApi api,
      String workspace, JSONObject scene, FrameLayout frame,
      BooleanSupplier active) {
    TextView status = ui.text("暂无预览", 10, 0xFF6F8078, false);
    status.setGravity(Gravity.CENTER); frame.addView(status, new FrameLayout.LayoutParams(-1, -1));
    String sceneId = scene.optString("sceneId");
    // No request is made for an empty workspace or scene id, or for the "auto" scene, so the
    // placeholder text stays.
    if (workspace.isEmpty() || sceneId.isEmpty() || "auto".equals(sceneId)) return;
    status.setText("加载画布…");
    api.request("GET", "/api/live/scenes/" + enc(sceneId) + "?workspaceId=" + enc(workspace), null,
        (body, error) -> {
      if (!active.getAsBoolean() || activity.isFinishing()) return;
      if (error != null) { status.setText("预览未加载"); return; }
      JSONObject item = NativeApi.object(body);
      JSONObject canvas = NativeSceneModel.parse(item.opt("canvas"));
      JSONArray layers = canvas.optJSONArray("layers");
      // A missing or empty layers array shows the layers icon on a tinted surface instead of a
      // rendered board.
      if (layers == null || layers.length() == 0) {
        frame.removeAllViews();
        frame.setBackground(ui.surface(0xFFEDFAF2, 18));
        ImageView empty = new ImageView(activity);
        empty.setImageDrawable(new StudioIcon("layers", 0xFF1A8F60));
        empty.setAlpha(0.7f); empty.setContentDescription(scene.optString("name") + " · 空画布");
        int pad = ui.d(18); empty.setPadding(pad, pad, pad, pad);
        frame.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        return;
      }
      boolean wide = "16:9".equals(item.optString("aspectRatio"));
      NativeSceneBoard board = new NativeSceneBoard(activity, canvas, wide ? "16:9" : "9:16", true);
      board.setPreviewOnly(true);
      // The board is laid out at a fixed 640x360 or 360x640 reference size and is never added to
      // the frame. refresh draws it into a 224x126 or 126x224 bitmap, a uniform scale of 0.35
      // (224/640 = 126/360).
      final int width = wide ? 640 : 360, height = wide ? 360 : 640;
      board.layout(0, 0, width, height);
      ImageView poster = new ImageView(activity);
      poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
      poster.setContentDescription(scene.optString("name") + " · 已保存画布预览");
      frame.removeAllViews(); frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
      // A new bitmap is made on each run, so each poster that arrives later replaces the image
      // with one that includes it.
      Runnable refresh = () -> {
        if (!active.getAsBoolean() || activity.isFinishing()) return;
        Bitmap bitmap = Bitmap.createBitmap(
            wide ? 224 : 126, wide ? 126 : 224, Bitmap.Config.ARGB_8888);
        Canvas paint = new Canvas(bitmap);
        paint.scale((float) bitmap.getWidth() / width,
            (float) bitmap.getHeight() / height);
        board.draw(paint); poster.setImageBitmap(bitmap);
      };
      refresh.run();
      // Only visible layers count, and a layer without a visible flag counts as visible.
      boolean hasMedia = false, hasAvatar = false;
      for (int index = 0; index < layers.length(); index++) {
        JSONObject layer = layers.optJSONObject(index);
        if (layer == null || !layer.optBoolean("visible", true)) continue;
        String type = layer.optString("type");
        hasMedia |= "image".equals(type) || "video".equals(type);
        hasAvatar |= "avatar".equals(type);
      }
      // The asset list is fetched once, and each visible layer's assetId is matched to an asset by
      // id. The first match gets a poster request, treated as video when the asset kind is video.
      if (hasMedia) {
        String assetPath = "/api/live/assets?workspaceId=" + enc(workspace);
        api.request("GET", assetPath, null, (result, failure) -> {
          if (failure != null || !active.getAsBoolean()) return;
          JSONArray assets = NativeApi.array(result);
          for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null || !layer.optBoolean("visible", true)) continue;
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            final String assetId = properties.optString("assetId");
            if (assetId.isEmpty()) continue;
            for (int assetIndex = 0; assetIndex < assets.length(); assetIndex++) {
              JSONObject asset = assets.optJSONObject(assetIndex);
              if (asset == null || !assetId.equals(asset.optString("id"))) continue;
              api.mediaPoster(workspace, asset.optString("url"), "video".equals(asset.optString("kind")),
                  (bitmap, imageError) -> {
                    if (imageError != null || !active.getAsBoolean() || !(bitmap instanceof Bitmap)) return;
                    Bitmap keyed = (Bitmap) bitmap;
                    // Chroma keying runs only when removeGreen is set, with #00FF00 and tolerance
                    // 50 as defaults; a chromaMode of black turns on the last flag.
                    if (properties.optBoolean("removeGreen", false)) {
                      String color = properties.optString("chromaColor", "#00FF00");
                      keyed = NativeChromaKey.keyPoster(
                          keyed, NativeChromaKey.parseColor(color),
                          properties.optInt("chromaTolerance", 50),
                          "black".equals(properties.optString("chromaMode")));
                    }
                    board.setMediaBitmap(assetId, keyed); refresh.run();
                  });
              break;
            }
          }
        });
      }
      // The avatar list is fetched only when a visible avatar layer exists and the scene names an
      // avatarId; the matching avatar's green-screen flag goes to the board.
      if (hasAvatar && !scene.optString("avatarId").isEmpty()) {
        api.request("GET", "/api/live/avatars?workspaceId=" + enc(workspace),
            null, (result, failure) -> {
          if (failure != null || !active.getAsBoolean()) return;
          JSONArray avatars = NativeApi.array(result);
          for (int index = 0; index < avatars.length(); index++) {
            JSONObject avatar = avatars.optJSONObject(index);
            if (avatar == null
                || !scene.optString("avatarId")
                    .equals(avatar.optString("id"))) continue;
            board.setGreenScreenOutput(avatar.optBoolean("activeVersionGreenScreenReady"));
            boolean video;
            // The source image URL is preferred, then the thumbnail; only when both are empty is
            // the source video URL requested as a video poster.
            String media = avatar.optString("activeVersionSourceImageUrl");
            if (media.isEmpty()) media = avatar.optString("thumbnailUrl");
            video = media.isEmpty();
            api.mediaPoster(workspace, video
                    ? avatar.optString("activeVersionSourceVideoUrl")
                    : media, video, (bitmap, imageError) -> {
              if (imageError == null && active.getAsBoolean()
                  && bitmap instanceof Bitmap) {
                board.setAvatarBitmap((Bitmap) bitmap); refresh.run();
              }
            });
            break;
          }
        });
      }
    });
  }
  /**
   * Java always provides UTF-8, so the checked exception can only surface wrapped in an
   * IllegalStateException.
   */
  private static String enc(String value) {
    try { return URLEncoder.encode(value, "UTF-8"); }
    catch (UnsupportedEncodingException error) { throw new IllegalStateException(error); }
  }
  private NativeSceneCover() {}
}
