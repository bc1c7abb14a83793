import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared. Drawing code uses the literal 176 rather than screenWidth, so
 * changing one does not change the other.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * PNG chunk type names.
     */
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static boolean paused = false;
    public static boolean running = false;
    public static boolean quitRequested;
    public static boolean initialized;
    public static boolean drawPending;
    public static boolean effectDone;
    public static DataInputStream dataReader;
    public static byte[] buffer = new byte[4096];
    public static byte[] chunkBuffer = new byte[13563];
    public static Image[] images = new Image[126];
    public static byte[] backBuffer2 = new byte[13563];
    public static int screenWidth = 176;
    public static int frameCount;
    public static int currentTime;
    public static int frameCounter;
    public static MainCanvas instance;
    public static int[] indexTable;
    public static int cycle;
    public static boolean canAct;
    public static boolean gameOver2;
    public static byte currentMode;
    public static int currentScreen;
    public static int counter;
    public static SoundSlot[] sprites = new SoundSlot[5];
    public static int cursor;
    public static int[] animY;
    public static int[] sinTable;
    public static short[] frameIndexTable;
    public static String[] strings = new String[158];
    public static Font font = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font compactFont = Font.getFont(0, 0, 8);
    public static int resultCode;
    public static byte[] levelData;
    public static int ballSpeed;
    public static int[] gaugeLeft = new int[5];
    public static int difficulty;
    public static int[] gradient;
    public static int[] gridSlots;
    public static byte[] lookupA;
    public static byte[] lookupB;
    public static short[] lookupShort;
    public static int effectSlot;
    public static int effectTone;
    public static int[] layerA;
    public static int[] layerC;
    public static int offsetX;
    public static int offsetY;
    public static byte[] saveData;
    public static byte[] rowData;
    public static int cameraX;
    public static int cameraY;
    public static int curX;
    public static int bossPhase;
    public static int particleX;
    public static Graphics bufferGraphics = null;
    public static Graphics graphics;
    public static int cameraLimit;
    public static int[] hitY;
    public static int damping;
    public static int exitY;
    public static int bulletCount;
    public static int lastRecordIndex;
    public static int bulletDx;
    public static int cloudX;
    public static boolean gameOver;
    public static int animFrame2;
    public static int score;
    public static int[] fadeTable;

    public static final void fillGradientRect(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (x < 176 && x + width >= 0 && y < 176 && y + height >= 0 && width >= 0 && height >= 0) {
            int step = (height << 8) / steps;
            int bandHeight = (step >> 8) + 1;
            int red = fromColor >> 16 & 255;
            int green = fromColor >> 8 & 255;
            int blue = fromColor & 255;
            int redStep = ((toColor >> 16 & 255) - red << 8) / steps;
            int greenStep = ((toColor >> 8 & 255) - green << 8) / steps;
            int blueStep = ((toColor & 255) - blue << 8) / steps;
            int redAcc = red << 8;
            int greenAcc = green << 8;
            int blueAcc = blue << 8;

            // Rows are 8.8 fixed point, and the bound is (y + height) << 8. Each band is drawn one
            // pixel taller than the step so fractional steps leave no gaps. steps must not be 0.
            for (int row = y << 8; row < y + height << 8; row += step) {
                // The accumulators hold each channel shifted left by 8, so red needs a further
                // shift of 8 to reach bits 16..23. Example: red 200 gives 51200, then 200 << 16.
                g.setColor(redAcc << 8 & 16711680 | greenAcc & '\uff00' | blueAcc >> 8 & 255);
                g.fillRect(x, row >> 8, width, bandHeight);
                redAcc += redStep;
                greenAcc += greenStep;
                blueAcc += blueStep;
            }
        }
    }

    // Builds a 16.16 fixed-point cosine table by recurrence and derives the sine table from it.
    public static final void initSinTables() {
        if (sinTable == null) {
            sinTable = new int[360];
            animY = new int[360];
            // The cosine table (held in animY) is built at 2^30 scale so rounding error stays
            // small over 88 recurrence steps; shifting right by 14 brings 1 << 30 down to 65536,
            // the 16.16 value of 1.0.
            long previous = 1073741824L;
            long current = 1073578287L;
            animY[0] = (int) (previous >> 14);
            animY[1] = (int) (current >> 14);

            for (int angle = 2; angle < 90; ++angle) {
                long next = ((current * 2147156574L) >> 30) - previous;
                animY[angle] = (int) (next >> 14);
                previous = current;
                current = next;
            }

            // Only 0..89 come from the recurrence; 90 and 180 are set exactly, and the rest is
            // mirrored from the first quadrant so the table stays symmetric.
            animY[90] = 0;

            int angle;
            for (angle = 89; angle > 0; --angle) {
                animY[angle + 90] = -animY[90 - angle];
            }

            animY[180] = -65536;

            for (angle = 179; angle > 0; --angle) {
                animY[angle + 180] = animY[180 - angle];
            }

            // sinTable[a] reads cosine 270 degrees later, so sinTable[90] = animY[0] = 65536 and
            // sinTable[0] = animY[270] = 0.
            for (angle = 359; angle >= 0; --angle) {
                sinTable[angle] = animY[(angle + 270) % 360];
            }
        }

    }

    public static final int hash(int seed) {
        seed ^= seed << 13;
        // Arithmetic wraps on overflow, and the mask keeps the result non-negative.
        return (seed * (seed * seed * 15731 + 789221) + 1376312589) & Integer.MAX_VALUE;
    }

    public static final void waitFrame(int ignoredX, int ignoredY) {
        // A time that goes backwards resets the mark so frames keep advancing.
        if (animFrame2 > currentTime) {
            animFrame2 = 0;
        }

        if (currentTime - animFrame2 > 100) {
            waitForFrame();
            animFrame2 = currentTime;
            ++cycle;
        }

    }

    public static final void drawHintScreen() {
        drawPanel(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
        if (effectDone) {
            // cycle * 10 % 6 is only 0, 2 or 4, so only frames 43, 45 and 47 appear.
            drawFrame(graphics, 43 + cycle * 10 % 6, cycle * 5 % 176, 159, 3, 0);
            String hint;
            if ((hint = strings[81]) != null) {
                frameCount = 0;
                graphics.setColor(16758091);
                drawShadowText(graphics, 513, hint, 88, 88, 33);
            }
        }

    }

    public static final int blendColor(int fromColor, int toColor, int amount) {
        int inverse = 256 - amount;
        // amount runs from 0 (fromColor) to 256 (toColor). Bits above 23 are dropped. Example:
        // blending 0x000000 toward 0x0000FF at 128 gives blue 127.
        return ((fromColor & 255) * inverse + (toColor & 255) * amount >> 8)
                + ((((fromColor >> 8 & 255) * inverse + (toColor >> 8 & 255) * amount >> 8) << 8)
                        + (((fromColor >> 16 & 255) * inverse + (toColor >> 16 & 255) * amount >> 8) << 16));
    }

    public static final void fillBlendedRect(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int steps, boolean horizontal) {
        int step;
        int position;
        if (horizontal) {
            step = (width << 8) / steps;
            position = x << 8;
        } else {
            step = (height << 8) / steps;
            position = y << 8;
        }

        for (int band = 0; band < steps; ++band) {
            // band * 256 / steps never reaches 256, so the last band stops one step short of
            // toColor.
            g.setColor(blendColor(fromColor, toColor, band * 256 / steps));
            if (horizontal) {
                // Adding 255 before the shift rounds the band size up so neighbouring bands
                // overlap rather than leave gaps.
                g.fillRect(position >> 8, y, step + 255 >> 8, height);
            } else {
                g.fillRect(x, position >> 8, width, step + 255 >> 8);
            }

            position += step;
        }

    }

    public static final void startGame() {
        removeItem(0, 3);
        insertItem(0, 20, 4);
        updateSoundFlag();
        updateSlots();
        initialized = true;
    }

    public static final void advanceState(int action) {
        if (action == 1) {
            pushMenu(7);
            saveData[21] = 0;
            updateSoundFlag();
            cloudX = 0;
        }

        if (action == 0) {
            bulletDx = saveData[20];
            cloudX = saveData[21];
            // Writes saveData[22] and [23] through an offset-127 packing into the two-byte pair
            // for slot saveData[20]; slot 1 uses indices 3 and 4.
            saveData[(bulletDx - 1) * 2 + 3] = (byte) (((saveData[22] + 127 << 8 | saveData[23] + 127) >> 8) - 127);
            saveData[(bulletDx - 1) * 2 + 3 + 1] = (byte) ((saveData[22] + 127 << 8 | saveData[23] + 127) - 127 & 255);
            particleX = 0;
            pushMenu(8);
            counter = 3;
        }

        if (action == 12) {
            quitRequested = true;
            resetScene();
            updateSoundFlag();
            updateSlots();
        }

        // Runs for every action, including ones not handled above.
        resetKeyEvents();
    }

    public static final void updateSoundFlag() {
        if (saveData[21] != 0) {
            frameIndexTable[335] = 0;
            setScriptEntry(1, 3, 1);
        } else {
            frameIndexTable[335] = 2;
            setScriptEntry(1, 3, 0);
        }

    }

    public static final void updateSlots() {
        if (!isFlagSet(1)) {
            frameIndexTable[415] = 1;
        } else {
            frameIndexTable[415] = 0;
            int slot = 0;
            // Starts at saveData[21] - 4 and adds 4 per set flag 1..6, plus 1 when saveData[21] is
            // 0. Example: saveData[21] 0 with flags 1 and 2 set gives 5.
            int unlocked = -4 + saveData[21];

            int index;
            for (index = 1; index < 7; ++index) {
                if (isFlagSet(index)) {
                    unlocked += 4;
                }
            }

            if (saveData[21] == 0) {
                ++unlocked;
            }

            if (unlocked > rowData.length) {
                unlocked = rowData.length;
            }

            for (index = 0; index < unlocked; ++index) {
                frameIndexTable[333 + ((21 + rowData[(1 + index) * 2]) * 4 + 2)] = 0;
                frameIndexTable[333 + ((21 + rowData[(1 + index) * 2 + 1]) * 4 + 2)] = 0;
            }
        }

    }

    public static final String buildStatusText(int index) {
        String[] values = new String[7];
        int total = 0;

        // loadScores refills fadeTable for each level. Its first entry is taken per level, and the
        // total is put in the seventh placeholder.
        for (int level = 1; level < 7; ++level) {
            loadScores(level);
            values[level - 1] = ((new StringBuffer()).append(fadeTable[0])).toString();
            total += fadeTable[0];
        }

        values[6] = ((new StringBuffer()).append(total)).toString();
        return replacePlaceholders(strings[72], values);
    }

    public static final String getLabel(int id) {
        if (id == 1) {
            return strings[71];
        } else {
            return null;
        }
    }

    public static final void drawSlotPanel() {
        drawDialog(!canAct);
        int rating;
        // Only ratings 0..9 draw frames 58..67; other values fall through to the hint.
        if ((rating = gaugeLeft[ballSpeed] - 10) >= 0 && rating < 10) {
            drawFrame(graphics, 58 + rating, 154, 34, 40, 0);
            drawRating(22, 25, rating);
        } else {
            boolean showHint = false;
            if (!canAct && initialized) {
                showHint = true;
            }

            if (showHint) {
                drawFrame(graphics, 13, 88, 2, 17, 0);
            }
        }

    }

    public static final void resetGame() {
        resultCode = -1;
        initSinTables();
        playSoundGroup(0);
        loadStrings(0);
        loadSprite(1);
        loadSprite(13);
        playSound(4, 128, 1);
        // resultCode is -1 while loading and is then set to the current time, so drawScene counts
        // elapsed time from the end of loading.
        resultCode = currentTime;
    }

    public static final void drawScene() {
        int topColor = 7935189;
        int bottomColor = 16758091;
        graphics.setColor(bottomColor);
        graphics.fillRect(0, 0, 176, 176);
        int elapsed = currentTime - resultCode;
        // At 176 pixels per 8192 time units the rise reaches its cap of 88 near elapsed 4096. The
        // horizon only starts dropping once the uncapped value passes 104.
        int rise = elapsed * 176 >> 13;
        int horizon = 110;
        int shift = 0;
        // Starts at elapsed 9600, where (elapsed >> 5) - 300 is 0, so the shift begins without a
        // jump.
        if (elapsed >> 6 >= 150) {
            shift = -((elapsed >> 5) - 300);
        }

        if (rise > 88) {
            rise = 88;
            if (elapsed * 176 >> 13 > 104) {
                horizon = 110 + (elapsed * 176 >> 13) - 104;
                if (horizon > 176) {
                    horizon = 176;
                }
            }
        }

        int offset = shift * 176 >> 7;
        int scroll = offset + horizon - 176 + 44;
        if (scroll < 0) {
            int groundY = 264 + (scroll >> 1);
            if (groundY < 176) {
                groundY = 176;
            }

            int layerX = -88 - (scroll >> 1);
            if (layerX > 0) {
                layerX = 0;
            }

            int gridX = 264 + (scroll >> 1);
            if (gridX < 176) {
                gridX = 176;
            }

            int logoY = 88 + (scroll + 352 << 1);
            int panelX = -1;
            int panelY = -1;
            if (logoY + 45 < 0 && scroll < -352) {
                panelX = -logoY - 45 >> 1;
                panelY = -logoY - 45;
            }

            // panelX and panelY stay -1 until the logo has left the top edge. They then grow to 11
            // and 34, and together with the minimums below they settle on the drawDialog rectangle
            // (11, 34, 154, 120), ending at 165 and 154.
            if (panelX > 11) {
                panelX = 11;
            }

            // Runs on every frame while the panel is fully open, not only once.
            if (panelY > 34) {
                panelY = 34;
                instance.keyPressed(frameIndexTable[4] - 50);
            }

            int panelWidth = 176 - (panelX << 1);
            int panelHeight = 176 - (panelY << 1);
            if (panelX + panelWidth < 165) {
                panelWidth = 165 - panelX;
            }

            if (panelY + panelHeight < 154) {
                panelHeight = 154 - panelY;
            }

            drawPanelLayers(panelX, panelY, panelWidth, panelHeight, 45527, 16758091, 31931, 16745238, 31931, true, false, layerX, 0, gridX, groundY);
            if (panelY != -1) {
                drawFrame(graphics, 13, 88, 2 - (34 - panelY), 17, 0);
            }

            if (scroll < -88) {
                int logoTop = 221 + (scroll + 88);
                if (logoTop < 88) {
                    logoTop = 88;
                }

                if (scroll < -352) {
                    logoTop = 88 + (scroll + 352 << 1);
                }

                drawFrame(graphics, 77, 88, logoTop, 3, 0);
            }
        }

        fillBlendedRect(graphics, 0, offset, 176, horizon, topColor, bottomColor, 20, false);
        drawFrame(graphics, 76, 88, 176 - rise + offset, 3, 0);
        if (horizon < 176) {
            fillBlendedRect(graphics, 0, horizon + offset, 176, 176 - horizon, bottomColor, topColor, 12, false);

            // Mirrored reflection drawn line by line with a sine wobble.
            for (int line = 0; line < 100; ++line) {
                int waterTop = offset + horizon;
                // The wave term is large near the waterline and shrinks further down. The sine
                // adds up to plus or minus 4 rows, and rows outside the 100-row source are
                // skipped.
                int wave = (100 - line << 8) / (line + 1);
                int sourceRow = 100 - line - (176 - rise + offset - waterTop) - 50 + ((sinTable[(line + wave + (currentTime >> 2)) % 360] * 4) >> 16);
                if (sourceRow >= 0 && sourceRow < 100) {
                    drawSpriteClipped(graphics, 76, 88, waterTop + line, 17, 73, 1, 0, sourceRow);
                }
            }
        }

        // Leaves a full-screen clip for whatever is drawn next.
        setClipRect(graphics, 0, 0, 176, 176);
    }

    public static final void drawPolygons(Graphics g, int[] shapes, int color, int x, int y, int swayX, int swayY, int scale, boolean alternate) {
        if (shapes != null) {
            g.setColor(color);

            // Six ints per triangle: start, control and end points. Any trailing ints past a
            // multiple of six are ignored.
            for (int shape = 0; shape < shapes.length / 6; ++shape) {
                int endX = shapes[shape * 6 + 4];
                int endY = shapes[shape * 6 + 5];
                int startX = shapes[shape * 6];
                int startY = shapes[shape * 6 + 1];
                int midX = startX + endX >> 1;
                int midY = startY + endY >> 1;
                int bendX = shapes[shape * 6 + 2] - midX;
                int bendY = shapes[shape * 6 + 3] - midY;
                int shapeSwayX = swayX;
                int shapeSwayY = swayY;
                // In alternate mode the first shape stays still, even-numbered shapes swap sway
                // axes, and all sway is halved.
                if (alternate) {
                    if (shape == 0) {
                        shapeSwayY = 0;
                        shapeSwayX = 0;
                    } else if ((shape & 1) == 0) {
                        int swap = shapeSwayX;
                        shapeSwayX = shapeSwayY;
                        shapeSwayY = swap;
                    }

                    shapeSwayX >>= 1;
                    shapeSwayY >>= 1;
                }

                int x1 = x + (startX * scale >> 7);
                int y1 = y + (startY * scale >> 7);
                // The middle vertex is the control point pushed along its bend by the sway. At
                // scale 128 and a full sway of 256, it moves by a quarter of the bend.
                int x2 = x + (((bendX + midX) * scale >> 7) + ((bendX * shapeSwayX * scale) >> 17));
                int y2 = y + (((bendY + midY) * scale >> 7) + ((bendY * shapeSwayY * scale) >> 17));
                int x3 = x + (endX * scale >> 7);
                int y3 = y + (endY * scale >> 7);
                fillTriangle(g, x1, y1, x2, y2, x3, y3);
            }

        }
    }

    public static final void drawLayers(Graphics g, int color, int layerX, int layerY, int gridX, int groundY) {
        int swayX = offsetX;
        int swayY = offsetY;
        drawPolygons(g, layerA, color, layerX, layerY, swayX, swayY, 176, false);
        drawPolygons(g, gridSlots, color, gridX, layerY + 88, swayX, swayY, 176, false);
        drawPolygons(g, layerC, color, 5, groundY - 176 + 143, swayX, swayY, 176, true);
    }

    public static final void drawDialog(boolean dimmed) {
        drawPanel(11, 34, 154, 120, 45527, 16758091, 31931, 16745238, 31931, true, dimmed);
    }

    public static final void drawPanel(int x, int y, int width, int height, int backColor, int panelColor, int outerLayerColor, int innerLayerColor, int borderColor, boolean withLayers,
            boolean dimmed) {
        drawPanelLayers(x, y, width, height, backColor, panelColor, outerLayerColor, innerLayerColor, borderColor, withLayers, dimmed, 0, 0, 176, 176);
    }

    public static final void drawPanelLayers(int x, int y, int width, int height, int backColor, int panelColor, int outerLayerColor, int innerLayerColor, int borderColor, boolean withLayers,
            boolean dimmed, int layerX, int layerY, int gridX, int groundY) {
        if (sinTable == null) {
            initSinTables();
        }

        // Different rates (19 and 23) keep the two sway axes out of step. Each stays within plus
        // or minus 256 because the 16.16 sine is shifted right by 8.
        offsetX = sinTable[(currentTime * 19 >> 8) % 360] >> 8;
        offsetY = sinTable[(currentTime * 23 >> 8) % 360] >> 8;
        setClipRect(graphics, 0, 0, 176, 176);
        graphics.setColor(backColor);
        // Only 143 rows are filled here; the 33-row ground strip below covers the rest of the 176.
        graphics.fillRect(0, 0, 176, 143);
        if (withLayers) {
            drawLayers(graphics, outerLayerColor, layerX, layerY, gridX, groundY);
        }

        // The same shapes are drawn again, clipped to the panel, in the inner color, so the panel
        // shows them in a second color.
        setClipRect(graphics, x, y, width, height);
        graphics.setColor(panelColor);
        graphics.fillRect(x, y, width, height);
        if (withLayers) {
            drawLayers(graphics, innerLayerColor, layerX, layerY, gridX, groundY);
        }

        setClipRect(graphics, 0, 0, 176, 176);
        graphics.setColor(outerLayerColor);
        graphics.fillRect(0, 143 + (groundY - 176), 176, 33);
        setClipRect(graphics, x, y, width, height);
        graphics.setColor(innerLayerColor);
        graphics.fillRect(0, 143 + (groundY - 176), 176, 33);
        graphics.setColor(borderColor);
        setClipRect(graphics, 0, 0, 176, 176);
        // Drawn after the clip is reset because drawRect reaches x + width and y + height, which
        // lies outside the panel clip.
        graphics.drawRect(x, y, width, height);
    }

    public static final void loadLookupTables() {
        try {
            loadStream("b0", 0L);
            lookupA = new byte[256];

            int index;
            for (index = 0; index < 256; ++index) {
                lookupA[index] = dataReader.readByte();
            }

            lookupB = new byte[256];

            for (index = 0; index < 256; ++index) {
                lookupB[index] = dataReader.readByte();
            }

            lookupShort = new short[256];

            for (index = 0; index < 256; ++index) {
                lookupShort[index] = dataReader.readShort();
            }

            // Any exception ends loading silently. Arrays allocated before it keep whatever was
            // read.
            closeStream();
        } catch (Exception e) {
        }

    }

    public static final void clearLookupTables() {
        lookupShort = null;
        lookupA = null;
        lookupB = null;
    }

    public static final int getLookupShort(int index) {
        return lookupShort[index & 255];
    }

    public static final int getShiftedLookup(int index) {
        return lookupShort[index + 64 & 255];
    }

    public static final int combineLuminance(int x, int y, int z) {
        return sqrtApprox(multiplyHigh(x, x) + multiplyHigh(y, y) + multiplyHigh(z, z));
    }

    public static final int multiplyHigh(int a, int b) {
        // Drops 8 fraction bits from each operand before multiplying, so the result is 16.16 with
        // about 1/256 precision. It overflows once the product passes 2^31, which is near 181.0
        // squared.
        return (a >> 8) * (b >> 8);
    }

    public static final int divideFixed(int numerator, int denominator) {
        // Shifting left by 14 overflows once numerator reaches 131072 (2.0 in 16.16); the final
        // shift by 2 restores 16.16 scale. Example: 65536 / 65536 gives 16384, then 65536. A zero
        // denominator throws.
        numerator = (numerator << 14) / denominator;
        numerator <<= 2;
        return numerator;
    }

    // Square root in 16.16 fixed point by eight Newton iterations.
    public static final int sqrtApprox(int value) {
        // The start guess is (value + 1.0) / 2. Through divideFixed, value must stay below 2.0. An
        // input of 65536 stays at 65536 every round. Zero only halves the guess each round and
        // never reaches 0, so no division by zero happens.
        int guess = value + 65536 >> 1;

        for (int iteration = 0; iteration < 8; ++iteration) {
            guess = guess + divideFixed(value, guess) >> 1;
        }

        return guess;
    }

    public static final void scrollTo(int targetX, int targetY) {
        smoothScroll(targetX, targetY, 3);
    }

    public static final void smoothScroll(int targetX, int targetY, int speed) {
        if (targetX > cameraLimit) {
            targetX = cameraLimit;
        }

        if (targetX < -cameraLimit) {
            targetX = -cameraLimit;
        }

        targetY += 0;
        if (targetY < 16) {
            targetY = 16;
        }

        // bossPhase holds Y with 8 fraction bits; 4096 is the same floor of 16 applied to targetY.
        if (bossPhase < 4096) {
            bossPhase = 4096;
        }

        targetY += 0;
        damping = 140;
        int targetFixedY = targetY << 8;
        int signX = 1;
        int signY = 1;
        int dx = targetX - curX;
        int dy = targetFixedY - bossPhase;
        if (dx < 0) {
            dx = -dx;
            signX = -1;
        }

        if (dy < 0) {
            dy = -dy;
            signY = -1;
        }

        // Each call moves only effectTone/256 of the remaining distance. With effectTone 64 it
        // covers a quarter of the gap, with 0 it never moves, and at 256 or more it snaps to the
        // target.
        int maxDx = dx * effectTone >> 8;
        int maxDy = dy * effectTone >> 8;
        if (dx > maxDx) {
            dx = maxDx;
        }

        if (dy > maxDy) {
            dy = maxDy;
        }

        curX += dx * signX;
        bossPhase += dy * signY;
        cameraX = curX;
        cameraY = bossPhase >> 8;
    }

    public static final void scrollToSlot(int index) {
        scrollToSprite(index, 3);
    }

    public static final void scrollToSprite(int index, int speed) {
        int spriteX = sprites[index].x;
        int spriteY = sprites[index].y >> 7;
        smoothScroll(spriteX, 16 + spriteY - 171, speed);
    }

    public static final int spriteOffset(int index) {
        int depth = (exitY * hitY[index] >> 16) + 230;
        // Forced to 1 so the division below cannot be by zero.
        if (depth == 0) {
            depth = 1;
        }

        return 88 + -cameraX / depth - 176;
    }

    public static final void drawRepeatedX(int frame, int x, int y) {
        int frameWidth = getFrameWidth(frame);

        // frameWidth must be positive, or these loops never end.
        while (x < -frameWidth) {
            x += frameWidth;
        }

        while (x < 176) {
            drawFrame(graphics, frame, x, y, 20 + 16, 0);
            x += frameWidth;
        }

    }

    public static final void drawTiledColumn(int frame, int x, int y, int height, int sourceY) {
        if (y < 176) {
            int frameWidth = getFrameWidth(frame);

            // Brings x to within one frame width left of 0, so tiling starts just off the left
            // edge.
            while (x > 0) {
                x -= frameWidth;
            }

            while (x < -frameWidth) {
                x += frameWidth;
            }

            while (x < 176) {
                drawSpriteClipped(graphics, frame, x, y, 20, frameWidth, height, 0, sourceY);
                x += frameWidth;
            }
        }

    }

    public static final void drawSideButtons(int offset, int y) {
        drawFrame(graphics, 87, 176 + offset, y, 17, 0);
        drawFrame(graphics, 88, 176 + offset, y, 33, 0);
    }
}
