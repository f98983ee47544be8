/*
 * Holds a short competition summary that the constructor reads once from a server JSON object; the
 * getters then only return the stored values. Every field except the name is required, so a
 * missing ID, period or remaining-seconds key makes the org.json getters throw JSONException,
 * while a missing name becomes an empty string.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionInfoImpl implements CompetitionInfo {

    public CompetitionInfoImpl(JSONObject json) throws JSONException {
        _id = json.getString("friendly_id");
        _displayName = json.optString("name", "");
        _period = json.getInt("current_period");
        _periodEndingDate = JsonHelper.getDate(json, "current_period_ends_on");
        // The "_sec" keys give remaining seconds, stored next to the matching end dates.
        _periodRemainingTime = json.getInt("current_period_ends_on_sec");
        _stageEndingDate = JsonHelper.getDate(json, "current_stage_ends_at");
        _stageRemainingTime = json.getInt("current_stage_ends_at_sec");
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    @Override
    public int getPeriod() {
        return _period;
    }

    @Override
    public Date getPeriodEndingDate() {
        return _periodEndingDate;
    }

    @Override
    public int getPeriodRemainingTime() {
        return _periodRemainingTime;
    }

    @Override
    public Date getStageEndingDate() {
        return _stageEndingDate;
    }

    @Override
    public int getStageRemainingTime() {
        return _stageRemainingTime;
    }

    String _id;
    String _displayName;
    int _period;
    Date _periodEndingDate;
    int _periodRemainingTime;
    Date _stageEndingDate;
    int _stageRemainingTime;
}
