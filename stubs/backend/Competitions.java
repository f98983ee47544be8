package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Backend stand-in, competitions: the game's competitions from the seed ("competitions"), each
 * played on the seed's leaderboard of the same friendly_id, whose period it follows. A player
 * takes part in a competition once they have a score in its current period; every player stays
 * in the first stage, which ends with the period. Never answers 503: the client retries those.
 */
class Competitions {
    static void register(Backend b, Leaderboards scores) {
        b.route("GET", "/player_competitions", c -> {
            String me = c.player().uid;
            JSONArray mine = new JSONArray();
            for (int i = 0; i < b.seedArray("competitions").length(); i++) {
                JSONObject competition = b.seedArray("competitions").getJSONObject(i);
                String id = competition.getString("friendly_id");
                if (scores.ranking(id, period(b, id)).contains(me)) {
                    mine.put(describe(b, scores, competition, period(b, id)));
                }
            }
            return mine;
        });
        b.route("GET", "/player_competitions/([^/]+)", c -> {
            c.player();
            JSONObject competition = Leaderboards.find(b, "competitions", c.arg(1));
            String p = c.query.get("period");
            return describe(b, scores, competition, p == null || p.isEmpty() ? period(b, c.arg(1)) : Integer.parseInt(p));
        });
        b.route("GET", "/competitions/([^/]+)", c -> {
            c.player();
            JSONObject competition = Leaderboards.find(b, "competitions", c.arg(1));
            JSONObject info = Leaderboards.putPeriod(new JSONObject(), Leaderboards.find(b, "leaderboards", c.arg(1)), -1);
            return info.put("friendly_id", c.arg(1)).put("name", competition.optString("name"))
                    .put("current_stage_ends_at", info.get("current_period_ends_on"))
                    .put("current_stage_ends_at_sec", info.get("current_period_ends_on_sec"));
        });
    }

    private static int period(Backend b, String id) throws Exception {
        return (int) Leaderboards.period(Leaderboards.find(b, "leaderboards", id), -1)[0];
    }

    private static JSONObject describe(Backend b, Leaderboards scores, JSONObject competition, int period) throws Exception {
        String id = competition.getString("friendly_id");
        JSONObject leaderboard = Leaderboards.find(b, "leaderboards", id);
        JSONObject json = Leaderboards.putPeriod(new JSONObject(), leaderboard, period)
                .put("friendly_id", id).put("name", competition.optString("name"));
        long[] bounds = Leaderboards.period(leaderboard, period);
        JSONArray stages = new JSONArray();
        for (int i = 0; i < competition.getJSONArray("stages").length(); i++) {
            JSONObject stage = new JSONObject(competition.getJSONArray("stages").getJSONObject(i).toString());
            if (stage.getInt("number") == 1) {
                stage.put("nb_players", scores.ranking(id, period).size()).put("created_at", Statistics.date(new Date(bounds[1])))
                        .put("ends_at", json.get("current_period_ends_on")).put("ends_at_sec", json.get("current_period_ends_on_sec"))
                        .put("ended", bounds[2] <= System.currentTimeMillis());
            }
            stages.put(stage);
        }
        return json.put("stages", stages);
    }
}
