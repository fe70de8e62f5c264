/*
 * Thin wrappers that route reads and writes of client screen, GUI, camera and chat state through
 * one place. Some methods tolerate a null client or null parts and then do nothing or return a
 * fallback. The methods screen, hideGui and clearChat dereference mc directly and need a non-null
 * client.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;

public final class ClientAccess {
    private ClientAccess() {}

    public static Screen screen(Minecraft mc) {
        return mc.field_71462_r;
    }

    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc != null) {
            mc.func_147108_a(screen);
        }
    }

    public static boolean hideGui(Minecraft mc) {
        return mc.field_71474_y.field_74319_N;
    }

    public static Vector3d cameraPosition(Minecraft mc) {
        // Falls back to the Vector3d constant field_186680_a when the client, field_71460_t or the
        // object it returns is null, so callers always get a vector.
        if (mc == null || mc.field_71460_t == null || mc.field_71460_t.func_215316_n() == null) {
            return Vector3d.field_186680_a;
        }
        return mc.field_71460_t.func_215316_n().func_216785_c();
    }

    public static void showOverlayMessage(Minecraft mc, ITextComponent message) {
        if (mc == null || mc.field_71456_v == null || message == null) {
            return;
        }
        mc.field_71456_v.func_175188_a(message, false);
    }

    public static void clearChat(Minecraft mc) {
        if (mc.field_71456_v != null) {
            mc.field_71456_v.func_146158_b().func_146231_a(true);
        }
    }
}
