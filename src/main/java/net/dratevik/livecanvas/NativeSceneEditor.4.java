package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {
    private final Activity activity;
    private final NativeUi ui;
    private final JSONObject layout;
    private final JSONArray layers;
    private final Runnable changed;
    private final NativeSceneBoard board;
    private final LinearLayout footer;
    private final View leftRail;
    private final View rightRail;
    private final ScrollView selectionPanel;
    private final View restoreControls;
    private final View heading;
    private final TextView previewNote;
    private final LinearLayout layerOverlay;
    private final TextView stackTitle;
    private final ScrollView stackScroll;
    private final LinearLayout layerRows;
    private final AssetActions assets;
    private Dialog sheet;
    private boolean layerStackOpen;
    private boolean clearScreen;
    private boolean liveMode;
    private boolean avatarEnabled;
    private boolean avatarLoading;
    private NativeCanvasAvatarPreview avatarPreview;
    private String avatarPreviewSpeechLabel = "";
    private NativeSceneHistoryPanel historyPanel;

    private static final class VoiceSettingsPanel extends LinearLayout {
        int maxHeight = Integer.MAX_VALUE;

        VoiceSettingsPanel(Activity activity) {
            super(activity);
            setOrientation(VERTICAL);
        }

        /**
         * Caps the panel's height at maxHeight without ever measuring it taller than the parent
         * allows. With maxHeight 600 and an EXACTLY 800 parent spec, children see AT_MOST 600.
         * With an UNSPECIFIED spec the cap alone applies, so the default Integer.MAX_VALUE leaves
         * the height unbounded.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(maxHeight, height);
            // Math.max keeps a negative maxHeight from producing an invalid spec. Such a value
            // measures as zero height.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, limit), View.MeasureSpec.AT_MOST));
        }
    }

    private void updatePreviewNote() {
        if (clearScreen) {
            previewNote.setVisibility(View.GONE);
            return;
        }
        // An open avatar video preview takes priority over the layer-based notes below. Its note
        // is hidden whenever the layer stack is open.
        if (avatarPreview != null && avatarPreview.isOpen()) {
            previewNote.setText(avatarPreview.isLoading() ? "正在加载主播原视频…"
                    : (avatarPreviewSpeechLabel.isEmpty()
                            ? avatarPreview.audioState().optString("label", "主播视频预览") + " · 本场口播需单独准备"
                            : avatarPreviewSpeechLabel + " · 非本场新稿"));
            previewNote.setVisibility(layerStackOpen ? View.GONE
                    : View.VISIBLE);
            return;
        }
        if (hasVisibleLayer("avatar")) {
            boolean draft = hasTemplateDraftPresenter();
            previewNote.setText(draft ? "主播形象预览 · 开播前准备动作视频和本场口播"
                    : (avatarLoading ? "数字人正在加载 · 画布仍可编辑"
                    : (avatarEnabled ? "主播素材静态预览 · 实际口型和声音请在开播画面确认"
                    : "先选择数字人和声音，才能播放主播画面")));
            // For an avatar layer, the note stays visible only while there is something to act on:
            // a template draft, loading, or no avatar enabled.
            previewNote.setVisibility(!layerStackOpen && (draft || avatarLoading || !avatarEnabled)
                    ? View.VISIBLE : View.GONE);
            return;
        }
        // A commerce template without a camera layer prompts the user to pick a presenter.
        if (NativeCommerceTemplate.isTemplate(layout) && !hasVisibleLayer("camera")) {
            previewNote.setText("带货画面已铺好 · 点「数字人」选择主播");
            previewNote.setVisibility(View.VISIBLE);
            return;
        }
        if (hasVisibleLayer("image") || hasVisibleLayer("video")) {
            previewNote.setText("当前没有数字人图层 · 缩小图片只会露出背景");
            previewNote.setVisibility(View.GONE);
            return;
        }
        previewNote.setVisibility(View.GONE);
    }

    private TextView chip(String label, boolean selected, Runnable action) {
        TextView value = ui.button(label, selected, action);
        value.setTextSize(14);
        value.setMinHeight(ui.d(44));
        value.setPadding(ui.d(9), ui.d(8), ui.d(9), ui.d(8));
        return value;
    }

    private TextView overlayTool(String label, Runnable action) {
        TextView value = ui.text(label, 13, 0xFF1F2D27, true);
        value.setGravity(Gravity.CENTER);
        value.setPadding(ui.d(6), ui.d(6), ui.d(6), ui.d(6));
        value.setMinHeight(ui.d(46));
        value.setBackground(ui.interactiveSurface(0xF5FBFFFB, 18, 0x221A8F60));
        value.setOnClickListener(view -> action.run());
        value.setFocusable(true);
        // Newlines in the label are flattened so screen readers read it as one phrase.
        value.setContentDescription(label.replace('\n', ' '));
        return value;
    }

    private void setToolIcon(TextView value, String name, int color, int sizeDp) {
        StudioIcon icon = new StudioIcon(name, color);
        icon.setBounds(0, 0, ui.d(sizeDp), ui.d(sizeDp));
        value.setCompoundDrawables(null, null, icon, null);
    }

    private LinearLayout railTool(String name, String label, Runnable action) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setMinimumHeight(ui.d(58));
        item.setPadding(ui.d(4), ui.d(8), ui.d(4), ui.d(7));
        item.setBackground(ui.interactiveSurface(0xF5FBFFFB, 18, 0x221A8F60));
        item.setElevation(ui.d(3));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new StudioIcon(name, 0xFF1A8F60));
        item.addView(icon, new LinearLayout.LayoutParams(ui.d(22), ui.d(22)));
        ui.space(item, 4);
        TextView text = ui.text(label, 10, 0xFF1F2D27, true);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        item.addView(text);
        item.setOnClickListener(view -> action.run());
        item.setFocusable(true);
        item.setContentDescription(label);
        Motion.press(item, 0.92f);
        return item;
    }

    private void addRailTool(LinearLayout parent, String name, String label, Runnable action) {
        addRailTool(parent, name, label, action, true);
    }

    private void addRailTool(LinearLayout parent, String name, String label,
                             Runnable action, boolean primary) {
        // Spacing goes only between items, so the first item sits flush with the rail's edge.
        if (parent.getChildCount() > 0) ui.space(parent, 8);
        LinearLayout item = railTool(name, label, action);
        // Secondary tools stay tappable but are dimmed to 55% opacity.
        if (!primary) item.setAlpha(0.55f);
        parent.addView(item);
    }

    private ScrollView railScroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        return scroll;
    }

    private void addQuickAsset(LinearLayout parent, String name, String label,
                               Runnable action, boolean frequent) {
        if (parent.getChildCount() > 0) gap(parent, 7);
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(ui.d(3), ui.d(7), ui.d(3), ui.d(7));
        item.setBackground(ui.interactiveSurface(0xF5FBFFFB, 18, 0x221A8F60));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new StudioIcon(name, 0xFF1A8F60));
        item.addView(icon, new LinearLayout.LayoutParams(ui.d(22), ui.d(22)));
        ui.space(item, 4);
        TextView text = ui.text(label, 11, 0xFF1F2D27, true);
        text.setSingleLine(true);
        text.setGravity(Gravity.CENTER);
        item.addView(text);
        item.setAlpha(frequent ? 1f : 0.55f);
        item.setOnClickListener(view -> action.run());
        item.setContentDescription(label);
        // Zero width with weight 1 gives every quick asset an equal share of the row.
        parent.addView(item, new LinearLayout.LayoutParams(0, ui.d(56), 1));
    }

    private void addSimpleLayer(String type, String defaultName) {
        int maximumLayers = 16;
        // At most 16 layers are allowed. Beyond that a toast is shown and nothing is added.
        if (layers.length() >= maximumLayers) {
            Toast.makeText(activity, "最多添加 16 个图层",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            layers.put(NativeSceneModel.layer(type, defaultName));
            layerStackOpen = false;
            // The new layer is appended last, so its index is length - 1.
            board.select(layers.length() - 1);
            changed.run();
            // Text layers open the editor straight away so their content can be typed.
            if ("text".equals(type)) editLayer(layers.optJSONObject(layers.length() - 1));
        } catch (JSONException unused) {
            Toast.makeText(activity, "暂时无法添加图层",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private View stackAction(String name, String description, boolean active,
                             boolean enabled, Runnable action) {
        FrameLayout item = new FrameLayout(activity);
        item.setBackground(ui.interactiveSurface(active ? 0xFFDFF7EA : 0xFFFFFFFF, 14, 0x221A8F60));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(new StudioIcon(name, active ? 0xFF1A8F60 : 0xFF1F2D27));
        item.addView(icon, new FrameLayout.LayoutParams(
                ui.d(19), ui.d(19), Gravity.CENTER));
        item.setOnClickListener(view -> action.run());
        item.setFocusable(enabled);
        item.setEnabled(enabled);
        item.setAlpha(enabled ? 1f : 0.35f);
        item.setContentDescription(description);
        return item;
    }

    private void toggleLayerStack() {
        if (historyPanel != null) historyPanel.close();
        // With no layers there is nothing to list, so the add sheet opens instead.
        if (layers.length() == 0) {
            layerStackOpen = false;
            updateEditorRails();
            showAddSheet();
            return;
        }
        // The selection sheet is hidden before the stack opens, so the two panels never show at
        // the same time.
        if (!layerStackOpen && selectionPanel.getVisibility() == View.VISIBLE) {
            hideSelectionSheet();
        }
        layerStackOpen = !layerStackOpen;
        refreshLayerOverlay();
    }

    private void refreshLayerOverlay() {
        // While the screen is cleared, the overlay stays hidden and its rows are not rebuilt.
        if (clearScreen) {
            layerOverlay.setVisibility(View.GONE);
            return;
        }
        layerRows.removeAllViews();
        // With no layers the stack is forced closed and hidden, so an empty list is never shown
        // open.
        if (layers.length() == 0) {
            layerStackOpen = false;
            layerOverlay.setVisibility(View.GONE);
            updateEditorRails();
            return;
        }
        // The collapsed overlay is 132dp wide and the open one is 252dp. The width in dp is also
        // kept as the view's tag.
        int widthDp = layerStackOpen ? 252 : 132;
        layerOverlay.setTag(widthDp);
        // Layout params are reassigned only when the width actually changes, which avoids a
        // relayout on every refresh.
        if (layerOverlay.getLayoutParams().width != ui.d(widthDp)) {
            ViewGroup.LayoutParams params = layerOverlay.getLayoutParams();
            params.width = ui.d(widthDp);
            layerOverlay.setLayoutParams(params);
        }
        layerOverlay.setVisibility(View.VISIBLE);
        stackTitle.setText("图层 · " + layers.length());
        StudioIcon layersIcon = new StudioIcon("layers", 0xFF1A8F60);
        layersIcon.setBounds(0, 0, ui.d(20), ui.d(20));
        StudioIcon chevron = new StudioIcon(layerStackOpen ? "chevronup" : "chevrondown", 0xFF1F2D27);
        chevron.setBounds(0, 0, ui.d(19), ui.d(19));
        stackTitle.setCompoundDrawables(layersIcon, null, chevron, null);
        // Fade the list in only when it is being opened from a hidden state.
        boolean fadeIn = layerStackOpen && stackScroll.getVisibility() != View.VISIBLE;
        // Any running fade is cancelled first, so a quick close and reopen never leaves the list
        // at partial alpha.
        stackScroll.animate().cancel();
        stackScroll.setVisibility(layerStackOpen ? View.VISIBLE : View.GONE);
        updateEditorRails();
        if (fadeIn) {
            stackScroll.setAlpha(0f);
            stackScroll.animate().alpha(1f).setDuration(180L).start();
        } else {
            stackScroll.setAlpha(1f);
        }
        if (layerStackOpen) previewNote.setVisibility(View.GONE);
        else updatePreviewNote();
        if (!layerStackOpen) return;
        // The list height is 46dp per layer, clamped to 44..240dp. Three layers give 138dp, and
        // six or more hit the 240dp cap and scroll.
        stackScroll.getLayoutParams().height = ui.d(Math.min(240, Math.max(44, layers.length() * 46)));
        stackScroll.requestLayout();
        // Topmost layer first.
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null) continue;
            // A copy of the loop index is captured, because the lambdas below need an effectively
            // final value.
            int index = i;
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.d(44));
            row.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
            row.setBackground(ui.interactiveSurface(
                    i == board.selectedIndex() ? 0xFFDFF7EA : 0xFFFFFFFF, 16, 0x221A8F60));
            // A layer without a "visible" key counts as visible. The toggle below uses the same
            // default.
            boolean visible = layer.optBoolean("visible", true);
            row.addView(stackAction(visible ? "eye" : "eyeoff", visible ? "隐藏" : "显示",
                    !visible, true, () -> {
                try {
                    layer.put("visible", !layer.optBoolean("visible", true));
                } catch (JSONException ignored) {
                }
                markAiLabelEdited(layer);
                board.invalidate();
                refreshLayerOverlay();
                changed.run();
            }), new LinearLayout.LayoutParams(ui.d(38), ui.d(38)));
            TextView label = ui.text(layer.optString("label", "图层"), 12, 0xFF1F2D27, true);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setOnClickListener(view -> {
                layerStackOpen = false;
                board.select(index);
            });
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            if ("avatar".equals(layer.optString("type")) || NativeAvatarPreviewLayout.playable(layer)) {
                row.addView(stackAction("video", "预览主播视频", false, true, () -> {
                    board.select(index);
                    assets.previewAvatar();
                }), new LinearLayout.LayoutParams(ui.d(38), ui.d(38)));
            }
            row.addView(stackAction("more", "图层操作", false, true,
                    () -> showLayerContextMenu(index)), new LinearLayout.LayoutParams(ui.d(38), ui.d(38)));
            layerRows.addView(row);
            ui.space(layerRows, 2);
        }
    }

    private void updateEditorRails() {
        // Rails show only while editing, and are hidden both in live mode and in clear screen.
        boolean visible = !liveMode && !clearScreen;
        leftRail.setVisibility(visible ? View.VISIBLE : View.GONE);
        rightRail.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void unavailable(String feature, String message) {
        new AlertDialog.Builder(activity).setTitle(feature + "暂不可用").setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    private void toggleClearScreen() {
        if (historyPanel != null) historyPanel.close();
        boolean opening = !clearScreen;
        clearScreen = opening;
        // Entering clear screen drops the selection, so no selection UI stays behind the hidden
        // controls.
        if (opening) board.select(-1);
        int visibility = opening ? View.GONE : View.VISIBLE;
        heading.setVisibility(visibility);
        leftRail.setVisibility(visibility);
        rightRail.setVisibility(visibility);
        footer.setVisibility(visibility);
        selectionPanel.setVisibility(View.GONE);
        if (opening) layerOverlay.setVisibility(View.GONE);
        else refreshLayerOverlay();
        if (opening) previewNote.setVisibility(View.GONE);
        else updatePreviewNote();
        updateSelectionBar();
        restoreControls.setVisibility(opening ? View.VISIBLE : View.GONE);
        if (opening) {
            // Brought to front so the restore controls draw above the board and can receive taps.
            restoreControls.bringToFront();
        }
    }

    private void openClearScreen() {
        // The local toggle is used only when the live clear-screen path reports that it did not
        // handle the request.
        if (!assets.openLiveClearScreen()) toggleClearScreen();
    }

    private void showVolumeOptions() {
        LinearLayout body = compactVoiceSheetContent();
        VoiceSettingsPanel panel = new VoiceSettingsPanel(activity);
        panel.setTag(new Object());
        body.addView(panel);
        ui.space(body, 6);
        LinearLayout tabs = ui.row();
        tabs.setPadding(ui.d(4), ui.d(4), ui.d(4), ui.d(4));
        tabs.setBackground(ui.surface(0xFFE2ECE5, 16));
        TextView hot = ui.button("热门声音", false, () -> {});
        TextView mine = ui.button("我的声音", false, () -> {});
        TextView[] tabViews = {hot, mine};
        for (TextView tab : tabViews) {
            tab.setTextSize(13);
            tab.setMinHeight(ui.d(44));
            tab.setPadding(ui.d(8), 0, ui.d(8), 0);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ui.d(44), 1));
        }
        body.addView(tabs);
        ui.space(body, 6);
        LinearLayout extras = ui.column();
        extras.setVisibility(View.GONE);
        body.addView(extras);
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setMinimumHeight(ui.d(180));
        scroll.setClipToPadding(false);
        LinearLayout scrollBody = ui.column();
        LinearLayout tabList = ui.column();
        LinearLayout videoList = ui.column();
        scrollBody.addView(tabList);
        scrollBody.addView(videoList);
        scroll.addView(scrollBody);
        body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Dialog dialog = showVoiceSheet(body, panel, scroll);
        // Single-element arrays let the lambdas below share and change this state, since captured
        // locals must be effectively final.
        int[] tabIndex = {0};
        int[] pendingScroll = {-1};
        Object[] pendingTag = {null};
        // Restore the previous scroll position once the re-rendered tab content is tall enough.
        scrollBody.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                             oldRight, oldBottom) -> {
            // The tag check drops a pending offset that belongs to an earlier render of the tab.
            // Each render stamps tabList with a new object.
            if (!dialog.isShowing() || pendingScroll[0] < 0
                    || pendingTag[0] != tabList.getTag()) return;
            // For example, content 900 tall in a 500 tall scroll view gives maxScroll 400. A
            // pending offset of 300 is applied and cleared, while 450 keeps waiting for more
            // content.
            int maxScroll = Math.max(0, scrollBody.getHeight() - scroll.getHeight());
            if (maxScroll < pendingScroll[0]) return;
            scroll.scrollTo(0, pendingScroll[0]);
            pendingScroll[0] = -1;
            pendingTag[0] = null;
        });
        Runnable renderTab = () -> {
            if (!dialog.isShowing()) return;
            for (int i = 0; i < tabViews.length; i++) {
                tabViews[i].setTextColor(i == tabIndex[0] ? 0xFF1F2D27 : 0xFF6F8078);
                tabViews[i].setBackground(ui.interactiveSurface(
                        i == tabIndex[0] ? 0xFFFFFFFF : 0x00000000, 12, 0x221A8F60));
                tabViews[i].setSelected(i == tabIndex[0]);
            }
            tabList.removeAllViews();
            // A fresh tag identifies the current render of the tab content.
            tabList.setTag(new Object());
            assets.renderVoiceTab(tabIndex[0] == 0, tabList, dialog, extras);
        };
        // The holder lets the refresh runnable pass itself to addVideoAudioEntries before the
        // lambda has a name to refer to.
        Runnable[] refreshManagedVoices = new Runnable[1];
        refreshManagedVoices[0] = () -> {
            // Refreshes are ignored once the dialog has closed or another sheet has replaced it as
            // the current sheet.
            if (!dialog.isShowing() || sheet != dialog) return;
            // The offset is read before anything is re-rendered. Zero means nothing to restore, so
            // the pending state is cleared instead.
            int currentScroll = scroll.getScrollY();
            assets.stopVoicePreview();
            // A fresh object makes the panel's tag differ from any tag captured before this
            // render.
            panel.setTag(new Object());
            assets.renderDefaultVoiceTab(panel, dialog);
            renderTab.run();
            pendingScroll[0] = currentScroll > 0 ? currentScroll : -1;
            pendingTag[0] = currentScroll > 0 ? tabList.getTag() : null;
            videoList.removeAllViews();
            addVideoAudioEntries(videoList, refreshManagedVoices[0]);
        };
        IntConsumer setTab = index -> {
            // Tapping the active tab is a no-op, so its scroll position and any playing preview
            // are kept.
            if (tabIndex[0] == index) return;
            tabIndex[0] = index;
            assets.stopVoicePreview();
            // A tab switch always starts at the top, so an offset saved for the other tab must not
            // be restored.
            pendingScroll[0] = -1;
            pendingTag[0] = null;
            scroll.scrollTo(0, 0);
            renderTab.run();
        };
        hot.setOnClickListener(value -> setTab.accept(0));
        mine.setOnClickListener(value -> setTab.accept(1));
        // On dismiss, both tags are replaced and the settings callback is cleared. Later
        // voice-setting changes then no longer try to refresh this closed sheet.
        dialog.setOnDismissListener(value -> {
            panel.setTag(new Object());
            tabList.setTag(new Object());
            assets.onVoiceSettingsChanged(null);
            assets.stopVoicePreview();
        });
        // The callback is registered before the first render so that changes during that render
        // also trigger a refresh.
        assets.onVoiceSettingsChanged(refreshManagedVoices[0]);
        refreshManagedVoices[0].run();
    }

}
