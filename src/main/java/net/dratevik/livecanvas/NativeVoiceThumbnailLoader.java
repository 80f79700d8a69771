/*
 * Loads a remote portrait image into an ImageView, first checking a shared in-memory LRU cache
 * keyed by a normalized URL and otherwise downloading on a two-thread background pool. A download
 * is size-capped, decoded once for bounds and once downsampled, then cached. The result is posted
 * back through the activity's UI thread. A detach listener sets a shared cancellation flag. The
 * caller's isCurrent supplier is checked before any image is shown, so a recycled view is not
 * overwritten with a stale image. When no bitmap results, an optional content description is set
 * instead.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class NativeVoiceThumbnailLoader {
    /**
     * The cap is applied twice: to the declared Content-Length and to the bytes actually read, so
     * a missing or wrong header cannot bypass it.
     */
    private static final int MAX_BYTES = 3_000_000;

    // In-memory bitmap cache, sized in kilobytes.
    private static final class Memory {
        /**
         * The capacity is in kilobytes because sizeOf returns kilobytes, so the cache holds about
         * 8 MiB of bitmaps.
         */
        static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8_192) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // For example, a 100x100 bitmap at 4 bytes per pixel is 40000 / 1024 = 39 units.
                // The floor of 1 keeps tiny bitmaps from counting as zero.
                return Math.max(1, value.getAllocationByteCount() / 1024);
            }
        };
    }
    /**
     * Daemon threads do not keep the JVM alive. Two threads limit how many portraits download at
     * once.
     */
    private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "voice-portrait");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Returns 0 for non-positive or over-20000 dimensions; a failed bounds decode reports -1.
     * Otherwise it returns the largest power of two that keeps the longer side at least 128 after
     * downsampling. For example, 1000x600 gives 1000/2=500, then 1000/4=250, then 1000/8=125
     * (stops), so the result is 4, which decodes to 250x150.
     */
    static int sampleSize(int width, int height) {
        if (width <= 0 || height <= 0 || width > 20_000 || height > 20_000) return 0;
        int size = 1;
        while (Math.max(width, height) / (size * 2) >= 128) size *= 2;
        return size;
    }

    /**
     * Only HTTPS URLs without user info whose path ends in a 64-hex portrait PNG are normalized.
     * The query and fragment are dropped, so links differing only there share one cache entry.
     * Every other string is its own key.
     */
    static String cacheKey(String raw) {
        try {
            URL url = new URL(raw);
            if ("https".equals(url.getProtocol()) && url.getUserInfo() == null
                    && url.getPath().matches(".*/portrait-[a-f0-9]{64}\\.png")) {
                return url.getProtocol() + "://" + url.getAuthority() + url.getPath();
            }
        } catch (Exception ignored) {
            // Unparseable URLs are used as their own key.
        }
        return raw;
    }

    static void load(Activity activity, ImageView view, String url, BooleanSupplier isCurrent,
                     String fallbackDescription) {
        // Null or empty URLs leave the view untouched and register no listener.
        if (url == null || url.isEmpty()) return;
        String key = cacheKey(url);
        Bitmap cached = Memory.CACHE.get(key);
        if (cached != null) {
            // A cache hit is applied at once, but only while the activity is alive and the view
            // still wants this image. There is no fallback on a hit.
            if (!activity.isFinishing() && isCurrent.getAsBoolean()) view.setImageBitmap(cached);
            return;
        }
        // Shared between the detach listener on the UI side and the worker. Once set, it stops
        // reading and suppresses the UI update.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attachedView) {}
            @Override public void onViewDetachedFromWindow(View detachedView) { cancelled.set(true); }
        };
        // Registered before the task is queued, so a detach during the download is seen. It is
        // removed again in the posted UI callback.
        view.addOnAttachStateChangeListener(detachListener);
        DOWNLOADS.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                if (cancelled.get()) return;
                URL validated = new URL(url);
                // Rejected URLs return early, but the finally block still posts the callback, so
                // the fallback description applies.
                if (!"https".equals(validated.getProtocol()) || validated.getUserInfo() != null) return;
                connection = (HttpURLConnection) validated.openConnection();
                // Redirects are not followed, so any 3xx fails the HTTP_OK check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(10_000);
                // An unknown length reads as -1 and passes here; the read loop then enforces
                // MAX_BYTES.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > MAX_BYTES) return;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                try (InputStream input = connection.getInputStream()) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (cancelled.get()) return;
                        // Checked before writing, so the buffer never exceeds MAX_BYTES.
                        if (stream.size() + read > MAX_BYTES) return;
                        stream.write(buffer, 0, read);
                    }
                }
                byte[] data = stream.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // This first pass reads only the dimensions, so the full image is decoded just
                // once, at the reduced size.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int sample = sampleSize(bounds.outWidth, bounds.outHeight);
                if (sample == 0) return;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sample;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                // Stored under the normalized key, so later calls with a different query string
                // hit this entry.
                if (bitmap != null) Memory.CACHE.put(key, bitmap);
            } catch (Exception ignored) {
                // Failures fall back to the content description below.
            } finally {
                // The finally block runs on every return path in the try, including cancellation
                // and rejection, so the listener is always removed and the callback always posted.
                if (connection != null) connection.disconnect();
                Bitmap result = bitmap;
                activity.runOnUiThread(() -> {
                    view.removeOnAttachStateChangeListener(detachListener);
                    // Re-checked on the UI thread, because the view may have been detached or
                    // rebound while downloading.
                    if (cancelled.get() || activity.isFinishing() || !isCurrent.getAsBoolean()) return;
                    if (result != null) {
                        view.setImageBitmap(result);
                    } else if (fallbackDescription != null && !fallbackDescription.isEmpty()) {
                        view.setContentDescription(fallbackDescription);
                    }
                });
            }
        });
    }
}
