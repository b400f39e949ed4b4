import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Scaffold while the piece files are joined (shared/JOINING.md): each member here is called by
 * merged code and not joined yet. It shrinks as members are joined and goes with the last one.
 */
public abstract class Unjoined extends MIDlet {
    public static void clipRect(Graphics p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unjoined: clipRect");
    }
    public static void completeEvent(int p0) {
        throw new IllegalStateException("unjoined: completeEvent");
    }
    public static int drawString(int p0, String p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unjoined: drawString");
    }
    public static void fillRect(Graphics p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unjoined: fillRect");
    }
    public static int getTextWidth(int p0) {
        throw new IllegalStateException("unjoined: getTextWidth");
    }
    public static boolean isAmbientEnabled() {
        throw new IllegalStateException("unjoined: isAmbientEnabled");
    }
    public static boolean isMusicEnabled() {
        throw new IllegalStateException("unjoined: isMusicEnabled");
    }
    public static boolean isPlaying2() {
        throw new IllegalStateException("unjoined: isPlaying2");
    }
    public static boolean isSfxEnabled() {
        throw new IllegalStateException("unjoined: isSfxEnabled");
    }
    public static int masterVolume(int p0) {
        throw new IllegalStateException("unjoined: masterVolume");
    }
    public static boolean matchesKind(int p0, int p1) {
        throw new IllegalStateException("unjoined: matchesKind");
    }
    public static int min(int p0, int p1) {
        throw new IllegalStateException("unjoined: min");
    }
    public static boolean needsVolumeRefresh(int p0) {
        throw new IllegalStateException("unjoined: needsVolumeRefresh");
    }
    public static int now() {
        throw new IllegalStateException("unjoined: now");
    }
    public static void performPrimaryCommand() {
        throw new IllegalStateException("unjoined: performPrimaryCommand");
    }
    public static void performSecondaryCommand() {
        throw new IllegalStateException("unjoined: performSecondaryCommand");
    }
    public static void performTertiaryCommand() {
        throw new IllegalStateException("unjoined: performTertiaryCommand");
    }
    public static void prepareResources() {
        throw new IllegalStateException("unjoined: prepareResources");
    }
    public static void resetBoard() {
        throw new IllegalStateException("unjoined: resetBoard");
    }
    public static void resetMenus() {
        throw new IllegalStateException("unjoined: resetMenus");
    }
    public static void resetProgress() {
        throw new IllegalStateException("unjoined: resetProgress");
    }
    public static void resetScores() {
        throw new IllegalStateException("unjoined: resetScores");
    }
    public static void resetTimers() {
        throw new IllegalStateException("unjoined: resetTimers");
    }
    public static boolean runEvent(int p0) {
        throw new IllegalStateException("unjoined: runEvent");
    }
    public static void runTimer0() {
        throw new IllegalStateException("unjoined: runTimer0");
    }
    public static void setClipRect(Graphics p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unjoined: setClipRect");
    }
    public static void setEnabled(boolean p0, int p1) {
        throw new IllegalStateException("unjoined: setEnabled");
    }
    public static void setLevel(int p0, int p1) {
        throw new IllegalStateException("unjoined: setLevel");
    }
    public static int getScreen15ChoiceCount() {
        throw new IllegalStateException("unjoined: getScreen15ChoiceCount");
    }

    public static String getScreen15Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen15Label");
    }

    public static int drawText(Graphics p0, int p1, int p2, int p3, int p4, String p5, int p6, int p7, int p8) {
        throw new IllegalStateException("unjoined: drawText");
    }

    public static void handleCheatCode(int p0) {
        throw new IllegalStateException("unjoined: handleCheatCode");
    }

    // Classes that merged code names and that are not joined yet.
    static final class Status {
        static boolean active;
    }

    static final class Resources {
        static void reset() {
            throw new IllegalStateException("unjoined: Resources.reset");
        }
    }
    public static int countEntries(int p0) {
        throw new IllegalStateException("unjoined: countEntries");
    }
    public static void drawLine(Graphics p0, int p1, int p2, int p3, int p4) {
        throw new IllegalStateException("unjoined: drawLine");
    }
    public static int findRange(short[] p0, char p1) {
        throw new IllegalStateException("unjoined: findRange");
    }
    public static void gameLoop() {
        throw new IllegalStateException("unjoined: gameLoop");
    }
    public static Font getBarFont() {
        throw new IllegalStateException("unjoined: getBarFont");
    }
    public static int getDefaultChoiceLimit(int p0) {
        throw new IllegalStateException("unjoined: getDefaultChoiceLimit");
    }
    public static String[] getLanguageNames() {
        throw new IllegalStateException("unjoined: getLanguageNames");
    }
    public static int getOutfitPart(int p0, int p1) {
        throw new IllegalStateException("unjoined: getOutfitPart");
    }
    public static int getOutfitPartCount(int p0) {
        throw new IllegalStateException("unjoined: getOutfitPartCount");
    }
    public static String getPauseHint() {
        throw new IllegalStateException("unjoined: getPauseHint");
    }
    public static String getPauseTitle() {
        throw new IllegalStateException("unjoined: getPauseTitle");
    }
    public static String getScreen104Text() {
        throw new IllegalStateException("unjoined: getScreen104Text");
    }
    public static String getScreen105Text() {
        throw new IllegalStateException("unjoined: getScreen105Text");
    }
    public static String getScreen106Text() {
        throw new IllegalStateException("unjoined: getScreen106Text");
    }
    public static String getScreen10Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen10Label");
    }
    public static String getScreen112Text() {
        throw new IllegalStateException("unjoined: getScreen112Text");
    }
    public static String getScreen115Text() {
        throw new IllegalStateException("unjoined: getScreen115Text");
    }
    public static int getScreen11ChoiceCount() {
        throw new IllegalStateException("unjoined: getScreen11ChoiceCount");
    }
    public static String getScreen11Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen11Label");
    }
    public static String getScreen122Text() {
        throw new IllegalStateException("unjoined: getScreen122Text");
    }
    public static String getScreen126Text() {
        throw new IllegalStateException("unjoined: getScreen126Text");
    }
    public static String getScreen127Text() {
        throw new IllegalStateException("unjoined: getScreen127Text");
    }
    public static int getScreen12ChoiceCount() {
        throw new IllegalStateException("unjoined: getScreen12ChoiceCount");
    }
    public static int getScreen12ChoiceLimit() {
        throw new IllegalStateException("unjoined: getScreen12ChoiceLimit");
    }
    public static String getScreen12Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen12Label");
    }
    public static String getScreen131Text() {
        throw new IllegalStateException("unjoined: getScreen131Text");
    }
    public static String getScreen132Text() {
        throw new IllegalStateException("unjoined: getScreen132Text");
    }
    public static String getScreen133Text() {
        throw new IllegalStateException("unjoined: getScreen133Text");
    }
    public static String getScreen136Text() {
        throw new IllegalStateException("unjoined: getScreen136Text");
    }
    public static int getScreen13ChoiceLimit() {
        throw new IllegalStateException("unjoined: getScreen13ChoiceLimit");
    }
    public static String getScreen13Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen13Label");
    }
    public static String getScreen140Text() {
        throw new IllegalStateException("unjoined: getScreen140Text");
    }
    public static String getScreen145Text() {
        throw new IllegalStateException("unjoined: getScreen145Text");
    }
    public static int getScreen14ChoiceLimit() {
        throw new IllegalStateException("unjoined: getScreen14ChoiceLimit");
    }
    public static String getScreen14Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen14Label");
    }
    public static String getScreen22Text() {
        throw new IllegalStateException("unjoined: getScreen22Text");
    }
    public static String getScreen30Text() {
        throw new IllegalStateException("unjoined: getScreen30Text");
    }
    public static String getScreen33Text() {
        throw new IllegalStateException("unjoined: getScreen33Text");
    }
    public static String getScreen34Text() {
        throw new IllegalStateException("unjoined: getScreen34Text");
    }
    public static String getScreen35Text() {
        throw new IllegalStateException("unjoined: getScreen35Text");
    }
    public static String getScreen36Text() {
        throw new IllegalStateException("unjoined: getScreen36Text");
    }
    public static String getScreen40Text() {
        throw new IllegalStateException("unjoined: getScreen40Text");
    }
    public static String getScreen45Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen45Label");
    }
    public static String getScreen56Text() {
        throw new IllegalStateException("unjoined: getScreen56Text");
    }
    public static String getScreen57Text() {
        throw new IllegalStateException("unjoined: getScreen57Text");
    }
    public static String getScreen58Text() {
        throw new IllegalStateException("unjoined: getScreen58Text");
    }
    public static String getScreen6Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen6Label");
    }
    public static String getScreen72Text() {
        throw new IllegalStateException("unjoined: getScreen72Text");
    }
    public static String getScreen78Text() {
        throw new IllegalStateException("unjoined: getScreen78Text");
    }
    public static String getScreen80Text() {
        throw new IllegalStateException("unjoined: getScreen80Text");
    }
    public static String getScreen87Text() {
        throw new IllegalStateException("unjoined: getScreen87Text");
    }
    public static String getScreen90Text() {
        throw new IllegalStateException("unjoined: getScreen90Text");
    }
    public static String getScreen95Text() {
        throw new IllegalStateException("unjoined: getScreen95Text");
    }
    public static String getScreen9Label(int p0) {
        throw new IllegalStateException("unjoined: getScreen9Label");
    }
    public static int getSlotChoiceCount() {
        throw new IllegalStateException("unjoined: getSlotChoiceCount");
    }
    public static int getSlotChoiceLimit() {
        throw new IllegalStateException("unjoined: getSlotChoiceLimit");
    }
    public static String getSlotLabel(int p0) {
        throw new IllegalStateException("unjoined: getSlotLabel");
    }
    public static String getString(int p0) {
        throw new IllegalStateException("unjoined: getString");
    }
    public static int loadFontTable(int p0, byte[][] p1, short[][] p2, int p3) {
        throw new IllegalStateException("unjoined: loadFontTable");
    }
    public static void loadOutfitGraphics() {
        throw new IllegalStateException("unjoined: loadOutfitGraphics");
    }
    public static void loadResource(String p0) {
        throw new IllegalStateException("unjoined: loadResource");
    }
    public static void loadSounds() {
        throw new IllegalStateException("unjoined: loadSounds");
    }
    public static void navigate(int p0) {
        throw new IllegalStateException("unjoined: navigate");
    }
    public static void onChoiceChanged() {
        throw new IllegalStateException("unjoined: onChoiceChanged");
    }
    public static void paintHud(Graphics p0, int p1, int p2) {
        throw new IllegalStateException("unjoined: paintHud");
    }
    public static void paintOverlay(Graphics p0, int p1, int p2) {
        throw new IllegalStateException("unjoined: paintOverlay");
    }
    public static int pickSize(int p0, int p1) {
        throw new IllegalStateException("unjoined: pickSize");
    }
    public static void readBytes(DataInputStream p0, byte[] p1, int p2, int p3) {
        throw new IllegalStateException("unjoined: readBytes");
    }
    public static short readShort(byte[] p0, int p1) {
        throw new IllegalStateException("unjoined: readShort");
    }
    public static void requestRepaint(boolean p0) {
        throw new IllegalStateException("unjoined: requestRepaint");
    }
    public static RuntimeException rethrow(Throwable p0) {
        throw new IllegalStateException("unjoined: rethrow");
    }
    public static void saveSettings() {
        throw new IllegalStateException("unjoined: saveSettings");
    }
    public static void showSplash() {
        throw new IllegalStateException("unjoined: showSplash");
    }
    public static void stopAllSounds() {
        throw new IllegalStateException("unjoined: stopAllSounds");
    }
    public static void stopVibration() {
        throw new IllegalStateException("unjoined: stopVibration");
    }
    public static boolean activateItem(int p0) {
        throw new IllegalStateException("unjoined: activateItem");
    }
    public static void buildReport() {
        throw new IllegalStateException("unjoined: buildReport");
    }
    public static boolean dispatchKey(int p0) {
        throw new IllegalStateException("unjoined: dispatchKey");
    }
    public static int getFrameHeight(byte p0) {
        throw new IllegalStateException("unjoined: getFrameHeight");
    }
    public static Image getFrameImage(byte p0, int p1) {
        throw new IllegalStateException("unjoined: getFrameImage");
    }
    public static int getGlyphIndex(int p0, char p1) {
        throw new IllegalStateException("unjoined: getGlyphIndex");
    }
    public static int getGlyphSpacing(int p0, char p1) {
        throw new IllegalStateException("unjoined: getGlyphSpacing");
    }
    public static int getKernedAdvance(int p0, char p1) {
        throw new IllegalStateException("unjoined: getKernedAdvance");
    }
    public static int getPressedDirection() {
        throw new IllegalStateException("unjoined: getPressedDirection");
    }
    public static boolean isFireKey(int p0) {
        throw new IllegalStateException("unjoined: isFireKey");
    }
    public static void loadLanguage(byte p0) {
        throw new IllegalStateException("unjoined: loadLanguage");
    }
    public static void loadSettings(byte p0) {
        throw new IllegalStateException("unjoined: loadSettings");
    }
    public static void loadVolume(byte p0) {
        throw new IllegalStateException("unjoined: loadVolume");
    }
    public static int max(int p0, int p1) {
        throw new IllegalStateException("unjoined: max");
    }
    public static void paint(Graphics p0) {
        throw new IllegalStateException("unjoined: paint");
    }
    public static void performAction(int p0) {
        throw new IllegalStateException("unjoined: performAction");
    }
    public static void readLanguageIndex(byte[] p0, int p1) {
        throw new IllegalStateException("unjoined: readLanguageIndex");
    }
    public static void readState(byte[] p0, int p1) {
        throw new IllegalStateException("unjoined: readState");
    }
    public static boolean runPendingCommand() {
        throw new IllegalStateException("unjoined: runPendingCommand");
    }
    public static void setLanguage(int p0) {
        throw new IllegalStateException("unjoined: setLanguage");
    }
    public static void syncClock() {
        throw new IllegalStateException("unjoined: syncClock");
    }
    public static byte[] transformPixels(byte[] p0, int p1, int p2, int p3, int p4, int p5) {
        throw new IllegalStateException("unjoined: transformPixels");
    }
    public static int writeLanguageIndex(byte[] p0, int p1) {
        throw new IllegalStateException("unjoined: writeLanguageIndex");
    }
    public static int writeState(byte[] p0, int p1) {
        throw new IllegalStateException("unjoined: writeState");
    }

    static final class Layer {
        void update() {
            throw new IllegalStateException("unjoined: Layer.update");
        }
    }

    static final class PlayerState {
        int characters;
        int outfits;
    }
}
