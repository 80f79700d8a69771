/*
 * Builds the product-sticker flow as Android dialogs: a form where the user picks campaign
 * products, a display style, an item count and a resolution, then submits a generation task.
 * Static entry points adapt a NativeApi into the Client interface. They either open the form or
 * jump straight to progress polling or to the saved-result preview. In the form, open() builds
 * every view before loadProducts() and refreshQuote() run. Per-request version counters drop stale
 * async callbacks. The generating flag and requestKey lock the inputs once a submission starts.
 * poll() reschedules itself on the main looper until the task ends or its dialog closes, then
 * hands the saved asset to preview().
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance backs one open form dialog; all fields below are touched only from UI-thread
 * callbacks and view listeners.
 */
final class NativeProductStickerDialog {
    /**
     * Indexed by selectedMode and sent as stickerMode, so the order must match the three style
     * buttons built in open().
     */
    private static final String[] MODES = {"single", "group", "platform"};
    private final Activity host; private final NativeUi ui; private final Client api;
    private final String workspace; private final JSONObject campaign;
    private final BooleanSupplier current;
    private final Consumer<Consumer<String>> upload;
    private final BiFunction<JSONObject, Bitmap, View> canvasPreview;
    private final Consumer<JSONObject> selected;
    /**
     * Products fetched for this campaign, kept in the campaign's id order rather than response
     * arrival order.
     */
    private final ArrayList<JSONObject> products = new ArrayList<>();
    /**
     * Subset of products used for generation; holds the very same JSONObject instances as
     * products, which lets contains() and remove() in the picker match them.
     */
    private final ArrayList<JSONObject> picked = new ArrayList<>();
    private final TextView[] styleButtons = new TextView[3];
    /**
     * Ids read from the campaign by the last successful loadProducts(); empty either when the
     * campaign has none or after an invalid list was cleared.
     */
    private List<String> campaignProductIds = new ArrayList<>();
    /**
     * loadingProducts drives the placeholder text; productLoadVersion is bumped on each load so
     * responses from an earlier load are ignored.
     */
    private boolean loadingProducts; private int productLoadVersion;
    /**
     * Set when productIds() rejected the campaign, which keeps the reload button visible even
     * though campaignProductIds is empty.
     */
    private boolean invalidProductList;
    /**
     * selectedMode is 0 single, 1 group, 2 platform; the two version counters discard
     * reference-image and quote responses that a newer request has superseded.
     */
    private int selectedMode; private int referenceVersion; private int quoteVersion;
    /**
     * override is an uploaded reference URL that only applies while exactly one product is picked.
     * policy and credits come from the latest quote, with -1 meaning unknown. requestKey becomes
     * non-empty on the first submit and from then on locks the form.
     */
    private String override = "", policy = "", requestKey = ""; private int credits = -1;
    private AlertDialog dialog; private TextView status, quote, generateButton, productButton, referenceButton;
    private TextView closeButton;
    private TextView advancedToggle; private LinearLayout references, advanced; private Spinner count, resolution;
    private EditText prompt; private boolean generating;

    /**
     * Convenience overload that wraps the NativeApi without a backdrop handler, so the preview
     * never offers the scene button.
     */
    static void show(Activity host, NativeUi ui, NativeApi api, String workspace,
            JSONObject campaign, BooleanSupplier current, Consumer<Consumer<String>> upload, BiFunction<JSONObject, Bitmap, View> canvasPreview,
            Consumer<JSONObject> selected) {
        show(host, ui, client(api), workspace, campaign, current, upload, canvasPreview, selected);
    }
    static void resume(Activity host, NativeUi ui, NativeApi api, String workspace,
            String taskId, BooleanSupplier current, BiFunction<JSONObject, Bitmap, View> canvasPreview,
            Consumer<JSONObject> selected, Runnable reopen) {
        resume(host, ui, client(api), workspace, taskId, current, canvasPreview, selected, reopen);
    }
    static void preview(Activity host, NativeUi ui, NativeApi api, String workspace,
            JSONObject asset, BooleanSupplier current, BiFunction<JSONObject, Bitmap, View> canvasPreview,
            Consumer<JSONObject> selected, Runnable reopen) {
        preview(host, ui, client(api), workspace, asset, current, canvasPreview, selected, reopen);
    }

    /**
     * Passing a null backdrop makes Client.backdrop() return null, which preview() uses to hide
     * the backdrop action.
     */
    private static Client client(NativeApi api) {
        return client(api, null);
    }

    /**
     * Adapter that forwards requests and media loads unchanged and adds a template upload that
     * first writes the bitmap to a temporary PNG.
     */
    static Client client(NativeApi api, Consumer<JSONObject> backdrop) {
        return new Client() {
            @Override public void request(String method, String path, JSONObject body,
                    NativeApi.Result result) { api.request(method, path, body, result); }
            @Override public void mediaPoster(String workspaceId, String url,
                    boolean authenticated, NativeApi.Result result) {
                api.mediaPoster(workspaceId, url, authenticated, result);
            }
            @Override public Consumer<JSONObject> backdrop() { return backdrop; }
            @Override public void uploadTemplate(Activity host, String workspaceId,
                    Bitmap bitmap, NativeApi.Result result) {
                // PNG compression runs off the UI thread. The upload is started back on the UI
                // thread, and the result callback is always delivered there, on success or
                // failure.
                new Thread(() -> {
                    File file = null;
                    try {
                        file = File.createTempFile("commerce-template-", ".png", host.getCacheDir());
                        try (FileOutputStream output = new FileOutputStream(file)) {
                            // compress() returning false is turned into an IOException so the
                            // catch block deletes the half-written file and reports failure code
                            // 0.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                                throw new IOException();
                        }
                        // Effectively final copy of file so the upload lambda can capture it and
                        // delete it once the upload reports back either way.
                        File template = file;
                        host.runOnUiThread(() -> api.uploadLocal(host, template, workspaceId,
                                "image/png", (object, failure) -> {
                                    template.delete(); result.done(object, failure);
                                }));
                    } catch (Exception ignored) {
                        if (file != null) file.delete();
                        host.runOnUiThread(() -> result.done(null,
                                new NativeApi.Failure(0, "模板未保存，请重试")));
                    }
                }, "commerce-template-save").start();
            }
        };
    }

    /**
     * Creates a fresh form instance and shows it; poll() also uses this as the reopen action after
     * a submission.
     */
    static void show(Activity host, NativeUi ui, Client api, String workspace,
            JSONObject campaign, BooleanSupplier current,
            Consumer<Consumer<String>> upload, BiFunction<JSONObject, Bitmap, View> canvasPreview,
            Consumer<JSONObject> selected) {
        new NativeProductStickerDialog(host, ui, api, workspace, campaign, current,
                upload, canvasPreview, selected).open();
    }
    /**
     * Only stores collaborators; no views exist until open() runs, so helpers that touch dialog or
     * widgets must not be called earlier.
     */
    private NativeProductStickerDialog(Activity host, NativeUi ui, Client api,
            String workspace, JSONObject campaign, BooleanSupplier current,
            Consumer<Consumer<String>> upload, BiFunction<JSONObject, Bitmap, View> canvasPreview,
            Consumer<JSONObject> selected) {
        this.host = host; this.ui = ui; this.api = api; this.workspace = workspace;
        this.campaign = campaign; this.current = current;
        this.upload = upload; this.canvasPreview = canvasPreview; this.selected = selected;
    }

    /**
     * Async callbacks check this before touching views. It requires dialog to be set, which open()
     * does before any request is issued.
     */
    private boolean active() { return current.getAsBoolean() && !host.isFinishing() && dialog.isShowing(); }
    private String query() { return "workspaceId=" + NativeApi.enc(workspace) + "&purpose=product_sticker"; }
    /**
     * Single-product stickers are square; group and platform layouts use 16:9. The value is sent
     * both when quoting and when submitting, so the two must agree.
     */
    private String ratio() { return selectedMode == 0 ? "1:1" : "16:9"; }
    /**
     * Spinner position 0 maps to 1k and any other position to 2k, matching the two entries built
     * in open().
     */
    private String size() { return resolution.getSelectedItemPosition() == 0 ? "1k" : "2k"; }

    /**
     * Adds a caption above the spinner so each setting in the advanced section is labelled.
     */
    private Spinner spinner(LinearLayout root, String label, String[] values) {
        root.addView(ui.text(label, 13, 0xFF6F8078, true));
        Spinner spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_dropdown_item, values));
        root.addView(spinner, new LinearLayout.LayoutParams(-1, ui.d(48)));
        return spinner;
    }

    /**
     * Builds the whole form, then shows the dialog, attaches spinner listeners and starts product
     * loading and quoting in that order.
     */
    private void open() {
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(20), ui.d(20), ui.d(18));
        // 标题行：右侧放一个常驻关闭按钮。
        LinearLayout header = ui.row();
        header.addView(ui.text("商品贴图", 22, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        closeButton = ui.button("关闭", false, () -> dialog.dismiss());
        closeButton.setTextSize(13); closeButton.setMinHeight(ui.d(44));
        closeButton.setPadding(ui.d(6), ui.d(8), ui.d(6), ui.d(8));
        header.addView(closeButton, new LinearLayout.LayoutParams(ui.d(64), ui.d(44)));
        root.addView(header);
        ui.space(root, 6);
        root.addView(ui.text("选好商品和样式，生成后添加到画布", 13, 0xFF6F8078, false));
        ui.space(root, 16);
        // 主要流程可滚动；生成区始终留在底部。
        int scrollHeight = Math.max(ui.d(200), Math.round(
                host.getResources().getDisplayMetrics().heightPixels * .80f) - ui.d(190));
        ScrollView scrollView = new ScrollView(host) {
            // Re-measures with AT_MOST so the view shrinks to short content but never exceeds
            // scrollHeight. An UNSPECIFIED parent gets scrollHeight; otherwise the smaller of
            // scrollHeight and the offered size is used.
            @Override protected void onMeasure(int width, int height) {
                int mode = MeasureSpec.getMode(height); int bounded = mode == MeasureSpec.UNSPECIFIED
                        ? scrollHeight : Math.min(scrollHeight, MeasureSpec.getSize(height));
                super.onMeasure(width, MeasureSpec.makeMeasureSpec(
                        bounded, MeasureSpec.AT_MOST));
            }
        };
        scrollView.setFillViewport(false);
        LinearLayout scrolling = ui.column(); scrollView.addView(scrolling);
        LinearLayout selectedHeader = ui.row();
        selectedHeader.addView(ui.text("本场商品", 14, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        productButton = ui.button("更换商品", false, () -> chooseProducts()); productButton.setTextSize(13);
        productButton.setMinHeight(ui.d(40)); selectedHeader.addView(productButton, new LinearLayout.LayoutParams(ui.d(104), ui.d(40)));
        scrolling.addView(selectedHeader); ui.space(scrolling, 8);
        references = ui.column(); scrolling.addView(references); ui.space(scrolling, 16);
        scrolling.addView(ui.text("展示样式", 14, 0xFF1F2D27, true)); ui.space(scrolling, 10);
        LinearLayout styles = ui.row();
        String[] names = {"单个商品", "组合陈列", "带展示台"};
        // final int mode captures the loop index for each button's lambda; index i is also the
        // selectedMode value and the MODES position.
        for (int i = 0; i < 3; i++) {
            final int mode = i;
            styleButtons[i] = ui.button(names[i], false, () -> selectMode(mode));
            styleButtons[i].setTextSize(13); styleButtons[i].setPadding(ui.d(6), ui.d(12), ui.d(6), ui.d(12));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ui.d(48), 1);
            // Only the first two buttons get a right margin, so the gap appears between buttons
            // and not after the last one.
            if (i < 2) layout.rightMargin = ui.d(6);
            styles.addView(styleButtons[i], layout);
        }
        scrolling.addView(styles); ui.space(scrolling, 14);
        advanced = ui.column(); advanced.setVisibility(View.GONE);
        // Toggles the advanced section and flips the label arrow; the section starts hidden.
        advancedToggle = ui.button("更多设置  ▾", false, () -> {
            boolean visible = advanced.getVisibility() != View.VISIBLE;
            advanced.setVisibility(visible ? View.VISIBLE : View.GONE);
            advancedToggle.setText(visible ? "收起设置  ▴" : "更多设置  ▾");
        });
        advancedToggle.setTextSize(13); advancedToggle.setMinHeight(ui.d(40));
        scrolling.addView(advancedToggle); ui.space(scrolling, 8);
        // Only a single picked product can take a replacement reference image, and not once a
        // submission has begun.
        referenceButton = ui.button("更换参考图片", false, () -> {
            if (generating || !requestKey.isEmpty() || picked.size() != 1) return;
            // The upload can outlast the dialog or a submission started meanwhile, so the result
            // is rechecked before it replaces the reference.
            upload.accept(url -> {
                if (!active() || generating || !requestKey.isEmpty()) return;
                override = url; updateReferences();
            });
        });
        referenceButton.setTextSize(14); advanced.addView(referenceButton);
        ui.space(advanced, 12);
        // Spinner position plus one is the item count, so positions 0 to 5 mean 1 to 6 items.
        count = spinner(advanced, "商品数量", new String[]{"1件", "2件", "3件", "4件", "5件", "6件"});
        resolution = spinner(advanced, "清晰度", new String[]{"标准 · 1K", "高清 · 2K"});
        prompt = ui.field(advanced, "提示词（已自动填写）", "", true); prompt.setTextSize(13);
        prompt.setMinLines(3); prompt.setMaxLines(5); scrolling.addView(advanced);
        status = ui.text("", 12, 0xFF6F8078, false); status.setVisibility(View.GONE);
        scrolling.addView(status);
        // Wrap-content height here is still bounded by the overridden onMeasure above.
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        ui.space(root, 12);
        quote = ui.text("正在查询费用…", 12, 0xFF6F8078, false); quote.setGravity(Gravity.CENTER);
        root.addView(quote); ui.space(root, 8);
        generateButton = ui.button("生成商品贴图", true, () -> submit());
        root.addView(generateButton, new LinearLayout.LayoutParams(-1, ui.d(52)));

        // The dialog is shown before its window is adjusted. Width becomes the display width minus
        // ui.d(32), capped at ui.d(440). ADJUST_RESIZE keeps the prompt field reachable when the
        // keyboard opens.
        dialog = new AlertDialog.Builder(host).setView(root).create(); dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(0xFFFFFFFF, 28));
            dialog.getWindow().setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels
                    - ui.d(32), ui.d(440)), -2);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Shared by the count and resolution spinners; parent tells them apart.
        android.widget.AdapterView.OnItemSelectedListener listener = new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent,
                    View view, int position, long id) {
                // Changes made while locked are ignored, but the spinner itself still shows the
                // new choice.
                if (generating || !requestKey.isEmpty()) return;
                // Asking for more than one item in single mode switches to group; platform mode is
                // left as it is.
                if (parent == count && position > 0 && selectedMode == 0) selectedMode = 1;
                // The count may not drop below the number of picked products: with 3 picked and
                // "1件" chosen, 0 + 1 < 3 resets the selection to position 2, "3件".
                if (count.getSelectedItemPosition() + 1 < picked.size()) count.setSelection(picked.size() - 1);
                // Resolution does not appear in the prompt text, so only count changes rewrite it;
                // both changes alter the quote parameters and re-quote.
                updateStyles(); if (parent != resolution) fillPrompt(); refreshQuote();
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        };
        count.setOnItemSelectedListener(listener); resolution.setOnItemSelectedListener(listener);
        // Initial styles and button state are set before loading, because the generate button
        // stays disabled until products and a quote both arrive.
        updateStyles(); updateButton(); loadProducts(); refreshQuote();
    }

    /**
     * Single mode is refused while more than one product is picked, since updateStyles() also
     * shows it disabled then.
     */
    private void selectMode(int mode) {
        if (generating || !requestKey.isEmpty() || mode == 0 && picked.size() > 1) return;
        selectedMode = mode;
        // Single forces one item. Group with count still at one jumps to position max(2, picked −
        // 1): with one product picked that is position 2, "3件". Platform keeps the current count.
        if (selectedMode == 0) count.setSelection(0);
        else if (selectedMode == 1 && count.getSelectedItemPosition() == 0)
            count.setSelection(Math.max(2, picked.size() - 1));
        updateStyles(); fillPrompt(); refreshQuote();
    }

    /**
     * Repaints all three buttons from selectedMode and re-derives enabled state from the lock and
     * the multi-product rule.
     */
    private void updateStyles() {
        for (int i = 0; i < 3; i++) {
            styleButtons[i].setBackground(ui.interactiveSurface(i == selectedMode
                    ? 0xFFDFF7EA : 0xFFF2F7F3, 14, 0x221A8F60));
            styleButtons[i].setTextColor(i == selectedMode ? 0xFF1A8F60 : 0xFF1F2D27);
            styleButtons[i].setSelected(i == selectedMode);
            // Disabled buttons are also dimmed to 45% alpha, since enabled state alone may not
            // change their look.
            boolean enabled = !generating && requestKey.isEmpty() && !(i == 0 && picked.size() > 1); styleButtons[i].setEnabled(enabled);
            styleButtons[i].setAlpha(enabled ? 1f : .45f);
        }
    }

    /**
     * An empty message hides the status line instead of leaving a blank gap.
     */
    private void setStatus(String message) {
        status.setText(message); status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Restarts loading from the campaign and discards any previous selection, so it is refused
     * once a submission has begun.
     */
    private void loadProducts() {
        if (generating || !requestKey.isEmpty()) return;
        // Incrementing the version first means every callback from older loads fails the version
        // check below.
        int version = ++productLoadVersion; List<String> ids;
        // productIds() signals a malformed campaign with IllegalArgumentException; its message is
        // shown and all product state is cleared.
        try { ids = NativeProductStickerSelection.productIds(campaign); invalidProductList = false; }
        catch (IllegalArgumentException invalid) {
            invalidProductList = true; loadingProducts = false; products.clear(); picked.clear();
            campaignProductIds.clear(); updateReferences(); setStatus(invalid.getMessage());
            return;
        }
        campaignProductIds = ids;
        products.clear();
        // picked is cleared so the placeholder shows while loading; loadingProducts is false when
        // there are no ids.
        picked.clear(); loadingProducts = !ids.isEmpty(); updateReferences();
        if (ids.isEmpty()) { setStatus(""); return; }
        // One-element arrays act as mutable counters captured by every callback. Each response
        // decrements remaining, and only the last one assembles the results.
        int[] remaining = {ids.size()};
        int[] failed = {0}; HashMap<String, JSONObject> loaded = new HashMap<>();
        for (String id : ids) api.request("GET", "/api/live/products/" + NativeApi.enc(id)
                + "?workspaceId=" + NativeApi.enc(workspace), null, (response, failure) -> {
                    if (!active() || version != productLoadVersion) return;
                    JSONObject product = NativeApi.object(response);
                    // A response counts only if it succeeded and echoes the requested id; anything
                    // else is tallied as a failure.
                    if (failure == null && id.equals(product.optString("id"))) loaded.put(id, product);
                    else failed[0]++;
                    if (--remaining[0] > 0) return;
                    // 按本场商品编号的原始顺序整理结果。
                    loadingProducts = false;
                    // Iterating ids instead of loaded keeps the campaign's order regardless of
                    // which request finished first.
                    for (String loadedId : ids) if (loaded.containsKey(loadedId)) products.add(loaded.get(loadedId));
                    if (!products.isEmpty()) {
                        // Defaults to the first loaded product. The loop replaces it with the
                        // product whose id equals campaign currentProductId, if any; this local
                        // current shadows the BooleanSupplier field only inside this block.
                        JSONObject current = products.get(0);
                        for (JSONObject candidate : products) if (candidate.optString("id")
                                .equals(campaign.optString("currentProductId"))) current = candidate;
                        picked.add(current);
                    }
                    updateReferences(); fillPrompt(); updateButton();
                    // When some products failed, the status line becomes a tap target that reruns
                    // loadProducts(); otherwise its click handler is removed.
                    setStatus(failed[0] > 0 ? "部分商品未加载，点此重新加载" : "");
                    status.setOnClickListener(failed[0] > 0 ? view -> loadProducts() : null);
                });
    }

    /**
     * Edits go to a temporary copy of picked, so cancelling the picker leaves the current
     * selection untouched.
     */
    private void chooseProducts() {
        if (generating || !requestKey.isEmpty() || products.isEmpty()) return;
        LinearLayout root = ui.column(); root.setPadding(ui.d(16), ui.d(8),
                ui.d(16), ui.d(12)); ArrayList<JSONObject> temporary = new ArrayList<>(picked);
        for (JSONObject product : products) {
            LinearLayout item = ui.row(); item.setGravity(Gravity.CENTER_VERTICAL);
            ImageView thumb = new ImageView(host); thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumb.setBackground(new TransparencyGrid());
            item.addView(thumb, new LinearLayout.LayoutParams(ui.d(48), ui.d(48)));
            CheckBox check = new CheckBox(host); check.setText(product.optString("name", "商品"));
            check.setChecked(temporary.contains(product)); item.addView(check, new LinearLayout.LayoutParams(0, -2, 1));
            check.setOnCheckedChangeListener((view, checked) -> {
                if (checked && !temporary.contains(product)) {
                    // At four items the box is unchecked again. That re-enters this listener with
                    // checked false, and removing a product not in the list changes nothing.
                    if (temporary.size() == 4) { view.setChecked(false); Toast.makeText(host,
                            "最多选择4件商品", Toast.LENGTH_SHORT).show(); }
                    else temporary.add(product);
                } else if (!checked) temporary.remove(product);
            });
            root.addView(item); ui.space(root, 8); String image = product.optString("primaryImageUrl");
            // Thumbnails load asynchronously and are applied only while the form is still active.
            if (!image.isEmpty()) api.mediaPoster(workspace, image, false, (response, failure) -> {
                if (active() && response instanceof Bitmap) thumb.setImageBitmap((Bitmap) response);
            });
        }
        ScrollView scroll = new ScrollView(host); scroll.addView(root);
        AlertDialog picker = new AlertDialog.Builder(host).setTitle("选择本场商品（最多4件）")
                .setView(scroll).setNegativeButton("取消", null).setPositiveButton("使用所选商品", null).create();
        // The positive button gets its own listener after show() so an empty selection keeps the
        // picker open; the picker is dismissed explicitly only on success.
        picker.show(); picker.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!active() || generating) return;
            if (temporary.isEmpty()) { Toast.makeText(host, "请选择至少一个商品", Toast.LENGTH_SHORT).show(); return; }
            // A new selection drops the uploaded override and the idempotency key, since both
            // belong to the previous choice.
            picked.clear(); picked.addAll(temporary); override = ""; requestKey = "";
            // Several products force group mode and a count of at least one item per product: four
            // picked gives position max(current, 3), at least "4件".
            if (picked.size() > 1) { selectedMode = 1; count.setSelection(Math.max(
                    count.getSelectedItemPosition(), picked.size() - 1)); }
            updateReferences(); updateStyles(); fillPrompt(); refreshQuote(); picker.dismiss();
        });
    }

    /**
     * Builds one reference card: a row for a single product, a narrower column when several are
     * shown side by side in the gallery.
     */
    private LinearLayout referenceCard(JSONObject product, int version, boolean gallery) {
        LinearLayout card = gallery ? ui.column() : ui.row();
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
        card.setBackground(ui.surface(0xFFF2F7F3, 20));
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackground(ui.surface(0xFFFFFFFF, 14));
        image.setContentDescription((product.optString("name", "商品")) + "参考图片");
        card.addView(image, new LinearLayout.LayoutParams(
                ui.d(gallery ? 108 : 112), ui.d(112)));
        LinearLayout textBox = ui.column(); textBox.setPadding(gallery ? 0 : ui.d(14),
                gallery ? ui.d(10) : 0, 0, 0);
        TextView name = ui.text(product.optString("name", "商品"), 15, 0xFF1F2D27, true);
        name.setMaxLines(2); textBox.addView(name); ui.space(textBox, 6);
        TextView state = ui.text("正在加载图片…", 12, 0xFF6F8078, false);
        textBox.addView(state);
        card.addView(textBox, new LinearLayout.LayoutParams(gallery ? -1 : 0,
                -2, gallery ? 0 : 1));
        // The uploaded override only replaces the image when exactly one product is picked; in the
        // gallery each card uses its own product image.
        String imageUrl = picked.size() == 1 && !override.isEmpty() ? override
                : product.optString("primaryImageUrl");
        // Reusable loader so taps on the text or image can retry; callbacks from a card that a
        // later updateReferences() discarded are ignored via version.
        Runnable load = () -> {
            // Without any image URL the text becomes a link that triggers the reference upload
            // button instead of loading.
            if (imageUrl.isEmpty()) {
                state.setText("添加参考图片  ›"); state.setTextColor(0xFF1A8F60);
                state.setMinHeight(ui.d(40)); state.setOnClickListener(view -> referenceButton.performClick());
                return;
            }
            state.setText("正在加载图片…"); api.mediaPoster(workspace, imageUrl, false, (result, failure) -> {
                if (!active() || version != referenceVersion) return;
                if (result instanceof Bitmap) { image.setImageBitmap((Bitmap) result);
                    // The label reports whether the shown image came from the product or from an
                    // upload; success removes the text's retry handler, but tapping the image
                    // still reloads.
                    state.setText(override.isEmpty() ? "使用商品图片" : "使用上传图片");
                    state.setTextColor(0xFF6F8078); state.setOnClickListener(null); }
                else {
                    state.setText("图片加载失败，点此重试"); state.setTextColor(0xFF1A8F60); }
            });
        };
        state.setOnClickListener(view -> load.run()); image.setOnClickListener(view -> load.run());
        // load runs after the retry handlers are attached, so the empty-URL case ends with the
        // text pointing at the upload button.
        load.run(); return card;
    }

    /**
     * Rebuilds the reference area from picked and bumps referenceVersion so pending image loads
     * for the old cards are dropped.
     */
    private void updateReferences() {
        int version = ++referenceVersion; references.removeAllViews();
        if (picked.isEmpty()) {
            LinearLayout empty = ui.column(); empty.setGravity(Gravity.CENTER);
            empty.setPadding(ui.d(16), ui.d(22), ui.d(16), ui.d(22));
            empty.setBackground(ui.surface(0xFFF2F7F3, 20));
            // Placeholder text distinguishes loading, no products loaded and nothing picked.
            empty.addView(ui.text(loadingProducts ? "正在加载商品图片…"
                    : products.isEmpty() ? "商品尚未加载" : "请选择本场商品", 14, 0xFF1F2D27, true));
            ui.space(empty, 8);
            if (!loadingProducts) {
                // A campaign that simply has no product ids gets advice instead of a reload
                // button; an invalid list still offers reload.
                boolean missingCampaignIds = campaignProductIds.isEmpty() && !invalidProductList;
                empty.addView(ui.text(missingCampaignIds
                        ? "先为本场添加商品，再生成贴图" : "没有读取到商品，请重新加载", 12, 0xFF6F8078, false));
                if (!missingCampaignIds) empty.addView(ui.button("重新加载", false, this::loadProducts));
            } references.addView(empty);
        } else if (picked.size() == 1) {
            references.addView(referenceCard(picked.get(0), version, false));
        } else {
            HorizontalScrollView gallery = new HorizontalScrollView(host);
            gallery.setHorizontalScrollBarEnabled(false); LinearLayout row = ui.row();
            gallery.addView(row); for (JSONObject product : picked) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ui.d(132), -2);
                layout.rightMargin = ui.d(8); row.addView(referenceCard(product, version, true), layout);
            } references.addView(gallery);
        }
        // Reference replacement is only possible for exactly one product and before submission;
        // with several products the label says each product's own image is used.
        referenceButton.setEnabled(picked.size() == 1 && !generating && requestKey.isEmpty());
        referenceButton.setText(picked.size() > 1 ? "组合使用各商品图片" : "更换参考图片");
        updateButton();
    }

    /**
     * Regenerates the prompt from picked names, the style and the count, overwriting any manual
     * edits in the field.
     */
    private void fillPrompt() {
        ArrayList<String> names = new ArrayList<>(); for (JSONObject product : picked)
            names.add(product.optString("name", "商品"));
        // Names are joined with the Chinese enumeration comma; products without a name fall back
        // to the default label.
        String product = String.join("、", names); String use = selectedMode == 1
                ? "商品横向错落排列，中间主体稍大，两侧依次展开，包装文字不被遮挡。" : selectedMode == 2
                ? "商品放在简洁精致的展示台上，商品与展示台构成完整贴图。"
                : "单个商品完整居中展示，保持真实比例，突出包装细节。";
        prompt.setText("根据参考图，为「" + product + "」制作直播商品贴图。\n" + use
                + "展示" + (count.getSelectedItemPosition() + 1) + "件商品。\n"
                + "保留商品外形、包装、品牌文字、颜色和比例。商品完整清晰，不裁切，四周留出边距，适合直播底部。"
                + "最终背景透明，不添加人物、手部、价格、优惠文案、水印或棋盘格。");
    }

    /**
     * Safe to call before the dialog is shown, when it just returns. Generation needs every picked
     * product to have a primary image or an override, plus a positive quoted cost and a policy id.
     */
    private void updateButton() {
        if (dialog == null || !dialog.isShowing()) return; boolean ready = !picked.isEmpty();
        for (JSONObject product : picked) if (product.optString("primaryImageUrl").isEmpty()
                && override.isEmpty()) ready = false; generateButton.setEnabled(!generating
                && ready && credits > 0 && !policy.isEmpty());
        generateButton.setAlpha(generateButton.isEnabled() ? 1 : .45f);
        // Changing products is blocked while generating or after a request key exists, and needs
        // at least one loaded product.
        productButton.setEnabled(!generating && requestKey.isEmpty() && !products.isEmpty());
    }

    /**
     * Clears credits and policy first so the generate button is disabled until this particular
     * quote succeeds; the version discards answers to older quotes.
     */
    private void refreshQuote() {
        int version = ++quoteVersion; credits = -1; policy = ""; updateButton();
        quote.setText("正在查询积分费用…");
        api.request("GET", "/api/live/media-tasks?" + query() + "&quote=1&resolution="
                + size() + "&aspectRatio=" + ratio(), null, (response, failure) -> {
                    if (!active() || version != quoteVersion) return;
                    if (failure != null) { quote.setText(failure.display()); return; }
                    JSONObject quoteData = NativeApi.object(response);
                    // The quote must echo the purpose, resolution and aspect ratio asked for and
                    // be marked available, otherwise nothing is stored and generation stays
                    // disabled.
                    if (!"product_sticker".equals(quoteData.optString("purpose")))
                        { quote.setText("商品贴图生成服务尚未更新，暂时无法生成"); return; }
                    if (!size().equals(quoteData.optString("resolution")) || !ratio().equals(
                            quoteData.optString("aspectRatio")) || !quoteData.optBoolean("available"))
                        { quote.setText("生成服务暂不可用，请稍后重试"); return; }
                    // A missing costCredits leaves credits at -1, which keeps the generate button
                    // disabled.
                    credits = quoteData.optInt("costCredits", -1);
                    policy = quoteData.optString("policyId");
                    quote.setText("生成1张透明贴图 · " + credits + "积分"); updateButton();
                });
    }

    /**
     * Repeats the enablement checks because submit can also be reached through the button after
     * state changed.
     */
    private void submit() {
        if (generating || picked.isEmpty() || credits <= 0 || policy.isEmpty()) return;
        // The trimmed prompt must have at least 12 characters.
        if (prompt.getText().toString().trim().length() < 12)
            { setStatus("请填写至少12个字的提示词"); return; }
        JSONArray ids = new JSONArray(); for (JSONObject product : picked)
            ids.put(product.optString("id"));
        // The key is created once and reused on every retry of the same submission, so the server
        // can treat retries as one request.
        if (requestKey.isEmpty()) requestKey = "product-sticker-" + UUID.randomUUID();
        JSONObject body = new JSONObject();
        try { String defaultName = "商品贴图 · " + picked.get(0).optString("name", "商品");
            // The task name is the first product's name behind a fixed prefix, cut to 80
            // characters.
            String name = defaultName.length() > 80 ? defaultName.substring(0, 80) : defaultName;
            body.put("workspaceId", workspace).put("campaignId", campaign.optString("id"))
                .put("purpose", "product_sticker").put("name", name)
                .put("productIds", ids).put("stickerMode", MODES[selectedMode])
                .put("stickerCount", count.getSelectedItemPosition() + 1)
                .put("prompt", prompt.getText().toString().trim()).put("resolution", size())
                .put("aspectRatio", ratio()).put("locale", "zh").put("quotedPolicyId", policy)
                .put("idempotencyKey", requestKey);
            // referenceImageUrl is sent only when a replacement image was uploaded.
            if (!override.isEmpty()) body.put("referenceImageUrl", override);
        } catch (JSONException ignored) { return; }
        // Locks every input before the request so the payload cannot diverge from the form while
        // it is in flight.
        status.setOnClickListener(null); generating = true; updateStyles(); count.setEnabled(false);
        resolution.setEnabled(false); prompt.setEnabled(false); referenceButton.setEnabled(false);
        updateButton();
        // Closing during generation is presented as checking later; poll keeps the same dialog and
        // stops once it is dismissed.
        closeButton.setText("稍后查看");
        setStatus("正在提交，完成后保存到“我的商品贴图”，预览确认后再添加。");
        api.request("POST", "/api/live/media-tasks", body, (response, failure) -> {
            if (!active()) return;
            // On failure only generating is cleared. requestKey stays set, so the inputs remain
            // locked and pressing generate resends the identical request.
            if (failure != null) { generating = false; setStatus(failure.display()
                    + "；点击生成可重试同一次请求。"); updateButton(); return; }
            String id = NativeApi.object(response).optString("id");
            // Without a task id there is nothing to poll, and the form stays in its generating
            // state.
            if (id.isEmpty()) { setStatus("任务编号未返回，请稍后打开“我的商品贴图”查看。"); return; }
            // Polling reuses this dialog and status line; the reopen action opens a fresh form for
            // the same campaign.
            poll(host, ui, api, workspace, id, current, dialog, status, canvasPreview, selected,
                    () -> show(host, ui, api, workspace, campaign, current, upload,
                            canvasPreview, selected));
        });
    }

    /** 把任务状态转换为列表中的提示文字。 */
    static String taskStatus(JSONObject task) {
        // Any status other than success, failed or canceled, including a missing one, is reported
        // as still in progress.
        switch (task.optString("status")) {
            case "success": return "已生成 · 点击预览";
            case "failed": case "canceled": return "生成未成功 · 点击查看";
            default: return "正在生成或保存 · 点击查看进度";
        }
    }

    /** 复用轮询逻辑，重开同一任务的进度详情。 */
    static void resume(Activity host, NativeUi ui, Client api,
            String workspace, String taskId, BooleanSupplier current,
            BiFunction<JSONObject, Bitmap, View> canvasPreview, Consumer<JSONObject> selected,
            Runnable reopen) {
        // Minimal progress dialog for an existing task. Its only button dismisses it, which also
        // ends polling because poll() checks isShowing().
        TextView status = ui.text("正在查询贴图进度…", 14, 0xFF1F2D27, false);
        status.setPadding(ui.d(20), ui.d(16), ui.d(20), ui.d(16));
        AlertDialog status_dialog = new AlertDialog.Builder(host).setTitle("商品贴图生成进度")
                .setView(status).setNegativeButton("稍后查看", null).create();
        status_dialog.show(); poll(host, ui, api, workspace, taskId, current,
                status_dialog, status, canvasPreview, selected, reopen);
    }

    /**
     * Checks the task once per call and reschedules itself every 5 seconds. It stops when the
     * dialog closes, the host is finishing or current turns false.
     */
    private static void poll(Activity host, NativeUi ui, Client api, String workspace,
            String taskId, BooleanSupplier current, AlertDialog dialog, TextView status,
            BiFunction<JSONObject, Bitmap, View> canvasPreview, Consumer<JSONObject> selected,
            Runnable reopen) {
        if (!current.getAsBoolean() || host.isFinishing() || !dialog.isShowing()) return;
        api.request("GET", "/api/live/media-tasks/" + NativeApi.enc(taskId), null, (response, failure) -> {
            if (!current.getAsBoolean() || host.isFinishing() || !dialog.isShowing()) return;
            JSONObject task = NativeApi.object(response);
            // Success needs a saved asset with a URL; otherwise a message is shown and polling
            // stops without rescheduling.
            if (failure == null && "success".equals(task.optString("status"))) {
                JSONObject saved = NativeApi.object(task.optJSONObject("result")).optJSONObject("asset");
                if (saved == null || saved.optString("url").isEmpty())
                    { status.setText("图片尚未保存完成，请稍后再查看。"); return; }
                // The progress dialog is dismissed before the preview opens, so only one dialog
                // remains on screen.
                dialog.dismiss(); preview(host, ui, api, workspace, saved, current,
                        canvasPreview, selected, reopen); return;
            }
            // Failed and canceled tasks are terminal: the server's error message is shown, with a
            // default saying credits are returned, and polling stops.
            if (failure == null && Arrays.asList("failed", "canceled")
                    .contains(task.optString("status")))
                { status.setText(NativeApi.object(task.optJSONObject("info")).optString(
                        "errorMessage", "生成未成功；积分会退回。")); return; }
            // Network failures and unfinished tasks both fall through to another attempt five
            // seconds later.
            status.setText(failure != null ? "暂时无法查询，正在重试…"
                    : "正在生成并处理透明背景，可稍后在“我的商品贴图”查看。");
            new Handler(Looper.getMainLooper()).postDelayed(() -> poll(host, ui, api, workspace,
                    taskId, current, dialog, status, canvasPreview, selected, reopen), 5000);
        });
    }

    /** 预览已保存的贴图，确认后再添加到画布。 */
    static void preview(Activity host, NativeUi ui, Client api, String workspace,
            JSONObject asset, BooleanSupplier current,
            BiFunction<JSONObject, Bitmap, View> canvasPreview, Consumer<JSONObject> selected,
            Runnable reopen) {
        // Shows the saved sticker over a checkerboard and enables adding it to the canvas only
        // after the image has loaded.
        LinearLayout root = ui.column();
        root.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(14));
        root.addView(ui.text("已保存；确认商品外观和包装文字后再添加", 13, 0xFF6F8078, false));
        ui.space(root, 10); FrameLayout previewBox = new FrameLayout(host);
        previewBox.setBackground(new TransparencyGrid()); ImageView result = new ImageView(host);
        result.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewBox.addView(result, new FrameLayout.LayoutParams(-1, -1));
        root.addView(previewBox, new LinearLayout.LayoutParams(-1, ui.d(300)));
        TextView note = ui.text("正在加载透明贴图…", 12, 0xFF6F8078, false); root.addView(note);
        // One-element arrays let the listeners below share the loaded bitmap and whether the
        // canvas view is currently shown.
        final Bitmap[] bitmap = {null}; final boolean[] enhanced = {false};
        TextView preview = ui.button("查看直播画布效果", false, () -> {});
        preview.setEnabled(false); root.addView(preview);
        TextView scene = ui.button("生成搭配背景与文案", false, () -> {});
        // The backdrop action is added only when the client supplies a backdrop handler; it starts
        // disabled like the other actions.
        if (api.backdrop() != null) { root.addView(scene); scene.setEnabled(false); }
        AlertDialog.Builder builder = new AlertDialog.Builder(host).setTitle("预览商品贴图")
                .setView(root).setNegativeButton("仅保存", null)
                .setPositiveButton("添加到画布", null);
        if (reopen != null) builder.setNeutralButton("重新生成", null);
        // Buttons can only be fetched after show(), and custom listeners set on them replace the
        // default auto-dismiss behaviour.
        AlertDialog overlay = builder.create(); overlay.show();
        overlay.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        scene.setOnClickListener(view -> {
            if (bitmap[0] == null || api.backdrop() == null) return;
            overlay.dismiss(); api.backdrop().accept(asset);
        });
        // Adding to the canvas needs a loaded bitmap and a still-current host; the dialog is
        // closed after the asset is handed to selected.
        overlay.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (!current.getAsBoolean() || bitmap[0] == null) return;
            selected.accept(asset); overlay.dismiss();
        });
        if (reopen != null) overlay.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> { overlay.dismiss(); reopen.run(); });
        // Alternates between the plain transparent image and the view from canvasPreview. If
        // canvasPreview is absent or returns null, the plain image is shown and the label stays on
        // the canvas option.
        View.OnClickListener toggle = view -> {
            if (bitmap[0] == null) return;
            previewBox.removeAllViews(); View replacement = enhanced[0] && "查看透明贴图"
                    .contentEquals(preview.getText()) ? null
                    : (canvasPreview == null ? null : canvasPreview.apply(asset, bitmap[0]));
            if (replacement != null) { previewBox.addView(replacement,
                    new FrameLayout.LayoutParams(-1, -1)); enhanced[0] = true; }
            else { previewBox.addView(result, new FrameLayout.LayoutParams(-1, -1));
                enhanced[0] = false; }
            preview.setText(enhanced[0] ? "查看透明贴图" : "查看直播画布效果");
        };
        preview.setOnClickListener(toggle);
        // Loads the saved image. Success enables the add, canvas-preview and backdrop actions;
        // failure leaves them disabled and points the user to the library.
        api.mediaPoster(workspace, asset.optString("url"), false, (response, failure) -> {
            if (!current.getAsBoolean() || host.isFinishing() || !overlay.isShowing()) return;
            if (failure == null && response instanceof Bitmap) { bitmap[0] = (Bitmap) response;
                result.setImageBitmap(bitmap[0]); note.setText("透明区域会透出直播画面；画布效果为静态预览。");
                overlay.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                preview.setEnabled(canvasPreview != null); scene.setEnabled(true); }
            else note.setText("预览暂时无法加载，请稍后从贴图库重新打开。");
        });
    }

    /**
     * Abstraction over the network layer so the dialogs can run against NativeApi or another
     * implementation.
     */
    interface Client {
        void request(String method, String path, JSONObject body, NativeApi.Result result);
        void mediaPoster(String workspace, String url, boolean stripExif,
                NativeApi.Result result);
        /**
         * Default rejects template saving with failure code 0; only the adapter from client()
         * actually uploads.
         */
        default void uploadTemplate(Activity host, String workspace, Bitmap bitmap,
                NativeApi.Result result) {
            result.done(null, new NativeApi.Failure(0, "当前预览不支持保存模板"));
        }
        /**
         * A null backdrop hides the backdrop action in preview().
         */
        default Consumer<JSONObject> backdrop() { return null; }
    }

    /**
     * Draws a 20-pixel checkerboard behind images so transparent areas are visible.
     */
    private static final class TransparencyGrid extends android.graphics.drawable.Drawable {
        private final Paint paint = new Paint();
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds(); int size = 20;
            for (int y = bounds.top; y < bounds.bottom; y += size)
                for (int x = bounds.left; x < bounds.right; x += size) {
                    // Parity of the column and row index picks the colour: x = 40, y = 20 gives 2
                    // + 1 = 3, odd, so white.
                    paint.setColor(((x / size + y / size) & 1) == 0 ? 0xFFEEF2EF : 0xFFFFFFFF);
                    // Edge cells are clipped to bounds so the last row and column never draw
                    // outside the drawable.
                    canvas.drawRect(x, y, Math.min(x + size, bounds.right),
                            Math.min(y + size, bounds.bottom), paint);
                }
        }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) {}
        /**
         * Every pixel is painted with an opaque colour, and alpha and colour filters are ignored,
         * so the drawable reports itself opaque.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }
}
