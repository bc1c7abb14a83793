import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's cursor, sub-menus and back, the text pages and the score pages. */
public class MenuTest extends GameHarness {
    @Test
    public void cursorSkipsGreyedItemsWrapsOpensAndPopsMenus() {
        toMainMenu(false);
        // Continue stays hidden without a saved series, and the player pages are greyed until
        // level 1 is open.
        for (int row = 0; row < MainCanvas.bulletCount; row++) {
            assertNotEquals(0, MainCanvas.counters[row]);
        }
        assertEquals(1, MainCanvas.frameIndexTable[415]);
        assertEquals(0, MainCanvas.cursor);
        press(UP);
        assertEquals(MainCanvas.bulletCount - 1, MainCanvas.cursor);
        press(DOWN);
        assertEquals(0, MainCanvas.cursor);
        int greyedRow = -1;
        for (int row = 0; row < MainCanvas.bulletCount; row++) {
            if (MainCanvas.counters[row] == 20) {
                greyedRow = row;
            }
        }
        for (int step = 0; step < greyedRow - 1; step++) {
            press(DOWN);
        }
        press(DOWN);
        assertEquals(greyedRow + 1, MainCanvas.cursor);

        select(4);
        assertEquals(1, menu());
        assertEquals(1, MainCanvas.ballSpeed);
        softKey(false);
        assertEquals(0, MainCanvas.ballSpeed);
        assertEquals(0, menu());

        // Help: a text page that scrolls a line at a time, from 0 to maxScroll.
        select(10);
        assertEquals(1, MainCanvas.ballSpeedBase);
        assertTrue(MainCanvas.maxScroll > 0);
        press(UP);
        assertEquals(0, MainCanvas.rank);
        for (int line = 0; line <= MainCanvas.maxScroll; line++) {
            press(DOWN);
        }
        assertEquals(MainCanvas.maxScroll, MainCanvas.rank);
        press(UP);
        assertEquals(MainCanvas.maxScroll - 1, MainCanvas.rank);
        softKey(false);

        // High scores and statistics read the empty tables.
        select(17);
        assertEquals("\u00141 ---\u00150", MainCanvas.playerName);
        softKey(false);
        select(18);
        assertTrue(MainCanvas.playerName.indexOf("Total") >= 0);
        assertEquals(-1, MainCanvas.playerName.indexOf('%'));
    }
}
