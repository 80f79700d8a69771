/*
 * Robolectric tests for the 商品 tab. They check what the screens saved by reading StandIn's stored
 * products through products(). Most tests sign up through the API, open the tab by its content
 * description and fill forms through field(index), which counts only visible EditTexts in
 * view-tree order. createWithImage covers the picker: it registers PNG bytes under a content URI
 * and answers the GET_CONTENT intent with that URI. find is widened to search the showing dialogs
 * as well, so lookups made through it also reach dialog buttons and messages.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The 商品 tab: guest samples, my products, preset products, the product form, uploads and the cutout. */
public class ProductsTest extends AppTest {
    @Override
    protected TextView find(String text) {
        TextView view = super.find(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips the remaining dialogs once a view is found, and skips dismissed dialogs that
            // are still in the shown list.
            if (view != null || !dialog.isShowing()) continue;
            List<TextView> found = texts(dialog.getWindow().getDecorView(), text, new ArrayList<>());
            if (!found.isEmpty()) view = found.get(0);
        }
        return view;
    }

    private void signUpByApi() throws Exception {
        // nanoTime makes the address unique, so each run registers a fresh account.
        JSONObject request = new JSONObject().put("name", "店主").put("email", "shop" + System.nanoTime() + "@example.com").put("password", "password1");
        boolean[] done = {false};
        // The callback sets the flag on success and on failure alike, so only completion is
        // awaited, not the outcome.
        activity.api.request("POST", "/api/auth/sign-up/email", request, (data, failure) -> done[0] = true);
        await("sign-up", () -> done[0]);
        // After signedIn(null), the account counts as loaded once workspaceId is no longer empty.
        activity.signedIn(null);
        await("account", () -> !activity.workspaceId.isEmpty());
    }

    private static List<EditText> fields(View view, List<EditText> found) {
        // Hidden fields are left out, so indexes refer only to what is on screen; children are
        // visited in order, depth first.
        if (view instanceof EditText && view.isShown()) found.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private EditText field(int index) {
        return fields(root(), new ArrayList<>()).get(index);
    }

    private void openProducts() {
        // Tabs are matched by content description, not by text, and every tab that matches is
        // clicked.
        for (int i = 0; i < activity.tabs.getChildCount(); i++) {
            if ("商品".contentEquals(activity.tabs.getChildAt(i).getContentDescription())) activity.tabs.getChildAt(i).performClick();
        }
        // Lets the tab switch settle before callers look for its views.
        pump(100);
    }

    private JSONArray products() {
        try {
            return new JSONArray(standin.StandIn.productsOf(activity.workspaceId));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the form with 添加商品, fills it, picks one opaque PNG through the picker and waits for its upload. */
    private void createWithImage(String name, String price) throws Exception {
        tap("添加商品");
        // The album counter starts at 0 of 9 and is checked again at 1/9 once the upload has
        // finished.
        waitFor("商品相册 · 0/9");
        // The form's visible fields come in the order name, price, spec, which is what indexes 0
        // to 2 refer to.
        field(0).setText(name);
        field(1).setText(price);
        field(2).setText("500克 罐装");
        tap("添加图片");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 64 by 48 picture: pixels with x < 32 are dark green and the rest light grey.
        // TYPE_INT_RGB has no alpha, so every pixel is opaque.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, x < 32 ? 0x2E7D32 : 0xF2F2F2);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://picker/tea.png");
        // The supplier builds a new stream on each read, so the app can open the URI more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Answering the captured picker intent hands the app the registered URI as the picked
        // file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor("商品相册 · 1/9");
    }

    @Test
    public void guestSeesSamplesAndLoginReturnsToProducts() {
        launch();
        openProducts();
        waitFor("先看看商品如何展示");
        // A guest sees the samples; this shortcut leads to sign-in, and registering must bring the
        // user back to the 商品 tab.
        tap("查看搭配模板");
        tap("其他登录方式");
        tap("没有账号？注册邮箱账号");
        field(0).setText("店主");
        field(1).setText("guest" + System.nanoTime() + "@example.com");
        field(2).setText("password1");
        tap("注册并登录");
        // The empty count for my products shows that sign-up returned to 商品 rather than to home.
        waitFor("我的商品 · 0 件");
        assertTrue(shows("开播从商品开始"));
        assertTrue(shows("让主播讲清你的商品"));
        assertTrue(shows("添加商品"));
    }

    @Test
    public void createWithPickedImageListsItWithThumbnail() throws Exception {
        launch();
        signUpByApi();
        openProducts();
        createWithImage("高山乌龙茶", "68.5");
        tap("保存商品");
        waitFor("我的商品 · 1 件");
        assertTrue(shows("¥68.5"));
        JSONObject saved = products().getJSONObject(0);
        assertEquals("高山乌龙茶", saved.getString("name"));
        // The price is stored in minor units: 68.5 × 100 = 6850.
        assertEquals(6850, saved.getLong("priceMinor"));
        String url = saved.getJSONArray("imageUrls").getString(0);
        // The upload sits under the workspace's folder on the media host, and the first image also
        // becomes primaryImageUrl.
        assertTrue(url, url.startsWith("https://media.studio.example/objects/live/" + activity.workspaceId + "/"));
        assertEquals(url, saved.getString("primaryImageUrl"));
    }

    @Test
    public void searchEditAndDeleteMyProducts() throws Exception {
        launch();
        signUpByApi();
        for (String name : new String[] {"龙井绿茶", "陶瓷茶杯"}) {
            JSONObject body = new JSONObject().put("workspaceId", activity.workspaceId).put("name", name).put("priceMinor", 1200);
            // Both requests are fired without waiting; the await below polls the store until both
            // products exist.
            activity.api.request("POST", "/api/live/products", body, (data, failure) -> { });
        }
        await("two products", () -> products().length() == 2);
        openProducts();
        waitFor("我的商品 · 2 件");
        field(0).setText("茶杯");
        // The search runs on the keyboard's search action; 茶杯 matches only 陶瓷茶杯.
        field(0).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("搜索结果 · 1 件");
        assertTrue(!shows("龙井绿茶"));
        tap("陶瓷茶杯");
        waitFor("编辑商品");
        // A priceMinor of 1200 shows in the form as 12.
        assertEquals("12", field(1).getText().toString());
        field(1).setText("15");
        tap("保存商品");
        waitFor("¥15");
        tap("陶瓷茶杯");
        // Deleting asks for confirmation, and the latest alert's positive button confirms it.
        tap("删除商品");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The count drops to 0 while the 茶杯 search is still in force, and the other product stays
        // in the store.
        waitFor("搜索结果 · 0 件");
        assertEquals(1, products().length());
        assertEquals("龙井绿茶", products().getJSONObject(0).getString("name"));
    }

    @Test
    public void presetProductIsAddedOnceAndMarked() throws Exception {
        launch();
        signUpByApi();
        openProducts();
        tap("商品模板");
        waitFor("先选商品，再开始直播");
        // The catalogs are initialized in the test as well, so presetList can supply the first
        // preset's name and sku.
        NativeTemplateCatalog.initialize(activity);
        NativeRealTemplateProducts.initialize(activity);
        JSONObject preset = NativeRealTemplateProducts.presetList().getJSONObject(0);
        EditText search = field(0);
        // Searching by the first two characters of the name narrows the preset list so that the
        // item can be tapped.
        search.setText(preset.getString("name").substring(0, 2));
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        tap(preset.getString("name"));
        waitFor("参考售价 · ¥");
        // Back returns from the detail page, where the reference price showed, to the list that
        // offers 添加到我的商品.
        activity.back();
        tap("添加到我的商品");
        waitFor("已添加 · 查看我的商品");
        JSONArray saved = products();
        // Exactly one product is saved, and it is tied to the preset by its sku.
        assertEquals(1, saved.length());
        assertEquals(preset.getString("sku"), saved.getJSONObject(0).getString("sku"));
        // The preset's picture is uploaded when the preset is added, so the saved product carries
        // an https URL.
        assertTrue("the preset's picture uploaded", saved.getJSONObject(0).getString("primaryImageUrl").startsWith("https://"));
        tap("已添加 · 查看我的商品");
        waitFor("编辑商品");
        assertEquals(preset.getString("name"), field(0).getText().toString());
    }

    @Test
    public void cutoutEndsInTheAppsFailureMessage() throws Exception {
        launch();
        signUpByApi();
        openProducts();
        createWithImage("白瓷茶壶", "99");
        tap("去除背景");
        waitFor("点击去除背景，预览商品边缘后使用。");
        // Several views may contain 去除背景, so only a view whose text is exactly 去除背景 is clicked.
        for (TextView view : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "去除背景", new ArrayList<>())) {
            if (view.getText().toString().equals("去除背景")) view.performClick();
        }
        // The test expects the app's own failure text for this two-colour picture.
        waitFor("未能识别清晰的商品主体，请保留原图或换一张图片");
    }

    @Test
    public void formRefusesEmptyNameAndBadPriceAndKeepsItWhenSaveFails() throws Exception {
        launch();
        signUpByApi();
        openProducts();
        tap("添加商品");
        // A price without a name is refused.
        field(1).setText("12");
        tap("保存商品");
        waitFor("请填写商品名称，以及售价或规格卖点");
        field(0).setText("茶");
        // A price with two decimal points is refused.
        field(1).setText("1.2.3");
        tap("保存商品");
        waitFor("请输入正确的售价");
        // 81 characters, one more than the limit of 80 named in the error message.
        String longName = new String(new char[81]).replace('\0', '茶');
        field(0).setText(longName);
        field(1).setText("12");
        tap("保存商品");
        waitFor("商品名称不能超过80个字");
        // After each refusal the form stays open with its input kept, and nothing reaches the
        // store.
        assertTrue(shows("添加商品"));
        assertEquals(longName, field(0).getText().toString());
        assertEquals(0, products().length());
        assertNotNull(find("保存商品"));
    }
}
