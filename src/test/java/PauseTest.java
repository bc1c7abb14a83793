import static org.junit.Assert.*;

import org.junit.Test;

/** Pause during a match: resume the rally, or quit the game. */
public class PauseTest extends GameHarness {
    @Test
    public void backPausesResumeReturnsAndQuitEndsTheGame() {
        toMainMenu(false);
        startRound(1);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        toPlay();
        // No point can end while an armed serve waits, so the score stays.
        toArmedServe();
        // Both scores in one number, e.g. 2-1 as 21, so a single compare checks both.
        int score = MainCanvas.pointsWon * 10 + MainCanvas.pointsLost;
        softKey(false, "the pause menu", () -> !MainCanvas.inGame && menu() == 2);
        int paused = MainCanvas.activeTime;
        // activeTime stands still while paused: ten passes leave it unchanged.
        passes(10);
        assertEquals(paused, MainCanvas.activeTime);
        select(11);
        waitFor("the rally", () -> MainCanvas.inGame);
        assertEquals(score, MainCanvas.pointsWon * 10 + MainCanvas.pointsLost);
        // Resume goes back to the rally, not to the pairing screen (4).
        assertNotEquals(4, MainCanvas.gameScreen);

        softKey(false, "the pause menu", () -> !MainCanvas.inGame && menu() == 2);
        select(12);
        // Quit asks first, and fire confirms it.
        assertTrue(MainCanvas.dialogOpen);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.gameInProgress && !MainCanvas.inGame && menu() == 0);
        assertFalse(MainCanvas.exitToMenu);
    }
}
