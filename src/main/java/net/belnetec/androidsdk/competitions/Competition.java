package net.belnetec.androidsdk.competitions;

import java.util.Date;

/**
 * Stores information about competition 
 */
public interface Competition {	
	/** Gets ID of competition */
    public String getId();
    /** Gets name of competition */
    public String getDisplayName();

    /**
     * The shown implementation returns the competition ID here.
     */
    public String getLeaderboardId();
    
    /** Gets number of current period */
    public int getPeriod();
    public Date getPeriodEndingDate();
    public int getPeriodRemainingTime();

    /**
     * An empty array, not null, when the server sends no stages.
     */
    public CompetitionStage[] getStages();
}
