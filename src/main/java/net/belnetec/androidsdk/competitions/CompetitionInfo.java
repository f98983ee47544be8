package net.belnetec.androidsdk.competitions;

import java.util.Date;

/**
 * Provides short description for competition.
 */
public interface CompetitionInfo {
    /** Gets ID of competition */
    public String getId();
    /** Gets name of competition */
    public String getDisplayName();

    /**
     * Number of the current period.
     */
    public int    getPeriod();
    public Date getPeriodEndingDate();
    public int    getPeriodRemainingTime(); //Seconds.

    /**
     * Ending date of the current stage, read alongside the period fields.
     */
    public Date getStageEndingDate();
    public int    getStageRemainingTime(); //Seconds.
}
