import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static int frameRate = 60;
    public static MainCanvas canvas;
    public static AppTHQpuqu instance;
    public static final Object lock = new Object();
    public static Graphics g;
    public static int MAIN_WIDTH;
    public static int MAIN_HEIGHT;
    public static int displayMode;
    public static final int[] gstt = new int[16];
    public static final MenuItem[] allMenuItem = new MenuItem[15];
    private static boolean[] flag3 = {true, true, true};
    public static boolean isPause;
    private static int[] slotLimits = {3, 3, 3};
    public static boolean[] selectedSlots = new boolean[3];
    private static String login_cancel_message;
    public static int frameCounter;
    public static int model;
    public static byte[][] byteTables;
    public static int phase;
    public static short[][] skillType;
    public static int stepCount;
    public static int[] intTable;
    public static int scrollIndex;
    public static int selectedHero;
    public static int cursorRow;
    public static int eventCode;
    public static Image[] imgStar;
    public static int iMidiTimer;
    public static boolean loaded;
    public static long[] SAVE_LIMIT;
    public static StringBuffer ksb;
    public static long lastUpdate;
    public static PlayerState[] allPlayers;
    public static byte difficulty;
    public static byte battleMode;
    public static boolean dealing;
    public static boolean slideActive;
    public static int[] keyBuffer;
    public static byte[] slotBytes;
    public static TextRenderer textRenderer;
    public static boolean rightSide;
    public static long startTime;
    public static byte[] rawData;
    public static boolean dialogShown;
    public static PlayerState player;
    public static PlayerState opponent;
    public static byte[] itemStats;
    public static byte[] bonusStats;
    public static int sceneryX;
    public static int sceneryY;
    public static int scenerySpeed;
    public static int sceneryOffset;
    public static boolean inRender;
    public static Panel cellTable2;
    public static boolean panelFocused;
    private static int cursorX;
    private static int cursorY;
    public static boolean textClipped;
    public static int textIndex1;
    public static int textIndex2;
    public static int textType;
    public static int textHeight;
    public static int textBlockHeight;
    public static int[] slides;
    public static int nextSlideTick;
    public static boolean autoPlay;
    public static boolean helpShown;
    public static int idleTicks;
    public static boolean introShown;
    public static boolean isAutoSave;

    public static final void renderFrame(boolean enabled) {
        final long frameRect = 5348531372687433L;
        // Everything up to the final popTranslate is drawn relative to this frame.
        drawPackedRect(frameRect, 0, 0);
        drawItemSlot((byte) 1, true, -1);
        if (enabled) {
            final Graphics gh = g;
            final int state = getStateValue();
            // Equipment details are shown only when the state base is 2.
            if (getStateBase(state) == 2) {
                drawEquipment(state);
            }
            final Panel layer = cellTable2;
            drawPackedRect(layer.packedRect, 0, 0);
            layer.draw(gh, 0, 0);
            popTranslate();
            drawPrompts();
        }
        popTranslate();

        if (isTwoPhaseActive()) {
            drawDivider(19, 191, 138);
        }
    }

    /** Draws the scroll arrows of the main panel. */
    public static final void drawPrompts() {
        boolean enabled = isTimerReady(true);
        if (enabled) {
            applyEffect(8, 6474577299570693L, cellTable2);
        }
        enabled = isTimerReady(false);
        if (enabled) {
            applyEffect(2, 42221899341824005L, cellTable2);
        }
    }

    public static final void drawEquipment(int index) {
        final Graphics gh = g;
        final long nameRect = 7881823341772822L;
        drawPackedRect(nameRect, 0, 0);
        drawText(gh, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, getItemName(index), 8, 8, 17);
        popTranslate();
        final long statsRect = 12948428754714631L;
        drawPackedRect(statsRect, 0, 0);
        final PlayerState owner = player;
        int itemIndex = findBit(owner.itemMask, index, countBits(owner.itemMask), 45, true);
        for (int i = 0; i < 4; i++) {
            drawPackedRect(12948428750716935L, i * 22, 0);
            int y = (MAIN_HEIGHT >> 1) - 3;
            setText(null);
            // itemStats holds four bytes per item. Item 3, stat 2 is index 14.
            ksb.append(itemStats[(itemIndex << 2) + i]);
            drawFrameAt(g, 37, 0, y, i);
            drawString(10, ksb.toString(), 9, y - 2, 20);
            popTranslate();
        }
        popTranslate();
    }

    public static final int getPanelWidth() {
        if (dealing) {
            return 550;
        }
        return 300;
    }

    public static final void drawList(boolean passive, boolean isLeft, boolean menu) {
        int shift = isLeft ? -73 : 73;
        long rect = isLeft ? 249113608330L : 25895946970988682L;
        // The list slides out by 73 px when passive, or when isLeft equals rightSide. Otherwise it
        // sits at its resting position.
        int offset = passive || (!isLeft || rightSide) && (isLeft || !rightSide) ? shift : 0;
        int count = isLeft ? countBits(player.slotMask) : countBits(opponent.slotMask);
        if (count > 0) {
            int x = unpackX(rect) + offset;
            int dividerX;
            if (isLeft) {
                // 11 - width + 17 - 11 reduces to 17 - width, which clamps the left divider.
                dividerX = minValue(x, 11 - unpackWidth(rect) + 17 - 11);
            } else {
                dividerX = maxValue(x, 159);
            }
            drawDivider(dividerX, unpackY(rect) + count * 23 - 1, unpackWidth(rect));
        }
        drawPackedRect(rect, offset, 0);
        // The rows must be drawn before the cursor frame, because drawListItem records the
        // selected row's cursorX and cursorY.
        for (int i = 0; i < count; i++) {
            drawListItem(i, passive, isLeft, menu);
        }
        if (!passive && menu) {
            drawPackedRect(244818640920L, cursorX, cursorY);
            drawHighlight(0, 0, MAIN_WIDTH, MAIN_HEIGHT, (byte) 3);
            popTranslate();
        }
        popTranslate();
        if (!isAnimationBusy() && !passive && menu) {
            // The tooltip is centred on the list; for the right list it is moved left a full list
            // width.
            int x = unpackX(rect) + offset + (unpackWidth(rect) >> 1);
            if (!isLeft) {
                x -= unpackWidth(rect);
            }
            int y;
            // Rows past the third put the tooltip two rows (46 px) above the row, otherwise it
            // goes below. Row 3 gives rectY + 27, row 1 gives rectY + 41.
            if (cursorRow > 2) {
                y = unpackY(rect) + cursorRow * 23 + 4 - 46;
            } else {
                y = unpackY(rect) + cursorRow * 23 + 18;
            }
            drawPackedRect(6881326L, x, y);
            drawItemSlot((byte) 1, true, -1);
            cellTable2.draw(g, 0, 0);
            popTranslate();
        }
    }

    public static final void drawMenuHeader(boolean left) {
        final Graphics gh = g;
        if (inRender) {
            clipRect(gh, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, 0x181727);
        }
        final int pad = 6;
        // Leaves a 6 px margin on both sides for the end caps drawn below.
        pushTranslate(pad, 0, MAIN_WIDTH - (pad << 1), MAIN_HEIGHT, pad, 0);
        fillPattern(30, left ? 1 : 0, 0);
        popTranslate();

        drawFrameAt(gh, 29, 0, 0, left ? 2 : 0);
        drawFrameAt(gh, 29, MAIN_WIDTH - pad, 0, left ? 3 : 1);
    }

    private static final void drawListItem(int idx, boolean passive, boolean isLeft, boolean menuOpen) {
        boolean selected = idx == cursorRow && menuOpen;
        int itemIndex = -1;
        boolean active = false;
        // In battle mode 2, itemIndex stays -1, so no details are drawn and the row is never
        // marked active.
        if (battleMode != 2) {
            PlayerState owner = isLeft ? allPlayers[0] : allPlayers[1];
            itemIndex = findBit(owner.slotMask, idx, 45, 45, true);
            active = itemIndex >= 0 && isBitSet(owner.activeMask, itemIndex);
        }
        int x = isLeft ? 0 : 92;
        int y = idx * 23;
        drawPackedRect(249113608215L, x, y);
        Graphics gh = g;
        setDimmed(active ? 1 : 0);
        if (!passive && menuOpen && itemIndex >= 0) {
            final long nameRect = 1689116153085960L;
            drawPackedRect(nameRect, 0, 0);
            drawText(gh, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, getSkillName(itemIndex), 10, 10, 20);
            popTranslate();
            drawPackedRect(1407671241211912L, 1, 0);
            loadBonuses(itemIndex);
            for (int i = 0; i < 4; i++) {
                if (bonusStats[i] > 0) {
                    drawPackedRect(1407671237541896L, i * 19, 0);
                    setText(null);
                    ksb.append(bonusStats[i]);
                    drawFrameAt(gh, 37, 0, (MAIN_HEIGHT >> 1) - 3, i);
                    drawString(10, ksb.toString(), 9, (MAIN_HEIGHT >> 1) - 3 - 2, 20);
                    popTranslate();
                }
            }
            popTranslate();
        }
        popTranslate();
        // remember where the cursor frame goes
        if (selected) {
            // drawList reads these after the row loop to place the cursor frame.
            cursorX = x;
            cursorY = y;
        }
    }

    public static final void drawCarousel() {
        // Items are spaced 68 px apart and the current one lands at x = 0.
        int x = -scrollIndex * 68;
        if (getTransitionTime() <= 300) {
            // While the transition time is at most 300, the offset eases from 68 to 0. At 150 it
            // is 34, and its sign follows key 8.
            x += (isKeyHeld(8) ? -1 : 1) * (68 - getTransitionTime() * 68 / 300);
        }
        // Unlock bits are counted from 0 while i starts at 4. Locked entries pass -1 and get the
        // placeholder image.
        for (int i = 4; i < 4 + getSlotCount(); i++) {
            drawCarouselItem(hasFlag(player.unlockMask, i - 4) ? i - 4 : -1, x);
            x += 68;
        }
        final long frameRect = 15481407191449670L;
        drawPackedRect(frameRect, 0, 0);
        drawHighlight(0, 0, MAIN_WIDTH, MAIN_HEIGHT, (byte) 3);
        popTranslate();
        drawCenteredText(getString(47), -1);
    }

    public static final void drawCarouselItem(int itemIndex, int x) {
        drawPackedRect(16044361439576132L, x, 0);
        drawItemSlot((byte) 2, true, -1);
        final long iconRect = 20829474696134692L;
        drawPackedRect(iconRect, 0, 0);
        int image = 95;
        if (itemIndex != -1) {
            image = 80 + itemIndex;
            // Only the item at x = 0, the current one, gets the selected frame style.
            setFrameStyle(false, x == 0);
        }
        drawFrame(g, image, 0, 0);
        popTranslate();
        final long labelRect = 17451942480904203L;
        drawPackedRect(labelRect, 0, 0);
        drawLabel(8, itemIndex == -1 ? getString(57) : getItemName(itemIndex), 3);
        popTranslate();
        popTranslate();
        // The hint is shown only when the current item is locked.
        if (itemIndex == -1 && x == 0) {
            final long hintRect = 10415171145433136L;
            drawPackedRect(hintRect, 0, 0);
            drawText(g, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, getString(58), 8, 8, 17);
            popTranslate();
        }
    }

    public static final void drawHeroSelect() {
        int selX = 0;
        int selY = 0;
        int scroll = -maxValue(0, -13);
        drawPackedRect(4503685536219219L, 0, scroll);
        int x = 0;
        int y = 0;
        int count = getHeroCount();
        for (byte i = 0; i < count; i++) {
            // Records the cell position before x and y advance for the next hero.
            if (i == selectedHero) {
                selX = x;
                selY = y;
            }
            drawPackedRect(4503685529141290L, x, y);
            if (i == selectedHero) {
                setFrameStyle(true, true);
            } else {
                setFrameStyle(true, false);
            }
            drawItemSlot((byte) 2, false, -1);
            drawFrame(g, 72 + i, 3, 3);
            popTranslate();
            x += 36;
            // The grid wraps when the next column would pass the width minus 2. Cells are 36 px
            // wide and rows 42 px tall.
            if (x > MAIN_WIDTH - 2) {
                x = 0;
                y += 42;
            }
        }
        popTranslate();
        // The highlight goes on the hero grid unless the panel has focus, in which case it is
        // drawn around the panel instead.
        if (!panelFocused) {
            drawPackedRect(4222206257594412L, selX, selY + scroll);
            drawHighlight(0, 0, MAIN_WIDTH, MAIN_HEIGHT, (byte) 3);
            popTranslate();
        }
        final long frameRect = 5348531372687433L;
        drawPackedRect(frameRect, 0, 0);
        drawItemSlot((byte) 1, true, -1);
        final long nameRect = 7881823341772822L;
        drawPackedRect(nameRect, 0, 0);
        drawLabel(8, getHeroName(selectedHero), 17);
        drawLabel(8, getString(219 + (selectedHero & 3)), 33);
        popTranslate();
        final Panel layer = cellTable2;
        drawPackedRect(layer.packedRect, 0, 0);
        layer.draw(g, 0, 0);
        popTranslate();
        drawPrompts();
        if (panelFocused) {
            drawHighlight(0, 0, MAIN_WIDTH, MAIN_HEIGHT, (byte) 3);
        }
        // This closes the frame pushed before the name, so the name, panel and prompts all draw
        // inside it.
        popTranslate();
    }

    public static final void toggleMenu(boolean open) {
        drawMainMenu((getActiveMask() & 8) != 0);
    }

    public static final boolean isNormalState() {
        // Normal means bits 4 and 8 of the active mask are both clear. In that case drawMainMenu
        // draws only the flat gradient.
        if ((getActiveMask() & 4) == 0 && (getActiveMask() & 8) == 0) {
            return true;
        }
        return false;
    }

    public static final void drawBackground() {
        drawGradient(0x51CCE1, 0x9DE3EE, 0, 208);
    }

    public static final void drawMainMenu(boolean moving) {
        if (isNormalState()) {
            drawBackground();
        } else {
            // This pushed area is popped at the end of the scenery branch; every draw in between
            // is relative to it.
            pushTranslate(0, 0, 176, 208, 0, 0);
            if (!moving) {
                if (Settings.compactLayout) {
                    sceneryX = 168960;
                    sceneryY = 399360;
                } else {
                    sceneryX = 270336;
                    sceneryY = 212992;
                }
                // Unary minus binds before the shift, so this is (-sceneryY) >> 1. For the
                // non-compact layout that is -106496, which is -26 px.
                sceneryOffset = -sceneryY >> 1;
            }
            // scenery positions are fixed point with 12 fraction bits
            int baseX = -(sceneryX >> 12);
            int baseY = -(sceneryY >> 12);
            int startX = 0;
            // The far layer's vertical offset is three times the base offset. Non-compact: -26 * 3
            // = -78, and drawSlides gets half of that, -39.
            int farY = (sceneryOffset >> 12) * 3;
            if (moving) {
                // The far hills scroll at 3/8 of scenerySpeed for parallax. For a speed of 80 px
                // that is -240 >> 3 = -30 px.
                startX = (-(scenerySpeed >> 12) * 3 >> 3) + baseX;
            }
            final Graphics gh = g;
            drawGradient(0x51CCE1, 0x9DE3EE, 0, MAIN_HEIGHT - 246);
            drawSlides(moving, baseX, farY >> 1);
            int farTileX = startX;
            int farTileY = MAIN_HEIGHT - (moving ? 100 : 150) - farY;
            // Three 176 px tiles sit side by side so a scrolled layer still covers the width.
            drawFrame(gh, 44, farTileX, farTileY);
            farTileX += 176;
            drawFrame(gh, 45, farTileX, farTileY);
            farTileX += 176;
            drawFrame(gh, 44, farTileX, farTileY);
            // The near layer moves 15/8 of the base offset vertically, less than the far layer's
            // factor of 3.
            int nearY = (sceneryOffset >> 12) * 15 >> 3;
            if (moving) {
                // The near layer scrolls at 1/4 of scenerySpeed, slower than the far layer's 3/8.
                startX = (-(scenerySpeed >> 12) >> 2) + baseX;
            }
            int nearTileX = startX;
            int nearTileY = MAIN_HEIGHT - (moving ? 80 : 100) - nearY;
            drawFrame(gh, 42, nearTileX, nearTileY);
            nearTileX += 176;
            drawFrame(gh, 43, nearTileX, nearTileY);
            nearTileX += 176;
            drawFrame(gh, 42, nearTileX, nearTileY);
            int groundX = baseX;
            int groundY = MAIN_HEIGHT - baseY;
            drawFrame(gh, 39, groundX, groundY);
            groundX += 176;
            drawFrame(gh, 40, groundX, groundY);
            drawFrame(gh, 41, 38 + baseX, groundY);
            drawFrame(gh, 49, 181 + baseX, MAIN_HEIGHT - 144 - baseY);
            Particles.update(getTickCount());
            Particles.draw(0);
            popTranslate();
        }
        if (moving && !introShown && !isDialogActive()) {
            showIntro();
        }
    }

    public static final void initSlides() {
        slides = new int[6];
        for (int i = 0; i < 6; i++) {
            // Spreads the six slides evenly over 352 px: 0, 58, 117, 176, 234 and 293, each plus
            // up to 21 px of jitter.
            resetSlide(i, (i * 176 << 1) / 6 + randomInt(22));
        }
    }

    public static final void drawSlides(boolean moving, int offsetX, int offsetY) {
        final Graphics gh = g;
        // Slides advance at most once every 50 ticks, however often the frame is drawn.
        boolean advance = getTickCount() > nextSlideTick && isSlideEnabled();
        if (advance) {
            nextSlideTick = getTickCount() + 50;
        }
        for (int i = 0; i < 6; i++) {
            // packed as x (12 fraction bits) << 8 | frame << 4 | kind
            int kind = slides[i] & 0xf;
            int frame = (slides[i] & 0xf0) >> 4;
            // The arithmetic shift keeps the sign, so slides respawned to the left of the view
            // (negative x) still decode correctly.
            int x = slides[i] >> 8;
            int height = SlideData.heights[kind];
            int size = kind / 3;
            if (moving && advance) {
                x += SlideData.speeds[size];
                // Only x moves; masking with 0xff keeps the frame and kind bits from the old
                // value.
                slides[i] = x << 8 | 0xff & slides[i];
            }
            int image = 46 + size;
            // The limit is 352 px (1441792 in fixed point), twice the 176 px tile width. A slide
            // past it respawns up to 88 px left of the origin and is not drawn this frame.
            if (x > 352 << 12) {
                resetSlide(i, -randomInt(88));
            } else {
                drawFrameAt(gh, image, (x >> 12) + offsetX, MAIN_HEIGHT - height - offsetY, frame);
            }
        }
    }

    public static final void resetSlide(int index, int x) {
        int row = randomInt(3);
        // The kind is 0..8. drawSlides derives size as kind / 3, which picks image 46..48 and the
        // speed entry.
        int kind = row * 3 + randomInt(3);
        // Row 0 always uses frame 0; the other rows pick frame 0 or 1.
        int frame = kind / 3 == 0 ? 0 : randomInt(2);
        // Only kinds 0..2 get an extra left shift, by their own offset; the others keep x as
        // given.
        switch (kind) {
            case 0:
                x -= 62;
                break;
            case 1:
                x -= 74;
                break;
            case 2:
                x -= 69;
                break;
            default:
                break;
        }
        // Packs the slide as x in fixed point (12 fraction bits) shifted above the low byte, then
        // frame and kind. For example x=10, frame 1, kind 4 gives 10<<20 | 0x14 = 10485780.
        slides[index] = x << 12 << 8 | frame << 4 | kind;
    }

    public static final void drawDetails(PlayerState info) {
        final Graphics gh = g;
        final long panelRect = 1125925687591034L;
        drawPackedRect(panelRect, 0, 0);
        drawItemSlot((byte) 1, true, -1);
        final long iconRect = 2814797013778468L;
        drawPackedRect(iconRect, 0, 0);
        boolean framed;
        // Heroes are always framed; other entries are framed only for type 17.
        if (!info.isHero()) {
            framed = info.type == 17;
        } else {
            framed = true;
        }
        setFrameStyle(framed, true);
        if (info.isHero()) {
            drawFrame(gh, 72 + getHeroIcon(), 0, 0);
        } else if (info.isItem()) {
            // Item icons are offset by 4, matching the carousel, where image 80 is the first item.
            drawFrame(gh, 80 + (getItemIcon(info.type) - 4), 0, 0);
        } else {
            drawFrame(gh, 93, 0, 0);
        }
        popTranslate();
        drawPackedRect(12384933342543895L, 0, 0);
        String name = info.name;
        // Types 18 and 19 show a fixed string instead of their own name.
        if (info.type == 18) {
            name = getString(237);
        } else if (info.type == 19) {
            name = getString(246);
        }
        drawLabel(8, name, 20);
        setText(null);
        if (info.isHero()) {
            loadText(219 + info.type);
            ksb.append(' ');
        }
        ksb.append(getString(11));
        ksb.append(' ');
        ksb.append(info.rank);
        drawString(10, ksb.toString(), 0, getLineHeight(8), 20);
        popTranslate();
        if (info.isHero()) {
            drawPackedRect(12385032127053842L, 0, 0);
            int cost = 0;
            String costText = null;
            // Cost is looked up only below rank 20. A cost of 0 hides the cost line.
            if (info.rank < 20) {
                if ((cost = getLevelCost(info.rank)) != 0) {
                    costText = formatCost(cost).toString();
                }
            }
            drawFrame(gh, 34, 0, 0);
            setText(" ").append(info.attack).append(' ');
            drawString(10, ksb.toString(), 8, 7, 36);
            // The defense icon is placed after the measured attack text plus a 1 px gap.
            int x = 8 + (measureText(10, ksb.toString()) + 1);
            drawFrame(gh, 35, x, 0);
            x += 8;
            setText(" ").append(info.defense);
            drawString(10, ksb.toString(), x, 7, 36);
            if (cost != 0) {
                loadText(12);
                formatArg(ksb, 0, costText);
                drawString(10, ksb.toString(), 0, 7, 20);
            }
            popTranslate();
        }
        final long statsRect = 2814973115433030L;
        drawPackedRect(statsRect, 0, 0);
        for (int i = 0; i < 7; i++) {
            drawPackedRect(2814973115432970L, 0, i * 10);
            // Only the first four stat rows have an icon; rows are 10 px apart.
            if (0 <= i && i <= 3) {
                drawPackedRect(3377931649351687L, 0, 0);
                drawFrameAt(gh, 26, MAIN_WIDTH >> 1, 0, i);
                popTranslate();
            }
            final long labelRect = 6474147810377738L;
            drawPackedRect(labelRect, 0, 0);
            drawLabel(10, getString(268 + i), 20);
            popTranslate();
            final long valueRect = 40251145009102858L;
            drawPackedRect(valueRect, 0, 0);
            setText(null).append(info.stats[i]);
            drawLabel(10, ksb.toString(), 20);
            popTranslate();
            popTranslate();
        }
        popTranslate();
        popTranslate();
    }

    public static final void drawMessage(String msg) {
        // Cleared on every call and set again only while the message is in its timed window.
        autoPlay = false;
        final Graphics gh = g;
        if (msg == null) {
            // A null message draws only when timer 1 has layer 0 off, or timer 100 has more than
            // 1000 left.
            if (!(iMidiTimer == 1 && !isLayer0Enabled() || iMidiTimer == 100 && getRemainingTime() > 1000)) {
                return;
            }
            if (Settings.compactLayout) {
            }
            drawPackedRect(11534398L, 0, 0);
            drawFrame(gh, 17, MAIN_WIDTH >> 1, MAIN_HEIGHT >> 1);
        } else {
            final long textRect = 11534544L;
            drawPackedRect(textRect, 0, 0);
            final int nEFontHeight = getFontHeight();
            final int nLFontHeight = getFontHeight();
            if (helpShown && !isLayer0Enabled() && getRemainingTime() <= (isAutoSave ? 2550 : 1550)) {
                autoPlay = true;
                // slides down slightly while the message ages
                final int y = 69 + (1550 - getRemainingTime()) * 20 / 1550;
                drawText(gh, 0, y, MAIN_WIDTH, MAIN_HEIGHT, msg, nEFontHeight, nLFontHeight, 17);
                if (isAutoSave) {
                    final int offsetY = y + getLineHeight(nEFontHeight);
                    // With more than one rank between rank and spare, string 49 is used and shows
                    // the difference. Otherwise string 48 is used.
                    final boolean spare = player.rank - player.spare > 1;
                    loadText(spare ? 49 : 48);
                    if (spare) {
                        formatNumberArg(ksb, 0, player.rank - player.spare);
                    }
                    drawText(gh, 0, offsetY, MAIN_WIDTH, MAIN_HEIGHT, ksb.toString(), 8, 8, 17);
                    final int nextY = offsetY + getLineHeight(8);
                    loadText(50);
                    formatNumberArg(ksb, 0, player.rank);
                    drawText(gh, 0, nextY, MAIN_WIDTH, MAIN_HEIGHT, ksb.toString(), 8, 8, 17);
                }
            }
        }
        popTranslate();
    }

    public static final void drawCenteredText(String msg, int index) {
        if (msg != null) {
            final long textRect = 11534398L;
            drawPackedRect(textRect, 0, 0);
            drawText(g, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, msg,
                    index == -1 ? getFontHeight() : index, index == -1 ? getFontHeight() : index, 3);
            popTranslate();
        }
    }

    public static final int getFontHeight() {
        return 9;
    }

    /** Lays out the text box inside the packed rectangle, shrinking it to the text where asked. */
    public static final void layoutText(long layer, int titleFont, int font, String text, boolean fitHeight, boolean fitWidth) {
        final int w = unpackWidth(layer), h = unpackHeight(layer);
        // Adds one line height below the measured text.
        textBlockHeight = measureLine(w, h, text, titleFont, font) + getLineHeight(font);
        // The box is at least two title lines tall.
        final int boxHeight = maxValue(getLineHeight(titleFont) << 1, textBlockHeight);
        final int textWidth = measureText(titleFont, text);
        textIndex1 = unpackX(layer);
        textIndex2 = unpackY(layer);
        textType = w;
        textHeight = h;
        textClipped = false;
        if (fitWidth && textWidth < w) {
            textType = minValue(textType, textWidth);
            // Shrinks the box to the text and centres it. For w=100 and text 60, the left edge
            // moves by 20.
            textIndex1 += (w >> 1) - (textType >> 1);
            if (w != textType) {
                // Set whenever the box was shrunk; showNotice then draws plain text instead of the
                // panel.
                textClipped = true;
            }
        }
        if (fitHeight && boxHeight < h) {
            textHeight = minValue(textHeight, boxHeight);
            textIndex2 += (h >> 1) - (textHeight >> 1);
            if (h != textHeight) {
                textClipped = true;
            }
        }
    }

    public static final boolean isTextTruncated() {
        return textClipped;
    }

    public static final void showNotice(String text, byte icon, boolean fit, int offsetY) {
        layoutText(7881428204847235L, 8, 10, text, fit, fit);
        drawNotice(icon, offsetY);
        Panel lk = findLayer();
        // This early return skips both the clip and the idleTicks reset below.
        if (!isTextTruncated() && lk != null) {
            if (Panel.isSelectable()) {
                applyEffect(1, 23925488984850435L, lk);
            }
            lk.draw(g, 0, 0);
            if (Panel.isMovable) {
                applyEffect(4, 23926073100402691L, lk);
            }
            return;
        }
        setClip(0, offsetY, 0, 0);
        // idleTicks overrides the anchor once; -1 means the default of 3, and it is reset after
        // use.
        drawText(g, 0, 0, MAIN_WIDTH, MAIN_HEIGHT, text, 8, 10, idleTicks != -1 ? idleTicks : 3);
        idleTicks = -1;
        popTranslate();
    }

    public static final void drawNotice(byte icon, int offsetY) {
        // The 16 by 18 icon is centred on the text box origin plus offsetY.
        setClip(-8, -9 + offsetY, 16, 18);
        drawItemSlot(icon, true, -1);
        popTranslate();
    }

    /** Pushes a clip relative to the current text box. */
    public static final void setClip(int x, int y, int w, int h) {
        int left = textIndex1 + x;
        int top = textIndex2 + y;
        // w and h grow the text box size, and the translation moves to its corner.
        pushTranslate(left, top, textType + w, textHeight + h, left, top);
    }
}
