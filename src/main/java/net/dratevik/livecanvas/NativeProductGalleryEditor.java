/*
 * Shows and edits a product's image gallery of up to nine URLs, with the first URL as the primary
 * image. The constructor copies the URLs and two per-URL maps from the product, and render
 * rebuilds every row. Each change updates the list, re-renders, and reports the new primary
 * through changed. The variants map holds an alternative image per URL, and selections records
 * whether the original or the transparent one is shown. Button actions and async callbacks do
 * nothing while active returns false.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeProductGalleryEditor {
    private final Activity host;
    private final NativeUi ui;
    private final NativeApi api;
    private final String workspace;
    private final BooleanSupplier active;
    private final Consumer<String> changed;
    /**
     * Ordered gallery with the primary at index 0. add accepts only distinct, non-empty URLs while
     * fewer than nine are held.
     */
    private final ArrayList<String> images;
    /**
     * Maps an original URL to the variant URL returned by the preview dialog.
     */
    private final JSONObject variants;
    /**
     * Maps an original URL to "transparent" or "original".
     */
    private final JSONObject selections;
    private final LinearLayout root;
    private final TextView heading;
    private final LinearLayout rows;

    NativeProductGalleryEditor(Activity host, NativeUi ui, NativeApi api,
            String workspace, JSONObject product, BooleanSupplier active,
            Consumer<String> changed) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        this.workspace = workspace;
        this.active = active;
        this.changed = changed;
        images = NativeProductImages.urls(product);
        variants = copyMap(product, "imageVariants");
        selections = copyMap(product, "imageVariantSelections");
        root = ui.column();
        heading = ui.text("", 14, 0xFF1F2D27, true);
        root.addView(heading);
        rows = ui.column();
        root.addView(rows);
        render();
    }

    String primary() {
        return images.isEmpty() ? "" : images.get(0);
    }

    int remaining() {
        // Goes negative if the product started with more than nine images; add then accepts
        // nothing.
        return 9 - images.size();
    }

    JSONArray snapshot() {
        return new JSONArray(images);
    }

    View view() {
        return root;
    }

    JSONObject selections() {
        return retained(selections);
    }

    JSONObject variants() {
        return retained(variants);
    }

    private static JSONObject copyMap(JSONObject source, String key) {
        try {
            return source == null || source.optJSONObject(key) == null
                    ? new JSONObject() : new JSONObject(source.getJSONObject(key).toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Keeps only the map entries whose key is still in the gallery, so stale variants of removed
     * images are not returned.
     */
    private JSONObject retained(JSONObject source) {
        JSONObject result = new JSONObject();
        for (String url : images) if (source.has(url)) {
            try {
                result.put(url, source.opt(url));
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }
        return result;
    }

    /**
     * The variant is shown unless there is none or the selection is "original"; a variant with no
     * selection entry is shown.
     */
    private String displayed(String url) {
        String variant = variants.optString(url, "");
        return variant.isEmpty() || "original".equals(selections.optString(url))
                ? url : variant;
    }

    void add(Collection<String> urls) {
        for (String url : urls) {
            // Duplicates, empty strings and URLs beyond nine are skipped silently. render and
            // changed still run even when nothing was added.
            if (!url.isEmpty() && !images.contains(url)
                    && remaining() > 0) images.add(url);
        }
        render();
        changed.accept(primary());
    }

    void setInitialPrimary(String url) {
        // Seeds the gallery only when it is empty, so an existing gallery is never overwritten.
        if (images.isEmpty() && !url.isEmpty()) add(Collections.singletonList(url));
    }

    private void render() {
        heading.setText("商品相册 · " + images.size() + "/9");
        // Rows are rebuilt from scratch, so each row's captured position always matches the
        // current list.
        rows.removeAllViews();
        for (int index = 0; index < images.size(); index += 1) {
            String url = images.get(index);
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, ui.d(8), 0, ui.d(8));
            ImageView preview = new ImageView(host);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setBackground(ui.surface(0xFFF2F7F3, 12));
            preview.setTag(url);
            preview.setContentDescription("商品图片" + (index + 1));
            row.addView(preview, new LinearLayout.LayoutParams(
                    ui.d(70), ui.d(70)));
            LinearLayout copy = ui.column();
            copy.setPadding(ui.d(10), 0, 0, 0);
            copy.addView(ui.text((index == 0 ? "主图" : "图片 " + (index + 1)),
                    13, 0xFF1F2D27, true));
            LinearLayout controls = ui.row();
            // The index is captured per row. It stays valid because every change re-renders before
            // another button can be pressed.
            int position = index;
            // The button toggles between original and transparent when a variant exists; otherwise
            // it offers background removal.
            controls.addView(control(variants.has(url) ? "原图 / 透明版" : "去除背景", () ->
                    preview(url)));
            if (index > 0) controls.addView(control("设为主图", () -> {
                images.remove(position);
                images.add(0, url);
                render();
                changed.accept(primary());
            }));
            if (index > 0) controls.addView(control("前移", () -> {
                Collections.swap(images, position, position - 1);
                render();
                changed.accept(primary());
            }));
            controls.addView(control("移除", () -> {
                images.remove(position);
                // Removing an image also drops its variant and selection, so they cannot reattach
                // if the URL is added again.
                variants.remove(url);
                selections.remove(url);
                render();
                changed.accept(primary());
            }));
            copy.addView(controls);
            row.addView(copy, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rows.addView(row);
            // Thumbnails load asynchronously. The callback paints only if the editor is active,
            // the view is still tagged with this URL and attached, and the result is a Bitmap. A
            // response arriving after a re-render therefore finds a detached view and is dropped.
            api.productThumbnail(workspace, displayed(url), (image, error) -> {
                if (!active.getAsBoolean() || !url.equals(preview.getTag())
                        || preview.getParent() == null
                        || !(image instanceof Bitmap)) return;
                preview.setImageBitmap((Bitmap) image);
            });
        }
    }

    private void preview(String url) {
        NativeProductImagePreview.open(host, ui, api, workspace, "商品图片", url,
                variants.optString(url, ""),
                !"original".equals(selections.optString(url)), active,
                (variant, transparent, finish) -> {
                    // The image may have been removed while the preview was open, so finish
                    // receives a message instead of storing anything.
                    if (!active.getAsBoolean() || !images.contains(url)) {
                        finish.accept("商品图片已移除，请重新选择。");
                        return;
                    }
                    try {
                        // An empty variant, or one equal to the URL, leaves the maps unchanged,
                        // but the dialog still closes as a success.
                        if (!variant.isEmpty() && !url.equals(variant)) {
                            variants.put(url, variant);
                            selections.put(url, transparent ? "transparent" : "original");
                        }
                    } catch (JSONException error) {
                        finish.accept("图片选择未保存，请重试。");
                        return;
                    }
                    render();
                    changed.accept(primary());
                    finish.accept(null);
                });
    }

    /** Compact toolbar button that only acts while the editor is active. */
    private TextView control(String label, Runnable action) {
        TextView button = ui.button(label, false, () -> {
            if (active.getAsBoolean()) action.run();
        });
        button.setTextSize(12);
        button.setPadding(ui.d(6), ui.d(6), ui.d(6), ui.d(6));
        return button;
    }
}
