/*
 * Renders video frames into a transparent TextureView with OpenGL ES 2 on a dedicated
 * HandlerThread. Each frame either gets a color or black key, with optional green-matte recovery,
 * or is split into a packed color half and an alpha-mask half. When the view's SurfaceTexture
 * appears, a worker thread builds an EGL context on it and an external OES input texture, then
 * hands the input Surface to the surfaceReady consumer on the UI thread. The decoder writes into
 * that Surface, and each frame-available callback draws on the worker using the volatile settings
 * written by the setters. A generation counter makes posted work from a torn-down surface a no-op,
 * and retireSurface tears GL down on the worker and restarts it if the view still has a surface.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeChromaVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Scales the full-screen quad by uCrop/uScale from the fit helpers, crops texture coordinates
     * around the center, then applies the SurfaceTexture transform; for example uCrop.x 0.5 maps
     * aTexCoord.x 0 to 0.25 and 1 to 0.75.
     */
    private static final String VERTEX = "attribute vec2 aPosition; attribute vec2 aTexCoord; uniform mat4 uTexMatrix; uniform vec2 uCrop; uniform vec2 uScale; varying vec2 vTexCoord; void main() { gl_Position=vec4(aPosition*uScale,0.0,1.0); vec2 p=(aTexCoord-0.5)*uCrop+0.5; vTexCoord=(uTexMatrix*vec4(p,0.0,1.0)).xy; }";
    /**
     * Key strength compares sum-normalized chromaticity with the key color's, fully keyed below
     * edge=0.12+0.13*tolerance and fading over the next 0.10 (tolerance 0.5 gives 0.185 to 0.285),
     * gated by saturation and brightness. The black key instead fades on brightness between
     * (18+38t)/255 and (32+46t)/255. Alpha is 1-key and color stays straight, not premultiplied.
     * Recovery branches run only for an enabled, non-black, pure (0,1,0) key: modes 1–2 scan a 3x3
     * ring at uRecoveryStep, and mode 3 uses twice that step plus rings at 4x and, for spill above
     * 0.04, 8x.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nuniform samplerExternalOES uVideo; uniform float uKeyEnabled; uniform float uProtectForeground; uniform vec3 uKeyColor; uniform float uTolerance; uniform float uKeyBlack; uniform float uMatteRecovery; uniform vec2 uRecoveryStep; varying vec2 vTexCoord; void boundarySample(vec2 uv,inout float least,inout float screen) { vec3 p=texture2D(uVideo,uv).rgb; p=clamp(p,0.0,1.0); least=min(least,p.g-(p.r+p.b)*0.5); screen=max(screen,step(0.80,p.g)*(1.0-step(0.15,p.r))*(1.0-step(0.15,p.b))); } float stockScreen(vec2 uv) { vec3 p=clamp(texture2D(uVideo,uv).rgb,0.0,1.0); return step(0.80,p.g)*(1.0-step(0.15,p.r))*(1.0-step(0.15,p.b)); } void main() { vec4 c=texture2D(uVideo,vTexCoord); c.rgb=clamp(c.rgb,0.0,1.0); vec3 hue=c.rgb/max(0.004,c.r+c.g+c.b); vec3 target=uKeyColor/max(0.004,uKeyColor.r+uKeyColor.g+uKeyColor.b); float distance=length(hue-target); float edge=0.12+0.13*uTolerance; float bright=max(c.r,max(c.g,c.b)); float dark=min(c.r,min(c.g,c.b)); float saturation=(bright-dark)/max(0.004,bright); float colorKey=(1.0-smoothstep(edge,edge+0.10,distance)) *smoothstep(0.20,0.32,saturation)*smoothstep(0.149,0.314,bright); float blackKey=1.0-smoothstep((18.0+uTolerance*38.0)/255.0, (32.0+uTolerance*46.0)/255.0,bright); float greenSpill=max(0.0,c.g-max(c.r,c.b)); float blueSpill=max(0.0,c.b-max(c.r,c.g)); float greenWeight=step(uKeyColor.r*1.2,uKeyColor.g)*step(uKeyColor.b*1.2,uKeyColor.g); float blueWeight=step(uKeyColor.r*1.2,uKeyColor.b)*step(uKeyColor.g*1.2,uKeyColor.b); float dominance=greenWeight*smoothstep(0.0,0.06,c.g-max(c.r,c.b)) +blueWeight*smoothstep(0.0,0.06,c.b-max(c.r,c.g)) +(1.0-max(greenWeight,blueWeight)); colorKey*=mix(1.0,dominance,uProtectForeground); float key=mix(colorKey,blackKey,uKeyBlack); vec3 clean=c.rgb; clean.g-=greenWeight*(1.0-uKeyBlack)*max(0.0,greenSpill-4.0/255.0)*smoothstep(2.0/255.0,12.0/255.0,greenSpill); clean.b-=blueWeight*(1.0-uKeyBlack)*max(0.0,blueSpill-4.0/255.0)*smoothstep(2.0/255.0,12.0/255.0,blueSpill); vec3 result=mix(c.rgb,clean,uKeyEnabled); float alpha=1.0-key*uKeyEnabled; if(uMatteRecovery>0.5 && uMatteRecovery<2.5 && uKeyEnabled>0.5 && uKeyBlack<0.5 && uKeyColor.g>0.99 && uKeyColor.r<0.01 && uKeyColor.b<0.01) { float least=1.0; float screen=0.0; boundarySample(vTexCoord,least,screen); boundarySample(vTexCoord+vec2(-uRecoveryStep.x,-uRecoveryStep.y),least,screen); boundarySample(vTexCoord+vec2(0.0,-uRecoveryStep.y),least,screen); boundarySample(vTexCoord+vec2(uRecoveryStep.x,-uRecoveryStep.y),least,screen); boundarySample(vTexCoord+vec2(-uRecoveryStep.x,0.0),least,screen); boundarySample(vTexCoord+vec2(uRecoveryStep.x,0.0),least,screen); boundarySample(vTexCoord+vec2(-uRecoveryStep.x,uRecoveryStep.y),least,screen); boundarySample(vTexCoord+vec2(0.0,uRecoveryStep.y),least,screen); boundarySample(vTexCoord+vec2(uRecoveryStep.x,uRecoveryStep.y),least,screen); float confidence=screen*smoothstep(0.01,0.06,c.g-max(c.r,c.b)) *(1.0-smoothstep(0.04,0.10,least)); if(screen<0.5 && alpha>0.999) result=c.rgb; float recoveredAlpha=clamp((1.0-c.g+(c.r+c.b)*0.5)/max(0.3,1.0-least),0.0,1.0); vec3 recovered=clamp((c.rgb-vec3(0.0,1.0,0.0)*(1.0-recoveredAlpha)) /max(0.001,recoveredAlpha),0.0,1.0); if(uMatteRecovery>1.5) recovered.g=min(recovered.g,max(recovered.r,recovered.b)+4.0/255.0); vec3 premultiplied=mix(result*alpha,recovered*recoveredAlpha,confidence); alpha=mix(alpha,recoveredAlpha,confidence); result=clamp(premultiplied/max(0.001,alpha),0.0,1.0); } if(uMatteRecovery>2.5 && uMatteRecovery<3.5 && uKeyEnabled>0.5 && uKeyBlack<0.5 && uKeyColor.g>0.99 && uKeyColor.r<0.01 && uKeyColor.b<0.01) { vec2 step4=uRecoveryStep*2.0; float least=1.0; float screen=0.0; boundarySample(vTexCoord,least,screen); boundarySample(vTexCoord+vec2(-step4.x,-step4.y),least,screen); boundarySample(vTexCoord+vec2(0.0,-step4.y),least,screen); boundarySample(vTexCoord+vec2(step4.x,-step4.y),least,screen); boundarySample(vTexCoord+vec2(-step4.x,0.0),least,screen); boundarySample(vTexCoord+vec2(step4.x,0.0),least,screen); boundarySample(vTexCoord+vec2(-step4.x,step4.y),least,screen); boundarySample(vTexCoord+vec2(0.0,step4.y),least,screen); boundarySample(vTexCoord+vec2(step4.x,step4.y),least,screen); vec2 step8=step4*2.0; screen=max(screen,stockScreen(vTexCoord+vec2(-step8.x,-step8.y))); screen=max(screen,stockScreen(vTexCoord+vec2(0.0,-step8.y))); screen=max(screen,stockScreen(vTexCoord+vec2(step8.x,-step8.y))); screen=max(screen,stockScreen(vTexCoord+vec2(-step8.x,0.0))); screen=max(screen,stockScreen(vTexCoord+vec2(step8.x,0.0))); screen=max(screen,stockScreen(vTexCoord+vec2(-step8.x,step8.y))); screen=max(screen,stockScreen(vTexCoord+vec2(0.0,step8.y))); screen=max(screen,stockScreen(vTexCoord+vec2(step8.x,step8.y))); float confidence=screen*smoothstep(0.01,0.06,c.g-max(c.r,c.b)) *(1.0-smoothstep(0.04,0.10,least)); if(screen<0.5 && greenSpill>0.04) { vec2 step16=step4*4.0; float screen16=0.0; screen16=max(screen16,stockScreen(vTexCoord+vec2(-step16.x,-step16.y))); screen16=max(screen16,stockScreen(vTexCoord+vec2(0.0,-step16.y))); screen16=max(screen16,stockScreen(vTexCoord+vec2(step16.x,-step16.y))); screen16=max(screen16,stockScreen(vTexCoord+vec2(-step16.x,0.0))); screen16=max(screen16,stockScreen(vTexCoord+vec2(step16.x,0.0))); screen16=max(screen16,stockScreen(vTexCoord+vec2(-step16.x,step16.y))); screen16=max(screen16,stockScreen(vTexCoord+vec2(0.0,step16.y))); screen16=max(screen16,stockScreen(vTexCoord+vec2(step16.x,step16.y))); confidence=max(confidence,screen16*smoothstep(0.04,0.08,greenSpill) *(1.0-smoothstep(0.04,0.10,least))); } if(screen<0.5 && alpha>0.999) result=c.rgb; float recoveredAlpha=clamp((1.0-c.g+(c.r+c.b)*0.5)/max(0.3,1.0-least),0.0,1.0); vec3 recovered=clamp((c.rgb-vec3(0.0,1.0,0.0)*(1.0-recoveredAlpha)) /max(0.001,recoveredAlpha),0.0,1.0); recovered.g=min(recovered.g,max(recovered.r,recovered.b)+4.0/255.0); vec3 premultiplied=mix(result*alpha,recovered*recoveredAlpha,confidence); alpha=mix(alpha,recoveredAlpha,confidence); result=clamp(premultiplied/max(0.001,alpha),0.0,1.0); } gl_FragColor=vec4(result,alpha); }";
    /**
     * Unlike VERTEX, the texture transform is not applied here, because the fragment shader must
     * first map the cropped coordinate into the left or right half.
     */
    private static final String PACKED_VERTEX = "attribute vec2 aPosition; attribute vec2 aTexCoord; uniform vec2 uCrop; uniform vec2 uScale; varying vec2 vPackedCoord; void main() { gl_Position=vec4(aPosition*uScale,0.0,1.0); vPackedCoord=(aTexCoord-0.5)*uCrop+0.5; }";
    /**
     * Coordinate x in 0..1 maps to 0..0.5 for color and 0.5..1 for the mask, each clamped half a
     * texel inside its half so linear filtering never mixes the halves; with encodedWidth 1440 the
     * color x stays within [1/2880, 0.5-1/2880]. Alpha is the mask's red channel.
     */
    private static final String PACKED_FRAGMENT = "#extension GL_OES_EGL_image_external : require\n#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\nuniform samplerExternalOES uVideo; uniform mat4 uTexMatrix; uniform vec2 uPackedTexel; varying vec2 vPackedCoord; void main() { float y=clamp(vPackedCoord.y,uPackedTexel.y*0.5,1.0-uPackedTexel.y*0.5); vec2 rgb=vec2(clamp(vPackedCoord.x*0.5,uPackedTexel.x*0.5,0.5-uPackedTexel.x*0.5),y); vec2 mask=vec2(clamp(0.5+vPackedCoord.x*0.5,0.5+uPackedTexel.x*0.5,1.0-uPackedTexel.x*0.5),y); vec2 rgbUv=(uTexMatrix*vec4(rgb,0.0,1.0)).xy; vec2 maskUv=(uTexMatrix*vec4(mask,0.0,1.0)).xy; vec3 color=clamp(texture2D(uVideo,rgbUv).rgb,0.0,1.0); float alpha=clamp(texture2D(uVideo,maskUv).r,0.0,1.0); gl_FragColor=vec4(color,alpha); }";
    /**
     * Four interleaved vertices of x, y, u, v for a triangle strip covering clip space, so the
     * stride is 16 bytes.
     */
    private static final float[] QUAD={-1,-1,0,0,1,-1,1,0,-1,1,0,1,1,1,1,1};
    private final Consumer<Surface> surfaceReady;
    /**
     * A direct, native-order buffer, because glVertexAttribPointer reads client memory directly;
     * the constructor fills it once.
     */
    private final FloatBuffer quad= ByteBuffer.allocateDirect(QUAD.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    /**
     * Non-null from startSurface until the retire task clears it on the UI thread; while set,
     * startSurface will not start a second renderer.
     */
    private Handler gl;
    private HandlerThread thread;
    private EGLDisplay display=EGL14.EGL_NO_DISPLAY;
    private EGLContext context=EGL14.EGL_NO_CONTEXT;
    private EGLSurface window=EGL14.EGL_NO_SURFACE;
    private int program;
    private int packedProgram;
    private int textureId;
    private SurfaceTexture inputTexture;
    private Surface inputSurface;
    private Surface outputSurface;
    private Runnable firstFramePresentedListener;
    private int width;
    private int height;
    /**
     * Decoded size and pixel ratio are checked against the packed manifest before any packed frame
     * is drawn.
     */
    private volatile int decodedWidth;
    private volatile int decodedHeight;
    private volatile float videoAspect=9f/16f;
    private volatile int chromaColor=0x00ff00;
    private volatile int chromaTolerance=50;
    private volatile boolean chromaEnabled=true;
    private volatile boolean chromaBlack;
    private volatile boolean protectForeground;
    /**
     * The draw step treats 4 as the packed-alpha path; the chroma shader acts only on values 1, 2
     * and 3, and 0 disables recovery.
     */
    private volatile int greenMatteMode;
    /**
     * Used only to size uRecoveryStep; defaults apply until setSourceDimensions accepts a size.
     */
    private volatile int sourceWidth=720;
    private volatile int sourceHeight=1280;
    private volatile float decodedPixelRatio=1f;
    private volatile boolean contain;
    /**
     * Set by release or by a failed teardown; nothing in this class clears it, so the view never
     * renders again afterwards.
     */
    private volatile boolean retired;
    private volatile boolean surfaceAvailable;
    private volatile NativeAvatarMatteProfile.PackedAlpha packedAlpha;
    private volatile boolean packedAlphaRequired;
    /**
     * Bumped by every start and every retire; posted tasks capture the value and do nothing once
     * it has moved on.
     */
    private volatile int surfaceGeneration;
    /**
     * Zero means no swap has succeeded on the current surface yet; onSurfaceTextureUpdated waits
     * for a nonzero value.
     */
    private volatile long firstSuccessfulSwapNanos;
    private volatile SurfaceTexture currentSurfaceTexture;
    private boolean firstFrameReported;
    private final float[] textureMatrix=new float[16];

    NativeChromaVideoView(Context context, Consumer<Surface> surfaceReady){
        super(context);
        this.surfaceReady=surfaceReady;
        // position(0) rewinds after the bulk put so attribute setup reads from the first vertex.
        quad.put(QUAD).position(0);
        // Non-opaque so pixels with alpha below one show the views behind this one.
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    void setFirstFramePresentedListener(Runnable listener){
        firstFramePresentedListener=listener;
    }

    void setVideoAspect(float ratio){
        // A packed manifest's display aspect always wins over the decoder's ratio, and a ratio of
        // zero or less leaves the current aspect unchanged.
        NativeAvatarMatteProfile.PackedAlpha packed=packedAlpha;
        if(packed!=null) videoAspect=packed.displayAspect();
        else if(ratio>0f) videoAspect=ratio;
    }
    void setFit(String name) { contain = "contain".equals(name); }

    void setChromaEnabled(boolean enabled) { chromaEnabled = enabled; }

    void setForegroundProtection(boolean enabled) { protectForeground = enabled; }

    void setGreenMatteRecovery(boolean enabled) { greenMatteMode = enabled ? 1 : 0; }

    void setGreenMatteProfile(String id) { greenMatteMode = NativeAvatarMatteProfile.mode(id); }

    /**
     * Forces the packed path both ways, by marking packed alpha required and setting mode 4, and
     * takes the aspect from the layout's packed format.
     */
    void setTrustedLocalPackedPreview(String layout) {
        NativeAvatarMatteProfile.PackedAlpha packed = NativeAvatarLocalPreview.format(layout);
        packedAlphaRequired = true;
        packedAlpha = packed;
        greenMatteMode = 4;
        videoAspect = packed.displayAspect();
    }

    void setPackedAlphaManifest(JSONObject manifest) {
        // Required may be true while the parsed manifest is null; draw then presents cleared,
        // fully transparent frames instead of keyed video.
        packedAlphaRequired = NativeAvatarMatteProfile.packedAlphaRequested(manifest);
        packedAlpha = NativeAvatarMatteProfile.packedAlpha(manifest);
        if (packedAlpha != null) videoAspect = packedAlpha.displayAspect();
    }

    /**
     * For example 1440x1280 with pixel ratio 1 yields aspect 1.125, unless a packed manifest
     * already fixed the aspect.
     */
    void setDecodedVideoSize(int encodedWidth, int encodedHeight, float pixelRatio) {
        decodedWidth = encodedWidth;
        decodedHeight = encodedHeight;
        decodedPixelRatio = pixelRatio;
        setSourceDimensions(encodedWidth, encodedHeight);
        if(encodedHeight>0) setVideoAspect(encodedWidth*pixelRatio/encodedHeight);
    }

    void setSourceDimensions(int w, int h){
        // Sizes outside 1..8192 on either axis are ignored and the previous dimensions stay in
        // effect.
        if(w>0&&h>0&&w<=8192&&h<=8192){ sourceWidth=w; sourceHeight=h; }
    }

    void setChroma(int color, int tolerance){ setChroma(color,tolerance,false); }
    /**
     * Tolerance is clamped to 0..100, so 150 becomes 100; draw later divides it by 100 and reads
     * only the low 24 bits of color as RRGGBB.
     */
    void setChroma(int color, int tolerance, boolean black){chromaColor=color;chromaTolerance=Math.max(0,Math.min(100,tolerance));chromaBlack=black;}

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h){
        if(retired)return;width=w;height=h;currentSurfaceTexture=surface;
        startSurface(surface);
    }

    private void startSurface(SurfaceTexture surface){
        // Refuses to start after release, while a teardown is in flight, when a renderer already
        // exists, or for a surface the view no longer holds.
        if(retired||retiringSurface||gl!=null||surface!=currentSurfaceTexture)return;
        int generation=++surfaceGeneration;
        surfaceAvailable=true;firstSuccessfulSwapNanos=0L;firstFrameReported=false;
        thread=new HandlerThread("livecanvas-chroma");
        thread.start();gl=new Handler(thread.getLooper());
        // Initialization runs on the new thread, and only if no retire or surface change happened
        // in between.
        gl.post(()->{if(currentSurface(generation,surface))initialize(surface,generation);});
    }

    private boolean currentSurface(int generation,SurfaceTexture surface){
        return !retired&&surfaceAvailable&&generation==surfaceGeneration&&surface==currentSurfaceTexture;
    }

    /**
     * View.post moves the hand-off to the UI thread; the generation check drops it if the surface
     * was retired while it waited.
     */
    private void publishInputSurface(int generation, SurfaceTexture surface, Surface input) {
        post(() -> {
            if (currentSurface(generation, surface)) surfaceReady.accept(input);
        });
    }

    /**
     * Runs on the GL thread from the input texture's frame listener.
     */
    private void drawCurrentFrame(int generation, SurfaceTexture surface) {
        if (currentSurface(generation, surface)) {
            draw();
        }
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int w,int h){if(retired||surface!=currentSurfaceTexture)return;width=w;height=h;}
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface){
        if(surface==currentSurfaceTexture){currentSurfaceTexture=null;retireSurface();}
        // Returning true lets TextureView release the SurfaceTexture itself, which is why
        // retireSurface waits for GL teardown before this returns.
        return true;
    }
    @Override public void onSurfaceTextureUpdated(SurfaceTexture s){
        // Reports the first presented frame once per surface, and only after a swap on that
        // surface succeeded, so cleared frames shown before initialization do not count.
        if(!retired&&surfaceAvailable&&s==currentSurfaceTexture&&!firstFrameReported&&firstSuccessfulSwapNanos>0
                &&System.nanoTime()>=firstSuccessfulSwapNanos){
            firstFrameReported=true;
            Runnable listener=firstFramePresentedListener;
            if(listener!=null)listener.run();
        }
    }

    void release(){
        // The listener is dropped before teardown so no late frame update can report after
        // release.
        if(retired)return;retired=true;firstFramePresentedListener=null;currentSurfaceTexture=null;
        retireSurface();
    }

    private boolean retiringSurface;

    private void retireSurface(){
        // Invalidation happens before the re-entry guard so that even a nested call still makes
        // queued publish and draw tasks stale.
        surfaceAvailable=false;
        surfaceGeneration++;firstSuccessfulSwapNanos=0L;firstFrameReported=false;
        if(retiringSurface)return;
        Handler handler=gl;
        HandlerThread worker=thread;
        if(handler!=null){
            retiringSurface=true;
            CountDownLatch cleaned=new CountDownLatch(1);
            // Drops a pending initialize and queued frame draws so the destroy task runs next on
            // the worker.
            handler.removeCallbacksAndMessages(null);
            handler.post(()->{
                boolean destroyed=false;
                try{destroyGl();destroyed=true;}finally{
                    if(worker!=null)worker.quitSafely();
                    cleaned.countDown();
                    boolean finalDestroyed=destroyed;
                    // State is reset on the UI thread; the gl==handler check skips this if a newer
                    // renderer has already replaced it.
                    post(()->{
                        if(gl==handler){
                            gl=null;thread=null;retiringSurface=false;
                            // A failed GL teardown leaves the view permanently released.
                            if(!finalDestroyed){
                                retired=true;firstFramePresentedListener=null;currentSurfaceTexture=null;
                            }else if(!retired&&currentSurfaceTexture!=null){
                                // If the same view still has a live surface, for example after a
                                // size-driven retire, rendering restarts on a fresh thread.
                                startSurface(currentSurfaceTexture);
                            }
                        }
                    });
                }
            });
            // Blocks the caller for up to two seconds so the EGL window is usually gone before the
            // SurfaceTexture is released; after a timeout it proceeds anyway.
            try{cleaned.await(2,TimeUnit.SECONDS);}
            catch(InterruptedException ignored){Thread.currentThread().interrupt();}
        }else{
            // No renderer is running, so only the thread reference (if any) needs stopping.
            if(worker!=null)worker.quitSafely();
            gl=null;thread=null;
        }
    }

    /**
     * Any failure here logs and frees whatever was created, but gl stays set, so no retry happens
     * until the surface is retired.
     */
    private void initialize(SurfaceTexture surface,int generation){try{
        display=EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if(display==EGL14.EGL_NO_DISPLAY||!EGL14.eglInitialize(display,new int[2],0,new int[2],0))throw new IllegalStateException("EGL display unavailable");
        // Requests an RGBA8888 ES2 config; the 8-bit alpha channel is what lets keyed pixels be
        // transparent in the view.
        int[]attr={EGL14.EGL_RED_SIZE,8,EGL14.EGL_GREEN_SIZE,8,EGL14.EGL_BLUE_SIZE,8,EGL14.EGL_ALPHA_SIZE,8,EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT,EGL14.EGL_NONE};EGLConfig[]cfg=new EGLConfig[1];int[]n=new int[1];
        if(!EGL14.eglChooseConfig(display,attr,0,cfg,0,1,n,0)||n[0]<1)throw new IllegalStateException("EGL alpha surface unavailable");
        context=EGL14.eglCreateContext(display,cfg[0],EGL14.EGL_NO_CONTEXT,new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,2,EGL14.EGL_NONE},0);
        // The output Surface wraps the view's own SurfaceTexture, so each swap presents into the
        // TextureView.
        outputSurface=new Surface(surface);window=EGL14.eglCreateWindowSurface(display,cfg[0],outputSurface,new int[]{EGL14.EGL_NONE},0);
        if(context==EGL14.EGL_NO_CONTEXT||window==EGL14.EGL_NO_SURFACE||!EGL14.eglMakeCurrent(display,window,window,context))throw new IllegalStateException("EGL video surface unavailable");
        program=GLES20.glCreateProgram();GLES20.glAttachShader(program,compile(GLES20.GL_VERTEX_SHADER,VERTEX));GLES20.glAttachShader(program,compile(GLES20.GL_FRAGMENT_SHADER,FRAGMENT));GLES20.glLinkProgram(program);int[]ok=new int[1];GLES20.glGetProgramiv(program,GLES20.GL_LINK_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("Chroma shader link failed");
        int[]tex=new int[1];GLES20.glGenTextures(1,tex,0);textureId=tex[0];GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
        // The frame listener is delivered on the GL handler, so draw runs on the thread where the
        // context is current.
        inputTexture=new SurfaceTexture(textureId);inputTexture.setOnFrameAvailableListener(texture->drawCurrentFrame(generation,surface),gl);
        inputSurface=new Surface(inputTexture);publishInputSurface(generation,surface,inputSurface);
    }catch(Exception e){Log.e("LiveCanvasChroma","Unable to start chroma renderer",e);destroyGl();}}

    private int compile(int type,String source){int shader=GLES20.glCreateShader(type);GLES20.glShaderSource(shader,source);GLES20.glCompileShader(shader);int[]ok=new int[1];GLES20.glGetShaderiv(shader,GLES20.GL_COMPILE_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("Chroma shader compile failed");return shader;}

    private void draw(){if(retired||inputTexture==null||window==EGL14.EGL_NO_SURFACE)return;try{
        // Latches the newest decoded frame into the OES texture; this needs the context current,
        // which holds only on the GL thread.
        inputTexture.updateTexImage();
        // Clamping to 1 keeps the w/h aspect finite before the first size is known.
        inputTexture.getTransformMatrix(textureMatrix);int w=Math.max(1,width),h=Math.max(1,height);
        GLES20.glViewport(0,0,w,h);GLES20.glClearColor(0,0,0,0);GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Packed frames carry color in the left half and the alpha matte in the right half.
        boolean packed=packedAlphaRequired||greenMatteMode==4;NativeAvatarMatteProfile.PackedAlpha manifest=packedAlpha;
        // On a missing or mismatched manifest, the cleared transparent buffer is presented and
        // nothing is drawn.
        if(packed&&(manifest==null||!manifest.matchesDecoder(decodedWidth,decodedHeight,decodedPixelRatio))){EGL14.eglSwapBuffers(display,window);return;}
        // The packed program is built lazily on the first packed frame and then reused until
        // destroyGl.
        if(packed&&packedProgram==0){packedProgram=GLES20.glCreateProgram();GLES20.glAttachShader(packedProgram,compile(GLES20.GL_VERTEX_SHADER,PACKED_VERTEX));GLES20.glAttachShader(packedProgram,compile(GLES20.GL_FRAGMENT_SHADER,PACKED_FRAGMENT));GLES20.glLinkProgram(packedProgram);int[]ok=new int[1];GLES20.glGetProgramiv(packedProgram,GLES20.GL_LINK_STATUS,ok,0);if(ok[0]==0)throw new IllegalStateException("Packed alpha shader link failed");}
        int activeProgram=packed?packedProgram:program;GLES20.glUseProgram(activeProgram);
        // Uniforms the packed shader lacks get location -1, which GL ignores, so one upload list
        // serves both programs. uRecoveryStep is two source pixels in transformed texture units,
        // e.g. 2/720 for a unit matrix and width 720. Color 0x00ff00 uploads as (0,1,0).
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,textureId);GLES20.glUniform1i(GLES20.glGetUniformLocation(activeProgram,"uVideo"),0);GLES20.glUniform1f(GLES20.glGetUniformLocation(activeProgram,"uKeyEnabled"),chromaEnabled?1:0);GLES20.glUniform1f(GLES20.glGetUniformLocation(activeProgram,"uProtectForeground"),protectForeground?1:0);GLES20.glUniform1f(GLES20.glGetUniformLocation(activeProgram,"uMatteRecovery"),greenMatteMode);GLES20.glUniform2f(GLES20.glGetUniformLocation(activeProgram,"uRecoveryStep"),Math.abs(textureMatrix[0])*2f/sourceWidth,Math.abs(textureMatrix[5])*2f/sourceHeight);int color=chromaColor;GLES20.glUniform3f(GLES20.glGetUniformLocation(activeProgram,"uKeyColor"),((color>>>16)&255)/255f,((color>>>8)&255)/255f,(color&255)/255f);GLES20.glUniform1f(GLES20.glGetUniformLocation(activeProgram,"uTolerance"),chromaTolerance/100f);GLES20.glUniform1f(GLES20.glGetUniformLocation(activeProgram,"uKeyBlack"),chromaBlack?1:0);GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(activeProgram,"uTexMatrix"),1,false,textureMatrix,0);float[]transform=packed?NativePackedAlphaGeometry.fit(videoAspect,(float)w/h,contain):NativePresenterFit.transform(videoAspect,(float)w/h,contain);GLES20.glUniform2f(GLES20.glGetUniformLocation(activeProgram,"uCrop"),transform[0],transform[1]);GLES20.glUniform2f(GLES20.glGetUniformLocation(activeProgram,"uScale"),transform[2],transform[3]);if(packed)GLES20.glUniform2f(GLES20.glGetUniformLocation(activeProgram,"uPackedTexel"),1f/manifest.encodedWidth,1f/manifest.encodedHeight);
        // Both attributes read the same buffer with a 16-byte stride: positions from float 0,
        // texture coordinates from float 2.
        int p=GLES20.glGetAttribLocation(activeProgram,"aPosition"),t=GLES20.glGetAttribLocation(activeProgram,"aTexCoord");quad.position(0);GLES20.glVertexAttribPointer(p,2,GLES20.GL_FLOAT,false,16,quad);GLES20.glEnableVertexAttribArray(p);quad.position(2);GLES20.glVertexAttribPointer(t,2,GLES20.GL_FLOAT,false,16,quad);GLES20.glEnableVertexAttribArray(t);GLES20.glEnable(GLES20.GL_BLEND);configureAlphaBlend();GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
        // Only the first successful swap is timestamped, and a failed swap leaves it at zero.
        if(EGL14.eglSwapBuffers(display,window)&&firstSuccessfulSwapNanos==0L)firstSuccessfulSwapNanos=System.nanoTime();
    }catch(Exception e){Log.e("LiveCanvasChroma","Unable to render video frame",e);}}

    // Color blends by source alpha; destination alpha accumulates source-over.
    static void configureAlphaBlend(){
        // Destination alpha becomes src + dst*(1-src), so the window alpha follows source-over
        // composition.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA,GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * GL deletes are valid only with the context still current, so EGL is unbound and destroyed
     * after them. The wrapper Surface is released after its EGL window is gone.
     */
    private void destroyGl(){
        if(inputSurface!=null){inputSurface.release();inputSurface=null;}
        if(inputTexture!=null){inputTexture.release();inputTexture=null;}
        if(program!=0){GLES20.glDeleteProgram(program);program=0;}
        if(packedProgram!=0){GLES20.glDeleteProgram(packedProgram);packedProgram=0;}
        if(textureId!=0){GLES20.glDeleteTextures(1,new int[]{textureId},0);textureId=0;}
        if(display!=EGL14.EGL_NO_DISPLAY){EGL14.eglMakeCurrent(display,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT);if(window!=EGL14.EGL_NO_SURFACE)EGL14.eglDestroySurface(display,window);if(context!=EGL14.EGL_NO_CONTEXT)EGL14.eglDestroyContext(display,context);EGL14.eglTerminate(display);display=EGL14.EGL_NO_DISPLAY;window=EGL14.EGL_NO_SURFACE;context=EGL14.EGL_NO_CONTEXT;}
        if(outputSurface!=null){outputSurface.release();outputSurface=null;}
    }
}
