/*
 * Builds a product snapshot on demand by passing the form's text fields, editor and JSON to
 * MainActivity.productFormSnapshot, making the form's current contents available to any code that
 * accepts a Supplier.
 */
package net.dratevik.livecanvas;

import android.widget.EditText;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supplier that holds no MainActivity reference. get passes the stored JSON, three text fields,
 * labels, editor, product and array to the static MainActivity.productFormSnapshot.
 */
public final class ProductFormSupplier implements Supplier {
    public final JSONObject json;
    /**
     * The views are stored rather than their text, so the target receives whatever the fields hold
     * at the moment get runs, not at construction.
     */
    public final EditText nameField;
    public final EditText priceField;
    public final EditText detailField;
    public final String[] labels;
    public final NativeProductGalleryEditor editor;
    public final JSONObject product;
    public final JSONArray array;

    public ProductFormSupplier(JSONObject json, EditText nameField, EditText priceField, EditText detailField, String[] labels, NativeProductGalleryEditor editor, JSONObject product, JSONArray array) {
        this.json = json;
        this.nameField = nameField;
        this.priceField = priceField;
        this.detailField = detailField;
        this.labels = labels;
        this.editor = editor;
        this.product = product;
        this.array = array;
    }

    @Override public Object get() {
        // Declared with the raw Supplier type, so the result comes back as Object and callers must
        // cast it to whatever productFormSnapshot returns.
        return MainActivity.productFormSnapshot(json, nameField, priceField, detailField, labels, editor, product, array);
    }
}
