/*
 * Adapts MainActivity.campaignRequest to a Function, so the form's fields, spinner, switch and
 * draft request are captured once, and each apply supplies only the varying String and returns the
 * target's result.
 */
package net.dratevik.livecanvas;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Function from String to the target's result. The input goes last, after eleven stored values, to
 * MainActivity.campaignRequest.
 */
public final class StringFunction implements Function {
    public final MainActivity activity;
    public final EditText nameField;
    public final Spinner spinner;
    public final Switch toggle;
    public final JSONObject json;
    public final EditText priceField;
    public final JSONObject[] objects;
    public final String name;
    public final String[] names;
    /**
     * DraftRequest is forwarded unchanged; this class never reads it.
     */
    public final DraftRequest request;
    public final String[] hints;

    public StringFunction(MainActivity activity, EditText nameField, Spinner spinner, Switch toggle, JSONObject json, EditText priceField, JSONObject[] objects, String name, String[] names, DraftRequest request, String[] hints) {
        this.activity = activity;
        this.nameField = nameField;
        this.spinner = spinner;
        this.toggle = toggle;
        this.json = json;
        this.priceField = priceField;
        this.objects = objects;
        this.name = name;
        this.names = names;
        this.request = request;
        this.hints = hints;
    }

    @Override public Object apply(Object value) {
        // The raw Function type lets any object in, so a non-String input fails here with
        // ClassCastException, while null passes the cast. The return value is passed back as
        // Object without a cast or check.
        return MainActivity.campaignRequest(activity, nameField, spinner, toggle, json, priceField, objects, name, names, request, hints, (String) value);
    }
}
