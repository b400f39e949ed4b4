import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
   public static boolean testMode;
   public static int frameRate = 60;
   public static Display display;
   public static final Object lock = new Object();
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int viewMode;
   public static final int[] keyStates = new int[16];
   public static int tick;
   public static final Layer[] layers = new Layer[15];
   private static boolean initialized;
   public static boolean soundEnabled;
   public static boolean[] options = new boolean[3];
   public static final String[] texts = new String[616];
   public static final int[] textOffsets = new int[616];
   public static final int[] imageOffsets = new int[91];
   public static int keyCode;
   public static int lastKeyCode;
   private static boolean audioLoaded;
   private static boolean imagesLoaded;
   private static boolean textsLoaded;
   private static boolean fontsLoaded;
   private static boolean menuLoaded;
   private static boolean gameLoaded;
   public static boolean vibrationEnabled;
   public static int nextScreen;
   public static boolean paused;
   public static byte[][] imageData;
   public static short[][] frameRects;
   public static int scrollX;
   public static int scrollY;
   public static int menuMode;
   public static int menuOffset;
   public static int menuIndex;
   public static int volumeLevel;
   public static int itemIndex;
   public static int spellIndex;
   public static int questIndex;
   public static int saveState;
   public static int timer;
   public static Image[] images;
   private static boolean resumePending;
   public static int gameState;
   private static boolean exitRequested;
   private static boolean hudDirty;
   private static boolean loadingDone;
   public static StringBuffer textBuffer;
   public static byte[] rewardTable;
   public static byte bonusCount;
   public static byte bonusLevel;
   public static int clearMask;
   public static byte[] board;
   public static int animTick;
   public static Hero[] heroes;
   public static byte bonusMode;
   public static int comboCount;
   public static boolean showHelp;
   public static boolean showMap;
   public static boolean showStats;
   public static boolean showInventory;
   public static int[] scores;
   public static boolean[] columnCleared;
   public static Popup popup;
   public static boolean musicOn;
   public static boolean hintsOn;
   public static boolean autoSave;
   public static int cursorX;
   public static int cursorY;
   public static int cursorWidth;
   public static int cursorHeight;
   public static boolean tutorialDone;
   public static int transitionTimer;
   public static boolean inputLocked;
   public static int loadStep;
   public static long lastTime;
   public static byte[] saveData;
   public static boolean showPointer;
   public static int previousState;
   public static byte menuCursor;
   public static byte hintLevel;
   public static byte levelIndex;
   public static byte[] itemDescriptions;
   public static byte[] tutorialSteps;
   public static int waveCount;
   public static byte chapter;
   public static boolean firstRun;
   public static int pointerX;
   public static int pointerY;
   public static byte[] questFlags;
   public static Hero hero;
   public static byte rewardIndex;
   public static boolean queueActive;
   public static boolean comboActive;
   public static boolean chainActive;
   public static int shakeTimer;
   public static boolean questAccepted;
   public static boolean questDone;
   public static long savedActiveQuests;
   public static boolean questMaskKept;
   public static byte[] shopItems;
   public static byte[] elementTable;
   public static byte[] statTable;
   public static final byte[] levelTable;
   public static int offsetX;
   public static int offsetY;
   public static int shakeOffset;
   public static byte targetRoom;
   public static long position;
   public static long previousPosition;
   public static boolean standing;
   public static byte clearStreak;
   public static boolean roomReached;
   public static int pointerTargetX;
   public static int pointerTargetY;
   public static boolean testUnlock;
   private static Image[] buffers;
   private static Graphics[] bufferGraphics;
   private static Graphics offscreenGraphics;
   public static int detailIndex;
   public static boolean messagesPending;

   public static void showModeScreen() {
      setScreen(menuMode == 0 ? 65 : 67);
   }

   public final void showSaveScreen() {
      switch (saveState) {
         case 0:
            setScreen(82);
            return;
         case 1:
            if (hasSaveData()) {
               setScreen(83);
               return;
            }
            setScreen(84);
            return;
         case 2:
            setScreen(84);
            break;
         default:
            break;
      }
   }

   public static void showVolumeScreen() {
      switch (volumeLevel) {
         case 0:
            setScreen(75);
            return;
         case 1:
            setScreen(76);
            return;
         case 2:
            setScreen(77);
            break;
         default:
            break;
      }
   }

   public static final boolean canTakeQuest() {
      // The number of active quests is capped by completed quests, up to 3. With 1 completed only
      // 1 may be active; with 5 completed, 3.
      if (bitCount(hero.activeQuests) < min(bitCount(hero.completedQuests), 3)) {
         return true;
      }
      return false;
   }

   public static final boolean isBattleState() {
      int state;
      if ((state = gameState) != 21 && state != 22 && state != 125 && state != 126 && state != 114 && state != 115 && state != 130 && state != 131) {
         return false;
      }
      return true;
   }

   public static final boolean isShopState() {
      if (gameState != 81 && gameState != 134) {
         return false;
      }
      return true;
   }

   public static final boolean isActionState() {
      int state;
      // Inverted compared with the other state checks: true for every state not listed.
      if ((state = gameState) != 8 && state != 9 && state != 30 && state != 29 && state != 109 && state != 31) {
         return true;
      }
      return false;
   }

   public static void useSelectedItem() {
      useItem(itemIndex);
   }

   public static boolean hasItemDescription() {
      if (itemDescriptions[itemIndex] >= 0) {
         return true;
      }
      return false;
   }

   public static final String getItemDetailText() {
      String name = getItemName(itemIndex, false);
      beginText("{h}");
      textBuffer.append(name);
      textBuffer.append('|');
      textBuffer.append('|');
      byte item;
      // A negative description id means the text is built from the item's usage; otherwise the id
      // is an offset from text 455.
      if ((item = (byte) itemIndex) >= 0 && itemDescriptions[item] < 0) {
         appendItemUsage((byte) itemIndex);
      } else {
         textBuffer.append(getText(455 + itemDescriptions[itemIndex]));
      }
      return textBuffer.toString();
   }

   public static void openItemDetail() {
      showDetail(1, itemIndex);
   }

   public static void updateItemDetail() {
      if (detailIndex != itemIndex) {
         showDetail(1, itemIndex);
      }
      refreshDetail();
   }

   public static final String getSpellDetailText() {
      return formatSpell(textBuffer, findBitIndex(hero.spellBook, spellIndex, bitCount(hero.spellBook), 45, true));
   }

   public static void openSpellDetail() {
      showDetail(2, spellIndex);
   }

   public static void updateSpellDetail() {
      if (detailIndex != spellIndex) {
         showDetail(2, spellIndex);
      }
      refreshDetail();
   }

   public static boolean isSpellEquipped() {
      int spell = findBitIndex(hero.spellBook, spellIndex, bitCount(hero.spellBook), 45, true);
      return isBitSet(hero.equippedSpells, spell);
   }

   public final void toggleSpell() {
      Hero current = hero;
      int spell = findBitIndex(hero.spellBook, spellIndex, bitCount(hero.spellBook), 45, true);
      boolean equip;
      // Flips the equipped bit of the selected spell in the book.
      if (!isSpellEquipped()) {
         equip = true;
      } else {
         equip = false;
      }
      current.equippedSpells = setBit(current.equippedSpells, spell, equip);
      refreshSpells();
      setDirty(true);
   }

   public static final void markEnemyDefeated() {
      Hero current = hero;
      // Enemy kinds start at 4, so kind 4 sets bit 0. The mask is an int, so a kind of 36 or more
      // sets a bit that is lost in the cast.
      int enemy = heroes[1].kind - 4;
      current.defeatedMask = (int) setBit((long) current.defeatedMask, (long) enemy, true);
   }

   public static final int getTileFlags(int tile) {
      int base = getTileBase(tile);
      byte override;
      int flags;
      // A chapter override of 0 or more replaces the current chapter.
      if ((override = getChapterOverride()) >= 0) {
         flags = applyTileLayers(base, override);
      } else {
         flags = applyTileLayers(base, chapter);
      }
      return flags;
   }

   public static final int applyTileLayers(int flags, int row) {
      // Three layers from row `row` of table 11. Columns 1 and 3 index table 8; column 9 indexes
      // the level's own table.
      return applyTileRun(applyTileRun(applyTileRun(flags, getTableValue(11, row, 1), 8), getTableValue(11, row, 3), 8), getTableValue(11, row, 9), -1);
   }

   public static final int applyTileRun(int flags, int start, int table) {
      // A negative start means this layer has no entry, and flags pass through unchanged.
      if (start >= 0) {
         // A table of -1 means the table chosen for the current level.
         int tableIndex = table == -1 ? getTableIndex(levelIndex) : table;
         // Table 8 has 126 rows; any other table is scanned only up to row 10.
         int end = tableIndex == 8 ? 126 : 10;
         // follow the run of linked rows until a row starts a new entry
         do {
            flags = addTileFlag(addTileFlag(flags, getTableValue(tableIndex, start, 1)), getTableValue(tableIndex, start, 3));
         } while (++start < end && getTableValue(tableIndex, start, 0) == 0);
      }
      return flags;
   }

   /**
    * The type grouping here matches getTileImage; a new type needs a case in both. Unknown types
    * add no flag.
    */
   public static final int addTileFlag(int flags, int type) {
      switch (type) {
         case 0:
         case 2:
            flags |= 0x1000000;
            break;
         case 1:
            flags |= getSeasonFlag();
            break;
         case 3:
         case 12:
            flags |= 0x800;
            break;
         case 4:
            flags |= 0x2000000;
            break;
         case 5:
            flags |= 0x80000;
            break;
         case 6:
            flags |= 0x4000;
            break;
         case 7:
            flags |= 0x400000;
            break;
         case 8:
            flags |= 0x2000;
            break;
         case 9:
         case 10:
            flags |= 0x800000;
            break;
         case 11:
            flags |= 0x200000;
            break;
         case 13:
            flags |= 0x10000;
            break;
         default:
            break;
      }
      return flags;
   }

   public static final String getName(Hero target) {
      return target.name;
   }

   public static final void resetTutorial() {
      Tutorial.step = 0;
      checkTutorial();
   }

   public static final void checkTutorial() {
      if (isTutorialSeen(17) && !isTutorialSeen(18)) {
         Tutorial.start();
      }
   }

   public static final boolean isNotShopState() {
      // Always the opposite of isShopState.
      if (gameState != 81 && gameState != 134) {
         return true;
      }
      return false;
   }

   public static final byte getItemStats(byte item) {
      return packStats(getTableValue(13, item, 21), getTableValue(13, item, 22), getTableValue(13, item, 24));
   }

   public static final int addChapterFlag(int flags) {
      int result;
      // Chapters 0-6, 7-12 and 13 onward each get one distinct bit.
      if (chapter < 7) {
         result = flags | 0x8000000;
      } else if (chapter < 13) {
         result = flags | 0x10000000;
      } else {
         result = flags | 0x20000000;
      }
      return result;
   }

   public static final boolean isDialogState() {
      if (previousState != 19 && previousState != 17) {
         return false;
      }
      return true;
   }

   /**
    * Unknown types return -1, meaning no image.
    */
   public static final int getTileImage(int type) {
      switch (type) {
         case 0:
         case 2:
            return 93;
         case 1:
            return 72 + getSeasonIndex();
         case 3:
         case 12:
            return 80;
         case 4:
            return 94;
         case 5:
            return 88;
         case 6:
            return 83;
         case 7:
            return 91;
         case 8:
            return 82;
         case 9:
         case 10:
            return 92;
         case 11:
            return 90;
         case 13:
            return 85;
         default:
            return -1;
      }
   }

   public static boolean canOpenMenu() {
      int flagBit = 12;
      // Flag bit 12 is fixed. The menu is blocked once that flag, or the test unlock, is set and
      // tutorial 5 has been seen.
      if ((testMode && testUnlock || flagBit >= 0 && isBitSet((long) hero.flags, (long) flagBit)) && isTutorialSeen(5)) {
         return false;
      }
      return true;
   }

   public static void resetMenu() {
      menuCursor = 0;
      selectTab((byte) 0);
      refreshTab();
   }

   public static void flushMessages() {
      // Drains the whole queue before clearing queueActive.
      while (hasQueuedMessage()) {
         processMessage();
      }
      queueActive = false;
   }

   public static final boolean isMapState() {
      if (gameState == 16) {
         return true;
      }
      return false;
   }

   public static final void drawHero(Hero target, byte location) {
      if (gameState != 127) {
         Graphics g = graphics;
         // Frames 0-4 are for standing and 5-9 for moving. In a cutscene during an action state,
         // the frame counter picks within that range.
         int frame = standing ? 0 : 5;
         if (isCutscene() && isActionState()) {
            frame += getFrameCounter() % 5;
         }
         // position keeps x in the high and y in the low 32 bits, both in 20.12 fixed point
         drawFrame(g, 64 + target.kind + (target.facingLeft ? 0 : 4), (int) (position >> 32) - offsetX >> 12,
               (int) position + offsetY >> 12, frame);
      }
      // The location pointer is drawn only when no explicit pointer target is set; -1 means unset.
      if (isPointerState() && pointerTargetX == -1) {
         // Location 12 uses width 0, so the pointer is not moved to the middle of its image.
         int width = location == 12 ? 0 : getImageWidth(getLocationImage(location));
         drawPointer(getLocationPos(location, true) + (width >> 1), getLocationPos(location, false));
      }
      if (pointerTargetX != -1) {
         drawPointer(pointerTargetX, pointerTargetY);
      }
   }

   public static final boolean isPointerState() {
      if (gameState != 116 && gameState != 15) {
         return false;
      }
      return true;
   }

   public static final void drawPointer(int x, int y) {
      if (isPointerState()) {
         Graphics g = graphics;
         boolean moving = gameState == 116;
         int angle;
         if (moving) {
            // The angle rises with animation time and is capped at 1100. At 500 the phase is 140;
            // at 1100 it is 20, which is forced to 0.
            angle = min(500 + (getAnimTime() >> 2), 1100);
         } else {
            angle = 1100;
         }
         int phase;
         // Only phases between 90 and 180 bounce; any other phase is treated as 0.
         if ((phase = angle % 360) < 90 || phase > 180) {
            phase = 0;
         }
         int bounce = sinScaled(phase, 7);
         drawFrame(g, 53, x - 14 - bounce, y + 14 + bounce, 0);
         // The second pointer frame is drawn only when the first phase is 0. For angle 1100, 2100
         // % 360 = 300 also gives phase 0.
         if (phase == 0) {
            angle += 1000;
            int secondPhase;
            if ((secondPhase = angle % 360) < 90 || secondPhase > 180) {
               secondPhase = 0;
            }
            int secondBounce = sinScaled(secondPhase, 7);
            drawFrame(g, 53, x - 14 + secondBounce, y + 14 + secondBounce, 1);
         }
         drawImage(g, 54, x - 11, y + 6);
      }
   }

   public static final void drawLocation(byte location, boolean showLabel, boolean showMarker) {
      int x = getLocationPos(location, true);
      int y = getLocationPos(location, false);
      int image;
      int width;
      int height;
      if ((image = getLocationImage(location)) >= 0) {
         width = getImageWidth(image);
         height = getImageHeight(image);
      } else {
         // Locations without an image still get this size for culling and marker placement.
         width = 58;
         height = 59;
      }
      // Skips locations that are fully off screen horizontally.
      if (x + width >= 0 && x <= screenWidth) {
         Graphics g = graphics;
         if (image >= 0) {
            drawImage(g, image, x, y);
         }
         if (!isBattleState() && showMarker) {
            boolean highlighted = hasActiveHighlight();
            boolean isNew = isNewLocation(location);
            boolean hasEvent = !highlighted && hasEvent(location);
            boolean hasShop = !isNew && hasShop(location);
            // A quest marker shows only when no event or shop marker is shown, the hero is level 4
            // or above, and hintLevel is below 3.
            boolean hasQuest = hasQuest(location) && !hasEvent && !hasShop && !isBusy() && getHeroLevel(hero.flags) >= 4 && hintLevel < 3;
            if (hasShop || isNew || hasEvent || hasQuest) {
               boolean important = isNew || hasEvent;
               int markerImage = important ? 55 : 56;
               int markerY = y - height;
               int markerFrame;
               if (important) {
                  markerFrame = isNew ? 0 : 2;
               } else {
                  markerFrame = hasShop ? 0 : 1;
               }
               if (important) {
                  int wave = sinScaled(getFrameCounter() >> 2, 3);
                  int lift = wave < 0 ? -wave : wave;
                  // Near the bottom of the bob, the next frame is used.
                  if (lift < 2) {
                     markerFrame++;
                  }
                  markerY -= lift;
               }
               int markerX = x;
               // Markers are centered over the image, except location 12, where the marker is
               // moved down by half the height instead.
               if (location != 12) {
                  markerX += width >> 1;
               } else {
                  markerY += height >> 1;
               }
               drawFrame(g, markerImage, markerX, alignTop(getImageHeight(markerImage), markerY), markerFrame);
            }
         }
         if (showLabel && !isCutscene() && !isBattleState()) {
            String label = getText(422 + location);
            int maxY = screenHeight - (fontHeight(8) << 1);
            // Labels near the bottom are pushed up so the box stays on screen.
            if (y > maxY) {
               maxY -= 36 + fontHeight(8);
            }
            int boxWidth = y < screenHeight - fontHeight(8) * 3 ? screenWidth >> 1 : screenWidth * 3 >> 2;
            int halfText = stringWidth(8, label) >> 1;
            int textX = clamp(x, halfText, screenWidth - (halfText << 1));
            int textY = min(y, maxY);
            if (location == 12) {
               textX += screenWidth >> 2;
            } else if (location == 4) {
               textX -= screenWidth >> 4;
            } else if (location == 3) {
               boxWidth = screenWidth * 3 >> 2;
            }
            drawTextBox(g, textX - (screenWidth >> 2), textY, boxWidth, screenHeight >> 2, label, 8, 8, 17);
         }
      }
   }

   public static int getLocationImage(int location) {
      switch (LocationData.info[(location << 2) + 2]) {
         case 0:
            return 51;
         case 1:
            return 50;
         case 2:
            return 52;
         default:
            return -1;
      }
   }

   public static void startTravel() {
      targetRoom = getLevelRoom(levelIndex, 1);
      if (targetRoom != hero.room) {
         moveToRoom(targetRoom);
         roomReached = false;
         return;
      }
      // Already in the target room, so no move is needed.
      roomReached = true;
   }

   public static void updateTravel() {
      if (!roomReached) {
         roomReached = isTravelDone();
         setDirty(true);
      }
   }

   public static final void finishTravel() {
      position = getRoomPosition(hero.room);
      // Both are set to the room position, so there is no leftover movement between the old and
      // new position.
      previousPosition = position;
      centerCamera();
      setScrolling(false);
   }

   public static final void showDifficultyScreen(byte difficulty) {
      if (difficulty == 0) {
         setScreen(66);
         return;
      }
      if (difficulty == 1) {
         setScreen(65);
         return;
      }
      if (difficulty == 2) {
         setScreen(64);
      }
   }

   public static final boolean isFirstVisit() {
      if (hero != null && getHeroLevel(hero.flags) == 1 && isTutorialSeen(0)) {
         return true;
      }
      return false;
   }

   public static final int getVisibleRows() {
      if (gameState != 7 && gameState != 15) {
         return 7;
      }
      return 3;
   }

   public static final void markTutorialStep() {
      tutorialSteps[0] = 1;
   }

   /**
    * Writes count, level, then the clear mask. loadBonus reads them back in this order, so the two
    * must change together.
    */
   public static final int saveBonus(byte[] data, int offset) {
      data[offset++] = bonusCount;
      data[offset++] = bonusLevel;
      return writeInt(data, offset, clearMask);
   }

   /**
    * Reads the 6 bytes written by saveBonus: count, level, then the 4-byte clear mask. Returns the
    * offset just past them.
    */
   public static final int loadBonus(byte[] data, int offset) {
      bonusCount = data[offset++];
      bonusLevel = data[offset++];
      // The first byte is not masked so its sign lands in the top bits; the other three are masked
      // with 0xff so a negative byte does not sign-extend over the higher bytes. The read order
      // must match saveBonus.
      clearMask = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
      offset += 4;
      return offset;
   }

   public final boolean hasElementAdvantage() {
      int side = isPlayerTurn() ? 0 : 1;
      Hero fighter = heroes[side];
      for (int index = 0; index < 4; index++) {
         // The row always comes from the opponent's kind, whichever side is acting. Each row has 4
         // entries, one per stat.
         int row = getTableValue(13, heroes[1].kind, 29);
         if (elementTable[(row << 2) + index] > 0) {
            // For the player, every stat the row marks must be at least 30. For the other side,
            // one such stat is enough.
            if (side == 0 && fighter.stats[index] < 30) {
               return false;
            }
            if (side == 1 && fighter.stats[index] >= 30) {
               return true;
            }
         }
      }
      if (side == 0) {
         return true;
      }
      return false;
   }

   public static final void showRewardMessage(int icon) {
      loadText(23);
      formatArg(textBuffer, 0, getReward());
      showMessage(textBuffer.toString(), 2000, 9, 68, icon, false);
   }

   public static final boolean isSuperBonus() {
      if (bonusMode == 3) {
         return true;
      }
      return false;
   }

   public static final boolean isBonusActive() {
      if (bonusMode != 2 && !isSuperBonus()) {
         return false;
      }
      return true;
   }

   public static final void resetBonus() {
      bonusCount = 0;
      bonusLevel = 0;
      clearMask = 0;
   }

   public static final int getReward() {
      // Four entries per quest, picked by the first hero's kind, so that kind must be 0..3.
      return rewardTable[(questIndex << 2) + heroes[0].kind];
   }

   /**
    * Only records lines while bonusMode is 2. The cells are cleared later by clearMarkedLines.
    */
   public static final void markLine(boolean row, int cell, int cellType) {
      if (bonusMode != 2) {
         return;
      }
      long mask = clearMask;
      long line;
      // bits 0-7 mark rows, bits 8-15 mark columns
      if (row) {
         // The board is 8x8 with 64 cells. For cell 27, the row is 27 >> 3 = 3 (bit 3) and the
         // column is 27 & 7 = 3 (bit 11).
         line = cell >> 3;
      } else {
         line = 8 + (cell & 7);
      }
      clearMask = (int) setBit(mask, line, true);
      // A type 5 cell drops a type 8 cell at a random spot outside the marked line. 56 of the 64
      // cells qualify, so the retry loop ends.
      if (cellType == 5) {
         int target;
         boolean outsideLine;
         do {
            target = randomInt(64);
            if (row) {
               outsideLine = target >> 3 != cell >> 3;
            } else {
               outsideLine = (target & 7) != (cell & 7);
            }
         } while (!outsideLine);
         setCell(target, (byte) 8);
         showMessage(getText(45), 1000, 8, 68, 102, false);
      }
   }

   public static final void clearMarkedLines() {
      if (bonusMode != 2) {
         return;
      }
      if (clearMask == 0) {
         return;
      }
      // Walks bits 15 down to 0. A cell where a marked row and a marked column cross is cleared
      // twice.
      int line = 16;
      while (--line >= 0) {
         if (!isBitSet((long) clearMask, (long) line)) {
            continue;
         }
         if (line < 8) {
            for (int index = 0; index < 8; index++) {
               clearCell((line << 3) + index);
            }
            continue;
         }
         for (int index = 0; index < 8; index++) {
            clearCell(line - 8 + (index << 3));
         }
      }
      // Reset so the same lines are not cleared again on the next call.
      clearMask = 0;
   }

   public static final void clearCell(int cell) {
      // The low 5 bits hold the cell type. Each type 8 cell removed adds one bonus and 1 point.
      if ((byte) (board[cell] & 0x1f) == 8) {
         bonusCount++;
         addScore(1);
      }
      setCell(cell, pickCell(cell, true, true));
      // cell & 7 is the column, so this flags every column that lost a cell.
      columnCleared[cell & 7] = true;
   }

   public static final void applyReward() {
      bonusCount = (byte) getReward();
   }

   public static boolean isQuestPending() {
      int quest = findBitIndex(hero.availableQuests, questIndex, 26, 26, true);
      if (isBitSet(hero.availableQuests, quest) && !isBitSet(hero.completedQuests, quest)) {
         return true;
      }
      return false;
   }

   public static final void completeQuest() {
      Hero current = hero;
      current.completedQuests = setBit(current.completedQuests, findBitIndex(current.availableQuests, questIndex, 26, 26, true), true);
   }

   public final boolean canAcceptQuest() {
      // Refuses a quest that is already active and enforces the same limit of 3 active quests.
      if (!hero.hasActiveQuest(findBitIndex(hero.availableQuests, questIndex, 26, 26, true)) && bitCount(hero.activeQuests) < 3) {
         return true;
      }
      return false;
   }

   public static void openQuestDetail() {
      showDetail(3, questIndex);
      // keepQuestMask skips the snapshot for one opening only; the flag is cleared right after.
      if (!questMaskKept) {
         savedActiveQuests = hero.activeQuests;
      }
      questMaskKept = false;
      selectPanel((byte) 12);
   }

   public static void keepQuestMask() {
      questMaskKept = true;
   }

   public static void updateQuestDetail() {
      if (isDetailLocked()) {
         return;
      }
      if (detailIndex != questIndex) {
         showDetail(3, questIndex);
      }
      refreshDetail();
   }
}
