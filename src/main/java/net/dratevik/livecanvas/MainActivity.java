package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.Intent;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's hub: a shell of header, scrolling page body, footer and bottom tab bar. Every page is a
 * Runnable that fills header, body and footer; each tab keeps its own page, back stack and scroll
 * position in a NativeTabHistory.
 */
public final class MainActivity extends Activity {
    private static final String[] TAB_IDS = {"home", "campaigns"};
    private static final String[] TAB_LABELS = {"首页", "直播间"};
    private static final int[] TAB_ICONS = {0, 2};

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
            tabHistory.remember(destination.tab, destination.page, destination.history, destination.scrollY);
            page = null;
            openTab(destination.tab);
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
            int y = snapshot.scrollY, token = generation;
            // Scrolled as the restored page is laid out (and grows with what it loads) until y is reached: before
            // that the ScrollView clamps y to the page's height.
            View.OnLayoutChangeListener[] restore = new View.OnLayoutChangeListener[1];
            restore[0] = (v, l, t, r, b, ol, ot, or, ob) -> {
                if (token == generation) scroll.scrollTo(0, y);
                if (token != generation || scroll.getScrollY() == y) body.removeOnLayoutChangeListener(restore[0]);
            };
            body.addOnLayoutChangeListener(restore[0]);
        }
    }

    private Runnable tabPage(String id) {
        if ("campaigns".equals(id)) return this::campaigns;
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
                    () -> login(this::createCampaign), null, this::render, null, null, null, null,
                    null, null, null, current(), true);
            home.guestLogin(() -> login(null));
        } else {
            homeSignedIn();
        }
    }

    // ---- Signed-in home and campaigns tab ----

    String campaignFilter = "all";
    String campaignSearch = "";

    private void homeSignedIn() {
        java.util.function.BooleanSupplier alive = current();
        NativeHomeView home = new NativeHomeView(this, ui, api, workspaceId, header, body, "", this::finish,
                this::createCampaign, () -> openTab("campaigns"), this::render, null, this::openVoices, null, this::help,
                this::openCampaign, this::openCampaign, (campaign, sessionId) -> openCampaign(campaign), alive, false);
        home.templateMarket(() -> openTemplates(null), this::openTemplates);
        list("/api/live/activity", alive, home::activity, home::activityFailed);
        list("/api/live/campaigns", alive, home::campaigns, home::campaignsFailed);
        list("/api/live/avatars", alive, home::avatars, home::avatarsFailed);
    }

    /** GETs a workspace list for the page drawn now; a failure hands the page a retry that loads it again. */
    private void list(String path, java.util.function.BooleanSupplier alive, java.util.function.Consumer<JSONArray> loaded,
            java.util.function.Consumer<Runnable> failed) {
        api.request("GET", path + "?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure == null) loaded.accept(NativeApi.array(data));
            else failed.accept(() -> list(path, alive, loaded, failed));
        });
    }

    /** The launch steps, as the guest home shows them. */
    private void help() {
        show(() -> {
            header.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(12));
            header.addView(ui.text("开播步骤", 20, 0xFF1F2D27, true));
            new NativeLaunchSteps(this, ui, body);
        });
    }

    private void campaigns() {
        NativeCampaignsView view = new NativeCampaignsView(this, ui, body);
        if (account == null) {
            body.addView(ui.button("登录后管理直播间", true, () -> login(null)));
            return;
        }
        java.util.function.BooleanSupplier alive = current();
        JSONArray[] data = {null, new JSONArray()};
        boolean[] known = {false};
        Runnable[] draw = new Runnable[1];
        EditText search = ui.search(body, "搜索直播间", campaignSearch, () -> draw[0].run());
        ui.space(body, 12);
        LinearLayout chips = ui.row();
        String[] filters = {"all", "live", "waiting", "archived"};
        String[] labels = {"全部", "直播中", "待开播", "已归档"};
        TextView[] chip = new TextView[filters.length];
        for (int i = 0; i < filters.length; i++) {
            String filter = filters[i];
            chip[i] = ui.filter(labels[i], filter.equals(campaignFilter), () -> {
                campaignFilter = filter;
                for (int j = 0; j < filters.length; j++) ui.selectFilter(chip[j], filters[j].equals(filter));
                draw[0].run();
            });
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-2, -2);
            gap.rightMargin = ui.d(8);
            chips.addView(chip[i], gap);
        }
        body.addView(chips);
        LinearLayout list = ui.column();
        body.addView(list, new LinearLayout.LayoutParams(-1, -2));
        view.attachFooter(body);
        ui.skeleton(list, 3, 56);
        draw[0] = () -> {
            if (data[0] == null) return;
            list.removeAllViews();
            campaignSearch = search.getText().toString();
            int count = 0;
            for (JSONObject campaign : NativeCampaignList.ordered(data[0], data[1])) {
                JSONObject activity = NativeCampaignList.activity(data[1], campaign.optString("id"));
                if (!NativeCampaignList.matches(campaign, activity, known[0], campaignFilter, campaignSearch)) continue;
                count++;
                ui.entry(list, campaign.optString("name"), NativeCampaignList.label(activity, known[0]) + " · "
                        + NativeDisplay.time(campaign.optString("updatedAt", campaign.optString("createdAt"))), () -> openCampaign(campaign));
            }
            if (count == 0) {
                ui.empty(list, "broadcast", data[0].length() == 0 ? "还没有直播间" : "没有符合条件的直播间",
                        data[0].length() == 0 ? "在首页创建一场直播" : "换个筛选或搜索词试试");
            }
            view.rendered(count, campaignFilter, campaignSearch);
        };
        list("/api/live/activity", alive, items -> {
            data[1] = items;
            known[0] = true;
            draw[0].run();
        }, retry -> draw[0].run());
        list("/api/live/campaigns", alive, items -> {
            data[0] = items;
            draw[0].run();
        }, retry -> {
            list.removeAllViews();
            list.addView(ui.text("直播间暂时没同步成功", 13, 0xFF6F8078, false));
            ui.action(list, "重新加载", false, retry);
        });
    }

    // TEMP: stand-ins for pages of later issues (templates tab, campaign creation, canvas room, voices); drop on merge.
    void openTemplates(String templateId) { }
    void createCampaign() { }
    void openCampaign(JSONObject campaign) { }
    void openVoices() { }
}
