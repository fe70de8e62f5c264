/*
 * Permission check behind StatusCommand's Source.isAdmin: non-player sources pass by type alone,
 * and players pass only when method_9259(2) holds.
 */
package com.peltatix.playerstatuses.b.mc1_17.server;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

/** Vanilla admin gate (op level 2) for the admin subcommands. */
public final class AdminPermission {
    private AdminPermission() {
    }

    /** True for non-player sources (console, RCON, command blocks) and op-2 (+) players. */
    public static boolean isAdmin(class_2168 source) {
        return !(source.method_9228() instanceof class_3222) || source.method_9259(2);
    }
}
