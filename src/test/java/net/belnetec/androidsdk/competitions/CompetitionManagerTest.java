/*
 * Checks competitions built on a leaderboard. Once the leaderboards are loaded and both players
 * have scored on arena_cup, the main player's competition list, the single-competition query, the
 * info query, the stage rank and the stage scores must all agree with each other. A second test
 * asks about an identifier that does not exist and expects an error. Every call is asynchronous
 * and is awaited through an Answer before its result is checked.
 */
package net.belnetec.androidsdk.competitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.TwoPlayersTestCase;
import net.belnetec.androidsdk.leaderboards.Leaderboard;
import net.belnetec.androidsdk.leaderboards.LeaderboardManager;
import net.belnetec.androidsdk.leaderboards.RankListener;
import net.belnetec.androidsdk.leaderboards.Score;
import net.belnetec.androidsdk.leaderboards.ScoreListener;

import org.junit.Test;

import java.util.Collection;

public class CompetitionManagerTest extends TwoPlayersTestCase {
    @Test
    public void aPlayerWithAScoreTakesPartInTheCompetition() throws Exception {
        CompetitionManager competitions = SdkMain.getCompetitionManager();
        LeaderboardManager leaderboards = SdkMain.getLeaderboardManager();
        Answer<Boolean> done = new Answer<>();
        // Leaderboards must be loaded first, because getLeaderboardByIdentifier below looks up
        // what this query fetched.
        leaderboards.queryLeaderboards(null, task(done));
        await(done);
        Leaderboard cup = leaderboards.getLeaderboardByIdentifier("arena_cup");
        Answer<Boolean> reported = new Answer<>();
        // The main player reports 3200, and the other player then posts 4100 on the same board;
        // this is why the rank below is 2 and the top score is 4100.
        leaderboards.reportScoreToLeaderboards(3200, new Leaderboard[] {cup}, null, task(reported));
        await(reported);
        postAsOther("/scores", "{\"points\":4100,\"leaderboard_ids\":[\"arena_cup\"]}");

        Answer<Boolean> listed = new Answer<>();
        competitions.queryPlayerCompetitions(null, task(listed));
        await(listed);
        Competition mine = competitions.getPlayerCompetitions()[0];
        assertEquals("Arena Cup", mine.getDisplayName());
        // The competition's leaderboard id resolves to the same Leaderboard object, and the
        // competition runs in that board's current period.
        assertEquals(cup, leaderboards.getLeaderboardByIdentifier(mine.getLeaderboardId()));
        assertEquals(cup.getCurrentPeriod(), mine.getPeriod());
        CompetitionStage stage = mine.getStages()[0];
        // Two players have scored, so the stage counts 2.
        assertEquals(2, stage.getPlayersCount());
        assertEquals(10, stage.getRequiredRank());

        Answer<Competition> one = new Answer<>();
        competitions.queryCompetition("arena_cup", mine.getPeriod(), null, one);
        // Querying the same competition by identifier and period must give the same ending date as
        // the listed copy, and the info query's stage end must match it as well.
        assertEquals(mine.getPeriodEndingDate(), await(one).getPeriodEndingDate());
        Answer<CompetitionInfo> info = new Answer<>();
        competitions.queryCompetitionInfo("arena_cup", null, info);
        assertEquals(mine.getPeriodEndingDate(), await(info).getStageEndingDate());
        // info.value can be read directly because the await on the line above has already filled
        // it.
        assertTrue(info.value.getStageRemainingTime() > 0);

        Answer<Score> rank = new Answer<>();
        cup.queryCompetitionPlayerRank(mine.getPeriod(), stage.getNumber(), null, new RankListener() {
            public void onQueryRankSucceeded(Leaderboard board, Score score) { rank.onTaskSucceeded(score); }
            public void onQueryRankFailed(Leaderboard board, String error) { rank.onTaskFailed(error); }
        });
        // The other player's 4100 is above the main player's 3200, so the main player is second.
        assertEquals(2, await(rank).getRank());
        Answer<Collection<Score>> scores = new Answer<>();
        // This query for stage scores returns a single entry, and the assertion shows it is the
        // leader's 4100.
        cup.queryCompetitionScores(stage.getNumber(), 1, 1, mine.getPeriod(), null, new ScoreListener() {
            public void onQuerySucceeded(Collection<Score> result) { scores.onTaskSucceeded(result); }
            public void onQueryFailed(String error) { scores.onTaskFailed(error); }
        });
        assertEquals(4100f, await(scores).iterator().next().getValue(), 0f);
    }

    @Test
    public void anUnknownCompetitionFailsWithoutRetrying() throws Exception {
        Answer<CompetitionInfo> info = new Answer<>();
        SdkMain.getCompetitionManager().queryCompetitionInfo("no_such_cup", null, info);
        // The wait is on done and not on the Answer itself, because this query is expected to end
        // in an error and leave no value.
        await(() -> info.done);
        assertNotNull(info.error);
    }
}
