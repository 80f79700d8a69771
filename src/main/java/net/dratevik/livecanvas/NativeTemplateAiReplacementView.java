/*
 * Builds a replacement screen inside a body and footer layout supplied by the caller. The screen
 * has a card comparing the template's sample cover with the product photo, a three-step progress
 * row with a live status line, and a footer button for editing the canvas. The static build method
 * creates the instance, lays out every view at once, and starts an asynchronous photo fetch
 * through the client's mediaPoster call. After that, the caller drives the screen through stage,
 * error and editReady, and through the package-visible status, retry and cost views. Each of these
 * paths first checks active(), so callbacks that arrive late leave the views alone.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a template-to-product replacement: the template cover beside the
 * product photo, a three-step progress line and the footer edit button.
 */
final class NativeTemplateAiReplacementView {

    private final Activity host;
    private final NativeUi ui;
    private final NativeProductStickerDialog.Client api;
    private final String workspace;
    private final String templateId;
    private final JSONObject product;
    /**
     * Caller-supplied flag read by active(). Once it yields false, every method, click action and
     * fetch callback here returns without touching any view.
     */
    private final BooleanSupplier current;

    /**
     * Indexes 0 to 2 are the three steps, in display order. markers holds the numbered circles and
     * labels holds the step names.
     */
    private final TextView[] markers = new TextView[3];
    private final TextView[] labels = new TextView[3];
    /**
     * Connector i is the line between step i and step i+1, so three steps need only two
     * connectors.
     */
    private final View[] connectors = new View[2];

    /**
     * These three views are assigned only in open(). retry is created hidden with an empty click
     * action, so it does nothing until code outside this class configures it.
     */
    TextView status;
    TextView retry;
    TextView cost;

    private ProgressBar spinner;
    private ImageView productImage;
    private TextView imageHint;
    private TextView editButton;
    private TextView leaveHint;
    /**
     * Set while a mediaPoster request is in flight, so repeated taps on the photo or hint cannot
     * start overlapping fetches.
     */
    private boolean imageLoading;

    private NativeTemplateAiReplacementView(Activity host,
                                            NativeUi ui,
                                            NativeProductStickerDialog.Client api,
                                            String workspace,
                                            String templateId,
                                            JSONObject product,
                                            BooleanSupplier current) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        this.workspace = workspace;
        this.templateId = templateId;
        // A null product becomes an empty object, so every optString call falls back to its
        // default name or to an empty image URL.
        this.product = product == null ? new JSONObject() : product;
        this.current = current;
    }

    /** Builds the complete publication and starts loading the actual product photo. */
    static NativeTemplateAiReplacementView build(Activity host,
                                                 NativeUi ui,
                                                 LinearLayout body,
                                                 LinearLayout footer,
                                                 NativeProductStickerDialog.Client api,
                                                 String workspace,
                                                 String templateId,
                                                 JSONObject product,
                                                 int points,
                                                 BooleanSupplier current,
                                                 Runnable editCanvas) {
        NativeTemplateAiReplacementView view = new NativeTemplateAiReplacementView(
                host, ui, api, workspace, templateId, product, current);
        // If active() is already false, open adds no views and the view fields stay null; error
        // and editReady check editButton and spinner for null.
        view.open(body, footer, points, editCanvas);
        return view;
    }

    private boolean active() {
        // True only while the caller's supplier agrees and the host activity is neither finishing
        // nor destroyed.
        return current.getAsBoolean() && !host.isFinishing() && !host.isDestroyed();
    }

    private void open(LinearLayout body,
                      LinearLayout footer,
                      int points,
                      Runnable editCanvas) {
        if (!active()) return;
        body.addView(ui.text("替换你的商品", 22, 0xFF1F2D27, true));
        ui.space(body, 7);
        body.addView(ui.text(
                "保留模板构图，商品图和文案换成你的。", 13, 0xFF6F8078, false));

        ui.space(body, 18);
        LinearLayout review = ui.column();
        review.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
        review.setBackground(ui.outlined(0xFFFFFFFF, 24));
        LinearLayout head = ui.row();
        // Zero width with weight 1 (height -2 is WRAP_CONTENT) lets the title take all leftover
        // width, which pushes the cost badge to the row's right end.
        head.addView(ui.text("这次替换", 14, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // With points 30 the badge reads "本次 30 积分". Zero or a negative value shows the pending
        // wording instead.
        cost = ui.utilityText(points > 0 ? "本次 " + points + " 积分" : "积分待确认",
                12, 0xFF1A8F60, true);
        cost.setPadding(ui.d(10), ui.d(6), ui.d(10), ui.d(6));
        cost.setBackground(ui.surface(0xFFDFF7EA, 20));
        head.addView(cost);
        review.addView(head);

        ui.space(review, 14);
        LinearLayout comparison = ui.row();
        comparison.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout templateSide = ui.column();
        templateSide.setGravity(Gravity.CENTER);
        ImageView poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setBackground(ui.surface(0xFFF2F7F3, 12));
        poster.setClipToOutline(true);
        JSONObject selected = NativeTemplateCatalog.find(templateId);
        // Falls back to the generic template name when the catalog has no entry or the entry has
        // no name.
        poster.setContentDescription("模板「" + (selected == null
                ? "直播模板" : selected.optString("name", "直播模板")) + "」的示例封面");
        Bitmap cover = cover();
        // A null cover means the asset is missing or could not be read, and the layers icon stands
        // in.
        if (cover != null) {
            poster.setImageBitmap(cover);
        } else {
            poster.setImageDrawable(new StudioIcon("layers", 0xFF1A8F60));
        }
        templateSide.addView(poster, new LinearLayout.LayoutParams(-1, ui.d(202)));
        ui.space(templateSide, 7);
        templateSide.addView(ui.text("模板示例", 12, 0xFF6F8078, false));
        comparison.addView(templateSide,
                new LinearLayout.LayoutParams(0, -2, 1));

        TextView arrow = ui.utilityText("→", 23, 0xFF1A8F60, true);
        arrow.setGravity(Gravity.CENTER);
        arrow.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        comparison.addView(arrow, new LinearLayout.LayoutParams(ui.d(32), -2));

        LinearLayout productSide = ui.column();
        productSide.setGravity(Gravity.CENTER);
        productImage = new ImageView(host);
        productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        productImage.setPadding(ui.d(10), ui.d(10), ui.d(10), ui.d(10));
        productImage.setBackground(ui.surface(0xFFF2F7F3, 14));
        productImage.setClipToOutline(true);
        productImage.setImageDrawable(new StudioIcon("product", 0xFF6F8078));
        productImage.setContentDescription(product.optString("name", "我的商品")
                + "参考商品图");
        // Tapping the placeholder retries the fetch; loadProduct ignores the tap while a request
        // is running.
        productImage.setOnClickListener(v -> loadProduct());
        productSide.addView(productImage, new LinearLayout.LayoutParams(-1, ui.d(138)));
        ui.space(productSide, 9);
        TextView name = ui.text(product.optString("name", "我的商品"), 15,
                0xFF1F2D27, true);
        name.setGravity(Gravity.CENTER);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        productSide.addView(name);
        ui.space(productSide, 5);
        imageHint = ui.text("参考商品图", 11, 0xFF6F8078, false);
        imageHint.setGravity(Gravity.CENTER);
        imageHint.setOnClickListener(v -> loadProduct());
        productSide.addView(imageHint);
        comparison.addView(productSide,
                new LinearLayout.LayoutParams(0, -2, 1));
        review.addView(comparison);
        ui.space(review, 12);
        TextView position = ui.text("商品位置与比例沿用模板", 12, 0xFF1A8F60, false);
        position.setGravity(Gravity.CENTER);
        position.setPadding(0, ui.d(8), 0, ui.d(8));
        position.setBackground(ui.surface(0xFFEDFAF2, 12));
        review.addView(position);
        body.addView(review, new LinearLayout.LayoutParams(-1, -2));

        ui.space(body, 18);
        LinearLayout steps = ui.column();
        steps.setPadding(ui.d(14), ui.d(14), ui.d(14), ui.d(14));
        steps.setBackground(ui.surface(0xFFF2F7F3, 24));
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        String[] labelText = {"准备商品", "AI 适配", "填入画布"};
        // A connector is added before every step except the first, giving the order step, line,
        // step, line, step.
        for (int index = 0; index < 3; index++) {
            if (index > 0) {
                connectors[index - 1] = new View(host);
                LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(
                        ui.d(20), ui.d(2));
                // The bottom margin lifts the centred line toward the 28dp markers, so it does not
                // sit at the middle of marker plus label.
                line.bottomMargin = ui.d(20);
                row.addView(connectors[index - 1], line);
            }
            LinearLayout item = ui.column();
            item.setGravity(Gravity.CENTER);
            markers[index] = ui.utilityText(String.valueOf(index + 1),
                    13, 0xFF6F8078, true);
            markers[index].setGravity(Gravity.CENTER);
            markers[index].setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.addView(markers[index], new LinearLayout.LayoutParams(
                    ui.d(28), ui.d(28)));
            ui.space(item, 7);
            labels[index] = ui.text(labelText[index], 12, 0xFF6F8078, false);
            labels[index].setGravity(Gravity.CENTER);
            item.addView(labels[index]);
            row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        steps.addView(row);

        ui.space(steps, 16);
        LinearLayout statusRow = ui.row();
        statusRow.setGravity(Gravity.TOP);
        spinner = new ProgressBar(host);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(
                ColorStateList.valueOf(0xFF1A8F60));
        LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(
                ui.d(18), ui.d(18));
        spinnerLayout.topMargin = ui.d(2);
        spinnerLayout.rightMargin = ui.d(10);
        statusRow.addView(spinner, spinnerLayout);
        status = ui.text("正在确认生成进度…", 13, 0xFF1F2D27, false);
        // The polite live region makes accessibility services announce each new status text
        // without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        statusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        steps.addView(statusRow);
        retry = ui.button("查看任务进度", false, () -> {});
        retry.setTextSize(13);
        retry.setVisibility(View.GONE);
        LinearLayout.LayoutParams progressButton = new LinearLayout.LayoutParams(
                -1, ui.d(44));
        progressButton.topMargin = ui.d(12);
        steps.addView(retry, progressButton);
        body.addView(steps, new LinearLayout.LayoutParams(-1, -2));

        ui.space(body, 17);
        body.addView(ui.text("完成后直接回到画布", 14, 0xFF1F2D27, true));
        ui.space(body, 6);
        body.addView(ui.text(
                "直播 → 本场直播间，商品图与文案会填入原来的位置。",
                12, 0xFF6F8078, false));
        ui.space(body, 4);
        body.addView(ui.text("图片也会保存在「素材 → 图片 → 我的图片」。",
                12, 0xFF6F8078, false));

        ui.space(body, 10);
        // Re-checks active() at click time, because the button can outlive the state the caller
        // tracks.
        editButton = ui.button("先编辑画布", true, () -> {
            if (active()) editCanvas.run();
        });
        footer.addView(editButton,
                new LinearLayout.LayoutParams(-1, ui.d(52)));
        ui.space(footer, 7);
        leaveHint = ui.text("准备完成后，可先编辑直播画布",
                11, 0xFF6F8078, false);
        leaveHint.setGravity(Gravity.CENTER);
        footer.addView(leaveHint);
        // The button starts disabled and step one highlighted before the photo request begins.
        editReady(false);
        stage(0);
        loadProduct();
    }

    /**
     * Clamps the input, so 5 shows step three and -1 shows step one. Steps before it get a check
     * mark, and it and earlier steps turn green. Connector i-1 is green when i is at or below the
     * active step: stage 1 colours the first line and leaves the second grey. It also shows the
     * spinner again after error() has hidden it.
     */
    void stage(int stage) {
        if (!active()) return;
        int active = Math.max(0, Math.min(2, stage));
        spinner.setVisibility(View.VISIBLE);
        for (int index = 0; index < 3; index++) {
            boolean complete = index < active;
            boolean current = index == active;
            markers[index].setText(complete ? "✓" : String.valueOf(index + 1));
            markers[index].setTextColor(complete || current
                    ? 0xFF1A8F60 : 0xFF6F8078);
            markers[index].setBackground(ui.surface(
                    complete || current ? 0xFFDFF7EA : 0xFFFFFFFF, 16));
            labels[index].setTextColor(complete || current
                    ? 0xFF1A8F60 : 0xFF6F8078);
            if (index > 0) {
                connectors[index - 1].setBackgroundColor(
                        index <= active ? 0xFF3ECF8E : 0xFFE2ECE5);
            }
        }
    }

    /**
     * Only hides the spinner; the step colours and the status text stay as they were.
     */
    void error() {
        if (!active() || spinner == null) return;
        spinner.setVisibility(View.GONE);
    }

    /**
     * Toggles the footer button's enabled state and dims it to half opacity when not ready. The
     * hint below is swapped to match.
     */
    void editReady(boolean ready) {
        if (!active() || editButton == null) return;
        editButton.setEnabled(ready);
        editButton.setAlpha(ready ? 1 : 0.5f);
        editButton.setText(ready ? "先编辑画布" : "正在准备商品…");
        leaveHint.setText(ready
                ? "可以离开，稍后打开本场画布查看结果"
                : "任务受理后，可先编辑直播画布");
    }

    /**
     * Both catalogs are initialized before the lookup, so find and materialAssetPath can answer.
     * An empty asset path means the template has no cover.
     */
    private Bitmap cover() {
        try {
            NativeTemplateCatalog.initialize(host);
            NativeTemplateShowcase.initialize(host);
            JSONObject spec = NativeTemplateShowcase.find(templateId);
            String asset = NativeTemplateShowcase.materialAssetPath(
                    templateId, "cover", spec);
            if (asset.isEmpty()) return null;
            try (InputStream input = host.getAssets().open(asset)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes at a quarter of the width and height, a sixteenth of
                // the pixels, which is enough for the 202dp-tall poster.
                options.inSampleSize = 4;
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | JSONException ignored) {
            // Read or parse failures are treated like a missing cover, and the caller shows the
            // icon.
            return null;
        }
    }

    /**
     * A product without primaryImageUrl never sends a request; the hint just says that no image
     * exists.
     */
    private void loadProduct() {
        if (!active() || imageLoading) return;
        String uri = product.optString("primaryImageUrl");
        if (uri.isEmpty()) {
            imageHint.setText("商品尚未添加图片");
            return;
        }
        imageLoading = true;
        imageHint.setText("正在读取商品图…");
        api.mediaPoster(workspace, uri, false, (result, error) -> {
            if (!active()) return;
            // The flag is cleared before the result is checked, so a failed load can be retried by
            // tapping again.
            imageLoading = false;
            // Only a non-recycled Bitmap with no error is shown. Anything else keeps the
            // placeholder and turns the hint into a retry prompt.
            if (error == null && result instanceof Bitmap
                    && !((Bitmap) result).isRecycled()) {
                productImage.setImageBitmap((Bitmap) result);
                imageHint.setText("参考商品图");
            } else {
                imageHint.setText("图片未加载 · 点此重试");
            }
        });
    }
}
