// A build's layout switches, read where screens are drawn. Nothing sets them, so each stays off.
final class Settings {
    // The battle's name panels: font 10 centred instead of font 8 from the left.
    static boolean centeredNames;
    // The main menu's scenery takes other start positions.
    static boolean compactLayout;
    // The board screens draw the two side panels (layers 3 and 4) with the rest.
    static boolean drawSidePanels;
    // The map's view offsets (both layouts compute them alike).
    static boolean alternateLayout;
}
