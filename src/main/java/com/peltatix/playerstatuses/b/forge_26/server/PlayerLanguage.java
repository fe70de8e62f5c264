/*
 * Reads a player's client language for command replies and the vanilla bridge; any failure gives an
 * empty string instead of an error.
 */
package com.peltatix.playerstatuses.b.forge_26.server;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerLanguage {

    private PlayerLanguage() {
    }

    /** The vanilla language code ("en_us") from the player's client information, or "" when unknown. */
    public static String of(ServerPlayer player) {
        try {
            return player.clientInformation().language();
        } catch (Throwable t) {
            return "";
        }
    }
}
