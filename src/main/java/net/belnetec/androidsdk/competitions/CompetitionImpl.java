/*
 * Builds a competition from one server JSON object. The constructor reads everything up front: ID,
 * period and remaining seconds are required, so a missing key makes the org.json getters throw
 * JSONException, while the name falls back to an empty string. Each entry of the optional "stages"
 * array becomes a CompetitionStageImpl. The getters only return the stored values, and the
 * leaderboard ID reuses the competition ID.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionImpl implements Competition{
	
	public CompetitionImpl(JSONObject json) throws JSONException{
		_id = json.getString("friendly_id");
		_displayName = json.optString("name", "");
		_period = json.getInt("current_period");
		_periodEndingDate = JsonHelper.getDate(json, "current_period_ends_on");
		_periodRemainingTime = json.getInt("current_period_ends_on_sec");
		// A missing "stages" key leaves an empty array rather than null, so getStages callers can
		// loop without a null check.
		JSONArray stages_json = json.optJSONArray("stages");
        if(stages_json != null){
            CompetitionStageImpl[] stages = new CompetitionStageImpl[stages_json.length()];
            for (int i = 0; i < stages_json.length(); i++) {
                // getJSONObject throws if an entry is not an object, which aborts the whole
                // constructor.
                JSONObject stage_json = stages_json.getJSONObject(i);
                stages[i] = new CompetitionStageImpl(stage_json);
            }
            _stages = stages;
        }
        else
            _stages = new CompetitionStageImpl[]{ };
	}
	
	String _id;
    String _displayName;
    int _period;
    Date _periodEndingDate;
    int _periodRemainingTime;
    CompetitionStageImpl[] _stages;
	
	@Override
	public String getId() {
		return _id;
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}
	@Override
	public String getLeaderboardId(){
		// Same value as getId, the "friendly_id" field.
		return _id;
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
	public CompetitionStage[] getStages() {
		// Returns the internal array itself, so changes a caller makes to it show up in this
		// object.
		return _stages;
	}
}
