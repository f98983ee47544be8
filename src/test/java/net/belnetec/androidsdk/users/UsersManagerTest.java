/*
 * Tests user queries and avatar downloads against players made on the backend by newPlayer. Each
 * query reports to an Answer, and await on an Answer returns its result. A failed query is awaited
 * on done and read through error.
 */
package net.belnetec.androidsdk.users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;
import net.belnetec.androidsdk.accounts.Account;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;

public class UsersManagerTest extends SdkTestCase {
    @Test
    public void usersAreQueriedAndCached() throws Exception {
        JSONObject other = newPlayer();
        String uid = other.getString("uid");
        UsersManager users = SdkMain.getUsersManager();

        Answer<User> one = new Answer<>();
        users.queryUser(uid, null, one);
        User user = await(one);
        assertEquals(other.getString("username"), user.getName());
        // getUser returns the very instance the query delivered, held in the cache.
        assertSame(user, users.getUser(uid));

        Answer<Account> me = new Answer<>();
        SdkMain.getAccountManager().refreshAccount(null, me);
        String myUid = await(me).getId().toString();
        Answer<Collection<User>> many = new Answer<>();
        // A query may include the player's own uid, taken from the refreshed account.
        users.queryUsers(new String[] {uid, myUid}, null, many);
        assertEquals(2, await(many).size());
        Answer<Collection<User>> repeated = new Answer<>();
        users.queryUsers(new String[] {uid, uid}, null, repeated);
        // A repeated uid yields one user.
        assertEquals(1, await(repeated).size());
        // An unknown uid gives a user with an empty name instead of null.
        assertEquals("", users.getUserOrStub("no-such-player").getName());

        Answer<User> unknown = new Answer<>();
        users.queryUser("no-such-player", null, unknown);
        await(() -> unknown.done);
        // The backend's 404 shows up in the error text.
        assertTrue(unknown.error, unknown.error.contains("404"));
    }

    @Test
    public void avatarIsDownloadedOnceIntoTheCache() throws Exception {
        JSONObject other = newPlayer();
        Answer<User> one = new Answer<>();
        SdkMain.getUsersManager().queryUser(other.getString("uid"), null, one);
        User user = await(one);

        File[] got = new File[2];
        // Two downloads with the same avatar timestamp; the second is answered from the cache, so
        // the backend sees one GET.
        for (int i = 0; i < 2; i++) {
            int n = i;
            new AvatarDownloader().downloadAvatar(user.getId(), user.getAvatarUrl(), user.getAvatarTimestamp(), new AvatarListener() {
                public void onDownloadSucceeded(File file) { got[n] = file; }
                public void onDownloadFailed(String errorMessage) { }
            });
            await(() -> got[n] != null);
        }
        assertNotNull(got[1]);
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/avatar.png").toPath()), Files.readAllBytes(got[1].toPath()));
        assertEquals(1, backend.received("GET", "/files/avatar.png").size());

        // With no date for the avatar it is fetched again, and still delivered.
        File[] undated = new File[1];
        // A null timestamp gives nothing to compare the cached copy with, so the avatar is fetched
        // again.
        new AvatarDownloader().downloadAvatar(user.getId(), user.getAvatarUrl(), null, new AvatarListener() {
            public void onDownloadSucceeded(File file) { undated[0] = file; }
            public void onDownloadFailed(String errorMessage) { }
        });
        await(() -> undated[0] != null);
        assertEquals(2, backend.received("GET", "/files/avatar.png").size());
    }
}
