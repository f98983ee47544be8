/*
 * In-memory cache of AccountImpl objects that keeps one shared instance per account id. Entries
 * are loaded lazily from persistent storage through AccountImpl.loadAccount. Every access to the
 * list is synchronized on the list itself.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.UserProvider;

public class AccountStorage
{
	/**
	 * Plain list searched linearly by findAccount; it should hold at most one entry per id.
	 */
	List<AccountImpl> _accounts = new ArrayList<AccountImpl>();
	Context _context;
	UserProvider _userProvider;

	public AccountStorage(Context context, UserProvider userProvider)
	{
		_context = context;
		_userProvider = userProvider;
	}

	public AccountImpl get(UUID accountId)
	{
		AccountImpl result = null;

		if (accountId != null)
		{
			synchronized (_accounts)
			{
				result = findAccount(accountId);
				if (result == null)
				{
					// Only successful loads are cached, so an id that failed to load is tried
					// again on the next get.
					result = AccountImpl.loadAccount(accountId, _userProvider);
					if (result != null)
					{
						_accounts.add(result);
					}
				}
			}
		}

		return result;
	}
	
	public void remove(AccountImpl account)
	{
		synchronized (_accounts)
		{
			_accounts.remove(account);
		}
	}

	/**
	 * If the id is not cached, the account is added and returned. If this very object is already
	 * cached, it is returned as is. Otherwise its data is merged into the cached instance, and
	 * that instance is returned, so callers must use the return value.
	 */
	public AccountImpl update(AccountImpl account)
	{
		if (account == null) {throw new AssertionError("account is nil");}
		if (account.getId() == null) {throw new AssertionError("account id is nil");}

		Log.fv("Update account %s", account.getId());

		AccountImpl result;

		synchronized (_accounts)
		{
			AccountImpl cachedAccount = findAccount(account.getId());
			if (cachedAccount == null)
			{
				_accounts.add(account);
				result = account;
			}
			else if (account == cachedAccount)
			{
				result = account;
			}
			else
			{
				// Locks are taken in the order _accounts then cachedAccount.
				synchronized (cachedAccount)
				{
					cachedAccount.update(account);
					result = cachedAccount;
				}
			}
		}

		return result;
	}

    /**
     * Caller must hold the _accounts lock; returns the first match or null.
     */
    private AccountImpl findAccount(UUID accountId)
    {
    	AccountImpl result = null;
    	for (AccountImpl account : _accounts)
    	{
    		if (EqualsHelper.equals(account.getId(), accountId))
    		{
    			result = account;
    			break;
    		}
    	}
    	return result;
    }
}
