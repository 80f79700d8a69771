/*
 * Hosts a NativeLiveCanvas as the whole content view and forwards lifecycle, back, permission and
 * activity-result callbacks to it. The canvas receives finish as its way to close the activity. On
 * API 33 and later, back arrives through OnBackInvokedDispatcher; earlier versions use
 * onBackPressed.
 */
package net.dratevik.livecanvas;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedDispatcher;

public class NativeOutputActivity extends Activity {
  private NativeLiveCanvas canvas;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    canvas = new NativeLiveCanvas(this, getIntent(), this::finish);
    setContentView(canvas.view());
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
            if (canvas != null) canvas.onBack();
          });
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (canvas != null) canvas.start();
  }

  @Override
  protected void onStop() {
    // The canvas is stopped before the superclass call, the reverse of onStart's order; onDestroy
    // follows the same pattern.
    if (canvas != null) canvas.stop();
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    if (canvas != null) canvas.destroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // With a canvas present, back is always delegated, so the activity closes only if the canvas
    // calls finish.
    if (canvas != null) canvas.onBack();
    else super.onBackPressed();
  }

  @Override
  public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (canvas != null) canvas.onRequestPermissionsResult(request, permissions, results);
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (canvas != null) canvas.onActivityResult(request, result, data);
  }
}
