// Written from b.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

/** Sends and clears everything queued in b, on b's pool. */
final class e implements Runnable {
    private final b owner;

    e(b owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        b.access$7800(owner);
    }
}
