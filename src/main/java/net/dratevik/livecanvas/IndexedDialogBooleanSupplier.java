/*
 * Exposes MainActivity.productPickerCurrent as a BooleanSupplier over a dialog and two index
 * arrays, asked again on every call.
 */
package net.dratevik.livecanvas;

import android.app.AlertDialog;

import java.util.function.BooleanSupplier;

/**
 * BooleanSupplier that returns the result of MainActivity.productPickerCurrent
 * for the stored index, dialog, arrays and count.
 */
public final class IndexedDialogBooleanSupplier implements BooleanSupplier {
    public final MainActivity activity;
    public final int index;
    public final AlertDialog dialog;
    public final int[] indexes;
    public final int[] counts;
    /**
     * A primitive fixed at construction, unlike the indexes and counts arrays, whose later element
     * changes the target does see.
     */
    public final int count;

    public IndexedDialogBooleanSupplier(MainActivity activity, int index, AlertDialog dialog, int[] indexes, int[] counts, int count) {
        this.activity = activity;
        this.index = index;
        this.dialog = dialog;
        this.indexes = indexes;
        this.counts = counts;
        this.count = count;
    }

    @Override public boolean getAsBoolean() {
        // Evaluated afresh on each call; nothing is cached between calls.
        return MainActivity.productPickerCurrent(activity, index, dialog, indexes, counts, count);
    }
}
