/*
 * Builds an RTMP push URL from an address and an optional stream key, throwing
 * IllegalArgumentException with a user-facing message on bad input. Both inputs are trimmed and
 * must contain no spaces or line breaks. The address must parse as a URI with an rtmp or rtmps
 * scheme, a host, and no user info or fragment. With no key, the address is returned unchanged if
 * it already has two path segments. Otherwise the key is appended as its last segment.
 */
package net.dratevik.livecanvas;

import java.net.URI;

/**
 * Validates a channel-assistant RTMP address and stream key and joins them
 * into one push URL.
 */
final class ChannelsDestination {
    private ChannelsDestination() { }

    static String resolve(String rawUrl, String rawKey) {
        String url = rawUrl == null ? "" : rawUrl.trim();
        String key = rawKey == null ? "" : rawKey.trim();
        if (url.isEmpty()) {
            throw new IllegalArgumentException("请填写视频号助手提供的推流地址");
        }
        if (url.indexOf('\n') >= 0 || url.indexOf('\r') >= 0 || url.indexOf(' ') >= 0) {
            throw new IllegalArgumentException("推流地址格式不正确");
        }
        if (key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0 || key.indexOf(' ') >= 0) {
            throw new IllegalArgumentException("推流密钥格式不正确");
        }
        URI uri;
        try {
            // URI.create reports syntax errors as IllegalArgumentException, which is replaced here
            // by the user-facing message.
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("推流地址格式不正确");
        }
        String scheme = uri.getScheme();
        if (!("rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme))
                || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getUserInfo() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("请填写 RTMP 或 RTMPS 推流地址");
        }
        if (key.isEmpty()) {
            String path = uri.getPath();
            // Collapsing repeated slashes and splitting works like this: "/live/abc" gives ["",
            // "live", "abc"], length 3, so it passes. "/live/" drops the trailing empty string,
            // giving ["", "live"], length 2, so it fails.
            if (path == null || path.replaceAll("/+", "/").split("/").length < 3) {
                throw new IllegalArgumentException("请填写推流密钥，或粘贴完整推流链接");
            }
            return url;
        }
        // A key holding a scheme or leading slash would be a full URL or path rather than a
        // segment.
        if (key.contains("://") || key.startsWith("/")) {
            throw new IllegalArgumentException("推流密钥格式不正确");
        }
        // Insert the key as the last path segment, before any query string.
        int query = url.indexOf('?');
        if (query >= 0) {
            String base = url.substring(0, query).replaceFirst("/+$", "");
            return base + "/" + key + url.substring(query);
        }
        return url.replaceFirst("/+$", "") + "/" + key;
    }
}
