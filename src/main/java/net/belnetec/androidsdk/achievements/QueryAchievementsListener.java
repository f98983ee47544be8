/*
 * Receives the cached achievements after a query, or the failing exception's message.
 */
package net.belnetec.androidsdk.achievements;

import java.util.Collection;

public interface QueryAchievementsListener {
	public abstract void onQuerySucceeded(Collection<Achievement> achievements);

	public abstract void onQueryFailed(String errorMessage);
}
