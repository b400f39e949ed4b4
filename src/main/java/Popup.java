// A popup over the screen, set by setPopup: it takes the command of its id before the screen's
// table does (runCommand), and closes once activated.
public interface Popup {
    int getCommandId();

    void activate();
}
