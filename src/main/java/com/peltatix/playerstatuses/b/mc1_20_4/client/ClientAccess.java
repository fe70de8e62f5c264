/*
 * Gathers every read and write of client state the UI needs behind small static helpers over
 * class_310. Most helpers are direct field reads or method calls. cameraPosition alone uses
 * reflection: it resolves its field lazily and caches the result in two volatile statics.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_437;

import org.joml.Quaternionf;

/**
 * Client-side access shim: every client field and method the UI touches, behind one method
 * apiece.
 */
public final class ClientAccess {

    private ClientAccess() {
    }

    /** The open screen. */
    public static class_437 screen(class_310 mc) {
        // This helper, hideGui and cameraRotation read mc directly, so mc must not be null when
        // calling them.
        return mc.field_1755;
    }

    /** Open {@code screen} (or close the current one with {@code null}). */
    public static void setScreen(class_310 mc, class_437 screen) {
        // A null mc is ignored, while a null screen is passed through to close whatever is open.
        if (mc != null) mc.method_1507(screen);
    }

    /** Is the HUD hidden? */
    public static boolean hideGui(class_310 mc) {
        return mc.field_1690.field_1842;
    }

    /** The camera's rotation. */
    public static Quaternionf cameraRotation(class_310 mc) {
        return mc.field_1773.method_19418().method_23767();
    }

    /**
     * The camera's world position, read from the first {@link class_243}-typed field of
     * {@code class_4184}, found once by reflection and cached. Falls back to the zero vector.
     */
    private static volatile java.lang.reflect.Field cameraPosField;
    /**
     * This flag is set once the search has run, even when no field matched, so a failed search is
     * never repeated.
     */
    private static volatile boolean cameraPosResolved;

    public static class_243 cameraPosition(class_310 mc) {
        // Any null along the chain from mc to the camera gives the fallback class_243.field_1353.
        if (mc == null || mc.field_1773 == null || mc.field_1773.method_19418() == null) {
            return class_243.field_1353;
        }
        class_4184 cam = mc.field_1773.method_19418();
        if (!cameraPosResolved) {
            for (java.lang.reflect.Field f : class_4184.class.getDeclaredFields()) {
                if (f.getType() == class_243.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // cameraPosResolved is written after cameraPosField, so a thread that sees the flag
            // set also sees the chosen field.
            cameraPosResolved = true;
        }
        // The volatile field is read once into a local, so the null check and the use below see
        // the same value.
        java.lang.reflect.Field f = cameraPosField;
        if (f != null) {
            try {
                class_243 pos = (class_243) f.get(cam);
                // A null field value falls through to field_1353, the same as an
                // IllegalAccessException or an unresolved field.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        return class_243.field_1353;
    }

    /** Show a transient line over the hotbar, no-op if unavailable. */
    public static void showOverlayMessage(class_310 mc, class_2561 message) {
        // The message is shown only when mc, field_1705 and message are all non-null; the false
        // argument is passed unchanged to method_1758.
        if (mc != null && mc.field_1705 != null && message != null) {
            mc.field_1705.method_1758(message, false);
        }
    }

    /** Clear the chat, including the sent-message history. */
    public static void clearChat(class_310 mc) {
        // Only field_1705 is guarded here; a null mc is not checked.
        if (mc.field_1705 != null) {
            mc.field_1705.method_1743().method_1808(true);
        }
    }
}
