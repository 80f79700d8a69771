/*
 * Launches MainActivity under Robolectric with native graphics after starting the StandIn server,
 * runs it for app.seconds seconds (default 4), then draws the window's decor view into a bitmap
 * and writes it as a PNG to app.screenshot (default target/screenshot.png), printing the path and
 * size.
 */
package net.dratevik.livecanvas;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The README's start command: opens MainActivity against the stand-in, runs it a while, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppSession {
    @Test
    public void run() throws Exception {
        standin.StandIn.start();
        // Long.getLong falls back to 4 when the property is unset or is not a number.
        long seconds = Long.getLong("app.seconds", 4);
        File shot = new File(System.getProperty("app.screenshot", "target/screenshot.png"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        // Each pass sleeps 50 ms of real time so background threads progress, then advances the
        // main looper's clock 50 ms so work they posted runs on the UI.
        while (System.nanoTime() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + shot.getAbsolutePath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
