package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the scene held in layout in place. layers is its layer array, with index 0 at the bottom.
 * Each successful change selects the affected layer on the board and then runs changed.
 */
final class NativeSceneEditor {
    private boolean layerStackOpen;
    private boolean greenScreenOutput;
    private final Map<String, JSONObject> knownAssets = new HashMap<>();
    private boolean avatarEnabled;
    private NativeCameraPreview cameraPreview;

    private final Activity activity;
    private final NativeUi ui;
    private final JSONObject layout;
    private final JSONArray layers;
    private final NativeSceneBoard board;
    private final Runnable changed;
    private final AssetActions assets;
    private NativeLiveCanvas liveCanvas;
    private boolean preserveComposition;

    private void addMediaLayer(String type, JSONObject asset) {
        String usage = asset.optString("usage");
        if ("product_background".equals(usage)) {
            addProductBackdrop(asset);
            return;
        }
        if ("product_sticker".equals(usage)) {
            addProductSticker(asset);
            return;
        }
        insertMediaLayer(type, asset, "image".equals(type));
    }

    private void insertMediaLayer(String type, JSONObject asset, boolean background) {
        // A background pick reuses a bottom layer of the same type that covers the whole canvas
        // (0, 0, 100, 100) by swapping its asset, so the layer count stays the same. The geometry
        // must match exactly, because the values are compared as doubles.
        if (background && layers.length() > 0) {
            JSONObject bottom = layers.optJSONObject(0);
            if (bottom != null && type.equals(bottom.optString("type"))
                    && bottom.optDouble("x") == 0 && bottom.optDouble("y") == 0
                    && bottom.optDouble("width") == 100 && bottom.optDouble("height") == 100) {
                try {
                    JSONObject properties = NativeApi.object(bottom.opt("properties"));
                    NativeTemplateDraft.clearMaterial(bottom);
                    properties.put("assetId", asset.optString("id"));
                    if ("image".equals(type)) properties.put("fit", "contain");
                    bottom.put("properties", properties);
                    bottom.put("label", asset.optString("name", "背景"));
                    layerStackOpen = false;
                    board.select(0);
                    loadAssetPoster(asset);
                    changed.run();
                    return;
                } catch (JSONException ignored) {
                    // Fall through and insert a new layer instead.
                }
            }
        }
        // The 16-layer cap is checked only after the reuse path, because reuse adds no layer.
        if (layers.length() >= 16) {
            Toast.makeText(activity, "最多添加 16 个图层", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            boolean visualPresent = false;
            // Looks for any image or video layer. If there is none, a new video fills the whole
            // canvas instead of taking the model's default box.
            for (int i = 0; i < layers.length(); i++) {
                JSONObject item = layers.optJSONObject(i);
                visualPresent = item != null && ("image".equals(item.optString("type"))
                        || "video".equals(item.optString("type")));
                if (visualPresent) break;
            }
            JSONObject layer = NativeSceneModel.layer(type, asset.optString("name", "image".equals(type) ? "图片" : "视频"));
            layer.put("properties", new JSONObject().put("assetId", asset.optString("id")).put("loop", true).put("muted", true));
            if (!visualPresent && "video".equals(type)) layer.put("x", 0).put("y", 0).put("width", 100).put("height", 100);
            int insertedAt = NativeSceneModel.insertBelowOverlays(layers, layer);
            // The inserted layer may move when it becomes the background, so select the index that
            // setMediaAsBackground returns.
            int target = background ? NativeSceneModel.setMediaAsBackground(layers, insertedAt) : insertedAt;
            // The layer stack panel stays open only for layers added above the background.
            layerStackOpen = !background;
            board.select(target);
            loadAssetPoster(asset);
            changed.run();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "素材暂时无法放入画布", Toast.LENGTH_SHORT).show();
        }
    }

    private void addStickerLayer(JSONObject asset) {
        // The insert and the resize below form one gesture. The finally block closes it on every
        // exit, including the early returns.
        beginHistoryGesture();
        try {
            // With background false, insertMediaLayer never reuses a layer. An unchanged count
            // therefore means nothing was added, either because of the cap or because the JSON
            // failed.
            int previousCount = layers.length();
            insertMediaLayer("image", asset, false);
            if (layers.length() == previousCount) return;
            // This relies on insertMediaLayer having selected the new layer.
            int index = board.selectedIndex();
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) return;
            // Horizontally centred on the 0–100 scale: 25 + 50 + 25 = 100.
            layer.put("x", 25).put("y", 32).put("width", 50).put("height", 28);
            layer.put("label", "图片贴纸");
            board.select(index);
            changed.run();
        } catch (JSONException ignored) {
            // The failed layer update must not leave an open mutation gesture.
        } finally {
            endHistoryGesture();
        }
    }

    private void addOrRevealAvatar() {
        assets.chooseAvatar();
    }

    /**
     * Reuses the first camera layer if there is one. The cap applies only when a new camera layer
     * is needed.
     */
    private void addCameraLayer() {
        JSONObject existing = null;
        int select = -1;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && "camera".equals(layer.optString("type"))) { existing = layer; select = i; break; }
        }
        if (existing == null && layers.length() >= 16) {
            Toast.makeText(activity, "最多添加 16 个图层", Toast.LENGTH_SHORT).show(); return;
        }
        try {
            if (existing == null) {
                existing = NativeSceneModel.layer("camera", "手机摄像头");
                select = NativeSceneModel.insertBelowOverlays(layers, existing);
            }
            // Records the last visible live source in stack order, other than the camera, as
            // previousSourceId, or "" if there is none. Because && binds tighter than ||, any
            // visible avatar counts, but a video counts only when liveSource is set.
            JSONObject previous = null;
            for (int i = 0; i < layers.length(); i++) {
                JSONObject candidate = layers.optJSONObject(i);
                if (candidate != null && candidate != existing && candidate.optBoolean("visible", true)) {
                    String type = candidate.optString("type");
                    if ("avatar".equals(type) || "video".equals(type)
                            && NativeApi.object(candidate.opt("properties")).optBoolean("liveSource", false)) previous = candidate;
                }
            }
            JSONObject props = NativeApi.object(existing.opt("properties"));
            props.put("previousSourceId", previous == null ? "" : previous.optString("id"));
            existing.put("properties", props);
            NativeSceneModel.selectLiveSource(layers, existing);
            board.select(select);
            changed.run();
            // The local camera preview starts only when no live canvas is attached.
            if (liveCanvas == null && cameraPreview != null) cameraPreview.start(true);
            Toast.makeText(activity, "摄像头已开启 · 再点左侧按钮可关闭", Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "摄像头暂时无法放入画布", Toast.LENGTH_SHORT).show();
        }
    }

    void showLiveSourcePicker() {
        LinearLayout sheet = sheetContent("切换主播画面", "只切换主播画面；背景和其他图层保留");
        JSONObject avatar = null;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject candidate = layers.optJSONObject(i);
            if (candidate != null && "avatar".equals(candidate.optString("type"))) { avatar = candidate; break; }
        }
        // The avatar entry is shown only when avatars are enabled and any live canvas still allows
        // selecting the avatar source.
        if (avatar != null && avatarEnabled && (liveCanvas == null || liveCanvas.canSelectAvatarSource())) {
            JSONObject finalAvatar = avatar;
            ui.entry(sheet, "数字人" + (avatar.optBoolean("visible", true) ? " ✓" : ""), "使用当前数字人视频和口播声音", () -> {
                dismissSheet(sheet); activateAvatarSource(finalAvatar);
            });
        } else if (avatar != null && liveCanvas != null && !liveCanvas.canSelectAvatarSource()) {
            sheet.addView(ui.text("数字人资源已结束；重新使用需从本场画布重新开播。", 13, 0xFF6F8078, false));
        }
        for (int i = 0; i < layers.length(); i++) {
            JSONObject candidate = layers.optJSONObject(i);
            if (candidate == null || !"video".equals(candidate.optString("type"))) continue;
            JSONObject asset = knownAssets.get(NativeApi.object(candidate.opt("properties")).optString("assetId"));
            // Video layers whose asset is unknown or has no url are left out of the picker.
            if (asset == null || asset.optString("url").isEmpty()) continue;
            JSONObject finalVideo = candidate;
            JSONObject finalAsset = asset;
            ui.entry(sheet, candidate.optString("label", "本地视频") + (NativeApi.object(candidate.opt("properties")).optBoolean("liveSource", false) && candidate.optBoolean("visible", true) ? " ✓" : ""),
                    "预览首帧，确认后切换到这段视频", () -> {
                        dismissSheet(sheet); previewVideoSource(finalVideo, finalAsset);
                    });
        }
        ui.entry(sheet, "＋ 选择本地视频", "从素材库选择或从手机上传", () -> {
            dismissSheet(sheet); assets.chooseMedia("video", asset -> previewVideoSource(null, asset));
        });
        ui.entry(sheet, "手机摄像头" + (visibleCameraLayer() == null ? "" : " ✓"), "实时拍摄商品；可切换前后摄像头", () -> {
            dismissSheet(sheet); addCameraLayer();
        });
        if (liveCanvas != null) {
            ui.space(sheet, 8);
            sheet.addView(ui.text("切换到视频不会关闭云端数字人资源；它仍会继续计直播分钟。", 13, 0xFF6F8078, false));
        }
        showSheet(sheet);
    }

    /**
     * True when a binding target resolves to a layer index, which is 0 or greater.
     */
    boolean canFollowAvatarOriginalVideo(String videoId) {
        return NativeAvatarOriginalBinding
                .target(layout, board.selectedIndex(), videoId) >= 0;
    }

    void previewDefaultAvatarVideo(JSONObject asset) {
        previewDefaultAvatarVideo(asset, null);
    }

    void previewDefaultAvatarVideo(JSONObject asset, Runnable onSaved) {
        previewDefaultAvatarVideo(asset, false, onSaved);
    }

    void previewDefaultAvatarVideo(JSONObject asset, boolean removeGreen, Runnable onSaved) {
        previewDefaultAvatarVideo(asset, removeGreen, avatarPreviewSourceId(), onSaved);
    }

    void previewDefaultAvatarVideo(JSONObject asset, boolean removeGreen, String avatarAssetId,
                                   Runnable onSaved) {
        // The asset must be a video with both an id and a url.
        if (asset == null || !"video".equals(asset.optString("kind"))
                || asset.optString("id").isEmpty() || asset.optString("url").isEmpty()) {
            Toast.makeText(activity, "数字人原声视频尚未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        int target = NativeAvatarOriginalBinding.target(layout,
                board.selectedIndex(), avatarAssetId);
        JSONObject targetLayer = layers.optJSONObject(target);
        if (targetLayer == null) {
            Toast.makeText(activity, "请先选中这位数字人的图层", Toast.LENGTH_SHORT).show();
            return;
        }
        stopAvatarVideoPreview();
        try {
            // Passing removeGreen forces green removal. Otherwise the target layer's own flag is
            // used, falling back to greenScreenOutput.
            int saved = NativeAvatarOriginalBinding.bind(layout,
                    targetLayer.optString("id"), asset, true,
                    removeGreen || NativeApi.object(targetLayer.opt("properties"))
                            .optBoolean("removeGreen", greenScreenOutput), removeGreen);
            // A negative index means the target anchor no longer matches.
            if (saved < 0) {
                Toast.makeText(activity, "主播已变化，请重新开启跟随", Toast.LENGTH_SHORT).show();
                return;
            }
            loadAssetPoster(asset);
            avatarEnabled = true;
            layerStackOpen = false;
            board.select(saved);
            board.invalidate(); refreshLayerOverlay(); updatePreviewNote();
            // preserveComposition is true only while changed runs. The finally block resets it
            // even if the callback throws.
            preserveComposition = true;
            try { changed.run(); } finally { preserveComposition = false; }
            if (onSaved != null) onSaved.run();
            Toast.makeText(activity, "已跟随主播 · 播放视频原有台词", Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "原声设置未完成，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    boolean canRestoreAvatarVoiceSource() {
        // Dry run on a deep copy made by a JSON round trip, so the live layout is untouched. False
        // means clearing would fail or the JSON could not be parsed.
        try { return clearOriginalSources(new JSONObject(layout.toString())); }
        catch (JSONException ignored) { return false; }
    }

    /**
     * Returns false at the first failed step, and target may already be partly changed by then.
     * This is why restoreAvatarVoiceSource checks a copy first.
     */
    private boolean clearOriginalSources(JSONObject target) throws JSONException {
        JSONArray targetLayers = target.optJSONArray("layers");
        if (targetLayers == null) return false;
        // Video original ids are gathered before any migration, so migrateLegacy never runs while
        // this loop walks the array.
        List<String> originals = new ArrayList<>();
        for (int i = 0; i < targetLayers.length(); i++) {
            JSONObject candidate = targetLayers.optJSONObject(i);
            if (NativeAvatarOriginalBinding.isOriginal(candidate) && "video".equals(candidate.optString("type")))
                originals.add(candidate.optString("id"));
        }
        for (String id : originals)
            if (NativeAvatarOriginalBinding.migrateLegacy(target, id) < 0) return false;
        for (int i = 0; i < targetLayers.length(); i++) {
            JSONObject candidate = targetLayers.optJSONObject(i);
            if (NativeAvatarOriginalBinding.isOriginal(candidate)) {
                // Clearing may change visibility, so the flag is put back to its value from before
                // the clear.
                boolean before = candidate.optBoolean("visible", true);
                if (NativeAvatarOriginalBinding.clear(target, candidate.optString("id")) < 0) return false;
                candidate.put("visible", before);
            }
        }
        return true;
    }

    void saveVoiceSourceBeforeStart(Runnable onReady, Consumer<String> onSaved) {
        assets.saveVoiceSourceBeforeStart(onReady, onSaved);
    }

    boolean restoreAvatarVoiceSource() {
        if (!canRestoreAvatarVoiceSource()) {
            Toast.makeText(activity, "原声设置资料不完整，请重新选择主播", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Nothing to clear counts as success, and the layout is left as it is.
        if (!hasOriginalVoiceSource()) return true;
        stopAvatarVideoPreview();
        try {
            if (!clearOriginalSources(layout)) return false;
            board.invalidate(); refreshLayerOverlay(); updatePreviewNote();
            preserveComposition = true; try { changed.run(); } finally { preserveComposition = false; }
            return true;
        } catch (JSONException ignored) {
            Toast.makeText(activity, "声音设置未能恢复", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void previewVideoSource(JSONObject existing, JSONObject asset) {
        previewVideoSource(existing, asset, null, false, null);
    }

    private void previewVideoSource(JSONObject existing, JSONObject asset, JSONObject editLayer,
            boolean commitAudio, Runnable onCommitted) {
        previewVideoSource(existing, asset, editLayer, commitAudio, onCommitted, false);
    }

    private void previewVideoSource(JSONObject existing, JSONObject asset, JSONObject editLayer,
            boolean commitAudio, Runnable onCommitted, boolean commitGreen) {
        if (asset == null || asset.optString("url").isEmpty()) {
            Toast.makeText(activity, "视频素材尚未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        // The cap applies only when confirming would add a new layer.
        if (existing == null && layers.length() >= 16) {
            Toast.makeText(activity, "最多添加 16 个图层，请先移除一个图层", Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout panel = ui.column(); panel.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        panel.addView(poster, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            ui.d(260)));
        TextView status = ui.text("正在读取视频首帧…", 13, 0xFF6F8078, false);
        panel.addView(status);
        Switch audio = new Switch(activity); audio.setText("播放视频原声");
        // Audio defaults on for a new video or when audio is being committed. Otherwise it follows
        // the layer's muted flag, where a missing flag means muted.
        audio.setChecked(commitAudio
                || existing == null || !NativeApi.object(existing.opt("properties"))
                        .optBoolean("muted", true));
        panel.addView(audio);
        Switch green = new Switch(activity); green.setText("去绿幕，保留画布背景");
        // Precedence order: commitGreen, then the edited layer's flag (default greenScreenOutput),
        // then greenScreenOutput for a new video, then the existing layer's flag (default false).
        green.setChecked(commitGreen
                || (editLayer != null ? NativeApi.object(editLayer.opt("properties"))
                .optBoolean("removeGreen", greenScreenOutput)
                : existing == null ? greenScreenOutput :
                NativeApi.object(existing.opt("properties")).optBoolean("removeGreen", false)));
        panel.addView(green);
        panel.addView(ui.text("无原声轨的视频切换后会保持静音。", 12, 0xFF6F8078, false));
        if (editLayer != null) panel.addView(ui.text("播放的是视频原有台词。更换商品或修改口播后，请使用默认音色或选择其他声音。", 12, 0xFF6F8078, false));
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(asset.optString("name", "预览主播画面"))
            .setView(panel)
            .setNegativeButton("取消", null)
            .setPositiveButton("切换到此视频", (d, w) -> {
                if (activateVideoSource(existing, asset, audio.isChecked(), green.isChecked(),
                        editLayer, commitGreen) && onCommitted != null) onCommitted.run();
            })
            .create();
        dialog.show();
        // getButton returns the button only after show. Confirm stays disabled until the first
        // frame loads.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE); confirm.setEnabled(false);
        assets.loadPoster(asset, bitmap -> {
            // A poster that arrives after the dialog closes is ignored.
            if (!dialog.isShowing()) return;
            poster.setImageBitmap(bitmap);
            status.setText("视频首帧已就绪 · 切换后可在画布调整大小和位置");
            confirm.setEnabled(true);
        });
        // After 12 seconds without a poster, only the status text changes. Confirm stays disabled.
        poster.postDelayed(() -> {
            if (dialog.isShowing() && !confirm.isEnabled())
                status.setText("首帧暂时无法加载，请取消后检查视频素材");
        }, 12_000);
    }

    private void activateAvatarSource(JSONObject avatar) {
        try {
            // A layer bound to an original video is cleared first. A failed clear aborts the
            // switch without changing the source.
            if (NativeAvatarOriginalBinding.isOriginal(avatar)
                    && NativeAvatarOriginalBinding.clear(layout, avatar.optString("id")) < 0) return;
            NativeSceneModel.selectLiveSource(layers, avatar);
            board.invalidate(); refreshLayerOverlay(); changed.run();
            Toast.makeText(activity, "已切换到数字人画面", Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "主播画面切换未完成", Toast.LENGTH_SHORT).show();
        }
    }

    private void activateVideoSource(JSONObject existing, JSONObject asset, boolean playAudio, boolean removeGreen) {
        activateVideoSource(existing, asset, playAudio, removeGreen, null);
    }

    private boolean activateVideoSource(JSONObject existing, JSONObject asset, boolean playAudio,
            boolean removeGreen, JSONObject editLayer) {
        return activateVideoSource(existing, asset, playAudio, removeGreen, editLayer, false);
    }

}
