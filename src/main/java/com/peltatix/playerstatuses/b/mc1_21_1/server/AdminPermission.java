/*
 * Decides whether a command source may change server options: a source with no player passes, and
 * a player needs the level 2 permission check.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.server;

import net.minecraft.class_2168;

/**
 * Admins only: op level 2 (game-master and above). Sources that are not a
 * player, such as the console, always count as admin.
 */
public final class AdminPermission {

    private AdminPermission() {
    }

    /** Whether the source is vetted to touch server opts. */
    public static boolean isAdmin(class_2168 src) {
        return src.method_44023() == null || src.method_9259(2);
    }
}
