package net.belnetec.androidsdk.common.exceptions;

import net.belnetec.androidsdk.common.ErrorFormatter;

/**
 * This type of exception can be raised inside the SDK because of an internal error in the SDK.
 */
public class ClientSideException extends RuntimeException {

    public ClientSideException() { }

    public ClientSideException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Code and domain survive only inside the formatted message text. They are not stored as
     * fields.
     */
    public ClientSideException(String message, int code, String domain) {
        super((new ErrorFormatter(message, code, domain)).toString());
    }

    public ClientSideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ClientSideException(Throwable throwable) {
        super(throwable);
    }
}
