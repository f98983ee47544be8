/*
 * Callback receiving the scores of a query, or an error message.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.Collection;

public interface ScoreListener 
{
	public void onQuerySucceeded(Collection<Score> scores);
	public void onQueryFailed(String error);
}
