/*
 * Defers a call to MainActivity.showLaunchStep until run is called, bundling the twelve values it
 * needs into one Runnable that can be posted or stored. Each run repeats the same call with the
 * same references, so any change between runs comes only from the arrays or objects those
 * references point to.
 */
package net.dratevik.livecanvas;

import android.widget.TextView;

import org.json.JSONObject;

/**
 * Runnable that hands its twelve stored values to
 * MainActivity.showLaunchStep. The arrays are stored as given, so later
 * changes to their elements are what the target sees.
 */
public final class BannerRunnable implements Runnable {
    /**
     * The target is static, so the activity is carried explicitly as the first argument.
     */
    public final MainActivity activity;
    public final String name;
    public final int index;
    public final JSONObject[] objects;
    public final boolean[] flags;
    public final boolean[] otherFlags;
    public final TextView view;
    public final Runnable action;
    public final boolean[] hiddenFlags;
    public final String label;
    public final String[] labels;
    public final String[] hints;

    public BannerRunnable(MainActivity activity, String name, int index, JSONObject[] objects, boolean[] flags, boolean[] otherFlags, TextView view, Runnable action, boolean[] hiddenFlags, String label, String[] labels, String[] hints) {
        this.activity = activity;
        this.name = name;
        this.index = index;
        this.objects = objects;
        this.flags = flags;
        this.otherFlags = otherFlags;
        this.view = view;
        this.action = action;
        this.hiddenFlags = hiddenFlags;
        this.label = label;
        this.labels = labels;
        this.hints = hints;
    }

    @Override public void run() {
        // Several parameters share a type (three boolean arrays, two String arrays), so swapping
        // two of them here would still compile; keep this order matched to showLaunchStep's
        // parameter list.
        MainActivity.showLaunchStep(activity, name, index, objects, flags, otherFlags, view, action, hiddenFlags, label, labels, hints);
    }
}
