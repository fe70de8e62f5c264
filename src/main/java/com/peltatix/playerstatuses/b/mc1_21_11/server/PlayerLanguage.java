/*
 * Reads a player's client language for command replies, catching any Throwable, errors included,
 * and returning an empty string instead.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.server;

import net.minecraft.class_3222;

public final class PlayerLanguage {

    private PlayerLanguage() {
    }

    public static String of(class_3222 player) {
        // Empty string when the client language can't be read.
        try {
            return player.method_53823().comp_1951();
        } catch (Throwable ignored) {
            return "";
        }
    }
}
