import static org.junit.Assert.*;

import org.junit.Test;

/** Start: loading, the sound prompt, the title and its soft key, then the main menu. */
public class StartTest extends GameHarness {
    @Test
    public void startsAsksForSoundAndLeavesTheTitleOnAKey() {
        // Loading ran: the data, the options record and the first strings are in.
        assertEquals(457, MainCanvas.dataTable.length);
        assertEquals(35, MainCanvas.saveData.length);
        assertNotNull(MainCanvas.strings[157]);
        assertEquals(9, MainCanvas.pendingItem);

        // A key code outside -50..59 is not queued.
        MainMidlet.canvas.keyPressed(200);
        assertEquals(0, MainCanvas.keyEventCount);

        // The positive soft key answers Yes to the sound prompt; the title begins only after the
        // dialog closes.
        softKey(true, "the title", () -> !MainCanvas.dialogOpen);
        // A start time above zero shows the title animation has begun.
        waitFor("the title animation", () -> !MainCanvas.dialogOpen && MainCanvas.titleStartTime > 0);
        assertTrue(MainCanvas.titleShowing);
        // Yes turns sound on at the default volume, as no volume was stored.
        assertEquals(1, MainCanvas.saveData[0]);
        assertEquals(32, MainCanvas.saveData[2]);

        press(FIRE);
        // menuDepth 0 is the top level, reached once the title is gone.
        waitFor("the main menu", () -> !MainCanvas.titleShowing && MainCanvas.menuDepth == 0);
        assertEquals(0, menu());
    }
}
