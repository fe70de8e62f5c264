/*
 * Collects the client fields and methods that ClientSide reads or calls, so the version-specific
 * member names sit in one place. Each static method reads or calls one member of the client
 * instance it is given. Several of them return a default or do nothing when a needed object is
 * null.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Version-specific access to client fields and methods used by
 * {@link ClientSide}.
 */
public final class ClientAccess {
    private ClientAccess() {
    }

    /** The current screen. */
    public static class_437 screen(class_310 mc) {
        return mc.field_1755;
    }

    public static void setScreen(class_310 mc, class_437 screen) {
        // A null client makes this call do nothing.
        if (mc != null) {
            mc.method_1507(screen);
        }
    }

    /** Whether the GUI is hidden. */
    public static boolean hideGui(class_310 mc) {
        return mc.field_1690.field_1842;
    }

    /** The camera position, or the origin when no camera is available. */
    public static class_243 cameraPosition(class_310 mc) {
        // Every link in the chain is checked, so a missing renderer or camera returns field_1353
        // instead of throwing.
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        return mc.field_1773.method_19418().method_19326();
    }

    /** Shows a message in the overlay above the hotbar. */
    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        if (mc != null && mc.field_1705 != null && message != null) {
            mc.field_1705.method_1758(message, false);
        }
    }

    /** Clears the chat. */
    public static void clearChat(class_310 mc) {
        // Only field_1705 is checked for null here, so mc must be non-null, as in screen and
        // hideGui.
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
