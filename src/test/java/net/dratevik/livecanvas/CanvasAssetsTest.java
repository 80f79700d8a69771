package net.dratevik.livecanvas;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Canvas assets (issue 9): the AI image of chooseMedia (library, quote, refused paid task, generated result), against the stand-in. */
public class CanvasAssetsTest extends AppTest {
    @Override
    protected TextView find(String text) {
        TextView view = super.find(text);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (view != null || !dialog.isShowing()) continue;
            List<TextView> found = texts(dialog.getWindow().getDecorView(), text, new ArrayList<>());
            if (!found.isEmpty()) view = found.get(0);
        }
        return view;
    }

    private void signUp() throws Exception {
        JSONObject request = new JSONObject().put("name", "素材").put("email", "assets" + System.nanoTime() + "@example.com").put("password", "password1");
        boolean[] done = {false};
        activity.api.request("POST", "/api/auth/sign-up/email", request, (data, failure) -> done[0] = true);
        await("sign-up", () -> done[0]);
        activity.signedIn(null);
        await("account", () -> !activity.workspaceId.isEmpty());
    }

    private EditText field() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getCurrentFocus() instanceof EditText) return (EditText) dialog.getCurrentFocus();
            List<android.view.View> all = dialog.getWindow().getDecorView().getFocusables(android.view.View.FOCUS_FORWARD);
            for (android.view.View v : all) if (dialog.isShowing() && v instanceof EditText) return (EditText) v;
        }
        throw new AssertionError("no field");
    }

    @Test
    public void aiImageIsRefusedWhileUnpaidThenGenerated() throws Exception {
        launch();
        signUp();
        JSONObject[] chosen = {null};
        activity.chooseMedia("image", asset -> chosen[0] = asset);
        waitFor("素材库里还没有图片");
        tap("AI 生成图片");
        waitFor("生成1张图片 · 10积分");
        field().setText("夏日海边的清爽饮品摊位，阳光明亮");
        tap("开始生成");
        waitFor("积分不足，请充值后再生成");
        assertTrue(chosen[0] == null);
        standin.StandIn.setPaid(activity.workspaceId);
        tap("开始生成");
        await("generated image", () -> chosen[0] != null);
        assertTrue(chosen[0].optString("url").startsWith("https://media.studio.example/objects/"));
    }
}
