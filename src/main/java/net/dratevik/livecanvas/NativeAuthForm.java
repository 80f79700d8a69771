/*
 * Builds the parts of an input form inside a vertical LinearLayout: a title and warning header,
 * labelled single-line fields in rounded frames, full-width primary and link buttons, and an
 * agreement checkbox whose policy titles open legal documents. Each builder appends its views to
 * the given content in call order, so the call sequence decides the on-screen layout. Text views,
 * spacing, surfaces and buttons come from NativeUi. Agreement.agreed() lets the caller stop an
 * action until the box is ticked.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class NativeAuthForm {
    private final Activity activity;
    private final NativeUi ui;

    /**
     * The activity is used both to create views and to start the legal document screen.
     */
    NativeAuthForm(Activity activity, NativeUi ui) {
        this.activity = activity;
        this.ui = ui;
    }

    void introduction(LinearLayout content, String title, String warning) {
        content.addView(ui.text(title, 26, 0xFF1F2D27, true));
        ui.space(content, 10);
        content.addView(ui.text(warning, 13, 0xFF6F8078, false));
        ui.space(content, 26);
    }

    /**
     * The field has a transparent background because the frame built in row supplies the visible
     * surface. Saving is disabled so its text is not restored when the view hierarchy is
     * recreated.
     */
    EditText input(String hint, int type) {
        EditText field = new EditText(activity);
        field.setTextSize(16);
        field.setTextColor(0xFF1F2D27);
        field.setHintTextColor(0xFF6F8078);
        field.setSingleLine(true);
        field.setInputType(type);
        field.setTypeface(NativeFonts.utility(false));
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setPadding(ui.d(16), ui.d(12), ui.d(16), ui.d(12));
        field.setBackgroundColor(Color.TRANSPARENT);
        field.setSaveEnabled(false);
        // A generated id is required so a label can point at this field with setLabelFor.
        field.setId(View.generateViewId());
        return field;
    }

    /**
     * The field serves both as the framed editor and as the label target.
     */
    EditText field(LinearLayout content, String label, String hint, int type) {
        EditText field = input(hint, type);
        row(content, label, field, field);
        return field;
    }

    /**
     * editor is what sits inside the frame; labelTarget is the EditText the label describes and
     * whose focus drives the frame outline. They may differ when editor is a container holding the
     * field, and labelTarget must already have an id.
     */
    void row(LinearLayout content, String label, View editor, EditText labelTarget) {
        TextView labelView = ui.text(label, 13, 0xFF6F8078, false);
        labelView.setLabelFor(labelTarget.getId());
        content.addView(labelView);
        ui.space(content, 7);
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackground(ui.surface(0xFFF2F7F3, 18));
        frame.addView(editor, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        frame.setMinimumHeight(ui.d(56));
        content.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Replaces any focus listener on the target. A fresh surface is built on each change, so
        // the green stroke added on focus is gone again on blur.
        labelTarget.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable rounded = ui.surface(0xFFF2F7F3, 18);
            if (focused) {
                rounded.setStroke(ui.d(1), 0xFF1A8F60);
            }
            frame.setBackground(rounded);
        });
        ui.space(content, 16);
    }

    /**
     * Full-width button with a fixed height, added below the current content.
     */
    TextView primary(LinearLayout content, String label, Runnable action) {
        TextView button = ui.button(label, true, action);
        content.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ui.d(52)));
        return button;
    }

    /**
     * Secondary, smaller-text button that keeps a transparent base on an interactive surface and
     * wraps its height.
     */
    TextView link(LinearLayout content, String label, Runnable action) {
        TextView button = ui.button(label, false, action);
        button.setTextSize(13);
        button.setBackground(ui.interactiveSurface(Color.TRANSPARENT, 28, 0x221A8F60));
        content.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    Agreement agreement() {
        return new Agreement();
    }

    /**
     * Inner class, so it shares the form's activity and ui; view is the row the caller adds to its
     * layout.
     */
    final class Agreement {
        final LinearLayout view = ui.row();
        private final CheckBox check = new CheckBox(activity);

        Agreement() {
            check.setButtonTintList(ColorStateList.valueOf(0xFF1A8F60));
            // The box starts unchecked, so agreed() requires the user to tick it.
            check.setChecked(false);
            check.setContentDescription("同意用户协议和隐私政策");
            view.addView(check, new LinearLayout.LayoutParams(ui.d(40),
                    ui.d(48)));
            // Created empty, then given the spannable text so the two policy titles become
            // tappable.
            TextView text = ui.text("", 11, 0xFF6F8078, false);
            SpannableString value = new SpannableString("我已阅读并同意《用户协议》和《隐私政策》");
            policy(value, "《用户协议》", "terms");
            policy(value, "《隐私政策》", "privacy");
            text.setText(value);
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            view.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            view.setPadding(0, 0, 0, ui.d(8));
        }

        /**
         * Returns true when ticked; otherwise shows a toast, moves focus to the checkbox and
         * returns false so the caller can simply stop.
         */
        boolean agreed() {
            if (check.isChecked()) {
                return true;
            }
            Toast.makeText(activity, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show();
            check.requestFocus();
            return false;
        }

        /**
         * Marks the first occurrence of title as tappable and opens LegalDocumentActivity with
         * document as the "legal_document" extra. title must occur in value, because indexOf would
         * return -1 and setSpan rejects a negative start.
         */
        private void policy(SpannableString value, final String title, final String document) {
            int start = value.toString().indexOf(title);
            value.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    Intent intent = new Intent(activity, LegalDocumentActivity.class);
                    intent.putExtra("legal_document", document);
                    activity.startActivity(intent);
                }

                // Keeps the title in the body text colour and removes the default link underline.
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xFF1F2D27);
                    paint.setUnderlineText(false);
                }
            }, start, start + title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
