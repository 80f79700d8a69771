/*
 * Turns a WeChat SDK sign-in callback into a result handed back to MainActivity. handle gives the
 * launching intent to the SDK, using the appId kept in the pending-login preferences, and the SDK
 * then calls onReq or onResp on this activity. onResp checks the response against the stored
 * state, verifier and expiry, then posts the code to the server's exchange or link endpoint. Every
 * path ends in finishWith, which closes any client, reopens MainActivity with a success or error
 * extra, and finishes.
 */
package net.dratevik.livecanvas.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.dratevik.livecanvas.MainActivity;
import net.dratevik.livecanvas.NativeApi;
import net.dratevik.livecanvas.WeChatLogin;

public final class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set only once onResp starts a server request; finishWith closes and clears it.
     */
    private NativeApi client;

    @Override
    // Android callback (Activity)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    // Android callback (Activity)
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this callback rather than the
        // first one.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // An empty appId means no login is pending, so the intent is never passed to the SDK.
        String appId = WeChatLogin.pending(this).getString("appId", "");
        boolean accepted = false;
        if (intent != null && !appId.isEmpty()) {
            try {
                // Both a false result and a thrown RuntimeException leave accepted false and end
                // in the error path.
                accepted = WXAPIFactory.createWXAPI(this, appId, true).handleIntent(intent, this);
            } catch (RuntimeException ignored) {}
        }
        if (!accepted) finishWith("微信授权回调无效，请重新登录");
    }

    @Override
    // Android callback (WeChat SDK)
    public void onReq(BaseReq request) {
        finishWith("无法处理微信请求");
    }

    @Override
    // Android callback (WeChat SDK)
    public void onResp(BaseResp response) {
        SharedPreferences pending = WeChatLogin.pending(this);
        String state = pending.getString("state", "");
        String verifier = pending.getString("verifier", "");
        boolean linking = pending.getBoolean("linking", false);
        long expiresAt = pending.getLong("expiresAt", 0);
        // Cleared before any check, so state and verifier work only once: a rejected or cancelled
        // response needs a fresh login.
        pending.edit().clear().apply();
        if (response.getType() != ConstantsAPI.COMMAND_SENDAUTH || !(response instanceof SendAuth.Resp)) {
            finishWith("微信授权类型不正确");
            return;
        }
        SendAuth.Resp auth = (SendAuth.Resp) response;
        if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            finishWith("已取消微信登录");
            return;
        }
        // A missing expiresAt defaults to 0, which is always in the past, so it fails here.
        if (response.errCode != BaseResp.ErrCode.ERR_OK || state.isEmpty() || !state.equals(auth.state) || verifier.isEmpty()
                || expiresAt < System.currentTimeMillis() || auth.code == null || auth.code.isEmpty()) {
            finishWith("微信授权未完成，请重试");
            return;
        }
        client = new NativeApi(this);
        // The callback passes linking on so a success sets the link-specific extra instead of the
        // login one.
        client.request("POST", linking ? "/api/auth/wechat-mobile/link" : "/api/auth/wechat-mobile/exchange",
                NativeApi.obj("code", auth.code, "state", state, "verifier", verifier),
                (appResponse, error) -> finishWith(error == null ? "" : error.display(), linking));
    }

    // Android finish (UI)
    private void finishWith(String error) {
        finishWith(error, false);
    }

    // Android finish (UI)
    private void finishWith(String error, boolean linking) {
        if (client != null) {
            client.close();
            client = null;
        }
        Intent intent = new Intent(this, MainActivity.class);
        // Reuses an existing MainActivity below this one, clearing anything above it, rather than
        // stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // An empty error string marks success.
        if (error.isEmpty()) intent.putExtra(linking ? "wechat_link_success" : "wechat_login_success", true);
        else intent.putExtra("wechat_login_error", error);
        startActivity(intent);
        finish();
    }
}
