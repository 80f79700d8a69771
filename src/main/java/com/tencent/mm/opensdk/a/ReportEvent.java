// Written from PayReporter.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/** One report event. */
public abstract class ReportEvent {
    /** The event as JSON, or null when the event has nothing to send (PayReporter then skips it). */
    public abstract JSONObject toJson();
}
