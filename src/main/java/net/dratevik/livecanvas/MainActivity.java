package net.dratevik.livecanvas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's hub: a shell of header, scrolling page body, footer and bottom tab bar. Every page is a
 * Runnable that fills header, body and footer; each tab keeps its own page, back stack and scroll
 * position in a NativeTabHistory.
 */
public final class MainActivity extends Activity implements NativeSceneEditor.AssetActions {
    private static final String[] TAB_IDS = {"home"};
    private static final String[] TAB_LABELS = {"首页"};
    private static final int[] TAB_ICONS = {0};

    NativeUi ui;
    NativeApi api;
    FrameLayout shell;
    LinearLayout header;
    LinearLayout body;
    LinearLayout footer;
    LinearLayout tabs;
    ScrollView scroll;
    NativeSplashScreen splash;
    /** Counts page renders; a BooleanSupplier made for one page is stale once it changes. */
    int generation;
    String tab = TAB_IDS[0];
    Runnable page;
    ArrayDeque<Runnable> history = new ArrayDeque<>();
    final NativeTabHistory<Runnable> tabHistory = new NativeTabHistory<>();
    final NativeLoginContinuation<Runnable> continuation = new NativeLoginContinuation<>();
    /** The signed-in session ({user, session, workspace}); null for a guest. */
    JSONObject account;
    String userId = "";
    String workspaceId = "";
    NativeLoginPage loginPage;
    String loginPhase = "methods";
    private final NavIcon[] navIcons = new NavIcon[TAB_IDS.length];
    private final TextView[] navLabels = new TextView[TAB_IDS.length];

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new NativeUi(this);
        api = new NativeApi(this);
        shell = new FrameLayout(this);
        shell.setBackgroundColor(0xFFFBFCFA);
        LinearLayout frame = ui.column();
        header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        frame.addView(header, new LinearLayout.LayoutParams(-1, -2));
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = ui.column();
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = ui.column();
        frame.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        tabs = ui.row();
        tabs.setBackgroundColor(0xFFFFFFFF);
        tabs.setElevation(ui.d(8));
        for (int i = 0; i < TAB_IDS.length; i++) tabs.addView(tabButton(i), new LinearLayout.LayoutParams(0, ui.d(60), 1));
        frame.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        shell.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        setContentView(shell);
        new NativePullRefresh(this, ui, shell, scroll, body, () -> { }, this::render);
        splash = NativeSplashScreen.show(this);
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        handleWeChat(getIntent());
        loadAccount(() -> {
            openTab(TAB_IDS[0]);
            body.post(splash::ready);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWeChat(intent);
    }

    /** Reads who is signed in; a guest (or an expired session) gets no account. */
    void loadAccount(Runnable then) {
        api.request("GET", "/api/auth/get-session", null, (data, failure) -> {
            if (isDestroyed()) return;
            JSONObject session = data instanceof JSONObject ? (JSONObject) data : null;
            JSONObject user = session == null ? null : session.optJSONObject("user");
            JSONObject workspace = session == null ? null : session.optJSONObject("workspace");
            if (user != null && workspace != null) {
                account = session;
                userId = user.optString("id");
                workspaceId = workspace.optString("id");
            } else {
                account = null;
                userId = "";
                workspaceId = "";
                if (failure != null && !failure.expired()) snack(failure.display(), false);
            }
            then.run();
        });
    }

    /** The WeChat reply that WXEntryActivity hands back; each extra is handled once. */
    private void handleWeChat(Intent intent) {
        if (intent == null) return;
        String error = intent.getStringExtra("wechat_login_error");
        boolean login = intent.getBooleanExtra("wechat_login_success", false);
        boolean link = intent.getBooleanExtra("wechat_link_success", false);
        intent.removeExtra("wechat_login_error");
        intent.removeExtra("wechat_login_success");
        intent.removeExtra("wechat_link_success");
        if (error != null) snack(error, false);
        if (login) signedIn(null);
        if (link) loadAccount(() -> {
            snack("微信已绑定", true);
            render();
        });
    }

    void snack(String message, boolean success) {
        ui.snack(shell, message, success);
    }

    /** Opens the login page; after signing in the user goes on to where they were, then to action. */
    void login(Runnable action) {
        continuation.begin(tab, page, history, scroll.getScrollY(), action);
        loginPhase = "methods";
        show(this::loginPage);
    }

    private void loginPage() {
        body.setPadding(ui.d(24), ui.d(8), ui.d(24), ui.d(28));
        loginPage = new NativeLoginPage(this, ui, api, body, footer, current(), this::signedIn,
                () -> show(this::register), loginPhase, mode -> loginPhase = mode);
    }

    /** E-mail sign-up, opened by the login page's register link. */
    private void register() {
        NativeAuthForm form = new NativeAuthForm(this, ui);
        form.introduction(body, "注册邮箱账号", "注册后即可保存商品和直播间");
        EditText name = form.field(body, "昵称", "请输入昵称", InputType.TYPE_CLASS_TEXT);
        EditText email = form.field(body, "邮箱", "请输入邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = form.field(body, "密码", "至少 8 位密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        java.util.function.BooleanSupplier alive = current();
        TextView[] submit = new TextView[1];
        submit[0] = form.primary(body, "注册并登录", () -> {
            String mail = email.getText().toString().trim();
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 8) {
                snack("请填写有效邮箱和至少 8 位密码", false);
                return;
            }
            JSONObject request = new JSONObject();
            try {
                request.put("name", name.getText().toString().trim()).put("email", mail).put("password", password.getText().toString());
            } catch (JSONException e) {
                return;
            }
            submit[0].setEnabled(false);
            api.request("POST", "/api/auth/sign-up/email", request, (data, failure) -> {
                if (!alive.getAsBoolean()) return;
                submit[0].setEnabled(true);
                if (failure != null) snack(failure.display(), false);
                else signedIn(null);
            });
        });
    }

    /** After a sign-in: loads the account, then continues to what the guest asked for. */
    void signedIn(JSONObject ignored) {
        VoiceLivePlaybackService.beginAccountTransition();
        loadAccount(() -> {
            VoiceLivePlaybackService.endAccountTransition();
            tabHistory.clear();
            NativeLoginContinuation.Destination<Runnable> destination = continuation.take();
            if (destination == null || destination.page == null) {
                page = null;
                openTab(TAB_IDS[0]);
                return;
            }
            tab = destination.tab;
            page = null;
            openTab(destination.tab);
            page = destination.page;
            history = destination.history;
            render(0);
            int y = destination.scrollY;
            scroll.post(() -> scroll.scrollTo(0, y));
            if (destination.action != null) destination.action.run();
        });
    }

    void signOut() {
        VoiceLivePlaybackService.beginAccountTransition();
        api.request("POST", "/api/auth/sign-out", new JSONObject(), (data, failure) -> {
            api.clearSession();
            VoiceLivePlaybackService.endAccountTransition();
            account = null;
            userId = "";
            workspaceId = "";
            tabHistory.clear();
            page = null;
            openTab(TAB_IDS[0]);
        });
    }

    @Override
    protected void onDestroy() {
        if (splash != null) splash.dispose();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        back();
    }

    /** Back walks the tab's stack, then returns to the home tab, then leaves. */
    void back() {
        if (loginPage != null && loginPage.returnToMethods()) return;
        if (!history.isEmpty()) {
            page = history.pop();
            render(-1);
        } else if (!TAB_IDS[0].equals(tab)) {
            openTab(TAB_IDS[0]);
        } else {
            finish();
        }
    }

    private View tabButton(int index) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        navIcons[index] = new NavIcon(TAB_ICONS[index], ui.d(24));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(navIcons[index]);
        item.addView(icon, new LinearLayout.LayoutParams(ui.d(24), ui.d(24)));
        navLabels[index] = ui.text(TAB_LABELS[index], 11, 0xFF6F8078, false);
        navLabels[index].setGravity(Gravity.CENTER);
        item.addView(navLabels[index]);
        item.setContentDescription(TAB_LABELS[index]);
        item.setOnClickListener(v -> openTab(TAB_IDS[index]));
        return item;
    }

    /** Keeps the current tab's page stack and shows the other tab's, or its first page. */
    void openTab(String id) {
        if (page != null) tabHistory.remember(tab, page, history, scroll.getScrollY());
        tab = id;
        for (int i = 0; i < TAB_IDS.length; i++) {
            boolean selected = TAB_IDS[i].equals(id);
            navIcons[i].setSelected(selected);
            navIcons[i].setTint(selected ? 0xFF1A8F60 : 0xFF6F8078);
            navLabels[i].setTextColor(selected ? 0xFF1A8F60 : 0xFF6F8078);
        }
        NativeTabHistory.Snapshot<Runnable> snapshot = tabHistory.restore(id);
        if (snapshot == null) {
            page = tabPage(id);
            history = new ArrayDeque<>();
            render(0);
        } else {
            page = snapshot.current;
            history = snapshot.history;
            render(0);
            int y = snapshot.scrollY;
            scroll.post(() -> scroll.scrollTo(0, y));
        }
    }

    private Runnable tabPage(String id) {
        return this::home;
    }

    /** Shows a new page on top of the current one. */
    void show(Runnable next) {
        if (page != null) history.push(page);
        page = next;
        render(1);
    }

    void render() {
        render(0);
    }

    private void render(int direction) {
        generation++;
        header.removeAllViews();
        body.removeAllViews();
        footer.removeAllViews();
        header.setPadding(0, 0, 0, 0);
        body.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(28));
        scroll.scrollTo(0, 0);
        loginPage = null;
        page.run();
        Motion.pageIn(body, direction);
    }

    /** A check for callbacks of the page being drawn now: false once another page is shown. */
    java.util.function.BooleanSupplier current() {
        int token = generation;
        return () -> token == generation && !isFinishing() && !isDestroyed();
    }

    private void home() {
        if (account == null) {
            NativeHomeView home = new NativeHomeView(this, ui, api, "", header, body, "", this::finish,
                    () -> login(null), null, this::render, null, null, null, null,
                    null, null, null, current(), true);
            home.guestLogin(() -> login(null));
        }
    }

    // ---- canvas assets (issue 9): media, presenter, product images, stickers, backdrops, commerce templates ----
    private static final int PICK_MEDIA = 909;
    /** Where a picked file goes: {slot, callback} of the chooseMedia call that opened the system picker. */
    private Object[] pickedMedia;
    NativeCanvasAvatarPicker avatarPicker;
    // Canvas room state (set by the canvas room, issue 8; the merge keeps one declaration of each).
    NativeSceneEditor editor;
    JSONObject campaign = new JSONObject();
    JSONObject scene = new JSONObject();
    JSONArray products = new JSONArray();

    /** A dialog with a scrolling body, shown now; its "still open" check is part of current(). */
    private AlertDialog assetDialog(String title, View content) {
        ScrollView view = new ScrollView(this);
        view.addView(content);
        return new AlertDialog.Builder(this).setTitle(title).setView(view).setNegativeButton("取消", null).show();
    }

    @Override
    public void chooseMedia(String slot, Consumer<JSONObject> callback) {
        BooleanSupplier alive = current();
        String label = "video".equals(slot) ? "视频" : "图片";
        LinearLayout list = ui.column();
        list.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        TextView status = ui.text("正在读取素材库…", 13, 0xFF6F8078, false);
        AlertDialog[] dialog = new AlertDialog[1];
        ui.action(list, "从手机选择" + label, true, () -> {
            dialog[0].dismiss();
            pickedMedia = new Object[] {slot, callback};
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(slot + "/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_MEDIA);
        });
        if (!"video".equals(slot)) ui.action(list, "AI 生成图片", false, () -> {
            dialog[0].dismiss();
            generateImage(callback);
        });
        ui.space(list, 8);
        list.addView(status);
        dialog[0] = assetDialog("选择" + label, list);
        api.request("GET", "/api/live/assets?workspaceId=" + NativeApi.enc(workspaceId) + "&kind=" + NativeApi.enc(slot), null, (data, failure) -> {
            if (!alive.getAsBoolean() || !dialog[0].isShowing()) return;
            JSONArray rows = NativeApi.array(data);
            status.setText(failure != null ? failure.display() : rows.length() == 0 ? "素材库里还没有" + label : "素材库");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject asset = rows.optJSONObject(i);
                if (asset != null) ui.entry(list, asset.optString("name", label), asset.optString("mimeType"), () -> {
                    dialog[0].dismiss();
                    callback.accept(asset);
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Object[] picked = pickedMedia;
        if (requestCode != PICK_MEDIA || picked == null) return;
        pickedMedia = null;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String slot = (String) picked[0];
        String type = getContentResolver().getType(data.getData());
        String mime = type != null && type.startsWith(slot + "/") ? type : "video".equals(slot) ? "video/mp4" : "image/png";
        BooleanSupplier alive = current();
        snack("正在上传…", true);
        api.upload(this, data.getData(), workspaceId, mime, (uploaded, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            JSONObject asset = new JSONObject();
            try {
                asset.put("workspaceId", workspaceId).put("name", "video".equals(slot) ? "上传的视频" : "上传的图片").put("kind", slot)
                        .put("mimeType", mime).put("url", NativeApi.object(uploaded).getJSONArray("urls").getString(0));
            } catch (JSONException e) {
                return;
            }
            api.request("POST", "/api/live/assets", asset, (created, error) -> {
                if (!alive.getAsBoolean()) return;
                if (error != null) snack(error.display(), false);
                else ((Consumer<JSONObject>) picked[1]).accept(NativeApi.object(created));
            });
        });
    }

    /** AI image: the quote, then NativeImageGenerationRequest as a media task, polled to its end. */
    private void generateImage(Consumer<JSONObject> callback) {
        BooleanSupplier alive = current();
        String ratio = editor == null ? "9:16" : scene.optString("aspectRatio", "9:16");
        LinearLayout form = ui.column();
        form.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        EditText prompt = ui.field(form, "图片描述", "", true);
        TextView status = ui.text("正在查询积分费用…", 13, 0xFF6F8078, false);
        form.addView(status);
        String[] policy = {""};
        String key = "scene-image-" + UUID.randomUUID();
        AlertDialog dialog = assetDialog("AI 生成图片", form);
        TextView[] start = new TextView[1];
        start[0] = ui.button("开始生成", true, () -> {
            JSONObject request;
            try {
                request = NativeImageGenerationRequest.create(workspaceId, prompt.getText().toString(), null, "1k", ratio, policy[0], key);
            } catch (IllegalArgumentException | JSONException e) {
                status.setText(e.getMessage());
                return;
            }
            start[0].setEnabled(false);
            status.setText("正在提交…");
            api.request("POST", "/api/live/media-tasks", request, (task, failure) -> {
                if (!alive.getAsBoolean() || !dialog.isShowing()) return;
                start[0].setEnabled(true);
                if (failure != null) status.setText(failure.display());
                else pollImage(NativeApi.object(task).optString("id"), alive, dialog, status, callback);
            });
        });
        form.addView(start[0]);
        api.request("GET", "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspaceId) + "&purpose=scene_image&quote=1&resolution=1k&aspectRatio="
                + NativeApi.enc(ratio), null, (quote, failure) -> {
            if (!alive.getAsBoolean() || !dialog.isShowing()) return;
            JSONObject data = NativeApi.object(quote);
            policy[0] = failure == null && data.optBoolean("available") ? data.optString("policyId") : "";
            status.setText(failure != null ? failure.display() : policy[0].isEmpty() ? "生成服务暂不可用，请稍后重试"
                    : "生成1张图片 · " + data.optInt("costCredits") + "积分");
        });
    }

    private void pollImage(String taskId, BooleanSupplier alive, AlertDialog dialog, TextView status, Consumer<JSONObject> callback) {
        status.setText("正在生成图片…");
        api.request("GET", "/api/live/media-tasks/" + NativeApi.enc(taskId), null, (data, failure) -> {
            if (!alive.getAsBoolean() || !dialog.isShowing()) return;
            JSONObject task = NativeApi.object(data);
            JSONObject asset = NativeApi.object(task.optJSONObject("result")).optJSONObject("asset");
            if (failure == null && "success".equals(task.optString("status")) && asset != null) {
                dialog.dismiss();
                callback.accept(asset);
            } else if (failure == null && ("failed".equals(task.optString("status")) || "canceled".equals(task.optString("status")))) {
                status.setText(NativeApi.object(task.optJSONObject("info")).optString("errorMessage", "生成未成功；积分会退回。"));
            } else {
                body.postDelayed(() -> pollImage(taskId, alive, dialog, status, callback), 2000);
            }
        });
    }

    @Override
    public void loadPoster(JSONObject media, Consumer<Bitmap> callback) {
        NativeApi.Result done = (value, failure) -> {
            if (value instanceof Bitmap) callback.accept((Bitmap) value);
        };
        String imageAsset = media.optString("imageAsset");
        if (!imageAsset.isEmpty()) {
            Bitmap bitmap = NativePresetProductsView.loadImage(this, imageAsset, 1024);
            if (bitmap != null) callback.accept(bitmap);
        } else if (!media.optString("catalogId").isEmpty() && media.optString("url").isEmpty()) {
            api.catalogAvatarPoster(workspaceId, media.optString("catalogId"), done);
        } else {
            String url = media.has("productImageKey") ? media.optString("url") : media.optString("url", media.optString("primaryImageUrl"));
            api.mediaPoster(workspaceId, url, "video".equals(media.optString("kind")), done);
        }
    }

    @Override
    public void chooseAvatar() {
        NativeSceneEditor room = editor;
        BooleanSupplier alive = current();
        avatarPicker = new NativeCanvasAvatarPicker(this, ui, api, workspaceId, campaign.optString("avatarId"), room::avatarPickerBackdrop,
                new NativeCanvasAvatarPicker.Actions() {
            @Override public boolean current() {
                return alive.getAsBoolean() && editor == room;
            }

            @Override public void select(JSONObject avatar, boolean catalog, Runnable done, Consumer<String> failed) {
                if (!catalog) {
                    bindAvatar(room, avatar, done, failed);
                    return;
                }
                JSONObject copy = new JSONObject();
                try {
                    copy.put("workspaceId", workspaceId).put("catalogId", avatar.optString("id"))
                            .put("idempotencyKey", campaign.optString("id") + ":canvas:" + avatar.optString("id"));
                } catch (JSONException e) {
                    return;
                }
                api.request("POST", "/api/live/stock-avatars", copy, (data, failure) -> {
                    if (!current()) return;
                    JSONObject owned = NativeApi.object(data).optJSONObject("avatar");
                    if (failure != null || owned == null) failed.accept(failure == null ? "主播未能添加，请重试" : failure.display());
                    else bindAvatar(room, owned, done, failed);
                });
            }

            @Override public void add() {
                snack("新主播请在电脑端录制上传", false);
            }

            @Override public void expired() {
                login(null);
            }
        });
        avatarPicker.show();
    }

    /** Binds an owned presenter to the campaign (cast) and to the canvas's presenter layer. */
    private void bindAvatar(NativeSceneEditor room, JSONObject avatar, Runnable done, Consumer<String> failed) {
        String id = avatar.optString("id");
        String name = NativeAvatarPickerMedia.name(avatar, false);
        if (!room.canBindSelectedAvatar(id, name)) {
            failed.accept("当前主播图层无法替换，请重新选择图层");
            return;
        }
        JSONObject request;
        try {
            request = NativeCanvasAvatarChoice.castRequest(workspaceId, campaign.optString("id"), id, null);
        } catch (IllegalArgumentException e) {
            failed.accept(e.getMessage());
            return;
        }
        BooleanSupplier alive = current();
        api.request("POST", "/api/live/cast", request, (data, failure) -> {
            if (!alive.getAsBoolean() || editor != room) return;
            if (failure != null) {
                failed.accept(failure.display());
                return;
            }
            try {
                campaign.put("avatarId", id);
            } catch (JSONException ignored) {
            }
            if (room.showSelectedAvatar(id, name)) done.run();
            else failed.accept("当前主播图层无法替换，请重新选择图层");
        });
    }

    @Override
    public void previewAvatar() {
        NativeSceneEditor room = editor;
        int token = room.beginAvatarVideoPreview();
        if (token < 0) return;
        String avatarId = room.avatarPreviewSourceId();
        NativeApi.Result play = (url, failure) -> {
            if (editor != room) return;
            if (url instanceof String) room.playAvatarVideoPreview(token, (String) url);
            else room.failAvatarVideoPreview(token, "动作视频暂时无法加载，请稍后重试");
        };
        api.request("GET", "/api/live/avatars?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (editor != room) return;
            JSONArray rows = NativeApi.array(data);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject avatar = rows.optJSONObject(i);
                if (avatar == null || !avatarId.equals(avatar.optString("id"))) continue;
                String video = NativeAvatarPickerMedia.video(avatar, false);
                if (!video.isEmpty()) {
                    api.signedMediaUrl(workspaceId, video, play);
                    return;
                }
            }
            play.done(null, failure);
        });
    }

    @Override
    public void chooseProductImage(boolean replacement, BiFunction<JSONObject, Boolean, Boolean> callback) {
        LinearLayout root = ui.column();
        root.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        LinearLayout tabRow = ui.row();
        root.addView(tabRow);
        LinearLayout list = ui.column();
        root.addView(list);
        ui.action(root, "AI 商品贴图", false, this::stickerDialog);
        ui.action(root, "标准带货模板", false, this::commerceTemplate);
        AlertDialog dialog = assetDialog("选择商品图", root);
        int[] tab = {1};
        int[] tickets = {0, 0};
        String[] queries = {"", ""};
        boolean[] loaded = {true, false};
        boolean[] replacing = {replacement};
        String[] labels = {"模板商品", "我的商品"};
        String[] hints = {"暂无模板商品", "还没有带图片的商品，先去“商品”添加"};
        JSONArray[] products = {new JSONArray()};
        TextView[] tabs = new TextView[2];
        Runnable[] open = new Runnable[1];
        for (int i = 0; i < 2; i++) {
            int index = i;
            tabs[i] = ui.button(labels[i], false, () -> {
                tab[0] = index;
                open[0].run();
            });
            tabRow.addView(tabs[i], new LinearLayout.LayoutParams(0, ui.d(42), 1));
        }
        int page = generation;
        open[0] = () -> {
            // One ticket sequence for both tabs: a result of a tab left meanwhile is stale.
            int ticket = Math.max(tickets[0], tickets[1]) + 1;
            tickets[tab[0]] = ticket;
            BooleanSupplier fresh = new IndexedDialogBooleanSupplier(this, page, dialog, tab, tickets, ticket);
            Runnable refresh = new TextViewsRunnable(this, tab, tickets, queries, loaded, tabs[0], tabs[1], "选择商品图", labels, hints, fresh, replacing);
            refresh.run();
            list.removeAllViews();
            if (tab[0] == 0) {
                productItems(list, NativeProductImagePickerModel.templateItems(queries[0]), hints[0], item -> {
                    // A template product is used through the workspace's own copy of it.
                    for (int i = 0; i < products[0].length(); i++) {
                        JSONObject product = products[0].optJSONObject(i);
                        JSONObject own = new JSONObject();
                        try {
                            own.put("productId", product == null ? "" : product.optString("id")).put("url", product == null ? "" : product.optString("primaryImageUrl"));
                        } catch (JSONException ignored) {
                        }
                        if (NativeProductImagePickerImport.matches(item, product, null, own, null)) {
                            return NativeProductImagePickerModel.mineItems(new JSONArray().put(product), "").optJSONObject(0);
                        }
                    }
                    snack("请先在“商品”中添加这件模板商品", false);
                    return null;
                }, replacement, callback, dialog);
                return;
            }
            api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
                if (!fresh.getAsBoolean()) return;
                loaded[1] = true;
                refresh.run();
                if (failure != null) {
                    list.addView(ui.text(failure.display(), 13, 0xFF6F8078, false));
                    return;
                }
                products[0] = NativeApi.array(NativeApi.object(data).opt("items"));
                productItems(list, NativeProductImagePickerModel.mineItems(products[0], queries[1]), hints[1], item -> item, replacement, callback, dialog);
            });
        };
        open[0].run();
    }

    /** The picker's rows; with a replaceable layer, each pick asks whether to replace it or add a layer. */
    private void productItems(LinearLayout list, JSONArray items, String empty, java.util.function.UnaryOperator<JSONObject> resolve,
                              boolean replacement, BiFunction<JSONObject, Boolean, Boolean> callback, AlertDialog dialog) {
        if (items.length() == 0) list.addView(ui.text(empty, 13, 0xFF6F8078, false));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            ui.entry(list, item.optString("name", "商品图片"), item.optString("templateName", "第 " + (item.optInt("imageIndex") + 1) + " 张图"), () -> {
                JSONObject image = resolve.apply(item);
                if (image == null) return;
                if (!replacement) {
                    if (callback.apply(image, true)) dialog.dismiss();
                    return;
                }
                new AlertDialog.Builder(this).setItems(new String[] {"替换所选商品图", "添加为新图层"}, (choice, which) -> {
                    if (callback.apply(image, which == 1)) dialog.dismiss();
                }).show();
            });
        }
    }

    /** The picker's "still current" check: same page, dialog open, and the newest load of the tab shown. */
    static boolean $r8$lambda$RYfHaSrpltLEgxJ6czeYhdyXFhU(MainActivity activity, int index, AlertDialog dialog, int[] indexes, int[] counts, int count) {
        return index == activity.generation && !activity.isFinishing() && dialog.isShowing() && counts[indexes[0]] == count;
    }

    /** The picker's tab refresh: the shown tab is marked, a tab still loading says so. */
    static void $r8$lambda$kTvoCbTnjWPf_B__Onu9UvXEp08(MainActivity activity, int[] indexes, int[] counts, String[] names, boolean[] flags,
            TextView firstView, TextView secondView, String message, String[] labels, String[] hints, BooleanSupplier check, boolean[] extraFlags) {
        if (!check.getAsBoolean()) return;
        TextView[] views = {firstView, secondView};
        for (int i = 0; i < views.length; i++) {
            views[i].setText(labels[i] + (flags[i] ? "" : " · 加载中"));
            views[i].setSelected(indexes[0] == i);
            activity.ui.styleButton(views[i], indexes[0] == i);
        }
    }

    private void stickerDialog() {
        NativeSceneEditor room = editor;
        NativeProductStickerDialog.show(this, ui, NativeProductStickerDialog.client(api, this::backdropDialog), workspaceId, campaign, current(),
                done -> chooseMedia("image", asset -> done.accept(asset.optString("url"))), room::previewProductSticker, room::addProductSticker);
    }

    private void backdropDialog(JSONObject sticker) {
        NativeSceneEditor room = editor;
        NativeProductBackdropDialog.show(this, ui, NativeProductStickerDialog.client(api, null), workspaceId, campaign, sticker,
                room.aspectRatio(), current(), room::previewProductBackdrop, room::addProductBackdrop);
    }

    @Override
    public void commerceTemplate() {
        NativeSceneEditor room = editor;
        JSONObject layout;
        try {
            layout = new JSONObject(room.snapshot());
        } catch (JSONException e) {
            return;
        }
        JSONObject product = products.length() == 0 ? new JSONObject() : NativeApi.object(products.opt(0));
        NativeCommerceTemplateDialog.show(this, ui, layout, product, room.aspectRatio(), current(), room::previewCommerceTemplate,
                color -> room.automaticProductColor(product.optString("id"), color), room::applyCommerceTemplate, this::stickerDialog);
    }
}
