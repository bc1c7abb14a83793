import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener
{

	public static byte gameState;

	// PNG chunk 标记
	public static final byte[] chunkTrns; // "tRNS"
	public static final byte[] chunkIend; // "IEND"

	public static boolean paused;	// 是否暂停
	public static Font font; // 字体

	public static int currentLevel; // 当前关卡
	public static boolean[] soundLoaded;     // 音效已加载标志
	public static Player[] players;

	public static boolean running;   // 游戏是否处于运行状态

	public static String[] strings; // 字符串表
	public static int[] keyCodes; // 按键数据

	public static boolean[] itemFlags; // 标志

	public static boolean gameOver2;

	public static Graphics backGraphics;

	public static int currentTime;
	public static int activeTime;
	public static boolean fireHeld;
	public static int difficulty;
	public static boolean loaded;

	public static boolean keyUp;

	public static byte[] saveData;
	public static int[] fadeTable;
	public static boolean dirty;
	public static boolean needsRedraw2;

	public static int[] counters;
	public static int ballSpeed;
	public static int ballSpeedBase;
	public static String playerName;
	public static int kills;

	public static int cycle;

	static {
		chunkTrns = "tRNS".getBytes();
		chunkIend = "IEND".getBytes();

		paused = false;
		// Face 0, style 0 and size 8 are MIDP's system face, plain style and small size.
		font = Font.getFont(0, 0, 8);
		currentLevel = -1;

		running = false;
		strings = new String[158];
        keyCodes = new int[20];
		itemFlags = new boolean[110];

		counters = new int[10];
	}

	public static int cameraLimit; // 摄像机限制量

	public static int[] bgColors; // 背景颜色

	public static int gravity;

	public static byte[] enemyDir;

	public static int bulletDx;
	public static int bulletDy;
	public static int bulletLife;

	public static int cloudX;
	public static int cloudY;
	public static int currentMode;
	public static int lastRecordIndex; // 历史记录索引

	public static boolean hurt;

	public static int invuln;

	public static boolean armed;

	public static boolean initialized3; // 已初始化标志3

	public static int bonusScore;

	public static int targetSide;

	public static int[] laneBounds;
	public static int helpPage;
	public static int[] drawOrder;

	public static int[] counterBuffer;

	public static int activeCar;
	public static int hitCount;
	public static int losses;
	public static int aiMode;

	public static int dragStart;

	public static int bossDelay;
	public static byte[] musicData;

	public static byte[] frameIndex;

	public static byte[] rowData;

	public static int[] gradient;
	public static int homeSide;
	public static int awaySide;
	public static int currentSide;

	public static int[] particles;

    public static SoundSlot[] sprites = new SoundSlot[5];

	public static int effectPos;
	public static int counter;

	public static boolean drawPending;

	public static int comboCount;
	public static int effectFreq;
	public static int effectStep;

	public static int effectDelay;

	public static int effectTrem;

	public static boolean ballInPlay;



	public static final void setScene(final int scene, final int record) {
		// hurt is captured before the scene branches change it, so invuln restarts only when the
		// previous scene was not hurt. Scenes 7, 12 and 13 leave hurt unchanged.
		final boolean prevHurt = hurt; // 保存之前的状态
        lastRecordIndex = record; // 记录索引
		currentMode = scene;
		armed = false;
		currentSide = awaySide;

		// 根据场景配置精灵和字幕
		if (scene == 0) {
			resetSprites();
			armed = false;
			cameraLimit = 0x1900;
			effectPos = 0;
			wrapText(0, strings[131], 127, 133);
			effectFreq = 0;
			hurt = true;
		} else if (scene == 1) {
			effectPos = 2;
			hurt = false;
		} else if (scene == 2) {
			effectPos = 0;
			wrapText(0, strings[132], 127, 133);
			effectFreq = 0;
			hurt = true;
		} else if (scene == 3) {
			effectPos = 8;
			hurt = false;
		} else if (scene == 4) {
			resetSprites();
			armed = true;
			effectPos = 0;
			// Record 50 means a retry from scene 50. In that case the alternate text is shown and
			// the sound is skipped.
			if (lastRecordIndex == 50) {
				wrapText(0, strings[135], 127, 133);
				effectFreq = 0;
			} else {
				playSound(14, 128, 1);
				wrapText(0, strings[133], 127, 133);
				effectFreq = 0;
			}
			hurt = true;
		} else if (scene == 5) {
			resetSprites();
			sprites[0].active = true;
			setSpritePosition(0, 5120, 5120, sprites[1].posZ);
			initUnitSlot(0, 0x8C00, -15360, sprites[2].posZ, 2200);
			armed = false;
			effectPos = 15;
			hurt = false;
		} else if (scene == 6) {
			playSound(14, 128, 1);
			armed = true;
			sprites[0].active = false;
			effectPos = 0;
			wrapText(0, strings[136], 127, 133);
			effectFreq = 0;
			hurt = true;
		} else if (scene == 7) {
			wrapText(0, strings[137], 127, 133);
			effectFreq = 0;
		} else if (scene == 8 || scene == 10) {
			resetSprites();
			sprites[0].active = true;
			setSpritePosition(0, 5120, 5120, sprites[1].posZ);
			if (scene == 8) {
				initUnitSlot(0, 44800, -15360, sprites[2].posZ, 2750);
			} else {
				initUnitSlot(0, 44800, -5120, sprites[2].posZ, 2750);
			}
			armed = false;
			effectPos = 255;
			hurt = false;
		} else if (scene == 9 || scene == 11) {
			playSound(14, 128, 1);
			armed = true;
			effectPos = 0;
			if (scene == 9) {
				wrapText(0, strings[139], 127, 133);
				effectFreq = 0;
			} else {
				wrapText(0, strings[140], 127, 133);
				effectFreq = 0;
			}
			hurt = true;
		} else if (scene == 12) {
			wrapText(0, strings[141], 127, 133);
			effectFreq = 0;
		} else if (scene == 13) {
			wrapText(0, strings[142], 127, 133);
			effectFreq = 0;
		} else if (scene == 14) {
			resetSprites();
			cameraLimit = 0x3200;
			setSpritePosition(1, -23040, 0, 6400);
			setSpritePosition(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
			sprites[0].active = true;
			sprites[0].state = 0;
			sprites[0].phase = 0;
			armed = true;
			aiMode = 1;
			ballInPlay = false;
			effectPos = 255;
			hurt = false;
		} else if (scene == 15) {
			effectPos = 0;
			wrapText(0, strings[143], 127, 133);
			effectFreq = 0;
			hurt = true;
		} else if (scene == 16) {
			playSound(14, 128, 1);
			effectPos = 0;
			wrapText(0, strings[145], 127, 133);
			effectFreq = 0;
			hurt = true;
		} else if (scene == 50) {
			armed = true;
			effectPos = 0;
			hurt = true;
		}

		// 记录各计时起点
		if (!prevHurt) {
			invuln = activeTime;
		}
		// Effect timers restart on every scene change, including a retry of the same scene.
		effectDelay = activeTime;
		effectStep = activeTime;
	}

	public static final void resetSprites() {
		currentSide = awaySide;
		loadLevel();
		setSpritePosition(1, -15360, 0, 6400);
		setSpritePosition(2, -15360, 0, -6400);
		sprites[1].active = true;
		sprites[2].active = true;
		sprites[3].active = false;
		sprites[4].active = false;
		aiMode = 0;
		sprites[0].state = 2;
		sprites[0].active = false;
		sprites[1].action = 0;
		sprites[1].pending = 0;
		sprites[2].action = 0;
		sprites[2].pending = 0;
		setSpriteState(1, 0);
		setSpriteState(2, 0);
	}

	public static final void checkSceneTransition() {
		if (currentMode == 1) {
			// 从模式1检查是否向前移动
			if (sprites[1].posX >= -5120) {
				effectPos = 1;
			}
			if (effectPos == 1 && sprites[1].posX <= -15360) {
				setScene(2, 2); // 切换到模式2
			}
		} else if (currentMode == 3) {
			// 从模式3检查精灵2的移动
			if (sprites[2].posX >= -5120) {
				effectPos = 4;
			}
			if (effectPos == 4 && sprites[2].posX <= -15360) {
				setScene(4, 4); // 切换到模式4
			}
		} else if (currentMode == 5) {
			// 模式5: 球落地后判定
			if (sprites[0].posY <= 0) {
				wrapText(0, strings[134], 127, 133);
				effectFreq = 0;
				setScene(50, 4);
			} else if (sprites[0].state == 7) {
				setScene(6, 6); // 切换到模式6
			}
		} else if (currentMode == 8) {
			// 模式8: 球落地后判定
			if (sprites[0].posY <= 0) {
				if (sprites[0].flag == 1) {
					setScene(9, 9);
				} else {
					wrapText(0, strings[138], 127, 133);
					effectFreq = 0;
					setScene(50, 8);
				}
			}
		} else if (currentMode == 10) {
			// 模式10: 球落地后判定
			if (sprites[0].posY <= 0) {
				if (sprites[0].flag == 1) {
					setScene(11, 11);
				} else {
					wrapText(0, strings[138], 127, 133);
					effectFreq = 0;
					setScene(50, 10);
				}
			}
		} else if (currentMode == 14 && sprites[0].posY <= 0) {
			// 模式14: 球落地后判定
			if (ballInPlay && signOf(sprites[0].posX) < 0) {
				wrapText(0, strings[144], 127, 133);
				effectFreq = 0;
				setScene(50, 15);
			} else if (sprites[0].state == 0) {
				wrapText(0, strings[143], 127, 133);
				effectFreq = 0;
				setScene(50, 14);
			} else {
				setScene(16, 16); // 切换到模式16
			}
		}
	}

	public static final void onAction(final int action) {
		if (currentMode == 0) {
            setScene(1, 1); // 进入模式1
		} else if (currentMode == 2) {
			setScene(3, 3); // 进入模式3
		} else if (currentMode == 4) {
			setScene(5, 5); // 进入模式5
		} else if (currentMode == 6) {
			setScene(7, 7); // 进入模式7
		} else if (currentMode == 7) {
			setScene(8, 8); // 进入模式8
		} else if (currentMode == 9) {
			setScene(10, 10); // 进入模式10
		} else if (currentMode == 11) {
			setScene(12, 12); // 进入模式12
		} else if (currentMode == 12) {
			setScene(13, 13); // 进入模式13
		} else if (currentMode == 13) {
			setScene(14, 14); // 进入模式14
		} else if (currentMode == 15) {
			setScene(14, 14); // 进入模式14
		} else if (currentMode == 16) {
			// 模式16: 更新计数并写入存档数据
			setPendingMenu(7);
			drawPending = true;
			bulletDx++;
			// The counters are stored as single bytes, so bulletDx above 127 is stored as a
			// negative byte. Bit 0x2 of byte 15 is set and never cleared here.
			saveData[20] = (byte)bulletDx;
			saveData[15] |= 0x2;
			cloudX = 0;
			saveData[21] = (byte)cloudX;
			counter = 2;
			cloudY = currentTime;

			stopAllSounds();
			playSound(5, 128, 1);
			updateSlots();
			saveOptions();
		} else if (currentMode == 50) {
			// Replays the scene recorded when scene 50 was entered. Record 50 tells setScene that
			// this is a retry.
			setScene(lastRecordIndex, 50); // 重试上一步
		}
	}

	public static final void initSprites() {
		// 初始化精灵数组
		homeSide = 0;
		awaySide = 0;
		drawOrder = new int[5];
		counterBuffer = new int[10];

		for (int i = 0; i < helpPage; i++) {
			drawOrder[i] = i;
		}
		particles = new int[helpPage * 10 * 6];
		loadLevel();
		initialized3 = true;
	}

	public static final void sortSpritesByY() {
		for (int i = 1; i < helpPage; i++) {
			final int key = drawOrder[i];
			int j = i;
			// Insertion sort of drawOrder by ascending posZ, despite the name. The strict
			// comparison keeps sprites with equal posZ in their current order. The break at j == 0
			// stops the scan before index -1. helpPage must not exceed 5, the length of drawOrder
			// and sprites.
			while (sprites[drawOrder[j - 1]].posZ > sprites[key].posZ) {
				drawOrder[j] = drawOrder[j - 1];
				if (--j <= 0) break;
			}
			drawOrder[j] = key;
		}
	}

	public static final void loadLevel() {
		// 精灵1设置
		setSpritePosition(1, -15360, 0, 6400);
		sprites[1].kind = 2;
		sprites[1].direction = 1;
		sprites[1].rowIndex = rowData[homeSide * 2];
		sprites[1].active = true;

		// 精灵2设置
		setSpritePosition(2, -15360, 0, -6400);
		sprites[2].kind = 1;
		sprites[2].direction = 1;
		sprites[2].rowIndex = rowData[homeSide * 2 + 1];
		sprites[2].active = true;

		// 精灵3、4设置
		if (bulletDx % bulletLife != 0) {
			setSpritePosition(3, 15360, 0, 6400);
			sprites[3].kind = 4;
			sprites[3].direction = 2;
			sprites[3].rowIndex = rowData[awaySide * 2];
			sprites[3].baseRow = sprites[3].rowIndex;
			sprites[3].active = true;

			setSpritePosition(4, 15360, 0, -6400);
			sprites[4].kind = 3;
			sprites[4].direction = 2;
			sprites[4].rowIndex = rowData[awaySide * 2 + 1];
			sprites[4].baseRow = sprites[4].rowIndex;
			sprites[4].active = true;
		}

		for (int i = 0; i < 4; i++) {
			sprites[1 + i].role = 2;
			sprites[1 + i].pending = 0;
			sprites[1 + i].action = 0;
			setSpriteState(i + 1, 0);
			sprites[1 + i].slot = i;
			sprites[1 + i].weight = 3000;
			sprites[1 + i].visible = true;
			sprites[1 + i].link = -1;
			sprites[1 + i].aimX = 0;
			sprites[1 + i].energy = 0;
			sprites[1 + i].screenX = 0;
			sprites[1 + i].screenZ = 0;
			sprites[1 + i].tickX = 0;
		}

		// 初始化球
		setSpritePosition(0, sprites[1].posX, 20480, sprites[1].posZ);
		sprites[0].role = 1;
		sprites[0].phase = 0;
		sprites[0].slot = 4;
		sprites[0].target = -1;
		sprites[0].weight = 3000;
		sprites[0].active = true;
		sprites[0].state = 0;
		sprites[0].flag = 0;

		// 清除粒子
		for (int i = 0; i < helpPage * 6 * 10; i += 6) {
			particles[i] = -1;
		}

		// 交替发球
		if (currentSide == homeSide) {
			currentSide = awaySide;
		} else {
			currentSide = homeSide;
			setSpritePosition(3, (nextRandom() & 1) == 0 ? 5120 : 15360, 0, 6400);
			setSpritePosition(4, (nextRandom() & 1) == 0 ? 5120 : 15360, 0, -6400);
		}

		setupBallServe();
		activeCar = -1;
	}

	// 球初始位置
	public static final void setupBallServe() {
		if (currentSide == homeSide) {
			setSpritePosition(1, -23040, 0, 6400);
			// The ball sits 768 in front of the server and 1 further in posZ, so sortSpritesByY
			// always orders it after the server.
			setSpritePosition(0, sprites[1].posX + 768, 2432, sprites[1].posZ + 1);
		} else {
			setSpritePosition(3, 23040, 0, 6400);
			setSpritePosition(0, sprites[3].posX - 768, 2432, sprites[3].posZ + 1);
		}
        aiMode = 1;

        // armed is set only when the ball lies on the other side of x = 0 from sprite 3; it is
        // never cleared here.
        if (signOf(sprites[0].posX) != signOf(sprites[3].posX)) {
			armed = true;
		}
	}

	public static final void launchBall() {
		if (currentSide == homeSide) {
			initUnitSlot(0, 35840, sprites[1].posX, sprites[1].posZ, 2200);
		} else {
			initUnitSlot(0, 35840, sprites[3].posX, sprites[3].posZ, 2200);
		}
		aiMode = 2;
		armed = false;
		activeCar = 0;
	}

	public static final void resetScores() {
		hitCount = 0;
		losses = 0;
		effectTrem = 0;
	}

	public static final void releaseBuffers() {
		counterBuffer = null;
		drawOrder = null;
		particles = null;
	}

	public static final void setSpritePosition(final int slot, final int x, final int y, final int z) {
		sprites[slot].prevX = sprites[slot].posX;
		sprites[slot].prevY = sprites[slot].posY;
		sprites[slot].prevZ = sprites[slot].posZ;
		sprites[slot].posX = x;
		sprites[slot].posY = y;
		sprites[slot].posZ = z;
	}

	// 符号函数
	public static final int signOf(final int value) {
		// Zero counts as positive, so a ball exactly at x = 0 is on sprite 3's side whenever
		// sprite 3 has x >= 0.
		return (value >= 0) ? 1 : -1;
	}

	// 绝对值超过10240时返回-1，否则返回1
	public static final int signWithDeadZone(final int value) {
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
		// When the current action's musicData entry is 1, the mode is applied at once; otherwise
		// it is only queued in pending.
		if (musicData[sprites[slot].action] == 1) {
			setSpriteState(slot, mode);
			return;
		}
		if (slot == 1) {
			// 玩家专用约束
			if (sprites[slot].posX < -15360 && mode != 2) return;
		}
		sprites[slot].pending = mode;
	}

	public static final void setSpriteState(final int slot, final int state) {
		final int oldState = sprites[slot].action;
		sprites[slot].action = state;
		sprites[slot].stepTimer = 0;
		sprites[slot].stepFrame = 0;
		updateSpriteFrame(slot);
		// Leaving action 2 for any non-idle action queues mode 2 again, so it resumes once the
		// sprite returns to action 0.
		if (oldState == 2 && sprites[slot].action != 0) {
			sprites[slot].pending = 2;
		}
		// Action 3 entered straight from action 2 moves the target 10240 toward aimX. Slots 3 and
		// 4 face the other way, so they step toward -x and the others toward +x. Otherwise the
		// target is the current spot.
		if (sprites[slot].action == 3) {
			boolean handled = false;
			if (oldState == 2) {
				if (isSideSprite(slot)) {
					if (sprites[slot].aimX < sprites[slot].posX) {
						initUnitSlot(slot, 17920, sprites[slot].posX - 10240, sprites[slot].posZ, 1650);
						handled = true;
					}
				} else if (sprites[slot].aimX > sprites[slot].posX) {
					initUnitSlot(slot, 17920, sprites[slot].posX + 10240, sprites[slot].posZ, 1650);
					handled = true;
				}
			}
			if (!handled) {
				initUnitSlot(slot, 17920, sprites[slot].posX, sprites[slot].posZ, 1650);
			}
		} else if (sprites[slot].action == 0 && sprites[slot].pending != 0) {
			setSpriteMode(slot, sprites[slot].pending);
			sprites[slot].pending = 0;
		}
	}

	public static final void updateSpriteFrame(final int slot) {
		// frameIndex holds 4 bytes per action, and byte 1 is the start frame. For example, action
		// 3 reads index 13.
		sprites[slot].animFrame = frameIndex[(sprites[slot].action << 2) + 1];
	}

	public static final void clearSpriteFrame(final int slot) {
		sprites[slot].animFrame = 0;
	}

	public static final void aimSprite(final int slot, final int side, final boolean collectBall) {
		// No re-aiming happens while a serve is pending (aiMode > 0) or while armed.
		if (aiMode > 0 || armed) {
			return;
		}
		if (sprites[slot].action == 3 && sprites[slot].pending == 2 && !collectBall) {
			return;
		}
		if (!isSideSprite(slot) && side == targetSide && musicData[sprites[slot].action] == 1 && laneBounds[sprites[0].slot * 2 + 1] - laneBounds[sprites[0].slot * 2] < 1200 && sprites[0].state == 1 && isSideSprite(activeCar)) {
			sprites[slot].aimX = -5120;
			initUnitSlot(slot, 2560, sprites[slot].aimX, sprites[slot].posZ, 500);
			setSpriteMode(slot, 4);
			return;
		}
		int ax;
		if ((ax = sprites[slot].posX) < 0) {
			ax = -ax;
		}
		if (side == bonusScore) {
			sprites[slot].aimX = -15360;
		} else if (side == targetSide) {
			if (ax > 15360) {
				sprites[slot].aimX = ((sprites[slot].aimX == -15360 && collectBall) ? -5120 : -15360);
			} else {
				sprites[slot].aimX = -5120;
			}
		}
		// Aim targets are written for the negative-x team and mirrored for direction 2. For
		// example, -15360 becomes 15360.
		if (sprites[slot].direction == 2) {
			sprites[slot].aimX = -sprites[slot].aimX;
		}
		setSpriteMode(slot, 2);
	}

	public static final void scrollView(final int elapsed) {
		if (armed) {
			// The AI fires only on sprite 3's side and after half of bossDelay has passed. A
			// longer elapsed makes the random roll of 0..1023 more likely to beat the threshold
			// taken from the upper 16 bits of field 5 in the 11-int gradient row.
			if (aiMode != 0 && signOf(sprites[0].posX) == signOf(sprites[3].posX) && comboCount - dragStart > bossDelay >> 1 && (nextRandom() & 1023) * elapsed > gradient[sprites[3].baseRow * 11 + 5] >> 16) {
                handleFireButton(false);
			}
			// While armed, units stay still and only the 6 lane ranges (12 ints) are shifted.
			for (int i = 0; i < 6; i++) {
				laneBounds[i * 2] += elapsed;
				laneBounds[i * 2 + 1] += elapsed;
			}
		} else {
			for (int i = 0; i < helpPage; i++) {
				if (sprites[i].active && (aiMode != 1 || i != 0)) {
					moveUnit(i, elapsed);
					if (initialized3) {
						updateUnit(i, elapsed);
					}
					updateAnimation(i, elapsed);
					updateBackdrop(i, elapsed);
				}
			}

		}
	}

	public static final void updateSpriteBounds() {
		for (int i = 0; i < helpPage; i++) {
            // counterBuffer holds one x/z pair per slot; its length of 10 covers 5 slots.
            projectPoint(sprites[i].posX, sprites[i].posY, sprites[i].posZ, counterBuffer, i << 1);
			sprites[i].screenX = counterBuffer[i << 1];
			sprites[i].screenZ = counterBuffer[(i << 1) + 1] + 5;
		}
	}

}
