package net.belnetec.androidsdk.leaderboards;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/** Leaderboards defines how points are ordered and managed */
public interface Leaderboard {

	/** Get leaderboard identifier
	 * @return Leaderboard identifier
	 */
	public String getIdentifier();
	
	/** Get leaderboard title
	 * @return Leaderboard title
	 */
	public String getTitle();

	/** Get leaderboard time scope */
	public TimeScope getScope();

	/** Get the leaderboard start date */
	public Date getStartDate();

	/** Get the current query period of the leaderboard */
	public int getCurrentPeriod();

	/** If set, return the end of the current period */
	public Date getCurrentPeriodEnd();

	/** If set, return the remaining time of the current period, in seconds. -1 otherwise */
	public int getCurrentPeriodRemainingTime();

	/** Get the sort order of this leaderboard */
	public SortOrder getSortOrder();

	/** Indicated whether or not this leaderboard only shows friends */
	public boolean getFriendsOnly();

	/** Get the maximum safe time for reporting scores. */
	public int getSafeTime();

	/** Get the time zone of the leaderboard. */
	public TimeZone getTimeZone();

	/** Query the player rank
	 * @param period		Query period, or -1 for current period  
	 * @param accountId		Account Id of the player, null for logged in player
	 * @param listener  	Rank request Listener
	 */
	public void queryPlayerRank(int period, UUID accountId, RankListener listener);

	/** Query competition player rank  
	 * @param period			Query period, or -1 for current period  
	 * @param competitionStage	Competition stage ID
	 * @param accountId			Account Id of the player, null for logged in player
	 * @param listener  		Rank request Listener
	 */
	public void queryCompetitionPlayerRank(int period, int competitionStage, UUID accountId, RankListener listener);

	/** Get the cached rank value.
	 * @return Player rank information
	 */
	public Score getPlayerRank();

    /** Query the scores
	 * @param rankFrom          First rank, or -1 for no limit
     * @param rankTo            Last rank, or -1 for no limit.
	 * @param period            Query period, or -1 for current period
	 * @param playerWindow      Window size in number of ranks to include
	 * @param accountId         Account Id of the player, null for logged in player
	 * @param listener  		Score request Listener
	 */
	public void queryScores(long rankFrom, long rankTo, int period, long playerWindow, UUID accountId, ScoreListener listener);

	/** Query competition scores.
	 * @param rankFrom          First rank, or -1 for no limit
	 * @param rankTo            Last rank, or -1 for no limit.
	 * @param period            Query period, or -1 for current period
	 * @param competitionStage 	Competition stage (index)
	 * @param accountId         Account Id of the player, null for logged in player
	 * @param listener Score request Listener
	 */
	public void queryCompetitionScores(int competitionStage, long rankFrom, long rankTo, int period, UUID accountId, ScoreListener listener);

	/** Get the cached scores.
	 * @return Collection of scores
	 */
	public Collection<Score> getScores();
}
