import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;

/**
 * Starts the MIDlet in MicroEmulator, headless, in the test's own JVM (one per test class), and
 * drives it through the canvas's key handlers as a player does.
 */
public abstract class GameHarness {
    /**
     * The negative codes are the arrows and fire; a key sits at keysHeld[keyCode + 50], so MARK
     * (0) is code -50 and fire is 45.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MARK = 0;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        // With the record stores in memory, each test class, in its own JVM, starts with no saved
        // records.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        waitFor("the sound prompt", () -> MainCanvas.titleShowing && MainCanvas.dialogOpen);
        // The run loop clears the keys once after the prompt opens; its frames count from then.
        int frame = MainCanvas.frameCount;
        // Three passes past that clear, so a key sent after this is not lost to it.
        waitFor("the run loop", () -> MainCanvas.frameCount > frame + 2);
    }

    /** Ends the run loop and waits for its thread, so that a test can call the game's code alone. */
    static void stopRunLoop() {
        Thread loop = MainCanvas.gameThread;
        // The loop runs while gameThread is set, so null ends it; the join waits out its last
        // pass.
        MainCanvas.gameThread = null;
        try {
            loop.join(20000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertFalse("the run loop still runs", loop.isAlive());
    }

    static void waitFor(String what, Condition condition) {
        // Each wait gets 20 s, and a failure prints the screen state that the game stopped in.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (gameScreen " + MainCanvas.gameScreen + ", menu depth " + MainCanvas.menuDepth + ", dialog " + MainCanvas.dialogOpen + ", title " + MainCanvas.titleShowing + ", titleStartTime " + MainCanvas.titleStartTime + ")");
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

    /** Waits until the run loop has begun the given number of further passes. */
    static void passes(int count) {
        for (int pass = 0; pass < count; pass++) {
            int frame = MainCanvas.frameCount;
            waitFor("the run loop", () -> MainCanvas.frameCount != frame);
        }
    }

    /**
     * Queues one key event in a new pass of the run loop, after the last one's change of screen has
     * cleared the keys, and returns once the loop has emptied its queue.
     */
    static void send(Runnable event) {
        // Waiting for an empty queue and then a new pass keeps the event out of the pass whose
        // change of screen clears the keys.
        waitFor("an empty key queue", () -> MainCanvas.keyEventCount == 0);
        passes(1);
        event.run();
        waitFor("the key queue to be taken", () -> MainCanvas.keyEventCount == 0);
    }

    /**
     * Presses the key and keeps it down. The run loop empties its queue after taking the keys in
     * it, which drops a key queued in between, so the press is sent again until the game has
     * latched the key as held, or a change of screen has cleared the mark set at index 0 (code -50,
     * which no key sends) with the held keys. The loop sets the arrows from the key states each
     * pass, so they never show as held: an arrow is sent once, and press with the state that it
     * leads to sends it again.
     */
    static void down(int keyCode) {
        do {
            // Set again before each send, as a change of screen clears it and so ends the retries.
            MainCanvas.keysHeld[MARK] = true;
            // Codes -4 to -1 (the arrows) go once; any other key repeats until its slot latches,
            // e.g. '8' (56) at 106, fire (-5) at 45.
            send(() -> MainMidlet.canvas.keyPressed(keyCode));
        } while ((keyCode < RIGHT || keyCode > UP) && !MainCanvas.keysHeld[keyCode + 50] && MainCanvas.keysHeld[MARK]);
    }

    /** Lets the key go, sent again while the game still holds it (unless the MIDlet has ended). */
    static void release(int keyCode) {
        // canvas is null once the MIDlet has ended, as after exit; then there is nothing to
        // release.
        while (MainMidlet.canvas != null) {
            send(() -> MainMidlet.canvas.keyReleased(keyCode));
            if (!MainCanvas.keysHeld[keyCode + 50]) {
                return;
            }
        }
    }

    /** One key press and release, returning once the run loop has handled both. */
    static void press(int keyCode) {
        down(keyCode);
        release(keyCode);
    }

    /** Holds the key until the condition holds, as a player keeps a key down while a unit runs. */
    static void hold(int keyCode, String what, Condition condition) {
        down(keyCode);
        waitFor(what, condition);
        release(keyCode);
    }

    /**
     * A key the game does not latch (an arrow): the press is sent again, up to three times, until
     * the run loop shows the state that it leads to.
     */
    static void press(int keyCode, String what, Condition done) {
        retry(() -> press(keyCode), what, done);
    }

    /**
     * The soft keys, as the emulator delivers them: commands on the canvas. The game does not latch
     * them either, so a command is sent again, up to three times, until the state it leads to.
     */
    static void softKey(boolean left, String what, Condition done) {
        retry(() -> send(() -> MainMidlet.canvas.commandAction(left ? MainCanvas.okCommand : MainCanvas.backCommand, MainMidlet.canvas)), what, done);
    }

    static void retry(Runnable key, String what, Condition done) {
        for (int tries = 1; ; tries++) {
            key.run();
            // The state gets up to two passes to show before the key is sent again.
            for (int pass = 0; pass < 2 && !done.holds(); pass++) {
                passes(1);
            }
            if (done.holds()) {
                return;
            }
            if (tries == 3) {
                fail("three keys did not bring " + what);
            }
        }
    }

    /** Answers the sound prompt and leaves the title for the main menu. */
    static void toMainMenu(boolean sound) {
        softKey(sound, "the title", () -> !MainCanvas.dialogOpen);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.titleShowing && MainCanvas.menuDepth == 0);
    }

    /** Moves the cursor of the menu shown to the item and selects it. */
    static void select(int item) {
        // Down skips greyed rows and wraps at the end, so 13 presses cover any menu; more means
        // the item is not there.
        for (int tries = 0; MainCanvas.menuItems[MainCanvas.cursor] != item; tries++) {
            if (tries > 12) {
                fail("item " + item + " is not in menu " + MainCanvas.menuStack[MainCanvas.menuDepth]);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, with the level open: new game, the level, its first round. */
    static void startRound(int level) {
        // Opens the level's bit first: fire on a locked level does nothing.
        MainCanvas.saveData[15] |= 1 << level;
        select(1);
        waitFor("the level carousel", () -> menu() == 7);
        // Compared modulo levelCount, as the slide carries levelIndex on past either end.
        while (MainCanvas.levelIndex % MainCanvas.levelCount != level) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor("the round list", () -> menu() == 8);
        press(FIRE);
        waitFor("the round's pairing screen", () -> MainCanvas.inGame && MainCanvas.gameScreen == 4);
    }

    /** Pages through the intro or point text with fire until play runs (gameScreen 10). */
    static void toPlay() {
        // Paging starts once 3000 ms of the intro have passed or the point text (screen 12) shows.
        waitFor("the text", () -> MainCanvas.activeTime - MainCanvas.introStartTime >= 3000 || MainCanvas.gameScreen == 12);
        while (MainCanvas.gameScreen != 10) {
            press(FIRE);
        }
    }

    /**
     * In play, goes on to a serve that waits for the player's fire (armed): nothing moves then, so
     * no point can end. The serve changes sides after each point, and the player's is armed.
     */
    static void toArmedServe() {
        // A point can end before the player's serve comes up; its text is paged away and the wait
        // runs again.
        while (!(MainCanvas.gameScreen == 10 && MainCanvas.servePhase == 1 && MainCanvas.armed)) {
            // The serve changes sides after each point, so at most a few points go by before an
            // armed serve.
            waitFor("an armed serve or a point", () -> MainCanvas.gameScreen == 12 || MainCanvas.servePhase == 1 && MainCanvas.armed);
            if (MainCanvas.gameScreen == 12) {
                toPlay();
            }
        }
    }

    /**
     * In play: the win sequence, entered while an armed serve waits, gives the player 5 points,
     * and the point that fire then serves ends the match.
     */
    static void winMatch() {
        toArmedServe();
        // The keys go in this order while the serve waits; a wrong key starts the sequence over.
        for (int key : new int[] {'8', '4', '7', '7', '4', '8'}) {
            press(key);
        }
        assertEquals(5, MainCanvas.pointsWon);
        press(FIRE);
        // The served point ends the match, as the player already has 5.
        waitFor("the match to end", () -> MainCanvas.gameScreen == 12);
    }

    /** A level's score, kept in two bytes of the options record, each less 127. */
    static int levelScore(int level) {
        // Level 1 uses bytes 3 and 4, level 2 bytes 5 and 6.
        int index = (level - 1) * 2 + 3;
        // Each byte holds its value less 127: a score of 250 is bytes -127 and 123, read back as
        // (0 << 8) | 250.
        return (MainCanvas.saveData[index] + 127 << 8) | (MainCanvas.saveData[index + 1] + 127 & 255);
    }

    static int menu() {
        return MainCanvas.menuStack[MainCanvas.menuDepth];
    }
}
