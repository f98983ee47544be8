package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, chats: the game's chats from the seed ("chats": friendly_id, subject,
 * is_private, created_at), each keeping the messages sent to it (until they expire when sent with
 * expires_in seconds). A message uid already used in the chat is refused with reason "collision".
 * Messages page forward (oldest first, after since) and backward (newest first, before before),
 * at most 25 a page, with the header X-PARTIAL-CONTENT when more are left. Players online: those
 * who used the chat in the last five minutes.
 */
class Chats {
    static void register(Backend b) {
        // Per chat id: its messages, oldest first, and when each player last used it.
        Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
        Map<String, Map<String, Long>> seen = new HashMap<String, Map<String, Long>>();
        b.route("GET", "/chats/([^/]+)", c -> {
            JSONObject chat = new JSONObject(Leaderboards.find(b, "chats", c.arg(1)).toString());
            synchronized (messages) {
                List<JSONObject> list = use(messages, seen, c);
                long since = System.currentTimeMillis() - 5 * 60 * 1000;
                return chat.put("updated_at", list.isEmpty() ? chat.opt("created_at") : list.get(list.size() - 1).get("created_at"))
                        .put("nb_players_online", seen.get(c.arg(1)).values().stream().filter(t -> t >= since).count());
            }
        });
        b.route("GET", "/chats/([^/]+)/messages", c -> {
            Leaderboards.find(b, "chats", c.arg(1));
            boolean forward = "true".equals(c.query.get("forward"));
            int limit = Math.min(Integer.parseInt(c.query.getOrDefault("limit", "25")), 25);
            List<JSONObject> range = new ArrayList<JSONObject>();
            synchronized (messages) {
                long now = System.currentTimeMillis();
                for (JSONObject m : use(messages, seen, c)) {
                    if (m.getLong("expires") > now) {
                        range.add(m);
                    }
                }
            }
            int start = indexOf(range, c.query.get("since")) + 1;
            int before = indexOf(range, c.query.get("before"));
            int end = before < 0 ? range.size() : Math.max(before, start);
            range = range.subList(start, end);
            if (range.size() > limit) {
                c.setHeader("X-PARTIAL-CONTENT", "true");
                range = forward ? range.subList(0, limit) : range.subList(range.size() - limit, range.size());
            }
            JSONArray page = new JSONArray();
            for (int i = 0; i < range.size(); i++) {
                JSONObject m = new JSONObject(range.get(forward ? i : range.size() - 1 - i).toString());
                m.remove("expires");
                page.put(m);
            }
            return page;
        });
        b.route("POST", "/chats/([^/]+)/messages", c -> {
            Leaderboards.find(b, "chats", c.arg(1));
            JSONObject body = c.json();
            long now = System.currentTimeMillis();
            JSONObject message = new JSONObject().put("id", body.getString("uid")).put("player_id", c.player().uid)
                    .put("message", body.optString("message")).put("kind", 1).put("created_at", Statistics.date(new Date(now)))
                    .put("expires_in", body.opt("expires_in"))
                    .put("expires", body.has("expires_in") ? now + body.getLong("expires_in") * 1000 : Long.MAX_VALUE);
            synchronized (messages) {
                List<JSONObject> list = use(messages, seen, c);
                if (indexOf(list, message.getString("id")) >= 0) {
                    throw new Backend.Failure(409, "Message uid already used: " + message.getString("id"), "collision");
                }
                list.add(message);
            }
            return null;
        });
    }

    /** The chat's messages; notes that the caller used the chat. Call holding the messages' lock. */
    private static List<JSONObject> use(Map<String, List<JSONObject>> messages, Map<String, Map<String, Long>> seen, Backend.Call c)
            throws Backend.Failure {
        seen.computeIfAbsent(c.arg(1), k -> new HashMap<String, Long>()).put(c.player().uid, System.currentTimeMillis());
        return messages.computeIfAbsent(c.arg(1), k -> new ArrayList<JSONObject>());
    }

    private static int indexOf(List<JSONObject> list, String id) throws Exception {
        for (int i = 0; id != null && i < list.size(); i++) {
            if (list.get(i).getString("id").equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
