/*
 * Answers the sound prompt with sound on, then checks that reset scores and exit each ask first:
 * back closes the dialog and changes nothing, while fire carries it out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Reset scores and exit: both ask first. */
public class ExitTest extends GameHarness {
    @Test
    public void resetScoresAndExitAskFirst() {
        toMainMenu(true);
        // Puts 900 into table 6, so a reset shows as 0 in its first entry.
        MainCanvas.addHighScore(6, null, 900, 0, 0, null);
        select(4);
        select(7);
        assertTrue(MainCanvas.dialogOpen);
        softKey(false, "the dialog to close", () -> !MainCanvas.dialogOpen);
        MainCanvas.loadHighScores(6);
        assertEquals(900, MainCanvas.highScores[0]);
        select(7);
        press(FIRE);
        MainCanvas.loadHighScores(6);
        assertEquals(0, MainCanvas.highScores[0]);
        softKey(false, "the main menu", () -> MainCanvas.menuDepth == 0);

        select(5);
        assertTrue(MainCanvas.dialogOpen);
        softKey(false, "the dialog to close", () -> !MainCanvas.dialogOpen);
        assertNotNull(MainCanvas.gameThread);
        select(5);
        press(FIRE);
        // The test waits for the canvas to clear, then checks the run loop's thread too and the
        // first byte of the written ropt record.
        waitFor("the MIDlet to end", () -> MainMidlet.canvas == null);
        assertNull(MainCanvas.gameThread);
        assertEquals(1, MainCanvas.readRecord("ropt")[0]);
    }
}
