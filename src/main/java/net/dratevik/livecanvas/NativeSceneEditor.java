package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSceneEditor {
    interface Save { void run(TextView button, String title, JSONObject layout); }

    private static final int CHROME = 0xF5FBFFFB;
    private static final int CHROME_INK = 0xFF1F2D27;
    private static final int CHROME_ACCENT = 0xFF1A8F60;
    private static final int CAMERA_PERMISSION = 0xF1;

    private final Activity activity;
    private final String aspectRatio;
    private final NativeUi ui;
    private final JSONObject layout;
    private final JSONArray layers;
    private final Save save;
    private final AssetActions assets;
    private final Runnable changed;
    private final Map<String, JSONObject> knownAssets = new HashMap<>();
    private final Map<String, Bitmap> productPosters = new HashMap<>();
    private final FrameLayout stage;
    private final NativeSceneBoard board;
    private final View heading;
    private final TextView title;
    private final View leftRail;
    private final View rightRail;
    private final View restoreControls;
    private final LinearLayout layerOverlay;
    private final TextView stackTitle;
    private final ScrollView stackScroll;
    private final LinearLayout layerRows;
    private boolean layerStackOpen;
    private final TextView previewNote;
    private final LinearLayout selectionBar;
    private final TextView selectionLabel;
    private final TextView avatarPreviewButton;
    private final LinearLayout quickAssets;
    private final ScrollView selectionPanel;
    private final LinearLayout selectedActions;
    private final TextView selectedTitle;
    private LinearLayout cameraTool;
    private NativeCameraPreview cameraPreview;
    private boolean cameraActive = true;
    private NativeCanvasAvatarPreview avatarPreview;
    private NativeLiveCanvas liveCanvas;
    private AlertDialog layerContextMenu;
    private Dialog sheet;
    private LinearLayout sheetBody;
    private Runnable marketUndo;
    private boolean avatarLoading;
    private boolean avatarEnabled;
    private boolean clearScreen;
    private boolean greenScreenOutput;
    private boolean liveMode;
    private boolean preserveComposition;
    private boolean systemChange;
    private String name;
    private String avatarPreviewSpeechLabel = "";
    private final IdentityHashMap<View, Integer> editVisibility = new IdentityHashMap<>();
    private final NativeSceneHistory editHistory = new NativeSceneHistory();
    private NativeSceneHistoryPanel historyPanel;
    private NativeSceneHistoryStore historyStore;
    private Supplier<String> historyBindingSource;
    private String historyBinding = "";
    private boolean restoringHistory;
    private boolean historyReady;
    private final LinearLayout body;
    private final LinearLayout footer;

    NativeSceneEditor(Activity activity, NativeUi ui, LinearLayout body, LinearLayout footer,
                      JSONObject scene, JSONObject layout, boolean greenScreenOutput,
                      Save save, AssetActions assets, Runnable onChanged, Runnable onBack,
                      Runnable settings, JSONArray products) {
        this.activity = activity;
        aspectRatio = scene.optString("aspectRatio", "9:16");
        this.ui = ui;
        this.body = body;
        this.footer = footer;
        this.layout = layout;
        this.greenScreenOutput = greenScreenOutput;
        try {
            // Drafts keep their layout as stored. A JSONException from ensure is ignored and
            // leaves the layout as it was at that point.
            if (!NativeTemplateDraft.isDraft(layout)) {
                NativeCommerceTemplate.ensure(
                    layout,
                    scene.optString("aspectRatio", "9:16")
                );
            }
        } catch (JSONException ignored) {}
        // Ids are collected first and migrated afterwards, so any change migrateLegacy makes to
        // the layers array cannot disturb this scan.
        layers = NativeApi.array(layout.opt("layers"));
        List<String> migratedAvatars = new ArrayList<>();
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null
                && "video".equals(layer.optString("type"))
                && NativeAvatarOriginalBinding.isOriginal(layer)) {
                migratedAvatars.add(layer.optString("id"));
            }
        }
        // Move avatar video layers that still use the original binding to the current form.
        for (String avatarId : migratedAvatars) {
            try {
                NativeAvatarOriginalBinding.migrateLegacy(layout, avatarId);
            } catch (JSONException ignored) {}
        }
        // Products are indexed by id. A later product with the same id replaces an earlier one,
        // and a product without an id is stored under the empty key.
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null) knownAssets.put(product.optString("id"), product);
        }
        this.save = save;
        this.assets = assets;
        // Runs after every board or panel edit. The order matters: normalize the layout, update
        // history against the normalized result, then push that same layout to the camera preview,
        // the live canvas and the host callback.
        changed = () -> {
            if (!restoringHistory && !preserveComposition) normalizeCanvas();
            // checkHistoryBinding is only reached when history is ready and no restore is running.
            // When the binding has changed it has already reset the history, so nothing is
            // recorded for this edit.
            if (historyReady && !restoringHistory && checkHistoryBinding()) {
                // Changes made through systemChanged become the new history baseline instead of an
                // undo step.
                if (systemChange) resetHistory();
                else {
                    editHistory.record(snapshot());
                    updateHistoryControls();
                }
            }
            syncCameraPreview();
            if (liveCanvas != null) liveCanvas.updateSceneLayout(layout);
            onChanged.run();
        };
        name = scene.optString("name", "我的直播画面");

        float widthDp = activity.getResources().getDisplayMetrics().widthPixels
            / activity.getResources().getDisplayMetrics().density;
        // Controls are 44 dp on screens narrower than 360 dp and 52 dp otherwise.
        int controlSize = widthDp < 360 ? 44 : 52;

        stage = new FrameLayout(activity);
        stage.setBackgroundColor(0xFF101A20);
        // Match the stage height to the scroll viewport once it is laid out.
        body.addView(stage, new LinearLayout.LayoutParams(
            -1,
            activity.getResources().getDisplayMetrics().heightPixels
        ));
        // The stage starts at the full display height. After the first layout it takes the height
        // of the ScrollView viewport. It keeps that height only when body sits directly in a
        // ScrollView that has already been measured.
        stage.post(() -> {
            ViewParent parent = body.getParent();
            if (!(parent instanceof ScrollView)) return;
            ScrollView scroll = (ScrollView) parent;
            if (scroll.getHeight() <= 0) return;
            ViewGroup.LayoutParams layoutParams = stage.getLayoutParams();
            layoutParams.height = scroll.getHeight();
            stage.setLayoutParams(layoutParams);
            scroll.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
                // Skipping equal heights stops setLayoutParams from starting another layout pass
                // that would fire this listener again.
                if (scroll.getHeight() <= 0 || stage.getLayoutParams().height == scroll.getHeight()) return;
                ViewGroup.LayoutParams updated = stage.getLayoutParams();
                updated.height = scroll.getHeight();
                stage.setLayoutParams(updated);
            });
        });
        board = new NativeSceneBoard(activity, layout, scene.optString("aspectRatio", "9:16"), greenScreenOutput);
        bindTemplateDraftMedia();
        board.setImmersive(true);
        stage.addView(board, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Resize the camera preview together with the board.
        board.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) ->
            sizeCameraPreview());
        board.setListener(new NativeSceneBoard.Listener() {
            @Override public void selected(int index) { showSelection(index); }
            @Override public void changed() { NativeSceneEditor.this.changed.run(); }
            @Override public void gestureStarted() { beginHistoryGesture(); }
            @Override public void gestureFinished() { endHistoryGesture(); }
            @Override public void contextMenu(int index) { showLayerContextMenu(index); }
            @Override public void emptyTapped() { showAddSheet(); }
            @Override
            public void handle(int index, int action) {
                // 0 delete, 2 edit, 1 rotate hint, 3 resize hint
                if (action == 0) removeLayer(index);
                else if (action == 2) showSelectionSheet();
                else if (action == 1) {
                    Toast.makeText(activity, "拖动右上角可旋转图层", Toast.LENGTH_SHORT).show();
                } else if (action == 3) {
                    Toast.makeText(activity, "拖动右下角可缩放图层", Toast.LENGTH_SHORT).show();
                }
            }
        });

        heading = new FrameLayout(activity);
        TextView back = overlayTool("", onBack);
        setToolIcon(back, "back", CHROME_INK, 23);
        back.setContentDescription("返回直播间");
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ui.d(44), ui.d(44), Gravity.START | Gravity.TOP);
        backParams.leftMargin = ui.d(12);
        backParams.topMargin = ui.d(12);
        ((FrameLayout) heading).addView(back,
            backParams);
        // Empty names fall back to the default label before displayName is applied.
        title = ui.text(name.isEmpty() ? "我的直播画面" : displayName(),
            14, CHROME_INK, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setPadding(ui.d(10), ui.d(5), ui.d(10), ui.d(5));
        title.setBackground(ui.interactiveSurface(CHROME, 28, 0x221A8F60));
        title.setOnClickListener(view -> showCanvasSettings(settings));
        title.setContentDescription("画布设置：名称、背景颜色与本场状态");
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            ui.d((int) Math.min(190, widthDp - 136)), ui.d(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleParams.topMargin = ui.d(14);
        ((FrameLayout) heading).addView(title,
            titleParams);
        TextView save0 = overlayTool("", () -> {});
        setToolIcon(save0, "check", CHROME_ACCENT, 23);
        save0.setContentDescription("保存画布");
        // Saves the current name together with the live layout object being edited, not a copy.
        save0.setOnClickListener(view -> save.run(save0, name, layout));
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(ui.d(44), ui.d(44), Gravity.END | Gravity.TOP);
        saveParams.rightMargin = ui.d(12);
        saveParams.topMargin = ui.d(12);
        ((FrameLayout) heading).addView(save0, saveParams);
        ((FrameLayout) heading).setBackgroundColor(Color.TRANSPARENT);
        stage.addView(heading, new FrameLayout.LayoutParams(-1, ui.d(64), Gravity.TOP));

        LinearLayout left = ui.column();
        addRailTool(left, "layers", "素材", this::showAddSheet);
        addRailTool(left, "person", "数字人", this::addOrRevealAvatar);
        ui.space(left, 8);
        cameraTool = railTool("camera", "摄像头", this::openCameraTool);
        left.addView(cameraTool);
        addRailTool(left, "voice", "声音", this::showVolumeOptions);
        leftRail = railScroll(left);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(ui.d(controlSize), -1, Gravity.START | Gravity.TOP);
        leftParams.leftMargin = ui.d(8);
        leftParams.topMargin = ui.d(78);
        leftParams.bottomMargin = ui.d(164);
        stage.addView(leftRail, leftParams);
        Motion.slideIn(leftRail, -40, 80);

        LinearLayout right = ui.column();
        addRailTool(right, "write", "口播", assets::openScript);
        addRailTool(right, "chat", "互动", assets::openInteraction);
        addRailTool(right, "history", "历史", this::toggleHistoryPanel);
        addRailTool(right, "eyeoff", "清屏", this::openClearScreen);
        rightRail = railScroll(right);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(ui.d(controlSize), -1, Gravity.END | Gravity.TOP);
        rightParams.rightMargin = ui.d(8);
        rightParams.topMargin = ui.d(78);
        rightParams.bottomMargin = ui.d(164);
        stage.addView(rightRail, rightParams);
        Motion.slideIn(rightRail, 40, 120);

        // Full-stage tap target that leaves clear-screen mode.
        View restore = new View(activity);
        restore.setContentDescription("轻点画面，退出清屏");
        restore.setOnClickListener(view -> toggleClearScreen());
        restore.setVisibility(View.GONE);
        restoreControls = restore;
        stage.addView(restoreControls, new FrameLayout.LayoutParams(-1, -1));

        layerOverlay = ui.column();
        layerOverlay.setPadding(ui.d(7), ui.d(7), ui.d(7), ui.d(7));
        layerOverlay.setBackground(ui.surface(CHROME, 24));
        layerOverlay.setElevation(ui.d(8));
        stackTitle = ui.text("图层", 14, CHROME_INK, true);
        stackTitle.setSingleLine(true);
        stackTitle.setPadding(ui.d(12), ui.d(3), ui.d(12), ui.d(3));
        stackTitle.setMinHeight(ui.d(42));
        stackTitle.setGravity(Gravity.CENTER_VERTICAL);
        stackTitle.setCompoundDrawablePadding(ui.d(9));
        stackTitle.setBackground(ui.interactiveSurface(0xFFEDFAF2, 18, 0x221A8F60));
        stackTitle.setContentDescription("图层面板：按住标题拖动，点按展开或收起");
        stackTitle.setOnClickListener(view -> toggleLayerStack());
        layerOverlay.addView(stackTitle);
        stackScroll = new ScrollView(activity);
        stackScroll.setVerticalScrollBarEnabled(false);
        layerRows = ui.column();
        stackScroll.addView(layerRows);
        layerOverlay.addView(stackScroll, new LinearLayout.LayoutParams(
            -1,
            ui.d(Math.min(240, Math.max(46, layers.length() * 48)))
        ));
        stage.addView(layerOverlay, new FrameLayout.LayoutParams(ui.d(300), -2,
            Gravity.START | Gravity.TOP));
        // The layer panel is dragged by its title and starts beside the left rail, at controlSize
        // + 16 across and 78 down.
        new NativeFloatingPanel(
            stage, layerOverlay, stackTitle, controlSize + 16, 78);
        layerOverlay.setVisibility(View.GONE);
        layerStackOpen = false;

        previewNote = ui.text("", 12, Color.WHITE, false);
        previewNote.setGravity(Gravity.CENTER);
        previewNote.setBackground(ui.surface(0xC918252D, 18));
        previewNote.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
        FrameLayout.LayoutParams noteParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        noteParams.topMargin = ui.d(138);
        stage.addView(previewNote, noteParams);

        selectionBar = ui.row();
        selectionBar.setPadding(ui.d(10), ui.d(4), ui.d(8), ui.d(4));
        selectionBar.setBackground(ui.interactiveSurface(CHROME, 18, 0x221A8F60));
        selectionLabel = ui.text("", 13, CHROME_INK, true);
        selectionLabel.setSingleLine(true);
        selectionLabel.setEllipsize(TextUtils.TruncateAt.END);
        selectionBar.addView(selectionLabel, new LinearLayout.LayoutParams(0, -2, 1));
        // An existing preview is toggled only if it shows the current avatar layer and toggle
        // succeeds. Otherwise a fresh preview is requested.
        avatarPreviewButton = overlayTool("▶ 播放", () -> {
            JSONObject avatar = avatarVideoLayer();
            if (avatar != null && avatarPreview != null
                && avatarPreview.matches(avatar.optString("id"))
                && avatarPreview.toggle()) return;
            assets.previewAvatar();
        });
        avatarPreviewButton.setTextColor(CHROME_ACCENT);
        avatarPreviewButton.setMinWidth(ui.d(52));
        selectionBar.addView(avatarPreviewButton);
        avatarPreviewButton.setVisibility(View.GONE);
        TextView edit = overlayTool("编辑", this::showSelectionSheet);
        edit.setMinWidth(ui.d(48));
        selectionBar.addView(edit);
        TextView more = overlayTool("更多", () -> showLayerContextMenu(board.selectedIndex()));
        more.setMinWidth(ui.d(48));
        selectionBar.addView(more);
        TextView delete = overlayTool("删除", this::removeSelectedLayer);
        delete.setTextColor(0xFFE0565B);
        delete.setMinWidth(ui.d(48));
        selectionBar.addView(delete);
        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(-1, ui.d(52), Gravity.BOTTOM);
        selectionParams.leftMargin = ui.d(12);
        selectionParams.rightMargin = ui.d(12);
        selectionParams.bottomMargin = ui.d(170);
        stage.addView(selectionBar, selectionParams);
        selectionBar.setVisibility(View.GONE);

        // Quick asset shortcuts live in the footer.
        quickAssets = ui.column();
        LinearLayout quickRow = ui.row();
        addQuickAsset(quickRow, "person", "数字人", this::addOrRevealAvatar, true);
        addQuickAsset(quickRow, "image", "背景", () ->
            assets.chooseMedia("image", media -> addMediaLayer("image", media)), true);
        addQuickAsset(quickRow, "video", "视频", () ->
            assets.chooseMedia("video", media -> addMediaLayer("video", media)), true);
        addQuickAsset(quickRow, "more", "更多素材", this::showAddSheet, true);
        quickAssets.addView(quickRow);
        footer.addView(quickAssets);
        quickAssets.setVisibility(View.GONE);

        // Selected-layer parameters sit in a scrollable panel at the bottom of the stage.
        selectedActions = ui.column();
        selectedActions.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(16));
        selectedActions.setBackground(ui.surface(CHROME, 24));
        selectedTitle = ui.text("", 16, CHROME_INK, true);
        selectedTitle.setSingleLine(true);
        selectedTitle.setEllipsize(TextUtils.TruncateAt.END);
        selectedActions.addView(selectedTitle);
        selectionPanel = new ScrollView(activity);
        selectionPanel.setVerticalScrollBarEnabled(false);
        selectionPanel.setBackground(ui.surface(CHROME, 24));
        selectionPanel.setElevation(ui.d(12));
        selectionPanel.addView(selectedActions);
        stage.addView(selectionPanel, new FrameLayout.LayoutParams(-1, ui.d(212), Gravity.BOTTOM));
        selectionPanel.setVisibility(View.GONE);

        historyPanel = new NativeSceneHistoryPanel(
            activity, ui, stage, this::jumpHistory,
            () -> restoreHistory(false), () -> restoreHistory(true));

        // Opens with nothing selected.
        showSelection(-1);
        // Load posters for the known assets.
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null) loadAssetPoster(product);
        }
        syncCameraPreview();
        normalizeCanvas();
        board.invalidate();
        refreshLayerOverlay();
        updatePreviewNote();
        // historyReady is set only after setup, so the changed runnable and the gesture callbacks
        // record nothing while the constructor runs. resetHistory then takes the opened canvas as
        // the first baseline; before this line it would return early.
        historyReady = true;
        resetHistory("打开画布");
    }

    /** Shortens names ending in " Main Stage" to a canvas label. */
    private String displayName() {
        // Turns a name such as "Studio Main Stage" into "Studio · 画布". Any other name is returned
        // unchanged.
        if (name.endsWith(" Main Stage")) {
            return name.substring(0, name.length() - " Main Stage".length()).trim()
                + " \u00b7 " + "画布";
        }
        return name;
    }

    /** Canonical comparison and persistence payload for the full canvas. */
    String snapshot() {
        return NativeSceneSnapshot.of(name, layout);
    }

    View avatarPickerBackdrop() {
        JSONObject avatar = avatarVideoLayer();
        // When there is no avatar video layer, the backdrop is requested with an empty id.
        return board.avatarPreviewBackdrop(avatar == null ? "" : avatar.optString("id"));
    }

    String narrationProductId(JSONObject item) {
        return NativeScriptProductContext.canvasPrimaryId(layout, item);
    }

    private void beginHistoryGesture() {
        if (!historyReady) return;
        editHistory.begin();
        updateHistoryControls();
    }

    private void endHistoryGesture() {
        // A finish without a matching begin, or one arriving before history is ready, is ignored.
        if (!historyReady || !editHistory.isGrouping()) return;
        editHistory.end(snapshot());
        updateHistoryControls();
    }

    private void resetHistory() { resetHistory("画布已更新"); }

    /**
     * Any board gesture in progress is cancelled before the baseline is taken, so the open gesture
     * is not left pending against the new snapshot.
     */
    private void resetHistory(String reason) {
        if (!historyReady) return;
        board.cancelEditingGesture();
        editHistory.reset(snapshot(), reason);
        updateHistoryControls();
    }

    /**
     * The binding is read once here and the stored history is loaded against the current snapshot.
     * Later changes are detected by checkHistoryBinding.
     */
    void attachHistoryPersistence(NativeSceneHistoryStore historyStore, Supplier<String> historyBindingSource) {
        this.historyStore = historyStore;
        this.historyBindingSource = historyBindingSource;
        historyBinding = historyBindingSource.get();
        historyStore.load(editHistory, snapshot(), historyBinding);
        updateHistoryControls();
    }

    /** Resets the history when the bound product or host changed; returns false in that case. */
    private boolean checkHistoryBinding() {
        Supplier<String> source = historyBindingSource;
        if (source == null) return true;
        String binding = source.get();
        if (historyBinding.equals(binding)) return true;
        historyBinding = binding;
        resetHistory("商品或主播已更新");
        return false;
    }

    /**
     * The flag is cleared in finally, so an exception from the changed runnable cannot leave later
     * user edits treated as system changes.
     */
    private void systemChanged() {
        systemChange = true;
        try {
            changed.run();
        } finally {
            systemChange = false;
        }
    }

    /**
     * Automatic styling is allowed before history is ready, or while the history has no undo, no
     * redo and no open gesture group.
     */
    private boolean automaticStylingAllowed() {
        return !historyReady
            || (!editHistory.canUndo() && !editHistory.canRedo() && !editHistory.isGrouping());
    }

    /** Re-applies the template sync after edits. */
    private void normalizeCanvas() {
        try {
            NativeCommerceTemplate.syncEdits(layout);
            NativeTemplateDraft.syncMarker(layout);
            if (!NativeTemplateDraft.isDraft(layout)) {
                NativeCommerceTemplate.ensure(layout, aspectRatio);
            }
        } catch (JSONException ignored) { }
    }

    private void updateHistoryControls() {
        if (historyPanel != null) historyPanel.update(editHistory);
        // Nothing is persisted while a gesture is grouping, so a half-finished drag is never
        // saved.
        if (historyReady && historyStore != null && !editHistory.isGrouping()) {
            historyStore.save(editHistory, historyBinding);
        }
    }

}
