/*
 * Exception type under ClientSideException; its constructors only forward any message and cause to
 * the superclass, adding no fields or behaviour.
 */
package net.belnetec.androidsdk.rcontent;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;

public class UnknownResourceException extends ClientSideException {
    public UnknownResourceException() {
    }

    public UnknownResourceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UnknownResourceException(String detailMessage) {
        super(detailMessage);
    }

    public UnknownResourceException(Throwable throwable) {
        super(throwable);
    }
}
