/*
 * Starts a WeChat OpenSDK authorization request from server-supplied config after checking its
 * format. Before the request goes out, it saves the app id, state, verifier, linking flag and a
 * five-minute expiry in private preferences, which pending() exposes so a later response can be
 * checked against them. If the SDK cannot send the request, the saved values are cleared and an
 * error message is reported instead.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class WeChatLogin {
    private static final String PREFS = "wechat_login_pending";

    private WeChatLogin() {}

    public static void begin(
            Activity activity, JSONObject config, boolean linking,
            Consumer<String> onError) {
        String appId = config.optString("appId");
        String state = config.optString("state");
        String verifier = config.optString("verifier");
        // The app id must be "wx" followed by 16 letters or digits; state and verifier must each
        // be 32 lowercase hex characters.
        if (!appId.matches("wx[0-9A-Za-z]{16}")
                || !state.matches("[0-9a-f]{32}")
                || !verifier.matches("[0-9a-f]{32}")) {
            onError.accept("微信登录暂不可用，请稍后重试");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, appId, true);
        if (!api.isWXAppInstalled()) {
            onError.accept("请先安装微信，再使用微信登录");
            return;
        }
        api.registerApp(appId);
        // Saved before sendReq because the response arrives later in another component, which must
        // find these values already stored.
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                .edit()
                .putString("appId", appId)
                .putString("state", state)
                .putString("verifier", verifier)
                .putBoolean("linking", linking)
                .putLong("expiresAt", System.currentTimeMillis() + 300_000)
                .apply();
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        // On a failed send, the pending values are wiped so a later response cannot match a
        // request that never went out.
        if (!api.sendReq(request)) {
            activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
            onError.accept("未能打开微信，请检查微信安装状态");
        }
    }

    public static SharedPreferences pending(Context context) {
        return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }
}
