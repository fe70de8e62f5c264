/*
 * Provides thin static wrappers over Minecraft client members: the open screen, HUD visibility,
 * camera rotation, the overlay message and chat clearing, some of them with null guards. The
 * camera position is read by reflection. The first Vec3-typed field that Camera declares is found
 * on the first call, cached in a volatile field and read on every call, with Vec3.ZERO as the
 * fallback.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-side accessors for the handful of {@link Minecraft}/{@link Camera} members the mod uses.
 */
public final class ClientAccess {

    // Lazily-resolved Camera position field, found by type; null if Camera declares no Vec3 field.
    private static volatile Field cameraPosField;
    /**
     * This flag is set even when the scan finds nothing, so a failed lookup is not repeated.
     * cameraPosField is written before the flag, so a thread that sees the flag as true also sees
     * the field.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The currently open screen, or {@code null}. */
    public static Screen screen(Minecraft mc) {
        // mc is not null-checked here, so callers must pass a non-null instance.
        return mc.screen;
    }

    /** Opens {@code screen} (or {@code null} to close). */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** Whether the HUD is hidden. */
    public static boolean hideGui(Minecraft mc) {
        // mc and its options must be non-null.
        return mc.options.hideGui;
    }

    /** The main camera's rotation quaternion. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * The main camera's world position -- read from the first Vec3 field {@code Camera} declares via reflection, or
     * {@link Vec3#ZERO} if it cannot be read.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // getDeclaredFields covers private fields but not inherited ones. setAccessible lets a
            // private field be read.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // The volatile field is copied to a local so that the null check and the read use the same
        // value.
        Field f = cameraPosField;
        if (f != null) {
            try {
                // A null value or an IllegalAccessException both fall through to Vec3.ZERO.
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return Vec3.ZERO;
    }

    /** Sets the overlay message shown above the hotbar. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }

    /** Clears the chat history. */
    public static void clearChat(Minecraft mc) {
        // Unlike showOverlayMessage, this method does not null-check mc itself.
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }

}
