import static org.junit.Assert.*;

import org.junit.Test;

/** New game: the level carousel and the round list. */
public class CarouselTest extends GameHarness {
    @Test
    public void carouselSlidesBetweenLevelsAndTheRoundListStartsARound() {
        toMainMenu(false);
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        assertEquals(6, MainCanvas.bulletLife);
        assertEquals(0, MainCanvas.bulletDx);
        // The slide blends from the previous entry for 500 ms.
        press(RIGHT, "level 1", () -> MainCanvas.bulletDx == 1);
        assertEquals(0, MainCanvas.bulletDy);
        waitFor("the slide to end", () -> MainCanvas.bulletDy == MainCanvas.bulletDx);
        // Level 1 is locked: select does nothing.
        press(FIRE);
        assertEquals(7, menu());
        press(LEFT, "the training", () -> MainCanvas.bulletDx % MainCanvas.bulletLife == 0);
        press(LEFT, "level 5, the last", () -> MainCanvas.bulletDx % MainCanvas.bulletLife == 5);
        softKey(false, "the main menu", () -> menu() == 0);

        MainCanvas.saveData[15] |= 2;
        select(1);
        while (MainCanvas.bulletDx % MainCanvas.bulletLife != 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the round list", () -> menu() == 8);
        assertEquals(0, MainCanvas.cloudX);
        // The list scrolls while 8 (down) is held.
        hold('8', "the list to scroll", () -> MainCanvas.particleY == -1);
        softKey(true, "the round to start", () -> MainCanvas.counter == 4);
        waitFor("the round to start", () -> MainCanvas.inGame);
        assertTrue(MainCanvas.gameInProgress);
    }
}
