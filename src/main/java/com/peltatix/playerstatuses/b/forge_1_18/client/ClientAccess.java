package com.peltatix.playerstatuses.b.forge_1_18.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Adapters for Forge 1.18 client APIs. */
public final class ClientAccess {

    private ClientAccess() {}

    /** Current screen. */
    public static Screen screen(Minecraft mc) {
        // Throws if mc is null; callers must pass a live client.
        return mc.f_91080_;
    }

    /** Opens the given screen. */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.m_91152_(screen);
        }
    }

    /** Whether the GUI is hidden. */
    public static boolean hideGui(Minecraft mc) {
        return mc.f_91066_.f_92062_;
    }

    /** Camera position, or the zero vector when no camera is available. */
    public static Vec3 cameraPosition(Minecraft mc) {
        // Each link is checked before the next call, so a missing renderer or camera falls back
        // instead of throwing.
        if (mc != null && mc.f_91063_ != null && mc.f_91063_.m_109153_() != null) {
            return mc.f_91063_.m_109153_().m_90583_();
        }
        return Vec3.f_82478_;
    }

    /** Shows a message in the overlay above the hotbar. */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc != null && mc.f_91065_ != null && message != null) {
            mc.f_91065_.m_93063_(message, false);
        }
    }

    /** Clears the chat. */
    public static void clearChat(Minecraft mc) {
        // Only the gui field is checked here; a null mc still throws.
        if (mc.f_91065_ != null) {
            mc.f_91065_.m_93076_().m_93795_(true);
        }
    }
}
