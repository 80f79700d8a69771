/*
 * Wraps a call to MainActivity.roomCurrent as a BooleanSupplier, so code that only knows the
 * BooleanSupplier interface can ask the question later with the dialog, editor and JSON captured
 * here.
 */
package net.dratevik.livecanvas;

import android.app.AlertDialog;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * BooleanSupplier that answers each getAsBoolean call by passing its seven stored values to
 * MainActivity.roomCurrent.
 */
public final class DialogBooleanSupplier implements BooleanSupplier {
    public final MainActivity activity;
    public final int index;
    public final String key;
    public final NativeSceneEditor editor;
    public final AlertDialog dialog;
    public final String name;
    public final JSONObject json;

    public DialogBooleanSupplier(MainActivity activity, int index, String key, NativeSceneEditor editor, AlertDialog dialog, String name, JSONObject json) {
        this.activity = activity;
        this.index = index;
        this.key = key;
        this.editor = editor;
        this.dialog = dialog;
        this.name = name;
        this.json = json;
    }

    @Override public boolean getAsBoolean() {
        // The result is not cached; every call runs roomCurrent again and reflects the state at
        // that moment.
        return MainActivity.roomCurrent(activity, index, key, editor, dialog, name, json);
    }
}
