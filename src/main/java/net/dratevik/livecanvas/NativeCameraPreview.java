/*
 * Shows a live Camera2 preview in a TextureView, with a tappable status overlay on top, and
 * handles the camera permission, lens choice and the preview transform. start checks the
 * permission. openCamera picks a camera and a preview size and opens the device on a background
 * handler thread. onOpened stores the device, and createSession starts a repeating preview
 * request. The first frame after that hides the overlay and calls Listener.ready. A generation
 * counter is bumped by every open and every close, so callbacks from an older open see that they
 * are stale and close what they were given. release must be called to quit the camera thread.
 */
package net.dratevik.livecanvas;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;

final class NativeCameraPreview extends FrameLayout implements TextureView.SurfaceTextureListener {
  /**
   * ready fires once per configured session, on its first frame; failed receives the same message
   * that the overlay shows.
   */
  interface Listener {
    void ready();
    void failed(String message);
  }

  private final Activity host;
  private final TextureView texture;
  private final TextView status;
  private final int permissionCode;
  private HandlerThread cameraThread;
  private Handler cameraHandler;
  /**
   * Written on the camera handler thread in onOpened and read on the UI thread, hence volatile.
   */
  private volatile CameraDevice device;
  private CameraCaptureSession session;
  private Surface output;
  private Size previewSize;
  private Listener listener;
  private String facing;
  private boolean mirrored;
  private volatile boolean enabled;
  private volatile boolean frameReady;
  private volatile boolean sessionConfigured;
  /**
   * Each openCamera captures the incremented value as its token, and closeCamera increments it
   * again, so async callbacks act only while their token still equals this.
   */
  private volatile int generation;
  private int sensorOrientation;
  /**
   * Stops repeated taps from issuing more permission requests until a result arrives or the
   * permission is found granted.
   */
  private boolean permissionRequested;

  NativeCameraPreview(Activity activity, int requestCode, String requestedFacing, Listener receiver) {
    super(activity);
    host = activity;
    permissionCode = requestCode;
    // Any value other than "front", including null, becomes "back"; only the front camera starts
    // mirrored.
    facing = "front".equals(requestedFacing) ? "front" : "back";
    mirrored = "front".equals(facing);
    listener = receiver;
    setBackgroundColor(Color.BLACK);
    texture = new TextureView(activity);
    texture.setSurfaceTextureListener(this);
    // Both children use -1 (MATCH_PARENT), and the status view is added second so it draws over
    // the preview.
    addView(texture, new LayoutParams(-1, -1));
    status = new TextView(activity);
    status.setTextColor(Color.WHITE);
    status.setTextSize(14);
    status.setGravity(Gravity.CENTER);
    status.setBackgroundColor(0x990D2023);
    status.setText("摄像头准备中…");
    // Tapping the overlay retries as user-initiated, which is the only path that can trigger the
    // system permission request.
    status.setOnClickListener(v -> start(true));
    addView(status, new LayoutParams(-1, -1));
  }

  void setListener(Listener receiver) {
    listener = receiver;
  }

  boolean isReady() {
    return frameReady;
  }

  String facing() {
    return facing;
  }

  void setMirror(boolean value) {
    if (mirrored == value) return;
    mirrored = value;
    configureTransform();
  }

  void start() {
    start(false);
  }

  void start(boolean userInitiated) {
    // Set before the permission check so that a later grant or a texture becoming available still
    // leads to opening the camera.
    enabled = true;
    if (host.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      showStatus(userInitiated ? "请允许使用摄像头，才能预览实物画面" : "点击此处开启摄像头预览");
      if (userInitiated && !permissionRequested) {
        permissionRequested = true;
        host.requestPermissions(new String[] { Manifest.permission.CAMERA }, permissionCode);
      }
      return;
    }
    permissionRequested = false;
    // If the texture is not yet available, opening is deferred to onSurfaceTextureAvailable; an
    // already open device makes this a no-op.
    if (texture.isAvailable() && device == null) openCamera();
  }

  void onPermissionResult(int code, int[] results) {
    // Results for other request codes are ignored, and an empty results array counts as a denial.
    if (code != permissionCode) return;
    permissionRequested = false;
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      start();
    } else {
      fail("未获得摄像头权限，请在系统设置中允许后重试");
    }
  }

  boolean setFacing(String value) {
    String requested = "front".equals(value) ? "front" : "back";
    // Returns false only when no camera with the requested lens exists; a successful switch resets
    // mirroring to the front-camera default and reopens only if enabled.
    if (requested.equals(facing)) return true;
    if (!hasFacing(requested)) {
      showStatus("这台设备没有" + ("front".equals(requested) ? "前置" : "后置") + "摄像头");
      return false;
    }
    facing = requested;
    mirrored = "front".equals(requested);
    closeCamera();
    if (enabled && texture.isAvailable()) openCamera();
    return true;
  }

  boolean flip() {
    return setFacing("front".equals(facing) ? "back" : "front");
  }

  void stop() {
    enabled = false;
    closeCamera();
  }

  void release() {
    stop();
    if (cameraThread != null) {
      cameraThread.quitSafely();
      cameraThread = null;
      cameraHandler = null;
    }
    listener = null;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    if (enabled) start();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    configureTransform();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // The camera must stop writing before the surface goes away; returning true lets the
    // TextureView release the SurfaceTexture itself.
    closeCamera();
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    // Called on the UI thread for every frame; the guards let it act only on the first frame after
    // the session is configured, and closeCamera resetting frameReady re-arms it.
    if (!enabled || device == null || !sessionConfigured || frameReady) return;
    frameReady = true;
    status.setVisibility(GONE);
    Listener receiver = listener;
    if (receiver != null) receiver.ready();
  }

  private boolean hasFacing(String value) {
    try {
      CameraManager manager = (CameraManager) host.getSystemService(Context.CAMERA_SERVICE);
      int target = "front".equals(value)
          ? CameraCharacteristics.LENS_FACING_FRONT
          : CameraCharacteristics.LENS_FACING_BACK;
      for (String id : manager.getCameraIdList()) {
        Integer lens = manager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.LENS_FACING);
        if (lens != null && lens == target) return true;
      }
    } catch (CameraAccessException | RuntimeException ignored) {
      return false;
    }
    return false;
  }

  private void openCamera() {
    if (!enabled || device != null || !texture.isAvailable()) return;
    if (host.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // start(false) only shows the tap prompt; it does not request the permission.
      start(false);
      return;
    }
    // Incrementing here invalidates callbacks from any earlier open that is still pending.
    final int token = ++generation;
    frameReady = false;
    showStatus("正在打开" + ("front".equals(facing) ? "前置" : "后置") + "摄像头…");
    try {
      CameraManager manager = (CameraManager) host.getSystemService(Context.CAMERA_SERVICE);
      int wanted = "front".equals(facing)
          ? CameraCharacteristics.LENS_FACING_FRONT
          : CameraCharacteristics.LENS_FACING_BACK;
      String cameraId = null;
      CameraCharacteristics best = null;
      for (String id : manager.getCameraIdList()) {
        CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
        Integer lens = characteristics.get(CameraCharacteristics.LENS_FACING);
        // The first listed camera is kept as a fallback when no lens matches. For example, with
        // ids "0" (back) and "1" (front) and front wanted, "0" is taken first, then replaced by
        // "1", and the loop stops.
        if (cameraId == null) {
          cameraId = id;
          best = characteristics;
        }
        if (lens != null && lens == wanted) {
          cameraId = id;
          best = characteristics;
          break;
        }
      }
      if (cameraId == null || best == null) {
        fail("这台设备没有可用摄像头");
        return;
      }
      StreamConfigurationMap streamMap =
          best.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (streamMap == null || streamMap.getOutputSizes(SurfaceTexture.class) == null) {
        fail("设备无法提供摄像头预览");
        return;
      }
      previewSize = chooseSize(streamMap.getOutputSizes(SurfaceTexture.class));
      Integer orientation = best.get(CameraCharacteristics.SENSOR_ORIENTATION);
      // A missing sensor orientation is assumed to be 90 degrees.
      sensorOrientation = orientation == null ? 90 : orientation;
      SurfaceTexture surface = texture.getSurfaceTexture();
      // Returns with the opening status still shown and no failure reported.
      if (surface == null) return;
      // Sets the buffer to the chosen preview size before the Surface is created in createSession,
      // so the camera output is sized to it.
      surface.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
      configureTransform();
      // The thread is quit in release, so an open after release starts a new one.
      if (cameraThread == null) {
        cameraThread = new HandlerThread("CanvasCamera");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
      }
      // The callbacks run on the camera thread, which is why every fail call from them is posted
      // to the UI thread.
      manager.openCamera(cameraId, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice opened) {
          // Locks the same monitor as closeCamera, so a close cannot interleave between the
          // staleness check and storing the device.
          synchronized (NativeCameraPreview.this) {
            if (!enabled || token != generation || !texture.isAvailable()) {
              opened.close();
              return;
            }
            device = opened;
          }
          createSession(token);
        }

        @Override
        public void onDisconnected(CameraDevice disconnected) {
          disconnected.close();
          // Only the current generation reports the loss; stale devices are just closed.
          if (token == generation) host.runOnUiThread(() -> fail("摄像头连接已断开"));
        }

        @Override
        public void onError(CameraDevice errored, int error) {
          errored.close();
          if (token == generation) host.runOnUiThread(() -> fail("摄像头无法打开（" + error + "）"));
        }
      }, cameraHandler);
    } catch (Exception failure) {
      // This also catches the exceptions thrown by getCameraIdList, openCamera and chooseSize.
      fail("摄像头启动失败，请检查权限或关闭占用相机的应用");
    }
  }

  /**
   * Runs on the camera thread right after onOpened; the Surface created here is released by
   * closeCamera.
   */
  private void createSession(final int token) {
    try {
      final SurfaceTexture surface = texture.getSurfaceTexture();
      if (surface == null || device == null) return;
      output = new Surface(surface);
      final CameraDevice opened = device;
      opened.createCaptureSession(Collections.singletonList(output), new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
          // A session that completes after a stop or a reopen is closed rather than kept.
          if (!enabled || token != generation) {
            configured.close();
            return;
          }
          session = configured;
          try {
            CaptureRequest.Builder request = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(output);
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // No capture callback is passed; frame arrival is observed through
            // onSurfaceTextureUpdated instead.
            configured.setRepeatingRequest(request.build(), null, cameraHandler);
            // Set only once the repeating request has been accepted, so ready cannot fire before
            // preview frames are requested.
            sessionConfigured = true;
          } catch (Exception failure) {
            host.runOnUiThread(() -> fail("摄像头预览启动失败"));
          }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession configured) {
          host.runOnUiThread(() -> fail("设备无法配置摄像头预览"));
        }
      }, cameraHandler);
    } catch (Exception failure) {
      host.runOnUiThread(() -> fail("摄像头预览启动失败"));
    }
  }

  /**
   * Scores each size by its pixel-count distance from 1280×720 plus 1000 times its cross-product
   * deviation from 16:9, and keeps the lowest. 1280×720 scores 0; 1920×1080 scores 1152000;
   * 1280×960 scores 307200 + 3840000 = 4147200. On a tie the earlier size is kept, and an empty
   * array throws.
   */
  private static Size chooseSize(Size[] sizes) {
    Size best = sizes[0];
    long bestScore = Long.MAX_VALUE;
    for (Size candidate : sizes) {
      long area = (long) candidate.getWidth() * candidate.getHeight();
      long pixelScore = Math.abs(area - 1280L * 720L);
      long ratioScore = Math.abs(candidate.getWidth() * 9L - candidate.getHeight() * 16L) * 1000L;
      long score = pixelScore + ratioScore;
      if (score < bestScore) {
        bestScore = score;
        best = candidate;
      }
    }
    return best;
  }

  private void configureTransform() {
    // This is a no-op until a preview size has been chosen and the view has been laid out; size
    // changes and openCamera call it again.
    if (previewSize == null || texture.getWidth() == 0 || texture.getHeight() == 0) return;
    float width = texture.getWidth();
    float height = texture.getHeight();
    int rotation = host.getWindowManager().getDefaultDisplay().getRotation();
    // Maps the display rotation constants 0–3 to degrees.
    int deviceRotation = rotation == 1 ? 90 : rotation == 2 ? 180 : rotation == 3 ? 270 : 0;
    CameraPreviewTransform transform = CameraPreviewTransform.calculate(
        (int) width, (int) height,
        previewSize.getWidth(), previewSize.getHeight(),
        sensorOrientation, "front".equals(facing), deviceRotation);
    Matrix matrix = new Matrix();
    // The order is scale, then rotate, then an optional horizontal flip, all about the view
    // centre, so mirroring applies in screen space after rotation.
    matrix.setScale(transform.scaleX, transform.scaleY, width / 2f, height / 2f);
    matrix.postRotate(transform.displayRotation, width / 2f, height / 2f);
    if (mirrored) matrix.postScale(-1f, 1f, width / 2f, height / 2f);
    texture.setTransform(matrix);
  }

  private void showStatus(String message) {
    status.setText(message);
    status.setVisibility(VISIBLE);
  }

  private void fail(String message) {
    // The camera is closed first, which also bumps the generation so pending callbacks from this
    // open are ignored.
    closeCamera();
    showStatus(message);
    Listener receiver = listener;
    if (receiver != null) receiver.failed(message);
  }

  private synchronized void closeCamera() {
    // Runs before any resource is released, so callbacks already in flight see a changed
    // generation; the session is closed before the device, and the Surface last.
    generation++;
    frameReady = false;
    sessionConfigured = false;
    if (session != null) {
      session.close();
      session = null;
    }
    if (device != null) {
      device.close();
      device = null;
    }
    if (output != null) {
      output.release();
      output = null;
    }
  }
}
