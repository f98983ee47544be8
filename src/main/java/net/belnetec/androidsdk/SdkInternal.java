/*
 * Gives SDK code static access to the account manager and its internal account objects through the
 * SdkCore singleton, creating the account manager on first use.
 */
package net.belnetec.androidsdk;

import java.util.UUID;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;

public class SdkInternal {
    public static AccountManagerImpl getAccountManager()
    {
        return SdkCore.instance().getAccountManager();
    }

    /**
     * A null accountId selects the main account instead of looking one up.
     */
    public static AccountImpl getAccount(UUID accountId) {
        AccountManagerImpl am = SdkCore.instance().getAccountManager();
        return accountId != null ? am.getAccountInternal(accountId) : am.getMainAccountInternal();
    }

    public static AccountImpl getMainAccount()
    {
        return SdkCore.instance().getAccountManager().getMainAccountInternal();
    }
}
