/*
 * Groups small static helpers over client state: the screen, the HUD flag, the camera, the action
 * bar and chat. screen, hideGui, cameraRotation and clearChat read straight from mc and need it to
 * be non-null. The other helpers check for null first. The camera position is read through a
 * reflected field that is resolved once and cached in volatile statics.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client accessors gathered in one place.
 */
public final class ClientAccess {
    // Camera position field, found reflectively on first use.
    private static volatile Field cameraPosField;
    /**
     * A separate flag is needed because a null field is a valid "not found" result. Without the
     * flag, a failed lookup would rescan Camera's fields on every call.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {
    }

    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** Whether the HUD is suppressed (F1). */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /** Main camera world position. Resolved reflectively on first call from Camera's first {@code Vec3}
     *  field; {@link Vec3#ZERO} if unavailable. */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // Takes whichever Vec3-typed field getDeclaredFields returns first and ignores any
            // others.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    // Lets a non-public field be read. This happens only once, since the Field
                    // object is cached.
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // Set even when no Vec3 field was found, so later calls go straight to the ZERO
            // fallback.
            cameraPosResolved = true;
        }
        // Reads the volatile once into a local, so the null check and the get use the same Field.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        // Reached when no field was found, the read failed, or the field held null.
        return Vec3.ZERO;
    }

    /** Renders a message just above the hotbar (action bar). */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    /** Clears the local player's chat history. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }

}
