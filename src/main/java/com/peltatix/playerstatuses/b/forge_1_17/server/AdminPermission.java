/*
 * A single static check for command use: a source whose m_81373_() is not a ServerPlayer passes,
 * otherwise m_6761_(2) decides.
 */
package com.peltatix.playerstatuses.b.forge_1_17.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

//Non-player sources (console, command blocks) always pass; players need
//permission level 2.
public final class AdminPermission {

    private AdminPermission() {}

    public static boolean isAdmin(CommandSourceStack source) {
        return !(source.m_81373_() instanceof ServerPlayer) || source.m_6761_(2);
    }
}
