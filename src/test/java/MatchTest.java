import static org.junit.Assert.*;

import org.junit.Test;

/** A round against the AI: pairing and intro, serve, points to 5, key sequences, results. */
public class MatchTest extends GameHarness {
    /** Plays points until the match ends; the player's own serves are tossed and not hit. */
    static void playOut() {
        while (MainCanvas.pointsWon < 5 && MainCanvas.pointsLost < 5) {
            toPlay();
            // Only the player's serve waits, armed; fire tosses it but nothing swings, so that
            // serve is never hit.
            if (MainCanvas.servePhase == 1 && MainCanvas.armed) {
                press(FIRE);
            }
            waitFor("the point to end", () -> MainCanvas.gameScreen == 12);
        }
    }

    @Test
    public void roundIsPlayedToFivePointsAndTallied() {
        toMainMenu(false);
        assertEquals(0, levelScore(1));
        startRound(1);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        assertEquals(1, MainCanvas.currentLevel);
        assertEquals(1, MainCanvas.saveData[20]);
        // Round 1 opens with the other side's serve, which goes with no key, under the intro.
        assertEquals(MainCanvas.awayTeam, MainCanvas.servingTeam);
        // The other side serves with no key, so servePhase leaves 1 while the intro still shows.
        waitFor("the other side's serve", () -> MainCanvas.servePhase != 1);
        // A point: the ball lands, one side scores.
        while (MainCanvas.gameScreen == 11) {
            press(FIRE);
        }
        waitFor("the point to end", () -> MainCanvas.gameScreen == 12);
        assertEquals(1, MainCanvas.pointsWon + MainCanvas.pointsLost);
        // The player's side serves next, and the serve waits for fire.
        toArmedServe();

        // While the armed serve waits, no point can end: the speed sequence steps the game speed by
        // 32/256, from the time of its last key; a wrong key starts a sequence over.
        for (int key : new int[] {'*', '#', '0', '8', '0', '8', '#'}) {
            press(key);
        }
        // The change of speed has to come from the keys after this time.
        int lastKey = MainCanvas.activeTime;
        for (int key : new int[] {'*', '*', '#', '1'}) {
            press(key);
        }
        assertEquals(288, MainCanvas.gameSpeed);
        // A finished sequence sets its index back to 0.
        assertEquals(0, MainCanvas.speedCheatIndex);
        assertTrue(MainCanvas.speedChangeTime >= lastKey);
        // The keys moved nothing: the serve still waits.
        assertTrue(MainCanvas.armed);
        // Fire tosses the ball, fire swings, and fire at the contact, while the ball waits there,
        // hits the serve.
        press(FIRE);
        // Fire tosses: servePhase goes from 1 to 2.
        assertEquals(2, MainCanvas.servePhase);
        press(FIRE);
        waitFor("the contact", () -> MainCanvas.armed);
        press(FIRE);
        // sprites[0] is the ball; its shot count shows the serve was hit.
        waitFor("the serve to be hit", () -> MainCanvas.sprites[0].shotCount >= 1);
        waitFor("the point to end", () -> MainCanvas.gameScreen == 12);
        // The pass that ends the point lays its message out after it sets the state.
        passes(1);
        assertTrue(MainCanvas.lineCount > 0);

        // The win sequence gives the player 5 points; the next point ends the match.
        toPlay();
        winMatch();
        while (MainCanvas.gameScreen == 12) {
            press(FIRE);
        }

        // Results: the tally runs through its stages; fire adds the round's points at once.
        assertEquals(5, MainCanvas.gameScreen);
        press(FIRE);
        assertEquals(5, MainCanvas.resultStage);
        int lost = MainCanvas.pointsLost;
        // won is the margin, points won less points lost: 5-2 gives 3.
        int won = MainCanvas.pointsWon - lost;
        assertTrue(won > 0);
        // levelScore(1) started at 0, so it equals this round alone; stage 1's bonus counts only
        // when no point was lost.
        assertEquals(won * MainCanvas.stagePoints[0] + MainCanvas.blockCount * MainCanvas.stagePoints[2]
                + MainCanvas.bounceShotCount * MainCanvas.stagePoints[3] + MainCanvas.bonusPlayCount * MainCanvas.stagePoints[4]
                + (MainCanvas.pointsLost == 0 ? MainCanvas.stagePoints[1] : 0), levelScore(1));
        // Byte 22 copies the level score's high byte, byte 3.
        assertEquals(MainCanvas.saveData[3], MainCanvas.saveData[22]);
        press(FIRE);
        // A won round is saved and opens the next round on the in-game round list.
        assertEquals(3, MainCanvas.gameScreen);
        assertEquals(1, MainCanvas.roundsWon);
        assertEquals(1, MainCanvas.readRecord("ropt")[21]);
        // Byte 16 holds 0x50 with the points lost in its low bits.
        assertEquals(0x50 | lost, MainCanvas.saveData[16]);

        // The second round is lost 0-5: the losing screen, then back to the menu.
        press(FIRE);
        waitFor("the pairing screen", () -> MainCanvas.gameScreen == 4);
        press(FIRE);
        waitFor("the intro", () -> MainCanvas.gameScreen == 11);
        // Every point the player serves is lost, so the AI reaches 5 first; a player win means an
        // unhit serve scored.
        while (MainCanvas.pointsLost < 5) {
            playOut();
            if (MainCanvas.pointsWon >= 5) {
                fail("the AI lost a point to an unhit serve");
            }
        }
        while (MainCanvas.gameScreen == 12) {
            press(FIRE);
        }
        press(FIRE);
        press(FIRE);
        // Two fires lead from the results to the losing screen (7).
        assertEquals(7, MainCanvas.gameScreen);
        // A lost round clears the saved rounds won.
        assertEquals(0, MainCanvas.saveData[21]);
        press(FIRE);
        waitFor("the main menu", () -> !MainCanvas.inGame && menu() == 0);
    }
}
