package net.belnetec.androidsdk;

import backend.Backend;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;

import org.json.JSONObject;
import org.junit.Before;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SDK tests with a second player, another device's, who calls the backend stand-in directly.
 */
public abstract class TwoPlayersTestCase extends SdkTestCase {
    /** The second player's uid, name and auth token. */
    protected String other;
    protected String otherName;
    protected String otherToken;

    @Before
    public void registerOther() throws Exception {
        JSONObject profile = newPlayer();
        other = profile.getString("uid");
        otherName = profile.getString("username");
        otherToken = profile.getString("authentication_token");
    }

    /** Posts the JSON text to the stand-in as the second player. */
    protected void postAsOther(String path, String json) throws Exception {
        post(path, otherToken, new JSONObject(json));
    }

    /** The stand-in's answer to the second player's GET (path below /api/v2). */
    protected String getAsOther(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + Backend.API + path).openConnection();
        c.setRequestProperty("X-AUTH-TOKEN", otherToken);
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The SDK player's uid, signing in first when needed. */
    protected String me() throws Exception {
        Answer<Account> account = new Answer<Account>();
        SdkMain.getAccountManager().refreshAccount(null, account);
        return await(account).getId().toString();
    }

    /** Makes the call while the stand-in can't be reached, as when the device is offline. */
    protected void offline(Runnable call) throws IOException {
        String url = ClientConfig.getMainUrl();
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        ClientConfig.setMainUrl("http://127.0.0.1:" + closedPort, activity);
        try {
            call.run();
        } finally {
            ClientConfig.setMainUrl(url, activity);
        }
    }

    /** An AsyncTaskListener that hands its outcome to the answer (true on success). */
    protected static AsyncTaskListener task(Answer<Boolean> answer) {
        return new AsyncTaskListener() {
            @Override
            public void onTaskSucceeded() {
                answer.onTaskSucceeded(true);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                answer.onTaskFailed(errorMessage);
            }
        };
    }
}
