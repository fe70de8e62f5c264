/*
 * Decides whether a command source counts as an admin: any source without a player, or one passing
 * the level 2 check.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.server;

import net.minecraft.class_2168;

public final class AdminPermission {

    private AdminPermission() {
    }

    /** True for sources without a player (such as the console) or with permission level 2. */
    public static boolean isAdmin(class_2168 source) {
        return source.method_44023() == null || source.method_9259(2);
    }
}
