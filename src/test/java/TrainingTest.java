import static org.junit.Assert.*;

import org.junit.Test;

/** Training: the tutorial scenes, a failed step retried, and the end that opens level 1. */
public class TrainingTest extends GameHarness {
    static void scene(int scene) {
        waitFor("scene " + scene, () -> MainCanvas.fogLevel == scene);
    }

    @Test
    public void scenesRunInOrderRetryOnFailureAndOpenLevelOne() {
        toMainMenu(false);
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        press(FIRE);
        waitFor("the training intro", () -> MainCanvas.loaded && MainCanvas.counter == 11);
        assertEquals(0, MainCanvas.difficulty2);
        toPlay();
        scene(0);
        assertTrue(MainCanvas.hurt);
        press(FIRE);
        scene(1);
        press('6');
        waitFor("unit 1 at the net", () -> MainCanvas.sprites[1].x >= -5120);
        press('4');
        scene(2);
        press(FIRE);
        scene(3);
        press('3');
        waitFor("unit 2 at the net", () -> MainCanvas.sprites[2].x >= -5120);
        press('1');
        scene(4);
        press(FIRE);
        scene(5);
        // Unit 2 runs away from the ball, which lands: the step fails and is tried again.
        press('3');
        scene(50);
        assertEquals(4, MainCanvas.lastRecordIndex);
        while (MainCanvas.fogLevel == 50) {
            press(FIRE);
        }
        scene(4);

        MainCanvas.setScene(16, 16);
        while (MainCanvas.loaded) {
            press(FIRE);
        }
        waitFor("the level carousel", () -> menu() == 7);
        assertTrue(MainCanvas.isFlagSet(1));
        assertEquals(1, MainCanvas.bulletDx % MainCanvas.bulletLife);
        assertEquals(2, MainCanvas.readRecord("ropt")[15]);
    }
}
