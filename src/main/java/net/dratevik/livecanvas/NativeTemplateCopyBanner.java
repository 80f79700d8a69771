/*
 * Builds a notice panel that shows the copy-adaptation state of one canvas and offers at most one
 * action button, appending it to the given parent hidden. The owner calls show with the latest
 * parsed status (or null) and busy around a pending request. Each call stores its value and
 * re-renders from both fields, so the order of the two calls does not matter. The button forwards
 * to the retry or refresh callback according to the stored status.
 */
package net.dratevik.livecanvas;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class NativeTemplateCopyBanner {

    private final LinearLayout root;
    private final TextView title;
    private final TextView detail;
    private final TextView action;
    private boolean busy;
    private NativeTemplateCopyStatus state;

    NativeTemplateCopyBanner(
            NativeUi ui,
            LinearLayout parent,
            Runnable retry,
            Runnable refresh) {
        root = ui.column();
        root.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
        root.setBackground(ui.outlined(0xFFFFF3E4, 16));

        LinearLayout row = ui.row();
        title = ui.text("", 12, 0xFFA65D14, true);
        row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        action = ui.button(NativeTemplateCopyStatus.ACTION_RETRY, false, () -> {
            // Taps are ignored while busy or before any status arrives. Retry and refresh cannot
            // both apply, since canRetry needs status fallback and canRefresh needs processing or
            // unknown, so at most one callback runs.
            if (busy || state == null) return;
            if (state.canRetry) {
                retry.run();
            } else if (state.canRefresh()) {
                refresh.run();
            }
        });
        action.setTextSize(12);
        action.setMinHeight(ui.d(40));
        action.setPadding(ui.d(10), ui.d(8), ui.d(10), ui.d(8));
        action.setGravity(Gravity.CENTER);
        row.addView(action, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(row);

        detail = ui.text("", 11, 0xFF6F8078, false);
        root.addView(detail);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = ui.d(8);
        parent.addView(root, params);
        // Stays hidden until show receives a status whose visible() is true.
        root.setVisibility(View.GONE);
    }

    void show(NativeTemplateCopyStatus next) {
        state = next;
        render();
    }

    void busy(boolean next) {
        busy = next;
        render();
    }

    private void render() {
        // Visibility is set before the null check, so show(null) hides the panel and leaves the
        // old text in place.
        root.setVisibility(state != null && state.visible() ? View.VISIBLE : View.GONE);
        if (state == null) return;
        title.setText(state.title());
        detail.setText(state.detail());
        // Busy only swaps the label. The next line still uses state.action(), so a status with no
        // action keeps the button hidden even while busy.
        action.setText(busy ? "正在确认…" : state.action());
        action.setVisibility(state.action().isEmpty() ? View.GONE : View.VISIBLE);
        action.setEnabled(!busy);
        action.setAlpha(busy ? 0.55f : 1f);
    }
}
