// A combatant's record: the hero, or the enemy a battle or quest sets up with moveTo; heroes are kinds 0-3.
public final class PlayerState {
    // The name text and the row of table 13 (0-3 hero classes, 4-21 enemies); facingLeft picks
    // the first four of the eight hero sprites.
    String name;
    byte kind;
    boolean facingLeft;
    // Level 1-20 and the level before the last rise.
    byte level;
    byte previousLevel;
    // An enemy carries the experience and gold its defeat gives.
    int experience;
    int gold;
    int skillPoints;
    // Map location 0-12; bit n of visitedLocations is location n.
    byte location;
    int visitedLocations;
    // Bit kind - 4 for each enemy kind met and beaten.
    int unlockedMask;
    // Bit c: spells whose cost uses mana color c may be blocked.
    int abilityFlags;
    // The skill a beaten enemy teaches, -1 none.
    int lastIndex = -1;
    // The 7 stats: 0-3 the mana colors, 4 skull damage, 5 gold, 6 experience.
    byte[] stats = new byte[7];
    // Spells 0-44: owned, equipped (at most 6), and the equipped ones whose cost the mana pays.
    long spellBook;
    long equippedSpells;
    long activeMask;
    // Skills 0-25: offered, learnt, active (at most 3).
    long skillMask;
    long ownedFlags;
    long activeSkillMask;
    // Battle: health, its maximum and the shown health that follows it; mana and its maximum per
    // color.
    int health;
    int maxHealth;
    int progress;
    int[] resources = new int[4];
    int[] slotCosts = new int[4];

    void init(String name, byte kind, boolean facingLeft, byte level) {
        this.name = name;
        this.kind = kind;
        this.facingLeft = facingLeft;
        this.level = level;
        previousLevel = level;
    }

    // Stats start at the kind's values in table 13, columns 5 + 2i (4 + 2i are the skill points a
    // point of the stat costs, statPointCost).
    void resetStats() {
        experience = 0;
        gold = 0;
        skillPoints = 0;
        for (int i = 0; i < 7; i++) {
            stats[i] = (byte) AppTHQpuqu.getTableValue(13, kind, 5 + (i << 1));
        }
    }

    // Makes this the enemy of the given kind and level: its name is text 219 + kind, as a hero's
    // class name is, and it knows and equips the kind's spell (table 13, column 29).
    void moveTo(byte kind, byte level) {
        init(AppTHQpuqu.getString(219 + kind), kind, false, level);
        resetStats();
        experience = level * 10;
        gold = level * 10;
        spellBook = equippedSpells = 1L << AppTHQpuqu.getTableValue(13, kind, 29);
        lastIndex = -1;
    }

    // Only enemy kinds 4-15 have a bit in unlockedMask.
    boolean isLocked() {
        return kind < 4 || kind > 15;
    }

    boolean isHero() {
        return kind < 4;
    }

    // Enemies with a portrait of their own.
    boolean isItem() {
        return kind >= 4 && kind <= 17;
    }

    void addExperience(int amount, boolean withBonus) {
        if (withBonus) {
            amount += amount * bonusPercent(stats[6]) / 100;
        }
        experience += amount;
    }

    // Returns the gold added.
    int addGold(int amount, boolean withBonus) {
        if (withBonus) {
            amount += amount * bonusPercent(stats[5]) / 100;
        }
        gold += amount;
        return amount;
    }

    void addStat(int stat, int amount) {
        stats[stat] += amount;
    }

    boolean isItemOwned(int spell) {
        return AppTHQpuqu.isBitSet(spellBook, spell);
    }

    void setItemOwned(int spell, boolean owned) {
        spellBook = AppTHQpuqu.setBit(spellBook, spell, owned);
    }

    boolean isSkillActive(int skill) {
        return AppTHQpuqu.isBitSet(activeSkillMask, skill);
    }

    // Skill effect 7 (skill 19) lets the hero open map links.
    boolean canOpenLinks() {
        return AppTHQpuqu.applySkillEffect((byte) 7, 0, 0, this) > 0;
    }

    // Offers the skill unless it is none or offered already; returns it, or -1 when nothing is new.
    int indexOf(int skill) {
        if (skill < 0 || AppTHQpuqu.isBitSet(skillMask, skill)) {
            return -1;
        }
        skillMask = AppTHQpuqu.setBit(skillMask, skill, true);
        return skill;
    }

    // Mana of a color stays within 0 and its maximum; returns the change.
    int addResource(int color, int amount) {
        int before = resources[color];
        resources[color] = AppTHQpuqu.clamp(before + amount, 0, slotCosts[color]);
        return resources[color] - before;
    }

    // The attacker's and this one's skills adjust the damage (none without an attacker); health
    // stops at 0. Returns the damage dealt.
    int receiveDamage(int amount, PlayerState attacker) {
        if (attacker != null) {
            amount = AppTHQpuqu.adjustDamage(amount, attacker, this);
        }
        if (amount < 0) {
            amount = 0;
        }
        health = AppTHQpuqu.max(health - amount, 0);
        return amount;
    }

    // Health grows with the level; the mana maximum is 20 + the color's stat, or 30 in the capture
    // battle.
    void recalculate() {
        maxHealth = 40 + level * 10;
        for (int i = 0; i < 4; i++) {
            slotCosts[i] = AppTHQpuqu.isCapture() ? 30 : 20 + stats[i];
        }
    }

    void resetForBattle() {
        recalculate();
        health = maxHealth;
        progress = health;
        for (int i = 0; i < 4; i++) {
            resources[i] = 0;
        }
        activeMask = 0;
    }

    // force shows the health at once; the castable spells are found again from the mana.
    void refresh(boolean force) {
        if (force) {
            progress = health;
        }
        activeMask = 0;
        if (AppTHQpuqu.spellManaCosts != null) {
            for (int i = 0; i < 45; i++) {
                if (AppTHQpuqu.isBitSet(equippedSpells, i) && AppTHQpuqu.canAfford(this, i)) {
                    activeMask = AppTHQpuqu.setBit(activeMask, i, true);
                }
            }
        }
    }

    // The shown health moves one point a frame towards the health.
    void tick() {
        if (progress < health) {
            progress++;
        } else if (progress > health) {
            progress--;
        }
    }

    // The shown health is not there yet, so the panel must be drawn again.
    boolean isDepleted() {
        return progress != health;
    }

    boolean canCast() {
        refresh(false);
        return activeMask != 0;
    }

    int equippedCount() {
        return AppTHQpuqu.countBits(activeMask);
    }

    // Each stat point adds 2 percent.
    static int bonusPercent(int value) {
        return value << 1;
    }

    // A chance in percent that falls as divisor grows.
    static int scaledStat(int value, int divisor) {
        return (value << 2) / divisor;
    }

    // The stat of a gem type, -1 for none: mana gems 1-4 their color, skulls 7 and 16 stat 4, gold
    // 6 stat 5, experience 5 stat 6.
    static int statForGem(int type) {
        if (1 <= type && type <= 4) {
            return type - 1;
        }
        switch (type) {
            case 7:
            case 16:
                return 4;
            case 6:
                return 5;
            case 5:
                return 6;
            default:
                return -1;
        }
    }

    static int getFlag(short mask, int index) {
        return mask >> index & 1;
    }

    // Layout: name length and chars, kind, facingLeft, level, previousLevel, location, abilityFlags,
    // lastIndex, the 7 stats, experience, gold, skillPoints, visitedLocations, unlockedMask, health,
    // maxHealth as 4 bytes, mana and its maxima as 4 bytes each, then the six masks as 8 bytes.
    int save(byte[] data, int offset) {
        String text = name == null ? "" : name;
        data[offset++] = (byte) text.length();
        for (int i = 0; i < text.length(); i++) {
            data[offset++] = (byte) (text.charAt(i) >> 8);
            data[offset++] = (byte) text.charAt(i);
        }
        data[offset++] = kind;
        data[offset++] = (byte) (facingLeft ? 1 : 0);
        data[offset++] = level;
        data[offset++] = previousLevel;
        data[offset++] = location;
        data[offset++] = (byte) abilityFlags;
        data[offset++] = (byte) lastIndex;
        for (int i = 0; i < 7; i++) {
            data[offset++] = stats[i];
        }
        offset = AppTHQpuqu.writeInt(data, offset, experience);
        offset = AppTHQpuqu.writeInt(data, offset, gold);
        offset = AppTHQpuqu.writeInt(data, offset, skillPoints);
        offset = AppTHQpuqu.writeInt(data, offset, visitedLocations);
        offset = AppTHQpuqu.writeInt(data, offset, unlockedMask);
        offset = AppTHQpuqu.writeInt(data, offset, health);
        offset = AppTHQpuqu.writeInt(data, offset, maxHealth);
        for (int i = 0; i < 4; i++) {
            offset = AppTHQpuqu.writeInt(data, offset, resources[i]);
            offset = AppTHQpuqu.writeInt(data, offset, slotCosts[i]);
        }
        offset = AppTHQpuqu.writeLong(data, offset, spellBook);
        offset = AppTHQpuqu.writeLong(data, offset, equippedSpells);
        offset = AppTHQpuqu.writeLong(data, offset, activeMask);
        offset = AppTHQpuqu.writeLong(data, offset, skillMask);
        offset = AppTHQpuqu.writeLong(data, offset, ownedFlags);
        return AppTHQpuqu.writeLong(data, offset, activeSkillMask);
    }

    int load(byte[] data, int offset) {
        StringBuffer text = new StringBuffer();
        for (int n = data[offset++]; n > 0; n--, offset += 2) {
            text.append(AppTHQpuqu.readChar(data, offset));
        }
        name = text.toString();
        kind = data[offset++];
        facingLeft = data[offset++] == 1;
        level = data[offset++];
        previousLevel = data[offset++];
        location = data[offset++];
        abilityFlags = data[offset++];
        lastIndex = data[offset++];
        for (int i = 0; i < 7; i++) {
            stats[i] = data[offset++];
        }
        experience = readInt(data, offset);
        gold = readInt(data, offset += 4);
        skillPoints = readInt(data, offset += 4);
        visitedLocations = readInt(data, offset += 4);
        unlockedMask = readInt(data, offset += 4);
        health = readInt(data, offset += 4);
        maxHealth = readInt(data, offset += 4);
        for (int i = 0; i < 4; i++) {
            resources[i] = readInt(data, offset += 4);
            slotCosts[i] = readInt(data, offset += 4);
        }
        offset += 4;
        progress = health;
        spellBook = AppTHQpuqu.readLong(data, offset);
        equippedSpells = AppTHQpuqu.readLong(data, offset += 8);
        activeMask = AppTHQpuqu.readLong(data, offset += 8);
        skillMask = AppTHQpuqu.readLong(data, offset += 8);
        ownedFlags = AppTHQpuqu.readLong(data, offset += 8);
        activeSkillMask = AppTHQpuqu.readLong(data, offset += 8);
        return offset + 8;
    }

    // Big-endian, as AppTHQpuqu.writeInt writes it.
    private static int readInt(byte[] data, int offset) {
        return data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
}
