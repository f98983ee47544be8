/*
 * Callback that receives the account that has just become the main one.
 */
package net.belnetec.androidsdk.accounts;

public interface MainAccountChangedListener {

    public abstract void onMainAccountChanged(Account account);
}
