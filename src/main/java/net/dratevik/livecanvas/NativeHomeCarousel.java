/*
 * Builds the home screen's horizontal showcase of sample videos, with one card per demo in a fixed
 * order and a row of pagination dots underneath. All cards share one list of media views. Each
 * media view may play only while it is the one with the largest on-screen area, so at most one
 * plays at a time. Card width, the 12dp gap and the end padding are kept in step so that the
 * scroll offset divided by one card step gives the dot index.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Horizontally scrolling home showcase for the category sample videos. */
final class NativeHomeCarousel {
  NativeHomeCarousel(Activity activity, NativeUi ui, LinearLayout content, BooleanSupplier visible) {
    LinearLayout heading = ui.row();
    TextView title = ui.text("直播案例", 18, 0xFF1F2D27, true);
    heading.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    content.addView(heading);
    ui.space(content, 12);
    int screenDp = (int) (activity.getResources().getDisplayMetrics().widthPixels
        / activity.getResources().getDisplayMetrics().density);
    // Screen width minus 92dp, clamped to 240–300dp: 360dp gives 268, 411dp gives 300 and 320dp
    // gives 240.
    int cardDp = Math.min(300, Math.max(240, screenDp - 92));
    int mediaDp = screenDp >= 400 ? 128 : 112;
    int cardPx = ui.d(cardDp);
    NativeCaseScrollView pager = new NativeCaseScrollView(activity);
    LinearLayout strip = ui.row();
    List<NativeExampleMedia> medias = new ArrayList<>();
    for (NativeHomeDemos.Demo demo : NativeHomeDemos.ALL) {
      LinearLayout card = ui.row();
      card.setPadding(ui.d(12), ui.d(12), ui.d(12), ui.d(12));
      card.setGravity(Gravity.CENTER_VERTICAL);
      card.setBackground(ui.interactiveSurface(0xFFF2F7F3, 24, 0x221A8F60));
      NativeExampleMedia media = new NativeExampleMedia(activity, ui, demo, visible, true, false);
      media.setBackground(ui.surface(0xFFE2ECE5, 18));
      media.setClipToOutline(true);
      medias.add(media);
      // Only the most visible sample plays.
      media.setPlaybackAllowed(() -> mostVisible(medias) == media);
      // The height keeps a 9:16 portrait ratio with integer division: 112dp wide gives 1792 / 9 =
      // 199dp tall.
      card.addView(media, new LinearLayout.LayoutParams(ui.d(mediaDp), ui.d(mediaDp * 16 / 9)));
      LinearLayout body = ui.column();
      body.setPadding(ui.d(14), 0, 0, 0);
      TextView category = ui.badge(categoryLabel(demo), 0xFFEDFAF2, 0xFF1A8F60);
      LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      tagParams.bottomMargin = ui.d(8);
      body.addView(category, tagParams);
      TextView name = ui.text(demo.title(), 16, 0xFF1F2D27, true);
      body.addView(name);
      ui.space(body, 8);
      TextView detail = ui.text(demo.detail(), 13, 0xFF6F8078, false);
      detail.setLineSpacing(ui.d(3), 1);
      body.addView(detail);
      ui.space(body, 16);
      TextView play = ui.button(
          "播放案例",
          false,
          () -> NativeExampleMedia.showPreview(activity, ui, demo, visible));
      play.setTextSize(13);
      play.setMinHeight(ui.d(40));
      play.setPadding(ui.d(14), ui.d(8), ui.d(16), ui.d(8));
      StudioIcon videoIcon = new StudioIcon("video", 0xFF1A8F60);
      videoIcon.setBounds(0, 0, ui.d(18), ui.d(18));
      play.setCompoundDrawables(videoIcon, null, null, null);
      play.setCompoundDrawablePadding(ui.d(6));
      body.addView(play, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      card.setOnClickListener(view -> NativeExampleMedia.showPreview(activity, ui, demo, visible));
      card.setContentDescription(demo.title() + "，点击播放案例");
      card.setFocusable(true);
      Motion.press(card, 0.98f);
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(cardPx,
          ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only the last card has no trailing gap; the scroll step below assumes a 12dp gap between
      // cards.
      cardParams.rightMargin = demo == NativeHomeDemos.ALL[NativeHomeDemos.ALL.length - 1] ? 0 : ui.d(12);
      strip.addView(card, cardParams);
    }
    pager.addView(strip);
    // Pad the end so the last card can scroll to the start edge.
    pager.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // With n cards, the strip scrolls at most (n − 1) × (card + gap), so the last card can reach
      // offset (n − 1) × step and light the last dot.
      int edge = Math.max(0, right - left - cardPx);
      // The check keeps a matching padding from requesting another layout each time this listener
      // fires.
      if (strip.getPaddingRight() != edge) strip.setPadding(0, 0, edge, 0);
    });
    content.addView(pager, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    List<View> dots = new ArrayList<>();
    LinearLayout pagination = ui.row();
    pagination.setGravity(Gravity.CENTER);
    for (int index = 0; index < NativeHomeDemos.ALL.length; index++) {
      View dot = new View(activity);
      // The first dot starts as the active one, green and 18dp wide, matching scroll position 0.
      dot.setBackground(ui.surface(index == 0 ? 0xFF1A8F60 : 0xFFE2ECE5, 4));
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
          ui.d(index == 0 ? 18 : 7), ui.d(7));
      dotParams.leftMargin = ui.d(3);
      dotParams.rightMargin = ui.d(3);
      pagination.addView(dot, dotParams);
      dots.add(dot);
    }
    ui.space(content, 12);
    content.addView(pagination, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // One-slot array so the lambda can update the last index it applied.
    int[] current = {0};
    pager.setOnScrollChangeListener(
        (view, scrollX, scrollY, oldX, oldY) -> {
          int step = cardPx + ui.d(12);
          // Rounds to the nearest card: a step of 624px and scrollX 900 give 1.44, which becomes
          // index 1, clamped to the valid dot range.
          int index = Math.max(0, Math.min(dots.size() - 1, Math.round(scrollX / (float) step)));
          // Dots are rebuilt only when the index changes, not on every scrolled pixel.
          if (index == current[0]) return;
          current[0] = index;
          for (int dotIndex = 0; dotIndex < dots.size(); dotIndex++) {
            View dot = dots.get(dotIndex);
            boolean active = dotIndex == index;
            dot.setBackground(ui.surface(active ? 0xFF1A8F60 : 0xFFE2ECE5, 4));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dot.getLayoutParams();
            params.width = ui.d(active ? 18 : 7);
            dot.setLayoutParams(params);
          }
        });
    Motion.animateLayout(pagination);
  }

  /**
   * Maps a demo title to its badge text; two clothing titles share one label, and unlisted titles
   * get the default.
   */
  private static String categoryLabel(NativeHomeDemos.Demo demo) {
    switch (demo.title()) {
      case "本地生活":
        return "本地生活";
      case "家居带货":
        return "家居";
      case "服饰带货":
      case "鞋服带货":
        return "服饰";
      case "护肤带货":
        return "护肤";
      default:
        return "知识";
    }
  }

  /**
   * Picks the media with the largest visible area, and the earlier one wins a tie. It returns null
   * when none is on screen, so no card is then allowed to play.
   */
  private static NativeExampleMedia mostVisible(List<NativeExampleMedia> medias) {
    NativeExampleMedia best = null;
    long bestArea = 0L;
    for (NativeExampleMedia media : medias) {
      Rect frame = new Rect();
      if (!media.getGlobalVisibleRect(frame)) continue;
      // The area is computed as a long so a large width times height cannot overflow an int.
      long area = (long) frame.width() * frame.height();
      if (area > bestArea) {
        best = media;
        bestArea = area;
      }
    }
    return best;
  }
}
