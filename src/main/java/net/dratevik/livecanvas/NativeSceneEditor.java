/*
 * Runs a canvas editor for one JSON scene layout: a NativeSceneBoard fills a FrameLayout stage,
 * overlaid with a heading, two tool rails, a collapsible layer list, a selection bar and panel,
 * plus bottom sheets and dialogs. Edits mutate layer objects in place, then run the shared changed
 * runnable, which re-normalizes the commerce template, feeds undo history, re-syncs camera preview
 * and live canvas, and notifies the host. The host drives posters, avatars, voice sources, camera
 * lifecycle and live mode through package-private calls; AssetActions supplies pickers and
 * loaders. Flags set around changed.run decide whether a change is recorded, rebases history, or
 * skips normalization.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one opened canvas. The constructor adds its views to the given body and
 * footer and to its own stage, and it turns history on only as its last step, so nothing done
 * during setup becomes an undo step.
 */
final class NativeSceneEditor {
    /**
     * Invoked by the check button in the heading. It receives that button, the current scene name
     * and the layout object the editor is mutating, not a snapshot of it.
     */
    interface Save { void run(TextView button, String title, JSONObject layout); }

    /**
     * Shared chrome colours for heading, overlays and panels; several helpers below repeat the
     * same literal values inline instead of using these constants.
     */
    private static final int CHROME = 0xF5FBFFFB;
    private static final int CHROME_INK = 0xFF1F2D27;
    private static final int CHROME_ACCENT = 0xFF1A8F60;
    private static final int CAMERA_PERMISSION = 0xF1;

    private final Activity activity;
    private final String aspectRatio;
    private final NativeUi ui;
    private final JSONObject layout;
    /**
     * Layer array that every edit mutates in place. Index order is stacking order: index 0 is the
     * bottom layer and the last index sits closest to the viewer, which is why the overlay lists
     * rows in reverse.
     */
    private final JSONArray layers;
    private final Save save;
    private final AssetActions assets;
    private final Runnable changed;
    /**
     * Asset JSON by asset id, seeded from the constructor's products and extended by
     * loadAssetPoster. marketAsset, the live-source picker and originalVoicePreviewUrl read it to
     * find an asset's url.
     */
    private final Map<String, JSONObject> knownAssets = new HashMap<>();
    /**
     * Prepared product bitmaps by asset id; automaticProductColor samples them and
     * hasProductPoster reports whether a usable, unrecycled one exists.
     */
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
    /**
     * Whether the layer overlay is expanded into rows. Many actions set it just before selecting a
     * layer; refreshLayerOverlay and updatePreviewNote read it, and the preview note is hidden
     * while the list is open.
     */
    private boolean layerStackOpen;
    private final TextView previewNote;
    private final LinearLayout selectionBar;
    private final TextView selectionLabel;
    private final TextView avatarPreviewButton;
    private final LinearLayout quickAssets;
    private final ScrollView selectionPanel;
    private final LinearLayout selectedActions;
    private final TextView selectedTitle;
    /**
     * Camera rail item kept so syncCameraPreview can restyle it and change its description as a
     * camera layer appears or disappears.
     */
    private LinearLayout cameraTool;
    private NativeCameraPreview cameraPreview;
    /**
     * False between pauseCamera and resumeCamera. syncCameraPreview still positions and shows the
     * preview, but only starts it while this is true.
     */
    private boolean cameraActive = true;
    private NativeCanvasAvatarPreview avatarPreview;
    private NativeLiveCanvas liveCanvas;
    /**
     * Non-null while the layer context menu exists; its dismiss listener clears it, and
     * showLayerContextMenu refuses to open a second one while it is showing.
     */
    private AlertDialog layerContextMenu;
    /**
     * The single bottom sheet currently owned by the editor and its content. dismissSheet closes
     * it only when the caller's content is still sheetBody, so a close button from an older sheet
     * cannot dismiss a newer one.
     */
    private Dialog sheet;
    private LinearLayout sheetBody;
    /**
     * Undo action for the last applied market template, set by the host; while non-null the add
     * sheet offers an extra entry that runs it.
     */
    private Runnable marketUndo;
    private boolean avatarLoading;
    private boolean avatarEnabled;
    /**
     * True while the editing chrome is hidden for a clean view; refreshLayerOverlay,
     * updatePreviewNote and updateSelectionBar all check it before showing anything.
     */
    private boolean clearScreen;
    /**
     * Starting value for removeGreen on avatar and video layers that have no explicit setting, and
     * a condition in showAvatarPoster for switching keying off.
     */
    private boolean greenScreenOutput;
    /**
     * True while the attached live canvas is in front. Undo, redo, history jumps and the history
     * panel are blocked, and the rails and selection bar stay hidden.
     */
    private boolean liveMode;
    /**
     * While true, changed skips normalizeCanvas so a system update keeps the layout exactly as the
     * caller arranged it.
     */
    private boolean preserveComposition;
    /**
     * While true, changed rebases history on the new state instead of recording an undo step; only
     * systemChanged sets it.
     */
    private boolean systemChange;
    private String name;
    private String avatarPreviewSpeechLabel = "";
    /**
     * Visibility of each stage child captured when a live canvas is attached. Its key set is fixed
     * at that moment, so live mode hides and edit mode restores exactly those views.
     */
    private final IdentityHashMap<View, Integer> editVisibility = new IdentityHashMap<>();
    private final NativeSceneHistory editHistory = new NativeSceneHistory();
    private NativeSceneHistoryPanel historyPanel;
    private NativeSceneHistoryStore historyStore;
    /**
     * Supplies the current product or host binding; when its value changes, checkHistoryBinding
     * discards history because old steps belong to another binding.
     */
    private Supplier<String> historyBindingSource;
    private String historyBinding = "";
    /**
     * Set only while applyHistorySnapshot runs changed, so the restored state is neither
     * normalized nor recorded as a new step.
     */
    private boolean restoringHistory;
    /**
     * False for the whole constructor; the history helpers return early until it is set, and
     * automaticStylingAllowed treats the editor as untouched.
     */
    private boolean historyReady;
    private final LinearLayout body;
    private final LinearLayout footer;

    /**
     * The scene JSON supplies only name and aspect ratio; layout is the object that gets edited.
     * Products seed the asset cache and poster loading, onBack and settings are wired to the back
     * button and the canvas settings dialog.
     */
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
        // A finished, non-draft layout gets the commerce template structure ensured before
        // anything reads its layers; a JSON failure is swallowed and the layout is used as given.
        try {
            if (!NativeTemplateDraft.isDraft(layout)) {
                NativeCommerceTemplate.ensure(
                    layout,
                    scene.optString("aspectRatio", "9:16")
                );
            }
        } catch (JSONException ignored) {}
        // Read after the template step so it sees any layers that step created.
        layers = NativeApi.array(layout.opt("layers"));
        // Ids of video layers still on the original avatar binding are collected in one pass and
        // migrated afterwards, so the migration runs only once the scan of the array has finished;
        // a failed migration is skipped without stopping the others.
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
        // Products are cached under their "id"; an entry without an id lands under the empty key,
        // and a later product with the same id replaces the earlier one.
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null) knownAssets.put(product.optString("id"), product);
        }
        this.save = save;
        this.assets = assets;
        // Single path for every edit. The order matters: normalize the template first, then record
        // or rebase history on the normalized state, then update camera and live canvas, then
        // notify the host. Example: a drag ends normally, so normalize runs and a step is
        // recorded; a system update sets systemChange, so history is rebased instead.
        changed = () -> {
            if (!restoringHistory && !preserveComposition) normalizeCanvas();
            // checkHistoryBinding returns false after it has already reset history for a new
            // binding, so no step is recorded on top of that fresh base.
            if (historyReady && !restoringHistory && checkHistoryBinding()) {
                if (systemChange) resetHistory();
                else {
                    editHistory.record(snapshot());
                    updateHistoryControls();
                }
            }
            // Runs even while history is off, so constructor-time and restored changes still reach
            // the camera preview, the live canvas and the host callback.
            syncCameraPreview();
            if (liveCanvas != null) liveCanvas.updateSceneLayout(layout);
            onChanged.run();
        };
        name = scene.optString("name", "我的直播画面");

        float widthDp = activity.getResources().getDisplayMetrics().widthPixels
            / activity.getResources().getDisplayMetrics().density;
        // Rail width follows screen width in dp. Example: 1080 px at density 3 is 360 dp, so 52 dp
        // rails; 720 px at density 2.25 is 320 dp, below 360, so 44 dp rails.
        int controlSize = widthDp < 360 ? 44 : 52;

        stage = new FrameLayout(activity);
        stage.setBackgroundColor(0xFF101A20);
        // Match the stage height to the scroll viewport once it is laid out.
        body.addView(stage, new LinearLayout.LayoutParams(
            -1,
            activity.getResources().getDisplayMetrics().heightPixels
        ));
        // Runs after the first layout pass, when the scroll viewport has a real height. It returns
        // without changes if the body is not inside a ScrollView or that height is still zero,
        // leaving the screen-height fallback in place.
        stage.post(() -> {
            ViewParent parent = body.getParent();
            if (!(parent instanceof ScrollView)) return;
            ScrollView scroll = (ScrollView) parent;
            if (scroll.getHeight() <= 0) return;
            ViewGroup.LayoutParams layoutParams = stage.getLayoutParams();
            layoutParams.height = scroll.getHeight();
            stage.setLayoutParams(layoutParams);
            // Keeps later viewport changes, such as rotation or keyboard resizing, applied. The
            // equality check prevents setLayoutParams from requesting another layout when the
            // height already matches.
            scroll.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) -> {
                if (scroll.getHeight() <= 0 || stage.getLayoutParams().height == scroll.getHeight()) return;
                ViewGroup.LayoutParams updated = stage.getLayoutParams();
                updated.height = scroll.getHeight();
                stage.setLayoutParams(updated);
            });
        });
        // The board draws the layout and reports taps, gestures and handle actions through the
        // listener set below; it is created with the same aspect ratio and green-screen setting as
        // the editor.
        board = new NativeSceneBoard(activity, layout, scene.optString("aspectRatio", "9:16"), greenScreenOutput);
        // Template-draft media must be bound before the first draw, otherwise a draft shows empty
        // material slots.
        bindTemplateDraftMedia();
        board.setImmersive(true);
        stage.addView(board, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Resize the camera preview together with the board.
        board.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, orr, ob) ->
            sizeCameraPreview());
        // Board events map onto editor actions: gesture start and end bracket one history step, a
        // tap on empty canvas opens the add sheet, and a long press opens the layer menu.
        board.setListener(new NativeSceneBoard.Listener() {
            @Override public void selected(int index) { showSelection(index); }
            @Override public void changed() { NativeSceneEditor.this.changed.run(); }
            @Override public void gestureStarted() { beginHistoryGesture(); }
            @Override public void gestureFinished() { endHistoryGesture(); }
            @Override public void contextMenu(int index) { showLayerContextMenu(index); }
            @Override public void emptyTapped() { showAddSheet(); }
            // Handle codes come from the board; any code other than the four listed does nothing.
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

        // The heading overlays the top 64 dp of the stage with back, title and save controls;
        // toggleClearScreen hides it and detachLiveCanvas shows it again.
        heading = new FrameLayout(activity);
        TextView back = overlayTool("", onBack);
        setToolIcon(back, "back", CHROME_INK, 23);
        back.setContentDescription("返回直播间");
        FrameLayout.LayoutParams backParams = new FrameLayout.LayoutParams(ui.d(44), ui.d(44), Gravity.START | Gravity.TOP);
        backParams.leftMargin = ui.d(12);
        backParams.topMargin = ui.d(12);
        ((FrameLayout) heading).addView(back,
            backParams);
        // An empty name falls back to the default label; otherwise displayName may shorten it.
        title = ui.text(name.isEmpty() ? "我的直播画面" : displayName(),
            14, CHROME_INK, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER);
        title.setPadding(ui.d(10), ui.d(5), ui.d(10), ui.d(5));
        title.setBackground(ui.interactiveSurface(CHROME, 28, 0x221A8F60));
        title.setOnClickListener(view -> showCanvasSettings(settings));
        title.setContentDescription("画布设置：名称、背景颜色与本场状态");
        // Title width is capped at 190 dp and shrinks to leave 136 dp for the two 44 dp side
        // buttons and margins. Example: on a 300 dp wide screen the title is 164 dp.
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
            ui.d((int) Math.min(190, widthDp - 136)), ui.d(40), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        titleParams.topMargin = ui.d(14);
        ((FrameLayout) heading).addView(title,
            titleParams);
        // Created with a no-op action because the click listener set next needs the finished
        // button itself to pass to Save.
        TextView save0 = overlayTool("", () -> {});
        setToolIcon(save0, "check", CHROME_ACCENT, 23);
        save0.setContentDescription("保存画布");
        // Reads name at click time, so a rename or restored history is what gets saved.
        save0.setOnClickListener(view -> save.run(save0, name, layout));
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(ui.d(44), ui.d(44), Gravity.END | Gravity.TOP);
        saveParams.rightMargin = ui.d(12);
        saveParams.topMargin = ui.d(12);
        ((FrameLayout) heading).addView(save0, saveParams);
        ((FrameLayout) heading).setBackgroundColor(Color.TRANSPARENT);
        stage.addView(heading, new FrameLayout.LayoutParams(-1, ui.d(64), Gravity.TOP));

        // The camera item is built with railTool rather than addRailTool so the field keeps a
        // reference to it; the 8 dp space before it matches what addRailTool would add.
        LinearLayout left = ui.column();
        addRailTool(left, "layers", "素材", this::showAddSheet);
        addRailTool(left, "person", "数字人", this::addOrRevealAvatar);
        ui.space(left, 8);
        cameraTool = railTool("camera", "摄像头", this::openCameraTool);
        left.addView(cameraTool);
        addRailTool(left, "voice", "声音", this::showVolumeOptions);
        leftRail = railScroll(left);
        // Rails start 78 dp from the top, below the 64 dp heading, and stop 164 dp above the
        // bottom, leaving room for the selection bar and footer.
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
        // The restore target covers the whole stage but stays gone until clear-screen mode brings
        // it to the front.
        stage.addView(restoreControls, new FrameLayout.LayoutParams(-1, -1));

        // Floating layer list: a title row that toggles expansion and a ScrollView of per-layer
        // rows built by refreshLayerOverlay.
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
        // Initial list height is 48 dp per layer between 46 and 240 dp. Example: 3 layers give 144
        // dp, 6 layers hit the 240 dp cap; refreshLayerOverlay later recomputes it with 46 dp per
        // row.
        layerOverlay.addView(stackScroll, new LinearLayout.LayoutParams(
            -1,
            ui.d(Math.min(240, Math.max(46, layers.length() * 48)))
        ));
        stage.addView(layerOverlay, new FrameLayout.LayoutParams(ui.d(300), -2,
            Gravity.START | Gravity.TOP));
        // Lets the overlay be moved over the stage using the title row as the handle, matching the
        // title's accessibility description.
        new NativeFloatingPanel(
            stage, layerOverlay, stackTitle, controlSize + 16, 78);
        // Starts hidden and collapsed; refreshLayerOverlay near the end of the constructor shows
        // it once there is at least one layer.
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
        // If the avatar layer already has an open preview, the button toggles it; otherwise, or
        // when toggle returns false, the request goes to the host's previewAvatar.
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
        // Looks up the selection when tapped, not when the bar was built.
        TextView more = overlayTool("更多", () -> showLayerContextMenu(board.selectedIndex()));
        more.setMinWidth(ui.d(48));
        selectionBar.addView(more);
        TextView delete = overlayTool("删除", this::removeSelectedLayer);
        delete.setTextColor(0xFFE0565B);
        delete.setMinWidth(ui.d(48));
        selectionBar.addView(delete);
        // The bar sits 170 dp above the stage bottom, just above the footer area reserved by the
        // rails' bottom margin.
        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(-1, ui.d(52), Gravity.BOTTOM);
        selectionParams.leftMargin = ui.d(12);
        selectionParams.rightMargin = ui.d(12);
        selectionParams.bottomMargin = ui.d(170);
        stage.addView(selectionBar, selectionParams);
        selectionBar.setVisibility(View.GONE);

        // Quick asset shortcuts live in the footer.
        quickAssets = ui.column();
        // These shortcut tiles go into the host's footer, not the stage, and start hidden.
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
        // Content of the bottom selection panel; showSelection clears and rebuilds it for each
        // selected layer.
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
        // 212 dp by default; showSelectionSheet raises it to 320 dp for clock layers to fit two
        // rows of style tiles.
        stage.addView(selectionPanel, new FrameLayout.LayoutParams(-1, ui.d(212), Gravity.BOTTOM));
        selectionPanel.setVisibility(View.GONE);

        // The panel calls back to jump to a step and to undo or redo; all three go through the
        // binding and live-mode checks.
        historyPanel = new NativeSceneHistoryPanel(
            activity, ui, stage, this::jumpHistory,
            () -> restoreHistory(false), () -> restoreHistory(true));

        // Builds the empty-selection placeholder before any layer is selected.
        showSelection(-1);
        // Load posters for the known assets.
        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null) loadAssetPoster(product);
        }
        // Final sync after posters are requested: camera preview, template normalization, a
        // redraw, overlay and preview note.
        syncCameraPreview();
        normalizeCanvas();
        board.invalidate();
        refreshLayerOverlay();
        updatePreviewNote();
        // History is enabled only now, so the construction work above is never offered as undo
        // steps.
        historyReady = true;
        // Seeds the history with the opened canvas as its base state.
        resetHistory("打开画布");
    }

    /** Shortens names ending in " Main Stage" to a canvas label. */
    private String displayName() {
        // Example: "Spring Sale Main Stage" loses the suffix, is trimmed to "Spring Sale", and
        // gets a middle dot and the canvas word appended; any other name is shown unchanged.
        if (name.endsWith(" Main Stage")) {
            return name.substring(0, name.length() - " Main Stage".length()).trim()
                + " \u00b7 " + "画布";
        }
        return name;
    }

    /** Canonical comparison and persistence payload for the full canvas. */
    String snapshot() {
        // History records, resets and persists these strings, and replaceServerCanvas compares
        // them to detect an unchanged server copy.
        return NativeSceneSnapshot.of(name, layout);
    }

    /**
     * Passes an empty id when no playable avatar video layer exists.
     */
    View avatarPickerBackdrop() {
        JSONObject avatar = avatarVideoLayer();
        return board.avatarPreviewBackdrop(avatar == null ? "" : avatar.optString("id"));
    }

    String narrationProductId(JSONObject item) {
        return NativeScriptProductContext.canvasPrimaryId(layout, item);
    }

    /**
     * Opens a history group so a whole drag or slider movement becomes one step; endHistoryGesture
     * closes it with the final snapshot.
     */
    private void beginHistoryGesture() {
        if (!historyReady) return;
        editHistory.begin();
        updateHistoryControls();
    }

    private void endHistoryGesture() {
        // Returns unless a group is open, so callers such as pauseCamera and toggleHistoryPanel
        // can call it freely.
        if (!historyReady || !editHistory.isGrouping()) return;
        editHistory.end(snapshot());
        updateHistoryControls();
    }

    private void resetHistory() { resetHistory("画布已更新"); }

    /**
     * Cancels any board gesture first so an unfinished drag cannot continue on top of the new base
     * state; the reason is passed along with that base.
     */
    private void resetHistory(String reason) {
        if (!historyReady) return;
        board.cancelEditingGesture();
        editHistory.reset(snapshot(), reason);
        updateHistoryControls();
    }

    /**
     * Stores the binding read now as the value later calls compare against, loads saved history
     * for it, and lets updateHistoryControls save to this store from then on.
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
        // Without an attached source there is no binding to compare, so history always counts as
        // current.
        Supplier<String> source = historyBindingSource;
        if (source == null) return true;
        String binding = source.get();
        if (historyBinding.equals(binding)) return true;
        historyBinding = binding;
        resetHistory("商品或主播已更新");
        return false;
    }

    /**
     * Marks the change as automatic so changed rebases history instead of recording a step; the
     * finally block clears the flag even if changed throws.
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
     * Automatic recolouring and chroma detection may act only before history is ready or while
     * there is nothing to undo, redo or finish, so they do not overwrite work the user has already
     * done.
     */
    private boolean automaticStylingAllowed() {
        return !historyReady
            || (!editHistory.canUndo() && !editHistory.canRedo() && !editHistory.isGrouping());
    }

    /** Re-applies the template sync after edits. */
    private void normalizeCanvas() {
        // Syncs manual edits into the template data first, then the draft marker, and re-ensures
        // the template only when the layout is not a draft; a JSON failure leaves the layout as it
        // is.
        try {
            NativeCommerceTemplate.syncEdits(layout);
            NativeTemplateDraft.syncMarker(layout);
            if (!NativeTemplateDraft.isDraft(layout)) {
                NativeCommerceTemplate.ensure(layout, aspectRatio);
            }
        } catch (JSONException ignored) { }
    }

    /**
     * The panel always refreshes, but saving waits until no gesture group is open, so a
     * half-finished drag is not persisted; endHistoryGesture calls this again when the group
     * closes.
     */
    private void updateHistoryControls() {
        if (historyPanel != null) historyPanel.update(editHistory);
        if (historyReady && historyStore != null && !editHistory.isGrouping()) {
            historyStore.save(editHistory, historyBinding);
        }
    }

    /**
     * The current snapshot is taken before undo or redo moves the history cursor, so a failed
     * restore can rebase on it.
     */
    private void restoreHistory(boolean forward) {
        if (!historyReady || liveMode || !checkHistoryBinding()) return;
        String current = snapshot();
        String target = forward ? editHistory.redo() : editHistory.undo();
        applyHistorySnapshot(current, target, forward ? "已重做" : "已撤销");
    }

    /**
     * Same guards as undo and redo: nothing happens before history is ready, in live mode, or when
     * the binding has just changed and reset history.
     */
    private void jumpHistory(int index) {
        if (!historyReady || liveMode || !checkHistoryBinding()) return;
        String current = snapshot();
        String target = editHistory.jump(index);
        applyHistorySnapshot(current, target, "已恢复到这一步");
    }

    /**
     * A null target means there is no step in that direction. Decoding runs before any view or
     * layout change, so a malformed snapshot throws before the canvas is touched.
     */
    private void applyHistorySnapshot(
        String current, String target, String message) {
        if (target == null) return;
        try {
            NativeSceneSnapshot.DecodedState state =
                NativeSceneSnapshot.decode(target);
            // Open sheets and menus hold references to layer objects that the restore replaces, so
            // they are closed first.
            closeHistorySelection();
            NativeSceneSnapshot.restoreInto(layout, layers, state.canvas);
            name = state.name;
            title.setText(name.isEmpty() ? "我的直播画面" : displayName());
            bindTemplateDraftMedia();
            board.select(-1);
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
            // changed still runs to update camera, live canvas and host, but restoringHistory
            // stops it from normalizing or recording the restored state as a new step.
            restoringHistory = true;
            try {
                changed.run();
            } finally {
                restoringHistory = false;
            }
            updateHistoryControls();
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException exception) {
            // The history is rebased on the snapshot taken before the attempt and the user is told
            // the step cannot be restored.
            editHistory.reset(current);
            updateHistoryControls();
            Toast.makeText(
                activity,
                "暂时无法恢复这一步画布",
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Ignored in live or clear-screen mode. It closes any open gesture and rechecks the binding so
     * the panel shows current history, and clears selection and collapses the layer list before
     * toggling.
     */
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

    /**
     * Used before the layout is replaced wholesale: any gesture, sheet, menu or selection panel
     * that still refers to old layer objects is closed.
     */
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

    /**
     * Rebinds the board's draft placeholders to the layout's draft media and redraws.
     */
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

    /**
     * Returns false if the draft has no slot for this avatar or the JSON update fails. On success
     * it marks the avatar enabled and runs the change as a system change with preserveComposition,
     * so history is rebased and the template is not re-normalized.
     */
    boolean bindTemplateDraftAvatar(String avatarId, String assetId) {
        try {
            if (!NativeTemplateDraft.bindAvatar(layout, avatarId, assetId)) {
                return false;
            }
            avatarEnabled = true;
            board.invalidate();
            refreshLayerOverlay();
            updatePreviewNote();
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
     * Samples the product poster for a primary colour, with DEFAULTS[index] as fallback; index
     * must lie inside DEFAULTS or the array access throws.
     */
    int automaticProductColor(String assetId, int index) {
        return NativeCommerceTheme.primary(
            productPosters.get(assetId),
            NativeCommerceTheme.DEFAULTS[index]
        );
    }

    /**
     * A recycled bitmap counts as no poster.
     */
    boolean hasProductPoster(String assetId) {
        Bitmap poster = productPosters.get(assetId);
        return poster != null && !poster.isRecycled();
    }

    /**
     * Collects productImageKey of every product layer showing this productId; a layer without a
     * key adds the empty string, and the set removes duplicates.
     */
    Set<String> referencedProductImages(String productId) {
        Set<String> keys = new HashSet<>();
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

    /**
     * A null poster still runs onAttached, so callers are always released. Each image key of the
     * product gets the bitmap; when url is the primary image it is also cached for colour sampling
     * and registered under the empty image key.
     */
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
            if (url.equals(product.optString("primaryImageUrl"))) {
                productPosters.put(productId, poster);
                board.setMediaBitmap(
                    NativeProductImages.mediaKey(productId, ""),
                    poster
                );
            }
        }
        if (onAttached != null) onAttached.run();
    }

    /**
     * current null adds a new product layer; otherwise the layer with current's id is updated in
     * place. Only additions count against the 16-layer limit.
     */
    private boolean selectProductImage(JSONObject product, JSONObject current) {
        if (current == null && layers.length() >= 16) {
            Toast.makeText(activity, "最多添加16个图层", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            JSONObject layer;
            int index = -1;
            // The replacement target is looked up by id in the live array because the passed
            // object may belong to an older copy of the layout.
            if (current == null) {
                layer = NativeSceneModel.layer(
                    "product", product.optString("name", "商品图片"));
            } else {
                layer = null;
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
            // getString throws when productId or productImageKey is missing, which ends in the
            // incomplete-data toast instead of storing a layer with no image key.
            properties
                .put("role", "commerce_product")
                .put("productId", product.getString("productId"))
                .put("productImageKey", product.getString("productImageKey"))
                .put("preserveImagePadding", true)
                .put("fit", "contain");
            layer.put("properties", properties);
            // New layers get a fixed frame in percent of the canvas: 14 from the left, 60 from the
            // top, 72 wide and 26 high; they are appended, so they sit on top.
            if (current == null) {
                layer.put("x", 14)
                    .put("y", 60)
                    .put("width", 72)
                    .put("height", 26);
                layers.put(layer);
            }
            // The poster arrives asynchronously and is registered under the same media key the
            // layer's productId and productImageKey produce.
            assets.loadPoster(product, bitmap -> {
                if (bitmap != null) board.setMediaBitmap(NativeProductImages.mediaKey(
                        product.optString("productId"),
                        product.optString("productImageKey")
                    ), bitmap);
            });
            layerStackOpen = false;
            // A new layer is the last index; a replacement keeps its found index.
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

    /**
     * Runs as a normal edit, so applying the template is recorded as an undo step; a failure shows
     * the exception's own message.
     */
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

    /**
     * Accepts a whole canvas, applies it in place and rebases history through systemChanged;
     * undoing it relies on the separate marketUndo action.
     */
    void applyMarketCanvas(JSONObject canvas) {
        try {
            // A round trip through text makes a deep copy, so the layout never shares objects with
            // the caller's canvas.
            JSONObject source = new JSONObject(canvas.toString());
            JSONArray nextLayers = source.getJSONArray("layers");
            // Checked before the current layers are cleared, so an oversized canvas leaves the
            // editor untouched.
            if (nextLayers.length() > 16) {
                throw new IllegalArgumentException("最多支持16个图层");
            }
            // Reading both template entries first makes one that is not an object throw before
            // the current layers are cleared.
            if (source.has("template")) source.getJSONObject("template");
            if (source.has("templateDraft")) source.getJSONObject("templateDraft");
            while (layers.length() > 0) layers.remove(0);
            // The array is emptied and refilled in place rather than replaced, so the layers field
            // and the layout keep referring to the same array.
            for (int index = 0; index < nextLayers.length(); index += 1) {
                layers.put(nextLayers.get(index));
            }
            // A missing background falls back to the default light colour; template and draft
            // entries are copied when present and removed when absent.
            layout.put("layers", layers)
                .put("background", source.optString("background", "#F3F6EF"));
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
            // Applied as a system change, so the previous canvas is not kept as an undo step.
            systemChanged();
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    boolean replaceServerCanvas(JSONObject api) {
        try {
            JSONObject server = NativeSceneCanvasMerge.merge(api, api, api);
            // An identical snapshot means nothing changed on the server; it returns true without
            // touching selection, history or views.
            if (snapshot().equals(NativeSceneSnapshot.of(name, server))) {
                return true;
            }
            // The selected layer's id is remembered so the same layer can be reselected after the
            // arrays are replaced; an empty id means nothing was selected.
            JSONObject selected = layers.optJSONObject(board.selectedIndex());
            String selectedId = selected == null ? "" : selected.optString("id");
            closeHistorySelection();
            // Replaces layout and layers contents with the server state after closing anything
            // that still holds old layer objects.
            NativeSceneSnapshot.restoreInto(layout, layers, server);
            // Stays -1 when the previously selected layer no longer exists, which clears the
            // selection.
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
            // changed is not used here: camera and live canvas are synced directly,
            // normalizeCanvas is skipped, the host's change callback is not run, and history is
            // rebased on the server state.
            syncCameraPreview();
            if (liveCanvas != null) liveCanvas.updateSceneLayout(layout);
            resetHistory();
            return true;
        } catch (JSONException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * A null asset is ignored; a deep copy is cached so later changes to the caller's object do
     * not reach knownAssets.
     */
    void rememberServerAsset(JSONObject asset) {
        if (asset == null) return;
        try {
            loadAssetPoster(new JSONObject(asset.toString()));
        } catch (JSONException ignored) {
        }
    }

    void showMarketProductPoster(
        JSONObject product, Bitmap poster, Runnable onAttached) {
        // Template-authoring products are keyed by product image; other products are prepared
        // asynchronously and stored under "product:" plus their id.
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
            // If the activity is finishing or destroyed when preparation completes, the result is
            // dropped and onAttached is not run.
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

    /**
     * Passing null removes the undo entry from the add sheet.
     */
    void marketUndo(Runnable undo) {
        marketUndo = undo;
    }

    /**
     * Returns null for an id that was never cached.
     */
    JSONObject marketAsset(String assetId) {
        return knownAssets.get(assetId);
    }

    void showProductPoster(JSONObject product, Bitmap poster) {
        showProductPoster(product, poster, null);
    }

    /**
     * A null poster skips all work but still runs onAttached.
     */
    void showProductPoster(JSONObject product,
                           Bitmap poster,
                           Runnable onAttached) {
        if (poster == null) {
            if (onAttached != null) onAttached.run();
            return;
        }
        // The template object is captured before the asynchronous step so the recolour below
        // applies only if the same template object is still attached when preparation finishes.
        JSONObject attachedTemplate = layout.optJSONObject("template");
        NativeCommerceProduct.prepareAsync(poster, prepared -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            String id = product.optString("id");
            productPosters.put(id, prepared);
            board.setMediaBitmap("product:" + id, prepared);
            JSONObject template = layout.optJSONObject("template");
            // Recolours only when the template was not replaced meanwhile, automatic styling is
            // still allowed, autoColor is not false, and this product is the template's first
            // product id.
            if (template != null && template == attachedTemplate &&
                automaticStylingAllowed() &&
                template.optBoolean("autoColor", true) &&
                NativeApi.array(template.opt("productIds")).optString(0).equals(id)) {
                try {
                    int fallback = NativeCommerceTheme.DEFAULTS[
                        NativeCommerceTemplate.themeIndex(template.optString("theme"))];
                    // The previous colour lets the history rebase happen only when the recolour
                    // actually changed something. Example: a second delivery of the same poster
                    // produces the same colour and leaves history alone.
                    String previous = template.optString("primaryColor");
                    NativeCommerceTemplate.recolor(
                        layout,
                    NativeCommerceTheme.primary(prepared, fallback)
                    );
                    template.put("autoColor", true);
                    if (!previous.equals(template.optString("primaryColor"))) {
                        systemChanged();
                    }
                } catch (JSONException ignored) {
                }
            }
            // Runs after the recolour, or after skipping it, but not when the activity was already
            // finishing.
            if (onAttached != null) onAttached.run();
        });
    }

    void addProductBackdrop(JSONObject product) {
        try {
            // A template layout gets its commerce background replaced; otherwise a product
            // backdrop is applied, and a separate sticker asset, if present, has its poster loaded
            // as well.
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
            // Both branches select index 0, the bottom layer where the backdrop is placed, and run
            // as a normal edit.
            JSONObject sticker = product.optJSONObject("stickerAsset");
            if (sticker != null) {
                loadAssetPoster(sticker);
            }
            changed.run();
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The limit is checked before insertion; insertProductSticker returns the index to select.
     */
    void addProductSticker(JSONObject product) {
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

    /**
     * A selected playable layer wins; otherwise the lowest playable layer by index is used.
     * optJSONObject returns null for -1, so no selection falls through to the scan.
     */
    private JSONObject avatarVideoLayer() {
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

    /**
     * Empty unless that layer uses the original-video binding.
     */
    String avatarOriginalPreviewAssetId() {
        JSONObject layer = avatarVideoLayer();
        if (NativeAvatarOriginalBinding.isOriginal(layer)) {
            return NativeAvatarOriginalBinding.assetId(layer);
        }
        return "";
    }

    /**
     * Reads avatarId from the playable layer's properties, or empty when there is none.
     */
    String avatarPreviewSourceId() {
        JSONObject layer = avatarVideoLayer();
        if (layer == null) {
            return "";
        }
        JSONObject properties = NativeApi.object(layer.opt("properties"));
        return properties.optString("avatarId");
    }

    /**
     * When the selection is an avatar layer the answer depends on that layer alone, even if it is
     * not playable; only otherwise is the first playable layer checked.
     */
    boolean needsTemplatePresenterForPreview() {
        JSONObject selectedAvatar =
            layers.optJSONObject(board.selectedIndex());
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
    /**
     * Returns -1 when no preview starts, including when it only toggled an existing one, and
     * otherwise the request token from begin. Checks run in order: live canvas in use, template
     * placeholder role, then no playable layer.
     */
    int beginAvatarVideoPreview() {
        JSONObject layer = avatarVideoLayer();
        if (liveCanvas != null || liveMode) {
            Toast.makeText(
                activity,
                "直播画面正在使用，素材预览请在开播前播放。",
                Toast.LENGTH_SHORT
            ).show();
            return -1;
        }
        // A non-empty material role marks a template placeholder that has no real motion video to
        // play.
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
        // For the same layer a successful toggle pauses or resumes; if toggle returns false the
        // old preview is replaced by a fresh one below.
        if (avatarPreview != null && avatarPreview.matches(assetId)) {
            if (avatarPreview.toggle()) return -1;
        }
        stopAvatarVideoPreview();
        avatarPreviewSpeechLabel = "";
        // The callback refreshes the selection bar and note whenever the preview's state changes.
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
        // A new audio label only triggers a note refresh; the label text is read from the
        // preview's audio state.
        avatarPreview.setAudioListener(labelArrived -> updatePreviewNote());
        return avatarPreview.begin(assetId);
    }

    /**
     * A preview still loading is stopped outright rather than paused.
     */
    void pauseAvatarVideoPreview() {
        if (avatarPreview != null) {
            if (avatarPreview.isLoading()) {
                stopAvatarVideoPreview();
                return;
            }
            avatarPreview.pause();
        }
    }

    /**
     * Host callbacks carry the token from beginAvatarVideoPreview; a token from an earlier or
     * stopped preview is ignored.
     */
    boolean avatarPreviewRequestCurrent(int requestToken) {
        return avatarPreview != null && avatarPreview.current(requestToken);
    }

    /**
     * Drops the label when the token is stale, so a slow reply cannot relabel a newer preview.
     */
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

    /**
     * Clears the speech label too, so the next preview does not show a label from this one.
     */
    private void stopAvatarVideoPreview() {
        if (avatarPreview != null) {
            avatarPreview.stop();
            avatarPreview = null;
        }
        avatarPreviewSpeechLabel = "";
    }

    /**
     * A second attach while a live canvas exists only re-enters live mode and ignores the new
     * controller.
     */
    void attachLiveCanvas(NativeLiveCanvas controller) {
        stopAvatarVideoPreview();
        if (liveCanvas != null) {
            showLiveMode();
            return;
        }
        liveCanvas = controller;
        // The identity check ignores callbacks from a controller that has since been detached.
        // While editing, the board keeps its live underlay when there is no visible avatar or a
        // video frame is ready.
        liveCanvas.setFrameAvailabilityListener(ready -> {
            if (liveCanvas == controller && !liveMode) {
                board.setLiveUnderlay(!hasVisibleLayer("avatar") || ready);
            }
        });
        // The editor's own camera preview stops because the live canvas takes over the picture.
        if (cameraPreview != null) cameraPreview.stop();
        controller.setPreparationPreview(() -> board.previewCommerceTemplate(layout));
        liveCanvas.updateSceneLayout(layout);
        // Visibility is captured before the live view is added, so the live view is not in the map
        // and live mode does not hide it.
        for (int i = 0; i < stage.getChildCount(); i++) {
            View child = stage.getChildAt(i);
            editVisibility.put(child, child.getVisibility());
        }
        // Index 0 puts the live view beneath every editing view on the stage.
        stage.addView(controller.view(), 0,
                new FrameLayout.LayoutParams(-1, -1));
        showLiveMode();
    }

    /**
     * Does nothing without an attached live canvas.
     */
    void showLiveMode() {
        if (liveCanvas == null) return;
        if (historyPanel != null) historyPanel.close();
        // Visibility is captured only when switching from edit mode; a repeated call would
        // otherwise record the hidden state and edit mode could not restore it.
        if (!liveMode) {
            for (View child : editVisibility.keySet()) {
                editVisibility.put(child, child.getVisibility());
                child.setVisibility(View.GONE);
            }
        }
        liveMode = true;
        // Live mode uses the live canvas's picture, so the editor's preview is stopped and the
        // board gets its live underlay.
        if (cameraPreview != null) cameraPreview.stop();
        board.setLiveUnderlay(true);
        liveCanvas.view().setVisibility(View.VISIBLE);
        liveCanvas.showControls();
    }

    /**
     * The live view stays visible under the restored editing views, and the board uses the live
     * picture as underlay unless a visible avatar still has no rendered frame.
     */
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
        // Returns the window to immersive full-screen after editing views are restored.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * The frame listener is removed before the view, so no late callback acts on the editor after
     * detach.
     */
    void detachLiveCanvas() {
        if (liveCanvas == null) return;
        View liveView = liveCanvas.view();
        liveCanvas.setFrameAvailabilityListener(null);
        if (liveView.getParent() == stage) stage.removeView(liveView);
        liveCanvas = null;
        liveMode = false;
        board.setLiveUnderlay(false);
        for (View child : editVisibility.keySet()) {
            child.setVisibility(editVisibility.get(child));
        }
        // Once visibility is restored the map is cleared, so the next attach captures fresh
        // values.
        editVisibility.clear();
        // Clear-screen state is reset and heading, footer and restore target put back, because the
        // restored visibility may have been taken while clear screen was on.
        clearScreen = false;
        heading.setVisibility(View.VISIBLE);
        footer.setVisibility(View.VISIBLE);
        restoreControls.setVisibility(View.GONE);
        refreshLayerOverlay();
        syncCameraPreview();
    }

    /**
     * Also finishes any open gesture and checks the binding, so the step is saved before the
     * screen goes away.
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
        // Stays false until resumeCamera, so syncCameraPreview will not restart the preview
        // meanwhile.
        cameraActive = false;
        if (cameraPreview != null) cameraPreview.stop();
    }

    void resumeCamera() {
        cameraActive = true;
        syncCameraPreview();
    }

    /**
     * The avatar preview is stopped before pauseCamera, so the camera's own pause path finds none;
     * the camera preview is then released and removed, and a later sync creates a new one.
     */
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
     * Returns the first camera layer whether or not it is visible; flipCamera uses this so facing
     * can change while hidden.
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

    /**
     * visible defaults to true when the layer does not set it.
     */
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
     * Treated as muted when there is no original-voice layer or its properties lack a muted flag.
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

    /**
     * Empty when there is no such layer, its asset is not cached, or the asset has no url.
     */
    String originalVoicePreviewUrl() {
        JSONObject layer = originalVoiceLayer();
        if (layer == null) return "";
        JSONObject asset = marketAsset(NativeApi.object(
                layer.opt("properties")).optString("assetId"));
        if (asset == null) return "";
        return asset.optString("url");
    }

    /**
     * First visible layer on the original avatar binding, of any type.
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
    /**
     * True when anything other than an avatar supplies the picture: an original voice video, a
     * camera, a video or an image.
     */
    boolean hasVisibleIndependentVisual() {
        return hasOriginalVoiceSource()
                || hasVisibleLayer("camera")
                || hasVisibleLayer("video")
                || hasVisibleLayer("image");
    }

    /**
     * Places the camera preview over the camera layer's frame. Layer coordinates are percentages
     * of the board; example: a 1080 by 1920 board and a layer at x 10, y 20, width 50, height 25
     * gives a 540 by 480 view at board left plus 108 and top plus 384.
     */
    private void sizeCameraPreview() {
        JSONObject layer = visibleCameraLayer();
        if (cameraPreview == null || layer == null
                || board.getWidth() == 0 || board.getHeight() == 0) {
            return;
        }
        // Math.max keeps the view at least one pixel so a zero-size layer still has valid layout
        // params.
        int width = Math.max(1, Math.round(board.getWidth()
                * (float) layer.optDouble("width", 100) / 100f));
        int height = Math.max(1, Math.round(board.getHeight()
                * (float) layer.optDouble("height", 100) / 100f));
        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        // This runs from the board's layout listener, so params are set only when they differ,
        // avoiding an extra layout request each pass.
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
        // The preview shows only for a visible camera layer while no live canvas is attached; the
        // camera tool is restyled either way.
        boolean showCamera = layer != null && liveCanvas == null;
        if (cameraTool != null) {
            // Highlighted background while a visible camera layer exists, plain chrome otherwise.
            int accent = layer != null ? 0xFFDFF7EA : 0xF5FBFFFB;
            int accentPressed = 0x221A8F60;
            cameraTool.setBackground(ui.interactiveSurface(
                    accent, 18, accentPressed));
            cameraTool.setContentDescription(
                    layer == null ? "开启摄像头" : "关闭摄像头");
        }
        // Tells the board whether a camera picture sits beneath it.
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
        // Created lazily at index 0, behind the board, with a 1 by 1 placeholder size that
        // sizeCameraPreview replaces.
        if (cameraPreview == null) {
            cameraPreview = new NativeCameraPreview(
                    activity,
                    241,
                    facing,
                    null);
            stage.addView(cameraPreview, 0,
                    new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        } else cameraPreview.setFacing(facing);
        sizeCameraPreview();
        JSONObject props = NativeApi.object(layer.opt("properties"));
        // Without an explicit mirror flag, the front camera mirrors and the back camera does not.
        cameraPreview.setMirror(props.optBoolean(
                "mirror", "front".equals(facing)));
        cameraPreview.setVisibility(View.VISIBLE);
        // Visibility and layout are updated even while paused; only starting waits for
        // cameraActive.
        if (cameraActive) cameraPreview.start();
    }

    /**
     * Toggle: with no visible camera layer it adds or re-shows one; otherwise it hides the camera
     * layer but keeps it in the canvas.
     */
    private void openCameraTool() {
        JSONObject camera = visibleCameraLayer();
        if (camera == null) {
            addCameraLayer();
            return;
        }
        try {
            JSONObject properties = NativeApi.object(camera.opt("properties"));
            // previousSourceId was stored when the camera became live; if that layer still exists
            // and is an avatar or video, it becomes the live source again.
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

    /**
     * Mirror changes stay in the switch until the apply button writes them, so dismissing the
     * sheet changes nothing.
     */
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
        // Writes mirror to properties, applies it to the running preview right away and runs the
        // change.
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

    /**
     * Works on a hidden camera layer too; without any camera layer it only shows a toast.
     */
    private void flipCamera() {
        JSONObject camera = cameraLayer();
        if (camera == null) {
            Toast.makeText(activity, "请先添加手机摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject props = NativeApi.object(camera.opt("properties"));
        String next = "front".equals(props.optString("facing")) ? "back" : "front";
        // The layer is changed only after the preview accepts the other facing; a false return
        // means the device has no camera on that side.
        if (cameraPreview != null && !cameraPreview.setFacing(next)) {
            Toast.makeText(activity, "这台设备没有另一侧摄像头", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Mirror is reset to the facing default, on for front and off for back, overriding any
            // earlier manual choice.
            props.put("facing", next).put("mirror", "front".equals(next));
            camera.put("properties", props);
            changed.run();
        } catch (JSONException ignored) {}
    }

    /**
     * Moves the given footer out of its current parent and overlays it, 240 dp wide, centred 24 dp
     * above the stage bottom.
     */
    void attachFooter(LinearLayout footer) {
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

    /**
     * An empty avatarId leaves the market cache alone and lets the detection below apply to any
     * non-presenter avatar layer; a given id limits it to layers showing that avatar.
     */
    void showAvatarPoster(String avatarId, Bitmap poster) {
        if (avatarId != null && !avatarId.isEmpty()) {
            board.setMarketAvatarBitmap(avatarId, poster);
        }
        board.setAvatarBitmap(poster);
        // Once the user has edited, the poster is still shown but keying is left alone.
        if (!automaticStylingAllowed()) {
            updatePreviewNote();
            return;
        }
        // A poster that already has transparent edges needs no chroma keying.
        if (NativeChromaKey.hasTransparentEdges(poster)) {
            updatePreviewNote();
            return;
        }
        // Detection finds a key colour: the first matching avatar layer gets keying switched on
        // with the detected values. Nothing found: outside green-screen output, keying switched on
        // automatically is switched off again.
        NativeChromaKey.Detection key = NativeChromaKey.detectEdges(poster);
        if (key.found()) {
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layer = layers.optJSONObject(i);
                if (layer != null && "avatar".equals(layer.optString("type"))
                        && !"presenter".equals(
                                NativeTemplateDraft.materialRole(layout, layer))) {
                    JSONObject properties = NativeApi.object(layer.opt("properties"));
                    // Avatar layers bound to a different avatar are skipped when an id was given.
                    if (!avatarId.isEmpty()
                            && !avatarId.equals(properties.optString("avatarId"))) {
                        continue;
                    }
                    // chromaConfigured marks settings the user saved in the chroma dialog; they
                    // are never overwritten here, and the loop ends.
                    if (properties.optBoolean("chromaConfigured", false)) {
                        break;
                    }
                    try {
                        // The detected colour is written as six hex digits, for example 0x00FF00
                        // becomes "#00FF00".
                        String color = String.format(
                                Locale.US,
                                "#%06X",
                                key.color);
                        String selectedMode = properties.optString("chromaMode", "green");
                        // Already keying with the same mode and colour means nothing to change, so
                        // no rebase happens.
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
                        preserveComposition = true;
                        try {
                            systemChanged();
                        } finally {
                            preserveComposition = false;
                        }
                    } catch (JSONException ignored) {}
                    // Handles only the first matching avatar layer in either branch.
                    break;
                }
            }
        } else if (!greenScreenOutput) {
            // Runs only when no key colour was found and green-screen output is off.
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
                    // Keying that the user configured stays on; only unconfigured automatic keying
                    // is turned off.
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

    /**
     * The fallback note appears only when an enabled, visible avatar is not still loading; the
     * next updatePreviewNote call may replace it.
     */
    void showAvatarUnavailable(String message) {
        board.setAvatarPosterUnavailable(message);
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
     * Turning output on enables keying on every matching unconfigured avatar layer; turning it off
     * only changes the stored flag and the board, leaving layers as they are.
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
        // All layer changes share one rebase and one redraw, and none happen when nothing changed.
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

    /**
     * The board shows the percentage; the note switches to its loading text until
     * clearAvatarLoading.
     */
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

    /**
     * Layers without a visible flag count as visible.
     */
    private boolean hasVisibleLayer(String type) {
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer != null && layer.optBoolean("visible", true)
                    && type.equals(layer.optString("type"))) return true;
        }
        return false;
    }

    /**
     * LinearLayout whose height is capped by maxHeight, which showVoiceSheet sets from the space
     * left in the sheet.
     */
    private static final class VoiceSettingsPanel extends LinearLayout {
        /**
         * MAX_VALUE means no cap until showVoiceSheet sets one.
         */
        int maxHeight = Integer.MAX_VALUE;

        VoiceSettingsPanel(Activity activity) {
            super(activity);
            setOrientation(VERTICAL);
        }

        /**
         * The parent's limit and maxHeight are combined and passed on as AT_MOST. Example:
         * maxHeight 600 under an EXACTLY 900 spec gives AT_MOST 600; under UNSPECIFIED the cap
         * alone applies.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            int mode = View.MeasureSpec.getMode(heightMeasureSpec);
            int limit = mode == View.MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(maxHeight, height);
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Math.max(0, limit), View.MeasureSpec.AT_MOST));
        }
    }

    /**
     * Chooses one message by priority: clear screen hides it, then an open avatar preview, then a
     * visible avatar layer, then a template without camera, then image or video content.
     */
    private void updatePreviewNote() {
        if (clearScreen) {
            previewNote.setVisibility(View.GONE);
            return;
        }
        // While loading it shows the loading text; afterwards the host's speech label, if set,
        // replaces the preview's own audio label.
        if (avatarPreview != null && avatarPreview.isOpen()) {
            previewNote.setText(avatarPreview.isLoading() ? "正在加载主播原视频…"
                    : (avatarPreviewSpeechLabel.isEmpty()
                            ? avatarPreview.audioState().optString("label", "主播视频预览") + " · 本场口播需单独准备"
                            : avatarPreviewSpeechLabel + " · 非本场新稿"));
            previewNote.setVisibility(layerStackOpen ? View.GONE
                    : View.VISIBLE);
            return;
        }
        // The avatar message is shown only when the layer list is closed and the avatar is a
        // draft, still loading, or not enabled yet; the enabled static-preview text is set but
        // stays hidden.
        if (hasVisibleLayer("avatar")) {
            boolean draft = hasTemplateDraftPresenter();
            previewNote.setText(draft ? "主播形象预览 · 开播前准备动作视频和本场口播"
                    : (avatarLoading ? "数字人正在加载 · 画布仍可编辑"
                    : (avatarEnabled ? "主播素材静态预览 · 实际口型和声音请在开播画面确认"
                    : "先选择数字人和声音，才能播放主播画面")));
            previewNote.setVisibility(!layerStackOpen && (draft || avatarLoading || !avatarEnabled)
                    ? View.VISIBLE : View.GONE);
            return;
        }
        // A template with no visible camera prompts the user to pick a presenter.
        if (NativeCommerceTemplate.isTemplate(layout) && !hasVisibleLayer("camera")) {
            previewNote.setText("带货画面已铺好 · 点「数字人」选择主播");
            previewNote.setVisibility(View.VISIBLE);
            return;
        }
        // The text is set but the note stays hidden.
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

    /**
     * Builds the chrome button style; the content description is the label with line breaks turned
     * into spaces, so icon-only buttons with empty labels set their own.
     */
    private TextView overlayTool(String label, Runnable action) {
        TextView value = ui.text(label, 13, 0xFF1F2D27, true);
        value.setGravity(Gravity.CENTER);
        value.setPadding(ui.d(6), ui.d(6), ui.d(6), ui.d(6));
        value.setMinHeight(ui.d(46));
        value.setBackground(ui.interactiveSurface(0xF5FBFFFB, 18, 0x221A8F60));
        value.setOnClickListener(view -> action.run());
        value.setFocusable(true);
        value.setContentDescription(label.replace('\n', ' '));
        return value;
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as given, so they are set first; the icon
     * goes in the end position.
     */
    private void setToolIcon(TextView value, String name, int color, int sizeDp) {
        StudioIcon icon = new StudioIcon(name, color);
        icon.setBounds(0, 0, ui.d(sizeDp), ui.d(sizeDp));
        value.setCompoundDrawables(null, null, icon, null);
    }

    /**
     * Rail button: icon above a one-line label, with press motion and the label as accessibility
     * text.
     */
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
        // Adds 8 dp spacing only between items, never above the first.
        if (parent.getChildCount() > 0) ui.space(parent, 8);
        LinearLayout item = railTool(name, label, action);
        // Non-primary tools are dimmed but still clickable.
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
        // A 7 dp gap only between tiles; every tile gets equal weight in the row.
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
        parent.addView(item, new LinearLayout.LayoutParams(0, ui.d(56), 1));
    }

    /**
     * At 16 layers it refuses; a new text layer opens its editor right after being added and
     * selected.
     */
    private void addSimpleLayer(String type, String defaultName) {
        int maximumLayers = 16;
        if (layers.length() >= maximumLayers) {
            Toast.makeText(activity, "最多添加 16 个图层",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            layers.put(NativeSceneModel.layer(type, defaultName));
            layerStackOpen = false;
            board.select(layers.length() - 1);
            changed.run();
            if ("text".equals(type)) editLayer(layers.optJSONObject(layers.length() - 1));
        } catch (JSONException unused) {
            Toast.makeText(activity, "暂时无法添加图层",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Small icon button for overlay rows; a disabled one is dimmed to 35 percent and cannot take
     * focus.
     */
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

    /**
     * With no layers it opens the add sheet instead, since there is nothing to list.
     */
    private void toggleLayerStack() {
        if (historyPanel != null) historyPanel.close();
        if (layers.length() == 0) {
            layerStackOpen = false;
            updateEditorRails();
            showAddSheet();
            return;
        }
        // Opening the list hides the selection panel so the two do not overlap.
        if (!layerStackOpen && selectionPanel.getVisibility() == View.VISIBLE) {
            hideSelectionSheet();
        }
        layerStackOpen = !layerStackOpen;
        refreshLayerOverlay();
    }

    /**
     * Rebuilds the overlay from scratch: it hides it in clear screen or when empty, sizes it 252
     * dp open or 132 dp closed, and fills rows only while open.
     */
    private void refreshLayerOverlay() {
        if (clearScreen) {
            layerOverlay.setVisibility(View.GONE);
            return;
        }
        layerRows.removeAllViews();
        // An empty canvas also forces the list closed, so adding a first layer does not reopen it
        // unexpectedly.
        if (layers.length() == 0) {
            layerStackOpen = false;
            layerOverlay.setVisibility(View.GONE);
            updateEditorRails();
            return;
        }
        int widthDp = layerStackOpen ? 252 : 132;
        layerOverlay.setTag(widthDp);
        // Layout params change only when the width differs, saving a layout pass on each refresh.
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
        // A running fade is cancelled before visibility changes, so a quick close cannot leave the
        // list half transparent.
        stackScroll.animate().cancel();
        stackScroll.setVisibility(layerStackOpen ? View.VISIBLE : View.GONE);
        updateEditorRails();
        if (fadeIn) {
            stackScroll.setAlpha(0f);
            stackScroll.animate().alpha(1f).setDuration(180L).start();
        } else {
            stackScroll.setAlpha(1f);
        }
        // The note and the open list share space, so the note hides while the list is open.
        if (layerStackOpen) previewNote.setVisibility(View.GONE);
        else updatePreviewNote();
        if (!layerStackOpen) return;
        // 46 dp per row between 44 and 240 dp; example: 3 layers give 138 dp, 6 or more reach 240
        // dp and scroll.
        stackScroll.getLayoutParams().height = ui.d(Math.min(240, Math.max(44, layers.length() * 46)));
        stackScroll.requestLayout();
        // Topmost layer first.
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null) continue;
            // Copies the loop index for the lambdas below, which need an effectively final value.
            int index = i;
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.d(44));
            row.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
            row.setBackground(ui.interactiveSurface(
                    i == board.selectedIndex() ? 0xFFDFF7EA : 0xFFFFFFFF, 16, 0x221A8F60));
            boolean visible = layer.optBoolean("visible", true);
            row.addView(stackAction(visible ? "eye" : "eyeoff", visible ? "隐藏" : "显示",
                    !visible, true, () -> {
                // Toggles the layer's visible flag, default true, and marks AI template text as
                // manually edited before redrawing and running the change.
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
            // Collapses the list before selecting, so the selection is shown with the list closed.
            label.setOnClickListener(view -> {
                layerStackOpen = false;
                board.select(index);
            });
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            // Avatar layers and playable videos get an extra preview button that selects the row
            // before asking the host to preview.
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

    /**
     * Rails show only while editing outside clear screen.
     */
    private void updateEditorRails() {
        boolean visible = !liveMode && !clearScreen;
        leftRail.setVisibility(visible ? View.VISIBLE : View.GONE);
        rightRail.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void unavailable(String feature, String message) {
        new AlertDialog.Builder(activity).setTitle(feature + "暂不可用").setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Entering clear screen drops the selection and hides chrome, overlay, note and panel, then
     * brings the full-stage restore target to the front so the next tap leaves the mode.
     */
    private void toggleClearScreen() {
        if (historyPanel != null) historyPanel.close();
        boolean opening = !clearScreen;
        clearScreen = opening;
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
        // The restore target is shown only while clear screen is on.
        restoreControls.setVisibility(opening ? View.VISIBLE : View.GONE);
        if (opening) {
            restoreControls.bringToFront();
        }
    }

    /**
     * The host may provide its own clear-screen view; when it returns false the editor's own
     * toggle is used.
     */
    private void openClearScreen() {
        if (!assets.openLiveClearScreen()) toggleClearScreen();
    }

    /**
     * Builds the voice sheet: a host-rendered default voice panel, two tabs, optional extras, and
     * a scrolling list of the current tab's voices plus per-video sound toggles.
     */
    private void showVolumeOptions() {
        LinearLayout body = compactVoiceSheetContent();
        VoiceSettingsPanel panel = new VoiceSettingsPanel(activity);
        // A fresh tag object marks each render of the panel; refreshManagedVoices and dismissal
        // replace it again.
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
        // One-element arrays let the lambdas below change these values.
        int[] tabIndex = {0};
        int[] pendingScroll = {-1};
        Object[] pendingTag = {null};
        // Restore the previous scroll position once the re-rendered tab content is tall enough.
        scrollBody.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop,
                                             oldRight, oldBottom) -> {
            // Runs only while the dialog is showing, a scroll position is pending, and the tab
            // content is still the render that requested it.
            if (!dialog.isShowing() || pendingScroll[0] < 0
                    || pendingTag[0] != tabList.getTag()) return;
            // Waits until the content is tall enough. Example: pending 600 with a 400 px viewport
            // and 800 px content allows only 400, so it waits; once content reaches 1200 px the
            // scroll goes to 600.
            int maxScroll = Math.max(0, scrollBody.getHeight() - scroll.getHeight());
            if (maxScroll < pendingScroll[0]) return;
            scroll.scrollTo(0, pendingScroll[0]);
            pendingScroll[0] = -1;
            pendingTag[0] = null;
        });
        // Restyles both tabs for the current index, clears the list, then asks the host to fill
        // it; the four-argument call passes extras for the host's secondary tabs.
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
            // A fresh tag, set just above, identifies this render for the scroll restore.
            assets.renderVoiceTab(tabIndex[0] == 0, tabList, dialog, extras);
        };
        Runnable[] refreshManagedVoices = new Runnable[1];
        // Stored in an array so the lambda can pass itself to addVideoAudioEntries as the refresh
        // after a sound toggle.
        refreshManagedVoices[0] = () -> {
            // Skips work once this dialog is gone or another sheet has replaced it, so a late host
            // callback does not rebuild a stale sheet.
            if (!dialog.isShowing() || sheet != dialog) return;
            int currentScroll = scroll.getScrollY();
            assets.stopVoicePreview();
            panel.setTag(new Object());
            assets.renderDefaultVoiceTab(panel, dialog);
            renderTab.run();
            // The old scroll position is applied once the new content is laid out; zero needs no
            // restore.
            pendingScroll[0] = currentScroll > 0 ? currentScroll : -1;
            pendingTag[0] = currentScroll > 0 ? tabList.getTag() : null;
            videoList.removeAllViews();
            addVideoAudioEntries(videoList, refreshManagedVoices[0]);
        };
        // Selecting the current tab does nothing; a different tab stops any voice preview and
        // starts at the top with no pending restore.
        IntConsumer setTab = index -> {
            if (tabIndex[0] == index) return;
            tabIndex[0] = index;
            assets.stopVoicePreview();
            pendingScroll[0] = -1;
            pendingTag[0] = null;
            scroll.scrollTo(0, 0);
            renderTab.run();
        };
        hot.setOnClickListener(value -> setTab.accept(0));
        mine.setOnClickListener(value -> setTab.accept(1));
        // Dismissal replaces both tags so late renders can tell they are stale, unregisters the
        // change callback and stops previews.
        dialog.setOnDismissListener(value -> {
            panel.setTag(new Object());
            tabList.setTag(new Object());
            assets.onVoiceSettingsChanged(null);
            assets.stopVoicePreview();
        });
        // Registered before the first render so host voice changes trigger a full refresh.
        assets.onVoiceSettingsChanged(refreshManagedVoices[0]);
        refreshManagedVoices[0].run();
    }

    private LinearLayout compactVoiceSheetContent() {
        LinearLayout content = ui.column();
        content.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        content.setBackgroundColor(0xFFFBFCFA);
        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text("声音设置", 18, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // dismissSheet matches because showVoiceSheet records this content as sheetBody.
        TextView close = ui.button("关闭", false, () -> dismissSheet(content));
        close.setTextSize(13);
        close.setContentDescription("关闭声音设置");
        close.setTypeface(NativeFonts.rounded(activity, false));
        close.setTextColor(0xFF6F8078);
        close.setBackground(ui.interactiveSurface(0x00000000, 10, 0x221A8F60));
        close.setPadding(ui.d(8), 0, ui.d(8), 0);
        header.addView(close, new LinearLayout.LayoutParams(ui.d(56), ui.d(44)));
        content.addView(header);
        return content;
    }

    /**
     * Lists each ordinary video layer with its sound state; videos used as original avatar voice
     * are skipped.
     */
    private void addVideoAudioEntries(LinearLayout content, Runnable refresh) {
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer != null && "video".equals(layer.optString("type"))) {
                JSONObject properties = NativeApi.object(layer.opt("properties"));
                if (properties.optBoolean("avatarOriginalSource", false))
                    continue;
                String id = layer.optString("id");
                boolean muted = properties.optBoolean("muted", true);
                ui.entry(content, layer.optString("label", "视频") + " · " + (muted ? "原声关闭" : "原声开启"),
                        "点按" + (muted ? "开启" : "关闭") + "此视频的原声", () -> {
                            // The click finds the layer by id at that moment, so it acts on the
                            // live layer even if the list is stale, then rebuilds the list through
                            // refresh.
                            try {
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

    /**
     * Full-viewport bottom sheet. Fixed children are measured first so the voice panel's cap fills
     * whatever height remains.
     */
    private Dialog showVoiceSheet(LinearLayout content, VoiceSettingsPanel voicePanel, ScrollView editor) {
        if (historyPanel != null)
            historyPanel.close();
        if (sheet != null && sheet.isShowing())
            sheet.dismiss();
        // The visible display frame excludes system bars; display metrics are the fallback when it
        // reports zero.
        Rect visible = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        int viewportHeight = visible.height() > 0
                ? visible.height()
                : activity.getResources().getDisplayMetrics().heightPixels;
        int viewportWidth = visible.width() > 0
                ? visible.width()
                : activity.getResources().getDisplayMetrics().widthPixels;
        int height = Math.max(1, viewportHeight);
        content.setBackgroundColor(0xFFFBFCFA);
        // The voice sheet fills the screen, so any drag grip is hidden.
        View grip = content.findViewWithTag("sheet-grip");
        if (grip != null)
            grip.setVisibility(View.GONE);
        int contentWidth = Math.max(1, viewportWidth
                - content.getPaddingLeft() - content.getPaddingRight());
        // Sum of padding and every fixed child's measured height plus margins; the voice panel,
        // the scroll area and gone children are left out.
        int fixedHeight = content.getPaddingTop() + content.getPaddingBottom();
        for (int index = 0; index < content.getChildCount(); index++) {
            View child = content.getChildAt(index);
            if (child == voicePanel || child == editor || child.getVisibility() == View.GONE)
                continue;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
            // Width is exact unless the child wraps its content; height is exact for a fixed size
            // and unspecified otherwise, so wrapping children report their natural height.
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
        // Example: a 2000 px viewport, 700 px of fixed content and 180 dp of reserve at density 3,
        // 540 px, leaves the panel a 760 px cap.
        voicePanel.maxHeight = Math.max(0, height - fixedHeight - margin);
        Dialog dialog = new Dialog(activity);
        // Recorded as the current sheet so showSheet and dismissSheet treat this dialog like any
        // other sheet.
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
        // The size is applied again after show so the window ends up full width at the computed
        // height.
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        return dialog;
    }

    /**
     * Text and logo layers go straight to their editor; other layers open the bottom panel built
     * by showSelection and hide the footer.
     */
    private void showSelectionSheet() {
        JSONObject selected = layers.optJSONObject(board.selectedIndex());
        if (selected == null)
            return;
        if (selected != null
                && ("text".equals(selected.optString("type"))
                        || "logo".equals(selected.optString("type")))) {
            editLayer(selected);
            return;
        }
        if (board.selectedIndex() < 0)
            return;
        layerStackOpen = false;
        selectionPanel.setVisibility(View.VISIBLE);
        updateSelectionBar();
        selectionPanel.bringToFront();
        footer.setVisibility(View.GONE);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) selectionPanel.getLayoutParams();
        // Clock layers need 320 dp for two rows of 94 dp style tiles; other types use 212 dp.
        params.height = ui.d("clock".equals(selected.optString("type"))
                ? 320 : 212);
        selectionPanel.setLayoutParams(params);
        refreshLayerOverlay();
    }

    /**
     * Hides the panel and restores the footer, quick assets stay hidden, then the rails and
     * selection bar are reconsidered.
     */
    private void hideSelectionSheet() {
        selectionPanel.setVisibility(View.GONE);
        footer.setVisibility(View.VISIBLE);
        quickAssets.setVisibility(View.GONE);
        updateEditorRails();
        updateSelectionBar();
    }

    /**
     * Shows the compact bar for the selected layer unless in live or clear-screen mode or while
     * the full panel is open.
     */
    private void updateSelectionBar() {
        JSONObject selected = layers.optJSONObject(board.selectedIndex());
        // && binds tighter than ||: a layer qualifies if it is an avatar layer, or if it is
        // playable whatever its type.
        boolean playableMain = selected != null
                && "avatar".equals(selected.optString("type"))
                || NativeAvatarPreviewLayout.playable(selected);
        boolean currentMainPreview = playableMain && avatarPreview != null
                && avatarPreview.matches(selected.optString("id"));
        // The play button is hidden for template placeholders, which have a material role.
        avatarPreviewButton.setVisibility(playableMain
                && NativeTemplateDraft.materialRole(layout, selected).isEmpty()
                ? View.VISIBLE : View.GONE);
        // Three states for the current layer's preview: loading, playing showing pause, otherwise
        // play; the button is disabled while loading.
        avatarPreviewButton.setText(currentMainPreview && avatarPreview.isLoading() ? "加载中…"
                : currentMainPreview && avatarPreview.isPlaying() ? "Ⅱ 暂停" : "▶ 播放");
        avatarPreviewButton.setContentDescription(currentMainPreview && avatarPreview.isPlaying()
                ? "暂停画布内主播视频" : "在画布内播放主播视频");
        avatarPreviewButton.setEnabled(!currentMainPreview || !avatarPreview.isLoading());
        boolean visible = selected != null && !liveMode && !clearScreen
                && selectionPanel.getVisibility() != View.VISIBLE;
        selectionBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            selectionBar.bringToFront();
    }

    private void removeSelectedLayer() {
        removeLayer(board.selectedIndex());
    }

    /**
     * Only one menu at a time; out-of-range or null positions open nothing.
     */
    private void showLayerContextMenu(int position) {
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
        // Avatar menus start with two extra entries, preview and chroma settings, before the
        // shared list.
        String[] actions = avatar
                ? new String[]{"预览主播视频", "滤色设置", "调整图层", visibilityAction, lockAction, "上移一层",
                        "下移一层", "删除图层"}
                : new String[]{"调整图层", visibilityAction, lockAction, "上移一层", "下移一层", "删除图层"};
        layerContextMenu = new AlertDialog.Builder(activity)
                .setTitle(selected.optString("label", "图层"))
                .setItems(actions, (dialog, which) -> {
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
                    // Example: on an avatar layer which 3 minus offset 2 gives 1, the visibility
                    // toggle; on other layers the same entry is which 1.
                    if (which == offset) {
                        board.select(position);
                        showSelectionSheet();
                    } else if (which == offset + 1) {
                        try {
                            selected.put("visible", !selected.optBoolean("visible", true));
                        } catch (JSONException ignored) {
                        }
                        markAiLabelEdited(selected);
                        board.invalidate();
                        // Hiding or showing also clears the selection, so the selection frame does
                        // not stay on a hidden layer.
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
                        // Up means a higher index, closer to the viewer.
                        move(position, position + 1);
                    } else if (which == offset + 4) {
                        move(position, position - 1);
                    } else if (which == offset + 5) {
                        removeLayer(position);
                    }
                })
                .create();
        // Clearing the field on dismiss lets the next request open a menu again.
        layerContextMenu.setOnDismissListener(d -> layerContextMenu = null);
        layerContextMenu.show();
    }

    /**
     * Confirms first; the position is checked only to find the layer and the final removal looks
     * the object up again.
     */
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
                    // The layer is found by identity when confirmed, because the array may have
                    // changed while the dialog was open.
                    int current = -1;
                    for (int index = 0; index < layers.length(); index++) {
                        if (layers.optJSONObject(index) == selected) {
                            current = index;
                            break;
                        }
                    }
                    // If the object is no longer in the array, for example after history restore
                    // replaced the layers, nothing is removed and the user is asked to reselect.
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
        details.setSingleLine(true);
        item.addView(details);
        item.setOnClickListener(v -> callback.run());
        item.setFocusable(true);
        item.setContentDescription("添加" + title + "，" + meta);
        return item;
    }

    /**
     * Fixed-width horizontal spacer with a height of 1 px.
     */
    private void gap(LinearLayout row, int width) {
        row.addView(new Space(activity), new LinearLayout.LayoutParams(ui.d(width), 1));
    }

    /**
     * colorAction is wired to the neutral button; the positive button applies the fill-screen
     * setting and any non-empty new name.
     */
    private void showCanvasSettings(Runnable colorAction) {
        LinearLayout row = ui.column();
        row.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        EditText nameField = ui.field(row, "画布名称", name, false);
        nameField.setSelectAllOnFocus(true);
        Switch fillScreen = new Switch(activity);
        fillScreen.setText("铺满手机屏幕");
        // The switch starts from the stored viewport preference; requestLayout after saving lets
        // the board re-measure with it.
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
                    NativeCanvasViewport.setFillsScreen(activity, fillScreen.isChecked());
                    board.requestLayout();
                    String nextName = nameField.getText().toString().trim();
                    // A blank name keeps the current one.
                    if (!nextName.isEmpty()) {
                        name = nextName;
                        title.setText(displayName());
                    }
                    // changed runs even when nothing was edited in the dialog.
                    changed.run();
                })
                .show();
    }

    private void showAddSheet() {
        LinearLayout content = sheetContent("添加画面素材", "商品图、图片、视频和文字放在画布上");
        String[] labels = new String[]{"商品图", "图片", "视频", "文字"};
        String[] icons = new String[]{"product", "image", "video", "write"};
        LinearLayout row = ui.row();
        for (int index = 0; index < 4; index++) {
            int current = index;
            // Each tile dismisses the sheet first, then opens the product image picker, a media
            // picker, or adds a text layer.
            Runnable action = () -> {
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
        // The template undo entry appears only while the host has provided one.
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

    /**
     * Replacement applies only to commerce product layers; the callback adds a new layer when the
     * picker asks to add or when there is no target, and returns selectProductImage's result.
     */
    private void showProductImages(JSONObject targetLayer) {
        JSONObject target = targetLayer == null ? null : targetLayer.optJSONObject("properties");
        boolean replacement = targetLayer != null
                && "product".equals(targetLayer.optString("type"))
                && target != null
                && "commerce_product".equals(target.optString("role"));
        assets.chooseProductImage(replacement, (image, add) -> selectProductImage(
                image, add.booleanValue() || !replacement ? null : targetLayer));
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

    /**
     * Caches the asset, shares it with any live canvas, and requests its poster under the asset
     * id. An empty id is not cached and gets no poster, but still reaches the live canvas.
     */
    private void loadAssetPoster(JSONObject projectAsset) {
        String assetId = projectAsset.optString("id");
        if (!assetId.isEmpty())
            knownAssets.put(assetId, projectAsset);
        if (liveCanvas != null)
            liveCanvas.rememberEditorAsset(projectAsset);
        if (!assetId.isEmpty())
            assets.loadPoster(projectAsset, bitmap -> showAssetPoster(assetId, bitmap));
    }

    /**
     * Product backgrounds and stickers take their own paths; other images are treated as
     * background media and videos are not.
     */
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

    /**
     * A background image first tries to reuse a full-canvas bottom layer of the same type.
     * optDouble returns NaN for missing fields, and NaN equals nothing, so a layer lacking any
     * frame value is not reused.
     */
    private void insertMediaLayer(String type, JSONObject asset, boolean background) {
        if (background && layers.length() > 0) {
            JSONObject bottom = layers.optJSONObject(0);
            if (bottom != null && type.equals(bottom.optString("type"))
                    && bottom.optDouble("x") == 0 && bottom.optDouble("y") == 0
                    && bottom.optDouble("width") == 100 && bottom.optDouble("height") == 100) {
                try {
                    JSONObject properties = NativeApi.object(bottom.opt("properties"));
                    // Template material is cleared before the new asset id is written, so the slot
                    // stops being a placeholder.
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
        // The limit applies only when a new layer is needed; reuse above bypasses it.
        if (layers.length() >= 16) {
            Toast.makeText(activity, "最多添加 16 个图层", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Records whether any image or video already exists; the loop stops at the first one.
            boolean visualPresent = false;
            for (int i = 0; i < layers.length(); i++) {
                JSONObject item = layers.optJSONObject(i);
                visualPresent = item != null && ("image".equals(item.optString("type"))
                        || "video".equals(item.optString("type")));
                if (visualPresent) break;
            }
            JSONObject layer = NativeSceneModel.layer(type, asset.optString("name", "image".equals(type) ? "图片" : "视频"));
            layer.put("properties", new JSONObject().put("assetId", asset.optString("id")).put("loop", true).put("muted", true));
            // The first visual video fills the canvas; later videos keep the default frame.
            if (!visualPresent && "video".equals(type)) layer.put("x", 0).put("y", 0).put("width", 100).put("height", 100);
            // New media goes below overlay layers; a background image is then moved to the
            // background position.
            int insertedAt = NativeSceneModel.insertBelowOverlays(layers, layer);
            int target = background ? NativeSceneModel.setMediaAsBackground(layers, insertedAt) : insertedAt;
            // Non-background media opens the layer list so the new layer is visible in it.
            layerStackOpen = !background;
            board.select(target);
            loadAssetPoster(asset);
            changed.run();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "素材暂时无法放入画布", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps insertion and resizing in one gesture so history records a single step, and the
     * finally block closes the gesture even on an early return.
     */
    private void addStickerLayer(JSONObject asset) {
        beginHistoryGesture();
        try {
            int previousCount = layers.length();
            insertMediaLayer("image", asset, false);
            // An unchanged count means nothing was inserted, because the limit was hit or
            // insertion failed, so there is nothing to resize.
            if (layers.length() == previousCount) return;
            int index = board.selectedIndex();
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) return;
            // A centred sticker frame in percent: 25 plus 50 plus 25 fills the width, starting 32
            // from the top with 28 height.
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

    /**
     * Picking and revealing the avatar is left to the host.
     */
    private void addOrRevealAvatar() {
        assets.chooseAvatar();
    }

    /**
     * Reuses an existing camera layer; a new one is inserted below overlays, within the 16-layer
     * limit.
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
            // Remembers the picture source replaced by the camera, for openCameraTool to restore.
            JSONObject previous = null;
            for (int i = 0; i < layers.length(); i++) {
                JSONObject candidate = layers.optJSONObject(i);
                if (candidate != null && candidate != existing && candidate.optBoolean("visible", true)) {
                    String type = candidate.optString("type");
                    // A visible avatar layer, or a visible video marked liveSource, qualifies; the
                    // loop does not stop, so the highest such layer is remembered.
                    if ("avatar".equals(type) || "video".equals(type)
                            && NativeApi.object(candidate.opt("properties")).optBoolean("liveSource", false)) previous = candidate;
                }
            }
            JSONObject props = NativeApi.object(existing.opt("properties"));
            props.put("previousSourceId", previous == null ? "" : previous.optString("id"));
            existing.put("properties", props);
            // Makes the camera layer the live source before selecting and running the change.
            NativeSceneModel.selectLiveSource(layers, existing);
            board.select(select);
            changed.run();
            // Without a live canvas an existing preview is started right away; on first use the
            // preview does not exist until changed runs syncCameraPreview.
            if (liveCanvas == null && cameraPreview != null) cameraPreview.start(true);
            Toast.makeText(activity, "摄像头已开启 · 再点左侧按钮可关闭", Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "摄像头暂时无法放入画布", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists picture sources: the first avatar layer, each video layer with a cached playable
     * asset, a local video picker and the camera, each with a check mark when it is the visible
     * live source.
     */
    void showLiveSourcePicker() {
        LinearLayout sheet = sheetContent("切换主播画面", "只切换主播画面；背景和其他图层保留");
        JSONObject avatar = null;
        for (int i = 0; i < layers.length(); i++) {
            JSONObject candidate = layers.optJSONObject(i);
            if (candidate != null && "avatar".equals(candidate.optString("type"))) { avatar = candidate; break; }
        }
        // The avatar entry needs an enabled avatar and, during a live session, a live canvas that
        // still allows choosing it; otherwise an explanatory line may appear instead.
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
            // Videos whose asset is not cached or has no url cannot be previewed and are left out.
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
        // During a live session an extra notice about avatar resources is shown.
        if (liveCanvas != null) {
            ui.space(sheet, 8);
            sheet.addView(ui.text("切换到视频不会关闭云端数字人资源；它仍会继续计直播分钟。", 13, 0xFF6F8078, false));
        }
        showSheet(sheet);
    }

    /**
     * True when the binding finds a target layer for this video.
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

    /**
     * Binds the avatar's original-voice video to the target layer found from the selection and
     * avatar id.
     */
    void previewDefaultAvatarVideo(JSONObject asset, boolean removeGreen, String avatarAssetId,
                                   Runnable onSaved) {
        // The asset must be a video with both an id and a url before anything changes.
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
        // Any running preview is stopped before the binding changes the layer it plays.
        stopAvatarVideoPreview();
        try {
            // Keying is on if requested or if the target layer already keys, defaulting to the
            // output setting; the last argument passes the requested flag on separately.
            int saved = NativeAvatarOriginalBinding.bind(layout,
                    targetLayer.optString("id"), asset, true,
                    removeGreen || NativeApi.object(targetLayer.opt("properties"))
                            .optBoolean("removeGreen", greenScreenOutput), removeGreen);
            // A negative index means the avatar changed since the target was found.
            if (saved < 0) {
                Toast.makeText(activity, "主播已变化，请重新开启跟随", Toast.LENGTH_SHORT).show();
                return;
            }
            loadAssetPoster(asset);
            avatarEnabled = true;
            layerStackOpen = false;
            board.select(saved);
            board.invalidate(); refreshLayerOverlay(); updatePreviewNote();
            // preserveComposition keeps normalizeCanvas from rearranging the bound layer, while
            // the change is still recorded as a normal step.
            preserveComposition = true;
            try { changed.run(); } finally { preserveComposition = false; }
            if (onSaved != null) onSaved.run();
            Toast.makeText(activity, "已跟随主播 · 播放视频原有台词", Toast.LENGTH_SHORT).show();
        } catch (JSONException ignored) {
            Toast.makeText(activity, "原声设置未完成，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A dry run on a deep copy, so the live layout is untouched whatever the result.
     */
    boolean canRestoreAvatarVoiceSource() {
        try { return clearOriginalSources(new JSONObject(layout.toString())); }
        catch (JSONException ignored) { return false; }
    }

    /**
     * Returns false when the layout has no layers array or when any migration or clear fails;
     * legacy video originals are migrated before any binding is cleared.
     */
    private boolean clearOriginalSources(JSONObject target) throws JSONException {
        JSONArray targetLayers = target.optJSONArray("layers");
        if (targetLayers == null) return false;
        List<String> originals = new ArrayList<>();
        for (int i = 0; i < targetLayers.length(); i++) {
            JSONObject candidate = targetLayers.optJSONObject(i);
            if (NativeAvatarOriginalBinding.isOriginal(candidate) && "video".equals(candidate.optString("type")))
                originals.add(candidate.optString("id"));
        }
        // Migration runs for all collected ids before the clearing pass below.
        for (String id : originals)
            if (NativeAvatarOriginalBinding.migrateLegacy(target, id) < 0) return false;
        for (int i = 0; i < targetLayers.length(); i++) {
            JSONObject candidate = targetLayers.optJSONObject(i);
            if (NativeAvatarOriginalBinding.isOriginal(candidate)) {
                // Clearing a binding may change visibility, so the previous visible flag is
                // written back afterwards.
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

    /**
     * The copy check runs first so a failure is reported before the real layout changes; when no
     * original voice is active there is nothing to restore and it returns true.
     */
    boolean restoreAvatarVoiceSource() {
        if (!canRestoreAvatarVoiceSource()) {
            Toast.makeText(activity, "原声设置资料不完整，请重新选择主播", Toast.LENGTH_SHORT).show();
            return false;
        }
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

    /**
     * Shows a first-frame preview with sound and keying switches; confirming switches the live
     * picture to this video.
     */
    private void previewVideoSource(JSONObject existing, JSONObject asset, JSONObject editLayer,
            boolean commitAudio, Runnable onCommitted, boolean commitGreen) {
        if (asset == null || asset.optString("url").isEmpty()) {
            Toast.makeText(activity, "视频素材尚未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        // The limit applies only when a new layer would be created.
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
        // Sound starts on for new videos, when commitAudio is set, or when the existing layer is
        // not muted.
        audio.setChecked(commitAudio
                || existing == null || !NativeApi.object(existing.opt("properties"))
                        .optBoolean("muted", true));
        panel.addView(audio);
        Switch green = new Switch(activity); green.setText("去绿幕，保留画布背景");
        // Keying defaults from the edited layer, else the output setting for a new video, else the
        // existing layer, unless commitGreen forces it on.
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
        // Confirmation stays disabled until the poster loads, so a video without a readable first
        // frame cannot be selected.
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE); confirm.setEnabled(false);
        // A poster arriving after the dialog closed, or a null bitmap, is ignored.
        assets.loadPoster(asset, bitmap -> {
            if (!dialog.isShowing() || bitmap == null) return;
            poster.setImageBitmap(bitmap);
            status.setText("视频首帧已就绪 · 切换后可在画布调整大小和位置");
            confirm.setEnabled(true);
        });
        // After 12 seconds without a poster the status tells the user to check the video.
        poster.postDelayed(() -> {
            if (dialog.isShowing() && !confirm.isEnabled())
                status.setText("首帧暂时无法加载，请取消后检查视频素材");
        }, 12_000);
    }

    /**
     * An avatar on the original-video binding has it cleared first; a negative clear result stops
     * the switch.
     */
    private void activateAvatarSource(JSONObject avatar) {
        try {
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

    /**
     * Shows a local video as the live picture, either in the given video layer or in a new one
     * that takes over the frame of the given avatar layer.
     */
    private boolean activateVideoSource(JSONObject sourceLayer, JSONObject asset, boolean withAudio,
            boolean removeGreen, JSONObject avatarLayer, boolean presetGreenChroma) {
        // sourceLayer and avatarLayer may come from older copies, so both are resolved by id in
        // the live array and the call fails when either has gone.
        try {
            JSONObject target = sourceLayer;
            JSONObject avatar = null;
            if (sourceLayer != null) {
                target = null;
                for (int index = 0; index < layers.length(); index++) {
                    JSONObject candidate = layers.optJSONObject(index);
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
            // Frame fields copied from the avatar so the video takes over its position, size,
            // rotation, opacity and lock.
            String[] frameKeys = {"x", "y", "width", "height", "rotation", "opacity", "locked"};
            // A new layer is needed when no source layer was given; it counts against the 16-layer
            // limit.
            if (target == null) {
                if (layers.length() >= 16) {
                    Toast.makeText(activity, "最多添加16个图层", Toast.LENGTH_SHORT).show();
                    return false;
                }
                target = NativeSceneModel.layer("video", asset.optString("name", "本地视频"));
                // A standalone video fills the canvas and goes below overlays.
                if (avatar == null) {
                    target.put("x", 0).put("y", 0).put("width", 100).put("height", 100);
                    NativeSceneModel.insertBelowOverlays(layers, target);
                } else {
                    // An avatar-based video takes the avatar's frame and is moved from the top
                    // into the avatar's index.
                    for (String key : frameKeys) {
                        if (avatar.has(key)) target.put(key, avatar.opt(key));
                    }
                    layers.put(target);
                    NativeSceneModel.move(layers, layers.length() - 1, avatarIndex);
                }
            }
            // When an existing layer gets a different asset, the frame is copied from the avatar
            // again.
            if (avatar != null && !asset.optString("id").equals(
                    NativeApi.object(target.opt("properties")).optString("assetId"))) {
                for (String key : frameKeys) {
                    if (avatar.has(key)) target.put(key, avatar.opt(key));
                }
            }
            JSONObject properties = NativeApi.object(target.opt("properties"));
            // The layer becomes a looping live source whose muted flag is the inverse of
            // withAudio.
            properties.put("assetId", asset.optString("id")).put("liveSource", true).put("loop", true)
                    .put("muted", !withAudio).put("removeGreen", removeGreen);
            // An avatar-based video takes the avatar's label text, a link to its layer, and its
            // fit and chroma settings where present.
            if (avatar != null) {
                JSONObject avatarProperties = NativeApi.object(avatar.opt("properties"));
                target.put("label", asset.optString("name", "数字人视频原声"));
                properties.put("avatarOriginalSource", true).put("sourceAvatarLayerId", avatar.optString("id"));
                String[] chromaKeys = {"fit", "chromaConfigured", "chromaColor", "chromaMode", "chromaTolerance"};
                for (String key : chromaKeys) {
                    if (avatarProperties.has(key)) properties.put(key, avatarProperties.opt(key));
                }
            }
            // Forces the standard green key with 50 tolerance, overriding values copied from the
            // avatar.
            if (presetGreenChroma) {
                properties.put("chromaConfigured", true).put("chromaColor", "#00FF00").put("chromaMode", "green")
                        .put("chromaTolerance", 50);
            }
            target.put("properties", properties);
            // Finds the target's index and the highest other image or video index in one pass.
            int lastMediaIndex = -1;
            int targetIndex = -1;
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
                NativeSceneModel.move(layers, targetIndex, lastMediaIndex);
            }
            // The target becomes the live source, its poster loads, and the list opens with the
            // target selected, found by identity after the moves.
            NativeSceneModel.selectLiveSource(layers, target);
            loadAssetPoster(asset);
            layerStackOpen = true;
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

    /**
     * Sheet version of the layer list: topmost first, numbered from the bottom, with hidden layers
     * marked.
     */
    private void showLayerSheet() {
        LinearLayout content = sheetContent("画布图层", "越靠后的图层越靠近观众");
        if (layers.length() == 0) {
            ui.entry(content, "还没有图层", "点击添加素材放入图片、视频或数字人", () -> dismissSheet(content));
        }
        for (int i = layers.length() - 1; i >= 0; i--) {
            JSONObject layer = layers.optJSONObject(i);
            if (layer == null) continue;
            String label = layer.optString("label", "图层");
            int layerIndex = i;
            // Example: with 5 layers the top row reads 5/5 and the bottom row 1/5.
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

    /**
     * Rebuilds the selection panel for index. An out-of-range index shows a placeholder; otherwise
     * controls depend on the layer type.
     */
    private void showSelection(int index) {
        // Selecting a layer closes the history panel; clearing the selection does not.
        if (index >= 0 && historyPanel != null) historyPanel.close();
        updatePreviewNote();
        // selectedTitle may still be attached to an earlier header row, and a view can have only
        // one parent, so it is detached before the rebuild.
        if (selectedTitle.getParent() instanceof ViewGroup) {
            ((ViewGroup) selectedTitle.getParent()).removeView(selectedTitle);
        }
        selectedActions.removeAllViews();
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

        // The layer object is captured once; all controls below change that object directly.
        final JSONObject layer = layers.optJSONObject(index);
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
        // Created with a no-op so the real listener can pass this view as the popup anchor.
        TextView more = sheetAction("更多", false, () -> {});
        more.setOnClickListener(ignored -> showSelectionMenu(more, index, layer));
        header.addView(more, new LinearLayout.LayoutParams(ui.d(56), ui.d(40)));
        gap(header, 6);
        header.addView(sheetAction("完成", true, this::hideSelectionSheet),
                new LinearLayout.LayoutParams(ui.d(56), ui.d(40)));
        selectedActions.addView(header);
        ui.space(selectedActions, 6);
        String type = layer.optString("type");
        // Every type except camera gets an opacity slider from 0 to 100.
        if (!"camera".equals(type)) {
            LinearLayout opacityRow = ui.row();
            opacityRow.setGravity(Gravity.CENTER_VERTICAL);
            opacityRow.addView(ui.text("透明度", 13, 0xFF1F2D27, false));
            SeekBar opacity = new SeekBar(activity);
            opacity.setMax(100);
            opacity.setProgress((int) layer.optDouble("opacity", 100));
            opacityRow.addView(opacity, new LinearLayout.LayoutParams(0, ui.d(42), 1));
            TextView value = ui.text(opacity.getProgress() + "%", 13, 0xFF1F2D27, true);
            opacityRow.addView(value);
            // Touch start and stop bracket one history step; dragging writes opacity and redraws
            // without running changed until release.
            opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onStartTrackingTouch(SeekBar seekBar) { beginHistoryGesture(); }
                // Changes not caused by the user, such as the initial setProgress, are ignored.
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

        // Each type gets its own actions; unknown types get a generic content editor.
        if ("camera".equals(type)) {
            selectedActions.addView(sheetAction("摄像头设置", true,
                    () -> showCameraSettings(layer)));
        } else if ("clock".equals(type)) {
            selectedActions.addView(ui.text("时钟样式", 13, 0xFF6F8078, true));
            ui.space(selectedActions, 6);
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            String current = properties.optString("style", "analog");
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
                    // Tiles fill a 2 by 4 grid row by row; example: row 1, column 2 is style index
                    // 6.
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
            // A presenter placeholder offers only choosing the real avatar.
            if ("presenter".equals(NativeTemplateDraft.materialRole(layout, layer))) {
                row.addView(sheetAction("选择实际主播", true, assets::chooseAvatar),
                        new LinearLayout.LayoutParams(-1, ui.d(44)));
                selectedActions.addView(row);
                // The panel is built but hidden; the selection bar shows instead and its edit
                // button opens this panel.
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
            // Stretches the image to full canvas and moves it to the bottom; a negative result
            // means it could not be done and nothing changes.
            row.addView(sheetAction("铺满画布", false, () -> {
                        try {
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
        // As for presenters, the panel stays hidden until the edit button.
        hideSelectionSheet();
    }

    /**
     * The camera settings entry appears only for camera layers; rename, reset and delete apply to
     * all.
     */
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
     * True when an avatar layer exists, when a draft presenter slot exists, or when there is room
     * for a new layer.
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
            // Works on a deep copy, so the real layout does not change.
            JSONObject candidate = new JSONObject(layout.toString());
            if (!clearOriginalForAvatarChoice(candidate, avatarId)) return false;
            return NativeCanvasAvatarChoice.bindLayer(
                    candidate, board.selectedIndex(), avatarId, displayName) >= 0;
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Clears the old avatar's original-voice binding if needed, then binds the new avatar into the
     * selected or matching layer, selecting it as a system change.
     */
    boolean showSelectedAvatar(String avatarId, String avatarName) {
        stopAvatarVideoPreview();
        try {
            // Clearing runs before binding so a failure stops before the layout changes.
            if (!clearOriginalForAvatarChoice(layout, avatarId)) {
                Toast.makeText(activity, "旧主播的原声设置未能恢复，请先关闭跟随",
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // A negative index means no layer could take the avatar.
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
            // Rebases history and skips normalization, as other automatic avatar updates do.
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

    /**
     * Finds the previous avatar and clears its original-voice binding when a different avatar is
     * requested. Returns false only when the scene has no layers array or the clear fails.
     */
    private boolean clearOriginalForAvatarChoice(
            JSONObject scene, String requestedAvatarId) throws JSONException {
        JSONArray sceneLayers = scene.optJSONArray("layers");
        if (sceneLayers == null) return false;
        // Uses the board's selection index even on a copy, because the deep copy keeps the same
        // layer order.
        JSONObject previous = sceneLayers.optJSONObject(board.selectedIndex());
        // If the selection is not an avatar layer, the first avatar layer by index is used.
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
        // Choosing the same avatar again keeps its binding.
        if (previous != null && NativeAvatarOriginalBinding.isOriginal(previous)
                && !requestedAvatarId.equals(
                        NativeApi.object(previous.opt("properties")).optString("avatarId"))) {
            return NativeAvatarOriginalBinding.clear(
                    scene, previous.optString("id")) >= 0;
        }
        return true;
    }

    /**
     * Style tile with a live clock face and label; selection changes the fill, border and a check
     * mark.
     */
    private View clockStyleTile(String style, String label, boolean selected, Runnable action) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
        GradientDrawable background = new GradientDrawable();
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

    /**
     * Selects the layer again at index before changed runs.
     */
    private void setClockStyle(int index, JSONObject layer, String style) {
        try {
            JSONObject properties = NativeApi.object(layer.opt("properties"));
            properties.put("style", style);
            layer.put("properties", properties);
            board.select(index);
            changed.run();
        } catch (JSONException ignored) {}
    }

    /**
     * Text button; active ones use the accent colour and a tinted background.
     */
    private TextView sheetAction(String label, boolean active, Runnable action) {
        TextView item = ui.text(label, 13, active ? 0xff1a8f60 : 0xff1f2d27, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(ui.d(40));
        item.setPadding(ui.d(8), ui.d(6), ui.d(8), ui.d(6));
        item.setBackground(ui.interactiveSurface(active ? 0xffdff7ea : 0xfff2f7f3, 14,
                0x221a8f60));
        item.setOnClickListener(v -> action.run());
        item.setFocusable(true);
        item.setContentDescription(label);
        return item;
    }

    /**
     * A blank name is ignored; otherwise the label, the panel title and the overlay update before
     * the change runs.
     */
    private void renameLayer(JSONObject layer) {
        EditText input = new EditText(activity);
        input.setTypeface(NativeFonts.utility(false));
        input.setSingleLine(true);
        input.setText(layer.optString("label"));
        new AlertDialog.Builder(activity).setTitle("图层名称").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
                    String value = input.getText().toString().trim();
                    if (value.isEmpty()) {
                        return;
                    }
                    try {
                        layer.put("label", value);
                    } catch (JSONException ignored) {
                    }
                    selectedTitle.setText(value);
                    refreshLayerOverlay();
                    changed.run();
                }).show();
    }

    /**
     * Default frame values come from a fresh layer of the same type and label; properties,
     * visibility and lock stay as they are.
     */
    private void resetLayer(int position, JSONObject layer) {
        try {
            JSONObject base = NativeSceneModel.layer(layer.optString("type"),
                    layer.optString("label"));
            for (String key : new String[]{"x", "y", "width", "height", "opacity",
                    "rotation"}) {
                layer.put(key, base.opt(key));
            }
            board.select(position);
            changed.run();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Runs the change only when NativeSceneModel.move reports that the layer moved, then selects
     * its new index.
     */
    private void move(int from, int to) {
        if (NativeSceneModel.move(layers, from, to)) {
            board.select(to);
            board.invalidate();
            changed.run();
        }
    }

    /**
     * A false result from nudge means the layer is already at the edge and only a toast is shown.
     */
    private void nudge(JSONObject layer, double dx, double dy) {
        try {
            if (NativeSceneModel.nudge(layer, dx, dy)) {
                board.invalidate();
                changed.run();
            } else {
                Toast.makeText(activity, "已到可移动范围边缘", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Routes by kind: text and logo open the text sheet, commerce products the product picker,
     * template slots the host pickers, camera its settings, avatars the chroma dialog, media the
     * replace flow, anything else a simple dialog.
     */
    private void editLayer(JSONObject layer) {
        if ("text".equals(layer.optString("type"))
                || "logo".equals(layer.optString("type"))) {
            editTextLayer(layer);
            return;
        }
        LinearLayout panel = ui.column();
        panel.setPadding(ui.d(20), ui.d(8), ui.d(20), 0);
        JSONObject props = NativeApi.object(layer.opt("properties"));
        String type = layer.optString("type");
        // The role comes from template-draft data, so placeholder slots are routed to host pickers
        // before type checks.
        String role = NativeTemplateDraft.materialRole(layout, layer);
        if ("product".equals(type) && "commerce_product".equals(props.optString("role"))) {
            showProductImages(layer);
            return;
        }
        if ("presenter".equals(role)) {
            assets.chooseAvatar();
            return;
        }
        if ("product".equals(role)) {
            assets.chooseTemplateProducts();
            return;
        }
        if ("camera".equals(type)) {
            showCameraSettings(layer);
            return;
        }
        // Chroma choices live in local arrays and are written to the layer only when saved; cancel
        // leaves the layer unchanged.
        if ("avatar".equals(type)) {
            LinearLayout chromaPanel = ui.column();
            chromaPanel.setPadding(ui.d(18), ui.d(8), ui.d(18), ui.d(8));
            Switch keying = new Switch(activity);
            keying.setText("滤色去背景");
            keying.setChecked(props.optBoolean("removeGreen", false));
            chromaPanel.addView(keying);
            ui.space(chromaPanel, 12);
            TextView advice = ui.text("默认绿色；不同光线下可智能识别或手动微调。", 12,
                    0xff6f8078, false);
            chromaPanel.addView(advice);
            ui.space(chromaPanel, 10);
            String[] names = {"绿色", "深绿", "蓝色", "黑色"};
            String[] colors = {"#00FF00", "#008C42", "#005BFF", "#000000"};
            String[] modes = {"green", "green", "blue", "black"};
            final String[] selectedColor = {props.optString("chromaColor", "#00FF00")};
            final String[] selectedMode = {props.optString("chromaMode", "green")};
            // Tolerance read from properties is clamped to 0 through 100 before the slider uses
            // it.
            final int[] initialTolerance = new int[]{Math.max(0, Math.min(100,
                    props.optInt("chromaTolerance", 50)))};
            LinearLayout colorRow = ui.row();
            TextView[] swatches = new TextView[names.length];
            Runnable[] refresh = new Runnable[1];
            // A swatch is active only when both mode and colour match; example: dark green has
            // mode green and colour "#008C42", so green mode with "#00FF00" lights the first
            // swatch instead.
            refresh[0] = () -> {
                for (int index = 0; index < swatches.length; index++) {
                    boolean active = modes[index].equals(selectedMode[0])
                            && colors[index].equalsIgnoreCase(selectedColor[0]);
                    swatches[index].setBackground(ui.interactiveSurface(
                            active ? 0xffdff7ea : 0xffffffff, 16, 0x221a8f60));
                    swatches[index].setTextColor(active ? 0xff1a8f60 : 0xff1f2d27);
                }
            };
            TextView status = advice;
            for (int index = 0; index < names.length; index++) {
                int choice = index;
                swatches[index] = ui.text(names[index], 13, 0xff1f2d27, true);
                swatches[index].setGravity(Gravity.CENTER);
                swatches[index].setMinHeight(ui.d(42));
                // Choosing a swatch also turns keying on and refreshes the highlight.
                swatches[index].setOnClickListener(view -> {
                    selectedColor[0] = colors[choice];
                    selectedMode[0] = modes[choice];
                    keying.setChecked(true);
                    status.setText("已选择" + names[choice] + "，可调整容差改善边缘。 ");
                    refresh[0].run();
                });
                if (index > 0) {
                    gap(colorRow, 6);
                }
                colorRow.addView(swatches[index], new LinearLayout.LayoutParams(0,
                        ui.d(42), 1));
            }
            chromaPanel.addView(colorRow);
            refresh[0].run();
            ui.space(chromaPanel, 10);
            SeekBar tolerance = new SeekBar(activity);
            tolerance.setMax(100);
            tolerance.setProgress(initialTolerance[0]);
            LinearLayout toleranceRow = ui.row();
            toleranceRow.setGravity(Gravity.CENTER_VERTICAL);
            toleranceRow.addView(ui.text("容差", 13, 0xff1f2d27, true));
            toleranceRow.addView(tolerance, new LinearLayout.LayoutParams(0,
                    ui.d(42), 1));
            TextView toleranceLabel = ui.text(initialTolerance[0] + "%", 13,
                    0xff1f2d27, true);
            toleranceRow.addView(toleranceLabel);
            tolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value,
                                              boolean fromUser) {
                    toleranceLabel.setText(value + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            chromaPanel.addView(toleranceRow);
            ui.space(chromaPanel, 8);
            chromaPanel.addView(sheetAction("智能识别背景色", false, () -> {
                // Detection samples the avatar on the board; when nothing is found the current
                // choices stay as they are.
                NativeChromaKey.Detection detection = board.detectAvatarBackground();
                if (!detection.found()) {
                    status.setText("暂时无法可靠识别，请选颜色并手动调整容差。");
                    return;
                }
                selectedMode[0] = detection.mode;
                // The detected colour is stored as six hex digits so it matches the swatch format.
                selectedColor[0] = String.format(Locale.US, "#%06X",
                        detection.color);
                tolerance.setProgress(detection.tolerance);
                keying.setChecked(true);
                String label = "black".equals(detection.mode) ? "黑色" : "blue".equals(
                        detection.mode) ? "蓝色" : "绿色";
                status.setText("已识别" + label + "背景（置信度 " + detection.confidence
                        + "%），可继续微调容差。");
                refresh[0].run();
            }));
            ui.space(chromaPanel, 8);
            TextView note = ui.text("黑幕可能与头发、深色衣服接近；容差过高会误抠人物。",
                    12, 0xff6f8078, false);
            chromaPanel.addView(note);
            new AlertDialog.Builder(activity).setTitle("数字人 · 滤色")
                    .setView(chromaPanel).setNegativeButton("取消", null)
                    .setPositiveButton("保存", (d, w) -> {
                        try {
                            // Saving sets chromaConfigured, which stops automatic poster detection
                            // and green-screen output from changing these settings later.
                            props.put("removeGreen", keying.isChecked())
                                    .put("chromaMode", selectedMode[0])
                                    .put("chromaColor", selectedColor[0])
                                    .put("chromaTolerance", tolerance.getProgress())
                                    .put("chromaConfigured", true);
                            layer.put("properties", props);
                            board.invalidate();
                            changed.run();
                        } catch (JSONException ignored) {
                        }
                    }).show();
            return;
        }
        if ("image".equals(type) || "video".equals(type)) {
            // Replacing media clears template material, points the layer at the chosen asset and
            // renames it, and loads its poster.
            Runnable replace = () -> assets.chooseMedia(type, chosen -> {
                try {
                    NativeTemplateDraft.clearMaterial(layer);
                    props.put("assetId", chosen.optString("id"));
                    layer.put("label", chosen.optString("name"));
                    layer.put("properties", props);
                    selectedTitle.setText(chosen.optString("name"));
                    loadAssetPoster(chosen);
                    changed.run();
                } catch (JSONException ignored) {
                }
            });
            // Images go straight to the picker; videos first get loop and sound settings.
            if ("image".equals(type)) {
                replace.run();
                return;
            }
            LinearLayout videoPanel = ui.column();
            videoPanel.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
            Switch loop = new Switch(activity);
            Switch audio = new Switch(activity);
            loop.setText("播完自动循环");
            loop.setChecked(props.optBoolean("loop", true));
            audio.setText("播放视频原音");
            // The sound switch shows the inverse of muted, which defaults to true.
            audio.setChecked(!props.optBoolean("muted", true));
            videoPanel.addView(loop);
            videoPanel.addView(audio);
            ui.action(videoPanel, "更换视频素材", false, replace);
            new AlertDialog.Builder(activity).setTitle("视频播放设置").setView(videoPanel)
                    .setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
                        try {
                            props.put("loop", loop.isChecked());
                            props.put("muted", !audio.isChecked());
                            layer.put("properties", props);
                            changed.run();
                        } catch (JSONException ignored) {
                        }
                    }).show();
            return;
        }
        // Other layer types get a plain dialog; Done still redraws and runs the change.
        String currentText;
        EditText textInput = null;
        if ("text".equals(type) || "logo".equals(type)) {
            currentText = props.optString("text");
            textInput = ui.field(panel, "显示文字", currentText, true);
        } else {
            panel.addView(ui.text("开播时显示实时内容；你可以调整这个图层的位置和大小。", 14,
                    0xff6f8078, false));
        }
        EditText finalInput = textInput;
        new AlertDialog.Builder(activity).setTitle(layer.optString("label")).setView(panel)
                .setNegativeButton("取消", null).setPositiveButton("完成", (d, w) -> {
                    if (finalInput != null) {
                        try {
                            props.put("text", finalInput.getText().toString());
                            layer.put("properties", props);
                        } catch (JSONException ignored) {
                        }
                    }
                    board.invalidate();
                    changed.run();
                }).show();
    }

    /**
     * Edits a deep copy so preview and style changes do not touch the layer until Done copies the
     * properties back; closing the sheet leaves the layer unchanged.
     */
    private void editTextLayer(JSONObject layer) {
        JSONObject working;
        try {
            working = new JSONObject(layer.toString());
        } catch (JSONException ignored) {
            return;
        }
        // props belongs to the copy; the preview reads it through the copy.
        JSONObject props = NativeApi.object(working.opt("properties"));
        try {
            // Without a stored base width, the current layer width, default 84, is saved as the
            // base.
            if (!props.has("textBaseWidth")) {
                props.put("textBaseWidth", layer.optDouble("width", 84));
            }
            working.put("properties", props);
        } catch (JSONException ignored) {
        }
        LinearLayout panel = sheetContent("编辑文字", "透明底不遮挡画面 · 拖动位置，双指缩放");
        NativeTextOverlay preview = new NativeTextOverlay(activity, working,
                ui.d(320));
        FrameLayout previewFrame = new FrameLayout(activity);
        previewFrame.setBackground(ui.surface(0xffdff7ea, 18));
        previewFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(previewFrame, new LinearLayout.LayoutParams(-1, ui.d(60)));
        ui.space(panel, 10);
        EditText input = ui.field(panel, "显示文字", props.optString("text"), true);
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setHint("输入你想展示的内容");
        // Commerce text is capped at 160 characters, other text at 2048.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                "commerce_text".equals(props.optString("role")) ? 160 : 2048)});
        String[] labels = {"透明文字", "轻底条", "价格强调"};
        String[] values = {"plain", "strip", "price"};
        TextView[] presets = new TextView[3];
        TextView size = ui.text("", 16, 0xff1f2d27, true);
        String[] palette = {"#FFFFFF", "#1E2729", "#FFE3A3", "#ED735F"};
        String[] colorLabels = {"白色", "深色", "暖黄", "珊瑚"};
        TextView[] colors = new TextView[4];
        // Holder array because the buttons below are built before the real sync runnable exists;
        // it is replaced before the first call.
        Runnable[] sync = {() -> {
        }};
        LinearLayout presetRow = ui.row();
        for (int index = 0; index < 3; index++) {
            int item = index;
            presets[index] = ui.button(labels[index], false, () -> {
                try {
                    NativeTextStyle.preset(props, values[item]);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            });
            presets[index].setTextSize(13);
            if (index > 0) {
                gap(presetRow, 6);
            }
            presetRow.addView(presets[index], new LinearLayout.LayoutParams(0,
                    ui.d(44), 1));
        }
        panel.addView(presetRow);
        ui.space(panel, 12);
        LinearLayout sizeRow = ui.row();
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        sizeRow.addView(ui.text("字号", 14, 0xff1f2d27, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        sizeRow.addView(ui.button("－", false, () -> {
            try {
                NativeTextStyle style = new NativeTextStyle(props);
                // Font size moves in steps of 2 between 14 and 64; example: 15 becomes 14, not 13.
                props.put("fontSize", Math.max(14, style.fontSize - 2));
            } catch (JSONException ignored) {
            }
            sync[0].run();
        }), new LinearLayout.LayoutParams(ui.d(44), ui.d(42)));
        size.setGravity(Gravity.CENTER);
        sizeRow.addView(size, new LinearLayout.LayoutParams(ui.d(50), -2));
        sizeRow.addView(ui.button("＋", false, () -> {
            try {
                NativeTextStyle style = new NativeTextStyle(props);
                props.put("fontSize", Math.min(64, style.fontSize + 2));
            } catch (JSONException ignored) {
            }
            sync[0].run();
        }), new LinearLayout.LayoutParams(ui.d(44), ui.d(42)));
        panel.addView(sizeRow);
        ui.space(panel, 10);
        LinearLayout swatches = ui.row();
        for (int index = 0; index < 4; index++) {
            int item = index;
            colors[index] = ui.button(colorLabels[index], false, () -> {
                try {
                    props.put("textColor", palette[item]);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            });
            colors[index].setTextSize(13);
            if (index > 0) {
                gap(swatches, 6);
            }
            swatches.addView(colors[index], new LinearLayout.LayoutParams(0,
                    ui.d(42), 1));
        }
        panel.addView(swatches);
        ui.space(panel, 8);
        LinearLayout backdrop = ui.column();
        backdrop.setVisibility(View.GONE);
        TextView opacityLabel = ui.text("", 13, 0xff6f8078, false);
        backdrop.addView(opacityLabel);
        SeekBar opacity = new SeekBar(activity);
        // Backing opacity runs from 0, transparent, to 80.
        opacity.setMax(80);
        backdrop.addView(opacity, new LinearLayout.LayoutParams(-1, ui.d(36)));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                // Only user drags write opacity; the setProgress inside sync is ignored.
                if (!user) {
                    return;
                }
                try {
                    props.put("backgroundOpacity", value);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ui.action(panel, "底板透明设置", false, () ->
                backdrop.setVisibility(backdrop.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE));
        panel.addView(backdrop);
        // Re-reads the style from props to mark the active preset, colour, size and opacity, then
        // redraws the preview.
        sync[0] = () -> {
            NativeTextStyle style = new NativeTextStyle(props);
            for (int index = 0; index < presets.length; index++) {
                boolean selected = values[index].equals(style.preset);
                presets[index].setBackground(ui.interactiveSurface(selected
                        ? 0xffdff7ea : 0xfff2f7f3, 18, 0x221a8f60));
                presets[index].setTextColor(selected ? 0xff1a8f60 : 0xff1f2d27);
                presets[index].setSelected(selected);
            }
            for (int index = 0; index < colors.length; index++) {
                boolean selected = NativeTextStyle.parseColor(palette[index], 0)
                        == style.color;
                colors[index].setText((selected ? "✓ " : "") + colorLabels[index]);
            }
            size.setText(String.valueOf(Math.round(style.fontSize)));
            opacityLabel.setText("底板不透明度 " + style.backgroundOpacity + "% · 0% 为透明底");
            opacity.setProgress(style.backgroundOpacity);
            preview.invalidate();
        };
        // Each keystroke goes into props so the preview updates live.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    props.put("text", s.toString());
                } catch (JSONException ignored) {
                }
                preview.invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Copies the edited properties back to the original layer and marks AI template text as
        // manually edited.
        panel.addView(ui.button("完成", true, () -> {
            try {
                props.put("text", input.getText().toString());
                layer.put("properties", props);
                markAiLabelEdited(layer);
                // With a laid-out board, the height is recomputed from the text's rendered height.
                if (board.getWidth() > 0 && board.getHeight() > 0) {
                    float normalizedWidth = (float) layer.optDouble("width", 84);
                    // Example: a 1080 px board and width 84 give 907.2 px; a 192 px text height on
                    // a 1920 px board becomes 10 percent.
                    float pixelWidth = board.getWidth() * normalizedWidth / 100f;
                    float requiredHeight = new NativeTextRenderer(board.getContext())
                            .requiredHeight(props.optString("text"), props, pixelWidth,
                                    board.getWidth(), normalizedWidth);
                    // Height is clamped to 4 through 100 percent before NativeSceneModel.fit
                    // adjusts the frame.
                    layer.put("height", Math.max(4, Math.min(100,
                            requiredHeight / board.getHeight() * 100f)));
                    NativeSceneModel.fit(layer);
                }
                dismissSheet(panel);
                board.invalidate();
                changed.run();
            } catch (JSONException ignored) {
            }
        }));
        sync[0].run();
        showSheet(panel);
    }

    private void markAiLabelEdited(JSONObject item) {
        JSONObject p = item.optJSONObject("properties");
        // Only properties already stored as a JSONObject under "templateSlot" "ai" get the manual
        // flag.
        if (p != null && "ai".equals(p.optString("templateSlot"))) try { p.put("manual", true); } catch (JSONException ignored) { }
    }

    /**
     * Templates are recoloured with the parsed colour, with a fixed fallback if parsing fails;
     * other layouts store the hex as the background.
     */
    private void chooseBackground() {
        String[] names = {"夜色", "奶油白", "柔紫", "薄荷绿", "绿幕"};
        String[] hex = {"#101713", "#F3F6EF", "#E8DFF7", "#DCEFEA", "#00FF00"};
        new AlertDialog.Builder(activity).setTitle("背景颜色").setItems(names, (dialog, index) -> {
            try {
                if (NativeCommerceTemplate.isTemplate(layout)) NativeCommerceTemplate.recolor(layout, NativeTextStyle.parseColor(hex[index], 0xFF1F2D27));
                else layout.put("background", hex[index]);
            } catch (JSONException ignored) { }
            board.invalidate();
            changed.run();
        }).show();
    }

    private LinearLayout sheetContent(String title, String message) {
        LinearLayout content = ui.column();
        content.setPadding(ui.d(20), ui.d(18), ui.d(20), ui.d(22));
        content.setBackground(ui.surface(0xFFFFFFFF, 24));
        // The grip is tagged so showSheet can attach drag-to-dismiss and showVoiceSheet can hide
        // it.
        ui.sheetHandle(content).setTag("sheet-grip");
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = ui.text(title, 20, 0xFF1F2D27, true);
        head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.text("关闭", 14, 0xFF1A8F60, true);
        close.setGravity(Gravity.CENTER);
        close.setMinHeight(ui.d(44));
        close.setPadding(ui.d(12), 0, ui.d(4), 0);
        close.setContentDescription("关闭" + title);
        close.setOnClickListener(ignored -> dismissSheet(content));
        head.addView(close);
        content.addView(head);
        ui.space(content, 4);
        content.addView(ui.text(message, 13, 0xFF6F8078, false));
        ui.space(content, 16);
        return content;
    }

    /**
     * Only one sheet shows at a time; the previous one is dismissed and the content detached from
     * any old parent before being wrapped in a scroll view.
     */
    private void showSheet(LinearLayout content) {
        if (historyPanel != null) historyPanel.close();
        if (sheet != null && sheet.isShowing()) sheet.dismiss();
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        sheet = new Dialog(activity);
        sheetBody = content;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        sheet.setContentView(scrollView);
        Motion.sheet(sheet);
        View grip = content.findViewWithTag("sheet-grip");
        // Drag to dismiss works only for content that has the tagged grip.
        if (grip != null) Motion.dragToDismiss(grip, scrollView, sheet::dismiss);
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.22f;
            window.setAttributes(attributes);
        }
        sheet.show();
        // Width and wrap-content height are applied again after show so the window keeps them.
        if (window != null) window.setLayout(-1, -2);
    }

    /**
     * Closes the sheet only when expected is still its content.
     */
    private void dismissSheet(LinearLayout expected) {
        if (sheetBody == expected && sheet != null && sheet.isShowing()) sheet.dismiss();
    }

    /**
     * Host hooks for pickers, loaders and voice UI; most default to doing nothing, so a host
     * implements only what it needs.
     */
    interface AssetActions {
        void chooseMedia(String slot, Consumer<JSONObject> callback);
        void chooseAvatar();
        default void previewAvatar() { }
        void loadPoster(JSONObject media, Consumer<Bitmap> callback);
        default void renderDefaultVoiceTab(LinearLayout panel, Dialog dialog) { }
        default void openFeaturedVoices() { }
        default void openVoiceSettings() { }
        default void openScript() { }
        default void openRemote() { }
        default void openInteraction() { }
        default void stopVoicePreview() { }
        default void commerceTemplate() { }
        default void chooseTemplateProducts() { }
        /**
         * The callback returns whether the chosen image was placed, which is selectProductImage's
         * result.
         */
        default void chooseProductImage(boolean ai, BiFunction<JSONObject, Boolean, Boolean> callback) { }
        default boolean openLiveClearScreen() { return false; }
        default void onVoiceSettingsChanged(Runnable completed) { }
        default void renderVoiceTab(boolean refresh, LinearLayout panel, Dialog dialog) { }
        /**
         * The default reports failure at once and never calls onReady.
         */
        default void saveVoiceSourceBeforeStart(Runnable onReady, Consumer<String> onError) {
            onError.accept("暂时无法保存画布，请重新打开直播间后再试。");
        }
        /**
         * The default clears and hides the extras area and falls back to the three-argument
         * render.
         */
        default void renderVoiceTab(boolean embedded, LinearLayout body, Dialog dialog,
                                    LinearLayout mainTabs) {
            mainTabs.removeAllViews();
            mainTabs.setVisibility(View.GONE);
            renderVoiceTab(embedded, body, dialog);
        }
    }
}
