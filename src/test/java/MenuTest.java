import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's cursor, sub-menus and back, the text pages and the score pages. */
public class MenuTest extends GameHarness {
    @Test
    public void cursorSkipsGreyedItemsWrapsOpensAndPopsMenus() {
        toMainMenu(false);
        // Continue stays hidden without a saved series, and the player pages are greyed until
        // level 1 is open.
        for (int row = 0; row < MainCanvas.menuItemCount; row++) {
            // Item 0 is continue, which stays out of the rows without a saved series.
            assertNotEquals(0, MainCanvas.menuItems[row]);
        }
        // 1 while the player pages are greyed; LevelWinTest reads 0 once level 1 is won.
        assertEquals(1, MainCanvas.dataTable[415]);
        assertEquals(0, MainCanvas.cursor);
        press(UP, "the last row", () -> MainCanvas.cursor == MainCanvas.menuItemCount - 1);
        press(DOWN, "the first row", () -> MainCanvas.cursor == 0);
        int greyedRow = -1;
        for (int row = 0; row < MainCanvas.menuItemCount; row++) {
            // Item 20 is the greyed row; down skips it.
            if (MainCanvas.menuItems[row] == 20) {
                greyedRow = row;
            }
        }
        // Each row above it is reached with one down, from row 1.
        for (int row = 1; row < greyedRow; row++) {
            int next = row;
            press(DOWN, "row " + next, () -> MainCanvas.cursor == next);
        }
        int pastGreyedRow = greyedRow + 1;
        press(DOWN, "the row past the greyed one", () -> MainCanvas.cursor == pastGreyedRow);

        select(4);
        assertEquals(1, menu());
        assertEquals(1, MainCanvas.menuDepth);
        softKey(false, "the main menu", () -> MainCanvas.menuDepth == 0);
        assertEquals(0, menu());

        // Help: a text page that scrolls a line at a time, from 0 to maxScroll.
        select(10);
        // Layout 1 is the scrolling text page.
        assertEquals(1, MainCanvas.menuLayout);
        assertTrue(MainCanvas.maxScroll > 0);
        // At either end a press changes nothing to wait for, so 2 and 8 (up and down, as the
        // arrows) go there: the game latches them, and a dropped one is sent again.
        press('2');
        assertEquals(0, MainCanvas.textScroll);
        for (int line = 1; line <= MainCanvas.maxScroll; line++) {
            int next = line;
            press(DOWN, "line " + next, () -> MainCanvas.textScroll == next);
        }
        press('8');
        // Down at the bottom leaves it at maxScroll.
        assertEquals(MainCanvas.maxScroll, MainCanvas.textScroll);
        press(UP, "the line before the last", () -> MainCanvas.textScroll == MainCanvas.maxScroll - 1);
        softKey(false, "the main menu", () -> MainCanvas.menuDepth == 0);

        // High scores and statistics read the empty tables.
        select(17);
        // The page text is compared whole, its control characters included.
        assertEquals("\u00141 ---\u00150", MainCanvas.pageText);
        softKey(false, "the main menu", () -> MainCanvas.menuDepth == 0);
        select(18);
        assertTrue(MainCanvas.pageText.indexOf("Total") >= 0);
        // No percentage shows while the statistics are empty.
        assertEquals(-1, MainCanvas.pageText.indexOf('%'));
    }
}
