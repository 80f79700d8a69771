/*
 * Shows a bottom-sheet dialog that previews a product image, optionally removes its background,
 * and returns the chosen image through Selection. The constructor builds the UI, then load fetches
 * the source bitmap and, if one is known, a saved transparent variant; removeBackground runs the
 * cutout on demand; save either commits an existing URL or uploads a freshly cut PNG first. The
 * flags processing, loadingVariant and saving block overlapping actions, and refresh recomputes
 * every button state from them. The request counter is bumped by each load, each cutout run and by
 * dismissal, so any async result carrying an older token is dropped.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProductImagePreview {
    /**
     * Receives the chosen URL and whether the transparent image was picked. The callback gets an
     * error message; null or empty means success and closes the dialog.
     */
    interface Selection {
        void save(String url, boolean transparent, Consumer<String> callback);
    }

    /**
     * Nothing is built when the caller is no longer active or the activity is finishing; otherwise
     * the constructor shows the dialog itself.
     */
    static void open(Activity activity, NativeUi ui, NativeApi api, String workspace,
                     String productName, String originalUrl, String transparentUrl, boolean transparentInitial,
                     BooleanSupplier stillActive, Selection selection) {
        if (stillActive.getAsBoolean() && !activity.isFinishing()) {
            new NativeProductImagePreview(activity, ui, api, workspace, productName, originalUrl,
                    transparentUrl, transparentInitial, stillActive, selection);
        }
    }

    private final Activity activity;
    private final NativeUi ui;
    private final NativeApi api;
    private final String workspace;
    private final String sourceUrl;
    /**
     * Changes after construction: set to sourceUrl when the source is already transparent, cleared
     * when a new cutout is made, and set to the upload result after a successful upload.
     */
    private String transparentUrl;
    private final BooleanSupplier current;
    private final Selection selection;
    private final Dialog dialog;
    private final Preview stage;
    private final TextView original;
    private final TextView transparent;
    private final TextView process;
    private final TextView use;
    private final TextView status;
    private final TextView close;
    /**
     * cutout may be the same object as source when the source already contains transparency.
     */
    private Bitmap source, cutout;
    /**
     * opened is cleared on dismiss and is part of active(), so callbacks arriving after close do
     * nothing.
     */
    private boolean showTransparent, processing, loadingVariant, saving, opened = true;
    /**
     * Token counter for async work; each request captures its value and compares on return.
     */
    private int request;
    /**
     * Keeps the transparent URL passed to open so that saving the original image can still pass
     * along a previously stored transparent version.
     */
    private final String retainedTransparentUrl;

    private NativeProductImagePreview(Activity activity, NativeUi ui, NativeApi api, String workspace, String productName,
                                      String sourceUrl, String transparentUrl, boolean transparentInitial,
                                      BooleanSupplier current, Selection selection) {
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.workspace = workspace;
        this.sourceUrl = sourceUrl;
        this.transparentUrl = transparentUrl;
        this.retainedTransparentUrl = this.transparentUrl;
        this.current = current;
        this.selection = selection;
        this.showTransparent = transparentInitial;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = ui.column();
        root.setPadding(ui.d(18), ui.d(16), ui.d(18), ui.d(18));
        root.setBackground(ui.surface(Color.WHITE, 24));

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(ui.text("商品图 · 去背景", 20, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        close = ui.button("关闭", false, dialog::dismiss);
        close.setTextSize(13);
        close.setPadding(ui.d(12), ui.d(6), ui.d(12), ui.d(6));
        header.addView(close);
        root.addView(header);
        ui.space(root, 5);
        TextView subtitle = ui.text(productName, 13, 0xFF6F8078, false);
        subtitle.setMaxLines(1);
        subtitle.setEllipsize(TextUtils.TruncateAt.END);
        root.addView(subtitle);
        ui.space(root, 12);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout content = ui.column();
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        stage = new Preview(activity, ui.d(10));
        stage.setContentDescription("商品透明效果预览");
        // Screen height in dp. The preview is about 34 percent of it, clamped to 220..340 dp. For
        // example, 800 dp gives 272 dp and 500 dp gives 170, which is raised to 220.
        float displayHeight = activity.getResources().getDisplayMetrics().heightPixels
                / activity.getResources().getDisplayMetrics().density;
        int previewHeight = Math.min(340, Math.max(220, Math.round(displayHeight * 0.34f)));
        content.addView(stage, new LinearLayout.LayoutParams(-1, ui.d(previewHeight)));
        ui.space(content, 10);

        LinearLayout toggle = ui.row();
        toggle.setPadding(ui.d(3), ui.d(3), ui.d(3), ui.d(3));
        toggle.setBackground(ui.surface(0xFFF2F7F3, 15));
        original = ui.button("原图", false, () -> {
            showTransparent = false;
            refresh();
        });
        transparent = ui.button("透明版", false, () -> {
            showTransparent = true;
            refresh();
        });
        toggle.addView(original, new LinearLayout.LayoutParams(0, ui.d(42), 1));
        toggle.addView(transparent, new LinearLayout.LayoutParams(0, ui.d(42), 1));
        content.addView(toggle);
        ui.space(content, 9);

        LinearLayout background = ui.row();
        background.setGravity(Gravity.CENTER_VERTICAL);
        background.addView(ui.text("检查边缘", 12, 0xFF6F8078, false),
                new LinearLayout.LayoutParams(0, -2, 1f));
        String[] backgroundLabels = {"透明格", "浅底", "深底"};
        for (int index = 0; index < backgroundLabels.length; index++) {
            // A fresh local per iteration for the lambda: 0 checkerboard, 1 light backdrop, 2 dark
            // backdrop, matching the label order.
            int background_id = index;
            TextView button = ui.button(backgroundLabels[index], false, () -> stage.background(background_id));
            button.setTextSize(12);
            button.setPadding(ui.d(9), ui.d(6), ui.d(9), ui.d(6));
            background.addView(button, new LinearLayout.LayoutParams(-2, ui.d(40)));
        }
        content.addView(background);
        ui.space(content, 6);
        status = ui.text("正在读取清晰商品图…", 12, 0xFF6F8078, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        ui.space(content, 10);
        process = ui.button("去除背景", false, this::removeBackground);
        content.addView(process, new LinearLayout.LayoutParams(-1, ui.d(44)));
        ui.space(content, 8);
        content.addView(ui.text("保留原图，可随时切换。透明格和预览底色不会加入画布。", 12, 0xFF6F8078, false));

        ui.space(root, 12);
        use = ui.button("使用商品图", true, this::save);
        root.addView(use, new LinearLayout.LayoutParams(-1, ui.d(48)));

        // Bumping request invalidates pending loads, cutouts and variant fetches, and the bitmap
        // references are released from the view and fields.
        dialog.setOnDismissListener(value -> {
            opened = false;
            request++;
            stage.image(null);
            source = null;
            cutout = null;
        });
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // The sheet takes 83 percent of the screen height in pixels, so 2000 px gives 1660 px.
            int maximumHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.83f);
            window.setLayout(-1, maximumHeight);
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.dimAmount = 0.38f;
            window.setAttributes(attrs);
        }
        // refresh runs right after load starts, so buttons stay disabled until a usable source
        // bitmap arrives.
        load();
        refresh();
    }

    private boolean active() {
        return opened && current.getAsBoolean() && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static boolean usable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * The error path makes the status text a retry button, and each retry takes a new token so the
     * older request's result is ignored.
     */
    private void load() {
        loadingVariant = false;
        final int token = ++request;
        api.mediaPoster(workspace, sourceUrl, false, (bitmap, error) -> {
            if (!active() || token != request) return;
            if (error != null || !(bitmap instanceof Bitmap)) {
                status.setText("清晰图未加载 · 点击重试");
                status.setTextColor(0xFFE0565B);
                status.setOnClickListener(value -> load());
                refresh();
                return;
            }
            source = (Bitmap) bitmap;
            status.setOnClickListener(null);
            status.setTextColor(0xFF6F8078);
            // An image that already contains transparent pixels serves as its own cutout, and
            // transparentUrl becomes sourceUrl, so saving commits it as transparent without
            // uploading.
            if (NativeProductCutoutMath.hasTransparency(sourcePixels(source))) {
                cutout = source;
                transparentUrl = sourceUrl;
                showTransparent = true;
                status.setText("这张图已包含透明背景，可以直接使用。");
                refresh();
                return;
            }
            // loadingVariant disables every action until the stored variant arrives; its callback
            // checks the same token as the source load.
            if (!transparentUrl.isEmpty()) {
                loadingVariant = true;
                api.mediaPoster(workspace, transparentUrl, false, (variant, variantError) -> {
                    if (!active() || token != request) return;
                    loadingVariant = false;
                    if (variantError == null && variant instanceof Bitmap) {
                        cutout = (Bitmap) variant;
                        status.setText("已保存透明版，可切换原图查看。");
                    } else {
                        showTransparent = false;
                        status.setText("已保存的透明版暂未加载，可重试去背景。");
                    }
                    refresh();
                });
            } else {
                showTransparent = false;
                status.setText("点击去除背景，预览商品边缘后使用。");
            }
            // Also runs right after the variant request starts, so the controls reflect
            // loadingVariant while it is pending.
            refresh();
        });
    }

    /**
     * Reads every ARGB pixel into an array of width times height ints for the transparency check.
     */
    private static int[] sourcePixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * When a cutout already exists this only switches the view to it, matching the process
     * button's alternate label.
     */
    private void removeBackground() {
        if (!active() || processing || saving || loadingVariant || !usable(source)) return;
        if (usable(cutout)) {
            showTransparent = true;
            refresh();
            return;
        }
        processing = true;
        status.setText("正在去除背景…");
        status.setTextColor(0xFF6F8078);
        refresh();
        final int token = ++request;
        // The supplier lets the cutout work see that the dialog closed or a newer request replaced
        // this one.
        NativeProductCutout.processAsync(activity, source,
                () -> active() && token == request, (result, failure) -> {
            if (!active() || token != request) return;
            processing = false;
            if (failure != null || !usable(result)) {
                status.setText(failure == null ? "去背景未完成，可以保留原图或重试。" : failure);
                status.setTextColor(0xFFE0565B);
            } else {
                cutout = result;
                // A new cutout has no stored URL, so clearing transparentUrl makes save upload it.
                transparentUrl = "";
                showTransparent = true;
                status.setText("检查商品边缘和包装文字，确认后使用。");
                status.setTextColor(0xFF6F8078);
            }
            refresh();
        });
    }

    private void refresh() {
        if (!active()) return;
        boolean cutoutDisplayed = showTransparent && usable(cutout);
        stage.image(cutoutDisplayed ? cutout : source);
        original.setSelected(!cutoutDisplayed);
        transparent.setSelected(cutoutDisplayed);
        original.setBackground(ui.interactiveSurface(cutoutDisplayed ? Color.TRANSPARENT : Color.WHITE, 12, 0x221A8F60));
        transparent.setBackground(ui.interactiveSurface(cutoutDisplayed ? Color.WHITE : Color.TRANSPARENT, 12, 0x221A8F60));
        // While any async step runs, every action except close is disabled; close is disabled only
        // while saving.
        boolean idle = !saving && !processing && !loadingVariant;
        original.setEnabled(idle && usable(source));
        transparent.setEnabled(idle && usable(cutout));
        process.setEnabled(idle && usable(source));
        process.setText(processing ? "正在去除背景…" : usable(cutout) ? "查看透明版" : "去除背景");
        use.setText(saving ? "正在保存…" : (cutoutDisplayed ? "使用透明图" : "使用原图"));
        use.setEnabled(idle && usable(source));
        use.setAlpha(use.isEnabled() ? 1f : 0.45f);
        close.setEnabled(!saving);
        // While saving, back, outside taps and the close button cannot dismiss the dialog, so the
        // save result arrives at an open dialog.
        dialog.setCancelable(!saving);
        dialog.setCanceledOnTouchOutside(!saving);
    }

    /**
     * Has three outcomes: the original image is committed with no upload, the transparent image is
     * committed with its known URL, or a fresh cutout is written as PNG, uploaded, and then
     * committed.
     */
    private void save() {
        if (!active() || saving || processing || loadingVariant || !usable(source)) return;
        saving = true;
        refresh();
        if (!showTransparent || !usable(cutout)) {
            // If a cutout was made (clearing transparentUrl) but the user chose the original, the
            // URL given at open is passed on unchanged.
            commit(transparentUrl.isEmpty() ? retainedTransparentUrl : transparentUrl, false);
            return;
        }
        if (!transparentUrl.isEmpty()) {
            commit(transparentUrl, true);
            return;
        }
        final File temporary;
        try {
            // The temporary PNG goes in the cache directory. A false result from compress is
            // treated as a write failure, and the file is deleted before the error is reported.
            temporary = File.createTempFile("product-cutout-", ".png", activity.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!cutout.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException();
            } catch (Exception writeError) {
                temporary.delete();
                throw writeError;
            }
        } catch (Exception error) {
            saving = false;
            status.setText("透明图未保存，请重试。");
            refresh();
            return;
        }
        // The temporary file is deleted as soon as the upload answers, before the active check,
        // whether or not the upload succeeded.
        api.uploadLocal(activity, temporary, workspace, "image/png", (result, error) -> {
            temporary.delete();
            if (!active()) return;
            JSONObject object = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
            JSONArray urls = object.optJSONArray("urls");
            // Only the first entry of the "urls" array is used; a missing array or entry counts as
            // a failed upload.
            String uploaded = urls == null ? "" : urls.optString(0, "");
            if (error != null || uploaded.isEmpty()) {
                saving = false;
                status.setText(error == null ? "透明图未上传，请重试。" : error.display());
                status.setTextColor(0xFFE0565B);
                refresh();
                return;
            }
            transparentUrl = uploaded;
            commit(uploaded, true);
        });
    }

    /**
     * The selection callback is moved to the UI thread before any views are touched. A
     * RuntimeException thrown by save itself re-enables the controls the same way an error message
     * does.
     */
    private void commit(String finalTransparentUrl, boolean transparent) {
        try {
            selection.save(finalTransparentUrl, transparent, error -> activity.runOnUiThread(() -> {
                if (!active()) return;
                if (error != null && !error.isEmpty()) {
                    saving = false;
                    status.setText(error);
                    status.setTextColor(0xFFE0565B);
                    refresh();
                    return;
                }
                dialog.dismiss();
            }));
        } catch (RuntimeException error) {
            saving = false;
            status.setText("商品图未保存，请重试。");
            refresh();
        }
    }

    /**
     * Draws the chosen backdrop and then the bitmap, scaled to fit and centered.
     */
    static final class Preview extends View {
        private final int cell;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private Bitmap bitmap;
        // 0 = checkerboard, 1 = light backdrop, 2 = dark backdrop
        private int background;

        Preview(Activity activity, int cell) {
            super(activity);
            // Cell size is at least 4 px; it sets both the checker square size and the image
            // margin.
            this.cell = Math.max(4, cell);
        }

        void image(Bitmap image) { bitmap = image; invalidate(); }
        void background(int value) { background = value; invalidate(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Backdrops 0 and 1 share the light base color; 0 then adds the checker squares on
            // top.
            canvas.drawColor(background == 2 ? 0xFF25343A : 0xFFFAFCFB);
            if (background == 0) {
                paint.setColor(0xFFE6ECE8);
                for (int y = 0; y < getHeight(); y += cell) {
                    for (int x = 0; x < getWidth(); x += cell) {
                        // Fills squares whose column plus row index is even, giving the
                        // alternating pattern.
                        if (((x / cell) + (y / cell)) % 2 == 0) {
                            canvas.drawRect(x, y, x + cell, y + cell, paint);
                        }
                    }
                }
            }
            if (!usable(bitmap)) return;
            // Leaves a margin of 1.5 cells on each side and scales uniformly to fit both
            // dimensions, which can enlarge small images. For example, a 300x200 view with a cell
            // of 10 fits in 270x170; a 540x200 bitmap scales by min(0.5, 0.85) = 0.5 to 270x100
            // and is drawn from (15, 50) to (285, 150).
            float maxWidth = getWidth() - cell * 3f;
            float maxHeight = getHeight() - cell * 3f;
            float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
            float scaledWidth = bitmap.getWidth() * scale;
            float scaledHeight = bitmap.getHeight() * scale;
            paint.setColor(Color.WHITE);
            RectF target = new RectF((getWidth() - scaledWidth) / 2f,
                    (getHeight() - scaledHeight) / 2f,
                    (getWidth() + scaledWidth) / 2f,
                    (getHeight() + scaledHeight) / 2f);
            canvas.drawBitmap(bitmap, null, target, paint);
        }
    }
}
