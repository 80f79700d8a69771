/*
 * Finds, parses and writes back a sale price held in free-form override text, in hundredths of the
 * currency unit. priceMinor scans the text for labelled price entries, parseAmount reads a bare
 * amount, withoutPriceLine drops lines that start with a price label, and withStoredPrice adds a
 * stored price only when the text has no price label of its own.
 */
package net.dratevik.livecanvas;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeProductReference {
    /**
     * A label must start the text or follow a newline, comma or semicolon, and may be followed by
     * a currency mark, at most two decimals and a unit, then the end, whitespace or punctuation;
     * "价格：12.345" therefore does not match.
     */
    private static final Pattern PRICE = Pattern.compile(
            "(?:^|[\\n\\r，,；;])\\s*(?:售价|价格|单价|销售价|促销价|到手价)\\s*[:：]\\s*(?:[¥￥]|人民币|RMB|CNY)?\\s*([0-9]+(?:\\.[0-9]{1,2})?)\\s*(?:元|块)?(?=$|[\\s，,；;。])",
            Pattern.CASE_INSENSITIVE);

    /**
     * Returns null when nothing matches, when an amount exceeds 100000000, or when two entries
     * disagree; "售价：12.5元" gives 1250, and a repeated equal entry still gives 1250. Zero is
     * accepted here.
     */
    static Long priceMinor(String overrideText) {
        Long result = null;
        Matcher matcher = PRICE.matcher(overrideText == null ? "" : overrideText);
        while (matcher.find()) {
            BigDecimal amount = new BigDecimal(matcher.group(1));
            if (amount.compareTo(new BigDecimal("100000000")) > 0) return null;
            // Because the pattern allows at most two decimals, shifting two places always gives an
            // exact integer.
            long minor = amount.movePointRight(2).longValueExact();
            if (result != null && result != minor) return null;
            result = minor;
        }
        return result;
    }

    static Long parseAmount(String value) {
        // Strips currency signs, unit characters, commas and whitespace, so "¥1,299.00" becomes
        // "1299.00" and then 129900; zero and values above 100000000 return null.
        String compact = value == null ? "" : value.trim().replaceAll("[¥￥元块,\\s]", "");
        if (compact.isEmpty() || !compact.matches("[0-9]+(?:\\.[0-9]{1,2})?")) return null;
        BigDecimal amount = new BigDecimal(compact);
        if (amount.signum() <= 0 || amount.compareTo(new BigDecimal("100000000")) > 0) return null;
        return amount.movePointRight(2).longValueExact();
    }

    static String withoutPriceLine(String overrideText) {
        if (overrideText == null || overrideText.isEmpty()) return "";
        StringBuilder result = new StringBuilder();
        // A line is dropped only when its trimmed text starts with a label; the kept lines are
        // joined with \n and the result is trimmed.
        for (String line : overrideText.split("\\r?\\n")) {
            if (line.trim().matches("(?:售价|价格|单价|销售价|促销价|到手价)\\s*[:：].*")) continue;
            if (result.length() > 0) result.append('\n');
            result.append(line);
        }
        return result.toString().trim();
    }

    static String withStoredPrice(String overrideText, Long storedMinor) {
        String result = overrideText == null ? "" : overrideText;
        // Text is left unchanged when there is no stored value, when a price already parses, or
        // when any label-plus-colon exists even if its amount does not parse.
        if (storedMinor == null || priceMinor(result) != null
                || Pattern.compile("(?:售价|价格|单价|销售价|促销价|到手价)\\s*[:：]").matcher(result).find()) {
            return result;
        }
        // For example, 1250 gives "12.5" and 1000 gives "10"; toPlainString avoids the "1E+1" form
        // that stripTrailingZeros would otherwise print.
        String amount = BigDecimal.valueOf(storedMinor, 2).stripTrailingZeros().toPlainString();
        return "售价：" + amount + " 元" + (result.isEmpty() ? "" : "\n" + result);
    }
}
