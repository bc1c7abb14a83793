import static org.junit.Assert.*;

import org.junit.Test;

/** New game: the level carousel and the round list. */
public class CarouselTest extends GameHarness {
    @Test
    public void carouselSlidesBetweenLevelsAndTheRoundListStartsARound() {
        toMainMenu(false);
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        assertEquals(6, MainCanvas.levelCount);
        assertEquals(0, MainCanvas.levelIndex);
        // The slide blends from the previous entry for 500 ms.
        press(RIGHT, "level 1", () -> MainCanvas.levelIndex == 1);
        assertEquals(0, MainCanvas.previousLevelIndex);
        waitFor("the slide to end", () -> MainCanvas.previousLevelIndex == MainCanvas.levelIndex);
        // Level 1 is locked: select does nothing.
        press(FIRE);
        assertEquals(7, menu());
        // levelIndex runs on past either end, so it is read modulo levelCount: left from 0 gives
        // 5.
        press(LEFT, "the training", () -> MainCanvas.levelIndex % MainCanvas.levelCount == 0);
        press(LEFT, "level 5, the last", () -> MainCanvas.levelIndex % MainCanvas.levelCount == 5);
        softKey(false, "the main menu", () -> menu() == 0);

        // Bit 1 of saveData[15] opens level 1, as startRound sets 1 << level; a locked level
        // ignores fire.
        MainCanvas.saveData[15] |= 2;
        select(1);
        while (MainCanvas.levelIndex % MainCanvas.levelCount != 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the round list", () -> menu() == 8);
        assertEquals(0, MainCanvas.roundsWon);
        // The list scrolls while 8 (down) is held.
        hold('8', "the list to scroll", () -> MainCanvas.roundListScrollDir == -1);
        // The left soft key starts the round picked in the list.
        softKey(true, "the round to start", () -> MainCanvas.gameScreen == 4);
        waitFor("the round to start", () -> MainCanvas.inGame);
        assertTrue(MainCanvas.gameInProgress);
    }
}
