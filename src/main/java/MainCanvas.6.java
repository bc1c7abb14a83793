import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    public static byte stateCode;
    public static int backColor;
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static boolean paused = false;
    public static byte[] backBuffer2 = new byte[13563];
    public static int frameCounter2 = 0;
    public static int screenWidth = 176;
    public static Font font = Font.getFont(0, 0, 8);
    public static int selectedIndex = -1;
    public static PlayerListener playerListener;
    public static VolumeControl volumeControl;
    public static Command backCommand;
    public static String titleText;
    public static String playerName;
    public static int[] counters = new int[20];
    public static boolean[] itemFlags = new boolean[110];
    public static boolean dirty2;
    public static boolean loaded2;
    public static int highest;
    public static boolean needsRedraw2;
    public static boolean gameOver2;
    public static int[] levelData;
    public static String[] messages = new String[100];
    public static boolean highlighted;
    public static boolean soundEnabled;
    public static int[] highScores = new int[10];
    public static String leftLabel;
    public static int backWidth;
    public static int backHeight;
    public static byte[] battleGroundType;
    public static boolean armed;
    public static int bonusScore;
    public static int penaltyScore;
    public static int[] comboTimers;
    public static int[] laneBounds;
    public static int activeCar;
    public static int difficulty2;
    public static int aiMode;
    public static int accumulated;
    public static int dragStart;
    public static int bossDelay;
    public static byte[] stateAiFlags;
    public static byte[] frameData;
    // AI profiles, 11 values per profile
    public static int[] gradient;
    public static int toggleY;
    public static Actor[] sprites = new Actor[5];
    public static int comboCount;

    public static final void updateUnit(int i, int i2) {
        if (sprites[i].kind == 2) {
            int stepCount;
            int idealX = sprites[0].x;
            int idealY = sprites[0].y;
            int idealZ = sprites[0].z;
            int dx = idealX - sprites[0].prevX;
            int dy = idealY - sprites[0].prevY;
            int dz = idealZ - sprites[0].prevZ;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (dz < 0) {
                dz = -dz;
            }
            int maxDelta = dx;
            if (dy > maxDelta) {
                maxDelta = dy;
            }
            if (dz > maxDelta) {
                maxDelta = dz;
            }
            // split the ball's movement into substeps of at most 128 units
            if ((stepCount = maxDelta >> 7) < 1) {
                stepCount = 1;
            }
            // A single substep is used when this unit is the last hitter, is on the other z side
            // from the ball, or faces the hitter of a type 1 shot. It is also used when the ball
            // is far away and moving past it.
            if (activeCar != i && signOf(sprites[0].z) == signOf(sprites[i].z) && (sprites[0].shotType != 1 || activeCar != sprites[i].opponent)) {
                int idealDirX = idealX > sprites[0].prevX ? 1 : -1;
                int gapX = sprites[0].x - sprites[i].x;
                if (gapX < 0) {
                    gapX = -gapX;
                }
                int gapZ = sprites[0].z - sprites[i].z;
                if (gapZ < 0) {
                    gapZ = -gapZ;
                }
                if (gapX > 1280 || gapZ > 1280) {
                    if (idealDirX > 0 && sprites[i].x < sprites[0].x || idealDirX < 0 && sprites[i].x > sprites[0].x) {
                        stepCount = 1;
                    }
                }
            } else {
                stepCount = 1;
            }
            // Replays the ball from its previous position to the current one, so contact is tested
            // at each substep rather than only at the end of the frame.
            int prevX = sprites[0].prevX;
            int prevY = sprites[0].prevY;
            int prevZ = sprites[0].prevZ;
            int moveStep = i2 / stepCount;
            // Kept at least 1 because moveStep is used as a modulus and as a chance.
            if (moveStep == 0) {
                moveStep = 1;
            }
            // Trajectory time at the start of this frame; offset advances it by one substep each
            // pass.
            int timeLeft = comboCount - i2;
            int perStep = i2 / stepCount;
            int ticks = i2;
            int offset = 0;
            int stepDx = sprites[0].x - sprites[0].prevX;
            int stepDy = sprites[0].y - sprites[0].prevY;
            int stepDz = sprites[0].z - sprites[0].prevZ;
            if (stepCount > 1) {
                stepDx /= stepCount;
                stepDy /= stepCount;
                stepDz /= stepCount;
            }
            boolean acted = false;
            int[] wpNext;
            // After 3000 time units without a decision the unit becomes alert. Each frame it may
            // calm down with chance ticks / profile[10]. A zero period is skipped to avoid a
            // modulo by zero.
            if (sprites[i].controller == 2 && comboCount - sprites[i].lastDecisionTime > 3000) {
                sprites[i].alert = true;
                if (gradient[sprites[i].profile * 11 + 10] != 0 && nextRandom() % gradient[sprites[i].profile * 11 + 10] < ticks) {
                    sprites[i].alert = false;
                    sprites[i].lastDecisionTime = comboCount;
                }
            }
            for (int step = 0; step < stepCount; step++) {
                if (stateAiFlags[sprites[i].state] == 1) {
                    if (sprites[i].controller == 2) {
                        boolean checkThrow = false;
                        int flag = 1;
                        // In aiMode, unit 3 on the ball's side acts here and skips the normal
                        // positioning below.
                        if (aiMode != 0 && i == 3 && signOf(sprites[0].x) == signOf(sprites[i].x)) {
                            flag = 0;
                            if (aiMode == 1) {
                                launchBall();
                            } else if (aiMode == 2 && canAttack(i, moveStep)) {
                                setSpriteMode(i, 3);
                                acted = true;
                            }
                        }
                        if (gradient[sprites[i].profile * 11 + 4] > 0 && activeCar != 0 && signWithDeadZone(sprites[i].x) == 1 && (signWithDeadZone(sprites[activeCar].x) == 1 && sprites[0].x < sprites[i].x && sprites[0].shotType == 1 && !isSideSprite(activeCar))) {
                            int hitterZ = sprites[activeCar].z;
                            if (hitterZ < 0 && sprites[i].z < 0 || hitterZ > 0 && sprites[i].z > 0) {
                                int flagB = 0;
                                if (nextRandom() % gradient[sprites[i].profile * 11 + 4] < moveStep) {
                                    flagB = 1;
                                }
                                int curTime = comboCount - laneBounds[sprites[0].slot * 2];
                                checkThrow = flagB != 0 || curTime > gradient[sprites[i].profile * 11 + 4];
                            }
                        }
                        if (flag != 0) {
                            int targetSide = signWithDeadZone(comboTimers[sprites[0].slot * 3 * 3 + 6]);
                            int targetZ = comboTimers[sprites[0].slot * 3 * 3 + 6 + 2];
                            int flagB = (targetZ < 0 && sprites[i].z < 0 || targetZ > 0 && sprites[i].z > 0) ? 1 : 0;
                            if ((signOf(comboTimers[sprites[0].slot * 3 * 3 + 6]) > 0 && flagB != 0)) {
                                if (targetSide != signWithDeadZone(sprites[i].x) && flagB != 0) {
                                    if (activeCar == sprites[i].opponent || nextRandom() % gradient[sprites[i].profile * 11 + 8] < moveStep) {
                                        aimSprite(i, targetSide < 0 ? bonusScore : penaltyScore, false);
                                    }
                                }
                            } else if (activeCar == i && sprites[0].shotType == 2) {
                                // Half the flight time. Once more than 1.5 halves (75% of the
                                // flight) have passed, the hitter re-aims toward the side away
                                // from its opponent.
                                int maxTime = laneBounds[sprites[0].slot * 2 + 1] - laneBounds[sprites[0].slot * 2] >> 1;
                                int curTime;
                                if ((curTime = comboCount - laneBounds[sprites[0].slot * 2]) > maxTime + (maxTime >> 1)) {
                                    aimSprite(i, signWithDeadZone(sprites[sprites[i].opponent].x) < 0 ? bonusScore : penaltyScore, false);
                                }
                            } else if (gradient[sprites[i].profile * 11 + 2] >= 4 && sprites[0].shotType == 2 && sprites[i].alert) {
                                if (signOf(sprites[0].x) < 0 && sprites[0].shotType == 2) {
                                    int nearSide = sprites[i].z < 0 ? 1 : 0;
                                    if (targetSide == signWithDeadZone(sprites[i].x) && activeCar != nearSide) {
                                        aimSprite(i, targetSide > 0 ? bonusScore : penaltyScore, false);
                                    }
                                }
                            } else if (gradient[sprites[i].profile * 11 + 2] >= 1 && signOf(sprites[0].x) < 0 && (gradient[sprites[i].profile * 11 + 7] != 0 && nextRandom() % gradient[sprites[i].profile * 11 + 7] < moveStep)) {
                                aimSprite(i, signWithDeadZone(sprites[i].x) > 0 ? bonusScore : penaltyScore, false);
                            }
                        }
                        int randomThrow = 0;
                        if (gradient[sprites[i].profile * 11 + 3] > 0) {
                            int flagB = 0;
                            // Fires with chance (moveStep << 8) / (moveStep * 8192) = 1/32 per
                            // substep.
                            if (nextRandom() % (moveStep * 8192) < (moveStep << 8)) {
                                flagB = 1;
                            }
                            randomThrow = flagB;
                        }
                        if (gradient[sprites[i].profile * 11 + 3] >= 2) {
                            int nearSide = sprites[i].z < 0 ? 1 : 0;
                            if (activeCar == sprites[i].opponent && sprites[i].x == sprites[i].targetX && signWithDeadZone(comboTimers[sprites[0].slot * 3 * 3 + 6]) == signWithDeadZone(sprites[i].x) && signWithDeadZone(sprites[1 + nearSide].x) == signWithDeadZone(sprites[i].x)) {
                                checkThrow = canAttack(i, moveStep);
                            }
                            // Level 3 profiles keep only the targeted attack check and drop the
                            // 1/32 random one.
                            if (gradient[sprites[i].profile * 11 + 3] == 3) {
                                randomThrow = 0;
                            }
                        }
                        if (sprites[0].hitCount >= 2 || randomThrow != 0) {
                            if (gradient[sprites[i].profile * 11 + 3] >= 0 && !checkThrow && activeCar == sprites[i].opponent && sprites[i].x == sprites[i].targetX && signWithDeadZone(comboTimers[sprites[0].slot * 3 * 3 + 6]) == signWithDeadZone(sprites[i].x)) {
                                checkThrow = canAttack(i, moveStep);
                            }
                            if (shouldRetreat(i, moveStep)) {
                                checkThrow = true;
                            }
                        }
                        if (checkThrow) {
                            setSpriteMode(i, 3);
                        }
                    }
                    int distance = combineLuminance((prevX - sprites[i].x) << 1, prevY - sprites[i].y, prevZ - sprites[i].z);
                    int velY = signOf(sprites[0].x) * prevX;
                    // Contact for a reach swing requires the replayed ball close to the unit by
                    // the combineLuminance measure (x offset doubled). The ball's x, taken on the
                    // ball's side, must also be within 512 of the unit's.
                    if (distance < 4096 && aiMode == 0 && (velY - (signOf(sprites[i].x) * sprites[i].x) < 512)) {
                        setSpriteMode(i, 1);
                        clearSpriteFrame(i);
                        sprites[i].frame = 155;
                    }
                }
                if (activeCar != i) {
                    if (sprites[i].state == 1 || sprites[i].state == 4) {
                        // Reach contact counts only below height 7680.
                        if (reachedTarget(i, prevX, prevZ, sprites[0].reach) && prevY < 7680) {
                            updateSpriteFrame(i);
                            if (sprites[i].state == 4 && sprites[i].controller == 1) {
                                showBonus(500);
                            }
                            launchAttack(i);
                            acted = true;
                        }
                    } else if (sprites[i].state == 3) {
                        // A swing still on frame index 2 without a hit has its frame cleared on
                        // each pass.
                        if (sprites[i].hitDone == 0 && (sprites[i].frame >> 8) == 2) {
                            clearSpriteFrame(i);
                        }
                        int bossDistance;
                        if ((bossDistance = combineLuminance(prevX - sprites[i].x, prevY - (sprites[i].y + 6400), prevZ - sprites[i].z)) < 5120) {
                            if (aiMode == 2) {
                                armed = true;
                                dragStart = comboCount;
                                // Delay is clamped to 750..5000, then adjusted by difficulty:
                                // difficulty 1 adds 1750, difficulty 6 subtracts 1000. Example:
                                // 2000 at difficulty 6 gives 1000. The floor of 750 is applied
                                // again after the adjustment.
                                bossDelay = computeDistanceDelay(i) - 600;
                                if (bossDelay < 750) {
                                    bossDelay = 750;
                                }
                                if (bossDelay > 5000) {
                                    bossDelay = 5000;
                                }
                                bossDelay = bossDelay + ((6 - difficulty2) * 350) - ((difficulty2 - 1) * 200);
                                if (bossDelay < 750) {
                                    bossDelay = 750;
                                }
                                sprites[0].prevX = prevX;
                                sprites[0].prevY = prevY;
                                sprites[0].prevZ = prevZ;
                                sprites[0].x = prevX;
                                sprites[0].y = prevY;
                                sprites[0].z = prevZ;
                                // In aiMode 2 no shot is launched. The ball is frozen at the
                                // contact point until handleFireButton clears armed.
                                return;
                            }
                            launchShot(i);
                            updateSpriteFrame(i);
                            sprites[i].frame = 768;
                            sprites[i].hitDone = 1;
                            acted = true;
                        }
                        // A landed swing that never touched the ball is marked done, so it cannot
                        // hit on the way back.
                        if (sprites[i].y <= 0 && sprites[i].hitDone == 0 && sprites[i].frame > 256) {
                            updateSpriteFrame(i);
                            sprites[i].hitDone = 1;
                        }
                    }
                }
                // On contact the ball is pinned to the substep where it was touched, so prev and
                // current both equal that point and no further substeps run.
                if (acted) {
                    sprites[0].prevX = prevX;
                    sprites[0].prevY = prevY;
                    sprites[0].prevZ = prevZ;
                    sprites[0].x = prevX;
                    sprites[0].y = prevY;
                    sprites[0].z = prevZ;
                    return;
                }
                // Straight-line stepping applies only when the ball's target lies on this unit's
                // side and z lane. Otherwise the arc is sampled at the replayed time.
                if (signOf(comboTimers[sprites[0].slot * 3 * 3 + 6]) == signOf(sprites[i].x) && comboTimers[sprites[0].slot * 3 * 3 + 6 + 2] == sprites[i].z) {
                    prevX += stepDx;
                    prevY += stepDy;
                    prevZ += stepDz;
                } else if ((wpNext = nextWaypoint(0, timeLeft + offset)) != null) {
                    prevX = wpNext[0];
                    prevY = wpNext[1];
                    prevZ = wpNext[2];
                }
                offset += perStep;
            }
        }
    }

    public static final boolean canAttack(int i, int i2) {
        // Profile value 1 sets the attack range; in aiMode the low 16 bits of value 5 are used
        // instead.
        int speed = gradient[sprites[i].profile * 11 + 1];
        if (aiMode != 0) {
            speed = gradient[sprites[i].profile * 11 + 5] & 0xFFFF;
        }
        return rollChance(i, i2, speed);
    }

    /**
     * elapsed counts from the start of the ball's current trajectory. Nothing succeeds in its
     * first 600 units. The chance is chance/range, and any wait longer than range always succeeds.
     */
    public static final boolean rollChance(int i, int chance, int range) {
        int elapsedB;
        int waitTime = (elapsedB = comboCount - laneBounds[sprites[0].slot * 2]) - 600;
        if (waitTime < 0) {
            return false;
        }
        if (aiMode != 0 && waitTime < gradient[sprites[i].profile * 11 + 9]) {
            return false;
        }
        boolean hit = false;
        if (nextRandom() % range < chance) {
            hit = true;
        }
        boolean result = hit;
        if (waitTime > range) {
            result = true;
        }
        return result;
    }

    public static final boolean shouldRetreat(int i, int i2) {
        // The retreat range comes from the high 16 bits of profile value 6; zero disables it.
        if (gradient[sprites[i].profile * 11 + 6] >> 16 > 0 && activeCar == sprites[i].opponent && sprites[i].state == 2 && sprites[i].x > sprites[i].targetX && rollChance(i, i2, gradient[sprites[i].profile * 11 + 6] >> 16)) {
            return true;
        }
        return false;
    }

    public static final void launchAttack(int i) {
        // Target x of 15360, or 4352 when the opponent stands on the negative side. The sign
        // follows the hitter's side.
        int force = 15360;
        if (signWithDeadZone(sprites[sprites[i].opponent].x) < 0) {
            force = 4352;
        }
        if (signOf(sprites[i].x) < 0) {
            force = -force;
        }
        initUnitSlot(0, 35840, force, sprites[sprites[i].opponent].z, 2200);
        sprites[0].hitCount++;
        sprites[0].shotCount++;
        sprites[0].shotType = 2;
        // Random spin in -512..511; launchShot uses -2048..2047.
        sprites[0].spin = -512 + (nextRandom() & 1023);
        activeCar = i;
        playSound(12, 128, 1);
        if (signOf(sprites[i].x) < 0) {
            vibrate(125);
        }
    }

    public static final int computeDistanceDelay(int i) {
        // Distance in time from the middle of the current flight. Example: start 1000, end 3000,
        // now 1500 gives half 1000, elapsed 500, gap 500, result 1600.
        int gap = (laneBounds[sprites[i].slot * 2 + 1] - laneBounds[sprites[i].slot * 2] >> 1) - (comboCount - laneBounds[sprites[i].slot * 2]);
        if (gap < 0) {
            gap = -gap;
        }
        int velX = 600 + (gap << 1);
        if (velX < 600) {
            velX = 600;
        }
        return velX;
    }

    public static final void launchShot(int i) {
        int velY;
        if (sprites[0].shotType == 1 && signWithDeadZone(sprites[i].x) == 1) {
            // Range is 0..2400 in steps of 600. A zero is raised to 1 so the modulo below cannot
            // divide by zero.
            int range = 600 * (nextRandom() % 5);
            if (range == 0) {
                range = 1;
            }
            velY = 600 + (nextRandom() % range);
        } else {
            velY = computeDistanceDelay(i);
        }
        // Peak height grows with flight time. Example: duration 1600 gives 500 and a peak of 10240
        // + 16000 = 26240.
        int velZ = velY - 600 >> 1;
        int spawnY = 10240 + (velZ << 5);
        int velX;
        int laneZ;
        if (sprites[0].shotCount == 0) {
            // serve: pick one of four target quarters
            int placed = (accumulated >> 8) & 3;
            if (i == 3) {
                placed = (3 - placed + 2) & 3;
            }
            velX = 15280;
            if (placed == 0 || placed == 3) {
                velX = 5200;
            }
            if (i == 3) {
                velX = -velX;
            }
            if (placed < 2) {
                laneZ = -6400;
            } else {
                laneZ = 6400;
            }
            // Serves fly at 192/256 of the computed duration, and the peak is recomputed from it.
            velY = (velY * 192) >> 8;
            velZ = velY - 600 >> 1;
            spawnY = 10240 + (velZ << 5);
            aimSprite(i, penaltyScore, false);
        } else {
            velX = 15280;
            if (signWithDeadZone(sprites[i].x) < 0) {
                velX = 5200;
            }
            if (signOf(sprites[i].x) > 0) {
                velX = -velX;
            }
            laneZ = sprites[i].z;
        }
        // Low arcs (duration under 940) are shortened further to 200/256 and become bouncing
        // shots.
        if (velZ < 170) {
            velY = (velY * 200) >> 8;
        }
        initUnitSlot(0, spawnY, velX, laneZ, velY);
        if (velZ < 170) {
            // Set after initUnitSlot, so it marks the newly selected slot; setting it before would
            // let the toggle clear it.
            sprites[0].bounceSlot = sprites[0].slot;
            if (signOf(sprites[i].x) < 0) {
                vibrate(250);
            }
        } else {
            sprites[0].bounceSlot = -1;
            if (signOf(sprites[i].x) < 0) {
                vibrate(125);
            }
        }
        sprites[0].hitCount++;
        sprites[0].shotCount++;
        sprites[0].shotType = 1;
        sprites[0].spin = -2048 + (nextRandom() & 4095);
        activeCar = i;
        if (sprites[0].bounceSlot != -1) {
            playSound(11, 128, 1);
        } else {
            playSound(10, 128, 1);
        }
    }

    public static final void handleFireButton(boolean z) {
        // A press while armed in aiMode 2 ends that mode. Otherwise the swing goes to unit 1 when
        // the ball's target z is positive and to unit 2 when it is not.
        if (aiMode == 2 && armed) {
            aiMode = 0;
            armed = false;
        } else if (aiMode == 0 || signOf(sprites[0].x) < 0) {
            if (comboTimers[sprites[0].slot * 3 * 3 + 6 + 2] > 0) {
                setSpriteMode(1, 3);
            } else {
                setSpriteMode(2, 3);
            }
        }
    }

    public static final void updateAnimation(int i, int i2) {
        if (sprites[i].kind == 2) {
            int prevW = sprites[i].frame;
            // frame is 8.8 fixed point: the high byte is the frame index. frameData has four bytes
            // per state: byte 0 is the loop flag and byte 3 the frame count.
            sprites[i].frame += (sprites[i].animSpeed * i2) >> 5;
            if (frameData[sprites[i].state << 2] == 0) {
                if (sprites[i].frame >= frameData[(sprites[i].state << 2) + 3] << 8) {
                    if (sprites[i].y <= 0) {
                        setSpriteState(i, 0);
                    } else {
                        // A non-looping animation that ends in the air holds its last frame until
                        // landing, then returns to state 0.
                        sprites[i].frame = prevW;
                    }
                }
            } else {
                // Looping states need a non-zero frame count, or this modulo throws.
                sprites[i].frame = sprites[i].frame % (frameData[(sprites[i].state << 2) + 3] << 8);
            }
        } else if (sprites[i].kind == 1) {
            sprites[0].angle += (sprites[0].spin * i2) >> 8;
            if (sprites[0].y <= 0 && sprites[0].spin != 0) {
                // On the ground spin decays by 512 per 256 time units and stops at zero without
                // changing sign.
                int decay = (512 * i2) >> 8;
                if (sprites[0].spin > 0) {
                    sprites[0].spin -= decay;
                    if (sprites[0].spin < 0) {
                        sprites[0].spin = 0;
                    }
                } else {
                    sprites[0].spin += decay;
                    if (sprites[0].spin > 0) {
                        sprites[0].spin = 0;
                    }
                }
            }
        }
    }

    public static final void moveUnit(int i, int i2) {
        int oldSide;
        // Must run before moving: updateUnit reads prev against current to size the ball's
        // substeps.
        sprites[i].prevX = sprites[i].x;
        sprites[i].prevY = sprites[i].y;
        sprites[i].prevZ = sprites[i].z;
        if (sprites[i].kind == 1) {
            oldSide = signOf(sprites[i].x);
            int[] wp = nextWaypoint(i, comboCount);
            if (wp != null) {
                sprites[i].x = wp[0];
                sprites[i].y = wp[1];
                sprites[i].z = wp[2];
            } else {
                // With no trajectory sample left, gravity builds fallSpeed by 800 per 256 time
                // units.
                sprites[i].fallSpeed += (800 * i2) >> 8;
            }
            // Crossing to the other side resets the ball's hit count.
            if (signOf(sprites[i].x) != oldSide) {
                sprites[0].hitCount = 0;
            }
        } else if (sprites[i].kind == 2) {
            if (sprites[i].state == 2) {
                // Walking speed per 256 time units: 3000 for controller 1, otherwise profile value
                // 0.
                int speed = sprites[i].controller == 1 ? 3000 : gradient[sprites[i].profile * 11];
                if (sprites[i].targetX > sprites[i].x) {
                    sprites[i].x += (speed * i2) >> 8;
                    if (sprites[i].x >= sprites[i].targetX) {
                        sprites[i].x = sprites[i].targetX;
                        setSpriteState(i, 0);
                    }
                } else {
                    sprites[i].x -= (speed * i2) >> 8;
                    if (sprites[i].x <= sprites[i].targetX) {
                        sprites[i].x = sprites[i].targetX;
                        setSpriteState(i, 0);
                    }
                }
                if (sprites[i].x != sprites[i].targetX) {
                    sprites[i].dustTimer += i2;
                    // One dust particle per 300 time units of walking; the remainder carries over.
                    if (sprites[i].dustTimer > 300) {
                        sprites[i].dustTimer -= 300;
                        spawnDebris(i, 650 + (nextRandom() % 162), 0, -512, 0);
                    }
                }
            } else if (sprites[i].state == 3 || sprites[i].state == 4) {
                int[] wp = nextWaypoint(i, comboCount);
                if (wp != null) {
                    sprites[i].x = wp[0];
                    sprites[i].y = wp[1];
                    sprites[i].z = wp[2];
                } else {
                    sprites[i].fallSpeed += (800 * i2) >> 8;
                }
                // A target x of 0 means no limit. Otherwise a unit is not allowed to pass its
                // target x in either direction.
                if (sprites[i].targetX != 0) {
                    if (sprites[i].prevX <= sprites[i].targetX && sprites[i].x > sprites[i].targetX) {
                        sprites[i].x = sprites[i].targetX;
                    } else if (sprites[i].prevX >= sprites[i].targetX && sprites[i].x < sprites[i].targetX) {
                        sprites[i].x = sprites[i].targetX;
                    }
                }
            }
        }
        sprites[i].y -= sprites[i].fallSpeed;
        if (sprites[i].y <= 0) {
            sprites[i].y = 0;
            sprites[i].fallSpeed = 0;
            // Debris spawns only on the frame the unit lands, not while it rests on the ground.
            if (sprites[i].prevY > 0) {
                if (sprites[i].state == 4) {
                    // oldSide is reused as the loop counter; its earlier value is no longer needed
                    // here.
                    for (oldSide = -2; oldSide < 5; oldSide++) {
                        spawnDebris(i, 650 + (nextRandom() % 162), oldSide << 10, nextRandom() & 1023, 0);
                    }
                } else {
                    for (oldSide = 0; oldSide < 6; oldSide++) {
                        spawnDebris(i, 650 + (nextRandom() % 325), -9 + (nextRandom() % 17) << 8, -1023, 0);
                    }
                }
            }
        }
        // Units 1 and 2 are held at x ≤ -5120. The else branch is reached only for unit 3, which
        // is held at x ≥ 5120.
        if (i == 1 || i == 2) {
            if (sprites[i].x > -5120) {
                sprites[i].x = -5120;
            }
        } else if ((i == 2 || i == 3) && sprites[i].x < 5120) {
            sprites[i].x = 5120;
        }
    }

    public static final void initUnitSlot(int i, int i2, int i3, int i4, int i5) {
        if (sprites[i].kind == 1) {
            // the ball alternates between trajectory slots 4 and 5
            sprites[0].slot = 5 - (sprites[0].slot - 4);
            if (sprites[0].slot == sprites[0].bounceSlot) {
                sprites[0].bounceSlot = -1;
            }
        }
        // Each slot has nine entries: start point at 0..2, arc control at 3..4 (x halfway to the
        // target, y the given peak) and target at 6..8 with y 0. laneBounds holds the start and
        // end times per slot.
        comboTimers[sprites[i].slot * 3 * 3] = sprites[i].x;
        comboTimers[sprites[i].slot * 3 * 3 + 1] = sprites[i].y;
        comboTimers[sprites[i].slot * 3 * 3 + 2] = sprites[i].z;
        comboTimers[sprites[i].slot * 3 * 3 + 6] = i3;
        comboTimers[sprites[i].slot * 3 * 3 + 6 + 1] = 0;
        comboTimers[sprites[i].slot * 3 * 3 + 6 + 2] = i4;
        comboTimers[sprites[i].slot * 3 * 3 + 3] = sprites[i].x + ((i3 - sprites[i].x) >> 1);
        comboTimers[sprites[i].slot * 3 * 3 + 3 + 1] = i2;
        laneBounds[sprites[i].slot * 2] = comboCount;
        laneBounds[sprites[i].slot * 2 + 1] = laneBounds[sprites[i].slot * 2] + i5;
    }
}
