/*
 * Removes the background from a product photo off the main thread and hands either a cutout bitmap
 * or a user-facing message to a callback on the main looper. processAsync validates the request,
 * claims the shared busy gate and submits one job to a single daemon worker. The job reads the
 * pixels, then either keeps an image that is already transparent or loads and verifies the bundled
 * ONNX model, runs it through infer and blends the mask in with NativeProductCutoutMath. The
 * caller's active supplier is polled between costly steps, and once it turns false the job stops
 * and any bitmap it produced is recycled.
 */
package net.dratevik.livecanvas;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

final class NativeProductCutout {
    /**
     * Exact byte length the model asset must have; it also presizes the read buffer and lets
     * reading stop early once a larger asset shows up.
     */
    private static final int MODEL_BYTES = 4_574_861;
    private static final String MODEL_SHA256 =
        "309c8469258dda742793dce0ebea8e6dd393174f89934733ecc8b14c76f4ddd8";
    private static final String MODEL = "models/u2netp.onnx";
    /**
     * Shared by all calls so at most one cutout is in flight; claimed in processAsync and released
     * by the job's finally block or on rejection.
     */
    private static final NativeProductCutoutMath.BusyGate GATE =
        new NativeProductCutoutMath.BusyGate();
    /**
     * One thread with a one-slot queue; since the gate admits a single job the queue is normally
     * empty, and a rejected submission releases the gate. The thread is a daemon and, with core
     * timeout enabled below, exits after 30 idle seconds.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
        1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), runnable -> {
            Thread thread = new Thread(runnable, "product-cutout-cpu");
            thread.setDaemon(true);
            return thread;
        });
    static { WORKER.allowCoreThreadTimeOut(true); }
    private NativeProductCutout() {}

    /**
     * A null active or callback throws at once, and an already inactive request returns with no
     * callback. Every other outcome reaches callback on the main thread as (bitmap, null) on
     * success or (null, message) on failure, unless active turns false first.
     */
    static void processAsync(Context context, Bitmap source, BooleanSupplier active,
                             BiConsumer<Bitmap, String> callback) {
        if (active == null || callback == null) {
            throw new IllegalArgumentException("cutout_callback_required");
        }
        if (!isActive(active)) {
            return;
        }
        if (context == null || source == null || source.isRecycled()) {
            deliver(active, callback, null, "图片不可用，请重新选择");
            return;
        }
        try {
            NativeProductCutoutMath.checkSize(source.getWidth(), source.getHeight());
        } catch (IllegalArgumentException ignored) {
            deliver(active, callback, null, "图片过大，请选择最长边不超过2048像素的图片");
            return;
        }
        // Keeping the application context stops the worker from holding an activity; the given
        // context is used only when there is none.
        Context application = context.getApplicationContext();
        Context work = application == null ? context : application;
        if (!GATE.begin()) {
            deliver(active, callback, null, "正在处理另一张图片，请稍后重试");
            return;
        }
        try {
            // A return inside this job skips deliver, so a cancelled request gets no callback; the
            // finally block still releases the gate.
            WORKER.execute(() -> {
                Bitmap cutout = null;
                String failure = null;
                try {
                    if (!isActive(active)) {
                        return;
                    }
                    int width = source.getWidth();
                    int height = source.getHeight();
                    // width * height cannot overflow because checkSize caps each side at 2048.
                    int[] pixels = new int[width * height];
                    // Hardware bitmaps cannot be read directly, so read from a software copy.
                    Bitmap copy = source.getConfig() == Bitmap.Config.HARDWARE
                        ? source.copy(Bitmap.Config.ARGB_8888, false) : source;
                    if (copy == null) {
                        throw new IllegalStateException("cutout_bitmap_copy");
                    }
                    try {
                        copy.getPixels(pixels, 0, width, 0, 0, width, height);
                    } finally {
                        // Only the temporary software copy is recycled; the caller's bitmap is
                        // left as it is.
                        if (copy != source) {
                            copy.recycle();
                        }
                    }
                    if (!isActive(active)) {
                        return;
                    }
                    // An image that already has transparency is used as it is.
                    if (NativeProductCutoutMath.hasTransparency(pixels)) {
                        cutout = Bitmap.createBitmap(pixels, width, height,
                            Bitmap.Config.ARGB_8888);
                    } else {
                        byte[] model = readVerifiedModel(work);
                        if (!isActive(active)) {
                            return;
                        }
                        float[] input = NativeProductCutoutMath.input(pixels, width, height);
                        if (!isActive(active)) {
                            return;
                        }
                        float[] mask = infer(model, input, active);
                        if (mask == null || !isActive(active)) {
                            return;
                        }
                        int[] rendered = NativeProductCutoutMath.compose(
                            pixels, width, height, mask,
                            NativeProductCutoutMath.INPUT_SIZE,
                            NativeProductCutoutMath.INPUT_SIZE);
                        if (!isActive(active)) {
                            return;
                        }
                        cutout = Bitmap.createBitmap(rendered, width, height,
                            Bitmap.Config.ARGB_8888);
                    }
                } catch (OutOfMemoryError ignored) {
                    // Failures map to messages by kind: out of memory, a LinkageError such as a
                    // native library that cannot load, and any other exception, including the
                    // integrity and mask checks.
                    failure = "手机内存不足，请使用较小图片或保留原图";
                } catch (LinkageError ignored) {
                    failure = "本机暂不支持去背景，请保留原图";
                } catch (Exception ignored) {
                    failure = "未能识别清晰的商品主体，请保留原图或换一张图片";
                } finally {
                    // Released before deliver so a new request started from the callback can claim
                    // the gate.
                    GATE.end();
                }
                deliver(active, callback, cutout, failure);
            });
        } catch (RejectedExecutionException ignored) {
            // The job never ran, so the gate is released here; otherwise every later call would be
            // refused as busy.
            GATE.end();
            deliver(active, callback, null, "正在处理另一张图片，请稍后重试");
        }
    }

    /**
     * Builds a session from the verified bytes on every call, limited to one CPU thread with
     * sequential execution, feeds the planar tensor as input "input.1" and reads output "1959".
     * Returns null when cancelled after session creation or after the run; all native resources
     * are closed by try-with-resources.
     */
    private static float[] infer(byte[] model, float[] input, BooleanSupplier active)
            throws Exception {
        OrtEnvironment environment = OrtEnvironment.getEnvironment();
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.addCPU(true);
            options.setIntraOpNumThreads(1);
            options.setInterOpNumThreads(1);
            options.setExecutionMode(OrtSession.SessionOptions.ExecutionMode.SEQUENTIAL);
            try (OrtSession session = environment.createSession(model, options)) {
                if (!isActive(active)) {
                    return null;
                }
                try (OnnxTensor tensor = OnnxTensor.createTensor(environment,
                         FloatBuffer.wrap(input),
                         new long[] {1, 3, NativeProductCutoutMath.INPUT_SIZE,
                             NativeProductCutoutMath.INPUT_SIZE});
                     OrtSession.Result result = session.run(
                         Collections.singletonMap("input.1", tensor),
                         Collections.singleton("1959"))) {
                    if (!isActive(active)) {
                        return null;
                    }
                    Object value = result.get("1959").orElseThrow(
                        () -> new IllegalStateException("cutout_output_missing"));
                    if (!(value instanceof OnnxTensor)) {
                        throw new IllegalStateException("cutout_output_type");
                    }
                    OnnxTensor output = (OnnxTensor) value;
                    long[] shape = output.getInfo().getShape();
                    if (shape.length != 4 || shape[0] != 1 || shape[1] != 1
                            || shape[2] != NativeProductCutoutMath.INPUT_SIZE
                            || shape[3] != NativeProductCutoutMath.INPUT_SIZE) {
                        throw new IllegalStateException("cutout_output_shape");
                    }
                    FloatBuffer buffer = output.getFloatBuffer();
                    int count = NativeProductCutoutMath.INPUT_SIZE
                        * NativeProductCutoutMath.INPUT_SIZE;
                    // The buffer must hold exactly 320 × 320 = 102400 floats, the mask length
                    // compose checks for.
                    if (buffer == null || buffer.remaining() != count) {
                        throw new IllegalStateException("cutout_output_length");
                    }
                    float[] mask = new float[count];
                    buffer.get(mask);
                    return mask;
                }
            }
        }
    }

    /**
     * Streams the asset in 16 KiB chunks while hashing, throwing once the running total passes
     * MODEL_BYTES so an oversized asset is never fully buffered; afterwards both the exact length
     * and the SHA-256 digest must match before the bytes are returned.
     */
    private static byte[] readVerifiedModel(Context context) throws Exception {
        try (InputStream input = context.getAssets().open(MODEL);
             ByteArrayOutputStream output = new ByteArrayOutputStream(MODEL_BYTES)) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > MODEL_BYTES) {
                    throw new IllegalStateException("cutout_model_size");
                }
                output.write(buffer, 0, count);
                digest.update(buffer, 0, count);
            }
            if (total != MODEL_BYTES || !MODEL_SHA256.equals(hex(digest.digest()))) {
                throw new IllegalStateException("cutout_model_integrity");
            }
            return output.toByteArray();
        }
    }

    /**
     * Lowercase hex, high nibble first: the byte 0x3A yields "3a", so a 32-byte digest becomes 64
     * characters that can be compared with MODEL_SHA256.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            output.append(Character.forDigit((item >>> 4) & 0xF, 16))
                .append(Character.forDigit(item & 0xF, 16));
        }
        return output.toString();
    }

    /**
     * An interrupted worker thread and a supplier that throws a RuntimeException both count as
     * inactive, so a cancellation check never fails the job.
     */
    private static boolean isActive(BooleanSupplier active) {
        try {
            return !Thread.currentThread().isInterrupted() && active.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Checks active on the calling thread and again on the main thread before invoking callback;
     * if the request is inactive at either point, or the main looper refuses the post, the result
     * bitmap is recycled instead of being leaked.
     */
    private static void deliver(BooleanSupplier active, BiConsumer<Bitmap, String> callback,
                                Bitmap result, String errorMessage) {
        if (!isActive(active)) {
            if (result != null) {
                result.recycle();
            }
            return;
        }
        if (!new Handler(Looper.getMainLooper()).post(() -> {
            if (isActive(active)) {
                callback.accept(result, errorMessage);
            } else if (result != null) {
                result.recycle();
            }
        }) && result != null) {
            result.recycle();
        }
    }
}
