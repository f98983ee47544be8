/*
 * Builds a ping result from the server's JSON reply through the static fromJson factory. It keeps
 * the db_ok flag and the parsed time; a missing db_ok reads as false.
 */
package net.belnetec.androidsdk.reachability;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;

import org.json.JSONObject;

public class PingResponse {
    private boolean _ok;
    private Date _time;

    public boolean isOk() {
        return _ok;
    }
    public Date getTime() {
        return _time;
    }

    public static PingResponse fromJson(JSONObject json) {
        return new PingResponse(json);
    }

    private PingResponse(JSONObject json) {
        _ok = json.optBoolean("db_ok");
        _time = DateHelper.dateFromString(json.optString("time"));
    }
}
