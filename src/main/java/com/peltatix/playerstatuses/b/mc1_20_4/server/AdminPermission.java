/*
 * Single admin check that StatusCommand exposes to the shared command logic as the source's admin
 * flag; the class cannot be instantiated.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.server;

import net.minecraft.class_2168;

/** One-rule admin permission shared by the server commands. */
public final class AdminPermission {

    private AdminPermission() {}

    /** Op level 2 for an in-game player; every source without a player (console, RCON) - automatically. */
    public static boolean isAdmin(final class_2168 source) {
        return source.method_44023() == null || source.method_9259(2);
    }
}
