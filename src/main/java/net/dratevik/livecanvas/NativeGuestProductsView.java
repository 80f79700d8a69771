/*
 * Fills a container with a sample-product browser for users who are not logged in: a heading, a
 * search field, and one card for each showcase whose name matches the query. Cards are built from
 * a fixed list of showcase slugs looked up in the template catalog. Each card pairs a decoded
 * asset image with a button that runs the login callback. Searching hands the trimmed text to the
 * caller's callback and does not filter in place.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Sample-product browser shown to guests. */
final class NativeGuestProductsView {
  private NativeGuestProductsView() {}

  static void render(
      Activity activity,
      NativeUi ui,
      LinearLayout content,
      String query,
      Consumer<String> search,
      Runnable login) {
    content.addView(ui.text("先看看商品如何展示", 20, 0xFF1F2D27, true));
    ui.space(content, 6);
    content.addView(
        ui.text("以下为模板示例商品。添加自己的商品时再登录。", 13, 0xFF6F8078, false));
    ui.space(content, 18);
    // A one-slot array lets the search callback read the field, which exists only after ui.search
    // returns.
    EditText[] searchRef = new EditText[1];
    searchRef[0] =
        ui.search(
            content,
            "搜索示例商品",
            query,
            () -> search.accept(searchRef[0].getText().toString().trim()));
    ui.space(content, 18);
    try {
      NativeTemplateCatalog.initialize(activity);
      // An empty query matches every name, because contains("") is always true.
      String normalized = query.trim().toLowerCase(Locale.ROOT);
      int rendered = 0;
      String[] slugs = {
        "brand-poster",
        "living-room",
        "wellness-nutrition",
        "scene-tea-20261011",
        "scene-kitchen-20261011",
        "scene-tech-20261011"
      };
      for (String slug : slugs) {
        JSONObject showcase = NativeTemplateShowcase.find(slug);
        // Slugs with no showcase are skipped silently.
        if (showcase == null) continue;
        // Prefers productTitle, then name, then an empty string.
        String name = showcase.optString("productTitle", showcase.optString("name"));
        if (!name.toLowerCase(Locale.ROOT).contains(normalized)) continue;
        LinearLayout card = ui.card(content);
        LinearLayout row = ui.row();
        LinearLayout text = ui.column();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(name + " · 示例商品图");
        image.setPadding(ui.d(8), ui.d(8), ui.d(8), ui.d(8));
        String productAsset = NativeTemplateShowcase.materialAssetPath(slug, "product", showcase);
        try (InputStream stream = activity.getAssets().open(productAsset)) {
          BitmapFactory.Options options = new BitmapFactory.Options();
          // A sample size of 2 halves each dimension, so a 1600×1600 asset decodes at 800×800, a
          // quarter of the pixels.
          options.inSampleSize = 2;
          image.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
        } catch (IOException ignored) {
          // A missing or unreadable image asset only swaps in a drawn illustration; the card is
          // still shown.
          image.setImageDrawable(new NativeIllustration("product"));
        }
        row.addView(image, new LinearLayout.LayoutParams(ui.d(112), ui.d(112)));
        text.addView(ui.text(name, 17, 0xFF1F2D27, true));
        ui.space(text, 8);
        text.addView(ui.text("模板示例商品", 12, 0xFF6F8078, false));
        ui.space(text, 10);
        text.addView(ui.button("查看搭配模板", false, login));
        // Zero width with weight 1 gives the text column all the row width left after the 112dp
        // image.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(row);
        rendered++;
      }
      // Shown only when no slug produced a card, either because nothing matched or because nothing
      // was found.
      if (rendered == 0) ui.empty(content, "product", "没有找到示例商品", "试试更短的名称，或清空搜索。");
    } catch (IOException ignored) {
      ui.empty(content, "product", "暂时无法加载示例", "可以先到模板页查看展示效果。");
    } catch (JSONException ignored) {
      ui.empty(content, "product", "暂时无法加载示例", "可以先到模板页查看展示效果。");
    }
  }
}
