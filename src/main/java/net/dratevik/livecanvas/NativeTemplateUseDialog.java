/*
 * Shows a modal dialog for starting a live room from a template, either directly or with an AI
 * product replacement, and tracks at most one such dialog per activity in OPEN. show checks the
 * host and any existing instance, the constructor resolves the template id, and open builds a
 * fixed frame (header, mode row, capped scroll body, footer). render then rebuilds the body from
 * the state fields each time something changes. The quote, balance, product list, product detail
 * and product image are fetched through api, and each callback first checks active() and
 * dispatched, and most also check a version counter, so stale replies are dropped. confirm passes
 * a result object to chosen and dismisses; the dismiss listener invalidates pending replies and
 * runs released unless another path already did.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeTemplateUseDialog {
    /**
     * Each value holds its activity, so an entry is removed on dismiss or when the activity's
     * window is detached.
     */
    private static final WeakHashMap<Activity, NativeTemplateUseDialog> OPEN =
            new WeakHashMap<>();

    private final Activity host;
    private final NativeUi ui;
    private final NativeProductStickerDialog.Client api;
    private final String workspace;
    private final String templateId;
    /**
     * A private copy of the caller's template entry, made in show, so later changes by the caller
     * cannot alter what is previewed or confirmed.
     */
    private final JSONObject entry;
    /**
     * Checked by active(); once it returns false, every button handler and network callback in
     * this class stops acting.
     */
    private final BooleanSupplier current;
    /**
     * Receives the result built in confirm: a "mode" of "ai" or "direct", plus product, quote and
     * operationId in AI mode.
     */
    private final Consumer<JSONObject> chosen;
    /**
     * Returns the caller's hold; run by show's failure paths or by the dismiss listener, which
     * guards it with releaseSent.
     */
    private final Runnable released;
    private AlertDialog dialog;
    /**
     * Cleared and refilled on every render, so views placed in it, such as productImage and
     * productStatus, are new on each call.
     */
    private LinearLayout body;
    private LinearLayout modes;
    private LinearLayout footer;
    private TextView title;
    private TextView directMode;
    private TextView aiMode;
    private TextView quoteText;
    private TextView balanceText;
    private TextView confirm;
    private TextView close;
    private TextView productStatus;
    private ImageView productImage;
    /**
     * Decoded once by loadCover before the first render; null means templatePreview falls back to
     * an icon and skips the demo gallery.
     */
    private Bitmap cover;
    private Bitmap productBitmap;
    /**
     * Deep copy of the product detail whose id matched the request; null until a product is
     * selected.
     */
    private JSONObject product;
    /**
     * Set only when a quote reply passes every check in loadQuote; updateFooter and confirm rely
     * on its costCredits being a positive whole number.
     */
    private JSONObject quote;
    private boolean ai;
    /**
     * When true the body shows the product list, and the mode row and footer are hidden.
     */
    private boolean picker;
    /**
     * Set once confirm starts handing off; after that every handler and callback ignores input.
     */
    private boolean dispatched;
    private boolean quoteLoading;
    private boolean productLoading;
    private boolean balanceLoading;
    /**
     * Guards released in the dismiss listener; open sets it early when render fails because show's
     * catch block releases instead.
     */
    private boolean releaseSent;
    /**
     * Each request captures the value it incremented, and its reply is dropped if the counter has
     * moved since, so only the latest quote, product or list request takes effect.
     */
    private int quoteVersion;
    private int productVersion;
    private int listVersion;
    /**
     * One-based page of the product list, 30 items per page.
     */
    private int page;
    /**
     * NaN means the balance is unknown; updateFooter then offers a retry and never reports the
     * balance as insufficient.
     */
    private double balance = Double.NaN;
    /**
     * Empty means no error; otherwise shown in the footer followed by a retry hint.
     */
    private String quoteError = "";
    private String productError = "";
    /**
     * Trimmed search text sent with the product list request; an empty value changes the
     * empty-list message.
     */
    private String search = "";

    /**
     * Refuses to open when the host is finishing, destroyed or no longer current, or when this
     * activity already has an active dialog, returning the hold at once in each case. A stale
     * instance whose dialog is no longer showing is dismissed before the new one is built.
     */
    static void show(
            Activity host,
            NativeUi ui,
            NativeProductStickerDialog.Client api,
            String workspace,
            JSONObject entry,
            BooleanSupplier current,
            Consumer<JSONObject> chosen,
            Runnable released) {
        if (host.isFinishing() || host.isDestroyed() || !current.getAsBoolean()) {
            released.run();
            return;
        }
        NativeTemplateUseDialog open = OPEN.get(host);
        if (open != null && open.active()) {
            released.run();
            return;
        }
        // Dismissing the stale dialog fires its own listener, which removes it from OPEN and
        // returns its own hold before the new instance replaces it.
        if (open != null && open.dialog != null) open.dialog.dismiss();
        try {
            NativeTemplateUseDialog created = new NativeTemplateUseDialog(
                    host, ui, api, workspace, copy(entry), current, chosen, released);
            created.open();
            // Registered only after open succeeds, so a failed open never leaves a half-built
            // instance in the map.
            OPEN.put(host, created);
            // Clears the mapping when the activity window detaches, covering the case where the
            // dialog's dismiss listener never runs.
            host.getWindow().getDecorView().addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {}

                        @Override public void onViewDetachedFromWindow(View view) {
                            view.removeOnAttachStateChangeListener(this);
                            OPEN.remove(host);
                        }
                    });
        } catch (JSONException | RuntimeException error) {
            // Returns the hold before showing the toast, since no dialog session exists to return
            // it later.
            released.run();
            Toast.makeText(host, "模板未能打开，请重新选择", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The template id comes from canvas.template.templateId when the entry carries a canvas with a
     * template, otherwise from the entry's own id; for example {"id":"a"} with no canvas yields
     * "a". Throws when the catalog does not list that id or the canvas still holds preview
     * materials.
     */
    private NativeTemplateUseDialog(
            Activity host,
            NativeUi ui,
            NativeProductStickerDialog.Client api,
            String workspace,
            JSONObject entry,
            BooleanSupplier current,
            Consumer<JSONObject> chosen,
            Runnable released) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        this.workspace = workspace;
        this.entry = entry;
        this.current = current;
        this.chosen = chosen;
        this.released = released;
        JSONObject canvas = entry.optJSONObject("canvas");
        JSONObject template = canvas == null ? null : canvas.optJSONObject("template");
        templateId = template == null ? entry.optString("id") : template.optString("templateId");
        if (!NativeTemplateCatalog.available(templateId)
                || canvas != null && NativeTemplateShowcase.containsPreviewMaterials(canvas)) {
            throw new IllegalArgumentException("模板资料未就绪");
        }
    }

    /**
     * Gate used by every handler and callback: the host must be alive, still current, and this
     * dialog must be showing.
     */
    private boolean active() {
        return !host.isFinishing()
                && !host.isDestroyed()
                && current.getAsBoolean()
                && dialog != null
                && dialog.isShowing();
    }

    /**
     * The cover is loaded first because render, called at the end, builds the template preview
     * from it.
     */
    private void open() {
        loadCover();
        LinearLayout root = ui.column();
        root.setPadding(ui.d(18), ui.d(18), ui.d(18), ui.d(16));
        LinearLayout header = ui.row();
        title = ui.text("使用模板", 21, 0xFF1F2D27, true);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        close = ui.button("关闭", false, () -> {
            // The close button doubles as a back button while the product picker is open.
            if (!active() || dispatched) return;
            if (picker) {
                picker = false;
                render();
                // chooseProduct bumped productVersion, so an image load that was in flight was
                // discarded; returning to the main view restarts it when a product is set but has
                // no bitmap.
                if (product != null && productBitmap == null && !productLoading) loadProductImage();
            } else {
                dialog.dismiss();
            }
        });
        close.setTextSize(13);
        close.setMinHeight(ui.d(44));
        close.setPadding(ui.d(8), ui.d(8), ui.d(8), ui.d(8));
        header.addView(close, new LinearLayout.LayoutParams(
                ui.d(64), ui.d(44)));
        root.addView(header);
        ui.space(root, 14);
        modes = ui.row();
        directMode = mode("直接使用", false);
        aiMode = mode("AI 替换商品", true);
        modes.addView(directMode, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        LinearLayout.LayoutParams aiLp = new LinearLayout.LayoutParams(0, ui.d(48), 1);
        aiLp.leftMargin = ui.d(8);
        modes.addView(aiMode, aiLp);
        root.addView(modes);
        ui.space(root, 14);
        // Caps the scroll body at 80% of screen height minus room for the header and footer, never
        // below 180dp; for example a 2000px screen at density 3 gives 1600 - 714 = 886px.
        int maxList = Math.max(ui.d(180),
                Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.8f)
                        - ui.d(238));
        ScrollView scrollView = new ScrollView(host) {
            // Always measures with AT_MOST, using maxList or the parent's size when that is
            // smaller, so the body shrinks to its content and scrolls only past the cap.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int mode = MeasureSpec.getMode(heightSpec);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        mode == MeasureSpec.UNSPECIFIED ? maxList
                                : Math.min(maxList, MeasureSpec.getSize(heightSpec)),
                        MeasureSpec.AT_MOST));
            }
        };
        scrollView.setVerticalScrollBarEnabled(false);
        body = ui.column();
        scrollView.addView(body);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, -2));
        footer = ui.column();
        ui.space(footer, 12);
        quoteText = ui.text("", 13, 0xFF6F8078, true);
        quoteText.setGravity(Gravity.CENTER);
        quoteText.setMinHeight(ui.d(24));
        footer.addView(quoteText);
        balanceText = ui.text("", 12, 0xFF6F8078, false);
        balanceText.setGravity(Gravity.CENTER);
        balanceText.setMinHeight(ui.d(24));
        footer.addView(balanceText);
        ui.space(footer, 8);
        confirm = ui.button("创建直播间", true, this::confirm);
        footer.addView(confirm, new LinearLayout.LayoutParams(-1, ui.d(52)));
        root.addView(footer);

        dialog = new AlertDialog.Builder(host).setView(root).create();
        // Bumping the version counters drops any quote, product or list reply still in flight.
        dialog.setOnDismissListener(done -> {
            productVersion++;
            quoteVersion++;
            listVersion++;
            // Removes the mapping only if it still points to this instance, so a newer dialog's
            // entry is never cleared.
            if (OPEN.get(host) == this) OPEN.remove(host);
            if (!releaseSent) {
                releaseSent = true;
                released.run();
            }
        });
        dialog.show();
        // The window exists only after show(); the width is the screen width minus 24dp, capped at
        // 460dp, e.g. a 1080px screen at density 3 gives min(1008, 1380) = 1008px.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(-1, 26));
            dialog.getWindow().setLayout(Math.min(host.getResources()
                    .getDisplayMetrics().widthPixels - ui.d(24), ui.d(460)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        try {
            render();
        } catch (RuntimeException error) {
            // The caller's catch block returns the hold, so the dismiss listener must not.
            releaseSent = true;
            dialog.dismiss();
            throw error;
        }
    }

    /**
     * Builds one of the two mode buttons; tapping the current mode does nothing. Entering AI mode
     * fetches a quote if none is held and the balance if it is unknown, while returning to direct
     * mode keeps whatever was already loaded.
     */
    private TextView mode(String label, boolean aiValue) {
        TextView button = ui.button(label, false, () -> {
            if (!active() || dispatched || ai == aiValue) return;
            ai = aiValue;
            picker = false;
            render();
            if (ai) {
                if (quote == null && !quoteLoading) loadQuote();
                if (!balanceLoading && Double.isNaN(balance)) loadBalance();
            }
        });
        button.setTextSize(13);
        button.setPadding(ui.d(6), ui.d(8), ui.d(6), ui.d(8));
        return button;
    }

    /**
     * Rebuilds the whole body from state, so every state change is followed by a render call. In
     * picker mode it delegates to productList, which starts a fresh list request each time, so any
     * re-render in that mode reloads the current page.
     */
    private void render() {
        if (!active()) return;
        title.setText(picker ? "选择我的商品" : "使用模板");
        close.setText(picker ? "返回" : "关闭");
        modes.setVisibility(picker ? View.GONE : View.VISIBLE);
        footer.setVisibility(picker ? View.GONE : View.VISIBLE);
        directMode.setBackground(ui.interactiveSurface(
                ai ? 0xFFF2F7F3 : 0xFFDFF7EA, 16, 0x221A8F60));
        directMode.setTextColor(ai ? 0xFF6F8078 : 0xFF1A8F60);
        directMode.setSelected(!ai);
        aiMode.setBackground(ui.interactiveSurface(
                ai ? 0xFFDFF7EA : 0xFFF2F7F3, 16, 0x221A8F60));
        aiMode.setTextColor(ai ? 0xFF1A8F60 : 0xFF6F8078);
        aiMode.setSelected(ai);
        body.removeAllViews();
        if (picker) {
            productList();
            return;
        }
        LinearLayout comparison = ui.row();
        comparison.setGravity(Gravity.CENTER);
        LinearLayout original = ui.column();
        original.setGravity(Gravity.CENTER);
        int previewWidth = ui.d(ai ? 120 : 156);
        // Keeps the preview at 9:16 portrait; for example a 360px width gives round(360 * 16 / 9)
        // = 640px height, and the product image uses the same height.
        int previewHeight = Math.round(previewWidth * 16f / 9f);
        original.addView(templatePreview(), new LinearLayout.LayoutParams(
                previewWidth, previewHeight));
        ui.space(original, 6);
        original.addView(ui.text("原模板", 12, 0xFF6F8078, false));
        comparison.addView(original, new LinearLayout.LayoutParams(0, -2, 1));
        if (ai) {
            TextView arrow = ui.text("→", 22, 0xFF1A8F60, true);
            arrow.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            comparison.addView(arrow, new LinearLayout.LayoutParams(
                    ui.d(28), -2));
            LinearLayout productColumn = ui.column();
            productColumn.setGravity(Gravity.CENTER);
            productImage = new ImageView(host);
            productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            productImage.setBackground(ui.surface(0xFFF2F7F3, 12));
            productImage.setPadding(ui.d(8), ui.d(8),
                    ui.d(8), ui.d(8));
            productImage.setContentDescription(product == null ? "待选择商品图"
                    : product.optString("name", "商品") + "商品图");
            // A missing or recycled bitmap shows the placeholder icon instead of failing.
            if (productBitmap == null || productBitmap.isRecycled()) {
                productImage.setImageDrawable(new StudioIcon("product", 0xFF6F8078));
            } else {
                productImage.setImageBitmap(productBitmap);
            }
            productColumn.addView(productImage, new LinearLayout.LayoutParams(
                    -1, previewHeight));
            ui.space(productColumn, 6);
            productColumn.addView(ui.text("我的商品", 12, 0xFF6F8078, false));
            comparison.addView(productColumn, new LinearLayout.LayoutParams(
                    0, -2, 1));
        }
        body.addView(comparison, new LinearLayout.LayoutParams(-1, -2));
        ui.space(body, 14);

        if (!ai) {
            body.addView(ui.text(entry.optString("name", "直播模板"), 17,
                    0xFF1F2D27, true));
            ui.space(body, 7);
            // An empty name selects the generic description; otherwise the included items are
            // named in the text.
            String discounts = NativeRealTemplateProducts.name(templateId);
            body.addView(ui.text(discounts.isEmpty()
                            ? "新建直播间并填入这套模板，商品、主播和文字都可继续替换或编辑。"
                            : "包含" + discounts + "。商品资料、中文口播、主播和声音会一起填入直播间，所有画布元素可继续编辑。",
                    13, 0xFF6F8078, false));
            updateFooter();
            return;
        }
        if (product != null) {
            TextView name = ui.text(product.optString("name", "商品"), 16,
                    0xFF1F2D27, true);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(name);
            String price = price(product);
            if (!price.isEmpty()) {
                ui.space(body, 4);
                body.addView(ui.text(price, 13, 0xFF1A8F60, true));
            }
            ui.space(body, 9);
        }
        TextView choose = ui.button(product == null ? "选择我的商品" : "更换商品", false,
                this::chooseProduct);
        choose.setTextSize(14);
        body.addView(choose, new LinearLayout.LayoutParams(-1, ui.d(44)));
        ui.space(body, 8);
        body.addView(ui.text("AI 生成透明商品图，并按模板风格适配标题与卖点。完成后自动填回画布，位置、比例与字体保留。",
                12, 0xFF6F8078, false));
        // Shows the loading text or the error, red when an error is present; tapping retries the
        // image load only when a product is held, so an error from a failed detail request needs a
        // new selection instead.
        productStatus = ui.text(productLoading ? "正在读取商品…" : productError, 12,
                productError.isEmpty() ? 0xFF6F8078 : 0xFFE0565B, false);
        productStatus.setVisibility(productLoading || !productError.isEmpty()
                ? View.VISIBLE : View.GONE);
        productStatus.setOnClickListener(view -> {
            if (active() && !dispatched && product != null && !productLoading) {
                loadProductImage();
            }
        });
        body.addView(productStatus);
        updateFooter();
    }

    /**
     * Chooses among three previews: the real-product showcase when the template has real products,
     * the demo gallery when a cover was decoded and a demo video path exists, and otherwise a
     * plain image of the cover or an icon. A failure in the first branch propagates as
     * IllegalStateException, while gallery failures fall back to the plain image.
     */
    private View templatePreview() {
        if (NativeRealTemplateProducts.find(templateId) != null) {
            try {
                JSONObject preview = copy(entry).put("id", templateId);
                return NativeTemplateShowcase.createView(host, preview, "9:16");
            } catch (JSONException invalid) {
                throw new IllegalStateException("模板商品预览未就绪", invalid);
            }
        }
        JSONObject preset = NativeTemplateShowcase.find(templateId);
        if (cover != null && !NativeTemplateShowcase
                .demoVideoAssetPath(templateId, preset).isEmpty()) {
            try {
                JSONObject preview = copy(entry).put("id", templateId);
                View gallery = NativeTemplateShowcase.createGalleryView(
                        host, preview, "9:16", this::confirm);
                // A gallery that is not a FrameLayout falls through to the plain cover image.
                if (gallery instanceof FrameLayout) {
                    FrameLayout layout = (FrameLayout) gallery;
                    layout.setBackground(ui.surface(0xFFF2F7F3, 16));
                    layout.setClipToOutline(true);
                    // Restyle the gallery's clickable labels as a demo playback button.
                    for (int index = 0; index < layout.getChildCount(); index++) {
                        View child = layout.getChildAt(index);
                        if (!(child instanceof TextView)
                                || !child.hasOnClickListeners()) continue;
                        TextView play = (TextView) child;
                        play.setText("播放示例");
                        play.setTextSize(11);
                        play.setTextColor(0xFFFFFFFF);
                        play.setTypeface(NativeFonts.rounded(host, true));
                        play.setSingleLine(true);
                        play.setGravity(Gravity.CENTER);
                        play.setPadding(ui.d(10), 0, ui.d(10), 0);
                        StudioIcon icon = new StudioIcon("video", 0xFFFFFFFF);
                        icon.setBounds(0, 0, ui.d(18), ui.d(18));
                        play.setCompoundDrawables(icon, null, null, null);
                        play.setCompoundDrawablePadding(ui.d(6));
                        play.setBackground(ui.interactiveSurface(
                                0xEE16382F, 22, 0x33FFFFFF));
                        play.setContentDescription("播放「"
                                + entry.optString("name", "直播模板") + "」示例"
                                + (Boolean.TRUE.equals(preset.opt("demoAudio"))
                                ? "，有声" : "，无声"));
                        FrameLayout.LayoutParams placement =
                                new FrameLayout.LayoutParams(-2, ui.d(44),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        placement.bottomMargin = ui.d(8);
                        play.setLayoutParams(placement);
                    }
                    return layout;
                }
            } catch (JSONException | RuntimeException ignored) {
                // Fall back to the cover image.
            }
        }
        ImageView image = new ImageView(host);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackground(ui.surface(0xFFF2F7F3, 16));
        image.setClipToOutline(true);
        image.setContentDescription("模板「"
                + entry.optString("name", "直播模板") + "」封面");
        if (cover != null) image.setImageBitmap(cover);
        else image.setImageDrawable(new StudioIcon("layers", 0xFF1A8F60));
        return image;
    }

    /**
     * In direct mode only dispatched disables the button. In AI mode credits is -1 without a
     * quote, and the quote line shows the first case that applies: loading, a priced quote, no
     * quote yet, or the error with a retry hint.
     */
    private void updateFooter() {
        if (!active() || picker) return;
        if (!ai) {
            quoteText.setVisibility(View.GONE);
            balanceText.setVisibility(View.GONE);
            confirm.setText("创建直播间");
            confirm.setEnabled(!dispatched);
            confirm.setAlpha(dispatched ? 0.5f : 1f);
            return;
        }
        quoteText.setVisibility(View.VISIBLE);
        balanceText.setVisibility(View.VISIBLE);
        int credits = quote == null ? -1 : quote.optInt("costCredits", -1);
        quoteText.setText(quoteLoading ? "正在查询生成积分…"
                : credits > 0 ? "商品图 + AI 文案 · 共 " + credits + " 积分"
                : quoteError.isEmpty() ? "尚未获取生成报价"
                : quoteError + " · 点击重试");
        // Retry fires only while no quote is held, so tapping a valid quote does nothing.
        quoteText.setOnClickListener(view -> {
            if (active() && ai && !dispatched && !quoteLoading && quote == null) {
                loadQuote();
            }
        });
        // stripTrailingZeros with toPlainString prints 12.50 as "12.5" and 100.0 as "100".
        balanceText.setText(balanceLoading ? "正在读取积分余额…"
                : Double.isNaN(balance) ? "积分余额暂未获取 · 点击重试"
                : "当前余额 " + BigDecimal.valueOf(balance).stripTrailingZeros()
                .toPlainString() + " 积分");
        balanceText.setOnClickListener(view -> {
            if (active() && ai && !dispatched && !balanceLoading && Double.isNaN(balance)) {
                loadBalance();
            }
        });
        // Only a known balance below a positive price counts as insufficient; for example a
        // balance of 8 against 10 credits disables the button and asks the user to add credits.
        boolean insufficient = !Double.isNaN(balance) && credits > 0 && balance < credits;
        confirm.setText(insufficient ? "积分不足，请先补充积分"
                : credits > 0 ? "确认生成 · " + credits + " 积分" : "确认生成");
        // AI confirmation needs a loaded product with an image URL and a live bitmap, a finished
        // priced quote, and enough balance.
        boolean releasable = !dispatched && !productLoading
                && product != null && !product.optString("primaryImageUrl").isEmpty()
                && productBitmap != null && !productBitmap.isRecycled()
                && !quoteLoading && quote != null && credits > 0
                && !insufficient;
        confirm.setEnabled(releasable);
        confirm.setAlpha(releasable ? 1f : 0.5f);
    }

    /**
     * Clears the old quote before requesting, so an unusable reply leaves quote null and the
     * confirm button disabled.
     */
    private void loadQuote() {
        if (!active() || dispatched || quoteLoading) return;
        int version = ++quoteVersion;
        quoteLoading = true;
        quote = null;
        quoteError = "";
        updateFooter();
        String path = "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspace)
                + "&purpose=product_sticker&quote=1&resolution=1k&templateReplacementId="
                + NativeApi.enc(templateId);
        api.request("GET", path, null, (data, error) -> {
            if (!active() || dispatched || version != quoteVersion) return;
            quoteLoading = false;
            JSONObject quoted = NativeApi.object(data);
            JSONObject replacement = quoted.optJSONObject("templateReplacement");
            Object credits = quoted.opt("costCredits");
            // The reply must echo the requested purpose, resolution and template, carry a policy
            // and model, use one of three aspect ratios, and price in a positive whole number
            // within int range: 12 passes, 12.5 fails because it differs from its int value, and 0
            // fails.
            if (error == null && "product_sticker".equals(quoted.optString("purpose"))
                    && "1k".equals(quoted.optString("resolution"))
                    && Boolean.TRUE.equals(quoted.opt("available"))
                    && templateId.equals(quoted.optString("templateReplacementId"))
                    && replacement != null
                    && templateId.equals(replacement.optString("templateId"))
                    && !quoted.optString("policyId").trim().isEmpty()
                    && !quoted.optString("model").trim().isEmpty()
                    && ("1:1".equals(quoted.optString("aspectRatio"))
                    || "16:9".equals(quoted.optString("aspectRatio"))
                    || "9:16".equals(quoted.optString("aspectRatio")))
                    && credits instanceof Number
                    && ((Number) credits).doubleValue() > 0
                    && ((Number) credits).doubleValue() <= Integer.MAX_VALUE
                    && ((Number) credits).doubleValue()
                    == ((Number) credits).intValue()) {
                try {
                    quote = copy(quoted);
                } catch (JSONException invalid) {
                    quoteError = "生成报价未能读取";
                }
            } else {
                // A reply without a transport error that fails the checks gets a generic message;
                // otherwise the error's own display text is used.
                quoteError = error == null ? "生成报价暂不可用" : error.display();
            }
            updateFooter();
        });
    }

    /**
     * Resets to NaN while loading; only a finite, non-negative number is kept, so any other reply
     * leaves NaN and the retry prompt.
     */
    private void loadBalance() {
        if (!active() || dispatched || balanceLoading) return;
        balanceLoading = true;
        balance = Double.NaN;
        updateFooter();
        api.request("GET", "/api/live/billing?workspaceId=" + NativeApi.enc(workspace),
                null, (data, error) -> {
                    if (!active() || dispatched) return;
                    balanceLoading = false;
                    Object value = NativeApi.object(data).opt("assetCreditBalance");
                    if (error == null && value instanceof Number) {
                        double parsed = ((Number) value).doubleValue();
                        if (!Double.isNaN(parsed)
                                && !Double.isInfinite(parsed)
                                && parsed >= 0) balance = parsed;
                    }
                    updateFooter();
                });
    }

    /**
     * Bumping productVersion drops any product detail or image reply still in flight; search and
     * page reset so the picker opens on page 1 of the full list.
     */
    private void chooseProduct() {
        if (!active() || dispatched) return;
        productVersion++;
        productLoading = false;
        productError = "";
        picker = true;
        search = "";
        page = 1;
        render();
    }

    private void productList() {
        // One-element array so the submit callback can read the EditText returned by the same
        // call.
        EditText[] holder = new EditText[1];
        holder[0] = ui.search(body, "搜索我的商品", search, () -> {
            if (!active() || !picker || dispatched) return;
            // A new search always goes back to page 1; render then starts the fetch.
            search = holder[0].getText().toString().trim();
            page = 1;
            render();
        });
        ui.space(body, 10);
        LinearLayout list = ui.column();
        body.addView(list);
        list.addView(ui.text("正在读取商品库…", 13, 0xFF6F8078, false));
        // The captured version ties this reply and the thumbnails it starts to this request; a
        // later render or search invalidates them.
        int version = ++listVersion;
        int requestedPage = page;
        String path = "/api/live/products?workspaceId=" + NativeApi.enc(workspace)
                + "&pageSize=30&page=" + requestedPage
                + "&search=" + NativeApi.enc(search);
        api.request("GET", path, null, (data, error) -> {
            if (!active() || dispatched || !picker || version != listVersion) return;
            list.removeAllViews();
            if (error != null) {
                list.addView(ui.text("商品库未读取：" + error.display(), 13,
                        0xFF6F8078, false));
                ui.space(list, 10);
                list.addView(ui.button("重新加载", false, this::render));
                return;
            }
            JSONObject collated = NativeApi.object(data);
            JSONArray products = collated.optJSONArray("items");
            if (products == null) {
                list.addView(ui.text("商品列表暂不可用，请重新打开", 13,
                        0xFF6F8078, false));
                return;
            }
            if (products.length() == 0) {
                list.addView(ui.text(search.isEmpty()
                                ? "还没有商品。请先到商品页添加图片和资料，再回来使用 AI 替换。"
                                : "没有找到商品，试试其他关键词。", 13,
                        0xFF6F8078, false));
            }
            for (int index = 0; index < products.length(); index++) {
                JSONObject item = products.optJSONObject(index);
                // Entries without an id are skipped, since selecting needs the id.
                if (item == null || item.optString("id").isEmpty()) continue;
                productRow(list, item, version);
            }
            // total falls back to this page's count; for example on page 2 with total 75 the
            // next-page button shows because 75 > 60, but on page 3 it does not because 75 is not
            // above 90.
            int total = collated.optInt("total", products.length());
            if (total > requestedPage * 30) {
                ui.space(list, 8);
                list.addView(ui.button("下一页", false, () -> {
                    if (active() && picker && !dispatched) {
                        page++;
                        render();
                    }
                }));
            }
            if (requestedPage > 1) {
                ui.space(list, 8);
                list.addView(ui.button("上一页", false, () -> {
                    if (active() && picker && !dispatched) {
                        page--;
                        render();
                    }
                }));
            }
        });
    }

    /**
     * Adds one tappable row with a placeholder thumbnail, then loads the real thumbnail
     * asynchronously; a failed or stale load leaves the placeholder. A product without an image
     * URL can still be tapped, and loadProductImage then reports the missing image.
     */
    private void productRow(LinearLayout list, JSONObject item, int version) {
        LinearLayout row = ui.row();
        row.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
        row.setBackground(ui.interactiveSurface(0xFFF2F7F3, 16, 0x221A8F60));
        row.setFocusable(true);
        ImageView thumb = new ImageView(host);
        thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        thumb.setBackground(ui.surface(-1, 10));
        thumb.setImageDrawable(new StudioIcon("product", 0xFF6F8078));
        thumb.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(thumb, new LinearLayout.LayoutParams(
                ui.d(56), ui.d(56)));
        LinearLayout text = ui.column();
        TextView name = ui.text(item.optString("name", "商品"), 14, 0xFF1F2D27, true);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name);
        ui.space(text, 5);
        String price = price(item);
        text.addView(ui.text(item.optString("primaryImageUrl").isEmpty()
                        ? "请先添加商品图片" : price.isEmpty() ? "使用这件商品" : price,
                12, 0xFF6F8078, false));
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(0, -2, 1);
        textLayout.leftMargin = ui.d(12);
        row.addView(text, textLayout);
        row.setContentDescription(item.optString("name", "商品") + "，"
                + price + "，选择商品");
        row.setOnClickListener(view -> selectProduct(item.optString("id")));
        list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        ui.space(list, 8);
        String imageUrl = item.optString("primaryImageUrl");
        if (imageUrl.isEmpty()) return;
        api.mediaPoster(workspace, imageUrl, false, (bitmap, error) -> {
            if (!active() || !picker || dispatched || version != listVersion
                    || !(bitmap instanceof Bitmap)
                    || ((Bitmap) bitmap).isRecycled()) return;
            thumb.setImageBitmap((Bitmap) bitmap);
        });
    }

    /**
     * Leaves the picker at once and shows the loading state; the detail is kept only when its id
     * matches the requested id, and on success the product image load follows.
     */
    private void selectProduct(String productId) {
        if (!active() || !picker || dispatched || productLoading) return;
        int version = ++productVersion;
        picker = false;
        product = null;
        productBitmap = null;
        productLoading = true;
        productError = "";
        render();
        api.request("GET", "/api/live/products/" + NativeApi.enc(productId)
                + "?workspaceId=" + NativeApi.enc(workspace), null, (data, error) -> {
            if (!active() || dispatched || version != productVersion) return;
            JSONObject detail = NativeApi.object(data);
            productLoading = false;
            if (error == null && productId.equals(detail.optString("id"))) {
                try {
                    product = copy(detail);
                } catch (JSONException invalid) {
                    productError = "商品资料未能读取，请重新选择";
                }
            } else {
                productError = error == null ? "商品资料未能读取，请重新选择"
                        : error.display();
            }
            render();
            if (product != null) loadProductImage();
        });
    }

    /**
     * Shares productVersion with selectProduct, so a newer selection or image load supersedes an
     * older one. A product without an image URL sets an error and makes no request.
     */
    private void loadProductImage() {
        if (!active() || dispatched || productLoading || product == null) return;
        String imageUrl = product.optString("primaryImageUrl");
        if (imageUrl.isEmpty()) {
            productError = "这件商品没有图片，请先到商品页添加或更换商品";
            render();
            return;
        }
        int version = ++productVersion;
        productLoading = true;
        productError = "";
        productBitmap = null;
        render();
        api.mediaPoster(workspace, imageUrl, false, (data, error) -> {
            if (!active() || dispatched || version != productVersion) return;
            productLoading = false;
            if (error == null && data instanceof Bitmap && !((Bitmap) data).isRecycled()) {
                productBitmap = (Bitmap) data;
            } else {
                productError = "商品图未加载 · 点击重试";
            }
            render();
        });
    }

    /**
     * The result is built before dispatched is set, so a JSON failure is handled in the catch
     * without locking the dialog. Setting dispatched and disabling every control before
     * chosen.accept makes taps and callbacks during the hand-off do nothing; dismiss then returns
     * the hold through the listener.
     */
    private void confirm() {
        if (!active() || dispatched || picker || !confirm.isEnabled()) return;
        try {
            JSONObject result = new JSONObject()
                    .put("mode", ai ? "ai" : "direct");
            if (ai) {
                result.put("product", copy(product))
                        .put("quote", copy(quote))
                        .put("operationId", "template-" + "ai-" + UUID.randomUUID());
            }
            dispatched = true;
            confirm.setEnabled(false);
            directMode.setEnabled(false);
            aiMode.setEnabled(false);
            close.setEnabled(false);
            dialog.setCancelable(false);
            updateFooter();
            chosen.accept(result);
            dialog.dismiss();
        } catch (JSONException | RuntimeException invalid) {
            dialog.dismiss();
            if (!host.isFinishing() && !host.isDestroyed()) {
                Toast.makeText(host, "操作未完成，请查看生成结果后重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads nothing when the showcase has no cover asset path. inSampleSize 4 decodes a quarter of
     * each dimension, e.g. 1080x1920 becomes 270x480; a failed decode leaves cover null.
     */
    private void loadCover() {
        String trusted = NativeTemplateShowcase.materialAssetPath(
                templateId, "cover", NativeTemplateShowcase.find(templateId));
        if (trusted.isEmpty()) return;
        try (InputStream input = host.getAssets().open(trusted)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            cover = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException ignored) {
            cover = null;
        }
    }

    /**
     * Serialising and reparsing builds a new object tree, so the result shares no nested objects
     * with the source.
     */
    private static JSONObject copy(JSONObject source) throws JSONException {
        return new JSONObject(source.toString());
    }

    /**
     * Treats priceMinor as hundredths: 1990 CNY gives "¥19.9", 2000 gives "¥20", 505 USD gives
     * "$5.05", and 1250 EUR gives "EUR 12.5". A missing, non-numeric or negative value gives "",
     * which callers treat as having no price.
     */
    private static String price(JSONObject product) {
        Object minor = product.opt("priceMinor");
        if (!(minor instanceof Number) || ((Number) minor).longValue() < 0) return "";
        String currency = product.optString("currency", "CNY");
        String symbol = "CNY".equals(currency) ? "¥" : "USD".equals(currency)
                ? "$" : currency + " ";
        return symbol + BigDecimal.valueOf(((Number) minor).longValue(), 2)
                .stripTrailingZeros().toPlainString();
    }
}
