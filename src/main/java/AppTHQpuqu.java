import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static boolean cheatsEnabled;
    public static int frameRate = 60;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQpuqu instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int selectedIndex;
    public static int offsetY2;
    public static int[] levels = new int[72];
    public static int stackTop;
    public static final int[] eventQueue = new int[16];
    public static int eventCount;
    public static int pendingCount;
    public static final Object[] slotObjects = new Object[15];
    public static final SoundDescriptor[] menuItems = new SoundDescriptor[15];
    public static final SoundChannel[] soundChannels = new SoundChannel[1];
    private static boolean[] flags3 = { true, true, true };
    private static boolean loaded;
    public static boolean soundInterrupted;
    private static int[] channelLevels = { 3, 3, 3 };
    private static int[] channelDefaultLevels = { 3, 3, 3 };
    public static boolean[] channelTriggered = new boolean[3];
    private static int[] channelSounds = { -1, -1, -1 };
    private static int modeOne = 1;
    private static int modeTwo = 2;
    private static int modeThree = 3;
    public static final String[] strings = new String[616];
    public static final int[] textOffsets = new int[616];
    private static String statusText;
    public static final int[] levelTable = new int[91];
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
    private static long startTime;
    private static boolean inGame;
    private static boolean dirty2;
    public static byte[][] outfitData;
    public static byte[][] outfitParts;
    public static byte[][] palettes;
    public static byte[][] paletteMappings;
    public static Image[] outfitImages;
    public static byte[] outfitFlags;
    public static int outfitCount;
    public static boolean dirty3;
    private static byte[] buffer;
    public static int spriteCount;
    public static int spriteIndex;
    public static boolean flipEnabled;
    public static byte[][] glyphWidths;
    public static short[][] glyphWidthRanges;
    public static byte[][] glyphShifts;
    public static short[][] glyphShiftRanges;
    public static byte[][] fontDescriptors;
    public static byte[][] bitmapFontData;
    public static short[][] bitmapFontRanges;
    public static Font[] fonts;
    public static String currentText;
    public static int cameraX;
    public static int cameraY;
    private static long gameKeyDown;
    private static long gameKeyUp;
    private static long keyDown;
    private static long keyDownNegative;
    private static long keyUp;
    private static long keyUpNegative;
    public static int frameCounter;
    public static int tickCounter;
    private static int cameraX2;
    public static int[][] tables;
    public static int[] tableColumns;
    public static int[] cellTable2;
    public static int menuCount;
    private static String languageCode;
    public static int menuIndex;
    private static String enabledLanguages;
    private static final Layer[] layers;
    private static short[] lineWidths;
    private static char separatorChar;
    private static int maxLineWidth;
    public static int screen10Choice;
    public static int screen45Choice;
    public static int extraChoice;
    public static int screen6Choice;
    public static int screen11Choice;
    public static int slotChoice;
    public static int screen9Choice;
    public static int screen15Choice;
    public static int spacing;
    public static Thread[] threads;
    public static Image[] splashImages;
    public static int splashStep;
    public static int tickCount;
    public static int threadState;
    public static volatile int appState;
    private static boolean pauseLocked;
    private static long[] timestamps;
    public static int[] screenSelections;
    public static final Stopwatch clock;
    public static int currentScreen;
    private static int pendingCommand;
    private static int[] commandTargets;
    public static int[] commandIds;
    private static int menuItemCount;
    public static int timeStart;
    public static int timeEnd;
    public static int tick;
    public static boolean repaintRequested;
    private static boolean fullRepaint;
    private static boolean wasDirty;
    public static Popup popup;
    private static int capacity;
    public static Layer activeLayer;
    private static int playerX;
    private static int playerY;
    public static boolean dirtyFlagA;
    public static boolean dirtyFlagB;
    public static boolean dirtyFlagC;
    private static boolean switchingScreen;
    private static int lastSelection;
    private static int[] timerTargets;
    public static final long[] startPositions;
    public static final long[] endPositions;
    public static StringBuffer textBuffer;
    public static StringBuffer lineBuffer;
    public static boolean compressedState;
    public static boolean settingsDirty;
    public static byte playerScore;
    public static byte opponentScore;
    public static boolean soundOn;
    public static String[] entryNames;
    public static int[][] entryValues;
    public static int entryCount;
    public static int entryIndex;
    public static int entryScroll;
    public static int entrySelection;
    public static byte[] saveData;
    public static byte saveVersion;
    public static byte saveSlot;
    public static int saveSize;
    public static boolean saveDirty;
    public static boolean saveLoaded;
    public static byte[] board;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapSize;
    public static long randomSeed;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int cursorSpeed;
    public static boolean cursorVisible;
    public static int viewX;
    public static int viewY;
    public static int viewTargetX;
    public static int viewTargetY;
    public static byte turnState;
    public static PlayerState[] players;
    public static byte curDir;
    public static byte[] pieceOrder;
    public static byte gameMode;
    public static boolean moveActive;
    public static boolean movePending;
    public static int moveFrom;
    public static int moveTo;
    public static boolean moveValid;
    public static byte[] teamScores;
    public static int turnNumber;
    public static byte currentTeam;
    public static boolean gameOver;
    public static boolean gameWon;
    public static int winnerIndex;
    public static int loserIndex;
    public static boolean replayMode;
    public static boolean demoMode;
    public static byte difficulty;
    public static int[][] cellInfo;
    public static byte[] rowCounts;
    public static byte[] typeCounts;
    public static int cellCount;
    public static int[] cellScores;
    public static int[] cellWeights;
    public static int bestCell;
    public static boolean[] rowFlags;
    public static byte[] cellOwners;
    public static byte ownerCount;
    public static Stopwatch childNode;
    public static boolean animating;
    public static boolean animationDone;
    public static boolean effectActive;
    public static boolean effectDone;
    public static int animX;
    public static int animY;
    public static int goldGained;
    public static int experienceGained;
    public static boolean hintActive;
    public static int hintCell;
    public static boolean hintShown;
    public static int hintTimer;
    public static long hintStartTime;
    public static long hintEndTime;
    public static byte[] historyBytes;
    public static byte historyCount;
    public static boolean historyFull;
    public static byte historyIndex;
    public static int historyOffset;
    public static byte bonusType;
    public static byte bonusLevel;
    public static byte bonusCount;
    public static byte bonusIndex;
    public static byte bonusState;
    public static byte[] slotTypes;
    public static byte[] slotLevels;
    public static byte[] slotCounts;
    public static byte[] slotIndices;
    public static byte[] slotStates;
    public static byte[][] slotGrid;
    public static byte[] slotFlags;
    public static int[] slotTimers;
    public static int[][] slotPositions;
    public static int slotSelection;
    public static byte slotMode;
    public static boolean slotLocked;
    public static int dragX;
    public static int dragY;
    public static byte[] frameBytes;
    public static byte[] firstRuneData;
    public static PlayerState player;
    public static PlayerState opponent;
    public static PlayerState hoverPiece;
    public static long moveStartTime;
    public static long moveEndTime;
    public static byte moveStep;
    public static byte[][] movePaths;
    public static boolean pathFound;
    public static boolean pathBlocked;
    public static byte pathLength;
    public static byte[] pathSteps;
    public static boolean comboActive;
    public static int comboCount;
    public static boolean comboShown;
    public static boolean comboDone;
    public static long comboTime;
    public static boolean bonusActive;
    public static byte[] programCode;
    public static byte[] attackMap;
    public static byte[] bonusValues;
    public static StringBuffer scoreText;
    private static boolean scoreChanged;
    public static final byte[] tileMapping;
    public static final int[] tilePatterns;
    public static int scoreValue;
    public static int displayedScore;
    public static int highScore;
    public static int targetScore;
    public static byte levelIndex;
    public static byte levelStage;
    public static long levelStartTime;
    public static long levelTime;
    public static long levelBestTime;
    public static boolean levelComplete;
    public static byte[] levelStars;
    public static byte starCount;
    public static boolean timerRunning;
    public static long timerStart;
    public static boolean timerPaused;
    public static boolean timerExpired;
    public static int popupX;
    public static int popupY;
    public static int popupTimer;
    public static boolean popupVisible;
    public static boolean popupClosing;
    private static Image[] backBuffers;
    private static Graphics[] backGraphics;
    private static Graphics bufferGraphics;
    public static byte layerMask;
    public static boolean bufferReady;
    public static boolean bufferDirty;
    public static final int scaleFactor;
    public static Layer session;
    private static int opponentX;
    public static int opponentTargetX;
    public static int opponentTargetY;
    private static int opponentY;
    public static int opponentSpeed;
    public static int opponentState;
    public static boolean opponentActive;
    private static int menuScroll;
    private static int menuTarget;
    public static boolean textClipped;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int dialogTimer;
    public static int[] menuItemIds;
    public static int menuSelection;
    public static boolean menuChanged;
    public static boolean menuClosing;
    public static int pendingMenu;
    public static boolean menuAnimating;
    public static int menuAnimX;
    public static int menuAnimY;
    public static int menuAnimFrame;
    public static boolean dialogOpen;
    public static boolean dialogConfirmed;
    public static int dialogResult;
    public static String dialogTitle;
    public static String dialogText;
    public static boolean dialogWaiting;
    private static boolean dialogBlocked;
    public static boolean tutorialActive;
    public static boolean tutorialDone;
    public static int exitX;
    public static int activeFlags;
    public static boolean hasExtendedBlock;
    public static byte lastMoveX;
    public static byte lastCaptured;
    private static boolean firstRun;
    public static boolean blockedFlag;

    public static boolean mustExitForRequest;
    public static int cursorIndex;
    static {
        // Sine table in 16.16 fixed point, one entry per degree, built by
        // rotating a 24-bit fixed point vector by one degree per step.
        long sin = 0L;
        long cos = 16777216L;
        long cosStep = 2555L;
        long sinStep = 292802L;
        for (int degree = 0; degree < 90; degree++) {
            // The sine update must use the cosine from before this step. Reading the
            // already-rotated cos would skew every later entry.
            long previousCos = cos;
            // This is one step of a rotation by one degree: cosStep is about (1 - cos 1°) and
            // sinStep about sin 1°, both scaled by 2^24. So cos' = cos - (1 - cos1)·cos -
            // sin1·sin, and sin' follows the same pattern.
            cos -= (cosStep * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * previousCos >> 24) - (cosStep * sin >> 24);
            // Shifting right by 8 turns 24-bit fractions into 16.16. Entry 0 keeps the array
            // default of 0, and entries 1..90 cover 1°..90°, which is why the table has 91 slots.
            // Entry 90 lands close to 65536.
            levelTable[degree + 1] = (int) (sin >> 8);
        }
        counters = new int[2];
        resourceData = new byte[36608];
        inGame = false;
        outfitData = new byte[98][];
        fontDescriptors = new byte[11][];
        fonts = new Font[11];
        cameraX = -1;
        cameraY = -1;
        cellTable2 = new int[36608];
        layers = new Layer[4];
        lineWidths = new short[20];
        threads = new Thread[4];
        appState = 0;
        timestamps = new long[146];
        screenSelections = new int[146];
        clock = new Stopwatch(null);
        currentScreen = 0;
        pendingCommand = -1;
        commandTargets = new int[6];
        commandIds = new int[16];
        timeEnd = Integer.MAX_VALUE;
        switchingScreen = false;
        lastSelection = -128;
        timerTargets = new int[146];
        // Each entry packs two ints, the first in the high 32 bits and the second in the low 32
        // bits. The & binds before the |, and the mask stops a negative low value from
        // sign-extending over the high half. For example, the third entry holds 17 high and 56
        // low.
        startPositions = new long[] { (long) 0 << 32 | 0 & 0xffffffffL, (long) 0 << 32 | 0 & 0xffffffffL,
                (long) 17 << 32 | 56 & 0xffffffffL, (long) 1 << 32 | 0 & 0xffffffffL, (long) 88 << 32 | 0 & 0xffffffffL };
        endPositions = new long[] { (long) 84 << 32 | 23 & 0xffffffffL, (long) 84 << 32 | 23 & 0xffffffffL,
                (long) 142 << 32 | 141 & 0xffffffffL, (long) 87 << 32 | 57 & 0xffffffffL,
                (long) 87 << 32 | 57 & 0xffffffffL };
        textBuffer = new StringBuffer(1000);
        lineBuffer = new StringBuffer(100);
        new StringBuffer(6);
        entryNames = new String[50];
        entryValues = new int[50][6];
        board = new byte[64];
        teamScores = new byte[2];
        cellInfo = new int[64][5];
        rowCounts = new byte[8];
        typeCounts = new byte[5];
        cellScores = new int[64];
        cellWeights = new int[64];
        rowFlags = new boolean[8];
        cellOwners = new byte[64];
        childNode = new Stopwatch(clock);
        historyBytes = new byte[10];
        historyCount = 0;
        slotTypes = new byte[3];
        slotLevels = new byte[3];
        slotCounts = new byte[3];
        slotIndices = new byte[3];
        slotStates = new byte[3];
        slotGrid = new byte[3][4];
        slotFlags = new byte[3];
        slotTimers = new int[3];
        slotPositions = new int[3][2];
        comboCount = 0;
        bonusValues = new byte[4];
        scoreText = new StringBuffer(50);
        tileMapping = new byte[] { -1, 12, 7, 1, 10, 2, 0, -1, 1, -1, 12, 5, 8, -1, -1, -1, -1, 10, -1, -1, -1, -1, 2, 11,
                -1, 11, -1, -1, -1, -1, 8, 0, -1, 3, -1, 7, -1, -1, -1, 10, 4, 1, 9, -1, 6, -1, 5, -1, 0, -1, -1, 2 };
        tilePatterns = new int[] { packSixteenFields(0, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 0, 0, 0, 0),
                packSixteenFields(3, 0, 0, 3, 2, 0, 0, 3, 3, 2, 2, 0, 0, 0, 0, 0),
                packSixteenFields(2, 2, 0, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 0, 0, 0),
                -1431655766, 0, packSixteenFields(3, 3, 3, 3, 3, 0, 1, 3, 3, 3, 3, 1, 3, 0, 0, 0), 0,
                packSixteenFields(1, 1, 1, 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0),
                packSixteenFields(1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0),
                1431655765, packSixteenFields(0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0),
                packSixteenFields(3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0),
                packSixteenFields(2, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 0, 0, 0, 0) };
        levelStars = new byte[8];
        backBuffers = null;
        backGraphics = null;
        bufferGraphics = null;
        int numerator = 16;
        int numeratorFixed = 16 << 12;
        int denominator = 22;
        // 16/22 in 20.12 fixed point
        scaleFactor = (int) (((long) numeratorFixed << 12) / (22 << 12));
        pendingMenu = -1;
        firstRun = true;
    }

    /**
     * command must not be null because equals is called on it. Strings that match none of the
     * three cases are ignored.
     */
    public static void dispatchCommand(String command) {
        if (command.equals("puqula")) {
            clearLanguage();
            return;
        }
        if (command.equals("puqugd")) {
            performSecondaryCommand();
            return;
        }
        if (command.equals("puqugf")) {
            clearCompressed();
        }
    }

    // Without a "puqugd" store the settings take the values the sound channels start with.
    public static void performSecondaryCommand() {
        cancelKind1(3);
        cancelKind2(3);
        cancelKind0(3);
        slotLocked = false;
    }

    public final void advanceTurn() {
        // Any track other than 0 on the music channel starts tune 0, including the -1 that
        // resetMenuState leaves behind.
        if (getMenuState() != 0)
            playFirstSound();
    }

    public static void initGame() {
        Status.active = false;
        readCheatSetting();
        loadDemoMode();
        prepareResources();
        resetProfile();
        resetSubsystems();
    }

    // The text panels and the menu's drifting scenery.
    public static final void prepareResources() {
        initLayers();
        initSlides();
    }

    public static final void resetSubsystems() {
        resetCells();
        Particle.initPool();
        resetBonus();
        resetMenu();
        historyCount = 0;
        resetTimes();
    }

    public static final void readCheatSetting() {
        // instance must be assigned before this runs. A missing property leaves cheats off, and
        // only "TRUE" in exact case, after trimming, turns them on.
        String appProperty = instance.getAppProperty("Enable-Cheats");
        cheatsEnabled = appProperty != null && "TRUE".equals(appProperty.trim());
    }

    public static final long peekRect() {
        int i;
        // initCanvas leaves two base entries, so fewer than 6 means no frame has been pushed. In
        // that case the whole 176x208 screen is reported.
        if ((i = stackTop) < 6)
            return packRect(0, 0, 176, 208);
        // From the top frame this reads dx and dy at offsets -6 and -5 and w and h at -2 and -1.
        // The renderX and renderY entries in between are skipped.
        return packRect(levels[i - 6], levels[i - 5], levels[i - 2], levels[i - 1]);
    }

    public static final void pushRect(long rect, int x, int y) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        // The packed rect holds absolute coordinates. Subtracting the accumulated offsets makes
        // them relative to the current frame before the new translation is pushed.
        int top = ((int) (rect >> 32) & 0xffff) - offsetY2;
        int left = ((int) (rect >> 48) & 0xffff) - selectedIndex;
        pushTranslate(left + x, top + y, width, height, left, top);
    }

    /**
     * The frame order pushed is dx, dy, renderX, renderY, w, h. Skipping 2 drops w and h. The next
     * four reads return renderY, renderX, dy and dx in that order, whatever their local names say.
     * Each pop must match exactly one push.
     */
    public static final void popTranslate() {
        stackTop -= 2;
        int h = levels[--stackTop];
        int w = levels[--stackTop];
        int renderY = levels[--stackTop];
        int renderX = levels[--stackTop];
        // The enclosing frame's width and height sit just below this frame; for the outermost
        // frame they are the two base entries from initCanvas. The push narrowed the clip by
        // intersecting, while this resets it to the parent's full bounds.
        int clipH = levels[(stackTop - 1)];
        screenHeight = clipH;
        int clipW = levels[(stackTop - 2)];
        screenWidth = clipW;
        graphics.translate(-renderX, -renderY);
        setClipRect(graphics, 0, 0, clipW, clipH);
        selectedIndex -= w;
        offsetY2 -= h;
    }

    /**
     * Anchor bits follow the Graphics anchor values. RIGHT (8) takes precedence over HCENTER (1).
     * BOTTOM (32) takes precedence over VCENTER (2), which takes precedence over BASELINE (64).
     * Offsets are taken from the current frame's screenWidth and screenHeight.
     */
    public static final int drawText(int fontIndex, String text, int align) {
        if (text == null)
            return 0;
        int offX = 0;
        int offY = 0;
        if ((align & 0x8) != 0) {
            offX += screenWidth;
        } else if ((align & 0x1) != 0) {
            offX += screenWidth >> 1;
        }
        if ((align & 0x20) != 0) {
            offY += screenHeight;
        } else if ((align & 0x2) != 0) {
            offY += screenHeight >> 1;
        } else if ((align & 0x40) != 0) {
            offY += getTextWidth(fontIndex);
        }
        return drawString(fontIndex, text, offX, offY, align);
    }

    public static final long packRect(int x, int y, int width, int height) {
        // Each field is meant to fit in 16 bits, and the unpack methods mask every field back to
        // 0..65535. For example, packRect(0, 0, 176, 208) gives (176 << 16) | 208. width << 16 is
        // computed as an int, so width needs to stay below 32768, and height must not be negative.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int unpackX(long paramLong) {
        return (int) (paramLong >> 48) & 0xFFFF;
    }

    public static final int unpackY(long paramLong) {
        return (int) (paramLong >> 32) & 0xFFFF;
    }

    public static final int unpackWidth(long paramLong) {
        return (int) (paramLong >> 16) & 0xFFFF;
    }

    public static final int unpackHeight(long paramLong) {
        return (int) paramLong & 0xFFFF;
    }

    public static void initCanvas(Graphics g) {
        graphics = g;
        stackTop = 0;
        selectedIndex = 0;
        offsetY2 = 0;
        // These base entries give popTranslate of the outermost frame a parent width and height to
        // restore. Resetting stackTop here drops any frames left unpopped from the previous draw.
        levels[stackTop++] = 176;
        screenWidth = 176;
        levels[stackTop++] = 208;
        screenHeight = 208;
        if (isPaused()) {
            graphics.setColor(0);
            fillRect(graphics, 0, 0, 176, 208);
        }
    }

    /**
     * Each call uses 6 of the 72 slots. After the 2 base entries that leaves room for 11 nested
     * frames, and a 12th would run past the end of the array.
     */
    public static final void pushTranslate(int dx, int dy, int w, int h, int renderX, int renderY) {
        levels[stackTop++] = dx;
        levels[stackTop++] = dy;
        levels[stackTop++] = renderX;
        levels[stackTop++] = renderY;
        levels[stackTop++] = w;
        screenWidth = w;
        levels[stackTop++] = h;
        screenHeight = h;
        graphics.translate(dx, dy);
        clipRect(graphics, 0, 0, w, h);
        selectedIndex += renderX;
        offsetY2 += renderY;
    }

    public static final void pushEndMarker() {
        queueEnd();
    }

    public static final int getMenuState() {
        return channelSounds[1];
    }

    public static final void queueTimedEvent(int slot, int minLayer, int speed) {
        if (matchesKind(1, slot))
            enqueue(2, slot, minLayer, speed);
    }

    public static final void queueAction(int slot) {
        // The argument goes into the low 15-bit field, while the slot field is 63. During
        // cancellation this type 5 event therefore clears every earlier type 2 and type 5 event.
        enqueue(5, 63, 0, slot);
    }

    public static final void queueEnd() {
        // Once cancelled, this type 7 marker removes everything queued before it. When processed,
        // it runs resetMenuState.
        enqueue(7, 63, 0, 0);
    }

    public static final int getLayerSpeed() {
        return channelLevels[1];
    }

    /**
     * These wrappers differ only in the kind number passed to setLevel.
     */
    public static final void cancelKind1(int i) {
        setLevel(i, 1);
    }

    public static final void cancelKind2(int i) {
        setLevel(i, 2);
    }

    public static final void cancelKind0(int i) {
        setLevel(i, 0);
    }

    public static final boolean isSlotType1(int ix) {
        // ix must name a filled entry among the 15 in menuItems. These checks read the type field
        // with no null test.
        return menuItems[ix].channel == 1;
    }

    public static final boolean isSlotType2(int ix) {
        return menuItems[ix].channel == 2;
    }

    public static final boolean isSlotType0(int ix) {
        return menuItems[ix].channel == 0;
    }

    public static final void setAllLayers(boolean v) {
        setEnabled(v, 1);
        setEnabled(v, 2);
        setEnabled(v, 0);
    }

    public static final boolean hasAnyLayer() {
        return isLayer1Enabled() || isLayer2Enabled() || isLayer0Enabled();
    }

    public static final boolean isLayer1Enabled() {
        return isLayerEnabled(1);
    }

    public static final boolean isLayer2Enabled() {
        return isLayerEnabled(2);
    }

    public static final boolean isLayer0Enabled() {
        return isLayerEnabled(0);
    }

    private static final void enqueueEvent(int packed) {
        // At most 16 events are held, and any event queued once the array is full is dropped
        // without notice.
        if (eventCount < 16)
            eventQueue[eventCount++] = packed;
    }

    private static final void enqueue(int type, int slot, int minLayer, int speed) {
        enqueueEvent(packEvent(type, slot, minLayer, speed));
    }

    // Bits 28-31: type, 22-27: slot (63 = any), 15-21: layer, 0-14: speed
    private static final int packEvent(int type, int slot, int minLayer, int speed) {
        // Fields are not masked, so an out-of-range argument spills into the neighbouring field.
        // The decoders shift the masked type arithmetically, so only types 0..7 decode as
        // non-negative. For example, queueEnd packs 7 << 28 | 63 << 22 = 0x7FC00000.
        return type << 28 | slot << 22 | minLayer << 15 | speed << 0;
    }

    // Clears queued events before index end matching the type and slot; -1 matches any
    private static final void clearMatchingEvents(int end, int type, int slot) {
        for (int i = 0; i < end; i++) {
            if ((type == -1 || (eventQueue[i] & 0xf0000000) >> 28 == type)
                    && (slot == -1 || (eventQueue[i] & 0xfc00000) >> 22 == slot)) {
                eventQueue[i] = 0;
            }
        }
    }

    public static final void cancelSupersededEvents() {
        // The scan runs newest first, so a later event removes earlier ones it supersedes. Cleared
        // entries become 0, which decodes as type 0 and is ignored by both switches.
        for (int i = eventCount - 1; i >= 0; i--) {
            int slot;
            // Slot 63 is the wildcard. In that case the event clears matching earlier events in
            // every slot.
            if ((slot = (eventQueue[i] & 0xfc00000) >> 22) == 63)
                slot = -1;
            switch ((eventQueue[i] & 0xf0000000) >> 28) {
                case 1:
                    clearMatchingEvents(i, 1, slot);
                    break;
                case 2:
                    clearMatchingEvents(i, 2, slot);
                    break;
                case 3:
                    clearMatchingEvents(i, 3, slot);
                    break;
                case 4:
                    // Type 4 also removes earlier type 1 events for the same slot.
                    clearMatchingEvents(i, 1, slot);
                    clearMatchingEvents(i, 4, slot);
                    break;
                case 5:
                    // Type 5 removes earlier type 2 events in every slot, not only its own.
                    clearMatchingEvents(i, 2, -1);
                    clearMatchingEvents(i, 5, slot);
                    break;
                case 6:
                    clearMatchingEvents(i, 3, -1);
                    clearMatchingEvents(i, 6, slot);
                    break;
                case 7:
                    // Type 7 wipes every earlier event regardless of type or slot.
                    clearMatchingEvents(i, -1, -1);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void processEvents() {
        // The count is read once before the loop. Events queued by handlers during this pass wait
        // for the next one. This method zeroes entries but never lowers eventCount.
        int count = eventCount;
        for (int i = 0; i < count; i++) {
            switch ((eventQueue[i] & 0xf0000000) >> 28) {
                case 1:
                    runEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 2:
                    // Types 2 and 3 stay queued and are retried on each pass until runEvent
                    // reports true. All other handled types are consumed after a single run.
                    if (runEvent(eventQueue[i]))
                        eventQueue[i] = 0;
                    break;
                case 3:
                    if (runEvent(eventQueue[i]))
                        eventQueue[i] = 0;
                    break;
                case 4:
                    completeEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 5:
                    completeEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 6:
                    completeEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 7:
                    resetMenuState();
                    eventQueue[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private static final boolean isLayerEnabled(int layer) {
        // Valid layers are 0..2. All three start enabled.
        return flags3[layer];
    }

    private static final void resetMenuState() {
        // The loop body runs once. Only channel 0 exists, and it is faded out only when present
        // and active.
        for (byte b = 0; b < 1; b++) {
            if (soundChannels[0] != null && soundChannels[0].isActive())
                soundChannels[0].fadeOut(0);
        }
        // After this, getMenuState returns -1. That is non-zero, so advanceTurn will then call
        // playFirstSound.
        channelSounds[1] = -1;
        channelSounds[2] = -1;
    }

    /**
     * Screens without generated text give null.
     */
    public final String getScreenText() {
        switch (currentScreen) {
            case 22:
                return getCellText();
            case 30:
                return headerText();
            case 33:
                return captionText();
            case 34:
                return footerText();
            case 35:
                return extraText();
            case 36:
                return menuTitle();
            case 40:
                return getOutputText();
            case 56:
                return detailText();
            case 57:
                return infoText();
            case 58:
                return noteText();
            case 72:
                return buildText();
            case 78:
                return getOutput();
            case 80:
                return statsText();
            case 87:
                return getLiveUrlCopy();
            case 90:
                return versionText();
            case 95:
                return buildVersionDetail();
            case 104:
                return getCellText();
            case 105:
                return getCellText();
            case 106:
                return getCellText();
            case 112:
                return levelNameText();
            case 115:
                return getCellText();
            case 122:
                return levelDescription();
            case 126:
                return getCellText();
            case 127:
                return summaryText();
            case 131:
                return getCellText();
            case 132:
                return getVersionText();
            case 133:
                return getVersionTextCopy();
            case 136:
                return getUnlockedItemsText();
            case 140:
                return getLiveUrl();
            case 145:
                return buildInfoText();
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
                return extraChoice;
            case 13:
                return screen10Choice;
            case 14:
                return screen45Choice;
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
                return menuIndex;
            default:
                return getScreenSelection();
        }
    }

    // A list whose rows have a kind (getChoiceLimit) moves its choice here, and the text panel
    // shows the row now chosen.
    public static final void storeStateValue(int value) {
        setCurrentChoice(value);
        openTextPanel(getChoiceLimit(value), value);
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
                extraChoice = value;
                break;
            case 13:
                screen10Choice = value;
                break;
            case 14:
                screen45Choice = value;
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
                menuIndex = value;
                break;
            default:
                setScreenSelection(value);
                break;
        }
        if (value != previous) {
            restoreDefaults();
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
                return slotCount();
            case 12:
                return handCount();
            case 13:
                return countBits(player.spellBook);
            case 14:
                return countBits(player.skillMask);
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
                return minPlayers();
            case 13:
                return itemListKind();
            case 14:
                return skillListKind();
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

    // The screens with no limit of their own move the choice freely.
    public static final int getDefaultChoiceLimit(int index) {
        return 0;
    }

    public static final String getChoiceLabel(int index) {
        switch (currentScreen) {
            case 6:
                return tierLabel(index);
            case 9:
                return optionLabel(index);
            case 10:
                return toggleLabel(index);
            case 11:
                return itemLabel(index);
            case 12:
                return describeCard(index);
            case 13:
                return unlockedItemName(index);
            case 14:
                return skillName(index);
            case 15:
                return instance.getScreen15Label(index);
            case 17:
                return statusLabel(index);
            case 18:
                return statusLabel(index);
            case 19:
                return statusLabel(index);
            case 45:
                return modeLabel(index);
            case 48:
                return optionLabel(index);
            case 49:
                return optionLabel(index);
            case 81:
                return statusLabel(index);
            case 134:
                return statusLabel(index);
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
                            pos = loadFontTable(font, glyphWidths, glyphWidthRanges, pos);
                            pos = loadFontTable(font, glyphShifts, glyphShiftRanges, pos);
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
                                pos = loadFontTable(font, bitmapFontData, bitmapFontRanges, pos);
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
                        initGame();
                        // aguarda ate completar 12 segundos desde o inicio
                        for (int wait = 12000 - getElapsedTime(); wait >= 100; wait = 12000 - getElapsedTime()) {
                            Thread.sleep(wait);
                        }
                        // The screen switch takes lock so it cannot interleave with tick or
                        // paintFrame.
                        synchronized (lock) {
                            runCommand(74);
                        }
                        break;
                    }
                case 2:
                    return;
                case 3:
                    runLoop();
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

    // Lets any failure leave a method that declares no checked exception.
    public static final RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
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

    // Reloads a splash frame that was released.
    public static final void loadFrame(int frame) {
        if (splashImages[frame] == null) {
            splashImages[frame] = loadImage(new StringBuffer().append("/splash").append(frame + 1).append(".png").toString());
        }
    }

    public static void releaseSplashImages() {
        splashImages = null;
    }

    public static final void clearScreen(int mode) {
        // 16777215 is 0xFFFFFF, white.
        int color = 16777215;
        setClipRect(graphics, 0, 0, 176, 208);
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
            if (AppTHQpuqu.eventCount != 0) {
                cancelSupersededEvents();
                processEvents();
                // Handlers run first, then the queue is compacted and eventQueueSize recounted.
                // Zero entries are dropped and order is kept: [5,0,7] with size 3 becomes [5,7,0]
                // with size 2.
                int size = AppTHQpuqu.eventCount;
                AppTHQpuqu.eventCount = 0;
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
                        AppTHQpuqu.eventCount++;
                    }
                }
            }
            for (int channel = 0; channel < 1; channel++) {
                SoundChannel sound;
                // An active channel whose player reports media time -1 pauses the app and ends the
                // sound loop for this tick.
                if ((sound = soundChannels[0]) != null && sound.getSource() != null && sound.isActive()
                        && sound.getPosition() == -1L) {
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
            drawReport(g, x, y);
            drawPageText(g, x, y);
        }
    }

    private static final void drawPauseBar(Graphics g) {
        // The bar is anchored to the bottom of the 176x208 screen; a height of 44 starts it at y
        // 164. Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
        int height = max(44, 69);
        g.setColor(0);
        fillRect(g, 0, 208 - height, 176, height);
        g.setColor(13421772);
        drawLine(g, 1, 208 - height + 2, 174, 208 - height + 2);
        g.setFont(getDefaultFont());
        g.drawString(getPausedText(), 88, 208 - height + 6, 17);
        g.drawString(getResumeText(), 2, 206, 36);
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
            clock.start();
            startThread(3);
            soundInterrupted = false;
            for (int channel = 0; channel < 1; channel++) {
                if (soundChannels[0] != null) {
                    soundChannels[0].resume();
                }
            }
            requestRepaint(true);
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
            requestRepaint(true);
            clock.pause();
            clearThread(3);
            canvas.refresh();
        }
    }

    public static final void shutdown() {
        synchronized (lock) {
            clock.reset();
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
                    byte slotChoice;
                    byte[] columnSizes = new byte[slotChoice = resourceData[pos++]];
                    for (int column = 0; column < slotChoice; column++) {
                        columnSizes[column] = resourceData[pos++];
                    }
                    int high;
                    int screen9Choice;
                    // The row count is big-endian unsigned 16-bit, and values holds rowCount *
                    // columnCount ints in row order.
                    int[] values = new int[(screen9Choice = (high = (resourceData[pos++] & 0xff) << 8) | resourceData[pos++] & 0xff)
                            * slotChoice];
                    int index = 0;
                    for (int row = 0; row < screen9Choice; row++) {
                        for (int column = 0; column < slotChoice; column++) {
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
                    tableColumns[table] = slotChoice;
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

    // Sets up the screens' command slots; the language is asked for (screen 89) while it is not
    // settled; the splash screen's row in /db starts the loader thread.
    public static final void showSplash() {
        initBitmasks();
        navigate(initLanguage() ? 89 : 88);
    }

    public static final int getClockTime() {
        return clock.elapsed;
    }

    public static final int getElapsedTime() {
        return min(getClockTime() - timeStart, timeEnd - timeStart);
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
        return getString(textId);
    }

    public static final String getRightCommandLabel() {
        int textId;
        if ((textId = commandTargets[1]) == -128) {
            textId = commandTargets[3];
        }
        if (textId == -128) {
            return null;
        }
        return getString(textId);
    }

    public static final boolean handleKey(int command) {
        int target;
        // With no target set, the screen stays and false is returned.
        if ((target = commandTargets[command]) == -128) {
            return false;
        }
        runCommand(target);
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
        requestRepaint(false);
    }

    public static final String getMenuItemLabel(int index) {
        return getString(commandIds[index]);
    }

    public static final int getMenuItem(int index) {
        // An index at or past the count returns the same -128 marker instead of reading stale
        // entries.
        if (menuItemCount <= index) {
            return -128;
        }
        return commandIds[index];
    }

    /*
     * Packs sixteen 2-bit fields into an int, the first argument in the lowest bits
     */
    public final static int packSixteenFields(int i, int j, int k, int l, int p, int r, int v,
            int n, int m, int c, int b, int b2, int u, int s, int a, int as) {
        // Each field is expected in 0 to 3; a larger value spills into the next field. A value of
        // 2 or 3 in the last field sets the sign bit, so i = 1, as = 2 gives 0x80000001, a
        // negative int.
        return as << 30 | a << 28 | s << 26 | u << 24 | b2 << 22 | b << 20 | c << 18 | m << 16 | n << 14
                | v << 12 | r << 10 | p << 8 | l << 6 | k << 4 | j << 2 | i;
    }

    /**
     * Returns the pixel width of aStrLen characters of aStr from aStrOffset. aStr must be a String
     * or a char[], or the cast throws. A zero length returns 0 before any cast.
     */
    private static final int measureText2(int aFontIdx, Object aStr, int aStrOffset, int aStrLen) {
        if (aStrLen == 0) {
            return 0;
        }
        String oStr = null;
        char[] aStrChars = null;
        if (aStr instanceof String) {
            oStr = (String) aStr;
        } else {
            aStrChars = (char[]) aStr;
        }
        int w = 0;
        for (int i = aStrLen - 1; i >= 0; i--) {
            char cid = oStr != null ? oStr.charAt(aStrOffset + i) : aStrChars[aStrOffset + i];
            switch (cid) {
                // The '|' character adds no width.
                case 124:
                    break;
                case 125:
                    // skips the tag's '{' and code character, which stand before its '}' (the loop
                    // runs backwards)
                    i -= 2;
                    break;
                default:
                    w += getKernedAdvance(aFontIdx, cid);
                    // Glyph spacing is added for every character except the last one in the range,
                    // so n plain glyphs get n-1 gaps.
                    if (i < aStrLen - 1) {
                        w += getGlyphSpacing(aFontIdx, cid);
                        break;
                    } else {
                        break;
                    }
            }
        }
        return w;
    }

    public static final int getRowSpacing(int aFontIdx) {
        return getFrameHeight(fontDescriptors[aFontIdx][7]) - fontDescriptors[aFontIdx][6];
    }

    private static final int getRowHeight(int aFontIdx) {
        return getFrameHeight(fontDescriptors[aFontIdx][7]) + fontDescriptors[aFontIdx][3] + fontDescriptors[aFontIdx][4];
    }

    private static final int getRowCenter(int aFontIdx) {
        return getFrameHeight(fontDescriptors[aFontIdx][7]) + fontDescriptors[aFontIdx][3] + fontDescriptors[aFontIdx][5];
    }

    /**
     * Steps currentPage to the next font that has mode 1 and both frame images loaded, and
     * collects every character it can draw into appName. Past index 10 it wraps to -1 and clears
     * appName, so the next call starts again at font 0.
     */
    public static final void updatePageText() {
        cameraX++;
        if (cameraX >= 11) {
            cameraX = -1;
            currentText = null;
            requestRepaint(true);
        } else {
            byte aMode = fontDescriptors[cameraX][0];
            if (aMode == 1 && getFrameImage(fontDescriptors[cameraX][7], 0) != null && getFrameImage(fontDescriptors[cameraX][9], 0) != null) {
                short[] anim = glyphWidthRanges[fontDescriptors[cameraX][11]];
                StringBuffer aStr = new StringBuffer();
                // anim[24] holds the number of ranges. Each range takes three shorts, and the
                // first two are the inclusive start and end character codes.
                for (int i = 0; i < anim[24]; i++) {
                    for (int cid = anim[(i * 3) + 0]; cid <= anim[(i * 3) + 1]; cid++) {
                        int idx2 = getGlyphIndex(cameraX, (char) cid);
                        // Characters whose glyph index is -1 or -2 are left out of the sample
                        // string.
                        if (idx2 != -1 && idx2 != -2) {
                            aStr.append((char) cid);
                        }
                    }
                }
                currentText = aStr.toString();
                return;
            }
            // Each call first increments currentPage, so the recursion ends after at most 11
            // levels.
            updatePageText();
        }
    }

    public static final void drawPageText(Graphics aG, int aCX, int aCY) {
        if (currentText != null) {
            aG.setColor(6710886);
            fillRect(aG, 0, 0, aCX, aCY);
            drawText(aG, 0, 0, aCX, aCY, currentText, cameraX, cameraX, 6);
        }
    }

    public static final int getKeyMode() {
        return getPressedDirection();
    }

    /**
     * Non-negative states are tested in keyDown at bit aState. Negative states are tested in
     * keyDownNegative at bit -aState.
     */
    public static final boolean isKeyHeld(int aState) {
        if (aState >= 0) {
            return (keyDown & (1L << aState)) <= 0 ? false : true;
        }
        return (keyDownNegative & (1L << (-aState))) <= 0 ? false : true;
    }

    public static final boolean isGameKeyHeld(int aState) {
        return (gameKeyDown & (1L << aState)) <= 0 ? false : true;
    }

    public static final void clearGameKeys() {
        gameKeyDown = 0L;
    }

    public static final void clearKeys() {
        keyDown = 0L;
        keyDownNegative = 0L;
    }

    public static final void resetTimes() {
        frameCounter = 0;
        tickCounter = 0;
    }

    // Restarts the screen's clock, so what it times counts from the last change.
    public static final void resetClock() {
        clock.reset();
    }

    public static final int getPressTime(int aState, int aMaxTime) {
        int t = getClockTime();
        int ds = frameCounter;
        int dr = tickCounter;
        if (aState == ds && (ds < dr || t - ds < aMaxTime)) {
            return -ds;
        }
        return ds;
    }

    /**
     * Drops the releases recorded during this frame. paintFrame calls it after the update, so a
     * key pressed and released within one frame still reads as held for that frame.
     */
    public static final void releaseKeys() {
        gameKeyDown &= ~gameKeyUp;
        gameKeyUp = 0L;
        keyDown &= ~keyUp;
        keyUp = 0L;
        keyDownNegative &= ~keyUpNegative;
        keyUpNegative = 0L;
    }

    public static final void onKeyPressed(int aState) {
        synchronized (lock) {
            // Records flags at press time. onKeyReleased compares against it to choose between
            // clearing the key at once and deferring the clear to releaseKeys.
            cameraX2 = tickCount;
            if (aState == 0) {
                return;
            }
            frameCounter = getClockTime();
            if (aState >= 0 && aState <= 63) {
                keyDown |= 1L << aState;
                // Cancels a release still pending from earlier in this frame, so a quick re-press
                // is not lost.
                keyUp &= ~(1L << aState);
            } else if (aState < 0 && aState >= -63) {
                keyDownNegative |= 1L << (-aState);
                keyUpNegative &= ~(1L << (-aState));
            }
            boolean aHandled = false;
            // While isPlaying2 is true, every key is consumed here and only -6 has an effect.
            if (isPaused()) {
                if (aState == -6) {
                    resumeApp(false);
                }
                aHandled = true;
            } else {
                switch (aState) {
                    case -7:
                        aHandled = handleKey(1) ? true : handleKey(3);
                        break;
                    case -6:
                        aHandled = handleKey(0) ? true : handleKey(5);
                        break;
                    case 0:
                        aHandled = handleKey(3);
                        break;
                }
            }
            if (aHandled) {
                return;
            }
            int aKeyID = mapKeyCode(aState);
            // mapKeyCode's 8 is discarded so that only isTypeEight decides which states map to key
            // 8.
            if (aKeyID == 8) {
                aKeyID = 0;
            }
            if (isFireKey(aState)) {
                aKeyID = 8;
            }
            if (aKeyID != 0) {
                gameKeyDown |= 1L << aKeyID;
                gameKeyUp &= ~(1L << aKeyID);
            }
            // '*' starts a code, digits are shifted in as hex nibbles, '#' submits it
            if (aState == 42) {
                cameraY = 0;
            } else if (aState == 35) {
                instance.handleCheatCode(cameraY);
                if (cameraY == 1927 && getTextResourceName() != null) {
                    buildReport();
                }
                if (cameraY == 872) {
                    updatePageText();
                }
                // After a submit the value is -1, so digits typed without a fresh '*' shift onto
                // set bits.
                cameraY = -1;
            } else if (aState >= 48 && aState <= 57) {
                // Each digit becomes one hex nibble. For example, "*12#" yields 0x12, which is 18.
                cameraY <<= 4;
                cameraY |= aState - 48;
            }
            if (runPendingCommand()) {
                return;
            }
            if (aKeyID != 0) {
                if ((aKeyID == 8 && dispatchKey(5)) || (aKeyID == -8 && dispatchKey(4)) || runCommand(-aKeyID)) {
                    return;
                }
            }
            runCommand(63);
        }
    }

    public static final void onKeyReleased(int aState) {
        synchronized (lock) {
            if (aState == 0) {
                return;
            }
            tickCounter = getClockTime();
            // If flags has moved on since the press, the bit is cleared at once. Otherwise the
            // release is only recorded, and releaseKeys clears it at the end of the frame.
            if (tickCount > cameraX2) {
                if (aState >= 0 && aState <= 63) {
                    keyDown &= ~(1L << aState);
                } else if (aState < 0 && aState >= -63) {
                    keyDownNegative &= ~(1L << (-aState));
                }
            } else if (aState >= 0 && aState <= 63) {
                keyUp |= 1L << aState;
            } else if (aState < 0 && aState >= -63) {
                keyUpNegative |= 1L << (-aState);
            }
            int aKeyID = mapKeyCode(aState);
            if (aKeyID == 8) {
                aKeyID = 0;
            }
            if (isFireKey(aState)) {
                aKeyID = 8;
            }
            if (aKeyID != 0) {
                if (tickCount > cameraX2) {
                    gameKeyDown &= ~(1L << aKeyID);
                } else {
                    gameKeyUp |= 1L << aKeyID;
                }
            }
        }
    }

    /**
     * aMaxIdx is a count, and valid results are 0 to aMaxIdx-1. For example, with a count of 5,
     * moving +1 from index 4 gives 0 when wrapping and stays 4 when not. Any move clears all keys,
     * so a held key moves only one step.
     */
    public static final int moveIndex(int aCurIdx, int aMaxIdx, boolean aWrap, int aDir) {
        if (aDir != 0) {
            aCurIdx += aDir;
            aMaxIdx--;
            if (aCurIdx < 0) {
                aCurIdx = aWrap ? aMaxIdx : 0;
            }
            if (aCurIdx > aMaxIdx) {
                aCurIdx = aWrap ? 0 : aMaxIdx;
            }
            clearGameKeys();
            clearKeys();
        }
        return aCurIdx;
    }

    public static final int moveIndexByKeys(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getKeyMode();
        // Bit 4 moves forward and bit 1 moves back. If both are set they cancel to 0, and the keys
        // are not cleared.
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 4) == 0 ? 0 : 1) + ((aKeys & 1) == 0 ? 0 : -1)));
    }

    public static final int moveIndexByArrows(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getKeyMode();
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 2) == 0 ? 0 : 1) + ((aKeys & 8) == 0 ? 0 : -1)));
    }

    public static final int mapKeyCode(int aState) {
        if (aState == 0) {
            return 8;
        }
        if (aState == -6) {
            return 0;
        }
        if (aState == -7) {
            return 0;
        }
        if (aState == 55) {
            return 9;
        }
        if (aState == 57) {
            return 10;
        }
        if (aState == 49) {
            return 11;
        }
        if (aState == 51) {
            return 12;
        }
        if (aState == (-5)) {
            return 8;
        }
        if (aState == (-1)) {
            return 1;
        }
        if (aState == (-2)) {
            return 6;
        }
        if (aState == (-3)) {
            return 2;
        }
        if (aState == (-4)) {
            return 5;
        }
        return 0;
    }

    public static final void loadRecord(String aKey) {
        try {
            // A missing store, an empty store or any exception all lead to dispatchCommand(aKey).
            RecordStore aRS = RecordStore.openRecordStore(aKey, false);
            if (aRS == null) {
                dispatchCommand(aKey);
                return;
            } else if (aRS.getNumRecords() == 0) {
                aRS.closeRecordStore();
                dispatchCommand(aKey);
                return;
            } else {
                // Only record 1 is read, into resourceData, which must be large enough to hold it.
                aRS.getRecord(1, resourceData, 0);
                if (aKey.equals("puqula")) {
                    readLanguageIndex(resourceData, 0);
                } else if (aKey.equals("puqugd")) {
                    int o10 = 0;
                    // The first byte is passed to all three loaders, and the boolean follows at
                    // offset 1. This matches the layout saveRecord writes.
                    byte aValue = resourceData[o10++];
                    cancelKind1(aValue);
                    cancelKind2(aValue);
                    cancelKind0(aValue);
                    slotLocked = readBoolean(resourceData, o10);
                    settingsDirty = false;
                } else if (aKey.equals("puqugf")) {
                    readState(resourceData, 0);
                }
                aRS.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            dispatchCommand(aKey);
        }
    }

    // The settings are written when the MIDlet ends.
    public static final void saveSettings() {
        saveRecord("puqugd");
    }

    public static final void saveRecord(String aKey) {
        try {
            int aDataLen = 0;
            if (aKey.equals("puqula")) {
                aDataLen = writeLanguageIndex(resourceData, 0);
            } else if (aKey.equals("puqugd")) {
                int o10 = 0;
                // The "puqugd" layout is one byte from getLayerSpeed followed by the itemLearned
                // flag.
                resourceData[o10++] = (byte) getLayerSpeed();
                aDataLen = writeBoolean(resourceData, o10, slotLocked);
                settingsDirty = false;
            } else if (aKey.equals("puqugf")) {
                aDataLen = writeState(resourceData, 0);
            }
            RecordStore aRS = RecordStore.openRecordStore(aKey, true);
            // The first save creates record 1 and later saves overwrite it. All exceptions are
            // swallowed, so a failed save changes nothing and reports nothing.
            if (aRS.getNumRecords() == 0) {
                aRS.addRecord(resourceData, 0, aDataLen);
            } else {
                aRS.setRecord(1, resourceData, 0, aDataLen);
            }
            aRS.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final boolean readBoolean(byte[] aBytes, int aOffset) {
        return aBytes[aOffset] != 0;
    }

    public static final byte readByte(byte[] aBytes, int aOffset) {
        return aBytes[aOffset];
    }

    public static final char readChar(byte[] aBytes, int aOffset) {
        // Big-endian: the first byte is the high byte.
        return (char) (((aBytes[aOffset] << 8) & 65280) | (aBytes[aOffset + 1] & 255));
    }

    public static final long readLong(byte[] aBytes, int aOffset) {
        // The first byte needs no mask, because shifting by 56 pushes its sign-extension bits out
        // of the long.
        return ((long) aBytes[aOffset] << 56) | ((long) (aBytes[aOffset + 1] & 255) << 48) | ((long) (aBytes[aOffset + 1 + 1] & 255) << 40) | ((long) (aBytes[aOffset + 1 + 1 + 1] & 255) << 32) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1] & 255) << 24) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1 + 1] & 255) << 16) | ((long) (aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1] & 255) << 8) | (aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1] & 255);
    }

    public static final short readShort(byte[] aBytes, int aOffset) {
        return (short) (((aBytes[aOffset] << 8) & 65280) | (aBytes[aOffset + 1] & 255));
    }

    public static final int writeBoolean(byte[] aBytes, int aOffset, boolean aValue) {
        aBytes[aOffset] = (byte) (aValue ? 1 : 0);
        return aOffset + 1;
    }

    /**
     * Big-endian. Returns the offset just past the written bytes, so calls can be chained.
     */
    public static final int writeInt(byte[] aBytes, int aOffset, int aValue) {
        aBytes[aOffset] = (byte) (aValue >> 24);
        aBytes[aOffset + 1] = (byte) (aValue >> 16);
        aBytes[aOffset + 1 + 1] = (byte) (aValue >> 8);
        aBytes[aOffset + 1 + 1 + 1] = (byte) aValue;
        return aOffset + 1 + 1 + 1 + 1;
    }

    public static final int writeLong(byte[] aBytes, int aOffset, long aValue) {
        aBytes[aOffset] = (byte) (aValue >> 56);
        aBytes[aOffset + 1] = (byte) (aValue >> 48);
        aBytes[aOffset + 1 + 1] = (byte) (aValue >> 40);
        aBytes[aOffset + 1 + 1 + 1] = (byte) (aValue >> 32);
        aBytes[aOffset + 1 + 1 + 1 + 1] = (byte) (aValue >> 24);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1] = (byte) (aValue >> 16);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1] = (byte) (aValue >> 8);
        aBytes[aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1] = (byte) aValue;
        return aOffset + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
    }

    public static final int getTileValue(int aArrayIdx, int aRow, int aIndex) {
        // Row-major table. elementSizes gives the row stride of each table.
        return tables[aArrayIdx][(tableColumns[aArrayIdx] * aRow) + aIndex];
    }

    // integer square root in 12-bit fixed point
    public static final int sqrtFixed(int x) {
        // The input is shifted up by 12 so that the root comes out in 12-bit fixed point. For
        // example, x = 4096 (1.0) gives xr = 2^24 and a result of 4096. Negative x returns 0.
        long xr = (long) x << 12;
        long q = 0;
        long bit = 1L << 42;
        while (bit != 0) {
            long h = q + bit;
            q >>= 1;
            if (h <= xr) {
                xr -= h;
                q += bit;
            }
            bit >>= 2;
        }
        return (int) q;
    }

    // cubic approximation in 12-bit fixed point
    public static final int sinFixed(int x) {
        // The int products overflow once |x| is above roughly 9321. For example, x = 4096 returns
        // 45.
        int x2 = ((x * x) >> 12);
        int x3 = (x2 * x) >> 12;
        return -((46068 * x3 >> 12) - (230389 * x >> 12)) >> 12;
    }

    public static final Image loadImage(String aResName) {
        try {
            return Image.createImage(aResName);
        } catch (Exception e) {
            return null;
        }
    }

    public static final void drawImageRegion(Graphics aG, Image aImg, int aX, int aY, int aAnchor, int aManipulation) {
        DirectUtils.getDirectGraphics(aG).drawImage(aImg, aX, aY, aAnchor, aManipulation);
    }

    public static final void drawTransformedImage(Graphics g, int x, int y, int frameW, int frameH, Image image, int frameIdx, int transform) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int imageW = image.getWidth();
        int imageH = image.getHeight();
        // The image is treated as a grid of frameW by frameH cells, numbered row by row. For
        // example, a 64-wide image with 16-wide frames and frameIdx 5 gives srcX 16 and srcY
        // frameH.
        int framesPerRowX = imageW / frameW;
        int srcX = frameIdx % framesPerRowX * frameW;
        int srcY = frameIdx / framesPerRowX * frameH % imageH;
        int ox = max(x, cx);
        int oy = max(y, cy);
        // The clip is narrowed to the part of the frame cell inside the caller's clip. The whole
        // image is then drawn offset, so only the chosen cell shows.
        setClipRect(g, ox, oy, min(x + frameW, cx + cw) - ox, min(y + frameH, cy + ch) - oy);
        int rotated = 0;
        switch (transform & 3) {
            case 1: {
                int temp = srcY;
                srcY = imageW - srcX - frameW;
                srcX = temp;
                rotated = 1;
                break;
            }
            case 2: {
                srcX = imageW - srcX - frameW;
                srcY = imageH - srcY - frameH;
                break;
            }
            case 3: {
                int temp = imageH - srcY - frameH;
                srcY = srcX;
                srcX = temp;
                rotated = 1;
                break;
            }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (transform & 12) {
            case 4: {
                drawX = x - (rotated != 0 ? imageH - (srcX + frameH) : imageW - (srcX + frameW));
                drawY = y - srcY;
                break;
            }
            case 8: {
                drawX = x - srcX;
                drawY = y - (rotated != 0 ? imageW - (srcY + frameW) : imageH - (srcY + frameH));
                break;
            }
            case 12: {
                drawX = x - (rotated != 0 ? imageH - (srcX + frameH) : imageW - (srcX + frameW));
                drawY = y - (rotated != 0 ? imageW - (srcY + frameW) : imageH - (srcY + frameH));
                break;
            }
            default: {
                drawX = x - srcX;
                drawY = y - srcY;
                break;
            }
        }
        // rotation in degrees combined with the flip bits for DirectGraphics
        int manipulation = (transform & 3) * 90 | (transform & 12) << 11;
        // Untransformed draws use plain Graphics.drawImage and skip DirectGraphics.
        if (manipulation == 0) {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageRegion(g, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
        }
        // Restores the caller's clip.
        setClipRect(g, cx, cy, cw, ch);
    }

    public static final Image decodeImage(byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aTSel, int aRot) {
        boolean swap = fillPixels(cellTable2, aSrc, aW, aH, aPal, aTSel, aRot);
        // pixelBuffer must hold at least aW*aH ints. Width and height are swapped for quarter-turn
        // rotations 1 and 3.
        return Image.createRGBImage(cellTable2, swap ? aH : aW, swap ? aW : aH, true);
    }

    // converts palette indices to ARGB; indices below the count in aTSel take their alpha from aTSel
    private static final boolean fillPixels(int[] dst, byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aTSel, int aRot) {
        int a0, a1, a2, aStart = 0;
        if (aTSel != null) {
            a0 = (aTSel[0] & 255) << 24;
            a1 = (aTSel[1] & 255) << 16;
            a2 = (aTSel[2] & 255) << 8;
            // The first four bytes of aTSel are a big-endian count of indices that use per-index
            // alpha. When aTSel is null the count stays 0 and aTSel is never read.
            aStart = a0 | a1 | a2 | (aTSel[3] & 255);
        }
        boolean swap = (aRot & 3) == 1 || (aRot & 3) == 3;
        int aDstW;
        int aDstH;
        if (swap) {
            aDstW = aH;
            aDstH = aW;
        } else {
            aDstW = aW;
            aDstH = aH;
        }
        aSrc = transformPixels(aSrc, aW, aH, aDstW, aDstH, aRot);
        for (int y = 0; y < aDstH; y++) {
            for (int x = 0; x < aDstW; x++) {
                int a4;
                int r = aSrc[(y * aDstW) + x] & 255;
                int a3 = r * 3;
                // For indices below the count, the alpha is read from aTSel[r+8]. Otherwise index
                // 0 is fully transparent and all other indices are opaque. Each palette entry
                // takes three bytes.
                a4 = (r < aStart ? ((aTSel[r + 8] & 255) << 24) : (r == 0 ? 0 : -16777216)) | ((aPal[a3] & 255) << 16) | ((aPal[a3 + 1] & 255) << 8) | (aPal[a3 + 1 + 1] & 255);
                dst[(y * aDstW) + x] = a4;
            }
        }
        return swap;
    }

    public static void runLoop() {
        while (!isThreadReplaced(3)) {
            long startTime = Stopwatch.nowMillis();
            tick();
            long endTime = Stopwatch.nowMillis();
            canvas.render();
            // Only update time counts against the frameRate budget, and the sleep is never shorter
            // than 10 ms. For example, a 25 ms update gives a 35 ms sleep, and a 55 ms update
            // gives 10 ms.
            int sleepTime = max(10, frameRate - (int) (endTime - startTime));
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }
        }
    }

    public static void paintScene(Graphics g, int dx, int dy) {
        if (!isPaused()) {
            clock.start();
            if (tick >= timeEnd) {
                runCommand(62);
            }
            int t = getTileValue(0, currentScreen, 0);
            // The low byte of the tile value runs every frame. The top byte runs once, guarded by
            // dirtyFlagA.
            performAction(t & 255);
            if (dirtyFlagC) {
                if (!dirtyFlagA) {
                    dirtyFlagA = true;
                    performAction(t >>> 24);
                }
                if (!dirtyFlagB) {
                    dirtyFlagB = true;
                    int v = (getTileValue(0, currentScreen, 1) >> 8) & 255;
                    // A value of 255 means no thread is started.
                    if (v != 255) {
                        startThread(v);
                    }
                }
            }
            if (activeLayer != null) {
                activeLayer.update();
                checkSelection();
            }
            // This comes after the update so that keys released this frame were visible throughout
            // it.
            releaseKeys();
        }
        setClipRect(g, 0, 0, dx, dy);
        paint(g);
        runPendingCommand();
    }

    public static String getTextResourceName() {
        return languageCode;
    }

    public static int getLanguageIndex() {
        return menuIndex;
    }

    public static int getLanguageCount() {
        return menuCount;
    }

    public final void refreshCursor() {
        setLanguage(menuIndex);
    }

    public static final void requestRepaint(boolean full) {
        repaintRequested = true;
        // The full flag is sticky: a later partial request never downgrades a pending full
        // repaint.
        fullRepaint = fullRepaint || full;
    }

    public static final boolean isInputBlocked() {
        // Input counts as blocked while the flag is set or a transition is running.
        if (!wasDirty && !isTransitionActive()) {
            return false;
        }
        return true;
    }

    public static final void setPopup(Popup popup) {
        AppTHQpuqu.popup = popup;
    }

    // A popup that has taken its command closes.
    public static void popupClosed() {
        popup = null;
    }

    private static final void switchScreen(int screen, boolean back) {
        int previous = currentScreen;
        if (!back) {
            if (timerTargets[screen] != 0) {
                // the target is already on the back stack: drop the links above it
                int next;
                // Walk from the current screen up its parent links, clearing each, until the
                // target or a 0 link is reached. The target keeps its own parent. Example: after
                // 5→7→9, parent[7]=5 and parent[9]=7; opening 7 from 9 clears parent[9] only, so
                // going back from 7 still leads to 5.
                for (int s = previous; s != screen && s != 0; s = next) {
                    next = timerTargets[s];
                    timerTargets[s] = 0;
                }
            } else {
                // A 0 link means "not on the stack", so a screen with no parent is treated as new
                // here. After 5→7, opening 5 from 7 sets parent[5]=7 rather than unwinding.
                timerTargets[screen] = previous;
            }
        } else {
            timerTargets[previous] = 0;
        }
        // The flag is held only while the old screen is left and the new one entered.
        switchingScreen = true;
        leaveScreen();
        currentScreen = screen;
        enterScreen();
        switchingScreen = false;
        // A full repaint is asked for only when the screen actually changed; re-entering the same
        // screen only marks it dirty.
        requestRepaint(previous != screen);
    }

    public static final boolean dispatchKey(int key) {
        // A key code of -128 marks a key with no binding. Such a key is left unconsumed so the
        // caller can handle it; a bound key is handled and the key state cleared.
        if (commandTargets[key] != -128) {
            handleKey(key);
            clearKeys();
            return true;
        }
        return false;
    }

    public static final void setPendingCommand(int pendingCommand) {
        AppTHQpuqu.pendingCommand = pendingCommand;
    }

    public static final boolean runPendingCommand() {
        // -1 means no command is pending.
        if (pendingCommand != -1) {
            return runCommand(pendingCommand);
        }
        return false;
    }

    public static final boolean runCommand(int command) {
        // Cleared before the action runs, so an action that queues a follow-up command (such as
        // action 71 queueing 78) keeps it for the next runPendingCommand instead of having it
        // wiped.
        pendingCommand = -1;
        // A popup whose command id matches takes the command before the table is consulted.
        if (popup != null && popup.getCommandId() == command) {
            popup.activate();
            popupClosed();
            return true;
        }
        int previousScreen = currentScreen;
        // packed entry: condition in bits 0-7, action in bits 8-15, target above
        int entry;
        // A failed condition returns false with no action and no navigation.
        if (!checkCondition((entry = findSlotValue(command)) & 0xff)) {
            return false;
        }
        performAction(entry >> 8 & 0xff);
        // Navigation is skipped if the action already changed screens, and false is then returned
        // even though the action ran.
        if (previousScreen == currentScreen) {
            // The signed shift keeps negative targets negative. Example: entry 0xFFFF0203 gives
            // condition 3, action 2 and target -1, which exits.
            return navigate(entry >> 16);
        }
        return false;
    }

    public static final void performAction(int action) {
        switch (action) {
            case 1:
                handleNavigation();
                return;
            case 2:
                loadGameLink();
                return;
            case 3:
                resetTutorial();
                return;
            case 4:
                advanceTutorial();
                return;
            case 5:
                markTutorialStep();
                return;
            case 6:
                showModeScreen();
                return;
            case 7:
                showVolumeScreen();
                return;
            case 8:
                useSelectedItem();
                return;
            case 9:
                releaseSplashImages();
                return;
            case 10:
                clearPromptFlag();
                return;
            case 11:
                writeCounters();
                return;
            case 12:
                markPaused();
                return;
            case 13:
                resumeGame();
                return;
            case 14:
                refreshBoth();
                return;
            case 15:
                decrementLives();
                return;
            case 16:
                refreshMenuA();
                return;
            case 17:
                instance.requestLoad(4, true);
                return;
            case 18:
                return;
            case 19:
                runPendingAction();
                return;
            case 20:
                instance.cycleLanguage();
                return;
            case 21:
                setMenuMain();
                return;
            case 22:
                setMenuAlt();
                return;
            case 23:
                instance.requestLoad(addRuneMasks(8), true);
                return;
            case 24:
                resetPendingKey();
                return;
            case 25:
                clearPendingKey();
                return;
            case 26:
                acknowledgeLevelUp();
                return;
            case 27:
                startTransition(addRuneMasks(10), 0, true);
                return;
            case 28:
                instance.requestLoad(addRuneMasks(10), true);
                return;
            case 29:
                openMenu();
                return;
            case 30:
                closeMenu();
                return;
            case 31:
                startTransition(6, 4, false);
                return;
            case 32:
                restoreState();
                return;
            case 33:
                startTransition(addRuneMask(getActiveMask()), 0, false);
                return;
            case 34:
                writeCounters();
                return;
            case 35:
                gameMode = 1;
                menuChanged = false;
                return;
            case 36:
                clearDrawFlag();
                return;
            case 37:
                startTransition(computeMask(18, true), 0, true);
                return;
            case 38:
                startTransition(computeMask(18, true), 8, false);
                return;
            case 39:
                return;
            case 40:
                tryPlayActive();
                return;
            case 41:
                refreshLevel();
                return;
            case 42:
                startTransition(1926, 8, false);
                return;
            case 43:
                startTransition(1926, 0, false);
                return;
            case 44:
                instance.requestLoad(1926, true);
                return;
            case 45:
                instance.requestLoad(getActiveMask(), false);
                return;
            case 46:
                closeTargetLink();
                return;
            case 47:
                instance.openGameLink();
                return;
            case 48:
                pollStatus();
                return;
            case 49:
                instance.openLiveUrl();
                return;
            case 50:
                applyHeroSkills();
                return;
            case 51:
                return;
            case 52:
                instance.requestResume();
                return;
            case 53:
                // Round and timer state are cleared before onAction53 runs, so that handler sees a
                // stopped clock.
                pathFound = false;
                childNode.reset();
                animating = false;
                animationDone = false;
                startBattle();
                return;
            case 54:
                {
                    byte scoreFirst = 0;
                    byte scoreSecond = 0;
                    // In replay mode winner is not recomputed and keeps its earlier value.
                    if (!saveDirty) {
                        if (gameMode != 2) {
                            // Scores are compared only outside campaign and training mode. In
                            // every other branch both scores stay 0, so the second message below
                            // is never shown for them.
                            if (!(isBonusActive() && !isSuperBonus()) && !isSuperBonus()) {
                                // Slot 5 of each player's stats is the score compared here.
                                scoreFirst = players[0].stats[5];
                                scoreSecond = players[1].stats[5];
                                // a tie is decided at random
                                turnState = (byte) (scoreFirst > scoreSecond ? 0 : scoreFirst < scoreSecond ? 1 : randomInt(2));
                            } else {
                                turnState = 0;
                            }
                        } else {
                            turnState = 0;
                        }
                    }
                    if (gameMode == 2) {
                        showRewardMessage(68);
                    } else {
                        registerLabel(getString(turnState == 0 ? 21 : 22), 2000, 9, 68, 68, false);
                    }
                    if (!saveDirty) {
                        // The second line sits one line of style 9 below the first message, which
                        // was drawn at y 68.
                        int y = 68 + getLineHeight(9);
                        if (scoreFirst != scoreSecond) {
                            registerLabel(getString(24), 2000, 8, 68, y, false);
                        }
                    }
                    return;
                }
            case 55:
                drawBoard();
                return;
            case 56:
                // The tick count is saved before the state change, which may move the clock.
                cellCount = childNode.elapsed;
                setFlags((byte) 2);
                return;
            case 57:
                fillBoard();
                return;
            case 58:
                pickCell();
                return;
            case 59:
                playTopCard();
                return;
            case 60:
                refreshScreen();
                return;
            case 61:
                if (checkPause()) {
                    // When locked, neither the option nor onAction60 is touched.
                    break;
                }
                handleBoardInput(true);
                refreshScreen();
                return;
            case 62:
                if (checkPause()) {
                    break;
                }
                handleBoardInput(false);
                refreshScreen();
                return;
            case 63:
                swapCells();
                return;
            case 64:
                drawTiles();
                return;
            case 65:
                showTitle();
                return;
            case 66:
                // -1 in both means no cell is hovered.
                mapWidth = -1;
                mapHeight = -1;
                return;
            case 67:
                moveActive = true;
                setFlags((byte) 2);
                return;
            case 68:
                showSavedScore();
                return;
            case 69:
                moveActive = false;
                moveFrom = 0;
                return;
            case 70:
                selectCurrent();
                return;
            case 71:
                refreshScreen();
                // Runs after onAction60 so its result is seen. Command 78 is only queued here, not
                // run.
                if (gameOver || entryCount <= 0) {
                    setPendingCommand(78);
                }
                return;
            case 72:
                markEnemyDefeated();
                return;
            case 73:
                upgradeItem();
                // The update is applied only when one is pending after onAction73.
                if (canLevelUp()) {
                    advanceLevel();
                }
                return;
            case 74:
                saveSlot = saveVersion;
                return;
            case 75:
                instance.updateMenu();
                return;
            case 76:
                instance.handleInput();
                return;
            case 77:
                clearMarkedLines();
                return;
            case 78:
                restartLevel2();
                return;
            case 79:
                checkScoreLimit();
                return;
            case 80:
                selectCurrentCell();
                return;
            case 81:
                tryReduceState();
                return;
            case 82:
                // The clock is reset before onAction85 and startRound, so the new round starts
                // from a cleared timer.
                childNode.reset();
                animating = false;
                animationDone = false;
                resetLevel();
                startRound();
                return;
            case 83:
                instance.handleSwipe();
                return;
            case 84:
                instance.clearBusyFlag();
                return;
            case 85:
                resetLevel();
                return;
            case 86:
                startTravel();
                return;
            case 87:
                updateTravel();
                return;
            case 88:
                hintActive = true;
                refreshScore();
                return;
            case 89:
                finishTravel();
                return;
            case 90:
                finishCardStep();
                return;
            case 91:
                writeCounters();
                return;
            case 92:
                dismissMessage();
                return;
            case 93:
                closeAndClearParticles();
                return;
            case 94:
                instance.showSaveScreen();
                return;
            case 95:
                instance.refreshCursor();
                return;
            case 96:
                updateGameTick();
                return;
            case 97:
                moveToSelected();
                return;
            case 98:
                setTargetMidpoint();
                return;
            case 99:
                setBusyFlag();
                return;
            case 100:
                markPlaced();
                return;
            case 101:
                flushMessages();
                return;
            case 102:
                showStoryCardInfo();
                return;
            case 103:
                hideCardInfo();
                return;
            case 104:
                gameMode = 2;
                return;
            case 105:
                {
                    // toggle the mark on the cell under the cursor
                    PlayerState player = AppTHQpuqu.player;
                    int cell = findBitIndex(player.skillMask, screen45Choice, 26, 26, true);
                    // The mark bit is flipped, so running this twice on the same cell restores it.
                    player.activeSkillMask = setBit(player.activeSkillMask, cell, !isBitSet(player.activeSkillMask, cell));
                    // Marks are updated before the repaint so the redraw shows the new state.
                    restoreDefaults();
                    requestRepaint(true);
                    return;
                }
            case 106:
                instance.flushQueue();
                return;
            case 107:
                moveToBestCell();
                return;
            case 108:
                redoLastMove();
                return;
            case 109:
                instance.requestStateChange();
                return;
            case 110:
                refreshScore();
                return;
            case 111:
                flushEventsAndAdvance();
                return;
            case 112:
                startTransition(6, 0, true);
                return;
            case 113:
                instance.toggleSpell();
                return;
            case 114:
                flushEventsAndClose();
                return;
            case 115:
                return;
            case 116:
                return;
            case 117:
                return;
            case 118:
                return;
            case 119:
                return;
            case 120:
                startTransition(32, 0, true);
                return;
            case 121:
                return;
            case 122:
                turnInActiveCard();
                return;
            case 123:
                // In replay mode the game mode is left as it was.
                if (!saveDirty) {
                    gameMode = 0;
                }
                return;
            case 124:
                openItemDetail();
                return;
            case 125:
                openSpellDetail();
                return;
            case 126:
                openQuestDetail();
                return;
            case 127:
                opponentTargetX = -2;
                return;
            case 128:
                updateItemDetail();
                return;
            case 129:
                updateSpellDetail();
                return;
            case 130:
                updateQuestDetail();
                return;
            case 131:
                keepQuestMask();
                return;
            case 132:
                instance.advanceTurn();
                return;
            case 133:
                setAllLayers(true);
                return;
            case 134:
                setAllLayers(false);
                return;
            case 135:
                beginSession();
                return;
            case 136:
                processKeyCommands();
                return;
            case 137:
                instance.markFinished();
                return;
            case 138:
                gameMode = 3;
                return;
            case 139:
                return;
            case 140:
                releaseResources();
                return;
            case 141:
                startTransition(addRuneMasks(computeMask(10, false)), 0, false);
                return;
            case 142:
                instance.createPlayer();
                return;
            case 143:
                copyCounts();
                return;
            case 144:
                scrollSelection();
                return;
            case 145:
                spendOne();
                return;
            case 146:
                clearDirty();
                return;
            case 147:
                handleTap();
                return;
            case 148:
                return;
            case 149:
                clearHand();
                return;
            case 150:
                instance.requestLoad(addRuneMasks(getActiveMask()), false);
                return;
            case 151:
                return;
            case 152:
                instance.handleDrag();
                return;
            case 153:
                playThirdSound();
                return;
            case 154:
                playFourthSound();
                return;
            case 155:
                playFifthSound();
                return;
            case 156:
                clearSelection();
                return;
            case 157:
                rebuildTextPanel();
                return;
            case 158:
                saveRecordsFull();
                return;
            case 159:
                saveRecordsMin();
                return;
            case 160:
                startTransition(getActiveMask(), 32, false);
                return;
            case 161:
                // syncWithLock runs only when startTransition reports that the transition has not completed.
                if (startTransition(getActiveMask(), 0, false)) {
                    syncWithLock();
                }
                return;
            case 162:
                startVibration();
                return;
            case 163:
                navigate(storedValue());
                return;
            case 164:
                instance.requestRefresh();
                return;
            case 165:
                pushEndMarker();
                return;
            case 166:
                instance.requestFullRefresh();
                break;
            // Action 0 and codes with no case do nothing. Action codes come from 8 bits, so the
            // range is 0 to 255.
            default:
                break;
        }
    }

    /**
     * Follows a navigation target: 0 does nothing, -1 exits, -2 runs the screen's back
     * command, -3 stays, -4 returns to the parent screen, 146 and above pick the first
     * table row whose condition holds, anything else opens that screen.
     */
    public static final boolean navigate(int target) {
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            int index = screenSelections[currentScreen];
            // The back command goes through runCommand, so it can run an action and navigate
            // again; its result does not change the true returned here.
            runCommand(commandIds[index]);
        } else if (target == -1) {
            // The current screen is reset to 0 before shutdown and destroy run.
            currentScreen = 0;
            shutdown();
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (target == -4) {
            switchScreen(timerTargets[currentScreen], true);
        } else {
            if (target >= 146) {
                // Table 2 maps the target (146 and above) to the first row of its group in table
                // 3.
                int row = getTileValue(2, target - 146, 0);
                // There is no end check on this scan: each group of rows in table 3 must end with
                // a row whose condition holds, or the loop reads past it.
                while (true) {
                    int entry;
                    if (checkCondition((entry = getTileValue(3, row, 0)) & 0xff)) {
                        performAction(entry >> 8 & 0xff);
                        // Table rows are followed recursively, and that call's result is ignored;
                        // the table path always returns true.
                        navigate(entry >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            switchScreen(target, false);
        }
        return true;
    }

    /*
     * Checks if bit n of the mask is set
     */
    public static final boolean isBitSet(long mask, long n) {
        // The shift count is cut to its low 6 bits by Java, so n = 64 tests bit 0 again.
        return (mask & (1L << (int) n)) != 0;
    }

    /*
     * Sets or clears bit n of the mask
     */
    public static final long setBit(long mask, long n, boolean value) {
        return value ? mask | 1L << (int) n : mask & ~(1L << (int) n);
    }

    /*
     * Returns the position of the (index + 1)-th bit equal to value among the first length bits, or -1
     */
    public static final int findBitIndex(long mask, int index, int start, int length,
            boolean value) {
        // Any index not below start gives -1 before the mask is looked at.
        if (index >= start) {
            return -1;
        }

        int indx = 0;
        for (int i = 0; i < length; i++) {
            if (isBitSet(mask, i) == value) {
                indx++;
                // index 0 finds the first match: in mask 0b1010, looking for set bits, index 1
                // gives 3.
                if (indx == index + 1) {
                    return i;
                }
            }
        }

        return -1;
    }

	// Decodes the base images (mask bit 0: the font sheets and what every screen draws) while the
	// splash is shown; the texts and sounds, read after this, load with the next transition.
	public static final void loadOutfitGraphics() {
		while (!refresh(1)) {
		}
		markDirty();
	}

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
		long now = Stopwatch.nowMillis();
		if (!inGame) {
			startTime = now;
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
			i5 = getZero();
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
			for (int i = 0; i < outfitCount; ++i) {
				outfitFlags[i] = 0;
			}
			for (int i = 0; i < 98; ++i) {
				if (isFrameVisible(i)) {
					int i2 = getOutfitPartCount(i);
					for (int j = 0; j < i2; ++j) {
						int i5 = getOutfitPart(i, j);
						outfitFlags[i5] = 1;
					}
				}
			}
			// Images for cells no visible frame uses are released here; only missing needed ones
			// count as work.
			for (int i = 0; i < outfitCount; ++i) {
				if (outfitFlags[i] == 0) {
					outfitImages[i] = null;
					continue;
				}
				if (outfitImages[i] == null) {
					i3++;
				}
			}
			// A load still under way is started again from the top of its file.
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception e) {
				}
				dataStream = null;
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
						if (soundChannels[k] != null && soundChannels[k].track != null && soundChannels[k].track.id == i) {
							soundChannels[k].onRelease();
							soundChannels[k].track = null;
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
				if (now - startTime < 1000) {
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
				if (Stopwatch.nowMillis() - now >= rate) {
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
				while (animIndex < outfitCount && !flag) {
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
							spriteCount = dataStream.readUnsignedShort();
							spriteIndex = dataStream.readUnsignedShort();
							i3 = spriteCount * spriteIndex;
							dataStream.skipBytes(i3);
						}
						dirty3 = true;
					}
					boolean flag2 = isPreviousLoaded(i, animIndex);
					if (outfitFlags[animIndex] == 1 && outfitImages[animIndex] == null) {
						// decodeImage reads the block unless an earlier entry with this id was
						// decoded in this pass; then the pixels still in buffer are reused.
						dirty3 = false;
						outfitImages[animIndex] = createImage(flag2);
						flag = true;
					}
					++animIndex;
				}
				if (animIndex == outfitCount) {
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
		drawFrameData(g, frameIndex, outfitData[frameIndex], x, y, code);
	}

	public static final int getFrameWidth(int i) {
		return outfitData[i][6] & 255;
	}

	public static final int getFrameHeight(int i) {
		return outfitData[i][7] & 255;
	}

	public static final Image getFrameImage(int index, int i2) {
		int cellIndex = getOutfitPart(index, i2);
		return outfitImages[cellIndex];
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
		boolean visible = outfitData[frameIdx] != null;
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
				if (outfitImages[arrayIdx - 1] != null) {
					return true;
				}
				return isPreviousLoaded(frameId, arrayIdx - 1);
			}
		}
		return false;
	}

	public static final int getFrameId(int index) {
		return (outfitParts[index][3] & 255) << 8 | (outfitParts[index][4] & 255);
	}

	public static final int getOutfitPartCount(int i) {
		int i2 = 9;
		int offset = i2 + ((outfitData[i][8] & 255) << 2);
		return ((outfitData[i][offset] & 255) << 8) | (outfitData[i][offset + 1] & 255);
	}

	public static final int getOutfitPart(int frame_index, int cell_index) {
		// The cell list follows the 4-byte sub entries: a 2-byte count, then 2-byte image indices.
		// cell_index wraps modulo the count; a zero count throws.
		int offset = 9 + ((outfitData[frame_index][8] & 255) << 2);
		int mod = cell_index % (((outfitData[frame_index][offset] & 255) << 8) | (outfitData[frame_index][offset + 1] & 255));
		int res = offset + 2 + (mod << 1);
		return ((outfitData[frame_index][res] & 255) << 8) | (outfitData[frame_index][res + 1] & 255);
	}

	public static final Image createImage(boolean loaded) throws Exception {
		Image img = decodeImage(loaded);
		counters[1]++;
		return img;
	}

	private static final Image decodeImage(boolean loaded) throws Exception {
		int w = ((outfitParts[animIndex][0] & 255) << 8) | (outfitParts[animIndex][1] & 255);
		int h = outfitParts[animIndex][2] & 255;
		if (!loaded) {
			spriteCount = dataStream.readUnsignedShort();
			spriteIndex = dataStream.readUnsignedShort();
			flipEnabled = true;
			// buffer is resourceData itself, so decoding overwrites bytes loaded by loadResource;
			// font tables must be read from it before image loading starts.
			buffer = resourceData;
			readBytes(dataStream, buffer, 0, spriteCount * spriteIndex);
		}
		byte[] palette = palettes[w];
		byte[] alpha = paletteMappings[w];
		Image img = decodeImage(buffer, spriteCount, spriteIndex, palette, alpha, h);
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
		byte b = fontDescriptors[index][0];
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
		byte b = fontDescriptors[i][0];
		if (b == 1) {
			return getKernedAdvance(i, c);
		}
		return 0;
	}

	public static final int getCharWidth(int i, char c) {
		byte b = fontDescriptors[i][0];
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
		byte b = fontDescriptors[index][0];
		if (b == 1) {
			return measureText2(index, obj, offset, len);
		}
		return 0;
	}

	public static final int getTextWidth(int i) {
		byte b = fontDescriptors[i][0];
		if (b == 1) {
			return getRowCenter(i);
		}
		return 0;
	}

	public static final int getLineHeight(int i) {
		byte b = fontDescriptors[i][0];
		if (b == 1) {
			return getRowHeight(i);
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
		return fontDescriptors[index][0];
	}

	// Reads a table of character ranges: 8 (start, end, offset) triples, then count, first and last char.
	public static final int loadFontTable(int fontId, byte[][] data, short[][] tables, int offset) {
		int MASK_0 = 3;
		int MASK_1 = 8;
		int i = readShort(resourceData, offset);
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
				int start = readShort(resourceData, offset);
				offset = offset + 2;
				int end = readShort(resourceData, offset);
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
		byte[] font = fontDescriptors[fontId];
		boolean isStr = text instanceof String;
		int curX = x;
		int curY = y + font[3];

		byte colorIndex = font[7];
		byte shadowIndex = font[9];
		boolean enableShadow = font[8] != 0;
		int fontHeight = getRowHeight(fontId);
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
			// Baseline anchor: font[4] is the gap below the glyphs, so the baseline is their bottom.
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
		byte fontIdx = fontDescriptors[fontId][11];
		short[] animRanges = glyphWidthRanges[fontIdx];
		int range = findRange(animRanges, c);
		if (range >= 0) {
			int MASK_1 = 3;
			return glyphWidths[fontIdx][animRanges[range * MASK_1 + 2] + (c - animRanges[range * MASK_1 + 0])];
		}
		return -1;
	}

	private static final int getGlyphWidth(int fontId, char c) {
		byte fontIdx = fontDescriptors[fontId][11];
		short[] widthRanges = glyphShiftRanges[fontIdx];
		int MASK_1 = 3;
		int range = findRange(widthRanges, c);
		if (range >= 0) {
			return glyphShifts[fontIdx][widthRanges[range * MASK_1 + 2] + (c - widthRanges[range * MASK_1 + 0])];
		}
		return -1;
	}

	private static final int getKernedAdvance(int fontId, char c) {
		int str4 = 10;
		int MASK_0 = 3;
		int str5 = 11;
		int str6 = 7;
		byte[] font = fontDescriptors[fontId];
		short[] animRanges = glyphWidthRanges[font[str5]];
		short[] kernRanges = bitmapFontRanges[fontId];
		int range;
		// Chars outside the font's first-to-last range get no advance.
		if (c >= animRanges[MASK_0 * 8 + 1] && c <= animRanges[MASK_0 * 8 + 2]) {
			if (font[str4] != 0 && (range = findRange(kernRanges, c)) >= 0) {
				int MASK_1 = 3;
				int MASK_2 = 2;
				return bitmapFontData[fontId][kernRanges[range * MASK_1 + MASK_2] +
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
		byte[] font = fontDescriptors[fontId];
		short[] glyphWidthRanges = AppTHQpuqu.glyphWidthRanges[font[11]];
		int MASK_0 = 3;

		if (c >= glyphWidthRanges[MASK_0 * str2 + 1] && c <= glyphWidthRanges[MASK_0 * str2 + str8]) {
			return font[1] - getFrameWidth(font[str6]);
		}
		int commA = font[str8];
		// Outside the range a negative font[2] falls back to the frame width.
		return commA < 0 ? getFrameWidth(font[str6]) : font[str8];
	}

    // A duration of 0 stops the vibrator.
    public static final void vibrate(int duration) {
        display.vibrate(duration);
    }

    public static void startVibration() {
        vibrate(1000);
    }

    public static void stopVibration() {
        vibrate(0);
    }

    // Offers or withdraws a command slot on every screen.
    public static final void setOption(int slot, boolean on) {
        for (int screen = 0; screen < 146; screen++) {
            timestamps[screen] = setBit(timestamps[screen], slot, on);
        }
    }

    public static void initBitmasks() {
        // Clears the queue first so no slot from an earlier mask layout stays queued; index 0 is
        // never assigned here.
        clearQueue();
        timestamps[1] = 70377132786304L;
        timestamps[2] = 31336081392000L;
        timestamps[3] = 0L;
        timestamps[4] = 40L;
        timestamps[5] = 0L;
        timestamps[6] = 384L;
        timestamps[7] = 481036337536L;
        timestamps[8] = 35734799057024L;
        timestamps[9] = 384L;
        timestamps[10] = 384L;
        timestamps[11] = 384L;
        timestamps[12] = 524544L;
        timestamps[13] = 2097536L;
        timestamps[14] = 3146112L;
        timestamps[15] = 132L;
        timestamps[16] = 985162418487428L;
        timestamps[17] = 8388736L;
        timestamps[18] = 12582912L;
        timestamps[19] = 8388736L;
        timestamps[20] = 0L;
        timestamps[21] = 0L;
        timestamps[22] = 1025L;
        timestamps[23] = 16512L;
        timestamps[24] = 16384L;
        timestamps[25] = 16384L;
        timestamps[26] = 1L;
        timestamps[27] = 16384L;
        timestamps[28] = 16384L;
        timestamps[29] = 0L;
        timestamps[30] = 256L;
        timestamps[31] = 40L;
        timestamps[32] = 0L;
        timestamps[33] = 33554688L;
        timestamps[34] = 33554944L;
        timestamps[35] = 1L;
        timestamps[36] = 33562624L;
        timestamps[37] = 0L;
        timestamps[38] = 0L;
        timestamps[39] = 1L;
        timestamps[40] = 1L;
        timestamps[41] = 0L;
        timestamps[42] = 0L;
        timestamps[43] = 0L;
        timestamps[44] = 35734799057024L;
        timestamps[45] = 384L;
        timestamps[46] = 0L;
        timestamps[47] = 0L;
        timestamps[48] = 384L;
        timestamps[49] = 384L;
        timestamps[50] = 0L;
        timestamps[51] = 0L;
        timestamps[52] = 40L;
        timestamps[53] = 0L;
        timestamps[54] = 384L;
        timestamps[55] = 0L;
        timestamps[56] = 1L;
        timestamps[57] = 1L;
        timestamps[58] = 1L;
        timestamps[59] = 147456L;
        timestamps[60] = 147457L;
        timestamps[61] = 147456L;
        timestamps[62] = 147457L;
        timestamps[63] = 147456L;
        timestamps[64] = 147456L;
        timestamps[65] = 147456L;
        timestamps[66] = 147456L;
        timestamps[67] = 16384L;
        timestamps[68] = 147456L;
        timestamps[69] = 16384L;
        timestamps[70] = 16777473L;
        timestamps[71] = 0L;
        timestamps[72] = 256L;
        timestamps[73] = 40L;
        timestamps[74] = 40L;
        timestamps[75] = 0L;
        timestamps[76] = 0L;
        timestamps[77] = 0L;
        timestamps[78] = 1L;
        timestamps[79] = 0L;
        timestamps[80] = 1L;
        timestamps[81] = 10485760L;
        timestamps[82] = 40L;
        timestamps[83] = 0L;
        timestamps[84] = 40L;
        timestamps[85] = 0L;
        timestamps[86] = 0L;
        timestamps[87] = 256L;
        timestamps[88] = 0L;
        timestamps[89] = 3458764513820540928L;
        timestamps[90] = 256L;
        timestamps[91] = 1L;
        timestamps[92] = 40L;
        timestamps[93] = 0L;
        timestamps[94] = 40L;
        timestamps[95] = 256L;
        timestamps[96] = 40L;
        timestamps[97] = 0L;
        timestamps[98] = 0L;
        timestamps[99] = 0L;
        timestamps[100] = 0L;
        timestamps[101] = 40L;
        timestamps[102] = 0L;
        timestamps[103] = 40L;
        timestamps[104] = 1025L;
        timestamps[105] = 1025L;
        timestamps[106] = 1025L;
        timestamps[107] = 0L;
        timestamps[108] = 0L;
        timestamps[109] = 0L;
        timestamps[110] = 0L;
        timestamps[111] = 0L;
        timestamps[112] = 256L;
        timestamps[113] = 1L;
        timestamps[114] = 0L;
        timestamps[115] = 1025L;
        timestamps[116] = 0L;
        timestamps[117] = 0L;
        timestamps[118] = 0L;
        timestamps[119] = 0L;
        timestamps[120] = 256L;
        timestamps[121] = 0L;
        timestamps[122] = 1L;
        timestamps[123] = 0L;
        timestamps[124] = 1L;
        timestamps[125] = 0L;
        timestamps[126] = 1025L;
        timestamps[127] = 1L;
        timestamps[128] = 0L;
        timestamps[129] = 0L;
        timestamps[130] = 0L;
        timestamps[131] = 1025L;
        timestamps[132] = 1L;
        timestamps[133] = 1L;
        timestamps[134] = 10485760L;
        timestamps[135] = 40L;
        timestamps[136] = 1L;
        timestamps[137] = 0L;
        timestamps[138] = 0L;
        timestamps[139] = 0L;
        timestamps[140] = 256L;
        timestamps[141] = 384L;
        timestamps[142] = 0L;
        timestamps[143] = 0L;
        timestamps[144] = 0L;
        timestamps[145] = 1L;
        setOption(47, false);
    }

    /*
     * Enqueues all slots of the current state whose condition is met
     */
    private final static void rebuildQueue() {
        int queueValue = 0;
        // Bits are read lowest first, so the slot number equals the bit position; a mask of 384
        // (bits 7 and 8) makes slots 7 and 8 candidates for the current state.
        for (long events = timestamps[currentScreen]; events != 0; events >>= 1) {
            if (events % 2 != 0 && checkCondition(findSlotValue(queueValue) & 0xFF)) {
                enqueueSlot(queueValue);
            }
            queueValue++;
        }
        // Keep the stored index of the current state inside the queue
        if (screenSelections[currentScreen] > 0) {
            if (screenSelections[currentScreen] > (menuItemCount - 1)) {
                screenSelections[currentScreen] = (menuItemCount - 1);
            }
        }
        lastSelection = -128;
        checkSelection();
    }

    /**
     * Adds a slot to the active queue (type 2) or to its key map entry
     */
    public final static void enqueueSlot(int queueValue) {
        int blockFlags = 0;
        // Column 0 of table 1 picks the slot's kind: 2 appends it to the active queue, any other
        // value is used as the key map index, so a later slot with the same value replaces an
        // earlier one.
        if ((blockFlags = getTileValue(1, queueValue, 0)) == 2) {
            commandIds[menuItemCount++] = queueValue;
        } else {
            commandTargets[blockFlags] = queueValue;
        }

    }

    /*
     * Removes a slot from the active queue or its key map entry
     */
    public final static void dequeueSlot(int queueValue) {
        // -128 is the marker for an empty key map entry, so it never names a real slot.
        if (queueValue == -128) {
            return;
        }
        int blockFlags = 0;
        if ((blockFlags = getTileValue(1, queueValue, 0)) == 2) {
            for (int i = 0; i < menuItemCount; i++) {
                if (commandIds[i] == queueValue) {
                    // Shifts the tail left over the found entry; only its first occurrence is
                    // removed, and entries past activeCount2 are not cleared.
                    System.arraycopy(commandIds, i + 1, commandIds, i, commandIds.length - (i + 1));
                    menuItemCount--;
                    break;
                }
            }
        } else {
            // Clears the entry whether or not it currently holds this slot.
            commandTargets[blockFlags] = -128;
        }

    }

    /** Checks whether any slot of the current state disagrees with its condition */
    private final static boolean hasPendingSlots() {
        int eventid = 0;
        // Walks the same bits as rebuildQueue, so both must agree on slot numbering.
        for (long events = timestamps[currentScreen]; events != 0; events >>= 1) {
            if (events % 2 != 0) {
                if (checkCondition(findSlotValue(eventid) & 0xFF)) {
                    if (!isSlotQueued(eventid)) {
                        return true;
                    }
                } else {
                    if (isSlotQueued(eventid)) {
                        return true;
                    }
                }
            }
            eventid++;
        }
        return false;
    }

    private final static boolean isSlotQueued(int slot) {
        int rc = 0;
        if ((rc = getTileValue(1, slot, 0)) == 2) {
            boolean idlequeue = false;
            for (int i = 0; i < menuItemCount; i++) {
                if (commandIds[i] == slot) {
                    idlequeue = true;
                    break;
                }
            }
            if (idlequeue) return true;
            return false;
        } else {
            if (commandTargets[rc] == slot) {
                return true;
            }
            return false;
        }
    }

    /** Empties the active queue and all key map entries */
    public final static void clearQueue() {
        // Only the count is reset; old queue entries stay in the array but lie beyond
        // activeCount2.
        menuItemCount = 0;
        for (int chtype = 0; chtype < commandTargets.length; chtype++) {
            commandTargets[chtype] = -128;
        }
    }

    private final static void enterScreen() {
        dirtyFlagA = false;
        dirtyFlagC = false;
        dirtyFlagB = false;
        // Bits 16 to 23 of column 0 of table 0 give the action run on entering the state.
        performAction(getTileValue(0, currentScreen, 0) >> 16 & 0xFF);
        switch (getTileValue(0, currentScreen, 2) & 0xFF) {
            case 1:
                renderLayer();
                break;
            case 2:
                // Mode 2 keeps the stored value below the limit: with a limit of 5 a value of 7
                // becomes 4 and is written back. An empty list (the skills, opened before a skill
                // is known) keeps the value: -1 would leave no row chosen once the list has rows.
                cameraY = getChoiceCount();
                capacity = getCurrentChoice();
                if (capacity >= cameraY && cameraY > 0) {
                    capacity = cameraY - 1;
                    setCurrentChoice(capacity);
                }
                break;
        }
        // The queue is rebuilt only after the mode setup above, since the slot conditions may read
        // what it set.
        rebuildQueue();
        clock.reset();
        timeStart = getClockTime();
        if (checkCondition(findSlotValue(62) & 0xFF)) {
            // The upper 16 bits of column 1 hold the duration, added to the current frame time.
            int effectduration = getTileValue(0, currentScreen, 1) >>> 16;
            // Without a duration the state never expires
            if (effectduration > 0) {

                timeEnd = timeStart + effectduration;
            } else {
                timeEnd = Integer.MAX_VALUE;
            }
        }
    }

    private final static void leaveScreen() {
        int position = getTileValue(0, currentScreen, 0);
        // The top byte action runs once until initSession clears dirtyFlagA; the unsigned shift
        // keeps it within 0 to 255.
        if (!dirtyFlagA) {
            performAction(position >>> 24);
            dirtyFlagA = true;
        }
        // Bits 8 to 15 give the action run on every reset.
        performAction(position >> 8 & 0xFF);
        if (activeLayer != null) {
            Layer.current = null;
        }
        activeLayer = null;
        cameraY = 0;
        capacity = 0;
        clearQueue();

        resetTimes();
    }

    /** Looks up the value stored in table 4 for the current state and the given slot */
    public final static int findSlotValue(int eid) {
        // State in the low 16 bits, slot above them; for state 14 and slot 62 the key is 14 | 62
        // << 16 = 4063246. Table 4 holds key and value in columns 0 and 1.
        int key = currentScreen | eid << 16;
        int datasize = 4;
        int rows = tables[datasize].length / tableColumns[datasize];
        int row = -1;
        for (int i = 0; i < rows; i++) {
            if (getTileValue(4, i, 0) == key) {
                row = i;
                break;
            }
        }
        // No matching row yields 0, not an error.
        if (row == -1) {
            return 0;
        }
        return getTileValue(4, row, 1);
    }

    // The low 7 bits select the condition, a set high bit negates it
    public static final boolean checkCondition(int condition) {
        // Codes with no case, including 0 and 76 to 127, leave z true. They pass, and their
        // negated form fails.
        boolean z = true;
        switch (condition & 0x7f) {
            case 1:
                z = soundOn;
                break;
            case 2:
                z = isActiveStoryCard();
                break;
            case 3:
                z = isPlayerTurn();
                break;
            case 4:
                z = canAcceptCard();
                break;
            case 5:
                z = canDeal();
                break;
            case 6:
                z = hasMatch();
                break;
            case 7:
                z = isAtActiveDestination();
                break;
            case 8:
                z = isAtActiveTarget();
                break;
            case 9:
                z = canUseActiveWaypoint();
                break;
            case 10:
                z = canMove();
                break;
            case 11:
                z = isEmptyPile();
                break;
            case 12:
                z = isEmpty();
                break;
            case 13:
                z = isTextPanelDone();
                break;
            case 14:
                z = hasMoves();
                break;
            case 15:
                // Piece 14's isPaused (its canUndo2): the saved game holds a battle's board.
                z = saveDirty;
                break;
            case 16:
                z = isMenuMode();
                break;
            case 17:
                z = gameMode == 2;
                break;
            case 18:
                z = hasWon();
                break;
            case 19:
                z = isDisabledB();
                break;
            case 20:
                z = hasNewUnlock();
                break;
            case 21:
                z = isActThreeReady();
                break;
            case 22:
                z = canAdvancePath();
                break;
            case 23:
                z = difficulty == 0;
                break;
            case 24:
                z = movePending || moveValid;
                break;
            case 25:
                z = saveSize != -1;
                break;
            case 26:
                z = moveFrom > 0;
                break;
            case 27:
                z = moveActive;
                break;
            case 28:
                z = hasCards();
                break;
            case 29:
                z = gameMode == 2 && playerScore > opponentScore;
                break;
            case 30:
                z = canAdvancePathOk();
                break;
            case 31:
                z = canContinue2();
                break;
            case 32:
                z = gameMode != 1;
                break;
            case 33:
                // Only player index 0 can pass. For any other current player this is false, and
                // canPlace, moving and isAnimating are not consulted.
                if (turnState == 0) {
                    PlayerState current = players[turnState];
                    z = canAfford(current, findBitIndex(current.equippedSpells, AppTHQpuqu.screen10Choice, 45, 45, true)) && !effectActive && !isAnimating();
                } else {
                    z = false;
                }
                break;
            case 34:
                z = replayMode;
                break;
            case 35:
                z = demoMode;
                break;
            case 36:
                z = isDealAvailable();
                break;
            case 37:
                z = alwaysEnabled();
                break;
            case 38:
                z = alwaysAllowed();
                break;
            case 39:
                z = alwaysAvailable();
                break;
            case 40:
                z = isPopupVisible();
                break;
            case 41:
                z = AppTHQpuqu.player.isSkillActive(findBitIndex(AppTHQpuqu.player.skillMask, screen45Choice, 26, 26, true));
                break;
            case 42:
                z = AppTHQpuqu.instance.canAcceptQuest();
                break;
            case 43:
                // Compares the set-bit count of position with origin's count capped at 6. For
                // example, if origin has 8 bits set, position must have exactly 6 for the counts
                // to match and this check to be false.
                z = countBits(AppTHQpuqu.player.equippedSpells) != min(countBits(AppTHQpuqu.player.spellBook), 6) && !isSpellEquipped();
                break;
            case 44:
                z = countBits(AppTHQpuqu.player.equippedSpells) > 0 && isSpellEquipped();
                break;
            case 45:
                z = countBits(AppTHQpuqu.player.equippedSpells) != min(countBits(AppTHQpuqu.player.spellBook), 6);
                break;
            case 46:
                // Cases 46 and 48 are always true, so their negated codes are always false.
                z = true;
                break;
            case 47:
                z = isInputBlocked();
                break;
            case 48:
                z = true;
                break;
            case 49:
                z = isGameLinkEnabled();
                break;
            case 50:
                z = isQuestPending();
                break;
            case 51:
                // True when targets has no set bits.
                z = countBits(AppTHQpuqu.player.skillMask) <= 0;
                break;
            case 52:
                z = checkReady();
                break;
            case 53:
                z = isAnimating();
                break;
            case 54:
                z = AppTHQpuqu.instance.isTurnReady();
                break;
            case 55:
                z = isAtQuestLocation();
                break;
            case 56:
                z = canStartStoryHere();
                break;
            case 57:
                z = canReachTarget();
                break;
            case 58:
                z = isOnWaypointStage();
                break;
            case 59:
                z = isEmptyPile();
                break;
            case 60:
                z = canMoveLast();
                break;
            case 61:
                z = canMoveRight();
                break;
            case 62:
                z = canMoveUp();
                break;
            case 63:
                z = canMoveDown();
                break;
            case 64:
                z = hasTarget();
                break;
            case 65:
                z = hasScoreLeft();
                break;
            case 66:
                z = checkPause();
                break;
            case 67:
                z = canAffordSlot();
                break;
            case 68:
                z = isEmpty();
                break;
            case 69:
                z = isTargetValid();
                break;
            case 70:
                z = isReady();
                break;
            case 71:
                z = hasNextMove();
                break;
            case 72:
                z = hasLevelMark();
                break;
            case 73:
                z = isFinished();
                break;
            case 74:
                z = getCurrentState() > 1;
                break;
            case 75:
                z = isCellDone();
                break;
            default:
                break;
        }
        // Any value above 127 negates, not only 128 plus a code. For example, 256 masks to 0,
        // which is true, and then negates to false. Negative codes are never negated: -1 masks to
        // 127 and returns true.
        if (condition > 127) {
            return !z;
        }
        return z;
    }

    public static final void paint(Graphics graphics) {
        // tick is refreshed on every call, even when the frame is then skipped.
        tick = getClockTime();
        // Only the low byte of the screen flag counts. A non-zero byte forces this screen to draw.
        boolean flagged = (getTileValue(0, currentScreen, 1) & 0xff) != 0;
        // On a skipped frame nothing is drawn, and repaintRequested, fullRepaint, graphics and dirtyFlagC
        // keep their values.
        if (!repaintRequested && !flagged && !needsRepaint()) {
            return;
        }
        // The request flags are cleared before drawing. A draw routine that sets repaintAll or
        // dirty again therefore asks for the next frame rather than having its request wiped here.
        repaintRequested = false;
        // wasDirty carries the previous dirty value only while this frame draws. It is reset to
        // false once the switch finishes.
        wasDirty = fullRepaint;
        fullRepaint = false;
        // The background is drawn for every screen, and each case paints on top of it.
        initCanvas(graphics);
        switch (currentScreen) {
            case 1:
                updatePrompt(null, false, false, true, false);
                showDemoInfo();
                break;
            case 2:
                updatePrompt(null, false, false, true, false);
                drawCenteredText(getString(7), -1);
                break;
            case 3:
                renderScreenLayer(getString(5), true, false, false);
                break;
            case 4:
                showItemAction2(null, getString(66), false, true, (byte) 0, false);
                break;
            case 5:
                renderScreenLayer(getString(6), true, false, false);
                break;
            case 6:
                updatePrompt(null, false, false, true, false);
                break;
            case 7:
                updatePrompt(null, false, false, true, false);
                if (compressedState && !isPopupVisible() && !menuClosing) {
                    drawDetails(player);
                }
                break;
            case 8:
                updatePrompt(null, false, false, false, true);
                break;
            case 9:
                updatePrompt(null, false, false, false, true);
                break;
            case 10:
                updatePrompt(null, false, false, true, true);
                break;
            case 11:
                updatePrompt(null, false, false, true, true);
                drawDetails(player);
                break;
            case 12:
                showLabelPair(null, getString(14), false, true);
                break;
            case 13:
                showLabelPair(null, getString(15), false, true);
                break;
            case 14:
                // While a hint waits, this screen shows it in a box over the dimmed screen (pattern
                // 62, frame 1) instead of the list.
                if (hasCards()) {
                    setComboLevel(1);
                    drawMainScreen(true, false, false, false);
                    break;
                }
                showLabelPair(null, getString(16), false, true);
                break;
            case 15:
                updatePrompt(null, false, false, true, true);
                if (!isPopupVisible() && !hasCards()) {
                    drawDetails(opponent);
                }
                break;
            case 16:
                updatePrompt(null, false, !isPopupVisible(), true, true);
                break;
            case 17:
                // drawingOverlay is true only while this prompt is drawn, so the routines it calls
                // can tell. The prompt is skipped once the game has ended, unless the result has
                // been shown.
                tutorialActive = true;
                if (!hasCards() || menuClosing) {
                    showLabelPair(getString(51), getString(17), false, true);
                }
                tutorialActive = false;
                break;
            case 18:
                showLabelPair(null, getString(17), false, true);
                break;
            case 19:
                tutorialActive = true;
                if (!hasCards() || menuClosing) {
                    showLabelPair(getString(51), getString(17), true, false);
                }
                tutorialActive = false;
                break;
            case 20:
                renderScreenLayer(getString(4), true, false, false);
                break;
            case 21:
                drawMenuList(true, true);
                break;
            case 22:
                drawMenuList(false, true);
                break;
            case 23:
                prepareScreen(true);
                drawStatusBlock();
                // A waiting hint is shown in a box over the dimmed board.
                if (hasCards()) {
                    setComboLevel(1);
                    drawMainScreen(true, false, false, false);
                    break;
                }
                if (isDisabledB()) {
                    setComboLevel(1);
                }
                break;
            case 24:
                drawItemScreen(null, true);
                break;
            case 25:
                drawItemScreen(null, true);
                break;
            case 26:
                showItemAction2(null, null, false, true, (byte) 1, true);
                break;
            case 27:
                drawItemScreen(null, true);
                break;
            case 28:
                drawItemScreen(null, true);
                break;
            case 29:
                showPromptOrMessage(null, false, true);
                break;
            case 30:
                showItemAction(null, false, (byte) 1, false, 0, true);
                break;
            case 31:
                showItemAction2(null, getString(65), false, true, (byte) 0, true);
                break;
            case 32:
                renderScreenLayer(getString(5), true, false, false);
                break;
            case 33:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 34:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 35:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 36:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 37:
                renderScreenLayer(getString(5), true, false, false);
                break;
            case 38:
                renderScreenLayer(getString(4), true, false, false);
                break;
            case 39:
                showItemAction(null, false, (byte) 0, true, 0, false);
                break;
            case 40:
                showItemAction2(null, null, true, true, (byte) 1, false);
                break;
            case 41:
                renderScreenLayer(getString(5), false, true, false);
                break;
            case 42:
                renderScreenLayer(getString(4), false, true, false);
                break;
            case 43:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 44:
                updatePrompt(null, true, false, false, false);
                break;
            case 45:
                refreshMenuA();
                break;
            case 46:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 48:
                updatePrompt(null, false, false, true, false);
                drawCenteredText(getString(9), -1);
                break;
            case 49:
                updatePrompt(null, true, false, false, false);
                break;
            case 50:
                renderScreenLayer(getString(4), true, false, false);
                break;
            case 51:
                renderScreenLayer(getString(4), true, false, false);
                break;
            case 52:
                showItemAction2(null, getString(68), false, true, (byte) 0, false);
                break;
            case 53:
                renderScreenLayer(getString(5), true, false, false);
                break;
            case 54:
                refreshMenuB();
                break;
            case 55:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 56:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 57:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 58:
                showItemAction2(null, null, false, true, (byte) 1, false);
                break;
            case 59:
                drawGameScreen(true);
                break;
            case 60:
                drawGameScreen(true);
                break;
            case 61:
                drawGameScreen(true);
                break;
            case 62:
                drawGameScreen(true);
                break;
            case 63:
                drawGameScreen(true);
                break;
            case 64:
                drawGameScreen(true);
                break;
            case 65:
                drawGameScreen(true);
                break;
            case 66:
                drawGameScreen(true);
                break;
            case 67:
                drawGameScreen(true);
                break;
            case 68:
                drawGameScreen(true);
                break;
            case 69:
                drawGameScreen(true);
                break;
            case 70:
                // The spells are redrawn only when their choice changed (tutorialDone) or a full
                // repaint is due; tutorialDone is cleared only after drawing.
                if (!tutorialDone && !isInputBlocked()) {
                    break;
                }
                drawGameScreen(false);
                tutorialDone = false;
                break;
            case 71:
                updatePrompt(null, true, false, false, false);
                break;
            case 72:
                showItemAction(null, true, (byte) 1, false, 0, false);
                break;
            case 73:
                showItemAction2(null, getString(65), true, true, (byte) 0, false);
                break;
            case 74:
                showItemAction2(null, getString(67), true, true, (byte) 0, false);
                break;
            case 75:
                renderScreenLayer(getString(5), false, true, false);
                break;
            case 76:
                drawGameScreen(true);
                break;
            case 77:
                renderScreenLayer(getString(5), true, true, false);
                break;
            case 78:
                // The hint over the board (historyIndex 0, action 21 on entering): the dimmed board,
                // the hint's text (157 + code) in its box and the OK label (updateState).
                updateState();
                break;
            case 79:
                showPromptOrMessage(null, true, false);
                break;
            case 80:
                showItemAction2(null, null, true, true, (byte) 1, false);
                break;
            case 81:
                tutorialActive = true;
                if (!hasCards() || menuClosing) {
                    showLabelPair(getString(51), getString(17), true, false);
                }
                tutorialActive = false;
                break;
            case 82:
                showItemAction2(null, null, true, true, (byte) 0, false);
                break;
            case 83:
                renderScreenLayer(getString(5), true, true, false);
                break;
            case 84:
                showItemAction2(null, getString(gameMode == 2 ? 70 : 69), true, true, (byte) 1, false);
                break;
            case 85:
                renderScreenLayer(getString(4), false, true, false);
                break;
            case 86:
                if (checkReady()) {
                    drawItemScreen(null, false);
                }
                break;
            case 87:
                showItemAction(null, false, (byte) 1, false, 0, false);
                break;
            case 88:
                {
                    // Loading animation: advance one frame every 3 seconds, up to the fourth frame
                    int now = getElapsedTime();
                    // The frame advances by at most one step per paint, and its index stays
                    // between 0 and 3. loadingFrames must therefore hold at least four entries.
                    int frame = splashStep;
                    if (now - threadState > 3000 && frame < 3) {
                        frame++;
                    }
                    // When the frame is unchanged and no full repaint is due, the image is not
                    // redrawn.
                    if (!isInputBlocked() && frame == splashStep) {
                        break;
                    }
                    // The frame is loaded right before drawing because frames already passed are
                    // set to null below.
                    loadFrame(frame);
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on (88, 104), the
                    // middle of a 176 by 208 area.
                    AppTHQpuqu.graphics.drawImage(splashImages[frame], 88, 104, 3);
                    if (splashStep != frame) {
                        splashStep = frame;
                        threadState = now;
                        // The frame just left is released, so at most the current frame stays
                        // referenced. Frame 0 is dropped when frame 1 is first shown.
                        if (splashStep > 0) {
                            splashImages[splashStep - 1] = null;
                        }
                    }
                    break;
                }
            case 89:
                {
                    Graphics gfx = AppTHQpuqu.graphics;
                    // This screen uses a fixed 176 by 208 area rather than screenWidth and
                    // screenHeight.
                    setClipRect(gfx, 0, 0, 176, 208);
                    // 16777215 is 0xFFFFFF, white. 4473924, used below, is 0x444444, dark grey.
                    gfx.setColor(16777215);
                    fillRect(gfx, 0, 0, 176, 208);
                    Font font = getDefaultFont();
                    int lineHeight = font.getHeight() + 2;
                    // The bottom line height is kept free for the softkey labels.
                    int areaHeight = 208 - lineHeight;
                    // Rows shrink when the items would not fit, and the zero check avoids dividing
                    // by zero on an empty menu. Example: with font height 14, lineHeight is 16 and
                    // areaHeight is 192. Five items give rows of 16, while 20 items give min(16,
                    // 9) = 9.
                    int rowHeight = min(lineHeight, areaHeight / (menuCount == 0 ? 1 : menuCount));
                    gfx.setFont(font);
                    // Centres the list block in the area. With 5 rows of 16, y starts at 96 - 40 =
                    // 56. When menuCount is 0, the loop draws nothing.
                    int y = (areaHeight >> 1) - (menuCount * rowHeight >> 1);
                    for (int i = 0; i < menuCount; i++) {
                        String item = getLanguageName(i);
                        // The selected row is inverted: a grey bar with white text.
                        if (menuIndex == i) {
                            gfx.setColor(4473924);
                            fillRect(gfx, 0, y, 176, rowHeight);
                            gfx.setColor(16777215);
                        } else {
                            gfx.setColor(4473924);
                        }
                        // Anchor 17 is TOP|HCENTER, so each item is centred horizontally, 1 pixel
                        // below the top of its row.
                        gfx.drawString(item, 88, y + 1, 17);
                        y += rowHeight;
                    }
                    gfx.setColor(4473924);
                    String left = getSelectText();
                    String right = getExitText();
                    // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The labels sit 2 pixels in
                    // from the sides and the bottom edge.
                    gfx.drawString(left, 2, 206, 36);
                    gfx.drawString(right, 174, 206, 40);
                    break;
                }
            case 90:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 91:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 92:
                showItemAction2(null, getString(71), false, true, (byte) 1, true);
                break;
            case 93:
                renderScreenLayer(getString(5), true, false, true);
                break;
            case 94:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 95:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 96:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 97:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 98:
                AppTHQpuqu.graphics.setColor(0);
                // Unlike the fixed-size screens, this clear covers the full screenWidth by
                // screenHeight.
                fillRect(AppTHQpuqu.graphics, 0, 0, screenWidth, screenHeight);
                break;
            case 99:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 100:
                drawItemScreen(null, false);
                break;
            case 101:
                showItemAction2(null, getString(64), false, true, (byte) 0, false);
                break;
            case 102:
                renderScreenLayer(null, false, false, false);
                break;
            case 103:
                if (checkReady()) {
                    prepareScreen(false);
                    drawStatusBlock();
                    showNotice(screenTitle(), (byte) 1, true, 0);
                }
                break;
            case 104:
                drawShop();
                break;
            case 105:
                drawShop();
                break;
            case 106:
                drawShop();
                break;
            case 107:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 111:
                updatePrompt(getString(106), false, false, true, false);
                break;
            case 112:
                if (isInputBlocked()) {
                    showItemAction(null, false, (byte) 1, false, 0, false);
                }
                break;
            case 113:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 114:
                drawMenuList(true, true);
                break;
            case 115:
                drawMenuList(false, true);
                break;
            case 116:
                drawItemScreen(null, true);
                break;
            case 117:
                renderScreenLayer(getString(4), true, false, true);
                break;
            case 118:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 119:
                showPromptOrMessage(null, false, true);
                break;
            case 120:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 121:
                showPromptOrMessage(null, false, true);
                break;
            case 122:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 123:
                showPromptOrMessage(null, false, true);
                break;
            case 124:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 125:
                drawMenuList(true, true);
                break;
            case 126:
                drawMenuList(false, true);
                break;
            case 127:
                showItemAction(null, false, (byte) 1, true, getZero(), true);
                break;
            case 128:
                renderScreenLayer(getString(5), true, false, true);
                break;
            case 129:
                renderScreenLayer(getString(5), true, false, true);
                break;
            case 130:
                drawMenuList(true, true);
                break;
            case 131:
                drawMenuList(false, true);
                break;
            case 132:
                showItemAction(null, false, (byte) 1, true, 0, true);
                break;
            case 133:
                showItemAction(null, false, (byte) 1, true, 0, true);
                break;
            case 134:
                tutorialActive = true;
                if (!hasCards() || menuClosing) {
                    showLabelPair(getString(51), getString(17), false, true);
                }
                tutorialActive = false;
                break;
            case 135:
                showItemAction2(null, null, false, true, (byte) 0, true);
                break;
            case 136:
                showItemAction2(null, null, false, true, (byte) 1, true);
                break;
            case 137:
                renderScreenLayer(getString(5), true, false, true);
                break;
            case 138:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 139:
                showPromptOrMessage(null, false, false);
                break;
            case 140:
                showItemAction(null, false, (byte) 1, false, 0, false);
                break;
            case 141:
                updatePrompt(getString(117), false, false, true, false);
                break;
            case 142:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 143:
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 144:
                // Progress bar scaled to 128
                counters[0] = 128;
                // Elapsed time is clamped to the duration, so the value stays between 0 and 128.
                // Example: with a duration of 2000 and 500 elapsed, (500 << 7) / 2000 = 32. At
                // 2000 or later it is 128. loadDuration() must be non-zero.
                counters[1] = (min(getElapsedTime(), getTimeSpan()) << 7) / getTimeSpan();
                renderScreenLayer(getString(4), false, false, false);
                break;
            case 145:
                showItemAction(null, false, (byte) 1, true, 0, false);
                drawCenteredText(dialogTitle, -1);
                break;
            default:
                break;
        }
        // screenGraphics is released after every drawn frame. Drawing code may use it only inside
        // paint, after it has been assigned for that frame.
        AppTHQpuqu.graphics = null;
        wasDirty = false;
        // dirtyFlagC is set only when a frame was actually drawn, never on an early return.
        dirtyFlagC = true;
    }

    public static final void checkSelection() {
        if (activeLayer != null) {
            int value = activeLayer.getValue();
            // Acts only on a change, so reporting the same value again does not reapply it or
            // save.
            if (lastSelection != value) {
                // Sounds 0 and 5 are stopped before the new selection or the defaults take effect.
                dequeueSlot(commandTargets[0]);
                dequeueSlot(commandTargets[5]);
                // -128 means no selection: fall back to the defaults
                if (value != -128) {
                    // lastSelection is updated before applying, so the same value is not handled
                    // twice even if applySelection calls back here.
                    lastSelection = value;
                    enqueueSlot(value);
                } else {
                    lastSelection = -128;
                    restoreDefaults();
                }
                // Settings are saved after both branches, whether a selection was applied or the
                // defaults were restored.
                requestRepaint(true);
            }
        }
    }

    public static final void restoreDefaults() {
        // Does nothing while suspended or when hasPendingSlots() is false. In those cases nothing is
        // reset or saved.
        if (!switchingScreen) {
            if (!hasPendingSlots()) {
                return;
            }
            // The order matters: settings are reset first, then texts are reloaded to match them,
            // then the result is saved.
            clearQueue();
            rebuildQueue();
            requestRepaint(true);
        }
    }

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
				glyphWidthRanges = new short[fontCount = data[3]][];
				glyphWidths = new byte[fontCount][];
				glyphShiftRanges = new short[fontCount][];
				glyphShifts = new byte[fontCount][];
				for (int p = 0; p < fontCount; p++) {
					sp += 2;
					int j = loadFontTable(p, glyphWidths, glyphWidthRanges, sp);
					sp = loadFontTable(p, glyphShifts, glyphShiftRanges, j);
					int q = getLanguageCount();
					for (int k = 0; k < q; k++) {
						byte r = readByte(resourceData, sp);
						sp++;
						for (int l = 0; l < r; l++) {
							if (k == getLanguageIndex()) {
								char s = readChar(resourceData, sp);
								sp += 2;
								byte t = readByte(resourceData, sp);
								sp++;
								byte m = readByte(resourceData, sp);
								sp++;
								int n = findRange(glyphWidthRanges[p], s);
								// Range rows are triples: element 0 is the first char of the range
								// and element 2 is its base index in the glyph array. Example:
								// range start 'A', base 10, char 'C' writes index 12.
								glyphWidths[p][glyphWidthRanges[p][n * 3 + 2] + s - glyphWidthRanges[p][n * 3 + 0]] = t;
								int n2 = findRange(glyphShiftRanges[p], s);
								glyphShifts[p][glyphShiftRanges[p][n2 * 3 + 2] + s - glyphShiftRanges[p][n2 * 3 + 0]] = m;
							} else {
								// Each record is 4 bytes: a 2-byte char followed by two single
								// bytes.
								sp += 4;
							}
						}
					}
				}
				byte tableCount;
				bitmapFontRanges = new short[tableCount = AppTHQpuqu.resourceData[sp++]][];
				bitmapFontData = new byte[tableCount][];
				for (int i1 = 0; i1 < tableCount; ++i1) {
					sp += 2;
					short l1 = readShort(resourceData, sp);
					sp += 2;
					fontDescriptors[i1] = new byte[l1];
					System.arraycopy(resourceData, sp, fontDescriptors[i1], 0, l1);
					sp += l1;
					if (fontDescriptors[i1][0] == 1 && fontDescriptors[i1][10] == 1) {
						sp = loadFontTable(i1, bitmapFontData, bitmapFontRanges, sp);
					}
				}
				// Assumes altTextData holds at least 11 entries.
				for (int i1 = 0; i1 < 11; ++i1) {
					if (fontDescriptors[i1][0] == 0) {
						byte l1 = fontDescriptors[i1][1];
						// The masks match the MIDP Font bit fields: face 0x60, style 0x07, size
						// 0x18.
						fonts[i1] = Font.getFont(l1 & 96, l1 & 7, l1 & 24);
					}
				}
				DataInputStream dataInputStream = new DataInputStream(instance.getClass()
						.getResourceAsStream(new StringBuffer().append('/').append(getTextResourceName()).toString()));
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
					textOffsets[v] = e;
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
		final String[] array = new String[AppTHQpuqu.menuCount];
		int i = 0;
		String s = null;
		for (a = 0; a < AppTHQpuqu.menuCount; ++a) {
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
		if ((step = (((keys = getKeyMode()) & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1)) != 0) {
			setLanguage(menuIndex + step);
			markDirty();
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
		menuCount = countSeparators(enabledLanguages);
		menuIndex = -1;
		// Returns false when the language is settled by a single option or a valid stored index.
		// Returns true when the locale or index 0 had to be used.
		if (menuCount == 1) {
			setLanguage(0);
			return false;
		}
		loadRecord("puqula");
		if (menuIndex >= 0 && menuIndex < menuCount) {
			setLanguage(menuIndex);
			return false;
		}
		restoreLanguage();
		if (menuIndex == -1) {
			setLanguage(0);
		}
		return true;
	}

	private static void restoreLanguage() {
		String locale;
		if ((locale = detectSystemLocale()) != null) {
			for (int j = 0; j < menuCount; ++j) {
				String a;
				if ((a = getToken(enabledLanguages, j, ',')).equals(locale)) {
					setLanguage(j);
					return;
				}
			}
		}
		menuIndex = -1;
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

	public static void setLanguage(int menuIndex) {
		if (menuIndex < 0) {
			// Indices wrap around: -1 becomes the last language and energy2 becomes 0, which lets
			// cycleLanguage loop.
			menuIndex = AppTHQpuqu.menuCount - 1;
		}
		if (menuIndex >= AppTHQpuqu.menuCount) {
			menuIndex = 0;
		}
		AppTHQpuqu.menuIndex = menuIndex;
		AppTHQpuqu.languageCode = getToken(AppTHQpuqu.enabledLanguages, AppTHQpuqu.menuIndex, ',');
	}

	public static void clearLanguage() {
		menuIndex = -1;
	}

	public static int readLanguageIndex(byte[] array, final int n) {
		menuIndex = array[n];
		return n + 1;
	}

	public static int writeLanguageIndex(byte[] array, final int n) {
		array[n] = (byte) menuIndex;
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
		if (((a = getTileValue(0, AppTHQpuqu.currentScreen, 2)) & 255) != 1) {
			return null;
		}
		return AppTHQpuqu.layers[a >> 8 & 255];
	}

	// The screen's layer takes the keys each frame and reports its selection.
	public static final void setScreen(Layer layer) {
		activeLayer = layer;
	}

	public static final void renderLayer() {
		final Layer layer = findLayer();
		setScreen(layer);
		// Bits 16-23 pick the text: 0 means the current state label, n means string 124 + n.
		final int n = getTileValue(0, AppTHQpuqu.currentScreen, 2) >> 16 & 255;
		final String s = n == 0 ? instance.getScreenText() : getString(124 + n);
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
		Layer.isMovable = true;
		layer.style = n5;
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
					y = y + height - totalHeight + lineHeight;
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
			int lineWidth = 'i' == separatorChar ? 17 : 0;
			while (forcedBreak == 0 && lineWidth < maxWidth && pos < length) {
				lineWidth += spacing;
				char ch = s.charAt(pos);
				spacing = getCharWidth(font, ch);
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
						spacing = getCharWidth(font, ch);
						lineWidth += getCharAdvance(font, ch);
					}
				} else {
					lineWidth += getCharAdvance(font, ch);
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
						lineWidth -= getCharAdvance(font, ch) + spacing;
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
							ch = ++pos < length ? s.charAt(pos) : ch;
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
		if (separatorChar != '\0') {
			if (separatorChar == 'c') {
				// {c} forces HCENTER and clears LEFT and RIGHT. Any other tag forces LEFT and
				// clears HCENTER and RIGHT.
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (separatorChar == 'i') {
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
			x += drawText(font, graphics, s, pos, indexOf - pos, x, y, anchor);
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
		drawText(font, graphics, s, pos, end - pos, x, y, anchor);
		if (end < start + length) {
			drawTextLine(graphics, font, s, end, length + start - end, limit, 0, y, 24, hasSoftHyphens, width);
		}
	}

	// finds the last alignment tag ({l}, {c} or {i}) of the current paragraph
	private static final void updateAlignTag(String s, int from) {
		for (int i = from; i >= 0; i--) {
			char ch;
			if ((ch = s.charAt(i)) == '|') {
				separatorChar = '\0';
				return;
			}
			char tag;
			if (ch == '}' && i > 1 && s.charAt(i - 2) == '{'
					&& ((tag = s.charAt(i - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				separatorChar = tag;
				return;
			}
		}
		separatorChar = '\0';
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

	private static final boolean runEvent(int eventData) {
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
			if (soundInterrupted) {
				return true;
			}
		}

		else if (offset == channelSounds[1] || offset == channelSounds[2]) {
			if (soundInterrupted) {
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
				if (soundChannels[i] != null && soundChannels[i].isActive() && soundChannels[i].track.id == offset) {
					findActiveSlot(offset).setVolume(loop, volume);
					channelSounds[sindex] = offset;
					return true;
				}
			}
		}

		if (!soundInterrupted && isActive(sindex)) {

			// On channels 1 and 2, a running sentinel track keeps playing when its volume exceeds
			// the new track's priority, and the event counts as handled.
			SoundChannel running;
			if (sindex != 0 && channelSounds[sindex] != -1 && (running = findActiveSlot(channelSounds[sindex])) != null
					&& running.getVolume() > menuItems[offset].priority) {
				return true;
			}

			SoundChannel free = null;

			for (int i = 0; i < 1; i++) {
				SoundChannel item;
				if ((item = soundChannels[i]) != null && !item.isActive()) {
					// An idle slot already bound to this track is replayed without setTrack.
					if (item.track == menuItems[offset]) {
						if (item.play(loop, volume)) {
							if (sindex != 0) {
								channelSounds[sindex] = offset;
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
						channelSounds[sindex] = offset;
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
	private static final void completeEvent(int eventData) {
		int id = (eventData & 0xFC00000) >> 22;
		int fadeAmount = (eventData & 0x7FFF) >> 0;
		int group = (eventData & 0xF0000000) >> 28;
		int sindex = group - 4;

		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null && soundChannels[i].isActive() && soundChannels[i].track.channel == sindex) {
				// id 63 matches every track of the channel
				if (id == 63 || soundChannels[i].track.id == id) {
					soundChannels[i].fadeOut(fadeAmount);
				}
			}
		}

		// Only channels 1 and 2 keep a sentinel here.
		if (sindex != 0) {
			channelSounds[sindex] = -1;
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
		SoundDescriptor slot = menuItems[id];
		int priority = slot.priority;
		int kind = slot.channel;
		int index = -1;
		int volume = Integer.MAX_VALUE;

		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null && soundChannels[i].isActive()) {
				int v = soundChannels[i].getVolume();
				int k = soundChannels[i].track.channel;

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
			boolean repeat = ((SoundChannel) soundChannels[index]).track.looping;
			int id2 = ((SoundChannel) soundChannels[index]).track.id;
			int kind2;
			kind2 = ((SoundChannel) soundChannels[index]).track.channel;
			int loops = soundChannels[index].volume;

			completeEvent(packEvent(4 + kind2, id2, 0, 0));
			pendingCount--;

			// A looping victim from another channel is queued to play again with its volume. This
			// is skipped if the queue already holds a stop-all (type 7), a release for that
			// channel, or a replay of the same id.
			if (repeat && kind2 != kind) {
				boolean queue = true;

				for (int i = 0; i < eventCount; i++) {
					int k = (eventQueue[i] & 0xF0000000) >> 28;
					int val = (eventQueue[i] & 0xFC00000) >> 22;

					if (k == 7 || (k == 4 + kind2 && (val == 63 || val == id2)) || (k == 1 + kind2) && val == id2) {
						queue = false;
						break;
					}
				}

				if (queue) {
					enqueue(1 + kind2, id2, loops, 0);
				}
			}

			return soundChannels[index];
		}
		return null;
	}

	/**
	 * Crossing to or from 0 toggles the channel; any other change only marks it dirty.
	 */
	private static final void setLevel(int newLevel, int i) {
		if (channelLevels[i] != newLevel) {
			int oldLevel = channelLevels[i];
			if (newLevel == 0 && oldLevel != 0) {
				setEnabled(false, i);
			} else if (newLevel != 0 && oldLevel == 0) {
				setEnabled(true, i);
			} else {
				channelTriggered[i] = true;
			}
			// This runs after setEnabled, so when a channel comes back from 0 the requested level
			// replaces the restored one.
			channelLevels[i] = newLevel;
		}
	}

	public static boolean isDirty(int i) {
		return channelTriggered[i];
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
				soundChannels[i] = newController();
			}

		} catch (Exception e) {
		}
		// Any read error is swallowed and loaded is still set, so the table is not read again.
		// Entries parsed before the error remain, and slots are created only after a full read.
		loaded = true;
	}

	public static void loadSounds() {
		loadAudioTable();
	}

	private static final String emptyString() {
		return "";
	}

	// Reads the sound data of entry index from /audio: the stream stands at frameOffset and the
	// entry's length field at its dataOffset.
	public static final Object getDefault(int index) throws Exception {
		dataStream.skipBytes(menuItems[index].dataOffset - frameOffset);
		byte[] data = new byte[dataStream.readInt()];
		readBytes(dataStream, data, 0, data.length);
		frameOffset = menuItems[index].dataOffset + 4 + data.length;
		return data;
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

	public static final void stopAllSounds() {
		soundInterrupted = true;
		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null) {
				soundChannels[i].mute(true);
			}
		}
	}

	public static final void resetSlot(int sindex) {
		if (sindex != 1 && sindex != 2) {
			return;
		}

		int id;
		if ((id = channelSounds[sindex]) == -1) {
			return;
		}

		SoundDescriptor slot;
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
			if ((c = soundChannels[i]) != null && c.track != null && c.track.id == id && c.isActive()) {
				return c;
			}
		}
		return null;
	}

	private static final void setEnabled(boolean enable, int i) {
		if (enable != isLayerEnabled(i)) {
			flags3[i] = enable;
			if (enable) {
				if (channelDefaultLevels[i] != 0) {
					channelLevels[i] = channelDefaultLevels[i];
				} else {
					channelLevels[i] = 3;
				}
				if (i != 0) {
					for (int j = 0; j < 1; j++) {
						if (soundChannels[j] != null && soundChannels[j].track != null && soundChannels[j].track.channel == i) {
							soundChannels[j].resume();
							channelTriggered[i] = true;
						}
					}
				}
			} else {
				// The old level is kept so re-enabling restores it; a saved 0 falls back to 3.
				channelDefaultLevels[i] = channelLevels[i];
				channelLevels[i] = 0;
				if (i == 0) {
					// Channel 0 is stopped through a queued stop-all release, while channels 1 and
					// 2 are stopped by muting their slots.
					enqueue(4, 63, 0, 0);
				} else {
					for (int j = 0; j < 1; j++) {
						if (soundChannels[j] != null && soundChannels[j].track != null && soundChannels[j].track.channel == i) {
							soundChannels[j].mute(false);
							channelTriggered[i] = false;
						}
					}
				}
			}
		}
	}

	private static final boolean isActive(int i) {
		if (flags3[i] && channelLevels[i] != 0) {
			return true;
		}
		return false;
	}

	public static final int getLevel(int i) {
		return channelLevels[i];
	}

	public static boolean hasActiveSlot() {
		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null && soundChannels[i].isActive()) {
				return true;
			}
		}
		return false;
	}

	public static SoundChannel newController() {
		return new MediaSoundChannel();
	}

	public static SoundDescriptor newSlotData(int id, int c, int b, int a, boolean looping, boolean flag, int parent, int e) {
		return new SoundDescriptor(id, c, b, a, looping, flag, parent, e);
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
				if (strings[i] == null && textOffsets[i] != 0) {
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
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getTextResourceName()));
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
				dataStream.skipBytes(textOffsets[animIndex] - frameOffset);
				int length = dataStream.readUnsignedShort();

				if (strings[animIndex] == null) {
					strings[animIndex] = dataStream.readUTF();
					counters[1]++;
					doneString = true;
				} else {
					dataStream.skipBytes(length);
				}

				// Example: a record at offset 100 with L = 7 leaves frameOffset at 109.
				frameOffset = textOffsets[animIndex] + 2 + length;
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
			requestRepaint(true);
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
		while (animIndex < 616 && ((getTileValue(5, animIndex, 0) & frameIndex) == 0 || textOffsets[animIndex] == 0)) {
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
			neededHeight = measureLine(width, height, s, targetFontId, baseFontId);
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
		return String.valueOf((char) (Integer.parseInt(hexString.trim(), 16)));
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
		int r = Stopwatch.random.nextInt();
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

	public static final String getToken(String srcString, int index, char dels) {
		int start, end = 0;
		int length = srcString.length();
		for (start = 0; start < length; start = end + 1) {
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

    public static final void drawCursor(int kind, int x, int y, boolean highlighted, boolean active, int offset) {
        Graphics g = graphics;
        offset += 3;
        // Inactive cursors use frames from 8, highlighted ones from 0, others from 4; the
        // direction adds 0 to 3.
        int frame = !active ? 8 : highlighted ? 0 : 4;
        switch (kind) {
            case 1:
            case 4:
                boolean topOrBottom = (kind == 1);
                // Kind 1 sits above the cell and kind 4 below it, pushed further out by offset; 17
                // is the cell pitch.
                y += topOrBottom ? -8 - offset + 0 : 17 + offset + 0;
                x += 3;
                pushTranslate(x, y, 4 + 6, 2 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (topOrBottom ? 0 : 2));
                popTranslate();
                break;

            case 2:
            case 8:
                boolean isLeft = kind == 2;
                // Kind 2 sits to the right of the cell and kind 8 to its left.
                x += isLeft ? 17 + offset + 0 : -10 - offset + 0;
                y += 3;
                pushTranslate(x, y, 2 + 6,  4 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (isLeft ? 3 : 1));
                popTranslate();
                break;
        }
    }

    public static final void drawSpellGrid(boolean dirty, boolean source) {
        // In these states icons are drawn 136 px lower, one full grid height of 8 cells at 17 px,
        // which is below the 136 px clip.
        int spellOffset = ((currentScreen == 59) || currentScreen == 67) ? 136 : 0;
        Graphics g = graphics;
        pushTranslate(20, 58, 136, 136, 20, 58);
        int rowY = 0;
        int index = 0;
        boolean fullDraw = currentScreen == 63 || currentScreen == 68 || (currentScreen == 64 && moveFrom == 0);
        // An 8 by 8 board of 16 px cells on a 17 px pitch; index is row * 8 + col.
        for (int row = 0; row <= 7; row++) {
            int colX = 0;
            for (int col = 0; col <= 7; col++) {
                boolean picked = true;
                int offX = 0;
                int offY = 0;

                if (fullDraw && (index == mapWidth || index == mapHeight)) {
                    // The two swapped cells slide towards each other while the swap runs
                    if (dirty) {
                        // Swap progress in pixels, e.g. 100 units remaining gives (100 * 17) / 200
                        // = 8; the clamp keeps the slide within one 17 px cell when the remaining
                        // time is above 200 or below 0.
                        int pickRange = clamp(((200 - getElapsedTime()) * 17) / 200, 0, 17);
                        // True when the two cells lie in different rows; they then slide
                        // vertically, otherwise horizontally.
                        boolean sameRow = (mapWidth >> 3) != (mapHeight >> 3);
                        if (sameRow) {
                            offY = (index == mapWidth) ? pickRange : -pickRange;
                            if (mapWidth > mapHeight) {
                                offY *= -1;
                            }
                        } else {
                            offX = (index == mapWidth) ? pickRange : -pickRange;
                            if (mapWidth > mapHeight) {
                                offX *= -1;
                            }
                        }
                    }
                    picked = false;
                } else if (cellScores[index] < 0) {
                    if (dirty) {
                        // A negative timer lifts the cell, e.g. -4096 gives -17, one cell up; the
                        // arithmetic shift rounds toward minus infinity.
                        offY = (cellScores[index] * 17) >> 12;
                    }
                    picked = false;
                }

                boolean highlight = false;
                boolean draw = false;

                if (!picked && dirty) {
                    highlight = true;
                    draw = true;
                } else if (picked && source) {

                    boolean bit = isBitSet(hintStartTime, index);
                    draw = bufferReady || bit;
                    highlight = bit;
                    // Each dirty bit is cleared as it is read, so a cell is redrawn once per
                    // source pass unless it is marked again.
                    hintStartTime = setBit(hintStartTime, index, false);
                }

                if (highlight) {
                    fillRectColored(g, colX, rowY, 16, 16, 2037528);
                }

                if (draw) {
                    int p = board[index];
                    // Only the low five bits hold the spell type; type 0 draws nothing.
                    p &= 31;
                    drawSpellIcon((byte) p, colX + offX, rowY + offY + spellOffset);
                }
                colX += 17;
                index++;
            }
            rowY += 17;
        }
        popTranslate();
    }

    public static final void drawSpellSlot() {
        int time = childNode.elapsed - cellCount;
        int current;
        // The hint appears at once for an active player without demo, otherwise only once 15000
        // clock units have passed since comboC.
        if (canPlayerMove() && time >= ((isPlayerActive() && !isDemoEnabled()) ? 0 : 15000) && (current = currentMoveIndex()) >= 0) {
            int type = cellInfo[current][2];
            int spell = cellInfo[current][0];
            pushRect(5629748651229320L, 0, 0);
            int angle = (childNode.elapsed >> 2) % 360;
            // Angles past 90 are held at 0, so the bounce runs only in the first quarter of each
            // cycle of 1440 clock units.
            if (angle > 90) {
                angle = 0;
            }
            
            int offset = -8 + sinScaled(angle, 3);
            int x = (spell & 7) * 17;
            int y = (spell >> 3) * 17;
            drawCursor(type, x, y, true, true, offset);
            popTranslate();
        }
    }

    public static final void drawSpellIcon(byte type, int x, int y) {
        if (type == 0) {
            return;
        }
        Graphics g = graphics;
        drawFrameAt(g, 18, x, y, type - 1);
        if (9 <= type && type <= 15) {
            // Types 9 to 15 carry the number 2 to 8 drawn over the icon.
            String s = formatIntText(56).append(2 + type - 9).toString();
            drawString(8, s, 8 + x + 1, y + 8, 3);
        }
    }

    public static final void drawSpellPanel() {
        drawDivider(88, 53, 87);
        pushTranslate(88, 0, 87, 54, 88, 0);
        int numCards = getReward();
        byte cursorIndex = saveVersion;
        graphics.setColor(3426582);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        drawFrame((byte) 2, true, -1);
        pushRect(1407383478534156L, 87, 0);
        int offset = 8;
        if (Settings.wide) {
            offset = 10;
        }
        drawText(offset, getString(46), 16 | (Settings.wide ? 1 : 4));
        popTranslate();
        // Centres the card rows. Rows is numCards / 8 rounded up, and the shift halves rows * 10,
        // e.g. 12 cards give 2 rows and a y of 11 - 10 = 1.
        pushRect(26177245853777942L, 0, 11 - (((numCards >> 3) + ((numCards & 7) == 0 ? 0 : 1)) * 10 >> 1));
        Graphics g = graphics;

        for (int i = 0; i < numCards; i++) {
            int p = i * 10;
            // Cards sit 10 px apart, 8 to an 80 px row and 11 px per row; those before cursorByte
            // use frame 0.
            drawFrameAt(g, 58, p % screenWidth, (p / 80) * 11, i < cursorIndex ? 0 : 1);
        }
        // Each drawPackedRect opens a nested region that one popTranslate closes; these close the
        // card region and then the panel region opened first.
        popTranslate();
        popTranslate();
    }

    public static final void drawFooterBar(boolean active, boolean highlighted) {
        int gradStart;
        int gradEnd;
        if (active) {
            gradStart = (highlighted) ? 2241280 : 1118481;
            gradEnd = (highlighted) ? 11197696 : 3355443;
        } else {
            gradStart = (highlighted) ? 7803136 : 1118481;
            gradEnd = (highlighted) ? 16742144 : 3355443;
        }

        // The gradient runs from a sixteenth of the height down to the last quarter, which is
        // filled solid.
        int gradY = screenHeight >> 4;
        int h = screenHeight >> 2;
        drawGradient(gradStart, gradEnd, gradY, screenHeight - h);

        fillRect(graphics, 0, screenHeight - h, screenWidth, h);
    }

    
    public static final void showStatusPage() {
        drawClassDetail(0, 0, -1, (turnState == 0));
    }

    public static final void drawDefaultPage() {
        boolean special = (gameMode == 2);
        if (!special) {
            drawSecondPage();
        } else {
            drawSpellPanel();
        }
    }

    public static final void drawSecondPage() {
        drawClassDetail(1, 87, -1, (turnState == 1));
    }

    public static final void drawClassDetail(int playerIndex, int x, int y, boolean highlighted) {
        final PlayerState ps = players[playerIndex];
        Graphics g = graphics;

        boolean active = bufferReady;
        if (active) {
            int divY = y + 55 -1 + 0;
            drawDivider(x + 1, divY, 87);
        }

        int innerX = x + 1;
        int innerY = y + 1;

        pushTranslate(innerX, innerY, 87, 54, innerX, innerY);
        if (active) {
            if (!highlighted) {
                int color = (turnState == 0) ? 3426582 : 6694144;
                graphics.setColor(color);
                fillRect(graphics, 0, 0, screenWidth, screenHeight);
            }
            drawFrame((byte) 2, true, -1);
            if (highlighted) {
                drawFrame(0, 0, screenWidth, screenHeight, (playerIndex == 0) ? (byte) 0 : (byte) 1);
            }
            pushRect(1407383478534156L, x, y);

            int offset = 8;
            if (Settings.wide) {
                offset = 10;
            }
            drawText(offset, getName(ps), 16 | (Settings.wide ? 1 : 4));
            popTranslate();
            pushRect(1688909991837732L, x, y);

            drawFooterBar(playerIndex == 0, highlighted);
            if (playerIndex == 0) {
                // Player 0's frame follows its class and side; player 1's follows its rune level,
                // starting at frame 80 for rune level 4.
                drawFrame(g, 72 + getCursorOffset(), 0, 0);
            } else {
                drawFrame(g, 80 + (getRuneLevel(ps.kind) - 4), 0, 0);
            }
            popTranslate();
        }
        drawHeaderBar();

        drawRuneBar(ps);
        popTranslate();
        for (int d = 0; d < 4; d++) {
            if (isSuperBonus()) {
                // In phase three a slot is hidden when its attackMap entry is not positive;
                // attackMap is table 1, so it must be loaded by then.
                if (attackMap[(getTileValue(13, players[1].kind, 29) << 2) + d] <= 0) {
                    continue;
                }
            }
            // Phase three shows every slot with a fixed cost of 30.
            int cost = isSuperBonus() ? 30 : ps.slotCosts[d];
            // In aiMode 2 the shown power equals the cost, so every bar is full while maxLevel
            // stays false.
            int power = (gameMode == 2) ? cost : ps.resources[d];

            pushRect(10696147902267420L, x + 0, y + 0);
            pushRect(10696147900039196L, d * 12, 0);
            pushRect(10977704480931849L, 0, 0);
            graphics.setColor(1578791);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            drawText(10, formatStringText(null).append(power).toString(), 3);
            popTranslate();

            pushRect(10977691596029957L, 0, 0);

            boolean someLinked = PlayerState.getFlag((short) ps.abilityFlags, d) > 0;
            if (someLinked) {
                drawFrameAt(g, 28, 0, -2, d);
                drawFrameAt(g, 28, (screenWidth - 3), -2, d + 4);
            }

            boolean maxLevel = ((gameMode != 2) && (power >= cost));
            int frameNumber = maxLevel ? 27 : 26;
            drawFrameAt(g, frameNumber, screenWidth >> 1, 0, d);
            popTranslate();

            pushRect(11540572829712399L, 0, 0);
            drawLevelBar(d, power, cost);
            popTranslate();
            // The pops unwind the slot, column and outer regions in reverse order of opening.
            popTranslate();
            popTranslate();
        }
    }

    public static final int getCursorOffset() {
        // Players not on the left side use the next four frames.
        return player.kind + (player.facingLeft ? 0 : 4);
    }

    private static final void drawHeaderBar() {
        Graphics g = graphics;
        pushTranslate(39, 14, 35 + 8, 6 + 1, 39, 14);

        int offset = 2;
        pushTranslate(offset, 0, screenWidth - offset * 2, screenHeight, offset, 0);
        fillPattern(22, 0, 0);
        popTranslate();

        int index = 0;
        drawFrameAt(g, 21, 0, 0, index);
        drawFrameAt(g, 21, (screenWidth - 2), 0, index + 1);
        popTranslate();
    }

    private static final void drawRuneBar(PlayerState ps) {
        Graphics g = graphics;
        int progress;
        if ((progress = max(ps.progress, 0)) > 0) {
            pushTranslate(39, 14, 35 + 8, 6 + 1, 39, 14);
            if (progress > 0) {
                drawFrameAt(g, 21, 0, 0, 2);
            }

            int x = 2;
            // Fill width is proportional to progress, e.g. 3 of 6 with 39 px inside the 2 px
            // margins gives 19 px; maxProgress must be positive whenever progress is.
            pushTranslate(x, 0, progress * (screenWidth - (x * 2)) / ps.maxHealth, screenHeight, x, 0);

            fillPattern(22, 1, 0);
            popTranslate();
            if (progress == ps.maxHealth) {
                drawFrameAt(g, 21, (screenWidth - 2), 0, 3);
            }
            popTranslate();
        }

        pushTranslate(44, 12, 30 + 4 + 1, 6 + 3, 44, 12);
        intToBuffer(progress).append(getString(55)).append(ps.maxHealth);
        drawText(10, textBuffer.toString(), 3);
        popTranslate();
    }

    public static final void drawLevelBar(int index, int value, int max) {
        Graphics g = graphics;
        pushTranslate(0, 2, screenWidth, screenHeight - 4, 0, 2);
        fillPattern(25, index, 0);
        popTranslate();

        // The top cap changes only when the bar is full, the bottom cap whenever it is not empty.
        drawFrameAt(g, (value == max) ? 24 : 23, 0, 0, index << 1);

        // max must not be zero. The fill grows from the bottom, e.g. a 36 px track with value 3 of
        // 6 gives 18 px.
        int height = (screenHeight - 4) * value / max;
        pushTranslate(0, 2 + (screenHeight - 4) - height, screenWidth, height, 0, 2 + (screenHeight - 4) - height);
        fillPattern(25, index + 4, 0);
        popTranslate();

        int frameNumber = (value > 0) ? 24 : 23;
        drawFrameAt(g, frameNumber, 0, screenHeight - getFrameHeight(frameNumber), (index << 1) + 1);
    }

    public static final void drawBottomButtons(boolean active) {
        if (!isAiPassive() && ((!isPlayerActive() || isDemoEnabled()) || isPhaseTwo())) {
            // The side to move is passed inverted to the first list and as is to the second.
            drawList(active, true, !effectActive);
            drawList(active, false, effectActive);
        }
    }

    public static final void drawDivider(int x, int y, int w) {
        pushTranslate(x, y, w, 4, x, y);
        graphics.setColor((turnState == 0) ? 2306319 : 3939604);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        popTranslate();
    }

    public final void handleCommand(int command) {
        switch (command) {
            case 1:
                saveRecord("puqugd");
                break;

            case 2:
                loadRecord("puqugd");
                break;

            case 4:
                saveRecord("puqugf");
                break;

            case 8:
                loadRecord("puqugf");
                break;

            case 16:
                // Resets the state in this order, then overwrites record "puqugf", the one
                // commands 4 and 8 use.
                levelComplete = false;
                clearCompressed();
                newPlayerState();
                startNewGame();
                saveRecord("puqugf");
                break;

            case 32:
                loadLanguage(menuIndex);
                break;

            case 16777216:
            case 33554432:
                break;

            default:
                // Commands 64..4096 select one of the on-demand data tables by their bit
                if (64 <= command && command <= 4096) {
                    int i = 0;
                    // Counts the shifts from 64 to the command, e.g. 64 gives 0, 512 gives 3 and
                    // 4096 gives 6. A value in range that is not a power of two ends with i at 7,
                    // which loadResource ignores.
                    for (int b = 64; i < 7 && b != command; i++) {
                        b <<= 1;
                    }
                    loadResource(0 + i);
                }
                break;
        }
    }

    private static final boolean hasFlagBit(int key, int i) {
        if ((key & getTileValue(16, i, 0)) != 0) {
            return true;
        }
        return false;
    }

    public static final int applyFlags(int key, int flags) {
        // lastCaptured is rebuilt from zero on every call; the flag for table i is 64 << i, the
        // same encoding handleCommand uses for commands 64 to 4096.
        for (int i = lastCaptured = 0; i <= 6; i++) {
            if (hasFlagBit(key, i)) {
                flags |= (1 << i + 6);
                lastCaptured = (byte) (int) setBit((long) lastCaptured, (long) i, true);
            }
        }

        return flags;
    }

    public static final void releaseUnusedData(int key) {
        for (int i = 0; i <= 6; i++) {
            if (!hasFlagBit(key, i)) {
                releaseResource(i);
            }
        }
    }

    public static final void releaseResource(int i) {
        // A table is freed only when it is loaded (its bit in lastMoveX) and the current key does
        // not need it (its bit in lastCaptured, set by applyFlags). Tables 4 and 6 hold no array,
        // so their loaded bit is never cleared here.
        if (!isBitSet((long) lastMoveX, (long) i) || isBitSet((long) lastCaptured, (long) i)) {
            return;
        }
        boolean freed = false;
        switch (i) {
            case 0:
                programCode = null;
                freed = true;
                break;
            case 1:
                attackMap = null;
                freed = true;
                break;
            case 2:
                frameBytes = null;
                freed = true;
                break;
            case 3:
                saveData = null;
                freed = true;
                break;
            case 5:
                firstRuneData = null;
                freed = true;
                break;
        }
        if (freed) {
            lastMoveX = (byte) (int) setBit((long) lastMoveX, (long) i, false);
        }
    }

    // Loads data table i on demand; bit i of lastMoveX marks it as loaded
    public static final void loadResource(int i) {
        if (isBitSet((long) lastMoveX, (long) i)) {
            return;
        }
        // Collect before allocating so the new table has the most room; readResource returns the
        // length of the data left in resourceData, and only that many bytes are copied.
        System.gc();
        int j = 0;
        boolean loaded = false;
        byte[] bytes;
        switch (i) {
            default:
                break;
            case 1:
                bytes = (attackMap = new byte[j = loadResource("/spellmanarequirements")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 0:
                bytes = (programCode = new byte[j = loadResource("/spelleffects")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 3:
                bytes = (saveData = new byte[j = loadResource("/attunementdifficulties")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 2:
                bytes = (frameBytes = new byte[j = loadResource("/spellclassesandlevels")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
            case 6:
                loaded = true;
                break;
            // Tables 4 and 6 have no data and are only marked as loaded.
            case 4:
                loaded = true;
                break;
            case 5:
                bytes = (firstRuneData = new byte[j = loadResource("/firstrunes")]);
                System.arraycopy(resourceData, 0, bytes, 0, j);
                loaded = true;
                break;
        }
        if (loaded) {
            lastMoveX = (byte) (int) setBit((long) lastMoveX, (long) i, true);
            System.gc();
        }
    }

    public static boolean consumeFlag(int flag) {
        boolean b;
        if (b = (exitX & flag) != 0) {
            exitX &= ~flag;
            // counters[1] counts each flag that was actually cleared.
            counters[1]++;
        }
        return b;
    }

    public final void requestRefresh() {
        activeFlags = 2;
        startTransition(1, 0, false);
    }

    public final void requestFullRefresh() {
        startTransition(6, 0, true);
    }

    public final void requestResume() {
        hasExtendedBlock = true;
        requestLoad(4, true);
    }

    public final void requestLoad(int levelMask, boolean resume) {
        // Bit 2 is always requested; pending settings pick flags 5 instead of 4.
        levelMask |= 2;
        startTransition(levelMask, settingsDirty ? 5 : 4, resume);
    }

    // A screen is redrawn on every frame while a transition loads, so that its progress shows.
    public static final boolean needsRepaint() {
        return isTransitionActive();
    }

    // True while a transition's resources are still loading.
    public static final boolean isTransitionActive() {
        return blockedFlag;
    }

    /**
     * hasSkin is true for the whole call and is cleared only when refresh(key) succeeds, so the
     * result is true exactly when the transition did not complete.
     */
    public static final boolean startTransition(int key, int flags, boolean immediate) {
        blockedFlag = true;
        queueEnd();
        // Bit 0 is always requested, whatever the caller passed.
        key |= 1;
        if (flags != 0) {
            activeFlags |= flags;
        }

        activeFlags = applyFlags(key, activeFlags);

        // hasVibration is set only by a previous successful transition, so unused tables and
        // images are released only after one has completed.
        if (firstRun) {
            releaseUnusedData(activeFlags);
        }
        // Key bit 0x10 keeps the images loaded.
        if (firstRun && (key & 0x10) == 0) {
            releaseImages();
        }
        if ((key & 8) != 0) {
            key = addChapterFlag(key);
        }
        if (refresh(key)) {
            if (immediate) {
                System.gc();
            }
            activeFlags = 0;
            hasExtendedBlock = false;
            setPendingCommand(78);
            firstRun = true;
            blockedFlag = false;
        } else {
            firstRun = false;
        }
        return blockedFlag;
    }

    public static final int computeMask(int key, boolean bonus) {
        return addRuneMask(addLevelMask(key));
    }

    public static final int addRuneMasks(int levelMask) {
        int level = 4;
        do {
            if (level > 16) {
                return levelMask | 1 << 26;
            }

            // Bit n of runeBits stands for level n + 4, so levels 4 to 16 are checked; bit 26 is
            // always added on exit.
            if (isBitSet((long) player.unlockedMask, (long) (level - 4))) {
                levelMask |= getRuneMask(level);
            }
            level++;
        } while (true);
    }

    public static final int addLevelMask(int levelMask) {
        return levelMask | getLevelMask();
    }

    public static final int addRuneMask(int levelMask) {
        return levelMask | getRuneMask(opponent.kind);
    }

    public static final int getLevelMask() {
        if (player != null) {
            // One bit per hero class from bit 7 up; with no player no bits are added.
            return 128 << player.kind;
        }
        return 0;
    }

    public static final int getRuneMask(int level) {
        // The subtraction happens before the shift: rune level 4 gives 2048 (bit 11), 16 gives bit
        // 23.
        return 2048 << getRuneLevel(level) - 4;
    }

    public static final int getRuneLevel(int level) {
        // Levels up to 17 are their own rune level; 18 and 21 map to 4, 19 to 12, 20 to 6, and any
        // other level to -1.
        if (level <= 17) {
            return level;
        }
        switch (level) {
            default:
                break;

            case 20:
                return 6;
            case 19:
                return 12;
            case 18:
            case 21:
                return 4;
        }
        return -1;
    }

    public static final StringBuffer intToBuffer(int id) {
        // Shares textBuffer with the format methods, so the returned buffer is valid only until
        // the next such call.
        textBuffer.setLength(0);
        textBuffer.append(id);
        return textBuffer;
    }


    /* Overwrites the label buffer with the given string */
    public static final StringBuffer stringToBuffer(String what) {
        lineBuffer.setLength(0);
        // A null string leaves the label buffer empty.
        if (what != null) {
            lineBuffer.append(what);
        }
        return lineBuffer;
    }

    public static final StringBuffer formatIntText(int id) {
        return formatStringText(getString(id));
    }

    public static final StringBuffer formatStringText(String str) {
        textBuffer.setLength(0);
        if (str != null) {
            textBuffer.append(str);
        }
        return textBuffer;
    }

    public static final void appendLabel(StringBuffer sb, int id) {
        sb.append(getString(id));
    }


    public static final void appendLabelNumber(StringBuffer sb, int id, int v) {
        replacePlaceholder(sb, id, Integer.toString(v));
    }

    //--------------------------------------------------
    // Keys
    //--------------------------------------------------

    public static int getDirectionMask(boolean z, boolean up, boolean down, boolean left, boolean right) {
        // Only one direction is reported, checked in the order up, down, left, right; the result
        // bits are 1 up, 2 right, 4 down, 8 left.
        if (up && isUpPressed(z)) {
            return 1;
        }
        if (down && isDownPressed(z)) {
            return 4;
        }
        if (left && isLeftPressed(z)) {
            return 8;
        }
        if (right && isRightPressed(z)) {
            return 2;
        }
        return 0;
    }

    public static boolean isDownPressed(boolean z) {
        // 6 matches Canvas.DOWN and 56 the 8 key.
        if (!isGameKeyHeld(6) && !isKeyHeld(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpPressed(boolean z) {
        // 1 matches Canvas.UP and 50 the 2 key.
        if (!isGameKeyHeld(1) && !isKeyHeld(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed(boolean z) {
        // 2 matches Canvas.LEFT and 52 the 4 key.
        if (!isGameKeyHeld(2) && !isKeyHeld(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed(boolean z) {
        // 5 matches Canvas.RIGHT and 54 the 6 key.
        if (!isGameKeyHeld(5) && !isKeyHeld(54)) {
            return false;
        }
        return true;
    }

    public static boolean isFirePressed() {
        // 8 matches Canvas.FIRE and 53 the 5 key.
        if (!isGameKeyHeld(8) && !isKeyHeld(53)) {
            return false;
        }
        return true;
    }

    public static int getPressedDirection() {
        return getDirectionMask(false, true, true, true, true);
    }

    public static boolean isFireKey(int key) {
        if (canvas.getGameAction(key) != 8 && key != 53) {
            return false;
        }
        return true;
    }

    public static boolean alwaysEnabled() {
        return true;
    }

    public static boolean alwaysAllowed() {
        return true;
    }

    public static boolean alwaysAvailable() {
        return true;
    }

    //--------------------------------------------------
    // Sound and vibration
    //--------------------------------------------------

    public static void playFirstSound() {
        queueTimedEvent(0, 100, 1000);
    }

    public static void playSecondSound() {
        queueTimedEvent(1, 100, 1000);
    }

    public static void playThirdSound() {
        queueTimedEvent(2, 100, 1000);
    }

    public static void playFourthSound() {
        queueTimedEvent(3, 100, 1000);
    }

    public static void playFifthSound() {
        queueTimedEvent(4, 100, 1000);
    }

    // The map's sounds: 0 a step, 1 a key that is not taken yet, 2 a move that is refused.
    public static void playSoundForIndex(byte index) {
        queueTimedEvent(index, 100, 1000);
    }

    public final String getLiveUrl() {
        return buildLiveUrlText();
    }

    public final String getLiveUrlCopy() {
        return buildLiveUrlText();
    }

    public final String buildLiveUrlText() {
        String url = getAppProperty("VF-Live-URL");
        if (url == null) {
            url = "N/A";
        }
        // platformRequest returning true means the MIDlet must exit before the request is served,
        // which selects string 612 over 611.
        int t = mustExitForRequest ? 612 : 611;
        formatIntText(t);
        // A copy is returned because textBuffer is overwritten by the next format call.
        replacePlaceholder(textBuffer, 0, url);
        return textBuffer.toString();
    }

    public static final void adjustActiveEntry() {
        // Sets bit 0 only, so the cast back to int loses nothing.
        player.visitedLocations = (int) setBit(player.visitedLocations, 0, true);
    }

    public final void openLiveUrl() {
        try {
            String url = getAppProperty("VF-Live-URL");
            if (url != null) {
                // Exceptions from platformRequest, such as an unsupported URL, leave the previous
                // result unchanged.
                mustExitForRequest = ((MIDlet) instance).platformRequest(url);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public static final void loadDemoMode() {
        String s = instance.getAppProperty("Demo-Mode");
        // Only the exact text TRUE enables demo mode; surrounding spaces are trimmed but case must
        // match.
        demoMode = (s != null && "TRUE".equals(s.trim()));
    }

    public static boolean isDemoMode() {
        return isDemoEnabled();
    }

    public static final boolean isDemoEnabled() {
        return demoMode;
    }


    public final static void showDemoInfo() {
        if (isDemoEnabled()) {
            long rect = 11534544L;
            pushRect(11534544L, 0, 0);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the text on half the screen
            // width.
            drawString(8, getString(613), screenWidth >> 1, 62, 17);
            popTranslate();
        }
    }

    public final String getVersionText() {
        return buildVersionText();
    }

    public final String getVersionTextCopy() {
        return buildVersionText();
    }

    public static String buildVersionText() {
        formatIntText(615);
        return textBuffer.toString();
    }

    public static String buildVersionDetail() {
        formatIntText(613);
        // Joins strings 613 and 614 with a double bar separator.
        textBuffer.append("||");
        textBuffer.append(getString(614));
        return textBuffer.toString();
    }

    public static void beginSession() {
        setAllLayers(!hasAnyLayer());
        settingsDirty = true;
        requestRepaint(false);
    }

    public static void processKeyCommands() {
        int flags = getKeyMode();
        // Right adds 1 and left subtracts 1, so both held together cancel out to no change.
        int dir = ((flags & 0x02) != 0 ? 1 : 0)
                + ((flags & 0x08) != 0 ? -1 : 0);
        if (dir != 0
                && getMenuItem(getScreenSelection()) == 39) {
            int slot = getLayerSpeed() + dir;
            // Only slots 0 to 4 are valid; a step past either end is ignored.
            if (0 <= slot && slot <= 4) {
                cancelKind1(slot);
                cancelKind2(slot);
                cancelKind0(slot);
                refreshAfterAction();
            }
        }
    }

    private final static void refreshAfterAction() {
        settingsDirty = true;
        setPendingCommand(81);
        refreshScreens();
        // A full repaint: a menu's list is drawn only then or when the choice moves, and the volume
        // row's pips (iconCode) show the new level.
        requestRepaint(true);
    }

    public final static void clearPromptFlag() {
        levelComplete = false;
    }

    public final static void refreshScreens() {
        clearGameKeys();
        clearKeys();
    }

    public final static byte packByte(int a, int b, int c) {
        return (byte) (c << 6 | b << 2 | a);
    }

    /*
     * Counts the set bits of a mask
     */
    public static final int countBits(long mask) {
        int h = 0;
        // Tests all 64 bits; the loop ends when the shift moves the bit out and i becomes 0.
        for (long i = 1; i != 0; i <<= 1) {
            if ((mask & i) != 0) {
                h++;
            }
        }
        return h;
    }


    public static void saveRecordsFull() {
        startTransition(getActiveMask(), 16, false);
    }

    public static void saveRecordsMin() {
        startTransition(getActiveMask(), 1, false);
    }

    public static final int writeState(byte[] data, int i) {
        final byte[] dst = data;
        // The layout is flag byte, game data, extended flag, 64 cell bytes, apValue, checksumA,
        // aiMode, 2 pair bytes, arValue, ammo2, save data, then checksumValue; readState must read
        // in exactly this order.
        dst[i++] = (byte) (compressedState ? 1 : 0);
        if (compressedState) {
            i = saveGame(dst, i);
            dst[i++] = (byte) (hasExtendedBlock ? 1 : 0);
            if (hasExtendedBlock) {
                for (int k = 0; k < 64; k++) {
                    dst[i++] = board[k];
                }
                i = writeInt(dst, i, animX);
                dst[i++] = turnState;
                dst[i++] = gameMode;
                for (int k = 0; k < 2; k++) {
                    dst[i++] = teamScores[k];
                }
                i = writeInt(dst, i, goldGained);
                i = writeInt(dst, i, experienceGained);
                i = writeSaveData(dst, i);
                saveDirty = true;
            } else {
                saveDirty = false;
            }
        }
        // checksumValue is written last whether or not the compressed block is present.
        i = writeInt(dst, i, comboCount);
        return i;
    }

    public static final int readState(byte[] src, int i) {
        compressedState = src[i++] == 1;
        // Moving is allowed only when no compressed block was stored.
        pathFound = !compressedState;
        if (compressedState) {
            i = loadGame(src, i);
            saveDirty = src[i++] == 1;
            if (saveDirty) {
                for (int k = 0; k < 64; k++) {
                    board[k] = src[i++];
                }
                // Big-endian, matching writeInt; the first byte needs no mask because its sign
                // bits are shifted out.
                animX = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                turnState = src[i++];
                gameMode = src[i++];
                for (int k = 0; k < 2; k++) {
                    teamScores[k] = src[i++];
                }
                goldGained = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                experienceGained = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                i = readSaveData(src, i);
            }
            checkTutorial();
        } else {
            clearCompressed();
        }
        comboCount = src[i] << 24 | (src[i + 1] & 0xFF) << 16
                | (src[i + 2] & 0xFF) << 8
                | src[i + 3] & 0xFF;

        // Returns the index just past the data, so callers can chain further reads.
        return i + 4;
    }

    public final static void clearCompressed() {
        compressedState = false;
    }

    public static final void registerLabel(String s, int i, int j, int x, int y, boolean flag) {
        entryNames[entryCount] = s;
        entryValues[entryCount][0] = childNode.elapsed;
        // Sign-extends the low 28 bits of i, dropping the top 4.
        entryValues[entryCount][1] = i << 4 >> 4;
        entryValues[entryCount][2] = j;
        // Half the text width, so x is taken as the label's centre.
        int width = (measureText(j, s) >> 1);
        int height = getLineHeight(j);

        // A label reaching 134 or further is given double height for a second line.
        if (x + width >= 134) {
            height <<= 1;
        }

        // Bounds the centre so the whole label stays between 0 and 136.
        entryValues[entryCount][3] = clamp(x, width, 136 - width);

        // A label above the running text offset is pushed down to it, and the offset advances by
        // its height.
        if (y < entrySelection) {
            y = entrySelection;
            entrySelection += height;
        }

        y = max(y, 8);
        // y is kept as fixed point with 12 fractional bits.
        y <<= 12;

        if (!flag) {
            // Labels without the flag are stacked: cursorIndex holds the next free y, with a 2
            // pixel gap; y = 20 and height 10 leave cursorIndex at 32 << 12.
            if (y >= cursorIndex) {
                cursorIndex = y + ((height + 2) << 12);
            } else {
                y = cursorIndex;
                cursorIndex += (height + 2) << 12;
            }
        }
        entryValues[entryCount][4] = y;

        entryValues[entryCount][5] = flag ? 1 : 0;
        entryCount++;
    }

    public final static int passIntA(int i) {
        return i;
    }

    public final static int passIntB(int i) {
        return i;
    }

    public static void writeCounters() {
        int limit = readCounter(screen45Choice, false);
        // The stored value is cast to a byte, so the bounds from table 13 must lie in -128 to 127.
        byte stored = (byte) clamp(player.level,
                limit,
                readCounter(screen45Choice, true));
        storeMove(
                (byte) (4 + screen45Choice),
                stored,
                false
        );
    }

    private static final int readCounter(int i, boolean flag) {
        // Columns 1 and 2 of row 4 + i in table 13 hold the lower and upper bound.
        return getTileValue(13, 4 + i, 1 + (flag ? 1 : 0));
    }

    public final static boolean isStateSixteen() {
        return currentScreen == 16;
    }

    public final static boolean isStateEighteen() {
        return currentScreen
                == 18;
    }

    public final static boolean isStateFourteen() {
        return currentScreen
                == 14;
    }

    public static final int getZero() {
        return 0;
    }

   public static void showModeScreen() {
      navigate(frameCounter == 0 ? 65 : 67);
   }

   public final void showSaveScreen() {
      switch (screen6Choice) {
         case 0:
            navigate(82);
            return;
         case 1:
            if (isDealAvailable()) {
               navigate(83);
               return;
            }
            navigate(84);
            return;
         case 2:
            navigate(84);
            break;
         default:
            break;
      }
   }

   public static void showVolumeScreen() {
      switch (menuIndex) {
         case 0:
            navigate(75);
            return;
         case 1:
            navigate(76);
            return;
         case 2:
            navigate(77);
            break;
         default:
            break;
      }
   }

   public static final boolean canTakeQuest() {
      // The number of active quests is capped by completed quests, up to 3. With 1 completed only
      // 1 may be active; with 5 completed, 3.
      if (countBits(player.activeSkillMask) < min(countBits(player.ownedFlags), 3)) {
         return true;
      }
      return false;
   }

   public static final boolean isBattleState() {
      int state;
      if ((state = currentScreen) != 21 && state != 22 && state != 125 && state != 126 && state != 114 && state != 115 && state != 130 && state != 131) {
         return false;
      }
      return true;
   }

   public static final boolean isShopState() {
      if (currentScreen != 81 && currentScreen != 134) {
         return false;
      }
      return true;
   }

   public static final boolean isActionState() {
      int state;
      // Inverted compared with the other state checks: true for every state not listed.
      if ((state = currentScreen) != 8 && state != 9 && state != 30 && state != 29 && state != 109 && state != 31) {
         return true;
      }
      return false;
   }

   public static void useSelectedItem() {
      setCurrentIndex((byte) extraChoice);
   }

   public static boolean hasItemDescription() {
      if (slotTypes[extraChoice] >= 0) {
         return true;
      }
      return false;
   }

   public static final String getItemDetailText() {
      String name = describeCardText(extraChoice, false);
      formatStringText("{h}");
      textBuffer.append(name);
      textBuffer.append('|');
      textBuffer.append('|');
      byte item;
      // A negative description id means the text is built from the item's usage; otherwise the id
      // is an offset from text 455.
      if ((item = (byte) extraChoice) >= 0 && slotTypes[item] < 0) {
         appendItemInfo((byte) extraChoice);
      } else {
         textBuffer.append(getString(455 + slotTypes[extraChoice]));
      }
      return textBuffer.toString();
   }

   public static void openItemDetail() {
      openTextPanel(1, extraChoice);
   }

   public static void updateItemDetail() {
      if (opponentTargetX != extraChoice) {
         openTextPanel(1, extraChoice);
      }
      autoScroll();
   }

   public static final String getSpellDetailText() {
      return describeEffects(textBuffer, findBitIndex(player.spellBook, screen10Choice, countBits(player.spellBook), 45, true));
   }

   public static void openSpellDetail() {
      openTextPanel(2, screen10Choice);
   }

   public static void updateSpellDetail() {
      if (opponentTargetX != screen10Choice) {
         openTextPanel(2, screen10Choice);
      }
      autoScroll();
   }

   public static boolean isSpellEquipped() {
      int spell = findBitIndex(player.spellBook, screen10Choice, countBits(player.spellBook), 45, true);
      return isBitSet(player.equippedSpells, spell);
   }

   public final void toggleSpell() {
      PlayerState current = player;
      int spell = findBitIndex(player.spellBook, screen10Choice, countBits(player.spellBook), 45, true);
      boolean equip;
      // Flips the equipped bit of the selected spell in the book.
      if (!isSpellEquipped()) {
         equip = true;
      } else {
         equip = false;
      }
      current.equippedSpells = setBit(current.equippedSpells, spell, equip);
      restoreDefaults();
      requestRepaint(true);
   }

   public static final void markEnemyDefeated() {
      PlayerState current = player;
      // Enemy kinds start at 4, so kind 4 sets bit 0. The mask is an int, so a kind of 36 or more
      // sets a bit that is lost in the cast.
      int enemy = players[1].kind - 4;
      current.unlockedMask = (int) setBit((long) current.unlockedMask, (long) enemy, true);
   }

   public static final int getTileFlags(int tile) {
      int base = addLevelMask(tile);
      byte override;
      int flags;
      // A slotMode override of 0 or more replaces the current slotMode.
      if ((override = firstFreeCard()) >= 0) {
         flags = applyTileLayers(base, override);
      } else {
         flags = applyTileLayers(base, slotMode);
      }
      return flags;
   }

   public static final int applyTileLayers(int flags, int row) {
      // Three layers from row `row` of table 11. Columns 1 and 3 index table 8; column 9 indexes
      // the level's own table.
      return applyTileRun(applyTileRun(applyTileRun(flags, getTileValue(11, row, 1), 8), getTileValue(11, row, 3), 8), getTileValue(11, row, 9), -1);
   }

   public static final int applyTileRun(int flags, int start, int table) {
      // A negative start means this layer has no entry, and flags pass through unchanged.
      if (start >= 0) {
         // A table of -1 means the table chosen for the current level.
         int tableIndex = table == -1 ? getCellSize(bonusState) : table;
         // Table 8 has 126 rows; any other table is scanned only up to row 10.
         int end = tableIndex == 8 ? 126 : 10;
         // follow the run of linked rows until a row starts a new entry
         do {
            flags = addTileFlag(addTileFlag(flags, getTileValue(tableIndex, start, 1)), getTileValue(tableIndex, start, 3));
         } while (++start < end && getTileValue(tableIndex, start, 0) == 0);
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
            flags |= getLevelMask();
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

   public static final String getName(PlayerState target) {
      return target.name;
   }

   public static final void resetTutorial() {
      Particle.count = 0;
      checkTutorial();
   }

   public static final void checkTutorial() {
      if (hasScore(17) && !hasScore(18)) {
         Particle.spawnPair();
      }
   }

   public static final boolean isNotShopState() {
      // Always the opposite of isShopState.
      if (currentScreen != 81 && currentScreen != 134) {
         return true;
      }
      return false;
   }

   public static final byte getItemStats(byte item) {
      return packByte(getTileValue(13, item, 21), getTileValue(13, item, 22), getTileValue(13, item, 24));
   }

   public static final int addChapterFlag(int flags) {
      int result;
      // Chapters 0-6, 7-12 and 13 onward each get one distinct bit.
      if (slotMode < 7) {
         result = flags | 0x8000000;
      } else if (slotMode < 13) {
         result = flags | 0x10000000;
      } else {
         result = flags | 0x20000000;
      }
      return result;
   }

   public static final boolean isDialogState() {
      if (historyOffset != 19 && historyOffset != 17) {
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
            return 72 + getCursorOffset();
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
      // quest 5 is done.
      if ((cheatsEnabled && popupVisible || flagBit >= 0 && isBitSet((long) player.visitedLocations, (long) flagBit)) && hasScore(5)) {
         return false;
      }
      return true;
   }

   public static void resetMenu() {
      bonusType = 0;
      setFlags((byte) 0);
      refreshScreens();
   }

   public static void flushMessages() {
      // Drains the whole queue before clearing pathFound.
      while (hasCards()) {
         playTopCard();
      }
      pathFound = false;
   }

   public static final boolean isMapState() {
      if (currentScreen == 16) {
         return true;
      }
      return false;
   }

   public static final void drawHero(PlayerState target, byte location) {
      if (currentScreen != 127) {
         Graphics g = graphics;
         // Frames 0-4 are for levelComplete and 5-9 for moving. In a cutscene during an action state,
         // the frame counter picks within that range.
         int frame = levelComplete ? 0 : 5;
         if (hasTarget() && isActionState()) {
            frame += getClockTime() % 5;
         }
         // levelStartTime keeps x in the high and y in the low 32 bits, both in 20.12 fixed point
         drawFrameAt(g, 64 + target.kind + (target.facingLeft ? 0 : 4), (int) (levelStartTime >> 32) - scoreValue >> 12,
               (int) levelStartTime + displayedScore >> 12, frame);
      }
      // The location pointer is drawn only when no explicit pointer target is set; -1 means unset.
      if (isPointerState() && popupY == -1) {
         // Location 12 uses width 0, so the pointer is not moved to the middle of its image.
         int width = location == 12 ? 0 : getFrameWidth(getLocationImage(location));
         drawPointer(getCellPixel(location, true) + (width >> 1), getCellPixel(location, false));
      }
      if (popupY != -1) {
         drawPointer(popupY, popupTimer);
      }
   }

   public static final boolean isPointerState() {
      if (currentScreen != 116 && currentScreen != 15) {
         return false;
      }
      return true;
   }

   public static final void drawPointer(int x, int y) {
      if (isPointerState()) {
         Graphics g = graphics;
         boolean moving = currentScreen == 116;
         int angle;
         if (moving) {
            // The angle rises with animation time and is capped at 1100. At 500 the phase is 140;
            // at 1100 it is 20, which is forced to 0.
            angle = min(500 + (getElapsedTime() >> 2), 1100);
         } else {
            angle = 1100;
         }
         int phase;
         // Only phases between 90 and 180 bounce; any other phase is treated as 0.
         if ((phase = angle % 360) < 90 || phase > 180) {
            phase = 0;
         }
         int bounce = sinScaled(phase, 7);
         drawFrameAt(g, 53, x - 14 - bounce, y + 14 + bounce, 0);
         // The second pointer frame is drawn only when the first phase is 0. For angle 1100, 2100
         // % 360 = 300 also gives phase 0.
         if (phase == 0) {
            angle += 1000;
            int secondPhase;
            if ((secondPhase = angle % 360) < 90 || secondPhase > 180) {
               secondPhase = 0;
            }
            int secondBounce = sinScaled(secondPhase, 7);
            drawFrameAt(g, 53, x - 14 + secondBounce, y + 14 + secondBounce, 1);
         }
         drawFrame(g, 54, x - 11, y + 6);
      }
   }

   public static final void drawLocation(byte location, boolean showLabel, boolean showMarker) {
      int x = getCellPixel(location, true);
      int y = getCellPixel(location, false);
      int image;
      int width;
      int height;
      if ((image = getLocationImage(location)) >= 0) {
         width = getFrameWidth(image);
         height = getFrameHeight(image);
      } else {
         // Locations without an image still get this size for culling and marker placement.
         width = 58;
         height = 59;
      }
      // Skips locations that are fully off screen horizontally.
      if (x + width >= 0 && x <= screenWidth) {
         Graphics g = graphics;
         if (image >= 0) {
            drawFrame(g, image, x, y);
         }
         if (!isBattleState() && showMarker) {
            boolean highlighted = isPointerState();
            boolean isNew = isLinkedTo(location);
            boolean hasEvent = !highlighted && isForbidden(location);
            boolean hasShop = !isNew && isFinishable(location);
            // A quest marker shows only when no event or shop marker is shown, the player is level 4
            // or above, and bonusIndex is below 3.
            boolean hasQuest = isAvailable(location) && !hasEvent && !hasShop && !isBusy() && bitCount(player.visitedLocations) >= 4 && bonusIndex < 3;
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
                  int wave = sinScaled(getClockTime() >> 2, 3);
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
               drawFrameAt(g, markerImage, markerX, alignTop(getFrameHeight(markerImage), markerY), markerFrame);
            }
         }
         if (showLabel && !hasTarget() && !isBattleState()) {
            String label = getString(422 + location);
            int maxY = screenHeight - (getLineHeight(8) << 1);
            // Labels near the bottom are pushed up so the box stays on screen.
            if (y > maxY) {
               maxY -= 36 + getLineHeight(8);
            }
            int boxWidth = y < screenHeight - getLineHeight(8) * 3 ? screenWidth >> 1 : screenWidth * 3 >> 2;
            int halfText = measureText(8, label) >> 1;
            int textX = clamp(x, halfText, screenWidth - (halfText << 1));
            int textY = min(y, maxY);
            if (location == 12) {
               textX += screenWidth >> 2;
            } else if (location == 4) {
               textX -= screenWidth >> 4;
            } else if (location == 3) {
               boxWidth = screenWidth * 3 >> 2;
            }
            drawText(g, textX - (screenWidth >> 2), textY, boxWidth, screenHeight >> 2, label, 8, 8, 17);
         }
      }
   }

   // The top of an image of the given height whose bottom edge sits at y.
   public static final int alignTop(int height, int y) {
      return y - height;
   }

   public static int getLocationImage(int location) {
      switch (AnimationTable.entries[(location << 2) + 2]) {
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
      levelIndex = locationFor(bonusState, 1);
      if (levelIndex != player.location) {
         moveTo(levelIndex);
         timerRunning = false;
         return;
      }
      // Already in the target room, so no move is needed.
      timerRunning = true;
   }

   public static void updateTravel() {
      if (!timerRunning) {
         timerRunning = advancePosition();
         requestRepaint(true);
      }
   }

   public static final void finishTravel() {
      levelStartTime = cellPosition(player.location);
      // Both are set to the room levelStartTime, so there is no leftover movement between the old and
      // new levelStartTime.
      levelTime = levelStartTime;
      updateViewOffsets();
      commitMove(false);
   }

   public static final void showDifficultyScreen(byte difficulty) {
      if (difficulty == 0) {
         navigate(66);
         return;
      }
      if (difficulty == 1) {
         navigate(65);
         return;
      }
      if (difficulty == 2) {
         navigate(64);
      }
   }

   public static final boolean isFirstVisit() {
      if (player != null && bitCount(player.visitedLocations) == 1 && hasScore(0)) {
         return true;
      }
      return false;
   }

   public static final int getVisibleRows() {
      if (currentScreen != 7 && currentScreen != 15) {
         return 7;
      }
      return 3;
   }

   public static final void markTutorialStep() {
      slotLevels[0] = 1;
   }

   /**
    * Writes count, level, then the clear mask. loadBonus reads them back in this order, so the two
    * must change together.
    */
   public static final int saveBonus(byte[] data, int offset) {
      data[offset++] = saveVersion;
      data[offset++] = saveSlot;
      return writeInt(data, offset, saveSize);
   }

   /**
    * Reads the 6 bytes written by saveBonus: count, level, then the 4-byte clear mask. Returns the
    * offset just past them.
    */
   public static final int loadBonus(byte[] data, int offset) {
      saveVersion = data[offset++];
      saveSlot = data[offset++];
      // The first byte is not masked so its sign lands in the top bits; the other three are masked
      // with 0xff so a negative byte does not sign-extend over the higher bytes. The read order
      // must match saveBonus.
      saveSize = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
      offset += 4;
      return offset;
   }

   public final boolean hasElementAdvantage() {
      int side = isPlayerTurn() ? 0 : 1;
      PlayerState fighter = players[side];
      for (int index = 0; index < 4; index++) {
         // The row always comes from the opponent's kind, whichever side is acting. Each row has 4
         // entries, one per stat.
         int row = getTileValue(13, players[1].kind, 29);
         if (attackMap[(row << 2) + index] > 0) {
            // For the player, every stat the row marks must be at least 30. For the other side,
            // one such stat is enough.
            if (side == 0 && fighter.resources[index] < 30) {
               return false;
            }
            if (side == 1 && fighter.resources[index] >= 30) {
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
      formatIntText(23);
      appendLabelNumber(textBuffer, 0, getReward());
      registerLabel(textBuffer.toString(), 2000, 9, 68, icon, false);
   }

   public static final boolean isSuperBonus() {
      if (gameMode == 3) {
         return true;
      }
      return false;
   }

   public static final boolean isBonusActive() {
      if (gameMode != 2 && !isSuperBonus()) {
         return false;
      }
      return true;
   }

   public static final void resetBonus() {
      saveVersion = 0;
      saveSlot = 0;
      saveSize = 0;
   }

   public static final int getReward() {
      // Four entries per quest, picked by the first player's kind, so that kind must be 0..3.
      return saveData[(screen45Choice << 2) + players[0].kind];
   }

   /**
    * Only records lines while gameMode is 2. The cells are cleared later by clearMarkedLines.
    */
   public static final void markLine(boolean row, int cell, int cellType) {
      if (gameMode != 2) {
         return;
      }
      long mask = saveSize;
      long line;
      // bits 0-7 mark rows, bits 8-15 mark columns
      if (row) {
         // The tileFlags is 8x8 with 64 cells. For cell 27, the row is 27 >> 3 = 3 (bit 3) and the
         // column is 27 & 7 = 3 (bit 11).
         line = cell >> 3;
      } else {
         line = 8 + (cell & 7);
      }
      saveSize = (int) setBit(mask, line, true);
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
         registerLabel(getString(45), 1000, 8, 68, 102, false);
      }
   }

   public static final void clearMarkedLines() {
      if (gameMode != 2) {
         return;
      }
      if (saveSize == 0) {
         return;
      }
      // Walks bits 15 down to 0. A cell where a marked row and a marked column cross is cleared
      // twice.
      int line = 16;
      while (--line >= 0) {
         if (!isBitSet((long) saveSize, (long) line)) {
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
      saveSize = 0;
   }

   public static final void clearCell(int cell) {
      // The low 5 bits hold the cell type. Each type 8 cell removed counts once and redraws the
      // side panel.
      if ((byte) (board[cell] & 0x1f) == 8) {
         saveVersion++;
         setState(1);
      }
      setCell(cell, pickCell(cell, true, true));
      // cell & 7 is the column, so this flags every column that lost a cell.
      rowFlags[cell & 7] = true;
   }

   public static final void applyReward() {
      saveVersion = (byte) getReward();
   }

   public static boolean isQuestPending() {
      int quest = findBitIndex(player.skillMask, screen45Choice, 26, 26, true);
      if (isBitSet(player.skillMask, quest) && !isBitSet(player.ownedFlags, quest)) {
         return true;
      }
      return false;
   }

   public static final void completeQuest() {
      PlayerState current = player;
      current.ownedFlags = setBit(current.ownedFlags, findBitIndex(current.skillMask, screen45Choice, 26, 26, true), true);
   }

   public final boolean canAcceptQuest() {
      // Refuses a quest that is already active and enforces the same limit of 3 active quests.
      if (!player.isSkillActive(findBitIndex(player.skillMask, screen45Choice, 26, 26, true)) && countBits(player.activeSkillMask) < 3) {
         return true;
      }
      return false;
   }

   public static void openQuestDetail() {
      openTextPanel(3, screen45Choice);
      // keepQuestMask skips the snapshot for one opening only; the flag is cleared right after.
      if (!bonusActive) {
         comboTime = player.activeSkillMask;
      }
      bonusActive = false;
      fireEvent((byte) 12);
   }

   public static void keepQuestMask() {
      bonusActive = true;
   }

   public static void updateQuestDetail() {
      if (hasCards()) {
         return;
      }
      if (opponentTargetX != screen45Choice) {
         openTextPanel(3, screen45Choice);
      }
      autoScroll();
   }

    public static String buildText() {
        if (gameMode == 2) {
            formatIntText(153);
            // Text for gameMode 2 draws on strings from 362, all other modes on card names from 275.
            replacePlaceholder(textBuffer, 0, getString(362 + findBitIndex(player.skillMask, screen45Choice, 26, 26, true)));
        } else {
            formatIntText(151);
            replacePlaceholder(textBuffer, 0, getString(275 + getTileValue(13, opponent.kind, 29)));
        }
        return textBuffer.toString();
    }

    public static final void assignSlot(int amount, PlayerState p, int side) {
        int i;
        int count = randomInt(4);
        int idx = -1;
        // Starting from a random slot, find the first one both attackable and filled.
        for (i = 0; i < 4; ++i) {
            // Slots are tried in rotation from a random start, wrapping with & 3, so any of the
            // four may be hit first; attackMap holds four entries per tile value, hence the shift
            // by 2.
            if (attackMap[(getTileValue(13, players[1].kind, 29) << 2) + count] > 0 && p.resources[count] > 0) {
                idx = count;
                break;
            }

            count = (count + 1) & 3;
        }

        // If no slot is both attackable and filled, idx stays -1 and nothing is deducted or
        // refreshed.
        if (p != null && idx >= 0) {
            p.addResource(idx, -amount);
            setState(side);
        }
    }

    public static boolean canMove() {
        boolean canMove = !isBonusActive() && turnState == 0 && (!isPlayerActive() || isDemoEnabled() || isPhaseTwo()) && !hasHand();
        return canMove;
    }

    public static void markPaused() {
        if (!hasCards()) {
            animationDone = true;
        }

    }

    public static void resumeGame() {
        childNode.reset();
        animating = true;
        animationDone = false;
    }

    public final void updateMenu() {
        boolean check1 = gameMode != 2 && (!isSuperBonus() || !hasElementAdvantage()) && players[isPlayerTurn() ? 1 : 0].progress != 0;
        // hintActive latches the end of play: the first pass shows the result label and resets entryCount,
        // and a later pass, once entryCount has run out, records the side and queues key 78.
        if (!check1 && !hintActive) {
            hintActive = true;
            entryCount = 0;
            int offset;
            if (isBonusActive()) {
                offset = isPlayerTurn() ? 38 : 42;
            } else {
                offset = isPlayerTurn() ? 36 : 37;
            }

            registerLabel(getString(offset), 4000, 9, 68, 102, false);
        } else if (hintActive && entryCount <= 0) {
            if (gameMode != 2) {
                // The side recorded here is 0 when isPlayerTurn is true, otherwise 1.
                turnState = (byte) (isPlayerTurn() ? 0 : 1);
            }

            setPendingCommand(78);
        }

        refreshScreen();
    }

    public final void handleInput() {
        if (currentScreen != 73) {
            fireEvent((byte) 7);
            mapWidth = -1;
            int tile;
            if (isPlayerTurn()) {
                if (isSuperBonus()) {
                    tile = getTileValue(13, opponent.kind, 29);
                    player.setItemOwned(tile, true);
                    // A card mapSize is added to level only while fewer than six of its bits are
                    // set.
                    if (countBits(player.equippedSpells) < 6) {
                        PlayerState p = player;
                        p.equippedSpells = setBit(p.equippedSpells, tile, true);
                    }
                } else if (gameMode == 2) {
                    completeQuest();
                } else if (gameMode == 0) {
                    hintCell = takeNextCell();
                    startCardHere();
                    player.addExperience(opponent.experience, true);
                    player.addGold(opponent.gold, true);
                } else if (gameMode == 1) {
                    player.addExperience(opponent.experience, true);
                    player.addGold(opponent.gold, true);
                }
            }
        } else if (isPlayerActive() && bonusLevel > 0) {
            --bonusLevel;
        }

        mapHeight = -1;
        childNode.start();
        animating = false;
        finishTurn();
        refreshPlayers(true);
    }

    // The battle is left: each side ends it at full health with no mana.
    public static final void finishTurn() {
        for (int i = 0; i < curDir; i++) {
            players[i].resetForBattle();
        }
    }

    public final boolean isTurnReady() {
        boolean ready;
        if (!hasWon() && isPlayerTurn() && (gameMode == 0 || isSuperBonus())) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static final int takeNextCell() {
        if (isActTwoReached()) {
            if (opponent.kind == 18) {
                byte kind = player.kind;
                byte rune = firstRuneData[kind];
                player.skillMask = setBit(player.skillMask, rune, true);
                return rune;
            }
        } else if (checkThirdStage()) {
            return player.indexOf(players[1].lastIndex);
        }

        // -1 means no cell applies: neither mapSize mode is on, or the opponent kind isn't 18.
        return -1;
    }

    public static final boolean checkPause() {
        if (animationDone && !hasCards()) {
            setPendingCommand(73);
            return true;
        } else {
            return false;
        }
    }

    public static void swapCells() {
        int from = mapWidth;
        // Only the low five bits of a cell are swapped; the source value is saved first because
        // setSquare overwrites it.
        byte saved = (byte) (board[from] & 31);
        from = mapWidth;
        int to = mapHeight;
        setCell(from, (byte) (board[to] & 31));
        setCell(mapHeight, saved);
        setFlags((byte) 2);
        if (currentScreen == 68) {
            fireEvent((byte) 17);
        }

    }

    public static void refreshScreen() {
        childNode.start();
        int i = 0;
        // && binds before ||, so state 64 counts only when moveFrom is 0, while 63 and 68 always
        // count.
        if (currentScreen == 63 || currentScreen == 68 || currentScreen == 64 && moveFrom == 0) {
            i = 1;
        }

        if (i != 0 || bestCell > 0) {
            setFlags((byte) 2);
        }

        // Every side up to curDir whose state is depleted gets setState.
        for (int j = 0; j < curDir; ++j) {
            if (players[j].isDepleted()) {
                setState(j);
            }
        }

        players[0].tick();
        if (gameMode != 2) {
            players[1].tick();
        }

        animateTiles();
        Particle.updateAll(childNode.elapsed);
        updateSparkle();
        updateCursorPixel();
        if (i != 0) {
            // These states wait for 200 of remaining time before key 78; state 61 waits for only
            // 100.
            if (getElapsedTime() >= 200) {
                setPendingCommand(78);
            }
        } else if (currentScreen == 61 && getElapsedTime() >= 100) {
            setPendingCommand(78);
        }

    }

    public static void refreshBoth() {
        refreshSide(true);
        refreshSide(false);
    }

    // A side's panel is drawn again (setState: layer 3 the hero's, 4 the enemy's).
    public static void refreshSide(boolean hero) {
        setState(hero ? 0 : 1);
    }

    public static void refreshScore() {
        childNode.start();
        Particle.updateAll(childNode.elapsed);
        if (getElapsedTime() > 100) {
            setPendingCommand(78);
        }

    }

    public static void drawTiles() {
        if (moveActive) {
            fireEvent((byte) 3);
        }

        ownerCount = 0;
        fillPending(true);
        fillPending(false);

        int cell;
        int width;
        int height;
        int column;
        for (int i = 0; i < ownerCount; ++i) {
            // Board cells are indexed row * 8 + column on an 8x8 board; the low three bits give
            // the column and the rest the row.
            cell = cellOwners[i];
            column = cell & 7;
            width = cell >> 3;
            // The affected block is 3 cells wide and 3 tall, shrunk to 2 on a side that touches
            // the border; cell 9 (row 1, column 1) gives a 3x3 block starting at cell 0, and cell
            // 0 gives a 2x2 block.
            int heightCells = (column > 0 && column < 7) ? 3 : 2;
            int widthCells = (width > 0 && width < 7) ? 3 : 2;
            int frameIndex = widthCells * heightCells;
            // Step back to the block's top-left corner, but never past the board edge.
            if (column > 0) {
                --cell;
            }

            if (width > 0) {
                cell -= 8;
            }

            for (int k = 0; k < frameIndex; ++k) {
                Particle.drawCursor(cell);
                setCell(cell, pickCell(cell, true, true));
                // After the last cell in a block row, jump to the first column of the next row; in
                // a 3-wide block at cell 0 the walk is 0, 1, 2, then 2 + 6 = 8.
                if (k % heightCells == heightCells - 1) {
                    cell += 8 - (heightCells - 1);
                } else {
                    ++cell;
                }
            }

            // The column and its neighbours, clamped to 0..7, are marked so the refill pass below
            // rearranges them.
            rowFlags[column] = true;
            rowFlags[max(column - 1, 0)] = true;
            rowFlags[min(column + 1, 7)] = true;
        }

        flushBitBuffer();

        // Let the cells above each gap fall down and fill the top of the column with new ones.
        for (cell = 0; cell <= 7; ++cell) {
            if (rowFlags[cell]) {
                height = moveTo > 1 ? 300 : 400;
                // Each marked column is scanned from its bottom cell (row 7, index 56 + column)
                // upwards.
                column = 56 + cell;
                width = 0;

                for (int delta = 7; delta >= 0; --delta) {
                    byte val = (byte) (board[column] & 31);
                    if (val == 0) {
                        // width counts the empty cells found so far below the current one; each
                        // filled cell drops by that many rows.
                        ++width;
                    } else if (width > 0) {
                        int nextCell = column + (width << 3);
                        setCell(nextCell, (byte) (board[column] & 31));
                        startFall(nextCell, width, height);
                        // Every moved or new cell starts 50 later than the one before, so a column
                        // falls in a staggered order.
                        height += 50;
                    }

                    column -= 8;
                }

                // The empty cells left at the top of the column, one per gap counted, get new
                // random types.
                for (int drop = width - 1; drop >= 0; --drop) {
                    int fillCell = cell + (drop << 3);
                    byte gemType = randomGem();
                    setCell(fillCell, gemType);
                    startFall(fillCell, width, height);
                    height += 50;
                }
            }
        }

        // All eight column marks are cleared so the next pass starts clean.
        for (cell = 8; cell-- > 0; ) {
            rowFlags[cell] = false;
        }

    }

    private static final void fillPending(boolean horizontal) {
        if (moveFrom > 0) {
            for (int i = 0; i < 64; ++i) {
                if (hasCellFlag(i, horizontal)) {
                    int count = countCells(i, horizontal);
                    if (horizontal) {
                        for (int j = 0; j < count; ++j) {
                            // + binds before &, so this is (i + j) & 7 and a horizontal run marks
                            // its columns modulo 8.
                            rowFlags[i + j & 7] = true;
                        }
                    } else {
                        rowFlags[i & 7] = true;
                    }

                    // Stops scanning once moveFrom is no longer positive.
                    if (moveFrom <= 0) {
                        return;
                    }
                }
            }

        }
    }

    public static void showTitle() {
        hintStartTime = setBit(hintStartTime, mapWidth, true);
        hintStartTime = setBit(hintStartTime, mapHeight, true);
        mapWidth = -1;
        if (isSuperBonus()) {
            assignSlot(5, players[turnState], 0);
        } else {
            players[turnState].receiveDamage(5, null);
            setState(turnState);
        }

        // The label sits at the cell in mapSize, 17 units per cell: mapSize 19 is column 3, row 2,
        // giving (51, 34).
        registerLabel(getString(33), 2000, 8, (mapSize & 7) * 17, (mapSize >> 3) * 17, true);
    }

    public static void resetLevel() {
        cursorSpeed = 400;
        moveTo = 0;
        mapWidth = -1;
        mapHeight = -1;
        moveValid = false;
        if (!gameOver) {
            ++viewTargetX;
            fireEvent((byte) 4);
        } else {
            gameOver = false;
            demoMode = false;
            replayMode = false;
            if (viewTargetX == 0) {
                ++viewTargetX;
            }
        }

        int nextSide;
        if (!(isPlayerActive() && !isDemoEnabled())) {
            if (viewTargetX > 0 && !saveLoaded) {
                // With two sides, (turnState + 1) & 1 is always the other one.
                nextSide = (turnState + 1) & 1;
                // While the other side still has a teamScores count, the turn stays put, the count
                // goes down by one and the remaining number is shown.
                if (teamScores[nextSide] == 0) {
                    // Side 0 saves mapSize when handing over, and the other side restores it, so
                    // side 0 finds its value again.
                    if (turnState == 0) {
                        cursorX = mapSize;
                    } else {
                        mapSize = cursorX;
                    }

                    // The active side advances cyclically through curDir sides.
                    turnState = (byte) (++turnState % curDir);
                } else {
                    --teamScores[nextSide];
                    formatIntText(39);
                    appendLabelNumber(textBuffer, 0, teamScores[nextSide]);
                    registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
                }
            } else {
                saveLoaded = false;
            }

            resetCursorPixel();
        }

        setFlags((byte) 31);
        viewTargetY = childNode.elapsed;
        // The auto timer is back-dated by 500 from the current childNode time.
        turnNumber = childNode.elapsed - 500;
        currentTeam = 0;
        refreshPlayers(false);
    }

    public static final void refreshPlayers(boolean force) {
        players[0].refresh(force);
        if (gameMode != 2) {
            players[1].refresh(force);
        }

    }

    public static final void upgradeItem() {
        if (isPlaying() && isPlayerTurn()) {
            int pile = getProgress((long) opponent.kind);
            // The pile state goes no higher than 3.
            if (pile < 3) {
                setProgress(opponent.kind, pile + 1);
            }
        }

    }

    public static void decrementLives() {
        if (isPlayerActive()) {
            --bonusLevel;
        }

    }

    public static boolean isPlaying() {
        return gameMode == 0 || gameMode == 3;
    }

    public static boolean hasMoves() {
        if (gameMode == 2) {
            // Returns true when play can't continue, not when a move is available.
            return !(saveVersion < getReward() && players[0].health > 0);
        } else if (isSuperBonus()) {
            return hasOpenLine(0, true) || hasOpenLine(1, true);
        } else {
            return !(players[0].health > 0 && players[1].health > 0);
        }
    }

    public static boolean isPlayerTurn() {
        if (isSuperBonus()) {
            return hasOpenLine(0, true);
        } else if (gameMode == 2) {
            return saveVersion >= getReward();
        } else {
            return players[1].health <= 0;
        }
    }

    // In a capture a line (a mana bar of the enemy's spell, table 13 column 29) is open once the
    // side holds 30 of its colour; true when all of them, or any one, are open.
    public static boolean hasOpenLine(int side, boolean all) {
        int row = getTileValue(13, players[1].kind, 29);
        for (int i = 0; i < 4; i++) {
            if (attackMap[(row << 2) + i] > 0 && players[side].resources[i] >= 30 != all) {
                return !all;
            }
        }
        return all;
    }

    public static void drawBoard() {
        int i = 0;

        int j;
        for (j = 0; j <= 7; ++j) {
            for (int k = 0; k <= 7; ++k) {
                // Lower rows start sooner: each row above the bottom adds 50, so the top row waits
                // 350 more than the bottom one, plus a column term and up to 99 of random entryCount.
                int startDelay = (7 - j) * 50 + 200 - sinScaled(k * 180 >> 3, 200) + randomInt(100);
                startFall(i, 8, startDelay);
                ++i;
            }
        }

        difficulty = 0;
        // j is reused as the y position of the second label, which moves down one line height when
        // a first label is shown above it.
        j = 68;
        if (currentScreen == 59) {
            if (!isSuperBonus()) {
                boolean bothSides = gameMode != 2;

                for (int k = 0; k < 4; ++k) {
                    players[0].resources[k] = 0;
                    if (bothSides) {
                        players[1].resources[k] = 0;
                    }
                }

                refreshPlayers(true);
            }

            movePending = true;
            if (!isBonusActive()) {
                registerLabel(getString(31), 2000, 9, 68, 68, false);
                j = 68 + getLineHeight(9);
            }

            registerLabel(getString(32), 2000, 8, 68, j, false);
        } else {
            registerLabel(getString(43), 2000, 9, 68, 68, false);
            j = 68 + getLineHeight(9);
            registerLabel(getString(44), 2000, 8, 68, j, false);
        }

    }

    public static void showSavedScore() {
        movePending = false;
        moveValid = false;
        moveTo = 0;
        currentTeam = 0;
        int side = getOpponentIndex();
        // getOpponentIndex may return a negative value, and that must not index teamScores.
        if (side >= 0 && teamScores[side] > 0) {
            formatIntText(39);
            appendLabelNumber(textBuffer, 0, teamScores[side]);
            registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
        }

        refreshPlayers(false);
    }

    public static void pickCell() {
        difficulty = 0;
        buildScanOrder(true);
        buildScanOrder(false);
        if (difficulty > 0) {
            sortCandidates(0, difficulty - 1);
        }

        if (turnState == 1) {
            // Side 1 takes the top-ranked candidate, except for a 10% chance of a random one when
            // there are two or more.
            if (difficulty <= 1 || randomInt(100) >= 10) {
                hintTimer = 0;
            } else {
                hintTimer = randomInt(difficulty);
            }
        }

    }

    /**
     * Adds to cellInfo every swap of a gem with its right (horizontal) or lower neighbour that
     * lines up three or more: the gem's cell, its rank, the direction bit of the swap, the type of
     * the longest line and its length. The rank puts longer lines first, then skulls, then mana
     * the side can spend.
     */
    public static final void buildScanOrder(boolean horizontal) {
        int step = horizontal ? 1 : 8;
        for (int cell = 0; cell < 64; cell++) {
            int other = cell + step;
            if (horizontal ? (cell & 7) == 7 : other > 63) {
                continue;
            }
            byte saved = board[cell];
            board[cell] = board[other];
            board[other] = saved;
            int best = 0;
            int type = 0;
            for (int k = 0; k < 4; k++) {
                int moved = k < 2 ? cell : other;
                boolean across = (k & 1) == 0;
                int along = across ? 1 : 8;
                int position = across ? moved & 7 : moved >> 3;
                for (int back = min(position, 2); back >= 0; back--) {
                    int start = moved - back * along;
                    int count = countCells(start, across);
                    if (count > back && count >= 3 && count > best) {
                        best = count;
                        // The line's type is its first gem that is not a wildcard.
                        type = 9;
                        for (int c = start; type >= 9 && type <= 15 && c < start + count * along; c += along) {
                            type = board[c] & 31;
                        }
                    }
                }
            }
            board[other] = board[cell];
            board[cell] = saved;
            if (best >= 3) {
                int[] move = cellInfo[difficulty++];
                move[0] = cell;
                move[1] = (best << 4) + (type == 7 || type == 16 ? 8 : 0) + (1 <= type && type <= 4 && !isManaUnused(type) ? 4 : 0);
                move[2] = horizontal ? 2 : 4;
                move[3] = type;
                move[4] = best;
            }
        }
    }

    // Sorts cellInfo from first to last by rank, the highest first.
    public static final void sortCandidates(int first, int last) {
        for (int i = first + 1; i <= last; i++) {
            int[] move = cellInfo[i];
            int j = i;
            for (; j > first && cellInfo[j - 1][1] < move[1]; j--) {
                cellInfo[j] = cellInfo[j - 1];
            }
            cellInfo[j] = move;
        }
    }

    public final void handleSwipe() {
        childNode.start();
        Particle.updateAll(childNode.elapsed);
        if (playFirstCard()) {
            return;
        }

        if (gameMode == 2) {
            return;
        }

        if (turnState != 0) {
            updateAi(true);
            return;
        }

        // Cursor input repeats only once more than 200 has passed since the last accepted move.
        if (getClockTime() - opponentTargetY > 200) {
            int keys = getDirectionMask(false, true, true, true, true);
            // Key bit 4 moves the card cursor forward and bit 1 moves it back; pressing both
            // cancels out.
            int step = ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
            if (step != 0) {
                int previous = screen10Choice;
                // The cursor is kept within 0..equippedItemCount() - 1.
                screen10Choice = clamp(screen10Choice + step, 0, equippedItemCount() - 1);
                if (previous != screen10Choice) {
                    beginTurn(true);
                }

                return;
            }

            int sideStep = ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
            // Switching sides is allowed only towards the other side and only when that side holds
            // at least one card bit.
            if ((!effectActive && sideStep > 0 || effectActive && sideStep < 0)
                    && (effectActive && countBits(players[0].equippedSpells) > 0 || !effectActive && countBits(players[1].equippedSpells) > 0)) {
                toggleSide();
            }
        }

    }

    public static final void beginTurn(boolean restartTimer) {
        if (restartTimer) {
            opponentTargetY = getClockTime();
        }

        openTextPanel(4, 0);
        resetClock();
        refreshScreens();
        tutorialDone = true;
    }

    public static final void toggleSide() {
        effectActive = !effectActive;
        animX = getClockTime();
        // The cursor is clamped to the new side's card count; handleSwipe only switches to a side
        // with at least one bit set, so the result is at least 0 there.
        screen10Choice = min(screen10Choice, countBits(players[effectActive ? 1 : 0].equippedSpells) - 1);
        openTextPanel(4, 0);
        resetClock();
        tutorialDone = true;
    }

    public static void startRound() {
        if (!hasCards()) {
            screen10Choice = 0;
            effectDone = true;
            // Side 1 starts selected when it is active, or when side 0 has no cards.
            effectActive = turnState == 1 || countBits(players[0].equippedSpells) == 0;
            if (effectActive) {
                screen10Choice = 0;
            }

            if (!hasFlag((byte) 20)) {
                animX = getClockTime();
            }
        }

        openTextPanel(4, 0);
        fireEvent((byte) 5);
        tutorialDone = true;
    }

    public static boolean isMenuMode() {
        return turnState == 0;
    }

    public static void restartLevel() {
        if (!hasCards()) {
            animX = getClockTime();
        }

        fireEvent((byte) 6);
        refreshScreens();
    }

    public static void selectCurrent() {
        PlayerState current = players[turnState];
        selectLevel(findBitIndex(current.equippedSpells, screen10Choice, 45, 45, true));
        restartLevel();
    }

    public static final void selectLevel(int cardIndex) {
        if (cardIndex >= 0) {
            moveValid = false;
            demoMode = false;
            replayMode = false;
            PlayerState opponentUnit = getOpponent();
            boolean blocked = false;
            int i;
            if (cardIndex >= 0) {
                loadCost(cardIndex);

                for (i = 0; i < 4; ++i) {
                    // Each card slot the opponent's rank also holds gets a 10% chance to block the
                    // card; the first successful roll ends the check.
                    if (bonusValues[i] > 0 && PlayerState.getFlag((short) opponentUnit.abilityFlags, i) > 0 && randomInt(100) < 10) {
                        blocked = true;
                        break;
                    }
                }
            }

            if (!blocked) {
                gameOver = true;
                gameWon = turnState == 0;
                winnerIndex = 0;
                loserIndex = 0;
                registerLabel(getString(275 + cardIndex), 3000, 9, 68, 68, false);
                // Each card owns six programCode bytes with opcodes at offsets 0 and 3; card 2
                // runs offsets 12 and 15, and the first run's flag is set when byte 15 equals 20.
                runOpcode(cardIndex * 6, programCode[cardIndex * 6 + 3] == 20);
                runOpcode(cardIndex * 6 + 3, false);
                fillPile((byte) 0);
                Particle.spawnForType(cardIndex);
            } else {
                registerLabel(getString(30), 3000, 8, 68, 68, false);
            }

            // The card's cost is deducted whether or not it was blocked.
            applyLevel(cardIndex);
        }

    }

    /**
     * Gives one effect of a spell for the side that casts it: the three programCode bytes from
     * offset are its type, amount and target, as describeEffect words them. Health, damage and
     * mana go to the caster or its enemy; extra turns are turns the enemy skips; gems that are
     * removed leave empty cells for fillPile. flag (the spell's second effect is a steal, 20) is
     * not read.
     */
    public static final void runOpcode(int offset, boolean flag) {
        int amount = programCode[offset + 1];
        int target = programCode[offset + 2];
        PlayerState caster = players[turnState];
        PlayerState enemy = getOpponent();
        switch (programCode[offset]) {
            case 1:
            case 25:
                caster.health = min(caster.health + amount, caster.maxHealth);
                break;
            case 2:
            case 3:
                if (enemy != null) {
                    enemy.receiveDamage(amount, caster);
                }
                break;
            case 22:
                if (target == 0 || enemy != null) {
                    (target == 0 ? caster : enemy).receiveDamage(amount, null);
                }
                break;
            case 4:
            case 24:
                caster.addResource(target - 1, amount);
                break;
            case 17:
                if (enemy != null) {
                    caster.addResource(target - 1, -enemy.addResource(target - 1, -amount));
                }
                break;
            case 12:
            case 23:
                if (enemy != null) {
                    teamScores[getOpponentIndex()] += amount;
                }
                break;
            case 13:
            case 16:
                for (int cell = 0, removed = 0; cell < 64 && removed < amount; cell++) {
                    if ((board[cell] & 31) == target) {
                        setCell(cell, (byte) 0);
                        removed++;
                    }
                }
                break;
            case 18:
            case 19:
                for (int cell = 0; cell < 64; cell++) {
                    if ((board[cell] & 31) == amount) {
                        setCell(cell, (byte) target);
                    }
                }
                break;
            default:
                break;
        }
        for (int side = 0; side < curDir; side++) {
            setState(side);
        }
    }

    // Every cell of the board that holds the type (0: emptied by a spell) gets a new gem.
    public static final void fillPile(byte type) {
        for (int cell = 0; cell < 64; cell++) {
            if ((board[cell] & 31) == type) {
                setCell(cell, pickCell(cell, true, true));
            }
        }
        setFlags((byte) 2);
    }

    private static final void applyLevel(int cardIndex) {
        loadCost(cardIndex);
        PlayerState current = players[turnState];

        int i;
        for (i = 0; i < 4; ++i) {
            // Each of the four slots on the active side loses that card's bonusValues amount.
            current.addResource(i, -bonusValues[i]);
        }

        setState(turnState);
    }

    /** 处理一次消除的效果 */
    public static final void applyMatch(int type, int cell, boolean horizontal, int count, int multiplier, int bonus, boolean showEffects) {
        int amount = count;
        PlayerState active = players[turnState];
        PlayerState opponent = getOpponent();
        if (1 <= type && type <= 4) {
            // For mana, the reported amount is whatever addMana returns, not count times the
            // multiplier.
            amount = active.addResource(type - 1, count * multiplier);
            setState(turnState);
        } else if ((type == 7 || type == 16) && gameMode != 2) {
            int base;
            // Bonus counts four times per point and the stat percentage is added with integer
            // division, for example count 3 and bonus 1 give base 7, and a 50 percent bonus adds 3
            // for 10.
            amount = (base = count + (bonus << 2)) + base * PlayerState.bonusPercent(active.stats[4]) / 100;
            if (isSuperBonus()) {
                assignSlot(amount, opponent, getOpponentIndex());
            } else if (opponent != null) {
                amount = opponent.receiveDamage(amount, active);
                setState(getOpponentIndex());
            }
            // The active combatant also takes whatever damage applySkillEffect returns.
            active.receiveDamage(applySkillEffect((byte) 4, 0, 3, opponent), opponent);
            setState(turnState);
        } else if (type == 6) {
            amount = active.addGold(amount, true);
            addReward(false, amount);
            if (opponent != null) {
                opponent.receiveDamage(applySkillEffect((byte) 4, 0, 4, active), active);
                setState(getOpponentIndex());
            }
        } else if (type == 5) {
            active.addExperience(amount, false);
            addReward(true, amount);
            if (opponent != null) {
                opponent.receiveDamage(applySkillEffect((byte) 4, 0, 5, active), active);
                setState(getOpponentIndex());
            }
        } else if (type == 8) {
            saveVersion += count;
            setState(1);
        }
        if (showEffects) {
            int target;
            // A five-match anchors its effects on a randomInt cell among the five. Shorter matches
            // use the middle cell, so a horizontal three uses cell + 1 and a vertical three uses
            // cell + 8.
            if (count == 5) {
                target = offsetCell(cell, horizontal ? 2 : 4, randomInt(5));
            } else {
                target = cell + (count >> 1) * (horizontal ? 1 : 8);
            }
            int x = 0;
            int y = 0;
            if (target >= 0) {
                // Cells are 17 pixels square, so cell 10 (row 1, column 2) gives x 42 and y 17.
                x = (target & 7) * 17 + 8;
                y = (target >> 3) * 17;
            }
            int wildcardStat = PlayerState.statForGem(type);
            boolean placeWildcard = wildcardStat >= 0 && randomInt(100) < PlayerState.scaledStat(active.stats[wildcardStat], 8);
            if (count >= 3) {
                registerLabel(formatStringText("+").append(amount).toString(), 1300, colorForType(type), x, y, true);
            }
            int textY = 68;
            // 四连以上必得额外回合，否则按属性几率
            boolean extra = count > 3;
            if (!extra) {
                int turnStat = PlayerState.statForGem(type);
                extra = turnStat >= 0 && randomInt(100) < PlayerState.scaledStat(active.stats[turnStat], 4);
            }
            if (extra) {
                moveValid = true;
                if (count > 3) {
                    markLine(horizontal, cell, count);
                    String number = intToBuffer(count).toString();
                    replacePlaceholder(formatIntText(25), 0, number);
                    registerLabel(textBuffer.toString(), 2000, 9, 68, 68, false);
                    textY = 68 + getLineHeight(9);
                    if (gameMode != 2) {
                        registerLabel(getString(26), 2000, 8, 68, textY, false);
                        textY += getLineHeight(8);
                    }
                    // A five-match always places a wildcard, and the sound plays only for a
                    // four-match.
                    if (count == 5) {
                        placeWildcard = true;
                    } else {
                        playSecondSound();
                    }
                    handleEvent((byte) 2, count, 0);
                } else if (gameMode != 2) {
                    registerLabel(getString(34), 2000, 8, 68, 68, false);
                    int nextY = 68 + getLineHeight(8);
                    registerLabel(getString(35), 2000, 8, 68, nextY, false);
                    textY = nextY + getLineHeight(8);
                }
            }
            if (placeWildcard) {
                setCell(target, randomWildcard());
                registerLabel(getString(27), 2000, 8, 68, textY, false);
                textY += getLineHeight(8);
            }
            if (moveFrom == 5) {
                // Effect 5 adds 20 gold on every match that shows effects, but the text appears
                // only for player 0.
                addReward(true, 20);
                active.addExperience(20, false);
                if (turnState == 0) {
                    registerLabel(getString(28), 2000, 9, 68, textY, false);
                    int nextY = textY + getLineHeight(9);
                    String number = intToBuffer(20).toString();
                    formatIntText(29);
                    replacePlaceholder(textBuffer, 0, number);
                    registerLabel(textBuffer.toString(), 1300, 8, 68, nextY, false);
                }
            }
        }
    }

    public static final void addReward(boolean gold, int amount) {
        // Gains are tallied only for player 0, and AI gains are never counted.
        if (turnState != 0) {
            return;
        }
        if (gold) {
            goldGained += amount;
            return;
        }
        experienceGained += amount;
    }

    public static final int colorForType(int type) {
        switch (type) {
            case 1:
                return 4;
            case 2:
                return 5;
            case 3:
                return 7;
            case 4:
                return 1;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 6;
            // Type 8, type 16 and wildcards share type 7's color.
            default:
                return 6;
        }
    }

    public static final void landGem(int cell) {
        cellScores[cell] = 0;
        bestCell--;
        hintStartTime = setBit(hintStartTime, cell, true);
    }

    public static final void startFall(int cell, int rows, int delay) {
        // Fall offsets have 12 fractional bits, so eight rows is -32768. Every startFall must be
        // matched by one landGem, or bestCell never returns to zero.
        cellScores[cell] = -rows << 12;
        cellWeights[cell] = childNode.elapsed + delay;
        bestCell++;
    }

    // True while gems fall.
    public static final boolean isAnimating() {
        return bestCell > 0;
    }

    // Moves every fall that has started down by the time since its last step; a gem that reaches
    // its cell lands.
    public static final void animateTiles() {
        int now = childNode.elapsed;
        for (int cell = 0; cell < 64; cell++) {
            if (cellScores[cell] < 0 && now >= cellWeights[cell]) {
                cellScores[cell] += now - cellWeights[cell] << 6;
                cellWeights[cell] = now;
                if (cellScores[cell] >= 0) {
                    landGem(cell);
                }
            }
        }
    }

    public static final PlayerState getOpponent() {
        if (gameMode != 2) {
            return players[getOpponentIndex()];
        }
        return null;
    }

    public static final int getOpponentIndex() {
        if (gameMode != 2) {
            // Addition binds tighter than the mask, so this toggles 0 and 1.
            return turnState + 1 & 1;
        }
        return -1;
    }

    public static final boolean hasCellFlag(int cell, boolean high) {
        // Bit 7 is the high flag and bit 6 the low flag, and both are ignored by the 0x1f type
        // mask.
        if ((board[cell] & (high ? 128 : 64)) != 0) {
            return true;
        }
        return false;
    }

    public static final void setCellFlag(int cell, boolean high, boolean set) {
        if (set) {
            board[cell] = (byte) (board[cell] | (high ? 128 : 64));
            return;
        }
        // 127 clears bit 7 and 191 clears bit 6, leaving the gem type intact.
        board[cell] &= high ? 127 : 191;
    }

    // Writes a gem into a cell. The flags stay, the cell no longer waits in rowCounts to be
    // cleared, and the board layer draws it again.
    public static final void setCell(int cell, byte type) {
        board[cell] = (byte) (board[cell] & 0xc0 | type);
        rowCounts[cell >> 3] &= ~(1 << (cell & 7));
        hintStartTime = setBit(hintStartTime, cell, true);
    }

    // Flags the first cell of every line of three or more matching gems, bit 7 along a row and bit
    // 6 down a column; moveFrom counts the lines. Flags from an earlier look are cleared first.
    public static final boolean hasMatch() {
        moveFrom = 0;
        for (int cell = 0; cell < 64; cell++) {
            board[cell] &= 31;
        }
        for (int line = 0; line < 16; line++) {
            boolean horizontal = line < 8;
            int step = horizontal ? 1 : 8;
            int cell = horizontal ? line << 3 : line - 8;
            for (int i = 0; i < 8; ) {
                int count = countCells(cell + i * step, horizontal);
                if (count >= 3) {
                    setCellFlag(cell + i * step, horizontal, true);
                    moveFrom++;
                    i += count;
                } else {
                    i++;
                }
            }
        }
        return moveFrom > 0;
    }

    /**
     * The length of the line of matching gems that starts at the cell and runs right (horizontal)
     * or down; a wildcard takes the type of the first gem after it. A line start that hasMatch
     * flagged is taken: the flag goes, moveFrom counts it off, its cells wait in rowCounts to be
     * cleared, a skull 16 in it blasts the block around it and adds to the damage, each wildcard
     * multiplies it by its number, and applyMatch gives its effect.
     */
    public static final int countCells(int cell, boolean horizontal) {
        int step = horizontal ? 1 : 8;
        int type = board[cell] & 31;
        int count = 0;
        for (int c = cell; (horizontal ? c >> 3 == cell >> 3 : c < 64) && (board[c] & 31) != 0
                && canMatch(type, board[c] & 31); c += step) {
            if (9 <= type && type <= 15) {
                type = board[c] & 31;
            }
            count++;
        }
        if (hasCellFlag(cell, horizontal)) {
            setCellFlag(cell, horizontal, false);
            moveFrom--;
            int multiplier = 1;
            int bonus = 0;
            for (int i = 0, c = cell; i < count; i++, c += step) {
                int gem = board[c] & 31;
                if (gem == 16) {
                    bonus++;
                    cellOwners[ownerCount++] = (byte) c;
                } else if (gem >= 9 && gem <= 15) {
                    multiplier *= gem - 7;
                }
                rowCounts[c >> 3] |= 1 << (c & 7);
            }
            applyMatch(type, cell, horizontal, count, multiplier, bonus, true);
            handleEvent((byte) 1, type, multiplier > 1 ? 1 : 0);
        }
        return count;
    }

    // Clears the cells that taken lines left waiting in rowCounts, one bit per cell.
    public static final void flushBitBuffer() {
        for (int cell = 0; cell < 64; cell++) {
            if ((rowCounts[cell >> 3] & 1 << (cell & 7)) != 0) {
                setCell(cell, (byte) 0);
            }
        }
    }

    public static final void handleBoardInput(boolean cursorMode) {
        if (isAnimating()) {
            return;
        }
        if (turnState != 0) {
            updateAi(cursorMode);
            return;
        }
        int direction = getDirectionMask(false, true, true, true, true);
        if (isFirePressed()) {
            mapWidth = mapWidth != -1 ? -1 : mapSize;
            setPendingCommand(71);
            // The fire key is taken with its game key: held over several frames, it chooses the gem
            // once, and the screen this opens does not read it as a second press.
            refreshScreens();
            return;
        }
        if (direction != 0) {
            int row = mapSize >> 3;
            int column = mapSize & 7;
            int allowed;
            // Directions that would leave the board are filtered out. A press against an edge is
            // recorded in viewX and viewY instead.
            if ((allowed = getDirectionMask(false, row > 0, row < 7, column > 0, column < 7)) != 0) {
                byte target = offsetCell(mapSize, allowed, 1);
                if (cursorMode) {
                    if (childNode.elapsed - cursorTargetX > cursorSpeed || cursorVisible) {
                        moveCursorTo(target);
                        cursorTargetY = allowed;
                        clearKeys();
                    }
                } else {
                    mapHeight = target;
                    setPendingCommand(70);
                }
            } else {
                viewX = childNode.elapsed;
                viewY = direction;
            }
            cursorVisible = false;
            return;
        }
        // With no key held, the repeat delay is restored so the next press cellInfo at once.
        cursorSpeed = 400;
        cursorVisible = true;
    }

    // The board's cursor (mapSize, row << 3 | column) can move one cell that way without leaving
    // the 8 by 8 board, as handleBoardInput filters the keys.
    public static boolean canMoveRight() {
        return (mapSize & 7) < 7;
    }

    public static boolean canMoveUp() {
        return mapSize >> 3 > 0;
    }

    public static boolean canMoveDown() {
        return mapSize >> 3 < 7;
    }

    public static final void moveCursorTo(int cell) {
        if (mapSize == cursorY) {
            cursorY = mapSize;
        }
        cursorTargetX = childNode.elapsed;
        mapSize = cell;
        // Each repeated move shortens the delay by 5/8 down to 70 ms: 400, 250, 156, 97, then 70.
        cursorSpeed = max(70, cursorSpeed * 5 >> 3);
    }

    /** 电脑玩家每500毫秒走一步 */
    private static void updateAi(boolean cursorMode) {
        int now;
        if ((now = childNode.elapsed) - turnNumber > 500) {
            turnNumber = now;
            // This requires difficulty > 0, otherwise the index is -1.
            int[] move = cellInfo[currentMoveIndex()];
            if (cursorMode) {
                if (currentTeam == 0) {
                    chooseAiAction();
                }
                if (currentTeam == 2) {
                    moveCursorTo(move[0]);
                    currentTeam = 3;
                    return;
                }
                if (currentTeam == 1) {
                    setPendingCommand(72);
                    currentTeam = 4;
                    return;
                }
                if (currentTeam == 4) {
                    PlayerState ai = players[1];
                    int pick = randomInt(players[1].equippedCount());
                    int spell = findBitIndex(ai.activeMask, pick, 45, 45, true);
                    int index = countBits(players[1].equippedSpells);
                    // The scan runs downward and overwrites on each hit, so the lowest matching
                    // index wins. With no match, screen10Choice keeps its old value.
                    while (--index >= 0) {
                        if (spell == findBitIndex(players[1].equippedSpells, index, 45, 45, true)) {
                            screen10Choice = index;
                        }
                    }
                    currentTeam = 5;
                    return;
                }
                if (currentTeam == 5) {
                    currentTeam = 6;
                    setPendingCommand(72);
                    return;
                }
                // Step 3 marks the mapSize cell but leaves currentTeam unchanged.
                if (currentTeam == 3) {
                    mapWidth = mapWidth != -1 ? -1 : mapSize;
                    setPendingCommand(71);
                    return;
                }
                currentTeam = 0;
                return;
            }
            mapHeight = offsetCell(mapSize, move[2], 1);
            setPendingCommand(70);
        }
    }

    private static final void chooseAiAction() {
        int[] move = cellInfo[currentMoveIndex()];
        int gem;
        // The AI considers casting only for a move whose move[4] is 3 and whose gem is not a
        // damage gem. The chance is 20 plus twice the skill, for example skill 10 gives 40
        // percent.
        if (!isAiPassive() && move[4] == 3 && !((gem = move[3]) == 7 || gem == 16) && players[1].canCast()
                && randomInt(100) < 20 + (players[1].level << 1)) {
            currentTeam = 1;
            return;
        }
        currentTeam = 2;
    }

    /** 按方向位移动格子：2右 8左 4下 1上 */
    public static final byte offsetCell(int cell, int direction, int distance) {
        // Adding combined bits cellInfo diagonally, for example cell 27 with direction 6 (right and
        // down) and distance 1 gives 27 + 1 + 8 = 36. Nothing checks the board edges, so callers
        // must keep the result inside 0..63.
        return (byte) (cell + (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)) * distance
                + (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1) << 3) * distance);
    }

    // The cheat codes are on (Enable-Cheats) and switched on in the game.
    public static final boolean isCheatMode() {
        return cheatsEnabled && popupVisible;
    }

    // A battle whose enemy casts no spells and whose spell lists are not shown.
    public static final boolean isAiPassive() {
        return pathBlocked;
    }

    public static final void startBattle() {
        hintActive = false;
        hintCell = -1;
        players = new PlayerState[gameMode != 2 ? 2 : 1];
        pieceOrder = new byte[gameMode != 2 ? 2 : 1];
        players[0] = player;
        pieceOrder[0] = computeUnusedMana(0);
        curDir = 1;
        if (gameMode != 2) {
            players[1] = opponent;
            pieceOrder[1] = computeUnusedMana(1);
            curDir = 2;
        }
        // A saved board is reused in every mode except 1, skipping the whole reset below.
        if (saveDirty && gameMode != 1) {
            saveLoaded = true;
        } else {
            board = new byte[64];
            viewTargetX = -1;
            viewTargetY = 0;
            turnState = 0;
            mapWidth = -1;
            mapHeight = -1;
            fillBoard();
            players[0].resetForBattle();
            if (gameMode != 2) {
                players[1].resetForBattle();
            }
            if (!hintShown && gameMode != 1) {
                fireEvent((byte) 0);
            }
            hintShown = false;
            if (isCheatMode()) {
                for (int i = 0; i < 4; i++) {
                    players[0].addResource(i, 10);
                }
            }
            teamScores[0] = 0;
            teamScores[1] = 0;
            goldGained = 0;
            experienceGained = 0;
            moveFrom = 0;
            resetBonus();
            saveLoaded = false;
        }
        moveValid = false;
        moveActive = false;
        // Cell 28 is row 3, column 4.
        mapSize = 28;
        resetCursorPixel();
        mapWidth = -1;
        entryCount = 0;
        Particle.initPool();
        viewY = 0;
        gameOver = false;
        refreshPlayers(true);
        setFlags((byte) 31);
    }

    private static final void resetCursorPixel() {
        cursorY = mapSize;
        int x = (mapSize & 7) * 17 + 3;
        // The mask keeps a negative y from sign-extending over the x half of the packed value.
        randomSeed = (long) x << 32 | (mapSize >> 3) * 17 + 2 & 0xffffffffL;
    }

    /** 计算法术用不到的法力颜色掩码 */
    private static final byte computeUnusedMana(int index) {
        PlayerState combatant = players[index];
        int needed = 0;
        int count = countBits(combatant.equippedSpells);
        for (int i = 0; i < count; i++) {
            loadCost(findBitIndex(combatant.equippedSpells, i, 45, 45, true));
            for (int color = 0; color < 4; color++) {
                if (bonusValues[color] > 0) {
                    needed |= 1 << color;
                }
            }
        }
        // Bits are set for colors no equipped spell costs, for example a needed mask of 0101 gives
        // 1010. This relies on loadCost filling bonusValues.
        return (byte) (0xf & ~needed);
    }

    private static final boolean isManaUnused(int color) {
        // The color arrives as gem type 1-4 and is made zero-based here. attackMap holds
        // four entries per row.
        color--;
        if (isSuperBonus()) {
            int row = getTileValue(13, players[1].kind, 29);
            if (attackMap[(row << 2) + color] <= 0) {
                return true;
            }
            return false;
        }
        if ((pieceOrder[turnState] & 1 << color) != 0) {
            return true;
        }
        return false;
    }

    /** 生成不含三连的初始棋盘 */
    public static final void fillBoard() {
        cellScores = new int[64];
        cellWeights = new int[64];
        bestCell = 0;
        byte left = 0;
        byte leftOfLeft = 0;
        byte cell = 0;
        for (int row = 0; row <= 7; row++) {
            for (int column = 0; column <= 7; column++) {
                byte gem;
                if (row > 1) {
                    do {
                        // From row 2 onward, the gem avoids a vertical triple with the two cells
                        // above and is rerolled until it also avoids a horizontal triple. Left and
                        // leftOfLeft are not reset per row, so in columns 0 and 1 they still hold
                        // the previous row's last gems.
                        gem = randomGemAvoiding((byte) (board[cell - 8] & 0x1f), (byte) (board[cell - 16] & 0x1f));
                    } while (column > 1 && formsTriple(gem, left, leftOfLeft));
                } else {
                    gem = randomGemAvoiding(left, leftOfLeft);
                }
                setCell((int) cell, gem);
                leftOfLeft = left;
                left = gem;
                // The fall starts eight rows up, and lower rows start sooner: row 7 has a base
                // delay of 200 ms and row 0 has 550 ms, before the column wave and up to 99 ms of
                // jitter.
                startFall(cell, 8, (7 - row) * 50 + 200 - sinScaled(column * 180 >> 3, 200) + randomInt(100));
                cell++;
            }
        }
    }

    public static final boolean formsTriple(byte first, byte second, byte third) {
        if (canMatch(first, second) && canMatch(second, third) && canMatch(first, third)) {
            return true;
        }
        return false;
    }

    public static final byte randomGemAvoiding(byte first, byte second) {
        byte gem;
        while (formsTriple(gem = randomGem(), first, second)) {}
        return gem;
    }

    public static final byte randomGem() {
        int roll = randomInt(100);
        byte gem;
        // In mode 2 the first five rolls all give type 8, so this branch never yields a wildcard
        // there. A 7 becomes 16 only when the roll is also below 10.
        if (gameMode == 2 && roll < 5) {
            gem = 8;
        } else if (roll < 2) {
            gem = randomWildcard();
        } else if ((gem = (byte) (1 + randomInt(7))) == 7 && roll < 10) {
            gem = 16;
        }
        return gem;
    }

    public static final byte randomWildcard() {
        // This yields only 9-12, although canMatch accepts wildcards up to 15.
        return (byte) (9 + randomInt(4));
    }

    // A new gem for a cell that was blasted or cleared: it forms no line of three with the two
    // gems left of it (horizontal) or above it (vertical).
    public static final byte pickCell(int cell, boolean horizontal, boolean vertical) {
        byte gem;
        do {
            gem = randomGem();
        } while (horizontal && (cell & 7) > 1 && formsTriple(gem, (byte) (board[cell - 1] & 31), (byte) (board[cell - 2] & 31))
                || vertical && cell > 15 && formsTriple(gem, (byte) (board[cell - 8] & 31), (byte) (board[cell - 16] & 31)));
        return gem;
    }

    public static final boolean canMatch(int first, int second) {
        if (first == second) {
            return true;
        }
        // Types 1-4 match wildcards 9-15. Types 5, 6 and 8 match only themselves, and 7 and 16
        // match each other.
        switch (first) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (9 <= second && second <= 15) {
                    return true;
                }
                return false;
            case 5:
            case 6:
            case 8:
                return false;
            case 7:
                if (second == 16) {
                    return true;
                }
                return false;
            case 16:
                if (second == 7) {
                    return true;
                }
                return false;
            default:
                if (!(1 <= second && second <= 4)) {
                    if (!(9 <= second && second <= 15)) {
                        return false;
                    }
                }
                return true;
        }
    }

    /** 在[min, max]区间内循环加上偏移 */
    private static final int wrap(int min, int max, int value, int delta) {
        int result;
        if ((result = value + delta) > max) {
            // This wraps only once, so the result stays in range only while the absolute delta is
            // at most max - min + 1. For example, wrap(-17, 136, 130, 20) gives 150 - 154 = -4.
            result -= max - min + 1;
        } else if (result < min) {
            result += max - min + 1;
        }
        return result;
    }

    public static final int currentMoveIndex() {
        if (difficulty <= 0) {
            return -1;
        }
        if (turnState == 0) {
            return 0;
        }
        return hintTimer;
    }

    public static final void updateSparkle() {
        if (currentScreen != 65 && currentScreen != 59) {
            if (childNode.elapsed > animY) {
                int tries = 0;
                int cell = randomInt(64);
                while (tries < 64) {
                    byte gem = (byte) (board[cell] & 0x1f);
                    // This is a linear probe from a randomInt cell that wraps at 64. If no gem of
                    // type 1-4 exists, nothing sparkles, but the next attempt is still scheduled
                    // 400-3399 ms later.
                    if (1 <= gem && gem <= 4) {
                        Particle.drawCursor(cell);
                        break;
                    }
                    tries++;
                    cell++;
                    cell &= 0x3f;
                }
                animY = childNode.elapsed + (400 + randomInt(3000));
                return;
            }
            return;
        }
    }

    /** 光标在200毫秒内从旧格子滑向新格子 */
    public static final void updateCursorPixel() {
        int x = (mapSize & 7) * 17 + 3;
        int y = (mapSize >> 3) * 17 + 2;
        if (cursorY != mapSize) {
            int remaining;
            if ((remaining = 200 - (childNode.elapsed - cursorTargetX)) <= 0) {
                cursorY = mapSize;
            } else {
                int fromX;
                if ((fromX = (cursorY & 7) * 17 + 3) != x) {
                    int dx;
                    int direction;
                    // The offset is negated so the mapSize starts near the old cell and shrinks to
                    // zero as the remaining time runs out. The range -17..136 lets the slide wrap
                    // past the 8 x 17 board edge.
                    x = wrap(-17, 136, x,
                            remaining * min((dx = x - fromX) < 0 ? -dx : dx, 17) / 200
                            * -((((direction = cursorTargetY) & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)));
                }
                int fromY;
                if ((fromY = (cursorY >> 3) * 17 + 2) != y) {
                    int dy;
                    int direction;
                    y = wrap(-17, 136, y,
                            remaining * min((dy = y - fromY) < 0 ? -dy : dy, 17) / 200
                            * -((((direction = cursorTargetY) & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1)));
                }
            }
        }
        // This packs x and y the same way as resetCursorPixel, but one pixel up and to the left.
        randomSeed = (long) (x - 1) << 32 | y - 1 & 0xffffffffL;
    }

    public static final boolean canPlayerMove() {
        if (turnState == 0 && !hasCards() && (currentScreen == 60 || currentScreen == 61 || currentScreen == 63)) {
            return true;
        }
        return false;
    }

    // The tutorial's second battle: the press count of the first starts again.
    public static void resetFlagOne() {
        bonusType = 0;
    }

    public static void advanceTutorial() {
        // This only advances from stage 1 to stage 2, and other stages are left unchanged.
        if (bonusLevel == 1) {
            bonusLevel++;
        }
    }

    public static final int writeProfile(byte[] data, int offset) {
        int pos = writeLong(data, offset, hintEndTime);
        // The slotPositions is 8 bytes of hintEndTime, 10 slot bytes, 3 single bytes, a 4-byte historyOffset and
        // 3 more bytes, 27 in all. readProfile must read the same order.
        for (int i = 0; i < 10; i++) {
            data[pos++] = historyBytes[i];
        }
        data[pos++] = historyCount;
        data[pos++] = (byte) (historyFull ? 1 : 0);
        data[pos++] = historyIndex;
        int next = writeInt(data, pos, historyOffset);
        data[next++] = bonusType;
        data[next++] = bonusLevel;
        data[next++] = bonusCount;
        return next;
    }

    public static final int readProfile(byte[] data, int offset) {
        hintEndTime = readLong(data, offset);
        offset += 8;
        for (int i = 0; i < 10; i++) {
            historyBytes[i] = data[offset++];
        }
        historyCount = data[offset++];
        historyFull = data[offset++] == 1;
        historyIndex = data[offset++];
        // This decodes big-endian and must mirror the byte order of writeInt.
        historyOffset = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        bonusType = data[offset++];
        bonusLevel = data[offset++];
        bonusCount = data[offset++];
        return offset;
    }

    public static final void resetProfile() {
        hintEndTime = 0L;
        historyCount = 0;
        historyFull = true;
        // PlayerState, quest and companion reset to -1, while historyBytes are left as they are.
        historyIndex = -1;
        historyOffset = -1;
        bonusType = 0;
        bonusLevel = 0;
        bonusCount = -1;
    }

	/**
	 * When isInputBlocked() is false and at least 2000 ms remain, only drawStatusBlock() runs. Otherwise
	 * historyIndex picks the branch: 0 is the main menu, 1 the alternate menu, 2 a bare message.
	 */
	public static final void updateState() {
		if (!isInputBlocked()) {
			if (getElapsedTime() >= 2000) {
				drawStatusBlock();
				return;
			}
		}
		if (historyIndex == 0) {
			childNode.start();
			Particle.updateAll(childNode.elapsed);
			if (isSpecialAvailable()) {
				drawHudTop(true);
				// tutorialActive is true only for the getString(51) call and is cleared straight
				// after, so later lookups see it false.
				tutorialActive = true;
				drawMessage(getString(51));
				tutorialActive = false;
			} else {
				drawGameScreen(historyBytes[0] != 19 && historyBytes[0] != 20);
			}
		} else if (historyIndex == 1) {
			if (isStateFourteen()) {
				if (hasCards()) {
					setComboLevel(1);
					drawMainScreen(true, false, false, false);
				} else {
					showLabelPair(null, getString(16), false, true);
				}
			} else {
				String msg = null;
				if (isSpecialAvailable()) {
					tutorialActive = true;
					msg = getString(51);
					tutorialActive = false;
				}
				showPrompt(msg, true);
			}
		} else if (historyIndex == 2) {
			showPrompt(null, false);
		}
		// Outside auto-play every update also dims the screen for the box. The last argument to
		// drawMainScreen is false only on the alternate-menu branch.
		if (!menuChanged) {
			setComboLevel(1);
			drawMainScreen(false, false, false, historyIndex != 1);
		}
		drawStatusBlock();
	}

	// The level-up text shows while no hint waits (as paint's cases 17 and 19 draw it).
	public static final boolean isSpecialAvailable() { return !hasCards() || menuClosing; }

	public final String getOutput() { return buildOutput(); }

	public final String getOutputText() { return buildOutput(); }

	/**
	 * The text id is 157 plus the queued code, e.g. code 44 gives id 201. Only code 44 gets the
	 * trailing number appended.
	 */
	public static String buildOutput() {
		formatIntText(157 + historyBytes[0]);
		if (historyBytes[0] == 44) appendLabelNumber(textBuffer, 0, 10);
		return textBuffer.toString();
	}

	public static void setMenuMain()
	{
		historyIndex        = 0;
		// historyOffset records which screen was showing when this menu was chosen.
		historyOffset = currentScreen;
	}

	public static void setMenuAlt()
	{
		historyIndex        = 1;
		historyOffset = currentScreen;
	}

	public static boolean hasHand() { return hasCards(); }

	public static final boolean isEnabled() { return historyFull; }

	public static final boolean isPlayerActive() {
		return historyFull && !((gameMode == 1)) && bonusLevel <= 2;
	}

	public static final boolean isPhaseTwo() { return bonusLevel == 2; }

	public static final void fireEvent(byte ev) {
		handleEvent(ev, -1, -1);
	}

	/**
	 * Events 1 to 7 are dropped while gameMode is 1 or bonusLevel is past 3. Events 0 and 8 and up
	 * still pass.
	 */
	public static final void handleEvent(byte ev, int arg, int arg2) {
		if (!(isEnabled())) return;
		if (ev < 8 && ev > 0 && ((gameMode == 1) || bonusLevel > 3)) return;
		boolean added = false;
		switch (ev) {
			case 0:
				// Each event 0 moves bonusLevel on by one. Steps 1 to 3 queue codes 0, 14 and 24 in
				// turn, and later steps queue at most one of 36, 41 or 44.
				bonusLevel++;
				if (bonusLevel <= 3) {
					switch (bonusLevel) {
						case 1: addToHand((byte) 0); break;
						case 2:
							resetFlagOne();
							addToHand((byte) 14);
							break;
						default: addToHand((byte) 24); break;
					}
				} else if ((gameMode == 2)) {
					addToHand((byte) 36);
					return;
				} else if (isSuperBonus()) {
					addToHand((byte) 41);
					return;
				} else {
					PlayerState player = players[1];
					boolean hasMatch = false;
					for (int i = 0; i < 4; i++) {
						if (PlayerState.getFlag((short) player.abilityFlags, i) > 0) { hasMatch = true; break; }
					}
					if (hasMatch) {
						addToHand((byte) 44);
						return;
					}
				}
				break;
			case 1:
				if (viewTargetX >= 1) {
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
				if (bonusLevel == 2) { addToHand((byte) 18); return; }
				break;
			case 2:
				if (arg == 4) { addToHand((byte) 10); return; }
				else if (arg == 5) { addToHand((byte) 11); return; }
				break;
			case 3:
				if ((bonusLevel == 2 && viewTargetX > 2 && turnState == 0)) {
					addToHand((byte) 16);
				}
				if (bonusLevel == 1) {
					// bonusType counts presses during step 1. The first press queues code 2, the
					// second code 3, and later presses queue nothing here.
					bonusType++;
					if (bonusType == 1) {
						addToHand((byte) 2);
						return;
					} else if (bonusType == 2) {
						addToHand((byte) 3);
						return;
					}
				}
				break;
			case 4:
				if (hasFlag((byte) 20)) { addToHand((byte) 21); return; }
				break;
			case 5:
				if ((turnState == 0) && bonusLevel == 2) {
					addToHand((byte) 19);
					if (AppTHQpuqu.player.canCast()) {
						addToHand((byte) 20);
						return;
					}
				}
				break;
			case 6:
				bonusCount = -1;
				return;
			case 7:
				if (bonusLevel > 1) return;
				// The queue is emptied before refilling. Codes already marked in hintEndTime are still
				// skipped by addToHand, and code 9 is marked as seen without being queued.
				historyCount = 0;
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
				if (isPlayerActive() && bitCount(ps.visitedLocations) > 1) {
					addToHand((byte) 25);
					return;
				}
				break;
			case 9:
				addToHand((byte) 28);
				return;
			case 10:
				PlayerState ps2 = AppTHQpuqu.player;
				if (bitCount(ps2.visitedLocations) >= 4) { addToHand((byte) 32); return; }
				break;
			case 11:
				if (hasScore(3)) { addToHand((byte) 35); return; }
				break;
			case 12:
				PlayerState ps3 = AppTHQpuqu.player;
				if (countBits(ps3.ownedFlags) > 0) { addToHand((byte) 39); return; }
				break;
			case 13:
				if (checkThirdStage()) { addToHand((byte) 33); return; }
				break;
			case 14:
				if (hasScore(5)) { addToHand((byte) 31); return; }
				break;
			case 15:
				if (isPlayerBit(opponent.kind)) addToHand((byte) 40);
				break;
			case 17:
				addToHand((byte) 12);
				return;
		}
	}

	/**
	 * Appends code to the queue historyBytes, whose length is historyCount. Returns true only when the code
	 * was actually added. It is refused when the game is disabled, when hintEndTime already marks the
	 * code as seen, when 10 codes are already queued, or when the code is already queued. historyBytes must
	 * hold at least 10 entries.
	 */
	public static final boolean addToHand(byte code) {
		if (!(isEnabled())) return false;
		if (hasFlag(code) || historyCount >= 10) return false;
		boolean inHand = false;
		for (int i = 0; i < historyCount; i++) {
			if (historyBytes[i] == code) { inHand = true; break; }
		}
		if (!inHand) {
			historyBytes[historyCount] = code;
			historyCount++;
			storeScroll();
		}
		return !inHand;
	}

	public static final boolean playFirstCard() {
		if (hasCards()) {
			setPendingCommand(79);
			return true;
		}
		return false;
	}

	public static final boolean hasCards() { return historyCount > 0; }

	public static final boolean isFirstCard(byte code) { return hasCards() && historyBytes[0] == code; }

	/**
	 * Marks the head code as seen and records it in bonusCount. Once 45 codes are marked, historyFull
	 * turns false and the queue stops accepting codes. Codes whose bit is set in the isValidFirst
	 * mask stay at the head and step to the next code instead of being removed.
	 */
	public static void playTopCard() {
		if (!hasCards()) return;
		updateStateHash(historyBytes[0]);
		bonusCount = historyBytes[0];
		if (isRoundEnd()) historyFull = false;
		if (isValidFirst()) historyBytes[0]++;
		else removeHandAt(0);
		if (hasCards()) storeScroll();
		refreshScreens();
	}

	public static void clearHand() {
		// Every discarded code is still marked in hintEndTime, so addToHand will not queue it again.
		for (int i = 0; i < historyCount; i++) updateStateHash(historyBytes[i]);
		historyCount = 0;
		refreshScreens();
	}

	private static final void updateStateHash(byte code) {
		hintEndTime = setBit(hintEndTime, code, true);
	}

	private static final void removeHandAt(int idx) {
		if (idx < 0 || historyCount <= 0) return;
		historyCount--;
		// Shifts the later entries down by one so the queue stays contiguous from index 0.
		while (idx < historyCount) { historyBytes[idx] = historyBytes[idx + 1]; idx++; }
	}

	private static final boolean isRoundEnd() { return countBits(hintEndTime) == 45; }

	public static final boolean isLastCommand(byte code) { return bonusCount == code; }

	public static final boolean hasFlag(byte code) { return isBitSet(hintEndTime, code); }

	private static final boolean isValidFirst() { return isBitSet(6812730474497L, historyBytes[0]); }

	public static final boolean isMenuScreen() { int cm = currentScreen; return (cm == 60 || cm == 62 || cm == 70 || cm == 78); }

	public final boolean canAdvance2() { return isMenuMode() && (historyCount > 1 || isFinished()); }

	public static final void resetCells() {
		bonusIndex = 0;
		bonusState  = -1;
		slotSelection  = 0;
		slotMode     = 0;
	}

	/**
	 * Field order here must match loadCells exactly. The record is 2 bytes, then 22 bytes per cell
	 * (10 single bytes plus three ints), then slotSelection and slotMode. For three cells loadCells
	 * consumes 2 + 66 + 5 = 73 bytes. Returns the index just past the record.
	 */
	public static final int saveCells(byte[] d, int i) {
		d[i++] = bonusIndex;
		d[i++] = bonusState;
		for (int cell = 0; cell < 3; cell++) {
			d[i++] = slotTypes[cell];
			d[i++] = slotLevels[cell];
			d[i++] = slotCounts[cell];
			d[i++] = slotIndices[cell];
			d[i++] = slotStates[cell];
			for (int k = 0; k < 4; k++) d[i++] = slotGrid[cell][k];
			d[i++] = slotFlags[cell];
			// The nested calls write slotTimers, then slotPositions[0], then slotPositions[1], which is the
			// order loadCells reads them back.
			i = writeInt(d, writeInt(d, writeInt(d, i, slotTimers[cell]), slotPositions[cell][0]), slotPositions[cell][1]);
		}
		i = writeInt(d, i, slotSelection);
		d[i++] = slotMode;
		return i;
	}

	public static final int loadCells(byte[] d, int i) {
		bonusIndex = d[i++];
		bonusState  = d[i++];
		for (int cell = 0; cell < 3; cell++) {
			slotTypes[cell] = d[i++];
			slotLevels[cell] = d[i++];
			slotCounts[cell] = d[i++];
			slotIndices[cell] = d[i++];
			slotStates[cell] = d[i++];
			for (int k = 0; k < 4; k++) slotGrid[cell][k] = d[i++];
			slotFlags[cell] = d[i++];
			// Each int is read as four big-endian bytes. The top byte is left unmasked so that its
			// sign carries into the result.
			slotTimers[cell] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
			slotPositions[cell][0] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
			slotPositions[cell][1] = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
			i += 4;
		}
		slotSelection = (d[i]<<24)|((d[i+1]&0xFF)<<16)|((d[i+2]&0xFF)<<8)|(d[i+3]&0xFF);
		i += 4;
		slotMode = d[i++];
		return i;
	}

	public static boolean isEmpty() { return bonusIndex <= 0; }

	public static boolean hasNextMove() { return canMoveForward(); }

	public static void redoLastMove() { incrementCurrent(); }

	/**
	 * The value limit is 126 for size-8 cells and 10 for the others. A move forward is allowed
	 * only below limit - 1 and when the next tile value is 0.
	 */
	public static final boolean canMoveForward() {
		return getCurrentValue() < (getCellSize(bonusState) == 8 ? 126 : 10) - 1 &&
			getTileValue(getCellSize(bonusState), getCurrentValue() + 1, 0) == 0;
	}

	public static boolean isCellDone() {
		return getCurrentValue() == -1 || (!(slotStates[bonusState] != 1) && !isCurrentNumber());
	}

	private static final boolean isCurrentNumber() {
		return getTileValue(11, slotTypes[bonusState], 13) == slotFlags[bonusState];
	}

	public static final int getCurrentValue() {
		return bonusState < 0 ? -1 : slotTimers[bonusState];
	}

	/**
	 * A negative slotTypes marks a cell that was not made from a stack source; these return -1. The
	 * column read depends on stage slotStates: 0 reads 1, 1 reads 3, and anything else reads 9. A
	 * result of 125 can also reset bonusLevel to 1.
	 */
	public static final int computeCellValue(byte idx) {
		if (((idx >= 0 && slotTypes[idx] < 0))) return -1;
		int wn = 9;
		switch (slotStates[idx]) {
			case 0: wn = 1; break;
			case 1: wn = 3; break;
		}
		int kind = getTileValue(11, slotTypes[idx], wn);
		if (kind == 125 && getProgress(17L) == 1) bonusLevel = 1;
		return kind;
	}

	public static final boolean isMoveBlocked() {
		if (((bonusState >= 0 && slotTypes[bonusState] < 0))) return true;
		return computeCellValue(bonusState) == getCurrentValue();
	}

	public static final void incrementCurrent() {
		slotTimers[bonusState]++;
		storeScroll();
	}

	public static final void tryReduceState() {
		if (slotStates[bonusState] > 0 &&
			targetOf(bonusState) == locationFor(bonusState, slotStates[bonusState] - 1)) {
			slotStates[bonusState]--;
		}
	}

	/**
	 * slotStates is the cell's stage. At stage 2 or more the cell only ends, and only if it has no
	 * stack source. On a stage change a stack-sourced cell's position is recomputed for the new
	 * stage.
	 */
	private static final void advanceCell(boolean up) {
		if (slotStates[bonusState] >= 2) {
			if (((bonusState >= 0 && slotTypes[bonusState] < 0))) {
				playCard(bonusState);
				removeCard(bonusState);
			}
			return;
		}
		byte oldType = slotStates[bonusState];
		if (slotStates[bonusState] == 1) {
			if (oldType == 1 && up) slotFlags[bonusState]++;
			if (!activeHasWaypoint()) {
				slotStates[bonusState]++;
			} else {
				storeMove(activeSource(), player.level, false);
			}
		} else {
			slotStates[bonusState]++;
			byte src = activeSource();
			if (src != -1) storeMove(src, player.level, false);
		}
		if (oldType != slotStates[bonusState]) {
			if (!((bonusState >= 0 && slotTypes[bonusState] < 0))) {
				slotTimers[bonusState] = computeCellValue(bonusState);
			}
		}
	}

	public static void moveToBestCell() {
		byte best = findCellIndex(player.location);
		if (best != -1) setCurrentIndex(best);
	}

	// The cell's stage: the column 4 + stage of table 11 holds its waypoint (waypointOf).
	public static final int sourceOf(byte idx) { return slotFlags[idx]; }

	public static final int getCellScore(byte idx) {
		if (idx == -1) return -1;
		if (((idx >= 0 && slotTypes[idx] < 0))) return sourceOf(idx);
		if (!hasWaypoint(idx)) return -1;
		return getTileValue(11, slotTypes[idx], 4 + sourceOf(idx));
	}

	/**
	 * Size 9 applies only when the source index is at least 18 and the stage is at least 2. Every
	 * other cell, including bonusState -1, is size 8.
	 */
	public static final int getCellSize(int idx) {
		return (idx >= 0 && slotTypes[idx] >= 18) && slotStates[idx] >= 2 ? 9 : 8;
	}

	public static final String getCellText() {
		int states = getCurrentValue();
		int sz = getCellSize(bonusState);
		// Size-9 texts sit 126 ids after the size-8 ones. For example, value 5 gives id 480 at
		// size 8 and 606 at size 9.
		formatStringText(getString(475 + states + (sz == 9 ? 126 : 0)));
		if (getTileValue(sz, states, 4) != 0) replacePlaceholder(textBuffer, 0, player.name);
		return textBuffer.toString();
	}

	public static final String getStatusText(boolean done) {
		int sz = getCellSize(bonusState);
		switch (getTileValue(12, getTileValue(sz, getCurrentValue(), done ? 1 : 3), 0)) {
			case 0: return player.name;
			case 1: case 2:
				int ds = getTileValue(sz, getCurrentValue(), done ? 1 : 3);
				return getString(241 + ds);
			default: return null;
		}
	}

	// The picture of a step's speaker: the hero's for the player, else the plain one.
	public static final int getIconIndex(int speaker) {
		return getTileValue(12, speaker, 0) == 0 ? 72 + getCursorOffset() : 93;
	}

	public static final void renderPanel(boolean done) {
		drawFrame((byte) 2, getElapsedTime() <= 300, -1);
		int sx = 3, sy = 1;
		pushTranslate(sx, sy, screenWidth - 6, screenHeight - 4, sx, sy);
		int sz = getCellSize(bonusState);
		int sv = getTileValue(12, getTileValue(sz, getCurrentValue(), done ? 1 : 3), 0);
		drawFooterBar(sv != 2, done);
		popTranslate();
		int fi = getIconIndex(getTileValue(sz, getCurrentValue(), done ? 1 : 3));
		drawFrame(graphics, fi, 3, 3);
	}

	/**
	 * At most 3 cells exist. When full, the last cell is removed first and the new one takes its
	 * slot. A negative src builds a random cell, and that cell also sets slotLocked.
	 */
	public static final void addCell(byte src) {
		if (bonusIndex >= 3) removeCard(bonusIndex - 1);
		boolean fromStack = src >= 0;
		// bonusState must point at the new slot before the range lookup below, which reads
		// slotTypes[bonusState].
		setCurrentIndex(bonusIndex);
		slotTypes[bonusIndex] = src;
		slotLevels[bonusIndex] = player.location;
		slotStates[bonusIndex] = 0;
		if (fromStack) {
			slotCounts[bonusIndex]  = (byte) getTileValue(11, src, 2);
			slotIndices[bonusIndex] = (byte) getTileValue(11, src, 8);
			movePlayerAlongPathTo(slotCounts[bonusIndex]);
		} else {
			slotCounts[bonusIndex]  = randomCellType2();
			slotIndices[bonusIndex] = slotCounts[bonusIndex];
			slotLocked = true;
		}
		for (int c = 0; c < 4; c++) {
			if (fromStack) slotGrid[bonusIndex][c] = (byte) getTileValue(11, src, 4 + c);
			else if (c == 0) slotGrid[bonusIndex][c] = randomCellValue();
			else slotGrid[bonusIndex][c] = -1;
		}
		slotFlags[bonusIndex] = 0;
		slotTimers[bonusIndex] = computeCellValue(bonusIndex);
		int lo = 0, hi = 0;
		if (fromStack) {
			lo = getTileValue(11, slotTypes[bonusState], 10);
			hi = getTileValue(11, slotTypes[bonusState], 11);
		} else {
			lo = 20 + randomInt(10 * player.level);
			hi = 20 + randomInt(15 * player.level);
		}
		slotPositions[bonusIndex][0] = lo;
		slotPositions[bonusIndex][1] = hi;
		// These lookups run before bonusIndex grows, so the new cell cannot match itself.
		byte target1 = findCellIndex(slotCounts[bonusIndex]);
		byte target2 = findCellIndex(slotIndices[bonusIndex]);
		bonusIndex++;
		if (fromStack && bonusIndex > 1) {
			if (target1 >= 0) { removeCard(target1); setCurrentIndex(target1); }
			if (target2 >= 0 && target2 != target1) {
				removeCard(target2);
				if (target2 < bonusState) setCurrentIndex(target2);
			}
		}
		fireEvent((byte) 13);
	}

	public static final void setCurrentIndex(byte idx) { bonusState = idx; }

	/**
	 * Retries until r is in player.mask (a check skipped only when cheatsEnabled and popupVisible are
	 * both on) and r is not already used or linked. At least one value must qualify or this loop
	 * never returns.
	 */
	public static final byte randomCellType2() {
		while (true) {
			byte r = (byte) randomInt(13);
			if (!(cheatsEnabled && popupVisible) && !(r >= 0 && isBitSet((long) player.visitedLocations, (long) r))) continue;
			if (containsCell(r) || isLinkedTo(r) || isFreeCardLocation(r)) continue;
			return r;
		}
	}

	public static final byte randomCellValue() {
		int cv;
		while (true) {
			cv = 4 + randomInt(12);
			// Accepted only if bit cv - 4 of player.cellMask is set. For example, cv 7 needs bit
			// 3.
			if (isBitSet((long) player.unlockedMask, (long) (cv - 4))) return (byte) cv;
		}
	}

	public static final byte findCellIndex(byte src) {
		for (byte i = 0; i < bonusIndex; i++) if (targetOf(i) == src) return i;
		return -1;
	}

	public static final boolean hasSelection() { return firstFreeCard() != -1; }

	public static final boolean containsCell(byte src) { return findCellIndex(src) != -1; }

	public static final boolean isAvailable(byte idx) { return isFaceDownAt(false, idx); }

	public static final boolean isForbidden(byte idx) { return isFaceDownAt(true, idx); }

    /**
     * Mode 0 dirties layer 3; any other value dirties layer 4.
     */
    public static final void setState(int n) {
        setFlags((byte) (n == 0 ? 3 : 4));
    }

    /**
     * Safe to call repeatedly: the null check makes later calls no-ops, and the next renderPending
     * or drawLayer rebuilds the caches through loadImages.
     */
    public static final void releaseImages() {
        if (backBuffers != null) {
            int n = 5;
            while (--n >= 0) {
                backBuffers[n] = null;
                backGraphics[n] = null;
            }

            backBuffers = null;
            backGraphics = null;

            System.gc();
        }
    }

    public static final void setFlags(byte b) {
        // 31 marks all five layers dirty at once and also sets bufferReady, which makes drawLayerAt
        // repaint the layer backgrounds.
        if (b == 31) {
            layerMask = 31;
            bufferReady = true;
            return;
        }

        // Any other value passes the same isBitSet(31, ...) test that drawLayer applies to a layer
        // index before its dirty bit is set.
        if (isBitSet(31, b)) {
            layerMask = (byte) setBit(layerMask, b, true);
        }
    }

    public static final void renderPending() {
        if (backBuffers == null) {
            loadImages();
        }

        int n = 5;

        while (--n >= 0) {
            if (!isBitSet(3, n)) {
                drawLayer(n);
            }
        }
        
        // bufferReady lasts for one pass only: the layers redrawn in this pass get their background
        // fill, and later redraws skip it.
        bufferReady = false;
    }

    public static final void drawLayer(int n) {
        if (backBuffers == null) {
            loadImages();
        }

        bufferDirty = true;

        if (isBitSet(31, n)) {
            // startPositions[n] packs the layer position as x in the high 32 bits and y in the low 32
            // bits; for example (87L << 32) | 14 gives x 87, y 14. endPositions packs width and
            // height the same way.
            long pos = startPositions[n];

            long key  = pos;
            long size = pos;

            int x =  (int) (key >> 32);
            int y = (int) (size);

            // redraw a dirty layer into its cached image before blitting it
            if (isBitSet(layerMask, n)) {
                drawLayerAt(n, x, y);
                // The dirty bit is cleared only after the redraw, so the cached image is reused
                // until setFlags marks the layer again.
                layerMask = (byte) AppTHQpuqu.setBit(layerMask, n, false);
            }

            if (n == 2) {
                int yy = 0;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the image's top-left
                // corner.
                graphics.drawImage(backBuffers[n], x, y + yy, 20);
            }
            else {
                graphics.drawImage(backBuffers[n], x, y, 20);
            }
        }

        bufferDirty = false;
    }

    /**
     * Draws layer n into its cached image by swapping the shared graphics field for
     * backGraphics[n] and translating by -x, -y, so the draw routines below can keep using
     * screen coordinates. The previous context sits in the single bufferGraphics field, so this
     * must not be nested. The translate back has to come before graphics is restored, or the
     * cached context keeps the offset.
     */
    public static final void drawLayerAt(int n, int x, int y) {
        bufferGraphics = graphics;

        graphics = backGraphics[n];

        graphics.translate(-x, -y);

        switch (n) {
            case 0:
                drawMenuHeader(false);
                break;
            case 1:
                drawMenuHeader(true);
                break;
            case 2:
                if (bufferReady) {
                    drawCorners();
                }
                
                drawSpellGrid(false, true);
                break;
            case 3:
                if (bufferReady) {
                    long result = endPositions[3];
                    int width  = (int) (result >> 32);
                    int height = (int) (result);

                    // The fill starts one pixel outside the layer and is 25 wider and 5 taller
                    // than the stored size, so it covers the layer's whole edge.
                    fillRectColored(graphics, -1, -1, width + 25, height + 5, 1578791);
                }
                
                showStatusPage();
                break;

            case 4:
                if (bufferReady) {
                    long result = endPositions[4];
                    int width  = (int) (result >> 32);
                    int height = (int) (result);

                    fillRectColored(graphics, 87, -1, width + 25, height + 5, 1578791);
                }

                drawDefaultPage();
                break;
        }

        graphics.translate(x, y);

        graphics = bufferGraphics;
    }

    public static final void drawMeter(Particle p) {
        pushRect(5629748651229320L, 0, 0);

        // For example, dx = 2 gives 7. The sine boost is made positive so the frame index only
        // moves down from there.
        int scale = (p.dx - 1 << 2) + 3;

        int theta = ((p.packedState >>> 16) * 180 / p.getLifetime());
        int boost = sinScaled(theta, 3);
        if (boost < 0) {
            boost = -boost;
        }

        drawFrameAt(graphics, 57, p.x, p.y, scale - boost);
        popTranslate();
    }

    public static final void drawDiamond(Graphics g, int cx, int cy, int a) {
        a >>= 1;
        // 180 / 256 is about 0.70. For a = 10, the half-size is 5 and sin is 3: a 6 by 10 centre
        // bar with two 2-pixel side bars gives an octagon. Sizes of 3 or less draw a plain square,
        // and 0 or 1 draws nothing.
        int sin = a * 180 >> 8;
        if (a > 1) {
            fillRect(g, cx - sin, cy - a, sin << 1, a << 1);
            fillRect(g, cx - a,  cy - sin, a - sin, sin << 1);
            fillRect(g, cx + sin, cy - sin, a - sin, sin << 1);
        }
        else {
            fillRect(g, cx - a, cy - a, a << 1, a << 1);
        }
    }

    public static final void drawSparks(Particle p) {
        int t = p.getProgress();

        int dx = p.dx;
        int dy = p.duration;
        int sp = p.speed;
        int extra = p.extra;

        // Reseeding from the particle keeps its random sequence the same every frame, so the
        // sparks do not flicker.
        Particle.frameCounter = p.x + (extra << 1);

        for (int i = 0; i < sp; i++) {
            // n ranges from 4096 to 8065, a speed factor of 1.0 to about 1.97 in 12-bit fixed
            // point.
            int n = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
            int radius = (int) (((long) n * t) >> 12);
            
            int x = -((p.x - dx) * radius) >> 10;
            int y = -((p.y - dy) * radius) >> 10;

            if (radius <= 1024) {
                x += sinScaled((radius >> 1) % 360, 20480);
                y += sinScaled((radius >> 1) % 360 + 90, 20480);
                int jx = Particle.mix(++Particle.frameCounter) % 34;
                int jy = Particle.mix(++Particle.frameCounter) % 34;

                drawFrameAt(graphics, 57, ((p.x + x) >> 12) + jx, ((p.y + y) >> 12) + jy, (extra - 1 << 2) + (((1024 - radius) * 12 >> 10) & 3));
            }
        }
    }

    public static final void drawRain(Particle p) {
        int sp = p.dx;

        Particle.frameCounter = p.speed;

        int t = p.getProgress();
        // The thickness shrinks from 9 at t 0 down to 1 at t 1024.
        int r = ((8 * (1024 - t)) >> 10) + 1;

        graphics.setColor(mixColors(p.duration, 0xffffff, t >> 2));

        for (int i = 0; i < sp; i++) {
            int theta = -90 - (Particle.mix(++Particle.frameCounter) % 180);
            int x = (int) (((long) sinScaled(theta, 65536 * 4) * (Particle.mix(++Particle.frameCounter) % 4096)) >> 12);
            int y = (int) (((long) sinScaled(theta + 90, 65536 * 8) * (Particle.mix(++Particle.frameCounter) % 4096)) >> 12);

            y += t << 17 >> 10;

            x = (x * t) >> 10;
            y = (y * t) >> 10;

            drawDiamond(graphics, p.x + (x >> 12) + (Particle.mix(++Particle.frameCounter) % 17), p.y + (y >> 12) + (Particle.mix(++Particle.frameCounter) % 17), r);
        }

        int w = 56 * t >> 10;

        // w rises to 28 at half progress, then falls back to 0; t = 768 gives 42, mirrored to 14.
        if (w > 28) {
            w = 56 - w;
        }

        drawCircle(graphics, p.x - (w >> 1) + 8,  p.y - (w >> 1) + 8, w);
    }

    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int a) {
        int dx = x2 - x1;
        dx = (dx < 0) ? -dx : dx;
        int dy = y2 - y1;
        dy = (dy < 0) ? -dy : dy;
        int sx = 0, sy = 0;
        
        if(dx > dy) {
            sx = 0;
            sy = 1;
            y1 -= (a >> 1);
            y2 -= (a >> 1);
        }
        else {
            sx = 1;
            sy = 0;
            x1 -= (a >> 1);
            x2 -= (a >> 1);
        }
    
        // Draws a parallel one-pixel lines, offset across the main axis. For a = 3 the offsets are
        // 0, 1 and 2 from the original line. Zero or a negative a draws nothing.
        for (int i = 1; i < a + 1; i++) {
            int x3 = x1 + (sx * i);
            int y3 = y1 + (sy * i);
            int x4 = x2 + (sx * i);
            int y4 = y2 + (sy * i);

            drawLine(g, x3, y3, x4, y4);
        }
    }

    public static final void drawBurst(Particle p) {
        int unit = AppTHQpuqu.scaleFactor;

        Graphics g = graphics;

        // All bursts drawn with the same childNode seed share one random sequence.
        Particle.frameCounter = childNode.elapsed;

        int txp = p.x;
        int typ = p.y;
        int twx = p.dx;
        int twy = p.duration;

        int dx = txp - twx;
        int dy = typ - twy;

        int rx  = 0;
        int ry  = 0;

        int ox = txp;
        int oy = typ;

        int o = 100000;

        int V = (int) (((long) o * unit) >> 12);

        int l = 5;

        // The names are swapped: yRef is the x step and xRef the y step, each a fifth of the way
        // from the start to (dx, duration).
        int yRef = -dx / 5;
        int xRef = -dy / 5;

        for (int i = 0; i < l; i++) {
            int c = mixColors(16777215, 7829503, 51 * i);
            g.setColor(c);

            int tx = ox;
            int ty = oy;

            int j = -V + (Particle.mix(++Particle.frameCounter) % (V << 1));

            // (rx, ry) runs perpendicular to the step, so j bends each joint sideways by a random
            // amount within about ±V.
            rx = -(int) (((long) (xRef >> 6) * j) >> 12);
            ry = (int) (((long) (yRef >> 6) * j) >> 12);

            txp += yRef;
            typ += xRef;

            ox = txp + rx;
            oy = typ + ry;

            // The last joint snaps exactly to the target so that the /5 rounding and the jitter
            // never leave a gap at the end.
            if (i == l - 1) {
                ox = twx;
                oy = twy;
            }

            int m = i + 2;
            if (m > 4) {
                m = 4;
            }

            m <<= 12;
            m = (int) (((long) m * unit) >> 12);

            drawThickLine(g, tx >> 12, ty >> 12, ox >> 12, oy >> 12, m >> 12);
        }

        // drawCounter reads this to choose between the left (x 6) and right (x 93) box.
        Particle.pendingLayer = p.extra;
    }

    public static final void drawCounter() {
        if ((tickCount & 1) == 0) {
            graphics.setColor(0xffffff);

            int xx = 6;

            if (Particle.pendingLayer == 0) {
                xx += 87;
            }

            fillRect(graphics, xx, 14, 31, 36);
        }
    }

    public static final void drawStars(Particle p) {
        Graphics g = graphics;

        int n = p.dx;
        int ang = p.extra;

        Particle.frameCounter = p.duration;

        int t0 = p.getProgress();

        int x = p.x;
        int y = p.y;

        int dx = sinScaled(ang, 1500);
        int dy = sinScaled(ang + 90, 1500);

        for (int i = 0; i < n; i++) {
            int r = (int) ((((long) (((Particle.mix(++Particle.frameCounter) % 45000) + 15000 ) * 5) * scaleFactor)) >> 12);
            int L = 512 + Particle.mix(++Particle.frameCounter) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -400 + Particle.mix(++Particle.frameCounter) % 800;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            // Parabolic drop: at t0 = 1024, h = -15000 * 15 = -225000, about 54 pixels after >>
            // 12, so sy moves down by that much.
            int ten = -15000;
            int h = (ten * t0) >> 10;
            h = ((h * t0) >> 10) * 15;

            sy -= h;

            g.setColor(0xffffff);

            // Each streak has its own lifetime L in 512..1023 of the 1024 progress range; its tail
            // shrinks to nothing as t0 nears L.
            if (t0 < L) {
                int t = (t0 << 10) / L;

                if (t < 1024) {
                    t = 1024 - t;
                    int tx = sx + (((ex + px) / 5 * t >> 10) << 1);
                    int ty = sy + (((ey + py - h) / 5 * t >> 10) << 1);

                    drawLine(g,  sx >> 12, sy >> 12, tx >> 12, ty >> 12);
                }
            }
        }

        n <<= 1;

        for (int i = 0; i < n; i++) {
            int r = (int) ((((long) (Particle.mix(++Particle.frameCounter) % 35000) << 3) * scaleFactor) >> 12);
            int L = 512 + Particle.mix(++Particle.frameCounter) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -256 + Particle.mix(++Particle.frameCounter) % 512;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            g.setColor(0xffffff);

            if (t0 < L) {
                int t = (t0 << 10) / L;

                if (t < 1024) {
                    // size runs 0..15 over the lifetime and is mirrored above 7, so diamonds grow
                    // to 7 and shrink back.
                    int size = t << 4 >> 10;

                    if (size > 7) {
                        size = 15 - size;
                    }

                    int colorIndex = 15;
                    int blendIndex = 6 * t >> 10;
                    int frame = 0;
                    int color = getTileValue(colorIndex, blendIndex, frame);

                    g.setColor(color);
                    drawDiamond(g,  sx >> 12, sy >> 12, size);
                }
            }
        }
    }

    public static final void drawRing(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int n = p.dx;
        int frame = p.duration;

        int a = (t << 1) % 360;
        // n must be non-zero. The spacing of 720 / n spreads the points over two full turns.
        int unit = 2000 / n;

        for (int r = 0; r < n; r++) {
            // In the last quarter of the progress the rotation freezes at 96 degrees and the
            // points scatter with random velocities that grow with t - 768.
            if (t > 768) {
                a = 96;
            }

            int theta = r * (720 / n);

            int radius = (int) ((((long) (t << 8) * (unit * ((r + 1) << 1))) >> 12));

            radius = (int) ((((long) radius * scaleFactor)) >> 12);

            int x = p.x + sinScaled(a + theta, radius);
            int y = p.y + sinScaled(a + theta + 90, radius);

            if (t > 768) {
                int T = (t - 768);
                T <<= 2;

                int vx = ((-150000 + (Particle.mix(++Particle.frameCounter) % 300000)) * T) >> 10;
                int vy = ((-150000 + (Particle.mix(++Particle.frameCounter) % 300000)) * T) >> 10;

                vx = (int) ((((long) vx * scaleFactor)) >> 12);
                vy = (int) ((((long) vy * scaleFactor)) >> 12);

                x += vx;
                y += vy;
            }

            // k runs 0..7 for t below 1024 and is mirrored above 3, so the frame goes 3, 2, 1, 0
            // and back.
            int k = t << 3;
            k >>= 10;

            if (k > 3) {
                k = 7 - k;
            }

            int rand = 3 - k;

            drawFrameAt(graphics, 57, x >> 12, y >> 12, (frame << 2) + rand);
        }
    }

    public static final void drawPulse(Particle p) {
        // A fixed seed gives the same pattern on every call; only the progress moves it.
        Particle.frameCounter = 8999;

        int t = p.getProgress();
        int n = p.dx;

        int defaultX = 6;
        int defaultY = 14;

        int x = defaultX << 12;
        int y = defaultY << 12;

        // The base points 6,14 and 93,14 match the 31 by 36 boxes in drawCounter.
        boolean c = (turnState == 0);
        if (!c) {
            x += 87 << 12;
            y += 0 << 12;
        }

        for (int i = 0; i < n; i++) {
            int r = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
            int pt = (int) ((long) r * t >> 12);

            int px = x;
            int py = y;

            px += Particle.mix(++Particle.frameCounter) % (31 << 12);
            py += ((r = Particle.mix(++Particle.frameCounter) % 36 + 4) << 12) * pt >> 10;

            // pt stretches the progress by 1.0 to about 1.97, so each particle finishes at a
            // different time and is skipped once pt reaches 1024.
            if (pt < 1024) {
                pt <<= 3;
                pt >>= 10;

                if (pt > 3) {
                    pt = 7 - pt;
                }

                int frame = 3 - pt;
                drawFrameAt(graphics, 57, px >> 12, py >> 12, frame);
            }
        }
    }

    public static final void drawGlow(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int r = 4096 + 81 * (Particle.mix(++Particle.frameCounter) % 50);
        int tr = (int) ((long) r * t >> 12);

        int color = mixColors(267386880, 0xffffff, tr >> 2);

        graphics.setColor(color);

        int thickness = ((8 * (1024 - tr)) >> 10) + 1;

        int dx = p.dx - p.speed;
        int dy = p.duration - p.extra;

        int ox = p.dx - ((dx * tr) >> 10);
        int oy = p.duration - ((dy * tr) >> 10);

        // Once tr reaches 1024 the trail has fully shrunk and nothing is drawn.
        if (tr < 1024) {
            drawThickLine(graphics, p.x, p.y, ox, oy, thickness);
        }
    }

    public static final void drawTarget(Particle p) {
        int t = p.getProgress();

        int sx =  -(p.x - p.dx);
        int sy = -(p.y - p.duration);

        // The 34-unit delay keeps the target at its start briefly. It then reaches only (1024 -
        // 34) / 1024 of the way at full progress.
        t -= 34;
        if (t < 0) {
            t = 0;
        }

        int px = (sx * t) >> 10;
        int py = (sy * t) >> 10;

        px += p.x;
        py += p.y;

        graphics.setColor(0xff, 0x64, 0x20);
        fillCircle(graphics, px, py, 12);
        graphics.setColor(0xff, 0xdc, 0x20);
        fillCircle(graphics, px, py, 8);
    }

    public static final void drawSpokes(Particle p) {
        Particle.frameCounter = p.x;

        int t = p.getProgress();
        int n = p.dx;

        // n must be non-zero. If it does not divide 360, the integer spacing leaves a wider gap
        // after the last spoke.
        int units = 360 / n;

        // 655360 is 160 pixels in 12-bit fixed point, the spoke length at full progress.
        int r = 655360 * t >> 10;

        for (int i = 0; i < n; i++) {
            int x = sinScaled(i * units, r);
            int y = sinScaled(i * units + 90, r);

            int j = 0;

            if (t > 512) {
                j = ((t - 512) << 1) << 2 >> 10;
            }

            drawFrameAt(graphics, 57, p.x + (x >> 12), p.y + (y >> 12), 12 + j);
        }
    }

    public static final void drawShadow(Particle p) {
        if ((getActiveMask() & 8) != 0 && !opponentActive && isStateSixteen()) {
            Graphics g = graphics;

            Particle.frameCounter = p.x;

            int lifetime = getClockTime();
            int tx = -(scoreValue >> 12);
            int ty = -(displayedScore >> 12);

            int px = p.x + tx;
            int py = p.y - ty;

            for (int i = 0; i < 2; i++) {
                drawFrameAt(g, 97, px - 1 + (randomInt(17) >> 3), py - 1 + (randomInt(17) >> 3), randomInt(4));
            }

            for (int i = 0; i < 10; i++) {
                int n = p.dx;
                // n must be non-zero. step wraps every n, giving each puff a random rise rate tied
                // to the frame time.
                int step = (((Particle.mix(++Particle.frameCounter) % 150) + 20) * lifetime / 150 / 50) % n;
                int y = (step << 10) / n;

                int o = (-22 + Particle.mix(++Particle.frameCounter) % 44) * y;

                o >>= 1;
                o >>= 10;

                int r = (10 * y) >> 10;

                if (r > 4) {
                    r = 4;
                }

                drawFrameAt(g, 96, px + o, py + 7 - step, r);
            }
        }
    }

    public static final void fillPattern(int n, int ang, int y) {
        Graphics g = graphics;

        int x = 0;

        int xx = x;
        int yy = y;

        int dx = getFrameWidth(n);
        int dy = getFrameHeight(n);

        // This ends only if getFrameWidth and getFrameHeight are positive. Every row restarts at x
        // 0 and the last row may run past the screen edge.
        while (true) {
            drawFrameAt(g, n, xx, yy, ang);

            xx += dx;

            if (xx >= screenWidth) {
                xx = x;

                yy += dy;

                if (yy >= screenHeight) {
                    break;
                }
            }
        }
    }

    public static final void drawGradient(int a, int b, int y, int w) {
        Graphics g = graphics;

        // w + 1 bands, each 2 pixels tall, with weights going from all a to all b. Bands overlap
        // when w is small; for example w = 3 puts them at y, y, y + 1 and y + 2.
        for (int i = 0; i <= w; i++) {
            int ratio = w - i;
            int color = blendColor(a, ratio, b, i);

            fillRectColored(g, 0, y + (w * i) / (w + 1), screenWidth, 2, color);
        }

        fillRectColored(g, 0, 0, screenWidth, y, a);
        fillRectColored(g, 0, y + w, screenWidth, screenHeight - (y + w), b);
    }

    public static final void applyEffect(int type, long titleLabel, Layer layer) {
        pushRect(titleLabel, 0, 0);

        int n = -1;

        // Only the single-bit types 1, 2, 4 and 8 pick a frame; any other type draws just the
        // packed rectangle.
        switch (type) {
            case 1:
                n = 0;
                break;
            case 2:
                n = 3;
                break;
            case 4:
                n = 2;
                break;
            case 8:
                n = 1;
                break;
        }

        if (n >= 0) {
            drawFrameAt(graphics, 32, 0, 0, n);
        }

        popTranslate();
    }

    public static final void drawBox(int x, int y, int w, int h, int color, int accent, byte tickCount) {
        Graphics g = graphics;

        fillRectColored(g, x, y, w, h, color);

        g.setColor(accent);

        // bit 1: top, 2: bottom, 4: left, 8: right edge
        if ((tickCount & 1) != 0) {
            drawHorizontalLine(g, x, y, x + w);
        }

        if ((tickCount & 2) != 0) {
            drawHorizontalLine(g, x, y + h - 1, x + w);
        }

        if ((tickCount & 4) != 0) {
            drawVerticalLine(g, x, y, y + h);
        }

        if ((tickCount & 8) != 0) {
            drawVerticalLine(g,  x + w - 1, y, y + h);
        }
    }

    public static final void drawFrame(int x, int y, int w, int h, byte color) {
        Graphics g = graphics;

        int c0  = 0;
        int c1  = 0;

        switch (color) {
            case 0:
                c0 = 0xb4e704;
                c1 = 0x3f6a00;
                break;

            case 1: //yellow
                c0 = 0xffcc00;
                c1 = 0xee2200;
                break;

            case 2:
                c0 = 0x99aaaa;
                c1 = 0x445555;
                break;

            case 3: {
                c0 = 0xb4e704;
                c1 = 0x3f6a00;
            }
            break;

        }

        g.setColor(c0);

        drawRect(g, x + 1, y + 1, w - 3, h - 4);
        drawRect(g, x + 2, y + 2, w - 5, h - 4);

        g.setColor(c1);

        // The edges leave 2 pixels free at each end, and the single pixels fill the corners to
        // round them. Any other color value leaves both colors 0.
        fillRect(g, x, y + 2, 1, h - 4);
        fillRect(g, x + w - 1, y + 2, 1, h - 4);
        fillRect(g, x + 2, y, w - 4, 1);
        fillRect(g, x + 2, y + h - 1, w - 4, 1);
        fillRect(g, x + 1, y + 1, 1, 1);
        fillRect(g, x + w - 2, y + 1, 1, 1);
        fillRect(g, x + 1, y + h - 2, 1, 1);
        fillRect(g, x + w - 2, y + h - 2, 1, 1);
        fillRect(g, x + 3, y + 3, 1, 1);
        fillRect(g, x + 3, y + h - 4, 1, 1);
        fillRect(g, x + w - 4, y + 3, 1, 1);
        fillRect(g, x + w - 4, y + h - 4, 1, 1);
    }

    // Draws the bevelled window frame in one of three colour styles; a fill colour of -1 uses the style's default.
    public static final void drawFrame(byte style, boolean filled, int fillColor) {
        int fillDefault, shadow, face, border, corner;
        switch (style) {
        case 0:
            fillDefault = 2037528;
            shadow = 2234151;
            face = 15416123;
            border = 11278617;
            corner = 16740978;
            break;
        case 1:
            fillDefault = 2037528;
            shadow = 2234151;
            face = 15585420;
            border = 9993028;
            corner = 16640183;
            break;
        case 2:
            fillDefault = 1578791;
            shadow = 2234151;
            face = 10137006;
            border = fillDefault;
            corner = 16777215;
            break;
        default:
            return;
        }
        Graphics graphics = AppTHQpuqu.graphics;
        // Corners 12 (bits 4 and 8) trim only the bottom side edges of the shadow. The face at 105
        // uses 15, which trims all four.
        drawRoundedBox(shadow, 0, 2, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight - 2, (byte)12, false);
        // Draws in the shadow colour, since drawRoundedBox left it set; moving this line would
        // change its colour.
        drawHorizontalLine(graphics, 1, AppTHQpuqu.screenHeight - 2, AppTHQpuqu.screenWidth - 2);
        drawRoundedBox(face, 1, 0, AppTHQpuqu.screenWidth - 2, AppTHQpuqu.screenHeight - 1, (byte)15, false);
        drawRectColored(graphics, 2, 1, AppTHQpuqu.screenWidth - 5, AppTHQpuqu.screenHeight - 4, border);
        if (filled)
            fillRectColored(graphics, 3, 2, AppTHQpuqu.screenWidth - 6, AppTHQpuqu.screenHeight - 5, fillColor != -1 ? fillColor : fillDefault);
        // The corner pixels are drawn last so they overwrite the face and border at the top
        // corners.
        fillRectColored(graphics, 1, 1, 1, 1, corner);
        fillRectColored(graphics, 2, 0, 1, 1, corner);
        fillRectColored(graphics, AppTHQpuqu.screenWidth - 3, 0, 1, 1, corner);
        fillRectColored(graphics, AppTHQpuqu.screenWidth - 2, 1, 1, 1, corner);
    }

    // Corner bits 1, 2, 4 and 8 shorten the side edges at the top-left, top-right, bottom-left and bottom-right.
    public static final void drawRoundedBox(int color, int x, int y, int width, int height, byte corners, boolean fill) {
        AppTHQpuqu.graphics.setColor(color);
        if (fill) {
            // Fill covers only columns x+1 to x+width-2. The side columns come from the vertical
            // lines below, which are skipped when height is 2 or less.
            fillRect(AppTHQpuqu.graphics, x + 1, y, width - 2, height);
        } else if (width > 2) {
            drawHorizontalLine(AppTHQpuqu.graphics, x + 1, y, x + width - 2);
            drawHorizontalLine(AppTHQpuqu.graphics, x + 1, y + height - 1, x + width - 2);
        }
        if (height > 2) {
            // Each set corner bit moves that end of the side line in by 1 px. For y 0, height 10
            // and corners 0x5, the left edge runs from 1 to 8.
            drawVerticalLine(AppTHQpuqu.graphics, x, y + ((corners & 0x1) != 0 ? 1 : 0), y + height - ((corners & 0x4) != 0 ? 1 : 0) - 1);
            drawVerticalLine(AppTHQpuqu.graphics, x + width - 1, y + ((corners & 0x2) != 0 ? 1 : 0), y + height - ((corners & 0x8) != 0 ? 1 : 0) - 1);
        }
    }

    /**
     * Same result as drawRoundedBox over the whole screen with all four corner bits set.
     */
    public static final void drawScreenBox(int color, boolean fill) {
        AppTHQpuqu.graphics.setColor(color);
        if (fill) {
            fillRect(AppTHQpuqu.graphics, 1, 0, AppTHQpuqu.screenWidth - 2, AppTHQpuqu.screenHeight);
        } else if (AppTHQpuqu.screenWidth > 2) {
            drawHorizontalLine(AppTHQpuqu.graphics, 1, 0, AppTHQpuqu.screenWidth - 2);
            drawHorizontalLine(AppTHQpuqu.graphics, 1, AppTHQpuqu.screenHeight - 1, AppTHQpuqu.screenWidth - 2);
        }
        if (AppTHQpuqu.screenHeight > 2) {
            drawVerticalLine(AppTHQpuqu.graphics, 0, 1, AppTHQpuqu.screenHeight - 2);
            drawVerticalLine(AppTHQpuqu.graphics, AppTHQpuqu.screenWidth - 1, 1, AppTHQpuqu.screenHeight - 2);
        }
    }

    public static final void drawHLineColored(Graphics graphics, int x1, int y, int x2, int color) {
        graphics.setColor(color);
        drawHorizontalLine(graphics, x1, y, x2);
    }

    public static final void drawVLineColored(Graphics graphics, int x, int y1, int y2, int color) {
        graphics.setColor(color);
        drawVerticalLine(graphics, x, y1, y2);
    }

    public static final void drawRectColored(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, width, height);
    }

    public static final void fillRectColored(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        fillRect(graphics, x, y, width, height);
    }

    public static final void drawCircle(Graphics graphics, int x, int y, int diameter) {
        graphics.drawArc(x, y, diameter, diameter, 0, 360);
    }

    public static final void fillCircle(Graphics graphics, int centerX, int centerY, int diameter) {
        // Takes the centre, unlike drawCircle, which takes the top-left corner. An odd diameter
        // rounds toward the top-left: diameter 5 at centre 10 starts at 8.
        graphics.fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
    }

    public static final boolean checkReady() {
        return isReady();
    }

    public static final void rebuildTextPanel() {
        // Text of the previous panel is carried over into the new one. When there was none, the
        // new panel keeps whatever initLayer gives it.
        String text = null;
        if (session != null) {
            text = Layer.currentText();
        }
        session = createFlaggedLayer();
        initLayer(session, 1, textPanelRegion(), 10, 8, 11);
        if (text != null) {
            session.setText(text);
        }
        if (findLayer() != null) {
            renderLayer();
        }
    }

    public static final void syncScroll() {
        if (opponentY != Layer.scrollOffset) {
            opponentY = Layer.scrollOffset;
        }
    }

    public static final void storeScroll() {
        opponentY = Layer.scrollOffset;
    }

    public static final String screenTitle() {
        int titleIndex;
        // Bits 16 to 23 of the table value select the title. Zero falls back to the current
        // state's label. Value 3 gives text 127.
        if ((titleIndex = getTileValue(0, currentScreen, 2) >> 16 & 0xFF) == 0) {
            return instance.getScreenText();
        }
        return getString(124 + titleIndex);
    }

    public static String optionLabel(int index) {
        // On screen 49, indexes above 0 skip three texts: index 1 reads text 213 instead of 210.
        if (currentScreen == 49 && index > 0) {
            index += 3;
        }
        return getString(209 + index);
    }

    public static String toggleLabel(int state) {
        return getString((state == 0) ? 62 : 63);
    }

    public static String modeLabel(int index) {
        return getString(223 + index);
    }

    public static String tierLabel(int tier) {
        // The order is reversed: tier 0 reads 218, tier 1 reads 217, and any other tier reads 216.
        return getString((tier == 0) ? 218 : (
                (tier == 1) ? 217 : 216));
    }

    public static String versionText() {
        String appProperty;
        // getAppProperty returns null when the descriptor lacks the attribute, so a fixed text is
        // shown instead.
        if ((appProperty = instance.getAppProperty("MIDlet-Version")) == null) {
            appProperty = "Not available";
        }
        formatIntText(149);
        replacePlaceholder(textBuffer, 0, appProperty);
        replacePlaceholder(textBuffer, 1, getString(1));
        return textBuffer.toString();
    }

    public static String levelName() {
        return getString(125 + menuCount);
    }

    public static String headerText() {
        return getString(132);
    }

    public static String detailText() {
        return describeActive();
    }

    public final String levelNameText() {
        return levelName();
    }

    public static String levelDescription() {
        // Level 0 reads text 125. Higher levels skip three texts, so menuCount 1 reads 129 where
        // levelName reads 126.
        int textIndex = (menuCount > 0) ? (menuCount + 3) : menuCount;
        return getString(125 + textIndex);
    }

    public final String statsText() {
        int primary = goldGained;
        int secondary = experienceGained;
        // The beaten enemy's experience and gold count only after a win (isPlayerTurn, as handleInput
        // gives them) and only when gameMode is not 2. A bonus of 20 at 50 percent adds 20 + 10 = 30.
        // The percentage part truncates toward zero.
        if (((gameMode == 2) ? 1 : 0) == 0 && isPlayerTurn()) {
            primary += opponent.experience + opponent.experience * PlayerState.bonusPercent(player.stats[6]) / 100;
            secondary += opponent.gold + opponent.gold * PlayerState.bonusPercent(player.stats[5]) / 100;
        }
        String primaryText = intToBuffer(primary).toString();
        String secondaryText = intToBuffer(secondary).toString();
        formatIntText(150);
        replacePlaceholder(textBuffer, 0, primaryText);
        replacePlaceholder(textBuffer, 1, secondaryText);
        // A negative hintCell leaves out the two '|' characters and the hintCell label entirely.
        if (hintCell >= 0) {
            textBuffer.append('|').append('|');
            stringToBuffer(getString(152));
            replacePlaceholder(lineBuffer, 0, getString(362 + hintCell));
            textBuffer.append(lineBuffer.toString());
        }
        return textBuffer.toString();
    }

    public static String captionText() {
        return getString(154);
    }

    public static String footerText() {
        return getString(155);
    }

    public static String infoText() {
        return describeActive();
    }

    public static final void appendItemInfo(byte item) {
        stringToBuffer(getString(474));
        replacePlaceholder(lineBuffer, 0, getString(422 + targetOf(item)));
        replacePlaceholder(lineBuffer, 1, getString(219 + getCellScore(item)));
        replacePlaceholder(lineBuffer, 2, itemValueText(item, true));
        replacePlaceholder(lineBuffer, 3, itemValueText(item, false));
        textBuffer.append(lineBuffer.toString());
    }

    // A quest's two rewards (rewardOf), as text: textBuffer holds the quest's text meanwhile.
    public static String itemValueText(byte item, boolean first) {
        return Integer.toString(rewardOf(item, first));
    }

    public static String menuTitle() {
        return getString(142);
    }

    public static String noteText() {
        return describeActive();
    }

    public static String summaryText() {
        formatIntText(143);
        replacePlaceholder(textBuffer, 0, getStatusText(true));
        replacePlaceholder(textBuffer, 1, getStatusText(false));
        return textBuffer.toString();
    }

    public static String extraText() {
        return describeActive();
    }

    public final String getUnlockedItemsText() {
        return unlockedItemsText();
    }

    public static String unlockedItemsText() {
        stringToBuffer((String)null);
        int first = 1;
        for (int item = 0; item < 45; item++) {
            // frameBytes holds two bytes per item, kind then menuCount, so the 45 items read 90 bytes.
            // An item is listed when its kind matches the player's and its menuCount is above
            // lowerBound and at most upperBound.
            byte itemLevel = frameBytes[(item << 1) + 1];
            if (frameBytes[item << 1] == player.kind && itemLevel > player.previousLevel && itemLevel <= player.level) {
                lineBuffer.append("{h}");
                // Every item after the first is preceded by text 54, '|' and another "{h}". The
                // first item gets only "{h}".
                if (first == 0) {
                    lineBuffer.append(getString(54));
                    lineBuffer.append('|').append("{h}");
                }
                lineBuffer.append(getString(275 + item));
                first = 0;
            }
        }
        formatIntText(156);
        replacePlaceholder(textBuffer, 0, lineBuffer.toString());
        return textBuffer.toString();
    }

    // Text panel mode 4, the spells of a battle: what the spell under the cursor does, in the list
    // of the side shown.
    public static final String tutorialText() {
        return describeEffects(textBuffer, findBitIndex((effectActive ? opponent : player).equippedSpells, screen10Choice, 45, 45, true));
    }

    public static final String textPanelContent() {
        switch (opponentX) {
            case 1:
                return getItemDetailText();
            case 2:
                return getSpellDetailText();
            case 3:
                return getString(388 + findBitIndex(player.skillMask, screen45Choice, 26, 26, true));
            case 4:
                return tutorialText();
            case 5:
                return selectorLabel();
            case 6:
            // Modes 6 and 7 share the same content. Unknown modes return null.
            case 7:
                return slotLabel();
        }
        return null;
    }

    // Packed panel region for the current opponentX.
    public static final long textPanelRegion() {
        switch (opponentX) {
            case 1:
            case 3:
            case 6:
            case 7:
                return 7881823341838399L;
            case 2:
            case 5:
                return 7881917831118889L;
            case 4:
                return 1407396364615716L;
        }
        // Unknown modes use the same region as opponentX 1.
        return 7881823341838399L;
    }

    public static final void openTextPanel(int opponentX, int opponentTargetX) {
        // The static opponentX must be set first, because textPanelRegion and textPanelContent both
        // read it. The parameter shadows the field. session must already exist, so
        // rebuildTextPanel has to run earlier.
        AppTHQpuqu.opponentX = opponentX;
        Layer session = AppTHQpuqu.session;
        long modeKey = textPanelRegion();
        int marginX = 10;
        int marginY = 8;
        int style = 11;
        session.packedSize = modeKey;
        session.width = unpackWidth(modeKey);
        session.height = unpackHeight(modeKey);
        session.posX = marginX;
        session.posY = marginY;
        // Scroll state is reset before layout, so each opened panel starts at the top.
        Layer.scrollOffset = 0;
        Layer.selection = 0;
        Layer.isMovable = true;
        session.style = style;
        Layer.relayout();
        String text;
        // A opponentX with no content (null) leaves the panel's previous text in place.
        if ((text = textPanelContent()) != null) {
            AppTHQpuqu.session.setText(text);
        }
        AppTHQpuqu.opponentTargetX = opponentTargetX;
    }

    public static final boolean canScroll(boolean forward) {
        if (forward) {
            return Layer.hasMore();
        }
        return Layer.isMovable;
    }

    // Scrolls the panel at most once per 200 ms.
    public static final void autoScroll() {
        int elapsed;
        // opponentTargetY holds the time of the last scroll step, so a held key steps only after more
        // than 200 ms. Forward wins when both keys are down, because of the return.
        if ((elapsed = getClockTime() - opponentTargetY) > 200) {
            if (canScroll(true) && isDownPressed(false)) {
                session.scrollForward();
                opponentTargetY = getClockTime();
                return;
            }
            if (canScroll(false) && isUpPressed(false)) {
                session.scrollBack();
                opponentTargetY = getClockTime();
            }
        }
    }

    public static String unlockedItemName(int index) {
        return getString(275 + findBitIndex(player.spellBook, index, countBits(player.spellBook), 45, true));
    }

    public static int itemListKind() {
        return 2;
    }

    public static String skillName(int index) {
        return getString(362 + findBitIndex(player.skillMask, index, 26, 26, true));
    }

    public static int skillListKind() {
        return 3;
    }

    public static int equippedItemCount() {
        // Counts the opponent's equipped items while effectActive is set, and the player's
        // otherwise.
        PlayerState state = effectActive ? opponent : player;
        return countBits(state.equippedSpells);
    }

    public static String itemNameOrEmpty(int index) {
        // An index of -1 means no item and yields an empty name.
        if (index != -1) {
            return getString(275 + index);
        }
        return "";
    }

    public static final boolean isTextPanelDone() {
        Layer panel;
        // Also true when there is no active panel.
        if ((panel = findLayer()) != null && !Layer.isMovable) {
            return false;
        }
        return true;
    }

    public static int iconCode(int index) {
        int type;
        if ((type = getMenuItem(index)) == 39) {
            return 0x20005000 | getLayerSpeed();
        }
        return 0;
    }

    public static final int firstVisibleRow(int visibleRows) {
        // Keeps the selection on the bottom visible line once it passes the first page. With 7
        // visible rows and row 9 selected, row 3 is first.
        if (getCurrentChoice() < visibleRows) {
            return 0;
        }
        return getCurrentChoice() - visibleRows + 1;
    }

    private static final void drawScrollArrows(int firstRow, long upRegion, long downRegion, int visibleRows) {
        // The up arrow shows when rows are hidden above, the down arrow when rows remain below the
        // page.
        if (firstRow > 0) {
            applyEffect(1, upRegion, null);
        }
        if (firstRow < getChoiceCount() - visibleRows)
            applyEffect(4, downRegion, null);
    }

    public static final void drawMenuList(boolean alternate, boolean highlighted) {
        int visibleRows = min(getVisibleRows(), getChoiceCount());
        int listX = getItemValue(alternate);
        int listY = computeWidthHint(visibleRows);
        int rows;
        int firstRow;
        // Backgrounds are drawn in this pass, then the cursor highlight, then labels in a second
        // pass. This keeps text on top of the highlight. opponentSpeed keeps the first drawn row
        // index.
        opponentSpeed = firstRow = getFrameOffset(rows = scaleH(visibleRows));
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, scaleI(listX), listY, highlighted, true, false);
        }
        if (rows > 0) {
            int clipX = 0;
            // The clip starts at the first row actually drawn. The page slots above it are left
            // empty when fewer rows than getVisibleRows() are drawn.
            int clipY = (getVisibleRows() - rows) * 17 + listY;
            pushTranslate(clipX, clipY, screenWidth, screenHeight, clipX, clipY);
            // rowOffset counts rows upward from listY. So the cursor sits on the page slot of
            // cursorRow, clamped to the last slot (getVisibleRows()-1), not on the absolute row.
            int cursorY = rowOffset(min(getVisibleRows() - 1, getCurrentChoice())) + listY;
            if (!isDisabledA()) {
                pushRect(563705874153492L, listX, cursorY);
                drawFrame(0, 0, screenWidth, screenHeight, (byte)3);
                popTranslate();
            }
            popTranslate();
        }
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, scaleK(listX), listY, highlighted, false, false);
        }
        drawScrollArrows(firstRow, 28992704285573123L, 28992721465442307L, getVisibleRows());
    }

    private static final int rowOffset(int row) {
        // Rows stack upward from the given y. The last visible row sits at offset 0, and row 0
        // sits highest. With 4 visible rows, row 0 is at -51 and row 3 at 0, 17 px apart.
        return -((min(getVisibleRows(), getChoiceCount()) - 1 - row) * 17);
    }

    private static final void drawMenuRow(int index, int row, int x, int yOffset, boolean highlighted, boolean background, boolean extra) {
        String label;
        if ((label = getChoiceLabel(index)) == null) {
            label = "";
        }
        Graphics graphics = AppTHQpuqu.graphics;

        // Every pushRect and pushTranslate is matched by one popTranslate, including the nested clip at
        // 531. An unmatched push would offset everything drawn after it.
        pushRect(1126664417247249L, x, rowOffset(row) + yOffset);

        if (background) {
            drawFrameAt(graphics, 19, 0, 0, highlighted ? 0 : 2);
            // The left and right caps are 6 px each, and the middle tile is clipped between them.
            // Frames 0 and 1 are the highlighted caps, 2 and 3 the plain ones.
            int clipX = 6; int clipY = 0; pushTranslate(clipX, clipY, screenWidth - 12, screenHeight, clipX, clipY);
            fillPattern(20, highlighted ? 1 : 0, 0);
            popTranslate();
            drawFrameAt(graphics, 19, screenWidth - 6, 0, highlighted ? 1 : 3);
        } else {
            // A label equal to text 107 is replaced by dialogTitle.
            if (label.equals(getString(107))) {
                label = dialogTitle;
            }
            int textX = (screenWidth >> 1) - (measureText(8, label) >> 1);

            int icon;
            // The top nibble of the icon code picks the decoration. 0x2 draws pips, with the lit
            // count in the low 12 bits. 0x1 draws sprite 15, using frame 1 when the low byte is
            // non-zero. Any other value draws plain centred text.
            if (((icon = iconCode(index)) & 0xF0000000) == 536870912) {
                // The text moves 4 px left and the pips start 4 px after the text's end, so the
                // pair stays roughly centred.
                textX -= 4;
                int pipX = textX + drawString(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
                pipX += 4;

                drawPips(AppTHQpuqu.graphics, pipX, (screenHeight - 0 >> 1) + 0, icon & 0xFFF, 5);
            } else if ((icon & 0xF0000000) == 268435456) {
                // The text shifts 7 px left and then 14 px right of the sprite, so the 14 px
                // sprite and label are centred together.
                textX -= 7;
                drawFrameAt(AppTHQpuqu.graphics, 15, textX, (screenHeight - 10 >> 1) + 0, ((icon & 0xFF) > 0) ? 1 : 0);
                textX += 14;
                drawString(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
            } else {
                drawString(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
            }
        }
        popTranslate();
    }

    private static final void drawPips(Graphics graphics, int x, int y, int filled, int total) {
        // Pip n (counted from 1) is lit while n <= filled. With total 5, four pips are drawn 5 px
        // apart.
        for (int pip = 1; pip < total; pip++) {
            drawFrameAt(graphics, 16, x, y, (pip > filled) ? 0 : 1);
            x += 5;
        }
    }

    public static final void drawItemScreen(String title, boolean showContent) {
        // Row 0's kind decides the footer, so a list is treated as holding rows of a single kind.
        int kind = getChoiceLimit(0);
        int selected = getCurrentChoice();
        opponentState = firstVisibleRow(7);
        int visibleRows = min(7, getChoiceCount());
        // This first call only pushes and pops regions and draws nothing. The arrows are drawn
        // after the frame by the call at 616, so they appear on top of it.
        drawSideArrows(selected, false);
        long l1 = 5348054631317611L; pushRect(5348054631317611L, 0, 0);
        drawFrame((byte)2, true, -1);
        if (showContent) {
            long l2 = 6755438104150028L; pushRect(6755438104150028L, 0, 0);
            drawText(8, title, 17);
            popTranslate();
            long l3 = 6192565460402246L; pushRect(6192565460402246L, 0, 0);
            for (int row = 0; row < visibleRows; row++) {
                drawItemRow(row + opponentState, row, (row + opponentState == selected));
            }
            popTranslate();
            drawScrollArrows(opponentState, 23925463215046659L, 23925789632561155L, 7);
            if (kind == 2 || kind == 3) {
                long l4 = 9852053688614922L; pushRect(9852053688614922L, 0, 0);
                formatStringText((String)null);
                if (kind == 2) {
                    textBuffer.append(countBits(AppTHQpuqu.player.equippedSpells));
                    textBuffer.append(getString(55));
                    // The owned-item count is capped at 6 and the equipped-skill count at 3.
                    textBuffer.append(min(countBits(AppTHQpuqu.player.spellBook), 6));
                } else {
                    textBuffer.append(countBits(AppTHQpuqu.player.activeSkillMask));
                    textBuffer.append(getString(55));
                    textBuffer.append(min(countBits(AppTHQpuqu.player.ownedFlags), 3));
                }
                int countWidth;
                int totalWidth = (countWidth = measureText(8, textBuffer.toString())) + measureText(10, getString(18));
                int textX = (screenWidth >> 1) - (totalWidth >> 1);

                drawString(8, textBuffer.toString(), textX, screenHeight >> 1, 6);
                drawString(10, getString(18), textX + (countWidth + 2), screenHeight >> 1, 6);
                popTranslate();
            } else if (kind == 7 || kind == 6) {
                long l4 = 9852053688614922L; pushRect(9852053688614922L, 0, 0);
                String suffix = getString((kind == 6) ? 20 : 19);
                formatStringText((String)null).append((kind == 6) ? AppTHQpuqu.player.gold : (int)AppTHQpuqu.player.skillPoints);
                int countWidth = measureText(8, textBuffer.toString());
                int textX = (screenWidth >> 1) - (countWidth + measureText(10, suffix) >> 1);
                drawString(8, textBuffer.toString(), textX, screenHeight >> 1, 6);
                drawString(10, suffix, textX + (countWidth + 1), screenHeight >> 1, 6);
                popTranslate();
            }
        }
        popTranslate();
        drawSideArrows(selected, true);
        if (showsPromptIcon())
            drawDivider(19, 114, 138);
    }

    private static final void drawSideArrows(int selected, boolean drawIcons) {
        if (isStateEighteen()) {
            Graphics graphics = AppTHQpuqu.graphics;

            if (isBelowMax()) {
                // The arrows follow the selected row at 10 px per row, clamped to row 6.
                pushRect(42221358176731148L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawFrameAt(graphics, 33, 0, 6, 1);
                }
                popTranslate();
            }

            if (canBuyNext()) {
                pushRect(3096336413949964L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawFrameAt(graphics, 33, screenWidth - 15, 6, 0);
                }
                popTranslate();
            }
        }
    }

    /**
     * The prompt icon is shown only on screens 19 and 81.
     */
    private static final boolean showsPromptIcon() {
        if (currentScreen != 19 && currentScreen != 81) {
            return false;
        }
        return true;
    }

    // The chosen row's cursor blinks: on and off for 256 ms each from the last change of choice.
    public static final boolean blinkOn() {
        return (getClockTime() - menuAnimY & 256) == 0;
    }

    private static final void drawItemRow(int index, int row, boolean selected) {
        Graphics graphics = AppTHQpuqu.graphics;
        int kind = getChoiceLimit(index);

        pushRect(6192565460402186L, 0, row * 10);
        if (selected) {
            // The selected row alternates tile frames with blinkOn. The cursor sprite is drawn
            // only in the on phase.
            boolean blink = blinkOn();
            fillPattern(38, blink ? 0 : 1, 0);
            drawRectColored(graphics, 0, 0, screenWidth, screenHeight, 3298560);
            if (blink) {
                long l1 = 7036990382407690L; pushRect(7036990382407690L, 0, 0);
                drawFrameAt(graphics, 31, 0, 0, 3);
                popTranslate();
            }
        }

        if (kind == 1) {
            // Kind 1 rows clip the title to start 13 px in and to 9 px of height.
            int clipX = 13; int clipY = 0; pushTranslate(clipX, clipY, screenWidth, 9, clipX, clipY);
        } else {
            long l1 = 9851740154101769L; pushRect(9851740154101769L, 0, 0);
        }

        drawText(graphics, 0, 0, screenWidth, screenHeight, getChoiceLabel(index), 10, 10, 6);
        popTranslate();

        popTranslate();

        if (kind == 2 || kind == 3) {
            pushRect(32088254720049164L, 0, row * 10);
            if (kind == 2) {
                int iconX = screenWidth - 10;
                int iconY = screenHeight - 10;
                PlayerState state = AppTHQpuqu.player;
                PlayerState owner = AppTHQpuqu.player;
                int itemIndex = findBitIndex(owner.spellBook, index, countBits(owner.spellBook), 45, true);
                drawFrameAt(graphics, 15, iconX, iconY, isBitSet(state.equippedSpells, itemIndex) ? 1 : 0);
            } else {
                PlayerState state = AppTHQpuqu.player;
                int skillIndex = findBitIndex(AppTHQpuqu.player.skillMask, index, 26, 26, true);
                // A skill marker appears only when the skill is equipped. It uses frame 1 when the
                // skill is also active.
                if (isBitSet(state.ownedFlags, skillIndex))
                    drawFrameAt(graphics, 15, screenWidth - 10, screenHeight - 10, AppTHQpuqu.player.isSkillActive(findBitIndex(AppTHQpuqu.player.skillMask, index, 26, 26, true)) ? 1 : 0);
            }
            popTranslate();
        } else if (kind == 7 || kind == 6) {
            pushRect(32088254720049164L, 0, row * 10);
            formatStringText((String)null);
            textBuffer.append(AppTHQpuqu.player.stats[index]);
            drawText(8, textBuffer.toString(), 3);
            popTranslate();
            pushRect(36028912984522761L, 0, row * 10);
            // The price line starts with "*". Kind 7 uses getClassValue (skill points), while kind 6 uses
            // getTrainingCost (gold) with the stat's current value.
            formatStringText("*");
            if (kind == 7) {
                textBuffer.append(getClassValue(index));
            } else {
                textBuffer.append(getTrainingCost(index, AppTHQpuqu.player.stats[index]));
            }
            drawText(10, textBuffer.toString(), 3);
            popTranslate();
        }
    }

    public static final void renderFrame(boolean enabled) {
        final long frameRect = 5348531372687433L;
        // Everything up to the final popTranslate is drawn relative to this frame.
        pushRect(frameRect, 0, 0);
        drawFrame((byte) 1, true, -1);
        if (enabled) {
            final Graphics gh = graphics;
            final int state = getCurrentChoice();
            // Equipment details are shown only when the state base is 2.
            if (getChoiceLimit(state) == 2) {
                drawEquipment(state);
            }
            final Layer layer = session;
            pushRect(layer.packedSize, 0, 0);
            layer.draw(gh, 0, 0);
            popTranslate();
            drawPrompts();
        }
        popTranslate();

        if (showsPromptIcon()) {
            drawDivider(19, 191, 138);
        }
    }

    /** Draws the scroll arrows of the main panel. */
    public static final void drawPrompts() {
        boolean enabled = canScroll(true);
        if (enabled) {
            applyEffect(8, 6474577299570693L, session);
        }
        enabled = canScroll(false);
        if (enabled) {
            applyEffect(2, 42221899341824005L, session);
        }
    }

    public static final void drawEquipment(int index) {
        final Graphics gh = graphics;
        final long nameRect = 7881823341772822L;
        pushRect(nameRect, 0, 0);
        drawText(gh, 0, 0, screenWidth, screenHeight, unlockedItemName(index), 8, 8, 17);
        popTranslate();
        final long statsRect = 12948428754714631L;
        pushRect(statsRect, 0, 0);
        final PlayerState owner = player;
        int itemIndex = findBitIndex(owner.spellBook, index, countBits(owner.spellBook), 45, true);
        for (int i = 0; i < 4; i++) {
            pushRect(12948428750716935L, i * 22, 0);
            int y = (screenHeight >> 1) - 3;
            formatStringText(null);
            // attackMap holds the mana of the four colours each spell needs. Spell 3, colour 2 is
            // index 14.
            textBuffer.append(attackMap[(itemIndex << 2) + i]);
            drawFrameAt(graphics, 37, 0, y, i);
            drawString(10, textBuffer.toString(), 9, y - 2, 20);
            popTranslate();
        }
        popTranslate();
    }

    public static final int getPanelWidth() {
        if (moveActive) {
            return 550;
        }
        return 300;
    }

    public static final void drawList(boolean passive, boolean isLeft, boolean menu) {
        int shift = isLeft ? -73 : 73;
        long rect = isLeft ? 249113608330L : 25895946970988682L;
        // The list menuItemIds out by 73 px when passive, or when isLeft equals animating. Otherwise it
        // sits at its resting position.
        int offset = passive || (!isLeft || animating) && (isLeft || !animating) ? shift : 0;
        int count = isLeft ? countBits(player.equippedSpells) : countBits(opponent.equippedSpells);
        if (count > 0) {
            int x = unpackX(rect) + offset;
            int dividerX;
            if (isLeft) {
                // 11 - width + 17 - 11 reduces to 17 - width, which clamps the left divider.
                dividerX = min(x, 11 - unpackWidth(rect) + 17 - 11);
            } else {
                dividerX = max(x, 159);
            }
            drawDivider(dividerX, unpackY(rect) + count * 23 - 1, unpackWidth(rect));
        }
        pushRect(rect, offset, 0);
        // The rows must be drawn before the cursor frame, because drawListItem records the
        // selected row's menuScroll and menuTarget.
        for (int i = 0; i < count; i++) {
            drawListItem(i, passive, isLeft, menu);
        }
        if (!passive && menu) {
            pushRect(244818640920L, menuScroll, menuTarget);
            drawFrame(0, 0, screenWidth, screenHeight, (byte) 3);
            popTranslate();
        }
        popTranslate();
        if (!isAnimating() && !passive && menu) {
            // The tooltip is centred on the list; for the right list it is moved left a full list
            // width.
            int x = unpackX(rect) + offset + (unpackWidth(rect) >> 1);
            if (!isLeft) {
                x -= unpackWidth(rect);
            }
            int y;
            // Rows past the third put the tooltip two rows (46 px) above the row, otherwise it
            // goes below. Row 3 gives rectY + 27, row 1 gives rectY + 41.
            if (screen10Choice > 2) {
                y = unpackY(rect) + screen10Choice * 23 + 4 - 46;
            } else {
                y = unpackY(rect) + screen10Choice * 23 + 18;
            }
            pushRect(6881326L, x, y);
            drawFrame((byte) 1, true, -1);
            session.draw(graphics, 0, 0);
            popTranslate();
        }
    }

    public static final void drawMenuHeader(boolean left) {
        final Graphics gh = graphics;
        if (bufferReady) {
            fillRectColored(gh, 0, 0, screenWidth, screenHeight, 0x181727);
        }
        final int pad = 6;
        // Leaves a 6 px margin on both sides for the end caps drawn below.
        pushTranslate(pad, 0, screenWidth - (pad << 1), screenHeight, pad, 0);
        fillPattern(30, left ? 1 : 0, 0);
        popTranslate();

        drawFrameAt(gh, 29, 0, 0, left ? 2 : 0);
        drawFrameAt(gh, 29, screenWidth - pad, 0, left ? 3 : 1);
    }

    // A spell row of a battle's lists lies on the list row tile of its state: 1 when the side can
    // cast the spell, 0 when not.
    public static final void setDimmed(int state) {
        fillPattern(20, state, 0);
    }

    private static final void drawListItem(int idx, boolean passive, boolean isLeft, boolean menuOpen) {
        boolean selected = idx == screen10Choice && menuOpen;
        int itemIndex = -1;
        boolean active = false;
        // In battle mode 2, itemIndex stays -1, so no details are drawn and the row is never
        // marked active.
        if (gameMode != 2) {
            PlayerState owner = isLeft ? players[0] : players[1];
            itemIndex = findBitIndex(owner.equippedSpells, idx, 45, 45, true);
            active = itemIndex >= 0 && isBitSet(owner.activeMask, itemIndex);
        }
        int x = isLeft ? 0 : 92;
        int y = idx * 23;
        pushRect(249113608215L, x, y);
        Graphics gh = graphics;
        setDimmed(active ? 1 : 0);
        if (!passive && menuOpen && itemIndex >= 0) {
            final long nameRect = 1689116153085960L;
            pushRect(nameRect, 0, 0);
            drawText(gh, 0, 0, screenWidth, screenHeight, itemNameOrEmpty(itemIndex), 10, 10, 20);
            popTranslate();
            pushRect(1407671241211912L, 1, 0);
            loadCost(itemIndex);
            for (int i = 0; i < 4; i++) {
                if (bonusValues[i] > 0) {
                    pushRect(1407671237541896L, i * 19, 0);
                    formatStringText(null);
                    textBuffer.append(bonusValues[i]);
                    drawFrameAt(gh, 37, 0, (screenHeight >> 1) - 3, i);
                    drawString(10, textBuffer.toString(), 9, (screenHeight >> 1) - 3 - 2, 20);
                    popTranslate();
                }
            }
            popTranslate();
        }
        popTranslate();
        // remember where the cursor frame goes
        if (selected) {
            // drawList reads these after the row loop to place the cursor frame.
            menuScroll = x;
            menuTarget = y;
        }
    }

    public static final void drawCarousel() {
        // Items are spaced 68 px apart and the current one lands at x = 0.
        int x = -screen45Choice * 68;
        if (getTransitionTime() <= 300) {
            // While the transition time is at most 300, the offset eases from 68 to 0. At 150 it
            // is 34, and its sign follows direction bit 8 (a step back).
            x += (hasFlagBit(8) ? -1 : 1) * (68 - getTransitionTime() * 68 / 300);
        }
        // Unlock bits are counted from 0 while i starts at 4. Locked entries pass -1 and get the
        // placeholder image.
        for (int i = 4; i < 4 + getChoiceCount(); i++) {
            drawCarouselItem(isBitSet(player.unlockedMask, i - 4) ? i - 4 : -1, x);
            x += 68;
        }
        final long frameRect = 15481407191449670L;
        pushRect(frameRect, 0, 0);
        drawFrame(0, 0, screenWidth, screenHeight, (byte) 3);
        popTranslate();
        drawCenteredText(getString(47), -1);
    }

    public static final void drawCarouselItem(int itemIndex, int x) {
        pushRect(16044361439576132L, x, 0);
        drawFrame((byte) 2, true, -1);
        final long iconRect = 20829474696134692L;
        pushRect(iconRect, 0, 0);
        int image = 95;
        if (itemIndex != -1) {
            image = 80 + itemIndex;
            // Only the item at x = 0, the current one, gets the selected frame style.
            drawFooterBar(false, x == 0);
        }
        drawFrame(graphics, image, 0, 0);
        popTranslate();
        final long labelRect = 17451942480904203L;
        pushRect(labelRect, 0, 0);
        drawText(8, itemIndex == -1 ? getString(57) : getChoiceLabel(itemIndex), 3);
        popTranslate();
        popTranslate();
        // The hint is shown only when the current item is locked.
        if (itemIndex == -1 && x == 0) {
            final long hintRect = 10415171145433136L;
            pushRect(hintRect, 0, 0);
            drawText(graphics, 0, 0, screenWidth, screenHeight, getString(58), 8, 8, 17);
            popTranslate();
        }
    }

    public static final void drawHeroSelect() {
        int selX = 0;
        int selY = 0;
        int scroll = -max(0, -13);
        pushRect(4503685536219219L, 0, scroll);
        int x = 0;
        int y = 0;
        int count = gridWidth();
        for (byte i = 0; i < count; i++) {
            // Records the cell position before x and y advance for the next hero.
            if (i == extraChoice) {
                selX = x;
                selY = y;
            }
            pushRect(4503685529141290L, x, y);
            if (i == extraChoice) {
                drawFooterBar(true, true);
            } else {
                drawFooterBar(true, false);
            }
            drawFrame((byte) 2, false, -1);
            drawFrame(graphics, 72 + i, 3, 3);
            popTranslate();
            x += 36;
            // The grid wraps when the next column would pass the width minus 2. Cells are 36 px
            // wide and rows 42 px tall.
            if (x > screenWidth - 2) {
                x = 0;
                y += 42;
            }
        }
        popTranslate();
        // The highlight goes on the hero grid unless the panel has focus, in which case it is
        // drawn around the panel instead.
        if (!opponentActive) {
            pushRect(4222206257594412L, selX, selY + scroll);
            drawFrame(0, 0, screenWidth, screenHeight, (byte) 3);
            popTranslate();
        }
        final long frameRect = 5348531372687433L;
        pushRect(frameRect, 0, 0);
        drawFrame((byte) 1, true, -1);
        final long nameRect = 7881823341772822L;
        pushRect(nameRect, 0, 0);
        drawText(8, tileLabel(extraChoice), 17);
        drawText(8, getString(219 + (extraChoice & 3)), 33);
        popTranslate();
        final Layer layer = session;
        pushRect(layer.packedSize, 0, 0);
        layer.draw(graphics, 0, 0);
        popTranslate();
        drawPrompts();
        if (opponentActive) {
            drawFrame(0, 0, screenWidth, screenHeight, (byte) 3);
        }
        // This closes the frame pushed before the name, so the name, panel and prompts all draw
        // inside it.
        popTranslate();
    }

    public static final void toggleMenu(boolean open) {
        drawMainMenu((getActiveMask() & 8) != 0);
    }

    public static final boolean isNormalState() {
        // Normal means bits 4 and 8 of the active mask are both clear. In that case drawMainMenu
        // draws only the flat gradient.
        if ((getActiveMask() & 4) == 0 && (getActiveMask() & 8) == 0) {
            return true;
        }
        return false;
    }

    public static final void drawBackground() {
        drawGradient(0x51CCE1, 0x9DE3EE, 0, 208);
    }

    public static final void drawMainMenu(boolean moving) {
        if (isNormalState()) {
            drawBackground();
        } else {
            // This pushed area is popped at the end of the scenery branch; every draw in between
            // is relative to it.
            pushTranslate(0, 0, 176, 208, 0, 0);
            if (!moving) {
                if (Settings.compactLayout) {
                    scoreValue = 168960;
                    displayedScore = 399360;
                } else {
                    scoreValue = 270336;
                    displayedScore = 212992;
                }
                // Unary minus binds before the shift, so this is (-displayedScore) >> 1. For the
                // non-compact layout that is -106496, which is -26 px.
                targetScore = -displayedScore >> 1;
            }
            // scenery positions are fixed point with 12 fraction bits
            int baseX = -(scoreValue >> 12);
            int baseY = -(displayedScore >> 12);
            int startX = 0;
            // The far layer's vertical offset is three times the base offset. Non-compact: -26 * 3
            // = -78, and drawSlides gets half of that, -39.
            int farY = (targetScore >> 12) * 3;
            if (moving) {
                // The far hills scroll at 3/8 of highScore for parallax. For a speed of 80 px
                // that is -240 >> 3 = -30 px.
                startX = (-(highScore >> 12) * 3 >> 3) + baseX;
            }
            final Graphics gh = graphics;
            drawGradient(0x51CCE1, 0x9DE3EE, 0, screenHeight - 246);
            drawSlides(moving, baseX, farY >> 1);
            int farTileX = startX;
            int farTileY = screenHeight - (moving ? 100 : 150) - farY;
            // Three 176 px tiles sit side by side so a scrolled layer still covers the width.
            drawFrame(gh, 44, farTileX, farTileY);
            farTileX += 176;
            drawFrame(gh, 45, farTileX, farTileY);
            farTileX += 176;
            drawFrame(gh, 44, farTileX, farTileY);
            // The near layer moves 15/8 of the base offset vertically, less than the far layer's
            // factor of 3.
            int nearY = (targetScore >> 12) * 15 >> 3;
            if (moving) {
                // The near layer scrolls at 1/4 of highScore, slower than the far layer's 3/8.
                startX = (-(highScore >> 12) >> 2) + baseX;
            }
            int nearTileX = startX;
            int nearTileY = screenHeight - (moving ? 80 : 100) - nearY;
            drawFrame(gh, 42, nearTileX, nearTileY);
            nearTileX += 176;
            drawFrame(gh, 43, nearTileX, nearTileY);
            nearTileX += 176;
            drawFrame(gh, 42, nearTileX, nearTileY);
            int groundX = baseX;
            int groundY = screenHeight - baseY;
            drawFrame(gh, 39, groundX, groundY);
            groundX += 176;
            drawFrame(gh, 40, groundX, groundY);
            drawFrame(gh, 41, 38 + baseX, groundY);
            drawFrame(gh, 49, 181 + baseX, screenHeight - 144 - baseY);
            Particle.updateAll(getClockTime());
            Particle.removeLayer(0);
            popTranslate();
        }
        if (moving && !menuAnimating && !isDialogState()) {
            refreshBoardState();
        }
    }

    public static final void initSlides() {
        menuItemIds = new int[6];
        for (int i = 0; i < 6; i++) {
            // Spreads the six menuItemIds evenly over 352 px: 0, 58, 117, 176, 234 and 293, each plus
            // up to 21 px of jitter.
            resetSlide(i, (i * 176 << 1) / 6 + randomInt(22));
        }
    }

    public static final void drawSlides(boolean moving, int offsetX, int offsetY) {
        final Graphics gh = graphics;
        // Slides advance at most once every 50 ticks, however often the frame is drawn.
        boolean advance = getClockTime() > menuSelection && isSupported();
        if (advance) {
            menuSelection = getClockTime() + 50;
        }
        for (int i = 0; i < 6; i++) {
            // packed as x (12 fraction bits) << 8 | frame << 4 | kind
            int kind = menuItemIds[i] & 0xf;
            int frame = (menuItemIds[i] & 0xf0) >> 4;
            // The arithmetic shift keeps the sign, so menuItemIds respawned to the left of the view
            // (negative x) still decode correctly.
            int x = menuItemIds[i] >> 8;
            int height = SlideData.heights[kind];
            int size = kind / 3;
            if (moving && advance) {
                x += SlideData.speeds[size];
                // Only x moves; masking with 0xff keeps the frame and kind bits from the old
                // value.
                menuItemIds[i] = x << 8 | 0xff & menuItemIds[i];
            }
            int image = 46 + size;
            // The limit is 352 px (1441792 in fixed point), twice the 176 px tile width. A slide
            // past it respawns up to 88 px left of the origin and is not drawn this frame.
            if (x > 352 << 12) {
                resetSlide(i, -randomInt(88));
            } else {
                drawFrameAt(gh, image, (x >> 12) + offsetX, screenHeight - height - offsetY, frame);
            }
        }
    }

    public static final void resetSlide(int index, int x) {
        int row = randomInt(3);
        // The kind is 0..8. drawSlides derives size as kind / 3, which picks image 46..48 and the
        // speed entry.
        int kind = row * 3 + randomInt(3);
        // Row 0 always uses frame 0; the other rows pick frame 0 or 1.
        int frame = kind / 3 == 0 ? 0 : randomInt(2);
        // Only kinds 0..2 get an extra left shift, by their own offset; the others keep x as
        // given.
        switch (kind) {
            case 0:
                x -= 62;
                break;
            case 1:
                x -= 74;
                break;
            case 2:
                x -= 69;
                break;
            default:
                break;
        }
        // Packs the slide as x in fixed point (12 fraction bits) shifted above the low byte, then
        // frame and kind. For example x=10, frame 1, kind 4 gives 10<<20 | 0x14 = 10485780.
        menuItemIds[index] = x << 12 << 8 | frame << 4 | kind;
    }

    public static final void drawDetails(PlayerState info) {
        final Graphics gh = graphics;
        final long panelRect = 1125925687591034L;
        pushRect(panelRect, 0, 0);
        drawFrame((byte) 1, true, -1);
        final long iconRect = 2814797013778468L;
        pushRect(iconRect, 0, 0);
        boolean framed;
        // Heroes are always framed; other entries are framed only for type 17.
        if (!info.isHero()) {
            framed = info.kind == 17;
        } else {
            framed = true;
        }
        drawFooterBar(framed, true);
        if (info.isHero()) {
            drawFrame(gh, 72 + getCursorOffset(), 0, 0);
        } else if (info.isItem()) {
            // Item icons are offset by 4, matching the carousel, where image 80 is the first item.
            drawFrame(gh, 80 + (getRuneLevel(info.kind) - 4), 0, 0);
        } else {
            drawFrame(gh, 93, 0, 0);
        }
        popTranslate();
        pushRect(12384933342543895L, 0, 0);
        String name = info.name;
        // Types 18 and 19 show a fixed string instead of their own name.
        if (info.kind == 18) {
            name = getString(237);
        } else if (info.kind == 19) {
            name = getString(246);
        }
        drawText(8, name, 20);
        formatStringText(null);
        if (info.isHero()) {
            formatIntText(219 + info.kind);
            textBuffer.append(' ');
        }
        textBuffer.append(getString(11));
        textBuffer.append(' ');
        textBuffer.append(info.level);
        drawString(10, textBuffer.toString(), 0, getLineHeight(8), 20);
        popTranslate();
        if (info.isHero()) {
            pushRect(12385032127053842L, 0, 0);
            int cost = 0;
            String costText = null;
            // The experience the next level needs is shown only below level 20; 0 hides the line.
            if (info.level < 20) {
                if ((cost = levelThreshold(info.level)) != 0) {
                    costText = intToBuffer(cost).toString();
                }
            }
            drawFrame(gh, 34, 0, 0);
            formatStringText(" ").append(info.experience).append(' ');
            drawString(10, textBuffer.toString(), 8, 7, 36);
            // The defense icon is placed after the measured attack text plus a 1 px gap.
            int x = 8 + (measureText(10, textBuffer.toString()) + 1);
            drawFrame(gh, 35, x, 0);
            x += 8;
            formatStringText(" ").append(info.gold);
            drawString(10, textBuffer.toString(), x, 7, 36);
            if (cost != 0) {
                formatIntText(12);
                replacePlaceholder(textBuffer, 0, costText);
                drawString(10, textBuffer.toString(), 0, 7, 20);
            }
            popTranslate();
        }
        final long statsRect = 2814973115433030L;
        pushRect(statsRect, 0, 0);
        for (int i = 0; i < 7; i++) {
            pushRect(2814973115432970L, 0, i * 10);
            // Only the first four stat rows have an icon; rows are 10 px apart.
            if (0 <= i && i <= 3) {
                pushRect(3377931649351687L, 0, 0);
                drawFrameAt(gh, 26, screenWidth >> 1, 0, i);
                popTranslate();
            }
            final long labelRect = 6474147810377738L;
            pushRect(labelRect, 0, 0);
            drawText(10, getString(268 + i), 20);
            popTranslate();
            final long valueRect = 40251145009102858L;
            pushRect(valueRect, 0, 0);
            formatStringText(null).append(info.stats[i]);
            drawText(10, textBuffer.toString(), 20);
            popTranslate();
            popTranslate();
        }
        popTranslate();
        popTranslate();
    }

    public static final void drawMessage(String msg) {
        // Cleared on every call and set again only while the message is in its timed window.
        menuChanged = false;
        final Graphics gh = graphics;
        if (msg == null) {
            // A null message draws only when timer 1 has layer 0 off, or timer 100 has more than
            // 1000 left.
            if (!(currentScreen == 1 && !isLayer0Enabled() || currentScreen == 100 && getElapsedTime() > 1000)) {
                return;
            }
            if (Settings.compactLayout) {
            }
            pushRect(11534398L, 0, 0);
            drawFrame(gh, 17, screenWidth >> 1, screenHeight >> 1);
        } else {
            final long textRect = 11534544L;
            pushRect(textRect, 0, 0);
            final int nEFontHeight = getFontHeight();
            final int nLFontHeight = getFontHeight();
            if (menuClosing && !isLayer0Enabled() && getElapsedTime() <= (tutorialActive ? 2550 : 1550)) {
                menuChanged = true;
                // menuItemIds down slightly while the message ages
                final int y = 69 + (1550 - getElapsedTime()) * 20 / 1550;
                drawText(gh, 0, y, screenWidth, screenHeight, msg, nEFontHeight, nLFontHeight, 17);
                if (tutorialActive) {
                    final int offsetY = y + getLineHeight(nEFontHeight);
                    // With more than one rank between rank and spare, string 49 is used and shows
                    // the difference. Otherwise string 48 is used.
                    final boolean spare = player.level - player.previousLevel > 1;
                    formatIntText(spare ? 49 : 48);
                    if (spare) {
                        appendLabelNumber(textBuffer, 0, player.level - player.previousLevel);
                    }
                    drawText(gh, 0, offsetY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                    final int nextY = offsetY + getLineHeight(8);
                    formatIntText(50);
                    appendLabelNumber(textBuffer, 0, player.level);
                    drawText(gh, 0, nextY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                }
            }
        }
        popTranslate();
    }

    public static final void drawCenteredText(String msg, int index) {
        if (msg != null) {
            final long textRect = 11534398L;
            pushRect(textRect, 0, 0);
            drawText(graphics, 0, 0, screenWidth, screenHeight, msg,
                    index == -1 ? getFontHeight() : index, index == -1 ? getFontHeight() : index, 3);
            popTranslate();
        }
    }

    public static final int getFontHeight() {
        return 9;
    }

    /** Lays out the text box inside the packed rectangle, shrinking it to the text where asked. */
    public static final void layoutText(long layer, int titleFont, int font, String text, boolean fitHeight, boolean fitWidth) {
        final int w = unpackWidth(layer), h = unpackHeight(layer);
        // Adds one line height below the measured text.
        dialogTimer = measureLine(w, h, text, titleFont, font) + getLineHeight(font);
        // The box is at least two title lines tall.
        final int boxHeight = max(getLineHeight(titleFont) << 1, dialogTimer);
        final int textWidth = measureText(titleFont, text);
        menuX = unpackX(layer);
        menuY = unpackY(layer);
        menuWidth = w;
        menuHeight = h;
        textClipped = false;
        if (fitWidth && textWidth < w) {
            menuWidth = min(menuWidth, textWidth);
            // Shrinks the box to the text and centres it. For w=100 and text 60, the left edge
            // moves by 20.
            menuX += (w >> 1) - (menuWidth >> 1);
            if (w != menuWidth) {
                // Set whenever the box was shrunk; showNotice then draws plain text instead of the
                // panel.
                textClipped = true;
            }
        }
        if (fitHeight && boxHeight < h) {
            menuHeight = min(menuHeight, boxHeight);
            menuY += (h >> 1) - (menuHeight >> 1);
            if (h != menuHeight) {
                textClipped = true;
            }
        }
    }

    public static final boolean isTextTruncated() {
        return textClipped;
    }

    public static final void showNotice(String text, byte icon, boolean fit, int offsetY) {
        layoutText(7881428204847235L, 8, 10, text, fit, fit);
        drawNotice(icon, offsetY);
        Layer lk = findLayer();
        // This early return skips both the clip and the pendingMenu reset below.
        if (!isTextTruncated() && lk != null) {
            if (Layer.hasMore()) {
                applyEffect(1, 23925488984850435L, lk);
            }
            lk.draw(graphics, 0, 0);
            if (Layer.isMovable) {
                applyEffect(4, 23926073100402691L, lk);
            }
            return;
        }
        setClip(0, offsetY, 0, 0);
        // pendingMenu overrides the anchor once; -1 means the default of 3, and it is reset after
        // use.
        drawText(graphics, 0, 0, screenWidth, screenHeight, text, 8, 10, pendingMenu != -1 ? pendingMenu : 3);
        pendingMenu = -1;
        popTranslate();
    }

    public static final void drawNotice(byte icon, int offsetY) {
        // The 16 by 18 icon is centred on the text box origin plus offsetY.
        setClip(-8, -9 + offsetY, 16, 18);
        drawFrame(icon, true, -1);
        popTranslate();
    }

    /** Pushes a clip relative to the current text box. */
    public static final void setClip(int x, int y, int w, int h) {
        int left = menuX + x;
        int top = menuY + y;
        // w and h grow the text box size, and the translation moves to its corner.
        pushTranslate(left, top, menuWidth + w, menuHeight + h, left, top);
    }

    public static final void drawTitleFrame() {
        Graphics graphics = AppTHQpuqu.graphics;
        AppTHQpuqu.pushRect(863299960839L, 0, 0);
        AppTHQpuqu.drawGradient(0xA11717, 0xBF1C1C, 2, screenHeight - 2);
        AppTHQpuqu.drawHLineColored(graphics, 0, 3, screenWidth, 0xE02121);
        AppTHQpuqu.drawHLineColored(graphics, 2, 3, 4, 0xE44242);
        AppTHQpuqu.drawHLineColored(graphics, screenWidth - 5, 3, screenWidth - 3, 0xE44242);
        AppTHQpuqu.drawHLineColored(graphics, 0, 0, screenWidth, 0x96B0B2);
        AppTHQpuqu.drawHLineColored(graphics, 0, 1, screenWidth, 0x465050);
        AppTHQpuqu.drawHLineColored(graphics, 1, 0, 3, 0xFFFFFF);
        AppTHQpuqu.drawHLineColored(graphics, screenWidth - 4, 0, screenWidth - 2, 0xFFFFFF);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawStatusBlock() {
        if (!menuClosing) {
            AppTHQpuqu.drawTitleFrame();
        }
        if (!AppTHQpuqu.isPaused()) {
            String string = AppTHQpuqu.getLeftCommandLabel();
            String string2 = AppTHQpuqu.getRightCommandLabel();
            // Two nested rects stay pushed while the title is drawn. The second pop closes the
            // outer one after the subtitle.
            AppTHQpuqu.pushRect(837530157069L, 0, 0);
            AppTHQpuqu.pushRect(1408212407615500L, 0, 0);
            AppTHQpuqu.drawText(8, string, 6);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.pushRect(24770635474665484L, 0, 0);
            AppTHQpuqu.drawText(8, string2, 10);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.popTranslate();
        }
    }

    public static final void drawInfoPanel(String string) {
        AppTHQpuqu.pushRect(10133511485259788L, 0, 0);
        AppTHQpuqu.drawText(8, string, 3);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.pushRect(18296337345609736L, 0, 0);
        int n = AppTHQpuqu.counters[1];
        int n2 = AppTHQpuqu.counters[0];
        // A zero total would divide by zero below, so the bar is drawn full instead.
        if (n2 == 0) {
            n = 1;
            n2 = 1;
        }
        // Bar width is one eighth of the screen plus seven eighths scaled by
        // counters[1]/counters[0]. For example, width 160 at 1 of 2 gives 20 + 140 / 2 = 90; at 2
        // of 2 it gives 160; at 0 it gives 20.
        Graphics graphics = AppTHQpuqu.graphics;
        // width of the filled part of the progress bar
        int n4 = (screenWidth >> 3) + (screenWidth * n * 7 >> 3) / n2;
        AppTHQpuqu.drawScreenBox(0, false);
        AppTHQpuqu.fillRectColored(graphics, 1, 1, screenWidth - 3, screenHeight - 3, 3355443);
        AppTHQpuqu.drawVLineColored(graphics, 1, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawVLineColored(graphics, screenWidth - 2, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawHLineColored(graphics, 2, screenHeight - 2, screenWidth - 3, 4473924);
        AppTHQpuqu.drawVLineColored(graphics, 1, 2, 3, 3355443);
        AppTHQpuqu.drawVLineColored(graphics, screenWidth - 2, 2, 3, 3355443);
        AppTHQpuqu.fillRectColored(graphics, 2, 2, screenWidth - 4, 2, 2236962);
        AppTHQpuqu.drawVLineColored(graphics, 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawVLineColored(graphics, n4 - 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawHLineColored(graphics, 1, screenHeight - 2, n4 - 1, 1162222);
        AppTHQpuqu.drawHLineColored(graphics, 2, 1, n4 - 2, 1136025);
        AppTHQpuqu.drawHLineColored(graphics, 2, 4, n4 - 2, 21896);
        AppTHQpuqu.drawHLineColored(graphics, 2, 5, n4 - 2, 1149115);
        AppTHQpuqu.fillRectColored(graphics, 2, 2, n4 - 3, 2, 2241382);
        AppTHQpuqu.drawVLineColored(graphics, 1, 2, 3, 1136025);
        AppTHQpuqu.drawVLineColored(graphics, n4 - 1, 2, 3, 1136025);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawStatusPair(boolean bl) {
        boolean bl2 = AppTHQpuqu.getTileValue(AppTHQpuqu.getCellSize(bonusState), AppTHQpuqu.getCurrentValue(), 2) != 0;
        // Thresholds differ: the main screen needs more than 400 of remaining time, the icons 150
        // or more, or an unblocked move.
        if (AppTHQpuqu.getElapsedTime() > 400) {
            AppTHQpuqu.drawMainScreen(bl, true, bl2, false);
        }
        if (AppTHQpuqu.getElapsedTime() >= 150 || !AppTHQpuqu.isMoveBlocked()) {
            AppTHQpuqu.drawStateIcon(bl2, true);
            // The second icon and text appear only when column 3 of the card's tile row is not
            // negative.
            if (AppTHQpuqu.getTileValue(AppTHQpuqu.getCellSize(bonusState), AppTHQpuqu.getCurrentValue(), 3) >= 0) {
                AppTHQpuqu.drawStateIcon(!bl2, false);
            }
            AppTHQpuqu.drawStateText(bl2, true);
            if (AppTHQpuqu.getTileValue(AppTHQpuqu.getCellSize(bonusState), AppTHQpuqu.getCurrentValue(), 3) >= 0) {
                AppTHQpuqu.drawStateText(!bl2, false);
            }
        }
    }

    public static final void drawMainScreen(boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        // Nothing is drawn when both screen15Choice are set.
        if (bl && bl4) {
            return;
        }
        String string = null;
        if (!bl) {
            string = AppTHQpuqu.screenTitle();
            AppTHQpuqu.layoutText(bl4 ? 7881428204847235L : 5911060419051570L, 0, 0, string, true, true);
        }
        Graphics graphics = AppTHQpuqu.graphics;
        if (bl4) {
            string = AppTHQpuqu.screenTitle();
            if (AppTHQpuqu.isTextTruncated()) {
                AppTHQpuqu.setClip(-8, -9, 16, 18);
            } else {
                AppTHQpuqu.pushRect(5629589737439385L, 0, 0);
            }
        } else {
            AppTHQpuqu.pushRect(4503655471382592L, 0, 0);
        }
        // Two boxes, one inset 5 pixels horizontally and one vertically, leave the corners open.
        // The four drawFrameAt calls below fill them.
        AppTHQpuqu.drawBox(5, 0, screenWidth - 10, screenHeight, 0xFFFFFF, 2234151, (byte) 3);
        AppTHQpuqu.drawBox(0, 5, screenWidth, screenHeight - 10, 0xFFFFFF, 2234151, (byte) 12);
        AppTHQpuqu.drawFrameAt(graphics, 61, 0, 0, 0);
        AppTHQpuqu.drawFrameAt(graphics, 61, 0, screenHeight - 5, 1);
        AppTHQpuqu.drawFrameAt(graphics, 61, screenWidth - 5, screenHeight - 5, 2);
        AppTHQpuqu.drawFrameAt(graphics, 61, screenWidth - 5, 0, 3);
        AppTHQpuqu.popTranslate();
        Layer layer = AppTHQpuqu.findLayer();
        AppTHQpuqu.syncScroll();
        if (!bl) {
            if (!AppTHQpuqu.isTextTruncated() && layer != null) {
                AppTHQpuqu.pushRect(bl4 ? 7881428204847235L : 5911060419051570L, 0, 0);
                layer.draw(AppTHQpuqu.graphics, 0, 0);
                AppTHQpuqu.popTranslate();
            } else {
                AppTHQpuqu.setClip(0, 0, 0, 0);
                AppTHQpuqu.drawText(AppTHQpuqu.graphics, 0, 0, screenWidth, screenHeight, string, 0, 0, 3);
                AppTHQpuqu.popTranslate();
            }
            if (bl2) {
                AppTHQpuqu.pushRect(bl3 ? 8444575719227400L : 39406823157399560L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 60, 0, 0, bl3 ? 0 : 1);
                AppTHQpuqu.popTranslate();
            }
        } else {
            AppTHQpuqu.storeScroll();
        }
        if (!AppTHQpuqu.isTextTruncated() && layer != null) {
            if (Layer.hasMore()) {
                AppTHQpuqu.pushRect(bl4 ? 23925488984850435L : 23925441740210179L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 0);
                AppTHQpuqu.popTranslate();
            }
            // When Layer.isMovable is false, the second marker and its popTranslate are skipped,
            // which matches its own pushRect being skipped.
            if (!Layer.isMovable) {
                return;
            }
            AppTHQpuqu.pushRect(bl4 ? 23926073100402691L : 23925677963411459L, 0, 0);
            AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 2);
            AppTHQpuqu.popTranslate();
        }
    }

    private static final void drawStateIcon(boolean bl, boolean bl2) {
        AppTHQpuqu.pushRect(bl ? 3659539771883562L : 35466212140187690L, 0, 0);
        AppTHQpuqu.renderPanel(bl2);
        AppTHQpuqu.popTranslate();
    }

    private static final void drawStateText(boolean bl, boolean bl2) {
        AppTHQpuqu.pushRect(bl ? 563495418069016L : 32370167786373144L, 0, 0);
        AppTHQpuqu.drawText(graphics, 0, 0, screenWidth, screenHeight, AppTHQpuqu.getStatusText(bl2), 8, 8, 1 | 0x10);
        AppTHQpuqu.popTranslate();
    }

    public static final int getMenuOffset() {
        int n = AppTHQpuqu.getCellPixel(player.location, false);
        // Returns -52 when the player's cell pixel is below 104, else 52.
        return 52 * (n < 104 ? -1 : 1);
    }

    public static void handleNavigation() {
        boolean bl2 = AppTHQpuqu.currentScreen == 45;
        int n2 = AppTHQpuqu.getChoiceCount();
        int stateValue = AppTHQpuqu.getCurrentChoice();
        int n = bl2 ? AppTHQpuqu.moveIndexByArrows(stateValue, n2, false) : AppTHQpuqu.moveIndexByKeys(stateValue, n2, false);
        if (stateValue != n) {
            boolean bl3;
            if (n2 == 2) {
                bl3 = n == 0;
            } else {
                // True when the move went backward, counting wrap-around. With limit 5, 4 -> 0
                // counts as forward and 0 -> 4 as backward. With only two values, landing on 0
                // counts as backward.
                bl3 = !(stateValue <= n && (stateValue != 0 || n != n2 - 1) || n == 0 && stateValue == n2 - 1);
            }
            AppTHQpuqu.requestRepaint(true);
            // Under key input, reaching getMaxPartySize keeps the earlier menuAnimY rather than
            // restarting it.
            boolean bl5 = !bl2 && AppTHQpuqu.getCurrentChoice() == AppTHQpuqu.getVisibleRows();
            if (bl2) {
                // Direction bits read later through hasFlagBit: arrow input sets 8 or 2, key input
                // sets 1 or 4.
                AppTHQpuqu.setMenuMode(bl3 ? 8 : 2, bl5);
            } else {
                AppTHQpuqu.setMenuMode(bl3 ? 1 : 4, bl5);
            }
            // A limit of 0 sets the value directly; otherwise it goes through storeStateValue.
            if (AppTHQpuqu.getChoiceLimit(n) == 0) {
                AppTHQpuqu.setCurrentChoice(n);
                return;
            }
            AppTHQpuqu.storeStateValue(n);
        }
    }

    public static final boolean updateSelectionState() {
        int n;
        // menuAnimX holds the value recorded by the last setMenuMode, so this only fires once per
        // change. setMenuMode records the new value again.
        if ((n = AppTHQpuqu.getCurrentChoice()) != menuAnimX) {
            int n3;
            boolean bl;
            if ((n3 = AppTHQpuqu.getChoiceCount()) == 2) {
                bl = n == 0;
            } else {
                bl = !(menuAnimX <= n && (menuAnimX != 0 || n != n3 - 1) || n == 0 && menuAnimX == n3 - 1);
            }
            AppTHQpuqu.setMenuMode(bl ? 1 : 4, dialogOpen || AppTHQpuqu.getCurrentChoice() >= AppTHQpuqu.getVisibleRows() - 1);
            // dialogOpen is a one-shot request to keep menuAnimY. It is cleared after its first use.
            dialogOpen = false;
            return true;
        }
        return false;
    }

    /**
     * Stores the direction bits and the current value. When bl is false it restarts menuAnimY
     * from the current frame time.
     */
    public static final void setMenuMode(int n, boolean bl) {
        menuAnimFrame = n;
        menuAnimX = AppTHQpuqu.getCurrentChoice();
        if (!bl) {
            menuAnimY = AppTHQpuqu.getClockTime();
        }
    }

    public static final boolean hasFlagBit(int n) {
        if ((menuAnimFrame & n) != 0) return true;
        return false;
    }

    // Milliseconds since setMenuMode last restarted menuAnimY: the carousel of screen 45 slides
    // for the first 300.
    public static final int getTransitionTime() {
        return getClockTime() - menuAnimY;
    }

    public static final void showPrompt(String string, boolean bl) {
        AppTHQpuqu.toggleMenu(bl);
        AppTHQpuqu.drawMessage(string);
        AppTHQpuqu.drawStatusBlock();
    }

    // A text panel has the focus over the screen, as on the hero's choice.
    public static boolean isPopupVisible() {
        return opponentActive;
    }

    public static boolean isUnlocked() {
        // Autoplay locks the interactive parts drawn by the refresh and prompt methods.
        if (AppTHQpuqu.menuChanged) return false;
        return true;
    }

    public static final int getMaxValue() {
        return Integer.MAX_VALUE;
    }

    public static final void refreshMenuA() {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showPrompt(AppTHQpuqu.getString(13), false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawCarousel();
    }

    public static final void refreshMenuB() {
        if (AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showPrompt(null, false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawHeroSelect();
    }

    public static final void updatePrompt(String string, boolean bl, boolean bl2, boolean bl3, boolean bl4) {
        boolean bl5 = AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl4);
            }
        }
        // The list is drawn when the selection changed or the screen is ready, and either there
        // are no cards outside autoplay or bit 4 of the active mask is set.
        if ((bl5 || AppTHQpuqu.isInputBlocked()) && (!AppTHQpuqu.menuChanged && !AppTHQpuqu.hasCards() || (AppTHQpuqu.getActiveMask() & 4) != 0)) {
            AppTHQpuqu.drawMenuList(bl3, bl2);
        }
    }

    public static final void showLabelPair(String string, String string2, boolean bl, boolean bl2) {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            if (bl) {
                AppTHQpuqu.drawHudTop(true);
                AppTHQpuqu.drawMessage(string);
            } else {
                AppTHQpuqu.showPrompt(string, bl2);
            }
            if (AppTHQpuqu.isUnlocked()) {
                AppTHQpuqu.drawItemScreen(string2, true);
                AppTHQpuqu.renderFrame(true);
            }
            AppTHQpuqu.drawStatusBlock();
        }
    }

    public static final void showPromptOrMessage(String string, boolean bl, boolean bl2) {
        if (bl) {
            AppTHQpuqu.drawGameScreen(true);
            return;
        }
        AppTHQpuqu.showPrompt(string, bl2);
    }

    public static final void showItemAction(String string, boolean bl, byte by, boolean bl2, int n, boolean bl3) {
        if (AppTHQpuqu.isInputBlocked()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl3);
            }
        }
        if (AppTHQpuqu.isUnlocked() && AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showNotice(AppTHQpuqu.screenTitle(), by, bl2, n);
        }
    }

    public static final void showItemAction2(String string, String string2, boolean bl, boolean bl2, byte by, boolean bl3) {
        if (AppTHQpuqu.isInputBlocked()) {
            if (bl) {
                AppTHQpuqu.drawGameScreen(true);
            } else {
                AppTHQpuqu.showPrompt(string, bl3);
            }
        }
        if (!AppTHQpuqu.hasCards() && AppTHQpuqu.isInputBlocked()) {
            // A null second string falls back to the app title.
            if (string2 != null) {
                AppTHQpuqu.showNotice(string2, by, bl2, 0);
                return;
            }
            AppTHQpuqu.showNotice(AppTHQpuqu.screenTitle(), by, bl2, 0);
        }
    }

    public static final void renderScreenLayer(String string, boolean bl, boolean bl2, boolean bl3) {
        // dialogConfirmed is set only for the duration of this drawing.
        dialogConfirmed = true;
        if (bl) {
            if (AppTHQpuqu.isInputBlocked()) {
                if (bl2) {
                    AppTHQpuqu.drawGameScreen(true);
                } else {
                    AppTHQpuqu.showPrompt(null, bl3);
                }
                AppTHQpuqu.setComboLevel(AppTHQpuqu.getElapsedTime() > 150 ? 1 : 0);
            }
        } else {
            // Without a prompt, the screen is cleared to black before the panel.
            AppTHQpuqu.graphics.setColor(0);
            AppTHQpuqu.fillRect(graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        }
        AppTHQpuqu.drawInfoPanel(string);
        dialogConfirmed = false;
    }

    public static final void setComboLevel(int n) {
        // A redraw is requested only on the 0 -> 1 transition.
        if (dialogResult == 0 && n == 1) {
            AppTHQpuqu.requestRepaint(true);
        }
        dialogResult = n;
        AppTHQpuqu.fillPattern(62, n, 0);
    }

    // A quest's step: the place behind, the speakers and the step's text in the message box.
    public static final void drawShop() {
        AppTHQpuqu.showResult(false, false);
    }

    public static final void showResult(boolean bl, boolean bl2) {
        AppTHQpuqu.showPrompt(null, bl2);
        // Strictly above 150 here, so at exactly 150 with the move blocked the combo screen12Choice is 0
        // while drawStatusPair still draws the icons.
        boolean bl3 = AppTHQpuqu.getElapsedTime() > 150 || !AppTHQpuqu.isMoveBlocked();
        int n = bl3 ? 1 : 0;
        AppTHQpuqu.setComboLevel(n);
        AppTHQpuqu.drawStatusPair(bl);
        AppTHQpuqu.drawStatusBlock();
    }

    public static final void drawGameScreen(boolean bl) {
        AppTHQpuqu.drawHudTop(true);
        AppTHQpuqu.prepareScreen(bl);
        // Particle layer 0 draws beneath the floating entryNames and layer 1 above them.
        Particle.removeLayer(0);
        entrySelection = 0;
        Graphics graphics2 = AppTHQpuqu.graphics;
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        int n6 = AppTHQpuqu.childNode.elapsed;
        entryIndex = 0;
        for (int n = 0; n < entryCount; n++) {
            int[] nArray = entryValues[n];
            if (n6 != entryScroll) {
                // Label y is fixed point with 12 fraction bits, so each childNode change lifts the
                // label by 8192 >> 12 = 2 pixels. It moves at most once per frame, because
                // entryScroll is only updated after the loop.
                nArray[4] -= 8192;
            }
            int n9 = nArray[4] >> 12;
            // entryIndex is taken before the expiry test, so a label expiring this frame still
            // counts toward it.
            if (nArray[5] == 0) {
                entryIndex = AppTHQpuqu.max(entryIndex, n9 + AppTHQpuqu.getLineHeight(nArray[2]));
            }
            // A label stays while childNode minus its start is within its lifetime and its top is not
            // above the panel. Otherwise it is removed right here.
            if (n6 - nArray[0] <= nArray[1] && n9 >= 0) {
                int n8 = nArray[2];
                int n10 = AppTHQpuqu.measureText(n8, entryNames[n]);
                AppTHQpuqu.drawText(graphics2, nArray[3] - (n10 >> 1), n9, screenWidth, screenHeight, entryNames[n], n8, n8, 0x10 | (n10 >= screenWidth - 2 ? 1 : 4));
            } else {
                // expired label: move the last one into its slot
                int n19 = n;
                entryCount--;
                boolean moved;
                if (entryCount > n19) {
                    entryNames[n19] = entryNames[entryCount];
                    for (int k = 0; k < 6; k++) {
                        entryValues[n19][k] = entryValues[entryCount][k];
                    }
                    entryValues[entryCount][1] = 0;
                    entryValues[entryCount][0] = 0;
                    moved = true;
                } else {
                    moved = false;
                }
                if (moved) {
                    n--;
                }
            }
        }
        entryScroll = n6;
        AppTHQpuqu.popTranslate();
        Particle.removeLayer(1);
        if (AppTHQpuqu.hasCards() && AppTHQpuqu.isMenuScreen()) {
            AppTHQpuqu.setComboLevel(1);
            AppTHQpuqu.drawMainScreen(true, false, false, true);
        }
        AppTHQpuqu.drawStatusBlock();
    }

    public static final void drawHudTop(boolean bl) {
        // Pattern frame 2 while turnState is set, 1 within 300 ticks of viewTargetY, else 0.
        // currentScreen 19 or 81 forces 0.
        int n2 = turnState == 0 ? (AppTHQpuqu.childNode.elapsed - viewTargetY <= 300 ? 1 : 0) : 2;
        if (AppTHQpuqu.currentScreen == 19 || AppTHQpuqu.currentScreen == 81) {
            n2 = 0;
        }
        if (bl) {
            AppTHQpuqu.pushTranslate(0, 0, 176, 214, 0, 0);
            AppTHQpuqu.fillPattern(36, n2, 0);
            AppTHQpuqu.popTranslate();
        }
        AppTHQpuqu.pushRect(837530157062L, 0, 0);
        AppTHQpuqu.fillPattern(36, n2, -16);
        AppTHQpuqu.popTranslate();
    }

    public static String getAnimLabel() {
        // Variant 0 maps to string 134, 1 to 133, and any other value to 132.
        return AppTHQpuqu.getString(screen45Choice == 0 ? 134 : screen45Choice == 1 ? 133 : 132);
    }

    public static final void loadGameLink() {
        String string;
        // The comparison is case-sensitive, so only the exact text TRUE enables the link.
        // dialogText stays null if GameUrl- for this key is absent.
        if ((string = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(string)) {
            dialogWaiting = true;
            String string3 = AppTHQpuqu.getTextResourceName();
            dialogText = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(string3).toString());
            String string5;
            if ((string5 = instance.getAppProperty(new StringBuffer().append("GameLinkName-").append(string3).toString())) != null) {
                // Only the link name goes through escape decoding; the URL is used as read.
                dialogTitle = AppTHQpuqu.decodeUnicodeEscapes(string5);
            }
            return;
        }
        dialogWaiting = false;
    }

    public static boolean isGameLinkEnabled() {
        return dialogWaiting;
    }

    public final void openGameLink() {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served. buildInfoText picks its message from this. Any exception leaves dialogBlocked
            // unchanged.
            dialogBlocked = platformRequest(dialogText);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static void runPendingAction() {
        AppTHQpuqu.queueEnd();
    }

    public final void flushQueue() {
        AppTHQpuqu.processEvents();
    }

    public static String buildInfoText() {
        AppTHQpuqu.formatStringText(null);
        if (dialogBlocked) {
            textBuffer.append(AppTHQpuqu.getString(612));
        } else {
            textBuffer.append(AppTHQpuqu.getString(611));
        }
        // Placeholder 0 is filled with the link URL.
        AppTHQpuqu.replacePlaceholder(textBuffer, 0, dialogText);
        return textBuffer.toString();
    }

    public static boolean isSupported() {
        return true;
    }

    public static void releaseResources() {
        AppTHQpuqu.shutdown();
    }

    public static final boolean isDisabledA() {
        return false;
    }

    public static final boolean isDisabledB() {
        return false;
    }

    public static final int getItemValue(boolean bl) {
        if (AppTHQpuqu.isStateSixteen()) {
            return AppTHQpuqu.computeBlockingScore();
        }
        if (bl) return 0;
        return 73;
    }

    public static final int computeWidthHint(int n) {
        if (!AppTHQpuqu.isStateSixteen()) return 0;
        return AppTHQpuqu.computeScoreDelta(n) + 3;
    }

    public static final int scaleH(int n) {
        return n;
    }

    public static final int scaleI(int n) {
        return n;
    }

    public static final int getFrameOffset(int n) {
        return AppTHQpuqu.firstVisibleRow(AppTHQpuqu.getVisibleRows());
    }

    public static final int scaleK(int n) {
        return n;
    }

    public static final int getCurrentState() {
        return AppTHQpuqu.getCurrentChoice();
    }

    public static final int getStateAt(int n) {
        return AppTHQpuqu.getChoiceLimit(n);
    }

    public static final String getStateNameAt(int n) {
        return AppTHQpuqu.getChoiceLabel(n);
    }

    public static void resetPendingKey() {
        AppTHQpuqu.setPendingCommand(78);
    }

    public static void clearPendingKey() {
        AppTHQpuqu.setPendingCommand(78);
    }

    public static final void prepareScreen(boolean bl) {
        AppTHQpuqu.renderPending();
        AppTHQpuqu.drawSpellGrid(true, false);
        AppTHQpuqu.drawCursorLayer();
        AppTHQpuqu.drawSpellSlot();
        AppTHQpuqu.drawBottomButtons(bl);
        // Drawing layers 3 and 4 also ends the wait for input.
        if (Settings.enabled) {
            AppTHQpuqu.drawLayer(3);
            AppTHQpuqu.drawLayer(4);
            bufferReady = false;
        }
        if (!animationDone) return;
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        AppTHQpuqu.drawText(8, AppTHQpuqu.getString(2), 3);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawCorners() {
        Graphics graphics = AppTHQpuqu.graphics;
        AppTHQpuqu.drawDivider(17, 196, 142);
        AppTHQpuqu.pushRect(4785315131555981L, 0, 0);
        graphics.setColor(0);
        AppTHQpuqu.fillRect(graphics, 0, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, 0, screenHeight - 2, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 6, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 3, screenHeight - 2, 6, 6);
        AppTHQpuqu.drawFrame((byte) 1, true, -1);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        AppTHQpuqu.graphics.setColor(0);
        AppTHQpuqu.fillRect(AppTHQpuqu.graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        graphics.setColor(4666935);
        // 8x8 grid with 17-pixel cells
        int n = 8;
        // Lines fall at n * 17 - 1 for n from 7 down to 0, that is 118 down to -1. 136 is 8 * 17.
        while (--n >= 0) {
            AppTHQpuqu.drawHorizontalLine(graphics, 0, n * 17 - 1, 136);
            AppTHQpuqu.drawVerticalLine(graphics, n * 17 - 1, 0, 136);
        }
        AppTHQpuqu.popTranslate();
    }

    public static final void drawCursorLayer() {
        // Returns before pushRect, so no popTranslate is owed on this path.
        if (turnState != 0 && mapWidth == -1) return;
        AppTHQpuqu.pushRect(11534544L, 0, 0);
        AppTHQpuqu.updateCursorPixel();
        int n2 = 17 + (int) (randomSeed >> 32);
        int n3 = 56 + (int) randomSeed;
        if (AppTHQpuqu.childNode.elapsed - viewX <= 100 && AppTHQpuqu.currentScreen == 60) {
            // viewY bits give +1 for 2 and -1 for 8 horizontally, and +1 for 4 and -1 for 1
            // vertically. These match the arrow bits drawn below. Horizontal takes precedence.
            int n6 = ((viewY & 2) == 0 ? 0 : 1) + ((viewY & 8) == 0 ? 0 : -1);
            if (n6 != 0) {
                // Arithmetic shift rounds down, so the nudge is 17 >> 3 = 2 pixels one way and -17
                // >> 3 = -3 the other.
                n2 += n6 * 17 >> 3;
            } else {
                int n4 = ((viewY & 4) == 0 ? 0 : 1) + ((viewY & 1) == 0 ? 0 : -1);
                if (n4 != 0) {
                    n3 += n4 * 17 >> 3;
                }
            }
        }
        boolean bl2 = turnState == 0;
        boolean bl3 = !effectActive && !animating;
        int n7 = 2;
        int n8 = AppTHQpuqu.childNode.elapsed - viewTargetY;
        if (!bl2 || n8 > 300) {
            // While turnState is 0, the frame border shrinks from 4 to 2 between 300 and 600 ticks
            // after viewTargetY. For example, at 450 it is 2 + (150 << 1) / 300 = 3. Before 300 ticks
            // nothing is drawn.
            if (bl2 && 300 < n8 && n8 <= 600) {
                n7 = 2 + (600 - n8 << 1) / 300;
            }
            if (!bl2 || AppTHQpuqu.currentScreen != 61) {
                // The frame box starts n7 - 1 pixels before the cell and is 16 + 2 * n7 wide, so
                // it surrounds a 16-pixel cell.
                int n9 = n2 - n7 + 1;
                int n = n3 - n7 + 1;
                AppTHQpuqu.pushTranslate(n9, n, 16 + (n7 << 1), 16 + (n7 << 1), n9, n);
                AppTHQpuqu.drawFrame(0, 0, screenWidth, screenHeight, bl3 ? (bl2 ? (byte) 0 : (byte) 1) : (byte) 2);
                AppTHQpuqu.popTranslate();
            }
            if (mapWidth != -1) {
                int n10 = mapSize >> 3;
                int n11 = mapSize & 7;
                int n13 = AppTHQpuqu.sinScaled(AppTHQpuqu.childNode.elapsed >> 1, 1);
                if (bl2) {
                    // Arrows are offered only toward cells inside the 8x8 board: 1 above, 4 below,
                    // 2 right, 8 left.
                    if (n10 > 0) {
                        AppTHQpuqu.drawCursor(1, n2, n3, bl2, bl3, n13);
                    }
                    if (n10 < 7) {
                        AppTHQpuqu.drawCursor(4, n2, n3, bl2, bl3, n13);
                    }
                    if (n11 < 7) {
                        AppTHQpuqu.drawCursor(2, n2, n3, bl2, bl3, n13);
                    }
                    if (n11 > 0) {
                        AppTHQpuqu.drawCursor(8, n2, n3, bl2, bl3, n13);
                    }
                } else {
                    int n12;
                    if ((n12 = AppTHQpuqu.currentMoveIndex()) >= 0) {
                        AppTHQpuqu.drawCursor(cellInfo[n12][2], n2, n3, bl2, bl3, n13);
                    }
                }
            }
        }
        AppTHQpuqu.popTranslate();
    }

    public static final boolean isFaceDownAt(boolean flag, byte location) {
        byte index;
        if ((index = findCellIndex(location)) >= 0) {
            // Index is never negative here, so flag true asks for a non-negative type and flag
            // false for a negative one. With no card at the location both answers are false.
            return flag ? index < 0 || slotTypes[index] >= 0 : index >= 0 && slotTypes[index] < 0;
        }
        return false;
    }

    /**
     * Removal moves the last card into the freed slot, so hand order is not kept. An index past
     * the last card is ignored.
     */
    public static final void removeCard(int index) {
        if (index > bonusIndex - 1) {
            return;
        }
        if (bonusIndex > 1) {
            copyCard(index, bonusIndex - 1);
        }
        bonusIndex--;
    }

    private static final void copyCard(int target, int source) {
        // This is tested before the source/target comparison, so removing the last card of a
        // larger hand still clears bonusState.
        if (bonusState == target) {
            bonusState = -1;
        }
        // Every per-card array is copied here. A new per-card field has to be added too, or
        // removals leave stale values behind.
        if (source != target) {
            slotTypes[target] = slotTypes[source];
            slotLevels[target] = slotLevels[source];
            slotCounts[target] = slotCounts[source];
            slotIndices[target] = slotIndices[source];
            slotStates[target] = slotStates[source];
            for (int i = 0; i < 4; ++i) {
                slotGrid[target][i] = slotGrid[source][i];
            }
            slotPositions[target][0] = slotPositions[source][0];
            slotPositions[target][1] = slotPositions[source][1];
            slotFlags[target] = slotFlags[source];
            slotTimers[target] = slotTimers[source];
        }
    }

    public static boolean isAtHome() {
        return isFinishable(player.location);
    }

    public static boolean isCardListFull() {
        return bonusIndex >= 3;
    }

    public static boolean isAtQuestLocation() {
        return containsCell(player.location);
    }

    public static boolean canAcceptCard() {
        // Refuses only when a story card applies and at least 4 visited bits are set.
        if (!noStoryCard() && bitCount(player.visitedLocations) >= 4) {
            return false;
        }
        return true;
    }

    public static final boolean noStoryCard() {
        // A story card applies only while one is pending and the player's level does not exceed
        // its table limit.
        if (slotMode >= 0 && player.level <= getTileValue(11, slotMode, 12)) {
            return false;
        }
        return true;
    }

    public static void showStoryCardInfo() {
        addCell(slotMode);
    }

    public static void hideCardInfo() {
        addCell((byte) -1);
    }

    public static void finishCardStep() {
        if (slotLocked) {
            advanceCell(false);
            // Once the stage has advanced, being away from the new target drops the active card.
            if (player.location != activeTarget()) {
                bonusState = -1;
            }
        }
        slotLocked = false;
        refreshMarkers();
    }

    // The map's place markers follow the quests: the screen is drawn again.
    public static void refreshMarkers() {
        requestRepaint(true);
    }

    public static boolean isActiveStoryCard() {
        return bonusState >= 0 && slotTypes[bonusState] == 0;
    }

    // Back to the screen this one was opened from.
    public static void closeCurrentScreen() {
        navigate(-4);
    }

    public static void confirmMessage() {
        closeCurrentScreen();
    }

    public static void flushEventsAndClose() {
        while (canMoveForward()) {
            incrementCurrent();
        }
        closeCurrentScreen();
    }

    public static void dismissMessage() {
        closeCurrentScreen();
    }

    public static void flushEventsAndAdvance() {
        while (canMoveForward()) {
            incrementCurrent();
        }
        // Needs an active card. Type 18 is not advanced.
        if (slotTypes[bonusState] != 18) {
            advanceCell(true);
        }
        closeCurrentScreen();
    }

    public static void closeAndClearParticles() {
        closeCurrentScreen();
        Particle.count = 0;
    }

    private static final boolean isActiveCardType(int type) {
        return bonusState >= 0 && slotTypes[bonusState] == type;
    }

    /**
     * The type is read before playCard and removeCard, since removal can clear bonusState.
     */
    public static void turnInActiveCard() {
        boolean wasType17 = isActiveCardType(17);
        while (canMoveForward()) {
            incrementCurrent();
        }
        // playCard takes its rewards through bonusState, so it must run before removeCard.
        playCard(bonusState);
        removeCard(bonusState);
        if (wasType17) {
            Particle.spawnPair();
        }
    }

    public static void startCardHere() {
        if (findCellIndex(player.location) >= 0) {
            setCurrentIndex(findCellIndex(player.location));
            advanceCell(true);
        }
    }

    public static void acknowledgeLevelUp() {
        fireEvent((byte) 11);
        clearLevelMark();
    }

    public static boolean canUseActiveWaypoint() {
        return activeHasWaypoint();
    }

    public static boolean isAtActiveDestination() {
        if (bonusState < 0) {
            return false;
        }
        return player.location == slotIndices[bonusState];
    }

    public static boolean isAtActiveTarget() {
        if (bonusState >= 0 && slotTypes[bonusState] < 0) {
            return false;
        }
        return player.location == activeTarget();
    }

    public static boolean isOnWaypointStage() {
        if (bonusState < 0) {
            return false;
        }
        return slotStates[bonusState] == 1 && activeHasWaypoint();
    }

    public static final boolean activeHasWaypoint() {
        return hasWaypoint(bonusState);
    }

    public static final boolean hasWaypoint(byte index) {
        if (index < 0) {
            return false;
        }
        // slotFlags is checked to be below 4 before waypointOf indexes slotGrid, whose rows hold 4
        // entries.
        return slotStates[index] == 1 && slotFlags[index] < 4 && waypointOf(index) != -1;
    }

    public static final byte activeSource() {
        return waypointOf(bonusState);
    }

    public static final byte waypointOf(int index) {
        if (index < 0) {
            return -1;
        }
        // Needs slotFlags[index] in 0..3.
        return slotGrid[index][slotFlags[index]];
    }

    public static final byte activeTarget() {
        return targetOf(bonusState);
    }

    public static final byte targetOf(int index) {
        if (index < 0) {
            return -1;
        }
        return locationFor(index, slotStates[index]);
    }

    public static final byte locationFor(int index, int stage) {
        byte cardIndex = (byte) index;
        // cards with a negative type always use their second location
        if (cardIndex >= 0 && slotTypes[cardIndex] < 0) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                return slotLevels[index];
            case 1:
                return slotCounts[index];
            case 2:
                return slotIndices[index];
            default:
                return -1;
        }
    }

    public static final int boundFor(boolean first) {
        return rewardOf(bonusState, first);
    }

    /**
     * Without an active card, the rewards last stored by playCard are returned.
     */
    public static final int rewardOf(int index, boolean first) {
        if (index < 0) {
            if (first) {
                return dragX;
            }
            return dragY;
        }
        return slotPositions[index][first ? 0 : 1];
    }

    public static boolean isAwayFromHome() {
        return !isFinishable(player.location);
    }

    public static boolean canStartStoryHere() {
        return !hasSelection() && isStoryLocationHere();
    }

    public static final boolean isStoryLocationHere() {
        return isLinkedTo(player.location);
    }

    public static final boolean isFreeCardLocation(byte location) {
        byte type;
        if ((type = firstFreeCard()) >= 0 && (getTileValue(11, type, 0) == location || getTileValue(11, type, 2) == location || getTileValue(11, type, 8) == location)) {
            return true;
        }
        return false;
    }

    public static final boolean isLinkedTo(byte location) {
        // True only when the next story card starts here and is not already the first regular card
        // in the hand.
        return slotMode >= 0 && getTileValue(11, slotMode, 0) == location && firstFreeCard() != slotMode;
    }

    /**
     * Returns a card type, not a hand index. It is -1 when the hand is empty or holds only
     * negative-type cards.
     */
    public static final byte firstFreeCard() {
        byte type = -1;
        for (byte index = 0; index < bonusIndex; index++) {
            if (!(index >= 0 && slotTypes[index] < 0)) {
                type = slotTypes[index];
                break;
            }
        }
        return type;
    }

    /**
     * Cards with a negative type still give rewards, but set no progress slotCounts and leave
     * slotMode alone.
     */
    public static final void playCard(byte index) {
        if (!(index >= 0 && slotTypes[index] < 0)) {
            // slotSelection is an int slotCounts set keyed by card type; hasWon tests slotCounts 18.
            slotSelection = (int) setBit((long) slotSelection, (long) slotTypes[index], true);
            // Once slotMode has reached 18 it becomes -1, otherwise it follows the played
            // type.
            slotMode = (byte) (slotMode >= 18 ? -1 : slotTypes[index] + 1);
            if (slotTypes[index] == 0) {
                bonusLevel = 2;
            }
        }
        // Rewards come from the active card via bonusState, not from index. With no active card the
        // previously stored values are reused.
        dragX = boundFor(true);
        dragY = boundFor(false);
        player.addExperience(dragX, false);
        player.addGold(dragY, false);
        fireEvent((byte) 14);
        Particle.count = 0;
        checkTutorial();
        // This is checked only after rewards are added; advanceLevel may raise several levels at
        // once.
        if (canLevelUp()) {
            advanceLevel();
        }
    }

    public static final boolean hasScore(int type) {
        return isBitSet((long) slotSelection, (long) type);
    }

    public static final boolean hasCardWith(int type, byte stage) {
        boolean found = false;
        for (int i = 0; i < bonusIndex; ++i) {
            if (slotTypes[i] != type || slotStates[i] != stage) continue;
            found = true;
            break;
        }
        return found;
    }

    public static boolean hasWon() {
        return hasScore(18);
    }

    public static String describeActive() {
        formatStringText(null);
        if (bonusState >= 0 && slotTypes[bonusState] < 0) {
            formatStringText(null);
            appendItemInfo(bonusState);
        } else {
            formatIntText(455 + slotTypes[bonusState]);
        }
        return textBuffer.toString();
    }

    public static int handCount() {
        return bonusIndex;
    }

    public static String describeCard(int index) {
        return describeCardText(index, true);
    }

    public static final String describeCardText(int index, boolean shorten) {
        byte cardIndex = (byte) index;
        if (cardIndex >= 0 && slotTypes[cardIndex] < 0) {
            formatIntText(454);
            replacePlaceholder(textBuffer, 0, getString(219 + getCellScore((byte) index)));
        } else {
            formatIntText(435 + slotTypes[index]);
        }
        if (shorten) {
            // For example, a 40-character text becomes its first 27 characters plus "...", 30 in
            // all.
            truncate(textBuffer, 30);
        }
        return textBuffer.toString();
    }

    // Cuts the text to maxLength characters, ending it with "..."
    private static final void truncate(StringBuffer buffer, int maxLength) {
        if (buffer.length() > maxLength) {
            // A maxLength below 3 would make setLength throw.
            buffer.setLength(maxLength - 3);
            buffer.append("...");
        }
    }

    public static int minPlayers() {
        return 1;
    }

    public static boolean canContinue2() {
        return canMoveForward() || canTakeQuest();
    }

    public static final void addCash(int amount) {
        comboCount += amount;
    }

    public static void startNewGame() {
        resetRunState();
    }

    public static final void resetRunState() {
        // The arrays are allocated only on the first call; later calls keep them and their
        // contents.
        if (movePaths == null) {
            movePaths = new byte[4][3];
        }
        if (pathSteps == null) {
            pathSteps = new byte[7];
        }
        moveEndTime = 0L;
        moveStep = 0;
        pathBlocked = false;
        moveStartTime = 0L;
        pathFound = true;
        compressedState = false;
        saveDirty = false;
        comboShown = false;
        resetCells();
        Particle.count = 0;
    }

    /**
     * The layout is: player, backup state, the writeProfile block, then moveStartTime and moveEndTime as 8
     * bytes each, moveStep, the 4x3 movePaths table row by row, pathBlocked as 0/1, pathLength,
     * cells and the saveBonus block. The fixed part between writeProfile and saveCells is
     * 8+8+1+12+1+1 = 31 bytes. This needs movePaths allocated, which resetRunState does.
     */
    public static final int saveGame(byte[] data, int offset) {
        int pos = player.save(data, offset);
        if (opponent == null) {
            opponent = new PlayerState();
        }
        pos = opponent.save(data, pos);
        // From here hoverPiece and opponent are the same object.
        hoverPiece = opponent;
        pos = writeProfile(data, pos);
        pos = writeLong(data, pos, moveStartTime);
        pos = writeLong(data, pos, moveEndTime);
        data[pos++] = moveStep;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                data[pos++] = movePaths[row][column];
            }
        }
        data[pos++] = (byte) (pathBlocked ? 1 : 0);
        data[pos++] = pathLength;
        pos = saveCells(data, pos);
        pos = saveBonus(data, pos);
        return passIntA(pos);
    }

    /**
     * Must read fields in exactly the order saveGame writes them. Afterwards hoverPiece and
     * opponent refer to the same loaded object.
     */
    public static final int loadGame(byte[] data, int offset) {
        PlayerState loaded = new PlayerState();
        int pos = loaded.load(data, offset);
        player = loaded;
        PlayerState loadedBackup = new PlayerState();
        pos = loadedBackup.load(data, pos);
        hoverPiece = loadedBackup;
        opponent = loadedBackup;
        pos = readProfile(data, pos);
        moveStartTime = readLong(data, pos);
        // readLong leaves pos unchanged, so its 8 bytes are skipped by hand.
        pos += 8;
        moveEndTime = readLong(data, pos);
        pos += 8;
        moveStep = data[pos++];
        if (movePaths == null) {
            movePaths = new byte[4][3];
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                movePaths[row][column] = data[pos++];
            }
        }
        pathBlocked = data[pos++] == 1;
        pathLength = data[pos++];
        // Cells and the second state block are read in the same order saveGame wrote them.
        int result = passIntB(loadBonus(data, loadCells(data, pos)));
        if (pathSteps == null) {
            pathSteps = new byte[7];
        }
        return result;
    }

    public static void clearSelection() {
        opponentActive = false;
        redrawSelector();
    }

    /**
     * The 8 entries form two halves of width/2 = 4. Vertical input jumps by 4 between halves, and
     * horizontal input stays inside the current half.
     */
    public final void handleDrag() {
        int width = gridWidth();
        int flags = getDirectionMask(false, true, true, true, true);
        int dx = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        int dy = ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
        // This is 1 when either timer check passes. It gates arming the flip flag and the
        // horizontal timer update.
        int pressed = !canScroll(true) && !canScroll(false) ? 0 : 1;
        // With the flip flag set, a vertical input switches halves (6 up to 2, 1 down to 5) and
        // clears the flag.
        if (opponentActive) {
            if (dy != 0) {
                opponentActive = false;
                setMenuMode(0, false);
                refreshScreens();
                if (dy > 0 && extraChoice >= width >> 1) {
                    extraChoice -= width >> 1;
                    return;
                }
                if (dy < 0 && extraChoice < width >> 1) {
                    extraChoice += width >> 1;
                    return;
                }
            } else if (dx != 0 && pressed != 0) {
                autoScroll();
                return;
            }
        } else if (getClockTime() - menuAnimY > 200) {
            int previous = extraChoice;
            // For example, extraChoice 2 with dy +1 becomes 6, and extraChoice 6 with dy +1 becomes 10, which the
            // next check pulls back to 6.
            extraChoice += (width >> 1) * dy;
            // A step past either end is undone, and the flip flag is armed instead when a timer
            // check passed.
            if (extraChoice < 0) {
                extraChoice += width >> 1;
                if (pressed != 0) {
                    opponentActive = true;
                }
            } else if (extraChoice >= width) {
                extraChoice -= width >> 1;
                if (pressed != 0) {
                    opponentActive = true;
                }
            }
            // Horizontal moves are clamped to the current half: extraChoice 5 plus 1 stays within 4..7, and
            // 7 plus 1 stays 7.
            if (extraChoice < width >> 1) {
                extraChoice = clamp(extraChoice + dx, 0, (width >> 1) - 1);
            } else {
                extraChoice = clamp(extraChoice + dx, width >> 1, width - 1);
            }
            refreshScreens();
            if (extraChoice != previous) {
                selectAndRedraw(flags, false);
            }
        }
    }

    public static final void selectAndRedraw(int flags, boolean flag) {
        setMenuMode(flags, flag);
        redrawSelector();
        requestRepaint(true);
    }

    private static final void redrawSelector() {
        openTextPanel(5, extraChoice & 3);
    }

    /**
     * extraChoice & 3 is the column inside a half, so the label is one of strings 264..267.
     */
    public static final String selectorLabel() {
        return getString(264 + (extraChoice & 3));
    }

    public final void createPlayer() {
        player = new PlayerState();
        // The column gives the kind, extraChoice 0..7 picks the name from strings 256..263, and extraChoice < 4 marks
        // the first half.
        byte kind = (byte) (extraChoice & 3);
        String name = getString(256 + extraChoice);
        boolean firstHalf = extraChoice < 4;
        player.init(name, kind, firstHalf, (byte) 1);
        resetPlayerCounts();
        learnClassSpells();
        resetRunState();
        adjustActiveEntry();
        compressedState = true;
        if (isFirstVisit()) {
            refreshBoardState();
        }
    }

    public static void openMenu() {
        resetMenu();
        showMenu();
    }

    // The game menu (screen 8), as the map's right soft key opens it.
    public static void showMenu() {
        navigate(8);
    }

    public static void closeMenu() {
        resetMenu();
    }

    public static boolean canDeal() {
        return pathFound || getProgress(17L) == 0;
    }

    public static boolean isDealAvailable() {
        return compressedState && !hasWon();
    }

    public static boolean isEmptyPile() {
        return pileSize() <= 0;
    }

    public static boolean canMoveLast() {
        return isBitSet((long) player.unlockedMask, (long) (screen45Choice + 4 - 4));
    }

    public static void restoreState() {
        opponent = hoverPiece;
    }

    public static final int pileSize() {
        return player == null ? 0 : bitCount(player.unlockedMask);
    }

    public static final void storeMove(byte location, byte level, boolean unlock) {
        if (opponent == null) {
            opponent = new PlayerState();
        }
        opponent.moveTo(location, level);
        if (unlock) {
            if (!opponent.isLocked()) {
                // Bit location - 4 is used, so locations 4..15 take bits 0..11. It is set only
                // when the backup state is not locked.
                player.unlockedMask = (int) setBit((long) player.unlockedMask, (long) (location - 4), true);
            }
        }
    }

    public static final void newPlayerState() {
        player = new PlayerState();
    }

    /**
     * Snapshots all 7 stats, giving isBelowMax its floor.
     */
    public static void copyCounts() {
        int i = 0;
        while (i < 7) {
            pathSteps[i] = player.stats[i];
            ++i;
        }
    }

    public static void handleTap() {
        if (playFirstCard()) {
            return;
        }
        if (opponentTargetX != slotChoice) {
            redrawSlot();
        }
        autoScroll();
    }

    public static void scrollSelection() {
        // Decreasing is offered only above the snapshot, and increasing only when the next step is
        // affordable.
        int flags = getDirectionMask(false, false, false, isBelowMax(), canBuyNext());
        // Bit 2 counts +1 and slotCounts 8 counts -1; both together cancel.
        int direction = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        if (direction != 0) {
            adjustCash(direction > 0, true, 1);
            setMenuMode(0, false);
            refreshScreens();
        }
    }

    public static void resetPlayerCounts() {
        player.resetStats();
    }

    private static final void redrawSlot() {
        openTextPanel(getChoiceLimit(0), slotChoice);
    }

    public static final String slotLabel() {
        return getString(202 + slotChoice);
    }

    public static boolean canFinishPile() {
        return isFinishable(player.location);
    }

    public static final boolean isFinishable(byte location) {
        return hasLink(location, (byte) 0) || hasLink(location, (byte) 3);
    }

    public static final void advanceLevel() {
        player.previousLevel = player.level;
        int gained = 0;
        // Counts each level, starting at the current one, whose threshold the experience already
        // meets. The result is capped at 20.
        for (int level = player.level; level <= 20 && levelThreshold(level) <= player.experience; level++) {
            gained++;
        }
        player.level = (byte) min(player.level + gained, 20);
        // Shift binds looser than minus, so this gives 4 points per level gained and at least 4:
        // going from 3 to 5 gives (5-3)<<2 = 8.
        player.skillPoints += max(4, player.level - player.previousLevel << 2);
        comboShown = true;
        learnClassSpells();
    }

    public static final void clearLevelMark() {
        player.previousLevel = player.level;
        comboShown = false;
    }

    public static boolean hasLevelMark() {
        if (comboShown) {
            fireEvent((byte) 9);
        }
        return comboShown;
    }

    public static final boolean canLevelUp() {
        // Never in demo mode, and never at or above level 20.
        return isDemoMode() ? false : player.level < 20 && player.experience >= levelThreshold(player.level);
    }

    public static final int levelThreshold(int level) {
        return getTileValue(14, level, 0);
    }

    public static int slotCount() {
        return 3;
    }

    public static String itemLabel(int index) {
        return getString(72 + index);
    }

    public static final boolean canBuyNext() {
        return isBuyable() && player.skillPoints >= getClassValue(slotChoice);
    }

    // A stat is a byte: it can be raised while it is below 127.
    public static boolean isBuyable() {
        return player.stats[slotChoice] < 127;
    }

    public static boolean hasScoreLeft() {
        return player.skillPoints > 0;
    }

    public static boolean canAffordSlot() {
        return getTrainingCost(slotChoice, player.stats[slotChoice]) <= player.gold;
    }

    public static void spendOne() {
        adjustCash(true, false, 1);
    }

    public static final void adjustCash(boolean increase, boolean useSkillPoints, int amount) {
        if (useSkillPoints) {
            // Raising spends getClassValue(slotChoice) skill points per unit, and lowering refunds
            // the same amount.
            player.skillPoints += getClassValue(slotChoice) * (increase ? -amount : amount);
        } else {
            // The gold price is looked up at the current stat level, or at the level amount lower
            // when decreasing.
            player.addGold(-getTrainingCost(slotChoice, player.stats[slotChoice] + (!increase ? -amount : 0)), false);
        }
        player.addStat(slotChoice, increase ? amount : -amount);
        requestRepaint(true);
        resetClock();
    }

    public static final boolean isBelowMax() {
        // Lowering is allowed only while a stat is above the copyCounts snapshot, so points spent
        // before the snapshot cannot be taken back.
        return pathSteps[slotChoice] < player.stats[slotChoice];
    }

    public static void clearDirty() {
        clearLevelMark();
    }

    public static int gridWidth() {
        return 8;
    }

    public static String tileLabel(int index) {
        return getString(256 + index);
    }

    // The level up's and the training's rows: the seven stats.
    public static int getSlotChoiceCount() {
        return 7;
    }

    public static String statusLabel(int index) {
        return getString(268 + index);
    }

    // Their kind (drawItemRow): 6 on the training, a point's gold at the training price; 7 on the
    // level up, its skill points.
    public static int getSlotChoiceLimit() {
        return isStateEighteen() ? 6 : 7;
    }

    public static void markPlaced() {
        pathBlocked = true;
        byte row = findLinkPair(findTargetLink(false), findTargetLink(true));
        byte stored;
        // -1 means no destination is stored for this row yet. One is chosen once and reused on
        // later calls.
        if ((stored = movePaths[row][2]) == -1) {
            byte free;
            if ((free = findFreeSlot()) != -1) {
                pathLength = opponent.kind;
                movePaths[row][2] = free;
                storeMove(free, player.level, false);
            }
        } else if (opponent.kind != stored) {
            pathLength = opponent.kind;
            storeMove(stored, player.level, false);
        }
        comboDone = false;
    }

    // Starts at a random slot in 4..15 and wraps around until an unlocked one is found.
    private static final byte findFreeSlot() {
        byte found = -1;
        byte slot = (byte) (4 + randomInt(12));
        // The 13 passes visit all 12 slots, the start slot twice. The result stays -1 when no slot
        // slotCounts is set.
        for (int i = 0; i <= 12; ++i) {
            // SoundDescriptor numbers 4..15 map to mask bits 0..11, the same mapping storeMove uses.
            if (isBitSet((long) player.unlockedMask, (long) (slot - 4))) {
                found = slot;
                break;
            }
            if (++slot > 15) {
                slot = 4;
            }
        }
        return found;
    }

    public static void clearDrawFlag() {
        pathBlocked = false;
    }

    public static void tryPlayActive() {
        pathBlocked = false;
        byte source = activeSource();
        // Moves only when there is a waypoint and the backup state is not already in that area.
        if (source != -1 && opponent.kind != source) {
            pathLength = opponent.kind;
            storeMove(source, player.level, false);
        }
    }

    public static boolean canReachTarget() {
        return isLinkOpen(player.location, levelIndex);
    }

    public static boolean checkInProgress() {
        return isInProgress();
    }

    public static final boolean isInProgress() {
        return pathFound;
    }

    public static void refreshLevel() {
        applyLevelSettings();
    }

    private static final void applyLevelSettings() {
        storeMove(pathLength, player.level, false);
    }

    /**
     * Runs on an 8% chance per call, and only while fewer than 4 links are open and the player may
     * open links.
     */
    public static final void tryOpenRandomLink() {
        if (moveStep < 4 && player.canOpenLinks() && randomInt(100) < 8) {
            // The scan starts at a randomInt slot and wraps through all 52 slots, which is 13
            // locations of four directions each. Every candidate is tried, but earlier slots are
            // favoured after a gap of empty ones.
            int slot = randomInt(52);
            boolean found = false;
            for (int i = 0; i < 52; i++) {
                if (tileMapping[slot] != -1) {
                    int location = slot >> 2;
                    // Both ends of the link must be visited locations unless the debug reveal is
                    // on. SoundDescriptor >> 2 gives the owning location, for example slot 22 belongs to
                    // location 5.
                    if ((cheatsEnabled && popupVisible) || (location >= 0 && isBitSet((long) player.visitedLocations, (long) location))) {
                        byte linked = tileMapping[slot];
                        if ((cheatsEnabled && popupVisible) || (linked >= 0 && isBitSet((long) player.visitedLocations, (long) linked))) {
                            found = true;
                            break;
                        }
                    }
                }
                slot = (slot + 1) % 52;
            }
            // The loop breaks before slot advances, so slot still names the chosen link here.
            if (found) {
                setLinkOpen(slot, true);
            }
        }
    }

    public static void closeTargetLink() {
        setLinkOpen(findTargetLink(false), false);
        applyLevelSettings();
    }

    /**
     * Looks up which of the player's four directions leads to levelIndex. If none does, slot
     * stays at the location's first direction and direction ends at 4, so the target is expected
     * to be a neighbour.
     */
    private static final int findTargetLink(boolean reverse) {
        int slot = player.location << 2;
        int direction;
        for (direction = 0; direction < 4; direction++) {
            if (tileMapping[slot + direction] == levelIndex) {
                slot += direction;
                break;
            }
        }
        if (reverse) {
            return rotateDirection(levelIndex, direction);
        }
        return slot;
    }

    /**
     * SoundDescriptor (location << 2) + i indexes both tileMapping and the bit in moveEndTime, so the two
     * stay aligned by construction.
     */
    public static final boolean isLinkOpen(int location, int target) {
        boolean open = false;
        for (int i = 0; i < 4; i++) {
            if (tileMapping[(location << 2) + i] == target && isBitSet(moveEndTime, (location << 2) + i)) {
                open = true;
                break;
            }
        }
        return open;
    }

    /**
     * Opens or closes both directions of a link together: the given slot and the matching slot on
     * the linked location share one open state.
     */
    public static final void setLinkOpen(int slot, boolean open) {
        int location = slot >> 2;
        byte linked = tileMapping[slot];
        int reverseSlot = -1;
        // The loop reuses slot, so afterwards it points at the first direction of this location
        // that leads to the same place, not necessarily the slot passed in.
        for (int i = 0; i < 4; i++) {
            slot = (location << 2) + i;
            if (tileMapping[slot] == linked) {
                reverseSlot = rotateDirection(linked, slot & 3);
                moveEndTime = setBit(moveEndTime, slot, open);
                moveEndTime = setBit(moveEndTime, reverseSlot, open);
                break;
            }
        }
        if (open) {
            // Appends at moveStep with no bound check; callers must keep the count below the
            // row count of movePaths, and tryOpenRandomLink stops at 4.
            movePaths[moveStep][0] = (byte) slot;
            movePaths[moveStep][1] = (byte) reverseSlot;
            movePaths[moveStep][2] = -1;
            moveStep++;
            return;
        }
        // Move the last pair into the place of the removed one
        byte pairIndex = findLinkPair(slot, reverseSlot);
        // With one pair left, decrementing the count alone empties the list. Otherwise the last
        // row overwrites the removed one, so pair order is not kept.
        if (moveStep > 1) {
            for (int i = 0; i < 3; i++) {
                movePaths[pairIndex][i] = movePaths[moveStep - 1][i];
            }
        }
        moveStep--;
    }

    /**
     * Matches a pair in either order, so a link found from either end resolves to the same row.
     * Returns -1 when no pair matches.
     */
    private static final byte findLinkPair(int firstSlot, int secondSlot) {
        for (byte i = 0; i < moveStep; i++) {
            byte first = movePaths[i][0];
            byte second = movePaths[i][1];
            if (first == firstSlot && second == secondSlot || second == firstSlot && first == secondSlot) {
                return i;
            }
        }
        return -1;
    }

    public final void requestStateChange() {
        navigate((byte) 15);
    }

    public static void pollStatus() {
        if (playFirstCard()) {
            return;
        }
    }

    // A capture is offered for a beaten enemy kind 4-15 outside the tutorial whose spell (table
    // 13, column 29) the hero does not know yet.
    public static boolean canStackHere() {
        return opponent.kind <= 15 && !isPlayerActive() ? !player.isItemOwned(getTileValue(13, opponent.kind, 29)) && isPlayerBit(opponent.kind) : false;
    }

    public static boolean isPlayerBit(int kind) {
        return isBitSet((long) player.unlockedMask, (long) (kind - 4));
    }

    public final int getScreen15ChoiceCount() {
        if (canStackHere()) {
            return 3;
        }
        return 2;
    }

    /**
     * Without the extra choice, index 1 skips to the third label, giving texts 59 and 61.
     */
    public final String getScreen15Label(int index) {
        if (!canStackHere() && index == 1) {
            index++;
        }
        return getString(59 + index);
    }

    // The route of the encounter's chosen row (166 fight, 167 capture, 168 flee): without a
    // capture the second row is the flight, as its label says.
    public static int storedValue() {
        return 166 + (!canStackHere() && screen15Choice == 1 ? 2 : screen15Choice);
    }

    /**
     * A session is begun first when none is in progress, so commitState always runs inside one.
     */
    public final void markFinished() {
        comboActive = true;
        if (!checkInProgress()) {
            beginSession();
        }
        saveSettings();
    }

    public static boolean isFinished() {
        return comboActive;
    }

    /**
     * Never below 450. Example: value 10 with a skill bonus of 3 costs 450 + 7 * 50 = 800.
     */
    public static final int getTrainingCost(int stat, int value) {
        return 450 + max(value - getSkillBonus(stat), 0) * 50;
    }

    public static final int getClassValue(int index) {
        return getTileValue(13, player.kind, 4 + (index << 1));
    }

    /**
     * Progress reads at most 3, so this holds only when the entry's low two bits are both set.
     */
    public static final boolean isProgressComplete(byte entry) {
        return getProgress((long) entry) >= 3;
    }

    /**
     * Only the low two bits of the three-bit slot are returned, so a stored value of 4 to 7 reads
     * back as 0 to 3.
     */
    public static final int getProgress(long entry) {
        return (int) (moveStartTime >> (int) (entry * 3L) & 3L);
    }

    /**
     * Each entry owns three bits starting at entry * 3, so entries 0 to 20 fit in the long. The
     * old slot is cleared before the OR, so the value must be 0 to 7; anything larger spills into
     * the next entry. Example: entry 2, value 3 clears bits 6 to 8 and ORs in 3 << 6 = 192.
     */
    public static final void setProgress(long entry, long value) {
        for (int i = 0; i < 3L; i++) {
            moveStartTime = setBit(moveStartTime, entry * 3L + i, false);
        }
        moveStartTime |= value << (int) (entry * 3L);
    }

    public static final boolean isActTwoReached() {
        return hasScore(2);
    }

    public static final boolean checkThirdStage() {
        return hasCardWith(3, (byte) 1);
    }

    public static boolean isActThreeReady() {
        return hasScore(3) && hasFlag((byte) 35);
    }

    /**
     * Bonus and drain both start from 0, so they are pure skill amounts; for example, skill 12
     * makes the drain -3 per resource when phase is 1. Phase 0 rewards only the opponent, from the
     * opponent's own skills.
     */
    public static final void grantStartBonus(byte phase) {
        PlayerState player = players[turnState];
        PlayerState opponent = getOpponent();
        int bonus = applySkillEffect((byte) 5, 0, phase, player);
        int drain = applySkillEffect((byte) 6, 0, phase, player);
        for (int i = 0; i < 4; i++) {
            if (phase == 0) {
                if (opponent != null) {
                    opponent.addResource(i, applySkillEffect((byte) 5, 0, phase, opponent));
                    setState(getOpponentIndex());
                }
            } else if (phase == 1) {
                player.addResource(i, bonus);
                setState(turnState);
                if (opponent != null) {
                    opponent.addResource(i, drain);
                    setState(getOpponentIndex());
                }
            } else {
                player.addResource(i, bonus);
                setState(turnState);
            }
        }
    }

    /**
     * The cast to byte wraps results above 127. The player at index 0 uses the attacker's damage
     * skills; anyone else uses the defender's reduction skills.
     */
    public static final byte adjustDamage(int damage, PlayerState attacker, PlayerState defender) {
        int result;
        if (turnState == 0) {
            result = applySkillEffect((byte) 3, damage, 0, attacker);
            int gain;
            // Param 6 passes the damage through only with skill 25, so that player gains the dealt
            // damage in each of the four resources.
            if ((gain = applySkillEffect((byte) 5, result, 6, attacker)) > 0) {
                for (int i = 0; i < 4; i++) {
                    attacker.addResource(i, gain);
                }
            }
        } else {
            result = applySkillEffect((byte) 2, damage, 0, defender);
        }
        return (byte) result;
    }

    /**
     * Uses the same skill-to-stat pairs that effect 1 of applySkillEffect adds and removes.
     * Example: skills 5 and 21 give stat 6 a bonus of 13.
     */
    public static final int getSkillBonus(int stat) {
        int bonus = 0;
        if (stat == 6) {
            if (player.isSkillActive(5)) {
                bonus += 3;
            }
            if (player.isSkillActive(21)) {
                bonus += 10;
            }
        } else if (stat == 4) {
            if (player.isSkillActive(7)) {
                bonus += 3;
            }
            if (player.isSkillActive(22)) {
                bonus += 10;
            }
        } else if (stat == 5) {
            if (player.isSkillActive(8)) {
                bonus += 3;
            }
            if (player.isSkillActive(18)) {
                bonus += 10;
            }
        } else if (0 <= stat && stat <= 3) {
            if (player.isSkillActive(9)) {
                bonus++;
            }
            if (player.isSkillActive(13)) {
                bonus += 3;
            }
        }
        return bonus;
    }

    /**
     * Returns value unchanged for a null player and -1 for an unknown effect code.
     */
    public static final int applySkillEffect(byte effect, int value, int param, PlayerState player) {
        if (player == null) {
            return value;
        }
        int original = value;
        switch (effect) {
            case 0:
                if (isBitSet(comboTime, 15)) {
                    value = 0;
                } else if (param == 0 && isBitSet(comboTime, 0)) {
                    value = 0;
                } else if (param == 2 && isBitSet(comboTime, 1)) {
                    value = 0;
                } else if (param == 3 && isBitSet(comboTime, 3)) {
                    value = 0;
                } else if (param == 1 && isBitSet(comboTime, 4)) {
                    value = 0;
                }
                // The player's own skill is tested after the block checks, so it wins and forces
                // the flag on. Skill 15 covers every param, as bit 15 blocks every param above.
                if (player.isSkillActive(0) && param == 0 || player.isSkillActive(1) && param == 2 || player.isSkillActive(3) && param == 3
                        || player.isSkillActive(4) && param == 1 || player.isSkillActive(15)) {
                    value = 1;
                }
                return value;
            case 1:
                // Replace the previously applied stat bonuses with the player's own
                if (param == 6) {
                    if (isBitSet(comboTime, 5)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(5)) {
                        value += 3;
                    }
                    if (isBitSet(comboTime, 21)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(21)) {
                        value += 10;
                    }
                } else if (param == 4) {
                    if (isBitSet(comboTime, 7)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(7)) {
                        value += 3;
                    }
                    if (isBitSet(comboTime, 22)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(22)) {
                        value += 10;
                    }
                } else if (param == 5) {
                    if (isBitSet(comboTime, 8)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(8)) {
                        value += 3;
                    }
                    if (isBitSet(comboTime, 18)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(18)) {
                        value += 10;
                    }
                } else if (0 <= param && param <= 3) {
                    if (isBitSet(comboTime, 9)) {
                        value--;
                    }
                    if (player.isSkillActive(9)) {
                        value++;
                    }
                    if (isBitSet(comboTime, 13)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(13)) {
                        value += 3;
                    }
                }
                return value;
            case 2:
                // Both thresholds test the unreduced damage. For example, 8 with skills 2 and 14
                // becomes 4, not 5.
                if (player.isSkillActive(2) && original > 3) {
                    value--;
                    showSkillMessage((byte) 2, 0);
                }
                if (player.isSkillActive(14) && original > 7) {
                    value -= 3;
                }
                return value;
            case 3:
                // The +2 is applied before doubling, so 3 becomes 5 and then 10 when both skills
                // are held.
                if (player.isSkillActive(6) && value >= 3) {
                    value += 2;
                    showSkillMessage((byte) 6, 0);
                }
                if (player.isSkillActive(20)) {
                    value <<= 1;
                }
                return value;
            case 4:
                if (player.isSkillActive(11) && param == 3 && !isAiPassive()) {
                    value += 2;
                } else if (player.isSkillActive(23) && param == 4) {
                    value += 2;
                    showSkillMessage((byte) 23, 0);
                } else if (player.isSkillActive(24) && param == 5) {
                    value += 2;
                    showSkillMessage((byte) 24, 0);
                }
                return value;
            case 5:
                if (player.isSkillActive(10) && param == 0) {
                    value += 5;
                } else if (player.isSkillActive(17) && param == 1) {
                    value += 5;
                    showSkillMessage((byte) 17, 0);
                } else if (player.isSkillActive(16) && param == 2) {
                    value += 5;
                } else if (param == 6) {
                    if (player.isSkillActive(25)) {
                        value *= 1;
                        showSkillMessage((byte) 25, value);
                    } else {
                        value = 0;
                    }
                }
                return value;
            case 6:
                if (player.isSkillActive(12) && param == 1) {
                    value -= 3;
                    showSkillMessage((byte) 12, 0);
                }
                return value;
            case 7:
                if (player.isSkillActive(19)) {
                    value = 1;
                }
                return value;
            default:
                return -1;
        }
    }

    public static final void showSkillMessage(byte skill, int value) {
        int textId = -1;
        switch (skill) {
            case 2:
                textId = 414;
                break;
            case 6:
                textId = 415;
                break;
            case 12:
                textId = 416;
                break;
            case 17:
                textId = 418;
                break;
            case 19:
                textId = 417;
                break;
            case 23:
                textId = 419;
                break;
            case 24:
                textId = 420;
                break;
            case 25:
                textId = 421;
                break;
            default:
                break;
        }
        if (textId != -1) {
            formatIntText(textId);
            replacePlaceholder(textBuffer, 0, getString(362 + skill));
            if (skill == 25) {
                appendLabelNumber(textBuffer, 1, value);
            }
            registerLabel(textBuffer.toString(), 1500, 8, 68, 68, false);
        }
    }

    public static void applyHeroSkills() {
        for (int i = 0; i < 7; i++) {
            player.stats[i] = (byte) applySkillEffect((byte) 1, player.stats[i], i, player);
        }
        long flags = 0L;
        for (int i = 0; i < 4; i++) {
            // Each of the four ability bits is recomputed through effect 0, so blocks and skill
            // grants replace the stored flag.
            flags = setBit(flags, i, applySkillEffect((byte) 0, PlayerState.getFlag((short) player.abilityFlags, i), i, player) > 0);
        }
        player.abilityFlags = (byte) flags;
    }

    /**
     * A negative index is rejected here, although loadCost itself would fill zeros for it.
     * bonusValues is shared and is overwritten by every call.
     */
    public static final boolean canAfford(PlayerState player, int costIndex) {
        if (costIndex < 0) {
            return false;
        }
        loadCost(costIndex);
        for (int i = 0; i < 4; i++) {
            if (bonusValues[i] > player.resources[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each index covers six bytes of programCode, holding two triples. A negative index yields an
     * empty string.
     */
    public static final String describeEffects(StringBuffer buffer, int index) {
        int offset;
        if ((offset = index * 6) < 0) {
            return "";
        }
        // Reset so that type 13 in the second triple uses its paired wording only when the first
        // triple was type 12 or 23.
        scoreChanged = false;
        String first = describeEffect(buffer, programCode[offset], programCode[offset + 1], programCode[offset + 2]);
        String second = describeEffect(buffer, programCode[offset + 3], programCode[offset + 4], programCode[offset + 5]);
        // The first two results are already Strings, so clearing the shared buffer here does not
        // change them.
        buffer.setLength(0);
        if (first != null && first.length() != 0) {
            if (second != null && second.length() != 0) {
                return buffer.append(first).append('|').append(second).toString();
            }
            return first;
        }
        if (second != null && second.length() != 0) {
            return second;
        }
        return "";
    }

    private static final String describeEffect(StringBuffer buffer, byte type, int amount, int target) {
        buffer.setLength(0);
        switch (type) {
            case 1:
            case 25:
                appendLabel(buffer, 321);
                appendLabelNumber(buffer, 0, amount);
                break;
            case 2:
            case 3:
                appendLabel(buffer, 320);
                appendLabelNumber(buffer, 0, amount);
                break;
            case 4:
            case 24:
                appendLabel(buffer, 322);
                appendLabelNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getResourceName(target));
                break;
            case 5:
                appendLabel(buffer, 335);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                String name;
                if (type == 7 || type == 10) {
                    name = getString(340);
                } else if (type == 8 || type == 11) {
                    name = getString(341);
                } else {
                    name = getString(342);
                }
                if (amount == 1) {
                    appendLabel(buffer, 337);
                } else {
                    appendLabel(buffer, 338);
                    appendLabelNumber(buffer, 2, amount);
                }
                replacePlaceholder(buffer, 0, name);
                String targetText = "";
                if (target == 0) {
                    targetText = getString(351);
                } else if (1 <= target && target <= 4) {
                    if (type == 10 || type == 11 || type == 9) {
                        targetText = getResourceLabel(target);
                    } else {
                        targetText = getTargetName(target, false);
                    }
                } else if (target == 7 || target == 16) {
                    targetText = getString(352);
                }
                replacePlaceholder(buffer, 1, targetText);
                break;
            }
            case 12:
            case 23:
                if (amount == 1) {
                    appendLabel(buffer, 324);
                } else {
                    appendLabel(buffer, 325);
                    appendLabelNumber(buffer, 0, amount);
                }
                scoreChanged = true;
                break;
            case 13:
                appendLabel(buffer, scoreChanged ? 327 : 326);
                appendLabelNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getTargetName(target, true));
                break;
            case 14:
                appendLabel(buffer, 329);
                appendLabelNumber(buffer, 0, amount);
                break;
            case 15:
                if (target == 0) {
                    appendLabel(buffer, 323);
                    replacePlaceholder(buffer, 0, getTargetName(amount, true));
                    break;
                }
                appendLabel(buffer, 332);
                replacePlaceholder(buffer, 0, getTargetName(amount, true));
                replacePlaceholder(buffer, 1, getTargetName(target, true));
                break;
            case 16:
                appendLabel(buffer, 333);
                appendLabelNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getTargetName(target, true));
                break;
            case 17:
                appendLabel(buffer, 334);
                appendLabelNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getResourceLabel(target));
                replacePlaceholder(buffer, 2, getTargetName(target, true));
                break;
            case 18:
                appendLabel(buffer, 330);
                replacePlaceholder(buffer, 0, getResourceName(amount));
                replacePlaceholder(buffer, 1, getTargetName(target, false));
                break;
            case 19:
                appendLabel(buffer, 328);
                appendLabelNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getResourceName(target));
                break;
            case 20:
                appendLabel(buffer, 336);
                break;
            case 21:
                appendLabel(buffer, 331);
                replacePlaceholder(buffer, 0, getResourceName(amount));
                replacePlaceholder(buffer, 1, getTargetName(target, false));
                break;
            case 22:
                appendLabel(buffer, 339);
                appendLabelNumber(buffer, 0, amount);
                if (target == 0) {
                    replacePlaceholder(buffer, 1, getString(351));
                } else {
                    replacePlaceholder(buffer, 1, getTargetName(target, false));
                }
                break;
            default:
                break;
        }
        return buffer.toString();
    }

    /**
     * Resources 1 to 4 map to text 347 to 350; getResourceLabel uses 343 to 346 the same way.
     */
    private static final String getResourceName(int resource) {
        return getString(347 + (resource - 1));
    }

    private static final String getResourceLabel(int resource) {
        return getString(343 + (resource - 1));
    }

    /**
     * Builds in scoreText, not in the caller's buffer, so describeEffect can call it while its
     * own text is half built.
     */
    private static final String getTargetName(int target, boolean subjectForm) {
        if (1 <= target && target <= 4) {
            scoreText.setLength(0);
            scoreText.append(getString(subjectForm ? 355 : 354));
            replacePlaceholder(scoreText, 0, getResourceName(target));
            return scoreText.toString();
        }
        if (target == 7 || target == 16) {
            return getString(subjectForm ? 353 : 352);
        }
        if (target == 5) {
            return getString(subjectForm ? 357 : 356);
        }
        if (target == 6) {
            return getString(subjectForm ? 359 : 358);
        }
        if (9 <= target && target <= 15) {
            return getString(subjectForm ? 361 : 360);
        }
        return "";
    }

    /**
     * The table is read as 45 (class, level) pairs, 90 bytes. An unlock is new when its level lies
     * above previousLevel and at or below level. Example: going from 3 to 5 matches levels 4 and
     * 5.
     */
    public static boolean hasNewUnlock() {
        for (int i = 0; i < 45; i++) {
            byte level = frameBytes[(i << 1) + 1];
            if (frameBytes[i << 1] == player.kind && level > player.previousLevel && level <= player.level) {
                return true;
            }
        }
        return false;
    }

    // The hero learns the spells of its class up to its level (the table above): a new hero its
    // first level's, a level up those its new levels teach. Each new one is equipped while fewer
    // than six are, as a captured spell is.
    public static final void learnClassSpells() {
        for (int i = 0; i < 45; i++) {
            if (frameBytes[i << 1] == player.kind && frameBytes[(i << 1) + 1] <= player.level && !player.isItemOwned(i)) {
                player.setItemOwned(i, true);
                if (countBits(player.equippedSpells) < 6) {
                    player.equippedSpells = setBit(player.equippedSpells, i, true);
                }
            }
        }
    }

    public static final void loadCost(int costIndex) {
        for (int i = 0; i < 4; i++) {
            if (costIndex < 0) {
                bonusValues[i] = 0;
            } else {
                bonusValues[i] = attackMap[(costIndex << 2) + i];
            }
        }
    }

    public static final void reset() {
        resetRunState();
    }

    /**
     * The layout is four ints, two location bytes, three longs, the intro flag, eight slots and
     * the mode, 52 bytes in all. readSaveData must read the same fields in the same order.
     */
    public static final int writeSaveData(byte[] data, int offset) {
        int pos = writeInt(data, writeInt(data, writeInt(data, writeInt(data, offset, scoreValue), displayedScore), highScore), targetScore);
        data[pos++] = levelIndex;
        data[pos++] = levelStage;
        pos = writeLong(data, writeLong(data, writeLong(data, pos, levelStartTime), levelTime), levelBestTime);
        data[pos++] = (byte) (levelComplete ? 1 : 0);
        for (int i = 0; i < 8; i++) {
            data[pos++] = levelStars[i];
        }
        data[pos++] = starCount;
        return pos;
    }

    public static final int readSaveData(byte[] data, int offset) {
        // The top byte is not masked, so it carries the sign. writeInt must store the most
        // significant byte first to match this order.
        scoreValue = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        displayedScore = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        highScore = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        targetScore = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        levelIndex = data[offset++];
        levelStage = data[offset++];
        levelStartTime = readLong(data, offset);
        offset += 8;
        levelTime = readLong(data, offset);
        offset += 8;
        levelBestTime = readLong(data, offset);
        offset += 8;
        // Only exactly 1 reads as seen; any other byte reads as false.
        levelComplete = data[offset++] == 1;
        for (int i = 0; i < 8; i++) {
            levelStars[i] = data[offset++];
        }
        starCount = data[offset++];
        return offset;
    }

    public static final void refreshBoardState() {
        PlayerState player;
        if ((player = AppTHQpuqu.player) == null) {
            return;
        }
        byte selected = player.location;
        // Reset before drawing, because drawLink sets popupY only for the selected edge when it is
        // in a pile.
        popupY = -1;
        timerStart = 0L;
        // There are 52 links, four per cell for 13 cells. link >> 2 is the cell and link & 3 the
        // direction slot. timerStart is reused as a 64-bit mask of links already drawn.
        for (int link = 0; link < 52; link++) {
            int row = link >> 2;
            byte adj = tileMapping[link];
            PlayerState owner = player;
            int fromCell = row;
            // A link is drawn only when both of its end cells are visited, unless cheatsEnabled and
            // popupVisible are both set. An tileMapping entry of -1 means there is no neighbour in
            // that direction.
            if ((cheatsEnabled && popupVisible ? true : fromCell >= 0 && isBitSet((long) owner.visitedLocations, (long) fromCell)) && (cheatsEnabled && popupVisible ? true : adj >= 0 && isBitSet((long) owner.visitedLocations, (long) adj))) {
                long bit = 1L << (int) (long) link;
                if ((timerStart & bit) == 0L && adj != -1) {
                    int reverse = rotateDirection(adj, link & 3);
                    drawLink(row, adj);
                    timerStart |= bit;
                    // The reverse slot is marked as well, so a two-way connection is drawn once
                    // and not twice. For example, link 9 (cell 2, slot 1) to cell 5 also marks
                    // link 20 when tileMapping[20] is 2.
                    if (tileMapping[reverse] == row) {
                        timerStart |= 1L << (int) (long) reverse;
                    }
                }
            }
        }
        boolean blocked = isMapState();
        for (byte cell = 0; cell < 13; cell++) {
            PlayerState owner = player;
            byte checked = cell;
            if ((cheatsEnabled && popupVisible ? true : checked >= 0 && isBitSet((long) owner.visitedLocations, (long) checked))) {
                drawLocation(cell, selected == cell, blocked);
            }
        }
        // The selected cell is drawn a second time after the loop so that it sits on top of its
        // neighbours.
        PlayerState owner = player;
        byte cell = selected;
        if ((cheatsEnabled && popupVisible ? true : cell >= 0 && isBitSet((long) owner.visitedLocations, (long) cell))) {
            drawLocation(selected, true, blocked);
        }
        drawHero(player, selected);
        if (comboDone) {
            drawText(8, getString(2), 3);
        }
    }

    public static final String getDefaultLabel() {
        return "";
    }

    /**
     * Gives the tileMapping index of the opposite slot on the given cell, pairing slot 0 with 1 and
     * slot 2 with 3. For example, cell 5 with dir 2 gives 20 + 3 = 23.
     */
    public static final int rotateDirection(int cell, int dir) {
        return (cell << 2) + (dir == 0 ? 1 : dir == 1 ? 0 : dir == 2 ? 3 : 2);
    }

    private static final void drawLink(int from, int to) {
        int slotA;
        int hA = (slotA = getLocationImage(from)) < 0 ? 1 : getFrameWidth(slotA);
        int x1 = getCellPixel(from, true) + (hA >> 1);
        int y1 = getCellPixel(from, false);
        int slotB;
        int hB = (slotB = getLocationImage(to)) < 0 ? 1 : getFrameWidth(slotB);
        int x2 = getCellPixel(to, true) + (hB >> 1);
        int y2 = getCellPixel(to, false);
        boolean inPile = isLinkOpen(from, to);
        boolean selectedEdge = isSelectedEdge(from, to);
        // The edge between the cursor cell and the current cell is drawn red (0xFF0000) and every
        // other edge black.
        Graphics g;
        (g = graphics).setColor(selectedEdge ? 16711680 : 0);
        g.drawLine(x1, y1, x2, y2);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int len2;
        int len;
        // steps is the link length in whole pixels. sqrtFixed takes and returns 12-bit fixed
        // point, so the value is shifted back down by 12.
        int steps = (len = sqrtFixed((len2 = dx * dx + dy * dy) << 12)) >> 12;
        // Dots are normally spaced 12 pixels apart. For links of 12 pixels or less the spacing is
        // halved to 6, and at least one dot is always drawn.
        int stepSize = 12;
        int stepX = dx * 12 / steps;
        int stepY = dy * 12 / steps;
        if (steps <= 12) {
            stepX = steps >> 1;
            stepSize = 6;
        }
        int px = x1 + stepX;
        int py = y1 + stepY;
        int count = max(1, steps / stepSize);
        while (--count >= 0) {
            drawFrameAt(g, 59, px, py, inPile ? 1 : 0);
            px += stepX;
            py += stepY;
        }
        if (inPile && selectedEdge) {
            int ax;
            // Marks the midpoint of the edge, offset by 2 pixels, for use by other drawing code.
            popupY = 0 + min(x1, x2) + (((ax = x1 - x2) < 0 ? -ax : ax) >> 1) - 2;
            int ay;
            popupTimer = 0 + min(y1, y2) + (((ay = y1 - y2) < 0 ? -ay : ay) >> 1) - 2;
        }
    }

    private static final boolean isSelectedEdge(int from, int to) {
        // The edge counts in either direction between the cursor cell and the player's current
        // cell.
        if (from == levelIndex && to == player.location || to == levelIndex && from == player.location) {
            return true;
        }
        return false;
    }

    public static void setBusyFlag() {
        comboDone = true;
    }

    public static boolean isBusy() {
        return comboDone;
    }

    public static boolean isReady() {
        return true;
    }

    public final void clearBusyFlag() {
        comboDone = false;
    }

    public static void restartLevel2() {
        refreshScreens();
    }

    public static void updateGameTick() {
        // The map is drawn again every frame: the hero's marker walks, the chosen link turns red
        // and the markers bob.
        requestRepaint(true);
        // A position of zero means it was never set, so it is placed at the current cell first.
        if (levelStartTime == 0L) {
            resetPosition();
        }
        if (playFirstCard()) {
            return;
        }
        PlayerState player = AppTHQpuqu.player;
        // While a target is set, the marker keeps moving. Once it reaches or passes the target,
        // the move is committed.
        if (hasTarget()) {
            if (advancePosition()) {
                commitMove(true);
                setPendingCommand(78);
                return;
            }
        } else {
            if (!isPathFinished()) {
                advanceToNextCell();
                playSoundForIndex((byte) 0);
                return;
            }
            // Input is throttled: nothing happens until more than 200 units have passed since
            // popupX was last stamped.
            if (isFirePressed() && getClockTime() - popupX > 200) {
                if (getElapsedTime() > 200) {
                    popupX = getClockTime();
                    playSoundForIndex((byte) 1);
                    return;
                }
                refreshScreens();
                return;
            }
            if (comboDone) {
                setPendingCommand(73);
                return;
            }
            if (isInputBlocked()) {
                playSoundForIndex((byte) 2);
                return;
            }
            if (getProgress(16L) > 0) {
                playSoundForIndex((byte) 1);
                return;
            }
            int move;
            if ((move = pollMove()) != 0) {
                levelIndex = lookupNeighbor(player.location, move);
                buildPath(player.location, levelIndex);
                if (levelIndex != -1 && (cheatsEnabled && popupVisible ? true : levelIndex >= 0 && isBitSet((long) player.visitedLocations, (long) levelIndex))) {
                    pathBlocked = false;
                    playSoundForIndex((byte) 0);
                    return;
                }
                levelIndex = -1;
                return;
            }
            fireEvent((byte) 8);
        }
    }

    public static final boolean advancePosition() {
        // The side of the target on each axis must be recorded before the step, so that
        // hasCrossedTarget can compare it afterwards.
        updateDirections();
        long g = levelStartTime;
        long t = levelBestTime;
        // Each 32-bit half is added on its own, so a carry or overflow in y never spills into x.
        levelStartTime = (long) ((int) (g >> 32) + (int) (t >> 32)) << 32 | (int) g + (int) t & 0xffffffffL;
        updateViewOffsets();
        return hasCrossedTarget();
    }

    public static final byte lookupNeighbor(int cell, int dir) {
        return tileMapping[(cell << 2) + movePosition(dir)];
    }

    public static final void resetPosition() {
        if (player == null) {
            return;
        }
        levelStartTime = cellPosition(player.location);
        updateViewOffsets();
        clearPath();
        levelIndex = -1;
        levelTime = -1L;
    }

    public static final void commitMove(boolean flag) {
        // The marker snaps to the target first. A target set by setTargetMidpoint is not a cell
        // position, so isTargetValid fails and the cell is not changed.
        levelStartTime = levelTime;
        levelTime = -1L;
        if (isTargetValid()) {
            applyMove(flag);
        }
        updateMinBounds();
    }

    public static boolean canAdvancePathOk() {
        // Returns false when pile 17 is at 2 or more while pile 16 is empty or negative.
        if (getProgress(17L) >= 2 && getProgress(16L) <= 0) {
            return false;
        }
        return true;
    }

    public static final boolean isTargetValid() {
        // This is true when there is no cursor target, or when the position exactly equals the
        // cursor cell's packed position.
        if (levelIndex != -1 && levelStartTime != cellPosition(levelIndex)) {
            return false;
        }
        return true;
    }

    public static final void applyMove(boolean flag) {
        // Velocity is cleared, and screens are refreshed before currentCell changes.
        levelBestTime = 0L;
        refreshScreens();
        player.location = levelIndex;
        levelIndex = -1;
        if (flag) {
            tryOpenRandomLink();
        }
    }

    public static final boolean hasTarget() {
        if (levelTime != -1L) {
            return true;
        }
        return false;
    }

    public static final boolean hasCrossedTarget() {
        long g;
        long h;
        long g1;
        long h1;
        // Returns false only while the position is still on the same side of the target on both
        // axes. Passing it on either axis ends the move.
        if (timerPaused == (int) ((g = levelStartTime) >> 32) < (int) ((h = levelTime) >> 32)
                && timerExpired == (int) (g1 = levelStartTime) < (int) (h1 = levelTime)) {
            return false;
        }
        return true;
    }

    public static final void updateViewOffsets() {
        if (!Settings.alternateLayout) {
            long g;
            // 360448 is 88 << 12, so the view is offset 88 pixels left of the marker and clamped
            // to 0..176 pixels.
            int x = (int) ((g = levelStartTime) >> 32) - 360448;
            int y = 176;
            scoreValue = clamp(x, 0, 176 << 12);
        } else {
            long g;
            int x = (int) ((g = levelStartTime) >> 32) - 360448;
            int y = 176;
            scoreValue = clamp(x, 0, 176 << 12);
        }
        long g;
        // The shift binds after the subtraction, giving (156 << 12 - y) >> 2, with a floor of 0.
        displayedScore = max(0, 638976 - (int) (g = levelStartTime) >> 2);
        updateMinBounds();
    }

    private static final void updateMinBounds() {
        long g;
        int x = (int) ((g = levelStartTime) >> 32);
        int xc = 77;
        // The x offset is taken relative to pixel 77, and the y offset relative to pixel 130 and
        // then divided by 8.
        highScore = x - (77 << 12);
        long g1;
        int y = (int) (g1 = levelStartTime);
        int yc = 130;
        targetScore = y - (130 << 12) >> 3;
    }

    private static final void updateDirections() {
        long g;
        long h;
        timerPaused = (int) ((g = levelStartTime) >> 32) < (int) ((h = levelTime) >> 32);
        long g1;
        long h1;
        timerExpired = (int) (g1 = levelStartTime) < (int) (h1 = levelTime);
    }

    private static final int pollMove() {
        // Returns 0 while the 200-unit throttle is still running. popupX is re-stamped only when
        // some key is reported.
        if (getClockTime() - popupX <= 200) {
            return 0;
        }
        int keys;
        if ((keys = getDirectionMask(false, true, true, true, true)) != 0) {
            popupX = getClockTime();
        }
        return keys;
    }

    private static final int movePosition(int dir) {
        // The direction bits are 1 up, 2 right, 4 down and 8 left. Opposite bits cancel each other
        // out.
        int dx = ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
        int dy = ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
        int result = -1;
        // A vertical move wins over a horizontal one on a diagonal. Up maps to slot 1, down to 0,
        // left to 2 and right to 3, and no movement gives -1.
        if (dy < 0) {
            result = 1;
        } else if (dy > 0) {
            result = 0;
        } else if (dx < 0) {
            result = 2;
        } else if (dx > 0) {
            result = 3;
        }
        return result;
    }

    public static void checkScoreLimit() {
        if (getElapsedTime() >= 1100) {
            setPendingCommand(78);
        }
    }

    public static void setTargetMidpoint() {
        long g = levelStartTime;
        long c = cellPosition(levelIndex);
        long g1 = levelStartTime;
        // The target becomes halfway between the marker and the cursor cell on each axis, with
        // division truncating toward zero. For example, x 10 << 12 toward 20 << 12 gives 15 << 12.
        long diff = (long) ((int) (c >> 32) - (int) (g1 >> 32)) << 32 | (int) c - (int) g1 & 0xffffffffL;
        int two = 2;
        long half = (long) ((int) (diff >> 32) / two) << 32 | (int) diff / two & 0xffffffffL;
        levelTime = (long) ((int) (g >> 32) + (int) (half >> 32)) << 32 | (int) g + (int) half & 0xffffffffL;
        updateVelocity();
    }

    public static void moveToSelected() {
        moveTo(levelIndex);
    }

    public static final void moveTo(byte cell) {
        if (cell == -1) {
            return;
        }
        levelTime = cellPosition(cell);
        updateVelocity();
    }

    // Packs a cell's fixed-point x into the high 32 bits and y into the low 32 bits.
    public static long cellPosition(byte cell) {
        return (long) cellX(cell) << 32 | cellY(cell) & 0xffffffffL;
    }

    public static void selectCurrentCell() {
        levelIndex = player.location;
        levelTime = cellPosition(levelIndex);
        updateVelocity();
    }

    /**
     * Scales the direction to the target to a length of 24576 (6.0 in fixed point). For example, a
     * delta of (3, 4) << 12 gives m = 5 << 12 and a velocity of about (14745, 19660), that is
     * (3.6, 4.8).
     */
    private static final void updateVelocity() {
        long end = levelTime;
        long g = levelStartTime;
        long diff = (long) ((int) (end >> 32) - (int) (g >> 32)) << 32 | (int) end - (int) g & 0xffffffffL;
        long d1 = diff;
        long d2 = diff;
        int dxi = (int) (diff >> 32);
        long d3 = d1;
        int dyi = (int) d1;
        int m = sqrtFixed((int) ((long) dxi * dxi >> 12) + (int) ((long) dyi * dyi >> 12));
        levelBestTime = (long) (int) (((long) (int) ((long) 24576 * dxi >> 12) << 12) / m) << 32
                | (int) (((long) (int) ((long) 24576 * dyi >> 12) << 12) / m) & 0xffffffffL;
        levelComplete = (octantOfLong(levelBestTime) & 8) != 0;
    }

    private static final int cellX(int cell) {
        int v;
        // cellData holds four entries per cell. Entry 0 is x, entry 1 is y and entry 2 is compared
        // in hasLink.
        return (v = AnimationTable.entries[cell << 2]) << 12;
    }

    private static final int cellY(int cell) {
        int v;
        // The y axis is flipped: the result is 215 minus the stored y, in fixed point.
        return (v = 208 - AnimationTable.entries[(cell << 2) + 1] + 7) << 12;
    }

    public static final boolean hasLink(byte a, byte b) {
        if (AnimationTable.entries[(a << 2) + 2] == b) {
            return true;
        }
        return false;
    }

    /**
     * Fills levelStars with direction bits from one cell to the other, ending with -1. starCount is
     * the index of the last step taken, and -1 means there is no path. The return value is the
     * step count.
     */
    public static final int buildPath(byte from, byte to) {
        if (from != to && from != -1 && to != -1) {
            starCount = 0;
            byte n = 0;
            byte cur = from;
            do {
                levelStars[n] = stepDirection(cur, to);
                cur = lookupNeighbor(cur, levelStars[n]);
                n++;
            } while (cur != to);
            levelStars[n] = -1;
            return n;
        }
        clearPath();
        return 0;
    }

    public static final void clearPath() {
        levelStars[0] = -1;
        starCount = -1;
    }

    private static final byte stepDirection(byte a, byte b) {
        // tilePatterns[a] packs a 2-bit code for each destination b. The code c becomes the direction
        // bit 1 << c, as movePosition expects.
        return (byte) (1 << (tilePatterns[a] >> (b << 1) & 3));
    }

    public static boolean canAdvancePath() {
        return isPathFinished();
    }

    private static final boolean isPathFinished() {
        // When starCount is -1, this checks levelStars[0], so a cleared path counts as finished.
        if (levelStars[starCount + 1] == -1) {
            return true;
        }
        return false;
    }

    private static final void advanceToNextCell() {
        starCount++;
        levelIndex = lookupNeighbor(player.location, levelStars[starCount]);
    }

    public static final void movePlayerAlongPathTo(byte target) {
        byte cell;
        buildPath(cell = player.location, target);
        // At most 8 steps are followed. Every cell on the path is marked visited, but currentCell
        // is left unchanged.
        for (byte step = 0; step < 8 && levelStars[step] != -1; step++) {
            cell = lookupNeighbor(cell, levelStars[step]);
            PlayerState p = player;
            p.visitedLocations = (int) setBit((long) p.visitedLocations, (long) cell, true);
        }
        clearPath();
        fireEvent((byte) 10);
    }

    public static final int computeBlockingScore() {
        long g;
        int x;
        int clampedX;
        // This is the marker's screen x in pixels, minus 51, clamped to 0..77.
        return min(clampedX = max(0, ((x = (int) ((g = levelStartTime) >> 32) - scoreValue) >> 12) - 4 - 47), 77);
    }

    public static final int computeScoreDelta(int value) {
        long g;
        int y;
        int c = ((y = (int) (g = levelStartTime)) >> 12) - 36;
        int scaled = value * 17;
        int b1;
        // This works out to max(c, value * 17) - 195. For example, a y of 100 pixels gives c = 64,
        // and a value of 2 gives scaled = 34, so the result is -131.
        return -(b1 = min(195, 195 - c + scaled)) + scaled;
    }

    public final void handleCheatCode(int code) {
        // Codes have an effect only when cheatsEnabled is set. Any code that is handled sets popupClosing,
        // which then stays set.
        if (cheatsEnabled) {
            int handled = 1;
            switch (code) {
                case 276:
                    for (int index = 0; index < 18; index++) {
                        PlayerState player = AppTHQpuqu.player;
                        player.unlockedMask = (int) setBit((long) player.unlockedMask, (long) index, true);
                    }
                    break;
                case 4112:
                    {
                        players[0].receiveDamage(players[0].health >> 1, null);
                        setState(0);
                        break;
                    }
                case 4113:
                    {
                        players[1].receiveDamage(players[1].health >> 1, null);
                        setState(1);
                        break;
                    }
                case 4114:
                    players[0].health = players[0].maxHealth;
                    break;
                case 4369:
                    if (((gameMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        if (isSuperBonus()) {
                            for (int index = 0; index < 4; index++) {
                                players[0].resources[index] = 30;
                            }
                        } else {
                            players[1].health = 0;
                        }
                    } else if ((gameMode == 2 ? 1 : 0) != 0) {
                        applyReward();
                    }
                    registerLabel("Will win after next move", 2000, 8, 68, 68, false);
                    break;
                case 8738:
                    if (isSuperBonus()) {
                        for (int index = 0; index < 4; index++) {
                            players[1].resources[index] = 30;
                        }
                    } else {
                        if ((gameMode == 2 ? 1 : 0) != 0) {
                        }
                        players[0].health = 0;
                    }
                    registerLabel("Will lose after next move", 2000, 8, 68, 68, false);
                    break;
                case 14707:
                    {
                        goldGained += 200;
                        AppTHQpuqu.player.addExperience(200, false);
                        registerLabel(new StringBuffer().append("XP Now: ").append(AppTHQpuqu.player.experience).toString(), 2000, 8, 68, 68,
                                false);
                        break;
                    }
                case 17476:
                    for (int index = 0; index < 45; index++) {
                        AppTHQpuqu.player.setItemOwned(index, true);
                    }
                    break;
                case 18067:
                    {
                        experienceGained += 500;
                        AppTHQpuqu.player.addGold(500, false);
                        break;
                    }
                case 25185:
                    for (int index = 0; index < 4; index++) {
                        players[0].resources[index] += 5;
                    }
                    players[0].refresh(true);
                    break;
                case 25186:
                    for (int index = 0; index < 4; index++) {
                        players[0].resources[index] = players[0].slotCosts[index];
                    }
                    players[0].refresh(true);
                    break;
                case 25187:
                    if (((gameMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        for (int index = 0; index < 4; index++) {
                            players[1].resources[index] = players[1].slotCosts[index];
                        }
                    }
                    players[1].refresh(true);
                    break;
                case 25208:
                    popupVisible = !popupVisible;
                    break;
                case 26214:
                case 26215:
                    for (int index = 0; index < 26; index++) {
                        PlayerState player = AppTHQpuqu.player;
                        player.skillMask = setBit(player.skillMask, index, true);
                        // Only 26214 also sets owned flags. 26215 sets the known flags alone.
                        if (code == 26214) {
                            PlayerState player1 = AppTHQpuqu.player;
                            player1.ownedFlags = setBit(player1.ownedFlags, findBitIndex(player1.skillMask, index, 26, 26, true), true);
                        }
                    }
                    break;
                case 30340:
                    saveVersion++;
                    setState(1);
                    break;
                case 30788:
                    pickCell();
                    break;
                case 34953:
                    setCell(mapSize, (byte) 16);
                    setFlags((byte) 31);
                    pickCell();
                    break;
                case 39312:
                case 39313:
                case 39314:
                case 39315:
                case 39316:
                case 39318:
                case 39319:
                    {
                        // The low nibble selects the skill, giving 0 to 4, 6 or 7, because 39317
                        // is not listed.
                        int skill = 0xf & code;
                        players[0].stats[skill]++;
                        players[0].recalculate();
                        registerLabel(new StringBuffer().append(getDefaultLabel()).append("=").append(players[0].stats[skill]).toString(), 2000, 10, 68,
                                50 + 10 * skill, false);
                        break;
                    }
                default:
                    {
                        // Codes from 12544 act on the opponent and codes from 12800 on the player.
                        // The high nibble of the offset gives the tens digit and the low nibble
                        // the units digit. For example, offset 0x23 gives item 23.
                        int forOpponent = 12544 <= code && code <= 12612 ? 1 : 0;
                        int itemCode = 12800 <= code && code <= 12868 || forOpponent != 0 ? 1 : 0;
                        PlayerState player = AppTHQpuqu.player;
                        if (forOpponent != 0) {
                            player = opponent;
                        }
                        if (itemCode != 0) {
                            int offset;
                            int item = ((offset = code - (forOpponent != 0 ? 12544 : 12800)) >> 4) * 10 + (offset & 0xf);
                            PlayerState target = player;
                            if (countBits(player.equippedSpells) >= 6) {
                                PlayerState owner = player;
                                int first = findBitIndex(player.equippedSpells, 0, 45, 45, true);
                                PlayerState checked = player;
                                int second = findBitIndex(player.equippedSpells, 0, 45, 45, true);
                                boolean z;
                                if (!isBitSet(checked.equippedSpells, second)) {
                                    z = true;
                                } else {
                                    z = false;
                                }
                                owner.equippedSpells = setBit(owner.equippedSpells, first, z);
                            }
                            // Both the owned flag and the equipped bit of the item are toggled.
                            player.setItemOwned(item, !player.isItemOwned(item));
                            PlayerState owner = player;
                            int itemIndex = item;
                            boolean z;
                            if (!isBitSet(player.equippedSpells, item)) {
                                z = true;
                            } else {
                                z = false;
                            }
                            owner.equippedSpells = setBit(owner.equippedSpells, itemIndex, z);
                            break;
                        }
                        handled = 0;
                        break;
                    }
            }
            popupClosing = popupClosing || handled != 0;
        }
    }

    public static final void loadImages() {
        if (backBuffers == null) {
            backBuffers = new Image[5];
            backGraphics = new Graphics[5];
            int index = 5;
            while (--index >= 0) {
                // 31 has all five low bits set, so every one of the five images is created.
                if (!isBitSet(31L, index)) {
                    continue;
                }
                long w;
                long h;
                // endPositions packs the width in the high 32 bits and the height in the low 32
                // bits.
                backBuffers[index] = Image.createImage((int) ((w = endPositions[index]) >> 32), (int) (h = endPositions[index]));
                backGraphics[index] = backBuffers[index].getGraphics();
            }
            setFlags((byte) 31);
        }
    }

    /**
     * Converts a cell to a screen pixel. x is shifted left by scoreValue and y shifted down by
     * displayedScore, and both are then turned from fixed point into whole pixels.
     */
    public static int getCellPixel(int x, boolean flag) {
        int result;
        if (flag) {
            result = cellX(x) - scoreValue;
        } else {
            result = cellY(x) + displayedScore;
        }
        return result >> 12;
    }
}
