import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    public static byte screenMode;
    public static int screenParam;
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static boolean imageReady = false;
    public static Font mainFont = Font.getFont(0, 0, 8);
    public static byte[] resourceBytes;
    public static boolean loadingDone = false;
    public static String[] strings = new String[158];
    public static Command menuCommand;
    public static String statusText;
    public static boolean running;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static int currentTime;
    public static int activeTime;
    public static boolean repaintPending;
    public static int frameCount;
    public static int[] clipRect = new int[4];
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static byte[] saveData;
    public static int levelCount;
    public static boolean keyLocked;
    public static int focusIndex;
    public static int selectedItem;
    public static int bonusLevel;
    public static int[] paletteData;
    public static int animFrame2;
    public static int menuCount;
    public static int resultCode;
    public static int[] layerA;
    public static int[] gridSlots;
    public static int[] layerC;
    public static int cameraLimit;
    public static int[] hitW;
    public static int[] hitY;
    public static int[] hitH;
    public static int[] itemSlots;
    public static int jumpVel;
    public static int fallVel;
    public static int driftVel;
    public static int[] itemsA;
    public static int[] itemsB;
    public static int[] cloudData;
    public static int[] hillData;
    public static int gravity;
    public static int lastHitTime;
    public static int ceilHit;
    public static int carOffset;
    public static int coinCount;
    public static int keyCount;
    public static int[] comboTimers;
    public static int[] enemyY;
    public static byte[] dataBytes;
    public static byte[] enemyDir;
    public static boolean initialized;
    public static byte[] enemyHp;
    public static int[] enemyAnim;
    public static byte[] bulletType;
    public static int[] bulletX;
    public static int[] scoreWeights;
    public static int bulletDx;
    public static int bulletLife;
    public static int cloudX;
    public static int cloudY;
    public static int particleX;
    public static int particleY;
    public static boolean canScrollUp;
    public static boolean scrollLocked;
    public static int[] laneY;
    public static int displayedStep;
    public static int animFrame;
    public static int bulletCount;
    public static int stepCounter;
    public static int fogLevel;
    public static int lastRecordIndex;
    public static boolean overlayVisible;
    public static int invuln;
    public static boolean armed;
    public static boolean effectDone;
    public static int bonusScore;
    public static int multiplier;
    public static int[] bgColors;
    public static int[] laneBounds;
    public static int bonusLimit;
    public static int[] keyBuffer;
    public static int wins;
    public static int losses;
    public static int difficulty2;
    public static int aiMode;
    public static int accumulated;
    public static byte[] musicData;
    public static int[] musicNotes;
    public static int[] musicTempo;
    public static int[] musicPos;
    public static int[] heightTable;
    public static byte[] frameFlags2;
    public static byte[] frameIndex;
    public static byte[] frameLookup;
    public static byte[] rowData;
    public static int[] gradient;
    public static int homeSide;
    public static int awaySide;
    public static int currentSide;
    public static int[] particles;
    public static SoundSlot[] sprites = new SoundSlot[5];
    public static int effectsBusy;
    public static int effectTimer;
    public static byte effectCode;
    public static int animStep;
    public static boolean canScrollDown;
    public static int[] effectParam;
    public static int effectPos;
    public static int counter;
    public static boolean drawPending;
    public static boolean ballInPlay;
    public static int bonusTimer;
    public static int delayTicks;
    public static int effectSeed;
    public static int effectFreq;
    public static int resultShownTime;
    public static int effectStep;
    public static int endingTime;
    public static int lastHitEnd;
    public static int lastLabelTime;
    public static int bonusTime;
    public static int effectSustain;
    public static int effectVibrato;
    public static int effectPitch;
    public static int bonusCount2;
    public static int comboCount2;
    public static int rotation;
    public static int effectTrem;
    public static int effectEcho;
    public static boolean ballReady;
    public static int[] effectCurveA;
    public static int[] effectCurveB;
    public static int effectTick;
    public static int effectCount;
    public static int effectSlot;
    public static int[] effectTable;

    public static final int[] sampleSprite(int spriteIndex, int time) {
        return interpolatePos(spriteIndex, time, sprites[spriteIndex].kind, false);
    }

    /**
     * Moves a point along path number path, timed by laneBounds and shaped by bgColors. Returns
     * null at or before the path's start time. Past the end it returns null when stopAtEnd is set.
     * Otherwise it returns the end point only if pathX, pathY and pathZ all differ from it, and
     * null if any one matches. A zero or negative duration always takes the past-end branch, so
     * the division below never sees it.
     */
    public static final int[] interpolatePos(int spriteIndex, int time, int path, boolean stopAtEnd) {
        int duration = laneBounds[path * 2 + 1] - laneBounds[path * 2];
        int elapsed;
        if ((elapsed = time - laneBounds[path * 2]) <= 0) {
            return null;
        }
        int startX = bgColors[path * 3 * 3];
        int startY = bgColors[path * 3 * 3 + 1];
        int startZ = bgColors[path * 3 * 3 + 2];
        int controlX = bgColors[path * 3 * 3 + 3];
        int controlY = bgColors[path * 3 * 3 + 3 + 1];
        int endX = bgColors[path * 3 * 3 + 6];
        int endY = bgColors[path * 3 * 3 + 6 + 1];
        int endZ = bgColors[path * 3 * 3 + 6 + 2];
        if (elapsed > duration) {
            if (stopAtEnd) {
                return null;
            }
            if (sprites[spriteIndex].pathX != endX && sprites[spriteIndex].pathY != endY && sprites[spriteIndex].pathZ != endZ) {
                return new int[]{endX, endY, endZ};
            }
            return null;
        }
        // quadratic curve in x and y, linear in z, with an 8-bit fixed-point parameter
        int t = (elapsed << 8) / duration;
        // The three weights always sum to 256 * 256 = 65536, which is why the sums shift right by
        // 16. For t = 128 they are 16384, 32768 and 16384, giving (start + 2 * control + end) / 4.
        // A coordinate of 32768 or more in magnitude can overflow the int sum.
        int weightStart = (256 - t) * (256 - t);
        int weightControl = 2 * (256 - t) * t;
        int weightEnd = t * t;
        int x = weightStart * startX + weightControl * controlX + weightEnd * endX >> 16;
        int y = weightStart * startY + weightControl * controlY + weightEnd * endY >> 16;
        // z moves linearly in real time rather than along the curve. Half the duration gives the
        // midpoint of startZ and endZ.
        int z = startZ + (endZ - startZ) * elapsed / duration;
        return new int[]{x, y, z};
    }

    /**
     * True when the Manhattan distance |dx| + |dy| is below radius1 + radius2. Points (0,0) and
     * (4,2) with radii 3 and 4 give 6 < 7, a hit. This distance is never shorter than the
     * straight-line one, so diagonal pairs count as apart sooner than circles would.
     */
    public static final boolean withinRange(int x1, int y1, int radius1, int x2, int y2, int radius2) {
        int reach = radius1 + radius2;
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }

        if (dy < 0) {
            dy = -dy;
        }

        int distance;
        if ((distance = dx + dy) < reach) {
            return true;
        }

        if (distance < reach << 1) {
            int dx2 = x1 - x2;
            int dy2 = y1 - y2;
            if (dx2 < 0) {
                dx2 = -dx2;
            }

            if (dy2 < 0) {
                dy2 = -dy2;
            }

            if (dx2 + dy2 < reach) {
                return true;
            }
        }

        return false;
    }

    public static final boolean hitCheck(int spriteIndex, int x, int y, int radius) {
        int offsetX = 0;
        int offsetRadius = 0;
        // Shape 4 is tested at a shifted x with its radius cut to z minus z >> 1. z = 100 gives
        // 50, and z = 7 gives 4.
        if (sprites[spriteIndex].shape == 4) {
            offsetX += 5120;
            offsetRadius = -(sprites[spriteIndex].z >> 1);
        }

        return withinRange(sprites[spriteIndex].x + offsetX, sprites[spriteIndex].y, sprites[spriteIndex].z + offsetRadius, x, y, radius);
    }

    public static final void spawnParticle(int spriteIndex, int value, int dx, int dyOff, int dy) {
        // Each sprite owns a ring of 10 particles of 6 ints. The slot is advanced before writing,
        // so after initState the first particle lands in slot 1, and slot 9 wraps to 0. Sprite 2,
        // slot 3 starts at index 2 * 60 + 18 = 138. Only the first four ints of an entry are
        // written here.
        if (++sprites[spriteIndex].slot >= 10) {
            sprites[spriteIndex].slot = 0;
        }

        int base = spriteIndex * 10 * 6 + sprites[spriteIndex].slot * 6;
        particles[base] = value;
        particles[base + 1] = sprites[spriteIndex].x + dx;
        particles[base + 2] = sprites[spriteIndex].yOff + dyOff;
        particles[base + 3] = sprites[spriteIndex].y + dy;
    }

    /**
     * Only entries whose first int is at or above zero are updated. Subtracting amount can make
     * that value negative, and the entry is then skipped from then on. The third int grows by 512
     * * amount >> 8, that is 2 * amount, so amount 3 adds 6.
     */
    public static final void decayParticles(int spriteIndex, int amount) {
        int base = spriteIndex * 10 * 6;

        for (int offset = 0; offset < 60; offset += 6) {
            if (particles[base + offset] >= 0) {
                particles[base + offset] -= amount;
                particles[base + offset + 2] += 512 * amount >> 8;
            }
        }

    }

    public static final void initState() {
        ballInPlay = true;
        layerA = loadInts(0, 2571, 96, layerA);
        gridSlots = loadInts(0, 2667, 144, gridSlots);
        layerC = loadInts(0, 2811, 192, layerC);
        canScrollDown = false;
        effectParam = new int[9];
        effectParam[0] = -1;
        effectParam[1] = -2147483542;
        effectParam[2] = 9;
        effectParam[3] = -2;
        effectParam[4] = 4;
        effectParam[5] = 8;
        effectParam[6] = 2;
        effectParam[7] = 0;
        effectParam[8] = -2147483541;
        effectPos = 255;
        effectSeed = 256;
        effectFreq = 0;
        resultCode = -1;
        effectTick = 0;
        effectCount = -5000;
        effectSlot = 0;
        initialized = false;
        bulletDx = -1;
        particleX = 0;
        particleY = 0;
        canScrollUp = false;
        scrollLocked = false;
        animFrame = 0;
        bulletCount = 0;
        stepCounter = 0;
        animFrame2 = 0;
        // 12800 must match the value that state 12 restores when a level restarts.
        cameraLimit = 0 + 100 * 128;
        // For a nonnegative random value this is -88 to 87, scaled by 256.
        jumpVel = (-88 + nextRandom() % 176) * 256;
        fallVel = 0;
        driftVel = 0;
        gravity = 0;
        lastHitTime = -10000;
        ceilHit = -10000;
        carOffset = 0;
        coinCount = 0;
        keyCount = 0;
        fogLevel = -1;
        lastRecordIndex = 0;
        invuln = 0;
        bonusScore = 1;
        multiplier = 1 + 1;
        bonusLimit = 5;
        difficulty2 = 0;
        aiMode = 0;
        accumulated = 0;
        homeSide = 0;
        awaySide = 1;
        currentSide = homeSide;
        for (int i = 0; i < 5; ++i) {
            sprites[i] = new SoundSlot();
            sprites[i].phase = 0;
            sprites[i].timer = 0;
            sprites[i].step = 0;
            sprites[i].target = -1;
            sprites[i].count = 0;
            sprites[i].state = 0;
            sprites[i].base = 0;
            sprites[i].rate = 0;
            sprites[i].slot = 0;
            sprites[i].active = 0;
        }

        gradient = loadInts(0, 2075, 440, gradient);
        effectCurveA = new int[2];
        effectCurveB = new int[8];
        effectTable = new int[2];
        hitY = new int[8];
        hitY[0] = -131072 /* -512 * 256 */;
        hitY[1] = -46080 /* -180 * 256 */;
        hitY[2] = -24576 /* -96 * 256 */;
        hitY[3] = -12288 /* -48 * 256 */;
        hitY[4] = 512 /* 2 * 256 */;
        hitY[5] = 12288 /* 48 * 256 */;
        hitY[6] = 24576 /* 96 * 256 */;
        hitY[7] = 36864 /* 144 * 256 */;
        comboTimers = loadInts(0, 1955, 120, comboTimers);
        enemyY = new int[38];
        bgColors = new int[54];
        laneBounds = new int[12];
        dataBytes = loadBytes(0, 2515, 24, dataBytes);
        enemyDir = loadBytes(0, 2539, 32, enemyDir);
        musicNotes = loadInts(0, 1091, 136, musicNotes);
        musicTempo = loadInts(0, 1227, 104, musicTempo);
        musicPos = loadInts(0, 1331, 68, musicPos);
        heightTable = loadInts(0, 1399, 52, heightTable);
        frameFlags2 = loadBytes(0, 1074, 17, frameFlags2);
        rowData = loadBytes(0, 1024, 50, rowData);
        musicData = loadBytes(0, 1451, 5, musicData);
        frameIndex = loadBytes(0, 1456, 20, frameIndex);
        frameLookup = loadBytes(0, 1476, 36, frameLookup);

        enemyHp = new byte[10];
        enemyHp[0] = 1;
        enemyHp[1] = 1;
        enemyHp[2] = 1;
        enemyHp[3] = 2;
        enemyHp[4] = 2;
        enemyHp[5] = 3;
        enemyHp[6] = 4;
        enemyHp[7] = 4;
        enemyHp[8] = 5;
        enemyHp[9] = 5;
        enemyAnim = loadInts(0, 1744, 128, enemyAnim);
        bulletType = loadBytes(0, 1872, 7, bulletType);
        bulletX = loadInts(0, 1879, 28, bulletX);
        scoreWeights = loadInts(0, 1907, 20, scoreWeights);
        hitW = loadInts(0, 1927, 28, hitW);
        laneY = new int[7];
        hitH = new int[200 * 3];

        for (int i = 0; i < 200; ++i) {
            // 200 entries of three ints: x and y scaled by 256, then a value from 0 to 7. The & 7
            // keeps that last value nonnegative whatever the random sign.
            hitH[i * 3] = (nextRandom() % 352) * 256;
            hitH[i * 3 + 1] = (nextRandom() % 176) * 256;
            hitH[i * 3 + 2] = nextRandom() & 7;
        }

        itemSlots = new int[16];

        // The retry loop can end only because at least 29 distinct values exist and just 16 are
        // needed. With more slots than distinct values it would never finish.
        for (int i = 0; i < 16; ++i) {
            int duplicate = 1;
            int value = 0;

            // draw until the value differs from all earlier slots
            while (duplicate != 0) {
                duplicate = 0;
                // Candidates are multiples of 6 * 512 = 3072, so slots never collide within a step
                // of 3072.
                value = nextRandom() % 29 * 6 * 512;

                for (int earlier = 0; earlier < i; ++earlier) {
                    if (itemSlots[earlier] == value) {
                        duplicate = 1;
                    }
                }
            }

            itemSlots[i] = value;
        }

        itemsA = null;
        itemsA = loadInts(0, 1512, 128, itemsA);

        // itemsA[0] is the length in ints of the first block of triples, and itemsA[itemsA[0] + 1]
        // is the length of the second block, which starts right after it. With itemsA[0] = 6,
        // triples start at 1 and 4, the second length sits at 7 and its data at 8. The second int
        // of every triple is raised by 176 in place, so this must run once per load.
        for (int i = 1; i < itemsA[0] + 1; i += 3) {
            itemsA[i + 1] += 176;
        }

        for (int i = itemsA[0] + 2; i < itemsA[0] + 2 + itemsA[itemsA[0] + 1]; i += 3) {
            itemsA[i + 1] += 176;
        }

        itemsB = null;
        itemsB = loadInts(0, 1640, 104, itemsB);

        // Same two-block layout and in-place shift as itemsA.
        for (int i = 1; i < itemsB[0] + 1; i += 3) {
            itemsB[i + 1] += 176;
        }

        for (int i = itemsB[0] + 2; i < itemsB[0] + 2 + itemsB[itemsB[0] + 1]; i += 3) {
            itemsB[i + 1] += 176;
        }

        cloudData = new int[20];

        for (int i = 0; i < 5; ++i) {
            // 90112 is 352 * 256, the same x span used for hitH above.
            cloudData[i * 4] = nextRandom() % 90112;
            cloudData[i * 4 + 1] = nextRandom() & 1;
            cloudData[i * 4 + 2] = nextRandom() & 1;
            // For a nonnegative random value this gives 32 to 95.
            cloudData[i * 4 + 3] = 32 + (nextRandom() & 63);
        }

        hillData = new int[10];
        hillData[0] = 0;
        hillData[1] = 103;
        hillData[2] = 0;
        hillData[3] = 93;
        hillData[4] = 1;
        hillData[5] = 63;
        hillData[6] = 2;
        hillData[7] = 48;
        hillData[8] = 0;
        hillData[9] = 5;
    }

    public static final void resumeDrawing() {
        drawPending = false;
        resetTimer();
    }

    public static final void pauseDrawing() {
        drawPending = true;
    }

    public static final void startLevel() {
        loadSprite(bulletType[difficulty2]);
        loadSprite(13);
        loadSprite(2);
        loadSprite(0);
        loadSprite(11);
        loadStrings(3);
        initSprites();
        rotation = 0;
        comboCount2 = 0;
        bonusCount2 = 0;
        // Set far in the past so checks such as activeTime - resultShownTime < 2000 start out
        // false.
        bonusTime = -100000;
        resultShownTime = -100000;
        loadLookupTables();
    }

    public static final void releaseAll() {
        releaseBuffers();
        clearLookupTables();
    }

    public static final void handleInput(int key) {
        if (counter == 5) {
            if (matchesKey(key, 196612)) {
                // The round score is added while the result is not yet marked as added
                // (effectSustain 5, effectVibrato 0), or while under 2000 has passed since
                // resultShownTime. Setting those marks below sends the next confirm into the
                // branch that follows.
                if (effectSustain != 5 || effectVibrato != 0 || activeTime - resultShownTime < 2000) {
                    // The win margin is clamped at 0, so a losing round earns nothing from it. A
                    // 5-0 round adds scoreWeights[1] on top.
                    effectEcho = (wins - losses) * scoreWeights[0];
                    if (effectEcho < 0) {
                        effectEcho = 0;
                    }

                    if (wins >= 5 && losses == 0) {
                        effectEcho += scoreWeights[1];
                    }

                    effectEcho += bonusCount2 * scoreWeights[2];
                    effectEcho += comboCount2 * scoreWeights[3];
                    effectEcho += rotation * scoreWeights[4];
                    effectPitch += effectEcho - effectTrem;
                    // the level score is kept as two bytes, each offset by 127
                    int score = (saveData[(bulletDx % bulletLife - 1) * 2 + 3] + 127 << 8 | saveData[(bulletDx % bulletLife - 1) * 2 + 1 + 3] + 127) + (effectEcho - effectTrem);
                    saveData[(bulletDx % bulletLife - 1) * 2 + 3] = (byte) ((score >> 8) - 127);
                    saveData[(bulletDx % bulletLife - 1) * 2 + 1 + 3] = (byte) (score - 127 & 255);
                    // Bytes 22 and 23 mirror the last level score in the same format. The stored
                    // pair -127, -127 reads back as 0.
                    saveData[22] = (byte) ((score >> 8) - 127);
                    saveData[23] = (byte) (score - 127 & 255);
                    effectSustain = 5;
                    effectVibrato = 0;
                    resultShownTime = 0;
                    return;
                }

                effectTrem = 0;
                effectEcho = 0;
                boolean won = false;
                if (wins >= 5) {
                    won = true;
                }

                if (won) {
                    // Packs the round result into one byte, wins in the high nibble and losses in
                    // the low one. Five wins and two losses give 0x52. cloudX counts rounds won
                    // and selects slots 16 to 19.
                    saveData[13 + cloudX + 3] = (byte) (wins << 4 | losses & 15);
                    ++cloudX;
                    saveData[21] = (byte) cloudX;
                    String message;
                    // Four won rounds complete the series. cloudX and saveData[21] go back to 0
                    // afterwards.
                    if (cloudX >= 4) {
                        int scoreResult = addScore(bulletDx % bulletLife, null, saveData[(bulletDx % bulletLife - 1) * 2 + 3] + 127 << 8 | saveData[(bulletDx % bulletLife - 1) * 2 + 1 + 3] + 127, 0, 0, null);
                        message = replacePlaceholder(strings[29], strings[73 + bulletDx % bulletLife], 1);
                        if (bulletDx % bulletLife < 6) {
                            int nextName = 73 + bulletDx % bulletLife + 1;
                            // Names 73 to 78 cover level indices 0 to 5. Index 79 is not a level
                            // name, so the seventh name is taken from strings[32].
                            if (nextName == 79) {
                                nextName = 32;
                            }

                            message = message + replacePlaceholder(strings[30], strings[nextName], 1);
                        } else {
                            canScrollDown = true;
                        }

                        message = message + replacePlaceholder(strings[31], "" + (saveData[(bulletDx % bulletLife - 1) * 2 + 3] + 127 << 8 | saveData[(bulletDx % bulletLife - 1) * 2 + 1 + 3] + 127), 1);
                        if (scoreResult == 0) {
                            message = message + ' ' + strings[33];
                        }

                        wrapText(0, message, 149, 112);
                        effectCode = 0;
                        animStep = 0;
                        effectsBusy = nextRandom() % 36;
                        effectTimer = nextRandom() % 17 + 4;
                        displayedStep = 0;
                        cloudX = 0;
                        saveData[21] = 0;
                        counter = 6;
                        playSound(8, 128, 1);
                    } else {
                        counter = 3;
                    }
                } else {
                    cloudX = 0;
                    saveData[21] = 0;
                    saveData[22] = -127;
                    saveData[23] = -127;
                    counter = 7;
                    bulletCount = 0;
                    cloudY = currentTime;
                }

                updateSoundFlag();
                updateSlots();
                saveOptions();
                resetKeyEvents();
            }

            return;
        }

        if (counter == 12 && (wins >= 5 || losses >= 5)) {
            if (matchesKey(key, 196612)) {
                // Confirm first steps effectFreq through levelCount pages. Only the confirm on the
                // last page acts.
                if (effectFreq < levelCount - 1) {
                    ++effectFreq;
                } else {
                    effectFreq = 0;
                    int won = 0;
                    if (wins >= 5) {
                        won = 1;
                    }

                    releaseAll();
                    resetFlags();
                    if (won != 0) {
                        playSound(6, 128, 1);
                    } else {
                        playSound(7, 128, 1);
                    }

                    wrapText(0, "", 149, getFontHeight(0) * 3 - 16);
                    resultShownTime = activeTime;
                    effectSustain = 0;
                    effectVibrato = 0;
                    effectPitch = 0;
                    counter = 5;
                    resetKeyEvents();
                }
            }

            return;
        }

        if (counter == 6) {
            if (matchesKey(key, 131072)) {
                if (displayedStep > 0) {
                    --displayedStep;
                }
            }

            if (matchesKey(key, 131074)) {
                if (displayedStep < levelCount - 1) {
                    ++displayedStep;
                }
            }

            if (matchesKey(key, 196612)) {
                if (canScrollDown) {
                    setupRound();
                    resetKeyEvents();
                    return;
                }

                setPendingMenu(7);
                drawPending = true;
                ++bulletDx;
                saveData[20] = (byte) bulletDx;
                // Raising the modulus to 7 makes 6 % bulletLife equal 6, so the new level index
                // does not wrap to 0.
                if (bulletDx == 6) {
                    bulletLife = 7;
                }

                // Sets one bit per reached level. Level index 3 sets bit value 8.
                saveData[15] = (byte) (saveData[15] | 1 << bulletDx % bulletLife);
                saveOptions();
                counter = 2;
                cloudY = currentTime;
                resetKeyEvents();
            }

            return;
        }

        if (counter == 4) {
            if (matchesKey(key, 196612)) {
                setupRound();
            } else if (matchesKey(key, 131079)) {
                pauseGame();
            }

            return;
        }

        if (counter == 7) {
            if (matchesKey(key, 196612)) {
                counter = 2;
                drawPending = true;
            } else if (matchesKey(key, 131079)) {
                pauseGame();
            }

            return;
        }

        // States below 10 are menus. State 2 passes 7 instead of 8.
        if (counter < 10) {
            int offset = 0;
            if (counter == 2) {
                offset = 1;
            }

            handleKey(key, 8 - offset);
            return;
        }

        // Back pauses only while no overlay is shown (fogLevel -1).
        if (fogLevel == -1 && !matchesKey(key, 196612) && matchesKey(key, 131079)) {
            pauseGame();
            return;
        }

        if (counter == 11) {
            if (canScrollDown) {
                // Keys are ignored for 1000 after lastLabelTime.
                if (activeTime - lastLabelTime < 1000) {
                    return;
                }

                if (activeTime - lastHitEnd >= 3000) {
                    return;
                }

                // Moving lastHitEnd 5000 back makes activeTime - lastHitEnd equal 5000, at or
                // above 3000. The running window ends at once and is not restarted.
                lastHitEnd = activeTime - 3000 - 2000;
                endingTime = activeTime;
            }

            if (activeTime - lastLabelTime < 1000) {
                return;
            }

            if (activeTime - lastHitEnd < 3000) {
                lastHitEnd = activeTime - 3000 - 2000;
                endingTime = activeTime;
                effectStep = activeTime;
            } else if (matchesKey(key, 196612)) {
                if (effectFreq < levelCount - 1) {
                    ++effectFreq;
                } else {
                    counter = 10;
                    if (difficulty2 == 0) {
                        setScene(0, 0);
                    } else {
                        fogLevel = -1;
                        overlayVisible = false;
                        effectPos = 255;
                    }
                }
            }

            return;
        }

        if (counter == 12) {
            if (matchesKey(key, 196612)) {
                if (effectFreq < levelCount - 1) {
                    ++effectFreq;
                } else {
                    effectFreq = 0;
                    loadLevel();
                    armed = false;
                    effectDone = true;
                    startLevel2();
                    ballReady = false;
                    cameraLimit = 12800;
                    lastHitTime = -10000;
                    ceilHit = -10000;
                    counter = 10;
                }
            }

            return;
        }

        if (counter == 10) {
            if (canScrollDown) {
                if (!matchesKey(key, 196612)) {
                    return;
                }

                // Each ending step lasts 5000. Once effectParam.length steps have passed (9 * 5000
                // = 45000), the ending closes.
                int endingStep = (activeTime - endingTime) / 5000;
                if (endingStep >= effectParam.length) {
                    canScrollDown = false;
                    drawPending = true;
                }
            }

            // key sequences entered one key at a time; a wrong key restarts the sequence
            int[] winSequence = new int[]{106, 102, 105, 105, 102, 106};
            int[] seedSequence = new int[]{92, 85, 98, 106, 98, 106, 85, 92};
            // Indices reset to 0 on a mismatch and on completion, so they never pass the last
            // element.
            if (matchesKey(key, winSequence[effectTick++])) {
                if (effectTick == 6) {
                    wins = 5;
                    effectTick = 0;
                }
            } else {
                effectTick = 0;
            }

            if (matchesKey(key, seedSequence[effectSlot++])) {
                if (effectSlot == 8) {
                    effectCount = activeTime;
                    // Cycles 32, 64, ... 512, then back to 32. It starts at 256, so the first
                    // completion gives 288.
                    effectSeed += 32;
                    if (effectSeed > 512) {
                        effectSeed = 32;
                    }

                    effectSlot = 0;
                }
            } else {
                effectSlot = 0;
            }

            // Each bit of effectPos enables one action. The initial 255 enables all of them.
            if (matchesKey(key, 102)) {
                if ((effectPos & 1) != 0) {
                    aimSprite(1, bonusScore, false);
                }
            }

            if (matchesKey(key, 104)) {
                if ((effectPos & 2) != 0) {
                    aimSprite(1, multiplier, true);
                }
            }

            if (matchesKey(key, 99)) {
                if ((effectPos & 4) != 0) {
                    aimSprite(2, bonusScore, false);
                }
            }

            if (matchesKey(key, 101)) {
                if ((effectPos & 8) != 0) {
                    aimSprite(2, multiplier, false);
                }
            }

            if (matchesKey(key, 131089)) {
                if ((effectPos & 16) != 0) {
                    // In aiMode 2 the fire button acts only while sprites[0].x is negative.
                    if (aiMode == 1 && armed) {
                        launchBall();
                    } else if (aiMode != 2 || sprites[0].x < 0) {
                        handleFireButton(false);
                    }
                }
            }

            if (fogLevel != -1) {
                if (matchesKey(key, 196612)) {
                    if (effectFreq < levelCount - 1) {
                        ++effectFreq;
                    } else {
                        onAction(key);
                    }

                    return;
                }

                if (matchesKey(key, 131079)) {
                    pauseGame();
                }
            }
        }
    }

    /**
     * Per-sprite state. initState creates five of these for indices 0 to 4, each with its own
     * 60-int particle block.
     */
    static final class SoundSlot {
        public int type;
        public int x;
        public int yOff;
        public int y;
        public int pathX;
        public int pathY;
        public int pathZ;
        public int energy;
        public int index;
        public int velX;
        public int velY;
        public int z;
        public int kind;
        public int owner;
        public boolean visible;
        public int value;
        public int angle;
        public boolean flipped;
        public int range;
        public int shape;
        public int mode;
        public int jumpTimer;
        public int phase;
        public int timer;
        public int step;
        public int target;
        public int count;
        public int state;
        public int nextFrame;
        public int base;
        public int rate;
        public int slot;
        public int active;
    }
}
