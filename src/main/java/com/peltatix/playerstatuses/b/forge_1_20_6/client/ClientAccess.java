/*
 * Wraps reads and writes of Minecraft client state (screen, GUI visibility, camera, overlay
 * message and chat) in static helpers that take the Minecraft instance. Most are one-line
 * pass-throughs. cameraPosition alone uses reflection and keeps the field it finds in two static
 * volatiles, so later calls skip the scan over Camera's fields.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Central accessor for version-sensitive client state, so each changed field /
 * method is adapted once here without touching gameplay code.
 */
public final class ClientAccess {

    /**
     * Holds the resolved camera field, or null when Camera declares no Vec3 field; it is
     * meaningful only once cameraPosResolved is true.
     */
    private static volatile Field cameraPosField;
    /**
     * Set after the scan even when nothing was found, so a missing field is not searched for again
     * on every call.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The currently open screen, or {@code null} when none is open. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Sets the current screen; {@code null} closes it. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.setScreen(screen);
    }

    /** Whether the in-game HUD is hidden (F1). */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Current camera orientation. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * Camera world position. Resolves the camera's first {@link Vec3} field
     * reflectively, caching it on first use.
     * Returns {@link Vec3#ZERO} if it cannot be resolved.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // Only fields declared directly on Camera are scanned, and the first one whose type is
            // exactly Vec3 is taken; setAccessible allows a private field to be read.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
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
                Vec3 pos = (Vec3) f.get(cam);
                // A null field value falls through to Vec3.ZERO, like every other failure, so
                // callers receive a non-null position.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        return Vec3.ZERO;
    }

    /** Shows {@code message} as the in-game overlay (action bar) message. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) return;
        // The false argument turns off the animated colour cycling of the message.
        mc.gui.setOverlayMessage(message, false);
    }

    /** Clears the chat, including its sent-message history. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
