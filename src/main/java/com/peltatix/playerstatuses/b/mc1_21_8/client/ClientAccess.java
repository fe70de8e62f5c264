/*
 * Small client-side helpers that read or change state on a class_310: the open screen, the
 * hide-GUI option, the camera rotation and position, the action bar and the chat. Most simply pass
 * the call through. cameraPosition alone keeps state: a camera field found by reflection is held
 * in two volatile statics, filled on the first call and reused afterwards.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/**
 * Version-straddling client accessors.
 */
public final class ClientAccess {

    /** The camera's first {@link class_243} field, looked up reflectively once. */
    private static volatile Field cameraPosField;
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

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

    /** The rotation of the render camera. */
    public static Quaternionf cameraRotation(class_310 mc) {
        return mc.field_1773.method_19418().method_23767();
    }

    /** The render camera's world position, read from the camera's first
     * {@link class_243} field; falls back to the origin when unavailable.
     * The field lookup is cached, so this is safe to call each frame. */
    public static class_243 cameraPosition(class_310 mc) {
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353; // Vec3.ZERO.
        }
        class_4184 cam = mc.field_1773.method_19418();
        // The flag is set even when no field matches, so the search runs only once. After a failed
        // search, every later call returns the origin.
        if (!cameraPosResolved) {
            // getDeclaredFields returns fields in no specified order, so "first" means first in
            // the array the runtime returns.
            for (Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        Field f = cameraPosField;
        if (f != null) {
            try {
                class_243 pos = (class_243) f.get(cam);
                // A null field value also falls back to the origin, so this method never returns
                // null.
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return class_243.field_1353;
    }

    /** Shows {@code message} in the action bar (the line above the hotbar). */
    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        if (mc == null || mc.field_1705 == null || message == null) {
            return;
        }
        mc.field_1705.method_1758(message, false);
    }

    /** Clears the chat window, including its history. */
    public static void clearChat(class_310 mc) {
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
