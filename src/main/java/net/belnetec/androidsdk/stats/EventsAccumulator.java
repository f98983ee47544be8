/*
 * Buffers events between the tracker and the uploader. Timed events go into an EventsJournal of
 * uncompleted events in the work directory, where their durations are prolonged and properties
 * added. Other events go straight into the current EventsPack. Completing a timed event adds it to
 * the pack and removes it from the journal only when the pack reports success. A pack is closed
 * and handed to the uploader on an urgent event, when it reaches 30 events, or on a forced upload.
 * A new pack is created lazily on the next add.
 */
package net.belnetec.androidsdk.stats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONObject;

public class EventsAccumulator {
    File _workDir;
    EventsJournal _uncompletedEvents;
    EventsUploader _uploader;

    /**
     * Null after each push; currentEventsPack() creates a new one on demand.
     */
    EventsPack _currentEventsPack;

    public EventsAccumulator(File workDir, EventsUploader uploader)
    {
        // Both arguments are required; null throws AssertionError rather than being stored.
        if (workDir != null) {
            _workDir = workDir;
        }
        else {
            throw new AssertionError("workDir is null");
        }
        if (uploader != null) {
            _uploader = uploader;
        }
        else {
            throw new AssertionError("uploader is null");
        }

        _uncompletedEvents = new EventsJournal(_workDir);
    }

    public void run()
    {
        _uploader.run();
    }

    public void addEvent(Event event)
    {
        Log.fv("Add event '%s' [%s] timed=%s urgent=%s",
                event.name(), event.id(), event.timed() ? "YES" : "NO", event.urgent() ? "YES" : "NO");

        // Timed events stay only in the journal and are not uploaded until completed.
        if (event.timed()) {

            addUncompletedEvent(event);

        } else {

            EventsPack pack = currentEventsPack();
            // If pack creation failed with an IOException, the non-timed event is dropped after
            // the error is logged.
            if (pack != null) {
                pack.addEvent(event);

                if (event.urgent()) {
                    pushCurrentEventsPackToUpload();
                } else {
                    pushCurrentEventsPackToUploadIfOverflow();
                }
            }
        }
    }

    public void pauseTimedEvents()
    {
        for (Iterator<Event> it = _uncompletedEvents.descendingIterator(); it.hasNext(); /**/) {
            Event event = it.next();
            event.setPaused(true);
        }
    }

    public void resumeTimedEvents()
    {
        for (Iterator<Event> it = _uncompletedEvents.descendingIterator(); it.hasNext(); /**/) {
            Event event = it.next();
            event.setPaused(false);
        }
    }

    public void updateTimedEventDuration(String name, Date time, Date lastResumeTime, JSONObject props)
    {
        Log.fv("updateTimedEventDuration:%s tillTime:%s sinceLastResumeTime:%s",
                name, DateHelper.stringFromDate(time), DateHelper.stringFromDate(lastResumeTime));

        // The iterator goes newest first, so when several uncompleted events share a name, only
        // the newest is updated.
        for (Iterator<Event> it = _uncompletedEvents.descendingIterator(); it.hasNext(); /**/) {
            Event event = it.next();
            if (event.name().equals(name)) {

                EventDiff diff = null;
                // The diff is chained: prolonging creates it, addProps extends it, and modifyEvent
                // records the combined change in the journal once.
                diff = event.prolongDurationTill(time, lastResumeTime, diff);
                diff = event.addProps(props, diff);

                _uncompletedEvents.modifyEvent(diff);
                return;
            }
        }

        Log.fw("Event '%s' was not found in uncompleted events!", name);
    }

    public void updateTimedEventsDurationTill(Date time, Date lastResumeTime)
    {
        Log.fv("updateTimedEventsDurationTill:%s sinceLastResumeTime:%s",
                DateHelper.stringFromDate(time), DateHelper.stringFromDate(lastResumeTime));

        for (Iterator<Event> it = _uncompletedEvents.descendingIterator(); it.hasNext(); /**/) {
            Event event = it.next();
            // Paused events are skipped, so time spent paused is not added to their duration.
            if (!event.paused()) {
                EventDiff diff = event.prolongDurationTill(time, lastResumeTime, null);

                _uncompletedEvents.modifyEvent(diff);
            }
        }
    }

    public void completeTimedEvent(final String name)
    {
        Log.fv("Complete event '%s'", name);

        for (Iterator<Event> it = _uncompletedEvents.descendingIterator(); it.hasNext(); /**/) {
            Event event = it.next();
            if (event.name().equals(name)) {

                // Copied to a final local so the anonymous handler can use it.
                final EventsJournal uncompletedEvents = _uncompletedEvents;

                EventsPack eventsPack = currentEventsPack();
                if (eventsPack != null) {
                    // Removal from the journal happens only in the handler on success. On failure
                    // the event stays journaled and is completed again by a later
                    // completeTimedEvents.
                    eventsPack.addEvent(event, new EventsPack.AddEventCompletionHandler() {
                        @Override
                        public void onComplete(boolean success, Event e) {
                            if (success) {
                                Log.fv("Event '%s' [%s] completed", e.name(), e.id());
                                uncompletedEvents.removeEvent(e);
                            }
                        }
                    });

                    pushCurrentEventsPackToUploadIfOverflow();
                }

                return;
            }
        }

        Log.fw("Event '%s' was not found in uncompleted events!", name);
    }

    public void completeTimedEvents()
    {
        Log.fv("Complete all timed events");

        final EventsJournal uncompletedEvents = _uncompletedEvents;
        // Iterates over a copy, so handlers that remove events from the journal cannot disturb the
        // loop.
        ArrayList<Event> events = new ArrayList<>(_uncompletedEvents.events());
        for(Event e : events) {

            EventsPack eventsPack = currentEventsPack();
            // There is no overflow check here. The tracker's run() and sessionEnd upload the pack
            // right after this call.
            if (eventsPack != null) {
                eventsPack.addEvent(e, new EventsPack.AddEventCompletionHandler() {
                    @Override
                    public void onComplete(boolean success, Event e) {
                        if (success) {
                            Log.fv("Event '%s' [%s] completed", e.name(), e.id());
                            uncompletedEvents.removeEvent(e);
                        }
                    }
                });
            }
        }
    }

    public void uploadCompletedEvents()
    {
        Log.d("Force upload completed events async");

        pushCurrentEventsPackToUpload();
    }

    public void uploadCompletedEventsSync()
    {
        Log.d("Force upload completed events sync");

        if (_currentEventsPack != null && _currentEventsPack.eventsCount() > 0) {
            // closeSync returns the content directly, and the field is cleared so the next add
            // opens a new pack.
            EventsPackContent eventsPackContent = _currentEventsPack.closeSync();
            _currentEventsPack = null;
            _uploader.addEventsPack(eventsPackContent);
        }
        // Runs even when no new pack was added, so packs queued earlier are also flushed.
        _uploader.flushSync();

        Log.d("Force upload completed events sync complete");
    }

    public void sync()
    {
        _uncompletedEvents.sync();
        if (_currentEventsPack != null) {
            _currentEventsPack.sync();
        }
    }

    public void dispose()
    {
        // The current pack is not closed here; EventTrackerImpl.dispose uploads it first.
        _uncompletedEvents.dispose();
        _uploader.dispose();
    }

    // =====  Private

    private EventsPack currentEventsPack()
    {
        if (_currentEventsPack == null) {
            try {
                _currentEventsPack = EventsPack.create(_workDir);

            } catch (IOException ex) {
                Log.e("Error while creating events pack", ex);
            }
        }
        return _currentEventsPack;
    }

    private void addUncompletedEvent(Event event)
    {
        if (event == null) {
            throw new AssertionError("event is nil!");
        }
        if (!event.timed()) {
            throw new AssertionError("event is not timed!");
        }

        _uncompletedEvents.addEvent(event);
    }

    private void pushCurrentEventsPackToUpload()
    {
        // Empty packs stay open and are not uploaded.
        if (_currentEventsPack != null && _currentEventsPack.eventsCount() > 0) {
            _currentEventsPack.closeAsync(new EventsPack.CloseCompletionHandler() {
                @Override
                public void onComplete(EventsPackContent eventsPackContent) {
                    _uploader.addEventsPack(eventsPackContent);
                }
            });
            // Cleared right away, before the async close finishes, so events added meanwhile go to
            // a fresh pack.
            _currentEventsPack = null;
        }
    }

    private void pushCurrentEventsPackToUploadIfOverflow()
    {
        // A pack is sent once it holds 30 events
        if (_currentEventsPack != null && _currentEventsPack.eventsCount() >= 30) {
            pushCurrentEventsPackToUpload();
        }
    }

}
