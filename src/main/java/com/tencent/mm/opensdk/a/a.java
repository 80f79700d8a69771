// Written from b.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import java.util.List;

/** An event reporter: b queues or sends events, and flushes the queue. */
public interface a {
    void a(List<f> events, boolean isFinal);

    void flush();
}
