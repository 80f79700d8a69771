/*
 * Collects report events and posts them as one URL-encoded form request to a fixed HTTPS endpoint.
 * Events marked final go straight to the pool as their own batch. Other events build up in the
 * shared queue until flush submits a task to the same pool. Each send path goes through send,
 * which turns the batch into a JSON array, wraps it in a form body and posts it. A failure at any
 * stage is logged and ends that send, so no exception reaches the caller.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Non-final events wait in queue, capped at 200, until flushed. Final events are sent at once on
 * the two-thread pool.
 */
public final class PayReporter implements Reporter {
    /**
     * Shared between callers of report and the task that drains it; every read and write is
     * guarded by synchronizing on this list.
     */
    final List<ReportEvent> queue = new ArrayList<>();
    private final ExecutorService pool = Executors.newFixedThreadPool(2, new ReportThreads(this));

    // Sends and clears everything queued so far.
    static void flushQueue(PayReporter reporter) {
        List<ReportEvent> batch;
        // The copy and clear happen under the lock, but the network send runs after the lock is
        // released, so report callers are not blocked during the request.
        synchronized (reporter.queue) {
            // An empty queue returns here and makes no request.
            if (reporter.queue.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(reporter.queue);
            reporter.queue.clear();
        }
        send(batch);
    }

    static void sendBatch(List<ReportEvent> batch) {
        send(batch);
    }

    @Override
    public final void report(List<ReportEvent> events, boolean isFinal) {
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            if (isFinal) {
                // The events are copied so that later changes to the caller's list cannot alter
                // the batch after it is handed to the pool.
                this.pool.execute(new SendTask(this, new ArrayList<>(events)));
            } else {
                synchronized (this.queue) {
                    this.queue.addAll(events);
                    // Oldest events are dropped first: with 190 queued and 20 added, the size is
                    // 210, so the first 10 are removed.
                    while (this.queue.size() > 200) {
                        this.queue.remove(0);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure here, such as the pool refusing the task, is logged and the events are
            // lost rather than thrown to the caller.
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            this.pool.execute(new FlushTask(this));
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + t.getMessage());
        }
    }

    /**
     * Each stage returns null on failure or when there is nothing to send, and a null stops the
     * chain before a request is made.
     */
    private static void send(List<ReportEvent> batch) {
        String eventsJson = eventsJson(batch);
        if (eventsJson != null) {
            String body = formBody(eventsJson);
            if (body != null) {
                post(body);
            }
        }
    }

    private static String formBody(String eventsJson) {
        try {
            // Both fields are URL-encoded as UTF-8 to match the form content type set in post.
            return "keyid=" + URLEncoder.encode("YOUR_PAY_REPORT_KEY_ID", "UTF-8") + "&events=" + URLEncoder.encode(eventsJson, "UTF-8");
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    private static String eventsJson(List<ReportEvent> batch) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < batch.size(); i++) {
                ReportEvent event = batch.get(i);
                if (event != null) {
                    JSONObject data = event.toJson();
                    if (data != null) {
                        array.put(data);
                    }
                }
            }
            // A batch whose entries are all null or serialize to null yields null, so no request
            // is posted for it.
            return array.length() == 0 ? null : array.toString();
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    private static boolean post(String body) {
        HttpURLConnection conn = null;
        OutputStream output = null;
        boolean accepted = false;
        try {
            // Both timeouts are 5000 ms, so a stalled endpoint blocks a pool thread for a bounded
            // time.
            conn = (HttpURLConnection) new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] requestBytes = body.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
            output = conn.getOutputStream();
            output.write(requestBytes);
            output.flush();
            int statusCode = conn.getResponseCode();
            // Only a 2xx status counts as accepted; other codes are logged below and make this
            // return false.
            accepted = statusCode >= 200 && statusCode < 300;
            InputStream responseStream = null;
            // The body is read whether or not the request succeeded. getErrorStream may return
            // null, and drain allows for that.
            if (accepted) {
                responseStream = conn.getInputStream();
            } else {
                responseStream = conn.getErrorStream();
            }
            drain(responseStream);
            if (!accepted) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + statusCode);
            }
            return accepted;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
            return false;
        } finally {
            // The stream is closed and the connection released on every path, and errors from the
            // cleanup itself are ignored.
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable th) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable th2) {
                }
            }
        }
    }

    // Reads the response to its end, then closes it.
    private static void drain(InputStream stream) {
        if (stream != null) {
            try {
                // The bytes read are discarded; only reaching end of stream matters.
                byte[] buffer = new byte[512];
                while (stream.read(buffer) != -1) {
                }
            } catch (Throwable th) {
            } finally {
                try {
                    stream.close();
                } catch (Throwable th3) {
                }
            }
        }
    }
}
