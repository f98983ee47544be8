/*
 * Checks the achievement manager against the seeded backend, with a listener that records each
 * event as text. Unlocking and revealing must raise listener events and be kept by the server
 * across queries until a reset, and a reset-and-query must return them cleared. The query helper
 * turns a QueryAchievementsListener into an Answer so that await can wait for it.
 */
package net.belnetec.androidsdk.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.TwoPlayersTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AchievementManagerTest extends TwoPlayersTestCase {
    @Test
    public void unlockedAndRevealedAchievementsStayUntilReset() throws Exception {
        AchievementManager achievements = SdkMain.getAchievementManager();
        List<String> told = new ArrayList<String>();
        achievements.setAchievementListener(new AchievementListener() {
            public void onAchievementUnlocked(Achievement a) { told.add("unlocked " + a.getId()); }
            public void onAchievementRevealed(Achievement a) { told.add("revealed " + a.getId()); }
            public void onAchievementProgressUpdated(Achievement a) { told.add("progress " + a.getId()); }
        });
        // The seed holds four achievements.
        assertEquals(4, query(false).size());
        Achievement firstBlood = achievements.getAchievementById("first_blood");
        Achievement dragon = achievements.getAchievementById("dragon_slayer");
        assertEquals("First Blood", firstBlood.getLocalisedTitle());
        assertFalse(firstBlood.isUnlocked());
        assertFalse(dragon.isRevealed());

        firstBlood.unlock();
        dragon.reveal();
        // Unlocking raises both an unlocked and a progress event, and revealing raises one
        // revealed event: three in all.
        await(() -> told.size() == 3);
        assertTrue(told.containsAll(List.of("unlocked first_blood", "progress first_blood", "revealed dragon_slayer")));
        assertTrue(firstBlood.isUnlocked());
        // An unlocked achievement reports full progress, 1.
        assertEquals(1f, firstBlood.getProgress(), 0f);
        assertTrue(dragon.isRevealed());

        // Kept by the server until reset.
        query(false);
        assertTrue(achievements.getAchievementById("first_blood").isUnlocked());
        assertTrue(achievements.getAchievementById("dragon_slayer").isRevealed());
        Answer<Boolean> reset = new Answer<>();
        achievements.resetAchievements(null, task(reset));
        await(reset);
        query(false);
        assertFalse(achievements.getAchievementById("first_blood").isUnlocked());
        assertFalse(achievements.getAchievementById("dragon_slayer").isRevealed());

        achievements.getAchievementById("first_blood").unlock();
        // The second unlock adds another unlocked and progress pair, bringing the count from 3 to
        // 5.
        await(() -> told.size() == 5);
        // resetAndQuery answers with the state after the reset, so the unlock just made is gone.
        query(true);
        assertFalse(achievements.getAchievementById("first_blood").isUnlocked());
    }

    private Collection<Achievement> query(boolean reset) throws Exception {
        Answer<Collection<Achievement>> answer = new Answer<>();
        QueryAchievementsListener listener = new QueryAchievementsListener() {
            public void onQuerySucceeded(Collection<Achievement> result) { answer.onTaskSucceeded(result); }
            public void onQueryFailed(String error) { answer.onTaskFailed(error); }
        };
        if (reset) {
            SdkMain.getAchievementManager().resetAndQueryAchievements(null, listener);
        } else {
            SdkMain.getAchievementManager().queryAchievements(null, listener);
        }
        return await(answer);
    }
}
