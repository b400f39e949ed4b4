// A screen's text panel: wrapped text in its packed rect that scrolls by lines; a list layer selects a line.
import javax.microedition.lcdui.Graphics;

public final class Layer {
    // The scroll state is one for all layers and belongs to the current layer, the one whose text
    // was set last or that is updated; leaving a screen clears it.
    static Layer current;
    // First line shown.
    static int scrollOffset;
    // Selected line of a list layer.
    static int selection;
    // Lines are hidden above the first one shown.
    static boolean hasLinesAbove;

    long packedRect;
    int width;
    int height;
    // Fonts of the body lines and of the {h} paragraphs.
    int bodyFont;
    int headerFont;
    // Text anchor: bit 1 centres each line, bit 2 the lines in the height.
    int style;
    // An opaque layer clears its rect to the white of the message box before the text.
    boolean transparent;
    // Lines that can be selected; 0 makes a plain text panel.
    private final int entries;
    private String text;
    private short[] lines = new short[16];
    private int lineCount;
    private int pageHeight;

    Layer(int entries) {
        this.entries = entries;
    }

    static String currentText() {
        return current == null ? null : current.text;
    }

    // Lines remain below the page shown: the panel scrolls forward.
    static boolean hasMore() {
        return current != null && scrollOffset + current.fit(scrollOffset) < current.lineCount;
    }

    // Wraps the current layer's text to its width, keeps the first line inside it and updates
    // hasLinesAbove.
    static void relayout() {
        Layer layer = current;
        hasLinesAbove = false;
        if (layer == null) {
            return;
        }
        String s = layer.text;
        int font = -1;
        layer.lineCount = 0;
        for (int pos = 0; s != null && pos < s.length();) {
            font = AppTHQpuqu.pickLineFont(font, s, pos, layer.headerFont, layer.bodyFont);
            // At least one char per line, so a rect narrower than a glyph cannot stall the loop.
            int length = Math.max(1, AppTHQpuqu.wrapLength(font, layer.width, s, pos));
            if (layer.lineCount == layer.lines.length) {
                short[] grown = new short[layer.lineCount << 1];
                System.arraycopy(layer.lines, 0, grown, 0, layer.lineCount);
                layer.lines = grown;
            }
            layer.lines[layer.lineCount++] = (short) length;
            pos += length;
        }
        scrollOffset = Math.max(0, Math.min(scrollOffset, layer.lineCount - 1));
        hasLinesAbove = scrollOffset > 0;
    }

    void setText(String s) {
        text = s;
        current = this;
        scrollOffset = 0;
        selection = 0;
        relayout();
        AppTHQpuqu.requestRepaint(false);
    }

    int getValue() {
        return entries > 0 && lineCount > 0 ? selection : -128;
    }

    // Once per frame on the active layer: up and down move the selection of a list layer, or
    // scroll the text by a line when it does not fit.
    void update() {
        own();
        int first = scrollOffset;
        int selected = selection;
        if (entries > 0 && lineCount > 0) {
            selection = AppTHQpuqu.moveIndexUpDown(selection, Math.min(entries, lineCount), true);
            if (selection < scrollOffset) {
                scrollOffset = selection;
            }
            while (selection >= scrollOffset + fit(scrollOffset)) {
                scrollOffset++;
            }
        } else if (first > 0 || hasMore()) {
            // The keys are left to the screen when the text does not scroll.
            scrollOffset = AppTHQpuqu.moveIndexUpDown(first, hasMore() ? first + 2 : first + 1, false);
        }
        if (first != scrollOffset || selected != selection) {
            relayout();
            AppTHQpuqu.requestRepaint(false);
        }
    }

    void scrollForward() {
        own();
        if (hasMore()) {
            scrollOffset++;
            relayout();
            AppTHQpuqu.requestRepaint(false);
        }
    }

    void scrollBack() {
        own();
        if (scrollOffset > 0) {
            scrollOffset--;
            relayout();
            AppTHQpuqu.requestRepaint(false);
        }
    }

    // Draws in the layer's own rect, moved by x and y; a layer that is not current shows its
    // first page.
    void draw(Graphics g, int x, int y) {
        AppTHQpuqu.pushRect(packedRect, x, y);
        if (!transparent) {
            AppTHQpuqu.fillRectColored(g, 0, 0, width, height, 0xFFFFFF);
        }
        if (text != null && lineCount > 0) {
            int first = this == current ? scrollOffset : 0;
            int count = fit(first);
            int start = startOf(first);
            int top = 0;
            if ((style & 2) != 0) {
                // A centred line is drawn at its middle, so the first one starts half a line down.
                top = (height - pageHeight >> 1)
                        + (AppTHQpuqu.getLineHeight(AppTHQpuqu.pickLineFont(-1, text, start, headerFont, bodyFont)) >> 1);
            }
            AppTHQpuqu.drawWrappedLines(g, 0, top, text, start, lines, -1, first, count, headerFont, bodyFont, style & 3,
                    AppTHQpuqu.containsUnderscore(text));
        }
        AppTHQpuqu.popTranslate();
    }

    private void own() {
        if (current != this) {
            current = this;
            scrollOffset = 0;
            selection = 0;
            relayout();
        }
    }

    // Lines from first that fit in the height (at least one); their height goes to pageHeight.
    private int fit(int first) {
        int pos = startOf(first);
        int font = -1;
        int line = first;
        pageHeight = 0;
        while (line < lineCount) {
            font = AppTHQpuqu.pickLineFont(font, text, pos, headerFont, bodyFont);
            int lineHeight = AppTHQpuqu.getLineHeight(font);
            if (pageHeight + lineHeight > height && line > first) {
                break;
            }
            pageHeight += lineHeight;
            pos += lines[line++];
        }
        return line - first;
    }

    private int startOf(int line) {
        int pos = 0;
        for (int i = 0; i < line; i++) {
            pos += lines[i];
        }
        return pos;
    }
}
