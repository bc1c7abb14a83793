import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
  implements Runnable, CommandListener
{
  public static byte defaultVolume;
  public static int[] dataTable;
  public static int globalState;
  public static final byte[] PNG_IHDR_DATA = "IHDR".getBytes();
  public static final byte[] PNG_PLTE_DATA = "PLTE".getBytes();
  public static final byte[] PNG_tRNS_DATA = "tRNS".getBytes();
  public static final byte[] PNG_IEND_DATA = "IEND".getBytes();
  public static final byte[] PNG_IDAT_DATA = "IDAT".getBytes();
  public static byte[] globalPNG = new byte[13563];
  public static Image[] images = new Image[126];
  public static int frameCounter;
  public static int frameCounter2 = 0;
  public static int screenWidth = 176;
  public static int screenHeight = 176;
  public static Font font = Font.getFont(0, 0, 8);
  public static int textStyle;
  public static int selectedSlot = -1;
  // Layout data: menu contents start at 185, menu offsets at 307,
  // item entries (action, parameter, flags, text id) at 333.
  public static short[] layoutTable;
  public static int[] frameInfo;
  public static boolean running = false;
  public static String[] strings = new String[158];
  public static Command command;
  public static boolean[] itemState = new boolean[20];
  public static boolean stateFlag;
  public static Graphics graphics;
  public static boolean paintDone = false;
  public static boolean updateFlag;
  public static int tickCount;
  public static boolean cursorMoved;
  public static int cursorMoveTick;
  public static boolean inGame;
  public static boolean drawFlag;
  public static boolean needsRedraw;
  public static byte[] settings;
  public static int[] scoreValues;
  public static String[] scoreNames;
  public static int scoreLevel;
  public static int linesPerPage;
  public static int lineCount;
  public static int pageCount;
  public static int maxScroll;
  public static int[] lineAnchors = new int[100];
  public static String[] lineTexts = new String[100];
  public static String[] lineValues = new String[100];
  public static int lineWidth;
  public static boolean closeRequested;
  public static boolean titleShown;
  public static boolean confirmOpen;
  public static boolean titleStarted;
  public static boolean menusInitialized;
  public static int confirmItemId;
  public static String confirmText;
  public static int[] menuStack = new int[5];
  public static int[] cursorStack = new int[5];
  public static int[] visibleItems = new int[10];
  public static int menuDepth;
  public static int cursor;
  public static int itemCount;
  public static int layoutType;
  public static int scrollTop;
  public static String pageText;
  public static int pendingMenu;
  public static int resumeMenu;
  public static int textScroll;
  public static int visibleRows;
  public static int confirmScroll;
  public static int[] intBuffer;
  public static int[] valueTable;
  public static int[] offsetTable;
  public static int tableSize;
  public static byte[] byteBuffer;
  public static int timerValue;
  public static boolean activeFlag;
  public static int storedValue;
  public static int resultValue;

  public static final void resetScores(int level)
  {
    if (scoreValues == null) {
      scoreValues = new int[5];
      scoreNames = new String[2];
    }
    scoreLevel = level;
    // Only one entry is kept: scoreValues holds score, rank, extra value, save time in seconds and
    // 0 at offsets 0 to 4, and scoreNames holds the name and an empty string.
    for (int entry = 0; entry < 1; entry++) {
      scoreValues[entry + 1] = entry + 1;
      scoreValues[entry] = getDefaultScore(level, entry);
      scoreValues[entry + 2] = getDefaultScoreExtra(level, entry);
      scoreNames[entry] = getDefaultScoreName(level, entry);
      scoreValues[entry + 4] = 0;
      scoreValues[entry + 3] = (int) (System.currentTimeMillis() / 1000L);
      scoreNames[entry + 1] = "";
    }
    saveScores();
  }

  public static final String buildScoreText(int level)
  {
    // Scores are cached for one level at a time. Another level is loaded first.
    if (scoreLevel != level) {
      loadScores(level);
    }
    StringBuffer buffer = new StringBuffer();
    for (int entry = 0; entry < 1; entry++) {
      buffer.append('\u0014');
      buffer.append(scoreValues[entry + 1]);
      buffer.append(' ');
      buffer.append(scoreNames[entry]);
      buffer.append('\u0015');
      buffer.append(scoreValues[entry]);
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
    // All 100 slots are cleared so strings from an earlier, longer text can be collected.
    for (int line = 0; line < 100; line++) {
      lineTexts[line] = null;
      lineValues[line] = null;
    }
    System.gc();
    lineWidth = width;
    linesPerPage = height / fontHeight(fontId);
    // At least one line per page, or the page-count loop below would never end.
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
      // Control characters met before any text on the line only set the anchor. lineStartPos is
      // moved past them, so they never reach the output.
      if (sawText == 0 && nextAnchor != -1) {
        anchor = nextAnchor;
        breakLine = 0;
        nextAnchor = -1;
        lineStartPos++;
      } else if (breakLine == 0) {
        int pad = 0;
        // lineStartPos is the index just before the line's first character, hence the +1.
        if (stringWidth(fontId, text.substring(lineStartPos + 1, pos)) >= lineWidth) {
          breakLine = 1;
          // If a line with a value overflows, its label stays on this line and the value goes on
          // as its own right-anchored (24) line.
          if (hasValue != 0) {
            hasValue = 0;
            lineEnd = valueSep;
            nextAnchor = 24;
          } else if (lastSpace != -1) {
            lineEnd = lastSpace;
          } else {
            // With no space to break at, the line is cut before pos - 1. reuseLastChar moves
            // lineStartPos back one, so the character at pos - 1 starts the next line and the
            // loop's pos++ scans pos again.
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
          // Marks a label/value line. drawTextLines turns it back into a left label and a
          // right-aligned value.
          lineAnchors[lineCount] = -65535;
          hasValue = 0;
        } else {
          lineTexts[lineCount] = text.substring(lineStartPos + 1, lineEnd);
          lineAnchors[lineCount] = anchor;
        }
        lineStartPos = lineEnd;
        // The loop's pos++ resumes just after lineEnd, so after a space break the following words
        // are measured again for the new line.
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
    // Rounds up: 7 lines at 3 per page give 3 pages.
    while (pageCount * linesPerPage < lineCount) {
      pageCount++;
    }
    // Negative when the text fits on one page. The text-page key handler clamps to maxScroll first
    // and to 0 second, so textScroll ends at 0.
    maxScroll = lineCount - linesPerPage;
    System.gc();
  }

  public static final void drawTextLines(Graphics g, int fontId, int x, int y, int firstLine)
  {
    int line = firstLine;
    int drawn = 0;
    while (line < firstLine + linesPerPage && line < lineCount) {
      // Only the 100 stored slots are read. Other indices are skipped without moving y.
      if (line >= 0 && line < 100) {
        int lineAnchor = lineAnchors[line];
        int drawX = x;
        int hasValue = 0;
        // label with a right-aligned value
        if (lineAnchor == -65535) {
          lineAnchor = 20;
          hasValue = 1;
        }
        // Anchor bits follow Graphics: HCENTER (1) draws from the middle of the line, RIGHT (8)
        // from its right edge.
        if ((lineAnchor & 1) != 0) {
          drawX = x + (lineWidth >> 1);
        }
        if ((lineAnchor & 8) != 0) {
          drawX = x + lineWidth;
        }
        drawString(g, fontId, lineTexts[line], drawX, y, lineAnchor);
        if (hasValue != 0) {
          // Label lines start at x, so the value's right edge is x + lineWidth.
          drawString(g, fontId, lineValues[line], drawX + lineWidth, y, 24);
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
    layoutTable[333 + item * 4] = (short) action;
    layoutTable[333 + (item * 4 + 1)] = (short) param;
  }

  public static final void showTitle()
  {
    titleShown = true;
    titleStarted = false;
    menusInitialized = false;
    pendingMenu = -1;
    resumeMenu = -1;
    confirmOpen = false;
  }

  public static final void setPendingMenu(int menu)
  {
    pendingMenu = menu;
  }

  public static final void enterMenu()
  {
    if (titleShown) {
      setMode(10);
      setScreen(4);
      // The result of confirmItem is not used, so item 9 only runs when its dialog is accepted.
      // Until then sound stays off, and runCommand(9) turns it back on.
      settings[0] = 0;
      confirmItem(9);
      return;
    }
    // Rows that fit in the 98-pixel-high area, the same height layoutText uses for text pages.
    visibleRows = 98 / fontHeight(0);
    closeRequested = false;
    resetMenuStack();
    // In game the resumed menu becomes the root, so back at depth 0 closes the menu instead of
    // quitting.
    if (inGame) {
      if (resumeMenu != -1) {
        pushMenu(resumeMenu);
        resumeMenu = -1;
      } else {
        pushMenu(2);
      }
      return;
    }
    setMode(1);
    setScreen(0);
    if (!menusInitialized) {
      initMenus();
      menusInitialized = true;
    }
    pushMenu(0);
    // The pending menu sits above menu 0, so back returns to menu 0.
    if (pendingMenu != -1) {
      pushMenu(pendingMenu);
      pendingMenu = -1;
    }
  }

  public static final void clearTexts()
  {
    pageText = null;
    confirmText = null;
  }

  public static final boolean updateMenu()
  {
    if (titleShown) {
      if (!titleStarted && !confirmOpen) {
        startTitle();
        titleStarted = true;
      }
      needsRedraw = true;
      return true;
    }
    if (closeRequested) {
      return false;
    }
    // keep the cursor inside the visible rows
    while (scrollTop > cursor) {
      scrollTop--;
    }
    while (scrollTop + visibleRows <= cursor) {
      scrollTop++;
    }
    needsRedraw = true;
    return true;
  }

  // Opens a confirmation dialog for items that need one; returns true when the
  // item may run right away.
  public static final boolean confirmItem(int item)
  {
    short param = layoutTable[333 + (item * 4 + 1)];
    // Parameter 1 marks an item that needs confirming. While a dialog is open every call returns
    // true, which is how an accepted item gets through.
    if (!confirmOpen && param == 1) {
      confirmOpen = true;
      confirmItemId = item;
      confirmText = getConfirmText(item);
      if (confirmText == null) {
        // Fallback text is built from strings[54] and the item's own label (text id in slot 3).
        confirmText = formatText(strings[54], strings[layoutTable[333 + (item * 4 + 3)]], 1);
      }
      layoutText(512, confirmText, 132, 98);
      confirmScroll = 0;
      return false;
    }
    return true;
  }

  public static final void selectItem(int item, int mode)
  {
    // Actions: 1 opens menu param, 4 flips settings[param], 5 moves a gauge (mode 1 toggles, 2
    // raises, 3 lowers), 2 and 3 run the item once confirmItem allows it.
    short action = layoutTable[333 + item * 4];
    short param = layoutTable[333 + (item * 4 + 1)];
    if (action == 1 && mode == 1) {
      pushMenu(param);
    }
    if (action == 4 && mode == 1) {
      // 1 - value flips only between 0 and 1.
      settings[param] = (byte) (1 - settings[param]);
      saveSettings();
      if (param == 0) {
        applySoundSetting();
      }
      if (param == 1 && settings[1] != 0) {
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
      if (param == 0 && settings[param] == 0) {
        applySoundSetting();
      }
      saveSettings();
    }
    if (action == 2 && mode == 1 && confirmItem(item)) {
      runCommand(item);
    }
    if (action == 3 && mode == 1 && confirmItem(item)) {
      handleAction(item);
    }
  }

  public static final void runCommand(int item)
  {
    if (item == 11) {
      closeRequested = true;
    }
    if (item == 5) {
      quitApp();
    }
    if (item == 13) {
      popMenu();
    }
    if (item == 14) {
      // Re-selects the stored item while confirmOpen is still true, so confirmItem lets it
      // through. Clearing the flag first would reopen the dialog.
      selectItem(confirmItemId, 1);
      confirmOpen = false;
    }
    if (item == 15) {
      confirmOpen = false;
    }
    if (item == 7) {
      clearScores();
    }
    if (item == 9) {
      settings[2] = defaultVolume;
      if (settings[2] == 0) {
        // A default volume of 0 falls back to 32, half of the 64 maximum.
        settings[2] = 32;
      }
      settings[0] = 1;
      setVolume(settings[2]);
    }
  }

  public static final void handleKey(int keys)
  {
    if (confirmOpen) {
      if (isKeyPressed(keys, 196612)) {
        selectItem(14, 1);
      }
      if (isKeyPressed(keys, 87)) {
        selectItem(15, 1);
      }
      if (isKeyPressed(keys, 131072) && --confirmScroll < 0) {
        confirmScroll = 0;
      }
      // Confirmation text scrolls a page at a time, kept within 0 to pageCount - 1.
      if (isKeyPressed(keys, 131074) && ++confirmScroll >= pageCount - 1) {
        confirmScroll = pageCount - 1;
      }
      return;
    }
    if (titleShown) {
      if (isKeyPressed(keys, 262153)) {
        titleShown = false;
        enterMenu();
      }
      return;
    }
    switch (layoutType) {
      case 0:
        {
          int step = 0;
          if (isKeyPressed(keys, 131072)) {
            step = -1;
          }
          if (isKeyPressed(keys, 131074)) {
            step = 1;
          }
          while (step != 0) {
            cursorMoved = true;
            cursorMoveTick = tickCount;
            cursor += step;
            if (cursor < 0) {
              cursor = itemCount - 1;
            }
            if (cursor >= itemCount) {
              cursor = 0;
            }
            // greyed-out entries are skipped
            short flags = layoutTable[333 + (visibleItems[cursor] * 4 + 2)];
            if (flags == 0) {
              step = 0;
            }
          }
          int item = visibleItems[cursor];
          if (!isKeyPressed(keys, 196612) && !isKeyPressed(keys, 131085) && !isKeyPressed(keys, 131087)) {
            break;
          }
          int mode = 1;
          // The first key checked wins, so mode 1 is used even if another key is held.
          if (!isKeyPressed(keys, 196612)) {
            if (isKeyPressed(keys, 131085)) {
              mode = 2;
            } else if (isKeyPressed(keys, 131087)) {
              mode = 3;
            }
          }
          selectItem(item, mode);
          break;
        }
      case 1:
        if (isKeyPressed(keys, 131074)) {
          textScroll++;
        }
        if (isKeyPressed(keys, 131072)) {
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
        // Returns before the shared back-key handling, so the custom screen gets every key itself.
        handleCustomKey(keys, menuStack[menuDepth]);
        if (isKeyPressed(keys, 131072) || isKeyPressed(keys, 131074)) {
          cursorMoved = true;
          cursorMoveTick = tickCount;
        }
        return;
      default:
        break;
    }
    if (isKeyPressed(keys, 87)) {
      // At depth 0 there is nothing to pop, so back closes the in-game menu or quits instead.
      if (menuDepth == 0) {
        if (inGame) {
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
    // Menu offsets at 307 point to a record at 185. It holds the layout type first, then at +2 the
    // item count (type 0) or text source (type 1), and at +3 the items or the text id.
    short offset = layoutTable[307 + menu];
    layoutType = layoutTable[185 + offset];
    itemCount = 0;
    scrollTop = 0;
    if (layoutType == 0) {
      for (int slot = 3; slot < layoutTable[185 + (offset + 2)] + 3; slot++) {
        short item = layoutTable[185 + (offset + slot)];
        // empty slots and hidden items are left out
        if (item != -1 && layoutTable[333 + (item * 4 + 2)] != 2) {
          visibleItems[itemCount] = item;
          itemCount++;
        }
      }
      return;
    }
    if (layoutType == 1) {
      short source = layoutTable[185 + (offset + 2)];
      short textId = layoutTable[185 + (offset + 3)];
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
            pageText = buildStatsText(textId);
          }
          break;
        default:
          break;
      }
      layoutText(512, pageText, 132, 98);
      textScroll = 0;
      itemCount++;
      return;
    }
    if (layoutType == 2) {
      initCustomScreen(menu);
    }
  }

  public static final void pushMenu(int menu)
  {
    if (menuDepth >= 0) {
      // Each level keeps its cursor so popMenu can restore it. The stacks hold 5 levels.
      cursorStack[menuDepth] = cursor;
    }
    menuDepth++;
    menuStack[menuDepth] = menu;
    cursor = 0;
    buildMenu();
  }

  public static final void popMenu()
  {
    // handleKey never pops at depth 0, which keeps menuDepth from going below 0 here.
    menuDepth--;
    cursor = cursorStack[menuDepth];
    buildMenu();
  }

  public static final int findItemIndex(int menu, int item)
  {
    short offset = layoutTable[307 + menu];
    for (int index = 0; index < layoutTable[185 + (offset + 2)]; index++) {
      if (layoutTable[185 + (offset + 3 + index)] == item) {
        return index;
      }
    }
    return -1;
  }

  public static final void insertItem(int menu, int item, int beforeItem)
  {
    int index = findItemIndex(menu, beforeItem);
    short offset = layoutTable[307 + menu];
    // beforeItem has to be in the menu. The count at +2 is not raised: items from index on move
    // down one slot and the last slot's content is dropped, so that slot is expected to hold -1.
    for (int slot = layoutTable[185 + (offset + 2)] - 1; slot > index; slot--) {
      layoutTable[185 + (offset + slot + 3)] = layoutTable[185 + (offset + slot + 2)];
    }
    layoutTable[185 + (offset + index + 3)] = (short) item;
  }

  public static final void removeItem(int menu, int item)
  {
    int index = findItemIndex(menu, item);
    short offset = layoutTable[307 + menu];
    short count = layoutTable[185 + (offset + 2)];
    for (int slot = index; slot < count - 1; slot++) {
      layoutTable[185 + (offset + slot + 3)] = layoutTable[185 + (offset + slot + 4)];
    }
    // item has to be in the menu. The count stays as it is, and the freed last slot gets -1, which
    // buildMenu skips.
    layoutTable[185 + (offset + count + 2)] = -1;
  }

  public static final void drawScrollArrows(boolean canScrollUp, boolean canScrollDown)
  {
    // Centred in the bottom text row: font height 14 gives centerY 175 - 14 + 7 = 168.
    int centerY = 175 - fontHeight(0) + (fontHeight(0) >> 1);
    int size = fontHeight(0) >> 1;
    int pad = 0;
    int halfWidth = size;
    // A black triangle goes first, then a white one a pixel up and right, giving a drop shadow.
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
    int pad = 0;
    // The tip offset is kept odd: size 6 and size 7 both give 7.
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
    textStyle = 0;
    graphics.setColor(7385061);
    if (leftText != -1) {
      // Both labels sit one font height above the bottom edge, the left one at x 2 and the right
      // one right-aligned at x 174.
      drawString(graphics, 512, strings[leftText], 2, 175 - fontHeight(0), 20);
    }
    if (rightText != -1) {
      drawString(graphics, 512, strings[rightText], 174, 175 - fontHeight(0), 24);
    }
  }

  public static final void paintMenu()
  {
    fillBackground(graphics, 0, 0, 176, 176);
    if (layoutType == 0) {
      fontHeight(0);
    }
    if (confirmOpen) {
      drawFrame();
      int lineY = 0;
      graphics.setColor(7385061);
      drawTextLines(graphics, 512, 22, 45, confirmScroll * linesPerPage);
      boolean canScrollUp = false;
      if (confirmScroll > 0) {
        canScrollUp = true;
      }
      boolean canScrollDown = false;
      if (confirmScroll < pageCount - 1) {
        canScrollDown = true;
      }
      drawScrollArrows(canScrollUp, canScrollDown);
      drawSoftKeys(52, 53);
      return;
    }
    if (titleShown) {
      drawTitleScreen();
      drawSoftKeys(157, -1);
      return;
    }
    drawFrame();
    int y = 45;
    int leftKey = -1;
    int pad = 0;
    boolean canScrollUp = false;
    boolean canScrollDown = false;
    int rightKey;
    // The right soft key label matches what back does in handleKey: pop, close or quit.
    if (menuDepth > 0) {
      rightKey = 56;
    } else if (inGame) {
      rightKey = 59;
    } else {
      rightKey = 58;
    }
    switch (layoutType) {
      case 0:
        for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
          int entry = visibleItems[row] * 4;
          short action = layoutTable[333 + entry];
          short param = layoutTable[333 + (entry + 1)];
          short flags = layoutTable[333 + (entry + 2)];
          short textId = layoutTable[333 + (entry + 3)];
          String label = strings[textId];
          int color = 7385061;
          if (action == 4) {
            String prefix = new StringBuffer().append(label).append(" : ").toString();
            if (settings[param] == 1) {
              label = new StringBuffer().append(prefix).append(strings[60]).toString();
            } else {
              label = new StringBuffer().append(prefix).append(strings[61]).toString();
            }
          }
          int textX = 88;
          if (action == 5) {
            label = new StringBuffer().append(label).append(" : ").toString();
            int labelWidth = stringWidth(512, label);
            // + binds before >>, so label and gauge together are centred on x 88. Label width 60
            // and gauge 44 give gaugeX 96 and textX 66, with the centred label spanning 36 to 96.
            int gaugeX = 88 - (labelWidth + gaugeWidth(param) >> 1) + labelWidth;
            textX = gaugeX - (labelWidth >> 1);
            if (param == 0) {
              // The volume row shows the level in settings[2], not the on/off flag in settings[0].
              drawGauge(graphics, gaugeX, y, gaugeWidth(2), fontHeight(0), settings[2], 2);
            } else {
              drawGauge(graphics, gaugeX, y, gaugeWidth(param), fontHeight(0), settings[param], param);
            }
            if (row == cursor) {
              drawSideArrows(true, true);
            }
          }
          // Greyed items (flags 1) never get the highlight or a left soft key label.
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
          textStyle = 0;
          graphics.setColor(color);
          drawString(graphics, 512, label, textX, y, 17);
          y += fontHeight(0) + 1;
        }
        if (scrollTop > 0) {
          canScrollUp = true;
        }
        if (scrollTop < itemCount - visibleRows) {
          canScrollDown = true;
        }
        drawScrollArrows(canScrollUp, canScrollDown);
        drawSoftKeys(leftKey, rightKey);
        return;
      case 1:
        {
          Object unused = null;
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
        paintCustomScreen(menuStack[menuDepth]);
        break;
      default:
        break;
    }
  }

  public static final void adjustSetting(int setting, int delta)
  {
    // Only setting 0 has a handler. Other settings are left unchanged.
    if (setting == 0) {
      // 100 toggles the volume between off and full
      if (delta == 100) {
        // Volume lives in settings[2] in steps of 8 from 0 to 64. settings[0] follows it as the
        // on/off flag.
        if (settings[2] > 0) {
          settings[2] = 0;
        } else {
          settings[2] = 64;
        }
      } else if (delta > 0) {
        // Wraps: 64 + 8 gives 0 and 0 - 8 gives 64, nine levels in all.
        if ((settings[2] += 8) > 64) {
          settings[2] = 0;
        }
      } else if ((settings[2] -= 8) < 0) {
        settings[2] = 64;
      }
      if (settings[2] == 0) {
        settings[0] = 0;
      } else {
        settings[0] = 1;
      }
      setVolume(settings[2]);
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
      // Lit bars are value * 8 / 64: 64 lights all 8, 32 lights 4, 8 lights 1.
      if (value * 8 >> 6 > bar) {
        g.setColor(-1);
      } else {
        g.setColor(-12303292);
      }
      // Heights rise in ninths of the inner height. Height 14 gives 1 up to 10 pixels, with a
      // floor of 1 for small heights.
      int barHeight = (bar + 1) * (height - 2) / 9;
      if (barHeight <= 0) {
        barHeight = 1;
      }
      g.fillRect(x + bar * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
    }
  }
}
