/*
 * Builds a floating panel on the stage that lists the scene's history steps, highlights the step
 * at the history cursor, and offers undo and redo buttons. The owner calls update whenever the
 * history changes. The list is rebuilt only while the panel is open and the history is not
 * grouping. toggle opens the panel with a full rebuild that scrolls to the current step. Step
 * taps, undo and redo go out through the supplied callbacks; the panel never changes history
 * itself. place sizes and positions the panel from the stage size and the entry count, and it runs
 * again after each stage layout and each render.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

final class NativeSceneHistoryPanel {
    private final Activity activity;
    private final NativeUi ui;
    private final FrameLayout stage;
    private final IntConsumer jump;
    private final LinearLayout panel;
    private final ScrollView scroll;
    private final LinearLayout list;
    private final View undoButton;
    private final View redoButton;
    /**
     * Formats every entry timestamp as hours and minutes in the default locale; one instance is
     * shared by all rows.
     */
    private final SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private NativeSceneHistory history;
    /**
     * Cursor the list was last built for, or -1 before the first build or when there is no
     * history; render compares it with the live cursor to decide whether to scroll.
     */
    private int renderedCursor = -1;
    /**
     * Row built for the cursor entry in the last render, or null when the list is empty or the
     * cursor matches no entry; the posted scroll task reads it.
     */
    private View currentRow;

    NativeSceneHistoryPanel(Activity activity, NativeUi ui, FrameLayout stage,
                            IntConsumer jump, Runnable undo, Runnable redo) {
        this.activity = activity;
        this.ui = ui;
        this.stage = stage;
        this.jump = jump;
        panel = ui.column();
        panel.setPadding(ui.d(10), ui.d(8), ui.d(10), ui.d(10));
        panel.setBackground(ui.outlined(-1, 22));
        panel.setElevation(ui.d(14));
        // A clickable panel consumes taps on its background, so they do not reach the canvas views
        // underneath.
        panel.setClickable(true);
        panel.setFocusable(true);
        // The panel starts hidden, so isOpen is false until toggle runs.
        panel.setVisibility(View.GONE);
        panel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        panel.setAccessibilityPaneTitle("历史操作");

        LinearLayout header = ui.row();
        header.setPadding(ui.d(6), 0, 0, 0);
        TextView title = ui.text("历史操作", 17, -14734041, true);
        title.setSingleLine(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ui.d(44), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView close = ui.utilityText("\u00D7", 25, -9469832, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("关闭历史操作");
        ui.tappable(close, -854029, 16);
        close.setOnClickListener(view -> close());
        header.addView(close, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        panel.addView(header, new LinearLayout.LayoutParams(-1, ui.d(44)));

        TextView hint = ui.text("点击步骤恢复画布", 12, -9469832, false);
        hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        hint.setPadding(ui.d(6), 0, 0, ui.d(7));
        panel.addView(hint, new LinearLayout.LayoutParams(-1, ui.d(27)));

        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        list = ui.column();
        list.setPadding(0, ui.d(2), 0, ui.d(4));
        scroll.addView(list, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the list take whatever height the header, hint, rule and
        // action bar leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        View rule = new View(activity);
        rule.setBackgroundColor(-1905435);
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(-1, ui.d(1));
        ruleParams.topMargin = ui.d(5);
        ruleParams.bottomMargin = ui.d(8);
        panel.addView(rule, ruleParams);

        LinearLayout actions = ui.row();
        undoButton = action("撤销", "undo", undo);
        redoButton = action("重做", "redo", redo);
        LinearLayout.LayoutParams undoParams = new LinearLayout.LayoutParams(0, ui.d(44), 1);
        undoParams.rightMargin = ui.d(4);
        actions.addView(undoButton, undoParams);
        LinearLayout.LayoutParams redoParams = new LinearLayout.LayoutParams(0, ui.d(44), 1);
        redoParams.leftMargin = ui.d(4);
        actions.addView(redoButton, redoParams);
        panel.addView(actions, new LinearLayout.LayoutParams(-1, ui.d(44)));

        // The initial size is only a starting point; place shrinks it to fit the stage and the
        // number of entries.
        stage.addView(panel, new FrameLayout.LayoutParams(ui.d(280), ui.d(440)));
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place());
        // Posted because the stage may not be measured yet; place returns early while the stage
        // has zero size.
        panel.post(this::place);
        // With no history yet, both buttons start disabled and dimmed.
        setActions();
    }

    /**
     * Stores the new history and refreshes the buttons. follow is false, so the scroll position is
     * kept unless the cursor moved.
     */
    void update(NativeSceneHistory history) {
        this.history = history;
        setActions();
        if (isOpen() && history != null && !history.isGrouping()) render(false);
    }

    /**
     * Opening brings the panel above its siblings and rebuilds with follow set, so the current
     * step is scrolled into view.
     */
    void toggle() {
        if (isOpen()) close();
        else {
            panel.setVisibility(View.VISIBLE);
            panel.bringToFront();
            place();
            render(true);
        }
    }

    void close() { panel.setVisibility(View.GONE); }
    boolean isOpen() { return panel.getVisibility() == View.VISIBLE; }

    /**
     * Builds a centred icon-plus-label button whose content description is the label; the glyph is
     * hidden from accessibility so the label is read only once.
     */
    private View action(String label, String icon, Runnable run) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        row.setContentDescription(label);
        ui.tappable(row, -854029, 16);
        ImageView glyph = new ImageView(activity);
        glyph.setImageDrawable(new StudioIcon(icon, -15036576));
        glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ui.d(18), ui.d(18));
        iconParams.rightMargin = ui.d(6);
        row.addView(glyph, iconParams);
        row.addView(ui.text(label, 14, -15036576, true));
        row.setOnClickListener(view -> run.run());
        return row;
    }

    private void setActions() {
        boolean undo = history != null && history.canUndo();
        boolean redo = history != null && history.canRedo();
        undoButton.setEnabled(undo);
        redoButton.setEnabled(redo);
        // Disabled buttons are dimmed to 35% opacity as well as made unclickable.
        undoButton.setAlpha(undo ? 1f : 0.35f);
        redoButton.setAlpha(redo ? 1f : 0.35f);
    }

    private void render(boolean follow) {
        // While history is grouping, the previous list stays on screen unchanged until grouping
        // ends.
        if (history != null && history.isGrouping()) return;
        int cursor = history == null ? -1 : history.cursor();
        // A scroll to the current row is wanted when opening or when the cursor moved since the
        // last build; otherwise the old position is restored.
        boolean changed = follow || renderedCursor != cursor;
        // Captured before the list is cleared so the same offset can be reapplied afterwards.
        int scrollY = scroll.getScrollY();
        renderedCursor = cursor;
        currentRow = null;
        list.removeAllViews();
        List<NativeSceneHistory.Entry> entries = history == null ? null : history.entries();
        if (entries == null || entries.isEmpty()) {
            TextView empty = ui.text("编辑画布后，操作会显示在这里", 13, -9469832, false);
            empty.setPadding(ui.d(6), ui.d(16), ui.d(6), ui.d(16));
            list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
        } else {
            for (int i = 0; i < entries.size(); i++) {
                View row = row(entries.get(i), i, cursor);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, ui.d(62));
                params.bottomMargin = ui.d(4);
                list.addView(row, params);
                if (i == cursor) currentRow = row;
            }
        }
        setActions();
        place();
        boolean bringIntoView = changed;
        // Posted because row positions are known only after layout. Example: a viewport 300 high
        // at scroll 0, with the current row spanning 400 to 462, scrolls to 162, which aligns the
        // row's bottom with the viewport bottom.
        scroll.post(() -> {
            if (!isOpen()) return;
            if (bringIntoView && currentRow != null) {
                int top = currentRow.getTop();
                int bottom = currentRow.getBottom();
                int viewportTop = scroll.getScrollY();
                int viewportBottom = viewportTop + scroll.getHeight();
                // With follow set, the scroll happens even when the row is already visible.
                // Otherwise it happens only when the row sticks out above or below the viewport.
                if (follow || top < viewportTop || bottom > viewportBottom) {
                    scroll.scrollTo(0, Math.max(0, bottom - scroll.getHeight()));
                }
            } else {
                scroll.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * The index is compared with the cursor: equal marks the current step, greater marks a step
     * after the cursor, and smaller marks an earlier step. Colours, the marker and the spoken
     * suffix are chosen from these cases.
     */
    private View row(NativeSceneHistory.Entry entry, int index, int cursor) {
        boolean current = index == cursor;
        boolean future = index > cursor;
        int bg = current ? -2099222 : -1;
        FrameLayout row = new FrameLayout(activity);
        ui.tappable(row, bg, 14);
        row.setSelected(current);
        String time = clock.format(new Date(entry.timestamp));
        // The spoken description combines the 1-based step number, the label, the time and the
        // state phrase, because the visible content is hidden from accessibility below.
        row.setContentDescription("第" + (index + 1) + "步，" + entry.label + "，" + time
                + (current ? "，当前步骤" : future ? "，点击返回此步骤" : "，点击恢复此步骤"));
        row.setOnClickListener(view -> {
            // Taps are ignored while history is grouping; otherwise the 0-based index goes to the
            // jump callback.
            if (history != null && !history.isGrouping()) jump.accept(index);
        });

        if (current) {
            View rail = new View(activity);
            rail.setBackground(ui.surface(-15036576, 2));
            FrameLayout.LayoutParams railParams = new FrameLayout.LayoutParams(ui.d(3), ui.d(30));
            railParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            row.addView(rail, railParams);
        }

        LinearLayout content = ui.row();
        content.setPadding(ui.d(9), 0, ui.d(8), 0);
        // The current step shows a check mark in the badge; every other step shows its 1-based
        // number.
        TextView no = ui.utilityText(current ? "\u2713" : String.valueOf(index + 1), 12, current ? -1 : -9469832, true);
        no.setGravity(Gravity.CENTER);
        no.setBackground(ui.surface(current ? -15036576 : -854029, 12));
        no.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(ui.d(24), ui.d(24));
        noParams.rightMargin = ui.d(8);
        content.addView(no, noParams);

        LinearLayout text = ui.column();
        TextView name = ui.text(entry.label, 14, current ? -15773901 : (future ? -9469832 : -14734041), current);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(name, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout meta = ui.row();
        LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
        metaParams.topMargin = ui.d(5);
        TextView stamp = ui.utilityText(time, 11, -9469832, false);
        meta.addView(stamp, new LinearLayout.LayoutParams(0, -2, 1));
        if (current) {
            TextView badge = ui.text("当前", 10, -15036576, true);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(ui.surface(-1, 8));
            meta.addView(badge, new LinearLayout.LayoutParams(ui.d(34), ui.d(18)));
        }
        text.addView(meta, metaParams);
        content.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(content, new FrameLayout.LayoutParams(-1, -1));
        // Hiding the content makes the row read as one item with its combined description.
        content.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        return row;
    }

    /**
     * Does nothing until the stage has a size. Width is 280 in ui.d units but at most the stage
     * width minus 132, and at least 1.
     */
    private void place() {
        if (stage.getWidth() <= 0 || stage.getHeight() <= 0) return;
        int availableWidth = stage.getWidth() - ui.d(132);
        int width = Math.max(1, Math.min(ui.d(280), availableWidth));
        int top = ui.d(74);
        int bottom = ui.d(84);
        // Top and bottom margins are 74 and 84. If they would leave less than 210 for the panel,
        // both shrink to 12.
        if (stage.getHeight() - top - bottom < ui.d(210)) {
            top = Math.min(top, ui.d(12));
            bottom = ui.d(12);
        }
        int entries = history == null ? 1 : Math.max(1, history.entries().size());
        // Each entry asks for 66 more, capped at 440. Example: 3 entries give 150 + 198 = 348, and
        // 5 entries give 480, which is capped to 440.
        int desired = ui.d(Math.min(440, 150 + entries * 66));
        int height = Math.max(1, Math.min(desired, stage.getHeight() - top - bottom));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        // Layout params are reassigned only when the size actually changes, so repeated calls do
        // not request a new layout.
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            panel.setLayoutParams(params);
        }
        // The panel is right-aligned with a gap of 72 from the stage's right edge, and x is
        // clamped at 0.
        int left = stage.getWidth() - width - ui.d(72);
        panel.setX(Math.max(0, left));
        panel.setY(Math.max(0, Math.min(top, stage.getHeight() - height)));
    }
}
