/*
 * Exercises the home and campaigns tab through the UI: recent campaigns with presenter and voice
 * cards, retry cards after failed loads, status filters and search, per-tab pages and the back
 * stack, pull to refresh, and the sample cases' media. Campaigns are created through the app's own
 * NativeApi client, then activity.render, a tab tap or a pull makes the home show them.
 * StandIn.failNext arranges single failing responses before launch for the retry cases.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimatedImageDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The signed-in home, the campaigns tab, tabs and back, pull to refresh, and the 直播案例 carousel's media. */
public class HomeTest extends AppTest {
    /**
     * A nanoTime-based address gives each test its own new account, which is why a fresh home has
     * no recent campaign.
     */
    private void launchSignedIn() {
        launch();
        signUp("h" + System.nanoTime() + "@example.com");
    }

    /** Creates a campaign on the stand-in through the app's own client, as the create flow would. */
    private JSONObject campaign(String name, String status) {
        // The array lets the callbacks set a result the lambdas can capture; when status is given,
        // the PATCH callback clears made[0] as its completion signal, so the method then returns
        // null.
        JSONObject[] made = new JSONObject[1];
        activity.api.request("POST", "/api/live/campaigns", NativeApi.obj("workspaceId", activity.workspaceId, "name", name),
                (data, failure) -> made[0] = (JSONObject) data);
        await("campaign " + name, () -> made[0] != null);
        if (status != null) {
            activity.api.request("PATCH", "/api/live/campaigns/" + made[0].optString("id"),
                    NativeApi.obj("workspaceId", activity.workspaceId, "status", status), (data, failure) -> made[0] = null);
            await("campaign " + name + " " + status, () -> made[0] == null);
        }
        return made[0];
    }

    @Test
    public void signedInHomeShowsTheRecentCampaignPresentersAndTemplates() {
        launchSignedIn();
        campaign("春季新品专场", null);
        // render redraws the home so the campaign created after sign-up appears under 最近直播.
        activity.render();
        waitFor("最近直播");
        waitFor("春季新品专场");
        assertTrue(shows("直接开播"));
        waitFor("选一个数字主播");
        assertTrue(shows("配上合适的声音"));
        // Help opens over home and back returns to it; 全部 › then switches to the campaigns tab.
        tap("帮助");
        waitFor("开始直播");
        activity.onBackPressed();
        waitFor("准备一场新直播");
        tap("全部  ›");
        waitFor("春季新品专场");
        assertEquals("campaigns", activity.tab);
    }

    @Test
    public void voiceCardOpensThePresentersAndVoicesPageAndBackReturnsHome() {
        launchSignedIn();
        tap("配上合适的声音");
        waitFor("林悦");
        waitFor("01 晓晓");
        activity.onBackPressed();
        waitFor("准备一场新直播");
    }

    @Test
    public void failedLoadsShowRetryCardsAndRetryReloads() {
        // Both home loads fail once; 重新加载 brings back only the campaigns card, and the activity
        // card stays until its own 重试同步 succeeds.
        standin.StandIn.failNext("GET", "/api/live/activity", 503, "Service unavailable");
        standin.StandIn.failNext("GET", "/api/live/campaigns", 503, "Service unavailable");
        launchSignedIn();
        waitFor("直播间暂时没同步成功");
        waitFor("直播状态暂时无法同步");
        campaign("夏日清仓", null);
        tap("重新加载");
        waitFor("夏日清仓");
        assertFalse(shows("直播间暂时没同步成功"));
        assertTrue(shows("直播状态暂时无法同步"));
        tap("重试同步");
        await("the activity card to go", () -> !shows("直播状态暂时无法同步"));
        assertTrue(shows("夏日清仓"));
    }

    @Test
    public void campaignsTabFiltersAndSearches() {
        launchSignedIn();
        campaign("春季新品专场", null);
        campaign("夏日清仓", null);
        // Expected filters: 已归档 shows only the archived campaign, 待开播 the two new ones, and 直播中
        // none.
        campaign("去年年货节", "archived");
        tap("直播间");
        waitFor("春季新品专场");
        assertTrue(shows("夏日清仓") && shows("去年年货节"));
        tap("已归档");
        assertTrue(shows("去年年货节"));
        assertFalse(shows("夏日清仓"));
        tap("待开播");
        assertTrue(shows("夏日清仓") && shows("春季新品专场"));
        assertFalse(shows("去年年货节"));
        tap("直播中");
        assertTrue(shows("没有符合条件的直播间"));
        tap("全部");
        type("搜索直播间", "春季");
        // The search runs on the IME search action rather than on typing; find locates the field
        // by the text just typed.
        find("春季").onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        pump(100);
        assertTrue(shows("春季新品专场"));
        assertFalse(shows("夏日清仓"));
    }

    @Test
    public void tabsKeepTheirPagesAndBackWalksTheStackThenHomeThenLeaves() {
        launchSignedIn();
        tap("帮助");
        waitFor("开始直播");
        tap("直播间");
        waitFor("还没有直播间");
        tap("首页");
        assertTrue(shows("开播步骤"));
        activity.onBackPressed();
        waitFor("准备一场新直播");
        pump(300);
        // Scrolling home to 400, switching tabs and coming back restores the same offset, so each
        // tab keeps its page.
        activity.scroll.scrollTo(0, 400);
        int y = activity.scroll.getScrollY();
        assertTrue(y > 0);
        tap("直播间");
        tap("首页");
        await("the scroll position", () -> activity.scroll.getScrollY() == y);
        tap("直播间");
        // Back from another tab goes to home, and back on home finishes the activity.
        activity.onBackPressed();
        assertEquals("home", activity.tab);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullingTheHomeDownReloadsIt() {
        launchSignedIn();
        pump(300);
        assertFalse(shows("最近直播"));
        campaign("刚建好的直播间", null);
        long t = SystemClock.uptimeMillis();
        // A down at y 100, moves in 20-pixel steps to 700 and an up make a 600-pixel pull from the
        // top, which reloads home and shows the campaign created after the first load.
        activity.scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) activity.scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        activity.scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        waitFor("刚建好的直播间");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sampleCasesShowTheirPostersAndThePreviewPlays() {
        // NATIVE graphics mode lets the poster and animated-picture drawables decode.
        launch();
        waitFor("直播案例");
        NativeExampleMedia first = collect(root(), NativeExampleMedia.class, new ArrayList<>()).get(0);
        await("the first case's poster", () -> collect(first, ImageView.class, new ArrayList<>()).get(0).getDrawable() != null);
        // The third case (护肤带货) is an animated picture; Robolectric has no video decoder for the video cases' frames.
        texts(root(), "播放案例", new ArrayList<>()).get(2).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        NativeExampleMedia preview = collect(dialog, NativeExampleMedia.class, new ArrayList<>()).get(0);
        await("the preview's animated picture",
                () -> collect(preview, ImageView.class, new ArrayList<>()).get(0).getDrawable() instanceof AnimatedImageDrawable);
        // The preview holds only the picture, with no text views.
        assertTrue(collect(preview, TextView.class, new ArrayList<>()).isEmpty());
    }
}
