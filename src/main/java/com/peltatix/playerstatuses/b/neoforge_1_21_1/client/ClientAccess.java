/*
 * Wraps reads and writes on the Minecraft client so they happen in one place. Some wrappers skip
 * the work when given null and others use the client directly. The camera position comes from a
 * Camera field found by reflection, and that lookup is cached in static volatile fields shared by
 * every call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client reads and writes on {@link Minecraft}, kept in one place.
 */
public final class ClientAccess {

    /**
     * The flag is set after the scan even when no Vec3 field was found, so later calls skip the
     * scan and keep returning Vec3.ZERO.
     */
    private static volatile Field cameraPosField;
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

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

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** Camera world position, read reflectively from the first {@link Vec3}-typed field of
     *  {@link Camera}; {@code Vec3.ZERO} if there is none or it can't be read. */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) return Vec3.ZERO;
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // This takes the first Vec3-typed field in the order reflection lists Camera's
            // declared fields. setAccessible lets it be read even if it is private.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        // The volatile field is read once into a local so the null check and the read use the same
        // Field.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {}
        }
        return Vec3.ZERO;
    }

    /** Shows a message above the hotbar. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }

    /**
     * Drops the whole on-screen chat history.
     */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            // The true argument also clears the record of messages this client has sent, not just
            // the messages shown on screen.
            mc.gui.getChat().clearMessages(true);
        }
    }
}
