/*
 * Entry point for an account's achievements. Queries and resets run asynchronously and report
 * through listeners. getAchievements and getAchievementById read the cache left by earlier
 * queries.
 */
package net.belnetec.androidsdk.achievements;

import java.util.Collection;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface AchievementManager {
	void queryAchievements(UUID targetId, QueryAchievementsListener listener);

	Collection<Achievement> getAchievements();

	Achievement getAchievementById(String achievementId);

	void setAchievementListener(AchievementListener listener);

	void resetAchievements(UUID accountId, AsyncTaskListener listener);

	void resetAndQueryAchievements(UUID accountId, QueryAchievementsListener listener);
}
