/*
 * Reads one competition stage from a JSON object in its constructor. Only "number" is required,
 * and every other key is read through JsonHelper with a fallback value. The getters return the
 * stored fields. isWon is derived from the winning date rather than stored, and the has* checks
 * report whether the optional dates were present.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionStageImpl implements CompetitionStage{
	@Override
	public boolean isWon() {
		// No separate flag exists: a stage counts as won exactly when a "won_at" date was read, so
		// a missing date means not won.
		return _winningDate!=null;
	}

	@Override
	public int getNumber() {
		return _number;
	}

	@Override
	public int getPlayerRank() {
		return _rank;
	}

	@Override
	public int getPlayerScore() {
		return _score;
	}

	@Override
	public int getRequiredRank() {
		return _requiredRank;
	}

	@Override
	public int getRequiredScore() {
		return _requiredScore;
	}

	@Override
	public int getPlayersCount() {
		return _playersCount;
	}
	/**
	 * Lets callers test for the optional creation date before using it, because it may be null.
	 */
	public boolean hasCreationDate(){ return _creationDate!=null; }
	@Override
	public Date getCreationDate() {
		return _creationDate;
	}
	public boolean hasEndingDate(){ return _endingDate!=null; }
    @Override
	public Date getEndingDate() {
		return _endingDate;
	}

	@Override
	public Date getWinningDate() {
		return _winningDate;
	}

	@Override
	public int getRemainingTime() {
		return _remainingTime;
	}
	
	@Override
	public boolean passedToNextStage(){
		return _passedToNextStage;
	}
	
	@Override
	public boolean resultsAreReady(){
		return _resultsAreReady;
	}
	
	int _number;
    int _playersCount;
    int _rank;
    int _score;
    int _requiredRank;
    int _requiredScore;
    Date _creationDate,_endingDate, _winningDate;
    int _remainingTime;
    boolean _passedToNextStage;
    boolean _resultsAreReady;
    
    public CompetitionStageImpl(JSONObject json) throws JSONException{
    	// The only required key: getInt throws JSONException when it is missing, so the stage
    	// cannot be built.
    	_number = json.getInt("number");
        _playersCount = JsonHelper.optInt(json, "nb_players", 0);
        // Rank, score and both required values fall back to -1, while the player count falls back
        // to 0.
        _rank   = JsonHelper.optInt(json, "final_rank", -1);
        _score  = JsonHelper.optInt(json, "final_points", -1);
        _requiredRank = JsonHelper.optInt(json, "win_rank", -1);
        _requiredScore = JsonHelper.optInt(json, "win_points", -1);
        // Dates fall back to null, which makes hasCreationDate, hasEndingDate or isWon return
        // false.
        _creationDate = JsonHelper.optDate(json, "created_at", null);
        _endingDate = JsonHelper.optDate(json, "ends_at", null);
        _winningDate = JsonHelper.optDate(json, "won_at", null);
        // Remaining seconds fall back to 0, and both flags fall back to false.
        _remainingTime = JsonHelper.optInt(json, "ends_at_sec", 0);
        _passedToNextStage = JsonHelper.optBoolean(json, "moved_to_next_stage", false);
        _resultsAreReady = JsonHelper.optBoolean(json, "ended", false);
    }
}
