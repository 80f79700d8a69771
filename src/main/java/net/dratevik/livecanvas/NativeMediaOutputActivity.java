/*
 * Shows a saved live scene full-screen as native views and can hand the screen, as shown, to a
 * foreground broadcast service. `load` chains several API requests: the scene, an optional
 * campaign voice check, assets, product knowledge and commerce product tasks. It then posts
 * `render`, which builds one view per visible layer inside a stage sized to the scene's aspect
 * ratio. Readiness is counted: `render` sets how many media layers must show a first frame, and
 * `markMediaReady` adds one per frame. Pushing is allowed only once that count is reached with no
 * error. Every async callback captures `generation` and drops itself when lifecycle, reload or
 * re-render has changed it.
 */
package net.dratevik.livecanvas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeMediaOutputActivity extends Activity {
    /**
     * Request code for the screen-capture intent, checked in `onActivityResult`. The camera code
     * below is handed to `NativeCameraPreview`, while the audio permission uses the literal 81.
     */
    private static final int CAPTURE_PERMISSION = 82;
    private static final int CAMERA_PERMISSION = 83;
    private NativeApi api;
    private NativeUi ui;
    private String workspace;
    private String campaignId;
    private String sceneId;
    private String userId;
    /**
     * Built in `onCreate` as "media:" plus the campaign id. It is the session key for matching
     * status broadcasts and for asking `ChannelsBroadcastService` whether this canvas is being
     * pushed.
     */
    private String streamId;
    private JSONObject scene;
    private String productName = "";
    /**
     * Asset JSON keyed by asset id, refilled by each assets request; image and video layers look
     * themselves up here by their `assetId` property.
     */
    private final Map<String, JSONObject> assets = new HashMap<>();
    /**
     * Main-looper handler used only for delayed retries; `onStop` and `onDestroy` clear all its
     * callbacks so no retry fires after the activity leaves the foreground.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Players and chroma views created by the current render; `releaseVideoLayers` releases both
     * lists together before every load and render, so no player outlives its views.
     */
    private final List<ExoPlayer> videos = new ArrayList<>();
    private final List<NativeChromaVideoView> chromaVideos = new ArrayList<>();
    /**
     * Product-sticker media tasks keyed by task id; `render` finds a commerce layer's source
     * through its `productId` property.
     */
    private final Map<String, JSONObject> commerceProducts = new HashMap<>();
    /**
     * Prepared product bitmaps keyed by image URL; unlike the other render state this map is never
     * cleared, so a re-render reuses any bitmap not yet recycled instead of fetching again.
     */
    private final Map<String, Bitmap> commerceProductImages = new HashMap<>();
    private FrameLayout root;
    private FrameLayout stage;
    private FrameLayout layers;
    private LinearLayout controls;
    private TextView status;
    private TextView pushStatus;
    private TextView cameraSwitch;
    private NativeCameraPreview cameraPreview;
    private boolean active;
    /**
     * True when the stored output destination for this user, workspace and campaign has kind
     * "channels"; only then are push status and push controls shown.
     */
    private boolean channels;
    private boolean hasCamera;
    /**
     * Guards the camera layer so it adds at most one to `mediaLayersReady`; failure or a camera
     * flip takes that one back and clears the flag.
     */
    private boolean cameraFrameCounted;
    private boolean requiresAvatar;
    /**
     * Readiness state: the frame is ready only when `mediaLayersReady` reaches
     * `mediaLayersExpected` with `mediaError` false, and any error keeps push from starting.
     */
    private boolean mediaFrameReady;
    private boolean mediaError;
    private int mediaLayersExpected;
    private int mediaLayersReady;
    /**
     * Run counter; `onStart`, `onStop`, `onDestroy`, reload, `render` and `rejectCloudAvatar`
     * change it, and each callback compares its captured copy to it.
     */
    private int generation;
    /**
     * Screen-capture grant waiting for the canvas to become ready; set in `onActivityResult`,
     * consumed and nulled by `startPendingPush`, and dropped by `rejectCloudAvatar`.
     */
    private Intent pendingCaptureData;
    private int pendingCaptureResult;
    private String pendingEndpoint;

    /**
     * Copies the broadcast's "detail" text into the push status line only when its "sessionId"
     * equals this activity's `streamId`, so status for other sessions is ignored.
     */
    private final BroadcastReceiver pushEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (pushStatus != null && streamId.equals(intent.getStringExtra("sessionId")))
                pushStatus.setText(intent.getStringExtra("detail"));
        }
    };

    /**
     * Any of the four identifying extras missing ends the activity before views or the receiver
     * are set up.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new NativeUi(this);
        // A catalog load failure is only logged; the activity continues without it.
        try { NativeTemplateCatalog.initialize(this); }
        catch (IOException | JSONException error) { Log.e("TemplateMarket", "Catalog unavailable", error); }
        api = new NativeApi(this);
        Intent intent = getIntent();
        workspace = intent.getStringExtra("workspaceId");
        campaignId = intent.getStringExtra("campaignId");
        sceneId = intent.getStringExtra("sceneId");
        userId = intent.getStringExtra("userId");
        if (workspace == null || campaignId == null || sceneId == null || userId == null) {
            finish();
            return;
        }
        streamId = "media:" + campaignId;
        // The destination kind is read once here, so changing it elsewhere takes effect only when
        // the activity is recreated.
        channels = "channels".equals(new OutputDestinationStore(this)
                .read(userId, workspace, campaignId).optString("kind"));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        // View tree: root (black) holds the stage, which `render` resizes and centres to the scene
        // aspect, and the stage holds `layers`, which `render` empties and refills.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);
        root.addView(stage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        layers = new FrameLayout(this);
        stage.addView(layers, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        controls = ui.column();
        controls.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(24));
        controls.setBackground(ui.surface(0xc918252d, 24));
        status = ui.text("正在加载本机画布…", 15, Color.WHITE, true);
        controls.addView(status);
        ui.space(controls, 8);
        // In channels mode the panel gets a push status line and a push toggle; otherwise it only
        // shows instructions to start screen recording in the other platform's app.
        if (channels) {
            pushStatus = ui.text("尚未推流 · 视频号不会看到画面", 13, Color.WHITE, false);
            controls.addView(pushStatus);
            ui.space(controls, 8);
            controls.addView(ui.button("连接视频号推流", true, this::togglePush));
        } else {
            controls.addView(ui.text("抖音录屏 · 请在抖音选择录屏开播并返回此画面，确认观众端画面和麦克风",
                    13, Color.WHITE, false));
        }
        // Hidden until `render` finds a camera layer.
        cameraSwitch = ui.button("切换前后摄像头", false, this::flipCamera);
        cameraSwitch.setVisibility(View.GONE);
        controls.addView(cameraSwitch);
        ui.space(controls, 8);
        // Bumping `generation` first makes every in-flight callback of the previous load or render
        // stale before the new chain starts.
        controls.addView(ui.button("重新加载画布", false, () -> { generation++; load(); }));
        controls.addView(ui.button("返回画布编辑", false, this::leave));
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Tapping anywhere on the canvas shows or hides the control panel.
        root.setOnClickListener(tapped -> controls.setVisibility(
                controls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        setContentView(root);
        IntentFilter events = new IntentFilter("net.dratevik.livecanvas.channels.STATUS");
        // Registered as not exported, so only broadcasts from within the app reach `pushEvents`.
        ContextCompat.registerReceiver(this, pushEvents, events, ContextCompat.RECEIVER_NOT_EXPORTED);
        // On Android 13 and later the system back gesture is routed to `leave`; `onBackPressed`
        // covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::leave);
    }

    @Override protected void onStart() {
        super.onStart();
        // Immersive sticky flags hide the status and navigation bars so the captured screen shows
        // only the canvas.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Each return to the foreground reloads from the server with a new generation, because
        // `onStop` released all media.
        active = true;
        generation++;
        load();
    }

    @Override protected void onStop() {
        super.onStop();
        active = false;
        // The generation bump invalidates pending API and player callbacks, and removing timer
        // callbacks cancels queued retries. The camera is only stopped here; it is released by the
        // next render or by `onDestroy`.
        generation++;
        timer.removeCallbacksAndMessages(null);
        releaseVideoLayers();
        if (cameraPreview != null) cameraPreview.stop();
        // A push never continues while the activity is in the background.
        if (channels && ChannelsBroadcastService.isActive(streamId)) stopPush();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        active = false;
        generation++;
        releaseVideoLayers();
        if (cameraPreview != null) { cameraPreview.release(); cameraPreview = null; }
        api.close();
        timer.removeCallbacksAndMessages(null);
        // When `onCreate` returned early, the receiver was never registered, and the exception
        // thrown here is ignored.
        try { unregisterReceiver(pushEvents); } catch (Exception ignored) {}
    }

    /**
     * Releases every player and chroma view and empties both lists; the views themselves stay in
     * `layers` until the next render removes them.
     */
    private void releaseVideoLayers() {
        for (ExoPlayer player : videos) player.release();
        videos.clear();
        for (NativeChromaVideoView view : chromaVideos) view.release();
        chromaVideos.clear();
    }

    /**
     * Starts the request chain scene → (campaign voice check) → assets → knowledge → commerce
     * products → render. Every callback first checks `current`, which also requires the ids
     * captured here to still match.
     */
    private void load() {
        final int runId = generation;
        final String activeWorkspace = workspace;
        final String activeCampaign = campaignId;
        final String activeScene = sceneId;
        // Callbacks from an older load or another scene are ignored.
        final BooleanSupplier current = () -> active && runId == generation && !isFinishing()
                && !isDestroyed() && activeWorkspace.equals(workspace)
                && activeCampaign.equals(campaignId) && activeScene.equals(sceneId);
        // Resetting error and readiness here keeps push blocked while the chain is running.
        releaseVideoLayers();
        mediaFrameReady = false;
        mediaError = false;
        status.setText("正在读取完整画布…");
        api.request("GET", "/api/live/scenes/" + NativeApi.enc(sceneId) + "?workspaceId="
                + NativeApi.enc(workspace), null, (result, failure) -> {
            if (!current.getAsBoolean()) return;
            if (failure != null) {
                status.setText(failure.display());
                return;
            }
            scene = NativeApi.object(result);
            JSONObject canvas = NativeSceneModel.parse(scene.opt("canvas"));
            // A canvas needing a live avatar stops the chain here; `rejectCloudAvatar` has already
            // torn down the views and shown the message.
            if (rejectCloudAvatar(canvas)) return;
            requiresAvatar = false;
            // Defined before the voice check because it runs from two places: directly when no
            // original-voice layer exists, or after the campaign check passes.
            Runnable continueAfterVoice = () -> api.request("GET",
                    "/api/live/assets?workspaceId=" + NativeApi.enc(workspace), null, (assetsResult, assetsFailure) -> {
                        if (!current.getAsBoolean()) return;
                        if (assetsFailure != null) {
                            status.setText(assetsFailure.display());
                            return;
                        }
                        assets.clear();
                        // The list may arrive as a bare array or as an object with "items"; both
                        // forms are accepted. Entries that are not objects are skipped, and a
                        // duplicate id keeps the last entry.
                        JSONArray assetArray = assetsResult instanceof JSONArray ? (JSONArray) assetsResult
                                : NativeApi.array(NativeApi.object(assetsResult).opt("items"));
                        for (int index = 0; index < assetArray.length(); index++) {
                            JSONObject asset = assetArray.optJSONObject(index);
                            if (asset != null) assets.put(asset.optString("id"), asset);
                        }
                        api.request("GET", "/api/live/knowledge?workspaceId=" + NativeApi.enc(workspace)
                                + "&campaignId=" + NativeApi.enc(campaignId), null, (knowledge, knowledgeFailure) -> {
                                    if (!current.getAsBoolean()) return;
                                    // A failed knowledge request does not stop loading;
                                    // `productName` becomes empty, and `render` then flags plain
                                    // product layers as errors instead of showing inaccurate data.
                                    productName = knowledgeFailure == null
                                            ? NativeApi.object(NativeApi.object(knowledge).opt("selected"))
                                            .optString("name") : "";
                                    loadCommerceProducts(runId, 0);
                                });
                    });
            JSONArray liveArray = NativeApi.array(canvas.opt("layers"));
            // Layers below the camera-cover index are not live. A negative index is clamped to 0,
            // so all layers count. Example: an index of 2 skips layers 0 and 1; an index of -1
            // scans from 0.
            int firstLiveLayer = Math.max(0, NativeSceneModel.cameraCoverIndex(liveArray));
            boolean hasOriginalVoice = false;
            // Stops at the first visible layer bound to an original voice; one such layer is
            // enough to require the campaign check.
            for (int index = firstLiveLayer; index < liveArray.length(); index++) {
                JSONObject layer = liveArray.optJSONObject(index);
                if (layer != null && layer.optBoolean("visible", true)
                        && NativeAvatarOriginalBinding.isOriginal(layer)) {
                    hasOriginalVoice = true;
                    break;
                }
            }
            if (!hasOriginalVoice) {
                continueAfterVoice.run();
                return;
            }
            status.setText("正在核对原声与本场口播…");
            // Captured so the check compares the campaign with the scene this load began for.
            final String expectedScene = sceneId;
            api.request("GET", "/api/live/campaigns?workspaceId=" + NativeApi.enc(workspace), null,
                    (campaigns, campaignFailure) -> {
                        if (!current.getAsBoolean()) return;
                        JSONArray campaignArray = campaigns instanceof JSONArray ? (JSONArray) campaigns
                                : NativeApi.array(NativeApi.object(campaigns).opt("items"));
                        JSONObject source = null;
                        if (campaignFailure == null) {
                            for (int index = 0; index < campaignArray.length(); index++) {
                                JSONObject candidate = campaignArray.optJSONObject(index);
                                if (candidate != null && campaignId.equals(candidate.optString("id"))) {
                                    source = candidate;
                                    break;
                                }
                            }
                        }
                        // Fails closed. A request failure, a campaign missing from the list, a
                        // campaign pointing to another scene, or modified spoken content all stop
                        // the chain with an error, so `render` never runs and push stays blocked.
                        if (campaignFailure != null || source == null
                                || !expectedScene.equals(source.optString("sceneId"))
                                || NativeAvatarDefaultVoice.modifiedContent(source, false)) {
                            mediaError = true;
                            mediaFrameReady = false;
                            controls.setVisibility(View.VISIBLE);
                            // A found but mismatched campaign gets the "content changed" message;
                            // a failed request or missing campaign gets the "not yet checked" one.
                            status.setText(campaignFailure == null && source != null
                                    ? "商品或口播已变化，原声仍是旧台词。请返回画布选择朗读音色。"
                                    : "本场口播暂未核对，请返回画布或重新加载。");
                            return;
                        }
                        continueAfterVoice.run();
                    });
        });
    }

    /**
     * Scans all layers, not only those above the camera cover, for a visible product layer with
     * role "commerce_product"; without one it renders at once. Failures are retried after 1.5 s
     * while `attempt` < 2, so at most three requests: attempts 0, 1 and 2.
     */
    private void loadCommerceProducts(int runId, int attempt) {
        JSONObject parsed = NativeSceneModel.parse(scene.opt("canvas"));
        JSONArray liveArray = NativeApi.array(parsed.opt("layers"));
        boolean needsCommerceProduct = false;
        for (int index = 0; index < liveArray.length(); index++) {
            JSONObject layer = liveArray.optJSONObject(index);
            if (layer != null && layer.optBoolean("visible", true)
                    && "product".equals(layer.optString("type"))
                    && "commerce_product".equals(NativeApi.object(layer.opt("properties")).optString("role"))) {
                needsCommerceProduct = true;
            }
        }
        if (!needsCommerceProduct) { postRender(runId); return; }
        api.request("GET", "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspace)
                + "&campaignId=" + NativeApi.enc(campaignId)
                + "&purpose=product_sticker&references=1", null, (result, failure) -> {
                    // Only `active` and `generation` are checked here, unlike the `current` check
                    // in `load`.
                    if (!active || runId != generation) return;
                    if (failure != null) {
                        status.setText("本场商品图片暂未读取 · 正在重试…");
                        if (attempt < 2) {
                            timer.postDelayed(() -> {
                                if (active && runId == generation) loadCommerceProducts(runId, attempt + 1);
                            }, 1_500);
                        } else {
                            // After the third failure the chain ends without render, and the
                            // status tells the user to reload.
                            mediaError = true;
                            status.setText("商品图片读取失败，请点击重新加载画布");
                        }
                        return;
                    }
                    commerceProducts.clear();
                    // Refilled wholesale, so products removed on the server do not linger between
                    // loads.
                    JSONArray tasks = NativeApi.array(result);
                    for (int index = 0; index < tasks.length(); index++) {
                        JSONObject task = tasks.optJSONObject(index);
                        if (task != null) commerceProducts.put(task.optString("id"), task);
                    }
                    postRender(runId);
                });
    }

    /**
     * Defers `render` to the stage's message queue and rechecks `active` and `generation` when it
     * runs, because the load may have been superseded in between.
     */
    private void postRender(int runId) { stage.post(() -> { if (active && runId == generation) render(); }); }

    /**
     * Fetches the bitmap, then prepares it off the main path. A missing bitmap or a null prepared
     * result both go to the shared retry path, and success caches the prepared bitmap by URL
     * before counting the layer ready.
     */
    private void loadCommerceImage(String imageUrl, NativeCommerceProductView view,
            int runId, int attempt) {
        api.mediaPoster(workspace, imageUrl, false, (bitmap, error) -> {
            if (!active || runId != generation) return;
            if (error == null && bitmap instanceof Bitmap) {
                NativeCommerceProduct.prepareAsync((Bitmap) bitmap, prepared -> {
                    if (!active || runId != generation) return;
                    if (prepared == null) {
                        commerceImageFailed(imageUrl, view, runId, attempt);
                        return;
                    }
                    commerceProductImages.put(imageUrl, prepared);
                    view.setImage(prepared);
                    markMediaReady();
                });
                return;
            }
            commerceImageFailed(imageUrl, view, runId, attempt);
        });
    }

    /**
     * Same schedule as product loading: retries at 1.5 s intervals while `attempt` < 2, for three
     * tries in all. The last failure marks a media error, clears readiness and stops any running
     * push.
     */
    private void commerceImageFailed(String imageUrl, NativeCommerceProductView view,
            int runId, int attempt) {
        if (!active || runId != generation) return;
        status.setText("商品图片暂未加载 · 正在重试…");
        if (attempt < 2) {
            timer.postDelayed(() -> {
                if (active && runId == generation) {
                    loadCommerceImage(imageUrl, view, runId, attempt + 1);
                }
            }, 1_500);
            return;
        }
        mediaError = true;
        mediaFrameReady = false;
        status.setText("商品图片加载失败，请重新加载画布或返回更换图片");
        if (channels && ChannelsBroadcastService.isActive(streamId)) stopPush();
    }

    /**
     * Rebuilds every view from the stored scene in two passes: the first counts expected media
     * layers and detects avatars, the second creates views. Pre-incrementing `generation` gives
     * this render a fresh run id, so callbacks from the load chain or an earlier render are
     * dropped.
     */
    private void render() {
        if (!active || scene == null) return;
        JSONObject canvas = NativeSceneModel.parse(scene.opt("canvas"));
        if (rejectCloudAvatar(canvas)) return;
        final int runId = ++generation;
        mediaFrameReady = false;
        mediaError = false;
        requiresAvatar = false;
        mediaLayersExpected = 0;
        mediaLayersReady = 0;
        cameraFrameCounted = false;
        releaseVideoLayers();
        // The camera preview is released, not just stopped, because a new one is created for any
        // camera layer below.
        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }
        hasCamera = false;
        cameraSwitch.setVisibility(View.GONE);
        layers.removeAllViews();
        // A template background is drawn from the canvas JSON on every `onDraw`, sized to the
        // view, and added first so it sits beneath all layers.
        if (canvas.optJSONObject("template") != null) {
            layers.addView(new View(this) {
                @Override protected void onDraw(Canvas target) {
                    super.onDraw(target);
                    NativeCommerceTemplate.drawBackground(target,
                            new RectF(0, 0, getWidth(), getHeight()), canvas);
                }
            }, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Only the exact value "16:9" gives landscape; any other or missing value gives 9:16
        // portrait.
        double ratio = "16:9".equals(scene.optString("aspectRatio"))
                ? 16.0 / 9.0 : 9.0 / 16.0;
        int[] size = NativeCanvasViewport.size(root.getWidth(), root.getHeight(), ratio,
                NativeCanvasViewport.fillsScreen(this));
        int width = size[0];
        int height = size[1];
        stage.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        // An unparsable colour falls back to the same default as a missing one.
        try { stage.setBackgroundColor(Color.parseColor(canvas.optString("background", "#101713"))); }
        catch (Exception error) { stage.setBackgroundColor(0xff101713); }
        JSONArray liveArray = NativeApi.array(canvas.opt("layers"));
        int firstLiveLayer = Math.max(0, NativeSceneModel.cameraCoverIndex(liveArray));
        // First pass. `mediaLayersExpected` counts each visible layer that later reports through
        // `markMediaReady`: template material, image, video, original-voice, camera and commerce
        // product. Image and video layers are counted even when their asset is missing, which
        // keeps the frame from ever becoming ready.
        for (int index = firstLiveLayer; index < liveArray.length(); index++) {
            JSONObject layer = liveArray.optJSONObject(index);
            if (layer != null && layer.optBoolean("visible", true)
                    && "avatar".equals(layer.optString("type"))
                    && !NativeAvatarOriginalBinding.isOriginal(layer)) {
                requiresAvatar = true;
            }
            if (layer != null && layer.optBoolean("visible", true) && (
                    !NativeTemplateDraft.materialRole(canvas, layer).isEmpty()
                            || "image".equals(layer.optString("type"))
                            || "video".equals(layer.optString("type"))
                            || NativeAvatarOriginalBinding.isOriginal(layer)
                            || "camera".equals(layer.optString("type"))
                            || ("product".equals(layer.optString("type"))
                            && "commerce_product".equals(
                            NativeApi.object(layer.opt("properties")).optString("role"))))) {
                mediaLayersExpected++;
            }
        }
        // A visible avatar that is not bound to an original voice cannot be shown here, so
        // rendering stops with `layers` already empty.
        if (requiresAvatar) {
            status.setText("主播需要动作视频和本场口播 · 请返回画布准备数字人直播");
            return;
        }
        // Counts layers that put visible content on screen; if it stays 0, the status asks the
        // user to add content.
        int rendered = 0;
        for (int index = firstLiveLayer; index < liveArray.length(); index++) {
            JSONObject layer = liveArray.optJSONObject(index);
            if (layer == null || !layer.optBoolean("visible", true)) continue;
            // Layers bound to an original voice are played as video, whatever their stored type.
            String type = NativeAvatarOriginalBinding.isOriginal(layer)
                    ? "video" : layer.optString("type");
            JSONObject props = NativeApi.object(layer.opt("properties"));
            // Geometry is in percent of the stage. Example: stage 1080×1920, layer width 50,
            // height 25, x 10, y 5 gives 540×480 px at left 108, top 96. The Math.max keeps each
            // size at least 1 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.max(1, (int) (width * layer.optDouble("width", 100) / 100.0)),
                    Math.max(1, (int) (height * layer.optDouble("height", 100) / 100.0)));
            params.leftMargin = (int) (width * layer.optDouble("x", 0) / 100.0);
            params.topMargin = (int) (height * layer.optDouble("y", 0) / 100.0);
            // Template material takes precedence over the layer's own type; a missing or recycled
            // bitmap is an error but still counts as rendered.
            if (!NativeTemplateDraft.materialRole(canvas, layer).isEmpty()) {
                rendered++;
                Bitmap material = NativeTemplateShowcase.draftMaterialBitmap(this, canvas, layer);
                if (material == null || material.isRecycled()) {
                    mediaError = true;
                    status.setText("模板素材未能加载，请返回画布检查后再开播");
                    continue;
                }
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(material);
                // Opacity is clamped to 0–100 before scaling, so 150 becomes alpha 1.0 and -20
                // becomes 0.
                image.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                image.setRotation((float) layer.optDouble("rotation", 0));
                layers.addView(image, params);
                markMediaReady();
                continue;
            }
            if (type.equals("camera")) {
                rendered++;
                hasCamera = true;
                cameraSwitch.setVisibility(View.VISIBLE);
                final int expectedRun = runId;
                // The camera's ready callback adds to the count once per run, guarded by
                // `cameraFrameCounted`. Failure takes the count back, marks an error and stops any
                // running push.
                cameraPreview = new NativeCameraPreview(this, CAMERA_PERMISSION,
                        props.optString("facing", "back"), new NativeCameraPreview.Listener() {
                    @Override public void ready() {
                        if (active && expectedRun == generation && !cameraFrameCounted) {
                            cameraFrameCounted = true;
                            markMediaReady();
                        }
                    }

                    @Override public void failed(String message) {
                        if (!active || expectedRun != generation) return;
                        if (cameraFrameCounted) mediaLayersReady = Math.max(0, mediaLayersReady - 1);
                        cameraFrameCounted = false;
                        mediaError = true;
                        mediaFrameReady = false;
                        status.setText(message + " · 请返回画布检查摄像头");
                        if (channels && ChannelsBroadcastService.isActive(streamId)) {
                            stopPush();
                        }
                    }
                });
                // Mirroring defaults to on for the front camera and off otherwise, unless the
                // layer sets "mirror".
                cameraPreview.setMirror(props.optBoolean("mirror",
                        "front".equals(props.optString("facing", "back"))));
                layers.addView(cameraPreview, params);
                cameraPreview.start(true);
            } else if (type.equals("product")
                    && "commerce_product".equals(props.optString("role"))) {
                rendered++;
                JSONObject productSource = commerceProducts.get(props.optString("productId"));
                String imageUrl = productSource == null ? ""
                        : productSource.optString("primaryImageUrl");
                NativeCommerceProductView productView = new NativeCommerceProductView(this);
                productView.setAlpha((float) Math.max(0,
                        Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                productView.setRotation((float) layer.optDouble("rotation", 0));
                layers.addView(productView, params);
                if (imageUrl.isEmpty()) {
                    mediaError = true;
                    status.setText("本场商品没有可读取图片，请返回更换商品图");
                } else {
                    Bitmap cached = commerceProductImages.get(imageUrl);
                    if (cached == null || cached.isRecycled()) {
                        loadCommerceImage(imageUrl, productView, runId, 0);
                    } else {
                        productView.setImage(cached);
                        markMediaReady();
                    }
                }
            } else if (type.equals("image") || type.equals("video")) {
                // The asset must exist and its "kind" must equal the layer type; otherwise the
                // layer is skipped with an error and not counted as rendered.
                JSONObject asset = assets.get(props.optString("assetId"));
                if (asset == null || !type.equals(asset.optString("kind"))) {
                    mediaError = true;
                    status.setText("画布有素材不可用，请返回更换后再输出");
                    continue;
                }
                rendered++;
                if (type.equals("image")) {
                    ImageView image = new ImageView(this);
                    // Full-image layers are letterboxed (FIT_CENTER); others fill their box and
                    // crop (CENTER_CROP).
                    boolean fullImage = NativeSceneModel.showFullImage(layer);
                    image.setScaleType(fullImage ? ImageView.ScaleType.FIT_CENTER
                            : ImageView.ScaleType.CENTER_CROP);
                    image.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                    image.setRotation((float) layer.optDouble("rotation", 0));
                    layers.addView(image, params);
                    api.mediaPoster(workspace, asset.optString("url"), false, (bitmap, error) -> {
                        // Only a loaded bitmap counts the layer ready; an error flags the canvas,
                        // and a null error without a bitmap changes nothing.
                        if (active && runId == generation && error == null && bitmap instanceof Bitmap) {
                            image.setImageBitmap((Bitmap) bitmap);
                            markMediaReady();
                        } else if (active && runId == generation && error != null) {
                            mediaError = true;
                            status.setText("图片加载失败，请返回画布更换素材");
                        }
                    });
                } else {
                    // With green removal, the chroma view supplies its surface asynchronously and
                    // the player is created later from the signed URL, in either order. The
                    // one-element arrays let whichever arrives second connect the player to the
                    // surface.
                    boolean removeGreen = props.optBoolean("removeGreen", false);
                    NativeChromaVideoView chromaView = null;
                    final ExoPlayer[] delayedPlayer = {null};
                    final Surface[] delayedSurface = {null};
                    if (removeGreen) {
                        chromaView = new NativeChromaVideoView(this, surface -> runOnUiThread(() -> {
                            if (!active || runId != generation) return;
                            delayedSurface[0] = surface;
                            if (delayedPlayer[0] != null) delayedPlayer[0].setVideoSurface(surface);
                        }));
                    }
                    if (chromaView != null) {
                        chromaView.setFit(props.optString("fit"));
                        chromaView.setChroma(NativeChromaKey.parseColor(
                                        props.optString("chromaColor", "#00FF00")),
                                props.optInt("chromaTolerance", 50), "black".equals(props.optString("chromaMode")));
                        chromaVideos.add(chromaView);
                    }
                    // A plain TextureView is used only when no chroma keying is requested, so
                    // exactly one of `chromaView` and `texture` is non-null.
                    TextureView texture = removeGreen ? null : new TextureView(this);
                    View surfaceView = chromaView != null ? chromaView : texture;
                    surfaceView.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                    surfaceView.setRotation((float) layer.optDouble("rotation", 0));
                    layers.addView(surfaceView, params);
                    NativeChromaVideoView finalChromaView = chromaView;
                    TextureView finalTexture = texture;
                    final int videoRun = runId;
                    // The player is built only after a signed URL arrives; a failed or non-string
                    // result marks the layer failed with no retry.
                    api.signedMediaUrl(workspace, asset.optString("url"), (uri, error) -> {
                        if (!active || videoRun != generation) return;
                        if (error != null || !(uri instanceof String)) {
                            mediaError = true;
                            status.setText("视频加载失败，请返回画布更换素材");
                            return;
                        }
                        // Decoder fallback lets a failing hardware decoder fall back to another;
                        // asynchronous codec queueing is turned off.
                        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
                                .forceDisableMediaCodecAsynchronousQueueing()
                                .setEnableDecoderFallback(true);
                        ExoPlayer player = new ExoPlayer.Builder(this, renderers).build();
                        // Allowing capture by all lets playback-capture APIs record this audio;
                        // the final `true` makes the player handle audio focus.
                        player.setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(C.USAGE_MEDIA)
                                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                                        .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
                                        .build(), true);
                        // Videos are muted unless the layer sets "muted" to false; "loop" defaults
                        // to true, giving REPEAT_MODE_ONE.
                        player.setVolume(props.optBoolean("muted", true) ? 0f : 1f);
                        if (finalChromaView != null) {
                            delayedPlayer[0] = player;
                            if (delayedSurface[0] != null) player.setVideoSurface(delayedSurface[0]);
                        } else player.setVideoTextureView(finalTexture);
                        player.setRepeatMode(props.optBoolean("loop", true)
                                ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
                        player.setMediaItem(MediaItem.fromUri((String) uri));
                        boolean[] firstFrame = {false};
                        int[] retries = {0};
                        player.addListener(new Player.Listener() {
                            // The chroma view gets the display aspect including pixel ratio.
                            // Example: 1920×1080 with ratio 1.0 gives 1.78. A TextureView is
                            // fitted to contain or cover instead.
                            @Override public void onVideoSizeChanged(VideoSize size) {
                                if (!active || videoRun != generation) return;
                                if (finalChromaView != null && size.height > 0) {
                                    finalChromaView.setVideoAspect(size.width * size.pixelWidthHeightRatio / size.height);
                                } else if (finalTexture != null) {
                                    NativeMediaLayer.fit(finalTexture, size,
                                            "contain".equals(props.optString("fit")));
                                }
                            }

                            // Counts the layer ready only once per run, until an error resets
                            // `firstFrame`.
                            @Override public void onRenderedFirstFrame() {
                                if (active && videoRun == generation && !firstFrame[0]) {
                                    firstFrame[0] = true;
                                    retries[0] = 0;
                                    markMediaReady();
                                }
                            }

                            // An error takes back this layer's ready count. Decoder init or
                            // decoding failures are final. Other errors get up to three reconnects
                            // with a freshly signed URL, resuming at the last position. `retries`
                            // resets on each first frame, so the limit applies to consecutive
                            // failures.
                            @Override public void onPlayerError(PlaybackException playbackError) {
                                if (!active || videoRun != generation) return;
                                if (firstFrame[0]) {
                                    firstFrame[0] = false;
                                    mediaLayersReady = Math.max(0, mediaLayersReady - 1);
                                    mediaFrameReady = false;
                                }
                                if (playbackError.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                                        || playbackError.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED) {
                                    failMediaPlayback();
                                    status.setText("设备视频解码失败，请更换兼容的 MP4 或在真机检查");
                                } else if (++retries[0] <= 3) {
                                    long position = Math.max(0, player.getCurrentPosition());
                                    status.setText("视频连接中断，正在重新连接…");
                                    api.signedMediaUrl(workspace, asset.optString("url"), (renewed, renewError) -> {
                                        if (!active || videoRun != generation) return;
                                        if (renewError != null || !(renewed instanceof String)) {
                                            failMediaPlayback();
                                            return;
                                        }
                                        player.setMediaItem(MediaItem.fromUri((String) renewed));
                                        player.prepare();
                                        player.seekTo(position);
                                        player.play();
                                    });
                                } else {
                                    failMediaPlayback();
                                }
                            }
                        });
                        // Tracked so `releaseVideoLayers` frees it on the next render or on stop.
                        videos.add(player);
                        player.prepare();
                        player.play();
                    });
                }
            } else if (type.equals("clock")) {
                // Clocks need no loading, so they count as rendered but are not in the expected
                // media count.
                NativeClockFace clock = new NativeClockFace(this, props.optString("style", "analog"));
                clock.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                clock.setRotation((float) layer.optDouble("rotation", 0));
                layers.addView(clock, params);
                rendered++;
            } else if (type.equals("background") || type.equals("captions")) {
                continue;
            } else if (type.equals("logo") || type.equals("text")) {
                // Text and logo layers always get a view, but count as rendered only when their
                // "text" is non-empty.
                if (!props.optString("text").isEmpty()) rendered++;
                NativeTextOverlay text = new NativeTextOverlay(this, layer, width);
                text.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                text.setRotation((float) layer.optDouble("rotation", 0));
                layers.addView(text, params);
                continue;
            } else {
                rendered++;
                // Any other type becomes a labelled box. Plain product layers show `productName`
                // and are flagged as errors when it is empty, so a placeholder card cannot be
                // pushed.
                if (type.equals("product") && productName.isEmpty()) {
                    mediaError = true;
                    status.setText("本场商品资料未加载，不能输出不准确的商品卡片");
                }
                String label = type.equals("product")
                        ? (productName.isEmpty() ? "商品资料待同步" : productName)
                        : props.optString("text", layer.optString("label"));
                TextView text = ui.text(label, 15, (android.graphics.Color.WHITE), true);
                text.setGravity(Gravity.CENTER);
                text.setBackgroundColor(0xaa0d2023);
                text.setAlpha((float) Math.max(0, Math.min(100, layer.optDouble("opacity", 100))) / 100f);
                text.setRotation((float) layer.optDouble("rotation", 0));
                layers.addView(text, params);
            }
        }
        // If every expected layer became ready during this pass, for example only cached images,
        // or none were expected, the frame is ready now and a waiting capture starts. Otherwise
        // readiness waits for `markMediaReady`.
        if (rendered == 0) {
            status.setText("请先在画布添加可显示的内容，再输出到平台");
        } else if (!mediaError && (mediaLayersExpected == 0 || mediaLayersReady >= mediaLayersExpected)) {
            mediaFrameReady = true;
            status.setText(mediaLayersExpected == 0 ? "本机静态画布已就绪 · 平台观众端仍需确认"
                    : "本机画布已就绪 · 平台观众端仍需确认");
            startPendingPush();
        } else if (!mediaError) {
            status.setText("正在准备画布画面…");
        }
    }

    /**
     * Checks run in order: stop if pushing; require Android 10 or later; require a ready,
     * error-free frame; request microphone permission (request code 81); then ask for screen
     * capture.
     */
    private void togglePush() {
        if (ChannelsBroadcastService.isActive(streamId)) stopPush();
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            pushStatus.setText("需要 Android 10 或更新版本");
        else if (requiresAvatar || mediaError || !mediaFrameReady)
            pushStatus.setText(requiresAvatar ? "请先启动数字人资源" : mediaError
                    ? "画布有素材播放失败，请先修复" : "请等待画布素材首帧加载完成");
        else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 81);
        } else requestCapture();
    }

    /**
     * Readiness needs at least one expected layer; a canvas with none is marked ready by `render`
     * instead. Example: with 3 expected, the third call sets ready and starts any pending push
     * unless an error was recorded.
     */
    private void markMediaReady() {
        mediaLayersReady++;
        mediaFrameReady = mediaLayersExpected > 0 && mediaLayersReady >= mediaLayersExpected;
        if (mediaFrameReady && !mediaError) {
            status.setText("本机画布已就绪 · 平台观众端仍需确认");
            startPendingPush();
        }
    }

    /**
     * A flip that succeeds takes back the camera's ready count and clears readiness; the preview's
     * ready callback counts it again on the new camera's first frame.
     */
    private void flipCamera() {
        if (cameraPreview == null) return;
        if (!cameraPreview.flip()) {
            status.setText("这台设备没有另一侧摄像头");
            return;
        }
        if (cameraFrameCounted) mediaLayersReady = Math.max(0, mediaLayersReady - 1);
        cameraFrameCounted = false;
        mediaFrameReady = false;
        status.setText("正在切换摄像头…");
    }

    /**
     * Used for unrecoverable video failures: marks the error, clears readiness and stops any
     * running push.
     */
    private void failMediaPlayback() {
        mediaError = true;
        mediaFrameReady = false;
        status.setText("视频播放中断，请返回画布检查素材");
        if (channels && ChannelsBroadcastService.isActive(streamId)) stopPush();
    }

    /**
     * Returns false when the canvas needs no live avatar. Otherwise it bumps `generation` to drop
     * pending callbacks, discards any waiting capture grant, removes all media and views, stops a
     * running push and shows the controls with a message.
     */
    private boolean rejectCloudAvatar(JSONObject canvas) {
        if (!NativeTemplateDraft.needsLiveAvatar(canvas)) return false;
        generation++;
        requiresAvatar = true;
        mediaError = true;
        mediaFrameReady = false;
        pendingCaptureData = null;
        pendingCaptureResult = 0;
        pendingEndpoint = null;
        releaseVideoLayers();
        if (cameraPreview != null) {
            cameraPreview.release();
            cameraPreview = null;
        }
        hasCamera = false;
        cameraFrameCounted = false;
        cameraSwitch.setVisibility(View.GONE);
        layers.removeAllViews();
        if (channels && ChannelsBroadcastService.isActive(streamId)) stopPush();
        controls.setVisibility(View.VISIBLE);
        status.setText("本场包含数字人，请返回画布点击“开始直播”，准备主播动作和本场口播。");
        return true;
    }

    /**
     * The gates are checked again because permission dialogs may have taken time while the canvas
     * changed; on failure the controls stay visible. The controls are hidden before capture so
     * they do not appear on screen.
     */
    private void requestCapture() {
        if (!active || requiresAvatar || mediaError || !mediaFrameReady) {
            controls.setVisibility(View.VISIBLE);
            return;
        }
        controls.setVisibility(View.GONE);
        MediaProjectionManager manager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_PERMISSION);
    }

    /**
     * Every result is forwarded to the camera preview, which handles its own request code; code 81
     * is the microphone request from `togglePush`.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (cameraPreview != null) cameraPreview.onPermissionResult(request, results);
        if (request == 81) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) requestCapture();
            else pushStatus.setText("未授权录制声音，无法推流完整音画");
        }
    }

    /**
     * A cancelled or empty capture grant just restores the controls. A valid grant is stored with
     * the endpoint resolved from the saved address and key, then started now or when the frame
     * becomes ready.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != CAPTURE_PERMISSION) return;
        if (result != RESULT_OK || data == null) {
            controls.setVisibility(View.VISIBLE);
            return;
        }
        // Errors or an avatar requirement that appeared during the capture dialog discard the
        // grant.
        if (requiresAvatar || mediaError) { controls.setVisibility(View.VISIBLE); return; }
        JSONObject dest = new OutputDestinationStore(this).read(userId, workspace, campaignId);
        String siteEndpoint;
        try {
            siteEndpoint = ChannelsDestination.resolve(
                    dest.optString("address"), dest.optString("key"));
        } catch (IllegalArgumentException error) {
            controls.setVisibility(View.VISIBLE);
            pushStatus.setText("视频号推流地址无效，请返回修改");
            return;
        }
        pendingCaptureData = data;
        pendingCaptureResult = result;
        pendingEndpoint = siteEndpoint;
        if (mediaFrameReady) startPendingPush();
        else pushStatus.setText("已授权录屏 · 等待画布首帧再开始推流");
    }

    /**
     * Runs only when a grant and endpoint are waiting and the frame is ready with no error.
     * Clearing them before starting the service means each grant is used at most once, even if
     * starting fails. The microphone flag follows whether the canvas has a camera layer.
     */
    private void startPendingPush() {
        if (!active || requiresAvatar || !mediaFrameReady || mediaError || pendingCaptureData == null
                || pendingEndpoint == null) return;
        Intent intent = new Intent(this, ChannelsBroadcastService.class)
                .setAction("net.dratevik.livecanvas.channels.START")
                .putExtra("sessionId", streamId).putExtra("workspaceId", workspace)
                .putExtra("campaignId", campaignId).putExtra("userId", userId)
                .putExtra("sceneId", sceneId).putExtra("endpoint", pendingEndpoint)
                .putExtra("useMicrophone", hasCamera)
                .putExtra("projectionResult", pendingCaptureResult)
                .putExtra("projectionData", pendingCaptureData);
        pendingCaptureData = null;
        pendingEndpoint = null;
        try { startForegroundService(intent); }
        catch (RuntimeException error) {
            controls.setVisibility(View.VISIBLE);
            pushStatus.setText("无法启动推流服务");
        }
    }

    /**
     * Sends the stop action to the broadcast service and updates the status line without waiting
     * for confirmation.
     */
    private void stopPush() {
        startService(new Intent(this, ChannelsBroadcastService.class)
                .setAction("net.dratevik.livecanvas.channels.STOP"));
        pushStatus.setText("视频号推流已停止");
    }

    /**
     * While a push is running, leaving asks for confirmation and finishing stops the push through
     * `onStop`; otherwise the activity simply finishes.
     */
    private void leave() {
        if (channels && ChannelsBroadcastService.isActive(streamId)) {
            new AlertDialog.Builder(this).setTitle("停止视频号推流？")
                    .setMessage("离开本机画布会停止视频号推流；还需到视频号助手确认停播。")
                    .setNegativeButton("继续播放", null)
                    .setPositiveButton("停止并返回", (dialog, selected) -> finish()).show();
        } else finish();
    }

    /**
     * Older Android versions route back presses through the same confirmation as the API 33
     * callback.
     */
    @Override public void onBackPressed() { leave(); }
}
