/*
 * Runs a modal template market over a canvas held as JSON: it lists catalog templates as preview
 * cards and, once one is picked, builds a candidate canvas that merges the caller's canvas with
 * that template. The user can then swap products, presenter, background and stickers, or edit
 * copy, before the candidate is handed to the host's apply callback. All work happens on private
 * copies, so the caller's JSON is untouched until apply. `candidate`, `selectedEntry`, `applying`
 * and `renderGeneration` are shared by every screen and callback. Each picker callback compares
 * the generation it captured with the current one and drops its result if any re-render happened
 * in between.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one opening of the dialog and swaps its content between a browse screen and
 * a detail screen inside the same `shell`. It is built only through `show` or `showSelected`.
 */
final class NativeTemplateMarketDialog {
    /**
     * Supplies the preview views. When `showcase` returns null, the card falls back to `create`.
     * The two-argument `showcase` ignores `onApply` unless overridden. `detail` defaults to
     * `create` and ignores the example-presenter flag.
     */
    interface Preview {
        View create(JSONObject template);
        default View showcase(JSONObject template) { return null; }
        default View showcase(JSONObject entry, Runnable onApply) { return showcase(entry); }
        default View detail(JSONObject template, boolean examplePresenter) { return create(template); }
    }

    /**
     * Host operations that report back through callbacks. The dialog makes no assumption that a
     * callback runs synchronously, so every callback re-checks `editable()` and the generation it
     * captured before touching state.
     */
    interface Actions {
        void chooseProducts(JSONObject template, Consumer<JSONObject> onChanged);
        void chooseAvatar(JSONObject candidate, Consumer<JSONObject> onChanged);
        void chooseBackground(Consumer<JSONObject> onChanged);
        void chooseSticker(JSONObject candidate, Consumer<JSONObject> onChanged);
        void loadMedia(JSONObject media, Runnable onLoaded);
        void apply(JSONObject candidate, Consumer<Boolean> onResult);
    }

    private final Activity host;
    private final NativeUi ui;
    private final String ratio;
    /**
     * Asked on every `active()` check: while it returns false, no edit, picker result or apply is
     * accepted.
     */
    private final BooleanSupplier current;
    private final Preview preview;
    private final Actions actions;
    /**
     * Private copy of the caller's canvas with `NativeCommerceTemplate.syncEdits` already applied.
     * Catalog candidates are built from it.
     */
    private final JSONObject source;
    /**
     * Template object used as the product and slot baseline. The constructor guarantees it is
     * never empty.
     */
    private final JSONObject seed;
    private final NativeTemplateMarketPreferences preferences;
    private AlertDialog dialog;
    private LinearLayout shell;
    private FrameLayout previewFrame;
    private TextView status;
    private TextView apply;
    /**
     * Copy of the catalog or saved entry shown on the detail screen. It is null while browsing.
     */
    private JSONObject selectedEntry;
    /**
     * The canvas being previewed. It is replaced wholesale, never patched in place, by the picker
     * callbacks, so a failed transform leaves the previous candidate intact.
     */
    private JSONObject candidate;
    private boolean previewExamplePresenter;
    /**
     * Set for the whole time the apply callback is pending. It blocks navigation, re-renders and
     * every editor.
     */
    private boolean applying;
    // Bumped on every re-render so that late callbacks from pickers can detect they are stale.
    private int renderGeneration;
    /**
     * Current browse filter, kept across browse re-renders and passed to `NativeTemplateFilters`.
     */
    private String category = "全部";

    /**
     * Opens on the browse screen, because a null initial entry means no preselection.
     */
    static void show(
            Activity activity,
            NativeUi ui,
            JSONObject sourceCanvas,
            JSONObject selectedTemplate,
            String ratio,
            String tabId,
            BooleanSupplier current,
            Preview preview,
            Actions actions
    ) {
        showSelected(activity, ui, sourceCanvas, selectedTemplate, ratio, tabId, current, preview, actions, null);
    }

    /**
     * `initial` is either a saved private template (it carries a `canvas` key) or a catalog entry
     * (looked up by its `id`). Validation failures in the constructor or in `open` end with a
     * toast, and no dialog is shown.
     */
    static void showSelected(
            Activity activity,
            NativeUi ui,
            JSONObject sourceCanvas,
            JSONObject selectedTemplate,
            String ratio,
            String tabId,
            BooleanSupplier current,
            Preview preview,
            Actions actions,
            JSONObject initial
    ) {
        try {
            new NativeTemplateMarketDialog(
                    activity,
                    ui,
                    sourceCanvas,
                    selectedTemplate,
                    ratio,
                    tabId,
                    current,
                    preview,
                    actions
            ).open(initial);
        } catch (JSONException | IllegalArgumentException error) {
            Toast.makeText(activity, "模板资料未就绪，请重新打开画布", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws `JSONException` when no usable template exists. `showSelected` turns that into the
     * toast.
     */
    private NativeTemplateMarketDialog(
            Activity activity,
            NativeUi ui,
            JSONObject sourceCanvas,
            JSONObject selectedTemplate,
            String ratio,
            String tabId,
            BooleanSupplier current,
            Preview preview,
            Actions actions
    ) throws JSONException {
        host = activity;
        this.ui = ui;
        this.ratio = ratio;
        this.current = current;
        this.preview = preview;
        this.actions = actions;
        // The copy means that `syncEdits` and later edits act only on the dialog's own data.
        source = copy(sourceCanvas);
        NativeCommerceTemplate.syncEdits(source);
        // The explicitly selected template wins. Otherwise the one embedded in the source canvas
        // is used.
        JSONObject selected = selectedTemplate == null ? null : selectedTemplate.optJSONObject("template");
        if (selected == null) selected = source.optJSONObject("template");
        seed = copy(selected);
        if (seed.length() == 0) throw new JSONException("Missing products");
        preferences = new NativeTemplateMarketPreferences(activity, tabId);
    }

    /**
     * All validation of `initial` happens before any view is created, so a rejected entry throws
     * without leaving a half-built dialog on screen.
     */
    private void open(JSONObject initial) throws JSONException {
        // A `canvas` key marks a saved private template, which is restored onto the current
        // products rather than built from the catalog.
        boolean initialModifiesCurrentCanvas = initial != null && initial.has("canvas");
        JSONObject catalogEntry = null;
        JSONObject initialCandidate = null;
        if (initial != null) {
            if (initialModifiesCurrentCanvas) {
                JSONObject saved = initial.optJSONObject("canvas");
                if (saved == null) throw new JSONException("Missing saved canvas");
                JSONObject template = saved.optJSONObject("template");
                // A saved canvas whose template id is no longer available in the catalog is
                // rejected, just like a retired catalog entry.
                if (template == null || !NativeTemplateCatalog.available(
                        template.optString("templateId"))) {
                    throw new IllegalArgumentException("Retired template");
                }
                catalogEntry = copy(initial);
                initialCandidate = restoreSaved(catalogEntry);
            } else {
                catalogEntry = NativeTemplateCatalog.find(initial.optString("id"));
                if (catalogEntry == null
                        || !NativeTemplateCatalog.available(catalogEntry.optString("id"))) {
                    throw new IllegalArgumentException("Unknown or retired template");
                }
                initialCandidate = catalogCandidate(catalogEntry, source, seed);
            }
            // Candidates still holding preview-only materials cannot be opened for use, whether
            // they come from the catalog or from a saved template.
            if (NativeTemplateShowcase.containsPreviewMaterials(initialCandidate)) {
                throw new IllegalArgumentException("Preview materials cannot be selected");
            }
        }
        shell = ui.column();
        shell.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16));
        dialog = new AlertDialog.Builder(host).setView(shell).create();
        dialog.show();
        // Width is the smaller of screen width minus 20dp and 620dp. For example, at density 3 on
        // a 1080px screen that is min(1020, 1860) = 1020px. Resize mode lets the content shrink
        // when a keyboard opens.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(0xffffffff, 24));
            dialog.getWindow().setLayout(
                    Math.min(host.getResources().getDisplayMetrics().widthPixels - ui.d(20),
                            ui.d(620)),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
        if (initial == null) {
            browse();
        } else {
            previewExamplePresenter = !initialModifiesCurrentCanvas && !hasAvatar(initialCandidate);
            detail(catalogEntry, initialCandidate, initialModifiesCurrentCanvas);
        }
    }

    /**
     * All four conditions must hold: the dialog exists and is showing, the activity is not
     * finishing, and the caller still reports this canvas as current.
     */
    private boolean active() {
        return dialog != null && dialog.isShowing() && !host.isFinishing() && current.getAsBoolean();
    }

    private boolean editable() {
        return active() && !applying;
    }

    /**
     * Raising the generation on entry makes every pending picker or media callback stale, so none
     * can change the candidate while it is being saved. Cancel and outside-touch are disabled only
     * for the duration of the save.
     */
    private void setApplying(boolean value) {
        applying = value;
        if (value) renderGeneration++;
        dialog.setCancelable(!value);
        dialog.setCanceledOnTouchOutside(!value);
        setControlsEnabled(shell, !value);
        if (apply != null) apply.setEnabled(!value);
        if (value) {
            apply.setText("正在保存模板…");
            status.setText("正在保存画布和商品选择");
        }
    }

    /**
     * Only clickable views are toggled, and the method recurses through every nested group. Plain
     * text and layout containers are left as they are.
     */
    private void setControlsEnabled(View view, boolean enabled) {
        if (view.isClickable()) view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                setControlsEnabled(group.getChildAt(index), enabled);
            }
        }
    }

    /**
     * The back button appears only on the detail screen and returns to browse. Close is ignored
     * while saving or when the dialog is no longer active.
     */
    private void header(String title, boolean detail) {
        LinearLayout row = ui.row();
        if (detail) {
            TextView back = ui.button("‹", false, () -> {
                try {
                    browse();
                } catch (JSONException error) {
                    error(error);
                }
            });
            back.setTextSize(26);
            back.setPadding(0, 0, 0, 0);
            row.addView(back, new LinearLayout.LayoutParams(ui.d(42), ui.d(42)));
        }
        TextView heading = ui.text(title, 21, 0xff1f2d27, true);
        LinearLayout.LayoutParams headingParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (detail) headingParams.leftMargin = ui.d(8);
        row.addView(heading, headingParams);
        TextView close = ui.button("关闭", false, () -> {
            if (editable()) dialog.dismiss();
        });
        close.setTextSize(13);
        close.setPadding(0, 0, 0, 0);
        row.addView(close, new LinearLayout.LayoutParams(ui.d(60), ui.d(42)));
        shell.addView(row);
        ui.space(shell, 8);
    }

    /**
     * Caps the scroller at the larger of 240dp and 89% of the screen height minus `reservedDp`.
     * For example, 2400px at density 3 with 106dp reserved gives 2136 − 318 = 1818px.
     */
    private ScrollView scroll(LinearLayout content, int reservedDp) {
        int maximum = Math.max(
                ui.d(240),
                Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.89f)
                        - ui.d(reservedDp)
        );
        ScrollView scroller = new ScrollView(host) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // An unspecified parent height becomes the cap, and any other height is clamped to
                // it. Measuring with AT_MOST lets short content wrap instead of filling the cap.
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int height = mode == MeasureSpec.UNSPECIFIED
                        ? maximum
                        : Math.min(maximum, MeasureSpec.getSize(heightMeasureSpec));
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
                );
            }
        };
        scroller.setFillViewport(false);
        scroller.addView(content);
        shell.addView(scroller, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return scroller;
    }

    /**
     * Clearing `previewFrame`, `status` and `apply` turns `render()` into a no-op and makes
     * `error()` fall back to a toast while the list is shown.
     */
    private void browse() throws JSONException {
        if (applying) return;
        // Invalidates callbacks started from a detail screen that is being left.
        renderGeneration++;
        selectedEntry = null;
        candidate = null;
        previewFrame = null;
        status = null;
        apply = null;
        previewExamplePresenter = false;
        shell.removeAllViews();
        header("模板市场", false);
        TextView summary = ui.text("选一套成品画面，换商品和主播即可使用", 12, 0xff6f8078, false);
        shell.addView(summary);
        ui.space(shell, 12);
        LinearLayout filters = NativeTemplateFilters.create(
                host,
                ui,
                NativeTemplateCatalog.market(),
                category,
                selected -> {
                    // Filter taps are ignored while saving. Otherwise the list is rebuilt for the
                    // new category.
                    if (!editable()) return;
                    category = selected;
                    try {
                        browse();
                    } catch (JSONException error) {
                        error(error);
                    }
                }
        );
        LinearLayout list = ui.column();
        list.addView(filters);
        ui.space(list, 14);
        // 106dp is held back for the header and summary above the scroller.
        scroll(list, 106);
        JSONArray market = NativeTemplateCatalog.market();
        int displayed = 0;
        LinearLayout row = null;
        // Cards are laid out two per row.
        for (int index = 0; index < market.length(); index++) {
            JSONObject entry = market.optJSONObject(index);
            if (entry == null || !NativeTemplateFilters.matches(entry, category)) continue;
            // Every even-numbered card starts a new row, and each later card in the row gets a
            // 10dp gap on its left.
            if (displayed % 2 == 0) {
                row = ui.row();
                row.setGravity(Gravity.TOP);
                list.addView(row);
                ui.space(list, 10);
            }
            LinearLayout card = marketCard(entry, false);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1
            );
            if (displayed % 2 == 1) cardParams.leftMargin = ui.d(10);
            row.addView(card, cardParams);
            displayed++;
        }
        // An odd count leaves the last row with one card. The weighted spacer keeps that card at
        // half width. For example, five matches give three rows and the third row gets a spacer.
        if (displayed % 2 == 1 && row != null) {
            View spacer = new SpaceView(host);
            LinearLayout.LayoutParams spacerParams =
                    new LinearLayout.LayoutParams(0, 1, 1);
            spacerParams.leftMargin = ui.d(10);
            row.addView(spacer, spacerParams);
        }
        if (displayed == 0) {
            TextView empty = ui.text("这个分类暂时没有模板", 14, 0xff6f8078, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(ui.d(16), ui.d(48), ui.d(16), ui.d(48));
            list.addView(empty);
        }
    }

    /**
     * Builds one card whose preview frame keeps the canvas aspect ratio. The candidate is computed
     * up front, so opening the card shows exactly what the thumbnail was built from.
     */
    private LinearLayout marketCard(JSONObject entry, boolean mine) throws JSONException {
        LinearLayout card = ui.column();
        card.setPadding(ui.d(6), ui.d(6), ui.d(6), ui.d(10));
        card.setBackground(ui.outlined(0xffffffff, 18));
        FrameLayout frame = new FrameLayout(host) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // A "16:9" ratio gives height = width × 9/16, and any other ratio gives width ×
                // 16/9. For example, a 300px-wide card is 169px tall for 16:9 and 533px tall
                // otherwise.
                float ratioHeight = "16:9".equals(ratio)
                        ? 9f / 16f : 16f / 9f;
                int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * ratioHeight);
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }
        };
        frame.setBackground(ui.surface(0xfff2f7f3, 14));
        frame.setClipToOutline(true);
        card.addView(frame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // Saved templates are re-targeted to the current products. Catalog entries are merged onto
        // the source canvas and seed.
        JSONObject candidate = mine
                ? restoreSaved(entry)
                : catalogCandidate(entry, source, seed);
        View preview = mine
                ? this.preview.create(copy(candidate))
                : this.preview.showcase(copy(entry), () -> {
                    if (!editable()) return;
                    try {
                        previewExamplePresenter = !hasAvatar(candidate);
                        detail(entry, candidate, false);
                        if (apply != null) apply.performClick();
                    } catch (JSONException error) {
                        error(error);
                    }
                });
        // Falls back to the plain preview when the showcase supplies no view, and for saved
        // templates the second `create` runs again.
        if (preview == null) preview = this.preview.create(copy(candidate));
        if (preview != null) frame.addView(preview, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        ui.space(card, 8);
        TextView name = ui.text(
                entry.optString("name", "我的模板"),
                14,
                0xff1f2d27,
                true
        );
        name.setMaxLines(1);
        card.addView(name);
        // A non-empty scene list goes on a second line and allows the label two lines. Otherwise a
        // fixed suffix follows the category on one line.
        String scenes = mine ? "" : NativeTemplateTags.scenes(entry);
        TextView category = ui.text(
                mine
                        ? "私有模板 · 自动换成本场商品"
                        : entry.optString("category")
                        + (scenes.isEmpty()
                        ? " · 示例商品与主播"
                        : "\n" + scenes),
                11,
                0xff6f8078,
                false
        );
        category.setMaxLines(scenes.isEmpty() ? 1 : 2);
        ui.space(card, 4);
        card.addView(category);
        card.setContentDescription(entry.optString("name") + "，查看模板预览");
        card.setFocusable(true);
        // Opening needs only `active()`, not `editable()`. `detail()` itself returns early while a
        // save is pending.
        View.OnClickListener open = view -> {
            if (!active()) return;
            try {
                previewExamplePresenter = !mine && !hasAvatar(candidate);
                detail(entry, candidate, mine);
            } catch (JSONException error) {
                error(error);
            }
        };
        card.setOnClickListener(open);
        frame.setOnClickListener(view -> card.performClick());
        if (mine) {
            // Long-press deletion removes only the stored template entry and then rebuilds the
            // browse list.
            card.setOnLongClickListener(view -> {
                new AlertDialog.Builder(host)
                        .setTitle("删除这个私有模板？")
                        .setMessage("不会删除画布、商品或主播素材。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (ignored, ignore) -> {
                            preferences.remove(entry.optString("id"));
                            try {
                                browse();
                            } catch (JSONException error) {
                                error(error);
                            }
                        })
                        .show();
                return true;
            });
        }
        return card;
    }

    /**
     * Starts from a copy of the canvas, removes its background layers, and forces the template's
     * own background mode. It then lets the catalog configure the template for this entry id and
     * for whether the canvas already has a real avatar. The input objects are not modified.
     */
    private JSONObject catalogCandidate(
            JSONObject entry,
            JSONObject baseCanvas,
            JSONObject baseTemplate
    ) throws JSONException {
        JSONObject baseline = copy(baseCanvas);
        JSONObject scene = copy(baseTemplate).put("backgroundMode", "template");
        clearMarketBackground(baseline);
        NativeCommerceTemplate.apply(
                baseline,
                NativeTemplateCatalog.configure(scene, entry.optString("id"), hasAvatar(baseline)),
                ratio
        );
        return baseline;
    }

    /**
     * Re-targets a saved canvas to the products in `seed`. An empty saved template yields a plain
     * copy of the source.
     */
    private JSONObject restoreSaved(JSONObject entry) throws JSONException {
        JSONObject saved = copy(entry.optJSONObject("canvas"));
        JSONObject savedTemplate = saved.optJSONObject("template");
        if (savedTemplate == null) return copy(source);
        JSONArray oldProducts = savedTemplate.optJSONArray("productIds");
        JSONArray newProducts = seed.optJSONArray("productIds");
        boolean sameProducts = sameProductSelection(oldProducts, newProducts);
        JSONObject template = copy(savedTemplate);
        // The saved product list is always replaced by the current seed's list, which is
        // deep-copied by serialization, or by an empty array when the seed has none.
        template.put("productIds", newProducts == null
                ? new JSONArray()
                : new JSONArray(newProducts.toString()));
        // A different product selection invalidates the saved copy, stickers and background.
        if (!sameProducts) {
            template.put("slots", new JSONArray(
                    seed.optJSONArray("slots") == null
                            ? "[]"
                            : seed.optJSONArray("slots").toString()
            ));
            template.put("manual", false);
            // Dropping the saved template forces `apply` to rebuild from the adjusted template
            // instead of keeping the old product content.
            saved.remove("template");
        }
        JSONArray savedLayers = saved.optJSONArray("layers");
        JSONArray kept = new JSONArray();
        if (savedLayers != null) {
            for (int index = 0; index < savedLayers.length(); index++) {
                JSONObject layer = savedLayers.optJSONObject(index);
                if (layer == null) continue;
                JSONObject properties = layer.optJSONObject("properties");
                boolean oldSticker = properties != null
                        && "product_sticker".equals(
                        properties.optString("role")
                );
                // When the product selection differs, product stickers are dropped because they
                // were made for the old products. Every other layer is kept.
                if (sameProducts || !oldSticker) kept.put(layer);
            }
        }
        saved.put("layers", kept);
        if (!sameProducts) {
            clearMarketBackground(saved);
            template.put("backgroundMode", "template");
        }
        // Product layers whose `productId` is not in the new selection are removed before the
        // template is applied.
        pruneProductLayers(saved, newProducts);
        JSONObject result = copy(saved);
        NativeCommerceTemplate.apply(result, template, ratio);
        // Geometry is restored whenever the two product lists have the same length, even if the
        // ids differ. For example, saved [a, b] and current [c, d] still get their layout back,
        // matched by copy slot and product index.
        if (oldProducts != null && newProducts != null
                && oldProducts.length() == newProducts.length()) {
            restoreGeometry(result, savedLayers);
        }
        return result;
    }

    /**
     * For each target layer with a key, the first saved layer with the same key supplies whichever
     * of the six geometry values it has. Layers without a key, or with no saved match, keep their
     * new geometry.
     */
    private static void restoreGeometry(
            JSONObject target,
            JSONArray savedLayers
    ) throws JSONException {
        JSONArray layers = target.optJSONArray("layers");
        if (layers == null || savedLayers == null) return;
        String[] keys = {"x", "y", "width", "height", "rotation", "opacity"};
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            String key = layerKey(layer);
            if (key.isEmpty()) continue;
            for (int saved = 0; saved < savedLayers.length(); saved++) {
                JSONObject previous = savedLayers.optJSONObject(saved);
                if (previous == null || !key.equals(layerKey(previous))) continue;
                for (String geometry : keys) {
                    if (previous.has(geometry)) layer.put(geometry, previous.get(geometry));
                }
                break;
            }
        }
    }

    /**
     * Copy layers are matched by slot name and product layers by template index. Every other role
     * returns an empty key and is never matched.
     */
    private static String layerKey(JSONObject layer) {
        JSONObject properties = layer.optJSONObject("properties");
        if (properties == null) return "";
        String role = properties.optString("role");
        if ("commerce_text".equals(role)) {
            return "copy:" + properties.optString("templateSlot");
        }
        if ("commerce_product".equals(role)) {
            return "product:" + properties.optInt("templateIndex");
        }
        return "";
    }

    /**
     * Rebuilds the whole detail screen from copies of the entry and candidate. The generation bump
     * invalidates any picker started from the previous screen.
     */
    private void detail(
            JSONObject entry,
            JSONObject nextCandidate,
            boolean mine
    ) throws JSONException {
        if (applying) return;
        selectedEntry = copy(entry);
        candidate = copy(nextCandidate);
        renderGeneration++;
        if (hasAvatar(candidate)) previewExamplePresenter = false;
        shell.removeAllViews();
        header(entry.optString("name", "模板预览"), true);
        TextView detailSummary = ui.text(
                mine
                        ? "已带入本场商品，保存的背景和主播可继续更换"
                        : entry.optString("description", "换入自己的素材，直接预览完整画面"),
                12,
                0xff6f8078,
                false
        );
        shell.addView(detailSummary);
        ui.space(shell, 8);
        if (!mine) {
            String productBrief = NativeTemplateTags.details(entry);
            if (!productBrief.isEmpty()) {
                shell.addView(ui.text(productBrief, 12, 0xff6f8078, false));
                ui.space(shell, 8);
            }
        }
        LinearLayout body = ui.column();
        // 210dp is reserved for the header, summaries, status line and apply button outside the
        // scroller.
        scroll(body, 210);
        previewFrame = new FrameLayout(host);
        previewFrame.setBackground(ui.surface(0xfff2f7f3, 18));
        previewFrame.setClipToOutline(true);
        // The preview box is 190dp tall for 16:9 and 316dp otherwise. `render()` fills it.
        body.addView(previewFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.d("16:9".equals(ratio) ? 190 : 316)
        ));
        ui.space(body, 8);
        if (previewExamplePresenter) {
            TextView notice = ui.text(
                    "示例仅预览效果 · 使用时选择实际主播和商品",
                    11,
                    0xff1a8f60,
                    false
            );
            notice.setPadding(ui.d(10), ui.d(7), ui.d(10), ui.d(7));
            notice.setBackground(ui.surface(0xffdff7ea, 10));
            body.addView(notice);
            ui.space(body, 8);
        }
        LinearLayout sceneActions = ui.row();
        TextView presenterMode = chip(
                "数字人讲解",
                hasAvatar(candidate) || previewExamplePresenter,
                () -> chooseAvatar()
        );
        TextView productMode = chip(
                "商品展示",
                !hasAvatar(candidate) && !previewExamplePresenter,
                () -> {
                    // Switching to product mode removes every avatar layer and has the catalog
                    // re-lay out the template without a presenter. It then rebuilds the screen so
                    // that chips and labels match.
                    if (!editable()) return;
                    try {
                        previewExamplePresenter = false;
                        JSONArray layers = candidate.optJSONArray("layers");
                        JSONArray kept = new JSONArray();
                        if (layers != null) for (int index = 0; index < layers.length();
                                                 index++) {
                            JSONObject layer = layers.optJSONObject(index);
                            if (layer == null || "avatar".equals(layer.optString("type"))) continue;
                            kept.put(layer);
                        }
                        candidate.put("layers", kept);
                        reflow();
                        detail(selectedEntry, candidate, mine);
                    } catch (JSONException error) {
                        error(error);
                    }
                }
        );
        sceneActions.addView(presenterMode, new LinearLayout.LayoutParams(
                0,
                ui.d(38),
                1
        ));
        LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(
                0,
                ui.d(38),
                1
        );
        productParams.leftMargin = ui.d(6);
        sceneActions.addView(productMode, productParams);
        body.addView(sceneActions);
        ui.space(body, 10);
        LinearLayout replaceRow = ui.row();
        LinearLayout visualRow = ui.row();
        replaceButton(replaceRow, "商品", "更换本场商品", this::chooseProducts);
        replaceButton(
                replaceRow,
                "数字人",
                hasAvatar(candidate) ? "更换主播" : "选择主播",
                this::chooseAvatar
        );
        replaceButton(
                visualRow,
                "背景",
                "更换背景图片",
                () -> chooseMedia(false)
        );
        replaceButton(
                visualRow,
                "贴图",
                "更换透明商品贴图",
                () -> chooseMedia(true)
        );
        body.addView(replaceRow);
        ui.space(body, 6);
        body.addView(visualRow);
        ui.space(body, 8);
        body.addView(ui.text(
                "商品原图有底色时，可换入已有透明贴图，露出后面的主播和背景。",
                11,
                0xff6f8078,
                false
        ));
        ui.space(body, 6);
        TextView edit = ui.button("编辑文案", false, this::editCopy);
        edit.setTextSize(13);
        body.addView(edit);
        ui.space(body, 8);
        status = ui.text("", 12, 0xff6f8078, false);
        status.setPadding(0, ui.d(8), 0, ui.d(8));
        shell.addView(status);
        apply = ui.button("使用模板 · 免费", true, () -> {
            if (applying) return;
            if (!active()) {
                errorText("画布已切换，请重新打开模板市场");
                return;
            }
            if (!hasProducts(candidate)) {
                chooseProducts();
                return;
            }
            if (previewExamplePresenter && !hasAvatar(candidate)) {
                chooseAvatar();
                return;
            }
            try {
                JSONObject finalCanvas = copy(candidate);
                // The lock is taken before calling the host, so the UI is frozen even if the
                // result callback runs synchronously.
                setApplying(true);
                actions.apply(finalCanvas, success -> {
                    // The lock is released before the activity check, so a failure leaves controls
                    // usable. A failed save re-renders and keeps the candidate so the user can
                    // retry.
                    setApplying(false);
                    if (!active()) return;
                    if (success) dialog.dismiss();
                    else {
                        render();
                        status.setText("未保存，当前预览已保留，可重试");
                    }
                });
            } catch (JSONException | IllegalArgumentException error) {
                setApplying(false);
                render();
                error(error);
            }
        });
        shell.addView(apply);
        render();
    }

    /**
     * Adds a weighted 72dp tile with a title and caption. Every tile after the first in its row
     * gets a 6dp left margin. Taps are ignored unless editing is allowed.
     */
    private void replaceButton(
            LinearLayout row,
            String title,
            String caption,
            Runnable action
    ) {
        LinearLayout button = ui.column();
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(ui.d(14), ui.d(10), ui.d(10), ui.d(10));
        button.setBackground(ui.interactiveSurface(0xfff2f7f3, 18, 0x221a8f60));
        button.addView(ui.text(title + "  ›", 15, 0xff1f2d27, true));
        ui.space(button, 4);
        button.addView(ui.text(caption, 11, 0xff6f8078, false));
        button.setOnClickListener(view -> {
            if (editable()) action.run();
        });
        button.setFocusable(true);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ui.d(72), 1);
        if (row.getChildCount() > 0) params.leftMargin = ui.d(6);
        row.addView(button, params);
    }

    /**
     * Sends a copy of the current template to the product picker and remembers the generation. A
     * result arriving after any re-render, or a null result, is dropped.
     */
    private void chooseProducts() {
        if (!editable() || candidate == null) return;
        int requestGeneration = renderGeneration;
        try {
            JSONObject oldTemplate = copy(candidate.getJSONObject("template"));
            actions.chooseProducts(oldTemplate, selected -> {
                if (!editable() || candidate == null
                        || requestGeneration != renderGeneration || selected == null) {
                    return;
                }
                try {
                    JSONObject next = copy(candidate);
                    JSONObject adapted = NativeTemplateCatalog.configure(
                            selected,
                            catalogId(),
                            hasAvatar(next)
                    );
                    // A different primary product or product set makes old stickers and custom
                    // backgrounds obsolete, so both are cleared and the template background is
                    // restored.
                    if (!sameProductSelection(
                            oldTemplate.optJSONArray("productIds"),
                            adapted.optJSONArray("productIds")
                    )) {
                        removeStickers(next);
                        clearMarketBackground(next);
                        adapted.put("backgroundMode", "template");
                    }
                    pruneProductLayers(next, adapted.optJSONArray("productIds"));
                    // The new canvas is built on a copy and assigned only after `apply` succeeds.
                    // `render()` is enough here because the chips and labels do not depend on
                    // products.
                    NativeCommerceTemplate.apply(next, adapted, ratio);
                    candidate = next;
                    render();
                } catch (JSONException | IllegalArgumentException error) {
                    error(error);
                }
            });
        } catch (JSONException error) {
            error(error);
        }
    }

    /**
     * The avatar picker returns a whole canvas, which is re-configured for whether it now holds a
     * real avatar. A full `detail()` rebuild follows because chips and the avatar button label
     * depend on it.
     */
    private void chooseAvatar() {
        if (!editable() || candidate == null) return;
        int requestGeneration = renderGeneration;
        try {
            actions.chooseAvatar(copy(candidate), selected -> {
                if (!editable() || candidate == null
                        || requestGeneration != renderGeneration || selected == null) {
                    return;
                }
                try {
                    JSONObject next = copy(selected);
                    NativeCommerceTemplate.apply(next, NativeTemplateCatalog.configure(
                            next.getJSONObject("template"),
                            catalogId(),
                            hasAvatar(next)
                    ), ratio);
                    candidate = next;
                    previewExamplePresenter = false;
                    detail(selectedEntry, next, selectedEntry.has("canvas"));
                } catch (JSONException | IllegalArgumentException error) {
                    error(error);
                }
            });
        } catch (JSONException error) {
            error(error);
        }
    }

    /**
     * Picking media is two asynchronous steps: choose, then load. Each step checks its own
     * generation, so a re-render between them cancels the update.
     */
    private void chooseMedia(boolean product) {
        if (!editable() || candidate == null) return;
        int requestGeneration = renderGeneration;
        Consumer<JSONObject> done = media -> {
            if (!editable() || candidate == null || media == null
                    || requestGeneration != renderGeneration) return;
            // The load gets a fresh generation, so any render or new pick during loading discards
            // this load's result.
            int loadGeneration = ++renderGeneration;
            status.setText("正在准备图片预览…");
            actions.loadMedia(media, () -> {
                if (!editable() || candidate == null
                        || loadGeneration != renderGeneration) return;
                try {
                    JSONObject next = copy(candidate);
                    putMedia(next, media, product);
                    // Only a sticker re-applies the template, so product content makes room for
                    // it. A background swap leaves the rest of the layout alone.
                    if (product) NativeCommerceTemplate.apply(
                            next,
                            next.getJSONObject("template"),
                            ratio
                    );
                    candidate = next;
                    render();
                } catch (JSONException | IllegalArgumentException error) {
                    error(error);
                }
            });
        };
        try {
            if (product) {
                actions.chooseSticker(
                        copy(candidate.getJSONObject("template")),
                        done
                );
            } else actions.chooseBackground(done);
        } catch (JSONException error) {
            error(error);
        }
    }

    /**
     * Rejects media without a saved asset id, taken from `id` or else `assetId`. The exception
     * message reaches the status line through `error()`.
     */
    private void putMedia(
            JSONObject next,
            JSONObject media,
            boolean product
    ) throws JSONException {
        String assetId = media.optString("id", media.optString("assetId"));
        if (assetId.trim().isEmpty()) {
            throw new IllegalArgumentException("这张图片尚未保存，请选择已有素材");
        }
        JSONArray layers = next.optJSONArray("layers");
        JSONArray kept = new JSONArray();
        if (layers != null) {
            for (int index = 0; index < layers.length(); index++) {
                JSONObject layer = layers.optJSONObject(index);
                if (layer == null) continue;
                JSONObject properties = layer.optJSONObject("properties");
                // In background mode, background-type layers, market backgrounds and untransformed
                // full-canvas images are replaced. Missing coordinates read as NaN here, so an
                // image with no geometry is not treated as a background.
                boolean oldBackground = !product
                        && ("background".equals(layer.optString("type"))
                        || (properties != null
                        && "market_background".equals(properties.optString("role")))
                        || ("image".equals(layer.optString("type"))
                        && layer.optDouble("x") == 0
                        && layer.optDouble("y") == 0
                        && layer.optDouble("width") == 100
                        && layer.optDouble("height") == 100));
                boolean oldSticker = product
                        && properties != null
                        && "product_sticker".equals(
                        properties.optString("role")
                );
                if (oldBackground || oldSticker) continue;
                kept.put(layer);
            }
        }
        // At most 15 kept layers are allowed, so the canvas holds no more than 16 layers once the
        // new one is added.
        if (kept.length() >= 16) {
            throw new IllegalArgumentException("图层已满，请删除一些图层后再替换图片");
        }
        JSONObject layer = NativeSceneModel.layer(
                "image",
                product ? "商品贴图" : "模板背景"
        );
        layer.getJSONObject("properties")
                .put("assetId", assetId)
                .put("fit", product ? "contain" : "cover")
                .put("role", product
                        ? "product_sticker"
                        : "market_background");
        // The sticker records the product ids it was made for, as the JSON text of the current
        // array.
        if (product) {
            layer.getJSONObject("properties")
                    .put("productIds", next.getJSONObject("template")
                            .optJSONArray("productIds").toString());
        }
        // A background goes to the bottom of the stack; a sticker goes on top.
        if (!product) {
            next.getJSONObject("template").put("backgroundMode", "custom");
            layer.put("x", 0).put("y", 0).put("width", 100).put("height", 100);
            JSONArray ordered = new JSONArray().put(layer);
            for (int index = 0; index < kept.length(); index++) {
                ordered.put(kept.get(index));
            }
            kept = ordered;
        } else kept.put(layer);
        next.put("layers", kept);
    }

    /**
     * Re-runs the catalog configuration for the current avatar state and applies it to the
     * candidate in place.
     */
    private void reflow() throws JSONException {
        JSONObject template = NativeTemplateCatalog.configure(
                candidate.getJSONObject("template"),
                catalogId(),
                hasAvatar(candidate)
        );
        NativeCommerceTemplate.apply(candidate, template, ratio);
    }

    /**
     * Edits a copy of the template's copy slots in a secondary dialog. The candidate changes only
     * when the user saves.
     */
    private void editCopy() {
        if (!editable() || candidate == null) return;
        try {
            JSONObject scene = copy(candidate.getJSONObject("template"));
            LinearLayout form = ui.column();
            form.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(12));
            String[] keys = {
                    "title",
                    "tags",
                    "core",
                    "headline",
                    "trust",
                    "badge",
                    "banner"
            };
            String[] labels = {
                    "商品标题",
                    "标签 · 用 · 分隔",
                    "核心卖点",
                    "展示标题",
                    "资质说明 · 有凭证再填写",
                    "商品角标",
                    "底部横幅"
            };
            EditText[] fields = new EditText[keys.length];
            LinearLayout advanced = ui.column();
            // The keys and labels are parallel arrays. Title, core selling point and banner
            // (indices 0, 2, 6) stay visible, and the rest sit in a collapsible section. Title and
            // headline allow 40 characters, and the others allow 24.
            for (int index = 0; index < keys.length; index++) {
                JSONObject slot = slot(scene, keys[index]);
                LinearLayout target = index == 0 || index == 2 || index == 6
                        ? form : advanced;
                fields[index] = ui.field(
                        target,
                        labels[index],
                        slot == null ? "" : slot.optString("text"),
                        false
                );
                fields[index].setTextSize(14);
                fields[index].setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(index == 0 || index == 3 ? 40 : 24)
                });
            }
            TextView more = ui.button(
                    "更多文案 ▾",
                    false,
                    () -> advanced.setVisibility(
                            advanced.getVisibility() == View.GONE
                                    ? View.VISIBLE : View.GONE
                    )
            );
            more.setTextSize(13);
            form.addView(more);
            advanced.setVisibility(View.GONE);
            form.addView(advanced);
            ScrollView scroller = new ScrollView(host);
            scroller.addView(form);
            AlertDialog editor = new AlertDialog.Builder(host)
                    .setTitle("编辑文案")
                    .setView(scroller)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存文案", null)
                    .create();
            editor.show();
            if (editor.getWindow() != null) {
                editor.getWindow().setLayout(
                        Math.min(
                                host.getResources().getDisplayMetrics().widthPixels
                                        - ui.d(28),
                                ui.d(420)
                        ),
                        Math.min(
                                Math.round(host.getResources().getDisplayMetrics().heightPixels
                                        * 0.80f),
                                ui.d(620)
                        )
                );
            }
            // Replacing the positive listener after `show()` keeps the editor open when saving
            // fails, because AlertDialog's own listener would dismiss it.
            editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!editable()) return;
                try {
                    for (int index = 0; index < keys.length; index++) {
                        String value = fields[index].getText().toString().trim();
                        JSONObject slot = slot(scene, keys[index]);
                        // Unchanged or missing slots are skipped. An emptied field hides both the
                        // slot and every text layer bound to it.
                        if (slot == null || value.equals(slot.optString("text"))) continue;
                        slot.put("text", value)
                                .put("visible", !value.isEmpty())
                                .put("manual", true);
                        JSONArray layers = candidate.optJSONArray("layers");
                        if (layers != null) {
                            for (int layer = 0; layer < layers.length(); layer++) {
                                JSONObject item = layers.optJSONObject(layer);
                                if (item == null) continue;
                                JSONObject properties = item.optJSONObject("properties");
                                if (properties != null
                                        && "commerce_text".equals(
                                        properties.optString("role")
                                )
                                        && keys[index].equals(
                                        properties.optString("templateSlot")
                                )) {
                                    properties.put("text", value).put("manual", true);
                                    item.put("visible", !value.isEmpty());
                                }
                            }
                        }
                    }
                    scene.put("manual", true);
                    // Layer geometry is captured before `apply` and restored afterwards, so text
                    // the user moved keeps its place after a re-layout.
                    JSONArray before = new JSONArray(candidate.optJSONArray("layers").toString());
                    NativeCommerceTemplate.apply(candidate, scene, ratio);
                    restoreGeometry(candidate, before);
                    render();
                    editor.dismiss();
                } catch (JSONException | IllegalArgumentException error) {
                    error(error);
                }
            });
        } catch (JSONException error) {
            error(error);
        }
    }

    /**
     * Prompts for a name, at most 24 characters and defaulting to the entry's name, and stores the
     * synced candidate in the preferences. The local `dialog` shadows the field, so `dismiss`
     * closes only this prompt.
     */
    private void save() {
        if (!editable() || candidate == null) return;
        EditText name = new EditText(host);
        name.setText(selectedEntry.optString("name", "我的带货模板"));
        name.setSelectAllOnFocus(true);
        name.setSingleLine(true);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        name.setPadding(ui.d(18), ui.d(12), ui.d(18), ui.d(12));
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("保存为我的模板")
                .setMessage("仅当前账号的工作空间可见，下次自动换成本场商品。长按卡片可删除。")
                .setView(name)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.show();
        // An empty name shows an inline error and keeps the prompt open. That works because this
        // listener replaces the default, which would dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!editable()) return;
            String selectedName = name.getText().toString().trim();
            if (selectedName.isEmpty()) {
                name.setError("请填写模板名称");
                return;
            }
            try {
                NativeCommerceTemplate.syncEdits(candidate);
                preferences.save(selectedName, candidate);
                Toast.makeText(host, "已保存到我的模板", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            } catch (JSONException error) {
                error(error);
            }
        });
    }

    /**
     * Does nothing outside the detail screen. While saving, it only re-asserts the saving labels.
     */
    private void render() {
        if (previewFrame == null || candidate == null) return;
        if (applying) {
            apply.setEnabled(false);
            apply.setText("正在保存模板…");
            status.setText("正在保存画布和商品选择");
            return;
        }
        // Each render invalidates any picker callback captured before it.
        renderGeneration++;
        try {
            View rendered = preview.detail(copy(candidate), previewExamplePresenter);
            previewFrame.removeAllViews();
            if (rendered != null) previewFrame.addView(rendered, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
            ));
            status.setText(!hasProducts(candidate)
                    ? "先选择本场商品，模板会自动补齐商品画面"
                    : previewExamplePresenter
                    ? "示例数字人 · 使用时选择主播，也可切换商品展示"
                    : "预览与替换已有素材免费 · 应用后可继续编辑");
            apply.setText(!hasProducts(candidate)
                    ? "选择商品并使用模板"
                    : previewExamplePresenter
                    ? "选择主播并使用模板"
                    : "使用模板 · 免费");
            apply.setEnabled(true);
        } catch (JSONException | IllegalArgumentException error) {
            error(error);
            // A preview failure leaves apply disabled until a later render succeeds.
            apply.setEnabled(false);
        }
    }

    /**
     * Returns an empty id when there is no candidate or template, and the catalog receives that as
     * is.
     */
    private String catalogId() {
        JSONObject template = candidate == null
                ? null : candidate.optJSONObject("template");
        return template == null ? "" : template.optString("templateId");
    }

    private TextView chip(String label, boolean selected, Runnable action) {
        TextView view = ui.button(label, false, action);
        view.setTextSize(12);
        view.setMinHeight(0);
        view.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
        view.setTextColor(selected ? 0xff1a8f60 : 0xff1f2d27);
        view.setBackground(ui.interactiveSurface(
                selected ? 0xffdff7ea : 0xfff2f7f3,
                14,
                0x221a8f60
        ));
        view.setSelected(selected);
        return view;
    }

    /**
     * Messages go to the status line on the detail screen and to a toast while browsing. A null
     * message falls back to a generic retry text.
     */
    private void error(Exception exception) {
        if (status != null) {
            String message = exception.getMessage();
            status.setText(message == null ? "操作未完成，请重试" : message);
        } else Toast.makeText(host,
                exception.getMessage() == null ? "操作未完成，请重试" : exception.getMessage(),
                Toast.LENGTH_LONG).show();
    }

    private void errorText(String text) {
        if (status != null) status.setText(text);
        else Toast.makeText(host, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Only a visible avatar layer counts, where a missing `visible` means visible, and it must
     * carry a non-empty `avatarId` or `catalogId`. For example, a hidden avatar layer with an id
     * returns false.
     */
    private static boolean hasAvatar(JSONObject canvas) {
        JSONArray layers = canvas.optJSONArray("layers");
        if (layers == null) return false;
        for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null || !"avatar".equals(layer.optString("type"))
                    || !layer.optBoolean("visible", true)) continue;
            JSONObject properties = layer.optJSONObject("properties");
            if (properties != null && (!properties.optString("avatarId").isEmpty()
                    || !properties.optString("catalogId").isEmpty())) return true;
        }
        return false;
    }

    /**
     * Whitespace-only or blank product ids do not count as a selection.
     */
    private static boolean hasProducts(JSONObject canvas) {
        JSONObject template = canvas.optJSONObject("template");
        return template != null
                && !ids(template.optJSONArray("productIds")).isEmpty();
    }

    /**
     * Trims each id, skips blanks and removes duplicates. A null array gives an empty set.
     */
    private static Set<String> ids(JSONArray productIds) {
        HashSet<String> values = new HashSet<>();
        if (productIds == null) return values;
        for (int index = 0; index < productIds.length(); index++) {
            String value = productIds.optString(index).trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /**
     * Returns the first slot whose `key` matches, or null when there are no slots or no match.
     */
    private static JSONObject slot(JSONObject template, String key) {
        JSONArray slots = template.optJSONArray("slots");
        if (slots == null) return null;
        for (int index = 0; index < slots.length(); index++) {
            JSONObject slot = slots.optJSONObject(index);
            if (slot != null && key.equals(slot.optString("key"))) return slot;
        }
        return null;
    }

    /**
     * Removes product-sticker layers and also drops null entries from the layer array.
     */
    private static void removeStickers(JSONObject canvas) throws JSONException {
        JSONArray layers = canvas.optJSONArray("layers");
        JSONArray kept = new JSONArray();
        if (layers != null) for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            JSONObject properties = layer.optJSONObject("properties");
            if (properties == null || !"product_sticker".equals(
                    properties.optString("role")
            )) kept.put(layer);
        }
        canvas.put("layers", kept);
    }

    /**
     * The first id must match as well as the set of ids. For example, [a, b] and [b, a] differ,
     * [a, b, b] and [a, b] match, and null matches an empty array.
     */
    private static boolean sameProductSelection(
            JSONArray left,
            JSONArray right
    ) {
        String leftPrimary = left == null ? "" : left.optString(0).trim();
        String rightPrimary = right == null ? "" : right.optString(0).trim();
        return leftPrimary.equals(rightPrimary) && ids(left).equals(ids(right));
    }

    /**
     * Stickers are always kept, even when they cover the full canvas. Missing coordinates default
     * to -1, so an image without geometry is never removed as a background.
     */
    private static void clearMarketBackground(JSONObject canvas) throws JSONException {
        JSONArray layers = canvas.optJSONArray("layers");
        JSONArray kept = new JSONArray();
        if (layers != null) for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            JSONObject properties = layer.optJSONObject("properties");
            String role = properties == null ? "" : properties.optString("role");
            boolean sticker = "product_sticker".equals(role);
            // Full-canvas images count as backgrounds as well.
            boolean old = "background".equals(layer.optString("type"))
                    || "market_background".equals(role)
                    || "commerce_background".equals(role)
                    || ("image".equals(layer.optString("type"))
                    && layer.optDouble("x", -1) == 0
                    && layer.optDouble("y", -1) == 0
                    && layer.optDouble("width", -1) == 100
                    && layer.optDouble("height", -1) == 100);
            if (sticker || !old) kept.put(layer);
        }
        canvas.put("layers", kept);
    }

    /**
     * Non-product layers are always kept. A product layer survives only if its `productId` is in
     * the new set, so a product layer without properties is dropped.
     */
    private static void pruneProductLayers(
            JSONObject canvas,
            JSONArray nextProductIds
    ) throws JSONException {
        Set<String> next = ids(nextProductIds);
        JSONArray layers = canvas.optJSONArray("layers");
        JSONArray kept = new JSONArray();
        if (layers != null) for (int index = 0; index < layers.length(); index++) {
            JSONObject layer = layers.optJSONObject(index);
            if (layer == null) continue;
            JSONObject properties = layer.optJSONObject("properties");
            if (!"product".equals(layer.optString("type"))
                    || properties != null && next.contains(
                    properties.optString("productId")
            )) {
                kept.put(layer);
            }
        }
        canvas.put("layers", kept);
    }

    /**
     * Deep-copies through serialization, so the copy shares no nested objects with the input. A
     * null input yields an empty object.
     */
    private static JSONObject copy(JSONObject value) throws JSONException {
        return value == null ? new JSONObject() : new JSONObject(value.toString());
    }

    /**
     * Empty weighted filler that keeps a lone card at half width in the last browse row.
     */
    private static final class SpaceView extends View {
        SpaceView(Activity context) { super(context); }
    }
}
