import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQpuqu instance;
    /**
     * tick, paintFrame, pause, initialize and shutdown all serialize on this object.
     */
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int offsetX;
    public static int offsetY;
    /**
     * Entries equal to 0 are treated as empty and removed in tick.
     */
    public static final int[] eventQueue = new int[16];
    public static int eventQueueSize;
    public static int frameState;
    /**
     * A single channel, so the sound loops run to 1 even though the level arrays hold 3.
     */
    public static final SoundChannel[] soundChannels = new SoundChannel[1];
    public static boolean soundInterrupted;
    private static int[] channelLevels = {3, 3, 3};
    private static int[] channelDefaultLevels = {3, 3, 3};
    public static boolean[] channelTriggered = new boolean[3];
    private static int[] channelSounds = {-1, -1, -1};
    public static final int[] textOffsets = new int[616];
    public static final byte[] resourceData;
    public static int scrollX;
    public static int scrollY;
    private static long startTime;
    public static byte[][] outfitData;
    public static byte[][] outfitParts;
    public static byte[][] palettes;
    public static byte[][] paletteMappings;
    public static Image[] outfitImages;
    public static byte[] outfitFlags;
    public static int outfitCount;
    public static int selectedOutfit;
    public static byte[][] glyphWidths;
    public static short[][] glyphWidthRanges;
    public static byte[][] glyphShifts;
    public static short[][] glyphShiftRanges;
    public static byte[][] fontDescriptors;
    public static byte[][] bitmapFontData;
    public static short[][] bitmapFontRanges;
    public static Font[] fonts;
    public static String currentText;
    public static int pendingAction;
    private static long lastFrameTime;
    private static long pauseTime;
    private static long frameDelay;
    public static int[][] tables;
    public static int[] tableColumns;
    public static int updateCount;
    private static final Layer[] layers;
    private static short[] lookupTable;
    private static char separatorChar;
    public static int screen10Choice;
    public static int screen45Choice;
    public static int extraChoice;
    public static int screen6Choice;
    public static int screen11Choice;
    public static int screen12Choice;
    public static int screen13Choice;
    public static int screen14Choice;
    public static int slotChoice;
    public static int screen9Choice;
    public static int screen15Choice;
    public static int languageChoice;
    /**
     * Four slots: slot 1 loads resources and slot 3 runs gameLoop. Slots 0 and 2 return at once.
     */
    public static Thread[] threads;
    public static Image[] splashImages;
    public static int splashStep;
    public static int tickCount;
    // estado da aplicacao: 0 = nao iniciada, 1 = ativa, 2 = pausada
    public static volatile int appState;
    private static boolean pauseLocked;
    public static int[] screenSelections;
    public static final Clock clock;
    public static int currentScreen;
    private static int[] commandTargets;
    public static int[] menuItems;
    private static int menuItemCount;
    public static int timeStart;
    public static int timeEnd;
    public static boolean vibrationEnabled;
    public static boolean hintsEnabled;
    public static boolean demoMode;
    public static boolean firstRun;
    public static String[] textLines;
    public static byte gameMode;
    public static boolean gameStarted;
    public static boolean gameOver;
    public static byte playerIndex;
    public static byte[] playerStats;
    public static byte roundNumber;
    public static byte[] roundResults;
    public static int[] scores;
    public static int[] bestScores;
    public static boolean[] unlockedItems;
    public static byte[] itemLevels;
    public static byte stageIndex;
    public static byte[] stageOrder;
    public static byte opponentIndex;
    public static byte turnIndex;
    public static byte[] opponentOrder;
    public static byte[] rankings;
    public static byte[][] statTable;
    public static int[] totals;
    public static byte[] rewardFlags;
    public static PlayerProfile profile;
    public static long sessionStart;
    public static byte[][] saveSlots;
    public static long bestTime;
    public static final int[] thresholds;
    public static long lastSaveTime;
    public static long totalPlayTime;
    public static int[] unlockCosts;

    /**
     * Screens without generated text give null.
     */
    public final String getScreenText() {
        switch (currentScreen) {
            case 22:
                return getScreen22Text();
            case 30:
                return getScreen30Text();
            case 33:
                return getScreen33Text();
            case 34:
                return getScreen34Text();
            case 35:
                return getScreen35Text();
            case 36:
                return getScreen36Text();
            case 40:
                return getScreen40Text();
            case 56:
                return getScreen56Text();
            case 57:
                return getScreen57Text();
            case 58:
                return getScreen58Text();
            case 72:
                return getScreen72Text();
            case 78:
                return getScreen78Text();
            case 80:
                return getScreen80Text();
            case 87:
                return getScreen87Text();
            case 90:
                return getScreen90Text();
            case 95:
                return getScreen95Text();
            case 104:
                return getScreen104Text();
            case 105:
                return getScreen105Text();
            case 106:
                return getScreen106Text();
            case 112:
                return getScreen112Text();
            case 115:
                return getScreen115Text();
            case 122:
                return getScreen122Text();
            case 126:
                return getScreen126Text();
            case 127:
                return getScreen127Text();
            case 131:
                return getScreen131Text();
            case 132:
                return getScreen132Text();
            case 133:
                return getScreen133Text();
            case 136:
                return getScreen136Text();
            case 140:
                return getScreen140Text();
            case 145:
                return getScreen145Text();
            default:
                return null;
        }
    }

    /**
     * Screens 17, 18, 19, 81 and 134 share slotChoice, and 48 and 49 share screen9Choice. Unlisted
     * screens use screenSelections indexed by currentScreen.
     */
    public static final int getCurrentChoice() {
        switch (currentScreen) {
            case 6:
                return screen6Choice;
            case 9:
                return screen9Choice;
            case 10:
                return screen10Choice;
            case 11:
                return screen11Choice;
            case 12:
                return screen12Choice;
            case 13:
                return screen13Choice;
            case 14:
                return screen14Choice;
            case 15:
                return screen15Choice;
            case 17:
                return slotChoice;
            case 18:
                return slotChoice;
            case 19:
                return slotChoice;
            case 45:
                return screen45Choice;
            case 48:
                return screen9Choice;
            case 49:
                return screen9Choice;
            case 81:
                return slotChoice;
            case 134:
                return slotChoice;
            case 141:
                return languageChoice;
            default:
                return getScreenSelection();
        }
    }

    public static final void setCurrentChoice(int value) {
        // The old value is read through the same mapping, so onChoiceChanged fires only on a real
        // change.
        int previous = getCurrentChoice();
        switch (currentScreen) {
            case 6:
                screen6Choice = value;
                break;
            case 9:
                screen9Choice = value;
                break;
            case 10:
                screen10Choice = value;
                break;
            case 11:
                screen11Choice = value;
                break;
            case 12:
                screen12Choice = value;
                break;
            case 13:
                screen13Choice = value;
                break;
            case 14:
                screen14Choice = value;
                break;
            case 15:
                screen15Choice = value;
                break;
            case 17:
                slotChoice = value;
                break;
            case 18:
                slotChoice = value;
                break;
            case 19:
                slotChoice = value;
                break;
            case 45:
                screen45Choice = value;
                break;
            case 48:
                screen9Choice = value;
                break;
            case 49:
                screen9Choice = value;
                break;
            case 81:
                slotChoice = value;
                break;
            case 134:
                slotChoice = value;
                break;
            case 141:
                languageChoice = value;
                break;
            default:
                setScreenSelection(value);
                break;
        }
        if (value != previous) {
            onChoiceChanged();
        }
    }

    public static final int getChoiceCount() {
        switch (currentScreen) {
            case 6:
                return 3;
            case 9:
                if (currentScreen == 49) {
                    return 4;
                }
                return 7;
            case 10:
                return 2;
            case 11:
                return getScreen11ChoiceCount();
            case 12:
                return getScreen12ChoiceCount();
            case 13:
                return countEntries(profile.characters);
            case 14:
                return countEntries(profile.outfits);
            case 15:
                return instance.getScreen15ChoiceCount();
            case 17:
                return getSlotChoiceCount();
            case 18:
                return getSlotChoiceCount();
            case 19:
                return getSlotChoiceCount();
            case 45:
                return 13;
            case 48:
                if (currentScreen == 49) {
                    return 4;
                }
                return 7;
            case 49:
                if (currentScreen == 49) {
                    return 4;
                }
                return 7;
            case 81:
                return getSlotChoiceCount();
            case 134:
                return getSlotChoiceCount();
            case 141:
                return getLanguageCount();
            default:
                return getMenuItemCount();
        }
    }

    public static final int getChoiceLimit(int index) {
        switch (currentScreen) {
            case 12:
                return getScreen12ChoiceLimit();
            case 13:
                return getScreen13ChoiceLimit();
            case 14:
                return getScreen14ChoiceLimit();
            case 17:
                return getSlotChoiceLimit();
            case 18:
                return getSlotChoiceLimit();
            case 19:
                return getSlotChoiceLimit();
            case 81:
                return getSlotChoiceLimit();
            case 134:
                return getSlotChoiceLimit();
            default:
                return getDefaultChoiceLimit(index);
        }
    }

    public static final String getChoiceLabel(int index) {
        switch (currentScreen) {
            case 6:
                return getScreen6Label(index);
            case 9:
                return getScreen9Label(index);
            case 10:
                return getScreen10Label(index);
            case 11:
                return getScreen11Label(index);
            case 12:
                return getScreen12Label(index);
            case 13:
                return getScreen13Label(index);
            case 14:
                return getScreen14Label(index);
            case 15:
                return instance.getScreen15Label(index);
            case 17:
                return getSlotLabel(index);
            case 18:
                return getSlotLabel(index);
            case 19:
                return getSlotLabel(index);
            case 45:
                return getScreen45Label(index);
            case 48:
                return getScreen9Label(index);
            case 49:
                return getScreen9Label(index);
            case 81:
                return getSlotLabel(index);
            case 134:
                return getSlotLabel(index);
            case 141:
                return getLanguageNames()[index];
            default:
                return getMenuItemLabel(index);
        }
    }

    public final void runTask(int task) {
        try {
            switch (task) {
                case 0:
                    return;
                case 1:
                    {
                        // The loader waits 500 ms before reading resources.
                        Thread.sleep(500L);
                        loadResource("/fnt");
                        // Bytes 0 to 2 of the resource are not read. Byte 3 holds the font count,
                        // so parsing starts at 4.
                        int pos = 4;
                        byte fontCount = resourceData[3];
                        glyphWidthRanges = new short[fontCount][];
                        glyphWidths = new byte[fontCount][];
                        glyphShiftRanges = new short[fontCount][];
                        glyphShifts = new byte[fontCount][];
                        for (int font = 0; font < fontCount; font++) {
                            // Two bytes ahead of each font's tables are skipped unread.
                            pos += 2;
                            pos = readGlyphTable(font, glyphWidths, glyphWidthRanges, pos);
                            pos = readGlyphTable(font, glyphShifts, glyphShiftRanges, pos);
                            int languageCount = getLanguageCount();
                            for (int language = 0; language < languageCount; language++) {
                                // Each language block has a count byte, then 4-byte entries. Only
                                // the block of the current language is applied; the others are
                                // stepped over, which keeps pos in step.
                                byte entryCount = readByte(resourceData, pos);
                                pos++;
                                for (int entry = 0; entry < entryCount; entry++) {
                                    if (language == getLanguageIndex()) {
                                        char ch = readChar(resourceData, pos);
                                        pos += 2;
                                        byte width = readByte(resourceData, pos);
                                        pos++;
                                        byte shift = readByte(resourceData, pos);
                                        pos++;
                                        int widthRange = findRange(glyphWidthRanges[font], ch);
                                        // Range triples hold a start at element 0 and a base slot
                                        // at element 2. The slot is base + ch - start, so start
                                        // 65, base 10 and ch 67 give slot 12. Element 1 is not
                                        // read here.
                                        glyphWidths[font][glyphWidthRanges[font][widthRange * 3 + 2] + ch
                                                - glyphWidthRanges[font][widthRange * 3 + 0]] = width;
                                        int shiftRange = findRange(glyphShiftRanges[font], ch);
                                        glyphShifts[font][glyphShiftRanges[font][shiftRange * 3 + 2] + ch
                                                - glyphShiftRanges[font][shiftRange * 3 + 0]] = shift;
                                    } else {
                                        // entrada de outro idioma: caractere (2) + largura (1) + deslocamento (1)
                                        pos += 4;
                                    }
                                }
                            }
                        }
                        byte bitmapFontCount;
                        // The bitmap font count comes straight after the last font's language
                        // blocks, so the reads above must consume exactly their own bytes.
                        bitmapFontRanges = new short[bitmapFontCount = resourceData[pos++]][];
                        bitmapFontData = new byte[bitmapFontCount][];
                        for (int font = 0; font < bitmapFontCount; font++) {
                            pos += 2;
                            short length = readShort(resourceData, pos);
                            pos += 2;
                            fontDescriptors[font] = new byte[length];
                            System.arraycopy(resourceData, pos, fontDescriptors[font], 0, length);
                            pos += length;
                            // A glyph table follows only when descriptor byte 0 is 1 and byte 10
                            // is 1. Any other font leaves its bitmapFontData and bitmapFontRanges
                            // entries null.
                            if (fontDescriptors[font][0] == 1 && fontDescriptors[font][10] == 1) {
                                pos = readGlyphTable(font, bitmapFontData, bitmapFontRanges, pos);
                            }
                        }
                        // Eleven descriptor slots are walked. Only type 0 descriptors become
                        // system fonts; the rest keep their fonts entry as is.
                        for (int font = 0; font < 11; font++) {
                            if (fontDescriptors[font][0] == 0) {
                                // face, estilo e tamanho vem empacotados num unico byte
                                byte style = fontDescriptors[font][1];
                                // The masks pick the MIDP face (0x60), style (7) and size (0x18)
                                // bits. Byte 0x41 gives proportional, bold, medium.
                                fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                            }
                        }
                        // The first 3 bytes of the outfits stream are skipped, then a 16-bit part
                        // count follows.
                        DataInputStream stream;
                        (stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream("/outfits")))
                                .skipBytes(3);
                        outfitCount = stream.readUnsignedShort();
                        outfitParts = new byte[outfitCount][];
                        outfitFlags = new byte[outfitCount];
                        outfitImages = new Image[outfitCount];
                        for (int part = 0; part < outfitCount; part++) {
                            byte[] entry = new byte[5];
                            // Each part keeps 5 bytes. Bytes 2 to 4 come from the stream, and
                            // bytes 0 and 1 are filled from the header of the outfit that lists
                            // the part.
                            readBytes(stream, entry, 2, 3);
                            outfitParts[part] = entry;
                        }
                        int outfitTotal = stream.readUnsignedShort();
                        for (int outfit = 0; outfit < outfitTotal; outfit++) {
                            byte[] header = new byte[8];
                            readBytes(stream, header, 0, 8);
                            int rectCount;
                            // The & 0xff reads the rectangle count as 0 to 255, with 4 bytes per
                            // rectangle.
                            byte[] rects = new byte[(rectCount = stream.readByte() & 0xff) << 2];
                            readBytes(stream, rects, 0, rectCount << 2);
                            int pairCount;
                            byte[] pairs = new byte[(pairCount = stream.readUnsignedShort()) << 1];
                            readBytes(stream, pairs, 0, pairCount << 1);
                            // Layout: 8 header bytes, a count byte at 8, the rectangles, a
                            // big-endian 16-bit pair count, then 2 bytes per pair. Three rects and
                            // 5 pairs take 9+12+2+10 = 33 bytes.
                            byte[] data = new byte[9 + (rectCount << 2) + 2 + (pairCount << 1)];
                            outfitData[outfit] = data;
                            System.arraycopy(header, 0, data, 0, 8);
                            data[8] = (byte) rectCount;
                            System.arraycopy(rects, 0, data, 9, rectCount << 2);
                            data[9 + (rectCount << 2)] = (byte) (pairCount >> 8);
                            data[9 + (rectCount << 2) + 1] = (byte) pairCount;
                            System.arraycopy(pairs, 0, data, 9 + (rectCount << 2) + 2, pairCount << 1);
                            // A part listed by several outfits ends with the header bytes 0 and 1
                            // of the last outfit read.
                            int partCount = getOutfitPartCount(outfit);
                            for (int index = 0; index < partCount; index++) {
                                int part = getOutfitPart(outfit, index);
                                outfitParts[part][0] = header[0];
                                outfitParts[part][1] = header[1];
                            }
                        }
                        int paletteCount;
                        palettes = new byte[paletteCount = stream.readUnsignedShort()][];
                        paletteMappings = new byte[paletteCount][];
                        for (int palette = 0; palette < paletteCount; palette++) {
                            int colorBytes;
                            // Three bytes per palette entry, so 16 entries read 48 bytes. A zero
                            // mapping length leaves that paletteMappings entry null.
                            byte[] colors = new byte[colorBytes = stream.readUnsignedShort() * 3];
                            readBytes(stream, colors, 0, colorBytes);
                            palettes[palette] = colors;
                            int mappingLength;
                            if ((mappingLength = stream.readUnsignedShort()) > 0) {
                                byte[] mapping = new byte[mappingLength];
                                readBytes(stream, mapping, 0, mappingLength);
                                paletteMappings[palette] = mapping;
                            }
                        }
                        stream.close();
                        loadOutfitGraphics();
                        loadSounds();
                        // Three leading bytes of the text resource are read and ignored.
                        DataInputStream textStream;
                        (textStream = new DataInputStream(((Object) instance).getClass()
                                .getResourceAsStream(new StringBuffer().append('/').append(getTextResourceName()).toString())))
                                .readUnsignedByte();
                        textStream.readUnsignedByte();
                        textStream.readUnsignedByte();
                        int textCount = textStream.readUnsignedShort();
                        // The text header is 3 bytes plus a 2-byte count, so records start at 5.
                        // Each record is id (2), length (2), body. The offset stored points at the
                        // length field: with length L, the first record stores 7 and the next id
                        // sits at 9+L.
                        int offset = 5;
                        for (int text = 0; text < textCount; text++) {
                            int textId = textStream.readUnsignedShort();
                            offset += 2;
                            // Ids index textOffsets directly, so every id must be below 616.
                            textOffsets[textId] = offset;
                            int length = textStream.readUnsignedShort();
                            textStream.skipBytes(length);
                            offset += 2 + length;
                        }
                        textStream.close();
                        // aguarda ate completar 12 segundos desde o inicio
                        for (int wait = 12000 - getElapsedTime(); wait >= 100; wait = 12000 - getElapsedTime()) {
                            Thread.sleep(wait);
                        }
                        // The screen switch takes lock so it cannot interleave with tick or
                        // paintFrame.
                        synchronized (lock) {
                            gotoScreen(74);
                        }
                        break;
                    }
                case 2:
                    return;
                case 3:
                    gameLoop();
                    break;
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            // Any failure, checked or not, leaves through rethrow. run then swallows Exceptions
            // for this thread only.
            throw rethrow(undeclared);
        }
    }

    public final void run() {
        int slot;
        // A thread looks up its own slot among the 4. If the slot was cleared or reused before it
        // got here, it exits without running a task.
        synchronized (threads) {
            Thread thread = Thread.currentThread();
            int index = 0;
            int found;
            while (true) {
                if (index >= 4) {
                    found = -1;
                    break;
                }
                if (threads[index] == thread) {
                    found = index;
                    break;
                }
                index++;
            }
            slot = found;
            if (found == -1) {
                return;
            }
        }
        try {
            runTask(slot);
        } catch (Exception ignored) {
            // falhas da tarefa encerram apenas esta thread
        }
        synchronized (threads) {
            // The slot is cleared only if it still holds this thread. A newer thread started in
            // the same slot is kept.
            if (!isThreadReplaced(slot)) {
                clearThread(slot);
            }
        }
    }

    public static final boolean isThreadReplaced(int slot) {
        boolean replaced;
        synchronized (threads) {
            replaced = threads[slot] != Thread.currentThread();
        }
        return replaced;
    }

    public static final void clearThread(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    public static final void startThread(int slot) {
        startThreadWithPriority(slot, 1);
    }

    public static final void startThreadWithPriority(int slot, int priority) {
        // Priority 1 is Thread.MIN_PRIORITY.
        Thread thread;
        (thread = new Thread(instance)).setPriority(priority);
        // The thread is stored before start so that run can find its own slot.
        synchronized (threads) {
            threads[slot] = thread;
        }
        thread.start();
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void startApp() {
        initialize();
    }

    public static void releaseSplashImages() {
        splashImages = null;
    }

    public static final void clearScreen(int mode) {
        // 16777215 is 0xFFFFFF, white.
        int color = 16777215;
        setClip(graphics, 0, 0, 176, 208);
        graphics.setColor(color);
        fillRect(graphics, 0, 0, 176, 208);
    }

    public void pauseApp() {
        synchronized (lock) {
            enterPause();
        }
    }

    public static final void tick() {
        synchronized (lock) {
            tickCount++;
            if (AppTHQpuqu.eventQueueSize != 0) {
                handleKeys();
                handleEvents();
                // Handlers run first, then the queue is compacted and eventQueueSize recounted.
                // Zero entries are dropped and order is kept: [5,0,7] with size 3 becomes [5,7,0]
                // with size 2.
                int size = AppTHQpuqu.eventQueueSize;
                AppTHQpuqu.eventQueueSize = 0;
                // remove as entradas vazias, compactando a fila
                for (int index = 0; index < size; index++) {
                    if (eventQueue[index] == 0) {
                        for (int next = index + 1; next < size; next++) {
                            eventQueue[next - 1] = eventQueue[next];
                        }
                        eventQueue[size - 1] = 0;
                        size--;
                        index--;
                    } else {
                        AppTHQpuqu.eventQueueSize++;
                    }
                }
            }
            for (int channel = 0; channel < 1; channel++) {
                SoundChannel sound;
                // An active channel whose player reports media time -1 pauses the app and ends the
                // sound loop for this tick.
                if ((sound = soundChannels[0]) != null && sound.getPlayer() != null && sound.isActive()
                        && sound.getMediaTime() == -1L) {
                    enterPause();
                    break;
                }
                if (sound != null && sound.isActive()) {
                    sound.update();
                }
            }
            // Triggers only live for one tick.
            for (int channel = 0; channel < 3; channel++) {
                channelTriggered[channel] = false;
            }
            return;
        }
    }

    public static final void syncWithLock() {
        // The empty block just waits until the current holder of lock lets go.
        synchronized (lock) {}
    }

    public static final void requestPause() {
        synchronized (lock) {
            enterPause();
        }
    }

    public static final void paintFrame(Graphics g, int x, int y) {
        synchronized (lock) {
            paintScene(g, x, y);
            if (isPaused()) {
                drawPauseBar(g);
            }
            paintHud(g, x, y);
            paintOverlay(g, x, y);
        }
    }

    private static final void drawPauseBar(Graphics g) {
        // The bar is anchored to the bottom of the 176x208 screen; a height of 44 starts it at y
        // 164. Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
        int height = pickSize(44, 69);
        g.setColor(0);
        fillRect(g, 0, 208 - height, 176, height);
        g.setColor(13421772);
        drawLine(g, 1, 208 - height + 2, 174, 208 - height + 2);
        g.setFont(getBarFont());
        g.drawString(getPauseTitle(), 88, 208 - height + 6, 17);
        g.drawString(getPauseHint(), 2, 206, 36);
    }

    public static final boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Acts only from the paused state: it restarts the loop in slot 3 and resumes the single sound
     * channel.
     */
    public static final void resumeApp(boolean fromStart) {
        releaseKeys();
        stopVibration();
        if (appState == 2) {
            appState = 1;
            clock.resume();
            startThread(3);
            soundInterrupted = false;
            for (int channel = 0; channel < 1; channel++) {
                if (soundChannels[0] != null) {
                    soundChannels[0].resume();
                }
            }
            invalidate(true);
            canvas.refresh();
        }
    }

    /**
     * Does nothing while pauseLocked is set or unless the app is active. Clearing slot 3 makes
     * isThreadReplaced(3) true for the running loop thread.
     */
    public static final void enterPause() {
        if (pauseLocked) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            releaseKeys();
            stopVibration();
            stopAllSounds();
            invalidate(true);
            clock.pause();
            clearThread(3);
            canvas.refresh();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            clock.stop();
            clearThread(3);
            // On screen 88 the settings are not saved.
            if (currentScreen == 88) {
                return;
            }
            saveSettings();
            return;
        }
    }

    public final void initialize() {
        synchronized (lock) {
            // This runs only once. State 2 is set first because resumeApp acts only in state 2;
            // resumeApp then moves to state 1 and starts the loop in slot 3.
            if (appState == 0) {
                appState = 2;
                instance = this;
                display = Display.getDisplay(this);
                canvas = new GameCanvas();
                loadResource("/db");
                int pos = 4;
                byte tableCount;
                tables = new int[tableCount = resourceData[3]][];
                tableColumns = new int[tableCount];
                for (int table = 0; table < tableCount; table++) {
                    byte columnCount;
                    byte[] columnSizes = new byte[columnCount = resourceData[pos++]];
                    for (int column = 0; column < columnCount; column++) {
                        columnSizes[column] = resourceData[pos++];
                    }
                    int high;
                    int rowCount;
                    // The row count is big-endian unsigned 16-bit, and values holds rowCount *
                    // columnCount ints in row order.
                    int[] values = new int[(rowCount = (high = (resourceData[pos++] & 0xff) << 8) | resourceData[pos++] & 0xff)
                            * columnCount];
                    int index = 0;
                    for (int row = 0; row < rowCount; row++) {
                        for (int column = 0; column < columnCount; column++) {
                            // With size 2, bytes 0xFF 0x38 give (-1 << 8) | 0x38 = -200. A column
                            // size of 0 yields 0.
                            int value = 0;
                            // o primeiro byte de cada valor leva o sinal
                            for (int b = 0; b < columnSizes[column]; b++) {
                                int shifted = value << 8;
                                int next = resourceData[pos++];
                                // Only the bytes after the first are masked, so the first byte
                                // keeps its sign.
                                if (b > 0) {
                                    next &= 0xff;
                                }
                                value = shifted | next;
                            }
                            values[index++] = value;
                        }
                    }
                    tables[table] = values;
                    tableColumns[table] = columnCount;
                }
                resumeApp(true);
                display.setCurrent(canvas);
                splashImages = new Image[4];
                for (int splash = 0; splash < 4; splash++) {
                    splashImages[splash] = loadImage(new StringBuffer().append("/splash").append(splash + 1).append(".png").toString());
                }
                showSplash();
            }
        }
    }

    public static final int getClockTime() {
        return clock.time;
    }

    public static final int getElapsedTime() {
        return clamp(getClockTime() - timeStart, timeEnd - timeStart);
    }

    public static final int getTimeSpan() {
        return timeEnd - timeStart;
    }

    public static final String getLeftCommandLabel() {
        int textId;
        // -128 marks "no command". The left label falls back to slot 5, the right to slot 3, and
        // null means no label.
        if ((textId = commandTargets[0]) == -128) {
            textId = commandTargets[5];
        }
        if (textId == -128) {
            return null;
        }
        return getText(textId);
    }

    public static final String getRightCommandLabel() {
        int textId;
        if ((textId = commandTargets[1]) == -128) {
            textId = commandTargets[3];
        }
        if (textId == -128) {
            return null;
        }
        return getText(textId);
    }

    public static final boolean runCommand(int command) {
        int target;
        // With no target set, the screen stays and false is returned.
        if ((target = commandTargets[command]) == -128) {
            return false;
        }
        gotoScreen(target);
        return true;
    }

    public static final int getMenuItemCount() {
        return menuItemCount;
    }

    public static final int getScreenSelection() {
        return screenSelections[currentScreen];
    }

    public static final void setScreenSelection(int value) {
        screenSelections[currentScreen] = value;
        invalidate(false);
    }

    public static final String getMenuItemLabel(int index) {
        return getText(menuItems[index]);
    }

    public static final int getMenuItem(int index) {
        // An index at or past the count returns the same -128 marker instead of reading stale
        // entries.
        if (menuItemCount <= index) {
            return -128;
        }
        return menuItems[index];
    }
}
