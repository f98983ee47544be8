package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Backend stand-in endpoints: GET /ping and POST /statistics (events, plain or gzip body; the
 * events are read from the requests the stand-in received).
 */
final class Statistics {
    static void register(Backend b) {
        b.route("GET", "/ping", c -> new JSONObject().put("db_ok", true).put("time", now()));
        b.route("POST", "/statistics", c -> {
            try {
                new JSONArray(c.json().getString("data"));
            } catch (Exception e) {
                throw new Backend.Failure(400, "Bad events data", "bad_request");
            }
            return null;
        });
    }

    /** The time as the client's DateHelper reads it. */
    static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static String now() {
        return date(new Date());
    }
}
