/*
 * Fetches the remote content list, or one content item by title, with authenticated HTTP GET
 * requests off the calling thread. Results come back on the calling thread through an Android
 * Handler. A list query first registers its listener. It then either joins a download already
 * running or starts a low-priority worker thread. When that worker ends, every registered listener
 * gets the one success or failure, and the listener list is emptied. The last parsed list is also
 * kept for getContentList. dispose only stops results from being posted; it does not stop a
 * running worker.
 */
package net.belnetec.androidsdk.rcontent;

import android.os.Handler;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListDownloader {
    /**
     * Worker of the current list download; while it is alive, further list queries only add their
     * listener.
     */
    private Thread mBackgroundThread;
    /**
     * Last successfully downloaded list, null until the first success; a failed download leaves it
     * unchanged.
     */
    private List<ContentImpl> mContentInfoList;
    /**
     * Workers check this before posting, so downloads finishing after dispose are dropped;
     * runnables already posted still run.
     */
    private boolean mDisposed = false;
    /**
     * Guards mContentInfoList only; the listener list is locked on itself.
     */
    private Object mSync = new Object();
    /**
     * Listeners waiting for the running list download; emptied after each notification, so a later
     * query must pass its listener again.
     */
    private List<ListDownloadFinishedListener> mListeners = new ArrayList<ListDownloadFinishedListener>();

    public ResourceListDownloader() {
        Log.i("ResourceListDownloader created");
    }

    public void dispose() {
        Log.i("ResourceListDownloader disposed");
        mDisposed = true;
    }

    public void queryContentList(final AccountImpl account, ListDownloadFinishedListener listener) {
        // add listener
        if (listener != null) {
            this.addDownloadListener(listener);
        }
        // check if we already have background thread running
        if (mBackgroundThread != null && mBackgroundThread.isAlive()) {
            // The listener was already added above, so it is notified when the running download
            // finishes.
            Log.w("Async downloading already started");
            return;
        }
        // we don't have running background thread - start downloading asynchronously
        startProcess(account);

    }

    public void queryContentInfo(final String title, final AccountImpl account,
                               final ContentInfoQueryListener listener) {

        Log.d("Start downloading content list asynchronously");
        // Handler binds to the calling thread's Looper, so the listener runs on this thread; the
        // caller must have a Looper.
        final Handler handler = new Handler();
        // Nothing checks for a request already in flight, so each call sends its own request and
        // calls its own listener directly, bypassing mListeners.
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                final ContentImpl contentInfoImpl;
                try {
                    contentInfoImpl = ResourceListDownloader.downloadAndParseContentByTitle(title, account);
                } catch (final Exception ex) {
                    if (!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.queryFailed(ex.getMessage());
                            }
                        });
                    }
                    // exit from thread
                    return;
                }
                // content info downloaded successfully
                if (!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.querySucceeded(contentInfoImpl);
                        }
                    });
                }
            }
        });
    }

    private void startProcess(final AccountImpl account) {
        Log.d("Start downloading content list asynchronously");

        // Created on the caller's thread so that results posted from the worker run there.
        final Handler handler = new Handler();
        mBackgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContentImpl> infoList;
                try {
                    infoList = ResourceListDownloader.downloadAndParseContentList(account);
                } catch (final Exception ex) {
                    if (!mDisposed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDownloadFailed(ex);
                            }
                        });
                    }
                    // exit from thread
                    return;
                }
                // content list downloaded successfully
                setAllContentInfo(infoList);
                // The list is stored above even after dispose, so getContentList still sees it;
                // only the callbacks are skipped.
                if (!mDisposed) {
                    final Content[] contentInfoArr = infoList.toArray(new Content[0]);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            nofityDownloadSucceeded(contentInfoArr);
                        }
                    });
                }
            }
        });
        // lower priority than UI
        mBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        mBackgroundThread.start();
    }

    /**
     * Runs on the Handler's thread and passes the same array to each listener in registration
     * order, then forgets them all.
     */
    private void nofityDownloadSucceeded(Content[] contentInfoList) {
        Log.d("Remote content list download succeeded!");
        // notify listeners
        synchronized (mListeners) {
            for (ListDownloadFinishedListener listener : mListeners) {
                listener.onDownloadSucceeded(contentInfoList);
            }
            mListeners.clear();
        }
    }

    /**
     * Mirrors the success path; listeners receive only the exception message, which may be null.
     */
    private void notifyDownloadFailed(Exception ex) {
        Log.e("Remote content list download failed", ex);
        // notify listeners
        synchronized (mListeners) {
            for (ListDownloadFinishedListener listener : mListeners) {
                listener.onDownloadFailed(ex.getMessage());
            }
            mListeners.clear();
        }
    }

    private void addDownloadListener(ListDownloadFinishedListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
            Log.d("Resource list download listener added. Total listeners: " + mListeners.size());
        }
    }

    /**
     * Returns the stored list object itself, not a copy; null before the first successful
     * download.
     */
    public List<ContentImpl> getContentList() {
        synchronized (mSync) {
            return mContentInfoList;
        }
    }

    private void setAllContentInfo(List<ContentImpl> list) {
        synchronized (mSync) {
            mContentInfoList = list;
        }
    }

    /**
     * Blocking, so only workers call it; network, server and parse exceptions propagate to the
     * worker, which reports them as a failure.
     */
    private static List<ContentImpl> downloadAndParseContentList(AccountImpl account) throws IOException, ServerSideException, JSONException, ParseException {
        String json = requestContentList(account);
        return ContentImpl.parseContentInfoList(json);
    }

    private static String requestContentList(AccountImpl account) throws IOException, ServerSideException {
        HttpGet request = HttpHelper.requestGet(ClientConfig.getRemoteContentUrl());
        return HttpHelper.sendRequest(-1, request, account);
    }

    private static ContentImpl downloadAndParseContentByTitle(String title, AccountImpl account) throws IOException, ServerSideException, JSONException, ParseException {
        String json = requestContentInfoByTitle(title, account);
        // The body must be a single JSON object; anything else throws JSONException and reaches
        // the listener through queryFailed.
        return ContentImpl.fromJson(new JSONObject(json));
    }

    private static String requestContentInfoByTitle(String title, AccountImpl account) throws IOException, ServerSideException {
        // The title is appended to the URL as an encoded query value.
        HttpGet request = HttpHelper.requestGet(ClientConfig.getSingleRemoteContentUrl() + URLEncoder.encode(title, "UTF-8"));
        // Example: the title "Top News" is sent as "Top+News", since URLEncoder encodes a space as
        // '+'.
        return HttpHelper.sendRequest(-1, request, account);
    }
}
