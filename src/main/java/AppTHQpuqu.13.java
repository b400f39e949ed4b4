import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game state lives in static fields, so every method reads and writes one shared session rather
 * than per-instance data.
 */
public class AppTHQpuqu extends MIDlet implements Runnable {

	public static Display   display;
	public static Graphics  graphics;

	public static int       screenWidth;
	public static int       screenHeight;

	/**
	 * When isReady2() is false and at least 2000 ms remain, only finishUpdate() runs. Otherwise
	 * dirY picks the branch: 0 is the main menu, 1 the alternate menu, 2 a bare message.
	 */
	public static final void updateState() {
		if (!isReady2()) {
			if (getRemainingTime() >= 2000) {
				finishUpdate();
				return;
			}
		}
		if (dirY == 0) {
			clock.tick();
			Particle.updateAll(clock.time);
			if (isSpecialAvailable()) {
				setFlag(true);
				// isAutoSave is true only for the getString(51) call and is cleared straight
				// after, so later lookups see it false.
				isAutoSave = true;
				drawMessage(getString(51));
				isAutoSave = false;
			} else {
				handleResult(buf[0] != 19 && buf[0] != 20);
			}
		} else if (dirY == 1) {
			if (isStateFourteen()) {
				if (hasCards()) {
					advanceLevel(1);
					resolveState(true, false, false, false);
				} else {
					showPrompt(null, getString(16), false, true);
				}
			} else {
				String msg = null;
				if (isSpecialAvailable()) {
					isAutoSave = true;
					msg = getString(51);
					isAutoSave = false;
				}
				showMessage(msg, true);
			}
		} else if (dirY == 2) {
			showMessage(null, false);
		}
		// Outside auto-play every update also advances one level. The last argument to
		// resolveState is false only on the alternate-menu branch.
		if (!autoPlay) {
			advanceLevel(1);
			resolveState(false, false, false, dirY != 1);
		}
		finishUpdate();
	}

	public final String getOutput() { return buildOutput(); }

	public final String getOutputText() { return buildOutput(); }

	/**
	 * The text id is 157 plus the queued code, e.g. code 44 gives id 201. Only code 44 gets the
	 * trailing number appended.
	 */
	public static String buildOutput() {
		formatIntText(157 + buf[0]);
		if (buf[0] == 44) appendLabelNumber(textBuffer, 0, 10);
		return textBuffer.toString();
	}

	public static void setMenuMain()
	{
		dirY        = 0;
		// checksum records which screen was showing when this menu was chosen.
		checksum = bitPosition;
	}

	public static void setMenuAlt()
	{
		dirY        = 1;
		checksum = bitPosition;
	}

	public static boolean hasHand() { return hasCards(); }
	public static final boolean isEnabled() { return flagRuns; }

	public static final boolean isPlayerActive() {
		return flagRuns && !((aiMode == 1)) && animStep <= 2;
	}

	public static final boolean isPhaseTwo() { return animStep == 2; }

	public static final void fireEvent(byte ev) {
		handleEvent(ev, -1, -1);
	}

	/**
	 * Events 1 to 7 are dropped while aiMode is 1 or animStep is past 3. Events 0 and 8 and up
	 * still pass.
	 */
	public static final void handleEvent(byte ev, int arg, int arg2) {
		if (!(isEnabled())) return;
		if (ev < 8 && ev > 0 && ((aiMode == 1) || animStep > 3)) return;
		boolean added = false;
		switch (ev) {
			case 0:
				// Each event 0 moves animStep on by one. Steps 1 to 3 queue codes 0, 14 and 24 in
				// turn, and later steps queue at most one of 36, 41 or 44.
				animStep++;
				if (animStep <= 3) {
					switch (animStep) {
						case 1: addToHand((byte) 0); break;
						case 2:
							resetFlagOne();
							addToHand((byte) 14);
							break;
						default: addToHand((byte) 24); break;
					}
				} else if ((aiMode == 2)) {
					addToHand((byte) 36);
					return;
				} else if (isPhaseThree()) {
					addToHand((byte) 41);
					return;
				} else {
					PlayerState player = players[1];
					boolean hasMatch = false;
					for (int i = 0; i < 4; i++) {
						if (PlayerState.countRun((short) player.cells, i) > 0) { hasMatch = true; break; }
					}
					if (hasMatch) {
						addToHand((byte) 44);
						return;
					}
				}
				break;
			case 1:
				if (actionPoints >= 1) {
					if ((1 <= arg && arg <= 4)) {
						added = addToHand((byte) 4);
						if (arg2 == 1) added = addToHand((byte) 8);
					} else if ((arg == 7 || arg == 16)) {
						added = addToHand((byte) 5);
					} else if (arg == 6) {
						added = addToHand((byte) 6);
					} else if (arg == 5) {
						added = addToHand((byte) 7);
					}
				}
				// Code 9 is a fallback, queued only when nothing above was added and code 5 has
				// already been shown.
				if (!added && hasFlag((byte) 5)) {
					addToHand((byte) 9);
				}
				if (animStep == 2) { addToHand((byte) 18); return; }
				break;
			case 2:
				if (arg == 4) { addToHand((byte) 10); return; }
				else if (arg == 5) { addToHand((byte) 11); return; }
				break;
			case 3:
				if ((animStep == 2 && actionPoints > 2 && checksumA == 0)) {
					addToHand((byte) 16);
				}
				if (animStep == 1) {
					// buttonUp counts presses during step 1. The first press queues code 2, the
					// second code 3, and later presses queue nothing here.
					buttonUp++;
					if (buttonUp == 1) {
						addToHand((byte) 2);
						return;
					} else if (buttonUp == 2) {
						addToHand((byte) 3);
						return;
					}
				}
				break;
			case 4:
				if (hasFlag((byte) 20)) { addToHand((byte) 21); return; }
				break;
			case 5:
				if ((checksumA == 0) && animStep == 2) {
					addToHand((byte) 19);
					if (AppTHQpuqu.player.hasPlayed()) {
						addToHand((byte) 20);
						return;
					}
				}
				break;
			case 6:
				buttonLeft = -1;
				return;
			case 7:
				if (animStep > 1) return;
				// The queue is emptied before refilling. Codes already marked in seed are still
				// skipped by addToHand, and code 9 is marked as seen without being queued.
				canContinue = 0;
				if (isPlayerTurn()) addToHand((byte) 13);
				addToHand((byte) 4);
				addToHand((byte) 5);
				addToHand((byte) 6);
				addToHand((byte) 7);
				addToHand((byte) 8);
				addToHand((byte) 10);
				addToHand((byte) 11);
				addToHand((byte) 12);
				updateStateHash((byte) 9);
				return;
			case 8:
				PlayerState ps = AppTHQpuqu.player;
				if (isPlayerActive() && bitCount(ps.mask) > 1) {
					addToHand((byte) 25);
					return;
				}
				break;
			case 9:
				addToHand((byte) 28);
				return;
			case 10:
				PlayerState ps2 = AppTHQpuqu.player;
				if (bitCount(ps2.mask) >= 4) { addToHand((byte) 32); return; }
				break;
			case 11:
				if (hasScore(3)) { addToHand((byte) 35); return; }
				break;
			case 12:
				PlayerState ps3 = AppTHQpuqu.player;
				if (countBits(ps3.bitsOwned) > 0) { addToHand((byte) 39); return; }
				break;
			case 13:
				if (isBonusOne()) { addToHand((byte) 33); return; }
				break;
			case 14:
				if (hasScore(5)) { addToHand((byte) 31); return; }
				break;
			case 15:
				if (isPlayerBit(opponent.bits)) addToHand((byte) 40);
				break;
			case 17:
				addToHand((byte) 12);
				return;
		}
	}

	/**
	 * Appends code to the queue buf, whose length is canContinue. Returns true only when the code
	 * was actually added. It is refused when the game is disabled, when seed already marks the
	 * code as seen, when 10 codes are already queued, or when the code is already queued. buf must
	 * hold at least 10 entries.
	 */
	public static final boolean addToHand(byte code) {
		if (!(isEnabled())) return false;
		if (hasFlag(code) || canContinue >= 10) return false;
		boolean inHand = false;
		for (int i = 0; i < canContinue; i++) {
			if (buf[i] == code) { inHand = true; break; }
		}
		if (!inHand) {
			buf[canContinue] = code;
			canContinue++;
			resetMode();
		}
		return !inHand;
	}

	public static final boolean playFirstCard() {
		if (hasCards()) {
			setPendingKey(79);
			return true;
		}
		return false;
	}

	public static final boolean hasCards() { return canContinue > 0; }
	public static final boolean isFirstCard(byte code) { return hasCards() && buf[0] == code; }

	/**
	 * Marks the head code as seen and records it in buttonLeft. Once 45 codes are marked, flagRuns
	 * turns false and the queue stops accepting codes. Codes whose bit is set in the isValidFirst
	 * mask stay at the head and step to the next code instead of being removed.
	 */
	public static void playTopCard() {
		if (!hasCards()) return;
		updateStateHash(buf[0]);
		buttonLeft = buf[0];
		if (isRoundEnd()) flagRuns = false;
		if (isValidFirst()) buf[0]++;
		else removeHandAt(0);
		if (hasCards()) resetMode();
		refreshScreens();
	}

	public static void clearHand() {
		// Every discarded code is still marked in seed, so addToHand will not queue it again.
		for (int i = 0; i < canContinue; i++) updateStateHash(buf[i]);
		canContinue = 0;
		refreshScreens();
	}

	private static final void updateStateHash(byte code) {
		seed = setBit(seed, code, true);
	}

	private static final void removeHandAt(int idx) {
		if (idx < 0 || canContinue <= 0) return;
		canContinue--;
		// Shifts the later entries down by one so the queue stays contiguous from index 0.
		while (idx < canContinue) { buf[idx] = buf[idx + 1]; idx++; }
	}

	private static final boolean isRoundEnd() { return countBits(seed) == 45; }
	public static final boolean isLastCommand(byte code) { return buttonLeft == code; }
	public static final boolean hasFlag(byte code) { return isBitSet(seed, code); }
	private static final boolean isValidFirst() { return isBitSet(6812730474497L, buf[0]); }
	public static final boolean isMenuScreen() { int cm = bitPosition; return (cm == 60 || cm == 62 || cm == 70 || cm == 78); }
	public final boolean canAdvance2() { return isActiveTurn() && (canContinue > 1 || isFinished()); }

	public static final void resetCells() {
		buttonRight = 0;
		activeCard  = -1;
		cycleCount  = 0;
		endFlag     = 0;
	}

	/**
	 * Field order here must match loadCells exactly. The record is 2 bytes, then 22 bytes per cell
	 * (10 single bytes plus three ints), then cycleCount and endFlag. For three cells loadCells
	 * consumes 2 + 66 + 5 = 73 bytes. Returns the index just past the record.
	 */
	public static final int saveCells(byte[] d, int i) {
		d[i++] = buttonRight;
		d[i++] = activeCard;
		for (int cell = 0; cell < 3; cell++) {
			d[i++] = axisMin[cell];
			d[i++] = axisMax[cell];
			d[i++] = axisStep[cell];
			d[i++] = axisDelta[cell];
			d[i++] = axisBase[cell];
			for (int k = 0; k < 4; k++) d[i++] = axisTable[cell][k];
			d[i++] = axisDir[cell];
			// The nested calls write axisPos, then axisRange[0], then axisRange[1], which is the
			// order loadCells reads them back.
			i = writeInt(d, writeInt(d, writeInt(d, i, axisPos[cell]), axisRange[cell][0]), axisRange[cell][1]);
		}
		i = writeInt(d, i, cycleCount);
		d[i++] = endFlag;
		return i;
	}

	public static final int loadCells(byte[] d, int i) {
		buttonRight = d[i++];
		activeCard  = d[i++];
		for (int cell = 0; cell < 3; cell++) {
			axisMin[cell] = d[i++];
			axisMax[cell] = d[i++];
			axisStep[cell] = d[i++];
			axisDelta[cell] = d[i++];
			axisBase[cell] = d[i++];
			for (int k = 0; k < 4; k++) axisTable[cell][k] = d[i++];
			axisDir[cell] = d[i++];
			// Each int is read as four big-endian bytes. The top byte is left unmasked so that its
			// sign carries into the result.
			axisPos[cell] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
			axisRange[cell][0] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
			axisRange[cell][1] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
		}
		cycleCount = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
		i += 4;
		endFlag = d[i++];
		return i;
	}

	public static boolean isEmpty() { return buttonRight <= 0; }
	public static boolean hasNextMove() { return canMoveForward(); }
	public static void redoLastMove() { incrementCurrent(); }

	/**
	 * The value limit is 126 for size-8 cells and 10 for the others. A move forward is allowed
	 * only below limit - 1 and when the next tile value is 0.
	 */
	public static final boolean canMoveForward() {
		return getCurrentValue() < (getCellSize(activeCard) == 8 ? 126 : 10) - 1 &&
			getTileValue(getCellSize(activeCard), getCurrentValue() + 1, 0) == 0;
	}

	public static boolean isCellDone() {
		return getCurrentValue() == -1 || (!(axisBase[activeCard] != 1) && !isCurrentNumber());
	}

	private static final boolean isCurrentNumber() {
		return getTileValue(11, axisMin[activeCard], 13) == axisDir[activeCard];
	}

	public static final int getCurrentValue() {
		return activeCard < 0 ? -1 : axisPos[activeCard];
	}

	/**
	 * A negative axisMin marks a cell that was not made from a stack source; these return -1. The
	 * column read depends on stage axisBase: 0 reads 1, 1 reads 3, and anything else reads 9. A
	 * result of 125 can also reset animStep to 1.
	 */
	public static final int computeCellValue(byte idx) {
		if (((idx >= 0 && axisMin[idx] < 0))) return -1;
		int wn = 9;
		switch (axisBase[idx]) {
			case 0: wn = 1; break;
			case 1: wn = 3; break;
		}
		int kind = getTileValue(11, axisMin[idx], wn);
		if (kind == 125 && getPileState(17L) == 1) animStep = 1;
		return kind;
	}

	public static final boolean isMoveBlocked() {
		if (((activeCard >= 0 && axisMin[activeCard] < 0))) return true;
		return computeCellValue(activeCard) == getCurrentValue();
	}

	public static final void incrementCurrent() {
		axisPos[activeCard]++;
		resetMode();
	}

	public static final void tryReduceState() {
		if (axisBase[activeCard] > 0 &&
			targetOf(activeCard) == cardAt(activeCard, axisBase[activeCard] - 1)) {
			axisBase[activeCard]--;
		}
	}

	/**
	 * axisBase is the cell's stage. At stage 2 or more the cell only ends, and only if it has no
	 * stack source. On a stage change a stack-sourced cell's position is recomputed for the new
	 * stage.
	 */
	private static final void advanceCell(boolean up) {
		if (axisBase[activeCard] >= 2) {
			if (((activeCard >= 0 && axisMin[activeCard] < 0))) {
				playCard(activeCard);
				removeCard(activeCard);
			}
			return;
		}
		byte oldType = axisBase[activeCard];
		if (axisBase[activeCard] == 1) {
			if (oldType == 1 && up) axisDir[activeCard]++;
			if (!activeIsMovable()) {
				axisBase[activeCard]++;
			} else {
				placeCard(activeSource(), player.rank, false);
			}
		} else {
			axisBase[activeCard]++;
			byte src = activeSource();
			if (src != -1) placeCard(src, player.rank, false);
		}
		if (oldType != axisBase[activeCard]) {
			if (!((activeCard >= 0 && axisMin[activeCard] < 0))) {
				axisPos[activeCard] = computeCellValue(activeCard);
			}
		}
	}

	public static void moveToBestCell() {
		byte best = findCellIndex(player.slot);
		if (best != -1) setCurrentIndex(best);
	}

	public static final int getCellScore(byte idx) {
		if (idx == -1) return -1;
		if (((idx >= 0 && axisMin[idx] < 0))) return sourceOf(idx);
		if (!isMovable(idx)) return -1;
		return getTileValue(11, axisMin[idx], 4 + sourceOf(idx));
	}

	/**
	 * Size 9 applies only when the source index is at least 18 and the stage is at least 2. Every
	 * other cell, including activeCard -1, is size 8.
	 */
	public static final int getCellSize(int idx) {
		return (idx >= 0 && axisMin[idx] >= 18) && axisBase[idx] >= 2 ? 9 : 8;
	}

	public static final String getCellText() {
		int states = getCurrentValue();
		int sz = getCellSize(activeCard);
		// Size-9 texts sit 126 ids after the size-8 ones. For example, value 5 gives id 480 at
		// size 8 and 606 at size 9.
		formatStringText(getString(475 + states + (sz == 9 ? 126 : 0)));
		if (getTileValue(sz, states, 4) != 0) replacePlaceholder(textBuffer, 0, player.label);
		return textBuffer.toString();
	}

	public static final String getStatusText(boolean done) {
		int sz = getCellSize(activeCard);
		switch (getTileValue(12, getTileValue(sz, getCurrentValue(), done ? 1 : 3), 0)) {
			case 0: return player.label;
			case 1: case 2:
				int ds = getTileValue(sz, getCurrentValue(), done ? 1 : 3);
				return getString(241 + ds);
			default: return null;
		}
	}

	public static final void renderPanel(boolean done) {
		drawPanelFrame((byte) 2, getRemainingTime() <= 300, -1);
		int sx = 3, sy = 1;
		pushTranslate(sx, sy, screenWidth - 6, screenHeight - 4, sx, sy);
		int sz = getCellSize(activeCard);
		int sv = getTileValue(12, getTileValue(sz, getCurrentValue(), done ? 1 : 3), 0);
		drawFooterBar(sv != 2, done);
		popTranslate();
		int fi = getIconIndex(getTileValue(sz, getCurrentValue(), done ? 1 : 3));
		drawFrame(graphics, fi, 3, 3);
	}

	/**
	 * At most 3 cells exist. When full, the last cell is removed first and the new one takes its
	 * slot. A negative src builds a random cell, and that cell also sets dealing.
	 */
	public static final void addCell(byte src) {
		if (buttonRight >= 3) removeCard(buttonRight - 1);
		boolean fromStack = src >= 0;
		// activeCard must point at the new slot before the range lookup below, which reads
		// axisMin[activeCard].
		setCurrentIndex(buttonRight);
		axisMin[buttonRight] = src;
		axisMax[buttonRight] = player.slot;
		axisBase[buttonRight] = 0;
		if (fromStack) {
			axisStep[buttonRight]  = (byte) getTileValue(11, src, 2);
			axisDelta[buttonRight] = (byte) getTileValue(11, src, 8);
			movePlayerAlongPath(axisStep[buttonRight]);
		} else {
			axisStep[buttonRight]  = randomCellType2();
			axisDelta[buttonRight] = axisStep[buttonRight];
			dealing = true;
		}
		for (int c = 0; c < 4; c++) {
			if (fromStack) axisTable[buttonRight][c] = (byte) getTileValue(11, src, 4 + c);
			else if (c == 0) axisTable[buttonRight][c] = randomCellValue();
			else axisTable[buttonRight][c] = -1;
		}
		axisDir[buttonRight] = 0;
		axisPos[buttonRight] = computeCellValue(buttonRight);
		int lo = 0, hi = 0;
		if (fromStack) {
			lo = getTileValue(11, axisMin[activeCard], 10);
			hi = getTileValue(11, axisMin[activeCard], 11);
		} else {
			lo = 20 + randomInt(10 * player.rank);
			hi = 20 + randomInt(15 * player.rank);
		}
		axisRange[buttonRight][0] = lo;
		axisRange[buttonRight][1] = hi;
		// These lookups run before buttonRight grows, so the new cell cannot match itself.
		byte target1 = findCellIndex(axisStep[buttonRight]);
		byte target2 = findCellIndex(axisDelta[buttonRight]);
		buttonRight++;
		if (fromStack && buttonRight > 1) {
			if (target1 >= 0) { removeCard(target1); setCurrentIndex(target1); }
			if (target2 >= 0 && target2 != target1) {
				removeCard(target2);
				if (target2 < activeCard) setCurrentIndex(target2);
			}
		}
		fireEvent((byte) 13);
	}

	public static final void setCurrentIndex(byte idx) { activeCard = idx; }

	/**
	 * Retries until r is in player.mask (a check skipped only when cheatMode and debugOverride are
	 * both on) and r is not already used or linked. At least one value must qualify or this loop
	 * never returns.
	 */
	public static final byte randomCellType2() {
		while (true) {
			byte r = (byte) randomInt(13);
			if (!(cheatMode && debugOverride) && !(r >= 0 && isBitSet((long) player.mask, (long) r))) continue;
			if (containsCell(r) || isLinkedTo(r) || isLinkedFrom(r)) continue;
			return r;
		}
	}

	public static final byte randomCellValue() {
		int cv;
		while (true) {
			cv = 4 + randomInt(12);
			// Accepted only if bit cv - 4 of player.cellMask is set. For example, cv 7 needs bit
			// 3.
			if (isBitSet((long) player.cellMask, (long) (cv - 4))) return (byte) cv;
		}
	}

	public static final byte findCellIndex(byte src) {
		for (byte i = 0; i < buttonRight; i++) if (targetOf(i) == src) return i;
		return -1;
	}

	public static final boolean hasSelection() { return firstFreeCard() != -1; }
	public static final boolean containsCell(byte src) { return findCellIndex(src) != -1; }
	public static final boolean isAvailable(byte idx) { return isFaceDownAt(false, idx); }
	public static final boolean isForbidden(byte idx) { return isFaceDownAt(true, idx); }

	public static boolean        cheatMode;
	public static int            viewMode;
	public static int            viewOffset;
	public static final Entity[] entities = new Entity[15];
	private static int[]         slotLimits = {3, 3, 3};
	private static int[]         slotChoices = {-1, -1, -1};
	public static final int[]    levelTable = new int[91];
	public static int            cursorColumn;
	public static int            cursorRow;
	public static boolean        optionEnabled;
	public static int            inputValue;
	public static byte[][]       levelData;
	public static int            scrollOffset;
	public static int            wrapWidth;
	public static int            depthValue;
	public static int            levelCounter;
	public static Image[]        images;
	public static int            bitPosition;
	private static int           savedIndex;
	private static int           savedOffset;
	private static int           savedLength;
	public static StringBuffer   textBuffer;
	public static int            frameCounter;
	public static int            selectionValue;
	public static int            actionPoints;
	public static byte           checksumA;
	public static PlayerState[]  players;
	public static byte           aiMode;
	public static boolean        stateFlag;
	public static int[]          timerValues;
	public static Clock          clock;
	public static boolean        specialFlag;
	public static long           gameSeed;
	public static long           seed;
	public static byte[]         buf;
	public static byte           canContinue;
	public static boolean        flagRuns;
	public static byte           dirY;
	public static int            checksum;
	public static byte           buttonUp;
	public static byte           animStep;
	public static byte           buttonLeft;
	public static byte           buttonRight;
	public static byte           activeCard;
	public static byte[]         axisMin;
	public static byte[]         axisMax;
	public static byte[]         axisStep;
	public static byte[]         axisDelta;
	public static byte[]         axisBase;
	public static byte[][]       axisTable;
	public static byte[]         axisDir;
	public static int[]          axisPos;
	public static int[][]        axisRange;
	public static int            cycleCount;
	public static byte           endFlag;
	public static boolean        dealing;
	public static PlayerState    player;
	public static PlayerState    opponent;
	public static long           dirtyMask;
	public static boolean        phaseFlag;
	public static byte[]         iconData;
	private static boolean       movableFlag;
	public static boolean        debugOverride;
	private static Image[]       cachedImages;
	private static int           layoutX;
	private static int           layoutY;
	private static int           layoutWidth;
	private static int           layoutHeight;
	public static boolean        turnFlag;
	public static boolean        autoPlay;
	public static boolean        menuFlag;
	public static boolean        advanceFlag;
	public static String         statusText;
	public static boolean        emptyFlag;
	public static boolean        isAutoSave;
	public static boolean        moveFlag;
	public static boolean        doneFlag;
	public static boolean        blockedFlag;
}
