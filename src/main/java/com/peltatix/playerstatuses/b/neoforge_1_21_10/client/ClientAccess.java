/*
 * Thin static wrappers around Minecraft client fields and calls, so these reads are kept in one
 * place. The camera position is found by reflection on first use and cached in static fields that
 * all callers share. Only setScreen, cameraPosition and showOverlayMessage guard against a null
 * client; the other methods dereference mc directly, so callers must pass a non-null instance.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Indirect access to client values such as the screen, HUD state, camera and chat.
 */
public final class ClientAccess {

    /**
     * This field caches the Vec3 field found on Camera. It stays null if the search found none.
     */
    private static volatile Field cameraPosField;
    /**
     * This flag is set even when no field was found, so a failed search is not repeated. It is not
     * locked, so concurrent first calls may each run the scan.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The current screen. */
    public static Screen screen(Minecraft mc) {
        return mc.screen;
    }

    /** Sets the current screen. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.setScreen(screen);
        }
    }

    /** Whether the HUD ({@code F1}) is hidden. */
    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** The main camera rotation. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    /**
     * The main camera's position.
     *
     * <p>Reflectively reads the first {@code Vec3} field declared on {@link Camera}. If no
     * such field is found or it cannot be read, the result is {@link Vec3#ZERO}.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // The first Vec3 field returned by getDeclaredFields is used. That order is not
            // specified by the reflection API, so if Camera declares several Vec3 fields, which
            // one is read depends on the runtime.
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // The cached field is written before this volatile flag, so any thread that sees the
            // flag as true also sees the cached field.
            cameraPosResolved = true;
        }
        // The volatile field is read once into a local, so the null check and the read use the
        // same value.
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) {
                    return pos;
                }
            } catch (IllegalAccessException ignored) {
                // fall through
            }
        }
        // ZERO is returned when no field was found, when access fails, or when the field holds
        // null, so callers cannot tell any of these apart from a camera at the origin.
        return Vec3.ZERO;
    }

    /** Shows a message in the action bar (overlay), if the GUI is available. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    /** Clears the chat history. */
    public static void clearChat(Minecraft mc) {
        // Unlike showOverlayMessage, this method does not check mc for null.
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
