/*
 * Provides static wrappers around Minecraft client state: the open screen, the hide-gui option,
 * the camera, the overlay message and the chat. Only cameraPosition uses reflection. It scans
 * Camera once for a Vec3 field and caches the result in two volatile statics, so every later call
 * on any thread reuses it. The methods that null-check mc return quietly when it is null; screen,
 * hideGui, cameraRotation and clearChat need a non-null mc.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Accessors for client-side Minecraft state, using reflection only where no accessor exists.
 */
public final class ClientAccess {

    private ClientAccess() {}

    /** The currently open screen, if any. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Opens {@code screen}, or closes the current one for {@code null}. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.setScreen(screen);
    }

    /** Whether the hide-gui option (F1) is active. */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** The main camera's rotation quaternion. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * The main camera's world position, or {@link Vec3#ZERO} when it is unavailable.
     *
     * <p>The position field is looked up once by type rather than by name, taking the first
     * {@code Vec3} field that {@code Camera} declares.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        // The field is written before the flag, and both are volatile, so a thread that sees the
        // flag set also sees the chosen field. The flag is set even when no Vec3 field exists, so
        // the lookup is not repeated and later calls return Vec3.ZERO.
        if (!cameraPosResolved) {
            // The first Vec3 field in the order getDeclaredFields returns them is taken, and any
            // further Vec3 fields are ignored.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() != Vec3.class) continue;
                f.setAccessible(true);
                cameraPosField = f;
                break;
            }
            cameraPosResolved = true;
        }
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                // A null field value, like a failed read, falls through to Vec3.ZERO.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {}
        }
        return Vec3.ZERO;
    }

    /** Shows {@code message} in the overlay ("action bar") position. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.gui != null && message != null) {
            mc.gui.setOverlayMessage(message, false);
        }
    }

    /** Clears the chat, including its history. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }

    /**
     * These are shared by all callers of cameraPosition. A null cameraPosField with
     * cameraPosResolved true means no Vec3 field was found.
     */
    private static volatile Field cameraPosField;
    private static volatile boolean cameraPosResolved;
}
