/*
 * Shows a save-failure or save-conflict banner with one action button that runs the recover
 * callback. show fills it in for a failure, busy disables the button while recovery reads the
 * latest canvas, and clear hides it. The banner is built hidden at the top of the parent.
 */
package net.dratevik.livecanvas;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Banner offering retry or recovery after a failed or conflicting canvas save. */
final class NativeCanvasSaveBanner {
    private final LinearLayout root;
    private final TextView title, detail, action;

    NativeCanvasSaveBanner(NativeUi ui, LinearLayout parent, Runnable recover) {
        root = ui.column();
        root.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
        root.setBackground(ui.outlined(0xFFFFF3E4, 16));

        LinearLayout header = ui.row();
        title = ui.text("", 12, 0xFFA65D14, true);
        // The title takes the row's remaining width via weight 1, and the button keeps its wrapped
        // size.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = ui.button("恢复并保存", false, recover);
        action.setTextSize(12);
        action.setMinHeight(ui.d(44));
        header.addView(action, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(header);
        detail = ui.text("", 11, 0xFF6F8078, false);
        root.addView(detail);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.bottomMargin = ui.d(8);
        // Inserted at index 0 so the banner sits above the parent's existing children.
        parent.addView(root, 0, layout);
        clear();
    }

    void show(String failure, boolean conflict) {
        title.setText(conflict ? "保存冲突 · 当前编辑已保留" : "画布未保存 · 当前编辑已保留");
        detail.setText(failure);
        action.setText(conflict ? "恢复并保存" : "重试保存");
        // Re-enables and undims the button that busy disabled, so the recover callback can run
        // again.
        action.setEnabled(true);
        action.setAlpha(1);
        root.setVisibility(View.VISIBLE);
    }

    void busy() {
        title.setText("正在读取最新画布 · 当前编辑已保留");
        action.setText("正在恢复…");
        // Disabled and dimmed to 0.55 so the recover callback cannot start twice while a read is
        // in progress.
        action.setEnabled(false);
        action.setAlpha(0.55f);
        root.setVisibility(View.VISIBLE);
    }

    void clear() {
        // GONE removes the banner from layout; its texts stay set until the next show or busy
        // call.
        root.setVisibility(View.GONE);
    }
}
