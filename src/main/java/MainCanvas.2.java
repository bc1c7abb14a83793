import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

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

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{
	public static byte storedVolume;
	public static DataInputStream dataStream;
	public static int[] intTable;
	public static int stateValue;
	public static final byte[] PNG_CHUNK_IHDR = "IHDR".getBytes();
	public static final byte[] PNG_CHUNK_PLTE = "PLTE".getBytes();
	public static final byte[] PNG_CHUNK_tRNS = "tRNS".getBytes();
	public static final byte[] PNG_CHUNK_IEND = "IEND".getBytes();
	public static final byte[] PNG_CHUNK_IDAT = "IDAT".getBytes();
	public static short[][] shortTables;
	public static boolean pendingFlag = false;
	public static int frameValue;
	public static int counter = 0;
	public static int screenWidth = 176;
	public static int screenHeight = 176;
	public static Font fontSmall = Font.getFont(0, 0, 8);
	public static Font fontBoldMedium = Font.getFont(64, 1, 0);
	public static Font fontBoldLarge = Font.getFont(64, 1, 16);
	public static Font fontSmallAlt = Font.getFont(0, 0, 8);
	public static int shadowColor;
	public static int currentFontId = -1;
	public static int currentFontFrame = -1;
	public static Graphics currentFontGraphics = null;
	public static byte[] soundTypes;
	public static short[] indexTable;
	public static int[] offsetTable;
	public static boolean[] loadedSoundBanks;
	public static Player[] players;
	public static PlayerListener playerListener;
	public static boolean soundInitialized = false;
	public static VolumeControl volumeControl;
	public static String[] strings = new String[158];
	public static Command leftCommand;
	public static Command rightCommand;
	public static String leftCommandLabel;
	public static String rightCommandLabel;
	public static boolean commandListenerSet = false;
	public static int[] keyBuffer = new int[20];
	public static boolean[] keysDown = new boolean[110];
	public static boolean[] keyBufferPressed = new boolean[20];
	public static int keyBufferCount = 0;
	public static boolean keyEventReceived;
	public static Image backBuffer;
	public static Graphics backBufferGraphics;
	public static Graphics drawGraphics;
	public static boolean repaintRequested = false;
	public static boolean paintDone;
	public static int frameCount;
	public static int smoothedTime;
	public static int gameTime;
	public static int frameDelta;
	public static boolean blinkOn;
	public static int lastBlinkTime;
	public static boolean timePaused;
	public static int elapsedTime;
	public static int previousTime;
	public static int sampleCount;
	public static int averageStep;
	public static int startTime;
	public static int[] timeSamples = new int[4];
	public static boolean gameInitialized;
	public static boolean inGame;
	public static boolean overlayMode;
	public static boolean waitForRepaint;
	public static GameMidlet midlet;
	public static Thread thread;
	public static MainCanvas instance;
	public static boolean initialized = false;
	public static byte[] options;
	public static int[] highScoreValues;
	public static String[] highScoreNames;
	public static int highScoreTable;
	public static boolean extraToggle;
	public static boolean secondaryToggle;
	public static int tempValue;
	public static int[] tempArray;
	public static int workIndex;
	public static int[] workTable;
	public static int[] bufferTable;
	public static int bufferCount;
	public static int stepCount;
	public static int rowCount;
	public static int[] lookupTable;
	public static int columnCount;
	public static int cursorIndex;
	public static int selectionIndex;
	public static int scrollOffset;
	public static int menuIndex;
	public static int itemCount;

	public static final void fillTriangle(Graphics g1, int x1, int y1, int x2, int y2, int x3, int y3)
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
		// Vertices are now sorted so y1 <= y2 <= y3; a triangle lying wholly above row 0 or below
		// row 176 draws nothing.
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
			drawHLine(g1, x1 + (u >> 8), y, x1 + (v >> 8));
			u += s1;
			v += s2;
		}

		// Draw bottom segment from y=y2 -> y=y3
		u = 0;
		for (int y = y2; y < y3; y++)
		{
			drawHLine(g1, x2 + (u >> 8), y, x1 + (v >> 8));
			u += s3;
			v += s2;
		}
	}

	/**
	 * The low 7 bits of font pick the face; bit 0x200 adds a shadow one pixel left and one down in
	 * shadowColor. The caller's color is restored for the main text.
	 */
	public static final void drawShadowText(Graphics graphics, int font, String text, int x, int y, int anchor)
	{
		setFont(graphics, font & 0x7f);
		int color = graphics.getColor();
		graphics.setColor(shadowColor);
		if ((font & 0x200) != 0)
		{
			graphics.drawString(text, x - 1, y + 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	public static final int stringWidth(int font, String text)
	{
		return fontFor(font).stringWidth(text);
	}

	/**
	 * Only ids 0, 1, 2 and 16 map to a font; any other id yields null.
	 */
	public static final Font fontFor(int font)
	{
		switch (font & 0x7f)
		{
			case 0:
				return fontSmall;
			case 1:
				return fontBoldMedium;
			case 2:
				return fontBoldLarge;
			case 16:
				return fontSmallAlt;
			default:
				return null;
		}
	}

	/**
	 * The cache is keyed on graphics, frame and id. frameCount advances in updateTimer, so the
	 * font is set again at least once per frame.
	 */
	public static final void setFont(Graphics graphics, int font)
	{
		int id = font & 0x7f;
		// Skip if this font was already set on the same graphics this frame
		if (currentFontGraphics == graphics && currentFontFrame == frameCount && currentFontId == id)
		{
			return;
		}
		currentFontGraphics = graphics;
		currentFontFrame = frameCount;
		currentFontId = id;
		graphics.setFont(fontFor(id));
	}

	public static final int fontHeight(int font)
	{
		switch (font & 0x7f)
		{
			case 0:
				return fontSmall.getHeight();
			case 1:
				return fontBoldMedium.getHeight();
			case 2:
				return fontBoldLarge.getHeight();
			case 16:
				return fontSmallAlt.getHeight();
			default:
				return -1;
		}
	}

	/**
	 * Stream "i" holds, in this order, 16 sound type bytes, 457 shorts and 151 ints. On an
	 * IOException the tables keep whatever was read.
	 */
	public static final void loadData()
	{
		try
		{
			openStream("i", 0L);
			soundTypes = new byte[16];
			readBytes(0, 16, soundTypes);
			indexTable = new short[457];
			for (int i = 0; i < 457; i++)
			{
				indexTable[i] = dataStream.readShort();
			}
			offsetTable = new int[151];
			for (int i = 0; i < 151; i++)
			{
				offsetTable[i] = dataStream.readInt();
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
			// Maps 0..64 to a 0..100 level: 32 gives 3200 >> 6 = 50, then 50 * 256 >> 8 = 50. The
			// result is clamped to 0..100.
			if ((level = (volume * 100 >> 6) * 256 >> 8) > 100)
			{
				level = 100;
			}
			else if (level < 0)
			{
				level = 0;
			}
			// Only the 11 player slots exist; empty slots are skipped.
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
		loadedSoundBanks = new boolean[1];
		playerListener = new PlayerListener()
		{
			public final void playerUpdate(Player player, String event, Object eventData)
			{
			}
		};
		players = new Player[11];
		for (int i = 0; i < 1; i++)
		{
			loadedSoundBanks[i] = false;
		}
		soundInitialized = true;
	}

	public static final void loadSoundBank(int bank)
	{
		if (!soundInitialized)
		{
			initSound();
		}
		if (loadedSoundBanks[bank])
		{
			return;
		}
		// indexTable[168 + bank] is the bank's first sound and [167 + bank] its count. The stream
		// offset comes from offsetTable[119 + first].
		short first = indexTable[168 + bank];
		short count = indexTable[167 + bank];
		int offset = offsetTable[119 + first];
		try
		{
			openStream("s", offset);
			for (int sound = first; sound < first + count; sound++)
			{
				byte type = soundTypes[sound];
				int size = offsetTable[135 + sound];
				// Only type 1 (MIDI) sounds get a player; the rest are skipped by size so the next
				// sound starts at the right place.
				if (type == 1)
				{
					short player = indexTable[169 + sound];
					byte[] data = new byte[size];
					readBytes(0, size, data);
					players[player] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), "audio/midi");
					players[player].prefetch();
					players[player].addPlayerListener(playerListener);
				}
				else
				{
					skipBytes((long) size);
				}
			}
			// Marked loaded only after every sound is read, so a failed bank is tried again next
			// call. New players take the volume from options[2].
			loadedSoundBanks[bank] = true;
			setVolume(options[2]);
		}
		catch (Exception e)
		{
		}
	}

	public static final void startPlayer(int player, int loops)
	{
		try
		{
			// A count of 1 leaves the player's loop count as it is. 0 becomes -1, which MMAPI
			// treats as looping forever.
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
		// Other sounds are stopped even when sound is off.
		stopAllSounds();
		if (options[0] == 0)
		{
			return;
		}
		if (soundTypes[sound] == 1)
		{
			startPlayer(indexTable[169 + sound], loops);
		}
	}

	public static final void stopSound(int sound)
	{
		short player = indexTable[169 + sound];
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
		if (loadedSoundBanks[bank])
		{
			short first = indexTable[168 + bank];
			short count = indexTable[167 + bank];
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
		// A group covers strings indexTable[19 + group] up to indexTable[20 + group]. A non-null
		// first string means the group is already loaded.
		if (strings[indexTable[19 + group]] != null)
		{
			return;
		}
		try
		{
			openStream("l", offsetTable[group]);
			for (int i = indexTable[19 + group]; i < indexTable[19 + (group + 1)]; i++)
			{
				strings[i] = dataStream.readUTF();
			}
			closeStream();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Only the first "%param" is replaced, and the two characters of the marker are dropped.
	 */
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
		// values[0] fills "%1", values[1] fills "%2", and so on.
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
		// A command is replaced only when its label changes. Left uses priority 0, right priority
		// 1.
		if (key == 1 && (leftCommandLabel == null || !label.equals(leftCommandLabel)))
		{
			if (leftCommand != null)
			{
				instance.removeCommand(leftCommand);
			}
			leftCommand = new Command(label, 1, 0);
			instance.addCommand(leftCommand);
			leftCommandLabel = label;
		}
		if (key == 2 && (rightCommandLabel == null || !label.equals(rightCommandLabel)))
		{
			if (rightCommand != null)
			{
				instance.removeCommand(rightCommand);
			}
			rightCommand = new Command(label, 1, 1);
			instance.addCommand(rightCommand);
			rightCommandLabel = label;
		}
	}

	public static final void clearKeys()
	{
		keyBufferCount = 0;
		for (int i = 0; i < 110; i++)
		{
			keysDown[i] = false;
		}
	}

	public final void keyPressed(int keyCode)
	{
		queueKeyPress(keyCode);
	}

	public final void queueKeyPress(int keyCode)
	{
		// Key codes from -50 to 59 are stored shifted by 50
		int tooHigh = 0;
		if (keyCode + 50 >= 110)
		{
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50)
		{
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0)
		{
			return;
		}
		keyEventReceived = true;
		// When the buffer nears its 20 slots, all queued events and held keys are dropped, so the
		// index stays in range.
		if (keyBufferCount >= 19)
		{
			clearKeys();
		}
		keyCode += 50;
		keyBuffer[keyBufferCount] = keyCode;
		keyBufferPressed[keyBufferCount] = true;
		keyBufferCount++;
	}

	public final void keyReleased(int keyCode)
	{
		queueKeyRelease(keyCode);
	}

	public final void queueKeyRelease(int keyCode)
	{
		int tooHigh = 0;
		if (keyCode + 50 >= 110)
		{
			tooHigh = 1;
		}
		int tooLow = 0;
		if (keyCode < -50)
		{
			tooLow = 1;
		}
		if ((tooHigh | tooLow) != 0)
		{
			return;
		}
		keyEventReceived = true;
		if (keyBufferCount >= 19)
		{
			clearKeys();
		}
		keyCode += 50;
		keyBuffer[keyBufferCount] = keyCode;
		keyBufferPressed[keyBufferCount] = false;
		keyBufferCount++;
	}

	public final void processKeys()
	{
		for (int i = 0; i < keyBufferCount; i++)
		{
			int key = keyBuffer[i];
			if (keyBufferPressed[i])
			{
				// Stored 86 and 87 are the soft keys queued by commandAction. They are dispatched
				// but never latched as held.
				if (key != 86 && key != 87)
				{
					keysDown[key] = true;
				}
				if (!inGame)
				{
					menuKeyPressed(key);
				}
				else
				{
					gameKeyPressed(key);
				}
			}
			else if (keysDown[key])
			{
				keysDown[key] = false;
			}
		}
		// Directional states from the game key states
		int keyStates = getKeyStates();
		boolean[] keys1 = keysDown;
		boolean right = false;
		if ((keyStates & RIGHT_PRESSED) != 0)
		{
			right = true;
		}
		keys1[46] = right;
		boolean[] keys2 = keysDown;
		boolean left = false;
		if ((keyStates & LEFT_PRESSED) != 0)
		{
			left = true;
		}
		keys2[47] = left;
		boolean[] keys3 = keysDown;
		boolean up = false;
		if ((keyStates & UP_PRESSED) != 0)
		{
			up = true;
		}
		keys3[49] = up;
		boolean[] keys4 = keysDown;
		boolean down = false;
		if ((keyStates & DOWN_PRESSED) != 0)
		{
			down = true;
		}
		keys4[48] = down;
		keyBufferCount = 0;
	}

	public static final boolean isKeyDown(int key)
	{
		if (key < 65536)
		{
			return keysDown[key];
		}
		// Key group: count in the high half, index into indexTable in the low half
		for (int i = 0; i < key >> 16; i++)
		{
			if (keysDown[indexTable[(key & 0xFFFF) + i]])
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
			boolean match = false;
			if (key == group)
			{
				match = true;
			}
			return match;
		}
		for (int i = 0; i < group >> 16; i++)
		{
			if (indexTable[(group & 0xFFFF) + i] == key)
			{
				return true;
			}
		}
		return false;
	}

	public final void repaintNow()
	{
		// The 176x176 back buffer is created on first use. serviceRepaints blocks until paint has
		// run.
		if (backBuffer == null || backBufferGraphics == null)
		{
			backBuffer = Image.createImage(176, 176);
			backBufferGraphics = backBuffer.getGraphics();
		}
		paintDone = false;
		repaintRequested = true;
		repaint();
		serviceRepaints();
	}

	public final void paint(Graphics graphics)
	{
		// Only paints requested through repaintNow draw. Other repaints return without drawing.
		if (!repaintRequested)
		{
			return;
		}
		repaintRequested = false;
		drawGraphics = backBufferGraphics;
		if (overlayMode)
		{
			paintOverlay();
		}
		else if (!inGame)
		{
			paintMenu();
		}
		else
		{
			paintGame();
		}
		// Anchor 20 is TOP | LEFT.
		graphics.drawImage(backBuffer, 0, 0, 20);
		paintDone = true;
	}

	public static final void paintOverlayNow()
	{
		// Does nothing while a paint is still pending. overlayMode holds only for this one paint,
		// which is waited for by yielding.
		if (!paintDone)
		{
			return;
		}
		waitForRepaint = false;
		overlayMode = true;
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
		overlayMode = false;
	}

	public static final void resetTimer()
	{
		frameCount = 0;
		elapsedTime = 0;
		previousTime = 0;
		sampleCount = 0;
		startTime = (int) System.currentTimeMillis();
		frameDelta = 0;
		gameTime = 0;
		smoothedTime = 0;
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
		previousTime = smoothedTime;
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
		// Average ms per frame over the last samples: with 0, 20, 40, 60 held it is (60 - 0) / 4 =
		// 15.
		averageStep = (elapsedTime - timeSamples[4 - sampleCount]) / sampleCount;
		smoothedTime += averageStep;
		// Then close a quarter of the remaining gap: smoothed 40 + 15 = 55, elapsed 60, gives 55 +
		// (5 >> 2) = 56.
		smoothedTime += elapsedTime - smoothedTime >> 2;
		frameDelta = smoothedTime - previousTime;
		if (inGame && !timePaused)
		{
			gameTime += frameDelta;
		}
		// The blink flag flips after more than 400 ms of smoothed time.
		if (smoothedTime - lastBlinkTime > 400)
		{
			blinkOn = !blinkOn;
			lastBlinkTime = smoothedTime;
		}
	}

	public static final void init()
	{
		if (initialized)
		{
			return;
		}
		// Options load before strings. initialized is set before the engine setup, so a second
		// call returns at once.
		loadOptions();
		loadStrings(2);
		initialized = true;
		loadGroup(4);
		initResources();
		initEngine();
	}

	public final void run()
	{
		highScoreTable = -1;
		paintDone = true;
		loadData();
		init();
		gameInitialized = false;
		inGame = false;
		overlayMode = false;
		waitForRepaint = false;
		initMenu();
		clearKeys();
		// shutdown may clear thread at any time, so it is checked again after each step that can
		// take long.
		while (thread != null)
		{
			updateTimer();
			processKeys();
			if (thread == null)
			{
				return;
			}
			if (inGame)
			{
				if (!updateGame())
				{
					if (thread == null)
					{
						return;
					}
					endGame();
					resetTimer();
					gameInitialized = false;
					inGame = false;
					waitForRepaint = false;
					initMenu();
					clearKeys();
				}
			}
			else if (!updateMenu())
			{
				if (thread == null)
				{
					return;
				}
				waitForRepaint = false;
				// A game paused by pauseGame keeps gameInitialized, so leaving the menu resumes it
				// instead of reloading.
				if (!gameInitialized)
				{
					loadGame();
					resetTimer();
					startGame();
				}
				gameInitialized = true;
				inGame = true;
				clearKeys();
			}
			if (thread == null)
			{
				return;
			}
			// Keep yielding until the paint has finished and no key arrived meanwhile. continue
			// then skips the trailing yield.
			if (waitForRepaint)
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
				waitForRepaint = false;
				continue;
			}
			if (thread == null)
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

	public static final void showScreen(int screen, int param)
	{
		if (!initialized)
		{
			return;
		}
		updateTimer();
		// A blank " " label keeps both soft keys present but empty.
		setSoftKey(1, " ");
		setSoftKey(2, " ");
		drawScreen(screen, param);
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
		// On return to view, stale keys are dropped and the next loop forces a full repaint.
		waitForRepaint = true;
	}

	public static final void shutdown()
	{
		// Clearing thread first ends the run loop before sounds stop and options are saved.
		thread = null;
		stopAllSounds();
		saveOptions();
	}

	public static final void requestExit()
	{
		midlet.exitApp();
	}

	public static final void pauseGame()
	{
		inGame = false;
		initMenu();
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable == this)
		{
			if (command == leftCommand)
			{
				// Soft keys come in as raw codes 36 and 37, stored as 86 and 87.
				queueKeyPress(36);
				return;
			}
			if (command == rightCommand)
			{
				queueKeyPress(37);
			}
		}
	}

	public static final void loadOptions()
	{
		options = loadRecord("ropt");
		// A missing record or one not exactly 35 bytes is replaced by defaults; options[0] nonzero
		// means sound on.
		if (options == null || options.length != 35)
		{
			options = new byte[35];
			for (int i = 0; i < 35; i++)
			{
				options[i] = 0;
			}
			options[0] = 1;
			options[1] = 1;
			options[2] = 0;
		}
		// The saved volume moves to storedVolume and options[2] is zeroed, so banks load at level
		// 0.
		storedVolume = options[2];
		options[2] = 0;
	}

	public static final void saveOptions()
	{
		saveRecord("ropt", options);
	}

	/**
	 * Each entry holds score, rank, value, time in seconds and flag, and takes the names date and
	 * name. A score only enters by beating the stored one.
	 */
	public static final int addHighScore(int table, String date, int score, int value, int flag, String name)
	{
		if (highScoreTable != table || highScoreValues == null)
		{
			loadHighScores(table);
		}
		int inserted = -1;
		int slot = 0;
		while (slot < 1)
		{
			if (score <= highScoreValues[slot])
			{
				slot++;
				continue;
			}
			if (date == null)
			{
				Calendar now = Calendar.getInstance();
				now.setTime(new Date());
				int year = now.get(Calendar.YEAR) - 2000;
				// Date is day/month/two-digit year, padded with a leading zero below 10.
				date = new StringBuffer().append(now.get(Calendar.DAY_OF_MONTH)).append('/').append(now.get(Calendar.MONTH) + 1).append('/')
						.append(year < 10 ? new StringBuffer("0").append(year).toString()
						: new StringBuffer().append(year).toString()).toString();
			}
			highScoreValues[slot] = score;
			highScoreValues[slot + 1] = slot;
			highScoreValues[slot + 2] = value;
			highScoreValues[slot + 3] = (int) System.currentTimeMillis() / 1000;
			highScoreValues[slot + 4] = flag;
			highScoreNames[slot] = date;
			highScoreNames[slot + 1] = name == null ? "" : name;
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
			// An equal score with a nonzero flag shares the previous rank; otherwise the rank is
			// the position.
			if (highScoreValues[i] == lastScore && highScoreValues[i + 4] != 0)
			{
				highScoreValues[i + 1] = rank;
			}
			else
			{
				highScoreValues[i + 1] = i + 1;
				rank = i + 1;
				lastScore = highScoreValues[i];
			}
		}
		saveHighScores();
		return inserted;
	}

	public static final boolean loadHighScores(int table)
	{
		if (highScoreValues == null)
		{
			highScoreValues = new int[5];
			highScoreNames = new String[2];
		}
		highScoreTable = table;
		byte[] data;
		// The record name is "420" plus the table number. Any existing record returns true, even
		// if reading stops partway.
		if ((data = loadRecord(new StringBuffer("420").append(highScoreTable).toString())) != null)
		{
			try
			{
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < highScoreValues.length; i++)
				{
					highScoreValues[i] = stream.readInt();
				}
				for (int i = 0; i < highScoreNames.length; i++)
				{
					highScoreNames[i] = stream.readUTF();
				}
				return true;
			}
			catch (Exception e)
			{
			}
			return true;
		}
		resetHighScores(table);
		return false;
	}

	public static final boolean saveHighScores()
	{
		// Nothing is saved until a table has been loaded; run starts highScoreTable at -1.
		if (highScoreTable < 0)
		{
			return false;
		}
		ByteArrayOutputStream stream;
		try
		{
			stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			// Written in the same order loadHighScores reads them.
			for (int i = 0; i < highScoreValues.length; i++)
			{
				output.writeInt(highScoreValues[i]);
			}
			for (int i = 0; i < highScoreNames.length; i++)
			{
				output.writeUTF(highScoreNames[i]);
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return saveRecord(new StringBuffer("420").append(highScoreTable).toString(), stream.toByteArray());
	}

	public static final void resetAllHighScores()
	{
		// Resets tables 0..5 and keeps highScoreTable as it was.
		int table = highScoreTable;
		for (int i = 0; i < 6; i++)
		{
			resetHighScores(i);
		}
		highScoreTable = table;
	}
}
