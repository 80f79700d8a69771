// Stand-in for RootEncoder's VideoSource: base of the video inputs. Nothing is captured.
package com.pedro.encoder.input.sources.video;

public abstract class VideoSource {
}
