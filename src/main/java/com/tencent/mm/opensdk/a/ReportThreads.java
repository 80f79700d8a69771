// Written from PayReporter.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/** Makes the daemon threads of PayReporter's send pool, so a pending report never keeps the process alive. */
final class ReportThreads implements ThreadFactory {
    ReportThreads(PayReporter owner) {
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "MicroMsg.SDK.PayReport");
        thread.setDaemon(true);
        return thread;
    }
}
