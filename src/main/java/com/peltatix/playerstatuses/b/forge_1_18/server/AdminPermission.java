/*
 * Gates admin commands. isAdmin passes any source whose entity is not a ServerPlayer, and
 * otherwise defers to m_6761_ with level 2.
 */
package com.peltatix.playerstatuses.b.forge_1_18.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator gate (OP level 2). Sources that are not players always pass.
 */
public final class AdminPermission {
    private AdminPermission() {
    }

    public static boolean isAdmin(CommandSourceStack source) {
        return !(source.m_81373_() instanceof ServerPlayer) || source.m_6761_(2);
    }
}
