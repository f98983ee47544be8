/*
 * Keeps one in-memory list of cloud saves for all accounts, stores it as a JSON array in shared
 * preferences, and keeps each save's data in a cached file. The constructor restores the list from
 * preferences and then adds any cached files it does not already hold. refreshSaveGameList merges
 * the server listing into the list, flush uploads items not yet on the server, and delete removes
 * items locally or through the server first. Every change to the list's contents happens while
 * holding the lock on the list itself. dispose must be called last: it drops pending refresh
 * results, uploads what is left and persists the list.
 */
package net.belnetec.androidsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSaveManagerImpl implements CloudSaveManager, CloudSaveListStorage {

	/**
	 * Preferences key for the serialized list: the constructor reads it, storeCloudSaves writes it
	 * and clearCache removes it.
	 */
	private static final String KeyName = "61e145dd-88e3-46e0-978f-43e81a16ce8f";

	/**
	 * Set by dispose; background refresh work checks it and then neither merges results nor calls
	 * the listener.
	 */
	private boolean mDisposed;
	/**
	 * Each entry is matched by identifier (ignoring case) plus account id, so one identifier can
	 * exist once per account.
	 */
	private List<CloudSaveImpl> mCloudSaves = new ArrayList<CloudSaveImpl>();

	/**
	 * Only ASCII letters, digits, underscore and hyphen pass: "slot_1-a" is accepted, while "slot
	 * 1" and "café" are rejected.
	 */
	private static boolean isValidChar(char c){
		return (c >='a' && c<='z') || (c>='A' && c <='Z') || (c>='0' && c<='9') || c=='_' || c=='-';
	}

	/**
	 * Any failure while reading preferences is only logged, so the list stays empty and the file
	 * scan below still runs.
	 */
	public CloudSaveManagerImpl(){
		try{
			Context context = CurrentContextStorage.getAppContext();
			SharedPreferences prefs = ClientConfig.getSharedPrefs(context);
			String json = prefs.getString(KeyName, null);
			mCloudSaves = deserializeCloudSaves(json);
		} catch(Exception ex){
			Log.e("Can't deserialize cloud saves", ex);
		}
		// load saved games from file system
		List<CloudSaveImpl> additionalCloudSaves = new ArrayList<CloudSaveImpl>();
		File cacheDir = CloudSaveImpl.getCacheDirForAccounts();
		// listFiles returns null when the cache directory is missing, which skips the whole scan.
		File[] accountDirs = cacheDir.listFiles();
		if(accountDirs != null){
			for (File accountDir : accountDirs) {
				if(accountDir.isDirectory()){
					UUID accountId;
					try{
						// Each subdirectory name must parse as an account UUID; otherwise
						// fromString throws, and the catch below logs the directory and skips it.
						accountId =  UUID.fromString(accountDir.getName());
						File baseDir = new File(accountDir, CloudSaveImpl.SavesDirName);
						File[] files = baseDir.listFiles();
						if(files != null){
							for (File file : files) {
								CloudSaveImpl item = new CloudSaveImpl(file, this, accountId);
								additionalCloudSaves.add(item);
							}
						}
					}catch(Exception ex){
						Log.fw("Wrong name of account directory: '%s'", accountDir.getPath());
					}
				}
			}
		}

		synchronized(mCloudSaves){
			// add from additionalCloudSaves to mCloudSaves
			for(CloudSaveImpl item : additionalCloudSaves){
				// An entry already restored from preferences wins over one built from the same
				// file, so stored metadata is not replaced.
				CloudSave itemLoaded = getSaveGameImpl(mCloudSaves, item.getIdentifier(), item.getAccountId());
				if( itemLoaded == null){
					addItem(mCloudSaves, item);
				}
			}
		}

	}

	/**
	 * The order matters: the flag stops refresh callbacks first, flush blocks until pending
	 * uploads finish, and only then is the final list persisted.
	 */
	public void dispose(){
		mDisposed = true;
		flush();
		storeCloudSaves();
	}

	@Override
	public void storeCloudSaves(){
		Context context = CurrentContextStorage.getAppContext();
		SharedPreferences prefs = ClientConfig.getSharedPrefs(context);

		SharedPreferences.Editor editor = prefs.edit();

		// Serialization runs under the lock so the JSON is a consistent snapshot; apply() then
		// writes it asynchronously.
		synchronized(mCloudSaves){
			editor.putString(KeyName, serializeCloudSaves(mCloudSaves));
		}
		editor.apply();
		Log.d("Cloud saves list with " + mCloudSaves.size() + " item(s) stored");
	}

	@Override
	public void refreshSaveGameList(UUID accountId,  final CloudSaveRequestListener cloudSaveRequestListener) {

		// The no-argument Handler binds to the calling thread's Looper, so this must be called on
		// a thread that has one; both listener callbacks run there.
		final android.os.Handler handler = new android.os.Handler();
		// The account is resolved on the calling thread, before the network request is queued.
		final AccountImpl account = SdkInternal.getAccount(accountId);

		RequestExecutor.instance().execute(new Runnable() {
			public void run() {
			List<ServerItem> serverItems;
				try{
					serverItems = getServerItems(account);
				} catch(final Exception e){
					// After dispose, a failure is dropped without calling the listener.
					if (mDisposed) return;
					if(cloudSaveRequestListener != null){
						handler.post(new Runnable() {
							public void run() {
								cloudSaveRequestListener.onQueryFailed(e.getMessage());
							}
						});
					}
					return;
				}
				if (mDisposed) return;
				final List<ServerItem> finalServerItems = serverItems;
				handler.post(new Runnable() {
					public void run() {
						CloudSave[] items;
						synchronized(mCloudSaves){
							// The merge and the filtering share one lock hold, so the array handed
							// to the listener matches the merged state for this account.
							combineServerAndLocalItems(mCloudSaves, finalServerItems, CloudSaveManagerImpl.this, account);
							List<CloudSave> filteredList = getSaveGameListImpl(account.getId());
							items = filteredList.toArray(new CloudSave[0]);
						}
						if(cloudSaveRequestListener != null)
							cloudSaveRequestListener.onQuerySucceeded(items);
					}
				});
			}
		});
	}

	/**
	 * without upload to storage server
	 */
	@Override
	public CloudSave getSaveGame(String identifier) {
		synchronized(mCloudSaves){
			return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getMainAccount().getId());
		}
	}

	@Override
	public CloudSave getSaveGame(String identifier, UUID accountId) {
		synchronized(mCloudSaves){
			return getSaveGameImpl(mCloudSaves, identifier, SdkInternal.getAccount(accountId).getId());
		}
	}

	/**
	 * Linear scan returning the first match or null; for example, "Slot1" finds a stored "slot1"
	 * for the same account.
	 */
	private static CloudSave getSaveGameImpl(List<CloudSaveImpl> saves, String identifier, UUID accountId) {
		assert saves!=null;
		for(CloudSaveImpl s: saves){
			if ((s.getIdentifier().equalsIgnoreCase(identifier)) && EqualsHelper.equals(s.getAccountId(), accountId))
				return s;
		}
		return null;
	}

	/**
	 * get exists or create new, also add to internal list
	 */
	@Override
	public CloudSave getOrCreateNew(String identifier) throws IllegalArgumentException {
		// Passes a null account id on to SdkInternal.getAccount for resolution.
		return getOrCreateNew(identifier, null);
	}

	@Override
	public CloudSave getOrCreateNew(String identifier, UUID accountId) throws IllegalArgumentException {
		final AccountImpl account = SdkInternal.getAccount(accountId);
		CloudSave item;
		// The parameter is replaced by the resolved account's id, so both the lookup and any new
		// item use it.
		accountId = account.getId();
		synchronized(mCloudSaves){
			item = getSaveGameImpl(mCloudSaves, identifier, accountId);
			if(item == null){
				// The identifier is checked only when a new item is created; an existing match is
				// returned as is.
				if (!checkIdentifierValid(identifier))
					throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
				CloudSaveImpl newItem = new CloudSaveImpl(identifier, this, accountId);
				addItem(mCloudSaves, newItem);
				item = newItem;
			}
		}
		return item;
	}

	@Override
	public List<CloudSave> getSaveGameList(UUID accountId) {
		final AccountImpl account = SdkInternal.getAccount(accountId);
		accountId = account.getId();
		synchronized(mCloudSaves){
			return getSaveGameListImpl(accountId);
		}
	}


	/**
	 * filter by account id
	 * @return filtered list
	 */
	public List<CloudSave> getSaveGameListImpl(UUID accountId) {
		// Does not lock by itself; both callers in this class call it inside
		// synchronized(mCloudSaves).
		ArrayList<CloudSave> resultList = new ArrayList<CloudSave>(mCloudSaves.size());
		for(CloudSaveImpl item : mCloudSaves){
			if (EqualsHelper.equals(item.getAccountId(), accountId))
				resultList.add(item);
		}

		return resultList;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public List<CloudSave> getAllSaveGameList() {
		// Returns the internal list itself through an unchecked cast, not a copy.
		return (List<CloudSave>) (List) mCloudSaves;
	}

	@Override
	public CloudSave put(File src, String identifier, UUID accountId) throws IOException, IllegalArgumentException {
		CloudSaveImpl item = null;

		// Both checks run before the list is touched, so a bad identifier or a missing source
		// leaves no new entry behind.
		if (!checkIdentifierValid(identifier))
			throw new IllegalArgumentException(String.format("Save identifier '%s' is not valid.", identifier));
		if (!src.exists())
			throw new FileNotFoundException("File '"+src.getAbsolutePath()+"' does not exist!");

		AccountImpl account = SdkInternal.getAccount(accountId);
		// add to list
		synchronized (mCloudSaves) {
			// An existing save for this identifier and account is reused, so putting the same
			// identifier again overwrites its file.
			item = (CloudSaveImpl) getSaveGameImpl(mCloudSaves, identifier, account.getId());
			if (item == null){
				// new file
				item = new CloudSaveImpl(identifier, this, account.getId());
				addItem(mCloudSaves, item);
			}

		}

		// copy file if needed
		if(!item.getFile().equals(src)){
			// delete file if is already exists
			if (item.getFile().exists())
				item.getFile().delete();
			// copy file to cache
			SdkUtils.ensureDirForFileExists(item.getFile());
			// The copy happens outside the lock; the item is already in the list while its file is
			// being written.
			SdkUtils.copyFile(src, item.getFile());
			// Copying the source's modification time keeps the cached file's timestamp equal to
			// the source's.
			item.getFile().setLastModified(src.lastModified());
		}
		// The item is marked modified even when src is already its cache file and nothing was
		// copied.
		item.setCacheModified();

		storeCloudSaves();
		return item;
	}

	@Override
	public void delete(CloudSave cloudSave, final AsyncTaskListener listener) {

		CloudSaveImpl cloudSaveImpl = (CloudSaveImpl) cloudSave;
		// A save with no server copy is removed at once and the listener is called synchronously
		// on the caller's thread.
		if(!cloudSaveImpl.hasCopyOnServer()){
			deleteFromClient(cloudSaveImpl);
			if(listener != null)
				listener.onTaskSucceeded();
		}else{
			deleteFromServer(cloudSaveImpl, listener);
		}
	}

	/**
	 * Deletes the cached file first, then removes the matching entry and persists the list while
	 * still holding the lock.
	 */
	private void deleteFromClient(CloudSaveImpl cloudSaveToDelete){

		File file = cloudSaveToDelete.getFile();
        if(file.exists())
            file.delete();

		// remove from list
		AccountImpl account = SdkInternal.getAccount(cloudSaveToDelete.getAccountId());
        final UUID accountId = account.getId();
		
        synchronized(mCloudSaves){
        	CloudSave item = getSaveGameImpl(mCloudSaves, cloudSaveToDelete.getIdentifier(), accountId);
            if(item != null)
                mCloudSaves.remove(item);
            storeCloudSaves();
		}
	}

	/**
	 * The local entry is removed only after the DELETE request succeeds; on failure both the entry
	 * and its file stay and the listener gets the error text.
	 */
	private void deleteFromServer(final CloudSaveImpl cloudSave,final AsyncTaskListener listener){

		final AccountImpl account = SdkInternal.getAccount(cloudSave.getAccountId());
		final android.os.Handler handler = new android.os.Handler();

		RequestExecutor.instance().execute(new Runnable() {
			public void run() {
				try{
					URL urlDelete = new URL(ClientConfig.getStorageDeleteUrl(cloudSave.getIdentifier()));
					HttpHelper.sendDelete(-1, urlDelete,account);
				} catch(final Exception e){
					Log.e("Error deleting cloud save", e);
					if(listener != null){
						handler.post(new Runnable() {
							public void run() {
								listener.onTaskFailed(e.getLocalizedMessage());
							}
						});
					}
					return;
				}
				// Runs on the executor thread and takes the list lock itself; only the listener
				// call is posted back to the handler.
				deleteFromClient(cloudSave);
				if(listener != null)
					handler.post(new Runnable() {
						public void run() {
							listener.onTaskSucceeded();
						}
					});
			}
		});
	}

	private static ServerItem findServerItemByName(List<ServerItem> serverItems, String filename){
		for(ServerItem item : serverItems)
			if(item.filename.equalsIgnoreCase(filename))
				return item;
		return null;
	}

	/**
	 * Works in three passes: update or mark local items of this account, add server items that
	 * have no local match, then remove the marked items and their files. Removal is deferred
	 * because removing from saves while iterating it would throw ConcurrentModificationException.
	 * For example, uploaded local A missing on the server is removed, never-uploaded local B is
	 * kept, and server-only C is added.
	 */
	private static void combineServerAndLocalItems(List<CloudSaveImpl> saves, List<ServerItem> serverItems, CloudSaveListStorage storage, AccountImpl account){
		if(saves == null)
			throw new AssertionError("saves is null");
		if(serverItems == null)
			throw new AssertionError("serverItems is null");
		if(account == null)
			throw new AssertionError("account is null");
		List<CloudSaveImpl> itemsToRemove = new ArrayList<CloudSaveImpl>();
		for(CloudSaveImpl item: saves){
			if(EqualsHelper.equals(item.getAccountId(), account.getId())){
				ServerItem si = findServerItemByName(serverItems, item.getIdentifier());
				// An item absent from the server that was never uploaded is kept, since it is
				// still waiting for upload.
				if(si == null && item.uploadedToServer()){
					itemsToRemove.add(item);
					continue;
				}	
				if(si != null){
					item.updateServerItem(si);
					Log.v("Cloud save updated: "+item);
				}
			}
		}
		for(ServerItem si : serverItems){
			CloudSave item = getSaveGameImpl(saves, si.filename, account.getId());
			if(item == null)
				addItem(saves, new CloudSaveImpl(si, storage, account.getId()));
		}
		// remove from saves
		for(CloudSaveImpl item : itemsToRemove){
			saves.remove(item);
			File file = item.getFile();
			if(file.exists())
				file.delete();
			Log.v("Cloud save removed: "+item);
		}
	}

	private static String serializeCloudSaves(List<CloudSaveImpl> saves){
		JSONArray arr = new JSONArray();
		// An item whose toJson throws is logged and left out, so it disappears from the stored
		// list.
		for(CloudSaveImpl item: saves){
			try{
				JSONObject json = item.toJson();
				arr.put(json);
			}catch(JSONException e){
				Log.e("Can't convert object "+item.toString()+" to json");
			}
		}
		return arr.toString();
	}

	private List<ServerItem> getServerItems(AccountImpl account) throws IOException, ServerSideException, JSONException{

		HttpGet request = HttpHelper.requestGet(ClientConfig.getStorageListUrl());
		// Sends the listing request with the account's credentials and returns the raw response
		// body.
		String response = HttpHelper.sendRequest(-1, request, account);
		return parseServerItems(response);
	}

	/**
	 * A malformed top-level array is logged and rethrown. Bad dates or sizes in one entry skip
	 * only that entry, but a JSONException from a missing field in fromJson is not caught here and
	 * aborts the whole parse.
	 */
	private List<ServerItem> parseServerItems(String json)throws JSONException{
		JSONArray arr;
		try{
			arr = new JSONArray(json);
		} catch(JSONException ex){
			Log.e("Can't parse json: "+json, ex);
			throw ex;
		}

		List<ServerItem> result = new ArrayList<ServerItem>();
		for(int i = 0; i < arr.length(); i++){
			JSONObject obj = arr.getJSONObject(i);
			try{
				ServerItem item = ServerItem.fromJson(obj);
				result.add(item);
			}catch(ParseException ex){
				Log.e("Can't parse server item from "+obj.toString(), ex);
			}catch(NumberFormatException ex){
				Log.e("Can't parse server item from "+obj.toString(), ex);
			}
		}
		return result;
	}

	/**
	 * A null string means nothing was stored yet and yields an empty list; entries that fail to
	 * parse are logged and skipped, and addItem drops duplicates.
	 */
	private List<CloudSaveImpl> deserializeCloudSaves(String json) throws JSONException, ParseException {

		ArrayList<CloudSaveImpl> result = new ArrayList<CloudSaveImpl>();
		if(json == null){
			Log.d("Local cloud saves list not exists!");
		}else{
			Log.v("Clouds saves json: '"+json+"'");
			JSONArray arr;
			try{
				arr = new JSONArray(json);
			}catch(JSONException ex){
				Log.e("Can't parse json: "+json, ex);
				throw ex;
			}
			if(arr != null)
				for(int i = 0; i < arr.length(); i++){
					JSONObject obj = arr.getJSONObject(i);
					try{
                        addItem(result, CloudSaveImpl.fromJson(obj, this));
					}catch(JSONException ex){
						Log.e("Can't parse cloud save from "+obj.toString(), ex);
					}catch(ParseException ex){
						Log.e("Can't parse cloud save from "+obj.toString(), ex);
					}catch(NumberFormatException ex){
						Log.e("Can't parse cloud save from "+obj.toString(), ex);
					}
				}
			else throw new JSONException("Can't parse json: "+json);
			Log.d("Clouds saves list with "+result.size()+" item(s) restored");
		}
		return result;
	}

    /**
     * Blocks the caller until every pending upload finishes; if interrupted, it logs and returns
     * without waiting further.
     */
    @Override
    public void flush() {
        Log.d("Flushing...");
        Thread thread = flushAsync();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.w("Interrupted exception", e);
        }
        Log.d("Flushing finished");
    }

    private Thread flushAsync() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
            	CloudSaveImpl[] items;
                synchronized(mCloudSaves){
                    // The snapshot lets uploads run without holding the lock, so other calls can
                    // still use the list during a slow upload.
                    items = mCloudSaves.toArray(new CloudSaveImpl[0]);
                }
                for (CloudSaveImpl item: items) {
                    if(!item.uploadedToServer()){
                        item.uploadSync();
                    }
                }
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }

    /**
     * Empties the list under the lock, then clears preferences and deletes the cached files.
     * No server calls are made.
     */
    @Override
    public void clearCache() {
    	List<CloudSaveImpl> itemsToRemove;
    	synchronized (mCloudSaves) {
    		// The copy lets the files be deleted after the lock is released.
    		itemsToRemove =  new ArrayList<CloudSaveImpl>(mCloudSaves);
    		mCloudSaves.clear();
		}
        Context context = CurrentContextStorage.getAppContext();
		SharedPreferences prefs = ClientConfig.getSharedPrefs(context);

		SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KeyName);
		editor.apply();

		for(CloudSaveImpl item: itemsToRemove) {
			item.getFile().delete();
		}
    }

    /**
     * Null or empty strings are rejected, and one disallowed character is enough to fail: "a-b"
     * passes, "a.b" fails.
     */
    public boolean checkIdentifierValid(String identifier){
		if(identifier==null || identifier.length()==0)
			return false;
		for (int i=0; i< identifier.length(); i++){
			if (!isValidChar(identifier.charAt(i)))
				return false;
		}
		return true;
	}

	private static void addItem(List<CloudSaveImpl> list, CloudSaveImpl item) {
		// Duplicates are judged by CloudSaveImpl's equals through contains; a duplicate is
		// silently skipped.
		if(!list.contains(item)){
			Log.v(Thread.currentThread().getStackTrace()[2].getMethodName()+": clouds save added: "+item);
			list.add(item);
		}
	}
}
