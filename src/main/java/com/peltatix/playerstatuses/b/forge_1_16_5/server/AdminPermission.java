/*
 * Answers the shared command code's admin question for a Minecraft command source.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.server;

import net.minecraft.command.CommandSource;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Maps Minecraft's {@link CommandSource} to the mod's neutral
 * {@code StatusCommands.Source.isAdmin()}: a vanilla operator (permission
 * level 2). Any source that is not a player, such as the console, always qualifies.
 */
public final class AdminPermission {

    private AdminPermission() {}

    public static boolean isAdmin(CommandSource source) {
        // A source whose func_197022_f() is not a ServerPlayerEntity returns true before
        // func_197034_c(2) is ever called.
        return !(source.func_197022_f() instanceof ServerPlayerEntity) || source.func_197034_c(2);
    }
}
