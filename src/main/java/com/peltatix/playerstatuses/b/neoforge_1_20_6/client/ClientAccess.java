/*
 * Small static wrappers around Minecraft client state: the open screen, the hidden-GUI flag,
 * camera rotation and position, the overlay message and chat clearing. The camera position is read
 * from a Vec3 field of Camera, found by reflection on the first call and cached in two volatile
 * statics that all later calls share. Some wrappers accept a null Minecraft, while others
 * dereference it directly and need it non-null.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Isolated client-only Minecraft accessors; the camera position is read through
 * reflection.
 */
public final class ClientAccess {
    /**
     * The field is null both before the search and after a search that found no Vec3 field; the
     * flag below tells the two cases apart.
     */
    private static volatile Field cameraPosField;
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.setScreen(screen);
    }

    /** Whether the GUI is hidden. */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** The camera position, read from the camera's first declared {@link Vec3} field. */
    public static Vec3 cameraPosition(Minecraft mc) {
        // A missing renderer or camera yields the origin rather than an exception.
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null)
            return Vec3.ZERO;
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // resolved once; the first Vec3 field is taken as the position
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // The flag is set even when nothing was found, so a failed search is not repeated on
            // later calls.
            cameraPosResolved = true;
        }
        // The volatile field is read once into a local, so the null check and the read use the
        // same value.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                // A null value in the field falls through to the origin as well.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        // fall back to the origin when the field is missing or unreadable
        return Vec3.ZERO;
    }

    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }

    public static void clearChat(Minecraft mc) {
        // The Minecraft argument must be non-null here; only a missing gui is tolerated.
        if (mc.gui != null) mc.gui.getChat().clearMessages(true);
    }

}
