/*
 * Robolectric tests for sign-in. Each launches the app, walks the login screens by their texts and
 * checks the home page that results, along with activity.account and workspaceId. Relaunching
 * after controller.pause().stop().destroy() tests what survives a restart. StandIn.expireSessions
 * and StandIn.lastOtp let tests end sessions and read the code sent to a phone. The WeChat test
 * installs a package signed with WECHAT_CERT, builds the SDK's reply intent for WXEntryActivity
 * and hands the intent that activity starts back to the main activity.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import net.dratevik.livecanvas.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start as guest or signed in, the sign-in methods, the guest gate, legal links, sign-out and back. */
public class SignInTest extends AppTest {
    private static String email() {
        // nanoTime keeps every address unique, so a sign-up never collides with an earlier
        // account.
        return "u" + System.nanoTime() + "@example.com";
    }

    @Test
    public void startLoadsTheSessionAndAnExpiredOneGivesTheGuestHome() {
        launch();
        signUp(email());
        String workspace = activity.workspaceId;
        // Workspace ids carry the ws_ prefix.
        assertTrue(workspace.startsWith("ws_"));
        // Tearing the activity down and launching again must bring back the same workspace from
        // the stored session.
        controller.pause().stop().destroy();
        launch();
        waitFor("准备一场新直播");
        assertEquals(workspace, activity.workspaceId);
        controller.pause().stop().destroy();
        // With the sessions expired in StandIn, the next start falls back to the guest home and
        // account stays null.
        standin.StandIn.expireSessions();
        launch();
        waitFor("登录并创建直播");
        assertNull(activity.account);
    }

    @Test
    public void phoneCodeSignsInAndAWrongCodeShowsTheError() {
        launch();
        tap("登录");
        tap("手机号登录");
        type("请输入手机号", "13800138000");
        tap("获取验证码");
        // The agreement box starts unticked: no code is sent until the user ticks it.
        assertEquals("请先阅读并同意用户协议和隐私政策", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Nothing was sent, so no code is recorded for the number.
        assertNull(standin.StandIn.lastOtp("13800138000"));
        tapDescribed("同意用户协议和隐私政策");
        tap("获取验证码");
        await("the code", () -> standin.StandIn.lastOtp("13800138000") != null);
        String code = standin.StandIn.lastOtp("13800138000");
        // The wrong code is chosen to differ from the real one: 000000, unless the real code is
        // 000000, in which case 111111.
        type("6 位验证码", code.equals("000000") ? "111111" : "000000");
        tap("验证并登录");
        waitFor("验证码不正确，请重新输入");
        type("6 位验证码", code);
        tap("验证并登录");
        waitFor("准备一场新直播");
        // The account's user carries the phone number that was used to sign in.
        assertEquals("13800138000", activity.account.optJSONObject("user").optString("phoneNumber"));
    }

    @Test
    public void emailRegistersThenSignsInAndAWrongPasswordShowsTheError() {
        launch();
        String email = email();
        signUp(email);
        // Signing out after sign-up lets the same address be used for a password sign-in.
        activity.signOut();
        waitFor("登录并创建直播");
        tap("登录");
        tap("其他登录方式");
        tapDescribed("同意用户协议和隐私政策");
        type("请输入邮箱", email);
        type("请输入密码", "wrong-password");
        tap("登录");
        // A wrong password shows the error and keeps the form, so the right password can be typed
        // over it and submitted.
        waitFor("邮箱或密码不正确");
        type("请输入密码", "password123");
        tap("登录");
        waitFor("准备一场新直播");
    }

    @Test
    public void weChatWithoutTheAppSaysSoAndADeliveredReplySignsIn() {
        launch();
        tap("登录");
        tapDescribed("同意用户协议和隐私政策");
        tap("微信登录");
        // With no WeChat package installed, the tap only shows the install prompt.
        waitFor("请先安装微信，再使用微信登录");
        // WeChat is installed now: begin() keeps the pending request, then the WeChat app answers.
        android.content.pm.PackageInfo wechat = new android.content.pm.PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // The package is signed with the certificate string, so the SDK check accepts it as the
        // installed app.
        wechat.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(WECHAT_CERT)};
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        tap("微信登录");
        // The second tap stores a pending request whose state the reply must echo.
        await("the pending request", () -> !WeChatLogin.pending(activity).getString("state", "").isEmpty());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = "wxcode" + System.nanoTime();
        // The state is copied from the pending request, and the code is unique for each run.
        resp.state = WeChatLogin.pending(activity).getString("state", "");
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The content names the pending appId, and the checksum extra is computed over this same
        // text.
        String content = "weixin://sendresp?appid=" + WeChatLogin.pending(activity).getString("appId", "");
        Intent reply = new Intent(activity, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 0x27000D00).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x27000D00, "com.tencent.mm"));
        // The reply is not routed by the test runtime, so the entry activity is built directly
        // from it; it finishes once the code exchange ends.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        await("the exchange", entry::isFinishing);
        // The entry activity hands the result back through a new intent with wechat_login_success
        // set.
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("wechat_login_success", false));
        // Delivering it as a new intent to the running activity completes sign-in, after which the
        // flag must be gone from the activity's intent.
        controller.newIntent(back);
        waitFor("准备一场新直播");
        assertNotNull(activity.account);
        assertFalse(activity.getIntent().hasExtra("wechat_login_success"));
    }

    @Test
    public void guestGateSignsInAndContinuesToTheAskedPage() {
        launch();
        tap("登录");
        // Here the first login page is left by back, and in the next test by a tab; in both cases
        // a later sign-in through the gate must land on campaigns.
        activity.onBackPressed();
        continuesToTheCampaigns();
    }

    @Test
    public void loginPageLeftByATabDropsItsDestination() {
        launch();
        tap("登录");
        tap("直播间");
        continuesToTheCampaigns();
    }

    /** From the campaigns tab's guest gate: registers and lands on the campaigns tab. */
    private void continuesToTheCampaigns() {
        // The campaigns tab's gate opens login, and registering must then show the empty campaign
        // list with activity.tab set to campaigns.
        tap("直播间");
        tap("登录后管理直播间");
        waitFor("微信登录");
        tap("其他登录方式");
        tap("没有账号？注册邮箱账号");
        type("请输入邮箱", email());
        type("至少 8 位密码", "password123");
        tap("注册并登录");
        waitFor("还没有直播间");
        assertEquals("campaigns", activity.tab);
    }

    @Test
    public void legalLinksOpenTheDocuments() {
        launch();
        tap("登录");
        TextView agreement = waitFor("我已阅读并同意");
        Spanned text = (Spanned) agreement.getText();
        // Clicks every link span in the text, in order, and each click starts a document activity.
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) span.onClick(agreement);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        // The first started intent asks for privacy and the second for terms, matching the order
        // of the spans.
        assertEquals("privacy terms", privacy.getStringExtra("legal_document") + " " + terms.getStringExtra("legal_document"));
        // The document page is built from the privacy intent and must show its 账号信息 section.
        LegalDocumentActivity page = Robolectric.buildActivity(LegalDocumentActivity.class, privacy).setup().get();
        activity = null;
        assertTrue(texts(page.getWindow().getDecorView(), "账号信息", new java.util.ArrayList<>()).size() > 0);
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheGuestHome() {
        launch();
        signUp(email());
        activity.signOut();
        waitFor("登录并创建直播");
        assertNull(activity.account);
        // A fresh launch after sign-out must still show the guest home, so no session survives.
        controller.pause().stop().destroy();
        launch();
        waitFor("登录并创建直播");
    }

    @Test
    public void backFromTheLoginFormReturnsToTheMethodsThenToThePageBefore() {
        launch();
        tap("登录");
        tap("手机号登录");
        assertTrue(shows("验证并登录"));
        // The first back leaves the phone form for the list of methods; the second leaves login
        // for the guest home.
        activity.onBackPressed();
        pump(100);
        assertTrue(shows("微信登录"));
        assertFalse(shows("验证并登录"));
        activity.onBackPressed();
        waitFor("登录并创建直播");
    }

    /** The WeChat app's signing certificate, as the SDK checks it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
