/*
 * Edits a template in a dialog without touching the caller's scene until the user applies it. The
 * working template comes from a parsed copy of the scene after syncing edits, or else from the
 * product. Each theme, color or text control changes that template and calls render. render builds
 * a candidate from a fresh copy of the scene, previews it, and enables Apply only when the
 * candidate builds. Apply checks the ownership supplier and the host, then passes the candidate's
 * template to the consumer.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Editor dialog for the standard commerce template. */
final class NativeCommerceTemplateDialog {
    /**
     * A null view from create leaves the preview frame empty.
     */
    interface Preview {
        View create(JSONObject scene);
    }

    private final Activity host;
    private final NativeUi ui;
    private final JSONObject scene;
    private final JSONObject template;
    private final String ratio;
    /**
     * When this returns false, Apply does nothing.
     */
    private final BooleanSupplier current;
    private final Preview preview;
    private final Consumer<JSONObject> selected;
    private final Runnable atmosphere;
    private final IntUnaryOperator automaticColor;
    /**
     * Indexes match NativeCommerceTemplate.SLOT_KEYS and the labels and limits in open; field 0
     * sits in the main content, the rest in the collapsible section.
     */
    private final EditText[] fields = new EditText[7];
    private final TextView[] styles = new TextView[6];
    private LinearLayout advanced;
    private FrameLayout frame;
    private TextView status;
    private TextView apply;
    private AlertDialog dialog;
    private boolean painting;

    private NativeCommerceTemplateDialog(
            Activity activity,
            NativeUi helper,
            JSONObject currentScene,
            JSONObject product,
            String aspectRatio,
            BooleanSupplier ownershipCheck,
            Preview renderer,
            IntUnaryOperator colorFor,
            Consumer<JSONObject> apply,
            Runnable generateAtmosphere) throws JSONException {
        host = activity;
        ui = helper;
        scene = currentScene;
        ratio = aspectRatio;
        current = ownershipCheck;
        preview = renderer;
        selected = apply;
        atmosphere = generateAtmosphere;
        automaticColor = colorFor;
        // Reparsing through toString keeps syncEdits, and every later edit, off the caller's
        // scene.
        JSONObject copy = new JSONObject(currentScene.toString());
        NativeCommerceTemplate.syncEdits(copy);
        // A scene that already carries a template keeps its own synced template; otherwise the
        // product's template is the starting point.
        JSONObject source = NativeCommerceTemplate.isTemplate(copy)
                ? copy.optJSONObject("template")
                : product.optJSONObject("template");
        if (source == null) {
            throw new JSONException("Missing template");
        }
        template = new JSONObject(source.toString());
    }

    /**
     * A JSONException thrown while building or opening is reported with a toast, and no dialog
     * appears.
     */
    static void show(
            Activity activity,
            NativeUi helper,
            JSONObject currentScene,
            JSONObject product,
            String aspectRatio,
            BooleanSupplier ownershipCheck,
            Preview renderer,
            IntUnaryOperator colorFor,
            Consumer<JSONObject> apply,
            Runnable generateAtmosphere) {
        try {
            new NativeCommerceTemplateDialog(activity, helper, currentScene, product, aspectRatio,
                    ownershipCheck, renderer, colorFor, apply, generateAtmosphere).open();
        } catch (JSONException error) {
            Toast.makeText(activity, "模板资料未就绪，请重新打开画布", Toast.LENGTH_LONG).show();
        }
    }

    private void open() throws JSONException {
        LinearLayout root = ui.column();
        root.setPadding(ui.d(18), ui.d(16), ui.d(18), ui.d(16));
        LinearLayout titleRow = ui.row();
        titleRow.addView(ui.text("标准带货模板", 21, 0xff1f2d27, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(ui.button("关闭", false, () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(ui.d(66), ui.d(44)));
        root.addView(titleRow);
        root.addView(ui.text("免费套用，商品和文字可继续单独修改", 12, 0xff6f8078, false));
        ui.space(root, 8);

        // 80% of screen height minus 170dp, at least 260dp; e.g. 2000px at density 2.5 gives 1600
        // - 425 = 1175px.
        int maxHeight = Math.max(ui.d(260), Math.round(
                host.getResources().getDisplayMetrics().heightPixels * .80f) - ui.d(170));
        ScrollView scroll = new ScrollView(host) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Caps the scroll height at maxHeight with AT_MOST, so short content stays short
                // and long content scrolls.
                int height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED
                        ? maxHeight
                        : Math.min(maxHeight, View.MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                        height, View.MeasureSpec.AT_MOST));
            }
        };
        LinearLayout content = ui.column();
        scroll.addView(content);
        root.addView(scroll);

        frame = new FrameLayout(host);
        frame.setBackground(ui.surface(0xfff2f7f3, 12));
        // The preview is shorter for 16:9 (190dp) than for other ratios (270dp).
        content.addView(frame, new LinearLayout.LayoutParams(-1, ui.d("16:9".equals(ratio) ? 190 : 270)));
        ui.space(content, 10);

        LinearLayout row = null;
        // Six theme buttons in two rows of three; a new row starts at indexes 0 and 3, and only
        // later buttons in a row get a left margin.
        for (int index = 0; index < 6; index++) {
            if (index % 3 == 0) {
                row = ui.row();
                content.addView(row);
                ui.space(content, 6);
            }
            final int styleIndex = index;
            styles[index] = ui.button(NativeCommerceTheme.NAMES[index], false, () -> {
                try {
                    template.put("theme", NativeCommerceTheme.KEYS[styleIndex]);
                    // Switching theme resets the primary color to the theme default only while
                    // autoColor is on, so a picked swatch survives theme changes.
                    if (template.optBoolean("autoColor", true)) {
                        template.put("primaryColor",
                                NativeCommerceTheme.hex(NativeCommerceTheme.DEFAULTS[styleIndex]));
                    }
                    render();
                } catch (JSONException ignored) { }
            });
            styles[index].setTextSize(12);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    0, ui.d(40), 1);
            if (index % 3 > 0) {
                layout.leftMargin = ui.d(6);
            }
            row.addView(styles[index], layout);
        }

        LinearLayout colors = ui.row();
        TextView automatic = ui.button("自动", false, () -> {
            try {
                // candidate recolors from automaticColor once this flag is set.
                template.put("autoColor", true);
                render();
            } catch (JSONException ignored) { }
        });
        automatic.setTextSize(12);
        colors.addView(automatic, new LinearLayout.LayoutParams(ui.d(48), ui.d(36)));
        for (int swatch : NativeCommerceTheme.SWATCHES) {
            TextView dot = ui.text("●", 21, swatch, true);
            dot.setGravity(Gravity.CENTER);
            dot.setContentDescription("模板主色 " + NativeCommerceTheme.hex(swatch));
            dot.setOnClickListener(view -> {
                try {
                    // Picking a swatch turns autoColor off, so later theme changes keep this
                    // color.
                    template.put("primaryColor", NativeCommerceTheme.hex(swatch))
                            .put("autoColor", false);
                    render();
                } catch (JSONException ignored) { }
            });
            colors.addView(dot, new LinearLayout.LayoutParams(0, ui.d(36), 1));
        }
        content.addView(colors);

        String[] labels = {
                "商品标题", "商品标签 · 用 · 分隔，最多3个", "核心卖点",
                "展示标题", "资质说明 · 请确保有凭证", "商品角标", "底部横幅"
        };
        // Character limits, parallel to labels, applied as LengthFilters.
        int[] limits = {40, 22, 18, 40, 24, 5, 14};
        advanced = ui.column();
        for (int index = 0; index < fields.length; index++) {
            JSONObject slot = slot(NativeCommerceTemplate.SLOT_KEYS[index]);
            String value = slot == null ? "" : slot.optString("text");
            LinearLayout group = index == 0 ? content : advanced;
            fields[index] = ui.field(group, labels[index], value, false);
            fields[index].setTextSize(14);
            fields[index].setHint(index == 4 ? "有已确认凭证时填写" : index == 0 ? "使用商品名称" : "没有资料可留空");
            fields[index].setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(limits[index])});
            int slotIndex = index;
            fields[index].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                    if (painting) {
                        return;
                    }
                    try {
                        // Stores trimmed text, hides the slot when it becomes empty, and marks it
                        // manual. If the slot is absent, only the template is marked manual.
                        JSONObject target = slot(NativeCommerceTemplate.SLOT_KEYS[slotIndex]);
                        if (target != null) {
                            target.put("text", text.toString().trim())
                                    .put("visible", !text.toString().trim().isEmpty())
                                    .put("manual", true);
                        }
                        template.put("manual", true);
                        render();
                    } catch (JSONException ignored) { }
                }
                @Override public void afterTextChanged(Editable editable) { }
            });
        }
        TextView more = ui.button("编辑更多文案 ▾", false, () ->
                advanced.setVisibility(advanced.getVisibility() == View.GONE ? View.VISIBLE : View.GONE));
        more.setTextSize(13);
        content.addView(more);
        advanced.setVisibility(View.GONE);
        content.addView(advanced);
        content.addView(ui.text("资料不足的文字自动隐藏；换风格保留你修改过的文案", 12, 0xff6f8078, false));
        ui.space(content, 8);
        // Closes the dialog before starting the atmosphere action.
        TextView generate = ui.button("生成 AI 氛围背景 · 积分", false, () -> {
            dialog.dismiss();
            atmosphere.run();
        });
        generate.setTextSize(13);
        content.addView(generate);
        status = ui.text("", 12, 0xff6f8078, false);
        status.setMinHeight(ui.d(24));
        root.addView(status);
        root.addView(apply = ui.button("应用到画布 · 免费", true, () -> {
            // Does nothing unless the ownership check passes and the host is still running.
            if (!current.getAsBoolean() || host.isFinishing()) {
                return;
            }
            try {
                // On failure the message goes to the status line and the dialog stays open.
                JSONObject next = candidate();
                selected.accept(next.getJSONObject("template"));
                dialog.dismiss();
            } catch (JSONException | IllegalArgumentException error) {
                status.setText(error.getMessage());
            }
        }));
        // The window is sized after show: width is screen width minus 32dp, capped at 440dp, and
        // the window resizes for the soft keyboard.
        dialog = new AlertDialog.Builder(host).setView(root).create();
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(0xffffffff, 26));
            dialog.getWindow().setLayout(Math.min(
                    host.getResources().getDisplayMetrics().widthPixels - ui.d(32),
                    ui.d(440)), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // render skips while frame or apply is unset, so this is the first full preview.
        render();
    }

    /**
     * Returns the first slot whose key matches, or null when none matches or no slots array
     * exists.
     */
    private JSONObject slot(String key) {
        JSONArray slots = template.optJSONArray("slots");
        if (slots != null) {
            for (int index = 0; index < slots.length(); index++) {
                JSONObject slot = slots.optJSONObject(index);
                if (slot != null && key.equals(slot.optString("key"))) {
                    return slot;
                }
            }
        }
        return null;
    }

    private JSONObject candidate() throws JSONException {
        // A fresh copy for every candidate keeps repeated previews from building on each other.
        JSONObject next = new JSONObject(scene.toString());
        NativeCommerceTemplate.apply(next, template, ratio);
        // The automatic color is chosen from the theme index and applied after the template, and
        // the flag is set again on the result.
        if (template.optBoolean("autoColor", true)) {
            NativeCommerceTemplate.recolor(next, automaticColor.applyAsInt(
                    NativeCommerceTemplate.themeIndex(template.optString("theme"))));
            next.getJSONObject("template").put("autoColor", true);
        }
        return next;
    }

    private void render() {
        if (frame == null || apply == null) {
            return;
        }
        try {
            // Building the candidate first means a failure keeps the old preview instead of
            // clearing it.
            JSONObject next = candidate();
            View child = preview.create(next);
            frame.removeAllViews();
            if (child != null) {
                frame.addView(child, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
            }
            // The active theme button gets the highlighted background and the others the plain
            // one.
            int active = NativeCommerceTemplate.themeIndex(template.optString("theme"));
            for (int index = 0; index < styles.length; index++) {
                styles[index].setBackground(ui.interactiveSurface(
                        index == active ? 0xffdff7ea : 0xfff2f7f3, 14, 0x221a8f60));
            }
            status.setText("预览不扣积分 · 应用后自动保存画布");
            apply.setEnabled(true);
        } catch (JSONException | IllegalArgumentException error) {
            status.setText(error.getMessage());
            // Apply stays disabled until a later edit produces a valid candidate.
            apply.setEnabled(false);
        }
    }
}
