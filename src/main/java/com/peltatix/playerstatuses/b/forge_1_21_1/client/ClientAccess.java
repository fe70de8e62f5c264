/*
 * Small wrappers over Minecraft client state, covering screen, options, camera, GUI overlay and
 * chat. setScreen, cameraPosition and showOverlayMessage accept null inputs. screen, hideGui,
 * cameraRotation and clearChat dereference mc directly, so they need a non-null client.
 * cameraPosition reads Camera's position through a Vec3 field it finds by reflection on the first
 * call and then caches, and it answers Vec3.ZERO whenever any piece is missing.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

// Client-side accessors for this version.
public final class ClientAccess {
    // Resolve Camera's position field once, by its type.
    private static volatile java.lang.reflect.Field cameraPosField;
    /**
     * This flag is set even when the scan finds nothing, so a failed lookup is not retried and
     * every later call returns Vec3.ZERO.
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
        if (mc == null || mc.gameRenderer == null || mc.gameRenderer.getMainCamera() == null) {
            return Vec3.ZERO;
        }
        Camera cam = mc.gameRenderer.getMainCamera();
        if (!cameraPosResolved) {
            // The first Vec3-typed field in getDeclaredFields order is taken. setAccessible lets
            // it be read although it may be private.
            for (java.lang.reflect.Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        java.lang.reflect.Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                return pos != null ? pos : Vec3.ZERO;
            } catch (IllegalAccessException ignored) {
            }
        }
        return Vec3.ZERO;
    }

    /** Shows an action-bar overlay message. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        mc.gui.setOverlayMessage(message, false);
    }

    public static void clearChat(Minecraft mc) {
        // Only gui is null-checked here, so mc itself must not be null.
        if (mc.gui != null) {
            mc.gui.getChat().clearMessages(true);
        }
    }
}
