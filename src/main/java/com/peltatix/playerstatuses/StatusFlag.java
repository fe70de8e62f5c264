/*
 * Defines four independent status flags. Each owns a single bit of an int mask plus a category;
 * in() tests membership and KNOWN collects every declared bit.
 */
package com.peltatix.playerstatuses;

import java.util.Locale;

/**
 * The overlay flags that modify an {@link Activity} (or, when {@code NONE}, stand on their
 * own). Stored as a bitmask.
 */
public enum StatusFlag {
    /** The player is away. */
    AFK(1 << 0, Category.AFK),
    /** The game window does not have focus. */
    UNFOCUSED(1 << 1, Category.UNFOCUSED),
    /** Microphone is muted. Voice state. */
    MIC_OFF(1 << 2, Category.VOICE),
    /** Sound is muted. Voice state. */
    SOUND_OFF(1 << 3, Category.VOICE);

    private final int bit;
    private final Category category;

    StatusFlag(int bit, Category category) {
        this.bit = bit;
        this.category = category;
    }

    /** The bit this flag occupies in the flags bitmask. */
    public int bit() {
        return bit;
    }

    /** The category that owns this flag. */
    public Category category() {
        return category;
    }

    /** Whether this flag is set in the given bitmask. */
    public boolean in(int flags) {
        // A mask of 0b0101 contains AFK (bit 1) and MIC_OFF (bit 4) but not the other two flags.
        return (flags & bit) != 0;
    }

    /** The flag's name in lower case. */
    public String key() {
        // MIC_OFF gives "mic_off", which makes the translation key
        // gui.playerstatuses.flag.mic_off.
        return name().toLowerCase(Locale.ROOT);
    }

    /** Localization key for the flag's label. */
    public String translationKey() {
        return "gui.playerstatuses.flag." + key();
    }

    /** Mask of every bit used by a declared flag. */
    public static final int KNOWN;

    static {
        // Runs after all constants exist; with the four declared flags, KNOWN is 1|2|4|8 = 15.
        int all = 0;
        for (StatusFlag f : values()) all |= f.bit;
        KNOWN = all;
    }
}
