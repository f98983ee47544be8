/*
 * Exception type under ClientSideException, so callers can catch this case separately. Each
 * constructor only forwards any message and cause it receives to the superclass.
 */
package net.belnetec.androidsdk.rcontent;

import net.belnetec.androidsdk.common.exceptions.ClientSideException;

public class DownloadingAlreadyStarted extends ClientSideException {
    public DownloadingAlreadyStarted() {
    }

    public DownloadingAlreadyStarted(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DownloadingAlreadyStarted(String detailMessage) {
        super(detailMessage);
    }

    public DownloadingAlreadyStarted(Throwable throwable) {
        super(throwable);
    }
}
