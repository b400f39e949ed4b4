import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas of the game (176x208). Painting, keys and visibility are handed to
 * AppTHQpuqu.
 */
public final class GameCanvas extends Canvas {
    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void refresh() {
        repaint();
    }

    // Called by the game loop once per frame: paint now, on the loop's thread.
    public final void render() {
        repaint();
        serviceRepaints();
    }

    protected final void paint(Graphics g) {
        AppTHQpuqu.initCanvas(g);
        AppTHQpuqu.paintFrame(g, 176, 208);
    }

    protected final void keyPressed(int keyCode) {
        AppTHQpuqu.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQpuqu.onKeyReleased(keyCode);
    }

    protected final void hideNotify() {
        AppTHQpuqu.requestPause();
    }
}
