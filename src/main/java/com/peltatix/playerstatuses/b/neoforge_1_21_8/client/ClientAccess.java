/*
 * Thin wrappers around Minecraft client state used by the rest of the client code: the current
 * screen, GUI visibility, camera rotation and position, the overlay message and chat. Most methods
 * call straight through the Minecraft instance. cameraPosition instead finds the camera's position
 * by reflection and caches the chosen Field in static state after the first call.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class ClientAccess {

    // The camera position is read from the first Vec3-typed field of Camera,
    // looked up reflectively once.
    private static volatile Field cameraPosField;
    /**
     * This flag is set only after the scan finishes, so a caller that sees true also sees the
     * field the scan chose. Two threads racing on the first call both scan and pick the same
     * field.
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

    public static boolean hideGui(Minecraft mc) {
        return mc.options.hideGui;
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.gameRenderer.getMainCamera().rotation();
    }

    public static Vec3 cameraPosition(Minecraft mc) {
        // Returns Vec3.ZERO instead of null whenever the client, renderer or camera is missing.
        // The final return handles a failed lookup or read the same way.
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        // The scan runs only once even when no Vec3 field exists, so a failed lookup is remembered
        // and later calls go straight to the ZERO fallback.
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
        return Vec3.ZERO;
    }

    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    /**
     * Clears every message currently in the chat HUD, including the
     * sent-message history.
     */
    public static void clearChat(Minecraft mc) {
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
