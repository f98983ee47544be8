/*
 * Result of a link operation: the resulting account plus an optional other account, whose presence
 * hasOtherAccount reports by a null check.
 */
package net.belnetec.androidsdk.accounts;

public class LinkAccountTaskResult {

    private Account _account;
    private Account _otherAccount;

    public Account getAccount() { return _account; }

    public Account getOtherAccount() { return _otherAccount; }

    public boolean hasOtherAccount() { return _otherAccount != null; }

    public LinkAccountTaskResult(Account account, Account otherAccount) {
        _account = account;
        _otherAccount = otherAccount;
    }
}
