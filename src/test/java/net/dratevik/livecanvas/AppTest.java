package net.dratevik.livecanvas;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
    /** The campaign a test made and opened. */
    protected org.json.JSONObject campaign;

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

    protected static <T extends View> List<T> collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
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

    /** A text in the latest showing dialog, else in the activity. */
    protected TextView find(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        List<TextView> found = dialog != null && dialog.isShowing()
                ? texts(dialog.getWindow().getDecorView(), text, new ArrayList<>()) : new ArrayList<>();
        if (found.isEmpty()) texts(root(), text, found);
        for (TextView view : found) if (view.getText().toString().trim().equals(text)) return view;
        return found.isEmpty() ? null : found.get(0);
    }

    /** Types into the shown field with this hint. */
    protected void type(String hint, String value) {
        await("field " + hint, () -> field(root(), hint) != null);
        field(root(), hint).setText(value);
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && view.isShown() && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Signs up a new e-mail account through the login page; the app is then signed in. */
    protected void signIn() {
        signUp("host" + System.nanoTime() + "@example.com");
    }

    /** Signs in, creates a campaign and opens its canvas room. */
    protected void openRoom() throws Exception {
        launch();
        signIn();
        campaign = call("POST", "/api/live/campaigns", new org.json.JSONObject().put("workspaceId", activity.workspaceId).put("name", "春季新品"));
        activity.openCampaign(campaign);
        await("editor", () -> activity.editor != null);
    }

    /** A request through the app's own client, waited for; fails on an error reply. */
    protected org.json.JSONObject call(String method, String path, org.json.JSONObject body) {
        Object[] reply = new Object[2];
        activity.api.request(method, path, body, (data, failure) -> {
            reply[0] = data;
            reply[1] = failure == null ? "" : failure;
        });
        await(method + " " + path, () -> reply[1] != null);
        if (reply[1] instanceof Exception) throw new AssertionError(((Exception) reply[1]).getMessage());
        return (org.json.JSONObject) reply[0];
    }

    protected boolean shows(String text) {
        return find(text) != null;
    }

    protected TextView waitFor(String text) {
        await("\"" + text + "\"", () -> shows(text));
        return find(text);
    }

    /** Taps the button with this label in the row of that name. */
    protected void tapInRow(String name, String label) {
        View row = waitFor(name);
        while (!(row instanceof ViewGroup) || texts(row, label, new ArrayList<>()).isEmpty()) row = (View) row.getParent();
        texts(row, label, new ArrayList<>()).get(0).performClick();
        pump(100);
    }

    protected void tap(String text) {
        await("\"" + text + "\" enabled", () -> shows(text) && find(text).isEnabled());
        TextView view = find(text);
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        pump(100);
    }

    /** Taps the view with this content description, in the activity or else in the latest dialog. */
    protected void tapDescribed(String description) {
        ArrayList<View> found = new ArrayList<>();
        await(description, () -> {
            root().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (found.isEmpty()) org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, description,
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !found.isEmpty();
        });
        found.get(0).performClick();
        pump(100);
    }

    /** From the guest home: registers an e-mail account through the login page and waits for the signed-in home. */
    protected void signUp(String email) {
        tap("登录");
        tap("其他登录方式");
        tap("没有账号？注册邮箱账号");
        type("请输入昵称", "小店");
        type("请输入邮箱", email);
        type("至少 8 位密码", "password123");
        tap("注册并登录");
        waitFor("准备一场新直播");
    }
}
