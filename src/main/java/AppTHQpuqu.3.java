import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

	public static int frameRate = 60;
	public static AppTHQpuqu instance;
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int selectedIndex;
	public static final Object[] slotObjects = new Object[15];
	public static final SoundChannel[] currentSlots = new SoundChannel[1];
	private static int[] currentLevels = new int[]{3, 3, 3};
	public static int[] counters;
	public static final byte[] resourceData;
	public static DataInputStream dataStream;
	public static int frameIndex;
	public static int animIndex;
	public static int frameOffset;
	public static int minIndex;
	public static int mode2;
	private static boolean imagesReady;
	private static boolean menuOpen;
	private static boolean audioReady;
	private static boolean inMenu;
	private static long lastTime;
	private static boolean inGame;
	private static boolean dirty2;
	public static byte[][] frameHeaders;
	public static byte[][] frameInfo;
	public static byte[][] tileData;
	public static byte[][] tileData2;
	public static Image[] images;
	public static byte[] frameUsed;
	public static int frameCount;
	public static boolean dirty3;
	private static byte[] buffer;
	public static int cameraX;
	public static int cameraY;
	public static boolean flipEnabled;
	public static byte[][] glyphData;
	public static short[][] animFrames;
	public static byte[][] glyphAlpha;
	public static short[][] alphaIndex;
	public static byte[][] fontData;
	public static byte[][] advanceOffsets;
	public static short[][] charRanges;
	public static int[] elementSizes;
	public static int timer2;
	public static boolean fullScreen;
	private static int sleepTicks;
	public static final long[] imageSizes;
	public static int rowCount;
	public static int dragAmount;
	public static int exitX;
	public static int activeFlags;

	public static final boolean refresh(int index) {
		// The empty range leaves only the bitmask to choose frames.
		return updateState(index, -1, -1, true, false);
	}

	public static final int getActiveMask() {
		return frameIndex;
	}

	public static final void markDirty() {
		// Makes the next updateState recompute needs even if its arguments are unchanged.
		dirty2 = true;
	}

	public static final int loadResource(String fileName) {
		int count = 0;
		try {
			DataInputStream disI = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
			// One read: returns 0 if opening or reading throws, -1 for an empty resource, and
			// possibly fewer bytes than the file holds.
			count = disI.read(resourceData);
			disI.close();
		} catch (Exception e) {
		}
		return count;
	}

	public static final int readBytes(DataInputStream input, byte[] buffer, int offset, int length) throws Exception {
		// readFully throws EOFException rather than returning a short count.
		input.readFully(buffer, offset, length);
		return length;
	}

	// Drives the staged loading of images, audio and strings; returns true once everything is ready.
	private static final boolean updateState(int index, int minIdx, int mode, boolean forced, boolean forced2) {
		if (hasActiveSlot()) {
			counters[0] = 1;
			counters[1] = 0;
			return false;
		}
		long now = Clock.now();
		if (!inGame) {
			lastTime = now;
			int mask = 0;
			int i4;
			// Each pending flag in the low 24 bits counts as one unit of work; exitX keeps them
			// for the command steps.
			i4 = activeFlags & 16777215;
			if (i4 != 0) {
				exitX |= i4;
				mask += bitCount(i4);
			}
			int i5;
			i5 = getLayerMask();
			if (i5 != 0) {
				exitX |= i5;
				mask += bitCount(i5);
			}
			inMenu = mask == 0;
			if (!inMenu) {
				counters[0] = mask;
				counters[1] = 0;
			}
			inGame = true;
			return false;
		} else if (dirty2 || index != frameIndex || minIdx != minIndex || mode != mode2) {
			dirty2 = false;
			frameIndex = index;
			minIndex = minIdx;
			mode2 = mode;
			if (inMenu) {
				counters[0] = 0;
				counters[1] = 0;
			}
			int i3;
			i3 = 0;
			for (int i = 0; i < frameCount; ++i) {
				frameUsed[i] = 0;
			}
			for (int i = 0; i < 98; ++i) {
				if (isFrameVisible(i)) {
					int i2 = cellCount(i);
					for (int j = 0; j < i2; ++j) {
						int i5 = getCellIndex(i, j);
						frameUsed[i5] = 1;
					}
				}
			}
			// Images for cells no visible frame uses are released here; only missing needed ones
			// count as work.
			for (int i = 0; i < frameCount; ++i) {
				if (frameUsed[i] == 0) {
					images[i] = null;
					continue;
				}
				if (images[i] == null) {
					i3++;
				}
			}
			animIndex = 0;
			dirty3 = true;
			menuOpen = i3 == 0;
			int i4 = 0;
			for (int i = 0; i < 15; ++i) {
				boolean flag = isEnabled(i);
				if (flag) {
					i4++;
				}
				if (!flag) {
					slotObjects[i] = null;
					for (int k = 0; k < 1; ++k) {
						// Disabled slots release any channel still playing their track.
						if (currentSlots[k] != null && currentSlots[k].track != null && currentSlots[k].track.id == i) {
							currentSlots[k].onRelease();
							currentSlots[k].track = null;
						}
					}
				}
			}
			audioReady = i4 == 0;
			int pending = countStrings();
			imagesReady = pending == 0;
			// counters[0] is the total work and counters[1] the finished part, raised once per
			// decoded image and enabled audio slot.
			counters[0] += i3 + i4 + pending;
			if (forced2) {
				System.gc();
			}
			return false;
		} else {
			// Reports completion only after at least one second since loading began, then resets
			// so the next call starts over.
			if (imagesReady && menuOpen && audioReady && inMenu) {
				if (now - lastTime < 1000) {
					return false;
				}
				inGame = false;
				return true;
			}
			int rate = AppTHQpuqu.frameRate;
			// Without forced only one step runs per call; with it, steps run until frameRate
			// milliseconds have passed.
			while (loadStep()) {
				if (!forced) {
					return false;
				}
				if (Clock.now() - now >= rate) {
					return false;
				}
			}
			return false;
		}
	}

	// Performs one loading step; returns false when nothing is left to load.
	private static boolean loadStep() {
		try {
			boolean result = false;
			boolean flag = false;
			if (!menuOpen) {
				// Entries sharing a frame id share one pixel block in "/images": two unsigned
				// shorts for width and height, then width*height bytes. At most one image is
				// decoded per call, so loading is spread over several calls.
				while (animIndex < frameCount && !flag) {
					if (dataStream == null) {
						dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
						// Skips the file header. The stream stays open across calls until the last
						// entry is passed.
						dataStream.skipBytes(5);
					}
					int i = getFrameId(animIndex);
					// When the id changes, a block nobody read (dirty3 still true) must be
					// skipped, or the next width and height would be read from pixel bytes.
					if (animIndex == 0 || i == getFrameId(animIndex - 1)) ;
					else {
						flipEnabled = false;
						int i3;
						if (dirty3) {
							cameraX = dataStream.readUnsignedShort();
							cameraY = dataStream.readUnsignedShort();
							i3 = cameraX * cameraY;
							dataStream.skipBytes(i3);
						}
						dirty3 = true;
					}
					boolean flag2 = isPreviousLoaded(i, animIndex);
					if (frameUsed[animIndex] == 1 && images[animIndex] == null) {
						// decodeImage reads the block unless an earlier entry with this id was
						// decoded in this pass; then the pixels still in buffer are reused.
						dirty3 = false;
						images[animIndex] = createImage(flag2);
						flag = true;
					}
					++animIndex;
				}
				if (animIndex == frameCount) {
					dataStream.close();
					dataStream = null;
					result = true;
				}
				menuOpen = result;
				return true;
			}
			if (!audioReady) {
				if (dataStream == null) {
					dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
					frameOffset = 0;
					animIndex = 0;
				}
				if (animIndex < 15) {
					boolean flag2 = isEnabled(animIndex);
					boolean flag3 = (slotObjects[animIndex] == null) && flag2;
					boolean flag4 = hasLaterMatch(animIndex);
					if (flag3 || flag4) {
						Object obj;
						obj = slotObjects[animIndex];
						if (!flag3 && (!flag4 || obj != null)) {
							obj = slotObjects[animIndex];
						} else {
							obj = getDefault(animIndex);
						}
						if (flag3) {
							setSlotObject(animIndex, obj);
						}
						if (flag4) {
							for (int k = animIndex + 1; k < 15; ++k) {
								// The default object is shared with every later slot this one
								// stands in for.
								if (isPendingFor(animIndex, k)) {
									setSlotObject(k, obj);
								}
							}
						}
					}
					if (flag2) {
						counters[1]++;
					}
					animIndex++;
				}
				if (animIndex == 15) {
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
					result = true;
				}
				audioReady = result;
				return true;
			}
			if (!imagesReady) {
				openStringStream();
				imagesReady = advanceStrings();
				return true;
			} else if (!inMenu) {
				AppTHQpuqu cnv = instance;
				// Runs one pending command per step, lowest bit first.
				for (int bit = 0; bit < 32; bit++) {
					int flagBit = 1 << bit;
					if (consumeFlag(flagBit)) {
						cnv.handleCommand(flagBit);
						break;
					}
				}
				inMenu = exitX == 0;
				return true;
			}
			return false;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public static final void drawFrame(Graphics g, int frameIndex, int x, int y) {
		drawFrameAt(g, frameIndex, x, y, 0);
	}

	public static final void drawFrameAt(Graphics g, int frameIndex, int x, int y, int code) {
		drawFrameData(g, frameIndex, frameHeaders[frameIndex], x, y, code);
	}

	public static final int getFrameWidth(int i) {
		return frameHeaders[i][6] & 255;
	}

	public static final int getFrameHeight(int i) {
		return frameHeaders[i][7] & 255;
	}

	public static final Image getFrameImage(int index, int i2) {
		int cellIndex = getCellIndex(index, i2);
		return images[cellIndex];
	}

	// Rotates (low two bits) and then flips vertically (8) and horizontally (4) a pixel buffer.
	public static byte[] transformPixels(byte[] data, int srcW, int srcH, int dstW, int dstH, int mode) {
		if (mode == 0) {
			return data;
		}

		// For rotations 1 and 3 the caller passes dstW = srcH and dstH = srcW. Mode 1 turns a
		// quarter counterclockwise, mode 3 clockwise.
		byte[] result = new byte[srcW * srcH];

		if ((mode & 3) == 1) {
			for (int y = 0; y < srcH; y++) {
				for (int x = 0; x < srcW; x++) {
					result[(dstH - x - 1) * dstW + y] = data[y * srcW + x];
				}
			}
		} else if ((mode & 3) == 2) {
			for (int y = 0; y < srcH; y++) {
				for (int x = 0; x < srcW; x++) {
					result[(srcH - y - 1) * srcW + (srcW - x - 1)] = data[y * srcW + x];
				}
			}
		} else if ((mode & 3) == 3) {
			for (int y = 0; y < srcH; y++) {
				for (int x = 0; x < srcW; x++) {
					result[x * dstW + (dstW - y - 1)] = data[y * srcW + x];
				}
			}
		} else {
			System.arraycopy(data, 0, result, 0, srcW * srcH);
		}

		if ((mode & 8) != 0) {
			// With an odd height the middle row stays in place; the same holds for the middle
			// column below.
			int halfHeight = dstH >> 1;
			for (int x = 0; x < dstW; x++) {
				for (int y = 0; y < halfHeight; y++) {
					int topIdx = y * dstW + x;
					int botIdx = (dstH - y - 1) * dstW + x;
					byte temp = result[topIdx];
					result[topIdx] = result[botIdx];
					result[botIdx] = temp;
				}
			}
		}

		if ((mode & 4) != 0) {
			int halfWidth = dstW >> 1;
			for (int y = 0; y < dstH; y++) {
				for (int x = 0; x < halfWidth; x++) {
					int leftIdx = y * dstW + x;
					int rightIdx = y * dstW + (dstW - x - 1);
					byte temp = result[leftIdx];
					result[leftIdx] = result[rightIdx];
					result[rightIdx] = temp;
				}
			}
		}

		return result;
	}

	public static final boolean isFrameVisible(int frameIdx) {
		boolean visible = frameHeaders[frameIdx] != null;
		if (!visible) {
			return false;
		}
		int val = getTileValue(6, frameIdx, 0);
		// A frame is visible if its mask overlaps the active mask or its index lies in [minIndex,
		// mode2]. refresh passes -1, -1, which makes the range empty.
		return (val & frameIndex) != 0 || minIndex <= frameIdx && frameIdx <= mode2;
	}

	public static final boolean isPreviousLoaded(int frameId, int arrayIdx) {
		if (flipEnabled && arrayIdx > 0) {
			if (frameId == getFrameId(arrayIdx - 1)) {
				if (images[arrayIdx - 1] != null) {
					return true;
				}
				return isPreviousLoaded(frameId, arrayIdx - 1);
			}
		}
		return false;
	}

	public static final int getFrameId(int index) {
		return (frameInfo[index][3] & 255) << 8 | (frameInfo[index][4] & 255);
	}

	public static final int cellCount(int i) {
		int i2 = 9;
		int offset = i2 + ((frameHeaders[i][8] & 255) << 2);
		return ((frameHeaders[i][offset] & 255) << 8) | (frameHeaders[i][offset + 1] & 255);
	}

	public static final int getCellIndex(int frame_index, int cell_index) {
		// The cell list follows the 4-byte sub entries: a 2-byte count, then 2-byte image indices.
		// cell_index wraps modulo the count; a zero count throws.
		int offset = 9 + ((frameHeaders[frame_index][8] & 255) << 2);
		int mod = cell_index % (((frameHeaders[frame_index][offset] & 255) << 8) | (frameHeaders[frame_index][offset + 1] & 255));
		int res = offset + 2 + (mod << 1);
		return ((frameHeaders[frame_index][res] & 255) << 8) | (frameHeaders[frame_index][res + 1] & 255);
	}

	public static final Image createImage(boolean loaded) throws Exception {
		Image img = decodeImage(loaded);
		counters[1]++;
		return img;
	}

	private static final Image decodeImage(boolean loaded) throws Exception {
		int w = ((frameInfo[animIndex][0] & 255) << 8) | (frameInfo[animIndex][1] & 255);
		int h = frameInfo[animIndex][2] & 255;
		if (!loaded) {
			cameraX = dataStream.readUnsignedShort();
			cameraY = dataStream.readUnsignedShort();
			flipEnabled = true;
			// buffer is resourceData itself, so decoding overwrites bytes loaded by loadResource;
			// font tables must be read from it before image loading starts.
			buffer = resourceData;
			readBytes(dataStream, buffer, 0, cameraX * cameraY);
		}
		byte[] palette = tileData[w];
		byte[] alpha = tileData2[w];
		Image img = buildImage(buffer, cameraX, cameraY, palette, alpha, h);
		return img;
	}

	private static final void drawFrameData(Graphics g, int i, byte[] data, int x, int y, int subIndex) {
		int offX = x + data[4];
		int offY = y + data[5];
		int i01 = data[6] & 255;
		int i02 = data[7] & 255;
		byte mode = data[2];
		int numSubs = data[8] & 255;
		// A set high bit scales the tick length by ten, e.g. 0x85 gives 50. It must be nonzero
		// when numSubs > 0, or the division below throws.
		int ticksLen = (data[3] & 128) != 0 ? (data[3] & 127) * 10 : data[3] & 127;
		int subId = subIndex;
		byte subRotation = 0;

		if (numSubs > 0) {
			// Sub entries are 4 bytes from offset 9: id, rotation, dx, dy. Example: ticksLen 50,
			// four entries, subIndex 130 picks entry 130/50%4 = 2 at offset 17.
			int offset = 9 + (subIndex / ticksLen % numSubs << 2);
			subRotation = data[1 + offset];
			offX += data[2 + offset];
			offY += data[3 + offset];
			subId = data[offset] & 255;
		}

		// A short header with a size larger than the image means the frame is drawn scaled
		boolean inputCondition = true;
		Image img = null;
		// Only frames whose cell list holds at most one index can be drawn scaled, and only if the
		// declared size is nonzero and the image fits it in neither orientation.
		if (data.length <= 9 + (numSubs << 2) + 2 + 3) {
			img = getFrameImage(i, 0);
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			if (i01 == 0 || i02 == 0 || imgWidth <= i01 && imgHeight <= i02 || imgHeight <= i01 && imgWidth <= i02) {
				inputCondition = false;
			}
		} else {
			inputCondition = false;
		}

		// Anchor bits follow Graphics (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER) and are turned
		// into a top-left corner using the declared size.
		if (inputCondition) {
			if ((mode & 8) > 0) {
				offX -= i01;
			} else if ((mode & 1) > 0) {
				offX -= i01 >> 1;
			}
			if ((mode & 32) > 0) {
				offY -= i02;
			} else if ((mode & 2) > 0) {
				offY -= i02 >> 1;
			}
			drawTransformedImage(g, offX, offY, i01, i02, img, subId, subRotation);
			return;
		}

		Image img2 = getFrameImage(i, subId);
		// The low two bits give 0, 90, 180 or 270 degrees; flip bits 4 and 8 become 8192 and
		// 16384. Example: subRotation 5 gives 90 | 8192 = 8282.
		int entry = (subRotation & 3) * 90 | (subRotation & 12) << 11;
		if (entry == 0) {
			g.drawImage(img2, offX, offY, mode);
			return;
		}
		drawImageRegion(g, img2, offX, offY, mode, entry);
	}

	public static final Font getDefaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int index, String str, int x, int y, int mode) {
		return drawText(index, graphics, str, x, y, mode);
	}

	public static final int drawText(int index, Graphics g, Object obj, int offset, int len, int x, int y,
	                                 int anchor) {
		byte b = fontData[index][0];
		if (b == 1) {
			int res = drawTextRun(index, g, obj, offset, len, x, y, anchor);
			return res;
		}
		return 0;
	}

	public static final int drawText(int index, Graphics g, String str, int x, int y, int anchor) {
		return drawText(index, g, str, 0, str.length(), x, y, anchor);
	}

	public static final int getCharAdvance(int i, char c) {
		byte b = fontData[i][0];
		if (b == 1) {
			return getKernedAdvance(i, c);
		}
		return 0;
	}

	public static final int getCharWidth(int i, char c) {
		byte b = fontData[i][0];
		if (b == 1) {
			return getGlyphSpacing(i, c);
		}
		return 0;
	}

	public static final int measureText(int index, Object obj) {
		if (obj instanceof String) {
			return measureText(index, obj, 0, ((String) obj).length());
		}
		// Anything other than a String must be a char[], or the cast throws.
		return measureText(index, obj, 0, ((char[]) obj).length);
	}

	public static final int measureText(int index, Object obj, int offset, int len) {
		byte b = fontData[index][0];
		if (b == 1) {
			return measureText2(index, obj, offset, len);
		}
		return 0;
	}

	public static final int getTextWidth(int i) {
		byte b = fontData[i][0];
		if (b == 1) {
			return getRowCenter(i);
		}
		return 0;
	}

	public static final int getLineHeight(int i) {
		byte b = fontData[i][0];
		if (b == 1) {
			return getFontHeight(i);
		}
		return 0;
	}

	public static final boolean hasMissingGlyph(String str, int id) {
		boolean res;
		res = false;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			// Markup characters are never checked.
			if (c == '{' || c == '}' || c == '|' || c == '_') {
				continue;
			}
			int val = getGlyphIndex(id, c);
			// -2 is stored in the glyph data for a missing glyph; -1 means the char lies in no
			// range.
			if (val == -2) {
				res = true;
				return res;
			}
		}
		return res;
	}

	public static final int getFontType(int index) {
		return fontData[index][0];
	}

	// Reads a table of character ranges: 8 (start, end, offset) triples, then count, first and last char.
	public static final int loadFontTable(int fontId, byte[][] data, short[][] tables, int offset) {
		int MASK_0 = 3;
		int MASK_1 = 8;
		int i = readShort2(resourceData, offset);
		offset = offset + 2;
		// A size of zero or less leaves this font's entry unchanged and consumes only the 2 size
		// bytes.
		if (i > 0) {
			// 27 shorts: up to 8 (start, end, offset) triples, then count, first start and last
			// end. count must be 1 to 8 or the indexing throws.
			short[] table = new short[MASK_0 * MASK_1 + 3];
			tables[fontId] = table;
			int off2 = 0;
			data[fontId] = new byte[i];
			int count = resourceData[offset++];
			for (int j = 0; j < count; ++j) {
				int start = readShort2(resourceData, offset);
				offset = offset + 2;
				int end = readShort2(resourceData, offset);
				offset = offset + 2;
				int len = end - start + 1;
				System.arraycopy(resourceData, offset, data[fontId], off2, len);
				offset = offset + len;
				table[j * MASK_0 + 0] = (short) start;
				table[j * MASK_0 + 1] = (short) end;
				table[j * MASK_0 + 2] = (short) off2;
				off2 += len;
			}
			table[MASK_0 * MASK_1] = (short) count;
			table[MASK_0 * MASK_1 + 1] = table[0];
			table[MASK_0 * MASK_1 + 2] = table[MASK_0 * (count - 1) + 1];
		}
		return offset;
	}

	private static final int drawTextRun(int fontId, Graphics g, Object text, int start, int count, int x, int y,
	                                     int anchor) {
		if (count == 0) {
			return 0;
		}
		byte[] font = fontData[fontId];
		boolean isStr = text instanceof String;
		int curX = x;
		int curY = y + font[3];

		byte colorIndex = font[7];
		byte shadowIndex = font[9];
		boolean enableShadow = font[8] != 0;
		int fontHeight = getFontHeight(fontId);
		int imgWidth = getFrameWidth(colorIndex);
		byte shadowOffset = font[6];

		if ((anchor & 8) > 0) {
			curX -= measureText2(fontId, text, start, count);
		} else if ((anchor & 1) > 0) {
			curX -= measureText2(fontId, text, start, count) >> 1;
		}

		if ((anchor & 32) > 0) {
			curY -= fontHeight;
		} else if ((anchor & 2) > 0) {
			curY -= fontHeight >> 1;
		} else if ((anchor & 64) > 0) {
			// Baseline anchor: font[4] is the distance from the top to the baseline.
			curY -= fontHeight - font[4];
		}

		int firstAdvance = curX;
		int rawAdv = 0;

		for (int i = start; i < start + count; ++i) {
			int drawX = curX + rawAdv;
			char c = isStr ? ((String) text).charAt(i) : ((char[]) text)[i];
			int glyphIdx = getGlyphIndex(fontId, c);
			rawAdv = getGlyphSpacing(fontId, c);

			if (glyphIdx == -2) {
				// missing glyph: draw a red box
				g.setColor(16711680);
				fillRect(g, drawX, curY, imgWidth, fontHeight);
			} else if (glyphIdx != -1) {
				drawFrameAt(g, colorIndex, drawX, curY, glyphIdx);
				int shadowIdx;
				if (enableShadow && (shadowIdx = getGlyphWidth(fontId, c)) != -1) {
					drawFrameAt(g, shadowIndex, drawX, curY + shadowOffset, shadowIdx);
				}
			}
			// The next glyph starts at this advance plus the current char's spacing. Inside the
			// font's range the two add up to font[1] (or the kerning offset). Example: font[1] 8,
			// frame width 6 gives advance 6, spacing 2, step 8.
			curX = drawX + getKernedAdvance(fontId, c);

			// A trailing undrawn char still adds its spacing, so the returned width covers it.
			if (glyphIdx == -1 && i == start + count - 1) {
				curX += rawAdv;
			}
		}
		if (count == 0) {
			return 0;
		}
		int totalAdv = curX - firstAdvance;
		return totalAdv;
	}

	public static final int findRange(short[] table, char c) {
		int MASK_0 = 3;

		for (int i = 0; i < table[MASK_0 * 8]; i += 1) {
			int MASK_1 = i * MASK_0;
			if (c >= table[MASK_1 + 0] && c <= table[MASK_1 + 1]) {
				return i;
			}
		}
		return -1;
	}

	private static final int getGlyphIndex(int fontId, char c) {
		byte fontIdx = fontData[fontId][11];
		short[] animRanges = animFrames[fontIdx];
		int range = findRange(animRanges, c);
		if (range >= 0) {
			int MASK_1 = 3;
			return glyphData[fontIdx][animRanges[range * MASK_1 + 2] + (c - animRanges[range * MASK_1 + 0])];
		}
		return -1;
	}

	private static final int getGlyphWidth(int fontId, char c) {
		byte fontIdx = fontData[fontId][11];
		short[] widthRanges = alphaIndex[fontIdx];
		int MASK_1 = 3;
		int range = findRange(widthRanges, c);
		if (range >= 0) {
			return glyphAlpha[fontIdx][widthRanges[range * MASK_1 + 2] + (c - widthRanges[range * MASK_1 + 0])];
		}
		return -1;
	}

	private static final int getKernedAdvance(int fontId, char c) {
		int str4 = 10;
		int MASK_0 = 3;
		int str5 = 11;
		int str6 = 7;
		byte[] font = fontData[fontId];
		short[] animRanges = animFrames[font[str5]];
		short[] kernRanges = charRanges[fontId];
		int range;
		// Chars outside the font's first-to-last range get no advance.
		if (c >= animRanges[MASK_0 * 8 + 1] && c <= animRanges[MASK_0 * 8 + 2]) {
			if (font[str4] != 0 && (range = findRange(kernRanges, c)) >= 0) {
				int MASK_1 = 3;
				int MASK_2 = 2;
				return advanceOffsets[fontId][kernRanges[range * MASK_1 + MASK_2] +
						(c - kernRanges[range * MASK_1 + 0])] - font[1] +
						getFrameWidth(font[str6]);
			}
			return getFrameWidth(font[str6]);
		}
		return 0;
	}

	private static final int getGlyphSpacing(int fontId, char c) {
		int str2 = 8;
		int str6 = 7;
		int str8 = 2;
		byte[] font = fontData[fontId];
		short[] animFrames = AppTHQpuqu.animFrames[font[11]];
		int MASK_0 = 3;

		if (c >= animFrames[MASK_0 * str2 + 1] && c <= animFrames[MASK_0 * str2 + str8]) {
			return font[1] - getFrameWidth(font[str6]);
		}
		int commA = font[str8];
		// Outside the range a negative font[2] falls back to the frame width.
		return commA < 0 ? getFrameWidth(font[str6]) : font[str8];
	}

}
