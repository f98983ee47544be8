/*
 * Describes one stage of a competition for the player: their rank and score against the required
 * rank and score, the stage dates, and whether they won or moved on.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

public interface CompetitionStage {
	/** Gets number of stage */
    public int getNumber();
    public boolean isWon();

    public int    getPlayerRank();
    public int    getPlayerScore();

    public int    getRequiredRank();
    public int    getRequiredScore();
    public int    getPlayersCount();
    public Date getCreationDate();
    public Date getEndingDate();
    public Date getWinningDate();
    public int    getRemainingTime(); //seconds.
    public boolean passedToNextStage();
    public boolean resultsAreReady();
}
