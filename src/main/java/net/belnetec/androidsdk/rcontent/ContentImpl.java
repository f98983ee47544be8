/*
 * Describes one remote file: its title, type, URL, size and server update time, plus a local cache
 * file named after the title in ClientConfig's resources cache dir. Entries are built from server
 * or saved JSON by fromJson and parseContentInfoList and written back by toJson, so a list
 * survives restarts. mServerTimeStamp records the update time of the copy last downloaded.
 * latestInCache compares it with mUpdated to decide whether download() can answer from cache or
 * must fetch on RequestExecutor, with progress and results posted back through a Handler.
 * dispose() silences callbacks and serves as the download's interruption flag.
 */
package net.belnetec.androidsdk.rcontent;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content is information about file that is represented on server.
 */
public class ContentImpl implements Content {
    /**
     * A progress callback fires only when the percentage has grown by more than this since the
     * last one reported.
     */
    private static final float PercentThreshold = 10f;

    private String mTitle;
    private String mUrl;
    private ContentType mType;
    private long mSize;
    private Date mUpdated;
    /**
     * Fixed at construction from the cache dir and the title, so the title must already have
     * passed isInsideCacheDir.
     */
    private File mFile;

    /**
     * Also read from the download thread; once true, no listener callback is posted.
     */
    private boolean mDisposed = false;
    /**
     * Update time of the cached copy. Null means no completed download is known, so latestInCache
     * is false.
     */
    private Date mServerTimeStamp;

    private ContentImpl(String title, ContentType type, String url, Date updated, long size, Date lastCheckedTimeStamp) {
        mTitle = title;
        mType = type;
        mUrl = url;
        mUpdated = updated;
        mSize = size;
        mServerTimeStamp = lastCheckedTimeStamp;
        mFile = new File(getCacheDir(), getTitle());
    }

    public void dispose() {
        mDisposed = true;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public ContentType getType() {
        return mType;
    }

    public String getUrl() {
        // A relative value such as "/files/a.png" is not a valid URL and gets
        // ClientConfig.getMainUrl() prepended. An absolute one is returned as is.
        try {
            new URL(mUrl);
        } catch (MalformedURLException e) {
            Log.e("Malformed url exception: " + e.getLocalizedMessage());
            return ClientConfig.getMainUrl() + mUrl;
        }
        return mUrl;
    }

    @Override
    public Date getUpdated() {
        return mUpdated;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public boolean latestInCache() {
        // True only when the file exists and the copy's time is at or after the server's update
        // time. For example, a copy stamped 12:00:05 stays valid for an update at 12:00:05 but not
        // for one at 12:00:06.
        return getFile().exists() && getFile().exists() &&
                mServerTimeStamp != null && mServerTimeStamp.getTime() >= mUpdated.getTime();
    }

    @Override
    public String getCachedFilePath() {
        return mFile.getAbsolutePath();
    }

    public File getFile() {
            return mFile;
    }

    public Date getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public void setServerTimeStamp(Date timeStamp) {
        mServerTimeStamp = timeStamp;
    }

    public void download(final FileDownloadFinishedListener listener) {
        // The cached path answers synchronously on the calling thread; only the fetch path goes
        // through RequestExecutor.
        if (latestInCache()) {
            Log.d("File " + getTitle() + " already in cache and up to date");
            if (listener != null) {
                listener.onDownloadSucceeded(getTitle(), getFile());
            }
        }
        else {
            checkCacheDirExistenceIfNeeded();
            performDownload(listener);
        }
    }

    private void performDownload(final FileDownloadFinishedListener listener) {
        // Bound to the calling thread's Looper, so listener callbacks run on the thread that
        // called download(), not on the executor thread.
        final Handler handler = new Handler();
        RequestExecutor.instance().execute(new Runnable() {
            public void run() {
                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " started");
                try {
                    downloadFileContent(listener, handler);
                } catch (IOException e) {
                    Log.e("Downloading file " + getTitle() + " from " + getUrl() + " failed", e);
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    }
                    // Returning skips the success steps below, leaving mServerTimeStamp unchanged
                    // so the next download() tries again.
                    return;
                } catch (Exception e) {
                    Log.e("Unexpected exception when downloading file " + getTitle() + " from " + getUrl(), e);
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadFailed(getTitle(), e.getMessage());
                            }
                        });
                    }
                    return;
                }
                // Stamping the copy with the server's update time makes latestInCache true from
                // now on. Saving the whole list through the content manager keeps that across
                // restarts.
                mServerTimeStamp = getUpdated();
                ((ContentManagerImpl) SdkMain.getContentManager()).saveContentList();
                Log.d("Downloading file " + getTitle() + " from " + getUrl() + " succeeded");
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadSucceeded(getTitle(), getFile());
                        }
                    });
                }
            }
        }
        );
    }


    private void downloadFileContent(final FileDownloadFinishedListener listener, final Handler handler) throws IOException, ServerSideException {
        HttpHelper.downloadContentToFile(-1, getUrl(),
                getFile(), new DownloadController() {
                    // Last percentage reported, starting at zero.
                    private float mPercent = 0;

                    public void onBytesDownloaded(long size) {
                        if (listener != null) {
                            // For example, with getSize() 1000: at 150 bytes, 15% is above 0 + 10,
                            // so it is posted and remembered. At 240 bytes, 24% is not above 25
                            // and is skipped. At 260 bytes, 26% is posted.
                            final float newPercent = size * 100f / getSize();
                            if (newPercent > mPercent + PercentThreshold) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloadProgress(getTitle(), newPercent);
                                    }
                                });
                                mPercent = newPercent;
                            }
                        }
                    }

                    public boolean isInterrupted() {
                        // dispose() is reported to HttpHelper as the interruption flag of this
                        // download.
                        return mDisposed;
                    }
                });
    }


    private void checkCacheDirExistenceIfNeeded() {
        // Created on demand because clearCache may have deleted the directory.
        File dir = getCacheDir();
        if (!dir.exists())
            dir.mkdirs();
    }

    public static File getCacheDir() {
        return ClientConfig.getResourcesCacheDir();
    }

    @Override
    public int hashCode() {
        // Uses only mTitle, matching equals and the title keys of the content manager's map.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContentImpl other = (ContentImpl) obj;
        if (mTitle == null) {
            if (other.mTitle != null)
                return false;
        } else if (!mTitle.equals(other.mTitle))
            return false;
        return true;
    }

    /**
     * A string that cannot be parsed is rethrown, and an element that is not a JSON object is
     * logged and skipped. An object that fromJson rejects aborts the whole list by rethrowing.
     */
    public static List<ContentImpl> parseContentInfoList(String json) throws JSONException, ParseException {
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException e) {
            Log.e("Failed to parse json: " + json, e);
            throw e;
        }
        ArrayList<ContentImpl> contentInfoList = new ArrayList<ContentImpl>();
        for (int i = 0; i < arr.length(); ++i) {
            JSONObject obj;
            try {
                obj = arr.getJSONObject(i);
            } catch (JSONException e) {
                Log.e("Failed to get json object #" + i, e);
                continue;
            }
            ContentImpl contentInfo;
            try {
                contentInfo = ContentImpl.fromJson(obj);
            } catch (JSONException e) {
                Log.e("Can't parse content info from " + obj.toString(), e);
                throw e;
            } catch (ParseException e) {
                Log.e("Can't parse content info from " + obj.toString(), e);
                throw e;
            }
            contentInfoList.add(contentInfo);
        }
        Log.d("Content list successfully parsed. Got " + contentInfoList.size() + " entities");
        return contentInfoList;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", getTitle());
        // Writes the same type names that parseContentType reads, so toJson output can go back
        // through fromJson.
        switch (getType()) {
            case TEXT:
                json.put("type", "JSON");
                break;
            case IMAGE:
                json.put("type", "Image");
                break;
            case BINARY:
                json.put("type", "File");
                break;
        }
        json.put("updated_at", DateHelper.stringFromDate(getUpdated()));
        if (mServerTimeStamp != null)
            json.put("server_time_stamp", DateHelper.stringFromDate(mServerTimeStamp));
        JSONObject attachment = new JSONObject();
        // Stores the raw mUrl, not getUrl(), so a relative URL stays relative when reloaded.
        attachment.put("url", mUrl);
        json.put("attachment", attachment);
        // Written as a string; JSONObject.getLong in fromJson accepts a numeric string.
        json.put("size", Long.toString(getSize()));
        return json;
    }

    public static ContentImpl fromJson(JSONObject obj) throws JSONException, ParseException {
        String title;
        try {
            title = obj.getString("title");
        } catch (JSONException e) {
            Log.e("Can't get title from " + obj.toString());
            throw e;
        }
        // Rejects titles whose file would resolve outside the cache dir, since the title is used
        // directly as the cache file name.
        if (!isInsideCacheDir(title)) {
            Log.e("Can't use title as file name: " + title);
            throw new ParseException("Can't use title as file name: " + title, 0);
        }
        ContentType type;
        try {
            type = parseContentType(obj.getString("type"));
        } catch (JSONException e) {
            Log.e("Can't get type from " + obj.toString());
            throw e;
        } catch (ParseException e) {
            Log.e("Can't parse content type from " + obj.toString());
            throw e;
        }
        String url;
        try {
            url = obj.getJSONObject("attachment").getString("url");
        } catch (JSONException e) {
            Log.e("Can't get url from " + obj.toString());
            throw e;
        }
        String updatedAt;
        try {
            updatedAt = obj.getString("updated_at");
        } catch (JSONException e) {
            Log.e("Can't get updatedAt from " + obj.toString());
            throw e;
        }
        Date updated;
        try {
            Date d = DateHelper.dateFromStringUnsafe(updatedAt);
            // Drops milliseconds, so 1500 ms becomes 1000 ms. server_time_stamp below is cut the
            // same way, so latestInCache compares whole seconds.
            updated = new Date(d.getTime() - d.getTime() % 1000);
        } catch (ParseException e) {
            Log.e("Can't parse date from " + updatedAt);
            throw e;
        }

        Date serverTimeStamp = null;
        // Optional: a missing, blank or unparsable value leaves it null, and the entry is then
        // treated as not cached.
        String stringTimeStamp = obj.optString("server_time_stamp", "").trim();
        if (!stringTimeStamp.equals("")) {
            try {
                Date d = DateHelper.dateFromStringUnsafe(stringTimeStamp);
                serverTimeStamp = new Date(d.getTime() - d.getTime() % 1000);
            } catch (ParseException e) {
                Log.e("Can't parse date from " + updatedAt);
            }
        }

        // A missing or non-numeric size still throws JSONException to the caller.
        long size = obj.getLong("size");
        return new ContentImpl(title, type, url, updated, size, serverTimeStamp);
    }

    private static boolean isInsideCacheDir(String title) {
        try {
            File dir = getCacheDir();
            String base = dir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "cache2" from matching base "cache".
            // A title such as "../x" canonicalizes outside the directory and is refused.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return new File(dir, title).getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // An I/O error while resolving paths counts as outside, so the entry is rejected.
            return false;
        }
    }

    private static ContentType parseContentType(String type) throws ParseException {
        if (type != null) {
            if (type.equals("Image"))
                return ContentType.IMAGE;
            else if (type.equals("File"))
                return ContentType.BINARY;
            else if (type.equals("JSON"))
                return ContentType.TEXT;
        }
        // Null, or any other name including a different letter case, fails.
        throw new ParseException("Can't parse content type from " + type, 0);
    }
}
