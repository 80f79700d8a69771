/*
 * Builds a native sign-in screen with two views that swap in place: a method picker in the footer
 * (WeChat button, phone button, switch link) above the branding, and a credential form in authRoot
 * for phone plus SMS code or email plus password. One agreement checkbox moves between them so its
 * state carries over. The public config is fetched with GET before any submission, and the flags
 * checked below decide which sign-in paths are open. Every network call sets the shared busy flag,
 * so only one request runs at a time. Callbacks first check alive before touching views, and a
 * successful sign-in passes the server response to signedIn.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeLoginPage {
    private final Activity activity;
    private final NativeUi ui;
    private final NativeApi api;
    /**
     * Checked at the start of every network callback and timer tick, so nothing updates views once
     * this returns false.
     */
    private final BooleanSupplier alive;
    private final Consumer<JSONObject> signedIn;
    private final LinearLayout footer;
    private final Consumer<String> modeChanged;
    private final NativeAuthForm auth;
    private final NativeAuthForm.Agreement agreement;
    private final LinearLayout branding;
    private final LinearLayout form;
    private final TextView formTitle;
    private final LinearLayout phoneForm;
    private final EditText phone;
    private final EditText code;
    private final TextView send;
    private final TextView smsNotice;
    private final LinearLayout emailForm;
    private final EditText email;
    private final EditText password;
    private final TextView message;
    private final TextView login;
    private final TextView phoneNote;
    private final TextView register;
    private final LinearLayout methods;
    private final TextView wechat;
    private final TextView phoneChoice;
    private final TextView methodSwitch;
    private final TextView wechatNotice;
    /**
     * Runs the resend countdown on the main thread, where the views it updates live.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Empty until the first successful config read; the policy checks treat missing keys as phone
     * off, email on and WeChat off.
     */
    private JSONObject config = new JSONObject();
    /**
     * Guards against concurrent requests: readConfig and request return early while it is set, and
     * updateButtons disables all inputs.
     */
    private boolean busy;
    private boolean configured;
    private boolean configLoading;
    private boolean checkingWechat;
    private boolean phoneMode = true;
    /**
     * True while the method picker is shown; in that state returnToMethods has nothing to go back
     * to.
     */
    private boolean choosing = true;
    /**
     * elapsedRealtime deadline in milliseconds for the next code request; 0 means no countdown.
     */
    private long resendAt;

    NativeLoginPage(
        Activity activity,
        NativeUi ui,
        NativeApi api,
        LinearLayout authRoot,
        LinearLayout footer,
        BooleanSupplier alive,
        Consumer<JSONObject> signedIn,
        Runnable registerAction,
        String initialPhase,
        Consumer<String> modeChanged
    ) {
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.alive = alive;
        this.signedIn = signedIn;
        this.footer = footer;
        this.modeChanged = modeChanged;
        auth = new NativeAuthForm(activity, ui);
        agreement = auth.agreement();

        branding = ui.column();
        branding.setGravity(Gravity.CENTER_HORIZONTAL);
        branding.setPadding(0, ui.d(30), 0, 0);
        authRoot.addView(branding);
        ImageView mark = new ImageView(activity);
        mark.setImageDrawable(new BrandMark());
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams markLayout = new LinearLayout.LayoutParams(
            ui.d(88),
            ui.d(88)
        );
        markLayout.gravity = Gravity.CENTER_HORIZONTAL;
        branding.addView(mark, markLayout);
        ui.space(branding, 8);
        // Drops the " 内测" suffix from the app name before showing it as the title.
        TextView logo = ui.text(activity.getString(R.string.app_name).replace(" 内测", ""), 26, 0xff1f2d27, true);
        logo.setGravity(Gravity.CENTER);
        branding.addView(logo);
        ui.space(branding, 10);
        TextView slogan = ui.illustrationText("登录，开始你的直播", 16, 0xff6f8078);
        slogan.setGravity(Gravity.CENTER);
        branding.addView(slogan);

        form = ui.column();
        form.setPadding(0, ui.d(20), 0, 0);
        authRoot.addView(form);
        formTitle = ui.text("手机号登录", 26, 0xff1f2d27, true);
        form.addView(formTitle);
        ui.space(form, 10);
        form.addView(ui.text("登录后同步你的商品和直播间", 13, 0xff6f8078, false));
        ui.space(form, 26);

        phoneForm = ui.column();
        form.addView(phoneForm);
        phone = auth.input("请输入手机号", InputType.TYPE_CLASS_PHONE);
        // Caps input at 11 characters, the exact length the phone regex in sendCode and login
        // accepts.
        phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
        phone.setAutofillHints("phone");
        LinearLayout phoneLine = ui.row();
        TextView prefix = ui.utilityText("+86", 16, 0xff1f2d27, false);
        prefix.setGravity(Gravity.CENTER_VERTICAL);
        prefix.setPadding(ui.d(16), 0, 0, 0);
        phoneLine.addView(prefix, new LinearLayout.LayoutParams(ui.d(60), ui.d(56)));
        phoneLine.addView(phone, new LinearLayout.LayoutParams(0, ui.d(56), 1));
        auth.row(phoneForm, "手机号", phoneLine, phone);
        LinearLayout codeLine = ui.row();
        code = auth.input("6 位验证码", InputType.TYPE_CLASS_NUMBER);
        // Six characters, matching the [0-9]{6} check in login.
        code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeLine.addView(code, new LinearLayout.LayoutParams(0, ui.d(56), 1));
        send = ui.button("获取验证码", false, this::sendCode);
        send.setTextSize(13);
        send.setPadding(ui.d(8), 0, ui.d(8), 0);
        send.setBackgroundColor(Color.TRANSPARENT);
        codeLine.addView(send, new LinearLayout.LayoutParams(ui.d(106), ui.d(56)));
        auth.row(phoneForm, "验证码", codeLine, code);
        smsNotice = ui.text("", 12, 0xff6f8078, false);
        smsNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        smsNotice.setVisibility(View.GONE);
        phoneForm.addView(smsNotice);

        emailForm = ui.column();
        form.addView(emailForm);
        email = auth.field(emailForm, "邮箱", "请输入邮箱", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setAutofillHints("emailAddress");
        password = auth.field(emailForm, "密码", "请输入密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setAutofillHints("password");
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);

        message = ui.text("", 13, 0xffe0565b, false);
        message.setPadding(0, 0, 0, ui.d(10));
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        message.setVisibility(View.GONE);
        form.addView(message);
        form.addView(agreement.view);
        login = auth.primary(form, "登录", this::login);
        ui.space(form, 10);
        phoneNote = ui.text("未注册的手机号验证后自动创建账号", 12, 0xff6f8078, false);
        phoneNote.setGravity(Gravity.CENTER);
        form.addView(phoneNote);
        register = auth.link(form, "没有账号？注册邮箱账号", registerAction);
        auth.link(form, "其他登录方式", this::returnToMethods);

        footer.setPadding(ui.d(32), ui.d(12), ui.d(32), ui.d(20));
        methods = ui.column();
        footer.addView(methods);
        wechat = ui.button("微信登录", true, this::wechat);
        wechat.setTextSize(18);
        iconLabel(wechat, "微信登录", R.drawable.ic_login_wechat, 0xff1f2d27);
        methods.addView(wechat, new LinearLayout.LayoutParams(-1, ui.d(54)));
        ui.space(methods, 14);
        phoneChoice = ui.button("手机号登录", false, () -> switchMode(true));
        phoneChoice.setTextSize(18);
        phoneChoice.setTextColor(0xff1f2d27);
        phoneChoice.setBackground(ui.interactiveSurface(0xfff2f7f3, 28, 0x221a8f60));
        iconLabel(phoneChoice, "手机号登录", R.drawable.ic_login_phone, 0xff1f2d27);
        methods.addView(phoneChoice, new LinearLayout.LayoutParams(-1, ui.d(54)));
        ui.space(methods, 10);
        methodSwitch = ui.button("其他登录方式  ›", false, () -> switchMode(!choosing && !phoneMode));
        methodSwitch.setTextSize(13);
        methodSwitch.setBackground(ui.interactiveSurface(Color.TRANSPARENT, 28, 0x221a8f60));
        footer.addView(methodSwitch, new LinearLayout.LayoutParams(-1, ui.d(48)));
        wechatNotice = ui.text("", 12, 0xff6f8078, false);
        wechatNotice.setGravity(Gravity.CENTER);
        wechatNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        wechatNotice.setVisibility(View.GONE);
        footer.addView(wechatNotice);

        // Pressing the keyboard's done action on the last field submits the form; any other action
        // returns false and keeps its default handling.
        code.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            login();
            return true;
        });
        password.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            login();
            return true;
        });
        // Any other initialPhase, null included, opens the picker. This runs before readConfig
        // because switchMode returns early once busy is set.
        if ("phone".equals(initialPhase)) switchMode(true);
        else if ("email".equals(initialPhase)) switchMode(false);
        else showMethods();
        // Loads the config eagerly with no follow-up action, so the first tap on login or send
        // code usually need not wait for it.
        readConfig(null);
    }

    private void iconLabel(TextView view, String text, int drawableId, int color) {
        // mutate gives this view its own drawable state, so tinting does not change the shared
        // resource; the WeChat icon keeps its own colours.
        Drawable icon = activity.getDrawable(drawableId).mutate();
        if (drawableId != R.drawable.ic_login_wechat) icon.setTint(color);
        icon.setBounds(0, 0, ui.d(23), ui.d(23));
        // The span reserves a line tall enough for the 23 dp icon and draws it centered on the text.
        SpannableString value = new SpannableString("\uFFFC  " + text);
        value.setSpan(new ImageSpan(icon) {
            @Override public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
                if (fm != null) {
                    Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                    int center = (metrics.ascent + metrics.descent) / 2;
                    // The line's ascent and descent grow to at least ui.d(12) each side of the
                    // text's vertical centre, so the icon is never clipped.
                    fm.ascent = Math.min(metrics.ascent, center - ui.d(12));
                    fm.descent = Math.max(metrics.descent, center + ui.d(12));
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                }
                return ui.d(23);
            }

            @Override public void draw(
                Canvas canvas, CharSequence text, int start, int end,
                float x, int top, int y, int bottom, Paint paint
            ) {
                canvas.save();
                Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
                // Puts the icon's vertical centre on the text's centre. With ascent -40, descent
                // 10 and an icon height of 23, the top lands at y - 26.5 and the centre at y - 15.
                canvas.translate(x, y + (metrics.ascent + metrics.descent - ui.d(23)) / 2f);
                getDrawable().draw(canvas);
                canvas.restore();
            }
        }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(value);
        view.setContentDescription(text);
    }

    private boolean agreed() { return agreement.agreed(); }

    private void moveAgreement(LinearLayout parent) {
        // The legal checkbox has a method-selection screen and a credential screen. Keep a
        // single instance so a user's acceptance survives switching between those contexts.
        if (agreement.view.getParent() != null) ((ViewGroup) agreement.view.getParent()).removeView(agreement.view);
        // Removing it from its old parent first is required, since Android will not add a view
        // that already has a parent. In the form it goes just above the login button.
        if (parent == form) parent.addView(agreement.view, parent.indexOfChild(login));
        else parent.addView(agreement.view);
    }

    private void showMethods() {
        choosing = true;
        modeChanged.accept("methods");
        moveAgreement(footer);
        footer.setVisibility(View.VISIBLE);
        branding.setVisibility(View.VISIBLE);
        form.setVisibility(View.GONE);
        methods.setVisibility(View.VISIBLE);
        methodSwitch.setText("其他登录方式  ›");
        methodSwitch.setContentDescription("其他登录方式");
        InputMethodManager input = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Uses the phone field's window token to close any open keyboard left from the form.
        input.hideSoftInputFromWindow(phone.getWindowToken(), 0);
        updateButtons();
    }

    // Returns false when the method picker is already shown.
    boolean returnToMethods() {
        if (choosing) return false;
        // While a request runs the call still returns true, consuming the back action, but the
        // screen stays put so the pending callback finds its form.
        if (!busy) showMethods();
        return true;
    }

    private void switchMode(boolean mobile) {
        // A mode change is ignored mid-request, so the form a pending callback will update stays
        // on screen.
        if (busy) return;
        phoneMode = mobile;
        modeChanged.accept(mobile ? "phone" : "email");
        moveAgreement(form);
        footer.setVisibility(View.GONE);
        choosing = false;
        branding.setVisibility(View.GONE);
        methods.setVisibility(View.GONE);
        form.setVisibility(View.VISIBLE);
        formTitle.setText(mobile ? "手机号登录" : "邮箱登录");
        phoneForm.setVisibility(mobile ? View.VISIBLE : View.GONE);
        emailForm.setVisibility(mobile ? View.GONE : View.VISIBLE);
        phoneNote.setVisibility(mobile ? View.VISIBLE : View.GONE);
        register.setVisibility(mobile ? View.GONE : View.VISIBLE);
        // The switch link offers the other credential mode. Its lambda passes !choosing &&
        // !phoneMode: from the picker or phone form that is false (email), from the email form
        // true (phone).
        iconLabel(methodSwitch, mobile ? "邮箱登录" : "手机号登录",
            mobile ? R.drawable.ic_login_email : R.drawable.ic_login_phone, 0xff1a8f60);
        wechatNotice.setVisibility(View.GONE);
        message.setVisibility(View.GONE);
        updateButtons();
    }

    private void showWechatError(String value) {
        wechatNotice.setText(value);
        wechatNotice.setVisibility(View.VISIBLE);
    }

    private void showError(String value) {
        message.setText(value);
        message.setVisibility(View.VISIBLE);
    }

    private void updateButtons() {
        // A config load shows its own label only when it came from the login path; a
        // WeChat-triggered load labels the WeChat button instead.
        if (configLoading && !checkingWechat) login.setText("正在读取登录设置…");
        else if (!busy) login.setText(phoneMode ? "验证并登录" : "登录");
        iconLabel(wechat, configLoading && checkingWechat ? "正在连接…" : busy ? "请稍候…" : "微信登录",
            R.drawable.ic_login_wechat, 0xff1f2d27);
        login.setEnabled(!busy);
        wechat.setEnabled(!busy);
        methodSwitch.setEnabled(!busy);
        phoneChoice.setEnabled(!busy);
        register.setEnabled(!busy);
        phone.setEnabled(!busy);
        email.setEnabled(!busy);
        password.setEnabled(!busy);
        code.setEnabled(!busy);
        // Recomputed on every call, so the tick timer only has to call this once a second to
        // refresh the countdown.
        int wait = NativeLoginPolicy.resendSeconds(resendAt, SystemClock.elapsedRealtime());
        send.setText(wait > 0 ? wait + " 秒后重发" : "获取验证码");
        // The send button stays disabled until both no request is running and the countdown has
        // reached zero.
        send.setEnabled(!busy && wait == 0);
        login.setAlpha(busy ? .55f : 1f);
        send.setAlpha(send.isEnabled() ? 1f : .55f);
    }

    private void readConfig(Runnable after) {
        readConfig(after, false);
    }

    private void readConfig(Runnable after, boolean wechatIntent) {
        // A call during another request is dropped along with its follow-up action; the user must
        // tap again.
        if (busy) return;
        busy = true;
        configLoading = true;
        // Picks where a failure shows and which button gets the loading label.
        checkingWechat = wechatIntent;
        updateButtons();
        api.request("GET", "/api/config/public", null, (value, error) -> {
            if (!alive.getAsBoolean()) return;
            busy = false;
            configLoading = false;
            if (error != null) {
                if (wechatIntent) showWechatError("无法连接微信登录服务，请稍后重试");
                else showError("暂时无法读取登录设置，请点击登录重试。");
            } else {
                config = NativeApi.object(value);
                configured = true;
                // When the user is already on the phone form but the server has phone sign-in
                // closed and email open, the form is moved to email. This comes after busy is
                // cleared because switchMode would otherwise return at once.
                if (!choosing && phoneMode && !NativeLoginPolicy.phoneEnabled(config)
                    && NativeLoginPolicy.emailEnabled(config)) switchMode(false);
            }
            updateButtons();
            // The follow-up only runs after a successful read, so a failed load never retries
            // login, sendCode or the WeChat flow in a loop.
            if (error == null && after != null) after.run();
        });
    }

    private void request(TextView button, String path, JSONObject body, Consumer<JSONObject> done) {
        if (busy || !alive.getAsBoolean()) return;
        message.setVisibility(View.GONE);
        busy = true;
        // Only the plain text is kept; for the WeChat button the icon span is lost, but the
        // updateButtons call after restoring rebuilds its icon label.
        String original = button.getText().toString();
        updateButtons();
        // Set after updateButtons, which would otherwise overwrite the send and WeChat labels with
        // their idle text.
        button.setText("请稍候…");
        api.request("POST", path, body, (value, error) -> {
            if (!alive.getAsBoolean()) return;
            busy = false;
            button.setText(original);
            updateButtons();
            if (error != null) {
                // WeChat failures are shown beside the WeChat button, others in the form.
                if (button == wechat) showWechatError(error.display());
                else showError(error.display());
            } else done.accept(NativeApi.object(value));
        });
    }

    private void sendCode() {
        // The checks run in order: in-flight request or countdown, consent, config loaded, phone
        // sign-in open, number format.
        if (busy || NativeLoginPolicy.resendSeconds(resendAt, SystemClock.elapsedRealtime()) > 0) return;
        // Consent is required before a code is sent.
        if (!agreed()) return;
        if (!configured) {
            // Loads the config, then runs sendCode again from the top once the read succeeds.
            readConfig(this::sendCode);
            return;
        }
        if (!NativeLoginPolicy.phoneEnabled(config)) {
            showError("暂未开放手机号登录，请使用邮箱登录。");
            return;
        }
        String number = phone.getText().toString().trim();
        // Accepts exactly 11 digits starting with 1 and then 3 to 9; a number whose second digit
        // is 2 is rejected.
        if (!number.matches("1[3-9][0-9]{9}")) {
            showError("请输入有效的中国大陆手机号");
            phone.requestFocus();
            return;
        }
        JSONObject body = NativeApi.obj("phoneNumber", number);
        request(send, "/api/auth/phone-number/send-otp", body, value -> {
            // Starts a 60-second window; resendSeconds rounds up, so 59,001 ms left shows 60 and 1
            // ms left shows 1.
            resendAt = SystemClock.elapsedRealtime() + 60000L;
            code.requestFocus();
            updateButtons();
            tick();
            String notice = NativeLoginPolicy.smsSentMessage(config);
            smsNotice.setText(notice);
            smsNotice.setVisibility(View.VISIBLE);
            Toast.makeText(activity, notice, Toast.LENGTH_LONG).show();
        });
    }

    private void tick() {
        if (!alive.getAsBoolean()) return;
        updateButtons();
        // Reschedules itself each second until the countdown reaches zero or the page is no longer
        // alive.
        if (NativeLoginPolicy.resendSeconds(resendAt, SystemClock.elapsedRealtime()) > 0) timer.postDelayed(this::tick, 1000);
    }

    private void login() {
        if (busy || !alive.getAsBoolean()) return;
        if (!agreed()) return;
        if (!configured) {
            readConfig(this::login);
            return;
        }
        // Phone mode checks the policy flag and both fields before posting; on success the code
        // field is cleared before signedIn gets the response.
        if (phoneMode) {
            if (!NativeLoginPolicy.phoneEnabled(config)) {
                showError("暂未开放手机号登录，请使用邮箱登录。");
                return;
            }
            String number = phone.getText().toString().trim();
            String value = code.getText().toString().trim();
            if (!number.matches("1[3-9][0-9]{9}")) {
                showError("请输入有效的中国大陆手机号");
                phone.requestFocus();
                return;
            }
            if (!value.matches("[0-9]{6}")) {
                showError("请输入 6 位验证码");
                code.requestFocus();
                return;
            }
            JSONObject body = NativeApi.obj("phoneNumber", number, "code", value);
            request(login, "/api/auth/phone-number/verify", body, data -> {
                code.setText("");
                signedIn.accept(data);
            });
            return;
        }
        // The email path trims the address but sends the password exactly as typed; the password
        // field is cleared only after a successful sign-in.
        if (!NativeLoginPolicy.emailEnabled(config)) {
            showError("暂未开放邮箱登录，请使用手机号登录。");
            return;
        }
        String value = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            showError("请输入有效邮箱");
            email.requestFocus();
            return;
        }
        if (secret.isEmpty()) {
            showError("请输入密码");
            password.requestFocus();
            return;
        }
        JSONObject body = NativeApi.obj("email", value, "password", secret);
        request(login, "/api/auth/sign-in/email", body, data -> {
            password.setText("");
            signedIn.accept(data);
        });
    }

    private void wechat() {
        if (busy || !agreed()) return;
        // Refresh the runtime flag before opening WeChat.
        readConfig(() -> {
            String value = NativeLoginPolicy.wechatUnavailable(
                activity.getPackageName(), config);
            if (!value.isEmpty()) {
                showWechatError(value);
                return;
            }
            // Posts an empty body; the start response goes to WeChatLogin.begin, with
            // showWechatError as its error callback.
            request(wechat, "/api/auth/wechat-mobile/start", new JSONObject(), data ->
                WeChatLogin.begin(activity, data, false, this::showWechatError)
            );
        }, true);
    }
}
