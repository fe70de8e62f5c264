/*
 * Decides admin rights for commands: a source with no player (the console) passes, and a player
 * must hold the game-master permission (op level 2).
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.Permissions;

public final class AdminPermission {

    private AdminPermission() {
    }

    /** True for a non-player source and for a player holding the game-master permission. */
    public static boolean isAdmin(CommandSourceStack source) {
        return source.getPlayer() == null
                || source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
