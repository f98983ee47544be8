/*
 * Reports scores to leaderboards and checks the ranks that follow. Four leaderboards are loaded,
 * and both players score on an ascending speedrun board and a weekly gold board; the rank and
 * score queries must follow each board's sort order. A report made offline then fails, waits in
 * LeaderboardScoreCache, and goes out once a later report gets through, which moves the main
 * player to first on the speedrun board. The rank and scores helpers wrap the listener callbacks
 * in Answers and block on them.
 */
package net.belnetec.androidsdk.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.TwoPlayersTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LeaderboardManagerTest extends TwoPlayersTestCase {
    @Test
    public void scoresAreRankedAndAFailedReportIsResent() throws Exception {
        LeaderboardManager leaderboards = SdkMain.getLeaderboardManager();
        Answer<Boolean> queried = new Answer<>();
        leaderboards.queryLeaderboards(null, task(queried));
        await(queried);
        // Loading must finish before getLeaderboardByIdentifier, which looks up the boards just
        // fetched.
        assertEquals(4, leaderboards.getLeaderboards().length);
        Leaderboard speedrun = leaderboards.getLeaderboardByIdentifier("crypt_speedrun");
        Leaderboard gold = leaderboards.getLeaderboardByIdentifier("weekly_gold");
        assertEquals(SortOrder.Ascending, speedrun.getSortOrder());
        assertEquals(TimeScope.Weekly, gold.getScope());
        assertTrue(gold.getCurrentPeriodRemainingTime() > 0);

        // The other player puts 95 on both boards before the main player's 120, which sets up the
        // two ranks checked below.
        postAsOther("/scores", "{\"points\":95,\"leaderboard_ids\":[\"crypt_speedrun\",\"weekly_gold\"]}");
        Answer<Boolean> reported = new Answer<>();
        leaderboards.reportScoreToLeaderboards(120, new Leaderboard[] {speedrun, gold}, null, task(reported));
        await(reported);
        assertEquals(2, rank(speedrun)); // fewer seconds first
        assertEquals(1, rank(gold)); // more gold first
        // With both players listed leader first, index 0 is the other player and index 1 holds the
        // main player's 120.
        List<Score> scores = scores(speedrun);
        assertEquals(2, scores.size());
        assertEquals(otherName, scores.get(0).getPlayer().getName());
        assertEquals(120f, scores.get(1).getValue(), 0f);

        // Offline: the report fails and waits in the cache until a report gets through.
        Answer<Boolean> failed = new Answer<>();
        // The report of 80 to every board is made offline, and its listener gets an error.
        offline(() -> leaderboards.reportScoreToAllLeaderboards(80, null, task(failed)));
        await(() -> failed.done);
        assertNotNull(failed.error);
        assertEquals(1, LeaderboardScoreCache.getInstance().getQueueSize());
        // The queued 80 has not counted yet, so the speedrun rank is still 2.
        assertEquals(2, rank(speedrun));
        Answer<Boolean> next = new Answer<>();
        // This later report gets through, and after it the queued report is sent as well.
        leaderboards.reportScoreToLeaderboards(130, new Leaderboard[] {gold}, null, task(next));
        await(next);
        // Waits until the cache queue is empty and the fourth POST to /scores has arrived; that
        // fourth request, the resent report, carries updated_at.
        await(() -> LeaderboardScoreCache.getInstance().getQueueSize() == 0 && backend.received("POST", "/scores").size() == 4);
        assertTrue(backend.received("POST", "/scores").get(3).json().has("updated_at"));
        // On the ascending board 80 beats 95, so the main player is now first.
        assertEquals(1, rank(speedrun));
    }

    /**
     * Asks for the player's rank on the given board with -1 as the first argument and blocks until
     * the Score arrives.
     */
    private int rank(Leaderboard leaderboard) throws Exception {
        Answer<Score> answer = new Answer<>();
        leaderboard.queryPlayerRank(-1, null, new RankListener() {
            public void onQueryRankSucceeded(Leaderboard board, Score score) { answer.onTaskSucceeded(score); }
            public void onQueryRankFailed(Leaderboard board, String error) { answer.onTaskFailed(error); }
        });
        return (int) await(answer).getRank();
    }

    /**
     * Asks for scores with the arguments 1 and 10 and copies them into a List, in the leader-first
     * order that the test above checks.
     */
    private List<Score> scores(Leaderboard leaderboard) throws Exception {
        Answer<Collection<Score>> answer = new Answer<>();
        leaderboard.queryScores(1, 10, -1, -1, null, new ScoreListener() {
            public void onQuerySucceeded(Collection<Score> scores) { answer.onTaskSucceeded(scores); }
            public void onQueryFailed(String error) { answer.onTaskFailed(error); }
        });
        return new ArrayList<Score>(await(answer));
    }
}
