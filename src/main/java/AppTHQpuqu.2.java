import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {

	public static int frameRate = 60;
	public static Display display;
	public static AppTHQpuqu instance;
	public static final Object lock = new Object();
	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static int[] arr = new int[72];
	public static final int[] eventQueue = new int[16];
	public static int eventCount;
	public static int level2;
	public static final Object[] slotObjects = new Object[15];
	public static final MenuItem[] menuItems = new MenuItem[15];
	/**
	 * Every loop over slots runs once, matching this length of 1.
	 */
	public static final SoundChannel[] currentSlots = new SoundChannel[1];
	private static boolean flags3[] = {
		true, true, true};
	private static boolean loaded;
	public static boolean paused;
	private static int currentLevels[] = {
		3, 3, 3};
	private static int previousLevels[] = {
		3, 3, 3};
	public static boolean dirty[] = new boolean[3];
	private static int sentinels[] = {
		-1, -1, -1};
	private static int modeOne = 1;
	private static int modeTwo = 2;
	private static int modeThree = 3;
	public static final String strings[] = new String[616];
	public static final int stringOffsets[] = new int[616];
	private static String statusText;
	// sine of 0..90 degrees in 16.16 fixed point
	public static final int levelTable[] = new int[91];
	public static int[] counters;
	public static DataInputStream dataStream;
	public static int frameIndex;
	public static int animIndex;
	public static int frameOffset;
	public static int counter;
	public static byte[][] tileData;
	public static byte[] frameUsed;
	public static int frameCount;
	public static boolean dirty3;
	public static byte[][] glyphData;
	public static byte[][] glyphAlpha;
	public static short[][] alphaIndex;
	public static int score2;
	public static int energy2;
	private static String languageCode;
	public static int selectedIndex2;
	private static char separatorChar;
	public static int menuState;
	public static int timer2;
	public static Image images2[];
	public static volatile int busyFlag;
	public static byte cursorByte;
	public static int baseLevel;

	private static final boolean tryAssign(int eventData) {
		// event word: type in bits 28-31, id in bits 22-27, volume in bits 15-21, loop in bits 0-14
		int offset = (eventData & 0xFC00000) >> 22;
		int volume = (eventData & 0x3F8000) >> 15;
		int loop = (eventData & 0x7FFF) >> 0;
		// Because >> is arithmetic, a type of 8 or more would come out negative. Play types 1 to 3
		// map to channels 0 to 2 through sindex.
		int type = (eventData & 0xF0000000) >> 28;
		int sindex = type - 1;

		if (menuItems[offset] == null) {
			return true;
		}

		if (type == 1) {
			if (paused) {
				return true;
			}
		}

		else if (offset == sentinels[1] || offset == sentinels[2]) {
			if (paused) {
				return false;
			}
			SoundChannel c;
			if ((c = findActiveSlot(offset)) != null) {
				c.setVolume(loop, volume);
				return true;
			}
			return false;
		}

		else {
			for (int i = 0; i < 1; i++) {
				if (currentSlots[i] != null && currentSlots[i].isActive() && currentSlots[i].track.id == offset) {
					findActiveSlot(offset).setVolume(loop, volume);
					sentinels[sindex] = offset;
					return true;
				}
			}
		}

		if (!paused && isActive(sindex)) {

			// On channels 1 and 2, a running sentinel track keeps playing when its volume exceeds
			// the new track's priority, and the event counts as handled.
			if (sindex != 0 && sentinels[sindex] != -1 && findActiveSlot(sentinels[sindex]).getVolume() > menuItems[offset].priority) {
				return true;
			}

			SoundChannel free = null;

			for (int i = 0; i < 1; i++) {
				SoundChannel item;
				if ((item = currentSlots[i]) != null && !item.isActive()) {
					// An idle slot already bound to this track is replayed without setTrack.
					if (item.track == menuItems[offset]) {
						if (item.play(loop, volume)) {
							if (sindex != 0) {
								sentinels[sindex] = offset;
							}
							return true;
						}
						return false;
					}
					free = item;
				}
			}

			if (free == null) {
				// With no idle slot, one is taken from a lower-priority track.
				free = acquireSlot(offset);
			}

			if (free != null) {
				free.setTrack(menuItems[offset]);
				if (free.play(loop, volume)) {
					if (sindex != 0) {
						sentinels[sindex] = offset;
					}
					return true;
				}
				return false;
			}
			return false;
		}

		// When paused or the channel is inactive, a looping track returns false and a one-shot
		// returns true.
		return !menuItems[offset].looping;
	}

	/**
	 * Release types 4 to 6 map to channels 0 to 2.
	 */
	private static final void releaseSlot(int eventData) {
		int id = (eventData & 0xFC00000) >> 22;
		int fadeAmount = (eventData & 0x7FFF) >> 0;
		int group = (eventData & 0xF0000000) >> 28;
		int sindex = group - 4;

		for (int i = 0; i < 1; i++) {
			if (currentSlots[i] != null && currentSlots[i].isActive() && currentSlots[i].track.channel == sindex) {
				// id 63 matches every track of the channel
				if (id == 63 || currentSlots[i].track.id == id) {
					currentSlots[i].fadeOut(fadeAmount);
				}
			}
		}

		// Only channels 1 and 2 keep a sentinel here.
		if (sindex != 0) {
			sentinels[sindex] = -1;
		}
	}

	private static boolean matchesKind(int kindAndId, int data) {
		if (menuItems[data] == null) {
			return false;
		}

		if ((kindAndId == 1 && isSlotType1(data)) || (kindAndId == 2 && isSlotType2(data)) || (kindAndId == 0 && isSlotType0(data))) {
			return true;
		}
		return false;
	}

	private static final SoundChannel acquireSlot(int id) {
		MenuItem slot = menuItems[id];
		int priority = slot.priority;
		int kind = slot.channel;
		int index = -1;
		int volume = Integer.MAX_VALUE;

		for (int i = 0; i < 1; i++) {
			if (currentSlots[i] != null && currentSlots[i].isActive()) {
				int v = currentSlots[i].getVolume();
				int k = currentSlots[i].track.channel;

				// Picks the active slot with the lowest value at or below the new priority. A
				// channel-0 track also wins ties with the running minimum, so the last equal one
				// is taken. A channel-0 request replaces a channel 1 or 2 track only when that
				// track's value is strictly lower.
				if ((k == 0 && v <= priority && v <= volume)
						|| (k != 0 && kind == 0 && v < priority && v < volume)
						|| (k != 0 && kind != 0 && v <= priority && v < volume)) {
					index = i;
					volume = v;
				}
			}
		}

		if (index != -1) {
			boolean repeat = ((SoundChannel) currentSlots[index]).track.looping;
			int id2 = ((SoundChannel) currentSlots[index]).track.id;
			int kind2;
			kind2 = ((SoundChannel) currentSlots[index]).track.channel;
			int loops = currentSlots[index].volume;

			releaseSlot(packEvent(4 + kind2, id2, 0, 0));
			level2--;

			// A looping victim from another channel is queued to play again with its volume. This
			// is skipped if the queue already holds a stop-all (type 7), a release for that
			// channel, or a replay of the same id.
			if (repeat && kind2 != kind) {
				boolean queue = true;

				for (int i = 0; i < eventCount; i++) {
					int k = (eventQueue[i] & 0xF0000000) >> 28;
					int val = (eventQueue[i] & 0xFC00000) >> 22;

					if (k == 7 || (k == 4 + kind2 && (val == -1 || val == id2)) || (k == 1 + kind2) && val == id2) {
						queue = false;
						break;
					}
				}

				if (queue) {
					enqueue(1 + kind2, id2, loops, 0);
				}
			}

			return currentSlots[index];
		}
		return null;
	}

	/**
	 * Crossing to or from 0 toggles the channel; any other change only marks it dirty.
	 */
	private static final void setLevel(int newLevel, int i) {
		if (currentLevels[i] != newLevel) {
			int oldLevel = currentLevels[i];
			if (newLevel == 0 && oldLevel != 0) {
				setEnabled(false, i);
			} else if (newLevel != 0 && oldLevel == 0) {
				setEnabled(true, i);
			} else {
				dirty[i] = true;
			}
			// This runs after setEnabled, so when a channel comes back from 0 the requested level
			// replaces the restored one.
			currentLevels[i] = newLevel;
		}
	}

	public static boolean isDirty(int i) {
		return dirty[i];
	}

	public static final void loadAudioTable() {
		if (loaded) {
			return;
		}
		try {
			InputStream in = instance.getClass().getResourceAsStream("/audio");
			DataInputStream dis = new DataInputStream(in);

			dis.skipBytes(3);
			int count = dis.readUnsignedByte();
			int offset = 4;

			for (int i = 0; i < count; i++) {
				offset++;

				if (dis.readBoolean()) {

					boolean looping = dis.readBoolean();
					int priority = dis.readUnsignedByte();
					int channel = dis.readUnsignedByte();
					int volume = dis.readUnsignedByte();
					boolean stream = dis.readBoolean();
					byte parentByte = dis.readByte();

					// Six field bytes follow the one-byte presence flag, so dataOffset points at
					// the entry's 4-byte length. Example: a first entry with its own data gets 4 +
					// 1 + 6 = 11.
					offset += 6;
					// -1 means the entry carries its own data
					int parent = parentByte;
					if (parentByte == -1) {
						parent = i;
					}
					int dataOffset = offset;
					// A shared entry copies its parent's dataOffset, so the parent must appear
					// earlier in the table; otherwise menuItems[parent] is still null here.
					if (parent != i) {
						dataOffset = menuItems[parent].dataOffset;
					}

					menuItems[i] = newSlotData(i, priority, channel, volume, looping, stream, parent, dataOffset);

					if (parentByte == -1) {
						int length = dis.readInt();
						dis.skipBytes(length);
						offset += 4 + length;
					}
				}
			}

			dis.close();

			for (int i = 0; i < 1; i++) {
				currentSlots[i] = newController();
			}

		} catch (Exception e) {
		}
		// Any read error is swallowed and loaded is still set, so the table is not read again.
		// Entries parsed before the error remain, and slots are created only after a full read.
		loaded = true;
	}

	public static void ensureLoaded() {
		loadAudioTable();
	}

	private static final String emptyString() {
		return "";
	}

	public static final Object getDefault(int index) {
		return (Object) emptyString();
	}

	/**
	 * Looks only at later entries, matching the loader's rule that a parent precedes the entries
	 * sharing its data.
	 */
	public static final boolean hasLaterMatch(int slotIdx) {
		for (int i = slotIdx + 1; i < 15; i++) {
			if (isPendingFor(slotIdx, i)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isPendingFor(int slotIdx, int candidateIdx) {
		return (slotObjects[candidateIdx] == null
				&& menuItems[candidateIdx] != null
				&& menuItems[candidateIdx].parentId == slotIdx);
	}

	public static final void setSlotObject(int i, Object o) {
		slotObjects[i] = o;
	}

	public static final void pause() {
		paused = true;
		for (int i = 0; i < 1; i++) {
			if (currentSlots[i] != null) {
				currentSlots[i].mute(true);
			}
		}
	}

	public static final void resetSlot(int sindex) {
		if (sindex != 1 && sindex != 2) {
			return;
		}

		int id;
		if ((id = sentinels[sindex]) == -1) {
			return;
		}

		MenuItem slot;
		if ((slot = menuItems[id]) == null) {
			return;
		}

		SoundChannel c;
		if ((c = findActiveSlot(id)) == null) {
			return;
		}

		int volume = c.volume;

		// Stops everything on the channel, then replays a looping track with its current volume.
		enqueue(4 + sindex, 63, 0, 0);

		if (slot.looping) {
			enqueue(1 + sindex, id, volume, 0);
		}
	}

	public static final boolean isEnabled(int id) {
		if (menuItems[id] != null && (getTileValue(7, id, 0) & frameIndex) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static final SoundChannel findActiveSlot(int id) {
		for (int i = 0; i < 1; i++) {
			SoundChannel c;
			if ((c = currentSlots[i]) != null && c.track != null && c.track.id == id && c.isActive()) {
				return c;
			}
		}
		return null;
	}

	private static final void setEnabled(boolean enable, int i) {
		if (enable != isLayerEnabled(i)) {
			flags3[i] = enable;
			if (enable) {
				if (previousLevels[i] != 0) {
					currentLevels[i] = previousLevels[i];
				} else {
					currentLevels[i] = 3;
				}
				if (i != 0) {
					for (int j = 0; j < 1; j++) {
						if (currentSlots[j] != null && currentSlots[j].track != null && currentSlots[j].track.channel == i) {
							currentSlots[j].resume();
							dirty[i] = true;
						}
					}
				}
			} else {
				// The old level is kept so re-enabling restores it; a saved 0 falls back to 3.
				previousLevels[i] = currentLevels[i];
				currentLevels[i] = 0;
				if (i == 0) {
					// Channel 0 is stopped through a queued stop-all release, while channels 1 and
					// 2 are stopped by muting their slots.
					enqueue(4, 63, 0, 0);
				} else {
					for (int j = 0; j < 1; j++) {
						if (currentSlots[j] != null && currentSlots[j].track != null && currentSlots[j].track.channel == i) {
							currentSlots[j].mute(false);
							dirty[i] = false;
						}
					}
				}
			}
		}
	}

	private static final boolean isActive(int i) {
		if (flags3[i] && currentLevels[i] != 0) {
			return true;
		}
		return false;
	}

	public static final int getLevel(int i) {
		return currentLevels[i];
	}

	public static boolean hasActiveSlot() {
		for (int i = 0; i < 1; i++) {
			if (currentSlots[i] != null && currentSlots[i].isActive()) {
				return true;
			}
		}
		return false;
	}

	public static SoundChannel newController() {
		return new DefaultSoundChannel();
	}

	public static MenuItem newSlotData(int id, int c, int b, int a, boolean looping, boolean flag, int parent, int e) {
		return new MenuItem(id, c, b, a, looping, flag, parent, e);
	}

	public static final String getString(int index) {
		if (index < 0) {
			return null;
		}
		return strings[index];
	}

	public static final String getSecondaryString(int index) {
		return strings[75 + index];
	}

	/**
	 * Strings outside the frameIndex mask are dropped. The count covers in-mask strings not yet
	 * loaded, where offset 0 means no entry.
	 */
	public static final int countStrings() {
		int count = 0;
		for (int i = 0; i < 616; i++) {

			if ((getTileValue(5, i, 0) & frameIndex) != 0) {
				if (strings[i] == null && stringOffsets[i] != 0) {
					count++;
				}
			} else {
				strings[i] = null;
			}
		}
		return count;
	}

	public static final void openStringStream() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getMessage()));
			frameOffset = 0;
			animIndex = -1;
			advanceIndex();
		}
	}

	/**
	 * Loads at most one string per call. It returns true once all 616 indices are passed, closing
	 * the stream so the next openStringStream reopens it.
	 */
	public static final boolean advanceStrings() {

		boolean doneString = false;

		while (animIndex < 616 && !doneString) {
			try {

				// Skips are relative to frameOffset, so stringOffsets must ascend in index order.
				// Each record is a 2-byte length L followed by L bytes holding a readUTF record.
				dataStream.skipBytes(stringOffsets[animIndex] - frameOffset);
				int length = dataStream.readUnsignedShort();

				if (strings[animIndex] == null) {
					strings[animIndex] = dataStream.readUTF();
					counters[1]++;
					doneString = true;
				} else {
					dataStream.skipBytes(length);
				}

				// Example: a record at offset 100 with L = 7 leaves frameOffset at 109.
				frameOffset = stringOffsets[animIndex] + 2 + length;
				advanceIndex();

			} catch (Exception e) {
			}
		}
		if (animIndex == 616) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
			return true;
		} else {
			return false;
		}
	}

	public static final void buildReport() {
		// Calling again while a report is shown clears it instead.
		if (statusText != null) {
			statusText = null;
			markRedraw(true);
			return;
		}

		// A frameIndex of -1 sets every mask bit so all strings load for the check. The old mask
		// is then restored, and countStrings drops strings outside it again.
		int temp = frameIndex;

		frameIndex = -1;
		countStrings();
		openStringStream();
		while (!advanceStrings()) {
			;
		}

		StringBuffer s = new StringBuffer();
		try {

			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

			for (short id = dis.readShort(); id != -1; id = dis.readShort()) {

				int uniCount = dis.readUnsignedShort();
				int scriptCount = dis.readUnsignedShort();
				int baseFont = dis.readUnsignedByte();
				int targetFont = dis.readUnsignedByte();
				byte mode = dis.readByte();
				boolean ignoreFonts = (mode == 1);
				boolean flexible = (mode == 2);
				int type;
				String string;

				// The report lists "id:code" pairs for failing strings, comma separated. An empty
				// report makes drawReport paint the top half green.
				if ((string = AppTHQpuqu.getString(id)) != null && ((type = evaluateMatch(string, uniCount, scriptCount, targetFont, baseFont, ignoreFonts, flexible)) != 0)) {
					if (s.length() != 0) {
						s.append(", ");
					}

					s.append((int) (id));
					s.append(':');
					s.append(type);
				}
			}

			dis.close();
			System.gc();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {
			}

		} catch (Exception e) {
		}

		frameIndex = temp;
		countStrings();
		openStringStream();
		while (!advanceStrings()) {
			;
		}

		statusText = s.toString();
	}

	public static final void drawReport(Graphics g, int width, int height) {
		if (statusText != null) {
			if (statusText.length() > 0) {
				g.setColor(0xFF0000);
				fillRect(g, 0, 0, width, height);
				g.setColor(0xFFFFFF);

				int pos = 0;
				int length = statusText.length();
				int i = 0;
				Font f = g.getFont();
				int lineHeight = f.getHeight();

				while (pos < length) {
					int len = measureLine(f, width, statusText, pos);
					g.drawSubstring(statusText, pos, len, 0, i * lineHeight, 0);
					pos += len;
					i++;
				}
			} else {
				g.setColor(0x00FF00);
				fillRect(g, 0, 0, width, height >> 1);
			}
		}
	}

	/**
	 * Returns the characters for one line, ending just after a space, and at least one while start
	 * < length. A first word wider than width returns the whole rest, so drawReport always
	 * advances.
	 */
	private static int measureLine(Font f, int width, String s, int start) {
		int length = s.length();
		int bestLen = length - start;
		int nextBreak = s.indexOf(' ', start);
		if (nextBreak < 0) {
			return bestLen;
		}
		while (f.substringWidth(s, start, nextBreak - start) < width && (nextBreak < length)) {
			bestLen = (nextBreak - start) + 1;
			nextBreak = s.indexOf(' ', nextBreak + 1);
			if (nextBreak < 0) {
				nextBreak = length;
				if (f.substringWidth(s, start, nextBreak - start) < width) {
					return (length - start);
				} else {
					break;
				}
			}
		}
		return (bestLen);
	}

	private static void advanceIndex() {
		animIndex++;
		while (animIndex < 616 && ((getTileValue(5, animIndex, 0) & frameIndex) == 0 || stringOffsets[animIndex] == 0)) {
			animIndex++;
		}
	}

	/**
	 * Returns 0 when the text fits, modeTwo for a missing glyph, modeThree when a wrap falls
	 * outside a break character, and modeOne when it overflows.
	 */
	private static final int evaluateMatch(String s, int width, int height, int targetFontId, int baseFontId, boolean ignoreFonts, boolean flexible) {
		if (getFontType(baseFontId) == 1 && hasMissingGlyph(s, baseFontId)) {
			return modeTwo;
		}
		if (getFontType(targetFontId) == 1 && hasMissingGlyph(s, targetFontId)) {
			return modeTwo;
		}

		int lineHeight = getLineHeight(baseFontId);
		int neededWidth;
		int neededHeight;

		if (ignoreFonts) {
			if (!matchesWords(s, width, targetFontId, baseFontId)) {
				return modeThree;
			}
			neededHeight = measureWrappedHeight(width, height, s, targetFontId, baseFontId);
			if (neededHeight > height) {
				return modeOne;
			}
			return 0;
		} else if (flexible) {
			if (!matchesWords(s, width, targetFontId, baseFontId)) {
				return modeThree;
			}
			if (lineHeight > height) {
				return modeOne;
			}
			return 0;
		} else {
			neededHeight = getFontType(baseFontId) == 1 ? getRowSpacing(baseFontId) : lineHeight;
			neededWidth = measureText(baseFontId, s);
			// A width or height of 0 means that dimension is unbounded.
			if (neededWidth > width && width > 0 || neededHeight > height && height > 0) {
				return modeOne;
			}
			return 0;
		}
	}

	private static final boolean matchesWords(String s, int lineWidth, int targetFontId, int baseFontId) {
		int line = -1;
		int pos = 0;
		int len = s.length();
		int wrap;
		char ch;

		while (pos < len) {
			line = resolveBreak(line, s, pos, targetFontId, baseFontId);
			// A zero wrap length would not advance, so checking stops there.
			if ((wrap = wrapLength(line, lineWidth, s, pos)) == 0) {
				break;
			}

			pos += wrap;
			if (pos < len) {
				// every wrap must fall on a break character
				if ((ch = s.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|') {
					return false;
				}

		}
		}
		return true;
	}

	public static final String decodeUnicodeEscapes(String s) {
		StringBuffer sb = new StringBuffer();
		if (s != null) {
			int last = -2;
			int pos = s.indexOf("\\u");
			int len = s.length();

			while (pos < len && pos >= 0) {
				if (pos > 0) {
					int start = last >= 0 ? (last + 6) : 0;
					sb.append(s.substring(start, pos));
				}
				sb.append(parseHexChar(s.substring(pos + 2, pos + 6)));
				last = pos;
				pos = s.indexOf("\\u", pos + 1);
			}

			if (last >= 0) {
				sb.append(s.substring(last + 6));
			} else if (last == -2) {
				sb.append(s);
			}
		}

		return sb.toString();
	}

	public static final String parseHexChar(String hexString) {
		// Short.parseShort accepts only values up to 7FFF, so higher escapes throw
		// NumberFormatException.
		return String.valueOf((char) (Short.parseShort(hexString.trim(), 16)));
	}

	public static final int max(int a, int b) {
		return (a > b ? a : b);
	}

	public static final int min(int a, int b) {
		return (a < b ? a : b);
	}

	public static final int clamp(int x, int a, int b) {
		return (x < a ? a : (x > b ? b : x));
	}

	/**
	 * Example: -30 degrees becomes index 330, quadrant 3, giving -levelTable[30]. With sin 30 =
	 * 32768 and value 200, the result is -100.
	 */
	public static final int sinScaled(int degrees, int value) {
		int index = degrees % 360;
		long sin = 0;
		if (index < 0) {
			index = 360 + index;
		}

		switch (index / 90) {
		case 0:
			sin = levelTable[index];
			break;
		case 1:
			sin = levelTable[180 - index];
			break;
		case 2:
			sin = -levelTable[index - 180];
			break;
		case 3:
			sin = -levelTable[360 - index];
			break;
		}

		// convert back from 16.16 fixed point
		long amt = value;
		return (int) (sin * amt >> 16);
	}

	public static final int randomInt(int max) {
		int r = Globals.random.nextInt();
		if (r < 0) {
			r = -r;
		}
		// max must be positive; 0 throws ArithmeticException.
		return r % max;
	}

	/**
	 * Placeholders are "{n}" with at most two digits, and "{}" matches code 0. The index skips
	 * past the replacement, so braces inside it are not expanded.
	 */
	static public final void replacePlaceholder(StringBuffer sb, int code, String replacement) {
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '{') {
				int num = 0;

				for (int j = i + 1; j < i + 4 && j < sb.length(); j++) {
					int d = sb.charAt(j) - '0';
					if (d < 0 || d >= 10) {
						// 'M' equals '}' - '0', so this matches the closing brace
						if (d == 'M' && num == code) {
							sb.delete(i, j + 1);
							sb.insert(i, replacement);
							i += replacement.length() - 1;
						}
						break;
					}
					num = num * 10 + d;
				}
			}
		}
	}

	public static final String splitAt(String srcString, int index, char dels) {
		int start, end = 0;
		int length = srcString.length();
		for (start = 0; start < length - 1; start = end + 1) {
			end = srcString.indexOf(dels, start);
			if (end == -1) {
				end = length;
			}
			if (index == 0) {
				return srcString.substring(start, end);
			} else {
				index--;
			}
		}
		return null;
	}

	public static final int bitCount(int x) {
		int n = 0;
		// Runs 32 times, until the bit shifts out.
		for (int i = 1; i != 0; i <<= 1) {
			if ((x & i) != 0) {
				n++;
			}
		}
		return n;
	}


	/**
	 * Bits are 8 for x negative, 2 for x positive, 1 for y negative and 4 for y positive; both
	 * zero gives 0.
	 */
	public static final int compareSigns(int x, int y) {
		int result = 0;

		if (x < 0) {
			result = 8;
		} else if (x > 0) {
			result = 2;
		}

		if (y < 0) {
			result |= 1;
		} else if (y > 0) {
			result |= 4;
		}

		return result;
	}

	public static final int octant(int x, int y) {
		int a = (x < 0 ? -x : x), b = (y < 0 ? -y : y);
		int result = AppTHQpuqu.compareSigns(x, y);
		// Keeps only the sign bits of the dominant axis: 10 masks x and 5 masks y. Example: (3,
		// -1) gives 3 & 10 = 2.
		return result & ((a >= b) ? 5 * 2 : 5);
	}

	public static final int octantOfLong(long value) {
		// The high 32 bits hold x and the low 32 bits hold y.
		return octant((int) (value >> 32), (int) (value));
	}

	public static final int angleOf(long value) {
		if (value == 0) {
			return 0;
		}

		int hi = (int) (value >> 32);
		int lo = (int) (value);
		int base = (lo < 0 ? -lo : lo);
		int angle;

		if (hi >= 0) {
			// The ratio is scaled by 4096 and lies between -4096 and 4096.
			int quotient = (int) (((long) (hi - base) << 12) / (hi + base));
			angle = 45 - sinFixed((int) quotient);
		} else {
			int quotient = (int) (((long) (hi + base) << 12) / (base - hi));
			angle = 135 - sinFixed(quotient);
		}

		if (lo < 0) { // Reflect
			angle = 360 - angle;
		}

		return (angle);
	}

}
