/*
 * Shows one demo as a framed card: its poster image, then either its video through ExoPlayer or
 * its animated image while the card is mostly on screen. A 350 ms main-thread poll and the host
 * activity's resume and pause callbacks both call sync, which decides whether to fetch the poster,
 * create the player, and play or stop. Downloads run on a shared two-thread pool, posters go into
 * a static LRU cache, and results are posted back to the UI thread, where a generation token
 * discards loads that a newer load or release has replaced. showPreview puts an expanded instance
 * in a dialog and counts open dialogs, so inline cards stop playing while any preview is open.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class NativeExampleMedia extends FrameLayout {
    /**
     * Shared by all instances: at most two downloads run at once and the rest queue.
     */
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(2);
    /**
     * Caches decoded posters by URL within 5 MiB of bitmap bytes; a 480x270 poster at 4 bytes per
     * pixel takes 518,400 bytes, so about ten fit.
     */
    private static final LruCache<String, Bitmap> POSTERS = new LruCache<String, Bitmap>(5 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Number of preview dialogs currently shown; while above zero, non-expanded cards are never
     * playable in sync.
     */
    private static int openPreviews;

    private final Activity host;
    private final NativeUi ui;
    private final NativeHomeDemos.Demo demo;
    /**
     * Extra condition from the caller that visible() requires; a false value makes the card count
     * as off-screen.
     */
    private final BooleanSupplier current;
    private final boolean autoPreview;
    /**
     * True only for the dialog instance: it skips the open-preview gate, plays the whole video
     * rather than the first 10 s, and its click opens no further preview.
     */
    private final boolean expanded;
    private final ImageView poster;
    private final TextureView video;
    private final TextView status;
    /**
     * Runs on the main looper, so the poll and sync stay on the UI thread; release removes every
     * pending callback.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private BooleanSupplier playbackAllowed = () -> true;
    private boolean foreground = true;
    private boolean registered;
    private boolean requested;
    /**
     * Set once the player renders a frame; while true, sync leaves the status label alone.
     */
    private boolean hasFrame;
    /**
     * Blocks playback in sync and turns a click into retry().
     */
    private boolean failed;
    private boolean muted = true;
    /**
     * Bumped by each loadImage and by release; a download result is applied only if its captured
     * token still equals this value.
     */
    private int generation;
    private ExoPlayer player;
    private VideoSize videoSize;
    private AnimatedImageDrawable animation;
    /**
     * Re-checks visibility every 350 ms while attached; once detached it stops rescheduling
     * itself.
     */
    private final Runnable visibility = new Runnable() {
        public void run() {
            if (!isAttachedToWindow()) return;
            sync();
            timer.postDelayed(this, 350);
        }
    };
    /**
     * Reacts only to the host activity: pause and resume flip foreground and resync, and destroy
     * releases the player and unregisters.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        public void onActivityResumed(Activity activity) {
            if (activity == host) {
                foreground = true;
                sync();
            }
        }

        public void onActivityPaused(Activity activity) {
            if (activity == host) {
                foreground = false;
                sync();
            }
        }

        public void onActivityDestroyed(Activity activity) {
            if (activity == host) release();
        }

        public void onActivityCreated(Activity activity, Bundle bundle) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    };

    NativeExampleMedia(Activity host, NativeUi ui, NativeHomeDemos.Demo demo, BooleanSupplier current,
                       boolean autoPreview, boolean expanded) {
        super(host);
        this.host = host;
        this.ui = ui;
        this.demo = demo;
        this.current = current;
        this.autoPreview = autoPreview;
        this.expanded = expanded;
        setBackground(ui.surface(0xFF101A20, expanded ? 16 : 18));
        setClipToOutline(true);

        poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        video = new TextureView(host);
        addView(video, new LayoutParams(-1, -1));
        // Added after the texture so it draws on top and hides the video until
        // onRenderedFirstFrame makes it invisible.
        addView(poster, new LayoutParams(-1, -1));
        // Recomputes the texture transform whenever the texture view's bounds change.
        video.addOnLayoutChangeListener((v, a, b, c, d, pa, pb, pc, pd) -> fitVideo());

        status = ui.text("正在加载案例…", 11, -1, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(ui.d(8), ui.d(5), ui.d(8), ui.d(5));
        status.setBackgroundColor(0x99102023);
        addView(status, new LayoutParams(-1, -2, Gravity.BOTTOM));

        setContentDescription(demo.title() + " · 案例参考，点击预览");
        setFocusable(true);
        // Shared by the card and its label: after a failure a click retries; otherwise an inline
        // card opens the expanded dialog and an expanded card does nothing.
        View.OnClickListener action = v -> {
            if (failed) retry();
            else if (!expanded) showPreview(host, ui, demo, current);
        };
        setOnClickListener(action);
        status.setOnClickListener(action);
    }

    /**
     * Takes effect at the next sync, from the poll or a lifecycle callback.
     */
    void setPlaybackAllowed(BooleanSupplier allowed) {
        playbackAllowed = allowed;
    }

    // At least 55% of the view has to be on screen to count as visible.
    private boolean visible() {
        Rect bounds = new Rect();
        // Example: a 400x300 view needs at least 66,000 visible pixels; the long casts keep the
        // area products from overflowing int.
        return foreground && current.getAsBoolean() && isShown()
                && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(bounds)
                && getWidth() > 0 && getHeight() > 0
                && (long) bounds.width() * bounds.height()
                >= (long) getWidth() * getHeight() * 0.55;
    }

    private void sync() {
        boolean isVisible = visible();
        // The poster is fetched once per request; retry() and release() clear requested.
        if (isVisible && !requested) loadImage(false);
        // Playback needs visibility, autoPreview, the caller's gate, no earlier failure, and, for
        // inline cards, no open preview dialog.
        boolean playable = isVisible && autoPreview && playbackAllowed.getAsBoolean()
                && (expanded || openPreviews == 0) && !failed;
        // The player is created lazily and only for video demos; animated-image demos play through
        // the drawable that loadImage(true) sets up.
        if (playable && player == null && !demo.animatedImage()) prepareVideo();
        // The status text is only touched while nothing is showing yet, so it cannot cover a
        // rendered frame or running animation.
        if (!failed && !hasFrame && animation == null) {
            status.setVisibility(VISIBLE);
            status.setText(playable
                    ? (demo.animatedImage() ? "正在加载画面…" : "正在加载视频…")
                    : "点击播放");
        }
        // Pausing rather than releasing lets a card that scrolls away and back resume the same
        // player.
        if (player != null) player.setPlayWhenReady(playable);
        if (animation != null) {
            if (playable) animation.start();
            else animation.stop();
        }
    }

    /**
     * false fetches the poster through the cache; true fetches the demo URL itself and decodes it
     * as a drawable.
     */
    private void loadImage(boolean animatedUrl) {
        requested = true;
        final int token = ++generation;
        final String url = animatedUrl ? demo.url() : demo.poster();
        // Animated drawables are never cached and are downloaded every time.
        Bitmap cached = animatedUrl ? null : POSTERS.get(url);
        if (cached != null) {
            poster.setImageBitmap(cached);
            imageReady();
            // With a cached poster, an animated-image demo with autoPreview goes on to fetch its
            // animation, which bumps generation again.
            if (autoPreview && demo.animatedImage()) loadImage(true);
            return;
        }
        IMAGES.execute(() -> {
            Drawable drawable = null;
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx response fails the non-200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(15_000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException();
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked before each write, so reading stops as soon as the next chunk
                        // would pass 24 MiB.
                        if (output.size() + read > 24 * 1024 * 1024) {
                            throw new IOException("demo too large");
                        }
                        output.write(buffer, 0, read);
                    }
                }
                ImageDecoder.Source source = ImageDecoder.createSource(
                        ByteBuffer.wrap(output.toByteArray()));
                // Caps the longest side at 480 px for posters and 960 px for animations, never
                // upscaling; a 1920x1080 poster gets scale 0.25 and decodes at 480x270.
                ImageDecoder.OnHeaderDecodedListener sizer = (decoder, info, decodeSource) -> {
                    Size original = info.getSize();
                    float scale = Math.min(1f, (animatedUrl ? 960f : 480f)
                            / Math.max(original.getWidth(), original.getHeight()));
                    decoder.setTargetSize(Math.max(1, Math.round(original.getWidth() * scale)),
                            Math.max(1, Math.round(original.getHeight() * scale)));
                    decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
                };
                if (animatedUrl) drawable = ImageDecoder.decodeDrawable(source, sizer);
                else {
                    bitmap = ImageDecoder.decodeBitmap(source, sizer);
                    // The put runs on the worker thread; android.util.LruCache synchronizes its
                    // own operations.
                    POSTERS.put(url, bitmap);
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Any exception above leaves both results null, which the UI step treats as a failed
            // load.
            Drawable loaded = drawable;
            Bitmap poster = bitmap;
            host.runOnUiThread(() -> {
                // Drops the result if a newer load or release changed generation, the activity is
                // finishing, the view is detached, or the caller's condition is false.
                if (token != generation || host.isFinishing() || !isAttachedToWindow()
                        || !current.getAsBoolean()) return;
                if (loaded != null) {
                    this.poster.setImageDrawable(loaded);
                    if (loaded instanceof AnimatedImageDrawable) {
                        animation = (AnimatedImageDrawable) loaded;
                    }
                    imageReady();
                    if (animation != null) status.setVisibility(GONE);
                    // sync then starts or stops the new animation according to the current
                    // playability.
                    sync();
                } else if (poster != null) {
                    this.poster.setImageBitmap(poster);
                    imageReady();
                    if (autoPreview && demo.animatedImage()) loadImage(true);
                } else if (!hasFrame) {
                    // A poster failure on an autoplaying video card leaves failed unset, so sync
                    // can still try the video.
                    if (animatedUrl || !autoPreview || demo.animatedImage()) failed = true;
                    status.setText("加载失败 · 点击重试");
                }
            });
        });
    }

    private void imageReady() {
        // Re-runs sync after a poster appears, which can create the player, unless video already
        // shows a frame or loading failed.
        if (!hasFrame && !failed) sync();
    }

    private void prepareVideo() {
        player = new ExoPlayer.Builder(host).build();
        player.setVideoTextureView(video);
        // Starts muted unless the dialog's sound button has already toggled muted.
        player.setVolume(muted ? 0f : 1f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        MediaItem.Builder item = new MediaItem.Builder().setUri(demo.url());
        // Inline cards loop only the first 10 seconds.
        if (!expanded) item.setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                .setEndPositionMs(10_000).build());
        player.setMediaItem(item.build());
        player.addListener(new Player.Listener() {
            public void onVideoSizeChanged(VideoSize size) {
                videoSize = size;
                fitVideo();
            }

            public void onRenderedFirstFrame() {
                hasFrame = true;
                failed = false;
                poster.setVisibility(INVISIBLE);
                status.setVisibility(GONE);
            }

            // On error the poster and retry prompt come back, and failed keeps sync from
            // replaying.
            public void onPlayerError(PlaybackException ignored) {
                failed = true;
                hasFrame = false;
                poster.setVisibility(VISIBLE);
                status.setVisibility(VISIBLE);
                status.setText("视频暂不可播放 · 点击重试");
            }
        });
        // Only prepares; sync's setPlayWhenReady call right after prepareVideo decides whether it
        // plays.
        player.prepare();
    }

    // Scales the texture so the video keeps its aspect ratio inside the view.
    private void fitVideo() {
        if (videoSize == null || video.getWidth() == 0 || video.getHeight() == 0) return;
        // Display aspect includes the pixel ratio; a 1920x1080 video in a 400x400 view gives 1.78
        // > 1, so the height scales by 0.5625 to 225 px, centred.
        float source = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;
        float target = (float) video.getWidth() / video.getHeight();
        Matrix transform = new Matrix();
        if (source > target) {
            transform.setScale(1f, target / source, video.getWidth() / 2f, video.getHeight() / 2f);
        } else {
            transform.setScale(source / target, 1f, video.getWidth() / 2f, video.getHeight() / 2f);
        }
        video.setTransform(transform);
    }

    /**
     * Clearing requested and the player lets the following sync download the poster again and
     * rebuild the player.
     */
    private void retry() {
        if (player != null) { player.release(); player = null; }
        if (animation != null) { animation.stop(); animation = null; }
        failed = false;
        requested = false;
        hasFrame = false;
        poster.setVisibility(VISIBLE);
        status.setVisibility(VISIBLE);
        status.setText("正在重新加载…");
        sync();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // release unregisters on detach, so each new attach registers again while the flag
        // prevents a double registration.
        if (!registered) {
            host.getApplication().registerActivityLifecycleCallbacks(lifecycle);
            registered = true;
        }
        timer.post(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    /**
     * Called on detach, host destruction and dialog dismissal; a repeated call only bumps
     * generation again.
     */
    private void release() {
        // Invalidates image loads still in flight, and lets the next sync request them again.
        generation++;
        requested = false;
        timer.removeCallbacksAndMessages(null);
        if (player != null) { player.release(); player = null; }
        if (animation != null) { animation.stop(); animation = null; }
        if (registered) {
            host.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
            registered = false;
        }
    }

    static void showPreview(Activity host, NativeUi ui, NativeHomeDemos.Demo demo,
                            BooleanSupplier current) {
        Dialog dialog = new Dialog(host);
        LinearLayout body = ui.column();
        body.setPadding(ui.d(16), ui.d(18), ui.d(16), ui.d(14));
        body.setBackground(ui.surface(0xffffffff, 24));
        body.addView(ui.text(demo.title(), 20, 0xff1f2d27, true));
        ui.space(body, 12);
        // Screen height in dp minus 230, capped at 490 and floored at 180 below: an 800 dp screen
        // gives 490, a 380 dp screen 180.
        int maxMediaDp = Math.min(490,
                (int) (host.getResources().getDisplayMetrics().heightPixels
                        / host.getResources().getDisplayMetrics().density) - 230);
        NativeExampleMedia media = new NativeExampleMedia(host, ui, demo,
                () -> current.getAsBoolean() && dialog.isShowing(), true, true);
        body.addView(media, new LinearLayout.LayoutParams(-1,
                ui.d(Math.max(180, maxMediaDp))));
        ui.space(body, 14);
        LinearLayout actions = ui.row();
        if (!demo.animatedImage()) {
            TextView sound = ui.button("开启声音", false, () -> {});
            sound.setOnClickListener(v -> {
                // Changes the card's muted field directly, so a player created later in
                // prepareVideo starts at the chosen volume too.
                media.muted = !media.muted;
                if (media.player != null) media.player.setVolume(media.muted ? 0f : 1f);
                sound.setText(media.muted ? "开启声音" : "静音");
            });
            LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(
                    0, -2, 1);
            soundParams.rightMargin = ui.d(10);
            actions.addView(sound, soundParams);
        }
        actions.addView(ui.button("关闭预览", true, () -> dialog.dismiss()),
                new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(actions);
        dialog.setContentView(body);
        // Dismisses the dialog if the host is destroyed; the dismiss listener then releases the
        // media and unregisters this callback.
        Application.ActivityLifecycleCallbacks closer = new Application.ActivityLifecycleCallbacks() {
            public void onActivityDestroyed(Activity activity) {
                if (activity == host) dialog.dismiss();
            }

            public void onActivityCreated(Activity activity, Bundle bundle) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        };
        dialog.setOnDismissListener(done -> {
            // Math.max keeps the counter from going below zero.
            openPreviews = Math.max(0, openPreviews - 1);
            media.release();
            host.getApplication().unregisterActivityLifecycleCallbacks(closer);
        });
        // Counted before showing, so inline cards stop at their next sync.
        openPreviews++;
        host.getApplication().registerActivityLifecycleCallbacks(closer);
        dialog.show();
        // Sized after show(); the window is set to the screen width minus 28 dp with wrap-content
        // height.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(host.getResources().getDisplayMetrics().widthPixels
                    - ui.d(28), -2);
        }
    }
}
