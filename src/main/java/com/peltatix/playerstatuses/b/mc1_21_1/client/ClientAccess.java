/*
 * Collects small helpers that read or change state on a class_310 client instance. They cover the
 * current screen, the hide-GUI flag, camera rotation and position, the overlay message and
 * clearing chat. The camera position is the only value read by reflection: on first use the helper
 * scans class_4184's declared fields, caches the first class_243-typed one it finds, and then
 * reads that field from the current camera on every call.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/** Thin wrappers around vanilla client APIs for this version line. */
public final class ClientAccess {

    /**
     * Cached reflective handle for the camera position on {@link class_4184}, resolved once
     * by scanning {@link Class#getDeclaredFields()} for the first {@code class_243}-typed field.
     */
    private static volatile Field cameraPosField;
    /**
     * Marks that the scan has run, so a failed search isn't retried and the position stays the
     * zero vector from then on.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {
    }

    /**
     * Unlike the methods below, this one and hideGui read from mc without a null check.
     */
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
     * Camera position, read through {@link #cameraPosField}; the zero vector when the camera
     * or the field is unavailable.
     */
    public static class_243 cameraPosition(class_310 mc) {
        // A missing client, field_1773 or camera returns class_243.field_1353 before any
        // reflection runs.
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        class_4184 cam = mc.field_1773.method_19418();
        if (!cameraPosResolved) {
            // The first class_243 field returned by getDeclaredFields is taken, and setAccessible
            // lets a private field be read.
            for (Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // Copied into a local so the null check and the read below use the same field reference.
        Field f = cameraPosField;
        if (f != null) {
            try {
                class_243 pos = (class_243) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
                // Falls through to the zero default.
            }
        }
        return class_243.field_1353;
    }

    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        if (mc == null || mc.field_1705 == null || message == null) {
            return;
        }
        // The message is handed to field_1705 with a false flag; a null client, HUD or message
        // returns before this point.
        mc.field_1705.method_1758(message, false);
    }

    public static void clearChat(class_310 mc) {
        if (mc.field_1705 != null) {
            // Skipped when field_1705 is null; otherwise it calls method_1808(true) on the
            // component returned by method_1743.
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
