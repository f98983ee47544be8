package net.belnetec.androidsdk.competitions;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

/**
 * Gives information about competitions.
 */
public interface CompetitionManager {
    /**
     * Gets cached list of competitions.
     * @return Cached list of competitions.
     */
    public Competition[ ] getPlayerCompetitions();

    /**
     * Updates cache with a list of competitions where a player participates from server.
     * @param accountId ID of account
     * @param listener Listener of async task
     */
    public void queryPlayerCompetitions(UUID accountId, AsyncTaskListener listener);

    /**
     * Queries one competition for a given period. A negative period sends no period parameter, and
     * an empty ID fails without a request.
     */
    public void queryCompetition(String competitionId, int period, UUID accountId, AsyncTaskWithResultListener<Competition> listener);

    /**
     * Queries competition info.
     * @param competitionId unique identifier of competition.
     * @param accountId ID of account.
     * @param listener Listener of async query for competition info.
     */
    public void queryCompetitionInfo(String competitionId, UUID accountId, AsyncTaskWithResultListener<CompetitionInfo> listener);    
}
