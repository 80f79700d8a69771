/*
 * Runs the whole app in one activity. A fixed shell of header, scrolling body, footer and
 * five-button tab bar is built once, and each page is a Runnable that render runs again after
 * clearing the shell. Navigation state is page, the history stack and the per-tab
 * NativeTabHistory: show pushes, back pops and openTab swaps whole stacks. Asynchronous replies
 * are checked against generation through current(), or against the open editor, so a reply for a
 * page already replaced is dropped. A campaign's canvas room holds editor, roomCampaign, its save
 * session and launch state until closeRoom, which every render runs first. Static helpers take the
 * activity and shared single-cell arrays so separate Runnable and supplier classes can call back
 * into it.
 */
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's hub: a shell of header, scrolling page body, footer and bottom tab bar. Every page is a
 * Runnable that fills header, body and footer; each tab keeps its own page, back stack and scroll
 * position in a NativeTabHistory.
 */
public final class MainActivity extends Activity implements NativeSceneEditor.Save, NativeSceneEditor.AssetActions {
    /**
     * The three tab arrays are parallel by index. TAB_IDS[0] is the home tab that back, sign-in
     * and sign-out fall back to.
     */
    private static final String[] TAB_IDS = {"home", "campaigns", "products", "templates", "me"};
    private static final String[] TAB_LABELS = {"首页", "直播间", "商品", "模板", "我的"};
    /**
     * Icon numbers are passed to NavIcon as given and do not follow the tab order: index 1
     * (campaigns) draws icon 2, index 4 (me) draws icon 3.
     */
    private static final int[] TAB_ICONS = {0, 2, 1, 4, 3};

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
    /**
     * The id of the tab shown; openTab sets it before restoring that tab's stack, so it always
     * names the tab whose stack is in history.
     */
    String tab = TAB_IDS[0];
    /**
     * The page shown now. signedIn, signOut and aiReplacement set it to null just before moving
     * on, so openTab and show neither remember nor push the page being left.
     */
    Runnable page;
    /**
     * The current tab's back stack, newest on top. openTab replaces this object with the restored
     * tab's stack, so a reference held across a tab change points at the old tab's stack.
     */
    ArrayDeque<Runnable> history = new ArrayDeque<>();
    final NativeTabHistory<Runnable> tabHistory = new NativeTabHistory<>();
    /**
     * Holds where a guest was, and what they asked for, when login began; signedIn takes it and
     * tab taps or back out of the login page clear it.
     */
    final NativeLoginContinuation<Runnable> continuation = new NativeLoginContinuation<>();
    /** The signed-in session ({user, session, workspace}); null for a guest. */
    JSONObject account;
    String userId = "";
    String workspaceId = "";
    /**
     * Set while the login page is drawn and reset by every render, so back asks the login page to
     * step back only while that page is actually shown.
     */
    NativeLoginPage loginPage;
    /**
     * The login page's step, kept across renders so redrawing the page (for example by pull to
     * refresh) reopens the same step; login resets it.
     */
    String loginPhase = "methods";
    /**
     * Filled by tabButton during onCreate, so openTab can recolour every tab; openTab must not run
     * before the tab bar is built.
     */
    private final NavIcon[] navIcons = new NavIcon[TAB_IDS.length];
    private final TextView[] navLabels = new TextView[TAB_IDS.length];

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new NativeUi(this);
        api = new NativeApi(this);
        // Template screens show their own message when the bundled catalog can't be read.
        try { NativeTemplateCatalog.initialize(this); }
        catch (java.io.IOException | JSONException error) { android.util.Log.e("TemplateMarket", "Catalog unavailable", error); }
        // The shell is built once here; pages only refill header, body and footer, so these views
        // live as long as the activity.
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
        // The scroll view takes all spare height (height 0, weight 1), which keeps the footer and
        // tab bar pinned at the bottom.
        frame.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        footer = ui.column();
        frame.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        tabs = ui.row();
        tabs.setBackgroundColor(0xFFFFFFFF);
        tabs.setElevation(ui.d(8));
        // Each tab button gets an equal share of the width through weight 1, at a fixed 60dp
        // height.
        for (int i = 0; i < TAB_IDS.length; i++) tabs.addView(tabButton(i), new LinearLayout.LayoutParams(0, ui.d(60), 1));
        frame.addView(tabs, new LinearLayout.LayoutParams(-1, -2));
        shell.addView(frame, new FrameLayout.LayoutParams(-1, -1));
        setContentView(shell);
        // Pull to refresh calls render, which runs the current page again; the empty Runnable is
        // passed for the other hook, and no reference to the instance is kept.
        new NativePullRefresh(this, ui, shell, scroll, body, () -> { }, this::render);
        splash = NativeSplashScreen.show(this);
        // From API 33 back arrives through the dispatcher; onBackPressed covers older versions,
        // and both call back().
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        // The receiver is registered as not exported, so only broadcasts from inside the app reach
        // voiceState; onDestroy unregisters it.
        androidx.core.content.ContextCompat.registerReceiver(this, voiceState,
                new android.content.IntentFilter(VoiceLivePlaybackService.ACTION_STATE_CHANGED), androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
        // The launching intent may already carry a login reply, which is handled before the
        // account load below.
        handleWeChat(getIntent());
        // The first page is drawn only after the session request answers, so home starts with
        // account already known; the splash is told ready on a message posted to the body, after
        // the first page's views are added.
        loadAccount(() -> {
            openTab(TAB_IDS[0]);
            body.post(splash::ready);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, whose extras handleWeChat then
        // consumes.
        setIntent(intent);
        handleWeChat(intent);
    }

    /** Reads who is signed in; a guest (or an expired session) gets no account. */
    void loadAccount(Runnable then) {
        // A session counts only when both user and workspace are present; any other reply,
        // including a failed request, leaves the activity as a guest with empty ids.
        api.request("GET", "/api/auth/get-session", null, (data, failure) -> {
            // A reply after destroy is dropped, and then is not run either.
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
                // An expired session is not announced, since being a guest is a normal result;
                // other failures show their message, and then runs in every case.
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
        // The extras are removed right after reading, so the same intent cannot trigger the same
        // login, link or message twice.
        intent.removeExtra("wechat_login_error");
        intent.removeExtra("wechat_login_success");
        intent.removeExtra("wechat_link_success");
        if (error != null) snack(error, false);
        // signedIn ignores its argument; it reloads the session itself and then follows the saved
        // continuation.
        if (login) signedIn(null);
        // Linking keeps the user on the current page: the account is reloaded, then a confirmation
        // shows and the page is redrawn with the new account.
        if (link) loadAccount(() -> {
            snack("微信已绑定", true);
            render();
        });
    }

    void snack(String message, boolean success) {
        ui.snack(shell, message, success);
    }

    /** A message of a flow started from the voice sheet, a full-screen dialog that hides the snack: a toast shows over it. */
    private void sheetMessage(String message, boolean success) {
        // Failures stay on screen longer (LENGTH_LONG) than successes (LENGTH_SHORT).
        Toast.makeText(this, message, success ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /** Opens the login page; after signing in the user goes on to where they were, then to action. */
    void login(Runnable action) {
        // The current tab, page, stack and scroll offset are saved before show pushes the login
        // page, so signedIn can put them back exactly as they were.
        continuation.begin(tab, page, history, scroll.getScrollY(), action);
        loginPhase = "methods";
        show(this::loginPage);
    }

    private void loginPage() {
        body.setPadding(ui.d(24), ui.d(8), ui.d(24), ui.d(28));
        // The mode callback stores the login page's step in loginPhase so the next render opens at
        // the same step; a successful sign-in calls signedIn.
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
        // alive is taken when the page draws, so a sign-up reply that arrives after the user left
        // the page touches nothing.
        java.util.function.BooleanSupplier alive = current();
        TextView[] submit = new TextView[1];
        submit[0] = form.primary(body, "注册并登录", () -> {
            String mail = email.getText().toString().trim();
            if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 8) {
                snack("请填写有效邮箱和至少 8 位密码", false);
                return;
            }
            JSONObject request = NativeApi.obj("name", name.getText().toString().trim(), "email", mail, "password",
                    password.getText().toString());
            // The button stays disabled while the request is out, so a second tap cannot send a
            // second sign-up; it is re-enabled only if the page is still current.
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
        // The transition is opened before the session reload and closed once the new session is
        // read; signOut brackets its change the same way.
        VoiceLivePlaybackService.beginAccountTransition();
        loadAccount(() -> {
            VoiceLivePlaybackService.endAccountTransition();
            // Every tab's remembered stack belongs to the previous session, so all are dropped
            // before any page is shown.
            tabHistory.clear();
            NativeLoginContinuation.Destination<Runnable> destination = continuation.take();
            if (destination == null || destination.page == null) {
                // page is nulled before openTab so the login page itself is not remembered into
                // the tab history.
                page = null;
                openTab(TAB_IDS[0]);
                return;
            }
            // The saved stack is written back into tabHistory, so openTab restores it with its
            // scroll position; the requested action then runs on top of the restored page.
            tabHistory.remember(destination.tab, destination.page, destination.history, destination.scrollY);
            page = null;
            openTab(destination.tab);
            if (destination.action != null) destination.action.run();
        });
    }

    void signOut() {
        VoiceLivePlaybackService.beginAccountTransition();
        // The callback ignores the reply, so the local session, ids and stacks are cleared even
        // when the server's sign-out fails.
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
        // The camera pauses before super.onPause and resumes after super.onResume, following the
        // lifecycle order on each side.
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
        // The result is handed with its code to the editor and to the live canvas; only the
        // contacts code is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (editor != null) editor.onCameraPermissionResult(requestCode, grantResults);
        if (liveCanvas != null) liveCanvas.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CONTACTS) contactsPermissionResult(grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The live canvas follows the activity's visibility: it starts in onStart and stops in
        // onStop.
        if (liveCanvas != null) liveCanvas.start();
    }

    @Override
    protected void onStop() {
        if (liveCanvas != null) liveCanvas.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // closeRoom runs before super.onDestroy, so camera, live canvas and save session are ended
        // while the activity is still whole.
        unregisterReceiver(voiceState);
        closeRoom();
        if (splash != null) splash.dispose();
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Kept for versions before API 33, where the dispatcher callback from onCreate is not
        // registered.
        back();
    }

    /** Back walks the tab's stack, then returns to the home tab, then leaves. */
    void back() {
        // While a room is open, back belongs to it: in live mode the live canvas handles it,
        // otherwise the editor's back may ask about unsaved changes.
        if (editor != null) {
            if (liveCanvas != null && editor.isLiveMode()) liveCanvas.onBack();
            else roomBack.run();
            return;
        }
        if (loginPage != null) {
            // true means the login page stepped back inside itself, and nothing else happens.
            if (loginPage.returnToMethods()) return;
            // Leaving the login page without signing in drops where it would have continued to.
            continuation.clear();
        }
        // Popping a page passes -1 as the motion direction, against 1 for show and 0 for a plain
        // redraw.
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
        navLabels[index] = ui.text(TAB_LABELS[index], 11, NativeUi.MUTED, false);
        navLabels[index].setGravity(Gravity.CENTER);
        item.addView(navLabels[index]);
        item.setContentDescription(TAB_LABELS[index]);
        item.setOnClickListener(v -> {
            // Leaving the login page by a tab drops where it would have continued to, as back does.
            continuation.clear();
            // A tab tap on the tab already shown still runs openTab, which remembers and restores
            // that tab, redrawing it at its saved scroll.
            openTab(TAB_IDS[index]);
        });
        return item;
    }

    /** Keeps the current tab's page stack and shows the other tab's, or its first page. */
    void openTab(String id) {
        // The outgoing tab is remembered only while a page shows; callers that clear page first
        // avoid storing a stale page.
        if (page != null) tabHistory.remember(tab, page, history, scroll.getScrollY());
        tab = id;
        for (int i = 0; i < TAB_IDS.length; i++) {
            boolean selected = TAB_IDS[i].equals(id);
            navIcons[i].setSelected(selected);
            navIcons[i].setTint(selected ? NativeUi.ACCENT : NativeUi.MUTED);
            navLabels[i].setTextColor(selected ? NativeUi.ACCENT : NativeUi.MUTED);
        }
        // restore gives null for a tab never visited or already cleared, which then starts at its
        // first page with an empty stack.
        NativeTabHistory.Snapshot<Runnable> snapshot = tabHistory.restore(id);
        if (snapshot == null) {
            page = tabPage(id);
            history = new ArrayDeque<>();
            render(0);
        } else {
            page = snapshot.current;
            history = snapshot.history;
            render(0);
            // token pins the scroll restore to this render: once another page is drawn, generation
            // moves on and the listener removes itself without scrolling.
            int y = snapshot.scrollY, token = generation;
            // Scrolled as the restored page is laid out (and grows with what it loads) until y is reached: before
            // that the ScrollView clamps y to the page's height.
            View.OnLayoutChangeListener[] restore = new View.OnLayoutChangeListener[1];
            restore[0] = (v, l, t, r, b, ol, ot, or, ob) -> {
                // Example: saved y 1200 while the page first lays out 800 tall; scrollTo is
                // clamped, getScrollY stays below 1200, so the listener stays until loaded content
                // grows the page and a later layout reaches 1200.
                if (token == generation) scroll.scrollTo(0, y);
                if (token != generation || scroll.getScrollY() == y) body.removeOnLayoutChangeListener(restore[0]);
            };
            body.addOnLayoutChangeListener(restore[0]);
        }
    }

    private Runnable tabPage(String id) {
        // Any other id, including home, falls through to the home page.
        if ("campaigns".equals(id)) return this::campaigns;
        if ("products".equals(id)) return this::products;
        if ("me".equals(id)) return this::me;
        if ("templates".equals(id)) return this::templates;
        return this::home;
    }

    /** Shows a new page on top of the current one. */
    void show(Runnable next) {
        // page is null after sign-in, sign-out or aiReplacement cleared it; then nothing is pushed
        // and the new page replaces the old one.
        if (page != null) history.push(page);
        page = next;
        render(1);
    }

    void render() {
        render(0);
    }

    private void render(int direction) {
        closeRoom();
        // Bumping generation makes every BooleanSupplier from current() made before this render
        // return false, so their late replies are dropped.
        generation++;
        // The three containers are emptied and their padding and footer visibility reset, so every
        // page starts from the same blank shell.
        header.removeAllViews();
        body.removeAllViews();
        footer.removeAllViews();
        footer.setVisibility(View.VISIBLE);
        footer.setPadding(0, 0, 0, 0);
        header.setPadding(0, 0, 0, 0);
        body.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(28));
        // Scroll goes to the top; openTab's restore listener later scrolls back to a saved
        // position when a tab is restored.
        scroll.scrollTo(0, 0);
        loginPage = null;
        // page.run() fills the containers; pages that need another layout, such as loginPage or
        // openEditor, change padding after this reset.
        page.run();
        Motion.pageIn(body, direction);
    }

    /** A check for callbacks of the page being drawn now: false once another page is shown. */
    java.util.function.BooleanSupplier current() {
        // Example: a page drawn at generation 7 gets a supplier that is true only while generation
        // is still 7 and the activity is neither finishing nor destroyed; the next render makes it
        // 8 and every such callback quits.
        int token = generation;
        return () -> token == generation && !isFinishing() && !isDestroyed();
    }

    private void home() {
        if (account == null) {
            // For a guest the create action asks for login and then runs createCampaign; the
            // callbacks the signed-in home uses for campaigns, presenters and sessions are passed
            // as null.
            NativeHomeView home = new NativeHomeView(this, ui, api, "", header, body, "", this::finish,
                    () -> login(this::createCampaign), null, this::render, null, null, null, null,
                    null, null, null, current(), true);
            home.guestLogin(() -> login(null));
        } else {
            homeSignedIn();
        }
    }

    // ---- voices, script and viewer interaction (editor assets) ----

    private static final int VOICE_VIDEO_REQUEST = 61;
    /** The voice sheet's refresh, set while the sheet shows. */
    private Runnable voiceSettingsChanged;
    /**
     * The sheet's preview player; at most one exists, since stopVoicePreview releases it before
     * another is built.
     */
    androidx.media3.exoplayer.ExoPlayer voicePreview;

    public void onVoiceSettingsChanged(Runnable completed) {
        voiceSettingsChanged = completed;
    }

    public void stopVoicePreview() {
        if (voicePreview != null) voicePreview.release();
        voicePreview = null;
    }

    /** The voice is saved on the campaign whenever it is chosen, so starting needs no further save. */
    public void saveVoiceSourceBeforeStart(Runnable onReady, java.util.function.Consumer<String> onError) {
        // onReady runs at once and onError is never called here.
        onReady.run();
    }

    public void renderDefaultVoiceTab(LinearLayout panel, android.app.Dialog dialog) {
        // The default tab is the presenter panel (presenter true), not a list of voices.
        loadVoices(panel, dialog, false, true);
    }

    public void renderVoiceTab(boolean hot, LinearLayout panel, android.app.Dialog dialog) {
        loadVoices(panel, dialog, hot, false);
    }

    /** Reads the stock voices, the own voices and the presenter, then fills the panel if it still shows this render. */
    private void loadVoices(LinearLayout panel, android.app.Dialog dialog, boolean hot, boolean presenter) {
        // The panel shows a loading line until fill replaces its content.
        panel.removeAllViews();
        panel.addView(ui.text("正在读取声音…", 13, NativeUi.MUTED, false));
        JSONObject room = roomCampaign;
        JSONObject[] objects = {null};
        JSONArray[] arrays = {new JSONArray(), new JSONArray()};
        JSONObject problem = new JSONObject();
        // fill receives the arrays that the requests below fill in place, so it sees their results
        // when it runs; it also carries generation, the campaign id and the panel's current tag,
        // which voiceSheetCurrent compares later.
        Runnable fill = new DialogLayoutRunnable(this, new boolean[] {hot}, generation, room.optString("id"), panel, panel.getTag(),
                dialog, objects, arrays, room, editor, new boolean[] {presenter}, problem);
        String ws = "?workspaceId=" + NativeApi.enc(workspaceId);
        // A failed list writes its message into problem and runs fill, so the panel can show the
        // message instead of the lists.
        NativeApi.Result failed = (data, failure) -> {
            try {
                problem.put("message", failure.display());
            } catch (JSONException ignored) {
            }
            fill.run();
        };
        // The reads are chained: stock voices, then own voices, then the presenter when the
        // campaign has one; the first failure ends the chain.
        api.request("GET", "/api/live/stock-voices" + ws, null, (stock, f1) -> {
            if (f1 != null) { failed.done(null, f1); return; }
            arrays[0] = NativeApi.array(stock);
            api.request("GET", "/api/live/voices" + ws, null, (mine, f2) -> {
                if (f2 != null) { failed.done(null, f2); return; }
                arrays[1] = NativeApi.array(mine);
                // No presenter id: fill runs with objects[0] still null.
                if (room.optString("avatarId").isEmpty()) { fill.run(); return; }
                api.request("GET", "/api/live/avatars/" + NativeApi.enc(room.optString("avatarId")) + ws, null, (avatar, f3) -> {
                    // A failed presenter read is not reported; objects[0] stays null and the panel
                    // is filled without a presenter.
                    objects[0] = avatar instanceof JSONObject ? NativeAvatarVersionVoice.merge((JSONObject) avatar, (JSONObject) avatar, workspaceId) : null;
                    fill.run();
                });
            });
        });
    }

    /** The voice sheet's render is current: same page, editor, campaign and sheet, and the panel not re-stamped. */
    static boolean voiceSheetCurrent(MainActivity a, int index, String name, String label, NativeSceneEditor editor,
            LinearLayout layout, Object value, android.app.Dialog dialog) {
        // Example: a sheet opened at generation 12 for campaign c1 turns stale when a render moves
        // generation, another room or campaign opens, the workspace changes, the dialog closes, or
        // the panel's tag is replaced by a newer load.
        return index == a.generation && editor == a.editor && a.roomCampaign != null && label.equals(a.roomCampaign.optString("id"))
                && name.equals(a.workspaceId) && dialog.isShowing() && layout.getTag() == value;
    }

    /**
     * Fills a voice panel once its lists are read: flags[0] hot (stock) tab or own voices, extraFlags[0] the presenter panel;
     * objects[0] the presenter, arrays the stock and own voice rows, json the campaign, extra a load failure.
     */
    static void fillVoicePanel(MainActivity a, boolean[] flags, int index, String title, LinearLayout layout,
            Object value, android.app.Dialog dialog, JSONObject[] objects, JSONArray[] arrays, JSONObject json, NativeSceneEditor editor,
            boolean[] extraFlags, JSONObject extra) {
        // live repeats the same test on every later callback, so thumbnails and previews started
        // from these rows stop once the sheet is stale.
        java.util.function.BooleanSupplier live = new LayoutBooleanSupplier(a, index, a.workspaceId, title, editor, layout, value, dialog);
        if (!live.getAsBoolean()) return;
        NativeUi ui = a.ui;
        layout.removeAllViews();
        if (extra.has("message")) {
            layout.addView(ui.text(extra.optString("message"), 13, 0xFFE0565B, false));
            return;
        }
        // Stock rows are cut to what a launch would accept and own voices to the ready ones for
        // this user and workspace; all joins both so the selection can find the current voice in
        // either.
        JSONArray stock = offeredVoices(arrays[0]);
        JSONArray mine = NativePersonalVoiceCatalog.readyPersonal(arrays[1], a.userId, a.workspaceId);
        JSONArray all = new JSONArray();
        for (int i = 0; i < stock.length(); i++) all.put(stock.opt(i));
        for (int i = 0; i < mine.length(); i++) all.put(mine.opt(i));
        String voiceId = json.optString("voiceId");
        // original means the editor plays a video's own sound as source, which takes precedence
        // over the voice picks below.
        boolean original = editor.hasOriginalVoiceSource();
        JSONObject state = NativeVoiceSelection.current(objects[0], all, voiceId,
                NativeVoicePreference.mode(json.optString("voiceMode"), voiceId, voiceId, null), original, editor.originalVoiceMuted());
        if (extraFlags[0]) {
            layout.addView(ui.text("当前声音：" + state.optString("label") + (original ? " · " + editor.originalVoiceName()
                    : NativeVoicePreference.followsPresenter(state) && state.optBoolean("selected") ? "（主播自带）" : ""), 15, NativeUi.INK, true));
            // With the video's own sound active, the only action offered is turning it off;
            // presenter choices are not drawn.
            if (original) {
                layout.addView(ui.button("关闭视频原声", false, () -> {
                    if (editor.restoreAvatarVoiceSource() && a.voiceSettingsChanged != null) a.voiceSettingsChanged.run();
                }));
                return;
            }
            // followSource tells which presenter voice can be followed; when none can, its voice
            // is null and its reason is shown instead.
            JSONObject follow = NativeAvatarDefaultVoice.followSource(objects[0], all, false,
                    editor.canFollowAvatarOriginalVideo(json.optString("avatarId")));
            JSONObject own = follow.optJSONObject("voice");
            if (own == null) layout.addView(ui.text(follow.optString("reason"), 12, NativeUi.MUTED, false));
            else if (!"default".equals(state.optString("kind"))) {
                layout.addView(ui.button("使用主播自带声音 · " + own.optString("name"), false, () -> a.chooseVoice(json, own, "default")));
            }
            if ("original".equals(follow.optString("kind"))) {
                layout.addView(ui.button("跟随主播视频原声", true, () -> a.followOriginalVideo(objects[0], editor)));
            }
            return;
        }
        TextView status = ui.text("", 12, 0xFFE0565B, false);
        layout.addView(status);
        // flags[0] true draws the stock tab; false falls through to own voices.
        if (flags[0]) {
            a.stockVoiceRows(layout, stock, state, json, status, live);
            if (stock.length() == 0) ui.empty(layout, "voice", "暂无可用声音", "请稍后再试。");
            return;
        }
        for (int i = 0; i < mine.length(); i++) {
            JSONObject voice = mine.optJSONObject(i);
            a.voiceRow(layout, voice, voice.optString("name", "我的声音"), "我的声音 · 可用于直播", "", state, json, status, live);
        }
        if (mine.length() == 0) ui.empty(layout, "voice", "还没有我的声音", "选一段有清晰讲话的视频，用它的原声新建声音。");
        // The picked video comes back through onActivityResult under VOICE_VIDEO_REQUEST, which
        // starts newVoiceFromVideo.
        layout.addView(ui.button("用视频原声新建声音", true, () -> a.startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE), VOICE_VIDEO_REQUEST)));
    }

    /** Offered: what the launch would accept (ready, not deleted, licence not unverified, not audition-only). */
    private static JSONArray offeredVoices(JSONArray rows) {
        // Each voice is tried alone as a custom launch choice; a voice for which the choice still
        // reports needsSelection is left out, so only voices a launch would take are kept.
        JSONArray stock = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject voice = rows.optJSONObject(i);
            if (voice != null && !NativeVoiceLaunchChoice.resolve("custom", voice.optString("id"), null,
                    new JSONArray().put(voice), false).optBoolean("needsSelection")) stock.put(voice);
        }
        return stock;
    }

    /** The stock voices by group (女声, 男声, …). */
    private void stockVoiceRows(LinearLayout layout, JSONArray stock, JSONObject state, JSONObject room, TextView status,
            java.util.function.BooleanSupplier live) {
        // Rows are grouped, with a bold group label before each group's voices.
        for (String group : NativeStockVoicePresentation.groups(stock)) {
            layout.addView(ui.text(NativeStockVoicePresentation.groupLabel(group), 14, NativeUi.INK, true));
            JSONArray voices = NativeStockVoicePresentation.filter(stock, group);
            for (int i = 0; i < voices.length(); i++) {
                JSONObject voice = voices.optJSONObject(i);
                voiceRow(layout, voice, NativeStockVoicePresentation.displayName(voice), NativeStockVoicePresentation.detail(voice),
                        NativeStockVoicePresentation.avatarUrl(voice), state, room, status, live);
            }
        }
    }

    /** One voice: portrait, name, detail, preview, and choose when a campaign (room) is given. */
    private void voiceRow(LinearLayout list, JSONObject voice, String name, String detail, String portrait, JSONObject state,
            JSONObject room, TextView status, java.util.function.BooleanSupplier live) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, ui.d(6), 0, ui.d(6));
        ImageView face = new ImageView(this);
        // A placeholder drawn from the voice id shows until the thumbnail loader replaces it; live
        // stops a load for a stale sheet.
        face.setImageDrawable(new NativeVoiceAvatarDrawable(voice.optString("id")));
        NativeVoiceThumbnailLoader.load(this, face, portrait, live, name);
        row.addView(face, new LinearLayout.LayoutParams(ui.d(44), ui.d(44)));
        LinearLayout text = ui.column();
        text.setPadding(ui.d(10), 0, ui.d(6), 0);
        text.addView(ui.text(name, 15, NativeUi.INK, true));
        text.addView(ui.text(detail, 12, NativeUi.MUTED, false));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(ui.button("试听", false, () -> previewVoice(voice, status, live)));
        // A null room (the home's voice list) gives preview-only rows with no choose button.
        if (room != null) {
            // The chosen voice's button is drawn as not primary and does nothing when tapped.
            boolean chosen = NativeVoiceSelection.manualSelected(state, voice.optString("id"));
            row.addView(ui.button(NativeVoiceSelection.buttonLabel(state, chosen), !chosen, () -> {
                if (!chosen) chooseVoice(room, voice, "custom");
            }));
        }
        list.addView(row);
    }

    /** Plays a voice's preview from a local copy; a failure shows the app's message in the sheet. */
    private void previewVoice(JSONObject voice, TextView status, java.util.function.BooleanSupplier live) {
        // Any playing preview stops and the status clears before the new source is resolved.
        stopVoicePreview();
        status.setText("");
        JSONObject source = NativeVoicePreviewSource.resolve(voice);
        if (!source.optBoolean("available")) {
            status.setText("这个声音暂时不能试听");
            return;
        }
        // A reply for a stale sheet deletes the downloaded file, since no player will use it.
        NativeApi.Result play = (file, failure) -> {
            if (!live.getAsBoolean()) {
                if (file != null) ((java.io.File) file).delete();
                return;
            }
            if (failure != null) {
                status.setText(failure.display());
                return;
            }
            // Stopping again here covers a preview that started while this download was out; the
            // reply that arrives last is the one left playing.
            stopVoicePreview();
            voicePreview = new androidx.media3.exoplayer.ExoPlayer.Builder(this).build();
            voicePreview.setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile((java.io.File) file)));
            voicePreview.prepare();
            voicePreview.play();
        };
        // Catalog voices download through the catalog path, own voices through the workspace path;
        // both answer play.
        if (source.optBoolean("catalog")) api.downloadCatalogAudio(this, workspaceId, source.optString("source"), play);
        else api.downloadAudio(this, workspaceId, source.optString("source"), play);
    }

    /** Saves the voice on the campaign, then refreshes the voice sheet. */
    private void chooseVoice(JSONObject room, JSONObject voice, String mode) {
        api.request("PATCH", "/api/live/campaigns/" + NativeApi.enc(room.optString("id")),
                NativeApi.obj("workspaceId", workspaceId, "voiceId", voice.optString("id"), "voiceMode", mode), (data, failure) -> {
                    if (failure != null) {
                        sheetMessage(failure.display(), false);
                        return;
                    }
                    // The campaign object is changed only after the server accepted, so the sheet
                    // refresh and the launch banner read the new voice and mode.
                    try {
                        room.put("voiceId", voice.optString("id")).put("voiceMode", mode);
                    } catch (JSONException ignored) {
                    }
                    sheetMessage("已选用声音：" + voice.optString("name"), true);
                    if (voiceSettingsChanged != null) voiceSettingsChanged.run();
                    // The banner is refreshed only when it belongs to this same campaign object,
                    // not merely one with the same id.
                    if (launchSteps != null && launchSteps.objects[0] == room) {
                        launchSteps.flags[0] = LaunchGuide.hasCast(room);
                        launchSteps.run();
                    }
                });
    }

    /**
     * Follows the presenter's original video: the video is downloaded and checked, uploaded as a workspace video and
     * bound to the presenter's layer, which then plays it with its own sound.
     */
    private void followOriginalVideo(JSONObject avatar, NativeSceneEditor room) {
        // alive together with editor == room gate every step; a result for a page or room no
        // longer shown drops out, deleting the temporary file where one exists.
        BooleanSupplier alive = current();
        sheetMessage("正在读取主播原视频…", true);
        api.prepareOriginalVideo(workspaceId, avatar.optString("activeVersionSourceVideoUrl"), (prepared, failure) -> {
            NativeApi.OriginalVideo video = (NativeApi.OriginalVideo) prepared;
            if (!alive.getAsBoolean() || editor != room) {
                if (video != null) video.file.delete();
                return;
            }
            if (failure != null) {
                sheetMessage(failure.display(), false);
                return;
            }
            api.uploadLocal(this, video.file, workspaceId, "video/mp4", (data, error) -> {
                // The local video is deleted as soon as the upload answers, whatever the answer.
                video.file.delete();
                JSONArray urls = NativeApi.object(data).optJSONArray("urls");
                if (!alive.getAsBoolean() || editor != room) return;
                if (error != null || urls == null) {
                    sheetMessage(error == null ? "原视频上传未完成，请重试" : error.display(), false);
                    return;
                }
                // The uploaded video is registered as a workspace asset with the width and height
                // probed when it was prepared.
                api.request("POST", "/api/live/assets", NativeApi.obj("workspaceId", workspaceId, "name", avatar.optString("name") + " · 原视频",
                        "kind", "video", "mimeType", "video/mp4", "url", urls.optString(0), "width", video.info.optInt("width"),
                        "height", video.info.optInt("height")), (asset, saveError) -> {
                    if (!alive.getAsBoolean() || editor != room) return;
                    if (saveError != null) sheetMessage(saveError.display(), false);
                    else room.previewDefaultAvatarVideo(NativeApi.object(asset), false, avatar.optString("id"), () -> {
                        if (voiceSettingsChanged != null) voiceSettingsChanged.run();
                    });
                });
            });
        });
    }

    /** A new own voice from the audio of a picked video (named after the video's file): extract, upload, create. */
    private void newVoiceFromVideo(android.net.Uri video) {
        sheetMessage("正在读取视频原声…", true);
        // Reading the display name and extracting audio run on a separate thread; the upload and
        // requests return to the UI thread through runOnUiThread.
        new Thread(() -> {
            String name = "我的声音";
            try (android.database.Cursor row = getContentResolver().query(video, new String[] {android.provider.OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                // Without a display name the voice keeps the default name.
                if (row != null && row.moveToFirst() && row.getString(0) != null) name = row.getString(0);
            }
            String voiceName = name;
            java.io.File audio;
            try {
                audio = NativeVideoVoice.extract(this, video);
            } catch (Exception e) {
                // IO errors and errors without a message get the generic message; any other
                // exception shows its own text.
                String message = e.getMessage() == null || e instanceof java.io.IOException ? "无法读取视频原声，请换一个视频" : e.getMessage();
                runOnUiThread(() -> sheetMessage(message, false));
                return;
            }
            runOnUiThread(() -> api.uploadLocal(this, audio, workspaceId, "audio/wav", (data, failure) -> {
                // The extracted audio file is deleted as soon as the upload answers.
                audio.delete();
                JSONArray urls = NativeApi.object(data).optJSONArray("urls");
                if (failure != null || urls == null) {
                    sheetMessage(failure == null ? "声音样本上传未完成，请重试" : failure.display(), false);
                    return;
                }
                api.request("POST", "/api/live/voices", NativeApi.obj("workspaceId", workspaceId, "name", voiceName,
                        "audioUrl", urls.optString(0)), (voice, error) -> {
                    if (error != null) sheetMessage(error.display(), false);
                    else {
                        sheetMessage("新声音已加入我的声音", true);
                        if (voiceSettingsChanged != null) voiceSettingsChanged.run();
                    }
                });
            }));
        }, "voice-from-video").start();
    }

    /** The script page: the campaign's program, its product, the composer and the confirmation. */
    public void openScript() {
        JSONObject room = roomCampaign;
        NativeSceneEditor opened = editor;
        // Unsaved canvas changes are saved first; the script page opens only if the same editor is
        // still shown when the save finishes.
        afterSave(opened, () -> editor == opened, () -> show(() -> scriptPage(room)));
    }

    private void scriptPage(JSONObject room) {
        java.util.function.BooleanSupplier alive = current();
        String qs = "?workspaceId=" + NativeApi.enc(workspaceId) + "&campaignId=" + NativeApi.enc(room.optString("id"));
        body.addView(ui.text("口播文案", 24, NativeUi.INK, true));
        TextView status = ui.text("正在读取口播…", 13, NativeUi.MUTED, false);
        body.addView(status);
        ui.space(body, 12);
        // Program and knowledge are read one after the other; the knowledge read starts even when
        // the program read failed, and the first failure found is shown on the status line.
        api.request("GET", "/api/live/program" + qs, null, (data, failure) -> api.request("GET", "/api/live/knowledge" + qs, null, (known, error) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null || error != null) {
                status.setText((failure != null ? failure : error).display());
                return;
            }
            JSONObject program = NativeApi.object(data);
            JSONObject draft = NativeApi.object(program.opt("draft"));
            JSONObject confirmed = NativeApi.object(program.opt("program"));
            JSONObject knowledge = NativeApi.object(known);
            // A draft's settings win when a draft exists; with no draft the confirmed program's
            // values are used.
            JSONObject settings = draft.length() == 0 ? confirmed : NativeApi.object(draft.opt("settings"));
            status.setText(LaunchGuide.hasConfirmedScript(program) ? "口播已确认，开播时使用这份文案" : "口播尚未确认，阅读后确认才能开播");
            JSONObject product = NativeScriptProductContext.display(room, knowledge, "");
            body.addView(ui.text(product == null ? "本场还没有可讲解的商品资料" : "讲解商品：" + product.optString("name"), 13, NativeUi.MUTED, false));
            if (NativeScriptProductContext.staleDraft(draft, NativeApi.object(knowledge.opt("selected")).optString("id"))) {
                body.addView(ui.text("商品资料已变化，请重新生成或检查文案", 13, 0xFFE0565B, false));
            }
            // Each default falls back in turn: the draft's title, the confirmed topic, then the
            // campaign's name.
            EditText topic = ui.field(body, "讲解主题", draft.optString("title", confirmed.optString("topic", room.optString("name"))), false);
            EditText content = ui.field(body, "口播文案", draft.optString("content", confirmed.optString("confirmedContent")), true);
            content.setMinLines(5);
            ui.space(body, 12);
            java.util.function.Consumer<String> compose = action -> {
                String title = topic.getText().toString().trim();
                String text = content.getText().toString().trim();
                // Only confirm needs both fields filled; a draft may start from empty ones.
                if ("confirm".equals(action) && (title.isEmpty() || text.isEmpty())) {
                    snack("请填写讲解主题和文案", false);
                    return;
                }
                status.setText("confirm".equals(action) ? "正在确认口播…" : "正在生成口播…");
                // roundMinutes defaults to 3 when the settings lack it, and autoContinue to false.
                int minutes = settings.optInt("roundMinutes", 3);
                boolean autoContinue = settings.optBoolean("autoContinue");
                // Each tap sends a new requestId; autoContinue selects the ai queue policy, else
                // loop; an empty base draft id is sent as null.
                api.request("POST", "/api/live/director/compose", NativeApi.obj("workspaceId", workspaceId, "campaignId", room.optString("id"),
                        "action", action, "kind", "script", "locale", "zh", "title", title, "prompt", title, "content", text,
                        "settings", NativeApi.obj("topic", title, "totalMinutes", null, "roundMinutes", minutes, "autoContinue", autoContinue,
                                "queuePolicy", autoContinue ? "ai" : "loop", "locale", "zh"),
                        "knowledgeId", NativeApi.object(knowledge.opt("selected")).optString("id"), "requestId", java.util.UUID.randomUUID().toString(),
                        "baseDraftId", NativeScriptProductContext.baseDraftId(draft).isEmpty() ? null : NativeScriptProductContext.baseDraftId(draft)),
                        (saved, saveError) -> {
                            if (!alive.getAsBoolean()) return;
                            if (saveError != null) {
                                status.setText(saveError.display());
                                return;
                            }
                            // A confirm also writes the program onto the campaign object, so the
                            // room's launch steps see a confirmed script without reading the
                            // campaign again.
                            if ("confirm".equals(action)) {
                                snack("口播已确认", true);
                                try {
                                    room.put("program", NativeApi.obj("topic", title, "confirmedContent", text));
                                } catch (JSONException ignored) {
                                }
                            }
                            // render redraws this page, which reads program and knowledge again.
                            render();
                        });
            };
            body.addView(ui.button("AI 生成口播", false, () -> compose.accept("draft")));
            ui.space(body, 8);
            body.addView(ui.button("确认口播", true, () -> compose.accept("confirm")));
        }));
    }

    /** The interaction page: comment answers, welcome, a test of the fixed answers and the recent comments. */
    public void openInteraction() {
        JSONObject room = roomCampaign;
        NativeSceneEditor opened = editor;
        // As with the script page, unsaved canvas changes are saved first and the page opens only
        // if the same editor is still shown.
        afterSave(opened, () -> editor == opened, () -> show(() -> interactionPage(room)));
    }

    private void interactionPage(JSONObject room) {
        java.util.function.BooleanSupplier alive = current();
        String campaignId = room.optString("id");
        body.addView(ui.text("观众互动", 24, NativeUi.INK, true));
        TextView status = ui.text("正在读取互动设置…", 13, NativeUi.MUTED, false);
        body.addView(status);
        LinearLayout form = ui.column();
        body.addView(form);
        ui.space(body, 16);
        body.addView(ui.text("近期评论", 17, NativeUi.INK, true));
        ui.space(body, 8);
        NativeCommentFeed feed = new NativeCommentFeed(this, ui, body);
        // connection takes the id of the first connection whose status is live_detected; the save
        // uses it when set.
        String[] connection = {""};
        api.request("GET", "/api/live/channels/events?workspaceId=" + NativeApi.enc(workspaceId) + "&limit=10", null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                feed.error(failure.display());
                return;
            }
            JSONArray connections = NativeApi.array(NativeApi.object(data).opt("connections"));
            for (int i = 0; i < connections.length() && connection[0].isEmpty(); i++) {
                JSONObject candidate = connections.optJSONObject(i);
                if (candidate != null && "live_detected".equals(candidate.optString("status"))) connection[0] = candidate.optString("id");
            }
            feed.update(NativeApi.array(NativeApi.object(data).opt("events")));
        });
        // Settings and recent events are read in parallel; the form is built only from the
        // settings reply.
        api.request("GET", "/api/live/director/interaction?workspaceId=" + NativeApi.enc(workspaceId) + "&campaignId=" + NativeApi.enc(campaignId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                status.setText(failure.display());
                return;
            }
            JSONObject state = NativeApi.object(data);
            JSONObject settings = NativeApi.object(state.opt("settings"));
            android.content.SharedPreferences preferences = getSharedPreferences("live_interaction", MODE_PRIVATE);
            // The platform stored on this device for the campaign wins over the server's provider,
            // which itself has a fixed default.
            String provider = NativeCommentSource.provider(preferences.getString("provider:" + campaignId, state.optString("provider", "douyin")));
            boolean wechat = "wechat_channels".equals(provider);
            status.setText(NativeCommentSource.label(provider) + " · " + NativeInteractionSettings.summary(state, provider));
            form.addView(ui.text("回复方式", 15, NativeUi.INK, true));
            // modes and labels are parallel; mode[0] holds the selection the chips change.
            String[] modes = {"manual", "assisted", "auto_faq", "auto_ai"};
            String[] labels = {"只看评论", "固定问答 · 其他人工", "固定问答 · 其他忽略", "固定问答 + AI 自动回答"};
            String[] mode = {settings.optString("mode", "manual")};
            java.util.List<TextView> chips = new java.util.ArrayList<>();
            LinearLayout modeRow = ui.column();
            for (int i = 0; i < modes.length; i++) {
                String value = modes[i];
                TextView chip = ui.filter(labels[i], value.equals(mode[0]), () -> {
                    mode[0] = value;
                    // Each tap restyles every chip, so exactly one shows as selected.
                    for (int j = 0; j < chips.size(); j++) ui.selectFilter(chips.get(j), modes[j].equals(value));
                });
                chips.add(chip);
                modeRow.addView(chip);
            }
            form.addView(modeRow);
            android.widget.Switch speak = new android.widget.Switch(this);
            speak.setText("让主播读出回答");
            speak.setChecked(NativeInteractionSettings.speechSelected(settings, mode[0]));
            form.addView(speak);
            ui.space(form, 12);
            JSONObject welcome = NativeApi.object(NativeApi.object(state.opt("welcome")).opt("settings"));
            form.addView(ui.text("进场欢迎", 15, NativeUi.INK, true));
            android.widget.Switch welcomeText = new android.widget.Switch(this);
            welcomeText.setText("评论区文字欢迎");
            welcomeText.setChecked(NativeWelcomeState.selected(welcome, "sendText"));
            // When text welcome is not available for this platform, the switch shows its saved
            // state but cannot be changed.
            welcomeText.setEnabled(NativeWelcomeState.textSelectionAvailable(state, wechat));
            form.addView(welcomeText);
            android.widget.Switch welcomeSpeak = new android.widget.Switch(this);
            welcomeSpeak.setText("主播口播欢迎");
            welcomeSpeak.setChecked(NativeWelcomeState.selected(welcome, "speak"));
            form.addView(welcomeSpeak);
            JSONArray templates = welcome.optJSONArray("templates");
            EditText template = ui.field(form, "欢迎语", templates == null ? "欢迎来到直播间！" : templates.optString(0), false);
            // Without welcome settings the status line describes the output state; otherwise it
            // describes the welcome block.
            form.addView(ui.text(welcome.length() == 0 ? NativeWelcomeState.outputStatus(state, wechat)
                    : NativeWelcomeState.status(NativeApi.object(state.opt("welcome")), wechat), 12, NativeUi.MUTED, false));
            ui.space(form, 12);
            JSONArray faqs = NativeApi.array(settings.opt("faqs"));
            form.addView(ui.text("固定问答（" + faqs.length() + " 条）", 15, NativeUi.INK, true));
            EditText question = ui.field(form, "测试观众提问", "", false);
            TextView answer = ui.text("", 13, NativeUi.MUTED, false);
            form.addView(ui.button("测试固定答案", false, () -> {
                // The test reads only the local FAQ list; only the first match is shown.
                java.util.List<JSONObject> found = NativeFaqMatcher.matches(faqs, question.getText().toString());
                answer.setText(found.isEmpty() ? "没有匹配的固定答案，将按回复方式处理" : "固定答案：" + found.get(0).optString("answer"));
            }));
            form.addView(answer);
            ui.space(form, 12);
            TextView hint = ui.text("", 13, 0xFFE0565B, false);
            form.addView(hint);
            // saving is shared with saveInteractionSettings, which sets it while a save is out and
            // clears it on the reply.
            boolean[] saving = {false};
            form.addView(ui.button("保存互动设置", true, () -> {
                JSONObject request;
                try {
                    // The settings are copied through toString, so the loaded object is left
                    // untouched; sessionId is cleared and the connection is the detected live one,
                    // else the stored one.
                    JSONObject next = new JSONObject(settings.toString()).put("mode", mode[0]).put("speakReplies", speak.isChecked())
                            .put("sessionId", "").put("connectionId", connection[0].isEmpty() ? settings.optString("connectionId") : connection[0]);
                    request = NativeInteractionSettings.saveRequest(next, workspaceId, campaignId, provider);
                } catch (JSONException e) {
                    return;
                }
                JSONObject greeting = NativeWelcomeState.saveRequest(workspaceId, campaignId, provider, NativeWelcomeState.settings(
                        welcomeText.isChecked(), welcomeSpeak.isChecked(), new JSONArray().put(template.getText().toString().trim()), 60, false, "",
                        connection[0]));
                java.util.function.Consumer<Object> saved = result -> render();
                java.util.function.Consumer<String> failed = hint::setText;
                String[] scope = {workspaceId, campaignId};
                // Non-automatic modes save at once; automatic ones confirm first, and the dialog
                // is passed so the save dismisses it.
                if (!NativeInteractionSettings.automatic(mode[0])) {
                    new PreferencesRunnable(this, "观众互动", alive, saved, "互动设置已保存", request, provider, scope, saving, failed, null, greeting,
                            preferences, "provider:" + campaignId).run();
                    return;
                }
                // The one-cell array lets the positive button's lambda reach the dialog it belongs
                // to.
                android.app.AlertDialog[] confirm = {null};
                confirm[0] = new android.app.AlertDialog.Builder(this).setTitle("开启自动回答？")
                        .setMessage("将按所选规则处理本场评论；打开口播后主播也会读出回答。").setNegativeButton("取消", null)
                        .setPositiveButton("确认开启", (d, w) -> new PreferencesRunnable(this, "观众互动", alive, saved, "互动设置已保存", request, provider, scope,
                                saving, failed, confirm[0], greeting, preferences, "provider:" + campaignId).run()).show();
            }));
        });
    }

    /**
     * Saves the comment-answer settings (json) and then the welcome settings (extra) of one campaign, keeps the platform
     * (label) under key, and reports to onSuccess or onFailure while check holds; flags[0] blocks a second save.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void saveInteractionSettings(MainActivity a, String title, java.util.function.BooleanSupplier check,
            java.util.function.Consumer onSuccess, String message, JSONObject json, String label, String[] names, boolean[] flags,
            java.util.function.Consumer onFailure, android.app.AlertDialog dialog, JSONObject extra, android.content.SharedPreferences preferences,
            String key) {
        // names[0] is the workspace when the page was drawn; a workspace change, a stale page or a
        // save already out stops this one.
        if (flags[0] || !check.getAsBoolean() || !names[0].equals(a.workspaceId)) return;
        flags[0] = true;
        if (dialog != null) dialog.dismiss();
        NativeApi.Result done = (data, failure) -> {
            // flags[0] is cleared on every reply, even for a stale page, so a later save is never
            // blocked.
            flags[0] = false;
            if (!check.getAsBoolean()) return;
            if (failure != null) onFailure.accept(title + "未保存：" + failure.display());
            else {
                // The platform is stored only after both PUTs succeed.
                preferences.edit().putString(key, label).apply();
                a.snack(message, true);
                onSuccess.accept(data);
            }
        };
        // Two PUTs to the same path in sequence: the answer settings, then the welcome settings; a
        // failure of the first skips the second and reports through done.
        a.api.request("PUT", "/api/live/director/interaction", json, (data, failure) -> {
            if (failure != null) done.done(null, failure);
            else a.api.request("PUT", "/api/live/director/interaction", extra, done);
        });
    }

    // ---- Products: the 商品 tab (my products, preset products, guest products) and the product form ----

    static final int PICK_PRODUCT_IMAGE = 41;
    /** Search terms of my products and of the preset (or, for guests, sample) products. */
    String productQuery = "";
    /**
     * Shared by the guest sample list and the signed-in preset page, so a search term carries from
     * one to the other.
     */
    String presetQuery = "";
    /** The workspace's products as last listed by the preset page. */
    JSONArray savedProducts = new JSONArray();
    /** The gallery of the open product form, where a picked image goes. */
    NativeProductGalleryEditor productGallery;

    private void products() {
        // Guests see sample products only; a search re-renders with the new term and the login
        // entry opens login.
        if (account == null) {
            NativeGuestProductsView.render(this, ui, body, presetQuery, query -> {
                presetQuery = query;
                render();
            }, () -> login(null));
            return;
        }
        // The search field is created inside the view; the array lets the submit callback read the
        // field once it exists.
        EditText[] field = new EditText[1];
        NativeProductsView view = new NativeProductsView(this, ui, body, productQuery, () -> {
            productQuery = field[0].getText().toString().trim();
            render();
        }, field);
        LinearLayout actions = ui.row();
        actions.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        actions.addView(ui.button("商品模板", false, () -> show(this::presetProducts)), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams add = new LinearLayout.LayoutParams(0, -2, 1);
        add.leftMargin = ui.d(12);
        actions.addView(ui.button("添加商品", true, () -> show(() -> productForm(null))), add);
        footer.addView(actions);
        java.util.function.BooleanSupplier alive = current();
        // The listing asks for up to 100 products matching the search term.
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100&search="
                + NativeApi.enc(productQuery), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            JSONArray items = NativeApi.array(((JSONObject) data).opt("items"));
            for (int i = 0; i < items.length(); i++) productCard(view, items.optJSONObject(i));
            view.loaded(items.length());
        });
    }

    /**
     * The card shows a placeholder illustration until a thumbnail arrives.
     */
    private void productCard(NativeProductsView view, JSONObject product) {
        LinearLayout card = view.productCard();
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageDrawable(new NativeIllustration("product"));
        row.addView(image, new LinearLayout.LayoutParams(ui.d(64), ui.d(64)));
        LinearLayout copy = ui.column();
        copy.setPadding(ui.d(14), 0, 0, 0);
        copy.addView(ui.text(product.optString("name"), 16, NativeUi.INK, true));
        // The price text is formatted by the form draft; empty means no price has been entered.
        String price = NativeProductFormDraft.fromProduct(product).optString("priceText");
        copy.addView(ui.text(price.isEmpty() ? "未填写售价" : "¥" + price, 13, NativeUi.MUTED, false));
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);
        card.setOnClickListener(v -> show(() -> productForm(product)));
        // The preferred image URL falls back to primaryImageUrl; an empty result keeps the
        // placeholder.
        String url = NativeProductImages.preferred(product, product.optString("primaryImageUrl"));
        java.util.function.BooleanSupplier alive = current();
        // The thumbnail replaces the placeholder only while the page that drew the card is still
        // shown.
        if (!url.isEmpty()) api.productThumbnail(workspaceId, url, (bitmap, failure) -> {
            if (alive.getAsBoolean() && bitmap instanceof Bitmap) image.setImageBitmap((Bitmap) bitmap);
        });
    }

    private void presetProducts() {
        // A search re-renders with the new term; tapping a preset opens its detail page with a
        // draft built from it; adding goes to addPreset.
        NativePresetProductsView view = NativePresetProductsView.render(this, ui, body, presetQuery, query -> {
            presetQuery = query;
            render();
        }, preset -> show(() -> NativePresetProductsView.detail(this, ui, body, preset,
                NativeProductFormDraft.fromTemplatePreset(preset))), this::addPreset);
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            // savedProducts keeps this list so addPreset can find an existing copy without another
            // request.
            savedProducts = NativeApi.array(((JSONObject) data).opt("items"));
            view.savedProducts(savedProducts, workspaceId);
        });
    }

    /** Adds a preset to my products, its bundled picture uploaded as the primary image; or opens the copy already added. */
    private void addPreset(JSONObject preset) {
        JSONObject form = NativeProductFormDraft.fromTemplatePreset(preset);
        // A preset already copied into this workspace opens that copy instead of making a second
        // product.
        JSONObject existing = NativeProductFormDraft.existingTemplateCopy(form, savedProducts, workspaceId);
        if (existing != null) {
            show(() -> productForm(existing));
            return;
        }
        java.util.function.BooleanSupplier alive = current();
        NativeApi.Result save = (uploaded, refused) -> {
            if (!alive.getAsBoolean()) return;
            if (refused != null) {
                snack(refused.display(), false);
                return;
            }
            // Without an upload result, urls is empty and the product is saved with an empty image
            // URL.
            String url = NativeApi.array(NativeApi.object(uploaded).opt("urls")).optString(0);
            api.request("POST", "/api/live/products", NativeProductFormDraft.savePayload(form, workspaceId, url), (data, failure) -> {
                if (!alive.getAsBoolean()) return;
                snack(failure == null ? "已添加到我的商品" : failure.display(), failure == null);
                if (failure == null) render();
            });
        };
        // A preset without a bundled picture skips the upload and calls save directly with no
        // result and no failure.
        Bitmap picture = NativePresetProductsView.loadImage(this, form.optString("imageAsset"), 1024);
        if (picture == null) save.done(null, null);
        else NativeProductStickerDialog.client(api, null).uploadTemplate(this, workspaceId, picture, save);
    }

    /** Creates (product null) or edits a product: name, price, detail and the image gallery. */
    private void productForm(JSONObject product) {
        // original is the draft of the product, or of an empty form when product is null.
        JSONObject original = NativeProductFormDraft.fromProduct(product);
        body.addView(ui.text(product == null ? "添加商品" : "编辑商品", 20, NativeUi.INK, true));
        ui.space(body, 16);
        EditText name = ui.field(body, "商品名称", original.optString("name"), false);
        EditText price = ui.field(body, "售价（元）", original.optString("priceText"), false);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText detail = ui.field(body, "规格卖点", original.optString("referenceText"), true);
        NativeProductGalleryEditor gallery = new NativeProductGalleryEditor(this, ui, api, workspaceId, product, current(), primary -> { });
        // productGallery is where productImagePicked puts the next picked image.
        productGallery = gallery;
        body.addView(gallery.view());
        ui.space(body, 8);
        ui.action(body, "添加图片", false, () -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_PRODUCT_IMAGE));
        if (product != null) ui.action(body, "删除商品", false, () -> deleteProduct(product));
        // The supplier carries the image URLs at open time, so productFormSnapshot can tell
        // whether the gallery changed.
        Supplier<?> snapshot = new ProductFormSupplier(original, name, price, detail, null, gallery, product,
                new JSONArray(NativeProductImages.urls(product)));
        // token ties the save to this render; saveProductForm ignores the tap and the reply once
        // generation has moved.
        int token = generation;
        String id = product == null ? "" : product.optString("id");
        TextView[] save = new TextView[1];
        // The two labels are the button's idle and busy texts; on success the form closes through
        // back.
        save[0] = ui.button("保存商品", true, () -> new ProductNameConsumer(this, token, id, new String[] {"保存商品", "正在保存…"},
                gallery, message -> snack((String) message, false), original, product, save[0], saved -> {
                    snack("商品已保存", true);
                    back();
                }, null, snapshot).accept(gallery.primary()));
        LinearLayout bar = ui.column();
        bar.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        bar.addView(save[0]);
        footer.addView(bar);
    }

    /** The form's snapshot: its texts and gallery over the stored form; expectedImageUrls once the images changed. */
    static JSONObject productFormSnapshot(JSONObject json, EditText nameField, EditText priceField, EditText detailField,
            String[] labels, NativeProductGalleryEditor editor, JSONObject product, JSONArray array) {
        // Texts and primary image come from the fields; the gallery then adds its URLs, variants
        // and selections.
        JSONObject form = NativeProductFormDraft.snapshot(json, nameField.getText().toString(), priceField.getText().toString(),
                detailField.getText().toString(), editor.primary());
        try {
            form.put("imageUrls", editor.snapshot()).put("imageVariants", editor.variants())
                    .put("imageVariantSelections", editor.selections());
            // Only an existing product whose gallery differs from the list at open gets
            // expectedImageUrls, carrying the list the edit started from.
            if (product != null && !array.toString().equals(editor.snapshot().toString())) form.put("expectedImageUrls", array);
        } catch (JSONException e) {
            // A JSON error becomes IllegalStateException, not the IllegalArgumentException that
            // saveProductForm turns into a message.
            throw new IllegalStateException(e);
        }
        return form;
    }

    /** The form's save once the primary image URL is known: the form's own checks, then create (name "") or update. */
    static void saveProductForm(MainActivity activity, int index, String name, String[] names,
            NativeProductGalleryEditor editor, Consumer callback, JSONObject json, JSONObject extra, TextView view,
            Consumer onSuccess, Boolean enabled, Supplier check, String value) {
        if (index != activity.generation) return;
        JSONObject payload;
        try {
            // savePayload throws IllegalArgumentException for a form it rejects; its message goes
            // to callback and nothing is sent.
            payload = NativeProductFormDraft.savePayload((JSONObject) check.get(), activity.workspaceId, value);
        } catch (IllegalArgumentException e) {
            callback.accept(e.getMessage());
            return;
        }
        view.setEnabled(false);
        view.setText(names[1]);
        // An empty id creates the product with POST; otherwise the product's own path is updated
        // with PATCH.
        activity.api.request(name.isEmpty() ? "POST" : "PATCH", "/api/live/products" + (name.isEmpty() ? "" : "/" + name), payload,
                (data, failure) -> {
                    // A reply after the page changed leaves the button alone, since that view is
                    // no longer shown.
                    if (index != activity.generation) return;
                    view.setEnabled(true);
                    view.setText(names[0]);
                    if (failure == null) onSuccess.accept(data);
                    else callback.accept(failure.display());
                });
    }

    private void deleteProduct(JSONObject product) {
        new AlertDialog.Builder(this).setMessage("删除「" + product.optString("name") + "」？").setNegativeButton("取消", null)
                .setPositiveButton("删除", (dialog, which) -> {
                    // alive is taken when the user confirms the deletion, not when the form was
                    // drawn.
                    java.util.function.BooleanSupplier alive = current();
                    api.request("DELETE", "/api/live/products/" + product.optString("id") + "?workspaceId=" + NativeApi.enc(workspaceId),
                            null, (data, failure) -> {
                                if (!alive.getAsBoolean()) return;
                                snack(failure == null ? "商品已删除" : failure.display(), failure == null);
                                // On success the form is left through back.
                                if (failure == null) back();
                            });
                }).show();
    }

    /** A picked image is uploaded and added to the open form's gallery. */
    private void productImagePicked(int result, Intent data) {
        NativeProductGalleryEditor gallery = productGallery;
        // A cancelled pick, an empty result or no open form does nothing.
        if (result != RESULT_OK || data == null || data.getData() == null || gallery == null) return;
        java.util.function.BooleanSupplier alive = current();
        String type = getContentResolver().getType(data.getData());
        // An unknown MIME type is sent as image/jpeg.
        api.upload(this, data.getData(), workspaceId, type == null ? "image/jpeg" : type, (uploaded, failure) -> {
            if (!alive.getAsBoolean()) return;
            if (failure != null) snack(failure.display(), false);
            else gallery.add(Collections.singletonList(((JSONObject) uploaded).optJSONArray("urls").optString(0)));
        });
    }

    // ---- Me tab: account, balance and purchase, usage, support, call shield, update check ----

    private static final int REQUEST_CONTACTS = 4601;
    /**
     * The call-screening role request code, answered in onActivityResult.
     */
    private static final int REQUEST_SCREENING = 4602;
    /**
     * Indexed by the shield mode number, so me shows SHIELD_MODES[getMode] as the current setting.
     */
    private static final String[] SHIELD_MODES = {"关闭", "拦截通讯录以外的来电", "拦截所有来电"};
    /** The call-shield mode that waits for READ_CONTACTS or the call-screening role. */
    int shieldPending;
    /** A newer release found by the update check. */
    AppUpdate update;

    /** A page title, with a back arrow above a tab's first page. */
    private void meHeader(String title) {
        // The header's left padding is 20dp on a tab's first page and 12dp when a back arrow is
        // drawn.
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
                    // A failed read becomes an entry whose tap re-renders the page, which reads
                    // the balance again.
                    ui.entry(balance, "积分余额", failure.display() + " · 点按重试", this::render);
                    return;
                }
                JSONObject billing = NativeApi.object(data);
                String hint = NativeBalanceHint.text(billing);
                // A hint from the billing reply replaces the amount; otherwise credits are shown
                // with at most two decimals, so 12.50 shows 12.5 and 3.456 shows 3.46.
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
        // Shown only after checkUpdate found a newer release during this activity's life.
        if (update != null) ui.entry(help, "下载新版本 " + update.versionName, "打开安装包下载", () -> open(update.apkUrl));
        if (account != null) ui.action(body, "退出登录", false, this::signOut);
    }

    private void linkWeChat() {
        // The start reply is handed to the login flow in link mode; the outcome comes back as an
        // intent that handleWeChat reads.
        api.request("POST", "/api/auth/wechat-mobile/start", new JSONObject(), (data, failure) -> {
            if (isDestroyed()) return;
            if (failure != null) snack(failure.display(), false);
            else WeChatLogin.begin(this, NativeApi.object(data), true, message -> snack(message, false));
        });
    }

    private void legal(String document) {
        startActivity(new Intent(this, LegalDocumentActivity.class).putExtra(LegalDocumentActivity.EXTRA_DOCUMENT, document));
    }

    private void open(String url) {
        try {
            // Without an app that can open the link, a message shows instead of the exception.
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
        // A two-row skeleton shows until the options arrive.
        ui.skeleton(list, 2, 72);
        java.util.function.BooleanSupplier alive = current();
        api.request("GET", "/api/live/billing/options?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            list.removeAllViews();
            List<NativePurchaseOption> options = new ArrayList<>();
            JSONArray rows = NativeApi.array(data);
            for (int i = 0; i < rows.length(); i++) {
                // Rows that NativePurchaseOption.parse rejects (null) are skipped.
                NativePurchaseOption option = NativePurchaseOption.parse(rows.optJSONObject(i));
                if (option != null) options.add(option);
            }
            // An empty list shows the failure message when the request failed, else a note that
            // nothing can be bought.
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
                // The recommended option's buy button is drawn in the primary style.
                ui.action(card, "购买 " + option.price(), i == recommended, () -> order(option));
            }
        });
    }

    /** Creates an order and opens its pay link; the balance changes only when the server credits it. */
    private void order(NativePurchaseOption option) {
        JSONObject request = NativeApi.obj("workspaceId", workspaceId, "optionId", option.id);
        api.request("POST", "/api/live/billing/orders", request, (data, failure) -> {
            if (isDestroyed()) return;
            // A link is looked for only in a successful object reply; every other case gives an
            // empty link and a message.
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
            List<NativeUsageSummary> groups = NativeUsageSummary.group(NativeApi.array(data));
            // A failed read arrives here with no groups and shows its failure message in the empty
            // state.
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
                // Positive amounts use the accent colour.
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
            // chosen copies i so each entry's lambda keeps its own mode.
            int chosen = i;
            ui.entry(card, SHIELD_MODES[i], i == mode ? "当前设置" : null, () -> shieldMode(chosen));
        }
    }

    /** Sets the mode once READ_CONTACTS and the call-screening role are held; asks for what is missing. */
    private void shieldMode(int mode) {
        // The mode is kept in shieldPending so the permission and role answers can resume the same
        // choice.
        shieldPending = mode;
        // Turning off needs nothing; other modes first need READ_CONTACTS, then the call-screening
        // role; each answer calls shieldMode again until both are held.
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
        // A denied or empty result leaves the mode as it was.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) shieldMode(shieldPending);
        else snack("需要通讯录权限才能拦截来电", false);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // Each result is offered to every matching handler by code, and the live canvas sees every
        // code.
        super.onActivityResult(code, result, data);
        if (code == VOICE_VIDEO_REQUEST && result == RESULT_OK && data != null && data.getData() != null) newVoiceFromVideo(data.getData());
        if (code == PICK_PRODUCT_IMAGE) productImagePicked(result, data);
        if (code == PICK_MEDIA) mediaPicked(result, data);
        if (liveCanvas != null) liveCanvas.onActivityResult(code, result, data);
        // Only the call-screening request reaches the checks below, which test the role directly
        // rather than the result code.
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
                // fetch runs off the UI thread; IllegalArgumentException and IllegalStateException
                // messages are shown as they are, any other exception as a network message.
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
                // A null result means message holds the error to show.
                if (result == null) {
                    snack(message, false);
                } else if (!result.isNewerThan(BuildConfig.VERSION_CODE)) {
                    snack("已是最新版本 " + BuildConfig.VERSION_NAME, true);
                } else {
                    update = result;
                    // The update is kept even when the page changed, so me shows the entry
                    // whenever it draws next; render runs only if the asking page is still shown.
                    if (alive.getAsBoolean()) render();
                }
            });
        }, "update-check").start();
    }

    // ---- canvas room: a campaign's canvas editor ----
    /** The open canvas room's editor; null when no room is shown. */
    NativeSceneEditor editor;
    /** The open canvas room's campaign. */
    JSONObject roomCampaign;
    /**
     * The open room's save session, closed by closeRoom.
     */
    private NativeCanvasSaveSession canvasSave;
    /** The room's save (banner recovery) runnable, copied with the button and name for each save. */
    private CanvasSaveRunnable roomSave;
    /** The editor's back: SessionEditorRunnable. */
    private Runnable roomBack;

    /** Opens a campaign's canvas room as a page on the current tab. */
    void openCampaign(JSONObject campaign) {
        show(() -> canvasRoom(campaign, null));
    }

    /** The home's "直接开播": opens the campaign's canvas room and starts its launch there (once, not on a later render). */
    void launchCampaign(JSONObject campaign) {
        // once holds goLive for the first drawing only; a later render of the same page reopens
        // the room without starting another launch.
        Runnable[] once = {this::goLive};
        show(() -> {
            canvasRoom(campaign, once[0]);
            once[0] = null;
        });
    }

    private void canvasRoom(JSONObject campaign, Runnable then) {
        java.util.function.BooleanSupplier alive = current();
        // room is this render's generation, handed to the room's helpers as their page token.
        int room = generation;
        body.addView(ui.text("正在打开画布…", 14, NativeUi.MUTED, false));
        api.request("GET", "/api/live/scenes/" + NativeApi.enc(campaign.optString("sceneId")) + "?workspaceId="
                + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            body.removeAllViews();
            if (failure != null) {
                body.addView(ui.text(failure.display(), 14, 0xFFE0565B, false));
                // Retry re-renders, which runs canvasRoom again.
                body.addView(ui.button("重新打开", false, this::render));
                return;
            }
            openEditor(room, campaign, NativeApi.object(data));
            // then runs only after the editor is built, so goLive finds the room open.
            if (then != null) then.run();
        });
    }

    private void openEditor(int room, JSONObject campaign, JSONObject scene) {
        // The editor takes the body edge to edge.
        body.setPadding(0, 0, 0, 0);
        JSONObject layout = NativeSceneModel.parse(scene.opt("canvas"));
        NativeCanvasSaveSession session = new NativeCanvasSaveSession();
        // Single-cell arrays let callbacks built before the editor and banner exist reach them
        // once they are set below.
        NativeSceneEditor[] editors = new NativeSceneEditor[1];
        NativeCanvasSaveBanner[] banners = new NativeCanvasSaveBanner[1];
        boolean[] exiting = new boolean[1];
        // [0] the server's canvas the edit started from (merge base), [1] the editor snapshot saved last
        String[] saved = {layout.toString(), ""};
        // leave runs closeRoom before back, so back no longer sees an editor and pops the page
        // instead of routing to the room again.
        Runnable[] leave = {() -> {
            closeRoom();
            back();
        }};
        // stay clears the exit flag that editorBack set and lets the save session edit again.
        Runnable[] stay = {() -> {
            exiting[0] = false;
            session.resumeEditing();
        }};
        LinearLayout bars = ui.column();
        header.addView(bars, new LinearLayout.LayoutParams(-1, -2));
        // A saved canvas is written into the scene object, so later reads of the scene see it.
        Consumer<JSONObject> stored = canvas -> {
            try {
                scene.put("canvas", canvas);
            } catch (JSONException ignored) {
            }
        };
        // the launch steps' facts: the cast ready, the canvas saved, the script confirmed
        boolean[] cast = {LaunchGuide.hasCast(campaign)}, fresh = {true}, script = {LaunchGuide.hasConfirmedScript(campaign)};
        TextView next = ui.text("", 13, NativeUi.INK, false);
        next.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        // steps is the launch-step banner; the cast, fresh and script arrays are changed by the
        // callbacks below and read each time it runs.
        BannerRunnable steps = new BannerRunnable(this, workspaceId, room, new JSONObject[] {campaign}, cast, fresh, next, this::goLive,
                script, "下一步：", new String[] {"布置画面", "准备口播", "开始直播"},
                new String[] {LaunchGuide.fixDetail("scene"), LaunchGuide.fixDetail("script"), "选择平台开播"});
        // recover is the room's save template: run as is, it serves the banner's recovery; run()
        // and afterSave copy it with another title, button or callback. A successful save marks
        // the canvas fresh and refreshes the steps.
        CanvasSaveRunnable recover = new CanvasSaveRunnable(this, editors, room, exiting, session, saved, scene, campaign,
                leave, stay, stored.andThen(canvas -> {
                    fresh[0] = true;
                    steps.run();
                }), "", null, layout, null, banners, null, new Runnable[1]);
        banners[0] = new NativeCanvasSaveBanner(ui, bars, recover);
        // Every edit re-reads the cast and marks the canvas unsaved; the editor's back goes
        // through roomBack, read when pressed.
        editors[0] = new NativeSceneEditor(this, ui, body, footer, scene, layout,
                "green_screen".equals(campaign.optString("outputMode")), this, this, () -> {
                    cast[0] = LaunchGuide.hasCast(campaign);
                    fresh[0] = false;
                    steps.run();
                }, () -> roomBack.run(), () -> campaignStatus(campaign), new JSONArray());
        NativeSceneEditor opened = editors[0];
        // Edit history is stored per user and scene, bound to the campaign's scope.
        opened.attachHistoryPersistence(new NativeSceneHistoryStore(this, userId, scene.optString("id")),
                () -> NativeSceneHistoryScope.binding(campaign));
        // saved[1] is the snapshot right after opening, so comparing with it tells whether
        // anything changed.
        saved[1] = opened.snapshot();
        opened.attachFooter(footer);
        NativeTemplateMarketSession market = new NativeTemplateMarketSession(this, ui, api, workspaceId, workspaceId, campaign,
                scene, layout, opened, new DialogBooleanSupplier(this, room, scene.optString("id"), opened, null, workspaceId,
                campaign), canvas -> {
                    // A market canvas becomes both the merge base and the saved snapshot, so it
                    // counts as saved.
                    opened.applyMarketCanvas(canvas);
                    saved[0] = canvas.toString();
                    saved[1] = opened.snapshot();
                    fresh[0] = true;
                    steps.run();
                });
        footer.addView(ui.button("模板市场", false, market::open));
        footer.addView(ui.button("开始直播", true, this::goLive));
        footer.addView(ui.button("语音直播", false, this::goVoiceLive));
        launchBar = ui.column();
        launchBar.setPadding(ui.d(16), ui.d(8), ui.d(16), ui.d(8));
        // The launch line stays hidden until a notice gives it text.
        launchBar.setVisibility(View.GONE);
        bars.addView(next);
        bars.addView(launchBar);
        NativeTemplateCopyBanner[] copy = new NativeTemplateCopyBanner[1];
        copy[0] = new NativeTemplateCopyBanner(ui, bars, () -> copyStatus(copy[0], campaign, scene, true),
                () -> copyStatus(copy[0], campaign, scene, false));
        // The copy banner starts from the state stored on the scene.
        copy[0].show(NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id")));
        // The room's fields are set only after everything is built; from here on closeRoom tears
        // all of it down.
        editor = opened;
        roomCampaign = campaign;
        canvasSave = session;
        roomSave = recover;
        roomBack = new SessionEditorRunnable(this, session, exiting, saved, opened, leave, stay);
        launchSteps = steps;
        // steps runs once now to show the first unfinished step.
        steps.run();
        roomPictures(opened, campaign);
    }

    /**
     * The opened room's pictures: the workspace's assets handed to the editor (it loads their posters), the product
     * pictures its canvas references, and its presenter's picture.
     */
    private void roomPictures(NativeSceneEditor room, JSONObject campaign) {
        // Each callback checks editor == room, so replies for a room closed since are dropped.
        api.request("GET", "/api/live/assets?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (editor != room) return;
            JSONArray rows = NativeApi.array(data);
            for (int i = 0; i < rows.length(); i++) room.rememberServerAsset(rows.optJSONObject(i));
        });
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
            if (editor != room) return;
            JSONArray products = NativeApi.array(NativeApi.object(data).opt("items"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                java.util.Set<String> keys = room.referencedProductImages(product.optString("id"));
                for (String url : NativeProductImages.allUrls(product)) {
                    // A template's product layer (no image key) shows the primary picture prepared as when it was bound.
                    boolean image = !Collections.disjoint(keys, NativeProductImages.keys(product, url));
                    // A key of "" marks a template product layer, which cares only about the
                    // primary URL. Example: keys {"", k1} and a primary url whose keys include k1
                    // set both flags, so one poster serves both.
                    boolean template = keys.contains("") && url.equals(product.optString("primaryImageUrl"));
                    if (!image && !template) continue;
                    api.mediaPoster(workspaceId, url, false, (poster, error) -> {
                        if (editor != room) return;
                        // A missing poster marks the product unavailable on the canvas.
                        if (!(poster instanceof Bitmap)) {
                            room.productUnavailable(product.optString("id"), "商品图片暂不可用");
                            return;
                        }
                        if (image) room.showProductImagePoster(product, url, (Bitmap) poster, null);
                        if (template) room.showProductPoster(product, (Bitmap) poster);
                    });
                }
            }
        });
        room.setAvatarEnabled(!campaign.optString("avatarId").isEmpty());
        // An empty presenter id returns at once inside avatarPicture.
        avatarPicture(room, campaign.optString("avatarId"));
    }

    /**
     * The room's launch-step banner (view): label, then the first unfinished step's title and hint (labels, hints); a tap
     * runs that step. objects[0]: the room's campaign; flags[0]: its cast ready; otherFlags[0]: the canvas saved;
     * hiddenFlags[0]: its script confirmed; action: the start.
     */
    static void showLaunchStep(MainActivity a, String name, int index, JSONObject[] objects, boolean[] flags,
            boolean[] otherFlags, TextView view, Runnable action, boolean[] hiddenFlags, String label, String[] labels, String[] hints) {
        // A banner for an older page, another workspace or another campaign object does nothing.
        if (index != a.generation || !name.equals(a.workspaceId) || objects[0] != a.roomCampaign) return;
        // The step indexes labels and hints, which openEditor builds with three entries each.
        int step = LaunchGuide.nextStep(flags[0], otherFlags[0], hiddenFlags[0]);
        view.setText(label + labels[step] + " · " + hints[step]);
        // Step 2 starts the launch and step 1 opens the script; at step 0 a ready cast saves the
        // canvas, otherwise the presenter picker opens.
        view.setOnClickListener(v -> (step == 2 ? action : step == 1 ? (Runnable) a::openScript : flags[0] ? a.roomSave : (Runnable) a::chooseAvatar).run());
    }

    /**
     * The canvas settings' 本场状态: the campaign's state and platform; a 视频号 campaign keeps its push address and
     * key here, on this device, for the media-only output's push.
     */
    private void campaignStatus(JSONObject campaign) {
        LinearLayout form = ui.column();
        form.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        form.addView(ui.text(campaign.optString("name") + " · " + campaign.optString("status") + " · "
                + NativeTemplateCampaignPicker.platformLabel(campaign), 14, NativeUi.INK, false));
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("本场状态").setView(form).setNegativeButton("关闭", null);
        // Only a campaign whose output kind is CHANNELS gets the push fields; others show the
        // state line only.
        if (OutputDestinationStore.CHANNELS.equals(campaign.optString("outputKind"))) {
            ui.space(form, 12);
            OutputDestinationStore store = new OutputDestinationStore(this);
            // Push settings are stored on this device per user, workspace and campaign.
            JSONObject saved = store.read(userId, workspaceId, campaign.optString("id"));
            EditText address = ui.field(form, "视频号推流地址", saved.optString("address"), false);
            EditText key = ui.field(form, "推流密钥", saved.optString("key"), false);
            dialog.setPositiveButton("保存推流设置", (d, w) -> {
                try {
                    // A RuntimeException from save is shown as its message; the dialog closes
                    // either way.
                    store.save(userId, workspaceId, campaign.optString("id"), OutputDestinationStore.CHANNELS,
                            address.getText().toString(), key.getText().toString());
                    snack("推流设置已保存", true);
                } catch (RuntimeException e) {
                    snack(e.getMessage(), false);
                }
            });
        }
        dialog.show();
    }

    /** The copy-adaptation banner's actions: retry the adaptation once, or read its state again. */
    private void copyStatus(NativeTemplateCopyBanner copy, JSONObject campaign, JSONObject scene, boolean retry) {
        java.util.function.BooleanSupplier alive = current();
        String path = "/api/live/scenes/" + NativeApi.enc(scene.optString("id"));
        JSONObject request = null;
        try {
            // A retry request is built from the stored copy state; a build error is shown and
            // nothing is sent.
            if (retry) request = NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id"))
                    .retryRequest(workspaceId, scene.optString("id"));
        } catch (JSONException | RuntimeException e) {
            snack(e.getMessage(), false);
            return;
        }
        copy.busy(true);
        // A retry POSTs to template-copy; otherwise the scene is read again.
        api.request(retry ? "POST" : "GET", retry ? path + "/template-copy" : path + "?workspaceId=" + NativeApi.enc(workspaceId),
                request, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            copy.busy(false);
            if (failure != null) {
                snack(failure.display(), false);
                return;
            }
            // Either reply's templateCopyState replaces the scene's, so later reads of the scene
            // show it.
            JSONObject state = NativeApi.object(data).optJSONObject("templateCopyState");
            try {
                scene.put("templateCopyState", state);
            } catch (JSONException ignored) {
            }
            copy.show(NativeTemplateCopyStatus.read(scene, campaign.optString("id"), scene.optString("id")));
        });
    }

    /** Whether a dialog or request opened from the canvas room still belongs to the room shown now. */
    static boolean roomCurrent(MainActivity a, int index, String key, NativeSceneEditor editor,
            AlertDialog dialog, String name, JSONObject json) {
        // Example: a dialog opened at generation 9 for scene s1 is stale once generation moves,
        // the editor changes, the workspace changes, the campaign points at another scene, or that
        // dialog is no longer showing; a null dialog skips the last test.
        return index == a.generation && a.editor == editor && name.equals(a.workspaceId)
                && key.equals(json.optString("sceneId")) && (dialog == null || dialog.isShowing());
    }

    /** Ends the open room: camera and save fence stop, the footer goes back to the shell. */
    private void closeRoom() {
        if (editor == null) return;
        // The live canvas goes first because closeLive still uses the editor.
        closeLive();
        if (launch != null) launch.cancel();
        launch = null;
        launchBar = null;
        launchSteps = null;
        // Camera and save session end before the fields are cleared, while they are still
        // reachable.
        editor.destroyCamera();
        canvasSave.close();
        editor = null;
        roomCampaign = null;
        roomSave = null;
        roomBack = null;
        ViewGroup frame = (ViewGroup) scroll.getParent();
        // If the footer is no longer in the shell's frame, it is put back right after the scroll
        // view, above the tab bar.
        if (footer.getParent() != frame) {
            ((ViewGroup) footer.getParent()).removeView(footer);
            frame.addView(footer, frame.indexOfChild(scroll) + 1, new LinearLayout.LayoutParams(-1, -2));
        }
        footer.setVisibility(View.VISIBLE);
    }

    /** The editor's save button. */
    @Override
    public void run(TextView button, String title, JSONObject layout) {
        // A save from the editor's button copies the room's save with this title, layout and
        // button; with no room open, roomSave is null and nothing happens.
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
    static void saveCanvas(MainActivity a, NativeSceneEditor[] editors, int index, boolean[] flags,
            NativeCanvasSaveSession session, String[] names, JSONObject draft, JSONObject config, Runnable[] stopActions,
            Runnable[] cancelActions, Consumer callback, String title, String[] labels, JSONObject payload, boolean[] doneFlags,
            NativeCanvasSaveBanner[] banners, TextView statusView, Runnable[] finishActions) {
        NativeSceneEditor editor = editors[0];
        // A save for another page, a cleared editor or an inactive session does nothing.
        if (editor == null || index != a.generation || !session.active()) return;
        String path = "/api/live/scenes/" + NativeApi.enc(draft.optString("id"));
        Runnable again = () -> saveCanvas(a, editors, index, flags, session, names, draft, config,
                stopActions, cancelActions, callback, title, labels, payload, doneFlags, banners, statusView, finishActions);
        // After a failed or conflicting save the session needs recovery: the server's canvas is
        // read and merged first, then the save runs again.
        if (session.needsRecovery()) {
            int token = session.beginRecovery();
            // A zero token means recovery did not start, and the call ends.
            if (token == 0) return;
            banners[0].busy();
            a.api.request("GET", path + "?workspaceId=" + NativeApi.enc(a.workspaceId), null, (data, failure) -> {
                String problem = failure == null ? null : failure.display();
                JSONObject merged = null;
                if (failure == null) {
                    try {
                        JSONObject remote = NativeSceneModel.parse(NativeApi.object(data).opt("canvas"));
                        // A three-way merge: names[0] is the base the edit began from, payload the
                        // edit, remote the server's canvas; remote then becomes the new base.
                        merged = NativeSceneCanvasMerge.merge(new JSONObject(names[0]), payload, remote);
                        names[0] = remote.toString();
                    } catch (JSONException | IllegalArgumentException e) {
                        problem = e.getMessage();
                    }
                }
                // Recovery counts only if the merge exists, the session is still active and the
                // editor accepts the merged canvas.
                boolean resolved = merged != null && session.active() && editor.replaceServerCanvas(merged);
                // A stale token makes completeRecovery false, and the reply is ignored.
                if (!session.completeRecovery(token, resolved)) return;
                if (resolved) {
                    // A resolved recovery runs the save again, now against the new base.
                    again.run();
                } else {
                    // Clearing flags[0] cancels leaving after the save, so a later save does not
                    // close the room.
                    flags[0] = false;
                    banners[0].show(problem, failure == null);
                }
            });
            return;
        }
        int token = session.beginSave();
        // A zero token refuses the save and also cancels leaving.
        if (token == 0) {
            flags[0] = false;
            return;
        }
        // The snapshot is taken before sending, so edits made while the request is out still count
        // as unsaved afterwards.
        String snapshot = editor.snapshot();
        JSONObject request;
        JSONObject canvas;
        try {
            // payload is copied, so the canvas sent and later stored does not change with the
            // caller's object.
            canvas = new JSONObject(payload.toString());
            // An empty title uses the scene's name; expectedCanvas is the base the edit began
            // from.
            request = NativeApi.obj("workspaceId", a.workspaceId, "name", title.isEmpty() ? editor.sceneName() : title,
                    "canvas", canvas, "expectedCanvas", new JSONObject(names[0]));
        } catch (JSONException e) {
            session.completeSave(token);
            return;
        }
        if (statusView != null) statusView.setEnabled(false);
        a.api.request("PATCH", path, request, (data, failure) -> {
            if (statusView != null) statusView.setEnabled(true);
            // A stale token drops the reply, but the button is re-enabled first in any case.
            if (!session.completeSave(token)) return;
            if (failure != null) {
                // Every failed save requires recovery; a status of 409 passes true to the banner.
                session.requireRecovery();
                flags[0] = false;
                banners[0].show(failure.display(), failure.status == 409);
                return;
            }
            // On success the sent canvas becomes the new base and the pre-send snapshot the saved
            // one.
            names[0] = canvas.toString();
            names[1] = snapshot;
            banners[0].clear();
            callback.accept(canvas);
            a.snack("画布已保存", true);
            if (flags[0]) stopActions[0].run();
        });
    }

    /** The editor's back: leaves at once without unsaved changes, else asks to save, discard or stay. */
    static void editorBack(MainActivity a, NativeCanvasSaveSession session, boolean[] flags,
            String[] names, NativeSceneEditor editor, Runnable[] stopActions, Runnable[] cancelActions) {
        // flags[0] is set while the leave dialog shows, so a second back does not open another.
        if (a.editor != editor || flags[0]) return;
        // Unchanged since the last save: the room is left at once.
        if (editor.snapshot().equals(names[1])) {
            stopActions[0].run();
            return;
        }
        flags[0] = true;
        session.pauseForExit();
        new AlertDialog.Builder(a).setTitle("画布还没有保存").setMessage("离开前要保存这次修改吗？")
                .setPositiveButton("保存并离开", (d, w) -> {
                    // Save and leave resumes the session, then runs roomSave with flags[0] still
                    // true, so a successful save leaves the room; a failed one clears the flag.
                    session.resumeEditing();
                    a.roomSave.run();
                })
                .setNegativeButton("不保存", (d, w) -> stopActions[0].run())
                .setNeutralButton("继续编辑", (d, w) -> cancelActions[0].run())
                .setOnCancelListener(d -> cancelActions[0].run())
                .show();
    }

    // ---- going live: preflight, capacity, the session's live canvas and its report; voice-only live ----
    /** The room's live canvas while one is attached. */
    NativeLiveCanvas liveCanvas;
    /** The room's canvas launch in progress, and the voice-only one. */
    NativeCanvasLaunch launch;
    /**
     * The voice-only launch in progress; a new one cancels it.
     */
    NativeVoiceLaunch voiceLaunch;
    /** Counts launches; a launch is current while it holds the newest number. */
    private int launchOwner;
    /** The room's launch line (messages, repair steps, the voice session's state); null without a room. */
    private LinearLayout launchBar;
    /** The room's launch-step banner; it belongs to the room whose campaign is its objects[0]. */
    private BannerRunnable launchSteps;

    /**
     * The room's "开始直播": a canvas without a presenter plays as media-only output; one with a presenter saves the canvas
     * and the voice source, checks readiness, then opens the session's live canvas.
     */
    void goLive() {
        NativeSceneEditor room = editor;
        if (room == null) return;
        // Without a presenter layer, the canvas is saved and the media-only output activity
        // starts, with nothing attached to the room.
        if (!room.needsLiveAvatar()) {
            JSONObject campaign = roomCampaign;
            afterSave(room, () -> editor == room, () -> startActivity(new Intent(this, NativeMediaOutputActivity.class)
                    .putExtra("workspaceId", workspaceId).putExtra("campaignId", campaign.optString("id"))
                    .putExtra("sceneId", campaign.optString("sceneId")).putExtra("userId", userId)));
            return;
        }
        // A live canvas already attached is shown again instead of starting a second launch.
        if (liveCanvas != null) {
            room.showLiveMode();
            return;
        }
        if (launch != null) launch.cancel();
        // ++launchOwner makes this launch the newest; launching() compares it with the counter and
        // the start time.
        NativeCanvasLaunch started = new NativeCanvasLaunch(++launchOwner, System.currentTimeMillis());
        launch = started;
        // The launch goes on after the save only while launching() still holds.
        afterSave(room, () -> launching(started, room),
                () -> room.saveVoiceSourceBeforeStart(() -> preflight(started, room), message -> launchFailed(started, message)));
    }

    /** Saves the room's unsaved changes first (none: at once), then runs next while still holds. */
    private void afterSave(NativeSceneEditor room, BooleanSupplier still, Runnable next) {
        CanvasSaveRunnable s = roomSave;
        // With no change since the last save, next runs at once.
        if (room.snapshot().equals(s.names[1])) {
            next.run();
            return;
        }
        // The copy's callback keeps the room's usual after-save step, then runs next only if still
        // holds.
        Consumer<JSONObject> saved = canvas -> {
            s.callback.accept(canvas);
            if (still.getAsBoolean()) next.run();
        };
        new CanvasSaveRunnable(this, s.editors, s.index, s.flags, s.session, s.names, s.draft, s.config, s.stopActions,
                s.cancelActions, saved, room.sceneName(), s.labels, s.payload, s.doneFlags, s.banners, null, s.finishActions).run();
    }

    private boolean launching(NativeCanvasLaunch l, NativeSceneEditor room) {
        // A launch is current while it is the stored launch, the room is the same editor and the
        // launch itself accepts the counter, destroy state and time.
        return l == launch && editor == room && l.isCurrent(launchOwner, isDestroyed(), System.currentTimeMillis());
    }

    private String launchQuery() {
        return "?workspaceId=" + NativeApi.enc(workspaceId) + "&campaignId=" + NativeApi.enc(roomCampaign.optString("id"));
    }

    /** The server's launch checks: all passed → the session; only the GPU worker missing → capacity; else the repair steps. */
    private void preflight(NativeCanvasLaunch l, NativeSceneEditor room) {
        notice("正在检查开播条件…");
        // Each request takes an epoch; acceptResponse drops replies to requests superseded since.
        int epoch = l.beginRequest();
        api.request("GET", "/api/live/preflight" + launchQuery(), null, (data, failure) -> {
            if (!launching(l, room) || !l.acceptResponse(epoch)) return;
            if (failure != null) {
                retryOrFail(l, room, epoch, NativeCanvasLaunch.Recovery.CHECK, failure);
                return;
            }
            JSONArray failed = LaunchGuide.failedChecks(NativeApi.array(NativeApi.object(data).opt("checks")));
            // No failed checks leads to the session; only capacity missing leads to the worker
            // wait; anything else to the repair list.
            if (failed.length() == 0) session(l, room);
            else if (NativeCanvasLaunch.onlyCapacityMissing(failed)) capacity(l, room);
            else repair(l, LaunchGuide.repairSteps(failed));
        });
    }

    /** Each repair step: what to do, and its action where the app has one. */
    private void repair(NativeCanvasLaunch l, JSONArray steps) {
        // launchFailed writes the headline first; each step then adds its lines under it.
        launchFailed(l, "开播检查未通过，请按提示完成设置后重试。");
        for (int i = 0; i < steps.length(); i++) {
            String code = steps.optJSONObject(i).optString("code");
            launchBar.addView(ui.text(LaunchGuide.fixDetail(code), 13, NativeUi.MUTED, false));
            // Codes map to the app's own pages; a code with no mapping, or no label, gets its text
            // only.
            Runnable fix = "script".equals(code) ? this::openScript : LaunchGuide.isCast(code) ? this::chooseAvatar
                    : "concurrency".equals(code) ? () -> openTab("campaigns") : "products".equals(code) ? () -> openTab("products")
                    : "balance".equals(code) || "billing".equals(code) ? this::purchase : null;
            if (fix != null && !LaunchGuide.fixLabel(code).isEmpty()) launchBar.addView(ui.button(LaunchGuide.fixLabel(code), false, fix));
        }
    }

    /** Follows the GPU worker: asks for it once, waits while it starts, checks again once it is ready. */
    private void capacity(NativeCanvasLaunch l, NativeSceneEditor room) {
        notice("正在准备直播资源…");
        String campaignId = roomCampaign.optString("id");
        int epoch = l.beginRequest();
        api.request("GET", "/api/live/capacity" + launchQuery(), null, (data, failure) -> {
            if (!launching(l, room) || !l.acceptResponse(epoch)) return;
            if (failure != null) {
                retryOrFail(l, room, epoch, NativeCanvasLaunch.Recovery.CAPACITY, failure);
                return;
            }
            JSONObject status = NativeApi.object(data);
            l.observeCapacity(status);
            // A session the server already started for this attempt opens directly; a failure it
            // reports ends the launch.
            String auto = l.ownAutoLaunchSessionId(status);
            String autoFailed = l.ownAutoLaunchFailure(status);
            NativeCanvasLaunch.CapacityAction action = l.capacityAction(status);
            if (!auto.isEmpty()) openLive(l, room, auto);
            else if (!autoFailed.isEmpty()) launchFailed(l, autoFailed);
            else if (action == NativeCanvasLaunch.CapacityAction.RECHECK) preflight(l, room);
            else if (action == NativeCanvasLaunch.CapacityAction.WAIT) {
                // WAIT asks again after RECOVERY_DELAY_MS while this launch is current.
                body.postDelayed(() -> {
                    if (launching(l, room)) capacity(l, room);
                }, NativeCanvasLaunch.RECOVERY_DELAY_MS);
            } else if (action == NativeCanvasLaunch.CapacityAction.REQUEST && l.requestCapacityOnce()) {
                // REQUEST asks for capacity once per launch; a second REQUEST falls through to the
                // failure branch.
                int request = l.beginRequest();
                api.request("POST", "/api/live/capacity", NativeAvatarTransport.videoCapacityTarget(workspaceId, campaignId, true),
                        (reply, refused) -> {
                            if (!launching(l, room) || !l.acceptResponse(request)) return;
                            if (refused != null) retryOrFail(l, room, request, NativeCanvasLaunch.Recovery.CAPACITY, refused);
                            else capacity(l, room);
                        });
            } else {
                launchFailed(l, LaunchGuide.fixDetail("gpu"));
            }
        });
    }

    /** Opens the campaign's session that already runs, else asks for a new one (once). */
    private void session(NativeCanvasLaunch l, NativeSceneEditor room) {
        notice("正在开始直播…");
        String campaignId = roomCampaign.optString("id");
        int epoch = l.beginRequest();
        api.request("GET", "/api/live/sessions?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!launching(l, room) || !l.acceptResponse(epoch)) return;
            if (failure != null) {
                retryOrFail(l, room, epoch, NativeCanvasLaunch.Recovery.SESSION, failure);
                return;
            }
            JSONArray sessions = NativeApi.array(data);
            // A known failure for the campaign ends the launch; a running session is reused; a new
            // one is created at most once.
            String known = l.knownSessionFailure(sessions, campaignId);
            String running = l.reconciledSessionIdForAttempt(sessions, campaignId);
            if (!known.isEmpty()) launchFailed(l, known);
            else if (!running.isEmpty()) openLive(l, room, running);
            else if (!l.requestSessionOnce()) launchFailed(l, "本场直播准备失败，请查看直播状态后重试。");
            else {
                int create = l.beginRequest();
                api.request("POST", "/api/live/sessions", NativeAvatarTransport.videoSessionTarget(workspaceId, campaignId), (made, refused) -> {
                    if (!launching(l, room) || !l.acceptResponse(create)) return;
                    if (refused != null) retryOrFail(l, room, create, NativeCanvasLaunch.Recovery.SESSION, refused);
                    else openLive(l, room, NativeApi.object(made).optString("id"));
                });
            }
        });
    }

    /** A failed launch request: a passing fault runs its step again after a pause; any other ends the launch with its message. */
    private void retryOrFail(NativeCanvasLaunch l, NativeSceneEditor room, int epoch, NativeCanvasLaunch.Recovery step,
            NativeApi.Failure failure) {
        // Only a recoverable failure that awaitRecovery accepts is retried; any other ends the
        // launch with its message.
        if (!NativeCanvasLaunch.recoverableFailure(failure.status, failure.getMessage()) || !l.awaitRecovery(epoch, step)) {
            launchFailed(l, failure.display());
            return;
        }
        // Before a capacity retry, the launch is marked as not knowing the capacity outcome.
        if (step == NativeCanvasLaunch.Recovery.CAPACITY) l.capacityResultUncertain();
        body.postDelayed(() -> {
            // The step run after the pause is the one takeRecovery returns; null or a stale launch
            // ends it.
            NativeCanvasLaunch.Recovery next = l.takeRecovery(epoch);
            if (next == null || !launching(l, room)) return;
            if (next == NativeCanvasLaunch.Recovery.CHECK) preflight(l, room);
            else if (next == NativeCanvasLaunch.Recovery.CAPACITY) capacity(l, room);
            else session(l, room);
        }, NativeCanvasLaunch.RECOVERY_DELAY_MS);
    }

    private void launchFailed(NativeCanvasLaunch l, String message) {
        // The launch is cancelled, cleared only if it is still the stored one, and its message
        // goes to the launch line.
        l.cancel();
        if (launch == l) launch = null;
        notice(message);
    }

    /** The room's launch line shows this message (hidden when empty). */
    private void notice(String message) {
        // Without a room launchBar is null, and the message goes nowhere.
        if (launchBar == null) return;
        launchBar.removeAllViews();
        // An empty message hides the line; it still holds an empty text view.
        launchBar.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        launchBar.addView(ui.text(message, 13, NativeUi.INK, false));
    }

    /** The session's extras for its live canvas. */
    private Intent liveIntent(Intent intent, JSONObject campaign, String sessionId) {
        return intent.putExtra("workspaceId", workspaceId).putExtra("sessionId", sessionId).putExtra("userId", userId)
                .putExtra("campaignId", campaign.optString("id")).putExtra("campaignName", campaign.optString("name"));
    }

    /** Puts the session's live canvas on the room's stage; it starts the session once the worker is ready. */
    private void openLive(NativeCanvasLaunch l, NativeSceneEditor room, String sessionId) {
        // The launch ends here; from now on the live canvas runs the session.
        l.cancel();
        launch = null;
        notice("");
        NativeLiveCanvas[] canvas = new NativeLiveCanvas[1];
        // The one-cell array lets the end callback name the canvas it belongs to.
        canvas[0] = new NativeLiveCanvas(this, liveIntent(new Intent(), roomCampaign, sessionId).putExtra("autoStartWhenReady", true),
                room::showEditMode, room::showLiveSourcePicker, () -> liveEnded(room, canvas[0], sessionId));
        liveCanvas = canvas[0];
        room.attachLiveCanvas(liveCanvas);
        liveCanvas.start();
    }

    /** The home's "打开直播画布": the running session's canvas, full screen. */
    private void openSession(JSONObject campaign, String sessionId) {
        startActivity(liveIntent(new Intent(this, NativeOutputActivity.class), campaign, sessionId));
    }

    /** The session was stopped from its canvas: its report (duration, consumed, balance), then the room's editor again. */
    private void liveEnded(NativeSceneEditor room, NativeLiveCanvas canvas, String sessionId) {
        api.request("GET", "/api/live/sessions/" + NativeApi.enc(sessionId) + "?workspaceId=" + NativeApi.enc(workspaceId), null,
                (data, failure) -> {
                    // A report for a room or canvas no longer shown is dropped.
                    if (editor != room || liveCanvas != canvas) return;
                    // A failed read still shows the dialog, built from an empty object.
                    JSONObject session = NativeApi.object(data);
                    new AlertDialog.Builder(this).setTitle("本场直播已结束")
                            .setMessage("直播时长：" + NativeSessionReport.duration(session) + "\n本场消耗："
                                    + NativeSessionReport.consumed(session) + "\n剩余：" + NativeSessionReport.balance(session))
                            .setPositiveButton("返回画布", null)
                            .setOnDismissListener(d -> {
                                // Closing the report detaches the canvas only if it is still the
                                // one that ended.
                                if (liveCanvas == canvas) closeLive();
                            })
                            .show();
                });
    }

    /** Takes the live canvas off the room's stage; the editor shows the canvas for editing. */
    private void closeLive() {
        if (liveCanvas == null) return;
        // The editor detaches before the canvas stops, then the canvas is destroyed.
        editor.detachLiveCanvas();
        liveCanvas.stop();
        liveCanvas.destroy();
        liveCanvas = null;
    }

    /** The room's "语音直播": a voice-only session in the campaign's voice, played by VoiceLivePlaybackService. */
    private void goVoiceLive() {
        JSONObject room = roomCampaign;
        if (voiceLaunch != null) voiceLaunch.cancel();
        // Both launch kinds share launchOwner, so this number also moves past any canvas launch.
        NativeVoiceLaunch l = new NativeVoiceLaunch(++launchOwner, workspaceId, room.optString("id"), userId,
                NativeVoicePlaybackGuard.authentication(api.cookieHeader()));
        voiceLaunch = l;
        notice("正在准备语音直播…");
        String ws = "?workspaceId=" + NativeApi.enc(workspaceId);
        // Stock and own voices are read in sequence; the second read runs even after the first
        // failed, and either failure ends the launch.
        api.request("GET", "/api/live/stock-voices" + ws, null, (stock, f1) -> api.request("GET", "/api/live/voices" + ws, null, (mine, f2) -> {
            if (!voiceCurrent(l)) return;
            if (f1 != null || f2 != null) {
                voiceFailed(l, (f1 != null ? f1 : f2).display());
                return;
            }
            JSONArray voices = NativeApi.array(stock);
            JSONArray own = NativePersonalVoiceCatalog.readyPersonal(NativeApi.array(mine), userId, workspaceId);
            for (int i = 0; i < own.length(); i++) voices.put(own.opt(i));
            String voiceId = room.optString("voiceId");
            // The campaign's voice must resolve without another selection, and capacity may be
            // asked for only once per launch.
            JSONObject choice = NativeVoiceLaunchChoice.resolve(NativeVoicePreference.mode(room.optString("voiceMode"), voiceId, voiceId, null),
                    voiceId, null, voices, false);
            if (choice.optBoolean("needsSelection") || !l.capacity.requestOnce()) {
                voiceFailed(l, LaunchGuide.fixDetail("voice"));
                return;
            }
            // The same clientIntentId goes with the capacity request and the session create.
            api.request("POST", "/api/live/voice-capacity", NativeApi.obj("workspaceId", workspaceId, "campaignId", room.optString("id"),
                    "clientIntentId", l.capacity.clientIntentId), (cycle, refused) -> {
                // requestSettled runs before the current check, so the capacity state is settled
                // even for a stale launch.
                l.capacity.requestSettled();
                if (!voiceCurrent(l)) return;
                if (refused != null || !l.capacity.recordResponse(NativeApi.object(cycle)) || !l.requestSessionOnce()) {
                    voiceFailed(l, refused != null ? refused.display() : LaunchGuide.fixDetail("gpu"));
                    return;
                }
                api.request("POST", "/api/live/sessions", NativeApi.obj("workspaceId", workspaceId, "campaignId", room.optString("id"),
                        "outputMode", "voice_only", "voiceId", NativeApi.object(choice.opt("voice")).optString("id"),
                        "clientIntentId", l.capacity.clientIntentId), (made, failure) -> {
                    JSONObject session = NativeApi.object(made);
                    String sessionId = session.optString("id");
                    // A refused create is recorded on the launch before the checks below.
                    if (failure != null) l.creationRejected();
                    // createdSession records the new id, so a later voiceFailed can stop a session
                    // this launch made.
                    if (failure != null || !l.createdSession(sessionId) || !voiceCurrent(l) || !l.requestStartOnce(sessionId)) {
                        voiceFailed(l, failure != null ? failure.display() : "");
                        return;
                    }
                    api.request("PATCH", "/api/live/sessions/" + NativeApi.enc(sessionId), NativeApi.obj("workspaceId", workspaceId,
                            "action", "start"), (started, error) -> {
                        if (!voiceCurrent(l) || error != null) {
                            voiceFailed(l, error != null ? error.display() : "");
                            return;
                        }
                        // The playback service is started in the foreground; its verdict comes
                        // back through the ResultReceiver on the main looper.
                        startForegroundService(new Intent(this, VoiceLivePlaybackService.class).setAction(VoiceLivePlaybackService.ACTION_START)
                                .putExtra(VoiceLivePlaybackService.EXTRA_MANIFEST, session.optString("manifestUrl"))
                                .putExtra(VoiceLivePlaybackService.EXTRA_SESSION, sessionId)
                                .putExtra(VoiceLivePlaybackService.EXTRA_WORKSPACE, workspaceId)
                                .putExtra(VoiceLivePlaybackService.EXTRA_ACCOUNT, userId)
                                .putExtra(VoiceLivePlaybackService.EXTRA_AUTHENTICATION, l.authentication)
                                .putExtra(VoiceLivePlaybackService.EXTRA_RESULT, new android.os.ResultReceiver(new android.os.Handler(android.os.Looper.getMainLooper())) {
                                    @Override
                                    protected void onReceiveResult(int result, Bundle outcome) {
                                        // Any result but PLAYBACK_ACCEPTED fails the launch with
                                        // the service's message.
                                        if (result == VoiceLivePlaybackService.PLAYBACK_ACCEPTED) l.complete();
                                        else voiceFailed(l, outcome.getString("message", ""));
                                    }
                                }));
                    });
                });
            });
        }));
    }

    private boolean voiceCurrent(NativeVoiceLaunch l) {
        // The voice launch is current only while it is the stored one, under the same counter and
        // workspace.
        return l.isCurrent(voiceLaunch, launchOwner, false, false, workspaceId);
    }

    /** Ends a voice launch with its message; a session it made and did not hand to playback is stopped. */
    private void voiceFailed(NativeVoiceLaunch l, String message) {
        l.cancel();
        // Only the current launch writes the notice; a session made by an older one is still
        // stopped.
        if (voiceLaunch == l) notice(message);
        stopVoiceSession(l);
    }

    /** Stops the session a failed voice launch made, again after a pause while its stop attempts last. */
    private void stopVoiceSession(NativeVoiceLaunch l) {
        // An empty id means there is nothing to stop.
        String made = l.takeSessionToStop();
        if (made.isEmpty()) return;
        api.request("PATCH", "/api/live/sessions/" + NativeApi.enc(made), NativeApi.obj("workspaceId", l.workspaceId, "action", "stop"),
                (data, failure) -> {
                    l.finishStop(failure == null);
                    // Stops are tried again after RECOVERY_DELAY_MS while shouldRetryStop holds.
                    if (l.shouldRetryStop()) body.postDelayed(() -> stopVoiceSession(l), NativeCanvasLaunch.RECOVERY_DELAY_MS);
                });
    }

    /** The voice playback's state changes: the room shows the session's state, and its stop while it plays. */
    private final android.content.BroadcastReceiver voiceState = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            // Each broadcast reads the session's status again; with no room open, nothing is
            // shown.
            String sessionId = intent.getStringExtra(VoiceLivePlaybackService.EXTRA_SESSION);
            String ws = intent.getStringExtra(VoiceLivePlaybackService.EXTRA_WORKSPACE);
            api.request("GET", "/api/live/sessions/" + NativeApi.enc(sessionId) + "?workspaceId=" + NativeApi.enc(ws), null, (data, failure) -> {
                if (failure != null || launchBar == null) return;
                String status = NativeApi.object(data).optString("status");
                notice(NativeVoiceSessionState.canvasNotice(status));
                // A status that is not terminal adds a stop button that sends ACTION_STOP to the
                // playback service.
                if (!NativeVoiceSessionState.terminal(status)) launchBar.addView(ui.button("停止语音直播", false, () -> startService(
                        new Intent(MainActivity.this, VoiceLivePlaybackService.class).setAction(VoiceLivePlaybackService.ACTION_STOP)
                                .putExtra(VoiceLivePlaybackService.EXTRA_SESSION, sessionId)
                                .putExtra(VoiceLivePlaybackService.EXTRA_WORKSPACE, ws)
                                .putExtra(VoiceLivePlaybackService.EXTRA_ACCOUNT, userId))));
            });
        }
    };

    // ---- canvas assets: media, presenter, product images, stickers, backdrops, commerce templates ----
    private static final int PICK_MEDIA = 909;
    /** Where a picked file goes: {slot, callback, editor} of the chooseMedia call that opened the system picker. */
    private Object[] pickedMedia;
    /**
     * The open presenter picker, kept in a field after it is shown.
     */
    NativeCanvasAvatarPicker avatarPicker;

    /** A dialog with a scrolling body, shown now; its "still open" check is part of current(). */
    private AlertDialog assetDialog(String title, View content) {
        // The dialog is shown before it is returned, so callers can dismiss it at once.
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
        TextView status = ui.text("正在读取素材库…", 13, NativeUi.MUTED, false);
        AlertDialog[] dialog = new AlertDialog[1];
        ui.action(list, "从手机选择" + label, true, () -> {
            dialog[0].dismiss();
            // pickedMedia keeps the slot, the callback and this room's editor until mediaPicked
            // reads them.
            pickedMedia = new Object[] {slot, callback, editor};
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType(slot + "/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_MEDIA);
        });
        if (!"video".equals(slot)) ui.action(list, "AI 生成图片", false, () -> {
            dialog[0].dismiss();
            generateImage(callback);
        });
        ui.space(list, 8);
        list.addView(status);
        // The dialog is built after its actions, but before any tap can happen, so dialog[0] is
        // set when they run.
        dialog[0] = assetDialog("选择" + label, list);
        api.request("GET", "/api/live/assets?workspaceId=" + NativeApi.enc(workspaceId) + "&kind=" + NativeApi.enc(slot), null, (data, failure) -> {
            if (!alive.getAsBoolean() || !dialog[0].isShowing()) return;
            JSONArray rows = NativeApi.array(data);
            // The status line shows the failure, an empty note, or a library heading.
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
        // The field is cleared before the checks, so one result is used only once.
        pickedMedia = null;
        // A file picked for a room that is no longer shown is dropped.
        if (picked == null || picked[2] != editor || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String slot = (String) picked[0];
        String type = getContentResolver().getType(data.getData());
        // A type that does not match the slot is replaced: an image pick reported as
        // application/octet-stream becomes image/png.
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
                // getJSONArray throws on a reply without urls, and then no asset is created.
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
        // Without an editor the ratio defaults to 9:16.
        String ratio = editor == null ? "9:16" : editor.aspectRatio();
        LinearLayout form = ui.column();
        form.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        EditText prompt = ui.field(form, "图片描述", "", true);
        TextView status = ui.text("正在查询积分费用…", 13, NativeUi.MUTED, false);
        form.addView(status);
        String[] policy = {""};
        // The key is made once per dialog and sent with every start tap, so retries carry the same
        // key.
        String key = "scene-image-" + UUID.randomUUID();
        AlertDialog dialog = assetDialog("AI 生成图片", form);
        TextView[] start = new TextView[1];
        start[0] = ui.button("开始生成", true, () -> {
            JSONObject request;
            try {
                // create's IllegalArgumentException or JSON error shows its message on the status
                // line, and nothing is sent.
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
            // A policy id is kept only from a successful, available quote; otherwise it stays
            // empty.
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
            // Success needs a result asset; the dialog then closes and the asset is handed on.
            if (failure == null && "success".equals(task.optString("status")) && asset != null) {
                dialog.dismiss();
                callback.accept(asset);
            } else if (failure == null && ("failed".equals(task.optString("status")) || "canceled".equals(task.optString("status")))) {
                status.setText(NativeApi.object(task.optJSONObject("info")).optString("errorMessage", "生成未成功；积分会退回。"));
            } else {
                // Anything else, a failed poll included, asks again after 2 seconds while the
                // dialog is open and the page current.
                body.postDelayed(() -> pollImage(taskId, alive, dialog, status, callback), 2000);
            }
        });
    }

    @Override
    public void loadPoster(JSONObject media, Consumer<Bitmap> callback) {
        NativeApi.Result done = (value, failure) -> {
            // A result that is not a bitmap is dropped, and callback is not called.
            if (value instanceof Bitmap) callback.accept((Bitmap) value);
        };
        String imageAsset = media.optString("imageAsset");
        // Bundled images load synchronously; a catalog presenter without a URL loads by catalog
        // id; anything else by URL.
        if (!imageAsset.isEmpty()) {
            Bitmap bitmap = NativePresetProductsView.loadImage(this, imageAsset, 1024);
            if (bitmap != null) callback.accept(bitmap);
        } else if (!media.optString("catalogId").isEmpty() && media.optString("url").isEmpty()) {
            api.catalogAvatarPoster(workspaceId, media.optString("catalogId"), done);
        } else {
            // A product image key pins url; otherwise url falls back to primaryImageUrl.
            String url = media.has("productImageKey") ? media.optString("url") : media.optString("url", media.optString("primaryImageUrl"));
            api.mediaPoster(workspaceId, url, "video".equals(media.optString("kind")), done);
        }
    }

    @Override
    public void chooseAvatar() {
        NativeSceneEditor room = editor;
        // The campaign comes from the room's save template.
        JSONObject campaign = roomSave.config;
        BooleanSupplier alive = current();
        avatarPicker = new NativeCanvasAvatarPicker(this, ui, api, workspaceId, campaign.optString("avatarId"), room::avatarPickerBackdrop,
                new NativeCanvasAvatarPicker.Actions() {
            @Override public boolean current() {
                // The picker's actions act only while the page and this room are both current.
                return alive.getAsBoolean() && editor == room;
            }

            @Override public void select(JSONObject avatar, boolean catalog, Runnable done, Consumer<String> failed) {
                if (!catalog) {
                    bindAvatar(room, avatar, done, failed);
                    return;
                }
                // The idempotency key is the same for a repeated pick of one catalog presenter in
                // one campaign.
                JSONObject copy = NativeApi.obj("workspaceId", workspaceId, "catalogId", avatar.optString("id"),
                        "idempotencyKey", campaign.optString("id") + ":canvas:" + avatar.optString("id"));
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
        // A presenter layer that cannot take the selection fails before any request.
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
                // The campaign object takes the new id only after the server accepted the cast.
                campaign.put("avatarId", id);
            } catch (JSONException ignored) {
            }
            if (room.showSelectedAvatar(id, name)) {
                done.run();
                // The new presenter's picture loads once the layer shows it.
                avatarPicture(room, id);
            } else {
                failed.accept("当前主播图层无法替换，请重新选择图层");
            }
        });
    }

    /** The presenter's picture on the room's canvas: its source image, else its thumbnail, else a frame of its source video. */
    private void avatarPicture(NativeSceneEditor room, String avatarId) {
        if (avatarId.isEmpty()) return;
        room.showAvatarPosterLoading();
        api.request("GET", "/api/live/avatars/" + NativeApi.enc(avatarId) + "?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (editor != room) return;
            JSONObject avatar = NativeApi.object(data);
            // Example: with no source image and no thumbnail, the source video URL is used and
            // mediaPoster is asked for a video frame, since image is empty.
            String image = avatar.optString("activeVersionSourceImageUrl");
            if (image.isEmpty()) image = avatar.optString("thumbnailUrl");
            String media = image.isEmpty() ? avatar.optString("activeVersionSourceVideoUrl") : image;
            if (failure != null || media.isEmpty()) {
                room.showAvatarUnavailable(failure != null ? failure.display() : "主播预览暂不可用");
                return;
            }
            api.mediaPoster(workspaceId, media, image.isEmpty(), (poster, error) -> {
                if (editor != room) return;
                if (poster instanceof Bitmap) room.showAvatarPoster(avatarId, (Bitmap) poster);
                else room.showAvatarUnavailable(error.display());
            });
        });
    }

    // ---- Signed-in home and campaigns tab ----

    String campaignFilter = "all";
    String campaignSearch = "";

    private void homeSignedIn() {
        java.util.function.BooleanSupplier alive = current();
        NativeHomeView home = new NativeHomeView(this, ui, api, workspaceId, header, body, "", this::finish,
                this::createCampaign, () -> openTab("campaigns"), this::render, null, this::openVoices, null, this::help,
                this::enterCampaign, this::launchCampaign, this::openSession, alive, false);
        home.templateMarket(() -> openTemplates(null), this::openTemplates);
        // The three lists load independently, and each hands its own retry on failure.
        list("/api/live/activity", alive, home::activity, home::activityFailed);
        list("/api/live/campaigns", alive, home::campaigns, home::campaignsFailed);
        list("/api/live/avatars", alive, home::avatars, home::avatarsFailed);
    }

    /** GETs a workspace list for the page drawn now; a failure hands the page a retry that loads it again. */
    private void list(String path, java.util.function.BooleanSupplier alive, java.util.function.Consumer<JSONArray> loaded,
            java.util.function.Consumer<Runnable> failed) {
        api.request("GET", path + "?workspaceId=" + NativeApi.enc(workspaceId), null, (data, failure) -> {
            if (!alive.getAsBoolean()) return;
            // A failure hands over a retry that calls list again with the same arguments.
            if (failure == null) loaded.accept(NativeApi.array(data));
            else failed.accept(() -> list(path, alive, loaded, failed));
        });
    }

    /** The launch steps, as the guest home shows them. */
    private void help() {
        show(() -> {
            header.setPadding(ui.d(20), ui.d(12), ui.d(20), ui.d(12));
            header.addView(ui.text("开播步骤", 20, NativeUi.INK, true));
            new NativeLaunchSteps(this, ui, body);
        });
    }

    private void campaigns() {
        NativeCampaignsView view = new NativeCampaignsView(this, ui, body);
        // A guest gets a login button only.
        if (account == null) {
            body.addView(ui.button("登录后管理直播间", true, () -> login(null)));
            return;
        }
        java.util.function.BooleanSupplier alive = current();
        // data[0] holds campaigns (null until read), data[1] activity; known says whether activity
        // has arrived.
        JSONArray[] data = {null, new JSONArray()};
        boolean[] known = {false};
        Runnable[] draw = new Runnable[1];
        // Editing the search redraws from the lists already read.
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
        // draw does nothing until campaigns arrive; activity arriving later redraws with the
        // labels known.
        draw[0] = () -> {
            if (data[0] == null) return;
            list.removeAllViews();
            // The search text is kept in campaignSearch so a re-render keeps it.
            campaignSearch = search.getText().toString();
            int count = 0;
            for (JSONObject campaign : NativeCampaignList.ordered(data[0], data[1])) {
                JSONObject activity = NativeCampaignList.activity(data[1], campaign.optString("id"));
                if (!NativeCampaignList.matches(campaign, activity, known[0], campaignFilter, campaignSearch)) continue;
                count++;
                ui.entry(list, campaign.optString("name"), NativeCampaignList.label(activity, known[0]) + " · "
                        + NativeDisplay.time(campaign.optString("updatedAt", campaign.optString("createdAt"))), () -> enterCampaign(campaign));
            }
            if (count == 0) {
                ui.empty(list, "broadcast", data[0].length() == 0 ? "还没有直播间" : "没有符合条件的直播间",
                        data[0].length() == 0 ? "在首页创建一场直播" : "换个筛选或搜索词试试");
            }
            view.rendered(count, campaignFilter, campaignSearch);
        };
        // An activity failure still draws the list, just without activity labels.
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
            list.addView(ui.text("直播间暂时没同步成功", 13, NativeUi.MUTED, false));
            ui.action(list, "重新加载", false, retry);
        });
    }

    /** The home's presenters and voices: own and stock presenters, then the offered stock voices and own voices to preview. */
    void openVoices() {
        show(() -> {
            meHeader("主播与声音");
            java.util.function.BooleanSupplier alive = current();
            LinearLayout avatars = ui.card(body), voices = ui.card(body);
            TextView status = ui.text("", 12, 0xFFE0565B, false);
            voices.addView(status);
            // Every failure adds an entry whose tap re-renders the page; the retry passed in is
            // not used.
            java.util.function.Consumer<Runnable> failed = retry -> ui.entry(avatars, "主播与声音暂时没同步成功", "点按重试", this::render);
            // Own presenters come first, then stock ones; an index past mine.length() reads the
            // stock list.
            list("/api/live/avatars", alive, mine -> list("/api/live/stock-avatars", alive, stock -> {
                for (int i = 0; i < mine.length() + stock.length(); i++) {
                    boolean catalog = i >= mine.length();
                    JSONObject avatar = catalog ? stock.optJSONObject(i - mine.length()) : mine.optJSONObject(i);
                    avatars.addView(ui.text(NativeAvatarPickerMedia.name(avatar, catalog), 15, NativeUi.INK, true));
                    avatars.addView(ui.text(catalog ? "热门主播 · " + NativeAvatarPickerMedia.framing(avatar)
                            : "ready".equals(avatar.optString("status")) ? "我的主播 · 已就绪" : "我的主播 · 待准备", 12, NativeUi.MUTED, false));
                }
            }, failed), failed);
            list("/api/live/stock-voices", alive, stock -> list("/api/live/voices", alive, mine -> {
                // No state and no room make these rows preview-only.
                stockVoiceRows(voices, offeredVoices(stock), null, null, status, alive);
                JSONArray own = NativePersonalVoiceCatalog.readyPersonal(mine, userId, workspaceId);
                for (int i = 0; i < own.length(); i++) {
                    voiceRow(voices, own.optJSONObject(i), own.optJSONObject(i).optString("name", "我的声音"), "我的声音 · 可用于直播", "",
                            null, null, status, alive);
                }
            }, failed), failed);
        });
    }

    // ---- Templates: the 模板 tab, using a template, creating a campaign, applying a template, AI replacement ----

    /** Output kinds of the create form and their labels. */
    private static final String[] OUTPUT_KINDS = {"douyin", "channels", "companion"};
    /**
     * Parallel to OUTPUT_KINDS; the spinner shows these labels and campaignRequest maps the
     * position back to a kind.
     */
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
        // openTab remembers the outgoing tab; the templates tab's own stack is then cleared and
        // redrawn at the gallery.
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
        bar.addView(ui.text(title, 22, NativeUi.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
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
        // locatedTemplate serves one drawing and is cleared, so later renders do not jump to it
        // again.
        String located = locatedTemplate;
        locatedTemplate = "";
        NativeTemplateGalleryView.render(this, ui, body, workspaceId, located, current(),
                target == null ? this::useTemplate : (entry, release) -> applyTemplate(target, entry, release));
    }

    /** The gallery's use: a guest signs in first; else the use dialog (direct or AI mode). */
    private void useTemplate(JSONObject entry, Runnable release) {
        // A guest's use ends the gallery's pending use with release and goes to login.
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
    static void templateUseChosen(MainActivity activity, JSONObject entry, String workspace, int index,
            Runnable release, Consumer finished, JSONObject choice) {
        // release runs first, whatever the choice.
        release.run();
        if (choice == null || index != activity.generation || !workspace.equals(activity.workspaceId)) return;
        if (!"ai".equals(choice.optString("mode"))) {
            activity.createCampaign(entry);
            return;
        }
        try {
            // AI mode creates the campaign from the template at 9:16 and opens its replacement
            // page.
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
        // A guest signs in first and then comes back to this same call.
        if (account == null) {
            login(() -> createCampaign(template));
            return;
        }
        // Each open starts a fresh draft and a fresh idempotency key.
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
        body.addView(ui.text("开播平台", 13, NativeUi.MUTED, false));
        Spinner platform = new Spinner(this);
        platform.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, OUTPUT_LABELS));
        // An unknown output kind selects the first entry, since indexOf gives -1.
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
            // Only a form without a template, in a workspace with exactly one product, gets the
            // suggestion.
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
            // request returns the JSON to send, or something else with the problem in problem[0].
            Object built = request.apply("create-campaign");
            if (!(built instanceof JSONObject)) {
                snack(problem[0], false);
                return;
            }
            // After creating, back closes the form and the new campaign's room is pushed on the
            // same tab.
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
    static JSONObject campaignRequest(MainActivity activity, EditText nameField, Spinner spinner,
            Switch toggle, JSONObject template, EditText priceField, JSONObject[] product, String workspace, String[] kinds,
            DraftRequest request, String[] hints, String salt) {
        CampaignSetupDraft draft = activity.setup;
        // The form's values are written into the draft on every build, so they survive a
        // re-render.
        draft.name = nameField.getText().toString();
        draft.outputKind = kinds[spinner.getSelectedItemPosition()];
        draft.product = product[0];
        try {
            if (template != null) {
                JSONObject body = NativeTemplateDraftRequest.create(template, workspace, "9:16").put("outputKind", draft.outputKind);
                if (!draft.resolvedName().isEmpty()) body.put("name", draft.resolvedName());
                // The template's own key is replaced by one from DraftRequest, derived from salt
                // and the body, which stays the same while the body does.
                body.remove("idempotencyKey");
                return body.put("idempotencyKey", "template-draft:" + request.id(salt, body.toString()));
            }
            // A blank campaign needs a name; resolvedName can use the suggested product's name.
            if (draft.resolvedName().isEmpty()) {
                hints[0] = "请填写直播间名称";
                return null;
            }
            return new JSONObject().put("workspaceId", workspace).put("name", draft.resolvedName())
                    .put("outputKind", draft.outputKind).put("platform", draft.outputKind)
                    .put("productIds", draft.product == null ? new JSONArray() : new JSONArray().put(draft.product.optString("id")))
                    .put("idempotencyKey", draft.requestId());
        } catch (JSONException | RuntimeException e) {
            // Any JSON or runtime error becomes the hint, and null is returned.
            hints[0] = e.getMessage();
            return null;
        }
    }

    /** Creates the campaign; then goes on with what the stand-in answered. */
    private void postCampaign(JSONObject request, TextView button, Consumer<JSONObject> then) {
        java.util.function.BooleanSupplier alive = current();
        if (button != null) button.setEnabled(false);
        api.request("POST", "/api/live/campaigns", request, (data, failure) -> {
            // The button is re-enabled before the current check, even for a stale page.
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
            // The campaign list picks a target for the templates tab; this action is offered only
            // to signed-in users.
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
                // A failed read is thrown so it shares the catch below, which releases and shows
                // it.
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
                // release runs on every reply, before the page check.
                release.run();
                if (!alive.getAsBoolean()) return;
                if (error != null) {
                    snack(error.display(), false);
                    return;
                }
                // The target is cleared so the gallery returns to its normal mode.
                applyTarget = null;
                snack("已应用「" + entry.optString("name") + "」", true);
                enterCampaign(NativeApi.object(result).optJSONObject("campaign"));
            });
        });
    }

    /** Opens an existing campaign: a pending AI replacement resumes first; a finished one is read back before the canvas. */
    private void enterCampaign(JSONObject campaign) {
        // A pending replacement resumes with no selection and opens the canvas once finished.
        if (NativeTemplateAiReplacementSession.hasPending(this, workspaceId, campaign.optString("id"))) {
            show(() -> aiReplacement(campaign, null, this::openCampaign));
        } else {
            NativeTemplateAiReplacementSession.refreshBeforeCanvas(this, NativeProductStickerDialog.client(api, null),
                    workspaceId, campaign, current(), () -> openCampaign(campaign));
        }
    }

    /**
     * The AI replacement page of a campaign made from a template (selection null resumes a saved one); once it finishes,
     * what follows takes its place, so back does not return to it.
     */
    private void aiReplacement(JSONObject campaign, JSONObject selection, Consumer<JSONObject> finished) {
        pageHeader("AI 替换商品", null);
        NativeTemplateAiReplacementSession.render(this, ui, body, footer, NativeProductStickerDialog.client(api, null),
                workspaceId, workspaceId, campaign, selection, current(), done -> {
                    // page is nulled so the show in finished pushes nothing, replacing the AI page
                    // rather than stacking on it.
                    page = null;
                    finished.accept(done);
                });
    }

    @Override
    public void previewAvatar() {
        NativeSceneEditor room = editor;
        int token = room.beginAvatarVideoPreview();
        // A negative token means no preview was started.
        if (token < 0) return;
        String avatarId = room.avatarPreviewSourceId();
        NativeApi.Result play = (url, failure) -> {
            if (editor != room) return;
            if (url instanceof String) room.playAvatarVideoPreview(token, (String) url);
            else room.failAvatarVideoPreview(token, "动作视频暂时无法加载，请稍后重试");
        };
        // The presenter list is searched for the preview id; a match with a video gets a signed
        // URL, and anything else calls play with no URL.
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
        AlertDialog dialog = assetDialog("选择商品图", root);
        // Each action closes the picker first, so what it adds is seen on the canvas.
        ui.action(root, "AI 商品贴图", false, () -> { dialog.dismiss(); stickerDialog(); });
        // The library and commerce template actions close the picker first, like the sticker
        // action.
        ui.action(root, "我的商品贴图", false, () -> { dialog.dismiss(); stickerLibrary(); });
        ui.action(root, "标准带货模板", false, () -> { dialog.dismiss(); commerceTemplate(); });
        // tab starts at 1, the workspace's own products.
        int[] tab = {1};
        // Each tab's newest ticket; both tabs draw from one rising sequence.
        int[] tickets = {0, 0};
        String[] queries = {"", ""};
        // Template items are local, so tab 0 counts as loaded from the start.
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
                        // A template product matches the workspace copy whose id and primary image
                        // fit it.
                        JSONObject product = products[0].optJSONObject(i);
                        JSONObject own = NativeApi.obj("productId", product == null ? "" : product.optString("id"),
                                "url", product == null ? "" : product.optString("primaryImageUrl"));
                        if (NativeProductImagePickerImport.matches(item, product, null, own, null)) {
                            return NativeProductImagePickerModel.mineItems(new JSONArray().put(product), "").optJSONObject(0);
                        }
                    }
                    // No workspace copy: null is returned and the row does nothing.
                    snack("请先在“商品”中添加这件模板商品", false);
                    return null;
                }, replacement, callback, dialog);
                return;
            }
            api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
                if (!fresh.getAsBoolean()) return;
                // The first reply marks the tab loaded, even when it failed.
                loaded[1] = true;
                refresh.run();
                if (failure != null) {
                    list.addView(ui.text(failure.display(), 13, NativeUi.MUTED, false));
                    return;
                }
                products[0] = NativeApi.array(NativeApi.object(data).opt("items"));
                // Own products need no lookup, so resolve returns each item as it is.
                productItems(list, NativeProductImagePickerModel.mineItems(products[0], queries[1]), hints[1], item -> item, replacement, callback, dialog);
            });
        };
        open[0].run();
    }

    /** The picker's rows; with a replaceable layer, each pick asks whether to replace it or add a layer. */
    private void productItems(LinearLayout list, JSONArray items, String empty, java.util.function.UnaryOperator<JSONObject> resolve,
                              boolean replacement, BiFunction<JSONObject, Boolean, Boolean> callback, AlertDialog dialog) {
        if (items.length() == 0) list.addView(ui.text(empty, 13, NativeUi.MUTED, false));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Without a template name the row names the image by position, counting from 1.
            ui.entry(list, item.optString("name", "商品图片"), item.optString("templateName", "第 " + (item.optInt("imageIndex") + 1) + " 张图"), () -> {
                JSONObject image = resolve.apply(item);
                if (image == null) return;
                if (!replacement) {
                    // The dialog closes only when the callback returns true.
                    if (callback.apply(image, true)) dialog.dismiss();
                    return;
                }
                new AlertDialog.Builder(this).setItems(new String[] {"替换所选商品图", "添加为新图层"}, (choice, which) -> {
                    // The second argument is true for a new layer: always when nothing can be
                    // replaced, and for the second choice here.
                    if (callback.apply(image, which == 1)) dialog.dismiss();
                }).show();
            });
        }
    }

    /** The picker's "still current" check: same page, dialog open, and the newest load of the tab shown. */
    static boolean productPickerCurrent(MainActivity activity, int index, AlertDialog dialog, int[] indexes, int[] counts, int count) {
        // Example: tab 1 loads with ticket 3, then tab 0 opens with ticket 4; when tab 1's reply
        // arrives, indexes[0] is 0 and counts[0] is 4, not 3, so it is stale.
        return index == activity.generation && !activity.isFinishing() && dialog.isShowing() && counts[indexes[0]] == count;
    }

    /** The picker's tab refresh: the shown tab is marked, a tab still loading says so. */
    static void refreshProductPickerTabs(MainActivity activity, int[] indexes, int[] counts, String[] names, boolean[] flags,
            TextView firstView, TextView secondView, String message, String[] labels, String[] hints, BooleanSupplier check, boolean[] extraFlags) {
        if (!check.getAsBoolean()) return;
        TextView[] views = {firstView, secondView};
        for (int i = 0; i < views.length; i++) {
            // A tab not loaded yet gets a loading suffix.
            views[i].setText(labels[i] + (flags[i] ? "" : " · 加载中"));
            views[i].setSelected(indexes[0] == i);
            activity.ui.styleButton(views[i], indexes[0] == i);
        }
    }

    private void stickerDialog() {
        NativeSceneEditor room = editor;
        // The sticker client can open the backdrop dialog; an image pick reuses chooseMedia's
        // image slot and returns its URL.
        NativeProductStickerDialog.show(this, ui, NativeProductStickerDialog.client(api, this::backdropDialog), workspaceId, roomSave.config, current(),
                done -> chooseMedia("image", asset -> done.accept(asset.optString("url"))), room::previewProductSticker, room::addProductSticker);
    }

    private void backdropDialog(JSONObject sticker) {
        NativeSceneEditor room = editor;
        NativeProductBackdropDialog.show(this, ui, NativeProductStickerDialog.client(api, null), workspaceId, roomSave.config, sticker,
                room.aspectRatio(), current(), room::previewProductBackdrop, room::addProductBackdrop);
    }

    /** 「我的商品贴图」: the workspace's product-sticker tasks; a finished one opens its preview, an unfinished one its progress. */
    private void stickerLibrary() {
        NativeSceneEditor room = editor;
        BooleanSupplier alive = current();
        LinearLayout list = ui.column();
        list.setPadding(ui.d(20), ui.d(8), ui.d(20), ui.d(8));
        TextView status = ui.text("正在读取商品贴图…", 13, NativeUi.MUTED, false);
        list.addView(status);
        AlertDialog dialog = assetDialog("我的商品贴图", list);
        NativeProductStickerDialog.Client client = NativeProductStickerDialog.client(api, this::backdropDialog);
        api.request("GET", "/api/live/media-tasks?workspaceId=" + NativeApi.enc(workspaceId) + "&purpose=product_sticker", null, (data, failure) -> {
            if (!alive.getAsBoolean() || !dialog.isShowing()) return;
            JSONArray tasks = NativeApi.array(data);
            // A failed read shows its message; a list without tasks shows a hint.
            status.setText(failure != null ? failure.display() : tasks.length() == 0 ? "还没有商品贴图，可用“AI 商品贴图”生成" : "");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                JSONObject asset = NativeApi.object(task.optJSONObject("result")).optJSONObject("asset");
                ui.entry(list, NativeApi.object(task.opt("request")).optString("name", "商品贴图"), NativeProductStickerDialog.taskStatus(task), () -> {
                    dialog.dismiss();
                    // A finished task opens its preview, an unfinished one resumes its progress;
                    // both can return to the sticker dialog.
                    if (asset != null) NativeProductStickerDialog.preview(this, ui, client, workspaceId, asset, alive,
                            room::previewProductSticker, room::addProductSticker, this::stickerDialog);
                    else NativeProductStickerDialog.resume(this, ui, client, workspaceId, task.optString("id"), alive,
                            room::previewProductSticker, room::addProductSticker, this::stickerDialog);
                });
            }
        });
    }

    /** The template draft's 更换本场商品: one to six of the workspace's products take the draft's product place. */
    @Override
    public void chooseTemplateProducts() {
        NativeSceneEditor room = editor;
        BooleanSupplier alive = current();
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
            if (!alive.getAsBoolean() || editor != room) return;
            JSONArray items = NativeApi.array(NativeApi.object(data).opt("items"));
            if (failure != null || items.length() == 0) {
                snack(failure != null ? failure.display() : "还没有商品，先去“商品”添加", false);
                return;
            }
            String[] names = new String[items.length()];
            boolean[] picked = new boolean[items.length()];
            for (int i = 0; i < names.length; i++) names[i] = items.optJSONObject(i).optString("name", "商品");
            new AlertDialog.Builder(this).setTitle("更换本场商品").setMultiChoiceItems(names, picked, (d, which, on) -> picked[which] = on)
                    .setNegativeButton("取消", null).setPositiveButton("使用所选商品", (d, w) -> {
                        // Chosen products keep the list's order.
                        JSONArray chosen = new JSONArray();
                        for (int i = 0; i < picked.length; i++) if (picked[i]) chosen.put(items.opt(i));
                        try {
                            // The current canvas is decoded from the editor's snapshot and bound
                            // to the chosen products; a JSON or argument error shows its message
                            // and the canvas stays as it was.
                            room.applyMarketCanvas(NativeTemplateDraft.bindProducts(NativeSceneSnapshot.decode(room.snapshot()).canvas,
                                    chosen, room.aspectRatio()));
                        } catch (JSONException | IllegalArgumentException e) {
                            snack(e.getMessage(), false);
                            return;
                        }
                        // Each chosen product's poster loads afterwards and shows only while this
                        // room is open.
                        for (int i = 0; i < chosen.length(); i++) {
                            JSONObject product = chosen.optJSONObject(i);
                            loadPoster(product, bitmap -> {
                                if (editor == room) room.showProductPoster(product, bitmap);
                            });
                        }
                    }).show();
        });
    }

    /**
     * The standard commerce template: a canvas without one starts from the template seeded with the products its layers
     * show (in layer order), then the campaign's; their pictures are attached before the dialog opens, so its preview
     * shows them. Applying it saves the canvas.
     */
    @Override
    public void commerceTemplate() {
        NativeSceneEditor room = editor;
        JSONObject layout = NativeSceneSnapshot.decode(room.snapshot()).canvas;
        // productId is the template's first product, used for the automatic colour.
        String productId = NativeApi.array(NativeApi.object(layout.opt("template")).opt("productIds")).optString(0);
        BooleanSupplier alive = current();
        // LinkedHashSet keeps first-seen order and drops repeats: product layers in layer order,
        // then the campaign's ids.
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        JSONArray layers = NativeApi.array(layout.opt("layers"));
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = NativeApi.object(layers.opt(i));
            String shown = NativeApi.object(layer.opt("properties")).optString("productId");
            if ("product".equals(layer.optString("type")) && !shown.isEmpty()) ids.add(shown);
        }
        ids.addAll(NativeTemplateMarketBinding.ids(roomCampaign.opt("productIds")));
        api.request("GET", "/api/live/products?workspaceId=" + NativeApi.enc(workspaceId) + "&pageSize=100", null, (data, failure) -> {
            if (!alive.getAsBoolean() || editor != room) return;
            JSONArray items = NativeApi.array(NativeApi.object(data).opt("items")), products = new JSONArray();
            // products follows the order of ids, not the catalog's.
            for (String id : ids) {
                for (int i = 0; i < items.length(); i++) if (id.equals(items.optJSONObject(i).optString("id"))) products.put(items.opt(i));
            }
            JSONObject product;
            try {
                product = NativeApi.obj("template", NativeTemplateMarketBinding.seed(products, null, NativeTemplateMarketBinding.hasAvatar(layout)));
            } catch (JSONException e) {
                product = new JSONObject();
            }
            JSONObject seeded = product;
            // pending starts at 1 for the final open.run() below; each poster adds one. Example:
            // two products with pictures give 3, and whichever of the three calls comes last opens
            // the dialog.
            int[] pending = {1};
            Runnable open = () -> {
                if (--pending[0] > 0 || !alive.getAsBoolean() || editor != room) return;
                NativeCommerceTemplateDialog.show(this, ui, layout, seeded, room.aspectRatio(), alive, room::previewCommerceTemplate,
                        color -> room.automaticProductColor(productId, color), template -> {
                            room.applyCommerceTemplate(template);
                            roomSave.run();
                        }, this::stickerDialog);
            };
            // At most the first six products are looked at, and only those with a primary image.
            for (int i = 0; i < products.length() && i < 6; i++) {
                JSONObject item = products.optJSONObject(i);
                if (item.optString("primaryImageUrl").isEmpty()) continue;
                pending[0]++;
                api.mediaPoster(workspaceId, item.optString("primaryImageUrl"), false, (poster, error) -> {
                    // The poster's own completion counts down through open.
                    if (poster instanceof Bitmap) room.showProductPoster(item, (Bitmap) poster, open);
                    else {
                        room.productUnavailable(item.optString("id"), "商品图片暂不可用");
                        open.run();
                    }
                });
            }
            open.run();
        });
    }
}
