/*
 * Keeps the remote content entries in a map keyed by title, persisted as a JSON array in shared
 * preferences and matched against files in the cache dir. refreshContentList fetches a new list
 * through ResourceListDownloader, carries over download stamps, deletes cache files no longer
 * listed and saves. downloadFileByTitle uses a known entry or asks the server for one. The list is
 * loaded at construction only when external storage is mounted; otherwise the manager starts
 * empty.
 */
package net.belnetec.androidsdk.rcontent;

import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class for download and manage resources.
 */
public class ContentManagerImpl implements ContentManager {
    /**
     * Preference key under which the JSON from serializeContentList is stored.
     */
    private static final String KeyName = "e2afeb4b-7808-4e30-ab04-2f6f73f54cd0";

    private final ResourceListDownloader mListDownloader = new ResourceListDownloader();
    /**
     * Maps title to entry. setContentList and clearCache replace or empty it, while
     * getContentList, the cache cleanup and saving all read it.
     */
    private final HashMap<String, ContentImpl> mContentMap = new HashMap<String, ContentImpl>();

    public ContentManagerImpl() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED))
            Log.i("External storage state: " + Environment.getExternalStorageState() +
                    ". Can't store remote content here");
        else
            loadContentList();
    }

    public void dispose() {
        // Saved before disposing so download stamps reach the preferences; disposing each entry
        // then suppresses its pending callbacks.
        saveContentList();
        mListDownloader.dispose();
        for (ContentImpl content : mContentMap.values())
            content.dispose();
    }

    public void clearCache() {
        // Entries are disposed first so downloads still running post no callbacks after the cache
        // is cleared.
        for (ContentImpl content : mContentMap.values())
            content.dispose();
        mContentMap.clear();

        deleteContentList();
        // With the map empty, this deletes every cached file, so the directory itself can go.
        removeOldFilesFromCache(mContentMap.values());
        // File.delete only removes a directory that is already empty.
        ContentImpl.getCacheDir().delete();
    }

    public void refreshContentList(UUID accountId) {
        refreshContentList(accountId, null);
    }

    public void refreshContentList(UUID accountId, final ListDownloadFinishedListener listener) {
        if (!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
            Log.i("Network is not available. Can't download list of resources");
            if (listener != null)
                listener.onDownloadFailed("Network is not available");
        } else {
            AccountImpl account = SdkInternal.getAccount(accountId);

            mListDownloader.queryContentList(account, new ListDownloadFinishedListener() {
                public void onDownloadSucceeded(Content[] contentInfoList) {
                    // Takes the downloader's parsed list rather than the callback's array, then
                    // deletes files for entries that are gone, then persists. The caller's
                    // listener runs last.
                    setContentList(mListDownloader.getContentList());
                    removeOldFilesFromCache(mContentMap.values());
                    saveContentList();

                    if (listener != null)
                        listener.onDownloadSucceeded(contentInfoList);
                }

                public void onDownloadFailed(String errorMessage) {
                    if (listener != null)
                        listener.onDownloadFailed(errorMessage);
                }
            });
        }
    }

    public Content[] getContentList() {
        // Returns a new array on each call, in the map's unspecified order; it is empty when no
        // list is loaded.
        return mContentMap.values().toArray(new Content[0]);
    }

    public void downloadFileByTitle(String title, UUID accountId) {
        downloadFileByTitle(title, accountId, null);
    }

    public void downloadFileByTitle(final String title, UUID accountId, final FileDownloadFinishedListener listener) {
        ContentImpl content = findContentByTitle(title);
        // A known entry downloads at once, or answers from cache if its copy is current.
        if (content != null)
            content.download(listener);
        else {
            Log.w("Content info for file " + title + " not found. Trying to request it from server");
            AccountImpl account = SdkInternal.getAccount(accountId);
            mListDownloader.queryContentInfo(title, account, new ContentInfoQueryListener() {
                @Override
                public void querySucceeded(ContentImpl contentInfo) {
                    Log.d("Got content info for file " + title);
                    // Added only to the in-memory map here; it reaches the preferences when a
                    // successful download calls saveContentList.
                    mContentMap.put(contentInfo.getTitle(), contentInfo);
                    contentInfo.download(listener);
                }

                @Override
                public void queryFailed(String error) {
                    Log.d("Can't get content info for " + title + ". Got message: " + error);
                    if (listener != null)
                        listener.onDownloadFailed(title, "Can't get file info from server");
                }
            }
            );
        }
    }

    private ContentImpl findContentByTitle(String title) {
        return mContentMap.get(title);
    }

    private void setContentList(List<ContentImpl> contentList) {
        for (ContentImpl content : contentList) {
            ContentImpl old = mContentMap.get(content.getTitle());
            // Keeps the old download stamp for a title that stays listed, so a file fetched before
            // is still seen as current while its update time has not moved. Titles missing from
            // the new list lose their stamp.
            if (old != null && old.getServerTimeStamp() != null) {
                content.setServerTimeStamp(old.getServerTimeStamp());
            }
        }
        // Cleared only after the stamps are copied, because the loop above reads the old entries.
        mContentMap.clear();
        for (ContentImpl content : contentList)
            mContentMap.put(content.getTitle(), content);
    }

    public void removeOldFilesFromCache(Collection<ContentImpl> except) {
        File dir = ContentImpl.getCacheDir();
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                // A file stays only when its name is a title in mContentMap; every other file in
                // the directory is deleted.
                if (findContentByTitle(file.getName()) == null) {
                    file.delete();
                }
            }
        }
    }

    public void saveContentList() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KeyName, serializeContentList());
        // apply() writes to disk asynchronously, while the in-memory preferences change at once.
        editor.apply();
    }

    private String serializeContentList() {
        JSONArray arr = new JSONArray();
        for (ContentImpl content : mContentMap.values()) {
            try {
                arr.put(content.toJson());
            } catch (JSONException e) {
                Log.e("Can't convert object " + content.getTitle() + " to json");
            }
        }
        return arr.toString();
    }

    private void loadContentList() {
        // Defaults to an empty array when nothing was saved, giving an empty map.
        String json = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).getString(KeyName, "[]");
        try {
            setContentList(ContentImpl.parseContentInfoList(json));
        } catch (Exception e) {
            Log.e("Can't deserialize content list", e);
            // Any parse failure drops the whole stored list rather than keeping part of it.
            mContentMap.clear();
        }
    }

    private void deleteContentList() {
        SharedPreferences settings = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KeyName);
        editor.apply();
    }
}
