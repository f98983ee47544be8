package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The backend stand-in's push channel endpoints: POST /channels/subscribe and /channels/unsubscribe
 * {device_id, token, platform, channels?} keep the channels each device is subscribed to, and
 * answer the device's token and channels.
 */
final class Channels {
    private Channels() {
    }

    static void register(Backend b) {
        final Map<String, Set<String>> byDevice = new ConcurrentHashMap<String, Set<String>>();
        b.route("POST", "/channels/(subscribe|unsubscribe)", call -> {
            call.player();
            JSONObject sent = call.json();
            // Before the device has its uid, the client sends it only in the X-DEVICE-TOKEN header.
            String device = sent.optString("device_id", call.header("X-DEVICE-TOKEN"));
            String token = sent.optString("token");
            if (device == null || token.isEmpty()) {
                throw new Backend.Failure(400, "device_id and token are required", "bad_request");
            }
            Set<String> channels = byDevice.computeIfAbsent(device, d -> new TreeSet<String>());
            JSONArray names = sent.optJSONArray("channels");
            synchronized (channels) {
                for (int i = 0; names != null && i < names.length(); i++) {
                    if (call.arg(1).equals("subscribe")) {
                        channels.add(names.getString(i));
                    } else {
                        channels.remove(names.getString(i));
                    }
                }
                return new JSONObject().put("device_id", device).put("token", token).put("channels", new JSONArray(channels));
            }
        });
    }
}
