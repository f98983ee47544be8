package net.belnetec.androidsdk.users;

import android.os.Handler;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;

/**
 * Downloads user avatars into the avatar cache directory
 * and supersedes unused files.
 * Cache capacity is described in the availableBytes constant.
 *
 * After every creation of AvatarDownloader instance it calculate cache usage by listing cache directory.
 * For each downloaded file 'lastaccess' file created in the same directory.
 */
public class AvatarDownloader {

    /**
     * Usage is recounted from disk on every new instance and then tracked only in this instance;
     * marker files are left out by filenameFilter.
     */
    public AvatarDownloader() {

        // calculate cache usage
        if (ensureAvatarDirExists()) {
            for (File f : ClientConfig.getAvatarCacheDir().listFiles(filenameFilter)) {
                _bytesUsed += f.length();
            }
        }
        Log.fv("Avatars cache usage: %d of %d bytes ", _bytesUsed, availableBytes);
    }

    /*
     * Sets a state of disposing to prevent messages passing into listener.
     * Also interrupts a running download.
     */
    public void dispose() {
        // The flag is polled by the download's isInterrupted and checked before each listener
        // post, so results are not posted after it is set.
        _disposed = true;
    }

    /*
     * Get a file from cache or download new one and save.
     * Expected result is always file but not guaranteed.
     */
    public void downloadAvatar(final String uid, final String url, Date updatedAt, final AvatarListener listener) {
        // avatar from cache?
        if (!ensureAvatarDirExists()) {
            Log.fe("Can't create avatars cache directory '%s'", ClientConfig.getAvatarCacheDir());
            listener.onDownloadFailed("Can't create avatars cache directory.");
            return;
        }

        // An empty uid maps to the file "_", so every user with an empty uid shares that one cache
        // file.
        final File file = new File(ClientConfig.getAvatarCacheDir(), uid.length() > 0 ? uid : "_");
        boolean fromCache = false;
        if (file.exists() && file.isFile()) {
            // A null updatedAt never counts as fresh, so such avatars are downloaded again
            // whenever a url is given.
            if (fileNotOlderThan(file, updatedAt)) {
                fromCache = true;
            } else {
                Log.fv("Avatar file '%s' exists but %s is older than %s",
                        file.getAbsolutePath(),
                        DateHelper.stringFromDate(new Date(file.lastModified())),
                        DateHelper.stringFromDate(updatedAt));
            }
        } else {
            Log.fv("Avatar file '%s' not exists", file.getAbsolutePath());
        }

        if (fromCache) { // from cache
            Log.fv("Get avatar file '%s' from cache", file.getAbsolutePath());
            // Refreshing the marker moves this file to the most recently used end for supersede.
            setLastAccess(file, new Date());
            listener.onDownloadSucceeded(file);
        } else if (url != null && url.length() != 0) {
            // Asynchronous: the listener is called later through a Handler, while the cache and
            // empty-url paths call it synchronously on this thread.
            downloadAvatarInternal(url, file, updatedAt, listener);
        } else { // url is empty -> no avatar
            Log.fd("Avatar url is empty, so no avatar for user '%s'", uid);
            // A null file means the user has no avatar, not a failure.
            listener.onDownloadSucceeded(null);
        }
    }

    /*
     * Compare file modification timestamp and avatar 'updated_at' date.
     */
    private static boolean fileNotOlderThan(File file, Date updatedAt) {
        // Downloaded files get a modification time of updatedAt + 1000 ms, e.g. updatedAt 5000
        // gives 6000, so they pass this check until the server reports a later date.
        return updatedAt != null && file.lastModified() >= updatedAt.getTime();
    }

    //region Files management

    // ensures that target directory for avatars exists
    private boolean ensureAvatarDirExists() {
        boolean ready = true;
        File avatarDir = ClientConfig.getAvatarCacheDir();
        // If a plain file sits at this path, mkdirs fails and the method returns false.
        if (!avatarDir.exists() || !avatarDir.isDirectory()) {
            Log.d("Creating avatar cache directory: '" + avatarDir.getAbsolutePath() + "'");
            if (avatarDir.mkdirs()) {
                ready = avatarDir.isDirectory();
            } else {
                ready = false;
            }
        }

        return ready;
    }

    /*
     * Supersede less used files from cache to prevent overflow.
     * As soon as lastModified property returns invalid info in most cases, some different way needed to know last usage of a file.
     * 'lastaccess' files created for every file in cache.
     * These files are not counted and not superseded on their own.
     */
    final static long availableBytes = 1024 * 1024;
    /**
     * Marker files are excluded from both the usage count and eviction.
     */
    final static FilenameFilter filenameFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.endsWith(lastAccessExtension) == false;
        }
    };

    /**
     * Adds the new file's length, then deletes least recently accessed files until usage is at
     * most 1 MiB. The new file itself is never deleted, so usage can stay over the limit. The
     * directory is listed at most once per call.
     */
    private void supersede(File file) {
        _bytesUsed += file.length();
        List<FileInfo> files = null;
        int totalCount = 0;
        while (_bytesUsed > availableBytes) {
            if (files == null) {
                Log.fv("Avatars cache capacity is exhausted (%d B)", _bytesUsed);
                // list files
                files = new ArrayList<FileInfo>();
                for (File f : ClientConfig.getAvatarCacheDir().listFiles(filenameFilter)) {
                    files.add(new FileInfo(f, getLastAccess(f)));
                }

                // order by last access date
                Collections.sort(files, new Comparator<FileInfo>() {
                    @Override
                    public int compare(FileInfo lhs, FileInfo rhs) {
                        // Descending order: newest access first, so the oldest entry is at the end
                        // of the list.
                        return lhs.lastAccess < rhs.lastAccess ? 1 : lhs.lastAccess > rhs.lastAccess ? -1 : 0;
                    }
                });
                totalCount = files.size();
            }

            // remove less used till enough
            if (totalCount > 0) {
                // Walks from the end, oldest first, visiting each entry once so the loop ends when
                // the list is used up.
                totalCount--;
                FileInfo lastFile = files.get(totalCount);
                // Skip the file that was just downloaded even if it is the oldest.
                if (lastFile.file.equals(file) == false) {
                    Log.fv("Delete not used for a long time avatar '%s'", lastFile.file.getName());
                    // The length must be read before delete, because a deleted file reports length
                    // 0.
                    long length = lastFile.file.length();
                    if (lastFile.file.delete()) {
                        // subtract from capacity through file length obtained BEFORE it deleted
                        _bytesUsed -= length;
                        deleteLastAccess(lastFile.file);
                        Log.fv("%d bytes freed", length);
                    }
                }
            } else {
                // no files to delete
                break;
            }
        }
        Log.fv("Avatars cache usage: %d of %d bytes ", _bytesUsed, availableBytes);
    }

    private void setLastAccess(File file, Date timestamp) {
        File tsFile = new File(file + lastAccessExtension);
        try {
            if (tsFile.exists() == false) {
                tsFile.createNewFile();
            }
            // Negative times are clamped to 0 because File.setLastModified throws
            // IllegalArgumentException for negative values.
            tsFile.setLastModified(Math.max(timestamp.getTime(), 0));
        } catch (IOException e) {
            Log.fw("Can't create timestamp file '" + tsFile.getAbsolutePath() + "':", e);
        }
    }

    private long getLastAccess(File file) {
        File tsFile = new File(file + lastAccessExtension);
        return tsFile.exists()
                ? tsFile.lastModified()
                : file.lastModified(); // supersede manually downloaded first
    }

    private void deleteLastAccess(File file) {
        File tsFile = new File(file + lastAccessExtension);
        tsFile.delete();
    }

    static final String lastAccessExtension = ".lastaccess";
    private long _bytesUsed = 0;

    //endregion

    private void downloadAvatarInternal(final String url, final File file, final Date updatedAt, final AvatarListener listener) {
        // Created on the calling thread, so that thread needs a Looper. Listener callbacks are
        // posted back to it.
        final Handler handler = new Handler();
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("Downloading user avatar: " + url);
                try {
                    HttpHelper.downloadContentToFile(-1, url, file, new DownloadController() {
                        @Override
                        public void onBytesDownloaded(long bytesCount) {
                        }

                        @Override
                        public boolean isInterrupted() {
                            // Lets dispose ask the transfer to stop.
                            return _disposed;
                        }
                    });
                } catch (Exception e) {
                    Log.e("Avatar download from '" + url + "' failed:", e);

                    final String exMessage = e.getMessage();
                    if (!_disposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(exMessage);
                            }
                        });
                    }
                    return;
                }

                Log.d("Downloading avatar '" + url + "' succeeded");
                // Keeps the modification time strictly after updatedAt, e.g. 1000 becomes 2000, so
                // fileNotOlderThan accepts the file next time. Without updatedAt the file is never
                // fresh, so its time is left as it is.
                if (updatedAt != null)
                    file.setLastModified(Math.max(updatedAt.getTime(), 0) + 1000);
                setLastAccess(file, new Date());
                // Runs on the executor thread, so _bytesUsed changes there.
                supersede(file); // only one file at a time

                if (!_disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSucceeded(file);
                        }
                    });
                }
            }
        });
    }

    /*
     * If true ignore everything and prevent message sending
     */
    private volatile boolean _disposed;

    /**
     * A snapshot of the last-access time taken at listing, so sorting does not read the disk
     * again.
     */
    class FileInfo {
        public final File file;
        public final long lastAccess;

        public FileInfo(File file, long lastAccess) {
            this.file = file;
            this.lastAccess = lastAccess;
        }
    }
}
