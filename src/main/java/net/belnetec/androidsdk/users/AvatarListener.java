package net.belnetec.androidsdk.users;

import java.io.File;

/**
 * Success with null means no avatar url. The failure message may be null.
 */
public interface AvatarListener {
    /**
     * Called when result file (or null) is ready
     */
    void onDownloadSucceeded(File file);

    /**
     * Called when failed
     */
    void onDownloadFailed(String errorMessage);
}
