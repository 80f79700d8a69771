/*
 * Shows live comments and the host's replies to them as chat bubbles, with a row of filter chips
 * that narrows the list. The constructor builds the chips and an empty feed column showing a
 * syncing placeholder. Each update replaces the stored events and calls render, which redraws the
 * feed from scratch. A chip click changes the shared filter field and calls render again. error
 * shows an empty-state message only while no events have arrived, so an existing list survives a
 * failed sync.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeCommentFeed {
    private final Activity activity;
    private final NativeUi ui;
    private final LinearLayout feed;
    /**
     * Last event list passed to update; starts empty so error and render work before the first
     * sync.
     */
    private JSONArray events = new JSONArray();
    private String filter = "all";

    NativeCommentFeed(Activity activity, NativeUi ui, LinearLayout parent) {
        this.activity = activity;
        this.ui = ui;
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout filters = ui.row();
        // values and labels are parallel arrays; the first entry starts selected and matches the
        // initial filter.
        String[] values = {"all", "unanswered", "answered", "failed"};
        String[] labels = {"全部", "未回答", "有回答", "失败"};
        ArrayList<TextView> buttons = new ArrayList<>();
        for (int index = 0; index < values.length; index++) {
            // Copies the loop index into an effectively final local so the click lambda can
            // capture it.
            int selected = index;
            TextView item = ui.filter(labels[index], index == 0, () -> {
                filter = values[selected];
                // buttons is fully filled by the time any click happens, so every chip is
                // deselected except the clicked one.
                for (int i = 0; i < buttons.size(); i++) ui.selectFilter(buttons.get(i), i == selected);
                render();
            });
            // -2 is LayoutParams.WRAP_CONTENT in both dimensions.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = ui.d(8);
            filters.addView(item, params);
            buttons.add(item);
        }
        scroll.addView(filters);
        parent.addView(scroll);
        ui.space(parent, 20);
        feed = ui.column();
        parent.addView(feed);
        feed.addView(ui.text("正在同步评论…", 13, Color.rgb(111, 128, 120), false));
    }

    void update(JSONArray next) {
        events = next;
        render();
    }

    void error(String message) {
        // Keeps the currently shown comments instead of replacing them with an error.
        if (events.length() > 0) return;
        feed.removeAllViews();
        ui.empty(feed, "chat", "评论暂未同步", message);
    }

    private void render() {
        feed.removeAllViews();
        int rendered = 0;
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            if (event == null || !matches(event, filter)) continue;
            rendered++;
            JSONObject payload = NativeApi.object(event.opt("payload"));
            String role = payload.optString("actorRole");
            // Prefers nickname, then actorName, then a fixed fallback label.
            String actor = event.optString("nickname", event.optString("actorName", "用户"));
            bubble(("host".equals(role) ? "主播留言" : "viewer".equals(role) ? "观众" : "直播消息") + " · " + actor,
                event.optString("content"), NativeDisplay.time(event.optString("occurredAt", event.optString("createdAt"))),
                "host".equals(role), "");
            JSONArray replies = NativeApi.array(event.opt("replies"));
            for (int offset = 0; offset < replies.length(); offset++) {
                JSONObject reply = replies.optJSONObject(offset);
                // Blank replies are not drawn, though matches still counts their failed status.
                if (reply == null || reply.optString("content").trim().isEmpty()) continue;
                String source = reply.optString("source");
                String origin = "fixed".equals(source) ? "固定答案" : "ai".equals(source) ? "AI 回答" : "已审核回答";
                String state = NativeReplyDisplay.status(reply.optString("status"));
                String error = NativeReplyDisplay.textStatus(reply.optString("textStatus"));
                // Joins the reply status and the text-sending status with " · ". For example,
                // state "A" with an empty error shows just "A", and both present show "A · E".
                String status = state.isEmpty() ? error : error.isEmpty() ? state : state + " · " + error;
                // Each reply is drawn on the right and quotes the original comment as
                // "actor：content".
                bubble("主播回答 · " + origin, reply.optString("content"), status, true,
                    actor + "：" + event.optString("content"));
            }
            ui.space(feed, 16);
        }
        // Chooses between a waiting message when there are no events at all and a hint to try
        // another filter when events exist but none match.
        if (rendered == 0) ui.empty(feed, "chat", events.length() == 0 ? "等待第一条评论" : "这里还没有评论",
            events.length() == 0 ? "连接账号并开播后，评论和主播回答会显示在这里。" : "试试其他分类。");
    }

    /**
     * A reply counts as answered when its content is not blank, and as failed when either status
     * or textStatus is "failed". An unknown filter value matches every event.
     */
    static boolean matches(JSONObject event, String filter) {
        JSONArray replies = NativeApi.array(event.opt("replies"));
        boolean answered = false;
        boolean failed = false;
        for (int offset = 0; offset < replies.length(); offset++) {
            JSONObject reply = replies.optJSONObject(offset);
            if (reply == null) continue;
            answered = answered || !reply.optString("content").trim().isEmpty();
            failed = failed || "failed".equals(reply.optString("status")) || "failed".equals(reply.optString("textStatus"));
        }
        switch (filter) {
            case "unanswered":
                return !answered;
            case "answered":
                return answered;
            case "failed":
                return failed;
            default:
                return true;
        }
    }

    /**
     * right selects the host side: a 10% spacer before the card instead of after it, and green
     * colouring. An empty quote omits the quoted block.
     */
    private void bubble(String title, String content, String footer, boolean right, String quote) {
        LinearLayout container = ui.row();
        container.setGravity(Gravity.TOP);
        if (right) container.addView(new android.widget.Space(activity), new LinearLayout.LayoutParams(0, 1, .1f));
        LinearLayout card = ui.column();
        card.setPadding(ui.d(14), ui.d(12), ui.d(14), ui.d(10));
        card.setBackground(ui.surface(right ? Color.rgb(223, 247, 234) : Color.rgb(242, 247, 243), 24));
        TextView meta = ui.text(title, 12, right ? Color.rgb(26, 143, 96) : Color.rgb(111, 128, 120), true);
        meta.setMaxLines(2);
        card.addView(meta);
        ui.space(card, 7);
        if (!quote.isEmpty()) {
            LinearLayout quotedMessage = ui.row();
            quotedMessage.setBackground(ui.surface(Color.argb(136, 255, 255, 255), 12));
            quotedMessage.setClipToOutline(true);
            View accent = new View(activity);
            accent.setBackgroundColor(Color.rgb(26, 143, 96));
            // The accent bar is 3 dp wide and MATCH_PARENT (-1) tall, giving a stripe beside the
            // quoted text.
            quotedMessage.addView(accent, new LinearLayout.LayoutParams(ui.d(3), -1));
            TextView quotedText = ui.text(quote, 12, Color.rgb(111, 128, 120), false);
            quotedText.setMaxLines(2);
            quotedText.setEllipsize(TextUtils.TruncateAt.END);
            quotedText.setPadding(ui.d(8), ui.d(7), ui.d(8), ui.d(7));
            quotedMessage.addView(quotedText, new LinearLayout.LayoutParams(0, -2, 1));
            card.addView(quotedMessage);
            ui.space(card, 8);
        }
        TextView body = ui.text(content, 16, Color.rgb(31, 45, 39), false);
        body.setTextIsSelectable(true);
        card.addView(body);
        ui.space(card, 6);
        // Footers with this prefix are drawn in red; all others use the muted grey.
        TextView status = ui.text(footer, 11, footer.startsWith("未能") ? Color.rgb(224, 86, 91)
            : Color.rgb(111, 128, 120), false);
        status.setGravity(Gravity.END);
        card.addView(status);
        // The card takes 90% of the row width, and the spacer the remaining 10%.
        container.addView(card, new LinearLayout.LayoutParams(0, -2, .9f));
        if (!right) container.addView(new android.widget.Space(activity), new LinearLayout.LayoutParams(0, 1, .1f));
        feed.addView(container);
        ui.space(feed, 8);
    }
}
