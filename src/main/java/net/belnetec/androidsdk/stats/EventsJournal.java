/*
 * Keeps a list of pending events in memory and mirrors every change to an append-only journal
 * file, so the list survives a restart. The constructor rebuilds the list by replaying the
 * journal's Event, Diff and Remove entries in order. It then writes that state back as a compacted
 * journal before starting the writer thread. After that, addEvent, removeEvent and modifyEvent
 * change memory on the caller's thread and queue a journal write. A single low-priority thread
 * runs the queued writes in FIFO order until dispose queues the close task that ends it.
 */
package net.belnetec.androidsdk.stats;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.JsonReaderHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsJournal {
    private static final String TmpFileExt = ".tmp";

    /**
     * Fixed name "events.journal" inside the work directory, with a sibling ".tmp" file used only
     * while compacting.
     */
    private File _journalFile;
    private Thread _thread;

    /**
     * Current state, ordered as loaded and then as added; add and remove lock on this deque, while
     * modifyEvent only writes a diff entry and leaves it untouched.
     */
    private Deque<Event> _events = new ArrayDeque<Event>();
    private FileWriter _journalStream;
    /**
     * Once set by a failed open on the writer thread, writeToJournal drops every later entry
     * instead of retrying the open.
     */
    private boolean _journalOpenFailed = false;

    private static final String kType = "type";
    private static final String kFlags = "flags";
    private static final String kData = "data";

    /**
     * Only the TaskExecutor thread takes from this queue, so journal entries reach the file in the
     * order the public methods queued them.
     */
    private BlockingQueue<Task> _tasksQueue = new LinkedBlockingQueue<Task>();

    public EventsJournal(File workDir) {
        if (workDir == null)
            throw new AssertionError("workDir is null!");

        _journalFile = new File(workDir, "events.journal");
        _thread = new Thread(new TaskExecutor());
        _thread.setPriority(Thread.MIN_PRIORITY);

        // Must come before loading: if the rename in a previous compaction left only the temp
        // file, it becomes the journal so its events are loaded.
        tryToRestoreTmpJournal(_journalFile);

        // Copies the replayed events into a fresh deque so later changes do not reach the map used
        // for replay.
        _events = new ArrayDeque<Event>(loadJournal(_journalFile));

        // Replaces the history of diffs and removals with one Event entry per surviving event, so
        // the journal does not grow across restarts.
        rewriteJournal(_journalFile, _events);

        // Started last, so no queued write can touch the journal file while the constructor is
        // still reading and rewriting it.
        _thread.start();
    }

    public int count() {
        return _events.size();
    }

    public Iterator<Event> descendingIterator() {
        return _events.descendingIterator();
    }

    public Collection<Event> events() {
        return _events;
    }

    public void addEvent(Event event) {
        if (event == null)
            throw new AssertionError("event is null!");

        Log.fv("Add event '%s' to journal", event.id());

        synchronized (_events) {
            _events.add(event);
        }

        // The flags go into the entry so that loadJournal can pass them back to
        // Event.createFromJson.
        writeToJournal(event.toJson(), JournalEntryType.Event, event.flags());
    }

    public void removeEvent(Event event) {
        if (event == null)
            throw new AssertionError("event is null!");

        Log.fv("Remove event '%s' from journal", event.id());

        synchronized (_events) {
            _events.remove(event);
        }

        // A remove entry carries only a diff built from the id, which is all loadJournal needs to
        // drop the event.
        EventDiff diff = EventDiff.create(event.id());
        writeToJournal(diff.toJson(), JournalEntryType.Remove, 0);
    }

    public void modifyEvent(EventDiff diff) {
        // A null diff is ignored rather than rejected, unlike the null checks in addEvent and
        // removeEvent.
        if (diff == null)
            return;

        Log.fv("Modify event '%s' in journal", diff.id());

        writeToJournal(diff.toJson(), JournalEntryType.Diff, 0);
    }

    public void sync() {
        try {
            // Each entry is already flushed in writeToFile, so this only matters for data still
            // buffered in the writer.
            if (_journalStream != null)
                _journalStream.flush();
        } catch (IOException ex) {
            Log.fw("Error while syncing journal file: %s", ex);
        }
    }

    public void dispose() {
        try {
            if (_thread != null) {
                // The close task goes behind every write already queued, so those writes reach the
                // file before it is closed.
                _tasksQueue.add(new Task() {
                    @Override
                    public boolean run() {
                        try {
                            if (_journalStream != null)
                                _journalStream.close();
                        } catch (IOException ex) {
                            Log.fw("Error while closing journal file: %s", ex);
                        }
                        // Returning false ends the executor's loop, so tasks queued after dispose
                        // are never run.
                        return false;
                    }
                });
                // Blocks until the queued writes and the close have finished.
                _thread.join();
            }
        } catch (InterruptedException ex) {
            Log.e("_thread.join() interrupted", ex);
        }
    }

    private void writeToJournal(final JSONObject data, final JournalEntryType type, final int flags) {
        if (data == null)
            throw new AssertionError("data is null!");
        // Checked on the caller's thread, so a few entries queued before the failure was seen are
        // still passed to a task that finds the failure flag set.
        if (_journalOpenFailed)
            return;

        Task task = new Task() {
            @Override
            public boolean run() {
                if (_journalStream == null) {
                    // Opened lazily in append mode on the first write, after the constructor has
                    // already rewritten the file.
                    _journalStream = openFileForWriting(_journalFile, false);

                    if (_journalStream == null) {
                        _journalOpenFailed = true;
                        // Returns true even on failure so the executor keeps running and a later
                        // dispose can still end it.
                        return true;
                    }
                }

                try {
                    writeToFile(_journalStream, data, type, flags);
                } catch (Exception ex) {
                    Log.e("Error while writing to file '" + _journalFile.getPath() + "'", ex);
                }
                return true;
            }
        };

        _tasksQueue.add(task);
    }

    private static FileWriter openFileForWriting(File file, boolean recreate) {
        if (file == null)
            throw new AssertionError("file is null!");

        Log.fd("Open events queue journal for writing %s", file.getPath());
        FileWriter res = null;

        try {
            boolean exists = file.exists();

            // With recreate false the FileWriter appends; rewriteJournal passes true to truncate
            // the temp file.
            res = new FileWriter(file, !recreate);

            Log.fv("Events queue journal '%s' %s",
                    file.getPath(),
                    (exists ? "opened" : "created"));
        } catch (IOException ex) {
            Log.e("Error while opening events queue journal '" + file.getPath() + "' for writing", ex);
        }

        return res;
    }

    /**
     * Returns false when the entry could not be written.
     */
    private static boolean writeToFile(Writer stream, JSONObject data, JournalEntryType type, int flags) {
        try {
            // {
            //   "type": "<entry_type>",
            //   "flags": <data_flags>,
            //   "data" : { ... }
            // }

            JSONObject entry = new JSONObject();
            entry.put(kType, type);
            // Only Event entries carry flags, and loadJournal reads kFlags only for that type.
            if (type == JournalEntryType.Event)
                entry.put(kFlags, flags);
            entry.put(kData, data);

            // Writing text
            final String raw = entry.toString();

            if (Log.checkLogLevel(LogLevel.Verbose))
                Log.v("Write to journal:" + raw);

            // Entries are written back to back with no separator; loadJournal reads them in
            // lenient mode, which accepts several top-level values in one stream.
            stream.write(raw);
            stream.flush();
            return true;
        } catch (JSONException ex) {
            Log.e("Error while writing to journal", ex);
        } catch (IOException ex) {
            Log.e("Error while writing to journal", ex);
        }
        return false;
    }

    private Collection<Event> loadJournal(File file) {
        if (file == null)
            throw new AssertionError("file is null!");

        // Keyed by event id, so an Event, then a Diff, then a Remove for the same id leave
        // nothing, while Event A, Event B and Diff B leave A and a modified B. A second Event
        // entry for the same id replaces the value but keeps its first position.
        Map<String, Event> events = new LinkedHashMap<String, Event>();

        if (file.exists() && file.length() > 0) {
            Log.fd("Loading events from journal %s", file.getPath());

            JsonReader jr = null;

            try {
                jr = new JsonReader(new FileReader(file));
                jr.setLenient(true);

                // Reads objects one after another until the reader reports the end of the
                // concatenated stream.
                while (jr.hasNext() && jr.peek() != JsonToken.END_DOCUMENT) {
                    final JSONObject entry = JsonReaderHelper.readObject(jr);

                    final JournalEntryType entryType = JournalEntryType.valueOf(entry.getString(kType));
                    final JSONObject data = entry.getJSONObject(kData);

                    switch (entryType) {
                        case Event: {
                            Log.v("Loaded event:" + data.toString());
                            Event event = Event.createFromJson(data, entry.getInt(kFlags));
                            if (event != null)
                                events.put(event.id(), event);
                            break;
                        }

                        case Diff: {
                            Log.v("Loaded event diff:" + data.toString());
                            EventDiff diff = EventDiff.createFromJson(data);
                            if (diff == null)
                                break;

                            Event event = events.get(diff.id());
                            // A diff whose event was not loaded earlier, or was removed before it,
                            // is logged and skipped.
                            if (event != null)
                                event.applyDiff(diff);
                            else
                                Log.fe("Orfaned event diff for id '%s'", diff.id());
                            break;
                        }

                        case Remove: {
                            Log.v("Loaded event remove:" + data.toString());
                            EventDiff diff = EventDiff.createFromJson(data);
                            if (diff != null)
                                events.remove(diff.id());
                            break;
                        }

                        default:
                            Log.fe("Invalid entry type: '%s'", entryType);
                            break;
                    }
                }
            } catch (IOException ex) {
                Log.e("Error while reading from events queue journal '" + file.getPath() + "'", ex);
                // A read or parse error deletes the journal but keeps the events replayed so far;
                // the constructor then writes those into a new journal.
                file.delete();
            } catch (JSONException ex) {
                Log.e("Error while reading from events queue journal '" + file.getPath() + "'", ex);

                file.delete();
            } finally {
                if (jr != null)
                    try {
                        jr.close();
                    } catch (IOException ignored) {
                    }
            }

            Log.fd("%d events loaded from journal", events.values().size());
        }

        // The map's value view is returned, so the constructor copies it into a deque.
        return events.values();
    }

    /**
     * Writes the full state to a temp file, then moves it over the journal, so a crash while
     * writing leaves the old journal intact. If the temp file cannot be opened or written, the
     * journal is left as is.
     */
    private static void rewriteJournal(File journalFile, Collection<Event> lastState) {
        File tmpJournalFile = new File(journalFile.getPath() + TmpFileExt);
        Writer tmpJournalWriter = openFileForWriting(tmpJournalFile, true);

        if (tmpJournalWriter != null) {
            boolean written = true;
            try {
                for (Event event : lastState) {
                    // Keeps writing the remaining events after a failure; a single false result is
                    // enough to skip the final move.
                    written &= writeToFile(tmpJournalWriter, event.toJson(), JournalEntryType.Event, event.flags());
                }
            } finally {
                try {
                    tmpJournalWriter.close();
                } catch (IOException ignored) {
                }
            }

            // A failed write leaves the journal as it is.
            if (written)
                moveFile(tmpJournalFile, journalFile);
        }
    }

    private static void tryToRestoreTmpJournal(File journalFile) {
        File tmpJournalFile = new File(journalFile.getPath() + TmpFileExt);

        // Only restores when the journal itself is missing; if both exist, the journal wins and
        // the temp file is overwritten at the next compaction.
        if (tmpJournalFile.exists() && !journalFile.exists())
            moveFile(tmpJournalFile, journalFile);
    }

    private static void moveFile(File from, File to) {
        // If renameTo fails because the target exists, the target is deleted and the rename tried
        // once more. Between that delete and the retry only the source file exists, which is the
        // case tryToRestoreTmpJournal covers.
        boolean moved = from.renameTo(to);
        if (!moved && to.exists()) {
            if (to.delete())
                moved = from.renameTo(to);
        }

        if (moved)
            Log.fv("%s moved to %s", from.getPath(), to.getPath());
        else
            Log.fw("Can't move file '%s' to '%s'", from.getPath(), to.getPath());
    }

    /**
     * Stored by name with valueOf on load, so renaming a constant makes older journal entries of
     * that type unreadable.
     */
    private enum JournalEntryType {
        Event,
        Remove,
        Diff
    }

    private interface Task {
        boolean run();
    }

    private class TaskExecutor implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    Task task;
                    do {
                        // Takes and runs tasks until one returns false, which only the dispose
                        // task does; then the thread ends.
                        task = _tasksQueue.take();
                    } while (task.run());
                    break;
                } catch (InterruptedException ex) {
                    // An interrupt while waiting ends the writer thread with an error instead of
                    // resuming the loop.
                    throw new AssertionError("Tasks queue was interrupted on consumer side:\n" + ex);
                }
            }
        }
    }
}
