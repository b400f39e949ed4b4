import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
	public static int frameRate = 60;
	public static AppTHQpuqu instance;
	public static int screenWidth;
	public static int screenHeight;
	public static final GameObject[] gameObjects = new GameObject[15];
	private static int[] selectedSlots = {-1, -1, -1};
	public static final String[] strings = new String[616];
	public static final int[] stringOffsets = new int[616];
	public static final byte[] resourceData;
	public static int counter;
	private static byte[] recordBuffer;
	public static byte[][] glyphData;
	public static short[][] animFrames;
	public static byte[][] glyphAlpha;
	public static short[][] alphaIndex;
	public static byte[][] altTextData;
	public static byte[][] extraGlyphData;
	public static short[][] extraRanges;
	public static Font[] fonts;
	public static String statusText;
	public static int refreshCount;
	public static int energy2;
	private static String languageCode;
	public static int selectedIndex2;
	private static String enabledLanguages;
	private static final Layer[] layers;
	private static short[] lineWidths;
	private static char alignTag;
	private static int maxLineWidth;
	public static int viewX;
	public static int viewY;
	public static int viewDepth;
	public static Thread[] threads;
	private static long[] timestamps;
	public static int[] keyCodes;
	public static final Config config;
	public static int bitPosition;
	public static Layer currentLayer;
	public static boolean dirty;
	public static final long[] packedRects;
	public static StringBuffer textBuffer;
	public static StringBuffer lineBuffer;
	public static boolean initialized;
	public static String[] menuItems;
	public static int[][] grid;
	public static byte[] saveData;
	public static byte stateByte;
	public static byte[] recordData;
	public static int gameMode;
	public static byte difficulty;
	public static byte currentLevel;
	public static byte[] levelData;

	public static void loadLanguage(int language) {
		try {
			// Fonts and strings are only reloaded when a language code was already set before this
			// call.
			int defaultLanguage = languageCode == null ? 1 : 0;
			setLanguage(language);
			// Persists the chosen language under the record name "puqula".
			saveRecord("puqula");
			if (defaultLanguage == 0) {
				loadResource("/fnt");
				int sp = 3;
				byte[] data = AppTHQpuqu.resourceData;
				sp++;
				byte fontCount;
				animFrames = new short[fontCount = data[3]][];
				glyphData = new byte[fontCount][];
				alphaIndex = new short[fontCount][];
				glyphAlpha = new byte[fontCount][];
				for (int p = 0; p < fontCount; p++) {
					sp += 2;
					int j = loadFontTable(p, glyphData, animFrames, sp);
					sp = loadFontTable(p, glyphAlpha, alphaIndex, j);
					int q = getLevel();
					for (int k = 0; k < q; k++) {
						byte r = readByte(resourceData, sp);
						sp++;
						for (int l = 0; l < r; l++) {
							if (k == getCursorPosition()) {
								char s = readChar(resourceData, sp);
								sp += 2;
								byte t = readByte(resourceData, sp);
								sp++;
								byte m = readByte(resourceData, sp);
								sp++;
								int n = findRange(animFrames[p], s);
								// Range rows are triples: element 0 is the first char of the range
								// and element 2 is its base index in the glyph array. Example:
								// range start 'A', base 10, char 'C' writes index 12.
								glyphData[p][animFrames[p][n * 3 + 2] + s - animFrames[p][n * 3 + 0]] = t;
								int n2 = findRange(alphaIndex[p], s);
								glyphAlpha[p][alphaIndex[p][n2 * 3 + 2] + s - alphaIndex[p][n2 * 3 + 0]] = m;
							} else {
								// Each record is 4 bytes: a 2-byte char followed by two single
								// bytes.
								sp += (r << 2);
							}
						}
					}
				}
				byte tableCount;
				extraRanges = new short[tableCount = AppTHQpuqu.resourceData[sp++]][];
				extraGlyphData = new byte[tableCount][];
				for (int i1 = 0; i1 < tableCount; ++i1) {
					sp += 2;
					short l1 = readShort2(resourceData, sp);
					sp += 2;
					altTextData[i1] = new byte[l1];
					System.arraycopy(resourceData, sp, altTextData[i1], 0, l1);
					sp += l1;
					if (altTextData[i1][0] == 1 && altTextData[i1][10] == 1) {
						sp = loadFontTable(i1, extraGlyphData, extraRanges, sp);
					}
				}
				// Assumes altTextData holds at least 11 entries.
				for (int i1 = 0; i1 < 11; ++i1) {
					if (altTextData[i1][0] == 0) {
						byte l1 = altTextData[i1][1];
						// The masks match the MIDP Font bit fields: face 0x60, style 0x07, size
						// 0x18.
						fonts[i1] = Font.getFont(l1 & 96, l1 & 7, l1 & 24);
					}
				}
				DataInputStream dataInputStream = new DataInputStream(instance.getClass()
						.getResourceAsStream(new StringBuffer().append('/').append(getMessage()).toString()));
				dataInputStream.readUnsignedByte();
				dataInputStream.readUnsignedByte();
				dataInputStream.readUnsignedByte();
				int count = dataInputStream.readUnsignedShort();
				// The header holds 3 skipped bytes and a 2-byte count, so the first entry starts
				// at byte 5.
				int l1 = 5;
				for (int i2 = 0; i2 < count; ++i2) {
					int v = dataInputStream.readUnsignedShort();
					int e = l1 + 2;
					// Stores the position of the entry's length field. Example: an entry at 5 with
					// length 10 gives offset 7, and the next entry starts at 19.
					stringOffsets[v] = e;
					int u = dataInputStream.readUnsignedShort();
					dataInputStream.skipBytes(u);
					l1 = e + 2 + u;
				}
				dataInputStream.close();
				// Empties the string cache so no text from the previous language remains in it.
				for (int f = 0; f < 616; ++f) {
					strings[f] = null;
				}
				System.gc();
			}
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	public static String getResumeText() {
		// The tokens follow the order of "en,de,es,fr,it".
		return getToken("Resume,Weiter,Seguir,Retour,Riprendi",
				indexOfLanguage("en,de,es,fr,it", languageCode), ',');
	}

	public static String getPausedText() {
		return getToken("Paused,Pausiert,En pausa,Pause,In pausa",
				indexOfLanguage("en,de,es,fr,it", languageCode), ',');
	}

	public static String getExitText() {
		return getToken("Exit,Been.,Salir,Quit.,Esci",
				indexOfLanguage("en,de,es,fr,it", languageCode), ',');
	}

	public static String getSelectText() {
		return getToken("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.",
				indexOfLanguage("en,de,es,fr,it", languageCode), ',');
	}

	public static final String getLanguageName(int i) {
		// Maps a position in the enabled list to its position in the fixed name list.
		final int a = indexOfLanguage("en,de,es,fr,it", getToken(AppTHQpuqu.enabledLanguages, i, ','));
		return getToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", a, ',');
	}

	public static String[] getLanguageNames() {
		int a = 0;
		final String[] array = new String[AppTHQpuqu.energy2];
		int i = 0;
		String s = null;
		for (a = 0; a < AppTHQpuqu.energy2; ++a) {
			i = a;
			s = getLanguageName(i);
			array[i] = s;
		}
		return array;
	}

	public final void cycleLanguage() {
		int keys;
		int step;
		// bit 4 steps forward, bit 1 steps back
		if ((step = (((keys = getKeyState()) & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1)) != 0) {
			setLanguage(selectedIndex2 + step);
			reloadStrings();
			resetMenu();
			requestRepaint(true);
		}
	}

	private static void loadEnabledLanguages() {
		String appProperty;
		if ((appProperty = ((MIDlet) instance).getAppProperty("Multi-Language-Options")) == null) {
			AppTHQpuqu.enabledLanguages = "en,de,es,fr,it";
		} else {
			int j = countSeparators(appProperty = appProperty.trim());
			final StringBuffer sb = new StringBuffer();
			for (int i2 = 0; i2 < j; ++i2) {
				final int n = i2;
				final String s;
				// Unknown codes are dropped while the property's order is kept. If none match, the
				// list is "", which still counts as one entry.
				if (indexOfLanguage("en,de,es,fr,it", s = getToken(appProperty, n, ',')) != -1) {
					if (sb.length() != 0) {
						sb.append(",");
					}
					sb.append(s);
				}
			}
			AppTHQpuqu.enabledLanguages = sb.toString();
		}
	}

	private static int indexOfLanguage(String s, String s2) {
		int a = -1;
		int n = -1;
		final int countSeparators = countSeparators(s);
		for (int i = 0; i < countSeparators; ++i) {
			final int f = i;
			n = f;
			final String a2;
			if ((a2 = getToken(s, f, ',')).equals(s2)) {
				a = n;
				break;
			}
		}
		return a;
	}

	// counts the comma-separated entries of the list
	private static int countSeparators(String s) {
		int n = 0;
		int i = -1;
		do {
			// Every comma found and the final -1 are counted, so "en,de" gives 2 and "" still
			// gives 1. A comma at index 0 is not counted.
			if ((i = s.indexOf(",", i + 1)) != 0) {
				n++;
			}
		} while (i != -1);
		return n;
	}

	public static boolean initLanguage() {
		loadEnabledLanguages();
		energy2 = countSeparators(enabledLanguages);
		selectedIndex2 = -1;
		// Returns false when the language is settled by a single option or a valid stored index.
		// Returns true when the locale or index 0 had to be used.
		if (energy2 == 1) {
			setLanguage(0);
			return false;
		}
		loadRecord("puqula");
		if (selectedIndex2 >= 0 && selectedIndex2 < energy2) {
			setLanguage(selectedIndex2);
			return false;
		}
		restoreLanguage();
		if (selectedIndex2 == -1) {
			setLanguage(0);
		}
		return true;
	}

	private static void restoreLanguage() {
		String locale;
		if ((locale = detectSystemLocale()) != null) {
			for (int j = 0; j < energy2; ++j) {
				String a;
				if ((a = getToken(enabledLanguages, j, ',')).equals(locale)) {
					setLanguage(j);
					return;
				}
			}
		}
		selectedIndex2 = -1;
	}

	private static String detectSystemLocale() {
		String locale = null;
		try {
			locale = System.getProperty("microedition.locale");
		} catch (Exception e) {
			locale = null;
		}
		if (locale == null)
			return null;
		if (locale.equals(""))
			return null;
		int i;
		// Strips a region suffix after '-' or '_', so "de-AT" becomes "de".
		if ((i = locale.indexOf(45)) == -1) {
			i = locale.indexOf(95);
		}
		if (i != -1)
			locale = locale.substring(0, i);
		if (locale.equals(""))
			return null;
		if ("en,de,es,fr,it".indexOf(locale) != -1) {
			if (locale.equals("ml"))
				locale = "en";
			return locale;
		}
		return null;
	}

	public static void setLanguage(int selectedIndex2) {
		if (selectedIndex2 < 0) {
			// Indices wrap around: -1 becomes the last language and energy2 becomes 0, which lets
			// cycleLanguage loop.
			selectedIndex2 = AppTHQpuqu.energy2 - 1;
		}
		if (selectedIndex2 >= AppTHQpuqu.energy2) {
			selectedIndex2 = 0;
		}
		AppTHQpuqu.selectedIndex2 = selectedIndex2;
		AppTHQpuqu.languageCode = getToken(AppTHQpuqu.enabledLanguages, AppTHQpuqu.selectedIndex2, ',');
	}

	public static void clearLanguage() {
		selectedIndex2 = -1;
	}

	public static int readLanguageIndex(byte[] array, final int n) {
		selectedIndex2 = array[n];
		return n + 1;
	}

	public static int writeLanguageIndex(byte[] array, final int n) {
		array[n] = (byte) selectedIndex2;
		return n + 1;
	}

	public static final void setClipRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.setClip(n, n2, n3, n4);
	}

	public static final void clipRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.clipRect(n, n2, n3, n4);
	}

	public static final void drawLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.drawLine(n, n2, n3, n4);
	}

	public static final void drawRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.drawRect(n, n2, n3, n4);
	}

	public static final void fillRect(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
		graphics.fillRect(n, n2, n3, n4);
	}

	public static final void drawHorizontalLine(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.drawLine(n, n2, n3, n2);
	}

	public static final void drawVerticalLine(final Graphics graphics, final int n, final int n2, final int n3) {
		graphics.drawLine(n, n2, n, n3);
	}

	public static final int blendColor(final int i, final int n2, final int i2, final int n3) {
		final int n4 = n3;
		final int n5 = n2 + n3;
		// The weight is n3/(n2+n3) in 1/256. Example: n2=1, n3=3 gives 192. If both are zero, this
		// divides by zero and throws ArithmeticException.
		final int n6 = (n4 << 8) / n5;
		return mixColors(i, i2, n6);
	}

	// blends two RGB colours, the weight of the second one given in 1/256
	public static final int mixColors(final int n, final int n2, final int n3) {
		// Red and blue share one multiply because the 8-bit gap between them keeps their products
		// apart. Only the low 24 bits of the result are kept. Example: weight 128 from 0x000000
		// towards 0x0000FF gives 0x00007F; weight 0 returns the first colour.
		return (n & 0xff00ff) + (((n2 & 0xff00ff) - (n & 0xff00ff)) * n3 >> 8) & 0xff00ff
				| (n & 0xff00) + (((n2 & 0xff00) - (n & 0xff00)) * n3 >> 8) & 0xff00;
	}

	public static final Layer findLayer() {
		int a;
		// The low byte is the tile kind, where 1 means layer. Bits 8-15 hold the layer index.
		if (((a = getTileValue(0, AppTHQpuqu.bitPosition, 2)) & 255) != 1) {
			return null;
		}
		return AppTHQpuqu.layers[a >> 8 & 255];
	}

	public static final void renderLayer() {
		final Layer layer = findLayer();
		setScreen(layer);
		// Bits 16-23 pick the text: 0 means the current state label, n means string 124 + n.
		final int n = getTileValue(0, AppTHQpuqu.bitPosition, 2) >> 16 & 255;
		final String s = n == 0 ? instance.currentStateLabel() : getString(124 + n);
		layer.setText(s);
	}

	public static final void initLayer(final Layer layer, final int n, final long n2, final int n3, final int n4,
			final int n5) {
		layer.packedSize = n2;
		layer.width = unpackWidth(n2);
		layer.height = unpackHeight(n2);
		layer.posX = n3;
		layer.posY = n4;
		// Scroll, selection and layout flags are static on Layer, so this resets them for every
		// layer.
		Layer.scrollOffset = 0;
		Layer.selection = 0;
		Layer.needsLayout = true;
		layer.fontIndex = n5;
		Layer.relayout();
		AppTHQpuqu.layers[n] = layer;
	}

	public static final void drawText(final Graphics graphics, final int x, int y, final int width, final int height,
			final String s, final int headerFont, final int bodyFont, final int anchor) {
		final boolean hasSoftHyphens = containsUnderscore(s);
		final int totalHeight = measureLine(width, height, s, headerFont, bodyFont);
		int start = 0;
		int font = -1;
		for (int line = 0; line < 20; line++) {
			short length;
			// A width of -1 marks the end of the lines that measureLine filled.
			if ((length = lineWidths[line]) < 0) {
				return;
			}
			int lineHeight = getLineHeight(font = resolveBreak(font, s, start, headerFont, bodyFont)) + 0;
			if (line == 0) {
				// Bit 2 is VCENTER and 0x20 is BOTTOM in the MIDP Graphics anchor set.
				if ((anchor & 2) != 0) {
					y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				} else if ((anchor & 0x20) != 0) {
					y = height - totalHeight + lineHeight;
				}
			}
			drawTextLine(graphics, font, s, start, length, -1, x, y, anchor, hasSoftHyphens, width);
			y += lineHeight;
			start += length;
		}
	}

	// splits the text into at most 20 lines and returns their total height
	public static final int measureLine(final int width, final int maxHeight, final String s, final int headerFont,
			final int bodyFont) {
		int totalHeight = 0;
		int start = 0;
		int line = 0;
		int font = -1;
		final int length = s.length();
		while (line < 20 && start < length && totalHeight < maxHeight) {
			int lineHeight = getLineHeight(font = resolveBreak(font, s, start, headerFont, bodyFont)) + 0;
			lineWidths[line] = (short) wrapLength(font, width, s, start);
			totalHeight += lineHeight;
			start += lineWidths[line];
			line++;
		}
		// Reaching 20 lines reports maxHeight + 1 to flag an overflow. In that case the -1 end
		// markers are not written.
		if (line >= 20) {
			return maxHeight + 1;
		}
		for (; line < 20; line++) {
			lineWidths[line] = -1;
		}
		return totalHeight;
	}

	// returns how many characters from start fit into one line of the given width
	public static final int wrapLength(final int font, final int maxWidth, final String s, final int start) {
		int length;
		if ((length = s.length()) >= 1 && start < length) {
			int breakAt = -1;
			int forcedBreak = 0;
			int pos = start;
			int spacing = 0;
			updateAlignTag(s, start - 2);
			// Lines inside an {i} paragraph start indented by one 17-pixel step.
			int lineWidth = 'i' == alignTag ? 17 : 0;
			while (forcedBreak == 0 && lineWidth < maxWidth && pos < length) {
				lineWidth += spacing;
				char ch = s.charAt(pos);
				spacing = getCharSpacing(font, ch);
				if (ch == '{') {
					pos++;
					for (; ch != '}' && pos < length; pos++) {
						if ((ch = s.charAt(pos)) == 't') {
							// {t} moves to the next tab stop at a multiple of 17. Example: width
							// 20 becomes 34.
							lineWidth = (lineWidth / 17 + 1) * 17;
						}
					}
					if (pos < length) {
						lineWidth += spacing;
						ch = s.charAt(pos);
						spacing = getCharSpacing(font, ch);
						lineWidth += getCharWidth(font, ch);
					}
				} else {
					lineWidth += getCharWidth(font, ch);
				}
				if (ch != ' ' && ch != '\t') {
					if (pos > 0 && ch == '-' && lineWidth < maxWidth) {
						char previous;
						if ((previous = s.charAt(pos - 1)) != ' ' && previous != '}') {
							breakAt = pos;
							// maxLineWidth only grows here; it is never reset in this method.
							if (lineWidth > maxLineWidth) {
								maxLineWidth = lineWidth;
							}
						}
						pos++;
						continue;
					}
					if (ch == '_' && lineWidth < maxWidth) {
						breakAt = pos;
						if (lineWidth > maxLineWidth) {
							maxLineWidth = lineWidth;
						}
						pos++;
						// A soft hyphen adds no width while it stays inside the line.
						lineWidth -= getCharWidth(font, ch) + spacing;
						continue;
					}
					// '|' ends the line at once and keeps no break position.
					if (ch == '|') {
						forcedBreak = 1;
						pos++;
						continue;
					}
					if (0 < lineWidth && lineWidth < maxWidth) {
						pos++;
					}
					continue;
				}
				if (pos < length - 1) {
					char next;
					// A space before a digit is a break point only when the char before the space
					// is not a digit, so digit groups stay together.
					if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
						char previous;
						if (pos > 0 && ((previous = s.charAt(pos - 1)) < '0' || previous > '9')) {
							breakAt = pos;
							if (lineWidth > maxLineWidth) {
								maxLineWidth = lineWidth;
							}
						}
					} else if (next != ':' && next != '?' && next != '!') {
						breakAt = pos;
						if (lineWidth > maxLineWidth) {
							maxLineWidth = lineWidth;
						}
					}
				} else {
					breakAt = pos;
					if (lineWidth > maxLineWidth) {
						maxLineWidth = lineWidth;
					}
				}
				pos++;
			}
			skipSpaces: {
				// When the width ran out on a space, the spaces are consumed and the line ends
				// there. Otherwise the line is cut back to just after the last break point.
				if (forcedBreak == 0 && pos < length) {
					char ch;
					if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
						while (true) {
							if (ch != ' ' && ch != '\t' || pos >= length) {
								break skipSpaces;
							}
							ch = s.charAt(pos);
							pos++;
						}
					}
					if (breakAt > -1) {
						pos = breakAt + 1;
					}
				}
			}
			if (lineWidth < maxWidth && lineWidth > maxLineWidth) {
				maxLineWidth = lineWidth;
			}
			return pos - start;
		}
		return 0;
	}

	public static final void drawWrappedLines(Graphics graphics, int x, int y, String s, int start, short[] lengths,
			int limit, int first, int count, int headerFont, int bodyFont, int anchor, boolean hasSoftHyphens) {
		int pos = start;
		int font = -1;
		for (int line = 0; line < count; line++) {
			short length = lengths[first + line];
			updateAlignTag(s, pos + length - 2);
			font = resolveBreak(font, s, pos, headerFont, bodyFont);
			drawTextLine(graphics, font, s, pos, length, limit, x, y, anchor, hasSoftHyphens, unpackWidth(peekRect()));
			y = y + getLineHeight(font) + 0;
			pos += length;
		}
	}

	// picks the header font for lines starting with {h}, else the body font
	public static final int resolveBreak(final int font, final String s, final int pos, final int headerFont,
			final int bodyFont) {
		final int length = s.length();
		if (font < 0) {
			if (length - pos > 2) {
				char next = s.charAt(pos + 1);
				char afterNext = s.charAt(pos + 2);
				// Without a previous font, the scan goes back to the paragraph start to see
				// whether it opened with {h}.
				for (int i = pos; i >= 0; i--) {
					char ch;
					if ((ch = s.charAt(i)) == '{' && next == 'h' && afterNext == '}'
							&& (i == 0 || s.charAt(i - 1) == '|')) {
						return headerFont;
					}
					if (ch == '|') {
						return bodyFont;
					}
					afterNext = next;
					next = ch;
				}
			}
			return bodyFont;
		}
		// Only a line that begins a paragraph can switch fonts. Continued lines keep the previous
		// font.
		if (pos > 0 && s.charAt(pos - 1) != '|') {
			return font;
		}
		if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
			return headerFont;
		}
		return bodyFont;
	}

	public static final int indexOfTag(final String s, final char c, final int n, final int n2) {
		// A match counts only when the whole tag ends before n2.
		for (int indexOf = s.indexOf(123, n); indexOf >= n && indexOf < n2 - 2; indexOf = s.indexOf(123, indexOf + 3)) {
			if (s.charAt(indexOf + 1) == c && s.charAt(indexOf + 2) == '}') {
				return indexOf;
			}
		}
		return -1;
	}

	public static final boolean containsUnderscore(final String s) {
		if (s.indexOf(95) >= 0) {
			return true;
		}
		return false;
	}

	private static final void drawTextLine(Graphics graphics, int font, String s, int start, int length, int limit,
			int x, int y, int anchor, boolean hasSoftHyphens, int width) {
		int measured = length;
		// A non-negative limit draws only that many characters, while centring still uses the full
		// measured length.
		if (limit >= 0) {
			length = limit;
		}
		char last;
		// Trailing spaces, tabs and the '|' line break are not drawn.
		for (; length > 0 && ((last = s.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
		if (hasSoftHyphens) {
			// soft hyphens only show as '-' at the end of a line
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < length; i++) {
				char ch;
				if ((ch = s.charAt(start + i)) == '_') {
					if (i == length - 1) {
						buffer.append('-');
					}
				} else {
					buffer.append(ch);
				}
			}
			s = buffer.toString();
			start = 0;
			measured = length = s.length();
		}
		int end = start + length;
		int rightTag;
		// Text from an {r} tag onward is drawn by the recursive call at the end, right-aligned to
		// the width.
		if ((rightTag = indexOfTag(s, 'r', start, end)) >= start) {
			end = rightTag + 3;
		}
		if (alignTag != '\0') {
			if (alignTag == 'c') {
				// {c} forces HCENTER and clears LEFT and RIGHT. Any other tag forces LEFT and
				// clears HCENTER and RIGHT.
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (alignTag == 'i') {
					int indexOf = s.indexOf("{i}", start);
					// The indent is skipped only when the line holds an {i} that follows a char
					// other than '}'.
					int tagged = start < indexOf && indexOf < start + length ? s.charAt(indexOf - 1) != '}' ? 1 : 0 : 0;
					if (tagged == 0) {
						x += 17;
					}
				}
			}
		}
		if ((anchor & 1) != 0) {
			// Converts a centred line into left-anchored drawing. Example: width 100 and text
			// width 60 shift x by 20.
			x += width - measureText(font, s, start, measured) >> 1;
			anchor = anchor & ~1 | 4;
		} else if ((anchor & 8) != 0) {
			x += width;
		}
		int pos = start;
		for (int indexOf = s.indexOf(123, pos); indexOf >= 0 && indexOf < end; indexOf = s.indexOf(123, pos)) {
			x += drawSegment(font, graphics, s, pos, indexOf - pos, x, y, anchor);
			// Tag contents are never drawn. A tag left unclosed before the end stops the line
			// there.
			if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
				pos = end;
				break;
			}
			if (s.charAt(pos - 1) == 't') {
				x = (x / 17 + 1) * 17;
			}
			pos++;
		}
		drawSegment(font, graphics, s, pos, end - pos, x, y, anchor);
		if (end < start + length) {
			drawTextLine(graphics, font, s, end, length + start - end, limit, 0, y, 24, hasSoftHyphens, width);
		}
	}

	// finds the last alignment tag ({l}, {c} or {i}) of the current paragraph
	private static final void updateAlignTag(String s, int from) {
		for (int i = from; i >= 0; i--) {
			char ch;
			if ((ch = s.charAt(i)) == '|') {
				alignTag = '\0';
				return;
			}
			char tag;
			if (ch == '}' && i > 1 && s.charAt(i - 2) == '{'
					&& ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				alignTag = tag;
				return;
			}
		}
		alignTag = '\0';
	}

	public static Layer createLayer() {
		return new Layer(0);
	}

	public static Layer createFlaggedLayer() {
		Layer layer;
		(layer = new Layer(0)).transparent = true;
		return layer;
	}

	public static void initLayers() {
		initLayer(createLayer(), 0, 7881428204847235L, 10, 8, 11);
		// Layers 1 to 3 are the transparent ones.
		initLayer(createFlaggedLayer(), 1, 7881428204847235L, 10, 8, 11);
		initLayer(createFlaggedLayer(), 2, 5911060419051570L, 0, 0, 11);
		initLayer(createFlaggedLayer(), 3, 7881428204847235L, 0, 0, 11);
	}
}
