/*
 * Builds the campaigns screen's header and a decorative footer, then shows or hides the footer
 * after each list render. The constructor adds the header to the content immediately. The footer
 * is created hidden and is placed only when attachFooter is called. rendered makes the footer
 * visible only for a short, unfiltered list.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeCampaignsView {
  private final LinearLayout footer;

  NativeCampaignsView(Activity activity, NativeUi ui, LinearLayout content) {
    LinearLayout hero = ui.row();
    LinearLayout copy = ui.column();
    copy.addView(ui.text("准备好，就开播", 20, 0xff1f2d27, true));
    ui.space(copy, 6);
    copy.addView(ui.text("管理直播间，随时继续编辑。", 13, 0xff6f8078, false));
    // Weight 1 lets the text take the width left beside the fixed-size illustration.
    hero.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
    ImageView broadcast = art(activity, "broadcast");
    LinearLayout.LayoutParams artParams =
        new LinearLayout.LayoutParams(ui.d(80), ui.d(72));
    artParams.leftMargin = ui.d(12);
    hero.addView(broadcast, artParams);
    content.addView(hero, new LinearLayout.LayoutParams(-1, -2));
    ui.space(content, 18);

    footer = ui.column();
    footer.setGravity(Gravity.CENTER);
    footer.setPadding(ui.d(12), ui.d(18), ui.d(12), ui.d(12));
    ImageView deskArt = art(activity, "live-desk");
    footer.addView(deskArt, new LinearLayout.LayoutParams(-1, ui.d(128)));
    ui.space(footer, 10);
    TextView footerText = ui.text("你的直播间，随时准备出发", 15, 0xff1f2d27, false);
    footerText.setGravity(Gravity.CENTER);
    footer.addView(footerText);
    footer.setVisibility(View.GONE);
  }

  void attachFooter(LinearLayout content) {
    content.addView(footer, new LinearLayout.LayoutParams(-1, -2));
  }

  void rendered(int count, String filter, String search) {
    // For example, 2 campaigns with the "all" filter and a search of "  " show the footer, while 3
    // campaigns, or 0, hide it.
    boolean decorate = count > 0 && count <= 2
        && "all".equals(filter) && search.trim().isEmpty();
    footer.setVisibility(decorate ? View.VISIBLE : View.GONE);
  }

  private static ImageView art(Activity activity, String key) {
    ImageView image = new ImageView(activity);
    image.setImageDrawable(new NativeIllustration(key));
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // The images are decorative and are hidden from accessibility services.
    image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return image;
  }
}
