import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Draws the menu screens on a 176 x 176 area: an entry carousel, a row list, a row detail, a
 * result tally and the counter 6 and 7 screens. Which one is drawn depends on mode and counter,
 * and all state is static.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    public static byte tone;
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static boolean paused = false;
    public static int[] frameFlags = new int[126];
    public static Font font = Font.getFont(0, 0, 8);
    public static int frameCount;
    public static Graphics bufferGraphics = null;
    public static byte[] levelData;
    public static String[] strings = new String[158];
    public static Graphics g;
    public static int currentTime;
    public static int resultTime;
    public static int frameDelta;
    public static boolean highlight;
    public static boolean canAct;
    public static boolean enabled;
    public static byte[] enemyHp;
    public static int[] values;
    public static int cameraY2;
    public static int levelCount;
    public static int count;
    public static int[] sinTable;
    public static byte[] pipCounts;
    public static int[] enemyAnim;
    public static int[] stagePoints;
    public static int bulletDx;
    public static int bulletDy;
    public static int bulletLife;
    public static int cloudX;
    public static int cloudY;
    public static int particleX;
    public static int particleY;
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static boolean crouch;
    public static int[] laneY;
    public static int lavaLevel;
    public static int animFrame;
    public static int rotation;
    public static int tallyShown;
    public static boolean toggled;
    public static int correctCount;
    public static int wrongCount;
    public static byte[] rowData;
    public static int sparkleX;
    public static int sparkleY;
    public static byte sparkleFrame;
    public static int sparkleCount;
    public static int counter;
    public static int effectTone;
    public static int resultStageStart;
    public static int resultStage;
    public static int tallyCount;
    public static int totalScore;
    public static int stageTwoCount;
    public static int stageThreeCount;
    public static int stageFourCount;
    public static int sessionScore;

    public static final void updateInput(int mode) {
        if (mode != 7 && counter != 2) {
            if (mode == 8 || counter == 3) {
                canScrollUp = true;
                canScrollDown = true;
                if (isKeyDown(131072)) {
                    particleY = 1;
                } else if (isKeyDown(131074)) {
                    particleY = -1;
                } else {
                    particleY = 0;
                }
                // scroll towards the selected row until it is reached
                if (!crouch) {
                    // particleX is in 8.8 fixed point. The target for row cloudX is -(row height)
                    // * cloudX pixels, where a row is three font heights.
                    if (particleX >> 8 < -(getFontHeight(0) * 3) * cloudX) {
                        particleY = 1;
                    } else if (particleX >> 8 > -(getFontHeight(0) * 3) * cloudX) {
                        particleY = -1;
                    }
                }
                // Moves frameDelta / 16 pixels per call, since frameDelta << 4 is in 8.8 units.
                particleX += particleY * (frameDelta << 4);
                if (!crouch) {
                    // If the move passes the target, the position snaps onto it and crouch is set.
                    // The automatic scroll then stops, and further movement comes only from the
                    // keys.
                    if (particleY == 1) {
                        if (particleX >> 8 > -(getFontHeight(0) * 3) * cloudX) {
                            particleX = -(getFontHeight(0) * 3) * cloudX << 8;
                            particleY = 0;
                            crouch = true;
                        }
                    } else if (particleY == -1 && particleX >> 8 < -(getFontHeight(0) * 3) * cloudX) {
                        particleX = -(getFontHeight(0) * 3) * cloudX << 8;
                        particleY = 0;
                        crouch = true;
                    }
                }
                int listTop;
                int scrollMin;
                // listTop is how far four rows overrun 117 px, negated and shifted into 8.8 fixed
                // point, and 6912 is a further 27 px. With a font height of 10 the rows take 120
                // px, so scrollMin = -(3 + 27) << 8 = -7680. A result that is not negative means
                // everything fits, so scrolling up is turned off.
                if ((scrollMin = (listTop = -(getFontHeight(0) * 3 * 4 - 117) << 8) - 6912) >= 0) {
                    scrollMin = 0;
                    canScrollUp = false;
                }
                if (particleX <= scrollMin) {
                    particleX = scrollMin;
                    canScrollUp = false;
                }
                if (particleX >= 0) {
                    particleX = 0;
                    canScrollDown = false;
                }
            }
            return;
        }
        // Both values must be non-negative before they are taken modulo bulletLife. Adding
        // bulletLife to both keeps their difference and their residues.
        while (bulletDx < 0 || bulletDy < 0) {
            bulletDx += bulletLife;
            bulletDy += bulletLife;
        }
        // the slide between two entries is over after 500 ticks
        if (currentTime - cloudY > 500) {
            bulletDy = bulletDx;
        }
    }

    /**
     * Blends each RGB channel linearly, with index clamped to max. Blending 0x000000 to 0xFF0000
     * at index 250 of 500 gives 0x7F0000. Bits above the low 24 are dropped.
     */
    public static final int blendColor(int startColor, int endColor, int index, int max) {
        if (index > max)
            index = max;
        int r1 = startColor >> 16 & 0xff;
        int g1 = startColor >> 8 & 0xff;
        int b1 = startColor & 0xff;
        int r2 = endColor >> 16 & 0xff;
        int g2 = endColor >> 8 & 0xff;
        int b2 = endColor & 0xff;
        int r = r1 + (r2 - r1) * index / max;
        int g = g1 + (g2 - g1) * index / max;
        int b = b1 + (b2 - b1) * index / max;
        return r << 16 | g << 8 | b;
    }

    public static final void updateAndRender(int mode) {
        // Input runs before drawing so that a slide that has just ended, or a scroll that has just
        // snapped, shows in this same frame.
        updateInput(mode);
        renderScreen(mode);
    }

    /**
     * Draws five pips 12 px apart. The first pipCounts[index] use frame 57 and the rest frame 56,
     * so a count of 3 gives 57, 57, 57, 56, 56.
     */
    public static final void drawDigitsRow(int x, int y, int index) {
        byte filled = pipCounts[index];
        for (int i = 0; i < 5; i++) {
            int frame = 56;
            if (filled > i) {
                frame++;
            }
            drawFrame(g, frame, x, y, 6, 0);
            x += 12;
        }
    }

    public static final void renderScreen(int mode) {
        while (bulletDx < 0) {
            bulletDx += bulletLife;
            bulletDy += bulletLife;
        }
        // current and previous pick entries, and enemyAnim holds four colours per entry. An entry
        // whose flag is not set shows icon 7.
        int current = bulletDx % bulletLife;
        int previous = bulletDy % bulletLife;
        int currentIcon = current;
        if (!isFlagSet(current)) {
            currentIcon = 7;
        }
        int previousIcon = previous;
        if (!isFlagSet(previous)) {
            previousIcon = 7;
        }
        int color0 = enemyAnim[current * 4];
        int color1 = enemyAnim[current * 4 + 1];
        int color2 = enemyAnim[current * 4 + 2];
        int color3 = enemyAnim[current * 4 + 3];
        if (counter == 5) {
            // result screen: tally each stage into the score
            drawPanel(5, 1 + (getFontHeight(513) << 1) + 6, 165, getFontHeight(0) * 5, color0, color1, color2, color3, 16777215, true, false);
            // The title shows the row number one-based, as cloudX + 1.
            drawFrame(g, 31 + currentIcon, 0, -3, 20, 0);
            String levelNumber = new StringBuffer().append(cloudX + 1).toString();
            String title = replacePlaceholder(strings[35], levelNumber, 1);
            g.setColor(16777215);
            frameCount = 0;
            drawShadowText(g, 513, title, 40, 5, 20);
            drawLines(g, 0, 13, 1 + (getFontHeight(513) << 1) + 6 + 8, 0);
            String label = strings[39 + resultStage];
            if (resultStage == 0) {
                String correct = new StringBuffer().append(correctCount).toString();
                String wrong = new StringBuffer().append(wrongCount).toString();
                String[] args = {correct, wrong};
                label = replacePlaceholders(strings[39], args);
            }
            int slide = 0;
            // Each stage lasts 2000 ticks. It slides in for the first 500, with slide falling from
            // 62 to 0, counts until 1500, slides out until 2000, then moves to the next stage.
            if (resultTime - resultStageStart < 500) {
                slide = 500 - (resultTime - resultStageStart) >> 3;
            } else if (resultTime - resultStageStart > 1500 && resultStage < 5) {
                slide = resultTime - resultStageStart - 1000 - 500 >> 3;
                if (resultTime - resultStageStart > 2000 && resultStage < 5) {
                    resultStage++;
                    // Stage 1 is shown only when correctCount is at least 5 and wrongCount is 0.
                    // Otherwise it is skipped straight to stage 2.
                    if (resultStage == 1 && (correctCount < 5 || wrongCount != 0)) {
                        resultStage++;
                    }
                    tallyCount = 0;
                    tallyShown = 0;
                    resultStageStart = resultTime;
                }
            } else {
                int target = 0;
                if (resultStage == 0) {
                    target = correctCount - wrongCount;
                }
                if (resultStage == 1) {
                    target = 1;
                }
                if (resultStage == 2) {
                    target = stageTwoCount;
                }
                if (resultStage == 3) {
                    target = stageThreeCount;
                }
                if (resultStage == 4) {
                    target = stageFourCount;
                }
                // A negative difference at stage 0 counts as zero items instead of taking points
                // away.
                if (target < 0) {
                    target = 0;
                }
                // After the 500-tick slide-in, one item is counted every 150 ticks, capped at the
                // stage's target. At 1100 ticks this gives (1100 - 500) / 150 = 4.
                tallyCount = (resultTime - resultStageStart - 500) / 150;
                if (tallyCount > target) {
                    tallyCount = target;
                }
            }
            String secondLabel = null;
            if (resultStage == 5) {
                if (correctCount >= 5) {
                    label = strings[46];
                    secondLabel = strings[47];
                } else {
                    label = strings[48];
                    secondLabel = strings[49];
                }
            }
            // tallyShown counts the steps already paid out. A frame that repeats the same
            // tallyCount adds nothing, and a jump of several steps pays each step once.
            if (tallyCount != tallyShown && resultStage < 5) {
                if (tallyCount != 0) {
                    for (int step = tallyShown; step < tallyCount; step++) {
                        totalScore += stagePoints[resultStage];
                        sessionScore += stagePoints[resultStage];
                        // the level's score is kept as two bytes offset by 127
                        int levelScore = (enemyHp[(current - 1) * 2 + 3] + 127 << 8 | enemyHp[(current - 1) * 2 + 1 + 3] + 127) + stagePoints[resultStage];
                        enemyHp[(current - 1) * 2 + 3] = (byte) ((levelScore >> 8) - 127);
                        enemyHp[(current - 1) * 2 + 1 + 3] = (byte) (levelScore - 127 & 0xff);
                        // The same score is also written to bytes 22 and 23, so they hold the last
                        // level score tallied.
                        enemyHp[22] = (byte) ((levelScore >> 8) - 127);
                        enemyHp[23] = (byte) (levelScore - 127 & 0xff);
                    }
                }
                tallyShown = tallyCount;
            }
            setClipArea(g, 5, 1 + (getFontHeight(513) << 1) + 6, 165, getFontHeight(0) * 3);
            if (secondLabel == null) {
                drawShadowText(g, 0, label, 15 - slide, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
                String amount = "";
                if (resultStage != 1) {
                    String withCount = new StringBuffer().append(amount).append(tallyCount).toString();
                    amount = new StringBuffer().append(withCount).append('x').toString();
                }
                drawText(new StringBuffer().append(amount).append(stagePoints[resultStage]).toString(), 160 + slide,
                        1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
            } else {
                int spaceHalf = measureText(0, " ") >> 1;
                drawShadowText(g, 0, label, 87 - slide - spaceHalf, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 24);
                drawShadowText(g, 0, secondLabel, 87 + slide + spaceHalf, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3), 20);
            }
            setClipArea(g, 0, 0, 176, 176);
            drawShadowText(g, 0, strings[44], 15, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 2, 20);
            drawText(new StringBuffer().append(totalScore).toString(), 160, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 2, 24);
            drawShadowText(g, 0, strings[45], 15, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 20);
            drawText(new StringBuffer().append(enemyHp[(current - 1) * 2 + 3] + 127 << 8 | enemyHp[(current - 1) * 2 + 1 + 3] + 127).toString(),
                    160, 1 + (getFontHeight(513) << 1) + 6 + (getFontHeight(0) * 3 >> 3) + getFontHeight(0) * 3, 24);
            drawSoftKeys(37, -1);
            return;
        }
        if (counter == 6) {
            drawPanel(5, 26, 165, 128, color0, color1, color2, color3, 16777215, true, false);
            drawLines(g, 0, 13, 34, lavaLevel * cameraY2);
            frameCount = 0;
            g.setColor(16777215);
            drawFrame(g, 39, 0, 0, 20, 0);
            // a sparkle appears at random places, then pauses
            if (sparkleCount < 5) {
                drawFrame(g, 40 + (sparkleFrame >> 8), sparkleX, sparkleY, 3, 0);
                if (++sparkleFrame == 3) {
                    sparkleFrame = 0;
                    sparkleCount++;
                    sparkleX = nextRandom() % 36;
                    sparkleY = nextRandom() % 17 + 4;
                }
            } else {
                sparkleCount++;
                if (sparkleCount > 40) {
                    sparkleFrame = 0;
                    sparkleCount = 0;
                }
            }
            drawShadowText(g, 513, strings[73 + current], 41, 6, 20);
            getFontHeight(513);
            boolean bcanLeft = false;
            // The arrows show whether lavaLevel can still move down to 0 or up to levelCount - 1.
            if (lavaLevel != 0) {
                bcanLeft = true;
            }
            boolean bcanRight = false;
            if (lavaLevel < levelCount - 1) {
                bcanRight = true;
            }
            drawDialogArrows(bcanLeft, bcanRight);
            drawSoftKeys(37, -1);
            return;
        }
        if (mode != 7 && counter != 2) {
            if (mode != 8 && counter != 3) {
                if (counter == 4) {
                    drawPanel(5, 26, 165, getFontHeight(0) * 2, color0, color1, color2, color3, 16777215, true, false);
                    drawFrame(g, 31 + currentIcon, 0, -3, 20, 0);
                    String levelNumber = new StringBuffer().append(cloudX + 1).toString();
                    frameCount = 0;
                    g.setColor(16777215);
                    drawShadowText(g, 513, new StringBuffer().append(replacePlaceholder(strings[35], levelNumber, 1)).toString(), 40, 5, 20);
                    drawFrame(g, 69, 15, 26 + (getFontHeight(0) * 2 >> 1) - 7, 20, 0);
                    drawFrame(g, 68, 3, 26 + (getFontHeight(0) * 2 >> 1) + 7, 36, 0);
                    drawShadowText(g, 0, strings[82], 102, 26 + (getFontHeight(0) * 2 >> 1) - (getFontHeight(0) >> 1), 17);
                    g.setColor(0);
                    drawShadowText(g, 0, strings[36], 88, 26 + getFontHeight(0) * 2 + getFontHeight(0), 33);
                    g.setColor(color1);
                    g.fillRect(5, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2, 165, getFontHeight(0) * 3);
                    g.setColor(0);
                    g.drawRect(5, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2, 165, getFontHeight(0) * 3);
                    // Each row has two bytes in rowData at (current * 4 + row - 3) * 2, and the
                    // odd one is read as first.
                    byte first = rowData[(-3 + current * 4 + cloudX) * 2 + 1];
                    byte second = rowData[(-3 + current * 4 + cloudX) * 2];
                    g.setColor(16777215);
                    drawDigitsRow(9, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - (getFontHeight(0) >> 1), first);
                    drawDigitsRow(9, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + (getFontHeight(0) >> 1), second);
                    drawShadowText(g, 0, strings[83 + first], 75, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 1, 36);
                    drawShadowText(g, 0, strings[83 + second], 75, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 1, 20);
                    drawFrame(g, 58 + first, 163, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
                    drawFrame(g, 58 + second, 173, 26 + getFontHeight(0) * 2 + getFontHeight(0) + 2 + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);
                    drawSoftKeys(37, -1);
                    return;
                }
                if (counter == 7) {
                    // fade reaches 500 after 2000 ticks. blendColor then holds the panel in the
                    // colours at enemyAnim[28] to [31].
                    int fade = currentTime - cloudY >> 2;
                    int fadeColor0 = blendColor(enemyAnim[current * 4], enemyAnim[28], fade, 500);
                    int fadeColor1 = blendColor(enemyAnim[current * 4 + 1], enemyAnim[29], fade, 500);
                    int fadeColor2 = blendColor(enemyAnim[current * 4 + 2], enemyAnim[30], fade, 500);
                    int fadeColor3 = blendColor(enemyAnim[current * 4 + 3], enemyAnim[31], fade, 500);
                    drawPanel(5, 88 - (getFontHeight(0) * 2 >> 1), 165, getFontHeight(0) * 2, fadeColor0, fadeColor1, fadeColor2, fadeColor3, 16777215, true, false);
                    frameCount = 0;
                    g.setColor(16777215);
                    drawShadowText(g, 512, strings[38], 88, 88 - (getFontHeight(0) * 2 >> 1) + (getFontHeight(0) * 2 >> 1) - (getFontHeight(0) >> 1), 17);
                    // Each completed turn adds another 15 per call, so the motion speeds up.
                    rotation += effectTone + (rotation >> 2) / 360 * 15;
                    int angle;
                    int turns = (angle = rotation >> 2) / 360;
                    int bounce;
                    // bounce is half the angle folded into 0..179, which gives one arch of the
                    // sine table per 360 units of angle.
                    for (bounce = (angle >> 1) % 360; bounce >= 180; bounce -= 180) {}
                    if (bounce < 0) {
                        bounce = 0;
                    }
                    int arc;
                    if ((arc = angle / 15 % 180) < 0) {
                        arc = 0;
                    }
                    // arc stops at 89 once angle reaches 1350, so x stays at its far end from then
                    // on.
                    if (angle / 15 >= 90) {
                        arc = 89;
                    }
                    // A sine entry of 65536 gives x = -8 + (256 * 154 >> 8) = 146.
                    int x = -8 + ((sinTable[arc] >> 8) * 154 >> 8);
                    // each bounce is lower than the previous one
                    int y = 88 - (getFontHeight(0) * 2 >> 1) - sinTable[bounce] / (1024 + 512 * turns * turns);
                    // From the fourth turn the figure rests on the panel top, and animFrame is no
                    // longer advanced.
                    if (turns >= 4) {
                        y = 88 - (getFontHeight(0) * 2 >> 1);
                    } else {
                        animFrame = currentTime >> 7;
                    }
                    int frame = 43 + animFrame % 6;
                    // Once angle reaches 2200 the figure is no longer drawn.
                    if (angle < 2200) {
                        drawFrame(g, frame, x, y, 33, 0);
                    }
                    setClipArea(g, 0, 0, 176, 88 - (getFontHeight(0) * 2 >> 1));
                    // Eight puffs start 50 units apart from angle 1800, and each lives for 400
                    // units. A puff rises one pixel per 8 units and steps through frames 50 to 54.
                    // The clip keeps the puffs above the panel.
                    for (int i = 0; i < 8; i++) {
                        int start = 1800 + i * 50;
                        if (angle > start && angle < start + 400) {
                            for (int j = 0; j < 3; j++) {
                                int puffY = 88 - (getFontHeight(0) * 2 >> 1) - (angle - start >> 3) + (nextRandom() & 1) + 3;
                                int puffFrame = (angle - start) * 5 / 400;
                                drawFrame(g, 50 + puffFrame, x - 3 + hash(i + j + 99999) % 7, puffY, 33, 0);
                            }
                        }
                    }
                    setClipArea(g, 0, 0, 176, 176);
                    drawSoftKeys(37, -1);
                    return;
                }
                return;
            }
            drawPanel(-2, -1, 0, 0, color0, color1, color2, color3, 16777215, true, false);
            setClipArea(g, 0, 25, 176, 129);
            for (int row = 0; row < 4; row++) {
                int rowY;
                // 154 is the bottom of the clip (25 + 129). A row starting below it ends the loop,
                // and a row lying wholly above 26 is skipped.
                if ((rowY = 26 + row * (getFontHeight(0) * 3) + (particleX >> 8)) > 154) {
                    break;
                }
                if (rowY + getFontHeight(0) * 3 >= 26) {
                    if (cloudX == row) {
                        // Masking with 0xfefefe before the shift halves each channel without a low
                        // bit spilling into the next channel. For example, 0xFF8040 becomes
                        // 0x7F4020.
                        g.setColor(highlight ? (color1 & 0xfefefe) >> 1 : color1);
                    } else {
                        g.setColor(cloudX >= row ? color1 : (color1 & 0xfefefe) >> 1);
                    }
                    g.fillRect(6, rowY, 165, getFontHeight(0) * 3);
                    g.setColor(0);
                    g.drawRect(6, rowY, 165, getFontHeight(0) * 3);
                    // Rows before the selected one show a value packed as two nibbles in
                    // enemyHp[16 + row]. For example, 0x53 prints as 5 and 3.
                    if (cloudX > row) {
                        // The text is white only while entry 6 is shown.
                        if (bulletDx % bulletLife != 6) {
                            g.setColor(0);
                        } else {
                            g.setColor(16777215);
                        }
                        String high = new StringBuffer().append(enemyHp[13 + row + 3] >> 4).toString();
                        String low = new StringBuffer().append(enemyHp[13 + row + 3] & 0xf).toString();
                        String[] args = {high, low};
                        drawShadowText(g, 0, new StringBuffer().append(replacePlaceholders(strings[34], args)).toString(), 12, rowY + getFontHeight(0), 20);
                    }
                    g.setColor(16777215);
                    if (cloudX == row) {
                        drawFrame(g, 48 - (currentTime >> 7) % 6, 13, rowY + (getFontHeight(0) * 3 >> 1), 6, 0);
                    }
                    byte first = rowData[(-3 + current * 4 + row) * 2 + 1];
                    byte second = rowData[(-3 + current * 4 + row) * 2];
                    if (cloudX < row) {
                        g.setColor(8355711);
                    } else {
                        g.setColor(16777215);
                    }
                    drawShadowText(g, 0, new StringBuffer().append(strings[83 + first]).append(" &").toString(),
                            6 + (6 + measureText(0, "5-5") + 6), rowY + (getFontHeight(0) * 3 >> 1) - 1, 36);
                    drawShadowText(g, 0, new StringBuffer().append(strings[83 + second]).toString(), 6 + (6 + measureText(0, "5-5") + 6),
                            rowY + (getFontHeight(0) * 3 >> 1) + 1, 20);
                }
            }
            if (highlight) {
                int selectedY = 26 + cloudX * (getFontHeight(0) * 3) + (particleX >> 8);
                g.setColor(-1);
                g.drawRect(5, selectedY - 1, 167, getFontHeight(0) * 3 + 2);
            }
            // The frames are drawn in a second pass so that they sit on top of the highlight
            // rectangle.
            int rowY;
            for (int row = 0; row < 4 && (rowY = 26 + row * (getFontHeight(0) * 3) + (particleX >> 8)) <= 154; row++) {
                if (rowY + getFontHeight(0) * 3 >= 26) {
                    byte first = rowData[(-3 + current * 4 + row) * 2 + 1];
                    byte second = rowData[(-3 + current * 4 + row) * 2];
                    if (cloudX >= row) {
                        drawFrame(g, 58 + first, 164, rowY + (getFontHeight(0) * 3 >> 1) + 7, 40, 0);
                        drawFrame(g, 58 + second, 174, rowY + (getFontHeight(0) * 3 >> 1) - 7, 24, 0);
                    }
                }
            }
            setClipArea(g, 0, 0, 176, 176);
            drawFrame(g, 31 + currentIcon, 0, -3, 20, 0);
            frameCount = 0;
            g.setColor(-1);
            drawShadowText(g, 513, strings[73 + current], 41, 5, 20);
            drawDialogArrows(canScrollDown, canScrollUp);
            drawSoftKeys(55, canAct ? -1 : 56);
            return;
        }
        int elapsed = currentTime - cloudY;
        if (bulletDx != bulletDy) {
            // While a slide is running, the panel colours blend from the previous entry to the
            // current one over 500 ticks.
            color0 = blendColor(enemyAnim[previous * 4], enemyAnim[current * 4], elapsed, 500);
            color1 = blendColor(enemyAnim[previous * 4 + 1], enemyAnim[current * 4 + 1], elapsed, 500);
            color2 = blendColor(enemyAnim[previous * 4 + 2], enemyAnim[current * 4 + 2], elapsed, 500);
            color3 = blendColor(enemyAnim[previous * 4 + 3], enemyAnim[current * 4 + 3], elapsed, 500);
        }
        drawPanel(5, 1 + (getFontHeight(513) << 1) + 6 + 3, 165, getFontHeight(0) * 2, color0, color1, color2, color3, 16777215, true, false);
        String name;
        // Entry 0 and entry 5 without its flag use fixed names. Every other entry gets a numbered
        // name.
        if (current == 0) {
            name = strings[73];
        } else if (current == 5 && !isFlagSet(current)) {
            name = strings[80];
        } else {
            String number = new StringBuffer().append(current).toString();
            name = new StringBuffer().append(replacePlaceholder(strings[28], number, 1)).append(' ').append(strings[73 + current]).toString();
        }
        drawShadowText(g, 0, name, 88, 1 + (getFontHeight(513) << 1) + 6 + 3 + (getFontHeight(0) * 2 >> 1) - (getFontHeight(0) >> 1), 17);
        frameCount = 0;
        g.setColor(16777215);
        drawShadowText(g, 513, strings[25], 88, 1, 17);
        int iconY = 1 + (getFontHeight(513) << 1);
        if (bulletDx != bulletDy) {
            // slide the old icon out and the new one in
            int shift = bulletDx - bulletDy;
            int slideX = 88 - shift * 45 * elapsed / 500;
            setClipArea(g, 66, 0, 45, 176);
            drawFrame(g, 31 + currentIcon, slideX + 45 * shift, iconY, 3, 0);
            drawFrame(g, 31 + previousIcon, slideX, iconY, 3, 0);
            setClipArea(g, 0, 0, 176, 176);
        } else {
            drawFrame(g, 31 + currentIcon, 88, iconY, 3, 0);
        }
        if (highlight) {
            int bottom = iconY + 4;
            int top = iconY - 4;
            int middle = iconY;
            // black shadow first, then the white arrow
            for (int shadow = 1; shadow >= 0; shadow--) {
                g.setColor(shadow == 1 ? 0 : 16777215);
                // The shadow pass is offset 1 px left and down. The right arrow spans x 114 to 122
                // and the left arrow x 62 to 54.
                drawTriangle(g, 114 - shadow, bottom + shadow, 114 - shadow, top + shadow, 122 - shadow, middle + shadow);
                drawTriangle(g, 62 - shadow, bottom + shadow, 62 - shadow, top + shadow, 54 - shadow, middle + shadow);
            }
        }
        if (current != 0) {
            String prefix = strings[26];
            String text = new StringBuffer().append(prefix).append(' ').append(laneY[current]).toString();
            drawShadowText(g, 0, text, 88, 132, 33);
            if (!isFlagSet(current)) {
                drawShadowText(g, 0, strings[27], 88, 132 - getFontHeight(0), 33);
            }
        }
        // Soft key 55 is offered only for an entry whose flag is set.
        drawSoftKeys(isFlagSet(current) ? 55 : -1, 56);
    }
}
