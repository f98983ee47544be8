/*
 * Pings the backend through the reachability manager and checks that the answer carries a server
 * time; if the ping fails the answer stays null and await's condition is never met.
 */
package net.belnetec.androidsdk.reachability;

import static org.junit.Assert.assertNotNull;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestCase;

import org.junit.Test;

public class PingTest extends SdkTestCase {
    @Test
    public void pingGivesTheServerTime() throws Exception {
        PingResponse[] answer = new PingResponse[1];
        SdkMain.getReachabilityManager().rslPing(new PingListener() {
            public void onPingSucceeded(PingResponse response) { answer[0] = response; }
            public void onPingFailed(String msg) { }
        });
        await(() -> answer[0] != null);
        assertNotNull(answer[0].getTime());
    }
}
