import static org.junit.Assert.fail;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator, headless, in the test's own JVM (one per test class), and
 * drives it through the canvas's key handlers as a player does.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitFor("the sound prompt", () -> MainCanvas.dirty && MainCanvas.needsRedraw2);
        // The run loop clears the keys once after the prompt opens; its frames count from then.
        int frame = MainCanvas.frameCount2;
        waitFor("the run loop", () -> MainCanvas.frameCount2 > frame + 2);
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (counter " + MainCanvas.counter + ", menu depth " + MainCanvas.ballSpeed + ", dialog " + MainCanvas.needsRedraw2 + ", title " + MainCanvas.dirty + ", resultCode " + MainCanvas.resultCode + ")");
            }
            pause(5);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One key press and release, returning once the run loop has taken both. */
    static void press(int keyCode) {
        waitFor("an empty key queue", () -> MainCanvas.keyEventCount == 0);
        MainMidlet.canvas.keyPressed(keyCode);
        MainMidlet.canvas.keyReleased(keyCode);
        waitFor("key " + keyCode + " to be handled", () -> MainCanvas.keyEventCount == 0);
        pause(60);
    }

    /** The soft keys, as the emulator delivers them: commands on the canvas. */
    static void softKey(boolean left) {
        waitFor("an empty key queue", () -> MainCanvas.keyEventCount == 0);
        MainMidlet.canvas.commandAction(left ? MainCanvas.okCommand : MainCanvas.backCommand, MainMidlet.canvas);
        waitFor("the soft key to be handled", () -> MainCanvas.keyEventCount == 0);
        pause(60);
    }

    /** Answers the sound prompt and leaves the title for the main menu. */
    static void toMainMenu(boolean sound) {
        softKey(sound);
        waitFor("the title", () -> !MainCanvas.needsRedraw2);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.dirty && MainCanvas.ballSpeed == 0);
    }

    /** Moves the cursor of the menu shown to the item and selects it. */
    static void select(int item) {
        for (int tries = 0; MainCanvas.counters[MainCanvas.cursor] != item; tries++) {
            if (tries > 12) {
                fail("item " + item + " is not in menu " + MainCanvas.gaugeLeft[MainCanvas.ballSpeed]);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, with the level open: new game, the level, its first round. */
    static void startRound(int level) {
        MainCanvas.saveData[15] |= 1 << level;
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        while (MainCanvas.bulletDx % MainCanvas.bulletLife != level) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the round list", () -> menu() == 8);
        press(FIRE);
        waitFor("the round's pairing screen", () -> MainCanvas.loaded && MainCanvas.counter == 4);
    }

    /** Pages through the intro or point text with fire until play runs (counter 10). */
    static void toPlay() {
        waitFor("the text", () -> MainCanvas.activeTime - MainCanvas.effectWidth >= 3000 || MainCanvas.counter == 12);
        while (MainCanvas.counter != 10) {
            press(FIRE);
        }
    }

    /** In play: the win sequence gives the player 5 points, and the next point ends the match. */
    static void winMatch() {
        // A point that ends while the keys go in cuts the sequence; it is entered again in the next rally.
        for (int tries = 0; MainCanvas.hitCount < 5; tries++) {
            if (tries == 3) {
                fail("the win sequence gave " + MainCanvas.hitCount + " points");
            }
            if (MainCanvas.counter != 10) {
                toPlay();
            }
            for (int key : new int[] {'8', '4', '7', '7', '4', '8'}) {
                press(key);
            }
        }
        if (MainCanvas.aiMode == 1 && MainCanvas.armed) {
            press(FIRE);
        }
        waitFor("the match to end", () -> MainCanvas.counter == 12);
    }

    /** A level's score, kept in two bytes of the options record, each less 127. */
    static int levelScore(int level) {
        int index = (level - 1) * 2 + 3;
        return (MainCanvas.saveData[index] + 127 << 8) | (MainCanvas.saveData[index + 1] + 127 & 255);
    }

    static int menu() {
        return MainCanvas.gaugeLeft[MainCanvas.ballSpeed];
    }
}
