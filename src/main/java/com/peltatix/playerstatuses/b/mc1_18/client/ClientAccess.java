/*
 * Thin helpers over the Minecraft client instance, so other client code reaches its fields and
 * methods in one place. Null handling differs between them: setScreen, cameraPosition and
 * showOverlayMessage tolerate null inputs, while screen, hideGui and clearChat expect a non-null
 * instance.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** Client-only accessors for this Minecraft version. */
public final class ClientAccess {

    private ClientAccess() {
    }

    public static class_437 screen(final class_310 mc) {
        return mc.field_1755;
    }

    public static void setScreen(final class_310 mc, final class_437 screen) {
        if (mc != null) {
            mc.method_1507(screen);
        }
    }

    public static boolean hideGui(final class_310 mc) {
        return mc.field_1690.field_1842;
    }

    public static class_243 cameraPosition(final class_310 mc) {
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            // Falls back to the shared constant vector when the renderer or camera is missing,
            // instead of failing.
            return class_243.field_1353;
        }
        return mc.field_1773.method_19418().method_19326();
    }

    /** The overlay "actionbar" message. */
    public static void showOverlayMessage(final class_310 mc, final class_2561 message) {
        if (mc == null || mc.field_1705 == null || message == null) {
            return;
        }
        mc.field_1705.method_1758(message, false);
    }

    public static void clearChat(final class_310 mc) {
        // Skipped when the field is unset; true is always passed to the clear call.
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
