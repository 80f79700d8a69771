// Stand-in, not production code: the voices of the backend: the stock voice catalog with its
// licence fields, the account's own voices, new voices from the audio of a video, and the fixed preview audio and
// portraits on the media host. Every call needs a session and the account's own workspaceId.
package standin;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Voices {
    private final StandIn standIn;
    /** Own (cloned) voices by id, in creation order. */
    final Map<String, JSONObject> voices = new LinkedHashMap<>();
    /** {catalogId, displayName, sourceNumber, group, ageStyle, locale, licenseStatus, preview}: the fixed stock catalog. */
    private static final String[][] STOCK = {
            {"stock-female-01", "晓晓", "01", "female", "温柔", "zh-CN", "verified", "yes"},
            {"stock-male-02", "云扬", "02", "male", "沉稳", "zh-CN", "verified", "yes"},
            {"stock-elder-03", "老陈", "03", "elder", "亲切", "zh-CN", "unverified", "yes"},
            {"stock-child-04", "豆豆", "04", "child", "活泼", "zh-CN", "verified", "no"}};
    /** A 1x1 PNG portrait. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    Voices(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/live/stock-voices", this::stock);
        standIn.route("GET", "/api/live/stock-voices/preview", this::stockPreview);
        standIn.route("GET", "/api/live/voices", this::mine);
        standIn.route("POST", "/api/live/voices", this::create);
        standIn.route(StandIn.MEDIA_HOST, "GET", "/voice-previews/{name}", req -> new StandIn.Reply(200, "audio/wav", wav()));
        standIn.route(StandIn.MEDIA_HOST, "GET", "/voice-portraits/{name}", req -> new StandIn.Reply(200, "image/png", PNG));
    }

    /** The stock voices as workspace voice rows: settings.stockLicense names the catalog entry. */
    private Object stock(StandIn.Req req) throws Exception {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        JSONArray rows = new JSONArray();
        for (String[] s : STOCK) {
            rows.put(StandIn.obj("id", "voice_" + s[0], "name", s[1], "displayName", s[1], "sourceNumber", s[2], "group", s[3],
                    "ageStyle", s[4], "locale", s[5], "workspaceId", workspaceId, "status", "ready", "sourceType", "stock",
                    "licenseStatus", s[6], "avatarUrl", "https://" + StandIn.MEDIA_HOST + "/voice-portraits/" + s[0] + ".png",
                    "settings", StandIn.obj("stockLicense", StandIn.obj("catalogId", s[0], "licenseStatus", s[6]))));
        }
        return rows;
    }

    /** Redirects to the fixed preview audio of a catalog voice; a voice without one answers 404. */
    private Object stockPreview(StandIn.Req req) {
        Live.workspace(req, req.query("workspaceId"));
        for (String[] s : STOCK) {
            if (s[0].equals(req.query("catalogId")) && "yes".equals(s[7])) {
                return StandIn.Reply.redirect("https://" + StandIn.MEDIA_HOST + "/voice-previews/" + s[0] + ".wav");
            }
        }
        throw new StandIn.ApiError(404, "voice_preview_not_found", "Voice preview not found");
    }

    private synchronized Object mine(StandIn.Req req) {
        String workspaceId = Live.workspace(req, req.query("workspaceId"));
        JSONArray rows = new JSONArray();
        for (JSONObject voice : voices.values()) if (workspaceId.equals(voice.optString("workspaceId"))) rows.put(voice);
        return rows;
    }

    /** A new own voice from uploaded audio (https on the media host): {workspaceId, name, audioUrl}. */
    private synchronized Object create(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String audio = body.optString("audioUrl");
        if (!audio.startsWith("https://" + StandIn.MEDIA_HOST + "/")) {
            throw new StandIn.ApiError(400, "voice_audio_invalid", "声音样本无效，请重新选择视频");
        }
        String name = body.optString("name").trim();
        JSONObject voice = StandIn.obj("id", "voice_" + StandIn.randomHex(8), "name", name.isEmpty() ? "我的声音" : name,
                "workspaceId", workspaceId, "createdBy", req.requireAccount().id, "status", "ready", "sourceType", "clone",
                "settings", new JSONObject(), "previewAudioUrl", audio, "createdAt", Instant.now().toString());
        voices.put(voice.getString("id"), voice);
        return voice;
    }

    /** Half a second of silence: 8 kHz, 16-bit mono WAV. */
    static byte[] wav() {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + samples * 2);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16);
        out.write(1); out.write(0); out.write(1); out.write(0);
        le(out, 8000);
        le(out, 16000);
        out.write(2); out.write(0); out.write(16); out.write(0);
        out.writeBytes("data".getBytes());
        le(out, samples * 2);
        out.writeBytes(new byte[samples * 2]);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i) & 0xff);
    }
}
