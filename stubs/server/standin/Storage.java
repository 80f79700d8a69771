// Stand-in, not production code: the direct upload with its object store on
// media.studio.example, and the workspace-media read: a 302 to the object. The bytes are kept in memory.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Storage {
    private final StandIn standIn;
    /** Stored objects by path under /objects/: {bytes, contentType}. */
    private final Map<String, Object[]> objects = new HashMap<>();
    /** Pending uploads by token: {path, contentType}. */
    private final Map<String, String[]> uploads = new HashMap<>();

    Storage(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("POST", "/api/storage/upload-media-intent", this::intent);
        standIn.route(StandIn.MEDIA_HOST, "PUT", "/upload/{token}", this::put);
        standIn.route(StandIn.MEDIA_HOST, "GET", "/objects/{path*}", this::object);
        standIn.route("GET", "/api/storage/workspace-media", req -> {
            Live.workspace(req, req.query("workspaceId"));
            String url = req.query("url") == null ? "" : req.query("url");
            if (!url.startsWith("https://")) throw new StandIn.ApiError(400, "INVALID_URL", "Invalid media URL");
            return StandIn.Reply.redirect(url);
        });
    }

    private synchronized JSONObject intent(StandIn.Req req) {
        JSONObject body = req.json();
        String workspaceId = Live.workspace(req, body.optString("workspaceId"));
        String type = body.optString("contentType");
        long length = body.optLong("contentLength");
        if (length < 1 || length > 100L * 1024 * 1024 || !type.matches("(image|video|audio)/[a-z0-9.+-]+")) {
            throw new StandIn.ApiError(400, "INVALID_UPLOAD", "文件类型或大小不支持");
        }
        String token = StandIn.randomHex(12);
        String path = "live/" + workspaceId + "/" + token + "." + type.substring(type.indexOf('/') + 1);
        uploads.put(token, new String[] {path, type});
        return StandIn.obj("mode", "direct", "uploadUrl", "https://" + StandIn.MEDIA_HOST + "/upload/" + token,
                "canonicalUrl", "https://" + StandIn.MEDIA_HOST + "/objects/" + path, "headers", StandIn.obj("Content-Type", type));
    }

    /** Keeps an object the stand-in made itself (generated or stock media) under /objects/path. */
    synchronized void store(String path, byte[] bytes, String contentType) {
        objects.put(path, new Object[] {bytes, contentType});
    }

    private synchronized Object put(StandIn.Req req) {
        String[] upload = uploads.remove(req.param("token"));
        if (upload == null) return StandIn.error(404, "NOT_FOUND", "Upload not found");
        objects.put(upload[0], new Object[] {req.body(), upload[1]});
        return StandIn.Reply.json(200, new JSONObject());
    }

    private synchronized Object object(StandIn.Req req) {
        Object[] object = objects.get(req.param("path"));
        if (object == null) return StandIn.error(404, "NOT_FOUND", "Object not found");
        return new StandIn.Reply(200, (String) object[1], (byte[]) object[0]);
    }
}
