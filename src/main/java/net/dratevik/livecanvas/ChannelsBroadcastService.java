/*
 * Publishes the screen and device audio over RTMP as a foreground service. A START intent carries
 * a session id, endpoint, microphone flag and screen-capture permission result; it turns these
 * into a MediaProjection, screen and audio sources and a GenericStream. State lives in static
 * volatile fields that the static query methods expose only to callers holding the matching
 * session id. Every state change goes through update, which also broadcasts ACTION_STATUS to this
 * app's package. Teardown from a STOP intent, projection revocation, auth or connection failure,
 * disconnect or onDestroy goes through stopPublishing, which runs at most once until a new START
 * clears the stopping flag.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.AudioSource;
import com.pedro.encoder.input.sources.audio.InternalAudioSource;
import com.pedro.encoder.input.sources.audio.MixAudioSource;
import com.pedro.encoder.input.sources.video.ScreenSource;
import com.pedro.library.generic.GenericStream;

/**
 * Foreground service that captures the screen and publishes it over RTMP to a
 * channel push address, broadcasting its state to the app.
 */
public final class ChannelsBroadcastService extends Service implements ConnectChecker {

    static final String ACTION_START = "net.dratevik.livecanvas.channels.START";
    static final String ACTION_STOP = "net.dratevik.livecanvas.channels.STOP";
    static final String ACTION_STATUS = "net.dratevik.livecanvas.channels.STATUS";

    static final String EXTRA_SESSION = "sessionId";
    static final String EXTRA_ENDPOINT = "endpoint";
    static final String EXTRA_USE_MIC = "useMicrophone";
    static final String EXTRA_RESULT = "projectionResult";
    static final String EXTRA_DATA = "projectionData";
    // Scene context lets the notification reopen the canvas that owns the session.
    static final String EXTRA_WORKSPACE = "workspaceId";
    static final String EXTRA_CAMPAIGN = "campaignId";
    static final String EXTRA_SCENE = "sceneId";
    static final String EXTRA_USER = "userId";
    static final String EXTRA_STATE = "state";
    static final String EXTRA_DETAIL = "detail";

    /**
     * One notification id serves both startForeground and the re-post in update, so the connected
     * text replaces the connecting text in place.
     */
    private static final String CHANNEL = "channels_broadcast";
    private static final int NOTIFICATION = 42;

    /**
     * Static and volatile so activities can read the latest values through the static methods
     * below without binding, since onBind returns null.
     */
    private static volatile String sessionId = "";
    private static volatile String state = "idle";
    private static volatile String detail = "";

    /**
     * A null id, another session's id, or any state besides connecting or connected gives false;
     * after stopPublishing sets "error" or "stopped", even the same session is inactive.
     */
    static boolean isActive(String expectedSessionId) {
        return expectedSessionId != null
                && expectedSessionId.equals(sessionId)
                && (state.equals("connecting") || state.equals("connected"));
    }

    /**
     * Any other session sees "idle", so a screen holding an old id never shows a newer session's
     * state.
     */
    static String currentState(String expectedSessionId) {
        return expectedSessionId != null && expectedSessionId.equals(sessionId) ? state : "idle";
    }

    static String currentDetail(String expectedSessionId) {
        return expectedSessionId != null && expectedSessionId.equals(sessionId) ? detail : "";
    }

    private GenericStream stream;
    private MediaProjection projection;
    private String workspaceId, campaignId, sceneId, userId;
    private volatile boolean stopping;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "视频号直播推流", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(intent.getAction())) {
            stopPublishing("stopped", "已停止视频号推流");
            return START_NOT_STICKY;
        }
        // Unknown actions and a second START while a stream exists are ignored, so one instance
        // publishes at most one stream.
        if (!ACTION_START.equals(intent.getAction()) || stream != null) {
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT < 29) {
            stopPublishing("error", "视频号推流需要 Android 10 或更新版本");
            return START_NOT_STICKY;
        }
        String requestedSession = intent.getStringExtra(EXTRA_SESSION);
        String requestedEndpoint = intent.getStringExtra(EXTRA_ENDPOINT);
        boolean useMicrophone = intent.getBooleanExtra(EXTRA_USE_MIC, false);
        // API 33 adds the typed getParcelableExtra; older releases only have the untyped form.
        Intent projectionData = Build.VERSION.SDK_INT >= 33 ? intent.getParcelableExtra(EXTRA_DATA, Intent.class)
                : intent.getParcelableExtra(EXTRA_DATA);
        // The result extra defaults to 0, which differs from RESULT_OK, so a missing permission
        // result is rejected like a denied one.
        if (requestedSession == null || requestedSession.isEmpty()
                || projectionData == null || intent.getIntExtra(EXTRA_RESULT, 0) != Activity.RESULT_OK
                || requestedEndpoint == null) {
            // The requested id is recorded first, so the error broadcast and currentState reach
            // the caller that asked, or "" when it sent none.
            sessionId = requestedSession == null ? "" : requestedSession;
            stopPublishing("error", "录屏授权无效，请重试");
            return START_NOT_STICKY;
        }
        sessionId = requestedSession;
        workspaceId = intent.getStringExtra(EXTRA_WORKSPACE);
        campaignId = intent.getStringExtra(EXTRA_CAMPAIGN);
        sceneId = intent.getStringExtra(EXTRA_SCENE);
        userId = intent.getStringExtra(EXTRA_USER);
        // Clearing the flag lets stopPublishing run again for this new session.
        stopping = false;
        update("connecting", "正在连接视频号推流服务器");
        // The service enters the foreground before the projection token is used, which recent
        // Android versions require of media-projection services.
        startForeground(NOTIFICATION, notification("正在连接视频号…"));
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(Activity.RESULT_OK, projectionData);
            if (projection == null) {
                // A null projection is handled like any other setup failure by the catch below.
                throw new IllegalStateException();
            }
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() {
                    // Posting runs stopPublishing after the callback returns. Because
                    // stopPublishing clears the projection field before calling stop(), the stop
                    // it triggers reaches this path and returns early on the stopping flag.
                    new Handler(Looper.getMainLooper()).post(() -> stopPublishing(
                            "error", "系统已结束录屏授权，推流已停止"));
                }
            }, new Handler(Looper.getMainLooper()));

            // With the microphone on, MixAudioSource is used, presumably combining microphone and
            // internal audio; otherwise only internal playback audio is captured.
            AudioSource audioSource = useMicrophone
                    ? new MixAudioSource(projection, null, 1)
                    : new InternalAudioSource(projection, null);
            stream = new GenericStream(getApplicationContext(), this, new ScreenSource(getApplicationContext(), projection), audioSource);
            // Render at a steady 24fps even when the screen does not change.
            stream.getGlInterface().setForceRender(true, 24);
            // The video is 720x1280 at 2.5 Mbps and 24 fps, matching the forced render rate, and
            // the audio is 44.1 kHz at 128 kbps. The && skips audio setup when video preparation
            // fails.
            boolean prepared = stream.prepareVideo(720, 1280, 2_500_000, 24, 2, 0)
                    && stream.prepareAudio(44_100, true, 128_000);
            if (!prepared) {
                throw new IllegalStateException();
            }
            // The connection result arrives later through the ConnectChecker callbacks below.
            stream.startStream(requestedEndpoint);
        } catch (Exception e) {
            stopPublishing("error", "本机无法启动音画编码，请检查录屏和音频权限");
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String text) {
        // Session ids starting with "media:" reopen NativeMediaOutputActivity and others reopen
        // NativeOutputActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of
        // stacking a new one.
        Intent openIntent = new Intent(this, sessionId.startsWith("media:")
                ? NativeMediaOutputActivity.class
                : NativeOutputActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_SESSION, sessionId)
                .putExtra(EXTRA_WORKSPACE, workspaceId)
                .putExtra(EXTRA_CAMPAIGN, campaignId)
                .putExtra(EXTRA_SCENE, sceneId)
                .putExtra(EXTRA_USER, userId);
        // Request codes 0 and 1 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes their extras for the current session.
        PendingIntent open = PendingIntent.getActivity(this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, ChannelsBroadcastService.class).setAction(ACTION_STOP);
        PendingIntent stop = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(text)
                .setContentText("保持直播画面在前台；离开画面会停止推流")
                .setContentIntent(open)
                .addAction(new Notification.Action.Builder(null, "停止推流", stop).build())
                .setOngoing(true)
                .build();
    }

    /**
     * The static fields are written before the broadcast, so a receiver that queries currentState
     * sees the new value. Only "connected" re-posts the notification; other states leave its text
     * unchanged.
     */
    private void update(String nextState, String message) {
        state = nextState;
        detail = message;
        sendBroadcast(new Intent(ACTION_STATUS)
                .setPackage(getPackageName())
                .putExtra(EXTRA_SESSION, sessionId)
                .putExtra(EXTRA_STATE, nextState)
                .putExtra(EXTRA_DETAIL, message));
        if (nextState.equals("connected")) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION,
                    notification("正在推流到视频号"));
        }
    }

    /**
     * The stream is released, then the projection is stopped, and both fields are nulled so a
     * later START passes the stream check. Release failures are swallowed so the status update,
     * foreground removal and stopSelf still happen.
     */
    private void stopPublishing(String nextState, String message) {
        if (stopping) {
            return;
        }
        stopping = true;
        if (stream != null) {
            try { stream.release(); } catch (Exception ignored) { }
            stream = null;
        }
        if (projection != null) {
            MediaProjection finalProjection = projection;
            projection = null;
            try { finalProjection.stop(); } catch (Exception ignored) { }
        }
        update(nextState, message);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A destroy that stopPublishing did not cause still releases resources and reports
        // "stopped".
        if (!stopping) {
            stopPublishing("stopped", "视频号推流已停止");
        }
        super.onDestroy();
    }

    @Override
    public void onAuthSuccess() { }

    @Override
    public void onAuthError() {
        new Handler(Looper.getMainLooper()).post(() -> stopPublishing(
                "error", "视频号推流密钥被拒绝，请更新推流信息"));
    }

    @Override
    public void onConnectionStarted(String url) {
        // The URL contains the stream key.
        if (!stopping) {
            update("connecting", "正在连接视频号推流服务器");
        }
    }

    @Override
    public void onConnectionSuccess() {
        // Posting keeps the check and the update on the main thread, ordered with stopPublishing.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!stopping) {
                update("connected", "推流服务器已连接，请到视频号助手确认开播并从观众端验收");
            }
        });
    }

    @Override
    public void onConnectionFailed(String reason) {
        new Handler(Looper.getMainLooper()).post(() -> stopPublishing(
                "error", "推流连接失败，请检查地址、密钥和网络"));
    }

    @Override
    public void onDisconnect() {
        // Once teardown has begun, a disconnect posts nothing; otherwise it ends the session as an
        // error.
        if (!stopping) {
            new Handler(Looper.getMainLooper()).post(() -> stopPublishing(
                    "error", "推流连接已中断"));
        }
    }

    @Override
    public void onNewBitrate(long bitrate) { }
}
