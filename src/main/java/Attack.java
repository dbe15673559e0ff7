import javax.microedition.lcdui.Graphics;

/** Attack/power definitions loaded from binary data. */
final class Attack extends Actor {
    static byte[] data;
    static int[] offsets;
    static int count;
    static int globalTimer;
    private static int initialTimer;
    static short[] levels;
    static int[] cooldowns;

    private int state;	// 0 = unlocked
    int power;	// remaining charges for this ability

    /** Default instance with flag 0x10000 set. */
    Attack() {
        flags |= 65536;
    }

    /** Set up a definition from the data for the given ID. */
    Attack(int uid, int stage, int power, int state) {
        super.uid = uid;
        // An unknown uid makes findIndex return -1, and the offsets lookup below then throws, so
        // uid must be present in the table.
        super.kind = findIndex(uid);
        super.iconSheet = 0;
        super.iconFrame = GameLoopCanvas.peekUnsignedByte(data, offsets[super.kind] + 5);
        super.name = readName(super.kind);
        // The description follows the name: skip the name's 2-byte length and its len bytes. For
        // example, a name length of 10 puts the description length at offset+25 and its text at
        // offset+27.
        int next = offsets[super.kind] + 13;
        int len = GameLoopCanvas.peekUnsignedShort(data, next);
        next += 2;
        next += len;
        len = GameLoopCanvas.peekUnsignedShort(data, next);
        next += 2;
        super.description = GameLoopCanvas.decodeString(data, next, len, "UnicodeLittleUnmarked");
        super.cooldown = 0;
        // The byte holds seconds; it is stored as milliseconds so tick can subtract frameDelta. For
        // example, 3 becomes 3000.
        super.cooldownTime = GameLoopCanvas.peekUnsignedByte(data, offsets[super.kind] + 8) * 1000;
        this.power = power;
        super.stage = stage;
        this.state = state;
        // This assignment replaces all earlier flags, so the fixed bits must be ORed in after it,
        // never before.
        super.flags = GameLoopCanvas.peekUnsignedShort(data, offsets[super.kind] + 11);
        super.flags |= 65536;
        super.flags |= 67108864;
        super.flags |= 134217728;
    }

    /** Try to use this attack; returns 0 on success or a failure code. */
    final int attackOn(Settings caster) {
        return attackOn(caster, false);
    }

    /** Try to use this attack; returns 0 on success or a failure code. */
    final int attackOn(Settings caster, boolean immediate) {
        int result;
        // Types 5 and 59 skip every check and return a non-zero code, so they never start a
        // cooldown.
        switch (getType(super.kind)) {
            case 5: {
                Utils.handleTypeFive();
                return 13;
            }
            case 59: {
                Utils.handleTypeFiftyNine();
                return 22;
                    }
            default: {
                // Checks run in priority order and the first failure sets the code: 14, 17, 21, 7,
                // 9, then 11.
                if (Settings.player != null && !Settings.player.isDead()) {
                    // The player's model cooldownTime must lie inside the inclusive range given by
                    // bytes +6 and +7.
                    if (Settings.player.model.level >= GameLoopCanvas.peekUnsignedByte(data, offsets[super.kind] + 6)
                            && Settings.player.model.level <= GameLoopCanvas.peekUnsignedByte(data, offsets[super.kind] + 7)) {
                        if (caster == Settings.player
                                && (!isSolid()
                                || !isInvulnerable())) {
                            result = 21;
                        } else if (GameEntity.hasOption(2)) {
                            result = 7;
                        } else if (Settings.isPlayerWalking()
                                && (flags & 128) == 0) {
                            result = 9;
                        } else if (!isReady()
                                || !isGlobalReady()) {
                            result = 11;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 17;
                    }
                } else {
                    result = 14;
                }

                // Cooldowns start and the attack is applied only on success.
                if (result == 0) {
                    startCooldown();
                    Utils.applyAttack(super.stage, immediate);
                }
                return result;
                    }
        }
    }

    /** Draw icon with charge count at screen position. */
    final void drawAt(Graphics g, int x, int y) {
        Utils.drawIcon(g, super.iconSheet, super.iconFrame, x, y, power);
    }

    /** Render icon with level at screen position. */
    final void render(Graphics g, int x, int y) {
        Utils.drawIcon(g, 0, super.iconFrame, x, y, levels[super.kind]);
    }

    /** Render the longer of the per-attack and global cooldowns, if any is running. */
    final void renderCooldown(Graphics g, int x, int y) {
        // Shows the global timer when the per-attack cooldown is over or would end first;
        // otherwise it shows the per-attack one against its full length.
        if (isReady() || cooldowns[super.kind] <= globalTimer)
        {
                if (isGlobalReady())
                {
                        return;
                }
                Utils.drawMarker(g, initialTimer, globalTimer, x, y);
        } else 
        {
                Utils.drawMarker(g, super.cooldownTime, cooldowns[super.kind], x, y);
        }
    }

    /** Start cooldowns and register this actor. */
    final void startCooldown() {
        cooldowns[super.kind] = super.cooldownTime;
        Actor.register(this);
        // Both timers get the same delay; initialTimer keeps the full length as the reference for
        // drawing the global timer.
        initialTimer = readDelay();
        globalTimer = readDelay();
    }

    /** Per-frame cooldown update. */
    final void tick() {
        // The value may go below zero; isReady treats any value of 0 or less as ready.
        if (cooldowns[super.kind] > 0) {
            cooldowns[super.kind] -= GameLoopCanvas.frameDelta;
        }
    }

    /** Check if per-attack cooldown has elapsed. */
    final boolean isReady() {
        return cooldowns[super.kind] <= 0;
    }

    /** Check if global inter-attack timer has elapsed. */
    private static boolean isGlobalReady() {
        return globalTimer <= 0;
    }

    /** Find index of an attack definition by ID. */
    private static int findIndex(int uid) {
        // A linear scan where the first matching definition wins if IDs repeat.
        for (int idx = 0; idx < count; ++idx) {
            if (getItemId(idx) == uid) {
                return idx;
            }
        }
        return -1;
    }

    /** Read definition ID from binary data at offset. */
    static final int getItemId(int kind) {
        return GameLoopCanvas.peekUnsignedShort(data, offsets[kind]);
    }

    /** Read attack type from binary data at offset. */
    static final int getType(int kind) {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[kind] + 10);
    }

    /** Read length-prefixed name string at offset. */
    private static String readName(int kind) {
        int pos = offsets[kind] + 13;
        int len = GameLoopCanvas.peekUnsignedShort(data, pos);
        pos += 2;
        return GameLoopCanvas.decodeString(data, pos, len, "UnicodeLittleUnmarked");
    }

    /** Public accessor for attack name by ID. */
    static String getNameById(int uid) {
        return readName(findIndex(uid));
    }

    /** Read bonus value from binary data at offset. */
    final int getBonus() {
        return GameLoopCanvas.peekUnsignedShort(data, offsets[super.kind] + 3);
    }

    /** Read delay value from binary data at offset. */
    private int readDelay() {
        return GameLoopCanvas.peekUnsignedByte(data, offsets[super.kind] + 9) * 1000;
    }

    /** Reset both timers to zero. */
    static final void resetTimers() {
        initialTimer = 0;
        globalTimer = 0;
    }

    /** Reset all per-attack cooldowns to zero. */
    static final void resetCooldowns() {
        for (int i = 0; i < count; ++i) {
            cooldowns[i] = 0;
        }
    }

    /** Return special-attack power/charge count. */
    final int getPower() {
        return power;
    }

    /** Increase attack level and return new value. */
    final int addLevel(int amount) {
        // The short cast wraps, so levels above 32767 turn negative.
        levels[super.kind] = (short)(levels[super.kind] + amount);
        return levels[super.kind];
    }

    /** Check if this attack is unlocked. */
    final boolean isUnlocked() {
        return state == 0;
    }

    /** Find index of the first attack in the bag of the given type with remaining power. */
    static final int findReadyIndex(int type) {
        for (int idx = 0; idx < Utils.bag.items.length; ++idx) {
            // The null check must come first. Every actor with the attack flag found here is cast to
            // Attack, so another class with that flag would throw.
            if (Utils.bag.items[idx] != null
                    && Utils.bag.items[idx].isAttack()
                    && getType(
                    Utils.bag.items[idx].kind) == type
                    && ((Attack) Utils.bag.items[idx]).power > 0) {
                return idx;
            }
        }
        return -1;
    }
}
