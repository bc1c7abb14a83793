import static org.junit.Assert.*;

import org.junit.Test;

/** The fourth won round wins the level: its high score, the next level and the player pages. */
public class LevelWinTest extends GameHarness {
    @Test
    public void fourthWonRoundWinsTheLevel() {
        toMainMenu(false);
        // Saved progress: level 1 with three rounds won.
        MainCanvas.saveData[15] = 2;
        // Byte 20 holds the level, byte 21 its rounds won.
        MainCanvas.saveData[20] = 1;
        MainCanvas.saveData[21] = 3;
        // The continue item is brought up to date from the bytes set here.
        MainCanvas.updateContinueItem();
        select(4);
        softKey(false, "the main menu", () -> MainCanvas.menuDepth == 0);
        select(0);
        waitFor("the round list", () -> menu() == 8);
        press(FIRE);
        waitFor("the pairing screen", () -> MainCanvas.inGame && MainCanvas.gameScreen == 4);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        toPlay();
        winMatch();
        // Fire pages past the point text and results to screen 6, where the level is won.
        while (MainCanvas.gameScreen != 6) {
            press(FIRE);
        }
        // Winning the level clears its rounds won.
        assertEquals(0, MainCanvas.saveData[21]);
        MainCanvas.loadHighScores(1);
        assertEquals(levelScore(1), MainCanvas.highScores[0]);
        // The player pages open: the players item, and the page of each player met so far.
        assertEquals(0, MainCanvas.dataTable[415]);
        assertEquals(0, MainCanvas.dataTable[333 + (21 + MainCanvas.teamPlayers[2]) * 4 + 2]);

        press(FIRE);
        waitFor("the level carousel", () -> !MainCanvas.inGame && menu() == 7);
        assertEquals(2, MainCanvas.levelIndex % MainCanvas.levelCount);
        assertTrue(MainCanvas.isFlagSet(2));
        // The stored record has bit 2 set, so level 2 stays open after a restart.
        assertEquals(4, MainCanvas.readRecord("ropt")[15] & 4);
    }
}
