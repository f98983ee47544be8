/*
 * Shared replay logic for events and their diffs. applyValue routes one key to an id check, a
 * props merge or a plain write, and applyDiff feeds every key of a diff through it. Subclasses
 * supply only the storage, through putValue and putProps.
 */
package net.belnetec.androidsdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventDiffApplyable {

    protected abstract void putValue(String key, Object value) throws  JSONException;
    protected abstract JSONObject putProps(JSONObject props) throws JSONException;

    public abstract String id();

    public void applyDiff(EventDiff diff) {
        if (diff != null) {
            diff.iterate(new KeyValueIterationHandler() {
                public void iteration(String key, Object value) {
                    applyValue(key, value);
                }
            });
        }
    }

    public void applyValue(String key, Object value) {
        try {
            if (key.equals(EventFields.Id)) {
                if (id().equals(value) == false) {
                    throw new AssertionError("Mismatch event id: " + id() + " != " + value);
                }

            } else if (key.equals(EventFields.Props)) {
                // Requires exactly JSONObject; a null value throws NullPointerException here
                // instead.
                if (value.getClass() != JSONObject.class) {
                    throw new AssertionError("Field 'data' is not a json dictionary!");
                }
                // append new fields (if any)
                putProps((JSONObject)value);

            } else {
                putValue(key, value);
            }
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }
}
