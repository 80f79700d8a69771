package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The canvas room: open a campaign's canvas, edit, save, recover from a stale save, market template and its undo, leave, history, camera. */
public class CanvasRoomTest extends AppTest {

    private JSONArray serverLayers() throws Exception {
        JSONObject scene = call("GET", "/api/live/scenes/" + campaign.getString("sceneId") + "?workspaceId=" + activity.workspaceId, null);
        return NativeSceneModel.parse(scene.opt("canvas")).getJSONArray("layers");
    }

    private void addText() {
        tap("素材");
        tapDescribed("添加文字");
        await("text editor", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        pump(100);
    }

    private static int count(JSONArray layers, String type) {
        int n = 0;
        for (int i = 0; i < layers.length(); i++) if (type.equals(layers.optJSONObject(i).optString("type"))) n++;
        return n;
    }

    @Test
    public void opensEditsAndSavesTheCanvas() throws Exception {
        openRoom();
        assertTrue(shows("模板市场"));
        addText();
        tapDescribed("保存画布");
        waitFor("画布已保存");
        assertEquals(1, count(serverLayers(), "text"));
    }

    @Test
    public void staleSaveShowsBannerAndRecoveryMerges() throws Exception {
        openRoom();
        JSONObject before = NativeSceneModel.parse(call("GET", "/api/live/scenes/" + campaign.getString("sceneId")
                + "?workspaceId=" + activity.workspaceId, null).opt("canvas"));
        JSONObject elsewhere = new JSONObject(before.toString());
        elsewhere.getJSONArray("layers").put(NativeSceneModel.layer("clock", "时钟"));
        call("PATCH", "/api/live/scenes/" + campaign.getString("sceneId"), new JSONObject().put("workspaceId", activity.workspaceId)
                .put("canvas", elsewhere).put("expectedCanvas", before));
        addText();
        tapDescribed("保存画布");
        waitFor("保存冲突");
        tap("恢复并保存");
        waitFor("画布已保存");
        JSONArray layers = serverLayers();
        assertEquals(1, count(layers, "text"));
        assertEquals(1, count(layers, "clock"));
    }

    @Test
    public void marketTemplateIsAppliedThenUndone() throws Exception {
        openRoom();
        call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "冰柠檬茶"));
        tap("模板市场");
        waitFor("品牌海报");
        tapDescribed("品牌海报，查看模板预览");
        android.app.Dialog market = ShadowDialog.getLatestDialog();
        tap("商品展示");
        tap("选择商品并使用模板");
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        collect(picker.getWindow().getDecorView(), android.widget.CheckBox.class, new java.util.ArrayList<>()).get(0).setChecked(true);
        tap("使用所选商品");
        await("products chosen", () -> !picker.isShowing());
        ShadowDialog.setLatestDialog(shadowOf(market));
        tap("使用模板 · 免费");
        await("template on the canvas", () -> activity.editor.snapshot().contains("冰柠檬茶"));
        assertEquals(1, count(serverLayers(), "product"));
        tap("素材");
        tap("撤销上次套用模板");
        await("canvas restored", () -> !activity.editor.snapshot().contains("冰柠檬茶"));
        assertEquals(0, serverLayers().length());
        assertEquals("已恢复套用前的画布，请确认本场口播", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithChangesAsksFirst() throws Exception {
        openRoom();
        activity.back();
        assertNull(activity.editor);
        assertTrue(activity.footer.getParent() == ((View) activity.scroll).getParent());
        activity.openCampaign(campaign);
        await("editor", () -> activity.editor != null);
        addText();
        tapDescribed("返回直播间");
        tap("继续编辑");
        assertNotNull(activity.editor);
        activity.back();
        tap("保存并离开");
        await("left the room", () -> activity.editor == null);
        assertEquals(1, count(serverLayers(), "text"));
    }

    @Test
    public void historyIsKeptAcrossReopening() throws Exception {
        openRoom();
        addText();
        tapDescribed("保存画布");
        waitFor("画布已保存");
        activity.back();
        activity.openCampaign(campaign);
        await("editor", () -> activity.editor != null);
        tap("历史");
        tap("撤销");
        String snapshot = activity.editor.snapshot();
        assertEquals(0, count(new JSONObject(snapshot.substring(snapshot.indexOf('|') + 1)).getJSONArray("layers"), "text"));
    }

    @Test
    public void cameraFollowsPermissionAndLifecycle() throws Exception {
        openRoom();
        tap("摄像头");
        pump(200);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(241, request.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(241, request.requestedPermissions, new int[] {0});
        controller.pause().resume();
        pump(200);
        assertTrue(activity.editor.hasVisibleCamera());
        controller.pause().stop().destroy();
        assertNull(activity.editor);
    }
}
