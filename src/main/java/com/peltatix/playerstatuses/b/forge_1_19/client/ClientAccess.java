/*
 * Static helpers that read from or act on a Minecraft client instance. Some guard against null and
 * skip or return a default, while others dereference their argument directly.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class ClientAccess {
    private ClientAccess() {
    }

    /**
     * There is no null check, so mc must be non-null.
     */
    public static Screen screen(Minecraft mc) {
        return mc.f_91080_;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.m_91152_(screen);
        }
    }

    /**
     * Both mc and f_91066_ must be non-null.
     */
    public static boolean hideGui(Minecraft mc) {
        return mc.f_91066_.f_92062_;
    }

    public static Vec3 cameraPosition(Minecraft mc) {
        // A null anywhere in the chain yields Vec3.f_82478_ instead of throwing.
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) {
            return Vec3.f_82478_;
        }
        return mc.f_91063_.m_109153_().m_90583_();
    }

    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.f_91065_ == null || message == null) {
            return;
        }
        mc.f_91065_.m_93063_(message, false);
    }

    public static void clearChat(Minecraft mc) {
        // Unlike setScreen, this checks only f_91065_ and not mc itself.
        if (mc.f_91065_ != null) {
            mc.f_91065_.m_93076_().m_93795_(true);
        }
    }
}
