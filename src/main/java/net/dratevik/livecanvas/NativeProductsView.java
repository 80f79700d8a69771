/*
 * Builds a product page into the caller's `body` layout: a header row with text and a picture, a
 * search field, a heading, a list container for product cards, and a hidden empty-state block. The
 * caller adds cards with `productCard()` and then calls `loaded(count)` to put the count into the
 * heading and show or hide the empty state. The search `EditText` goes back to the caller through
 * slot 0 of the `field` array. The term passed in at construction decides the heading's wording
 * for the life of the view.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeProductsView {
    /**
     * Container for product cards; `productCard()` appends each new card here, and the field is
     * package-visible.
     */
    final LinearLayout list;
    private final NativeUi ui;
    private final TextView count;
    private final LinearLayout illustration;
    /**
     * Kept final, so `loaded()` always words the heading from the term given at construction, not
     * from later edits in the search field.
     */
    private final String term;

    NativeProductsView(Activity activity, NativeUi ui, LinearLayout body,
                       String initialTerm, Runnable search, EditText[] field) {
        this.ui = ui;
        term = initialTerm;
        LinearLayout product = ui.row();
        LinearLayout copy = ui.column();
        copy.addView(ui.text("开播从商品开始", 20, 0xFF1F2D27, true));
        ui.space(copy, 6);
        copy.addView(ui.text("整理售价和卖点，直播时直接选用。", 13, 0xFF6F8078, false));
        // Width 0 with weight 1 makes the text column take all width left over after the
        // fixed-size picture.
        product.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new NativeIllustration("product"));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ui.d(80), ui.d(72));
        imageParams.leftMargin = ui.d(12);
        product.addView(image, imageParams);
        body.addView(product, new LinearLayout.LayoutParams(-1, -2));
        ui.space(body, 18);
        // Uses `field` as an out-parameter: the created search field is stored in slot 0, so the
        // caller must pass an array of length at least 1.
        field[0] = ui.search(body, "搜索商品", initialTerm, search);
        ui.space(body, 22);
        // An empty term means the list is the user's own products ("我的商品"); any other term labels
        // it as search results.
        count = ui.text(initialTerm.isEmpty() ? "我的商品" : "搜索结果", 15,
                0xFF1F2D27, true);
        body.addView(count);
        ui.space(body, 12);
        list = ui.column();
        body.addView(list, new LinearLayout.LayoutParams(-1, -2));
        illustration = ui.column();
        illustration.setGravity(Gravity.CENTER);
        illustration.setPadding(ui.d(12), ui.d(20), ui.d(12), ui.d(12));
        ImageView emptyImage = new ImageView(activity);
        emptyImage.setImageDrawable(new NativeIllustration("product-desk"));
        emptyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        emptyImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        illustration.addView(emptyImage, new LinearLayout.LayoutParams(-1, ui.d(152)));
        ui.space(illustration, 12);
        TextView title = ui.illustrationText("让主播讲清你的商品", 18, 0xFF1F2D27);
        title.setGravity(Gravity.CENTER);
        illustration.addView(title);
        ui.space(illustration, 6);
        TextView detail = ui.text("图片、规格和卖点，随时补充完善。", 13, 0xFF6F8078, false);
        detail.setGravity(Gravity.CENTER);
        illustration.addView(detail);
        // The empty-state block starts hidden; loaded() shows it when there are no products.
        illustration.setVisibility(View.GONE);
        body.addView(illustration, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Rebuilds the whole heading from the fixed term plus the count. For example, an empty term
     * and 3 gives "我的商品 · 3 件" and hides the empty state; a count of 0 shows it.
     */
    void loaded(int productCount) {
        count.setText((term.isEmpty() ? "我的商品" : "搜索结果") + " · " + productCount + " 件");
        illustration.setVisibility(productCount == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates a card inside `list` and adds a bottom margin to separate it from the next card. The
     * cast requires `ui.card` to give the card `LinearLayout.LayoutParams`. The card is returned
     * empty for the caller to fill.
     */
    LinearLayout productCard() {
        LinearLayout card = ui.card(list);
        ((LinearLayout.LayoutParams) card.getLayoutParams()).bottomMargin = ui.d(12);
        return card;
    }
}
