/*
 * Small static accessors over the client object: current screen, screen switching, the GUI-hidden
 * flag, camera position, overlay messages and chat clearing. setScreen, cameraPosition and
 * showOverlayMessage tolerate a null client, while screen, hideGui and clearChat dereference mc
 * directly and need a non-null one.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ClientAccess {

    private ClientAccess() {}

    public static class_437 screen(class_310 mc) {
        return mc.field_1755;
    }

    public static void setScreen(class_310 mc, class_437 screen) {
        if (mc != null) mc.method_1507(screen);
    }

    public static boolean hideGui(class_310 mc) {
        return mc.field_1690.field_1842;
    }

    public static class_243 cameraPosition(class_310 mc) {
        // Any missing link in the camera chain yields class_243.field_1353 instead of null, so
        // callers always get a position.
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        return mc.field_1773.method_19418().method_19326();
    }

    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        if (mc == null || mc.field_1705 == null || message == null) return;
        mc.field_1705.method_1758(message, false);
    }

    public static void clearChat(class_310 mc) {
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
