package net.belnetec.androidsdk.common.exceptions;

import net.belnetec.androidsdk.common.ErrorFormatter;

/**
 * This type of exceptions can be raised inside the SDK because of an error on the server-side.
 * They can be <b>temporary</b> (server fault) or <b>permanent</b> (client access error).
 */
public class ServerSideException extends Exception {
    public ServerSideException() {
    }

    /**
     * Constructs a ServerSideException with API message and error code.
     *
     * @param message API message
     * @param code    API error code
     */
    public ServerSideException(String message, int code) {
        // The exception message is the formatted text, not the raw API message.
        super((new ErrorFormatter(message, code)).toString());
        mStatusCode = code;
    }

    /**
     * Constructs a ServerSideException with API message, error code and domain.
     *
     * @param message API message
     * @param code    API error code
     * @param domain  API domain
     */
    public ServerSideException(String message, int code, String domain) {
        super((new ErrorFormatter(message, code, domain)).toString());
        mStatusCode = code;
    }

    /**
     * Constructs a ServerSideException with API message, error code and reason.
     *
     * @param message API message
     * @param code    API error code
     * @param reason  Reason of error
     * @param domain  API domain
     */
    public ServerSideException(String message, int code, String reason, String domain) {
        super((new ErrorFormatter(message, code, reason, domain)).toString());
        mStatusCode = code;
        mReason = reason;
    }

    /**
     * Constructs a <i>temporary</i> ServerSideException with any message and cause.
     * @param detailMessage Error message
     * @param throwable Cause of exception
     */
    public ServerSideException(String detailMessage, Throwable throwable) {
        // The status code stays 0 here, which makes isTemporary return true.
        super(detailMessage, throwable);
    }

    /**
     * Gets status code.
     *
     * @return Status code
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Gets reason of error.
     *
     * @return Reason
     */
    public String getReason() {
        return mReason;
    }

    /**
     * Returns <b>true</b> when error is temporary
     * @return <b>true</b> when error is temporary
     */
    public boolean isTemporary() {
        // Only codes 400 to 499 count as permanent. For example, 404 is permanent, while 503 and
        // the default 0 are temporary.
        return mStatusCode < 400 || mStatusCode >= 500;
    }

    private static final long serialVersionUID = -2772478004641855026L;
    private int mStatusCode;
    /**
     * Stays empty unless the four-argument constructor sets it.
     */
    private String mReason = "";
}
