// Written from PayReporter.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import java.util.List;

/** Sends one batch of final events on PayReporter's pool. */
final class SendTask implements Runnable {
    private final List<ReportEvent> batch;

    SendTask(PayReporter owner, List<ReportEvent> batch) {
        this.batch = batch;
    }

    @Override
    public void run() {
        PayReporter.sendBatch(batch);
    }
}
