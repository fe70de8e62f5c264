/*
 * Thin static wrappers over Minecraft client fields and calls, most of which tolerate null. The
 * camera position is read by reflection: on first use the first Vec3-typed field declared on
 * Camera is found and cached in two volatile statics. After that, each call only reads that field
 * from the main camera.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Small helpers for reading and changing client state. */
public final class ClientAccess {
    // Camera's position field, located once by its Vec3 type.
    private static volatile Field cameraPosField;
    /**
     * Set after the first scan even if no Vec3 field was found, so the scan never runs again and
     * later calls return Vec3.ZERO.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The currently open screen, or {@code null} when the HUD is showing. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** Whether the player is in F1 / "hide GUI" mode. */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** Current camera world position. */
    public static Vec3 cameraPosition(Minecraft mc) {
        // Any missing link in the client, renderer or camera chain yields Vec3.ZERO instead of an
        // exception.
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // Copied to a local so the null check and the read use the same value, even if another
        // thread writes the volatile field in between.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                // A null stored position is treated like a failed read and falls back to
                // Vec3.ZERO.
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
                // fall through.
            }
        }
        return Vec3.ZERO;
    }

    /** A short line over the hotbar (the action bar). */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        // All three must be non-null; otherwise the call is silently skipped.
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }

    /** Clear the chat HUD. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
