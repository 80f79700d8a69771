/*
 * Builds a three-step launch guide into a parent LinearLayout: choose product, arrange the scene,
 * start the live stream. Each step is a tile with an illustration, a numbered title and a short
 * description, and a note about preparing speech and voice for a digital human follows the steps.
 * The constructor does all the work and keeps no state. A compact layout stacks the steps
 * vertically with the image beside the text; it is used when usable width is narrow or the font
 * scale is large.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeLaunchSteps {
    NativeLaunchSteps(Activity activity, NativeUi ui, LinearLayout parent) {
        // Defaults to the non-selection flow, which uses the smaller side margin and the shorter
        // image.
        this(activity, ui, parent, false);
    }

    NativeLaunchSteps(
            Activity activity,
            NativeUi ui,
            LinearLayout parent,
            boolean selectionFlow
    ) {
        // Width in dp minus an 80 or 40 dp margin must reach 280 or the layout goes compact; a
        // font scale of 1.3 or more also forces compact. Example: 1080 px at density 3 is 360 dp,
        // minus 80 gives 280, which is not below 280, so the layout stays wide unless the font is
        // scaled up.
        boolean compact = activity.getResources().getDisplayMetrics().widthPixels
                / activity.getResources().getDisplayMetrics().density
                - (selectionFlow ? 80 : 40) < 280
                || activity.getResources().getConfiguration().fontScale >= 1.3f;
        // These three arrays are indexed together by the loop counter and must each hold three
        // entries to match the loop bound.
        String[] art = {"product", "play", "broadcast"};
        String[] titles = {"选商品", "布置画面", "开始直播"};
        String[] descriptions = {"填写商品资料", "添加并摆放素材", "选择平台开播"};
        // Compact uses a column of row tiles; the wide layout uses a row of column tiles.
        LinearLayout row = compact ? ui.column() : ui.row();
        row.setGravity(Gravity.TOP);
        for (int i = 0; i < 3; i++) {
            LinearLayout tile = compact ? ui.row() : ui.column();
            tile.setGravity(compact ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
            tile.setPadding(ui.d(4), ui.d(8), ui.d(4), ui.d(12));
            ImageView image = new ImageView(activity);
            image.setImageDrawable(new NativeIllustration(art[i]));
            // The illustration is decorative; the title and description text carry the meaning for
            // accessibility.
            image.setImportantForAccessibility(
                    android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            );
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (compact) {
                tile.addView(
                        image,
                        new LinearLayout.LayoutParams(ui.d(104), ui.d(78))
                );
            } else {
                tile.addView(
                        image,
                        new LinearLayout.LayoutParams(
                                -1,
                                ui.d(selectionFlow ? 104 : 80)
                        )
                );
                // A gap under the image is needed only when the text sits below it, so only the
                // wide layout adds one.
                ui.space(tile, 10);
            }
            LinearLayout copy = ui.column();
            if (compact) copy.setPadding(ui.d(16), 0, 0, 0);
            TextView primary = ui.text(
                    (i + 1) + "  " + titles[i],
                    15,
                    -14734041,
                    true
            );
            TextView supporting = ui.text(descriptions[i], 13, -9469832, false);
            supporting.setLineSpacing(ui.d(3), 1f);
            if (!compact) {
                primary.setGravity(Gravity.CENTER);
                supporting.setGravity(Gravity.CENTER);
            }
            copy.addView(primary);
            ui.space(copy, 6);
            copy.addView(supporting);
            // In compact mode the text block gets width 0 and weight 1 so it fills the space
            // beside the fixed-size image; otherwise it spans the tile (-1 is MATCH_PARENT, -2
            // WRAP_CONTENT).
            tile.addView(
                    copy,
                    new LinearLayout.LayoutParams(
                            compact ? 0 : -1,
                            -2,
                            compact ? 1f : 0f
                    )
            );
            // In the wide layout each tile has width 0 and weight 1, so the three share the row
            // equally; in compact mode each spans the full width.
            row.addView(
                    tile,
                    new LinearLayout.LayoutParams(
                            compact ? -1 : 0,
                            -2,
                            compact ? 0f : 1f
                    )
            );
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
        ui.space(parent, 8);
        TextView note = ui.text(
                "使用数字人时，还需准备口播和声音。",
                12,
                -9469832,
                false
        );
        note.setLineSpacing(ui.d(3), 1f);
        parent.addView(note);
    }
}
