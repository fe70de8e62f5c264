/*
 * Decides whether a command source counts as an admin, answering purely from the source itself
 * with no stored state.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.server;

import net.minecraft.class_2168;

/**
 * Admin check for the server side of the {@code /playerstatuses} command.
 *
 * <p>Sources without a player (the console) are always accepted; player sources need
 * permission level 2.
 */
public final class AdminPermission {

    private AdminPermission() {}

    public static boolean isAdmin(class_2168 source) {
        // The null check comes first, so method_9259 is only consulted for sources that have a
        // player.
        return source.method_44023() == null || source.method_9259(2);
    }
}
