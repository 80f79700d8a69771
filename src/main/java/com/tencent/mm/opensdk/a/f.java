// Written from b.java's calls, because the WeChat SDK AAR (6.8.34) lacks package com.tencent.mm.opensdk.a.
package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

/** One report event. */
public abstract class f {
    /** The event as JSON, or null when the event has nothing to send (b then skips it). */
    public abstract JSONObject b();
}
