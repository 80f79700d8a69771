package net.dratevik.livecanvas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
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
public final class MainActivity extends Activity implements NativeSceneEditor.Save, NativeSceneEditor.AssetActions {
    private static final String[] TAB_IDS = {"home", "me"};
    private static final String[] TAB_LABELS = {"首页", "我的"};
    private static final int[] TAB_ICONS = {0, 3};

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
    protected void onPause() {
        if (editor != null) editor.pauseCamera();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editor != null) editor.resumeCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editor != null) editor.onCameraPermissionResult(requestCode, grantResults);
        if (requestCode == REQUEST_CONTACTS) contactsPermissionResult(grantResults);
    }

    @Override
    protected void onDestroy() {
        closeRoom();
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
        if (editor != null) {
            roomBack.run();
            return;
        }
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
        if ("me".equals(id)) return this::me;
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
        closeRoom();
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

    // ---- Me tab: account, balance and purchase, usage, support, call shield, update check ----

    private static final int REQUEST_CONTACTS = 4601;
    private static final int REQUEST_SCREENING = 4602;
    private static final String[] SHIELD_MODES = {"关闭", "拦截通讯录联系人来电", "拦截所有来电"};
    /** The call-shield mode that waits for READ_CONTACTS or the call-screening role. */
    int shieldPending;
    /** A newer release found by the update check. */
    AppUpdate update;

    /** A page title, with a back arrow above a tab's first page. */
    private void meHeader(String title) {
        header.setPadding(ui.d(history.isEmpty() ? 20 : 12), ui.d(12), ui.d(20), ui.d(8));
        if (!history.isEmpty()) {
            TextView arrow = ui.text("‹", 28, NativeUi.INK, true);
            arrow.setPadding(ui.d(8), 0, ui.d(12), 0);
            arrow.setContentDescription("返回");
            arrow.setOnClickListener(v -> back());
            header.addView(arrow);
        }
        header.addView(ui.text(title, 22, NativeUi.INK, true));
    }

    private void me() {
        meHeader("我的");
        LinearLayout card = ui.card(body);
        if (account == null) {
            ui.entry(card, "登录账号", "登录后管理积分和直播", () -> login(null));
        } else {
            JSONObject user = account.optJSONObject("user");
            card.addView(ui.text(NativeDisplay.profileName(user.optString("name", null), userId), 20, NativeUi.INK, true));
            ui.space(card, 6);
            card.addView(ui.text(NativeDisplay.accountContact(user.optString("phoneNumber", null), user.optString("email", null)), 14, NativeUi.MUTED, false));
            ui.space(card, 6);
            ui.entry(card, "绑定微信账号", "绑定后可用微信登录", this::linkWeChat);
            LinearLayout money = ui.card(body);
            LinearLayout balance = ui.column();
            balance.setTag("group-entry");
            money.addView(balance);
            balance.addView(ui.text("正在读取积分…", 14, NativeUi.MUTED, false));
            java.util.function.BooleanSupplier alive = current();
            api.request("GET", "/api/live/billing?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
                if (!alive.getAsBoolean()) return;
                balance.removeAllViews();
                if (failure != null) {
                    ui.entry(balance, "积分余额", failure.display() + " · 点按重试", this::render);
                    return;
                }
                JSONObject billing = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
                String hint = NativeBalanceHint.text(billing);
                ui.entry(balance, "积分余额", hint != null ? hint
                        : "可用 " + new DecimalFormat("0.##").format(NativeBalanceHint.availableCredits(billing)) + " 积分",
                        () -> show(this::purchase));
            });
            ui.entry(money, "积分明细", "积分到账与使用记录", () -> show(this::usage));
        }
        LinearLayout settings = ui.card(body);
        ui.entry(settings, "来电拦截", !LiveCallShield.isAvailable(this) ? "本机暂不支持"
                : SHIELD_MODES[LiveCallShield.getMode(this)], () -> show(this::callShield));
        LinearLayout help = ui.card(body);
        ui.entry(help, "联系客服", "添加客服微信", () -> startActivity(new Intent(this, NativeCustomerSupportActivity.class)));
        ui.entry(help, "隐私政策", null, () -> legal("privacy"));
        ui.entry(help, "用户协议", null, () -> legal("terms"));
        ui.entry(help, "检查更新", "当前版本 " + BuildConfig.VERSION_NAME, this::checkUpdate);
        if (update != null) ui.entry(help, "下载新版本 " + update.versionName, "打开安装包下载", () -> open(update.apkUrl));
        if (account != null) ui.action(body, "退出登录", false, this::signOut);
    }

    private void linkWeChat() {
        api.request("POST", "/api/auth/wechat-mobile/start", new JSONObject(), (data, failure) -> {
            if (isDestroyed()) return;
            if (failure != null) snack(failure.display(), false);
            else WeChatLogin.begin(this, data instanceof JSONObject ? (JSONObject) data : new JSONObject(), true, message -> snack(message, false));
        });
    }

    private void legal(String document) {
        startActivity(new Intent(this, LegalDocumentActivity.class).putExtra(LegalDocumentActivity.EXTRA_DOCUMENT, document));
    }

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            snack("没有可打开链接的应用", false);
        }
    }

    private void purchase() {
        meHeader("购买积分");
        body.addView(ui.text("积分用于数字人直播和内容生成，60 积分约可直播 1 小时。", 14, NativeUi.MUTED, false));
        ui.space(body, 14);
        LinearLayout list = ui.column();
        body.addView(list);
        ui.skeleton(list, 2, 72);
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/billing/options?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            list.removeAllViews();
            List<NativePurchaseOption> options = new ArrayList<>();
            JSONArray rows = data instanceof JSONArray ? (JSONArray) data : new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                NativePurchaseOption option = NativePurchaseOption.parse(rows.optJSONObject(i));
                if (option != null) options.add(option);
            }
            if (options.isEmpty()) {
                ui.empty(list, "wallet", "暂时无法购买", failure != null ? failure.display() : "暂无可购买的套餐");
                return;
            }
            int recommended = NativePurchaseOption.recommended(options);
            for (int i = 0; i < options.size(); i++) {
                NativePurchaseOption option = options.get(i);
                LinearLayout card = ui.card(list);
                LinearLayout top = ui.row();
                top.addView(ui.text(option.name, 18, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
                if (i == recommended) top.addView(ui.badge("推荐", NativeUi.SOFT, NativeUi.ACCENT));
                card.addView(top);
                ui.space(card, 6);
                card.addView(ui.text(option.pointsLabel() + " · " + option.hoursLabel() + " · " + option.hourlyPrice(), 13, NativeUi.MUTED, false));
                ui.space(card, 12);
                ui.action(card, "购买 " + option.price(), i == recommended, () -> order(option));
            }
        });
    }

    /** Creates an order and opens its pay link; the balance changes only when the server credits it. */
    private void order(NativePurchaseOption option) {
        JSONObject request = new JSONObject();
        try {
            request.put("workspaceId", workspaceId).put("optionId", option.id);
        } catch (JSONException e) {
            return;
        }
        api.request("POST", "/api/live/billing/orders", request, (data, failure) -> {
            if (isDestroyed()) return;
            String link = failure == null && data instanceof JSONObject ? NativePaymentLink.select((JSONObject) data) : "";
            if (!link.isEmpty()) open(link);
            else snack(failure != null ? failure.display() : "支付链接暂不可用，请稍后重试", false);
        });
    }

    private void usage() {
        meHeader("积分明细");
        LinearLayout list = ui.column();
        body.addView(list);
        ui.skeleton(list, 3, 56);
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/billing/ledger?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            list.removeAllViews();
            List<NativeUsageSummary> groups = NativeUsageSummary.group(data instanceof JSONArray ? (JSONArray) data : new JSONArray());
            if (groups.isEmpty()) {
                ui.empty(list, "wallet", failure != null ? "积分明细暂时无法读取" : "暂无积分记录",
                        failure != null ? failure.display() : "购买积分或开播后，这里会列出每笔变动");
                return;
            }
            LinearLayout card = ui.card(list);
            for (NativeUsageSummary group : groups) {
                LinearLayout row = ui.row();
                row.setPadding(0, ui.d(10), 0, ui.d(10));
                LinearLayout text = ui.column();
                text.addView(ui.text(group.title(), 16, NativeUi.INK, false));
                ui.space(text, 4);
                text.addView(ui.text(group.detail(), 13, NativeUi.MUTED, false));
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(ui.text(group.amount(), 16, group.positive ? NativeUi.ACCENT : NativeUi.INK, true));
                card.addView(row);
            }
        });
    }

    private void callShield() {
        meHeader("来电拦截");
        body.addView(ui.text("直播时拦截来电，避免打断直播。开启需要通讯录权限，并把本应用设为来电筛选应用。", 14, NativeUi.MUTED, false));
        ui.space(body, 14);
        if (!LiveCallShield.isAvailable(this)) {
            body.addView(ui.text("本机暂不支持来电拦截", 16, NativeUi.INK, true));
            return;
        }
        int mode = LiveCallShield.getMode(this);
        LinearLayout card = ui.card(body);
        for (int i = 0; i < SHIELD_MODES.length; i++) {
            int chosen = i;
            ui.entry(card, SHIELD_MODES[i], i == mode ? "当前设置" : null, () -> shieldMode(chosen));
        }
    }

    /** Sets the mode once READ_CONTACTS and the call-screening role are held; asks for what is missing. */
    private void shieldMode(int mode) {
        shieldPending = mode;
        if (mode != LiveCallShield.MODE_OFF && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, REQUEST_CONTACTS);
        } else if (mode != LiveCallShield.MODE_OFF && !LiveCallShield.hasRequiredAccess(this)) {
            startActivityForResult(getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), REQUEST_SCREENING);
        } else {
            LiveCallShield.setMode(this, mode);
            render();
        }
    }

    private void contactsPermissionResult(int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) shieldMode(shieldPending);
        else snack("需要通讯录权限才能拦截来电", false);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == PICK_MEDIA) mediaPicked(result, data);
        if (code != REQUEST_SCREENING) return;
        if (LiveCallShield.hasRequiredAccess(this)) shieldMode(shieldPending);
        else snack("未设为来电筛选应用，来电拦截没有开启", false);
    }

    /** Reads the release manifest off the main thread; a newer version adds a download entry. */
    private void checkUpdate() {
        java.util.function.BooleanSupplier alive = current();
        new Thread(() -> {
            AppUpdate found = null;
            String error;
            try {
                found = AppUpdate.fetch();
                error = null;
            } catch (IllegalArgumentException | IllegalStateException e) {
                error = e.getMessage();
            } catch (Exception e) {
                error = "暂时无法检查更新，请检查网络";
            }
            AppUpdate result = found;
            String message = error;
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (result == null) {
                    snack(message, false);
                } else if (!result.isNewerThan(BuildConfig.VERSION_CODE)) {
                    snack("已是最新版本 " + BuildConfig.VERSION_NAME, true);
                } else {
                    update = result;
                    if (alive.getAsBoolean()) render();
                }
            });
        }, "update-check").start();
    }

    // ---- canvas room: a campaign's canvas editor ----
    /** The open canvas room's editor; null when no room is shown. */
    NativeSceneEditor editor;
    private NativeCanvasSaveSession canvasSave;
    /** The room's save (banner recovery) runnable, copied with the button and name for each save. */
    private CanvasSaveRunnable roomSave;
    /** The editor's back: SessionEditorRunnable. */
    private Runnable roomBack;

    /** Opens a campaign's canvas room as a page on the current tab. */
    void openCampaign(JSONObject campaign) {
        show(() -> canvasRoom(campaign));
    }

    private void canvasRoom(JSONObject campaign) {
        java.util.function.BooleanSupplier alive = current();
        int room = generation;
        body.addView(ui.text("正在打开画布…", 14, 0xFF6F8078, false));
        api.request("GET", "/api/live/scenes/" + NativeApi.enc(campaign.optString("sceneId")) + "?workspaceId="
                + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            body.removeAllViews();
            if (failure != null) {
                body.addView(ui.text(failure.display(), 14, 0xFFE0565B, false));
                body.addView(ui.button("重新打开", false, this::render));
                return;
            }
            openEditor(room, campaign, NativeApi.object(data));
        });
    }

    private void openEditor(int room, JSONObject campaign, JSONObject scene) {
        body.setPadding(0, 0, 0, 0);
        JSONObject layout = NativeSceneModel.parse(scene.opt("canvas"));
        NativeCanvasSaveSession session = new NativeCanvasSaveSession();
        NativeSceneEditor[] editors = new NativeSceneEditor[1];
        NativeCanvasSaveBanner[] banners = new NativeCanvasSaveBanner[1];
        boolean[] exiting = new boolean[1];
        // [0] the server's canvas the edit started from (merge base), [1] the editor snapshot saved last
        String[] saved = {layout.toString(), ""};
        Runnable[] leave = {() -> {
            closeRoom();
            back();
        }};
        Runnable[] stay = {() -> {
            exiting[0] = false;
            session.resumeEditing();
        }};
        LinearLayout bars = ui.column();
        header.addView(bars, new LinearLayout.LayoutParams(-1, -2));
        Consumer<JSONObject> stored = canvas -> {
            try {
                scene.put("canvas", canvas);
            } catch (JSONException ignored) {
            }
        };
        CanvasSaveRunnable recover = new CanvasSaveRunnable(this, editors, room, exiting, session, saved, scene, campaign,
                leave, stay, stored, "", null, layout, null, banners, null, new Runnable[1]);
        banners[0] = new NativeCanvasSaveBanner(ui, bars, recover);
        editors[0] = new NativeSceneEditor(this, ui, body, footer, scene, layout,
                "green_screen".equals(campaign.optString("outputMode")), this, this, () -> { },
                () -> roomBack.run(), () -> snack(campaign.optString("name") + " · " + campaign.optString("status"), true),
                new JSONArray());
        NativeSceneEditor opened = editors[0];
        opened.attachHistoryPersistence(new NativeSceneHistoryStore(this, userId, scene.optString("id")),
                () -> NativeSceneHistoryScope.binding(campaign));
        saved[1] = opened.snapshot();
        opened.attachFooter(footer);
        NativeTemplateMarketSession market = new NativeTemplateMarketSession(this, ui, api, workspaceId, workspaceId, campaign,
                scene, layout, opened, new DialogBooleanSupplier(this, room, scene.optString("id"), opened, null, workspaceId,
                campaign), canvas -> {
                    opened.applyMarketCanvas(canvas);
                    saved[0] = canvas.toString();
                    saved[1] = opened.snapshot();
                });
        footer.addView(ui.button("模板市场", false, market::open));
        NativeTemplateCopyBanner[] copy = new NativeTemplateCopyBanner[1];
        copy[0] = new NativeTemplateCopyBanner(ui, bars, () -> copyStatus(copy[0], campaign, scene, true),
                () -> copyStatus(copy[0], campaign, scene, false));
        copy[0].show(NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id")));
        editor = opened;
        canvasSave = session;
        roomSave = recover;
        roomBack = new SessionEditorRunnable(this, session, exiting, saved, opened, leave, stay);
    }

    /** The copy-adaptation banner's actions: retry the adaptation once, or read its state again. */
    private void copyStatus(NativeTemplateCopyBanner copy, JSONObject campaign, JSONObject scene, boolean retry) {
        java.util.function.BooleanSupplier alive = current();
        String path = "/api/live/scenes/" + NativeApi.enc(scene.optString("id"));
        JSONObject request = null;
        try {
            if (retry) request = NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id"))
                    .retryRequest(workspaceId, scene.optString("id"));
        } catch (JSONException | RuntimeException e) {
            snack(e.getMessage(), false);
            return;
        }
        copy.busy(true);
        api.request(retry ? "POST" : "GET", retry ? path + "/template-copy" : path + "?workspaceId=" + NativeApi.enc(workspaceId),
                request, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            copy.busy(false);
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            JSONObject state = NativeApi.object(data).optJSONObject("templateCopyState");
            try {
                scene.put("templateCopyState", state);
            } catch (JSONException ignored) {
            }
            copy.show(NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id")));
        });
    }

    /** Whether a dialog or request opened from the canvas room still belongs to the room shown now. */
    static boolean $r8$lambda$UJ3pxXbsBat_286vbEFHSQ_oHSw(MainActivity a, int index, String key, NativeSceneEditor editor,
            AlertDialog dialog, String name, JSONObject json) {
        return index == a.generation && a.editor == editor && name.equals(a.workspaceId)
                && key.equals(json.optString("sceneId")) && (dialog == null || dialog.isShowing());
    }

    /** Ends the open room: camera and save fence stop, the footer goes back to the shell. */
    private void closeRoom() {
        if (editor == null) return;
        editor.destroyCamera();
        canvasSave.close();
        editor = null;
        roomSave = null;
        roomBack = null;
        ViewGroup frame = (ViewGroup) scroll.getParent();
        if (footer.getParent() != frame) {
            ((ViewGroup) footer.getParent()).removeView(footer);
            frame.addView(footer, frame.indexOfChild(scroll) + 1, new LinearLayout.LayoutParams(-1, -2));
        }
        footer.setVisibility(View.VISIBLE);
    }

    /** The editor's save button. */
    @Override
    public void run(TextView button, String title, JSONObject layout) {
        CanvasSaveRunnable s = roomSave;
        if (s == null) return;
        new CanvasSaveRunnable(this, s.editors, s.index, s.flags, s.session, s.names, s.draft, s.config, s.stopActions,
                s.cancelActions, s.callback, title, s.labels, layout, s.doneFlags, s.banners, button, s.finishActions).run();
    }

    /**
     * Saves the room's canvas with the canvas it started from as the expected one; after a failed or
     * stale save it first reads the server's canvas and merges it with the edit. flags[0]: leave
     * the room once saved; names: see openEditor; draft: the scene; stopActions[0]: leave;
     * cancelActions[0]: stay; callback: the saved canvas; statusView: the save button.
     */
    @SuppressWarnings("unchecked")
    static void $r8$lambda$CCtjfvSTYkJAm6n_Zcv1uTW8rHw(MainActivity a, NativeSceneEditor[] editors, int index, boolean[] flags,
            NativeCanvasSaveSession session, String[] names, JSONObject draft, JSONObject config, Runnable[] stopActions,
            Runnable[] cancelActions, Consumer callback, String title, String[] labels, JSONObject payload, boolean[] doneFlags,
            NativeCanvasSaveBanner[] banners, TextView statusView, Runnable[] finishActions) {
        NativeSceneEditor editor = editors[0];
        if (editor == null || index != a.generation || !session.active()) return;
        String path = "/api/live/scenes/" + NativeApi.enc(draft.optString("id"));
        Runnable again = () -> $r8$lambda$CCtjfvSTYkJAm6n_Zcv1uTW8rHw(a, editors, index, flags, session, names, draft, config,
                stopActions, cancelActions, callback, title, labels, payload, doneFlags, banners, statusView, finishActions);
        if (session.needsRecovery()) {
            int token = session.beginRecovery();
            if (token == 0) return;
            banners[0].busy();
            a.api.request("GET", path + "?workspaceId=" + NativeApi.enc(a.workspaceId), null, (data, failure) -> {
                String problem = failure == null ? null : failure.display();
                JSONObject merged = null;
                if (failure == null) {
                    try {
                        JSONObject remote = NativeSceneModel.parse(NativeApi.object(data).opt("canvas"));
                        merged = NativeSceneCanvasMerge.merge(new JSONObject(names[0]), payload, remote);
                        names[0] = remote.toString();
                    } catch (JSONException | IllegalArgumentException e) {
                        problem = e.getMessage();
                    }
                }
                boolean resolved = merged != null && session.active() && editor.replaceServerCanvas(merged);
                if (!session.completeRecovery(token, resolved)) return;
                if (resolved) {
                    again.run();
                } else {
                    flags[0] = false;
                    banners[0].show(problem, failure == null);
                }
            });
            return;
        }
        int token = session.beginSave();
        if (token == 0) {
            flags[0] = false;
            return;
        }
        String snapshot = editor.snapshot();
        JSONObject request;
        JSONObject canvas;
        try {
            canvas = new JSONObject(payload.toString());
            request = NativeApi.obj("workspaceId", a.workspaceId, "name", title.isEmpty() ? editor.sceneName() : title,
                    "canvas", canvas, "expectedCanvas", new JSONObject(names[0]));
        } catch (JSONException e) {
            session.completeSave(token);
            return;
        }
        if (statusView != null) statusView.setEnabled(false);
        a.api.request("PATCH", path, request, (data, failure) -> {
            if (statusView != null) statusView.setEnabled(true);
            if (!session.completeSave(token)) return;
            if (failure != null) {
                session.requireRecovery();
                flags[0] = false;
                banners[0].show(failure.display(), failure.status == 409);
                return;
            }
            names[0] = canvas.toString();
            names[1] = snapshot;
            banners[0].clear();
            callback.accept(canvas);
            a.snack("画布已保存", true);
            if (flags[0]) stopActions[0].run();
        });
    }

    /** The editor's back: leaves at once without unsaved changes, else asks to save, discard or stay. */
    static void $r8$lambda$Zc7IU2otQdK9MvjOK7cJBTOPrvA(MainActivity a, NativeCanvasSaveSession session, boolean[] flags,
            String[] names, NativeSceneEditor editor, Runnable[] stopActions, Runnable[] cancelActions) {
        if (a.editor != editor || flags[0]) return;
        if (editor.snapshot().equals(names[1])) {
            stopActions[0].run();
            return;
        }
        flags[0] = true;
        session.pauseForExit();
        new AlertDialog.Builder(a).setTitle("画布还没有保存").setMessage("离开前要保存这次修改吗？")
                .setPositiveButton("保存并离开", (d, w) -> {
                    session.resumeEditing();
                    a.roomSave.run();
                })
                .setNegativeButton("不保存", (d, w) -> stopActions[0].run())
                .setNeutralButton("继续编辑", (d, w) -> cancelActions[0].run())
                .setOnCancelListener(d -> cancelActions[0].run())
                .show();
    }

    // ---- canvas assets (issue 9): media, presenter, product images, stickers, backdrops, commerce templates ----
    private static final int PICK_MEDIA = 909;
    /** Where a picked file goes: {slot, callback, editor} of the chooseMedia call that opened the system picker. */
    private Object[] pickedMedia;
    NativeCanvasAvatarPicker avatarPicker;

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
            pickedMedia = new Object[] {slot, callback, editor};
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

    /** The system picker's answer to chooseMedia: the file is uploaded and kept as a workspace asset. */
    private void mediaPicked(int resultCode, Intent data) {
        Object[] picked = pickedMedia;
        pickedMedia = null;
        // A file picked for a room that is no longer shown is dropped.
        if (picked == null || picked[2] != editor || resultCode != RESULT_OK || data == null || data.getData() == null) return;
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
        String ratio = editor == null ? "9:16" : editor.aspectRatio();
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
        JSONObject campaign = roomSave.config;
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
        JSONObject campaign = roomSave.config;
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
        NativeProductStickerDialog.show(this, ui, NativeProductStickerDialog.client(api, this::backdropDialog), workspaceId, roomSave.config, current(),
                done -> chooseMedia("image", asset -> done.accept(asset.optString("url"))), room::previewProductSticker, room::addProductSticker);
    }

    private void backdropDialog(JSONObject sticker) {
        NativeSceneEditor room = editor;
        NativeProductBackdropDialog.show(this, ui, NativeProductStickerDialog.client(api, null), workspaceId, roomSave.config, sticker,
                room.aspectRatio(), current(), room::previewProductBackdrop, room::addProductBackdrop);
    }

    @Override
    public void commerceTemplate() {
        NativeSceneEditor room = editor;
        JSONObject layout = NativeSceneSnapshot.decode(room.snapshot()).canvas;
        String productId = NativeApi.array(NativeApi.object(layout.opt("template")).opt("productIds")).optString(0);
        NativeCommerceTemplateDialog.show(this, ui, layout, new JSONObject(), room.aspectRatio(), current(), room::previewCommerceTemplate,
                color -> room.automaticProductColor(productId, color), room::applyCommerceTemplate, this::stickerDialog);
    }
}
