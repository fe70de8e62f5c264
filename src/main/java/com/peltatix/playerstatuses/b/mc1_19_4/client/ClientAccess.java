/*
 * Static wrappers that read or change state on a class_310 instance, so callers go through one
 * place for these fields. setScreen, showOverlayMessage and cameraPosition accept a null mc.
 * screen, hideGui, cameraRotation and clearChat dereference mc directly. The camera position is
 * found by a one-time reflective scan and cached for later calls.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/** Small accessors for 1.19.x client state. */
public final class ClientAccess {

    private ClientAccess() {
    }

    public static class_437 screen(class_310 mc) {
        return mc.field_1755;
    }

    public static void setScreen(class_310 mc, class_437 screen) {
        if (mc != null) {
            mc.method_1507(screen);
        }
    }

    public static boolean hideGui(class_310 mc) {
        return mc.field_1690.field_1842;
    }

    public static Quaternionf cameraRotation(class_310 mc) {
        return mc.field_1773.method_19418().method_23767();
    }

    /**
     * Holds the scan's result. The pair is volatile so that a value written by one thread is seen
     * by others; cameraPosField stays null when the scan found nothing.
     */
    private static volatile Field cameraPosField;
    private static volatile boolean cameraPosResolved;

    /**
     * Returns the rendered camera's world position, read reflectively from the
     * first {@code Vec3d} field in {@link class_4184}; zero when unavailable.
     */
    public static class_243 cameraPosition(class_310 mc) {
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        class_4184 cam = mc.field_1773.method_19418();
        if (!cameraPosResolved) {
            // Takes the first class_243-typed field in the array that getDeclaredFields returns
            // and makes it accessible, so it can be read even when it is private.
            for (Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // Set even when no field matched, so the scan runs only until it has completed once;
            // after that, a class with no such field always yields field_1353.
            cameraPosResolved = true;
        }
        // The volatile field is read once into a local, so the null check and the read below use
        // the same value.
        Field f = cameraPosField;
        if (f != null) {
            try {
                // A null value, or an IllegalAccessException, falls through to field_1353.
                class_243 pos = (class_243) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return class_243.field_1353;
    }

    /** Shows text above the hotbar. */
    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        if (mc != null && mc.field_1705 != null && message != null) {
            mc.field_1705.method_1758(message, false);
        }
    }

    /** Clears the chat panel in memory. */
    public static void clearChat(class_310 mc) {
        // Nothing is cleared while field_1705 is null.
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
