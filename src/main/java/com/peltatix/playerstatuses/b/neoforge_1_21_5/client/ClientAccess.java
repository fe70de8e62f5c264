/*
 * Gives callers one place to reach client state: screens, GUI options, chat, the overlay message,
 * and the main camera. Most methods read or call the Minecraft instance directly. The camera
 * position is the exception: it goes through a Field that is found by scanning Camera's declared
 * fields once and cached in two volatile statics.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client API accessors, kept in one place per version.
 */
public final class ClientAccess {

    private ClientAccess() {
    }

    /** Local player's open screen, or null. */
    public static Screen screen(Minecraft mc) {
        // Unlike setScreen, this has no null check, so mc must be non-null.
        return mc.screen;
    }

    /** Opens the given screen; does nothing when mc is null. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** F1 hide-gui option. */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Main camera's world rotation. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        // Requires mc and its game renderer to be non-null; cameraPosition is the variant that
        // guards against these.
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** Camera's position field, resolved once by reflection on its Vec3-typed field. */
    private static volatile java.lang.reflect.Field cameraPosField;
    /**
     * Set to true after the scan even when no Vec3 field was found. The scan therefore never
     * repeats, and in that case every later call returns Vec3.ZERO.
     */
    private static volatile boolean cameraPosResolved;

    /** Clears the chat, including the sent-message history. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }

    /** Main camera's world position, or Vec3.ZERO if it cannot be read. */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // Take the first Vec3-typed field declared by Camera as its position.
            for (java.lang.reflect.Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // Read into a local once, so the null check and the get use the same value.
        java.lang.reflect.Field f = cameraPosField;
        if (f != null) {
            try {
                // A null field value is handled like a failed read and falls through to Vec3.ZERO.
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return Vec3.ZERO;
    }

    /** Shows a message in the overlay above the hotbar. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }
}
