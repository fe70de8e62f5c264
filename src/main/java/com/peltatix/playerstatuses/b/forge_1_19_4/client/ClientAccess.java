/*
 * Gathers the client-side Minecraft reads and writes used by this module: screen, HUD, camera,
 * overlay message and chat. Most methods are direct field or method accesses. cameraPosition
 * instead finds the camera's position field by reflection on first use and caches it in two
 * volatile fields, falling back to the zero vector whenever the field cannot be read.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Client-side accessors used by this module, kept in one place.
 */
public final class ClientAccess {

    /** Cached {@code Camera} position field, resolved by finding the first {@link Vec3} field. */
    private static volatile Field cameraPosField;
    /** Set once we attempt resolution, whether or not it succeeded. */
    private static volatile boolean cameraPosResolved;

    private ClientAccess() {}

    /** The currently open screen. */
    public static Screen screen(Minecraft mc) {
        // No null check is made here, so mc must be non-null. hideGui and cameraRotation carry the
        // same precondition.
        return mc.f_91080_;
    }

    /** Sets the open screen. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) mc.m_91152_(screen);
    }

    /** Whether the HUD is hidden. */
    public static boolean hideGui(Minecraft mc) {
        return mc.f_91066_.f_92062_;
    }

    /** The main camera's rotation. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        return mc.f_91063_.m_109153_().m_253121_();
    }

    /** The main camera's world position, read from its {@link Vec3} field; zero if unavailable. */
    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) return Vec3.f_82478_;
        Camera cam = mc.f_91063_.m_109153_();
        // Two threads may both scan at once. Each picks the same first Vec3 field, so the race is
        // harmless.
        if (!cameraPosResolved) {
            for (Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // Written after cameraPosField, so a thread that sees this flag as true through the
            // volatile read also sees the field that was stored.
            cameraPosResolved = true;
        }
        Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 pos = (Vec3) f.get(cam);
                if (pos != null) return pos;
            } catch (IllegalAccessException ignored) { /* fall through */ }
        }
        // Reached when no Vec3 field exists, the read fails, or the value is null.
        return Vec3.f_82478_;
    }

    /** Shows {@code message} as the HUD overlay message. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.f_91065_ == null || message == null) return;
        mc.f_91065_.m_93063_(message, false);
    }

    /** Clears the chat HUD. */
    public static void clearChat(Minecraft mc) {
        // Also needs a non-null mc, but a null f_91065_ makes this a no-op.
        if (mc.f_91065_ != null) mc.f_91065_.m_93076_().m_93795_(true);
    }
}
