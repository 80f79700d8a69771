/*
 * Builds a two-column template gallery inside a caller-supplied LinearLayout, plus a detail dialog
 * per template and rename and delete dialogs for personal entries, which carry their own canvas.
 * The static render entry creates an instance that initializes the bundled catalog, draws the grid
 * with browse, then asks the remote catalog to refresh with browse as its callback, so the grid
 * may be rebuilt later from scratch. Every callback re-checks active() (host alive and the
 * caller's supplier true) before touching views. Dialogs opened through show are tracked and
 * closed when the gallery column detaches or a template is used. A version counter and a pending
 * flag lock every use button while one use request is in flight.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateGalleryView {
    private final Activity host;
    private final NativeUi ui;
    private final LinearLayout content;
    private final NativeTemplateMarketPreferences preferences;
    private final BooleanSupplier current;
    private final BiConsumer<JSONObject, Runnable> useTemplate;
    private final BiConsumer<JSONObject, Runnable> directUseTemplate;
    /**
     * Dialogs opened through show; a dialog leaves the set when it is dismissed, and the set is
     * emptied by dismissDialogs.
     */
    private final Set<AlertDialog> dialogs = new LinkedHashSet<>();
    /**
     * Every use button currently on screen, in the grid and in any open detail dialog, so use()
     * and releaseUse can disable or enable them together; browse clears it because the old buttons
     * are discarded.
     */
    private final Set<TextView> useButtons = new LinkedHashSet<>();
    /**
     * Filter passed to NativeTemplateFilters.matches for each template; changed only through the
     * category picker, which also rebuilds the grid.
     */
    private String category = "全部";
    private String locatedTemplateId;
    /**
     * True until browse has found and scrolled to the located tile once, so later rebuilds, such
     * as after a remote refresh, do not scroll again.
     */
    private boolean locationPending;
    /**
     * Incremented for each accepted use request; a completion callback carrying an older number is
     * ignored by releaseUse.
     */
    private long useVersion;
    private boolean usePending;

    /**
     * Variant without a direct-use callback; with directUseTemplate null, previews get no use
     * action and use(..., true) returns early.
     */
    static void render(Activity host, NativeUi ui, LinearLayout content,
                       String storageScope, String locatedTemplateId, BooleanSupplier current,
                       BiConsumer<JSONObject, Runnable> useTemplate) {
        render(host, ui, content, storageScope, locatedTemplateId, current, useTemplate, null);
    }

    static void render(Activity host, NativeUi ui, LinearLayout content,
                       String storageScope, String locatedTemplateId, BooleanSupplier current,
                       BiConsumer<JSONObject, Runnable> useTemplate,
                       BiConsumer<JSONObject, Runnable> directUseTemplate) {
        // Nothing is built when the host is going away or the caller no longer considers this
        // screen current.
        if (host.isFinishing() || host.isDestroyed() || !current.getAsBoolean()) return;
        new NativeTemplateGalleryView(host, ui, content, storageScope, locatedTemplateId,
                current, useTemplate, directUseTemplate).open();
    }

    private NativeTemplateGalleryView(Activity host, NativeUi ui, LinearLayout content,
                                      String storageScope, String locatedTemplateId,
                                      BooleanSupplier current,
                                      BiConsumer<JSONObject, Runnable> useTemplate,
                                      BiConsumer<JSONObject, Runnable> directUseTemplate) {
        this.host = host;
        this.ui = ui;
        this.current = current;
        this.useTemplate = useTemplate;
        this.directUseTemplate = directUseTemplate;
        // Only an id the remote catalog reports as listed is kept for highlighting; any other
        // value becomes empty, and locationPending stays false.
        this.locatedTemplateId = NativeTemplateRemoteCatalog.hasListing(locatedTemplateId)
                ? locatedTemplateId : "";
        locationPending = !this.locatedTemplateId.isEmpty();
        preferences = new NativeTemplateMarketPreferences(host, storageScope);
        // The gallery draws into its own column appended to the caller's layout, so removeAllViews
        // in browse clears only the gallery, not the caller's other views.
        this.content = ui.column();
        content.addView(this.content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // When the gallery column leaves the window, every tracked dialog is dismissed so none
        // outlives the views it refers to.
        this.content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                dismissDialogs();
            }
        });
    }

    private boolean active() {
        return !host.isFinishing() && !host.isDestroyed() && current.getAsBoolean();
    }

    /**
     * On a load failure from catalog initialization or browse, the column shows an empty state
     * with a reload button that calls open again; the retry is dropped if the screen is no longer
     * active.
     */
    private void open() {
        try {
            NativeTemplateCatalog.initialize(host);
            browse();
            // The refresh receives active as a guard and browse as the redraw action; browse
            // rebuilds everything, so repeated calls are harmless.
            NativeTemplateRemoteCatalog.refresh(host, this::active, this::browse);
        } catch (IOException | JSONException | IllegalArgumentException exception) {
            if (!active()) return;
            content.removeAllViews();
            ui.empty(content, "layers", "模板暂时未能加载", "请重新打开模板页，或更新到最新版本。");
            content.addView(ui.button("重新加载", false, this::open));
        }
    }

    private void browse() {
        if (!active()) return;
        content.removeAllViews();
        useButtons.clear();
        content.addView(ui.text("选一套喜欢的画面，开始准备直播", 14, 0xff6f8078, false));
        ui.space(content, 16);
        categories();

        JSONArray templates = NativeTemplateCatalog.market();
        LinearLayout row = null;
        View locatedTile = null;
        int count = 0;
        // Matching templates fill rows two at a time: count 0 starts a row, count 1 joins it with
        // a left margin. For example, five matches give rows of 2, 2 and 1.
        for (int index = 0; index < templates.length(); index++) {
            JSONObject template = templates.optJSONObject(index);
            if (template == null || !NativeTemplateFilters.matches(template, category)) continue;
            if (count % 2 == 0) {
                row = ui.row();
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = ui.d(16);
                content.addView(row, params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (count % 2 == 1) params.leftMargin = ui.d(12);
            LinearLayout tile = card(template, false);
            row.addView(tile, params);
            // The tile whose listing id equals the located id is marked selected, given a green
            // background and a 2-unit green outline, and its accessibility description is
            // extended.
            if (NativeTemplateRemoteCatalog.listingId(template).equals(locatedTemplateId)) {
                tile.setSelected(true);
                tile.setBackground(ui.interactiveSurface(0xffdff7ea, 18, 0x221a8f60));
                GradientDrawable outline = ui.surface(Color.TRANSPARENT, 18);
                outline.setStroke(ui.d(2), 0xff1a8f60);
                tile.setForeground(outline);
                tile.setContentDescription(tile.getContentDescription() + "，已定位");
                locatedTile = tile;
            }
            count++;
        }
        // With an odd count the last row holds one tile; an invisible equal-weight filler keeps
        // that tile at half width instead of stretching across the row.
        if (count % 2 == 1 && row != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
            params.leftMargin = ui.d(12);
            row.addView(new View(host), params);
        }
        // No matching template leaves only the header and category picker, so an empty-state
        // message is added below them.
        if (count == 0) ui.empty(content, "layers", "暂无这类模板", "试试上方的其他分类。");
        if (locationPending && locatedTile != null) {
            locationPending = false;
            locateAfterLayout(locatedTile);
        }
    }

    /**
     * Scrolls the nearest ScrollView ancestor so the tile's top sits ui.d(8) below the visible
     * top. The scroll waits for the first layout pass that gives the tile a non-zero size.
     */
    private void locateAfterLayout(View tile) {
        tile.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top,
                                       int right, int bottom,
                                       int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // Layout passes with zero width or height are skipped; the listener is removed
                // only after a real size arrives, so it runs the scroll once.
                if (right <= left || bottom <= top) return;
                tile.removeOnLayoutChangeListener(this);
                tile.post(() -> {
                    // The post can run after a rebuild or a new category choice; a detached or
                    // deselected tile is no longer the one to reveal.
                    if (!active() || !tile.isAttachedToWindow() || !tile.isSelected()) return;
                    android.view.ViewParent parent = tile.getParent();
                    while (parent instanceof View && !(parent instanceof ScrollView)) {
                        parent = parent.getParent();
                    }
                    if (!(parent instanceof ScrollView)) return;
                    ScrollView scrollView = (ScrollView) parent;
                    android.graphics.Rect rect = new android.graphics.Rect();
                    tile.getDrawingRect(rect);
                    // Converts the tile's own bounds into the scroll view's coordinates, so
                    // rect.top is the tile's offset within the scrolled content; Math.max keeps
                    // the target at or above zero.
                    scrollView.offsetDescendantRectToMyCoords(tile, rect);
                    scrollView.scrollTo(0, Math.max(0, rect.top - ui.d(8)));
                });
            }
        });
    }

    /**
     * Picking a category drops any located template, so no tile is highlighted or scrolled to, and
     * rebuilds the grid with the new filter.
     */
    private void categories() {
        View categories = NativeTemplateFilters.create(host, ui, NativeTemplateCatalog.market(), category,
                selected -> {
                    if (!active()) return;
                    locatedTemplateId = "";
                    locationPending = false;
                    category = selected;
                    browse();
                });
        content.addView(categories, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.space(content, 16);
    }

    /**
     * A personal card resolves its preview from the bundled catalog entry referenced by its
     * canvas; a card whose reference cannot be resolved shows a placeholder label instead of a
     * preview.
     */
    private LinearLayout card(JSONObject template, boolean personal) {
        JSONObject catalog = catalog(template, personal);
        LinearLayout card = ui.column();
        card.setBackground(ui.interactiveSurface(Color.WHITE, 18, 0x221a8f60));
        // Integer.MAX_VALUE lets the thumbnail take the full column width, with its height set to
        // width × 16/9 by PortraitFrame.
        PortraitFrame thumb = new PortraitFrame(Integer.MAX_VALUE);
        thumb.setBackground(ui.surface(0xfff2f7f3, 18));
        thumb.setClipToOutline(true);
        card.addView(thumb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addPreview(thumb, catalog, false,
                directUseTemplate == null ? null : () -> use(template, personal, null, true));
        LinearLayout labels = ui.column();
        labels.setPadding(ui.d(2), ui.d(10), ui.d(2), ui.d(8));
        TextView title = ui.text(name(template, personal), 14, 0xff1f2d27, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(title);
        ui.space(labels, 5);
        String scenes = personal ? "" : NativeTemplateTags.scenes(template);
        // The subtitle has three cases: a fixed label for personal templates, a fixed label when
        // NativeRealTemplateProducts knows the id, otherwise the category followed by the scenes
        // on a new line, or a fixed suffix when there are none.
        TextView meta = ui.text(personal
                ? "私有模板 · 独立图层可编辑"
                : NativeRealTemplateProducts.find(template.optString("id")) != null
                ? "商品资料与口播已配好"
                : template.optString("category") + (scenes.isEmpty()
                ? " · 示例画面" : "\n" + scenes), 11, 0xff6f8078, false);
        // Two lines only when scene text was appended after the newline; otherwise the subtitle is
        // a single ellipsized line.
        meta.setMaxLines(scenes.isEmpty() ? 1 : 2);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(meta);
        // The labels are hidden from accessibility because the card's own description repeats the
        // name and subtitle.
        labels.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        card.addView(labels, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // When the preview has its own clickable playback label, that label is hidden and the
        // card's preview button clicks it instead, taking its accessibility description.
        TextView playback = samplePlayback(thumb);
        if (playback != null) playback.setVisibility(View.GONE);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.d(8), 0, ui.d(8), ui.d(10));
        TextView preview = ui.button(playback == null ? "查看预览" : "播放示例", false, () -> {
            if (!active()) return;
            if (playback != null) playback.performClick();
            else detail(template, personal);
        });
        compactCardAction(preview);
        preview.setContentDescription(
                playback == null ? "查看「" + name(template, personal)
                        + "」模板预览" : playback.getContentDescription());
        actions.addView(preview, new LinearLayout.LayoutParams(
                0, ui.d(44), 1));
        TextView use = useButton("使用模板", template, personal, null);
        compactCardAction(use);
        use.setContentDescription("使用「" + name(template, personal) + "」，新建直播间");
        LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(
                0, ui.d(44), 1.1f);
        useParams.leftMargin = ui.d(8);
        actions.addView(use, useParams);
        card.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setContentDescription(name(template, personal) + "，" + meta.getText() + "，查看模板预览");
        card.setFocusable(true);
        card.setOnClickListener(view -> {
            if (active()) detail(template, personal);
        });
        // Taps on the thumbnail go through the card, so both open the same detail dialog.
        thumb.setOnClickListener(view -> card.performClick());
        // Only personal cards get long-press deletion; passing a null dialog lets delete skip its
        // dialog-still-open check.
        if (personal) card.setOnLongClickListener(view -> {
            if (!active()) return false;
            delete(template, null);
            return true;
        });
        Motion.press(card, 0.985f);
        return card;
    }

    /**
     * Fits two action buttons side by side on a half-width card: single line, text shrinks between
     * 11 and 13 sp, and a 44-unit minimum height.
     */
    private void compactCardAction(TextView button) {
        button.setTextSize(13);
        button.setSingleLine(true);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                11, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setMinHeight(ui.d(44));
        button.setPadding(ui.d(4), ui.d(8), ui.d(4), ui.d(8));
    }

    /**
     * Looks inside the preview placed by addPreview (the thumbnail's first child, when it is a
     * FrameLayout) for the first TextView child with a click listener; any other structure yields
     * null and the card falls back to the detail dialog.
     */
    private static TextView samplePlayback(FrameLayout thumb) {
        if (thumb.getChildCount() == 0 || !(thumb.getChildAt(0) instanceof FrameLayout)) {
            return null;
        }
        FrameLayout preview = (FrameLayout) thumb.getChildAt(0);
        for (int index = 0; index < preview.getChildCount(); index++) {
            View child = preview.getChildAt(index);
            if (child instanceof TextView && child.hasOnClickListeners()) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Builds a dialog with a header, a height-limited scrolling body and a fixed bottom action
     * area, so the use button stays visible however long the description is.
     */
    private void detail(JSONObject template, boolean personal) {
        if (!active()) return;
        JSONObject catalog = catalog(template, personal);
        LinearLayout body = ui.column();
        body.setPadding(ui.d(16), ui.d(14), ui.d(16), ui.d(16));
        AlertDialog dialog = new AlertDialog.Builder(host).setView(body).create();
        LinearLayout header = ui.row();
        header.addView(ui.text("模板预览", 19, 0xff1f2d27, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = ui.button("关闭", false, dialog::dismiss);
        close.setTextSize(13);
        close.setPadding(ui.d(10), 0, ui.d(10), 0);
        header.addView(close, new LinearLayout.LayoutParams(
                ui.d(60), ui.d(42)));
        body.addView(header);
        ui.space(body, 8);
        LinearLayout content = ui.column();
        // The preview height is capped at the smaller of ui.d(520) and 53% of the screen height,
        // and the width follows at 9/16. With a 2000 px screen and ui.d(520) at 1560 px: min(1560,
        // 1060) = 1060, width cap round(596.25) = 596, and PortraitFrame then makes the height
        // round(596 × 16/9) = 1060.
        int screenHeight = host.getResources().getDisplayMetrics().heightPixels;
        int maxPreviewHeight = Math.min(ui.d(520), Math.round(screenHeight * 0.53f));
        PortraitFrame preview = new PortraitFrame(Math.round(maxPreviewHeight * 9f / 16f));
        preview.setBackground(ui.surface(0xfff2f7f3, 18));
        preview.setClipToOutline(true);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(preview, previewParams);
        // Playback views are allowed only for catalog templates; personal templates always get the
        // gallery-style cover.
        addPreview(preview, catalog, !personal,
                directUseTemplate == null ? null : () -> use(template, personal, dialog, true));
        // Stops any demo started in this preview once the preview is detached, which happens when
        // the dialog closes.
        preview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                NativeTemplateShowcase.closeDemo(preview);
            }
        });
        ui.space(content, 14);
        content.addView(ui.text(name(template, personal), 20, 0xff1f2d27, true));
        ui.space(content, 7);
        // A null catalog means a personal template whose referenced catalog entry is missing; only
        // the name and the generic explanation are shown then.
        if (catalog != null) {
            if (!personal && NativeRealTemplateProducts.find(catalog.optString("id")) != null) {
                content.addView(ui.text(NativeRealTemplateProducts.name(catalog.optString("id")),
                        14, 0xff1f2d27, true));
                ui.space(content, 7);
                content.addView(ui.text("保留原商品和排版，商品资料与中文口播自动填入直播间，可继续编辑。",
                        12, 0xff6f8078, false));
                ui.space(content, 7);
            }
            content.addView(ui.text(catalog.optString("category"), 12, 0xff1a8f60, true));
            ui.space(content, 7);
            content.addView(ui.text(catalog.optString("description"), 13, 0xff6f8078, false));
            ui.space(content, 10);
            String scenes = NativeTemplateTags.details(catalog);
            if (!scenes.isEmpty()) {
                content.addView(ui.text(scenes, 12, 0xff6f8078, false));
                ui.space(content, 10);
            }
        }
        TextView detail = ui.text(personal
                ? "这里展示对应模板的示例封面。点击使用后新建直播间，已保存的布局与样式会填入画布，可继续编辑。"
                : "点击使用后新建直播间，并将这套模板填入画布。商品、主播、背景和文字都可单独替换或编辑。",
                12, 0xff6f8078, false);
        detail.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
        detail.setBackground(ui.surface(0xffedfaf2, 14));
        content.addView(detail);
        ui.space(content, 12);
        if (personal) {
            TextView rename = ui.button("修改模板名称", false,
                    () -> rename(template, dialog));
            rename.setTextSize(13);
            content.addView(rename, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.d(44)));
        }
        if (personal) {
            ui.space(content, 8);
            TextView remove = ui.button("删除这个模板", false, () -> delete(template, dialog));
            remove.setTextSize(13);
            content.addView(remove, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.d(44)));
        }
        // The scroll area gets 87% of the screen height minus ui.d(148) for the header and
        // actions, but never less than ui.d(160); for a 2000 px screen that is 1740 px minus
        // ui.d(148).
        int scrollHeight = Math.max(ui.d(160),
                Math.round(screenHeight * 0.87f) - ui.d(148));
        // Measuring at AT_MOST with the smaller of scrollHeight and the parent's limit lets short
        // content wrap while long content scrolls instead of pushing the actions off screen; an
        // unspecified parent height is treated as scrollHeight.
        ScrollView scroll = new ScrollView(host) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                int mode = View.MeasureSpec.getMode(heightSpec);
                int bounded = mode == View.MeasureSpec.UNSPECIFIED
                        ? scrollHeight : Math.min(
                        scrollHeight, View.MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                        bounded, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        body.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.space(body, 12);
        TextView use = useButton("使用这套模板", template, personal, dialog);
        JSONObject showcase = catalog == null ? null : NativeTemplateShowcase.find(
                catalog.optString("id"));
        // The demo button is added beside the use button only when the showcase reports a
        // non-empty demo video asset path; otherwise the use button spans the full width.
        if (catalog != null
                && !NativeTemplateShowcase.demoVideoAssetPath(
                catalog.optString("id"), showcase).isEmpty()) {
            LinearLayout actions = ui.row();
            // The demo plays only while this dialog is open, and its in-video use action, when
            // present, goes through the same direct use path as the preview.
            TextView demo = ui.button("播放样片", false, () -> {
                if (!active() || !dialog.isShowing()) return;
                NativeTemplateShowcase.playDemo(host, preview, catalog,
                        directUseTemplate == null ? null
                                : () -> use(template, personal, dialog, true));
            });
            detailAction(demo);
            detailAction(use);
            StudioIcon videoIcon = new StudioIcon("video", 0xff1a8f60);
            videoIcon.setBounds(0, 0, ui.d(18), ui.d(18));
            demo.setCompoundDrawables(videoIcon, null, null, null);
            demo.setCompoundDrawablePadding(ui.d(5));
            demo.setContentDescription("播放「" + name(template, personal) + "」的"
                    + (Boolean.TRUE.equals(showcase.opt("demoAudio")) ? "有声" : "无声")
                    + (personal ? "模板示例，非已保存画布的录制" : "模板样片"));
            actions.addView(demo, new LinearLayout.LayoutParams(
                    0, ui.d(52), 1));
            LinearLayout.LayoutParams useParams = new LinearLayout.LayoutParams(
                    0, ui.d(52), 1.3f);
            useParams.leftMargin = ui.d(10);
            actions.addView(use, useParams);
            body.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else body.addView(use, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Window background, width and soft-input mode are applied after show; the width is the
        // screen width minus ui.d(20), capped at ui.d(560).
        show(dialog);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(Color.WHITE, 24));
            dialog.getWindow().setLayout(Math.min(
                    host.getResources().getDisplayMetrics().widthPixels - ui.d(20),
                    ui.d(560)), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Larger counterpart of compactCardAction for the dialog's bottom buttons: 12 to 15 sp
     * autosizing, centered, 52-unit minimum height.
     */
    private void detailAction(TextView button) {
        button.setTextSize(15);
        button.setSingleLine(true);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                12, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(ui.d(52));
        button.setPadding(ui.d(10), ui.d(10),
                ui.d(10), ui.d(10));
    }

    /**
     * A button created while a use is in flight starts disabled and dimmed, matching the others,
     * and is registered so the next lock or release reaches it.
     */
    private TextView useButton(String label, JSONObject template, boolean personal,
                               AlertDialog dialog) {
        TextView button = ui.button(label, true,
                () -> use(template, personal, dialog));
        button.setEnabled(!usePending);
        button.setAlpha(usePending ? 0.55f : 1);
        useButtons.add(button);
        return button;
    }

    private void use(JSONObject summary, boolean personal, AlertDialog dialog) {
        use(summary, personal, dialog, false);
    }

    /**
     * The director flag selects the direct-use callback instead of the regular one. Clicks are
     * ignored while inactive, while another use is pending, or when they come from a dialog that
     * has already closed.
     */
    private void use(JSONObject summary, boolean personal, AlertDialog dialog,
                     boolean director) {
        if (!active() || usePending || dialog != null && !dialog.isShowing()) return;
        BiConsumer<JSONObject, Runnable> target = director
                ? directUseTemplate : useTemplate;
        if (target == null) return;
        try {
            // The receiver gets a deep copy, so it cannot change the JSON that the gallery's cards
            // and dialogs still hold.
            JSONObject copy = copy(summary);
            JSONObject catalog = catalog(copy, personal);
            // The template must still resolve to an entry that NativeTemplateCatalog reports as
            // available; the exception message becomes the toast text in the catch below.
            if (catalog == null || !NativeTemplateCatalog.available(
                    catalog.optString("id"))) {
                throw new IllegalArgumentException("该模板已下架，请选择其他模板");
            }
            JSONObject canvas = personal ? copy.optJSONObject("canvas") : null;
            // A personal template needs its saved canvas, and a canvas still holding preview
            // materials is refused with a message pointing back to the canvas.
            if (personal && (canvas == null
                    || NativeTemplateShowcase.containsPreviewMaterials(canvas))) {
                throw new IllegalArgumentException(
                        "这个私有模板暂时无法使用，请在直播画布中重新保存");
            }
            // Locking happens only after every check has passed, so a rejected template leaves the
            // buttons enabled. Example: the first accepted use gets version 1, and only a
            // completion carrying 1 can unlock.
            usePending = true;
            long pendingVersion = ++useVersion;
            for (TextView button : useButtons) {
                button.setEnabled(false);
                button.setAlpha(0.55f);
            }
            // Open dialogs close before the callback so none stays over whatever the callback
            // shows.
            dismissDialogs();
            // The completion runnable may be called from any thread; it is moved to the UI thread
            // before releaseUse touches the buttons.
            target.accept(copy, () -> host.runOnUiThread(
                    () -> releaseUse(pendingVersion)));
        } catch (JSONException | RuntimeException exception) {
            releaseUse(useVersion);
            error(exception);
        }
    }

    /**
     * Clears the pending flag even when the screen is no longer active, but re-enables buttons
     * only while it is; a stale version changes nothing.
     */
    private void releaseUse(long version) {
        if (version != useVersion) return;
        usePending = false;
        if (!active()) return;
        for (TextView button : useButtons) {
            button.setEnabled(true);
            button.setAlpha(1);
        }
    }

    /**
     * With playback allowed and no cover or preview URL, the playable showcase view is used;
     * otherwise the gallery view, which receives the optional use action. The preview is made
     * non-clickable and hidden from accessibility so taps and focus go to the frame; if no preview
     * can be built, a centered placeholder label fills the frame.
     */
    private void addPreview(FrameLayout frame, JSONObject catalog,
                            boolean allowPlayback, Runnable useTemplate) {
        if (catalog != null) {
            try {
                View preview;
                if (allowPlayback
                        && catalog.optString("coverUrl").isEmpty()
                        && catalog.optString("previewUrl").isEmpty()) {
                    preview = NativeTemplateShowcase.createView(host, catalog, "9:16");
                } else {
                    preview = NativeTemplateShowcase.createGalleryView(
                            host, catalog, "9:16", useTemplate);
                }
                preview.setClickable(false);
                preview.setFocusable(false);
                preview.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                frame.addView(preview, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                return;
            } catch (JSONException | IllegalArgumentException exception) {
                Log.w("TemplateGallery", "Bundled template preview unavailable", exception);
            }
        }
        TextView label = ui.text("暂无示例封面", 13, 0xff6f8078, false);
        label.setGravity(Gravity.CENTER);
        frame.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Forces a 9:16 portrait box: the width is the offered width capped at maximumWidth, and the
     * height is width × 16/9, both exact. For example, an offered width of 540 gives 540 × 960.
     */
    private final class PortraitFrame extends FrameLayout {
        private final int maximumWidth;

        PortraitFrame(int maximumWidth) {
            super(host);
            this.maximumWidth = maximumWidth;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = Math.min(View.MeasureSpec.getSize(widthMeasureSpec),
                    maximumWidth);
            super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(
                            Math.round(size * 16f / 9f), View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * The rename dialog limits names to 24 characters. Its save handler is attached to the button
     * after show so an empty name keeps the dialog open with an inline error instead of closing
     * it.
     */
    private void rename(JSONObject summary, AlertDialog detail) {
        if (!active() || !detail.isShowing()) return;
        LinearLayout body = ui.column();
        body.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(4));
        EditText input = ui.field(body, "模板名称", name(summary, true), false);
        input.setSelectAllOnFocus(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        AlertDialog dialog = new AlertDialog.Builder(host).setTitle("修改模板名称")
                .setMessage("保存后仍仅当前账号的工作空间可见。")
                .setView(body).setNegativeButton("取消", null)
                .setPositiveButton("保存", null).create();
        show(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!active() || !dialog.isShowing() || !detail.isShowing()) return;
            String value = input.getText().toString().trim();
            if (value.isEmpty()) {
                input.setError("请填写模板名称");
                return;
            }
            try {
                // After saving, both dialogs close, the grid is rebuilt, and the detail dialog is
                // reopened from a copy carrying the new name, since the summary object still has
                // the old one.
                preferences.rename(summary.optString("id"), value);
                dialog.dismiss();
                detail.dismiss();
                browse();
                detail(copy(summary).put("name", value), true);
                Toast.makeText(host, "模板名称已保存", Toast.LENGTH_SHORT).show();
            } catch (JSONException | IllegalArgumentException exception) {
                error(exception);
            }
        });
    }

    /**
     * Deletion needs a confirmation; the check is repeated in the confirm handler because the
     * screen or the detail dialog may have closed meanwhile.
     */
    private void delete(JSONObject summary, AlertDialog detail) {
        if (!active() || detail != null && !detail.isShowing()) return;
        show(new AlertDialog.Builder(host)
                .setTitle("删除这个私有模板？")
                .setMessage("删除后，这里不再保留「" + name(summary, true)
                        + "」。已使用它的直播画布不受影响。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    if (!active() || detail != null && !detail.isShowing()) return;
                    preferences.remove(summary.optString("id"));
                    if (detail != null) detail.dismiss();
                    browse();
                })
                .create());
    }

    /**
     * Every dialog goes through here so dismissDialogs can reach it; the dismiss listener removes
     * it from the set again, and nothing is shown once the screen is inactive.
     */
    private void show(AlertDialog dialog) {
        if (!active()) return;
        dialogs.add(dialog);
        dialog.setOnDismissListener(value -> dialogs.remove(dialog));
        dialog.show();
    }

    private void dismissDialogs() {
        // Iterates over a snapshot because each dismiss may trigger the listener that removes
        // entries from the set.
        for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
        dialogs.clear();
    }

    /**
     * A catalog template is its own catalog entry. A personal one is resolved through
     * canvas.template.templateId; a missing canvas or reference gives null, which callers treat as
     * no preview.
     */
    private static JSONObject catalog(JSONObject summary, boolean personal) {
        if (!personal) return summary;
        JSONObject canvas = summary.optJSONObject("canvas");
        JSONObject reference = canvas == null
                ? null : canvas.optJSONObject("template");
        return reference == null
                ? null : NativeTemplateCatalog.find(reference.optString("templateId"));
    }

    /**
     * Blank or missing names fall back to a fixed label that differs between personal and catalog
     * templates.
     */
    private static String name(JSONObject summary, boolean personal) {
        String value = summary.optString("name").trim();
        if (value.isEmpty()) value = personal ? "我的模板" : "直播模板";
        return value;
    }

    /**
     * Shows the exception's message as a long toast, or a generic retry text when the message is
     * null, and stays silent once the screen is inactive.
     */
    private void error(Exception exception) {
        if (!active()) return;
        Toast.makeText(host, exception.getMessage() == null
                ? "操作未完成，请重试" : exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Round-trips through JSON text, giving a deep copy with no shared nested objects.
     */
    private static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }
}
