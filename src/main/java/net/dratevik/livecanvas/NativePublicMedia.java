/*
 * Reads a JSON manifest from the app's assets once and resolves media entries through the
 * manifest's "files" object. `initialize` must run before lookups: until then `files` is empty, so
 * `url` throws and `canonical` returns its input unchanged. Only `initialize` is synchronized; the
 * lookups read whatever object `files` currently holds.
 */
package net.dratevik.livecanvas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class NativePublicMedia {
    /**
     * Maps names or host-relative paths to entries that carry a "url" string; it starts empty, and
     * a non-empty value is what marks it as loaded.
     */
    private static JSONObject files = new JSONObject();

    static synchronized void initialize(Context context) throws Exception {
        // The loaded check is the map's size, so a manifest whose "files" object is empty is read
        // again on the next call.
        if (files.length() != 0) return;
        try (InputStream input = context.getApplicationContext().getAssets()
                .open("public-media/manifest.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Caps the manifest at 1,048,576 bytes; the check runs before each write, so an
                // oversized file throws without buffering the excess.
                if (output.size() + read > 1_048_576) throw new IOException();
                output.write(buffer, 0, read);
            }
            // `getJSONObject` throws if "files" is missing, and `files` is then left as it was.
            files = new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
                    .getJSONObject("files");
        }
    }

    static String url(String name) {
        JSONObject entry = files.optJSONObject(name);
        if (entry == null) {
            // An unknown name throws rather than returning a blank link; a known entry without
            // "url" yields an empty string.
            throw new IllegalArgumentException("素材直链未配置");
        }
        return entry.optString("url");
    }

    static String canonical(String url) {
        // URLs outside the fixed prefix are returned unchanged.
        if (!url.startsWith("https://live.studio.example/")) return url;
        // The key keeps the leading slash, because the substring cuts the host without its
        // trailing slash: prefix + "a.png" is looked up as "/a.png". A missing entry, or one
        // without "url", returns the input.
        JSONObject entry = files.optJSONObject(url.substring(
                "https://live.studio.example".length()));
        return entry == null ? url : entry.optString("url", url);
    }
}
