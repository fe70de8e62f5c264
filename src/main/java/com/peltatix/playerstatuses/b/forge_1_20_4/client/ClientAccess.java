/*
 * Small static helpers that read and change state on the Minecraft client, most of them guarded so
 * they do nothing or return a neutral value when parts of the client are missing. The camera
 * position comes from a reflective read. The first Vec3 field found among Camera's declared fields
 * is cached after a one-time scan.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client field access. The camera position accessor is reflection-resolved:
 * it uses the first {@link Vec3} field declared on {@code Camera}.
 */
public final class ClientAccess {

    /** Lazily-resolved field of type {@link Vec3} on {@link Camera} (see {@link #cameraPosition}). */
    private static volatile Field cameraPosField;

    /**
     * This is set even when the scan finds no Vec3 field, so a failed scan is not repeated and
     * later calls go straight to the zero-vector fallback.
     */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {
    }

    public static Screen screen(Minecraft mc) {
        return mc.f_91080_;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.m_91152_(screen);
    }

    /**
     * There is no null guard here, so mc and the objects it reaches must already be set.
     */
    public static boolean hideGui(Minecraft mc) {
        return mc.f_91066_.f_92062_;
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.f_91063_.m_109153_().m_253121_();
    }

    public static Vec3 cameraPosition(Minecraft mc) {
        // If the client, its f_91063_ or the camera is missing, this returns Vec3.f_82478_.
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) {
            return net.minecraft.world.phys.Vec3.f_82478_;
        }
        Camera cam = mc.f_91063_.m_109153_();
        if (!cameraPosResolved) {
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    // setAccessible lets the field be read below even when it is private.
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            cameraPosResolved = true;
        }
        Field field = cameraPosField;
        if (field != null) {
            try {
                Vec3 pos = (Vec3) field.get(cam);
                // A null value read from the field also falls back to Vec3.f_82478_.
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) {
            }
        }
        return net.minecraft.world.phys.Vec3.f_82478_;
    }

    public static void showOverlayMessage(Minecraft mc, Component message) {
        // Does nothing when any input or f_91065_ is missing.
        if (mc == null || mc.f_91065_ == null || message == null) return;
        mc.f_91065_.m_93063_(message, false);
    }

    /** Clear the client chat, including the sent-message history. */
    public static void clearChat(Minecraft mc) {
        // Unlike showOverlayMessage, this does not check mc itself, so callers must pass a
        // non-null client.
        if (mc.f_91065_ != null) {
            mc.f_91065_.m_93076_().m_93795_(true);
        }
    }
}
