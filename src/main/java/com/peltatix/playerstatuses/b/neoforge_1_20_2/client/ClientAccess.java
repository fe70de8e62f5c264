/*
 * Wraps the Minecraft client fields and calls that the render code needs in static helpers,
 * several of which return early when the client or GUI is missing. The only shared state is the
 * cached Camera position Field. It is found lazily by scanning Camera's declared fields once and
 * then reused on every call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Small wrappers around {@link Minecraft} client members used by the rendering code.
 */
public final class ClientAccess {

    private ClientAccess() {
    }

    /** {@code Minecraft.screen}, the currently open screen. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** {@code Minecraft.setScreen(...)}; does nothing without a client. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.setScreen(screen);
    }

    /** Whether the HUD is hidden ({@code options.hideGui}). */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Rotation of the main camera. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** The camera's {@link Vec3} position field, found by type on first use. */
    private static volatile Field camPosField;
    /**
     * Set after the scan even if no Vec3 field turned up, so a failed lookup is not repeated on
     * each call and every later call returns Vec3.ZERO.
     */
    private static volatile boolean camPosResolved;

    /**
     * The camera's world position, read reflectively from the first {@link Vec3} field of
     * {@link Camera}. Returns {@link Vec3#ZERO} when it cannot be read.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) return Vec3.ZERO;
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!camPosResolved) {
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    // The field is made accessible before it is stored, so later calls can read it
                    // directly without repeating this step.
                    f.setAccessible(true);
                    camPosField = f;
                    break;
                }
            }
            camPosResolved = true;
        }
        // Copying the volatile field to a local makes the null check and the read use the same
        // value.
        Field f = camPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                // A null position falls through to Vec3.ZERO, the same result as an access
                // failure.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        return Vec3.ZERO;
    }

    /** Action-bar / overlay message; ignored when the client, GUI or message is missing. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) return;
        mc.gui.setOverlayMessage(message, false);
    }

    /** Clear the client chat log. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) mc.gui.getChat().clearMessages(true);
    }
}
