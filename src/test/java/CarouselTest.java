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
        press(RIGHT);
        // The slide blends from the previous entry for 500 ms.
        assertEquals(1, MainCanvas.bulletDx);
        assertEquals(0, MainCanvas.bulletDy);
        waitFor("the slide to end", () -> MainCanvas.bulletDy == MainCanvas.bulletDx);
        // Level 1 is locked: select does nothing.
        press(FIRE);
        assertEquals(7, menu());
        press(LEFT);
        press(LEFT);
        assertEquals(5, MainCanvas.bulletDx % MainCanvas.bulletLife);
        softKey(false);
        assertEquals(0, menu());

        MainCanvas.saveData[15] |= 2;
        select(1);
        while (MainCanvas.bulletDx % MainCanvas.bulletLife != 1) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the round list", () -> menu() == 8);
        assertEquals(0, MainCanvas.cloudX);
        // The list scrolls while 8 (down) is held.
        MainMidlet.canvas.keyPressed('8');
        waitFor("the list to scroll", () -> MainCanvas.particleY == -1);
        MainMidlet.canvas.keyReleased('8');
        softKey(true);
        waitFor("the round to start", () -> MainCanvas.loaded && MainCanvas.counter == 4);
        assertTrue(MainCanvas.canAct);
    }
}
