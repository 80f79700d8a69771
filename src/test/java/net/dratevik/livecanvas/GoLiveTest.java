/*
 * Covers going live from a campaign: the checks before launch (saved canvas, confirmed script,
 * paid minutes), the live canvas's pause, stop and report, launching straight from home into
 * NativeOutputActivity, and voice-only live through VoiceLivePlaybackService. Tests build their
 * campaign with call(), optionally confirm its script through the director endpoint, and grant
 * minutes with StandIn.setPaid before launching. Refusals are checked by the message shown and by
 * liveCanvas staying null. The voice tests build and drive the started service themselves, and one
 * makes a session PATCH fail to show the stop being retried.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Going live from the canvas room: preflight, live minutes, the live canvas's controls and report, the home's launch, voice-only live. */
public class GoLiveTest extends AppTest {

    /** A campaign whose canvas has a presenter (so 开始直播 starts a cloud session) and a chosen voice. */
    private void createCampaign() throws Exception {
        // The campaign the API returns replaces the inherited campaign field, which the helpers
        // and tests read for its id and sceneId.
        campaign = call("POST", "/api/live/campaigns", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "春季新品")
                .put("voiceId", "voice_stock-male-02").put("voiceMode", "custom")
                .put("templateCanvas", new JSONObject().put("background", "#101820")
                        .put("layers", new JSONArray().put(NativeSceneModel.layer("avatar", "主播")))));
    }

    /**
     * When script is true the script is confirmed before the room opens; tests passing false
     * confirm it later or not at all.
     */
    private void openRoom(boolean script) throws Exception {
        launch();
        signIn();
        createCampaign();
        if (script) confirmScript();
        activity.openCampaign(campaign);
        await("editor", () -> activity.editor != null);
    }

    /**
     * Confirms the script through the director's compose endpoint; until this runs, a launch stops
     * at the script step.
     */
    private void confirmScript() throws Exception {
        call("POST", "/api/live/director/compose", new JSONObject().put("workspaceId", activity.workspaceId)
                .put("campaignId", campaign.getString("id")).put("action", "confirm").put("title", "春季新品").put("content", "欢迎来到直播间"));
    }

    @Test
    public void launchSavesTheCanvasAsksForTheScriptAndUnpaidIsRefused() throws Exception {
        openRoom(false);
        tap("素材");
        ArrayList<View> add = new ArrayList<>();
        // FIND_VIEWS_WITH_CONTENT_DESCRIPTION matches the add-text button by its description
        // inside the material dialog.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(add, "添加文字", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        add.get(0).performClick();
        pump(100);
        ShadowDialog.getLatestDialog().dismiss();
        // The first launch stops at the script step but has already saved the canvas, as the text
        // layer in StandIn.sceneCanvas shows; with the script confirmed, the second launch reaches
        // billing and is refused, leaving no live canvas.
        tap("开始直播");
        waitFor("去准备口播");
        assertTrue("saved before the checks", standin.StandIn.sceneCanvas(campaign.getString("sceneId")).contains("\"text\""));
        confirmScript();
        tap("开始直播");
        waitFor("直播分钟不足，请查看套餐与用量");
        assertNull(activity.liveCanvas);
    }

    @Test
    public void stepBannerFollowsTheVoiceThenOpensTheScriptThenStartsTheLaunch() throws Exception {
        launch();
        signIn();
        createCampaign();
        // Giving the campaign a presenter and clearing its voice makes the banner walk each next
        // step in turn: scene, then script once a voice is chosen, then launch once the script is
        // confirmed.
        campaign = call("PATCH", "/api/live/campaigns/" + campaign.getString("id"), new JSONObject()
                .put("workspaceId", activity.workspaceId).put("avatarId", "avatar_stock-female-01").put("voiceId", ""));
        activity.openCampaign(campaign);
        waitFor("下一步：布置画面");
        tap("声音");
        tapInRow("02 云扬", "选中");
        ShadowDialog.getLatestDialog().dismiss();
        tap("下一步：准备口播");
        waitFor("口播尚未确认，阅读后确认才能开播");
        tap("AI 生成口播");
        waitFor("今天给大家介绍春季新品");
        tap("确认口播");
        waitFor("口播已确认，开播时使用这份文案");
        // Back leaves the script page for the room, whose banner now offers the launch; with no
        // paid minutes it is refused.
        activity.onBackPressed();
        tap("下一步：开始直播");
        waitFor("直播分钟不足，请查看套餐与用量");
    }

    @Test
    public void paidLaunchGoesLivePausesStopsAndReports() throws Exception {
        openRoom(true);
        // Thirty paid minutes let the launch through; after a short session the remaining balance
        // starts with 29., so the time was billed against those minutes.
        standin.StandIn.setPaid(activity.workspaceId, 30);
        tap("开始直播");
        await("live canvas", () -> activity.liveCanvas != null);
        tap("暂停");
        waitFor("继续");
        tap("更多");
        // 停止直播 is tapped twice, the second time on the prompt the first one opens, before the
        // report with 直播时长 appears.
        tap("停止直播");
        tap("停止直播");
        waitFor("直播时长");
        assertTrue("billed from the paid minutes", shows("剩余：29."));
        tap("返回画布");
        await("editor without live canvas", () -> activity.liveCanvas == null && activity.editor != null && shows("开始直播"));
    }

    @Test
    public void homeDirectLaunchGoesLiveAndTheRunningSessionOpensFullScreen() throws Exception {
        launch();
        signIn();
        createCampaign();
        confirmScript();
        standin.StandIn.setPaid(activity.workspaceId, 30);
        // render rebuilds the home so it reflects the confirmed script and paid minutes before
        // 直接开播 is tapped.
        activity.render();
        tap("直接开播");
        await("live canvas", () -> activity.liveCanvas != null && activity.editor != null);
        // live before the canvas is left: leaving earlier ends the launch before the session starts
        waitFor("暂停");
        // Two backs leave the live canvas and the room while the session keeps running; the home
        // then offers 打开直播画布, which starts NativeOutputActivity, and building it from that intent
        // shows the session's 暂停 control.
        activity.onBackPressed();
        activity.onBackPressed();
        tap("打开直播画布");
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(NativeOutputActivity.class.getName(), full.getComponent().getClassName());
        NativeOutputActivity output = Robolectric.buildActivity(NativeOutputActivity.class, full).setup().get();
        await("the session live full screen", () -> !texts(output.getWindow().getDecorView(), "暂停", new ArrayList<>()).isEmpty());
    }

    @Test
    public void voiceOnlyLivePlaysTheManifestAndStops() throws Exception {
        openRoom(false);
        standin.StandIn.setPaid(activity.workspaceId, 30);
        tap("语音直播");
        Intent[] started = new Intent[1];
        // The lambda stores each polled intent in the one-element array so the test can use it
        // after await returns.
        await("voice playback start", () -> (started[0] = shadowOf(activity.getApplication()).getNextStartedService()) != null);
        assertEquals(VoiceLivePlaybackService.ACTION_START, started[0].getAction());
        String sessionId = started[0].getStringExtra(VoiceLivePlaybackService.EXTRA_SESSION);
        // The manifest URL's path is built from the session id carried in EXTRA_SESSION.
        assertEquals("/voice-output/" + sessionId + "/manifest",
                android.net.Uri.parse(started[0].getStringExtra(VoiceLivePlaybackService.EXTRA_MANIFEST)).getPath());
        // Robolectric only records started services, so the test builds the service from the
        // intent and delivers the start and stop commands itself, with start ids 1 and 2.
        ServiceController<VoiceLivePlaybackService> service = Robolectric.buildService(VoiceLivePlaybackService.class, started[0]).create();
        service.startCommand(0, 1);
        waitFor("● 语音直播中");
        tap("停止语音直播");
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(VoiceLivePlaybackService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        await("voice live ended", () -> !shows("● 语音直播中"));
        // Stopping ends the session on the server, not only the local playback.
        assertEquals("ended", call("GET", "/api/live/sessions/" + sessionId + "?workspaceId=" + activity.workspaceId, null).getString("status"));
    }

    @Test
    public void rejectedVoicePlaybackStopsItsSessionRetryingAFailedStop() throws Exception {
        openRoom(false);
        standin.StandIn.setPaid(activity.workspaceId, 30);
        tap("语音直播");
        Intent[] started = new Intent[1];
        await("voice playback start", () -> (started[0] = shadowOf(activity.getApplication()).getNextStartedService()) != null);
        String session = "/api/live/sessions/" + started[0].getStringExtra(VoiceLivePlaybackService.EXTRA_SESSION);
        // The first PATCH to this session fails with 503, and a changed EXTRA_AUTHENTICATION makes
        // the service reject playback; the session still ends, so the failed stop is tried again.
        standin.StandIn.failNext("PATCH", session, 503, "Service unavailable");
        started[0].putExtra(VoiceLivePlaybackService.EXTRA_AUTHENTICATION, "another sign-in");
        Robolectric.buildService(VoiceLivePlaybackService.class, started[0]).create().startCommand(0, 1);
        waitFor("登录或播放地址已变化，请返回本场重新开播。");
        await("the session stopped on the second attempt",
                () -> "ended".equals(call("GET", session + "?workspaceId=" + activity.workspaceId, null).optString("status")));
    }
}
