/*
 * Operations to refresh the remote content list, read it, clear the local cache, and download
 * files by title, optionally with listeners.
 */
package net.belnetec.androidsdk.rcontent;

import java.util.UUID;

public interface ContentManager {

    void refreshContentList(UUID accountId);

    void refreshContentList(UUID accountId, ListDownloadFinishedListener listener);

    Content[] getContentList();

    void clearCache();

    void downloadFileByTitle(String title, UUID accountId);
    
    void downloadFileByTitle(String title, UUID accountId, FileDownloadFinishedListener listener);
}
