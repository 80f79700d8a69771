package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialogs and sheets that edit one scene layer's JSON in place. Every committed edit calls
 * changed, and visual edits also redraw the board.
 */
final class NativeSceneEditor {
    private final Activity activity;
    private final NativeUi ui;
    private final NativeSceneBoard board;
    private final JSONObject layout;
    private final JSONArray layers;
    private final Runnable changed;
    private final TextView selectedTitle;
    private final AssetActions assets;

    /**
     * A tappable sheet item. The active state uses the green text and surface colours used across
     * this editor.
     */
    private TextView sheetAction(String label, boolean active, Runnable action) {
        TextView item = ui.text(label, 13, active ? 0xff1a8f60 : 0xff1f2d27, true);
        item.setGravity(Gravity.CENTER);
        item.setMinHeight(ui.d(40));
        item.setPadding(ui.d(8), ui.d(6), ui.d(8), ui.d(6));
        item.setBackground(ui.interactiveSurface(active ? 0xffdff7ea : 0xfff2f7f3, 14,
                0x221a8f60));
        item.setOnClickListener(v -> action.run());
        item.setFocusable(true);
        item.setContentDescription(label);
        return item;
    }

    private void renameLayer(JSONObject layer) {
        EditText input = new EditText(activity);
        input.setTypeface(NativeFonts.utility(false));
        input.setSingleLine(true);
        input.setText(layer.optString("label"));
        new AlertDialog.Builder(activity).setTitle("图层名称").setView(input)
                .setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
                    String value = input.getText().toString().trim();
                    // A blank or whitespace-only name is ignored and the old label kept. Saved
                    // names are trimmed.
                    if (value.isEmpty()) {
                        return;
                    }
                    try {
                        layer.put("label", value);
                    } catch (JSONException ignored) {
                    }
                    selectedTitle.setText(value);
                    refreshLayerOverlay();
                    changed.run();
                }).show();
    }

    private void resetLayer(int position, JSONObject layer) {
        try {
            JSONObject base = NativeSceneModel.layer(layer.optString("type"),
                    layer.optString("label"));
            // Only geometry, opacity and rotation are restored, taken from a fresh default layer
            // of the same type and label. Properties and label stay as they are.
            for (String key : new String[]{"x", "y", "width", "height", "opacity",
                    "rotation"}) {
                layer.put(key, base.opt(key));
            }
            board.select(position);
            changed.run();
        } catch (JSONException ignored) {
        }
    }

    private void move(int from, int to) {
        // Nothing happens unless the model reports a move. The selection then follows the layer to
        // its new index.
        if (NativeSceneModel.move(layers, from, to)) {
            board.select(to);
            board.invalidate();
            changed.run();
        }
    }

    private void nudge(JSONObject layer, double dx, double dy) {
        try {
            // A false result means the layer is already at the edge of its movable range. Nothing
            // is saved and only a toast is shown.
            if (NativeSceneModel.nudge(layer, dx, dy)) {
                board.invalidate();
                changed.run();
            } else {
                Toast.makeText(activity, "已到可移动范围边缘", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Text and logo layers use the dedicated text sheet. Other types are routed by type and by
     * material role.
     */
    private void editLayer(JSONObject layer) {
        if ("text".equals(layer.optString("type"))
                || "logo".equals(layer.optString("type"))) {
            editTextLayer(layer);
            return;
        }
        LinearLayout panel = ui.column();
        panel.setPadding(ui.d(20), ui.d(8), ui.d(20), 0);
        JSONObject props = NativeApi.object(layer.opt("properties"));
        String type = layer.optString("type");
        String role = NativeTemplateDraft.materialRole(layout, layer);
        // This check must stay ahead of the role checks below. Otherwise a commerce product layer
        // whose material role is presenter or product would open the avatar or product chooser
        // instead of its images.
        if ("product".equals(type) && "commerce_product".equals(props.optString("role"))) {
            showProductImages(layer);
            return;
        }
        if ("presenter".equals(role)) {
            assets.chooseAvatar();
            return;
        }
        if ("product".equals(role)) {
            assets.chooseTemplateProducts();
            return;
        }
        if ("camera".equals(type)) {
            showCameraSettings(layer);
            return;
        }
        if ("avatar".equals(type)) {
            LinearLayout chromaPanel = ui.column();
            chromaPanel.setPadding(ui.d(18), ui.d(8), ui.d(18), ui.d(8));
            Switch keying = new Switch(activity);
            keying.setText("滤色去背景");
            keying.setChecked(props.optBoolean("removeGreen", false));
            chromaPanel.addView(keying);
            ui.space(chromaPanel, 12);
            TextView advice = ui.text("默认绿色；不同光线下可智能识别或手动微调。", 12,
                    0xff6f8078, false);
            chromaPanel.addView(advice);
            ui.space(chromaPanel, 10);
            String[] names = {"绿色", "深绿", "蓝色", "黑色"};
            String[] colors = {"#00FF00", "#008C42", "#005BFF", "#000000"};
            String[] modes = {"green", "green", "blue", "black"};
            // One-element arrays let the click handlers change these values. Defaults are green
            // keying at #00FF00.
            final String[] selectedColor = {props.optString("chromaColor", "#00FF00")};
            final String[] selectedMode = {props.optString("chromaMode", "green")};
            // Stored tolerance is clamped to the SeekBar range 0..100, defaulting to 50.
            final int[] initialTolerance = new int[]{Math.max(0, Math.min(100,
                    props.optInt("chromaTolerance", 50)))};
            LinearLayout colorRow = ui.row();
            TextView[] swatches = new TextView[names.length];
            Runnable[] refresh = new Runnable[1];
            refresh[0] = () -> {
                for (int index = 0; index < swatches.length; index++) {
                    // A swatch is highlighted only when both mode and colour match. The two green
                    // swatches share a mode, so only the colour tells them apart. A detected
                    // colour outside the list highlights none.
                    boolean active = modes[index].equals(selectedMode[0])
                            && colors[index].equalsIgnoreCase(selectedColor[0]);
                    swatches[index].setBackground(ui.interactiveSurface(
                            active ? 0xffdff7ea : 0xffffffff, 16, 0x221a8f60));
                    swatches[index].setTextColor(active ? 0xff1a8f60 : 0xff1f2d27);
                }
            };
            // Status messages reuse the advice line, replacing the default hint rather than adding
            // a new line.
            TextView status = advice;
            for (int index = 0; index < names.length; index++) {
                int choice = index;
                swatches[index] = ui.text(names[index], 13, 0xff1f2d27, true);
                swatches[index].setGravity(Gravity.CENTER);
                swatches[index].setMinHeight(ui.d(42));
                swatches[index].setOnClickListener(view -> {
                    selectedColor[0] = colors[choice];
                    selectedMode[0] = modes[choice];
                    // Picking a colour switches keying on, since choosing one implies removing
                    // that background.
                    keying.setChecked(true);
                    status.setText("已选择" + names[choice] + "，可调整容差改善边缘。 ");
                    refresh[0].run();
                });
                if (index > 0) {
                    gap(colorRow, 6);
                }
                colorRow.addView(swatches[index], new LinearLayout.LayoutParams(0,
                        ui.d(42), 1));
            }
            chromaPanel.addView(colorRow);
            refresh[0].run();
            ui.space(chromaPanel, 10);
            SeekBar tolerance = new SeekBar(activity);
            tolerance.setMax(100);
            tolerance.setProgress(initialTolerance[0]);
            LinearLayout toleranceRow = ui.row();
            toleranceRow.setGravity(Gravity.CENTER_VERTICAL);
            toleranceRow.addView(ui.text("容差", 13, 0xff1f2d27, true));
            toleranceRow.addView(tolerance, new LinearLayout.LayoutParams(0,
                    ui.d(42), 1));
            TextView toleranceLabel = ui.text(initialTolerance[0] + "%", 13,
                    0xff1f2d27, true);
            toleranceRow.addView(toleranceLabel);
            tolerance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value,
                                              boolean fromUser) {
                    toleranceLabel.setText(value + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            chromaPanel.addView(toleranceRow);
            ui.space(chromaPanel, 8);
            chromaPanel.addView(sheetAction("智能识别背景色", false, () -> {
                NativeChromaKey.Detection detection = board.detectAvatarBackground();
                // When detection fails, the current mode, colour and tolerance are left unchanged.
                if (!detection.found()) {
                    status.setText("暂时无法可靠识别，请选颜色并手动调整容差。");
                    return;
                }
                selectedMode[0] = detection.mode;
                // The colour is written as uppercase #RRGGBB with US formatting, so the digits
                // never depend on the device locale. For example, 0x00FF00 becomes "#00FF00".
                selectedColor[0] = String.format(Locale.US, "#%06X",
                        detection.color);
                // Setting progress updates the percentage label through the listener below.
                tolerance.setProgress(detection.tolerance);
                keying.setChecked(true);
                String label = "black".equals(detection.mode) ? "黑色" : "blue".equals(
                        detection.mode) ? "蓝色" : "绿色";
                status.setText("已识别" + label + "背景（置信度 " + detection.confidence
                        + "%），可继续微调容差。");
                refresh[0].run();
            }));
            ui.space(chromaPanel, 8);
            TextView note = ui.text("黑幕可能与头发、深色衣服接近；容差过高会误抠人物。",
                    12, 0xff6f8078, false);
            chromaPanel.addView(note);
            new AlertDialog.Builder(activity).setTitle("数字人 · 滤色")
                    .setView(chromaPanel).setNegativeButton("取消", null)
                    .setPositiveButton("保存", (d, w) -> {
                        try {
                            // Nothing is written until "保存". Cancel discards swatch, detection and
                            // tolerance changes. chromaConfigured is set on every save, even with
                            // keying switched off.
                            props.put("removeGreen", keying.isChecked())
                                    .put("chromaMode", selectedMode[0])
                                    .put("chromaColor", selectedColor[0])
                                    .put("chromaTolerance", tolerance.getProgress())
                                    .put("chromaConfigured", true);
                            layer.put("properties", props);
                            board.invalidate();
                            changed.run();
                        } catch (JSONException ignored) {
                        }
                    }).show();
            return;
        }
        if ("image".equals(type) || "video".equals(type)) {
            Runnable replace = () -> assets.chooseMedia(type, chosen -> {
                try {
                    // The previous material is cleared before the new asset id and name are
                    // applied, so the layer carries only the chosen asset.
                    NativeTemplateDraft.clearMaterial(layer);
                    props.put("assetId", chosen.optString("id"));
                    layer.put("label", chosen.optString("name"));
                    layer.put("properties", props);
                    selectedTitle.setText(chosen.optString("name"));
                    loadAssetPoster(chosen);
                    changed.run();
                } catch (JSONException ignored) {
                }
            });
            // Images have no playback settings, so the picker opens directly. Videos get a
            // settings dialog with a replace action.
            if ("image".equals(type)) {
                replace.run();
                return;
            }
            LinearLayout videoPanel = ui.column();
            videoPanel.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
            Switch loop = new Switch(activity);
            Switch audio = new Switch(activity);
            loop.setText("播完自动循环");
            loop.setChecked(props.optBoolean("loop", true));
            audio.setText("播放视频原音");
            // The stored flag is "muted", the inverse of the audio switch. The default, muted
            // true, shows audio off. Loop defaults to on.
            audio.setChecked(!props.optBoolean("muted", true));
            videoPanel.addView(loop);
            videoPanel.addView(audio);
            ui.action(videoPanel, "更换视频素材", false, replace);
            new AlertDialog.Builder(activity).setTitle("视频播放设置").setView(videoPanel)
                    .setNegativeButton("取消", null).setPositiveButton("保存", (d, w) -> {
                        try {
                            props.put("loop", loop.isChecked());
                            props.put("muted", !audio.isChecked());
                            layer.put("properties", props);
                            changed.run();
                        } catch (JSONException ignored) {
                        }
                    }).show();
            return;
        }
        String currentText;
        EditText textInput = null;
        if ("text".equals(type) || "logo".equals(type)) {
            currentText = props.optString("text");
            textInput = ui.field(panel, "显示文字", currentText, true);
        } else {
            panel.addView(ui.text("开播时显示实时内容；你可以调整这个图层的位置和大小。", 14,
                    0xff6f8078, false));
        }
        EditText finalInput = textInput;
        new AlertDialog.Builder(activity).setTitle(layer.optString("label")).setView(panel)
                .setNegativeButton("取消", null).setPositiveButton("完成", (d, w) -> {
                    if (finalInput != null) {
                        try {
                            props.put("text", finalInput.getText().toString());
                            layer.put("properties", props);
                        } catch (JSONException ignored) {
                        }
                    }
                    board.invalidate();
                    changed.run();
                }).show();
    }

    private void editTextLayer(JSONObject layer) {
        JSONObject working;
        try {
            // Edits go to a parsed copy of the layer, so closing the sheet without "完成" leaves the
            // layer untouched. The layer only receives the new properties at the commit below.
            working = new JSONObject(layer.toString());
        } catch (JSONException ignored) {
            return;
        }
        JSONObject props = NativeApi.object(working.opt("properties"));
        try {
            // The base width is recorded only the first time, from the current width (84 if
            // unset). Later edits keep that first value even after the layer is resized.
            if (!props.has("textBaseWidth")) {
                props.put("textBaseWidth", layer.optDouble("width", 84));
            }
            working.put("properties", props);
        } catch (JSONException ignored) {
        }
        LinearLayout panel = sheetContent("编辑文字", "透明底不遮挡画面 · 拖动位置，双指缩放");
        NativeTextOverlay preview = new NativeTextOverlay(activity, working,
                ui.d(320));
        FrameLayout previewFrame = new FrameLayout(activity);
        previewFrame.setBackground(ui.surface(0xffdff7ea, 18));
        previewFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        panel.addView(previewFrame, new LinearLayout.LayoutParams(-1, ui.d(60)));
        ui.space(panel, 10);
        EditText input = ui.field(panel, "显示文字", props.optString("text"), true);
        input.setMinLines(2);
        input.setMaxLines(4);
        input.setHint("输入你想展示的内容");
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                "commerce_text".equals(props.optString("role")) ? 160 : 2048)});
        String[] labels = {"透明文字", "轻底条", "价格强调"};
        String[] values = {"plain", "strip", "price"};
        TextView[] presets = new TextView[3];
        TextView size = ui.text("", 16, 0xff1f2d27, true);
        String[] palette = {"#FFFFFF", "#1E2729", "#FFE3A3", "#ED735F"};
        String[] colorLabels = {"白色", "深色", "暖黄", "珊瑚"};
        TextView[] colors = new TextView[4];
        // This is a no-op placeholder held in an array cell. The button lambdas are created before
        // the real refresher exists and read sync[0] when clicked. It is replaced before the first
        // run at the end of the method.
        Runnable[] sync = {() -> {
        }};
        LinearLayout presetRow = ui.row();
        for (int index = 0; index < 3; index++) {
            int item = index;
            presets[index] = ui.button(labels[index], false, () -> {
                try {
                    NativeTextStyle.preset(props, values[item]);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            });
            presets[index].setTextSize(13);
            if (index > 0) {
                gap(presetRow, 6);
            }
            presetRow.addView(presets[index], new LinearLayout.LayoutParams(0,
                    ui.d(44), 1));
        }
        panel.addView(presetRow);
        ui.space(panel, 12);
        LinearLayout sizeRow = ui.row();
        sizeRow.setGravity(Gravity.CENTER_VERTICAL);
        sizeRow.addView(ui.text("字号", 14, 0xff1f2d27, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        sizeRow.addView(ui.button("－", false, () -> {
            try {
                NativeTextStyle style = new NativeTextStyle(props);
                // Font size moves in steps of 2 and never goes below 14.
                props.put("fontSize", Math.max(14, style.fontSize - 2));
            } catch (JSONException ignored) {
            }
            sync[0].run();
        }), new LinearLayout.LayoutParams(ui.d(44), ui.d(42)));
        size.setGravity(Gravity.CENTER);
        sizeRow.addView(size, new LinearLayout.LayoutParams(ui.d(50), -2));
        sizeRow.addView(ui.button("＋", false, () -> {
            try {
                NativeTextStyle style = new NativeTextStyle(props);
                // Font size never goes above 64.
                props.put("fontSize", Math.min(64, style.fontSize + 2));
            } catch (JSONException ignored) {
            }
            sync[0].run();
        }), new LinearLayout.LayoutParams(ui.d(44), ui.d(42)));
        panel.addView(sizeRow);
        ui.space(panel, 10);
        LinearLayout swatches = ui.row();
        for (int index = 0; index < 4; index++) {
            int item = index;
            colors[index] = ui.button(colorLabels[index], false, () -> {
                try {
                    props.put("textColor", palette[item]);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            });
            colors[index].setTextSize(13);
            if (index > 0) {
                gap(swatches, 6);
            }
            swatches.addView(colors[index], new LinearLayout.LayoutParams(0,
                    ui.d(42), 1));
        }
        panel.addView(swatches);
        ui.space(panel, 8);
        LinearLayout backdrop = ui.column();
        backdrop.setVisibility(View.GONE);
        TextView opacityLabel = ui.text("", 13, 0xff6f8078, false);
        backdrop.addView(opacityLabel);
        SeekBar opacity = new SeekBar(activity);
        // Backdrop opacity ranges 0..80. 0 means a transparent backdrop.
        opacity.setMax(80);
        backdrop.addView(opacity, new LinearLayout.LayoutParams(-1, ui.d(36)));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                // sync sets the progress itself. Reacting to those non-user changes would write
                // the value back and call sync again from inside sync.
                if (!user) {
                    return;
                }
                try {
                    props.put("backgroundOpacity", value);
                } catch (JSONException ignored) {
                }
                sync[0].run();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ui.action(panel, "底板透明设置", false, () ->
                backdrop.setVisibility(backdrop.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE));
        panel.addView(backdrop);
        sync[0] = () -> {
            NativeTextStyle style = new NativeTextStyle(props);
            for (int index = 0; index < presets.length; index++) {
                boolean selected = values[index].equals(style.preset);
                presets[index].setBackground(ui.interactiveSurface(selected
                        ? 0xffdff7ea : 0xfff2f7f3, 18, 0x221a8f60));
                presets[index].setTextColor(selected ? 0xff1a8f60 : 0xff1f2d27);
                presets[index].setSelected(selected);
            }
            for (int index = 0; index < colors.length; index++) {
                boolean selected = NativeTextStyle.parseColor(palette[index], 0)
                        == style.color;
                // A colour is marked by comparing parsed values, so case differences in the stored
                // hex still match.
                colors[index].setText((selected ? "✓ " : "") + colorLabels[index]);
            }
            size.setText(String.valueOf(Math.round(style.fontSize)));
            opacityLabel.setText("底板不透明度 " + style.backgroundOpacity + "% · 0% 为透明底");
            opacity.setProgress(style.backgroundOpacity);
            preview.invalidate();
        };
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The text is copied into props on every keystroke so the preview follows
                    // typing. The commit reads the field again anyway.
                    props.put("text", s.toString());
                } catch (JSONException ignored) {
                }
                preview.invalidate();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        panel.addView(ui.button("完成", true, () -> {
            try {
                props.put("text", input.getText().toString());
                layer.put("properties", props);
                // Runs only on commit, after the new properties are attached to the layer.
                markAiLabelEdited(layer);
                // Height is recomputed only once the board has been measured. Example: a board
                // 1000 wide and 600 high with width 84 gives pixelWidth 840. A required height of
                // 120 px then becomes 20, kept within 4..100.
                if (board.getWidth() > 0 && board.getHeight() > 0) {
                    float normalizedWidth = (float) layer.optDouble("width", 84);
                    float pixelWidth = board.getWidth() * normalizedWidth / 100f;
                    float requiredHeight = new NativeTextRenderer(board.getContext())
                            .requiredHeight(props.optString("text"), props, pixelWidth,
                                    board.getWidth(), normalizedWidth);
                    layer.put("height", Math.max(4, Math.min(100,
                            requiredHeight / board.getHeight() * 100f)));
                    // Applied after the height change, so the resized layer is brought back into
                    // the board's bounds if the model requires it.
                    NativeSceneModel.fit(layer);
                }
                dismissSheet(panel);
                board.invalidate();
                changed.run();
            } catch (JSONException ignored) {
            }
        }));
        sync[0].run();
        showSheet(panel);
    }

}
