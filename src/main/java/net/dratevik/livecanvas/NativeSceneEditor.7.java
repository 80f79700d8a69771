package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {
    private final Activity activity;
    private final JSONObject layout;
    private final NativeUi ui;
    private final JSONArray layers;
    private final NativeSceneBoard board;
    private final Runnable changed;
    private final LinearLayout selectedActions;
    private final LinearLayout selectionBar;
    private final ScrollView selectionPanel;
    private final TextView selectionLabel;
    private final LinearLayout quickAssets;
    private final LinearLayout footer;
    private final TextView previewNote;
    private final TextView selectedTitle;
    private final AssetActions assets;
    private boolean avatarEnabled;
    private boolean layerStackOpen;
    private Dialog sheet;
    private boolean preserveComposition;
    private NativeSceneHistoryPanel historyPanel;

    /**
     * Shows a local video as the live picture, either in the given video layer or in a new one
     * that takes over the frame of the given avatar layer.
     */
    private boolean activateVideoSource(JSONObject sourceLayer, JSONObject asset, boolean withAudio,
            boolean removeGreen, JSONObject avatarLayer, boolean presetGreenChroma) {
        try {
            JSONObject target = sourceLayer;
            JSONObject avatar = null;
            if (sourceLayer != null) {
                target = null;
                for (int index = 0; index < layers.length(); index++) {
                    JSONObject candidate = layers.optJSONObject(index);
                    // The passed layer is matched by id against the live list, so edits land on
                    // the entry that is actually in layers; if no layer with that id remains,
                    // nothing changes and the call returns false.
                    if (candidate != null && sourceLayer.optString("id").equals(candidate.optString("id"))) {
                        target = candidate;
                        break;
                    }
                }
                if (target == null) {
                    Toast.makeText(activity, "原视频图层已移除，请重新选择", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            int avatarIndex = -1;
            if (avatarLayer != null) {
                for (int index = 0; index < layers.length(); index++) {
                    JSONObject candidate = layers.optJSONObject(index);
                    // The avatar is resolved the same way, and its index is kept so a new video
                    // can take its place in the stacking order.
                    if (candidate != null && avatarLayer.optString("id").equals(candidate.optString("id"))) {
                        avatar = candidate;
                        avatarIndex = index;
                        break;
                    }
                }
                if (avatar == null) {
                    Toast.makeText(activity, "数字人图层已变化，请重新选择", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // These are the frame fields shared with the avatar, so the video occupies exactly the
            // avatar's position, size, rotation, opacity and lock state.
            String[] frameKeys = {"x", "y", "width", "height", "rotation", "opacity", "locked"};
            if (target == null) {
                // The 16-layer cap applies only when a new layer must be created; reusing
                // sourceLayer never hits it.
                if (layers.length() >= 16) {
                    Toast.makeText(activity, "最多添加16个图层", Toast.LENGTH_SHORT).show();
                    return false;
                }
                target = NativeSceneModel.layer("video", asset.optString("name", "本地视频"));
                if (avatar == null) {
                    // Without an avatar, the new video covers the whole frame at 0,0 with width
                    // and height 100.
                    target.put("x", 0).put("y", 0).put("width", 100).put("height", 100);
                    NativeSceneModel.insertBelowOverlays(layers, target);
                } else {
                    for (String key : frameKeys) {
                        if (avatar.has(key)) target.put(key, avatar.opt(key));
                    }
                    // The video is appended and then moved from the last index to avatarIndex, the
                    // position the avatar held when it was looked up.
                    layers.put(target);
                    NativeSceneModel.move(layers, layers.length() - 1, avatarIndex);
                }
            }
            // The frame is copied again only when the target is not already bound to this asset,
            // so re-activating the same video keeps any frame the user adjusted.
            if (avatar != null && !asset.optString("id").equals(
                    NativeApi.object(target.opt("properties")).optString("assetId"))) {
                for (String key : frameKeys) {
                    if (avatar.has(key)) target.put(key, avatar.opt(key));
                }
            }
            JSONObject properties = NativeApi.object(target.opt("properties"));
            // muted is the inverse of withAudio, and a live source always loops.
            properties.put("assetId", asset.optString("id")).put("liveSource", true).put("loop", true)
                    .put("muted", !withAudio).put("removeGreen", removeGreen);
            if (avatar != null) {
                JSONObject avatarProperties = NativeApi.object(avatar.opt("properties"));
                target.put("label", asset.optString("name", "数字人视频原声"));
                properties.put("avatarOriginalSource", true).put("sourceAvatarLayerId", avatar.optString("id"));
                // Only keys the avatar actually has are copied, so keying on the video matches the
                // avatar's own chroma setup.
                String[] chromaKeys = {"fit", "chromaConfigured", "chromaColor", "chromaMode", "chromaTolerance"};
                for (String key : chromaKeys) {
                    if (avatarProperties.has(key)) properties.put(key, avatarProperties.opt(key));
                }
            }
            // This runs after the avatar copy, so the green preset overrides any chroma settings
            // taken from the avatar.
            if (presetGreenChroma) {
                properties.put("chromaConfigured", true).put("chromaColor", "#00FF00").put("chromaMode", "green")
                        .put("chromaTolerance", 50);
            }
            // Written back so the layer refers to the object just edited, whatever
            // NativeApi.object returned.
            target.put("properties", properties);
            int lastMediaIndex = -1;
            int targetIndex = -1;
            // Identity comparison finds the target itself, and it is excluded from lastMediaIndex,
            // so lastMediaIndex is the topmost other image or video.
            for (int index = 0; index < layers.length(); index++) {
                JSONObject candidate = layers.optJSONObject(index);
                if (candidate == target) {
                    targetIndex = index;
                } else if (candidate != null && ("image".equals(candidate.optString("type"))
                        || "video".equals(candidate.optString("type")))) {
                    lastMediaIndex = index;
                }
            }
            // A new standalone video goes above the other image and video layers.
            if (avatar == null && targetIndex >= 0 && targetIndex < lastMediaIndex) {
                // Avatar-bound videos are skipped here and stay at the avatar's position.
                NativeSceneModel.move(layers, targetIndex, lastMediaIndex);
            }
            NativeSceneModel.selectLiveSource(layers, target);
            loadAssetPoster(asset);
            layerStackOpen = true;
            // The target's index is looked up again after all moves, because insertion and
            // reordering shift indices.
            for (int index = 0; index < layers.length(); index++) {
                if (layers.optJSONObject(index) == target) {
                    board.select(index);
                    break;
                }
            }
            board.invalidate();
            refreshLayerOverlay();
            changed.run();
            Toast.makeText(activity, "已切换到本地视频画面", Toast.LENGTH_SHORT).show();
            return true;
        } catch (JSONException ignored) {
            Toast.makeText(activity, "主播画面切换未完成", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void showLayerSheet() {
        LinearLayout content = sheetContent("画布图层", "越靠后的图层越靠近观众");
        if (layers.length() == 0) {
            ui.entry(content, "还没有图层", "点击添加素材放入图片、视频或数字人", () -> dismissSheet(content));
        }
        // A higher index is drawn closer to the viewer, so the list runs from the top layer down;
        // the subtitle shows the 1-based position.
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null) continue;
            String label = layer.optString("label", "图层");
            // The loop index is copied into a final local so the lambda can capture it.
            int layerIndex = i;
            ui.entry(content, label + (layer.optBoolean("visible", true) ? "" : " · 已隐藏"),
                    "第 " + (i + 1) + "/" + layers.length() + " 层 · 点按后编辑位置和叠放顺序",
                    () -> {
                        dismissSheet(content);
                        layerStackOpen = true;
                        board.select(layerIndex);
                    });
        }
        showSheet(content);
    }

    private void showSelection(int index) {
        // Only a real selection closes the history panel; clearing the selection leaves it open.
        if (index >= 0 && historyPanel != null) historyPanel.close();
        updatePreviewNote();
        // selectedTitle is reused across calls and a view can have only one parent, so it is
        // detached before being added again.
        if (selectedTitle.getParent() instanceof ViewGroup) {
            ((ViewGroup) selectedTitle.getParent()).removeView(selectedTitle);
        }
        selectedActions.removeAllViews();
        // Any out-of-range index, including -1, means no selection: the panel and selection bar
        // are hidden, the footer is shown, and a hint replaces the actions.
        if (index < 0 || index >= layers.length()) {
            selectionBar.setVisibility(View.GONE);
            selectionPanel.setVisibility(View.GONE);
            footer.setVisibility(View.VISIBLE);
            quickAssets.setVisibility(View.GONE);
            refreshLayerOverlay();
            if (sheet != null && sheet.isShowing()) sheet.dismiss();
            selectedTitle.setText("轻点图层，直接拖动调整位置");
            selectedActions.addView(selectedTitle);
            selectedActions.addView(ui.text("选中后拖动位置，拖拽四角或双指缩放。", 13, 0xFF6F8078, false));
            return;
        }

        final JSONObject layer = layers.optJSONObject(index);
        // A null entry returns with the action list already cleared.
        if (layer == null) return;
        quickAssets.setVisibility(View.GONE);
        refreshLayerOverlay();
        selectionLabel.setText("已选 · " + layer.optString("label", "图层"));
        selectionBar.setVisibility(View.GONE);
        previewNote.setVisibility(View.GONE);
        selectedTitle.setText(layer.optString("label", "图层"));
        selectedTitle.setContentDescription("重命名图层：" + layer.optString("label", "图层"));
        selectedTitle.setOnClickListener(ignored -> renameLayer(layer));
        LinearLayout header = ui.row();
        header.addView(selectedTitle, new LinearLayout.LayoutParams(0, -2, 1));
        // The no-op action is replaced at once, because the menu needs this view as its anchor.
        TextView more = sheetAction("更多", false, () -> {});
        more.setOnClickListener(ignored -> showSelectionMenu(more, index, layer));
        header.addView(more, new LinearLayout.LayoutParams(ui.d(56), ui.d(40)));
        gap(header, 6);
        header.addView(sheetAction("完成", true, this::hideSelectionSheet),
                new LinearLayout.LayoutParams(ui.d(56), ui.d(40)));
        selectedActions.addView(header);
        ui.space(selectedActions, 6);
        String type = layer.optString("type");
        // Camera layers get no opacity slider.
        if (!"camera".equals(type)) {
            LinearLayout opacityRow = ui.row();
            opacityRow.setGravity(Gravity.CENTER_VERTICAL);
            opacityRow.addView(ui.text("透明度", 13, 0xFF1F2D27, false));
            SeekBar opacity = new SeekBar(activity);
            opacity.setMax(100);
            // Opacity defaults to 100 and is truncated to an int for the 0–100 slider.
            opacity.setProgress((int) layer.optDouble("opacity", 100));
            opacityRow.addView(opacity, new LinearLayout.LayoutParams(0, ui.d(42), 1));
            TextView value = ui.text(opacity.getProgress() + "%", 13, 0xFF1F2D27, true);
            opacityRow.addView(value);
            opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The begin and end history calls bracket one drag, so a whole slide counts as a
                // single gesture, and changed runs once on release rather than per step.
                @Override public void onStartTrackingTouch(SeekBar seekBar) { beginHistoryGesture(); }
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic progress changes are ignored so they do not write to the layer.
                    if (!fromUser) return;
                    try { layer.put("opacity", progress); } catch (JSONException ignored) {}
                    value.setText(progress + "%");
                    board.invalidate();
                }
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    changed.run();
                    endHistoryGesture();
                }
            });
            selectedActions.addView(opacityRow);
            ui.space(selectedActions, 8);
        }

        if ("camera".equals(type)) {
            selectedActions.addView(sheetAction("摄像头设置", true,
                    () -> showCameraSettings(layer)));
        } else if ("clock".equals(type)) {
            selectedActions.addView(ui.text("时钟样式", 13, 0xFF6F8078, true));
            ui.space(selectedActions, 6);
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            // A layer without a style is shown as analog.
            String current = properties.optString("style", "analog");
            // styles and styleLabels must stay aligned and hold exactly 8 entries each for the 2 ×
            // 4 grid below.
            final String[] styles = {
                    "digital", "digital_dark", "digital_light", "digital_ring",
                    "analog_red", "analog", "analog_minimal", "analog_dark"
            };
            final String[] styleLabels = {
                    "数字", "深色", "浅色", "圆环", "红色表盘", "经典表盘",
                    "极简表盘", "深色表盘"
            };
            for (int row = 0; row < 2; row++) {
                LinearLayout choiceRow = ui.row();
                for (int column = 0; column < 4; column++) {
                    int styleIndex = row * 4 + column;
                    final String style = styles[styleIndex];
                    String styleLabel = styleLabels[styleIndex];
                    boolean selected = style.equals(current);
                    View choice = clockStyleTile(style, styleLabel, selected,
                            () -> setClockStyle(index, layer, style));
                    choiceRow.addView(choice, new LinearLayout.LayoutParams(0, ui.d(94), 1));
                }
                selectedActions.addView(choiceRow);
                ui.space(selectedActions, 6);
            }
        } else if ("avatar".equals(type)) {
            LinearLayout row = ui.row();
            // A presenter-role avatar offers only the choice of the actual presenter, then returns
            // early.
            if ("presenter".equals(NativeTemplateDraft.materialRole(layout, layer))) {
                row.addView(sheetAction("选择实际主播", true, assets::chooseAvatar),
                        new LinearLayout.LayoutParams(-1, ui.d(44)));
                selectedActions.addView(row);
                hideSelectionSheet();
                return;
            }
            row.addView(sheetAction("预览视频", false, assets::previewAvatar),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
            gap(row, 8);
            row.addView(sheetAction("更换主播", true, assets::chooseAvatar),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
            gap(row, 8);
            row.addView(sheetAction("滤色", false, () -> editLayer(layer)),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
            selectedActions.addView(row);
        } else if ("video".equals(type)) {
            selectedActions.addView(sheetAction("更换视频与声音", true,
                    () -> editLayer(layer)));
        } else if ("image".equals(type)) {
            LinearLayout row = ui.row();
            row.addView(sheetAction("product".equals(NativeTemplateDraft.materialRole(layout, layer))
                            ? "更换本场商品" : "更换图片", true, () -> editLayer(layer)),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
            gap(row, 8);
            row.addView(sheetAction("铺满画布", false, () -> {
                        try {
                            // The image moves to the bottom, so the returned index is selected
                            // instead of the old one; a negative result means nothing changed and
                            // nothing is reported.
                            int target = NativeSceneModel.setImageAsBackground(layers, index);
                            if (target >= 0) {
                                board.select(target);
                                changed.run();
                                Toast.makeText(activity, "已铺满画布并移到最底层",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ignored) {}
                    }),
                    new LinearLayout.LayoutParams(0, ui.d(44), 1));
            selectedActions.addView(row);
        } else {
            selectedActions.addView(sheetAction("编辑内容", true, () -> editLayer(layer)));
        }
        hideSelectionSheet();
    }

    private void showSelectionMenu(View anchor, int index, JSONObject layer) {
        PopupMenu menu = new PopupMenu(activity, anchor);
        if ("camera".equals(layer.optString("type"))) {
            menu.getMenu().add("摄像头设置").setOnMenuItemClickListener(item -> {
                showCameraSettings(layer);
                return true;
            });
        }
        menu.getMenu().add("重命名").setOnMenuItemClickListener(item -> {
            renameLayer(layer);
            return true;
        });
        menu.getMenu().add("复位位置与大小").setOnMenuItemClickListener(item -> {
            resetLayer(index, layer);
            return true;
        });
        menu.getMenu().add("删除图层").setOnMenuItemClickListener(item -> {
            removeLayer(index);
            return true;
        });
        menu.show();
    }

    /**
     * True when an avatar layer exists, when the template has a presenter, or when there is still
     * room under the 16-layer cap for a new layer.
     */
    boolean canShowSelectedAvatar() {
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && "avatar".equals(layer.optString("type"))) {
                return true;
            }
        }
        return NativeTemplateDraft.hasPresenter(layout)
                || layers.length() < 16;
    }

    /**
     * Checks on a copy of the layout whether the chosen avatar can be bound to the selected layer.
     */
    boolean canBindSelectedAvatar(String avatarId, String displayName) {
        try {
            // The string round trip makes a deep copy, so this dry run never changes the live
            // layout.
            JSONObject candidate = new JSONObject(layout.toString());
            if (!clearOriginalForAvatarChoice(candidate, avatarId)) return false;
            return NativeCanvasAvatarChoice.bindLayer(
                    candidate, board.selectedIndex(), avatarId, displayName) >= 0;
        } catch (JSONException ignored) {
            return false;
        }
    }

    boolean showSelectedAvatar(String avatarId, String avatarName) {
        stopAvatarVideoPreview();
        try {
            // The previous avatar's original-sound binding must be released before a different
            // avatar is bound; if that fails, the layout is left unbound.
            if (!clearOriginalForAvatarChoice(layout, avatarId)) {
                Toast.makeText(activity, "旧主播的原声设置未能恢复，请先关闭跟随",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            int index = NativeCanvasAvatarChoice.bindLayer(
                    layout, board.selectedIndex(), avatarId, avatarName);
            if (index < 0) {
                Toast.makeText(activity, "当前主播图层无法替换，请重新选择图层",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            avatarEnabled = true;
            layerStackOpen = true;
            board.select(index);
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
            // preserveComposition is true only for the duration of systemChanged, and the finally
            // block resets it even if that call throws.
            preserveComposition = true;
            try {
                systemChanged();
            } finally {
                preserveComposition = false;
            }
            return true;
        } catch (JSONException ignored) {
            Toast.makeText(activity, "暂时无法添加数字人", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean clearOriginalForAvatarChoice(
            JSONObject scene, String requestedAvatarId) throws JSONException {
        JSONArray sceneLayers = scene.optJSONArray("layers");
        // A scene without a layers array is reported as a failure.
        if (sceneLayers == null) return false;
        // The selected layer is preferred when it is an avatar; otherwise the first avatar layer
        // in the list is used.
        JSONObject previous = sceneLayers.optJSONObject(board.selectedIndex());
        if (previous == null || !"avatar".equals(previous.optString("type"))) {
            previous = null;
            for (int index = 0; index < sceneLayers.length(); index++) {
                JSONObject candidate = sceneLayers.optJSONObject(index);
                if (candidate != null && "avatar".equals(candidate.optString("type"))) {
                    previous = candidate;
                    break;
                }
            }
        }
        // The binding is cleared only when it exists and the requested avatar differs; choosing
        // the same avatar keeps it.
        if (previous != null && NativeAvatarOriginalBinding.isOriginal(previous)
                && !requestedAvatarId.equals(
                        NativeApi.object(previous.opt("properties")).optString("avatarId"))) {
            return NativeAvatarOriginalBinding.clear(
                    scene, previous.optString("id")) >= 0;
        }
        // Nothing needed clearing, which counts as success.
        return true;
    }

    private View clockStyleTile(String style, String label, boolean selected, Runnable action) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
        GradientDrawable background = new GradientDrawable();
        // The selected state is shown three ways, by fill, border and a check mark, and also in
        // the content description.
        background.setColor(selected ? 0xFFDFF7EA : 0xFFFFFFFF);
        background.setCornerRadius(ui.d(12));
        background.setStroke(ui.d(1), selected ? 0xFF1A8F60 : 0xFFE2ECE5);
        item.setBackground(background);

        item.addView(new NativeClockFace(activity, style), new LinearLayout.LayoutParams(
                -1, ui.d(66)));
        TextView title = ui.text((selected ? "✓ " : "") + label, 10, 0xFF1F2D27, false);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        item.addView(title);
        item.setOnClickListener(ignored -> action.run());
        item.setContentDescription("时钟样式" + label + (selected ? "，当前选中" : ""));
        return item;
    }

    private void setClockStyle(int index, JSONObject layer, String style) {
        try {
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            properties.put("style", style);
            layer.put("properties", properties);
            // changed runs only if the style was stored; a JSON failure leaves the selection and
            // the change callback untouched.
            board.select(index);
            changed.run();
        } catch (JSONException ignored) {}
    }
}
