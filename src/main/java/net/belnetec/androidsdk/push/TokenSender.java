/*
 * Sends the device's push token, with optional channels, to a backend URL as a JSON POST.
 * sendJsonToBackendAsync wraps sendJsonToBackend in an AsyncTask: the request runs on a background
 * thread, and any exception is returned as the task result. onPostExecute then reports success or
 * failure to the listener, passing back the same channels array.
 */
package net.belnetec.androidsdk.push;

import android.os.AsyncTask;

import java.io.IOException;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenSender {
    public static void sendJsonToBackendAsync(final String apiUrl, final String token, final String[] channels, final AccountImpl account, final SubscribeUnsubscribeListener listener) {
        new AsyncTask<String, Void, Exception>() {
            @Override
            protected Exception doInBackground(String... params) {
                Exception exception = null;
                try {
                    // params[0] is the apiUrl passed to execute(). Catching every exception here
                    // lets onPostExecute decide the outcome.
                    sendJsonToBackend(params[0], token, channels, account);
                } catch(Exception ex) {
                    exception = ex;
                }
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                // A null result means the POST finished without throwing.
                if (exception != null) {
                    Log.e("Send json failed", exception);
                    if (listener != null)
                        listener.onOperationFailed(channels, exception.getMessage());
                } else if (listener != null)
                    listener.onOperationSucceeded(channels);
            }
        }.execute(apiUrl);
    }

    public static void sendJsonToBackend(String apiUrl, String token, String[] channels, AccountImpl account) throws JSONException, IOException, ServerSideException {
        Log.d("Sending token to " +  apiUrl);
        JSONObject json = createJson(token, channels);
        HttpPost httpPost = HttpHelper.requestPost(apiUrl, json);
        HttpHelper.sendRequest(-1, httpPost, account);
    }

    /**
     * Builds, for example, {"device_id": <uid>, "token": "t", "platform": "android", "channels":
     * ["news"]}. The channels key is left out when the array is null or empty.
     */
    private static JSONObject createJson(String token, String[] channels) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("device_id", DeviceCredentials.instance().getUid());
        json.put("token", token);
        json.put("platform", "android");
        if (channels != null && channels.length > 0) {
            JSONArray arr = new JSONArray();
            for (String item : channels)
                arr.put(item);
            json.put("channels", arr);
        }
        return json;
    }
}
