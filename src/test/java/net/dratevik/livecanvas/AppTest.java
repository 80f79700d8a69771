package net.dratevik.livecanvas;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Shared steps of the app's tests: the stand-in, starting MainActivity, waiting, finding and tapping views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public abstract class AppTest {
    protected standin.StandIn server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIn() {
        server = standin.StandIn.start();
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump(300);
        return activity;
    }

    /** Lets background threads talk to the stand-in while the main looper runs, for about ms milliseconds. */
    protected void pump(long ms) {
        long end = System.nanoTime() + ms * 1_000_000L;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.nanoTime() < end);
    }

    /** Pumps until the condition holds, failing after 10 seconds. */
    protected void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting for " + what);
            pump(50);
        }
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected static List<TextView> texts(View view, String text, List<TextView> found) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), text, found);
        }
        return found;
    }

    protected TextView find(String text) {
        List<TextView> found = texts(root(), text, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    protected boolean shows(String text) {
        return find(text) != null;
    }

    protected TextView waitFor(String text) {
        await("\"" + text + "\"", () -> shows(text));
        return find(text);
    }

    protected void tap(String text) {
        TextView view = waitFor(text);
        assertNotNull(text, view);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        pump(100);
    }
}
