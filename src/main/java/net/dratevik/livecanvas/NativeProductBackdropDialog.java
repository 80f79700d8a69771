/*
 * Runs a modal dialog in which the user pairs the live campaign's product with a backdrop, either
 * a free template drawn on the device or a paid AI-generated one, then previews the composition
 * and passes it to the caller. open builds the views and starts load, which fetches the products
 * and overlay text and then the first product's image, and quote, which fetches the AI price. The
 * free path goes template, upload, asset registration, then preview. The paid path goes submit, a
 * confirmation dialog, dispatch, then poll until the task succeeds, then preview. Boolean flags
 * plus submitted gate every button through updateButton and Styles.update, and the loadVersion and
 * quoteVersion counters make stale callbacks drop their results.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are built only by show, because the constructor is private; each instance owns one
 * dialog and all state for it.
 */
final class NativeProductBackdropDialog {

    /**
     * Client used for every GET and POST request, the template upload and the image downloads.
     */
    private final NativeProductStickerDialog.Client api;

    private final NativeUi ui;

    /**
     * Activity whose finishing state active() checks before any callback touches views.
     */
    private final Activity host;

    /**
     * Assigned in open(); active() dereferences it, so any code that calls active() must run after
     * open has created the dialog.
     */
    private AlertDialog dialog;

    /**
     * Factory handed on to preview(); a null factory or a null view makes the preview report
     * failure instead of rendering.
     */
    private final NativeProductBackdropDialog.CanvasPreview preview;

    /**
     * Workspace id sent in every request body and URL-encoded into every query string.
     */
    private final String workspace;

    /**
     * Aspect ratio key used to draw the free background and sent in quote and task requests;
     * quote() accepts a response only if it echoes this same value.
     */
    private final String ratio;

    /**
     * Receives the final backdrop JSON when the user taps apply in the preview.
     */
    private final Consumer<JSONObject> chosen;

    /**
     * External liveness check; once it returns false, every callback returns without touching the
     * UI.
     */
    private final BooleanSupplier current;

    /**
     * A sticker with an empty id switches load() to product-reference mode and makes template()
     * register the product image as the sticker asset.
     */
    private final JSONObject campaign, sticker;

    private final NativeProductBackdropDialog.Styles styles = new NativeProductBackdropDialog.Styles();

    /**
     * references holds the product summary block, which is rebuilt on each successful load;
     * advanced holds the AI-only settings and starts hidden.
     */
    private LinearLayout references, advanced;

    private EditText title, points, description, brief;

    private Spinner resolution;

    private TextView status, quote, generate, free;

    /**
     * Six style buttons; style indexes this array and is also used to index MODES and the
     * NativeCommerceTheme tables, so all of them must have at least six entries.
     */
    private final TextView[] styleButtons = new TextView[6];

    /**
     * loadingProducts and loadingImage track the two stages of load; loaded means the products
     * arrived; quotingReady means the last quote was accepted; confirming means the confirm dialog
     * is open; busy means a task POST is in flight; templateSaving covers the free-template upload
     * chain.
     */
    private boolean loadingProducts, loadingImage, loaded, quotingReady, confirming, busy, templateSaving;

    /**
     * Each load and quote increments its version counter and captures the new value, so a callback
     * whose captured value no longer matches is ignored; credits stays -1 until a quote returns
     * costCredits.
     */
    private int style, loadVersion, quoteVersion, credits = -1;

    /**
     * policyId from the latest quote; it is cleared at the start of each quote, must be non-empty
     * for quotingReady, and is sent as quotedPolicyId.
     */
    private String policy = "";

    /**
     * Ids of the non-null products from the last successful load, sent with both the template
     * payload and the AI request.
     */
    private JSONArray productIds = new JSONArray();

    /**
     * firstProduct supplies the image URL and name. Once submitted is set it freezes style,
     * colour, reload and requote, and retries resend this same object, keeping the same
     * idempotency key.
     */
    private JSONObject firstProduct, submitted;

    /**
     * Decoded image of the first product; it is null until the image stage of load succeeds, and
     * template() refuses to draw without it.
     */
    private Bitmap productBitmap;

    /**
     * Null means the accent colour is derived from productBitmap; otherwise this swatch colour is
     * passed through NativeCommerceTheme.readable.
     */
    private Integer customColor;

    private TextView selectionStatus;

    /**
     * backdropStyle value sent in AI requests, indexed by style, so it needs one entry per style
     * button.
     */
    private static final String[] MODES = {
        "simple", "home", "brand", "home", "simple", "brand"
    };

    /**
     * Composes the backdrop bitmap, the product bitmap and the overlay text from payload into one
     * view; preview() treats a null return as failure.
     */
    interface CanvasPreview {
        View create(JSONObject payload, Bitmap backdrop, Bitmap product);
    }

    /**
     * Entry point: builds the dialog object and opens it at once.
     */
    static void show(Activity host, NativeUi ui, NativeProductStickerDialog.Client api,
            String workspace, JSONObject campaign, JSONObject sticker, String ratio,
            BooleanSupplier current,
            NativeProductBackdropDialog.CanvasPreview preview,
            Consumer<JSONObject> chosen) {
        new NativeProductBackdropDialog(host, ui, api, workspace, campaign, sticker, ratio,
                current, preview, chosen).open();
    }

    private NativeProductBackdropDialog(Activity host, NativeUi ui,
            NativeProductStickerDialog.Client api,
            String workspace, JSONObject campaign, JSONObject sticker, String ratio,
            BooleanSupplier current,
            NativeProductBackdropDialog.CanvasPreview preview,
            Consumer<JSONObject> chosen) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        this.workspace = workspace;
        this.campaign = campaign;
        this.sticker = sticker;
        this.ratio = ratio;
        this.current = current;
        this.preview = preview;
        this.chosen = chosen;
    }

    /**
     * True only while the caller still considers the dialog current, the activity is not finishing
     * and the dialog is still on screen; every async callback checks this first.
     */
    private boolean active() {
        return current.getAsBoolean() && !host.isFinishing() && dialog.isShowing();
    }

    /**
     * Spinner position 0 maps to "1k" and any other position to "2k"; open() selects position 1,
     * so the default is 2k.
     */
    private String size() {
        return resolution.getSelectedItemPosition() == 0 ? "1k" : "2k";
    }

    /**
     * The order matters. Views are built first, then the dialog is shown and sized, then the style
     * buttons are painted, then the spinner listener is attached, and only then do load and quote
     * start, because their callbacks need the dialog to be showing for active() to pass.
     */
    private void open() {
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(18), ui.d(20), ui.d(18));
        LinearLayout header = ui.row();
        header.addView(ui.text("搭配背景与文案", 21, -14734041, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = ui.button("关闭", false, () -> dialog.dismiss());
        close.setTextSize(13);
        header.addView(close, new LinearLayout.LayoutParams(ui.d(66), ui.d(44)));
        root.addView(header);
        ui.space(root, 6);
        root.addView(ui.text("免费模板按商品配色，文字独立可改；也可付费生成 AI 氛围", 13, -9469832,
                false));
        ui.space(root, 12);

        // Body height cap: 82% of the screen height minus room for the header and buttons, floored
        // at ui.d(180). For example, with heightPixels 2000 and ui.d(260) returning 780, the cap
        // is 1640 - 780 = 860 px, provided that is above the floor.
        int maxBody = Math.max(ui.d(180),
                Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.82f)
                        - ui.d(260));
        // Caps the scrollable body so the action buttons below it stay on screen.
        ScrollView scroll = new ScrollView(host) {
            @Override
            protected void onMeasure(int width, int height) {
                int mode = MeasureSpec.getMode(height);
                // An UNSPECIFIED parent gives no bound, so the cap alone applies; otherwise the
                // smaller of the cap and the offered size is used. AT_MOST still lets short
                // content shrink below the cap.
                int limited = mode == MeasureSpec.UNSPECIFIED ? maxBody
                        : Math.min(maxBody, MeasureSpec.getSize(height));
                super.onMeasure(width,
                        MeasureSpec.makeMeasureSpec(limited, MeasureSpec.AT_MOST));
            }
        };
        LinearLayout body = ui.column();
        scroll.addView(body);
        root.addView(scroll);

        body.addView(references = ui.column());
        ui.space(body, 12);
        body.addView(ui.text("模板风格", 14, -14734041, true));
        ui.space(body, 8);
        LinearLayout styleRow = null;
        // A new row starts whenever i % 3 is 0, so indexes 0 and 3 open the two rows of three
        // buttons each.
        for (int i = 0; i < styleButtons.length; i++) {
            if (i % 3 == 0) {
                styleRow = ui.row();
                body.addView(styleRow);
                ui.space(body, 6);
            }
            int styleIndex = i;
            styleButtons[i] = ui.button(NativeCommerceTheme.NAMES[i], false, () -> {
                // Style changes are ignored once a task was submitted or while the free template
                // is saving, so the style in use cannot change under them.
                if (submitted != null || templateSaving) {
                    return;
                }
                style = styleIndex;
                styles.update();
            });
            styleButtons[i].setTextSize(12);
            styleButtons[i].setPadding(ui.d(3), ui.d(10), ui.d(3), ui.d(10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    ui.d(42), 1);
            // Only the second and third buttons of each row get a left margin, so the rows stay
            // flush with the body edges.
            if (i % 3 > 0) {
                params.leftMargin = ui.d(6);
            }
            styleRow.addView(styleButtons[i], params);
        }
        ui.space(body, 6);
        LinearLayout colorRow = ui.row();
        TextView auto = ui.button("自动", false, () -> {
            // Same freeze rule as the style buttons; the colour choice only takes effect the next
            // time template() runs.
            if (submitted != null || templateSaving) {
                return;
            }
            // Clearing the colour makes template() derive the accent from the product image again.
            customColor = null;
            selectionStatus.setText("已恢复商品自动配色");
        });
        auto.setTextSize(12);
        colorRow.addView(auto, new LinearLayout.LayoutParams(ui.d(54), ui.d(38)));
        for (int color : NativeCommerceTheme.SWATCHES) {
            TextView swatch = ui.text("●", 22, color, true);
            swatch.setGravity(Gravity.CENTER);
            swatch.setContentDescription("模板主色 " + NativeCommerceTheme.hex(color));
            // Each listener captures its own loop colour, so tapping any swatch stores exactly
            // that colour.
            swatch.setOnClickListener(ignored -> {
                if (submitted != null || templateSaving) {
                    return;
                }
                customColor = color;
                selectionStatus.setText("主色已更换，点击免费预览查看搭配");
            });
            colorRow.addView(swatch,
                    new LinearLayout.LayoutParams(0, ui.d(38), 1));
        }
        body.addView(colorRow);
        body.addView(selectionStatus = ui.text("自动参考商品配色", 12, -9469832, false));
        ui.space(body, 10);

        // The title is capped at 40 characters and the description at 60 by input filters; the
        // selling points get no filter and are checked per line in copy().
        title = ui.field(body, "商品标题", "", false);
        limit(title, 40);
        points = ui.field(body, "卖点 · 每行一条，最多3条", "", true);
        points.setTextSize(14);
        points.setMinLines(2);
        points.setMaxLines(3);
        points.setHint("自动使用已确认的材质、规格等信息；也可自行填写");
        description = ui.field(body, "简短描述（可选）", "", false);
        limit(description, 60);
        body.addView(ui.text("文字独立叠加，可在画布中继续修改；资料不足时留空", 12, -9469832,
                false));
        ui.space(body, 10);

        advanced = ui.column();
        advanced.setVisibility(View.GONE);
        TextView toggle = ui.button("更多 AI 设置 ▾", false, () -> {
            // The advanced section can still be toggled while the template saves, but not after a
            // task is submitted.
            if (submitted != null) {
                return;
            }
            advanced.setVisibility(advanced.getVisibility() == View.GONE
                    ? View.VISIBLE : View.GONE);
        });
        toggle.setTextSize(13);
        body.addView(toggle);
        body.addView(advanced);
        advanced.addView(ui.text("清晰度", 13, -9469832, true));
        resolution = new Spinner(host);
        resolution.setAdapter(new ArrayAdapter<>(host,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] {"标准 · 1K", "高清 · 2K"}));
        advanced.addView(resolution, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(48)));
        // Selecting position 1 before the listener is attached keeps this default from triggering
        // an extra quote by itself.
        resolution.setSelection(1);
        // Prefilled prompt text; submit() requires at least 12 characters after trimming, and the
        // field caps input at 1200.
        brief = ui.field(advanced, "背景补充要求（可修改）",
                "柔和明亮，取商品主色，边缘少量虚化装饰，中间保持干净。", true);
        brief.setTextSize(13);
        brief.setMinLines(3);
        brief.setMaxLines(5);
        limit(brief, 1200);

        status = ui.text("正在读取本场商品…", 12, -9469832, false);
        status.setMinHeight(ui.d(28));
        root.addView(status);
        ui.space(root, 10);
        // The free button starts disabled, and updateButton() decides its state from then on; when
        // products or the image are missing it acts as a reload button.
        free = ui.button("免费模板 · 预览效果", true, this::template);
        root.addView(free);
        free.setEnabled(false);
        ui.space(root, 6);
        quote = ui.text("正在查询 AI 氛围费用…", 12, -9469832, false);
        quote.setGravity(Gravity.CENTER);
        root.addView(quote);
        ui.space(root, 4);
        generate = ui.button("生成 AI 氛围", false, this::submit);
        root.addView(generate);
        generate.setEnabled(false);

        dialog = new AlertDialog.Builder(host).setView(root).create();
        dialog.show();
        // getWindow() can return null, so the background, width and soft-input settings are
        // applied only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(Color.WHITE, 26));
            // Width is the screen width minus ui.d(32), capped at ui.d(440), so the dialog has
            // side margins on phones and a bounded width on tablets.
            dialog.getWindow().setLayout(Math.min(
                    host.getResources().getDisplayMetrics().widthPixels
                            - ui.d(32), ui.d(440)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // ADJUST_RESIZE shrinks the dialog when the keyboard opens, which works together with
            // the capped ScrollView to keep the bottom buttons reachable.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        styles.update();
        resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new resolution needs a new price, so quote() re-runs, but only until a task is
                // submitted; after that the request's resolution is fixed.
                if (submitted == null) {
                    quote();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        load();
        quote();
    }

    /**
     * Replaces any filters the field already had with a single length cap of max characters.
     */
    private static void limit(EditText input, int max) {
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
    }

    /**
     * Repaints all six style buttons from style, and enables them only when no task is submitted,
     * no template is saving and no confirmation is open.
     */
    private final class Styles {
        void update() {
            for (int i = 0; i < styleButtons.length; i++) {
                boolean selected = i == style;
                styleButtons[i].setBackground(ui.interactiveSurface(selected ? -2099222 : -854029,
                        14, 572165984));
                styleButtons[i].setTextColor(selected ? -15036576 : -14734041);
                styleButtons[i].setEnabled(submitted == null && !templateSaving && !confirming);
            }
        }
    }

    private void updateButton() {
        // AI generation needs loaded products and an accepted quote with nothing in progress; the
        // free button additionally needs submitted to be null, because a submitted task locks the
        // dialog to the paid path.
        boolean ready = loaded && quotingReady && !busy && !confirming
                && !templateSaving && !loadingProducts && !loadingImage;
        generate.setEnabled(ready);
        generate.setAlpha(ready ? 1 : .4f);
        // After submission the generate button turns into a retry that sends the same request, and
        // with it the same idempotency key, through dispatch().
        generate.setText(submitted == null ? "生成 AI 氛围" : "重试提交（不会重复扣费）");
        boolean freeReady = !busy && !confirming && !templateSaving && submitted == null
                && !loadingProducts && !loadingImage;
        free.setEnabled(freeReady);
        free.setAlpha(freeReady ? 1 : .4f);
        // The label shows the first matching state in this order: saving, reading products,
        // loading image, ready; otherwise it offers a reload.
        free.setText(templateSaving ? "正在准备免费模板…"
                : loadingProducts ? "正在读取商品…"
                : loadingImage ? "正在加载商品图片…"
                : loaded && productBitmap != null ? "免费模板 · 预览效果" : "重新读取商品");
    }

    /**
     * Resets every load stage so that template() falls back to load(), and turns the status line
     * into a tap-to-reload control.
     */
    private void loadFailed(String message) {
        loadingProducts = false;
        loadingImage = false;
        loaded = false;
        productBitmap = null;
        status.setText(message + " · 点击重新读取商品");
        status.setOnClickListener(ignored -> load());
        updateButton();
    }

    private void load() {
        // No reload while a template saves, a task is in flight or confirming, or after
        // submission, so productIds and firstProduct stay fixed for those requests.
        if (templateSaving || busy || confirming || submitted != null) {
            return;
        }
        // Incrementing the version first means callbacks from any earlier load see a mismatch and
        // drop their results.
        int version = ++loadVersion;
        loaded = false;
        productBitmap = null;
        loadingProducts = true;
        loadingImage = false;
        status.setText("正在读取本场商品…");
        status.setOnClickListener(null);
        updateButton();

        // An empty sticker id selects the product-reference query; otherwise the backdrop query is
        // used together with the sticker's asset id.
        boolean soloBackground = sticker.optString("id").isEmpty();
        String path = "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspace)
                + "&purpose="
                + (soloBackground ? "product_sticker&references=1"
                : "scene_image&backdrop=1")
                + "&campaignId=" + NativeApi.enc(campaign.optString("id"));
        if (!soloBackground) {
            path += "&stickerAssetId=" + NativeApi.enc(sticker.optString("id"));
        }
        api.request("GET", path, null, (data, error) -> {
            if (!active() || version != loadVersion) {
                return;
            }
            if (error != null) {
                loadFailed("商品资料未加载：" + error.display());
                return;
            }
            JSONArray products;
            JSONObject overlay;
            if (soloBackground) {
                // Falls back to the first item, but an item whose id equals the campaign's
                // currentProductId wins; if several items match, the last one is kept.
                JSONArray available = NativeApi.array(data);
                JSONObject target = available.optJSONObject(0);
                for (int i = 0; i < available.length(); i++) {
                    JSONObject item = available.optJSONObject(i);
                    if (item != null && item.optString("id").equals(
                            campaign.optString("currentProductId"))) {
                        target = item;
                    }
                }
                products = new JSONArray();
                if (target != null) {
                    products.put(target);
                }
                // In this mode the overlay text only pre-fills the title, using the chosen
                // product's name.
                overlay = new JSONObject();
                if (target != null) {
                    try {
                        overlay.put("title", target.optString("name"));
                    } catch (JSONException ignored) {
                    }
                }
            } else {
                JSONObject backdrop = NativeApi.object(data);
                products = backdrop.optJSONArray("products");
                overlay = NativeApi.object(backdrop.optJSONObject("overlayText"));
                // A backdrop response without pairedBackground is treated as a load failure even
                // if it lists products.
                if (!backdrop.optBoolean("pairedBackground")) {
                    loadFailed("搭配背景服务尚未更新");
                    return;
                }
            }
            if (products == null || products.length() == 0) {
                loadFailed("本场还没有商品，请先添加商品");
                return;
            }
            // Only the first product supplies the thumbnail, the template colour source and the
            // image reference; it must have both an id and an image URL.
            firstProduct = products.optJSONObject(0);
            if (firstProduct == null || firstProduct.optString("id").isEmpty()
                    || firstProduct.optString("primaryImageUrl").isEmpty()) {
                loadFailed("本场商品没有图片，请先在商品资料中添加图片");
                return;
            }

            // The old summary block is removed first, so a reload replaces it instead of stacking
            // a second one.
            references.removeAllViews();
            productIds = new JSONArray();
            LinearLayout block = ui.row();
            block.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
            block.setBackground(ui.surface(-854029, 18));
            ImageView thumb = new ImageView(host);
            thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
            block.addView(thumb, new LinearLayout.LayoutParams(ui.d(78), ui.d(78)));
            LinearLayout copyText = ui.column();
            copyText.setPadding(ui.d(12), 0, 0, 0);
            ArrayList<String> names = new ArrayList<>();
            // Null entries are skipped, so productIds and the joined names may hold fewer items
            // than the array.
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product != null) {
                    productIds.put(product.optString("id"));
                    names.add(product.optString("name"));
                }
            }
            copyText.addView(ui.text(String.join("、", names), 16, -14734041, true));
            ui.space(copyText, 5);
            copyText.addView(ui.text("使用本场真实商品图片", 12, -9469832, false));
            block.addView(copyText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            references.addView(block);

            // Server text fills only fields that are still blank, so anything the user typed
            // survives a reload.
            if (title.getText().toString().trim().isEmpty()) {
                title.setText(overlay.optString("title"));
            }
            if (description.getText().toString().trim().isEmpty()) {
                description.setText(overlay.optString("description"));
            }
            JSONArray sellingPoints = overlay.optJSONArray("sellingPoints");
            ArrayList<String> items = new ArrayList<>();
            if (sellingPoints != null) {
                for (int i = 0; i < sellingPoints.length(); i++) {
                    items.add(sellingPoints.optString(i));
                }
            }
            if (points.getText().toString().trim().isEmpty()) {
                points.setText(String.join("\n", items));
            }
            // loaded becomes true before the image arrives; both buttons stay disabled because
            // loadingImage is set in the same step.
            loadingProducts = false;
            loaded = true;
            loadingImage = true;
            status.setText("正在加载商品图片…");
            updateButton();

            // The image callback checks the same captured version, so an image from a superseded
            // load cannot replace the current thumbnail.
            api.mediaPoster(workspace, firstProduct.optString("primaryImageUrl"), false,
                    (value, imageError) -> {
                if (!active() || version != loadVersion) {
                    return;
                }
                loadingImage = false;
                // Anything other than a Bitmap without error counts as a failure and resets the
                // whole load.
                if (imageError == null && value instanceof Bitmap) {
                    productBitmap = (Bitmap) value;
                    thumb.setImageBitmap(productBitmap);
                    status.setText("商品图片已就绪，点击免费预览查看效果");
                    status.setOnClickListener(null);
                    updateButton();
                } else {
                    loadFailed("商品图片加载失败，请检查网络后重试");
                }
            });
        });
    }

    /**
     * Free path: draws a background locally, uploads it, registers it as an asset, attaches a
     * sticker asset and opens the preview, all without spending credits.
     */
    private void template() {
        if (templateSaving || busy || confirming || loadingProducts || loadingImage) {
            return;
        }
        // Without products or an image the free button acts as a reload instead of drawing.
        if (!loaded || productBitmap == null) {
            load();
            return;
        }
        try {
            JSONObject copy = copy();
            // Accent source: with no custom colour, the product image decides, starting from the
            // style's default; a picked swatch is passed through readable instead.
            int accent = customColor == null
                    ? NativeCommerceTheme.primary(productBitmap,
                            NativeCommerceTheme.DEFAULTS[style])
                    : NativeCommerceTheme.readable(customColor);
            Bitmap background = NativeCommerceTheme.background(ratio, accent, style);
            // The size is read now because the bitmap is recycled in the upload callback, after
            // which it can no longer be queried.
            int width = background.getWidth();
            int height = background.getHeight();
            String name = "免费布景 · " + copy.optString("title");
            // Template metadata that is later merged into the asset response, so the preview and
            // the chosen consumer receive it with the asset.
            JSONObject payload = new JSONObject()
                    .put("overlayText", copy)
                    .put("usage", "product_background")
                    .put("themeColor", NativeCommerceTheme.hex(accent))
                    .put("templateStyle", NativeCommerceTheme.KEYS[style])
                    .put("recommendedLayout", false)
                    .put("productIds", productIds)
                    .put("campaignId", campaign.optString("id"));
            // templateSaving is set before the upload and locks the styles, colours and buttons;
            // only templateFailed clears it, since on success the dialog closes.
            templateSaving = true;
            styles.update();
            updateButton();
            status.setText("正在保存免费背景，不扣积分…");
            api.uploadTemplate(host, workspace, background, (response, saveError) -> {
                // The local bitmap is recycled on every outcome, including when the dialog has
                // already gone.
                background.recycle();
                if (!active()) {
                    return;
                }
                if (saveError != null) {
                    templateFailed(saveError.display());
                    return;
                }
                JSONObject uploadBody = NativeApi.object(response);
                // Only the first returned URL is used; an empty or missing list is reported as a
                // failure.
                String url = NativeApi.array(uploadBody.opt("urls")).optString(0);
                if (url.isEmpty()) {
                    templateFailed("背景地址未返回，请重试");
                    return;
                }
                // Registers the uploaded background as an image asset using the recorded width and
                // height.
                api.request("POST", "/api/live/assets", newAsset(name, url, width, height), (assetResponse, assetError) -> {
                    if (!active()) {
                        return;
                    }
                    if (assetError != null) {
                        templateFailed(assetError.display());
                        return;
                    }
                    JSONObject result = NativeApi.object(assetResponse);
                    try {
                        // Copies every payload key onto the asset response, overwriting any server
                        // field with the same name.
                        Iterator<String> keys = payload.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            result.put(key, payload.get(key));
                        }
                    } catch (JSONException error) {
                        templateFailed("模板资料未保存，请重试");
                        return;
                    }
                    // With an existing sticker, that sticker object becomes the stickerAsset the
                    // preview draws as the product layer.
                    if (!sticker.optString("id").isEmpty()) {
                        try {
                            result.put("stickerAsset", sticker);
                        } catch (JSONException ignored) {
                        }
                        openTemplate(result);
                        return;
                    }
                    // Without a sticker, the product's own image URL is registered as an asset,
                    // using the decoded bitmap's size, and serves as the product layer.
                    api.request("POST", "/api/live/assets", newAsset(firstProduct.optString("name"), firstProduct.optString("primaryImageUrl"),
                            productBitmap.getWidth(), productBitmap.getHeight()), (productAssetResponse, productAssetError) -> {
                        if (!active()) {
                            return;
                        }
                        if (productAssetError != null) {
                            templateFailed(productAssetError.display());
                            return;
                        }
                        try {
                            result.put("stickerAsset", NativeApi.object(productAssetResponse));
                        } catch (JSONException ignored) {
                        }
                        openTemplate(result);
                    });
                });
            });
        } catch (JSONException | IllegalArgumentException error) {
            // Validation errors from copy() and JSON errors before the upload are shown in the
            // status line, and no saving state is set.
            status.setText(error.getMessage());
        }
    }

    /**
     * Builds the asset-registration body. The MIME type comes from the URL's extension with the
     * query removed, lower-cased: "a.PNG?v=2" gives image/png, and a name without .png or .webp
     * gives image/jpeg. Blank names get a default label and longer names are cut to 160
     * characters.
     */
    private JSONObject newAsset(String name, String url, int width, int height) {
        String path = url.split("\\?")[0].toLowerCase(Locale.ROOT);
        String type = path.endsWith(".png") ? "image/png"
                : path.endsWith(".webp") ? "image/webp" : "image/jpeg";
        try {
            return new JSONObject()
                    .put("workspaceId", workspace)
                    .put("name", name.isBlank() ? "商品布景" : name.substring(0, Math.min(160, name.length())))
                    .put("kind", "image")
                    .put("mimeType", type)
                    .put("url", url)
                    .put("width", width)
                    .put("height", height);
        } catch (JSONException error) {
            // A JSON failure is rethrown unchecked, so callers do not have to handle JSONException
            // here.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Ends the template chain on failure: clears templateSaving, shows the message and re-enables
     * the buttons and styles.
     */
    private void templateFailed(String message) {
        templateSaving = false;
        status.setText(message);
        updateButton();
        styles.update();
    }

    /**
     * The editor dialog is dismissed before the separate preview dialog opens, so only one dialog
     * stays on screen.
     */
    private void openTemplate(JSONObject result) {
        dialog.dismiss();
        preview(host, ui, api, workspace, result, current, preview, chosen);
    }

    private void quote() {
        // No quote while the dialog is gone, a confirmation is open or a task is submitted, so the
        // price shown in the confirmation stays fixed.
        if (!active() || confirming || submitted != null) {
            return;
        }
        // Clearing quotingReady and policy first keeps the generate button disabled until this
        // exact request is answered.
        int version = ++quoteVersion;
        quotingReady = false;
        policy = "";
        updateButton();
        quote.setText("正在查询积分…");
        String path = "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspace)
                + "&purpose=scene_image&quote=1&resolution=" + size()
                + "&aspectRatio=" + NativeApi.enc(ratio);
        api.request("GET", path, null, (data, error) -> {
            if (!active() || version != quoteVersion) {
                return;
            }
            if (error != null) {
                // On error the quote line becomes tap-to-retry, and quotingReady stays false.
                quote.setText(error.display() + " · 点击重试");
                quote.setOnClickListener(ignored -> quote());
                return;
            }
            JSONObject quoteData = NativeApi.object(data);
            credits = quoteData.optInt("costCredits", -1);
            policy = quoteData.optString("policyId");
            // The response must confirm paired-background support, plus product-reference support
            // when there is no sticker, availability, a positive cost, a policy id and the exact
            // resolution, ratio and purpose that were asked for. For example, switching to 1K
            // while a "2k" answer is still in transit leaves it rejected, either by version or by
            // the resolution check.
            quotingReady = quoteData.optBoolean("pairedBackgroundSupported")
                    && (!sticker.optString("id").isEmpty()
                            || quoteData.optBoolean("productReferenceBackgroundSupported"))
                    && quoteData.optBoolean("available")
                    && credits > 0 && !policy.isEmpty()
                    && size().equals(quoteData.optString("resolution"))
                    && ratio.equals(quoteData.optString("aspectRatio"))
                    && "scene_image".equals(quoteData.optString("purpose"));
            quote.setText(quotingReady
                    ? "参考本场商品图 · " + size().toUpperCase(Locale.ROOT) + " · " + credits + "积分"
                    : "搭配背景服务尚未更新，暂时无法生成");
            quote.setOnClickListener(null);
            updateButton();
        });
    }

    /**
     * Builds the overlay text from the form. Lines are trimmed, empty lines are dropped, each line
     * may be at most 32 characters and at most 3 may remain; "a\n\n b " gives ["a","b"].
     * Violations throw IllegalArgumentException with a user-facing message.
     */
    private JSONObject copy() throws JSONException {
        JSONArray pointArray = new JSONArray();
        for (String line : points.getText().toString().split("\\n")) {
            String text = line.trim();
            if (text.isEmpty()) {
                continue;
            }
            if (text.length() > 32) {
                throw new IllegalArgumentException("每条卖点最多32个字");
            }
            pointArray.put(text);
        }
        if (pointArray.length() > 3) {
            throw new IllegalArgumentException("最多填写3条卖点");
        }
        return new JSONObject()
                .put("title", title.getText().toString().trim())
                .put("sellingPoints", pointArray)
                .put("description", description.getText().toString().trim());
    }

    private void submit() {
        // Paid generation needs an accepted quote and loaded products, with nothing in progress.
        if (!active() || !loaded || !quotingReady || busy || confirming || templateSaving) {
            return;
        }
        // After a confirmed submission, further taps resend the stored request without a new
        // confirmation.
        if (submitted != null) {
            dispatch();
            return;
        }
        try {
            JSONObject copy = copy();
            String prompt = brief.getText().toString().trim();
            // Checked after copy(), so selling-point errors are reported first.
            if (prompt.length() < 12) {
                status.setText("背景补充要求至少12个字");
                return;
            }
            // The name prefix plus the title is cut to 80 characters. A fresh UUID key is made
            // each time a request is built here, while retries reuse the stored request and
            // therefore its key.
            JSONObject request = new JSONObject()
                    .put("workspaceId", workspace)
                    .put("campaignId", campaign.optString("id"))
                    .put("purpose", "scene_image")
                    .put("pairedBackground", true)
                    .put("productIds", productIds)
                    .put("backdropStyle", MODES[style])
                    .put("overlayText", copy)
                    .put("name", ("搭配背景 · " + title.getText()).substring(0,
                            Math.min(80, ("搭配背景 · " + title.getText()).length())))
                    .put("prompt", prompt)
                    .put("locale", "zh")
                    .put("resolution", size())
                    .put("aspectRatio", ratio)
                    .put("quotedPolicyId", policy)
                    .put("idempotencyKey", "product-backdrop-" + UUID.randomUUID());
            if (!sticker.optString("id").isEmpty()) {
                request.put("stickerAssetId", sticker.optString("id"));
            }
            // confirming locks the buttons and styles while the confirmation is open, and the
            // dismiss listener clears it.
            confirming = true;
            updateButton();
            styles.update();
            AlertDialog confirmDialog = new AlertDialog.Builder(host)
                    .setTitle("生成搭配背景？")
                    .setMessage("参考本场商品图生成1张背景，扣除" + credits
                            + "积分。无需先生成商品贴图；完成后先预览，确认后再应用到画布。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认生成", (d, w) -> {
                        // The request is stored only if the dialog is still live and nothing was
                        // submitted, so a second confirmation cannot replace the first request.
                        if (active() && !busy && submitted == null) {
                            submitted = request;
                            dispatch();
                        }
                    })
                    .create();
            // Runs after either button and after back-press, so confirming is always reset once
            // the confirmation closes.
            confirmDialog.setOnDismissListener(d -> {
                confirming = false;
                if (active()) {
                    updateButton();
                    styles.update();
                }
            });
            confirmDialog.show();
        } catch (JSONException | IllegalArgumentException error) {
            status.setText(error.getMessage());
        }
    }

    private void dispatch() {
        // Requires a stored request and no POST already in flight, so one tap sends at most one
        // request.
        if (!active() || busy || submitted == null) {
            return;
        }
        busy = true;
        updateButton();
        styles.update();
        // The form is locked because the stored request no longer reflects later edits.
        title.setEnabled(false);
        points.setEnabled(false);
        description.setEnabled(false);
        brief.setEnabled(false);
        resolution.setEnabled(false);
        status.setText("正在提交生成任务…");
        api.request("POST", "/api/live/media-tasks", submitted, (data, error) -> {
            if (!active()) {
                return;
            }
            if (error != null) {
                // On error only busy is cleared; submitted stays set, so the button offers a retry
                // with the same key.
                busy = false;
                status.setText(error.display());
                updateButton();
                return;
            }
            String taskId = NativeApi.object(data).optString("id");
            if (taskId.isEmpty()) {
                status.setText("任务编号未返回，请从最近生成背景查看");
                return;
            }
            generate.setText("正在生成…");
            // Polling takes over the status line and closes this dialog when the result is ready.
            poll(host, ui, api, workspace, taskId, current, dialog, status, preview, chosen);
        });
    }

    // Re-checks the task every five seconds while the dialog stays open.
    static void poll(Activity host, NativeUi ui, NativeProductStickerDialog.Client api,
            String workspace, String taskId,
            BooleanSupplier current, AlertDialog dialog, TextView status,
            NativeProductBackdropDialog.CanvasPreview preview, Consumer<JSONObject> chosen) {
        // Polling stops silently once the caller, the activity or the dialog is gone, so no
        // request is made for a closed dialog.
        if (!current.getAsBoolean() || host.isFinishing() || !dialog.isShowing()) {
            return;
        }
        api.request("GET", "/api/live/media-tasks/" + NativeApi.enc(taskId), null, (data, error) -> {
            if (!current.getAsBoolean() || host.isFinishing() || !dialog.isShowing()) {
                return;
            }
            JSONObject task = NativeApi.object(data);
            // Success counts only when the result carries an asset with a URL; otherwise it falls
            // through and polls again.
            if (error == null && "success".equals(task.optString("status"))) {
                JSONObject result = NativeApi.object(task.optJSONObject("result"));
                JSONObject asset = result.optJSONObject("asset");
                if (asset != null && !asset.optString("url").isEmpty()) {
                    dialog.dismiss();
                    preview(host, ui, api, workspace, asset, current, preview, chosen);
                    return;
                }
            }
            // Failed and canceled are terminal: the status shows the server's errorMessage or a
            // default text, and polling stops.
            if (error == null && Arrays.asList("failed", "canceled").contains(task.optString("status"))) {
                status.setText(NativeApi.object(task.optJSONObject("info")).optString("errorMessage", "生成未成功；积分会退回。请关闭后重新生成。"));
                return;
            }
            // Any other status, and any request error, schedules another check on the main looper
            // after 5000 ms.
            status.setText(error != null ? "进度暂时无法查询，正在重试…"
                    : "正在生成搭配背景；可关闭后从最近生成背景查看");
            new Handler(Looper.getMainLooper()).postDelayed(() -> poll(host, ui, api, workspace,
                    taskId, current, dialog, status, preview, chosen), 5000);
        });
    }

    /**
     * Opens a separate preview dialog that loads the backdrop and product images, renders them
     * through the factory once both arrive, and lets the user toggle the recommended layout or
     * edit the text before applying.
     */
    static void preview(Activity host, NativeUi ui, NativeProductStickerDialog.Client api,
            String workspace, JSONObject backdrop, BooleanSupplier current,
            NativeProductBackdropDialog.CanvasPreview preview, Consumer<JSONObject> chosen) {
        // payload and backdrop refer to the same object, so layout and text edits also change what
        // is passed to chosen.
        JSONObject payload = backdrop;
        LinearLayout layout = ui.column();
        layout.setPadding(ui.d(16), ui.d(10), ui.d(16), ui.d(14));
        layout.addView(ui.text("背景、商品与文字的组合效果 · 静态预览", 13, -9469832, false));
        ui.space(layout, 8);
        FrameLayout frame = new FrameLayout(host);
        frame.setBackground(ui.surface(-2099222, 16));
        layout.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.d(320)));
        TextView hint = ui.text("正在加载背景与商品…", 12, -9469832, false);
        layout.addView(hint);
        CheckBox recommended = new CheckBox(host);
        recommended.setText("采用推荐布局，为顶部文案留出空间");
        recommended.setTextSize(13);
        // The checkbox starts from the backdrop's recommendedLayout value; the free template sets
        // it to false.
        recommended.setChecked(backdrop.optBoolean("recommendedLayout"));
        layout.addView(recommended);
        // The click handler given here does nothing; the real listener is set further down, once
        // render exists.
        TextView edit = ui.button("修改标题与描述", false, () -> {
        });
        layout.addView(edit);
        // Both buttons get null listeners; the positive button's real listener is set after
        // show(), because getButton() returns the button only after the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(host)
                .setTitle("预览搭配布景")
                .setView(layout)
                .setNegativeButton("仅保存", null)
                .setPositiveButton("应用到画布", null)
                .create();
        dialog.show();
        // Apply stays disabled until a render succeeds.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        // One-element arrays let the lambdas share mutable state: images[0] is the backdrop,
        // images[1] the product, and failed blocks any later render.
        Bitmap[] images = new Bitmap[2];
        boolean[] failed = {false};
        // Renders only when both images are present and neither load failed; a null view from the
        // factory disables apply again.
        Runnable render = () -> {
            if (!current.getAsBoolean() || !dialog.isShowing()) {
                return;
            }
            if (images[0] == null || images[1] == null || failed[0]) {
                return;
            }
            View canvas = preview == null ? null
                    : preview.create(backdrop, images[0], images[1]);
            if (canvas == null) {
                hint.setText("无法组合预览，请检查画布图层数量");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                return;
            }
            frame.removeAllViews();
            frame.addView(canvas, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            hint.setText("应用将替换背景并添加文案；文字可在图层中继续编辑");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        };
        // Writes the flag into the backdrop JSON and re-renders, so the choice is saved with what
        // is applied.
        recommended.setOnCheckedChangeListener((view, checked) -> {
            try {
                backdrop.put("recommendedLayout", checked);
            } catch (JSONException ignored) {
            }
            render.run();
        });
        edit.setOnClickListener(ignored -> {
            LinearLayout editor = ui.column();
            editor.setPadding(ui.d(16), 0, ui.d(16), 0);
            JSONObject currentCopy = NativeApi.object(backdrop.optJSONObject("overlayText"));
            EditText inputTitle = ui.field(editor, "商品标题", currentCopy.optString("title"), false);
            limit(inputTitle, 40);
            JSONArray pointArray = currentCopy.optJSONArray("sellingPoints");
            ArrayList<String> pointItems = new ArrayList<>();
            if (pointArray != null) {
                for (int i = 0; i < pointArray.length(); i++) {
                    pointItems.add(pointArray.optString(i));
                }
            }
            EditText inputPoints = ui.field(editor, "卖点 · 最多3条", String.join("\n", pointItems), true);
            inputPoints.setTextSize(14);
            EditText inputDesc = ui.field(editor, "简短描述", currentCopy.optString("description"), false);
            limit(inputDesc, 60);
            ScrollView copyScroll = new ScrollView(host);
            copyScroll.addView(editor);
            AlertDialog editDialog = new AlertDialog.Builder(host)
                    .setTitle("修改布景文案")
                    .setView(copyScroll)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("保存文案", null)
                    .create();
            editDialog.show();
            // The listener is set on the button directly, so a validation error keeps the editor
            // open and shows a toast.
            editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saveIgnored -> {
                try {
                    // Same rules as copy(): trimmed non-empty lines of at most 32 characters, and
                    // no more than 3 of them.
                    JSONArray newPoints = new JSONArray();
                    for (String line : inputPoints.getText().toString().split("\\n")) {
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        if (line.trim().length() > 32) {
                            throw new IllegalArgumentException("每条卖点最多32个字");
                        }
                        newPoints.put(line.trim());
                    }
                    if (newPoints.length() > 3) {
                        throw new IllegalArgumentException("最多3条卖点");
                    }
                    // Replaces the whole overlayText object, then re-renders with the new text.
                    backdrop.put("overlayText", new JSONObject()
                            .put("title", inputTitle.getText().toString().trim())
                            .put("sellingPoints", newPoints)
                            .put("description", inputDesc.getText().toString().trim()));
                    editDialog.dismiss();
                    render.run();
                } catch (JSONException | IllegalArgumentException error) {
                    Toast.makeText(host, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        // Apply passes the backdrop on only when both images loaded and nothing failed, then
        // closes the preview.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(ignored -> {
            if (!current.getAsBoolean() || images[0] == null || images[1] == null || failed[0]) {
                return;
            }
            chosen.accept(backdrop);
            dialog.dismiss();
        });
        // Index 0 is the backdrop itself, index 1 the product sticker.
        for (int index = 0; index < 2; index++) {
            JSONObject source = index == 0 ? payload : backdrop.optJSONObject("stickerAsset");
            // A missing stickerAsset marks failure, so render never runs and apply stays disabled.
            if (source == null) {
                failed[0] = true;
                hint.setText("商品贴图资料缺失，请重新生成搭配背景");
                continue;
            }
            // Despite the variable's name, the value passed to mediaPoster is the asset's URL.
            String assetId = source.optString("url");
            final int imageIndex = index;
            final JSONObject imageAsset = source;
            api.mediaPoster(workspace, assetId, false, (value, error) -> {
                if (!current.getAsBoolean() || host.isFinishing() || !dialog.isShowing()) {
                    return;
                }
                if (error != null || !(value instanceof Bitmap)) {
                    failed[0] = true;
                    hint.setText("预览加载失败，请从最近生成背景重新打开");
                    return;
                }
                Bitmap image = (Bitmap) value;
                // When the product asset has no positive width or height, the decoded image's size
                // is written into it, so the chosen consumer receives real dimensions.
                if (imageIndex == 1 && imageAsset != null
                        && (imageAsset.optInt("width") <= 0
                        || imageAsset.optInt("height") <= 0)) {
                    try {
                        imageAsset.put("width", image.getWidth())
                                .put("height", image.getHeight());
                    } catch (JSONException ignored) {
                    }
                }
                // Each callback fills its own slot and tries to render; whichever image arrives
                // second triggers the render that succeeds.
                images[imageIndex] = image;
                render.run();
            });
        }
    }
}
