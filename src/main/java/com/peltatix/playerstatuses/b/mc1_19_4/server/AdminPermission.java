/*
 * Decides whether a command source may run the admin-only commands; StatusCommand asks this afresh
 * each time StatusCommands queries a source.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.server;

import net.minecraft.class_2168;

/** Permission check for the admin-only commands. */
public final class AdminPermission {

    private AdminPermission() {}

    /**
     * Admin if the command source is not a player (console, command blocks) or
     * the source has permission level 2.
     */
    public static boolean isAdmin(class_2168 source) {
        return source.method_44023() == null || source.method_9259(2);
    }
}
