import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LanguageTest {
    // The options' language list loads the chosen language's texts and keeps the choice in "puqula".
    @Test
    public void choosingGermanInTheLanguageListShowsItsTextsAndIsStored() throws Exception {
        AppTHQpuqu midlet = MidletHarness.startGame();
        MidletHarness.skipSplashUntil(4);
        MidletHarness.press(MidletHarness.SOFT_LEFT, 1);
        assertEquals("Help", AppTHQpuqu.getString(30));
        MidletHarness.press(MidletHarness.DOWN, 4);
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(2, AppTHQpuqu.currentScreen);
        MidletHarness.press(MidletHarness.DOWN, 2);
        MidletHarness.press(MidletHarness.FIRE, 1);
        assertEquals(141, AppTHQpuqu.currentScreen);
        assertEquals("English", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        MidletHarness.press(MidletHarness.DOWN, 1);
        assertEquals("Deutsch", AppTHQpuqu.getChoiceLabel(AppTHQpuqu.getCurrentChoice()));
        // The lists' fields are found up to the last one, also when it is a single char.
        assertEquals("b", AppTHQpuqu.getToken("a,b", 1, ','));
        MidletHarness.press(MidletHarness.FIRE, 1);
        for (int wait = 0; wait < 60 && AppTHQpuqu.currentScreen != 1; wait++) {
            Thread.sleep(100);
        }
        assertEquals(1, AppTHQpuqu.currentScreen);
        assertEquals("Hilfe", AppTHQpuqu.getString(30));
        RecordStore store = RecordStore.openRecordStore("puqula", false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        MidletHarness.destroy(midlet);
    }
}
