/*
 * Robolectric tests for templates: creating a campaign from a template, the create form, applying
 * a template to an existing campaign, and the paid AI product replacement.
 * NativeTemplateDraft.productRegion is also checked directly. Results are read back from StandIn
 * through campaigns() and StandIn.sceneCanvas and compared with the campaign count taken before
 * each action.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class TemplatesTest extends AppTest {
    private static JSONArray campaigns() {
        // JSONException becomes an AssertionError so the helper works inside await lambdas.
        try {
            return new JSONArray(standin.StandIn.campaigns());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeEntryLocatesTemplateAndUsingItCreatesCampaign() throws Exception {
        launch();
        signIn();
        int before = campaigns().length();
        tap("模板");
        waitFor("选一套喜欢的画面");
        // Opening with an id marks that template's card. The card is found by a content
        // description ending in 已定位, and the 使用模板 inside it is tapped.
        activity.openTemplates("living-room");
        View located = collect(activity.body, View.class, new ArrayList<>()).stream()
                .filter(v -> String.valueOf(v.getContentDescription()).endsWith("已定位")).findFirst().get();
        texts(located, "使用模板", new ArrayList<>()).get(0).performClick();
        tap("创建直播间");
        waitFor("用模板新建直播间");
        tap("创建直播间");
        await("campaign created", () -> campaigns().length() == before + 1);
        // The new campaign sits at index before, the count taken before creating it, and it
        // records the chosen template id.
        assertEquals("living-room", campaigns().getJSONObject(before).getString("templateId"));
    }

    /** Fills the create form's name and taps create. */
    private void create(String name) {
        collect(activity.body, EditText.class, new ArrayList<>()).get(0).setText(name);
        tap("创建直播间");
    }

    @Test
    public void createFormRefusesEmptyNameAndRepeatedCreateMakesOneCampaign() throws Exception {
        launch();
        signIn();
        int before = campaigns().length();
        activity.createCampaign();
        waitFor("新建直播间");
        // The create form shows exactly one StudioArtwork.
        assertEquals(1, collect(activity.body, StudioArtwork.class, new ArrayList<>()).size());
        create("");
        waitFor("请填写直播间名称");
        collect(activity.body, EditText.class, new ArrayList<>()).get(0).setText("周末专场");
        TextView button = find("创建直播间");
        // Two clicks in a row must still create only one campaign.
        button.performClick();
        button.performClick();
        await("campaign created", () -> campaigns().length() > before);
        // Leaves time for a second create to arrive before the count is checked again.
        pump(1500);
        assertEquals(before + 1, campaigns().length());
        assertEquals("周末专场", campaigns().getJSONObject(before).getString("name"));
    }

    @Test
    public void templateIsAppliedToAnExistingCampaign() throws Exception {
        launch();
        signIn();
        activity.createCampaign();
        create("老直播间");
        // Waits for both the stored campaign and the return to 首页 before opening the templates
        // tab.
        await("campaign created", () -> campaigns().length() > 0 && shows("首页"));
        tap("模板");
        tap("应用到已有直播");
        tap("老直播间");
        waitFor("为「老直播间」选模板");
        tap("使用模板");
        waitFor("已应用「");
        JSONArray all = campaigns();
        // The newest campaign is the last one in the list.
        String sceneId = all.getJSONObject(all.length() - 1).getString("sceneId");
        assertTrue(standin.StandIn.sceneCanvas(sceneId).contains("\"templateId\":\"brand-poster\""));
    }

    @Test
    public void aiReplacementIsRefusedWhileUnpaidThenResumesFromTheListIntoTheCampaignCanvas() throws Exception {
        launch();
        signIn();
        call("POST", "/api/live/products", new org.json.JSONObject().put("workspaceId", activity.workspaceId).put("name", "桂花乌龙茶")
                .put("priceMinor", 3900).put("primaryImageUrl", "https://media.studio.example/objects/stock/poster.png"));
        tap("模板");
        tap("使用模板");
        tap("AI 替换商品");
        waitFor("商品图 + AI 文案 · 共 10 积分");
        tap("选择我的商品");
        tap("桂花乌龙茶");
        waitFor("当前余额 0 积分");
        // With 0 credits, the confirm button shows the shortage text and is disabled.
        assertTrue(!waitFor("积分不足，请先补充积分").isEnabled());
        tap("关闭");
        // Puts 100 credits on the workspace, enough for the 10-credit run.
        standin.StandIn.setPaid(activity.workspaceId, 100);
        tap("使用模板");
        tap("AI 替换商品");
        tap("选择我的商品");
        tap("桂花乌龙茶");
        tap("确认生成 · 10 积分");
        waitFor("本次 10 积分");
        waitFor("正在生成透明商品图");
        // The test leaves during generation; the result must still reach the canvas of the
        // campaign opened from the list as 品牌海报.
        activity.onBackPressed();
        tap("直播间");
        tap("品牌海报");
        await("canvas room", () -> activity.editor != null);
        JSONArray all = campaigns();
        String sceneId = all.getJSONObject(all.length() - 1).getString("sceneId");
        // The generated product image is placed on the canvas as a layer with role
        // product_sticker.
        assertTrue(standin.StandIn.sceneCanvas(sceneId).contains("\"role\":\"product_sticker\""));
        activity.onBackPressed();
        pump(1000);
        // Back from the room must return to the campaign list, not to home.
        assertTrue("back leaves the room for the list", activity.editor == null && shows("品牌海报"));
    }

    /** The AI replacement's product place: product layers without a rotation key count as unrotated, and it spans them all. */
    @Test
    public void productPlaceOfUnrotatedProductLayersIsTheirUnion() throws Exception {
        org.json.JSONObject canvas = new org.json.JSONObject().put("layers", new JSONArray()
                .put(new org.json.JSONObject().put("type", "product").put("x", 0).put("y", 0).put("width", 100).put("height", 50))
                .put(new org.json.JSONObject().put("type", "product").put("x", 120).put("y", 10).put("width", 100).put("height", 50)));
        org.json.JSONObject place = NativeTemplateDraft.productRegion(canvas, "9:16");
        // The union of (0, 0, 100, 50) and (120, 10, 100, 50) spans x from 0 to 220 and y from 0
        // to 60, giving width 220 and height 60.
        assertEquals(220, place.getDouble("width"), 0);
        assertEquals(60, place.getDouble("height"), 0);
    }
}
