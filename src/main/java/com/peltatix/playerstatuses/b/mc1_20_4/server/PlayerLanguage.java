/*
 * Gives StatusCommand a player's language for the shared command logic, and turns any failure in
 * the lookup chain into an empty string.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.server;

import net.minecraft.class_3222;

/** Client language of a player, or "" if it can't be read. */
public final class PlayerLanguage {

    private PlayerLanguage() {}

    public static String of(final class_3222 player) {
        try {
            return player.method_53823().comp_1951();
        } catch (Throwable t) {
            return "";
        }
    }
}
