/*
 * Writes events into one new pack file as a JSON array, built one element at a time on a
 * background thread. The array is also kept in memory so that closing can hand its content back
 * without rereading the file. Each addEvent queues a task that opens the file on first use, writes
 * "[" or ",", then the event, and records it. closeAsync queues the task that writes "]" and
 * closes the file, builds an EventsPackContent and stops the thread; closeSync also waits for it.
 * Tasks run in FIFO order, so the close runs after every earlier add.
 */
package net.belnetec.androidsdk.stats;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.JsonWriterHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.TieWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsPack {
    private static final String CloseBracket = "]";
    private static final String OpenBracket = "[";
    private static final String Comma = ",";
    public static final String EventPackExtension = "pack";
    private OutputStreamWriter _outputStream;
    /**
     * Set after one failed open, so later adds skip writing instead of trying to open the file
     * again.
     */
    private boolean _streamOpenFailed;
    /**
     * In-memory copy of the array written to the file; it becomes the closed pack's content.
     */
    private JSONArray _content = new JSONArray();
    /**
     * Written by the close task and read by closeSync only after joining the thread.
     */
    private EventsPackContent _closedPackContent;
    private BlockingQueue<Task> _tasksQueue = new LinkedBlockingQueue<Task>();
    private File _file;
    private Thread _thread;
    /**
     * Guards against closing twice; it is set on the caller's thread before the close task runs.
     */
    private boolean _closed;
    /**
     * True only between opening the file and writing the first event, so the first element is
     * preceded by "[" and every later one by ",".
     */
    private boolean _streamJustOpened;
    /**
     * Counts events handed to a queued task when addEvent is called, whether or not the write
     * later succeeds.
     */
    private int _eventsCount;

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
                        // Runs tasks until one returns false; only the close task does so.
                        task = _tasksQueue.take();
                    } while (task.run());
                    break;
                } catch (InterruptedException ex) {
                    Log.e("TaskExecutor thread interrupted", ex);
                    // Restores the interrupt flag and goes back to waiting on the queue.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public int eventsCount() {
        return _eventsCount;
    }

    public String filePath() {
        return _file.getPath();
    }

    public String fileName() {
        return _file.getName();
    }

    public void addEvent(final Event event) {
        if (event == null)
            throw new AssertionError("event is null");
        Log.fv("Adding event '%s' [%s] to %s", event.name(), event.id(), fileName());

        final JSONObject data = event.toJson();
        if (data != null) {
            _eventsCount++;
            _tasksQueue.add(new Task() {
                @Override
                public boolean run() {
                    try {
                        OutputStreamWriter stream = getStream();
                        if (stream != null) {
                            writeDataTo(data, stream, _streamJustOpened);
                            // Cleared only after a successful write, so if the first write throws,
                            // the next event still starts with "[".
                            _streamJustOpened = false;
                        }
                    } catch (IOException ex) {
                        Log.e("Error while writing event '" + event.id() + "' to file " + fileName(), ex);
                    }
                    // This variant records the event in memory even when the file could not be
                    // opened or written.
                    appendDataTo(data, _content);
                    return true;
                }
            });
        }
    }

    public interface AddEventCompletionHandler {
        public void onComplete(boolean res, Event event);
    }

    public void addEvent(final Event event, final AddEventCompletionHandler completionHandler) {
        if (event == null)
            throw new AssertionError("event is null");
        Log.fv("Adding event '%s' [%s] to %s", event.name(), event.id(), fileName());

        final JSONObject data = event.toJson();
        if (data != null) {
            _eventsCount++;
            _tasksQueue.add(new Task() {
                @Override
                public boolean run() {
                    boolean result = false;
                    try {
                        OutputStreamWriter stream = getStream();
                        if (stream != null) {
                            writeDataTo(data, stream, _streamJustOpened);
                            _streamJustOpened = false;

                            // Unlike the first addEvent, the event is recorded in memory only when
                            // it was written, and the handler is told whether that happened.
                            appendDataTo(data, _content);
                            result = true;
                        }
                    } catch (IOException ex) {
                        Log.e("Error while writing event '" + event.id() + "' to file " + fileName(), ex);
                    }
                    if (completionHandler != null)
                        completionHandler.onComplete(result, event);
                    return true;
                }
            });
        }
        else if (completionHandler != null)
            completionHandler.onComplete(false, event);
    }

    public interface CloseCompletionHandler {
        public void onComplete(EventsPackContent content);
    }

    public void closeAsync(final CloseCompletionHandler completionHandler) {
        if (_closed)
            throw new AssertionError("events pack already closed!");

        Log.fv("Closing %s ...", fileName());

        // Set before queuing, so a second close call fails at once even if the first close task
        // has not run yet.
        _closed = true;
        _tasksQueue.add(new Task() {
            @Override
            public boolean run() {
                // If no event was ever written, the file was never created, and the content is the
                // "[]" of the empty in-memory array.
                if (_outputStream != null) {
                    try {
                        try {
                            // The closing bracket is written in a try whose finally closes the
                            // stream, so a failed write still closes the file.
                            _outputStream.write(CloseBracket);
                        } finally {
                            _outputStream.close();
                        }
                    } catch (IOException ex) {
                        Log.e("Error while closing event pack file " + fileName(), ex);
                    }
                }
                _outputStream = null;

                Log.fv("%s closed", fileName());

                // Built from the in-memory array, so the content does not depend on the file's
                // bytes being complete.
                _closedPackContent = EventsPackContent.createWithData(_content, _file);

                if (completionHandler != null)
                    completionHandler.onComplete(_closedPackContent);

                // Returning false stops the executor, so adds queued after the close are never
                // run.
                return false;
            }
        });
    }

    public EventsPackContent closeSync() {
        closeAsync(null);

        try {
            // The close task is the executor's last, so after join the content field is set.
            _thread.join();
        } catch (InterruptedException ex) {
            Log.e("_thread.join() interrupted", ex);
            Thread.currentThread().interrupt();
        }

        if (_closedPackContent == null)
            throw new AssertionError("_rawСontent is null!");

        return _closedPackContent;
    }

    public void sync() {
        try {
            if (_outputStream != null)
                _outputStream.flush();
        } catch (IOException ex) {
            Log.fw("Error while syncing pack %s: %s", fileName(), ex);
        }
    }

    public static EventsPack create(File rootDir) throws IOException {
        if (rootDir == null)
            throw new AssertionError("rootDir is null!");

        File file = new File(rootDir, generateFileName());
        // The name holds a random UUID, so a clash is not expected; it is still refused rather
        // than overwritten.
        if (file.exists())
            throw new IOException("File " + file.getPath() + " already exists!");

        return new EventsPack(file);
    }

    private EventsPack(File file) {
        _file = file;

        _thread = new Thread(new TaskExecutor());
        _thread.setPriority(Thread.MIN_PRIORITY);
        // The thread starts at once, but the file itself is created only when the first event is
        // written.
        _thread.start();
    }

    private void writeDataTo(JSONObject data, Writer stream, boolean justOpened) throws IOException {
        // Three events come out as "[e1", ",e2", ",e3", and the close task adds "]", giving
        // "[e1,e2,e3]".
        stream.write(justOpened ? OpenBracket : Comma);
        StringWriter verboseData = null;
        Writer jsw = stream;
        if (Log.checkLogLevel(LogLevel.Verbose)) {
            verboseData = new StringWriter();
            // In verbose mode, writes go through TieWriter, which is given both the file stream
            // and a StringWriter whose text is then logged.
            jsw = new TieWriter(stream, verboseData);
        }
        JsonWriter writer = new JsonWriter(jsw);
        JsonWriterHelper.writeJsonObject(data, writer);
        if (verboseData != null)
            Log.fv("Writing data to %s:\n%s", fileName(), verboseData.toString());
        jsw.flush();
    }

    private static void appendDataTo(JSONObject data, JSONArray array) {
        array.put(data);
    }

    private OutputStreamWriter getStream() throws IOException {
        // The open is tried at most once; after a failure this returns null and callers skip the
        // write.
        if (_outputStream == null && !_streamOpenFailed) {
            try {
                _outputStream = openStream(_file);
                _streamJustOpened = true;
                Log.fv("Events pack file %s created", _file.getAbsolutePath());
            } catch (Exception ex) {
                Log.e("Can't open event pack " + fileName(), ex);
                _streamOpenFailed = true;
            }
        }
        return _outputStream;
    }

    private static OutputStreamWriter openStream(File file) throws IOException {
        if (file == null)
            throw new AssertionError("file is null!");

        // The file must not exist, so a pack never appends to an older file.
        if (file.exists())
            throw new IOException("File " + file.getPath() + " already exists!");

        return new FileWriter(file);
    }

    private static String generateFileName() {
        // The name is a 14-digit UTC timestamp, a dash, a random UUID and ".pack"; the fixed zone
        // and locale keep the digits the same on every device.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return String.format("%s-%s.%s",
                df.format(new Date()),
                UUID.randomUUID().toString(),
                EventPackExtension);
    }
}
