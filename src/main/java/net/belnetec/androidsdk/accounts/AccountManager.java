/*
 * Contract for reaching the main account or any account by id, checking authentication, and
 * changing accounts. Each changing operation returns void and delivers its outcome to an
 * AsyncTaskWithResultListener, so callers must read results in the callback, not after the call.
 */
package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface AccountManager {

    Account getMainAccount();

    Account getAccount(UUID accountId);

    boolean isAuthenticated();

    void refreshAccount(UUID accountId, AsyncTaskWithResultListener<Account> callback);

    void updateAccountMetadata(UUID accountId, String metadata, AsyncTaskWithResultListener<Account> callback);

    /**
     * These link methods attach another identity (a link token, this device, a Facebook token,
     * Google Play Games tokens or a Kongregate id and token) to the main account, pass the rewrite
     * flag on, and report a LinkAccountTaskResult.
     */
    void linkAccountWithToken(UUID mainAccountId, String token, boolean rewrite, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkDeviceToAccount(UUID mainAccountId, boolean rewrite, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkFacebookToAccount(UUID mainAccountId, String fbToken, boolean rewrite, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkGooglePlayGamesToAccount(UUID mainAccountId, String accessToken, String idToken, boolean rewrite, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkKongregateToAccount(UUID mainAccountId, String kongregateUserId, String kongregateToken, boolean rewrite, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    /**
     * Requests a token for linking, delivered with its expiry as a GetLinkTokenTaskResult.
     */
    void getAccountLinkToken(UUID mainAccountId, AsyncTaskWithResultListener<GetLinkTokenTaskResult> callback);
}
