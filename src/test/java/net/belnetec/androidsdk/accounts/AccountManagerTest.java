/*
 * Exercises the account manager against the test backend: first sign-in, metadata and link tokens,
 * birthday parsing, credentials kept across a restart, token renewal, registering again when the
 * backend no longer knows the stored credentials, linking with other services and moving the
 * device to another account. Most checks count requests by method and path, so they depend on how
 * many calls each flow makes. The refresh helper signs in when needed and waits for the account.
 */
package net.belnetec.androidsdk.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.UUID;

public class AccountManagerTest extends SdkTestCase {

    private Account refresh() throws Exception {
        Answer<Account> answer = new Answer<>();
        SdkMain.getAccountManager().refreshAccount(null, answer);
        return await(answer);
    }

    /**
     * Counts the requests the backend has received since it started; a newly started backend
     * counts from zero again.
     */
    private int count(String method, String path) {
        return backend.received(method, path).size();
    }

    @Test
    public void firstCallSignsInThenMetadataAndLinkToken() throws Exception {
        AccountManager am = SdkMain.getAccountManager();
        assertFalse(am.isAuthenticated());
        Account account = refresh();
        assertTrue(am.isAuthenticated());
        assertTrue(SdkMain.hasDeviceId());
        // A first refresh registers a device once and signs in once with it.
        assertEquals(1, count("POST", "/profile/register"));
        assertEquals(1, count("POST", "/profile"));
        assertTrue(backend.players.containsKey(account.getId().toString()));
        // Later profile reads send the device id as X-DEVICE-TOKEN.
        assertEquals(SdkMain.getDeviceId().toString(), backend.received("GET", "/profile").get(0).header("X-DEVICE-TOKEN"));

        Answer<Account> updated = new Answer<>();
        am.updateAccountMetadata(null, "{\"level\":3}", updated);
        assertEquals("{\"level\":3}", await(updated).getUser().getMetadata());

        Answer<GetLinkTokenTaskResult> token = new Answer<>();
        am.getAccountLinkToken(null, token);
        assertFalse(await(token).getLinkToken().isEmpty());
    }

    @Test
    public void aBirthdayGivenAsADateIsKept() throws Exception {
        UUID id = refresh().getId();
        // The birthday is written straight into the backend's profile; read as month/day/year,
        // 03/15/1990 gives day 15 and year 1990.
        backend.players.get(id.toString()).profile.put("birthday", "03/15/1990");
        Account account = refresh();
        assertEquals(1990, account.getBirthdayYear());
        assertEquals(15, account.getBirthdayDay());
    }

    @Test
    public void aLaunchAfterOnDestroyInTheSameProcessGetsItsAnswers() throws Exception {
        refresh();
        // onDestroy is followed by onCreate without clearing the statics, as when the game
        // relaunches in a process that is still alive; the link call must still be answered.
        SdkMain.onDestroy(activity);
        SdkMain.onCreate(activity);
        Answer<LinkAccountTaskResult> fb = new Answer<>();
        SdkMain.getAccountManager().linkFacebookToAccount(null, "fb-token", false, fb);
        assertFalse(await(fb).hasOtherAccount());
    }

    @Test
    public void storedCredentialsAreReadBackAfterRestart() throws Exception {
        UUID id = refresh().getId();
        UUID device = SdkMain.getDeviceId();
        // restart clears the in-memory singletons but keeps stored data, so the account is
        // authenticated before any request and the later refresh neither registers nor signs in
        // again.
        restart();
        assertTrue(SdkMain.getAccountManager().isAuthenticated());
        assertEquals(id, SdkMain.getAccountManager().getMainAccount().getId());
        assertEquals(device, SdkMain.getDeviceId());
        refresh();
        assertEquals(1, count("POST", "/profile/register"));
        assertEquals(1, count("POST", "/profile"));
    }

    @Test
    public void refusedTokenIsRenewedAndTheRequestSentOnce() throws Exception {
        refresh();
        // Forgetting all tokens makes the backend refuse the stored one. The three GETs are the
        // first read, the refused read and one retry, and the second POST /profile is the renewal.
        backend.playersByToken.clear();
        refresh();
        assertEquals(2, count("POST", "/profile"));
        assertEquals(3, count("GET", "/profile"));
    }

    @Test
    public void credentialsUnknownToTheServerAreRegisteredAgain() throws Exception {
        UUID id = refresh().getId();
        backend.stop();
        // A backend started without seed data knows neither the stored token nor the device, and
        // its counts start from zero.
        backend = Backend.start(null, null);
        restart();
        UUID renewed = refresh().getId();
        assertNotEquals(id, renewed);
        // 401 for the stored token, 400 for the stored device credentials, then a new device.
        assertEquals(1, count("POST", "/profile/register"));
        assertEquals(2, count("POST", "/profile"));
        assertEquals(renewed, SdkMain.getAccountManager().getMainAccount().getId());
    }

    @Test
    public void eachLinkCallSendsItsCredentials() throws Exception {
        AccountManager am = SdkMain.getAccountManager();
        refresh();
        Answer<LinkAccountTaskResult> fb = new Answer<>();
        am.linkFacebookToAccount(null, "fb-token", false, fb);
        assertFalse(await(fb).hasOtherAccount());
        Answer<LinkAccountTaskResult> google = new Answer<>();
        am.linkGooglePlayGamesToAccount(null, "gp-access", "gp-id", false, google);
        await(google);
        Answer<LinkAccountTaskResult> kongregate = new Answer<>();
        am.linkKongregateToAccount(null, "kong-user", "kong-token", false, kongregate);
        await(kongregate);
        Answer<GetLinkTokenTaskResult> token = new Answer<>();
        am.getAccountLinkToken(null, token);
        Answer<LinkAccountTaskResult> linked = new Answer<>();
        am.linkAccountWithToken(null, await(token).getLinkToken(), false, linked);
        await(linked);
        // Waits until five link requests have arrived before their bodies are read.
        await(() -> count("POST", "/profile/link") == 5);

        String sent = backend.received("POST", "/profile/link").toString();
        // The Google Play player id goes out as google_plus_data and its access token as
        // google_play_token; the Kongregate user name goes out as kongregate_data.
        for (String field : new String[] {"\"facebook_token\":\"fb-token\"", "\"google_plus_data\":\"gp-id\"",
                "\"google_play_token\":\"gp-access\"", "\"kongregate_data\":\"kong-user\"", "\"link_token\""}) {
            assertTrue(field, sent.contains(field));
        }
    }

    @Test
    public void deviceLinkedToAnotherAccountAnswersAndSwitchesOnlyWhenForced() throws Exception {
        AccountManager am = SdkMain.getAccountManager();
        UUID main = refresh().getId();
        // Another device's player, signed in with Facebook.
        JSONObject other = newPlayer();
        // The other player links fb-other first, so linking the same token below answers with that
        // player instead of linking.
        post("/profile/link", other.getString("authentication_token"), new JSONObject().put("facebook_token", "fb-other"));

        Answer<LinkAccountTaskResult> fb = new Answer<>();
        am.linkFacebookToAccount(null, "fb-other", false, fb);
        UUID otherId = await(fb).getOtherAccount().getId();
        assertEquals(other.getString("uid"), otherId.toString());

        Answer<LinkAccountTaskResult> notForced = new Answer<>();
        am.linkDeviceToAccount(otherId, false, notForced);
        // Without force the switch is refused: the answer names the current main account, and that
        // account stays main.
        assertEquals(main, await(notForced).getOtherAccount().getId());
        assertEquals(main, am.getMainAccount().getId());

        Answer<LinkAccountTaskResult> forced = new Answer<>();
        // With force the device moves to the other account, which becomes main.
        am.linkDeviceToAccount(otherId, true, forced);
        await(forced);
        assertEquals(otherId, am.getMainAccount().getId());
    }
}
