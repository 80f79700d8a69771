/*
 * Turns an account's minute balance into a low-credit hint shown only below 30 credits, where one
 * credit is 60 unreserved seconds.
 */
package net.dratevik.livecanvas;

import java.text.DecimalFormat;

import org.json.JSONObject;

final class NativeBalanceHint {
    static final double LOW_CREDIT_THRESHOLD = 30.0;

    static double availableCredits(JSONObject account) {
        JSONObject minutes = account.optJSONObject("minuteAccount");
        if (minutes == null) return 0.0;
        long balance = minutes.optLong("balanceSeconds");
        long reserved = minutes.optLong("reservedSeconds");
        // Reserved seconds are subtracted and clamped at zero, and missing fields read as 0; for
        // example, 1500 balance and 300 reserved give 1200/60 = 20 credits.
        return Math.max(0L, balance - reserved) / 60.0;
    }

    static String text(JSONObject account) {
        if (account == null || account.optJSONObject("minuteAccount") == null) {
            return null;
        }
        double credits = availableCredits(account);
        // null means no hint; it is also returned when the account or its minuteAccount is
        // missing.
        if (credits >= LOW_CREDIT_THRESHOLD) return null;
        if (credits <= 0) {
            return "可用积分已用完 · 购买积分";
        }
        // For 20.5 credits this prints "20.5", about 20 avatar minutes and 41 voice minutes, since
        // voice minutes count double.
        DecimalFormat format = new DecimalFormat("0.##");
        double humanoid = Math.floor(credits);
        double voice = Math.floor(credits * 2.0);
        return "可用 " + format.format(credits)
                + " 积分 · 数字人约 " + (long) humanoid
                + " 分钟，语音约 " + (long) voice + " 分钟 · 购买积分";
    }

    private NativeBalanceHint() {}
}
