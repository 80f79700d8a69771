/*
 * Builds a support screen in code through NativeUi that shows a QR image read from an app asset,
 * with a button that saves a copy of that asset for the user. Below API 29 the save asks the
 * system document picker for a destination and copies the file in onActivityResult. From API 29
 * on, a worker thread inserts a pending MediaStore image, copies the asset into it, then publishes
 * it. Every save path ends in finishSave, which returns to the UI thread to clear the saving flag
 * and re-enable the button.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class NativeCustomerSupportActivity extends Activity {
    /**
     * Request code that ties the document-picker result in onActivityResult back to saveQr.
     */
    private static final int REQUEST_SAVE_QR = 4801;
    private static final String QR_ASSET = "support/wechat-customer-service.jpg";
    private TextView saveButton;
    /**
     * Set only in saveQr and cleared only inside finishSave's UI-thread runnable, so a second tap
     * during a running save is ignored.
     */
    private boolean saving;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeUi ui = new NativeUi(this);
        getWindow().setStatusBarColor(0xfffbfcfa);
        getWindow().setNavigationBarColor(0xfffbfcfa);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        LinearLayout root = ui.column();
        root.setBackgroundColor(0xfffbfcfa);
        // Pads the root by the system bar insets so the top bar and content stay clear of them.
        // API 30+ reads typed Insets, and older versions use the deprecated per-side getters. The
        // insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);

        LinearLayout top = ui.row();
        top.setPadding(ui.d(18), ui.d(6), ui.d(18), ui.d(6));
        TextView back = ui.button("‹  返回", false, this::finish);
        back.setTextSize(16);
        top.addView(back, new LinearLayout.LayoutParams(ui.d(90), ui.d(48)));
        TextView title = ui.text("联系客服", 18, 0xff1f2d27, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ui.d(48), 1));
        // Empty spacer as wide as the back button, so the weighted title stays centred across the
        // whole row.
        top.addView(new View(this), new LinearLayout.LayoutParams(ui.d(90), 1));
        root.addView(top);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Width -1 with height 0 and weight 1 lets the scroll area take all height left below the
        // top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout content = ui.column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(ui.d(24), ui.d(30), ui.d(24), ui.d(32));
        scroll.addView(content);

        TextView heading = ui.text("微信联系客服", 24, 0xff1f2d27, true);
        heading.setGravity(Gravity.CENTER);
        content.addView(heading);
        ui.space(content, 10);
        TextView hint = ui.text("扫码添加客服，咨询使用问题", 14, 0xff6f8078, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint);
        ui.space(content, 24);

        ImageView image = new ImageView(this);
        image.setContentDescription("微信客服二维码");
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(ui.d(16), ui.d(16), ui.d(16), ui.d(16));
        image.setBackground(ui.outlined(Color.WHITE, 24));
        content.addView(image, new LinearLayout.LayoutParams(-1, ui.d(300)));

        // Created before the asset is read so the catch block can disable it when the image cannot
        // be loaded.
        saveButton = ui.button("保存二维码", true, this::saveQr);
        ui.space(content, 24);
        content.addView(saveButton, new LinearLayout.LayoutParams(-1, -2));
        ui.space(content, 14);
        TextView guide = ui.text("保存后，打开微信“扫一扫”，选择图片识别。", 13,
                0xff6f8078, false);
        guide.setGravity(Gravity.CENTER);
        content.addView(guide);

        // A null bitmap is turned into an IOException, so a missing asset and an undecodable one
        // both replace the hint and disable saving.
        try (InputStream input = getAssets().open(QR_ASSET)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IOException("Invalid QR image");
            image.setImageBitmap(bitmap);
        } catch (IOException error) {
            hint.setText("二维码暂时无法读取，请返回后重试。");
            saveButton.setEnabled(false);
        }
    }

    private void saveQr() {
        if (saving) return;
        saving = true;
        saveButton.setEnabled(false);
        // The RELATIVE_PATH and IS_PENDING MediaStore columns exist only from API 29, so older
        // devices save through the document picker instead.
        if (Build.VERSION.SDK_INT < 29) {
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/jpeg")
                    .putExtra(Intent.EXTRA_TITLE, "联系客服二维码.jpg");
            try {
                startActivityForResult(create, REQUEST_SAVE_QR);
            } catch (ActivityNotFoundException error) {
                // No picker app exists, so the save ends at once and the button is re-enabled.
                finishSave(false, "此设备没有文件保存工具");
            }
            // The copy for this path happens in onActivityResult once the user has chosen a
            // destination.
            return;
        }

        new Thread(() -> {
            ContentResolver resolver = getContentResolver();
            Uri outputUri = null;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME,
                        "联系客服二维码-" + System.currentTimeMillis() + ".jpg");
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES);
                // Keeps the entry hidden from other apps until the copy finishes and the flag is
                // reset to 0.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                outputUri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (outputUri == null) throw new IOException("No image destination");
                copyOriginal(outputUri);
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Publishing must change exactly one row; any other count counts as failure and
                // falls into the cleanup below.
                if (resolver.update(outputUri, values, null, null) != 1) {
                    throw new IOException("Image not published");
                }
                finishSave(true, "二维码已保存到相册");
            } catch (Exception error) {
                // Removes the half-written entry so a failed save leaves no empty image behind; an
                // error from delete is swallowed so finishSave still runs.
                if (outputUri != null) {
                    try { resolver.delete(outputUri, null, null); } catch (Exception ignored) {}
                }
                finishSave(false, "保存失败，请检查设备存储空间后重试");
            }
        }, "customer-support-qr-save").start();
    }

    private void copyOriginal(Uri destination) throws IOException {
        // Copies the raw asset bytes rather than re-encoding the decoded bitmap, so the saved file
        // matches the asset byte for byte.
        try (InputStream input = getAssets().open(QR_ASSET);
             OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
            // openOutputStream can return null, which is treated like any other write failure.
            if (output == null) throw new IOException("No output stream");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    @Override protected void onActivityResult(
            int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_SAVE_QR) return;
        // A cancelled picker or a result without a URI just re-enables the button; the null
        // message shows no toast.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            finishSave(false, null);
            return;
        }
        Uri destination = data.getData();
        new Thread(() -> {
            try {
                copyOriginal(destination);
                finishSave(true, "二维码已保存");
            } catch (Exception error) {
                finishSave(false, "保存失败，请重试");
            }
        }, "customer-support-qr-export").start();
    }

    private void finishSave(boolean success, String message) {
        // Called from worker threads, so all state and view changes are posted to the UI thread.
        // saving is cleared before the finishing check so the flag resets even when the activity
        // is closing.
        runOnUiThread(() -> {
            saving = false;
            if (isFinishing() || isDestroyed()) return;
            saveButton.setEnabled(true);
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }
}
