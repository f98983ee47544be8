/*
 * Keeps the device's main account and a cache of other accounts, and talks to the account server
 * to authenticate, link credentials, refresh or update metadata, and fetch link tokens. At
 * construction the main account id is read from shared preferences and resolved through
 * AccountStorage; if that fails, a placeholder with a null id is used. Blocking work runs on
 * RequestExecutor, and results are posted to the main looper through a Handler. Those callbacks
 * are skipped once dispose() has been called. Whenever the main account changes, its id is saved
 * and each registered MainAccountChangedListener is notified.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.GetLinkTokenTaskResult;
import net.belnetec.androidsdk.accounts.LinkAccountTaskResult;
import net.belnetec.androidsdk.accounts.MainAccountChangedListener;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerImpl  implements AccountManager
{
	/**
	 * Shared-preferences key for the main account id, stored as a UUID string; written by
	 * saveMainAccountId and read back by loadMainAccountId.
	 */
	public static final String CurrentAccountIdKey = "net.belnetec.currentaccountid";

	public static final long AuthenticateRetryDelay = 5000;

	Context _context;
	/**
	 * Set by dispose() and checked on the main thread before each callback posted from background
	 * work, so listeners are not invoked after disposal.
	 */
	boolean _disposed;

	/**
	 * Guarded by its own monitor in add/remove and while onMainAccountChanged takes a snapshot.
	 */
	List<MainAccountChangedListener> _mainAccountChangedListeners = new ArrayList<MainAccountChangedListener>();

	UserProvider _userProvider;
	Credentials _deviceCredentials;
	AccountStorage _accounts;
	/**
	 * Never null after construction: either the stored account or a placeholder whose id stays
	 * null until a token request assigns one.
	 */
	AccountImpl _mainAccount;

    public AccountManagerImpl(final Context context, Credentials deviceCredentials, final UsersCache usersCache)
    {
        _context = context;
        _deviceCredentials = deviceCredentials;

        // Wraps user JSON in a UserImpl and returns whatever usersCache.addUser gives back; null
        // JSON yields a null user.
        _userProvider = new UserProvider()
        {
			@Override
			public User getUser(JSONObject userJson) throws JSONException
			{
				if (userJson != null)
				{
					return usersCache.addUser(new UserImpl(userJson));
				}
				return null;
			}
		};
        _accounts = new AccountStorage(context, _userProvider);

        // A missing or unparsable stored id gives null, and AccountStorage.get returns null for a
        // null id, so both cases reach the placeholder below.
        _mainAccount = _accounts.get(loadMainAccountId());
        if (_mainAccount == null)
        {
        	// Placeholder with a null id and epoch dates; obtainAuthTokenCore later fills in the
        	// id the server assigns.
        	_mainAccount = new AccountImpl(new UserImpl(null, null, new Date(0), null, new Date(0), null));
        }

        // The main account always uses the device credentials.
        _mainAccount.setCredentials(deviceCredentials);

        // The full toString is built only at Verbose level; otherwise just the id is logged, which
        // is null for the placeholder.
        Log.fv("Current account: %s", Log.checkLogLevel(LogLevel.Verbose) ? _mainAccount.toString() : _mainAccount.getId());
    }
    
    @Override
	public boolean isAuthenticated() 
	{
		// True once the main account has an id, either loaded from storage or received with an
		// auth token.
		return _mainAccount.getId() != null;
	}

	@Override
	public Account getMainAccount()
	{
		return _mainAccount;
	}

	@Override
	public Account getAccount(UUID accountId) 
	{
		return getAccountInternal(accountId);
	}

	@Override
	public void linkDeviceToAccount(final UUID accountId, final boolean force, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
	{
		// If this lookup yields null, linkToAccountSync reports "Unknown account" through
		// onTaskFailed instead of throwing.
		AccountImpl account = SdkInternal.getAccount(accountId);
		linkToAccount(account, _deviceCredentials, "device", force, new AsyncTaskWithResultListener<LinkAccountTaskResult>()
		{
			@Override
			public void onTaskSucceeded(LinkAccountTaskResult result)
			{
				// Runs on the main thread, because linkToAccount posts its outcome there. With
				// force, or when the result reports no other account, the linked account becomes
				// the main one. Otherwise the main account is left unchanged and only the caller
				// learns of the other account.
				if (force || !result.hasOtherAccount())
				{
					// The instance is fetched again from _accounts so the cached object stored by
					// linkToAccountSync becomes the main account, and the device credentials are
					// attached to it.
					_mainAccount = _accounts.get(result.getAccount().getId());
					_mainAccount.setCredentials(_deviceCredentials);
					onMainAccountChanged(_mainAccount);
				}
				listener.onTaskSucceeded(result);
			}

			@Override
			public void onTaskFailed(String error) {
				listener.onTaskFailed(error);				
			}
		});
	}

	@Override
	public void linkFacebookToAccount(UUID accountId, String userAccessToken, boolean force, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) 
	{
		AccountImpl account = SdkInternal.getAccount(accountId);
		Credentials credentials = new FacebookCredentials(userAccessToken);
		linkToAccount(account, credentials, "facebook", force, listener);
	}

	@Override
	public void linkGooglePlayGamesToAccount(UUID accountId, final String accessToken, String idToken, final boolean force, 
			final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) 
	{
		final AccountImpl account = SdkInternal.getAccount(accountId);
		Credentials credentials = new GooglePlusCredentials(accessToken, idToken);
		linkToAccount(account, credentials, "google plus", force, new AsyncTaskWithResultListener<LinkAccountTaskResult>()
		{
			@Override
			public void onTaskSucceeded(LinkAccountTaskResult result)
			{
				// Once the Google Plus link succeeds, a second link with Play Games credentials is
				// started on the same account with no listener. The caller is notified right away,
				// without waiting for that second link.
				Credentials credentials = new GooglePlayGamesCredentials(accessToken);
				linkToAccount(account, credentials, "google play games", force, null);
				listener.onTaskSucceeded(result);
			}

			@Override
			public void onTaskFailed(String error) {
				listener.onTaskFailed(error);
			}
		});
	}

	@Override
	public void linkKongregateToAccount(UUID accountId, String userId, String accessToken, boolean force, 
			AsyncTaskWithResultListener<LinkAccountTaskResult> listener) 
	{
		AccountImpl account = SdkInternal.getAccount(accountId);
		Credentials credentials = new KongregateCredentials(userId, accessToken);
		linkToAccount(account, credentials, "kongregate", force, listener);		
	}

	@Override
	public void linkAccountWithToken(UUID accountId, String linkToken, boolean force, 
			AsyncTaskWithResultListener<LinkAccountTaskResult> listener) 
	{
		AccountImpl account = SdkInternal.getAccount(accountId);
		Credentials credentials = new LinkTokenCredentials(linkToken);
		linkToAccount(account, credentials, "link token", force, listener);
	}

	@Override
	public void updateAccountMetadata(UUID accountId, String metadata, AsyncTaskWithResultListener<Account> callback)
	{
		QueryLogger logger = new QueryLogger("Update metadata for account " + accountId + "");
		final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(callback, logger);

		final AccountImpl account = SdkInternal.getAccount(accountId);

		JSONObject requestBody = new JSONObject();
		try 
		{
			requestBody.put("metadata", metadata);	
		}
		catch(JSONException ex) {throw new AssertionError(ex);}

		AsyncRequest<Account> request = new AsyncRequest<Account>(account, logger.getId())
		{
			@Override
			protected Account parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException
			{
				// Locks on the account because obtainAuthToken and linkToAccountSync also
				// synchronize on the same object while they mutate it.
				synchronized (account)
				{
					account.update(json, _userProvider.getUser(json), false);
				}
				// If a different object with the same id is already cached, update merges into
				// that one and returns it, so the saved and returned account may not be the object
				// that was passed in.
				AccountImpl result = _accounts.update(account);
				result.save();
				return result;
			}

			@Override
			protected void onSuccess(Account result) 
			{
				listener.onTaskSucceeded(result);
			}

			@Override
			protected void onFailure(Exception ex) 
			{
				listener.onTaskFailed(ex);				
			}
		};
		request.startPatch(ClientConfig.getAccountUrl(), requestBody);
	}

	@Override
	public void refreshAccount(UUID accountId, AsyncTaskWithResultListener<Account> callback)
	{
		QueryLogger logger = new QueryLogger("Update account " + accountId + "");
		final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(callback, logger);

		final AccountImpl account = SdkInternal.getAccount(accountId);

		AsyncRequest<Account> request = new AsyncRequest<Account>(account, logger.getId())
		{
			@Override
			protected Account parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException
			{
				// Same merge-into-cache and save sequence as updateAccountMetadata, but triggered
				// by a plain GET of the account.
				synchronized (account)
				{
					account.update(json, _userProvider.getUser(json), false);
				}
				AccountImpl result = _accounts.update(account);
				result.save();
				return result;
			}

			@Override
			protected void onSuccess(Account result) 
			{
				listener.onTaskSucceeded(result);
			}

			@Override
			protected void onFailure(Exception ex) 
			{
				listener.onTaskFailed(ex);				
			}
		};
		request.startGet(ClientConfig.getAccountUrl());
	}
	
	@Override
	public void getAccountLinkToken(UUID accountId, AsyncTaskWithResultListener<GetLinkTokenTaskResult> callback)
	{
		QueryLogger logger = new QueryLogger("Get link token for account " + accountId);
		final AsyncTaskWithResultListenerProxy<GetLinkTokenTaskResult> listener = 
				new AsyncTaskWithResultListenerProxy<GetLinkTokenTaskResult>(callback, logger);

		final AccountImpl account = SdkInternal.getAccount(accountId);

		AsyncRequest<GetLinkTokenTaskResult> request = new AsyncRequest<GetLinkTokenTaskResult>(account, logger.getId())
		{
			@Override
			protected GetLinkTokenTaskResult parseJson(JSONObject json) throws JSONException, ParseException, ClientSideException
			{
				// getString throws JSONException if "token" or "expiring_at" is missing, so a
				// partial response does not produce a result.
				String linkToken = json.getString("token");
				String expiringAt = json.getString("expiring_at");
				return new GetLinkTokenTaskResult(linkToken, expiringAt);
			}
			
			@Override
			protected void onSuccess(GetLinkTokenTaskResult result) 
			{
				listener.onTaskSucceeded(result);
			}

			@Override
			protected void onFailure(Exception ex) 
			{
				listener.onTaskFailed(ex);
			}
		};
		request.startGet(ClientConfig.getAccountLinkTokenUrl());
	}

	public void addMainAccountChangedListener(MainAccountChangedListener listener)
	{
		// Null listeners are ignored. Duplicates are allowed and would be notified twice; remove
		// drops only one occurrence.
		if (listener != null)
		{
			synchronized (_mainAccountChangedListeners)
			{
				_mainAccountChangedListeners.add(listener);
			}
		}
	}

	public void removeMainAccountChangedListener(MainAccountChangedListener listener)
	{
		if (listener != null)
		{
			synchronized (_mainAccountChangedListeners)
			{
				_mainAccountChangedListeners.remove(listener);
			}
		}
	}
	
	public void authenticate(final AsyncTaskListener callback) 
	{
		final QueryLogger logger = new QueryLogger("Authentication");
		final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(callback, logger);

		// Bound to the main looper so the caller's callbacks always run on the UI thread,
		// whichever executor thread did the work.
		final Handler handler = new Handler(_context.getMainLooper());
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Blocking network call, kept off the main thread by RequestExecutor. It
					// returns at once if the main account already holds a token.
					obtainAuthToken(_mainAccount);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!_disposed)
							{
								listener.onTaskSucceeded();
							}
						}
					});
				}
				catch (final Exception ex)
				{
					// Error while obtaining auth token
					logger.failure(ex);

					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (!_disposed)
							{
								listener.onTaskFailed(ex);
							}
						}
					});
				}
			}
		});
	}

	private void linkToAccount(final AccountImpl account, final Credentials credentials, String credentialsName, final boolean force,
			AsyncTaskWithResultListener<LinkAccountTaskResult> callback)
	{
		// account may be null here; the log shows a null id, and linkToAccountSync then reports
		// the failure.
		final QueryLogger logger = new QueryLogger("Link " + credentialsName + " to account %s", (account != null ? account.getId() : null));
		final AsyncTaskWithResultListenerProxy<LinkAccountTaskResult> listener = new AsyncTaskWithResultListenerProxy<LinkAccountTaskResult>(callback, logger);

		final Handler handler = new Handler(_context.getMainLooper());
		RequestExecutor.instance().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The synchronous result is passed back through handler.post, so the proxy
				// listener only ever fires on the main thread, and not at all after dispose().
				linkToAccountSync(logger.getId(), account, credentials, force, new AsyncTaskWithResultListener<LinkAccountTaskResult>()
				{
					@Override
					public void onTaskSucceeded(final LinkAccountTaskResult result)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (!_disposed)
								{
									listener.onTaskSucceeded(result);
								}
							}
						});
					}

					@Override
					public void onTaskFailed(final String error)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (!_disposed)
								{
									listener.onTaskFailed(error);
								}
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Sends the credentials, plus "strategy":"relink" when force is set, to the link URL.
	 * "current_profile" in the response updates the target account. An optional "linked_profile"
	 * becomes a separate cached account carrying the credentials just submitted. Any exception
	 * becomes onTaskFailed with its localized message, except the AssertionError for null
	 * credentials, which is thrown before the try.
	 */
	private void linkToAccountSync(int rqId, AccountImpl account, Credentials credentials, boolean force, AsyncTaskWithResultListener<LinkAccountTaskResult> listener)
	{
		if (credentials == null)
		{
			throw new AssertionError("credentials is null");
		}
		
		try
		{
			if (account == null)
			{
				throw new IllegalArgumentException("Unknown account");
			}

			// Must run before setupCredentialsInRequestParams writes the credentials into the
			// body; an exception here is reported as a link failure.
			credentials.obtainCredentials();

			JSONObject requestBody = new JSONObject();
			credentials.setupCredentialsInRequestParams(requestBody);

			if (force)
			{
				requestBody.put("strategy", "relink");
			}

			HttpUriRequest request = HttpHelper.requestPost(ClientConfig.getAccountLinkUrl(), requestBody);
			HttpHelper.Response response = HttpHelper.sendRequestExt(rqId, request, account);

			JSONObject responseJson = new JSONObject(response.Data);

			// getJSONObject throws if "current_profile" is absent, which ends the link as a
			// failure before the account is touched.
			JSONObject currentProfileJson = responseJson.getJSONObject("current_profile");
			synchronized (account)
			{
				account.update(currentProfileJson, this._userProvider.getUser(currentProfileJson), false);
			}
			AccountImpl accountImpl = _accounts.update(account);
			accountImpl.save();

			AccountImpl otherAccountImpl = null;
			// Returns null when "linked_profile" is absent, so otherAccountImpl stays null in the
			// result.
			JSONObject linkedProfileJson = JsonHelper.optJsonObject(responseJson, "linked_profile", null);
			if (linkedProfileJson != null)
			{
				otherAccountImpl = _accounts.update(new AccountImpl(linkedProfileJson, _userProvider.getUser(linkedProfileJson)));
				// The other account receives the submitted credentials, since those credentials
				// are what identify it on the server.
				otherAccountImpl.setCredentials(credentials);
				otherAccountImpl.save();
			}

			listener.onTaskSucceeded(new LinkAccountTaskResult(accountImpl, otherAccountImpl));
		}
		catch (Exception ex)
		{
			Log.fe("Link to account failed: %s", ex.getLocalizedMessage());
			listener.onTaskFailed(ex.getLocalizedMessage());
		}		
	}

	public AccountImpl getMainAccountInternal()
	{
		return _mainAccount;
	}

	public AccountImpl getAccountInternal(UUID accountId)
	{
		AccountImpl result;
		// The main account is checked first so callers get the in-memory main instance, which
		// holds the device credentials, rather than a storage lookup.
		if (EqualsHelper.equals(accountId, _mainAccount.getId()))
		{
			result = _mainAccount;
		}
		else
		{
			result = _accounts.get(accountId);
			if (result == null)
			{
				// An unknown id is logged and null is returned; callers must handle the null.
				Log.fe("Account %s not found", accountId);
			}
		}
		return result;
	}

	/**
	 * Returns the cached token if present. Otherwise it requests one while holding the account's
	 * lock, so concurrent callers for the same account wait and then reuse the token. If the first
	 * request is rejected with 400, the credentials are invalidated and one retry is made with
	 * firstCall false, so a second 400 is thrown. Example: first attempt gets 400, core returns
	 * false, invalidate() runs, second attempt gets 200 and the token is read at the final
	 * getAuthToken.
	 */
	public String obtainAuthToken(AccountImpl account) throws ServerSideException, IOException
	{
		if (account == null)
		{
			throw new AssertionError("account is null");
		}
		try
		{
			synchronized (account)
			{
				String result = account.getAuthToken();
				if (result == null)
				{
					if (!obtainAuthTokenCore(account, true))
					{
						Log.d("Credentials is corrupt");
						account.credentials().invalidate();
						obtainAuthTokenCore(account, false);
					}
					// Read again because obtainAuthTokenCore stores the token on the account
					// instead of returning it.
					result = account.getAuthToken();
				}
				return result;
			}
		}
		catch (IOException ex)
		{
			// IOException and ServerSideException are logged and rethrown unchanged so
			// authenticate can pass them to onTaskFailed.
			Log.e("Error while obtaining auth token: ", ex);
			throw ex;
		}
		catch (ServerSideException ex)
		{
			Log.e("Error while obtaining auth token: ", ex);
			throw ex;
		}
	}

	/**
	 * Returns false only for a 400 on the first call. Other server errors, later 400s and
	 * malformed JSON are all thrown as exceptions.
	 */
	private boolean obtainAuthTokenCore(final AccountImpl account, boolean firstCall) throws ServerSideException, IOException
	{
		boolean result = true;

		account.credentials().obtainCredentials();

		Log.fd("Request auth token");
		JSONObject requestBody = new JSONObject();
		account.credentials().setupCredentialsInRequestParams(requestBody);

		try
		{
			HttpUriRequest request = HttpHelper.requestPost(ClientConfig.getAuthTokenUrl(), requestBody);
			HttpHelper.Response response = HttpHelper.sendRequestNoAuth(-1, request);

			JSONObject json = new JSONObject(response.Data);
			// The server may return a different account id, so drop the
			// stored entry before the id is updated.
			_accounts.remove(account);
			// Must follow the remove above: the account is taken out under its old id and, after
			// updateId, stored again under the new one.
			account.updateId(json);
			account.update(json, _userProvider.getUser(json), true);
			// A response that leaves the id null would break AccountStorage.update, which rejects
			// a null id, so it fails here first.
			if (account.getId() == null)
			{
				throw new AssertionError("received account.id is null");
			}
			// Store the account under the id received from the server.
			AccountImpl updatedAccount = _accounts.update(account);
			updatedAccount.save();
			// For the main account, the reassignment and notification are posted to the main
			// thread. onMainAccountChanged then saves the possibly new id and calls listeners on
			// the UI thread, like the link callbacks.
			if (account == _mainAccount)
			{
				new Handler(_context.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						_mainAccount = account;
						onMainAccountChanged(_mainAccount);
					}
				});
			}
		}
		catch (ServerSideException ex)
		{
			// Only a first-call 400 is treated as bad credentials so the caller can invalidate and
			// retry. Every other ServerSideException goes up unchanged.
			if (ex.getStatusCode() == HttpStatus.SC_BAD_REQUEST && firstCall)
			{
				// Credentials are rejected; the caller invalidates them and retries.
				result = false;
			}
			else
			{
				throw ex;
			}
		}
		catch (JSONException ex)
		{
			// Malformed JSON is wrapped as ServerSideException so callers handle a single
			// server-error type.
			throw new ServerSideException("Bad json received from server", ex);
		}

		return result;
	}

	public void dispose() 
	{
		// Does not cancel work in flight; it only stops pending callbacks from reaching listeners.
		_disposed = true;
	}

	private void onMainAccountChanged(AccountImpl account)
	{
		saveMainAccountId(account.getId());
		List<MainAccountChangedListener> listeners;
		synchronized (_mainAccountChangedListeners)
		{
			// The snapshot is copied under the lock and iterated outside it, so a listener can add
			// or remove listeners during notification without a ConcurrentModificationException.
			listeners = new ArrayList<MainAccountChangedListener>(_mainAccountChangedListeners);
		}
		for (MainAccountChangedListener listener : listeners)
		{
			listener.onMainAccountChanged(account);
		}
	}

	private static void saveMainAccountId(UUID accountId)
	{
		// apply() commits the edit asynchronously, so this does not block the calling thread.
		ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).edit().putString(CurrentAccountIdKey, accountId.toString()).apply();		
	}

	private static UUID loadMainAccountId()
	{
		UUID result = null;
        String currentAccountId = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).getString(CurrentAccountIdKey, null);
        if (currentAccountId != null)
        {
        	try
        	{
        		// A malformed stored string is caught and logged, and null is returned, which
        		// leads the constructor to create the placeholder account.
        		result = UUID.fromString(currentAccountId);
        	}
        	catch (Exception e)
        	{
        		Log.fe("Error while parsing current account id '%s': %s", currentAccountId, e.getMessage());
        	}
        }
        else
        {
        	Log.d("No current account");
        }

        return result;
	}
}
