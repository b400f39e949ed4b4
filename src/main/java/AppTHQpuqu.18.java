import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int targetFps = 60;
    public static AppTHQpuqu instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameWidth;
    public static final int[] colorPalette = new int[16];
    public static int level2;
    public static final MenuItem[] menuItems = new MenuItem[15];
    private static boolean[] flags3 = new boolean[] { true, true, true };
    public static boolean paused;
    public static final int[] stringOffsets = new int[616];
    private static String statusText;
    public static final int[] levelTable = new int[91];
    public static int[] counters;
    public static int frameIndex;
    public static int animIndex;
    private static byte[] buffer;
    public static byte[][] glyphData;
    public static short[][] animFrames;
    public static int hp;
    public static int tickCount;
    public static int pageIndex;
    public static int ammo;
    public static int level;
    public static int exp;
    public static int score;
    public static int frameNo;
    public static int itemCount;
    public static int bitPosition;
    public static boolean highlightOn;
    public static final long[] keyCodes;
    public static StringBuffer textBuffer;
    public static StringBuffer labelBuffer;
    public static byte[] difficultyData;
    public static int counterX;
    public static long cursorKey;
    public static byte checksumA;
    public static PlayerState[] players;
    public static byte curDir;
    public static byte aiMode;
    public static boolean facingLeft;
    public static byte[] bytes1;
    public static Clock clock;
    public static boolean blackToMove;
    public static int primaryValue;
    public static int ammo2;
    public static int energy;
    public static long dirtyMask;
    public static byte[] buf;
    public static byte canContinue;
    public static byte[] axisDir;
    public static byte endFlag;
    public static byte[] frameBytes;
    public static PlayerState player;
    public static PlayerState opponent;
    public static byte[] bankBytes;
    public static boolean debugOverride;
    public static TextPanel cellTable2;
    private static int mode;
    public static int gravity;
    public static int jumpVelocity;
    private static int scrollY;
    public static int fallSpeed;
    public static int enemyIndex;
    public static String defaultLabel;

    // Draws the bevelled window frame in one of three colour styles; a fill colour of -1 uses the style's default.
    public static final void drawFrame(byte style, boolean filled, int fillColor) {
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
        drawHLine(graphics, 1, AppTHQpuqu.screenHeight - 2, AppTHQpuqu.screenWidth - 2);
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
            drawHLine(AppTHQpuqu.graphics, x + 1, y, x + width - 2);
            drawHLine(AppTHQpuqu.graphics, x + 1, y + height - 1, x + width - 2);
        }
        if (height > 2) {
            // Each set corner bit moves that end of the side line in by 1 px. For y 0, height 10
            // and corners 0x5, the left edge runs from 1 to 8.
            drawVLine(AppTHQpuqu.graphics, x, y + ((corners & 0x1) != 0 ? 1 : 0), y + height - ((corners & 0x4) != 0 ? 1 : 0) - 1);
            drawVLine(AppTHQpuqu.graphics, x + width - 1, y + ((corners & 0x2) != 0 ? 1 : 0), y + height - ((corners & 0x8) != 0 ? 1 : 0) - 1);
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
            drawHLine(AppTHQpuqu.graphics, 1, 0, AppTHQpuqu.screenWidth - 2);
            drawHLine(AppTHQpuqu.graphics, 1, AppTHQpuqu.screenHeight - 1, AppTHQpuqu.screenWidth - 2);
        }
        if (AppTHQpuqu.screenHeight > 2) {
            drawVLine(AppTHQpuqu.graphics, 0, 1, AppTHQpuqu.screenHeight - 2);
            drawVLine(AppTHQpuqu.graphics, AppTHQpuqu.screenWidth - 1, 1, AppTHQpuqu.screenHeight - 2);
        }
    }

    public static final void drawHLineColored(Graphics graphics, int x1, int y, int x2, int color) {
        graphics.setColor(color);
        drawHLine(graphics, x1, y, x2);
    }

    public static final void drawVLineColored(Graphics graphics, int x, int y1, int y2, int color) {
        graphics.setColor(color);
        drawVLine(graphics, x, y1, y2);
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
        // new panel keeps whatever setupTextPanel gives it.
        String text = null;
        if (cellTable2 != null) {
            text = TextPanel.currentText();
        }
        cellTable2 = createTextPanel();
        setupTextPanel(cellTable2, 1, textPanelRegion(), 10, 8, 11);
        if (text != null) {
            cellTable2.setText(text);
        }
        if (activeTextPanel() != null) {
            refreshTextPanel();
        }
    }

    public static final void syncScroll() {
        if (scrollY != TextPanel.scrollOffset) {
            scrollY = TextPanel.scrollOffset;
        }
    }

    public static final void storeScroll() {
        scrollY = TextPanel.scrollOffset;
    }

    public static final String screenTitle() {
        int titleIndex;
        // Bits 16 to 23 of the table value select the title. Zero falls back to the current
        // state's label. Value 3 gives text 127.
        if ((titleIndex = tableValue(0, bitPosition, 2) >> 16 & 0xFF) == 0) {
            return instance.currentStateLabel();
        }
        return getText(124 + titleIndex);
    }

    public static String optionLabel(int index) {
        // On screen 49, indexes above 0 skip three texts: index 1 reads text 213 instead of 210.
        if (bitPosition == 49 && index > 0) {
            index += 3;
        }
        return getText(209 + index);
    }

    public static String toggleLabel(int state) {
        return getText((state == 0) ? 62 : 63);
    }

    public static String modeLabel(int index) {
        return getText(223 + index);
    }

    public static String tierLabel(int tier) {
        // The order is reversed: tier 0 reads 218, tier 1 reads 217, and any other tier reads 216.
        return getText((tier == 0) ? 218 : (
                (tier == 1) ? 217 : 216));
    }

    public static String versionText() {
        String appProperty;
        // getAppProperty returns null when the descriptor lacks the attribute, so a fixed text is
        // shown instead.
        if ((appProperty = instance.getAppProperty("MIDlet-Version")) == null) {
            appProperty = "Not available";
        }
        templateBuffer(149);
        fillPlaceholder(textBuffer, 0, appProperty);
        fillPlaceholder(textBuffer, 1, getText(1));
        return textBuffer.toString();
    }

    public static String levelName() {
        return getText(125 + level);
    }

    public static String headerText() {
        return getText(132);
    }

    public static String detailText() {
        return commonText();
    }

    public final String levelNameText() {
        return levelName();
    }

    public static String levelDescription() {
        // Level 0 reads text 125. Higher levels skip three texts, so level 1 reads 129 where
        // levelName reads 126.
        int textIndex = (level > 0) ? (level + 3) : level;
        return getText(125 + textIndex);
    }

    public final String statsText() {
        int primary = primaryValue;
        int secondary = ammo2;
        // Opponent bonuses apply only in versus mode and only when aiMode is not 2. A bonus of 20
        // at 50 percent adds 20 + 10 = 30. The percentage part truncates toward zero.
        if (((aiMode == 2) ? 1 : 0) == 0 && isVersusMode()) {
            primary += opponent.primaryBonus + opponent.primaryBonus * PlayerState.bonusPercent(player.stats[6]) / 100;
            secondary += opponent.secondaryBonus + opponent.secondaryBonus * PlayerState.bonusPercent(player.stats[5]) / 100;
        }
        String primaryText = formatNumber(primary).toString();
        String secondaryText = formatNumber(secondary).toString();
        templateBuffer(150);
        fillPlaceholder(textBuffer, 0, primaryText);
        fillPlaceholder(textBuffer, 1, secondaryText);
        // A negative energy leaves out the two '|' characters and the energy label entirely.
        if (energy >= 0) {
            textBuffer.append('|').append('|');
            resetLabel(getText(152));
            fillPlaceholder(labelBuffer, 0, getText(362 + energy));
            textBuffer.append(labelBuffer.toString());
        }
        return textBuffer.toString();
    }

    public static String captionText() {
        return getText(154);
    }

    public static String footerText() {
        return getText(155);
    }

    public static String infoText() {
        return commonText();
    }

    public static final void appendItemInfo(byte item) {
        resetLabel(getText(474));
        fillPlaceholder(labelBuffer, 0, getText(422 + itemTypeIndex(item)));
        fillPlaceholder(labelBuffer, 1, getText(219 + itemClassIndex(item)));
        fillPlaceholder(labelBuffer, 2, itemValueText(item, true));
        fillPlaceholder(labelBuffer, 3, itemValueText(item, false));
        textBuffer.append(labelBuffer.toString());
    }

    public static String menuTitle() {
        return getText(142);
    }

    public static String noteText() {
        return commonText();
    }

    public static String summaryText() {
        templateBuffer(143);
        fillPlaceholder(textBuffer, 0, recordText(true));
        fillPlaceholder(textBuffer, 1, recordText(false));
        return textBuffer.toString();
    }

    public static String extraText() {
        return commonText();
    }

    public final String getUnlockedItemsText() {
        return unlockedItemsText();
    }

    public static String unlockedItemsText() {
        resetLabel((String)null);
        int first = 1;
        for (int item = 0; item < 45; item++) {
            // frameBytes holds two bytes per item, kind then level, so the 45 items read 90 bytes.
            // An item is listed when its kind matches the player's and its level is above
            // lowerBound and at most upperBound.
            byte itemLevel = frameBytes[(item << 1) + 1];
            if (frameBytes[item << 1] == player.kind && itemLevel > player.lowerBound && itemLevel <= player.upperBound) {
                labelBuffer.append("{h}");
                // Every item after the first is preceded by text 54, '|' and another "{h}". The
                // first item gets only "{h}".
                if (first == 0) {
                    labelBuffer.append(getText(54));
                    labelBuffer.append('|').append("{h}");
                }
                labelBuffer.append(getText(275 + item));
                first = 0;
            }
        }
        templateBuffer(156);
        fillPlaceholder(textBuffer, 0, labelBuffer.toString());
        return textBuffer.toString();
    }

    public static final String textPanelContent() {
        switch (mode) {
            case 1:
                return missionText();
            case 2:
                return briefingText();
            case 3:
                return getText(388 + indexOfBit(player.skillMask, pageIndex, 26, 26, true));
            case 4:
                return tutorialText();
            case 5:
                return statusReport();
            case 6:
            // Modes 6 and 7 share the same content. Unknown modes return null.
            case 7:
                return detailsReport();
        }
        return null;
    }

    // Packed panel region for the current mode.
    public static final long textPanelRegion() {
        switch (mode) {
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
        // Unknown modes use the same region as mode 1.
        return 7881823341838399L;
    }

    public static final void openTextPanel(int mode, int gravity) {
        // The static mode must be set first, because textPanelRegion and textPanelContent both
        // read it. The parameter shadows the field. cellTable2 must already exist, so
        // rebuildTextPanel has to run earlier.
        AppTHQpuqu.mode = mode;
        TextPanel cellTable2 = AppTHQpuqu.cellTable2;
        long modeKey = textPanelRegion();
        int marginX = 10;
        int marginY = 8;
        int style = 11;
        cellTable2.region = modeKey;
        cellTable2.x = regionX(modeKey);
        cellTable2.y = regionY(modeKey);
        cellTable2.marginX = marginX;
        cellTable2.marginY = marginY;
        // Scroll state is reset before layout, so each opened panel starts at the top.
        TextPanel.scrollOffset = 0;
        TextPanel.lineIndex = 0;
        TextPanel.complete = true;
        cellTable2.style = style;
        TextPanel.layout();
        String text;
        // A mode with no content (null) leaves the panel's previous text in place.
        if ((text = textPanelContent()) != null) {
            AppTHQpuqu.cellTable2.setText(text);
        }
        AppTHQpuqu.gravity = gravity;
    }

    public static final boolean canScroll(boolean forward) {
        if (forward) {
            return TextPanel.hasMore();
        }
        return TextPanel.complete;
    }

    // Scrolls the panel at most once per 200 ms.
    public static final void autoScroll() {
        int elapsed;
        // jumpVelocity holds the time of the last scroll step, so a held key steps only after more
        // than 200 ms. Forward wins when both keys are down, because of the return.
        if ((elapsed = elapsedMillis() - jumpVelocity) > 200) {
            if (canScroll(true) && downPressed(false)) {
                cellTable2.scrollForward();
                jumpVelocity = elapsedMillis();
                return;
            }
            if (canScroll(false) && upPressed(false)) {
                cellTable2.scrollBack();
                jumpVelocity = elapsedMillis();
            }
        }
    }

    public static String unlockedItemName(int index) {
        return getText(275 + indexOfBit(player.itemMask, index, bitCount(player.itemMask), 45, true));
    }

    public static int itemListKind() {
        return 2;
    }

    public static String skillName(int index) {
        return getText(362 + indexOfBit(player.skillMask, index, 26, 26, true));
    }

    public static int skillListKind() {
        return 3;
    }

    public static int equippedItemCount() {
        // Counts the opponent's equipped items while blackToMove is set, and the player's
        // otherwise.
        PlayerState state = blackToMove ? opponent : player;
        return bitCount(state.equippedItemMask);
    }

    public static String itemNameOrEmpty(int index) {
        // An index of -1 means no item and yields an empty name.
        if (index != -1) {
            return getText(275 + index);
        }
        return "";
    }

    public static final boolean isTextPanelDone() {
        TextPanel panel;
        // Also true when there is no active panel.
        if ((panel = activeTextPanel()) != null && !TextPanel.complete) {
            return false;
        }
        return true;
    }

    public static int iconCode(int index) {
        int type;
        if ((type = cellType(index)) == 39) {
            return 0x20005000 | counterValue();
        }
        return 0;
    }

    public static final int firstVisibleRow(int visibleRows) {
        // Keeps the selection on the bottom visible line once it passes the first page. With 7
        // visible rows and row 9 selected, row 3 is first.
        if (selectedRow() < visibleRows) {
            return 0;
        }
        return selectedRow() - visibleRows + 1;
    }

    private static final void drawScrollArrows(int firstRow, long upRegion, long downRegion, int visibleRows) {
        // The up arrow shows when rows are hidden above, the down arrow when rows remain below the
        // page.
        if (firstRow > 0) {
            drawDirectionIcon(1, upRegion, null);
        }
        if (firstRow < rowCount() - visibleRows)
            drawDirectionIcon(4, downRegion, null);
    }

    public static final void drawMenuList(boolean alternate, boolean highlighted) {
        int visibleRows = min(pageSize(), rowCount());
        int listX = listOffsetX(alternate);
        int listY = listOffsetY(visibleRows);
        int rows;
        int firstRow;
        // Backgrounds are drawn in this pass, then the cursor highlight, then labels in a second
        // pass. This keeps text on top of the highlight. fallSpeed keeps the first drawn row
        // index.
        fallSpeed = firstRow = firstRowIndex(rows = rowsToDraw(visibleRows));
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, rowBackX(listX), listY, highlighted, true, false);
        }
        if (rows > 0) {
            int clipX = 0;
            // The clip starts at the first row actually drawn. The page slots above it are left
            // empty when fewer rows than pageSize() are drawn.
            int clipY = (pageSize() - rows) * 17 + listY;
            pushClip(clipX, clipY, screenWidth, screenHeight, clipX, clipY);
            // rowOffset counts rows upward from listY. So the cursor sits on the page slot of
            // cursorRow, clamped to the last slot (pageSize()-1), not on the absolute row.
            int cursorY = rowOffset(min(pageSize() - 1, cursorRow())) + listY;
            if (!isCursorHidden()) {
                pushRegion(563705874153492L, listX, cursorY);
                drawHighlight(0, 0, screenWidth, screenHeight, (byte)3);
                popRegion();
            }
            popRegion();
        }
        for (int row = 0; row < rows; row++) {
            drawMenuRow(row + firstRow, row, rowLabelX(listX), listY, highlighted, false, false);
        }
        drawScrollArrows(firstRow, 28992704285573123L, 28992721465442307L, pageSize());
    }

    private static final int rowOffset(int row) {
        // Rows stack upward from the given y. The last visible row sits at offset 0, and row 0
        // sits highest. With 4 visible rows, row 0 is at -51 and row 3 at 0, 17 px apart.
        return -((min(pageSize(), rowCount()) - 1 - row) * 17);
    }

    private static final void drawMenuRow(int index, int row, int x, int yOffset, boolean highlighted, boolean background, boolean extra) {
        String label;
        if ((label = rowLabel(index)) == null) {
            label = "";
        }
        Graphics graphics = AppTHQpuqu.graphics;

        // Every pushRegion and pushClip is matched by one popRegion, including the nested clip at
        // 531. An unmatched push would offset everything drawn after it.
        pushRegion(1126664417247249L, x, rowOffset(row) + yOffset);

        if (background) {
            drawSprite(graphics, 19, 0, 0, highlighted ? 0 : 2);
            // The left and right caps are 6 px each, and the middle tile is clipped between them.
            // Frames 0 and 1 are the highlighted caps, 2 and 3 the plain ones.
            int clipX = 6; int clipY = 0; pushClip(clipX, clipY, screenWidth - 12, screenHeight, clipX, clipY);
            tileSprite(20, highlighted ? 1 : 0, 0);
            popRegion();
            drawSprite(graphics, 19, screenWidth - 6, 0, highlighted ? 1 : 3);
        } else {
            // A label equal to text 107 is replaced by defaultLabel.
            if (label.equals(getText(107))) {
                label = defaultLabel;
            }
            int textX = (screenWidth >> 1) - (textWidth(8, label) >> 1);

            int icon;
            // The top nibble of the icon code picks the decoration. 0x2 draws pips, with the lit
            // count in the low 12 bits. 0x1 draws sprite 15, using frame 1 when the low byte is
            // non-zero. Any other value draws plain centred text.
            if (((icon = rowIconCode(index)) & 0xF0000000) == 536870912) {
                // The text moves 4 px left and the pips start 4 px after the text's end, so the
                // pair stays roughly centred.
                textX -= 4;
                int pipX = textX + drawText(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
                pipX += 4;

                drawPips(AppTHQpuqu.graphics, pipX, (screenHeight - 0 >> 1) + 0, icon & 0xFFF, 5);
            } else if ((icon & 0xF0000000) == 268435456) {
                // The text shifts 7 px left and then 14 px right of the sprite, so the 14 px
                // sprite and label are centred together.
                textX -= 7;
                drawSprite(AppTHQpuqu.graphics, 15, textX, (screenHeight - 10 >> 1) + 0, ((icon & 0xFF) > 0) ? 1 : 0);
                textX += 14;
                drawText(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
            } else {
                drawText(8, label, textX, (screenHeight >> 1) + 0 + 0, 6);
            }
        }
        popRegion();
    }

    private static final void drawPips(Graphics graphics, int x, int y, int filled, int total) {
        // Pip n (counted from 1) is lit while n <= filled. With total 5, four pips are drawn 5 px
        // apart.
        for (int pip = 1; pip < total; pip++) {
            drawSprite(graphics, 16, x, y, (pip > filled) ? 0 : 1);
            x += 5;
        }
    }

    public static final void drawItemScreen(String title, boolean showContent) {
        // Row 0's kind decides the footer, so a list is treated as holding rows of a single kind.
        int kind = rowKind(0);
        int selected = selectedRow();
        enemyIndex = firstVisibleRow(7);
        int visibleRows = min(7, rowCount());
        // This first call only pushes and pops regions and draws nothing. The arrows are drawn
        // after the frame by the call at 616, so they appear on top of it.
        drawSideArrows(selected, false);
        long l1 = 5348054631317611L; pushRegion(5348054631317611L, 0, 0);
        drawFrame((byte)2, true, -1);
        if (showContent) {
            long l2 = 6755438104150028L; pushRegion(6755438104150028L, 0, 0);
            drawTextAnchored(8, title, 17);
            popRegion();
            long l3 = 6192565460402246L; pushRegion(6192565460402246L, 0, 0);
            for (int row = 0; row < visibleRows; row++) {
                drawItemRow(row + enemyIndex, row, (row + enemyIndex == selected));
            }
            popRegion();
            drawScrollArrows(enemyIndex, 23925463215046659L, 23925789632561155L, 7);
            if (kind == 2 || kind == 3) {
                long l4 = 9852053688614922L; pushRegion(9852053688614922L, 0, 0);
                resetText((String)null);
                if (kind == 2) {
                    textBuffer.append(bitCount(AppTHQpuqu.player.equippedItemMask));
                    textBuffer.append(getText(55));
                    // The owned-item count is capped at 6 and the equipped-skill count at 3.
                    textBuffer.append(min(bitCount(AppTHQpuqu.player.itemMask), 6));
                } else {
                    textBuffer.append(bitCount(AppTHQpuqu.player.activeSkillMask));
                    textBuffer.append(getText(55));
                    textBuffer.append(min(bitCount(AppTHQpuqu.player.equippedSkillMask), 3));
                }
                int countWidth;
                int totalWidth = (countWidth = textWidth(8, textBuffer.toString())) + textWidth(10, getText(18));
                int textX = (screenWidth >> 1) - (totalWidth >> 1);

                drawText(8, textBuffer.toString(), textX, screenHeight >> 1, 6);
                drawText(10, getText(18), textX + (countWidth + 2), screenHeight >> 1, 6);
                popRegion();
            } else if (kind == 7 || kind == 6) {
                long l4 = 9852053688614922L; pushRegion(9852053688614922L, 0, 0);
                String suffix = getText((kind == 6) ? 20 : 19);
                resetText((String)null).append((kind == 6) ? AppTHQpuqu.player.secondaryBonus : (int)AppTHQpuqu.player.points);
                int countWidth = textWidth(8, textBuffer.toString());
                int textX = (screenWidth >> 1) - (countWidth + textWidth(10, suffix) >> 1);
                drawText(8, textBuffer.toString(), textX, screenHeight >> 1, 6);
                drawText(10, suffix, textX + (countWidth + 1), screenHeight >> 1, 6);
                popRegion();
            }
        }
        popRegion();
        drawSideArrows(selected, true);
        if (showsPromptIcon())
            drawPromptIcon(19, 114, 138);
    }

    private static final void drawSideArrows(int selected, boolean drawIcons) {
        if (arrowsEnabled()) {
            Graphics graphics = AppTHQpuqu.graphics;

            if (canGoLeft()) {
                // The arrows follow the selected row at 10 px per row, clamped to row 6.
                pushRegion(42221358176731148L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawSprite(graphics, 33, 0, 6, 1);
                }
                popRegion();
            }

            if (canGoRight()) {
                pushRegion(3096336413949964L, 0, min(selected, 6) * 10);
                if (drawIcons) {
                    drawSprite(graphics, 33, screenWidth - 15, 6, 0);
                }
                popRegion();
            }
        }
    }

    /**
     * The prompt icon is shown only on screens 19 and 81.
     */
    private static final boolean showsPromptIcon() {
        if (bitPosition != 19 && bitPosition != 81) {
            return false;
        }
        return true;
    }

    private static final void drawItemRow(int index, int row, boolean selected) {
        Graphics graphics = AppTHQpuqu.graphics;
        int kind = rowKind(index);

        pushRegion(6192565460402186L, 0, row * 10);
        if (selected) {
            // The selected row alternates tile frames with blinkOn. The cursor sprite is drawn
            // only in the on phase.
            boolean blink = blinkOn();
            tileSprite(38, blink ? 0 : 1, 0);
            drawRectColored(graphics, 0, 0, screenWidth, screenHeight, 3298560);
            if (blink) {
                long l1 = 7036990382407690L; pushRegion(7036990382407690L, 0, 0);
                drawSprite(graphics, 31, 0, 0, 3);
                popRegion();
            }
        }

        if (kind == 1) {
            // Kind 1 rows clip the title to start 13 px in and to 9 px of height.
            int clipX = 13; int clipY = 0; pushClip(clipX, clipY, screenWidth, 9, clipX, clipY);
        } else {
            long l1 = 9851740154101769L; pushRegion(9851740154101769L, 0, 0);
        }

        drawTextBox(graphics, 0, 0, screenWidth, screenHeight, rowTitle(index), 10, 10, 6);
        popRegion();

        popRegion();

        if (kind == 2 || kind == 3) {
            pushRegion(32088254720049164L, 0, row * 10);
            if (kind == 2) {
                int iconX = screenWidth - 10;
                int iconY = screenHeight - 10;
                PlayerState state = AppTHQpuqu.player;
                PlayerState owner = AppTHQpuqu.player;
                int itemIndex = indexOfBit(owner.itemMask, index, bitCount(owner.itemMask), 45, true);
                drawSprite(graphics, 15, iconX, iconY, hasBit(state.equippedItemMask, itemIndex) ? 1 : 0);
            } else {
                PlayerState state = AppTHQpuqu.player;
                int skillIndex = indexOfBit(AppTHQpuqu.player.skillMask, index, 26, 26, true);
                // A skill marker appears only when the skill is equipped. It uses frame 1 when the
                // skill is also active.
                if (hasBit(state.equippedSkillMask, skillIndex))
                    drawSprite(graphics, 15, screenWidth - 10, screenHeight - 10, AppTHQpuqu.player.isSkillActive(indexOfBit(AppTHQpuqu.player.skillMask, index, 26, 26, true)) ? 1 : 0);
            }
            popRegion();
        } else if (kind == 7 || kind == 6) {
            pushRegion(32088254720049164L, 0, row * 10);
            resetText((String)null);
            textBuffer.append(AppTHQpuqu.player.stats[index]);
            drawTextAnchored(8, textBuffer.toString(), 3);
            popRegion();
            pushRegion(36028912984522761L, 0, row * 10);
            // The price line starts with "*". Kind 7 uses priceOf, while kind 6 uses costAt with
            // the stat's current value.
            resetText("*");
            if (kind == 7) {
                textBuffer.append(priceOf(index));
            } else {
                textBuffer.append(costAt(index, AppTHQpuqu.player.stats[index]));
            }
            drawTextAnchored(10, textBuffer.toString(), 3);
            popRegion();
        }
    }
}
