/*
 * Builds the preset product list screen inside a given `LinearLayout`: a heading, a search box,
 * then a card for each preset product that passes the catalog's text search. Card taps go to
 * `onOpen` and action taps go to `onAdd`. The instance returned by `render` remembers each card's
 * product and action label by id, so a later `savedProducts` call can switch labels for items
 * already copied into the user's own list. `detail` draws a read-only detail card. `loadImage`
 * decodes bundled images, shrinking them by powers of two when they are large.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePresetProductsView {
    /**
     * Both maps are filled only by `productCard` and share the same product-id keys; a repeated id
     * keeps only the last card.
     */
    private final Map<String, JSONObject> templates = new LinkedHashMap<>();
    private final Map<String, TextView> actions = new LinkedHashMap<>();

    private NativePresetProductsView() { }

    /**
     * All views are appended to `content` in call order; `onSearch` receives the trimmed search
     * text.
     */
    static NativePresetProductsView render(
            Activity activity, NativeUi ui, LinearLayout content, String query,
            Consumer<String> onSearch, Consumer<JSONObject> onOpen,
            Consumer<JSONObject> onAdd) {
        NativePresetProductsView view = new NativePresetProductsView();
        content.addView(ui.text("先选商品，再开始直播", 20, -14734041, true));
        ui.space(content, 6);
        content.addView(ui.text("商品模板只读，添加到“我的商品”后即可编辑。", 13, -9469832, false));
        ui.space(content, 18);
        // A one-slot array lets the search callback read the `EditText` that the same call
        // creates; it is read only when a search fires, after the slot has been filled.
        EditText[] search = new EditText[1];
        search[0] = ui.search(content, "搜索商品、品牌或分类", query == null ? "" : query,
                () -> onSearch.accept(search[0].getText().toString().trim()));
        ui.space(content, 18);
        try {
            // Both catalogs must load before the preset list is read; if either throws, the list
            // is replaced by an "unavailable" message card, while the heading and search box
            // already added stay.
            NativeTemplateCatalog.initialize(activity);
            NativeRealTemplateProducts.initialize(activity);
            int products = view.renderGroup(activity, ui, content,
                    NativeRealTemplateProducts.presetList(), "商品模板", query,
                    onOpen, onAdd);
            if (products == 0) {
                message(ui, content, "没有找到商品", "试试品牌、型号或分类，或清空搜索。");
            }
        } catch (IOException | JSONException ignored) {
            message(ui, content, "商品资料暂不可用", "请重新打开商品页，或添加自己的商品。");
        }
        return view;
    }

    /**
     * The group title is added just before the first matching entry, so a group with no matches
     * adds nothing; the return value is the number of cards drawn.
     */
    private int renderGroup(
            Activity activity, NativeUi ui, LinearLayout content,
            JSONArray entries, String title, String query,
            Consumer<JSONObject> onOpen, Consumer<JSONObject> onAdd) {
        int renderedCount = 0;
        for (int index = 0; index < entries.length(); index += 1) {
            JSONObject entry = entries.optJSONObject(index);
            if (!NativePresetProductCatalog.matches(entry, query)) continue;
            if (renderedCount == 0) {
                content.addView(ui.text(title, 16, -14734041, true));
                ui.space(content, 12);
            }
            productCard(activity, ui, content, entry, onOpen, onAdd);
            renderedCount += 1;
        }
        // Trailing space only follows a non-empty group.
        if (renderedCount > 0) ui.space(content, 12);
        return renderedCount;
    }

    private void productCard(
            Activity activity, NativeUi ui, LinearLayout content, JSONObject product,
            Consumer<JSONObject> onOpen, Consumer<JSONObject> onAdd) {
        String productName = product.optString("name");
        String brand = product.optString("brand");
        String category = product.optString("category");
        LinearLayout card = ui.card(content);
        card.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x221A8F60),
                ui.outlined(Color.WHITE, 24), ui.surface(Color.WHITE, 24)));
        LinearLayout horizontal = ui.row();
        // Narrow screens under 360dp get 88dp thumbnails; wider ones get 104dp.
        int pictureDp = activity.getResources().getConfiguration().screenWidthDp < 360 ? 88 : 104;
        LinearLayout picture = picture(activity, ui, product, pictureDp);
        LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                ui.d(pictureDp), ui.d(pictureDp));
        pictureParams.rightMargin = ui.d(14);
        horizontal.addView(picture, pictureParams);
        LinearLayout text = ui.column();
        TextView title = ui.text(productName, 17, -14734041, true);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        ui.space(text, 7);
        text.addView(ui.utilityText(brand + (category.isEmpty() ? "" : " · " + category),
                12, -9469832, false));
        // The template line shows only when the product has a non-empty `templateId`.
        if (!product.optString("templateId").isEmpty()) {
            ui.space(text, 5);
            text.addView(ui.utilityText("对应「" + product.optString("templateName") + "」模板",
                    12, -15036576, false));
        }
        ui.space(text, 12);
        TextView action = ui.text("添加到我的商品  ›", 14, -15036576, true);
        // A minimum height of 44dp keeps the action easy to tap.
        action.setMinHeight(ui.d(44));
        action.setGravity(android.view.Gravity.CENTER_VERTICAL);
        action.setContentDescription("添加“" + productName + "”到我的商品");
        action.setOnClickListener(ignored -> onAdd.accept(product));
        // Registers the card so `savedProducts` can later relabel this action.
        templates.put(product.optString("id"), product);
        actions.put(product.optString("id"), action);
        text.addView(action);
        horizontal.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(horizontal);
        card.setOnClickListener(ignored -> onOpen.accept(product));
        card.setFocusable(true);
        card.setContentDescription(productName + "，" + brand + "，" + category + "，查看只读商品模板");
        // Reports the card to accessibility services as a button, since it acts as one through its
        // click listener.
        card.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        Motion.press(card, 0.985F);
    }

    /**
     * Only cards drawn by this instance are updated. A product counts as saved when
     * `existingTemplateCopy` finds a copy in `products` for `ownerSessionId`; both the label and
     * the spoken description then change.
     */
    void savedProducts(JSONArray products, String ownerSessionId) {
        for (Map.Entry<String, JSONObject> entry : templates.entrySet()) {
            boolean saved = NativeProductFormDraft.existingTemplateCopy(
                    NativeProductFormDraft.fromTemplatePreset(entry.getValue()),
                    products, ownerSessionId) != null;
            TextView action = actions.get(entry.getKey());
            action.setText(saved ? "已添加 · 查看我的商品  ›" : "添加到我的商品  ›");
            action.setTextColor(saved ? -9469832 : -15036576);
            action.setContentDescription(saved
                    ? "已添加，查看我的商品：“" + entry.getValue().optString("name") + "”"
                    : "添加“" + entry.getValue().optString("name") + "”到我的商品");
        }
    }

    /**
     * Product fields come from `product`, while the price and the body text come from
     * `save_result`; the price line is skipped when `priceText` is empty.
     */
    static void detail(Activity activity, NativeUi ui, LinearLayout content,
            JSONObject product, JSONObject save_result) {
        LinearLayout card = detailCard(ui, content);
        card.addView(picture(activity, ui, product, 220),
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ui.d(220)));
        ui.space(card, 16);
        card.addView(ui.text(product.optString("name"), 21, -14734041, true));
        ui.space(card, 8);
        card.addView(ui.text(product.optString("brand") + " · "
                + product.optString("category"), 13, -9469832, false));
        ui.space(card, 14);
        card.addView(ui.text("商品模板只读，添加到“我的商品”后即可修改自己的商品资料。",
                13, -9469832, false));
        ui.space(card, 16);
        if (!save_result.optString("priceText").isEmpty()) {
            card.addView(ui.text("参考售价 · ¥" + save_result.optString("priceText"),
                    16, -14734041, true));
            ui.space(card, 12);
        }
        card.addView(ui.text(save_result.optString("referenceText"),
                14, -14734041, false));
    }

    private static LinearLayout detailCard(NativeUi ui, LinearLayout parent) {
        LinearLayout card = ui.card(parent);
        card.setBackground(ui.outlined(Color.WHITE, 24));
        return card;
    }

    /**
     * Wraps the image in a padded, rounded container; when no bitmap can be loaded, a text
     * placeholder takes its place, so the container is never left empty.
     */
    private static LinearLayout picture(
            Activity activity, NativeUi ui, JSONObject product, int dp) {
        LinearLayout container = ui.column();
        container.setGravity(android.view.Gravity.CENTER);
        container.setPadding(ui.d(12), ui.d(12),
                ui.d(12), ui.d(12));
        container.setBackground(ui.surface(0xFFEDFAF2, 18));
        container.setClipToOutline(true);
        Bitmap bitmap = loadImage(activity, product.optString("imageAsset"), ui.d(dp));
        if (bitmap == null) {
            TextView fallback = ui.utilityText("商品图片暂不可用", 12, -9469832, false);
            fallback.setGravity(android.view.Gravity.CENTER);
            container.addView(fallback, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return container;
        }
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The caption defaults when the product has no `imageCaption`.
        String caption = product.optString("imageCaption", "实物商品图");
        image.setContentDescription(product.optString("name") + " · " + caption);
        image.setImageBitmap(bitmap);
        container.addView(image, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    /**
     * Returns null when the asset name fails `allowedImageAsset`, when the bounds can't be read or
     * when reading fails. The asset is opened twice because the bounds pass consumes the first
     * stream.
     */
    static Bitmap loadImage(Activity activity, String asset, int maxPx) {
        if (!allowedImageAsset(asset)) return null;
        try {
            BitmapFactory.Options dimensions = new BitmapFactory.Options();
            dimensions.inJustDecodeBounds = true;
            try (InputStream input = activity.getAssets().open(asset)) {
                BitmapFactory.decodeStream(input, null, dimensions);
            }
            if (dimensions.outWidth < 1 || dimensions.outHeight < 1) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles until the longer side divided by it is at most twice
            // `maxPx`: for 2000px and `maxPx` 300, sizes 1 and 2 give 2000 and 1000, over 600, so
            // 4 is used and the image decodes at about 500px.
            while (Math.max(dimensions.outWidth, dimensions.outHeight)
                    / options.inSampleSize > maxPx * 2) {
                options.inSampleSize *= 2;
            }
            try (InputStream input = activity.getAssets().open(asset)) {
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Allows names of the form the catalog requires for `imageAsset`, or whatever
     * `NativeRealTemplateProducts.allowedAsset` accepts; null is refused.
     */
    static boolean allowedImageAsset(String asset) {
        return asset != null && (asset.matches(
                        "product-library/[a-z0-9][a-z0-9-]{0,79}\\.webp")
                || NativeRealTemplateProducts.allowedAsset(asset));
    }

    /**
     * Draws a status message as a padded outlined card with a title and a detail line.
     */
    private static void message(NativeUi ui, LinearLayout content, String title, String detail) {
        LinearLayout card = detailCard(ui, content);
        card.setPadding(ui.d(20), ui.d(28), ui.d(20), ui.d(28));
        card.addView(ui.text(title, 17, -14734041, true));
        ui.space(card, 9);
        card.addView(ui.text(detail, 13, -9469832, false));
    }
}
