/*
 * Keeps downloaded product thumbnails on disk as
 * root/authentication/sha256(workspace)/sha256(variant+reference).img, tied to one active
 * authentication value. Callers get a Scope from scope, which activates that authentication and
 * records the current generation; read, store and remove act only while current accepts that
 * scope, so a switch or clear in between makes older scopes inert. Instance methods lock the
 * cache, and file work also holds the static FILE_LOCK shared by all instances. store writes a
 * temp file, moves it into place, then prunes by age, count and size; static helpers bound
 * downloads, pick decode sample sizes and build the fetch URL.
 */
package net.dratevik.livecanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

final class NativeProductThumbnailCache {
    /**
     * Target edge length in pixels that sampleSize keeps the longer side at or above.
     */
    static final int EDGE = 384;
    /**
     * Limit for one thumbnail, applied to downloads, stored files and reads alike.
     */
    static final int MAX_DOWNLOAD_BYTES = 4 * 1024 * 1024;
    /**
     * Source pixel limit; 8192×4096 equals it exactly and is still accepted.
     */
    static final long MAX_SOURCE_PIXELS = 32L * 1024L * 1024L;
    static final long MAX_DISK_BYTES = 32L * 1024L * 1024L;
    static final int MAX_FILES = 128;
    /**
     * Four hours, which is 14,400,000 ms.
     */
    static final long TTL_MS = 4L * 60L * 60L * 1000L;
    /**
     * Hashed into each cache key and sent as the request's variant parameter, so stored entries
     * match what was fetched.
     */
    static final String VARIANT = "product-thumbnail";

    private static final Object FILE_LOCK = new Object();
    private final File root;
    private final long maximumBytes;
    private final int maximumFiles;
    private final long ttlMs;
    /**
     * Null until the first activate; "" after clear or activate(null), which current always
     * rejects.
     */
    private String authentication;
    /**
     * Incremented on every authentication change and on clear, so Scopes made earlier stop
     * matching.
     */
    private long generation;

    NativeProductThumbnailCache(File parent) {
        this(parent, MAX_DISK_BYTES, MAX_FILES, TTL_MS);
    }

    NativeProductThumbnailCache(File parent, long maximumBytes, int maximumFiles, long ttlMs) {
        root = new File(parent, "product-thumbnails-v1");
        this.maximumBytes = maximumBytes;
        this.maximumFiles = maximumFiles;
        this.ttlMs = ttlMs;
    }

    static final class Scope {
        final String authentication;
        final String workspaceHash;
        final String key;
        final long generation;

        Scope(String authentication, String workspaceHash, String key, long generation) {
            this.authentication = authentication;
            this.workspaceHash = workspaceHash;
            this.key = key;
            this.generation = generation;
        }

        /**
         * Leaves out generation, so the same image gets the same key across generations.
         */
        String memoryKey() {
            return authentication + ":" + workspaceHash + ":" + key;
        }
    }

    /**
     * Activates before validating, so even a rejected call switches the active authentication; it
     * then requires 64 lowercase hex characters and a workspace id of 1–160 characters from the
     * allowed set.
     */
    synchronized Scope scope(String authentication, String workspaceId, String reference) throws IOException {
        activate(authentication);
        if (authentication == null || !authentication.matches("[a-f0-9]{64}")
                || workspaceId == null || !workspaceId.matches("[A-Za-z0-9_-]{1,160}")) {
            throw new IOException("Thumbnail scope invalid");
        }
        validateCanonical(reference);
        return new Scope(authentication, hash(workspaceId), hash(VARIANT + "\n" + reference), generation);
    }

    /**
     * Returns false and does nothing when the value is unchanged; otherwise it bumps generation
     * and deletes every child of root except the one named by the new value.
     */
    synchronized boolean activate(String next) {
        String value = next == null ? "" : next;
        if (Objects.equals(authentication, value)) return false;
        authentication = value;
        generation++;
        synchronized (FILE_LOCK) {
            // A symlinked root is never walked, so nothing outside the cache is deleted.
            if (Files.isSymbolicLink(root.toPath())) return true;
            File[] children = root.listFiles();
            if (children != null) for (File child : children) if (!child.getName().equals(value)) deleteTree(child);
        }
        return true;
    }

    synchronized boolean current(Scope scope) {
        return scope != null && generation == scope.generation
                && !authentication.isEmpty() && authentication.equals(scope.authentication);
    }

    /**
     * Removes root itself as well; with authentication set to "", no scope is current until a
     * non-empty value is activated.
     */
    synchronized void clear() {
        authentication = "";
        generation++;
        synchronized (FILE_LOCK) {
            deleteTree(root);
        }
    }

    /**
     * Returns null for a stale scope, a symlinked path or a missing file; files older than ttlMs,
     * with a future timestamp, empty, or over the size limit are deleted first.
     */
    synchronized byte[] read(Scope scope) {
        if (!current(scope)) return null;
        synchronized (FILE_LOCK) {
            File file = file(scope);
            if (!safeParents(scope) || Files.isSymbolicLink(file.toPath()) || !file.isFile()) return null;
            long age = System.currentTimeMillis() - file.lastModified();
            if (age < 0 || age > ttlMs || file.length() < 1 || file.length() > MAX_DOWNLOAD_BYTES) {
                file.delete();
                return null;
            }
            try (InputStream input = new FileInputStream(file)) {
                byte[] bytes = readBounded(input, () -> current(scope));
                // Touching the timestamp on a hit makes prune treat the file as recently used.
                file.setLastModified(System.currentTimeMillis());
                return bytes;
            } catch (IOException ignored) {
                file.delete();
                return null;
            }
        }
    }

    synchronized void store(Scope scope, byte[] bytes) {
        if (!current(scope) || bytes == null || bytes.length < 1 || bytes.length > MAX_DOWNLOAD_BYTES
                || bytes.length > maximumBytes) return;
        synchronized (FILE_LOCK) {
            if (!safeParents(scope)) return;
            File file = file(scope);
            File parent = file.getParentFile();
            File temporary = null;
            try {
                // Parents are checked again after mkdirs, because a directory may have been
                // created in between.
                if ((parent.isDirectory() || parent.mkdirs())
                        && safeParents(scope)
                        && !Files.isSymbolicLink(file.toPath())) {
                    // The temp file sits in the target directory, so the atomic move stays on one
                    // filesystem.
                    temporary = File.createTempFile("thumbnail-", ".tmp", parent);
                    try (OutputStream output = new FileOutputStream(temporary)) {
                        output.write(bytes);
                    }
                    // Checked again just before the move, so a write for a scope that went stale
                    // is discarded.
                    if (current(scope)) {
                        Files.move(
                                temporary.toPath(),
                                file.toPath(),
                                StandardCopyOption.REPLACE_EXISTING,
                                StandardCopyOption.ATOMIC_MOVE);
                        file.setLastModified(System.currentTimeMillis());
                        prune();
                    }
                }
            } catch (IOException ignored) {
                // Cache write failures are ignored.
            } finally {
                // After a successful move the temp file is already gone; otherwise this removes
                // the leftover.
                if (temporary != null) temporary.delete();
            }
        }
    }

    synchronized void remove(Scope scope) {
        if (!current(scope)) return;
        synchronized (FILE_LOCK) {
            if (safeParents(scope)) file(scope).delete();
        }
    }

    private File file(Scope scope) {
        return new File(new File(new File(root, scope.authentication), scope.workspaceHash), scope.key + ".img");
    }

    private boolean safeParents(Scope scope) {
        File authenticationRoot = new File(root, scope.authentication);
        File workspaceRoot = new File(authenticationRoot, scope.workspaceHash);
        return !Files.isSymbolicLink(root.toPath())
                && !Files.isSymbolicLink(authenticationRoot.toPath())
                && !Files.isSymbolicLink(workspaceRoot.toPath());
    }

    /**
     * First deletes expired, future-dated and oversize files and sums the rest, then deletes the
     * oldest first until count ≤ maximumFiles and total ≤ maximumBytes; with 130 files and a limit
     * of 128, the two oldest go. A failed delete leaves the counters unchanged.
     */
    private void prune() {
        ArrayList<File> files = new ArrayList<>();
        collect(root, files);
        long now = System.currentTimeMillis();
        long total = 0;
        Iterator<File> iterator = files.iterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            long age = now - file.lastModified();
            if (age < 0 || age > ttlMs || file.length() > MAX_DOWNLOAD_BYTES) {
                file.delete();
                iterator.remove();
            } else {
                total += file.length();
            }
        }
        files.sort(Comparator.comparingLong(File::lastModified));
        int count = files.size();
        for (File file : files) {
            if (count <= maximumFiles && total <= maximumBytes) break;
            long length = file.length();
            if (file.delete()) {
                count--;
                total -= length;
            }
        }
    }

    /**
     * Skips symlinks at every level and collects only .img files, so temp files are not counted.
     */
    private static void collect(File directory, List<File> output) {
        if (Files.isSymbolicLink(directory.toPath())) return;
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) continue;
            if (child.isDirectory()) collect(child, output);
            else if (child.getName().endsWith(".img")) output.add(child);
        }
    }

    /**
     * A symlink is deleted as a link, never followed.
     */
    private static void deleteTree(File target) {
        if (!Files.isSymbolicLink(target.toPath())) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
        }
        target.delete();
    }

    /**
     * Reads in 8 KiB chunks; after each chunk it throws InterruptedIOException on thread interrupt
     * or when the supplier returns false, and IOException once the total would exceed
     * MAX_DOWNLOAD_BYTES or when the stream was empty.
     */
    static byte[] readBounded(InputStream input, BooleanSupplier current) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (;;) {
            int read = input.read(buffer);
            if (read == -1) break;
            if (Thread.currentThread().isInterrupted() || !current.getAsBoolean()) {
                throw new InterruptedIOException("Thumbnail request cancelled");
            }
            if (output.size() + read > MAX_DOWNLOAD_BYTES) throw new IOException("Thumbnail too large");
            output.write(buffer, 0, read);
        }
        if (output.size() == 0) throw new IOException("Thumbnail empty");
        return output.toByteArray();
    }

    /**
     * Returns 0 for invalid or oversized sources; otherwise the largest power of two that keeps
     * the longer side at or above EDGE. For 4000×3000: 2000, 1000 and 500 are ≥ 384 but 250 is
     * not, so the result is 8; a 300×200 image gives 1.
     */
    static int sampleSize(int width, int height) {
        if (width < 1 || height < 1 || width > 16_384 || height > 16_384
                || (long) width * (long) height > MAX_SOURCE_PIXELS) return 0;
        int sample = 1;
        while (Math.max(width, height) / (sample * 2) >= EDGE) sample *= 2;
        return sample;
    }

    /**
     * The reference and workspace id are URL-encoded and baseUrl is used exactly as given.
     */
    static String address(String baseUrl, String workspaceId, String reference) throws IOException {
        validateCanonical(reference);
        if (workspaceId == null || !workspaceId.matches("[A-Za-z0-9_-]{1,160}")) {
            throw new IOException("Thumbnail scope invalid");
        }
        return baseUrl + "/api/storage/workspace-media?workspaceId="
                + encode(workspaceId) + "&url=" + encode(reference) + "&variant=" + VARIANT;
    }

    /**
     * Requires a non-empty https reference of at most 4096 characters, with a host, no user info
     * and no fragment; URI syntax errors become the same IOException.
     */
    private static void validateCanonical(String reference) throws IOException {
        try {
            if (reference == null || reference.isEmpty() || reference.length() > 4096) {
                throw new IOException("Thumbnail reference invalid");
            }
            URI uri = URI.create(reference);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || uri.getFragment() != null) throw new IOException("Thumbnail reference invalid");
        } catch (IllegalArgumentException error) {
            throw new IOException("Thumbnail reference invalid");
        }
    }

    /**
     * The charset-name overload declares UnsupportedEncodingException, an IOException, which is
     * why this method throws one.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * SHA-256 written as 64 lowercase hex characters, using the same formatting as
     * NativeProductImages.key.
     */
    private static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder();
            for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return output.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }
}
