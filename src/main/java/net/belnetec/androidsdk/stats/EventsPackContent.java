/*
 * Gives access to a pack's JSON array text and its file, either filled at once from a closed
 * pack's in-memory array or read from disk on first use. When read from a file left unclosed, a
 * missing final "]" is added so the text still ends the array. deleteFile removes the file once
 * its content is no longer needed.
 */
package net.belnetec.androidsdk.stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.belnetec.androidsdk.common.Log;

import org.json.JSONArray;

public class EventsPackContent {
    public static final EventsPackContent Null = new EventsPackContent();
    private static final char CloseBracket = ']';
    /**
     * One static buffer shared by all instances, so reads are serialized under its lock.
     */
    private static final char[] Buffer = new char[2048];
    private File _file;
    private String _data;

    public String fileName() {
        return _file.getName();
    }

    public String filePath() {
        return _file.getPath();
    }

    public String content() {
        // Loaded only once; if reading fails, _data stays null and the next call tries again.
        if (_data == null) {
            Log.fd("Loading content of events pack '%s' (size: %d)", fileName(), _file.length());

            try {
                BufferedReader Reader = new BufferedReader(new FileReader(_file));
                try {
                    // Sized from the file length in bytes, which is at least the char count of
                    // text in a single-byte encoding.
                    StringBuilder sb = new StringBuilder((int) _file.length() + 1);
                    int cnt = 0;
                    char ch = '\uffff';
                    synchronized (Buffer) {
                        while ((cnt = Reader.read(Buffer)) > 0) {
                            sb.append(Buffer, 0, cnt);
                            // Tracks the last char read, so after the loop it holds the file's
                            // final char.
                            ch = Buffer[cnt - 1];
                        }
                    }
                    // A pack whose close task never ran ends with an event instead of "]", so the
                    // bracket is added here.
                    if (ch != CloseBracket)
                        sb.append(CloseBracket);
                    _data = new String(sb);
                } finally {
                    try {
                        Reader.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ex) {
                Log.e("Error while reading events from file " + fileName(), ex);
            }
        }
        return _data;
    }

    public void deleteFile() {
        Log.fd("Deleting '%s'", fileName());

        if (!_file.delete())
            Log.fw("Can't remove file '%s'", filePath());
    }

    public static EventsPackContent createWithData(JSONArray data, File file) {
        if (data == null)
            throw new AssertionError("data is null!");
        if (file == null)
            throw new AssertionError("file is null!");

        EventsPackContent epc = new EventsPackContent();
        // The text comes from the in-memory array, so content() returns it without reading the
        // file.
        epc._data = data.toString();
        epc._file = file;
        return epc;
    }

    public static EventsPackContent createFromFile(File file) {
        if (file == null)
            throw new AssertionError("file is null!");

        EventsPackContent epc = new EventsPackContent();
        // _data stays null, so content() reads the file on its first call.
        epc._file = file;
        return epc;
    }

    private EventsPackContent() {
    }
}
