/*
 * Builds the app's native Android views in code from one palette and a fixed set of corner radii,
 * scaling every dp size by the activity's screen density. Callers make one NativeUi per Activity
 * and call its builders, most of which create a view, style it and add it to the parent they are
 * given. Buttons, filters, entries and fields share interactiveSurface, which draws a ripple over
 * a focus-aware background. Motion handles press, entrance and pulse effects, and snack and
 * skeleton check Motion.enabled() so that they skip animation when it is off.
 */
package net.dratevik.livecanvas;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * Holds only the activity and its density, so one instance can serve every screen built from the
 * same activity.
 */
final class NativeUi {
    /**
     * Colors are ARGB ints; OVERLAY and FEEDBACK have partial alpha, so they tint whatever lies
     * beneath them.
     */
    static final int BG = 0xFFFBFCFA;
    static final int SURFACE = 0xFFF2F7F3;
    static final int SOFT = 0xFFDFF7EA;
    static final int SOFTER = 0xFFEDFAF2;
    static final int WARM_SOFT = 0xFFFFF3E4;
    static final int SUN_SOFT = 0xFFFFF7DA;
    static final int OVERLAY = 0xC918252D;
    static final int SUN = 0xFFFFD166;
    static final int WARM = 0xFFFFB46B;
    static final int WARM_INK = 0xFFA65D14;
    static final int ACCENT = 0xFF1A8F60;
    static final int ACTION = 0xFF3ECF8E;
    static final int ON_ACTION = 0xFF0F4F33;
    static final int STAGE = 0xFF101A20;
    static final int LIVE = 0xFFE0565B;
    static final int DANGER_SOFT = 0xFFFDECEB;
    static final int DANGER = 0xFFE0565B;
    static final int INK = 0xFF1F2D27;
    static final int MUTED = 0xFF6F8078;
    static final int LINE = 0xFFE2ECE5;
    static final int FEEDBACK = 0x221A8F60;
    /**
     * Radii are in dp and go through d() when a drawable is built.
     */
    static final int CARD_RADIUS = 24, FIELD_RADIUS = 18, CONTROL_RADIUS = 18, ACTION_RADIUS = 28;

    final Activity a;
    private final float density;

    NativeUi(Activity activity) {
        this.a = activity;
        // densityDpi / 160 turns dp into pixels; for example 480 dpi gives 3.0. A non-positive
        // value falls back to 1, so sizes stay in raw pixels instead of collapsing to zero.
        density = activity.getResources().getConfiguration().densityDpi > 0
            ? activity.getResources().getConfiguration().densityDpi / 160f : 1f;
    }
    /**
     * Rounds to the nearest pixel; at density 2.625, d(16) = round(42.0) = 42 and d(1) =
     * round(2.625) = 3.
     */
    int d(int dp) {
        return Math.round(dp * density);
    }

    GradientDrawable surface(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(d(radius)); return d;
    }

    /**
     * The outline is always 1 dp in LINE, whatever the fill color.
     */
    GradientDrawable outlined(int color, int radius) {
        GradientDrawable d = surface(color, radius); d.setStroke(d(1), LINE); return d;
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.VERTICAL); return l;
    }

    LinearLayout row() {
        LinearLayout l = new LinearLayout(a); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l;
    }

    /**
     * Font padding is turned off and 3 dp of extra line spacing is added, so the height of a text
     * block depends on its size and line count rather than on font metrics.
     */
    TextView text(String value, int sp, int color, boolean heavy) {
        TextView t = new TextView(a); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        t.setIncludeFontPadding(false); t.setFontFeatureSettings("kern");
        t.setLineSpacing(d(3), 1f);
        t.setTypeface(NativeFonts.rounded(a, heavy)); return t;
    }

    TextView utilityText(String value, int sp, int color, boolean bold) {
        TextView t = text(value, sp, color, bold);
        t.setTypeface(NativeFonts.utility(bold));
        return t;
    }

    TextView illustrationText(String value, int sp, int color) {
        TextView t = text(value, sp, color, false);
        t.setTypeface(NativeFonts.handwritten(a));
        return t;
    }

    /**
     * The 1-pixel width only keeps the Space valid; its job is the vertical gap in dp.
     */
    void space(LinearLayout parent, int dp) {
        parent.addView(new Space(a), new LinearLayout.LayoutParams(1, d(dp)));
    }

    LinearLayout card(LinearLayout parent) {
        LinearLayout card = column(); card.setPadding(d(16), d(16), d(16), d(16));
        card.setBackground(surface(SURFACE, CARD_RADIUS));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the card fills the width, wraps its content
        // and leaves 16 dp below it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.bottomMargin = d(16);
        parent.addView(card, p); return card;
    }

    /**
     * Replaces any background the view already had. The focus stroke comes from
     * interactiveSurface, chosen from the given color.
     */
    View tappable(View view, int color, int radius) {
        view.setBackground(interactiveSurface(color, radius, FEEDBACK));
        view.setFocusable(true);
        Motion.press(view, 0.975f);
        return view;
    }

    TextView button(String label, boolean primary, Runnable action) {
        TextView b = text(label, 16, primary ? ON_ACTION : ACCENT, true); b.setGravity(Gravity.CENTER);
        b.setMinHeight(d(48));
        b.setPadding(d(16), d(12), d(16), d(12));
        styleButton(b, primary);
        // Wraps the Runnable in a listener that ignores the clicked view, and makes the button
        // focusable so the focused background state can show.
        b.setOnClickListener(v -> action.run()); b.setFocusable(true); Motion.press(b);
        b.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo i) {
                // Reports the class as Button, so accessibility services announce this TextView as
                // a button.
                super.onInitializeAccessibilityNodeInfo(host, i); i.setClassName("android.widget.Button");
            }
        }); return b;
    }

    /**
     * Danger styling depends only on the current label text, so calling this again after a label
     * change re-evaluates it. A label starting with 删除, or equal to one of the three fixed labels,
     * turns red and ignores primary.
     */
    void styleButton(TextView b, boolean primary) {
        String label = b.getText().toString();
        boolean danger = label.startsWith("删除") || label.equals("退出登录") || label.equals("断开连接") || label.equals("停止直播");
        if (danger) {
            b.setTextColor(DANGER);
            // The 退出登录 label gets a ripple with no content layer and only a white mask, so it has
            // no fill until pressed. Other danger labels get a DANGER_SOFT fill, with the ripple
            // limited to that shape.
            b.setBackground(label.equals("退出登录")
                ? new RippleDrawable(ColorStateList.valueOf(0x18E0565B), null, surface(Color.WHITE, ACTION_RADIUS))
                : new RippleDrawable(ColorStateList.valueOf(0x22E0565B), surface(DANGER_SOFT, ACTION_RADIUS), null));
            return;
        }
        b.setTextColor(primary ? ON_ACTION : ACCENT);
        b.setBackground(primary ? primaryBackground(ACTION_RADIUS) : secondaryBackground(ACTION_RADIUS));
    }

    RippleDrawable secondaryBackground(int radius) {
        GradientDrawable focused = outlined(Color.WHITE, radius);
        focused.setStroke(d(2), ACCENT);
        // StateListDrawable uses the first matching state set, so the focused entry must come
        // before the empty set, which matches everything.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], outlined(Color.WHITE, radius));
        // The white surface is only the ripple's mask: it clips the ripple to the rounded shape
        // and is never drawn as fill.
        return new RippleDrawable(ColorStateList.valueOf(FEEDBACK), states, surface(Color.WHITE, radius));
    }

    RippleDrawable primaryBackground(int radius) {
        return interactiveSurface(ACTION, radius, 0x260F4F33);
    }

    /**
     * The focused state gets a 2 dp stroke. Opaque colors darker than luminance 0.2, such as
     * STAGE, get the ACTION stroke; lighter colors and fully transparent ones (alpha 0 fails the
     * first test) get ACCENT.
     */
    RippleDrawable interactiveSurface(int color, int radius, int feedback) {
        GradientDrawable shape = surface(color, radius);
        shape.setStroke(d(2), Color.alpha(color) > 0 && Color.luminance(color) < 0.2f ? ACTION : ACCENT);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, shape);
        states.addState(new int[0], surface(color, radius));
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(feedback), states, surface(Color.WHITE, radius));
        return ripple;
    }

    /**
     * Always adds a full-width button followed by 10 dp of space, so consecutive actions are
     * evenly spaced.
     */
    void action(LinearLayout parent, String label, boolean primary, Runnable async) {
        parent.addView(button(label, primary, async), new LinearLayout.LayoutParams(-1, -2)); space(parent, 10);
    }

    EditText field(LinearLayout parent, String label, String value, boolean multiline) {
        TextView l = text(label, 13, MUTED, false); parent.addView(l); space(parent, 7);
        EditText e = new EditText(a); e.setTextSize(17); e.setTextColor(INK);
        e.setHintTextColor(MUTED); e.setText(value); e.setTypeface(NativeFonts.utility(false));
        e.setBackground(surface(Color.WHITE, FIELD_RADIUS));
        // Each focus change builds a new white background, with a 2 dp ACTION stroke only while
        // focused, so the unfocused look matches the initial one.
        e.setOnFocusChangeListener((v, focused) -> {
            GradientDrawable background = surface(Color.WHITE, FIELD_RADIUS);
            if (focused) background.setStroke(d(2), ACTION);
            e.setBackground(background);
        });
        e.setPadding(d(13), d(12), d(13), d(12));
        e.setMinHeight(d(50));
        // Multi-line fields show at least 5 lines, align text to the top and add the multi-line
        // and sentence-capitalization input flags; single-line fields keep the default input type.
        e.setSingleLine(!multiline);
        if (multiline) {
            e.setMinLines(5);
            e.setGravity(Gravity.TOP);
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        // Disabling state saving stops the framework from restoring old text over the value passed
        // in when the activity is recreated. The generated id lets the label point at the field
        // for accessibility.
        e.setSaveEnabled(false); e.setId(View.generateViewId()); l.setLabelFor(e.getId());
        parent.addView(e, new LinearLayout.LayoutParams(-1, -2)); space(parent, 16); return e;
    }

    void entry(LinearLayout parent, String title, String subtitle, Runnable action) {
        entryWithMore(parent, title, subtitle, action, null);
    }

    void entryWithMore(LinearLayout parent, String title, String subtitle, Runnable action, Consumer<View> more) {
        // A separator is added only when the previous child is an entry row (tagged group-entry).
        // The first entry has none, and any other view between entries drops the line.
        if (parent.getChildCount() > 0 && "group-entry".equals(parent.getChildAt(parent.getChildCount() - 1).getTag())) {
            View separator = new View(a); separator.setBackgroundColor(LINE);
            parent.addView(separator, new LinearLayout.LayoutParams(-1, 1));
        }
        LinearLayout l = row(); l.setTag("group-entry"); l.setPadding(0, d(14), 0, d(14)); l.setMinimumHeight(d(72));
        ImageView icon = new ImageView(a);
        // The icon name comes from matching keywords in the title, so renaming an entry can change
        // its icon.
        icon.setImageDrawable(new StudioIcon(entryIcon(title), ACCENT));
        icon.setPadding(d(9), d(9), d(9), d(9));
        icon.setBackground(surface(SOFTER, 14));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(d(40), d(40));
        iconParams.rightMargin = d(14);
        l.addView(icon, iconParams);
        LinearLayout textColumn = column(); textColumn.addView(text(title, 16, INK, false));
        // A null or empty subtitle adds neither the text nor its 4 dp spacer, so single-line
        // entries stay compact.
        if (subtitle != null && !subtitle.isEmpty()) {
            space(textColumn, 4); textColumn.addView(text(subtitle, 13, MUTED, false));
        }
        // Weight 1 with width 0 lets the text column take all the space left after the icon,
        // chevron and optional more button.
        l.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView chevron = new ImageView(a);
        chevron.setImageDrawable(new StudioIcon("chevron", MUTED));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        l.addView(chevron, new LinearLayout.LayoutParams(d(20), d(20)));
        // The more button is its own 48 dp clickable target inside the clickable row. It passes
        // itself to the consumer, for example as an anchor for a menu.
        if (more != null) {
            TextView moreButton = text("⋯", 25, MUTED, true);
            moreButton.setGravity(Gravity.CENTER);
            moreButton.setMinWidth(d(48));
            moreButton.setMinHeight(d(48));
            moreButton.setContentDescription("更多操作：" + title);
            moreButton.setBackground(interactiveSurface(Color.TRANSPARENT, CONTROL_RADIUS, FEEDBACK));
            moreButton.setOnClickListener(v -> more.accept(moreButton));
            moreButton.setFocusable(true);
            l.addView(moreButton);
        }
        // A transparent fill means the row shows only a ripple and an ACCENT focus stroke.
        l.setBackground(interactiveSurface(Color.TRANSPARENT, CONTROL_RADIUS, FEEDBACK));
        l.setOnClickListener(v -> action.run()); l.setFocusable(true); Motion.press(l, 0.985f);
        parent.addView(l, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * The illustration name goes straight to NativeIllustration. The block is added to the parent
     * before it is filled in, and the animations start as the last step.
     */
    void empty(LinearLayout parent, String illustration, String title, String subtitle) {
        LinearLayout l = column(); parent.addView(l, new LinearLayout.LayoutParams(-1, -2));
        l.setPadding(d(16), d(28), d(16), d(28)); l.setGravity(Gravity.CENTER);
        ImageView art = new ImageView(a);
        art.setImageDrawable(new NativeIllustration(illustration));
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        l.addView(art, new LinearLayout.LayoutParams(d(192), d(144)));
        space(l, 18); TextView t = text(title, 18, INK, true); t.setGravity(Gravity.CENTER);
        l.addView(t); space(l, 10); TextView s = text(subtitle, 14, MUTED, false);
        s.setGravity(Gravity.CENTER); l.addView(s);
        // Art, title and subtitle are animated separately with different arguments, so they do not
        // appear all at once.
        Motion.pop(art, 60); Motion.enter(t, 2); Motion.enter(s, 3);
    }

    /**
     * Draws rows grey placeholder rows, each heightDp tall with a 12 dp gap. Zero rows still adds
     * an empty column to the parent.
     */
    View skeleton(LinearLayout parent, int rows, int heightDp) {
        LinearLayout l = column();
        for (int i = 0; i < rows; i++) {
            LinearLayout r = row(); r.setBackground(surface(SURFACE, CARD_RADIUS));
            r.setPadding(d(16), d(16), d(16), d(16));
            View avatar = new View(a); avatar.setBackground(surface(LINE, 18));
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(d(56), d(56));
            avatarParams.rightMargin = d(14); r.addView(avatar, avatarParams);
            LinearLayout lines = column(); View title = new View(a); title.setBackground(surface(LINE, 6));
            View sub = new View(a); sub.setBackground(surface(LINE, 6));
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(d(140), d(14));
            titleParams.bottomMargin = d(10); lines.addView(title, titleParams);
            lines.addView(sub, new LinearLayout.LayoutParams(d(88), d(12)));
            r.addView(lines, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, d(heightDp));
            p.bottomMargin = d(12); l.addView(r, p);
        }
        parent.addView(l, new LinearLayout.LayoutParams(-1, -2));
        // With motion on, the column fades between 55% and full opacity every 900 ms, reversing
        // forever. With motion off it stays fully opaque.
        if (Motion.enabled()) {
            l.setAlpha(0.55f);
            ObjectAnimator pulse = ObjectAnimator.ofFloat(l, View.ALPHA, 0.55f, 1f);
            pulse.setDuration(900);
            pulse.setRepeatMode(ObjectAnimator.REVERSE);
            pulse.setRepeatCount(ObjectAnimator.INFINITE);
            pulse.setInterpolator(Motion.EASE);
            pulse.start();
            // The animator is stored as the view's tag so callers can reach it; this replaces any
            // earlier tag.
            l.setTag(pulse);
            l.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { }
                // The infinite animation is cancelled only when the view is detached from a
                // window.
                @Override public void onViewDetachedFromWindow(View v) { pulse.cancel(); }
            });
        }
        return l;
    }

    TextView badge(String value, int bg, int fg) {
        TextView b = text(value, 11, fg, true); b.setPadding(d(8), d(3), d(8), d(3));
        b.setBackground(surface(bg, 10)); return b;
    }

    LinearLayout listItem(LinearLayout parent) {
        LinearLayout item = column(); item.setPadding(0, d(14), 0, d(14));
        parent.addView(item, new LinearLayout.LayoutParams(-1, -2)); return item;
    }

    /**
     * Selected filters use ACCENT text, heavy type and a SOFT fill; unselected ones use MUTED,
     * regular and SURFACE. selectFilter reproduces the same mapping.
     */
    TextView filter(String label, boolean selected, Runnable action) {
        TextView t = text(label, 13, selected ? ACCENT : MUTED, selected); t.setGravity(Gravity.CENTER);
        t.setMinHeight(d(40));
        t.setPadding(d(16), d(8), d(16), d(8));
        t.setBackground(interactiveSurface(selected ? SOFT : SURFACE, ACTION_RADIUS, FEEDBACK));
        t.setSelected(selected); t.setFocusable(true);
        t.setOnClickListener(v -> action.run()); Motion.press(t, 0.94f);
        t.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo i) {
                super.onInitializeAccessibilityNodeInfo(host, i);
                i.setClassName("android.widget.RadioButton");
                i.setCheckable(true);
                // Checked state is read from isSelected() each time, so accessibility follows
                // selectFilter without extra calls.
                i.setChecked(host.isSelected());
            }
        }); return t;
    }

    void selectFilter(TextView filter, boolean selected) {
        // The change is measured before setSelected, so the pulse plays only when a filter goes
        // from unselected to selected, not when it is re-selected.
        boolean changed = filter.isSelected() != selected;
        filter.setSelected(selected);
        filter.setTextColor(selected ? ACCENT : MUTED);
        filter.setTypeface(NativeFonts.rounded(a, selected));
        filter.setBackground(interactiveSurface(selected ? SOFT : SURFACE, ACTION_RADIUS, FEEDBACK));
        if (changed && selected) Motion.pulse(filter);
    }

    EditText search(LinearLayout parent, String hint, String value, Runnable action) {
        LinearLayout row = row(); row.setPadding(d(14), 0, d(12), 0);
        row.setBackground(surface(SURFACE, ACTION_RADIUS));
        ImageView icon = new ImageView(a);
        icon.setImageDrawable(new StudioIcon("search", MUTED));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(d(22), d(22)));
        EditText e = new EditText(a);
        e.setTypeface(NativeFonts.utility(false));
        e.setText(value);
        e.setHint(hint);
        e.setContentDescription(hint);
        e.setTextSize(16); e.setTextColor(INK); e.setHintTextColor(MUTED); e.setSingleLine();
        // The EditText is transparent; the row behind it carries the visible background and
        // changes it on focus.
        e.setBackgroundColor(Color.TRANSPARENT);
        e.setOnFocusChangeListener((v, focused) -> {
            GradientDrawable background = surface(focused ? Color.WHITE : SURFACE, ACTION_RADIUS);
            if (focused) background.setStroke(d(2), ACTION);
            row.setBackground(background);
        });
        e.setPadding(d(10), d(10), 0, d(10)); e.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(e, new LinearLayout.LayoutParams(0, d(50), 1));
        e.setOnEditorActionListener((v, id, event) -> {
            // Hardware Enter counts only on key release, so one press runs the search once; the
            // search IME action runs it directly.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP;
            if (id == EditorInfo.IME_ACTION_SEARCH || enter) {
                // Returning true consumes the event, which stops the default editor handling for
                // that key.
                action.run(); return true;
            }
            return false;
        });
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2)); return e;
    }

    /**
     * The grab bar is 40×5 dp, centered in a 28 dp full-width touch area inserted as the parent's
     * first child.
     */
    View sheetHandle(LinearLayout parent) {
        FrameLayout touchTarget = new FrameLayout(a);
        View handle = new View(a);
        handle.setBackground(surface(LINE, 3));
        FrameLayout.LayoutParams handleParams = new FrameLayout.LayoutParams(d(40), d(5), Gravity.CENTER);
        touchTarget.addView(handle, handleParams);
        touchTarget.setContentDescription("下拉关闭");
        LinearLayout.LayoutParams targetParams = new LinearLayout.LayoutParams(-1, d(28));
        // The negative top margin pulls the area 10 dp upward, into the parent's top padding.
        targetParams.topMargin = -d(10);
        targetParams.bottomMargin = d(4);
        parent.addView(touchTarget, 0, targetParams);
        return touchTarget;
    }

    void snack(FrameLayout parent, String message, boolean success) {
        LinearLayout l = row(); l.setPadding(d(16), d(12), d(18), d(12));
        // Elevation raises the bar above its FrameLayout siblings, so the snack draws over the
        // content.
        l.setBackground(surface(INK, 28)); l.setElevation(d(6));
        if (success) {
            ImageView check = new ImageView(a);
            check.setImageDrawable(new StudioIcon("check", ACTION));
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(d(20), d(20));
            checkParams.rightMargin = d(8);
            l.addView(check, checkParams);
            Motion.pop(check, 120);
        }
        // At most two lines, so long messages cannot grow the bar without limit.
        TextView t = text(message, 14, Color.WHITE, true); t.setMaxLines(2); l.addView(t);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        p.bottomMargin = d(24); p.leftMargin = d(24); p.rightMargin = d(24); parent.addView(l, p);
        l.announceForAccessibility(message);
        Runnable remove = () -> {
            // A snack that was already removed makes later removal calls do nothing, so a tap and
            // the timer can both fire safely.
            if (l.getParent() == null) return;
            // With motion off the view is removed at once. Otherwise it fades and slides down 12
            // dp over 220 ms and is removed when the animation ends.
            if (!Motion.enabled()) { parent.removeView(l); return; }
            l.animate().alpha(0f).translationY(d(12)).setDuration(220)
                .setInterpolator(Motion.LEAVE).withEndAction(() -> parent.removeView(l)).start();
        };
        if (Motion.enabled()) {
            // The entrance starts 24 dp low and transparent, then rises and fades in over 320 ms.
            l.setAlpha(0f); l.setTranslationY(d(24));
            l.animate().alpha(1f).translationY(0f).setDuration(320)
                .setInterpolator(Motion.EMPHASIZED).start();
        }
        l.setOnClickListener(v -> remove.run());
        // Messages longer than 14 characters stay 2600 ms, shorter ones 1900 ms; for example a
        // 10-character message is dismissed after 1.9 s unless tapped first.
        l.postDelayed(remove, message.length() > 14 ? 2600L : 1900L);
    }

    /**
     * The first matching keyword group wins, so a title containing both 账号 and 密码 gets person, not
     * lock. Titles with no match get settings.
     */
    private String entryIcon(String title) {
        if (title.contains("套餐") || title.contains("积分") || title.contains("订单")) return "wallet";
        if (title.contains("声音") || title.contains("音量")) return "voice";
        if (title.contains("互动") || title.contains("评论") || title.contains("问答")) return "chat";
        if (title.contains("账号") || title.contains("昵称") || title.contains("团队")) return "person";
        if (title.contains("连接") || title.contains("平台")) return "connect";
        if (title.contains("密码") || title.contains("安全")) return "lock";
        if (title.contains("帮助") || title.contains("关于")) return "info";
        if (title.contains("素材") || title.contains("图层") || title.contains("画布")) return "layers";
        if (title.contains("商品")) return "product";
        if (title.contains("文案") || title.contains("口播")) return "write";
        return "settings";
    }
}
