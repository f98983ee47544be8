package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Backend stand-in, achievements: the game's achievements from the seed ("achievements":
 * friendly_id, name, description, max, visible), each player's unlocked and revealed ones from
 * what was sent, kept until that player resets them. Names are the seed's whatever the locale.
 */
class Achievements {
    static void register(Backend b) {
        // Per player uid: per achievement id, its state {unlocked, visible}.
        Map<String, Map<String, JSONObject>> states = new HashMap<String, Map<String, JSONObject>>();
        b.route("GET", "/user_achievements", c -> {
            String me = c.player().uid;
            JSONArray all = new JSONArray();
            for (int i = 0; i < b.seedArray("achievements").length(); i++) {
                all.put(state(states, me, b.seedArray("achievements").getJSONObject(i)));
            }
            return all;
        });
        b.route("POST", "/user_achievements/([^/]+)/(unlock|reveal)", c -> {
            JSONObject achievement = state(states, c.player().uid, Leaderboards.find(b, "achievements", c.arg(1)));
            synchronized (states) {
                achievement.put("visible", true);
                if (c.arg(2).equals("unlock")) {
                    achievement.put("unlocked", true).put("progress", achievement.getInt("max"));
                }
                return new JSONObject(achievement.toString());
            }
        });
        b.route("DELETE", "/user_achievements/reset", c -> {
            synchronized (states) {
                states.remove(c.player().uid);
            }
            return null;
        });
    }

    /** The player's state of the seed's achievement, made from the seed on first use. */
    private static JSONObject state(Map<String, Map<String, JSONObject>> states, String uid, JSONObject seed) throws Exception {
        synchronized (states) {
            Map<String, JSONObject> mine = states.computeIfAbsent(uid, k -> new HashMap<String, JSONObject>());
            if (!mine.containsKey(seed.getString("friendly_id"))) {
                mine.put(seed.getString("friendly_id"), new JSONObject(seed.toString()).put("unlocked", false).put("progress", 0)
                        .put("max", seed.optInt("max", 1)).put("visible", seed.optBoolean("visible", true)));
            }
            return mine.get(seed.getString("friendly_id"));
        }
    }
}
