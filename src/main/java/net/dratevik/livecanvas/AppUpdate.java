/*
 * Downloads a small JSON release manifest and turns it into a checked record of the newest
 * version's code, name and APK address. fetch makes the request with fixed timeouts, no redirects
 * and a byte cap, then hands the text to parse. parse checks the package name, version fields and
 * the APK URL's shape, and throws on any mismatch. Callers then use isNewerThan to compare against
 * the installed version code.
 */
package net.dratevik.livecanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppUpdate {
    static final String MANIFEST_URL = "https://files.example/livecanvas-cn/public-assets/releases/latest.json";
    static final String RELEASE_PREFIX = "/livecanvas-cn/public-assets/releases/";
    static final String STORAGE_ORIGIN = "https://files.example";
    final int versionCode;
    final String versionName;
    final String apkUrl;

    private AppUpdate(int versionCode, String versionName, String apkUrl) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
    }

    static AppUpdate parse(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        if (!BuildConfig.APPLICATION_ID.equals(json.optString("packageName"))) {
            throw new IllegalArgumentException("应用标识不一致");
        }
        // optInt returns 0 when the field is missing or not numeric, and the check below rejects
        // that.
        int versionCode = json.optInt("versionCode");
        String versionName = json.optString("versionName").trim();
        String apkUrl = json.optString("apkUrl").trim();

        URI uri = URI.create(apkUrl);
        // The official form needs the storage host and a raw path of a sha256 folder with exactly
        // 64 lowercase hex characters, then a file name ending in .apk.
        boolean official = STORAGE_ORIGIN.equals("https://" + uri.getHost())
            && uri.getRawPath().matches("/livecanvas-cn/public-assets/releases/sha256/[a-f0-9]{64}/[A-Za-z0-9._-]+\\.apk");
        // The legacy form only needs the other host and a decoded path starting with /download/.
        boolean legacy = "app.example".equals(uri.getHost())
            && uri.getPath().startsWith("/download/");

        if (versionCode <= 0
            || versionName.isEmpty()
            || !"https".equals(uri.getScheme())
            || (!official && !legacy)
            || !uri.normalize().equals(uri)
            || uri.getUserInfo() != null
            || uri.getPort() != -1
            || uri.getRawQuery() != null
            || uri.getRawFragment() != null
            || !uri.getPath().endsWith(".apk")) {
            throw new IllegalArgumentException("更新信息无效");
        }
        return new AppUpdate(versionCode, versionName, apkUrl);
    }

    boolean isNewerThan(int installedVersionCode) {
        return versionCode > installedVersionCode;
    }

    static AppUpdate fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        // A redirect returns a 3xx code, which fails the 200 check below, so only a direct answer
        // from the manifest host is used.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) throw new IllegalStateException("版本信息暂不可用");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size is checked before each write: with 16000 bytes held, a 1024-byte
                    // read would give 17024, which is over 16384, so the fetch fails.
                    if (output.size() + read > 16384) throw new IllegalStateException("版本信息过大");
                    output.write(buffer, 0, read);
                }
                return parse(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
