import static org.junit.Assert.*;

import org.junit.Test;

/** Continue: a won round is saved, and after a restart continue resumes its level and round. */
public class ContinueTest extends GameHarness {
    @Test
    public void continueResumesTheSavedLevelAndRound() {
        toMainMenu(false);
        assertEquals(2, MainCanvas.dataTable[335]);
        startRound(1);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        toPlay();
        winMatch();
        // Fire pages through the point text and the results to the in-game round list (gameScreen
        // 3).
        while (MainCanvas.gameScreen != 3) {
            press(FIRE);
        }
        // Quit to the menu from the next pairing screen, then start again from the saved record.
        press(FIRE);
        waitFor("the pairing screen", () -> MainCanvas.gameScreen == 4);
        softKey(false, "the pause menu", () -> menu() == 2);
        // Quit opens a dialog, and fire confirms it.
        select(12);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.gameInProgress && menu() == 0);
        // Reload the options and clear the level and rounds as a restart does, so continue can
        // find them only in the saved record.
        MainCanvas.loadOptions();
        MainCanvas.levelIndex = -1;
        MainCanvas.roundsWon = 0;
        assertEquals(0, MainCanvas.dataTable[335]);
        select(0);
        waitFor("the round list", () -> menu() == 8);
        // Continue takes the level and the rounds won from the record.
        assertEquals(1, MainCanvas.levelIndex);
        assertEquals(1, MainCanvas.roundsWon);
        press(FIRE);
        waitFor("the round's pairing screen", () -> MainCanvas.inGame && MainCanvas.gameScreen == 4);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        assertEquals(2, MainCanvas.awayTeam);

        // New game while a series is saved asks first.
        softKey(false, "the pause menu", () -> menu() == 2);
        select(12);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.gameInProgress && menu() == 0);
        // With a saved series, new game opens a dialog before anything else.
        select(1);
        assertTrue(MainCanvas.dialogOpen);
    }
}
