/*
 * Shows a bottom-sheet dialog for picking an avatar, with two tabs: a featured catalog (index 0)
 * and the workspace's own avatars (index 1). Each tab's list is fetched through `NativeApi` and
 * laid out as two-column cards, and each card's cover is keyed on a background executor. Tapping a
 * playable card swaps the list for a preview page, where an `ExoPlayer` plays the motion video
 * into a chroma video view and a button hands the choice to `Actions.select`. Per-tab load tickets
 * and a single `previewTicket` let stale async callbacks recognise themselves and return. The host
 * constructs the picker, calls `show()`, may call `pause`/`resume`, and dismissal releases the
 * player, stops the executor and sets `closed`.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** 选人抽屉与整页动作视频预览。 */
final class NativeCanvasAvatarPicker {
    /**
     * Host callbacks: `current()` gates every async result through `showing()`; `select` receives
     * `dialog::dismiss` as its done callback and a consumer for a failure message; `add` and
     * `expired` are called only after this dialog has been dismissed.
     */
    interface Actions {
        boolean current();
        void select(JSONObject avatar, boolean catalog, Runnable done, Consumer<String> failed);
        void add();
        void expired();
    }

    private final Activity activity;
    private final NativeUi ui;
    private final NativeApi api;
    private final String workspace;
    private final String currentId;
    private final Supplier<View> backdrop;
    private final Actions actions;
    private final Dialog dialog;
    private final LinearLayout sheet;
    private final TextView heading;
    private final TextView back;
    private final LinearLayout listing;
    private final LinearLayout currentStrip;
    private final TextView currentName;
    private final LinearLayout filters;
    private final ScrollView scroll;
    private final LinearLayout cards;
    private final LinearLayout preview;
    /**
     * Parallel per-tab state, where index 0 is the featured catalog and index 1 the owned list; a
     * failed load leaves the previous rows in place and only sets `errors`.
     */
    private final JSONArray[] rows = {new JSONArray(), new JSONArray()};
    private final boolean[] loaded = {false, false};
    private final String[] errors = {"", ""};
    /**
     * Bumped on every load of a tab so that only the response of the latest request for that tab
     * is applied.
     */
    private final int[] loadTickets = {0, 0};
    /**
     * Scroll offset of the shared ScrollView saved per tab when switching tabs or opening a
     * preview, and restored afterwards.
     */
    private final int[] scrollPositions = {0, 0};
    /**
     * Cover cache keyed by `key()`, so catalog and owned avatars with the same id never share an
     * entry; cleared on dismiss.
     */
    private final Map<String, Bitmap> covers = new HashMap<>();
    /**
     * Edge-detection result stored beside each cached cover under the same key.
     */
    private final Map<String, NativeChromaKey.Detection> coverKeys = new HashMap<>();
    /**
     * One worker thread for pixel work on covers and captured frames, keeping it off the main
     * thread; it is shut down on dismiss.
     */
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler for posting results back and for the preview's timers; `releasePreview`
     * clears every pending message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int activeTab;
    private String gender = "";
    private boolean closed;
    private boolean previewing;
    /**
     * True between tapping the use button and the host's failure callback; while set, back
     * dismisses the dialog instead of returning to the list.
     */
    private boolean choosing;
    private boolean ready;
    private boolean audioKnown;
    private boolean hasAudio;
    private boolean muted;
    private boolean dragging;
    private boolean backgroundChecked;
    private boolean backgroundVisible = true;
    /**
     * Preview generation number; `releasePreview` increments it, and `current(ticket)` rejects
     * callbacks captured under an older value.
     */
    private int previewTicket;
    /**
     * Width-to-height ratio of the playing video; it defaults to 9:16 and is handed to background
     * detection as a snapshot.
     */
    private float previewAspect = 9f / 16f;
    private ExoPlayer player;
    private NativeChromaVideoView video;
    private FrameLayout stage;
    private TextView status;
    private TextView playback;
    private TextView sound;
    private TextView audioInfo;
    private TextView time;
    private SeekBar progress;
    private Runnable ticker;
    private TextView use;
    private TextView featuredTab;
    private TextView mineTab;
    private JSONObject currentAvatar;

    /**
     * Builds the whole view tree once: a header row, then a page that stacks the list and the
     * preview, only one of which is visible at a time. After dismissal, `closed` stays true and
     * the executor is shut down, so `render` and all callbacks become no-ops.
     */
    NativeCanvasAvatarPicker(Activity activity, NativeUi ui, NativeApi api, String workspace,
            String currentId, Supplier<View> backdrop, Actions actions) {
        this.activity = activity; this.ui = ui; this.api = api; this.workspace = workspace;
        this.currentId = currentId; this.backdrop = backdrop; this.actions = actions;
        // Routes the hardware back press to `goBack`, so back on the preview page returns to the
        // list rather than closing.
        dialog = new Dialog(activity) { @Override public void onBackPressed() { goBack(); } };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        sheet = ui.column(); sheet.setBackgroundColor(-1);
        sheet.setPadding(ui.d(18), ui.d(8), ui.d(18), ui.d(12));
        LinearLayout head = ui.row();
        back = ui.button("‹ 返回", false, this::goBack); back.setTextSize(14); back.setPadding(0, 0, ui.d(10), 0); back.setMinHeight(ui.d(44)); back.setVisibility(View.GONE);
        head.addView(back, new LinearLayout.LayoutParams(-2, ui.d(44)));
        heading = ui.text("选择数字人", 20, -14734041, true);
        head.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = ui.button("关闭", false, dialog::dismiss); close.setBackgroundColor(0); close.setTextSize(14); close.setMinHeight(ui.d(44)); close.setPadding(ui.d(10), 0, 0, 0);
        head.addView(close, new LinearLayout.LayoutParams(-2, ui.d(44)));
        sheet.addView(head);
        // Weight 1 with zero height lets the page take whatever the header leaves inside the
        // sheet's fixed height.
        FrameLayout page = new FrameLayout(activity); sheet.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        listing = ui.column(); page.addView(listing, new FrameLayout.LayoutParams(-1, -1));
        currentStrip = ui.row(); currentStrip.setPadding(ui.d(12), ui.d(9), ui.d(12), ui.d(9));
        currentStrip.setBackground(ui.surface(-1180942, 14));
        // Placeholder text; it is replaced once the owned tab loads and is searched for
        // `currentId`.
        currentName = ui.text(currentId.isEmpty() ? "尚未选择主播" : "当前使用 · 正在读取…", 13, -14734041, true);
        currentName.setMaxLines(1); currentName.setEllipsize(TextUtils.TruncateAt.END); currentStrip.addView(currentName, new LinearLayout.LayoutParams(-1, -2));
        listing.addView(currentStrip, new LinearLayout.LayoutParams(-1, -2)); ui.space(listing, 10);
        LinearLayout tabs = ui.row(); tabs.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3)); tabs.setBackground(ui.surface(-854029, 18));
        featuredTab = ui.button("热门主播", false, () -> switchTab(0)); mineTab = ui.button("我的主播", false, () -> switchTab(1));
        for (TextView tab : new TextView[]{featuredTab, mineTab}) { tab.setTextSize(14); tab.setMinHeight(ui.d(42)); tab.setPadding(ui.d(8), 0, ui.d(8), 0); tabs.addView(tab, new LinearLayout.LayoutParams(0, ui.d(42), 1)); }
        listing.addView(tabs);
        filters = ui.row(); filters.setPadding(0, ui.d(9), 0, ui.d(7)); listing.addView(filters);
        // A single ScrollView serves both tabs, which is why scroll offsets are saved per tab.
        scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.setClipToPadding(false); scroll.setPadding(0, 0, 0, ui.d(12));
        cards = ui.column(); scroll.addView(cards); listing.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        preview = ui.column(); preview.setVisibility(View.GONE); page.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        // Dismissal is the single teardown path: it marks the picker closed, stops playback and
        // timers, stops the executor and frees cached bitmaps.
        dialog.setOnDismissListener(ignored -> { closed = true; releasePreview(); images.shutdownNow(); covers.clear(); coverKeys.clear(); });
    }

    /**
     * Sizes the sheet to the visible display frame, attaches it to the bottom of the window, and
     * starts loading both tabs.
     */
    void show() {
        Rect visible = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
        // Falls back to the full display height when the visible frame reports zero height.
        int height = visible.height() > 0 ? visible.height() : activity.getResources().getDisplayMetrics().heightPixels;
        dialog.setContentView(sheet, new ViewGroup.LayoutParams(-1, height));
        Window window = dialog.getWindow();
        // 抽屉的高度取自可见显示帧。
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.white); window.setGravity(Gravity.BOTTOM); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
        dialog.show();
        // The full-width layout and computed height are applied again once the window is showing.
        if (window != null) window.setLayout(-1, height);
        // On API 33 and above, the predictive-back dispatcher is also routed to `goBack`.
        if (Build.VERSION.SDK_INT >= 33) dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        // Renders the loading state first, then loads both tabs in parallel; the owned tab must
        // load to fill the current-avatar strip even when the featured tab is active.
        render(); load(0); load(1);
    }

    boolean isOpen() { return !closed && dialog.isShowing(); }
    /**
     * Requires the dialog to be up and the host to report it as current, so every async callback
     * stops while the host is in the background.
     */
    boolean showing() { return isOpen() && actions.current(); }
    void close() { dialog.dismiss(); }
    // 只暂停播放并保留播放器。
    void pause() { if (player != null) player.pause(); }
    /**
     * Reloads the active tab if its list never arrived, for example when a response was dropped
     * because `showing()` was false. It restarts the ticker by removing it first, so two copies
     * never run at once.
     */
    void resume() { if (showing() && !previewing && !loaded[activeTab]) load(activeTab); if (showing() && previewing && ticker != null) { handler.removeCallbacks(ticker); handler.post(ticker); } }

    private void goBack() {
        // From the preview, back returns to the list and restores that tab's scroll after layout;
        // in every other case, including during a pending selection, it closes the dialog.
        if (previewing && !choosing) {
            releasePreview(); previewing = false; preview.setVisibility(View.GONE); listing.setVisibility(View.VISIBLE); heading.setText("选择数字人"); back.setVisibility(View.GONE); render();
            scroll.post(() -> scroll.scrollTo(0, scrollPositions[activeTab]));
            return;
        }
        dialog.dismiss();
    }

    /**
     * Switching tabs clears the gender filter, re-renders, and restores the new tab's scroll in a
     * post so the cards are laid out first.
     */
    private void switchTab(int value) {
        if (activeTab == value) return;
        scrollPositions[activeTab] = scroll.getScrollY();
        activeTab = value; gender = ""; render();
        scroll.post(() -> scroll.scrollTo(0, scrollPositions[value]));
    }

    private void load(int tab) {
        // Incrementing the ticket invalidates any response still in flight for this tab.
        int ticket = ++loadTickets[tab]; loaded[tab] = false; errors[tab] = "";
        if (activeTab == tab) render();
        String path = tab == 0
                ? "/api/live/stock-avatars?workspaceId=" + NativeApi.enc(workspace) + "&featured=1"
                : "/api/live/avatars?workspaceId=" + NativeApi.enc(workspace);
        api.request("GET", path, null, (value, failure) -> {
            // The response is ignored if the picker is no longer showing or a newer request for
            // this tab has started.
            if (!showing() || ticket != loadTickets[tab]) return;
            loaded[tab] = true;
            // An expired session closes the picker before notifying the host; other failures keep
            // the old rows and show a retry message.
            if (failure != null) { if (failure.expired()) { dialog.dismiss(); actions.expired(); return; } errors[tab] = "主播暂时无法加载，请重试"; }
            else rows[tab] = value instanceof JSONArray ? (JSONArray) value : NativeApi.array(NativeApi.object(value).opt("items"));
            if (tab == 1) {
                // Finds the owned avatar whose id equals `currentId`; a previously found match is
                // kept if none turns up.
                for (int index = 0; index < rows[1].length(); index++) { JSONObject row = rows[1].optJSONObject(index); if (row != null && currentId.equals(row.optString("id"))) { currentAvatar = row; break; } }
                currentName.setText(currentAvatar == null ? (currentId.isEmpty() ? "尚未选择主播" : "当前使用 · 已绑定数字人") : "当前使用 · " + NativeAvatarPickerMedia.name(currentAvatar, false));
            }
            // Tab 1 also re-renders while tab 0 is active, because `currentAvatar` feeds the
            // "current" badge on catalog cards.
            if ((!previewing && activeTab == tab) || (!previewing && tab == 1)) render();
        });
    }

    /**
     * Rebuilds the tab styling, filter chips and card grid from the stored state of the active
     * tab.
     */
    private void render() {
        if (closed) return;
        for (int tab = 0; tab < 2; tab++) { TextView button = tab == 0 ? featuredTab : mineTab; button.setTextColor(activeTab == tab ? -15773901 : -9469832); button.setBackground(ui.surface(activeTab == tab ? -2099222 : -854029, 16)); button.setSelected(activeTab == tab); }
        filters.removeAllViews();
        boolean genderFilters = activeTab == 0;
        // The owned tab shows gender chips only when at least one row carries a non-empty gender;
        // the featured tab always shows them.
        if (!genderFilters) { for (int index = 0; index < rows[activeTab].length(); index++) if (!NativeAvatarPickerMedia.gender(rows[activeTab].optJSONObject(index)).isEmpty()) { genderFilters = true; break; } }
        filters.setVisibility(genderFilters ? View.VISIBLE : View.GONE);
        String[] labels = {"全部", "女主播", "男主播"}; String[] values = {"", "female", "male"};
        for (int index = 0; index < labels.length; index++) {
            // Choosing a chip re-renders with the new filter and jumps back to the top of the
            // list.
            int item = index; TextView chip = ui.button(labels[index], false, () -> { gender = values[item]; render(); scroll.scrollTo(0, 0); });
            chip.setTextSize(12); chip.setMinHeight(ui.d(34)); chip.setPadding(ui.d(15), 0, ui.d(15), 0); chip.setBackground(ui.surface(gender.equals(values[index]) ? -2099222 : -1, 16)); chip.setTextColor(gender.equals(values[index]) ? -15036576 : -9469832); chip.setSelected(gender.equals(values[index]));
            filters.addView(chip, new LinearLayout.LayoutParams(-2, ui.d(34)) {{ rightMargin = ui.d(6); }});
        }
        cards.removeAllViews();
        // Loading and error states replace the grid entirely and return early, so the add button
        // is not shown until the owned list has arrived.
        if (!loaded[activeTab]) { message("正在加载主播…", false); return; }
        if (!errors[activeTab].isEmpty()) { message(errors[activeTab], true); return; }
        LinearLayout row = null; int count = 0;
        for (int index = 0; index < rows[activeTab].length(); index++) {
            JSONObject item = rows[activeTab].optJSONObject(index); if (item == null) continue;
            // Rows whose gender differs from the selected chip are skipped; an empty filter keeps
            // all rows.
            if (!gender.isEmpty() && !gender.equals(NativeAvatarPickerMedia.gender(item))) continue;
            // Every even count opens a new row; the first card in a row gets a 10dp right margin.
            // For example, three matching items give rows [A, B] and [C, spacer].
            if (count % 2 == 0) { row = ui.row(); row.setGravity(Gravity.TOP); cards.addView(row, new LinearLayout.LayoutParams(-1, -2) {{ bottomMargin = ui.d(12); }}); }
            View card = card(item, activeTab == 0); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (count % 2 == 0) params.rightMargin = ui.d(10); row.addView(card, params);
            count++;
        }
        // 单数时补一个占位，使最后一张卡片保持半宽。
        if (row != null && count % 2 == 1) row.addView(new Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
        // The empty message differs between "no avatars at all" on each tab and "none for this
        // filter".
        if (count == 0) message(gender.isEmpty() ? (activeTab == 0 ? "热门主播正在准备中" : "还没有自己的主播") : "暂无这类主播，试试“全部”", false);
        // The add action closes the picker before handing control to the host.
        if (activeTab == 1) { ui.space(cards, 6); ui.action(cards, "＋ 添加主播", false, () -> { dialog.dismiss(); actions.add(); }); }
    }

    /**
     * Appends a centred message to the card list; with `retry`, it also adds a button that reloads
     * the active tab.
     */
    private void message(String text, boolean retry) {
        TextView label = ui.text(text, 14, -9469832, false); label.setGravity(Gravity.CENTER); label.setPadding(0, ui.d(32), 0, ui.d(24));
        cards.addView(label, new LinearLayout.LayoutParams(-1, -2));
        if (retry) ui.action(cards, "重新加载", false, () -> load(activeTab));
    }

    /**
     * Builds one card: a poster area, a selected outline and badge, name and caption lines, and a
     * click that opens the preview only when the avatar has a video.
     */
    private View card(JSONObject item, boolean catalog) {
        String name = NativeAvatarPickerMedia.name(item, catalog);
        boolean selected = NativeAvatarPickerMedia.current(item, catalog, currentId, currentAvatar); boolean playable = !NativeAvatarPickerMedia.video(item, catalog).isEmpty();
        LinearLayout wrap = ui.column(); GradientDrawable background = ui.outlined(-1, 16); if (selected) background.setStroke(ui.d(2), -15036576); wrap.setBackground(background); wrap.setClipToOutline(true);
        // Forces the poster height to 1.25 times its width, so a card 160px wide gets a 200px-tall
        // poster.
        FrameLayout poster = new FrameLayout(activity) { @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.round(MeasureSpec.getSize(widthMeasureSpec) * 1.25f), MeasureSpec.EXACTLY)); } }; poster.setBackgroundColor(-854029);
        ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription(name + "封面"); poster.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView loading = ui.text("封面加载中…", 11, -9469832, false); loading.setGravity(Gravity.CENTER); poster.addView(loading, new FrameLayout.LayoutParams(-1, -1));
        TextView badge = ui.text(playable ? "▶ 预览" : "准备中", 12, -1, true); badge.setGravity(Gravity.CENTER); badge.setPadding(ui.d(10), ui.d(6), ui.d(10), ui.d(6)); badge.setBackground(ui.surface(-921164499, 16));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT); badgeParams.setMargins(ui.d(8), ui.d(8), ui.d(8), ui.d(8)); poster.addView(badge, badgeParams);
        if (selected) { TextView current = ui.text("✓ 当前使用", 10, -1, true); current.setPadding(ui.d(8), ui.d(5), ui.d(8), ui.d(5)); current.setBackground(ui.surface(-15036576, 8)); FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT); params.setMargins(ui.d(8), ui.d(8), 0, 0); poster.addView(current, params); }
        wrap.addView(poster, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout text = ui.column(); text.setPadding(ui.d(11), ui.d(10), ui.d(11), ui.d(11));
        // Holding the name at exactly two lines keeps cards in the same row at equal heights.
        TextView nameView = ui.text(name, 14, -14734041, true); nameView.setMaxLines(2); nameView.setMinLines(2); nameView.setEllipsize(TextUtils.TruncateAt.END); text.addView(nameView);
        ui.space(text, 4); text.addView(ui.text(playable ? NativeAvatarPickerMedia.framing(item) + " · 点击试看" : "视频尚未就绪", 11, -9469832, false));
        wrap.addView(text); wrap.setContentDescription(name + (selected ? "，当前使用" : "") + (playable ? "，点击预览动作视频" : "，视频尚未就绪"));
        // Cards without a video are neither focusable nor able to open a preview.
        wrap.setFocusable(playable); wrap.setOnClickListener(view -> { if (playable) showPreview(item, catalog); });
        loadCover(item, catalog, image, loading); return wrap;
    }

    /**
     * Prefixes the id with its source so catalog and owned avatars occupy separate cache slots.
     */
    private String key(JSONObject item, boolean catalog) { return (catalog ? "catalog:" : "owned:") + item.optString("id"); }

    /**
     * Loads a cover into the card's image: from the cache, or through the API and then background
     * keying. On failure, the loading label becomes a tap target that restarts this method.
     */
    private void loadCover(JSONObject item, boolean catalog, ImageView image, TextView loading) {
        String itemKey = key(item, catalog); Bitmap cached = covers.get(itemKey); if (cached != null) { image.setImageBitmap(cached); loading.setVisibility(View.GONE); return; }
        NativeApi.Result result = (value, failure) -> {
            // closed is checked before handing work to the image executor. Dismissing the
            // dialog shuts that executor down and clears both cover maps.
            if (closed) return;
            if (failure != null || !(value instanceof Bitmap)) { loading.setText("封面未载入\n点击重试"); loading.setClickable(true); loading.setOnClickListener(view -> { loading.setText("封面加载中…"); loadCover(item, catalog, image, loading); }); return; }
            Bitmap source = (Bitmap) value;
            // 在后台线程按边框采样检测底色，并对封面抠像。
            images.execute(() -> {
                NativeChromaKey.Detection detection = NativeChromaKey.detectEdges(source);
                // The cover is keyed only when detection found a background colour whose mode is
                // not black; otherwise the source bitmap is shown unchanged.
                Bitmap displayed = detection.found() && !"black".equals(detection.mode)
                        ? NativeChromaKey.keyPoster(source, detection.color, detection.tolerance) : source;
                handler.post(() -> {
                    // A second check runs on the main thread because the dialog may have closed
                    // while the worker was busy.
                    if (closed) return;
                    covers.put(itemKey, displayed); coverKeys.put(itemKey, detection); image.setImageBitmap(displayed); loading.setVisibility(View.GONE);
                });
            });
        };
        // Catalog covers are fetched by id. Owned covers use the active version's source image,
        // then the thumbnail, then a frame from the video; with none of these, the card shows "no
        // cover" and makes no request.
        if (catalog) api.catalogAvatarPoster(workspace, item.optString("id"), result);
        else {
            // 依次尝试装配版本源图、缩略图，最后取视频帧作为封面。
            String sourceImage = NativeAvatarPickerMedia.https(item.optString("activeVersionSourceImageUrl"));
            if (sourceImage.isEmpty()) sourceImage = NativeAvatarPickerMedia.https(item.optString("thumbnailUrl"));
            if (!sourceImage.isEmpty()) api.mediaPoster(workspace, sourceImage, false, result);
            else {
                String rawVideo = NativeAvatarPickerMedia.video(item, false);
                if (rawVideo.isEmpty()) { loading.setText("暂无封面"); return; }
                api.avatarPoster(workspace, rawVideo, result);
            }
        }
    }

    /**
     * Replaces the list with a full preview page for one avatar. Every callback created here
     * captures `ticket` and stops working once a later preview or a release changes
     * `previewTicket`.
     */
    private void showPreview(JSONObject item, boolean catalog) {
        if (!showing()) return;
        // The old preview is released before `previewing` is set, and `ticket` is read after that
        // release, so the new callbacks match only this generation.
        scrollPositions[activeTab] = scroll.getScrollY(); releasePreview(); previewing = true; listing.setVisibility(View.GONE); preview.setVisibility(View.VISIBLE); preview.removeAllViews();
        heading.setText("主播预览"); back.setVisibility(View.VISIBLE); int ticket = previewTicket;
        // A non-empty local preview is played directly, skipping URL signing and background
        // sampling.
        String localPreview = NativeAvatarLocalPreview.resolve(item, catalog);
        stage = new FrameLayout(activity); stage.setBackground(ui.surface(-854029, 16)); stage.setClipToOutline(true); preview.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        // The backdrop view comes from the host each time and fills the stage behind the video.
        View backgroundView = backdrop == null ? null : backdrop.get();
        if (backgroundView != null) stage.addView(backgroundView, new FrameLayout.LayoutParams(-1, -1));
        // Loops a single item, takes audio focus for speech playback, and starts unmuted; decoder
        // fallback and synchronous codec queueing are set on the renderers factory.
        ExoPlayer exo = new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).forceDisableMediaCodecAsynchronousQueueing().setEnableDecoderFallback(true)).build(); player = exo; exo.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true); exo.setRepeatMode(Player.REPEAT_MODE_ONE); exo.setVolume(1); muted = false;
        // The surface is attached only while this preview generation is current. Chroma stays off
        // until `checkBackground` decides whether to key.
        video = new NativeChromaVideoView(activity, surface -> { if (current(ticket)) exo.setVideoSurface(surface); }); video.setFit("contain"); video.setForegroundProtection(true); video.setChromaEnabled(false);
        // 有本地配对预览时交给视图直接读取。
        if (!localPreview.isEmpty()) video.setTrustedLocalPackedPreview(localPreview);
        stage.addView(video, new FrameLayout.LayoutParams(-1, -1));
        // An opaque overlay hides the stage until the first frame or the background check
        // finishes, and it also carries error text.
        status = ui.text("正在加载动作视频…", 14, -9469832, true); status.setGravity(Gravity.CENTER); status.setBackgroundColor(-854029); stage.addView(status, new FrameLayout.LayoutParams(-1, -1));
        // Play/pause responds only once the player has reached READY.
        ui.space(preview, 8); LinearLayout transport = ui.row(); playback = smallButton("正在加载", () -> { if (current(ticket) && ready) { if (exo.getPlayWhenReady()) exo.pause(); else exo.play(); } }); transport.addView(playback, new LinearLayout.LayoutParams(0, ui.d(40), 1));
        // Mute toggles only when the tracks are known to include audio.
        sound = smallButton("检查原声…", () -> { if (current(ticket) && audioKnown && hasAudio) { muted = !muted; exo.setVolume(muted ? 0 : 1); updateControls(); } }); transport.addView(sound, new LinearLayout.LayoutParams(0, ui.d(40), 1));
        TextView backgroundButton = smallButton("背景：直播间", () -> { });
        // Each preview starts with the backdrop visible, whatever the previous preview left.
        backgroundVisible = true;
        backgroundButton.setOnClickListener(ignored -> { backgroundVisible = !backgroundVisible; if (backgroundView != null) backgroundView.setVisibility(backgroundVisible ? View.VISIBLE : View.GONE); backgroundButton.setText(backgroundVisible ? "背景：直播间" : "背景：浅灰"); });
        transport.addView(backgroundButton, new LinearLayout.LayoutParams(0, ui.d(40), 1));
        preview.addView(transport);
        // Progress runs from 0 to 1000 so it maps linearly onto the video's duration.
        LinearLayout timeline = ui.row(); progress = new SeekBar(activity); progress.setMax(1000); timeline.addView(progress, new LinearLayout.LayoutParams(0, ui.d(34), 1));
        timeline.addView(time = ui.utilityText("0:00 / --:--", 11, -9469832, false));
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { dragging = true; }
            @Override public void onProgressChanged(SeekBar seekBar, int done, boolean fromUser) { }
            // Seeks only when the drag ends: with a duration of 8000 ms and progress 250, it seeks
            // to 2000 ms. `dragging` keeps the ticker from moving the thumb mid-drag.
            @Override public void onStopTrackingTouch(SeekBar seekBar) { if (current(ticket) && ready && exo.getDuration() > 0) exo.seekTo(exo.getDuration() * seekBar.getProgress() / 1000); dragging = false; }
        }); preview.addView(timeline);
        TextView name = ui.text(NativeAvatarPickerMedia.name(item, catalog), 17, -14734041, true); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END); preview.addView(name);
        audioInfo = ui.text("动作示例，开播使用本场口播。正在检查视频原声…", 12, -9469832, false); audioInfo.setPadding(0, ui.d(5), 0, ui.d(10)); preview.addView(audioInfo);
        // `choosing` blocks a second tap; on success the host dismisses the dialog through the
        // done callback. On failure, the button is restored and the message appears on the status
        // overlay, where a tap reloads the preview.
        use = ui.button("使用这位主播", true, () -> { if (!showing() || choosing) return; choosing = true; exo.pause(); use.setEnabled(false); use.setText("正在选用…"); actions.select(item, catalog, dialog::dismiss, message -> { choosing = false; if (current(ticket)) { use.setEnabled(true); use.setText("使用这位主播"); status.setText(message + "\n点击此处重试预览"); status.setVisibility(View.VISIBLE); } }); });
        preview.addView(use, new LinearLayout.LayoutParams(-1, ui.d(50)));
        exo.addListener(new Player.Listener() {
            @Override public void onVideoSizeChanged(VideoSize size) {
                if (!current(ticket) || size.height <= 0) return;
                // The display ratio includes the pixel aspect: 1080x1920 with square pixels gives
                // 0.5625.
                float ratio = size.width * size.pixelWidthHeightRatio / (float) size.height;
                if (!localPreview.isEmpty()) {
                    // For a local packed preview, the decoded size goes to the view and the aspect
                    // stays 9:16; otherwise, a non-finite or non-positive ratio is ignored.
                    video.setDecodedVideoSize(size.width, size.height, size.pixelWidthHeightRatio); previewAspect = 9f / 16f;
                } else if (Float.isFinite(ratio) && ratio > 0) { previewAspect = ratio; video.setVideoAspect(ratio); }
            }
            @Override public void onRenderedFirstFrame() {
                if (!current(ticket)) return;
                // A local preview counts as already checked, so its overlay hides at once and the
                // 25-second slow-load warning never fires.
                if (!localPreview.isEmpty()) { backgroundChecked = true; status.setVisibility(View.GONE); return; }
                // 首帧渲染后延迟采样背景色。
                checkBackground(ticket, item, catalog, 0);
            }
            // `ready` is true only in STATE_READY, and the tracks are re-read at that moment so
            // the audio controls are correct.
            @Override public void onPlaybackStateChanged(int state) { if (!current(ticket)) return; ready = state == Player.STATE_READY; if (ready) readTracks(exo.getCurrentTracks()); updateControls(); }
            @Override public void onTracksChanged(Tracks tracks) { if (current(ticket)) readTracks(tracks); }
            @Override public void onIsPlayingChanged(boolean playing) { if (current(ticket)) updateControls(); }
            // Playback errors disable the controls and turn the overlay into a reload button.
            @Override public void onPlayerError(PlaybackException error) { if (current(ticket)) { ready = false; status.setText("视频暂时无法播放\n点击重新加载"); status.setVisibility(View.VISIBLE); updateControls(); } }
        });
        // Tapping the overlay rebuilds the whole preview for the same avatar.
        status.setOnClickListener(view -> { if (current(ticket)) showPreview(item, catalog); });
        // Shared handler for the video URL: an expired session closes the picker, a missing or
        // non-string URL shows reload text, and a valid URL is prepared and played.
        NativeApi.Result urlResult = (url, failure) -> { if (!current(ticket)) return; if (failure != null && failure.expired()) { dialog.dismiss(); actions.expired(); return; } if (failure != null || !(url instanceof String)) { status.setText("视频暂时无法加载\n点击重新加载"); updateControls(); return; } exo.setMediaItem(MediaItem.fromUri((String) url)); exo.prepare(); exo.play(); };
        String sourceVideo = NativeAvatarPickerMedia.video(item, catalog);
        // Catalog videos are resolved by id and source, owned videos through a signed media URL,
        // and a local preview is passed straight through.
        if (!localPreview.isEmpty()) urlResult.done(localPreview, null);
        else if (catalog) api.catalogAvatarVideoUrl(workspace, item.optString("id"), sourceVideo, urlResult);
        else api.signedMediaUrl(workspace, sourceVideo, urlResult);
        // Every 250 ms, updates the progress bar and clock; at 3000 ms of 12000 ms it sets
        // progress to 250 and shows "0:03 / 0:12". It stops rescheduling once the generation is
        // stale.
        ticker = new Runnable() { @Override public void run() { if (!current(ticket)) return; long duration = exo.getDuration(), position = exo.getCurrentPosition(); if (duration > 0) { if (!dragging) progress.setProgress((int) Math.min(1000, position * 1000 / duration)); time.setText(clock(position) + " / " + clock(duration)); } handler.postDelayed(this, 250); } }; handler.post(ticker);
        // Watchdog: if no background check has completed after 25 seconds, the overlay asks the
        // user to reload or go back.
        handler.postDelayed(() -> { if (current(ticket) && !backgroundChecked) { status.setText("视频加载较慢\n点击重新加载，或返回选择其他主播"); status.setVisibility(View.VISIBLE); } }, 25_000);
    }

    // 截取一帧判断视频背景色并设置抠像，最多重试三次。
    private void checkBackground(int ticket, JSONObject item, boolean catalog, int attempt) {
        // Each attempt waits 120 ms before capturing. Attempts run from 0 to 3, so a missing
        // capture or detection gets four tries before the overlay reports failure.
        if (!current(ticket) || backgroundChecked) return;
        handler.postDelayed(() -> {
            if (!current(ticket) || backgroundChecked) return;
            Bitmap capture = video.getBitmap();
            if (capture == null && attempt < 3) { checkBackground(ticket, item, catalog, attempt + 1); return; }
            if (capture == null) { status.setText("画面未能显示\n点击重新加载"); return; }
            // The aspect is copied on the main thread before the worker uses it.
            float aspect = previewAspect;
            images.execute(() -> {
                // Pixels are copied out and the capture recycled on the worker, so the bitmap is
                // not held across the post back.
                int width = capture.getWidth(), height = capture.getHeight(); int[] pixels = new int[width * height]; capture.getPixels(pixels, 0, width, 0, 0, width, height); capture.recycle();
                NativeChromaKey.Detection detection = NativeAvatarPickerMedia.videoBackground(pixels, width, height, aspect);
                handler.post(() -> {
                    if (!current(ticket)) return;
                    if (detection == null) { if (attempt < 3) checkBackground(ticket, item, catalog, attempt + 1); else { status.setText("画面未能显示\n点击重新加载"); } return; }
                    // An owned version marked green-screen ready is always keyed with pure green
                    // and tolerance 50; otherwise, keying follows detection, except for a black
                    // background.
                    boolean greenVideo = !catalog && item.optBoolean("activeVersionGreenScreenReady");
                    boolean key = greenVideo || detection.found() && !"black".equals(detection.mode);
                    video.setChroma(greenVideo ? 0x00FF00 : detection.color, greenVideo ? 50 : detection.tolerance);
                    video.setChromaEnabled(key); backgroundChecked = true;
                    // The overlay is hidden 100 ms after keying is configured, and only if the
                    // same preview is still showing.
                    handler.postDelayed(() -> { if (current(ticket)) status.setVisibility(View.GONE); }, 100);
                });
            });
        }, 120);
    }

    /**
     * Marks the audio state as known and records whether any audio track exists.
     */
    private void readTracks(Tracks tracks) { audioKnown = true; hasAudio = tracks.containsType(C.TRACK_TYPE_AUDIO); updateControls(); }
    /**
     * Syncs the button labels and enabled states with `ready`, the play state, and the audio and
     * mute flags; it does nothing before a preview has built its controls.
     */
    private void updateControls() {
        if (player == null || playback == null) return;
        playback.setText(ready ? (player.getPlayWhenReady() ? "暂停" : "播放") : "正在加载"); playback.setEnabled(ready);
        sound.setText(!audioKnown ? "检查原声…" : !hasAudio ? "此视频无原声" : muted ? "原声：关" : "原声：开"); sound.setEnabled(audioKnown && hasAudio);
        if (audioInfo != null) audioInfo.setText(!audioKnown ? "动作示例，开播使用本场口播。正在检查视频原声…" : hasAudio ? "动作示例 · 可试听视频原声，开播使用本场口播。" : "此动作视频无原声；开播使用声音设置中的音色。");
    }

    private TextView smallButton(String text, Runnable action) { TextView view = ui.button(text, false, action); view.setTextSize(11); view.setMinHeight(ui.d(40)); view.setPadding(ui.d(4), 0, ui.d(4), 0); return view; }
    /**
     * A callback counts as current only while the dialog is showing and host-current, a preview is
     * open, its ticket matches, and a player exists.
     */
    private boolean current(int ticket) { return showing() && previewing && ticket == previewTicket && player != null; }
    /**
     * Tears down the active preview: the ticket bump and removing all handler messages stop the
     * ticker, watchdog and pending checks. Resetting the flags lets the next preview start clean.
     */
    private void releasePreview() {
        previewTicket++; handler.removeCallbacksAndMessages(null); ready = false; audioKnown = false; hasAudio = false; backgroundChecked = false; dragging = false; previewAspect = 9f / 16f;
        // `player` is cleared before `release`, so `current()` already fails for any callback that
        // runs during release.
        ExoPlayer was = player; player = null; if (was != null) was.release();
        NativeChromaVideoView old = video; video = null; if (old != null) old.release();
        if (preview != null) preview.removeAllViews();
    }

    /**
     * Formats milliseconds as minutes:seconds with unbounded minutes: 75500 gives "1:15" and
     * 3600000 gives "60:00"; negative input shows "0:00".
     */
    private static String clock(long millis) { long total = Math.max(0, millis) / 1000; return String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60); }
}
