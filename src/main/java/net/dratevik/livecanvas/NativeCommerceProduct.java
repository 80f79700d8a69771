/*
 * Takes a product photo, scales it so its longer side is at most 1024 pixels, and tries to make
 * its background transparent before cropping to the subject. It first treats the border as one
 * flat colour and flood-fills inward from the edges; if that is rejected, it models a gradient
 * background from the four smoothed borders. Images that already contain translucent pixels skip
 * removal and are only cropped. prepareAsync runs this on a small worker pool and posts the
 * result, or the untouched input on failure, to the main thread. The pixel helpers share no state
 * and work on row-major ARGB arrays of width * height, returning null when the image breaks their
 * assumptions.
 */
package net.dratevik.livecanvas;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Cuts product photos out of solid or smooth backgrounds and crops them to the subject.
 */
final class NativeCommerceProduct {

    /**
     * Holder class, so the main-thread Handler is created on first use rather than when the outer
     * class loads.
     */
    private static final class MainThread {

        static final Handler HANDLER = new Handler(Looper.getMainLooper());
    }

    /**
     * At most two workers and sixteen waiting tasks; any further submission is refused by
     * AbortPolicy with a RejectedExecutionException, which prepareAsync catches. The daemon
     * threads do not keep the process alive.
     */
    private static final ThreadPoolExecutor PREPARATION =
        new ThreadPoolExecutor(
            2,
            2,
            30L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16),
            runnable -> {
                Thread thread = new Thread(runnable, "commerce-product-cutout");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );

    static {
        // Lets even the two core threads exit after 30 idle seconds, so an idle pool holds no
        // threads.
        PREPARATION.allowCoreThreadTimeOut(true);
    }

    /**
     * Does nothing when callback is null; otherwise the callback runs on the main thread with
     * either the prepared bitmap or source itself.
     */
    static void prepareAsync(Bitmap source, Consumer<Bitmap> callback) {
        if (callback == null) {
            return;
        }
        try {
            PREPARATION.execute(() -> {
                Bitmap input = source;
                Bitmap prepared = input;
                try {
                    prepared = prepare(input);
                } catch (RuntimeException ignored) {
                    prepared = input;
                }
                deliver(prepared, callback);
            });
        } catch (RuntimeException queueRejected) {
            // Rejection by the full pool still delivers, handing back the unprocessed source on
            // the main thread.
            deliver(source, callback);
        }
    }

    private static void deliver(Bitmap prepared, Consumer<Bitmap> callback) {
        MainThread.HANDLER.post(() -> callback.accept(prepared));
    }

    /**
     * Returns a copy in which background pixels connected to the border have alpha cleared and RGB
     * kept, or null when the image is smaller than 8x8, the array size is wrong, or any check
     * below fails.
     */
    static int[] removeSolidBackground(int[] pixels, int width, int height) {
        if (width < 8 || height < 8 || pixels.length != width * height) {
            return null;
        }
        // Sums the border colour per channel; count is never zero because both sides are at least
        // 8 (an 8x8 image has 28 border pixels).
        long r = 0;
        long g = 0;
        long b = 0;
        int count = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                if (!border) {
                    continue;
                }
                int color = pixels[y * width + x];
                // Any border pixel with alpha below 245 rejects the image, so only opaque borders
                // are averaged.
                if ((color >>> 24) < 245) {
                    return null;
                }
                r += (color >> 16) & 0xFF;
                g += (color >> 8) & 0xFF;
                b += color & 0xFF;
                count += 1;
            }
        }
        int background = 0xFF000000
            | ((int) (r / count) << 16)
            | ((int) (g / count) << 8)
            | (int) (b / count);
        // Mean squared channel distance from the average border colour; above 64, an RMS of 8
        // levels, the border is not flat enough.
        long variance = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                if (!border) {
                    continue;
                }
                int distance = distance(pixels[y * width + x], background);
                variance += distance * distance;
            }
        }
        if (variance / count > 8 * 8) {
            return null;
        }
        // The median distance of the 3x3 block around the centre must reach 32; a centre that
        // matches the background gives no subject to cut out.
        int[] centerDistances = new int[9];
        int sample = 0;
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                centerDistances[sample++] = distance(
                    pixels[(height / 2 + y) * width + width / 2 + x],
                    background
                );
            }
        }
        Arrays.sort(centerDistances);
        if (centerDistances[4] < 32) {
            return null;
        }

        // Each index is marked visited before it is queued, so it enters at most once and a queue
        // of pixels.length cannot overflow; tail ends up as the number of background pixels.
        boolean[] visited = new boolean[pixels.length];
        int[] queue = new int[pixels.length];
        int head = 0;
        int tail = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                int index = y * width + x;
                // Seeds are border pixels within 24 levels of the average colour.
                if (border && !visited[index] && distance(pixels[index], background) <= 24) {
                    visited[index] = true;
                    queue[tail++] = index;
                }
            }
        }
        // Breadth-first, 4-connected fill that compares every pixel with the fixed average rather
        // than with its neighbour, so a background drifting more than 24 levels stops the fill.
        while (head < tail) {
            int index = queue[head++];
            int x = index % width;
            int y = index / width;
            tail = enqueue(index - 1, x > 0, pixels, background, visited, queue, tail);
            tail = enqueue(index + 1, x + 1 < width, pixels, background, visited, queue, tail);
            tail = enqueue(index - width, y > 0, pixels, background, visited, queue, tail);
            tail = enqueue(index + width, y + 1 < height, pixels, background, visited, queue, tail);
        }
        // Background must cover at least a fifth of the image and the subject at least a
        // twentieth; for 100x100 that is 2000 and 500 pixels.
        if (tail < pixels.length / 5 || pixels.length - tail < pixels.length / 20) {
            return null;
        }
        int[] result = pixels.clone();
        for (int index = 0; index < result.length; index++) {
            if (visited[index]) {
                // Clearing only the alpha byte keeps the original colour under the transparent
                // pixel.
                result[index] &= 0xFFFFFF;
            }
        }
        return result;
    }

    /**
     * The caller computes inBounds before the index is used; short-circuiting keeps index - 1 at x
     * == 0 from wrapping to the previous row and keeps out-of-range indices from being read.
     */
    private static int enqueue(
        int index,
        boolean inBounds,
        int[] pixels,
        int background,
        boolean[] visited,
        int[] queue,
        int tail
    ) {
        if (!inBounds || visited[index] || distance(pixels[index], background) > 24) {
            return tail;
        }
        visited[index] = true;
        queue[tail] = index;
        return tail + 1;
    }

    /**
     * Largest per-channel difference, ignoring alpha; 0xFF102030 against 0xFF142A30 gives max(4,
     * 10, 0) = 10.
     */
    private static int distance(int first, int second) {
        return Math.max(
            Math.abs(((first >> 16) & 0xFF) - ((second >> 16) & 0xFF)),
            Math.max(
                Math.abs(((first >> 8) & 0xFF) - ((second >> 8) & 0xFF)),
                Math.abs((first & 0xFF) - (second & 0xFF))
            )
        );
    }

    /**
     * For gradient backgrounds on images of at least 32x32: estimates the background at every
     * pixel, marks pixels that deviate, closes and fills the mask, keeps one central component,
     * patches the top outline and feathers the edge into alpha. Returns null whenever a check
     * fails.
     */
    static int[] removeSmoothBackground(int[] pixels, int width, int height) {
        if (width < 32 || height < 32 || pixels.length != width * height) {
            return null;
        }
        // Order matters to smoothEdges and the patch below: 0 top row, 1 bottom row, 2 left
        // column, 3 right column, each holding interleaved RGB doubles.
        double[][] edges = new double[4][];
        edges[0] = edge(pixels, width, height, true, 0);
        edges[1] = edge(pixels, width, height, true, height - 1);
        edges[2] = edge(pixels, width, height, false, 0);
        edges[3] = edge(pixels, width, height, false, width - 1);
        if (!smoothEdges(pixels, width, height, edges)) {
            return null;
        }
        // Stepping by 3 reads only the red value of each smoothed border sample, so the spread
        // checked here is the red channel's.
        double edgeMinimum = 255;
        double edgeMaximum = 0;
        for (double[] edge : edges) {
            for (int index = 0; index < edge.length; index += 3) {
                edgeMinimum = Math.min(edgeMinimum, edge[index]);
                edgeMaximum = Math.max(edgeMaximum, edge[index]);
            }
        }
        // Red must vary along the borders by between 14 and 100 levels inclusive or the image is
        // rejected.
        if (edgeMaximum - edgeMinimum < 14 || edgeMaximum - edgeMinimum > 100) {
            return null;
        }

        boolean[] foreground = new boolean[pixels.length];
        int centralTotal = 0;
        int centralForeground = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Normalised coordinates from 0 to 1; width - 1 and height - 1 are at least 31, so
                // there is no division by zero.
                double tx = x / (double) (width - 1);
                double ty = y / (double) (height - 1);
                double maximum = 0;
                double largestDeviation = -255;
                double mostNegative = 255;
                for (int channel = 0; channel < 3; channel++) {
                    // Coons patch interpolated from the four smoothed borders.
                    double corners = edges[0][channel] * (1 - tx) * (1 - ty)
                        + edges[0][(width - 1) * 3 + channel] * tx * (1 - ty)
                        + edges[1][channel] * (1 - tx) * ty
                        + edges[1][(width - 1) * 3 + channel] * tx * ty;
                    // Blends the top and bottom borders by ty and the left and right borders by
                    // tx, then subtracts the bilinear blend of the top and bottom row ends so
                    // those corners are not counted twice.
                    double background = edges[0][x * 3 + channel] * (1 - ty)
                        + edges[1][x * 3 + channel] * ty
                        + edges[2][y * 3 + channel] * (1 - tx)
                        + edges[3][y * 3 + channel] * tx
                        - corners;
                    // Channel 0 shifts by 16 (red), 1 by 8 (green), 2 by 0 (blue).
                    int value = (pixels[y * width + x] >> (16 - 8 * channel)) & 0xFF;
                    double deviation = value - background;
                    maximum = Math.max(maximum, Math.abs(deviation));
                    mostNegative = Math.min(mostNegative, deviation);
                    largestDeviation = Math.max(largestDeviation, deviation);
                }
                // Needs some channel off by more than 12, and either a channel brighter by more
                // than 16 or a spread above 8 between channel deviations. So (-20, -20, -20),
                // uniformly darker, stays background; (20, 20, 20) and (-20, -10, -20) become
                // foreground.
                boolean foregroundPixel = maximum > 12
                    && (largestDeviation > 16 || largestDeviation - mostNegative > 8);
                foreground[y * width + x] = foregroundPixel;
                // Central window of |dx| < width / 10 and |dy| < height / 10; a width of 100 gives
                // columns 41 to 59.
                if (
                    Math.abs(x - width / 2) < width / 10
                        && Math.abs(y - height / 2) < height / 10
                ) {
                    centralTotal += 1;
                    if (foregroundPixel) {
                        centralForeground += 1;
                    }
                }
            }
        }
        // At least 32% of that central window must be foreground.
        if (centralForeground < centralTotal * 0.32) {
            return null;
        }
        // Closing radius is the shorter side / 60, clamped to 1..18; 1024x768 gives 12.
        int radius = Math.max(1, Math.min(18, Math.min(width, height) / 60));
        // Dilate, then erode, to close small gaps in the mask.
        boolean[] mask = box(
            box(foreground, width, height, radius, true),
            width,
            height,
            radius,
            false
        );
        // Holes are filled before components are counted, so enclosed gaps add to the subject's
        // size.
        fillInterior(mask, width, height);
        if (!retainCentralSubject(mask, width, height)) {
            return null;
        }
        softenSilhouetteNotches(mask, width, height);
        return softMask(pixels, mask, width, height);
    }

    /**
     * Box-averages one border line per channel using prefix sums with radius max(2, count / 32),
     * so 1024 samples use a 65-wide window. Near the ends the window is clipped and divided by the
     * samples actually covered; running[0] stays 0 so the sums start cleanly.
     */
    private static double[] edge(
        int[] pixels,
        int width,
        int height,
        boolean horizontal,
        int fixed
    ) {
        int count = horizontal ? width : height;
        int radius = Math.max(2, count / 32);
        double[] result = new double[count * 3];
        long[] running = new long[(count + 1) * 3];
        for (int index = 0; index < count; index++) {
            int color = horizontal
                ? pixels[fixed * width + index]
                : pixels[index * width + fixed];
            for (int channel = 0; channel < 3; channel++) {
                running[(index + 1) * 3 + channel] =
                    running[index * 3 + channel]
                        + ((color >> (16 - 8 * channel)) & 0xFF);
            }
        }
        for (int index = 0; index < count; index++) {
            int from = Math.max(0, index - radius);
            int until = Math.min(count, index + radius + 1);
            for (int channel = 0; channel < 3; channel++) {
                result[index * 3 + channel] = (
                    running[until * 3 + channel]
                        - running[from * 3 + channel]
                ) / (double) (until - from);
            }
        }
        return result;
    }

    /**
     * Compares each raw border pixel with its smoothed value; smooth borders need a mean squared
     * error under 36 (RMS under 6) and under 1.5% of samples off by more than 16. A translucent
     * border pixel fails immediately. Corner pixels are sampled twice, once by a row and once by a
     * column.
     */
    private static boolean smoothEdges(
        int[] pixels,
        int width,
        int height,
        double[][] edges
    ) {
        double errorTotal = 0;
        int samples = 0;
        int strongSamples = 0;
        for (int side = 0; side < edges.length; side++) {
            int count = side < 2 ? width : height;
            for (int index = 0; index < count; index++) {
                // Maps side and position to the same pixel edge() read for that side, keeping raw
                // and smoothed values aligned.
                int offset = side == 0
                    ? index
                    : side == 1
                    ? (height - 1) * width + index
                    : side == 2 ? index * width : index * width + width - 1;
                int color = pixels[offset];
                if ((color >>> 24) < 245) {
                    return false;
                }
                double maximum = 0;
                for (int channel = 0; channel < 3; channel++) {
                    int value = (color >> (16 - 8 * channel)) & 0xFF;
                    maximum = Math.max(
                        maximum,
                        Math.abs(value - edges[side][index * 3 + channel])
                    );
                }
                errorTotal += maximum * maximum;
                if (maximum > 16) {
                    strongSamples += 1;
                }
                samples += 1;
            }
        }
        return errorTotal / samples < 36
            && strongSamples < samples * 0.015;
    }

    /**
     * Separable square filter over a boolean mask: any == true sets a pixel when some pixel in its
     * (2r+1) window is set (dilation), false only when all are (erosion). Windows are clipped at
     * the image edge and erosion compares against the clipped size. One integral buffer of
     * max(width, height) + 1 serves both passes.
     */
    private static boolean[] box(
        boolean[] input,
        int width,
        int height,
        int radius,
        boolean any
    ) {
        boolean[] horizontal = new boolean[input.length];
        boolean[] result = new boolean[input.length];
        int[] integral = new int[Math.max(width, height) + 1];
        for (int y = 0; y < height; y++) {
            integral[0] = 0;
            for (int x = 0; x < width; x++) {
                integral[x + 1] = integral[x]
                    + (input[y * width + x] ? 1 : 0);
            }
            for (int x = 0; x < width; x++) {
                int from = Math.max(0, x - radius);
                int until = Math.min(width, x + radius + 1);
                int count = integral[until] - integral[from];
                horizontal[y * width + x] = any
                    ? count > 0
                    : count == until - from;
            }
        }
        for (int x = 0; x < width; x++) {
            integral[0] = 0;
            for (int y = 0; y < height; y++) {
                integral[y + 1] = integral[y]
                    + (horizontal[y * width + x] ? 1 : 0);
            }
            for (int y = 0; y < height; y++) {
                int from = Math.max(0, y - radius);
                int until = Math.min(height, y + radius + 1);
                int count = integral[until] - integral[from];
                result[y * width + x] = any
                    ? count > 0
                    : count == until - from;
            }
        }
        return result;
    }

    /**
     * Fills enclosed holes in the mask. trunkColumn is the rightmost column covered on more than
     * 70% of the mask's rows, or -1. A hole is left open only when it is at least 1% of the image,
     * trunkColumn lies at 40% of the width or beyond, the hole starts right of trunkColumn - 1.2%
     * of the width, and its mean column is more than 5% of the width right of trunkColumn.
     */
    private static void fillInterior(boolean[] mask, int width, int height) {
        boolean[] outside = new boolean[mask.length];
        int[] queue = new int[mask.length];
        int top = height;
        int bottom = 0;
        for (int index = 0; index < mask.length; index++) {
            if (mask[index]) {
                int y = index / width;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        int trunkColumn = -1;
        for (int x = 0; x < width; x++) {
            int support = 0;
            for (int y = top; y <= bottom; y++) {
                if (mask[y * width + x]) {
                    support += 1;
                }
            }
            // Later columns overwrite earlier ones, so the rightmost qualifying column wins.
            if (support > (bottom - top + 1) * 0.7) {
                trunkColumn = x;
            }
        }
        int queued = 0;
        // Every empty border pixel seeds the outside region, which flood then grows to all empty
        // pixels reachable from the edge.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (
                    x == 0
                        || y == 0
                        || x == width - 1
                        || y == height - 1
                ) {
                    queued = enqueueEmpty(
                        y * width + x,
                        true,
                        mask,
                        outside,
                        queue,
                        queued
                    );
                }
            }
        }
        flood(mask, outside, queue, queued, width, height);
        // Each empty pixel not yet reached starts an enclosed hole. The queue restarts at 0, so
        // queue[0..size) holds exactly that hole, and marking it in outside stops it being
        // revisited even when it stays unfilled.
        for (int start = 0; start < mask.length; start++) {
            if (mask[start] || outside[start]) {
                continue;
            }
            outside[start] = true;
            queue[0] = start;
            int size = flood(mask, outside, queue, 1, width, height);
            int leftmost = width;
            long sum = 0;
            for (int index = 0; index < size; index++) {
                leftmost = Math.min(leftmost, queue[index] % width);
                sum += queue[index] % width;
            }
            if (
                trunkColumn < width * 0.4
                    || leftmost <= trunkColumn - width * 0.012
                    || sum / (double) size <= trunkColumn + width * 0.05
                    || size < mask.length / 100
            ) {
                for (int index = 0; index < size; index++) {
                    mask[queue[index]] = true;
                }
            }
        }
    }

    /**
     * Breadth-first expansion through empty 4-neighbours, starting from the seeds already in
     * queue[0..tail); returns the total queued.
     */
    private static int flood(
        boolean[] mask,
        boolean[] visited,
        int[] queue,
        int tail,
        int width,
        int height
    ) {
        int head = 0;
        while (head < tail) {
            int index = queue[head++];
            int x = index % width;
            int y = index / width;
            tail = enqueueEmpty(
                index - 1,
                x > 0,
                mask,
                visited,
                queue,
                tail
            );
            tail = enqueueEmpty(
                index + 1,
                x + 1 < width,
                mask,
                visited,
                queue,
                tail
            );
            tail = enqueueEmpty(
                index - width,
                y > 0,
                mask,
                visited,
                queue,
                tail
            );
            tail = enqueueEmpty(
                index + width,
                y + 1 < height,
                mask,
                visited,
                queue,
                tail
            );
        }
        return tail;
    }

    /**
     * Queues an in-bounds, empty, unvisited pixel; the bounds flag guards both row wrap and array
     * range.
     */
    private static int enqueueEmpty(
        int index,
        boolean inBounds,
        boolean[] mask,
        boolean[] visited,
        int[] queue,
        int tail
    ) {
        if (!inBounds || mask[index] || visited[index]) {
            return tail;
        }
        visited[index] = true;
        queue[tail] = index;
        return tail + 1;
    }

    /**
     * Labels 4-connected mask components and keeps the largest. It must touch the central window
     * of width / 12 by height / 12, cover 8% to 68% of the image, be at least about six times the
     * next component, and keep its bounding box 2.5% clear of every edge. On success the mask
     * holds only that component; on failure it is left as it was.
     */
    private static boolean retainCentralSubject(
        boolean[] mask,
        int width,
        int height
    ) {
        boolean[] visited = new boolean[mask.length];
        boolean[] best = new boolean[mask.length];
        int[] queue = new int[mask.length];
        int bestSize = 0;
        int secondSize = 0;
        int left = width;
        int right = 0;
        int top = height;
        int bottom = 0;
        boolean touchesCenter = false;
        for (int start = 0; start < mask.length; start++) {
            if (!mask[start] || visited[start]) {
                continue;
            }
            int tail = 0;
            visited[start] = true;
            queue[tail++] = start;
            for (int head = 0; head < tail; head++) {
                int index = queue[head];
                int x = index % width;
                int y = index / width;
                tail = enqueueFilled(
                    index - 1,
                    x > 0,
                    mask,
                    visited,
                    queue,
                    tail
                );
                tail = enqueueFilled(
                    index + 1,
                    x + 1 < width,
                    mask,
                    visited,
                    queue,
                    tail
                );
                tail = enqueueFilled(
                    index - width,
                    y > 0,
                    mask,
                    visited,
                    queue,
                    tail
                );
                tail = enqueueFilled(
                    index + width,
                    y + 1 < height,
                    mask,
                    visited,
                    queue,
                    tail
                );
            }
            // Strict comparison keeps the first-scanned of equal-sized components. The previous
            // best becomes second, and the box and centre flag are rebuilt from the queue, which
            // holds exactly this component.
            if (tail > bestSize) {
                secondSize = bestSize;
                bestSize = tail;
                Arrays.fill(best, false);
                left = width;
                right = 0;
                top = height;
                bottom = 0;
                touchesCenter = false;
                for (int index = 0; index < tail; index++) {
                    int queued = queue[index];
                    int x = queued % width;
                    int y = queued / width;
                    best[queued] = true;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                    touchesCenter |= Math.abs(x - width / 2) < width / 12
                        && Math.abs(y - height / 2) < height / 12;
                }
            } else {
                secondSize = Math.max(secondSize, tail);
            }
        }
        if (
            !touchesCenter
                || bestSize < mask.length * 0.08
                || bestSize > mask.length * 0.68
                || secondSize > bestSize * 0.16
                || left < width * 0.025
                || right > width * 0.975
                || top < height * 0.025
                || bottom > height * 0.975
        ) {
            return false;
        }
        System.arraycopy(best, 0, mask, 0, mask.length);
        return true;
    }

    private static int enqueueFilled(
        int index,
        boolean inBounds,
        boolean[] mask,
        boolean[] visited,
        int[] queue,
        int tail
    ) {
        if (!inBounds || !mask[index] || visited[index]) {
            return tail;
        }
        visited[index] = true;
        queue[tail] = index;
        return tail + 1;
    }

    /**
     * Records each column's topmost mask row (height when empty) and compares it with the median
     * over 2r+1 neighbouring columns. A column dipping below that median by at most maxDepth is
     * filled up to it. At width 1000, r is 20 and maxDepth 12, so a top at 300 against a median of
     * 292 fills rows 292 to 299. Columns within r of the sides are skipped.
     */
    private static void softenSilhouetteNotches(
        boolean[] mask,
        int width,
        int height
    ) {
        int[] top = new int[width];
        Arrays.fill(top, height);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (mask[y * width + x]) {
                    top[x] = y;
                    break;
                }
            }
        }
        int radius = Math.max(1, Math.min(20, width / 50));
        int maxDepth = Math.max(2, width / 80);
        int[] computation = new int[radius * 2 + 1];
        for (int centre = radius; centre < width - radius; centre++) {
            if (top[centre] >= height) {
                continue;
            }
            System.arraycopy(
                top,
                centre - radius,
                computation,
                0,
                computation.length
            );
            Arrays.sort(computation);
            int bridge = computation[radius];
            if (
                bridge < top[centre] && top[centre] - bridge <= maxDepth
            ) {
                for (int y = bridge; y < top[centre]; y++) {
                    mask[y * width + centre] = true;
                }
            }
        }
    }

    /**
     * Box-blurs the mask (255 inside) in both directions with radius of the shorter side / 200,
     * clamped 1..4, then maps the average linearly so 70 or below becomes alpha 0 and 185 or above
     * 255. An average of 128 gives (58 * 255) / 115 = 128. RGB is kept; alpha is replaced
     * everywhere.
     */
    private static int[] softMask(
        int[] original,
        boolean[] filled,
        int width,
        int height
    ) {
        int[] alpha = new int[original.length];
        int[] integral = new int[Math.max(width, height) + 1];
        int[] result = original.clone();
        int radius = Math.max(1, Math.min(4, Math.min(width, height) / 200));
        for (int y = 0; y < height; y++) {
            integral[0] = 0;
            for (int x = 0; x < width; x++) {
                integral[x + 1] = integral[x]
                    + (filled[y * width + x] ? 255 : 0);
            }
            for (int x = 0; x < width; x++) {
                int from = Math.max(0, x - radius);
                int until = Math.min(width, x + radius + 1);
                alpha[y * width + x] = (integral[until] - integral[from])
                    / (until - from);
            }
        }
        for (int x = 0; x < width; x++) {
            integral[0] = 0;
            for (int y = 0; y < height; y++) {
                integral[y + 1] = integral[y] + alpha[y * width + x];
            }
            for (int y = 0; y < height; y++) {
                int from = Math.max(0, y - radius);
                int until = Math.min(height, y + radius + 1);
                int averaged = (integral[until] - integral[from])
                    / (until - from);
                int value =
                    Math.max(0, Math.min(255, ((averaged - 70) * 255) / 115));
                int index = y * width + x;
                result[index] = (original[index] & 0xFFFFFF) | (value << 24);
            }
        }
        return result;
    }

    /**
     * Returns {left, top, right, bottom} with exclusive right and bottom over pixels whose alpha
     * exceeds 8, or null when there are none or the array size is wrong.
     */
    static int[] opaqueBounds(int[] pixels, int width, int height) {
        if (width < 1 || height < 1 || pixels.length != width * height) {
            return null;
        }
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] >>> 24) <= 8) {
                    continue;
                }
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        return right < left
            ? null
            : new int[] { left, top, right + 1, bottom + 1 };
    }

    /**
     * Returns a null or recycled source unchanged. Otherwise scales the longer side down to 1024,
     * so 3000x2000 becomes 1024x683 (2000 * 0.3413 rounds to 683).
     */
    static Bitmap prepare(Bitmap source) {
        if (source == null || source.isRecycled()) {
            return source;
        }
        int maximum = 1024;
        float scale = Math.min(
            1,
            maximum / (float) Math.max(
                source.getWidth(),
                source.getHeight()
            )
        );
        Bitmap working =
            scale < 1
                ? Bitmap.createScaledBitmap(
                    source,
                    Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)),
                    true
                )
                : source;
        int width = working.getWidth();
        int height = working.getHeight();
        int[] pixels = new int[width * height];
        working.getPixels(pixels, 0, width, 0, 0, width, height);
        // A single pixel with alpha below 245 means existing transparency is used as is; no
        // removal runs and the image is only cropped.
        boolean transparent = false;
        for (int color : pixels) {
            if ((color >>> 24) < 245) {
                transparent = true;
                break;
            }
        }
        // When transparent, cutout is the pixel array itself and never null, so the smooth path
        // only follows a rejected solid removal.
        int[] cutout = transparent ? pixels : removeSolidBackground(
            pixels,
            width,
            height
        );
        if (cutout == null) {
            cutout = removeSmoothBackground(pixels, width, height);
        }
        if (cutout == null) {
            // These early returns hand back working, which may be the scaled copy rather than
            // source.
            return working;
        }
        int[] bounds = opaqueBounds(cutout, width, height);
        if (bounds == null) {
            return working;
        }
        // Margin is the shorter side / 100, at least 2; 1024x683 gives 6, and it is clamped to the
        // image.
        int padding = Math.max(2, Math.min(width, height) / 100);
        int left = Math.max(0, bounds[0] - padding);
        int top = Math.max(0, bounds[1] - padding);
        int right = Math.min(width, bounds[2] + padding);
        int bottom = Math.min(height, bounds[3] + padding);
        // Only an already transparent image whose padded bounds span the whole frame skips the
        // copy; a fresh cutout always gets a new bitmap because its alpha changed.
        if (
            transparent && left == 0 && top == 0 && right == width
                && bottom == height
        ) {
            return working;
        }
        int croppedWidth = right - left;
        int croppedHeight = bottom - top;
        int[] cropped = new int[croppedWidth * croppedHeight];
        for (int row = 0; row < croppedHeight; row++) {
            System.arraycopy(
                cutout,
                (top + row) * width + left,
                cropped,
                row * croppedWidth,
                croppedWidth
            );
        }
        Bitmap result = Bitmap.createBitmap(
            cropped,
            croppedWidth,
            croppedHeight,
            Bitmap.Config.ARGB_8888
        );
        // Only the intermediate scaled bitmap is recycled; source belongs to the caller.
        if (working != source) {
            working.recycle();
        }
        return result;
    }

    /**
     * Static-only helper; the private constructor prevents instances.
     */
    private NativeCommerceProduct() {}
}
