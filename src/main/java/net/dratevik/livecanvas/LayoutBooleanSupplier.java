/*
 * Turns MainActivity.voiceSheetCurrent into a BooleanSupplier, bundling the editor, layout and
 * dialog it inspects so the check can be repeated later without rebuilding that context.
 */
package net.dratevik.livecanvas;

import android.app.Dialog;
import android.widget.LinearLayout;

import java.util.function.BooleanSupplier;

/**
 * BooleanSupplier whose result comes from MainActivity.voiceSheetCurrent,
 * called with these eight stored values on every call.
 */
public final class LayoutBooleanSupplier implements BooleanSupplier {
    public final MainActivity activity;
    public final int index;
    public final String name;
    public final String label;
    public final NativeSceneEditor editor;
    public final LinearLayout layout;
    /**
     * Stored as Object and passed without a cast.
     */
    public final Object value;
    public final Dialog dialog;

    public LayoutBooleanSupplier(MainActivity activity, int index, String name, String label, NativeSceneEditor editor, LinearLayout layout, Object value, Dialog dialog) {
        this.activity = activity;
        this.index = index;
        this.name = name;
        this.label = label;
        this.editor = editor;
        this.layout = layout;
        this.value = value;
        this.dialog = dialog;
    }

    @Override public boolean getAsBoolean() {
        // name and label are both Strings and come one after the other; swapping them compiles but
        // changes the call. The result is recomputed on every call.
        return MainActivity.voiceSheetCurrent(activity, index, name, label, editor, layout, value, dialog);
    }
}
