/*
 * Holds the one static admin check that StatusCommand hands to the common command layer.
 */
package com.peltatix.playerstatuses.b.mc1_16.server;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

/**
 * Maps the brigadier source onto the common layer's permission question (any
 * source that is not a player passes; a player needs op level 2).
 */
public final class AdminPermission {
    private AdminPermission() {
    }

    public static boolean isAdmin(class_2168 source) {
        // The instanceof test comes first, so a source with no entity (null fails instanceof)
        // passes without any level check, and method_9259(2) is consulted only for class_3222
        // sources.
        return !(source.method_9228() instanceof class_3222) || source.method_9259(2);
    }
}
