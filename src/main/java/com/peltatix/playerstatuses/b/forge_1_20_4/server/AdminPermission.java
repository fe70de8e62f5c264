/*
 * Maps Forge command sources onto the mod's admin check; StatusCommand uses it for the isAdmin
 * answer of the source it hands to StatusCommands.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.server;

import net.minecraft.commands.CommandSourceStack;

/** Forge admin-permission mapping (platform layer). */
public final class AdminPermission {

    private AdminPermission() {
    }

    /**
     * Sources without a player (console, command blocks, functions) count as admin; players need
     * permission level 2 or higher.
     */
    public static boolean isAdmin(CommandSourceStack source) {
        return source.m_230896_() == null || source.m_6761_(2);
    }
}
