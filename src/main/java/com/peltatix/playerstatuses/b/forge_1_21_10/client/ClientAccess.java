/*
 * Thin static wrappers over Minecraft client state: the screen, the hide-GUI flag, camera rotation
 * and position, the action-bar message and chat clearing. Only the camera position needs
 * reflection. Its field is found on the first call that has a camera, cached in two volatile
 * statics and reused. Vec3.ZERO is returned whenever the position can't be read.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client accessors gathered in one place so the rest of the client code uses a single name
 * for each. The camera position {@link Field} is looked up once and cached.
 */
public final class ClientAccess {

    /** Cached camera world-position field; null if none was found. */
    private static volatile Field cameraPosField;
    /** Whether the lookup of {@link #cameraPosField} has been done. */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {
    }

    /** The current screen. */
    public static Screen screen(Minecraft mc) {
        // Requires a non-null mc; unlike setScreen, there is no guard here.
        return mc.screen;
    }

    /** Replaces the current screen. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** Whether the F1 hide-GUI option is on. */
    public static boolean hideGui(Minecraft mc) {
        // Also requires a non-null mc.
        return mc.options.hideGui;
    }

    /** The camera's world rotation quaternion, for camera-relative 3D vectors. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * The camera world position, for camera-relative 3D vectors. It is read reflectively from
     * the first {@code Vec3} field declared in {@link Camera}; {@link Vec3#ZERO} when it can't
     * be read.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        // The field is looked up lazily, on the first call that reaches this point, rather than at
        // class load.
        if (!cameraPosResolved) {
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    // setAccessible lets a non-public field be read with get below.
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // This flag is set even when no Vec3 field was found, so the scan is never repeated
            // and later calls go straight to Vec3.ZERO.
            cameraPosResolved = true;
        }
        Field f = cameraPosField;
        if (f != null) {
            try {
                // A field that holds null, or a read that fails, also ends in Vec3.ZERO rather
                // than an exception.
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
                // fall through
            }
        }
        return Vec3.ZERO;
    }

    /** Shows a message on the action bar (the overlay row above the hotbar). */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    /** Clears the chat messages. */
    public static void clearChat(Minecraft mc) {
        // Only gui is checked; mc itself must be non-null.
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
