/*
 * Reads a player's language string from their client settings, returning an empty string if
 * reading it throws anything.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.server;

import net.minecraft.class_3222;

public final class PlayerLanguage {

    private PlayerLanguage() {
    }

    /** The player's game language (e.g. {@code "it_it"}), from their client settings. */
    public static String of(class_3222 player) {
        try {
            return player.method_53823().comp_1951();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
