/*
 * Sorts template entries by their "category" field into six fixed parent groups, plus an ALL
 * wildcard and an OTHER bucket, and builds the filter controls on top of that. create returns a
 * row holding a trigger button, a match count and, when a filter is set, a clear button. Tapping
 * the trigger opens a Picker bottom-sheet dialog. The Picker keeps a draft filter apart from the
 * applied one and rebuilds its detail column on every tap; it calls choose only when apply
 * confirms a draft that differs. A one-slot array holds the open Picker, so each row has at most
 * one sheet showing.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Product category filters and picker for native template lists. */
final class NativeTemplateFilters {
    /**
     * Filter value that places no restriction: matches returns true for every non-null entry. Also
     * used as the section and draft value for the unfiltered state inside Picker.
     */
    static final String ALL = "全部";
    /**
     * Selects entries whose category belongs to no group. That includes blank categories, because
     * category() maps them to a fallback name that no group lists.
     */
    static final String OTHER = "@other";

    private static final Group[] GROUPS = {
            new Group("@nutrition", "养生营养", "leaf", "营养健康", "养生营养"),
            new Group("@beauty", "美妆洗护", "beauty", "美妆香氛", "个护日化"),
            new Group("@food", "食品茶饮", "food", "食品饮料", "茶叶茶具", "茶饮食品"),
            new Group("@fashion", "服饰鞋包", "fashion", "服饰鞋包", "服装穿搭", "鞋履出行"),
            new Group("@home", "家居日用", "home", "家居杯具", "日用百货"),
            new Group("@tech", "数码电器", "tech", "数码电器")
    };

    private NativeTemplateFilters() {}

    static boolean matches(JSONObject entry, String filter) {
        if (entry == null) return false;
        if (filter == null || ALL.equals(filter)) return true;
        // A category that literally equals a group key would also resolve to that group here, so
        // it is not counted as OTHER.
        if (OTHER.equals(filter)) return groupFor(category(entry)) == null;

        // groupFor also returns a group when the filter is one of its member categories, which is
        // why the key is checked again on the next line.
        Group group = groupFor(filter);
        // 父级分类匹配其包含的所有子分类。
        if (group != null && group.key.equals(filter)) return includes(group, category(entry));
        return category(entry).equals(filter);
    }

    /**
     * Linear scan through matches. optJSONObject yields null for non-object elements, and matches
     * rejects those. It runs again for every label and row that shows a count, so each render
     * rescans the whole array many times.
     */
    static int count(JSONArray entries, String filter) {
        int count = 0;
        if (entries == null) return 0;
        for (int index = 0; index < entries.length(); index++) {
            if (matches(entries.optJSONObject(index), filter)) count++;
        }
        return count;
    }

    /**
     * Collects ungrouped categories, deduplicated by the LinkedHashSet and kept in first-seen
     * order. Blank categories show up under category()'s fallback name. A null array gives an
     * empty list.
     */
    static List<String> extraCategories(JSONArray entries) {
        java.util.LinkedHashSet<String> categories = new java.util.LinkedHashSet<>();
        if (entries == null) return new ArrayList<>(categories);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null && groupFor(category(entry)) == null) categories.add(category(entry));
        }
        return new ArrayList<>(categories);
    }

    static String label(String filter) {
        if (OTHER.equals(filter)) return "其他品类";
        Group group = groupFor(filter);
        return group != null && group.key.equals(filter) ? group.label : filter;
    }

    /**
     * Labels, colours and the count are computed once from selected, and nothing here refreshes
     * them after choose fires. selected is compared with equals later in Picker, so it is expected
     * to be non-null.
     */
    static LinearLayout create(Activity activity, NativeUi ui, JSONArray entries, String selected,
            Consumer<String> choose) {
        LinearLayout shell = ui.column();
        // A one-element array lets the lambdas below replace or clear the open Picker. The
        // trigger, the released callback and the detach listener all share this slot.
        Picker[] currentPicker = new Picker[1];
        LinearLayout row = ui.row();
        String summary = ALL.equals(selected) ? "全部商品" : label(selected);
        TextView trigger = ui.button(summary, false, () -> {
            // Refuses to open a sheet for a row that has left the window or for a finishing or
            // destroyed activity, where showing a Dialog can fail.
            if (!shell.isAttachedToWindow() || activity.isFinishing() || activity.isDestroyed()) return;
            // A second tap while the sheet is visible is ignored, so sheets never stack.
            if (currentPicker[0] != null && currentPicker[0].dialog.isShowing()) return;
            // The released callback empties the slot; open() runs it from the dialog's dismiss
            // listener.
            currentPicker[0] = new Picker(activity, ui, entries, selected, shell, choose,
                    () -> currentPicker[0] = null);
            currentPicker[0].open();
        });
        trigger.setTextSize(13);
        trigger.setSingleLine(true);
        trigger.setEllipsize(TextUtils.TruncateAt.END);
        // The width cap plus end ellipsis keeps long category names from pushing the count out of
        // the row.
        trigger.setMaxWidth(ui.d(230));
        trigger.setPadding(ui.d(14), 0, ui.d(12), 0);
        trigger.setMinHeight(ui.d(44));
        // Text colour, background and chevron tint all switch on the same test: unfiltered versus
        // filtered.
        trigger.setTextColor(ALL.equals(selected) ? -14734041 : -15036576);
        trigger.setBackground(ui.interactiveSurface(
                ALL.equals(selected) ? -1 : -2099222, 16,
                572165984));
        StudioIcon chevron = new StudioIcon("chevrondown", ALL.equals(selected)
                ? -9469832 : -15036576);
        chevron.setBounds(0, 0, ui.d(16), ui.d(16));
        trigger.setCompoundDrawables(null, null, chevron, null);
        trigger.setCompoundDrawablePadding(ui.d(10));
        trigger.setContentDescription("商品分类，当前" + (ALL.equals(selected) ? "全部商品" : label(selected))
                + "，点击筛选");
        row.addView(trigger, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(44)));

        // Uses the same filter and matches logic, so the number agrees with a list filtered
        // through matches.
        TextView count = ui.utilityText(count(entries, selected) + " 套模板", 12,
                -9469832, false);
        count.setGravity(Gravity.END);
        count.setPadding(ui.d(12), 0, 0, 0);
        // Zero width with weight 1 lets the count fill the leftover space, and END gravity pins
        // its text to the right.
        row.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // The clear button appears only while a filter is active. It calls choose with ALL
        // directly, without going through the picker.
        if (!ALL.equals(selected)) {
            TextView clear = ui.button("清除", false, () -> choose.accept(ALL));
            clear.setTextSize(12);
            clear.setMinHeight(ui.d(44));
            clear.setPadding(ui.d(12), 0, 0, 0);
            clear.setBackground(ui.interactiveSurface(0, 12, 572165984));
            clear.setContentDescription("清除商品分类，显示全部模板");
            row.addView(clear, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ui.d(44)));
        }
        shell.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ui.d(44)));
        // Dismissing an open sheet when the row detaches also fires its dismiss listener, which
        // clears the shared slot.
        shell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                Picker active = currentPicker[0];
                if (active != null) active.dialog.dismiss();
            }
        });
        return shell;
    }

    /**
     * State for one opening of the sheet. applied is the filter in force when it opened and draft
     * is the pending choice. section is the left-column key whose choices are listed on the right.
     * open() must run before renderChoices, because it assigns details, detailScroll and apply.
     */
    private static final class Picker {
        final Activity host;
        final NativeUi ui;
        final JSONArray entries;
        final String applied;
        final View origin;
        final Consumer<String> choose;
        final Runnable released;
        final Dialog dialog;
        /**
         * Left-column items by key, in insertion order; renderChoices walks this map to restyle
         * every item.
         */
        final Map<String, TextView> sections = new LinkedHashMap<>();
        /**
         * Right-column rows by filter. They are cleared and rebuilt on each render, so a click
         * handler can look up the replacement row.
         */
        final Map<String, View> choices = new LinkedHashMap<>();
        String section;
        String draft;
        ScrollView detailScroll;
        LinearLayout details;
        TextView apply;

        Picker(Activity host, NativeUi ui, JSONArray entries, String applied, View origin,
                Consumer<String> choose, Runnable released) {
            this.host = host;
            this.ui = ui;
            this.entries = entries;
            this.applied = applied;
            this.origin = origin;
            this.choose = choose;
            this.released = released;
            this.draft = applied;
            Group group = groupFor(applied);
            // ALL stays ALL. A group key or member category opens that group's section, and
            // anything else opens OTHER. Example: applied "日用百货" gives section "@home" while draft
            // keeps "日用百货", so that member row starts checked.
            this.section = ALL.equals(applied) ? ALL : (group == null ? OTHER : group.key);
            this.dialog = new Dialog(host);
            // A window feature has to be requested before content is set, and content is set later
            // in open().
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        /**
         * Builds the whole sheet once, shows the dialog, styles its window, then renders choices.
         * renderChoices comes last because it reads details and apply, which are assigned above
         * it.
         */
        void open() {
            LinearLayout sheet = ui.column();
            sheet.setPadding(ui.d(18), ui.d(14), ui.d(18), ui.d(18));
            View handle = ui.sheetHandle(sheet);
            handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            Motion.dragToDismiss(handle, sheet, dialog::dismiss);
            Motion.sheet(dialog);

            LinearLayout heading = ui.row();
            heading.addView(ui.text("商品分类", 21, -14734041, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView close = ui.button("关闭", false, dialog::dismiss);
            close.setTextSize(13);
            close.setMinHeight(ui.d(44));
            close.setPadding(ui.d(8), 0, ui.d(8), 0);
            heading.addView(close, new LinearLayout.LayoutParams(ui.d(58),
                    ui.d(44)));
            sheet.addView(heading);
            ui.space(sheet, 6);
            sheet.addView(ui.text("按你准备卖的商品挑模板", 12, -9469832, false));
            ui.space(sheet, 16);

            LinearLayout body = ui.row();
            LinearLayout level1 = ui.column();
            level1.setPadding(ui.d(4), ui.d(4), ui.d(4), ui.d(4));
            level1.setBackground(ui.surface(-854029, 18));
            // The ALL section always comes first. A group section appears only when it has
            // entries, and OTHER appears only when ungrouped categories exist.
            addSection(level1, ALL, "全部商品", "all");
            for (Group group : GROUPS) {
                if (count(entries, group.key) > 0) addSection(level1, group.key, group.label, group.icon);
            }
            if (!extraCategories(entries).isEmpty()) addSection(level1, OTHER, "其他品类", "more");
            ScrollView level1Scroll = new ScrollView(host);
            level1Scroll.setVerticalScrollBarEnabled(false);
            level1Scroll.addView(level1);
            // Sheet width is the screen width capped at d(560); setLayout uses it later.
            int dialogWidth = Math.min(host.getResources().getDisplayMetrics().widthPixels, ui.d(560));
            // The left column takes 32% of the sheet width, clamped between d(96) and d(132).
            int firstWidth = Math.max(ui.d(96), Math.min(ui.d(132),
                    Math.round(dialogWidth * 0.32f)));
            body.addView(level1Scroll, new LinearLayout.LayoutParams(firstWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            details = ui.column();
            details.setPadding(ui.d(12), ui.d(4), 0, ui.d(8));
            detailScroll = new ScrollView(host);
            detailScroll.setVerticalScrollBarEnabled(true);
            detailScroll.addView(details);
            body.addView(detailScroll, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // List height is 68% of screen height minus d(170), capped at d(384). The next line
            // floors it at d(180), so short screens, where the subtraction can go small or
            // negative, still get a usable list.
            int maxListHeight = Math.min(ui.d(384),
                    Math.round(host.getResources().getDisplayMetrics().heightPixels * 0.68f)
                            - ui.d(170));
            int listHeight = Math.max(ui.d(180), maxListHeight);
            sheet.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    listHeight));
            ui.space(sheet, 16);

            LinearLayout footer = ui.row();
            // Reset returns both section and draft to ALL without applying anything; only apply
            // calls choose.
            footer.addView(ui.button("重置", false, () -> {
                section = ALL;
                draft = ALL;
                renderChoices();
                detailScroll.scrollTo(0, 0);
            }), new LinearLayout.LayoutParams(ui.d(80), ui.d(50)));
            // Checks the host state again, because the row or activity may have gone away while
            // the sheet was open.
            apply = ui.button("", true, () -> {
                if (!origin.isAttachedToWindow() || host.isFinishing() || host.isDestroyed()) {
                    dialog.dismiss();
                    return;
                }
                // draft is captured before dismiss, which runs the released callback ahead of
                // choose. Applying the filter already in force does nothing.
                String chosen = draft;
                dialog.dismiss();
                if (!chosen.equals(applied)) choose.accept(chosen);
            });
            LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0, ui.d(50), 1);
            applyParams.leftMargin = ui.d(12);
            footer.addView(apply, applyParams);
            sheet.addView(footer);

            dialog.setContentView(sheet);
            // Outside touches, the close button and the drag handle all dismiss without applying,
            // and every dismissal runs released.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(ignored -> released.run());
            dialog.show();
            // The window is read after show and styled only when present. The corner radii go in
            // pairs: top-left, top-right, bottom-right, bottom-left. Only the top corners are
            // rounded, which suits the bottom gravity. The transparent window background lets
            // those corners show through.
            Window window = dialog.getWindow();
            if (window != null) {
                GradientDrawable sheetBackground = ui.surface(-1, 24);
                float radius = ui.d(24);
                sheetBackground.setCornerRadii(new float[] {
                        radius, radius, radius, radius, 0, 0, 0, 0
                });
                sheet.setBackground(sheetBackground);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setDimAmount(0.32f);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            renderChoices();
        }

        /**
         * Tapping a section drafts the whole section at once, so the parent "all" choice becomes
         * the selection.
         */
        void addSection(LinearLayout parent, String key, String label, String icon) {
            TextView item = ui.text(label, 12, -14734041, true);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(ui.d(10), 0, ui.d(8), 0);
            item.setMaxLines(2);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setFocusable(true);
            item.setOnClickListener(view -> {
                section = key;
                draft = key;
                renderChoices();
                detailScroll.scrollTo(0, 0);
            });
            item.setContentDescription(label + "，" + count(entries, key) + " 套模板");
            CategoryIcon sectionIcon = new CategoryIcon(icon, -9469832);
            sectionIcon.setBounds(0, 0, ui.d(17), ui.d(17));
            item.setCompoundDrawables(sectionIcon, null, null, null);
            item.setCompoundDrawablePadding(ui.d(8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ui.d(46));
            // sections is still empty for the first item because it is filled below, so only later
            // items get a top margin.
            if (!sections.isEmpty()) params.topMargin = ui.d(2);
            parent.addView(item, params);
            sections.put(key, item);
            Motion.press(item, 0.97f);
        }

        /**
         * Restyles the left column, rebuilds the right column for section, then updates the apply
         * button from draft. It runs on open and after every section, choice or reset tap.
         */
        void renderChoices() {
            for (Map.Entry<String, TextView> entry : sections.entrySet()) {
                boolean active = section.equals(entry.getKey());
                TextView item = entry.getValue();
                item.setSelected(active);
                item.setTextColor(active ? -15036576 : -9469832);
                item.setBackground(ui.interactiveSurface(active ? -1 : 0,
                        12, 572165984));
            }
            details.removeAllViews();
            choices.clear();
            details.addView(ui.text(ALL.equals(section) ? "商品类型" : label(section), 15,
                    -14734041, true));
            ui.space(details, 6);
            details.addView(ui.utilityText(count(entries, section) + " 套模板可选", 11,
                    -9469832, false));
            ui.space(details, 12);

            List<String> categories = new ArrayList<>();
            // The ALL section lists every distinct category in entry order, grouped or not,
            // including the blank fallback name.
            if (ALL.equals(section)) {
                java.util.LinkedHashSet<String> all = new java.util.LinkedHashSet<>();
                for (int index = 0; index < entries.length(); index++) {
                    JSONObject entry = entries.optJSONObject(index);
                    if (entry != null) all.add(category(entry));
                }
                categories.addAll(all);
            } else if (OTHER.equals(section)) {
                categories.addAll(extraCategories(entries));
            } else {
                // A group section lists only the members that have entries, in the order the group
                // declares them.
                Group group = groupFor(section);
                if (group != null) {
                    for (String category : group.categories) {
                        if (count(entries, category) > 0) categories.add(category);
                    }
                }
            }
            // 唯一子分类与父层“全部X”结果相同，此时改选父层。
            if (categories.size() == 1 && draft.equals(categories.get(0))) draft = section;

            // The ALL section's parent choice gets its own wording; other sections prefix their
            // label.
            String allChoice = ALL.equals(section) ? "不限商品类型" : "全部" + label(section);
            addChoice(section, allChoice);
            // 只有一个子分类时只显示“全部X”。
            if (categories.size() > 1) {
                for (String item : categories) addChoice(item, item);
            }

            // The apply button is disabled and dimmed when the draft matches nothing, for example
            // when entries is empty.
            int selectedCount = count(entries, draft);
            apply.setText("查看 " + selectedCount + " 套模板");
            apply.setEnabled(selectedCount > 0);
            apply.setAlpha(apply.isEnabled() ? 1f : .5f);
        }

        /**
         * A row is active when its filter equals draft. Tapping it changes only draft, not
         * section, so the left column stays put.
         */
        void addChoice(String filter, String label) {
            LinearLayout row = ui.row();
            row.setPadding(ui.d(12), ui.d(10), ui.d(10), ui.d(10));
            boolean active = filter.equals(draft);
            row.setBackground(choiceSurface(active));
            row.setSelected(active);
            row.setFocusable(true);

            LinearLayout text = ui.column();
            TextView title = ui.text(label, 13,
                    active ? -15036576 : -14734041, active);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title);
            ui.space(text, 3);
            text.addView(ui.utilityText(count(entries, filter) + " 套模板", 11,
                    active ? -15036576 : -9469832, false));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView mark = new ImageView(host);
            if (active) mark.setImageDrawable(new StudioIcon("check", -15036576));
            LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(ui.d(18),
                    ui.d(18));
            markParams.leftMargin = ui.d(8);
            row.addView(mark, markParams);

            row.setOnClickListener(clickedView -> {
                // Focus is read before renderChoices removes this row.
                boolean keyboardFocus = clickedView.isFocused();
                draft = filter;
                renderChoices();
                // renderChoices 会重新创建各行；原行有焦点时把焦点交给新建的同一项。
                View selectedRow = choices.get(filter);
                if (keyboardFocus && selectedRow != null) selectedRow.requestFocus();
            });
            row.setContentDescription(label + "，" + count(entries, filter) + " 套模板");
            // Tells accessibility services the row is a checkable radio button, checked according
            // to the selected state set above.
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host,
                        android.view.accessibility.AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(RadioButton.class.getName());
                    info.setCheckable(true);
                    info.setChecked(host.isSelected());
                }
            });
            // Hides the inner texts so the row's own description is read once.
            text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            Motion.press(row, 0.97f);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ui.d(8);
            details.addView(row, params);
            choices.put(filter, row);
        }

        /**
         * The StateListDrawable picks the first state set that matches, so the focused entry has
         * to come before the empty set, which matches everything. The ripple's mask layer confines
         * the ripple to the rounded shape.
         */
        Drawable choiceSurface(boolean active) {
            GradientDrawable surface = ui.surface(active ? -2099222 : -1, 14);
            surface.setStroke(ui.d(1), active ? -15036576 : -1905435);
            // 获得焦点时用更粗的描边。
            GradientDrawable focused = ui.surface(active ? -2099222 : -1, 14);
            focused.setStroke(ui.d(2), -15036576);
            StateListDrawable stateful = new StateListDrawable();
            stateful.addState(new int[] {android.R.attr.state_focused}, focused);
            stateful.addState(new int[] { }, surface);
            RippleDrawable rippled = new RippleDrawable(
                    ColorStateList.valueOf(572165984), stateful, ui.surface(Color.WHITE, 14));
            return rippled;
        }
    }

    /**
     * Exact, case-sensitive comparison against each member; a null category never matches.
     */
    private static boolean includes(Group group, String category) {
        for (String candidate : group.categories) {
            if (candidate.equals(category)) return true;
        }
        return false;
    }

    /**
     * Accepts either a group key or a member name and returns the first group in array order. It
     * returns null when nothing matches, including for null input.
     */
    private static Group groupFor(String category) {
        for (Group group : GROUPS) {
            if (group.key.equals(category) || includes(group, category)) return group;
        }
        return null;
    }

    /**
     * optString returns an empty string for a missing field. After trimming, blank values become a
     * fixed fallback name, so every entry gets a non-empty category.
     */
    private static String category(JSONObject entry) {
        String category = entry.optString("category").trim();
        return category.isEmpty() ? "其他" : category;
    }

    private static final class Group {
        final String key;
        final String label;
        final String icon;
        final String[] categories;

        /**
         * Varargs collect the trailing arguments as the member list.
         */
        Group(String key, String label, String icon, String... categories) {
            this.key = key;
            this.label = label;
            this.icon = icon;
            this.categories = categories;
        }
    }

    /** 在 24×24 网格上绘制的分类线性图标。 */
    private static final class CategoryIcon extends Drawable {
        /**
         * Picks the shape drawn. Kinds without a case, such as "more" passed for OTHER, fall to
         * the default drawing.
         */
        private final String kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CategoryIcon(String kind, int color) {
            this.kind = kind;
            paint.setColor(color);
            // The width is in grid units and scales with the canvas, so stroke thickness grows
            // with the bounds.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Translating to the bounds origin and scaling by width and height over 24 puts every
         * coordinate below on a 24×24 grid. save and restore keep that transform off the caller's
         * canvas.
         */
        @Override public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
            // The style is reset to stroke on each draw because the default branch switches to
            // fill for a moment.
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            switch (kind) {
                case "all":
                    // Four 7-unit rounded squares at offsets 3 and 14 on each axis make a
                    // two-by-two grid.
                    for (int x : new int[] {3, 14}) for (int y : new int[] {3, 14}) {
                        canvas.drawRoundRect(x, y, x + 7, y + 7, 2, 2, paint);
                    }
                    break;
                case "leaf":
                    path.moveTo(5, 19);
                    path.cubicTo(0, 9, 9, 3, 21, 3);
                    path.cubicTo(21, 15, 15, 23, 5, 19);
                    canvas.drawPath(path, paint);
                    canvas.drawLine(3, 22, 16, 9, paint);
                    canvas.drawLine(9, 16, 9, 11, paint);
                    break;
                case "beauty":
                    canvas.drawRoundRect(4, 8, 13, 21, 2, 2, paint);
                    canvas.drawRect(6, 3, 11, 8, paint);
                    canvas.drawRoundRect(16, 11, 21, 21, 1, 1, paint);
                    canvas.drawLine(16, 8, 21, 8, paint);
                    canvas.drawLine(8, 13, 10, 13, paint);
                    break;
                case "food":
                    canvas.drawRoundRect(3, 8, 17, 21, 3, 3, paint);
                    canvas.drawArc(13, 10, 23, 18, -90, 180, false, paint);
                    canvas.drawLine(7, 2, 7, 5, paint);
                    canvas.drawLine(13, 3, 13, 5, paint);
                    break;
                case "fashion":
                    path.moveTo(8, 3); path.lineTo(3, 6); path.lineTo(1, 12);
                    path.lineTo(6, 14); path.lineTo(6, 21); path.lineTo(18, 21);
                    path.lineTo(18, 14); path.lineTo(23, 12); path.lineTo(21, 6);
                    path.lineTo(16, 3); path.quadTo(12, 9, 8, 3); path.close();
                    canvas.drawPath(path, paint);
                    break;
                case "home":
                    path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
                    canvas.drawPath(path, paint);
                    canvas.drawRoundRect(5, 10, 19, 21, 2, 2, paint);
                    canvas.drawRect(10, 15, 14, 21, paint);
                    break;
                case "tech":
                    canvas.drawArc(3, 3, 21, 21, 180, 180, false, paint);
                    canvas.drawRoundRect(3, 11, 7, 21, 2, 2, paint);
                    canvas.drawRoundRect(17, 11, 21, 21, 2, 2, paint);
                    break;
                default:
                    // Three filled dots on one line, then back to stroke for the V-shaped mark
                    // beneath them.
                    paint.setStyle(Paint.Style.FILL);
                    for (int x : new int[] {5, 12, 19}) canvas.drawCircle(x, 8, 1.6f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawLine(8, 15, 12, 19, paint);
                    canvas.drawLine(12, 19, 16, 15, paint);
            }
            canvas.restore();
        }

        /**
         * Paint alpha overrides the alpha part of the colour set in the constructor.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(android.graphics.ColorFilter filter) {
            paint.setColorFilter(filter);
            invalidateSelf();
        }
        /**
         * Reported as translucent because only strokes and small fills are drawn, leaving most of
         * the bounds empty.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
