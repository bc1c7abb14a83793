import static org.junit.Assert.*;

import org.junit.Test;

/** A round against the AI: pairing and intro, serve, points to 5, key sequences, results. */
public class MatchTest extends GameHarness {
    /** Plays points until the match ends; the player's own serves are tossed and not hit. */
    static void playOut() {
        while (MainCanvas.hitCount < 5 && MainCanvas.losses < 5) {
            toPlay();
            if (MainCanvas.aiMode == 1 && MainCanvas.armed) {
                press(FIRE);
            }
            waitFor("the point to end", () -> MainCanvas.counter == 12);
        }
    }

    @Test
    public void roundIsPlayedToFivePointsAndTallied() {
        toMainMenu(false);
        assertEquals(0, levelScore(1));
        startRound(1);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.counter == 11);
        assertEquals(1, MainCanvas.difficulty2);
        assertEquals(1, MainCanvas.saveData[20]);
        // Round 1 opens with the other side's serve, which goes with no key, under the intro.
        assertEquals(MainCanvas.awaySide, MainCanvas.currentSide);
        waitFor("the other side's serve", () -> MainCanvas.aiMode != 1);
        // A point: the ball lands, one side scores.
        while (MainCanvas.counter == 11) {
            press(FIRE);
        }
        waitFor("the point to end", () -> MainCanvas.counter == 12);
        assertEquals(1, MainCanvas.hitCount + MainCanvas.losses);
        // The player's side serves next, and the serve waits for fire.
        toArmedServe();

        // While the armed serve waits, no point can end: the speed sequence steps the game speed by
        // 32/256, from the time of its last key; a wrong key starts a sequence over.
        for (int key : new int[] {'*', '#', '0', '8', '0', '8', '#'}) {
            press(key);
        }
        int lastKey = MainCanvas.activeTime;
        for (int key : new int[] {'*', '*', '#', '1'}) {
            press(key);
        }
        assertEquals(288, MainCanvas.effectSeed);
        assertEquals(0, MainCanvas.effectCount);
        assertTrue(MainCanvas.effectTick >= lastKey);
        assertTrue(MainCanvas.armed);
        // Fire tosses the ball, fire swings, and fire at the contact, while the ball waits there,
        // hits the serve.
        press(FIRE);
        assertEquals(2, MainCanvas.aiMode);
        press(FIRE);
        waitFor("the contact", () -> MainCanvas.armed);
        press(FIRE);
        waitFor("the serve to be hit", () -> MainCanvas.sprites[0].state >= 1);
        waitFor("the point to end", () -> MainCanvas.counter == 12);
        // The pass that ends the point lays its message out after it sets the state.
        passes(1);
        assertTrue(MainCanvas.lineCount > 0);

        // The win sequence gives the player 5 points; the next point ends the match.
        toPlay();
        winMatch();
        while (MainCanvas.counter == 12) {
            press(FIRE);
        }

        // Results: the tally runs through its stages; fire adds the round's points at once.
        assertEquals(5, MainCanvas.counter);
        press(FIRE);
        assertEquals(5, MainCanvas.effectSustain);
        int losses = MainCanvas.losses;
        int won = MainCanvas.hitCount - losses;
        assertTrue(won > 0);
        assertEquals(won * MainCanvas.stagePoints[0] + MainCanvas.bonusCount2 * MainCanvas.stagePoints[2]
                + MainCanvas.comboCount2 * MainCanvas.stagePoints[3] + MainCanvas.effectBendAmt * MainCanvas.stagePoints[4]
                + (MainCanvas.losses == 0 ? MainCanvas.stagePoints[1] : 0), levelScore(1));
        assertEquals(MainCanvas.saveData[3], MainCanvas.saveData[22]);
        press(FIRE);
        // A won round is saved and opens the next round on the in-game round list.
        assertEquals(3, MainCanvas.counter);
        assertEquals(1, MainCanvas.roundsWon);
        assertEquals(1, MainCanvas.readRecord("ropt")[21]);
        assertEquals(0x50 | losses, MainCanvas.saveData[16]);

        // The second round is lost 0-5: the losing screen, then back to the menu.
        press(FIRE);
        waitFor("the pairing screen", () -> MainCanvas.counter == 4);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.counter == 11);
        while (MainCanvas.losses < 5) {
            playOut();
            if (MainCanvas.hitCount >= 5) {
                fail("the AI lost a point to an unhit serve");
            }
        }
        while (MainCanvas.counter == 12) {
            press(FIRE);
        }
        press(FIRE);
        press(FIRE);
        assertEquals(7, MainCanvas.counter);
        assertEquals(0, MainCanvas.saveData[21]);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.inGame && menu() == 0);
    }
}
