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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's hub: a shell of header, scrolling page body, footer and bottom tab bar. Every page is a
 * Runnable that fills header, body and footer; each tab keeps its own page, back stack and scroll
 * position in a NativeTabHistory.
 */
public final class MainActivity extends Activity {
    private static final String[] TAB_IDS = {"home", "templates"};
    private static final String[] TAB_LABELS = {"首页", "模板"};
    private static final int[] TAB_ICONS = {0, 4};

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
        if ("templates".equals(id)) return this::templates;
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
        footer.setVisibility(View.VISIBLE);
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

    // ---- Templates: the 模板 tab, using a template, creating a campaign, applying a template, AI replacement ----

    /** Output kinds of the create form and their labels. */
    private static final String[] OUTPUT_KINDS = {"douyin", "channels", "companion"};
    private static final String[] OUTPUT_LABELS = {"抖音", "视频号", "直播伴侣"};
    /** The template the templates tab locates at its next drawing ("" for none). */
    String locatedTemplate = "";
    /** The campaign that a chosen template is applied to; null while a template makes a new campaign. */
    JSONObject applyTarget;
    /** The open create form's state. */
    CampaignSetupDraft setup;
    /** Keeps one idempotency key for a template create while its request stays the same. */
    final DraftRequest templateRequest = new DraftRequest();

    /** Opens the templates tab at this template (the home's template entry). */
    void openTemplates(String templateId) {
        openTab("templates");
        locatedTemplate = templateId == null ? "" : templateId;
        history.clear();
        page = this::templates;
        render();
    }

    /** A page header: the title on the doodle pattern, with an optional action at the end. */
    private void pageHeader(String title, View action) {
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackground(new NativeDoodle());
        bar.setPadding(ui.d(20), ui.d(18), ui.d(16), ui.d(14));
        bar.addView(ui.text(title, 22, 0xFF1F2D27, true), new LinearLayout.LayoutParams(0, -2, 1));
        if (action != null) bar.addView(action);
        header.addView(bar, new LinearLayout.LayoutParams(-1, -2));
    }

    private void templates() {
        JSONObject target = applyTarget;
        TextView action = account == null ? null : target == null ? ui.button("应用到已有直播", false, this::pickCampaign)
                : ui.button("取消", false, () -> {
                    applyTarget = null;
                    render();
                });
        if (action != null) action.setTextSize(13);
        pageHeader(target == null ? "模板" : "为「" + target.optString("name") + "」选模板", action);
        String located = locatedTemplate;
        locatedTemplate = "";
        NativeTemplateGalleryView.render(this, ui, body, workspaceId, located, current(),
                target == null ? this::useTemplate : (entry, release) -> applyTemplate(target, entry, release));
    }

    /** The gallery's use: a guest signs in first; else the use dialog (direct or AI mode). */
    private void useTemplate(JSONObject entry, Runnable release) {
        if (account == null) {
            release.run();
            login(null);
            return;
        }
        NativeTemplateUseDialog.show(this, ui, NativeProductStickerDialog.client(api, null), workspaceId, entry, current(),
                new JsonConsumer(this, entry, workspaceId, generation, release, (Consumer<JSONObject>) this::openCampaign), release);
    }

    /**
     * The use dialog's choice for a template: direct goes to the create form with the template; AI
     * creates the campaign at once and opens its AI replacement page, which ends in finished.
     */
    static void $r8$lambda$E6aiDnssrjqD1UoQokw6wNsQI1M(MainActivity activity, JSONObject entry, String workspace, int index,
            Runnable release, Consumer finished, JSONObject choice) {
        release.run();
        if (choice == null || index != activity.generation || !workspace.equals(activity.workspaceId)) return;
        if (!"ai".equals(choice.optString("mode"))) {
            activity.createCampaign(entry);
            return;
        }
        try {
            activity.postCampaign(NativeTemplateDraftRequest.create(entry, workspace, "9:16"), null,
                    campaign -> activity.show(() -> activity.aiReplacement(campaign, choice, finished)));
        } catch (JSONException | RuntimeException e) {
            activity.snack(e.getMessage(), false);
        }
    }

    /** The create form for a new campaign. */
    void createCampaign() {
        createCampaign(null);
    }

    /** The create form, from a template when one is given. */
    private void createCampaign(JSONObject template) {
        if (account == null) {
            login(() -> createCampaign(template));
            return;
        }
        setup = new CampaignSetupDraft();
        setup.templateEntry = template;
        templateRequest.reset();
        show(this::campaignForm);
    }

    private void campaignForm() {
        CampaignSetupDraft draft = setup;
        pageHeader(draft.templateEntry == null ? "新建直播间" : "用模板新建直播间", null);
        body.addView(new StudioArtwork(this), new LinearLayout.LayoutParams(-1, ui.d(200)));
        ui.space(body, 16);
        EditText name = ui.field(body, "直播间名称", draft.name, false);
        name.setHint(draft.templateEntry == null ? "例如：周末新品专场" : draft.templateEntry.optString("name"));
        ui.space(body, 14);
        body.addView(ui.text("开播平台", 13, 0xFF6F8078, false));
        Spinner platform = new Spinner(this);
        platform.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, OUTPUT_LABELS));
        platform.setSelection(Math.max(0, Arrays.asList(OUTPUT_KINDS).indexOf(draft.outputKind)));
        body.addView(platform, new LinearLayout.LayoutParams(-1, ui.d(50)));
        JSONObject[] product = {draft.product};
        String[] problem = {""};
        Function<String, Object> request = new StringFunction(this, name, platform, null, draft.templateEntry, null, product,
                workspaceId, OUTPUT_KINDS, templateRequest, problem);
        // A workspace with one product suggests it: its name then stands for a blank campaign name.
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
            JSONObject catalog = NativeApi.object(data);
            JSONArray items = catalog.optJSONArray("items");
            if (!alive.getAsBoolean() || failure != null || items == null || items.length() != 1 || draft.templateEntry != null) return;
            try {
                draft.product = product[0] = CampaignReference.suggested(
                        new JSONObject().put("productIds", new JSONArray().put(items.getJSONObject(0).optString("id"))), catalog);
            } catch (JSONException ignored) {
                return;
            }
            if (product[0] != null) name.setHint(product[0].optString("name"));
        });
        TextView[] submit = new TextView[1];
        submit[0] = ui.button("创建直播间", true, () -> {
            Object built = request.apply("create-campaign");
            if (!(built instanceof JSONObject)) {
                snack(problem[0], false);
                return;
            }
            postCampaign((JSONObject) built, submit[0], campaign -> {
                snack("直播间已创建", true);
                back();
                openCampaign(campaign);
            });
        });
        footer.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(12));
        footer.addView(submit[0]);
    }

    /**
     * The create form's request: the draft takes the form's values; a template's request comes from
     * NativeTemplateDraftRequest. Its idempotency key stays the same while the request does, so a
     * repeated create makes one campaign. Returns null with the problem in hints[0].
     */
    static JSONObject $r8$lambda$qN6mi5Njrs98Z_cP1E9Dg3YqCfY(MainActivity activity, EditText nameField, Spinner spinner,
            Switch toggle, JSONObject template, EditText priceField, JSONObject[] product, String workspace, String[] kinds,
            DraftRequest request, String[] hints, String salt) {
        CampaignSetupDraft draft = activity.setup;
        draft.name = nameField.getText().toString();
        draft.outputKind = kinds[spinner.getSelectedItemPosition()];
        draft.product = product[0];
        try {
            if (template != null) {
                JSONObject body = NativeTemplateDraftRequest.create(template, workspace, "9:16").put("outputKind", draft.outputKind);
                if (!draft.resolvedName().isEmpty()) body.put("name", draft.resolvedName());
                body.remove("idempotencyKey");
                return body.put("idempotencyKey", "template-draft:" + request.id(salt, body.toString()));
            }
            if (draft.resolvedName().isEmpty()) {
                hints[0] = "请填写直播间名称";
                return null;
            }
            return new JSONObject().put("workspaceId", workspace).put("name", draft.resolvedName())
                    .put("outputKind", draft.outputKind).put("platform", draft.outputKind)
                    .put("productIds", draft.product == null ? new JSONArray() : new JSONArray().put(draft.product.optString("id")))
                    .put("idempotencyKey", draft.requestId());
        } catch (JSONException | RuntimeException e) {
            hints[0] = e.getMessage();
            return null;
        }
    }

    /** Creates the campaign; then goes on with what the stand-in answered. */
    private void postCampaign(JSONObject request, TextView button, Consumer<JSONObject> then) {
        java.util.function.BooleanSupplier alive = current();
        if (button != null) button.setEnabled(false);
        api.request("POST", "/api/live/campaigns", request, (data, failure) -> {
            if (button != null) button.setEnabled(true);
            if (!alive.getAsBoolean()) return;
            if (failure != null) snack(failure.display(), false);
            else then.accept(NativeApi.object(data));
        });
    }

    /** The campaigns a template can be applied to; the chosen one becomes the templates tab's target. */
    private void pickCampaign() {
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/campaigns?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            NativeTemplateCampaignPicker.show(this, ui, api, account.optJSONObject("workspace"), NativeApi.array(data),
                    new JSONArray(), true, alive, campaign -> {
                        applyTarget = campaign;
                        render();
                    });
        });
    }

    /** Puts the template on the campaign's scene canvas, then opens the campaign. */
    private void applyTemplate(JSONObject campaign, JSONObject entry, Runnable release) {
        String scene = "/api/live/scenes/" + NativeApi.enc(campaign.optString("sceneId"));
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", scene + "?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            JSONObject request;
            try {
                if (failure != null) throw new IllegalStateException(failure.display());
                JSONObject sceneData = NativeApi.object(data);
                JSONObject canvas = NativeSceneModel.parse(sceneData.opt("canvas"));
                NativeCommerceTemplate.apply(canvas, NativeTemplateCatalog.configure(canvas.optJSONObject("template"),
                        entry.optString("id"), NativeTemplateMarketBinding.hasAvatar(canvas)), sceneData.optString("aspectRatio", "9:16"));
                request = new JSONObject().put("workspaceId", workspaceId).put("campaignId", campaign.optString("id"))
                        .put("avatarId", campaign.optString("avatarId")).put("canvas", canvas);
            } catch (JSONException | RuntimeException e) {
                release.run();
                if (alive.getAsBoolean()) snack(e.getMessage(), false);
                return;
            }
            api.request("POST", scene + "/template", request, (result, error) -> {
                release.run();
                if (!alive.getAsBoolean()) return;
                if (error != null) {
                    snack(error.display(), false);
                    return;
                }
                applyTarget = null;
                snack("已应用「" + entry.optString("name") + "」", true);
                enterCampaign(NativeApi.object(result).optJSONObject("campaign"));
            });
        });
    }

    /** Opens an existing campaign: a pending AI replacement resumes first; a finished one is read back before the canvas. */
    private void enterCampaign(JSONObject campaign) {
        if (NativeTemplateAiReplacementSession.hasPending(this, workspaceId, campaign.optString("id"))) {
            show(() -> aiReplacement(campaign, null, this::openCampaign));
        } else {
            NativeTemplateAiReplacementSession.refreshBeforeCanvas(this, NativeProductStickerDialog.client(api, null),
                    workspaceId, campaign, current(), () -> openCampaign(campaign));
        }
    }

    /** The AI replacement page of a campaign made from a template (selection null resumes a saved one). */
    private void aiReplacement(JSONObject campaign, JSONObject selection, Consumer<JSONObject> finished) {
        pageHeader("AI 替换商品", null);
        NativeTemplateAiReplacementSession.render(this, ui, body, footer, NativeProductStickerDialog.client(api, null),
                workspaceId, workspaceId, campaign, selection, current(), finished);
    }

    /** TEMP: the canvas room (issue 8) opens a campaign. */
    void openCampaign(JSONObject campaign) { }
}
