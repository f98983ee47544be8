package net.belnetec.androidsdk.stats;

import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event held as its JSON form. Duration and props changes are written straight into
 * that JSON, so toJson always shows the current state.
 */
public class Event extends EventDiffApplyable {

    // event flags
    private final int FlagTimed  = 1;
    private final int FlagUrgent = 2;

    private final String _id;
    private final String _name;
    private final Date _timestamp;
    private boolean _paused;
    private int _duration;
    private int _flags;
    private JSONObject _props;
    private JSONObject _json;

    /**
     * Read event from json.
     * @param json - event serialized to json.
     * @return event details, or null if json is null or invalid.
     **/
    public static Event createFromJson(JSONObject json, int flags) {
        // JSON with a missing id, name or timestamp fails to parse and yields null.
        Event event = null;

        if (json != null) {
            try {
                event = new Event(json, flags);
            } catch (JSONException ex) {
                Log.e("Error while creating event from json: " + json, ex);
            }
        }
        return event;
    }

    /**
     * Standard event.
     * @param name event name.
     * @param props event properties.
     * @return event details.
     **/
    public static Event create(String name, JSONObject props) {
        return new Event(name, false, false, props);
    }

    /**
     * Urgent event.
     * @param name event name.
     * @param props event properties.
     * @return event details.
     **/
    public static Event createUrgent(String name, JSONObject props) {
        return new Event(name, false, true, props);
    }

    /**
     * Timed event.
     * @param name event name.
     * @param props event properties.
     * @return event details.
     **/
    public static Event createTimed(String name, JSONObject props) {
        return new Event(name, true, false, props);
    }

    /**
     * Device and user ids become an empty string when null. Props may be null, and then no "data"
     * key is written.
     */
    private Event(String name, boolean timed, boolean urgent, JSONObject props) {
        if (name == null) {
            throw new AssertionError("event name is null!");
        }

        _timestamp = new Date();
        _id = UUID.randomUUID().toString();
        _name = name;
        _paused = false;
        _props = props;

        if (timed) _flags |= FlagTimed;
        if (urgent) _flags |= FlagUrgent;

        _json = new JSONObject();
        try {
            UUID deviceId = DeviceCredentials.instance().getUid();
            UUID userId = SdkMain.getAccountManager().getMainAccount().getId();
            DeviceInfo deviceInfo = ClientConfig.getDeviceInfo();
            _json.put(EventFields.Id, _id);
            _json.put(EventFields.Name, _name);
            _json.put(EventFields.Timestamp, DateHelper.stringFromDate(_timestamp));
            _json.put(EventFields.DeviceId, deviceId != null ? deviceId.toString() : "");
            _json.put(EventFields.SessionId, ClientConfig.getSessionId());
            _json.put(EventFields.AppVersion, ClientConfig.getAppVersion());
            _json.put(EventFields.DeviceLanguage, deviceInfo.getLanguage());
            _json.put(EventFields.DeviceCountry, deviceInfo.getCountry());
            _json.put(EventFields.DeviceModel, deviceInfo.getModel());
            _json.put(EventFields.DeviceOS, deviceInfo.getOS());
            _json.put(EventFields.UserId, userId != null ? userId.toString() : "");
            if (_props != null) {
                _json.put(EventFields.Props, _props);
            }

        } catch (JSONException ex) {
            // JSONObject.put fails only for a null key or a non-finite number, so a failure here
            // is treated as a programming error.
            throw new AssertionError(ex);
        }
    }

    /**
     * Adopts the given json object, so later duration and props changes write into the caller's
     * object.
     */
    private Event(JSONObject json, int flags) throws JSONException {
        _json = json;
        _id = json.getString(EventFields.Id);
        _name = json.getString(EventFields.Name);
        _timestamp = DateHelper.dateFromString(json.getString(EventFields.Timestamp));
        _props = json.optJSONObject(EventFields.Props);
        // The duration counted so far, which the next prolong adds to.
        _duration = json.optInt(EventFields.Duration, 0);
        _paused = false;
        _flags = flags;

        // An empty id is rejected as well as a missing one.
        if (id() == null || id().length() == 0) {
            throw new AssertionError("Event id is null!");
        } else if (name() == null) {
            throw new AssertionError("Event name is null!");
        } else if (timestamp() == null) {
            throw new AssertionError("Event timestamp is nil!");
        }
    }

    @Override
    protected JSONObject putProps(JSONObject props) throws JSONException {
        JSONObject rv;
        if (props != null && props.length() > 0) {
            if (_props == null) {
                rv = _props = props;
                _json.put(EventFields.Props, props);
            } else {
                // new additions to props
                rv = SdkUtils.copyJsonWithDiff(props, _props);
            }
        } else {
            rv = new JSONObject();
        }
        return rv;
    }

    @Override
    protected void putValue(String key, Object value) throws  JSONException {
        _json.put(key, value);
        // A duration replayed from the journal is the one the next prolong adds to.
        if (key.equals(EventFields.Duration))
            _duration = _json.getInt(key);
    }

    // properties
    public String id() { return _id; }
    public String name() { return _name; }
    public Date timestamp() { return _timestamp; }
    public boolean timed() { return (_flags & FlagTimed) != 0; }
    public boolean urgent() { return (_flags & FlagUrgent) != 0; }
    public boolean paused() { return _paused; }
    public int flags() { return _flags; }
    public void setPaused(boolean value) { _paused = value; }
    public int duration() { return _duration; }
    /**
     * The value is also written into the JSON so serialized events carry it.
     */
    public void setDuration(int value) {
        if (value < 0) {
            throw new AssertionError("event duration less than 0!");
        }
        try {
            _json.put(EventFields.Duration, _duration = value);
        } catch (JSONException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Add diff props to current event.
     * Returns 'diff' argument if it's not null, or creates new
     * EventDiff object if 'diff' argument is null.
     * @param props diff properties.
     * @param diff previously created diff (can be null).
     * @return resulting event diff.
     **/
    public EventDiff addProps(JSONObject props, EventDiff diff) {
        try {
            // append new fields (if any)
            if (props != null && props.length() > 0) {
                // write fields
                JSONObject performedDiff = putProps(props);
                // create new object for the first time
                if (performedDiff.length() > 0) {
                    // A diff is only created when the merge reported a change, so an unchanged
                    // event returns the given diff, possibly null.
                    if (diff == null) diff = EventDiff.create(id());
                    diff.putProps(performedDiff); // write sparse fields
                }
            }
        } catch (JSONException ex) {
            Log.e("Can't append props to event " + _id, ex);
        }

        return diff;
    }

    /**
     * Prolong duration of timed event.
     * @param tillTime time to prolong event till.
     * @param lastResumeDate last resume date (can be null).
     * @param diff EventDiff object to store changes (can be null).
     * @return filled EventDiff object if 'diff' is not null, or created new EventDiff object
     * if 'diff' argument is null.
     **/
    public EventDiff prolongDurationTill(Date tillTime, Date lastResumeDate, EventDiff diff) {
        if (tillTime == null) {
            throw new AssertionError("tillTime is null!");
        }

        // count from the last resume date if it is later than the event timestamp
        Date sinceTime = (lastResumeDate == null || timestamp().before(lastResumeDate) == false) ? timestamp() : lastResumeDate;
        // Whole seconds, truncated, so a gap under one second adds nothing.
        long interval = (tillTime.getTime() - sinceTime.getTime()) / 1000;

        Log.fv("Time interval %d", interval);

        // A zero interval leaves duration and diff untouched. A negative one is only logged.
        if (interval > 0) {
            setDuration(duration() + (int)interval); // save resulting duration
            Log.fv("Set event '%s' [%s] duration: %d [+%d]", name(), id(), duration(), interval);
            // update event diff
            if (diff == null) diff = EventDiff.create(id());
            diff.addValue(EventFields.Duration, duration());

        } else if (interval < 0) {
            Log.fw("[since=%s] > [till=%s]", DateHelper.stringFromDate(sinceTime), DateHelper.stringFromDate(tillTime));
        }

        return diff;
    }

    /**
     * Returns the live object, so changes made by the caller alter this event.
     */
    public JSONObject toJson() {
        return _json;
    }

    @Override
    public String toString() {
        return _json.toString();
    }
}
