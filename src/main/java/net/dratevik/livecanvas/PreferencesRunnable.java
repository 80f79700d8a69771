/*
 * Holds everything MainActivity.saveInteractionSettings needs, including a check to consult and
 * two Consumer callbacks, and makes that call each time run is invoked. Evaluating the check and
 * choosing which callback runs both happen inside the target, not here.
 */
package net.dratevik.livecanvas;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Runnable that passes its fourteen stored values, including a BooleanSupplier and two Consumers,
 * to MainActivity.saveInteractionSettings on each run.
 */
public final class PreferencesRunnable implements Runnable {
    public final MainActivity activity;
    public final String title;
    /**
     * Stored unevaluated; this class never calls getAsBoolean itself.
     */
    public final BooleanSupplier check;
    /**
     * onSuccess and onFailure are both raw Consumers, so the compiler cannot tell them apart if
     * they are swapped in the constructor.
     */
    public final Consumer onSuccess;
    public final String message;
    public final JSONObject json;
    public final String label;
    public final String[] names;
    public final boolean[] flags;
    public final Consumer onFailure;
    public final AlertDialog dialog;
    public final JSONObject extra;
    public final SharedPreferences preferences;
    public final String key;

    public PreferencesRunnable(MainActivity activity, String title, BooleanSupplier check, Consumer onSuccess, String message, JSONObject json, String label, String[] names, boolean[] flags, Consumer onFailure, AlertDialog dialog, JSONObject extra, SharedPreferences preferences, String key) {
        this.activity = activity;
        this.title = title;
        this.check = check;
        this.onSuccess = onSuccess;
        this.message = message;
        this.json = json;
        this.label = label;
        this.names = names;
        this.flags = flags;
        this.onFailure = onFailure;
        this.dialog = dialog;
        this.extra = extra;
        this.preferences = preferences;
        this.key = key;
    }

    @Override public void run() {
        // Four String parameters (title, message, label, key) and two JSONObjects are spread
        // through this list, so order mistakes between them compile silently; keep it matched to
        // saveInteractionSettings.
        MainActivity.saveInteractionSettings(activity, title, check, onSuccess, message, json, label, names, flags, onFailure, dialog, extra, preferences, key);
    }
}
