// Stand-in for RootEncoder's ScreenSource (screen capture through MediaProjection). It only holds
// the Context and MediaProjection it is given; no screen is captured or encoded.
package com.pedro.encoder.input.sources.video;

import android.content.Context;
import android.media.projection.MediaProjection;

public class ScreenSource extends VideoSource {
    protected final Context context;
    protected final MediaProjection mediaProjection;

    public ScreenSource(Context context, MediaProjection mediaProjection) {
        this.context = context;
        this.mediaProjection = mediaProjection;
    }
}
