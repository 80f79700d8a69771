/*
 * Tests the 我的 tab through the UI: e-mail sign-up, WeChat linking and sign-out, balance, purchase
 * and usage, billing failures, support and legal pages, call screening and the update check.
 * Helpers sign up through the tab itself and await each started activity in turn. StandIn sets
 * balances, failures and the latest version, while Robolectric shadows supply roles, permissions,
 * contacts and recorded activity starts.
 */
package net.dratevik.livecanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import standin.StandIn;

/** The 我的 tab: account, balance and purchase, usage, support, call shield, update check. */
public class MeTest extends AppTest {
    /** Signs up a new e-mail account from the 我的 tab's login entry; ends back on the 我的 tab. */
    private void signUpFromMe() {
        launch();
        tap("我的");
        tap("登录账号");
        tap("其他登录方式");
        tap("没有账号？注册邮箱账号");
        // fill hands these values to EditTexts in view-tree order, so the form's fields must come
        // as name, e-mail, password.
        String[] values = {"小蓝", "me" + System.nanoTime() + "@example.com", "password1"};
        int[] next = {0};
        fill(root(), values, next);
        tap("注册并登录");
        waitFor("退出登录");
    }

    /**
     * Depth-first walk that sets each EditText's text from values in order; next is a one-element
     * array so the position carries across recursive calls, and fields past the last value are
     * left unchanged.
     */
    private static void fill(View view, String[] values, int[] next) {
        if (view instanceof EditText && next[0] < values.length) ((EditText) view).setText(values[next[0]++]);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fill(((ViewGroup) view).getChildAt(i), values, next);
    }

    /**
     * Waits until a start is recorded, then takes it off the queue, so successive calls return
     * successive starts.
     */
    private Intent started() {
        await("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void accountShowsNameAndContactLinksWeChatAndSignsOut() {
        signUpFromMe();
        assertTrue(shows("小蓝"));
        assertTrue(shows("@example.com"));
        tap("绑定微信账号");
        // Linking shows the install prompt here; the linked state is then reached by delivering a
        // new intent with wechat_link_success.
        waitFor("请先安装微信，再使用微信登录");
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("wechat_link_success", true));
        waitFor("微信已绑定");
        tap("退出登录");
        waitFor("登录并创建直播");
        tap("我的");
        assertTrue(shows("登录账号"));
    }

    @Test
    public void lowBalanceOpensPurchaseAndOrderOpensPayLinkWithoutCredit() {
        signUpFromMe();
        // A new account has no credits, which is why the purchase entry reads as used up.
        tap("可用积分已用完 · 购买积分");
        waitFor("10 小时");
        assertTrue(shows("推荐"));
        // ¥19.90 over 10 hours is ¥1.99 an hour, matching the line shown.
        assertTrue(shows("600 积分 · 约 10 小时直播 · 约 ¥1.99/小时"));
        tap("购买 ¥19.90");
        Intent pay = started();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // The order opens its pay link as a view intent, and buying adds no credit, so after back
        // the balance still reads used up.
        assertTrue(pay.getDataString(), pay.getDataString().startsWith("https://pay.example/checkout/ord_"));
        activity.back();
        waitFor("可用积分已用完 · 购买积分");
    }

    @Test
    public void usageListsGroupedRows() {
        signUpFromMe();
        // After 600 paid credits and a re-render, the usage list shows the grant under 积分到账 as
        // +600.
        StandIn.setPaid(activity.workspaceId, 600);
        activity.render();
        waitFor("可用 600 积分");
        tap("积分明细");
        waitFor("积分到账");
        assertTrue(shows("+600 积分"));
    }

    @Test
    public void billingReadFailureOffersRetry() {
        signUpFromMe();
        StandIn.failNext("GET", "/api/live/billing", 503, "Billing unavailable");
        activity.render();
        // A failed billing read replaces the balance with a retry entry; tapping it reloads and
        // shows the empty balance.
        tap("服务暂时不可用，请稍后重试 · 点按重试");
        waitFor("可用积分已用完 · 购买积分");
    }

    @Test
    public void refusedOrderShowsTheReasonAndOpensNothing() {
        signUpFromMe();
        tap("可用积分已用完");
        // A 409 on the order shows the server's message, and no activity is started.
        StandIn.failNext("POST", "/api/live/billing/orders", 409, "该套餐暂不可购买");
        tap("购买 ¥79.90");
        waitFor("该套餐暂不可购买");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void supportAndLegalDocumentsOpen() {
        launch();
        tap("我的");
        tap("联系客服");
        assertEquals(NativeCustomerSupportActivity.class.getName(), started().getComponent().getClassName());
        tap("隐私政策");
        assertEquals("privacy", started().getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT));
        tap("用户协议");
        assertEquals("terms", started().getStringExtra(LegalDocumentActivity.EXTRA_DOCUMENT));
    }

    @Test
    public void callShieldAsksForContactsAndRoleThenSetsMode() {
        launch();
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // The call-screening role must be available to request; the contacts permission is asked
        // first, then the role, and the mode is set after the role is held and the result is OK.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        tap("我的");
        tap("来电拦截");
        tap("拦截所有来电");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        Intent role = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.getAction());
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(activity).receiveResult(role, Activity.RESULT_OK, null);
        pump(100);
        assertEquals(LiveCallShield.MODE_ALL, LiveCallShield.getMode(activity));
        assertTrue(shows("当前设置"));
    }

    @Test
    public void contactsModeLetsContactsThroughAndBlocksOtherCallers() {
        launch();
        shadowOf(activity.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        // With the role held and contacts readable up front, choosing the mode sets it at once
        // with no prompts.
        shadowOf(activity.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap("我的");
        tap("来电拦截");
        tap("拦截通讯录以外的来电");
        assertEquals(LiveCallShield.MODE_CONTACTS, LiveCallShield.getMode(activity));
        android.net.Uri contact = android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, "13900000001");
        // Only the first number's lookup is given a cursor, whose moveToFirst succeeds, making it
        // a contact; the second number has none.
        shadowOf(activity.getContentResolver()).setCursor(contact, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public void close() { }
        });
        LiveCallShield shield = org.robolectric.Robolectric.setupService(LiveCallShield.class);
        assertEquals("contact blocked", false, screen(shield, "13900000001"));
        assertEquals("stranger blocked", true, screen(shield, "13900000002"));
    }

    /** Screens an incoming call from this number; true when the shield rejects it. */
    private static boolean screen(LiveCallShield shield, String number) {
        // Builds an incoming call from the number, lets the service screen it, and reads
        // getDisallowCall from the last response it sent.
        shield.onScreenCall(org.robolectric.shadows.CallDetailsBuilder.newBuilder()
                .setCallDirection(android.telecom.Call.Details.DIRECTION_INCOMING)
                .setHandle(android.net.Uri.fromParts("tel", number, null)).build());
        return shadowOf(shield).getLastRespondToCallInput().get().getCallResponse().getDisallowCall();
    }

    @Test
    public void newerVersionOffersTheApk() {
        // Version 201 is newer, so an update is offered; the finally restores 200 and
        // 0.8.90-native, which equalVersionSaysCurrent expects to read as current.
        StandIn.setLatestVersion(201, "0.9.0");
        try {
            launch();
            tap("我的");
            tap("检查更新");
            tap("下载新版本 0.9.0");
            Intent apk = started();
            assertEquals(Intent.ACTION_VIEW, apk.getAction());
            // The APK link is a releases path keyed by a 64-hex-digit SHA-256 digest.
            assertTrue(apk.getDataString(), apk.getDataString().matches("https://files\\.example/livecanvas-cn/public-assets/releases/sha256/[0-9a-f]{64}/livecanvas\\.apk"));
        } finally {
            StandIn.setLatestVersion(200, "0.8.90-native");
        }
    }

    @Test
    public void equalVersionSaysCurrent() {
        launch();
        tap("我的");
        tap("检查更新");
        waitFor("已是最新版本 0.8.90-native");
    }
}
