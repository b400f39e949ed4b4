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
    public static void popupClosed() {
        throw new IllegalStateException("unjoined: popupClosed");
    }

    // Classes that merged code names and that are not joined yet.
    static final class Popup {
        int getCommandId() {
            throw new IllegalStateException("unjoined: Popup.getCommandId");
        }

        void activate() {
            throw new IllegalStateException("unjoined: Popup.activate");
        }
    }
}
