/*
 * Grants admin rights to any source with no player behind it, and to player sources that pass the
 * level-2 permission check.
 */
package com.peltatix.playerstatuses.b.mc1_19.server;

import net.minecraft.class_2168;

/**
 * The {@code /playerstatuses} admin check, shared by the command layer.
 *
 * <ul>
 *   <li><b>Sources without a player</b> (server console and other non-player
 *       sources) are admins.</li>
 *   <li><b>In-game players</b> need permission level {@code >= 2}.</li>
 * </ul>
 */
public final class AdminPermission {
    private AdminPermission() {}

    /** @return true when the source has no player, or the player has permission level 2 or more. */
    public static boolean isAdmin(class_2168 source) {
        // A null from method_44023() short-circuits, so method_9259(2) is only asked of sources
        // that have a player.
        return source.method_44023() == null || source.method_9259(2);
    }
}
