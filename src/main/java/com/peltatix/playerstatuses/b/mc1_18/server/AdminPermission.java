/*
 * Decides admin rights for a command source: a source whose method_9228() is not a class_3222
 * passes outright, otherwise method_9259(2) must hold.
 */
package com.peltatix.playerstatuses.b.mc1_18.server;

import net.minecraft.class_2168;
import net.minecraft.class_3222;

/** Minecraft permission check used by the status commands. */
public final class AdminPermission {

    private AdminPermission() {}

    /** Consoles and command blocks always pass; players need permission level 2 (op). */
    public static boolean isAdmin(class_2168 source) {
        return !(source.method_9228() instanceof class_3222)
                || source.method_9259(2);
    }
}
