/*
 * Decides admin rights for commands: a source whose method_44023 returns null passes outright, and
 * any other source must hold the field_63210 permission level.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.server;

import net.minecraft.class_12099;
import net.minecraft.class_2168;

public final class AdminPermission {

    private AdminPermission() {
    }

    /** True for a non-player source (e.g. the console) and for any source
     *  holding the admin permission level. */
    public static boolean isAdmin(class_2168 source) {
        return source.method_44023() == null
                || source.method_75037().hasPermission(class_12099.field_63210);
    }
}
