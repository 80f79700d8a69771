/*
 * Lets a product name arrive later through a Consumer, then saves the product form by calling
 * MainActivity.saveProductForm with the editor, JSON, view and callbacks captured here. The
 * captured values and the accepted string are handed over unchanged.
 */
package net.dratevik.livecanvas;

import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Consumer that takes a String and forwards it as the last argument, after twelve stored values,
 * to MainActivity.saveProductForm.
 */
public final class ProductNameConsumer implements Consumer {
    public final MainActivity activity;
    public final int index;
    public final String name;
    public final String[] names;
    public final NativeProductGalleryEditor editor;
    public final Consumer callback;
    public final JSONObject json;
    public final JSONObject extra;
    public final TextView view;
    public final Consumer onSuccess;
    /**
     * A boxed Boolean, so it can be null as well as true or false; it is forwarded without
     * unboxing, so a null causes no error in this class.
     */
    public final Boolean enabled;
    /**
     * A Supplier, such as a form snapshot source, passed uncalled; any evaluation happens in
     * saveProductForm.
     */
    public final Supplier check;

    public ProductNameConsumer(MainActivity activity, int index, String name, String[] names, NativeProductGalleryEditor editor, Consumer callback, JSONObject json, JSONObject extra, TextView view, Consumer onSuccess, Boolean enabled, Supplier check) {
        this.activity = activity;
        this.index = index;
        this.name = name;
        this.names = names;
        this.editor = editor;
        this.callback = callback;
        this.json = json;
        this.extra = extra;
        this.view = view;
        this.onSuccess = onSuccess;
        this.enabled = enabled;
        this.check = check;
    }

    @Override public void accept(Object value) {
        // A non-String input throws ClassCastException before saveProductForm runs; null is passed
        // through as null.
        MainActivity.saveProductForm(activity, index, name, names, editor, callback, json, extra, view, onSuccess, enabled, check, (String) value);
    }
}
