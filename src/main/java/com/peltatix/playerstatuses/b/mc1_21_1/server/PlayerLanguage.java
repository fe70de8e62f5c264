/*
 * Fetches a player's language code for command replies, catching any throwable so a failed lookup
 * gives an empty string instead of an error.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.server;

import net.minecraft.class_3222;

/**
 * Reads a player's language from their client information. Any failure only
 * loses the translation, never the command.
 */
public final class PlayerLanguage {

    private PlayerLanguage() {
    }

    /** The vanilla language code ("en_us"), or "" when unknown. */
    public static String of(class_3222 player) {
        try {
            return player.method_53823().comp_1951();
        } catch (Throwable t) {
            return "";
        }
    }
}
