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
    public static int frameOriginX;
    public static int frameOriginY;
    public static int[] levels = new int[72];
    public static int stackTop;
    public static final int[] eventQueue = new int[16];
    public static int eventCount;
    public static int pendingCount;
    public static final Object[] trackData = new Object[15];
    public static final SoundDescriptor[] tracks = new SoundDescriptor[15];
    public static final SoundChannel[] soundChannels = new SoundChannel[1];
    private static boolean[] channelEnabled = { true, true, true };
    private static boolean loaded;
    public static boolean soundInterrupted;
    private static int[] channelLevels = { 3, 3, 3 };
    private static int[] channelDefaultLevels = { 3, 3, 3 };
    public static boolean[] channelChanged = new boolean[3];
    private static int[] channelSounds = { -1, -1, -1 };
    private static int fitOverflow = 1;
    private static int fitMissingGlyph = 2;
    private static int fitBadBreak = 3;
    public static final String[] strings = new String[616];
    public static final int[] textOffsets = new int[616];
    private static String checkReport;
    public static final int[] sineTable = new int[91];
    public static int[] loadProgress;
    public static final byte[] resourceData;
    public static DataInputStream dataStream;
    public static int frameIndex;
    public static int loadIndex;
    public static int streamPosition;
    public static int frameRangeStart;
    public static int frameRangeEnd;
    private static boolean textsReady;
    private static boolean menuOpen;
    private static boolean audioReady;
    private static boolean commandsDone;
    private static long startTime;
    private static boolean loadStarted;
    private static boolean loadNeedsUpdate;
    public static byte[][] outfitData;
    public static byte[][] outfitParts;
    public static byte[][] palettes;
    public static byte[][] paletteMappings;
    public static Image[] outfitImages;
    public static byte[] outfitFlags;
    public static int outfitCount;
    public static boolean blockUnread;
    private static byte[] buffer;
    public static int imageBlockWidth;
    public static int imageBlockHeight;
    public static boolean blockInBuffer;
    public static byte[][] glyphWidths;
    public static short[][] glyphWidthRanges;
    public static byte[][] glyphShifts;
    public static short[][] glyphShiftRanges;
    public static byte[][] fontDescriptors;
    public static byte[][] bitmapFontData;
    public static short[][] bitmapFontRanges;
    public static Font[] fonts;
    public static String currentText;
    public static int sampleFont;
    public static int typedCode;
    private static long gameKeyDown;
    private static long gameKeyUp;
    private static long keyDown;
    private static long keyDownNegative;
    private static long keyUp;
    private static long keyUpNegative;
    public static int frameCounter;
    public static int keyReleaseTime;
    private static int keyPressTick;
    public static int[][] tables;
    public static int[] tableColumns;
    public static int[] rgbBuffer;
    public static int enabledLanguageCount;
    private static String languageCode;
    public static int languageIndex;
    private static String enabledLanguages;
    private static final Layer[] layers;
    private static short[] lineLengths;
    private static char alignTag;
    private static int maxLineWidth;
    public static int spellChoice;
    public static int skillOrEnemyChoice;
    public static int questOrClassChoice;
    public static int screen6Choice;
    public static int screen11Choice;
    public static int slotChoice;
    public static int screen9Choice;
    public static int encounterChoice;
    public static int spacing;
    public static Thread[] threads;
    public static Image[] splashImages;
    public static int splashStep;
    public static int tickCount;
    public static int splashFrameTime;
    public static volatile int appState;
    private static boolean pauseLocked;
    private static long[] screenCommandMasks;
    public static int[] screenSelections;
    public static final Stopwatch clock;
    public static int currentScreen;
    private static int pendingCommand;
    private static int[] keyCommands;
    public static int[] commandIds;
    private static int menuItemCount;
    public static int timeStart;
    public static int timeEnd;
    public static int tick;
    public static boolean repaintRequested;
    private static boolean fullRepaint;
    private static boolean paintingFull;
    public static Popup popup;
    private static int enteredChoice;
    public static Layer activeLayer;
    private static int playerX;
    private static int playerY;
    public static boolean onceActionDone;
    public static boolean screenThreadStarted;
    public static boolean framePainted;
    private static boolean switchingScreen;
    private static int lastSelection;
    private static int[] parentScreens;
    public static final long[] layerPositions;
    public static final long[] layerSizes;
    public static StringBuffer textBuffer;
    public static StringBuffer lineBuffer;
    public static boolean hasHero;
    public static boolean settingsDirty;
    public static byte playerScore;
    public static byte opponentScore;
    public static boolean soundOn;
    public static String[] labelTexts;
    public static int[][] labelData;
    public static int entryCount;
    public static int labelsBottom;
    public static int labelClockTick;
    public static int minLabelY;
    public static byte[] attunementDifficulties;
    public static byte attunementGems;
    public static byte saveSlot;
    public static int markedLines;
    public static boolean battleSaved;
    public static boolean battleResumed;
    public static byte[] board;
    public static int chosenCell;
    public static int swapCell;
    public static int cursorCell;
    public static long cursorPixel;
    public static int heroCursorCell;
    public static int cursorY;
    public static int cursorMoveTime;
    public static int cursorMoveDirection;
    public static int cursorRepeatDelay;
    public static boolean directionReleased;
    public static int edgeBumpTime;
    public static int edgeBumpDirection;
    public static int turnCount;
    public static int turnStartTime;
    public static byte turnState;
    public static PlayerState[] players;
    public static byte sideCount;
    public static byte[] unusedManaMasks;
    public static byte gameMode;
    public static boolean moveActive;
    public static boolean movePending;
    public static int flaggedLines;
    public static int moveTo;
    public static boolean extraTurnEarned;
    public static byte[] skippedTurns;
    public static int aiStepTime;
    public static byte aiStep;
    public static boolean spellCast;
    public static boolean heroCast;
    public static int winnerIndex;
    public static int loserIndex;
    public static boolean replayMode;
    public static boolean demoMode;
    public static byte difficulty;
    public static int[][] moveCandidates;
    public static byte[] cellsToClear;
    public static byte[] typeCounts;
    public static int moveHintStart;
    public static int[] fallOffsets;
    public static int[] fallStepTimes;
    public static int fallingCount;
    public static boolean[] columnsToRefill;
    public static byte[] blastCells;
    public static byte blastCount;
    public static Stopwatch battleClock;
    public static boolean animating;
    public static boolean animationDone;
    public static boolean enemySpellsShown;
    public static boolean effectDone;
    public static int animX;
    public static int nextSparkleTime;
    public static int goldGained;
    public static int experienceGained;
    public static boolean battleEnded;
    public static int skillTaught;
    public static boolean hintShown;
    public static int aiCandidate;
    public static long dirtyCells;
    public static long shownHints;
    public static byte[] hintQueue;
    public static byte hintCount;
    public static boolean hintsEnabled;
    public static byte hintView;
    public static int hintScreen;
    public static byte tutorialPressCount;
    public static byte tutorialStage;
    public static byte lastHintCode;
    public static byte heldQuestCount;
    public static byte activeQuest;
    public static byte[] questTypes;
    public static byte[] questStartPlaces;
    public static byte[] questTargetPlaces;
    public static byte[] questEndPlaces;
    public static byte[] questStages;
    public static byte[][] questEnemies;
    public static byte[] questEnemiesBeaten;
    public static int[] questSteps;
    public static int[][] questRewards;
    public static int completedQuestTypes;
    public static byte nextStoryQuest;
    public static boolean slotLocked;
    public static int lastQuestExperience;
    public static int lastQuestGold;
    public static byte[] spellClassLevels;
    public static byte[] firstRuneData;
    public static PlayerState player;
    public static PlayerState opponent;
    public static PlayerState savedOpponent;
    public static long progressBits;
    public static long openLinkMask;
    public static byte openLinkCount;
    public static byte[][] openLinks;
    public static boolean pathFound;
    public static boolean atLinkEnemy;
    public static byte previousEnemyKind;
    public static byte[] trainingBaseStats;
    public static boolean comboActive;
    public static int comboCount;
    public static boolean levelGained;
    public static boolean stoppedByEnemy;
    public static long skillMaskSnapshot;
    public static boolean skillSnapshotKept;
    public static byte[] spellEffects;
    public static byte[] spellManaCosts;
    public static byte[] spellCost;
    public static StringBuffer targetNameText;
    private static boolean afterExtraTurns;
    public static final byte[] linkTargets;
    public static final int[] firstStepDirections;
    public static int mapViewX;
    public static int mapViewY;
    public static int sceneryShiftX;
    public static int sceneryShiftY;
    public static byte targetPlace;
    public static byte levelStage;
    public static long heroPosition;
    public static long walkGoal;
    public static long walkVelocity;
    public static boolean walkingLeft;
    public static byte[] pathDirections;
    public static byte pathStep;
    public static boolean travelDone;
    public static long drawnLinks;
    public static boolean leftOfTarget;
    public static boolean aboveTarget;
    public static int mapInputTime;
    public static int linkPointerX;
    public static int linkPointerY;
    public static boolean cheatsOn;
    public static boolean cheatUsed;
    private static Image[] backBuffers;
    private static Graphics[] backGraphics;
    private static Graphics bufferGraphics;
    public static byte dirtyLayers;
    public static boolean redrawBackgrounds;
    public static boolean bufferDirty;
    public static final int scaleFactor;
    public static Layer session;
    private static int textPanelKind;
    public static int textPanelItem;
    public static int lastStepTime;
    private static int lastScrollOffset;
    public static int listFirstRow;
    public static int itemFirstRow;
    public static boolean panelFocused;
    private static int listCursorX;
    private static int listCursorY;
    public static boolean textClipped;
    public static int textBoxX;
    public static int textBoxY;
    public static int textBoxWidth;
    public static int textBoxHeight;
    public static int textBoxTextHeight;
    public static int[] slideStates;
    public static int nextSlideTime;
    public static boolean messageSliding;
    public static boolean menuClosing;
    public static int noticeAnchor;
    public static boolean menuAnimating;
    public static int lastChoice;
    public static int choiceMoveTime;
    public static int choiceMoveDirection;
    public static boolean keepChoiceMoveTime;
    public static boolean dialogConfirmed;
    public static int dimLevel;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    private static boolean gameLinkMustExit;
    public static boolean drawingLevelUp;
    public static boolean spellListChanged;
    public static int pendingLoadCommands;
    public static int activeFlags;
    public static boolean battleToSave;
    public static byte loadedTables;
    public static byte neededTables;
    private static boolean transitionDone;
    public static boolean transitionActive;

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
            sineTable[degree + 1] = (int) (sin >> 8);
        }
        loadProgress = new int[2];
        resourceData = new byte[36608];
        loadStarted = false;
        outfitData = new byte[98][];
        fontDescriptors = new byte[11][];
        fonts = new Font[11];
        sampleFont = -1;
        typedCode = -1;
        rgbBuffer = new int[36608];
        layers = new Layer[4];
        lineLengths = new short[20];
        threads = new Thread[4];
        appState = 0;
        screenCommandMasks = new long[146];
        screenSelections = new int[146];
        clock = new Stopwatch(null);
        currentScreen = 0;
        pendingCommand = -1;
        keyCommands = new int[6];
        commandIds = new int[16];
        timeEnd = Integer.MAX_VALUE;
        switchingScreen = false;
        lastSelection = -128;
        parentScreens = new int[146];
        // Each entry packs two ints, the first in the high 32 bits and the second in the low 32
        // bits. The & binds before the |, and the mask stops a negative low value from
        // sign-extending over the high half. For example, the third entry holds 17 high and 56
        // low.
        layerPositions = new long[] { (long) 0 << 32 | 0 & 0xffffffffL, (long) 0 << 32 | 0 & 0xffffffffL,
                (long) 17 << 32 | 56 & 0xffffffffL, (long) 1 << 32 | 0 & 0xffffffffL, (long) 88 << 32 | 0 & 0xffffffffL };
        layerSizes = new long[] { (long) 84 << 32 | 23 & 0xffffffffL, (long) 84 << 32 | 23 & 0xffffffffL,
                (long) 142 << 32 | 141 & 0xffffffffL, (long) 87 << 32 | 57 & 0xffffffffL,
                (long) 87 << 32 | 57 & 0xffffffffL };
        textBuffer = new StringBuffer(1000);
        lineBuffer = new StringBuffer(100);
        new StringBuffer(6);
        labelTexts = new String[50];
        labelData = new int[50][6];
        board = new byte[64];
        skippedTurns = new byte[2];
        moveCandidates = new int[64][5];
        cellsToClear = new byte[8];
        typeCounts = new byte[5];
        fallOffsets = new int[64];
        fallStepTimes = new int[64];
        columnsToRefill = new boolean[8];
        blastCells = new byte[64];
        battleClock = new Stopwatch(clock);
        hintQueue = new byte[10];
        hintCount = 0;
        questTypes = new byte[3];
        questStartPlaces = new byte[3];
        questTargetPlaces = new byte[3];
        questEndPlaces = new byte[3];
        questStages = new byte[3];
        questEnemies = new byte[3][4];
        questEnemiesBeaten = new byte[3];
        questSteps = new int[3];
        questRewards = new int[3][2];
        comboCount = 0;
        spellCost = new byte[4];
        targetNameText = new StringBuffer(50);
        linkTargets = new byte[] { -1, 12, 7, 1, 10, 2, 0, -1, 1, -1, 12, 5, 8, -1, -1, -1, -1, 10, -1, -1, -1, -1, 2, 11,
                -1, 11, -1, -1, -1, -1, 8, 0, -1, 3, -1, 7, -1, -1, -1, 10, 4, 1, 9, -1, 6, -1, 5, -1, 0, -1, -1, 2 };
        firstStepDirections = new int[] { packSixteenFields(0, 1, 1, 3, 1, 1, 1, 3, 3, 1, 1, 1, 0, 0, 0, 0),
                packSixteenFields(3, 0, 0, 3, 2, 0, 0, 3, 3, 2, 2, 0, 0, 0, 0, 0),
                packSixteenFields(2, 2, 0, 2, 2, 1, 1, 2, 2, 2, 2, 1, 3, 0, 0, 0),
                -1431655766, 0, packSixteenFields(3, 3, 3, 3, 3, 0, 1, 3, 3, 3, 3, 1, 3, 0, 0, 0), 0,
                packSixteenFields(1, 1, 1, 3, 1, 1, 1, 1, 3, 1, 1, 1, 1, 0, 0, 0),
                packSixteenFields(1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0),
                1431655765, packSixteenFields(0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0),
                packSixteenFields(3, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 0, 0, 0),
                packSixteenFields(2, 1, 1, 2, 1, 1, 1, 2, 2, 1, 1, 1, 0, 0, 0, 0) };
        pathDirections = new byte[8];
        backBuffers = null;
        backGraphics = null;
        bufferGraphics = null;
        int numerator = 16;
        int numeratorFixed = 16 << 12;
        int denominator = 22;
        // 16/22 in 20.12 fixed point
        scaleFactor = (int) (((long) numeratorFixed << 12) / (22 << 12));
        noticeAnchor = -1;
        transitionDone = true;
    }

    /**
     * command must not be null because equals is called on it. Strings that match none of the
     * three cases are ignored.
     */
    public static void applyRecordDefaults(String storeName) {
        if (storeName.equals("puqula")) {
            clearLanguage();
            return;
        }
        if (storeName.equals("puqugd")) {
            resetSettings();
            return;
        }
        if (storeName.equals("puqugf")) {
            clearCompressed();
        }
    }

    // Without a "puqugd" store the settings take the values the sound channels start with.
    public static void resetSettings() {
        setMusicLevel(3);
        setChannel2Level(3);
        setEffectsLevel(3);
        slotLocked = false;
    }

    public final void startMenuTune() {
        // Any track other than 0 on the music channel starts tune 0, including the -1 that
        // stopAllTracks leaves behind.
        if (getMusicTrack() != 0)
            playMenuTune();
    }

    public static void initGame() {
        Status.active = false;
        readCheatSetting();
        loadDemoMode();
        prepareResources();
        resetHintState();
        resetSubsystems();
    }

    // The text panels and the menu's drifting scenery.
    public static final void prepareResources() {
        initLayers();
        initClouds();
    }

    public static final void resetSubsystems() {
        resetQuests();
        Particle.initPool();
        resetBonus();
        resetMenu();
        hintCount = 0;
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
        int top = ((int) (rect >> 32) & 0xffff) - frameOriginY;
        int left = ((int) (rect >> 48) & 0xffff) - frameOriginX;
        pushTranslate(left + x, top + y, width, height, left, top);
    }

    /**
     * The frame order pushed is dx, dy, renderX, renderY, w, h. Skipping 2 drops w and h; the next
     * four reads return renderY, renderX, dy and dx in that order.
     * Each pop must match exactly one push.
     */
    public static final void popTranslate() {
        stackTop -= 2;
        int renderY = levels[--stackTop];
        int renderX = levels[--stackTop];
        int dy = levels[--stackTop];
        int dx = levels[--stackTop];
        // The enclosing frame's width and height sit just below this frame; for the outermost
        // frame they are the two base entries from initCanvas. The push narrowed the clip by
        // intersecting, while this resets it to the parent's full bounds.
        int clipH = levels[(stackTop - 1)];
        screenHeight = clipH;
        int clipW = levels[(stackTop - 2)];
        screenWidth = clipW;
        graphics.translate(-dx, -dy);
        setClipRect(graphics, 0, 0, clipW, clipH);
        frameOriginX -= renderX;
        frameOriginY -= renderY;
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
            offY += getBaselineOffset(fontIndex);
        }
        return drawString(fontIndex, text, offX, offY, align);
    }

    public static final long packRect(int x, int y, int width, int height) {
        // Each field is meant to fit in 16 bits, and the unpack methods mask every field back to
        // 0..65535. For example, packRect(0, 0, 176, 208) gives (176 << 16) | 208. width << 16 is
        // computed as an int, so width needs to stay below 32768, and height must not be negative.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int unpackX(long rect) {
        return (int) (rect >> 48) & 0xFFFF;
    }

    public static final int unpackY(long rect) {
        return (int) (rect >> 32) & 0xFFFF;
    }

    public static final int unpackWidth(long rect) {
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static final int unpackHeight(long rect) {
        return (int) rect & 0xFFFF;
    }

    public static void initCanvas(Graphics g) {
        graphics = g;
        stackTop = 0;
        frameOriginX = 0;
        frameOriginY = 0;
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
        frameOriginX += renderX;
        frameOriginY += renderY;
    }

    public static final void pushStopMarker() {
        queueStopMarker();
    }

    public static final int getMusicTrack() {
        return channelSounds[1];
    }

    public static final void queueMusic(int soundId, int volume, int fadeTime) {
        if (matchesKind(1, soundId))
            enqueue(2, soundId, volume, fadeTime);
    }

    public static final void queueMusicStop(int fadeTime) {
        // The fade time goes into the low 15-bit field, while the sound field is 63 (every track). During
        // cancellation this type 5 event therefore clears every earlier type 2 and type 5 event.
        enqueue(5, 63, 0, fadeTime);
    }

    public static final void queueStopMarker() {
        // Once cancelled, this type 7 marker removes everything queued before it. When processed,
        // it runs stopAllTracks.
        enqueue(7, 63, 0, 0);
    }

    public static final int getMusicLevel() {
        return channelLevels[1];
    }

    /**
     * These wrappers differ only in the channel number passed to setLevel.
     */
    public static final void setMusicLevel(int level) {
        setLevel(level, 1);
    }

    public static final void setChannel2Level(int level) {
        setLevel(level, 2);
    }

    public static final void setEffectsLevel(int level) {
        setLevel(level, 0);
    }

    public static final boolean isMusicSound(int soundId) {
        // soundId must name a filled entry among the 15 in tracks. These checks read its channel
        // with no null test.
        return tracks[soundId].channel == 1;
    }

    public static final boolean isChannel2Sound(int soundId) {
        return tracks[soundId].channel == 2;
    }

    public static final boolean isEffectSound(int soundId) {
        return tracks[soundId].channel == 0;
    }

    public static final void setAllChannelsEnabled(boolean enabled) {
        setEnabled(enabled, 1);
        setEnabled(enabled, 2);
        setEnabled(enabled, 0);
    }

    public static final boolean isAnyChannelEnabled() {
        return isMusicEnabled() || isChannel2Enabled() || isEffectsEnabled();
    }

    public static final boolean isMusicEnabled() {
        return isChannelEnabled(1);
    }

    public static final boolean isChannel2Enabled() {
        return isChannelEnabled(2);
    }

    public static final boolean isEffectsEnabled() {
        return isChannelEnabled(0);
    }

    private static final void enqueueEvent(int packed) {
        // At most 16 events are held, and any event queued once the array is full is dropped
        // without notice.
        if (eventCount < 16)
            eventQueue[eventCount++] = packed;
    }

    private static final void enqueue(int type, int soundId, int volume, int fadeTime) {
        enqueueEvent(packEvent(type, soundId, volume, fadeTime));
    }

    // Bits 28-31: type, 22-27: sound id (63 = any), 15-21: volume, 0-14: fade time
    private static final int packEvent(int type, int soundId, int volume, int fadeTime) {
        // Fields are not masked, so an out-of-range argument spills into the neighbouring field.
        // The decoders shift the masked type arithmetically, so only types 0..7 decode as
        // non-negative. For example, queueStopMarker packs 7 << 28 | 63 << 22 = 0x7FC00000.
        return type << 28 | soundId << 22 | volume << 15 | fadeTime << 0;
    }

    // Clears queued events before index end matching the type and sound id; -1 matches any
    private static final void clearMatchingEvents(int end, int type, int soundId) {
        for (int i = 0; i < end; i++) {
            if ((type == -1 || (eventQueue[i] & 0xf0000000) >> 28 == type)
                    && (soundId == -1 || (eventQueue[i] & 0xfc00000) >> 22 == soundId)) {
                eventQueue[i] = 0;
            }
        }
    }

    public static final void cancelSupersededEvents() {
        // The scan runs newest first, so a later event removes earlier ones it supersedes. Cleared
        // entries become 0, which decodes as type 0 and is ignored by both switches.
        for (int i = eventCount - 1; i >= 0; i--) {
            int soundId;
            // Sound 63 is the wildcard. In that case the event clears matching earlier events of
            // every sound.
            if ((soundId = (eventQueue[i] & 0xfc00000) >> 22) == 63)
                soundId = -1;
            switch ((eventQueue[i] & 0xf0000000) >> 28) {
                case 1:
                    clearMatchingEvents(i, 1, soundId);
                    break;
                case 2:
                    clearMatchingEvents(i, 2, soundId);
                    break;
                case 3:
                    clearMatchingEvents(i, 3, soundId);
                    break;
                case 4:
                    // Type 4 also removes earlier type 1 events for the same sound.
                    clearMatchingEvents(i, 1, soundId);
                    clearMatchingEvents(i, 4, soundId);
                    break;
                case 5:
                    // Type 5 removes earlier type 2 events of every sound, not only its own.
                    clearMatchingEvents(i, 2, -1);
                    clearMatchingEvents(i, 5, soundId);
                    break;
                case 6:
                    clearMatchingEvents(i, 3, -1);
                    clearMatchingEvents(i, 6, soundId);
                    break;
                case 7:
                    // Type 7 wipes every earlier event regardless of type or sound.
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
                    runPlayEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 2:
                    // Types 2 and 3 stay queued and are retried on each pass until runPlayEvent
                    // reports true. All other handled types are consumed after a single run.
                    if (runPlayEvent(eventQueue[i]))
                        eventQueue[i] = 0;
                    break;
                case 3:
                    if (runPlayEvent(eventQueue[i]))
                        eventQueue[i] = 0;
                    break;
                case 4:
                    runStopEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 5:
                    runStopEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 6:
                    runStopEvent(eventQueue[i]);
                    eventQueue[i] = 0;
                    break;
                case 7:
                    stopAllTracks();
                    eventQueue[i] = 0;
                    break;
                default:
                    break;
            }
        }
    }

    private static final boolean isChannelEnabled(int channel) {
        // Valid channels are 0..2. All three start enabled.
        return channelEnabled[channel];
    }

    private static final void stopAllTracks() {
        // The loop body runs once. Only channel 0 exists, and it is faded out only when present
        // and active.
        for (byte b = 0; b < 1; b++) {
            if (soundChannels[0] != null && soundChannels[0].isActive())
                soundChannels[0].fadeOut(0);
        }
        // After this, getMusicTrack returns -1. That is non-zero, so startMenuTune will then call
        // playMenuTune.
        channelSounds[1] = -1;
        channelSounds[2] = -1;
    }

    /**
     * Screens without generated text give null.
     */
    public final String getScreenText() {
        switch (currentScreen) {
            case 22:
                return getStepText();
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
                return getScreen40Text();
            case 56:
                return detailText();
            case 57:
                return infoText();
            case 58:
                return noteText();
            case 72:
                return buildGoalText();
            case 78:
                return getHintText();
            case 80:
                return rewardsText();
            case 87:
                return getLiveUrlCopy();
            case 90:
                return versionText();
            case 95:
                return buildVersionDetail();
            case 104:
                return getStepText();
            case 105:
                return getStepText();
            case 106:
                return getStepText();
            case 112:
                return levelNameText();
            case 115:
                return getStepText();
            case 122:
                return levelDescription();
            case 126:
                return getStepText();
            case 127:
                return summaryText();
            case 131:
                return getStepText();
            case 132:
                return getVersionText();
            case 133:
                return getVersionTextCopy();
            case 136:
                return getNewSpellsText();
            case 140:
                return getLiveUrl();
            case 145:
                return gameLinkText();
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
                return spellChoice;
            case 11:
                return screen11Choice;
            case 12:
                return questOrClassChoice;
            case 13:
                return spellChoice;
            case 14:
                return skillOrEnemyChoice;
            case 15:
                return encounterChoice;
            case 17:
                return slotChoice;
            case 18:
                return slotChoice;
            case 19:
                return slotChoice;
            case 45:
                return skillOrEnemyChoice;
            case 48:
                return screen9Choice;
            case 49:
                return screen9Choice;
            case 81:
                return slotChoice;
            case 134:
                return slotChoice;
            case 141:
                return languageIndex;
            default:
                return getScreenSelection();
        }
    }

    // A list whose rows have a kind (getChoiceKind) moves its choice here, and the text panel
    // shows the row now chosen.
    public static final void setChoiceAndOpenPanel(int value) {
        setCurrentChoice(value);
        openTextPanel(getChoiceKind(value), value);
    }

    public static final void setCurrentChoice(int value) {
        // The old value is read through the same mapping, so refreshSlots runs only on a real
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
                spellChoice = value;
                break;
            case 11:
                screen11Choice = value;
                break;
            case 12:
                questOrClassChoice = value;
                break;
            case 13:
                spellChoice = value;
                break;
            case 14:
                skillOrEnemyChoice = value;
                break;
            case 15:
                encounterChoice = value;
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
                skillOrEnemyChoice = value;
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
                languageIndex = value;
                break;
            default:
                setScreenSelection(value);
                break;
        }
        if (value != previous) {
            refreshSlots();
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
                return questCount();
            case 13:
                return countBits(player.spellBook);
            case 14:
                return countBits(player.knownSkills);
            case 15:
                return instance.encounterChoiceCount();
            case 17:
                return statCount();
            case 18:
                return statCount();
            case 19:
                return statCount();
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
                return statCount();
            case 134:
                return statCount();
            case 141:
                return getLanguageCount();
            default:
                return getMenuItemCount();
        }
    }

    public static final int getChoiceKind(int index) {
        switch (currentScreen) {
            case 12:
                return questListKind();
            case 13:
                return spellListKind();
            case 14:
                return skillListKind();
            case 17:
                return statListKind();
            case 18:
                return statListKind();
            case 19:
                return statListKind();
            case 81:
                return statListKind();
            case 134:
                return statListKind();
            default:
                return getDefaultChoiceKind(index);
        }
    }

    // The screens with no limit of their own move the choice freely.
    public static final int getDefaultChoiceKind(int index) {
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
                return questListLabel(index);
            case 13:
                return ownedSpellName(index);
            case 14:
                return skillName(index);
            case 15:
                return instance.encounterLabel(index);
            case 17:
                return statName(index);
            case 18:
                return statName(index);
            case 19:
                return statName(index);
            case 45:
                return enemyName(index);
            case 48:
                return optionLabel(index);
            case 49:
                return optionLabel(index);
            case 81:
                return statName(index);
            case 134:
                return statName(index);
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
                                byte overrideCount = readByte(resourceData, pos);
                                pos++;
                                for (int entry = 0; entry < overrideCount; entry++) {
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
                                        // entry of another language: char (2) + width (1) + shift (1)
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
                                // face, style and size come packed in one byte
                                byte style = fontDescriptors[font][1];
                                // The masks pick the MIDP face (0x60), style (7) and size (0x18)
                                // bits. Byte 0x41 gives proportional, bold, medium.
                                fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                            }
                        }
                        // The first 3 bytes of the outfits stream are skipped, then a 16-bit part
                        // count follows.
                        DataInputStream stream;
                        (stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits")))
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
                            int partCount = getFramePartCount(outfit);
                            for (int index = 0; index < partCount; index++) {
                                int part = getFramePart(outfit, index);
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
                        loadBaseImages();
                        loadSounds();
                        // Three leading bytes of the text resource are read and ignored.
                        DataInputStream textStream;
                        (textStream = new DataInputStream(instance.getClass()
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
                        // waits until reaching 12 seconds after the start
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
            // a failing task ends only this thread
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
    public static final void loadSplashImage(int frame) {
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
                // Handlers run first, then the queue is compacted and eventCount recounted.
                // Zero entries are dropped and order is kept: [5,0,7] with size 3 becomes [5,7,0]
                // with size 2.
                int size = AppTHQpuqu.eventCount;
                AppTHQpuqu.eventCount = 0;
                // drops the empty entries, compacting the queue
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
                channelChanged[channel] = false;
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

    public static final void paintFrame(Graphics g, int width, int height) {
        synchronized (lock) {
            paintScene(g, width, height);
            if (isPaused()) {
                drawPauseBar(g);
            }
            drawReport(g, width, height);
            drawFontSample(g, width, height);
        }
    }

    private static final void drawPauseBar(Graphics g) {
        // The bar is anchored to the bottom of the 176x208 screen; its height of 69 starts it at y
        // 139. Anchor 17 is HCENTER|TOP and 36 is LEFT|BOTTOM.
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
                            // the first byte of each value carries the sign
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
        if ((textId = keyCommands[0]) == -128) {
            textId = keyCommands[5];
        }
        if (textId == -128) {
            return null;
        }
        return getString(textId);
    }

    public static final String getRightCommandLabel() {
        int textId;
        if ((textId = keyCommands[1]) == -128) {
            textId = keyCommands[3];
        }
        if (textId == -128) {
            return null;
        }
        return getString(textId);
    }

    public static final boolean handleKey(int key) {
        int target;
        // With no target set, the screen stays and false is returned.
        if ((target = keyCommands[key]) == -128) {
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
    public final static int packSixteenFields(int field0, int field1, int field2, int field3, int field4, int field5, int field6,
            int field7, int field8, int field9, int field10, int field11, int field12, int field13, int field14, int field15) {
        // Each field is expected in 0 to 3; a larger value spills into the next field. A value of
        // 2 or 3 in the last field sets the sign bit, so field0 = 1, field15 = 2 gives 0x80000001, a
        // negative int.
        return field15 << 30 | field14 << 28 | field13 << 26 | field12 << 24 | field11 << 22 | field10 << 20 | field9 << 18 | field8 << 16 | field7 << 14
                | field6 << 12 | field5 << 10 | field4 << 8 | field3 << 6 | field2 << 4 | field1 << 2 | field0;
    }

    /**
     * Returns the pixel width of aStrLen characters of aStr from aStrOffset. aStr must be a String
     * or a char[], or the cast throws. A zero length returns 0 before any cast.
     */
    private static final int measureBitmapText(int aFontIdx, Object aStr, int aStrOffset, int aStrLen) {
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
     * Steps sampleFont to the next font that has type 1 (bitmap) and both sheet images loaded, and
     * collects every character it can draw into currentText. Past index 10 it wraps to -1 and clears
     * currentText, so the next call starts again at font 0.
     */
    public static final void showNextFontSample() {
        sampleFont++;
        if (sampleFont >= 11) {
            sampleFont = -1;
            currentText = null;
            requestRepaint(true);
        } else {
            byte aFontType = fontDescriptors[sampleFont][0];
            if (aFontType == 1 && getFrameImage(fontDescriptors[sampleFont][7], 0) != null && getFrameImage(fontDescriptors[sampleFont][9], 0) != null) {
                short[] aRanges = glyphWidthRanges[fontDescriptors[sampleFont][11]];
                StringBuffer aSample = new StringBuffer();
                // anim[24] holds the number of ranges. Each range takes three shorts, and the
                // first two are the inclusive start and end character codes.
                for (int i = 0; i < aRanges[24]; i++) {
                    for (int cid = aRanges[(i * 3) + 0]; cid <= aRanges[(i * 3) + 1]; cid++) {
                        int aGlyphIdx = getGlyphIndex(sampleFont, (char) cid);
                        // Characters whose glyph index is -1 or -2 are left out of the sample
                        // string.
                        if (aGlyphIdx != -1 && aGlyphIdx != -2) {
                            aSample.append((char) cid);
                        }
                    }
                }
                currentText = aSample.toString();
                return;
            }
            // Each call first increments sampleFont, so the recursion ends after at most 11
            // levels.
            showNextFontSample();
        }
    }

    public static final void drawFontSample(Graphics aG, int aWidth, int aHeight) {
        if (currentText != null) {
            aG.setColor(6710886);
            fillRect(aG, 0, 0, aWidth, aHeight);
            drawText(aG, 0, 0, aWidth, aHeight, currentText, sampleFont, sampleFont, 6);
        }
    }

    public static final int getHeldDirection() {
        return getPressedDirection();
    }

    /**
     * Non-negative key codes are tested in keyDown at bit aKeyCode. Negative key codes are tested in
     * keyDownNegative at bit -aKeyCode.
     */
    public static final boolean isKeyHeld(int aKeyCode) {
        if (aKeyCode >= 0) {
            return (keyDown & (1L << aKeyCode)) <= 0 ? false : true;
        }
        return (keyDownNegative & (1L << (-aKeyCode))) <= 0 ? false : true;
    }

    public static final boolean isGameKeyHeld(int aGameAction) {
        return (gameKeyDown & (1L << aGameAction)) <= 0 ? false : true;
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
        keyReleaseTime = 0;
    }

    // Restarts the screen's clock, so what it times counts from the last change.
    public static final void resetClock() {
        clock.reset();
    }

    public static final int getPressTime(int aPressTime, int aMaxTime) {
        int now = getClockTime();
        int pressTime = frameCounter;
        int releaseTime = keyReleaseTime;
        if (aPressTime == pressTime && (pressTime < releaseTime || now - pressTime < aMaxTime)) {
            return -pressTime;
        }
        return pressTime;
    }

    /**
     * Drops the releases recorded during this frame. paintScene calls it after the update, so a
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

    public static final void onKeyPressed(int aKeyCode) {
        synchronized (lock) {
            // Records tickCount at press time. onKeyReleased compares against it to choose between
            // clearing the key at once and deferring the clear to releaseKeys.
            keyPressTick = tickCount;
            if (aKeyCode == 0) {
                return;
            }
            frameCounter = getClockTime();
            if (aKeyCode >= 0 && aKeyCode <= 63) {
                keyDown |= 1L << aKeyCode;
                // Cancels a release still pending from earlier in this frame, so a quick re-press
                // is not lost.
                keyUp &= ~(1L << aKeyCode);
            } else if (aKeyCode < 0 && aKeyCode >= -63) {
                keyDownNegative |= 1L << (-aKeyCode);
                keyUpNegative &= ~(1L << (-aKeyCode));
            }
            boolean aHandled = false;
            // While paused, every key is consumed here and only -6 (the left soft key) has an effect.
            if (isPaused()) {
                if (aKeyCode == -6) {
                    resumeApp(false);
                }
                aHandled = true;
            } else {
                switch (aKeyCode) {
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
            int aGameAction = toGameAction(aKeyCode);
            // toGameAction's 8 is discarded so that only isFireKey decides which codes map to key
            // 8.
            if (aGameAction == 8) {
                aGameAction = 0;
            }
            if (isFireKey(aKeyCode)) {
                aGameAction = 8;
            }
            if (aGameAction != 0) {
                gameKeyDown |= 1L << aGameAction;
                gameKeyUp &= ~(1L << aGameAction);
            }
            // '*' starts a code, digits are shifted in as hex nibbles, '#' submits it
            if (aKeyCode == 42) {
                typedCode = 0;
            } else if (aKeyCode == 35) {
                instance.handleCheatCode(typedCode);
                if (typedCode == 1927 && getTextResourceName() != null) {
                    buildReport();
                }
                if (typedCode == 872) {
                    showNextFontSample();
                }
                // After a submit the value is -1, so digits typed without a fresh '*' shift onto
                // set bits.
                typedCode = -1;
            } else if (aKeyCode >= 48 && aKeyCode <= 57) {
                // Each digit becomes one hex nibble. For example, "*12#" yields 0x12, which is 18.
                typedCode <<= 4;
                typedCode |= aKeyCode - 48;
            }
            if (runPendingCommand()) {
                return;
            }
            if (aGameAction != 0) {
                if ((aGameAction == 8 && dispatchKey(5)) || (aGameAction == -8 && dispatchKey(4)) || runCommand(-aGameAction)) {
                    return;
                }
            }
            runCommand(63);
        }
    }

    public static final void onKeyReleased(int aKeyCode) {
        synchronized (lock) {
            if (aKeyCode == 0) {
                return;
            }
            keyReleaseTime = getClockTime();
            // If tickCount has moved on since the press, the bit is cleared at once. Otherwise the
            // release is only recorded, and releaseKeys clears it at the end of the frame.
            if (tickCount > keyPressTick) {
                if (aKeyCode >= 0 && aKeyCode <= 63) {
                    keyDown &= ~(1L << aKeyCode);
                } else if (aKeyCode < 0 && aKeyCode >= -63) {
                    keyDownNegative &= ~(1L << (-aKeyCode));
                }
            } else if (aKeyCode >= 0 && aKeyCode <= 63) {
                keyUp |= 1L << aKeyCode;
            } else if (aKeyCode < 0 && aKeyCode >= -63) {
                keyUpNegative |= 1L << (-aKeyCode);
            }
            int aGameAction = toGameAction(aKeyCode);
            if (aGameAction == 8) {
                aGameAction = 0;
            }
            if (isFireKey(aKeyCode)) {
                aGameAction = 8;
            }
            if (aGameAction != 0) {
                if (tickCount > keyPressTick) {
                    gameKeyDown &= ~(1L << aGameAction);
                } else {
                    gameKeyUp |= 1L << aGameAction;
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

    public static final int moveIndexUpDown(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getHeldDirection();
        // Bit 4 moves forward and bit 1 moves back. If both are set they cancel to 0, and the keys
        // are not cleared.
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 4) == 0 ? 0 : 1) + ((aKeys & 1) == 0 ? 0 : -1)));
    }

    public static final int moveIndexLeftRight(int aCurIdx, int aMaxIdx, boolean aWrap) {
        int aKeys = getHeldDirection();
        return moveIndex(aCurIdx, aMaxIdx, aWrap, (((aKeys & 2) == 0 ? 0 : 1) + ((aKeys & 8) == 0 ? 0 : -1)));
    }

    public static final int toGameAction(int aKeyCode) {
        if (aKeyCode == 0) {
            return 8;
        }
        if (aKeyCode == -6) {
            return 0;
        }
        if (aKeyCode == -7) {
            return 0;
        }
        if (aKeyCode == 55) {
            return 9;
        }
        if (aKeyCode == 57) {
            return 10;
        }
        if (aKeyCode == 49) {
            return 11;
        }
        if (aKeyCode == 51) {
            return 12;
        }
        if (aKeyCode == (-5)) {
            return 8;
        }
        if (aKeyCode == (-1)) {
            return 1;
        }
        if (aKeyCode == (-2)) {
            return 6;
        }
        if (aKeyCode == (-3)) {
            return 2;
        }
        if (aKeyCode == (-4)) {
            return 5;
        }
        return 0;
    }

    public static final void loadRecord(String aStoreName) {
        try {
            // A missing store, an empty store or any exception all lead to applyRecordDefaults(aStoreName).
            RecordStore aRS = RecordStore.openRecordStore(aStoreName, false);
            if (aRS == null) {
                applyRecordDefaults(aStoreName);
                return;
            } else if (aRS.getNumRecords() == 0) {
                aRS.closeRecordStore();
                applyRecordDefaults(aStoreName);
                return;
            } else {
                // Only record 1 is read, into resourceData, which must be large enough to hold it.
                aRS.getRecord(1, resourceData, 0);
                if (aStoreName.equals("puqula")) {
                    readLanguageIndex(resourceData, 0);
                } else if (aStoreName.equals("puqugd")) {
                    int aOffset = 0;
                    // The first byte is passed to all three channels, and the boolean follows at
                    // offset 1. This matches the layout saveRecord writes.
                    byte aLevel = resourceData[aOffset++];
                    setMusicLevel(aLevel);
                    setChannel2Level(aLevel);
                    setEffectsLevel(aLevel);
                    slotLocked = readBoolean(resourceData, aOffset);
                    settingsDirty = false;
                } else if (aStoreName.equals("puqugf")) {
                    readState(resourceData, 0);
                }
                aRS.closeRecordStore();
                return;
            }
        } catch (Exception e) {
            applyRecordDefaults(aStoreName);
        }
    }

    // The settings are written when the MIDlet ends.
    public static final void saveSettings() {
        saveRecord("puqugd");
    }

    public static final void saveRecord(String aStoreName) {
        try {
            int aDataLen = 0;
            if (aStoreName.equals("puqula")) {
                aDataLen = writeLanguageIndex(resourceData, 0);
            } else if (aStoreName.equals("puqugd")) {
                int aOffset = 0;
                // The "puqugd" layout is one byte from getMusicLevel followed by the slotLocked
                // flag.
                resourceData[aOffset++] = (byte) getMusicLevel();
                aDataLen = writeBoolean(resourceData, aOffset, slotLocked);
                settingsDirty = false;
            } else if (aStoreName.equals("puqugf")) {
                aDataLen = writeState(resourceData, 0);
            }
            RecordStore aRS = RecordStore.openRecordStore(aStoreName, true);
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

    public static final int getTableValue(int aTable, int aRow, int aColumn) {
        // Row-major table. tableColumns gives the row stride of each table.
        return tables[aTable][(tableColumns[aTable] * aRow) + aColumn];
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

    public static final void drawManipulatedImage(Graphics aG, Image aImg, int aX, int aY, int aAnchor, int aManipulation) {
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
            drawManipulatedImage(g, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, manipulation);
        }
        // Restores the caller's clip.
        setClipRect(g, cx, cy, cw, ch);
    }

    public static final Image decodeImage(byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aAlpha, int aRot) {
        boolean swap = fillPixels(rgbBuffer, aSrc, aW, aH, aPal, aAlpha, aRot);
        // rgbBuffer must hold at least aW*aH ints. Width and height are swapped for quarter-turn
        // rotations 1 and 3.
        return Image.createRGBImage(rgbBuffer, swap ? aH : aW, swap ? aW : aH, true);
    }

    // converts palette indices to ARGB; indices below the count in aAlpha take their alpha from aAlpha
    private static final boolean fillPixels(int[] dst, byte[] aSrc, int aW, int aH, byte[] aPal, byte[] aAlpha, int aRot) {
        int a0, a1, a2, aAlphaCount = 0;
        if (aAlpha != null) {
            a0 = (aAlpha[0] & 255) << 24;
            a1 = (aAlpha[1] & 255) << 16;
            a2 = (aAlpha[2] & 255) << 8;
            // The first four bytes of aAlpha are a big-endian count of indices that use per-index
            // alpha. When aAlpha is null the count stays 0 and aAlpha is never read.
            aAlphaCount = a0 | a1 | a2 | (aAlpha[3] & 255);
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
                int aArgb;
                int aColorIdx = aSrc[(y * aDstW) + x] & 255;
                int aPalOffset = aColorIdx * 3;
                // For indices below the count, the alpha is read from aAlpha[r+8]. Otherwise index
                // 0 is fully transparent and all other indices are opaque. Each palette entry
                // takes three bytes.
                aArgb = (aColorIdx < aAlphaCount ? ((aAlpha[aColorIdx + 8] & 255) << 24) : (aColorIdx == 0 ? 0 : -16777216)) | ((aPal[aPalOffset] & 255) << 16) | ((aPal[aPalOffset + 1] & 255) << 8) | (aPal[aPalOffset + 1 + 1] & 255);
                dst[(y * aDstW) + x] = aArgb;
            }
        }
        return swap;
    }

    public static void runLoop() {
        while (!isThreadReplaced(3)) {
            long tickStart = Stopwatch.nowMillis();
            tick();
            long tickEnd = Stopwatch.nowMillis();
            canvas.render();
            // Only update time counts against the frameRate budget, and the sleep is never shorter
            // than 10 ms. For example, a 25 ms update gives a 35 ms sleep, and a 55 ms update
            // gives 10 ms.
            int sleepTime = max(10, frameRate - (int) (tickEnd - tickStart));
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {
            }
        }
    }

    public static void paintScene(Graphics g, int width, int height) {
        if (!isPaused()) {
            clock.start();
            if (tick >= timeEnd) {
                runCommand(62);
            }
            int screenActions = getTableValue(0, currentScreen, 0);
            // The low byte of the screen actions runs every frame. The top byte runs once, guarded by
            // onceActionDone.
            performAction(screenActions & 255);
            if (framePainted) {
                if (!onceActionDone) {
                    onceActionDone = true;
                    performAction(screenActions >>> 24);
                }
                if (!screenThreadStarted) {
                    screenThreadStarted = true;
                    int threadSlot = (getTableValue(0, currentScreen, 1) >> 8) & 255;
                    // A value of 255 means no thread is started.
                    if (threadSlot != 255) {
                        startThread(threadSlot);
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
        setClipRect(g, 0, 0, width, height);
        paint(g);
        runPendingCommand();
    }

    public static String getTextResourceName() {
        return languageCode;
    }

    public static int getLanguageIndex() {
        return languageIndex;
    }

    public static int getLanguageCount() {
        return enabledLanguageCount;
    }

    public final void applyChosenLanguage() {
        setLanguage(languageIndex);
    }

    public static final void requestRepaint(boolean full) {
        repaintRequested = true;
        // The full flag is sticky: a later partial request never downgrades a pending full
        // repaint.
        fullRepaint = fullRepaint || full;
    }

    public static final boolean isInputBlocked() {
        // Input counts as blocked while the flag is set or a transition is running.
        if (!paintingFull && !isTransitionActive()) {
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
            if (parentScreens[screen] != 0) {
                // the target is already on the back stack: drop the links above it
                int next;
                // Walk from the current screen up its parent links, clearing each, until the
                // target or a 0 link is reached. The target keeps its own parent. Example: after
                // 5→7→9, parent[7]=5 and parent[9]=7; opening 7 from 9 clears parent[9] only, so
                // going back from 7 still leads to 5.
                for (int s = previous; s != screen && s != 0; s = next) {
                    next = parentScreens[s];
                    parentScreens[s] = 0;
                }
            } else {
                // A 0 link means "not on the stack", so a screen with no parent is treated as new
                // here. After 5→7, opening 5 from 7 sets parent[5]=7 rather than unwinding.
                parentScreens[screen] = previous;
            }
        } else {
            parentScreens[previous] = 0;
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
        if (keyCommands[key] != -128) {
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
                activateChosenQuest();
                return;
            case 9:
                releaseSplashImages();
                return;
            case 10:
                clearPromptFlag();
                return;
            case 11:
                setUpBestiaryEnemy();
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
                stepTutorialBack();
                return;
            case 16:
                drawBestiaryScreen();
                return;
            case 17:
                instance.requestSaveAndLoad(4, true);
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
                setHintOverBoard();
                return;
            case 22:
                setHintOverMenu();
                return;
            case 23:
                instance.requestSaveAndLoad(addMetEnemyMasks(8), true);
                return;
            case 24:
                queueCommand78();
                return;
            case 25:
                sendCommand78();
                return;
            case 26:
                acknowledgeLevelUp();
                return;
            case 27:
                startTransition(addMetEnemyMasks(10), 0, true);
                return;
            case 28:
                instance.requestSaveAndLoad(addMetEnemyMasks(10), true);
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
                restoreSavedOpponent();
                return;
            case 33:
                startTransition(addOpponentMask(getActiveMask()), 0, false);
                return;
            case 34:
                setUpBestiaryEnemy();
                return;
            case 35:
                gameMode = 1;
                messageSliding = false;
                return;
            case 36:
                clearEncounterFlag();
                return;
            case 37:
                startTransition(addBattleMasks(18, true), 0, true);
                return;
            case 38:
                startTransition(addBattleMasks(18, true), 8, false);
                return;
            case 39:
                return;
            case 40:
                endEncounter();
                return;
            case 41:
                restorePreviousEnemy();
                return;
            case 42:
                startTransition(1926, 8, false);
                return;
            case 43:
                startTransition(1926, 0, false);
                return;
            case 44:
                instance.requestSaveAndLoad(1926, true);
                return;
            case 45:
                instance.requestSaveAndLoad(getActiveMask(), false);
                return;
            case 46:
                closeTargetLink();
                return;
            case 47:
                instance.openGameLink();
                return;
            case 48:
                checkWaitingHint();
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
                instance.requestSaveWithBoard();
                return;
            case 53:
                // Round and timer state are cleared before startBattle runs, so that it sees a
                // stopped clock.
                pathFound = false;
                battleClock.reset();
                animating = false;
                animationDone = false;
                startBattle();
                return;
            case 54:
                {
                    byte heroInitiative = 0;
                    byte opponentInitiative = 0;
                    // In replay mode winner is not recomputed and keeps its earlier value.
                    if (!battleSaved) {
                        if (gameMode != 2) {
                            // Initiative is compared only outside a bonus battle and a capture. In
                            // every other branch both stay 0, so the second label below
                            // is never shown for them.
                            if (!(isBonusOrCapture() && !isCapture()) && !isCapture()) {
                                // Stat 5 of each side decides the initiative, compared here.
                                heroInitiative = players[0].stats[5];
                                opponentInitiative = players[1].stats[5];
                                // a tie is decided at random
                                turnState = (byte) (heroInitiative > opponentInitiative ? 0 : heroInitiative < opponentInitiative ? 1 : randomInt(2));
                            } else {
                                turnState = 0;
                            }
                        } else {
                            turnState = 0;
                        }
                    }
                    if (gameMode == 2) {
                        showAttunementGoal(68);
                    } else {
                        registerLabel(getString(turnState == 0 ? 21 : 22), 2000, 9, 68, 68, false);
                    }
                    if (!battleSaved) {
                        // The second line sits one line of style 9 below the first message, which
                        // was drawn at y 68.
                        int y = 68 + getLineHeight(9);
                        if (heroInitiative != opponentInitiative) {
                            registerLabel(getString(24), 2000, 8, 68, y, false);
                        }
                    }
                    return;
                }
            case 55:
                dropBoard();
                return;
            case 56:
                // The tick count is saved before the state change, which may move the clock.
                moveHintStart = battleClock.elapsed;
                markLayerDirty((byte) 2);
                return;
            case 57:
                fillBoard();
                return;
            case 58:
                findMoves();
                return;
            case 59:
                dismissHint();
                return;
            case 60:
                updateBoard();
                return;
            case 61:
                if (checkPause()) {
                    // When checkPause queues command 73, neither handleBoardInput nor updateBoard runs.
                    break;
                }
                handleBoardInput(true);
                updateBoard();
                return;
            case 62:
                if (checkPause()) {
                    break;
                }
                handleBoardInput(false);
                updateBoard();
                return;
            case 63:
                swapCells();
                return;
            case 64:
                takeLinesAndRefill();
                return;
            case 65:
                penalizeFailedSwap();
                return;
            case 66:
                // -1 in both means no cell is hovered.
                chosenCell = -1;
                swapCell = -1;
                return;
            case 67:
                moveActive = true;
                markLayerDirty((byte) 2);
                return;
            case 68:
                repeatTurn();
                return;
            case 69:
                moveActive = false;
                flaggedLines = 0;
                return;
            case 70:
                castChosenSpell();
                return;
            case 71:
                updateBoard();
                // Runs after updateBoard so its result is seen. Command 78 is only queued here, not
                // run.
                if (spellCast || entryCount <= 0) {
                    setPendingCommand(78);
                }
                return;
            case 72:
                markEnemyDefeated();
                return;
            case 73:
                raiseEnemyProgress();
                // The level is raised only when canLevelUp holds after raiseEnemyProgress.
                if (canLevelUp()) {
                    advanceLevel();
                }
                return;
            case 74:
                saveSlot = attunementGems;
                return;
            case 75:
                instance.updateBattleResult();
                return;
            case 76:
                instance.endBattle();
                return;
            case 77:
                clearMarkedLines();
                return;
            case 78:
                forgetPressedKeys();
                return;
            case 79:
                queueCommand78AfterDelay();
                return;
            case 80:
                walkBackToPlace();
                return;
            case 81:
                stepQuestBack();
                return;
            case 82:
                // The clock is reset before startNextTurn and resetSpellChoice, so the new round starts
                // from a cleared timer.
                battleClock.reset();
                animating = false;
                animationDone = false;
                startNextTurn();
                resetSpellChoice();
                return;
            case 83:
                instance.updateSpellList();
                return;
            case 84:
                instance.clearEnemyStop();
                return;
            case 85:
                startNextTurn();
                return;
            case 86:
                startTravel();
                return;
            case 87:
                updateTravel();
                return;
            case 88:
                battleEnded = true;
                updateEffects();
                return;
            case 89:
                finishTravel();
                return;
            case 90:
                advanceNewRandomQuest();
                return;
            case 91:
                setUpBestiaryEnemy();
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
                instance.applyChosenLanguage();
                return;
            case 96:
                updateMap();
                return;
            case 97:
                moveToSelected();
                return;
            case 98:
                setTargetMidpoint();
                return;
            case 99:
                markEnemyStop();
                return;
            case 100:
                setUpLinkEnemy();
                return;
            case 101:
                flushMessages();
                return;
            case 102:
                takeStoryQuest();
                return;
            case 103:
                takeRandomQuest();
                return;
            case 104:
                gameMode = 2;
                return;
            case 105:
                {
                    // make the chosen skill active, or take it off
                    PlayerState player = AppTHQpuqu.player;
                    int skill = findBitIndex(player.knownSkills, skillOrEnemyChoice, 26, 26, true);
                    // The active bit is flipped, so running this twice on the same skill restores it.
                    player.activeSkillMask = setBit(player.activeSkillMask, skill, !isBitSet(player.activeSkillMask, skill));
                    // The skills are updated before the repaint so the redraw shows the new state.
                    refreshSlots();
                    requestRepaint(true);
                    return;
                }
            case 106:
                instance.flushQueue();
                return;
            case 107:
                selectQuestHere();
                return;
            case 108:
                showNextStep();
                return;
            case 109:
                instance.openEncounter();
                return;
            case 110:
                updateEffects();
                return;
            case 111:
                skipStepsAndAdvance();
                return;
            case 112:
                startTransition(6, 0, true);
                return;
            case 113:
                instance.toggleSpell();
                return;
            case 114:
                skipStepsAndClose();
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
                turnInActiveQuest();
                return;
            case 123:
                // In replay mode the game mode is left as it was.
                if (!battleSaved) {
                    gameMode = 0;
                }
                return;
            case 124:
                openHeldQuestDetail();
                return;
            case 125:
                openSpellDetail();
                return;
            case 126:
                openSkillDetail();
                return;
            case 127:
                textPanelItem = -2;
                return;
            case 128:
                updateHeldQuestDetail();
                return;
            case 129:
                updateSpellDetail();
                return;
            case 130:
                updateSkillDetail();
                return;
            case 131:
                keepSkillSnapshot();
                return;
            case 132:
                instance.startMenuTune();
                return;
            case 133:
                setAllChannelsEnabled(true);
                return;
            case 134:
                setAllChannelsEnabled(false);
                return;
            case 135:
                toggleSound();
                return;
            case 136:
                adjustVolume();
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
                startTransition(addMetEnemyMasks(addBattleMasks(10, false)), 0, false);
                return;
            case 142:
                instance.createPlayer();
                return;
            case 143:
                snapshotStats();
                return;
            case 144:
                adjustStatWithKeys();
                return;
            case 145:
                buyStatPoint();
                return;
            case 146:
                finishLevelUp();
                return;
            case 147:
                updateStatDetail();
                return;
            case 148:
                return;
            case 149:
                dismissAllHints();
                return;
            case 150:
                instance.requestSaveAndLoad(addMetEnemyMasks(getActiveMask()), false);
                return;
            case 151:
                return;
            case 152:
                instance.moveHeroChoice();
                return;
            case 153:
                playBattleTune();
                return;
            case 154:
                playTune3();
                return;
            case 155:
                playTune4();
                return;
            case 156:
                showClassDetail();
                return;
            case 157:
                rebuildTextPanel();
                return;
            case 158:
                requestNewGameRecord();
                return;
            case 159:
                requestSettingsSave();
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
                navigate(encounterRoute());
                return;
            case 164:
                instance.requestSettingsLoad();
                return;
            case 165:
                pushStopMarker();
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
            switchScreen(parentScreens[currentScreen], true);
        } else {
            if (target >= 146) {
                // Table 2 maps the target (146 and above) to the first row of its group in table
                // 3.
                int row = getTableValue(2, target - 146, 0);
                // There is no end check on this scan: each group of rows in table 3 must end with
                // a row whose condition holds, or the loop reads past it.
                while (true) {
                    int entry;
                    if (checkCondition((entry = getTableValue(3, row, 0)) & 0xff)) {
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
    public static final int findBitIndex(long mask, int index, int limit, int length,
            boolean value) {
        // Any index not below start gives -1 before the mask is looked at.
        if (index >= limit) {
            return -1;
        }

        int matches = 0;
        for (int i = 0; i < length; i++) {
            if (isBitSet(mask, i) == value) {
                matches++;
                // index 0 finds the first match: in mask 0b1010, looking for set bits, index 1
                // gives 3.
                if (matches == index + 1) {
                    return i;
                }
            }
        }

        return -1;
    }

	// Decodes the base images (mask bit 0: the font sheets and what every screen draws) while the
	// splash is shown; the texts and sounds, read after this, load with the next transition.
	public static final void loadBaseImages() {
		while (!continueLoading(1)) {
		}
		markDirty();
	}

	public static final boolean continueLoading(int loadMask) {
		// The empty range leaves only the bitmask to choose frames.
		return updateLoading(loadMask, -1, -1, true, false);
	}

	public static final int getActiveMask() {
		return frameIndex;
	}

	public static final void markDirty() {
		// Makes the next updateLoading recompute needs even if its arguments are unchanged.
		loadNeedsUpdate = true;
	}

	public static final int loadResource(String fileName) {
		int count = 0;
		try {
			DataInputStream input = new DataInputStream(instance.getClass().getResourceAsStream(fileName));
			// One read: returns 0 if opening or reading throws, -1 for an empty resource, and
			// possibly fewer bytes than the file holds.
			count = input.read(resourceData);
			input.close();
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
	private static final boolean updateLoading(int loadMask, int firstFrame, int lastFrame, boolean stepWholeFrame, boolean collectGarbage) {
		if (hasActiveChannel()) {
			loadProgress[0] = 1;
			loadProgress[1] = 0;
			return false;
		}
		long now = Stopwatch.nowMillis();
		if (!loadStarted) {
			startTime = now;
			int workUnits = 0;
			int commandFlags;
			// Each pending flag in the low 24 bits counts as one unit of work; pendingLoadCommands keeps them
			// for the command steps.
			commandFlags = activeFlags & 16777215;
			if (commandFlags != 0) {
				pendingLoadCommands |= commandFlags;
				workUnits += bitCount(commandFlags);
			}
			int extraFlags;
			extraFlags = getZero();
			if (extraFlags != 0) {
				pendingLoadCommands |= extraFlags;
				workUnits += bitCount(extraFlags);
			}
			commandsDone = workUnits == 0;
			if (!commandsDone) {
				loadProgress[0] = workUnits;
				loadProgress[1] = 0;
			}
			loadStarted = true;
			return false;
		} else if (loadNeedsUpdate || loadMask != frameIndex || firstFrame != frameRangeStart || lastFrame != frameRangeEnd) {
			loadNeedsUpdate = false;
			frameIndex = loadMask;
			frameRangeStart = firstFrame;
			frameRangeEnd = lastFrame;
			if (commandsDone) {
				loadProgress[0] = 0;
				loadProgress[1] = 0;
			}
			int missingImages;
			missingImages = 0;
			for (int i = 0; i < outfitCount; ++i) {
				outfitFlags[i] = 0;
			}
			for (int i = 0; i < 98; ++i) {
				if (isFrameVisible(i)) {
					int partCount = getFramePartCount(i);
					for (int j = 0; j < partCount; ++j) {
						int part = getFramePart(i, j);
						outfitFlags[part] = 1;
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
					missingImages++;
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
			loadIndex = 0;
			blockUnread = true;
			menuOpen = missingImages == 0;
			int enabledSounds = 0;
			for (int i = 0; i < 15; ++i) {
				boolean enabled = isSoundNeeded(i);
				if (enabled) {
					enabledSounds++;
				}
				if (!enabled) {
					trackData[i] = null;
					for (int k = 0; k < 1; ++k) {
						// Disabled slots release any channel still playing their track.
						if (soundChannels[k] != null && soundChannels[k].track != null && soundChannels[k].track.id == i) {
							soundChannels[k].releaseSource();
							soundChannels[k].track = null;
						}
					}
				}
			}
			audioReady = enabledSounds == 0;
			int pending = countStrings();
			textsReady = pending == 0;
			// loadProgress[0] is the total work and loadProgress[1] the finished part, raised once per
			// decoded image and enabled audio slot.
			loadProgress[0] += missingImages + enabledSounds + pending;
			if (collectGarbage) {
				System.gc();
			}
			return false;
		} else {
			// Reports completion only after at least one second since loading began, then resets
			// so the next call starts over.
			if (textsReady && menuOpen && audioReady && commandsDone) {
				if (now - startTime < 1000) {
					return false;
				}
				loadStarted = false;
				return true;
			}
			int rate = AppTHQpuqu.frameRate;
			// Without forced only one step runs per call; with it, steps run until frameRate
			// milliseconds have passed.
			while (loadStep()) {
				if (!stepWholeFrame) {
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
			boolean done = false;
			boolean decoded = false;
			if (!menuOpen) {
				// Entries sharing a frame id share one pixel block in "/images": two unsigned
				// shorts for width and height, then width*height bytes. At most one image is
				// decoded per call, so loading is spread over several calls.
				while (loadIndex < outfitCount && !decoded) {
					if (dataStream == null) {
						dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
						// Skips the file header. The stream stays open across calls until the last
						// entry is passed.
						dataStream.skipBytes(5);
					}
					int frameId = getFrameId(loadIndex);
					// When the id changes, a block nobody read (blockUnread still true) must be
					// skipped, or the next width and height would be read from pixel bytes.
					if (loadIndex == 0 || frameId == getFrameId(loadIndex - 1)) ;
					else {
						blockInBuffer = false;
						int blockSize;
						if (blockUnread) {
							imageBlockWidth = dataStream.readUnsignedShort();
							imageBlockHeight = dataStream.readUnsignedShort();
							blockSize = imageBlockWidth * imageBlockHeight;
							dataStream.skipBytes(blockSize);
						}
						blockUnread = true;
					}
					boolean reusePixels = isPreviousLoaded(frameId, loadIndex);
					if (outfitFlags[loadIndex] == 1 && outfitImages[loadIndex] == null) {
						// decodeImage reads the block unless an earlier entry with this id was
						// decoded in this pass; then the pixels still in buffer are reused.
						blockUnread = false;
						outfitImages[loadIndex] = createImage(reusePixels);
						decoded = true;
					}
					++loadIndex;
				}
				if (loadIndex == outfitCount) {
					dataStream.close();
					dataStream = null;
					done = true;
				}
				menuOpen = done;
				return true;
			}
			if (!audioReady) {
				if (dataStream == null) {
					dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
					streamPosition = 0;
					loadIndex = 0;
				}
				if (loadIndex < 15) {
					boolean enabled = isSoundNeeded(loadIndex);
					boolean needsData = (trackData[loadIndex] == null) && enabled;
					boolean hasSharers = hasPendingChild(loadIndex);
					if (needsData || hasSharers) {
						Object soundData;
						soundData = trackData[loadIndex];
						if (!needsData && (!hasSharers || soundData != null)) {
							soundData = trackData[loadIndex];
						} else {
							soundData = readSoundData(loadIndex);
						}
						if (needsData) {
							setSlotObject(loadIndex, soundData);
						}
						if (hasSharers) {
							for (int k = loadIndex + 1; k < 15; ++k) {
								// The default object is shared with every later slot this one
								// stands in for.
								if (isPendingChild(loadIndex, k)) {
									setSlotObject(k, soundData);
								}
							}
						}
					}
					if (enabled) {
						loadProgress[1]++;
					}
					loadIndex++;
				}
				if (loadIndex == 15) {
					if (dataStream != null) {
						dataStream.close();
						dataStream = null;
					}
					done = true;
				}
				audioReady = done;
				return true;
			}
			if (!textsReady) {
				openStringStream();
				textsReady = advanceStrings();
				return true;
			} else if (!commandsDone) {
				AppTHQpuqu cnv = instance;
				// Runs one pending command per step, lowest bit first.
				for (int bit = 0; bit < 32; bit++) {
					int flagBit = 1 << bit;
					if (consumePendingCommand(flagBit)) {
						cnv.handleCommand(flagBit);
						break;
					}
				}
				commandsDone = pendingLoadCommands == 0;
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

	public static final void drawFrameAt(Graphics g, int frameIndex, int x, int y, int subIndex) {
		drawFrameData(g, frameIndex, outfitData[frameIndex], x, y, subIndex);
	}

	public static final int getFrameWidth(int frame) {
		return outfitData[frame][6] & 255;
	}

	public static final int getFrameHeight(int frame) {
		return outfitData[frame][7] & 255;
	}

	public static final Image getFrameImage(int frame, int cell) {
		int part = getFramePart(frame, cell);
		return outfitImages[part];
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
		int val = getTableValue(6, frameIdx, 0);
		// A frame is visible if its mask overlaps the active mask or its index lies in [frameRangeStart,
		// mode2]. continueLoading passes -1, -1, which makes the range empty.
		return (val & frameIndex) != 0 || frameRangeStart <= frameIdx && frameIdx <= frameRangeEnd;
	}

	public static final boolean isPreviousLoaded(int frameId, int arrayIdx) {
		if (blockInBuffer && arrayIdx > 0) {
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

	public static final int getFramePartCount(int frame) {
		int i2 = 9;
		int offset = i2 + ((outfitData[frame][8] & 255) << 2);
		return ((outfitData[frame][offset] & 255) << 8) | (outfitData[frame][offset + 1] & 255);
	}

	public static final int getFramePart(int frame, int cell) {
		// The cell list follows the 4-byte sub entries: a 2-byte count, then 2-byte image indices.
		// cell wraps modulo the count; a zero count throws.
		int offset = 9 + ((outfitData[frame][8] & 255) << 2);
		int wrapped = cell % (((outfitData[frame][offset] & 255) << 8) | (outfitData[frame][offset + 1] & 255));
		int pos = offset + 2 + (wrapped << 1);
		return ((outfitData[frame][pos] & 255) << 8) | (outfitData[frame][pos + 1] & 255);
	}

	public static final Image createImage(boolean reusePixels) throws Exception {
		Image img = decodeImage(reusePixels);
		loadProgress[1]++;
		return img;
	}

	private static final Image decodeImage(boolean reusePixels) throws Exception {
		int paletteIndex = ((outfitParts[loadIndex][0] & 255) << 8) | (outfitParts[loadIndex][1] & 255);
		int rotation = outfitParts[loadIndex][2] & 255;
		if (!reusePixels) {
			imageBlockWidth = dataStream.readUnsignedShort();
			imageBlockHeight = dataStream.readUnsignedShort();
			blockInBuffer = true;
			// buffer is resourceData itself, so decoding overwrites bytes loaded by loadResource;
			// font tables must be read from it before image loading starts.
			buffer = resourceData;
			readBytes(dataStream, buffer, 0, imageBlockWidth * imageBlockHeight);
		}
		byte[] palette = palettes[paletteIndex];
		byte[] alpha = paletteMappings[paletteIndex];
		Image img = decodeImage(buffer, imageBlockWidth, imageBlockHeight, palette, alpha, rotation);
		return img;
	}

	private static final void drawFrameData(Graphics g, int frame, byte[] data, int x, int y, int subIndex) {
		int offX = x + data[4];
		int offY = y + data[5];
		int width = data[6] & 255;
		int height = data[7] & 255;
		byte anchor = data[2];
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
		boolean scaled = true;
		Image img = null;
		// Only frames whose cell list holds at most one index can be drawn scaled, and only if the
		// declared size is nonzero and the image fits it in neither orientation.
		if (data.length <= 9 + (numSubs << 2) + 2 + 3) {
			img = getFrameImage(frame, 0);
			int imgWidth = img.getWidth();
			int imgHeight = img.getHeight();
			if (width == 0 || height == 0 || imgWidth <= width && imgHeight <= height || imgHeight <= width && imgWidth <= height) {
				scaled = false;
			}
		} else {
			scaled = false;
		}

		// Anchor bits follow Graphics (8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER) and are turned
		// into a top-left corner using the declared size.
		if (scaled) {
			if ((anchor & 8) > 0) {
				offX -= width;
			} else if ((anchor & 1) > 0) {
				offX -= width >> 1;
			}
			if ((anchor & 32) > 0) {
				offY -= height;
			} else if ((anchor & 2) > 0) {
				offY -= height >> 1;
			}
			drawTransformedImage(g, offX, offY, width, height, img, subId, subRotation);
			return;
		}

		Image cellImage = getFrameImage(frame, subId);
		// The low two bits give 0, 90, 180 or 270 degrees; flip bits 4 and 8 become 8192 and
		// 16384. Example: subRotation 5 gives 90 | 8192 = 8282.
		int transform = (subRotation & 3) * 90 | (subRotation & 12) << 11;
		if (transform == 0) {
			g.drawImage(cellImage, offX, offY, anchor);
			return;
		}
		drawManipulatedImage(g, cellImage, offX, offY, anchor, transform);
	}

	public static final Font getDefaultFont() {
		return Font.getFont(0, 0, 0);
	}

	public static final int drawString(int fontId, String str, int x, int y, int anchor) {
		return drawText(fontId, graphics, str, x, y, anchor);
	}

	public static final int drawText(int fontId, Graphics g, Object text, int offset, int len, int x, int y,
	                                 int anchor) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			int res = drawTextRun(fontId, g, text, offset, len, x, y, anchor);
			return res;
		}
		return 0;
	}

	public static final int drawText(int fontId, Graphics g, String str, int x, int y, int anchor) {
		return drawText(fontId, g, str, 0, str.length(), x, y, anchor);
	}

	public static final int getCharAdvance(int fontId, char c) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			return getKernedAdvance(fontId, c);
		}
		return 0;
	}

	public static final int getCharSpacing(int fontId, char c) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			return getGlyphSpacing(fontId, c);
		}
		return 0;
	}

	public static final int measureText(int fontId, Object text) {
		if (text instanceof String) {
			return measureText(fontId, text, 0, ((String) text).length());
		}
		// Anything other than a String must be a char[], or the cast throws.
		return measureText(fontId, text, 0, ((char[]) text).length);
	}

	public static final int measureText(int fontId, Object text, int offset, int len) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			return measureBitmapText(fontId, text, offset, len);
		}
		return 0;
	}

	public static final int getBaselineOffset(int fontId) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			return getRowCenter(fontId);
		}
		return 0;
	}

	public static final int getLineHeight(int fontId) {
		byte type = fontDescriptors[fontId][0];
		if (type == 1) {
			return getRowHeight(fontId);
		}
		return 0;
	}

	public static final boolean hasMissingGlyph(String str, int fontId) {
		boolean missing;
		missing = false;
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			// Markup characters are never checked.
			if (c == '{' || c == '}' || c == '|' || c == '_') {
				continue;
			}
			int glyph = getGlyphIndex(fontId, c);
			// -2 is stored in the glyph data for a missing glyph; -1 means the char lies in no
			// range.
			if (glyph == -2) {
				missing = true;
				return missing;
			}
		}
		return missing;
	}

	public static final int getFontType(int fontId) {
		return fontDescriptors[fontId][0];
	}

	// Reads a table of character ranges: 8 (start, end, offset) triples, then count, first and last char.
	public static final int loadFontTable(int fontId, byte[][] data, short[][] tables, int offset) {
		int rangeSize = 3;
		int maxRanges = 8;
		int size = readShort(resourceData, offset);
		offset = offset + 2;
		// A size of zero or less leaves this font's entry unchanged and consumes only the 2 size
		// bytes.
		if (size > 0) {
			// 27 shorts: up to 8 (start, end, offset) triples, then count, first start and last
			// end. count must be 1 to 8 or the indexing throws.
			short[] table = new short[rangeSize * maxRanges + 3];
			tables[fontId] = table;
			int glyphOffset = 0;
			data[fontId] = new byte[size];
			int count = resourceData[offset++];
			for (int j = 0; j < count; ++j) {
				int start = readShort(resourceData, offset);
				offset = offset + 2;
				int end = readShort(resourceData, offset);
				offset = offset + 2;
				int len = end - start + 1;
				System.arraycopy(resourceData, offset, data[fontId], glyphOffset, len);
				offset = offset + len;
				table[j * rangeSize + 0] = (short) start;
				table[j * rangeSize + 1] = (short) end;
				table[j * rangeSize + 2] = (short) glyphOffset;
				glyphOffset += len;
			}
			table[rangeSize * maxRanges] = (short) count;
			table[rangeSize * maxRanges + 1] = table[0];
			table[rangeSize * maxRanges + 2] = table[rangeSize * (count - 1) + 1];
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

		byte sheetFrame = font[7];
		byte shadowSheetFrame = font[9];
		boolean enableShadow = font[8] != 0;
		int fontHeight = getRowHeight(fontId);
		int cellWidth = getFrameWidth(sheetFrame);
		byte shadowOffset = font[6];

		if ((anchor & 8) > 0) {
			curX -= measureBitmapText(fontId, text, start, count);
		} else if ((anchor & 1) > 0) {
			curX -= measureBitmapText(fontId, text, start, count) >> 1;
		}

		if ((anchor & 32) > 0) {
			curY -= fontHeight;
		} else if ((anchor & 2) > 0) {
			curY -= fontHeight >> 1;
		} else if ((anchor & 64) > 0) {
			// Baseline anchor: font[4] is the gap below the glyphs, so the baseline is their bottom.
			curY -= fontHeight - font[4];
		}

		int startX = curX;
		int glyphSpacing = 0;

		for (int i = start; i < start + count; ++i) {
			int drawX = curX + glyphSpacing;
			char c = isStr ? ((String) text).charAt(i) : ((char[]) text)[i];
			int glyphIdx = getGlyphIndex(fontId, c);
			glyphSpacing = getGlyphSpacing(fontId, c);

			if (glyphIdx == -2) {
				// missing glyph: draw a red box
				g.setColor(16711680);
				fillRect(g, drawX, curY, cellWidth, fontHeight);
			} else if (glyphIdx != -1) {
				drawFrameAt(g, sheetFrame, drawX, curY, glyphIdx);
				int shadowGlyph;
				if (enableShadow && (shadowGlyph = getShadowGlyph(fontId, c)) != -1) {
					drawFrameAt(g, shadowSheetFrame, drawX, curY + shadowOffset, shadowGlyph);
				}
			}
			// The next glyph starts at this advance plus the current char's spacing. Inside the
			// font's range the two add up to font[1] (or the kerning offset). Example: font[1] 8,
			// frame width 6 gives advance 6, spacing 2, step 8.
			curX = drawX + getKernedAdvance(fontId, c);

			// A trailing undrawn char still adds its spacing, so the returned width covers it.
			if (glyphIdx == -1 && i == start + count - 1) {
				curX += glyphSpacing;
			}
		}
		if (count == 0) {
			return 0;
		}
		int totalAdv = curX - startX;
		return totalAdv;
	}

	public static final int findRange(short[] table, char c) {
		int rangeSize = 3;

		for (int i = 0; i < table[rangeSize * 8]; i += 1) {
			int entry = i * rangeSize;
			if (c >= table[entry + 0] && c <= table[entry + 1]) {
				return i;
			}
		}
		return -1;
	}

	private static final int getGlyphIndex(int fontId, char c) {
		byte glyphSet = fontDescriptors[fontId][11];
		short[] ranges = glyphWidthRanges[glyphSet];
		int range = findRange(ranges, c);
		if (range >= 0) {
			int rangeSize = 3;
			return glyphWidths[glyphSet][ranges[range * rangeSize + 2] + (c - ranges[range * rangeSize + 0])];
		}
		return -1;
	}

	private static final int getShadowGlyph(int fontId, char c) {
		byte glyphSet = fontDescriptors[fontId][11];
		short[] ranges = glyphShiftRanges[glyphSet];
		int rangeSize = 3;
		int range = findRange(ranges, c);
		if (range >= 0) {
			return glyphShifts[glyphSet][ranges[range * rangeSize + 2] + (c - ranges[range * rangeSize + 0])];
		}
		return -1;
	}

	private static final int getKernedAdvance(int fontId, char c) {
		int kerningByte = 10;
		int rangeSize = 3;
		int glyphSetByte = 11;
		int sheetByte = 7;
		byte[] font = fontDescriptors[fontId];
		short[] ranges = glyphWidthRanges[font[glyphSetByte]];
		short[] kernRanges = bitmapFontRanges[fontId];
		int range;
		// Chars outside the font's first-to-last range get no advance.
		if (c >= ranges[rangeSize * 8 + 1] && c <= ranges[rangeSize * 8 + 2]) {
			if (font[kerningByte] != 0 && (range = findRange(kernRanges, c)) >= 0) {
				int kernRangeSize = 3;
				int offsetSlot = 2;
				return bitmapFontData[fontId][kernRanges[range * kernRangeSize + offsetSlot] +
						(c - kernRanges[range * kernRangeSize + 0])] - font[1] +
						getFrameWidth(font[sheetByte]);
			}
			return getFrameWidth(font[sheetByte]);
		}
		return 0;
	}

	private static final int getGlyphSpacing(int fontId, char c) {
		int maxRanges = 8;
		int sheetByte = 7;
		int str8 = 2;
		byte[] font = fontDescriptors[fontId];
		short[] glyphWidthRanges = AppTHQpuqu.glyphWidthRanges[font[11]];
		int rangeSize = 3;

		if (c >= glyphWidthRanges[rangeSize * maxRanges + 1] && c <= glyphWidthRanges[rangeSize * maxRanges + str8]) {
			return font[1] - getFrameWidth(font[sheetByte]);
		}
		int fontSpacing = font[str8];
		// Outside the range a negative font[2] falls back to the frame width.
		return fontSpacing < 0 ? getFrameWidth(font[sheetByte]) : font[str8];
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
    public static final void setSlotOnAllScreens(int slot, boolean on) {
        for (int screen = 0; screen < 146; screen++) {
            screenCommandMasks[screen] = setBit(screenCommandMasks[screen], slot, on);
        }
    }

    public static void initBitmasks() {
        // Clears the queue first so no slot from an earlier mask layout stays queued; index 0 is
        // never assigned here.
        clearQueue();
        screenCommandMasks[1] = 70377132786304L;
        screenCommandMasks[2] = 31336081392000L;
        screenCommandMasks[3] = 0L;
        screenCommandMasks[4] = 40L;
        screenCommandMasks[5] = 0L;
        screenCommandMasks[6] = 384L;
        screenCommandMasks[7] = 481036337536L;
        screenCommandMasks[8] = 35734799057024L;
        screenCommandMasks[9] = 384L;
        screenCommandMasks[10] = 384L;
        screenCommandMasks[11] = 384L;
        screenCommandMasks[12] = 524544L;
        screenCommandMasks[13] = 2097536L;
        screenCommandMasks[14] = 3146112L;
        screenCommandMasks[15] = 132L;
        screenCommandMasks[16] = 985162418487428L;
        screenCommandMasks[17] = 8388736L;
        screenCommandMasks[18] = 12582912L;
        screenCommandMasks[19] = 8388736L;
        screenCommandMasks[20] = 0L;
        screenCommandMasks[21] = 0L;
        screenCommandMasks[22] = 1025L;
        screenCommandMasks[23] = 16512L;
        screenCommandMasks[24] = 16384L;
        screenCommandMasks[25] = 16384L;
        screenCommandMasks[26] = 1L;
        screenCommandMasks[27] = 16384L;
        screenCommandMasks[28] = 16384L;
        screenCommandMasks[29] = 0L;
        screenCommandMasks[30] = 256L;
        screenCommandMasks[31] = 40L;
        screenCommandMasks[32] = 0L;
        screenCommandMasks[33] = 33554688L;
        screenCommandMasks[34] = 33554944L;
        screenCommandMasks[35] = 1L;
        screenCommandMasks[36] = 33562624L;
        screenCommandMasks[37] = 0L;
        screenCommandMasks[38] = 0L;
        screenCommandMasks[39] = 1L;
        screenCommandMasks[40] = 1L;
        screenCommandMasks[41] = 0L;
        screenCommandMasks[42] = 0L;
        screenCommandMasks[43] = 0L;
        screenCommandMasks[44] = 35734799057024L;
        screenCommandMasks[45] = 384L;
        screenCommandMasks[46] = 0L;
        screenCommandMasks[47] = 0L;
        screenCommandMasks[48] = 384L;
        screenCommandMasks[49] = 384L;
        screenCommandMasks[50] = 0L;
        screenCommandMasks[51] = 0L;
        screenCommandMasks[52] = 40L;
        screenCommandMasks[53] = 0L;
        screenCommandMasks[54] = 384L;
        screenCommandMasks[55] = 0L;
        screenCommandMasks[56] = 1L;
        screenCommandMasks[57] = 1L;
        screenCommandMasks[58] = 1L;
        screenCommandMasks[59] = 147456L;
        screenCommandMasks[60] = 147457L;
        screenCommandMasks[61] = 147456L;
        screenCommandMasks[62] = 147457L;
        screenCommandMasks[63] = 147456L;
        screenCommandMasks[64] = 147456L;
        screenCommandMasks[65] = 147456L;
        screenCommandMasks[66] = 147456L;
        screenCommandMasks[67] = 16384L;
        screenCommandMasks[68] = 147456L;
        screenCommandMasks[69] = 16384L;
        screenCommandMasks[70] = 16777473L;
        screenCommandMasks[71] = 0L;
        screenCommandMasks[72] = 256L;
        screenCommandMasks[73] = 40L;
        screenCommandMasks[74] = 40L;
        screenCommandMasks[75] = 0L;
        screenCommandMasks[76] = 0L;
        screenCommandMasks[77] = 0L;
        screenCommandMasks[78] = 1L;
        screenCommandMasks[79] = 0L;
        screenCommandMasks[80] = 1L;
        screenCommandMasks[81] = 10485760L;
        screenCommandMasks[82] = 40L;
        screenCommandMasks[83] = 0L;
        screenCommandMasks[84] = 40L;
        screenCommandMasks[85] = 0L;
        screenCommandMasks[86] = 0L;
        screenCommandMasks[87] = 256L;
        screenCommandMasks[88] = 0L;
        screenCommandMasks[89] = 3458764513820540928L;
        screenCommandMasks[90] = 256L;
        screenCommandMasks[91] = 1L;
        screenCommandMasks[92] = 40L;
        screenCommandMasks[93] = 0L;
        screenCommandMasks[94] = 40L;
        screenCommandMasks[95] = 256L;
        screenCommandMasks[96] = 40L;
        screenCommandMasks[97] = 0L;
        screenCommandMasks[98] = 0L;
        screenCommandMasks[99] = 0L;
        screenCommandMasks[100] = 0L;
        screenCommandMasks[101] = 40L;
        screenCommandMasks[102] = 0L;
        screenCommandMasks[103] = 40L;
        screenCommandMasks[104] = 1025L;
        screenCommandMasks[105] = 1025L;
        screenCommandMasks[106] = 1025L;
        screenCommandMasks[107] = 0L;
        screenCommandMasks[108] = 0L;
        screenCommandMasks[109] = 0L;
        screenCommandMasks[110] = 0L;
        screenCommandMasks[111] = 0L;
        screenCommandMasks[112] = 256L;
        screenCommandMasks[113] = 1L;
        screenCommandMasks[114] = 0L;
        screenCommandMasks[115] = 1025L;
        screenCommandMasks[116] = 0L;
        screenCommandMasks[117] = 0L;
        screenCommandMasks[118] = 0L;
        screenCommandMasks[119] = 0L;
        screenCommandMasks[120] = 256L;
        screenCommandMasks[121] = 0L;
        screenCommandMasks[122] = 1L;
        screenCommandMasks[123] = 0L;
        screenCommandMasks[124] = 1L;
        screenCommandMasks[125] = 0L;
        screenCommandMasks[126] = 1025L;
        screenCommandMasks[127] = 1L;
        screenCommandMasks[128] = 0L;
        screenCommandMasks[129] = 0L;
        screenCommandMasks[130] = 0L;
        screenCommandMasks[131] = 1025L;
        screenCommandMasks[132] = 1L;
        screenCommandMasks[133] = 1L;
        screenCommandMasks[134] = 10485760L;
        screenCommandMasks[135] = 40L;
        screenCommandMasks[136] = 1L;
        screenCommandMasks[137] = 0L;
        screenCommandMasks[138] = 0L;
        screenCommandMasks[139] = 0L;
        screenCommandMasks[140] = 256L;
        screenCommandMasks[141] = 384L;
        screenCommandMasks[142] = 0L;
        screenCommandMasks[143] = 0L;
        screenCommandMasks[144] = 0L;
        screenCommandMasks[145] = 1L;
        setSlotOnAllScreens(47, false);
    }

    /*
     * Enqueues all slots of the current state whose condition is met
     */
    private final static void rebuildQueue() {
        int slot = 0;
        // Bits are read lowest first, so the slot number equals the bit position; a mask of 384
        // (bits 7 and 8) makes slots 7 and 8 candidates for the current state.
        for (long slotBits = screenCommandMasks[currentScreen]; slotBits != 0; slotBits >>= 1) {
            if (slotBits % 2 != 0 && checkCondition(findSlotValue(slot) & 0xFF)) {
                enqueueSlot(slot);
            }
            slot++;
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
    public final static void enqueueSlot(int slot) {
        int placement = 0;
        // Column 0 of table 1 picks the slot's kind: 2 appends it to the active queue, any other
        // value is used as the key map index, so a later slot with the same value replaces an
        // earlier one.
        if ((placement = getTableValue(1, slot, 0)) == 2) {
            commandIds[menuItemCount++] = slot;
        } else {
            keyCommands[placement] = slot;
        }

    }

    /*
     * Removes a slot from the active queue or its key map entry
     */
    public final static void dequeueSlot(int slot) {
        // -128 is the marker for an empty key map entry, so it never names a real slot.
        if (slot == -128) {
            return;
        }
        int placement = 0;
        if ((placement = getTableValue(1, slot, 0)) == 2) {
            for (int i = 0; i < menuItemCount; i++) {
                if (commandIds[i] == slot) {
                    // Shifts the tail left over the found entry; only its first occurrence is
                    // removed, and entries past menuItemCount are not cleared.
                    System.arraycopy(commandIds, i + 1, commandIds, i, commandIds.length - (i + 1));
                    menuItemCount--;
                    break;
                }
            }
        } else {
            // Clears the entry whether or not it currently holds this slot.
            keyCommands[placement] = -128;
        }

    }

    /** Checks whether any slot of the current state disagrees with its condition */
    private final static boolean hasStaleSlots() {
        int slot = 0;
        // Walks the same bits as rebuildQueue, so both must agree on slot numbering.
        for (long slotBits = screenCommandMasks[currentScreen]; slotBits != 0; slotBits >>= 1) {
            if (slotBits % 2 != 0) {
                if (checkCondition(findSlotValue(slot) & 0xFF)) {
                    if (!isSlotQueued(slot)) {
                        return true;
                    }
                } else {
                    if (isSlotQueued(slot)) {
                        return true;
                    }
                }
            }
            slot++;
        }
        return false;
    }

    private final static boolean isSlotQueued(int slot) {
        int placement = 0;
        if ((placement = getTableValue(1, slot, 0)) == 2) {
            boolean queued = false;
            for (int i = 0; i < menuItemCount; i++) {
                if (commandIds[i] == slot) {
                    queued = true;
                    break;
                }
            }
            if (queued) return true;
            return false;
        } else {
            if (keyCommands[placement] == slot) {
                return true;
            }
            return false;
        }
    }

    /** Empties the active queue and all key map entries */
    public final static void clearQueue() {
        // Only the count is reset; old queue entries stay in the array but lie beyond
        // menuItemCount.
        menuItemCount = 0;
        for (int key = 0; key < keyCommands.length; key++) {
            keyCommands[key] = -128;
        }
    }

    private final static void enterScreen() {
        onceActionDone = false;
        framePainted = false;
        screenThreadStarted = false;
        // Bits 16 to 23 of column 0 of table 0 give the action run on entering the state.
        performAction(getTableValue(0, currentScreen, 0) >> 16 & 0xFF);
        switch (getTableValue(0, currentScreen, 2) & 0xFF) {
            case 1:
                activateLayer();
                break;
            case 2:
                // Mode 2 keeps the stored value below the limit: with a limit of 5 a value of 7
                // becomes 4 and is written back. An empty list (the skills, opened before a skill
                // is known) keeps the value: -1 would leave no row chosen once the list has rows.
                typedCode = getChoiceCount();
                enteredChoice = getCurrentChoice();
                if (enteredChoice >= typedCode && typedCode > 0) {
                    enteredChoice = typedCode - 1;
                    setCurrentChoice(enteredChoice);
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
            int duration = getTableValue(0, currentScreen, 1) >>> 16;
            // Without a duration the state never expires
            if (duration > 0) {

                timeEnd = timeStart + duration;
            } else {
                timeEnd = Integer.MAX_VALUE;
            }
        }
    }

    private final static void leaveScreen() {
        int actions = getTableValue(0, currentScreen, 0);
        // The top byte action runs once until enterScreen clears onceActionDone; the unsigned shift
        // keeps it within 0 to 255.
        if (!onceActionDone) {
            performAction(actions >>> 24);
            onceActionDone = true;
        }
        // Bits 8 to 15 give the action run on every reset.
        performAction(actions >> 8 & 0xFF);
        if (activeLayer != null) {
            Layer.current = null;
        }
        activeLayer = null;
        typedCode = 0;
        enteredChoice = 0;
        clearQueue();

        resetTimes();
    }

    /** Looks up the value stored in table 4 for the current state and the given slot */
    public final static int findSlotValue(int slot) {
        // State in the low 16 bits, slot above them; for state 14 and slot 62 the key is 14 | 62
        // << 16 = 4063246. Table 4 holds key and value in columns 0 and 1.
        int key = currentScreen | slot << 16;
        int table = 4;
        int rows = tables[table].length / tableColumns[table];
        int row = -1;
        for (int i = 0; i < rows; i++) {
            if (getTableValue(4, i, 0) == key) {
                row = i;
                break;
            }
        }
        // No matching row yields 0, not an error.
        if (row == -1) {
            return 0;
        }
        return getTableValue(4, row, 1);
    }

    // The low 7 bits select the condition, a set high bit negates it
    public static final boolean checkCondition(int condition) {
        // Codes with no case, including 0 and 76 to 127, leave z true. They pass, and their
        // negated form fails.
        boolean holds = true;
        switch (condition & 0x7f) {
            case 1:
                holds = soundOn;
                break;
            case 2:
                holds = isActiveFirstQuest();
                break;
            case 3:
                holds = hasHeroWon();
                break;
            case 4:
                holds = canAcceptCard();
                break;
            case 5:
                holds = canDeal();
                break;
            case 6:
                holds = hasMatch();
                break;
            case 7:
                holds = isAtActiveDestination();
                break;
            case 8:
                holds = isAtActiveTarget();
                break;
            case 9:
                holds = activeQuestHasEnemy();
                break;
            case 10:
                holds = canMove();
                break;
            case 11:
                holds = hasMetNoEnemy();
                break;
            case 12:
                holds = holdsNoQuest();
                break;
            case 13:
                holds = isTextPanelDone();
                break;
            case 14:
                holds = isBattleOver();
                break;
            case 15:
                // The saved game holds a battle's board.
                holds = battleSaved;
                break;
            case 16:
                holds = isHeroTurn();
                break;
            case 17:
                holds = gameMode == 2;
                break;
            case 18:
                holds = hasWon();
                break;
            case 19:
                holds = dimsBoardWithoutHint();
                break;
            case 20:
                holds = hasNewClassSpells();
                break;
            case 21:
                holds = isActThreeReady();
                break;
            case 22:
                holds = hasPathEnded();
                break;
            case 23:
                holds = difficulty == 0;
                break;
            case 24:
                holds = movePending || extraTurnEarned;
                break;
            case 25:
                holds = markedLines != -1;
                break;
            case 26:
                holds = flaggedLines > 0;
                break;
            case 27:
                holds = moveActive;
                break;
            case 28:
                holds = hasWaitingHint();
                break;
            case 29:
                holds = gameMode == 2 && playerScore > opponentScore;
                break;
            case 30:
                holds = canAdvancePathOk();
                break;
            case 31:
                holds = canContinue2();
                break;
            case 32:
                holds = gameMode != 1;
                break;
            case 33:
                // Only player index 0 can pass. For any other current player this is false, and
                // canAfford, enemySpellsShown and isAnimating are not consulted.
                if (turnState == 0) {
                    PlayerState current = players[turnState];
                    holds = canAfford(current, findBitIndex(current.equippedSpells, AppTHQpuqu.spellChoice, 45, 45, true)) && !enemySpellsShown && !isAnimating();
                } else {
                    holds = false;
                }
                break;
            case 34:
                holds = replayMode;
                break;
            case 35:
                holds = demoMode;
                break;
            case 36:
                holds = hasUnfinishedGame();
                break;
            case 37:
                holds = alwaysEnabled();
                break;
            case 38:
                holds = alwaysAllowed();
                break;
            case 39:
                holds = alwaysAvailable();
                break;
            case 40:
                holds = isPanelFocused();
                break;
            case 41:
                holds = AppTHQpuqu.player.isSkillActive(findBitIndex(AppTHQpuqu.player.knownSkills, skillOrEnemyChoice, 26, 26, true));
                break;
            case 42:
                holds = AppTHQpuqu.instance.canActivateChosenSkill();
                break;
            case 43:
                // Compares the count of equipped spells with the count of known spells capped at 6. For
                // example, with 8 spells known, exactly 6 must be equipped for the counts
                // to match and this check to be false.
                holds = countBits(AppTHQpuqu.player.equippedSpells) != min(countBits(AppTHQpuqu.player.spellBook), 6) && !isSpellEquipped();
                break;
            case 44:
                holds = countBits(AppTHQpuqu.player.equippedSpells) > 0 && isSpellEquipped();
                break;
            case 45:
                holds = countBits(AppTHQpuqu.player.equippedSpells) != min(countBits(AppTHQpuqu.player.spellBook), 6);
                break;
            case 46:
                // Cases 46 and 48 are always true, so their negated codes are always false.
                holds = true;
                break;
            case 47:
                holds = isInputBlocked();
                break;
            case 48:
                holds = true;
                break;
            case 49:
                holds = isGameLinkEnabled();
                break;
            case 50:
                holds = isChosenSkillAttunable();
                break;
            case 51:
                // True when the skill mask has no set bits.
                holds = countBits(AppTHQpuqu.player.knownSkills) <= 0;
                break;
            case 52:
                holds = checkReady();
                break;
            case 53:
                holds = isAnimating();
                break;
            case 54:
                holds = AppTHQpuqu.instance.hasWonQuestOrCapture();
                break;
            case 55:
                holds = isAtQuestLocation();
                break;
            case 56:
                holds = canStartStoryHere();
                break;
            case 57:
                holds = isChosenLinkOpen();
                break;
            case 58:
                holds = isOnEnemyStage();
                break;
            case 59:
                holds = hasMetNoEnemy();
                break;
            case 60:
                holds = isChosenEnemyMet();
                break;
            case 61:
                holds = canMoveRight();
                break;
            case 62:
                holds = canMoveUp();
                break;
            case 63:
                holds = canMoveDown();
                break;
            case 64:
                holds = hasTarget();
                break;
            case 65:
                holds = hasSkillPoints();
                break;
            case 66:
                holds = checkPause();
                break;
            case 67:
                holds = canBuyStatPoint();
                break;
            case 68:
                holds = holdsNoQuest();
                break;
            case 69:
                holds = isMarkerAtChosenPlace();
                break;
            case 70:
                holds = isReady();
                break;
            case 71:
                holds = hasMoreSteps();
                break;
            case 72:
                holds = hasLevelMark();
                break;
            case 73:
                holds = isFinished();
                break;
            case 74:
                holds = currentListChoice() > 1;
                break;
            case 75:
                holds = isCellDone();
                break;
            default:
                break;
        }
        // Any value above 127 negates, not only 128 plus a code. For example, 256 masks to 0,
        // which is true, and then negates to false. Negative codes are never negated: -1 masks to
        // 127 and returns true.
        if (condition > 127) {
            return !holds;
        }
        return holds;
    }

    public static final void paint(Graphics graphics) {
        // tick is refreshed on every call, even when the frame is then skipped.
        tick = getClockTime();
        // Only the low byte of the screen flag counts. A non-zero byte forces this screen to draw.
        boolean flagged = (getTableValue(0, currentScreen, 1) & 0xff) != 0;
        // On a skipped frame nothing is drawn, and repaintRequested, fullRepaint, graphics and framePainted
        // keep their values.
        if (!repaintRequested && !flagged && !needsRepaint()) {
            return;
        }
        // The request flags are cleared before drawing. A draw routine that sets repaintRequested or
        // fullRepaint again therefore asks for the next frame rather than having its request wiped here.
        repaintRequested = false;
        // paintingFull carries the previous fullRepaint value only while this frame draws. It is reset to
        // false once the switch finishes.
        paintingFull = fullRepaint;
        fullRepaint = false;
        // The background is drawn for every screen, and each case paints on top of it.
        initCanvas(graphics);
        switch (currentScreen) {
            case 1:
                drawMenuScreen(null, false, false, true, false);
                showDemoInfo();
                break;
            case 2:
                drawMenuScreen(null, false, false, true, false);
                drawCenteredText(getString(7), -1);
                break;
            case 3:
                drawProgressScreen(getString(5), true, false, false);
                break;
            case 4:
                drawNoticeScreen(null, getString(66), false, true, (byte) 0, false);
                break;
            case 5:
                drawProgressScreen(getString(6), true, false, false);
                break;
            case 6:
                drawMenuScreen(null, false, false, true, false);
                break;
            case 7:
                drawMenuScreen(null, false, false, true, false);
                if (hasHero && !isPanelFocused() && !menuClosing) {
                    drawDetails(player);
                }
                break;
            case 8:
                drawMenuScreen(null, false, false, false, true);
                break;
            case 9:
                drawMenuScreen(null, false, false, false, true);
                break;
            case 10:
                drawMenuScreen(null, false, false, true, true);
                break;
            case 11:
                drawMenuScreen(null, false, false, true, true);
                drawDetails(player);
                break;
            case 12:
                drawListScreen(null, getString(14), false, true);
                break;
            case 13:
                drawListScreen(null, getString(15), false, true);
                break;
            case 14:
                // While a hint waits, this screen shows it in a box over the dimmed screen (pattern
                // 62, frame 1) instead of the list.
                if (hasWaitingHint()) {
                    dimScreen(1);
                    drawMessageBox(true, false, false, false);
                    break;
                }
                drawListScreen(null, getString(16), false, true);
                break;
            case 15:
                drawMenuScreen(null, false, false, true, true);
                if (!isPanelFocused() && !hasWaitingHint()) {
                    drawDetails(opponent);
                }
                break;
            case 16:
                drawMenuScreen(null, false, !isPanelFocused(), true, true);
                break;
            case 17:
                // drawingLevelUp is true only while this prompt is drawn, so the routines it calls
                // can tell. The prompt is skipped once the game has ended, unless the result has
                // been shown.
                drawingLevelUp = true;
                if (!hasWaitingHint() || menuClosing) {
                    drawListScreen(getString(51), getString(17), false, true);
                }
                drawingLevelUp = false;
                break;
            case 18:
                drawListScreen(null, getString(17), false, true);
                break;
            case 19:
                drawingLevelUp = true;
                if (!hasWaitingHint() || menuClosing) {
                    drawListScreen(getString(51), getString(17), true, false);
                }
                drawingLevelUp = false;
                break;
            case 20:
                drawProgressScreen(getString(4), true, false, false);
                break;
            case 21:
                drawMenuList(true, true);
                break;
            case 22:
                drawMenuList(false, true);
                break;
            case 23:
                drawBattleBoard(true);
                drawSoftKeys();
                // A waiting hint is shown in a box over the dimmed board.
                if (hasWaitingHint()) {
                    dimScreen(1);
                    drawMessageBox(true, false, false, false);
                    break;
                }
                if (dimsBoardWithoutHint()) {
                    dimScreen(1);
                }
                break;
            case 24:
                drawItemScreen(null, true);
                break;
            case 25:
                drawItemScreen(null, true);
                break;
            case 26:
                drawNoticeScreen(null, null, false, true, (byte) 1, true);
                break;
            case 27:
                drawItemScreen(null, true);
                break;
            case 28:
                drawItemScreen(null, true);
                break;
            case 29:
                drawPromptOrBoard(null, false, true);
                break;
            case 30:
                drawTitleNoticeScreen(null, false, (byte) 1, false, 0, true);
                break;
            case 31:
                drawNoticeScreen(null, getString(65), false, true, (byte) 0, true);
                break;
            case 32:
                drawProgressScreen(getString(5), true, false, false);
                break;
            case 33:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 34:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 35:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 36:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 37:
                drawProgressScreen(getString(5), true, false, false);
                break;
            case 38:
                drawProgressScreen(getString(4), true, false, false);
                break;
            case 39:
                drawTitleNoticeScreen(null, false, (byte) 0, true, 0, false);
                break;
            case 40:
                drawNoticeScreen(null, null, true, true, (byte) 1, false);
                break;
            case 41:
                drawProgressScreen(getString(5), false, true, false);
                break;
            case 42:
                drawProgressScreen(getString(4), false, true, false);
                break;
            case 43:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 44:
                drawMenuScreen(null, true, false, false, false);
                break;
            case 45:
                drawBestiaryScreen();
                break;
            case 46:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 48:
                drawMenuScreen(null, false, false, true, false);
                drawCenteredText(getString(9), -1);
                break;
            case 49:
                drawMenuScreen(null, true, false, false, false);
                break;
            case 50:
                drawProgressScreen(getString(4), true, false, false);
                break;
            case 51:
                drawProgressScreen(getString(4), true, false, false);
                break;
            case 52:
                drawNoticeScreen(null, getString(68), false, true, (byte) 0, false);
                break;
            case 53:
                drawProgressScreen(getString(5), true, false, false);
                break;
            case 54:
                drawHeroChoiceScreen();
                break;
            case 55:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 56:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 57:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 58:
                drawNoticeScreen(null, null, false, true, (byte) 1, false);
                break;
            case 59:
                drawBattleScreen(true);
                break;
            case 60:
                drawBattleScreen(true);
                break;
            case 61:
                drawBattleScreen(true);
                break;
            case 62:
                drawBattleScreen(true);
                break;
            case 63:
                drawBattleScreen(true);
                break;
            case 64:
                drawBattleScreen(true);
                break;
            case 65:
                drawBattleScreen(true);
                break;
            case 66:
                drawBattleScreen(true);
                break;
            case 67:
                drawBattleScreen(true);
                break;
            case 68:
                drawBattleScreen(true);
                break;
            case 69:
                drawBattleScreen(true);
                break;
            case 70:
                // The spells are redrawn only when their choice changed (spellListChanged) or a full
                // repaint is due; spellListChanged is cleared only after drawing.
                if (!spellListChanged && !isInputBlocked()) {
                    break;
                }
                drawBattleScreen(false);
                spellListChanged = false;
                break;
            case 71:
                drawMenuScreen(null, true, false, false, false);
                break;
            case 72:
                drawTitleNoticeScreen(null, true, (byte) 1, false, 0, false);
                break;
            case 73:
                drawNoticeScreen(null, getString(65), true, true, (byte) 0, false);
                break;
            case 74:
                drawNoticeScreen(null, getString(67), true, true, (byte) 0, false);
                break;
            case 75:
                drawProgressScreen(getString(5), false, true, false);
                break;
            case 76:
                drawBattleScreen(true);
                break;
            case 77:
                drawProgressScreen(getString(5), true, true, false);
                break;
            case 78:
                // The hint over the board (hintView 0, action 21 on entering): the dimmed board,
                // the hint's text (157 + code) in its box and the OK label (drawHintScreen).
                drawHintScreen();
                break;
            case 79:
                drawPromptOrBoard(null, true, false);
                break;
            case 80:
                drawNoticeScreen(null, null, true, true, (byte) 1, false);
                break;
            case 81:
                drawingLevelUp = true;
                if (!hasWaitingHint() || menuClosing) {
                    drawListScreen(getString(51), getString(17), true, false);
                }
                drawingLevelUp = false;
                break;
            case 82:
                drawNoticeScreen(null, null, true, true, (byte) 0, false);
                break;
            case 83:
                drawProgressScreen(getString(5), true, true, false);
                break;
            case 84:
                drawNoticeScreen(null, getString(gameMode == 2 ? 70 : 69), true, true, (byte) 1, false);
                break;
            case 85:
                drawProgressScreen(getString(4), false, true, false);
                break;
            case 86:
                if (checkReady()) {
                    drawItemScreen(null, false);
                }
                break;
            case 87:
                drawTitleNoticeScreen(null, false, (byte) 1, false, 0, false);
                break;
            case 88:
                {
                    // Loading animation: advance one frame every 3 seconds, up to the fourth frame
                    int now = getElapsedTime();
                    // The frame advances by at most one step per paint, and its index stays
                    // between 0 and 3. splashImages must therefore hold at least four entries.
                    int frame = splashStep;
                    if (now - splashFrameTime > 3000 && frame < 3) {
                        frame++;
                    }
                    // When the frame is unchanged and no full repaint is due, the image is not
                    // redrawn.
                    if (!isInputBlocked() && frame == splashStep) {
                        break;
                    }
                    // The frame is loaded right before drawing because frames already passed are
                    // set to null below.
                    loadSplashImage(frame);
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on (88, 104), the
                    // middle of a 176 by 208 area.
                    AppTHQpuqu.graphics.drawImage(splashImages[frame], 88, 104, 3);
                    if (splashStep != frame) {
                        splashStep = frame;
                        splashFrameTime = now;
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
                    int rowHeight = min(lineHeight, areaHeight / (enabledLanguageCount == 0 ? 1 : enabledLanguageCount));
                    gfx.setFont(font);
                    // Centres the list block in the area. With 5 rows of 16, y starts at 96 - 40 =
                    // 56. When enabledLanguageCount is 0, the loop draws nothing.
                    int y = (areaHeight >> 1) - (enabledLanguageCount * rowHeight >> 1);
                    for (int i = 0; i < enabledLanguageCount; i++) {
                        String item = getLanguageName(i);
                        // The selected row is inverted: a grey bar with white text.
                        if (languageIndex == i) {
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
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 91:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 92:
                drawNoticeScreen(null, getString(71), false, true, (byte) 1, true);
                break;
            case 93:
                drawProgressScreen(getString(5), true, false, true);
                break;
            case 94:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 95:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 96:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 97:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 98:
                AppTHQpuqu.graphics.setColor(0);
                // Unlike the fixed-size screens, this clear covers the full screenWidth by
                // screenHeight.
                fillRect(AppTHQpuqu.graphics, 0, 0, screenWidth, screenHeight);
                break;
            case 99:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 100:
                drawItemScreen(null, false);
                break;
            case 101:
                drawNoticeScreen(null, getString(64), false, true, (byte) 0, false);
                break;
            case 102:
                drawProgressScreen(null, false, false, false);
                break;
            case 103:
                if (checkReady()) {
                    drawBattleBoard(false);
                    drawSoftKeys();
                    showNotice(screenTitle(), (byte) 1, true, 0);
                }
                break;
            case 104:
                drawQuestStep();
                break;
            case 105:
                drawQuestStep();
                break;
            case 106:
                drawQuestStep();
                break;
            case 107:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 111:
                drawMenuScreen(getString(106), false, false, true, false);
                break;
            case 112:
                if (isInputBlocked()) {
                    drawTitleNoticeScreen(null, false, (byte) 1, false, 0, false);
                }
                break;
            case 113:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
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
                drawProgressScreen(getString(4), true, false, true);
                break;
            case 118:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 119:
                drawPromptOrBoard(null, false, true);
                break;
            case 120:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 121:
                drawPromptOrBoard(null, false, true);
                break;
            case 122:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 123:
                drawPromptOrBoard(null, false, true);
                break;
            case 124:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 125:
                drawMenuList(true, true);
                break;
            case 126:
                drawMenuList(false, true);
                break;
            case 127:
                drawTitleNoticeScreen(null, false, (byte) 1, true, getZero(), true);
                break;
            case 128:
                drawProgressScreen(getString(5), true, false, true);
                break;
            case 129:
                drawProgressScreen(getString(5), true, false, true);
                break;
            case 130:
                drawMenuList(true, true);
                break;
            case 131:
                drawMenuList(false, true);
                break;
            case 132:
                drawTitleNoticeScreen(null, false, (byte) 1, true, 0, true);
                break;
            case 133:
                drawTitleNoticeScreen(null, false, (byte) 1, true, 0, true);
                break;
            case 134:
                drawingLevelUp = true;
                if (!hasWaitingHint() || menuClosing) {
                    drawListScreen(getString(51), getString(17), false, true);
                }
                drawingLevelUp = false;
                break;
            case 135:
                drawNoticeScreen(null, null, false, true, (byte) 0, true);
                break;
            case 136:
                drawNoticeScreen(null, null, false, true, (byte) 1, true);
                break;
            case 137:
                drawProgressScreen(getString(5), true, false, true);
                break;
            case 138:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 139:
                drawPromptOrBoard(null, false, false);
                break;
            case 140:
                drawTitleNoticeScreen(null, false, (byte) 1, false, 0, false);
                break;
            case 141:
                drawMenuScreen(getString(117), false, false, true, false);
                break;
            case 142:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 143:
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 144:
                // Progress bar scaled to 128
                loadProgress[0] = 128;
                // Elapsed time is clamped to the duration, so the value stays between 0 and 128.
                // Example: with a duration of 2000 and 500 elapsed, (500 << 7) / 2000 = 32. At
                // 2000 or later it is 128. getTimeSpan() must be non-zero.
                loadProgress[1] = (min(getElapsedTime(), getTimeSpan()) << 7) / getTimeSpan();
                drawProgressScreen(getString(4), false, false, false);
                break;
            case 145:
                drawTitleNoticeScreen(null, false, (byte) 1, true, 0, false);
                drawCenteredText(gameLinkName, -1);
                break;
            default:
                break;
        }
        // graphics is released after every drawn frame. Drawing code may use it only inside
        // paint, after it has been assigned for that frame.
        AppTHQpuqu.graphics = null;
        paintingFull = false;
        // framePainted is set only when a frame was actually drawn, never on an early return.
        framePainted = true;
    }

    public static final void checkSelection() {
        if (activeLayer != null) {
            int value = activeLayer.getValue();
            // Acts only on a change, so reporting the same value again does not reapply it or
            // save.
            if (lastSelection != value) {
                // The commands in key slots 0 and 5 are taken off before the new selection or the rebuild.
                dequeueSlot(keyCommands[0]);
                dequeueSlot(keyCommands[5]);
                // -128 means no selection: the screen's commands are rebuilt
                if (value != -128) {
                    // lastSelection is updated before the slot is queued, so the same value is not
                    // handled twice.
                    lastSelection = value;
                    enqueueSlot(value);
                } else {
                    lastSelection = -128;
                    refreshSlots();
                }
                // The screen is redrawn after both branches, whether a selection was queued or the
                // commands were rebuilt.
                requestRepaint(true);
            }
        }
    }

    public static final void refreshSlots() {
        // Does nothing while the screen is switching or when every offered slot agrees with its
        // condition. In those cases nothing is rebuilt or redrawn.
        if (!switchingScreen) {
            if (!hasStaleSlots()) {
                return;
            }
            // The queue and key slots are emptied and filled again from the conditions, then the
            // screen is redrawn.
            clearQueue();
            rebuildQueue();
            requestRepaint(true);
        }
    }

	public static void loadLanguage(int language) {
		try {
			// Fonts and strings are only reloaded when a language code was already set before this
			// call.
			int firstChoice = languageCode == null ? 1 : 0;
			setLanguage(language);
			// Persists the chosen language under the record name "puqula".
			saveRecord("puqula");
			if (firstChoice == 0) {
				loadResource("/fnt");
				int pos = 3;
				byte[] data = AppTHQpuqu.resourceData;
				pos++;
				byte glyphSetCount;
				glyphWidthRanges = new short[glyphSetCount = data[3]][];
				glyphWidths = new byte[glyphSetCount][];
				glyphShiftRanges = new short[glyphSetCount][];
				glyphShifts = new byte[glyphSetCount][];
				for (int glyphSet = 0; glyphSet < glyphSetCount; glyphSet++) {
					pos += 2;
					int shadowTablePos = loadFontTable(glyphSet, glyphWidths, glyphWidthRanges, pos);
					pos = loadFontTable(glyphSet, glyphShifts, glyphShiftRanges, shadowTablePos);
					int languages = getLanguageCount();
					for (int k = 0; k < languages; k++) {
						byte patchCount = readByte(resourceData, pos);
						pos++;
						for (int l = 0; l < patchCount; l++) {
							if (k == getLanguageIndex()) {
								char ch = readChar(resourceData, pos);
								pos += 2;
								byte glyph = readByte(resourceData, pos);
								pos++;
								byte shadowGlyph = readByte(resourceData, pos);
								pos++;
								int range = findRange(glyphWidthRanges[glyphSet], ch);
								// Range rows are triples: element 0 is the first char of the range
								// and element 2 is its base index in the glyph array. Example:
								// range start 'A', base 10, char 'C' writes index 12.
								glyphWidths[glyphSet][glyphWidthRanges[glyphSet][range * 3 + 2] + ch - glyphWidthRanges[glyphSet][range * 3 + 0]] = glyph;
								int shadowRange = findRange(glyphShiftRanges[glyphSet], ch);
								glyphShifts[glyphSet][glyphShiftRanges[glyphSet][shadowRange * 3 + 2] + ch - glyphShiftRanges[glyphSet][shadowRange * 3 + 0]] = shadowGlyph;
							} else {
								// Each record is 4 bytes: a 2-byte char followed by two single
								// bytes.
								pos += 4;
							}
						}
					}
				}
				byte descriptorCount;
				bitmapFontRanges = new short[descriptorCount = AppTHQpuqu.resourceData[pos++]][];
				bitmapFontData = new byte[descriptorCount][];
				for (int font = 0; font < descriptorCount; ++font) {
					pos += 2;
					short descriptorLength = readShort(resourceData, pos);
					pos += 2;
					fontDescriptors[font] = new byte[descriptorLength];
					System.arraycopy(resourceData, pos, fontDescriptors[font], 0, descriptorLength);
					pos += descriptorLength;
					if (fontDescriptors[font][0] == 1 && fontDescriptors[font][10] == 1) {
						pos = loadFontTable(font, bitmapFontData, bitmapFontRanges, pos);
					}
				}
				// Assumes fontDescriptors holds at least 11 entries.
				for (int font = 0; font < 11; ++font) {
					if (fontDescriptors[font][0] == 0) {
						byte fontSpec = fontDescriptors[font][1];
						// The masks match the MIDP Font bit fields: face 0x60, style 0x07, size
						// 0x18.
						fonts[font] = Font.getFont(fontSpec & 96, fontSpec & 7, fontSpec & 24);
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
				int entryPos = 5;
				for (int i2 = 0; i2 < count; ++i2) {
					int textId = dataInputStream.readUnsignedShort();
					int lengthPos = entryPos + 2;
					// Stores the position of the entry's length field. Example: an entry at 5 with
					// length 10 gives offset 7, and the next entry starts at 19.
					textOffsets[textId] = lengthPos;
					int length = dataInputStream.readUnsignedShort();
					dataInputStream.skipBytes(length);
					entryPos = lengthPos + 2 + length;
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
		final int nameIndex = indexOfLanguage("en,de,es,fr,it", getToken(AppTHQpuqu.enabledLanguages, i, ','));
		return getToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", nameIndex, ',');
	}

	public static String[] getLanguageNames() {
		int a = 0;
		final String[] names = new String[AppTHQpuqu.enabledLanguageCount];
		int i = 0;
		String s = null;
		for (a = 0; a < AppTHQpuqu.enabledLanguageCount; ++a) {
			i = a;
			s = getLanguageName(i);
			names[i] = s;
		}
		return names;
	}

	public final void cycleLanguage() {
		int keys;
		int step;
		// bit 4 steps forward, bit 1 steps back
		if ((step = (((keys = getHeldDirection()) & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1)) != 0) {
			setLanguage(languageIndex + step);
			markDirty();
			resetMenu();
			requestRepaint(true);
		}
	}

	private static void loadEnabledLanguages() {
		String appProperty;
		if ((appProperty = instance.getAppProperty("Multi-Language-Options")) == null) {
			AppTHQpuqu.enabledLanguages = "en,de,es,fr,it";
		} else {
			int count = countEntries(appProperty = appProperty.trim());
			final StringBuffer sb = new StringBuffer();
			for (int i2 = 0; i2 < count; ++i2) {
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

	private static int indexOfLanguage(String list, String code) {
		int found = -1;
		int n = -1;
		final int countEntries = countEntries(list);
		for (int i = 0; i < countEntries; ++i) {
			final int f = i;
			n = f;
			final String a2;
			if ((a2 = getToken(list, f, ',')).equals(code)) {
				found = n;
				break;
			}
		}
		return found;
	}

	// counts the comma-separated entries of the list
	private static int countEntries(String s) {
		int count = 0;
		int comma = -1;
		do {
			// Every comma found and the final -1 are counted, so "en,de" gives 2 and "" still
			// gives 1. A comma at index 0 is not counted.
			if ((comma = s.indexOf(",", comma + 1)) != 0) {
				count++;
			}
		} while (comma != -1);
		return count;
	}

	public static boolean initLanguage() {
		loadEnabledLanguages();
		enabledLanguageCount = countEntries(enabledLanguages);
		languageIndex = -1;
		// Returns false when the language is settled by a single option or a valid stored index.
		// Returns true when the locale or index 0 had to be used.
		if (enabledLanguageCount == 1) {
			setLanguage(0);
			return false;
		}
		loadRecord("puqula");
		if (languageIndex >= 0 && languageIndex < enabledLanguageCount) {
			setLanguage(languageIndex);
			return false;
		}
		selectLocaleLanguage();
		if (languageIndex == -1) {
			setLanguage(0);
		}
		return true;
	}

	private static void selectLocaleLanguage() {
		String locale;
		if ((locale = detectSystemLocale()) != null) {
			for (int j = 0; j < enabledLanguageCount; ++j) {
				String code;
				if ((code = getToken(enabledLanguages, j, ',')).equals(locale)) {
					setLanguage(j);
					return;
				}
			}
		}
		languageIndex = -1;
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
		int separator;
		// Strips a region suffix after '-' or '_', so "de-AT" becomes "de".
		if ((separator = locale.indexOf(45)) == -1) {
			separator = locale.indexOf(95);
		}
		if (separator != -1)
			locale = locale.substring(0, separator);
		if (locale.equals(""))
			return null;
		if ("en,de,es,fr,it".indexOf(locale) != -1) {
			if (locale.equals("ml"))
				locale = "en";
			return locale;
		}
		return null;
	}

	public static void setLanguage(int languageIndex) {
		if (languageIndex < 0) {
			// Indices wrap around: -1 becomes the last language and enabledLanguageCount becomes 0, which lets
			// cycleLanguage loop.
			languageIndex = AppTHQpuqu.enabledLanguageCount - 1;
		}
		if (languageIndex >= AppTHQpuqu.enabledLanguageCount) {
			languageIndex = 0;
		}
		AppTHQpuqu.languageIndex = languageIndex;
		AppTHQpuqu.languageCode = getToken(AppTHQpuqu.enabledLanguages, AppTHQpuqu.languageIndex, ',');
	}

	public static void clearLanguage() {
		languageIndex = -1;
	}

	public static int readLanguageIndex(byte[] data, final int offset) {
		languageIndex = data[offset];
		return offset + 1;
	}

	public static int writeLanguageIndex(byte[] data, final int offset) {
		data[offset] = (byte) languageIndex;
		return offset + 1;
	}

	public static final void setClipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
	}

	public static final void clipRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.clipRect(x, y, width, height);
	}

	public static final void drawLine(final Graphics graphics, final int x1, final int y1, final int x2, final int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static final void drawRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.drawRect(x, y, width, height);
	}

	public static final void fillRect(final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static final void drawHorizontalLine(final Graphics graphics, final int x1, final int y, final int x2) {
		graphics.drawLine(x1, y, x2, y);
	}

	public static final void drawVerticalLine(final Graphics graphics, final int x, final int y1, final int y2) {
		graphics.drawLine(x, y1, x, y2);
	}

	public static final int blendColor(final int color1, final int weight1, final int color2, final int weight2) {
		final int n4 = weight2;
		final int total = weight1 + weight2;
		// The weight is weight2/(weight1+weight2) in 1/256. Example: weight1=1, weight2=3 gives 192. If both are zero, this
		// divides by zero and throws ArithmeticException.
		final int weight = (n4 << 8) / total;
		return mixColors(color1, color2, weight);
	}

	// blends two RGB colours, the weight of the second one given in 1/256
	public static final int mixColors(final int color1, final int color2, final int weight) {
		// Red and blue share one multiply because the 8-bit gap between them keeps their products
		// apart. Only the low 24 bits of the result are kept. Example: weight 128 from 0x000000
		// towards 0x0000FF gives 0x00007F; weight 0 returns the first colour.
		return (color1 & 0xff00ff) + (((color2 & 0xff00ff) - (color1 & 0xff00ff)) * weight >> 8) & 0xff00ff
				| (color1 & 0xff00) + (((color2 & 0xff00) - (color1 & 0xff00)) * weight >> 8) & 0xff00;
	}

	public static final Layer findLayer() {
		int mode;
		// The low byte is the tile kind, where 1 means layer. Bits 8-15 hold the layer index.
		if (((mode = getTableValue(0, AppTHQpuqu.currentScreen, 2)) & 255) != 1) {
			return null;
		}
		return AppTHQpuqu.layers[mode >> 8 & 255];
	}

	// The screen's layer takes the keys each frame and reports its selection.
	public static final void setActiveLayer(Layer layer) {
		activeLayer = layer;
	}

	public static final void activateLayer() {
		final Layer layer = findLayer();
		setActiveLayer(layer);
		// Bits 16-23 pick the text: 0 means the current state label, n means string 124 + n.
		final int title = getTableValue(0, AppTHQpuqu.currentScreen, 2) >> 16 & 255;
		final String s = title == 0 ? instance.getScreenText() : getString(124 + title);
		layer.setText(s);
	}

	public static final void initLayer(final Layer layer, final int index, final long region, final int bodyFont, final int headerFont,
			final int style) {
		layer.packedRect = region;
		layer.width = unpackWidth(region);
		layer.height = unpackHeight(region);
		layer.bodyFont = bodyFont;
		layer.headerFont = headerFont;
		// Scroll, selection and layout flags are static on Layer, so this resets them for every
		// layer.
		Layer.scrollOffset = 0;
		Layer.selection = 0;
		Layer.hasLinesAbove = true;
		layer.style = style;
		Layer.relayout();
		AppTHQpuqu.layers[index] = layer;
	}

	public static final void drawText(final Graphics graphics, final int x, int y, final int width, final int height,
			final String s, final int headerFont, final int bodyFont, final int anchor) {
		final boolean hasSoftHyphens = containsUnderscore(s);
		final int totalHeight = wrapLines(width, height, s, headerFont, bodyFont);
		int start = 0;
		int font = -1;
		for (int line = 0; line < 20; line++) {
			short length;
			// A width of -1 marks the end of the lines that wrapLines filled.
			if ((length = lineLengths[line]) < 0) {
				return;
			}
			int lineHeight = getLineHeight(font = pickLineFont(font, s, start, headerFont, bodyFont)) + 0;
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
	public static final int wrapLines(final int width, final int maxHeight, final String s, final int headerFont,
			final int bodyFont) {
		int totalHeight = 0;
		int start = 0;
		int line = 0;
		int font = -1;
		final int length = s.length();
		while (line < 20 && start < length && totalHeight < maxHeight) {
			int lineHeight = getLineHeight(font = pickLineFont(font, s, start, headerFont, bodyFont)) + 0;
			lineLengths[line] = (short) wrapLength(font, width, s, start);
			totalHeight += lineHeight;
			start += lineLengths[line];
			line++;
		}
		// Reaching 20 lines reports maxHeight + 1 to flag an overflow. In that case the -1 end
		// markers are not written.
		if (line >= 20) {
			return maxHeight + 1;
		}
		for (; line < 20; line++) {
			lineLengths[line] = -1;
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
			font = pickLineFont(font, s, pos, headerFont, bodyFont);
			drawTextLine(graphics, font, s, pos, length, limit, x, y, anchor, hasSoftHyphens, unpackWidth(peekRect()));
			y = y + getLineHeight(font) + 0;
			pos += length;
		}
	}

	// picks the header font for lines starting with {h}, else the body font
	public static final int pickLineFont(final int font, final String s, final int pos, final int headerFont,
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

	public static final int indexOfTag(final String s, final char c, final int from, final int end) {
		// A match counts only when the whole tag ends before end.
		for (int indexOf = s.indexOf(123, from); indexOf >= from && indexOf < end - 2; indexOf = s.indexOf(123, indexOf + 3)) {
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

	public static Layer createTransparentLayer() {
		Layer layer;
		(layer = new Layer(0)).transparent = true;
		return layer;
	}

	public static void initLayers() {
		initLayer(createLayer(), 0, 7881428204847235L, 10, 8, 11);
		// Layers 1 to 3 are the transparent ones.
		initLayer(createTransparentLayer(), 1, 7881428204847235L, 10, 8, 11);
		initLayer(createTransparentLayer(), 2, 5911060419051570L, 0, 0, 11);
		initLayer(createTransparentLayer(), 3, 7881428204847235L, 0, 0, 11);
	}

	private static final boolean runPlayEvent(int eventData) {
		// event word: type in bits 28-31, id in bits 22-27, volume in bits 15-21, fade in bits 0-14
		int id = (eventData & 0xFC00000) >> 22;
		int volume = (eventData & 0x3F8000) >> 15;
		int fadeDuration = (eventData & 0x7FFF) >> 0;
		// Because >> is arithmetic, a type of 8 or more would come out negative. Play types 1 to 3
		// map to channels 0 to 2 by type.
		int type = (eventData & 0xF0000000) >> 28;
		int channel = type - 1;

		if (tracks[id] == null) {
			return true;
		}

		if (type == 1) {
			if (soundInterrupted) {
				return true;
			}
		}

		else if (id == channelSounds[1] || id == channelSounds[2]) {
			if (soundInterrupted) {
				return false;
			}
			SoundChannel c;
			if ((c = findActiveChannel(id)) != null) {
				c.setVolume(fadeDuration, volume);
				return true;
			}
			return false;
		}

		else {
			for (int i = 0; i < 1; i++) {
				if (soundChannels[i] != null && soundChannels[i].isActive() && soundChannels[i].track.id == id) {
					findActiveChannel(id).setVolume(fadeDuration, volume);
					channelSounds[channel] = id;
					return true;
				}
			}
		}

		if (!soundInterrupted && isChannelAudible(channel)) {

			// On channels 1 and 2, a running sentinel track keeps playing when its volume exceeds
			// the new track's priority, and the event counts as handled.
			SoundChannel running;
			if (channel != 0 && channelSounds[channel] != -1 && (running = findActiveChannel(channelSounds[channel])) != null
					&& running.getVolume() > tracks[id].priority) {
				return true;
			}

			SoundChannel free = null;

			for (int i = 0; i < 1; i++) {
				SoundChannel item;
				if ((item = soundChannels[i]) != null && !item.isActive()) {
					// An idle slot already bound to this track is replayed without setTrack.
					if (item.track == tracks[id]) {
						if (item.play(fadeDuration, volume)) {
							if (channel != 0) {
								channelSounds[channel] = id;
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
				free = acquireChannel(id);
			}

			if (free != null) {
				free.setTrack(tracks[id]);
				if (free.play(fadeDuration, volume)) {
					if (channel != 0) {
						channelSounds[channel] = id;
					}
					return true;
				}
				return false;
			}
			return false;
		}

		// When paused or the channel is inactive, a looping track returns false and a one-shot
		// returns true.
		return !tracks[id].looping;
	}

	/**
	 * Release types 4 to 6 map to channels 0 to 2.
	 */
	private static final void runStopEvent(int eventData) {
		int id = (eventData & 0xFC00000) >> 22;
		int fadeDuration = (eventData & 0x7FFF) >> 0;
		int type = (eventData & 0xF0000000) >> 28;
		int channel = type - 4;

		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null && soundChannels[i].isActive() && soundChannels[i].track.channel == channel) {
				// id 63 matches every track of the channel
				if (id == 63 || soundChannels[i].track.id == id) {
					soundChannels[i].fadeOut(fadeDuration);
				}
			}
		}

		// Only channels 1 and 2 keep a sentinel here.
		if (channel != 0) {
			channelSounds[channel] = -1;
		}
	}

	private static boolean matchesKind(int channel, int id) {
		if (tracks[id] == null) {
			return false;
		}

		if ((channel == 1 && isMusicSound(id)) || (channel == 2 && isChannel2Sound(id)) || (channel == 0 && isEffectSound(id))) {
			return true;
		}
		return false;
	}

	private static final SoundChannel acquireChannel(int id) {
		SoundDescriptor track = tracks[id];
		int priority = track.priority;
		int channel = track.channel;
		int victim = -1;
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
						|| (k != 0 && channel == 0 && v < priority && v < volume)
						|| (k != 0 && channel != 0 && v <= priority && v < volume)) {
					victim = i;
					volume = v;
				}
			}
		}

		if (victim != -1) {
			boolean looping = soundChannels[victim].track.looping;
			int victimId = soundChannels[victim].track.id;
			int victimChannel;
			victimChannel = soundChannels[victim].track.channel;
			int victimVolume = soundChannels[victim].volume;

			runStopEvent(packEvent(4 + victimChannel, victimId, 0, 0));
			pendingCount--;

			// A looping victim from another channel is queued to play again with its volume. This
			// is skipped if the queue already holds a stop-all (type 7), a release for that
			// channel, or a replay of the same id.
			if (looping && victimChannel != channel) {
				boolean requeue = true;

				for (int i = 0; i < eventCount; i++) {
					int k = (eventQueue[i] & 0xF0000000) >> 28;
					int queuedId = (eventQueue[i] & 0xFC00000) >> 22;

					if (k == 7 || (k == 4 + victimChannel && (queuedId == 63 || queuedId == victimId)) || (k == 1 + victimChannel) && queuedId == victimId) {
						requeue = false;
						break;
					}
				}

				if (requeue) {
					enqueue(1 + victimChannel, victimId, victimVolume, 0);
				}
			}

			return soundChannels[victim];
		}
		return null;
	}

	/**
	 * Crossing to or from 0 toggles the channel; any other change only marks it dirty.
	 */
	private static final void setLevel(int newLevel, int channel) {
		if (channelLevels[channel] != newLevel) {
			int oldLevel = channelLevels[channel];
			if (newLevel == 0 && oldLevel != 0) {
				setEnabled(false, channel);
			} else if (newLevel != 0 && oldLevel == 0) {
				setEnabled(true, channel);
			} else {
				channelChanged[channel] = true;
			}
			// This runs after setEnabled, so when a channel comes back from 0 the requested level
			// replaces the restored one.
			channelLevels[channel] = newLevel;
		}
	}

	public static boolean isDirty(int channel) {
		return channelChanged[channel];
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
					// earlier in the table; otherwise tracks[parent] is still null here.
					if (parent != i) {
						dataOffset = tracks[parent].dataOffset;
					}

					tracks[i] = newSoundDescriptor(i, priority, channel, volume, looping, stream, parent, dataOffset);

					if (parentByte == -1) {
						int length = dis.readInt();
						dis.skipBytes(length);
						offset += 4 + length;
					}
				}
			}

			dis.close();

			for (int i = 0; i < 1; i++) {
				soundChannels[i] = newSoundChannel();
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

	// Reads the sound data of entry index from /audio: the stream stands at streamPosition and the
	// entry's length field at its dataOffset.
	public static final Object readSoundData(int index) throws Exception {
		dataStream.skipBytes(tracks[index].dataOffset - streamPosition);
		byte[] data = new byte[dataStream.readInt()];
		readBytes(dataStream, data, 0, data.length);
		streamPosition = tracks[index].dataOffset + 4 + data.length;
		return data;
	}

	/**
	 * Looks only at later entries, matching the loader's rule that a parent precedes the entries
	 * sharing its data.
	 */
	public static final boolean hasPendingChild(int parent) {
		for (int i = parent + 1; i < 15; i++) {
			if (isPendingChild(parent, i)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isPendingChild(int parent, int child) {
		return (trackData[child] == null
				&& tracks[child] != null
				&& tracks[child].parentId == parent);
	}

	public static final void setSlotObject(int i, Object o) {
		trackData[i] = o;
	}

	public static final void stopAllSounds() {
		soundInterrupted = true;
		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null) {
				soundChannels[i].interrupt(true);
			}
		}
	}

	public static final void restartChannel(int channel) {
		if (channel != 1 && channel != 2) {
			return;
		}

		int id;
		if ((id = channelSounds[channel]) == -1) {
			return;
		}

		SoundDescriptor track;
		if ((track = tracks[id]) == null) {
			return;
		}

		SoundChannel c;
		if ((c = findActiveChannel(id)) == null) {
			return;
		}

		int volume = c.volume;

		// Stops everything on the channel, then replays a looping track with its current volume.
		enqueue(4 + channel, 63, 0, 0);

		if (track.looping) {
			enqueue(1 + channel, id, volume, 0);
		}
	}

	public static final boolean isSoundNeeded(int id) {
		if (tracks[id] != null && (getTableValue(7, id, 0) & frameIndex) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static final SoundChannel findActiveChannel(int id) {
		for (int i = 0; i < 1; i++) {
			SoundChannel c;
			if ((c = soundChannels[i]) != null && c.track != null && c.track.id == id && c.isActive()) {
				return c;
			}
		}
		return null;
	}

	private static final void setEnabled(boolean enable, int channel) {
		if (enable != isChannelEnabled(channel)) {
			channelEnabled[channel] = enable;
			if (enable) {
				if (channelDefaultLevels[channel] != 0) {
					channelLevels[channel] = channelDefaultLevels[channel];
				} else {
					channelLevels[channel] = 3;
				}
				if (channel != 0) {
					for (int j = 0; j < 1; j++) {
						if (soundChannels[j] != null && soundChannels[j].track != null && soundChannels[j].track.channel == channel) {
							soundChannels[j].resume();
							channelChanged[channel] = true;
						}
					}
				}
			} else {
				// The old level is kept so re-enabling restores it; a saved 0 falls back to 3.
				channelDefaultLevels[channel] = channelLevels[channel];
				channelLevels[channel] = 0;
				if (channel == 0) {
					// Channel 0 is stopped through a queued stop-all release, while channels 1 and
					// 2 are stopped by muting their slots.
					enqueue(4, 63, 0, 0);
				} else {
					for (int j = 0; j < 1; j++) {
						if (soundChannels[j] != null && soundChannels[j].track != null && soundChannels[j].track.channel == channel) {
							soundChannels[j].interrupt(false);
							channelChanged[channel] = false;
						}
					}
				}
			}
		}
	}

	private static final boolean isChannelAudible(int channel) {
		if (channelEnabled[channel] && channelLevels[channel] != 0) {
			return true;
		}
		return false;
	}

	public static final int getLevel(int channel) {
		return channelLevels[channel];
	}

	public static boolean hasActiveChannel() {
		for (int i = 0; i < 1; i++) {
			if (soundChannels[i] != null && soundChannels[i].isActive()) {
				return true;
			}
		}
		return false;
	}

	public static SoundChannel newSoundChannel() {
		return new MediaSoundChannel();
	}

	public static SoundDescriptor newSoundDescriptor(int id, int priority, int channel, int volume, boolean looping, boolean stream, int parent, int dataOffset) {
		return new SoundDescriptor(id, priority, channel, volume, looping, stream, parent, dataOffset);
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

			if ((getTableValue(5, i, 0) & frameIndex) != 0) {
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
			streamPosition = 0;
			loadIndex = -1;
			advanceStringIndex();
		}
	}

	/**
	 * Loads at most one string per call. It returns true once all 616 indices are passed, closing
	 * the stream so the next openStringStream reopens it.
	 */
	public static final boolean advanceStrings() {

		boolean doneString = false;

		while (loadIndex < 616 && !doneString) {
			try {

				// Skips are relative to streamPosition, so textOffsets must ascend in index order.
				// Each record is a 2-byte length L followed by L bytes holding a readUTF record.
				dataStream.skipBytes(textOffsets[loadIndex] - streamPosition);
				int length = dataStream.readUnsignedShort();

				if (strings[loadIndex] == null) {
					strings[loadIndex] = dataStream.readUTF();
					loadProgress[1]++;
					doneString = true;
				} else {
					dataStream.skipBytes(length);
				}

				// Example: a record at offset 100 with L = 7 leaves streamPosition at 109.
				streamPosition = textOffsets[loadIndex] + 2 + length;
				advanceStringIndex();

			} catch (Exception e) {
			}
		}
		if (loadIndex == 616) {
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
		if (checkReport != null) {
			checkReport = null;
			requestRepaint(true);
			return;
		}

		// A frameIndex of -1 sets every mask bit so all strings load for the check. The old mask
		// is then restored, and countStrings drops strings outside it again.
		int savedMask = frameIndex;

		frameIndex = -1;
		countStrings();
		openStringStream();
		while (!advanceStrings()) {
			;
		}

		StringBuffer report = new StringBuffer();
		try {

			DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

			for (short id = dis.readShort(); id != -1; id = dis.readShort()) {

				int boxWidth = dis.readUnsignedShort();
				int boxHeight = dis.readUnsignedShort();
				int baseFont = dis.readUnsignedByte();
				int targetFont = dis.readUnsignedByte();
				byte mode = dis.readByte();
				boolean wrapped = (mode == 1);
				boolean wordsOnly = (mode == 2);
				int failure;
				String text;

				// The report lists "id:code" pairs for failing strings, comma separated. An empty
				// report makes drawReport paint the top half green.
				if ((text = AppTHQpuqu.getString(id)) != null && ((failure = checkTextFit(text, boxWidth, boxHeight, targetFont, baseFont, wrapped, wordsOnly)) != 0)) {
					if (report.length() != 0) {
						report.append(", ");
					}

					report.append((int) (id));
					report.append(':');
					report.append(failure);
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

		frameIndex = savedMask;
		countStrings();
		openStringStream();
		while (!advanceStrings()) {
			;
		}

		checkReport = report.toString();
	}

	public static final void drawReport(Graphics g, int width, int height) {
		if (checkReport != null) {
			if (checkReport.length() > 0) {
				g.setColor(0xFF0000);
				fillRect(g, 0, 0, width, height);
				g.setColor(0xFFFFFF);

				int pos = 0;
				int length = checkReport.length();
				int i = 0;
				Font f = g.getFont();
				int lineHeight = f.getHeight();

				while (pos < length) {
					int len = countLineChars(f, width, checkReport, pos);
					g.drawSubstring(checkReport, pos, len, 0, i * lineHeight, 0);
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
	private static int countLineChars(Font f, int width, String s, int start) {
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

	private static void advanceStringIndex() {
		loadIndex++;
		while (loadIndex < 616 && ((getTableValue(5, loadIndex, 0) & frameIndex) == 0 || textOffsets[loadIndex] == 0)) {
			loadIndex++;
		}
	}

	/**
	 * Returns 0 when the text fits, fitMissingGlyph for a missing glyph, fitBadBreak when a wrap falls
	 * outside a break character, and fitOverflow when it overflows.
	 */
	private static final int checkTextFit(String s, int width, int height, int targetFontId, int baseFontId, boolean wrapped, boolean wordsOnly) {
		if (getFontType(baseFontId) == 1 && hasMissingGlyph(s, baseFontId)) {
			return fitMissingGlyph;
		}
		if (getFontType(targetFontId) == 1 && hasMissingGlyph(s, targetFontId)) {
			return fitMissingGlyph;
		}

		int lineHeight = getLineHeight(baseFontId);
		int neededWidth;
		int neededHeight;

		if (wrapped) {
			if (!wrapsAtBreaks(s, width, targetFontId, baseFontId)) {
				return fitBadBreak;
			}
			neededHeight = wrapLines(width, height, s, targetFontId, baseFontId);
			if (neededHeight > height) {
				return fitOverflow;
			}
			return 0;
		} else if (wordsOnly) {
			if (!wrapsAtBreaks(s, width, targetFontId, baseFontId)) {
				return fitBadBreak;
			}
			if (lineHeight > height) {
				return fitOverflow;
			}
			return 0;
		} else {
			neededHeight = getFontType(baseFontId) == 1 ? getRowSpacing(baseFontId) : lineHeight;
			neededWidth = measureText(baseFontId, s);
			// A width or height of 0 means that dimension is unbounded.
			if (neededWidth > width && width > 0 || neededHeight > height && height > 0) {
				return fitOverflow;
			}
			return 0;
		}
	}

	private static final boolean wrapsAtBreaks(String s, int lineWidth, int targetFontId, int baseFontId) {
		int font = -1;
		int pos = 0;
		int len = s.length();
		int wrap;
		char ch;

		while (pos < len) {
			font = pickLineFont(font, s, pos, targetFontId, baseFontId);
			// A zero wrap length would not advance, so checking stops there.
			if ((wrap = wrapLength(font, lineWidth, s, pos)) == 0) {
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
	 * Example: -30 degrees becomes index 330, quadrant 3, giving -sineTable[30]. With sin 30 =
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
			sin = sineTable[index];
			break;
		case 1:
			sin = sineTable[180 - index];
			break;
		case 2:
			sin = -sineTable[index - 180];
			break;
		case 3:
			sin = -sineTable[360 - index];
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

	public static final String getToken(String srcString, int index, char delimiter) {
		int start, end = 0;
		int length = srcString.length();
		for (start = 0; start < length; start = end + 1) {
			end = srcString.indexOf(delimiter, start);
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
	public static final int directionBits(int x, int y) {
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

	public static final int dominantDirection(int x, int y) {
		int absX = (x < 0 ? -x : x), absY = (y < 0 ? -y : y);
		int result = AppTHQpuqu.directionBits(x, y);
		// Keeps only the sign bits of the dominant axis: 10 masks x and 5 masks y. Example: (3,
		// -1) gives 3 & 10 = 2.
		return result & ((absX >= absY) ? 5 * 2 : 5);
	}

	public static final int dominantDirectionOf(long vector) {
		// The high 32 bits hold x and the low 32 bits hold y.
		return dominantDirection((int) (vector >> 32), (int) (vector));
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

    public static final void drawSwapArrow(int direction, int x, int y, boolean highlighted, boolean active, int offset) {
        Graphics g = graphics;
        offset += 3;
        // Inactive cursors use frames from 8, highlighted ones from 0, others from 4; the
        // direction adds 0 to 3.
        int frame = !active ? 8 : highlighted ? 0 : 4;
        switch (direction) {
            case 1:
            case 4:
                boolean isUp = (direction == 1);
                // Direction 1 (up) sits above the cell and 4 (down) below it, pushed further out by offset; 17
                // is the cell pitch.
                y += isUp ? -8 - offset + 0 : 17 + offset + 0;
                x += 3;
                pushTranslate(x, y, 4 + 6, 2 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (isUp ? 0 : 2));
                popTranslate();
                break;

            case 2:
            case 8:
                boolean isRight = direction == 2;
                // Direction 2 (right) sits to the right of the cell and 8 (left) to its left.
                x += isRight ? 17 + offset + 0 : -10 - offset + 0;
                y += 3;
                pushTranslate(x, y, 2 + 6,  4 + 6, x, y);
                drawFrameAt(g, 31, 0, 0, frame + (isRight ? 3 : 1));
                popTranslate();
                break;
        }
    }

    public static final void drawBoardGems(boolean movingCells, boolean restingCells) {
        // In these states icons are drawn 136 px lower, one full grid height of 8 cells at 17 px,
        // which is below the 136 px clip.
        int boardOffsetY = ((currentScreen == 59) || currentScreen == 67) ? 136 : 0;
        Graphics g = graphics;
        pushTranslate(20, 58, 136, 136, 20, 58);
        int rowY = 0;
        int index = 0;
        boolean fullDraw = currentScreen == 63 || currentScreen == 68 || (currentScreen == 64 && flaggedLines == 0);
        // An 8 by 8 board of 16 px cells on a 17 px pitch; index is row * 8 + col.
        for (int row = 0; row <= 7; row++) {
            int colX = 0;
            for (int col = 0; col <= 7; col++) {
                boolean resting = true;
                int offX = 0;
                int offY = 0;

                if (fullDraw && (index == chosenCell || index == swapCell)) {
                    // The two swapped cells slide towards each other while the swap runs
                    if (movingCells) {
                        // Swap progress in pixels, e.g. 100 units remaining gives (100 * 17) / 200
                        // = 8; the clamp keeps the slide within one 17 px cell when the remaining
                        // time is above 200 or below 0.
                        int slide = clamp(((200 - getElapsedTime()) * 17) / 200, 0, 17);
                        // True when the two cells lie in different rows; they then slide
                        // vertically, otherwise horizontally.
                        boolean differentRows = (chosenCell >> 3) != (swapCell >> 3);
                        if (differentRows) {
                            offY = (index == chosenCell) ? slide : -slide;
                            if (chosenCell > swapCell) {
                                offY *= -1;
                            }
                        } else {
                            offX = (index == chosenCell) ? slide : -slide;
                            if (chosenCell > swapCell) {
                                offX *= -1;
                            }
                        }
                    }
                    resting = false;
                } else if (fallOffsets[index] < 0) {
                    if (movingCells) {
                        // A negative timer lifts the cell, e.g. -4096 gives -17, one cell up; the
                        // arithmetic shift rounds toward minus infinity.
                        offY = (fallOffsets[index] * 17) >> 12;
                    }
                    resting = false;
                }

                boolean highlight = false;
                boolean draw = false;

                if (!resting && movingCells) {
                    highlight = true;
                    draw = true;
                } else if (resting && restingCells) {

                    boolean marked = isBitSet(dirtyCells, index);
                    draw = redrawBackgrounds || marked;
                    highlight = marked;
                    // Each dirty bit is cleared as it is read, so a cell is redrawn once per
                    // source pass unless it is marked again.
                    dirtyCells = setBit(dirtyCells, index, false);
                }

                if (highlight) {
                    fillRectColored(g, colX, rowY, 16, 16, 2037528);
                }

                if (draw) {
                    int gem = board[index];
                    // Only the low five bits hold the gem type; type 0 draws nothing.
                    gem &= 31;
                    drawGem((byte) gem, colX + offX, rowY + offY + boardOffsetY);
                }
                colX += 17;
                index++;
            }
            rowY += 17;
        }
        popTranslate();
    }

    public static final void drawMoveHint() {
        int waited = battleClock.elapsed - moveHintStart;
        int bestMove;
        // The hint appears at once for an active player without demo, otherwise only once 15000
        // clock units have passed since moveHintStart (set when the board screen is entered, action 56).
        if (canShowMoveHint() && waited >= ((isInTutorial() && !isDemoEnabled()) ? 0 : 15000) && (bestMove = currentMoveIndex()) >= 0) {
            int direction = moveCandidates[bestMove][2];
            int cell = moveCandidates[bestMove][0];
            pushRect(5629748651229320L, 0, 0);
            int angle = (battleClock.elapsed >> 2) % 360;
            // Angles past 90 are held at 0, so the bounce runs only in the first quarter of each
            // cycle of 1440 clock units.
            if (angle > 90) {
                angle = 0;
            }
            
            int offset = -8 + sinScaled(angle, 3);
            int x = (cell & 7) * 17;
            int y = (cell >> 3) * 17;
            drawSwapArrow(direction, x, y, true, true, offset);
            popTranslate();
        }
    }

    public static final void drawGem(byte type, int x, int y) {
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

    public static final void drawAttunementPanel() {
        drawDivider(88, 53, 87);
        pushTranslate(88, 0, 87, 54, 88, 0);
        int gemsNeeded = getAttunementDifficulty();
        byte gemsTaken = attunementGems;
        graphics.setColor(3426582);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
        drawWindow((byte) 2, true, -1);
        pushRect(1407383478534156L, 87, 0);
        int offset = 8;
        if (Settings.centeredNames) {
            offset = 10;
        }
        drawText(offset, getString(46), 16 | (Settings.centeredNames ? 1 : 4));
        popTranslate();
        // Centres the gem rows. Rows is gemsNeeded / 8 rounded up, and the shift halves rows * 10,
        // e.g. 12 gems give 2 rows and a y of 11 - 10 = 1.
        pushRect(26177245853777942L, 0, 11 - (((gemsNeeded >> 3) + ((gemsNeeded & 7) == 0 ? 0 : 1)) * 10 >> 1));
        Graphics g = graphics;

        for (int i = 0; i < gemsNeeded; i++) {
            int p = i * 10;
            // Gems sit 10 px apart, 8 to an 80 px row and 11 px per row; those before gemsTaken
            // use frame 0.
            drawFrameAt(g, 58, p % screenWidth, (p / 80) * 11, i < gemsTaken ? 0 : 1);
        }
        // Each pushRect opens a nested region that one popTranslate closes; these close the
        // gem region and then the panel region opened first.
        popTranslate();
        popTranslate();
    }

    public static final void drawPortraitBackdrop(boolean friendly, boolean highlighted) {
        int gradStart;
        int gradEnd;
        if (friendly) {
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

    
    public static final void drawPlayerPanel() {
        drawBattlePanel(0, 0, -1, (turnState == 0));
    }

    public static final void drawRightPanel() {
        boolean bonusBattle = (gameMode == 2);
        if (!bonusBattle) {
            drawOpponentPanel();
        } else {
            drawAttunementPanel();
        }
    }

    public static final void drawOpponentPanel() {
        drawBattlePanel(1, 87, -1, (turnState == 1));
    }

    public static final void drawBattlePanel(int playerIndex, int x, int y, boolean highlighted) {
        final PlayerState ps = players[playerIndex];
        Graphics g = graphics;

        boolean active = redrawBackgrounds;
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
            drawWindow((byte) 2, true, -1);
            if (highlighted) {
                drawOutline(0, 0, screenWidth, screenHeight, (playerIndex == 0) ? (byte) 0 : (byte) 1);
            }
            pushRect(1407383478534156L, x, y);

            int offset = 8;
            if (Settings.centeredNames) {
                offset = 10;
            }
            drawText(offset, getName(ps), 16 | (Settings.centeredNames ? 1 : 4));
            popTranslate();
            pushRect(1688909991837732L, x, y);

            drawPortraitBackdrop(playerIndex == 0, highlighted);
            if (playerIndex == 0) {
                // Player 0's frame follows its class and side; player 1's follows its enemy image kind,
                // starting at frame 80 for kind 4.
                drawFrame(g, 72 + getHeroPicture(), 0, 0);
            } else {
                drawFrame(g, 80 + (getEnemyImageKind(ps.kind) - 4), 0, 0);
            }
            popTranslate();
        }
        drawHeaderBar();

        drawHealthBar(ps);
        popTranslate();
        for (int d = 0; d < 4; d++) {
            if (isCapture()) {
                // In a capture a slot is hidden when its spellManaCosts entry is not positive;
                // spellManaCosts is table 1, so it must be loaded by then.
                if (spellManaCosts[(getTableValue(13, players[1].kind, 29) << 2) + d] <= 0) {
                    continue;
                }
            }
            // A capture shows every slot with a fixed maximum of 30.
            int maxMana = isCapture() ? 30 : ps.maxMana[d];
            // In a bonus battle (gameMode 2) the shown mana equals the maximum, so every bar is full while barFull
            // stays false.
            int mana = (gameMode == 2) ? maxMana : ps.mana[d];

            pushRect(10696147902267420L, x + 0, y + 0);
            pushRect(10696147900039196L, d * 12, 0);
            pushRect(10977704480931849L, 0, 0);
            graphics.setColor(1578791);
            fillRect(graphics, 0, 0, screenWidth, screenHeight);
            drawText(10, formatStringText(null).append(mana).toString(), 3);
            popTranslate();

            pushRect(10977691596029957L, 0, 0);

            boolean mayBlock = PlayerState.getFlag((short) ps.blockingColors, d) > 0;
            if (mayBlock) {
                drawFrameAt(g, 28, 0, -2, d);
                drawFrameAt(g, 28, (screenWidth - 3), -2, d + 4);
            }

            boolean barFull = ((gameMode != 2) && (mana >= maxMana));
            int frameNumber = barFull ? 27 : 26;
            drawFrameAt(g, frameNumber, screenWidth >> 1, 0, d);
            popTranslate();

            pushRect(11540572829712399L, 0, 0);
            drawManaBar(d, mana, maxMana);
            popTranslate();
            // The pops unwind the slot, column and outer regions in reverse order of opening.
            popTranslate();
            popTranslate();
        }
    }

    public static final int getHeroPicture() {
        // Players not on the left side use the next four frames.
        return player.kind + (player.firstRowPicture ? 0 : 4);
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

    private static final void drawHealthBar(PlayerState ps) {
        Graphics g = graphics;
        int progress;
        if ((progress = max(ps.shownHealth, 0)) > 0) {
            pushTranslate(39, 14, 35 + 8, 6 + 1, 39, 14);
            if (progress > 0) {
                drawFrameAt(g, 21, 0, 0, 2);
            }

            int margin = 2;
            // Fill width is proportional to the shown health, e.g. 3 of 6 with 39 px inside the 2 px
            // margins gives 19 px; maxHealth must be positive whenever the shown health is.
            pushTranslate(margin, 0, progress * (screenWidth - (margin * 2)) / ps.maxHealth, screenHeight, margin, 0);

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

    public static final void drawManaBar(int color, int mana, int max) {
        Graphics g = graphics;
        pushTranslate(0, 2, screenWidth, screenHeight - 4, 0, 2);
        fillPattern(25, color, 0);
        popTranslate();

        // The top cap changes only when the bar is full, the bottom cap whenever it is not empty.
        drawFrameAt(g, (mana == max) ? 24 : 23, 0, 0, color << 1);

        // max must not be zero. The fill grows from the bottom, e.g. a 36 px track with value 3 of
        // 6 gives 18 px.
        int height = (screenHeight - 4) * mana / max;
        pushTranslate(0, 2 + (screenHeight - 4) - height, screenWidth, height, 0, 2 + (screenHeight - 4) - height);
        fillPattern(25, color + 4, 0);
        popTranslate();

        int frameNumber = (mana > 0) ? 24 : 23;
        drawFrameAt(g, frameNumber, 0, screenHeight - getFrameHeight(frameNumber), (color << 1) + 1);
    }

    public static final void drawSpellLists(boolean passive) {
        if (!isAiPassive() && ((!isInTutorial() || isDemoEnabled()) || isTutorialStageTwo())) {
            // The side to move is passed inverted to the first list and as is to the second.
            drawSpellList(passive, true, !enemySpellsShown);
            drawSpellList(passive, false, enemySpellsShown);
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
                walkingLeft = false;
                clearCompressed();
                newPlayerState();
                startNewGame();
                saveRecord("puqugf");
                break;

            case 32:
                loadLanguage(languageIndex);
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
                    // which loadDataFile ignores.
                    for (int b = 64; i < 7 && b != command; i++) {
                        b <<= 1;
                    }
                    loadDataFile(0 + i);
                }
                break;
        }
    }

    private static final boolean needsDataFile(int key, int file) {
        if ((key & getTableValue(16, file, 0)) != 0) {
            return true;
        }
        return false;
    }

    public static final int addDataFileCommands(int key, int commands) {
        // neededTables is rebuilt from zero on every call; the flag for table i is 64 << i, the
        // same encoding handleCommand uses for commands 64 to 4096.
        for (int i = neededTables = 0; i <= 6; i++) {
            if (needsDataFile(key, i)) {
                commands |= (1 << i + 6);
                neededTables = (byte) (int) setBit((long) neededTables, (long) i, true);
            }
        }

        return commands;
    }

    public static final void releaseUnusedData(int key) {
        for (int i = 0; i <= 6; i++) {
            if (!needsDataFile(key, i)) {
                releaseDataFile(i);
            }
        }
    }

    public static final void releaseDataFile(int file) {
        // A table is freed only when it is loaded (its bit in loadedTables) and the current key does
        // not need it (its bit in neededTables, set by addDataFileCommands). Tables 4 and 6 hold no array,
        // so their loaded bit is never cleared here.
        if (!isBitSet((long) loadedTables, (long) file) || isBitSet((long) neededTables, (long) file)) {
            return;
        }
        boolean freed = false;
        switch (file) {
            case 0:
                spellEffects = null;
                freed = true;
                break;
            case 1:
                spellManaCosts = null;
                freed = true;
                break;
            case 2:
                spellClassLevels = null;
                freed = true;
                break;
            case 3:
                attunementDifficulties = null;
                freed = true;
                break;
            case 5:
                firstRuneData = null;
                freed = true;
                break;
        }
        if (freed) {
            loadedTables = (byte) (int) setBit((long) loadedTables, (long) file, false);
        }
    }

    // Loads data table i on demand; bit i of loadedTables marks it as loaded
    public static final void loadDataFile(int file) {
        if (isBitSet((long) loadedTables, (long) file)) {
            return;
        }
        // Collect before allocating so the new table has the most room; loadResource returns the
        // length of the data left in resourceData, and only that many bytes are copied.
        System.gc();
        int length = 0;
        boolean loaded = false;
        byte[] bytes;
        switch (file) {
            default:
                break;
            case 1:
                bytes = (spellManaCosts = new byte[length = loadResource("/spellmanarequirements")]);
                System.arraycopy(resourceData, 0, bytes, 0, length);
                loaded = true;
                break;
            case 0:
                bytes = (spellEffects = new byte[length = loadResource("/spelleffects")]);
                System.arraycopy(resourceData, 0, bytes, 0, length);
                loaded = true;
                break;
            case 3:
                bytes = (attunementDifficulties = new byte[length = loadResource("/attunementdifficulties")]);
                System.arraycopy(resourceData, 0, bytes, 0, length);
                loaded = true;
                break;
            case 2:
                bytes = (spellClassLevels = new byte[length = loadResource("/spellclassesandlevels")]);
                System.arraycopy(resourceData, 0, bytes, 0, length);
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
                bytes = (firstRuneData = new byte[length = loadResource("/firstrunes")]);
                System.arraycopy(resourceData, 0, bytes, 0, length);
                loaded = true;
                break;
        }
        if (loaded) {
            loadedTables = (byte) (int) setBit((long) loadedTables, (long) file, true);
            System.gc();
        }
    }

    public static boolean consumePendingCommand(int command) {
        boolean pending;
        if (pending = (pendingLoadCommands & command) != 0) {
            pendingLoadCommands &= ~command;
            // loadProgress[1] counts each flag that was actually cleared.
            loadProgress[1]++;
        }
        return pending;
    }

    public final void requestSettingsLoad() {
        activeFlags = 2;
        startTransition(1, 0, false);
    }

    public final void requestFullRefresh() {
        startTransition(6, 0, true);
    }

    public final void requestSaveWithBoard() {
        battleToSave = true;
        requestSaveAndLoad(4, true);
    }

    public final void requestSaveAndLoad(int key, boolean immediate) {
        // Bit 2 is always requested; pending settings pick flags 5 instead of 4.
        key |= 2;
        startTransition(key, settingsDirty ? 5 : 4, immediate);
    }

    // A screen is redrawn on every frame while a transition loads, so that its progress shows.
    public static final boolean needsRepaint() {
        return isTransitionActive();
    }

    // True while a transition's resources are still loading.
    public static final boolean isTransitionActive() {
        return transitionActive;
    }

    /**
     * transitionActive is true for the whole call and is cleared only when refresh(key) succeeds, so the
     * result is true exactly when the transition did not complete.
     */
    public static final boolean startTransition(int key, int flags, boolean immediate) {
        transitionActive = true;
        queueStopMarker();
        // Bit 0 is always requested, whatever the caller passed.
        key |= 1;
        if (flags != 0) {
            activeFlags |= flags;
        }

        activeFlags = addDataFileCommands(key, activeFlags);

        // transitionDone is set only by a previous successful transition, so unused tables and
        // images are released only after one has completed.
        if (transitionDone) {
            releaseUnusedData(activeFlags);
        }
        // Key bit 0x10 keeps the images loaded.
        if (transitionDone && (key & 0x10) == 0) {
            releaseImages();
        }
        if ((key & 8) != 0) {
            key = addChapterFlag(key);
        }
        if (continueLoading(key)) {
            if (immediate) {
                System.gc();
            }
            activeFlags = 0;
            battleToSave = false;
            setPendingCommand(78);
            transitionDone = true;
            transitionActive = false;
        } else {
            transitionDone = false;
        }
        return transitionActive;
    }

    public static final int addBattleMasks(int key, boolean unused) {
        return addOpponentMask(addHeroMask(key));
    }

    public static final int addMetEnemyMasks(int key) {
        int kind = 4;
        do {
            if (kind > 16) {
                return key | 1 << 26;
            }

            // Bit n of player.unlockedMask stands for enemy kind n + 4, so kinds 4 to 16 are checked; bit 26 is
            // always added on exit.
            if (isBitSet((long) player.unlockedMask, (long) (kind - 4))) {
                key |= getEnemyMask(kind);
            }
            kind++;
        } while (true);
    }

    public static final int addHeroMask(int key) {
        return key | getHeroMask();
    }

    public static final int addOpponentMask(int key) {
        return key | getEnemyMask(opponent.kind);
    }

    public static final int getHeroMask() {
        if (player != null) {
            // One bit per hero class from bit 7 up; with no player no bits are added.
            return 128 << player.kind;
        }
        return 0;
    }

    public static final int getEnemyMask(int kind) {
        // The subtraction happens before the shift: image kind 4 gives 2048 (bit 11), 16 gives bit
        // 23.
        return 2048 << getEnemyImageKind(kind) - 4;
    }

    public static final int getEnemyImageKind(int kind) {
        // Kinds up to 17 have their own images; 18 and 21 use kind 4's, 19 kind 12's, 20 kind 6's, and any
        // other kind gives -1.
        if (kind <= 17) {
            return kind;
        }
        switch (kind) {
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

    public static final StringBuffer intToBuffer(int value) {
        // Shares textBuffer with the format methods, so the returned buffer is valid only until
        // the next such call.
        textBuffer.setLength(0);
        textBuffer.append(value);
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


    public static final void replacePlaceholderNumber(StringBuffer sb, int code, int value) {
        replacePlaceholder(sb, code, Integer.toString(value));
    }

    //--------------------------------------------------
    // Keys
    //--------------------------------------------------

    public static int getDirectionMask(boolean unused, boolean up, boolean down, boolean left, boolean right) {
        // Only one direction is reported, checked in the order up, down, left, right; the result
        // bits are 1 up, 2 right, 4 down, 8 left.
        if (up && isUpPressed(unused)) {
            return 1;
        }
        if (down && isDownPressed(unused)) {
            return 4;
        }
        if (left && isLeftPressed(unused)) {
            return 8;
        }
        if (right && isRightPressed(unused)) {
            return 2;
        }
        return 0;
    }

    public static boolean isDownPressed(boolean unused) {
        // 6 matches Canvas.DOWN and 56 the 8 key.
        if (!isGameKeyHeld(6) && !isKeyHeld(56)) {
            return false;
        }
        return true;
    }

    public static boolean isUpPressed(boolean unused) {
        // 1 matches Canvas.UP and 50 the 2 key.
        if (!isGameKeyHeld(1) && !isKeyHeld(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed(boolean unused) {
        // 2 matches Canvas.LEFT and 52 the 4 key.
        if (!isGameKeyHeld(2) && !isKeyHeld(52)) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed(boolean unused) {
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

    public static void playMenuTune() {
        queueMusic(0, 100, 1000);
    }

    public static void playFourMatchTune() {
        queueMusic(1, 100, 1000);
    }

    public static void playBattleTune() {
        queueMusic(2, 100, 1000);
    }

    public static void playTune3() {
        queueMusic(3, 100, 1000);
    }

    public static void playTune4() {
        queueMusic(4, 100, 1000);
    }

    // The map's sounds: 0 a step, 1 a key that is not taken yet, 2 a move that is refused.
    public static void playSoundForIndex(byte index) {
        queueMusic(index, 100, 1000);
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
        int textId = mustExitForRequest ? 612 : 611;
        formatIntText(textId);
        // A copy is returned because textBuffer is overwritten by the next format call.
        replacePlaceholder(textBuffer, 0, url);
        return textBuffer.toString();
    }

    public static final void markStartVisited() {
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

    public static void toggleSound() {
        setAllChannelsEnabled(!isAnyChannelEnabled());
        settingsDirty = true;
        requestRepaint(false);
    }

    public static void adjustVolume() {
        int keys = getHeldDirection();
        // Right adds 1 and left subtracts 1, so both held together cancel out to no change.
        int dir = ((keys & 0x02) != 0 ? 1 : 0)
                + ((keys & 0x08) != 0 ? -1 : 0);
        if (dir != 0
                && getMenuItem(getScreenSelection()) == 39) {
            int level = getMusicLevel() + dir;
            // Only slots 0 to 4 are valid; a step past either end is ignored.
            if (0 <= level && level <= 4) {
                setMusicLevel(level);
                setChannel2Level(level);
                setEffectsLevel(level);
                applyVolumeChange();
            }
        }
    }

    private final static void applyVolumeChange() {
        settingsDirty = true;
        setPendingCommand(81);
        clearAllKeys();
        // A full repaint: a menu's list is drawn only then or when the choice moves, and the volume
        // row's pips (iconCode) show the new level.
        requestRepaint(true);
    }

    public final static void clearPromptFlag() {
        walkingLeft = false;
    }

    public final static void clearAllKeys() {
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
        int count = 0;
        // Tests all 64 bits; the loop ends when the shift moves the bit out and i becomes 0.
        for (long i = 1; i != 0; i <<= 1) {
            if ((mask & i) != 0) {
                count++;
            }
        }
        return count;
    }


    public static void requestNewGameRecord() {
        startTransition(getActiveMask(), 16, false);
    }

    public static void requestSettingsSave() {
        startTransition(getActiveMask(), 1, false);
    }

    public static final int writeState(byte[] data, int i) {
        final byte[] dst = data;
        // The layout is flag byte, game data, extended flag, 64 board bytes, animX, turnState,
        // gameMode, 2 skippedTurns bytes, goldGained, experienceGained, save data, then comboCount; readState must read
        // in exactly this order.
        dst[i++] = (byte) (hasHero ? 1 : 0);
        if (hasHero) {
            i = saveGame(dst, i);
            dst[i++] = (byte) (battleToSave ? 1 : 0);
            if (battleToSave) {
                for (int k = 0; k < 64; k++) {
                    dst[i++] = board[k];
                }
                i = writeInt(dst, i, animX);
                dst[i++] = turnState;
                dst[i++] = gameMode;
                for (int k = 0; k < 2; k++) {
                    dst[i++] = skippedTurns[k];
                }
                i = writeInt(dst, i, goldGained);
                i = writeInt(dst, i, experienceGained);
                i = writeMapState(dst, i);
                battleSaved = true;
            } else {
                battleSaved = false;
            }
        }
        // comboCount is written last whether or not the compressed block is present.
        i = writeInt(dst, i, comboCount);
        return i;
    }

    public static final int readState(byte[] src, int i) {
        hasHero = src[i++] == 1;
        // Moving is allowed only when no compressed block was stored.
        pathFound = !hasHero;
        if (hasHero) {
            i = loadGame(src, i);
            battleSaved = src[i++] == 1;
            if (battleSaved) {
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
                    skippedTurns[k] = src[i++];
                }
                goldGained = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                experienceGained = src[i] << 24 | (src[i + 1] & 0xFF)
                        << 16 | (src[i + 2] & 0xFF)
                        << 8 | src[i + 3] & 0xFF;

                i += 4;
                i = readMapState(src, i);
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
        hasHero = false;
    }

    public static final void registerLabel(String s, int lifetime, int font, int x, int y, boolean unstacked) {
        labelTexts[entryCount] = s;
        labelData[entryCount][0] = battleClock.elapsed;
        // Sign-extends the low 28 bits of i, dropping the top 4.
        labelData[entryCount][1] = lifetime << 4 >> 4;
        labelData[entryCount][2] = font;
        // Half the text width, so x is taken as the label's centre.
        int halfWidth = (measureText(font, s) >> 1);
        int height = getLineHeight(font);

        // A label reaching 134 or further is given double height for a second line.
        if (x + halfWidth >= 134) {
            height <<= 1;
        }

        // Bounds the centre so the whole label stays between 0 and 136.
        labelData[entryCount][3] = clamp(x, halfWidth, 136 - halfWidth);

        // A label above the running text offset is pushed down to it, and the offset advances by
        // its height.
        if (y < minLabelY) {
            y = minLabelY;
            minLabelY += height;
        }

        y = max(y, 8);
        // y is kept as fixed point with 12 fractional bits.
        y <<= 12;

        if (!unstacked) {
            // Stacked labels (unstacked false): cursorIndex holds the next free y, with a 2
            // pixel gap; y = 20 and height 10 leave cursorIndex at 32 << 12.
            if (y >= cursorIndex) {
                cursorIndex = y + ((height + 2) << 12);
            } else {
                y = cursorIndex;
                cursorIndex += (height + 2) << 12;
            }
        }
        labelData[entryCount][4] = y;

        labelData[entryCount][5] = unstacked ? 1 : 0;
        entryCount++;
    }

    public final static int passIntA(int i) {
        return i;
    }

    public final static int passIntB(int i) {
        return i;
    }

    public static void setUpBestiaryEnemy() {
        int lowerBound = getLevelBound(skillOrEnemyChoice, false);
        // The stored value is cast to a byte, so the bounds from table 13 must lie in -128 to 127.
        byte level = (byte) clamp(player.level,
                lowerBound,
                getLevelBound(skillOrEnemyChoice, true));
        setUpEnemy(
                (byte) (4 + skillOrEnemyChoice),
                level,
                false
        );
    }

    private static final int getLevelBound(int enemy, boolean upper) {
        // Columns 1 and 2 of row 4 + i in table 13 hold the lower and upper bound.
        return getTableValue(13, 4 + enemy, 1 + (upper ? 1 : 0));
    }

    public final static boolean isStateSixteen() {
        return currentScreen == 16;
    }

    public final static boolean isTrainingScreen() {
        return currentScreen
                == 18;
    }

    public final static boolean isSkillsScreen() {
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
            if (hasUnfinishedGame()) {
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
      switch (languageIndex) {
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

   public static final boolean canActivateAnotherSkill() {
      // The number of active skills is capped by the skills owned, up to 3. With 1 owned only
      // 1 may be active; with 5 owned, 3.
      if (countBits(player.activeSkillMask) < min(countBits(player.ownedSkills), 3)) {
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

   public static void activateChosenQuest() {
      setActiveQuest((byte) questOrClassChoice);
   }

   public static boolean hasHeldQuestDescription() {
      if (questTypes[questOrClassChoice] >= 0) {
         return true;
      }
      return false;
   }

   public static final String getHeldQuestDetailText() {
      String name = questTitle(questOrClassChoice, false);
      formatStringText("{h}");
      textBuffer.append(name);
      textBuffer.append('|');
      textBuffer.append('|');
      byte item;
      // A negative description id means the text is built from the quest's place and rewards; otherwise the id
      // is an offset from text 455.
      if ((item = (byte) questOrClassChoice) >= 0 && questTypes[item] < 0) {
         appendQuestInfo((byte) questOrClassChoice);
      } else {
         textBuffer.append(getString(455 + questTypes[questOrClassChoice]));
      }
      return textBuffer.toString();
   }

   public static void openHeldQuestDetail() {
      openTextPanel(1, questOrClassChoice);
   }

   public static void updateHeldQuestDetail() {
      if (textPanelItem != questOrClassChoice) {
         openTextPanel(1, questOrClassChoice);
      }
      autoScroll();
   }

   public static final String getSpellDetailText() {
      return describeEffects(textBuffer, findBitIndex(player.spellBook, spellChoice, countBits(player.spellBook), 45, true));
   }

   public static void openSpellDetail() {
      openTextPanel(2, spellChoice);
   }

   public static void updateSpellDetail() {
      if (textPanelItem != spellChoice) {
         openTextPanel(2, spellChoice);
      }
      autoScroll();
   }

   public static boolean isSpellEquipped() {
      int spell = findBitIndex(player.spellBook, spellChoice, countBits(player.spellBook), 45, true);
      return isBitSet(player.equippedSpells, spell);
   }

   public final void toggleSpell() {
      PlayerState current = player;
      int spell = findBitIndex(player.spellBook, spellChoice, countBits(player.spellBook), 45, true);
      boolean equip;
      // Flips the equipped bit of the selected spell in the book.
      if (!isSpellEquipped()) {
         equip = true;
      } else {
         equip = false;
      }
      current.equippedSpells = setBit(current.equippedSpells, spell, equip);
      refreshSlots();
      requestRepaint(true);
   }

   public static final void markEnemyDefeated() {
      PlayerState current = player;
      // Enemy kinds start at 4, so kind 4 sets bit 0. The mask is an int, so a kind of 36 or more
      // sets a bit that is lost in the cast.
      int enemy = players[1].kind - 4;
      current.unlockedMask = (int) setBit((long) current.unlockedMask, (long) enemy, true);
   }

   public static final int addQuestMasks(int key) {
      int base = addHeroMask(key);
      byte override;
      int flags;
      // A nextStoryQuest override of 0 or more replaces the current nextStoryQuest.
      if ((override = firstStoryQuestType()) >= 0) {
         flags = addQuestStepMasks(base, override);
      } else {
         flags = addQuestStepMasks(base, nextStoryQuest);
      }
      return flags;
   }

   public static final int addQuestStepMasks(int flags, int questType) {
      // Three layers from row `row` of table 11. Columns 1 and 3 index table 8; column 9 indexes
      // the level's own table.
      return addStepRunMasks(addStepRunMasks(addStepRunMasks(flags, getTableValue(11, questType, 1), 8), getTableValue(11, questType, 3), 8), getTableValue(11, questType, 9), -1);
   }

   public static final int addStepRunMasks(int flags, int start, int table) {
      // A negative start means this layer has no entry, and flags pass through unchanged.
      if (start >= 0) {
         // A table of -1 means the table chosen for the current level.
         int tableIndex = table == -1 ? stepTable(activeQuest) : table;
         // Table 8 has 126 rows; any other table is scanned only up to row 10.
         int end = tableIndex == 8 ? 126 : 10;
         // follow the run of linked rows until a row starts a new entry
         do {
            flags = addSpeakerMask(addSpeakerMask(flags, getTableValue(tableIndex, start, 1)), getTableValue(tableIndex, start, 3));
         } while (++start < end && getTableValue(tableIndex, start, 0) == 0);
      }
      return flags;
   }

   /**
    * The speaker grouping here matches getSpeakerImage; a new speaker needs a case in both. Unknown speakers
    * add no flag.
    */
   public static final int addSpeakerMask(int flags, int speaker) {
      switch (speaker) {
         case 0:
         case 2:
            flags |= 0x1000000;
            break;
         case 1:
            flags |= getHeroMask();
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
      if (isQuestDone(17) && !isQuestDone(18)) {
         Particle.spawnSmokePlumes();
      }
   }

   public static final boolean isNotShopState() {
      // Always the opposite of isShopState.
      if (currentScreen != 81 && currentScreen != 134) {
         return true;
      }
      return false;
   }

   public static final byte getItemStats(byte kind) {
      return packByte(getTableValue(13, kind, 21), getTableValue(13, kind, 22), getTableValue(13, kind, 24));
   }

   public static final int addChapterFlag(int flags) {
      int result;
      // Chapters 0-6, 7-12 and 13 onward each get one distinct bit.
      if (nextStoryQuest < 7) {
         result = flags | 0x8000000;
      } else if (nextStoryQuest < 13) {
         result = flags | 0x10000000;
      } else {
         result = flags | 0x20000000;
      }
      return result;
   }

   public static final boolean isDialogState() {
      if (hintScreen != 19 && hintScreen != 17) {
         return false;
      }
      return true;
   }

   /**
    * Unknown types return -1, meaning no image.
    */
   public static final int getSpeakerImage(int speaker) {
      switch (speaker) {
         case 0:
         case 2:
            return 93;
         case 1:
            return 72 + getHeroPicture();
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
      if ((cheatsEnabled && cheatsOn || flagBit >= 0 && isBitSet((long) player.visitedLocations, (long) flagBit)) && isQuestDone(5)) {
         return false;
      }
      return true;
   }

   public static void resetMenu() {
      tutorialPressCount = 0;
      markLayerDirty((byte) 0);
      clearAllKeys();
   }

   public static void flushMessages() {
      // Drains the whole queue before clearing pathFound.
      while (hasWaitingHint()) {
         dismissHint();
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
         // Frames 0-4 are for walkingLeft and 5-9 for moving. In a cutscene during an action state,
         // the frame counter picks within that range.
         int frame = walkingLeft ? 0 : 5;
         if (hasTarget() && isActionState()) {
            frame += getClockTime() % 5;
         }
         // heroPosition keeps x in the high and y in the low 32 bits, both in 20.12 fixed point
         drawFrameAt(g, 64 + target.kind + (target.firstRowPicture ? 0 : 4), (int) (heroPosition >> 32) - mapViewX >> 12,
               (int) heroPosition + mapViewY >> 12, frame);
      }
      // The location pointer is drawn only when no explicit pointer target is set; -1 means unset.
      if (isPointerState() && linkPointerX == -1) {
         // Location 12 uses width 0, so the pointer is not moved to the middle of its image.
         int width = location == 12 ? 0 : getFrameWidth(getLocationImage(location));
         drawPointer(getCellPixel(location, true) + (width >> 1), getCellPixel(location, false));
      }
      if (linkPointerX != -1) {
         drawPointer(linkPointerX, linkPointerY);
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
            boolean isNew = storyQuestBeginsAt(location);
            boolean hasEvent = !highlighted && hasStoryQuestAt(location);
            boolean hasShop = !isNew && isMarkedPlace(location);
            // A quest marker shows only when no event or shop marker is shown, the hero has visited 4 places
            // or more, and fewer than 3 quests are held (heldQuestCount).
            boolean hasQuest = hasRandomQuestAt(location) && !hasEvent && !hasShop && !isEnemyStopMarked() && bitCount(player.visitedLocations) >= 4 && heldQuestCount < 3;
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
      targetPlace = locationFor(activeQuest, 1);
      if (targetPlace != player.location) {
         moveTo(targetPlace);
         travelDone = false;
         return;
      }
      // Already in the target room, so no move is needed.
      travelDone = true;
   }

   public static void updateTravel() {
      if (!travelDone) {
         travelDone = advancePosition();
         requestRepaint(true);
      }
   }

   public static final void finishTravel() {
      heroPosition = cellPosition(player.location);
      // Both are set to the same position, so there is no leftover movement between the old and
      // new position.
      walkGoal = heroPosition;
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
      if (player != null && bitCount(player.visitedLocations) == 1 && isQuestDone(0)) {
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
      questStartPlaces[0] = 1;
   }

   /**
    * Writes count, level, then the clear mask. loadBonus reads them back in this order, so the two
    * must change together.
    */
   public static final int saveBonus(byte[] data, int offset) {
      data[offset++] = attunementGems;
      data[offset++] = saveSlot;
      return writeInt(data, offset, markedLines);
   }

   /**
    * Reads the 6 bytes written by saveBonus: count, level, then the 4-byte clear mask. Returns the
    * offset just past them.
    */
   public static final int loadBonus(byte[] data, int offset) {
      attunementGems = data[offset++];
      saveSlot = data[offset++];
      // The first byte is not masked so its sign lands in the top bits; the other three are masked
      // with 0xff so a negative byte does not sign-extend over the higher bytes. The read order
      // must match saveBonus.
      markedLines = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
      offset += 4;
      return offset;
   }

   public final boolean isCaptureOver() {
      int side = hasHeroWon() ? 0 : 1;
      PlayerState fighter = players[side];
      for (int color = 0; color < 4; color++) {
         // The row always comes from the opponent's kind, whichever side is acting. Each row has 4
         // entries, one per stat.
         int row = getTableValue(13, players[1].kind, 29);
         if (spellManaCosts[(row << 2) + color] > 0) {
            // For the player, every stat the row marks must be at least 30. For the other side,
            // one such stat is enough.
            if (side == 0 && fighter.mana[color] < 30) {
               return false;
            }
            if (side == 1 && fighter.mana[color] >= 30) {
               return true;
            }
         }
      }
      if (side == 0) {
         return true;
      }
      return false;
   }

   public static final void showAttunementGoal(int y) {
      formatIntText(23);
      replacePlaceholderNumber(textBuffer, 0, getAttunementDifficulty());
      registerLabel(textBuffer.toString(), 2000, 9, 68, y, false);
   }

   public static final boolean isCapture() {
      if (gameMode == 3) {
         return true;
      }
      return false;
   }

   public static final boolean isBonusOrCapture() {
      if (gameMode != 2 && !isCapture()) {
         return false;
      }
      return true;
   }

   public static final void resetBonus() {
      attunementGems = 0;
      saveSlot = 0;
      markedLines = 0;
   }

   public static final int getAttunementDifficulty() {
      // Four entries per skill, picked by the hero's class, so that kind must be 0..3.
      return attunementDifficulties[(skillOrEnemyChoice << 2) + players[0].kind];
   }

   /**
    * Only records lines while gameMode is 2. The cells are cleared later by clearMarkedLines.
    */
   public static final void markLine(boolean row, int cell, int count) {
      if (gameMode != 2) {
         return;
      }
      long mask = markedLines;
      long line;
      // bits 0-7 mark rows, bits 8-15 mark columns
      if (row) {
         // The board is 8x8 with 64 cells. For cell 27, the row is 27 >> 3 = 3 (bit 3) and the
         // column is 27 & 7 = 3 (bit 11).
         line = cell >> 3;
      } else {
         line = 8 + (cell & 7);
      }
      markedLines = (int) setBit(mask, line, true);
      // A line of five drops a type 8 gem at a random spot outside the marked line. 56 of the 64
      // cells qualify, so the retry loop ends.
      if (count == 5) {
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
      if (markedLines == 0) {
         return;
      }
      // Walks bits 15 down to 0. A cell where a marked row and a marked column cross is cleared
      // twice.
      int line = 16;
      while (--line >= 0) {
         if (!isBitSet((long) markedLines, (long) line)) {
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
      markedLines = 0;
   }

   public static final void clearCell(int cell) {
      // The low 5 bits hold the cell type. Each type 8 cell removed counts once and redraws the
      // side panel.
      if ((byte) (board[cell] & 0x1f) == 8) {
         attunementGems++;
         redrawPanel(1);
      }
      setCell(cell, randomGemFor(cell, true, true));
      // cell & 7 is the column, so this flags every column that lost a cell.
      columnsToRefill[cell & 7] = true;
   }

   public static final void completeAttunement() {
      attunementGems = (byte) getAttunementDifficulty();
   }

   public static boolean isChosenSkillAttunable() {
      int skill = findBitIndex(player.knownSkills, skillOrEnemyChoice, 26, 26, true);
      if (isBitSet(player.knownSkills, skill) && !isBitSet(player.ownedSkills, skill)) {
         return true;
      }
      return false;
   }

   public static final void ownChosenSkill() {
      PlayerState current = player;
      current.ownedSkills = setBit(current.ownedSkills, findBitIndex(current.knownSkills, skillOrEnemyChoice, 26, 26, true), true);
   }

   public final boolean canActivateChosenSkill() {
      // Refuses a skill that is already active and enforces the limit of 3 active skills.
      if (!player.isSkillActive(findBitIndex(player.knownSkills, skillOrEnemyChoice, 26, 26, true)) && countBits(player.activeSkillMask) < 3) {
         return true;
      }
      return false;
   }

   public static void openSkillDetail() {
      openTextPanel(3, skillOrEnemyChoice);
      // keepSkillSnapshot skips the snapshot for one opening only; the flag is cleared right after.
      if (!skillSnapshotKept) {
         skillMaskSnapshot = player.activeSkillMask;
      }
      skillSnapshotKept = false;
      raiseHintEvent((byte) 12);
   }

   public static void keepSkillSnapshot() {
      skillSnapshotKept = true;
   }

   public static void updateSkillDetail() {
      if (hasWaitingHint()) {
         return;
      }
      if (textPanelItem != skillOrEnemyChoice) {
         openTextPanel(3, skillOrEnemyChoice);
      }
      autoScroll();
   }

    public static String buildGoalText() {
        if (gameMode == 2) {
            formatIntText(153);
            // gameMode 2 names the skill being attuned (texts from 362), other modes the enemy's spell (275).
            replacePlaceholder(textBuffer, 0, getString(362 + findBitIndex(player.knownSkills, skillOrEnemyChoice, 26, 26, true)));
        } else {
            formatIntText(151);
            replacePlaceholder(textBuffer, 0, getString(275 + getTableValue(13, opponent.kind, 29)));
        }
        return textBuffer.toString();
    }

    public static final void drainMana(int amount, PlayerState target, int side) {
        int i;
        int color = randomInt(4);
        int chosen = -1;
        // Starting from a random slot, find the first one both attackable and filled.
        for (i = 0; i < 4; ++i) {
            // Slots are tried in rotation from a random start, wrapping with & 3, so any of the
            // four may be hit first; spellManaCosts holds four entries per tile value, hence the shift
            // by 2.
            if (spellManaCosts[(getTableValue(13, players[1].kind, 29) << 2) + color] > 0 && target.mana[color] > 0) {
                chosen = color;
                break;
            }

            color = (color + 1) & 3;
        }

        // If no slot is both attackable and filled, chosen stays -1 and nothing is deducted or
        // refreshed.
        if (target != null && chosen >= 0) {
            target.addMana(chosen, -amount);
            redrawPanel(side);
        }
    }

    public static boolean canMove() {
        boolean canMove = !isBonusOrCapture() && turnState == 0 && (!isInTutorial() || isDemoEnabled() || isTutorialStageTwo()) && !isHintWaiting();
        return canMove;
    }

    public static void markPaused() {
        if (!hasWaitingHint()) {
            animationDone = true;
        }

    }

    public static void resumeGame() {
        battleClock.reset();
        animating = true;
        animationDone = false;
    }

    public final void updateBattleResult() {
        boolean waiting = gameMode != 2 && (!isCapture() || !isCaptureOver()) && players[hasHeroWon() ? 1 : 0].shownHealth != 0;
        // battleEnded latches the end of play: the first pass shows the result label and resets entryCount,
        // and a later pass, once entryCount has run out, records the side and queues key 78.
        if (!waiting && !battleEnded) {
            battleEnded = true;
            entryCount = 0;
            int resultTextId;
            if (isBonusOrCapture()) {
                resultTextId = hasHeroWon() ? 38 : 42;
            } else {
                resultTextId = hasHeroWon() ? 36 : 37;
            }

            registerLabel(getString(resultTextId), 4000, 9, 68, 102, false);
        } else if (battleEnded && entryCount <= 0) {
            if (gameMode != 2) {
                // The side recorded here is 0 when hasHeroWon is true, otherwise 1.
                turnState = (byte) (hasHeroWon() ? 0 : 1);
            }

            setPendingCommand(78);
        }

        updateBoard();
    }

    public final void endBattle() {
        if (currentScreen != 73) {
            raiseHintEvent((byte) 7);
            chosenCell = -1;
            int spell;
            if (hasHeroWon()) {
                if (isCapture()) {
                    spell = getTableValue(13, opponent.kind, 29);
                    player.setSpellOwned(spell, true);
                    // The captured spell is also equipped while fewer than six spells are
                    // equipped.
                    if (countBits(player.equippedSpells) < 6) {
                        PlayerState p = player;
                        p.equippedSpells = setBit(p.equippedSpells, spell, true);
                    }
                } else if (gameMode == 2) {
                    ownChosenSkill();
                } else if (gameMode == 0) {
                    skillTaught = offerBattleSkill();
                    advanceQuestHere();
                    player.addExperience(opponent.experience, true);
                    player.addGold(opponent.gold, true);
                } else if (gameMode == 1) {
                    player.addExperience(opponent.experience, true);
                    player.addGold(opponent.gold, true);
                }
            }
        } else if (isInTutorial() && tutorialStage > 0) {
            --tutorialStage;
        }

        swapCell = -1;
        battleClock.start();
        animating = false;
        resetSides();
        refreshPlayers(true);
    }

    // The battle is left: each side ends it at full health with no mana.
    public static final void resetSides() {
        for (int i = 0; i < sideCount; i++) {
            players[i].resetForBattle();
        }
    }

    public final boolean hasWonQuestOrCapture() {
        boolean ready;
        if (!hasWon() && hasHeroWon() && (gameMode == 0 || isCapture())) {
            ready = true;
        } else {
            ready = false;
        }

        return ready;
    }

    public static final int offerBattleSkill() {
        if (isActTwoReached()) {
            if (opponent.kind == 18) {
                byte kind = player.kind;
                byte rune = firstRuneData[kind];
                player.knownSkills = setBit(player.knownSkills, rune, true);
                return rune;
            }
        } else if (isQuestThreeAtEnemy()) {
            return player.offerSkill(players[1].taughtSkill);
        }

        // -1: no skill offered (after act two only enemy kind 18 gives one, before it a type 3 quest's enemy).
        return -1;
    }

    public static final boolean checkPause() {
        if (animationDone && !hasWaitingHint()) {
            setPendingCommand(73);
            return true;
        } else {
            return false;
        }
    }

    public static void swapCells() {
        int from = chosenCell;
        // Only the low five bits of a cell are swapped; the source value is saved first because
        // setCell overwrites it.
        byte saved = (byte) (board[from] & 31);
        from = chosenCell;
        int to = swapCell;
        setCell(from, (byte) (board[to] & 31));
        setCell(swapCell, saved);
        markLayerDirty((byte) 2);
        if (currentScreen == 68) {
            raiseHintEvent((byte) 17);
        }

    }

    public static void updateBoard() {
        battleClock.start();
        int timed = 0;
        // && binds before ||, so state 64 counts only when flaggedLines is 0, while 63 and 68 always
        // count.
        if (currentScreen == 63 || currentScreen == 68 || currentScreen == 64 && flaggedLines == 0) {
            timed = 1;
        }

        if (timed != 0 || fallingCount > 0) {
            markLayerDirty((byte) 2);
        }

        // Each side whose shown health has not caught up with its health has its panel redrawn.
        for (int j = 0; j < sideCount; ++j) {
            if (players[j].isHealthCounting()) {
                redrawPanel(j);
            }
        }

        players[0].tick();
        if (gameMode != 2) {
            players[1].tick();
        }

        animateTiles();
        Particle.updateAll(battleClock.elapsed);
        updateSparkle();
        updateCursorPixel();
        if (timed != 0) {
            // These screens wait 200 ms before command 78; screen 61 waits for only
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

    // A side's panel is drawn again (redrawPanel: layer 3 the hero's, 4 the enemy's).
    public static void refreshSide(boolean hero) {
        redrawPanel(hero ? 0 : 1);
    }

    public static void updateEffects() {
        battleClock.start();
        Particle.updateAll(battleClock.elapsed);
        if (getElapsedTime() > 100) {
            setPendingCommand(78);
        }

    }

    public static void takeLinesAndRefill() {
        if (moveActive) {
            raiseHintEvent((byte) 3);
        }

        blastCount = 0;
        takeLines(true);
        takeLines(false);

        int cell;
        int rowsDown;
        int delay;
        int column;
        for (int i = 0; i < blastCount; ++i) {
            // Board cells are indexed row * 8 + column on an 8x8 board; the low three bits give
            // the column and the rest the row.
            cell = blastCells[i];
            column = cell & 7;
            rowsDown = cell >> 3;
            // The affected block is 3 cells wide and 3 tall, shrunk to 2 on a side that touches
            // the border; cell 9 (row 1, column 1) gives a 3x3 block starting at cell 0, and cell
            // 0 gives a 2x2 block.
            int blockWidth = (column > 0 && column < 7) ? 3 : 2;
            int blockHeight = (rowsDown > 0 && rowsDown < 7) ? 3 : 2;
            int blockSize = blockHeight * blockWidth;
            // Step back to the block's top-left corner, but never past the board edge.
            if (column > 0) {
                --cell;
            }

            if (rowsDown > 0) {
                cell -= 8;
            }

            for (int k = 0; k < blockSize; ++k) {
                Particle.spawnSparkle(cell);
                setCell(cell, randomGemFor(cell, true, true));
                // After the last cell in a block row, jump to the first column of the next row; in
                // a 3-wide block at cell 0 the walk is 0, 1, 2, then 2 + 6 = 8.
                if (k % blockWidth == blockWidth - 1) {
                    cell += 8 - (blockWidth - 1);
                } else {
                    ++cell;
                }
            }

            // The column and its neighbours, clamped to 0..7, are marked so the refill pass below
            // rearranges them.
            columnsToRefill[column] = true;
            columnsToRefill[max(column - 1, 0)] = true;
            columnsToRefill[min(column + 1, 7)] = true;
        }

        clearTakenCells();

        // Let the cells above each gap fall down and fill the top of the column with new ones.
        for (cell = 0; cell <= 7; ++cell) {
            if (columnsToRefill[cell]) {
                delay = moveTo > 1 ? 300 : 400;
                // Each marked column is scanned from its bottom cell (row 7, index 56 + column)
                // upwards.
                column = 56 + cell;
                rowsDown = 0;

                for (int delta = 7; delta >= 0; --delta) {
                    byte val = (byte) (board[column] & 31);
                    if (val == 0) {
                        // rowsDown counts the empty cells found so far below the current one; each
                        // filled cell drops by that many rows.
                        ++rowsDown;
                    } else if (rowsDown > 0) {
                        int nextCell = column + (rowsDown << 3);
                        setCell(nextCell, (byte) (board[column] & 31));
                        startFall(nextCell, rowsDown, delay);
                        // Every moved or new cell starts 50 later than the one before, so a column
                        // falls in a staggered order.
                        delay += 50;
                    }

                    column -= 8;
                }

                // The empty cells left at the top of the column, one per gap counted, get new
                // random types.
                for (int drop = rowsDown - 1; drop >= 0; --drop) {
                    int fillCell = cell + (drop << 3);
                    byte gemType = randomGem();
                    setCell(fillCell, gemType);
                    startFall(fillCell, rowsDown, delay);
                    delay += 50;
                }
            }
        }

        // All eight column marks are cleared so the next pass starts clean.
        for (cell = 8; cell-- > 0; ) {
            columnsToRefill[cell] = false;
        }

    }

    private static final void takeLines(boolean horizontal) {
        if (flaggedLines > 0) {
            for (int i = 0; i < 64; ++i) {
                if (isLineStart(i, horizontal)) {
                    int length = countCells(i, horizontal);
                    if (horizontal) {
                        for (int j = 0; j < length; ++j) {
                            // + binds before &, so this is (i + j) & 7 and a horizontal run marks
                            // its columns modulo 8.
                            columnsToRefill[i + j & 7] = true;
                        }
                    } else {
                        columnsToRefill[i & 7] = true;
                    }

                    // Stops scanning once flaggedLines is no longer positive.
                    if (flaggedLines <= 0) {
                        return;
                    }
                }
            }

        }
    }

    public static void penalizeFailedSwap() {
        dirtyCells = setBit(dirtyCells, chosenCell, true);
        dirtyCells = setBit(dirtyCells, swapCell, true);
        chosenCell = -1;
        if (isCapture()) {
            drainMana(5, players[turnState], 0);
        } else {
            players[turnState].receiveDamage(5, null);
            redrawPanel(turnState);
        }

        // The label sits at the cell in cursorCell, 17 units per cell: cursorCell 19 is column 3, row 2,
        // giving (51, 34).
        registerLabel(getString(33), 2000, 8, (cursorCell & 7) * 17, (cursorCell >> 3) * 17, true);
    }

    public static void startNextTurn() {
        cursorRepeatDelay = 400;
        moveTo = 0;
        chosenCell = -1;
        swapCell = -1;
        extraTurnEarned = false;
        if (!spellCast) {
            ++turnCount;
            raiseHintEvent((byte) 4);
        } else {
            spellCast = false;
            demoMode = false;
            replayMode = false;
            if (turnCount == 0) {
                ++turnCount;
            }
        }

        int nextSide;
        if (!(isInTutorial() && !isDemoEnabled())) {
            if (turnCount > 0 && !battleResumed) {
                // With two sides, (turnState + 1) & 1 is always the other one.
                nextSide = (turnState + 1) & 1;
                // While the other side still has a skippedTurns count, the turn stays put, the count
                // goes down by one and the remaining number is shown.
                if (skippedTurns[nextSide] == 0) {
                    // Side 0 saves cursorCell when handing over, and the other side restores it, so
                    // side 0 finds its value again.
                    if (turnState == 0) {
                        heroCursorCell = cursorCell;
                    } else {
                        cursorCell = heroCursorCell;
                    }

                    // The active side advances cyclically through sideCount sides.
                    turnState = (byte) (++turnState % sideCount);
                } else {
                    --skippedTurns[nextSide];
                    formatIntText(39);
                    replacePlaceholderNumber(textBuffer, 0, skippedTurns[nextSide]);
                    registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
                }
            } else {
                battleResumed = false;
            }

            resetCursorPixel();
        }

        markLayerDirty((byte) 31);
        turnStartTime = battleClock.elapsed;
        // The auto timer is back-dated by 500 from the current battleClock time.
        aiStepTime = battleClock.elapsed - 500;
        aiStep = 0;
        refreshPlayers(false);
    }

    public static final void refreshPlayers(boolean force) {
        players[0].refresh(force);
        if (gameMode != 2) {
            players[1].refresh(force);
        }

    }

    public static final void raiseEnemyProgress() {
        if (isQuestOrCapture() && hasHeroWon()) {
            int progress = getProgress((long) opponent.kind);
            // The progress goes no higher than 3.
            if (progress < 3) {
                setProgress(opponent.kind, progress + 1);
            }
        }

    }

    public static void stepTutorialBack() {
        if (isInTutorial()) {
            --tutorialStage;
        }

    }

    public static boolean isQuestOrCapture() {
        return gameMode == 0 || gameMode == 3;
    }

    public static boolean isBattleOver() {
        if (gameMode == 2) {
            // Returns true when play can't continue, not when a move is available.
            return !(attunementGems < getAttunementDifficulty() && players[0].health > 0);
        } else if (isCapture()) {
            return hasFilledBars(0, true) || hasFilledBars(1, true);
        } else {
            return !(players[0].health > 0 && players[1].health > 0);
        }
    }

    public static boolean hasHeroWon() {
        if (isCapture()) {
            return hasFilledBars(0, true);
        } else if (gameMode == 2) {
            return attunementGems >= getAttunementDifficulty();
        } else {
            return players[1].health <= 0;
        }
    }

    // In a capture each mana bar of the enemy's spell (table 13 column 29) is filled once the
    // side holds 30 of its colour; true when all of them, or any one, are filled.
    public static boolean hasFilledBars(int side, boolean all) {
        int spell = getTableValue(13, players[1].kind, 29);
        for (int i = 0; i < 4; i++) {
            if (spellManaCosts[(spell << 2) + i] > 0 && players[side].mana[i] >= 30 != all) {
                return !all;
            }
        }
        return all;
    }

    public static void dropBoard() {
        int cell = 0;

        int j;
        for (j = 0; j <= 7; ++j) {
            for (int k = 0; k <= 7; ++k) {
                // Lower rows start sooner: each row above the bottom adds 50, so the top row waits
                // 350 more than the bottom one, plus a column term and up to 99 of random delay.
                int startDelay = (7 - j) * 50 + 200 - sinScaled(k * 180 >> 3, 200) + randomInt(100);
                startFall(cell, 8, startDelay);
                ++cell;
            }
        }

        difficulty = 0;
        // j is reused as the y position of the second label, which moves down one line height when
        // a first label is shown above it.
        j = 68;
        if (currentScreen == 59) {
            if (!isCapture()) {
                boolean bothSides = gameMode != 2;

                for (int k = 0; k < 4; ++k) {
                    players[0].mana[k] = 0;
                    if (bothSides) {
                        players[1].mana[k] = 0;
                    }
                }

                refreshPlayers(true);
            }

            movePending = true;
            if (!isBonusOrCapture()) {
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

    public static void repeatTurn() {
        movePending = false;
        extraTurnEarned = false;
        moveTo = 0;
        aiStep = 0;
        int side = getOpponentIndex();
        // getOpponentIndex may return a negative value, and that must not index skippedTurns.
        if (side >= 0 && skippedTurns[side] > 0) {
            formatIntText(39);
            replacePlaceholderNumber(textBuffer, 0, skippedTurns[side]);
            registerLabel(textBuffer.toString(), 2000, 8, 68, 68, false);
        }

        refreshPlayers(false);
    }

    public static void findMoves() {
        difficulty = 0;
        findSwaps(true);
        findSwaps(false);
        if (difficulty > 0) {
            sortCandidates(0, difficulty - 1);
        }

        if (turnState == 1) {
            // Side 1 takes the top-ranked candidate, except for a 10% chance of a random one when
            // there are two or more.
            if (difficulty <= 1 || randomInt(100) >= 10) {
                aiCandidate = 0;
            } else {
                aiCandidate = randomInt(difficulty);
            }
        }

    }

    /**
     * Adds to moveCandidates every swap of a gem with its right (horizontal) or lower neighbour that
     * lines up three or more: the gem's cell, its rank, the direction bit of the swap, the type of
     * the longest line and its length. The rank puts longer lines first, then skulls, then mana
     * the side can spend.
     */
    public static final void findSwaps(boolean horizontal) {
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
                int[] move = moveCandidates[difficulty++];
                move[0] = cell;
                move[1] = (best << 4) + (type == 7 || type == 16 ? 8 : 0) + (1 <= type && type <= 4 && !isManaUnused(type) ? 4 : 0);
                move[2] = horizontal ? 2 : 4;
                move[3] = type;
                move[4] = best;
            }
        }
    }

    // Sorts moveCandidates from first to last by rank, the highest first.
    public static final void sortCandidates(int first, int last) {
        for (int i = first + 1; i <= last; i++) {
            int[] move = moveCandidates[i];
            int j = i;
            for (; j > first && moveCandidates[j - 1][1] < move[1]; j--) {
                moveCandidates[j] = moveCandidates[j - 1];
            }
            moveCandidates[j] = move;
        }
    }

    public final void updateSpellList() {
        battleClock.start();
        Particle.updateAll(battleClock.elapsed);
        if (signalWaitingHint()) {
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
        if (getClockTime() - lastStepTime > 200) {
            int keys = getDirectionMask(false, true, true, true, true);
            // Key bit 4 moves the spell cursor forward and bit 1 moves it back; pressing both
            // cancels out.
            int step = ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
            if (step != 0) {
                int previous = spellChoice;
                // The cursor is kept within 0..equippedSpellCount() - 1.
                spellChoice = clamp(spellChoice + step, 0, equippedSpellCount() - 1);
                if (previous != spellChoice) {
                    showChosenSpell(true);
                }

                return;
            }

            int sideStep = ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
            // Switching sides is allowed only towards the other side and only when that side holds
            // at least one equipped spell.
            if ((!enemySpellsShown && sideStep > 0 || enemySpellsShown && sideStep < 0)
                    && (enemySpellsShown && countBits(players[0].equippedSpells) > 0 || !enemySpellsShown && countBits(players[1].equippedSpells) > 0)) {
                toggleSide();
            }
        }

    }

    public static final void showChosenSpell(boolean restartTimer) {
        if (restartTimer) {
            lastStepTime = getClockTime();
        }

        openTextPanel(4, 0);
        resetClock();
        clearAllKeys();
        spellListChanged = true;
    }

    public static final void toggleSide() {
        enemySpellsShown = !enemySpellsShown;
        animX = getClockTime();
        // The cursor is clamped to the new side's spell count; updateSpellList only switches to a side
        // with at least one equipped spell, so the result is at least 0 there.
        spellChoice = min(spellChoice, countBits(players[enemySpellsShown ? 1 : 0].equippedSpells) - 1);
        openTextPanel(4, 0);
        resetClock();
        spellListChanged = true;
    }

    public static void resetSpellChoice() {
        if (!hasWaitingHint()) {
            spellChoice = 0;
            effectDone = true;
            // Side 1 starts selected when it is active, or when side 0 has no equipped spells.
            enemySpellsShown = turnState == 1 || countBits(players[0].equippedSpells) == 0;
            if (enemySpellsShown) {
                spellChoice = 0;
            }

            if (!wasHintSeen((byte) 20)) {
                animX = getClockTime();
            }
        }

        openTextPanel(4, 0);
        raiseHintEvent((byte) 5);
        spellListChanged = true;
    }

    public static boolean isHeroTurn() {
        return turnState == 0;
    }

    public static void finishCast() {
        if (!hasWaitingHint()) {
            animX = getClockTime();
        }

        raiseHintEvent((byte) 6);
        clearAllKeys();
    }

    public static void castChosenSpell() {
        PlayerState caster = players[turnState];
        castSpell(findBitIndex(caster.equippedSpells, spellChoice, 45, 45, true));
        finishCast();
    }

    public static final void castSpell(int spell) {
        if (spell >= 0) {
            extraTurnEarned = false;
            demoMode = false;
            replayMode = false;
            PlayerState enemy = getOpponent();
            boolean blocked = false;
            int i;
            if (spell >= 0) {
                loadCost(spell);

                for (i = 0; i < 4; ++i) {
                    // Each mana colour the spell costs and the enemy can block gives a 10% chance to
                    // block the spell; the first successful roll ends the check.
                    if (spellCost[i] > 0 && PlayerState.getFlag((short) enemy.blockingColors, i) > 0 && randomInt(100) < 10) {
                        blocked = true;
                        break;
                    }
                }
            }

            if (!blocked) {
                spellCast = true;
                heroCast = turnState == 0;
                winnerIndex = 0;
                loserIndex = 0;
                registerLabel(getString(275 + spell), 3000, 9, 68, 68, false);
                // Each spell owns six spellEffects bytes with effects at offsets 0 and 3; spell 2
                // runs offsets 12 and 15, and the first run's flag is set when byte 15 equals 20.
                runSpellEffect(spell * 6, spellEffects[spell * 6 + 3] == 20);
                runSpellEffect(spell * 6 + 3, false);
                replaceGems((byte) 0);
                Particle.spawnSpellEffect(spell);
            } else {
                registerLabel(getString(30), 3000, 8, 68, 68, false);
            }

            // The spell's cost is paid whether or not it was blocked.
            paySpellCost(spell);
        }

    }

    /**
     * Gives one effect of a spell for the side that casts it: the three spellEffects bytes from
     * offset are its type, amount and target, as describeEffect words them. Health, damage and
     * mana go to the caster or its enemy; extra turns are turns the enemy skips; gems that are
     * removed leave empty cells for replaceGems. flag (the spell's second effect is a steal, 20) is
     * not read.
     */
    public static final void runSpellEffect(int offset, boolean flag) {
        int amount = spellEffects[offset + 1];
        int target = spellEffects[offset + 2];
        PlayerState caster = players[turnState];
        PlayerState enemy = getOpponent();
        switch (spellEffects[offset]) {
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
                caster.addMana(target - 1, amount);
                break;
            case 17:
                if (enemy != null) {
                    caster.addMana(target - 1, -enemy.addMana(target - 1, -amount));
                }
                break;
            case 12:
            case 23:
                if (enemy != null) {
                    skippedTurns[getOpponentIndex()] += amount;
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
        for (int side = 0; side < sideCount; side++) {
            redrawPanel(side);
        }
    }

    // Every cell of the board that holds the type (0: emptied by a spell) gets a new gem.
    public static final void replaceGems(byte type) {
        for (int cell = 0; cell < 64; cell++) {
            if ((board[cell] & 31) == type) {
                setCell(cell, randomGemFor(cell, true, true));
            }
        }
        markLayerDirty((byte) 2);
    }

    private static final void paySpellCost(int spell) {
        loadCost(spell);
        PlayerState caster = players[turnState];

        int i;
        for (i = 0; i < 4; ++i) {
            // Each of the four mana colours of the casting side loses the spell's cost in that colour.
            caster.addMana(i, -spellCost[i]);
        }

        redrawPanel(turnState);
    }

    /** 处理一次消除的效果 */
    public static final void applyMatch(int type, int cell, boolean horizontal, int count, int multiplier, int bonus, boolean showEffects) {
        int amount = count;
        PlayerState active = players[turnState];
        PlayerState enemy = getOpponent();
        if (1 <= type && type <= 4) {
            // For mana, the reported amount is whatever addMana returns, not count times the
            // multiplier.
            amount = active.addMana(type - 1, count * multiplier);
            redrawPanel(turnState);
        } else if ((type == 7 || type == 16) && gameMode != 2) {
            int base;
            // Bonus counts four times per point and the stat percentage is added with integer
            // division, for example count 3 and bonus 1 give base 7, and a 50 percent bonus adds 3
            // for 10.
            amount = (base = count + (bonus << 2)) + base * PlayerState.bonusPercent(active.stats[4]) / 100;
            if (isCapture()) {
                drainMana(amount, enemy, getOpponentIndex());
            } else if (enemy != null) {
                amount = enemy.receiveDamage(amount, active);
                redrawPanel(getOpponentIndex());
            }
            // The active combatant also takes whatever damage applySkillEffect returns.
            active.receiveDamage(applySkillEffect((byte) 4, 0, 3, enemy), enemy);
            redrawPanel(turnState);
        } else if (type == 6) {
            amount = active.addGold(amount, true);
            addReward(false, amount);
            if (enemy != null) {
                enemy.receiveDamage(applySkillEffect((byte) 4, 0, 4, active), active);
                redrawPanel(getOpponentIndex());
            }
        } else if (type == 5) {
            active.addExperience(amount, false);
            addReward(true, amount);
            if (enemy != null) {
                enemy.receiveDamage(applySkillEffect((byte) 4, 0, 5, active), active);
                redrawPanel(getOpponentIndex());
            }
        } else if (type == 8) {
            attunementGems += count;
            redrawPanel(1);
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
                extraTurnEarned = true;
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
                        playFourMatchTune();
                    }
                    handleHintEvent((byte) 2, count, 0);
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
            if (flaggedLines == 5) {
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

    public static final void addReward(boolean experience, int amount) {
        // Gains are tallied only for player 0, and AI gains are never counted.
        if (turnState != 0) {
            return;
        }
        if (experience) {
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
        fallOffsets[cell] = 0;
        fallingCount--;
        dirtyCells = setBit(dirtyCells, cell, true);
    }

    public static final void startFall(int cell, int rows, int delay) {
        // Fall offsets have 12 fractional bits, so eight rows is -32768. Every startFall must be
        // matched by one landGem, or fallingCount never returns to zero.
        fallOffsets[cell] = -rows << 12;
        fallStepTimes[cell] = battleClock.elapsed + delay;
        fallingCount++;
    }

    // True while gems fall.
    public static final boolean isAnimating() {
        return fallingCount > 0;
    }

    // Moves every fall that has started down by the time since its last step; a gem that reaches
    // its cell lands.
    public static final void animateTiles() {
        int now = battleClock.elapsed;
        for (int cell = 0; cell < 64; cell++) {
            if (fallOffsets[cell] < 0 && now >= fallStepTimes[cell]) {
                fallOffsets[cell] += now - fallStepTimes[cell] << 6;
                fallStepTimes[cell] = now;
                if (fallOffsets[cell] >= 0) {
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

    public static final boolean isLineStart(int cell, boolean horizontal) {
        // Bit 7 marks a row line and bit 6 a column line, and both are ignored by the 0x1f type
        // mask.
        if ((board[cell] & (horizontal ? 128 : 64)) != 0) {
            return true;
        }
        return false;
    }

    public static final void setLineStart(int cell, boolean horizontal, boolean set) {
        if (set) {
            board[cell] = (byte) (board[cell] | (horizontal ? 128 : 64));
            return;
        }
        // 127 clears bit 7 and 191 clears bit 6, leaving the gem type intact.
        board[cell] &= horizontal ? 127 : 191;
    }

    // Writes a gem into a cell. The flags stay, the cell no longer waits in cellsToClear to be
    // cleared, and the board layer draws it again.
    public static final void setCell(int cell, byte type) {
        board[cell] = (byte) (board[cell] & 0xc0 | type);
        cellsToClear[cell >> 3] &= ~(1 << (cell & 7));
        dirtyCells = setBit(dirtyCells, cell, true);
    }

    // Flags the first cell of every line of three or more matching gems, bit 7 along a row and bit
    // 6 down a column; flaggedLines counts the lines. Flags from an earlier look are cleared first.
    public static final boolean hasMatch() {
        flaggedLines = 0;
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
                    setLineStart(cell + i * step, horizontal, true);
                    flaggedLines++;
                    i += count;
                } else {
                    i++;
                }
            }
        }
        return flaggedLines > 0;
    }

    /**
     * The length of the line of matching gems that starts at the cell and runs right (horizontal)
     * or down; a wildcard takes the type of the first gem after it. A line start that hasMatch
     * flagged is taken: the flag goes, flaggedLines counts it off, its cells wait in cellsToClear to be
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
        if (isLineStart(cell, horizontal)) {
            setLineStart(cell, horizontal, false);
            flaggedLines--;
            int multiplier = 1;
            int bonus = 0;
            for (int i = 0, c = cell; i < count; i++, c += step) {
                int gem = board[c] & 31;
                if (gem == 16) {
                    bonus++;
                    blastCells[blastCount++] = (byte) c;
                } else if (gem >= 9 && gem <= 15) {
                    multiplier *= gem - 7;
                }
                cellsToClear[c >> 3] |= 1 << (c & 7);
            }
            applyMatch(type, cell, horizontal, count, multiplier, bonus, true);
            handleHintEvent((byte) 1, type, multiplier > 1 ? 1 : 0);
        }
        return count;
    }

    // Clears the cells that taken lines left waiting in cellsToClear, one bit per cell.
    public static final void clearTakenCells() {
        for (int cell = 0; cell < 64; cell++) {
            if ((cellsToClear[cell >> 3] & 1 << (cell & 7)) != 0) {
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
            chosenCell = chosenCell != -1 ? -1 : cursorCell;
            setPendingCommand(71);
            // The fire key is taken with its game key: held over several frames, it chooses the gem
            // once, and the screen this opens does not read it as a second press.
            clearAllKeys();
            return;
        }
        if (direction != 0) {
            int row = cursorCell >> 3;
            int column = cursorCell & 7;
            int allowed;
            // Directions that would leave the board are filtered out. A press against an edge is
            // recorded in edgeBumpTime and edgeBumpDirection instead.
            if ((allowed = getDirectionMask(false, row > 0, row < 7, column > 0, column < 7)) != 0) {
                byte target = offsetCell(cursorCell, allowed, 1);
                if (cursorMode) {
                    if (battleClock.elapsed - cursorMoveTime > cursorRepeatDelay || directionReleased) {
                        moveCursorTo(target);
                        cursorMoveDirection = allowed;
                        clearKeys();
                    }
                } else {
                    swapCell = target;
                    setPendingCommand(70);
                }
            } else {
                edgeBumpTime = battleClock.elapsed;
                edgeBumpDirection = direction;
            }
            directionReleased = false;
            return;
        }
        // With no key held, the repeat delay is restored so the next press moves at once.
        cursorRepeatDelay = 400;
        directionReleased = true;
    }

    // The board's cursor (cursorCell, row << 3 | column) can move one cell that way without leaving
    // the 8 by 8 board, as handleBoardInput filters the keys.
    public static boolean canMoveRight() {
        return (cursorCell & 7) < 7;
    }

    public static boolean canMoveUp() {
        return cursorCell >> 3 > 0;
    }

    public static boolean canMoveDown() {
        return cursorCell >> 3 < 7;
    }

    public static final void moveCursorTo(int cell) {
        if (cursorCell == cursorY) {
            cursorY = cursorCell;
        }
        cursorMoveTime = battleClock.elapsed;
        cursorCell = cell;
        // Each repeated move shortens the delay by 5/8 down to 70 ms: 400, 250, 156, 97, then 70.
        cursorRepeatDelay = max(70, cursorRepeatDelay * 5 >> 3);
    }

    /** 电脑玩家每500毫秒走一步 */
    private static void updateAi(boolean cursorMode) {
        int now;
        if ((now = battleClock.elapsed) - aiStepTime > 500) {
            aiStepTime = now;
            // This requires difficulty > 0, otherwise the index is -1.
            int[] move = moveCandidates[currentMoveIndex()];
            if (cursorMode) {
                if (aiStep == 0) {
                    chooseAiAction();
                }
                if (aiStep == 2) {
                    moveCursorTo(move[0]);
                    aiStep = 3;
                    return;
                }
                if (aiStep == 1) {
                    setPendingCommand(72);
                    aiStep = 4;
                    return;
                }
                if (aiStep == 4) {
                    PlayerState ai = players[1];
                    int pick = randomInt(players[1].castableCount());
                    int spell = findBitIndex(ai.castableSpells, pick, 45, 45, true);
                    int index = countBits(players[1].equippedSpells);
                    // The scan runs downward and overwrites on each hit, so the lowest matching
                    // index wins. With no match, spellChoice keeps its old value.
                    while (--index >= 0) {
                        if (spell == findBitIndex(players[1].equippedSpells, index, 45, 45, true)) {
                            spellChoice = index;
                        }
                    }
                    aiStep = 5;
                    return;
                }
                if (aiStep == 5) {
                    aiStep = 6;
                    setPendingCommand(72);
                    return;
                }
                // Step 3 marks the cursorCell cell but leaves aiStep unchanged.
                if (aiStep == 3) {
                    chosenCell = chosenCell != -1 ? -1 : cursorCell;
                    setPendingCommand(71);
                    return;
                }
                aiStep = 0;
                return;
            }
            swapCell = offsetCell(cursorCell, move[2], 1);
            setPendingCommand(70);
        }
    }

    private static final void chooseAiAction() {
        int[] move = moveCandidates[currentMoveIndex()];
        int gem;
        // The AI considers casting only for a move whose move[4] is 3 and whose gem is not a
        // damage gem. The chance is 20 plus twice the skill, for example skill 10 gives 40
        // percent.
        if (!isAiPassive() && move[4] == 3 && !((gem = move[3]) == 7 || gem == 16) && players[1].canCast()
                && randomInt(100) < 20 + (players[1].level << 1)) {
            aiStep = 1;
            return;
        }
        aiStep = 2;
    }

    /** 按方向位移动格子：2右 8左 4下 1上 */
    public static final byte offsetCell(int cell, int direction, int distance) {
        // Adding combined bits moves diagonally, for example cell 27 with direction 6 (right and
        // down) and distance 1 gives 27 + 1 + 8 = 36. Nothing checks the board edges, so callers
        // must keep the result inside 0..63.
        return (byte) (cell + (((direction & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)) * distance
                + (((direction & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1) << 3) * distance);
    }

    // The cheat codes are on (Enable-Cheats) and switched on in the game.
    public static final boolean isCheatMode() {
        return cheatsEnabled && cheatsOn;
    }

    // A battle whose enemy casts no spells and whose spell lists are not shown.
    public static final boolean isAiPassive() {
        return atLinkEnemy;
    }

    public static final void startBattle() {
        battleEnded = false;
        skillTaught = -1;
        players = new PlayerState[gameMode != 2 ? 2 : 1];
        unusedManaMasks = new byte[gameMode != 2 ? 2 : 1];
        players[0] = player;
        unusedManaMasks[0] = computeUnusedMana(0);
        sideCount = 1;
        if (gameMode != 2) {
            players[1] = opponent;
            unusedManaMasks[1] = computeUnusedMana(1);
            sideCount = 2;
        }
        // A saved board is reused in every mode except 1, skipping the whole reset below.
        if (battleSaved && gameMode != 1) {
            battleResumed = true;
        } else {
            board = new byte[64];
            turnCount = -1;
            turnStartTime = 0;
            turnState = 0;
            chosenCell = -1;
            swapCell = -1;
            fillBoard();
            players[0].resetForBattle();
            if (gameMode != 2) {
                players[1].resetForBattle();
            }
            if (!hintShown && gameMode != 1) {
                raiseHintEvent((byte) 0);
            }
            hintShown = false;
            if (isCheatMode()) {
                for (int i = 0; i < 4; i++) {
                    players[0].addMana(i, 10);
                }
            }
            skippedTurns[0] = 0;
            skippedTurns[1] = 0;
            goldGained = 0;
            experienceGained = 0;
            flaggedLines = 0;
            resetBonus();
            battleResumed = false;
        }
        extraTurnEarned = false;
        moveActive = false;
        // Cell 28 is row 3, column 4.
        cursorCell = 28;
        resetCursorPixel();
        chosenCell = -1;
        entryCount = 0;
        Particle.initPool();
        edgeBumpDirection = 0;
        spellCast = false;
        refreshPlayers(true);
        markLayerDirty((byte) 31);
    }

    private static final void resetCursorPixel() {
        cursorY = cursorCell;
        int x = (cursorCell & 7) * 17 + 3;
        // The mask keeps a negative y from sign-extending over the x half of the packed value.
        cursorPixel = (long) x << 32 | (cursorCell >> 3) * 17 + 2 & 0xffffffffL;
    }

    /** 计算法术用不到的法力颜色掩码 */
    private static final byte computeUnusedMana(int side) {
        PlayerState combatant = players[side];
        int needed = 0;
        int count = countBits(combatant.equippedSpells);
        for (int i = 0; i < count; i++) {
            loadCost(findBitIndex(combatant.equippedSpells, i, 45, 45, true));
            for (int color = 0; color < 4; color++) {
                if (spellCost[color] > 0) {
                    needed |= 1 << color;
                }
            }
        }
        // Bits are set for colors no equipped spell costs, for example a needed mask of 0101 gives
        // 1010. This relies on loadCost filling spellCost.
        return (byte) (0xf & ~needed);
    }

    private static final boolean isManaUnused(int color) {
        // The color arrives as gem type 1-4 and is made zero-based here. spellManaCosts holds
        // four entries per row.
        color--;
        if (isCapture()) {
            int row = getTableValue(13, players[1].kind, 29);
            if (spellManaCosts[(row << 2) + color] <= 0) {
                return true;
            }
            return false;
        }
        if ((unusedManaMasks[turnState] & 1 << color) != 0) {
            return true;
        }
        return false;
    }

    /** 生成不含三连的初始棋盘 */
    public static final void fillBoard() {
        fallOffsets = new int[64];
        fallStepTimes = new int[64];
        fallingCount = 0;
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
    public static final byte randomGemFor(int cell, boolean horizontal, boolean vertical) {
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
        return aiCandidate;
    }

    public static final void updateSparkle() {
        if (currentScreen != 65 && currentScreen != 59) {
            if (battleClock.elapsed > nextSparkleTime) {
                int tries = 0;
                int cell = randomInt(64);
                while (tries < 64) {
                    byte gem = (byte) (board[cell] & 0x1f);
                    // This is a linear probe from a randomInt cell that wraps at 64. If no gem of
                    // type 1-4 exists, nothing sparkles, but the next attempt is still scheduled
                    // 400-3399 ms later.
                    if (1 <= gem && gem <= 4) {
                        Particle.spawnSparkle(cell);
                        break;
                    }
                    tries++;
                    cell++;
                    cell &= 0x3f;
                }
                nextSparkleTime = battleClock.elapsed + (400 + randomInt(3000));
                return;
            }
            return;
        }
    }

    /** 光标在200毫秒内从旧格子滑向新格子 */
    public static final void updateCursorPixel() {
        int x = (cursorCell & 7) * 17 + 3;
        int y = (cursorCell >> 3) * 17 + 2;
        if (cursorY != cursorCell) {
            int remaining;
            if ((remaining = 200 - (battleClock.elapsed - cursorMoveTime)) <= 0) {
                cursorY = cursorCell;
            } else {
                int fromX;
                if ((fromX = (cursorY & 7) * 17 + 3) != x) {
                    int dx;
                    int direction;
                    // The offset is negated so the cursor starts near the old cell and shrinks to
                    // zero as the remaining time runs out. The range -17..136 lets the slide wrap
                    // past the 8 x 17 board edge.
                    x = wrap(-17, 136, x,
                            remaining * min((dx = x - fromX) < 0 ? -dx : dx, 17) / 200
                            * -((((direction = cursorMoveDirection) & 2) == 0 ? 0 : 1) + ((direction & 8) == 0 ? 0 : -1)));
                }
                int fromY;
                if ((fromY = (cursorY >> 3) * 17 + 2) != y) {
                    int dy;
                    int direction;
                    y = wrap(-17, 136, y,
                            remaining * min((dy = y - fromY) < 0 ? -dy : dy, 17) / 200
                            * -((((direction = cursorMoveDirection) & 4) == 0 ? 0 : 1) + ((direction & 1) == 0 ? 0 : -1)));
                }
            }
        }
        // This packs x and y the same way as resetCursorPixel, but one pixel up and to the left.
        cursorPixel = (long) (x - 1) << 32 | y - 1 & 0xffffffffL;
    }

    public static final boolean canShowMoveHint() {
        if (turnState == 0 && !hasWaitingHint() && (currentScreen == 60 || currentScreen == 61 || currentScreen == 63)) {
            return true;
        }
        return false;
    }

    // The tutorial's second battle: the press count of the first starts again.
    public static void resetPressCount() {
        tutorialPressCount = 0;
    }

    public static void advanceTutorial() {
        // This only advances from stage 1 to stage 2, and other stages are left unchanged.
        if (tutorialStage == 1) {
            tutorialStage++;
        }
    }

    public static final int writeHintState(byte[] data, int offset) {
        int pos = writeLong(data, offset, shownHints);
        // The record is 8 bytes of seen codes, the 10 queued codes, 3 single bytes, a 4-byte screen and
        // 3 more bytes, 27 in all. readHintState must read the same order.
        for (int i = 0; i < 10; i++) {
            data[pos++] = hintQueue[i];
        }
        data[pos++] = hintCount;
        data[pos++] = (byte) (hintsEnabled ? 1 : 0);
        data[pos++] = hintView;
        int next = writeInt(data, pos, hintScreen);
        data[next++] = tutorialPressCount;
        data[next++] = tutorialStage;
        data[next++] = lastHintCode;
        return next;
    }

    public static final int readHintState(byte[] data, int offset) {
        shownHints = readLong(data, offset);
        offset += 8;
        for (int i = 0; i < 10; i++) {
            hintQueue[i] = data[offset++];
        }
        hintCount = data[offset++];
        hintsEnabled = data[offset++] == 1;
        hintView = data[offset++];
        // This decodes big-endian and must mirror the byte order of writeInt.
        hintScreen = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        tutorialPressCount = data[offset++];
        tutorialStage = data[offset++];
        lastHintCode = data[offset++];
        return offset;
    }

    public static final void resetHintState() {
        shownHints = 0L;
        hintCount = 0;
        hintsEnabled = true;
        // The background, the screen it was shown over and the last code reset to -1; the queue stays.
        hintView = -1;
        hintScreen = -1;
        tutorialPressCount = 0;
        tutorialStage = 0;
        lastHintCode = -1;
    }

	/**
	 * When isInputBlocked() is false and at least 2000 ms remain, only drawSoftKeys() runs. Otherwise
	 * hintView picks the background: 0 the board, 1 a menu (the skills), 2 none.
	 */
	public static final void drawHintScreen() {
		if (!isInputBlocked()) {
			if (getElapsedTime() >= 2000) {
				drawSoftKeys();
				return;
			}
		}
		if (hintView == 0) {
			battleClock.start();
			Particle.updateAll(battleClock.elapsed);
			if (showsLevelUpText()) {
				drawBattleBackdrop(true);
				// drawingLevelUp is true only for the getString(51) call and is cleared straight
				// after, so later lookups see it false.
				drawingLevelUp = true;
				drawMessage(getString(51));
				drawingLevelUp = false;
			} else {
				drawBattleScreen(hintQueue[0] != 19 && hintQueue[0] != 20);
			}
		} else if (hintView == 1) {
			if (isSkillsScreen()) {
				if (hasWaitingHint()) {
					dimScreen(1);
					drawMessageBox(true, false, false, false);
				} else {
					drawListScreen(null, getString(16), false, true);
				}
			} else {
				String msg = null;
				if (showsLevelUpText()) {
					drawingLevelUp = true;
					msg = getString(51);
					drawingLevelUp = false;
				}
				showPrompt(msg, true);
			}
		} else if (hintView == 2) {
			showPrompt(null, false);
		}
		// Outside auto-play every update also dims the screen for the box. The last argument to
		// drawMessageBox is false only on the menu branch.
		if (!messageSliding) {
			dimScreen(1);
			drawMessageBox(false, false, false, hintView != 1);
		}
		drawSoftKeys();
	}

	// The level-up text shows while no hint waits (as paint's cases 17 and 19 draw it).
	public static final boolean showsLevelUpText() { return !hasWaitingHint() || menuClosing; }

	public final String getHintText() { return buildHintText(); }

	public final String getScreen40Text() { return buildHintText(); }

	/**
	 * The text id is 157 plus the queued code, e.g. code 44 gives id 201. Only code 44 gets the
	 * trailing number appended.
	 */
	public static String buildHintText() {
		formatIntText(157 + hintQueue[0]);
		if (hintQueue[0] == 44) replacePlaceholderNumber(textBuffer, 0, 10);
		return textBuffer.toString();
	}

	public static void setHintOverBoard()
	{
		hintView        = 0;
		// hintScreen records which screen was showing when this menu was chosen.
		hintScreen = currentScreen;
	}

	public static void setHintOverMenu()
	{
		hintView        = 1;
		hintScreen = currentScreen;
	}

	public static boolean isHintWaiting() { return hasWaitingHint(); }

	public static final boolean areHintsEnabled() { return hintsEnabled; }

	public static final boolean isInTutorial() {
		return hintsEnabled && !((gameMode == 1)) && tutorialStage <= 2;
	}

	public static final boolean isTutorialStageTwo() { return tutorialStage == 2; }

	public static final void raiseHintEvent(byte ev) {
		handleHintEvent(ev, -1, -1);
	}

	/**
	 * Events 1 to 7 are dropped while gameMode is 1 or tutorialStage is past 3. Events 0 and 8 and up
	 * still pass.
	 */
	public static final void handleHintEvent(byte ev, int value, int multiplied) {
		if (!(areHintsEnabled())) return;
		if (ev < 8 && ev > 0 && ((gameMode == 1) || tutorialStage > 3)) return;
		boolean added = false;
		switch (ev) {
			case 0:
				// Each event 0 moves tutorialStage on by one. Steps 1 to 3 queue codes 0, 14 and 24 in
				// turn, and later steps queue at most one of 36, 41 or 44.
				tutorialStage++;
				if (tutorialStage <= 3) {
					switch (tutorialStage) {
						case 1: queueHint((byte) 0); break;
						case 2:
							resetPressCount();
							queueHint((byte) 14);
							break;
						default: queueHint((byte) 24); break;
					}
				} else if ((gameMode == 2)) {
					queueHint((byte) 36);
					return;
				} else if (isCapture()) {
					queueHint((byte) 41);
					return;
				} else {
					PlayerState enemy = players[1];
					boolean canBlock = false;
					for (int i = 0; i < 4; i++) {
						if (PlayerState.getFlag((short) enemy.blockingColors, i) > 0) { canBlock = true; break; }
					}
					if (canBlock) {
						queueHint((byte) 44);
						return;
					}
				}
				break;
			case 1:
				if (turnCount >= 1) {
					if ((1 <= value && value <= 4)) {
						added = queueHint((byte) 4);
						if (multiplied == 1) added = queueHint((byte) 8);
					} else if ((value == 7 || value == 16)) {
						added = queueHint((byte) 5);
					} else if (value == 6) {
						added = queueHint((byte) 6);
					} else if (value == 5) {
						added = queueHint((byte) 7);
					}
				}
				// Code 9 is a fallback, queued only when nothing above was added and code 5 has
				// already been shown.
				if (!added && wasHintSeen((byte) 5)) {
					queueHint((byte) 9);
				}
				if (tutorialStage == 2) { queueHint((byte) 18); return; }
				break;
			case 2:
				if (value == 4) { queueHint((byte) 10); return; }
				else if (value == 5) { queueHint((byte) 11); return; }
				break;
			case 3:
				if ((tutorialStage == 2 && turnCount > 2 && turnState == 0)) {
					queueHint((byte) 16);
				}
				if (tutorialStage == 1) {
					// tutorialPressCount counts presses during step 1. The first press queues code 2, the
					// second code 3, and later presses queue nothing here.
					tutorialPressCount++;
					if (tutorialPressCount == 1) {
						queueHint((byte) 2);
						return;
					} else if (tutorialPressCount == 2) {
						queueHint((byte) 3);
						return;
					}
				}
				break;
			case 4:
				if (wasHintSeen((byte) 20)) { queueHint((byte) 21); return; }
				break;
			case 5:
				if ((turnState == 0) && tutorialStage == 2) {
					queueHint((byte) 19);
					if (AppTHQpuqu.player.canCast()) {
						queueHint((byte) 20);
						return;
					}
				}
				break;
			case 6:
				lastHintCode = -1;
				return;
			case 7:
				if (tutorialStage > 1) return;
				// The queue is emptied before refilling. Codes already marked in shownHints are still
				// skipped by queueHint, and code 9 is marked as seen without being queued.
				hintCount = 0;
				if (hasHeroWon()) queueHint((byte) 13);
				queueHint((byte) 4);
				queueHint((byte) 5);
				queueHint((byte) 6);
				queueHint((byte) 7);
				queueHint((byte) 8);
				queueHint((byte) 10);
				queueHint((byte) 11);
				queueHint((byte) 12);
				markHintSeen((byte) 9);
				return;
			case 8:
				PlayerState ps = AppTHQpuqu.player;
				if (isInTutorial() && bitCount(ps.visitedLocations) > 1) {
					queueHint((byte) 25);
					return;
				}
				break;
			case 9:
				queueHint((byte) 28);
				return;
			case 10:
				PlayerState ps2 = AppTHQpuqu.player;
				if (bitCount(ps2.visitedLocations) >= 4) { queueHint((byte) 32); return; }
				break;
			case 11:
				if (isQuestDone(3)) { queueHint((byte) 35); return; }
				break;
			case 12:
				PlayerState ps3 = AppTHQpuqu.player;
				if (countBits(ps3.ownedSkills) > 0) { queueHint((byte) 39); return; }
				break;
			case 13:
				if (isQuestThreeAtEnemy()) { queueHint((byte) 33); return; }
				break;
			case 14:
				if (isQuestDone(5)) { queueHint((byte) 31); return; }
				break;
			case 15:
				if (hasMetEnemy(opponent.kind)) queueHint((byte) 40);
				break;
			case 17:
				queueHint((byte) 12);
				return;
		}
	}

	/**
	 * Appends code to the queue hintQueue, whose length is hintCount. Returns true only when the code
	 * was actually added. It is refused when the game is disabled, when shownHints already marks the
	 * code as seen, when 10 codes are already queued, or when the code is already queued. hintQueue must
	 * hold at least 10 entries.
	 */
	public static final boolean queueHint(byte code) {
		if (!(areHintsEnabled())) return false;
		if (wasHintSeen(code) || hintCount >= 10) return false;
		boolean queued = false;
		for (int i = 0; i < hintCount; i++) {
			if (hintQueue[i] == code) { queued = true; break; }
		}
		if (!queued) {
			hintQueue[hintCount] = code;
			hintCount++;
			storeScroll();
		}
		return !queued;
	}

	public static final boolean signalWaitingHint() {
		if (hasWaitingHint()) {
			setPendingCommand(79);
			return true;
		}
		return false;
	}

	public static final boolean hasWaitingHint() { return hintCount > 0; }

	public static final boolean isFirstHint(byte code) { return hasWaitingHint() && hintQueue[0] == code; }

	/**
	 * Marks the head code as seen and records it in lastHintCode. Once 45 codes are marked, hintsEnabled
	 * turns false and the queue stops accepting codes. Codes whose bit is set in the hasNextHintPage
	 * mask stay at the head and step to the next code instead of being removed.
	 */
	public static void dismissHint() {
		if (!hasWaitingHint()) return;
		markHintSeen(hintQueue[0]);
		lastHintCode = hintQueue[0];
		if (allHintsSeen()) hintsEnabled = false;
		if (hasNextHintPage()) hintQueue[0]++;
		else removeHintAt(0);
		if (hasWaitingHint()) storeScroll();
		clearAllKeys();
	}

	public static void dismissAllHints() {
		// Every discarded code is still marked in shownHints, so queueHint will not queue it again.
		for (int i = 0; i < hintCount; i++) markHintSeen(hintQueue[i]);
		hintCount = 0;
		clearAllKeys();
	}

	private static final void markHintSeen(byte code) {
		shownHints = setBit(shownHints, code, true);
	}

	private static final void removeHintAt(int idx) {
		if (idx < 0 || hintCount <= 0) return;
		hintCount--;
		// Shifts the later entries down by one so the queue stays contiguous from index 0.
		while (idx < hintCount) { hintQueue[idx] = hintQueue[idx + 1]; idx++; }
	}

	private static final boolean allHintsSeen() { return countBits(shownHints) == 45; }

	public static final boolean isLastDismissedHint(byte code) { return lastHintCode == code; }

	public static final boolean wasHintSeen(byte code) { return isBitSet(shownHints, code); }

	private static final boolean hasNextHintPage() { return isBitSet(6812730474497L, hintQueue[0]); }

	public static final boolean isHintBoxScreen() { int screen = currentScreen; return (screen == 60 || screen == 62 || screen == 70 || screen == 78); }

	public final boolean canReadNextHint() { return isHeroTurn() && (hintCount > 1 || isFinished()); }

	public static final void resetQuests() {
		heldQuestCount = 0;
		activeQuest  = -1;
		completedQuestTypes  = 0;
		nextStoryQuest     = 0;
	}

	/**
	 * Field order here must match loadQuests exactly. The record is 2 bytes, then 22 bytes per quest
	 * (10 single bytes plus three ints), then the story state (an int and a byte). For three quests loadQuests
	 * consumes 2 + 66 + 5 = 73 bytes. Returns the index just past the record.
	 */
	public static final int saveQuests(byte[] data, int offset) {
		data[offset++] = heldQuestCount;
		data[offset++] = activeQuest;
		for (int quest = 0; quest < 3; quest++) {
			data[offset++] = questTypes[quest];
			data[offset++] = questStartPlaces[quest];
			data[offset++] = questTargetPlaces[quest];
			data[offset++] = questEndPlaces[quest];
			data[offset++] = questStages[quest];
			for (int k = 0; k < 4; k++) data[offset++] = questEnemies[quest][k];
			data[offset++] = questEnemiesBeaten[quest];
			// The nested calls write questSteps, then questRewards[0], then questRewards[1], which is the
			// order loadQuests reads them back.
			offset = writeInt(data, writeInt(data, writeInt(data, offset, questSteps[quest]), questRewards[quest][0]), questRewards[quest][1]);
		}
		offset = writeInt(data, offset, completedQuestTypes);
		data[offset++] = nextStoryQuest;
		return offset;
	}

	public static final int loadQuests(byte[] data, int offset) {
		heldQuestCount = data[offset++];
		activeQuest  = data[offset++];
		for (int quest = 0; quest < 3; quest++) {
			questTypes[quest] = data[offset++];
			questStartPlaces[quest] = data[offset++];
			questTargetPlaces[quest] = data[offset++];
			questEndPlaces[quest] = data[offset++];
			questStages[quest] = data[offset++];
			for (int k = 0; k < 4; k++) questEnemies[quest][k] = data[offset++];
			questEnemiesBeaten[quest] = data[offset++];
			// Each int is read as four big-endian bytes. The top byte is left unmasked so that its
			// sign carries into the result.
			questSteps[quest] = (data[offset]<<24)|((data[offset+1]&0xFF)<<16)|((data[offset+2]&0xFF)<<8)|(data[offset+3]&0xFF);
			offset += 4;
			questRewards[quest][0] = (data[offset]<<24)|((data[offset+1]&0xFF)<<16)|((data[offset+2]&0xFF)<<8)|(data[offset+3]&0xFF);
			offset += 4;
			questRewards[quest][1] = (data[offset]<<24)|((data[offset+1]&0xFF)<<16)|((data[offset+2]&0xFF)<<8)|(data[offset+3]&0xFF);
			offset += 4;
		}
		completedQuestTypes = (data[offset]<<24)|((data[offset+1]&0xFF)<<16)|((data[offset+2]&0xFF)<<8)|(data[offset+3]&0xFF);
		offset += 4;
		nextStoryQuest = data[offset++];
		return offset;
	}

	public static boolean holdsNoQuest() { return heldQuestCount <= 0; }

	public static boolean hasMoreSteps() { return hasNextStep(); }

	public static void showNextStep() { advanceStep(); }

	/**
	 * Table 8 holds 126 steps and table 9 holds 10. There is a next step only before the last row
	 * and when the next row continues this one (its column 0 is 0).
	 */
	public static final boolean hasNextStep() {
		return getCurrentStep() < (stepTable(activeQuest) == 8 ? 126 : 10) - 1 &&
			getTableValue(stepTable(activeQuest), getCurrentStep() + 1, 0) == 0;
	}

	public static boolean isCellDone() {
		return getCurrentStep() == -1 || (!(questStages[activeQuest] != 1) && !allEnemiesBeaten());
	}

	private static final boolean allEnemiesBeaten() {
		return getTableValue(11, questTypes[activeQuest], 13) == questEnemiesBeaten[activeQuest];
	}

	public static final int getCurrentStep() {
		return activeQuest < 0 ? -1 : questSteps[activeQuest];
	}

	/**
	 * A random quest (negative type) has no steps and gives -1. The column of table 11 read
	 * depends on the stage: 0 reads 1, 1 reads 3, and anything else reads 9. A
	 * result of 125 can also reset tutorialStage to 1.
	 */
	public static final int firstStepOf(byte quest) {
		if (((quest >= 0 && questTypes[quest] < 0))) return -1;
		int column = 9;
		switch (questStages[quest]) {
			case 0: column = 1; break;
			case 1: column = 3; break;
		}
		int step = getTableValue(11, questTypes[quest], column);
		if (step == 125 && getProgress(17L) == 1) tutorialStage = 1;
		return step;
	}

	public static final boolean isFirstStep() {
		if (((activeQuest >= 0 && questTypes[activeQuest] < 0))) return true;
		return firstStepOf(activeQuest) == getCurrentStep();
	}

	public static final void advanceStep() {
		questSteps[activeQuest]++;
		storeScroll();
	}

	public static final void stepQuestBack() {
		if (questStages[activeQuest] > 0 &&
			targetOf(activeQuest) == locationFor(activeQuest, questStages[activeQuest] - 1)) {
			questStages[activeQuest]--;
		}
	}

	/**
	 * Moves the active quest on. From stage 2 on only a random quest ends here (a story
	 * quest is left as it is). On a stage change a story quest's step moves to the first step of
	 * the new stage.
	 */
	private static final void advanceQuest(boolean won) {
		if (questStages[activeQuest] >= 2) {
			if (((activeQuest >= 0 && questTypes[activeQuest] < 0))) {
				finishQuest(activeQuest);
				removeQuest(activeQuest);
			}
			return;
		}
		byte oldStage = questStages[activeQuest];
		if (questStages[activeQuest] == 1) {
			if (oldStage == 1 && won) questEnemiesBeaten[activeQuest]++;
			if (!activeHasEnemyToFight()) {
				questStages[activeQuest]++;
			} else {
				setUpEnemy(activeEnemyKind(), player.level, false);
			}
		} else {
			questStages[activeQuest]++;
			byte enemy = activeEnemyKind();
			if (enemy != -1) setUpEnemy(enemy, player.level, false);
		}
		if (oldStage != questStages[activeQuest]) {
			if (!((activeQuest >= 0 && questTypes[activeQuest] < 0))) {
				questSteps[activeQuest] = firstStepOf(activeQuest);
			}
		}
	}

	public static void selectQuestHere() {
		byte quest = findQuestAt(player.location);
		if (quest != -1) setActiveQuest(quest);
	}

	// The enemies the quest has beaten so far; the next one's kind is table 11 column 4 + this.
	public static final int enemiesBeaten(byte quest) { return questEnemiesBeaten[quest]; }

	public static final int getQuestEnemy(byte quest) {
		if (quest == -1) return -1;
		if (((quest >= 0 && questTypes[quest] < 0))) return enemiesBeaten(quest);
		if (!hasEnemyToFight(quest)) return -1;
		return getTableValue(11, questTypes[quest], 4 + enemiesBeaten(quest));
	}

	/**
	 * Table 9 (the final steps) serves quest types 18 and up from stage 2 on; every other quest,
	 * and no active quest (-1), reads table 8.
	 */
	public static final int stepTable(int quest) {
		return (quest >= 0 && questTypes[quest] >= 18) && questStages[quest] >= 2 ? 9 : 8;
	}

	public static final String getStepText() {
		int step = getCurrentStep();
		int table = stepTable(activeQuest);
		// Table 9's texts sit 126 ids after table 8's: step 5 gives text 480 from table 8 and 606
		// from table 9.
		formatStringText(getString(475 + step + (table == 9 ? 126 : 0)));
		if (getTableValue(table, step, 4) != 0) replacePlaceholder(textBuffer, 0, player.name);
		return textBuffer.toString();
	}

	public static final String getSpeakerName(boolean done) {
		int table = stepTable(activeQuest);
		switch (getTableValue(12, getTableValue(table, getCurrentStep(), done ? 1 : 3), 0)) {
			case 0: return player.name;
			case 1: case 2:
				int speaker = getTableValue(table, getCurrentStep(), done ? 1 : 3);
				return getString(241 + speaker);
			default: return null;
		}
	}

	// The picture of a step's speaker: the hero's for the player, else the plain one.
	public static final int getSpeakerFrame(int speaker) {
		return getTableValue(12, speaker, 0) == 0 ? 72 + getHeroPicture() : 93;
	}

	public static final void drawPortraitBox(boolean done) {
		drawWindow((byte) 2, getElapsedTime() <= 300, -1);
		int sx = 3, sy = 1;
		pushTranslate(sx, sy, screenWidth - 6, screenHeight - 4, sx, sy);
		int table = stepTable(activeQuest);
		int speakerKind = getTableValue(12, getTableValue(table, getCurrentStep(), done ? 1 : 3), 0);
		drawPortraitBackdrop(speakerKind != 2, done);
		popTranslate();
		int frame = getSpeakerFrame(getTableValue(table, getCurrentStep(), done ? 1 : 3));
		drawFrame(graphics, frame, 3, 3);
	}

	/**
	 * At most 3 quests are held. When full, the last one is removed first and the new one takes its
	 * slot. A negative type builds a random quest, which also sets slotLocked.
	 */
	public static final void addQuest(byte type) {
		if (heldQuestCount >= 3) removeQuest(heldQuestCount - 1);
		boolean story = type >= 0;
		// activeQuest must point at the new slot before the range lookup below, which reads
		// questTypes[activeQuest].
		setActiveQuest(heldQuestCount);
		questTypes[heldQuestCount] = type;
		questStartPlaces[heldQuestCount] = player.location;
		questStages[heldQuestCount] = 0;
		if (story) {
			questTargetPlaces[heldQuestCount]  = (byte) getTableValue(11, type, 2);
			questEndPlaces[heldQuestCount] = (byte) getTableValue(11, type, 8);
			markPathVisited(questTargetPlaces[heldQuestCount]);
		} else {
			questTargetPlaces[heldQuestCount]  = randomQuestPlace();
			questEndPlaces[heldQuestCount] = questTargetPlaces[heldQuestCount];
			slotLocked = true;
		}
		for (int c = 0; c < 4; c++) {
			if (story) questEnemies[heldQuestCount][c] = (byte) getTableValue(11, type, 4 + c);
			else if (c == 0) questEnemies[heldQuestCount][c] = randomQuestEnemy();
			else questEnemies[heldQuestCount][c] = -1;
		}
		questEnemiesBeaten[heldQuestCount] = 0;
		questSteps[heldQuestCount] = firstStepOf(heldQuestCount);
		int experience = 0, gold = 0;
		if (story) {
			experience = getTableValue(11, questTypes[activeQuest], 10);
			gold = getTableValue(11, questTypes[activeQuest], 11);
		} else {
			experience = 20 + randomInt(10 * player.level);
			gold = 20 + randomInt(15 * player.level);
		}
		questRewards[heldQuestCount][0] = experience;
		questRewards[heldQuestCount][1] = gold;
		// These lookups run before the quest count grows, so the new quest cannot match itself.
		byte enemyPlaceQuest = findQuestAt(questTargetPlaces[heldQuestCount]);
		byte reportPlaceQuest = findQuestAt(questEndPlaces[heldQuestCount]);
		heldQuestCount++;
		if (story && heldQuestCount > 1) {
			if (enemyPlaceQuest >= 0) { removeQuest(enemyPlaceQuest); setActiveQuest(enemyPlaceQuest); }
			if (reportPlaceQuest >= 0 && reportPlaceQuest != enemyPlaceQuest) {
				removeQuest(reportPlaceQuest);
				if (reportPlaceQuest < activeQuest) setActiveQuest(reportPlaceQuest);
			}
		}
		raiseHintEvent((byte) 13);
	}

	public static final void setActiveQuest(byte quest) { activeQuest = quest; }

	/**
	 * Retries until place is a visited one (a check skipped while the cheats are on) that no held
	 * quest targets and no story quest uses. At least one value must qualify or this loop
	 * never returns.
	 */
	public static final byte randomQuestPlace() {
		while (true) {
			byte place = (byte) randomInt(13);
			if (!(cheatsEnabled && cheatsOn) && !(place >= 0 && isBitSet((long) player.visitedLocations, (long) place))) continue;
			if (isQuestTarget(place) || storyQuestBeginsAt(place) || isStoryQuestPlace(place)) continue;
			return place;
		}
	}

	public static final byte randomQuestEnemy() {
		int kind;
		while (true) {
			kind = 4 + randomInt(12);
			// Accepted only if the hero has met the kind (its bit kind - 4 is set). For example,
			// kind 7 needs bit 3.
			if (isBitSet((long) player.unlockedMask, (long) (kind - 4))) return (byte) kind;
		}
	}

	public static final byte findQuestAt(byte place) {
		for (byte i = 0; i < heldQuestCount; i++) if (targetOf(i) == place) return i;
		return -1;
	}

	public static final boolean hasStoryQuest() { return firstStoryQuestType() != -1; }

	public static final boolean isQuestTarget(byte place) { return findQuestAt(place) != -1; }

	public static final boolean hasRandomQuestAt(byte place) { return hasQuestAt(false, place); }

	public static final boolean hasStoryQuestAt(byte place) { return hasQuestAt(true, place); }

    /**
     * Side 0's panel is layer 3, the other side's layer 4: it is marked to be drawn again.
     */
    public static final void redrawPanel(int side) {
        markLayerDirty((byte) (side == 0 ? 3 : 4));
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

    public static final void markLayerDirty(byte layerIndex) {
        // 31 marks all five layers dirty at once and also sets redrawBackgrounds, which makes drawLayerAt
        // repaint the layer backgrounds.
        if (layerIndex == 31) {
            dirtyLayers = 31;
            redrawBackgrounds = true;
            return;
        }

        // Any other value passes the same isBitSet(31, ...) test that drawLayer applies to a layer
        // index before its dirty bit is set.
        if (isBitSet(31, layerIndex)) {
            dirtyLayers = (byte) setBit(dirtyLayers, layerIndex, true);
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
        
        // redrawBackgrounds lasts for one pass only: the layers redrawn in this pass get their background
        // fill, and later redraws skip it.
        redrawBackgrounds = false;
    }

    public static final void drawLayer(int n) {
        if (backBuffers == null) {
            loadImages();
        }

        bufferDirty = true;

        if (isBitSet(31, n)) {
            // layerPositions[n] packs the layer position as x in the high 32 bits and y in the low 32
            // bits; for example (87L << 32) | 14 gives x 87, y 14. layerSizes packs width and
            // height the same way.
            long pos = layerPositions[n];

            long key  = pos;
            long size = pos;

            int x =  (int) (key >> 32);
            int y = (int) (size);

            // redraw a dirty layer into its cached image before blitting it
            if (isBitSet(dirtyLayers, n)) {
                drawLayerAt(n, x, y);
                // The dirty bit is cleared only after the redraw, so the cached image is reused
                // until markLayerDirty marks the layer again.
                dirtyLayers = (byte) AppTHQpuqu.setBit(dirtyLayers, n, false);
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
                if (redrawBackgrounds) {
                    drawBoardBackground();
                }
                
                drawBoardGems(false, true);
                break;
            case 3:
                if (redrawBackgrounds) {
                    long extent = layerSizes[3];
                    int width  = (int) (extent >> 32);
                    int height = (int) (extent);

                    // The fill starts one pixel outside the layer and is 25 wider and 5 taller
                    // than the stored size, so it covers the layer's whole edge.
                    fillRectColored(graphics, -1, -1, width + 25, height + 5, 1578791);
                }
                
                drawPlayerPanel();
                break;

            case 4:
                if (redrawBackgrounds) {
                    long extent = layerSizes[4];
                    int width  = (int) (extent >> 32);
                    int height = (int) (extent);

                    fillRectColored(graphics, 87, -1, width + 25, height + 5, 1578791);
                }

                drawRightPanel();
                break;
        }

        graphics.translate(x, y);

        graphics = bufferGraphics;
    }

    public static final void drawGemSparkle(Particle p) {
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

    public static final void drawDiamond(Graphics g, int cx, int cy, int size) {
        size >>= 1;
        // 180 / 256 is about 0.70. For size = 10, the half-size is 5 and inner is 3: a 6 by 10 centre
        // bar with two 2-pixel side bars gives an octagon. Sizes of 3 or less draw one plain square,
        // and 0 or 1 draws nothing.
        int inner = size * 180 >> 8;
        if (size > 1) {
            fillRect(g, cx - inner, cy - size, inner << 1, size << 1);
            fillRect(g, cx - size,  cy - inner, size - inner, inner << 1);
            fillRect(g, cx + inner, cy - inner, size - inner, inner << 1);
        }
        else {
            fillRect(g, cx - size, cy - size, size << 1, size << 1);
        }
    }

    public static final void drawSparks(Particle p) {
        int t = p.getProgress();

        int dx = p.dx;
        int dy = p.duration;
        int sparkCount = p.speed;
        int extra = p.extra;

        // Reseeding from the particle keeps its random sequence the same every frame, so the
        // sparks do not flicker.
        Particle.mixSeed = p.x + (extra << 1);

        for (int i = 0; i < sparkCount; i++) {
            // n ranges from 4096 to 8065, a speed factor of 1.0 to about 1.97 in 12-bit fixed
            // point.
            int n = 4096 + 81 * (Particle.mix(++Particle.mixSeed) % 50);
            int radius = (int) (((long) n * t) >> 12);
            
            int x = -((p.x - dx) * radius) >> 10;
            int y = -((p.y - dy) * radius) >> 10;

            if (radius <= 1024) {
                x += sinScaled((radius >> 1) % 360, 20480);
                y += sinScaled((radius >> 1) % 360 + 90, 20480);
                int jx = Particle.mix(++Particle.mixSeed) % 34;
                int jy = Particle.mix(++Particle.mixSeed) % 34;

                drawFrameAt(graphics, 57, ((p.x + x) >> 12) + jx, ((p.y + y) >> 12) + jy, (extra - 1 << 2) + (((1024 - radius) * 12 >> 10) & 3));
            }
        }
    }

    public static final void drawRain(Particle p) {
        int dropCount = p.dx;

        Particle.mixSeed = p.speed;

        int t = p.getProgress();
        // The thickness shrinks from 9 at t 0 down to 1 at t 1024.
        int size = ((8 * (1024 - t)) >> 10) + 1;

        graphics.setColor(mixColors(p.duration, 0xffffff, t >> 2));

        for (int i = 0; i < dropCount; i++) {
            int theta = -90 - (Particle.mix(++Particle.mixSeed) % 180);
            int x = (int) (((long) sinScaled(theta, 65536 * 4) * (Particle.mix(++Particle.mixSeed) % 4096)) >> 12);
            int y = (int) (((long) sinScaled(theta + 90, 65536 * 8) * (Particle.mix(++Particle.mixSeed) % 4096)) >> 12);

            y += t << 17 >> 10;

            x = (x * t) >> 10;
            y = (y * t) >> 10;

            drawDiamond(graphics, p.x + (x >> 12) + (Particle.mix(++Particle.mixSeed) % 17), p.y + (y >> 12) + (Particle.mix(++Particle.mixSeed) % 17), size);
        }

        int w = 56 * t >> 10;

        // w rises to 28 at half progress, then falls back to 0; t = 768 gives 42, mirrored to 14.
        if (w > 28) {
            w = 56 - w;
        }

        drawCircle(graphics, p.x - (w >> 1) + 8,  p.y - (w >> 1) + 8, w);
    }

    public static final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int thickness) {
        int dx = x2 - x1;
        dx = (dx < 0) ? -dx : dx;
        int dy = y2 - y1;
        dy = (dy < 0) ? -dy : dy;
        int sx = 0, sy = 0;
        
        if(dx > dy) {
            sx = 0;
            sy = 1;
            y1 -= (thickness >> 1);
            y2 -= (thickness >> 1);
        }
        else {
            sx = 1;
            sy = 0;
            x1 -= (thickness >> 1);
            x2 -= (thickness >> 1);
        }
    
        // Draws thickness parallel one-pixel lines, offset across the main axis. For thickness 3 the
        // offsets are 0, 1 and 2 from the original line. Zero or negative thickness draws nothing.
        for (int i = 1; i < thickness + 1; i++) {
            int x3 = x1 + (sx * i);
            int y3 = y1 + (sy * i);
            int x4 = x2 + (sx * i);
            int y4 = y2 + (sy * i);

            drawLine(g, x3, y3, x4, y4);
        }
    }

    public static final void drawLightning(Particle p) {
        int unit = AppTHQpuqu.scaleFactor;

        Graphics g = graphics;

        // Every bolt drawn at the same battleClock time shares one random sequence.
        Particle.mixSeed = battleClock.elapsed;

        int lineX = p.x;
        int lineY = p.y;
        int targetX = p.dx;
        int targetY = p.duration;

        int dx = lineX - targetX;
        int dy = lineY - targetY;

        int bendX  = 0;
        int bendY  = 0;

        int jointX = lineX;
        int jointY = lineY;

        int baseJitter = 100000;

        int jitter = (int) (((long) baseJitter * unit) >> 12);

        int segments = 5;

        // Each segment moves on by (stepX, stepY), a fifth of the way from the start to the target
        // (p.dx, p.duration).
        int stepX = -dx / 5;
        int stepY = -dy / 5;

        for (int i = 0; i < segments; i++) {
            int color = mixColors(16777215, 7829503, 51 * i);
            g.setColor(color);

            int tx = jointX;
            int ty = jointY;

            int swing = -jitter + (Particle.mix(++Particle.mixSeed) % (jitter << 1));

            // (rx, ry) runs perpendicular to the step, so j bends each joint sideways by a random
            // amount within about ±jitter.
            bendX = -(int) (((long) (stepY >> 6) * swing) >> 12);
            bendY = (int) (((long) (stepX >> 6) * swing) >> 12);

            lineX += stepX;
            lineY += stepY;

            jointX = lineX + bendX;
            jointY = lineY + bendY;

            // The last joint snaps exactly to the target so that the /5 rounding and the jitter
            // never leave a gap at the end.
            if (i == segments - 1) {
                jointX = targetX;
                jointY = targetY;
            }

            int thickness = i + 2;
            if (thickness > 4) {
                thickness = 4;
            }

            thickness <<= 12;
            thickness = (int) (((long) thickness * unit) >> 12);

            drawThickLine(g, tx >> 12, ty >> 12, jointX >> 12, jointY >> 12, thickness >> 12);
        }

        // flashPortrait reads this to choose between the left (x 6) and right (x 93) box.
        Particle.flashSide = p.extra;
    }

    public static final void flashPortrait() {
        if ((tickCount & 1) == 0) {
            graphics.setColor(0xffffff);

            int portraitX = 6;

            if (Particle.flashSide == 0) {
                portraitX += 87;
            }

            fillRect(graphics, portraitX, 14, 31, 36);
        }
    }

    public static final void drawStars(Particle p) {
        Graphics g = graphics;

        int n = p.dx;
        int angle = p.extra;

        Particle.mixSeed = p.duration;

        int t0 = p.getProgress();

        int x = p.x;
        int y = p.y;

        int dx = sinScaled(angle, 1500);
        int dy = sinScaled(angle + 90, 1500);

        for (int i = 0; i < n; i++) {
            int r = (int) ((((long) (((Particle.mix(++Particle.mixSeed) % 45000) + 15000 ) * 5) * scaleFactor)) >> 12);
            int lifeEnd = 512 + Particle.mix(++Particle.mixSeed) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -400 + Particle.mix(++Particle.mixSeed) % 800;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            // Parabolic drop: at t0 = 1024, h = -15000 * 15 = -225000, about 54 pixels after >>
            // 12, so sy moves down by that much.
            int gravity = -15000;
            int h = (gravity * t0) >> 10;
            h = ((h * t0) >> 10) * 15;

            sy -= h;

            g.setColor(0xffffff);

            // Each streak ends at its own lifeEnd in 512..1023 of the 1024 progress range; its tail
            // shrinks to nothing as t0 nears lifeEnd.
            if (t0 < lifeEnd) {
                int t = (t0 << 10) / lifeEnd;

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
            int r = (int) ((((long) (Particle.mix(++Particle.mixSeed) % 35000) << 3) * scaleFactor) >> 12);
            int lifeEnd = 512 + Particle.mix(++Particle.mixSeed) % 512;

            int ex = (r * dx >> 10) * t0 >> 10;
            int ey = (r * dy >> 10) * t0 >> 10;

            int spread = -256 + Particle.mix(++Particle.mixSeed) % 512;
            int px = (-ey >> 10) * spread;
            int py = (ex >> 10) * spread;

            int sx = x + ex + px;
            int sy = y + ey + py;

            g.setColor(0xffffff);

            if (t0 < lifeEnd) {
                int t = (t0 << 10) / lifeEnd;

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
                    int color = getTableValue(colorIndex, blendIndex, frame);

                    g.setColor(color);
                    drawDiamond(g,  sx >> 12, sy >> 12, size);
                }
            }
        }
    }

    public static final void drawRing(Particle p) {
        Particle.mixSeed = p.x;

        int t = p.getProgress();
        int n = p.dx;
        int frame = p.duration;

        int a = (t << 1) % 360;
        // n must be non-zero. The spacing of 720 / n spreads the points over two full turns.
        int radiusStep = 2000 / n;

        for (int i = 0; i < n; i++) {
            // In the last quarter of the progress the rotation freezes at 96 degrees and the
            // points scatter with random velocities that grow with t - 768.
            if (t > 768) {
                a = 96;
            }

            int theta = i * (720 / n);

            int radius = (int) ((((long) (t << 8) * (radiusStep * ((i + 1) << 1))) >> 12));

            radius = (int) ((((long) radius * scaleFactor)) >> 12);

            int x = p.x + sinScaled(a + theta, radius);
            int y = p.y + sinScaled(a + theta + 90, radius);

            if (t > 768) {
                int scatterTime = (t - 768);
                scatterTime <<= 2;

                int vx = ((-150000 + (Particle.mix(++Particle.mixSeed) % 300000)) * scatterTime) >> 10;
                int vy = ((-150000 + (Particle.mix(++Particle.mixSeed) % 300000)) * scatterTime) >> 10;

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

            int cellOffset = 3 - k;

            drawFrameAt(graphics, 57, x >> 12, y >> 12, (frame << 2) + cellOffset);
        }
    }

    public static final void drawPulse(Particle p) {
        // A fixed seed gives the same pattern on every call; only the progress moves it.
        Particle.mixSeed = 8999;

        int t = p.getProgress();
        int n = p.dx;

        int defaultX = 6;
        int defaultY = 14;

        int x = defaultX << 12;
        int y = defaultY << 12;

        // The base points 6,14 and 93,14 match the 31 by 36 boxes in flashPortrait.
        boolean playerTurn = (turnState == 0);
        if (!playerTurn) {
            x += 87 << 12;
            y += 0 << 12;
        }

        for (int i = 0; i < n; i++) {
            int r = 4096 + 81 * (Particle.mix(++Particle.mixSeed) % 50);
            int pt = (int) ((long) r * t >> 12);

            int px = x;
            int py = y;

            px += Particle.mix(++Particle.mixSeed) % (31 << 12);
            py += ((r = Particle.mix(++Particle.mixSeed) % 36 + 4) << 12) * pt >> 10;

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
        Particle.mixSeed = p.x;

        int t = p.getProgress();
        int r = 4096 + 81 * (Particle.mix(++Particle.mixSeed) % 50);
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

    public static final void drawFireball(Particle p) {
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
        Particle.mixSeed = p.x;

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

    public static final void drawSmokePlume(Particle p) {
        if ((getActiveMask() & 8) != 0 && !panelFocused && isStateSixteen()) {
            Graphics g = graphics;

            Particle.mixSeed = p.x;

            int now = getClockTime();
            int tx = -(mapViewX >> 12);
            int ty = -(mapViewY >> 12);

            int px = p.x + tx;
            int py = p.y - ty;

            for (int i = 0; i < 2; i++) {
                drawFrameAt(g, 97, px - 1 + (randomInt(17) >> 3), py - 1 + (randomInt(17) >> 3), randomInt(4));
            }

            for (int i = 0; i < 10; i++) {
                int n = p.dx;
                // n must be non-zero. step wraps every n, giving each puff a random rise rate tied
                // to the frame time.
                int step = (((Particle.mix(++Particle.mixSeed) % 150) + 20) * now / 150 / 50) % n;
                int y = (step << 10) / n;

                int drift = (-22 + Particle.mix(++Particle.mixSeed) % 44) * y;

                drift >>= 1;
                drift >>= 10;

                int size = (10 * y) >> 10;

                if (size > 4) {
                    size = 4;
                }

                drawFrameAt(g, 96, px + drift, py + 7 - step, size);
            }
        }
    }

    public static final void fillPattern(int frame, int cell, int y) {
        Graphics g = graphics;

        int x = 0;

        int xx = x;
        int yy = y;

        int tileWidth = getFrameWidth(frame);
        int tileHeight = getFrameHeight(frame);

        // This ends only if getFrameWidth and getFrameHeight are positive. Every row restarts at x
        // 0 and the last row may run past the screen edge.
        while (true) {
            drawFrameAt(g, frame, xx, yy, cell);

            xx += tileWidth;

            if (xx >= screenWidth) {
                xx = x;

                yy += tileHeight;

                if (yy >= screenHeight) {
                    break;
                }
            }
        }
    }

    public static final void drawGradient(int topColor, int bottomColor, int y, int height) {
        Graphics g = graphics;

        // w + 1 bands, each 2 pixels tall, with weights going from all a to all b. Bands overlap
        // when w is small; for example w = 3 puts them at y, y, y + 1 and y + 2.
        for (int i = 0; i <= height; i++) {
            int ratio = height - i;
            int color = blendColor(topColor, ratio, bottomColor, i);

            fillRectColored(g, 0, y + (height * i) / (height + 1), screenWidth, 2, color);
        }

        fillRectColored(g, 0, 0, screenWidth, y, topColor);
        fillRectColored(g, 0, y + height, screenWidth, screenHeight - (y + height), bottomColor);
    }

    public static final void drawArrow(int direction, long region, Layer layer) {
        pushRect(region, 0, 0);

        int cell = -1;

        // Only the single-bit types 1, 2, 4 and 8 pick a frame; any other type draws just the
        // packed rectangle.
        switch (direction) {
            case 1:
                cell = 0;
                break;
            case 2:
                cell = 3;
                break;
            case 4:
                cell = 2;
                break;
            case 8:
                cell = 1;
                break;
        }

        if (cell >= 0) {
            drawFrameAt(graphics, 32, 0, 0, cell);
        }

        popTranslate();
    }

    public static final void drawBox(int x, int y, int w, int h, int color, int accent, byte edges) {
        Graphics g = graphics;

        fillRectColored(g, x, y, w, h, color);

        g.setColor(accent);

        // bit 1: top, 2: bottom, 4: left, 8: right edge
        if ((edges & 1) != 0) {
            drawHorizontalLine(g, x, y, x + w);
        }

        if ((edges & 2) != 0) {
            drawHorizontalLine(g, x, y + h - 1, x + w);
        }

        if ((edges & 4) != 0) {
            drawVerticalLine(g, x, y, y + h);
        }

        if ((edges & 8) != 0) {
            drawVerticalLine(g,  x + w - 1, y, y + h);
        }
    }

    public static final void drawOutline(int x, int y, int w, int h, byte style) {
        Graphics g = graphics;

        int innerColor  = 0;
        int outerColor  = 0;

        switch (style) {
            case 0:
                innerColor = 0xb4e704;
                outerColor = 0x3f6a00;
                break;

            case 1: //yellow
                innerColor = 0xffcc00;
                outerColor = 0xee2200;
                break;

            case 2:
                innerColor = 0x99aaaa;
                outerColor = 0x445555;
                break;

            case 3: {
                innerColor = 0xb4e704;
                outerColor = 0x3f6a00;
            }
            break;

        }

        g.setColor(innerColor);

        drawRect(g, x + 1, y + 1, w - 3, h - 4);
        drawRect(g, x + 2, y + 2, w - 5, h - 4);

        g.setColor(outerColor);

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
    public static final void drawWindow(byte style, boolean filled, int fillColor) {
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
        session = createTransparentLayer();
        initLayer(session, 1, textPanelRegion(), 10, 8, 11);
        if (text != null) {
            session.setText(text);
        }
        if (findLayer() != null) {
            activateLayer();
        }
    }

    public static final void syncScroll() {
        if (lastScrollOffset != Layer.scrollOffset) {
            lastScrollOffset = Layer.scrollOffset;
        }
    }

    public static final void storeScroll() {
        lastScrollOffset = Layer.scrollOffset;
    }

    public static final String screenTitle() {
        int titleIndex;
        // Bits 16 to 23 of the table value select the title. Zero falls back to the current
        // state's label. Value 3 gives text 127.
        if ((titleIndex = getTableValue(0, currentScreen, 2) >> 16 & 0xFF) == 0) {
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

    public static String enemyName(int index) {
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
        return getString(125 + enabledLanguageCount);
    }

    public static String headerText() {
        return getString(132);
    }

    public static String detailText() {
        return describeActiveQuest();
    }

    public final String levelNameText() {
        return levelName();
    }

    public static String levelDescription() {
        // Level 0 reads text 125. Higher levels skip three texts, so enabledLanguageCount 1 reads 129 where
        // levelName reads 126.
        int textIndex = (enabledLanguageCount > 0) ? (enabledLanguageCount + 3) : enabledLanguageCount;
        return getString(125 + textIndex);
    }

    public final String rewardsText() {
        int experienceTotal = goldGained;
        int goldTotal = experienceGained;
        // The beaten enemy's experience and gold count only after a win (hasHeroWon, as endBattle
        // gives them) and only when gameMode is not 2. A bonus of 20 at 50 percent adds 20 + 10 = 30.
        // The percentage part truncates toward zero.
        if (((gameMode == 2) ? 1 : 0) == 0 && hasHeroWon()) {
            experienceTotal += opponent.experience + opponent.experience * PlayerState.bonusPercent(player.stats[6]) / 100;
            goldTotal += opponent.gold + opponent.gold * PlayerState.bonusPercent(player.stats[5]) / 100;
        }
        String experienceText = intToBuffer(experienceTotal).toString();
        String goldText = intToBuffer(goldTotal).toString();
        formatIntText(150);
        replacePlaceholder(textBuffer, 0, experienceText);
        replacePlaceholder(textBuffer, 1, goldText);
        // A negative skillTaught leaves out the two '|' characters and the skillTaught label entirely.
        if (skillTaught >= 0) {
            textBuffer.append('|').append('|');
            stringToBuffer(getString(152));
            replacePlaceholder(lineBuffer, 0, getString(362 + skillTaught));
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
        return describeActiveQuest();
    }

    public static final void appendQuestInfo(byte quest) {
        stringToBuffer(getString(474));
        replacePlaceholder(lineBuffer, 0, getString(422 + targetOf(quest)));
        replacePlaceholder(lineBuffer, 1, getString(219 + getQuestEnemy(quest)));
        replacePlaceholder(lineBuffer, 2, questRewardText(quest, true));
        replacePlaceholder(lineBuffer, 3, questRewardText(quest, false));
        textBuffer.append(lineBuffer.toString());
    }

    // A quest's two rewards (rewardOf), as text: textBuffer holds the quest's text meanwhile.
    public static String questRewardText(byte quest, boolean first) {
        return Integer.toString(rewardOf(quest, first));
    }

    public static String menuTitle() {
        return getString(142);
    }

    public static String noteText() {
        return describeActiveQuest();
    }

    public static String summaryText() {
        formatIntText(143);
        replacePlaceholder(textBuffer, 0, getSpeakerName(true));
        replacePlaceholder(textBuffer, 1, getSpeakerName(false));
        return textBuffer.toString();
    }

    public static String extraText() {
        return describeActiveQuest();
    }

    public final String getNewSpellsText() {
        return newSpellsText();
    }

    public static String newSpellsText() {
        stringToBuffer((String)null);
        int first = 1;
        for (int spell = 0; spell < 45; spell++) {
            // spellClassLevels holds two bytes per spell, hero class then level (/spellclassesandlevels), so the
            // 45 spells read 90 bytes. A spell is listed when its class is the hero's and its level is
            // above previousLevel and at most the hero's level: the spells the levels just gained teach.
            byte spellLevel = spellClassLevels[(spell << 1) + 1];
            if (spellClassLevels[spell << 1] == player.kind && spellLevel > player.previousLevel && spellLevel <= player.level) {
                lineBuffer.append("{h}");
                // Every item after the first is preceded by text 54, '|' and another "{h}". The
                // first item gets only "{h}".
                if (first == 0) {
                    lineBuffer.append(getString(54));
                    lineBuffer.append('|').append("{h}");
                }
                lineBuffer.append(getString(275 + spell));
                first = 0;
            }
        }
        formatIntText(156);
        replacePlaceholder(textBuffer, 0, lineBuffer.toString());
        return textBuffer.toString();
    }

    // Text panel mode 4, the spells of a battle: what the spell under the cursor does, in the list
    // of the side shown.
    public static final String battleSpellText() {
        return describeEffects(textBuffer, findBitIndex((enemySpellsShown ? opponent : player).equippedSpells, spellChoice, 45, 45, true));
    }

    public static final String textPanelContent() {
        switch (textPanelKind) {
            case 1:
                return getHeldQuestDetailText();
            case 2:
                return getSpellDetailText();
            case 3:
                return getString(388 + findBitIndex(player.knownSkills, skillOrEnemyChoice, 26, 26, true));
            case 4:
                return battleSpellText();
            case 5:
                return getClassDetailText();
            case 6:
            // Modes 6 and 7 share the same content. Unknown modes return null.
            case 7:
                return getStatDetailText();
        }
        return null;
    }

    // Packed panel region for the current textPanelKind.
    public static final long textPanelRegion() {
        switch (textPanelKind) {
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
        // Unknown modes use the same region as textPanelKind 1.
        return 7881823341838399L;
    }

    public static final void openTextPanel(int textPanelKind, int textPanelItem) {
        // The static textPanelKind must be set first, because textPanelRegion and textPanelContent both
        // read it. The parameter shadows the field. session must already exist, so
        // rebuildTextPanel has to run earlier.
        AppTHQpuqu.textPanelKind = textPanelKind;
        Layer session = AppTHQpuqu.session;
        long modeKey = textPanelRegion();
        int marginX = 10;
        int marginY = 8;
        int style = 11;
        session.packedRect = modeKey;
        session.width = unpackWidth(modeKey);
        session.height = unpackHeight(modeKey);
        session.bodyFont = marginX;
        session.headerFont = marginY;
        // Scroll state is reset before layout, so each opened panel starts at the top.
        Layer.scrollOffset = 0;
        Layer.selection = 0;
        Layer.hasLinesAbove = true;
        session.style = style;
        Layer.relayout();
        String text;
        // A textPanelKind with no content (null) leaves the panel's previous text in place.
        if ((text = textPanelContent()) != null) {
            AppTHQpuqu.session.setText(text);
        }
        AppTHQpuqu.textPanelItem = textPanelItem;
    }

    public static final boolean canScroll(boolean forward) {
        if (forward) {
            return Layer.hasMore();
        }
        return Layer.hasLinesAbove;
    }

    // Scrolls the panel at most once per 200 ms.
    public static final void autoScroll() {
        int elapsed;
        // lastStepTime holds the time of the last scroll step, so a held key steps only after more
        // than 200 ms. Forward wins when both keys are down, because of the return.
        if ((elapsed = getClockTime() - lastStepTime) > 200) {
            if (canScroll(true) && isDownPressed(false)) {
                session.scrollForward();
                lastStepTime = getClockTime();
                return;
            }
            if (canScroll(false) && isUpPressed(false)) {
                session.scrollBack();
                lastStepTime = getClockTime();
            }
        }
    }

    public static String ownedSpellName(int index) {
        return getString(275 + findBitIndex(player.spellBook, index, countBits(player.spellBook), 45, true));
    }

    public static int spellListKind() {
        return 2;
    }

    public static String skillName(int index) {
        return getString(362 + findBitIndex(player.knownSkills, index, 26, 26, true));
    }

    public static int skillListKind() {
        return 3;
    }

    public static int equippedSpellCount() {
        // Counts the opponent's equipped items while enemySpellsShown is set, and the player's
        // otherwise.
        PlayerState state = enemySpellsShown ? opponent : player;
        return countBits(state.equippedSpells);
    }

    public static String spellNameOrEmpty(int index) {
        // An index of -1 means no item and yields an empty name.
        if (index != -1) {
            return getString(275 + index);
        }
        return "";
    }

    public static final boolean isTextPanelDone() {
        Layer panel;
        // Also true when there is no active panel.
        if ((panel = findLayer()) != null && !Layer.hasLinesAbove) {
            return false;
        }
        return true;
    }

    public static int iconCode(int index) {
        int command;
        if ((command = getMenuItem(index)) == 39) {
            return 0x20005000 | getMusicLevel();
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
            drawArrow(1, upRegion, null);
        }
        if (firstRow < getChoiceCount() - visibleRows)
            drawArrow(4, downRegion, null);
    }

    public static final void drawMenuList(boolean alternate, boolean highlighted) {
        int visibleRows = min(getVisibleRows(), getChoiceCount());
        int listX = getListX(alternate);
        int listY = getListY(visibleRows);
        int rows;
        int firstRow;
        // Backgrounds are drawn in this pass, then the cursor highlight, then labels in a second
        // pass. This keeps text on top of the highlight. listFirstRow keeps the first drawn row
        // index.
        listFirstRow = firstRow = firstDrawnRow(rows = rowsToDraw(visibleRows));
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, rowBackgroundX(listX), listY, highlighted, true, false);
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
            if (!hidesListCursor()) {
                pushRect(563705874153492L, listX, cursorY);
                drawOutline(0, 0, screenWidth, screenHeight, (byte)3);
                popTranslate();
            }
            popTranslate();
        }
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, rowLabelX(listX), listY, highlighted, false, false);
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

        // Every pushRect and pushTranslate is matched by one popTranslate, including the background's
        // nested clip. An unmatched push would offset everything drawn after it.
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
            // A label equal to text 107 is replaced by gameLinkName.
            if (label.equals(getString(107))) {
                label = gameLinkName;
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
        int kind = getChoiceKind(0);
        int selected = getCurrentChoice();
        itemFirstRow = firstVisibleRow(7);
        int visibleRows = min(7, getChoiceCount());
        // This first call only pushes and pops regions and draws nothing. The arrows are drawn
        // after the frame by the second drawSideArrows call below, so they appear on top of it.
        drawSideArrows(selected, false);
        long l1 = 5348054631317611L; pushRect(5348054631317611L, 0, 0);
        drawWindow((byte)2, true, -1);
        if (showContent) {
            long l2 = 6755438104150028L; pushRect(6755438104150028L, 0, 0);
            drawText(8, title, 17);
            popTranslate();
            long l3 = 6192565460402246L; pushRect(6192565460402246L, 0, 0);
            for (int row = 0; row < visibleRows; row++) {
                drawItemRow(row + itemFirstRow, row, (row + itemFirstRow == selected));
            }
            popTranslate();
            drawScrollArrows(itemFirstRow, 23925463215046659L, 23925789632561155L, 7);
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
                    textBuffer.append(min(countBits(AppTHQpuqu.player.ownedSkills), 3));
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
        if (isLevelUpOverBattle())
            drawDivider(19, 114, 138);
    }

    private static final void drawSideArrows(int selected, boolean drawIcons) {
        if (isTrainingScreen()) {
            Graphics graphics = AppTHQpuqu.graphics;

            if (canLowerStat()) {
                // The arrows follow the selected row at 10 px per row, clamped to row 6.
                pushRect(42221358176731148L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawFrameAt(graphics, 33, 0, 6, 1);
                }
                popTranslate();
            }

            if (canRaiseWithPoints()) {
                pushRect(3096336413949964L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawFrameAt(graphics, 33, screenWidth - 15, 6, 0);
                }
                popTranslate();
            }
        }
    }

    /**
     * True only on screens 19 and 81, the level up over a won battle's backdrop.
     */
    private static final boolean isLevelUpOverBattle() {
        if (currentScreen != 19 && currentScreen != 81) {
            return false;
        }
        return true;
    }

    // The chosen row's cursor blinks: on and off for 256 ms each from the last change of choice.
    public static final boolean blinkOn() {
        return (getClockTime() - choiceMoveTime & 256) == 0;
    }

    private static final void drawItemRow(int index, int row, boolean selected) {
        Graphics graphics = AppTHQpuqu.graphics;
        int kind = getChoiceKind(index);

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
                int spellIndex = findBitIndex(owner.spellBook, index, countBits(owner.spellBook), 45, true);
                drawFrameAt(graphics, 15, iconX, iconY, isBitSet(state.equippedSpells, spellIndex) ? 1 : 0);
            } else {
                PlayerState state = AppTHQpuqu.player;
                int skillIndex = findBitIndex(AppTHQpuqu.player.knownSkills, index, 26, 26, true);
                // A skill marker appears only when the skill is equipped. It uses frame 1 when the
                // skill is also active.
                if (isBitSet(state.ownedSkills, skillIndex))
                    drawFrameAt(graphics, 15, screenWidth - 10, screenHeight - 10, AppTHQpuqu.player.isSkillActive(findBitIndex(AppTHQpuqu.player.knownSkills, index, 26, 26, true)) ? 1 : 0);
            }
            popTranslate();
        } else if (kind == 7 || kind == 6) {
            pushRect(32088254720049164L, 0, row * 10);
            formatStringText((String)null);
            textBuffer.append(AppTHQpuqu.player.stats[index]);
            drawText(8, textBuffer.toString(), 3);
            popTranslate();
            pushRect(36028912984522761L, 0, row * 10);
            // The price line starts with "*". Kind 7 uses statPointCost (skill points), while kind 6 uses
            // getTrainingCost (gold) with the stat's current value.
            formatStringText("*");
            if (kind == 7) {
                textBuffer.append(statPointCost(index));
            } else {
                textBuffer.append(getTrainingCost(index, AppTHQpuqu.player.stats[index]));
            }
            drawText(10, textBuffer.toString(), 3);
            popTranslate();
        }
    }

    public static final void drawDescriptionPanel(boolean enabled) {
        final long frameRect = 5348531372687433L;
        // Everything up to the final popTranslate is drawn relative to this frame.
        pushRect(frameRect, 0, 0);
        drawWindow((byte) 1, true, -1);
        if (enabled) {
            final Graphics gh = graphics;
            final int choice = getCurrentChoice();
            // Equipment details are shown only when the state base is 2.
            if (getChoiceKind(choice) == 2) {
                drawSpellNameAndMana(choice);
            }
            final Layer layer = session;
            pushRect(layer.packedRect, 0, 0);
            layer.draw(gh, 0, 0);
            popTranslate();
            drawPanelArrows();
        }
        popTranslate();

        if (isLevelUpOverBattle()) {
            drawDivider(19, 191, 138);
        }
    }

    /** Draws the scroll arrows of the main panel. */
    public static final void drawPanelArrows() {
        boolean enabled = canScroll(true);
        if (enabled) {
            drawArrow(8, 6474577299570693L, session);
        }
        enabled = canScroll(false);
        if (enabled) {
            drawArrow(2, 42221899341824005L, session);
        }
    }

    public static final void drawSpellNameAndMana(int index) {
        final Graphics gh = graphics;
        final long nameRect = 7881823341772822L;
        pushRect(nameRect, 0, 0);
        drawText(gh, 0, 0, screenWidth, screenHeight, ownedSpellName(index), 8, 8, 17);
        popTranslate();
        final long statsRect = 12948428754714631L;
        pushRect(statsRect, 0, 0);
        final PlayerState owner = player;
        int spellIndex = findBitIndex(owner.spellBook, index, countBits(owner.spellBook), 45, true);
        for (int i = 0; i < 4; i++) {
            pushRect(12948428750716935L, i * 22, 0);
            int y = (screenHeight >> 1) - 3;
            formatStringText(null);
            // spellManaCosts holds the mana of the four colours each spell needs. Spell 3, colour 2 is
            // index 14.
            textBuffer.append(spellManaCosts[(spellIndex << 2) + i]);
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

    public static final void drawSpellList(boolean passive, boolean isLeft, boolean hasCursor) {
        int shift = isLeft ? -73 : 73;
        long rect = isLeft ? 249113608330L : 25895946970988682L;
        // The list slides out by 73 px when passive, or when isLeft equals animating. Otherwise it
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
        // The rows must be drawn before the cursor frame, because drawSpellRow records the
        // selected row's listCursorX and listCursorY.
        for (int i = 0; i < count; i++) {
            drawSpellRow(i, passive, isLeft, hasCursor);
        }
        if (!passive && hasCursor) {
            pushRect(244818640920L, listCursorX, listCursorY);
            drawOutline(0, 0, screenWidth, screenHeight, (byte) 3);
            popTranslate();
        }
        popTranslate();
        if (!isAnimating() && !passive && hasCursor) {
            // The tooltip is centred on the list; for the right list it is moved left a full list
            // width.
            int x = unpackX(rect) + offset + (unpackWidth(rect) >> 1);
            if (!isLeft) {
                x -= unpackWidth(rect);
            }
            int y;
            // Rows past the third put the tooltip two rows (46 px) above the row, otherwise it
            // goes below. Row 3 gives y + 27, row 1 gives y + 41.
            if (spellChoice > 2) {
                y = unpackY(rect) + spellChoice * 23 + 4 - 46;
            } else {
                y = unpackY(rect) + spellChoice * 23 + 18;
            }
            pushRect(6881326L, x, y);
            drawWindow((byte) 1, true, -1);
            session.draw(graphics, 0, 0);
            popTranslate();
        }
    }

    public static final void drawMenuHeader(boolean left) {
        final Graphics gh = graphics;
        if (redrawBackgrounds) {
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
    public static final void drawSpellRowTile(int state) {
        fillPattern(20, state, 0);
    }

    private static final void drawSpellRow(int idx, boolean passive, boolean isLeft, boolean hasCursor) {
        boolean selected = idx == spellChoice && hasCursor;
        int spellIndex = -1;
        boolean active = false;
        // In battle mode 2, spellIndex stays -1, so no details are drawn and the row is never
        // marked active.
        if (gameMode != 2) {
            PlayerState owner = isLeft ? players[0] : players[1];
            spellIndex = findBitIndex(owner.equippedSpells, idx, 45, 45, true);
            active = spellIndex >= 0 && isBitSet(owner.castableSpells, spellIndex);
        }
        int x = isLeft ? 0 : 92;
        int y = idx * 23;
        pushRect(249113608215L, x, y);
        Graphics gh = graphics;
        drawSpellRowTile(active ? 1 : 0);
        if (!passive && hasCursor && spellIndex >= 0) {
            final long nameRect = 1689116153085960L;
            pushRect(nameRect, 0, 0);
            drawText(gh, 0, 0, screenWidth, screenHeight, spellNameOrEmpty(spellIndex), 10, 10, 20);
            popTranslate();
            pushRect(1407671241211912L, 1, 0);
            loadCost(spellIndex);
            for (int i = 0; i < 4; i++) {
                if (spellCost[i] > 0) {
                    pushRect(1407671237541896L, i * 19, 0);
                    formatStringText(null);
                    textBuffer.append(spellCost[i]);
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
            // drawSpellList reads these after the row loop to place the cursor frame.
            listCursorX = x;
            listCursorY = y;
        }
    }

    public static final void drawCarousel() {
        // Items are spaced 68 px apart and the current one lands at x = 0.
        int x = -skillOrEnemyChoice * 68;
        if (getTransitionTime() <= 300) {
            // While the transition time is at most 300, the offset eases from 68 to 0. At 150 it
            // is 34, and its sign follows direction bit 8 (a step back).
            x += (hasMoveDirection(8) ? -1 : 1) * (68 - getTransitionTime() * 68 / 300);
        }
        // Unlock bits are counted from 0 while i starts at 4. Locked entries pass -1 and get the
        // placeholder image.
        for (int i = 4; i < 4 + getChoiceCount(); i++) {
            drawCarouselItem(isBitSet(player.unlockedMask, i - 4) ? i - 4 : -1, x);
            x += 68;
        }
        final long frameRect = 15481407191449670L;
        pushRect(frameRect, 0, 0);
        drawOutline(0, 0, screenWidth, screenHeight, (byte) 3);
        popTranslate();
        drawCenteredText(getString(47), -1);
    }

    public static final void drawCarouselItem(int enemyIndex, int x) {
        pushRect(16044361439576132L, x, 0);
        drawWindow((byte) 2, true, -1);
        final long iconRect = 20829474696134692L;
        pushRect(iconRect, 0, 0);
        int image = 95;
        if (enemyIndex != -1) {
            image = 80 + enemyIndex;
            // Only the item at x = 0, the current one, gets the selected frame style.
            drawPortraitBackdrop(false, x == 0);
        }
        drawFrame(graphics, image, 0, 0);
        popTranslate();
        final long labelRect = 17451942480904203L;
        pushRect(labelRect, 0, 0);
        drawText(8, enemyIndex == -1 ? getString(57) : getChoiceLabel(enemyIndex), 3);
        popTranslate();
        popTranslate();
        // The hint is shown only when the current item is locked.
        if (enemyIndex == -1 && x == 0) {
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
        int count = heroPictureCount();
        for (byte i = 0; i < count; i++) {
            // Records the cell position before x and y advance for the next hero.
            if (i == questOrClassChoice) {
                selX = x;
                selY = y;
            }
            pushRect(4503685529141290L, x, y);
            if (i == questOrClassChoice) {
                drawPortraitBackdrop(true, true);
            } else {
                drawPortraitBackdrop(true, false);
            }
            drawWindow((byte) 2, false, -1);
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
        if (!panelFocused) {
            pushRect(4222206257594412L, selX, selY + scroll);
            drawOutline(0, 0, screenWidth, screenHeight, (byte) 3);
            popTranslate();
        }
        final long frameRect = 5348531372687433L;
        pushRect(frameRect, 0, 0);
        drawWindow((byte) 1, true, -1);
        final long nameRect = 7881823341772822L;
        pushRect(nameRect, 0, 0);
        drawText(8, heroName(questOrClassChoice), 17);
        drawText(8, getString(219 + (questOrClassChoice & 3)), 33);
        popTranslate();
        final Layer layer = session;
        pushRect(layer.packedRect, 0, 0);
        layer.draw(graphics, 0, 0);
        popTranslate();
        drawPanelArrows();
        if (panelFocused) {
            drawOutline(0, 0, screenWidth, screenHeight, (byte) 3);
        }
        // This closes the frame pushed before the name, so the name, panel and prompts all draw
        // inside it.
        popTranslate();
    }

    public static final void drawMenuBackdrop(boolean open) {
        drawScenery((getActiveMask() & 8) != 0);
    }

    public static final boolean isSceneryHidden() {
        // Normal means bits 4 and 8 of the active mask are both clear. In that case drawScenery
        // draws only the flat gradient.
        if ((getActiveMask() & 4) == 0 && (getActiveMask() & 8) == 0) {
            return true;
        }
        return false;
    }

    public static final void drawBackground() {
        drawGradient(0x51CCE1, 0x9DE3EE, 0, 208);
    }

    public static final void drawScenery(boolean moving) {
        if (isSceneryHidden()) {
            drawBackground();
        } else {
            // This pushed area is popped at the end of the scenery branch; every draw in between
            // is relative to it.
            pushTranslate(0, 0, 176, 208, 0, 0);
            if (!moving) {
                if (Settings.compactLayout) {
                    mapViewX = 168960;
                    mapViewY = 399360;
                } else {
                    mapViewX = 270336;
                    mapViewY = 212992;
                }
                // Unary minus binds before the shift, so this is (-mapViewY) >> 1. For the
                // non-compact layout that is -106496, which is -26 px.
                sceneryShiftY = -mapViewY >> 1;
            }
            // scenery positions are fixed point with 12 fraction bits
            int baseX = -(mapViewX >> 12);
            int baseY = -(mapViewY >> 12);
            int startX = 0;
            // The far layer's vertical offset is three times the base offset. Non-compact: -26 * 3
            // = -78, and drawClouds gets half of that, -39.
            int farY = (sceneryShiftY >> 12) * 3;
            if (moving) {
                // The far hills scroll at 3/8 of sceneryShiftX for parallax. For a speed of 80 px
                // that is -240 >> 3 = -30 px.
                startX = (-(sceneryShiftX >> 12) * 3 >> 3) + baseX;
            }
            final Graphics gh = graphics;
            drawGradient(0x51CCE1, 0x9DE3EE, 0, screenHeight - 246);
            drawClouds(moving, baseX, farY >> 1);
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
            int nearY = (sceneryShiftY >> 12) * 15 >> 3;
            if (moving) {
                // The near layer scrolls at 1/4 of sceneryShiftX, slower than the far layer's 3/8.
                startX = (-(sceneryShiftX >> 12) >> 2) + baseX;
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
            Particle.drawParticles(0);
            popTranslate();
        }
        if (moving && !menuAnimating && !isDialogState()) {
            drawMap();
        }
    }

    public static final void initClouds() {
        slideStates = new int[6];
        for (int i = 0; i < 6; i++) {
            // Spreads the six slideStates evenly over 352 px: 0, 58, 117, 176, 234 and 293, each plus
            // up to 21 px of jitter.
            resetCloud(i, (i * 176 << 1) / 6 + randomInt(22));
        }
    }

    public static final void drawClouds(boolean moving, int offsetX, int offsetY) {
        final Graphics gh = graphics;
        // Slides advance at most once every 50 ticks, however often the frame is drawn.
        boolean advance = getClockTime() > nextSlideTime && slidesMayAdvance();
        if (advance) {
            nextSlideTime = getClockTime() + 50;
        }
        for (int i = 0; i < 6; i++) {
            // packed as x (12 fraction bits) << 8 | frame << 4 | kind
            int kind = slideStates[i] & 0xf;
            int frame = (slideStates[i] & 0xf0) >> 4;
            // The arithmetic shift keeps the sign, so slideStates respawned to the left of the view
            // (negative x) still decode correctly.
            int x = slideStates[i] >> 8;
            int height = SlideData.heights[kind];
            int size = kind / 3;
            if (moving && advance) {
                x += SlideData.speeds[size];
                // Only x moves; masking with 0xff keeps the frame and kind bits from the old
                // value.
                slideStates[i] = x << 8 | 0xff & slideStates[i];
            }
            int image = 46 + size;
            // The limit is 352 px (1441792 in fixed point), twice the 176 px tile width. A slide
            // past it respawns up to 88 px left of the origin and is not drawn this frame.
            if (x > 352 << 12) {
                resetCloud(i, -randomInt(88));
            } else {
                drawFrameAt(gh, image, (x >> 12) + offsetX, screenHeight - height - offsetY, frame);
            }
        }
    }

    public static final void resetCloud(int index, int x) {
        int row = randomInt(3);
        // The kind is 0..8. drawClouds derives size as kind / 3, which picks image 46..48 and the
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
        slideStates[index] = x << 12 << 8 | frame << 4 | kind;
    }

    public static final void drawDetails(PlayerState info) {
        final Graphics gh = graphics;
        final long panelRect = 1125925687591034L;
        pushRect(panelRect, 0, 0);
        drawWindow((byte) 1, true, -1);
        final long iconRect = 2814797013778468L;
        pushRect(iconRect, 0, 0);
        boolean framed;
        // Heroes are always framed; other entries are framed only for type 17.
        if (!info.isHero()) {
            framed = info.kind == 17;
        } else {
            framed = true;
        }
        drawPortraitBackdrop(framed, true);
        if (info.isHero()) {
            drawFrame(gh, 72 + getHeroPicture(), 0, 0);
        } else if (info.hasPortrait()) {
            // Item icons are offset by 4, matching the carousel, where image 80 is the first item.
            drawFrame(gh, 80 + (getEnemyImageKind(info.kind) - 4), 0, 0);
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
            int nextLevelExperience = 0;
            String nextLevelText = null;
            // The experience the next level needs is shown only below level 20; 0 hides the line.
            if (info.level < 20) {
                if ((nextLevelExperience = levelThreshold(info.level)) != 0) {
                    nextLevelText = intToBuffer(nextLevelExperience).toString();
                }
            }
            drawFrame(gh, 34, 0, 0);
            formatStringText(" ").append(info.experience).append(' ');
            drawString(10, textBuffer.toString(), 8, 7, 36);
            // The gold icon (frame 35) follows the measured experience text plus a 1 px gap.
            int x = 8 + (measureText(10, textBuffer.toString()) + 1);
            drawFrame(gh, 35, x, 0);
            x += 8;
            formatStringText(" ").append(info.gold);
            drawString(10, textBuffer.toString(), x, 7, 36);
            if (nextLevelExperience != 0) {
                formatIntText(12);
                replacePlaceholder(textBuffer, 0, nextLevelText);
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
        messageSliding = false;
        final Graphics gh = graphics;
        if (msg == null) {
            // A null message draws only when timer 1 has layer 0 off, or timer 100 has more than
            // 1000 left.
            if (!(currentScreen == 1 && !isEffectsEnabled() || currentScreen == 100 && getElapsedTime() > 1000)) {
                return;
            }
            if (Settings.compactLayout) {
            }
            pushRect(11534398L, 0, 0);
            drawFrame(gh, 17, screenWidth >> 1, screenHeight >> 1);
        } else {
            final long textRect = 11534544L;
            pushRect(textRect, 0, 0);
            final int headerFont = getMessageFont();
            final int bodyFont = getMessageFont();
            if (menuClosing && !isEffectsEnabled() && getElapsedTime() <= (drawingLevelUp ? 2550 : 1550)) {
                messageSliding = true;
                // The message rises as it ages: y 89 at first, 69 after 1550 ms.
                final int y = 69 + (1550 - getElapsedTime()) * 20 / 1550;
                drawText(gh, 0, y, screenWidth, screenHeight, msg, headerFont, bodyFont, 17);
                if (drawingLevelUp) {
                    final int offsetY = y + getLineHeight(headerFont);
                    // More than one level gained since previousLevel shows text 49 with the number of
                    // levels; one level shows text 48.
                    final boolean severalLevels = player.level - player.previousLevel > 1;
                    formatIntText(severalLevels ? 49 : 48);
                    if (severalLevels) {
                        replacePlaceholderNumber(textBuffer, 0, player.level - player.previousLevel);
                    }
                    drawText(gh, 0, offsetY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                    final int nextY = offsetY + getLineHeight(8);
                    formatIntText(50);
                    replacePlaceholderNumber(textBuffer, 0, player.level);
                    drawText(gh, 0, nextY, screenWidth, screenHeight, textBuffer.toString(), 8, 8, 17);
                }
            }
        }
        popTranslate();
    }

    public static final void drawCenteredText(String msg, int font) {
        if (msg != null) {
            final long textRect = 11534398L;
            pushRect(textRect, 0, 0);
            drawText(graphics, 0, 0, screenWidth, screenHeight, msg,
                    font == -1 ? getMessageFont() : font, font == -1 ? getMessageFont() : font, 3);
            popTranslate();
        }
    }

    public static final int getMessageFont() {
        return 9;
    }

    /** Lays out the text box inside the packed rectangle, shrinking it to the text where asked. */
    public static final void layoutText(long region, int titleFont, int font, String text, boolean fitHeight, boolean fitWidth) {
        final int w = unpackWidth(region), h = unpackHeight(region);
        // Adds one line height below the measured text.
        textBoxTextHeight = wrapLines(w, h, text, titleFont, font) + getLineHeight(font);
        // The box is at least two title lines tall.
        final int boxHeight = max(getLineHeight(titleFont) << 1, textBoxTextHeight);
        final int textWidth = measureText(titleFont, text);
        textBoxX = unpackX(region);
        textBoxY = unpackY(region);
        textBoxWidth = w;
        textBoxHeight = h;
        textClipped = false;
        if (fitWidth && textWidth < w) {
            textBoxWidth = min(textBoxWidth, textWidth);
            // Shrinks the box to the text and centres it. For w=100 and text 60, the left edge
            // moves by 20.
            textBoxX += (w >> 1) - (textBoxWidth >> 1);
            if (w != textBoxWidth) {
                // Set whenever the box was shrunk; showNotice then draws plain text instead of the
                // panel.
                textClipped = true;
            }
        }
        if (fitHeight && boxHeight < h) {
            textBoxHeight = min(textBoxHeight, boxHeight);
            textBoxY += (h >> 1) - (textBoxHeight >> 1);
            if (h != textBoxHeight) {
                textClipped = true;
            }
        }
    }

    public static final boolean isBoxShrunk() {
        return textClipped;
    }

    public static final void showNotice(String text, byte icon, boolean fit, int offsetY) {
        layoutText(7881428204847235L, 8, 10, text, fit, fit);
        drawNotice(icon, offsetY);
        Layer panel = findLayer();
        // This early return skips both the clip and the noticeAnchor reset below.
        if (!isBoxShrunk() && panel != null) {
            if (Layer.hasMore()) {
                drawArrow(1, 23925488984850435L, panel);
            }
            panel.draw(graphics, 0, 0);
            if (Layer.hasLinesAbove) {
                drawArrow(4, 23926073100402691L, panel);
            }
            return;
        }
        setClip(0, offsetY, 0, 0);
        // noticeAnchor overrides the anchor once; -1 means the default of 3, and it is reset after
        // use.
        drawText(graphics, 0, 0, screenWidth, screenHeight, text, 8, 10, noticeAnchor != -1 ? noticeAnchor : 3);
        noticeAnchor = -1;
        popTranslate();
    }

    public static final void drawNotice(byte icon, int offsetY) {
        // The 16 by 18 icon is centred on the text box origin plus offsetY.
        setClip(-8, -9 + offsetY, 16, 18);
        drawWindow(icon, true, -1);
        popTranslate();
    }

    /** Pushes a clip relative to the current text box. */
    public static final void setClip(int x, int y, int w, int h) {
        int left = textBoxX + x;
        int top = textBoxY + y;
        // w and h grow the text box size, and the translation moves to its corner.
        pushTranslate(left, top, textBoxWidth + w, textBoxHeight + h, left, top);
    }

    public static final void drawSoftKeyBar() {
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

    public static final void drawSoftKeys() {
        if (!menuClosing) {
            AppTHQpuqu.drawSoftKeyBar();
        }
        if (!AppTHQpuqu.isPaused()) {
            String leftLabel = AppTHQpuqu.getLeftCommandLabel();
            String rightLabel = AppTHQpuqu.getRightCommandLabel();
            // The bar's rect (y 195) stays pushed while the left label (x 5) and the right label (x 88)
            // are drawn in rects of their own; the last pop closes it.
            AppTHQpuqu.pushRect(837530157069L, 0, 0);
            AppTHQpuqu.pushRect(1408212407615500L, 0, 0);
            AppTHQpuqu.drawText(8, leftLabel, 6);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.pushRect(24770635474665484L, 0, 0);
            AppTHQpuqu.drawText(8, rightLabel, 10);
            AppTHQpuqu.popTranslate();
            AppTHQpuqu.popTranslate();
        }
    }

    public static final void drawProgressPanel(String text) {
        AppTHQpuqu.pushRect(10133511485259788L, 0, 0);
        AppTHQpuqu.drawText(8, text, 3);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.pushRect(18296337345609736L, 0, 0);
        int progress = AppTHQpuqu.loadProgress[1];
        int total = AppTHQpuqu.loadProgress[0];
        // A zero total would divide by zero below, so the bar is drawn full instead.
        if (total == 0) {
            progress = 1;
            total = 1;
        }
        // Bar width is one eighth of the screen plus seven eighths scaled by
        // loadProgress[1]/loadProgress[0]. For example, width 160 at 1 of 2 gives 20 + 140 / 2 = 90; at 2
        // of 2 it gives 160; at 0 it gives 20.
        Graphics graphics = AppTHQpuqu.graphics;
        // width of the filled part of the progress bar
        int barWidth = (screenWidth >> 3) + (screenWidth * progress * 7 >> 3) / total;
        AppTHQpuqu.drawScreenBox(0, false);
        AppTHQpuqu.fillRectColored(graphics, 1, 1, screenWidth - 3, screenHeight - 3, 3355443);
        AppTHQpuqu.drawVLineColored(graphics, 1, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawVLineColored(graphics, screenWidth - 2, 1, screenHeight - 2, 4473924);
        AppTHQpuqu.drawHLineColored(graphics, 2, screenHeight - 2, screenWidth - 3, 4473924);
        AppTHQpuqu.drawVLineColored(graphics, 1, 2, 3, 3355443);
        AppTHQpuqu.drawVLineColored(graphics, screenWidth - 2, 2, 3, 3355443);
        AppTHQpuqu.fillRectColored(graphics, 2, 2, screenWidth - 4, 2, 2236962);
        AppTHQpuqu.drawVLineColored(graphics, 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawVLineColored(graphics, barWidth - 1, 1, screenHeight - 3, 1162222);
        AppTHQpuqu.drawHLineColored(graphics, 1, screenHeight - 2, barWidth - 1, 1162222);
        AppTHQpuqu.drawHLineColored(graphics, 2, 1, barWidth - 2, 1136025);
        AppTHQpuqu.drawHLineColored(graphics, 2, 4, barWidth - 2, 21896);
        AppTHQpuqu.drawHLineColored(graphics, 2, 5, barWidth - 2, 1149115);
        AppTHQpuqu.fillRectColored(graphics, 2, 2, barWidth - 3, 2, 2241382);
        AppTHQpuqu.drawVLineColored(graphics, 1, 2, 3, 1136025);
        AppTHQpuqu.drawVLineColored(graphics, barWidth - 1, 2, 3, 1136025);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawDialogue(boolean noText) {
        boolean speakerLeft = AppTHQpuqu.getTableValue(AppTHQpuqu.stepTable(activeQuest), AppTHQpuqu.getCurrentStep(), 2) != 0;
        // Thresholds differ: the main screen needs more than 400 of remaining time, the icons 150
        // or more, or an unblocked move.
        if (AppTHQpuqu.getElapsedTime() > 400) {
            AppTHQpuqu.drawMessageBox(noText, true, speakerLeft, false);
        }
        if (AppTHQpuqu.getElapsedTime() >= 150 || !AppTHQpuqu.isFirstStep()) {
            AppTHQpuqu.drawSpeakerPortrait(speakerLeft, true);
            // The other speaker's portrait and name appear only when column 3 of the step's row is not
            // negative.
            if (AppTHQpuqu.getTableValue(AppTHQpuqu.stepTable(activeQuest), AppTHQpuqu.getCurrentStep(), 3) >= 0) {
                AppTHQpuqu.drawSpeakerPortrait(!speakerLeft, false);
            }
            AppTHQpuqu.drawSpeakerName(speakerLeft, true);
            if (AppTHQpuqu.getTableValue(AppTHQpuqu.stepTable(activeQuest), AppTHQpuqu.getCurrentStep(), 3) >= 0) {
                AppTHQpuqu.drawSpeakerName(!speakerLeft, false);
            }
        }
    }

    public static final void drawMessageBox(boolean noText, boolean showTail, boolean tailLeft, boolean noticeLayout) {
        // Nothing is drawn when both noText and noticeLayout are set.
        if (noText && noticeLayout) {
            return;
        }
        String title = null;
        if (!noText) {
            title = AppTHQpuqu.screenTitle();
            AppTHQpuqu.layoutText(noticeLayout ? 7881428204847235L : 5911060419051570L, 0, 0, title, true, true);
        }
        Graphics graphics = AppTHQpuqu.graphics;
        if (noticeLayout) {
            title = AppTHQpuqu.screenTitle();
            if (AppTHQpuqu.isBoxShrunk()) {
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
        if (!noText) {
            if (!AppTHQpuqu.isBoxShrunk() && layer != null) {
                AppTHQpuqu.pushRect(noticeLayout ? 7881428204847235L : 5911060419051570L, 0, 0);
                layer.draw(AppTHQpuqu.graphics, 0, 0);
                AppTHQpuqu.popTranslate();
            } else {
                AppTHQpuqu.setClip(0, 0, 0, 0);
                AppTHQpuqu.drawText(AppTHQpuqu.graphics, 0, 0, screenWidth, screenHeight, title, 0, 0, 3);
                AppTHQpuqu.popTranslate();
            }
            if (showTail) {
                AppTHQpuqu.pushRect(tailLeft ? 8444575719227400L : 39406823157399560L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 60, 0, 0, tailLeft ? 0 : 1);
                AppTHQpuqu.popTranslate();
            }
        } else {
            AppTHQpuqu.storeScroll();
        }
        if (!AppTHQpuqu.isBoxShrunk() && layer != null) {
            if (Layer.hasMore()) {
                AppTHQpuqu.pushRect(noticeLayout ? 23925488984850435L : 23925441740210179L, 0, 0);
                AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 0);
                AppTHQpuqu.popTranslate();
            }
            // When Layer.hasLinesAbove is false, the second marker and its popTranslate are skipped,
            // which matches its own pushRect being skipped.
            if (!Layer.hasLinesAbove) {
                return;
            }
            AppTHQpuqu.pushRect(noticeLayout ? 23926073100402691L : 23925677963411459L, 0, 0);
            AppTHQpuqu.drawFrameAt(graphics, 63, 0, 0, 2);
            AppTHQpuqu.popTranslate();
        }
    }

    private static final void drawSpeakerPortrait(boolean left, boolean speaking) {
        AppTHQpuqu.pushRect(left ? 3659539771883562L : 35466212140187690L, 0, 0);
        AppTHQpuqu.drawPortraitBox(speaking);
        AppTHQpuqu.popTranslate();
    }

    private static final void drawSpeakerName(boolean left, boolean speaking) {
        AppTHQpuqu.pushRect(left ? 563495418069016L : 32370167786373144L, 0, 0);
        AppTHQpuqu.drawText(graphics, 0, 0, screenWidth, screenHeight, AppTHQpuqu.getSpeakerName(speaking), 8, 8, 1 | 0x10);
        AppTHQpuqu.popTranslate();
    }

    public static final int getMenuOffset() {
        int n = AppTHQpuqu.getCellPixel(player.location, false);
        // Returns -52 when the player's cell pixel is below 104, else 52.
        return 52 * (n < 104 ? -1 : 1);
    }

    public static void handleNavigation() {
        boolean usesArrows = AppTHQpuqu.currentScreen == 45;
        int count = AppTHQpuqu.getChoiceCount();
        int previous = AppTHQpuqu.getCurrentChoice();
        int choice = usesArrows ? AppTHQpuqu.moveIndexLeftRight(previous, count, false) : AppTHQpuqu.moveIndexUpDown(previous, count, false);
        if (previous != choice) {
            boolean backward;
            if (count == 2) {
                backward = choice == 0;
            } else {
                // True when the move went backward, counting wrap-around. With limit 5, 4 -> 0
                // counts as forward and 0 -> 4 as backward. With only two values, landing on 0
                // counts as backward.
                backward = !(previous <= choice && (previous != 0 || choice != count - 1) || choice == 0 && previous == count - 1);
            }
            AppTHQpuqu.requestRepaint(true);
            // Under key input, a choice equal to getVisibleRows keeps the earlier choiceMoveTime rather than
            // restarting it.
            boolean keepMoveTime = !usesArrows && AppTHQpuqu.getCurrentChoice() == AppTHQpuqu.getVisibleRows();
            if (usesArrows) {
                // Direction bits read later through hasMoveDirection: arrow input sets 8 or 2, key input
                // sets 1 or 4.
                AppTHQpuqu.recordChoiceMove(backward ? 8 : 2, keepMoveTime);
            } else {
                AppTHQpuqu.recordChoiceMove(backward ? 1 : 4, keepMoveTime);
            }
            // A limit of 0 sets the value directly; otherwise it goes through setChoiceAndOpenPanel.
            if (AppTHQpuqu.getChoiceKind(choice) == 0) {
                AppTHQpuqu.setCurrentChoice(choice);
                return;
            }
            AppTHQpuqu.setChoiceAndOpenPanel(choice);
        }
    }

    public static final boolean updateSelectionState() {
        int choice;
        // lastChoice holds the value recorded by the last recordChoiceMove, so this only fires once per
        // change. recordChoiceMove records the new value again.
        if ((choice = AppTHQpuqu.getCurrentChoice()) != lastChoice) {
            int count;
            boolean backward;
            if ((count = AppTHQpuqu.getChoiceCount()) == 2) {
                backward = choice == 0;
            } else {
                backward = !(lastChoice <= choice && (lastChoice != 0 || choice != count - 1) || choice == 0 && lastChoice == count - 1);
            }
            AppTHQpuqu.recordChoiceMove(backward ? 1 : 4, keepChoiceMoveTime || AppTHQpuqu.getCurrentChoice() >= AppTHQpuqu.getVisibleRows() - 1);
            // keepChoiceMoveTime is a one-shot request to keep choiceMoveTime. It is cleared after its first use.
            keepChoiceMoveTime = false;
            return true;
        }
        return false;
    }

    /**
     * Stores the direction bits and the current choice. When keepMoveTime is false it restarts choiceMoveTime
     * from the current frame time.
     */
    public static final void recordChoiceMove(int direction, boolean keepMoveTime) {
        choiceMoveDirection = direction;
        lastChoice = AppTHQpuqu.getCurrentChoice();
        if (!keepMoveTime) {
            choiceMoveTime = AppTHQpuqu.getClockTime();
        }
    }

    public static final boolean hasMoveDirection(int direction) {
        if ((choiceMoveDirection & direction) != 0) return true;
        return false;
    }

    // Milliseconds since recordChoiceMove last restarted choiceMoveTime: the carousel of screen 45 slides
    // for the first 300.
    public static final int getTransitionTime() {
        return getClockTime() - choiceMoveTime;
    }

    public static final void showPrompt(String message, boolean bl) {
        AppTHQpuqu.drawMenuBackdrop(bl);
        AppTHQpuqu.drawMessage(message);
        AppTHQpuqu.drawSoftKeys();
    }

    // A text panel has the focus over the screen, as on the hero's choice.
    public static boolean isPanelFocused() {
        return panelFocused;
    }

    public static boolean isUnlocked() {
        // Autoplay locks the interactive parts drawn by the refresh and prompt methods.
        if (AppTHQpuqu.messageSliding) return false;
        return true;
    }

    public static final int getMaxValue() {
        return Integer.MAX_VALUE;
    }

    public static final void drawBestiaryScreen() {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showPrompt(AppTHQpuqu.getString(13), false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawCarousel();
    }

    public static final void drawHeroChoiceScreen() {
        if (AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showPrompt(null, false);
        }
        if (!AppTHQpuqu.isUnlocked()) return;
        AppTHQpuqu.drawHeroSelect();
    }

    public static final void drawMenuScreen(String message, boolean overBoard, boolean highlighted, boolean alternate, boolean bl4) {
        boolean choiceMoved = AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            if (overBoard) {
                AppTHQpuqu.drawBattleScreen(true);
            } else {
                AppTHQpuqu.showPrompt(message, bl4);
            }
        }
        // The list is drawn when the selection changed or the screen is ready, and either there
        // are no cards outside autoplay or bit 4 of the active mask is set.
        if ((choiceMoved || AppTHQpuqu.isInputBlocked()) && (!AppTHQpuqu.messageSliding && !AppTHQpuqu.hasWaitingHint() || (AppTHQpuqu.getActiveMask() & 4) != 0)) {
            AppTHQpuqu.drawMenuList(alternate, highlighted);
        }
    }

    public static final void drawListScreen(String message, String title, boolean overBattle, boolean bl2) {
        AppTHQpuqu.updateSelectionState();
        if (AppTHQpuqu.isInputBlocked()) {
            if (overBattle) {
                AppTHQpuqu.drawBattleBackdrop(true);
                AppTHQpuqu.drawMessage(message);
            } else {
                AppTHQpuqu.showPrompt(message, bl2);
            }
            if (AppTHQpuqu.isUnlocked()) {
                AppTHQpuqu.drawItemScreen(title, true);
                AppTHQpuqu.drawDescriptionPanel(true);
            }
            AppTHQpuqu.drawSoftKeys();
        }
    }

    public static final void drawPromptOrBoard(String message, boolean overBoard, boolean bl2) {
        if (overBoard) {
            AppTHQpuqu.drawBattleScreen(true);
            return;
        }
        AppTHQpuqu.showPrompt(message, bl2);
    }

    public static final void drawTitleNoticeScreen(String message, boolean overBoard, byte icon, boolean fit, int offsetY, boolean bl3) {
        if (AppTHQpuqu.isInputBlocked()) {
            if (overBoard) {
                AppTHQpuqu.drawBattleScreen(true);
            } else {
                AppTHQpuqu.showPrompt(message, bl3);
            }
        }
        if (AppTHQpuqu.isUnlocked() && AppTHQpuqu.isInputBlocked()) {
            AppTHQpuqu.showNotice(AppTHQpuqu.screenTitle(), icon, fit, offsetY);
        }
    }

    public static final void drawNoticeScreen(String message, String text, boolean overBoard, boolean fit, byte icon, boolean bl3) {
        if (AppTHQpuqu.isInputBlocked()) {
            if (overBoard) {
                AppTHQpuqu.drawBattleScreen(true);
            } else {
                AppTHQpuqu.showPrompt(message, bl3);
            }
        }
        if (!AppTHQpuqu.hasWaitingHint() && AppTHQpuqu.isInputBlocked()) {
            // A null second text falls back to the screen title.
            if (text != null) {
                AppTHQpuqu.showNotice(text, icon, fit, 0);
                return;
            }
            AppTHQpuqu.showNotice(AppTHQpuqu.screenTitle(), icon, fit, 0);
        }
    }

    public static final void drawProgressScreen(String text, boolean withBackdrop, boolean overBoard, boolean bl3) {
        // dialogConfirmed is set only for the duration of this drawing.
        dialogConfirmed = true;
        if (withBackdrop) {
            if (AppTHQpuqu.isInputBlocked()) {
                if (overBoard) {
                    AppTHQpuqu.drawBattleScreen(true);
                } else {
                    AppTHQpuqu.showPrompt(null, bl3);
                }
                AppTHQpuqu.dimScreen(AppTHQpuqu.getElapsedTime() > 150 ? 1 : 0);
            }
        } else {
            // Without a prompt, the screen is cleared to black before the panel.
            AppTHQpuqu.graphics.setColor(0);
            AppTHQpuqu.fillRect(graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        }
        AppTHQpuqu.drawProgressPanel(text);
        dialogConfirmed = false;
    }

    public static final void dimScreen(int level) {
        // A redraw is requested only on the 0 -> 1 transition.
        if (dimLevel == 0 && level == 1) {
            AppTHQpuqu.requestRepaint(true);
        }
        dimLevel = level;
        AppTHQpuqu.fillPattern(62, level, 0);
    }

    // A quest's step: the place behind, the speakers and the step's text in the message box.
    public static final void drawQuestStep() {
        AppTHQpuqu.drawQuestStepScreen(false, false);
    }

    public static final void drawQuestStepScreen(boolean noText, boolean bl2) {
        AppTHQpuqu.showPrompt(null, bl2);
        // Strictly above 150 here, so at exactly 150 with the move blocked the dim level is 0
        // while drawDialogue still draws the icons.
        boolean dimmed = AppTHQpuqu.getElapsedTime() > 150 || !AppTHQpuqu.isFirstStep();
        int level = dimmed ? 1 : 0;
        AppTHQpuqu.dimScreen(level);
        AppTHQpuqu.drawDialogue(noText);
        AppTHQpuqu.drawSoftKeys();
    }

    public static final void drawBattleScreen(boolean passive) {
        AppTHQpuqu.drawBattleBackdrop(true);
        AppTHQpuqu.drawBattleBoard(passive);
        // Particle layer 0 draws beneath the floating labels and layer 1 above them.
        Particle.drawParticles(0);
        minLabelY = 0;
        Graphics g = AppTHQpuqu.graphics;
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        int now = AppTHQpuqu.battleClock.elapsed;
        labelsBottom = 0;
        for (int n = 0; n < entryCount; n++) {
            int[] label = labelData[n];
            if (now != labelClockTick) {
                // Label y is fixed point with 12 fraction bits, so each battleClock change lifts the
                // label by 8192 >> 12 = 2 pixels. It moves at most once per frame, because
                // labelClockTick is only updated after the loop.
                label[4] -= 8192;
            }
            int labelY = label[4] >> 12;
            // labelsBottom is taken before the expiry test, so a label expiring this frame still
            // counts toward it.
            if (label[5] == 0) {
                labelsBottom = AppTHQpuqu.max(labelsBottom, labelY + AppTHQpuqu.getLineHeight(label[2]));
            }
            // A label stays while battleClock minus its start is within its lifetime and its top is not
            // above the panel. Otherwise it is removed right here.
            if (now - label[0] <= label[1] && labelY >= 0) {
                int font = label[2];
                int textWidth = AppTHQpuqu.measureText(font, labelTexts[n]);
                AppTHQpuqu.drawText(g, label[3] - (textWidth >> 1), labelY, screenWidth, screenHeight, labelTexts[n], font, font, 0x10 | (textWidth >= screenWidth - 2 ? 1 : 4));
            } else {
                // expired label: move the last one into its slot
                int slot = n;
                entryCount--;
                boolean moved;
                if (entryCount > slot) {
                    labelTexts[slot] = labelTexts[entryCount];
                    for (int k = 0; k < 6; k++) {
                        labelData[slot][k] = labelData[entryCount][k];
                    }
                    labelData[entryCount][1] = 0;
                    labelData[entryCount][0] = 0;
                    moved = true;
                } else {
                    moved = false;
                }
                if (moved) {
                    n--;
                }
            }
        }
        labelClockTick = now;
        AppTHQpuqu.popTranslate();
        Particle.drawParticles(1);
        if (AppTHQpuqu.hasWaitingHint() && AppTHQpuqu.isHintBoxScreen()) {
            AppTHQpuqu.dimScreen(1);
            AppTHQpuqu.drawMessageBox(true, false, false, true);
        }
        AppTHQpuqu.drawSoftKeys();
    }

    public static final void drawBattleBackdrop(boolean fullScreen) {
        // Pattern frame 2 while turnState is set, 1 within 300 ticks of turnStartTime, else 0.
        // currentScreen 19 or 81 forces 0.
        int cell = turnState == 0 ? (AppTHQpuqu.battleClock.elapsed - turnStartTime <= 300 ? 1 : 0) : 2;
        if (AppTHQpuqu.currentScreen == 19 || AppTHQpuqu.currentScreen == 81) {
            cell = 0;
        }
        if (fullScreen) {
            AppTHQpuqu.pushTranslate(0, 0, 176, 214, 0, 0);
            AppTHQpuqu.fillPattern(36, cell, 0);
            AppTHQpuqu.popTranslate();
        }
        AppTHQpuqu.pushRect(837530157062L, 0, 0);
        AppTHQpuqu.fillPattern(36, cell, -16);
        AppTHQpuqu.popTranslate();
    }

    public static String getAnimLabel() {
        // Variant 0 maps to string 134, 1 to 133, and any other value to 132.
        return AppTHQpuqu.getString(skillOrEnemyChoice == 0 ? 134 : skillOrEnemyChoice == 1 ? 133 : 132);
    }

    public static final void loadGameLink() {
        String linkEnabled;
        // The comparison is case-sensitive, so only the exact text TRUE enables the link.
        // gameLinkUrl stays null if GameUrl- for this key is absent.
        if ((linkEnabled = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(linkEnabled)) {
            gameLinkEnabled = true;
            String language = AppTHQpuqu.getTextResourceName();
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(language).toString());
            String linkName;
            if ((linkName = instance.getAppProperty(new StringBuffer().append("GameLinkName-").append(language).toString())) != null) {
                // Only the link name goes through escape decoding; the URL is used as read.
                gameLinkName = AppTHQpuqu.decodeUnicodeEscapes(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static boolean isGameLinkEnabled() {
        return gameLinkEnabled;
    }

    public final void openGameLink() {
        try {
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served. gameLinkText picks its message from this. Any exception leaves gameLinkMustExit
            // unchanged.
            gameLinkMustExit = platformRequest(gameLinkUrl);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public static void runPendingAction() {
        AppTHQpuqu.queueStopMarker();
    }

    public final void flushQueue() {
        AppTHQpuqu.processEvents();
    }

    public static String gameLinkText() {
        AppTHQpuqu.formatStringText(null);
        if (gameLinkMustExit) {
            textBuffer.append(AppTHQpuqu.getString(612));
        } else {
            textBuffer.append(AppTHQpuqu.getString(611));
        }
        // Placeholder 0 is filled with the link URL.
        AppTHQpuqu.replacePlaceholder(textBuffer, 0, gameLinkUrl);
        return textBuffer.toString();
    }

    public static boolean slidesMayAdvance() {
        return true;
    }

    public static void releaseResources() {
        AppTHQpuqu.shutdown();
    }

    public static final boolean hidesListCursor() {
        return false;
    }

    public static final boolean dimsBoardWithoutHint() {
        return false;
    }

    public static final int getListX(boolean alternate) {
        if (AppTHQpuqu.isStateSixteen()) {
            return AppTHQpuqu.mapListX();
        }
        if (alternate) return 0;
        return 73;
    }

    public static final int getListY(int rows) {
        if (!AppTHQpuqu.isStateSixteen()) return 0;
        return AppTHQpuqu.mapListY(rows) + 3;
    }

    public static final int rowsToDraw(int visibleRows) {
        return visibleRows;
    }

    public static final int rowBackgroundX(int listX) {
        return listX;
    }

    public static final int firstDrawnRow(int rows) {
        return AppTHQpuqu.firstVisibleRow(AppTHQpuqu.getVisibleRows());
    }

    public static final int rowLabelX(int listX) {
        return listX;
    }

    public static final int currentListChoice() {
        return AppTHQpuqu.getCurrentChoice();
    }

    public static final int choiceLimitAt(int index) {
        return AppTHQpuqu.getChoiceKind(index);
    }

    public static final String choiceLabelAt(int index) {
        return AppTHQpuqu.getChoiceLabel(index);
    }

    public static void queueCommand78() {
        AppTHQpuqu.setPendingCommand(78);
    }

    public static void sendCommand78() {
        AppTHQpuqu.setPendingCommand(78);
    }

    public static final void drawBattleBoard(boolean active) {
        AppTHQpuqu.renderPending();
        AppTHQpuqu.drawBoardGems(true, false);
        AppTHQpuqu.drawCursorLayer();
        AppTHQpuqu.drawMoveHint();
        AppTHQpuqu.drawSpellLists(active);
        // Drawing layers 3 and 4 also ends the wait for input.
        if (Settings.drawSidePanels) {
            AppTHQpuqu.drawLayer(3);
            AppTHQpuqu.drawLayer(4);
            redrawBackgrounds = false;
        }
        if (!animationDone) return;
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        AppTHQpuqu.drawText(8, AppTHQpuqu.getString(2), 3);
        AppTHQpuqu.popTranslate();
    }

    public static final void drawBoardBackground() {
        Graphics graphics = AppTHQpuqu.graphics;
        AppTHQpuqu.drawDivider(17, 196, 142);
        AppTHQpuqu.pushRect(4785315131555981L, 0, 0);
        graphics.setColor(0);
        AppTHQpuqu.fillRect(graphics, 0, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, 0, screenHeight - 2, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 6, 0, 6, 6);
        AppTHQpuqu.fillRect(graphics, screenWidth - 3, screenHeight - 2, 6, 6);
        AppTHQpuqu.drawWindow((byte) 1, true, -1);
        AppTHQpuqu.popTranslate();
        AppTHQpuqu.pushRect(5629748651229320L, 0, 0);
        AppTHQpuqu.graphics.setColor(0);
        AppTHQpuqu.fillRect(AppTHQpuqu.graphics, 0, 0, AppTHQpuqu.screenWidth, AppTHQpuqu.screenHeight);
        graphics.setColor(4666935);
        // 8x8 grid with 17-pixel cells
        int line = 8;
        // Lines fall at n * 17 - 1 for n from 7 down to 0, that is 118 down to -1. 136 is 8 * 17.
        while (--line >= 0) {
            AppTHQpuqu.drawHorizontalLine(graphics, 0, line * 17 - 1, 136);
            AppTHQpuqu.drawVerticalLine(graphics, line * 17 - 1, 0, 136);
        }
        AppTHQpuqu.popTranslate();
    }

    public static final void drawCursorLayer() {
        // Returns before pushRect, so no popTranslate is owed on this path.
        if (turnState != 0 && chosenCell == -1) return;
        AppTHQpuqu.pushRect(11534544L, 0, 0);
        AppTHQpuqu.updateCursorPixel();
        int cursorLeft = 17 + (int) (cursorPixel >> 32);
        int cursorTop = 56 + (int) cursorPixel;
        if (AppTHQpuqu.battleClock.elapsed - edgeBumpTime <= 100 && AppTHQpuqu.currentScreen == 60) {
            // edgeBumpDirection bits give +1 for 2 and -1 for 8 horizontally, and +1 for 4 and -1 for 1
            // vertically. These match the arrow bits drawn below. Horizontal takes precedence.
            int nudgeX = ((edgeBumpDirection & 2) == 0 ? 0 : 1) + ((edgeBumpDirection & 8) == 0 ? 0 : -1);
            if (nudgeX != 0) {
                // Arithmetic shift rounds down, so the nudge is 17 >> 3 = 2 pixels one way and -17
                // >> 3 = -3 the other.
                cursorLeft += nudgeX * 17 >> 3;
            } else {
                int nudgeY = ((edgeBumpDirection & 4) == 0 ? 0 : 1) + ((edgeBumpDirection & 1) == 0 ? 0 : -1);
                if (nudgeY != 0) {
                    cursorTop += nudgeY * 17 >> 3;
                }
            }
        }
        boolean playersTurn = turnState == 0;
        boolean cursorActive = !enemySpellsShown && !animating;
        int borderWidth = 2;
        int sinceTurnStart = AppTHQpuqu.battleClock.elapsed - turnStartTime;
        if (!playersTurn || sinceTurnStart > 300) {
            // While turnState is 0, the frame border shrinks from 4 to 2 between 300 and 600 ticks
            // after turnStartTime. For example, at 450 it is 2 + (150 << 1) / 300 = 3. Before 300 ticks
            // nothing is drawn.
            if (playersTurn && 300 < sinceTurnStart && sinceTurnStart <= 600) {
                borderWidth = 2 + (600 - sinceTurnStart << 1) / 300;
            }
            if (!playersTurn || AppTHQpuqu.currentScreen != 61) {
                // The frame box starts borderWidth - 1 pixels before the cell and is
                // 16 + 2 * borderWidth wide, so it surrounds a 16-pixel cell.
                int boxX = cursorLeft - borderWidth + 1;
                int boxY = cursorTop - borderWidth + 1;
                AppTHQpuqu.pushTranslate(boxX, boxY, 16 + (borderWidth << 1), 16 + (borderWidth << 1), boxX, boxY);
                AppTHQpuqu.drawOutline(0, 0, screenWidth, screenHeight, cursorActive ? (playersTurn ? (byte) 0 : (byte) 1) : (byte) 2);
                AppTHQpuqu.popTranslate();
            }
            if (chosenCell != -1) {
                int cursorRow = cursorCell >> 3;
                int cursorColumn = cursorCell & 7;
                int bounce = AppTHQpuqu.sinScaled(AppTHQpuqu.battleClock.elapsed >> 1, 1);
                if (playersTurn) {
                    // Arrows are offered only toward cells inside the 8x8 board: 1 above, 4 below,
                    // 2 right, 8 left.
                    if (cursorRow > 0) {
                        AppTHQpuqu.drawSwapArrow(1, cursorLeft, cursorTop, playersTurn, cursorActive, bounce);
                    }
                    if (cursorRow < 7) {
                        AppTHQpuqu.drawSwapArrow(4, cursorLeft, cursorTop, playersTurn, cursorActive, bounce);
                    }
                    if (cursorColumn < 7) {
                        AppTHQpuqu.drawSwapArrow(2, cursorLeft, cursorTop, playersTurn, cursorActive, bounce);
                    }
                    if (cursorColumn > 0) {
                        AppTHQpuqu.drawSwapArrow(8, cursorLeft, cursorTop, playersTurn, cursorActive, bounce);
                    }
                } else {
                    int move;
                    if ((move = AppTHQpuqu.currentMoveIndex()) >= 0) {
                        AppTHQpuqu.drawSwapArrow(moveCandidates[move][2], cursorLeft, cursorTop, playersTurn, cursorActive, bounce);
                    }
                }
            }
        }
        AppTHQpuqu.popTranslate();
    }

    public static final boolean hasQuestAt(boolean story, byte location) {
        byte index;
        if ((index = findQuestAt(location)) >= 0) {
            // Index is never negative here, so story true asks for a story quest (type >= 0)
            // and false for a random one (type < 0). With no quest here both answers are false.
            return story ? index < 0 || questTypes[index] >= 0 : index >= 0 && questTypes[index] < 0;
        }
        return false;
    }

    /**
     * Removal moves the last quest into the freed slot, so the quests' order is not kept. An index
     * past the last quest is ignored.
     */
    public static final void removeQuest(int index) {
        if (index > heldQuestCount - 1) {
            return;
        }
        if (heldQuestCount > 1) {
            copyQuest(index, heldQuestCount - 1);
        }
        heldQuestCount--;
    }

    private static final void copyQuest(int target, int source) {
        // This is tested before the source/target comparison, so removing the last quest of a
        // longer list still clears activeQuest.
        if (activeQuest == target) {
            activeQuest = -1;
        }
        // Every per-quest array is copied here. A new per-quest field has to be added too, or
        // removals leave stale values behind.
        if (source != target) {
            questTypes[target] = questTypes[source];
            questStartPlaces[target] = questStartPlaces[source];
            questTargetPlaces[target] = questTargetPlaces[source];
            questEndPlaces[target] = questEndPlaces[source];
            questStages[target] = questStages[source];
            for (int i = 0; i < 4; ++i) {
                questEnemies[target][i] = questEnemies[source][i];
            }
            questRewards[target][0] = questRewards[source][0];
            questRewards[target][1] = questRewards[source][1];
            questEnemiesBeaten[target] = questEnemiesBeaten[source];
            questSteps[target] = questSteps[source];
        }
    }

    public static boolean isAtMarkedPlace() {
        return isMarkedPlace(player.location);
    }

    public static boolean isQuestListFull() {
        return heldQuestCount >= 3;
    }

    public static boolean isAtQuestLocation() {
        return isQuestTarget(player.location);
    }

    public static boolean canAcceptCard() {
        // Refuses only when a story quest is offered and at least 4 visited bits are set.
        if (!noStoryQuestOffered() && bitCount(player.visitedLocations) >= 4) {
            return false;
        }
        return true;
    }

    public static final boolean noStoryQuestOffered() {
        // A story quest is offered only while one is pending and the player's level does not exceed
        // its table limit.
        if (nextStoryQuest >= 0 && player.level <= getTableValue(11, nextStoryQuest, 12)) {
            return false;
        }
        return true;
    }

    public static void takeStoryQuest() {
        addQuest(nextStoryQuest);
    }

    public static void takeRandomQuest() {
        addQuest((byte) -1);
    }

    public static void advanceNewRandomQuest() {
        if (slotLocked) {
            advanceQuest(false);
            // Once the stage has advanced, being away from the new target drops the active quest.
            if (player.location != activeTarget()) {
                activeQuest = -1;
            }
        }
        slotLocked = false;
        refreshMarkers();
    }

    // The map's place markers follow the quests: the screen is drawn again.
    public static void refreshMarkers() {
        requestRepaint(true);
    }

    public static boolean isActiveFirstQuest() {
        return activeQuest >= 0 && questTypes[activeQuest] == 0;
    }

    // Back to the screen this one was opened from.
    public static void closeCurrentScreen() {
        navigate(-4);
    }

    public static void confirmMessage() {
        closeCurrentScreen();
    }

    public static void skipStepsAndClose() {
        while (hasNextStep()) {
            advanceStep();
        }
        closeCurrentScreen();
    }

    public static void dismissMessage() {
        closeCurrentScreen();
    }

    public static void skipStepsAndAdvance() {
        while (hasNextStep()) {
            advanceStep();
        }
        // Needs an active quest. Type 18 is not advanced.
        if (questTypes[activeQuest] != 18) {
            advanceQuest(true);
        }
        closeCurrentScreen();
    }

    public static void closeAndClearParticles() {
        closeCurrentScreen();
        Particle.count = 0;
    }

    private static final boolean isActiveQuestType(int type) {
        return activeQuest >= 0 && questTypes[activeQuest] == type;
    }

    /**
     * The type is read before finishQuest and removeQuest, since removal can clear activeQuest.
     */
    public static void turnInActiveQuest() {
        boolean wasType17 = isActiveQuestType(17);
        while (hasNextStep()) {
            advanceStep();
        }
        // finishQuest takes its rewards through activeQuest, so it must run before removeQuest.
        finishQuest(activeQuest);
        removeQuest(activeQuest);
        if (wasType17) {
            Particle.spawnSmokePlumes();
        }
    }

    public static void advanceQuestHere() {
        if (findQuestAt(player.location) >= 0) {
            setActiveQuest(findQuestAt(player.location));
            advanceQuest(true);
        }
    }

    public static void acknowledgeLevelUp() {
        raiseHintEvent((byte) 11);
        clearLevelMark();
    }

    public static boolean activeQuestHasEnemy() {
        return activeHasEnemyToFight();
    }

    public static boolean isAtActiveDestination() {
        if (activeQuest < 0) {
            return false;
        }
        return player.location == questEndPlaces[activeQuest];
    }

    public static boolean isAtActiveTarget() {
        if (activeQuest >= 0 && questTypes[activeQuest] < 0) {
            return false;
        }
        return player.location == activeTarget();
    }

    public static boolean isOnEnemyStage() {
        if (activeQuest < 0) {
            return false;
        }
        return questStages[activeQuest] == 1 && activeHasEnemyToFight();
    }

    public static final boolean activeHasEnemyToFight() {
        return hasEnemyToFight(activeQuest);
    }

    public static final boolean hasEnemyToFight(byte index) {
        if (index < 0) {
            return false;
        }
        // questEnemiesBeaten is checked to be below 4 before enemyKindOf indexes questEnemies, whose rows hold 4
        // entries.
        return questStages[index] == 1 && questEnemiesBeaten[index] < 4 && enemyKindOf(index) != -1;
    }

    public static final byte activeEnemyKind() {
        return enemyKindOf(activeQuest);
    }

    public static final byte enemyKindOf(int index) {
        if (index < 0) {
            return -1;
        }
        // Needs questEnemiesBeaten[index] in 0..3.
        return questEnemies[index][questEnemiesBeaten[index]];
    }

    public static final byte activeTarget() {
        return targetOf(activeQuest);
    }

    public static final byte targetOf(int index) {
        if (index < 0) {
            return -1;
        }
        return locationFor(index, questStages[index]);
    }

    public static final byte locationFor(int index, int stage) {
        byte questIndex = (byte) index;
        // random quests (negative type) always use their second location
        if (questIndex >= 0 && questTypes[questIndex] < 0) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                return questStartPlaces[index];
            case 1:
                return questTargetPlaces[index];
            case 2:
                return questEndPlaces[index];
            default:
                return -1;
        }
    }

    public static final int activeReward(boolean first) {
        return rewardOf(activeQuest, first);
    }

    /**
     * Without an active quest, the rewards last stored by finishQuest are returned.
     */
    public static final int rewardOf(int index, boolean first) {
        if (index < 0) {
            if (first) {
                return lastQuestExperience;
            }
            return lastQuestGold;
        }
        return questRewards[index][first ? 0 : 1];
    }

    public static boolean isAwayFromMarkedPlace() {
        return !isMarkedPlace(player.location);
    }

    public static boolean canStartStoryHere() {
        return !hasStoryQuest() && isStoryLocationHere();
    }

    public static final boolean isStoryLocationHere() {
        return storyQuestBeginsAt(player.location);
    }

    public static final boolean isStoryQuestPlace(byte location) {
        byte type;
        if ((type = firstStoryQuestType()) >= 0 && (getTableValue(11, type, 0) == location || getTableValue(11, type, 2) == location || getTableValue(11, type, 8) == location)) {
            return true;
        }
        return false;
    }

    public static final boolean storyQuestBeginsAt(byte location) {
        // True only when the next story quest starts here and is not already the first held story
        // quest.
        return nextStoryQuest >= 0 && getTableValue(11, nextStoryQuest, 0) == location && firstStoryQuestType() != nextStoryQuest;
    }

    /**
     * Returns a quest type, not an index of the held quests. It is -1 when none is held or only
     * random (negative-type) quests are.
     */
    public static final byte firstStoryQuestType() {
        byte type = -1;
        for (byte index = 0; index < heldQuestCount; index++) {
            if (!(index >= 0 && questTypes[index] < 0)) {
                type = questTypes[index];
                break;
            }
        }
        return type;
    }

    /**
     * Random quests (negative type) still give rewards, but set no done bit and leave
     * nextStoryQuest alone.
     */
    public static final void finishQuest(byte index) {
        if (!(index >= 0 && questTypes[index] < 0)) {
            // completedQuestTypes is an int bit set keyed by quest type; hasWon tests bit 18.
            completedQuestTypes = (int) setBit((long) completedQuestTypes, (long) questTypes[index], true);
            // Once nextStoryQuest has reached 18 it becomes -1, otherwise it follows the played
            // type.
            nextStoryQuest = (byte) (nextStoryQuest >= 18 ? -1 : questTypes[index] + 1);
            if (questTypes[index] == 0) {
                tutorialStage = 2;
            }
        }
        // Rewards come from the active quest via activeQuest, not from index. With no active quest the
        // previously stored values are reused.
        lastQuestExperience = activeReward(true);
        lastQuestGold = activeReward(false);
        player.addExperience(lastQuestExperience, false);
        player.addGold(lastQuestGold, false);
        raiseHintEvent((byte) 14);
        Particle.count = 0;
        checkTutorial();
        // This is checked only after rewards are added; advanceLevel may raise several levels at
        // once.
        if (canLevelUp()) {
            advanceLevel();
        }
    }

    public static final boolean isQuestDone(int type) {
        return isBitSet((long) completedQuestTypes, (long) type);
    }

    public static final boolean holdsQuestAtStage(int type, byte stage) {
        boolean found = false;
        for (int i = 0; i < heldQuestCount; ++i) {
            if (questTypes[i] != type || questStages[i] != stage) continue;
            found = true;
            break;
        }
        return found;
    }

    public static boolean hasWon() {
        return isQuestDone(18);
    }

    public static String describeActiveQuest() {
        formatStringText(null);
        if (activeQuest >= 0 && questTypes[activeQuest] < 0) {
            formatStringText(null);
            appendQuestInfo(activeQuest);
        } else {
            formatIntText(455 + questTypes[activeQuest]);
        }
        return textBuffer.toString();
    }

    public static int questCount() {
        return heldQuestCount;
    }

    public static String questListLabel(int index) {
        return questTitle(index, true);
    }

    public static final String questTitle(int index, boolean shorten) {
        byte questIndex = (byte) index;
        if (questIndex >= 0 && questTypes[questIndex] < 0) {
            formatIntText(454);
            replacePlaceholder(textBuffer, 0, getString(219 + getQuestEnemy((byte) index)));
        } else {
            formatIntText(435 + questTypes[index]);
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

    public static int questListKind() {
        return 1;
    }

    public static boolean canContinue2() {
        return hasNextStep() || canActivateAnotherSkill();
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
        if (openLinks == null) {
            openLinks = new byte[4][3];
        }
        if (trainingBaseStats == null) {
            trainingBaseStats = new byte[7];
        }
        openLinkMask = 0L;
        openLinkCount = 0;
        atLinkEnemy = false;
        progressBits = 0L;
        pathFound = true;
        hasHero = false;
        battleSaved = false;
        levelGained = false;
        resetQuests();
        Particle.count = 0;
    }

    /**
     * The layout is: player, the opponent, the writeHintState block, then progressBits and openLinkMask as 8
     * bytes each, openLinkCount, the 4x3 openLinks table row by row, atLinkEnemy as 0/1, previousEnemyKind,
     * cells and the saveBonus block. The fixed part between writeHintState and saveQuests is
     * 8+8+1+12+1+1 = 31 bytes. This needs openLinks allocated, which resetRunState does.
     */
    public static final int saveGame(byte[] data, int offset) {
        int pos = player.save(data, offset);
        if (opponent == null) {
            opponent = new PlayerState();
        }
        pos = opponent.save(data, pos);
        // From here savedOpponent and opponent are the same object.
        savedOpponent = opponent;
        pos = writeHintState(data, pos);
        pos = writeLong(data, pos, progressBits);
        pos = writeLong(data, pos, openLinkMask);
        data[pos++] = openLinkCount;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                data[pos++] = openLinks[row][column];
            }
        }
        data[pos++] = (byte) (atLinkEnemy ? 1 : 0);
        data[pos++] = previousEnemyKind;
        pos = saveQuests(data, pos);
        pos = saveBonus(data, pos);
        return passIntA(pos);
    }

    /**
     * Must read fields in exactly the order saveGame writes them. Afterwards savedOpponent and
     * opponent refer to the same loaded object.
     */
    public static final int loadGame(byte[] data, int offset) {
        PlayerState loaded = new PlayerState();
        int pos = loaded.load(data, offset);
        player = loaded;
        PlayerState loadedOpponent = new PlayerState();
        pos = loadedOpponent.load(data, pos);
        savedOpponent = loadedOpponent;
        opponent = loadedOpponent;
        pos = readHintState(data, pos);
        progressBits = readLong(data, pos);
        // readLong leaves pos unchanged, so its 8 bytes are skipped by hand.
        pos += 8;
        openLinkMask = readLong(data, pos);
        pos += 8;
        openLinkCount = data[pos++];
        if (openLinks == null) {
            openLinks = new byte[4][3];
        }
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                openLinks[row][column] = data[pos++];
            }
        }
        atLinkEnemy = data[pos++] == 1;
        previousEnemyKind = data[pos++];
        // Cells and the second state block are read in the same order saveGame wrote them.
        int result = passIntB(loadBonus(data, loadQuests(data, pos)));
        if (trainingBaseStats == null) {
            trainingBaseStats = new byte[7];
        }
        return result;
    }

    public static void showClassDetail() {
        panelFocused = false;
        openClassDetail();
    }

    /**
     * The 8 entries form two halves of width/2 = 4. Vertical input jumps by 4 between halves, and
     * horizontal input stays inside the current half.
     */
    public final void moveHeroChoice() {
        int width = heroPictureCount();
        int flags = getDirectionMask(false, true, true, true, true);
        int dx = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        int dy = ((flags & 4) == 0 ? 0 : 1) + ((flags & 1) == 0 ? 0 : -1);
        // This is 1 when either timer check passes. It gates arming the flip flag and the
        // horizontal timer update.
        int panelScrolls = !canScroll(true) && !canScroll(false) ? 0 : 1;
        // With the flip flag set, a vertical input switches halves (6 up to 2, 1 down to 5) and
        // clears the flag.
        if (panelFocused) {
            if (dy != 0) {
                panelFocused = false;
                recordChoiceMove(0, false);
                clearAllKeys();
                if (dy > 0 && questOrClassChoice >= width >> 1) {
                    questOrClassChoice -= width >> 1;
                    return;
                }
                if (dy < 0 && questOrClassChoice < width >> 1) {
                    questOrClassChoice += width >> 1;
                    return;
                }
            } else if (dx != 0 && panelScrolls != 0) {
                autoScroll();
                return;
            }
        } else if (getClockTime() - choiceMoveTime > 200) {
            int previous = questOrClassChoice;
            // For example, questOrClassChoice 2 with dy +1 becomes 6, and questOrClassChoice 6 with dy +1 becomes 10, which the
            // next check pulls back to 6.
            questOrClassChoice += (width >> 1) * dy;
            // A step past either end is undone, and the flip flag is armed instead when a timer
            // check passed.
            if (questOrClassChoice < 0) {
                questOrClassChoice += width >> 1;
                if (panelScrolls != 0) {
                    panelFocused = true;
                }
            } else if (questOrClassChoice >= width) {
                questOrClassChoice -= width >> 1;
                if (panelScrolls != 0) {
                    panelFocused = true;
                }
            }
            // Horizontal moves are clamped to the current half: questOrClassChoice 5 plus 1 stays within 4..7, and
            // 7 plus 1 stays 7.
            if (questOrClassChoice < width >> 1) {
                questOrClassChoice = clamp(questOrClassChoice + dx, 0, (width >> 1) - 1);
            } else {
                questOrClassChoice = clamp(questOrClassChoice + dx, width >> 1, width - 1);
            }
            clearAllKeys();
            if (questOrClassChoice != previous) {
                selectAndRedraw(flags, false);
            }
        }
    }

    public static final void selectAndRedraw(int flags, boolean flag) {
        recordChoiceMove(flags, flag);
        openClassDetail();
        requestRepaint(true);
    }

    private static final void openClassDetail() {
        openTextPanel(5, questOrClassChoice & 3);
    }

    /**
     * questOrClassChoice & 3 is the column inside a half, so the label is one of strings 264..267.
     */
    public static final String getClassDetailText() {
        return getString(264 + (questOrClassChoice & 3));
    }

    public final void createPlayer() {
        player = new PlayerState();
        // The column gives the kind, questOrClassChoice 0..7 picks the name from strings 256..263, and questOrClassChoice < 4 marks
        // the first half.
        byte kind = (byte) (questOrClassChoice & 3);
        String name = getString(256 + questOrClassChoice);
        boolean firstRowPicture = questOrClassChoice < 4;
        player.init(name, kind, firstRowPicture, (byte) 1);
        resetHeroStats();
        learnClassSpells();
        resetRunState();
        markStartVisited();
        hasHero = true;
        if (isFirstVisit()) {
            drawMap();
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

    public static boolean hasUnfinishedGame() {
        return hasHero && !hasWon();
    }

    public static boolean hasMetNoEnemy() {
        return metEnemyCount() <= 0;
    }

    public static boolean isChosenEnemyMet() {
        return isBitSet((long) player.unlockedMask, (long) (skillOrEnemyChoice + 4 - 4));
    }

    public static void restoreSavedOpponent() {
        opponent = savedOpponent;
    }

    public static final int metEnemyCount() {
        return player == null ? 0 : bitCount(player.unlockedMask);
    }

    public static final void setUpEnemy(byte kind, byte level, boolean markMet) {
        if (opponent == null) {
            opponent = new PlayerState();
        }
        opponent.makeEnemy(kind, level);
        if (markMet) {
            if (!opponent.hasNoUnlockBit()) {
                // Bit kind - 4 is used, so kinds 4..15 take bits 0..11. It is set only
                // when the enemy's kind has such a bit (hasNoUnlockBit is false).
                player.unlockedMask = (int) setBit((long) player.unlockedMask, (long) (kind - 4), true);
            }
        }
    }

    public static final void newPlayerState() {
        player = new PlayerState();
    }

    /**
     * Snapshots all 7 stats, giving canLowerStat its floor.
     */
    public static void snapshotStats() {
        int i = 0;
        while (i < 7) {
            trainingBaseStats[i] = player.stats[i];
            ++i;
        }
    }

    public static void updateStatDetail() {
        if (signalWaitingHint()) {
            return;
        }
        if (textPanelItem != slotChoice) {
            openStatDetail();
        }
        autoScroll();
    }

    public static void adjustStatWithKeys() {
        // Decreasing is offered only above the snapshot, and increasing only when the next step is
        // affordable.
        int flags = getDirectionMask(false, false, false, canLowerStat(), canRaiseWithPoints());
        // Bit 2 counts +1 and bit 8 counts -1; both together cancel.
        int direction = ((flags & 2) == 0 ? 0 : 1) + ((flags & 8) == 0 ? 0 : -1);
        if (direction != 0) {
            changeChosenStat(direction > 0, true, 1);
            recordChoiceMove(0, false);
            clearAllKeys();
        }
    }

    public static void resetHeroStats() {
        player.resetStats();
    }

    private static final void openStatDetail() {
        openTextPanel(getChoiceKind(0), slotChoice);
    }

    public static final String getStatDetailText() {
        return getString(202 + slotChoice);
    }

    public static boolean isHeroAtMarkedPlace() {
        return isMarkedPlace(player.location);
    }

    public static final boolean isMarkedPlace(byte location) {
        return isPlaceKind(location, (byte) 0) || isPlaceKind(location, (byte) 3);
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
        levelGained = true;
        learnClassSpells();
    }

    public static final void clearLevelMark() {
        player.previousLevel = player.level;
        levelGained = false;
    }

    public static boolean hasLevelMark() {
        if (levelGained) {
            raiseHintEvent((byte) 9);
        }
        return levelGained;
    }

    public static final boolean canLevelUp() {
        // Never in demo mode, and never at or above level 20.
        return isDemoMode() ? false : player.level < 20 && player.experience >= levelThreshold(player.level);
    }

    public static final int levelThreshold(int level) {
        return getTableValue(14, level, 0);
    }

    public static int slotCount() {
        return 3;
    }

    public static String itemLabel(int index) {
        return getString(72 + index);
    }

    public static final boolean canRaiseWithPoints() {
        return isStatRaisable() && player.skillPoints >= statPointCost(slotChoice);
    }

    // A stat is a byte: it can be raised while it is below 127.
    public static boolean isStatRaisable() {
        return player.stats[slotChoice] < 127;
    }

    public static boolean hasSkillPoints() {
        return player.skillPoints > 0;
    }

    public static boolean canBuyStatPoint() {
        return getTrainingCost(slotChoice, player.stats[slotChoice]) <= player.gold;
    }

    public static void buyStatPoint() {
        changeChosenStat(true, false, 1);
    }

    public static final void changeChosenStat(boolean increase, boolean useSkillPoints, int amount) {
        if (useSkillPoints) {
            // Raising spends statPointCost(slotChoice) skill points per unit, and lowering refunds
            // the same amount.
            player.skillPoints += statPointCost(slotChoice) * (increase ? -amount : amount);
        } else {
            // The gold price is looked up at the current stat level, or at the level amount lower
            // when decreasing.
            player.addGold(-getTrainingCost(slotChoice, player.stats[slotChoice] + (!increase ? -amount : 0)), false);
        }
        player.addStat(slotChoice, increase ? amount : -amount);
        requestRepaint(true);
        resetClock();
    }

    public static final boolean canLowerStat() {
        // Lowering is allowed only while a stat is above the snapshotStats snapshot, so points spent
        // before the snapshot cannot be taken back.
        return trainingBaseStats[slotChoice] < player.stats[slotChoice];
    }

    public static void finishLevelUp() {
        clearLevelMark();
    }

    public static int heroPictureCount() {
        return 8;
    }

    public static String heroName(int index) {
        return getString(256 + index);
    }

    // The level up's and the training's rows: the seven stats.
    public static int statCount() {
        return 7;
    }

    public static String statName(int index) {
        return getString(268 + index);
    }

    // Their kind (drawItemRow): 6 on the training, a point's gold at the training price; 7 on the
    // level up, its skill points.
    public static int statListKind() {
        return isTrainingScreen() ? 6 : 7;
    }

    public static void setUpLinkEnemy() {
        atLinkEnemy = true;
        byte linkRow = findLinkPair(findTargetLink(false), findTargetLink(true));
        byte storedKind;
        // -1 means no enemy kind is stored for this link yet. One is chosen once and reused on
        // later calls.
        if ((storedKind = openLinks[linkRow][2]) == -1) {
            byte metKind;
            if ((metKind = randomMetEnemyKind()) != -1) {
                previousEnemyKind = opponent.kind;
                openLinks[linkRow][2] = metKind;
                setUpEnemy(metKind, player.level, false);
            }
        } else if (opponent.kind != storedKind) {
            previousEnemyKind = opponent.kind;
            setUpEnemy(storedKind, player.level, false);
        }
        stoppedByEnemy = false;
    }

    // Starts at a random enemy kind in 4..15 and wraps around until a met one is found.
    private static final byte randomMetEnemyKind() {
        byte found = -1;
        byte kind = (byte) (4 + randomInt(12));
        // The 13 passes visit all 12 kinds, the start kind twice. The result stays -1 when no
        // kind's bit is set.
        for (int i = 0; i <= 12; ++i) {
            // Kind numbers 4..15 map to mask bits 0..11, the same mapping setUpEnemy uses.
            if (isBitSet((long) player.unlockedMask, (long) (kind - 4))) {
                found = kind;
                break;
            }
            if (++kind > 15) {
                kind = 4;
            }
        }
        return found;
    }

    public static void clearEncounterFlag() {
        atLinkEnemy = false;
    }

    public static void endEncounter() {
        atLinkEnemy = false;
        byte questEnemyKind = activeEnemyKind();
        // Sets up the quest's enemy only when it has one and the opponent is not of that kind yet.
        if (questEnemyKind != -1 && opponent.kind != questEnemyKind) {
            previousEnemyKind = opponent.kind;
            setUpEnemy(questEnemyKind, player.level, false);
        }
    }

    public static boolean isChosenLinkOpen() {
        return isLinkOpen(player.location, targetPlace);
    }

    public static boolean checkInProgress() {
        return isInProgress();
    }

    public static final boolean isInProgress() {
        return pathFound;
    }

    public static void restorePreviousEnemy() {
        setUpPreviousEnemy();
    }

    private static final void setUpPreviousEnemy() {
        setUpEnemy(previousEnemyKind, player.level, false);
    }

    /**
     * Runs on an 8% chance per call, and only while fewer than 4 links are open and the player may
     * open links.
     */
    public static final void tryOpenRandomLink() {
        if (openLinkCount < 4 && player.canOpenLinks() && randomInt(100) < 8) {
            // The scan starts at a randomInt slot and wraps through all 52 slots, which is 13
            // locations of four directions each. Every candidate is tried, but earlier slots are
            // favoured after a gap of empty ones.
            int slot = randomInt(52);
            boolean found = false;
            for (int i = 0; i < 52; i++) {
                if (linkTargets[slot] != -1) {
                    int location = slot >> 2;
                    // Both ends of the link must be visited locations unless the debug reveal is
                    // on. slot >> 2 gives the owning location, for example slot 22 belongs to
                    // location 5.
                    if ((cheatsEnabled && cheatsOn) || (location >= 0 && isBitSet((long) player.visitedLocations, (long) location))) {
                        byte linked = linkTargets[slot];
                        if ((cheatsEnabled && cheatsOn) || (linked >= 0 && isBitSet((long) player.visitedLocations, (long) linked))) {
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
        setUpPreviousEnemy();
    }

    /**
     * Looks up which of the player's four directions leads to targetPlace. If none does, slot
     * stays at the location's first direction and direction ends at 4, so the target is expected
     * to be a neighbour.
     */
    private static final int findTargetLink(boolean reverse) {
        int slot = player.location << 2;
        int direction;
        for (direction = 0; direction < 4; direction++) {
            if (linkTargets[slot + direction] == targetPlace) {
                slot += direction;
                break;
            }
        }
        if (reverse) {
            return oppositeSlot(targetPlace, direction);
        }
        return slot;
    }

    /**
     * Slot (location << 2) + i indexes both linkTargets and the bit in openLinkMask, so the two
     * stay aligned by construction.
     */
    public static final boolean isLinkOpen(int location, int target) {
        boolean open = false;
        for (int i = 0; i < 4; i++) {
            if (linkTargets[(location << 2) + i] == target && isBitSet(openLinkMask, (location << 2) + i)) {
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
        byte linked = linkTargets[slot];
        int reverseSlot = -1;
        // The loop reuses slot, so afterwards it points at the first direction of this location
        // that leads to the same place, not necessarily the slot passed in.
        for (int i = 0; i < 4; i++) {
            slot = (location << 2) + i;
            if (linkTargets[slot] == linked) {
                reverseSlot = oppositeSlot(linked, slot & 3);
                openLinkMask = setBit(openLinkMask, slot, open);
                openLinkMask = setBit(openLinkMask, reverseSlot, open);
                break;
            }
        }
        if (open) {
            // Appends at openLinkCount with no bound check; callers must keep the count below the
            // row count of openLinks, and tryOpenRandomLink stops at 4.
            openLinks[openLinkCount][0] = (byte) slot;
            openLinks[openLinkCount][1] = (byte) reverseSlot;
            openLinks[openLinkCount][2] = -1;
            openLinkCount++;
            return;
        }
        // Move the last pair into the place of the removed one
        byte pairIndex = findLinkPair(slot, reverseSlot);
        // With one pair left, decrementing the count alone empties the list. Otherwise the last
        // row overwrites the removed one, so pair order is not kept.
        if (openLinkCount > 1) {
            for (int i = 0; i < 3; i++) {
                openLinks[pairIndex][i] = openLinks[openLinkCount - 1][i];
            }
        }
        openLinkCount--;
    }

    /**
     * Matches a pair in either order, so a link found from either end resolves to the same row.
     * Returns -1 when no pair matches.
     */
    private static final byte findLinkPair(int firstSlot, int secondSlot) {
        for (byte i = 0; i < openLinkCount; i++) {
            byte first = openLinks[i][0];
            byte second = openLinks[i][1];
            if (first == firstSlot && second == secondSlot || second == firstSlot && first == secondSlot) {
                return i;
            }
        }
        return -1;
    }

    public final void openEncounter() {
        navigate((byte) 15);
    }

    public static void checkWaitingHint() {
        if (signalWaitingHint()) {
            return;
        }
    }

    // A capture is offered for a beaten enemy kind 4-15 outside the tutorial whose spell (table
    // 13, column 29) the hero does not know yet.
    public static boolean canCapture() {
        return opponent.kind <= 15 && !isInTutorial() ? !player.isSpellOwned(getTableValue(13, opponent.kind, 29)) && hasMetEnemy(opponent.kind) : false;
    }

    public static boolean hasMetEnemy(int kind) {
        return isBitSet((long) player.unlockedMask, (long) (kind - 4));
    }

    public final int encounterChoiceCount() {
        if (canCapture()) {
            return 3;
        }
        return 2;
    }

    /**
     * Without the extra choice, index 1 skips to the third label, giving texts 59 and 61.
     */
    public final String encounterLabel(int index) {
        if (!canCapture() && index == 1) {
            index++;
        }
        return getString(59 + index);
    }

    // The route of the encounter's chosen row (166 fight, 167 capture, 168 flee): without a
    // capture the second row is the flight, as its label says.
    public static int encounterRoute() {
        return 166 + (!canCapture() && encounterChoice == 1 ? 2 : encounterChoice);
    }

    /**
     * A session is begun first when none is in progress, so saveSettings always runs inside one.
     */
    public final void markFinished() {
        comboActive = true;
        if (!checkInProgress()) {
            toggleSound();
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

    public static final int statPointCost(int stat) {
        return getTableValue(13, player.kind, 4 + (stat << 1));
    }

    /**
     * Progress reads at most 3, so this holds only when the kind's low two bits are both set.
     */
    public static final boolean isProgressComplete(byte kind) {
        return getProgress((long) kind) >= 3;
    }

    /**
     * Only the low two bits of the three-bit slot are returned, so a stored value of 4 to 7 reads
     * back as 0 to 3.
     */
    public static final int getProgress(long kind) {
        return (int) (progressBits >> (int) (kind * 3L) & 3L);
    }

    /**
     * Each kind owns three bits starting at kind * 3, so kinds 0 to 20 fit in the long. The
     * old slot is cleared before the OR, so the value must be 0 to 7; anything larger spills into
     * the next kind. Example: kind 2, value 3 clears bits 6 to 8 and ORs in 3 << 6 = 192.
     */
    public static final void setProgress(long kind, long value) {
        for (int i = 0; i < 3L; i++) {
            progressBits = setBit(progressBits, kind * 3L + i, false);
        }
        progressBits |= value << (int) (kind * 3L);
    }

    public static final boolean isActTwoReached() {
        return isQuestDone(2);
    }

    public static final boolean isQuestThreeAtEnemy() {
        return holdsQuestAtStage(3, (byte) 1);
    }

    public static boolean isActThreeReady() {
        return isQuestDone(3) && wasHintSeen((byte) 35);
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
                    opponent.addMana(i, applySkillEffect((byte) 5, 0, phase, opponent));
                    redrawPanel(getOpponentIndex());
                }
            } else if (phase == 1) {
                player.addMana(i, bonus);
                redrawPanel(turnState);
                if (opponent != null) {
                    opponent.addMana(i, drain);
                    redrawPanel(getOpponentIndex());
                }
            } else {
                player.addMana(i, bonus);
                redrawPanel(turnState);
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
                    attacker.addMana(i, gain);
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
                if (isBitSet(skillMaskSnapshot, 15)) {
                    value = 0;
                } else if (param == 0 && isBitSet(skillMaskSnapshot, 0)) {
                    value = 0;
                } else if (param == 2 && isBitSet(skillMaskSnapshot, 1)) {
                    value = 0;
                } else if (param == 3 && isBitSet(skillMaskSnapshot, 3)) {
                    value = 0;
                } else if (param == 1 && isBitSet(skillMaskSnapshot, 4)) {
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
                    if (isBitSet(skillMaskSnapshot, 5)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(5)) {
                        value += 3;
                    }
                    if (isBitSet(skillMaskSnapshot, 21)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(21)) {
                        value += 10;
                    }
                } else if (param == 4) {
                    if (isBitSet(skillMaskSnapshot, 7)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(7)) {
                        value += 3;
                    }
                    if (isBitSet(skillMaskSnapshot, 22)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(22)) {
                        value += 10;
                    }
                } else if (param == 5) {
                    if (isBitSet(skillMaskSnapshot, 8)) {
                        value -= 3;
                    }
                    if (player.isSkillActive(8)) {
                        value += 3;
                    }
                    if (isBitSet(skillMaskSnapshot, 18)) {
                        value -= 10;
                    }
                    if (player.isSkillActive(18)) {
                        value += 10;
                    }
                } else if (0 <= param && param <= 3) {
                    if (isBitSet(skillMaskSnapshot, 9)) {
                        value--;
                    }
                    if (player.isSkillActive(9)) {
                        value++;
                    }
                    if (isBitSet(skillMaskSnapshot, 13)) {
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
                replacePlaceholderNumber(textBuffer, 1, value);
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
            flags = setBit(flags, i, applySkillEffect((byte) 0, PlayerState.getFlag((short) player.blockingColors, i), i, player) > 0);
        }
        player.blockingColors = (byte) flags;
    }

    /**
     * A negative index is rejected here, although loadCost itself would fill zeros for it.
     * spellCost is shared and is overwritten by every call.
     */
    public static final boolean canAfford(PlayerState player, int costIndex) {
        if (costIndex < 0) {
            return false;
        }
        loadCost(costIndex);
        for (int i = 0; i < 4; i++) {
            if (spellCost[i] > player.mana[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each index covers six bytes of spellEffects, holding two triples. A negative index yields an
     * empty string.
     */
    public static final String describeEffects(StringBuffer buffer, int index) {
        int offset;
        if ((offset = index * 6) < 0) {
            return "";
        }
        // Reset so that type 13 in the second triple uses its paired wording only when the first
        // triple was type 12 or 23.
        afterExtraTurns = false;
        String first = describeEffect(buffer, spellEffects[offset], spellEffects[offset + 1], spellEffects[offset + 2]);
        String second = describeEffect(buffer, spellEffects[offset + 3], spellEffects[offset + 4], spellEffects[offset + 5]);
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
                replacePlaceholderNumber(buffer, 0, amount);
                break;
            case 2:
            case 3:
                appendLabel(buffer, 320);
                replacePlaceholderNumber(buffer, 0, amount);
                break;
            case 4:
            case 24:
                appendLabel(buffer, 322);
                replacePlaceholderNumber(buffer, 0, amount);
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
                    replacePlaceholderNumber(buffer, 2, amount);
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
                    replacePlaceholderNumber(buffer, 0, amount);
                }
                afterExtraTurns = true;
                break;
            case 13:
                appendLabel(buffer, afterExtraTurns ? 327 : 326);
                replacePlaceholderNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getTargetName(target, true));
                break;
            case 14:
                appendLabel(buffer, 329);
                replacePlaceholderNumber(buffer, 0, amount);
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
                replacePlaceholderNumber(buffer, 0, amount);
                replacePlaceholder(buffer, 1, getTargetName(target, true));
                break;
            case 17:
                appendLabel(buffer, 334);
                replacePlaceholderNumber(buffer, 0, amount);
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
                replacePlaceholderNumber(buffer, 0, amount);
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
                replacePlaceholderNumber(buffer, 0, amount);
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
     * Builds in targetNameText, not in the caller's buffer, so describeEffect can call it while its
     * own text is half built.
     */
    private static final String getTargetName(int target, boolean subjectForm) {
        if (1 <= target && target <= 4) {
            targetNameText.setLength(0);
            targetNameText.append(getString(subjectForm ? 355 : 354));
            replacePlaceholder(targetNameText, 0, getResourceName(target));
            return targetNameText.toString();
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
    public static boolean hasNewClassSpells() {
        for (int i = 0; i < 45; i++) {
            byte level = spellClassLevels[(i << 1) + 1];
            if (spellClassLevels[i << 1] == player.kind && level > player.previousLevel && level <= player.level) {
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
            if (spellClassLevels[i << 1] == player.kind && spellClassLevels[(i << 1) + 1] <= player.level && !player.isSpellOwned(i)) {
                player.setSpellOwned(i, true);
                if (countBits(player.equippedSpells) < 6) {
                    player.equippedSpells = setBit(player.equippedSpells, i, true);
                }
            }
        }
    }

    public static final void loadCost(int costIndex) {
        for (int i = 0; i < 4; i++) {
            if (costIndex < 0) {
                spellCost[i] = 0;
            } else {
                spellCost[i] = spellManaCosts[(costIndex << 2) + i];
            }
        }
    }

    public static final void reset() {
        resetRunState();
    }

    /**
     * The layout is four ints, two location bytes, three longs, the intro flag, eight slots and
     * the mode, 52 bytes in all. readMapState must read the same fields in the same order.
     */
    public static final int writeMapState(byte[] data, int offset) {
        int pos = writeInt(data, writeInt(data, writeInt(data, writeInt(data, offset, mapViewX), mapViewY), sceneryShiftX), sceneryShiftY);
        data[pos++] = targetPlace;
        data[pos++] = levelStage;
        pos = writeLong(data, writeLong(data, writeLong(data, pos, heroPosition), walkGoal), walkVelocity);
        data[pos++] = (byte) (walkingLeft ? 1 : 0);
        for (int i = 0; i < 8; i++) {
            data[pos++] = pathDirections[i];
        }
        data[pos++] = pathStep;
        return pos;
    }

    public static final int readMapState(byte[] data, int offset) {
        // The top byte is not masked, so it carries the sign. writeInt must store the most
        // significant byte first to match this order.
        mapViewX = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        mapViewY = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        sceneryShiftX = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        sceneryShiftY = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        targetPlace = data[offset++];
        levelStage = data[offset++];
        heroPosition = readLong(data, offset);
        offset += 8;
        walkGoal = readLong(data, offset);
        offset += 8;
        walkVelocity = readLong(data, offset);
        offset += 8;
        // Only exactly 1 reads as seen; any other byte reads as false.
        walkingLeft = data[offset++] == 1;
        for (int i = 0; i < 8; i++) {
            pathDirections[i] = data[offset++];
        }
        pathStep = data[offset++];
        return offset;
    }

    public static final void drawMap() {
        PlayerState player;
        if ((player = AppTHQpuqu.player) == null) {
            return;
        }
        byte selected = player.location;
        // Reset before drawing, because drawLink sets linkPointerX only for the selected edge when it is
        // open.
        linkPointerX = -1;
        drawnLinks = 0L;
        // There are 52 links, four per cell for 13 cells. link >> 2 is the cell and link & 3 the
        // direction slot. drawnLinks is reused as a 64-bit mask of links already drawn.
        for (int link = 0; link < 52; link++) {
            int linkFrom = link >> 2;
            byte linkTo = linkTargets[link];
            PlayerState owner = player;
            int fromCell = linkFrom;
            // A link is drawn only when both of its end cells are visited, unless cheatsEnabled and
            // cheatsOn are both set. An linkTargets entry of -1 means there is no neighbour in
            // that direction.
            if ((cheatsEnabled && cheatsOn ? true : fromCell >= 0 && isBitSet((long) owner.visitedLocations, (long) fromCell)) && (cheatsEnabled && cheatsOn ? true : linkTo >= 0 && isBitSet((long) owner.visitedLocations, (long) linkTo))) {
                long bit = 1L << (int) (long) link;
                if ((drawnLinks & bit) == 0L && linkTo != -1) {
                    int reverse = oppositeSlot(linkTo, link & 3);
                    drawLink(linkFrom, linkTo);
                    drawnLinks |= bit;
                    // The reverse slot is marked as well, so a two-way connection is drawn once
                    // and not twice. For example, link 9 (cell 2, slot 1) to cell 5 also marks
                    // link 20 when linkTargets[20] is 2.
                    if (linkTargets[reverse] == linkFrom) {
                        drawnLinks |= 1L << (int) (long) reverse;
                    }
                }
            }
        }
        boolean showMarkers = isMapState();
        for (byte cell = 0; cell < 13; cell++) {
            PlayerState owner = player;
            byte checked = cell;
            if ((cheatsEnabled && cheatsOn ? true : checked >= 0 && isBitSet((long) owner.visitedLocations, (long) checked))) {
                drawLocation(cell, selected == cell, showMarkers);
            }
        }
        // The selected cell is drawn a second time after the loop so that it sits on top of its
        // neighbours.
        PlayerState owner = player;
        byte cell = selected;
        if ((cheatsEnabled && cheatsOn ? true : cell >= 0 && isBitSet((long) owner.visitedLocations, (long) cell))) {
            drawLocation(selected, true, showMarkers);
        }
        drawHero(player, selected);
        if (stoppedByEnemy) {
            drawText(8, getString(2), 3);
        }
    }

    public static final String getDefaultLabel() {
        return "";
    }

    /**
     * Gives the linkTargets index of the opposite slot on the given cell, pairing slot 0 with 1 and
     * slot 2 with 3. For example, cell 5 with dir 2 gives 20 + 3 = 23.
     */
    public static final int oppositeSlot(int cell, int dir) {
        return (cell << 2) + (dir == 0 ? 1 : dir == 1 ? 0 : dir == 2 ? 3 : 2);
    }

    private static final void drawLink(int from, int to) {
        int imageA;
        int widthA = (imageA = getLocationImage(from)) < 0 ? 1 : getFrameWidth(imageA);
        int x1 = getCellPixel(from, true) + (widthA >> 1);
        int y1 = getCellPixel(from, false);
        int imageB;
        int widthB = (imageB = getLocationImage(to)) < 0 ? 1 : getFrameWidth(imageB);
        int x2 = getCellPixel(to, true) + (widthB >> 1);
        int y2 = getCellPixel(to, false);
        boolean linkOpen = isLinkOpen(from, to);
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
            drawFrameAt(g, 59, px, py, linkOpen ? 1 : 0);
            px += stepX;
            py += stepY;
        }
        if (linkOpen && selectedEdge) {
            int ax;
            // Marks the midpoint of the edge, offset by 2 pixels, for use by other drawing code.
            linkPointerX = 0 + min(x1, x2) + (((ax = x1 - x2) < 0 ? -ax : ax) >> 1) - 2;
            int ay;
            linkPointerY = 0 + min(y1, y2) + (((ay = y1 - y2) < 0 ? -ay : ay) >> 1) - 2;
        }
    }

    private static final boolean isSelectedEdge(int from, int to) {
        // The edge counts in either direction between the cursor cell and the player's current
        // cell.
        if (from == targetPlace && to == player.location || to == targetPlace && from == player.location) {
            return true;
        }
        return false;
    }

    public static void markEnemyStop() {
        stoppedByEnemy = true;
    }

    public static boolean isEnemyStopMarked() {
        return stoppedByEnemy;
    }

    public static boolean isReady() {
        return true;
    }

    public final void clearEnemyStop() {
        stoppedByEnemy = false;
    }

    public static void forgetPressedKeys() {
        clearAllKeys();
    }

    public static void updateMap() {
        // The map is drawn again every frame: the hero's marker walks, the chosen link turns red
        // and the markers bob.
        requestRepaint(true);
        // A position of zero means it was never set, so it is placed at the current cell first.
        if (heroPosition == 0L) {
            resetPosition();
        }
        if (signalWaitingHint()) {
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
            // mapInputTime was last stamped.
            if (isFirePressed() && getClockTime() - mapInputTime > 200) {
                if (getElapsedTime() > 200) {
                    mapInputTime = getClockTime();
                    playSoundForIndex((byte) 1);
                    return;
                }
                clearAllKeys();
                return;
            }
            if (stoppedByEnemy) {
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
                targetPlace = lookupNeighbor(player.location, move);
                buildPath(player.location, targetPlace);
                if (targetPlace != -1 && (cheatsEnabled && cheatsOn ? true : targetPlace >= 0 && isBitSet((long) player.visitedLocations, (long) targetPlace))) {
                    atLinkEnemy = false;
                    playSoundForIndex((byte) 0);
                    return;
                }
                targetPlace = -1;
                return;
            }
            raiseHintEvent((byte) 8);
        }
    }

    public static final boolean advancePosition() {
        // The side of the target on each axis must be recorded before the step, so that
        // hasCrossedTarget can compare it afterwards.
        recordTargetSides();
        long position = heroPosition;
        long velocity = walkVelocity;
        // Each 32-bit half is added on its own, so a carry or overflow in y never spills into x.
        heroPosition = (long) ((int) (position >> 32) + (int) (velocity >> 32)) << 32 | (int) position + (int) velocity & 0xffffffffL;
        updateViewOffsets();
        return hasCrossedTarget();
    }

    public static final byte lookupNeighbor(int cell, int dir) {
        return linkTargets[(cell << 2) + directionSlot(dir)];
    }

    public static final void resetPosition() {
        if (player == null) {
            return;
        }
        heroPosition = cellPosition(player.location);
        updateViewOffsets();
        clearPath();
        targetPlace = -1;
        walkGoal = -1L;
    }

    public static final void commitMove(boolean mayOpenLink) {
        // The marker snaps to the target first. A target set by setTargetMidpoint is not a cell
        // position, so isMarkerAtChosenPlace fails and the cell is not changed.
        heroPosition = walkGoal;
        walkGoal = -1L;
        if (isMarkerAtChosenPlace()) {
            applyMove(mayOpenLink);
        }
        updateSceneryOffsets();
    }

    public static boolean canAdvancePathOk() {
        // Returns false when enemy kind 17 has been beaten twice or more while kind 16 never has.
        if (getProgress(17L) >= 2 && getProgress(16L) <= 0) {
            return false;
        }
        return true;
    }

    public static final boolean isMarkerAtChosenPlace() {
        // This is true when there is no cursor target, or when the position exactly equals the
        // cursor cell's packed position.
        if (targetPlace != -1 && heroPosition != cellPosition(targetPlace)) {
            return false;
        }
        return true;
    }

    public static final void applyMove(boolean mayOpenLink) {
        // Velocity is cleared, and screens are refreshed before player.location changes.
        walkVelocity = 0L;
        clearAllKeys();
        player.location = targetPlace;
        targetPlace = -1;
        if (mayOpenLink) {
            tryOpenRandomLink();
        }
    }

    public static final boolean hasTarget() {
        if (walkGoal != -1L) {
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
        if (leftOfTarget == (int) ((g = heroPosition) >> 32) < (int) ((h = walkGoal) >> 32)
                && aboveTarget == (int) (g1 = heroPosition) < (int) (h1 = walkGoal)) {
            return false;
        }
        return true;
    }

    public static final void updateViewOffsets() {
        if (!Settings.alternateLayout) {
            long g;
            // 360448 is 88 << 12, so the view is offset 88 pixels left of the marker and clamped
            // to 0..176 pixels.
            int x = (int) ((g = heroPosition) >> 32) - 360448;
            int y = 176;
            mapViewX = clamp(x, 0, 176 << 12);
        } else {
            long g;
            int x = (int) ((g = heroPosition) >> 32) - 360448;
            int y = 176;
            mapViewX = clamp(x, 0, 176 << 12);
        }
        long g;
        // The shift binds after the subtraction, giving (156 << 12 - y) >> 2, with a floor of 0.
        mapViewY = max(0, 638976 - (int) (g = heroPosition) >> 2);
        updateSceneryOffsets();
    }

    private static final void updateSceneryOffsets() {
        long g;
        int x = (int) ((g = heroPosition) >> 32);
        int xc = 77;
        // The x offset is taken relative to pixel 77, and the y offset relative to pixel 130 and
        // then divided by 8.
        sceneryShiftX = x - (77 << 12);
        long g1;
        int y = (int) (g1 = heroPosition);
        int yc = 130;
        sceneryShiftY = y - (130 << 12) >> 3;
    }

    private static final void recordTargetSides() {
        long g;
        long h;
        leftOfTarget = (int) ((g = heroPosition) >> 32) < (int) ((h = walkGoal) >> 32);
        long g1;
        long h1;
        aboveTarget = (int) (g1 = heroPosition) < (int) (h1 = walkGoal);
    }

    private static final int pollMove() {
        // Returns 0 while the 200-unit throttle is still running. mapInputTime is re-stamped only when
        // some key is reported.
        if (getClockTime() - mapInputTime <= 200) {
            return 0;
        }
        int keys;
        if ((keys = getDirectionMask(false, true, true, true, true)) != 0) {
            mapInputTime = getClockTime();
        }
        return keys;
    }

    private static final int directionSlot(int dir) {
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

    public static void queueCommand78AfterDelay() {
        if (getElapsedTime() >= 1100) {
            setPendingCommand(78);
        }
    }

    public static void setTargetMidpoint() {
        long position = heroPosition;
        long placePosition = cellPosition(targetPlace);
        long g1 = heroPosition;
        // The target becomes halfway between the marker and the cursor cell on each axis, with
        // division truncating toward zero. For example, x 10 << 12 toward 20 << 12 gives 15 << 12.
        long diff = (long) ((int) (placePosition >> 32) - (int) (g1 >> 32)) << 32 | (int) placePosition - (int) g1 & 0xffffffffL;
        int two = 2;
        long half = (long) ((int) (diff >> 32) / two) << 32 | (int) diff / two & 0xffffffffL;
        walkGoal = (long) ((int) (position >> 32) + (int) (half >> 32)) << 32 | (int) position + (int) half & 0xffffffffL;
        updateVelocity();
    }

    public static void moveToSelected() {
        moveTo(targetPlace);
    }

    public static final void moveTo(byte cell) {
        if (cell == -1) {
            return;
        }
        walkGoal = cellPosition(cell);
        updateVelocity();
    }

    // Packs a cell's fixed-point x into the high 32 bits and y into the low 32 bits.
    public static long cellPosition(byte cell) {
        return (long) cellX(cell) << 32 | cellY(cell) & 0xffffffffL;
    }

    public static void walkBackToPlace() {
        targetPlace = player.location;
        walkGoal = cellPosition(targetPlace);
        updateVelocity();
    }

    /**
     * Scales the direction to the target to a length of 24576 (6.0 in fixed point). For example, a
     * delta of (3, 4) << 12 gives m = 5 << 12 and a velocity of about (14745, 19660), that is
     * (3.6, 4.8).
     */
    private static final void updateVelocity() {
        long end = walkGoal;
        long g = heroPosition;
        long diff = (long) ((int) (end >> 32) - (int) (g >> 32)) << 32 | (int) end - (int) g & 0xffffffffL;
        long d1 = diff;
        long d2 = diff;
        int dxi = (int) (diff >> 32);
        long d3 = d1;
        int dyi = (int) d1;
        int m = sqrtFixed((int) ((long) dxi * dxi >> 12) + (int) ((long) dyi * dyi >> 12));
        walkVelocity = (long) (int) (((long) (int) ((long) 24576 * dxi >> 12) << 12) / m) << 32
                | (int) (((long) (int) ((long) 24576 * dyi >> 12) << 12) / m) & 0xffffffffL;
        walkingLeft = (dominantDirectionOf(walkVelocity) & 8) != 0;
    }

    private static final int cellX(int cell) {
        int v;
        // AnimationTable.entries holds four entries per place. Entry 0 is x, entry 1 is y and entry 2,
        // the place's kind, is compared in isPlaceKind.
        return (v = AnimationTable.entries[cell << 2]) << 12;
    }

    private static final int cellY(int cell) {
        int v;
        // The y axis is flipped: the result is 215 minus the stored y, in fixed point.
        return (v = 208 - AnimationTable.entries[(cell << 2) + 1] + 7) << 12;
    }

    public static final boolean isPlaceKind(byte location, byte kind) {
        if (AnimationTable.entries[(location << 2) + 2] == kind) {
            return true;
        }
        return false;
    }

    /**
     * Fills pathDirections with direction bits from one cell to the other, ending with -1. pathStep is
     * the index of the last step taken, and -1 means there is no path. The return value is the
     * step count.
     */
    public static final int buildPath(byte from, byte to) {
        if (from != to && from != -1 && to != -1) {
            pathStep = 0;
            byte stepCount = 0;
            byte cell = from;
            do {
                pathDirections[stepCount] = stepDirection(cell, to);
                cell = lookupNeighbor(cell, pathDirections[stepCount]);
                stepCount++;
            } while (cell != to);
            pathDirections[stepCount] = -1;
            return stepCount;
        }
        clearPath();
        return 0;
    }

    public static final void clearPath() {
        pathDirections[0] = -1;
        pathStep = -1;
    }

    private static final byte stepDirection(byte from, byte to) {
        // firstStepDirections[from] packs a 2-bit code for each destination. The code c becomes the direction
        // bit 1 << c, as directionSlot expects.
        return (byte) (1 << (firstStepDirections[from] >> (to << 1) & 3));
    }

    public static boolean hasPathEnded() {
        return isPathFinished();
    }

    private static final boolean isPathFinished() {
        // When pathStep is -1, this checks pathDirections[0], so a cleared path counts as finished.
        if (pathDirections[pathStep + 1] == -1) {
            return true;
        }
        return false;
    }

    private static final void advanceToNextCell() {
        pathStep++;
        targetPlace = lookupNeighbor(player.location, pathDirections[pathStep]);
    }

    public static final void markPathVisited(byte target) {
        byte cell;
        buildPath(cell = player.location, target);
        // At most 8 steps are followed. Every cell on the path is marked visited, but player.location
        // is left unchanged.
        for (byte step = 0; step < 8 && pathDirections[step] != -1; step++) {
            cell = lookupNeighbor(cell, pathDirections[step]);
            PlayerState p = player;
            p.visitedLocations = (int) setBit((long) p.visitedLocations, (long) cell, true);
        }
        clearPath();
        raiseHintEvent((byte) 10);
    }

    public static final int mapListX() {
        long g;
        int x;
        int clampedX;
        // This is the marker's screen x in pixels, minus 51, clamped to 0..77.
        return min(clampedX = max(0, ((x = (int) ((g = heroPosition) >> 32) - mapViewX) >> 12) - 4 - 47), 77);
    }

    public static final int mapListY(int rows) {
        long g;
        int y;
        int c = ((y = (int) (g = heroPosition)) >> 12) - 36;
        int scaled = rows * 17;
        int b1;
        // This works out to max(c, value * 17) - 195. For example, a y of 100 pixels gives c = 64,
        // and a count of 2 gives scaled = 34, so the result is -131.
        return -(b1 = min(195, 195 - c + scaled)) + scaled;
    }

    public final void handleCheatCode(int code) {
        // Codes have an effect only when cheatsEnabled is set. Any code that is handled sets cheatUsed,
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
                        redrawPanel(0);
                        break;
                    }
                case 4113:
                    {
                        players[1].receiveDamage(players[1].health >> 1, null);
                        redrawPanel(1);
                        break;
                    }
                case 4114:
                    players[0].health = players[0].maxHealth;
                    break;
                case 4369:
                    if (((gameMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        if (isCapture()) {
                            for (int index = 0; index < 4; index++) {
                                players[0].mana[index] = 30;
                            }
                        } else {
                            players[1].health = 0;
                        }
                    } else if ((gameMode == 2 ? 1 : 0) != 0) {
                        completeAttunement();
                    }
                    registerLabel("Will win after next move", 2000, 8, 68, 68, false);
                    break;
                case 8738:
                    if (isCapture()) {
                        for (int index = 0; index < 4; index++) {
                            players[1].mana[index] = 30;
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
                        AppTHQpuqu.player.setSpellOwned(index, true);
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
                        players[0].mana[index] += 5;
                    }
                    players[0].refresh(true);
                    break;
                case 25186:
                    for (int index = 0; index < 4; index++) {
                        players[0].mana[index] = players[0].maxMana[index];
                    }
                    players[0].refresh(true);
                    break;
                case 25187:
                    if (((gameMode == 2 ? 1 : 0) == 0 ? 1 : 0) != 0) {
                        for (int index = 0; index < 4; index++) {
                            players[1].mana[index] = players[1].maxMana[index];
                        }
                    }
                    players[1].refresh(true);
                    break;
                case 25208:
                    cheatsOn = !cheatsOn;
                    break;
                case 26214:
                case 26215:
                    for (int index = 0; index < 26; index++) {
                        PlayerState player = AppTHQpuqu.player;
                        player.knownSkills = setBit(player.knownSkills, index, true);
                        // Only 26214 also sets owned flags. 26215 sets the known flags alone.
                        if (code == 26214) {
                            PlayerState player1 = AppTHQpuqu.player;
                            player1.ownedSkills = setBit(player1.ownedSkills, findBitIndex(player1.knownSkills, index, 26, 26, true), true);
                        }
                    }
                    break;
                case 30340:
                    attunementGems++;
                    redrawPanel(1);
                    break;
                case 30788:
                    findMoves();
                    break;
                case 34953:
                    setCell(cursorCell, (byte) 16);
                    markLayerDirty((byte) 31);
                    findMoves();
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
                        int stat = 0xf & code;
                        players[0].stats[stat]++;
                        players[0].recalculate();
                        registerLabel(new StringBuffer().append(getDefaultLabel()).append("=").append(players[0].stats[stat]).toString(), 2000, 10, 68,
                                50 + 10 * stat, false);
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
                            player.setSpellOwned(item, !player.isSpellOwned(item));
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
            cheatUsed = cheatUsed || handled != 0;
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
                // layerSizes packs the width in the high 32 bits and the height in the low 32
                // bits.
                backBuffers[index] = Image.createImage((int) ((w = layerSizes[index]) >> 32), (int) (h = layerSizes[index]));
                backGraphics[index] = backBuffers[index].getGraphics();
            }
            markLayerDirty((byte) 31);
        }
    }

    /**
     * Converts a cell to a screen pixel. x is shifted left by mapViewX and y shifted down by
     * mapViewY, and both are then turned from fixed point into whole pixels.
     */
    public static int getCellPixel(int location, boolean xAxis) {
        int result;
        if (xAxis) {
            result = cellX(location) - mapViewX;
        } else {
            result = cellY(location) + mapViewY;
        }
        return result >> 12;
    }
}
