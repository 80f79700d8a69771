/*
 * Plays a looping video preview for one avatar layer on a scene board with ExoPlayer, inside a
 * frame inserted into the stage at the board's index. begin() takes a ticket from a counter shared
 * by all instances. The asynchronous callers pass that ticket back to knownGreenSource,
 * sourcePoster, fail and play, which ignore it once it no longer equals request. syncGeometry
 * keeps the video's box, volume and chroma key in step with the layer in layout, and stops the
 * preview when the layer disappears or its source binding changes. Audio state goes to a single
 * listener only when its serialized form changes, and stateChanged runs after each state
 * transition.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeCanvasAvatarPreview {
    /**
     * Shared across instances, so a ticket from one preview never equals a ticket issued by
     * another.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private final Activity activity;
    private final FrameLayout stage;
    private final NativeSceneBoard board;
    private final JSONObject layout;
    private final Runnable stateChanged;
    private ExoPlayer player;
    private NativeChromaVideoView video;
    private FrameLayout frame;
    private NativeSceneBoard backdrop;
    private String target = "";
    /**
     * The layer's source binding captured at begin(). A later mismatch means the layer was
     * rebound, and the preview is abandoned.
     */
    private String sourceBinding = "";
    private NativeChromaKey.Detection sourceBackground;
    private boolean knownGreenVideo;
    private boolean loading;
    private boolean closed;
    private boolean failed;
    private boolean rendered;
    private boolean audioTrackKnown;
    private boolean hasAudioTrack;
    private boolean audioSelected;
    private Consumer<JSONObject> audioListener;
    private String deliveredAudioState = "";
    /**
     * The ticket of the current load. stop() increments it so that every outstanding ticket
     * becomes stale.
     */
    private int request;

    NativeCanvasAvatarPreview(
            Activity activity, FrameLayout stage, NativeSceneBoard board, JSONObject layout,
            Runnable stateChanged
    ) {
        this.activity = activity;
        this.stage = stage;
        this.board = board;
        this.layout = layout;
        this.stateChanged = stateChanged;
    }

    /**
     * Finds the target layer in layout. Layers with any template material role yield null, so they
     * are treated as absent and never previewed.
     */
    private JSONObject layer() {
        JSONArray layers = NativeApi.array(layout.opt("layers"));
        int index = NativeAvatarPreviewLayout.index(layers, target);
        JSONObject layer = index < 0 ? null : layers.optJSONObject(index);
        return layer == null || !NativeTemplateDraft.materialRole(layout, layer).isEmpty() ? null : layer;
    }

    /**
     * A ticket is current only while a load is pending on a live activity. As a side effect, a
     * removed or rebound layer stops the whole preview here.
     */
    boolean current(int ticket) {
        if (closed || !loading || ticket != request || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        JSONObject layer = layer();
        if (layer == null || !sourceBinding.equals(NativeAvatarPreviewLayout.sourceBinding(layer))) {
            stop();
            return false;
        }
        return true;
    }

    boolean matches(String tag) {
        return !closed && target.equals(tag);
    }

    boolean isLoading() {
        return !closed && loading;
    }

    boolean isPlaying() {
        // Reflects the play-when-ready intent, so a buffering player still counts as playing.
        return !closed && player != null && player.getPlayWhenReady() && !failed;
    }

    boolean isOpen() {
        return !closed && (loading || rendered);
    }

    boolean isClosed() {
        return closed;
    }

    void setAudioListener(Consumer<JSONObject> listener) {
        audioListener = listener;
        // Clearing the last delivered state makes the new listener receive the current state at
        // once, even if it equals what the previous listener saw.
        deliveredAudioState = "";
        publishAudioState();
    }

    JSONObject audioState() {
        JSONObject source = layer();
        boolean mutedOption = source != null
                && NativeApi.object(source.opt("properties")).optBoolean("muted", false);
        JSONObject state = NativeAvatarPreviewAudio.status(
                audioTrackKnown, hasAudioTrack, audioSelected, mutedOption,
                !closed && !failed && player != null && player.isPlaying()
        );
        try {
            return state.put("closed", closed).put("failed", failed).put("request", request);
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private void publishAudioState() {
        if (audioListener == null) return;
        JSONObject state = audioState();
        String serialized = state.toString();
        // Equal serialized states are dropped, so repeated syncGeometry calls do not flood the
        // listener.
        if (serialized.equals(deliveredAudioState)) return;
        deliveredAudioState = serialized;
        audioListener.accept(state);
    }

    private void readAudioTracks(Tracks tracks) {
        // Track facts are recorded only in STATE_READY; before that, audioTrackKnown stays false.
        if (closed || player == null || player.getPlaybackState() != Player.STATE_READY) return;
        audioTrackKnown = true;
        hasAudioTrack = tracks.containsType(C.TRACK_TYPE_AUDIO);
        audioSelected = hasAudioTrack && tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
        publishAudioState();
    }

    boolean toggle() {
        // Without a usable player it changes nothing and reports true only while a load is still
        // pending.
        if (closed || failed || player == null) return loading;
        if (player.getPlayWhenReady()) player.pause();
        else player.play();
        publishAudioState();
        stateChanged.run();
        return true;
    }

    /**
     * Resets the per-load flags and issues a fresh ticket that the asynchronous steps must hand
     * back.
     */
    int begin(String avatarTag) {
        target = avatarTag;
        loading = true;
        failed = false;
        knownGreenVideo = false;
        audioTrackKnown = false;
        hasAudioTrack = false;
        audioSelected = false;
        sourceBinding = NativeAvatarPreviewLayout.sourceBinding(layer());
        request = requests.incrementAndGet();
        stateChanged.run();
        publishAudioState();
        return request;
    }

    /**
     * A stale ticket or a rebound layer is ignored here without stopping. Otherwise the video is
     * keyed as plain green regardless of the layer's chroma settings.
     */
    void knownGreenSource(int ticket) {
        if (closed || ticket != request) return;
        JSONObject layer = layer();
        if (layer == null || !sourceBinding.equals(NativeAvatarPreviewLayout.sourceBinding(layer))) return;
        knownGreenVideo = true;
        syncGeometry();
    }

    void sourcePoster(int ticket, Bitmap poster) {
        if (closed || ticket != request || layer() == null || poster == null) return;
        // Edge detection on the poster is skipped for a known green source, since that source uses
        // fixed keying anyway.
        if (!knownGreenVideo) {
            sourceBackground = NativeChromaKey.detectEdges(poster);
        }
        syncGeometry();
    }

    void fail(int ticket, String message) {
        // current() may itself stop the preview, and in that case no failure toast is shown.
        if (!current(ticket)) return;
        loading = false;
        failed = true;
        removeVideo();
        publishAudioState();
        stateChanged.run();
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    void play(int ticket, String url) {
        if (!current(ticket)) return;
        JSONObject source = layer();
        if (source == null) return;
        JSONObject properties = NativeApi.object(source.opt("properties"));
        player = new ExoPlayer.Builder(activity).build();
        Log.i("CanvasAvatarPreview", "Opened existing video preview");
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(),
                true
        );
        // REPEAT_MODE_ONE loops the single clip indefinitely.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVolume(properties.optBoolean("muted", false) ? 0F : 1F);
        // The view hands its surface to the player through this callback, so frames render into it
        // once it has one.
        video = new NativeChromaVideoView(activity, player::setVideoSurface);
        // Trusted local packed previews take the decoded-size path in onVideoSizeChanged instead
        // of a plain aspect ratio.
        boolean pairedLocalPreview = NativeAvatarLocalPreview.trustedUri(url);
        if (pairedLocalPreview) video.setTrustedLocalPackedPreview(url);
        video.setForegroundProtection(true);
        video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        backdrop = board.avatarPreviewBackdrop(target);
        // Detaching the frame from the window stops the preview, so removing it by any route
        // releases the player.
        frame = new FrameLayout(activity) {
            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                stop();
            }
        };
        frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frame.setClipChildren(true);
        frame.setVisibility(View.VISIBLE);
        frame.addView(backdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        ));
        // The video starts at 1x1 and is sized and placed by the syncGeometry call below.
        frame.addView(video, new FrameLayout.LayoutParams(1, 1));
        // Inserting at the board's own index places the frame just below the board in drawing
        // order. A board missing from the stage gives -1, which is clamped to 0. Sizes are at
        // least 1 before the board is laid out.
        stage.addView(frame, Math.max(0, stage.indexOfChild(board)), new FrameLayout.LayoutParams(
                Math.max(1, board.getWidth()), Math.max(1, board.getHeight())
        ));
        syncGeometry();
        player.addListener(new Player.Listener() {
            @Override
            public void onRenderedFirstFrame() {
                // The first rendered frame ends loading and gives the board the backdrop and
                // syncGeometry, so the board can resync the video.
                if (closed || ticket != request || layer() == null) return;
                loading = false;
                rendered = true;
                frame.setVisibility(View.VISIBLE);
                board.setAvatarVideoPreview(target, backdrop, NativeCanvasAvatarPreview.this::syncGeometry);
                stateChanged.run();
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // A zero height is skipped to avoid dividing by it below.
                if (!closed && video != null && size.height > 0) {
                    if (pairedLocalPreview) {
                        video.setDecodedVideoSize(
                                size.width, size.height, size.pixelWidthHeightRatio
                        );
                    } else {
                        // Display aspect is width times pixel aspect over height: 1080x1920 with
                        // ratio 1 gives 0.5625.
                        video.setVideoAspect((float) size.width
                                * size.pixelWidthHeightRatio / size.height);
                    }
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (!closed && ticket == request) readAudioTracks(tracks);
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (!closed && ticket == request && playbackState == Player.STATE_READY && player != null) {
                    readAudioTracks(player.getCurrentTracks());
                }
            }

            @Override
            public void onIsPlayingChanged(boolean _isPlaying) {
                // No ticket check here, so any not-yet-closed player's play or pause is reported.
                if (!closed) {
                    publishAudioState();
                    stateChanged.run();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // A playback error on the current ticket tears down the video but leaves the
                // preview open, so a later begin() can retry.
                if (closed || ticket != request) return;
                loading = false;
                failed = true;
                removeVideo();
                publishAudioState();
                stateChanged.run();
                Toast.makeText(activity, "视频未能播放，请点播放重试。", Toast.LENGTH_LONG).show();
            }
        });
        player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
        player.prepare();
        player.play();
    }

    /**
     * Positions the frame over the board and the video on the layer's pixel box, then applies
     * volume and chroma from the layer properties.
     */
    void syncGeometry() {
        if (closed || frame == null || video == null) return;
        JSONObject source = layer();
        if (source == null || !sourceBinding.equals(NativeAvatarPreviewLayout.sourceBinding(source))) {
            // The stop is posted to the board's queue rather than run directly, so teardown
            // happens after the current call returns.
            board.post(this::stop);
            return;
        }
        // The box holds x and y translation, width, height, rotation and alpha. A null box leaves
        // the current placement untouched.
        float[] box = NativeAvatarPreviewLayout.pixels(source, board.getWidth(), board.getHeight());
        if (box == null) return;
        FrameLayout.LayoutParams frameLayout = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Layout params are reassigned only on change, because setLayoutParams requests a new
        // layout pass.
        if (frameLayout.width != board.getWidth() || frameLayout.height != board.getHeight()
                || frameLayout.leftMargin != board.getLeft() || frameLayout.topMargin != board.getTop()) {
            frameLayout.width = board.getWidth();
            frameLayout.height = board.getHeight();
            frameLayout.leftMargin = board.getLeft();
            frameLayout.topMargin = board.getTop();
            frame.setLayoutParams(frameLayout);
        }
        FrameLayout.LayoutParams videoLayout = (FrameLayout.LayoutParams) video.getLayoutParams();
        // Rounded, with a minimum of 1, so a 0.4 px box width still yields a 1 px view.
        int width = Math.max(1, Math.round(box[2]));
        int height = Math.max(1, Math.round(box[3]));
        if (videoLayout.width != width || videoLayout.height != height) {
            videoLayout.width = width;
            videoLayout.height = height;
            video.setLayoutParams(videoLayout);
        }
        video.setTranslationX(box[0]);
        video.setTranslationY(box[1]);
        video.setRotation(box[4]);
        video.setAlpha(box[5]);
        JSONObject properties = NativeApi.object(source.opt("properties"));
        if (player != null) {
            float volume = properties.optBoolean("muted", false) ? 0F : 1F;
            if (player.getVolume() != volume) player.setVolume(volume);
            publishAudioState();
        }
        video.setFit(properties.optString("fit"));
        // Keying is on for a known green source or when the layer asks for removeGreen.
        video.setChromaEnabled(knownGreenVideo || properties.optBoolean("removeGreen", false));
        // Without explicit chroma settings, the background detected on the source poster is keyed out.
        boolean followSource = !knownGreenVideo
                && !properties.optBoolean("chromaConfigured", false)
                && sourceBackground != null && sourceBackground.found();
        // Chroma precedence: a known green source uses #00FF00 with tolerance 50 and never black
        // mode. Otherwise, a found poster background supplies the color, tolerance and mode.
        // Otherwise the layer's chromaColor, chromaTolerance and chromaMode apply, defaulting to
        // #00FF00 and 50.
        video.setChroma(
                knownGreenVideo ? NativeChromaKey.parseColor("#00FF00")
                        : followSource ? sourceBackground.color
                        : NativeChromaKey.parseColor(properties.optString("chromaColor", "#00FF00")),
                knownGreenVideo ? 50
                        : followSource ? sourceBackground.tolerance
                        : properties.optInt("chromaTolerance", 50),
                !knownGreenVideo && (followSource
                        ? "black".equals(sourceBackground.mode)
                        : "black".equals(properties.optString("chromaMode")))
        );
        if (backdrop != null) backdrop.invalidate();
    }

    void pause() {
        if (player != null && !closed) {
            player.pause();
            publishAudioState();
            stateChanged.run();
        }
    }

    /**
     * Idempotent: closed is never cleared, so after this every ticket check and most public
     * queries report the preview as closed.
     */
    void stop() {
        if (closed) return;
        closed = true;
        loading = false;
        knownGreenVideo = false;
        request++;
        removeVideo();
        publishAudioState();
        stateChanged.run();
    }

    /**
     * Each field is nulled before its resource is released. Removing the frame detaches it, and
     * its override calls stop(), which then finds nothing left to release.
     */
    private void removeVideo() {
        board.setAvatarVideoPreview("", null, null);
        rendered = false;
        ExoPlayer resources = player;
        player = null;
        if (resources != null) resources.release();
        if (resources != null) Log.i("CanvasAvatarPreview", "Released video preview");
        NativeChromaVideoView videoView = video;
        video = null;
        if (videoView != null) videoView.release();
        FrameLayout card = frame;
        frame = null;
        // The frame is removed only if it is still a child of the stage.
        if (card != null && card.getParent() == stage) stage.removeView(card);
        backdrop = null;
    }
}
