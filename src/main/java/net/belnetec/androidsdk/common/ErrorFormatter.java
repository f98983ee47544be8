/*
 * Builds a one-line error message and returns it from toString. Each constructor except the first
 * prefixes the message with an error code in parentheses, plus the domain or source and the reason
 * when they are given.
 */
package net.belnetec.androidsdk.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ErrorFormatter {
    String mMessage;

    @Override
    public String toString() {
        return mMessage;
    }

    public ErrorFormatter(@NonNull String message) {
        mMessage = message;
    }

    public ErrorFormatter(@NonNull String message, int errorCode) {
        mMessage = "(" + errorCode + ") " + message;
    }

    public ErrorFormatter(@NonNull String message, int errorCode, @NonNull String domain) {
        mMessage = "(" + domain + ":" + errorCode + ") " + message;
    }

    /**
     * For example, message "x", errorCode 5, reason 2 and domain "net" give "(net:5/2) x".
     */
    public ErrorFormatter(@NonNull String message, int errorCode, int reason, @NonNull String domain) {
        mMessage = "(" + domain + ":" + errorCode + "/" + reason + ") " + message;
    }

    /**
     * Chosen over the int-reason overload when reason is a String or null; null drops the slash
     * part, so 404, null, "http" gives "(http:404) msg".
     */
    public ErrorFormatter(@NonNull String message, int httpCode, @Nullable String reason, @NonNull String source) {
        mMessage = "(" + source + ":" + httpCode + (reason != null ? ("/" + reason) : "") + ") " + message;
    }
}
