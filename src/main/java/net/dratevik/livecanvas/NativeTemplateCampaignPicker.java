/*
 * Builds a modal dialog that lists the non-archived templates (live rooms) a chosen template can
 * be applied to. `show` checks that the host and the `current` supplier are still valid, and
 * `open` lays out the header, a hint and a height-capped scrolling list. Each row is built by
 * `row`, which returns a deferred poster loader. A row is tappable only when campaign state is
 * known and `NativeCampaignList.activity` finds no campaign for the template id. A tap re-checks
 * that rule, dismisses the dialog and passes the template to `selected`. Every deferred step first
 * goes through `active()`.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeTemplateCampaignPicker {
    private final Activity host;
    private final NativeUi ui;
    private final NativeApi api;
    private final String workspaceId;
    private final Consumer<JSONObject> selected;
    private final JSONArray campaigns;
    private final boolean campaignsKnown;
    /**
     * Polled before the dialog opens and again before every tap and poster callback; once it
     * returns false, the picker stops reacting.
     */
    private final BooleanSupplier current;
    /**
     * Assigned in open only after the layout is built; until then `active()` reports false, and
     * the close and row listeners rely on it being set by the time they can fire.
     */
    private AlertDialog dialog;

    static void show(Activity host, NativeUi ui, NativeApi api, JSONObject workspace, JSONArray templates,
                     JSONArray campaigns, boolean campaignsKnown, BooleanSupplier current, Consumer<JSONObject> selected) {
        // Nothing is built for a finishing or destroyed host or a stale request.
        if (host.isFinishing() || host.isDestroyed() || !current.getAsBoolean()) return;
        new NativeTemplateCampaignPicker(host, ui, api, workspace, campaigns, campaignsKnown,
                current, selected).open(templates);
    }

    private NativeTemplateCampaignPicker(Activity host, NativeUi ui, NativeApi api, JSONObject workspace,
                                         JSONArray campaigns, boolean campaignsKnown,
                                         BooleanSupplier current, Consumer<JSONObject> selected) {
        this.host = host;
        this.ui = ui;
        this.api = api;
        // An empty id here later suppresses every poster request.
        workspaceId = workspace == null ? "" : value(workspace, "id");
        // A null campaign list becomes empty so lookups cannot fail. Selectability still also
        // depends on `campaignsKnown`.
        this.campaigns = campaigns == null ? new JSONArray() : campaigns;
        this.campaignsKnown = campaignsKnown;
        this.current = current;
        this.selected = selected;
    }

    private void open(JSONArray templates) {
        LinearLayout body = ui.column();
        body.setPadding(ui.d(18), ui.d(16), ui.d(18), ui.d(16));
        LinearLayout headerRow = ui.row();
        headerRow.addView(ui.text("应用到已有直播", 20, 0xFF1F2D27, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The lambda reads the field when tapped, not when created, so the dialog assigned further
        // down is the one dismissed.
        TextView close = ui.button("关闭", false, () -> dialog.dismiss());
        close.setTextSize(13f);
        close.setMinHeight(ui.d(40));
        close.setPadding(ui.d(12), ui.d(8), ui.d(12), ui.d(8));
        LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayout.leftMargin = ui.d(8);
        headerRow.addView(close, closeLayout);
        body.addView(headerRow);
        ui.space(body, 10);
        TextView hint = ui.text(campaignsKnown
                ? "请选择要更换模板的直播间；直播结束后才能更换。"
                : "直播状态暂未同步。请关闭弹窗并重新读取直播列表，确认状态后再选择。",
                13, campaignsKnown ? 0xFF6F8078 : 0xFFA65D14, false);
        if (!campaignsKnown) {
            hint.setPadding(ui.d(12), ui.d(10), ui.d(12), ui.d(10));
            hint.setBackground(ui.surface(0xFFFFF3E4, 14));
        }
        body.addView(hint);
        ui.space(body, 14);
        // The list may use 80% of the screen height minus room for the header, clamped to [d(140),
        // d(500)]. For example, if `ui.d(n)` were 3n on a 2000-pixel screen: 1600 − 465 = 1135,
        // which lies between 420 and 1500.
        int maximumHeight = Math.max(ui.d(140), Math.min(ui.d(500),
                Math.round(host.getResources().getDisplayMetrics().heightPixels * .80f) - ui.d(155)));
        // Caps the list height so the dialog stays within the screen.
        ScrollView scroll = new ScrollView(host) {
            // An UNSPECIFIED height, as a wrap-content dialog may pass, would let the list grow to
            // its full content. The spec is rewritten as AT_MOST the cap, so short lists still
            // wrap and long ones scroll.
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int mode = MeasureSpec.getMode(heightSpec);
                int height = mode == MeasureSpec.UNSPECIFIED ? maximumHeight
                        : Math.min(maximumHeight, MeasureSpec.getSize(heightSpec));
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout rows = ui.column();
        scroll.addView(rows);
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Loaders are collected rather than run here, so poster requests start only once the
        // dialog is showing and `active()` can pass.
        List<Runnable> posterLoaders = new ArrayList<>();
        int visible = 0;
        int selectableCount = 0;
        for (JSONObject template : visible(templates)) {
            JSONObject campaign = NativeCampaignList.activity(campaigns, value(template, "id"));
            boolean selectable = selectable(template, campaign, campaignsKnown);
            if (selectable) selectableCount++;
            visible++;
            posterLoaders.add(row(rows, template, campaign, selectable));
        }
        // An empty filtered list gets a placeholder. A known-but-fully-blocked list gets a footer
        // note instead. When state is unknown, the hint above already explains why nothing is
        // tappable.
        if (visible == 0) {
            TextView empty = ui.text("还没有可选择的直播间\n请先创建直播间，再来应用模板。",
                    14, 0xFF6F8078, false);
            empty.setPadding(ui.d(12), ui.d(28), ui.d(12), ui.d(28));
            empty.setGravity(Gravity.CENTER);
            empty.setBackground(ui.surface(0xFFF2F7F3, 18));
            rows.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else if (campaignsKnown && selectableCount == 0) {
            ui.space(body, 8);
            body.addView(ui.text("当前直播间暂时无法更换模板，请结束本场直播或准备后再试。",
                    12, 0xFF6F8078, false));
        }

        dialog = new AlertDialog.Builder(host).setView(body).create();
        dialog.show();
        // The window is sized after `show()`. Its width is the screen width minus d(28), but never
        // more than d(460).
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ui.surface(0xFFFFFFFF, 24));
            dialog.getWindow().setLayout(Math.min(
                    host.getResources().getDisplayMetrics().widthPixels - ui.d(28),
                    ui.d(460)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Stops at the first inactive check, so closing the dialog halts any remaining poster
        // requests.
        for (Runnable load : posterLoaders) {
            if (!active()) return;
            load.run();
        }
    }

    /**
     * Adds one row for the template and returns a Runnable that later swaps the placeholder icon
     * for the real poster.
     */
    private Runnable row(LinearLayout rows, JSONObject template, JSONObject campaign, boolean selectable) {
        String templateName = value(template, "name");
        if (templateName.isEmpty()) templateName = "我的直播间";
        String platform = platformLabel(template);
        String created = value(template, "createdAt");
        // Falls back to `updatedAt` when `createdAt` is missing or blank.
        String createdText = "创建于 " + NativeDisplay.time(created.isEmpty()
                ? value(template, "updatedAt") : created);
        String status = statusLabel(template, campaign, campaignsKnown);
        LinearLayout row = ui.row();
        row.setPadding(ui.d(12), ui.d(12), ui.d(10), ui.d(12));
        row.setBackground(selectable
                ? ui.interactiveSurface(0xFFEDFAF2, 18, 0x221A8F60)
                : ui.outlined(0xFFFFFFFF, 18));
        LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLayout.bottomMargin = ui.d(9);
        rows.addView(row, rowLayout);

        FrameLayout posterFrame = new FrameLayout(host);
        posterFrame.setBackground(ui.surface(selectable ? 0xFFDFF7EA : 0xFFF2F7F3, 10));
        posterFrame.setClipToOutline(true);
        ImageView poster = new ImageView(host);
        poster.setImageDrawable(new StudioIcon("image", selectable ? 0xFF1A8F60 : 0xFF6F8078));
        poster.setPadding(ui.d(14), ui.d(24), ui.d(14), ui.d(24));
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        posterFrame.addView(poster, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams posterLayout = new LinearLayout.LayoutParams(
                ui.d(52), ui.d(76));
        posterLayout.rightMargin = ui.d(12);
        row.addView(posterFrame, posterLayout);

        LinearLayout text = ui.column();
        TextView title = ui.text(templateName, 15, 0xFF1F2D27, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(title);
        ui.space(text, 5);
        text.addView(ui.text("平台 · " + platform, 12, 0xFF6F8078, false));
        ui.space(text, 4);
        text.addView(ui.text(createdText, 11, 0xFF6F8078, false));
        ui.space(text, 6);
        // The status colour is green when selectable, red when `NativeCampaignList.live` reports
        // the campaign live, and grey otherwise.
        text.addView(ui.text(status, 12, selectable ? 0xFF1A8F60 : NativeCampaignList.live(campaign)
                ? 0xFFE0565B : 0xFF6F8078, false));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        ImageView action = new ImageView(host);
        action.setImageDrawable(new StudioIcon(selectable ? "chevron" : "lock", selectable ? 0xFF1A8F60 : 0xFF6F8078));
        action.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(
                ui.d(18), ui.d(18));
        actionLayout.leftMargin = ui.d(6);
        row.addView(action, actionLayout);
        // The icons are hidden from accessibility, so the row's description repeats the visible
        // name, platform, date and status.
        row.setContentDescription(templateName + "，" + platform + "，" + createdText + "，" + status);
        // Blocked rows are neither enabled nor focusable and get no click listener.
        row.setEnabled(selectable);
        row.setFocusable(selectable);
        if (selectable) {
            Motion.press(row, .985f);
            row.setOnClickListener(ignored -> {
                if (!active()) return;
                // Looks the campaign up again from the held campaigns array at tap time instead of
                // reusing the one captured when the row was built.
                JSONObject currentCampaign = NativeCampaignList.activity(campaigns, value(template, "id"));
                if (!selectable(template, currentCampaign, campaignsKnown)) return;
                // The dialog is dismissed before the callback runs, so the picker is already
                // closed when `selected` acts.
                dialog.dismiss();
                selected.accept(template);
            });
        }
        String posterUrl = value(template, "posterUrl");
        return () -> {
            // No request is made without both a workspace id and a poster URL.
            if (!active() || workspaceId.isEmpty() || posterUrl.isEmpty()) return;
            api.mediaPoster(workspaceId, posterUrl, false, (bitmap, error) -> {
                // The response may arrive after dismissal, so `active()` is re-checked. Only a
                // real Bitmap replaces the icon; its padding is then removed and it is
                // centre-cropped to fill the frame.
                if (!active() || error != null || !(bitmap instanceof Bitmap)) return;
                poster.setPadding(0, 0, 0, 0);
                poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.setImageBitmap((Bitmap) bitmap);
            });
        };
    }

    /**
     * True only while the dialog exists and is showing, the host is alive and the caller still
     * reports this request as current.
     */
    private boolean active() {
        return dialog != null && dialog.isShowing() && !host.isFinishing() && !host.isDestroyed()
                && current.getAsBoolean();
    }

    /**
     * Keeps the input order, skipping non-object entries and entries whose trimmed status is
     * "archived". A null array gives an empty list.
     */
    static List<JSONObject> visible(JSONArray templates) {
        List<JSONObject> result = new ArrayList<>();
        if (templates == null) return result;
        for (int index = 0; index < templates.length(); index++) {
            JSONObject template = templates.optJSONObject(index);
            if (template == null || "archived".equals(value(template, "status"))) continue;
            result.add(template);
        }
        return result;
    }

    /**
     * Requires known campaign state, a non-blank template id, a non-archived status and no
     * campaign for the template. Failing any one of these blocks the row.
     */
    static boolean selectable(JSONObject template, JSONObject campaign, boolean campaignsKnown) {
        return campaignsKnown && template != null && !value(template, "id").isEmpty()
                && !"archived".equals(value(template, "status")) && campaign == null;
    }

    /**
     * Checks run in order: unknown state or a missing id, then no campaign, then a "capacity"
     * campaign (split on "parking" status), and finally the campaign's own label from
     * `NativeCampaignList` with an end-first suffix.
     */
    static String statusLabel(JSONObject template, JSONObject campaign, boolean campaignsKnown) {
        if (!campaignsKnown || template == null || value(template, "id").isEmpty()) return "状态待确认";
        if (campaign == null) return "待开播";
        if ("capacity".equals(value(campaign, "kind"))) {
            if ("parking".equals(value(campaign, "status"))) return "正在回收资源，请稍后更换模板";
            return "准备中，请结束准备后更换模板";
        }
        return NativeCampaignList.label(campaign, true) + "，结束后可更换模板";
    }

    /**
     * The platform kind comes from `outputKind`, then `outputDestination.kind`, then `platform`.
     * "companion" has its own label, and a kind `NativeDisplay` cannot name yields a no-platform
     * label.
     */
    static String platformLabel(JSONObject template) {
        String kind = value(template, "outputKind");
        JSONObject destination = template.optJSONObject("outputDestination");
        if (kind.isEmpty() && destination != null) kind = value(destination, "kind");
        if (kind.isEmpty()) kind = value(template, "platform");
        if ("companion".equals(kind)) return "直播伴侣";
        String name = NativeDisplay.platformName(kind);
        return name.isEmpty() ? "未选择平台" : name;
    }

    /**
     * A missing object or a JSON null both give "", so callers can test with `isEmpty()`. Other
     * values are converted by `optString` and trimmed.
     */
    private static String value(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : object.optString(key, "").trim();
    }
}
