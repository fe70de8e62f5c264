/*
 * Decides whether a command source may change server options: a source with no player passes, and
 * a player needs permission level 2.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.server;

import net.minecraft.commands.CommandSourceStack;

public final class AdminPermission {

    private AdminPermission() {
    }

    /** Op level 2 for a player; a source without a player (console, RCON) always counts as admin. */
    public static boolean isAdmin(CommandSourceStack source) {
        return source.getPlayer() == null || source.hasPermission(2);
    }
}
