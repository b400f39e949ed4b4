/**
 * The drifting clouds ("slides") of the menu scenery: the height above the screen's bottom of each
 * of the 9 kinds (3 rows of 3), and the step in x per advance of each size (12 fraction bits).
 */
final class SlideData {
    static final int[] heights = { 200, 190, 180, 170, 160, 150, 140, 130, 120 };
    static final int[] speeds = { 1 << 12, 3 << 11, 2 << 12 };

    private SlideData() {
    }
}
