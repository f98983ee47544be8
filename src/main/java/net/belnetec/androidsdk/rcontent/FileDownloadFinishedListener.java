package net.belnetec.androidsdk.rcontent;

import java.io.File;

/**
 * Interface to receive event about remote content file downloaded.
 */
public interface FileDownloadFinishedListener {
    /**
     * Fired when remote content file downloaded successfully.
     * @param contentName name of content whose file has been downloaded.
     * @param filename path to downloaded file.
     */
    void onDownloadSucceeded(String contentName, File filename);

    /**
     * Fired when remote content file download failed.
     * @param contentName name of content whose file download has failed.
     * @param errorDescription error description.
     */
    void onDownloadFailed(String contentName, String errorDescription);

    /**
     * Fired when remote content file is downloading.
     * @param contentName name of content whose file is downloading.
     * @param progress download progress.
     */
    void onDownloadProgress(String contentName, float progress);
}
