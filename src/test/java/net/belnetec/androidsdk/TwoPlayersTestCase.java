package net.belnetec.androidsdk;

import backend.Backend;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;

import org.json.JSONObject;
import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * SDK tests with a second player, registered directly in the backend stand-in, who calls it over
 * HTTP as another device would.
 */
public abstract class TwoPlayersTestCase extends SdkTestCase {
    /** The second player's uid and name. */
    protected String other;
    protected static final String OTHER_NAME = "Grimwald";
    private String mOtherToken;

    @Before
    public void registerOther() throws Exception {
        other = UUID.randomUUID().toString();
        mOtherToken = UUID.randomUUID().toString();
        Backend.Player p = new Backend.Player(other, new JSONObject().put("uid", other).put("username", OTHER_NAME));
        backend.players.put(other, p);
        backend.playersByToken.put(mOtherToken, p);
    }

    /** The stand-in's answer to the second player's request (path below /api/v2, body JSON or null). */
    protected String asOther(String method, String path, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + Backend.API + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-AUTH-TOKEN", mOtherToken);
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
        String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status >= 300) {
            throw new IOException(status + " " + answer);
        }
        return answer;
    }

    /** A new listener that keeps the SDK's answer. */
    protected static <T> Answer<T> answer() {
        return new Answer<T>();
    }

    /** The SDK player's uid, signing in first when needed. */
    protected String me() throws Exception {
        Answer<Account> account = answer();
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
