/*
 * Persists the current list of cloud saves. CloudSaveImpl calls it after each successful upload or
 * download.
 */
package net.belnetec.androidsdk.storage;

public interface CloudSaveListStorage
{
	void storeCloudSaves();
}
