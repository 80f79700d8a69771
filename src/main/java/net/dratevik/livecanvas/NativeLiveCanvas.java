package net.dratevik.livecanvas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state for one session's canvas, read and written on the main thread; the only
 * background work is the manifest download on the single-thread executor, whose result is posted
 * back with runOnUiThread. Package-private methods take lifecycle, back, permission and
 * activity-result events, and private methods do the rest.
 */
final class NativeLiveCanvas {
  /**
   * Request codes for the screen-capture consent, the audio permission and the camera permission.
   * onActivityResult and onRequestPermissionsResult match the first two, and the camera code is
   * handed to NativeCameraPreview.
   */
  private static final int CAPTURE_PERMISSION = 72;
  private static final int AUDIO_PERMISSION = 71;
  private static final int CAMERA_PERMISSION = 73;

  private final Activity host;
  /**
   * Run when the operator chooses to edit the canvas; leave() runs it only after any active
   * channels push has been stopped or was never running.
   */
  private final Runnable onEdit;
  /**
   * onSwitchSource and onEnded may be null through the shorter constructors. editSource falls back
   * to an info dialog when there is no switch callback, and controlSession skips onEnded when it
   * is null.
   */
  private final Runnable onSwitchSource;
  private final Runnable onEnded;
  private NativeUi ui;
  /**
   * Two clients: api carries control, asset, scene and dialog requests, while liveReads carries
   * the session polls and the output chain through requestLiveRead. destroy closes both.
   */
  private NativeApi api;
  private NativeApi liveReads;
  private String workspace;
  private String session;
  private String sessionLogIdentity;
  /**
   * Both flags come from the launching intent. clearWhenReady hides the overlay once live playback
   * is first shown, and autoStartWhenReady makes updatePhaseAction send "start" once the phase
   * allows it. Each is consumed by being reset to false.
   */
  private boolean clearWhenReady;
  private boolean autoStartWhenReady;
  private boolean editingMode;
  private boolean clearScreen;
  /**
   * May be null from the intent; connect() fills it from the session reply's campaign object when
   * it is null or empty.
   */
  private String campaignId;
  private String userId;
  /**
   * True only when campaign and user ids were both supplied and the stored output destination has
   * kind "channels". When it is false the push row is never built, so pushStatus and pushButton
   * stay null.
   */
  private boolean channels;

  /**
   * Persists one-shot progress under "state:<session>" and its write time under "at:<session>", so
   * items already completed are restored as completed when the canvas is created again for the
   * same session.
   */
  private final SharedPreferences oneShotPreferences;
  private final NativeOneShotPlayback oneShots;
  private FrameLayout root;
  private FrameLayout stage;
  private FrameLayout preparationLayer;
  private FrameLayout operatorLayer;
  private View clearTap;
  private TextView status;
  private LinearLayout operatorHeader;
  private LinearLayout controls;
  private TextView phaseLabel;
  private TextView phaseAction;
  private TextView pushStatus;
  private TextView pushButton;
  private TextView cameraSwitchButton;
  private TextView previewHint;
  private TextView reconnectButton;
  private TextView mediaOnlyStatus;
  private TextView mediaOnlyButton;
  private ScrollView controlScroll;
  private LinearLayout operatorDock;
  private ExoPlayer player;
  private NativeVideoFrame video;
  private NativeChromaVideoView chromaVideo;
  private FrameLayout layers;

  /**
   * preparation gates when the first worker frame may be presented. firstPresentation tracks
   * readiness per epoch and scene generation, and whether a scene has ever been revealed.
   */
  private final NativeLivePreparation preparation = new NativeLivePreparation();
  private final NativeFirstPresentation firstPresentation =
      new NativeFirstPresentation();
  /**
   * Notified only when renderedVideoFrame actually flips, through setRenderedVideoFrame.
   */
  private Consumer<Boolean> frameAvailabilityListener;
  private boolean renderedVideoFrame;
  /**
   * When set, supplies the view shown in preparationLayer before preparation completes; without it
   * a preview board is built from the saved scene.
   */
  private Supplier<View> preparationPreview;
  private Dialog settingsSheet;
  /**
   * Non-null while a reveal is armed on the root's pre-draw pass; maybeRevealPreparedScene keeps
   * at most one armed at a time.
   */
  private ViewTreeObserver.OnPreDrawListener presentationReveal;
  /**
   * Set at the end of renderScene, and cleared at the start of each rebuild and each connection
   * generation, so a reveal is never granted for a half-built layer tree.
   */
  private boolean presentationSceneBuilt;
  /**
   * Epoch in which the worker's first frame passed the preparation gate, or -1. A rebuilt scene in
   * the same epoch can count that frame again through reuseWorkerProbeForScene.
   */
  private int presentationProbeEpoch = -1;
  /**
   * Epoch in which render() queued ordinary or one-shot media, or -1 when nothing playable was
   * queued. It is passed to preparation so frames from the idle clip or an older queue are judged
   * against it.
   */
  private int workerFrameEpoch = -1;
  /**
   * Health text shown in the dock while provisioning; updatePhaseAction clears it as soon as any
   * other phase is accepted.
   */
  private String preparationMessage = "";

  /**
   * Receives channels push status broadcasts and applies only those whose sessionId extra equals
   * this canvas's session.
   */
  private final BroadcastReceiver pushEvents =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (session != null
              && session.equals(intent.getStringExtra("sessionId"))) {
            updatePushStatus(
                intent.getStringExtra("state"),
                intent.getStringExtra("detail"));
          }
        }
      };

  /**
   * Main-thread handler for the delayed tasks here. stop, destroy, reconnect and the media switch
   * clear it with removeCallbacksAndMessages(null), which drops auto-hide, observation, retry and
   * poll tasks together.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final NativeLiveOutputState outputState =
      new NativeLiveOutputState();
  private final NativeLiveConnectionState connectionState =
      new NativeLiveConnectionState();
  /**
   * Kept as fields so removeCallbacks can cancel exactly these posts, letting
   * scheduleSessionObservation and scheduleConnect keep at most one of each queued.
   */
  private final Runnable sessionObservation = this::observeSession;
  private final Runnable connectionRetry = this::connect;
  /**
   * A single worker thread, so manifest downloads run one after another and never overlap.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();

  private boolean active;
  /**
   * Connection generation. It is incremented on start, stop, reconnect, a successful control
   * action, reauthorization and the media switch; async replies capture it and return once it has
   * moved on.
   */
  private int epoch;
  /**
   * Incremented by each renderScene; image, video, camera and product callbacks compare it so work
   * for a replaced layer tree is discarded.
   */
  private int sceneGeneration;
  /**
   * Consecutive manifest fetch failures, reset to 0 by a successful fetch. It sets the retry
   * backoff and, from 3, pauses the player.
   */
  private int failures;
  /**
   * True while the player loops the manifest's safe idle clip instead of program segments; it
   * blanks captions and prevents queue appends.
   */
  private boolean idle;
  private boolean renderedAvatarVisible;
  private boolean renderedFill;
  /**
   * Root size recorded by the last renderScene; the root layout listener rebuilds only when the
   * current size differs from it.
   */
  private int renderedRootWidth;
  private int renderedRootHeight;
  /**
   * Makes connection_failure log once per failure run; requestOutputAccess clears it and logs
   * connection_recovered when output access succeeds again.
   */
  private boolean connectionFailureLogged;
  /**
   * True while the player holds the current one-shot item; reset wherever that media may have been
   * replaced or has finished.
   */
  private boolean oneShotMediaLoaded;
  private String manifestUrl = "";
  /**
   * Concatenation of the manifest's scene, products and live matte profile. render() posts a scene
   * rebuild only when it changes, so clearing it to "" forces the next rebuild.
   */
  private String fingerprint = "";
  private JSONArray segments = new JSONArray();
  /**
   * closedLoopRevision is the loop revision the player currently repeats with REPEAT_MODE_ALL, or
   * "" when not looping; loadedLoopRevision is the last revision queued, compared to detect that a
   * new loop arrived.
   */
  private String closedLoopRevision = "";
  private String loadedLoopRevision = "";
  /**
   * Epoch in which the ordinary loop was last queued. A different epoch, or -1 after a paused
   * manifest, makes render() reload the loop queue.
   */
  private int ordinaryLoopEpoch = -1;
  /**
   * Last logged state keys; an identical key skips the log line, so repeated player events do not
   * repeat it.
   */
  private String playbackStateFingerprint = "";
  private String volumeGateFingerprint = "";
  /**
   * controlPending blocks overlapping control requests. controlSequence increments per request and
   * on start, stop and destroy, so an older reply no longer matches and is ignored.
   */
  private boolean controlPending;
  private long controlSequence;
  private NativeCameraPreview cameraPreview;
  /**
   * True when the current scene shows a camera layer. Starting a push then waits for the preview
   * to be ready, and the push service is told to use the microphone.
   */
  private boolean cameraVisible;
  /**
   * Whether the camera's ready callback has already added to mediaLayersReady, so a flip or a
   * failure subtracts it exactly once.
   */
  private boolean cameraFrameCounted;
  private AlertDialog controlFailureDialog;
  /**
   * mediaOnlyMode means the remote session was stopped and only local layers remain;
   * switchingToMedia covers the stop request in flight. Either one turns remote output off in
   * remoteOutputActive.
   */
  private boolean mediaOnlyMode;
  private boolean switchingToMedia;
  /**
   * Reset by renderScene. The expected counts are fixed before layers are built, and the ready
   * counts grow from layer callbacks; a kind is ready when ready >= expected.
   */
  private int mediaLayersExpected;
  private int mediaLayersReady;
  private int commerceFramesExpected;
  private int commerceFramesReady;
  private final List<ExoPlayer> mediaPlayers = new ArrayList<>();
  private final List<NativeChromaVideoView> mediaChromaViews = new ArrayList<>();
  private final List<TextView> captions = new ArrayList<>();
  private final List<String> urls = new ArrayList<>();
  /**
   * outputAssets maps asset id to asset JSON as loaded from the server plus editor additions.
   * editorAssets keeps only the editor additions, so loadOutputAssets can merge them back after
   * replacing the map.
   */
  private final Map<String, JSONObject> outputAssets = new HashMap<>();
  private final Map<String, JSONObject> editorAssets = new HashMap<>();
  /**
   * Keyed by layer index in the scene's layers array: the view built for that layer, and the id
   * and type it had. applySceneGeometry uses them to update geometry without a rebuild.
   */
  private final Map<Integer, View> sceneLayerViews = new HashMap<>();
  private final Map<Integer, String> sceneLayerIds = new HashMap<>();
  private final Map<Integer, String> sceneLayerTypes = new HashMap<>();
  /**
   * Auto-hide for the operator overlay, posted 8 seconds after the overlay is revealed or the
   * settings sheet closes. It clears the screen only when not editing, not already clear, with the
   * overlay visible, the control sheet closed and the phase live.
   */
  private final Runnable hideOperator =
      () -> {
        if (!editingMode && !clearScreen
            && operatorLayer.getVisibility() == View.VISIBLE
            && controlScroll.getVisibility() != View.VISIBLE
            && "live".equals(outputState.phase())) {
          setClearScreen(true);
        }
      };
  /**
   * outputScene is fetched from the server by scene id; editorScene is pushed in by the editor and
   * takes precedence. outputSceneEpoch and productReferencesEpoch record the epoch of the first
   * request, so the same epoch does not start the fetch again.
   */
  private JSONObject outputScene;
  private JSONObject editorScene;
  private boolean outputSceneLoading;
  private boolean outputSceneFailed;
  private int outputSceneEpoch = -1;
  private int productReferencesEpoch = -1;
  /**
   * Products keyed by id from the media-tasks reference list. Decoded images are cached by URL,
   * with ":original" appended for views that keep image padding.
   */
  private final Map<String, JSONObject> commerceProducts = new HashMap<>();
  private final Map<String, Bitmap> commerceProductImages = new HashMap<>();
  private boolean productReferencesLoading;
  /**
   * Render signature of the scene last built; updateSceneLayout compares it to choose between a
   * geometry update and a rebuild.
   */
  private String renderedSceneSignature = "";
  /**
   * Most recent manifest passed to render(); rebuilds triggered by layout, asset, scene or product
   * changes reuse it.
   */
  private JSONObject lastManifest;

  /**
   * Set when any scene part fails (missing asset, image or video failure, scene load failure). It
   * hides the media-only button, blocks starting a push, and keeps the status banner from clearing
   * in live.
   */
  private boolean sceneMediaError;

  /**
   * Chains to the four-argument constructor with a null onSwitchSource, which in turn passes a
   * null onEnded.
   */
  NativeLiveCanvas(Activity activity, Intent intent, Runnable onEdit) {
    this(activity, intent, onEdit, null);
  }

  /**
   * Reads ids and flags from the intent, throws IllegalArgumentException when workspaceId or
   * sessionId is absent, and restores one-shot state. It then builds the view tree from the bottom
   * up and creates the main player and its listener. Nothing connects until start().
   */
  NativeLiveCanvas(
      Activity activity,
      Intent intent,
      Runnable onEdit,
      Runnable onSwitchSource,
      Runnable onEnded) {
    host = activity;
    this.onEdit = onEdit;
    this.onSwitchSource = onSwitchSource;
    this.onEnded = onEnded;
    ui = new NativeUi(activity);
    api = new NativeApi(activity);
    liveReads = new NativeApi(activity);
    workspace = intent.getStringExtra("workspaceId");
    session = intent.getStringExtra("sessionId");
    // Log lines carry this identity instead of the raw session id.
    sessionLogIdentity =
        NativeLivePreparation.logIdentity(session == null ? "" : session);
    clearWhenReady = intent.getBooleanExtra("clearWhenReady", false);
    autoStartWhenReady = intent.getBooleanExtra("autoStartWhenReady", false);
    campaignId = intent.getStringExtra("campaignId");
    userId = intent.getStringExtra("userId");
    if (campaignId != null && userId != null) {
      channels =
          "channels".equals(
              new OutputDestinationStore(activity)
                  .read(userId, workspace, campaignId)
                  .optString("kind"));
    }
    if (workspace == null || session == null) {
      throw new IllegalArgumentException("Missing live canvas session");
    }
    oneShotPreferences =
        activity.getSharedPreferences(
            "livecanvas_one_shot_completed", Activity.MODE_PRIVATE);
    // An empty default is passed when nothing was saved for this session.
    oneShots =
        NativeOneShotPlayback.forSession(
            session, oneShotPreferences.getString("state:" + session, ""));

    // Keeps the display on for the whole canvas and paints the system bars black to match the
    // root.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Window window = activity.getWindow();
    window.setStatusBarColor(Color.BLACK);
    window.setNavigationBarColor(Color.BLACK);

    root = new FrameLayout(activity);
    root.setBackgroundColor(Color.BLACK);
    // Before preparation completes, the preview layer is fitted to the new root size. After a
    // manifest exists, a size that differs from the one recorded by renderScene triggers a
    // rebuild; equal sizes return early, so relayouts caused by child changes do not rebuild the
    // scene.
    root.addOnLayoutChangeListener(
        (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
          if (active && !preparation.complete()) layoutPreparationPreview();
          if (!active || lastManifest == null) return;
          if (renderedRootWidth == root.getWidth()
              && renderedRootHeight == root.getHeight()) return;
          renderScene(lastManifest);
        });
    // Children are added in draw order: stage, preparation preview, operator overlay, and finally
    // the clear-screen tap catcher on top.
    stage = new FrameLayout(activity);
    root.addView(stage, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
    preparationLayer = new FrameLayout(activity);
    preparationLayer.setVisibility(View.GONE);
    root.addView(
        preparationLayer,
        new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

    // Operator UI is an overlay above the stage.
    operatorLayer = new FrameLayout(activity);
    root.addView(
        operatorLayer,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

    // Visible only in clear-screen mode, where it covers the whole canvas so a tap brings the
    // controls back and rearms auto-hide.
    clearTap = new View(activity);
    clearTap.setVisibility(View.GONE);
    clearTap.setContentDescription("轻点画面，显示直播操作");
    clearTap.setOnClickListener(view -> revealControls());
    root.addView(
        clearTap,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

    // Main player for the remote worker stream. Asynchronous codec queueing is forced off and
    // decoder fallback is on. It starts muted, and the volume rises only when a scene with a
    // visible avatar is revealed.
    player =
        new ExoPlayer.Builder(
                activity,
                new DefaultRenderersFactory(activity)
                    .forceDisableMediaCodecAsynchronousQueueing()
                    .setEnableDecoderFallback(true))
            .build();
    player.setVolume(0f);
    // Media usage with ALLOW_CAPTURE_BY_ALL lets system audio-playback capture record this player;
    // the true argument lets the player manage audio focus.
    player.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
            .build(),
        true);
    // The video frame is the stage's first child so scene layers draw over it; renderScene moves,
    // resizes or hides it per layer.
    video = new NativeVideoFrame(activity);
    player.setVideoSurfaceView(video.surface);
    stage.addView(video, new FrameLayout.LayoutParams(-1, -1));

    layers = new FrameLayout(activity);
    stage.addView(layers, new FrameLayout.LayoutParams(-1, -1));

    status = ui.text("正在连接直播画面…", 16, Color.WHITE, true);
    status.setGravity(Gravity.CENTER);
    status.setBackgroundColor(0xc918252d);
    status.setVisibility(View.GONE);
    operatorLayer.addView(
        status,
        new FrameLayout.LayoutParams(-1, ui.d(70), Gravity.CENTER));

    operatorHeader = ui.row();
    operatorHeader.setGravity(Gravity.CENTER_VERTICAL);
    operatorHeader.setPadding(
        ui.d(12), ui.d(8), ui.d(12), ui.d(8));
    operatorHeader.setBackground(ui.outlined(0xffedfaf2, 28));
    String campaignName = intent.getStringExtra("campaignName");
    TextView campaignTitle =
        ui.text(
            campaignName == null ? "直播画布" : campaignName + " · 画布",
            13,
            0xff1f2d27,
            true);
    campaignTitle.setSingleLine(true);
    campaignTitle.setEllipsize(TextUtils.TruncateAt.END);
    // The title is capped at the screen width minus 72 dp, but never below 120 dp; a 1080 px
    // screen at density 3 gives 1080 − 216 = 864 px.
    int headerWidth = activity.getResources().getDisplayMetrics().widthPixels;
    campaignTitle.setMaxWidth(Math.max(ui.d(120), headerWidth - ui.d(72)));
    operatorHeader.addView(
        campaignTitle, new LinearLayout.LayoutParams(-2, -2));
    FrameLayout.LayoutParams header =
        new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    header.topMargin = ui.d(8);
    operatorLayer.addView(operatorHeader, header);

    controls = ui.column();
    controls.setPadding(
        ui.d(20), ui.d(12), ui.d(20), ui.d(24));
    controls.setBackground(ui.surface(0xc918252d, 24));
    phaseLabel = ui.text("正在连接直播画面…", 13, 0xff1f2d27, true);
    phaseLabel.setMaxLines(2);
    phaseLabel.setEllipsize(TextUtils.TruncateAt.END);
    phaseAction = ui.button("等待画面就绪", true, () -> {});
    phaseAction.setVisibility(View.GONE);
    // Push controls exist only for channels destinations. The first label comes from the service's
    // current state, so a push that is already running shows as connected.
    if (channels) {
      pushStatus = ui.text("视频号推流尚未开始", 14, Color.WHITE, true);
      controls.addView(pushStatus);
      ui.space(controls, 8);
      pushButton = ui.button("开始推流到视频号", true, this::togglePush);
      controls.addView(pushButton);
      ui.space(controls, 8);
      updatePushStatus(
          ChannelsBroadcastService.currentState(session),
          ChannelsBroadcastService.currentDetail(session));
    }
    cameraSwitchButton =
        ui.button("切换前后摄像头", false, this::flipCamera);
    cameraSwitchButton.setVisibility(View.GONE);
    controls.addView(cameraSwitchButton);
    ui.space(controls, 8);
    previewHint = ui.text("", 14, Color.WHITE, true);
    previewHint.setPadding(
        ui.d(12), ui.d(9), ui.d(12), ui.d(9));
    previewHint.setBackgroundColor(0xc918252d);
    previewHint.setVisibility(View.GONE);
    controls.addView(previewHint);
    // Ignored while a control request is pending or the phase cannot reconnect. Otherwise it
    // cancels all timer work and advances the epoch so in-flight replies are dropped. The queue
    // and fingerprint are emptied so the next manifest replaces the queue and rebuilds the scene.
    // Assets are then reloaded, the connection restarts, and observation resumes after 5 seconds.
    reconnectButton =
        ui.button(
            "重新连接画面",
            false,
            () -> {
              if (!controlPending && outputState.canReconnect()) {
                timer.removeCallbacksAndMessages(null);
                epoch += 1;
                beginConnectionGeneration();
                player.stop();
                urls.clear();
                idle = false;
                fingerprint = "";
                // Before preparation completes, the preview layer stays as the visible feedback
                // and the banner is hidden.
                if (preparation.complete()) {
                  showSceneStatus("正在重新连接画面…");
                } else status.setVisibility(View.GONE);
                loadOutputAssets();
                connect();
                scheduleSessionObservation(5_000);
              }
            });
    controls.addView(reconnectButton);
    ui.space(controls, 8);
    mediaOnlyStatus = ui.text("", 13, Color.WHITE, false);
    mediaOnlyButton =
        ui.button(
            "关闭数字人，继续显示画布",
            false,
            this::switchToMedia);
    mediaOnlyButton.setVisibility(View.GONE);

    controlScroll = new ScrollView(activity);
    controlScroll.setFillViewport(false);
    controlScroll.setVerticalScrollBarEnabled(false);
    controlScroll.addView(controls);
    // The control sheet is at most 240 dp tall and at most 35% of the screen height; for a 2400 px
    // screen at density 3 that is min(720, 840) = 720 px. Its bottom margin equals the dock
    // height, so it sits just above the dock.
    int originalDockVisualHeight = ui.d(64);
    int sheetMaxHeight =
        Math.min(
            ui.d(240),
            (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.35f));
    FrameLayout.LayoutParams sheet =
        new FrameLayout.LayoutParams(
            -1, sheetMaxHeight, Gravity.BOTTOM);
    sheet.bottomMargin = originalDockVisualHeight;
    operatorLayer.addView(controlScroll, sheet);
    controlScroll.setVisibility(View.GONE);

    operatorDock = ui.row();
    operatorDock.setGravity(Gravity.CENTER_VERTICAL);
    operatorDock.setPadding(
        ui.d(14), ui.d(6), ui.d(14), ui.d(6));
    operatorDock.setBackground(ui.outlined(0xfff2f7f3, 24));
    operatorDock.addView(
        phaseLabel, new LinearLayout.LayoutParams(0, -2, 1f));
    phaseAction.setTextSize(13);
    phaseAction.setPadding(
        ui.d(10), ui.d(6), ui.d(10), ui.d(6));
    operatorDock.addView(
        phaseAction, new LinearLayout.LayoutParams(-2, ui.d(42)));
    TextView moreButton = ui.button("更多", false, this::openLiveSettings);
    moreButton.setTextSize(13);
    moreButton.setPadding(
        ui.d(10), ui.d(6), ui.d(10), ui.d(6));
    LinearLayout.LayoutParams more =
        new LinearLayout.LayoutParams(-2, ui.d(42));
    more.leftMargin = ui.d(8);
    operatorDock.addView(moreButton, more);
    operatorDock.setContentDescription("直播状态，暂停或继续，更多设置");
    FrameLayout.LayoutParams dock =
        new FrameLayout.LayoutParams(-1, originalDockVisualHeight, Gravity.BOTTOM);
    dock.leftMargin = ui.d(12);
    dock.rightMargin = ui.d(12);
    dock.bottomMargin = ui.d(12);
    operatorLayer.addView(operatorDock, dock);
    FrameLayout.LayoutParams mediaStatus =
        new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
    mediaStatus.leftMargin = ui.d(12);
    mediaStatus.rightMargin = ui.d(12);
    // Places the media-only status above the dock: 12 dp dock margin + 64 dp dock + 8 dp gap = 84
    // dp from the bottom.
    mediaStatus.bottomMargin =
        dock.bottomMargin + originalDockVisualHeight + ui.d(8);
    operatorLayer.addView(mediaOnlyStatus, mediaStatus);

    // Canvas taps step through states: leave clear screen if it is on, else close the control
    // sheet if it is open, else clear the screen while live.
    root.setOnClickListener(
        view -> {
          if (clearScreen) {
            setClearScreen(false);
            return;
          }
          if (controlScroll.getVisibility() == View.VISIBLE) {
            controlScroll.setVisibility(View.GONE);
            return;
          }
          if ("live".equals(outputState.phase())) setClearScreen(true);
        });
    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
    ContextCompat.registerReceiver(
        activity,
        pushEvents,
        new IntentFilter("net.dratevik.livecanvas.channels.STATUS"),
        ContextCompat.RECEIVER_NOT_EXPORTED);
    player.addListener(
        new Player.Listener() {
          // Any batch of player events triggers the deduplicated state log.
          @Override
          public void onEvents(Player eventPlayer, Player.Events events) {
            logPlaybackState();
          }

          @Override
          public void onVideoSizeChanged(VideoSize size) {
            // The display aspect includes the pixel aspect ratio: a 1080×1920 stream with ratio 1
            // gives 0.5625. A zero height falls back to 9:16.
            float aspect =
                size.height > 0
                    ? size.width * size.pixelWidthHeightRatio / size.height
                    : 9f / 16f;
            video.setAspect(aspect);
            // The avatar chroma view, when one exists, also receives the decoded size and pixel
            // ratio.
            if (chromaVideo != null) {
              chromaVideo.setDecodedVideoSize(
                  size.width, size.height, size.pixelWidthHeightRatio);
            }
          }

          // Captions follow the player's current item, so they refresh on each transition.
          @Override
          public void onMediaItemTransition(
              MediaItem mediaItem, @Player.MediaItemTransitionReason int reason) {
            updateCaptions();
          }

          @Override
          public void onPlaybackStateChanged(int playbackState) {
            // finishOneShot checks that the item that ended really is the current one-shot before
            // acting.
            if (playbackState == Player.STATE_ENDED) finishOneShot();
          }

          // Ignored once remote output is off. It saves the one-shot position so a reload resumes
          // there, marks the frame unavailable, and shows the reconnect button and banner.
          // Clearing the fingerprint makes the scene rebuild after recovery; the next render()
          // re-prepares the player while an error is still set.
          @Override
          public void onPlayerError(PlaybackException error) {
            if (!remoteOutputActive()) return;
            checkpointOneShot();
            oneShotMediaLoaded = false;
            logConnectionFailure();
            setRenderedVideoFrame(false);
            if (clearScreen) setClearScreen(false);
            previewHint.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.VISIBLE);
            status.setText("画面中断，正在重新连接…");
            status.setVisibility(View.VISIBLE);
            fingerprint = "";
          }

          // Reports the worker frame together with the current idle and output state, then tries
          // to move preparation on to presentation.
          @Override
          public void onRenderedFirstFrame() {
            if (!remoteOutputActive()) return;
            preparation.workerFrame(
                idle,
                connectionState.hasOutput(epoch),
                workerFrameEpoch,
                epoch);
            finishPreparationForFrame();
          }
        });
  }

  /**
   * Four-argument form, used when a source-switch callback exists; onEnded stays null.
   */
  NativeLiveCanvas(
      Activity activity,
      Intent intent,
      Runnable onEdit,
      Runnable onSwitchSource) {
    this(activity, intent, onEdit, onSwitchSource, null);
  }

  /**
   * Returns unless remote output is active and preparation lets the current phase, idle flag,
   * output state and worker-frame epoch present. Once preparation is complete, or when no manifest
   * exists yet, it re-counts the worker frame for the current scene and then reveals or arms a
   * reveal. The first time through, it starts presentation, drops any armed reveal and detaches
   * the probe surface, then posts renderScene so the real layer tree is built on a later main-loop
   * turn.
   */
  private void finishPreparationForFrame() {
    if (!remoteOutputActive()
        || !preparation.canPresent(
            outputState.phase(),
            idle,
            connectionState.hasOutput(epoch),
            workerFrameEpoch,
            epoch)) return;
    presentationProbeEpoch = epoch;
    if (preparation.complete() || lastManifest == null) {
      reuseWorkerProbeForScene(epoch, sceneGeneration);
      if (firstPresentation.hasRevealed()) revealPreparedScene();
      else maybeRevealPreparedScene();
      return;
    }
    preparation.beginPresentation();
    cancelPresentationReveal();
    firstPresentation.stopGeneration();
    presentationSceneBuilt = false;
    logOutput("first_speech_frame");
    int showEpoch = epoch;
    player.clearVideoSurface();
    stage.post(
        () -> {
          // The posted rebuild is dropped if the epoch moved or remote output stopped in between.
          if (!remoteOutputActive() || showEpoch != epoch) return;
          renderScene(lastManifest);
          maybeRevealPreparedScene();
        });
  }

  /**
   * True only when the scene built for this epoch and generation may be shown. That needs an
   * active, prepared, non-idle canvas with remote output on, and firstPresentation agreeing given
   * the live phase, the built flag, whether all media layers, product frames and the output scene
   * are ready, and whether any scene error occurred.
   */
  private boolean firstPresentationReady(int expectedEpoch, int generation) {
    return active
        && expectedEpoch == epoch
        && generation == sceneGeneration
        && preparation.complete()
        && !idle
        && remoteOutputActive()
        && firstPresentation.readyToReveal(
            expectedEpoch,
            generation,
            "live".equals(outputState.phase()),
            presentationSceneBuilt,
            mediaLayersReady >= mediaLayersExpected
                && commerceFramesReady()
                && !outputSceneLoading,
            sceneMediaError || outputSceneFailed);
  }

  /**
   * Returns without effect unless the canvas is active, the epoch and generation still match,
   * preparation is complete and the worker frame was seen in this same epoch.
   */
  private void reuseWorkerProbeForScene(int expectedEpoch, int generation) {
    // The worker frame already seen for this epoch counts for the rebuilt scene.
    if (!active
        || expectedEpoch != epoch
        || generation != sceneGeneration
        || !preparation.complete()
        || presentationProbeEpoch != expectedEpoch) return;
    firstPresentation.reuseWorkerFrame(expectedEpoch, generation);
  }

  /**
   * The listener is removed only while the observer is alive, but the field is cleared either way
   * so a new reveal can be armed.
   */
  private void cancelPresentationReveal() {
    if (presentationReveal == null) return;
    ViewTreeObserver observer = root.getViewTreeObserver();
    if (observer.isAlive()) observer.removeOnPreDrawListener(presentationReveal);
    presentationReveal = null;
  }

  /**
   * Captures the current epoch and generation and installs a single pre-draw listener. On the next
   * draw the listener removes itself, re-checks readiness for the captured values, and reveals
   * only if firstPresentation.markRevealed accepts them, so a scene replaced before drawing is not
   * revealed. Returning true lets that frame draw, and invalidate requests a draw pass so the
   * listener runs.
   */
  private void maybeRevealPreparedScene() {
    int expectedEpoch = epoch;
    int generation = sceneGeneration;
    if (presentationReveal != null
        || !firstPresentationReady(expectedEpoch, generation)) return;
    presentationReveal =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // A listener replaced by a newer one lets the frame draw and does nothing else.
            if (presentationReveal != this) return true;
            cancelPresentationReveal();
            if (firstPresentationReady(expectedEpoch, generation)
                && firstPresentation.markRevealed(expectedEpoch, generation)) {
              logOutput("first_composited_frame");
              revealPreparedScene();
            }
            return true;
          }
        };
    root.getViewTreeObserver().addOnPreDrawListener(presentationReveal);
    root.invalidate();
  }

  /**
   * Marks the frame available and unmutes only when an avatar layer is shown; otherwise it hides
   * and detaches the video so only local layers remain. It then hides preparation and the banner,
   * refreshes the dock label and applies a deferred clearWhenReady.
   */
  private void revealPreparedScene() {
    if (active) setRenderedVideoFrame(true);
    player.setVolume(renderedAvatarVisible ? 1f : 0f);
    if (!renderedAvatarVisible) {
      video.setVisibility(View.GONE);
      player.clearVideoSurface();
    }
    preparationLayer.setVisibility(View.GONE);
    status.setVisibility(View.GONE);
    updateOperatorLabel();
    if (clearWhenReady) {
      clearWhenReady = false;
      setClearScreen(true);
    }
  }

  boolean matchesSession(String candidate) {
    return candidate != null && candidate.equals(session);
  }

  /**
   * True when the candidate is this session and local media has replaced, or is replacing, the
   * remote output.
   */
  boolean hasLocalMediaContinuation(String candidate) {
    return matchesSession(candidate) && (mediaOnlyMode || switchingToMedia);
  }

  /**
   * Never reusable in media-only mode or while switching; otherwise
   * NativeCanvasVideoSession.reuseRemote decides from the two ids and the current phase.
   */
  boolean canReuseRemoteSession(String candidate) {
    return !mediaOnlyMode && !switchingToMedia
        && NativeCanvasVideoSession.reuseRemote(
            session,
            candidate,
            outputState.phase());
  }

  boolean endedSession(String candidate) {
    return matchesSession(candidate) && outputState.isTerminal();
  }

  /**
   * Applies a terminal phase learned elsewhere; it is ignored for other sessions, non-terminal
   * phases and media-only or switching states.
   */
  void confirmTerminalSession(String candidate, String phase) {
    if (!matchesSession(candidate)
        || !NativeCanvasVideoSession.terminal(phase)
        || mediaOnlyMode || switchingToMedia) return;
    updatePhaseAction(phase);
  }

  FrameLayout view() {
    return root;
  }

  /**
   * Callers increment epoch before calling. It saves one-shot progress, drops any armed reveal and
   * the probe markers, and opens connection state for the new epoch. Only when
   * preparation.startGeneration() returns true are the player stopped, its queue forgotten and its
   * volume muted; otherwise current playback keeps running.
   */
  private void beginConnectionGeneration() {
    checkpointOneShot();
    oneShotMediaLoaded = false;
    cancelPresentationReveal();
    firstPresentation.stopGeneration();
    presentationSceneBuilt = false;
    presentationProbeEpoch = -1;
    // The scene fingerprint is kept once the first presentation has been revealed.
    if (!firstPresentation.hasRevealed()) fingerprint = "";
    connectionState.start(epoch);
    workerFrameEpoch = -1;
    if (!preparation.startGeneration()) return;
    player.stop();
    urls.clear();
    idle = false;
    player.setVolume(0f);
  }

  private void logOutput(String event) {
    Log.i(
        "LiveCanvasOutput",
        "event="
            + event
            + " phase="
            + NativeLivePreparation.safePhase(outputState.phase())
            + " epoch="
            + epoch
            + " session="
            + sessionLogIdentity);
  }

  /**
   * Logs connection_failure only for the first failure since the last recovery.
   */
  private void logConnectionFailure() {
    if (connectionFailureLogged) return;
    connectionFailureLogged = true;
    logOutput("connection_failure");
  }

  /**
   * Records the position only when one-shot media is loaded and the player's current item id is
   * "one-shot:" plus the item id, so an ordinary segment's position never overwrites one-shot
   * progress.
   */
  private void checkpointOneShot() {
    NativeOneShotPlayback.Item item = oneShots.current();
    MediaItem current = player.getCurrentMediaItem();
    if (!oneShotMediaLoaded || item == null || current == null
        || !("one-shot:" + item.id).equals(current.mediaId)) return;
    oneShots.checkpoint(player.getCurrentPosition());
  }

  private void logOneShot(String event, NativeOneShotPlayback.Item item) {
    Log.i(
        "LiveCanvasOutput",
        "event=one_shot_"
            + event
            + " segment="
            + NativeLivePreparation.logIdentity(item.id)
            + " offsetMs="
            + item.positionMs
            + " durationMs="
            + item.durationMs
            + " session="
            + sessionLogIdentity);
  }

  /**
   * Proceeds only while remote output is on, one-shot media is loaded, the player has ended and
   * the ended item is the current one-shot. If oneShots.complete accepts it, the completed state
   * is saved for this session and old sessions are pruned; then the last manifest is rendered
   * again so ordinary playback resumes.
   */
  private void finishOneShot() {
    if (!remoteOutputActive() || !oneShotMediaLoaded
        || player.getPlaybackState() != Player.STATE_ENDED) return;
    NativeOneShotPlayback.Item item = oneShots.current();
    MediaItem current = player.getCurrentMediaItem();
    if (item == null || current == null
        || !("one-shot:" + item.id).equals(current.mediaId)) return;
    checkpointOneShot();
    if (!oneShots.complete(item.id)) return;
    oneShotMediaLoaded = false;
    logOneShot("completed", item);
    SharedPreferences.Editor editor =
        oneShotPreferences
            .edit()
            .putString("state:" + session, oneShots.completedState())
            .putLong("at:" + session, System.currentTimeMillis());
    // Collects the other sessions that have saved state and sorts them oldest first by their "at:"
    // time, with a missing time counting as 0.
    List<String> stale = new ArrayList<>();
    for (String key : oneShotPreferences.getAll().keySet()) {
      if (key.startsWith("state:") && !key.equals("state:" + session)) {
        stale.add(key.substring("state:".length()));
      }
    }
    stale.sort(
        Comparator.comparingLong(
            id -> oneShotPreferences.getLong("at:" + id, 0)));
    // Removes the oldest entries while 8 or more remain, leaving at most 7 other sessions plus
    // this one; with 10 stale sessions the 3 oldest are removed.
    while (stale.size() >= 8) {
      String id = stale.remove(0);
      editor.remove("state:" + id).remove("at:" + id);
    }
    editor.apply();
    // The re-render is posted so it runs after the current player callback, and it is skipped if
    // the epoch has changed.
    int showEpoch = epoch;
    timer.post(
        () -> {
          if (!remoteOutputActive() || showEpoch != epoch) return;
          if ("live".equals(outputState.phase()) && lastManifest != null) {
            render(lastManifest);
          }
        });
  }

  /**
   * Returns true when a one-shot item owns the player for this phase. Progress is saved first,
   * one-shot timing begins only in live, and an item plays only in live or paused. On first load
   * it turns off repeat, clears both loop revisions and the ordinary queue, and starts the item at
   * its saved position, logging "started" at 0 and "resumed" otherwise.
   */
  private boolean renderOneShot(String phase) {
    checkpointOneShot();
    if ("live".equals(phase)) {
      oneShots.begin(SystemClock.elapsedRealtime());
    }
    NativeOneShotPlayback.Item item = oneShots.current();
    if (item == null || (!"live".equals(phase) && !"paused".equals(phase))) {
      return false;
    }
    // Loading is skipped while the item is already in the player, so repeated manifests do not
    // restart it.
    if (!oneShotMediaLoaded) {
      player.setRepeatMode(Player.REPEAT_MODE_OFF);
      closedLoopRevision = "";
      loadedLoopRevision = "";
      urls.clear();
      idle = false;
      player.setMediaItem(
          new MediaItem.Builder()
              .setUri(item.url)
              .setMediaId("one-shot:" + item.id)
              .build(),
          item.positionMs);
      oneShotMediaLoaded = true;
      player.prepare();
      logOneShot(item.positionMs == 0 ? "started" : "resumed", item);
    }
    return true;
  }

  void setPreparationPreview(Supplier<View> preview) {
    preparationPreview = preview;
    refreshPreparationPreview();
  }

  /**
   * Sizes the preview to the stage the scene would get: 16:9 when the scene says so, otherwise
   * 9:16, fitted by NativeCanvasViewport. Zero sizes and unchanged sizes return early; the
   * unchanged check stops the root layout listener, which calls this, from looping on the layout
   * change it causes.
   */
  private void layoutPreparationPreview() {
    JSONObject scene = editorScene == null ? outputScene : editorScene;
    double ratio =
        scene != null && "16:9".equals(scene.optString("aspectRatio"))
            ? 16.0 / 9.0
            : 9.0 / 16.0;
    int[] size =
        NativeCanvasViewport.size(
            root.getWidth(),
            root.getHeight(),
            ratio,
            NativeCanvasViewport.fillsScreen(host));
    ViewGroup.LayoutParams laid = preparationLayer.getLayoutParams();
    if (size[0] <= 0 || size[1] <= 0
        || laid != null && laid.width == size[0] && laid.height == size[1]) return;
    preparationLayer.setLayoutParams(
        new FrameLayout.LayoutParams(size[0], size[1], Gravity.CENTER));
  }

  /**
   * Does nothing after preparation completes. It prefers the supplied preview and falls back to a
   * board built from the saved scene, replacing the layer's children on each call.
   */
  private void refreshPreparationPreview() {
    if (preparation.complete() || preparationLayer == null) return;
    View preview =
        preparationPreview != null
            ? preparationPreview.get()
            : savedPreparationPreview();
    if (preview == null) return;
    if (preview instanceof NativeSceneBoard) {
      ((NativeSceneBoard) preview).setOutputPreviewViewport();
    }
    preparationLayer.removeAllViews();
    preparationLayer.addView(
        preview, new FrameLayout.LayoutParams(-1, -1));
    preparationLayer.setVisibility(View.VISIBLE);
    layoutPreparationPreview();
  }

  /**
   * Builds a preview-only board from a freshly parsed copy of the editor or output scene and binds
   * local and draft media to it; returns null when there is no scene or parsing fails.
   */
  private View savedPreparationPreview() {
    JSONObject scene = editorScene == null ? outputScene : editorScene;
    if (scene == null) return null;
    try {
      NativeSceneBoard board =
          new NativeSceneBoard(
              host,
              new JSONObject(scene.toString()),
              scene.optString("aspectRatio", "9:16"),
              false);
      board.setPreviewOnly(true);
      NativeTemplateShowcase.bindLocalMedia(board, scene);
      NativeTemplateShowcase.bindDraftMedia(board, scene);
      return board;
    } catch (JSONException ignored) {
      return null;
    }
  }

  boolean hasRenderedVideoFrame() {
    return renderedVideoFrame;
  }

  void setFrameAvailabilityListener(Consumer<Boolean> listener) {
    frameAvailabilityListener = listener;
  }

  private void setRenderedVideoFrame(boolean available) {
    if (renderedVideoFrame == available) return;
    renderedVideoFrame = available;
    if (frameAvailabilityListener != null) frameAvailabilityListener.accept(available);
  }

  boolean canSelectAvatarSource() {
    return !mediaOnlyMode && !switchingToMedia;
  }

  /**
   * Takes the editor's current scene, which replaces any output scene, so output loading and
   * failure flags are cleared. When the render signature and fill mode match the built scene, only
   * position, size, rotation and opacity are reapplied; otherwise the whole scene is rebuilt.
   */
  void updateSceneLayout(JSONObject scene) {
    editorScene = scene;
    outputSceneLoading = false;
    outputSceneFailed = false;
    refreshPreparationPreview();
    if (!active || lastManifest == null || stage.getWidth() == 0) return;
    if (NativeSceneModel.renderSignature(scene).equals(renderedSceneSignature)
        && renderedFill == NativeCanvasViewport.fillsScreen(host)) {
      applySceneGeometry(scene, stage.getWidth(), stage.getHeight());
      return;
    }
    renderScene(lastManifest);
  }

  /**
   * Assets without an id are ignored. The asset goes into both maps, so it is usable at once and
   * is merged back after the next asset reload.
   */
  void rememberEditorAsset(JSONObject asset) {
    String id = asset.optString("id");
    if (id.isEmpty()) return;
    editorAssets.put(id, asset);
    outputAssets.put(id, asset);
  }

  /**
   * Reapplies each built layer's rectangle, rotation and opacity. Opacity is clamped to 0–100 and
   * divided by 100, so 150 gives 1.0 and 40 gives 0.4. Views whose layer no longer matches are
   * left as they are.
   */
  private void applySceneGeometry(JSONObject scene, int width, int height) {
    JSONArray layers = NativeApi.array(scene.opt("layers"));
    for (Map.Entry<Integer, View> rendered : sceneLayerViews.entrySet()) {
      int index = rendered.getKey();
      JSONObject layer = findRenderedLayer(index, layers);
      if (layer == null) continue;
      View view = rendered.getValue();
      view.setLayoutParams(layerRect(layer, width, height));
      view.setRotation((float) layer.optDouble("rotation", 0));
      view.setAlpha(
          (float)
                  Math.max(
                      0,
                      Math.min(100, layer.optDouble("opacity", 100)))
              / 100f);
    }
  }

  /**
   * Matches by stored layer id first. Without an id or a match, it falls back to the same index
   * only when that layer's type is unchanged; null tells the caller to skip the view.
   */
  private JSONObject findRenderedLayer(int index, JSONArray layers) {
    String id = sceneLayerIds.get(index);
    if (id != null && !id.isEmpty()) {
      for (int i = 0; i < layers.length(); i++) {
        JSONObject candidate = layers.optJSONObject(i);
        if (candidate != null && id.equals(candidate.optString("id"))) {
          return candidate;
        }
      }
    }
    JSONObject candidate = layers.optJSONObject(index);
    return candidate != null
            && sceneLayerTypes.get(index).equals(candidate.optString("type"))
        ? candidate
        : null;
  }

  /**
   * Layer values are percentages of the stage. On a 1080×1920 stage, x 10, y 5, width 50 and
   * height 25 give a 540×480 box at (108, 96); width and height are at least 1 px.
   */
  private static FrameLayout.LayoutParams layerRect(
      JSONObject layer, int stageWidth, int stageHeight) {
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(
            Math.max(
                1,
                (int) (stageWidth * layer.optDouble("width", 100) / 100d)),
            Math.max(
                1,
                (int) (stageHeight * layer.optDouble("height", 100) / 100d)));
    params.leftMargin = (int) (stageWidth * layer.optDouble("x", 0) / 100d);
    params.topMargin = (int) (stageHeight * layer.optDouble("y", 0) / 100d);
    return params;
  }

  void clear() {
    if ("live".equals(outputState.phase())) setClearScreen(true);
  }

  /**
   * Leaves editing. If the first reveal happened and live playback is ready, the screen is cleared
   * at once. Otherwise the overlay is shown and clearWhenReady defers clearing to render() or the
   * reveal.
   */
  void showControls() {
    editingMode = false;
    clearWhenReady = true;
    if (firstPresentation.hasRevealed()
        && "live".equals(outputState.phase())
        && !idle
        && player.getPlaybackState() == Player.STATE_READY) {
      clearWhenReady = false;
      setClearScreen(true);
      return;
    }
    setClearScreen(false);
    controlScroll.setVisibility(View.GONE);
  }

  /**
   * Shows the overlay and, while live, schedules auto-hide after 8 seconds, replacing any earlier
   * schedule.
   */
  private void revealControls() {
    setClearScreen(false);
    timer.removeCallbacks(hideOperator);
    if ("live".equals(outputState.phase())) {
      timer.postDelayed(hideOperator, 8_000);
    }
  }

  /**
   * Editing hides both the overlay and the tap catcher and goes immersive. clearScreen is reset,
   * so leaving editing starts from the visible overlay.
   */
  void hideControlsForEditing() {
    editingMode = true;
    clearWhenReady = false;
    timer.removeCallbacks(hideOperator);
    clearScreen = false;
    operatorLayer.setVisibility(View.GONE);
    clearTap.setVisibility(View.GONE);
    controlScroll.setVisibility(View.GONE);
    immersive(true);
  }

  /**
   * Builds a new bottom sheet each time and dismisses any previous one. Entries reflect what is
   * visible at open time: the phase action only while editing, edit only when not editing, push
   * only for channels, camera flip, reconnect and media-only when available, and stop always.
   * Auto-hide is cancelled while the sheet is open and rearmed on dismiss during live.
   */
  void openLiveSettings() {
    timer.removeCallbacks(hideOperator);
    if (settingsSheet != null) settingsSheet.dismiss();
    Dialog sheet = new Dialog(host);
    settingsSheet = sheet;
    LinearLayout body = ui.column();
    body.setPadding(
        ui.d(20), ui.d(18), ui.d(20), ui.d(20));
    body.setBackground(ui.surface(Color.WHITE, 24));
    View handle = ui.sheetHandle(body);
    Motion.dragToDismiss(handle, body, sheet::dismiss);
    Motion.sheet(sheet);
    body.addView(ui.text("直播控制", 20, 0xff1f2d27, true));
    if (editingMode && phaseAction.getVisibility() == View.VISIBLE) {
      ui.entry(
          body,
          phaseAction.getText().toString(),
          "管理本场播放状态",
          () -> {
            sheet.dismiss();
            phaseAction.performClick();
          });
    }
    if (!editingMode) {
      ui.entry(
          body,
          "编辑画布",
          "调整素材、口播和观众互动",
          () -> {
            sheet.dismiss();
            leave();
          });
    }
    if (channels) {
      ui.entry(
          body,
          pushButton.getText().toString(),
          pushStatus.getText().toString(),
          () -> {
            sheet.dismiss();
            togglePush();
          });
    }
    if (previewHint.getVisibility() == View.VISIBLE) {
      body.addView(
          ui.text(previewHint.getText().toString(), 13, 0xff6f8078, false));
    }
    if (cameraSwitchButton.getVisibility() == View.VISIBLE) {
      ui.entry(
          body,
          "切换前后摄像头",
          "切换画布中的摄像头画面",
          () -> {
            sheet.dismiss();
            flipCamera();
          });
    }
    if (outputState.canReconnect()) {
      ui.entry(
          body,
          "重新连接画面",
          "画面卡住时重新连接",
          () -> {
            sheet.dismiss();
            reconnectButton.performClick();
          });
    }
    if (mediaOnlyButton.getVisibility() == View.VISIBLE) {
      ui.entry(
          body,
          "关闭数字人",
          "继续播放画布中的图片和视频",
          () -> {
            sheet.dismiss();
            switchToMedia();
          });
    }
    ui.entry(
        body,
        "停止直播",
        "结束本场直播",
        () -> {
          sheet.dismiss();
          confirmStop();
        });
    body.addView(ui.button("关闭", false, sheet::dismiss));
    ScrollView scroll = new ScrollView(host);
    scroll.addView(body);
    sheet.setContentView(scroll);
    Window window = sheet.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setGravity(Gravity.BOTTOM);
    }
    sheet.show();
    // The width is set to match the parent after show().
    if (window != null) {
      window.setLayout(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    sheet.setOnDismissListener(
        dialog -> {
          if (active && !editingMode && !clearScreen
              && "live".equals(outputState.phase())) {
            timer.postDelayed(hideOperator, 8_000);
          }
        });
  }

  /**
   * While a channels push is active, editing first requires stopping the push in a confirmation
   * dialog; otherwise the edit callback runs at once.
   */
  private void leave() {
    if (channels && ChannelsBroadcastService.isActive(session)) {
      new AlertDialog.Builder(host)
          .setTitle("编辑画布？")
          .setMessage(
              "编辑工具会被手机录屏采集。先停止视频号推流再编辑；云端直播和计费仍会继续。")
          .setNegativeButton("留在直播", null)
          .setPositiveButton(
              "停止推流并编辑",
              (dialog, which) -> {
                stopPush();
                onEdit.run();
              })
          .show();
      return;
    }
    onEdit.run();
  }

  /**
   * Without a switch callback it only shows guidance. Otherwise it runs the edit callback and then
   * the switch callback, asking to stop an active push first.
   */
  private void editSource() {
    if (onSwitchSource == null) {
      new AlertDialog.Builder(host)
          .setTitle("切换主播画面")
          .setMessage("请返回本场画布，点击「数字人」选择主播，或从「素材」添加本地视频。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    Runnable switchSource =
        () -> {
          onEdit.run();
          onSwitchSource.run();
        };
    if (channels && ChannelsBroadcastService.isActive(session)) {
      new AlertDialog.Builder(host)
          .setTitle("切换主播画面？")
          .setMessage(
              "选择过程会被视频号录屏采集。先停止推流再编辑画布；云端数字人仍会运行并计费。")
          .setNegativeButton("留在直播", null)
          .setPositiveButton(
              "停止推流并切换",
              (dialog, which) -> {
                stopPush();
                switchSource.run();
              })
          .show();
      return;
    }
    switchSource.run();
  }

  /**
   * In editing mode any request hides everything instead. Otherwise it toggles the overlay and tap
   * catcher. Immersive mode stays on while clear, before the first reveal of a non-terminal
   * session, and during an active push. Turning clear off also closes the control sheet.
   */
  private void setClearScreen(boolean enabled) {
    if (editingMode) {
      hideControlsForEditing();
      return;
    }
    if (enabled) timer.removeCallbacks(hideOperator);
    clearScreen = enabled;
    operatorLayer.setVisibility(enabled ? View.GONE : View.VISIBLE);
    clearTap.setVisibility(enabled ? View.VISIBLE : View.GONE);
    immersive(
        enabled
            || (!firstPresentation.hasRevealed()
                && !outputState.isTerminal())
            || (channels && ChannelsBroadcastService.isActive(session)));
    if (!enabled && controlScroll != null) {
      controlScroll.setVisibility(View.GONE);
    }
  }

  /**
   * Maps the phase to the dock label; unknown phases read as connecting, and provisioning shows
   * the health message when present. Live before the first reveal shows a connecting text instead.
   * Only when live, prepared and revealed is the first character, the dot, coloured red.
   */
  private void updateOperatorLabel() {
    String phase = outputState.phase();
    String label =
        "live".equals(phase) ? "●  直播中"
            : "paused".equals(phase) ? "已暂停"
                : "ready".equals(phase) ? "口播就绪"
                    : "provisioning".equals(phase)
                            ? (preparationMessage.isEmpty()
                                ? "正在准备直播画面…"
                                : preparationMessage)
                            : "failed".equals(phase)
                                ? "直播失败"
                                : java.util.Arrays.asList(
                                            "ended",
                                            "stopped")
                                        .contains(phase)
                                    ? "已结束"
                                    : "连接中";
    String visibleLabel =
        "live".equals(phase) && !firstPresentation.hasRevealed()
            ? "正在连接首批画面…"
            : label;
    android.text.SpannableString styled =
        new android.text.SpannableString(visibleLabel);
    if ("live".equals(phase) && preparation.complete()
        && firstPresentation.hasRevealed()) {
      styled.setSpan(
          new android.text.style.ForegroundColorSpan(0xffff5050),
          0,
          1,
          android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    phaseLabel.setText(styled);
  }

  /**
   * Ignores provisioning once preparation completes, so a late poll cannot move the state back;
   * outputState.update returning false means the phase was not accepted. Leaving live turns off
   * looping, and the dock label and action are refreshed. Terminal phases tear down playback,
   * polling, dialogs and push; otherwise a pending auto-start sends start once allowed.
   */
  private void updatePhaseAction(String phase) {
    if (preparation.complete() && "provisioning".equals(phase)) return;
    String previousPhase = outputState.phase();
    if (!outputState.update(phase)) return;
    if (!phase.equals(previousPhase)) logOutput("phase_changed");
    boolean live = "live".equals(phase);
    if (!live && !closedLoopRevision.isEmpty()) {
      player.setRepeatMode(Player.REPEAT_MODE_OFF);
      closedLoopRevision = "";
    }
    if (!"provisioning".equals(phase)) preparationMessage = "";
    updateOperatorLabel();
    String label =
        "ready".equals(phase) ? "开始口播"
            : live ? "暂停"
                : "paused".equals(phase) ? "继续" : "";
    phaseAction.setVisibility(label.isEmpty() ? View.GONE : View.VISIBLE);
    if (!label.isEmpty()) {
      phaseAction.setText(label);
      // The action maps ready to start, live to pause and paused to resume.
      phaseAction.setOnClickListener(
          view ->
              controlSession(
                  "ready".equals(phase) ? "start" : live ? "pause" : "resume"));
    }
    // Clear screen is kept only in live.
    if (clearScreen && !"live".equals(phase)) setClearScreen(false);
    if (outputState.isTerminal()) {
      oneShots.terminal();
      oneShotMediaLoaded = false;
      cancelPresentationReveal();
      firstPresentation.terminal();
      setRenderedVideoFrame(false);
      connectionState.stop();
      timer.removeCallbacks(connectionRetry);
      autoStartWhenReady = false;
      timer.removeCallbacks(sessionObservation);
      timer.removeCallbacks(hideOperator);
      if (settingsSheet != null) settingsSheet.dismiss();
      if (controlFailureDialog != null) controlFailureDialog.dismiss();
      player.setPlayWhenReady(false);
      player.stop();
      showTerminalOutputStatus();
      mediaOnlyButton.setVisibility(View.GONE);
      if (channels
          && ChannelsBroadcastService.isActive(session)) {
        stopPush();
      }
      return;
    }
    if (active
        && NativeCanvasLaunch.shouldStartPlayback(
            autoStartWhenReady, phase)) {
      autoStartWhenReady = false;
      controlSession("start");
      return;
    }
    // Auto-start is dropped once the session has reached any of these later phases.
    if (java.util.Arrays.asList(
            "live", "paused", "failed", "ended", "stopped")
        .contains(phase)) {
      autoStartWhenReady = false;
    }
  }

  /**
   * True while active, while the phase still allows reconnecting, and while local media has not
   * taken over; the remote connection and playback callbacks check it.
   */
  private boolean remoteOutputActive() {
    return active
        && outputState.canReconnect()
        && !mediaOnlyMode
        && !switchingToMedia;
  }

  private void showTerminalOutputStatus() {
    previewHint.setVisibility(View.GONE);
    reconnectButton.setVisibility(View.GONE);
    reconnectButton.setEnabled(false);
    controlScroll.setVisibility(View.GONE);
    status.setText(
        "failed".equals(outputState.phase()) ? "本场直播失败，请返回画布检查" : "本场直播已结束");
    status.setVisibility(View.VISIBLE);
  }

  /**
   * A terminal session keeps its ending message instead.
   */
  private void showSceneStatus(String message) {
    if (outputState.isTerminal()) {
      showTerminalOutputStatus();
      return;
    }
    status.setText(message);
    status.setVisibility(View.VISIBLE);
  }

  /**
   * Sends one control action at a time. It takes a new controlSequence value and the current
   * observation generation, cancels observation so a poll cannot overwrite the phase mid-request,
   * and disables the action. Replies return early if either value has moved on. On error,
   * observation resumes at once and a dialog shows the message. On stop the phase becomes ended
   * and onEnded runs if set; other actions set the expected phase, open a new epoch and reconnect.
   */
  private void controlSession(String action) {
    if (controlPending || !remoteOutputActive()) return;
    long requestEpoch = ++controlSequence;
    long observationEpoch = outputState.observationGeneration();
    controlPending = true;
    outputState.cancelObservation();
    timer.removeCallbacks(sessionObservation);
    phaseAction.setEnabled(false);
    api.request(
        "PATCH",
        "/api/live/sessions/" + NativeApi.enc(session),
        NativeApi.obj("workspaceId", workspace, "action", action),
        (response, error) -> {
          if (requestEpoch != controlSequence
              || observationEpoch
                  != outputState.observationGeneration()) return;
          controlPending = false;
          phaseAction.setEnabled(true);
          if (!active) return;
          if (error != null) {
            if (outputState.isTerminal()) return;
            scheduleSessionObservation(0);
            controlFailureDialog =
                new AlertDialog.Builder(host)
                    .setTitle("操作未完成")
                    .setMessage(error.display())
                    .setPositiveButton("知道了", null)
                    .create();
            controlFailureDialog.show();
            return;
          }
          if ("stop".equals(action)) {
            updatePhaseAction("ended");
            if (onEnded != null) {
              onEnded.run();
              return;
            }
          } else {
            // A terminal phase seen meanwhile wins over the expected one.
            if (outputState.isTerminal()) return;
            updatePhaseAction("pause".equals(action) ? "paused" : "live");
            epoch += 1;
            beginConnectionGeneration();
            connect();
            scheduleSessionObservation(0);
          }
        });
  }

  /**
   * Terminal sessions get an info dialog. Otherwise stop is sent only after a confirmation whose
   * text depends on the destination.
   */
  private void confirmStop() {
    if (outputState.isTerminal()) {
      new AlertDialog.Builder(host)
          .setMessage("本场已结束。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    new AlertDialog.Builder(host)
        .setTitle("停止本场直播？")
        .setMessage(
            channels
                ? "停止后不再生成本场内容，并断开手机推流。请同时确认视频号端已结束。"
                : "停止后不再生成本场内容。请同时确认抖音端已结束。")
        .setNegativeButton("继续直播", null)
        .setPositiveButton("停止直播", (dialog, which) -> controlSession("stop"))
        .show();
  }

  /**
   * Informational only; no platform switch is offered from here.
   */
  private void showOutputPlatform() {
    String current =
        channels ? "微信视频号 · 手机推流" : "抖音 · 手机录屏";
    String message =
        channels
            ? "当前选择："
                + current
                + "\n推流状态："
                + (pushStatus == null ? "尚未开始" : pushStatus.getText())
                + "\n切换平台需要先停止本场直播，再从画布重新开播。"
            : "当前选择："
                + current
                + "\n请在抖音端确认录屏及观众端音画。\n"
                + "切换平台需要先停止本场直播，再从画布重新开播。";
    new AlertDialog.Builder(host)
        .setTitle("直播平台")
        .setMessage(message)
        .setPositiveButton("知道了", null)
        .show();
  }

  /**
   * Fetches interaction settings and builds an editing dialog: a status line, a mode spinner, a
   * speak switch, a comment source spinner and recent comments. Comment sources and events are
   * fetched after the dialog shows, and that reply is ignored if the dialog has closed.
   */
  private void showInteraction() {
    String qs =
        "workspaceId="
            + NativeApi.enc(workspace)
            + "&campaignId="
            + NativeApi.enc(campaignId);
    api.request(
        "GET",
        "/api/live/director/interaction?" + qs,
        null,
        (response, error) -> {
          if (!active) return;
          if (error != null) {
            new AlertDialog.Builder(host)
                .setTitle("观众互动暂不可用")
                .setMessage(error.display())
                .setPositiveButton("知道了", null)
                .show();
            return;
          }
          JSONObject context = NativeApi.object(response);
          JSONObject settings = NativeApi.object(context.opt("settings"));
          LinearLayout panel = ui.column();
          panel.setPadding(
              ui.d(20), ui.d(16), ui.d(20), ui.d(12));
          NativeInteractionSettings.Status status =
              NativeInteractionSettings.status(context);
          String statusText;
          switch (status) {
            case ACTIVE:
              statusText = "评论回答已启用";
              break;
            case SESSION_PENDING:
              statusText = "评论回答待主播开播";
              break;
            case SOURCE_PENDING:
              statusText = "评论回答待评论来源连接";
              break;
            case ROOM_CHANGED:
              statusText = "直播间已变更，评论回答待恢复";
              break;
            case LIMIT_REACHED:
              statusText = "评论回答已达本场上限";
              break;
            case MANUAL:
              statusText = "评论回答未开启 · 当前只看评论";
              break;
            default:
              statusText = "评论回答尚未生效";
              break;
          }
          panel.addView(
              ui.text(
                  statusText,
                  15,
                  status == NativeInteractionSettings.Status.ACTIVE
                      ? 0xff1a8f60
                      : 0xff1f2d27,
                  true));
          if (status != NativeInteractionSettings.Status.MANUAL) {
            String replies =
                new StringBuilder("主播口播")
                    .append(
                        settings.optBoolean("speakReplies") ? "开启" : "关闭")
                    .append(" · 评论文字")
                    .append(
                        settings.optBoolean("sendTextReplies") ? "开启" : "关闭")
                    .toString();
            String summary =
                "auto_ai".equals(settings.optString("mode"))
                    ? replies
                        + (settings.optBoolean("reviewAiReplies")
                            ? " · AI 回答先审核"
                            : " · AI 回答自动生效")
                    : replies;
            panel.addView(ui.text(summary, 12, 0xff6f8078, false));
          }
          panel.addView(
              ui.text(
                  "进场欢迎单独设置；这里仅控制评论回答。",
                  12,
                  0xff6f8078,
                  false));
          ui.space(panel, 12);
          panel.addView(ui.text("回复方式", 15, 0xff1f2d27, true));
          // Spinner position i corresponds to modes[i]; positions 2 and 3 are the automatic modes,
          // which need a comment source and a confirmation.
          Spinner mode = new Spinner(host);
          String[] labels =
              new String[] {
                "只看评论",
                "固定问答 · 其他人工",
                "固定问答 · 其他忽略",
                "固定问答 + AI 自动回答"
              };
          String[] modes =
              new String[] {"manual", "assisted", "auto_faq", "auto_ai"};
          mode.setAdapter(
              new ArrayAdapter<>(
                  host,
                  android.R.layout.simple_spinner_dropdown_item,
                  labels));
          String currentMode = settings.optString("mode");
          for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(currentMode)) mode.setSelection(i);
          }
          panel.addView(
              mode,
              new LinearLayout.LayoutParams(
                  -1, ui.d(50)));

          Switch speak = new Switch(host);
          speak.setText("让主播读出回答");
          speak.setChecked(settings.optBoolean("speakReplies"));
          panel.addView(speak);
          TextView speakHint = ui.text("", 12, 0xff6f8078, false);
          panel.addView(speakHint);
          // repliesSelected keeps the operator's own choice, and updatingSpeak hides programmatic
          // changes from the listener. A mode without replies unchecks and disables the switch but
          // keeps the choice, so returning to a reply mode checks it again.
          final boolean[] repliesSelected =
              new boolean[] {settings.optBoolean("speakReplies")};
          final boolean[] updatingSpeak = new boolean[] {false};
          speak.setOnCheckedChangeListener(
              (button, checked) -> {
                if (!updatingSpeak[0]) repliesSelected[0] = checked;
              });
          Runnable syncSpeak =
              () -> {
                boolean replies =
                    NativeInteractionSettings.repliesSelected(
                        modes[mode.getSelectedItemPosition()]);
                updatingSpeak[0] = true;
                speak.setChecked(replies && repliesSelected[0]);
                speak.setEnabled(replies);
                speak.setAlpha(replies ? 1f : 0.5f);
                updatingSpeak[0] = false;
                speakHint.setText(
                    replies
                        ? "文字回复与 AI 审核沿用已保存设置；更改后点击保存。"
                        : "只看评论不会自动回答或口播。选择固定问答或 AI 回答后可开启口播。");
              };
          mode.setOnItemSelectedListener(
              new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                    android.widget.AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                  syncSpeak.run();
                }

                @Override
                public void onNothingSelected(
                    android.widget.AdapterView<?> parent) {}
              });
          syncSpeak.run();

          panel.addView(ui.text("评论来源", 13, 0xff6f8078, false));
          Spinner connection = new Spinner(host);
          ArrayList<String> connectionLabels = new ArrayList<>();
          ArrayList<String> connectionIds = new ArrayList<>();
          // Index 0 is always "no source" with an empty id. A saved id gets a placeholder label
          // until the events reply supplies a name.
          connectionLabels.add("不连接评论");
          connectionIds.add("");
          String selectedConnection = settings.optString("connectionId");
          if (!selectedConnection.isEmpty()) {
            connectionLabels.add("当前已选评论来源");
            connectionIds.add(selectedConnection);
          }
          ArrayAdapter<String> connectionAdapter =
              new ArrayAdapter<>(
                  host,
                  android.R.layout.simple_spinner_dropdown_item,
                  connectionLabels);
          connection.setAdapter(connectionAdapter);
          if (!selectedConnection.isEmpty()) connection.setSelection(1);
          panel.addView(connection);

          TextView connectionHint =
              ui.text("正在读取评论来源…", 13, 0xff6f8078, false);
          panel.addView(connectionHint);
          TextView recentComments = ui.text("", 13, 0xff6f8078, false);
          panel.addView(recentComments);
          JSONArray[] recentEvents = new JSONArray[] {new JSONArray()};
          Runnable refreshComments =
              () -> {
                // A position of -1 or past the end is clamped into range, so an unselected spinner
                // reads as index 0.
                String selectedId =
                    connectionIds.get(
                        Math.max(
                            0,
                            Math.min(
                                connectionIds.size() - 1,
                                connection.getSelectedItemPosition())));
                if (selectedId.isEmpty()) {
                  recentComments.setText("选择评论来源后查看近期评论");
                  return;
                }
                StringBuilder rows = new StringBuilder();
                // Keeps only comment and question events for the selected source, and stops adding
                // rows once the text reaches 450 characters.
                for (int i = 0;
                    i < recentEvents[0].length() && rows.length() < 450;
                    i++) {
                  JSONObject event = recentEvents[0].optJSONObject(i);
                  if (event == null
                      || !selectedId.equals(event.optString("connectionId"))
                      || !java.util.Arrays.asList("comment", "question")
                          .contains(event.optString("eventType"))) {
                    continue;
                  }
                  if (rows.length() > 0) rows.append("\n");
                  rows.append(event.optString("nickname", "观众"))
                      .append("：")
                      .append(event.optString("content"));
                }
                recentComments.setText(
                    rows.length() == 0
                        ? "近期暂无评论"
                        : "近期评论\n" + rows);
              };
          connection.setOnItemSelectedListener(
              new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                    android.widget.AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                  refreshComments.run();
                }

                @Override
                public void onNothingSelected(
                    android.widget.AdapterView<?> parent) {}
              });

          ScrollView scroll = new ScrollView(host);
          scroll.addView(panel);
          AlertDialog dialog =
              new AlertDialog.Builder(host)
                  .setTitle("观众互动")
                  .setView(scroll)
                  .setNegativeButton("取消", null)
                  .setPositiveButton("保存设置", null)
                  .create();
          // The positive button is rebound after show so a validation failure keeps the dialog
          // open instead of the default dismiss.
          dialog.setOnShowListener(
              shown ->
                  dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                      .setOnClickListener(
                          saving -> {
                            int selectedMode = mode.getSelectedItemPosition();
                            String selectedId =
                                connectionIds.get(
                                    Math.max(
                                        0,
                                        Math.min(
                                            connectionIds.size() - 1,
                                            connection.getSelectedItemPosition())));
                            // Automatic modes need a comment source; the hint explains this and
                            // the dialog stays open.
                            if (selectedMode >= 2 && selectedId.isEmpty()) {
                              connectionHint.setText(
                                  "自动回答需要先在直播间连接平台评论。"
                                      + "请先选择其他回复方式。");
                              return;
                            }
                            // Builds the payload from the loaded settings plus the chosen mode,
                            // speak flag, this session and the source; a JSON error shows a retry
                            // hint. confirmAutomatic is true for the automatic modes.
                            Runnable save =
                                () -> {
                                  try {
                                    JSONObject next =
                                        NativeInteractionSettings.payload(
                                            settings,
                                            modes[selectedMode],
                                            speak.isChecked(),
                                            session,
                                            selectedId);
                                    api.request(
                                        "PUT",
                                        "/api/live/director/interaction",
                                        NativeApi.obj(
                                            "workspaceId",
                                            workspace,
                                            "campaignId",
                                            campaignId,
                                            "settings",
                                            next,
                                            "confirmAutomatic",
                                            selectedMode >= 2),
                                        (saved, saveError) -> {
                                          if (!active) return;
                                          if (saveError != null) {
                                            connectionHint.setText(
                                                "保存失败："
                                                    + saveError.display());
                                            return;
                                          }
                                          dialog.dismiss();
                                        });
                                  } catch (JSONException ignored) {
                                    connectionHint.setText("设置暂时无法保存，请重试");
                                  }
                                };
                            // Automatic modes need a second confirmation before saving.
                            if (selectedMode >= 2) {
                              new AlertDialog.Builder(host)
                                  .setTitle("开启自动回答？")
                                  .setMessage(
                                      "将按所选规则处理本场评论；打开口播后主播也会读出回答。")
                                  .setNegativeButton("取消", null)
                                  .setPositiveButton(
                                      "确认开启",
                                      (confirmation, which) ->
                                          save.run())
                                  .show();
                            } else {
                              save.run();
                            }
                          }));
          dialog.show();

          api.request(
              "GET",
              "/api/live/channels/events?workspaceId="
                  + NativeApi.enc(workspace)
                  + "&limit=10",
              null,
              (eventsResponse, eventsError) -> {
                if (!active || !dialog.isShowing()) return;
                if (eventsError != null) {
                  connectionHint.setText(
                      "评论来源暂不可用：" + eventsError.display());
                  return;
                }
                JSONObject eventsObject =
                    NativeApi.object(eventsResponse);
                JSONArray connections =
                    NativeApi.array(eventsObject.opt("connections"));
                // Only connections with status live_detected are offered. Known ids are relabelled
                // in place and new ones appended, and the saved id is selected again after the
                // adapter refreshes.
                for (int i = 0; i < connections.length(); i++) {
                  JSONObject candidate = connections.optJSONObject(i);
                  if (candidate == null
                      || !"live_detected".equals(
                          candidate.optString("status"))) continue;
                  if (connectionIds.contains(candidate.optString("id"))) {
                    connectionLabels.set(
                        connectionIds.indexOf(
                            candidate.optString("id")),
                        candidate.optString(
                            "displayName",
                            candidate.optString(
                                "provider", "评论来源")));
                  } else {
                    connectionIds.add(candidate.optString("id"));
                    connectionLabels.add(
                        candidate.optString(
                            "displayName",
                            candidate.optString(
                                "provider", "评论来源")));
                  }
                }
                connectionAdapter.notifyDataSetChanged();
                String refreshedSelection =
                    settings.optString("connectionId");
                for (int i = 0; i < connectionIds.size(); i++) {
                  if (refreshedSelection.equals(connectionIds.get(i))) {
                    connection.setSelection(i);
                  }
                }
                // More than one entry means at least one live source besides "no source".
                connectionHint.setText(
                    connectionIds.size() > 1
                        ? "选择正在直播的评论来源；固定问答沿用已保存的规则。"
                        : "还没有检测到平台直播评论；可先使用“只看评论”。");
                recentEvents[0] = NativeApi.array(eventsObject.opt("events"));
                refreshComments.run();
              });
        });
  }

  /**
   * Loads the draft and live program and opens a dialog to confirm the next script. The draft's
   * settings are used when a draft exists, otherwise the live program's. Confirming first reads
   * the selected knowledge item, then posts a compose confirm request.
   */
  private void showScript() {
    String qs =
        "workspaceId="
            + NativeApi.enc(workspace)
            + "&campaignId="
            + NativeApi.enc(campaignId);
    api.request(
        "GET",
        "/api/live/program?" + qs,
        null,
        (response, error) -> {
          if (!active) return;
          if (error != null) {
            new AlertDialog.Builder(host)
                .setTitle("后续文案暂不可用")
                .setMessage(error.display())
                .setPositiveButton("知道了", null)
                .show();
            return;
          }
          JSONObject program = NativeApi.object(response);
          JSONObject plan = NativeApi.object(program.opt("draft"));
          JSONObject liveProgram = NativeApi.object(program.opt("program"));
          JSONObject settings =
              plan.length() == 0
                  ? liveProgram
                  : NativeApi.object(plan.opt("settings"));
          LinearLayout panel = ui.column();
          panel.setPadding(
              ui.d(20), ui.d(16), ui.d(20), ui.d(12));
          panel.addView(
              ui.text(
                  "修改后的文案只用于后续内容，当前正在播放的内容不变。",
                  13,
                  0xff6f8078,
                  false));
          EditText topic =
              ui.field(
                  panel,
                  "讲解主题",
                  plan.optString(
                      "title", liveProgram.optString("topic", "本场商品介绍")),
                  false);
          EditText content =
              ui.field(
                  panel,
                  "后续口播文案",
                  plan.optString(
                      "content", liveProgram.optString("confirmedContent", "")),
                  true);
          content.setMinLines(5);
          Spinner rounds = new Spinner(host);
          rounds.setAdapter(
              new ArrayAdapter<>(
                  host,
                  android.R.layout.simple_spinner_dropdown_item,
                  new String[] {
                    "1 分钟", "2 分钟", "3 分钟", "4 分钟", "5 分钟",
                    "6 分钟", "7 分钟", "8 分钟", "9 分钟", "10 分钟"
                  }));
          // roundMinutes maps to position minutes − 1, clamped to 0–9: 3 selects the 3-minute
          // entry, 12 the last entry, and 0 or less the first.
          rounds.setSelection(
              Math.max(0, Math.min(9, settings.optInt("roundMinutes", 3) - 1)));
          panel.addView(ui.text("每轮目标时长", 13, 0xff6f8078, false));
          panel.addView(rounds);
          Switch autoContinue = new Switch(host);
          autoContinue.setText("播完后由 AI 续写");
          autoContinue.setChecked(settings.optBoolean("autoContinue"));
          panel.addView(autoContinue);
          TextView scriptHint = ui.text("", 13, 0xff6f8078, false);
          panel.addView(scriptHint);
          ScrollView scroll = new ScrollView(host);
          scroll.addView(panel);
          AlertDialog dialog =
              new AlertDialog.Builder(host)
                  .setTitle("调整后续文案")
                  .setView(scroll)
                  .setNegativeButton("取消", null)
                  .setPositiveButton("确认后续文案", null)
                  .create();
          dialog.setOnShowListener(
              shown ->
                  dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                      .setOnClickListener(
                          saving -> {
                            String nextTopic = topic.getText().toString().trim();
                            String nextContent = content.getText().toString().trim();
                            // Both fields are trimmed and must be non-empty.
                            if (nextTopic.isEmpty() || nextContent.isEmpty()) {
                              scriptHint.setText("请填写讲解主题和文案");
                              return;
                            }
                            api.request(
                                "GET",
                                "/api/live/knowledge?" + qs,
                                null,
                                (knowledgeResponse, knowledgeError) -> {
                                  if (!active || !dialog.isShowing()) {
                                    return;
                                  }
                                  if (knowledgeError != null) {
                                    scriptHint.setText(
                                        "无法确认本场商品："
                                            + knowledgeError.display());
                                    return;
                                  }
                                  JSONObject context =
                                      NativeApi.object(knowledgeResponse);
                                  JSONObject selected =
                                      NativeApi.object(context.opt("selected"));
                                  // Auto-continue selects the "ai" queue policy, otherwise "loop";
                                  // the total minutes value is sent as null.
                                  JSONObject next =
                                      NativeApi.obj(
                                          "topic",
                                          nextTopic,
                                          "totalMinutes",
                                          null,
                                          "roundMinutes",
                                          rounds.getSelectedItemPosition() + 1,
                                          "autoContinue",
                                          autoContinue.isChecked(),
                                          "queuePolicy",
                                          autoContinue.isChecked()
                                              ? "ai"
                                              : "loop",
                                          "locale",
                                          "zh");
                                  scriptHint.setText("正在确认后续文案…");
                                  // Each confirmation carries a fresh random requestId;
                                  // baseDraftId is the existing draft's requestId, or null when
                                  // the draft has none.
                                  api.request(
                                      "POST",
                                      "/api/live/director/compose",
                                      NativeApi.obj(
                                          "workspaceId",
                                          workspace,
                                          "campaignId",
                                          campaignId,
                                          "action",
                                          "confirm",
                                          "kind",
                                          "script",
                                          "locale",
                                          "zh",
                                          "title",
                                          nextTopic,
                                          "prompt",
                                          nextTopic,
                                          "content",
                                          nextContent,
                                          "settings",
                                          next,
                                          "knowledgeId",
                                          selected.optString("id"),
                                          "requestId",
                                          UUID.randomUUID().toString(),
                                          "baseDraftId",
                                          plan.optString("requestId").isEmpty()
                                              ? null
                                              : plan.optString("requestId")),
                                      (saved, saveError) -> {
                                        if (!active || !dialog.isShowing()) {
                                          return;
                                        }
                                        if (saveError != null) {
                                          scriptHint.setText(
                                              "确认失败："
                                                  + saveError.display());
                                          return;
                                        }
                                        dialog.dismiss();
                                      });
                                });
                          }));
          dialog.show();
        });
  }

  /**
   * Back first restores the controls from clear screen; otherwise it leaves to edit, with the push
   * check.
   */
  void onBack() {
    if (clearScreen) {
      revealControls();
      return;
    }
    leave();
  }

  /**
   * Does nothing without a camera. A successful flip un-counts the old camera's ready frame, so
   * readiness and the media-only button wait for the new side.
   */
  private void flipCamera() {
    NativeCameraPreview preview = cameraPreview;
    if (preview == null) return;
    if (!preview.flip()) {
      status.setText("这台设备没有另一侧摄像头");
      return;
    }
    if (cameraFrameCounted) {
      mediaLayersReady = Math.max(0, mediaLayersReady - 1);
    }
    cameraFrameCounted = false;
    mediaOnlyButton.setVisibility(View.GONE);
    status.setText("正在切换摄像头…");
  }

  /**
   * Activates the canvas on a new epoch and connection generation. Bumping controlSequence
   * discards control replies started earlier. Terminal sessions only resume local players and the
   * camera; media-only sessions also resume shutdown polling; otherwise observation (after 5
   * seconds), asset loading and connection begin.
   */
  void start() {
    active = true;
    epoch += 1;
    beginConnectionGeneration();
    logOutput("lifecycle_start");
    refreshPreparationPreview();
    controlSequence += 1;
    controlPending = false;
    phaseAction.setEnabled(true);
    immersive(
        editingMode
            || clearScreen
            || (!firstPresentation.hasRevealed()
                && !outputState.isTerminal())
            || (channels && ChannelsBroadcastService.isActive(session)));
    if (editingMode) hideControlsForEditing();
    if (outputState.isTerminal()) {
      connectionState.stop();
      showTerminalOutputStatus();
      for (ExoPlayer media : mediaPlayers) media.play();
      NativeCameraPreview preview = cameraPreview;
      if (preview != null) preview.start();
      return;
    }
    if (mediaOnlyMode || switchingToMedia) {
      for (ExoPlayer media : mediaPlayers) media.play();
      NativeCameraPreview preview = cameraPreview;
      if (preview != null) preview.start();
      if (mediaOnlyMode) pollMediaShutdown();
      return;
    }
    outputState.startObserving();
    scheduleSessionObservation(5_000);
    loadOutputAssets();
    connect();
  }

  /**
   * Replaces the asset map on success, accepting either an object with "items" or a bare array.
   * Editor assets are merged last, so they win on equal ids. Errors and stale epochs keep the old
   * map, and each success rebuilds the scene when a manifest exists.
   */
  private void loadOutputAssets() {
    int requestEpoch = epoch;
    api.request(
        "GET",
        "/api/live/assets?workspaceId=" + NativeApi.enc(workspace),
        null,
        (response, error) -> {
          if (!active || requestEpoch != epoch || error != null) return;
          outputAssets.clear();
          JSONArray array =
              NativeApi.array(
                  response instanceof JSONObject
                      ? ((JSONObject) response).opt("items")
                      : response);
          for (int i = 0; i < array.length(); i++) {
            JSONObject asset = array.optJSONObject(i);
            if (asset != null) outputAssets.put(asset.optString("id"), asset);
          }
          outputAssets.putAll(editorAssets);
          refreshPreparationPreview();
          if (lastManifest != null) renderScene(lastManifest);
        });
  }

  /**
   * Skipped with an editor scene, an empty id, an inactive canvas or a stale epoch, and for a
   * first attempt already made in this epoch; retries pass attempt > 0 to bypass that check. Three
   * attempts run 1.5 s apart, and after the third failure the scene is marked failed and as a
   * scene error.
   */
  private void loadOutputScene(String sceneId, int requestEpoch, int attempt) {
    if (editorScene != null || sceneId.isEmpty() || !active
        || requestEpoch != epoch
        || (attempt == 0 && outputSceneEpoch == requestEpoch)) return;
    outputSceneEpoch = requestEpoch;
    outputSceneLoading = true;
    api.request(
        "GET",
        "/api/live/scenes/"
            + NativeApi.enc(sceneId)
            + "?workspaceId="
            + NativeApi.enc(workspace),
        null,
        (response, error) -> {
          if (!active || requestEpoch != epoch || editorScene != null) return;
          if (error != null) {
            showSceneStatus("完整画布暂未加载 · 正在重试…");
            if (attempt < 2) {
              timer.postDelayed(
                  () -> loadOutputScene(sceneId, requestEpoch, attempt + 1),
                  1_500);
            } else {
              outputSceneLoading = false;
              outputSceneFailed = true;
              sceneMediaError = true;
              showSceneStatus("完整画布读取失败，请重新连接画面");
              if (outputState.canReconnect()) reconnectButton.setVisibility(View.VISIBLE);
            }
            return;
          }
          JSONObject wrapper = NativeApi.object(response);
          // The wrapper's aspect ratio, default 9:16, is copied into the scene so layout code
          // reads it from one object.
          JSONObject scene = NativeSceneModel.parse(wrapper.opt("canvas"));
          try {
            scene.put("aspectRatio", wrapper.optString("aspectRatio", "9:16"));
          } catch (JSONException ignored) {
            return;
          }
          outputScene = scene;
          outputSceneLoading = false;
          outputSceneFailed = false;
          refreshPreparationPreview();
          if (lastManifest != null) renderScene(lastManifest);
        });
  }

  /**
   * Same gating and retry scheme as the scene load. After the final failure the product map is
   * emptied and loading cleared, so product layers report missing images instead of waiting.
   * Success or final failure rebuilds the scene.
   */
  private void loadCommerceProducts(int requestEpoch, int attempt) {
    if (campaignId == null || campaignId.isEmpty() || !active
        || requestEpoch != epoch
        || (attempt == 0 && productReferencesEpoch == requestEpoch)) return;
    productReferencesEpoch = requestEpoch;
    productReferencesLoading = true;
    api.request(
        "GET",
        "/api/live/media-tasks?workspaceId="
            + NativeApi.enc(workspace)
            + "&campaignId="
            + NativeApi.enc(campaignId)
            + "&purpose=product_sticker&references=1",
        null,
        (response, error) -> {
          if (!active || requestEpoch != epoch) return;
          if (error != null) {
            if (attempt < 2) {
              timer.postDelayed(
                  () -> loadCommerceProducts(requestEpoch, attempt + 1), 1_500);
              return;
            }
            productReferencesLoading = false;
            commerceProducts.clear();
          } else {
            commerceProducts.clear();
            JSONArray products = NativeApi.array(response);
            for (int index = 0; index < products.length(); index++) {
              JSONObject product = products.optJSONObject(index);
              if (product != null) commerceProducts.put(product.optString("id"), product);
            }
            productReferencesLoading = false;
          }
          if (lastManifest != null) renderScene(lastManifest);
        });
  }

  /**
   * Ready when every expected product frame has an image and, if any are expected, the product
   * list is no longer loading. With 0 expected this is true; with 2 expected, 2 ready and loading
   * still true it is false.
   */
  private boolean commerceFramesReady() {
    return commerceFramesReady >= commerceFramesExpected
        && (commerceFramesExpected == 0 || !productReferencesLoading);
  }

  /**
   * The view is added before the image is known, so renderScene can record it as the layer's view.
   * An empty image id shows a waiting message while products load, and becomes a scene error only
   * once loading has finished. A cached, unrecycled bitmap counts immediately.
   */
  private void renderCommerceProduct(
      JSONObject layer,
      JSONObject properties,
      FrameLayout.LayoutParams params,
      int generation) {
    NativeCommerceProductView view =
        new NativeCommerceProductView(host);
    view.preservePadding(
        properties.optBoolean("preserveImagePadding"));
    layers.addView(view, params);
    String imageId =
        NativeProductImages.selected(
            commerceProducts.get(properties.optString("productId")),
            properties);
    if (imageId.isEmpty()) {
      showSceneStatus(
          productReferencesLoading
              ? "正在读取本场商品图片…"
              : "本场商品图片未加载，请重新连接或返回更换商品图片");
      if (!productReferencesLoading) {
        sceneMediaError = true;
        if (outputState.canReconnect()) reconnectButton.setVisibility(View.VISIBLE);
      }
      return;
    }
    Bitmap cached =
        commerceProductImages.get(
            imageId + (view.preservesPadding() ? ":original" : ""));
    if (cached != null && !cached.isRecycled()) {
      view.setImage(cached);
      commerceFramesReady += 1;
      updateMediaAction();
      return;
    }
    loadCommerceImage(imageId, view, generation, epoch, 0);
  }

  /**
   * Fetches the product image as a poster. Views that keep padding use it as is; others go through
   * NativeCommerceProduct.prepareAsync. The apply step re-checks epoch and generation because it
   * may run later, caches the result, counts the frame and hides the banner once everything else
   * is ready.
   */
  private void loadCommerceImage(
      String url,
      NativeCommerceProductView view,
      int generation,
      int requestEpoch,
      int attempt) {
    api.mediaPoster(
        workspace,
        url,
        false,
        (poster, mediaError) -> {
          if (!active || generation != sceneGeneration
              || requestEpoch != epoch) return;
          if (mediaError != null || !(poster instanceof Bitmap)) {
            commerceImageFailed(url, view, generation, requestEpoch, attempt);
            return;
          }
          Consumer<Bitmap> apply = ready -> {
            if (!active || generation != sceneGeneration
                || requestEpoch != epoch) return;
            if (ready == null) {
              commerceImageFailed(url, view, generation, requestEpoch, attempt);
              return;
            }
            commerceProductImages.put(
                url
                    + (view.preservesPadding() ? ":original" : ""),
                ready);
            view.setImage(ready);
            commerceFramesReady += 1;
            updateMediaAction();
            if (outputState.canReconnect() && commerceFramesReady()
                && !sceneMediaError && !outputSceneLoading
                && player.getPlaybackState()
                    == Player.STATE_READY && !idle) {
              status.setVisibility(View.GONE);
            }
          };
          if (view.preservesPadding()) apply.accept((Bitmap) poster);
          else NativeCommerceProduct.prepareAsync((Bitmap) poster, apply);
        });
  }

  /**
   * Retries up to two more times, 1.5 s apart, only while the epoch and generation still match;
   * the third failure becomes a scene error.
   */
  private void commerceImageFailed(
      String url,
      NativeCommerceProductView view,
      int generation,
      int requestEpoch,
      int attempt) {
    if (!active || generation != sceneGeneration || requestEpoch != epoch) return;
    showSceneStatus("商品图片暂未加载 · 正在重试…");
    if (attempt < 2) {
      timer.postDelayed(
          () -> {
            if (active && generation == sceneGeneration && requestEpoch == epoch) {
              loadCommerceImage(url, view, generation, requestEpoch, attempt + 1);
            }
          },
          1_500);
      return;
    }
    sceneMediaError = true;
    mediaOnlyButton.setVisibility(View.GONE);
    showSceneStatus("商品图片加载失败，请重新连接画面或返回更换图片");
    if (outputState.canReconnect()) reconnectButton.setVisibility(View.VISIBLE);
  }

  /**
   * Pauses rather than releases. A new epoch and control sequence drop pending replies,
   * observation and connection stop, all timer work is cleared, open dialogs close, and the
   * players and camera pause. An active push is stopped.
   */
  void stop() {
    checkpointOneShot();
    autoStartWhenReady = false;
    active = false;
    epoch += 1;
    cancelPresentationReveal();
    firstPresentation.stopGeneration();
    logOutput("lifecycle_stop");
    controlSequence += 1;
    controlPending = false;
    outputState.stopObserving();
    connectionState.stop();
    timer.removeCallbacksAndMessages(null);
    if (settingsSheet != null) settingsSheet.dismiss();
    if (controlFailureDialog != null) controlFailureDialog.dismiss();
    player.pause();
    if (cameraPreview != null) cameraPreview.stop();
    for (ExoPlayer media : mediaPlayers) media.pause();
    if (channels
        && ChannelsBroadcastService.isActive(session)) {
      stopPush();
    }
  }

  /**
   * Final teardown: clients are closed, the executor is shut down with interrupts, and surfaces,
   * chroma views, the camera and all players are released. unregisterReceiver throws when the
   * receiver is not registered, so any failure there is ignored.
   */
  void destroy() {
    checkpointOneShot();
    active = false;
    cancelPresentationReveal();
    firstPresentation.terminal();
    logOutput("lifecycle_destroy");
    controlSequence += 1;
    controlPending = false;
    outputState.stopObserving();
    connectionState.stop();
    timer.removeCallbacksAndMessages(null);
    if (settingsSheet != null) settingsSheet.dismiss();
    if (controlFailureDialog != null) controlFailureDialog.dismiss();
    api.close();
    liveReads.close();
    network.shutdownNow();
    player.clearVideoSurface();
    if (chromaVideo != null) chromaVideo.release();
    if (cameraPreview != null) {
      cameraPreview.release();
      cameraPreview = null;
    }
    player.release();
    releaseMediaPlayers();
    try {
      host.unregisterReceiver(pushEvents);
    } catch (Exception ignored) {}
  }

  /**
   * A running push is stopped. Starting one checks, in order: Android 10 or later, live playback
   * ready and not idle, scene and product images loaded without error, a ready camera when one is
   * shown, and the audio permission. A missing permission is requested, and the flow continues in
   * onRequestPermissionsResult.
   */
  private void togglePush() {
    if (ChannelsBroadcastService.isActive(session)) {
      stopPush();
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      new AlertDialog.Builder(host)
          .setMessage("视频号推流需要 Android 10 或更新版本才能采集直播声音。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    if (!"live".equals(outputState.phase())
        || player.getPlaybackState() != Player.STATE_READY
        || idle) {
      new AlertDialog.Builder(host)
          .setMessage("请等待本场直播画面和声音开始播放，再连接视频号推流。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    if (sceneMediaError || outputSceneLoading || !commerceFramesReady()) {
      new AlertDialog.Builder(host)
          .setMessage("请等待完整画布与商品图片加载完成；加载失败时先重新连接画面。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    if (cameraVisible
        && (cameraPreview == null || !cameraPreview.isReady())) {
      new AlertDialog.Builder(host)
          .setMessage("请等待摄像头画面出现后再连接视频号推流。")
          .setPositiveButton("知道了", null)
          .show();
      return;
    }
    if (host.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      host.requestPermissions(
          new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION);
      return;
    }
    requestCapture();
  }

  /**
   * Clears the screen first so the overlay is hidden, then asks for screen-capture consent; the
   * result arrives in onActivityResult.
   */
  private void requestCapture() {
    setClearScreen(true);
    MediaProjectionManager projections =
        (MediaProjectionManager)
            host.getSystemService(Activity.MEDIA_PROJECTION_SERVICE);
    host.startActivityForResult(
        projections.createScreenCaptureIntent(), CAPTURE_PERMISSION);
  }

  void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grants) {
    // Each permission result is first offered to the camera preview, whatever its code.
    if (cameraPreview != null) {
      cameraPreview.onPermissionResult(requestCode, grants);
    }
    if (requestCode != AUDIO_PERMISSION) return;
    if (grants.length > 0
        && grants[0] == PackageManager.PERMISSION_GRANTED) {
      requestCapture();
    } else {
      new AlertDialog.Builder(host)
          .setMessage("未授权采集直播声音，无法向视频号推流完整音画。")
          .setPositiveButton("知道了", null)
          .show();
    }
  }

  /**
   * Only the capture request is handled, and a refused consent restores the overlay. The stored
   * destination is resolved to an endpoint, and an IllegalArgumentException means an invalid
   * address. The foreground service receives the ids, endpoint, capture result and a microphone
   * flag that is true when a camera layer is shown.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != CAPTURE_PERMISSION) return;
    if (resultCode != Activity.RESULT_OK || data == null) {
      setClearScreen(false);
      return;
    }
    OutputDestinationStore store = new OutputDestinationStore(host);
    JSONObject destination =
        store.read(userId, workspace, campaignId);
    String endpoint;
    try {
      endpoint =
          ChannelsDestination.resolve(
              destination.optString("address"),
              destination.optString("key"));
    } catch (IllegalArgumentException error) {
      setClearScreen(false);
      pushStatus.setText("推流地址无效，请停止本场后在画布重新设置");
      return;
    }
    Intent service =
        new Intent(host, ChannelsBroadcastService.class)
            .setAction("net.dratevik.livecanvas.channels.START")
            .putExtra("sessionId", session)
            .putExtra("workspaceId", workspace)
            .putExtra("campaignId", campaignId)
            .putExtra("userId", userId)
            .putExtra("endpoint", endpoint)
            .putExtra("useMicrophone", cameraVisible)
            .putExtra("projectionResult", resultCode)
            .putExtra("projectionData", data);
    try {
      host.startForegroundService(service);
      pushStatus.setText("正在连接视频号推流服务器…");
    } catch (RuntimeException error) {
      setClearScreen(false);
      pushStatus.setText("无法启动推流服务，请检查系统权限");
    }
  }

  /**
   * When enabled, the sticky immersive flags hide the status and navigation bars; 0 restores the
   * default system bars.
   */
  private void immersive(boolean enabled) {
    host.getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            enabled
                ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN)
                : 0);
  }

  /**
   * Sends the stop action to the push service and shows the overlay again.
   */
  private void stopPush() {
    host.startService(
        new Intent(host, ChannelsBroadcastService.class)
            .setAction("net.dratevik.livecanvas.channels.STOP"));
    setClearScreen(false);
  }

  /**
   * Detail text from the service is shown only for the error state; other states use fixed text,
   * and a null state counts as idle. Connected and connecting offer stop, and error and stopped
   * bring the overlay back.
   */
  private void updatePushStatus(String state, String detail) {
    if (pushStatus == null) return;
    if (state == null) state = "idle";
    if (state.equals("connected")) {
      detail = "视频号推流服务器已连接；请在视频号助手确认开播";
    } else if (state.equals("connecting")) {
      detail = "正在连接视频号推流服务器…";
    } else if (!state.equals("error")) {
      detail = "视频号推流尚未开始";
    }
    pushStatus.setText(detail);
    pushButton.setText(
        state.equals("connected") || state.equals("connecting")
            ? "停止视频号推流"
            : "开始推流到视频号");
    if (state.equals("error") || state.equals("stopped")) {
      setClearScreen(false);
    }
  }

  /**
   * Removes any queued observation first, so at most one is pending; nothing is scheduled while
   * inactive, in media mode or not observing.
   */
  private void scheduleSessionObservation(long delayMs) {
    timer.removeCallbacks(sessionObservation);
    if (!active || mediaOnlyMode || switchingToMedia
        || !outputState.observing()) return;
    timer.postDelayed(sessionObservation, delayMs);
  }

  /**
   * Polls the session phase every 5 seconds, waiting while a control request is pending or while
   * beginObservation returns 0. completeObservation drops replies from an observation that was
   * cancelled. Known statuses update the phase; provisioning refreshes the preparation message;
   * other phases may let connectionState ask for an immediate reconnect. Errors just reschedule.
   */
  private void observeSession() {
    if (!active || mediaOnlyMode || switchingToMedia
        || !outputState.observing()) return;
    if (controlPending) {
      scheduleSessionObservation(5_000);
      return;
    }
    long observationEpoch = outputState.beginObservation();
    if (observationEpoch == 0) {
      scheduleSessionObservation(5_000);
      return;
    }
    liveReads.requestLiveRead(
        "GET",
        "/api/live/sessions/" + NativeApi.enc(session)
            + "?workspaceId=" + NativeApi.enc(workspace),
        null,
        (response, error) -> {
          if (!active || mediaOnlyMode || switchingToMedia
              || !outputState.completeObservation(observationEpoch)) return;
          if (error == null) {
            String phase = NativeApi.object(response).optString("status");
            if (java.util.Arrays.asList(
                    "provisioning",
                    "ready",
                    "live",
                    "paused",
                    "stopping",
                    "ended",
                    "stopped",
                    "failed").contains(phase)) {
              updatePhaseAction(phase);
            }
            if ("provisioning".equals(phase)) {
              showPreparationStatus(NativeApi.object(response));
            } else if (remoteOutputActive()
                && connectionState.recoverFromObservation(
                    epoch, phase)) {
              scheduleConnect(0);
            }
          }
          scheduleSessionObservation(5_000);
        });
  }

  private void showPreparationStatus(JSONObject session) {
    if (!remoteOutputActive()
        || preparation.complete() || !"provisioning".equals(outputState.phase()))
      return;
    refreshPreparationPreview();
    preparationMessage =
        NativeLivePreparation.message(NativeApi.object(session.opt("health")));
    updateOperatorLabel();
    status.setVisibility(View.GONE);
  }

  private void scheduleConnect(long delayMs) {
    timer.removeCallbacks(connectionRetry);
    if (!remoteOutputActive() || connectionState.hasOutput(epoch)) return;
    timer.postDelayed(connectionRetry, delayMs);
  }

  /**
   * First stage of the output chain. It is skipped when output exists for this epoch or a read is
   * already running (beginRead returns 0). The reply fills a missing campaign id, starts the scene
   * and product loads and applies the phase. Errors and provisioning retry after 3 seconds,
   * terminal phases stop here, and anything else requests output access.
   */
  private void connect() {
    if (!remoteOutputActive()) return;
    int requestEpoch = epoch;
    if (connectionState.hasOutput(requestEpoch)) return;
    long readEpoch = connectionState.beginRead(requestEpoch);
    if (readEpoch == 0) return;
    timer.removeCallbacks(connectionRetry);
    liveReads.requestLiveRead(
        "GET",
        "/api/live/sessions/"
            + NativeApi.enc(session)
            + "?workspaceId="
            + NativeApi.enc(workspace),
        null,
        (sessionReply, sessionError) -> {
          if (!remoteOutputActive() || requestEpoch != epoch
              || !connectionState.completeRead(requestEpoch, readEpoch))
            return;
          if (sessionError != null) {
            logConnectionFailure();
            if (clearScreen) setClearScreen(false);
            previewHint.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.VISIBLE);
            status.setText(sessionError.display());
            status.setVisibility(View.VISIBLE);
            controlScroll.setVisibility(View.GONE);
            scheduleConnect(3_000);
            return;
          }
          String phase =
              NativeApi.object(sessionReply).optString("status");
          JSONObject campaignRef =
              NativeApi.object(
                  NativeApi.object(sessionReply).opt("campaign"));
          if (campaignId == null || campaignId.isEmpty())
            campaignId = campaignRef.optString(
                "id",
                NativeApi.object(sessionReply).optString("campaignId"));
          if (editorScene == null)
            loadOutputScene(campaignRef.optString("sceneId"), requestEpoch, 0);
          loadCommerceProducts(requestEpoch, 0);
          updatePhaseAction(phase);
          if (outputState.isTerminal()) return;
          if ("provisioning".equals(phase)) {
            showPreparationStatus(NativeApi.object(sessionReply));
            scheduleConnect(3_000);
            return;
          }
          requestOutputAccess(requestEpoch);
        });
  }

  /**
   * Second and third stages: a POST returns an output path whose "token" query parameter is then
   * used to GET the output description. OutputTimeline.manifest derives the manifest URL, and if
   * completeOutput accepts it, polling starts with refresh(). Each failure marks output failed and
   * retries after 3 seconds.
   */
  private void requestOutputAccess(int requestEpoch) {
    if (!remoteOutputActive() || requestEpoch != epoch
        || !connectionState.beginOutput(requestEpoch)) return;
    liveReads.requestLiveRead(
        "POST",
        "/api/live/sessions/" + NativeApi.enc(session) + "/output-token",
        NativeApi.obj("workspaceId", workspace),
        (outputReply, outputError) -> {
          if (!remoteOutputActive() || requestEpoch != epoch) return;
          if (outputError != null) {
            logConnectionFailure();
            connectionState.completeOutput(requestEpoch, false);
            if (clearScreen) setClearScreen(false);
            previewHint.setVisibility(View.GONE);
            reconnectButton.setVisibility(View.VISIBLE);
            showSceneStatus(outputError.display());
            controlScroll.setVisibility(View.GONE);
            // For this server message the reconnect button is hidden; the retry is still
            // scheduled.
            if (outputError.getMessage() != null
                && outputError.getMessage().contains(
                    "Output access is only available for active sessions")) {
              reconnectButton.setVisibility(View.GONE);
            }
            scheduleConnect(3_000);
            return;
          }
          String outputToken =
              Uri.parse(NativeApi.object(outputReply).optString("outputPath"))
                  .getQueryParameter("token");
          // A path without a token query parameter counts as a failure.
          if (outputToken == null) {
            connectionState.completeOutput(requestEpoch, false);
            showSceneStatus("无法取得播放权限，请返回后重试");
            scheduleConnect(3_000);
            return;
          }
          liveReads.requestLiveRead(
              "GET",
              "/api/live/output/"
                  + NativeApi.enc(session)
                  + "?token="
                  + NativeApi.enc(outputToken),
              null,
              (sessionReply, sessionError) -> {
                if (!remoteOutputActive() || requestEpoch != epoch) return;
                if (sessionError != null) {
                  logConnectionFailure();
                  connectionState.completeOutput(requestEpoch, false);
                  if (clearScreen) setClearScreen(false);
                  previewHint.setVisibility(View.GONE);
                  reconnectButton.setVisibility(View.VISIBLE);
                  showSceneStatus(sessionError.display());
                  scheduleConnect(3_000);
                  return;
                }
                JSONObject output =
                    NativeApi.object(sessionReply);
                try {
                  manifestUrl =
                      OutputTimeline.manifest(
                          output.optString("outputUrl"));
                  if (connectionState.completeOutput(requestEpoch, true)) {
                    if (connectionFailureLogged) {
                      connectionFailureLogged = false;
                      logOutput("connection_recovered");
                    }
                    refresh();
                  }
                } catch (Exception error) {
                  connectionState.completeOutput(requestEpoch, false);
                  showSceneStatus("直播画面尚未就绪，请稍后返回重试");
                  scheduleConnect(3_000);
                }
              });
        });
  }

  /**
   * Fetches the manifest once on the network thread, then posts the result to the UI thread for
   * the same epoch. Success renders and resets the failure count. Failure shows the banner and
   * retries after min(10 s, 2 s + failures × 1 s): 2 s after a success, 5 s after 3 failures, 10 s
   * from 8 on; from 3 failures the player pauses and the overlay shows. A 401 or 403 instead opens
   * a new epoch after 5 seconds to get a fresh token.
   */
  private void refresh() {
    int requestEpoch = epoch;
    if (!remoteOutputActive() || !connectionState.hasOutput(requestEpoch)) return;
    String manifestAddress = manifestUrl;
    network.execute(
        () -> {
          // Once the phase no longer allows reconnecting, the fetch is skipped and no further poll
          // is scheduled.
          if (!outputState.canReconnect()) return;
          JSONObject manifest = null;
          boolean unauthorized = false;
          HttpURLConnection connection = null;
          try {
            connection =
                (HttpURLConnection) new URL(manifestAddress).openConnection();
            // Redirects are not followed, connecting times out after 8 s and reading after 10 s,
            // and any status other than 200 counts as a failure.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            int code = connection.getResponseCode();
            unauthorized = code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
            if (code != HttpURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
              byte[] buffer = new byte[8192];
              int count;
              while ((count = input.read(buffer)) != -1) {
                // Bodies over 4,000,000 bytes are treated as failures.
                if (bytes.size() + count > 4_000_000) throw new IOException();
                bytes.write(buffer, 0, count);
              }
            }
            manifest = new JSONObject(bytes.toString("UTF-8"));
          } catch (Exception ignored) {
            // A missing manifest is handled on the UI thread below.
          } finally {
            if (connection != null) connection.disconnect();
          }
          JSONObject result = manifest;
          boolean reauthorize = unauthorized;
          host.runOnUiThread(
              () -> {
                if (!remoteOutputActive() || requestEpoch != epoch) return;
                if (result != null) {
                  failures = 0;
                  try {
                    render(result);
                  } catch (Exception ignored) {
                    // A manifest that fails to render pauses playback and shows an error; polling
                    // continues, so a later manifest can recover.
                    if (!remoteOutputActive()) return;
                    status.setText("画面数据无法播放，请返回画布检查");
                    status.setVisibility(View.VISIBLE);
                    player.pause();
                  }
                } else {
                  failures += 1;
                  if (clearScreen && failures >= 3) setClearScreen(false);
                  previewHint.setVisibility(View.GONE);
                  reconnectButton.setVisibility(View.VISIBLE);
                  status.setText("画面连接中断，正在重连…");
                  status.setVisibility(View.VISIBLE);
                  if (failures >= 3) player.pause();
                  // Reauthorization replaces this poll: the branch returns without scheduling
                  // refresh, and the new connection starts its own.
                  if (reauthorize) {
                    timer.postDelayed(
                        () -> {
                          if (!remoteOutputActive() || requestEpoch != epoch) return;
                          epoch++;
                          beginConnectionGeneration();
                          connect();
                        },
                        5_000);
                    return;
                  }
                }
                if (remoteOutputActive()) {
                  timer.postDelayed(
                      this::refresh, Math.min(10_000, 2_000 + failures * 1_000));
                }
              });
        });
  }

  /**
   * Logs the player state only when the key changes; position and buffered duration are left out
   * of the key, so playback progress alone writes no new line.
   */
  private void logPlaybackState() {
    try {
      int playerState = player.getPlaybackState();
      boolean playing = player.isPlaying();
      boolean playWhenReady = player.getPlayWhenReady();
      int suppression = player.getPlaybackSuppressionReason();
      float volume = player.getVolume();
      boolean loading = player.isLoading();
      boolean revealed = firstPresentation.hasRevealed();
      int localMedia = mediaPlayers.size();
      String phase = NativeLivePreparation.safePhase(outputState.phase());
      String key =
          epoch
              + "|"
              + phase
              + "|"
              + playerState
              + "|"
              + playing
              + "|"
              + playWhenReady
              + "|"
              + suppression
              + "|"
              + volume
              + "|"
              + loading
              + "|"
              + renderedAvatarVisible
              + "|"
              + revealed
              + "|"
              + localMedia;
      if (key.equals(playbackStateFingerprint)) return;
      playbackStateFingerprint = key;
      Log.i(
          "LiveCanvasOutput",
          "event=playback_state"
              + " session="
              + sessionLogIdentity
              + " epoch="
              + epoch
              + " phase="
              + phase
              + " playerState="
              + playerState
              + " isPlaying="
              + playing
              + " playWhenReady="
              + playWhenReady
              + " suppression="
              + suppression
              + " playerVolume="
              + volume
              + " currentPositionMs="
              + player.getCurrentPosition()
              + " totalBufferedDurationMs="
              + player.getTotalBufferedDuration()
              + " isLoading="
              + loading
              + " renderedAvatarVisible="
              + renderedAvatarVisible
              + " presentationRevealed="
              + revealed
              + " localMediaPlayers="
              + localMedia);
    } catch (RuntimeException ignored) {
      // Logging failures are ignored.
    }
  }

  /**
   * Only the first-reveal and scene-rebuild reasons are logged, and only when the key changes.
   */
  private void logVolumeGate(String reason, boolean audible) {
    try {
      if (!"first_presentation_reveal".equals(reason)
          && !"scene_rebuild".equals(reason)) return;
      boolean revealed = firstPresentation.hasRevealed();
      float volume = player.getVolume();
      String key =
          reason
              + "|"
              + epoch
              + "|"
              + sceneGeneration
              + "|"
              + audible
              + "|"
              + renderedAvatarVisible
              + "|"
              + revealed
              + "|"
              + volume;
      if (key.equals(volumeGateFingerprint)) return;
      volumeGateFingerprint = key;
      Log.i(
          "LiveCanvasOutput",
          "event=volume_gate"
              + " reason="
              + reason
              + " session="
              + sessionLogIdentity
              + " epoch="
              + epoch
              + " sceneGeneration="
              + sceneGeneration
              + " audible="
              + audible
              + " renderedAvatarVisible="
              + renderedAvatarVisible
              + " presentationRevealed="
              + revealed
              + " playerVolume="
              + volume);
      logPlaybackState();
    } catch (RuntimeException ignored) {
      // Logging failures are ignored.
    }
  }

  private void logPlaybackDecision(String decision, int index, long positionMs) {
    Log.i(
        "LiveCanvasOutput",
        "event="
            + decision
            + " session="
            + sessionLogIdentity
            + " epoch="
            + epoch
            + " localIndex="
            + player.getCurrentMediaItemIndex()
            + " localPositionMs="
            + player.getCurrentPosition()
            + " targetIndex="
            + index
            + " targetPositionMs="
            + positionMs
            + " playerState="
            + player.getPlaybackState()
            + " playerVolume="
            + player.getVolume());
  }

  /**
   * Applies one manifest on the UI thread. The phase is applied first, and terminal phases stop
   * there. A one-shot item, when present, owns the player; otherwise program segments are appended
   * or replace the queue, with a seek on drift, or the idle clip loops when no segment remains.
   * Play-when-ready, banners, a posted scene rebuild on fingerprint change, presentation and
   * captions follow.
   */
  private void render(JSONObject manifest) {
    if (!remoteOutputActive()) return;
    lastManifest = manifest;
    String phase = manifest.optString("status");
    // A paused manifest forgets the loop epoch, so resuming reloads the loop.
    if ("paused".equals(phase)) ordinaryLoopEpoch = -1;
    updatePhaseAction(phase);
    if (outputState.isTerminal()) return;
    oneShots.observe(manifest, manifestUrl, SystemClock.elapsedRealtime());
    NativeOneShotPlayback.Program program =
        NativeOneShotPlayback.program(manifest);
    JSONObject sourceManifest = program.manifest;

    // Missing durations count as 1 ms, and each segment URL is resolved against the manifest URL.
    segments = NativeApi.array(sourceManifest.opt("segments"));
    long[] durations = new long[segments.length()];
    List<String> nextUrls = new ArrayList<>();
    for (int i = 0; i < segments.length(); i++) {
      JSONObject segment = segments.optJSONObject(i);
      durations[i] = segment.optLong("durationMs", 1);
      nextUrls.add(
          OutputTimeline.media(manifestUrl, segment.optString("url")));
    }
    NativeClosedLoopPlayback.Contract loop =
        NativeClosedLoopPlayback.ordinaryFromManifest(sourceManifest);
    long manifestPosition =
        sourceManifest.optLong("playbackPositionMs");
    // target holds {segment index, offset in ms}. When a loop contract exists and the worker is
    // not in a one-shot, the position is clamped at 0 and wrapped by the loop length: 125000 ms in
    // a 60000 ms loop becomes 5000 ms.
    long[] target =
        OutputTimeline.locate(
            durations,
            loop != null && !program.workerInOneShot
                ? Math.floorMod(Math.max(0L, manifestPosition), loop.durationMs)
                : manifestPosition);
    // An index past the last segment means the timeline has nothing left to play.
    boolean ordinaryMedia = target[0] < nextUrls.size();
    boolean oneShotMedia = renderOneShot(phase);
    boolean shouldLoop =
        ordinaryMedia
            && loop != null;
    // A queued loop must reload in a new epoch or when its revision changed; in either case, or
    // when looping stops, repeat-all is switched off first.
    boolean loopNeedsReload =
        shouldLoop
            && (ordinaryLoopEpoch != epoch
                || (!loadedLoopRevision.isEmpty()
                    && !loadedLoopRevision.equals(loop.revision)));
    if ((!shouldLoop || loopNeedsReload)
        && !closedLoopRevision.isEmpty()) {
      player.setRepeatMode(Player.REPEAT_MODE_OFF);
      closedLoopRevision = "";
    }
    // Marks this epoch as having playable worker media for the preparation gate.
    workerFrameEpoch = ordinaryMedia || oneShotMedia ? epoch : -1;
    // Appends when the loaded URLs are a prefix of the new list: loaded [a, b] with new [a, b, c]
    // adds c, while new [b, c, d] replaces the queue at the target position. A loop reload, the
    // idle clip or an empty queue also force replacement.
    if (!oneShotMedia
        && !program.workerInOneShot
        && ordinaryMedia) {
      // Append new segments when the loaded queue is a prefix; otherwise replace the queue.
      boolean canAppend =
          !loopNeedsReload
              && !idle
              && nextUrls.size() >= urls.size()
              && !urls.isEmpty();
      for (int i = 0; canAppend && i < urls.size(); i++) {
        if (!urls.get(i).equals(nextUrls.get(i))) canAppend = false;
      }
      if (canAppend) {
        for (int i = urls.size(); i < nextUrls.size(); i++) {
          player.addMediaItem(MediaItem.fromUri(nextUrls.get(i)));
        }
      } else {
        List<MediaItem> items = new ArrayList<>();
        for (String segmentUrl : nextUrls) items.add(MediaItem.fromUri(segmentUrl));
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        int targetIndex = (int) target[0];
        long targetOffset = target[1];
        logPlaybackDecision("queue_replace", targetIndex, targetOffset);
        player.setMediaItems(
            items, (int) target[0], target[1]);
        player.prepare();
      }
      urls.clear();
      urls.addAll(nextUrls);
      idle = false;
      player.setRepeatMode(
          shouldLoop
              ? Player.REPEAT_MODE_ALL
              : Player.REPEAT_MODE_OFF);
      closedLoopRevision =
          shouldLoop ? loop.revision : "";
      if (shouldLoop) {
        loadedLoopRevision = loop.revision;
        ordinaryLoopEpoch = epoch;
      }
      // Seeks when a loop has ended, or when live non-loop playback is ready and shouldSeek
      // reports drift from the target.
      if ((shouldLoop
              && player.getPlaybackState() == Player.STATE_ENDED)
          || (!shouldLoop
              && "live".equals(phase)
              && player.getPlaybackState() == Player.STATE_READY
              && NativeClosedLoopPlayback.shouldSeek(
                  null,
                  durations,
                  player.getCurrentMediaItemIndex(),
                  player.getCurrentPosition(),
                  (int) target[0],
                  target[1]))) {
        int seekIndex = (int) target[0];
        long seekOffset = target[1];
        logPlaybackDecision("drift_seek", seekIndex, seekOffset);
        player.seekTo((int) target[0], target[1]);
      }
      // A player left in error is prepared again with the current queue.
      if (player.getPlayerError() != null) player.prepare();
    } else if (!oneShotMedia && !program.workerInOneShot) {
      loadedLoopRevision = "";
      String safeUrl = manifest.optString("safeIdleUrl");
      if (!safeUrl.isEmpty()) {
        String resolved = OutputTimeline.media(manifestUrl, safeUrl);
        // The idle clip is loaded once and repeats; it is reloaded only if the player was not idle
        // or holds a different URL. Without an idle URL the player pauses.
        if (!idle || urls.isEmpty() || !urls.get(0).equals(resolved)) {
          player.setMediaItem(MediaItem.fromUri(resolved));
          player.setRepeatMode(Player.REPEAT_MODE_ONE);
          player.prepare();
          urls.clear();
          urls.add(resolved);
          idle = true;
        }
      } else {
        player.pause();
      }
    }
    // Plays in live, and in ready only while showing the idle clip; a worker one-shot without
    // local one-shot media holds playback.
    boolean shouldPlay =
        (!program.workerInOneShot || oneShotMedia)
            && (phase.equals("live") || (idle && phase.equals("ready")));
    player.setPlayWhenReady(shouldPlay);
    if (player.getPlayerError() != null) {
      previewHint.setVisibility(View.GONE);
      reconnectButton.setVisibility(View.VISIBLE);
      status.setText("画面播放中断，请重新连接");
      status.setVisibility(View.VISIBLE);
    } else if (phase.equals("ready")) {
      previewHint.setText("画面预览中 · 口播尚未开始\n可在画布下方点击“开始播放口播”");
      previewHint.setVisibility(View.VISIBLE);
      reconnectButton.setVisibility(View.GONE);
      status.setVisibility(View.GONE);
    } else if (phase.equals("live")
        && (ordinaryMedia || oneShotMedia)) {
      previewHint.setVisibility(View.GONE);
      reconnectButton.setVisibility(View.GONE);
      // In live the banner clears only once playback is ready and the scene, products and media
      // are without error or loading.
      if (player.getPlaybackState() == Player.STATE_READY
          && !sceneMediaError
          && !outputSceneLoading
          && commerceFramesReady()) {
        status.setVisibility(View.GONE);
      }
    } else {
      previewHint.setVisibility(View.GONE);
      reconnectButton.setVisibility(View.GONE);
      // While paused, or before preparation completes in provisioning or live, the banner stays
      // hidden.
      if (phase.equals("paused")
          || (!preparation.complete()
              && (phase.equals("provisioning")
                  || phase.equals("live")))) {
        status.setVisibility(View.GONE);
      } else {
        status.setText(
            phase.equals("live") ? "等待下一段内容" : "正在准备首批画面");
        status.setVisibility(View.VISIBLE);
      }
    }
    // The rebuild is posted to the stage and dropped if the epoch moves first.
    String nextFingerprint =
        NativeApi.object(manifest.opt("scene")).toString()
            + NativeApi.array(manifest.opt("products")).toString()
            + NativeAvatarMatteProfile.live(manifest);
    if (!nextFingerprint.equals(fingerprint)) {
      fingerprint = nextFingerprint;
      int sceneEpoch = epoch;
      stage.post(
          () -> {
            if (!remoteOutputActive() || sceneEpoch != epoch) return;
            renderScene(manifest);
          });
    }
    finishPreparationForFrame();
    updateCaptions();
    // A deferred clear applies once the first reveal happened and live playback is ready.
    if (clearWhenReady
        && firstPresentation.hasRevealed()
        && phase.equals("live")
        && !idle
        && player.getPlaybackState() == Player.STATE_READY) {
      clearWhenReady = false;
      setClearScreen(true);
    }
  }

  /**
   * Uses the avatar's poster binding properties when present, else the layer's own properties.
   */
  private JSONObject liveAvatarProperties(JSONObject layer) {
    JSONObject poster = NativeAvatarOriginalBinding.posterProperties(layer);
    return poster == null
        ? NativeApi.object(layer.opt("properties"))
        : poster;
  }

  /**
   * Rebuilds the layer tree for the current scene on a new generation. Counters, local players,
   * the camera and the chroma view are reset or released, the stage is sized by
   * NativeCanvasViewport, the avatar's surface is chosen, media counts are fixed, and each visible
   * layer from firstLayer up is built by type. It ends by applying geometry, marking the scene
   * built and attempting a reveal.
   */
  private void renderScene(JSONObject manifest) {
    if (!active || mediaOnlyMode || switchingToMedia) return;
    cancelPresentationReveal();
    presentationSceneBuilt = false;
    int renderEpoch = epoch;
    int generation = ++sceneGeneration;
    // A failed output scene stays a scene error across rebuilds.
    sceneMediaError = outputSceneFailed;
    mediaLayersExpected = 0;
    mediaLayersReady = 0;
    commerceFramesExpected = 0;
    commerceFramesReady = 0;
    mediaOnlyButton.setVisibility(View.GONE);
    releaseMediaPlayers();
    if (cameraPreview != null) {
      cameraPreview.release();
      cameraPreview = null;
    }
    cameraVisible = false;
    cameraFrameCounted = false;
    cameraSwitchButton.setVisibility(View.GONE);
    // Editor scene first, then the loaded output scene, then the manifest's own scene.
    JSONObject scene =
        editorScene != null
            ? editorScene
            : outputScene != null
                ? outputScene
                : NativeApi.object(manifest.opt("scene"));
    renderedSceneSignature = NativeSceneModel.renderSignature(scene);
    sceneLayerViews.clear();
    sceneLayerIds.clear();
    sceneLayerTypes.clear();
    boolean cpuChroma =
        "green_screen".equals(manifest.optString("outputMode"));
    JSONArray layersForDecision = NativeApi.array(scene.opt("layers"));
    JSONArray products = NativeApi.array(manifest.opt("products"));
    // Layers below the camera cover index are not built; a negative index is clamped to 0, so all
    // layers are.
    int firstLayer = Math.max(0, NativeSceneModel.cameraCoverIndex(layersForDecision));
    boolean hasAvatar = false;
    boolean hasMediaLayer = false;
    boolean avatarChroma = false;
    boolean avatarConfigured = false;
    // Scans the visible layers to learn whether media layers exist and whether an avatar asks for
    // keying. avatarConfigured reflects the last avatar scanned, and any avatar with removeGreen
    // sets avatarChroma.
    for (
        int avatarScan = firstLayer;
        avatarScan < layersForDecision.length();
        avatarScan++) {
      JSONObject layer = layersForDecision.optJSONObject(avatarScan);
      if (layer == null || !layer.optBoolean("visible", true)) continue;
      String type = layer.optString("type");
      if (!NativeTemplateDraft.materialRole(scene, layer).isEmpty()
          || "image".equals(type)
          || "video".equals(type)
          || "camera".equals(type)
          || ("product".equals(type)
              && "commerce_product".equals(
                  NativeApi.object(layer.opt("properties"))
                      .optString("role")))) {
        hasMediaLayer = true;
      }
      if ("avatar".equals(type)
          && !"presenter".equals(NativeTemplateDraft.materialRole(scene, layer))) {
        JSONObject properties = liveAvatarProperties(layer);
        avatarConfigured = properties.optBoolean("chromaConfigured", false);
        boolean removeGreen = properties.optBoolean("removeGreen", false);
        hasAvatar = true;
        if (removeGreen) avatarChroma = true;
      }
    }
    // && binds tighter than ||: a chroma view is used when the stream is green-screen, an avatar
    // and media or a template exist, and the avatar is not chroma-configured, or when an avatar
    // asked to remove green. A packed alpha request forces it too.
    avatarChroma =
        cpuChroma
            && hasAvatar
            && (hasMediaLayer || scene.optJSONObject("template") != null)
            && !avatarConfigured
            || avatarChroma;
    if (!avatarChroma
        && hasAvatar
        && NativeAvatarMatteProfile.packedAlphaRequested(manifest)) {
      avatarChroma = true;
    }
    renderedAvatarVisible = hasAvatar;
    // Muted until the first reveal; after that, a rebuild keeps sound only when an avatar is
    // shown.
    firstPresentation.beginScene(
        renderEpoch, generation, avatarChroma && hasAvatar);
    player.setVolume(
        firstPresentation.hasRevealed() && hasAvatar ? 1f : 0f);
    logVolumeGate("scene_rebuild", firstPresentation.hasRevealed() && hasAvatar);
    double ratio =
        "16:9".equals(scene.optString("aspectRatio"))
            ? 16.0 / 9.0
            : 9.0 / 16.0;
    int containerWidth = root.getWidth();
    int containerHeight = root.getHeight();
    renderedRootWidth = containerWidth;
    renderedRootHeight = containerHeight;
    renderedFill = NativeCanvasViewport.fillsScreen(host);
    int[] stageSize =
        NativeCanvasViewport.size(
            containerWidth, containerHeight, ratio, renderedFill);
    int width = stageSize[0];
    int height = stageSize[1];
    stage.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    try {
      // Green backs the avatar only when the stream itself is keyed on the stage.
      stage.setBackgroundColor(
          cpuChroma && hasAvatar && !avatarChroma
              ? Color.parseColor("#00ff00")
              : Color.parseColor(
                  scene.optString("background", "#101713")));
    } catch (Exception ignored) {
      stage.setBackgroundColor(Color.BLACK);
    }
    if (chromaVideo != null) {
      player.clearVideoSurface();
      chromaVideo.release();
      chromaVideo = null;
    }
    layers.removeAllViews();
    // Template scenes draw their background in a full-size view added first, under all layers.
    if (scene.optJSONObject("template") != null) {
      JSONObject templateScene = scene;
      layers.addView(
          new View(host) {
            @Override
            protected void onDraw(Canvas canvas) {
              super.onDraw(canvas);
              NativeCommerceTemplate.drawBackground(
                  canvas,
                  new RectF(0, 0, getWidth(), getHeight()),
                  templateScene);
            }
          },
          new FrameLayout.LayoutParams(-1, -1));
    }
    captions.clear();
    video.setVisibility(View.GONE);
    video.setFill(renderedFill);
    video.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
    // A keyed stream without a chroma view plays full-frame over the green stage. No other layers
    // are built, and the method returns after arming a reveal.
    if (cpuChroma && hasAvatar && !avatarChroma) {
      player.setVideoSurfaceView(video.surface);
      video.setVisibility(View.VISIBLE);
      presentationSceneBuilt = true;
      reuseWorkerProbeForScene(renderEpoch, generation);
      maybeRevealPreparedScene();
      return;
    }
    // Once no probe is needed, the shared surface goes to the video frame for an unkeyed avatar,
    // or is detached. Otherwise the frame is shrunk to 1×1, so the worker's first frame decodes
    // without showing.
    if (!preparation.needsWorkerProbe(hasAvatar)
        && (firstPresentation.hasRevealed()
            || hasAvatar
            || presentationProbeEpoch == renderEpoch)) {
      if (!avatarChroma && hasAvatar) player.setVideoSurfaceView(video.surface);
      else player.clearVideoSurface();
    } else {
      // A 1x1 probe surface lets the first worker frame render without being shown.
      video.setLayoutParams(
          new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
      video.setVisibility(View.VISIBLE);
      player.setVideoSurfaceView(video.surface);
    }
    // Expected counts are fixed before any layer is built, so a layer that becomes ready at once
    // is compared with the full count.
    for (int index = firstLayer; index < layersForDecision.length(); index++) {
      JSONObject media = layersForDecision.optJSONObject(index);
      if (media == null) continue;
      if (media.optBoolean("visible", true) && (!NativeTemplateDraft.materialRole(scene, media).isEmpty() || "image".equals(media.optString("type")) || "video".equals(media.optString("type")) || "camera".equals(media.optString("type")))) mediaLayersExpected += 1;
      if (media.optBoolean("visible", true) && "product".equals(media.optString("type")) && "commerce_product".equals(NativeApi.object(media.opt("properties")).optString("role"))) commerceFramesExpected += 1;
    }
    for (int i = firstLayer; i < layersForDecision.length(); i++) {
      JSONObject layer = layersForDecision.optJSONObject(i);
      if (!layer.optBoolean("visible", true)) continue;
      String type = layer.optString("type");
      JSONObject properties =
          type.equals("avatar")
              ? liveAvatarProperties(layer)
              : NativeApi.object(layer.opt("properties"));
      FrameLayout.LayoutParams layerParams =
          layerRect(layer, width, height);
      // Layers with a template material role render as images from draft material, whatever their
      // type.
      if (!NativeTemplateDraft.materialRole(scene, layer).isEmpty()) {
        int beforeMedia = layers.getChildCount();
        renderMediaLayer(scene, layer, "image", properties, layerParams, generation);
        if (layers.getChildCount() > beforeMedia) {
          sceneLayerViews.put(
              i, layers.getChildAt(layers.getChildCount() - 1));
        }
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        continue;
      }
      // A keyed avatar gets a chroma view that attaches the player surface only for this epoch and
      // generation, and reports its first presented frame to firstPresentation. An unkeyed avatar
      // reuses the shared video frame, resized to the layer and filling only when its fit is not
      // "contain".
      if (type.equals("avatar")) {
        if (avatarChroma) {
          NativeChromaVideoView chroma =
              new NativeChromaVideoView(
                  host,
                  surface -> {
                    if (active
                        && renderEpoch == epoch
                        && sceneGeneration == generation
                        && !mediaOnlyMode) {
                      player.setVideoSurface(surface);
                    }
                  });
          chromaVideo = chroma;
          chroma.setFirstFramePresentedListener(
              () -> {
                if (!active || renderEpoch != epoch
                    || sceneGeneration != generation) return;
                if (firstPresentation.framePresented(
                        renderEpoch, generation)) maybeRevealPreparedScene();
              });
          chroma.setFit(properties.optString("fit"));
          chroma.setGreenMatteProfile(
              NativeAvatarMatteProfile.live(manifest));
          chroma.setPackedAlphaManifest(manifest);
          VideoSize present = player.getVideoSize();
          chroma.setDecodedVideoSize(
              present.width,
              present.height,
              present.pixelWidthHeightRatio);
          chroma.setChroma(
              NativeChromaKey.parseColor(
                  properties.optString(
                      "chromaColor", "#00FF00")),
              properties.optInt(
                  "chromaTolerance", 50),
              "black".equals(
                  properties.optString("chromaMode")));
          layers.addView(chroma, layerParams);
          sceneLayerViews.put(i, chroma);
        } else {
          video.setFill(
              !"contain".equals(properties.optString("fit")) && renderedFill);
          video.setLayoutParams(layerParams);
          video.setVisibility(View.VISIBLE);
          sceneLayerViews.put(i, video);
        }
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        continue;
      } else if (type.equals("background")) {
        continue;
      } else if (type.equals("camera")) {
        // Camera layers are built only after preparation completes; the ready and failed callbacks
        // adjust the media count at most once through cameraFrameCounted.
        if (!preparation.complete()) continue;
        cameraVisible = true;
        cameraSwitchButton.setVisibility(View.VISIBLE);
        cameraPreview = new NativeCameraPreview(host, CAMERA_PERMISSION, properties.optString("facing", "back"), new NativeCameraPreview.Listener() {
          @Override public void ready() {
            if (!active || sceneGeneration != generation || cameraFrameCounted) return;
            cameraFrameCounted = true;
            markMediaLayerReady();
          }
          @Override public void failed(String error) {
            if (!active || sceneGeneration != generation) return;
            if (cameraFrameCounted) mediaLayersReady = Math.max(0, mediaLayersReady - 1);
            cameraFrameCounted = false;
            failMediaLayer();
            showSceneStatus(error + " · 请返回画布检查摄像头");
          }
        });
        cameraPreview.setMirror(properties.optBoolean("mirror", "front".equals(properties.optString("facing", "back"))));
        layers.addView(cameraPreview, layerParams);
        sceneLayerViews.put(i, cameraPreview);
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        cameraPreview.start(true);
        continue;
      } else if (type.equals("image") || type.equals("video")) {
        // Local videos wait for preparation; images are built at once.
        if (type.equals("video") && !preparation.complete()) continue;
        int beforeMedia = layers.getChildCount();
        renderMediaLayer(scene, layer, type, properties, layerParams, generation);
        if (layers.getChildCount() > beforeMedia) {
          sceneLayerViews.put(
              i, layers.getChildAt(layers.getChildCount() - 1));
        }
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        continue;
      } else if (type.equals("product")
          && "commerce_product".equals(
              properties.optString("role"))) {
        int beforeProduct = layers.getChildCount();
        renderCommerceProduct(
            layer, properties, layerParams, generation);
        if (layers.getChildCount() > beforeProduct) {
          sceneLayerViews.put(
              i, layers.getChildAt(layers.getChildCount() - 1));
        }
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        continue;
      }
      // Text and logo layers use NativeTextOverlay scaled by the stage width; other types fall
      // through to a plain label.
      if (type.equals("text") || type.equals("logo")) {
        NativeTextOverlay overlay =
            new NativeTextOverlay(host, layer, width);
        layers.addView(overlay, layerParams);
        sceneLayerViews.put(i, overlay);
        sceneLayerIds.put(i, layer.optString("id"));
        sceneLayerTypes.put(i, type);
        continue;
      }
      String text = properties.optString("text", layer.optString("label", ""));
      // Product labels show the product whose id matches, or the first product when none does.
      // priceMinor is in hundredths, so 12990 with no currency shows "CNY 129.90"; a null price
      // shows only the name.
      if (type.equals("product")) {
        JSONObject product = products.optJSONObject(0);
        for (int j = 0; j < products.length(); j++) if (products.optJSONObject(j).optString("id").equals(properties.optString("productId"))) product = products.optJSONObject(j);
        if (product != null) text = product.optString("name") + (product.isNull("priceMinor") ? "" : "\n" + product.optString("currency", "CNY") + " " + String.format(java.util.Locale.ROOT, "%.2f", product.optDouble("priceMinor") / 100d));
      }
      TextView view = ui.text(text, type.equals("product") ? 16 : 15, Color.WHITE, true);
      view.setGravity(Gravity.CENTER);
      view.setPadding(6, 6, 6, 6);
      view.setBackgroundColor(0xaa0d2023);
      layers.addView(view, layerParams);
      sceneLayerViews.put(i, view);
      sceneLayerIds.put(i, layer.optString("id"));
      sceneLayerTypes.put(i, type);
      // Caption labels are filled later by updateCaptions.
      if (type.equals("captions")) captions.add(view);
    }
    // Rotation and opacity come only from this pass; layerRect gave the position and size.
    applySceneGeometry(scene, width, height);
    presentationSceneBuilt = true;
    reuseWorkerProbeForScene(renderEpoch, generation);
    maybeRevealPreparedScene();
    updateCaptions();
    if (outputState.isTerminal()) showTerminalOutputStatus();
  }

  /**
   * Releases all local video players and chroma views and empties both lists.
   */
  private void releaseMediaPlayers() {
    for (ExoPlayer media : mediaPlayers) media.release();
    mediaPlayers.clear();
    for (NativeChromaVideoView view : mediaChromaViews) view.release();
    mediaChromaViews.clear();
  }

  /**
   * Builds one image or video layer. Template materials are decoded synchronously and count at
   * once. A missing asset or a kind mismatch adds a placeholder and marks a scene error. Images
   * load as posters, and videos get a signed URL and their own ExoPlayer.
   */
  private void renderMediaLayer(
      JSONObject scene,
      JSONObject layer,
      String type,
      JSONObject properties,
      FrameLayout.LayoutParams params,
      int generation) {
    if (!NativeTemplateDraft.materialRole(scene, layer).isEmpty()) {
      Bitmap material =
          NativeTemplateShowcase.draftMaterialBitmap(host, scene, layer);
      if (material == null || material.isRecycled()) {
        failMediaLayer();
        showSceneStatus("模板素材未能加载，请返回画布检查");
        return;
      }
      ImageView image = new ImageView(host);
      image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setImageBitmap(material);
      layers.addView(image, params);
      markMediaLayerReady();
      return;
    }
    String assetId = properties.optString("assetId");
    JSONObject asset = outputAssets.get(assetId);
    if (asset == null || !type.equals(asset.optString("kind"))) {
      sceneMediaError = true;
      mediaOnlyButton.setVisibility(View.GONE);
      TextView loading = ui.text("素材正在加载或已失效", 13, Color.WHITE, true);
      loading.setGravity(Gravity.CENTER);
      loading.setBackgroundColor(0xaa0d2023);
      layers.addView(loading, params);
      return;
    }
    String url = asset.optString("url");
    if (type.equals("image")) {
      ImageView image = new ImageView(host);
      image.setScaleType(
          NativeSceneModel.showFullImage(layer)
              ? ImageView.ScaleType.FIT_CENTER
              : ImageView.ScaleType.CENTER_CROP);
      layers.addView(image, params);
      api.mediaPoster(
          workspace,
          url,
          false,
          (response, error) -> {
            if (!active || generation != sceneGeneration) return;
            if (error == null && response instanceof Bitmap) {
              image.setImageBitmap((Bitmap) response);
              markMediaLayerReady();
              return;
            }
            sceneMediaError = true;
            mediaOnlyButton.setVisibility(View.GONE);
            showSceneStatus("画布图片加载失败，请返回检查素材");
          });
      return;
    }
    // The removeGreen property selects a chroma view, otherwise a plain TextureView. The chroma
    // surface may arrive before or after the player exists, so both are kept in one-element arrays
    // and whichever arrives second attaches the surface.
    boolean removeBlack = properties.optBoolean("removeGreen", false);
    ExoPlayer[] mediaPlayerHandle = new ExoPlayer[] {null};
    Surface[] surfaceHandle = new Surface[] {null};
    NativeChromaVideoView chroma =
        !removeBlack
            ? null
            : new NativeChromaVideoView(host, surface ->
                host.runOnUiThread(() -> {
                  if (active && generation == sceneGeneration) {
                    surfaceHandle[0] = surface;
                    ExoPlayer current = mediaPlayerHandle[0];
                    if (current != null) current.setVideoSurface(surface);
                  }
                }));
    if (chroma != null) {
      chroma.setFit(properties.optString("fit"));
      chroma.setChroma(
          NativeChromaKey.parseColor(properties.optString("chromaColor", "#00FF00")),
          properties.optInt("chromaTolerance", 50),
          "black".equals(properties.optString("chromaMode")));
    }
    TextureView textureView = removeBlack ? null : new TextureView(host);
    if (chroma != null) {
      mediaChromaViews.add(chroma);
      layers.addView(chroma, params);
    } else layers.addView(textureView, params);
    NativeChromaVideoView keyedView = chroma;
    TextureView directView = textureView;
    api.signedMediaUrl(
        workspace,
        url,
        (response, error) -> {
          if (!active || generation != sceneGeneration) return;
          if (error != null || !(response instanceof String)) {
            sceneMediaError = true;
            mediaOnlyButton.setVisibility(View.GONE);
            showSceneStatus("画布视频无法加载，不能关闭数字人");
            return;
          }
          ExoPlayer media =
              new ExoPlayer.Builder(
                      host,
                      new DefaultRenderersFactory(host)
                          .forceDisableMediaCodecAsynchronousQueueing()
                          .setEnableDecoderFallback(true))
                  .build();
          media.setAudioAttributes(
              new AudioAttributes.Builder()
                  .setUsage(C.USAGE_MEDIA)
                  .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                  .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL)
                  .build(),
              true);
          // Muted and looping unless the layer says otherwise.
          media.setVolume(properties.optBoolean("muted", true) ? 0f : 1f);
          if (keyedView != null) {
            mediaPlayerHandle[0] = media;
            Surface current = surfaceHandle[0];
            if (current != null) media.setVideoSurface(current);
          } else {
            media.setVideoTextureView(directView);
          }
          media.setRepeatMode(
              properties.optBoolean("loop", true)
                  ? Player.REPEAT_MODE_ONE
                  : Player.REPEAT_MODE_OFF);
          media.setMediaItem(MediaItem.fromUri((String) response));
          // rendered keeps the ready count balanced: it is added once per first frame and removed
          // on error. renewals counts retries since the last good frame.
          final boolean[] rendered = new boolean[] {false};
          final int[] renewals = new int[] {0};
          media.addListener(
              new Player.Listener() {
                @Override
                public void onVideoSizeChanged(VideoSize size) {
                  if (keyedView != null && size.height > 0) {
                    keyedView.setVideoAspect(
                        size.width * size.pixelWidthHeightRatio / size.height);
                  } else if (directView != null) {
                    NativeMediaLayer.fit(
                        directView,
                        size,
                        "contain".equals(properties.optString("fit")));
                  }
                }

                @Override
                public void onRenderedFirstFrame() {
                  if (!active || generation != sceneGeneration) return;
                  if (!rendered[0]) {
                    rendered[0] = true;
                    renewals[0] = 0;
                    markMediaLayerReady();
                  }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                  if (!active || generation != sceneGeneration) return;
                  if (rendered[0]) {
                    rendered[0] = false;
                    mediaLayersReady = Math.max(0, mediaLayersReady - 1);
                    mediaOnlyButton.setVisibility(View.GONE);
                  }
                  // Up to three renewals fetch a new signed URL and resume at the last position;
                  // the fourth error fails the layer.
                  if (++renewals[0] <= 3) {
                    long position = Math.max(0, media.getCurrentPosition());
                    api.signedMediaUrl(
                        workspace,
                        url,
                        (refreshed, refreshError) -> {
                          if (!active || generation != sceneGeneration) return;
                          if (refreshError != null || !(refreshed instanceof String)) {
                            failMediaLayer();
                            return;
                          }
                          media.setMediaItem(
                              MediaItem.fromUri((String) refreshed));
                          media.prepare();
                          media.seekTo(position);
                          media.play();
                        });
                    return;
                  }
                  failMediaLayer();
                }
              });
          media.prepare();
          media.play();
          mediaPlayers.add(media);
        });
  }

  /**
   * Counts a ready layer and re-evaluates the reveal and the media-only button.
   */
  private void markMediaLayerReady() {
    mediaLayersReady += 1;
    updateMediaAction();
  }

  /**
   * Attempts a reveal first. It then shows the media-only button only when prepared, with all
   * media and product frames ready, no error or loading left, and neither media mode nor a
   * terminal phase in effect.
   */
  private void updateMediaAction() {
    maybeRevealPreparedScene();
    if (!preparation.complete() || mediaLayersExpected <= 0
        || mediaLayersReady < mediaLayersExpected
        || sceneMediaError || !commerceFramesReady()
        || outputSceneLoading
        || mediaOnlyMode || switchingToMedia || outputState.isTerminal()) return;
    mediaOnlyButton.setVisibility(View.VISIBLE);
    mediaOnlyStatus.setText("媒体画面已就绪 · 关闭数字人后仍保留本机画面");
  }

  /**
   * In media-only mode, an active push is stopped when a layer fails.
   */
  private void failMediaLayer() {
    sceneMediaError = true;
    mediaOnlyButton.setVisibility(View.GONE);
    showSceneStatus("画布视频播放中断，请返回检查素材");
    if (mediaOnlyMode && channels
        && ChannelsBroadcastService.isActive(session)) {
      stopPush();
    }
  }

  /**
   * Refuses unless active, with no control request pending, non-terminal, and every local layer
   * and product frame ready without error. After confirmation it stops observation and sends stop.
   * On failure observation resumes and the canvas reconnects on a new epoch. On success remote
   * playback ends: connection state stops, the epoch moves, timers clear, the player stops, avatar
   * views and captions are blanked, and shutdown is polled.
   */
  private void switchToMedia() {
    if (!active || controlPending || outputState.isTerminal() || switchingToMedia
        || mediaOnlyMode || sceneMediaError || outputSceneLoading
        || mediaLayersExpected == 0 || mediaLayersReady < mediaLayersExpected
        || !commerceFramesReady()) {
      mediaOnlyStatus.setText("画布画面尚未就绪，请先检查素材或摄像头");
      return;
    }
    new AlertDialog.Builder(host)
        .setTitle("关闭数字人，保留媒体画面？")
        .setMessage("会结束当前数字人会话并回收资源，画布上的图片、视频或摄像头会继续显示。此操作不能恢复原会话；请在观众端核对音画。")
        .setNegativeButton("继续数字人直播", null)
        .setPositiveButton("关闭数字人", (dialog, which) -> {
          switchingToMedia = true;
          outputState.stopObserving();
          timer.removeCallbacks(sessionObservation);
          mediaOnlyButton.setEnabled(false);
          mediaOnlyStatus.setText("正在结束数字人并回收 GPU…");
          api.request(
              "PATCH",
              "/api/live/sessions/" + NativeApi.enc(session),
              NativeApi.obj("workspaceId", workspace, "action", "stop"),
              (response, error) -> {
                if (error != null) {
                  switchingToMedia = false;
                  outputState.startObserving();
                  scheduleSessionObservation(0);
                  mediaOnlyButton.setEnabled(true);
                  mediaOnlyStatus.setText("关闭失败：" + error.display() + " · 数字人仍在运行并计费");
                  if (active) {
                    epoch += 1;
                    beginConnectionGeneration();
                    connect();
                  }
                  return;
                }
                switchingToMedia = false;
                mediaOnlyMode = true;
                connectionState.stop();
                epoch += 1;
                timer.removeCallbacksAndMessages(null);
                player.stop();
                video.setVisibility(View.GONE);
                if (chromaVideo != null) chromaVideo.setVisibility(View.GONE);
                for (TextView caption : captions) caption.setText("");
                status.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                mediaOnlyButton.setVisibility(View.GONE);
                mediaOnlyStatus.setText("纯媒体画面继续播放 · GPU 正在回收，完成后停止计费");
                if (active) pollMediaShutdown();
              });
        })
        .show();
  }

  /**
   * Polls every 5 seconds until the session reports ended, stopped or failed; request errors count
   * as not finished and polling continues.
   */
  private void pollMediaShutdown() {
    if (!active || !mediaOnlyMode) return;
    int requestEpoch = epoch;
    api.request(
        "GET",
        "/api/live/sessions/" + NativeApi.enc(session) + "?workspaceId=" + NativeApi.enc(workspace),
        null,
        (response, error) -> {
          if (!active || !mediaOnlyMode || requestEpoch != epoch) return;
          String phase = error == null ? NativeApi.object(response).optString("status") : "";
          if (java.util.Arrays.asList("ended", "stopped", "failed").contains(phase)) {
            mediaOnlyStatus.setText("数字人资源已结束 · 本机图片/视频继续播放；最终用量请查看账单");
            return;
          }
          mediaOnlyStatus.setText(
              error == null
                  ? "GPU 正在回收 · 图片/视频继续播放，关闭确认前仍可能计费"
                  : "资源状态暂不可查 · 图片/视频继续播放，请稍后核对账单");
          timer.postDelayed(this::pollMediaShutdown, 5_000);
        });
  }

  /**
   * One-shot text wins while its media is loaded; otherwise the current segment's text is used, or
   * "" when idle or out of range.
   */
  private void updateCaptions() {
    int index = player.getCurrentMediaItemIndex();
    NativeOneShotPlayback.Item item = oneShots.current();
    String text =
        oneShotMediaLoaded && item != null
            ? item.text
        : !idle && index >= 0 && index < segments.length()
            ? segments.optJSONObject(index).optString("text")
            : "";
    for (TextView caption : captions) caption.setText(text);
  }

}
