/*
 * Plays a live voice session in a foreground service by repeatedly fetching an HTTPS manifest and
 * appending its numbered audio segments to an ExoPlayer playlist. A START intent is checked first:
 * the session id pattern, the exact manifest path, and an authentication fingerprint that must
 * match the current cookies. It then claims a process-wide ownership guard, so only one session
 * plays at a time, and reports the outcome through an optional ResultReceiver. Fetches run on one
 * network thread and post their results to the main thread, where a generation counter drops
 * replies that belong to an earlier session or arrive after stopping. A remote stop sends a PATCH
 * and tears down once the server confirms; stopLocal tears down directly, resets all per-session
 * state and releases ownership.
 */
package net.dratevik.livecanvas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VoiceLivePlaybackService extends Service {
    static final String ACTION_START = "net.dratevik.livecanvas.voice.START";
    static final String ACTION_STOP = "net.dratevik.livecanvas.voice.STOP";
    static final String ACTION_STOP_LOCAL = "net.dratevik.livecanvas.voice.STOP_LOCAL";
    static final String ACTION_STATE_CHANGED = "net.dratevik.livecanvas.voice.STATE_CHANGED";
    static final String EXTRA_RESULT = "playbackResult";
    static final int PLAYBACK_ACCEPTED = 1;
    static final int PLAYBACK_REJECTED = 2;
    static final String EXTRA_MANIFEST = "manifestUrl";
    static final String EXTRA_SESSION = "sessionId";
    static final String EXTRA_WORKSPACE = "workspaceId";
    static final String EXTRA_ACCOUNT = "accountId";
    static final String EXTRA_AUTHENTICATION = "authentication";
    private static final String CHANNEL = "voice_live_playback";
    private static final int NOTIFICATION = 44;
    /**
     * Static, so activeOwner, the account-transition hooks and stopLocal can consult or change
     * ownership even when no service instance exists.
     */
    private static final NativeVoicePlaybackGuard OWNERSHIP = new NativeVoicePlaybackGuard();
    /**
     * The running service that the static stopLocal acts on; onDestroy clears it only if it still
     * points at that instance.
     */
    private static VoiceLivePlaybackService instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so manifest fetches run one at a time in submission order; onDestroy shuts
     * it down.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Holds the sequence numbers already appended, so a manifest that lists old segments again
     * adds only the new ones.
     */
    private final Set<Integer> queued = new HashSet<>();
    /**
     * Appended in the same step as each media item and cleared together with the playlist, so an
     * index in this list equals that segment's media item index.
     */
    private final List<Integer> queuedOrder = new ArrayList<>();
    private NativeApi api;
    private ExoPlayer player;
    private NativeVoicePlaybackGuard.Owner owner;
    private URI manifestUri;
    private String sessionId = "", workspaceId = "", reportedStatus = "";
    /**
     * generation is incremented on every stop and on destroy; async callbacks capture it and
     * return if it has changed. handledPrioritySequence of -1 means no priority jump has been
     * handled yet.
     */
    private int generation, failedPolls, handledPrioritySequence = -1;
    /**
     * polling is true while a fetch is in flight and blocks overlapping fetches; stopping blocks
     * new polls during teardown.
     */
    private boolean polling, stopping;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        api = new NativeApi(this);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "语音直播", NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(
                new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .setAllowedCapturePolicy(C.ALLOW_CAPTURE_BY_ALL).build(),
                false);
        // When the playlist runs dry, the service polls at once instead of waiting for the
        // scheduled refresh, so new segments arrive sooner.
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED && !stopping) pollManifest();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service; there is no session to resume.
        if (intent == null) return START_NOT_STICKY;
        if (ACTION_STOP.equals(intent.getAction())) {
            // A stop is honoured only when session, workspace and account all match the owner; a
            // stray stop with no owner just ends this start request.
            if (matchesIntentOwner(intent)) stopRemotely();
            else if (owner == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_LOCAL.equals(intent.getAction())) {
            String stoppedSession = intent.getStringExtra(EXTRA_SESSION);
            // A local stop needs only the session id to match the current owner.
            if (owner != null && stoppedSession != null && stoppedSession.equals(owner.sessionId)) stopLocal(owner);
            else if (owner == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(intent.getAction())) return START_NOT_STICKY;
        String requestedSession = intent.getStringExtra(EXTRA_SESSION);
        String requestedWorkspace = intent.getStringExtra(EXTRA_WORKSPACE);
        String manifest = intent.getStringExtra(EXTRA_MANIFEST);
        URI uri;
        NativeVoicePlaybackGuard.Owner requested;
        try {
            // Letters, digits, underscore and hyphen, 8 to 160 characters. The id is spliced into
            // the expected manifest path, the segment paths and the API paths, so this pattern
            // keeps slashes and query characters out of them.
            if (requestedSession == null || !requestedSession.matches("[A-Za-z0-9_-]{8,160}")
                    || requestedWorkspace == null || requestedWorkspace.isEmpty() || manifest == null)
                throw new IllegalArgumentException();
            uri = URI.create(manifest);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || !uri.getPath().equals("/voice-output/" + requestedSession + "/manifest")
                    || uri.getRawQuery() == null) {
                throw new IllegalArgumentException();
            }
            requested = new NativeVoicePlaybackGuard.Owner(intent.getStringExtra(EXTRA_ACCOUNT), requestedWorkspace, requestedSession, intent.getStringExtra(EXTRA_AUTHENTICATION));
            // The caller's fingerprint must equal one computed from the current cookies, so a
            // start request issued under a different login is refused.
            if (!requested.authentication.equals(NativeVoicePlaybackGuard.authentication(api.cookieHeader())))
                throw new IllegalArgumentException();
        } catch (RuntimeException invalid) {
            acknowledge(intent, PLAYBACK_REJECTED, "登录或播放地址已变化，请返回本场重新开播。");
            // The service stops only when nothing is playing, so a bad request never ends a
            // session that is already active.
            if (owner == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        NativeVoicePlaybackGuard.Start decision = OWNERSHIP.claim(requested);
        // A repeated START for the session already playing is reported as accepted without
        // restarting playback.
        if (decision == NativeVoicePlaybackGuard.Start.ALREADY_ACTIVE) {
            acknowledge(intent, PLAYBACK_ACCEPTED, "");
            return START_NOT_STICKY;
        }
        if (decision != NativeVoicePlaybackGuard.Start.ACCEPTED) {
            acknowledge(intent, PLAYBACK_REJECTED, "手机上已有另一场语音直播，请先停止上一场。");
            if (owner == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // This state must be set before startForeground, because notification() reads sessionId,
        // workspaceId and owner to build the stop action.
        owner = requested;
        manifestUri = uri;
        sessionId = requestedSession;
        workspaceId = requestedWorkspace;
        stopping = false;
        try {
            // From API 29 the media-playback service type is passed to startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(NOTIFICATION, notification("正在连接语音直播"), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIFICATION, notification("正在连接语音直播"));
            pollManifest();
            acknowledge(intent, PLAYBACK_ACCEPTED, "");
        } catch (RuntimeException blocked) {
            acknowledge(intent, PLAYBACK_REJECTED, "手机未能启动后台声音播放，请检查通知和后台运行权限。");
            stopLocal(owner);
        }
        return START_NOT_STICKY;
    }

    /**
     * The reply echoes session, workspace and account from the request so the receiver can match
     * it to its own request. The message is empty on acceptance. Without a receiver, nothing is
     * sent.
     */
    private void acknowledge(
            Intent intent, int result, String failed) {
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT);
        if (receiver == null) return;
        Bundle outcome = new Bundle();
        outcome.putString(EXTRA_SESSION, intent.getStringExtra(EXTRA_SESSION));
        outcome.putString(EXTRA_WORKSPACE, intent.getStringExtra(EXTRA_WORKSPACE));
        outcome.putString(EXTRA_ACCOUNT, intent.getStringExtra(EXTRA_ACCOUNT));
        outcome.putString("message", failed);
        receiver.send(result, outcome);
    }

    static NativeVoicePlaybackGuard.Owner activeOwner() { return OWNERSHIP.active(); }

    static void beginAccountTransition() { OWNERSHIP.beginAccountTransition(); }
    static void endAccountTransition() { OWNERSHIP.endAccountTransition(); }

    /**
     * Returns true when nothing is active or teardown happened. It returns false when the given
     * owner is not the active one, or this instance does not hold it. The generation is bumped and
     * pending callbacks are removed first, so in-flight poll results are dropped before the state
     * is cleared.
     */
    static boolean stopLocal(NativeVoicePlaybackGuard.Owner stopped) {
        NativeVoicePlaybackGuard.Owner active = OWNERSHIP.active();
        if (active == null) return true;
        VoiceLivePlaybackService service = instance;
        if (!active.matches(stopped) || service == null || !active.matches(service.owner)) return false;
        service.stopping = true;
        service.generation++;
        service.main.removeCallbacksAndMessages(null);
        service.player.stop();
        service.player.clearMediaItems();
        service.manifestUri = null;
        service.polling = false;
        service.queued.clear();
        service.queuedOrder.clear();
        service.handledPrioritySequence = -1;
        service.failedPolls = 0;
        service.reportedStatus = "";
        service.workspaceId = "";
        service.sessionId = "";
        service.owner = null;
        OWNERSHIP.release(stopped);
        service.stopForeground(STOP_FOREGROUND_REMOVE);
        service.stopSelf();
        return true;
    }

    private boolean matchesIntentOwner(Intent intent) {
        return owner != null && owner.sessionId.equals(intent.getStringExtra(EXTRA_SESSION))
                && owner.workspaceId.equals(intent.getStringExtra(EXTRA_WORKSPACE))
                && owner.accountId.equals(intent.getStringExtra(EXTRA_ACCOUNT));
    }

    /**
     * Checked at every poll step; if the cookies no longer produce the original fingerprint,
     * playback is torn down at once.
     */
    private boolean hasOriginalAuthentication() {
        if (owner == null) return false;
        if (owner.authentication.equals(NativeVoicePlaybackGuard.authentication(api.cookieHeader()))) return true;
        stopLocal(owner);
        return false;
    }

    private Notification notification(String state) {
        // Carries the current ids so matchesIntentOwner accepts the notification's stop action.
        // With FLAG_UPDATE_CURRENT, each rebuild replaces the extras.
        Intent stop = new Intent(this, VoiceLivePlaybackService.class).setAction(ACTION_STOP)
                .putExtra(EXTRA_SESSION, sessionId).putExtra(EXTRA_WORKSPACE, workspaceId)
                .putExtra(EXTRA_ACCOUNT, owner == null ? "" : owner.accountId);
        PendingIntent stopAction = PendingIntent.getService(this, NOTIFICATION, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Uses a different request code from the stop action, so the two PendingIntents never
        // replace each other.
        PendingIntent open = PendingIntent.getActivity(this, NOTIFICATION + 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.mipmap.ic_launcher_d)
                .setContentTitle("AI播小助 · 语音直播").setContentText(state)
                .setContentIntent(open).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "停止直播", stopAction).build())
                .build();
    }

    private void showState(String state) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification(state));
    }

    /**
     * Returns early when stopping, when a fetch is already running, when there is no manifest, or
     * when authentication changed. The network thread fetches the manifest, and the main thread
     * then applies it only if generation still equals the captured value.
     */
    private void pollManifest() {
        if (stopping || polling || manifestUri == null || !hasOriginalAuthentication()) return;
        polling = true;
        int expected = generation;
        URI address = manifestUri;
        network.execute(() -> {
            JSONObject manifest = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) address.toURL().openConnection();
                // Redirects are not followed, so any 3xx response fails the non-200 check and
                // counts as a failed poll.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                try {
                    if (connection.getResponseCode() != 200) throw new IllegalStateException();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream stream = connection.getInputStream()) {
                        byte[] data = new byte[8192];
                        int read;
                        while ((read = stream.read(data)) != -1) {
                            // Caps the body at 128,000 bytes: with 127,000 already read, a further
                            // 8,192-byte read throws.
                            if (body.size() + read > 128_000) throw new IllegalStateException();
                            body.write(data, 0, read);
                        }
                    }
                    manifest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) { }
            JSONObject result = manifest;
            main.post(() -> {
                if (expected != generation || stopping || !hasOriginalAuthentication()) return;
                polling = false;
                // A missing manifest or one for another session counts as a failure and is retried
                // after 5 seconds. On every sixth consecutive failure the counter resets and the
                // session API is asked for its status; if it reports ended or failed, the service
                // stops. So failures 1 to 5 only retry, and the 6th also checks the session.
                if (result == null || !sessionId.equals(result.optString("sessionId"))) { failedPolls++; showState("声音连接中断，正在重试"); if (failedPolls >= 6) { failedPolls = 0; api.request("GET", "/api/live/sessions/" + sessionId + "?workspaceId=" + workspaceId, null, (outcome, error) -> { if (expected == generation && !stopping && hasOriginalAuthentication() && error == null && outcome instanceof JSONObject) { String status = ((JSONObject) outcome).optString("status"); if ("ended".equals(status) || "failed".equals(status)) stopSelf(); } }); } main.postDelayed(refresh, 5_000); return; }
                failedPolls = 0;
                String status = result.optString("status");
                reportSessionState(status);
                if ("failed".equals(status) || "ended".equals(status)) { showState("直播已结束"); stopSelf(); return; }
                // Records the count and whether playback had already run out before appending, for
                // the resume step below.
                int previousCount = player.getMediaItemCount();
                boolean waitedForAudio = player.getPlaybackState() == Player.STATE_ENDED;
                JSONArray segments = result.optJSONArray("segments");
                if (segments != null) for (int i = 0; i < segments.length(); i++) {
                    JSONObject segment = segments.optJSONObject(i);
                    if (segment == null) continue;
                    int sequence = segment.optInt("sequence", -1);
                    // Segments with a missing or negative sequence, or one already queued, are
                    // skipped.
                    if (sequence < 0 || queued.contains(sequence)) continue;
                    try {
                        // Relative URLs resolve against the manifest. Only https URLs without
                        // credentials, on the manifest's host and port, with the exact path
                        // /voice-output/<session>/segments/<sequence>, are queued; others are
                        // dropped silently.
                        URI media = manifestUri.resolve(segment.optString("url"));
                        if ("https".equals(media.getScheme()) && media.getUserInfo() == null
                                && manifestUri.getHost().equals(media.getHost())
                                && media.getPort() == manifestUri.getPort()
                                && media.getPath().equals("/voice-output/" + sessionId + "/segments/" + sequence)) {
                            queued.add(sequence);
                            queuedOrder.add(sequence);
                            player.addMediaItem(MediaItem.fromUri(media.toString()));
                        }
                    } catch (RuntimeException ignoredSegment) { }
                }
                if (player.getMediaItemCount() > 0) {
                    // The first batch of items needs a prepare before anything plays.
                    if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                    // If playback had ended and new items arrived, playback resumes at the first
                    // new item. Example: 3 items played to the end and 2 were added, so it seeks
                    // to index 3.
                    if (waitedForAudio && player.getMediaItemCount() > previousCount) {
                        player.seekTo(previousCount, 0L);
                        player.prepare();
                    }
                    int prioritySequence = result.optInt("prioritySequence", -1);
                    // Each priority sequence is handled once, only when it is newer than the last
                    // one handled and already queued. It is marked handled even when no jump
                    // happens, so a segment behind the current position is not retried.
                    if (prioritySequence > handledPrioritySequence && queuedOrder.indexOf(prioritySequence) >= 0) {
                        int target = priorityJumpIndex(queuedOrder, player.getCurrentMediaItemIndex(), prioritySequence, handledPrioritySequence);
                        if (target >= 0) player.seekTo(target, 0L);
                        handledPrioritySequence = prioritySequence;
                    }
                    // Audio plays only while the status is live and the playlist has not ended;
                    // otherwise the player is paused.
                    if ("live".equals(status) && player.getPlaybackState() != Player.STATE_ENDED) player.play(); else player.pause();
                }
                showState(NativeVoiceSessionState.playbackLabel(status, player.getMediaItemCount() > 0));
                // Existing refresh callbacks are removed first so that only one scheduled poll is
                // ever pending.
                main.removeCallbacks(refresh);
                main.postDelayed(refresh, 2_500);
            });
        });
    }

    /**
     * A single instance, so removeCallbacks(refresh) matches the same Runnable that was posted.
     */
    private final Runnable refresh = this::pollManifest;

    /**
     * Jumps only forward. Example: queued [4,5,6,7] at current index 1 with priority 6 gives index
     * 2; priority 4 gives index 0, which is not ahead, so -1 is returned.
     */
    static int priorityJumpIndex(List<Integer> queuedSequences, int currentIndex, int prioritySequence, int handledPriority) {
        if (prioritySequence < 0 || prioritySequence <= handledPriority) return -1;
        int target = queuedSequences.indexOf(prioritySequence);
        return target > currentIndex ? target : -1;
    }

    private void reportSessionState(String status) {
        // Broadcasts only known statuses, and only when the status changes, limited to this app's
        // package.
        if (!NativeVoiceSessionState.known(status) || status.equals(reportedStatus)) return;
        reportedStatus = status;
        sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName())
                .putExtra(EXTRA_WORKSPACE, workspaceId).putExtra(EXTRA_SESSION, sessionId));
    }

    /**
     * Pauses and bumps the generation so pending polls are dropped, then asks the server to stop.
     * Teardown happens only when stoppedBy confirms the reply. Otherwise stopping is cleared, so
     * the notification's stop action can be tried again.
     */
    private void stopRemotely() {
        if (stopping || sessionId.isEmpty() || !hasOriginalAuthentication()) return;
        NativeVoicePlaybackGuard.Owner requested = owner;
        stopping = true;
        generation++;
        main.removeCallbacks(refresh);
        player.pause();
        showState("正在停止直播…");
        api.request("PATCH", "/api/live/sessions/" + sessionId, NativeApi.obj("workspaceId", workspaceId, "action", "stop", "confirmWorkerStop", true), (result, error) -> {
            // The reply is ignored if the owner changed or was cleared while the request was in
            // flight.
            if (owner == null || !owner.matches(requested)) return;
            JSONObject body = result instanceof JSONObject ? (JSONObject) result : new JSONObject();
            if (error == null && requested.stoppedBy(body.optString("id"), body.optString("workspaceId"), body.optString("status"))) {
                reportSessionState(body.optString("status"));
                stopLocal(requested);
            } else { stopping = false; showState("停止未确认，请点通知重试或返回 App 检查"); }
        });
    }

    @Override
    public void onDestroy() {
        // Bumping the generation makes already-posted network results return without touching the
        // released player.
        generation++;
        main.removeCallbacksAndMessages(null);
        player.release();
        OWNERSHIP.release(owner);
        if (instance == this) instance = null;
        api.close();
        network.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
}
