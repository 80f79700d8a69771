/*
 * Loads an image on a new background thread, either from a base64 data URL or over HTTPS, then
 * downsamples it and passes the result to the UI thread. There it is applied only if the activity
 * is not finishing and the caller's token check still passes. The shorter load overloads fill in a
 * default error text and no-op callbacks, and all of them end in the seven-argument version.
 * loadThumbnail delegates to a separate loader.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

final class NativeImages {
    static void loadThumbnail(Activity act, ImageView image, String source, BooleanSupplier tokenIsCurrent, String errorDescription) {
        NativeVoiceThumbnailLoader.load(act, image, source, tokenIsCurrent, errorDescription);
    }

    static void load(Activity act, ImageView image, String source, BooleanSupplier tokenIsCurrent) {
        // The default description applies to QR code images.
        load(act, image, source, tokenIsCurrent, "二维码加载失败，请重新获取");
    }

    static void load(Activity act, ImageView image, String source, BooleanSupplier tokenIsCurrent, String errorDescription) {
        load(act, image, source, tokenIsCurrent, errorDescription, () -> {});
    }

    static void load(Activity act, ImageView image, String source, BooleanSupplier tokenIsCurrent, String errorDescription, Runnable onLoaded) {
        load(act, image, source, tokenIsCurrent, errorDescription, onLoaded, () -> {});
    }

    static void load(Activity act, ImageView image, String source, BooleanSupplier tokenIsCurrent, String errorDescription, Runnable onLoaded, Runnable onFailed) {
        // Each call starts its own thread. Stale results are not cancelled; the UI-thread token
        // check drops them instead.
        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                byte[] data;
                // Both the prefix and the base64 marker are required, and the payload decoded is
                // everything after the first comma.
                if (source.startsWith("data:image/") && source.contains(";base64,")) {
                    // The 800,000 limit counts characters of the whole data URL, before decoding.
                    if (source.length() > 800_000) throw new IOException();
                    data = Base64.decode(source.substring(source.indexOf(',') + 1), Base64.DEFAULT);
                } else {
                    URL url = new URL(source);
                    if (!"https".equals(url.getProtocol())) throw new IOException();
                    connection = (HttpURLConnection) url.openConnection();
                    // With redirects off, a 3xx reply fails the HTTP_OK check below instead of
                    // being followed.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(15_000);
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = input.read(buffer)) != -1) {
                            // The 3,000,000-byte cap is checked before each chunk is written, so
                            // the buffer never grows past it.
                            if (output.size() + length > 3_000_000) throw new IOException();
                            output.write(buffer, 0, length);
                        }
                    }
                    data = output.toByteArray();
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // This first pass reads only the dimensions. For data that cannot be decoded,
                // outWidth stays -1 and the later decode returns null.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The sample size is the longer side divided by 1024, with 1 as the floor. For
                // example, 4000x3000 gives 3 and 800x600 gives 0, which becomes 1.
                options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 1024);
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            } catch (Exception ignored) {
                // a failed load leaves bitmap null and is reported on the UI thread
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap result = bitmap;
            act.runOnUiThread(() -> {
                // If the activity is finishing or the token is stale, neither callback runs.
                if (act.isFinishing() || !tokenIsCurrent.getAsBoolean()) return;
                if (result != null) {
                    image.setImageBitmap(result);
                    image.setVisibility(View.VISIBLE);
                    onLoaded.run();
                } else {
                    // On failure, the current bitmap and visibility are left as they were; only
                    // the content description changes.
                    image.setContentDescription(errorDescription);
                    onFailed.run();
                }
            });
        }, "native-image").start();
    }

}
