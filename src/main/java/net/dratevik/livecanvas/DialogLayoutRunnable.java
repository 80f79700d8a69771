/*
 * Captures the dialog, layout, editor and JSON state needed by MainActivity.fillVoicePanel and
 * runs that call when run is invoked. The two boolean arrays and the JSON arrays are the only
 * arguments whose contents can change between constructing this object and running it.
 */
package net.dratevik.livecanvas;

import android.app.Dialog;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable that forwards thirteen values to MainActivity.fillVoicePanel.
 * These include a JSONObject[] and a JSONArray[] held by reference, so element changes are shared
 * with other holders of the same arrays.
 */
public final class DialogLayoutRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean[] flags;
    public final int index;
    public final String title;
    public final LinearLayout layout;
    /**
     * Typed as Object and handed on uncast, so whatever type was given reaches fillVoicePanel
     * unchanged.
     */
    public final Object value;
    public final Dialog dialog;
    public final JSONObject[] objects;
    public final JSONArray[] arrays;
    public final JSONObject json;
    public final NativeSceneEditor editor;
    public final boolean[] extraFlags;
    public final JSONObject extra;

    public DialogLayoutRunnable(MainActivity activity, boolean[] flags, int index, String title, LinearLayout layout, Object value, Dialog dialog, JSONObject[] objects, JSONArray[] arrays, JSONObject json, NativeSceneEditor editor, boolean[] extraFlags, JSONObject extra) {
        this.activity = activity;
        this.flags = flags;
        this.index = index;
        this.title = title;
        this.layout = layout;
        this.value = value;
        this.dialog = dialog;
        this.objects = objects;
        this.arrays = arrays;
        this.json = json;
        this.editor = editor;
        this.extraFlags = extraFlags;
        this.extra = extra;
    }

    @Override public void run() {
        // Two boolean arrays and two plain JSONObjects (json and extra) appear among the
        // parameters, so swapped arguments of the same type would still compile; keep the order
        // aligned with fillVoicePanel.
        MainActivity.fillVoicePanel(activity, flags, index, title, layout, value, dialog, objects, arrays, json, editor, extraFlags, extra);
    }
}
