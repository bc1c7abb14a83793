import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the game jobs, on the loaded game with its run loop stopped. */
public class RulesTest extends GameHarness {
    @BeforeClass
    public static void runTheGameCodeAlone() {
        // Stop the loop so the fields set below are not changed under the tests.
        stopRunLoop();
        MainCanvas.levelIndex = 1;
        MainCanvas.levelCount = 6;
        MainCanvas.initSprites();
    }

    @Test
    public void trajectoryIsAQuadraticCurveInItsTimeBounds() {
        MainCanvas.pathTimes[0] = 1000;
        MainCanvas.pathTimes[1] = 2000;
        // Three points of x, y and z: start, middle and end, between times 1000 and 2000.
        int[] path = {0, 0, -6400, 1000, 8000, 0, 2000, 0, 6400};
        System.arraycopy(path, 0, MainCanvas.pathPoints, 0, 9);
        // The start time itself gives no position, nor does 2001 past the end while the flag is
        // true.
        assertNull(MainCanvas.interpolatePos(0, 1000, 0, true));
        // Halfway, each value is a quarter of the start, half the middle and a quarter of the end:
        // y = 8000 / 2 = 4000, so the curve does not reach the middle point.
        assertArrayEquals(new int[] {1000, 4000, 0}, MainCanvas.interpolatePos(0, 1500, 0, true));
        assertNull(MainCanvas.interpolatePos(0, 2001, 0, true));
        // Past the end the ball is put on the end point once, unless it already stands there.
        MainCanvas.sprites[0].lastX = 5;
        MainCanvas.sprites[0].lastYOff = 5;
        MainCanvas.sprites[0].lastY = 5;
        assertArrayEquals(new int[] {2000, 0, 6400}, MainCanvas.interpolatePos(0, 2001, 0, false));
        // lastX at the end x is enough to count as standing there.
        MainCanvas.sprites[0].lastX = 2000;
        assertNull(MainCanvas.interpolatePos(0, 2001, 0, false));
    }

    @Test
    public void aiChancesWaitForTheBallAndFollowTheProfile() {
        MainCanvas.sprites[0].path = 4;
        MainCanvas.pathTimes[8] = 0;
        MainCanvas.servePhase = 0;
        int unit = 3;
        int row = MainCanvas.sprites[unit].aiProfile * 11;
        // Too early, the roll fails even at 1000 of 1000.
        MainCanvas.gameClock = 599;
        assertFalse(MainCanvas.rollChance(unit, 1000, 1000));
        MainCanvas.gameClock = 600 + 2001;
        assertTrue(MainCanvas.rollChance(unit, 0, 2000));
        MainCanvas.gameClock = 700;
        assertFalse(MainCanvas.rollChance(unit, 0, 2000));
        assertTrue(MainCanvas.rollChance(unit, 2000, 2000));
        // In serve mode the AI waits for its profile's delay (value 9) and uses value 5's low half
        // as its range; otherwise value 1.
        MainCanvas.aiProfiles[row + 9] = 500;
        // 7 << 16 | 1000 = 459752; its low half, 1000, is the range.
        MainCanvas.aiProfiles[row + 5] = 7 << 16 | 1000;
        MainCanvas.aiProfiles[row + 1] = 1000;
        MainCanvas.servePhase = 2;
        assertFalse(MainCanvas.canAttack(unit, 1000));
        MainCanvas.gameClock = 600 + 501;
        // 600 + 501 is past the profile's delay of 500.
        assertTrue(MainCanvas.canAttack(unit, 1000));
        MainCanvas.servePhase = 0;
        assertFalse(MainCanvas.canAttack(unit, 0));
        // Retreat needs a range in value 6's high half, a walking unit past its target, and its
        // partner as the last hitter.
        MainCanvas.aiProfiles[row + 6] = 5000 << 16;
        MainCanvas.lastHitter = MainCanvas.sprites[unit].partner;
        MainCanvas.sprites[unit].action = 2;
        MainCanvas.sprites[unit].targetX = MainCanvas.sprites[unit].x - 1;
        assertTrue(MainCanvas.shouldRetreat(unit, 5000));
        MainCanvas.aiProfiles[row + 6] = 0;
        // Without a range in the high half the same case fails.
        assertFalse(MainCanvas.shouldRetreat(unit, 5000));
    }

    @Test
    public void fireTossesOnlyThePlayersOwnServe() {
        MainCanvas.gameScreen = 10;
        MainCanvas.tutorialScene = -1;
        MainCanvas.allowedActions = 255;
        MainCanvas.homeTeam = 0;
        // The other side's serve, after a serve of the player's side left armed set: the ball
        // waits by unit 3, unarmed, and fire does nothing.
        MainCanvas.servingTeam = 1;
        MainCanvas.armed = true;
        MainCanvas.setupBallServe();
        // 45 is fire's slot in keysHeld (-5 + 50).
        MainCanvas.instance.handleInput(45);
        // Still 1: the other side's serve is not tossed.
        assertEquals(1, MainCanvas.servePhase);
        assertFalse(MainCanvas.armed);
        // The player's serve is armed, and fire tosses it.
        MainCanvas.servingTeam = 0;
        MainCanvas.setupBallServe();
        assertTrue(MainCanvas.armed);
        MainCanvas.instance.handleInput(45);
        assertEquals(2, MainCanvas.servePhase);
    }

    @Test
    public void tallyAddsTheRoundToTheLevelScoreInItsTwoBytes() {
        // 250 is stored as bytes 0 and 250, each less 127.
        MainCanvas.saveData[3] = -127;
        MainCanvas.saveData[4] = (byte) (250 - 127);
        MainCanvas.stagePoints = new int[] {5, 50, 25, 50, 5};
        MainCanvas.pointsWon = 5;
        MainCanvas.pointsLost = 4;
        MainCanvas.blockCount = MainCanvas.bounceShotCount = MainCanvas.bonusPlayCount = 0;
        // The tally starts at stage 0 with nothing counted.
        MainCanvas.scoreTallied = 0;
        MainCanvas.resultStage = 0;
        MainCanvas.gameScreen = 5;
        // Fire runs every stage at once.
        MainCanvas.instance.handleInput(45);
        assertEquals(5, MainCanvas.resultStage);
        // The margin of 1 (5 - 4) times stage 0's 5 gives 5, and 250 + 5 = 255; no bonus, as a
        // point was lost.
        assertEquals(255, levelScore(1));
        // Byte 23 copies level 1's low byte, as byte 22 copies the high one.
        assertEquals(MainCanvas.saveData[4], MainCanvas.saveData[23]);

        // A 5-0 round earns the stage-1 bonus on top; a lost margin earns nothing.
        MainCanvas.saveData[3] = MainCanvas.saveData[4] = -127;
        MainCanvas.pointsLost = 0;
        MainCanvas.resultStage = 0;
        MainCanvas.instance.handleInput(45);
        // Margin 5 times 5 plus the bonus of 50 is 75, all in the low byte, from a score of 0.
        assertEquals(5 * 5 + 50, MainCanvas.saveData[4] + 127);
    }
}
