// Stand-in, not production code: the app-update manifest on files.example that the backend stand-in serves
// (GET https://files.example/livecanvas-cn/public-assets/releases/latest.json, no envelope).
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Releases {
    private final StandIn standIn;
    private int versionCode = 200;
    private String versionName = "0.8.90-native";

    Releases(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route(StandIn.FILES_HOST, "GET", "/livecanvas-cn/public-assets/releases/latest.json", req -> manifest());
    }

    synchronized void set(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    private synchronized StandIn.Reply manifest() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("livecanvas-" + versionCode).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b));
        return StandIn.Reply.json(200, StandIn.obj("packageName", "net.dratevik.livecanvas",
                "versionCode", versionCode, "versionName", versionName,
                "apkUrl", "https://" + StandIn.FILES_HOST + "/livecanvas-cn/public-assets/releases/sha256/" + hex
                        + "/livecanvas.apk"));
    }
}
