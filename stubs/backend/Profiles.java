package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend stand-in endpoints for devices and players: POST /profile/register (device credentials),
 * POST /profile (sign-in with them), GET and PATCH /profile, GET /profile/link_token,
 * POST /profile/link, GET /players/{uid}, POST /players/search, and the files it serves
 * (GET /files/{name}, the avatars among them).
 */
final class Profiles {
    static void register(Backend b) {
        Map<String, String> deviceTokens = new ConcurrentHashMap<>(); // device uid -> device token
        Map<String, String> owners = new ConcurrentHashMap<>();       // credential -> player uid
        Map<String, String> linkTokens = new ConcurrentHashMap<>();   // link token -> player uid

        b.route("POST", "/profile/register", c -> {
            String uid = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            deviceTokens.put(uid, token);
            return new JSONObject().put("uid", uid).put("token", token);
        });
        b.route("POST", "/profile", c -> {
            String device = deviceKey(c.json(), deviceTokens);
            if (device == null) {
                throw new Backend.Failure(400, "Bad device credentials", "invalid_credentials");
            }
            String uid = owners.get(device);
            Backend.Player p = uid == null ? newPlayer(b) : b.players.get(uid);
            owners.put(device, p.uid);
            // Each sign-in gives a new auth token and retires the previous one.
            String old = p.profile.optString("authentication_token", null);
            if (old != null) {
                b.playersByToken.remove(old);
            }
            String token = UUID.randomUUID().toString();
            p.profile.put("authentication_token", token).put("last_seen_at", Statistics.now());
            b.playersByToken.put(token, p);
            return p.profile;
        });
        b.route("GET", "/profile", c -> c.player().profile);
        b.route("PATCH", "/profile", c -> {
            Backend.Player p = c.player();
            JSONObject j = c.json();
            if (j.has("metadata")) {
                p.profile.put("metadata", j.get("metadata"));
            }
            return p.profile;
        });
        b.route("GET", "/profile/link_token", c -> {
            String token = UUID.randomUUID().toString().substring(0, 8);
            linkTokens.put(token, c.player().uid);
            return new JSONObject().put("token", token).put("expiring_at", Statistics.date(new Date(System.currentTimeMillis() + 3600000)));
        });
        b.route("POST", "/profile/link", c -> {
            Backend.Player p = c.player();
            JSONObject j = c.json();
            String key;
            String owner;
            if (j.has("link_token")) {
                owner = linkTokens.remove(j.getString("link_token"));
                if (owner == null) {
                    throw new Backend.Failure(400, "Unknown link token", "invalid_credentials");
                }
                key = null;
            } else {
                key = credentialKey(j, deviceTokens);
                owner = owners.get(key);
            }
            JSONObject answer = new JSONObject().put("current_profile", p.profile);
            if (owner == null || owner.equals(p.uid) || "relink".equals(j.optString("strategy"))) {
                if (key != null) {
                    owners.put(key, p.uid);
                }
            } else {
                answer.put("linked_profile", b.players.get(owner).profile);
            }
            return answer;
        });
        b.route("GET", "/players/([^/]+)", c -> {
            c.player();
            Backend.Player p = b.players.get(c.arg(1));
            if (p == null) {
                throw new Backend.Failure(404, "No such player", "not_found");
            }
            return user(p);
        });
        b.route("POST", "/players/search", c -> {
            c.player();
            JSONArray ids = c.json().optJSONArray("ids");
            JSONArray users = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Backend.Player p = b.players.get(ids.getString(i));
                if (p != null) {
                    users.put(user(p));
                }
            }
            return users;
        });
        b.route("GET", "/files/([^/]+)", c -> {
            java.io.File f = b.files == null ? null : new java.io.File(b.files, c.arg(1));
            if (f == null || !f.isFile()) {
                throw new Backend.Failure(404, "No such file", "not_found");
            }
            return Files.readAllBytes(f.toPath());
        });
    }

    private static Backend.Player newPlayer(Backend b) throws Exception {
        String uid = UUID.randomUUID().toString();
        JSONObject profile = new JSONObject()
                .put("uid", uid)
                .put("username", "player-" + uid.substring(0, 8))
                .put("first_name", "")
                .put("last_name", "")
                .put("email", "")
                .put("gender", "")
                .put("min_age", -1)
                .put("last_seen_at", Statistics.now())
                .put("avatar_url", b.url() + Backend.API + "/files/avatar.png")
                .put("avatar_updated_at", Statistics.now());
        Backend.Player p = new Backend.Player(uid, profile);
        b.players.put(uid, p);
        return p;
    }

    /** The public part of a player's profile. */
    private static JSONObject user(Backend.Player p) throws Exception {
        JSONObject u = new JSONObject();
        for (String k : new String[] {"uid", "username", "last_seen_at", "avatar_url", "avatar_updated_at", "metadata"}) {
            if (p.profile.has(k)) {
                u.put(k, p.profile.get(k));
            }
        }
        return u;
    }

    /** "device:<uid>" for valid device credentials, null for bad ones. */
    private static String deviceKey(JSONObject j, Map<String, String> deviceTokens) {
        String uid = j.optString("device_data");
        return !uid.isEmpty() && j.optString("device_token").equals(deviceTokens.get(uid)) ? "device:" + uid : null;
    }

    /** The credential a link request names; the third-party sign-ins can't be checked here and are taken as sent. */
    private static String credentialKey(JSONObject j, Map<String, String> deviceTokens) throws Backend.Failure {
        String key = null;
        if (j.has("device_data")) {
            key = deviceKey(j, deviceTokens);
        } else if (j.has("facebook_token")) {
            key = "facebook:" + j.optString("facebook_token");
        } else if (j.has("google_plus_token")) {
            key = "google_plus:" + j.optString("google_plus_data");
        } else if (j.has("google_play_token")) {
            key = "google_play:" + j.optString("google_play_token");
        } else if (j.has("kongregate_data")) {
            key = "kongregate:" + j.optString("kongregate_data");
        }
        if (key == null || key.endsWith(":")) {
            throw new Backend.Failure(400, "Bad credentials", "invalid_credentials");
        }
        return key;
    }
}
