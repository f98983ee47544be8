/*
 * Receives progress, success and failure callbacks for a cloud save download, each naming the save
 * involved.
 */
package net.belnetec.androidsdk.storage;

public interface CloudSaveDownloadListener
{
	void onDownloadProgress(CloudSave file, float percent);
	void onDownloadSucceeded(CloudSave file);
	void onDownloadFailed(CloudSave file, String error);
}
