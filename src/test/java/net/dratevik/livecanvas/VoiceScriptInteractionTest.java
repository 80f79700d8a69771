/*
 * Drives the campaign canvas room through Robolectric: each test opens the room (or, in one case,
 * builds its own campaign), taps on-screen labels, waits for text and then checks either the
 * activity's fields or the campaign state read back from the backend with call. The voice tests
 * cover picking a licensed stock voice, a preview player that lives only while the sheet is open,
 * a failed preview, a presenter's own voice and a new voice made from a picked video. The
 * presenter tests first bind a stock presenter through choosePresenter. The video test installs a
 * content provider, a fake audio track and a pass-through decoder before it taps. The script and
 * interaction tests compose, confirm or save on their pages and then read the stored result back.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The editor's voice sheet, voice previews, the script page and the interaction page of a campaign's canvas room. */
public class VoiceScriptInteractionTest extends AppTest {

    @Test
    public void voiceSheetOffersLicensedVoicesAndKeepsTheChoice() throws Exception {
        openRoom();
        tap("声音");
        waitFor("02 云扬");
        // The absence is checked only after 02 云扬 is visible, so the list has loaded and the
        // missing entry is not just an unloaded sheet.
        assertFalse("a voice whose licence is not verified is not offered", shows("老陈"));
        tapInRow("02 云扬", "选中");
        waitFor("当前声音：云扬");
        // The choice is read back from the stored campaign rather than from the screen, so it
        // proves the selection was saved, not only shown.
        assertEquals("voice_stock-male-02", call("GET", "/api/live/campaigns/" + campaign.getString("id")
                + "?workspaceId=" + activity.workspaceId, null).getString("voiceId"));
    }

    @Test
    public void previewPlaysUntilTheSheetCloses() throws Exception {
        openRoom();
        tap("声音");
        tapInRow("01 晓晓", "试听");
        // The player appears after the tap rather than during it, so the test polls for the field
        // instead of asserting right after the tap.
        await("preview player", () -> activity.voicePreview != null);
        // Closing the latest dialog, which is the voice sheet here, is what must release the
        // player; nothing else stops the preview in this test.
        ShadowDialog.getLatestDialog().dismiss();
        pump(100);
        assertNull(activity.voicePreview);
    }

    @Test
    public void failedPreviewShowsTheMessage() throws Exception {
        openRoom();
        tap("声音");
        tapInRow("04 豆豆", "试听");
        waitFor("音频加载失败");
        // After a load that fails, the activity keeps no player, so there is nothing left to stop
        // when the sheet closes.
        assertNull(activity.voicePreview);
    }

    /** Chooses this stock presenter for the room's campaign from the 数字人 sheet. */
    private void choosePresenter(String name) {
        tap("数字人");
        tapDescribed(name);
        tap("使用这位主播");
        // Binding finishes after the tap, so the test waits for a non-empty avatarPreviewSourceId
        // before any later step relies on the presenter's voice options.
        await("avatar bound", () -> activity.editor.avatarPreviewSourceId().length() > 0);
    }

    @Test
    public void presenterOwnVoiceBecomesTheCampaignVoice() throws Exception {
        openRoom();
        choosePresenter("林悦");
        tap("声音");
        // The button label carries the presenter's voice name. For 林悦 it reads 晓晓, and the
        // campaign is expected to store voice_stock-female-01.
        tap("使用主播自带声音 · 晓晓");
        waitFor("当前声音：晓晓（主播自带）");
        JSONObject saved = call("GET", "/api/live/campaigns/" + campaign.getString("id") + "?workspaceId=" + activity.workspaceId, null);
        assertEquals("voice_stock-female-01", saved.getString("voiceId"));
        // Both the voice id and the mode it was chosen in are checked, because the mode is what
        // marks the voice as the presenter's own.
        assertEquals("default", saved.getString("voiceMode"));
    }

    @Test
    public void presenterWithoutOwnVoiceFollowsItsOriginalVideo() throws Exception {
        openRoom();
        choosePresenter("周航");
        tap("声音");
        // 周航 offers no voice of its own, so the sheet shows the hint to check the video's audio
        // track and offers to follow the original video instead.
        waitFor("检查原视频音轨后使用原声");
        tap("跟随主播视频原声");
        // Robolectric's video metadata reader returns nothing, so the downloaded video ends in the app's own message.
        toast("原视频加载未完成，请重试");
    }

    @Test
    public void newVoiceFromAVideoListsAsMineUnderTheVideoName() throws Exception {
        openRoom();
        // The picked video's audio is faked. A provider under the authority media answers its
        // name, and the extractor gets one AAC track at 8000 Hz mono with 8000*2*4 = 64000 zero
        // bytes. The decoder copies each input buffer to its output unchanged.
        android.net.Uri video = android.net.Uri.parse("content://media/external/video/7");
        org.robolectric.Robolectric.setupContentProvider(PickedVideos.class, "media");
        android.media.MediaFormat audio = android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(activity, video, null),
                audio, new byte[8000 * 2 * 4]);
        org.robolectric.shadows.ShadowMediaCodec.addDecoder("audio/mp4a-latm", new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(
                4096, 4096, (in, out) -> out.put(in)));
        tap("声音");
        tap("我的声音");
        tap("用视频原声新建声音");
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(activity);
        // The app starts a picker for a result. The test answers that same intent with RESULT_OK
        // and the video URI, as a picker would return it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(video));
        toast("新声音已加入我的声音");
        // The new voice is listed under the display name the provider answers, not under the URI.
        waitFor("春游.mp4");
    }

    /** Waits for a message shown as a toast, over the voice sheet that hides the activity's own messages. */
    private void toast(String text) {
        // Polls the latest toast's text until it matches, because a toast, unlike the room's own
        // messages, stays visible while the sheet covers the activity.
        await("toast " + text, () -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** The picker's side of a picked video: a provider that answers its display name. */
    public static final class PickedVideos extends android.content.ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        /**
         * Every query, whatever its URI, projection or selection, gets the same single row holding
         * only DISPLAY_NAME.
         */
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[] {android.provider.OpenableColumns.DISPLAY_NAME});
            row.addRow(new Object[] {"春游.mp4"});
            return row;
        }

        @Override public String getType(android.net.Uri uri) {
            return "video/mp4";
        }

        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void scriptIsComposedAndConfirmed() throws Exception {
        openRoom();
        tap("口播");
        waitFor("口播尚未确认");
        tap("AI 生成口播");
        waitFor("今天给大家介绍春季新品");
        tap("确认口播");
        waitFor("口播已确认，开播时使用这份文案");
        JSONObject program = call("GET", "/api/live/program?workspaceId=" + activity.workspaceId + "&campaignId=" + campaign.getString("id"), null);
        // The confirmation is checked on the program fetched from the backend, so it proves the
        // confirmed script was saved and not only shown.
        assertTrue(LaunchGuide.hasConfirmedScript(program));
    }

    @Test
    public void scriptSpeaksOfTheCampaignProducts() throws Exception {
        // This test builds its own campaign with two products instead of calling openRoom, so the
        // generated script can be checked against known product data.
        launch();
        signIn();
        org.json.JSONArray ids = new org.json.JSONArray();
        for (String[] product : new String[][] {{"冰柠檬茶", "12.90", "手打鲜柠檬"}, {"椰子水", "9.90", "0 添加糖"}}) {
            ids.put(call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId).put("name", product[0])
                    .put("priceText", product[1]).put("referenceText", product[2])).getString("id"));
        }
        campaign = call("POST", "/api/live/campaigns", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "夏日饮品").put("productIds", ids));
        activity.openCampaign(campaign);
        tap("口播");
        waitFor("讲解商品：冰柠檬茶");
        tap("AI 生成口播");
        // Each product's name, price text and reference text appear in the order the product ids
        // were sent. For example, 冰柠檬茶 / 12.90 / 手打鲜柠檬 comes before 椰子水.
        waitFor("先看冰柠檬茶，直播间价 12.90 元，手打鲜柠檬。再看椰子水，直播间价 9.90 元，0 添加糖。");
    }

    @Test
    public void interactionShowsCommentsTestsAnswersAndSaves() throws Exception {
        openRoom();
        // The comment is added before the page opens, so it must already be listed when the page
        // first loads.
        standin.StandIn.addComment(activity.workspaceId, "小美", "今天有什么优惠");
        tap("互动");
        waitFor("今天有什么优惠");
        View label = waitFor("测试观众提问");
        // The question field is found by position: it is the second child after the label within
        // the same parent, so reordering the form's children breaks this lookup.
        ViewGroup form = (ViewGroup) label.getParent();
        ((android.widget.EditText) form.getChildAt(form.indexOfChild(label) + 2)).setText("什么时候发货呀");
        tap("测试固定答案");
        waitFor("固定答案：下单后 48 小时内发货。");
        tap("固定问答 · 其他人工");
        tap("保存互动设置");
        waitFor("互动设置已保存");
        JSONObject state = call("GET", "/api/live/director/interaction?workspaceId=" + activity.workspaceId
                + "&campaignId=" + campaign.getString("id"), null);
        // Tapping 固定问答 · 其他人工 is expected to be saved as mode assisted.
        assertEquals("assisted", state.getJSONObject("settings").getString("mode"));
        assertNotNull(state.optJSONObject("welcome"));
    }
}
