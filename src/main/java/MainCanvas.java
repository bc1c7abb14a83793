/*
 * Runs a two-against-two net ball game on a 176 by 176 MIDP GameCanvas, with all state in static
 * fields shared by one game thread and the system's event callbacks. Packed resources are streamed
 * through dataReader: tables from "i", palettes from "p", frames from "g<n>", blobs from "b<n>",
 * sounds from "s" and strings from "l". Frames are rebuilt as indexed PNG files in chunkBuffer and
 * turned into Images. run drives the loop: updateTimer, processKeys, then either the menu
 * (updateMenu and handleKey) or the match (tick and handleInput), and repaintNow draws the
 * matching screen into a back buffer through paint. Options, progress and high scores are kept in
 * record stores through readRecord and writeRecord, and loadData must run before anything that
 * indexes dataTable or offsetTable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {

   /**
    * Volume level read from the options record. loadOptions moves it here and zeroes saveData[2];
    * runCommand(9) copies it back, or 32 when it is 0.
    */
   public static byte savedVolume;
    /**
     * The single open resource stream. loadStream replaces it and closeStream closes and nulls it,
     * while readFully, skipFully and the table loaders read from it, so only one resource can be
     * read at a time.
     */
    public static DataInputStream dataReader;
    /**
     * Built on first use by updateCrc, with one entry per byte value.
     */
    public static int[] crcTable;
    /**
     * Running CRC of the chunk being written; writeChunk seeds it with -1 and writes its
     * complement.
     */
    public static int crc;
    /**
     * Next write index into chunkBuffer while a PNG is assembled; encodePng resets it to 0.
     */
    public static int pngWritePos;
    /**
     * Byte length of the last PNG built, read by decodeFrame when it creates the Image.
     */
    public static int pngLength;
    /**
     * PNG chunk type names, four bytes each, written before every chunk's data and fed into its
     * CRC.
     */
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    /**
     * One palette per index, read by loadPalettes. Entries are RGB565 shorts, and entry 0 is never
     * read from the file, so it stays 0.
     */
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Payload of the chunk about to be written. Stored deflate blocks are capped at 4087 bytes so
     * that the 5-byte block header plus the data, 4092 bytes, fits here.
     */
    public static byte[] buffer = new byte[4096];
    /**
     * Shared by decoding and encoding: a packed frame record is read into its tail, and the PNG is
     * written from index 0 towards it.
     */
    public static byte[] chunkBuffer = new byte[13563];
    /**
     * Decoded frame images, indexed by the base slot dataTable[53 + frame] plus one slot per
     * transformed copy.
     */
    public static Image[] images = new Image[126];
    /**
     * Parallel to images: the transform code of each copy, with 15 marking the end of a frame's
     * list.
     */
    public static int[] frameFlags = new int[126];
    /**
     * Untouched copy of the current frame record. Every transform reads from it, so one transform
     * never feeds the next.
     */
    public static byte[] frameCopy = new byte[13563];
    /**
     * Start of the current frame record inside chunkBuffer.
     */
    public static int bufOffset;
    /**
     * Length of the frame header in front of the pixels, set by encodePng; 5 for a record that
     * starts with width, height and palette byte.
     */
    public static int tileOffset;
    /**
     * Width and height of the current frame, read from its header by setBuffer.
     */
    public static int tileWidth;
    public static int tileRows;
    /**
     * Stored clip rectangle. setClipRect changes it, applyClip restores it, and clipTo narrows
     * drawing to its intersection with another rectangle.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 176;
    public static int clipHeight = 176;
    /**
     * Font.getFont takes face, style and size: 0, 0, 8 is system face, plain, small; 64 is the
     * proportional face, style 1 bold, size 0 medium and 16 large.
     */
    public static Font font = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font bodyFont = Font.getFont(64, 1, 16);
    public static Font compactFont = Font.getFont(0, 0, 8);
    /**
     * Colour of the one-pixel shadow drawn by drawShadowText when bit 0x200 of the font id is set.
     */
    public static int shadowColor;
    /**
     * Cache of the last setFont call: the font id, the frame it was made in and the Graphics it
     * went to.
     */
    public static int lastFontIndex = -1;
    public static int fontCacheFrame = -1;
    public static Graphics fontCacheGraphics = null;
    /**
     * One type byte per sound from resource "i". Type 1 sounds become MIDI players, and the rest
     * are skipped when a bank loads.
     */
    public static byte[] soundTypes;
    /**
     * Game tables from resource "i", indexed by fixed offsets: key groups from 0, string group
     * bounds from 19, frame counts from 25, first frames from 39, image slots from 53, sound bank
     * data from 167, menu layouts from 185, menu offsets from 307 and menu items, four shorts
     * each, from 333.
     */
    public static short[] dataTable;
    /**
     * Int table from resource "i": string group stream offsets from 0, frame record lengths from
     * 5, sound stream offsets from 119 and sound sizes from 135.
     */
    public static int[] offsetTable;
    /**
     * One flag per sound bank, set once the bank has been read in full.
     */
    public static boolean[] soundLoaded;
    /**
     * Eleven player slots, indexed by dataTable[169 + sound].
     */
    public static Player[] players;
    public static PlayerListener playerListener;
    public static boolean soundInitialized = false;
    public static VolumeControl volumeControl;

    /**
     * Text from resource "l". loadStrings fills one group at a time, and a null slot means its
     * group has not been loaded.
     */
    public static String[] strings = new String[158];

    /**
     * The two soft-key commands; commandAction turns them into key presses 36 and 37.
     */
    public static Command okCommand;
    public static Command backCommand;
    /**
     * Labels now on the soft keys, so setSoftKey rebuilds a command only when its label changes.
     */
    public static String leftLabel;
    public static String rightLabel;
    public static boolean commandListenerSet = false;

    /**
     * Queue of key events waiting for processKeys: the shifted key code and whether it was a
     * press. keyEventCount is the number queued.
     */
    public static int[] keyCodes = new int[20];
    /**
     * Held state per key code, indexed by code + 50 so that codes -50 to 59 fit.
     */
    public static boolean[] keysHeld = new boolean[110];
    public static boolean[] keyEventPressed = new boolean[20];
    public static int keyEventCount = 0;

    /**
     * Set by every queued key event. run uses it to keep waiting while keys keep arriving during a
     * repaint.
     */
    public static boolean keyEventReceived;
    /**
     * Off-screen 176 by 176 image created on the first repaintNow. Every screen is drawn here and
     * then copied to the display in one drawImage.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;

    /**
     * The Graphics all drawing helpers use; paint points it at the back buffer.
     */
    public static Graphics graphics;
    /**
     * needsRedraw lets paint draw only when repaintNow asked for it. paintDone tells the game
     * thread when the copy to the screen is finished.
     */
    public static boolean needsRedraw = false;
    public static boolean paintDone;

    /**
     * frameCount counts updateTimer calls. currentTime is a smoothed clock in ms since resetTimer,
     * activeTime the part of it spent in the game, and frameDelta the last step.
     */
    public static int frameCount;
    public static int currentTime;
    public static int activeTime;
    public static int frameDelta;

    /**
     * blinkOn flips every 400 ms of currentTime and drives blinking cursors and icons.
     */
    public static boolean blinkOn;
    public static int lastBlinkTime;
    public static boolean timePaused;
    /**
     * Raw ms since startTime, the previous smoothed time, and the sample count and mean step over
     * the last four frames.
     */
    public static int elapsedTime;
    public static int previousTime;
    public static int sampleCount;
    public static int averageStep;
    public static int startTime;

    /**
     * Sliding window of the last four raw elapsed times.
     */
    public static int[] timeSamples = new int[4];
    /**
     * gameInProgress stays true while a match is paused in the menu; inGame is true only while the
     * match itself runs.
     */
    public static boolean gameInProgress;
    public static boolean inGame;
    /**
     * loadingPaint makes paint draw the loading screen. repaintPending asks run to repaint at the
     * end of the loop pass.
     */
    public static boolean loadingPaint;
    public static boolean repaintPending;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static MainCanvas instance;
    /**
     * Set once init has loaded options and strings. Until then updateLoadingScreen does nothing.
     */
    public static boolean engineInitialized = false;

   /**
    * The 35-byte options record "ropt": byte 0 sound on, 1 vibration, 2 volume, 3 to 14 two score
    * bytes for each of levels 1 to 6, 15 the bits of reached levels, 16 to 19 packed round
    * results, 20 the level index, 21 rounds won, and 22 and 23 the last score.
    */
   public static byte[] saveData ;

    /**
     * The single high-score entry of table highScoreTable: score, rank, extra value, time in
     * seconds and a flag, plus the name and a second string.
     */
    public static int[] highScores;
    public static String[] highScoreTexts;

    /**
     * Table now held in highScores, or -1 before any is loaded; saveHighScores writes nothing
     * while it is -1.
     */
    public static int highScoreTable;
    /**
     * Results of layoutText: lines that fit one page, lines produced, pages, and the largest first
     * line for line-by-line scrolling.
     */
    public static int linesPerPage;
    public static int lineCount;
    public static int pageCount;
    public static int maxScroll;

    /**
     * Per laid-out line: its anchor (or -65535 for a label with a value), its text and its
     * right-aligned value.
     */
    public static int[] lineFlags = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] lineValues = new String[100];

    /**
     * Width passed to layoutText, used again by drawTextLines for centred and right-aligned lines.
     */
    public static int textWidth;
    /**
     * leaveMenu makes updateMenu return false so run switches into the game. titleShowing and
     * dialogOpen select the title and the confirmation screens.
     */
    public static boolean leaveMenu;
    public static boolean titleShowing;
    public static boolean dialogOpen;

   /**
    * titleLoaded is set once loadTitle ran for this title visit, and menusInitialized once
    * initMenus ran.
    */
   public static boolean titleLoaded;
    public static boolean menusInitialized;
    /**
     * Item whose action waits behind the open confirmation dialog.
     */
    public static int pendingItem;

    public static String dialogText;

    /**
     * Menu stack, at most five deep: the menu at each level and the cursor to restore when
     * returning to it.
     */
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    /**
     * Item numbers of the rows of the current list menu.
     */
    public static int[] menuItems = new int[10];

    /**
     * menuDepth is -1 when the stack is empty. menuLayout is 0 for lists, 1 for text pages and 2
     * for custom screens. scrollTop is the first visible list row.
     */
    public static int menuDepth;
    public static int cursor;
    public static int menuItemCount;
    public static int menuLayout;
    public static int scrollTop;

    public static String pageText;

    /**
     * Menu to open over the main menu on the next enterMenu, and menu to reopen when a paused game
     * returns to the menu.
     */
    public static int pendingMenu;
    public static int resumeMenu;
    /**
     * First text line shown on a text page; visibleRows is how many list rows fit; dialogScroll is
     * the dialog's page.
     */
    public static int textScroll;
    public static int visibleRows;
    public static int dialogScroll;
    /**
     * 360-entry sine and cosine tables in 16.16 fixed point, built by initSinTables.
     */
    public static int[] sinTable;
    public static int[] cosTable;
    /**
     * currentTime of the last loading-screen paint; cycle counts those paints and moves the
     * loading animation.
     */
    public static int lastOverlayPaintTime;
    public static int cycle;
    public static int titleStartTime;
    /**
     * Shape lists, six ints per shape, drawn behind panels by drawLayers; layerSwayX and
     * layerSwayY bend them over time.
     */
    public static int[] layerA;
    public static int[] layerB;
    public static int[] layerC;
    public static int layerSwayX;
    public static int layerSwayY;
    /**
     * Three 256-entry tables read from the start of resource b0 by loadLookupTables.
     */
    public static short[] lookupShort;
    public static byte[] lookupA;
    public static byte[] lookupB;

    /**
     * Camera. projectPoint reads cameraX and cameraY; smoothScroll moves curX and cameraFixedY
     * (8.8) and copies them out; cameraLimit bounds x.
     */
    public static int cameraY;
    public static int cameraX;
    public static int curX;
    public static int cameraFixedY;
    public static int cameraLimit;
    public static int[] bgColors;

    /**
     * Parallax divisors used by spriteOffset, scaled by depthScale.
     */
    public static int[] depthTable;
    public static int[] hitW;
    public static int[] hitH;

    public static int jumpVel;
   public static int fallVel;
   public static int onGround;
   public static int[] items;
    public static int[] itemsA;
    public static int[] itemsB;
    public static int[] cloudData;

   /**
    * Advances with gameClock except during the level 6 slow motion, when tick takes its step back.
    * slowMotionStart starts at -10000, so no slow motion runs at first.
    */
   public static int fullSpeedClock;
   public static int slowMotionStart;
   public static int ceilHit;
   public static int slowMotionCameraX;
   public static int coinCount;
   public static int slowMotionCameraY;
   public static int damping;

    public static int exitX;
    public static int depthScale;
    /**
     * courtPoints are court points (x, height, depth) from b0; projectedPoints holds screen x and
     * y pairs; courtLines pairs the point numbers a line joins.
     */
    public static int[] courtPoints;
    public static int[] projectedPoints;
    public static byte[] courtLines;
    public static byte[] enemyDir;

    /**
     * Created on first use by nextRandom.
     */
    public static Random random;
    /**
     * Set once initMenus has run; drawSlotPanel then shows the hint frame on the main menu.
     */
    public static boolean initialized;

    /**
     * Number of lit pips, 1 to 5, for each of the ten characters.
     */
    public static byte[] skillPips;
   /**
    * Four colours per level entry, from b0. Entries 28 to 31 are the colours a lost round fades
    * to.
    */
   public static int[] panelColors;
    /**
     * Sprite group loaded for each level by startLevel.
     */
    public static byte[] levelSprites;
    public static int[] bulletX;
    /**
     * Points per tally stage of the result screen: win margin, clean win, blocks, bounce shots and
     * bonus plays.
     */
    public static int[] stagePoints;
    /**
     * levelIndex is the carousel position, taken modulo levelCount; previousLevelIndex is the
     * entry it slides from.
     */
    public static int levelIndex;
    public static int previousLevelIndex;
    public static int levelCount;
    /**
     * Rounds won in the current series, 0 to 3; also the selected row of the round list.
     */
    public static int roundsWon;
   /**
    * Start of the carousel slide or the fade; roundListScroll is the round list offset in 8.8 and
    * roundListScrollDir its direction.
    */
   public static int slideStartTime;
   public static int roundListScroll;
   public static int roundListScrollDir;

   /**
    * canScrollUp and canScrollDown drive the round list arrows; rowScrollDone stops the automatic
    * scroll once the selected row is reached.
    */
   public static boolean canScrollUp;
   public static boolean canScrollDown;
   public static boolean rowScrollDone;
   /**
    * Best score per level, filled by initCustomScreen for the carousel.
    */
   public static int[] levelBestScores;
   /**
    * Page of the series-complete text.
    */
   public static int seriesTextPage;
   public static int animFrame;
    /**
     * bounceProgress drives the bouncing ball of the lost-round screen; displayedStep counts the
     * tally steps already paid out.
     */
    public static int bounceProgress;
    public static int displayedStep;
   /**
    * Current tutorial scene, or -1 when there is none; retryScene is the scene that scene 50
    * reruns.
    */
   public static int tutorialScene;
   public static int retryScene;
   public static boolean tutorialPanelOpen;
   public static int tutorialPanelTime;
    /**
     * armed freezes play. Before the toss it waits for the fire key, and in servePhase 2 it holds
     * the ball at the contact point while the countdown runs.
     */
    public static boolean armed;
   public static boolean pointLive;
   /**
    * Spot codes for aimSprite: aimBack (1) sends a unit to the back line and aimNet (2) towards
    * the net.
    */
   public static int aimBack;
   public static int aimNet;
   /**
    * Six quadratic paths: nine ints each in pathPoints (start, control, end) and start and end
    * times in pathTimes. Units 1 to 4 use paths 0 to 3 and the ball uses 4 and 5.
    */
   public static int[] pathPoints;
   public static int[] pathTimes;
   public static int spriteCount;
   /**
    * Sprite indices sorted by depth for drawing, and the screen x and y of each sprite.
    */
   public static int[] drawOrder;
    public static int[] screenCoords;
    /**
     * Slot of the last unit to touch the ball: 0 after the serve toss and -1 at the start of a
     * point.
     */
    public static int lastHitter;
   /**
    * Points won in the current round; five wins or five losses end it.
    */
   public static int pointsWon;

   public static int pointsLost;
   public static int currentLevel;
   /**
    * servePhase 1 waits for the toss, 2 waits for the serve hit and 0 is open play.
    * serveAimCounter advances while armed and picks the serve's target quarter.
    */
   public static int servePhase;
   public static int serveAimCounter;
   /**
    * Start and length of the serve countdown.
    */
   public static int serveHoldStart;
   public static int serveHoldTime;
   /**
    * One byte per action, 1 when a new mode may replace that action at once.
    */
   public static byte[] actionInterruptible;
   /**
    * Per-frame offsets for placing the head overlay and shifting the body, with separate tables
    * for units drawn mirrored.
    */
   public static int[] mirroredHeadOffsets;
   public static int[] headOffsets;
   public static int[] mirroredBodyShifts;
    public static int[] bodyShifts;
    /**
     * Per body frame, the pass (0 or 1) in which drawActor draws the body.
     */
    public static byte[] headLayer;
    /**
     * Four bytes per action: loop flag, speed, first entry in frameLookup and frame count.
     */
    public static byte[] actionAnims;
    public static byte[] frameLookup;
    /**
     * Character pairs from b0, two bytes per team; pair 0 is the player's team.
     */
    public static byte[] teamPlayers;
    /**
     * AI profiles, eleven ints each.
     */
    public static int[] aiProfiles;
    /**
     * homeTeam and awayTeam index teamPlayers pairs; servingTeam alternates between them each
     * point.
     */
    public static int homeTeam;
    public static int awayTeam;
    public static int servingTeam;
    /**
     * Ten particle slots of six ints per sprite: life, x, height, depth, screen x and screen y.
     */
    public static int[] particles;
    /**
     * Slot 0 is the ball, slots 1 and 2 the player's units and slots 3 and 4 the opposing ones.
     */
    public static SoundSlot[] sprites = new SoundSlot[5];
    /**
     * Sparkle position on the series-complete screen.
     */
    public static int sparkleX;
   public static int sparkleY;
   public static byte sparkleFrame;
   public static int sparkleCount;
   /**
    * endingActive runs the ending showcase; endingPages lists what each five-second page shows.
    */
   public static boolean endingActive;
   public static int[] endingPages;
   /**
    * One bit per player action: 1 and 2 move unit 1 back and to the net, 4 and 8 unit 2, and 16 is
    * fire.
    */
   public static int allowedActions;
    /**
     * In-game screen: 2 carousel, 3 round list, 4 round intro, 5 result tally, 6 series complete,
     * 7 round lost, 10 play, 11 match intro, 12 point message.
     */
    public static int gameScreen;
   /**
    * Makes tick return false so run leaves the game for the menu.
    */
   public static boolean exitToMenu;
   /**
    * Set by initState; drawLoadingScreen shows the spinner and the hint only after it.
    */
   public static boolean stateLoaded;
    /**
     * Game clock advanced by scaled frame time.
     */
    public static int gameClock;
   public static int clockStep;
   public static int prevClock;
    /**
     * Speed scale where 256 is normal.
     */
    public static int gameSpeed;
   /**
    * Page shown in the message panel.
    */
   public static int panelPage;
   /**
    * Start of the result screen in activeTime.
    */
   public static int resultStartTime;
   public static int talkFlickerTime;
    public static int talkFrame;
   public static int messageStartTime;
   public static int introStartTime;
   public static int tileTransitionStart;
   /**
    * Bonus value last shown and when it was shown.
    */
   public static int bonusPoints;
    public static int bonusTime;
   /**
    * Current tally stage, 0 to 5.
    */
   public static int resultStage;
   public static int tallyCount;
   public static int displayedTotal;
   /**
    * Whether the last point was won by a block.
    */
   public static boolean lastPointBlock;
    public static boolean lastPointBounce;
   public static int blockCount;
    public static int bounceShotCount;
   public static int bonusPlayCount;
   /**
    * Score already added to the level during the tally.
    */
   public static int scoreTallied;
   public static int roundScore;
   /**
    * Set when the serve countdown ran out.
    */
   public static boolean serveTimedOut;
   /**
    * Scratch output arrays for projectPoint.
    */
   public static int[] trailPoint;
   public static int[] buttonPoints;
    /**
     * Progress through the win key sequence.
     */
    public static int winCheatIndex;
    public static int speedChangeTime;
    public static int speedCheatIndex;
    public static int[] shadowPoint;

    /**
     * Returns record 1 of the named store, or null when the store does not exist, has no record 1
     * or cannot be read. Opening with false never creates a store, so a first run simply gets
     * null.
     */
    public static final byte[] readRecord(String name) {
      RecordStore store = null;
      byte[] data = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception e) {
      }

      // Closing runs in its own try, so it happens even after a failed read, and a failure while
      // closing does not discard data already read.
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Writes data as the single record of the store, creating the store when needed. Returns false
    * if opening or writing throws; errors while closing are ignored and do not change the result.
    */
   public static final boolean writeRecord(String name, byte[] data) {
      RecordStore store = null;
      boolean result = true;

      try {
         store = RecordStore.openRecordStore(name, true);
         // A null data array throws here and the method returns false.
         ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
         saveBuffer.write(data, 0, data.length);
         byte[] bytes = saveBuffer.toByteArray();
         // A store without records gets its first record added, which in a new store has id 1;
         // later writes overwrite record 1 in place.
         if(store.getNumRecords() == 0) {
            store.addRecord(bytes, 0, bytes.length);
         } else {
            store.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         result = false;
      }

      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Does nothing when no stream is open. The field is nulled even if close throws, so the next
    * loadStream starts clean.
    */
   public static final void closeStream() {
      if(dataReader != null) {
         try {
            dataReader.close();
         } catch (Exception e) {
         }

         dataReader = null;
      }

   }

   /**
    * Opens resource /fileName and skips skipSize bytes so the next read starts at that offset,
    * closing any open stream first. On any failure the exception is swallowed and dataReader stays
    * null, because closeStream already cleared it.
    */
   public static final void loadStream(String fileName, long skipSize) {
      try {
         // Lets the loading screen refresh during long loads; before engineInitialized it returns
         // at once.
         updateLoadingScreen(4, (int)skipSize);
         closeStream();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream('/' + fileName));

         long remaining;
         // One skip call may move fewer bytes than asked, so it repeats until the whole offset is
         // consumed.
         for(remaining = skipSize; remaining > 0L; remaining -= stream.skip(remaining)) {
         }

         dataReader = stream;
      } catch (Exception e) {
      }

   }

   /**
    * Fills length bytes of buffer from offset with data from dataReader. A read call may return
    * fewer bytes than asked, so the loop continues from where the last one stopped.
    */
   public static final void readFully(int offset, int length, byte[] buffer) throws IOException {
      for(int bytesRead = 0; length > 0; length -= bytesRead) {
         bytesRead = dataReader.read(buffer, offset, length);
         offset += bytesRead;
      }

   }

   /**
    * Skips exactly skipSize bytes of dataReader, looping because one skip call may skip fewer.
    */
   public static final void skipFully(long skipSize) throws IOException {
      for(long skipped = 0L; skipSize > 0L; skipSize -= skipped) {
         skipped = dataReader.skip(skipSize);
      }

   }

   /**
    * offset is the data's offset in resource b<fileID> and size its length in bytes. The given
    * buffer is reused only if it is long enough. On an IOException the returned buffer may be only
    * partly filled.
    */
   public static final byte[] loadBytes(int fileID, int offset, int size, byte[] buffer) {
      // A buffer that is too small is replaced, so callers must keep the returned array rather
      // than the one they passed.
      if(buffer == null || buffer.length < size) {
         buffer = new byte[size];
      }

      try {
         // The name is "b" plus the number, so fileID 0 reads resource b0.
         loadStream("b" + fileID, offset);
         readFully(0, size, buffer);
         closeStream();
      } catch (IOException e) {
      }

      return buffer;
   }

   /**
    * Reads size bytes at offset of resource b<fileID> as size / 4 big-endian ints, the order
    * DataInputStream.readInt uses. Example: size 96 gives 24 ints. The passed array is reused only
    * if it holds that many, and a failure leaves the rest of it as it was.
    */
   public static final int[] loadInts(int fileID, int offset, int size, int[] data) {
      if(data == null || data.length < size >> 2) {
         data = new int[size >> 2];
      }

      try {
         loadStream("b" + fileID, offset);

         for(int i = 0; i < size >> 2; ++i) {
            data[i] = dataReader.readInt();
         }

         closeStream();
      } catch (IOException e) {
      }

      return data;
   }

   /**
    * A non-negative random int, so that callers can take it modulo a count.
    */
   public static final int nextRandom() {
      if (random == null) {
         random = new Random();
      }
      return random.nextInt() & 0x7fffffff;
   }

   /**
    * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
    */
   public static final int abs(int value) {
      return value < 0 ? -value : value;
   }

   /**
    * Vibrates only while the vibration option, saveData[1], is on.
    */
   public static final void vibrate(int time) {
      if(saveData[1] != 0) {
         MainMidlet.display.vibrate(time);
      }

   }

   /**
    * Distance from the anchor point to the left edge, from the Graphics anchor bits: HCENTER (1)
    * gives half the width, RIGHT (8) the full width, anything else 0. Example: anchor 17 (HCENTER
    * | TOP) and width 40 give 20.
    */
   public static final int anchorX(int anchor, int width) {
      return (anchor & 1) != 0?width >> 1:((anchor & 8) != 0?width:0);
   }

   /**
    * The same for y: VCENTER (2) gives half the height and BOTTOM (32) the full height. Example:
    * anchor 33 (HCENTER | BOTTOM) and height 30 give 30, so the frame ends on y.
    */
   public static final int anchorY(int anchor, int height) {
      return (anchor & 2) != 0?height >> 1:((anchor & 32) != 0?height:0);
   }

   // CRC-32 lookup table (reflected polynomial 0xEDB88320)
   public static final void initCrcTable() {
      crcTable = new int[256];

      // Each entry is its byte value pushed through eight shift steps, xoring in the polynomial
      // whenever a 1 bit falls out.
      for(int i = 0; i < 256; ++i) {
         int val = i;

         for(int j = 0; j < 8; ++j) {
            if((val & 1) != 0) {
               val = -306674912 ^ val >>> 1;
            } else {
               val >>>= 1;
            }
         }

         crcTable[i] = val;
      }

   }

   /**
    * Adds length bytes to the running crc with one table lookup per byte; the & 255 keeps negative
    * bytes inside the table. The caller starts crc at -1 and complements the result, as writeChunk
    * does.
    */
   public static final void updateCrc(byte[] data, int length) {
      if(crcTable == null) {
         initCrcTable();
      }

      for(int i = 0; i < length; ++i) {
         crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

   }

   /**
    * Stores value big-endian at buffer[index] to buffer[index + 3], the byte order PNG uses.
    */
   public static final void putIntAt(int index, int value) {
      buffer[index] = (byte)(value >>> 24);
      buffer[index + 1] = (byte)(value >>> 16 & 255);
      buffer[index + 2] = (byte)(value >>> 8 & 255);
      buffer[index + 3] = (byte)(value & 255);
   }

   /**
    * Appends length bytes of data to the PNG output and advances pngWritePos. The output must stay
    * inside chunkBuffer and behind the frame record being read.
    */
   public static final void writeBytes(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         chunkBuffer[pngWritePos++] = data[i];
      }

   }

   /**
    * Big-endian onto the PNG output at pngWritePos.
    */
   public static final void writeInt(int value) {
      chunkBuffer[pngWritePos++] = (byte)(value >>> 24);
      chunkBuffer[pngWritePos++] = (byte)(value >>> 16);
      chunkBuffer[pngWritePos++] = (byte)(value >>> 8);
      chunkBuffer[pngWritePos++] = (byte)value;
   }

   /**
    * Emits one PNG chunk: the length, the type, the first size bytes of buffer as data, then a CRC
    * over type and data. The payload must already be in buffer. Example: IEND with size 0 writes
    * 12 bytes.
    */
   public static final void writeChunk(byte[] chunk, int size) {
      crc = -1;
      writeInt(size);
      writeBytes(chunk, 4);
      writeBytes(buffer, size);
      updateCrc(chunk, 4);
      updateCrc(buffer, size);
      writeInt(~crc);
   }

   // Builds an indexed-colour PNG in chunkBuffer from the packed frame data at offset,
   // using stored (uncompressed) deflate blocks; returns the offset past the pixel data.
   public static final int encodePng(int offset) throws Exception {
      // pngWritePos is the write position in chunkBuffer for the whole PNG, and pngLength receives
      // its final value.
      pngWritePos = 0;
      // The eight-byte signature every PNG file starts with.
      byte[] header = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
      writeBytes(header, 8);
      // The record starts with width and height as big-endian 16-bit values, then one palette
      // byte, then one byte per pixel.
      int width = readUnsignedShort(offset);
      offset += 2;
      int height = readUnsignedShort(offset);
      offset += 2;
      // IHDR data: width, height, bit depth 8, colour type 3 (indexed colour), then compression,
      // filter and interlace methods all 0.
      putIntAt(0, width);
      putIntAt(4, height);
      buffer[8] = 8;
      buffer[9] = 3;
      buffer[10] = 0;
      buffer[11] = 0;
      buffer[12] = 0;
      writeChunk(chunkIHDR, 13);
      // The palette number is read as unsigned, so byte 0x80 selects palette 128 and not -128.
      int palIdx = chunkBuffer[offset];
      ++offset;
      if(palIdx < 0) {
         palIdx += 256;
      }

      // palette entries are RGB565
      for(int i = 1; i < palettes[palIdx].length; ++i) {
         // Each 5-6-5 field is shifted up to 8 bits. Example: 0xF800 gives red 31 << 3 = 248,
         // green 0 and blue 0. Entry i goes to buffer[i * 3], so entry 0 keeps whatever bytes the
         // IHDR data left there.
         short pal = palettes[palIdx][i];
         buffer[i * 3] = (byte)((pal >> 11 & 31) << 3);
         buffer[i * 3 + 1] = (byte)((pal >> 5 & 63) << 2);
         buffer[i * 3 + 2] = (byte)((pal & 31) << 3);
      }

      writeChunk(chunkPLTE, palettes[palIdx].length * 3 + 3);
      // tRNS with one byte sets the alpha of palette index 0. buffer[0] still holds the top byte
      // of the width from IHDR, which is 0 because width is at most 65535, so index 0 is fully
      // transparent.
      writeChunk(chunkTrns, 1);
      tileOffset = offset - bufOffset;
      buffer[0] = 120;
      buffer[1] = -38;
      writeChunk(chunkIDAT, 2);
      // Adler-32 running sums
      int adlerA = 1;
      int adlerB = 0;
      int chunkLength = (width + 1) * height;
      int rowPos = 0;

      do {
         int blockSize = chunkLength;
         if(chunkLength > 4087) {
            blockSize = 4087;
         }

         chunkLength -= blockSize;

         for(int i = 0; i < blockSize; ++i) {
            int dat = 0;
            if(rowPos % (width + 1) != 0) {
               dat = chunkBuffer[offset];
               ++offset;
            }

            ++rowPos;
            buffer[i + 5] = (byte)dat;
            if(dat < 0) {
               dat += 256;
            }

            adlerA += dat;
            adlerB += adlerA;
            adlerA %= 65521;
            adlerB %= 65521;
         }

         if(chunkLength == 0) {
            buffer[0] = 1;
         } else {
            buffer[0] = 0;
         }

         buffer[1] = (byte)(blockSize & 255);
         buffer[2] = (byte)(blockSize >>> 8 & 255);
         buffer[3] = (byte)('\uffff' - blockSize & 255);
         buffer[4] = (byte)('\uffff' - blockSize >>> 8 & 255);
         writeChunk(chunkIDAT, blockSize + 5);
      } while(chunkLength > 0);

      putIntAt(0, (adlerB << 16) + adlerA);
      writeChunk(chunkIDAT, 4);
      writeChunk(chunkIend, 0);
      int endPos = pngWritePos;
      pngLength = endPos;
      return offset;
   }

   public static final int readUnsignedShort(int index) {
      int b1 = chunkBuffer[index];
      int b2 = chunkBuffer[index + 1];
      if(b1 < 0) {
         b1 += 256;
      }

      if(b2 < 0) {
         b2 += 256;
      }

      return (b1 << 8) + b2;
   }

   public static final void loadPalettes() {
      if(!palettesLoaded) {
         try {
            loadStream("p", 0L);
            int paletteCount = dataReader.readByte();
            if(paletteCount < 0) {
               paletteCount += 256;
            }

            palettes = new short[paletteCount][];

            for(int i = 0; i < paletteCount; ++i) {
               int colorCount = dataReader.readByte();
               if(colorCount < 0) {
                  colorCount += 256;
               }

               palettes[i] = new short[colorCount];

               for(int j = 1; j < colorCount; ++j) {
                  palettes[i][j] = dataReader.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Mirrored copy, one byte per pixel. flipX walks each row from its right end, and flipY starts
    * at the last row. frame then moves pos from where one row ended to where the next begins.
    * Example: width 4 with flipX only leaves pos one left of the row start, and +8 reaches the
    * end of the next row.
    */
   public static final void blitTile(boolean flipX, boolean flipY) {
      int offset = 1;
      int frame = 0;
      int pos = bufOffset + tileOffset;
      int origin = tileOffset;
      if(flipX) {
         offset = -1;
         pos = bufOffset + tileOffset + tileWidth - 1;
         if(!flipY) {
            frame = tileWidth * 2;
         }
      }

      if(flipY) {
         pos += tileWidth * (tileRows - 1);
         if(!flipX) {
            frame = -tileWidth * 2;
         }
      }

      for(int y = 0; y < tileRows; ++y) {
         for(int x = 0; x < tileWidth; ++x) {
            chunkBuffer[pos] = frameCopy[origin];
            pos += offset;
            ++origin;
         }

         pos += frame;
      }

   }

   /**
    * The two 16-bit size fields are swapped, then each source row is written as a destination
    * column, tileRows bytes apart. The flags choose the corner the walk starts from.
    */
   public static final void blitTileRotated(boolean flipX, boolean flipY) {
      chunkBuffer[bufOffset] = frameCopy[2];
      chunkBuffer[bufOffset + 1] = frameCopy[3];
      chunkBuffer[bufOffset + 2] = frameCopy[0];
      chunkBuffer[bufOffset + 3] = frameCopy[1];
      int step = tileRows;
      int rowStep = -tileWidth * tileRows + 1;
      int pos = bufOffset + tileOffset;
      int origin = tileOffset;
      if(flipX && flipY) {
         step = -tileRows;
         rowStep = tileRows * tileWidth - 1;
         pos = bufOffset + tileOffset + tileWidth * tileRows - 1;
      } else if(flipX) {
         rowStep = -tileRows * tileWidth - 1;
         pos = bufOffset + tileOffset + tileRows - 1;
      } else if(flipY) {
         rowStep = tileRows * tileWidth + 1;
         step = -tileRows;
         pos = bufOffset + tileOffset + tileRows * (tileWidth - 1);
      }

      for(int y = 0; y < tileRows; ++y) {
         for(int x = 0; x < tileWidth; ++x) {
            chunkBuffer[pos] = frameCopy[origin];
            pos += step;
            ++origin;
         }

         pos += rowStep;
      }

   }

   /**
    * frameCopy keeps the untouched frame, so every transform starts from the original pixels.
    * The header is copied back first. Codes 2, 4 and 5 keep the dimensions; 1, 3, 6 and 7 go
    * through blitTileRotated, which swaps width and height.
    */
   public static final void applyTransform(int rotation) throws Exception {
      for(int i = 0; i < tileOffset; ++i) {
         chunkBuffer[i + bufOffset] = frameCopy[i];
      }

      switch(rotation) {
      case 1:
         blitTileRotated(true, false);
         break;
      case 2:
         blitTile(true, true);
         break;
      case 3:
         blitTileRotated(false, true);
         break;
      case 4:
         blitTile(true, false);
         break;
      case 5:
         blitTile(false, true);
         break;
      case 6:
         blitTileRotated(false, false);
         break;
      case 7:
         blitTileRotated(true, true);
      }

      encodePng(bufOffset);
   }

   /**
    * Reads width and height from the frame header and keeps a copy of size bytes in frameCopy
    * for later transforms.
    */
   public static final void setBuffer(int offset, int size) {
      bufOffset = offset;
      tileWidth = readUnsignedShort(bufOffset);
      tileRows = readUnsignedShort(bufOffset + 2);

      for(int i = 0; i < size; ++i) {
         frameCopy[i] = chunkBuffer[i + bufOffset];
      }

   }

   /**
    * Walks the transform codes from the frame's base slot and returns the slot after the matching
    * code, which holds that copy's image. Example: with codes 2, 4, 15, bounceProgress 4 returns base +
    * 2. A code with no match stops at the 15 mark and returns the last copy.
    */
   public static final int findFrameIndex(int frame, int rotation) {
      int index = dataTable[53 + frame];
      if(rotation != 0) {
         int flag;
         do {
            flag = frameFlags[index];
            if(flag == 15) {
               break;
            }

            ++index;
         } while(flag != rotation);

         return index;
      } else {
         return index;
      }
   }

   public static final int getFrameHeight(int frame) {
      int index = findFrameIndex(frame, 0);
      return images[index].getHeight();
   }

   public static final int getFrameWidth(int frame) {
      int index = findFrameIndex(frame, 0);
      return images[index].getWidth();
   }

   public static final void loadSprite(int imageID) {
      short framesCount = dataTable[25 + imageID];
      int frame = dataTable[39 + imageID];
      loadPalettes();
      int index = findFrameIndex(frame, 0);
      if(images[index] == null) {
         try {
            loadStream("g" + imageID, 0L);

            for(int i = 0; i < framesCount; ++i) {
               updateLoadingScreen(2, frame);
               decodeFrame(frame);
               ++frame;
            }

            closeStream();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Decodes one packed frame from dataReader into images, plus any transformed copies it lists.
    * With b = dataTable[53 + frame], images[b] is the plain frame and images[b + i + 1] is
    * copy i. frameFlags[b + i] holds copy i's transform code, and frameFlags[b + count] is set to
    * 15 as the end mark.
    */
   public static final void decodeFrame(int frame) {
      try {
         int recordLength = offsetTable[5 + frame];
         // The record is read into the tail of chunkBuffer while encodePng writes the PNG from
         // index 0, so the output has to stay behind the read position. Example: a 3000-byte
         // record gives recordStart 10562 and fills bytes 10562 to 13561.
         int recordStart = 13563 - recordLength - 1;
         readFully(recordStart, recordLength, chunkBuffer);
         setBuffer(recordStart, recordLength);
         int pos = encodePng(recordStart);
         images[dataTable[53 + frame]] = createImageFromBytes(chunkBuffer, 0, pngLength);
         byte transformInfo = chunkBuffer[pos++];
         int transformCount;
         // low nibble: number of transformed copies that follow
         if((transformCount = transformInfo & 15) > 0) {
            int[] transformCodes = new int[transformCount];

            for(int i = 0; i < transformCount; ++i) {
               transformCodes[i] = chunkBuffer[pos++];
            }

            for(int i = 0; i < transformCount; ++i) {
               applyTransform(transformCodes[i]);
               images[dataTable[53 + frame] + i + 1] = createImageFromBytes(chunkBuffer, 0, pngLength);
               frameFlags[dataTable[53 + frame] + i] = transformCodes[i];
            }

            frameFlags[dataTable[53 + frame] + transformCount] = 15;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Drawing is skipped only when the window lies wholly outside 176 by 176. The frame is shifted
    * by sourceX and sourceY so that part of it shows in the width by height window. The stored
    * clip is restored afterwards.
    */
   public static final void drawSpriteClipped(Graphics graphics, int frame, int x, int y, int anchor, int width, int height, int sourceX, int sourceY) {
      int dx = x - anchorX(anchor, width);
      int dy = y - anchorY(anchor, height);
      if(dx < 176 && dy < 176 && dx + width >= 0 && dy + height >= 0) {
         clipTo(graphics, dx, dy, width, height);
         drawFrame(graphics, frame, dx - sourceX, dy - sourceY, 0, 0);
         applyClip(graphics);
      }

   }

   public static final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor, int rotation) {
      int width = getFrameWidth(frame);
      int height = getFrameHeight(frame);
      int dx = x - anchorX(anchor, width);
      int dy = y - anchorY(anchor, height);
      int index = findFrameIndex(frame, rotation);
      graphics.drawImage(images[index], dx, dy, 0);
   }

   public static final Image createImageFromBytes(byte[] arr, int offset, int len) {
      return Image.createImage(arr, offset, len);
   }

   public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      applyClip(graphics);
   }

   public static final void applyClip(Graphics graphics) {
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static final void clipTo(Graphics graphics, int left, int top, int width, int height) {
      int right = left + width;
      int bottom = top + height;
      if(left < clipX) {
         left = clipX;
      }

      if(top < clipY) {
         top = clipY;
      }

      if(right > clipWidth + clipX) {
         right = clipWidth + clipX;
      }

      if(bottom > clipHeight + clipY) {
         bottom = clipHeight + clipY;
      }

      graphics.setClip(left, top, right - left, bottom - top);
   }

   public static final void drawHLine(Graphics graphics, int left, int top, int right) {
      if(right < left) {
         int swap = left;
         left = right;
         right = swap;
      }

      graphics.fillRect(left, top, right - left, 1);
   }


	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// Sort the vertices by y
		if (y2 < y1)
		{
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y3 < y2)
		{
			int tmp = y3;
			y3 = y2;
			y2 = tmp;
			tmp = x3;
			x3 = x2;
			x2 = tmp;
		}
		if (y2 < y1)
		{
			int tmp = y2;
			y2 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = x1;
			x1 = tmp;
		}
		if (y3 < 0 || y1 > 176) return;

		// Slopes in 8.8 fixed point
		int d1 = y2 - y1;
		int d2 = y3 - y1;
		int d3 = y3 - y2;
		int s1 = 0, s2 = 0, s3 = 0;
		if (d1 != 0) s1 = ((x2 - x1) << 8) / d1;
		if (d2 != 0) s2 = ((x3 - x1) << 8) / d2;
		if (d3 != 0) s3 = ((x3 - x2) << 8) / d3;
		int u = 0, v = 0;

		// Draw top segment from y=y1 -> y=y2
		for (int y = y1; y < y2; y++)
		{
			drawHLine(g, x1 + (u >> 8), y, x1 + (v >> 8));
			u += s1;
			v += s2;
		}

		// Draw bottom segment from y=y2 -> y=y3
		u = 0;
		for (int y = y2; y < y3; y++)
		{
			drawHLine(g, x2 + (u >> 8), y, x1 + (v >> 8));
			u += s3;
			v += s2;
		}
	}

	/**
	 * The low 7 bits of fontId pick the face; bit 0x200 adds a shadow one pixel left and one down in
	 * shadowColor. The caller's color is restored for the main text.
	 */
	public static final void drawShadowText(Graphics graphics, int fontId, String text, int x, int y, int anchor)
	{
		setFont(graphics, fontId & 0x7f);
		int color = graphics.getColor();
		graphics.setColor(shadowColor);
		if ((fontId & 0x200) != 0)
		{
			graphics.drawString(text, x - 1, y + 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static final int stringWidth(int fontId, String text)
	{
		return fontFor(fontId).stringWidth(text);
	}

	public static final Font fontFor(int fontId)
	{
		switch (fontId & 0x7f)
		{
			case 0:
				return font;
			case 1:
				return boldFont;
			case 2:
				return bodyFont;
			case 16:
				return compactFont;
			default:
				return null;
		}
	}

	public static final void setFont(Graphics graphics, int fontId)
	{
		int id = fontId & 0x7f;
		// Skip if this font was already set on the same graphics this frame
		if (fontCacheGraphics == graphics && fontCacheFrame == frameCount && lastFontIndex == id)
		{
			return;
		}
		fontCacheGraphics = graphics;
		fontCacheFrame = frameCount;
		lastFontIndex = id;
		graphics.setFont(fontFor(id));
	}

	public static final int fontHeight(int fontId)
	{
		switch (fontId & 0x7f)
		{
			case 0:
				return font.getHeight();
			case 1:
				return boldFont.getHeight();
			case 2:
				return bodyFont.getHeight();
			case 16:
				return compactFont.getHeight();
			default:
				return -1;
		}
	}

	public static final void loadData()
	{
		try
		{
			loadStream("i", 0L);
			soundTypes = new byte[16];
			readFully(0, 16, soundTypes);
			dataTable = new short[457];
			for (int i = 0; i < 457; i++)
			{
				dataTable[i] = dataReader.readShort();
			}
			offsetTable = new int[151];
			for (int i = 0; i < 151; i++)
			{
				offsetTable[i] = dataReader.readInt();
			}
			closeStream();
		}
		catch (IOException e)
		{
		}
	}

	public static final void setVolume(int volume)
	{
		if (players != null)
		{
			int level;
			if ((level = (volume * 100 >> 6) * 256 >> 8) > 100)
			{
				level = 100;
			}
			else if (level < 0)
			{
				level = 0;
			}
			for (int i = 0; i < 11; i++)
			{
				if (players[i] != null)
				{
					volumeControl = (VolumeControl) players[i].getControl("VolumeControl");
					volumeControl.setLevel(level);
				}
			}
		}
	}

	public static final void initSound()
	{
		soundLoaded = new boolean[1];
		playerListener = new PlayerListener()
		{
			public final void playerUpdate(Player player, String event, Object eventData)
			{
			}
		};
		players = new Player[11];
		for (int i = 0; i < 1; i++)
		{
			soundLoaded[i] = false;
		}
		soundInitialized = true;
	}

	public static final void loadSoundBank(int bank)
	{
		if (!soundInitialized)
		{
			initSound();
		}
		if (soundLoaded[bank])
		{
			return;
		}
		// dataTable[168 + bank] is the bank's first sound and [167 + bank] its count. The stream
		// offset comes from offsetTable[119 + first].
		short first = dataTable[168 + bank];
		short count = dataTable[167 + bank];
		int offset = offsetTable[119 + first];
		try
		{
			loadStream("s", offset);
			for (int sound = first; sound < first + count; sound++)
			{
				byte type = soundTypes[sound];
				int size = offsetTable[135 + sound];
				if (type == 1)
				{
					short player = dataTable[169 + sound];
					byte[] data = new byte[size];
					readFully(0, size, data);
					players[player] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), "audio/midi");
					players[player].prefetch();
					players[player].addPlayerListener(playerListener);
				}
				else
				{
					skipFully(size);
				}
			}
			// Marked loaded only after every sound is read, so a failed bank is tried again next
			// call. New players take the volume from saveData[2].
			soundLoaded[bank] = true;
			setVolume(saveData[2]);
		}
		catch (Exception e)
		{
		}
	}

	public static final void startPlayer(int player, int loops)
	{
		try
		{
			if (loops != 1)
			{
				// 0 means loop forever
				if (loops == 0)
				{
					loops = -1;
				}
				players[player].setLoopCount(loops);
			}
			players[player].start();
		}
		catch (Exception e)
		{
		}
	}

	public static final void playSound(int sound, int flags, int loops)
	{
		stopAllSounds();
		if (saveData[0] == 0)
		{
			return;
		}
		if (soundTypes[sound] == 1)
		{
			startPlayer(dataTable[169 + sound], loops);
		}
	}

	public static final void stopSound(int sound)
	{
		short player = dataTable[169 + sound];
		if (soundTypes[sound] == 1)
		{
			try
			{
				players[player].stop();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final void stopSoundBank(int bank)
	{
		if (soundLoaded[bank])
		{
			short first = dataTable[168 + bank];
			short count = dataTable[167 + bank];
			for (int sound = first; sound < first + count; sound++)
			{
				stopSound(sound);
			}
		}
	}

	public static final void stopAllSounds()
	{
		for (int i = 0; i < 1; i++)
		{
			stopSoundBank(i);
		}
	}

	public static final void loadStrings(int group)
	{
		// A group covers strings dataTable[19 + group] up to dataTable[20 + group]. A non-null
		// first string means the group is already loaded.
		if (strings[dataTable[19 + group]] != null)
		{
			return;
		}
		try
		{
			loadStream("l", offsetTable[group]);
			for (int i = dataTable[19 + group]; i < dataTable[19 + (group + 1)]; i++)
			{
				strings[i] = dataReader.readUTF();
			}
			closeStream();
		}
		catch (Exception e)
		{
		}
	}

	public static final String replaceParam(String text, String value, int param)
	{
		int index;
		if ((index = text.indexOf(new StringBuffer("%").append(param).toString())) == -1)
		{
			return text;
		}
		return new StringBuffer().append(text.substring(0, index)).append(value)
				.append(text.substring(index + 2, text.length())).toString();
	}

	public static final String formatString(String text, String[] values)
	{
		for (int i = 0; i < values.length; i++)
		{
			text = replaceParam(text, values[i], i + 1);
		}
		return text;
	}

	public static final void setSoftKey(int key, String label)
	{
		if (!commandListenerSet)
		{
			instance.setCommandListener(instance);
			commandListenerSet = true;
		}
		if (key == 1 && (leftLabel == null || !label.equals(leftLabel)))
		{
			if (okCommand != null)
			{
				instance.removeCommand(okCommand);
			}
			okCommand = new Command(label, 1, 0);
			instance.addCommand(okCommand);
			leftLabel = label;
		}
		if (key == 2 && (rightLabel == null || !label.equals(rightLabel)))
		{
			if (backCommand != null)
			{
				instance.removeCommand(backCommand);
			}
			backCommand = new Command(label, 1, 1);
			instance.addCommand(backCommand);
			rightLabel = label;
		}
	}

	public static final void clearKeys()
	{
		keyEventCount = 0;
		for (int i = 0; i < 110; i++)
		{
			keysHeld[i] = false;
		}
	}

	public final void keyPressed(int keyCode)
	{
		queueKeyPress(keyCode);
	}

	public final void queueKeyPress(int keyCode)
	{
		// Key codes from -50 to 59 are stored shifted by 50
		if (keyCode + 50 >= 110 || keyCode < -50)
		{
			return;
		}
		keyEventReceived = true;
		if (keyEventCount >= 19)
		{
			clearKeys();
		}
		keyCode += 50;
		keyCodes[keyEventCount] = keyCode;
		keyEventPressed[keyEventCount] = true;
		keyEventCount++;
	}

	public final void keyReleased(int keyCode)
	{
		queueKeyRelease(keyCode);
	}

	public final void queueKeyRelease(int keyCode)
	{
		if (keyCode + 50 >= 110 || keyCode < -50)
		{
			return;
		}
		keyEventReceived = true;
		if (keyEventCount >= 19)
		{
			clearKeys();
		}
		keyCode += 50;
		keyCodes[keyEventCount] = keyCode;
		keyEventPressed[keyEventCount] = false;
		keyEventCount++;
	}

	public final void processKeys()
	{
		for (int i = 0; i < keyEventCount; i++)
		{
			int key = keyCodes[i];
			if (keyEventPressed[i])
			{
				if (key != 86 && key != 87)
				{
					keysHeld[key] = true;
				}
				if (!inGame)
				{
					handleKey(key);
				}
				else
				{
					handleInput(key);
				}
			}
			else if (keysHeld[key])
			{
				keysHeld[key] = false;
			}
		}
		// Directional states from the game key states
		int keyStates = getKeyStates();
		keysHeld[46] = (keyStates & RIGHT_PRESSED) != 0;
		keysHeld[47] = (keyStates & LEFT_PRESSED) != 0;
		keysHeld[49] = (keyStates & UP_PRESSED) != 0;
		keysHeld[48] = (keyStates & DOWN_PRESSED) != 0;
		keyEventCount = 0;
	}

	public static final boolean isKeyDown(int key)
	{
		if (key < 65536)
		{
			return keysHeld[key];
		}
		// Key group: count in the high half, index into dataTable in the low half
		for (int i = 0; i < key >> 16; i++)
		{
			if (keysHeld[dataTable[(key & 0xFFFF) + i]])
			{
				return true;
			}
		}
		return false;
	}

	public static final boolean keyMatches(int key, int group)
	{
		if (group < 65536)
		{
			return key == group;
		}
		for (int i = 0; i < group >> 16; i++)
		{
			if (dataTable[(group & 0xFFFF) + i] == key)
			{
				return true;
			}
		}
		return false;
	}

	public final void repaintNow()
	{
		if (backBuffer == null || backGraphics == null)
		{
			backBuffer = Image.createImage(176, 176);
			backGraphics = backBuffer.getGraphics();
		}
		paintDone = false;
		needsRedraw = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics g)
	{
		if (!needsRedraw)
		{
			return;
		}
		needsRedraw = false;
		graphics = backGraphics;
		if (loadingPaint)
		{
			drawLoadingScreen();
		}
		else if (!inGame)
		{
			paintMenu();
		}
		else
		{
			render();
		}
		g.drawImage(backBuffer, 0, 0, 20);
		paintDone = true;
	}

	public static final void paintOverlayNow()
	{
		// Does nothing while a paint is still pending. loadingPaint holds only for this one paint,
		// which is waited for by yielding.
		if (!paintDone)
		{
			return;
		}
		repaintPending = false;
		loadingPaint = true;
		instance.repaintNow();
		do
		{
			try
			{
				Thread.yield();
			}
			catch (Exception e)
			{
			}
		}
		while (!paintDone);
		loadingPaint = false;
	}

	public static final void resetTimer()
	{
		frameCount = 0;
		elapsedTime = 0;
		previousTime = 0;
		sampleCount = 0;
		startTime = (int) System.currentTimeMillis();
		frameDelta = 0;
		activeTime = 0;
		currentTime = 0;
		timePaused = false;
		for (int i = 0; i < 4; i++)
		{
			timeSamples[i] = 0;
		}
		blinkOn = true;
		lastBlinkTime = 0;
	}

	public static final void updateTimer()
	{
		frameCount++;
		previousTime = currentTime;
		elapsedTime = (int) System.currentTimeMillis() - startTime;
		int drift;
		// Resync the start time after a jump of more than a second
		if ((drift = elapsedTime - previousTime) < -1000 || drift > 1000)
		{
			startTime += drift;
			elapsedTime = (int) System.currentTimeMillis() - startTime;
		}
		for (int i = 0; i < 3; i++)
		{
			timeSamples[i] = timeSamples[i + 1];
		}
		timeSamples[3] = elapsedTime;
		if (sampleCount < 4)
		{
			sampleCount++;
		}
		averageStep = (elapsedTime - timeSamples[4 - sampleCount]) / sampleCount;
		currentTime += averageStep;
		currentTime += elapsedTime - currentTime >> 2;
		frameDelta = currentTime - previousTime;
		if (inGame && !timePaused)
		{
			activeTime += frameDelta;
		}
		if (currentTime - lastBlinkTime > 400)
		{
			blinkOn = !blinkOn;
			lastBlinkTime = currentTime;
		}
	}

	public static final void init()
	{
		if (engineInitialized)
		{
			return;
		}
		// Options load before strings. engineInitialized is set before the engine setup, so a second
		// call returns at once.
		loadOptions();
		loadStrings(2);
		engineInitialized = true;
		loadSprite(4);
		initState();
		showTitle();
	}

	public final void run()
	{
		highScoreTable = -1;
		paintDone = true;
		loadData();
		init();
		gameInProgress = false;
		inGame = false;
		loadingPaint = false;
		repaintPending = false;
		enterMenu();
		clearKeys();
		while (gameThread != null)
		{
			updateTimer();
			processKeys();
			if (gameThread == null)
			{
				return;
			}
			if (inGame)
			{
				if (!tick())
				{
					if (gameThread == null)
					{
						return;
					}
					clearExitToMenu();
					resetTimer();
					gameInProgress = false;
					inGame = false;
					repaintPending = false;
					enterMenu();
					clearKeys();
				}
			}
			else if (!updateMenu())
			{
				if (gameThread == null)
				{
					return;
				}
				repaintPending = false;
				// A game paused by pauseGame keeps gameInProgress, so leaving the menu resumes it
				// instead of reloading.
				if (!gameInProgress)
				{
					clearTexts();
					resetTimer();
					clearExitToMenu();
				}
				gameInProgress = true;
				inGame = true;
				clearKeys();
			}
			if (gameThread == null)
			{
				return;
			}
			if (repaintPending)
			{
				instance.repaintNow();
				// Wait until painted and no key arrived meanwhile
				do
				{
					keyEventReceived = false;
					try
					{
						Thread.yield();
					}
					catch (Exception e)
					{
					}
				}
				while (!paintDone || keyEventReceived);
				repaintPending = false;
				continue;
			}
			if (gameThread == null)
			{
				return;
			}
			try
			{
				Thread.yield();
			}
			catch (Exception e)
			{
			}
		}
	}

	public static final void updateLoadingScreen(int screen, int param)
	{
		if (!engineInitialized)
		{
			return;
		}
		updateTimer();
		setSoftKey(1, " ");
		setSoftKey(2, " ");
		paintLoadingFrame(screen, param);
	}

	public final void hideNotify()
	{
		if (inGame)
		{
			pauseGame();
		}
	}

	public final void showNotify()
	{
		clearKeys();
		repaintPending = true;
	}

	public static final void shutdown()
	{
		gameThread = null;
		stopAllSounds();
		saveOptions();
	}

	public static final void requestExit()
	{
		midlet.exit();
	}

	public static final void pauseGame()
	{
		inGame = false;
		enterMenu();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == this)
		{
			if (command == okCommand)
			{
				queueKeyPress(36);
				return;
			}
			if (command == backCommand)
			{
				queueKeyPress(37);
			}
		}
	}

	public static final void loadOptions()
	{
		saveData = readRecord("ropt");
		// A missing record or one not exactly 35 bytes is replaced by defaults; saveData[0] nonzero
		// means sound on.
		if (saveData == null || saveData.length != 35)
		{
			saveData = new byte[35];
			for (int i = 0; i < 35; i++)
			{
				// The level scores (bytes 3 to 14) and the last score (22, 23) store each byte less
				// 127, so -127 reads back as 0.
				saveData[i] = (byte) (i >= 3 && i < 15 || i == 22 || i == 23 ? -127 : 0);
			}
			saveData[0] = 1;
			saveData[1] = 1;
			saveData[2] = 0;
		}
		// The saved volume moves to savedVolume and saveData[2] is zeroed, so banks load at level
		// 0.
		savedVolume = saveData[2];
		saveData[2] = 0;
	}

	public static final void saveOptions()
	{
		writeRecord("ropt", saveData);
	}

	public static final int addHighScore(int table, String date, int score, int value, int flag, String name)
	{
		if (highScoreTable != table || highScores == null)
		{
			loadHighScores(table);
		}
		int inserted = -1;
		int slot = 0;
		while (slot < 1)
		{
			if (score <= highScores[slot])
			{
				slot++;
				continue;
			}
			if (date == null)
			{
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				int year = now.get(Calendar.YEAR) - 2000;
				date = new StringBuffer().append(now.get(Calendar.DAY_OF_MONTH)).append('/').append(now.get(Calendar.MONTH) + 1).append('/')
						.append(year < 10 ? new StringBuffer("0").append(year).toString()
						: new StringBuffer().append(year).toString()).toString();
			}
			highScores[slot] = score;
			highScores[slot + 1] = slot;
			highScores[slot + 2] = value;
			highScores[slot + 3] = (int) System.currentTimeMillis() / 1000;
			highScores[slot + 4] = flag;
			highScoreTexts[slot] = date;
			highScoreTexts[slot + 1] = name == null ? "" : name;
			inserted = slot;
			break;
		}
		if (inserted < 0)
		{
			return -1;
		}
		// Recompute ranks, equal scores share a rank
		int rank = 1;
		int lastScore = -1;
		for (int i = 0; i < 1; i++)
		{
			if (highScores[i] == lastScore && highScores[i + 4] != 0)
			{
				highScores[i + 1] = rank;
			}
			else
			{
				highScores[i + 1] = i + 1;
				rank = i + 1;
				lastScore = highScores[i];
			}
		}
		saveHighScores();
		return inserted;
	}

	public static final boolean loadHighScores(int table)
	{
		if (highScores == null)
		{
			highScores = new int[5];
			highScoreTexts = new String[2];
		}
		highScoreTable = table;
		byte[] data;
		if ((data = readRecord(new StringBuffer("420").append(highScoreTable).toString())) != null)
		{
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < highScores.length; i++)
				{
					highScores[i] = stream.readInt();
				}
				for (int i = 0; i < highScoreTexts.length; i++)
				{
					highScoreTexts[i] = stream.readUTF();
				}
				return true;
			}
			catch (Exception e)
			{
			}
			return true;
		}
		resetHighScoreTable(table);
		return false;
	}

	public static final boolean saveHighScores()
	{
		if (highScoreTable < 0)
		{
			return false;
		}
		ByteArrayOutputStream stream;
		try
		{
			stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			for (int i = 0; i < highScores.length; i++)
			{
				output.writeInt(highScores[i]);
			}
			for (int i = 0; i < highScoreTexts.length; i++)
			{
				output.writeUTF(highScoreTexts[i]);
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return writeRecord(new StringBuffer("420").append(highScoreTable).toString(), stream.toByteArray());
	}

	public static final void resetAllHighScores()
	{
		// Resets tables 0..6 and keeps highScoreTable as it was.
		int table = highScoreTable;
		for (int i = 0; i < 7; i++)
		{
			resetHighScoreTable(i);
		}
		highScoreTable = table;
	}


  public static final void resetHighScoreTable(int table)
  {
    if (highScores == null) {
      highScores = new int[5];
      highScoreTexts = new String[2];
    }
    highScoreTable = table;
    // Only one entry is kept: highScores holds score, rank, extra value, save time in seconds and
    // 0 at offsets 0 to 4, and highScoreTexts holds the name and an empty string.
    for (int entry = 0; entry < 1; entry++) {
      highScores[entry + 1] = entry + 1;
      highScores[entry] = getDefaultScore(table, entry);
      highScores[entry + 2] = getDefaultScoreExtra(table, entry);
      highScoreTexts[entry] = getDefaultScoreName(table, entry);
      highScores[entry + 4] = 0;
      highScores[entry + 3] = (int) (System.currentTimeMillis() / 1000L);
      highScoreTexts[entry + 1] = "";
    }
    saveHighScores();
  }

  // An empty table: score and extra value 0, so any real score beats it.
  public static final int getDefaultScore(int level, int entry)
  {
    return 0;
  }

  public static final int getDefaultScoreExtra(int level, int entry)
  {
    return 0;
  }

  public static final String getDefaultScoreName(int level, int entry)
  {
    return "---";
  }

  public static final String buildScoreText(int level)
  {
    if (highScoreTable != level) {
      loadHighScores(level);
    }
    StringBuffer buffer = new StringBuffer();
    for (int entry = 0; entry < 1; entry++) {
      buffer.append('\u0014');
      buffer.append(highScores[entry + 1]);
      buffer.append(' ');
      buffer.append(highScoreTexts[entry]);
      buffer.append('\u0015');
      buffer.append(highScores[entry]);
    }
    return buffer.toString();
  }

  // Splits text into lines of the given width. Control characters switch the
  // anchor: '\u0014' left, '\u0016' centred, '\u0015' right, or, on a left
  // aligned line, separates a right-aligned value from its label.
  public static final void layoutText(int fontId, String text, int width, int height)
  {
    int pos = 0;
    int lineStartPos = -1;
    int lastSpace = -1;
    int anchor = 17;
    for (int line = 0; line < 100; line++) {
      lineTexts[line] = null;
      lineValues[line] = null;
    }
    System.gc();
    textWidth = width;
    linesPerPage = height / fontHeight(fontId);
    if (linesPerPage < 1) {
      linesPerPage = 1;
    }
    lineCount = 0;
    int hasValue = 0;
    String keyText = null;
    int valueSep = -1;
    int sawText = 0;
    for (; pos < text.length(); pos++) {
      char ch = text.charAt(pos);
      int breakLine = 0;
      int reuseLastChar = 0;
      int lineEnd = pos;
      int nextAnchor = -1;
      if (ch == '\n') {
        breakLine = 1;
      } else if (ch == '\u0014') {
        breakLine = 1;
        nextAnchor = 20;
      } else if (ch == '\u0016') {
        breakLine = 1;
        nextAnchor = 17;
      } else if (ch == '\u0015') {
        if (anchor == 20) {
          hasValue = 1;
          keyText = text.substring(lineStartPos + 1, pos);
          valueSep = pos;
          ch = ' ';
        } else {
          breakLine = 1;
          nextAnchor = 24;
        }
      } else {
        sawText = 1;
      }
      if (sawText == 0 && nextAnchor != -1) {
        anchor = nextAnchor;
        breakLine = 0;
        nextAnchor = -1;
        lineStartPos++;
      } else if (breakLine == 0) {
        if (stringWidth(fontId, text.substring(lineStartPos + 1, pos)) >= textWidth) {
          breakLine = 1;
          if (hasValue != 0) {
            hasValue = 0;
            lineEnd = valueSep;
            nextAnchor = 24;
          } else if (lastSpace != -1) {
            lineEnd = lastSpace;
          } else {
            lineEnd = pos - 1;
            reuseLastChar = 1;
          }
        }
      }
      if (ch == ' ') {
        lastSpace = pos;
      }
      if (breakLine == 0 && pos == text.length() - 1) {
        breakLine = 1;
        lineEnd = text.length();
      }
      if (breakLine != 0) {
        if (hasValue != 0) {
          lineTexts[lineCount] = keyText;
          lineValues[lineCount] = text.substring(valueSep + 1, lineEnd);
          lineFlags[lineCount] = -65535;
          hasValue = 0;
        } else {
          lineTexts[lineCount] = text.substring(lineStartPos + 1, lineEnd);
          lineFlags[lineCount] = anchor;
        }
        lineStartPos = lineEnd;
        pos = lineEnd;
        if (reuseLastChar != 0) {
          lineStartPos--;
        }
        lineCount++;
        lastSpace = -1;
        sawText = 0;
        if (nextAnchor != -1) {
          anchor = nextAnchor;
        }
      }
    }
    pageCount = 0;
    while (pageCount * linesPerPage < lineCount) {
      pageCount++;
    }
    maxScroll = lineCount - linesPerPage;
    System.gc();
  }

  public static final void drawTextLines(Graphics g, int fontId, int x, int y, int firstLine)
  {
    int line = firstLine;
    int drawn = 0;
    while (line < firstLine + linesPerPage && line < lineCount) {
      if (line >= 0 && line < 100) {
        int lineAnchor = lineFlags[line];
        int drawX = x;
        int hasValue = 0;
        // label with a right-aligned value
        if (lineAnchor == -65535) {
          lineAnchor = 20;
          hasValue = 1;
        }
        if ((lineAnchor & 1) != 0) {
          drawX = x + (textWidth >> 1);
        }
        if ((lineAnchor & 8) != 0) {
          drawX = x + textWidth;
        }
        drawShadowText(g, fontId, lineTexts[line], drawX, y, lineAnchor);
        if (hasValue != 0) {
          // Label lines start at x, so the value's right edge is x + textWidth.
          drawShadowText(g, fontId, lineValues[line], drawX + textWidth, y, 24);
        }
        y += fontHeight(fontId);
        line++;
        continue;
      }
      line++;
    }
  }

  public static final void setMenuItem(int item, int action, int param)
  {
    dataTable[333 + item * 4] = (short) action;
    dataTable[333 + (item * 4 + 1)] = (short) param;
  }

  public static final void showTitle()
  {
    titleShowing = true;
    titleLoaded = false;
    menusInitialized = false;
    pendingMenu = -1;
    resumeMenu = -1;
    dialogOpen = false;
  }

  public static final void setPendingMenu(int menu)
  {
    pendingMenu = menu;
  }

  public static final void enterMenu()
  {
    if (titleShowing) {
      loadSprite(10);
      loadStrings(4);
      saveData[0] = 0;
      confirmItem(9);
      return;
    }
    visibleRows = 98 / fontHeight(0);
    leaveMenu = false;
    resetMenuStack();
    if (gameInProgress) {
      if (resumeMenu != -1) {
        pushMenu(resumeMenu);
        resumeMenu = -1;
      } else {
        pushMenu(2);
      }
      return;
    }
    loadSprite(1);
    loadStrings(0);
    if (!menusInitialized) {
      initMenus();
      menusInitialized = true;
    }
    pushMenu(0);
    if (pendingMenu != -1) {
      pushMenu(pendingMenu);
      pendingMenu = -1;
    }
  }

  public static final void clearTexts()
  {
    pageText = null;
    dialogText = null;
  }

  public static final boolean updateMenu()
  {
    if (titleShowing) {
      if (!titleLoaded && !dialogOpen) {
        loadTitle();
        titleLoaded = true;
      }
      repaintPending = true;
      return true;
    }
    if (leaveMenu) {
      return false;
    }
    // keep the cursor inside the visible rows
    while (scrollTop > cursor) {
      scrollTop--;
    }
    while (scrollTop + visibleRows <= cursor) {
      scrollTop++;
    }
    repaintPending = true;
    return true;
  }

  // Opens a confirmation dialog for items that need one; returns true when the
  // item may run right away.
  public static final boolean confirmItem(int item)
  {
    short param = dataTable[333 + (item * 4 + 1)];
    if (!dialogOpen && param == 1) {
      dialogOpen = true;
      pendingItem = item;
      dialogText = getLabel(item);
      if (dialogText == null) {
        dialogText = replaceParam(strings[54], strings[dataTable[333 + (item * 4 + 3)]], 1);
      }
      layoutText(512, dialogText, 132, 98);
      dialogScroll = 0;
      return false;
    }
    return true;
  }

  public static final void selectItem(int item, int mode)
  {
    // Actions: 1 opens menu param, 4 flips saveData[param], 5 moves a gauge (mode 1 toggles, 2
    // raises, 3 lowers), 2 and 3 run the item once confirmItem allows it.
    short action = dataTable[333 + item * 4];
    short param = dataTable[333 + (item * 4 + 1)];
    if (action == 1 && mode == 1) {
      pushMenu(param);
    }
    if (action == 4 && mode == 1) {
      saveData[param] = (byte) (1 - saveData[param]);
      saveOptions();
      if (param == 0) {
        stopAllSounds();
      }
      if (param == 1 && saveData[1] != 0) {
        vibrate(300);
      }
    }
    if (action == 5) {
      if (mode == 1) {
        adjustSetting(param, 100);
      }
      if (mode == 2) {
        adjustSetting(param, 1);
      }
      if (mode == 3) {
        adjustSetting(param, -1);
      }
      if (param == 0 && saveData[param] == 0) {
        stopAllSounds();
      }
      saveOptions();
    }
    if (action == 2 && mode == 1 && confirmItem(item)) {
      runCommand(item);
    }
    if (action == 3 && mode == 1 && confirmItem(item)) {
      advanceState(item);
    }
  }

  public static final void runCommand(int item)
  {
    if (item == 11) {
      leaveMenu = true;
    }
    if (item == 5) {
      requestExit();
    }
    if (item == 13) {
      popMenu();
    }
    if (item == 14) {
      // Re-selects the stored item while dialogOpen is still true, so confirmItem lets it
      // through. Clearing the flag first would reopen the dialog.
      selectItem(pendingItem, 1);
      dialogOpen = false;
    }
    if (item == 15) {
      dialogOpen = false;
    }
    if (item == 7) {
      resetAllHighScores();
    }
    if (item == 9) {
      saveData[2] = savedVolume;
      if (saveData[2] == 0) {
        saveData[2] = 32;
      }
      saveData[0] = 1;
      setVolume(saveData[2]);
    }
  }

  public static final void handleKey(int keys)
  {
    if (dialogOpen) {
      if (keyMatches(keys, 196612)) {
        selectItem(14, 1);
      }
      if (keyMatches(keys, 87)) {
        selectItem(15, 1);
      }
      if (keyMatches(keys, 131072) && --dialogScroll < 0) {
        dialogScroll = 0;
      }
      if (keyMatches(keys, 131074) && ++dialogScroll >= pageCount - 1) {
        dialogScroll = pageCount - 1;
      }
      return;
    }
    if (titleShowing) {
      if (keyMatches(keys, 262153)) {
        titleShowing = false;
        enterMenu();
      }
      return;
    }
    switch (menuLayout) {
      case 0:
        {
          int step = 0;
          if (keyMatches(keys, 131072)) {
            step = -1;
          }
          if (keyMatches(keys, 131074)) {
            step = 1;
          }
          while (step != 0) {
            blinkOn = true;
            lastBlinkTime = currentTime;
            cursor += step;
            if (cursor < 0) {
              cursor = menuItemCount - 1;
            }
            if (cursor >= menuItemCount) {
              cursor = 0;
            }
            // greyed-out entries are skipped
            short flags = dataTable[333 + (menuItems[cursor] * 4 + 2)];
            if (flags == 0) {
              step = 0;
            }
          }
          int item = menuItems[cursor];
          if (!keyMatches(keys, 196612) && !keyMatches(keys, 131085) && !keyMatches(keys, 131087)) {
            break;
          }
          int mode = 1;
          if (!keyMatches(keys, 196612)) {
            if (keyMatches(keys, 131085)) {
              mode = 2;
            } else if (keyMatches(keys, 131087)) {
              mode = 3;
            }
          }
          selectItem(item, mode);
          break;
        }
      case 1:
        if (keyMatches(keys, 131074)) {
          textScroll++;
        }
        if (keyMatches(keys, 131072)) {
          textScroll--;
        }
        if (textScroll > maxScroll) {
          textScroll = maxScroll;
        }
        if (textScroll < 0) {
          textScroll = 0;
        }
        break;
      case 2:
        handleCustomKey(keys, menuStack[menuDepth]);
        if (keyMatches(keys, 131072) || keyMatches(keys, 131074)) {
          blinkOn = true;
          lastBlinkTime = currentTime;
        }
        return;
      default:
        break;
    }
    if (keyMatches(keys, 87)) {
      if (menuDepth == 0) {
        if (gameInProgress) {
          selectItem(11, 1);
        } else {
          selectItem(5, 1);
        }
        return;
      }
      selectItem(13, 1);
    }
  }

  public static final void resetMenuStack()
  {
    menuDepth = -1;
  }

  public static final void buildMenu()
  {
    int menu = menuStack[menuDepth];
    short offset = dataTable[307 + menu];
    menuLayout = dataTable[185 + offset];
    menuItemCount = 0;
    scrollTop = 0;
    if (menuLayout == 0) {
      for (int slot = 3; slot < dataTable[185 + (offset + 2)] + 3; slot++) {
        short item = dataTable[185 + (offset + slot)];
        // empty slots and hidden items are left out
        if (item != -1 && dataTable[333 + (item * 4 + 2)] != 2) {
          menuItems[menuItemCount] = item;
          menuItemCount++;
        }
      }
      return;
    }
    if (menuLayout == 1) {
      short source = dataTable[185 + (offset + 2)];
      short textId = dataTable[185 + (offset + 3)];
      switch (source) {
        case 1:
          pageText = strings[textId];
          if (menu == 3) {
            pageText = new StringBuffer().append(pageText).append("\n\n").append(strings[2]).toString();
          }
          break;
        case 2:
          if (textId < 256) {
            pageText = buildScoreText(textId);
          }
          break;
        case 3:
          if (textId < 256) {
            pageText = buildStatusText(textId);
          }
          break;
        default:
          break;
      }
      layoutText(512, pageText, 132, 98);
      textScroll = 0;
      menuItemCount++;
      return;
    }
    if (menuLayout == 2) {
      initCustomScreen(menu);
    }
  }

  public static final void pushMenu(int menu)
  {
    if (menuDepth >= 0) {
      cursorStack[menuDepth] = cursor;
    }
    menuDepth++;
    menuStack[menuDepth] = menu;
    cursor = 0;
    buildMenu();
  }

  public static final void popMenu()
  {
    menuDepth--;
    cursor = cursorStack[menuDepth];
    buildMenu();
  }

  public static final int findItemIndex(int menu, int item)
  {
    short offset = dataTable[307 + menu];
    for (int index = 0; index < dataTable[185 + (offset + 2)]; index++) {
      if (dataTable[185 + (offset + 3 + index)] == item) {
        return index;
      }
    }
    return -1;
  }

  public static final void insertItem(int menu, int item, int beforeItem)
  {
    int index = findItemIndex(menu, beforeItem);
    short offset = dataTable[307 + menu];
    for (int slot = dataTable[185 + (offset + 2)] - 1; slot > index; slot--) {
      dataTable[185 + (offset + slot + 3)] = dataTable[185 + (offset + slot + 2)];
    }
    dataTable[185 + (offset + index + 3)] = (short) item;
  }

  public static final void removeItem(int menu, int item)
  {
    int index = findItemIndex(menu, item);
    short offset = dataTable[307 + menu];
    short count = dataTable[185 + (offset + 2)];
    for (int slot = index; slot < count - 1; slot++) {
      dataTable[185 + (offset + slot + 3)] = dataTable[185 + (offset + slot + 4)];
    }
    dataTable[185 + (offset + count + 2)] = -1;
  }

  public static final void drawScrollArrows(boolean canScrollUp, boolean canScrollDown)
  {
    int centerY = 175 - fontHeight(0) + (fontHeight(0) >> 1);
    int size = fontHeight(0) >> 1;
    int halfWidth = size;
    graphics.setColor(0);
    if (canScrollUp) {
      fillTriangle(graphics, 88 - halfWidth, centerY - 1, 88, centerY - size - 1, 88 + halfWidth, centerY - 1);
    }
    if (canScrollDown) {
      fillTriangle(graphics, 88 - halfWidth, centerY + 1, 88, centerY + size + 1, 88 + halfWidth, centerY + 1);
    }
    graphics.setColor(16777215);
    centerY--;
    if (canScrollUp) {
      fillTriangle(graphics, 89 - halfWidth, centerY - 1, 89, centerY - size - 1, 89 + halfWidth, centerY - 1);
    }
    if (canScrollDown) {
      fillTriangle(graphics, 89 - halfWidth, centerY + 1, 89, centerY + size + 1, 89 + halfWidth, centerY + 1);
    }
  }

  public static final void drawSideArrows(boolean left, boolean right)
  {
    int centerY = 175 - fontHeight(0) + (fontHeight(0) >> 1);
    int size = fontHeight(0) >> 1;
    int tip = (size & 1) != 0 ? size : size + 1;
    graphics.setColor(0);
    if (left) {
      fillTriangle(graphics, 87, centerY - size, 88 - tip, centerY, 87, centerY + size);
    }
    if (right) {
      fillTriangle(graphics, 89, centerY - size, 88 + tip, centerY, 89, centerY + size);
    }
    graphics.setColor(16777215);
    centerY--;
    if (left) {
      fillTriangle(graphics, 88, centerY - size, 89 - tip, centerY, 88, centerY + size);
    }
    if (right) {
      fillTriangle(graphics, 90, centerY - size, 89 + tip, centerY, 90, centerY + size);
    }
  }

  public static final void drawSoftKeys(int leftText, int rightText)
  {
    shadowColor = 0;
    graphics.setColor(7385061);
    if (leftText != -1) {
      drawShadowText(graphics, 512, strings[leftText], 2, 175 - fontHeight(0), 20);
    }
    if (rightText != -1) {
      drawShadowText(graphics, 512, strings[rightText], 174, 175 - fontHeight(0), 24);
    }
  }

  public static final void paintMenu()
  {
    setClipRect(graphics, 0, 0, 176, 176);
    if (menuLayout == 0) {
      fontHeight(0);
    }
    if (dialogOpen) {
      drawSlotPanel();
      graphics.setColor(7385061);
      drawTextLines(graphics, 512, 22, 45, dialogScroll * linesPerPage);
      boolean canScrollUp = false;
      if (dialogScroll > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (dialogScroll < pageCount - 1) {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeys(52, 53);
      return;
    }
    if (titleShowing) {
      drawScene();
      drawSoftKeys(157, -1);
      return;
    }
    drawSlotPanel();
    int y = 45;
    int leftKey = -1;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    if (menuDepth > 0) {
      rightKey = 56;
    } else if (gameInProgress) {
      rightKey = 59;
    } else {
      rightKey = 58;
    }
    switch (menuLayout) {
      case 0:
        for (int row = scrollTop; row < menuItemCount && row - scrollTop < visibleRows; row++) {
          int entry = menuItems[row] * 4;
          short action = dataTable[333 + entry];
          short param = dataTable[333 + (entry + 1)];
          short flags = dataTable[333 + (entry + 2)];
          short textId = dataTable[333 + (entry + 3)];
          String label = strings[textId];
          int color = 7385061;
          if (action == 4) {
            String prefix = new StringBuffer().append(label).append(" : ").toString();
            if (saveData[param] == 1) {
              label = new StringBuffer().append(prefix).append(strings[60]).toString();
            } else {
              label = new StringBuffer().append(prefix).append(strings[61]).toString();
            }
          }
          int textX = 88;
          if (action == 5) {
            label = new StringBuffer().append(label).append(" : ").toString();
            int labelWidth = stringWidth(512, label);
            int gaugeX = 88 - (labelWidth + gaugeWidth(param) >> 1) + labelWidth;
            textX = gaugeX - (labelWidth >> 1);
            if (param == 0) {
              // The volume row shows the level in saveData[2], not the on/off flag in saveData[0].
              drawGauge(graphics, gaugeX, y, gaugeWidth(2), fontHeight(0), saveData[2], 2);
            } else {
              drawGauge(graphics, gaugeX, y, gaugeWidth(param), fontHeight(0), saveData[param], param);
            }
            if (row == cursor) {
              drawSideArrows(true, true);
            }
          }
          if (flags == 1) {
            color = 5592405;
          } else if (row == cursor) {
            color = 16777215;
            if (action != 4 && action != 5) {
              leftKey = 55;
            } else {
              leftKey = 57;
            }
          }
          shadowColor = 0;
          graphics.setColor(color);
          drawShadowText(graphics, 512, label, textX, y, 17);
          y += fontHeight(0) + 1;
        }
        if (scrollTop > 0) {
          canScrollUp = true;
        }
        if (scrollTop < menuItemCount - visibleRows) {
          canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(leftKey, rightKey);
        return;
      case 1:
        {
          graphics.setColor(7385061);
          drawTextLines(graphics, 512, 22, 45, textScroll);
          if (textScroll > 0) {
            canScrollUp = true;
          }
          if (textScroll < maxScroll) {
            canScrollDown = true;
          }
          drawScrollArrows(canScrollUp, canScrollDown);
          drawSoftKeys(-1, rightKey);
          return;
        }
      case 2:
        updateAndRender(menuStack[menuDepth]);
        break;
      default:
        break;
    }
  }

  public static final void adjustSetting(int setting, int delta)
  {
    if (setting == 0) {
      // 100 toggles the volume between off and full
      if (delta == 100) {
        // Volume lives in saveData[2] in steps of 8 from 0 to 64. saveData[0] follows it as the
        // on/off flag.
        if (saveData[2] > 0) {
          saveData[2] = 0;
        } else {
          saveData[2] = 64;
        }
      } else if (delta > 0) {
        if ((saveData[2] += 8) > 64) {
          saveData[2] = 0;
        }
      } else if ((saveData[2] -= 8) < 0) {
        saveData[2] = 64;
      }
      if (saveData[2] == 0) {
        saveData[0] = 0;
      } else {
        saveData[0] = 1;
      }
      setVolume(saveData[2]);
      return;
    }
  }

  public static final int gaugeWidth(int setting)
  {
    return 44;
  }

  public static final void drawGauge(Graphics g, int x, int y, int width, int height, int value, int setting)
  {
    // bar spacing in 8.8 fixed point
    int step = (width << 8) / 8;
    for (int bar = 0; bar < 8; bar++) {
      if (value * 8 >> 6 > bar) {
        g.setColor(-1);
      } else {
        g.setColor(-12303292);
      }
      int barHeight = (bar + 1) * (height - 2) / 9;
      if (barHeight <= 0) {
        barHeight = 1;
      }
      g.fillRect(x + bar * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
    }
  }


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

            for (int row = y << 8; row < y + height << 8; row += step) {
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
            cosTable = new int[360];
            // The cosine table (held in cosTable) is built at 2^30 scale so rounding error stays
            // small over 88 recurrence steps; shifting right by 14 brings 1 << 30 down to 65536,
            // the 16.16 value of 1.0.
            long previous = 1073741824L;
            long current = 1073578287L;
            cosTable[0] = (int) (previous >> 14);
            cosTable[1] = (int) (current >> 14);

            for (int angle = 2; angle < 90; ++angle) {
                long next = ((current * 2147156574L) >> 30) - previous;
                cosTable[angle] = (int) (next >> 14);
                previous = current;
                current = next;
            }

            cosTable[90] = 0;

            int angle;
            for (angle = 89; angle > 0; --angle) {
                cosTable[angle + 90] = -cosTable[90 - angle];
            }

            cosTable[180] = -65536;

            for (angle = 179; angle > 0; --angle) {
                cosTable[angle + 180] = cosTable[180 - angle];
            }

            // sinTable[a] reads cosine 270 degrees later, so sinTable[90] = cosTable[0] = 65536 and
            // sinTable[0] = cosTable[270] = 0.
            for (angle = 359; angle >= 0; --angle) {
                sinTable[angle] = cosTable[(angle + 270) % 360];
            }
        }

    }

    public static final int hash(int seed) {
        seed ^= seed << 13;
        return (seed * (seed * seed * 15731 + 789221) + 1376312589) & Integer.MAX_VALUE;
    }

    public static final void paintLoadingFrame(int ignoredX, int ignoredY) {
        if (lastOverlayPaintTime > currentTime) {
            lastOverlayPaintTime = 0;
        }

        if (currentTime - lastOverlayPaintTime > 100) {
            paintOverlayNow();
            lastOverlayPaintTime = currentTime;
            ++cycle;
        }

    }

    public static final void drawLoadingScreen() {
        drawPanel(-2, -2, 0, 0, 45527, 16758091, 31931, 16745238, 31931, true, false);
        if (stateLoaded) {
            drawFrame(graphics, 43 + cycle * 10 % 6, cycle * 5 % 176, 159, 3, 0);
            String hint;
            if ((hint = strings[81]) != null) {
                shadowColor = 0;
                graphics.setColor(16758091);
                drawShadowText(graphics, 513, hint, 88, 88, 33);
            }
        }

    }

    public static final int blendColor(int fromColor, int toColor, int amount) {
        int inverse = 256 - amount;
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
            g.setColor(blendColor(fromColor, toColor, band * 256 / steps));
            if (horizontal) {
                g.fillRect(position >> 8, y, step + 255 >> 8, height);
            } else {
                g.fillRect(x, position >> 8, width, step + 255 >> 8);
            }

            position += step;
        }

    }

    public static final void initMenus() {
        removeItem(0, 3);
        insertItem(0, 20, 4);
        updateContinueItem();
        updateSlots();
        initialized = true;
    }

    public static final void advanceState(int action) {
        if (action == 1) {
            pushMenu(7);
            saveData[21] = 0;
            updateContinueItem();
            roundsWon = 0;
        }

        if (action == 0) {
            levelIndex = saveData[20];
            roundsWon = saveData[21];
            saveData[(levelIndex - 1) * 2 + 3] = (byte) (((saveData[22] + 127 << 8 | saveData[23] + 127 & 255) >> 8) - 127);
            saveData[(levelIndex - 1) * 2 + 3 + 1] = (byte) ((saveData[22] + 127 << 8 | saveData[23] + 127 & 255) - 127 & 255);
            roundListScroll = 0;
            pushMenu(8);
            gameScreen = 3;
        }

        if (action == 12) {
            leaveMenu = true;
            requestExitToMenu();
            updateContinueItem();
            updateSlots();
        }

        clearKeys();
    }

    // Bit n of saveData[15] is set once level n is reached. Level 0, the training, is always open.
    public static final boolean isFlagSet(int level) {
        return level == 0 || (saveData[15] & 1 << level) != 0;
    }

    public static final void updateContinueItem() {
        if (saveData[21] != 0) {
            dataTable[335] = 0;
            setMenuItem(1, 3, 1);
        } else {
            dataTable[335] = 2;
            setMenuItem(1, 3, 0);
        }

    }

    public static final void updateSlots() {
        if (!isFlagSet(1)) {
            dataTable[415] = 1;
        } else {
            dataTable[415] = 0;
            int slot = 0;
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

            // teamPlayers holds a pair a round after the first pair, so at most teamPlayers.length / 2 - 1
            // rounds can be unlocked.
            if (unlocked > teamPlayers.length / 2 - 1) {
                unlocked = teamPlayers.length / 2 - 1;
            }

            for (index = 0; index < unlocked; ++index) {
                dataTable[333 + ((21 + teamPlayers[(1 + index) * 2]) * 4 + 2)] = 0;
                dataTable[333 + ((21 + teamPlayers[(1 + index) * 2 + 1]) * 4 + 2)] = 0;
            }
        }

    }

    public static final String buildStatusText(int index) {
        String[] values = new String[7];
        int total = 0;

        // loadHighScores refills highScores for each level. Its first entry is taken per level, and the
        // total is put in the seventh placeholder.
        for (int level = 1; level < 7; ++level) {
            loadHighScores(level);
            values[level - 1] = ((new StringBuffer()).append(highScores[0])).toString();
            total += highScores[0];
        }

        values[6] = ((new StringBuffer()).append(total)).toString();
        return formatString(strings[72], values);
    }

    public static final String getLabel(int id) {
        if (id == 1) {
            return strings[71];
        } else {
            return null;
        }
    }

    public static final void drawSlotPanel() {
        drawDialog(!gameInProgress);
        int rating;
        if ((rating = menuStack[menuDepth] - 10) >= 0 && rating < 10) {
            drawFrame(graphics, 58 + rating, 154, 34, 40, 0);
            drawSkillPips(22, 25, rating);
        } else {
            boolean showHint = false;
            if (!gameInProgress && initialized) {
                showHint = true;
            }

            if (showHint) {
                drawFrame(graphics, 13, 88, 2, 17, 0);
            }
        }

    }

    public static final void loadTitle() {
        titleStartTime = -1;
        initSinTables();
        loadSoundBank(0);
        loadStrings(0);
        loadSprite(1);
        loadSprite(13);
        playSound(4, 128, 1);
        // titleStartTime is -1 while loading and is then set to the current time, so drawScene counts
        // elapsed time from the end of loading.
        titleStartTime = currentTime;
    }

    public static final void drawScene() {
        int topColor = 7935189;
        int bottomColor = 16758091;
        graphics.setColor(bottomColor);
        graphics.fillRect(0, 0, 176, 176);
        int elapsed = currentTime - titleStartTime;
        int rise = elapsed * 176 >> 13;
        int horizon = 110;
        int shift = 0;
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

            if (panelX > 11) {
                panelX = 11;
            }

            if (panelY > 34) {
                panelY = 34;
                instance.keyPressed(dataTable[4] - 50);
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
                int wave = (100 - line << 8) / (line + 1);
                int sourceRow = 100 - line - (176 - rise + offset - waterTop) - 50 + ((sinTable[(line + wave + (currentTime >> 2)) % 360] * 4) >> 16);
                if (sourceRow >= 0 && sourceRow < 100) {
                    drawSpriteClipped(graphics, 76, 88, waterTop + line, 17, 73, 1, 0, sourceRow);
                }
            }
        }

        setClipRect(graphics, 0, 0, 176, 176);
    }

    public static final void drawPolygons(Graphics g, int[] shapes, int color, int x, int y, int swayX, int swayY, int scale, boolean alternate) {
        if (shapes != null) {
            g.setColor(color);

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
                int x2 = x + (((bendX + midX) * scale >> 7) + ((bendX * shapeSwayX * scale) >> 17));
                int y2 = y + (((bendY + midY) * scale >> 7) + ((bendY * shapeSwayY * scale) >> 17));
                int x3 = x + (endX * scale >> 7);
                int y3 = y + (endY * scale >> 7);
                fillTriangle(g, x1, y1, x2, y2, x3, y3);
            }

        }
    }

    public static final void drawLayers(Graphics g, int color, int layerX, int layerY, int gridX, int groundY) {
        int swayX = layerSwayX;
        int swayY = layerSwayY;
        drawPolygons(g, layerA, color, layerX, layerY, swayX, swayY, 176, false);
        drawPolygons(g, layerB, color, gridX, layerY + 88, swayX, swayY, 176, false);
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

        layerSwayX = sinTable[(currentTime * 19 >> 8) % 360] >> 8;
        layerSwayY = sinTable[(currentTime * 23 >> 8) % 360] >> 8;
        setClipRect(graphics, 0, 0, 176, 176);
        graphics.setColor(backColor);
        graphics.fillRect(0, 0, 176, 143);
        if (withLayers) {
            drawLayers(graphics, outerLayerColor, layerX, layerY, gridX, groundY);
        }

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

    public static final int vectorLength(int x, int y, int z) {
        return sqrtApprox(multiplyHigh(x, x) + multiplyHigh(y, y) + multiplyHigh(z, z));
    }

    public static final int multiplyHigh(int a, int b) {
        return (a >> 8) * (b >> 8);
    }

    public static final int divideFixed(int numerator, int denominator) {
        numerator = (numerator << 14) / denominator;
        numerator <<= 2;
        return numerator;
    }

    // Square root in 16.16 fixed point by eight Newton iterations.
    public static final int sqrtApprox(int value) {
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

        if (targetY < 16) {
            targetY = 16;
        }

        // cameraFixedY holds Y with 8 fraction bits; 4096 is the same floor of 16 applied to targetY.
        if (cameraFixedY < 4096) {
            cameraFixedY = 4096;
        }

        damping = 140;
        int targetFixedY = targetY << 8;
        int signX = 1;
        int signY = 1;
        int dx = targetX - curX;
        int dy = targetFixedY - cameraFixedY;
        if (dx < 0) {
            dx = -dx;
            signX = -1;
        }

        if (dy < 0) {
            dy = -dy;
            signY = -1;
        }

        // Each call moves only clockStep/256 of the remaining distance. With clockStep 64 it
        // covers a quarter of the gap, with 0 it never moves, and at 256 or more it snaps to the
        // target.
        int maxDx = dx * clockStep >> 8;
        int maxDy = dy * clockStep >> 8;
        if (dx > maxDx) {
            dx = maxDx;
        }

        if (dy > maxDy) {
            dy = maxDy;
        }

        curX += dx * signX;
        cameraFixedY += dy * signY;
        cameraX = curX;
        cameraY = cameraFixedY >> 8;
    }

    public static final void scrollToSlot(int index) {
        scrollToSprite(index, 3);
    }

    public static final void scrollToSprite(int index, int speed) {
        int spriteX = sprites[index].x;
        int spriteY = sprites[index].yOff >> 7;
        smoothScroll(spriteX, 16 + spriteY - 171, speed);
    }

    public static final int spriteOffset(int index) {
        int depth = (depthScale * depthTable[index] >> 16) + 230;
        if (depth == 0) {
            depth = 1;
        }

        return 88 + -cameraX / depth - 176;
    }

    public static final void drawRepeatedX(int frame, int x, int y) {
        int frameWidth = getFrameWidth(frame);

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


    public static final void updateInput(int mode) {
        if (mode != 7 && gameScreen != 2) {
            if (mode == 8 || gameScreen == 3) {
                canScrollUp = true;
                canScrollDown = true;
                if (isKeyDown(131072)) {
                    roundListScrollDir = 1;
                } else if (isKeyDown(131074)) {
                    roundListScrollDir = -1;
                } else {
                    roundListScrollDir = 0;
                }
                // scroll towards the selected row until it is reached
                if (!rowScrollDone) {
                    // roundListScroll is in 8.8 fixed point. The target for row roundsWon is -(row height)
                    // * roundsWon pixels, where a row is three font heights.
                    if (roundListScroll >> 8 < -(fontHeight(0) * 3) * roundsWon) {
                        roundListScrollDir = 1;
                    } else if (roundListScroll >> 8 > -(fontHeight(0) * 3) * roundsWon) {
                        roundListScrollDir = -1;
                    }
                }
                roundListScroll += roundListScrollDir * (frameDelta << 4);
                if (!rowScrollDone) {
                    // If the move passes the target, the position snaps onto it and rowScrollDone is set.
                    // The automatic scroll then stops, and further movement comes only from the
                    // keys.
                    if (roundListScrollDir == 1) {
                        if (roundListScroll >> 8 > -(fontHeight(0) * 3) * roundsWon) {
                            roundListScroll = -(fontHeight(0) * 3) * roundsWon << 8;
                            roundListScrollDir = 0;
                            rowScrollDone = true;
                        }
                    } else if (roundListScrollDir == -1 && roundListScroll >> 8 < -(fontHeight(0) * 3) * roundsWon) {
                        roundListScroll = -(fontHeight(0) * 3) * roundsWon << 8;
                        roundListScrollDir = 0;
                        rowScrollDone = true;
                    }
                }
                int listTop;
                int scrollMin;
                if ((scrollMin = (listTop = -(fontHeight(0) * 3 * 4 - 117) << 8) - 6912) >= 0) {
                    scrollMin = 0;
                    canScrollUp = false;
                }
                if (roundListScroll <= scrollMin) {
                    roundListScroll = scrollMin;
                    canScrollUp = false;
                }
                if (roundListScroll >= 0) {
                    roundListScroll = 0;
                    canScrollDown = false;
                }
            }
            return;
        }
        // Both values must be non-negative before they are taken modulo levelCount. Adding
        // levelCount to both keeps their difference and their residues.
        while (levelIndex < 0 || previousLevelIndex < 0) {
            levelIndex += levelCount;
            previousLevelIndex += levelCount;
        }
        // the slide between two entries is over after 500 ticks
        if (currentTime - slideStartTime > 500) {
            previousLevelIndex = levelIndex;
        }
    }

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

    // Menus 7 (level carousel) and 8 (round list) are drawn by renderScreen. The modulus counts the
    // levels reached so far: 6, or 7 once level 6 is open.
    public static final void initCustomScreen(int menu) {
        levelCount = isFlagSet(6) ? 7 : 6;
        if (levelIndex < 0) {
            levelIndex = saveData[20];
        }
        previousLevelIndex = levelIndex;
        slideStartTime = currentTime;
        rowScrollDone = false;
        // The carousel shows each level's best score.
        for (int level = 1; menu == 7 && level < 7; level++) {
            loadHighScores(level);
            levelBestScores[level] = highScores[0];
        }
    }

    // Keys of the custom screens, from the menu (menu 7 or 8) and in game (gameScreen 2 or 3).
    public static final void handleCustomKey(int keys, int menu) {
        if (menu == 7) {
            if (keyMatches(keys, 131087) || keyMatches(keys, 131085)) {
                previousLevelIndex = levelIndex;
                levelIndex += keyMatches(keys, 131085) ? 1 : -1;
                slideStartTime = currentTime;
            }
            updateInput(7);
            if (keyMatches(keys, 196612) && isFlagSet(levelIndex % levelCount)) {
                if (levelIndex % levelCount == 0) {
                    // The training has no rounds to choose from.
                    setupRound();
                    leaveMenu = true;
                } else {
                    gameScreen = 3;
                    if (!inGame) {
                        pushMenu(8);
                    }
                }
                return;
            }
        }
        if (menu == 8 && keyMatches(keys, 196612)) {
            gameScreen = 4;
            leaveMenu = true;
            return;
        }
        if (keyMatches(keys, 87) && !inGame) {
            selectItem(13, 1);
        }
    }

    public static final void updateAndRender(int mode) {
        updateInput(mode);
        renderScreen(mode);
    }

    /**
     * Draws five pips 12 px apart. The first skillPips[player] use frame 57 and the rest frame 56,
     * so a count of 3 gives 57, 57, 57, 56, 56.
     */
    public static final void drawSkillPips(int x, int y, int player) {
        byte filled = skillPips[player];
        for (int i = 0; i < 5; i++) {
            int frame = 56;
            if (filled > i) {
                frame++;
            }
            drawFrame(graphics, frame, x, y, 6, 0);
            x += 12;
        }
    }

    public static final void renderScreen(int mode) {
        while (levelIndex < 0) {
            levelIndex += levelCount;
            previousLevelIndex += levelCount;
        }
        // current and previous pick entries, and panelColors holds four colours per entry. An entry
        // whose flag is not set shows icon 7.
        int current = levelIndex % levelCount;
        int previous = previousLevelIndex % levelCount;
        int currentIcon = current;
        if (!isFlagSet(current)) {
            currentIcon = 7;
        }
        int previousIcon = previous;
        if (!isFlagSet(previous)) {
            previousIcon = 7;
        }
        int color0 = panelColors[current * 4];
        int color1 = panelColors[current * 4 + 1];
        int color2 = panelColors[current * 4 + 2];
        int color3 = panelColors[current * 4 + 3];
        if (gameScreen == 5) {
            // result screen: tally each stage into the score
            drawPanel(5, 1 + (fontHeight(513) << 1) + 6, 165, fontHeight(0) * 5, color0, color1, color2, color3, 16777215, true, false);
            // The title shows the row number one-based, as roundsWon + 1.
            drawFrame(graphics, 31 + currentIcon, 0, -3, 20, 0);
            String levelNumber = new StringBuffer().append(roundsWon + 1).toString();
            String title = replaceParam(strings[35], levelNumber, 1);
            graphics.setColor(16777215);
            shadowColor = 0;
            drawShadowText(graphics, 513, title, 40, 5, 20);
            drawTextLines(graphics, 0, 13, 1 + (fontHeight(513) << 1) + 6 + 8, 0);
            String label = strings[39 + resultStage];
            if (resultStage == 0) {
                String correct = new StringBuffer().append(pointsWon).toString();
                String wrong = new StringBuffer().append(pointsLost).toString();
                String[] args = {correct, wrong};
                label = formatString(strings[39], args);
            }
            int slide = 0;
            if (activeTime - resultStartTime < 500) {
                slide = 500 - (activeTime - resultStartTime) >> 3;
            } else if (activeTime - resultStartTime > 1500 && resultStage < 5) {
                slide = activeTime - resultStartTime - 1000 - 500 >> 3;
                if (activeTime - resultStartTime > 2000 && resultStage < 5) {
                    resultStage++;
                    // Stage 1 is shown only when pointsWon is at least 5 and pointsLost is 0.
                    // Otherwise it is skipped straight to stage 2.
                    if (resultStage == 1 && (pointsWon < 5 || pointsLost != 0)) {
                        resultStage++;
                    }
                    tallyCount = 0;
                    displayedStep = 0;
                    resultStartTime = activeTime;
                }
            } else {
                int target = 0;
                if (resultStage == 0) {
                    target = pointsWon - pointsLost;
                }
                if (resultStage == 1) {
                    target = 1;
                }
                if (resultStage == 2) {
                    target = blockCount;
                }
                if (resultStage == 3) {
                    target = bounceShotCount;
                }
                if (resultStage == 4) {
                    target = bonusPlayCount;
                }
                if (target < 0) {
                    target = 0;
                }
                tallyCount = (activeTime - resultStartTime - 500) / 150;
                if (tallyCount > target) {
                    tallyCount = target;
                }
            }
            String secondLabel = null;
            if (resultStage == 5) {
                if (pointsWon >= 5) {
                    label = strings[46];
                    secondLabel = strings[47];
                } else {
                    label = strings[48];
                    secondLabel = strings[49];
                }
            }
            // displayedStep counts the steps already paid out. A frame that repeats the same
            // tallyCount adds nothing, and a jump of several steps pays each step once.
            if (tallyCount != displayedStep && resultStage < 5) {
                if (tallyCount != 0) {
                    for (int step = displayedStep; step < tallyCount; step++) {
                        displayedTotal += stagePoints[resultStage];
                        scoreTallied += stagePoints[resultStage];
                        // the level's score is kept as two bytes offset by 127
                        int levelScore = (saveData[(current - 1) * 2 + 3] + 127 << 8 | saveData[(current - 1) * 2 + 1 + 3] + 127 & 255) + stagePoints[resultStage];
                        saveData[(current - 1) * 2 + 3] = (byte) ((levelScore >> 8) - 127);
                        saveData[(current - 1) * 2 + 1 + 3] = (byte) (levelScore - 127 & 0xff);
                        saveData[22] = (byte) ((levelScore >> 8) - 127);
                        saveData[23] = (byte) (levelScore - 127 & 0xff);
                    }
                }
                displayedStep = tallyCount;
            }
            setClipRect(graphics, 5, 1 + (fontHeight(513) << 1) + 6, 165, fontHeight(0) * 3);
            if (secondLabel == null) {
                drawShadowText(graphics, 0, label, 15 - slide, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3), 20);
                String amount = "";
                if (resultStage != 1) {
                    String withCount = new StringBuffer().append(amount).append(tallyCount).toString();
                    amount = new StringBuffer().append(withCount).append('x').toString();
                }
                drawDigits(new StringBuffer().append(amount).append(stagePoints[resultStage]).toString(), 160 + slide,
                        1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3), 24);
            } else {
                int spaceHalf = stringWidth(0, " ") >> 1;
                drawShadowText(graphics, 0, label, 87 - slide - spaceHalf, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3), 24);
                drawShadowText(graphics, 0, secondLabel, 87 + slide + spaceHalf, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3), 20);
            }
            setClipRect(graphics, 0, 0, 176, 176);
            drawShadowText(graphics, 0, strings[44], 15, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 2, 20);
            drawDigits(new StringBuffer().append(displayedTotal).toString(), 160, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 2, 24);
            drawShadowText(graphics, 0, strings[45], 15, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 3, 20);
            drawDigits(new StringBuffer().append(saveData[(current - 1) * 2 + 3] + 127 << 8 | saveData[(current - 1) * 2 + 1 + 3] + 127 & 255).toString(),
                    160, 1 + (fontHeight(513) << 1) + 6 + (fontHeight(0) * 3 >> 3) + fontHeight(0) * 3, 24);
            drawSoftKeys(37, -1);
            return;
        }
        if (gameScreen == 6) {
            drawPanel(5, 26, 165, 128, color0, color1, color2, color3, 16777215, true, false);
            drawTextLines(graphics, 0, 13, 34, seriesTextPage * linesPerPage);
            shadowColor = 0;
            graphics.setColor(16777215);
            drawFrame(graphics, 39, 0, 0, 20, 0);
            // a sparkle appears at random places, then pauses
            if (sparkleCount < 5) {
                drawFrame(graphics, 40 + (sparkleFrame >> 8), sparkleX, sparkleY, 3, 0);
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
            drawShadowText(graphics, 513, strings[73 + current], 41, 6, 20);
            fontHeight(513);
            boolean bcanLeft = false;
            // The arrows show whether seriesTextPage can still move down to 0 or up to pageCount - 1.
            if (seriesTextPage != 0) {
                bcanLeft = true;
            }
            boolean bcanRight = false;
            if (seriesTextPage < pageCount - 1) {
                bcanRight = true;
            }
            drawScrollArrows(bcanLeft, bcanRight);
            drawSoftKeys(37, -1);
            return;
        }
        if (mode != 7 && gameScreen != 2) {
            if (mode != 8 && gameScreen != 3) {
                if (gameScreen == 4) {
                    drawPanel(5, 26, 165, fontHeight(0) * 2, color0, color1, color2, color3, 16777215, true, false);
                    drawFrame(graphics, 31 + currentIcon, 0, -3, 20, 0);
                    String levelNumber = new StringBuffer().append(roundsWon + 1).toString();
                    shadowColor = 0;
                    graphics.setColor(16777215);
                    drawShadowText(graphics, 513, new StringBuffer().append(replaceParam(strings[35], levelNumber, 1)).toString(), 40, 5, 20);
                    drawFrame(graphics, 69, 15, 26 + (fontHeight(0) * 2 >> 1) - 7, 20, 0);
                    drawFrame(graphics, 68, 3, 26 + (fontHeight(0) * 2 >> 1) + 7, 36, 0);
                    drawShadowText(graphics, 0, strings[82], 102, 26 + (fontHeight(0) * 2 >> 1) - (fontHeight(0) >> 1), 17);
                    graphics.setColor(0);
                    drawShadowText(graphics, 0, strings[36], 88, 26 + fontHeight(0) * 2 + fontHeight(0), 33);
                    graphics.setColor(color1);
                    graphics.fillRect(5, 26 + fontHeight(0) * 2 + fontHeight(0) + 2, 165, fontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(5, 26 + fontHeight(0) * 2 + fontHeight(0) + 2, 165, fontHeight(0) * 3);
                    // Each row has two bytes in teamPlayers at (current * 4 + row - 3) * 2, and the
                    // odd one is read as first.
                    byte first = teamPlayers[(-3 + current * 4 + roundsWon) * 2 + 1];
                    byte second = teamPlayers[(-3 + current * 4 + roundsWon) * 2];
                    graphics.setColor(16777215);
                    drawSkillPips(9, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - (fontHeight(0) >> 1), first);
                    drawSkillPips(9, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + (fontHeight(0) >> 1), second);
                    drawShadowText(graphics, 0, strings[83 + first], 75, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - 1, 36);
                    drawShadowText(graphics, 0, strings[83 + second], 75, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + 1, 20);
                    drawFrame(graphics, 58 + first, 163, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) + 7, 40, 0);
                    drawFrame(graphics, 58 + second, 173, 26 + fontHeight(0) * 2 + fontHeight(0) + 2 + (fontHeight(0) * 3 >> 1) - 7, 24, 0);
                    drawSoftKeys(37, -1);
                    return;
                }
                if (gameScreen == 7) {
                    // fade reaches 500 after 2000 ticks. blendColor then holds the panel in the
                    // colours at panelColors[28] to [31].
                    int fade = currentTime - slideStartTime >> 2;
                    int fadeColor0 = blendColor(panelColors[current * 4], panelColors[28], fade, 500);
                    int fadeColor1 = blendColor(panelColors[current * 4 + 1], panelColors[29], fade, 500);
                    int fadeColor2 = blendColor(panelColors[current * 4 + 2], panelColors[30], fade, 500);
                    int fadeColor3 = blendColor(panelColors[current * 4 + 3], panelColors[31], fade, 500);
                    drawPanel(5, 88 - (fontHeight(0) * 2 >> 1), 165, fontHeight(0) * 2, fadeColor0, fadeColor1, fadeColor2, fadeColor3, 16777215, true, false);
                    shadowColor = 0;
                    graphics.setColor(16777215);
                    drawShadowText(graphics, 512, strings[38], 88, 88 - (fontHeight(0) * 2 >> 1) + (fontHeight(0) * 2 >> 1) - (fontHeight(0) >> 1), 17);
                    bounceProgress += clockStep + (bounceProgress >> 2) / 360 * 15;
                    int angle;
                    int turns = (angle = bounceProgress >> 2) / 360;
                    int bounce;
                    for (bounce = (angle >> 1) % 360; bounce >= 180; bounce -= 180) {}
                    if (bounce < 0) {
                        bounce = 0;
                    }
                    int arc;
                    if ((arc = angle / 15 % 180) < 0) {
                        arc = 0;
                    }
                    if (angle / 15 >= 90) {
                        arc = 89;
                    }
                    int x = -8 + ((sinTable[arc] >> 8) * 154 >> 8);
                    // each bounce is lower than the previous one
                    int y = 88 - (fontHeight(0) * 2 >> 1) - sinTable[bounce] / (1024 + 512 * turns * turns);
                    if (turns >= 4) {
                        y = 88 - (fontHeight(0) * 2 >> 1);
                    } else {
                        animFrame = currentTime >> 7;
                    }
                    int frame = 43 + animFrame % 6;
                    if (angle < 2200) {
                        drawFrame(graphics, frame, x, y, 33, 0);
                    }
                    setClipRect(graphics, 0, 0, 176, 88 - (fontHeight(0) * 2 >> 1));
                    for (int i = 0; i < 8; i++) {
                        int start = 1800 + i * 50;
                        if (angle > start && angle < start + 400) {
                            for (int j = 0; j < 3; j++) {
                                int puffY = 88 - (fontHeight(0) * 2 >> 1) - (angle - start >> 3) + (nextRandom() & 1) + 3;
                                int puffFrame = (angle - start) * 5 / 400;
                                drawFrame(graphics, 50 + puffFrame, x - 3 + hash(i + j + 99999) % 7, puffY, 33, 0);
                            }
                        }
                    }
                    setClipRect(graphics, 0, 0, 176, 176);
                    drawSoftKeys(37, -1);
                    return;
                }
                return;
            }
            drawPanel(-2, -1, 0, 0, color0, color1, color2, color3, 16777215, true, false);
            setClipRect(graphics, 0, 25, 176, 129);
            for (int row = 0; row < 4; row++) {
                int rowY;
                if ((rowY = 26 + row * (fontHeight(0) * 3) + (roundListScroll >> 8)) > 154) {
                    break;
                }
                if (rowY + fontHeight(0) * 3 >= 26) {
                    if (roundsWon == row) {
                        graphics.setColor(blinkOn ? (color1 & 0xfefefe) >> 1 : color1);
                    } else {
                        graphics.setColor(roundsWon >= row ? color1 : (color1 & 0xfefefe) >> 1);
                    }
                    graphics.fillRect(6, rowY, 165, fontHeight(0) * 3);
                    graphics.setColor(0);
                    graphics.drawRect(6, rowY, 165, fontHeight(0) * 3);
                    // Rows before the selected one show a value packed as two nibbles in
                    // saveData[16 + row]. For example, 0x53 prints as 5 and 3.
                    if (roundsWon > row) {
                        if (levelIndex % levelCount != 6) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        String high = new StringBuffer().append(saveData[13 + row + 3] >> 4).toString();
                        String low = new StringBuffer().append(saveData[13 + row + 3] & 0xf).toString();
                        String[] args = {high, low};
                        drawShadowText(graphics, 0, new StringBuffer().append(formatString(strings[34], args)).toString(), 12, rowY + fontHeight(0), 20);
                    }
                    graphics.setColor(16777215);
                    if (roundsWon == row) {
                        drawFrame(graphics, 48 - (currentTime >> 7) % 6, 13, rowY + (fontHeight(0) * 3 >> 1), 6, 0);
                    }
                    byte first = teamPlayers[(-3 + current * 4 + row) * 2 + 1];
                    byte second = teamPlayers[(-3 + current * 4 + row) * 2];
                    if (roundsWon < row) {
                        graphics.setColor(8355711);
                    } else {
                        graphics.setColor(16777215);
                    }
                    drawShadowText(graphics, 0, new StringBuffer().append(strings[83 + first]).append(" &").toString(),
                            6 + (6 + stringWidth(0, "5-5") + 6), rowY + (fontHeight(0) * 3 >> 1) - 1, 36);
                    drawShadowText(graphics, 0, new StringBuffer().append(strings[83 + second]).toString(), 6 + (6 + stringWidth(0, "5-5") + 6),
                            rowY + (fontHeight(0) * 3 >> 1) + 1, 20);
                }
            }
            if (blinkOn) {
                int selectedY = 26 + roundsWon * (fontHeight(0) * 3) + (roundListScroll >> 8);
                graphics.setColor(-1);
                graphics.drawRect(5, selectedY - 1, 167, fontHeight(0) * 3 + 2);
            }
            int rowY;
            for (int row = 0; row < 4 && (rowY = 26 + row * (fontHeight(0) * 3) + (roundListScroll >> 8)) <= 154; row++) {
                if (rowY + fontHeight(0) * 3 >= 26) {
                    byte first = teamPlayers[(-3 + current * 4 + row) * 2 + 1];
                    byte second = teamPlayers[(-3 + current * 4 + row) * 2];
                    if (roundsWon >= row) {
                        drawFrame(graphics, 58 + first, 164, rowY + (fontHeight(0) * 3 >> 1) + 7, 40, 0);
                        drawFrame(graphics, 58 + second, 174, rowY + (fontHeight(0) * 3 >> 1) - 7, 24, 0);
                    }
                }
            }
            setClipRect(graphics, 0, 0, 176, 176);
            drawFrame(graphics, 31 + currentIcon, 0, -3, 20, 0);
            shadowColor = 0;
            graphics.setColor(-1);
            drawShadowText(graphics, 513, strings[73 + current], 41, 5, 20);
            drawScrollArrows(canScrollDown, canScrollUp);
            drawSoftKeys(55, gameInProgress ? -1 : 56);
            return;
        }
        int elapsed = currentTime - slideStartTime;
        if (levelIndex != previousLevelIndex) {
            color0 = blendColor(panelColors[previous * 4], panelColors[current * 4], elapsed, 500);
            color1 = blendColor(panelColors[previous * 4 + 1], panelColors[current * 4 + 1], elapsed, 500);
            color2 = blendColor(panelColors[previous * 4 + 2], panelColors[current * 4 + 2], elapsed, 500);
            color3 = blendColor(panelColors[previous * 4 + 3], panelColors[current * 4 + 3], elapsed, 500);
        }
        drawPanel(5, 1 + (fontHeight(513) << 1) + 6 + 3, 165, fontHeight(0) * 2, color0, color1, color2, color3, 16777215, true, false);
        String name;
        if (current == 0) {
            name = strings[73];
        } else if (current == 5 && !isFlagSet(current)) {
            name = strings[80];
        } else {
            String number = new StringBuffer().append(current).toString();
            name = new StringBuffer().append(replaceParam(strings[28], number, 1)).append(' ').append(strings[73 + current]).toString();
        }
        drawShadowText(graphics, 0, name, 88, 1 + (fontHeight(513) << 1) + 6 + 3 + (fontHeight(0) * 2 >> 1) - (fontHeight(0) >> 1), 17);
        shadowColor = 0;
        graphics.setColor(16777215);
        drawShadowText(graphics, 513, strings[25], 88, 1, 17);
        int iconY = 1 + (fontHeight(513) << 1);
        if (levelIndex != previousLevelIndex) {
            // slide the old icon out and the new one in
            int shift = levelIndex - previousLevelIndex;
            int slideX = 88 - shift * 45 * elapsed / 500;
            setClipRect(graphics, 66, 0, 45, 176);
            drawFrame(graphics, 31 + currentIcon, slideX + 45 * shift, iconY, 3, 0);
            drawFrame(graphics, 31 + previousIcon, slideX, iconY, 3, 0);
            setClipRect(graphics, 0, 0, 176, 176);
        } else {
            drawFrame(graphics, 31 + currentIcon, 88, iconY, 3, 0);
        }
        if (blinkOn) {
            int bottom = iconY + 4;
            int top = iconY - 4;
            int middle = iconY;
            // black shadow first, then the white arrow
            for (int shadow = 1; shadow >= 0; shadow--) {
                graphics.setColor(shadow == 1 ? 0 : 16777215);
                fillTriangle(graphics, 114 - shadow, bottom + shadow, 114 - shadow, top + shadow, 122 - shadow, middle + shadow);
                fillTriangle(graphics, 62 - shadow, bottom + shadow, 62 - shadow, top + shadow, 54 - shadow, middle + shadow);
            }
        }
        if (current != 0) {
            String prefix = strings[26];
            String text = new StringBuffer().append(prefix).append(' ').append(levelBestScores[current]).toString();
            drawShadowText(graphics, 0, text, 88, 132, 33);
            if (!isFlagSet(current)) {
                drawShadowText(graphics, 0, strings[27], 88, 132 - fontHeight(0), 33);
            }
        }
        drawSoftKeys(isFlagSet(current) ? 55 : -1, 56);
    }


    public static final void updateUnit(int slot, int elapsed) {
        if (sprites[slot].type == 2) {
            int stepCount;
            int ballX = sprites[0].x;
            int ballY = sprites[0].yOff;
            int ballZ = sprites[0].y;
            int dx = ballX - sprites[0].lastX;
            int dy = ballY - sprites[0].lastYOff;
            int dz = ballZ - sprites[0].lastY;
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
            if (lastHitter != slot && signOf(sprites[0].y) == signOf(sprites[slot].y) && (sprites[0].shotType != 1 || lastHitter != sprites[slot].partner)) {
                int ballDirX = ballX > sprites[0].lastX ? 1 : -1;
                int gapX = sprites[0].x - sprites[slot].x;
                if (gapX < 0) {
                    gapX = -gapX;
                }
                int gapZ = sprites[0].y - sprites[slot].y;
                if (gapZ < 0) {
                    gapZ = -gapZ;
                }
                if (gapX > 1280 || gapZ > 1280) {
                    if (ballDirX > 0 && sprites[slot].x < sprites[0].x || ballDirX < 0 && sprites[slot].x > sprites[0].x) {
                        stepCount = 1;
                    }
                }
            } else {
                stepCount = 1;
            }
            int prevX = sprites[0].lastX;
            int prevY = sprites[0].lastYOff;
            int prevZ = sprites[0].lastY;
            int moveStep = elapsed / stepCount;
            if (moveStep == 0) {
                moveStep = 1;
            }
            int frameStartTime = gameClock - elapsed;
            int perStep = elapsed / stepCount;
            int offset = 0;
            int stepDx = sprites[0].x - sprites[0].lastX;
            int stepDy = sprites[0].yOff - sprites[0].lastYOff;
            int stepDz = sprites[0].y - sprites[0].lastY;
            if (stepCount > 1) {
                stepDx /= stepCount;
                stepDy /= stepCount;
                stepDz /= stepCount;
            }
            boolean acted = false;
            int[] sample;
            // After 3000 time units without a decision the unit becomes alert. Each frame it may
            // calm down with chance elapsed / profile[10]. A zero period is skipped to avoid a
            // modulo by zero.
            if (sprites[slot].owner == 2 && gameClock - sprites[slot].lastDecisionTime > 3000) {
                sprites[slot].alert = true;
                if (aiProfiles[sprites[slot].aiProfile * 11 + 10] != 0 && nextRandom() % aiProfiles[sprites[slot].aiProfile * 11 + 10] < elapsed) {
                    sprites[slot].alert = false;
                    sprites[slot].lastDecisionTime = gameClock;
                }
            }
            for (int step = 0; step < stepCount; step++) {
                if (actionInterruptible[sprites[slot].action] == 1) {
                    if (sprites[slot].owner == 2) {
                        boolean jump = false;
                        int flag = 1;
                        // In servePhase, unit 3 on the ball's side acts here and skips the normal
                        // positioning below.
                        if (servePhase != 0 && slot == 3 && signOf(sprites[0].x) == signOf(sprites[slot].x)) {
                            flag = 0;
                            if (servePhase == 1) {
                                launchBall();
                            } else if (servePhase == 2 && canAttack(slot, moveStep)) {
                                setSpriteMode(slot, 3);
                                acted = true;
                            }
                        }
                        if (aiProfiles[sprites[slot].aiProfile * 11 + 4] > 0 && lastHitter != 0 && courtZone(sprites[slot].x) == 1 && (courtZone(sprites[lastHitter].x) == 1 && sprites[0].x < sprites[slot].x && sprites[0].shotType == 1 && !isSideSprite(lastHitter))) {
                            int hitterZ = sprites[lastHitter].y;
                            if (hitterZ < 0 && sprites[slot].y < 0 || hitterZ > 0 && sprites[slot].y > 0) {
                                int flagB = 0;
                                if (nextRandom() % aiProfiles[sprites[slot].aiProfile * 11 + 4] < moveStep) {
                                    flagB = 1;
                                }
                                int curTime = gameClock - pathTimes[sprites[0].path * 2];
                                jump = flagB != 0 || curTime > aiProfiles[sprites[slot].aiProfile * 11 + 4];
                            }
                        }
                        if (flag != 0) {
                            int targetZone = courtZone(pathPoints[sprites[0].path * 3 * 3 + 6]);
                            int targetZ = pathPoints[sprites[0].path * 3 * 3 + 6 + 2];
                            int flagB = (targetZ < 0 && sprites[slot].y < 0 || targetZ > 0 && sprites[slot].y > 0) ? 1 : 0;
                            if ((signOf(pathPoints[sprites[0].path * 3 * 3 + 6]) > 0 && flagB != 0)) {
                                if (targetZone != courtZone(sprites[slot].x) && flagB != 0) {
                                    if (lastHitter == sprites[slot].partner || nextRandom() % aiProfiles[sprites[slot].aiProfile * 11 + 8] < moveStep) {
                                        aimSprite(slot, targetZone < 0 ? aimBack : aimNet, false);
                                    }
                                }
                            } else if (lastHitter == slot && sprites[0].shotType == 2) {
                                // Half the flight time. Once more than 1.5 halves (75% of the
                                // flight) have passed, the hitter re-aims toward the side away
                                // from its partner.
                                int maxTime = pathTimes[sprites[0].path * 2 + 1] - pathTimes[sprites[0].path * 2] >> 1;
                                int curTime;
                                if ((curTime = gameClock - pathTimes[sprites[0].path * 2]) > maxTime + (maxTime >> 1)) {
                                    aimSprite(slot, courtZone(sprites[sprites[slot].partner].x) < 0 ? aimBack : aimNet, false);
                                }
                            } else if (aiProfiles[sprites[slot].aiProfile * 11 + 2] >= 4 && sprites[0].shotType == 2 && sprites[slot].alert) {
                                if (signOf(sprites[0].x) < 0 && sprites[0].shotType == 2) {
                                    int nearSide = sprites[slot].y < 0 ? 1 : 0;
                                    if (targetZone == courtZone(sprites[slot].x) && lastHitter != nearSide) {
                                        aimSprite(slot, targetZone > 0 ? aimBack : aimNet, false);
                                    }
                                }
                            } else if (aiProfiles[sprites[slot].aiProfile * 11 + 2] >= 1 && signOf(sprites[0].x) < 0 && (aiProfiles[sprites[slot].aiProfile * 11 + 7] != 0 && nextRandom() % aiProfiles[sprites[slot].aiProfile * 11 + 7] < moveStep)) {
                                aimSprite(slot, courtZone(sprites[slot].x) > 0 ? aimBack : aimNet, false);
                            }
                        }
                        int randomJump = 0;
                        if (aiProfiles[sprites[slot].aiProfile * 11 + 3] > 0) {
                            int flagB = 0;
                            if (nextRandom() % (moveStep * 8192) < (moveStep << 8)) {
                                flagB = 1;
                            }
                            randomJump = flagB;
                        }
                        if (aiProfiles[sprites[slot].aiProfile * 11 + 3] >= 2) {
                            int nearSide = sprites[slot].y < 0 ? 1 : 0;
                            if (lastHitter == sprites[slot].partner && sprites[slot].x == sprites[slot].targetX && courtZone(pathPoints[sprites[0].path * 3 * 3 + 6]) == courtZone(sprites[slot].x) && courtZone(sprites[1 + nearSide].x) == courtZone(sprites[slot].x)) {
                                jump = canAttack(slot, moveStep);
                            }
                            if (aiProfiles[sprites[slot].aiProfile * 11 + 3] == 3) {
                                randomJump = 0;
                            }
                        }
                        if (sprites[0].touches >= 2 || randomJump != 0) {
                            if (aiProfiles[sprites[slot].aiProfile * 11 + 3] >= 0 && !jump && lastHitter == sprites[slot].partner && sprites[slot].x == sprites[slot].targetX && courtZone(pathPoints[sprites[0].path * 3 * 3 + 6]) == courtZone(sprites[slot].x)) {
                                jump = canAttack(slot, moveStep);
                            }
                            if (shouldRetreat(slot, moveStep)) {
                                jump = true;
                            }
                        }
                        if (jump) {
                            setSpriteMode(slot, 3);
                        }
                    }
                    int distance = vectorLength((prevX - sprites[slot].x) << 1, prevY - sprites[slot].yOff, prevZ - sprites[slot].y);
                    int ballAbsX = signOf(sprites[0].x) * prevX;
                    // Contact for a reach swing requires the replayed ball close to the unit by
                    // the vectorLength measure (x offset doubled). The ball's x, taken on the
                    // ball's side, must also be within 512 of the unit's.
                    if (distance < 4096 && servePhase == 0 && (ballAbsX - (signOf(sprites[slot].x) * sprites[slot].x) < 512)) {
                        setSpriteMode(slot, 1);
                        stopAnimation(slot);
                        sprites[slot].framePos = 155;
                    }
                }
                if (lastHitter != slot) {
                    if (sprites[slot].action == 1 || sprites[slot].action == 4) {
                        if (hitCheck(slot, prevX, prevZ, sprites[0].hitRadius) && prevY < 7680) {
                            startAnimation(slot);
                            if (sprites[slot].action == 4 && sprites[slot].owner == 1) {
                                showBonus(500);
                            }
                            launchBump(slot);
                            acted = true;
                        }
                    } else if (sprites[slot].action == 3) {
                        if (sprites[slot].hitDone == 0 && (sprites[slot].framePos >> 8) == 2) {
                            stopAnimation(slot);
                        }
                        int swingDistance;
                        if ((swingDistance = vectorLength(prevX - sprites[slot].x, prevY - (sprites[slot].yOff + 6400), prevZ - sprites[slot].y)) < 5120) {
                            if (servePhase == 2) {
                                armed = true;
                                serveHoldStart = gameClock;
                                // Delay is clamped to 750..5000, then adjusted by currentLevel:
                                // level 1 adds 1750, level 6 subtracts 1000. Example:
                                // 2000 at level 6 gives 1000. The floor of 750 is applied
                                // again after the adjustment.
                                serveHoldTime = computeDistanceDelay(slot) - 600;
                                if (serveHoldTime < 750) {
                                    serveHoldTime = 750;
                                }
                                if (serveHoldTime > 5000) {
                                    serveHoldTime = 5000;
                                }
                                serveHoldTime = serveHoldTime + ((6 - currentLevel) * 350) - ((currentLevel - 1) * 200);
                                if (serveHoldTime < 750) {
                                    serveHoldTime = 750;
                                }
                                sprites[0].lastX = prevX;
                                sprites[0].lastYOff = prevY;
                                sprites[0].lastY = prevZ;
                                sprites[0].x = prevX;
                                sprites[0].yOff = prevY;
                                sprites[0].y = prevZ;
                                // In servePhase 2 no shot is launched. The ball is frozen at the
                                // contact point until handleFireButton clears armed.
                                return;
                            }
                            launchShot(slot);
                            startAnimation(slot);
                            sprites[slot].framePos = 768;
                            sprites[slot].hitDone = 1;
                            acted = true;
                        }
                        if (sprites[slot].yOff <= 0 && sprites[slot].hitDone == 0 && sprites[slot].framePos > 256) {
                            startAnimation(slot);
                            sprites[slot].hitDone = 1;
                        }
                    }
                }
                if (acted) {
                    sprites[0].lastX = prevX;
                    sprites[0].lastYOff = prevY;
                    sprites[0].lastY = prevZ;
                    sprites[0].x = prevX;
                    sprites[0].yOff = prevY;
                    sprites[0].y = prevZ;
                    return;
                }
                if (signOf(pathPoints[sprites[0].path * 3 * 3 + 6]) == signOf(sprites[slot].x) && pathPoints[sprites[0].path * 3 * 3 + 6 + 2] == sprites[slot].y) {
                    prevX += stepDx;
                    prevY += stepDy;
                    prevZ += stepDz;
                } else if ((sample = sampleSprite(0, frameStartTime + offset)) != null) {
                    prevX = sample[0];
                    prevY = sample[1];
                    prevZ = sample[2];
                }
                offset += perStep;
            }
        }
    }

    public static final boolean canAttack(int slot, int stepTime) {
        // Profile value 1 sets the attack range; in servePhase the low 16 bits of value 5 are used
        // instead.
        int speed = aiProfiles[sprites[slot].aiProfile * 11 + 1];
        if (servePhase != 0) {
            speed = aiProfiles[sprites[slot].aiProfile * 11 + 5] & 0xFFFF;
        }
        return rollChance(slot, stepTime, speed);
    }

    public static final boolean rollChance(int slot, int chance, int range) {
        int elapsedB;
        int waitTime = (elapsedB = gameClock - pathTimes[sprites[0].path * 2]) - 600;
        if (waitTime < 0) {
            return false;
        }
        if (servePhase != 0 && waitTime < aiProfiles[sprites[slot].aiProfile * 11 + 9]) {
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

    public static final boolean shouldRetreat(int slot, int stepTime) {
        if (aiProfiles[sprites[slot].aiProfile * 11 + 6] >> 16 > 0 && lastHitter == sprites[slot].partner && sprites[slot].action == 2 && sprites[slot].x > sprites[slot].targetX && rollChance(slot, stepTime, aiProfiles[sprites[slot].aiProfile * 11 + 6] >> 16)) {
            return true;
        }
        return false;
    }

    public static final void launchBump(int hitter) {
        // Target x of 15360, or 4352 when the partner stands on the negative side. The sign
        // follows the hitter's side.
        int targetX = 15360;
        if (courtZone(sprites[sprites[hitter].partner].x) < 0) {
            targetX = 4352;
        }
        if (signOf(sprites[hitter].x) < 0) {
            targetX = -targetX;
        }
        startPath(0, 35840, targetX, sprites[sprites[hitter].partner].y, 2200);
        sprites[0].touches++;
        sprites[0].shotCount++;
        sprites[0].shotType = 2;
        sprites[0].spin = -512 + (nextRandom() & 1023);
        lastHitter = hitter;
        playSound(12, 128, 1);
        if (signOf(sprites[hitter].x) < 0) {
            vibrate(125);
        }
    }

    public static final int computeDistanceDelay(int slot) {
        int gap = (pathTimes[sprites[slot].path * 2 + 1] - pathTimes[sprites[slot].path * 2] >> 1) - (gameClock - pathTimes[sprites[slot].path * 2]);
        if (gap < 0) {
            gap = -gap;
        }
        int duration = 600 + (gap << 1);
        if (duration < 600) {
            duration = 600;
        }
        return duration;
    }

    public static final void launchShot(int hitter) {
        int duration;
        if (sprites[0].shotType == 1 && courtZone(sprites[hitter].x) == 1) {
            int range = 600 * (nextRandom() % 5);
            if (range == 0) {
                range = 1;
            }
            duration = 600 + (nextRandom() % range);
        } else {
            duration = computeDistanceDelay(hitter);
        }
        int extraTime = duration - 600 >> 1;
        int peakY = 10240 + (extraTime << 5);
        int targetX;
        int targetZ;
        if (sprites[0].shotCount == 0) {
            // serve: pick one of four target quarters
            int quarter = (serveAimCounter >> 8) & 3;
            if (hitter == 3) {
                quarter = (3 - quarter + 2) & 3;
            }
            targetX = 15280;
            if (quarter == 0 || quarter == 3) {
                targetX = 5200;
            }
            if (hitter == 3) {
                targetX = -targetX;
            }
            if (quarter < 2) {
                targetZ = -6400;
            } else {
                targetZ = 6400;
            }
            duration = (duration * 192) >> 8;
            extraTime = duration - 600 >> 1;
            peakY = 10240 + (extraTime << 5);
            aimSprite(hitter, aimNet, false);
        } else {
            targetX = 15280;
            if (courtZone(sprites[hitter].x) < 0) {
                targetX = 5200;
            }
            if (signOf(sprites[hitter].x) > 0) {
                targetX = -targetX;
            }
            targetZ = sprites[hitter].y;
        }
        if (extraTime < 170) {
            duration = (duration * 200) >> 8;
        }
        startPath(0, peakY, targetX, targetZ, duration);
        if (extraTime < 170) {
            // Set after startPath, so it marks the newly selected path; setting it before would
            // let the toggle clear it.
            sprites[0].trailPath = sprites[0].path;
            if (signOf(sprites[hitter].x) < 0) {
                vibrate(250);
            }
        } else {
            sprites[0].trailPath = -1;
            if (signOf(sprites[hitter].x) < 0) {
                vibrate(125);
            }
        }
        sprites[0].touches++;
        sprites[0].shotCount++;
        sprites[0].shotType = 1;
        sprites[0].spin = -2048 + (nextRandom() & 4095);
        lastHitter = hitter;
        if (sprites[0].trailPath != -1) {
            playSound(11, 128, 1);
        } else {
            playSound(10, 128, 1);
        }
    }

    public static final void handleFireButton(boolean z) {
        // A press while armed in servePhase 2 ends that mode. Otherwise the swing goes to unit 1 when
        // the ball's target z is positive and to unit 2 when it is not.
        if (servePhase == 2 && armed) {
            servePhase = 0;
            armed = false;
        } else if (servePhase == 0 || signOf(sprites[0].x) < 0) {
            if (pathPoints[sprites[0].path * 3 * 3 + 6 + 2] > 0) {
                setSpriteMode(1, 3);
            } else {
                setSpriteMode(2, 3);
            }
        }
    }

    public static final void updateAnimation(int slot, int elapsed) {
        if (sprites[slot].type == 2) {
            int prevFramePos = sprites[slot].framePos;
            // framePos is 8.8 fixed point: the high byte is the frame index. actionAnims has four bytes
            // per action: byte 0 is the loop flag and byte 3 the frame count.
            sprites[slot].framePos += (sprites[slot].animSpeed * elapsed) >> 5;
            if (actionAnims[sprites[slot].action << 2] == 0) {
                if (sprites[slot].framePos >= actionAnims[(sprites[slot].action << 2) + 3] << 8) {
                    if (sprites[slot].yOff <= 0) {
                        setSpriteState(slot, 0);
                    } else {
                        // A non-looping animation that ends in the air holds its last frame until
                        // landing, then returns to action 0.
                        sprites[slot].framePos = prevFramePos;
                    }
                }
            } else {
                // Looping actions need a non-zero frame count, or this modulo throws.
                sprites[slot].framePos = sprites[slot].framePos % (actionAnims[(sprites[slot].action << 2) + 3] << 8);
            }
        } else if (sprites[slot].type == 1) {
            sprites[0].angle += (sprites[0].spin * elapsed) >> 8;
            if (sprites[0].yOff <= 0 && sprites[0].spin != 0) {
                int decay = (512 * elapsed) >> 8;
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

    public static final void moveUnit(int slot, int elapsed) {
        int oldSide;
        // Must run before moving: updateUnit reads lastX, lastYOff and lastY against current to
        // size the ball's substeps.
        sprites[slot].lastX = sprites[slot].x;
        sprites[slot].lastYOff = sprites[slot].yOff;
        sprites[slot].lastY = sprites[slot].y;
        if (sprites[slot].type == 1) {
            oldSide = signOf(sprites[slot].x);
            int[] wp = sampleSprite(slot, gameClock);
            if (wp != null) {
                sprites[slot].x = wp[0];
                sprites[slot].yOff = wp[1];
                sprites[slot].y = wp[2];
            } else {
                sprites[slot].fallSpeed += (800 * elapsed) >> 8;
            }
            if (signOf(sprites[slot].x) != oldSide) {
                sprites[0].touches = 0;
            }
        } else if (sprites[slot].type == 2) {
            if (sprites[slot].action == 2) {
                int speed = sprites[slot].owner == 1 ? 3000 : aiProfiles[sprites[slot].aiProfile * 11];
                if (sprites[slot].targetX > sprites[slot].x) {
                    sprites[slot].x += (speed * elapsed) >> 8;
                    if (sprites[slot].x >= sprites[slot].targetX) {
                        sprites[slot].x = sprites[slot].targetX;
                        setSpriteState(slot, 0);
                    }
                } else {
                    sprites[slot].x -= (speed * elapsed) >> 8;
                    if (sprites[slot].x <= sprites[slot].targetX) {
                        sprites[slot].x = sprites[slot].targetX;
                        setSpriteState(slot, 0);
                    }
                }
                if (sprites[slot].x != sprites[slot].targetX) {
                    sprites[slot].dustTimer += elapsed;
                    if (sprites[slot].dustTimer > 300) {
                        sprites[slot].dustTimer -= 300;
                        spawnParticle(slot, 650 + (nextRandom() % 162), 0, -512, 0);
                    }
                }
            } else if (sprites[slot].action == 3 || sprites[slot].action == 4) {
                int[] wp = sampleSprite(slot, gameClock);
                if (wp != null) {
                    sprites[slot].x = wp[0];
                    sprites[slot].yOff = wp[1];
                    sprites[slot].y = wp[2];
                } else {
                    sprites[slot].fallSpeed += (800 * elapsed) >> 8;
                }
                if (sprites[slot].targetX != 0) {
                    if (sprites[slot].lastX <= sprites[slot].targetX && sprites[slot].x > sprites[slot].targetX) {
                        sprites[slot].x = sprites[slot].targetX;
                    } else if (sprites[slot].lastX >= sprites[slot].targetX && sprites[slot].x < sprites[slot].targetX) {
                        sprites[slot].x = sprites[slot].targetX;
                    }
                }
            }
        }
        sprites[slot].yOff -= sprites[slot].fallSpeed;
        if (sprites[slot].yOff <= 0) {
            sprites[slot].yOff = 0;
            sprites[slot].fallSpeed = 0;
            if (sprites[slot].lastYOff > 0) {
                // A ball that lands is dead, and tick ends the point.
                if (sprites[slot].type == 1) {
                    sprites[slot].hitRadius = 0;
                }
                if (sprites[slot].action == 4) {
                    for (oldSide = -2; oldSide < 5; oldSide++) {
                        spawnParticle(slot, 650 + (nextRandom() % 162), oldSide << 10, nextRandom() & 1023, 0);
                    }
                } else {
                    for (oldSide = 0; oldSide < 6; oldSide++) {
                        spawnParticle(slot, 650 + (nextRandom() % 325), -9 + (nextRandom() % 17) << 8, -1023, 0);
                    }
                }
            }
        }
        if (slot == 1 || slot == 2) {
            if (sprites[slot].x > -5120) {
                sprites[slot].x = -5120;
            }
        } else if ((slot == 2 || slot == 3) && sprites[slot].x < 5120) {
            sprites[slot].x = 5120;
        }
    }

    public static final void startPath(int slot, int peakY, int targetX, int targetZ, int duration) {
        if (sprites[slot].type == 1) {
            // the ball alternates between paths 4 and 5
            sprites[0].path = 5 - (sprites[0].path - 4);
            if (sprites[0].path == sprites[0].trailPath) {
                sprites[0].trailPath = -1;
            }
        }
        // Each path has nine entries: start point at 0..2, arc control at 3..4 (x halfway to the
        // target, y the given peak) and target at 6..8 with y 0. pathTimes holds the start and
        // end times per path.
        pathPoints[sprites[slot].path * 3 * 3] = sprites[slot].x;
        pathPoints[sprites[slot].path * 3 * 3 + 1] = sprites[slot].yOff;
        pathPoints[sprites[slot].path * 3 * 3 + 2] = sprites[slot].y;
        pathPoints[sprites[slot].path * 3 * 3 + 6] = targetX;
        pathPoints[sprites[slot].path * 3 * 3 + 6 + 1] = 0;
        pathPoints[sprites[slot].path * 3 * 3 + 6 + 2] = targetZ;
        pathPoints[sprites[slot].path * 3 * 3 + 3] = sprites[slot].x + ((targetX - sprites[slot].x) >> 1);
        pathPoints[sprites[slot].path * 3 * 3 + 3 + 1] = peakY;
        pathTimes[sprites[slot].path * 2] = gameClock;
        pathTimes[sprites[slot].path * 2 + 1] = pathTimes[sprites[slot].path * 2] + duration;
    }

    public static int[] itemSlots;
    public static int driftVel;
    public static int[] hillData;

    public static final int[] sampleSprite(int spriteIndex, int time) {
        return interpolatePos(spriteIndex, time, sprites[spriteIndex].path, false);
    }

    /**
     * Moves a point along path number path, timed by pathTimes and shaped by pathPoints. Returns
     * null at or before the path's start time. Past the end it returns null when stopAtEnd is set.
     * Otherwise it returns the end point only if lastX, lastYOff and lastY all differ from it, and
     * null if any one matches. A zero or negative duration always takes the past-end branch, so
     * the division below never sees it.
     */
    public static final int[] interpolatePos(int spriteIndex, int time, int path, boolean stopAtEnd) {
        int duration = pathTimes[path * 2 + 1] - pathTimes[path * 2];
        int elapsed;
        if ((elapsed = time - pathTimes[path * 2]) <= 0) {
            return null;
        }
        int startX = pathPoints[path * 3 * 3];
        int startY = pathPoints[path * 3 * 3 + 1];
        int startZ = pathPoints[path * 3 * 3 + 2];
        int controlX = pathPoints[path * 3 * 3 + 3];
        int controlY = pathPoints[path * 3 * 3 + 3 + 1];
        int endX = pathPoints[path * 3 * 3 + 6];
        int endY = pathPoints[path * 3 * 3 + 6 + 1];
        int endZ = pathPoints[path * 3 * 3 + 6 + 2];
        if (elapsed > duration) {
            if (stopAtEnd) {
                return null;
            }
            if (sprites[spriteIndex].lastX != endX && sprites[spriteIndex].lastYOff != endY && sprites[spriteIndex].lastY != endZ) {
                return new int[]{endX, endY, endZ};
            }
            return null;
        }
        // quadratic curve in x and y, linear in z, with an 8-bit fixed-point parameter
        int t = (elapsed << 8) / duration;
        int weightStart = (256 - t) * (256 - t);
        int weightControl = 2 * (256 - t) * t;
        int weightEnd = t * t;
        int x = weightStart * startX + weightControl * controlX + weightEnd * endX >> 16;
        int y = weightStart * startY + weightControl * controlY + weightEnd * endY >> 16;
        int z = startZ + (endZ - startZ) * elapsed / duration;
        return new int[]{x, y, z};
    }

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
        // Action 4 is tested at a shifted x with its radius cut to hitRadius minus hitRadius >> 1.
        // A hitRadius of 100 gives 50, and 7 gives 4.
        if (sprites[spriteIndex].action == 4) {
            offsetX += 5120;
            offsetRadius = -(sprites[spriteIndex].hitRadius >> 1);
        }

        return withinRange(sprites[spriteIndex].x + offsetX, sprites[spriteIndex].y, sprites[spriteIndex].hitRadius + offsetRadius, x, y, radius);
    }

    public static final void spawnParticle(int spriteIndex, int life, int dx, int dyOff, int dy) {
        if (++sprites[spriteIndex].particleSlot >= 10) {
            sprites[spriteIndex].particleSlot = 0;
        }

        int base = spriteIndex * 10 * 6 + sprites[spriteIndex].particleSlot * 6;
        particles[base] = life;
        particles[base + 1] = sprites[spriteIndex].x + dx;
        particles[base + 2] = sprites[spriteIndex].yOff + dyOff;
        particles[base + 3] = sprites[spriteIndex].y + dy;
    }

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
        stateLoaded = true;
        layerA = loadInts(0, 2571, 96, layerA);
        layerB = loadInts(0, 2667, 144, layerB);
        layerC = loadInts(0, 2811, 192, layerC);
        endingActive = false;
        endingPages = new int[9];
        endingPages[0] = -1;
        endingPages[1] = -2147483542;
        endingPages[2] = 9;
        endingPages[3] = -2;
        endingPages[4] = 4;
        endingPages[5] = 8;
        endingPages[6] = 2;
        endingPages[7] = 0;
        endingPages[8] = -2147483541;
        allowedActions = 255;
        gameSpeed = 256;
        panelPage = 0;
        titleStartTime = -1;
        winCheatIndex = 0;
        speedChangeTime = -5000;
        speedCheatIndex = 0;
        initialized = false;
        levelIndex = -1;
        roundListScroll = 0;
        roundListScrollDir = 0;
        canScrollUp = false;
        canScrollDown = false;
        animFrame = 0;
        bounceProgress = 0;
        displayedStep = 0;
        lastOverlayPaintTime = 0;
        cameraLimit = 12800;
        jumpVel = (-88 + nextRandom() % 176) * 256;
        fallVel = 0;
        driftVel = 0;
        fullSpeedClock = 0;
        slowMotionStart = -10000;
        ceilHit = -10000;
        slowMotionCameraX = 0;
        coinCount = 0;
        slowMotionCameraY = 0;
        tutorialScene = -1;
        retryScene = 0;
        tutorialPanelTime = 0;
        aimBack = 1;
        aimNet = 1 + 1;
        spriteCount = 5;
        currentLevel = 0;
        servePhase = 0;
        serveAimCounter = 0;
        homeTeam = 0;
        awayTeam = 1;
        servingTeam = homeTeam;
        for (int i = 0; i < 5; ++i) {
            sprites[i] = new SoundSlot();
            sprites[i].phase = 0;
            sprites[i].dustTimer = 0;
            sprites[i].step = 0;
            sprites[i].trailPath = -1;
            sprites[i].touches = 0;
            sprites[i].shotCount = 0;
            sprites[i].aiProfile = 0;
            sprites[i].spin = 0;
            sprites[i].particleSlot = 0;
            sprites[i].active = false;
        }

        aiProfiles = loadInts(0, 2075, 440, aiProfiles);
        trailPoint = new int[2];
        buttonPoints = new int[8];
        shadowPoint = new int[2];
        depthTable = new int[8];
        depthTable[0] = -131072 /* -512 * 256 */;
        depthTable[1] = -46080 /* -180 * 256 */;
        depthTable[2] = -24576 /* -96 * 256 */;
        depthTable[3] = -12288 /* -48 * 256 */;
        depthTable[4] = 512 /* 2 * 256 */;
        depthTable[5] = 12288 /* 48 * 256 */;
        depthTable[6] = 24576 /* 96 * 256 */;
        depthTable[7] = 36864 /* 144 * 256 */;
        courtPoints = loadInts(0, 1955, 120, courtPoints);
        projectedPoints = new int[38];
        pathPoints = new int[54];
        pathTimes = new int[12];
        courtLines = loadBytes(0, 2515, 24, courtLines);
        enemyDir = loadBytes(0, 2539, 32, enemyDir);
        mirroredHeadOffsets = loadInts(0, 1091, 136, mirroredHeadOffsets);
        headOffsets = loadInts(0, 1227, 104, headOffsets);
        mirroredBodyShifts = loadInts(0, 1331, 68, mirroredBodyShifts);
        bodyShifts = loadInts(0, 1399, 52, bodyShifts);
        headLayer = loadBytes(0, 1074, 17, headLayer);
        teamPlayers = loadBytes(0, 1024, 50, teamPlayers);
        actionInterruptible = loadBytes(0, 1451, 5, actionInterruptible);
        actionAnims = loadBytes(0, 1456, 20, actionAnims);
        frameLookup = loadBytes(0, 1476, 36, frameLookup);

        skillPips = new byte[10];
        skillPips[0] = 1;
        skillPips[1] = 1;
        skillPips[2] = 1;
        skillPips[3] = 2;
        skillPips[4] = 2;
        skillPips[5] = 3;
        skillPips[6] = 4;
        skillPips[7] = 4;
        skillPips[8] = 5;
        skillPips[9] = 5;
        panelColors = loadInts(0, 1744, 128, panelColors);
        levelSprites = loadBytes(0, 1872, 7, levelSprites);
        bulletX = loadInts(0, 1879, 28, bulletX);
        stagePoints = loadInts(0, 1907, 20, stagePoints);
        hitW = loadInts(0, 1927, 28, hitW);
        levelBestScores = new int[7];
        hitH = new int[200 * 3];

        for (int i = 0; i < 200; ++i) {
            hitH[i * 3] = (nextRandom() % 352) * 256;
            hitH[i * 3 + 1] = (nextRandom() % 176) * 256;
            hitH[i * 3 + 2] = nextRandom() & 7;
        }

        itemSlots = new int[16];

        for (int i = 0; i < 16; ++i) {
            int duplicate = 1;
            int value = 0;

            // draw until the value differs from all earlier slots
            while (duplicate != 0) {
                duplicate = 0;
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

        for (int i = 1; i < itemsA[0] + 1; i += 3) {
            itemsA[i + 1] += 176;
        }

        for (int i = itemsA[0] + 2; i < itemsA[0] + 2 + itemsA[itemsA[0] + 1]; i += 3) {
            itemsA[i + 1] += 176;
        }

        itemsB = null;
        itemsB = loadInts(0, 1640, 104, itemsB);

        for (int i = 1; i < itemsB[0] + 1; i += 3) {
            itemsB[i + 1] += 176;
        }

        for (int i = itemsB[0] + 2; i < itemsB[0] + 2 + itemsB[itemsB[0] + 1]; i += 3) {
            itemsB[i + 1] += 176;
        }

        cloudData = new int[20];

        for (int i = 0; i < 5; ++i) {
            cloudData[i * 4] = nextRandom() % 90112;
            cloudData[i * 4 + 1] = nextRandom() & 1;
            cloudData[i * 4 + 2] = nextRandom() & 1;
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

    public static final void clearExitToMenu() {
        exitToMenu = false;
        resetTimer();
    }

    public static final void requestExitToMenu() {
        exitToMenu = true;
    }

    public static final void startLevel() {
        loadSprite(levelSprites[currentLevel]);
        loadSprite(13);
        loadSprite(2);
        loadSprite(0);
        loadSprite(11);
        loadStrings(3);
        initSprites();
        bonusPlayCount = 0;
        bounceShotCount = 0;
        blockCount = 0;
        // Set far in the past so checks such as activeTime - resultStartTime < 2000 start out
        // false.
        bonusTime = -100000;
        resultStartTime = -100000;
        loadLookupTables();
    }

    // The tally counts its paid steps from 0 again.
    public static final void resetTallyStep() {
        displayedStep = 0;
    }

    public static final void releaseAll() {
        releaseBuffers();
        clearLookupTables();
    }

    public static final void handleInput(int key) {
        if (gameScreen == 5) {
            if (keyMatches(key, 196612)) {
                // The round score is added while the result is not yet marked as added
                // (resultStage 5, tallyCount 0), or while under 2000 has passed since
                // resultStartTime. Setting those marks below sends the next confirm into the
                // branch that follows.
                if (resultStage != 5 || tallyCount != 0 || activeTime - resultStartTime < 2000) {
                    // The win margin is clamped at 0, so a losing round earns nothing from it. A
                    // 5-0 round adds stagePoints[1] on top.
                    roundScore = (pointsWon - pointsLost) * stagePoints[0];
                    if (roundScore < 0) {
                        roundScore = 0;
                    }

                    if (pointsWon >= 5 && pointsLost == 0) {
                        roundScore += stagePoints[1];
                    }

                    roundScore += blockCount * stagePoints[2];
                    roundScore += bounceShotCount * stagePoints[3];
                    roundScore += bonusPlayCount * stagePoints[4];
                    displayedTotal += roundScore - scoreTallied;
                    // the level score is kept as two bytes, each offset by 127
                    int score = (saveData[(levelIndex % levelCount - 1) * 2 + 3] + 127 << 8 | saveData[(levelIndex % levelCount - 1) * 2 + 1 + 3] + 127 & 255) + (roundScore - scoreTallied);
                    saveData[(levelIndex % levelCount - 1) * 2 + 3] = (byte) ((score >> 8) - 127);
                    saveData[(levelIndex % levelCount - 1) * 2 + 1 + 3] = (byte) (score - 127 & 255);
                    saveData[22] = (byte) ((score >> 8) - 127);
                    saveData[23] = (byte) (score - 127 & 255);
                    resultStage = 5;
                    tallyCount = 0;
                    resultStartTime = 0;
                    return;
                }

                scoreTallied = 0;
                roundScore = 0;
                boolean won = false;
                if (pointsWon >= 5) {
                    won = true;
                }

                if (won) {
                    // Packs the round result into one byte, wins in the high nibble and pointsLost in
                    // the low one. Five wins and two losses give 0x52. roundsWon counts rounds won
                    // and selects slots 16 to 19.
                    saveData[13 + roundsWon + 3] = (byte) (pointsWon << 4 | pointsLost & 15);
                    ++roundsWon;
                    saveData[21] = (byte) roundsWon;
                    String message;
                    // Four won rounds complete the series. roundsWon and saveData[21] go back to 0
                    // afterwards.
                    if (roundsWon >= 4) {
                        int scoreResult = addHighScore(levelIndex % levelCount, null, saveData[(levelIndex % levelCount - 1) * 2 + 3] + 127 << 8 | saveData[(levelIndex % levelCount - 1) * 2 + 1 + 3] + 127 & 255, 0, 0, null);
                        message = replaceParam(strings[29], strings[73 + levelIndex % levelCount], 1);
                        if (levelIndex % levelCount < 6) {
                            int nextName = 73 + levelIndex % levelCount + 1;
                            if (nextName == 79) {
                                nextName = 32;
                            }

                            message = message + replaceParam(strings[30], strings[nextName], 1);
                        } else {
                            endingActive = true;
                        }

                        message = message + replaceParam(strings[31], "" + (saveData[(levelIndex % levelCount - 1) * 2 + 3] + 127 << 8 | saveData[(levelIndex % levelCount - 1) * 2 + 1 + 3] + 127 & 255), 1);
                        if (scoreResult == 0) {
                            message = message + ' ' + strings[33];
                        }

                        layoutText(0, message, 149, 112);
                        sparkleFrame = 0;
                        sparkleCount = 0;
                        sparkleX = nextRandom() % 36;
                        sparkleY = nextRandom() % 17 + 4;
                        seriesTextPage = 0;
                        roundsWon = 0;
                        saveData[21] = 0;
                        gameScreen = 6;
                        playSound(8, 128, 1);
                    } else {
                        gameScreen = 3;
                    }
                } else {
                    roundsWon = 0;
                    saveData[21] = 0;
                    saveData[22] = -127;
                    saveData[23] = -127;
                    gameScreen = 7;
                    bounceProgress = 0;
                    slideStartTime = currentTime;
                }

                updateContinueItem();
                updateSlots();
                saveOptions();
                clearKeys();
            }

            return;
        }

        if (gameScreen == 12 && (pointsWon >= 5 || pointsLost >= 5)) {
            if (keyMatches(key, 196612)) {
                // Confirm first steps panelPage through pageCount pages. Only the confirm on the
                // last page acts.
                if (panelPage < pageCount - 1) {
                    ++panelPage;
                } else {
                    panelPage = 0;
                    int won = 0;
                    if (pointsWon >= 5) {
                        won = 1;
                    }

                    releaseAll();
                    resetTallyStep();
                    if (won != 0) {
                        playSound(6, 128, 1);
                    } else {
                        playSound(7, 128, 1);
                    }

                    layoutText(0, "", 149, fontHeight(0) * 3 - 16);
                    resultStartTime = activeTime;
                    resultStage = 0;
                    tallyCount = 0;
                    displayedTotal = 0;
                    gameScreen = 5;
                    clearKeys();
                }
            }

            return;
        }

        if (gameScreen == 6) {
            if (keyMatches(key, 131072)) {
                if (seriesTextPage > 0) {
                    --seriesTextPage;
                }
            }

            if (keyMatches(key, 131074)) {
                if (seriesTextPage < pageCount - 1) {
                    ++seriesTextPage;
                }
            }

            if (keyMatches(key, 196612)) {
                if (endingActive) {
                    setupRound();
                    clearKeys();
                    return;
                }

                setPendingMenu(7);
                exitToMenu = true;
                ++levelIndex;
                saveData[20] = (byte) levelIndex;
                // Raising the modulus to 7 makes 6 % levelCount equal 6, so the new level index
                // does not wrap to 0.
                if (levelIndex == 6) {
                    levelCount = 7;
                }

                saveData[15] = (byte) (saveData[15] | 1 << levelIndex % levelCount);
                saveOptions();
                gameScreen = 2;
                slideStartTime = currentTime;
                clearKeys();
            }

            return;
        }

        if (gameScreen == 4) {
            if (keyMatches(key, 196612)) {
                setupRound();
            } else if (keyMatches(key, 131079)) {
                pauseGame();
            }

            return;
        }

        if (gameScreen == 7) {
            if (keyMatches(key, 196612)) {
                gameScreen = 2;
                exitToMenu = true;
            } else if (keyMatches(key, 131079)) {
                pauseGame();
            }

            return;
        }

        if (gameScreen < 10) {
            int offset = 0;
            if (gameScreen == 2) {
                offset = 1;
            }

            handleCustomKey(key, 8 - offset);
            return;
        }

        // Back pauses only while no overlay is shown (tutorialScene -1).
        if (tutorialScene == -1 && !keyMatches(key, 196612) && keyMatches(key, 131079)) {
            pauseGame();
            return;
        }

        if (gameScreen == 11) {
            if (endingActive) {
                // Keys are ignored for 1000 after tileTransitionStart.
                if (activeTime - tileTransitionStart < 1000) {
                    return;
                }

                if (activeTime - introStartTime >= 3000) {
                    return;
                }

                // Moving introStartTime 5000 back makes activeTime - introStartTime equal 5000, at or
                // above 3000. The running window ends at once and is not restarted.
                introStartTime = activeTime - 3000 - 2000;
                messageStartTime = activeTime;
            }

            if (activeTime - tileTransitionStart < 1000) {
                return;
            }

            if (activeTime - introStartTime < 3000) {
                introStartTime = activeTime - 3000 - 2000;
                messageStartTime = activeTime;
                talkFlickerTime = activeTime;
            } else if (keyMatches(key, 196612)) {
                if (panelPage < pageCount - 1) {
                    ++panelPage;
                } else {
                    gameScreen = 10;
                    if (currentLevel == 0) {
                        setScene(0, 0);
                    } else {
                        tutorialScene = -1;
                        tutorialPanelOpen = false;
                        allowedActions = 255;
                    }
                }
            }

            return;
        }

        if (gameScreen == 12) {
            if (keyMatches(key, 196612)) {
                if (panelPage < pageCount - 1) {
                    ++panelPage;
                } else {
                    panelPage = 0;
                    setupPoint();
                    armed = false;
                    pointLive = true;
                    setupBallServe();
                    serveTimedOut = false;
                    cameraLimit = 12800;
                    slowMotionStart = -10000;
                    ceilHit = -10000;
                    gameScreen = 10;
                }
            }

            return;
        }

        if (gameScreen == 10) {
            if (endingActive) {
                if (!keyMatches(key, 196612)) {
                    return;
                }

                // Each ending step lasts 5000. Once endingPages.length steps have passed (9 * 5000
                // = 45000), the ending closes.
                int endingStep = (activeTime - messageStartTime) / 5000;
                if (endingStep >= endingPages.length) {
                    endingActive = false;
                    exitToMenu = true;
                }
            }

            // key sequences entered one key at a time; a wrong key restarts the sequence
            int[] winSequence = new int[]{106, 102, 105, 105, 102, 106};
            int[] seedSequence = new int[]{92, 85, 98, 106, 98, 106, 85, 92};
            if (keyMatches(key, winSequence[winCheatIndex++])) {
                if (winCheatIndex == 6) {
                    pointsWon = 5;
                    winCheatIndex = 0;
                }
            } else {
                winCheatIndex = 0;
            }

            if (keyMatches(key, seedSequence[speedCheatIndex++])) {
                if (speedCheatIndex == 8) {
                    speedChangeTime = activeTime;
                    gameSpeed += 32;
                    if (gameSpeed > 512) {
                        gameSpeed = 32;
                    }

                    speedCheatIndex = 0;
                }
            } else {
                speedCheatIndex = 0;
            }

            // Each bit of allowedActions enables one action. The initial 255 enables all of them.
            if (keyMatches(key, 102)) {
                if ((allowedActions & 1) != 0) {
                    aimSprite(1, aimBack, false);
                }
            }

            if (keyMatches(key, 104)) {
                if ((allowedActions & 2) != 0) {
                    aimSprite(1, aimNet, true);
                }
            }

            if (keyMatches(key, 99)) {
                if ((allowedActions & 4) != 0) {
                    aimSprite(2, aimBack, false);
                }
            }

            if (keyMatches(key, 101)) {
                if ((allowedActions & 8) != 0) {
                    aimSprite(2, aimNet, false);
                }
            }

            if (keyMatches(key, 131089)) {
                if ((allowedActions & 16) != 0) {
                    // In servePhase 2 the fire button acts only while sprites[0].x is negative.
                    if (servePhase == 1 && armed) {
                        launchBall();
                    } else if (servePhase != 2 || sprites[0].x < 0) {
                        handleFireButton(false);
                    }
                }
            }

            if (tutorialScene != -1) {
                if (keyMatches(key, 196612)) {
                    if (panelPage < pageCount - 1) {
                        ++panelPage;
                    } else {
                        onAction(key);
                    }

                    return;
                }

                if (keyMatches(key, 131079)) {
                    pauseGame();
                }
            }
        }
    }

    static final class SoundSlot {
        public int type; // 1 ball, 2 unit
        public int x;
        public int yOff;
        public int y; // depth: x and y lie on the sand, yOff is the height
        public int lastX;
        public int lastYOff;
        public int lastY;
        public int energy;
        public int character;
        public int velX;
        public int velY;
        public int hitRadius;
        public int path; // index into pathPoints and pathTimes
        public int owner;
        public boolean visible;
        public int value;
        public int angle;
        public boolean flipped;
        public int range;
        public int action;
        public int pendingAction;
        public int jumpTimer;
        public int phase;
        public int dustTimer;
        public int step;
        public int trailPath;
        public int touches;
        public int shotCount;
        public int framePos;
        public int aiProfile;
        public int spin;
        public int particleSlot; // particle ring cursor
        public boolean active;
        public int partner;
        public int targetX;
        public int animSpeed;
        public int shotType;
        public int fallSpeed;
        public int hitDone;
        public boolean alert;
        public int lastDecisionTime;
        public int screenX;
        public int screenY;
        public int link;
        public int tickX;
    }




	public static final void setScene(final int scene, final int record) {
		// tutorialPanelOpen is captured before the scene branches change it, so tutorialPanelTime
		// restarts only when the previous scene had the panel closed. Scenes 7, 12 and 13 leave
		// tutorialPanelOpen unchanged.
		final boolean panelWasOpen = tutorialPanelOpen;
        retryScene = record;
		tutorialScene = scene;
		armed = false;
		servingTeam = awayTeam;

		// Set up the sprites and the text for the scene
		if (scene == 0) {
			resetSprites();
			armed = false;
			cameraLimit = 0x1900;
			allowedActions = 0;
			layoutText(0, strings[131], 127, 133);
			panelPage = 0;
			tutorialPanelOpen = true;
		} else if (scene == 1) {
			allowedActions = 2;
			tutorialPanelOpen = false;
		} else if (scene == 2) {
			allowedActions = 0;
			layoutText(0, strings[132], 127, 133);
			panelPage = 0;
			tutorialPanelOpen = true;
		} else if (scene == 3) {
			allowedActions = 8;
			tutorialPanelOpen = false;
		} else if (scene == 4) {
			resetSprites();
			armed = true;
			allowedActions = 0;
			if (retryScene == 50) {
				layoutText(0, strings[135], 127, 133);
				panelPage = 0;
			} else {
				playSound(14, 128, 1);
				layoutText(0, strings[133], 127, 133);
				panelPage = 0;
			}
			tutorialPanelOpen = true;
		} else if (scene == 5) {
			resetSprites();
			sprites[0].active = true;
			setSpritePosition(0, 5120, 5120, sprites[1].y);
			startPath(0, 0x8C00, -15360, sprites[2].y, 2200);
			armed = false;
			allowedActions = 15;
			tutorialPanelOpen = false;
		} else if (scene == 6) {
			playSound(14, 128, 1);
			armed = true;
			sprites[0].active = false;
			allowedActions = 0;
			layoutText(0, strings[136], 127, 133);
			panelPage = 0;
			tutorialPanelOpen = true;
		} else if (scene == 7) {
			layoutText(0, strings[137], 127, 133);
			panelPage = 0;
		} else if (scene == 8 || scene == 10) {
			resetSprites();
			sprites[0].active = true;
			setSpritePosition(0, 5120, 5120, sprites[1].y);
			if (scene == 8) {
				startPath(0, 44800, -15360, sprites[2].y, 2750);
			} else {
				startPath(0, 44800, -5120, sprites[2].y, 2750);
			}
			armed = false;
			allowedActions = 255;
			tutorialPanelOpen = false;
		} else if (scene == 9 || scene == 11) {
			playSound(14, 128, 1);
			armed = true;
			allowedActions = 0;
			if (scene == 9) {
				layoutText(0, strings[139], 127, 133);
				panelPage = 0;
			} else {
				layoutText(0, strings[140], 127, 133);
				panelPage = 0;
			}
			tutorialPanelOpen = true;
		} else if (scene == 12) {
			layoutText(0, strings[141], 127, 133);
			panelPage = 0;
		} else if (scene == 13) {
			layoutText(0, strings[142], 127, 133);
			panelPage = 0;
		} else if (scene == 14) {
			resetSprites();
			cameraLimit = 0x3200;
			setSpritePosition(1, -23040, 0, 6400);
			setSpritePosition(0, sprites[1].x + 768, 2432, sprites[1].y + 1);
			sprites[0].active = true;
			sprites[0].shotCount = 0;
			sprites[0].touches = 0;
			armed = true;
			servePhase = 1;
			serveTimedOut = false;
			allowedActions = 255;
			tutorialPanelOpen = false;
		} else if (scene == 15) {
			allowedActions = 0;
			layoutText(0, strings[143], 127, 133);
			panelPage = 0;
			tutorialPanelOpen = true;
		} else if (scene == 16) {
			playSound(14, 128, 1);
			allowedActions = 0;
			layoutText(0, strings[145], 127, 133);
			panelPage = 0;
			tutorialPanelOpen = true;
		} else if (scene == 50) {
			armed = true;
			allowedActions = 0;
			tutorialPanelOpen = true;
		}

		// Restart the panel and text clocks
		if (!panelWasOpen) {
			tutorialPanelTime = activeTime;
		}
		messageStartTime = activeTime;
		talkFlickerTime = activeTime;
	}

	public static final void resetSprites() {
		servingTeam = awayTeam;
		setupPoint();
		setSpritePosition(1, -15360, 0, 6400);
		setSpritePosition(2, -15360, 0, -6400);
		sprites[1].active = true;
		sprites[2].active = true;
		sprites[3].active = false;
		sprites[4].active = false;
		servePhase = 0;
		sprites[0].shotCount = 2;
		sprites[0].active = false;
		sprites[1].action = 0;
		sprites[1].pendingAction = 0;
		sprites[2].action = 0;
		sprites[2].pendingAction = 0;
		setSpriteState(1, 0);
		setSpriteState(2, 0);
	}

	public static final void checkSceneTransition() {
		if (tutorialScene == 1) {
			// Scene 1: unit 1 runs to the net, then back
			if (sprites[1].x >= -5120) {
				allowedActions = 1;
			}
			if (allowedActions == 1 && sprites[1].x <= -15360) {
				setScene(2, 2);
			}
		} else if (tutorialScene == 3) {
			// Scene 3: unit 2 runs to the net, then back
			if (sprites[2].x >= -5120) {
				allowedActions = 4;
			}
			if (allowedActions == 4 && sprites[2].x <= -15360) {
				setScene(4, 4);
			}
		} else if (tutorialScene == 5) {
			// Scene 5: judged once the ball lands
			if (sprites[0].yOff <= 0) {
				layoutText(0, strings[134], 127, 133);
				panelPage = 0;
				setScene(50, 4);
			} else if (sprites[0].shotCount == 7) {
				setScene(6, 6);
			}
		} else if (tutorialScene == 8) {
			// Scene 8: judged once the ball lands
			if (sprites[0].yOff <= 0) {
				if (sprites[0].shotType == 1) {
					setScene(9, 9);
				} else {
					layoutText(0, strings[138], 127, 133);
					panelPage = 0;
					setScene(50, 8);
				}
			}
		} else if (tutorialScene == 10) {
			// Scene 10: judged once the ball lands
			if (sprites[0].yOff <= 0) {
				if (sprites[0].shotType == 1) {
					setScene(11, 11);
				} else {
					layoutText(0, strings[138], 127, 133);
					panelPage = 0;
					setScene(50, 10);
				}
			}
		} else if (tutorialScene == 14 && sprites[0].yOff <= 0) {
			// Scene 14: judged once the ball lands
			if (serveTimedOut && signOf(sprites[0].x) < 0) {
				layoutText(0, strings[144], 127, 133);
				panelPage = 0;
				setScene(50, 15);
			} else if (sprites[0].shotCount == 0) {
				layoutText(0, strings[143], 127, 133);
				panelPage = 0;
				setScene(50, 14);
			} else {
				setScene(16, 16);
			}
		}
	}

	public static final void onAction(final int action) {
		if (tutorialScene == 0) {
            setScene(1, 1);
		} else if (tutorialScene == 2) {
			setScene(3, 3);
		} else if (tutorialScene == 4) {
			setScene(5, 5);
		} else if (tutorialScene == 6) {
			setScene(7, 7);
		} else if (tutorialScene == 7) {
			setScene(8, 8);
		} else if (tutorialScene == 9) {
			setScene(10, 10);
		} else if (tutorialScene == 11) {
			setScene(12, 12);
		} else if (tutorialScene == 12) {
			setScene(13, 13);
		} else if (tutorialScene == 13) {
			setScene(14, 14);
		} else if (tutorialScene == 15) {
			setScene(14, 14);
		} else if (tutorialScene == 16) {
			// Scene 16: count the round and save
			setPendingMenu(7);
			exitToMenu = true;
			levelIndex++;
			// The counters are stored as single bytes, so levelIndex above 127 is stored as a
			// negative byte. Bit 0x2 of byte 15 is set and never cleared here.
			saveData[20] = (byte)levelIndex;
			saveData[15] |= 0x2;
			roundsWon = 0;
			saveData[21] = (byte)roundsWon;
			gameScreen = 2;
			slideStartTime = currentTime;

			stopAllSounds();
			playSound(5, 128, 1);
			updateSlots();
			saveOptions();
		} else if (tutorialScene == 50) {
			setScene(retryScene, 50); // retry the scene
		}
	}

	public static final void initSprites() {
		// Reset the draw order and the screen coordinates
		homeTeam = 0;
		awayTeam = 0;
		drawOrder = new int[5];
		screenCoords = new int[10];

		for (int i = 0; i < spriteCount; i++) {
			drawOrder[i] = i;
		}
		particles = new int[spriteCount * 10 * 6];
		setupPoint();
		pointLive = true;
	}

	public static final void sortSpritesByY() {
		for (int i = 1; i < spriteCount; i++) {
			final int key = drawOrder[i];
			int j = i;
			// Insertion sort of drawOrder by ascending y, the depth. The strict
			// comparison keeps sprites with equal y in their current order. The break at j == 0
			// stops the scan before index -1. spriteCount must not exceed 5, the length of drawOrder
			// and sprites.
			while (sprites[drawOrder[j - 1]].y > sprites[key].y) {
				drawOrder[j] = drawOrder[j - 1];
				if (--j <= 0) break;
			}
			drawOrder[j] = key;
		}
	}

	public static final void setupPoint() {
		// Unit 1
		setSpritePosition(1, -15360, 0, 6400);
		sprites[1].partner = 2;
		sprites[1].owner = 1;
		sprites[1].character = teamPlayers[homeTeam * 2];
		sprites[1].active = true;

		// Unit 2
		setSpritePosition(2, -15360, 0, -6400);
		sprites[2].partner = 1;
		sprites[2].owner = 1;
		sprites[2].character = teamPlayers[homeTeam * 2 + 1];
		sprites[2].active = true;

		// Units 3 and 4
		if (levelIndex % levelCount != 0) {
			setSpritePosition(3, 15360, 0, 6400);
			sprites[3].partner = 4;
			sprites[3].owner = 2;
			sprites[3].character = teamPlayers[awayTeam * 2];
			sprites[3].aiProfile = sprites[3].character;
			sprites[3].active = true;

			setSpritePosition(4, 15360, 0, -6400);
			sprites[4].partner = 3;
			sprites[4].owner = 2;
			sprites[4].character = teamPlayers[awayTeam * 2 + 1];
			sprites[4].aiProfile = sprites[4].character;
			sprites[4].active = true;
		}

		for (int i = 0; i < 4; i++) {
			sprites[1 + i].type = 2;
			sprites[1 + i].pendingAction = 0;
			sprites[1 + i].action = 0;
			setSpriteState(i + 1, 0);
			sprites[1 + i].path = i;
			sprites[1 + i].hitRadius = 3000;
			sprites[1 + i].visible = true;
			sprites[1 + i].link = -1;
			sprites[1 + i].targetX = 0;
			sprites[1 + i].energy = 0;
			sprites[1 + i].screenX = 0;
			sprites[1 + i].screenY = 0;
			sprites[1 + i].tickX = 0;
		}

		// The ball
		setSpritePosition(0, sprites[1].x, 20480, sprites[1].y);
		sprites[0].type = 1;
		sprites[0].touches = 0;
		sprites[0].path = 4;
		sprites[0].trailPath = -1;
		sprites[0].hitRadius = 3000;
		sprites[0].active = true;
		sprites[0].visible = true;
		sprites[0].shotCount = 0;
		sprites[0].shotType = 0;

		// Clear the particles
		for (int i = 0; i < spriteCount * 6 * 10; i += 6) {
			particles[i] = -1;
		}

		// Alternate the serve
		if (servingTeam == homeTeam) {
			servingTeam = awayTeam;
		} else {
			servingTeam = homeTeam;
			setSpritePosition(3, (nextRandom() & 1) == 0 ? 5120 : 15360, 0, 6400);
			setSpritePosition(4, (nextRandom() & 1) == 0 ? 5120 : 15360, 0, -6400);
		}

		setupBallServe();
		lastHitter = -1;
	}

	// Places the server and the ball for the serve
	public static final void setupBallServe() {
		if (servingTeam == homeTeam) {
			setSpritePosition(1, -23040, 0, 6400);
			// The ball sits 768 in front of the server and 1 further in y, so sortSpritesByY
			// always orders it after the server.
			setSpritePosition(0, sprites[1].x + 768, 2432, sprites[1].y + 1);
		} else {
			setSpritePosition(3, 23040, 0, 6400);
			setSpritePosition(0, sprites[3].x - 768, 2432, sprites[3].y + 1);
		}
        servePhase = 1;

        // armed says whether the ball lies on the other side of x = 0 from sprite 3, i.e. the
        // player's side serves and waits for fire.
        armed = signOf(sprites[0].x) != signOf(sprites[3].x);
	}

	public static final void launchBall() {
		if (servingTeam == homeTeam) {
			startPath(0, 35840, sprites[1].x, sprites[1].y, 2200);
		} else {
			startPath(0, 35840, sprites[3].x, sprites[3].y, 2200);
		}
		servePhase = 2;
		armed = false;
		lastHitter = 0;
	}

	public static final void resetMatchScore() {
		pointsWon = 0;
		pointsLost = 0;
		scoreTallied = 0;
	}

	public static final void releaseBuffers() {
		screenCoords = null;
		drawOrder = null;
		particles = null;
	}

	public static final void setSpritePosition(final int slot, final int x, final int y, final int z) {
		sprites[slot].lastX = sprites[slot].x;
		sprites[slot].lastYOff = sprites[slot].yOff;
		sprites[slot].lastY = sprites[slot].y;
		sprites[slot].x = x;
		sprites[slot].yOff = y;
		sprites[slot].y = z;
	}

	// Sign of the value: 1 or -1
	public static final int signOf(final int value) {
		return (value >= 0) ? 1 : -1;
	}

	// -1 when the absolute value is over 10240, otherwise 1
	public static final int courtZone(final int value) {
		int result = 0;
		if (value > 0) {
			result = ((value > 10240) ? -1 : 1);
		} else {
			result = ((value < -10240) ? -1 : 1);
		}
		return result;
	}

	public static final boolean isSideSprite(final int slot) {
		return slot == 3 || slot == 4;
	}

	public static final void setSpriteMode(int slot, int mode) {
		// When the current action's actionInterruptible entry is 1, the mode is applied at once; otherwise
		// it is only queued in pending.
		if (actionInterruptible[sprites[slot].action] == 1) {
			setSpriteState(slot, mode);
			return;
		}
		if (slot == 1) {
			// The player's unit behind the back line only takes a walk
			if (sprites[slot].x < -15360 && mode != 2) return;
		}
		sprites[slot].pendingAction = mode;
	}

	public static final void setSpriteState(final int slot, final int state) {
		final int oldState = sprites[slot].action;
		sprites[slot].action = state;
		sprites[slot].hitDone = 0;
		sprites[slot].framePos = 0;
		startAnimation(slot);
		if (oldState == 2 && sprites[slot].action != 0) {
			sprites[slot].pendingAction = 2;
		}
		// Action 3 entered straight from action 2 moves the target 10240 toward targetX. Slots 3 and
		// 4 face the other way, so they step toward -x and the others toward +x. Otherwise the
		// target is the current spot.
		if (sprites[slot].action == 3) {
			boolean handled = false;
			if (oldState == 2) {
				if (isSideSprite(slot)) {
					if (sprites[slot].targetX < sprites[slot].x) {
						startPath(slot, 17920, sprites[slot].x - 10240, sprites[slot].y, 1650);
						handled = true;
					}
				} else if (sprites[slot].targetX > sprites[slot].x) {
					startPath(slot, 17920, sprites[slot].x + 10240, sprites[slot].y, 1650);
					handled = true;
				}
			}
			if (!handled) {
				startPath(slot, 17920, sprites[slot].x, sprites[slot].y, 1650);
			}
		} else if (sprites[slot].action == 0 && sprites[slot].pendingAction != 0) {
			setSpriteMode(slot, sprites[slot].pendingAction);
			sprites[slot].pendingAction = 0;
		}
	}

	public static final void startAnimation(final int slot) {
		// actionAnims holds 4 bytes per action, and byte 1 is the animation speed. For example, action
		// 3 reads index 13.
		sprites[slot].animSpeed = actionAnims[(sprites[slot].action << 2) + 1];
	}

	public static final void stopAnimation(final int slot) {
		sprites[slot].animSpeed = 0;
	}

	public static final void aimSprite(final int slot, final int spot, final boolean collectBall) {
		// No re-aiming happens while a serve is pending (servePhase > 0) or while armed.
		if (servePhase > 0 || armed) {
			return;
		}
		if (sprites[slot].action == 3 && sprites[slot].pendingAction == 2 && !collectBall) {
			return;
		}
		if (!isSideSprite(slot) && spot == aimNet && actionInterruptible[sprites[slot].action] == 1 && pathTimes[sprites[0].path * 2 + 1] - pathTimes[sprites[0].path * 2] < 1200 && sprites[0].shotCount == 1 && isSideSprite(lastHitter)) {
			sprites[slot].targetX = -5120;
			startPath(slot, 2560, sprites[slot].targetX, sprites[slot].y, 500);
			setSpriteMode(slot, 4);
			return;
		}
		int absX;
		if ((absX = sprites[slot].x) < 0) {
			absX = -absX;
		}
		if (spot == aimBack) {
			sprites[slot].targetX = -15360;
		} else if (spot == aimNet) {
			if (absX > 15360) {
				sprites[slot].targetX = ((sprites[slot].targetX == (sprites[slot].owner == 2 ? 15360 : -15360) && collectBall) ? -5120 : -15360);
			} else {
				sprites[slot].targetX = -5120;
			}
		}
		if (sprites[slot].owner == 2) {
			sprites[slot].targetX = -sprites[slot].targetX;
		}
		setSpriteMode(slot, 2);
	}

	public static final void updateSprites(final int elapsed) {
		if (armed) {
			// The AI fires only on sprite 3's side and after half of serveHoldTime has passed. A
			// longer elapsed makes the random roll of 0..1023 more likely to beat the threshold
			// taken from the upper 16 bits of field 5 in the 11-int aiProfiles row.
			if (servePhase != 0 && signOf(sprites[0].x) == signOf(sprites[3].x) && gameClock - serveHoldStart > serveHoldTime >> 1 && (nextRandom() & 1023) * elapsed > aiProfiles[sprites[3].aiProfile * 11 + 5] >> 16) {
                handleFireButton(false);
			}
			// While armed, units stay still and only the 6 paths' times in pathTimes (12 ints) are shifted.
			for (int i = 0; i < 6; i++) {
				pathTimes[i * 2] += elapsed;
				pathTimes[i * 2 + 1] += elapsed;
			}
		} else {
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i].active && (servePhase != 1 || i != 0)) {
					moveUnit(i, elapsed);
					if (pointLive) {
						updateUnit(i, elapsed);
					}
					updateAnimation(i, elapsed);
					decayParticles(i, elapsed);
				}
			}

		}
	}

	public static final void updateSpriteBounds() {
		for (int i = 0; i < spriteCount; i++) {
            // screenCoords holds one screen x/y pair per slot; its length of 10 covers 5 slots.
            projectPoint(sprites[i].x, sprites[i].yOff, sprites[i].y, screenCoords, i << 1);
			sprites[i].screenX = screenCoords[i << 1];
			sprites[i].screenY = screenCoords[(i << 1) + 1] + 5;
		}
	}

   public static int roundTeam;

   public static final void setupRound() {
      currentLevel = levelIndex % levelCount;
      saveData[20] = (byte)currentLevel;
      saveOptions();
      startLevel();
      gameScreen = 11;
      cameraLimit = 12800;
      // For example, level 2 with roundsWon 0 gives roundTeam 5, i.e. 4 teams per level.
      roundTeam = 1 + (currentLevel - 1) * 4 + roundsWon;
      awayTeam = roundTeam;
      setupPoint();
      resetMatchScore();
      serveTimedOut = false;

      // Build initial message
      String intro = strings[95];
      String firstName = strings[83];
      String secondName = strings[83];
      if (levelIndex % levelCount != 0) {
         firstName = strings[83 + sprites[4].character];
         secondName = strings[83 + sprites[3].character];
      }
      String[] msgArgs = {firstName, secondName};
      layoutText(0, "" + formatString(intro, msgArgs), 127, 133);
      playSound(9, 128, 1);

      messageStartTime = activeTime + 3000 + 2000;
      talkFlickerTime = activeTime + 3000 + 2000;
      tileTransitionStart = activeTime;
      introStartTime = activeTime + 1000;
      cameraFixedY = 101376;
      panelPage = 0;

      if (currentLevel == 0) {
         layoutText(0, strings[130], 127, 133);
      }

      if (endingActive) {
         // With endingActive, the first spriteCount sprites are hidden and moved to x = 0.
         for (int index = 0; index < spriteCount; index++) {
            sprites[index].visible = false;
            sprites[index].x = 0;
         }
      }
      clearKeys();
   }

   public static final boolean tick() {
      prevClock = gameClock;
      // gameSpeed is a speed scale where 256 means normal speed, as the percentage shown in
      // render confirms. For example, frameDelta 40 with gameSpeed 128 advances the clock by 20.
      clockStep = frameDelta * gameSpeed >> 8;
      gameClock += clockStep;
      fullSpeedClock += clockStep;

      // For 3500 units of the scaled clock after slowMotionStart, but only in level 6, the clock slows
      // and restarts. slowMotionStart moves back by the full step, so t keeps advancing, while
      // gameClock advances only by the reduced step. Over t = 0..200 the speed ramps down to
      // zero. It stays frozen until 1500, then ramps back to full by 3500. For example, t = 2500
      // gives half speed.
      if (currentLevel == 6 && gameClock - slowMotionStart < 3500) {
         int t = gameClock - slowMotionStart;
         if (t < 0) t = 0;
         fullSpeedClock -= clockStep;
         slowMotionStart -= clockStep;
         if (t < 200) {
            clockStep = clockStep * (200 - t) / 200;
         } else if (t > 1500) {
            clockStep = clockStep * (t - 3500 + 2000) / 2000;
         } else {
            clockStep = 0;
         }
         if (clockStep < 0) clockStep = 0;
         gameClock = prevClock + clockStep;
      }

      if (gameScreen >= 10) {
         if (gameScreen == 10) {
            if (tutorialScene != -1) {
               checkSceneTransition();
            } else if (sprites[0].touches > 3 || sprites[0].hitRadius <= 0) {
               playSound(13, 128, 1);
               vibrate(125);

               pointLive = false;
               lastPointBlock = false;
               lastPointBounce = false;

               if (signOf(sprites[0].x) > 0) {
                  pointsWon++;
                  if (sprites[0].shotCount == 1) {
                     showBonus(250);
                     lastPointBlock = true;
                     blockCount++;
                  } else if (sprites[0].trailPath != -1) {
                     showBonus(500);
                     lastPointBounce = true;
                     bounceShotCount++;
                  }
               }
               if (signOf(sprites[0].x) < 0) {
                  pointsLost++;
               }

               gameScreen = 12;

               String msgFmt;
               if (sprites[0].shotCount == 0) {
                  String line = !serveTimedOut ? strings[96] : strings[97];
                  if (pointsWon < 5 && pointsLost < 5) {
                     line = line + ' ' + strings[98];
                  }
                  if (signOf(sprites[0].x) < 0) {
                     msgFmt = replaceParam(replaceParam(line, strings[82], 1), strings[83 + sprites[3].character], 2);
                  } else {
                     msgFmt = replaceParam(replaceParam(line, strings[83 + sprites[3].character], 1), strings[82], 2);
                  }
               } else if (sprites[0].touches == 4) {
                  msgFmt = strings[125];
               } else {
                  int roll = nextRandom() % 3;
                  String playerName = strings[82];
                  String resultMsg;
                  if (roll < 2 && (sprites[0].x < 0 && sprites[lastHitter].character < 10 || sprites[0].x > 0 && sprites[lastHitter].character >= 10)) {
                     if (sprites[0].x < 0) {
                        playerName = strings[83 + sprites[lastHitter].character];
                     }
                     resultMsg = strings[99 + nextRandom() % 13];
                  } else {
                     if (sprites[0].x > 0) {
                        if (sprites[0].y < 0) {
                           playerName = strings[83 + sprites[4].character];
                        } else {
                           playerName = strings[83 + sprites[3].character];
                        }
                     }
                     resultMsg = strings[112 + nextRandom() % 7];
                  }
                  msgFmt = replaceParam(resultMsg, playerName, 1);
               }

               // Add score line
               String text = msgFmt + "\n\n" + pointsWon + " - " + pointsLost;
               if (pointsWon < 5 && pointsLost < 5) {
                  if (lastPointBlock) {
                     text = strings[122] + ' ' + text;
                  } else if (lastPointBounce) {
                     text = strings[119 + nextRandom() % 3] + ' ' + text;
                  }
               } else {
                  // Match over: append the final verdict
                  int won = 0;
                  if (pointsWon >= 5) {
                     won = 1;
                  }
                  text = text + "\n\n" + (won != 0 ? strings[123] : strings[124]);
               }

               layoutText(0, text, 127, 133);

               resultStartTime = activeTime;
               messageStartTime = activeTime;
               talkFlickerTime = activeTime;
               panelPage = 0;
            }
         }

         if (servePhase == 2 && armed) {
            serveAimCounter += clockStep;
            // Once the delay runs out, the hitRadius of both the ball and sprite 1 + side is set
            // to zero, so the next tick ends the point through the hitRadius check above.
            if (gameClock - serveHoldStart > serveHoldTime) {
               int side = 0;
               if (signOf(sprites[0].x) > 0) {
                  side = 2;
               }
               setSpriteState(side, 0);
               sprites[1 + side].hitRadius = 0;
               sprites[0].hitRadius = 0;
               servePhase = 0;
               serveTimedOut = true;
            }
            cameraLimit = 6400;
         }

         // Move view
         updateSprites(clockStep);
      } else {
         updateInput(-1);
      }

      if (exitToMenu) {
         return false;
      }
      repaintPending = true;
      return true;
   }

   public static final void drawDigits(String text, int x, int y, int anchor) {
      int offset = 0;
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
               glyph = ch - 48;
            }

            if (glyph != -1) {
               drawSpriteClipped(graphics, 86, x + offset, y, anchor, 11, 16, glyph * 11, 0);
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
               drawSpriteClipped(graphics, 86, x + offset, y, anchor, 11, 16, glyph * 11, 0);
               offset -= 10;
            } else {
               offset -= 3;
            }
         }
         return;
      }
   }

   public static final void drawPauseIcon() {
      if (blinkOn) {
         drawFrame(graphics, 55, 0, 176, 36, 0);
      }
   }

   public static final void showBonus(int points) {
      if (points == 500) {
         bonusPlayCount++;
      }

      bonusPoints = points;
      bonusTime = activeTime;
   }

   public static final void drawResultPanel(int progress) {
      // During the intro the panel stays hidden for 5000 ms after introStartTime.
      if (gameScreen == 11 && activeTime - introStartTime < 5000) {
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
            drawTextLines(graphics, 0, 13, top + 8, panelPage * linesPerPage);
         }
      }

      int slide;
      if ((slide = 37 * progress / 500) < 0) {
         slide = 0;
      }

      drawFrame(graphics, 82, 176 + slide, 176, 40, 0);

      // While activeTime < messageStartTime + 600 per text line, frames 83..85 are picked at random
      // every 64..191 ms. A value of 3 hides them.
      if (activeTime - talkFlickerTime > 0) {
         if (activeTime < messageStartTime + 600 * lineCount) {
            talkFlickerTime += 64 + (nextRandom() & 0x7f);
            talkFrame = nextRandom() & 3;
         } else {
            talkFrame = 3;
         }
      }

      if (talkFrame != 3) {
         drawFrame(graphics, 83 + talkFrame, 176 + slide, 176, 40, 0);
      }

      drawPauseIcon();
   }

   public static final void render() {
      if (gameScreen < 10) {
         renderScreen(-1);
         return;
      }
      if (gameScreen == 11) {
         if (activeTime - tileTransitionStart < 1000) {
            // Expanding tile transition
            for (int row = 0; row < 22; row++) {
               for (int column = 0; column < 22; column++) {
                  int centerX = column * 22 + 11;
                  int centerY = row * 22 + 11;
                  int width = 22 * (activeTime - tileTransitionStart) / 1000 * 300 >> 8;
                  int tileHeight = 22 * (activeTime - tileTransitionStart) / 1000 * 300 >> 8;
                  graphics.setColor(3881899);
                  graphics.fillRect(centerX - (width >> 1), centerY - (tileHeight >> 1), width, tileHeight);
               }
            }
            return;
         }

         if (activeTime - introStartTime < 3000) {
            scrollTo(0, 16 + (380 - 380 * (activeTime - introStartTime) / 3000));
         } else if (!endingActive) {
            scrollTo(sinTable[(gameClock >> 4) % 360] >> 4, 16);
         } else {
            scrollTo(0, 16);
         }
      } else if (servePhase == 2 && armed || sprites[0].shotCount == 1) {
         if (signOf(sprites[0].x) != signOf(sprites[3].x) && lastHitter != 3) {
            scrollTo(10240, 16);
         } else if (lastHitter == 1) {
            scrollTo(10240, 16);
         } else {
            scrollTo(-10240, 16);
         }
      } else if (servePhase > 0) {
         scrollToSprite(0, 1);
      } else if (currentLevel == 6 && gameClock - slowMotionStart < 3500) {
         scrollTo(slowMotionCameraX << 8, -176 + slowMotionCameraY << 8);
      } else {
         scrollToSlot(0);
      }

      renderScene();
      if (endingActive) {
         // Scrolling banner and timed showcase pages
         int elapsed = activeTime - messageStartTime - 1000;
         if (gameScreen == 11) {
            gameScreen = 10;
         }

         graphics.setColor(3915263);
         graphics.fillRect(0, 0, 176, font.getHeight() * 2);
         int scroll = (elapsed + 3000 >> 5) % (176 + stringWidth(0, strings[146]));
         graphics.setColor(16777215);
         shadowColor = 0;
         drawShadowText(graphics, 512, strings[146], 176 - scroll, 1, 20);
         int page;
         // The elapsed >= 0 test matters because integer division also yields page 0 for elapsed
         // between -5000 and 0. Page texts come from strings[147 + page], so with 158 strings
         // endingPages may hold at most 11 pages.
         if ((page = elapsed / 5000) < endingPages.length && elapsed >= 0) {
            int pageTime = elapsed % 5000;
            int originX = 0;
            int originY = 0;
            int kind = 1;
            int frameHeight;
            if (endingPages[page] == -1) {
               kind = 3;
               frameHeight = 42;
            } else if (endingPages[page] == -2) {
               kind = 4;
               frameHeight = 73;
            } else if (endingPages[page] >> 31 != 0) {
               kind = 2;
               frameHeight = getFrameHeight(endingPages[page] & 0xfffffff);
            } else {
               frameHeight = getFrameHeight(8) + getFrameHeight(58 + endingPages[page]);
            }

            int rise = -frameHeight + frameHeight * pageTime / 1000;
            if (pageTime > 4000) {
               rise = -frameHeight * (pageTime - 1000 - 3000) / 1000;
            } else if (rise > 0) {
               rise = 0;
            }

            setClipRect(graphics, 0, 0, 176, 154);
            if (kind == 1) {
               drawFrame(graphics, 8, 88, 154 - rise, 33, 0);
               int shift = -((getFrameWidth(8) >> 1) - bodyShifts[8]);
               drawFrame(graphics, 58 + endingPages[page], 88 - shift - (getFrameWidth(8) >> 1) + headOffsets[16] - 1 - 3 - 13, 154 - rise - headOffsets[17], 36, 0);
            } else if (kind == 2) {
               drawFrame(graphics, endingPages[page] & 0xfffffff, 88, 154 - rise, 33, 0);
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
            shadowColor = 0;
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
         projectPoint(sprites[0].x, 0, sprites[0].y, shadowPoint, 0);
         drawFrame(graphics, 49, shadowPoint[0], shadowPoint[1] + 2, 3, 0);
      }
      if (tutorialScene != -1 && blinkOn && tutorialScene < 4) {
         projectPoint(-15360, 0, 6400, buttonPoints, 0);
         projectPoint(-5120, 0, 6400, buttonPoints, 2);
         projectPoint(-15360, 0, -6400, buttonPoints, 4);
         projectPoint(-5120, 0, -6400, buttonPoints, 6);
         if ((allowedActions & 1) != 0) {
            drawButton(strings[126], buttonPoints[0], buttonPoints[1]);
         }

         if ((allowedActions & 2) != 0) {
            drawButton(strings[127], buttonPoints[2], buttonPoints[3]);
         }

         if ((allowedActions & 4) != 0) {
            drawButton(strings[128], buttonPoints[4], buttonPoints[5]);
         }

         if ((allowedActions & 8) != 0) {
            drawButton(strings[129], buttonPoints[6], buttonPoints[7]);
         }
      }

      for (int index = 0; index < spriteCount; index++) {
         drawActor(drawOrder[index]);
      }

      drawNet();
      drawFrame(graphics, 103, projectedPoints[courtLines.length - 10], projectedPoints[courtLines.length - 9] + 4, 33, 0);

      int elapsed;
      if (servePhase == 2 && armed && (elapsed = gameClock - serveHoldStart) > 0 && elapsed < serveHoldTime) {
         // Countdown bar
         graphics.setColor(0);
         graphics.fillRect(10, 10, 156, 11);
         // The red part shrinks as time passes. At half of serveHoldTime, 78 of the 156 px remain.
         int used = elapsed * 156 / serveHoldTime;
         graphics.setColor(-65536);
         graphics.fillRect(10, 10, 156 - used, 11);
         graphics.setColor(-1);
         graphics.drawRect(10, 10, 156, 11);
      }

      if (activeTime - bonusTime < 3000) {
         drawDigits("+" + bonusPoints, 2, 2, 20);
      }

      // The score is hidden for 3000 ms after a point unless blinkOn is set. It is never shown
      // when currentLevel is 0.
      if ((activeTime - resultStartTime < 0 || activeTime - resultStartTime > 3000 || blinkOn) && levelIndex != 0) {
         drawDigits(pointsWon + " - " + pointsLost, 174, 2, 24);
      }

      if (gameScreen == 11) {
         drawResultPanel(500 - (activeTime - introStartTime - 3000 - 2000));
         drawPauseIcon();
      } else if (gameScreen == 12) {
         drawResultPanel(500 - (activeTime - resultStartTime));
      } else if (tutorialPanelOpen) {
         drawResultPanel(500 - (activeTime - tutorialPanelTime));
      }

      if (activeTime - speedChangeTime < 5000) {
         // A gameSpeed of 256 shows as 100%.
         int percent = 100 * gameSpeed / 256;
         drawShadowText(graphics, 16, "" + percent + '%', 1, 175, 36);
      }
   }

   // A plain stand-in for the court renderer. World x runs across the court (the net at 0), height
   // rises from the sand, depth runs from the far lane (-6400) to the near one (6400). The camera
   // is cameraX across and cameraY up: 16 looks at the court, more looks into the sky.
   public static final void projectPoint(int x, int height, int depth, int[] out, int index) {
      out[index] = 88 + ((x - cameraX) * (256 + (depth >> 7)) >> 16);
      out[index + 1] = 124 + depth / 256 - (height >> 8) + cameraY - 16;
   }

   // Sky and sand, then the court lines: courtPoints holds the court points (x, height, depth), their
   // projections go to projectedPoints, and courtLines pairs the points that a line joins.
   public static final void renderScene() {
      graphics.setColor(6599935);
      graphics.fillRect(0, 0, 176, 176);
      graphics.setColor(15784080);
      graphics.fillRect(0, 84 + cameraY - 16, 176, 176);
      for (int point = 0; point < courtPoints.length / 3; point++) {
         projectPoint(courtPoints[point * 3], courtPoints[point * 3 + 1], courtPoints[point * 3 + 2], projectedPoints, point * 2);
      }
      graphics.setColor(16777215);
      for (int line = 0; line + 1 < courtLines.length; line += 2) {
         graphics.drawLine(projectedPoints[courtLines[line] * 2], projectedPoints[courtLines[line] * 2 + 1], projectedPoints[courtLines[line + 1] * 2], projectedPoints[courtLines[line + 1] * 2 + 1]);
      }
   }

   // The net, drawn over the actors: two posts at x 0 and the band between their tops.
   public static final void drawNet() {
      projectPoint(0, 0, -7680, projectedPoints, 20);
      projectPoint(0, 9216, -7680, projectedPoints, 22);
      projectPoint(0, 0, 7680, projectedPoints, 24);
      projectPoint(0, 9216, 7680, projectedPoints, 26);
      graphics.setColor(0);
      graphics.drawLine(projectedPoints[20], projectedPoints[21], projectedPoints[22], projectedPoints[23]);
      graphics.drawLine(projectedPoints[24], projectedPoints[25], projectedPoints[26], projectedPoints[27]);
      graphics.setColor(16777215);
      for (int row = 0; row < 8; row += 2) {
         graphics.drawLine(projectedPoints[22], projectedPoints[23] + row, projectedPoints[26], projectedPoints[27] + row);
      }
   }

   public static final void drawButton(String label, int x, int y) {
      int halfWidth = stringWidth(0, label);
      int halfHeight = fontHeight(0) - (fontHeight(0) >> 1);
      graphics.setColor(15345664);
      graphics.fillRect(x - halfWidth, y - halfHeight, halfWidth << 1, halfHeight << 1);
      graphics.setColor(16777215);
      graphics.drawRect(x - halfWidth, y - halfHeight, halfWidth << 1, halfHeight << 1);
      drawShadowText(graphics, 0, label, x, y + (fontHeight(0) >> 1), 33);
   }

   public static final void drawActor(int actor) {
      if (!sprites[actor].visible) {
         return;
      }
      if (sprites[actor].type == 2) {
         // Each animation has 4 bytes in actionAnims, and the third byte is its start. framePos is
         // 8.8 fixed point, so >> 8 gives the whole frame step.
         int frame = frameLookup[actionAnims[(sprites[actor].action << 2) + 2] + (sprites[actor].framePos >> 8)] - 1;
         byte layer = headLayer[frame];

         // Shadow
         projectPoint(sprites[actor].x, 0, sprites[actor].y, shadowPoint, 0);
         drawFrame(graphics, 78, shadowPoint[0], shadowPoint[1], 17, 0);
         // Actors at negative x use the frames 14 further on, with mirroredBodyShifts and mirroredHeadOffsets
         // offsets. Others use bodyShifts and headOffsets.
         if (signOf(sprites[actor].x) < 0) {
            int shift = -((getFrameWidth(14 + frame) >> 1) - mirroredBodyShifts[frame]);
            for (int pass = 0; pass < 2; pass++) {
               // headLayer decides whether the body frame is drawn before or after the frame 58
               // + index overlay. Each pass draws exactly one of the two.
               if (pass - layer == 0) {
                  drawFrame(graphics, 14 + frame, sprites[actor].screenX + shift, sprites[actor].screenY, 33, 0);
               }

               if (pass - layer != 0) {
                  drawFrame(graphics, 58 + sprites[actor].character, sprites[actor].screenX + shift - (getFrameWidth(14 + frame) >> 1) + mirroredHeadOffsets[frame << 1] + 1,
                        sprites[actor].screenY - mirroredHeadOffsets[(frame << 1) + 1], 33, 0);
               }
            }
         } else {
            int shift = -((getFrameWidth(frame) >> 1) - bodyShifts[frame]);
            for (int pass = 0; pass < 2; pass++) {
               if (pass - layer == 0) {
                  drawFrame(graphics, frame, sprites[actor].screenX - shift, sprites[actor].screenY, 33, 0);
               }

               if (pass - layer != 0) {
                  drawFrame(graphics, 58 + sprites[actor].character, sprites[actor].screenX - shift - (getFrameWidth(frame) >> 1) + headOffsets[frame << 1] - 1 - 3 - 13,
                        sprites[actor].screenY - headOffsets[(frame << 1) + 1], 36, 0);
               }
            }
         }
      } else if (sprites[actor].type == 1) {
         if (sprites[0].trailPath != -1) {
            // Trail of earlier positions
            for (int step = 0; step < 12; step++) {
               int delay = step * 500 / 12;
               int[] point;
               if ((point = interpolatePos(actor, gameClock - delay, sprites[actor].trailPath, true)) != null) {
                  projectPoint(point[0], point[1], point[2], trailPoint, 0);
                  int size = step * 5 / 12;
                  drawFrame(graphics, 50 + size, trailPoint[0], trailPoint[1] - 8, 3, 0);
               }
            }
         }
         drawFrame(graphics, 43 + abs((sprites[actor].angle >> 8) % 6), sprites[actor].screenX, sprites[actor].screenY, 33, 0);
      }

      // Particles: 10 slots of 6 ints per actor
      for (int slot = 0; slot < 60; slot += 6) {
         int base = actor * 10 * 6 + slot;
         if (particles[base] >= 0) {
            projectPoint(particles[base + 1], particles[base + 2], particles[base + 3], particles, base + 4);
            int size = 2 - particles[base] * 2 / 650;
            drawFrame(graphics, 79 + size, particles[base + 4], particles[base + 5], 3, 0);
         }
      }
   }

   public MainCanvas(MainMidlet owner) {
      super(false);
      midlet = owner;
      instance = this;
      gameThread = new Thread(this);
   }
}
