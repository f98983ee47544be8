package net.belnetec.androidsdk.rcontent;

import java.util.Date;

/**
 * Class to handle a file that is represented on server.
 */
public interface Content {
    /**
     * The listener may be null. The file is then still fetched and cached, without any reports.
     */
    void download(FileDownloadFinishedListener listener);

    /**
     * Type of content.
     */
    ContentType getType();

    /**
     * Get title of content
     */
    String getTitle();

    /**
     * Get size of content in bytes
     */
    long getSize();

    /**
     * Get date of last update of content on server
     */
    Date getUpdated();

    /**
     * Return cached file path
     */
    String getCachedFilePath();

    /**
     * Check if latest version is in cache
     */
    boolean latestInCache();
}
