import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQpuqu extends MIDlet implements Runnable {
    public static boolean debugMode;
    public static Display display;
    public static int screenIndex;
    public static final MenuItem[] menuItems = new MenuItem[15];
    public static boolean[] settingsFlags = new boolean[3];
    private static String pendingText;
    public static int selectedIndex;
    public static int viewOffset;
    public static int viewCount;
    public static int[][] tileMap;
    public static int mapWidth;
    public static int mapHeight;
    public static Image[] images;
    public static StringBuffer textBuffer;
    public static int tick;
    public static byte currentPlayer;
    public static PlayerState[] players;
    public static GameData gameData;
    // Pairs of (character class, level) entries
    public static byte[] unlockTable;
    public static PlayerState hero;
    // 3-bit slots per entry, read back as 2-bit values
    public static long progressBits;
    public static long openLinks;
    public static byte openLinkCount;
    // Each row: slot, reverse slot, -1
    public static byte[][] openLinkPairs;
    public static boolean inProgress;
    public static byte stageIndex;
    public static boolean finished;
    public static long appliedSkills;
    // Six bytes per entry: two (type, amount, target) triples
    public static byte[] effectTable;
    // Four bytes per entry
    public static byte[] costTable;
    public static byte[] currentCost;
    public static StringBuffer tempBuffer;
    private static boolean pairedEffect;
    // Four slots per location, each holding the linked location or -1
    public static final byte[] locationLinks;
    public static int savedTotal;
    public static int savedBest;
    public static int savedCount;
    public static int savedExtra;
    public static byte targetLocation;
    public static byte originLocation;
    public static long questFlags;
    public static long itemFlags;
    public static long eventFlags;
    public static boolean introSeen;
    public static byte[] savedSlots;
    public static byte savedMode;
    public static long lastTime;
    public static boolean revealMap;
    private static int pendingCount;

    public static boolean canReachTarget() {
        return isLinkOpen(hero.location, targetLocation);
    }

    public static boolean checkInProgress() {
        return isInProgress();
    }

    public static final boolean isInProgress() {
        return inProgress;
    }

    public static void refreshLevel() {
        applyLevelSettings();
    }

    private static final void applyLevelSettings() {
        updateLevel(stageIndex, hero.level, false);
    }

    /**
     * Runs on an 8% chance per call, and only while fewer than 4 links are open and the hero may
     * open links.
     */
    public static final void tryOpenRandomLink() {
        if (openLinkCount < 4 && hero.canOpenLinks() && random(100) < 8) {
            // The scan starts at a random slot and wraps through all 52 slots, which is 13
            // locations of four directions each. Every candidate is tried, but earlier slots are
            // favoured after a gap of empty ones.
            int slot = random(52);
            boolean found = false;
            for (int i = 0; i < 52; i++) {
                if (locationLinks[slot] != -1) {
                    int location = slot >> 2;
                    // Both ends of the link must be visited locations unless the debug reveal is
                    // on. Slot >> 2 gives the owning location, for example slot 22 belongs to
                    // location 5.
                    if ((debugMode && revealMap) || (location >= 0 && isBitSet((long) hero.visitedLocations, (long) location))) {
                        byte linked = locationLinks[slot];
                        if ((debugMode && revealMap) || (linked >= 0 && isBitSet((long) hero.visitedLocations, (long) linked))) {
                            found = true;
                            break;
                        }
                    }
                }
                slot = (slot + 1) % 52;
            }
            // The loop breaks before slot advances, so slot still names the chosen link here.
            if (found) {
                setLinkOpen(slot, true);
            }
        }
    }

    public static void closeTargetLink() {
        setLinkOpen(findTargetLink(false), false);
        applyLevelSettings();
    }

    /**
     * Looks up which of the hero's four directions leads to targetLocation. If none does, slot
     * stays at the location's first direction and direction ends at 4, so the target is expected
     * to be a neighbour.
     */
    private static final int findTargetLink(boolean reverse) {
        int slot = hero.location << 2;
        int direction;
        for (direction = 0; direction < 4; direction++) {
            if (locationLinks[slot + direction] == targetLocation) {
                slot += direction;
                break;
            }
        }
        if (reverse) {
            return getLinkSlot(targetLocation, direction);
        }
        return slot;
    }

    /**
     * Slot (location << 2) + i indexes both locationLinks and the bit in openLinks, so the two
     * stay aligned by construction.
     */
    public static final boolean isLinkOpen(int location, int target) {
        boolean open = false;
        for (int i = 0; i < 4; i++) {
            if (locationLinks[(location << 2) + i] == target && isBitSet(openLinks, (location << 2) + i)) {
                open = true;
                break;
            }
        }
        return open;
    }

    /**
     * Opens or closes both directions of a link together: the given slot and the matching slot on
     * the linked location share one open state.
     */
    public static final void setLinkOpen(int slot, boolean open) {
        int location = slot >> 2;
        byte linked = locationLinks[slot];
        int reverseSlot = -1;
        // The loop reuses slot, so afterwards it points at the first direction of this location
        // that leads to the same place, not necessarily the slot passed in.
        for (int i = 0; i < 4; i++) {
            slot = (location << 2) + i;
            if (locationLinks[slot] == linked) {
                reverseSlot = getLinkSlot(linked, slot & 3);
                openLinks = setBit(openLinks, slot, open);
                openLinks = setBit(openLinks, reverseSlot, open);
                break;
            }
        }
        if (open) {
            // Appends at openLinkCount with no bound check; callers must keep the count below the
            // row count of openLinkPairs, and tryOpenRandomLink stops at 4.
            openLinkPairs[openLinkCount][0] = (byte) slot;
            openLinkPairs[openLinkCount][1] = (byte) reverseSlot;
            openLinkPairs[openLinkCount][2] = -1;
            openLinkCount++;
            return;
        }
        // Move the last pair into the place of the removed one
        byte pairIndex = findLinkPair(slot, reverseSlot);
        // With one pair left, decrementing the count alone empties the list. Otherwise the last
        // row overwrites the removed one, so pair order is not kept.
        if (openLinkCount > 1) {
            for (int i = 0; i < 3; i++) {
                openLinkPairs[pairIndex][i] = openLinkPairs[openLinkCount - 1][i];
            }
        }
        openLinkCount--;
    }

    /**
     * Matches a pair in either order, so a link found from either end resolves to the same row.
     * Returns -1 when no pair matches.
     */
    private static final byte findLinkPair(int firstSlot, int secondSlot) {
        for (byte i = 0; i < openLinkCount; i++) {
            byte first = openLinkPairs[i][0];
            byte second = openLinkPairs[i][1];
            if (first == firstSlot && second == secondSlot || second == firstSlot && first == secondSlot) {
                return i;
            }
        }
        return -1;
    }

    public final void requestStateChange() {
        changeState((byte) 15);
    }

    public static void pollStatus() {
        if (updateStatus()) {
            return;
        }
    }

    public final int getChoiceCount() {
        if (hasExtraChoice()) {
            return 3;
        }
        return 2;
    }

    /**
     * Without the extra choice, index 1 skips to the third label, giving texts 59 and 61.
     */
    public final String getChoiceLabel(int index) {
        if (!hasExtraChoice() && index == 1) {
            index++;
        }
        return getText(59 + index);
    }

    /**
     * A session is begun first when none is in progress, so commitState always runs inside one.
     */
    public final void markFinished() {
        finished = true;
        if (!checkInProgress()) {
            beginSession();
        }
        commitState();
    }

    public static boolean isFinished() {
        return finished;
    }

    /**
     * Never below 450. Example: value 10 with a skill bonus of 3 costs 450 + 7 * 50 = 800.
     */
    public static final int getTrainingCost(int stat, int value) {
        return 450 + maxOf(value - getSkillBonus(stat), 0) * 50;
    }

    public static final int getClassValue(int index) {
        return readTableValue(13, hero.characterClass, 4 + (index << 1));
    }

    /**
     * Progress reads at most 3, so this holds only when the entry's low two bits are both set.
     */
    public static final boolean isProgressComplete(byte entry) {
        return getProgress((long) entry) >= 3;
    }

    /**
     * Only the low two bits of the three-bit slot are returned, so a stored value of 4 to 7 reads
     * back as 0 to 3.
     */
    public static final int getProgress(long entry) {
        return (int) (progressBits >> (int) (entry * 3L) & 3L);
    }

    /**
     * Each entry owns three bits starting at entry * 3, so entries 0 to 20 fit in the long. The
     * old slot is cleared before the OR, so the value must be 0 to 7; anything larger spills into
     * the next entry. Example: entry 2, value 3 clears bits 6 to 8 and ORs in 3 << 6 = 192.
     */
    public static final void setProgress(long entry, long value) {
        for (int i = 0; i < 3L; i++) {
            progressBits = setBit(progressBits, entry * 3L + i, false);
        }
        progressBits |= value << (int) (entry * 3L);
    }

    public static final boolean isActTwoReached() {
        return isActReached(2);
    }

    public static final boolean checkThirdStage() {
        return checkStage(3, (byte) 1);
    }

    public static boolean isActThreeReady() {
        return isActReached(3) && hasItem((byte) 35);
    }

    /**
     * Bonus and drain both start from 0, so they are pure skill amounts; for example, skill 12
     * makes the drain -3 per resource when phase is 1. Phase 0 rewards only the opponent, from the
     * opponent's own skills.
     */
    public static final void grantStartBonus(byte phase) {
        PlayerState player = players[currentPlayer];
        PlayerState opponent = getOpponent();
        int bonus = applySkillEffect((byte) 5, 0, phase, player);
        int drain = applySkillEffect((byte) 6, 0, phase, player);
        for (int i = 0; i < 4; i++) {
            if (phase == 0) {
                if (opponent != null) {
                    opponent.addResource(i, applySkillEffect((byte) 5, 0, phase, opponent));
                    refreshPlayer(getOpponentIndex());
                }
            } else if (phase == 1) {
                player.addResource(i, bonus);
                refreshPlayer(currentPlayer);
                if (opponent != null) {
                    opponent.addResource(i, drain);
                    refreshPlayer(getOpponentIndex());
                }
            } else {
                player.addResource(i, bonus);
                refreshPlayer(currentPlayer);
            }
        }
    }

    /**
     * The cast to byte wraps results above 127. The player at index 0 uses the attacker's damage
     * skills; anyone else uses the defender's reduction skills.
     */
    public static final byte adjustDamage(int damage, PlayerState attacker, PlayerState defender) {
        int result;
        if (currentPlayer == 0) {
            result = applySkillEffect((byte) 3, damage, 0, attacker);
            int gain;
            // Param 6 passes the damage through only with skill 25, so that player gains the dealt
            // damage in each of the four resources.
            if ((gain = applySkillEffect((byte) 5, result, 6, attacker)) > 0) {
                for (int i = 0; i < 4; i++) {
                    attacker.addResource(i, gain);
                }
            }
        } else {
            result = applySkillEffect((byte) 2, damage, 0, defender);
        }
        return (byte) result;
    }

    /**
     * Uses the same skill-to-stat pairs that effect 1 of applySkillEffect adds and removes.
     * Example: skills 5 and 21 give stat 6 a bonus of 13.
     */
    public static final int getSkillBonus(int stat) {
        int bonus = 0;
        if (stat == 6) {
            if (hero.hasSkill(5)) {
                bonus += 3;
            }
            if (hero.hasSkill(21)) {
                bonus += 10;
            }
        } else if (stat == 4) {
            if (hero.hasSkill(7)) {
                bonus += 3;
            }
            if (hero.hasSkill(22)) {
                bonus += 10;
            }
        } else if (stat == 5) {
            if (hero.hasSkill(8)) {
                bonus += 3;
            }
            if (hero.hasSkill(18)) {
                bonus += 10;
            }
        } else if (0 <= stat && stat <= 3) {
            if (hero.hasSkill(9)) {
                bonus++;
            }
            if (hero.hasSkill(13)) {
                bonus += 3;
            }
        }
        return bonus;
    }

    /**
     * Returns value unchanged for a null player and -1 for an unknown effect code.
     */
    public static final int applySkillEffect(byte effect, int value, int param, PlayerState player) {
        if (player == null) {
            return value;
        }
        int original = value;
        switch (effect) {
            case 0:
                if (isBitSet(appliedSkills, 15)) {
                    value = 0;
                } else if (param == 0 && isBitSet(appliedSkills, 0)) {
                    value = 0;
                } else if (param == 2 && isBitSet(appliedSkills, 1)) {
                    value = 0;
                } else if (param == 3 && isBitSet(appliedSkills, 3)) {
                    value = 0;
                } else if (param == 1 && isBitSet(appliedSkills, 4)) {
                    value = 0;
                }
                // The player's own skill is tested after the block checks, so it wins and forces
                // the flag on. Skill 15 covers every param, as bit 15 blocks every param above.
                if (player.hasSkill(0) && param == 0 || player.hasSkill(1) && param == 2 || player.hasSkill(3) && param == 3
                        || player.hasSkill(4) && param == 1 || player.hasSkill(15)) {
                    value = 1;
                }
                return value;
            case 1:
                // Replace the previously applied stat bonuses with the player's own
                if (param == 6) {
                    if (isBitSet(appliedSkills, 5)) {
                        value -= 3;
                    }
                    if (player.hasSkill(5)) {
                        value += 3;
                    }
                    if (isBitSet(appliedSkills, 21)) {
                        value -= 10;
                    }
                    if (player.hasSkill(21)) {
                        value += 10;
                    }
                } else if (param == 4) {
                    if (isBitSet(appliedSkills, 7)) {
                        value -= 3;
                    }
                    if (player.hasSkill(7)) {
                        value += 3;
                    }
                    if (isBitSet(appliedSkills, 22)) {
                        value -= 10;
                    }
                    if (player.hasSkill(22)) {
                        value += 10;
                    }
                } else if (param == 5) {
                    if (isBitSet(appliedSkills, 8)) {
                        value -= 3;
                    }
                    if (player.hasSkill(8)) {
                        value += 3;
                    }
                    if (isBitSet(appliedSkills, 18)) {
                        value -= 10;
                    }
                    if (player.hasSkill(18)) {
                        value += 10;
                    }
                } else if (0 <= param && param <= 3) {
                    if (isBitSet(appliedSkills, 9)) {
                        value--;
                    }
                    if (player.hasSkill(9)) {
                        value++;
                    }
                    if (isBitSet(appliedSkills, 13)) {
                        value -= 3;
                    }
                    if (player.hasSkill(13)) {
                        value += 3;
                    }
                }
                return value;
            case 2:
                // Both thresholds test the unreduced damage. For example, 8 with skills 2 and 14
                // becomes 4, not 5.
                if (player.hasSkill(2) && original > 3) {
                    value--;
                    showSkillMessage((byte) 2, 0);
                }
                if (player.hasSkill(14) && original > 7) {
                    value -= 3;
                }
                return value;
            case 3:
                // The +2 is applied before doubling, so 3 becomes 5 and then 10 when both skills
                // are held.
                if (player.hasSkill(6) && value >= 3) {
                    value += 2;
                    showSkillMessage((byte) 6, 0);
                }
                if (player.hasSkill(20)) {
                    value <<= 1;
                }
                return value;
            case 4:
                if (player.hasSkill(11) && param == 3 && !isBlocked()) {
                    value += 2;
                } else if (player.hasSkill(23) && param == 4) {
                    value += 2;
                    showSkillMessage((byte) 23, 0);
                } else if (player.hasSkill(24) && param == 5) {
                    value += 2;
                    showSkillMessage((byte) 24, 0);
                }
                return value;
            case 5:
                if (player.hasSkill(10) && param == 0) {
                    value += 5;
                } else if (player.hasSkill(17) && param == 1) {
                    value += 5;
                    showSkillMessage((byte) 17, 0);
                } else if (player.hasSkill(16) && param == 2) {
                    value += 5;
                } else if (param == 6) {
                    if (player.hasSkill(25)) {
                        value *= 1;
                        showSkillMessage((byte) 25, value);
                    } else {
                        value = 0;
                    }
                }
                return value;
            case 6:
                if (player.hasSkill(12) && param == 1) {
                    value -= 3;
                    showSkillMessage((byte) 12, 0);
                }
                return value;
            case 7:
                if (player.hasSkill(19)) {
                    value = 1;
                }
                return value;
            default:
                return -1;
        }
    }

    public static final void showSkillMessage(byte skill, int value) {
        int textId = -1;
        switch (skill) {
            case 2:
                textId = 414;
                break;
            case 6:
                textId = 415;
                break;
            case 12:
                textId = 416;
                break;
            case 17:
                textId = 418;
                break;
            case 19:
                textId = 417;
                break;
            case 23:
                textId = 419;
                break;
            case 24:
                textId = 420;
                break;
            case 25:
                textId = 421;
                break;
            default:
                break;
        }
        if (textId != -1) {
            loadText(textId);
            replaceText(textBuffer, 0, getText(362 + skill));
            if (skill == 25) {
                replaceNumber(textBuffer, 1, value);
            }
            showMessage(textBuffer.toString(), 1500, 8, 68, 68, false);
        }
    }

    public static void applyHeroSkills() {
        for (int i = 0; i < 7; i++) {
            hero.stats[i] = (byte) applySkillEffect((byte) 1, hero.stats[i], i, hero);
        }
        long flags = 0L;
        for (int i = 0; i < 4; i++) {
            // Each of the four ability bits is recomputed through effect 0, so blocks and skill
            // grants replace the stored flag.
            flags = setBit(flags, i, applySkillEffect((byte) 0, PlayerState.getFlag((short) hero.abilityFlags, i), i, hero) > 0);
        }
        hero.abilityFlags = (byte) flags;
    }

    /**
     * A negative index is rejected here, although loadCost itself would fill zeros for it.
     * currentCost is shared and is overwritten by every call.
     */
    public static final boolean canAfford(PlayerState player, int costIndex) {
        if (costIndex < 0) {
            return false;
        }
        loadCost(costIndex);
        for (int i = 0; i < 4; i++) {
            if (currentCost[i] > player.resources[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each index covers six bytes of effectTable, holding two triples. A negative index yields an
     * empty string.
     */
    public static final String describeEffects(StringBuffer buffer, int index) {
        int offset;
        if ((offset = index * 6) < 0) {
            return "";
        }
        // Reset so that type 13 in the second triple uses its paired wording only when the first
        // triple was type 12 or 23.
        pairedEffect = false;
        String first = describeEffect(buffer, effectTable[offset], effectTable[offset + 1], effectTable[offset + 2]);
        String second = describeEffect(buffer, effectTable[offset + 3], effectTable[offset + 4], effectTable[offset + 5]);
        // The first two results are already Strings, so clearing the shared buffer here does not
        // change them.
        buffer.setLength(0);
        if (first != null && first.length() != 0) {
            if (second != null && second.length() != 0) {
                return buffer.append(first).append('|').append(second).toString();
            }
            return first;
        }
        if (second != null && second.length() != 0) {
            return second;
        }
        return "";
    }

    private static final String describeEffect(StringBuffer buffer, byte type, int amount, int target) {
        buffer.setLength(0);
        switch (type) {
            case 1:
            case 25:
                appendText(buffer, 321);
                replaceNumber(buffer, 0, amount);
                break;
            case 2:
            case 3:
                appendText(buffer, 320);
                replaceNumber(buffer, 0, amount);
                break;
            case 4:
            case 24:
                appendText(buffer, 322);
                replaceNumber(buffer, 0, amount);
                replaceText(buffer, 1, getResourceName(target));
                break;
            case 5:
                appendText(buffer, 335);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                String name;
                if (type == 7 || type == 10) {
                    name = getText(340);
                } else if (type == 8 || type == 11) {
                    name = getText(341);
                } else {
                    name = getText(342);
                }
                if (amount == 1) {
                    appendText(buffer, 337);
                } else {
                    appendText(buffer, 338);
                    replaceNumber(buffer, 2, amount);
                }
                replaceText(buffer, 0, name);
                String targetText = "";
                if (target == 0) {
                    targetText = getText(351);
                } else if (1 <= target && target <= 4) {
                    if (type == 10 || type == 11 || type == 9) {
                        targetText = getResourceLabel(target);
                    } else {
                        targetText = getTargetName(target, false);
                    }
                } else if (target == 7 || target == 16) {
                    targetText = getText(352);
                }
                replaceText(buffer, 1, targetText);
                break;
            }
            case 12:
            case 23:
                if (amount == 1) {
                    appendText(buffer, 324);
                } else {
                    appendText(buffer, 325);
                    replaceNumber(buffer, 0, amount);
                }
                pairedEffect = true;
                break;
            case 13:
                appendText(buffer, pairedEffect ? 327 : 326);
                replaceNumber(buffer, 0, amount);
                replaceText(buffer, 1, getTargetName(target, true));
                break;
            case 14:
                appendText(buffer, 329);
                replaceNumber(buffer, 0, amount);
                break;
            case 15:
                if (target == 0) {
                    appendText(buffer, 323);
                    replaceText(buffer, 0, getTargetName(amount, true));
                    break;
                }
                appendText(buffer, 332);
                replaceText(buffer, 0, getTargetName(amount, true));
                replaceText(buffer, 1, getTargetName(target, true));
                break;
            case 16:
                appendText(buffer, 333);
                replaceNumber(buffer, 0, amount);
                replaceText(buffer, 1, getTargetName(target, true));
                break;
            case 17:
                appendText(buffer, 334);
                replaceNumber(buffer, 0, amount);
                replaceText(buffer, 1, getResourceLabel(target));
                replaceText(buffer, 2, getTargetName(target, true));
                break;
            case 18:
                appendText(buffer, 330);
                replaceText(buffer, 0, getResourceName(amount));
                replaceText(buffer, 1, getTargetName(target, false));
                break;
            case 19:
                appendText(buffer, 328);
                replaceNumber(buffer, 0, amount);
                replaceText(buffer, 1, getResourceName(target));
                break;
            case 20:
                appendText(buffer, 336);
                break;
            case 21:
                appendText(buffer, 331);
                replaceText(buffer, 0, getResourceName(amount));
                replaceText(buffer, 1, getTargetName(target, false));
                break;
            case 22:
                appendText(buffer, 339);
                replaceNumber(buffer, 0, amount);
                if (target == 0) {
                    replaceText(buffer, 1, getText(351));
                } else {
                    replaceText(buffer, 1, getTargetName(target, false));
                }
                break;
            default:
                break;
        }
        return buffer.toString();
    }

    /**
     * Resources 1 to 4 map to text 347 to 350; getResourceLabel uses 343 to 346 the same way.
     */
    private static final String getResourceName(int resource) {
        return getText(347 + (resource - 1));
    }

    private static final String getResourceLabel(int resource) {
        return getText(343 + (resource - 1));
    }

    /**
     * Builds in tempBuffer, not in the caller's buffer, so describeEffect can call it while its
     * own text is half built.
     */
    private static final String getTargetName(int target, boolean subjectForm) {
        if (1 <= target && target <= 4) {
            tempBuffer.setLength(0);
            tempBuffer.append(getText(subjectForm ? 355 : 354));
            replaceText(tempBuffer, 0, getResourceName(target));
            return tempBuffer.toString();
        }
        if (target == 7 || target == 16) {
            return getText(subjectForm ? 353 : 352);
        }
        if (target == 5) {
            return getText(subjectForm ? 357 : 356);
        }
        if (target == 6) {
            return getText(subjectForm ? 359 : 358);
        }
        if (9 <= target && target <= 15) {
            return getText(subjectForm ? 361 : 360);
        }
        return "";
    }

    /**
     * The table is read as 45 (class, level) pairs, 90 bytes. An unlock is new when its level lies
     * above previousLevel and at or below level. Example: going from 3 to 5 matches levels 4 and
     * 5.
     */
    public static boolean hasNewUnlock() {
        for (int i = 0; i < 45; i++) {
            byte level = unlockTable[(i << 1) + 1];
            if (unlockTable[i << 1] == hero.characterClass && level > hero.previousLevel && level <= hero.level) {
                return true;
            }
        }
        return false;
    }

    public static final void loadCost(int costIndex) {
        for (int i = 0; i < 4; i++) {
            if (costIndex < 0) {
                currentCost[i] = 0;
            } else {
                currentCost[i] = costTable[(costIndex << 2) + i];
            }
        }
    }

    public static final void reset() {
        resetState();
    }

    /**
     * The layout is four ints, two location bytes, three longs, the intro flag, eight slots and
     * the mode, 52 bytes in all. readSaveData must read the same fields in the same order.
     */
    public static final int writeSaveData(byte[] data, int offset) {
        int pos = writeInt(data, writeInt(data, writeInt(data, writeInt(data, offset, savedTotal), savedBest), savedCount), savedExtra);
        data[pos++] = targetLocation;
        data[pos++] = originLocation;
        pos = writeLong(data, writeLong(data, writeLong(data, pos, questFlags), itemFlags), eventFlags);
        data[pos++] = (byte) (introSeen ? 1 : 0);
        for (int i = 0; i < 8; i++) {
            data[pos++] = savedSlots[i];
        }
        data[pos++] = savedMode;
        return pos;
    }

    public static final int readSaveData(byte[] data, int offset) {
        // The top byte is not masked, so it carries the sign. writeInt must store the most
        // significant byte first to match this order.
        savedTotal = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        savedBest = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        savedCount = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        savedExtra = data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
        offset += 4;
        targetLocation = data[offset++];
        originLocation = data[offset++];
        questFlags = readLong(data, offset);
        offset += 8;
        itemFlags = readLong(data, offset);
        offset += 8;
        eventFlags = readLong(data, offset);
        offset += 8;
        // Only exactly 1 reads as seen; any other byte reads as false.
        introSeen = data[offset++] == 1;
        for (int i = 0; i < 8; i++) {
            savedSlots[i] = data[offset++];
        }
        savedMode = data[offset++];
        return offset;
    }
}
