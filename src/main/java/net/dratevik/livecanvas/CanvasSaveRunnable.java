/*
 * Packages the state of a canvas save into a Runnable, then calls the static
 * MainActivity.saveCanvas with it when run. The editors, session, banners, JSON objects and the
 * action and flag arrays travel together, so the save can start later, for example after being
 * posted to a handler. Running it more than once repeats the call with the same references.
 */
package net.dratevik.livecanvas;

import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Runnable that holds eighteen values and hands them all to
 * MainActivity.saveCanvas when run. Arrays are stored as passed, not
 * copied, so writes made through them are shared with anyone else holding the same arrays.
 */
public final class CanvasSaveRunnable implements Runnable {
    public final MainActivity activity;
    public final NativeSceneEditor[] editors;
    public final int index;
    public final boolean[] flags;
    public final NativeCanvasSaveSession session;
    public final String[] names;
    public final JSONObject draft;
    public final JSONObject config;
    public final Runnable[] stopActions;
    public final Runnable[] cancelActions;
    public final Consumer callback;
    public final String title;
    public final String[] labels;
    public final JSONObject payload;
    public final boolean[] doneFlags;
    public final NativeCanvasSaveBanner[] banners;
    public final TextView statusView;
    public final Runnable[] finishActions;

    /**
     * No argument is checked or copied; a null is stored as is and only matters when saveCanvas
     * uses it.
     */
    public CanvasSaveRunnable(MainActivity activity, NativeSceneEditor[] editors, int index, boolean[] flags, NativeCanvasSaveSession session, String[] names, JSONObject draft, JSONObject config, Runnable[] stopActions, Runnable[] cancelActions, Consumer callback, String title, String[] labels, JSONObject payload, boolean[] doneFlags, NativeCanvasSaveBanner[] banners, TextView statusView, Runnable[] finishActions) {
        this.activity = activity;
        this.editors = editors;
        this.index = index;
        this.flags = flags;
        this.session = session;
        this.names = names;
        this.draft = draft;
        this.config = config;
        this.stopActions = stopActions;
        this.cancelActions = cancelActions;
        this.callback = callback;
        this.title = title;
        this.labels = labels;
        this.payload = payload;
        this.doneFlags = doneFlags;
        this.banners = banners;
        this.statusView = statusView;
        this.finishActions = finishActions;
    }

    @Override public void run() {
        // The argument order must match saveCanvas exactly. Three Runnable arrays, two boolean
        // arrays and three JSONObjects sit among these parameters, so an accidental swap between
        // same-typed arguments compiles without error and changes behaviour silently.
        MainActivity.saveCanvas(activity, editors, index, flags, session, names, draft, config, stopActions, cancelActions, callback, title, labels, payload, doneFlags, banners, statusView, finishActions);
    }
}
