package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Bottom-sheet and background-colour helpers of the scene editor, a measuring
 * panel for voice settings, and the callback interfaces used by the editor's
 * asset and voice actions.
 */
final class NativeSceneEditor {
    private final Activity activity;
    private final NativeUi ui;
    private final JSONObject layout;
    private final NativeSceneBoard board;
    private final Runnable changed;
    private Dialog sheet;
    private LinearLayout sheetBody;
    private NativeSceneHistoryPanel historyPanel;

    private void markAiLabelEdited(JSONObject item) {
        JSONObject p = item.optJSONObject("properties");
        // Only items whose templateSlot is "ai" get manual set to true. Other items are left
        // unchanged.
        if (p != null && "ai".equals(p.optString("templateSlot"))) try { p.put("manual", true); } catch (JSONException ignored) { }
    }

    private void chooseBackground() {
        String[] names = {"夜色", "奶油白", "柔紫", "薄荷绿", "绿幕"};
        String[] hex = {"#101713", "#F3F6EF", "#E8DFF7", "#DCEFEA", "#00FF00"};
        // names and hex are parallel arrays, so both must keep the same order and length.
        new AlertDialog.Builder(activity).setTitle("背景颜色").setItems(names, (dialog, index) -> {
            try {
                if (NativeCommerceTemplate.isTemplate(layout)) NativeCommerceTemplate.recolor(layout, NativeTextStyle.parseColor(hex[index], 0xFF1F2D27));
                else layout.put("background", hex[index]);
            } catch (JSONException ignored) { }
            board.invalidate();
            changed.run();
        }).show();
    }

    private LinearLayout sheetContent(String title, String message) {
        LinearLayout content = ui.column();
        content.setPadding(ui.d(20), ui.d(18), ui.d(20), ui.d(22));
        content.setBackground(ui.surface(0xFFFFFFFF, 24));
        // This tag lets showSheet find the handle and attach drag-to-dismiss. Without it the sheet
        // closes only by button or dialog dismissal.
        ui.sheetHandle(content).setTag("sheet-grip");
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = ui.text(title, 20, 0xFF1F2D27, true);
        head.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        TextView close = ui.text("关闭", 14, 0xFF1A8F60, true);
        close.setGravity(Gravity.CENTER);
        close.setMinHeight(ui.d(44));
        close.setPadding(ui.d(12), 0, ui.d(4), 0);
        close.setContentDescription("关闭" + title);
        close.setOnClickListener(ignored -> dismissSheet(content));
        head.addView(close);
        content.addView(head);
        ui.space(content, 4);
        content.addView(ui.text(message, 13, 0xFF6F8078, false));
        ui.space(content, 16);
        return content;
    }

    private void showSheet(LinearLayout content) {
        // Only one overlay is open at a time: the history panel and any visible sheet close first.
        if (historyPanel != null) historyPanel.close();
        if (sheet != null && sheet.isShowing()) sheet.dismiss();
        // A view can have only one parent, so content is detached from any earlier sheet's
        // ScrollView before addView, which would otherwise throw.
        if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
        sheet = new Dialog(activity);
        sheetBody = content;
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        sheet.setContentView(scrollView);
        Motion.sheet(sheet);
        View grip = content.findViewWithTag("sheet-grip");
        if (grip != null) Motion.dragToDismiss(grip, scrollView, sheet::dismiss);
        Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.22f;
            window.setAttributes(attributes);
        }
        sheet.show();
        // The full-width, wrap-height layout is applied again once the dialog is shown.
        if (window != null) window.setLayout(-1, -2);
    }

    /**
     * Dismisses only while expected is still the shown body, so a close tap from a replaced sheet
     * leaves the newer sheet open.
     */
    private void dismissSheet(LinearLayout expected) {
        if (sheetBody == expected && sheet != null && sheet.isShowing()) sheet.dismiss();
    }

    private static final class VoiceSettingsPanel extends LinearLayout {
        int maxHeight = Integer.MAX_VALUE;

        VoiceSettingsPanel(Activity owner) {
            super(owner);
            setOrientation(VERTICAL);
        }

        @Override protected void onMeasure(int width, int height) {
            int heightMode = MeasureSpec.getMode(height);
            // With an UNSPECIFIED parent, such as a ScrollView, the cap alone limits height. With
            // the default MAX_VALUE the panel is effectively unbounded.
            int measuredHeight = heightMode == MeasureSpec.UNSPECIFIED
                    ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(height));
            // Always measured AT_MOST, so the panel wraps its children up to the cap. For example,
            // a parent offering exactly 800 with maxHeight 600 gives AT_MOST 600. Math.max keeps a
            // negative cap at 0.
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(Math.max(0, measuredHeight), MeasureSpec.AT_MOST));
        }
    }

    interface Save { void run(TextView caller, String message, JSONObject nextTree); }
    interface AssetActions {
        void chooseMedia(String slot, Consumer<JSONObject> callback);
        void chooseAvatar();
        default void previewAvatar() { }
        void loadPoster(JSONObject media, Consumer<Bitmap> callback);
        default void renderDefaultVoiceTab(LinearLayout panel, Dialog dialog) { }
        default void openFeaturedVoices() { }
        default void openVoiceSettings() { }
        default void openScript() { }
        default void openRemote() { }
        default void openInteraction() { }
        default void stopVoicePreview() { }
        default void commerceTemplate() { }
        default void chooseTemplateProducts() { }
        default void chooseProductImage(boolean ai, BiFunction<JSONObject, Boolean, Boolean> callback) { }
        default boolean openLiveClearScreen() { return false; }
        default void onVoiceSettingsChanged(Runnable completed) { }
        default void renderVoiceTab(boolean refresh, LinearLayout panel, Dialog dialog) { }
        /**
         * By default this only reports the error and never calls onReady.
         */
        default void saveVoiceSourceBeforeStart(Runnable onReady, Consumer<String> onError) {
            onError.accept("暂时无法保存画布，请重新打开直播间后再试。");
        }
        /**
         * The main tabs are cleared and hidden before the three-argument renderVoiceTab fills the
         * body.
         */
        default void renderVoiceTab(boolean embedded, LinearLayout body, Dialog dialog,
                                    LinearLayout mainTabs) {
            mainTabs.removeAllViews();
            mainTabs.setVisibility(View.GONE);
            renderVoiceTab(embedded, body, dialog);
        }
    }
}
