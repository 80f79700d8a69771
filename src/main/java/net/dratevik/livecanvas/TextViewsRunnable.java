/*
 * Gathers the tab views, index arrays, labels and a check needed by
 * MainActivity.refreshProductPickerTabs and makes that call on each run. The int and boolean
 * arrays are the parts whose contents other holders can change between runs.
 */
package net.dratevik.livecanvas;

import android.widget.TextView;

import java.util.function.BooleanSupplier;

/**
 * Runnable that passes two int arrays, shared flags, two TextViews, strings and a BooleanSupplier
 * to MainActivity.refreshProductPickerTabs.
 */
public final class TextViewsRunnable implements Runnable {
    public final MainActivity activity;
    public final int[] indexes;
    public final int[] counts;
    public final String[] names;
    public final boolean[] flags;
    public final TextView firstView;
    public final TextView secondView;
    public final String message;
    public final String[] labels;
    public final String[] hints;
    /**
     * Stored unevaluated; any call to getAsBoolean happens inside refreshProductPickerTabs.
     */
    public final BooleanSupplier check;
    public final boolean[] extraFlags;

    public TextViewsRunnable(MainActivity activity, int[] indexes, int[] counts, String[] names, boolean[] flags, TextView firstView, TextView secondView, String message, String[] labels, String[] hints, BooleanSupplier check, boolean[] extraFlags) {
        this.activity = activity;
        this.indexes = indexes;
        this.counts = counts;
        this.names = names;
        this.flags = flags;
        this.firstView = firstView;
        this.secondView = secondView;
        this.message = message;
        this.labels = labels;
        this.hints = hints;
        this.check = check;
        this.extraFlags = extraFlags;
    }

    @Override public void run() {
        // This list pairs two int arrays, two boolean arrays, two TextViews and three String
        // arrays, so mixing up same-typed neighbours compiles without complaint; keep it aligned
        // with refreshProductPickerTabs.
        MainActivity.refreshProductPickerTabs(activity, indexes, counts, names, flags, firstView, secondView, message, labels, hints, check, extraFlags);
    }
}
