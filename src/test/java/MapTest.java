import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MapTest {
    private static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += (image.getRGB(x, y) & 0xffffff) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // The map shows the hero's place (a dark grey placeholder) and the hero below it (a black one), and
    // the link to the place chosen with an arrow key turns red at once.
    @Test
    public void theMapShowsThePlacesAndTheHeroAndTheChosenLinkTurnsRed() throws Exception {
        AppTHQpuqu midlet = MidletHarness.continueWithHero(0);
        BufferedImage map = MidletHarness.screenshot();
        int x = AppTHQpuqu.getCellPixel(0, true);
        int y = AppTHQpuqu.getCellPixel(0, false);
        assertEquals(0x444444, map.getRGB(x, y + 15) & 0xffffff);
        assertEquals(0, map.getRGB(x + 6, y + 22) & 0xffffff);
        assertEquals(0, count(map, 0xff0000));
        MidletHarness.pressOnMap(MidletHarness.RIGHT, 1);
        assertTrue(count(MidletHarness.screenshot(), 0xff0000) > 20);
        MidletHarness.destroy(midlet);
    }
}
