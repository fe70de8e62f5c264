/*
 * Small static helpers that read and write state on the client instance, class_310: the open
 * screen, a GUI option flag, camera rotation and position, overlay messages and chat. screen,
 * hideGui and cameraRotation dereference their argument directly and need a non-null client.
 * setScreen, cameraPosition and showOverlayMessage check for null first. The camera position comes
 * from a reflected field that is found on first use and cached in static state shared by all
 * callers.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/**
 * Client-side accessors for Minecraft state.
 */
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

    public static Quaternionf cameraRotation(class_310 mc) {
        return mc.field_1773.method_19418().method_23767();
    }

    /** The camera's position field, looked up once by type. */
    private static volatile java.lang.reflect.Field cameraPosField;
    /**
     * Set once the field search has run, even if it found nothing, so a failed search is not
     * repeated and cameraPosField stays null.
     */
    private static volatile boolean cameraPosResolved;

    /** Never returns null: any failure to read the camera position yields ZERO. */
    public static class_243 cameraPosition(class_310 mc) {
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        class_4184 cam = mc.field_1773.method_19418();
        // The first declared field of type class_243 is taken as the position, so the
        // obfuscated field name doesn't matter; reflection bypasses its visibility.
        if (!cameraPosResolved) {
            for (java.lang.reflect.Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // This is written after cameraPosField. Because both are volatile, any thread that
            // sees true here also sees the stored field.
            cameraPosResolved = true;
        }
        java.lang.reflect.Field f = cameraPosField;
        if (f != null) {
            try {
                // Each call reads the live value from the current camera; only the Field lookup is
                // cached. An IllegalAccessException, a null value or no matching field all fall
                // through to field_1353.
                Object state = f.get(cam);
                if (state != null) {
                    class_243 pos = (class_243) state;
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return class_243.field_1353;
    }

    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        // The client, field_1705 and message are all checked, so a call made before the HUD exists
        // does nothing.
        if (mc == null || mc.field_1705 == null || message == null) return;
        mc.field_1705.method_1758(message, false);
    }

    /** Clears the chat HUD, including its history. */
    public static void clearChat(net.minecraft.class_310 mc) {
        // Only field_1705 is checked here, not mc itself, so callers must pass a non-null client.
        if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
    }
}
