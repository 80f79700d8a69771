package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {
    private final Activity activity;
    private final FrameLayout stage;
    private NativeLiveCanvas liveCanvas;
    private final NativeSceneBoard board;
    private final AssetActions assets;
    private final String aspectRatio;
    private final JSONObject layout;
    private final JSONArray layers;
    private final Runnable changed;
    private final TextView title;
    private final Map<String, JSONObject> knownAssets = new HashMap<>();
    private final Map<String, Bitmap> productPosters = new HashMap<>();
    private String name;
    private boolean liveMode;
    private boolean avatarEnabled;
    private boolean preserveComposition;
    private boolean clearScreen;
    private boolean layerStackOpen;
    private Dialog sheet;
    private AlertDialog layerContextMenu;
    private Runnable marketUndo;
    private NativeCanvasAvatarPreview avatarPreview;
    private String avatarPreviewSpeechLabel = "";
    private final NativeSceneHistory editHistory = new NativeSceneHistory();
    private NativeSceneHistoryPanel historyPanel;
    private boolean historyReady;
    private boolean restoringHistory;

    private void restoreHistory(boolean forward) {
        if (!historyReady || liveMode || !checkHistoryBinding()) return;
        // The snapshot is taken before undo or redo moves the history cursor. If the target fails
        // to decode, the catch below rebuilds history from this on-screen state.
        String current = snapshot();
        String target = forward ? editHistory.redo() : editHistory.undo();
        applyHistorySnapshot(current, target, forward ? "已重做" : "已撤销");
    }

    private void jumpHistory(int index) {
        if (!historyReady || liveMode || !checkHistoryBinding()) return;
        String current = snapshot();
        String target = editHistory.jump(index);
        applyHistorySnapshot(current, target, "已恢复到这一步");
    }

    private void applyHistorySnapshot(
        String current, String target, String message) {
        // A null target means there is no step in that direction. The canvas, the history and the
        // UI are left as they are, and no toast is shown.
        if (target == null) return;
        try {
            NativeSceneSnapshot.DecodedState state =
                NativeSceneSnapshot.decode(target);
            // Gestures, sheets and menus are closed before the layers are replaced, so none of
            // them act on layers that no longer exist.
            closeHistorySelection();
            NativeSceneSnapshot.restoreInto(layout, layers, state.canvas);
            name = state.name;
            // An empty scene name shows the default title instead of displayName().
            title.setText(name.isEmpty() ? "我的直播画面" : displayName());
            bindTemplateDraftMedia();
            // Selection is cleared because the restored layer list may have different indices.
            board.select(-1);
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
            // The flag is raised only while the change callback runs, so code reached from it can
            // tell a history restore from a user edit. The finally block clears it even if the
            // callback throws.
            restoringHistory = true;
            try {
                changed.run();
            } finally {
                restoringHistory = false;
            }
            updateHistoryControls();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException exception) {
            // History is reset to the state still on screen. Every other undo and redo step is
            // dropped along with the snapshot that could not be restored.
            editHistory.reset(current);
            updateHistoryControls();
            Toast.makeText(
                activity,
                "暂时无法恢复这一步画布",
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    private void toggleHistoryPanel() {
        if (liveMode || clearScreen) return;
        endHistoryGesture();
        checkHistoryBinding();
        closeHistorySelection();
        board.select(-1);
        layerStackOpen = false;
        refreshLayerOverlay();
        historyPanel.update(editHistory);
        historyPanel.toggle();
    }

    private void closeHistorySelection() {
        board.cancelEditingGesture();
        if (sheet != null && sheet.isShowing()) sheet.dismiss();
        if (layerContextMenu != null && layerContextMenu.isShowing()) {
            layerContextMenu.dismiss();
        }
        hideSelectionSheet();
    }

    String sceneName() {
        return name;
    }

    String aspectRatio() {
        return aspectRatio;
    }

    void openAddSheet() {
        showAddSheet();
    }

    void openAvatarPicker() {
        assets.chooseAvatar();
    }

    void bindTemplateDraftMedia() {
        NativeTemplateShowcase.bindDraftMedia(board, layout);
        board.invalidate();
    }

    boolean hasTemplateDraftPresenter() {
        return NativeTemplateDraft.hasPresenter(layout);
    }

    String templateLivePresenterCode() {
        return NativeTemplateLivePresenter.catalogCode(layout);
    }

    boolean bindTemplateDraftAvatar(String avatarId, String assetId) {
        try {
            if (!NativeTemplateDraft.bindAvatar(layout, avatarId, assetId)) {
                return false;
            }
            avatarEnabled = true;
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
            // preserveComposition is true only for the duration of systemChanged. The finally
            // block resets it on every path.
            preserveComposition = true;
            try {
                systemChanged();
            } finally {
                preserveComposition = false;
            }
            return true;
        } catch (JSONException error) {
            return false;
        }
    }

    View previewProductSticker(JSONObject asset, Bitmap product) {
        return board.previewProductSticker(asset, product);
    }

    View previewProductBackdrop(JSONObject asset, Bitmap backdrop, Bitmap product) {
        return board.previewProductBackdrop(asset, backdrop, product);
    }

    View previewCommerceTemplate(JSONObject asset) {
        return board.previewCommerceTemplate(asset);
    }

    /**
     * index must fall within NativeCommerceTheme.DEFAULTS, or the array lookup throws. A missing
     * poster is passed through as null.
     */
    int automaticProductColor(String assetId, int index) {
        return NativeCommerceTheme.primary(
            productPosters.get(assetId),
            NativeCommerceTheme.DEFAULTS[index]
        );
    }

    boolean hasProductPoster(String assetId) {
        Bitmap poster = productPosters.get(assetId);
        return poster != null && !poster.isRecycled();
    }

    Set<String> referencedProductImages(String productId) {
        Set<String> keys = new HashSet<>();
        // A product layer with no productImageKey adds an empty string to the set.
        for (int index = 0; index < layers.length(); index += 1) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            if (!"product".equals(layer.optString("type")) ||
                !productId.equals(properties.optString("productId"))) {
                continue;
            }
            keys.add(properties.optString("productImageKey"));
        }
        return keys;
    }

    void showProductImagePoster(
        JSONObject product,
        String url,
        Bitmap poster,
        Runnable onAttached
    ) {
        if (poster != null) {
            String productId = product.optString("id");
            for (String imageKey : NativeProductImages.keys(product, url)) {
                board.setMediaBitmap(
                    NativeProductImages.mediaKey(productId, imageKey),
                    poster
                );
            }
            // The primary image is also stored under an empty image key and in productPosters,
            // which is what hasProductPoster and automaticProductColor read.
            if (url.equals(product.optString("primaryImageUrl"))) {
                productPosters.put(productId, poster);
                board.setMediaBitmap(
                    NativeProductImages.mediaKey(productId, ""),
                    poster
                );
            }
        }
        // onAttached runs even when there is no poster, so callers are always notified.
        if (onAttached != null) onAttached.run();
    }

    private boolean selectProductImage(JSONObject product, JSONObject current) {
        // The 16-layer cap applies only when a layer is added. Replacing the image on an existing
        // layer does not grow the list.
        if (current == null && layers.length() >= 16) {
            Toast.makeText(activity, "最多添加16个图层", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            JSONObject layer;
            int index = -1;
            if (current == null) {
                layer = NativeSceneModel.layer(
                    "product", product.optString("name", "商品图片"));
            } else {
                layer = null;
                // The layer is found again by id rather than by index, because the list may have
                // changed since current was picked. If no layer has that id, nothing is changed.
                for (int cursor = 0; cursor < layers.length(); cursor += 1) {
                    JSONObject candidate = layers.optJSONObject(cursor);
                    if (candidate != null &&
                        current.optString("id").equals(candidate.optString("id"))) {
                        index = cursor;
                        layer = candidate;
                        break;
                    }
                }
                if (index < 0) {
                    Toast.makeText(activity, "原商品图已移除，请重新选择", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            layer.put("label", product.optString("name", "商品图片"));
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            properties
                .put("role", "commerce_product")
                .put("productId", product.getString("productId"))
                .put("productImageKey", product.getString("productImageKey"))
                .put("preserveImagePadding", true)
                .put("fit", "contain");
            layer.put("properties", properties);
            // Only a new layer gets this default frame. A replaced layer keeps its own position
            // and size.
            if (current == null) {
                layer.put("x", 14)
                    .put("y", 60)
                    .put("width", 72)
                    .put("height", 26);
                layers.put(layer);
            }
            assets.loadPoster(product, bitmap -> {
                if (bitmap != null) board.setMediaBitmap(NativeProductImages.mediaKey(
                        product.optString("productId"),
                        product.optString("productImageKey")
                    ), bitmap);
            });
            layerStackOpen = false;
            // A new layer was appended, so its index is the last one.
            board.select(current == null ? layers.length() - 1 : index);
            changed.run();
            return true;
        } catch (JSONException error) {
            Toast.makeText(activity, "商品图片资料不完整", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    void productUnavailable(String assetId, String reason) {
        board.productUnavailable(assetId, reason);
    }

    void applyCommerceTemplate(JSONObject product) {
        try {
            NativeCommerceTemplate.apply(layout, product, aspectRatio);
            layerStackOpen = false;
            board.select(-1);
            board.invalidate();
            changed.run();
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void applyMarketCanvas(JSONObject canvas) {
        try {
            // Round-tripping through a string gives a deep copy, so later edits to the layout
            // never reach the caller's canvas object.
            JSONObject source = new JSONObject(canvas.toString());
            JSONArray nextLayers = source.getJSONArray("layers");
            // The limit is checked before anything is cleared. An oversized canvas leaves the
            // current layers untouched.
            if (nextLayers.length() > 16) {
                throw new IllegalArgumentException("最多支持16个图层");
            }
            while (layers.length() > 0) layers.remove(0);
            for (int index = 0; index < nextLayers.length(); index += 1) {
                layers.put(nextLayers.get(index));
            }
            layout.put("layers", layers)
                .put("background", source.optString("background", "#F3F6EF"));
            // Template keys that are absent from the source are removed, so a previous template
            // does not survive into the new canvas.
            if (source.has("template")) {
                layout.put("template", source.getJSONObject("template"));
            } else {
                layout.remove("template");
            }
            if (source.has("templateDraft")) {
                layout.put("templateDraft", source.getJSONObject("templateDraft"));
            } else {
                layout.remove("templateDraft");
            }
            bindTemplateDraftMedia();
            layerStackOpen = false;
            board.select(-1);
            board.invalidate();
            refreshLayerOverlay();
            systemChanged();
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    boolean replaceServerCanvas(JSONObject api) {
        try {
            JSONObject server = NativeSceneCanvasMerge.merge(api, api, api);
            // An identical server canvas returns early. Selection, history and the live layout are
            // all left alone.
            if (snapshot().equals(NativeSceneSnapshot.of(name, server))) {
                return true;
            }
            // The selected layer is remembered by id because its index may differ after the
            // restore. If that id is gone, selection becomes -1. An empty id never matches.
            JSONObject selected = layers.optJSONObject(board.selectedIndex());
            String selectedId = selected == null ? "" : selected.optString("id");
            closeHistorySelection();
            NativeSceneSnapshot.restoreInto(layout, layers, server);
            int restoredSelection = -1;
            for (int index = 0; index < layers.length(); index += 1) {
                JSONObject layer = layers.getJSONObject(index);
                if (!selectedId.isEmpty() && selectedId.equals(layer.optString("id"))) {
                    restoredSelection = index;
                }
            }
            bindTemplateDraftMedia();
            board.select(restoredSelection);
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
            syncCameraPreview();
            if (liveCanvas != null) liveCanvas.updateSceneLayout(layout);
            // History starts again from the server state, so undo cannot step back past it.
            resetHistory();
            return true;
        } catch (JSONException | IllegalArgumentException exception) {
            return false;
        }
    }

    void rememberServerAsset(JSONObject asset) {
        if (asset == null) return;
        try {
            loadAssetPoster(new JSONObject(asset.toString()));
        } catch (JSONException ignored) {
        }
    }

    void showMarketProductPoster(
        JSONObject product, Bitmap poster, Runnable onAttached) {
        // template_authoring products are keyed per product image. Other products are prepared
        // asynchronously and stored under "product:" plus the asset id.
        if ("template_authoring".equals(product.optString("sourceType"))) {
            showProductImagePoster(
                product,
                product.optString("primaryImageUrl"),
                poster,
                onAttached
            );
            return;
        }
        NativeCommerceProduct.prepareAsync(poster, prepared -> {
            // The prepared poster can arrive after the activity has started closing. In that case
            // it is dropped and onAttached is not run.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            String assetId = product.optString("id");
            productPosters.put(assetId, prepared);
            board.setMediaBitmap("product:" + assetId, prepared);
            if (onAttached != null) onAttached.run();
        });
    }

    void showMarketAvatarPoster(String assetId, Bitmap poster) {
        board.setMarketAvatarBitmap(assetId, poster);
    }

    void rememberMarketAvatarPoster(String assetId) {
        board.rememberMarketAvatarBitmap(assetId);
    }

    boolean hasMarketAvatarPoster(String assetId) {
        return board.hasMarketAvatarBitmap(assetId);
    }

    void useMarketAvatarPoster(String assetId) {
        board.useMarketAvatarBitmap(assetId);
    }

    void marketUndo(Runnable undo) {
        marketUndo = undo;
    }

    JSONObject marketAsset(String assetId) {
        return knownAssets.get(assetId);
    }

    void showProductPoster(JSONObject product, Bitmap poster) {
        showProductPoster(product, poster, null);
    }

    void showProductPoster(JSONObject product,
                           Bitmap poster,
                           Runnable onAttached) {
        if (poster == null) {
            if (onAttached != null) onAttached.run();
            return;
        }
        // The template object is captured before the async work. The identity check below recolors
        // only if that same object is still attached, and not one put in place by a later template
        // or canvas change.
        JSONObject attachedTemplate = layout.optJSONObject("template");
        NativeCommerceProduct.prepareAsync(poster, prepared -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            String id = product.optString("id");
            productPosters.put(id, prepared);
            board.setMediaBitmap("product:" + id, prepared);
            JSONObject template = layout.optJSONObject("template");
            // Only the first entry in productIds drives automatic color, and only while autoColor
            // is unset or true.
            if (template != null && template == attachedTemplate &&
                automaticStylingAllowed() &&
                template.optBoolean("autoColor", true) &&
                NativeApi.array(template.opt("productIds")).optString(0).equals(id)) {
                try {
                    int fallback = NativeCommerceTheme.DEFAULTS[
                        NativeCommerceTemplate.themeIndex(template.optString("theme"))];
                    String previous = template.optString("primaryColor");
                    NativeCommerceTemplate.recolor(
                        layout,
                    NativeCommerceTheme.primary(prepared, fallback)
                    );
                    template.put("autoColor", true);
                    // A change is reported only when recoloring actually changed primaryColor.
                    // This avoids a spurious change when the poster gives the same color.
                    if (!previous.equals(template.optString("primaryColor"))) {
                        systemChanged();
                    }
                } catch (JSONException ignored) {
                }
            }
            if (onAttached != null) onAttached.run();
        });
    }

    void addProductBackdrop(JSONObject product) {
        try {
            // Template layouts get a commerce background only. Other layouts get a backdrop plus
            // the optional sticker asset. Both paths select layer 0.
            if (NativeCommerceTemplate.isTemplate(layout)) {
                NativeSceneModel.applyCommerceBackground(layers, product);
                layerStackOpen = false;
                board.select(0);
                loadAssetPoster(product);
                changed.run();
                return;
            }
            NativeSceneModel.applyProductBackdrop(layers, product, aspectRatio);
            layerStackOpen = false;
            board.select(0);
            loadAssetPoster(product);
            JSONObject sticker = product.optJSONObject("stickerAsset");
            if (sticker != null) {
                loadAssetPoster(sticker);
            }
            changed.run();
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    void addProductSticker(JSONObject product) {
        // This is the same 16-layer cap as the other insert paths. The check runs before anything
        // is inserted.
        if (layers.length() >= 16) {
            Toast.makeText(activity, "最多添加16个图层", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            int index = NativeSceneModel.insertProductSticker(
                layers, product, aspectRatio);
            layerStackOpen = false;
            board.select(index);
            loadAssetPoster(product);
            changed.run();
        } catch (JSONException error) {
            Toast.makeText(activity, "商品贴图暂时无法添加", Toast.LENGTH_SHORT).show();
        }
    }

    boolean isLiveMode() {
        return liveMode;
    }

    private JSONObject avatarVideoLayer() {
        // The selected layer wins if it is playable. Otherwise the first playable layer in stack
        // order is used, and null is returned when there is none.
        JSONObject selected = layers.optJSONObject(board.selectedIndex());
        if (NativeAvatarPreviewLayout.playable(selected)) {
            return selected;
        }
        for (int index = 0; index < layers.length(); index += 1) {
            JSONObject candidate = layers.optJSONObject(index);
            if (NativeAvatarPreviewLayout.playable(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    String avatarOriginalPreviewAssetId() {
        JSONObject layer = avatarVideoLayer();
        if (NativeAvatarOriginalBinding.isOriginal(layer)) {
            return NativeAvatarOriginalBinding.assetId(layer);
        }
        return "";
    }

    String avatarPreviewSourceId() {
        JSONObject layer = avatarVideoLayer();
        if (layer == null) {
            return "";
        }
        JSONObject properties = NativeApi.object(layer.opt("properties"));
        return properties.optString("avatarId");
    }

    boolean needsTemplatePresenterForPreview() {
        JSONObject selectedAvatar =
            layers.optJSONObject(board.selectedIndex());
        // When an avatar layer is selected, it alone decides the result, even when it is not
        // playable. The code does not fall back to another layer.
        if (selectedAvatar != null &&
            "avatar".equals(selectedAvatar.optString("type"))) {
            return NativeAvatarPreviewLayout.playable(selectedAvatar) &&
                "presenter".equals(
                    NativeTemplateDraft.materialRole(layout, selectedAvatar)
                );
        }
        JSONObject layer = avatarVideoLayer();
        return NativeAvatarPreviewLayout.playable(layer) &&
            "presenter".equals(
                NativeTemplateDraft.materialRole(layout, layer)
            );
    }
    int beginAvatarVideoPreview() {
        JSONObject layer = avatarVideoLayer();
        // Preview is refused while a live canvas exists or live mode is on. -1 tells the caller
        // that no request was started.
        if (liveCanvas != null || liveMode) {
            Toast.makeText(
                activity,
                "直播画面正在使用，素材预览请在开播前播放。",
                Toast.LENGTH_SHORT
            ).show();
            return -1;
        }
        // A layer that has a template material role is refused with the same message as having no
        // layer at all.
        if (layer != null &&
            !NativeTemplateDraft.materialRole(layout, layer).isEmpty()) {
            Toast.makeText(
                activity,
                "请先选择有动作视频的主播。",
                Toast.LENGTH_SHORT
            ).show();
            return -1;
        }
        if (layer == null) {
            Toast.makeText(
                activity,
                "请先选择有动作视频的主播。",
                Toast.LENGTH_SHORT
            ).show();
            return -1;
        }
        String assetId = layer.optString("id");
        // Tapping the same asset again toggles the existing preview. When toggle returns true, no
        // new request is started and -1 is returned. Otherwise the old preview is torn down and a
        // fresh one is built.
        if (avatarPreview != null && avatarPreview.matches(assetId)) {
            if (avatarPreview.toggle()) return -1;
        }
        stopAvatarVideoPreview();
        avatarPreviewSpeechLabel = "";
        avatarPreview = new NativeCanvasAvatarPreview(
            activity,
            stage,
            board,
            layout,
            () -> {
                updateSelectionBar();
                updatePreviewNote();
            }
        );
        avatarPreview.setAudioListener(labelArrived -> updatePreviewNote());
        // The returned request token is what the callbacks below pass back in.
        // setAvatarPreviewSpeechLabel ignores tokens that are no longer current.
        return avatarPreview.begin(assetId);
    }

    void pauseAvatarVideoPreview() {
        if (avatarPreview != null) {
            // A preview that is still loading is stopped outright rather than paused.
            if (avatarPreview.isLoading()) {
                stopAvatarVideoPreview();
                return;
            }
            avatarPreview.pause();
        }
    }

    boolean avatarPreviewRequestCurrent(int requestToken) {
        return avatarPreview != null && avatarPreview.current(requestToken);
    }

    void setAvatarPreviewSpeechLabel(int requestToken, String label) {
        if (avatarPreviewRequestCurrent(requestToken)) {
            avatarPreviewSpeechLabel = label;
            updatePreviewNote();
        }
    }

    void playAvatarVideoPreview(int requestToken, String sourceUrl) {
        if (avatarPreview != null) {
            avatarPreview.play(requestToken, sourceUrl);
        }
    }

    void prepareAvatarVideoPreviewGreenKey(int requestToken) {
        if (avatarPreview != null) {
            avatarPreview.knownGreenSource(requestToken);
        }
    }

    void prepareAvatarVideoPreviewFilter(
        int requestToken, Bitmap sourcePoster) {
        if (avatarPreview != null) {
            avatarPreview.sourcePoster(requestToken, sourcePoster);
        }
    }
    void failAvatarVideoPreview(int requestToken, String message) {
        if (avatarPreview != null) {
            avatarPreview.fail(requestToken, message);
        }
    }

    private void stopAvatarVideoPreview() {
        if (avatarPreview != null) {
            avatarPreview.stop();
            avatarPreview = null;
        }
        // The speech label is cleared even when no preview existed.
        avatarPreviewSpeechLabel = "";
    }
}
