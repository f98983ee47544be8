/*
 * Manages cloud saves per account. It looks up saves or creates them by file name, lists an
 * account's saves and refreshes them from the server with a listener, deletes saves, and adds a
 * local file as a save with put. It also offers cache clearing and flush. The overloads without an
 * account id take no account argument.
 */
package net.belnetec.androidsdk.storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface CloudSaveManager
{
	CloudSave getSaveGame(String name);
	CloudSave getSaveGame(String filename, UUID accountId);
	CloudSave getOrCreateNew(String filename) throws IllegalArgumentException;
	CloudSave getOrCreateNew(String filename, UUID accountId) throws IllegalArgumentException;
	List<CloudSave> getSaveGameList(UUID accountId);
	void refreshSaveGameList(UUID accountId, CloudSaveRequestListener listener);
	void delete(CloudSave file, AsyncTaskListener listener);
	void clearCache();
	CloudSave put(File file, String filename, UUID accountId) throws IOException, IllegalArgumentException;
	void flush();
}
