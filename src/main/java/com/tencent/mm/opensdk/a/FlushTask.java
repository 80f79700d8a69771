// Written from PayReporter.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

/** Sends and clears everything queued in PayReporter, on its pool. */
final class FlushTask implements Runnable {
    private final PayReporter owner;

    FlushTask(PayReporter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PayReporter.flushQueue(owner);
    }
}
