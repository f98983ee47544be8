package net.belnetec.androidsdk.rcontent;

/**
 * Interface to receive event about remote content list downloaded.
 */
public interface ListDownloadFinishedListener {
    /**
     * Fired when remote content list downloaded successfully.
     * @param contentList list of downloaded content.
     */
    void onDownloadSucceeded(Content[] contentList);

    /**
     * Fired when remote content list download failed.
     * @param errorDescription error description.
     */
    void onDownloadFailed(String errorDescription);
}
