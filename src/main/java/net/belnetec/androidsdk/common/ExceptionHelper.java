package net.belnetec.androidsdk.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

/**
 * Роль данного класса - предоставлять методы, облегчающие процессы, связанные с обработкой исключений.
 */
public class ExceptionHelper {

    /**
     * Обёртка для метода конвертирования трейса исключения в строку.
     * @param ex - исключение, трейс которого необходимо получить.
     * @return    трейс исключения.
     */
    public static String GetStackTrace(@Nullable Throwable ex) {
        String result;
        // Null input returns placeholder text instead of throwing.
        if (ex == null) {
            result = "<exception is null>";
        } else {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ex.printStackTrace(printWriter);
            // Flushing moves the printed trace into the StringWriter before it is read.
            printWriter.flush();
            result = stringWriter.toString();
        }

        return result;
    }

    /**
     * Обёртка для методов, проверяющих, является ли переданное исключение временным.
     *
     * @param exception    исключение, тип которого необходимо проверить.
     * @return            true - если полученное исключение временное, иначе - false.
     */
    public static boolean isTemporaryException(@NonNull Exception exception) {
        // An exception counts as temporary if it is a ServerSideException whose isTemporary is
        // true, or any IOException including subclasses. Everything else is treated as permanent.
        return (ServerSideException.class.isInstance(exception) && ServerSideException.class.cast(exception).isTemporary()) || IOException.class.isInstance(exception);
    }
}
