package net.belnetec.androidsdk.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

/*
*    Helper for IO operations.
*/
public class IOHelper {
    /**
     * Назначение - безопасное закрытие потоков ввода-вывода
     *
     * @param stream - поток ввода-вывода
     */
    public static void closeQuietly(@Nullable Closeable stream) {
        // Null is ignored and IOException from close is swallowed.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String readAllText(@NonNull File file) throws IOException {
        // FileReader decodes with the platform default charset.
        return readAllText(new FileReader(file));
    }

    /**
     * Closing the reader at the end also closes the caller's InputStream.
     */
    public static String readAllText(@NonNull InputStream stream) throws IOException {
        return readAllText(new InputStreamReader(stream));
    }

    public static String readAllText(@Nullable Reader stream) throws IOException {

        if (stream == null) {
            // Null input raises AssertionError, not IOException.
            throw new AssertionError("stream is null!");
        }
        try {
            StringBuilder sb = new StringBuilder();
            int size;
            //читаем блоками размером с буфер до конца потока и дописываем в StringBuilder
            // One buffer is shared by all callers, so reads are serialized on it.
            synchronized (Buffer) {
                while ((size = stream.read(Buffer)) != -1) {
                    sb.append(Buffer, 0, size);
                }
            }
            return sb.toString();
        } finally {
            // The reader is always closed, even when reading fails.
            closeQuietly(stream);
        }
    }

    public static void writeAllText(@NonNull File file, @NonNull String text) throws IOException {
        //создаём родительские каталоги
        file.getParentFile().mkdirs();
        // Existing content is replaced. The mkdirs result is not checked; if the directory is
        // still missing, FileWriter fails with an IOException.
        writeAllText(new FileWriter(file), text);

    }

    public static void writeAllText(@NonNull OutputStream stream, @NonNull String text) throws IOException {

        // The text is encoded with the platform default charset, and the caller's stream is closed
        // afterwards.
        writeAllText(new OutputStreamWriter(stream), text);
    }

    //записывает текст и закрывает поток
    public static void writeAllText(@Nullable Writer stream, @NonNull String text) throws IOException {
        // The writer is closed even if writing fails; a failed flush on close reaches the caller.
        try {
            stream.write(text);
            stream.close();
        } finally {
            closeQuietly(stream);
        }
    }

    //буфер для чтения
    final static char[] Buffer = new char[0x1000]; // 4K
}
