/*
 * Carries a link token and its expiry to getAccountLinkToken callbacks; the expiry stays an
 * unparsed string and no setters exist.
 */
package net.belnetec.androidsdk.accounts;

public class GetLinkTokenTaskResult {

    private String _linkToken;
    private String _expiringAt;

    public String getLinkToken() { return _linkToken; }
    public String getExpiringAt() { return _expiringAt; }

    public GetLinkTokenTaskResult(String linkToken, String expiringAt) {
        _linkToken = linkToken;
        _expiringAt = expiringAt;
    }
}
