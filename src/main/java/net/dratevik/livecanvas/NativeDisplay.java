/*
 * Static helpers that turn raw account, profile, platform, list and timestamp values into display
 * text. Null and the literal text "null" count as missing and give an empty string or a fixed
 * fallback label.
 */
package net.dratevik.livecanvas;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;

final class NativeDisplay {
    private static final ZoneId CHINA_ZONE = ZoneId.of("Asia/Shanghai");

    static String maskPhone(String phone) {
        if (phone == null || "null".equalsIgnoreCase(phone.trim())) return "";
        String digits = phone.replaceAll("[^0-9]", "");
        // Drops a leading 86 country code from a 13-digit number, e.g. "+86 139-1234-5678" becomes
        // 8613912345678, then 13912345678, and is shown as 139****5678.
        if (digits.length() == 13 && digits.startsWith("86")) digits = digits.substring(2);
        // Input with fewer than 7 digits is returned as given, without masking.
        if (digits.length() < 7) return phone;
        return digits.substring(0, 3) + "****" + digits.substring(digits.length() - 4);
    }

    static String accountContact(String phone, String email) {
        String maskedPhone = maskPhone(phone);
        if (!maskedPhone.isEmpty()) return maskedPhone;
        if (email == null) return "";
        String normalized = email.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)
                || normalized.endsWith("@accounts.invalid")) {
            return "";
        }
        return normalized;
    }

    static String profileName(String displayName, String accountId) {
        if (displayName == null) return "我的账号";
        String normalized = displayName.trim();
        if (normalized.isEmpty() || "null".equalsIgnoreCase(normalized)
                || normalized.equals(accountId)) {
            return "我的账号";
        }
        // A name made of this prefix plus exactly four letters, digits, underscores or hyphens is
        // replaced with a fixed label.
        if (normalized.matches("微信用户[0-9A-Za-z_-]{4}")) return "云间来客";
        return normalized;
    }

    static String platformName(String value) {
        if (value == null) return "";
        switch (value) {
            case "douyin": return "抖音";
            case "channels": return "视频号";
            default: return "";
        }
    }

    /**
     * Accepts either a JSONArray or its JSON text; unparsable text and any other type count as 0.
     */
    static int count(Object value) {
        if (value instanceof JSONArray) return ((JSONArray) value).length();
        if (value instanceof String) {
            try { return new JSONArray((String) value).length(); }
            catch (Exception ignored) { return 0; }
        }
        return 0;
    }

    static String time(String value) {
        // Uses the Asia/Shanghai zone when no zone is given.
        return time(value, CHINA_ZONE);
    }

    static String time(String value, ZoneId zone) {
        if (value == null || value.isEmpty() || "null".equals(value)) return "时间未知";
        try {
            // Exactly 13 digits is read as epoch milliseconds; anything else must parse as an
            // ISO-8601 instant, or the fallback label is returned.
            Instant instant = value.matches("[0-9]{13}")
                    ? Instant.ofEpochMilli(Long.parseLong(value)) : Instant.parse(value);
            return DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA)
                    .withZone(zone).format(instant);
        } catch (Exception ignored) {
            return "时间未知";
        }
    }
}
