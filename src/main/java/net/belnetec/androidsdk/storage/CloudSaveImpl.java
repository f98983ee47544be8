/*
 * Implements a cloud save backed by a file in the account's "saves" cache directory, together with
 * the server's metadata for that file. Freshness comes from comparing the server item's updated_at
 * with mServerTimeStamp. If they are equal, cache and server agree; if the stamp is later, the
 * local copy changed and awaits upload; if it is earlier, the server holds newer data. Uploads and
 * downloads run on the RequestExecutor and replace the server item or the file. They then set the
 * file's modification time and the stamp to updated_at, persist the list through the weakly held
 * storage, and notify listeners through a Handler created on the calling thread.
 */
package net.belnetec.androidsdk.storage;

import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.DownloadController;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveImpl implements CloudSave
{
	public static final String SavesDirName = "saves";
	
	/**
	 * Progress is posted only when the percentage has advanced by more than ten points since the
	 * last report.
	 */
	private final static float PercentThreshold = 10.0f;
	
	private File                          mFile;
	/**
	 * Set to updated_at after a transfer, and to updated_at plus one millisecond by
	 * setCacheModified.
	 */
	private Date                          mServerTimeStamp;
	private ServerItem                    mServerItem;
	/**
	 * Held weakly so this save does not keep the storage alive. If the storage has been collected,
	 * storeSavesList does nothing.
	 */
	private WeakReference<CloudSaveListStorage>	mSaveListStorage;
	private UUID mAccountId;
	
	public CloudSaveImpl(String filename, CloudSaveListStorage saveListStorage, UUID accountId)
	{
		// fileInCacheDir throws IllegalArgumentException if the name resolves outside the
		// account's saves directory.
		this(fileInCacheDir(accountId, filename), saveListStorage, accountId);
	}
	
	public CloudSaveImpl(File file, CloudSaveListStorage saveListStorage, UUID accountId)
	{
		super();
		if (accountId == null)
		{
	    	throw new AssertionError("accountId is null");
		}
		
		mFile = file;
		// A save created from a local file starts with a fresh ServerItem that has only the file
		// name filled in.
		mServerItem = new ServerItem();
		mServerItem.filename = mFile.getName();
		// An existing file supplies its modification time as the stamp. Otherwise the fresh item's
		// own updated_at is used.
		mServerTimeStamp = mFile.exists() ? new Date(mFile.lastModified()) : mServerItem.updated_at;
		mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveListStorage);
		mAccountId = accountId;
		
		Log.v("mServerTimeStamp from file: " + mServerTimeStamp);
	}

	public CloudSaveImpl(ServerItem item, CloudSaveListStorage saveListStorage, UUID accountId)
	{
		super();
		if (accountId == null)
		{
	    	throw new AssertionError("accountId is null");
		}
		
		mServerItem = item;
		// The stamp equals updated_at, so the save counts as uploaded, and as latest in cache
		// exactly when the file exists.
		mServerTimeStamp = mServerItem.updated_at;
		mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveListStorage);
		mFile = fileInCacheDir(accountId, item.filename);
		mAccountId = accountId;
	}
	
	/**
	 * Used only by fromJson, which fills in the remaining fields.
	 */
	private CloudSaveImpl(CloudSaveListStorage saveListStorage)
	{
		mSaveListStorage = new WeakReference<CloudSaveListStorage>(saveListStorage);
	}
	
	//========================================================
	// Public methods
	//========================================================
	@Override
	public String getIdentifier()
	{
		return mFile.getName();
	}

	@Override
	public Date getModified()
	{
		// Reports the local file's date while the cache is current, and the server's date
		// otherwise.
		return latestInCache() ? new Date(mFile.lastModified()) : mServerItem.updated_at;
	}

	@Override
	public long getSize()
	{
		return latestInCache() ? mFile.length() : mServerItem.size;
	}

	@Override
	public String getRemoteHash()
	{
		return (hasCopyOnServer()) ? mServerItem.md5 : null;
	}

	@Override
	public boolean latestInCache()
	{
		// Example: with updated_at at 1000 ms, a stamp of 1000 or 1001 returns true if the file
		// exists, while a stamp of 999 returns false because the server copy is newer.
		return mFile.exists() && (mServerItem.updated_at.getTime() <= mServerTimeStamp.getTime());
	}

	@Override
	public boolean uploadedToServer()
	{
		// A missing local file has nothing to upload, so it reports true and upload skips the
		// network.
		if (!mFile.exists())
		{
			Log.fd("file %s not exists", getFilePath());
			return true;
		}

		Log.fd("updated_at: %s, server_timestamp: %s", mServerItem.updated_at.toString(), mServerTimeStamp.toString());
		// Example: after setCacheModified the stamp is updated_at + 1, so this returns false until
		// an upload resets the stamp.
		if (mServerItem.updated_at.getTime() < mServerTimeStamp.getTime())
		{
			return false;
		}

		return true;
	}

	public boolean hasCopyOnServer()
	{
		// A null or empty md5 means there is no server copy, and getRemoteHash then returns null.
		return mServerItem.md5 != null && !mServerItem.md5.equals("");
	}

	@Override
	public File getFile() {
		return mFile;
	}

	@Override
	public String getFilePath() {
		return mFile.getAbsolutePath();
	}

	/**
	 * The stamp is left unchanged, so a new item with a later updated_at makes latestInCache false
	 * and lets download fetch it.
	 */
	public void updateServerItem(ServerItem serverItem)
	{
		mServerItem = serverItem;
	}

	public UUID getAccountId()
	{
		return mAccountId;
	}
	
	public UUID getUid()
	{
		return mServerItem.uid;
	}
	
	public void updateFromFile(File src) throws IOException
	{
		if (!src.exists())
			throw new FileNotFoundException("File " + src.getAbsolutePath() + " does not exist!");
		// The copy is skipped when src already is the cache file. Otherwise the old file is
		// deleted and its directory created before copying.
		if (!src.getPath().equals(mFile.getPath()))
		{
			if (mFile.exists())
				mFile.delete();
			SdkUtils.ensureDirForFileExists(mFile);
			SdkUtils.copyFile(src, mFile);
		}
		// Runs in both cases, so the save is marked as locally modified and awaiting upload.
		setCacheModified();
	}
	
	public void upload(final AsyncTaskListener listener)
	{
		// No local change means no network call, and the listener is called at once on the
		// caller's thread.
		if (uploadedToServer())
		{
			Log.d("Save already uploaded to server");
			if (listener != null)
				listener.onTaskSucceeded();
		}
		else
			performUpload(listener);
	}

	public void forceUpload(final AsyncTaskListener listener)
	{
		performUpload(listener);
	}
	
	private void performUpload(final AsyncTaskListener listener)
	{
		// A Handler made here posts callbacks back to the calling thread's Looper, so that thread
		// must have one.
		final Handler handler = new Handler();
		final AccountImpl account = SdkInternal.getAccount(mAccountId);
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					SdkUtils.ensureDirForFileExists(mFile);
					String res = HttpHelper.uploadFile(
							-1, 
							mFile, 
							new URL(ClientConfig.getStorageUploadUrl()), 
							account
						);
					// The server's reply replaces the item. Setting the file time and the stamp to
					// its updated_at makes both latestInCache and uploadedToServer true
					// afterwards.
					mServerItem = ServerItem.fromJson(new JSONObject(res));
					mFile.setLastModified(mServerItem.updated_at.getTime());
					mServerTimeStamp = mServerItem.updated_at;
					storeSavesList();
				}
				catch (final Exception e)
				{
					Log.e("Error uploading cloud save", e);
					if (listener != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								listener.onTaskFailed(e.getLocalizedMessage());
							}
						});
					// Returning here keeps the success callback from also being posted.
					return;
				}
				if (listener != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							listener.onTaskSucceeded();
						}
					});
			}
		});
	}
	
	/** Upload method for temporary situations (call from non-ui thread)
	 * WARNING: this method is not async.
	 */
	public void uploadSync()
	{
		try {
			SdkUtils.ensureDirForFileExists(mFile);
			String res = HttpHelper.uploadFile(
					-1,
					mFile, 
					new URL(ClientConfig.getStorageUploadUrl()), 
					SdkInternal.getAccount(mAccountId)
				);
	
			mServerItem = ServerItem.fromJson(new JSONObject(res));
			mFile.setLastModified(mServerItem.updated_at.getTime());
			mServerTimeStamp = mServerItem.updated_at;
			storeSavesList();
		} catch (Exception e) {
			Log.e("Error uploading cloud save", e);
		}
	}

	public void download(CloudSaveDownloadListener listener)
	{
		// When the cache is current, the listener succeeds synchronously without any transfer.
		if (latestInCache())
		{
			if (listener != null)
				listener.onDownloadSucceeded(this);
		}
		else
			performDownload(listener);
	}

	public void forceDownload(CloudSaveDownloadListener listener)
	{
		performDownload(listener);
	}

	@Override
	public String toString()
	{
		String str = "";
		str += "CloudSave: {" + "\r\n";
		str += "\tuid: " + getUid() + ",\r\n";
		str += "\tname: " + getIdentifier() + ",\r\n";
		str += "\tsize: " + getSize() + ",\r\n";
		str += "\tmodified: " + getModified() + ",\r\n";
		str += "\tin cache: " + latestInCache() + ",\r\n";
		str += "\tuploaded: " + uploadedToServer() + ",\r\n";
		str += "\ttimestamp: " + mServerTimeStamp + ",\r\n";
		str += "\tserver_item: { " + mServerItem.toString() + " },\r\n";
		str += "\tfile: { last_modified: " + new Date(mFile.lastModified()).toString() + ", size: " + mFile.length() + " },\r\n";
		str += "}";
		return str;
	}

    @Override
    public void setCacheModified()
    {
        // One millisecond past updated_at makes uploadedToServer false, while latestInCache stays
        // true as long as the file exists.
        mServerTimeStamp = new Date(mServerItem.updated_at.getTime() + 1);
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("server_item", mServerItem.toJson());
        // The stamp is stored as a DateHelper string and read back by fromJson.
        result.put("server_time_stamp", DateHelper.stringFromDate(mServerTimeStamp));
        result.put("account_id", mAccountId);
        return result;
    }

    public static CloudSaveImpl fromJson(JSONObject json, CloudSaveListStorage saveListStorage) throws JSONException, ParseException
    {
        CloudSaveImpl result = new CloudSaveImpl(saveListStorage);
        result.mServerItem = ServerItem.fromJson(json.getJSONObject("server_item"));
        result.mServerTimeStamp = DateHelper.dateFromString(json.optString("server_time_stamp"));
        // A record without an account id is assigned to the main account.
        result.mAccountId = JsonHelper.optUuid(json, "account_id", SdkInternal.getMainAccount().getId());
        // The file path is not stored. It is rebuilt from the account and the server file name.
        result.mFile = fileInCacheDir(result.mAccountId, result.mServerItem.filename);
		return result;
    }

	private static File fileInCacheDir(UUID accountId, String filename)
	{
		File dir = getCacheDirForAccount(accountId);
		File file = new File(dir, filename);
		try
		{
			// Compares canonical paths, with the separator appended so that a sibling such as
			// "saves2" does not match the prefix. A name such as "../x" resolves outside the
			// directory and is rejected.
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				throw new IllegalArgumentException("Invalid save file name '" + filename + "'");
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Invalid save file name '" + filename + "'", e);
		}
		return file;
	}

	public static File getCacheDirForAccounts()
	{
		return ClientConfig.getFilesDirForAccounts();
	}
	
	public static File getCacheDirForAccount(UUID accountId)
	{
		return new File(ClientConfig.getFilesDirForAccount(accountId), SavesDirName);
	}

	public static boolean ensureCacheDirExistsForAccount(UUID accountId)
	{
		File dir = getCacheDirForAccount(accountId);
    	// An existing directory counts as success, and mkdirs also creates missing parents.
    	if (!dir.exists() && !dir.mkdirs())
		{
			Log.e("Can't create directory '" + dir.getAbsolutePath() + "'");
			return false;
		}
    	return true;
	}

	private void performDownload(final CloudSaveDownloadListener listener)
	{
		// Without server metadata there is nothing to fetch, so the failure is reported
		// synchronously.
		if (mServerItem == null)
		{
			if (listener != null)
				listener.onDownloadFailed(this, "Item " + getIdentifier() + " not found on server");
			return;
		}

		final AccountImpl account = SdkInternal.getAccount(mAccountId);
		final Handler handler = new Handler();
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d("Downloading file " + mServerItem.filename);
				try
				{
					SdkUtils.ensureDirForFileExists(mFile);
					HttpHelper.downloadContentToFileAuthorized(
						-1,
						ClientConfig.getStorageDownloadUrl(mServerItem.filename),
						mFile,
						account,
						new DownloadController()
						{
							private float mPercent = 0.0f;
							@Override
							public boolean isInterrupted()
							{
								return false; // TODO check external interrupt right?
							}
							@Override
							public void onBytesDownloaded(final long bytesTotal)
							{
								// Example: with a size of 1000, 150 bytes gives 15, which is more
								// than 0 + 10, so it is reported and mPercent becomes 15. At 260
								// bytes the value is 26, more than 25, so it is reported again.
								final float newPercent = bytesTotal * 100.0f / mServerItem.size;
								if (newPercent > mPercent + PercentThreshold)
								{
									if (listener != null) handler.post( new Runnable()
									{
										@Override
										public void run()
										{
											listener.onDownloadProgress(CloudSaveImpl.this, newPercent);
										}
									} );
									mPercent = newPercent;
								}
							}
						}
					);
					Log.d("File " + mServerItem.filename + " downloaded");
					// Aligning the file time and the stamp with updated_at makes latestInCache
					// true for this download.
					mFile.setLastModified(mServerItem.updated_at.getTime());
					mServerTimeStamp = mServerItem.updated_at;
					storeSavesList();
				}
				catch (final Exception e)
				{
					Log.e("Unexpected exception when downloading file " + mServerItem.filename, e);
					if (listener != null) handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							listener.onDownloadFailed(CloudSaveImpl.this, e.getLocalizedMessage());
						}
					} );
					return;
				}
				if (listener != null) handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						listener.onDownloadSucceeded(CloudSaveImpl.this);
					}
				} );
			}
		});
	}
	
	private void storeSavesList()
	{
		// Skipped when the storage has already been garbage-collected.
		final CloudSaveListStorage storage = mSaveListStorage.get();
		if (storage != null)
		{
			storage.storeCloudSaves();
		}
	}
}
