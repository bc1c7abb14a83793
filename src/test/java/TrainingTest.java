import static org.junit.Assert.*;

import org.junit.Test;

/** Training: the tutorial scenes, a failed step retried, and the end that opens level 1. */
public class TrainingTest extends GameHarness {
    static void scene(int scene) {
        waitFor("scene " + scene, () -> MainCanvas.tutorialScene == scene);
    }

    @Test
    public void scenesRunInOrderRetryOnFailureAndOpenLevelOne() {
        toMainMenu(false);
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        press(FIRE);
        waitFor("the training intro", () -> MainCanvas.inGame && MainCanvas.gameScreen == 11);
        assertEquals(0, MainCanvas.currentLevel);
        toPlay();
        scene(0);
        assertTrue(MainCanvas.tutorialPanelOpen);
        press(FIRE);
        scene(1);
        // Each step takes its one key, the next once the unit has reached the net.
        hold('6', "unit 1 at the net", () -> MainCanvas.allowedActions == 1);
        assertTrue(MainCanvas.sprites[1].x >= -5120);
        hold('4', "unit 1 back, scene 2", () -> MainCanvas.tutorialScene == 2);
        press(FIRE);
        scene(3);
        hold('3', "unit 2 at the net", () -> MainCanvas.allowedActions == 4);
        hold('1', "unit 2 back, scene 4", () -> MainCanvas.tutorialScene == 4);
        press(FIRE);
        scene(5);
        // Unit 2 runs away from the ball, which lands: the step fails and is tried again.
        hold('3', "the ball to land, scene 50", () -> MainCanvas.tutorialScene == 50);
        // A failed step records the scene to go back to, here 4, which FIRE returns to from scene
        // 50.
        assertEquals(4, MainCanvas.retryScene);
        // Scene 50 may take several FIRE presses to leave.
        while (MainCanvas.tutorialScene == 50) {
            press(FIRE);
        }
        scene(4);

        // Scene 16 is set directly to skip the remaining steps; FIRE then advances until screen 2.
        MainCanvas.setScene(16, 16);
        while (MainCanvas.gameScreen != 2) {
            press(FIRE);
        }
        waitFor("the level carousel", () -> menu() == 7);
        assertTrue(MainCanvas.isFlagSet(1));
        // The level index is taken modulo the level count, so a wrapped index still matches.
        assertEquals(1, MainCanvas.levelIndex % MainCanvas.levelCount);
        assertEquals(2, MainCanvas.readRecord("ropt")[15]);
    }
}
