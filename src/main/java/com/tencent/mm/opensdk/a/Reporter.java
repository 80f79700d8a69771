// Written from PayReporter.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import java.util.List;

/** An event reporter: PayReporter queues or sends events, and flushes the queue. */
public interface Reporter {
    void report(List<ReportEvent> events, boolean isFinal);

    void flush();
}
