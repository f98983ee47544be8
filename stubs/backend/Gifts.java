package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Backend stand-in, gifts: a gift sent by one player is listed for its recipient until consumed.
 * /player_gifts/check reports a recipient of a bundle from this sender as not eligible for a day
 * after the last one sent (the cooldown).
 */
class Gifts {
    static final long COOLDOWN_MS = 24 * 3600 * 1000L;

    static void register(Backend b) {
        // Gifts not consumed yet, each {id, bundle_id, created_at, payload?, from, to}.
        List<JSONObject> gifts = new ArrayList<JSONObject>();
        // When each "sender/recipient/bundle" was last sent.
        Map<String, Long> sent = new HashMap<String, Long>();
        b.route("GET", "/player_gifts", c -> {
            String me = c.player().uid;
            JSONArray mine = new JSONArray();
            synchronized (gifts) {
                for (JSONObject g : gifts) {
                    Backend.Player sender = b.players.get(g.getString("from"));
                    if (g.getString("to").equals(me)) {
                        JSONObject gift = new JSONObject(g.toString());
                        gift.remove("from");
                        gift.remove("to");
                        mine.put(gift.put("sender", sender == null ? null : Leaderboards.user(sender)));
                    }
                }
            }
            return mine;
        });
        b.route("POST", "/player_gifts", c -> {
            String me = c.player().uid;
            JSONObject body = c.json();
            String to = body.optString("player_id");
            if (!b.players.containsKey(to)) {
                throw new Backend.Failure(404, "No such player: " + to, "not_found");
            }
            long now = System.currentTimeMillis();
            JSONObject gift = new JSONObject().put("id", UUID.randomUUID().toString()).put("bundle_id", body.getString("bundle_id"))
                    .put("created_at", Statistics.date(new Date(now))).put("payload", body.opt("payload")).put("from", me).put("to", to);
            synchronized (gifts) {
                gifts.add(gift);
                sent.put(me + "/" + to + "/" + gift.getString("bundle_id"), now);
            }
            return null;
        });
        b.route("PATCH", "/player_gifts/([^/]+)/consume", c -> {
            String me = c.player().uid;
            synchronized (gifts) {
                if (!gifts.removeIf(g -> g.optString("id").equals(c.arg(1)) && g.optString("to").equals(me))) {
                    throw new Backend.Failure(404, "No such gift: " + c.arg(1), "not_found");
                }
            }
            return null;
        });
        b.route("POST", "/player_gifts/check", c -> {
            String me = c.player().uid;
            JSONObject body = c.json();
            JSONArray ids = body.getJSONArray("player_ids");
            JSONArray statuses = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < ids.length(); i++) {
                Long last;
                synchronized (gifts) {
                    last = sent.get(me + "/" + ids.getString(i) + "/" + body.getString("bundle_id"));
                }
                boolean eligible = b.players.containsKey(ids.getString(i)) && (last == null || last + COOLDOWN_MS <= now);
                JSONObject status = new JSONObject().put("player_id", ids.getString(i)).put("is_eligible", eligible);
                if (!eligible && last != null) {
                    status.put("cooldown_sec", (last + COOLDOWN_MS - now) / 1000).put("cooldown_at", Statistics.date(new Date(last + COOLDOWN_MS)));
                }
                statuses.put(status);
            }
            return statuses;
        });
    }
}
