/*
 * Callback for a rank query on one leaderboard, giving the score or an error.
 */
package net.belnetec.androidsdk.leaderboards;

public interface RankListener 
{
	public void onQueryRankSucceeded(Leaderboard board, Score score);
	public void onQueryRankFailed(Leaderboard board, String error);
}
