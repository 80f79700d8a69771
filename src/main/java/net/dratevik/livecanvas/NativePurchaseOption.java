/*
 * Turns one JSON purchase plan into display strings for its price, points, approximate live hours
 * and cost per hour. `parse` is the only way to create an instance and returns null for anything
 * it rejects. `amount` is in hundredths of a yuan and is formatted at scale 2, and 60 points count
 * as one hour. `recommended` picks which plan in a list to highlight by comparing cost per hour.
 */
package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.json.JSONObject;

final class NativePurchaseOption {
    final String id;
    final String name;
    final long amount;
    final long points;
    final int validDays;

    private NativePurchaseOption(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        amount = json.optLong("amount");
        points = json.optLong("points");
        validDays = json.optInt("validDays");
    }

    static NativePurchaseOption parse(JSONObject json) {
        // Accepts only CNY plans whose id starts with "live_hours_", with a non-blank name and a
        // positive amount and points. Positive points also keep the per-hour divisions from
        // dividing by zero.
        if (json == null || !"CNY".equals(json.optString("currency"))) return null;
        NativePurchaseOption option = new NativePurchaseOption(json);
        return option.id.startsWith("live_hours_") && !option.name.isBlank()
                && option.amount > 0 && option.points > 0 ? option : null;
    }

    String price() {
        // Formats the amount at scale 2, so an amount of 1990 shows as "¥19.90".
        return "¥" + BigDecimal.valueOf(amount, 2).toPlainString();
    }

    String pointsLabel() { return points + " 积分"; }

    /**
     * Divides points by 60 to two places and drops trailing zeros: 90 gives "约 1.5 小时直播", and 120
     * gives "约 2 小时直播".
     */
    String hoursLabel() {
        return "约 " + BigDecimal.valueOf(points).divide(
                        BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() + " 小时直播";
    }

    /**
     * Gives hundredths of a yuan per 60 points, rounded half-up to a whole number: amount 1990
     * with 120 points gives 119400 / 120 = 995.
     */
    long hourlyCents() {
        return BigDecimal.valueOf(amount).multiply(BigDecimal.valueOf(60))
                .divide(BigDecimal.valueOf(points), 0, RoundingMode.HALF_UP).longValue();
    }

    /**
     * Compares each later plan only against the first plan's cost per hour, and returns the first
     * one costing at most 75% of it. Otherwise it returns index 1, or 0 when the list has a single
     * plan. An empty list gives 0.
     */
    static int recommended(List<NativePurchaseOption> options) {
        if (options.isEmpty()) return 0;
        long lowest = options.get(0).hourlyCents();
        for (int index = 1; index < options.size(); index++) {
            // Integer form of cost ≤ 0.75 × first: costs of 1000 and 700 give 70000 ≤ 75000, which
            // passes. A first cost of 0 disables the check.
            if (lowest > 0 && options.get(index).hourlyCents() * 100 <= lowest * 75) {
                return index;
            }
        }
        return Math.min(1, options.size() - 1);
    }

    /**
     * Same ratio as `hourlyCents`, but in yuan to two places: 19.90 × 60 / 120 gives "约 ¥9.95/小时".
     */
    String hourlyPrice() {
        return "约 ¥" + BigDecimal.valueOf(amount, 2).multiply(BigDecimal.valueOf(60))
                .divide(BigDecimal.valueOf(points), 2, RoundingMode.HALF_UP).toPlainString()
                + "/小时";
    }
}
