package net.belnetec.androidsdk.leaderboards;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

/**
 * Leaderboard access on behalf of an account. Scores are reported as floats, either to a chosen
 * set of leaderboards or to every declared one, with completion sent through the listener.
 */
public interface LeaderboardManager {
	/** Query application leaderboards */
	public void queryLeaderboards(UUID accountId, AsyncTaskListener listener);

    /** Return a collection of declared leaderboards */
    public Leaderboard[] getLeaderboards();

	/** Return a declared leaderboard that corresponds to the specified identifier */
	public Leaderboard getLeaderboardByIdentifier(final String identifier);

	/** Report score to leaderboards
	 * @param score Score value to report
	 * @param leaderboards Target leaderboards
	 * @param accountId Account Id of the user
	 * @param listener Completion callback
	 */
	public void reportScoreToLeaderboards(float score, Leaderboard[] leaderboards, UUID accountId, AsyncTaskListener listener);

	/** Report score to all leaderboards
	 * @param score Score value to report
	 * @param accountId Account Id of the user
	 * @param listener Completion callback
	 */
	public void reportScoreToAllLeaderboards(float score, UUID accountId, AsyncTaskListener listener);
}
