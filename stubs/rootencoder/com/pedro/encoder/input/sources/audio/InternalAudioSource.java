// Stand-in for RootEncoder's InternalAudioSource (playback audio through MediaProjection). It only
// holds what it is given; no audio is captured.
package com.pedro.encoder.input.sources.audio;

import android.media.projection.MediaProjection;

public class InternalAudioSource extends AudioSource {
    public InternalAudioSource(MediaProjection mediaProjection, MediaProjection.Callback projectionCallback) {
        super(mediaProjection, projectionCallback);
    }
}
