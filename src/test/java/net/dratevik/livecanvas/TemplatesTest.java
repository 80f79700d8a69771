package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class TemplatesTest extends AppTest {
    private static JSONArray campaigns() {
        try {
            return new JSONArray(standin.StandIn.campaigns());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void homeEntryLocatesTemplateAndUsingItCreatesCampaign() throws Exception {
        signUp();
        int before = campaigns().length();
        tap("模板");
        waitFor("选一套喜欢的画面");
        activity.openTemplates("living-room");
        View located = collect(activity.body, View.class, new ArrayList<>()).stream()
                .filter(v -> String.valueOf(v.getContentDescription()).endsWith("已定位")).findFirst().get();
        texts(located, "使用模板", new ArrayList<>()).get(0).performClick();
        tap("创建直播间");
        waitFor("用模板新建直播间");
        tap("创建直播间");
        await("campaign created", () -> campaigns().length() == before + 1);
        assertEquals("living-room", campaigns().getJSONObject(before).getString("templateId"));
    }
}
