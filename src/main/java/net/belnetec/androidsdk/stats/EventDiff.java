/*
 * Sparse record of changes to one event, keyed by that event's id. Its JSON holds the id plus only
 * the changed values and props. Event.addProps and prolongDurationTill create or extend one.
 * applyDiff in the shared base replays it onto an event by walking its keys.
 */
package net.belnetec.androidsdk.stats;

import java.util.Iterator;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDiff extends EventDiffApplyable {

    private String _id;
    private JSONObject _json;

    /**
     * Read event diff from json.
     * @param json - event diff serialized to json.
     * @return event diff details.
     **/
    public static EventDiff createFromJson(JSONObject json) {
        // Returns null, after logging, when the JSON has no string id; a null argument instead
        // throws AssertionError.
        EventDiff diff = null;

        try {
            diff = new EventDiff(json);
        } catch (JSONException ex) {
            Log.e("Error while creating event diff from json: " + json, ex);
        }
        return diff;
    }

    /**
     * Create event diff with given event id.
     * @param id event id.
     * @return event diff details.
     **/
    public static EventDiff create(String id) {
        return new EventDiff(id);
    }

    private EventDiff(String id) {
        if (id == null) {
            throw new AssertionError("event diff id is null!");
        }

        _id = id;
        try {
            _json = new JSONObject();
            _json.put("id", id);
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    private EventDiff(JSONObject json) throws JSONException {
        if (json == null) {
            throw new AssertionError("json is null!");
        }

        _json = json;
        _id = _json.getString("id");

        if (_id == null) {
            throw new AssertionError("event diff id is null!");
        }
    }

    @Override
    public String id() {
        return _id;
    }

    @Override
    protected void putValue(String key, Object value) throws JSONException {
        // Any non-props key overwrites its earlier value, so two prolongs leave only the latest
        // duration.
        _json.put(key, value);
    }

    @Override
    protected JSONObject putProps(JSONObject props) throws JSONException {
        JSONObject rv;
        if (props != null && props.length() > 0) {
            // With no props yet, the incoming object is stored whole; otherwise merging is left to
            // SdkUtils.copyJsonWithDiff against the stored props.
            JSONObject thisProps = _json.optJSONObject(EventFields.Props);
            if (thisProps == null) {
                rv = thisProps;
                _json.put(EventFields.Props, props);
            } else {
                // new additions to props
                rv = SdkUtils.copyJsonWithDiff(props, thisProps);
            }
        } else {
            rv = new JSONObject();
        }
        return rv;
    }

    /**
     * Goes through applyValue, so an id key must equal this diff's id and a props key must hold a
     * JSONObject; returns this for chaining.
     */
    public EventDiff addValue(String key, Object value) {
        applyValue(key, value);
        return this;
    }

    public void iterate(KeyValueIterationHandler handler) {
        // Visits every top-level key, id included, so applying this diff to an event with another
        // id throws AssertionError.
        Iterator<String> it = _json.keys();
        while(it.hasNext()){
            String key = it.next();
            try {
                Object value = _json.get(key);
                handler.iteration(key, value);
            } catch (JSONException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    public JSONObject toJson() {
        return _json;
    }
}
