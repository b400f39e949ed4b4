// A combatant's record: the hero, or the enemy a battle or quest sets up with makeEnemy; heroes are kinds 0-3.
public final class PlayerState {
    // The name text and the row of table 13 (0-3 hero classes, 4-21 enemies); firstRowPicture picks
    // the first four of the eight hero sprites.
    String name;
    byte kind;
    boolean firstRowPicture;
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
    int blockingColors;
    // The skill a beaten enemy teaches, -1 none.
    int taughtSkill = -1;
    // The 7 stats: 0-3 the mana colors, 4 skull damage, 5 gold, 6 experience.
    byte[] stats = new byte[7];
    // Spells 0-44: owned, equipped (at most 6), and the equipped ones whose cost the mana pays.
    long spellBook;
    long equippedSpells;
    long castableSpells;
    // Skills 0-25: offered, learnt, active (at most 3).
    long knownSkills;
    long ownedSkills;
    long activeSkillMask;
    // Battle: health, its maximum and the shown health that follows it; mana and its maximum per
    // color.
    int health;
    int maxHealth;
    int shownHealth;
    int[] mana = new int[4];
    int[] maxMana = new int[4];

    void init(String name, byte kind, boolean firstRowPicture, byte level) {
        this.name = name;
        this.kind = kind;
        this.firstRowPicture = firstRowPicture;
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
    void makeEnemy(byte kind, byte level) {
        init(AppTHQpuqu.getString(219 + kind), kind, false, level);
        resetStats();
        experience = level * 10;
        gold = level * 10;
        spellBook = equippedSpells = 1L << AppTHQpuqu.getTableValue(13, kind, 29);
        taughtSkill = -1;
    }

    // Only enemy kinds 4-15 have a bit in unlockedMask.
    boolean hasNoUnlockBit() {
        return kind < 4 || kind > 15;
    }

    boolean isHero() {
        return kind < 4;
    }

    // Enemies with a portrait of their own.
    boolean hasPortrait() {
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

    boolean isSpellOwned(int spell) {
        return AppTHQpuqu.isBitSet(spellBook, spell);
    }

    void setSpellOwned(int spell, boolean owned) {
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
    int offerSkill(int skill) {
        if (skill < 0 || AppTHQpuqu.isBitSet(knownSkills, skill)) {
            return -1;
        }
        knownSkills = AppTHQpuqu.setBit(knownSkills, skill, true);
        return skill;
    }

    // Mana of a color stays within 0 and its maximum; returns the change.
    int addMana(int color, int amount) {
        int before = mana[color];
        mana[color] = AppTHQpuqu.clamp(before + amount, 0, maxMana[color]);
        return mana[color] - before;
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
            maxMana[i] = AppTHQpuqu.isCapture() ? 30 : 20 + stats[i];
        }
    }

    void resetForBattle() {
        recalculate();
        health = maxHealth;
        shownHealth = health;
        for (int i = 0; i < 4; i++) {
            mana[i] = 0;
        }
        castableSpells = 0;
    }

    // force shows the health at once; the castable spells are found again from the mana.
    void refresh(boolean force) {
        if (force) {
            shownHealth = health;
        }
        castableSpells = 0;
        if (AppTHQpuqu.spellManaCosts != null) {
            for (int i = 0; i < 45; i++) {
                if (AppTHQpuqu.isBitSet(equippedSpells, i) && AppTHQpuqu.canAfford(this, i)) {
                    castableSpells = AppTHQpuqu.setBit(castableSpells, i, true);
                }
            }
        }
    }

    // The shown health moves one point a frame towards the health.
    void tick() {
        if (shownHealth < health) {
            shownHealth++;
        } else if (shownHealth > health) {
            shownHealth--;
        }
    }

    // The shown health is not there yet, so the panel must be drawn again.
    boolean isHealthCounting() {
        return shownHealth != health;
    }

    boolean canCast() {
        refresh(false);
        return castableSpells != 0;
    }

    int castableCount() {
        return AppTHQpuqu.countBits(castableSpells);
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

    // Layout: name length and chars, kind, firstRowPicture, level, previousLevel, location, blockingColors,
    // taughtSkill, the 7 stats, experience, gold, skillPoints, visitedLocations, unlockedMask, health,
    // maxHealth as 4 bytes, mana and its maxima as 4 bytes each, then the six masks as 8 bytes.
    int save(byte[] data, int offset) {
        String text = name == null ? "" : name;
        data[offset++] = (byte) text.length();
        for (int i = 0; i < text.length(); i++) {
            data[offset++] = (byte) (text.charAt(i) >> 8);
            data[offset++] = (byte) text.charAt(i);
        }
        data[offset++] = kind;
        data[offset++] = (byte) (firstRowPicture ? 1 : 0);
        data[offset++] = level;
        data[offset++] = previousLevel;
        data[offset++] = location;
        data[offset++] = (byte) blockingColors;
        data[offset++] = (byte) taughtSkill;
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
            offset = AppTHQpuqu.writeInt(data, offset, mana[i]);
            offset = AppTHQpuqu.writeInt(data, offset, maxMana[i]);
        }
        offset = AppTHQpuqu.writeLong(data, offset, spellBook);
        offset = AppTHQpuqu.writeLong(data, offset, equippedSpells);
        offset = AppTHQpuqu.writeLong(data, offset, castableSpells);
        offset = AppTHQpuqu.writeLong(data, offset, knownSkills);
        offset = AppTHQpuqu.writeLong(data, offset, ownedSkills);
        return AppTHQpuqu.writeLong(data, offset, activeSkillMask);
    }

    int load(byte[] data, int offset) {
        StringBuffer text = new StringBuffer();
        for (int n = data[offset++]; n > 0; n--, offset += 2) {
            text.append(AppTHQpuqu.readChar(data, offset));
        }
        name = text.toString();
        kind = data[offset++];
        firstRowPicture = data[offset++] == 1;
        level = data[offset++];
        previousLevel = data[offset++];
        location = data[offset++];
        blockingColors = data[offset++];
        taughtSkill = data[offset++];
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
            mana[i] = readInt(data, offset += 4);
            maxMana[i] = readInt(data, offset += 4);
        }
        offset += 4;
        shownHealth = health;
        spellBook = AppTHQpuqu.readLong(data, offset);
        equippedSpells = AppTHQpuqu.readLong(data, offset += 8);
        castableSpells = AppTHQpuqu.readLong(data, offset += 8);
        knownSkills = AppTHQpuqu.readLong(data, offset += 8);
        ownedSkills = AppTHQpuqu.readLong(data, offset += 8);
        activeSkillMask = AppTHQpuqu.readLong(data, offset += 8);
        return offset + 8;
    }

    // Big-endian, as AppTHQpuqu.writeInt writes it.
    private static int readInt(byte[] data, int offset) {
        return data[offset] << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
}
