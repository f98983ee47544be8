/*
 * Pings the server without account authentication on the shared request executor, then parses the
 * reply and hands it to the listener.
 */
package net.belnetec.androidsdk.reachability;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;

import org.json.JSONObject;

public class ReachabilityManagerImpl implements ReachabilityManager {

    @Override
    public void rslPing(final PingListener listener) {
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // No Handler is used, so both callbacks run on the executor's thread. Any
                // exception, including a reply with no parsable time, which makes getTime() null
                // and the log call throw, goes to onPingFailed.
                try {
                    HttpHelper.Response rsp = HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestGet(ClientConfig.getPingUrl()));
                    PingResponse r = PingResponse.fromJson(new JSONObject(rsp.Data));
                    Log.d("Ping successful: " + r.getTime().toString());
                    listener.onPingSucceeded(r);
                } catch (Exception ex) {
                    Log.e("Ping failed: ", ex);
                    listener.onPingFailed(ex.getLocalizedMessage());
                }
            }
        });
    }
}
