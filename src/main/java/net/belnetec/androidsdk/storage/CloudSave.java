/*
 * Contract for one cloud save: its identifier and local file, its size, date and remote hash,
 * whether the cache or the server holds the newer copy, and uploads and downloads reported to
 * listeners.
 */
package net.belnetec.androidsdk.storage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface CloudSave
{
	String getIdentifier();
	Date getModified();
	long getSize();
	String getRemoteHash();
	boolean latestInCache();
	boolean uploadedToServer();
	File getFile();
	String getFilePath();
	void updateFromFile(File src) throws IOException;
	void upload(AsyncTaskListener listener);
	void forceUpload(AsyncTaskListener listener);
	void download(CloudSaveDownloadListener listener);
	void forceDownload(CloudSaveDownloadListener listener);
	void setCacheModified();
}
