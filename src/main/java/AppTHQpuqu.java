import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static boolean cheatsEnabled;
    public static int frameRate = 60;
    public static MainScreen screen;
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
    public static final int[] colorPalette = new int[16];
    public static int eventCount;
    public static int pendingCount;
    public static final Object[] slotObjects = new Object[15];
    public static final MenuItem[] menuItems = new MenuItem[15];
    public static final SoundChannel[] currentSlots = new SoundChannel[1];
    private static boolean[] flags3 = { true, true, true };
    private static boolean suspended;
    public static boolean interrupted;
    private static int[] currentLevels = { 3, 3, 3 };
    private static int[] frameCounts = { 3, 3, 3 };
    public static boolean[] dirty = new boolean[3];
    private static int[] sentinels = { -1, -1, -1 };
    private static int modeOne = 1;
    private static int modeTwo = 2;
    private static int modeThree = 3;
    public static final String[] strings = new String[616];
    public static final int[] stringOffsets = new int[616];
    private static String localeName;
    public static final int[] levelTable = new int[91];
    public static int[] counters;
    public static final byte[] resourceData;
    public static DataInputStream dataStream;
    public static int readPosition;
    public static int readLength;
    public static int readOffset;
    public static int chunkIndex;
    public static int chunkCount;
    private static boolean loading;
    private static boolean loaded;
    private static boolean resumed;
    private static boolean started;
    private static long startTime;
    private static boolean initialized;
    private static boolean shuttingDown;
    public static byte[][] imageData;
    public static byte[][] paletteData;
    public static byte[][] mapData;
    public static byte[][] tileData;
    public static Image[] images;
    public static byte[] imageFlags;
    public static int imageCount;
    public static boolean dirty3;
    private static byte[] buffer;
    public static int spriteCount;
    public static int spriteIndex;
    public static boolean spritesReady;
    public static byte[][] frameBytes;
    public static short[][] animFrames;
    public static byte[][] glyphAlpha;
    public static short[][] alphaIndex;
    public static byte[][] fontData;
    public static byte[][] advanceOffsets;
    public static short[][] charRanges;
    public static Font[] fonts;
    public static String currentText;
    public static int cameraX;
    public static int cameraY;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static long elapsedTime;
    private static long accumulatedTime;
    private static long pauseTime;
    private static long resumeTime;
    public static int frameCounter;
    public static int tickCounter;
    private static int cameraX2;
    public static int[][] cellTable;
    public static int[] elementSizes;
    public static int[] cellTable2;
    public static int layerCount;
    private static String statusText;
    public static int statusValue;
    private static String titleText;
    private static final Entity[] entitySlots;
    private static short[] shortTable;
    private static char lastChar;
    private static int charCount;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int marginLeft;
    public static int marginTop;
    public static int marginRight;
    public static int marginBottom;
    public static int columnCount;
    public static int rowCount;
    public static int columnWidth;
    public static int rowHeight;
    public static int spacing;
    public static Thread[] threads;
    public static Image[] sprites;
    public static int threadCount;
    public static int activeThread;
    public static int threadState;
    public static volatile int workerSignal;
    private static boolean workerRunning;
    private static long[] timestamps;
    public static int[] timerValues;
    public static final Node rootNode;
    public static int nodeCount;
    private static int currentNodeIndex;
    private static int[] nodeStack;
    public static int[] keyStates;
    private static int keyCount;
    public static int rangeStart;
    public static int rangeLimit;
    public static int rangeEnd;
    public static boolean rangeActive;
    private static boolean keyPressed;
    private static boolean keyReleased;
    public static Entity player;
    private static int playerX;
    private static int playerY;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    private static boolean muted;
    private static int volumeLevel;
    private static int[] timerTargets;
    public static final long[] startPositions;
    public static final long[] endPositions;
    public static StringBuffer textBuffer;
    public static StringBuffer lineBuffer;
    public static boolean listActive;
    public static boolean listChanged;
    public static boolean listScrolling;
    public static boolean listClosing;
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
    public static byte[] tileFlags;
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
    public static Piece[] pieces;
    public static byte pieceCount;
    public static byte[] pieceOrder;
    public static byte currentPiece;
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
    public static Node childNode;
    public static boolean animating;
    public static boolean animationDone;
    public static boolean effectActive;
    public static boolean effectDone;
    public static int animX;
    public static int animY;
    public static int animFrame;
    public static int animDuration;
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
    public static byte[] undoBuffer;
    public static byte[] redoBuffer;
    public static Piece selectedPiece;
    public static Piece targetPiece;
    public static Piece hoverPiece;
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
    public static byte[] bonusPattern;
    public static byte[] bonusMask;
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
    public static byte bufferIndex;
    public static boolean bufferReady;
    public static boolean bufferDirty;
    public static final int scaleFactor;
    public static Entity opponent;
    private static int opponentX;
    public static int opponentTargetX;
    public static int opponentTargetY;
    private static int opponentY;
    public static int opponentSpeed;
    public static int opponentState;
    public static boolean opponentActive;
    private static int menuScroll;
    private static int menuTarget;
    public static boolean menuOpen;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemCount;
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
    public static int tutorialStep;
    public static int tutorialTimer;
    public static boolean tutorialShown;
    public static byte tutorialPage;
    public static byte tutorialPageCount;
    private static boolean firstRun;
    public static boolean exitRequested;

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
        initialized = false;
        imageData = new byte[98][];
        fontData = new byte[11][];
        fonts = new Font[11];
        cameraX = -1;
        cameraY = -1;
        cellTable2 = new int[36608];
        entitySlots = new Entity[4];
        shortTable = new short[20];
        threads = new Thread[4];
        workerSignal = 0;
        timestamps = new long[146];
        timerValues = new int[146];
        rootNode = new Node(null);
        nodeCount = 0;
        currentNodeIndex = -1;
        nodeStack = new int[6];
        keyStates = new int[16];
        rangeLimit = Integer.MAX_VALUE;
        muted = false;
        volumeLevel = -128;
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
        tileFlags = new byte[64];
        teamScores = new byte[2];
        cellInfo = new int[64][5];
        rowCounts = new byte[8];
        typeCounts = new byte[5];
        cellScores = new int[64];
        cellWeights = new int[64];
        rowFlags = new boolean[8];
        cellOwners = new byte[64];
        childNode = new Node(rootNode);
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
        tilePatterns = new int[] { packTwoBitValues(0, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 0, 0, 0, 0),
                packTwoBitValues(3, 0, 0, 3, 2, 0, 0, 3, 3, 2, 2, 0, 0, 0, 0, 0),
                packTwoBitValues(2, 2, 0, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 0, 0, 0),
                -1431655766, 0, packTwoBitValues(3, 3, 3, 3, 3, 0, 1, 3, 3, 3, 3, 1, 3, 0, 0, 0), 0,
                packTwoBitValues(1, 1, 1, 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0),
                packTwoBitValues(1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0),
                1431655765, packTwoBitValues(0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0),
                packTwoBitValues(3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0),
                packTwoBitValues(2, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 0, 0, 0, 0) };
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
            performPrimaryCommand();
            return;
        }
        if (command.equals("puqugd")) {
            performSecondaryCommand();
            return;
        }
        if (command.equals("puqugf")) {
            performTertiaryCommand();
        }
    }

    public final void advanceTurn() {
        // Any value other than 0 triggers the timer, including the -1 that resetMenuState leaves
        // behind.
        if (getMenuState() != 0)
            runTimer0();
    }

    public static void initGame() {
        Status.active = false;
        readCheatSetting();
        prepareResources();
        resetProgress();
        resetSubsystems();
    }

    public static final void resetSubsystems() {
        resetBoard();
        Resources.reset();
        resetScores();
        resetMenus();
        historyCount = 0;
        resetTimers();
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
        if (isPlaying2()) {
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
        return sentinels[1];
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
        return currentLevels[1];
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
        return menuItems[ix].type == 1;
    }

    public static final boolean isSlotType2(int ix) {
        return menuItems[ix].type == 2;
    }

    public static final boolean isSlotType0(int ix) {
        return menuItems[ix].type == 0;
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
            colorPalette[eventCount++] = packed;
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
            if ((type == -1 || (colorPalette[i] & 0xf0000000) >> 28 == type)
                    && (slot == -1 || (colorPalette[i] & 0xfc00000) >> 22 == slot)) {
                colorPalette[i] = 0;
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
            if ((slot = (colorPalette[i] & 0xfc00000) >> 22) == 63)
                slot = -1;
            switch ((colorPalette[i] & 0xf0000000) >> 28) {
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
            switch ((colorPalette[i] & 0xf0000000) >> 28) {
                case 1:
                    runEvent(colorPalette[i]);
                    colorPalette[i] = 0;
                    break;
                case 2:
                    // Types 2 and 3 stay queued and are retried on each pass until runEvent
                    // reports true. All other handled types are consumed after a single run.
                    if (runEvent(colorPalette[i]))
                        colorPalette[i] = 0;
                    break;
                case 3:
                    if (runEvent(colorPalette[i]))
                        colorPalette[i] = 0;
                    break;
                case 4:
                    completeEvent(colorPalette[i]);
                    colorPalette[i] = 0;
                    break;
                case 5:
                    completeEvent(colorPalette[i]);
                    colorPalette[i] = 0;
                    break;
                case 6:
                    completeEvent(colorPalette[i]);
                    colorPalette[i] = 0;
                    break;
                case 7:
                    resetMenuState();
                    colorPalette[i] = 0;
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
            if (currentSlots[0] != null && currentSlots[0].isActive())
                currentSlots[0].fadeOut(0);
        }
        // After this, getMenuState returns -1. That is non-zero, so advanceTurn will then call
        // runTimer0.
        sentinels[1] = -1;
        sentinels[2] = -1;
    }
}
