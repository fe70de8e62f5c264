/*
 * Thin static wrappers over client state: the open screen, the hidden-GUI flag, camera rotation
 * and position, action-bar messages and chat clearing. Most of them read client fields directly.
 * cameraPosition instead finds the camera's position field by reflection on first use, caches it
 * in volatile statics, and returns class_243.field_1353 whenever the client, camera, field or
 * value is missing.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/** Central version-bridge for smoothly changing APIs, so the rest of the client code stays stable. */
public final class ClientAccess {

    /**
     * Stays null when the scan finds no declared field of type class_243.
     */
    private static volatile Field cameraPosField;
    /**
     * Set after the first scan even if that scan found nothing, so later calls skip the scan and a
     * failed scan is not retried.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The currently-open GUI screen. */
    public static class_437 screen(class_310 mc) {
        // mc must be non-null here, and likewise in hideGui, cameraRotation and clearChat, since
        // none of them checks it.
        return mc.field_1755;
    }

    /** Opens a GUI screen. */
    public static void setScreen(class_310 mc, class_437 screen) {
        if (mc != null) mc.method_1507(screen);
    }

    /**
     * Whether the vanilla chat / HUD is hidden.
     */
    public static boolean hideGui(class_310 mc) {
        return mc.field_1690.field_1842;
    }

    /**
     * The camera's current rotation quaternion.
     */
    public static Quaternionf cameraRotation(class_310 mc) {
        return mc.field_1773.method_19418().method_23767();
    }

    /**
     * The camera's current world position.
     */
    public static class_243 cameraPosition(class_310 mc) {
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) return class_243.field_1353;
        class_4184 cam = mc.field_1773.method_19418();
        if (!cameraPosResolved) {
            // Takes the first declared field of class_4184 whose type is exactly class_243. Fields
            // inherited from superclasses are not searched.
            for (Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    // The field may be private, and without setAccessible the get call below would
                    // throw IllegalAccessException.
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
                // A null field value falls through to the class_243.field_1353 default.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        return class_243.field_1353;
    }

    /**
     * Shows a line in the action bar above the hotbar.
     */
    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        // A null client, a null field_1705 or a null message makes this a no-op.
        if (mc != null && mc.field_1705 != null && message != null) {
            mc.field_1705.method_1758(message, false);
        }
    }

    /**
     * Empties the chat and its backlog.
     */
    public static void clearChat(class_310 mc) {
        if (mc.field_1705 != null) mc.field_1705.method_1743().method_1808(true);
    }

}
