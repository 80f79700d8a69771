// Stand-in for RootEncoder's AudioSource: base of the audio inputs. It only holds the
// MediaProjection it is given; no audio is captured or encoded.
package com.pedro.encoder.input.sources.audio;

import android.media.projection.MediaProjection;

public abstract class AudioSource {
    protected final MediaProjection mediaProjection;
    protected final MediaProjection.Callback projectionCallback;

    protected AudioSource(MediaProjection mediaProjection, MediaProjection.Callback projectionCallback) {
        this.mediaProjection = mediaProjection;
        this.projectionCallback = projectionCallback;
    }
}
