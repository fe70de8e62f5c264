/*
 * Wraps client fields and calls behind small static helpers. setScreen, cameraPosition and
 * showOverlayMessage do nothing or return a fallback when the client or a needed member is null.
 * screen, hideGui and clearChat dereference the client directly and expect it to be non-null.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public final class ClientAccess {

    private ClientAccess() {
    }

    public static Screen screen(Minecraft mc) {
        return mc.f_91080_;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.m_91152_(screen);
        }
    }

    public static boolean hideGui(Minecraft mc) {
        return mc.f_91066_.f_92062_;
    }

    public static Vec3 cameraPosition(Minecraft mc) {
        if (mc != null && mc.f_91063_ != null && mc.f_91063_.m_109153_() != null) {
            return mc.f_91063_.m_109153_().m_90583_();
        }
        // The constant Vec3.f_82478_ is returned when there is no client, renderer or camera, so
        // callers always get a non-null position.
        return Vec3.f_82478_;
    }

    public static void showOverlayMessage(Minecraft mc, Component component) {
        if (mc != null && mc.f_91065_ != null && component != null) {
            mc.f_91065_.m_93063_(component, false);
        }
    }

    public static void clearChat(Minecraft mc) {
        if (mc.f_91065_ != null) {
            mc.f_91065_.m_93076_().m_93795_(true);
        }
    }
}
