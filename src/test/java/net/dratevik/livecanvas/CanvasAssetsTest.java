/*
 * Drives the canvas room through MainActivity's UI against the StandIn server to check how assets
 * reach the editor's canvas: library videos and images, phone uploads, AI images, stickers and
 * backdrops, presenters, commerce templates and product pictures. Each test signs up a fresh
 * account, creates products and a campaign through the app's own API client, opens the campaign,
 * then taps through the room's sheets and dialogs with AppTest's helpers. Results are read from
 * the editor's decoded snapshot layers, from the workspace's asset list fetched through the same
 * client, and in some tests from pixels drawn by the NativeSceneBoard. StandIn's static hooks make
 * one chosen request fail or give the workspace credits.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayInputStream;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Canvas assets, from the canvas room's rail and sheets against the stand-in. */
public class CanvasAssetsTest extends AppTest {

    /** Signs in, creates a campaign (with this canvas, if any, and products of these names) and opens its canvas room. */
    private void openRoom(JSONObject canvas, String... products) throws Exception {
        launch();
        signIn();
        JSONArray ids = new JSONArray();
        // Products are created before the campaign so their ids can go into productIds; with no
        // names the array stays empty.
        for (String name : products) ids.put(call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId)
                .put("name", name).put("primaryImageUrl", "https://media.studio.example/objects/stock/poster.png")).getString("id"));
        // putOpt skips templateCanvas when canvas is null, so openRoom(null, ...) sends no
        // template canvas at all.
        campaign = call("POST", "/api/live/campaigns", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "夏日饮品")
                .putOpt("templateCanvas", canvas).put("productIds", ids));
        activity.openCampaign(campaign);
        // Tests read the editor's snapshot next, so this waits until activity.editor has been set.
        await("editor", () -> activity.editor != null);
    }

    private JSONArray layers() throws Exception {
        // The snapshot is decoded afresh on each call, so every read sees the current canvas;
        // tests index the layers array directly and depend on its order.
        return NativeSceneSnapshot.decode(activity.editor.snapshot()).canvas.getJSONArray("layers");
    }

    /** Waits until the editor's canvas holds this many layers. */
    private void awaitLayers(String what, int count) {
        // A snapshot or decode error counts as not yet, so the wait keeps retrying until the count
        // matches or AppTest's 10-second limit fails the test.
        await(what, () -> { try { return layers().length() == count; } catch (Exception e) { return false; } });
    }

    private JSONArray assets() throws Exception {
        Object[] reply = {null};
        // Only the data is kept; the wait ends once a non-null reply arrives, and that reply is
        // taken to be the workspace's asset array.
        activity.api.request("GET", "/api/live/assets?workspaceId=" + activity.workspaceId, null, (data, failure) -> reply[0] = data);
        await("assets", () -> reply[0] != null);
        return (JSONArray) reply[0];
    }

    /** 素材 → 图片 → 从手机选择图片; answers the system picker with the test provider's file. */
    private void pickFromPhone() {
        tap("素材");
        tapDescribed("添加图片");
        tap("从手机选择图片");
        // Robolectric records the started picker instead of launching it, so the test takes the
        // request intent and must answer it itself.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        answer(request, "summer.png");
    }

    /**
     * Depth-first search that returns the first EditText under the view, whether shown or not; it
     * is used on dialogs that hold one text field.
     */
    private static EditText edit(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The system picker's answer: a content URI whose bytes are a small PNG. */
    private void answer(Intent request, String name) {
        Uri picked = Uri.parse("content://net.dratevik.livecanvas.test.files/" + name);
        // The content resolver shadow serves these bytes when the app opens the URI; the stream
        // can only be read through once, so each answer registers a new one.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13}));
        // Delivers RESULT_OK with the picked URI as data to the activity, matched to this exact
        // request intent.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void libraryVideoAndUploadedImageGoOnTheCanvas() throws Exception {
        openRoom(null);
        call("POST", "/api/live/assets", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "开场视频").put("kind", "video")
                .put("mimeType", "video/mp4").put("url", "https://media.studio.example/objects/stock/lin-yue.mp4"));
        tap("素材");
        tapDescribed("添加视频");
        // Picking a library entry adds its layer without any upload, so the canvas count becomes
        // 1.
        tap("开场视频");
        awaitLayers("library video layer", 1);
        pickFromPhone();
        awaitLayers("uploaded image layer", 2);
        // The image picked second is expected at index 0 of the layers array.
        assertEquals("image", layers().getJSONObject(0).getString("type"));
        // Two assets: the video posted directly and the image saved by the phone upload.
        assertEquals(2, assets().length());
    }

    @Test
    public void failedUploadLeavesCanvasAndLibraryAsTheyWere() throws Exception {
        openRoom(null);
        // The next upload-intent POST answers 503, so the upload stops before any media is stored.
        standin.StandIn.failNext("POST", "/api/storage/upload-media-intent", 503, "存储暂不可用");
        pickFromPhone();
        // The app shows its own message rather than the server's text, and neither a layer nor an
        // asset may remain.
        waitFor("服务暂时不可用");
        assertEquals(0, layers().length());
        assertEquals(0, assets().length());
    }

    @Test
    public void pickerResultAfterLeavingTheRoomIsIgnored() throws Exception {
        openRoom(null);
        tap("素材");
        tapDescribed("添加图片");
        tap("从手机选择图片");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Leaving the room clears activity.editor before the picker answer arrives.
        activity.back();
        await("room left", () -> activity.editor == null);
        answer(request, "late.png");
        // After 1.5 seconds of pumping, the late answer must not have uploaded anything.
        pump(1500);
        assertEquals(0, assets().length());
    }

    @Test
    public void aiImageIsRefusedWhileUnpaidThenGeneratedOntoTheCanvas() throws Exception {
        openRoom(null);
        tap("素材");
        tapDescribed("添加图片");
        tap("AI 生成图片");
        // The dialog names the cost: one image for 10 credits.
        waitFor("生成1张图片 · 10积分");
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("夏日海边的清爽饮品摊位，阳光明亮");
        tap("开始生成");
        // With no credits the request is refused and no layer appears.
        waitFor("积分不足");
        assertEquals(0, layers().length());
        // With 100 credits the second tap in the same dialog succeeds, since the prompt typed
        // earlier is still in the field.
        standin.StandIn.setPaid(activity.workspaceId, 100);
        tap("开始生成");
        awaitLayers("generated image layer", 1);
        // The generated image is stored under the media host's objects path.
        assertTrue(assets().getJSONObject(0).getString("url").startsWith("https://media.studio.example/objects/"));
    }

    /** With credits, 素材 → 添加商品图 → AI 商品贴图 → 生成商品贴图; ends on the saved sticker's preview. */
    private void generateSticker() throws Exception {
        // The campaign's single product, 冰柠檬茶, is later expected as the backdrop's title text.
        openRoom(null, "冰柠檬茶");
        standin.StandIn.setPaid(activity.workspaceId, 100);
        tap("素材");
        tapDescribed("添加商品图");
        tap("AI 商品贴图");
        waitFor("生成1张透明贴图 · 10积分");
        tap("生成商品贴图");
        waitFor("预览商品贴图");
    }

    @Test
    public void aiStickerIsPreviewedOnTheCanvasThenAdded() throws Exception {
        generateSticker();
        tap("查看直播画布效果");
        waitFor("查看透明贴图");
        tap("添加到画布");
        awaitLayers("sticker layer", 1);
        // The sticker layer points to the saved asset through properties.assetId.
        assertEquals(assets().getJSONObject(0).getString("id"), layers().getJSONObject(0).getJSONObject("properties").getString("assetId"));
    }

    @Test
    public void aiBackdropIsGeneratedForTheStickerThenAdded() throws Exception {
        generateSticker();
        tap("生成搭配背景与文案");
        waitFor("参考本场商品图 · 2K · 10积分");
        tap("生成 AI 氛围");
        tap("确认生成");
        tap("应用到画布");
        // Applying the atmosphere adds three layers: the backdrop at index 0 and a title holding
        // the product name at index 2.
        awaitLayers("backdrop, sticker and title layers", 3);
        assertEquals("product_backdrop_background", layers().getJSONObject(0).getJSONObject("properties").getString("role"));
        assertEquals("冰柠檬茶", layers().getJSONObject(2).getJSONObject("properties").getString("text"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopenedCanvasDrawsItsImageAndProductPictures() throws Exception {
        openRoom(null, "冰柠檬茶");
        call("POST", "/api/live/assets", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "夏日海报").put("kind", "image")
                .put("mimeType", "image/png").put("url", "https://media.studio.example/objects/stock/poster.png"));
        tap("素材");
        tapDescribed("添加图片");
        tap("夏日海报");
        tap("素材");
        tapDescribed("添加商品图");
        tap("第 1 张图");
        awaitLayers("image and product layers", 2);
        // The product layer's productId is kept so that, after reopening, the test can check its
        // picture loaded.
        String productId = layers().getJSONObject(1).getJSONObject("properties").getString("productId");
        tapDescribed("保存画布");
        waitFor("画布已保存");
        // Leaving and reopening the same campaign makes the editor load the saved canvas again.
        activity.back();
        activity.openCampaign(campaign);
        await("product picture", () -> activity.editor != null && activity.editor.hasProductPoster(productId));
        // the full-canvas image layer's centre is the stand-in poster's green square, not "图片加载中"
        NativeSceneBoard board = collect(root(), NativeSceneBoard.class, new java.util.ArrayList<>()).get(0);
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // The board is redrawn on each check until its centre pixel has the poster's colour,
        // because the picture loads after the editor appears.
        await("image picture", () -> {
            board.draw(new Canvas(shot));
            return shot.getPixel(board.getWidth() / 2, board.getHeight() / 2) == 0xFF1A8F60;
        });
    }

    @Test
    public void chosenPresenterShowsItsPictureAndAnUnreadableOneSaysSo() throws Exception {
        openRoom(null);
        tap("数字人");
        tapDescribed("林悦");
        tap("使用这位主播");
        // avatarPreviewSourceId is read inside the condition because it is only filled in once the
        // presenter is bound.
        await("presenter picture", () -> activity.editor.hasMarketAvatarPoster(activity.editor.avatarPreviewSourceId()));
        String avatarId = activity.editor.avatarPreviewSourceId();
        tapDescribed("保存画布");
        waitFor("画布已保存");
        activity.back();
        // The avatar fetch fails once, and the campaign is refetched so that it carries the bound
        // avatarId; the room must still open and say the presenter cannot be previewed while its
        // layer stays editable.
        standin.StandIn.failNext("GET", "/api/live/avatars/" + avatarId, 503, "主播服务暂不可用");
        activity.openCampaign(call("GET", "/api/live/campaigns/" + campaign.getString("id") + "?workspaceId=" + activity.workspaceId, null));
        waitFor("主播素材暂不可预览 · 图层位置仍可编辑");
    }

    @Test
    public void stockPresenterIsCopiedBoundAndPreviewed() throws Exception {
        openRoom(null);
        tap("数字人");
        tapDescribed("林悦");
        tap("使用这位主播");
        await("avatar bound", () -> activity.editor.avatarPreviewSourceId().length() > 0);
        JSONObject bound = call("GET", "/api/live/campaigns/" + campaign.getString("id") + "?workspaceId=" + activity.workspaceId, null);
        // The presenter id the editor shows must equal the avatarId saved on the campaign.
        assertEquals(activity.editor.avatarPreviewSourceId(), bound.getString("avatarId"));
    }

    @Test
    public void chosenPresenterPlaysItsVideoOnTheCanvas() throws Exception {
        openRoom(null);
        tap("数字人");
        tapDescribed("林悦");
        tap("使用这位主播");
        await("avatar bound", () -> activity.editor.avatarPreviewSourceId().length() > 0);
        tap("▶ 播放");
        // The wait passes once any NativeChromaVideoView appears under the root.
        await("preview video", () -> video(root()));
    }

    /**
     * Depth-first search that returns true at the first NativeChromaVideoView anywhere in the
     * tree, hidden or not, since isShown is not checked.
     */
    private static boolean video(View view) {
        if (view instanceof NativeChromaVideoView) return true;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (video(((android.view.ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** 素材 → 添加商品图 → 标准带货模板: types this title and applies; the saved canvas holds it. */
    private void applyCommerceTemplate(String title) {
        tap("素材");
        tapDescribed("添加商品图");
        // The picker dialog is held before the tap so the test can check it closed by the time the
        // template dialog opened.
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        tap("标准带货模板");
        waitFor("应用到画布 · 免费");
        assertFalse("the picker closes before the template opens", picker.isShowing());
        // The newest dialog is the template editor, and its first EditText is the title field.
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(title);
        tap("应用到画布 · 免费");
        // Success is read from the scene canvas StandIn saved, so the title must reach the server
        // and not only the editor.
        await("saved template title", () -> standin.StandIn.sceneCanvas(campaign.optString("sceneId")).contains(title));
    }

    @Test
    public void commerceTemplateIsAppliedToAnOrdinaryCanvasAndSaved() throws Exception {
        openRoom(null);
        // There are two products, but only the one placed on the canvas should become the
        // template's product.
        String shown = call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "高山抹茶粉")
                .put("primaryImageUrl", "https://media.studio.example/objects/stock/poster.png")).getString("id");
        call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "冰柠檬茶")
                .put("primaryImageUrl", "https://media.studio.example/objects/stock/poster.png"));
        tap("素材");
        tapDescribed("添加商品图");
        tap("高山抹茶粉");
        awaitLayers("product image", 1);
        applyCommerceTemplate("夏日冰柠檬茶");
        String canvas = layers().toString();
        assertTrue(activity.editor.snapshot().contains("\"mode\":\"commerce\""));
        // split returns one more piece than there are matches, so 2 pieces means commerce_product
        // appears exactly once in the layers.
        assertEquals("one template product", 2, canvas.split("commerce_product").length);
        assertTrue("the product the canvas showed", canvas.contains("\"productId\":\"" + shown + "\""));
        assertTrue("its picture", activity.editor.hasProductPoster(shown));
    }

    /**
     * Signs in, adds products of these names (with a photo on an opaque background) and opens the canvas room of a campaign
     * made from the template brand-poster.
     */
    private void openTemplateRoom(String... products) throws Exception {
        launch();
        signIn();
        // Every product gets productPhoto's picture, so the board's green pixel count can show how
        // the products are drawn.
        for (String name : products) call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId)
                .put("name", name).put("primaryImageUrl", productPhoto()));
        // The campaign is made from template brand-poster with no productIds, so its products are
        // chosen in the room.
        campaign = call("POST", "/api/live/campaigns", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "茶礼专场")
                .put("templateId", "brand-poster"));
        activity.openCampaign(campaign);
        await("editor", () -> activity.editor != null);
    }

    @Test
    public void templateDraftKeepsTheTitleTypedFirst() throws Exception {
        openTemplateRoom();
        applyCommerceTemplate("桂花乌龙");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void templateDraftTakesOneToSixChosenProducts() throws Exception {
        openTemplateRoom("桂花乌龙", "白毫银针");
        tap("图层");
        tap("模板商品");
        tap("编辑");
        tap("更换本场商品");
        tap("使用所选商品");
        // Confirming without picking any product is refused with this message.
        waitFor("请选择1至6件本场商品");
        tap("更换本场商品");
        // Clicking items 0 and 1 of the list dialog picks both products.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        tap("使用所选商品");
        // Three split pieces mean two commerce_product layers, which are read next at indexes 1
        // and 2.
        await("products in the draft's place", () -> { try { return layers().toString().split("commerce_product").length == 3; }
                catch (Exception e) { return false; } });
        String first = layers().getJSONObject(1).getJSONObject("properties").optString("productId");
        String second = layers().getJSONObject(2).getJSONObject("properties").optString("productId");
        await("product pictures", () -> activity.editor.hasProductPoster(first) && activity.editor.hasProductPoster(second));
        // Extra pumping lets the pictures settle before the green count taken now becomes the
        // reference for the reopened canvas.
        pump(300);
        long bound = posterPixels();
        tapDescribed("保存画布");
        waitFor("画布已保存");
        activity.back();
        activity.openCampaign(campaign);
        // reopened, the products are drawn as they were when bound (cut out), not as their raw photos
        await("the bound products' pictures", () -> activity.editor != null && posterPixels() == bound);
    }

    /** Uploads a product photo, a green square on an opaque white background, and returns its URL. */
    private String productPhoto() throws Exception {
        // A 96x96 white bitmap whose centre square, 24 to 72 on each axis, is filled with
        // 0xFF1A8F60, the colour posterPixels counts: 48 × 48 = 2304 pixels before any scaling.
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(24, 24, 72, 72);
        canvas.drawColor(0xFF1A8F60);
        // The PNG is written to the activity's cache directory so uploadLocal can read it as a
        // local file.
        java.io.File file = java.io.File.createTempFile("photo", ".png", activity.getCacheDir());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Object[] reply = {null};
        activity.api.uploadLocal(activity, file, activity.workspaceId, "image/png", (data, failure) -> reply[0] = data);
        await("photo upload", () -> reply[0] != null);
        // The reply's urls array holds the stored URL at index 0.
        return ((JSONObject) reply[0]).getJSONArray("urls").getString(0);
    }

    /** The drawn board's pixels in the photo's green. */
    private long posterPixels() {
        // Draws the first shown board into a bitmap of its size and counts exact colour matches,
        // so blended or cut-out edges change the count.
        NativeSceneBoard board = collect(root(), NativeSceneBoard.class, new java.util.ArrayList<>()).get(0);
        Bitmap shot = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(shot));
        int[] pixels = new int[shot.getWidth() * shot.getHeight()];
        shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
        return java.util.Arrays.stream(pixels).filter(pixel -> pixel == 0xFF1A8F60).count();
    }

    @Test
    public void stickerLibraryOpensAFinishedStickerAndFollowsAnUnfinishedOne() throws Exception {
        openRoom(null, "冰柠檬茶");
        standin.StandIn.setPaid(activity.workspaceId, 100);
        // Two sticker tasks are created directly, each with its own idempotency key.
        String[] tasks = new String[2];
        for (int i = 0; i < 2; i++) tasks[i] = call("POST", "/api/live/media-tasks", new JSONObject().put("workspaceId", activity.workspaceId)
                .put("purpose", "product_sticker").put("name", "贴图" + i).put("prompt", "冰柠檬茶").put("quotedPolicyId", "policy-product_sticker")
                .put("idempotencyKey", "sticker-" + i)).getString("id");
        // Only the first task is fetched again before the library opens; the library must then
        // show one as finished and one as still in progress.
        call("GET", "/api/live/media-tasks/" + tasks[0], null);
        tap("素材");
        tapDescribed("添加商品图");
        tap("我的商品贴图");
        waitFor("已生成 · 点击预览");
        // Tapping the unfinished task follows its progress until the preview appears.
        tap("正在生成或保存 · 点击查看进度");
        waitFor("预览商品贴图");
        tap("添加到画布");
        awaitLayers("sticker layer", 1);
        tap("素材");
        tapDescribed("添加商品图");
        tap("我的商品贴图");
        // Reopened from the library, the finished sticker goes straight to its preview.
        tap("已生成 · 点击预览");
        waitFor("预览商品贴图");
    }

    @Test
    public void productImageIsAddedThenReplacedInPlace() throws Exception {
        openRoom(null);
        String a = "https://media.studio.example/objects/stock/poster.png";
        // b differs from a only by its query string, so the product has two distinct image URLs.
        String b = "https://media.studio.example/objects/stock/poster.png?v=2";
        call("POST", "/api/live/products", new JSONObject().put("workspaceId", activity.workspaceId).put("name", "冰柠檬茶")
                .put("primaryImageUrl", a).put("imageUrls", new JSONArray().put(a).put(b)));
        tap("素材");
        tapDescribed("添加商品图");
        tap("第 1 张图");
        awaitLayers("product layer", 1);
        String key = layers().getJSONObject(0).getJSONObject("properties").getString("productImageKey");
        tap("编辑");
        tap("编辑内容");
        tap("第 2 张图");
        // Picks the first item of the list dialog that follows the tap on the second image.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        pump(300);
        // The image is replaced in place: one layer remains, and its productImageKey has changed.
        assertEquals(1, layers().length());
        assertFalse(key.equals(layers().getJSONObject(0).getJSONObject("properties").getString("productImageKey")));
    }
}
