/*
 * Gathers the Minecraft client calls the mod needs behind static helpers: screen get/set, GUI
 * visibility, camera rotation and position, action-bar messages and chat clearing. The camera
 * position is the only state kept, a Vec3 field of Camera found once by reflection and cached in
 * two volatile statics. Some helpers guard against a null client while others dereference it
 * directly.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Wraps the Minecraft client accessors used elsewhere, so callers don't touch them directly. */
public final class ClientAccess {
    // The Vec3 field of Camera, located once by a reflective scan by type.
    private static volatile Field cameraPosField;
    /**
     * Set to true after the first scan even when no Vec3 field is found, so a failed lookup is not
     * repeated and later calls go straight to returning ZERO.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /**
     * Requires a non-null mc, as do hideGui and cameraRotation, because they dereference it
     * without a check.
     */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** The main camera's rotation. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * The main camera's world position, read from the camera's first {@link Vec3} field (resolved
     * once, by type rather than name). Returns {@link Vec3#ZERO} if the camera or the field is
     * unavailable.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // Matches the exact type Vec3, so a field of a Vec3 subclass is not picked. The first
            // such field returned by getDeclaredFields wins.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    // The field is made accessible because it is read directly without regard to
                    // its declared access.
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // Reading the volatile into a local means the null check and the read below use the same
        // Field.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
                // fall through to ZERO
            }
        }
        return Vec3.ZERO;
    }

    /** Shows a transient action-bar message over the HUD. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    /** Empties the chat HUD and its history. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
