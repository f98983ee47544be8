/*
 * Lets a download poll for cancellation and report bytes received.
 */
package net.belnetec.androidsdk.common;

public interface DownloadController {
    boolean isInterrupted();

    void onBytesDownloaded(long bytesDownloaded);
}
