import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
   public static byte currentMode;
    public static DataInputStream dataReader;
    public static int[] indexTable;
    public static int crc;
    public static int pauseTimer;
    public static int pngLength;
    public static final byte[] chunkIHDR = "IHDR".getBytes();
    public static final byte[] chunkPLTE = "PLTE".getBytes();
    public static final byte[] chunkTrns = "tRNS".getBytes();
    public static final byte[] chunkIend = "IEND".getBytes();
    public static final byte[] chunkIDAT = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean paused = false;
    public static byte[] buffer = new byte[4096];
    public static byte[] chunkBuffer = new byte[13563];
    public static Image[] images = new Image[126];
    public static int[] frameFlags = new int[126];
    public static byte[] backBuffer2 = new byte[13563];
    public static int bufOffset;
    public static int tileOffset;
    public static int tileWidth;
    public static int frameCounter;
    public static int frameCounter2 = 0;
    public static int clipY = 0;
    public static int screenWidth = 176;
    public static int screenHeight = 176;
    public static Font font = Font.getFont(0, 0, 8);
    public static Font boldFont = Font.getFont(64, 1, 0);
    public static Font bodyFont = Font.getFont(64, 1, 16);
    public static Font compactFont = Font.getFont(0, 0, 8);
    public static int frameCount;
    public static int lastFontIndex = -1;
    public static int currentLevel = -1;
    public static Graphics bufferGraphics = null;
    public static byte[] levelData;
    public static short[] frameIndexTable;
    public static int[] frameInfo;
    public static boolean[] soundLoaded;
    public static Player[] players;
    public static PlayerListener playerListener;
    public static boolean running = false;
    public static VolumeControl volumeControl;

    public static String[] strings = new String[158];

    public static Command okCommand;
    public static Command backCommand;
    public static String leftLabel;
    public static String titleText;
    public static boolean commandListenerSet = false;

    public static int[] keyCodes = new int[20];
    public static boolean[] itemFlags = new boolean[110];
    public static boolean[] flags = new boolean[20];
    public static int keyEventCount = 0;

    public static boolean gameOver2;
    public static Image backBuffer;
    public static Graphics backGraphics;

    public static Graphics graphics;
    public static boolean needsRedraw = false;
    public static boolean paintDone;

    public static int frameCount2;
    public static int currentTime;
    public static int activeTime;
    public static int frameDelta;

    public static boolean fireHeld;
    public static int difficulty;
    public static boolean gameOver;
    public static int currentTime2;
    public static int lives;
    public static int energy;
    public static int ammo;
    public static int startTime;

    public static int[] pad = new int[4];
    public static boolean canAct;
    public static boolean loaded;
    public static boolean keyUp;
    public static boolean keyDown;
    public static MainMidlet midlet;
    public static Thread gameThread;
    public static MainCanvas instance;
    public static boolean suspended = false;

   public static byte[] saveData ;

    public static int[] fadeTable;
    public static String[] levelNames;

    public static int cameraX2;
    public static int cameraY2;
    public static int lineCount;
    public static int levelCount;
    public static int maxScroll;

    public static int[] lineFlags = new int[100];
    public static String[] lineTexts = new String[100];
    public static String[] messages = new String[100];

    public static int hiScore;
    public static boolean quitRequested;
    public static boolean dirty;
    public static boolean needsRedraw2;

   public static boolean exitRequested;
    public static boolean initialized2;
    public static int currentScreen;

    public static String dialogText;

    public static int[] gaugeLeft = new int[5];
    public static int[] gaugeRight = new int[5];
    public static int[] counters = new int[10];

    public static int ballSpeed;
    public static int cursor;
    public static int bulletCount;
    public static int ballSpeedBase;
    public static int scrollTop;

    public static String playerName;

    public static int kills;
    public static int deaths;
    public static int rank;
    public static int combo;
    public static int dialogScroll;
    public static int[] sinTable;
    public static int[] animY;
    public static int animFrame2;
    public static int cycle;
    public static int resultCode;
    public static int[] layerA;
    public static int[] gridSlots;
    public static int[] layerC;
    public static int offsetX;
    public static int offsetY;
    public static short[] lookupShort;
    public static byte[] lookupA;
    public static byte[] lookupB;

    public static int cameraY;
    public static int cameraX;
    public static int curX;
    public static int bossPhase;
    public static int cameraLimit;
    public static int[] bgColors;

    public static int[] hitY;
    public static int[] hitW;
    public static int[] hitH;

    public static int jumpVel;
   public static int fallVel;
   public static int onGround;
   public static int[] items;
    public static int[] itemsA;
    public static int[] itemsB;
    public static int[] cloudData;

   public static int gravity;
   public static int lastHitTime;
   public static int ceilHit;
   public static int carOffset;
   public static int coinCount;
   public static int keyCount;
   public static int damping;

    public static int exitX;
    public static int exitY;
    public static int[] enemyX;
    public static int[] enemyY;
    public static byte[] dataBytes;
    public static byte[] enemyDir;

    public static Random random;
    public static boolean initialized;

    public static byte[] enemyHp;
   public static int[] enemyAnim;
    public static byte[] bulletType;
    public static int[] bulletX;
    public static int[] bulletY;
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
    public static int displayedStep;
   public static int fogLevel;
   public static int lastRecordIndex;
   public static boolean hurt;
   public static int invuln;
    public static boolean armed;
   public static boolean initialized3;
   public static int bonusScore;
   public static int lineIndex;
   public static int[] comboTimers;
   public static int[] laneBounds;
   public static int helpPage;
   public static int[] drawOrder;
    public static int[] counterBuffer;
    public static int activeCar;
   public static int hitCount;

   public static int losses;
   public static int difficulty2;
   public static int aiMode;
   public static int accumulated;
   public static int dragStart;
   public static int bossDelay;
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
   public static boolean effectOn;
   public static int[] effectParam;
   public static int effectPos;
    public static int counter;
   public static boolean drawPending;
   public static boolean effectDone;
    public static int comboCount;
   public static int effectTone;
   public static int effectDecay;
    public static int effectSeed;
   public static int effectFreq;
   public static int effectGain;
   public static int effectStep;
    public static int bonusCount;
   public static int effectDelay;
   public static int effectWidth;
   public static int effectHold;
   public static int effectRelease;
    public static int bonusTime;
   public static int effectSustain;
   public static int effectVibrato;
   public static int effectPitch;
   public static boolean effectMute;
    public static boolean effectPanL;
   public static int bonusCount2;
    public static int comboCount2;
   public static int effectBendAmt;
   public static int effectTrem;
   public static int effectEcho;
   public static boolean ballInPlay;
   public static int[] effectCurveA;
   public static int[] effectCurveB;
    public static int effectSlot;
    public static int effectTick;
    public static int effectCount;
    public static int[] effectTable;

    /**
     * Returns record 1 of the store, or null if the store or the record cannot be read. The close
     * has its own try so that a failed read still closes the store.
     */
    public static final byte[] readRecord(String name) {
      RecordStore store = null;
      byte[] data = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         data = store.getRecord(1);
      } catch (Exception e) {
      }

      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return data;
   }

   /**
    * Creates the store if needed. The first save adds record 1, and later saves overwrite it. Any
    * failure before the close returns false; a failing close does not change the result.
    */
   public static final boolean writeRecord(String name, byte[] data) {
      RecordStore savedata = null;
      boolean result = true;

      try {
         savedata = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream saveBuffer = new ByteArrayOutputStream();
         saveBuffer.write(data, 0, data.length);
         byte[] tosave = saveBuffer.toByteArray();
         if(savedata.getNumRecords() == 0) {
            savedata.addRecord(tosave, 0, tosave.length);
         } else {
            savedata.setRecord(1, tosave, 0, tosave.length);
         }
      } catch (Exception e) {
         result = false;
      }

      try {
         if(savedata != null) {
            savedata.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Closes and forgets the reader, so a second call does nothing.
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
    * Opens a resource at the jar root and skips skipSize bytes so reads start there. A failure
    * after the old reader is closed leaves dataReader null.
    */
   public static final void loadStream(String fileName, long skipSize) {
      try {
         beginSession(4, (int)skipSize);
         closeStream();
         DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream('/' + fileName));

         long remaining;
         for(remaining = skipSize; remaining > 0L; remaining -= stream.skip(remaining)) {
         }

         dataReader = stream;
      } catch (Exception e) {
      }

   }

   /**
    * Loops because read may return fewer bytes than asked for.
    */
   public static final void readFully(int offset, int length, byte[] buffer) throws IOException {
      for(int bytesRead = 0; length > 0; length -= bytesRead) {
         bytesRead = dataReader.read(buffer, offset, length);
         offset += bytesRead;
      }

   }

   /**
    * Loops because skip may skip fewer bytes than asked for.
    */
   public static final void skipFully(long skipSize) throws IOException {
      for(long skipped = 0L; skipSize > 0L; skipSize -= skipped) {
         skipped = dataReader.skip(skipSize);
      }

   }

   /**
    * fileSize is the data's offset in resource b<fileID> and size its length in bytes. The given
    * buffer is reused only if it is long enough. On an IOException the returned buffer may be only
    * partly filled.
    */
   public static final byte[] loadBytes(int fileID, int fileSize, int size, byte[] buffer) {
      if(buffer == null || buffer.length < size) {
         buffer = new byte[size];
      }

      try {
         loadStream("b" + fileID, fileSize);
         readFully(0, size, buffer);
         closeStream();
      } catch (IOException e) {
      }

      return buffer;
   }

   /**
    * size is in bytes and size >> 2 big-endian ints are read, so size 10 yields 2 ints and the
    * last 2 bytes are ignored.
    */
   public static final int[] loadInts(int fileID, int fileSize, int size, int[] data) {
      if(data == null || data.length < size >> 2) {
         data = new int[size >> 2];
      }

      try {
         loadStream("b" + fileID, fileSize);

         for(int i = 0; i < size >> 2; ++i) {
            data[i] = dataReader.readInt();
         }

         closeStream();
      } catch (IOException e) {
      }

      return data;
   }

   /**
    * Vibrates only when the setting in saveData[1] is on; saveData must be loaded before the first
    * call.
    */
   public static final void vibrate(int time) {
      if(saveData[1] != 0) {
         MainMidlet.display.vibrate(time);
      }

   }

   /**
    * Graphics anchor bits: HCENTER (1) wins over RIGHT (8), and anything else means left. Example:
    * a width of 20 centred shifts by 10.
    */
   public static final int anchorX(int anchor, int width) {
      return (anchor & 1) != 0?width >> 1:((anchor & 8) != 0?width:0);
   }

   /**
    * Same rule with VCENTER (2) and BOTTOM (32).
    */
   public static final int anchorY(int anchor, int height) {
      return (anchor & 2) != 0?height >> 1:((anchor & 32) != 0?height:0);
   }

   // CRC-32 lookup table (reflected polynomial 0xEDB88320)
   public static final void initCrcTable() {
      indexTable = new int[256];

      for(int i = 0; i < 256; ++i) {
         int val = i;

         for(int j = 0; j < 8; ++j) {
            if((val & 1) != 0) {
               val = -306674912 ^ val >>> 1;
            } else {
               val >>>= 1;
            }
         }

         indexTable[i] = val;
      }

   }

   /**
    * crc must start at -1 and be inverted after the last byte; writeChunk does both.
    */
   public static final void updateCrc(byte[] data, int length) {
      if(indexTable == null) {
         initCrcTable();
      }

      for(int i = 0; i < length; ++i) {
         crc = indexTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
      }

   }

   /**
    * Big-endian into buffer, the data area of the next chunk.
    */
   public static final void putIntAt(int index, int value) {
      buffer[index] = (byte)(value >>> 24);
      buffer[index + 1] = (byte)(value >>> 16 & 255);
      buffer[index + 2] = (byte)(value >>> 8 & 255);
      buffer[index + 3] = (byte)(value & 255);
   }

   public static final void writeBytes(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         chunkBuffer[pauseTimer++] = data[i];
      }

   }

   /**
    * Big-endian onto the PNG output at pauseTimer.
    */
   public static final void writeInt(int value) {
      chunkBuffer[pauseTimer++] = (byte)(value >>> 24);
      chunkBuffer[pauseTimer++] = (byte)(value >>> 16);
      chunkBuffer[pauseTimer++] = (byte)(value >>> 8);
      chunkBuffer[pauseTimer++] = (byte)value;
   }

   /**
    * Chunk layout per PNG: length, type, data, then a CRC over type and data only. The data comes
    * from buffer, so size may not exceed 4096.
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
      // pauseTimer is the write position in chunkBuffer for the whole PNG, and pngLength receives
      // its final value.
      pauseTimer = 0;
      // PNG signature.
      byte[] header = new byte[]{(byte)-119, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10};
      writeBytes(header, 8);
      int width = readUnsignedShort(offset);
      offset += 2;
      int height = readUnsignedShort(offset);
      offset += 2;
      putIntAt(0, width);
      putIntAt(4, height);
      // Bit depth 8 and colour type 3 (indexed), then default compression and filter, and no
      // interlace.
      buffer[8] = 8;
      buffer[9] = 3;
      buffer[10] = 0;
      buffer[11] = 0;
      buffer[12] = 0;
      writeChunk(chunkIHDR, 13);
      int palIdx = chunkBuffer[offset];
      ++offset;
      if(palIdx < 0) {
         palIdx += 256;
      }

      // palette entries are RGB565
      for(int i = 1; i < palettes[palIdx].length; ++i) {
         short pal = palettes[palIdx][i];
         // Index 0 is skipped, so its RGB bytes are what IHDR left in buffer. Masking after the
         // shift removes the short's sign extension. Example: 0xF800 gives 248, 0, 0.
         buffer[i * 3] = (byte)((pal >> 11 & 31) << 3);
         buffer[i * 3 + 1] = (byte)((pal >> 5 & 63) << 2);
         buffer[i * 3 + 2] = (byte)((pal & 31) << 3);
      }

      writeChunk(chunkPLTE, palettes[palIdx].length * 3 + 3);
      // buffer[0] still holds the top byte of the 16-bit width, which is always 0, so palette
      // index 0 is fully transparent.
      writeChunk(chunkTrns, 1);
      // This is the size of the frame header in front of the pixel indices. It is 5 when offset
      // started at bufOffset, as in both calls here.
      tileOffset = offset - bufOffset;
      // The two-byte zlib header goes out as an IDAT chunk of its own, ahead of the stored blocks.
      buffer[0] = 120;
      buffer[1] = -38;
      writeChunk(chunkIDAT, 2);
      // Adler-32 running sums
      int adlerA = 1;
      int adlerB = 0;
      // Each scanline is preceded by a filter byte of 0, so width 10 and height 4 give 44 bytes.
      int chunkLength = (width + 1) * height;
      int rowPos = 0;

      do {
         int blockSize = chunkLength;
         // 4087 data bytes plus the 5-byte block header fill buffer up to 4092 of its 4096 bytes.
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
            // Reducing on every step keeps both sums below 2 * 65521, so neither overflows.
            adlerA %= 65521;
            adlerB %= 65521;
         }

         // Stored deflate block header: 1 marks the final block. LEN and NLEN follow
         // little-endian, with NLEN the one's complement of LEN. Example: 4087 gives LEN F7 0F and
         // NLEN 08 F0.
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

      // The Adler-32 of the uncompressed bytes, filter bytes included, ends the zlib stream. PNG
      // joins consecutive IDAT chunks into one stream.
      putIntAt(0, (adlerB << 16) + adlerA);
      writeChunk(chunkIDAT, 4);
      writeChunk(chunkIend, 0);
      int endPos = pauseTimer;
      pngLength = endPos;
      return offset;
   }

   /**
    * Big-endian unsigned read, 0 to 65535.
    */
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

   /**
    * Loads all palettes once. paused is set only after a full read, so a failed load is tried
    * again on the next call. Entry 0 is not stored in the file and stays 0, so a palette of n
    * colours reads n - 1 shorts.
    */
   public static final void loadPalettes() {
      if(!paused) {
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

            paused = true;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Mirrored copy, one byte per pixel. offsetX walks each row from its right end, and dx starts
    * at the last row. frame then moves pos from where one row ended to where the next begins.
    * Example: width 4 with offsetX only leaves pos one left of the row start, and +8 reaches the
    * end of the next row.
    */
   public static final void blitTile(boolean offsetX, boolean dx) {
      int offset = 1;
      int frame = 0;
      int pos = bufOffset + tileOffset;
      int origin = tileOffset;
      if(offsetX) {
         offset = -1;
         pos = bufOffset + tileOffset + tileWidth - 1;
         if(!dx) {
            frame = tileWidth * 2;
         }
      }

      if(dx) {
         pos += tileWidth * (frameCounter - 1);
         if(!offsetX) {
            frame = -tileWidth * 2;
         }
      }

      for(int y = 0; y < frameCounter; ++y) {
         for(int x = 0; x < tileWidth; ++x) {
            chunkBuffer[pos] = backBuffer2[origin];
            pos += offset;
            ++origin;
         }

         pos += frame;
      }

   }

   /**
    * The two 16-bit size fields are swapped, then each source row is written as a destination
    * column, frameCounter bytes apart. The flags choose the corner the walk starts from.
    */
   public static final void blitTileRotated(boolean dx, boolean dy) {
      chunkBuffer[bufOffset] = backBuffer2[2];
      chunkBuffer[bufOffset + 1] = backBuffer2[3];
      chunkBuffer[bufOffset + 2] = backBuffer2[0];
      chunkBuffer[bufOffset + 3] = backBuffer2[1];
      int step = frameCounter;
      int rowStep = -tileWidth * frameCounter + 1;
      int pos = bufOffset + tileOffset;
      int origin = tileOffset;
      if(dx && dy) {
         step = -frameCounter;
         rowStep = frameCounter * tileWidth - 1;
         pos = bufOffset + tileOffset + tileWidth * frameCounter - 1;
      } else if(dx) {
         rowStep = -frameCounter * tileWidth - 1;
         pos = bufOffset + tileOffset + frameCounter - 1;
      } else if(dy) {
         rowStep = frameCounter * tileWidth + 1;
         step = -frameCounter;
         pos = bufOffset + tileOffset + frameCounter * (tileWidth - 1);
      }

      for(int y = 0; y < frameCounter; ++y) {
         for(int x = 0; x < tileWidth; ++x) {
            chunkBuffer[pos] = backBuffer2[origin];
            pos += step;
            ++origin;
         }

         pos += rowStep;
      }

   }

   /**
    * backBuffer2 keeps the untouched frame, so every transform starts from the original pixels.
    * The header is copied back first. Codes 2, 4 and 5 keep the dimensions; 1, 3, 6 and 7 go
    * through blitTileRotated, which swaps width and height.
    */
   public static final void applyTransform(int rotation) throws Exception {
      for(int i = 0; i < tileOffset; ++i) {
         chunkBuffer[i + bufOffset] = backBuffer2[i];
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
    * Reads width and height from the frame header and keeps a copy of size bytes in backBuffer2
    * for later transforms.
    */
   public static final void setBuffer(int offset, int size) {
      bufOffset = offset;
      tileWidth = readUnsignedShort(bufOffset);
      frameCounter = readUnsignedShort(bufOffset + 2);

      for(int i = 0; i < size; ++i) {
         backBuffer2[i] = chunkBuffer[i + bufOffset];
      }

   }

   /**
    * Walks the transform codes from the frame's base slot and returns the slot after the matching
    * code, which holds that copy's image. Example: with codes 2, 4, 15, rotation 4 returns base +
    * 2. A code with no match stops at the 15 mark and returns the last copy.
    */
   public static final int findFrameIndex(int frame, int rotation) {
      int index = frameIndexTable[53 + frame];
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

   /**
    * headerSize is the first frame number, and framesCount frames follow one another in the
    * resource. Nothing is read if the first frame's image already exists.
    */
   public static final void loadSprite(int imageID) {
      short framesCount = frameIndexTable[25 + imageID];
      int headerSize = frameIndexTable[39 + imageID];
      loadPalettes();
      int index = findFrameIndex(headerSize, 0);
      if(images[index] == null) {
         try {
            loadStream("g" + imageID, 0L);

            for(int i = 0; i < framesCount; ++i) {
               beginSession(2, headerSize);
               decodeFrame(headerSize);
               ++headerSize;
            }

            closeStream();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Decodes one packed frame from dataReader into images, plus any transformed copies it lists.
    * With b = frameIndexTable[53 + frame], images[b] is the plain frame and images[b + i + 1] is
    * copy i. frameFlags[b + i] holds copy i's transform code, and frameFlags[b + count] is set to
    * 15 as the end mark.
    */
   public static final void decodeFrame(int frame) {
      try {
         int min = frameInfo[5 + frame];
         // The record is read into the tail of chunkBuffer while encodePng writes the PNG from
         // index 0, so the output has to stay behind the read position. Example: a 3000-byte
         // record gives max 10562 and fills bytes 10562 to 13561.
         int max = 13563 - min - 1;
         int count = 0;
         readFully(max, min, chunkBuffer);
         setBuffer(max, min);
         min = encodePng(max);
         images[frameIndexTable[53 + frame]] = createImageFromBytes(chunkBuffer, 0, pngLength);
         byte refLeft = chunkBuffer[min++];
         int transformCount;
         // low nibble: number of transformed copies that follow
         if((transformCount = refLeft & 15) > 0) {
            // The transform codes are copied out first because applyTransform encodes into
            // chunkBuffer again and overwrites them.
            int[] count1 = new int[transformCount];

            for(int i = 0; i < transformCount; ++i) {
               count1[i] = chunkBuffer[min++];
            }

            for(int i = 0; i < transformCount; ++i) {
               applyTransform(count1[i]);
               images[frameIndexTable[53 + frame] + i + 1] = createImageFromBytes(chunkBuffer, 0, pngLength);
               frameFlags[frameIndexTable[53 + frame] + i] = count1[i];
            }

            frameFlags[frameIndexTable[53 + frame] + transformCount] = 15;
         }
      } catch (Exception e) {
      }

   }

   /**
    * Drawing is skipped only when the window lies wholly outside 176 by 176. The frame is shifted
    * by offsetX and offsetY so that part of it shows in the width by height window. The stored
    * clip is restored afterwards.
    */
   public static final void drawSpriteClipped(Graphics graphics, int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
      int dx = x - anchorX(anchor, width);
      int dy = y - anchorY(anchor, height);
      if(dx < 176 && dy < 176 && dx + width >= 0 && dy + height >= 0) {
         clipTo(graphics, dx, dy, width, height);
         drawFrame(graphics, frame, dx - offsetX, dy - offsetY, 0, 0);
         applyClip(graphics);
      }

   }

   /**
    * Anchoring uses the plain frame's size, even when a transposed copy is drawn.
    */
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

   /**
    * The clip is stored so clipTo can intersect with it and applyClip can restore it.
    */
   public static final void setClipRect(Graphics graphics, int x, int y, int width, int height) {
      frameCounter2 = x;
      clipY = y;
      screenWidth = width;
      screenHeight = height;
      applyClip(graphics);
   }

   public static final void applyClip(Graphics graphics) {
      graphics.setClip(frameCounter2, clipY, screenWidth, screenHeight);
   }

   /**
    * Intersects the rectangle with the clip stored by setClipRect.
    */
   public static final void clipTo(Graphics graphics, int offsetX, int offsetY, int width, int height) {
      int dx = offsetX + width;
      int dy = offsetY + height;
      if(offsetX < frameCounter2) {
         offsetX = frameCounter2;
      }

      if(offsetY < clipY) {
         offsetY = clipY;
      }

      if(dx > screenWidth + frameCounter2) {
         dx = screenWidth + frameCounter2;
      }

      if(dy > screenHeight + clipY) {
         dy = screenHeight + clipY;
      }

      graphics.setClip(offsetX, offsetY, dx - offsetX, dy - offsetY);
   }

   /**
    * The ends may come in either order. The pixel at right is not filled, so equal ends draw
    * nothing.
    */
   public static final void drawHLine(Graphics graphics, int left, int top, int right) {
      if(right < left) {
         int swap = left;
         left = right;
         right = swap;
      }

      graphics.fillRect(left, top, right - left, 1);
   }

}
