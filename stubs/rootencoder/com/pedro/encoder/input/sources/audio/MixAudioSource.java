// Stand-in for RootEncoder's MixAudioSource (microphone mixed with playback audio). It only holds
// what it is given; no audio is captured.
package com.pedro.encoder.input.sources.audio;

import android.media.projection.MediaProjection;

public class MixAudioSource extends AudioSource {
    protected final int microphoneAudioSource;

    public MixAudioSource(MediaProjection mediaProjection, MediaProjection.Callback projectionCallback,
            int microphoneAudioSource) {
        super(mediaProjection, projectionCallback);
        this.microphoneAudioSource = microphoneAudioSource;
    }
}
