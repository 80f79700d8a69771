// Written from b.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import java.util.List;

/** Sends one batch of final events on b's pool. */
final class d implements Runnable {
    private final List<f> batch;

    d(b owner, List<f> batch) {
        this.batch = batch;
    }

    @Override
    public void run() {
        b.access$7900(batch);
    }
}
