/*
 * Adapts MainActivity.templateUseChosen to a Consumer, so a chosen JSONObject can be delivered
 * through a callback together with the context stored here.
 */
package net.dratevik.livecanvas;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Consumer that adds the accepted value after five stored values and calls
 * MainActivity.templateUseChosen.
 */
public final class JsonConsumer implements Consumer {
    public final MainActivity activity;
    public final JSONObject json;
    public final String name;
    public final int index;
    public final Runnable action;
    public final Consumer callback;

    public JsonConsumer(MainActivity activity, JSONObject json, String name, int index, Runnable action, Consumer callback) {
        this.activity = activity;
        this.json = json;
        this.name = name;
        this.index = index;
        this.action = action;
        this.callback = callback;
    }

    @Override public void accept(Object value) {
        // The raw Consumer type means the compiler does not check the input. A non-JSONObject
        // value throws ClassCastException before templateUseChosen runs, while null passes the
        // cast and reaches it as null.
        MainActivity.templateUseChosen(activity, json, name, index, action, callback, (JSONObject) value);
    }
}
