// Stand-in for RootEncoder's GlStreamInterface: it only keeps the force-render setting; nothing is
// rendered.
package com.pedro.library.view;

public class GlStreamInterface {
    private boolean forceRender;
    private int forceRenderFps;

    public void setForceRender(boolean enabled, int fps) {
        forceRender = enabled;
        forceRenderFps = fps;
    }
}
