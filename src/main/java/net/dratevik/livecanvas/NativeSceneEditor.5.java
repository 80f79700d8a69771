package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {

    private final Activity activity;

    private final NativeUi ui;

    private final JSONObject layout;

    private final JSONArray layers;

    private final NativeSceneBoard board;

    private final LinearLayout footer;

    private final LinearLayout quickAssets;

    private final LinearLayout selectionBar;

    private final ScrollView selectionPanel;

    private final Runnable changed;

    private final AssetActions assets;

    private String name;

    private final TextView title;

    private LinearLayout sheetBody;

    private Dialog sheet;

    private final TextView avatarPreviewButton;

    private boolean liveMode;

    private boolean layerStackOpen;

    private boolean clearScreen;

    private NativeLiveCanvas liveCanvas;

    private Runnable marketUndo;

    private AlertDialog layerContextMenu;

    private final Map<String, JSONObject> knownAssets = new HashMap<String, JSONObject>();

    private NativeSceneHistoryPanel historyPanel;

    private NativeCanvasAvatarPreview avatarPreview;

    private static final class VoiceSettingsPanel extends LinearLayout {
        int maxHeight = Integer.MAX_VALUE;

        VoiceSettingsPanel(Activity activity) {
            super(activity);
            setOrientation(VERTICAL);
        }

        /**
         * Caps the panel at maxHeight and also at the parent's size when the parent gives one. It
         * always measures AT_MOST, so the panel wraps its content up to the limit. Example:
         * maxHeight 600 and parent EXACTLY 800 measure as AT_MOST 600.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int limit = maxHeight;
            // An UNSPECIFIED parent size is only a hint, so then maxHeight alone sets the limit.
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                limit = Math.min(limit, MeasureSpec.getSize(heightMeasureSpec));
            }
            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Math.max(0, limit), MeasureSpec.AT_MOST));
        }
    }

    private LinearLayout compactVoiceSheetContent() {
        LinearLayout content = ui.column();
        content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        content.setBackgroundColor(0xFFFBFCFA);
        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text("声音设置", 18, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Closing goes through dismissSheet with this content so the shared sheet state is cleared
        // as well.
        TextView close = ui.button("关闭", false, () -> dismissSheet(content));
        close.setTextSize(13);
        close.setContentDescription("关闭声音设置");
        close.setTypeface(NativeFonts.rounded(activity, false));
        close.setTextColor(0xFF6F8078);
        close.setBackground(ui.interactiveSurface(0x00000000, 10, 0x221A8F60));
        close.setPadding(ui.d(8), 0, ui.d(8), 0);
        // Fixed 56x44 dp size for the close button.
        header.addView(close, new LinearLayout.LayoutParams(ui.d(56), ui.d(44)));
        content.addView(header);
        return content;
    }

    private void addVideoAudioEntries(LinearLayout content, Runnable refresh) {
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            // Only video layers get an entry, and layers marked avatarOriginalSource are left out.
            // A missing "muted" counts as muted.
            if (layer != null && "video".equals(layer.optString("type"))) {
                JSONObject properties = NativeApi.object(layer.opt("properties"));
                if (properties.optBoolean("avatarOriginalSource", false))
                    continue;
                String id = layer.optString("id");
                boolean muted = properties.optBoolean("muted", true);
                ui.entry(content, layer.optString("label", "视频") + " · " + (muted ? "原声关闭" : "原声开启"),
                        "点按" + (muted ? "开启" : "关闭") + "此视频的原声", () -> {
                            try {
                                // The layer is found again by id when tapped, because the list can
                                // change after the entry is built. If the id is gone, nothing is
                                // toggled but refresh still runs.
                                for (int i = 0; i < layers.length(); i++) {
                                    JSONObject candidate = layers.optJSONObject(i);
                                    if (candidate != null && id.equals(candidate.optString("id"))) {
                                        JSONObject updated = NativeApi.object(candidate.opt("properties"));
                                        updated.put("muted", !updated.optBoolean("muted", true));
                                        candidate.put("properties", updated);
                                        changed.run();
                                        break;
                                    }
                                }
                                refresh.run();
                            } catch (JSONException ignored) {
                            }
                        });
            }
        }
    }

    private Dialog showVoiceSheet(LinearLayout content, VoiceSettingsPanel voicePanel, ScrollView editor) {
        // Only one sheet is kept open at a time, so the history panel and any showing sheet are
        // closed first.
        if (historyPanel != null)
            historyPanel.close();
        if (sheet != null && sheet.isShowing())
            sheet.dismiss();
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // The visible frame can be empty before the window is laid out, so the display metrics
        // serve as the fallback.
        int viewportHeight = visible.height() > 0
                ? visible.height()
                : activity.getResources().getDisplayMetrics().heightPixels;
        int viewportWidth = visible.width() > 0
                ? visible.width()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int height = Math.max(1, viewportHeight);
        content.setBackgroundColor(0xFFFBFCFA);
        // The tagged grip is hidden because this sheet is shown as a fixed-height dialog.
        View grip = content.findViewWithTag("sheet-grip");
        if (grip != null)
            grip.setVisibility(View.GONE);
        // Children are measured before the dialog attaches them, so width comes from the viewport
        // minus the content padding.
        int contentWidth = Math.max(1, viewportWidth
                - content.getPaddingLeft() - content.getPaddingRight());
        int fixedHeight = content.getPaddingTop() + content.getPaddingBottom();
        // Adds up the height of every child except the two flexible panels, so the voice panel
        // gets what remains.
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            // The voice panel and editor are skipped because their height is the budget being
            // computed. GONE children take no space.
            if (child == voicePanel || child == editor || child.getVisibility() == View.GONE)
                continue;
            // This cast requires every child of content to have been added with LinearLayout
            // params.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // WRAP_CONTENT widths are measured AT_MOST and other widths EXACTLY. A fixed height is
            // measured EXACTLY, and anything else is UNSPECIFIED to get its natural height.
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            Math.max(1, contentWidth - lp.leftMargin - lp.rightMargin),
                            lp.width == LinearLayout.LayoutParams.WRAP_CONTENT
                                    ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, lp.height),
                            lp.height >= 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED));
            fixedHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        int margin = ui.d(180);
        // Example: viewport 2000, fixed children 300 and a margin of 540 give maxHeight 1160. A
        // negative result clamps to 0.
        voicePanel.maxHeight = Math.max(0, height - fixedHeight - margin);
        Dialog dialog = new Dialog(activity);
        // sheet and sheetBody now point at this dialog; dismissSheet relies on them.
        sheet = dialog;
        sheetBody = content;
        dialog.setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height));
        Motion.sheet(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.22F;
            window.setAttributes(attributes);
        }
        dialog.show();
        // The size is applied again after show() so the shown window ends up full width with the
        // computed height.
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        return dialog;
    }

    private void showSelectionSheet() {
        JSONObject selected = layers.optJSONObject(board.selectedIndex());
        if (selected == null)
            return;
        // Text and logo layers open their own editor instead of the selection panel.
        if (selected != null
                && ("text".equals(selected.optString("type"))
                        || "logo".equals(selected.optString("type")))) {
            editLayer(selected);
            return;
        }
        if (board.selectedIndex() < 0)
            return;
        // Opening the panel closes the layer stack and hides the footer, so the panel is the only
        // bottom control.
        layerStackOpen = false;
        selectionPanel.setVisibility(View.VISIBLE);
        updateSelectionBar();
        selectionPanel.bringToFront();
        footer.setVisibility(View.GONE);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) selectionPanel.getLayoutParams();
        // Clock layers get a taller panel: 320 dp against 212 dp for other types.
        params.height = ui.d("clock".equals(selected.optString("type"))
                ? 320 : 212);
        selectionPanel.setLayoutParams(params);
        refreshLayerOverlay();
    }

    private void hideSelectionSheet() {
        selectionPanel.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);
        quickAssets.setVisibility(View.GONE);
        updateEditorRails();
        updateSelectionBar();
    }

    private void updateSelectionBar() {
        JSONObject selected = layers.optJSONObject(board.selectedIndex());
        boolean playableMain = selected != null
                && "avatar".equals(selected.optString("type"))
                || NativeAvatarPreviewLayout.playable(selected);
        boolean currentMainPreview = playableMain && avatarPreview != null
                && avatarPreview.matches(selected.optString("id"));
        // The play button shows only for playable layers without a template material role.
        avatarPreviewButton.setVisibility(playableMain
                && NativeTemplateDraft.materialRole(layout, selected).isEmpty()
                ? View.VISIBLE : View.GONE);
        // The label and enabled state follow the preview only when that preview belongs to the
        // selected layer's id. While it loads, the button is disabled.
        avatarPreviewButton.setText(currentMainPreview && avatarPreview.isLoading() ? "加载中…"
                : currentMainPreview && avatarPreview.isPlaying() ? "Ⅱ 暂停" : "▶ 播放");
        avatarPreviewButton.setContentDescription(currentMainPreview && avatarPreview.isPlaying()
                ? "暂停画布内主播视频" : "在画布内播放主播视频");
        avatarPreviewButton.setEnabled(!currentMainPreview || !avatarPreview.isLoading());
        // The selection bar stays hidden in live mode, on a clear screen, and while the selection
        // panel is open.
        boolean visible = selected != null && !liveMode && !clearScreen
                && selectionPanel.getVisibility() != View.VISIBLE;
        selectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            selectionBar.bringToFront();
    }

    private void removeSelectedLayer() {
        removeLayer(board.selectedIndex());
    }

    private void showLayerContextMenu(int position) {
        // A second tap while the menu is showing is ignored. The dismiss listener clears the field
        // so the next open works.
        if (layerContextMenu != null && layerContextMenu.isShowing())
            return;
        if (position < 0 || position >= layers.length())
            return;
        JSONObject selected = layers.optJSONObject(position);
        if (selected == null)
            return;
        String visibilityAction = selected.optBoolean("visible", true)
                ? "隐藏图层" : "显示图层";
        String lockAction = selected.optBoolean("locked", false)
                ? "解锁图层" : "锁定图层";
        boolean avatar = "avatar".equals(selected.optString("type"));
        // Avatar layers get two extra actions at the front. The shared actions are then read
        // through the offset below.
        String[] actions = avatar
                ? new String[]{"预览主播视频", "滤色设置", "调整图层", visibilityAction, lockAction, "上移一层",
                        "下移一层", "删除图层"}
                : new String[]{"调整图层", visibilityAction, lockAction, "上移一层", "下移一层", "删除图层"};
        layerContextMenu = new AlertDialog.Builder(activity)
                .setTitle(selected.optString("label", "图层"))
                .setItems(actions, (dialog, which) -> {
                    // The tapped position is the one captured when the menu opened.
                    if (avatar && which == 0) {
                        if (!NativeAvatarPreviewLayout.playable(selected)) {
                            Toast.makeText(activity, "请先显示这位主播，再预览动作视频。",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        board.select(position);
                        assets.previewAvatar();
                        return;
                    }
                    if (avatar && which == 1) {
                        editLayer(selected);
                        return;
                    }
                    // Avatar layers carry two extra leading entries.
                    int offset = avatar ? 2 : 0;
                    if (which == offset) {
                        board.select(position);
                        showSelectionSheet();
                    } else if (which == offset + 1) {
                        try {
                            // A visibility change also clears the selection, so a hidden layer
                            // stays unselected.
                            selected.put("visible", !selected.optBoolean("visible", true));
                        } catch (JSONException ignored) {
                        }
                        markAiLabelEdited(selected);
                        board.invalidate();
                        board.select(-1);
                        changed.run();
                    } else if (which == offset + 2) {
                        try {
                            selected.put("locked", !selected.optBoolean("locked", false));
                        } catch (JSONException ignored) {
                        }
                        refreshLayerOverlay();
                        changed.run();
                    } else if (which == offset + 3) {
                        // "上移一层" moves the layer to position + 1 and "下移一层" to position - 1.
                        move(position, position + 1);
                    } else if (which == offset + 4) {
                        move(position, position - 1);
                    } else if (which == offset + 5) {
                        removeLayer(position);
                    }
                })
                .create();
        layerContextMenu.setOnDismissListener(d -> layerContextMenu = null);
        layerContextMenu.show();
    }

    private void removeLayer(int position) {
        if (position < 0 || position >= layers.length())
            return;
        JSONObject selected = layers.optJSONObject(position);
        if (selected == null)
            return;
        new AlertDialog.Builder(activity)
                .setTitle("删除“" + selected.optString("label", "图层") + "”？")
                .setMessage("只从当前画布移除，不会删除素材库中的原文件。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    // The layer is looked up again by identity when deletion is confirmed, because
                    // the list may have changed while the dialog was open. If it is gone, a toast
                    // is shown and nothing is removed.
                    int current = -1;
                    for (int index = 0; index < layers.length(); index++) {
                        if (layers.optJSONObject(index) == selected) {
                            current = index;
                            break;
                        }
                    }
                    if (current < 0) {
                        Toast.makeText(activity, "画布已更新，请重新选择要删除的图层",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    layers.remove(current);
                    board.select(-1);
                    board.invalidate();
                    changed.run();
                })
                .show();
    }

    private LinearLayout quickAsset(String title, String meta, Runnable callback) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(ui.d(3), ui.d(4), ui.d(3), ui.d(4));
        item.setBackground(ui.interactiveSurface(0xffffffff, 18, 0x221A8F60));
        TextView label = ui.text(title, 14, 0xff1f2d27, true);
        label.setGravity(Gravity.CENTER);
        item.addView(label);
        TextView details = ui.text(meta, 10, 0xff6f8078, false);
        details.setGravity(Gravity.CENTER);
        // Meta text is kept to one line to fit the compact tile.
        details.setSingleLine(true);
        item.addView(details);
        item.setOnClickListener(v -> callback.run());
        item.setFocusable(true);
        item.setContentDescription("添加" + title + "，" + meta);
        return item;
    }

    private void gap(LinearLayout row, int width) {
        // The 1 px height only keeps the Space measurable. The width sets the gap.
        row.addView(new Space(activity), new LinearLayout.LayoutParams(ui.d(width), 1));
    }

    private void showCanvasSettings(Runnable colorAction) {
        LinearLayout row = ui.column();
        row.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        EditText nameField = ui.field(row, "画布名称", name, false);
        nameField.setSelectAllOnFocus(true);
        Switch fillScreen = new Switch(activity);
        fillScreen.setText("铺满手机屏幕");
        fillScreen.setChecked(NativeCanvasViewport.fillsScreen(activity));
        row.addView(fillScreen);
        row.addView(ui.text(
                "关闭后完整显示原画布比例。铺满时背景等比裁切，人物不拉伸。",
                12, 0xff6f8078, false));
        ui.action(row, "背景颜色", false, this::chooseBackground);
        row.addView(ui.text("图片背景可从素材中添加，纯色背景在这里设置。", 12, 0xff6f8078, false));
        row.addView(ui.text("点按选中素材，拖动调整位置，双指缩放。", 12, 0xff6f8078, false));
        new AlertDialog.Builder(activity)
                .setTitle("画布设置")
                .setView(row)
                .setNegativeButton("取消", null)
                .setNeutralButton("本场状态", (dialog, which) -> colorAction.run())
                .setPositiveButton("完成", (dialog, which) -> {
                    // The fill-screen choice is saved and the board is laid out again, whether or
                    // not it changed.
                    NativeCanvasViewport.setFillsScreen(activity, fillScreen.isChecked());
                    board.requestLayout();
                    String nextName = nameField.getText().toString().trim();
                    // A blank name keeps the current one. changed still runs.
                    if (!nextName.isEmpty()) {
                        name = nextName;
                        title.setText(displayName());
                    }
                    changed.run();
                })
                .show();
    }

    private void showAddSheet() {
        LinearLayout content = sheetContent("添加画面素材", "商品图、图片、视频和文字放在画布上");
        String[] labels = new String[]{"商品图", "图片", "视频", "文字"};
        String[] icons = new String[]{"product", "image", "video", "write"};
        LinearLayout row = ui.row();
        // Tile order sets the action: 0 opens product images, 1 picks an image, 2 picks a video,
        // and 3 adds a text layer.
        for (int index = 0; index < 4; index++) {
            int current = index;
            Runnable action = () -> {
                // The add sheet is dismissed before any picker or layer action runs.
                dismissSheet(content);
                if (current == 0) {
                    showProductImages();
                } else if (current == 1 || current == 2) {
                    String type = current == 2 ? "video" : "image";
                    assets.chooseMedia(type, asset -> addMediaLayer(type, asset));
                } else {
                    addSimpleLayer("text", labels[current]);
                }
            };
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(0, ui.d(60), 1);
            if (index > 0)
                gap(row, 8);
            row.addView(componentTile(icons[index], labels[index], action), params);
        }
        content.addView(row);
        // The undo entry appears only when marketUndo has been set.
        if (marketUndo != null) {
            ui.space(content, 10);
            content.addView(sheetAction("撤销上次套用模板", false, () -> {
                dismissSheet(content);
                marketUndo.run();
            }));
        }
        showSheet(content);
    }

    private void showProductImages() {
        showProductImages(null);
    }

    private void showProductImages(JSONObject targetLayer) {
        JSONObject target = targetLayer == null ? null : targetLayer.optJSONObject("properties");
        // Replacement is offered only for a product layer whose role is commerce_product.
        boolean replacement = targetLayer != null
                && "product".equals(targetLayer.optString("type"))
                && target != null
                && "commerce_product".equals(target.optString("role"));
        // The target layer is passed on only for a replacement the user did not turn into an add.
        // In every other case the image is added as a new layer.
        assets.chooseProductImage(replacement, (image, add) -> selectProductImage(
                image, !add.booleanValue() || !replacement ? null : targetLayer));
    }

    private View componentTile(String icon, String title, Runnable callback) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setBackground(ui.interactiveSurface(0xfff2f7f3, 18, 0x221A8F60));
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new StudioIcon(icon, 0xff1a8f60));
        item.addView(image, new LinearLayout.LayoutParams(ui.d(21), ui.d(21)));
        ui.space(item, 4);
        TextView label = ui.text(title, 13, 0xff1f2d27, true);
        label.setGravity(Gravity.CENTER);
        item.addView(label);
        item.setOnClickListener(v -> callback.run());
        item.setContentDescription("添加" + title);
        return item;
    }

    private void loadAssetPoster(JSONObject projectAsset) {
        String assetId = projectAsset.optString("id");
        // An asset with an empty id is neither recorded nor given a poster. The live canvas is
        // still told about it.
        if (!assetId.isEmpty())
            knownAssets.put(assetId, projectAsset);
        if (liveCanvas != null)
            liveCanvas.rememberEditorAsset(projectAsset);
        if (!assetId.isEmpty())
            assets.loadPoster(projectAsset, bitmap -> showAssetPoster(assetId, bitmap));
    }
}
