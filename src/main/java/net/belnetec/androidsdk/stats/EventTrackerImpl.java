/*
 * Records analytics events for an app session and passes them to an EventsAccumulator, which keeps
 * timed events in a journal and batches the others into packs for upload. The constructor creates
 * a work directory under the app's files directory and opens shared preferences. run() must then
 * be called: it finishes timed events left by the previous process, uploads them, starts the
 * uploader and sends a one-time install event. Most event methods check the disposed and session
 * flags, build an Event, add it to the accumulator and store the event time in shared preferences
 * as the last known activity time.
 */
package net.belnetec.androidsdk.stats;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTrackerImpl implements EventTracker {

    /**
     * Assigned only when prepareWorkDir returns a directory.
     */
    private EventsAccumulator _accumulator;
    private final SharedPreferences _sharedPrefs;

    /**
     * Set by sessionStart and never cleared; pause, resume and end do nothing until it is true.
     */
    private boolean _sessionStarted;
    /**
     * Set once by sessionEnd, after which end, pause and resume are ignored.
     */
    private boolean _sessionFinished;
    /**
     * Makes disposedGuard throw and sessionPause/sessionResume do nothing.
     */
    private boolean _disposed;
    /**
     * Keeps pause and resume alternating: a second pause without a resume, or a resume without a
     * pause, is ignored.
     */
    private boolean _paused;
    /**
     * Null until the first resume; passed as the since-time to every duration update.
     */
    private Date _lastResumeTimestamp;

    // Event names
    private static final String kSessionStart   = "session_start";
    private static final String kSessionEnd     = "session_end";
    private static final String kSessionPause   = "session_pause";
    private static final String kSessionResume  = "session_resume";
    private static final String kInstall        = "install";
    private static final String kItemPurchased  = "item_purchased";

    /**
     * Starts with a slash, but File(parent, child) still places it inside getFilesDir().
     */
    private static final String EventsDir = "/net.belnetec.events";

    /**
     * Keys that persist across launches: the last activity time and the last resume time of the
     * previous session.
     */
    private static final String PrevSessionLastTimestampKey = "net.belnetec.9eb894fc-b5eb-4ff6-bb50-400bf3ff2072";
    private static final String PrevSessionResumeTimestampKey = "net.belnetec.293836a8-5b90-4db8-8404-09ec6980ba5d";
    private static final String InstallSentKey = "net.belnetec.69e8f028-4326-4d7e-87fe-48319f9131eb";
    /**
     * The legacy flag was stored as the string "true", so sendInstall checks it alongside the
     * boolean key.
     */
    private static final String InstallSentKeyLegacy = "c607f94f-43cf-459d-bf9c-77315f931ecc";

    public EventTrackerImpl()
    {
        // prepareWorkDir returns null when the directory cannot be made.
        File workDir = prepareWorkDir(CurrentContextStorage.getAppContext());
        if (workDir != null) {
            _accumulator = new EventsAccumulator(workDir, new EventsUploader(workDir));
        }
        _sharedPrefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        _paused = false;
    }

    public EventTrackerImpl run()
    {
        Log.d("Events tracker run");
        // Every recorded event overwrites this value, so it holds the latest moment the previous
        // process was active. Journaled timed events are prolonged only up to that moment, not up
        // to now, so time when the app was not running is not counted.
        Date prevSessionLastTimestamp = getPrevSessionLastTimestamp();
        if (prevSessionLastTimestamp != null) {
            // If prev session information found, then update timer events duration
            _accumulator.updateTimedEventsDurationTill(prevSessionLastTimestamp, getPrevSessionResumeTimestamp());
        }
        // Both keys are cleared so a later run() cannot apply the same previous-session times
        // twice. The next event writes a fresh value.
        updatePrevSessionResumeTimestamp(null);
        updatePrevSessionLastTimestamp(null);

        // Order matters here. Every journaled timed event is moved into the current pack, then
        // that pack is queued for async upload, and only then is the uploader started.
        _accumulator.completeTimedEvents();
        _accumulator.uploadCompletedEvents();
        _accumulator.run();

        sendInstall();

        return this;
    }

    private void sendInstall() {
        // The install event is sent only when neither the boolean flag nor the legacy string flag
        // is set. The "" default keeps a missing legacy key from matching.
        if (!_sharedPrefs.getBoolean(InstallSentKey, false) && !_sharedPrefs.getString(InstallSentKeyLegacy, "").equals("true"))
        {
            // Attempt to attach some common properties
            JSONObject props = new JSONObject();
            try {
                props.put("platform", "Android");
                props.put("language", Locale.getDefault().getDisplayLanguage(Locale.US));
                props.put("country", Locale.getDefault().getDisplayCountry(Locale.US));
            }
            catch (JSONException ex) {
                // On failure the event is still sent, carrying whatever properties were put before
                // the exception.
                Log.e("Can't attach props to session_start", ex);
            }

            // Because the event is urgent, the accumulator closes the current pack and queues it
            // for upload right away.
            Event event = Event.createUrgent(kInstall, props);
            _accumulator.addEvent(event);

            // Written with apply(), so the flag is saved asynchronously once the event has been
            // queued.
            _sharedPrefs.edit().putBoolean(InstallSentKey, true).apply();
        }
    }

    @Override
    public void sessionStart()
    {
        // The cast selects the JSONObject overload, because a bare null would also match the
        // String overload.
        sessionStart((JSONObject)null);
    }

    @Override
    public void sessionStart(JSONObject additionalProps)
    {
        disposedGuard();

        // A repeated call adds another timed session_start to the journal.
        _sessionStarted = true;
        // Timed, so it goes to the journal and its duration grows until sessionEnd or the next
        // run() completes it.
        Event event = Event.createTimed(kSessionStart, additionalProps);
        _accumulator.addEvent(event);

        updatePrevSessionLastTimestamp(event.timestamp());
    }

    public void sessionStart(String additionalProps)
    {
        try {
            // A malformed JSON string is logged and the whole event is dropped. The other String
            // overloads work the same way.
            sessionStart(additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void sessionEnd()
    {
        sessionEnd((JSONObject)null);
    }

    @Override
    public void sessionEnd(JSONObject additionalProps)
    {
        disposedGuard();

        // Only the first end after a start does anything.
        if (_sessionStarted && !_sessionFinished) {
            Event event = Event.create(kSessionEnd, additionalProps);
            _accumulator.addEvent(event);
            // The end event is added first. Unpaused timed events are then prolonged to the end
            // time, measured from the last resume. All of them are moved into the pack, which is
            // uploaded synchronously so nothing is left waiting in memory.
            _accumulator.updateTimedEventsDurationTill(event.timestamp(), _lastResumeTimestamp);
            _accumulator.completeTimedEvents();
            _accumulator.uploadCompletedEventsSync();
            // Stored even though the session is over, so the next run() prolongs any
            // still-journaled events only up to this time.
            updatePrevSessionLastTimestamp(event.timestamp());

            _sessionFinished = true;
        }
    }

    public void sessionEnd(String additionalProps)
    {
        try {
            sessionEnd(additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void sessionPause()
    {
        sessionPause(null);
    }

    @Override
    public void sessionPause(JSONObject additionalProps)
    {
        // Unlike the guarded methods, this returns silently when disposed instead of throwing.
        if (_sessionStarted && !_sessionFinished && !_paused && !_disposed) {

            _paused = true;
            final Event event = Event.create(kSessionPause, additionalProps);
            _accumulator.addEvent(event);
            // Durations are brought up to the pause time before the events are marked paused.
            // updateTimedEventsDurationTill skips paused events, so the paused span is not added
            // later.
            _accumulator.updateTimedEventsDurationTill(event.timestamp(), _lastResumeTimestamp);
            _accumulator.pauseTimedEvents();
            // Only the pack of completed events is uploaded; timed events stay in the journal.
            _accumulator.uploadCompletedEvents();
            updatePrevSessionLastTimestamp(event.timestamp());
        }
    }

    @Override
    public void sessionResume()
    {
        sessionResume(null);
    }

    @Override
    public void sessionResume(JSONObject additionalProps)
    {
        if (_sessionStarted && !_sessionFinished && _paused && !_disposed) {
            _paused = false;
            final Event event = Event.create(kSessionResume, additionalProps);
            _accumulator.addEvent(event);
            _accumulator.resumeTimedEvents();
            // Kept in memory for duration updates in this process, and persisted so the next run()
            // can pass it when prolonging leftover events.
            _lastResumeTimestamp = event.timestamp();
            updatePrevSessionResumeTimestamp(event.timestamp());
            updatePrevSessionLastTimestamp(event.timestamp());
        }
    }

    @Override
    public void customEvent(String eventName) {

        customEvent(eventName, (JSONObject)null);
    }

    @Override
    public void customEvent(String eventName, JSONObject additionalProps)
    {
        disposedGuard();
        // sessionStartedGuard only logs a warning, so the event is recorded even without a
        // session.
        sessionStartedGuard();

        Event event = Event.create(eventName, additionalProps);
        _accumulator.addEvent(event);

        updatePrevSessionLastTimestamp(event.timestamp());
    }

    public void customEvent(String eventName, String additionalProps)
    {
        try {
            customEvent(eventName, additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void timedEventStart(String eventName)
    {
        timedEventStart(eventName, (JSONObject)null);
    }

    @Override
    public void timedEventStart(String eventName, JSONObject additionalProps)
    {
        disposedGuard();
        sessionStartedGuard();

        Event event = Event.createTimed(eventName, additionalProps);
        _accumulator.addEvent(event);

        updatePrevSessionLastTimestamp(event.timestamp());
    }

    public void timedEventStart(String eventName, String additionalProps)
    {
        try {
            timedEventStart(eventName, additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void timedEventEnd(String eventName)
    {
        timedEventEnd(eventName, (JSONObject)null);
    }

    @Override
    public void timedEventEnd(String eventName, JSONObject additionalProps)
    {
        disposedGuard();
        sessionStartedGuard();

        // If no journaled event has this name, the accumulator logs a warning and both calls do
        // nothing, but the activity time is still stored.
        Date now = new Date();
        _accumulator.updateTimedEventDuration(eventName, now, _lastResumeTimestamp, additionalProps);
        _accumulator.completeTimedEvent(eventName);

        updatePrevSessionLastTimestamp(now);
    }

    public void timedEventEnd(String eventName, String additionalProps)
    {
        try {
            timedEventEnd(eventName, additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    @Override
    public void itemPurchased(String item, String transactionId, float price, String currency)
    {
        itemPurchased(item, transactionId, price, currency, (JSONObject)null);
    }

    @Override
    public void itemPurchased(String item, String transactionId, float price, String currency, JSONObject additionalProps)
    {
        disposedGuard();
        sessionStartedGuard();

        // Payload with additional properties content
        JSONObject props = new JSONObject();
        try {
            props.put("item", item);
            props.put("transcationId", transactionId);
            props.put("store", "Google Play");
            // The float price is stored through JSONObject.put(String, double).
            props.put("price", price);
            props.put("currency", currency);

            if (additionalProps != null) {
                SdkUtils.copyJson(additionalProps, props);
            }
        }
        catch (JSONException ex) {
            Log.e("Can't attach props to 'item_purchased' event", ex);
        }

        Event event = Event.create(kItemPurchased, props);
        _accumulator.addEvent(event);

        updatePrevSessionLastTimestamp(event.timestamp());
    }

    public void itemPurchased(String item, String transactionId, float price, String currency, String additionalProps)
    {
        try {
            itemPurchased(item, transactionId, price, currency, additionalProps != null ? new JSONObject(additionalProps) : null);
        }
        catch (JSONException ex) {
            Log.e(ex);
        }
    }

    public void dispose()
    {
        // The pending pack is uploaded synchronously before the journal and uploader are disposed.
        // After this, the guarded methods throw AssertionError.
        _accumulator.uploadCompletedEventsSync();
        _accumulator.dispose();
        _disposed = true;
        Log.d("Events tracker disposed");
    }

    public void sync()
    {
        // Persists the journal of uncompleted events and the open pack, if any.
        _accumulator.sync();
    }

    @Override
    public void flush() {
        // Asynchronous, and it does nothing when the current pack is missing or empty.
        _accumulator.uploadCompletedEvents();
    }

    // ==== Private

    private void updatePrevSessionLastTimestamp(Date timestamp)
    {
        updateTimestamp(_sharedPrefs.edit(), PrevSessionLastTimestampKey, timestamp);
    }

    private Date getPrevSessionLastTimestamp()
    {
        return getTimestamp(_sharedPrefs, PrevSessionLastTimestampKey);
    }

    private void updatePrevSessionResumeTimestamp(Date timestamp)
    {
        updateTimestamp(_sharedPrefs.edit(), PrevSessionResumeTimestampKey, timestamp);
    }

    private Date getPrevSessionResumeTimestamp()
    {
        return getTimestamp(_sharedPrefs, PrevSessionResumeTimestampKey);
    }

    private static void updateTimestamp(SharedPreferences.Editor editor, String key, Date timestamp)
    {
        // Stored as epoch milliseconds. Null removes the key, so getTimestamp later returns null.
        if (timestamp != null) {
            editor.putLong(key, timestamp.getTime());
        }
        else {
            editor.remove(key);
        }

        editor.apply();
    }

    private static Date getTimestamp(SharedPreferences sharedPrefs, String key)
    {
        // contains() tells an absent key apart from a stored value, so the 0 default is never
        // returned as a date.
        return sharedPrefs.contains(key) ? new Date(sharedPrefs.getLong(key, 0)) : null ;
    }

    private static File prepareWorkDir(Context context)
    {
        File workDir = new File(context.getFilesDir(), EventsDir);
        // An existing directory, or one that mkdirs just created, is returned. The "created" log
        // appears in both cases.
        if (!workDir.exists() && !workDir.mkdirs()) {
            Log.fe("Can't create directory '%s'", workDir.getAbsolutePath());
            workDir = null;
        }
        else {
            Log.fv("Directory '%s' created", workDir.getAbsolutePath());
        }

        return workDir;
    }

    private void disposedGuard()
    {
        if (_disposed) {
            // AssertionError is an Error, so the String overloads' JSONException handlers do not
            // catch it.
            throw new AssertionError("EventTracker disposed!");
        }
    }

    private void sessionStartedGuard()
    {
        if (!_sessionStarted) {
            Log.w("Session not started!");
        }
    }

}
