/*
 * Wraps the app's HTTP API and media loading behind callback methods. Each public call snapshots
 * the vault's cookie header on the calling thread, does network or file work on a background pool,
 * and posts the outcome to the main looper through Result. Before delivering, most paths re-read
 * the vault and drop or reject the result when close() has run or the cookie no longer matches the
 * snapshot. Two byte-sized LRU caches hold decoded posters and product thumbnails. Temporary
 * original-video files are tracked in a shared set so clearSession and close can delete them.
 * Failure carries an HTTP-like status and maps server messages to user text.
 */
package net.dratevik.livecanvas;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance owns two thread pools, two bitmap caches and the session vault, so it is meant to
 * live until close() shuts the pools down.
 */
public final class NativeApi {
    /**
     * Usually invoked on the main looper with exactly one of data or failure set. The cache hits
     * in catalogPoster and mediaPoster, and the 409 guard in requestInternal, call it
     * synchronously on the caller's thread instead. Paths that find the instance closed or the
     * session changed may never call it at all.
     */
    public interface Result { void done(Object data, Failure failure); }

    private final SessionVault vault;
    private final File cacheDir;
    private final NativeProductThumbnailCache productThumbnails;
    /**
     * Temporary original-video files that are still being written or have not yet been handed to a
     * callback. An entry is removed when the file is delivered, which passes ownership to the
     * caller; whatever remains is deleted by clearSession and close.
     */
    private final Set<File> originalVideoFiles = ConcurrentHashMap.newKeySet();
    /**
     * Shared by API requests, uploads, audio downloads, poster loads and original-video reads, so
     * at most three of these run at once and the rest wait in the pool's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * A fixed pair of daemon threads with room for 32 queued tasks. With two tasks running and 32
     * waiting, the next execute call is refused by AbortPolicy with RejectedExecutionException,
     * which productThumbnail turns into a 429 Failure. A burst of thumbnail loads therefore cannot
     * occupy the general executor.
     */
    private final ExecutorService thumbnailExecutor = new ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "product-thumbnail");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * Posts every asynchronous callback back to the main thread, where the session and closed
     * state are re-checked just before delivery.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Open thumbnail connections, so clearSession and close can disconnect them mid-read and make
     * the worker's blocked read fail instead of running on.
     */
    private final Set<HttpURLConnection> thumbnailConnections = ConcurrentHashMap.newKeySet();
    /**
     * Bounded by bitmap allocation bytes rather than by entry count. A 384x384 ARGB_8888 thumbnail
     * takes 589,824 bytes, so about 14 fit in the 8,388,608-byte budget before the least recently
     * used entry is evicted.
     */
    private final LruCache<String, Bitmap> productThumbnailImages =
            new LruCache<String, Bitmap>(8 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
            };
    /**
     * Same byte-based sizing with a 4 MiB budget. A 480x270 ARGB_8888 poster takes 518,400 bytes,
     * so about 8 such posters fit.
     */
    private final LruCache<String, Bitmap> posters =
            new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
            };
    /**
     * Written once by close() and read from worker threads and main-thread callbacks, so it must
     * be volatile for those threads to see the change. It is never reset.
     */
    private volatile boolean closed;

    /**
     * Takes the application context so the instance does not hold on to an Activity. The thumbnail
     * cache is activated right away with the authentication value derived from the stored cookie,
     * so its first scope checks compare against the current session.
     */
    public NativeApi(Context context) {
        vault = new SessionVault(context.getApplicationContext());
        cacheDir = context.getApplicationContext().getCacheDir();
        productThumbnails = new NativeProductThumbnailCache(cacheDir);
        productThumbnails.activate(
                NativeVoicePlaybackGuard.authentication(vault.header()));
    }

    /**
     * Unlike close, the executors keep running. Tasks already in flight notice the changed cookie
     * when they re-check the vault and drop their results. Thumbnail connections are disconnected
     * so their workers stop early, and tracked temporary videos are deleted.
     */
    public void clearSession() {
        vault.clear();
        posters.evictAll();
        productThumbnails.clear();
        productThumbnailImages.evictAll();
        for (HttpURLConnection connection : thumbnailConnections) {
            connection.disconnect();
        }
        deleteOriginalVideoFiles();
    }

    /**
     * Returns the raw cookie header held by the vault, the same value each request snapshots and
     * sends.
     */
    String cookieHeader() {
        return vault.header();
    }

    /**
     * closed is set first so that tasks and posted callbacks racing with shutdown see it and
     * deliver nothing. shutdownNow interrupts running workers, which the original-video copy loops
     * check through Thread.isInterrupted.
     */
    public void close() {
        closed = true;
        executor.shutdownNow();
        thumbnailExecutor.shutdownNow();
        productThumbnailImages.evictAll();
        for (HttpURLConnection connection : thumbnailConnections) {
            connection.disconnect();
        }
        deleteOriginalVideoFiles();
    }

    /**
     * Deletes only files still in the set. Files already delivered to a callback were removed from
     * it earlier and are left on disk.
     */
    private void deleteOriginalVideoFiles() {
        for (File file : originalVideoFiles) file.delete();
        originalVideoFiles.clear();
    }

    /**
     * Turns a response body into a result or a Failure. Any body that is not valid JSON fails with
     * the response status, whatever that status is. A 2xx object with a "code" key is an envelope:
     * code 0 yields its "data" value (null if absent), and any other code fails with its message.
     * Any other 2xx value, such as a bare array, is returned unchanged. For example, status 200
     * with {"code":0,"data":[1]} returns the array [1], and status 200 with
     * {"code":5,"message":"m"} throws Failure(200, "m").
     */
    static Object decodeResponse(int status, String raw) throws Failure {
        Object parsed;
        try {
            parsed = new JSONTokener(raw).nextValue();
        } catch (JSONException error) {
            throw new Failure(status, "服务返回的数据暂时无法读取，请稍后重试");
        }
        // For an error status, the message comes from "message", then from "code", then from a
        // default. A JSON array or scalar error body is replaced by an empty object, so it always
        // gets the default text.
        if (status < 200 || status >= 300) {
            JSONObject body = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject();
            throw new Failure(status, body.optString("message", body.optString("code", "请求未完成")));
        }
        if (parsed instanceof JSONObject && ((JSONObject) parsed).has("code")) {
            JSONObject body = (JSONObject) parsed;
            if (body.optInt("code", -1) != 0) {
                throw new Failure(status, body.optString("message", "请求未完成"));
            }
            return body.opt("data");
        }
        return parsed;
    }

    /**
     * Only a POST to the sign-out path is gated; every other method or path is accepted. For
     * sign-out, the authentication value derived from the cookie sent with the request must equal
     * the one derived from the vault at response time, so a sign-out that finishes after a
     * different login does not wipe the new session's cookies.
     */
    static boolean acceptsSessionResponse(
            String method,
            String path,
            String requestCookie,
            String responseCookie) {
        // 退出请求的响应仅在会话主体未变化时应用。
        return !"POST".equals(method)
                || !"/api/auth/sign-out".equals(path)
                || NativeVoicePlaybackGuard.authentication(requestCookie).equals(
                NativeVoicePlaybackGuard.authentication(responseCookie));
    }

    /**
     * Runs apply, which stores Set-Cookie values, only when acceptsSessionResponse agrees, and
     * reports whether it ran so the caller can replace the result with a 409.
     */
    static boolean applySessionCookies(
            String method,
            String path,
            String requestCookie,
            String currentCookie,
            Runnable apply) {
        if (!acceptsSessionResponse(method, path, requestCookie, currentCookie)) return false;
        apply.run();
        return true;
    }

    /**
     * A non-null requestScope is a stricter gate for any method and path: the current cookie's
     * authentication must still equal it, or the response's cookies are not applied at all. A null
     * scope leaves only the sign-out rule in force.
     */
    static boolean applyScopedSessionCookies(
            String method,
            String path,
            String requestCookie,
            String currentCookie,
            String requestScope,
            Runnable apply) {
        if (requestScope != null && !requestScope.equals(
                NativeVoicePlaybackGuard.authentication(currentCookie))) return false;
        return applySessionCookies(method, path, requestCookie, currentCookie, apply);
    }

    /**
     * Uses the default 15 s connect and 180 s read timeouts and has no authentication scope.
     */
    public void request(String method, String path, JSONObject body, Result callback) {
        requestInternal(method, path, body, null, callback);
    }

    /**
     * Both patterns must match the whole path. Allowed: GET "/api/live/sessions/ab_1?x=1", GET
     * "/api/live/output/ab", and POST "/api/live/sessions/ab/output-token". A GET of
     * "/api/live/sessions/a/b" is refused because the id allows only letters, digits, underscore
     * and hyphen. The optional query may not contain CR, LF or '#', and a null path is always
     * refused.
     */
    static boolean liveReadAllowed(String method, String path) {
        if (path == null) return false;
        return ("GET".equals(method) && path.matches("/api/live/(?:sessions|output)/[A-Za-z0-9_-]+(?:\\?[^\\r\\n#]*)?"))
                || ("POST".equals(method)
                    && path.matches("/api/live/sessions/[A-Za-z0-9_-]+/output-token"));
    }

    /**
     * A refused method or path is reported synchronously on the caller's thread with status 400
     * and is never sent.
     */
    void requestLiveRead(String method, String path, JSONObject body, Result callback) {
        if (!liveReadAllowed(method, path)) {
            callback.done(null, new Failure(400, "Invalid live read"));
            return;
        }
        // 直播读取使用较短的连接与读取超时。
        requestInternal(method, path, body, null, 5_000, 10_000, callback);
    }

    /**
     * The expected authentication value is checked twice: against the snapshot cookie before
     * sending, and against the vault again before any cookies from the response are applied.
     */
    void requestScoped(String method, String path, JSONObject body,
            String expectedAuthentication, Result callback) {
        requestInternal(method, path, body, expectedAuthentication, callback);
    }

    private void requestInternal(
            String method,
            String path,
            JSONObject body,
            String expectedAuthentication,
            Result callback) {
        requestInternal(
                method,
                path,
                body,
                expectedAuthentication,
                15_000,
                180_000,
                callback);
    }

    /**
     * Snapshots the cookie on the caller's thread, sends the request on the executor, and delivers
     * on the main looper. The snapshot is both the Cookie sent and the reference for the session
     * checks at delivery.
     */
    private void requestInternal(
            String method,
            String path,
            JSONObject body,
            String expectedAuthentication,
            int connectTimeoutMilliseconds,
            int readTimeoutMilliseconds,
            Result callback) {
        // A closed instance returns without calling back.
        if (closed) return;
        String requestCookie = vault.header();
        // A scope mismatch fails synchronously with 409 before any network work, so a request
        // built for one session is never sent with another session's cookie.
        if (expectedAuthentication != null
                && !expectedAuthentication.equals(
                NativeVoicePlaybackGuard.authentication(requestCookie))) {
            callback.done(
                    null,
                    new Failure(409, "登录状态已变化，本次请求未发送"));
            return;
        }
        executor.execute(() -> {
            Object data = null;
            Failure failure = null;
            Map<String, List<String>> rawHeaders = null;
            HttpURLConnection connection = null;
            try {
                // The path is appended to a fixed origin. Requiring the "/api/" prefix keeps the
                // path from changing the host part of the URL, and refusing CR or LF keeps line
                // breaks out of the request. The IOException is reported as Failure(0, "network")
                // by the generic catch below.
                if (!path.startsWith("/api/") || path.contains("\n") || path.contains("\r")) {
                    throw new IOException();
                }
                connection = (HttpURLConnection) new URL(
                        "https://studio.app.example" + path).openConnection();
                // Redirects are not followed. A 3xx response is read from the input stream and
                // then fails decodeResponse's 2xx check like any other non-success status.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(connectTimeoutMilliseconds);
                connection.setReadTimeout(readTimeoutMilliseconds);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Origin", "https://studio.app.example");
                connection.setRequestProperty(
                        "User-Agent", "AIBoxiaozhuNative/0.8.90-native");
                // With no stored cookie the request goes out without a Cookie header.
                if (requestCookie != null) {
                    connection.setRequestProperty("Cookie", requestCookie);
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // Headers are captured before the body is read, so Set-Cookie values are still
                // applied on the main thread even if reading or decoding the body fails
                // afterwards.
                rawHeaders = connection.getHeaderFields();
                // Statuses of 400 and above use the error stream, which can be null when the
                // server sent no body; that case becomes a Failure carrying the real status.
                InputStream stream = status >= 400
                        ? connection.getErrorStream()
                        : connection.getInputStream();
                if (stream == null) throw new Failure(status, "服务未返回数据");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = stream) {
                    byte[] chunk = new byte[8192];
                    int size;
                    while ((size = input.read(chunk)) != -1) {
                        // The cap is checked before each chunk is added. With 7,995,000 bytes
                        // buffered, an 8,192-byte chunk would pass 8,000,000 and abort the read,
                        // which is reported as a status-0 network failure.
                        if (buffer.size() + size > 8_000_000) throw new IOException();
                        buffer.write(chunk, 0, size);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                data = decodeResponse(status, buffer.toString("UTF-8"));
            } catch (Failure error) {
                failure = error;
            } catch (Exception error) {
                // Every other exception, including timeouts and interruption from shutdownNow,
                // becomes status 0, which Failure.display shows as an incomplete connection.
                failure = new Failure(0, "network");
            } finally {
                if (connection != null) connection.disconnect();
            }
            Map<String, List<String>> capturedHeaders = rawHeaders;
            final Object capturedData = data;
            final Failure capturedFailure = failure;
            // Runs on the main thread. Cookies from the response are applied before the callback,
            // so the callback already sees the new session. If the scope or sign-out rule refuses
            // the response, nothing is stored and the caller gets a 409 in place of the real
            // result.
            main.post(() -> {
                if (closed) return;
                if (!applyScopedSessionCookies(
                        method,
                        path,
                        requestCookie,
                        vault.header(),
                        expectedAuthentication,
                        () -> {
                            if (capturedHeaders != null) {
                                // HTTP 头名称大小写不稳定。
                                for (Map.Entry<String, List<String>> entry
                                        : capturedHeaders.entrySet()) {
                                    // getHeaderFields also contains an entry with a null key for
                                    // the status line; equalsIgnoreCase(null) is false, so that
                                    // entry is skipped.
                                    if ("set-cookie".equalsIgnoreCase(entry.getKey())) {
                                        for (String cookie : entry.getValue()) vault.accept(cookie);
                                    }
                                }
                            }
                        })) {
                    callback.done(
                            null,
                            new Failure(409, "登录状态已变化，本次退出未应用，请重新确认"));
                    return;
                }
                callback.done(capturedData, capturedFailure);
            });
        });
    }

    public void upload(Context context, Uri uri, String workspaceId, String contentType,
                       Result callback) {
        uploadMedia(context, uri, null, workspaceId, contentType, callback);
    }

    /**
     * The source must be a file inside the app's cache directory. It is uploaded in place and is
     * not deleted afterwards.
     */
    public void uploadLocal(
            Context context, File source, String workspaceId,
            String contentType, Result callback) {
        uploadMedia(context, null, source, workspaceId, contentType, callback);
    }

    /**
     * Uploads one media file in stages: copy the URI to a temporary file when needed, check the
     * size, compute SHA-256 and the first 128 bytes, ask the API for an upload intent, PUT the
     * bytes to the URL it returns, and deliver {"urls":[canonicalUrl]}. Between chunks and before
     * the PUT it aborts when the instance is closed or the cookie differs from the snapshot.
     */
    private void uploadMedia(
            Context context,
            Uri sourceUri,
            File sourceFile,
            String workspaceId,
            String contentType,
            Result callback) {
        // Returns silently once closed.
        if (closed) return;
        String expectedCookie = vault.header();
        executor.execute(() -> {
            File temporary = sourceFile;
            boolean cleanupTemporary = false;
            // Only a local MP4 gets stage-tagged error text. A generic failure while the stage is
            // "intent" yields "original_video_upload:/direct-upload:intent", which Failure.display
            // maps through its ":intent" test. Stage "direct" ends in "upload:direct" and matches
            // ":direct". Stage "prepare" matches neither and falls back to the preparing-stage
            // text. A Failure thrown directly keeps its own message.
            boolean originalVideo = sourceFile != null && "video/mp4".equals(contentType);
            String stage = "prepare";
            Object data = null;
            Failure failure = null;
            try {
                // Refuses ids outside letters, digits, underscore and hyphen, and content types
                // not shaped like "type/subtype" (for example "video/mp4" or "image/svg+xml"),
                // before any file work.
                if (!workspaceId.matches("[a-zA-Z0-9_-]+")
                        || !contentType.matches("[a-z]+/[a-zA-Z0-9.+-]+")) {
                    throw new IOException();
                }
                if (sourceFile != null) {
                    // 仅接受应用缓存目录内的文件。
                    if (!sourceFile.isFile() || !sourceFile.getCanonicalPath().startsWith(
                            context.getCacheDir().getCanonicalPath() + File.separator)) throw new IOException();
                } else {
                    if (sourceUri == null || !ContentResolver.SCHEME_CONTENT.equals(sourceUri.getScheme())) {
                        throw new IOException();
                    }
                    // Only this copy is marked for cleanup, so the finally block never deletes a
                    // caller's local source file.
                    temporary = File.createTempFile("media-direct-upload-", ".media", cacheDir);
                    cleanupTemporary = true;
                    try (InputStream input = context.getContentResolver().openInputStream(sourceUri);
                         OutputStream output = new FileOutputStream(temporary)) {
                        if (input == null) throw new IOException();
                        byte[] chunk = new byte[65_536];
                        long copied = 0;
                        int size;
                        while ((size = input.read(chunk)) != -1) {
                            // Checked on every chunk, so clearSession or close stops a long copy
                            // within one 64 KiB read.
                            if (closed || !Objects.equals(expectedCookie, vault.header())) {
                                throw new InterruptedIOException();
                            }
                            copied += size;
                            // Counted while streaming, so an oversized source is abandoned once it
                            // passes 104,857,600 bytes rather than after a full copy.
                            if (copied > 100L * 1024 * 1024) {
                                throw new Failure(400, "文件超过 100 MB，请压缩后再试");
                            }
                            output.write(chunk, 0, size);
                        }
                    }
                }
                // Re-measured from disk so the same limit covers local files, and an empty URI
                // stream is caught here as size 0.
                long size = temporary.length();
                if (size < 1 || size > 100L * 1024 * 1024) {
                    throw new Failure(400, "文件为空或超过 100 MB");
                }
                // A second full pass hashes the bytes and keeps the first 128 of them. For a
                // 50-byte file the head is all 50 bytes. For a large file, the first 65,536-byte
                // chunk contributes min(65536, 128) = 128 bytes and later chunks add none.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                ByteArrayOutputStream head = new ByteArrayOutputStream(128);
                try (InputStream input = new FileInputStream(temporary)) {
                    byte[] chunk = new byte[65_536];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (closed || !Objects.equals(expectedCookie, vault.header())) {
                            throw new InterruptedIOException();
                        }
                        digest.update(chunk, 0, read);
                        if (head.size() < 128) {
                            head.write(chunk, 0, Math.min(read, 128 - head.size()));
                        }
                    }
                }
                // stage records how far the upload got, for the tagged error text built in the
                // generic catch.
                stage = "intent";
                JSONObject intent = uploadIntent(workspaceId, contentType, size,
                        digest.digest(), head.toByteArray(), expectedCookie);
                // Only the "direct" mode is handled; any other mode from the intent becomes a 503.
                if (!"direct".equals(intent.optString("mode"))) {
                    throw new Failure(503, "文件直传暂不可用，请稍后重试");
                }
                // Re-checked after the intent round trip because that call can take seconds. A
                // changed file length means the declared contentLength and digest no longer
                // describe the bytes that would be sent.
                if (closed || !Objects.equals(expectedCookie, vault.header())
                        || temporary.length() != size) {
                    throw new InterruptedIOException();
                }
                stage = "direct";
                // The result is an object holding a one-element "urls" array with the canonical
                // URL, not the signed upload URL.
                data = new JSONObject().put("urls", new JSONArray()
                        .put(directUpload(temporary, intent)));
            } catch (Failure error) {
                failure = error;
            } catch (Exception error) {
                failure = new Failure(0, originalVideo
                        ? "original_video_upload:/direct-upload:" + stage
                        : "文件直传未完成，请稍后重试");
            } finally {
                // Runs on every outcome, so a copied temporary file is always removed, even after
                // success.
                if (cleanupTemporary && temporary != null) temporary.delete();
            }
            Object capturedData = data;
            Failure capturedFailure = failure;
            // A result for a closed instance or a changed session is dropped without a callback.
            main.post(() -> {
                if (!closed && Objects.equals(expectedCookie, vault.header())) {
                    callback.done(capturedData, capturedFailure);
                }
            });
        });
    }

    /**
     * Posts the upload metadata and returns the unwrapped intent object. The digest is lowercase
     * hex, two digits per byte: 0x0a becomes "0a", and the & 0xff turns a negative byte such as -1
     * into 255, printed as "ff". The filename is "video.mp4" for MP4 and "image" for anything
     * else.
     */
    private JSONObject uploadIntent(
            String workspaceId, String contentType, long size, byte[] sha256,
            byte[] head, String expectedCookie) throws Exception {
        StringBuilder sha = new StringBuilder(sha256.length * 2);
        for (byte value : sha256) sha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        JSONObject body = new JSONObject()
                .put("workspaceId", workspaceId)
                .put("filename", "video/mp4".equals(contentType) ? "video.mp4" : "image")
                .put("contentType", contentType)
                .put("contentLength", size)
                .put("digest", sha.toString())
                .put("headBase64", Base64.encodeToString(head, Base64.NO_WRAP));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    "https://studio.app.example/api/storage/upload-media-intent").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Origin", "https://studio.app.example");
            connection.setRequestProperty("Content-Type", "application/json");
            if (expectedCookie != null) connection.setRequestProperty("Cookie", expectedCookie);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends Content-Length up front instead of buffering the body
            // to measure it.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            try (InputStream input = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream()) {
                if (input == null) throw new IOException();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // An intent response over 1,000,000 bytes is refused.
                    if (buffer.size() + read > 1_000_000) throw new IOException();
                    buffer.write(chunk, 0, read);
                }
                // decodeResponse unwraps the envelope; any data that is not a JSON object,
                // including null, is refused.
                Object value = decodeResponse(status, buffer.toString("UTF-8"));
                if (!(value instanceof JSONObject)) throw new IOException();
                return (JSONObject) value;
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private String directUpload(File source, JSONObject intent) throws IOException {
        String uploadUrl = intent.optString("uploadUrl");
        String canonicalUrl = intent.optString("canonicalUrl");
        URI upload;
        try { upload = URI.create(uploadUrl); } catch (Exception error) { throw new IOException(error); }
        if (!"https".equals(upload.getScheme()) || upload.getHost() == null
                || upload.getUserInfo() != null || upload.getFragment() != null
                || !canonicalUrl.startsWith("https://")) throw new IOException();
        JSONObject headers = intent.optJSONObject("headers");
        // The intent must supply a non-empty Content-Type header for the PUT.
        if (headers == null || headers.optString("Content-Type").isEmpty()) throw new IOException();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) upload.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(180_000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(source.length());
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Only Content-Type and the two ACL header names are copied onto the request. Any
                // other header name in the intent aborts the upload rather than being skipped.
                if (!"Content-Type".equalsIgnoreCase(name)
                        && !"x-oss-object-acl".equalsIgnoreCase(name)
                        && !"x-amz-acl".equalsIgnoreCase(name)) throw new IOException();
                connection.setRequestProperty(name, headers.optString(name));
            }
            // The body length was fixed from source.length() before streaming, so the file must
            // not change size between that call and the end of this copy.
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = connection.getOutputStream()) {
                byte[] chunk = new byte[65_536];
                int size;
                while ((size = input.read(chunk)) != -1) output.write(chunk, 0, size);
            }
            int status = connection.getResponseCode();
            // Only the status is checked; the response body of the PUT is never read.
            if (status < 200 || status >= 300) throw new IOException();
            return canonicalUrl;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Both query values go through enc, so a URL containing '&' or '=' stays a single parameter.
     * The result is a temporary file delivered as a File.
     */
    public void downloadAudio(Context context, String workspaceId, String url, Result callback) {
        String path = "https://studio.app.example/api/storage/workspace-media?workspaceId="
                + enc(workspaceId) + "&url=" + enc(url);
        downloadAudioFromApi(context, path, callback);
    }

    /**
     * Shares the preview endpoint with downloadCatalogAudio but delivers only the resolved URL
     * string, not the audio bytes.
     */
    public void catalogAudioUrl(String workspaceId, String catalogId, Result callback) {
        String path = "https://studio.app.example/api/live/stock-voices/preview?workspaceId=" +
                enc(workspaceId) + "&catalogId=" + enc(catalogId);
        resolveMediaUrl(path, callback);
    }

    public void downloadCatalogAudio(Context context, String workspaceId, String catalogId,
                                     Result callback) {
        String path = "https://studio.app.example/api/live/stock-voices/preview?workspaceId=" +
                enc(workspaceId) + "&catalogId=" + enc(catalogId);
        downloadAudioFromApi(context, path, callback);
    }

    /**
     * Resolves the API address to an object URL with the snapshot cookie, then streams the object
     * into a new temporary file. Anything but status 200 fails with that status. The file is
     * capped at 20,971,520 bytes. On success the file is delivered and nothing here deletes it
     * afterwards.
     */
    private void downloadAudioFromApi(Context context, String path, Result callback) {
        if (closed) return;
        String expectedCookie = vault.header();
        executor.execute(() -> {
            File file = null;
            Failure failure = null;
            HttpURLConnection connection = null;
            try {
                String address = NativeMediaRead.resolve(path, expectedCookie);
                connection = NativeMediaRead.openObject(address, 30_000);
                int status = connection.getResponseCode();
                if (status != 200) throw new Failure(status, "音频加载失败");
                file = File.createTempFile("voice-preview-", ".media", context.getCacheDir());
                try (InputStream input = connection.getInputStream();
                     java.io.OutputStream output = new FileOutputStream(file)) {
                    byte[] chunk = new byte[8192];
                    int read;
                    long copied = 0;
                    while ((read = input.read(chunk)) != -1) {
                        copied += read;
                        // The cap check comes before the write, so an oversized download leaves a
                        // partial file that is deleted when the outcome is posted to the main
                        // thread.
                        if (copied > 20 * 1024 * 1024) throw new IOException();
                        output.write(chunk, 0, read);
                    }
                }
            } catch (NativeMediaRead.ResponseException error) {
                // Keeps the HTTP status reported by NativeMediaRead so callers can tell, for
                // example, a 404 from a network error.
                failure = new Failure(error.status, "音频加载失败");
            } catch (Failure error) {
                failure = error;
            } catch (Exception error) {
                failure = new Failure(0, "audio");
            } finally {
                if (connection != null) connection.disconnect();
            }
            final Failure done = failure;
            final File doneFile = file;
            main.post(() -> {
                // Three outcomes. Success with an unchanged session delivers the file. A failure
                // with an unchanged session deletes any partial file and delivers the Failure.
                // Closed, or success after the session changed, deletes the file and calls back
                // with nothing.
                if (!closed && done == null && Objects.equals(
                        expectedCookie, vault.header())) {
                    callback.done(doneFile, null);
                    return;
                }
                if (doneFile != null) doneFile.delete();
                if (!closed && Objects.equals(expectedCookie, vault.header())) {
                    callback.done(null, done);
                }
            });
        });
    }

    /**
     * Asks mediaPoster for a frame from a video rather than a decoded image.
     */
    public void avatarPoster(String workspaceId, String url, Result callback) {
        mediaPoster(workspaceId, url, true, callback);
    }

    public void catalogAvatarPoster(String workspaceId, String catalogId, Result callback) {
        catalogPoster(workspaceId, catalogId, "stock-avatars/thumbnail",
                "catalog-avatar", callback);
    }

    /**
     * Empty ids return silently. Only a 404 from the preview endpoint falls back to signedMediaUrl
     * with legacyUrl, and only when legacyUrl is non-empty. Any other status, or status 0 for
     * other errors, is delivered as a Failure. The fallback runs from the main-thread callback and
     * takes a fresh cookie snapshot of its own.
     */
    public void catalogAvatarVideoUrl(String workspaceId, String catalogId,
                                      String legacyUrl, Result callback) {
        if (closed || workspaceId.isEmpty() || catalogId.isEmpty()) return;
        String expectedCookie = vault.header();
        executor.execute(() -> {
            String direct = null;
            int directStatus = 0;
            try {
                direct = NativeMediaRead.resolve(
                        "https://studio.app.example/api/live/stock-avatars/preview?workspaceId=" +
                                enc(workspaceId) + "&catalogId=" + enc(catalogId),
                        expectedCookie);
            } catch (NativeMediaRead.ResponseException error) {
                directStatus = error.status;
            } catch (Exception error) {
                // 其他读取错误不回退到旧地址。
                directStatus = 0;
            }
            String directVideo = direct;
            int status = directStatus;
            main.post(() -> {
                if (closed || !Objects.equals(expectedCookie, vault.header())) return;
                if (directVideo != null) callback.done(directVideo, null);
                else if (status == 404 && !legacyUrl.isEmpty()) {
                    signedMediaUrl(workspaceId, legacyUrl, callback);
                } else callback.done(null, new Failure(status, "media"));
            });
        });
    }

    public void catalogBackgroundPoster(
            String workspaceId, String catalogId, Result callback) {
        catalogPoster(workspaceId, catalogId, "stock-backgrounds/preview",
                "catalog-background", callback);
    }

    /**
     * Empty ids return silently. A cache hit is delivered synchronously without any session check.
     * Otherwise the object is downloaded through NativeMediaRead, capped at 10 MiB, decoded at
     * full size with no sampling, and cached from the worker thread as soon as it decodes. Every
     * failure is reported as status 0 "image".
     */
    private void catalogPoster(
            String workspaceId, String catalogId, String endpoint,
            String prefix, Result callback) {
        if (closed || workspaceId.isEmpty() || catalogId.isEmpty()) return;
        // The key joins prefix, workspace and catalog id, so avatar and background posters for the
        // same id use different entries.
        String key = prefix + ":" + workspaceId + ":" + catalogId;
        Bitmap cached = posters.get(key);
        if (cached != null) { callback.done(cached, null); return; }
        String expectedCookie = vault.header();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            Bitmap bitmap = null;
            try {
                String address = NativeMediaRead.resolve(
                        "https://studio.app.example/api/live/" + endpoint + "?workspaceId=" + enc(workspaceId) +
                                "&catalogId=" + enc(catalogId), expectedCookie);
                connection = NativeMediaRead.openObject(address, 20_000);
                if (connection.getResponseCode() != 200) throw new IOException();
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (output.size() + read > 10 * 1024 * 1024) throw new IOException();
                        output.write(chunk, 0, read);
                    }
                    byte[] data = output.toByteArray();
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) throw new IOException();
                    posters.put(key, bitmap);
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap decoded = bitmap;
            main.post(() -> {
                if (closed || !Objects.equals(expectedCookie, vault.header())) return;
                callback.done(decoded, decoded == null ? new Failure(0, "image") : null);
            });
        });
    }

    /**
     * An empty url returns silently. Otherwise the workspace-media address is resolved into a
     * signed URL string.
     */
    public void signedMediaUrl(String workspaceId, String url, Result callback) {
        if (closed || url.isEmpty()) return;
        String path = "https://studio.app.example/api/storage/workspace-media?workspaceId=" +
                enc(workspaceId) + "&url=" + enc(url);
        resolveMediaUrl(path, callback);
    }

    /**
     * Any exception from the resolve step is swallowed and reported as Failure(0, "media"). A
     * changed session or closed instance drops the result.
     */
    private void resolveMediaUrl(String path, Result callback) {
        if (closed) return;
        String expectedCookie = vault.header();
        executor.execute(() -> {
            String resolved = null;
            try {
                resolved = NativeMediaRead.resolve(path, expectedCookie);
            } catch (Exception ignored) { }
            String url = resolved;
            main.post(() -> {
                if (closed || !Objects.equals(expectedCookie, vault.header())) return;
                callback.done(url, url == null ? new Failure(0, "media") : null);
            });
        });
    }

    /**
     * download is false, so the temporary copy is deleted once its metadata is read, and the
     * callback receives only the info JSONObject.
     */
    public void probeVideoInfo(String workspaceId, String authorizationPath, Result callback) {
        readOriginalVideo(workspaceId, authorizationPath, false, false, callback);
    }

    /**
     * Takes the four-argument overload, which sets replaceSelection to false, so the callback
     * receives the downloaded File itself.
     */
    public void downloadVideoForOriginal(String workspaceId, String authorizationPath, Result callback) {
        readOriginalVideo(workspaceId, authorizationPath, true, callback);
    }

    /**
     * Delivers an OriginalVideo that pairs the file with its metadata.
     */
    public void prepareOriginalVideo(String workspaceId, String authorizationPath, Result callback) {
        readOriginalVideo(workspaceId, authorizationPath, true, true, callback);
    }

    /**
     * Copies one of three bundled example assets into a tracked temporary MP4, checks its
     * metadata, and delivers an OriginalVideo. Any other asset path fails with 400, posted to the
     * main thread and delivered only while the session is unchanged.
     */
    public void prepareOriginalExample(Context context, String assetPath, Result callback) {
        if (closed) return;
        String expectedCookie = vault.header();
        if (!"template-previews/brand-poster-speaking-example.mp4".equals(assetPath)
                && !"template-previews/living-room-speaking-example.mp4".equals(assetPath)
                && !"template-previews/universal-original-speaking.mp4".equals(assetPath)) {
            main.post(() -> {
                if (originalMediaActive(expectedCookie)) {
                    callback.done(null, new Failure(400, "仅可使用已审核的主播示例"));
                }
            });
            return;
        }
        try {
            executor.execute(() -> {
                File copy = null;
                Failure failure = null;
                JSONObject info = null;
                try {
                    // A session that changed before the task started ends the task with no
                    // callback and no file.
                    if (!originalMediaActive(expectedCookie)) return;
                    copy = File.createTempFile("original-example-", ".mp4", cacheDir);
                    try (OutputStream output = new FileOutputStream(copy)) {
                        // The file is tracked before any bytes are written so clearSession or
                        // close can delete it mid-copy. The check right after catches a clear that
                        // ran between createTempFile and add and so missed this file.
                        originalVideoFiles.add(copy);
                        if (!originalMediaActive(expectedCookie)) {
                            throw new InterruptedIOException();
                        }
                        try (InputStream input =
                                     context.getApplicationContext().getAssets().open(assetPath)) {
                            byte[] chunk = new byte[65_536];
                            long copied = 0;
                            int read;
                            while ((read = input.read(chunk)) != -1) {
                                // Also stops when shutdownNow has interrupted this worker, since
                                // the asset stream itself does not react to interruption.
                                if (!originalMediaActive(expectedCookie)
                                        || Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException();
                                }
                                copied += read;
                                if (copied > 100L * 1024 * 1024) {
                                    throw new Failure(400, "示例视频超过文件大小限制");
                                }
                                output.write(chunk, 0, read);
                            }
                        }
                    }
                    if (!originalMediaActive(expectedCookie)) {
                        throw new InterruptedIOException();
                    }
                    // An empty copy means the bundled asset itself is empty.
                    if (copy.length() < 1) {
                        throw new Failure(400, "示例视频文件为空，请重新安装最新版本");
                    }
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(copy.getAbsolutePath());
                        // originalVideoInfo throws when width, height or duration metadata is
                        // missing or not positive, which the generic catch reports as a read
                        // failure.
                        info = originalVideoInfo(retriever);
                        if (!"video/mp4".equals(
                                info.optString("mimeType"))) {
                            throw new Failure(400, "示例视频格式不支持");
                        }
                        if (!info.optBoolean("hasAudio")) {
                            throw new Failure(400, "这个示例没有可播放的原声，请选择声音");
                        }
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) { }
                    }
                } catch (Failure error) {
                    failure = error;
                } catch (Exception error) {
                    failure = new Failure(400, "主播示例读取未完成，请重试");
                }
                // On failure the copy is untracked and deleted here, so only a successful copy
                // reaches the main thread.
                if (failure != null && copy != null) {
                    originalVideoFiles.remove(copy);
                    copy.delete();
                }
                File resultFile = copy;
                Failure status = failure;
                JSONObject metadata = info;
                main.post(() -> {
                    // The session can change between the worker finishing and this post running,
                    // so even a good copy is deleted when it would go to a stale session.
                    if (!originalMediaActive(expectedCookie)) {
                        if (resultFile != null) {
                            originalVideoFiles.remove(resultFile);
                            resultFile.delete();
                        }
                        return;
                    }
                    // Untracking passes ownership to the callback, so a later clearSession or
                    // close will not delete the delivered file.
                    if (resultFile != null) originalVideoFiles.remove(resultFile);
                    callback.done(
                            status == null ? new OriginalVideo(resultFile, metadata) : null,
                            status);
                });
            });
        } catch (RejectedExecutionException ignored) {
            // 执行器已关闭时不再启动任务。
        }
    }

    /**
     * Shorthand that never wraps the result in OriginalVideo.
     */
    private void readOriginalVideo(
            String workspaceId, String authorizationPath, boolean download, Result callback) {
        readOriginalVideo(workspaceId, authorizationPath, download, false, callback);
    }

    /**
     * Gets a signed URL for authorizationPath, downloads it into a tracked temporary MP4, reads
     * its metadata, and delivers a result shaped by the flags: download with replaceSelection
     * gives an OriginalVideo, download alone gives the File, and neither gives only the info
     * JSONObject. Missing ids fail with 400 on the main thread when the session is unchanged.
     */
    private void readOriginalVideo(
            String workspaceId, String authorizationPath, boolean download,
            boolean replaceSelection, Result callback) {
        if (closed) return;
        String expectedCookie = vault.header();
        if (workspaceId == null || workspaceId.isEmpty()
                || authorizationPath == null || authorizationPath.isEmpty()) {
            main.post(() -> {
                if (originalMediaActive(expectedCookie)) {
                    callback.done(null, new Failure(400, "请选择有效主播视频"));
                }
            });
            return;
        }
        // This callback runs on the main thread. resolveMediaUrl already drops results for a
        // changed session, and the check here covers the closed state as well before starting the
        // download task.
        signedMediaUrl(workspaceId, authorizationPath, (value, authorizationFailure) -> {
            if (!originalMediaActive(expectedCookie)) return;
            if (authorizationFailure != null || !(value instanceof String)) {
                callback.done(null, authorizationFailure == null
                        ? new Failure(400, "视频读取授权未完成") : authorizationFailure);
                return;
            }
            try {
                executor.execute(() -> {
                    File output = null;
                    Failure failure = null;
                    JSONObject info = null;
                    HttpURLConnection connection = null;
                    try {
                        URL url = originalVideoUrl((String) value);
                        // URL validation runs before this check, so a malformed URL still reports
                        // a failure, while a changed session ends the task with no callback.
                        if (!originalMediaActive(expectedCookie)) return;
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        connection.setRequestProperty("Accept", "video/mp4, application/octet-stream");
                        int status = connection.getResponseCode();
                        if (status != 200) {
                            throw new Failure(status, "原视频下载未完成，请重试");
                        }
                        // The header pre-check rejects a declared size over 100 MiB before any
                        // bytes are written. An unknown length of -1 passes here and is bounded by
                        // the streaming check below.
                        long length = connection.getContentLengthLong();
                        if (length > 100L * 1024 * 1024) {
                            throw new Failure(400, "视频超过100MB，请先压缩");
                        }
                        output = File.createTempFile("original-video-", ".mp4", cacheDir);
                        long copied = 0;
                        try (OutputStream stream = new FileOutputStream(output)) {
                            originalVideoFiles.add(output);
                            if (!originalMediaActive(expectedCookie)) {
                                throw new InterruptedIOException();
                            }
                            try (InputStream input = connection.getInputStream()) {
                                byte[] chunk = new byte[65536];
                                int read;
                                while ((read = input.read(chunk)) != -1) {
                                    if (!originalMediaActive(expectedCookie)
                                            || Thread.currentThread().isInterrupted()) {
                                        throw new InterruptedIOException();
                                    }
                                    copied += read;
                                    if (copied > 100L * 1024 * 1024) {
                                        throw new Failure(400, "视频超过100MB，请先压缩");
                                    }
                                    stream.write(chunk, 0, read);
                                }
                            }
                        }
                        if (!originalMediaActive(expectedCookie)) {
                            throw new InterruptedIOException();
                        }
                        // With a known length the byte counts must match exactly. A Content-Length
                        // of 5,000,000 with 4,999,000 bytes received fails as an incomplete
                        // download; with -1, any non-empty body is accepted.
                        if (copied < 1 || (length >= 0 && copied != length)) {
                            throw new Failure(400, "原视频未完整下载，请重试");
                        }
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(output.getAbsolutePath());
                            info = originalVideoInfo(retriever);
                        } finally {
                            try { retriever.release(); } catch (Exception ignored) { }
                        }
                        if (!"video/mp4".equals(
                                info.optString("mimeType"))) {
                            throw new Failure(400, "原视频需要为MP4格式");
                        }
                        // Audio is required only when the file itself will be used; a probe
                        // returns info even for a silent video.
                        if (download && !info.optBoolean("hasAudio")) {
                            throw new Failure(400, "这个视频没有可播放的原声，请选择声音");
                        }
                    } catch (Failure error) {
                        failure = error;
                    } catch (Exception error) {
                        failure = new Failure(400, "原视频加载未完成，请重试");
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                    // A probe never keeps its file, and a failure never keeps a partial file. Both
                    // are untracked and deleted before the main-thread step.
                    if (!download || failure != null) {
                        if (output != null) {
                            originalVideoFiles.remove(output);
                            output.delete();
                        }
                    }
                    File file = output;
                    Failure result = failure;
                    JSONObject fileInfo = info;
                    main.post(() -> {
                        if (!originalMediaActive(expectedCookie)) {
                            if (file != null) {
                                originalVideoFiles.remove(file);
                                file.delete();
                            }
                            return;
                        }
                        if (file != null) originalVideoFiles.remove(file);
                        // download wins over everything else; replaceSelection matters only when
                        // download is true.
                        callback.done(result == null
                                        ? (download
                                        ? (replaceSelection ? new OriginalVideo(file, fileInfo) : file)
                                        : fileInfo)
                                        : null,
                                result);
                    });
                });
            } catch (RejectedExecutionException ignored) {
                // 执行器已关闭时不再启动任务。
            }
        });
    }

    /**
     * The shared guard for the original-video paths: the instance must be open and the vault must
     * still hold the exact cookie snapshotted at the start.
     */
    private boolean originalMediaActive(String expectedCookie) {
        return !closed && Objects.equals(expectedCookie, vault.header());
    }

    /**
     * Accepts only absolute HTTPS URLs with a host and no user info or fragment. Syntax errors
     * from URI.create are rethrown as IOException, so callers handle every bad URL through one
     * exception type.
     */
    private static URL originalVideoUrl(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IOException();
            }
            return uri.toURL();
        } catch (IllegalArgumentException error) {
            throw new IOException();
        }
    }

    /**
     * A missing width, height or duration reaches parseInt or parseLong as null and throws
     * NumberFormatException, and zero or negative values throw IOException, so a file without
     * usable video metadata never yields info. A null MIME type becomes "", which then fails the
     * callers' "video/mp4" checks.
     */
    private static JSONObject originalVideoInfo(MediaMetadataRetriever retriever) throws Exception {
        int width = Integer.parseInt(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.parseInt(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        long duration = Long.parseLong(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        if (width < 1 || height < 1 || duration < 1) throw new IOException();
        String mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        String audio = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        return NativeApi.obj(
                "width", width,
                "height", height,
                "durationMs", duration,
                "hasAudio", "yes".equalsIgnoreCase(audio),
                "mimeType", mime == null ? "" : mime);
    }

    // 商品缩略图在专用的有界线程池中加载，队列已满时返回 429。
    public void productThumbnail(String workspaceId, String productId, Result callback) {
        // Returns silently once closed.
        if (closed) return;
        String expectedCookie = vault.header();
        // The scope binds this request to the authentication value of the snapshot cookie together
        // with the workspace and product ids. thumbnailCurrent later compares it with the live
        // session.
        String expectedAuthentication = NativeVoicePlaybackGuard.authentication(expectedCookie);
        NativeProductThumbnailCache.Scope scope;
        try {
            // When activate reports true, the decoded in-memory images are evicted;
            // thumbnailCurrent applies the same rule. A scope that cannot be built is reported as
            // a 400 on the main thread.
            if (productThumbnails.activate(expectedAuthentication)) productThumbnailImages.evictAll();
            scope = productThumbnails.scope(expectedAuthentication, workspaceId, productId);
        } catch (IOException error) {
            main.post(() -> {
                if (!closed) callback.done(null, new Failure(400, "商品缩略图暂时无法读取，请重试"));
            });
            return;
        }
        // A memory hit is still posted to the main thread and delivered only if the scope is still
        // current at that moment.
        Bitmap memory = productThumbnailImages.get(scope.memoryKey());
        if (memory != null && !memory.isRecycled()) {
            main.post(() -> {
                if (thumbnailCurrent(scope)) callback.done(memory, null);
            });
            return;
        }
        try {
        thumbnailExecutor.execute(() -> {
            Bitmap bitmap = null;
            Failure failure = null;
            HttpURLConnection connection = null;
            try {
                byte[] bytes = null;
                // Any early return inside the task leaves the callback uncalled, since the request
                // no longer belongs to the current session.
                if (!thumbnailCurrent(scope)) return;
                bytes = productThumbnails.read(scope);
                // Disk-cached bytes are tried first. Bytes that no longer decode are removed from
                // the disk cache, and the task falls through to the network.
                if (bytes != null) {
                    bitmap = decodeProductThumbnail(bytes);
                    if (bitmap == null) productThumbnails.remove(scope);
                }
                if (bitmap == null && thumbnailCurrent(scope)) {
                    String resolved = NativeMediaRead.resolve(
                            NativeProductThumbnailCache.address(
                                    "https://studio.app.example",
                                    workspaceId,
                                    productId),
                            expectedCookie);
                    if (!thumbnailCurrent(scope)) return;
                    connection = NativeMediaRead.openObject(resolved, 10_000);
                    // Registered for the duration of the read so clearSession or close can
                    // disconnect it from another thread.
                    thumbnailConnections.add(connection);
                    int status = connection.getResponseCode();
                    if (status != 200) throw new NativeMediaRead.ResponseException(status);
                    // A declared Content-Length over 4 MiB is refused before reading. An unknown
                    // length of -1 passes and is left to readBounded.
                    long length = connection.getContentLengthLong();
                    if (length > 4L * 1024 * 1024) {
                        throw new IOException("Thumbnail too large");
                    }
                    // Uses System.nanoTime, so the 20-second budget is not affected by wall-clock
                    // changes.
                    long deadlineNanos = System.nanoTime()
                            + TimeUnit.SECONDS.toNanos(20);
                    try (InputStream input = connection.getInputStream()) {
                        // The predicate stays true only while the scope is current and the
                        // deadline has not passed, so a session change or a slow server stops the
                        // read between chunks.
                        bytes = NativeProductThumbnailCache.readBounded(
                                input,
                                () -> thumbnailCurrent(scope)
                                        && System.nanoTime() < deadlineNanos);
                    }
                    bitmap = decodeProductThumbnail(bytes);
                    if (bitmap == null) throw new IOException("Thumbnail invalid");
                    // Bytes reach the disk cache only if they decoded and the scope is still
                    // current, so a finished download for a replaced session is not stored.
                    if (thumbnailCurrent(scope)) productThumbnails.store(scope, bytes);
                }
            } catch (NativeMediaRead.ResponseException error) {
                // Keeps the HTTP status, including the non-200 status thrown from the check above,
                // while every other error becomes status 0.
                failure = new Failure(
                        error.status,
                        "商品缩略图暂时无法读取，请重试");
            } catch (Exception error) {
                failure = new Failure(
                        0,
                        "商品缩略图暂时无法读取，请重试");
            } finally {
                // Removed before disconnecting so the set only ever holds connections that are
                // still open.
                if (connection != null) {
                    thumbnailConnections.remove(connection);
                    connection.disconnect();
                }
            }
            Bitmap decoded = bitmap;
            Failure decodeFailure = failure;
            // Caches and delivers only while the scope is current. If neither a bitmap nor an
            // exception was recorded, a generic status-0 Failure is sent so the callback always
            // gets one of the two.
            main.post(() -> {
                if (!thumbnailCurrent(scope)) return;
                if (decoded != null) {
                    productThumbnailImages.put(scope.memoryKey(), decoded);
                }
                callback.done(
                        decoded,
                        decoded == null
                                ? (decodeFailure == null
                                ? new Failure(0, "商品缩略图暂时无法读取，请重试") : decodeFailure)
                                : null);
            });
        });
        } catch (RejectedExecutionException error) {
            // The bounded queue was full or the pool was shut down; the caller is told to retry
            // with a 429.
            main.post(() -> {
                if (thumbnailCurrent(scope)) {
                    callback.done(null, new Failure(429, "图片正在加载，请稍后重试"));
                }
            });
        }
    }

    /**
     * Reads the vault on every call, from worker and main threads alike. It has a side effect:
     * when activate reports a changed authentication, the in-memory thumbnail images are evicted
     * before the scope is compared.
     */
    private boolean thumbnailCurrent(NativeProductThumbnailCache.Scope scope) {
        if (closed) return false;
        String cookie = vault.header();
        String authentication = NativeVoicePlaybackGuard.authentication(cookie);
        if (productThumbnails.activate(authentication)) productThumbnailImages.evictAll();
        return productThumbnails.current(scope);
    }

    /**
     * A bounds-only decode reads the format and size without allocating pixels. Anything other
     * than PNG, JPEG or WebP is refused, including bytes whose type is unknown. A sample size of 0
     * from NativeProductThumbnailCache.sampleSize also means refuse. After decoding, the long edge
     * is capped at 384: a 1000x600 result gives ratio 0.384 and is scaled to 384x230.
     */
    private static Bitmap decodeProductThumbnail(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (!Arrays.asList(
                "image/png",
                "image/jpeg",
                "image/webp"
        ).contains(bounds.outMimeType)) return null;
        int sample = NativeProductThumbnailCache.sampleSize(
                bounds.outWidth,
                bounds.outHeight);
        if (sample == 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.length,
                options);
        if (decoded == null) return null;
        int long_edge = Math.max(decoded.getWidth(), decoded.getHeight());
        if (long_edge <= 384) return decoded;
        float ratio = 384.0F / long_edge;
        Bitmap scaled = Bitmap.createScaledBitmap(
                decoded,
                Math.max(1, Math.round(decoded.getWidth() * ratio)),
                Math.max(1, Math.round(decoded.getHeight() * ratio)),
                true);
        // createScaledBitmap can return the same object; the source is recycled only when a new
        // bitmap was made, so the returned bitmap is never recycled.
        if (scaled != decoded) decoded.recycle();
        return scaled;
    }

    /**
     * An empty url returns silently. The key includes the video flag, so the same url is cached
     * separately as image and video poster. A cache hit is delivered synchronously without a
     * session check. Every failure is swallowed and reported as Failure(0, "poster").
     */
    public void mediaPoster(String workspaceId, String url, boolean video, Result callback) {
        if (closed || url.isEmpty()) return;
        String key = workspaceId + ":" + video + ":" + url;
        Bitmap cached = posters.get(key);
        if (cached != null) { callback.done(cached, null); return; }
        String expectedCookie = vault.header();
        executor.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            try {
                String address = "https://studio.app.example/api/storage/workspace-media?workspaceId=" +
                        enc(workspaceId) + "&url=" + enc(url);
                address = NativeMediaRead.resolve(address, expectedCookie);
                if (video) {
                    // The frame is first read straight from the remote URL; only if that yields no
                    // usable frame is the object downloaded.
                    bitmap = videoFrame(address);
                    if (bitmap == null) {
                        // 远程读取帧失败时下载到临时文件后再读取。
                        File video_file = null;
                        try {
                            connection = NativeMediaRead.openObject(address, 30_000);
                            if (connection.getResponseCode() != 200) throw new IOException();
                            video_file = File.createTempFile(
                                    "avatar-poster-", ".mp4", cacheDir);
                            try (InputStream input = connection.getInputStream();
                                 OutputStream output = new FileOutputStream(video_file)) {
                                byte[] chunk = new byte[8192];
                                int read;
                                long copied = 0;
                                while ((read = input.read(chunk)) != -1) {
                                    copied += read;
                                    // The fallback download is capped at 100 MiB, and the
                                    // temporary file is deleted in the finally block whether or
                                    // not a frame was found.
                                    if (copied > 100L * 1024 * 1024) throw new IOException();
                                    output.write(chunk, 0, read);
                                }
                            }
                            bitmap = videoFrame(video_file.getAbsolutePath());
                        } finally {
                            if (video_file != null) video_file.delete();
                        }
                    }
                } else {
                    connection = NativeMediaRead.openObject(address, 20_000);
                    if (connection.getResponseCode() != 200) throw new IOException();
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] chunk = new byte[8192];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // Images are capped at 20 MiB. A bounds-only decode then refuses data
                            // with no readable size before the full decode.
                            if (output.size() + read > 20 * 1024 * 1024) throw new IOException();
                            output.write(chunk, 0, read);
                        }
                        byte[] data = output.toByteArray();
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Targets a long edge of about 1024 pixels or more. For 4000x3000, 4000 /
                        // 1024 = 3, which BitmapFactory rounds down to a power of two, so the
                        // image decodes at 2000x1500.
                        options.inSampleSize = Math.max(
                                1, Math.max(bounds.outWidth, bounds.outHeight) / 1024);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
            Bitmap decoded = bitmap;
            main.post(() -> {
                if (closed) return;
                // The poster is cached only when the session is unchanged, and the callback is
                // gated the same way, so nothing from an old session enters the cache or reaches
                // the caller.
                if (decoded != null && Objects.equals(expectedCookie, vault.header())) {
                    posters.put(key, decoded);
                }
                if (Objects.equals(expectedCookie, vault.header())) {
                    callback.done(decoded, decoded == null ? new Failure(0, "poster") : null);
                }
            });
        });
    }

    /**
     * HTTPS sources are read remotely with an empty header map; anything else is treated as a
     * local path. All exceptions yield null, and the retriever is released in every case.
     */
    private static Bitmap videoFrame(String source) {
        // Tries a few early frames; a full-size frame is decoded only when its
        // pixel count is bounded.
        final long MAX_FULL_FRAME_PIXELS = 8L * 1024 * 1024;
        final int FRAME_EDGE = 480;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("https://")) {
                retriever.setDataSource(source, Collections.emptyMap());
            } else {
                retriever.setDataSource(source);
            }
            int width = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width < 1 || height < 1) return null;
            int long_edge = Math.max(width, height);
            // Only downscales. A 1920x1080 video gives ratio 480 / 1920 = 0.25 and a 480x270
            // target, and the int casts truncate fractional sizes.
            double ratio = Math.min(1.0, (double) FRAME_EDGE / long_edge);
            int output_width = Math.max(1, (int) (width * ratio));
            int output_height = Math.max(1, (int) (height * ratio));
            // Timestamps are in microseconds: the first frame, 0.25 s and 1 s.
            long[] times = {0, 250_000, 1_000_000};
            for (long time : times) {
                Bitmap scaled = retriever.getScaledFrameAtTime(
                        time,
                        MediaMetadataRetriever.OPTION_CLOSEST,
                        output_width,
                        output_height);
                if (usableVideoPoster(scaled)) return scaled;
                // The product is computed in long so large dimensions cannot overflow int.
                // 3840x2160 is 8,294,400 pixels, under the 8,388,608 limit, so a full frame is
                // tried; 4096x2160 is 8,847,360 pixels and is skipped.
                if ((long) width * height > MAX_FULL_FRAME_PIXELS) continue;
                Bitmap full = retriever.getFrameAtTime(
                        time,
                        MediaMetadataRetriever.OPTION_CLOSEST);
                if (!usableVideoPoster(full)) continue;
                Bitmap resized = Bitmap.createScaledBitmap(
                        full,
                        output_width,
                        output_height,
                        true);
                if (resized != null) return resized;
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Samples a 9-column by 16-row grid of 144 pixels at the centers of equal cells and leaves the
     * decision to NativeVideoPosterFrame.usable. For a 480x270 bitmap the columns run from x = 480
     * / 18 = 26 to 17 * 480 / 18 = 453, and the rows from y = 270 / 32 = 8 to 31 * 270 / 32 = 261.
     */
    private static boolean usableVideoPoster(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()
                || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) return false;
        int[] samples = new int[16 * 9];
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 9; x++) {
                samples[y * 9 + x] = bitmap.getPixel(
                        Math.min(bitmap.getWidth() - 1, (x * 2 + 1) * bitmap.getWidth() / 18),
                        Math.min(bitmap.getHeight() - 1, (y * 2 + 1) * bitmap.getHeight() / 32));
            }
        }
        return NativeVideoPosterFrame.usable(samples);
    }

    /**
     * Takes alternating key and value arguments. A null value is stored as JSONObject.NULL so the
     * key is kept. An odd argument count runs past the array end, and a non-String key fails the
     * cast. A JSONException thrown by put is rethrown unchecked.
     */
    public static JSONObject obj(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                Object value = values[index + 1];
                result.put((String) values[index], value == null ? JSONObject.NULL : value);
            }
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
        return result;
    }

    /**
     * Lenient cast: anything that is not a JSONObject, including null, becomes a new empty object.
     */
    public static JSONObject object(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    /**
     * Lenient cast: anything that is not a JSONArray, including null, becomes a new empty array.
     */
    public static JSONArray array(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c". Failures are rethrown unchecked so callers
     * can build URLs inline.
     */
    public static String enc(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception error) { throw new IllegalArgumentException(error); }
    }

    /**
     * status is the HTTP status, or 0 when no usable response arrived; the local checks in this
     * class also use 400, 409, 429 and 503.
     */
    public static final class Failure extends Exception {
        public final int status;
        Failure(int status, String message) {
            super(message);
            this.status = status;
        }

        /**
         * Operator precedence groups this as (status 401 and not a bad-password message) or a
         * message exactly equal to "Unauthorized". A 401 with "invalid_email_or_password" is
         * therefore not treated as expired, while "Unauthorized" counts as expired under any
         * status.
         */
        public boolean expired() {
            return status == 401 && !badPassword()
                    || "Unauthorized".equals(getMessage());
        }
        /**
         * A null message counts as empty. Both the underscore and the spaced spelling are matched
         * case-insensitively.
         */
        private boolean badPassword() {
            String text = (getMessage() == null
                    ? "" : getMessage()).toLowerCase(Locale.ROOT);
            return text.contains("invalid_email_or_password")
                    || text.contains("invalid email or password");
        }

        /**
         * Maps a Failure to user text. The checks run in order and the first match wins, so the
         * order decides the text. For example, a 401 whose message contains "invalid otp" gets the
         * code text before the expiry test is reached. key replaces underscores with spaces, which
         * lets the early code checks match "INVALID_OTP" and "invalid otp" alike.
         */
        public String display() {
            String message = getMessage() == null ? "" : getMessage();
            String lower = message.toLowerCase(Locale.ROOT);
            String key = lower.replace('_', ' ');
            if (badPassword()) return "邮箱或密码不正确";
            if (message.contains("WeChat authorization")) return "微信授权未完成，请重试";
            if (key.contains("invalid otp")) return "验证码不正确，请重新输入";
            if (key.contains("otp expired") || key.contains("otp not found")) {
                return "验证码已失效，请重新获取";
            }
            if (key.contains("too many attempts")) return "验证码尝试次数过多，请重新获取";
            // Placed after the credential and code checks and before the status-based cases, so a
            // specific credential message beats the generic expired-session text.
            if (expired()) return "登录已过期，请重新登录";
            if (status == 429) return "操作较频繁，请稍后再试";
            if (message.contains("USER_ALREADY_EXISTS")
                    || message.contains("EMAIL_ALREADY_EXISTS")
                    || message.contains("User already exists")) {
                return "该邮箱已注册，请直接登录";
            }
            if (message.contains("INVALID_EMAIL")) return "请输入有效邮箱";
            if (message.contains("PASSWORD_TOO_SHORT")) return "密码至少需要 8 位";
            if (message.contains("INVALID_EMAIL_OR_PASSWORD")) return "邮箱或密码不正确";
            if (message.contains("INVALID_PHONE_NUMBER")) return "请输入有效的中国大陆手机号";
            if (message.contains("Paid generation is unavailable until an administrator publishes pricing")
                    || message.contains("pricing_not_published")
                    || message.contains("主播生成功能暂未开放")) {
                return "绿幕主播生成功能暂未开放，请稍后再试";
            }
            if (message.contains("Paid generation is unavailable")
                    || message.contains("pricing_below_margin")
                    || message.contains("pricing_snapshot_invalid")) {
                return "生成费用配置尚未就绪，请稍后再试";
            }
            if (message.contains("AI presenter generation is not configured")
                    || message.contains("APIMart is not configured")) {
                return "绿幕主播生成服务尚未启用，请稍后再试";
            }
            if (message.contains("INVALID_OTP")) return "验证码不正确，请重新输入";
            if (message.contains("OTP_EXPIRED") || message.contains("OTP_NOT_FOUND")) {
                return "验证码已过期，请重新获取";
            }
            if (message.contains("TOO_MANY_ATTEMPTS")) {
                return "验证码错误次数过多，请重新获取";
            }
            if (message.contains("This WeChat account is already linked")) {
                return "这个微信已绑定其他账号，请先用原账号登录";
            }
            if (message.contains("Alibaba Cloud SMS authentication failed")) {
                return "短信暂时未发送成功，请稍后重试";
            }
            if (message.contains("writing_draft_conflict")) {
                return "草稿已在其他页面修改，请刷新后确认最新内容";
            }
            if (message.contains("interaction_platform_mismatch")) {
                return "评论连接与当前所选平台不一致，请重新连接当前平台";
            }
            if (message.contains("interaction_text_provider_unsupported")) {
                return "视频号评论区文字发送暂未接入，可保存规则并使用主播口播";
            }
            if (message.contains("campaign_delete_stop_failed")) {
                return "直播还未完全停止，请稍后重试删除";
            }
            if (message.contains("campaign_delete_active")) {
                return "直播仍在运行，请先停止本场直播后重试";
            }
            if (message.contains("campaign_delete_not_found")) {
                return "直播间已不存在，请刷新列表";
            }
            if (message.contains("campaign_delete_failed")) {
                return "暂时无法删除直播间，请稍后重试";
            }
            if (message.contains("interaction_live_connection_required")) {
                return "尚未连接本场直播评论，请检查连接并重新保存设置";
            }
            if (message.contains("script_facts_changed")
                    || message.contains("A script segment references an unapproved fact")) {
                return "商品资料已更新，请打开口播重新确认内容后再开播";
            }
            if (message.contains("GPU_CAPACITY")
                    || message.contains("worker_voice_kind")
                    || message.contains("voice GPU worker is available")) {
                return "GPU 生成资源尚未就绪。口型预览可跳过；部署准备不计费，开始加载主播后计费";
            }
            if (message.contains("knowledge")) {
                return "商品资料有变化，请重新选择商品后再试";
            }
            if (message.contains("writing_duration")) {
                return "文案长度不符合所选时长，请调整后重试";
            }
            if (message.contains("writing_reference")) {
                return "文案与商品资料不一致，请检查内容";
            }
            if (message.contains("Campaign voice not found")) {
                return "请先选择本场声音并保存主播配置";
            }
            if (message.contains("template_listing_changed")) {
                return "模板已更新，请返回模板列表重新选择";
            }
            if (message.contains("template_listing_unavailable")) {
                return "模板已下架，请返回列表选择其他模板";
            }
            if (message.contains("program_update_pending")) {
                return "上一轮内容正在处理，请稍后再保存";
            }
            if (message.contains("Output access is only available for active sessions")) {
                return "本场直播已结束或准备失败，请返回直播画布查看状态";
            }
            if (message.contains("Concurrent live session limit reached")) {
                return "本账号已有其他直播正在进行或占用资源，请到直播间列表查看当前场次";
            }
            if (message.contains("Insufficient live minutes")) {
                return "直播分钟不足，请查看套餐与用量";
            }
            if (message.contains("Insufficient credits")) {
                return "积分不足，请充值后再生成";
            }
            if (message.contains("minutes_required")) {
                return "直播分钟不足，请查看套餐与用量";
            }
            if (message.toLowerCase(Locale.ROOT).contains("rate limit")) {
                return "生成服务请求较频繁，请稍后再试";
            }
            // Status 403 is checked only after every message test, so a specific server message is
            // preferred over the generic permission text.
            if (status == 403) return "当前账号没有此操作权限";
            // Messages tagged by uploadMedia. Suffix and substring tests pick the stage text, and
            // any other tagged message gets the preparing-stage text.
            if (message.startsWith("original_video_upload:")) {
                if (message.endsWith(":size")) {
                        return "原声视频超过 100 MB，请压缩后再试";
                }
                if (message.endsWith(":empty")) {
                    return "原声视频文件为空，请重新读取";
                }
                if (message.contains(":proxy")) {
                    return "原声视频保存未完成，请稍后重试（代理上传阶段）";
                }
                if (message.contains(":direct")) {
                    return "原声视频保存未完成，请稍后重试（直传阶段）";
                }
                if (message.contains(":intent")) {
                    return "原声视频上传授权未完成，请稍后重试";
                }
                return "原声视频文件读取未完成，请重新读取（准备文件阶段）";
            }
            // A 5xx with no earlier match gets the generic service-unavailable text.
            if (status >= 500) return "服务暂时不可用，请稍后重试";
            // 0 表示请求未能完成（断网、超时或被中断）。
            if (status == 0) {
                return "连接未完成，请检查网络并刷新确认结果，避免重复提交";
            }
            // A message is shown as-is only when it is 1 to 180 characters of Han script, the
            // listed full-width and ASCII punctuation, digits, whitespace, slash, underscore or
            // hyphen. Any Latin letter, as in "network", rules it out, while the Chinese messages
            // built in this class pass.
            if (message.matches("[\\p{IsHan}，。！？、：；（）()0-9\\s/_-]{1,180}")) {
                return message;
            }
            // A Failure carrying a 2xx status, such as a non-zero code in a 200 envelope, gets a
            // generic retry text; any other status, such as 418 with an English message, ends with
            // that number in parentheses.
            if (status >= 200 && status < 300) return "操作未完成，请稍后重试";
            return "操作未完成，请检查内容后重试（" + status + "）";
        }
    }

    /**
     * Pairs a delivered temporary MP4 with the metadata read from it. The file was untracked
     * before delivery, so clearSession and close will not delete it.
     */
    public static final class OriginalVideo {
        public final File file;
        public final JSONObject info;

        OriginalVideo(File file, JSONObject info) {
            this.file = file;
            this.info = info;
        }
    }
}
