package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.IdentityHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {
    private final Activity activity;
    private final NativeUi ui;
    private final JSONObject layout;
    private final JSONArray layers;
    private final Runnable changed;
    private final FrameLayout stage;
    private final View heading;
    private final NativeSceneBoard board;
    private final LinearLayout footer;
    private final TextView previewNote;
    private final View restoreControls;
    private NativeLiveCanvas liveCanvas;
    /**
     * Each stage child's visibility is saved here before live mode hides it, so edit mode and
     * detach can put it back. An identity map keys by the view object itself, not by equals().
     * Only children present at attach time are tracked; views added later are never hidden or
     * restored by this map.
     */
    private final IdentityHashMap<View, Integer> editVisibility = new IdentityHashMap<>();
    private NativeCameraPreview cameraPreview;
    private boolean cameraActive = true;
    private NativeSceneHistoryPanel historyPanel;
    private LinearLayout cameraTool;
    private boolean clearScreen;
    private boolean liveMode;
    private boolean avatarEnabled;
    private boolean greenScreenOutput;
    private boolean avatarLoading;
    private boolean preserveComposition;
    private NativeCanvasAvatarPreview avatarPreview;

    /**
     * If a live canvas is already attached, the new controller is ignored and the editor only
     * switches back to live mode.
     */
    void attachLiveCanvas(NativeLiveCanvas controller) {
        stopAvatarVideoPreview();
        if (liveCanvas != null) {
            showLiveMode();
            return;
        }
        liveCanvas = controller;
        liveCanvas.setFrameAvailabilityListener(ready -> {
            // A callback from a controller that was replaced or detached is ignored. While live
            // mode is on, showLiveMode has already forced the underlay on, so the listener does
            // not touch it.
            if (liveCanvas == controller && !liveMode) {
                // The underlay shows at once when there is no visible avatar layer. Otherwise it
                // waits until the live canvas reports a frame ready.
                board.setLiveUnderlay(!hasVisibleLayer("avatar") || ready);
            }
        });
        if (cameraPreview != null) cameraPreview.stop();
        controller.setPreparationPreview(() -> board.previewCommerceTemplate(layout));
        liveCanvas.updateSceneLayout(layout);
        // The snapshot runs before the live view is added, so the live view is not in the map and
        // showLiveMode never hides it.
        for (int i = 0; i < stage.getChildCount(); i++) {
            View child = stage.getChildAt(i);
            editVisibility.put(child, child.getVisibility());
        }
        // Index 0 puts the live view behind every editor child on the stage.
        stage.addView(controller.view(), 0,
                new FrameLayout.LayoutParams(-1, -1));
        showLiveMode();
    }

    void showLiveMode() {
        if (liveCanvas == null) return;
        if (historyPanel != null) historyPanel.close();
        // The snapshot is taken only on the switch into live mode. Taking it again while already
        // live would record GONE and lose the visibility that edit mode should restore.
        if (!liveMode) {
            for (View child : editVisibility.keySet()) {
                editVisibility.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
        }
        liveMode = true;
        if (cameraPreview != null) cameraPreview.stop();
        board.setLiveUnderlay(true);
        liveCanvas.view().setVisibility(View.VISIBLE);
        liveCanvas.showControls();
    }

    void showEditMode() {
        if (liveCanvas == null) return;
        liveMode = false;
        liveCanvas.view().setVisibility(View.VISIBLE);
        liveCanvas.hideControlsForEditing();
        board.setLiveUnderlay(!hasVisibleLayer("avatar")
                || liveCanvas.hasRenderedVideoFrame());
        for (View child : editVisibility.keySet()) {
            child.setVisibility(editVisibility.get(child));
        }
        refreshLayerOverlay();
        if (cameraPreview != null) cameraPreview.setVisibility(View.GONE);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    void detachLiveCanvas() {
        if (liveCanvas == null) return;
        View liveView = liveCanvas.view();
        liveCanvas.setFrameAvailabilityListener(null);
        // The view is removed only while the stage is still its parent.
        if (liveView.getParent() == stage) stage.removeView(liveView);
        liveCanvas = null;
        liveMode = false;
        board.setLiveUnderlay(false);
        for (View child : editVisibility.keySet()) {
            child.setVisibility(editVisibility.get(child));
        }
        // The map is cleared after the restore, so the next attach starts from a fresh snapshot.
        editVisibility.clear();
        clearScreen = false;
        heading.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        restoreControls.setVisibility(View.GONE);
        refreshLayerOverlay();
        syncCameraPreview();
    }

    /**
     * An avatar preview that is still loading is stopped outright, not paused.
     */
    void pauseCamera() {
        if (avatarPreview != null) {
            if (avatarPreview.isLoading()) stopAvatarVideoPreview();
            else avatarPreview.pause();
        }
        endHistoryGesture();
        board.cancelEditingGesture();
        checkHistoryBinding();
        if (historyPanel != null) historyPanel.close();
        cameraActive = false;
        if (cameraPreview != null) cameraPreview.stop();
    }

    void resumeCamera() {
        cameraActive = true;
        syncCameraPreview();
    }

    void destroyCamera() {
        stopAvatarVideoPreview();
        pauseCamera();
        if (cameraPreview != null) {
            cameraPreview.release();
            stage.removeView(cameraPreview);
            cameraPreview = null;
        }
    }

    void onCameraPermissionResult(int requestCode, int[] grantResults) {
        if (cameraPreview != null) {
            cameraPreview.onPermissionResult(requestCode, grantResults);
        }
    }

    /**
     * This returns the first camera layer whether or not it is visible.
     */
    private JSONObject cameraLayer() {
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && "camera".equals(layer.optString("type"))) {
                return layer;
            }
        }
        return null;
    }

    private JSONObject visibleCameraLayer() {
        JSONObject layer = cameraLayer();
        return layer != null && layer.optBoolean("visible", true) ? layer : null;
    }

    boolean hasVisibleCamera() {
        return visibleCameraLayer() != null;
    }

    boolean hasVisibleAvatar() {
        return hasVisibleLayer("avatar");
    }

    boolean hasOriginalVoiceSource() {
        return originalVoiceLayer() != null;
    }

    /**
     * A missing layer counts as muted, and so does a missing "muted" property.
     */
    boolean originalVoiceMuted() {
        JSONObject layer = originalVoiceLayer();
        return layer == null
                || NativeApi.object(layer.opt("properties")).optBoolean("muted", true);
    }

    String originalVoiceName() {
        JSONObject layer = originalVoiceLayer();
        if (layer == null) return "";
        return layer.optString("label", "视频原声");
    }

    String originalVoicePreviewUrl() {
        JSONObject layer = originalVoiceLayer();
        if (layer == null) return "";
        JSONObject asset = marketAsset(NativeApi.object(
                layer.opt("properties")).optString("assetId"));
        if (asset == null) return "";
        return asset.optString("url");
    }

    /**
     * Only visible layers count; a layer without a "visible" flag is treated as visible.
     */
    private JSONObject originalVoiceLayer() {
        for (int index = 0; index < layers.length(); index += 1) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null
                    && layer.optBoolean("visible", true)
                    && NativeAvatarOriginalBinding.isOriginal(layer)) {
                return layer;
            }
        }
        return null;
    }

    boolean needsLiveAvatar() {
        return NativeTemplateDraft.needsLiveAvatar(layout);
    }
    boolean hasDisplayContent() {
        return NativeTemplateDraft.hasDisplayContent(layout);
    }
    boolean hasVisibleIndependentVisual() {
        return hasOriginalVoiceSource()
                || hasVisibleLayer("camera")
                || hasVisibleLayer("video")
                || hasVisibleLayer("image");
    }

    /**
     * Layer x, y, width and height are percentages of the board. For example, on a 1080×1920
     * board, width 50 and height 25 give 540×480 px, and x 10 places the preview at
     * board.getLeft() + 108. Nothing happens until the board has been laid out with a non-zero
     * size.
     */
    private void sizeCameraPreview() {
        JSONObject layer = visibleCameraLayer();
        if (cameraPreview == null || layer == null
                || board.getWidth() == 0 || board.getHeight() == 0) {
            return;
        }
        // Math.max keeps the preview at least 1 px even when the layer width or height is 0.
        int width = Math.max(1, Math.round(board.getWidth()
                * (float) layer.optDouble("width", 100) / 100f));
        int height = Math.max(1, Math.round(board.getHeight()
                * (float) layer.optDouble("height", 100) / 100f));
        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        // Layout params are reassigned only when the size actually changed.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            cameraPreview.setLayoutParams(params);
        }
        float x = board.getLeft()
                + board.getWidth()
                * (float) layer.optDouble("x", 0) / 100f;
        float y = board.getTop()
                + board.getHeight()
                * (float) layer.optDouble("y", 0) / 100f;
        cameraPreview.setX(x);
        cameraPreview.setY(y);
    }

    private void syncCameraPreview() {
        JSONObject layer = visibleCameraLayer();
        // The camera preview appears only while no live canvas is attached.
        boolean showCamera = layer != null && liveCanvas == null;
        if (cameraTool != null) {
            int accent = layer != null ? 0xFFDFF7EA : 0xF5FBFFFB;
            int accentPressed = 0x221A8F60;
            cameraTool.setBackground(ui.interactiveSurface(
                    accent, 18, accentPressed));
            cameraTool.setContentDescription(
                    layer == null ? "开启摄像头" : "关闭摄像头");
        }
        board.setCameraUnderlay(showCamera);
        if (!showCamera) {
            if (cameraPreview != null) {
                cameraPreview.stop();
                cameraPreview.setVisibility(View.GONE);
            }
            return;
        }
        String facing = NativeApi.object(layer.opt("properties"))
                .optString("facing", "back");
        if (cameraPreview == null) {
            cameraPreview = new NativeCameraPreview(
                    activity,
                    241,
                    facing,
                    null);
            // The preview is added at index 0, behind the board. It starts at 1×1 in the top-left
            // corner until sizeCameraPreview gives it its layer size.
            stage.addView(cameraPreview, 0,
                    new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        } else cameraPreview.setFacing(facing);
        sizeCameraPreview();
        JSONObject props = NativeApi.object(layer.opt("properties"));
        // Mirroring defaults to on for the front camera and off for the back camera.
        cameraPreview.setMirror(props.optBoolean(
                "mirror", "front".equals(facing)));
        cameraPreview.setVisibility(View.VISIBLE);
        // The preview starts only while the camera is active; resumeCamera calls this method again
        // to start it later.
        if (cameraActive) cameraPreview.start();
    }

    /**
     * This works as a toggle. With no visible camera layer it adds one. Otherwise it hides the
     * camera layer, keeping it in the layer list, and gives the live source back to the layer
     * named by previousSourceId, but only when that layer is an avatar or a video.
     */
    private void openCameraTool() {
        JSONObject camera = visibleCameraLayer();
        if (camera == null) {
            addCameraLayer();
            return;
        }
        try {
            JSONObject properties = NativeApi.object(camera.opt("properties"));
            String previousId = properties.optString("previousSourceId");
            camera.put("visible", false);
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.optJSONObject(i);
                if (layer == null || !previousId.equals(layer.optString("id"))) {
                    continue;
                }
                String type = layer.optString("type");
                if ("avatar".equals(type) || "video".equals(type)) {
                    NativeSceneModel.selectLiveSource(layers, layer);
                    break;
                }
            }
            board.select(-1);
            changed.run();
            Toast.makeText(activity, "摄像头已关闭，图层仍保留在画布中",
                    Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {}
    }

    private void showCameraSettings(JSONObject layer) {
        JSONObject props = NativeApi.object(layer.opt("properties"));
        String facing = props.optString("facing", "back");
        LinearLayout body = sheetContent("摄像头设置",
                ("front".equals(facing) ? "前置" : "后置") + "镜头 · 画面会直接显示在直播中");
        Switch mirror = new Switch(activity);
        mirror.setText("镜像画面");
        mirror.setTextColor(0xFF1F2D27);
        mirror.setChecked(props.optBoolean("mirror", "front".equals(facing)));
        body.addView(mirror);
        ui.space(body, 8);
        body.addView(ui.text("拍摄商品建议关闭镜像，以免包装文字左右颠倒。", 12, 0xFF6F8078, false));
        ui.space(body, 14);
        body.addView(ui.text("商品原色", 14, 0xFF1F2D27, true));
        ui.space(body, 4);
        body.addView(ui.text("摄像头画面当前不叠加应用内美颜或滤镜；实际颜色仍会受灯光和手机影响。",
                12, 0xFF6F8078, false));
        ui.space(body, 16);
        body.addView(sheetAction("应用镜像设置", true, () -> {
            try {
                props.put("mirror", mirror.isChecked());
                layer.put("properties", props);
                if (cameraPreview != null) cameraPreview.setMirror(mirror.isChecked());
                changed.run();
            } catch (JSONException ignored) {}
            dismissSheet(body);
        }));
        ui.space(body, 8);
        body.addView(sheetAction("切换前后摄像头", false, () -> {
            dismissSheet(body);
            flipCamera();
        }));
        showSheet(body);
    }

    private void flipCamera() {
        JSONObject camera = cameraLayer();
        if (camera == null) {
            Toast.makeText(activity, "请先添加手机摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject props = NativeApi.object(camera.opt("properties"));
        String next = "front".equals(props.optString("facing")) ? "back" : "front";
        // When a preview exists and refuses the other facing, the layer is left unchanged. Without
        // a preview, the facing is flipped without any device check.
        if (cameraPreview != null && !cameraPreview.setFacing(next)) {
            Toast.makeText(activity, "这台设备没有另一侧摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Flipping resets mirror to that facing's default, which discards any custom mirror
            // choice.
            props.put("facing", next).put("mirror", "front".equals(next));
            camera.put("properties", props);
            changed.run();
        } catch (JSONException ignored) {}
    }

    void attachFooter(LinearLayout footer) {
        // A view can have only one parent, so the footer is detached first. addView would throw
        // IllegalStateException otherwise.
        if (footer.getParent() instanceof ViewGroup) {
            ((ViewGroup) footer.getParent()).removeView(footer);
        }
        footer.setPadding(0, 0, 0, 0);
        footer.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ui.d(240), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = ui.d(24);
        stage.addView(footer, params);
    }

    void showAvatarPoster(Bitmap poster) {
        showAvatarPoster("", poster);
    }

    void showAvatarPoster(String avatarId, Bitmap poster) {
        if (avatarId != null && !avatarId.isEmpty()) {
            board.setMarketAvatarBitmap(avatarId, poster);
        }
        board.setAvatarBitmap(poster);
        if (!automaticStylingAllowed()) {
            updatePreviewNote();
            return;
        }
        // A poster with transparent edges needs no chroma key, so the layer settings are left as
        // they are.
        if (NativeChromaKey.hasTransparentEdges(poster)) {
            updatePreviewNote();
            return;
        }
        NativeChromaKey.Detection key = NativeChromaKey.detectEdges(poster);
        if (key.found()) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.optJSONObject(i);
                // Only the first non-presenter avatar layer that matches avatarId is handled; an
                // empty avatarId matches any avatar. Every branch below ends with break.
                if (layer != null && "avatar".equals(layer.optString("type"))
                        && !"presenter".equals(
                                NativeTemplateDraft.materialRole(layout, layer))) {
                    JSONObject properties = NativeApi.object(layer.opt("properties"));
                    if (!avatarId.isEmpty()
                            && !avatarId.equals(properties.optString("avatarId"))) {
                        continue;
                    }
                    // A chroma key the user has configured is never overwritten by automatic
                    // detection.
                    if (properties.optBoolean("chromaConfigured", false)) {
                        break;
                    }
                    try {
                        // The key colour is written as six uppercase hex digits; for example,
                        // 0x00B140 becomes "#00B140".
                        String color = String.format(
                                Locale.US,
                                "#%06X",
                                key.color);
                        String selectedMode = properties.optString("chromaMode", "green");
                        // When the same mode and colour are already active, the method stops
                        // before reporting a change.
                        if (properties.optBoolean("removeGreen", false)
                                && key.mode.equals(selectedMode)
                                && color.equalsIgnoreCase(properties.optString("chromaColor", ""))) {
                            break;
                        }
                        properties.put("removeGreen", true)
                                .put("chromaMode", key.mode)
                                .put("chromaColor", color)
                                .put("chromaTolerance", key.tolerance);
                        layer.put("properties", properties);
                        board.invalidate();
                        // preserveComposition is true only for the length of the systemChanged
                        // call. The finally block resets it even if that call throws.
                        preserveComposition = true;
                        try {
                            systemChanged();
                        } finally {
                            preserveComposition = false;
                        }
                    } catch (JSONException ignored) {}
                    break;
                }
            }
        } else if (!greenScreenOutput) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.optJSONObject(i);
                if (layer != null && "avatar".equals(layer.optString("type"))
                        && !"presenter".equals(
                                NativeTemplateDraft.materialRole(layout, layer))) {
                    JSONObject properties = NativeApi.object(layer.opt("properties"));
                    if (!avatarId.isEmpty()
                            && !avatarId.equals(properties.optString("avatarId"))) {
                        continue;
                    }
                    if (!properties.optBoolean("chromaConfigured", false)
                            && properties.optBoolean("removeGreen", false)) {
                        try {
                            properties.put("removeGreen", false);
                            layer.put("properties", properties);
                            board.invalidate();
                            preserveComposition = true;
                            try {
                                systemChanged();
                            } finally {
                                preserveComposition = false;
                            }
                        } catch (JSONException ignored) {}
                    }
                    break;
                }
            }
        }
        updatePreviewNote();
    }

    void showAvatarPosterLoading() {
        board.setAvatarPosterLoading();
    }

    void showAvatarUnavailable(String message) {
        board.setAvatarPosterUnavailable(message);
        // The fallback note appears only when the avatar is enabled, its layer is visible and it
        // is not loading.
        if (avatarEnabled && hasVisibleLayer("avatar") && !avatarLoading) {
            previewNote.setText("主播素材暂不可预览 · 图层位置仍可编辑");
            previewNote.setVisibility(View.VISIBLE);
        }
    }

    void showAssetPoster(String assetId, Bitmap poster) {
        board.setMediaBitmap(assetId, poster);
    }

    void setAvatarEnabled(boolean enabled) {
        avatarEnabled = enabled;
        updatePreviewNote();
    }

    void setGreenScreenOutput(boolean enabled) {
        setAvatarGreenScreenOutput("", enabled);
    }

    /**
     * Unlike showAvatarPoster, this updates every matching non-presenter avatar layer, and
     * systemChanged runs once after the loop. The greenScreenOutput flag is set for the whole
     * editor even when an avatarId is given. Disabling never clears removeGreen.
     */
    void setAvatarGreenScreenOutput(String avatarId, boolean enabled) {
        greenScreenOutput = enabled;
        board.setGreenScreenOutput(enabled);
        boolean changedAvatar = false;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && "avatar".equals(layer.optString("type"))
                    && !"presenter".equals(
                            NativeTemplateDraft.materialRole(layout, layer))) {
                JSONObject properties = NativeApi.object(layer.opt("properties"));
                if (!avatarId.isEmpty()
                        && !avatarId.equals(properties.optString("avatarId"))) {
                    continue;
                }
                if (enabled
                        && !properties.optBoolean("chromaConfigured", false)
                        && !properties.optBoolean("removeGreen", false)) {
                    try {
                        properties.put("removeGreen", true);
                        layer.put("properties", properties);
                        changedAvatar = true;
                    } catch (JSONException ignored) {}
                }
            }
        }
        if (changedAvatar) {
            board.invalidate();
            preserveComposition = true;
            try {
                systemChanged();
            } finally {
                preserveComposition = false;
            }
        }
    }

    void setAvatarLoading(int percent) {
        avatarLoading = true;
        board.setAvatarLoading(percent);
        updatePreviewNote();
    }

    void clearAvatarLoading() {
        avatarLoading = false;
        board.clearAvatarLoading();
        updatePreviewNote();
    }

    private boolean hasVisibleLayer(String type) {
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && layer.optBoolean("visible", true)
                    && type.equals(layer.optString("type"))) return true;
        }
        return false;
    }
}
