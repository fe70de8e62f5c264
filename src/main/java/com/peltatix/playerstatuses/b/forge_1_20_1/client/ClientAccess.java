/*
 * Thin static wrappers over Minecraft client state: the open screen, the hide-GUI flag, camera
 * rotation and position, the overlay message and chat clearing. Several of them dereference mc or
 * its fields without checks, so they need a live, initialised instance. setScreen, cameraPosition
 * and showOverlayMessage return quietly on null inputs. cameraPosition locates the camera's
 * position field by reflection once and caches it in two volatile fields shared by all calls.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

import java.lang.reflect.Field;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Central home for client access helpers, keeping version-specific
 * {@link Minecraft} access out of the shared client code.
 */
public final class ClientAccess {

    private ClientAccess() {}

    /**
     * The currently-open {@link Screen} ({@code f_91080_}).
     *
     * @param mc the {@link Minecraft} instance
     * @return the open screen, or {@code null} if no screen is open
     */
    public static Screen screen(Minecraft mc) { return mc.f_91080_; }

    /**
     * Sets {@link Minecraft}'s currently-active {@link Screen}.
     *
     * @param mc the {@link Minecraft} instance
     * @param s the screen to make active, or {@code null} for the in-game view
     */
    public static void setScreen(Minecraft mc, Screen s) {
        // A null mc is ignored silently rather than throwing.
        if (mc != null) mc.m_91152_(s);
    }

    /**
     * The user's hide-GUI option ({@code f_91066_.f_92062_}).
     *
     * @param mc the {@link Minecraft} instance
     * @return true if the HUD is hidden
     */
    public static boolean hideGui(Minecraft mc) { return mc.f_91066_.f_92062_; }

    /**
     * Current camera rotation.
     *
     * @param mc the {@link Minecraft} instance
     * @return the camera's current rotation
     */
    public static Quaternionf cameraRotation(Minecraft mc) {
        // No null checks here, unlike cameraPosition, so this throws if f_91063_ is not yet set.
        return mc.f_91063_.m_109153_().m_253121_();
    }

    // The camera's position field is looked up once by its Vec3 type rather than by name.
    private static volatile java.lang.reflect.Field cameraPosField;
    /**
     * Written after cameraPosField, so a thread that reads this as true also sees the stored
     * field, through volatile ordering.
     */
    private static volatile boolean cameraPosResolved;

    /**
     * The camera world position, read from the camera's first declared {@code Vec3} field.
     *
     * @param mc the {@link Minecraft} instance
     * @return the camera's world-space position, or {@link Vec3#f_82478_} if unavailable
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        // Each missing link in the chain returns Vec3.f_82478_ instead of throwing.
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) return Vec3.f_82478_;
        Camera cam = mc.f_91063_.m_109153_();
        // Takes the first Vec3 field in getDeclaredFields order; if Camera declares several, only
        // that first one is ever read.
        if (!cameraPosResolved) {
            for (java.lang.reflect.Field f : Camera.class.getDeclaredFields()) {
                if (f.getType() == Vec3.class) {
                    f.setAccessible(true);
                    cameraPosField = f;
                    break;
                }
            }
            // Set even when no Vec3 field was found, so later calls skip the scan and go straight
            // to the fallback.
            cameraPosResolved = true;
        }
        // Reads the volatile field once into a local, so the null check and the read use the same
        // value.
        java.lang.reflect.Field f = cameraPosField;
        if (f != null) {
            try {
                Vec3 p = (Vec3) f.get(cam);
                // A field that currently holds null falls through to the same fallback as a failed
                // lookup.
                if (p != null) return p;
            } catch (IllegalAccessException ignored) {}
        }
        return Vec3.f_82478_;
    }

    /**
     * Shows a message in the overlay (action-bar) slot above the hotbar.
     *
     * @param mc the {@link Minecraft} instance
     * @param message component to display; nothing happens if it is null
     */
    public static void showOverlayMessage(Minecraft mc, net.minecraft.network.chat.Component message) {
        // A null message, like a missing mc or f_91065_, makes this a no-op.
        if (mc == null || mc.f_91065_ == null || message == null) return;
        mc.f_91065_.m_93063_(message, false);
    }

    /**
     * Clears the client chat ({@code m_93076_().m_93795_(true)}).
     *
     * @param mc the {@link Minecraft} instance
     */
    public static void clearChat(Minecraft mc) {
        // Only f_91065_ is checked; a null mc throws here.
        if (mc.f_91065_ != null) mc.f_91065_.m_93076_().m_93795_(true);
    }

}
