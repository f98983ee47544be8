package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in, leaderboards: the game's leaderboards from the seed ("leaderboards"), scores
 * from what was posted (each player's best per leaderboard and period), ranked in the
 * leaderboard's sort order (sort_type 1 ascending, else descending). competition_stage is accepted
 * and ignored: every player stays in a competition's first stage.
 */
class Leaderboards {
    private static final Map<String, Long> LENGTHS = Map.of("10minutely", 600000L, "hourly", 3600000L,
            "daily", 86400000L, "weekly", 604800000L);

    /** Scores by "leaderboard/period", then by player uid: {points, updated_at (ms)}. */
    private final Map<String, Map<String, double[]>> mScores = new HashMap<String, Map<String, double[]>>();
    private final Backend mBackend;

    private Leaderboards(Backend b) {
        mBackend = b;
    }

    static Leaderboards register(Backend b) {
        Leaderboards l = new Leaderboards(b);
        b.route("GET", "/leaderboards", c -> {
            c.player();
            JSONArray all = new JSONArray();
            for (int i = 0; i < b.seedArray("leaderboards").length(); i++) {
                JSONObject seed = b.seedArray("leaderboards").getJSONObject(i);
                all.put(putPeriod(new JSONObject(seed.toString()), seed, -1));
            }
            return all;
        });
        b.route("POST", "/scores", l::post);
        b.route("GET", "/leaderboards/([^/]+)/scores/show", c -> {
            List<String> ranking = l.ranking(c.arg(1), l.period(c));
            int i = ranking.indexOf(c.player().uid);
            return i < 0 ? new JSONObject() : l.entry(c.arg(1), l.period(c), ranking, i, false);
        });
        b.route("GET", "/leaderboards/([^/]+)/scores/?", l::list);
        return l;
    }

    /** The seed's object with the friendly_id in the array under the name; 404 when there is none. */
    static JSONObject find(Backend b, String area, String id) throws Exception {
        JSONArray a = b.seedArray(area);
        for (int i = 0; i < a.length(); i++) {
            if (id.equals(a.getJSONObject(i).optString("friendly_id"))) {
                return a.getJSONObject(i);
            }
        }
        throw new Backend.Failure(404, "No such item in " + area + ": " + id, "not_found");
    }

    /** The user as the players endpoints show it. */
    static JSONObject user(Backend.Player p) throws Exception {
        JSONObject u = new JSONObject().put("uid", p.uid);
        for (String key : new String[] {"username", "last_seen_at", "avatar_url", "avatar_updated_at", "metadata"}) {
            u.putOpt(key, p.profile.opt(key));
        }
        return u;
    }

    /** {number, start, end} of the leaderboard's period of the number, or of the current one for -1. */
    static long[] period(JSONObject leaderboard, long number) {
        long now = System.currentTimeMillis();
        long start = Instant.parse(leaderboard.optString("starts_on", "2026-01-01T00:00:00.000Z")).toEpochMilli();
        String interval = leaderboard.optString("interval");
        if (interval.equals("monthly")) {
            ZonedDateTime s = Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC);
            long n = number >= 0 ? number : ChronoUnit.MONTHS.between(s, Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC));
            return new long[] {n, s.plusMonths(n).toInstant().toEpochMilli(), s.plusMonths(n + 1).toInstant().toEpochMilli()};
        }
        Long length = LENGTHS.get(interval);
        if (length == null) {
            return new long[] {0, start, -1}; // overall: one endless period
        }
        long n = number >= 0 ? number : (now - start) / length;
        return new long[] {n, start + n * length, start + (n + 1) * length};
    }

    /** Puts current_period and, for a period that ends, current_period_ends_on and current_period_ends_on_sec. */
    static JSONObject putPeriod(JSONObject json, JSONObject leaderboard, long number) throws Exception {
        long[] p = period(leaderboard, number);
        json.put("current_period", p[0]);
        if (p[2] >= 0) {
            json.put("current_period_ends_on", Statistics.date(new Date(p[2])));
            json.put("current_period_ends_on_sec", Math.max(0, (p[2] - System.currentTimeMillis()) / 1000));
        }
        return json;
    }


    /** The period the call asks for, or the leaderboard's current one. */
    private int period(Backend.Call c) throws Exception {
        JSONObject leaderboard = find(mBackend, "leaderboards", c.arg(1));
        String p = c.query.get("period");
        return p == null || p.isEmpty() ? (int) period(leaderboard, -1)[0] : Integer.parseInt(p);
    }

    private Object post(Backend.Call c) throws Exception {
        Backend.Player player = c.player();
        JSONObject body = c.json();
        JSONArray ids = body.optJSONArray("leaderboard_ids");
        double points = body.getDouble("points");
        long at = body.has("updated_at") ? Instant.parse(body.getString("updated_at")).toEpochMilli() : System.currentTimeMillis();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject leaderboard = find(mBackend, "leaderboards", ids.getString(i));
            boolean ascending = leaderboard.optInt("sort_type", 1) == 1;
            int period = body.has("period") ? body.getInt("period") : (int) period(leaderboard, -1)[0];
            synchronized (mScores) {
                Map<String, double[]> scores = mScores.computeIfAbsent(ids.getString(i) + "/" + period, k -> new HashMap<String, double[]>());
                double[] old = scores.get(player.uid);
                if (old == null || (ascending ? points < old[0] : points > old[0])) {
                    scores.put(player.uid, new double[] {points, at});
                }
            }
        }
        return null;
    }

    /** Player uids of the leaderboard's period, best first. */
    List<String> ranking(String id, int period) throws Exception {
        boolean ascending = find(mBackend, "leaderboards", id).optInt("sort_type", 1) == 1;
        synchronized (mScores) {
            Map<String, double[]> scores = mScores.getOrDefault(id + "/" + period, new HashMap<String, double[]>());
            List<String> uids = new ArrayList<String>(scores.keySet());
            uids.sort((a, b) -> {
                int byPoints = Double.compare(scores.get(a)[0], scores.get(b)[0]);
                return byPoints != 0 ? (ascending ? byPoints : -byPoints) : Double.compare(scores.get(a)[1], scores.get(b)[1]);
            });
            return uids;
        }
    }

    private JSONObject entry(String id, int period, List<String> ranking, int index, boolean withPlayer) throws Exception {
        double[] score;
        synchronized (mScores) {
            score = mScores.get(id + "/" + period).get(ranking.get(index));
        }
        JSONObject json = new JSONObject().put("rank", index + 1).put("points", score[0]).put("updated_at", Statistics.date(new Date((long) score[1])));
        Backend.Player p = mBackend.players.get(ranking.get(index));
        return withPlayer && p != null ? json.put("player", user(p)) : json;
    }

    /** Ranks from..to (1-based, each optional), and those within include_player_window of the player. */
    private Object list(Backend.Call c) throws Exception {
        String me = c.player().uid;
        int period = period(c);
        List<String> ranking = ranking(c.arg(1), period);
        long from = Long.parseLong(c.query.getOrDefault("from", "1"));
        long to = Long.parseLong(c.query.getOrDefault("to", String.valueOf(Long.MAX_VALUE)));
        long window = Long.parseLong(c.query.getOrDefault("include_player_window", "-1"));
        int mine = ranking.indexOf(me) + 1;
        JSONArray answer = new JSONArray();
        for (int i = 0; i < ranking.size(); i++) {
            long rank = i + 1;
            if ((rank >= from && rank <= to) || (mine > 0 && Math.abs(rank - mine) <= window)) {
                answer.put(entry(c.arg(1), period, ranking, i, true));
            }
        }
        return answer;
    }
}
