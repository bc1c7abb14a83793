import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
   public static byte mode;
   public static int keyState;
   public static int lastKey;
   public static final byte[] chunkIHDR = "IHDR".getBytes();
   public static final byte[] chunkPLTE = "PLTE".getBytes();
   public static byte[] buffer = new byte[4096];
   public static byte[] chunkBuffer = new byte[13563];
   public static int[] frameFlags = new int[126];
   public static int imageCount = 0;
   public static Font font = Font.getFont(0, 0, 8);
   public static int frameCount;
   public static Player[] players;
   public static String[] strings = new String[158];
   public static Image backBuffer;
   public static Graphics graphics;
   public static int activeTime;
   public static int frameDelta;
   public static boolean fireHeld;
   public static int menuIndex;
   public static boolean paused;
   public static boolean soundOn;
   public static boolean keyDown;
   public static GameMidlet midlet;
   public static Thread gameThread;
   public static GameScreen instance;
   public static byte[] saveData;
   public static int[] imageOffsets;
   public static int cameraY2;
   public static int lineCount;
   public static String[] textLines = new String[100];
   public static boolean keyUp;
   public static boolean keyFire;
   public static int[] counters = new int[10];
   public static int menuCount;
   public static int screenId;
   public static int[] sinTable;
   public static int actorIndex;
   public static int bossPhase;
   public static int cameraLimit;
   public static int[] optionValues;
   public static int trackPosition;
   public static int lastHitTime;
   public static int carOffset;
   public static int keyCount;
   public static int[] enemyY;
   public static byte[] dataBytes;
   public static byte[] levelData;
   public static int difficulty2;
   public static int levelCount;
   public static int cloudX;
   public static int fogLevel;
   public static boolean hurt;
   public static int invuln;
   public static boolean armed;
   public static boolean initialized3;
   public static int helpPage;
   public static int[] drawOrder;
   public static int activeCar;
   public static int hitCount;
   public static int losses;
   public static int stringIdBySlot;
   public static int aiMode;
   public static int accumulated;
   public static int dragStart;
   public static int bossDelay;
   public static int[] musicNotes;
   public static int[] musicTempo;
   public static int[] musicPos;
   public static int[] heightTable;
   public static byte[] frameFlags2;
   public static byte[] frameIndex;
   public static byte[] frameLookup;
   public static int richLevel;
   public static int awaySide;
   public static int[] particles;
   public static SoundSlot[] sprites = new SoundSlot[5];
   public static boolean effectOn;
   public static int[] effectParam;
   public static int effectPos;
   public static int counter;
   public static boolean drawPending;
   public static int comboCount;
   public static int gravity;
   public static int effectTone;
   public static int effectSeed;
   public static int effectFreq;
   public static int resultTime;
   public static int effectGain;
   public static int bonusCount;
   public static int effectBend;
   public static int effectWidth;
   public static int effectDelay;
   public static int effectRelease;
   public static int bonusTime;
   public static boolean effectMute;
   public static boolean effectPanL;
   public static int bonusCount2;
   public static int comboCount2;
   public static int effectBendAmt;
   public static boolean ballInPlay;
   public static int[] effectCurveA;
   public static int[] effectCurveB;
   public static int effectTick;
   public static int[] effectTable;

   public static final void setupRound() {
      stringIdBySlot = difficulty2 % levelCount;
      // saveData[20] is written before saveOptions so that the stored round matches the one being
      // set up.
      saveData[20] = (byte)stringIdBySlot;
      saveOptions();
      resetState();
      counter = 11;
      cameraLimit = 12800;
      // For example, round 2 with cloudX 0 gives richLevel 5, i.e. 4 levels per round.
      richLevel = 1 + (stringIdBySlot - 1) * 4 + cloudX;
      awaySide = richLevel;
      loadLevel();
      resetActors();
      ballInPlay = false;

      // Build initial message
      String intro = strings[95];
      String firstName = strings[83];
      String secondName = strings[83];
      if (difficulty2 % levelCount != 0) {
         firstName = strings[83 + sprites[4].playerIndex];
         secondName = strings[83 + sprites[3].playerIndex];
      }
      String[] msgArgs = {firstName, secondName};
      wrapText(0, "" + replacePlaceholders(intro, msgArgs), 127, 133);
      playSound(9, 128, 1);

      // Intro timing, counted from activeTime: the tile transition runs 0..1000, the camera sweep
      // 1000..4000, and the panel is held back until 6000. The text time starts at 5000.
      effectBend = activeTime + 3000 + 2000;
      effectGain = activeTime + 3000 + 2000;
      effectDelay = activeTime;
      effectWidth = activeTime + 1000;
      bossPhase = 101376;
      effectFreq = 0;

      if (stringIdBySlot == 0) {
         wrapText(0, strings[130], 127, 133);
      }

      if (effectOn) {
         // With effectOn, the first helpPage sprites are hidden and moved to x = 0.
         for (int index = 0; index < helpPage; index++) {
            sprites[index].visible = false;
            sprites[index].posX = 0;
         }
      }
      resetKeyEvents();
   }

   public static final boolean tick() {
      effectTone = comboCount;
      // effectSeed is a speed scale where 256 means normal speed, as the percentage shown in
      // render confirms. For example, frameDelta 40 with effectSeed 128 advances the clock by 20.
      gravity = frameDelta * effectSeed >> 8;
      comboCount += gravity;
      trackPosition += gravity;

      // For 3500 units of the scaled clock after lastHitTime, but only in round 6, the clock slows
      // and restarts. lastHitTime moves back by the full step, so t keeps advancing, while
      // comboCount advances only by the reduced step. Over t = 0..200 the speed ramps down to
      // zero. It stays frozen until 1500, then ramps back to full by 3500. For example, t = 2500
      // gives half speed.
      if (stringIdBySlot == 6 && comboCount - lastHitTime < 3500) {
         int t = comboCount - lastHitTime;
         if (t < 0) t = 0;
         trackPosition -= gravity;
         lastHitTime -= gravity;
         if (t < 200) {
            gravity = gravity * (200 - t) / 200;
         } else if (t > 1500) {
            // t - 3500 + 2000 is t - 1500, so the factor runs from 0 at t = 1500 to 1 at t = 3500.
            gravity = gravity * (t - 3500 + 2000) / 2000;
         } else {
            gravity = 0;
         }
         if (gravity < 0) gravity = 0;
         comboCount = effectTone + gravity;
      }

      if (counter >= 10) {
         if (counter == 10) {
            if (fogLevel != -1) {
               checkSceneTransition();
            } else if (sprites[0].bounceCount > 3 || sprites[0].health <= 0) {
               playSound(13, 128, 1);
               vibrate(125);

               initialized3 = false;
               effectMute = false;
               effectPanL = false;

               if (signOf(sprites[0].posX) > 0) {
                  hitCount++;
                  if (sprites[0].state == 1) {
                     showBonus(250);
                     effectMute = true;
                     bonusCount2++;
                  } else if (sprites[0].targetIndex != -1) {
                     showBonus(500);
                     effectPanL = true;
                     comboCount2++;
                  }
               }
               if (signOf(sprites[0].posX) < 0) {
                  losses++;
               }

               counter = 12;

               String msgFmt;
               if (sprites[0].state == 0) {
                  String line = !ballInPlay ? strings[96] : strings[97];
                  // The match ends as soon as either side reaches 5.
                  if (hitCount < 5 && losses < 5) {
                     line = line + ' ' + strings[98];
                  }
                  if (signOf(sprites[0].posX) < 0) {
                     msgFmt = replacePlaceholder(replacePlaceholder(line, strings[82], 1), strings[83 + sprites[3].playerIndex], 2);
                  } else {
                     msgFmt = replacePlaceholder(replacePlaceholder(line, strings[83 + sprites[3].playerIndex], 1), strings[82], 2);
                  }
               } else if (sprites[0].bounceCount == 4) {
                  msgFmt = strings[125];
               } else {
                  int roll = nextRandom() % 3;
                  String playerName = strings[82];
                  String resultMsg;
                  // roll < 2 makes this branch 2 in 3 likely when its side condition holds.
                  if (roll < 2 && (sprites[0].posX < 0 && sprites[activeCar].playerIndex < 10 || sprites[0].posX > 0 && sprites[activeCar].playerIndex >= 10)) {
                     if (sprites[0].posX < 0) {
                        playerName = strings[83 + sprites[activeCar].playerIndex];
                     }
                     resultMsg = strings[99 + nextRandom() % 13];
                  } else {
                     if (sprites[0].posX > 0) {
                        if (sprites[0].posZ < 0) {
                           playerName = strings[83 + sprites[4].playerIndex];
                        } else {
                           playerName = strings[83 + sprites[3].playerIndex];
                        }
                     }
                     resultMsg = strings[112 + nextRandom() % 7];
                  }
                  msgFmt = replacePlaceholder(resultMsg, playerName, 1);
               }

               // Add score line
               String text = msgFmt + "\n\n" + hitCount + " - " + losses;
               if (hitCount < 5 && losses < 5) {
                  if (effectMute) {
                     text = strings[122] + ' ' + text;
                  } else if (effectPanL) {
                     text = strings[119 + nextRandom() % 3] + ' ' + text;
                  }
               } else {
                  // Match over: append the final verdict
                  int won = 0;
                  if (hitCount >= 5) {
                     won = 1;
                  }
                  text = text + "\n\n" + (won != 0 ? strings[123] : strings[124]);
               }

               wrapText(0, text, 127, 133);

               resultTime = activeTime;
               effectBend = activeTime;
               effectGain = activeTime;
               effectFreq = 0;
            }
         }

         if (aiMode == 2 && armed) {
            accumulated += gravity;
            // Once the delay runs out, both the ball's health and that of sprite 1 + side are set
            // to zero, so the next tick ends the point through the health check above.
            if (comboCount - dragStart > bossDelay) {
               int side = 0;
               if (signOf(sprites[0].posX) > 0) {
                  side = 2;
               }
               setSpriteState(side, 0);
               sprites[1 + side].health = 0;
               sprites[0].health = 0;
               aiMode = 0;
               ballInPlay = true;
            }
            cameraLimit = 6400;
         }

         // Move view
         scrollView(gravity);
      } else {
         updateInput(-1);
      }

      if (drawPending) {
         return false;
      }
      keyDown = true;
      return true;
   }

   public static final void drawDigits(String text, int x, int y, int anchor) {
      int offset = 0;
      // Anchor bit 4 (LEFT) lays glyphs out left to right. Bits 0x18 (RIGHT or TOP) lay them out
      // from the last character leftwards. An anchor with none of these bits draws nothing. The
      // LEFT test runs first, so anchor 20 (TOP|LEFT) takes the first branch.
      if ((anchor & 4) != 0) {
         for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            int glyph = -1;
            if (ch == '-') {
               glyph = 10;
            } else if (ch == '+') {
               glyph = 11;
            } else if (ch == 'x') {
               glyph = 12;
            } else if (ch != ' ') {
               // Digits map to cells 0..9 of the 11 px strip in frame 86. Any other character is
               // also turned into ch - 48 without a range check. A space only adds a 3 px gap, and
               // glyphs advance 10 px, so neighbouring cells overlap by 1 px.
               glyph = ch - 48;
            }

            if (glyph != -1) {
               drawFrameRegion(graphics, 86, x + offset, y, anchor, 11, 16, glyph * 11, 0);
               offset += 10;
            } else {
               offset += 3;
            }
         }
         return;
      }
      if ((anchor & 0x18) != 0) {
         // Right-aligned: draw from the last character backwards
         for (int index = text.length() - 1; index >= 0; index--) {
            char ch = text.charAt(index);
            int glyph = -1;
            if (ch == '-') {
               glyph = 10;
            } else if (ch == '+') {
               glyph = 11;
            } else if (ch == 'x') {
               glyph = 12;
            } else if (ch != ' ') {
               glyph = ch - 48;
            }

            if (glyph != -1) {
               drawFrameRegion(graphics, 86, x + offset, y, anchor, 11, 16, glyph * 11, 0);
               offset -= 10;
            } else {
               offset -= 3;
            }
         }
         return;
      }
   }

   public static final void drawPauseIcon() {
      if (fireHeld) {
         drawFrame(graphics, 55, 0, 176, 36, 0);
      }
   }

   public static final void showBonus(int points) {
      if (points == 500) {
         effectBendAmt++;
      }

      effectRelease = points;
      bonusTime = activeTime;
   }

   public static final void drawResultPanel(int progress) {
      // During the intro the panel stays hidden for 5000 ms after effectWidth.
      if (counter == 11 && activeTime - effectWidth < 5000) {
         return;
      }
      int panelX = 0;
      int height = 16 + font.getHeight() * lineCount;
      int phase = progress + 750;
      int maxHeight = height;
      if (height > 149) {
         maxHeight = 149;
      }

      if (progress != 0) {
         // Callers pass 500 minus the elapsed time, so 500 - phase equals elapsed - 750. At
         // elapsed 750 the inner value is 28, and 28 * 500 >> 8 gives a 54 px panel. Early on the
         // result is negative, so nothing is drawn. Later it is clamped to maxHeight.
         height = ((maxHeight - 28) * (500 - phase) / 500 + 28) * 500 >> 8;
      }

      if (height > maxHeight) {
         height = maxHeight;
      }

      int top = 171 - height;
      if (height > 14 || progress == 0) {
         graphics.setColor(16777215);
         graphics.fillRect(19, top, 115, height);
         graphics.fillRect(5, top + 14, 143, height - 28);
         drawFrame(graphics, 89, 5, top, 20, 0);
         drawFrame(graphics, 89, 148, top, 24, 1);
         drawFrame(graphics, 89, 5, top + height, 36, 3);
         drawFrame(graphics, 89, 148, top + height, 40, 2);
         graphics.setColor(1415166);
         graphics.drawLine(19, top + 1, 134, top + 1);
         graphics.drawLine(6, top + 14, 6, top + height - 14);
         graphics.drawLine(19, top + height - 2, 134, top + height - 2);
         graphics.drawLine(146, top + 14, 146, top + height - 14);
         if (height == maxHeight) {
            graphics.setColor(0);
            drawLines(graphics, 0, 13, top + 8, effectFreq * cameraY2);
         }
      }

      int slide;
      // The frame slides in from up to 37 px off the right edge and settles at 0 once progress
      // reaches 0. For example, progress 250 gives 18.
      if ((slide = 37 * progress / 500) < 0) {
         slide = 0;
      }

      drawFrame(graphics, 82, 176 + slide, 176, 40, 0);

      // While activeTime < effectBend + 600 per text line, frames 83..85 are picked at random
      // every 64..191 ms. A value of 3 hides them.
      if (activeTime - effectGain > 0) {
         if (activeTime < effectBend + 600 * lineCount) {
            effectGain += 64 + (nextRandom() & 0x7f);
            bonusCount = nextRandom() & 3;
         } else {
            bonusCount = 3;
         }
      }

      if (bonusCount != 3) {
         drawFrame(graphics, 83 + bonusCount, 176 + slide, 176, 40, 0);
      }

      drawPauseIcon();
   }

   public static final void render() {
      if (counter < 10) {
         renderScreen(-1);
         return;
      }
      if (counter == 11) {
         if (activeTime - effectDelay < 1000) {
            // Expanding tile transition
            for (int row = 0; row < 22; row++) {
               for (int column = 0; column < 22; column++) {
                  int centerX = column * 22 + 11;
                  int centerY = row * 22 + 11;
                  // 22 * elapsed / 1000 is truncated before scaling, so tiles grow in whole steps.
                  // At 1000 ms the size is 22 * 300 >> 8 = 25, which is larger than the 22 px
                  // pitch, so the tiles fully cover the screen.
                  int width = 22 * (activeTime - effectDelay) / 1000 * 300 >> 8;
                  int tileHeight = 22 * (activeTime - effectDelay) / 1000 * 300 >> 8;
                  graphics.setColor(3881899);
                  graphics.fillRect(centerX - (width >> 1), centerY - (tileHeight >> 1), width, tileHeight);
               }
            }
            return;
         }

         if (activeTime - effectWidth < 3000) {
            // The camera y drops from 396 to 16 over 3000 ms.
            setCamera(0, 16 + (380 - 380 * (activeTime - effectWidth) / 3000));
         } else if (!effectOn) {
            setCamera(sinTable[(comboCount >> 4) % 360] >> 4, 16);
         } else {
            setCamera(0, 16);
         }
      } else if (aiMode == 2 && armed || sprites[0].state == 1) {
         if (signOf(sprites[0].posX) != signOf(sprites[3].posX) && activeCar != 3) {
            setCamera(10240, 16);
         } else if (activeCar == 1) {
            setCamera(10240, 16);
         } else {
            setCamera(-10240, 16);
         }
      } else if (aiMode > 0) {
         followActor(0, 1);
      } else if (stringIdBySlot == 6 && comboCount - lastHitTime < 3500) {
         setCamera(carOffset << 8, -176 + keyCount << 8);
      } else {
         followPlayer(0);
      }

      renderScene();
      if (effectOn) {
         // Scrolling banner and timed showcase pages
         int elapsed = activeTime - effectBend - 1000;
         if (counter == 11) {
            counter = 10;
         }

         graphics.setColor(3915263);
         graphics.fillRect(0, 0, 176, font.getHeight() * 2);
         // The banner wraps after moving its own width plus the screen width, at 1 px per 32 ms.
         int scroll = (elapsed + 3000 >> 5) % (176 + stringWidth(0, strings[146]));
         graphics.setColor(16777215);
         frameCount = 0;
         drawShadowText(graphics, 512, strings[146], 176 - scroll, 1, 20);
         int page;
         // The elapsed >= 0 test matters because integer division also yields page 0 for elapsed
         // between -5000 and 0. Page texts come from strings[147 + page], so with 158 strings
         // effectParam may hold at most 11 pages.
         if ((page = elapsed / 5000) < effectParam.length && elapsed >= 0) {
            int pageTime = elapsed % 5000;
            int originX = 0;
            int originY = 0;
            int kind = 1;
            int frameHeight;
            // -1 and -2 must be tested before the sign-bit case, since both also have bit 31 set.
            // Other negative values carry a frame number in the low 28 bits. Non-negative values
            // draw frame 8 plus frame 58 + value.
            if (effectParam[page] == -1) {
               kind = 3;
               frameHeight = 42;
            } else if (effectParam[page] == -2) {
               kind = 4;
               frameHeight = 73;
            } else if (effectParam[page] >> 31 != 0) {
               kind = 2;
               frameHeight = getFrameHeight(effectParam[page] & 0xfffffff);
            } else {
               frameHeight = getFrameHeight(8) + getFrameHeight(58 + effectParam[page]);
            }

            // The page rises over its first 1000 ms, holds, and sinks after 4000. For example,
            // pageTime 500 or 4500 both leave it half its height below the clip line at 154.
            int rise = -frameHeight + frameHeight * pageTime / 1000;
            if (pageTime > 4000) {
               rise = -frameHeight * (pageTime - 1000 - 3000) / 1000;
            } else if (rise > 0) {
               rise = 0;
            }

            setClipRect(graphics, 0, 0, 176, 154);
            if (kind == 1) {
               drawFrame(graphics, 8, 88, 154 - rise, 33, 0);
               int shift = -((getFrameWidth(8) >> 1) - heightTable[8]);
               drawFrame(graphics, 58 + effectParam[page], 88 - shift - (getFrameWidth(8) >> 1) + musicTempo[16] - 1 - 3 - 13, 154 - rise - musicTempo[17], 36, 0);
            } else if (kind == 2) {
               drawFrame(graphics, effectParam[page] & 0xfffffff, 88, 154 - rise, 33, 0);
            } else if (kind == 3) {
               drawSideButtons(spriteOffset(2), 154 - rise - 17);
            } else if (kind == 4) {
               drawFrame(graphics, 1, 82, 154 - rise, 33, 0);
               drawFrame(graphics, 65, 62, 124 - rise, 33, 0);
               drawFrame(graphics, 4, 88, 154 - rise, 33, 0);
               drawFrame(graphics, 65, 102, 118 - rise, 33, 0);
            }

            setClipRect(graphics, 0, 0, 176, 176);
            if (rise < 0) {
               vibrate(100);
               for (int index = 0; index < 16; index++) {
                  int dust = nextRandom() % 3;
                  drawFrame(graphics, 79 + dust, 56 + index * 4, 151 + nextRandom() % 6, 3, 0);
               }
            }

            graphics.setColor(16777215);
            frameCount = 0;
            drawShadowText(graphics, 512, strings[147 + page], 88, 1 + font.getHeight(), 17);
            return;
         }
         if (elapsed >= 0) {
            drawPauseIcon();
         }
         return;
      }

      updateSpriteBounds();
      sortSpritesByY();
      if (sprites[0].visible) {
         projectPoint(sprites[0].posX, 0, sprites[0].posZ, effectTable, 0);
         drawFrame(graphics, 49, effectTable[0], effectTable[1] + 2, 3, 0);
      }
      if (fogLevel != -1 && fireHeld && fogLevel < 4) {
         projectPoint(-15360, 0, 6400, effectCurveB, 0);
         projectPoint(-5120, 0, 6400, effectCurveB, 2);
         projectPoint(-15360, 0, -6400, effectCurveB, 4);
         projectPoint(-5120, 0, -6400, effectCurveB, 6);
         if ((effectPos & 1) != 0) {
            drawButton(strings[126], effectCurveB[0], effectCurveB[1]);
         }

         if ((effectPos & 2) != 0) {
            drawButton(strings[127], effectCurveB[2], effectCurveB[3]);
         }

         if ((effectPos & 4) != 0) {
            drawButton(strings[128], effectCurveB[4], effectCurveB[5]);
         }

         if ((effectPos & 8) != 0) {
            drawButton(strings[129], effectCurveB[6], effectCurveB[7]);
         }
      }

      for (int index = 0; index < helpPage; index++) {
         drawActor(drawOrder[index]);
      }

      drawDial();
      drawFrame(graphics, 103, enemyY[dataBytes.length - 10], enemyY[dataBytes.length - 9] + 4, 33, 0);

      int elapsed;
      if (aiMode == 2 && armed && (elapsed = comboCount - dragStart) > 0 && elapsed < bossDelay) {
         // Countdown bar
         graphics.setColor(0);
         graphics.fillRect(10, 10, 156, 11);
         // The red part shrinks as time passes. At half of bossDelay, 78 of the 156 px remain.
         int used = elapsed * 156 / bossDelay;
         graphics.setColor(-65536);
         graphics.fillRect(10, 10, 156 - used, 11);
         graphics.setColor(-1);
         graphics.drawRect(10, 10, 156, 11);
      }

      if (activeTime - bonusTime < 3000) {
         drawDigits("+" + effectRelease, 2, 2, 20);
      }

      // The score is hidden for 3000 ms after a point unless fireHeld is set. It is never shown
      // when difficulty2 is 0.
      if ((activeTime - resultTime < 0 || activeTime - resultTime > 3000 || fireHeld) && difficulty2 != 0) {
         drawDigits(hitCount + " - " + losses, 174, 2, 24);
      }

      if (counter == 11) {
         drawResultPanel(500 - (activeTime - effectWidth - 3000 - 2000));
         drawPauseIcon();
      } else if (counter == 12) {
         drawResultPanel(500 - (activeTime - resultTime));
      } else if (hurt) {
         drawResultPanel(500 - (activeTime - invuln));
      }

      if (activeTime - effectTick < 5000) {
         // An effectSeed of 256 shows as 100%.
         int percent = 100 * effectSeed / 256;
         drawShadowText(graphics, 16, "" + percent + '%', 1, 175, 36);
      }
   }

   public static final void drawButton(String label, int x, int y) {
      int halfWidth = stringWidth(0, label);
      // This is the font height rounded up by halves, e.g. 15 gives 8. The box is twice the
      // label's width.
      int halfHeight = getFontHeight(0) - (getFontHeight(0) >> 1);
      graphics.setColor(15345664);
      graphics.fillRect(x - halfWidth, y - halfHeight, halfWidth << 1, halfHeight << 1);
      graphics.setColor(16777215);
      graphics.drawRect(x - halfWidth, y - halfHeight, halfWidth << 1, halfHeight << 1);
      drawShadowText(graphics, 0, label, x, y + (getFontHeight(0) >> 1), 33);
   }

   public static final void drawActor(int actor) {
      if (!sprites[actor].visible) {
         return;
      }
      if (sprites[actor].type == 2) {
         // Each animation has 4 bytes in frameIndex, and the third byte is its start. animFrame is
         // 8.8 fixed point, so >> 8 gives the whole frame step.
         int frame = frameLookup[frameIndex[(sprites[actor].animation << 2) + 2] + (sprites[actor].animFrame >> 8)] - 1;
         byte layer = frameFlags2[frame];

         // Shadow
         projectPoint(sprites[actor].posX, 0, sprites[actor].posZ, effectTable, 0);
         drawFrame(graphics, 78, effectTable[0], effectTable[1], 17, 0);
         // Actors at negative posX use the frames 14 further on, with musicPos and musicNotes
         // offsets. Others use heightTable and musicTempo.
         if (signOf(sprites[actor].posX) < 0) {
            int shift = -((getFrameWidth(14 + frame) >> 1) - musicPos[frame]);
            for (int pass = 0; pass < 2; pass++) {
               // frameFlags2 decides whether the body frame is drawn before or after the frame 58
               // + playerIndex overlay. Each pass draws exactly one of the two.
               if (pass - layer == 0) {
                  drawFrame(graphics, 14 + frame, sprites[actor].screenX + shift, sprites[actor].screenY, 33, 0);
               }

               if (pass - layer != 0) {
                  drawFrame(graphics, 58 + sprites[actor].playerIndex, sprites[actor].screenX + shift - (getFrameWidth(14 + frame) >> 1) + musicNotes[frame << 1] + 1,
                        sprites[actor].screenY - musicNotes[(frame << 1) + 1], 33, 0);
               }
            }
         } else {
            int shift = -((getFrameWidth(frame) >> 1) - heightTable[frame]);
            for (int pass = 0; pass < 2; pass++) {
               if (pass - layer == 0) {
                  drawFrame(graphics, frame, sprites[actor].screenX - shift, sprites[actor].screenY, 33, 0);
               }

               if (pass - layer != 0) {
                  drawFrame(graphics, 58 + sprites[actor].playerIndex, sprites[actor].screenX - shift - (getFrameWidth(frame) >> 1) + musicTempo[frame << 1] - 1 - 3 - 13,
                        sprites[actor].screenY - musicTempo[(frame << 1) + 1], 36, 0);
               }
            }
         }
      } else if (sprites[actor].type == 1) {
         if (sprites[0].targetIndex != -1) {
            // Trail of predicted positions
            for (int step = 0; step < 12; step++) {
               // There are 12 samples spaced 500 / 12 = 41 time units back. step * 5 / 12 picks
               // frames 50..54, with the newest sample the largest.
               int delay = step * 500 / 12;
               int[] point;
               if ((point = aimSprite(actor, comboCount - delay, sprites[actor].targetIndex, true)) != null) {
                  projectPoint(point[0], point[1], point[2], effectCurveA, 0);
                  int size = step * 5 / 12;
                  drawFrame(graphics, 50 + size, effectCurveA[0], effectCurveA[1] - 8, 3, 0);
               }
            }
         }
         drawFrame(graphics, 43 + abs((sprites[actor].rotation >> 8) % 6), sprites[actor].screenX, sprites[actor].screenY, 33, 0);
      }

      // Particles: 10 slots of 6 ints per actor
      for (int slot = 0; slot < 60; slot += 6) {
         // Each actor owns 60 ints: 10 slots of {age, x, y, z, screenX, screenY}. A negative age
         // marks a free slot. The projection is written into the slot's last two ints.
         int base = actor * 10 * 6 + slot;
         if (particles[base] >= 0) {
            projectPoint(particles[base + 1], particles[base + 2], particles[base + 3], particles, base + 4);
            // The size shrinks with age: age 0 gives frame 81, age 325 gives 80, and age 650 gives
            // 79.
            int size = 2 - particles[base] * 2 / 650;
            drawFrame(graphics, 79 + size, particles[base + 4], particles[base + 5], 3, 0);
         }
      }
   }

   public GameScreen(GameMidlet owner) {
      // false keeps key events delivered to the key handlers. The thread is created here but not
      // started.
      super(false);
      midlet = owner;
      instance = this;
      gameThread = new Thread(this);
   }
}
