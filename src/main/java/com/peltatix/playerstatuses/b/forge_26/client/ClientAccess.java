/*
 * Wraps client members that may exist under different names or on different objects, resolving
 * each by reflection once at class load and trying alternatives in turn. When the Gui exposes a
 * hud object or its own accessors, those are used first; otherwise the code falls back to fields
 * and methods on Minecraft or Options. Every public method swallows reflection failures and
 * returns a neutral value (null, false, an identity rotation, a fallback position) or does
 * nothing, so callers never see a ReflectiveOperationException.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Stateless static helper; its only state is the reflective handles below, fixed once the class is
 * initialized.
 */
public final class ClientAccess {

    private ClientAccess() {
    }

    /**
     * Each of these constants is null when its lookup failed; the methods below test them before
     * use, and the hud-based ones stay null whenever GUI_HUD_FIELD is null.
     */
    private static final Field MC_SCREEN_FIELD = findField(Minecraft.class, "screen");
    private static final Method GUI_SCREEN_METHOD = findMethod(Gui.class, "screen");
    private static final Method GUI_SET_SCREEN_METHOD = findMethodWithParams(Gui.class, "setScreen", Screen.class);
    private static final Method MC_SET_SCREEN_METHOD = findMethodWithParams(Minecraft.class, "setScreen", Screen.class);
    private static final Field OPTIONS_HIDE_GUI_FIELD = findField(Options.class, "hideGui");
    private static final Field GUI_HUD_FIELD = findField(Gui.class, "hud");
    private static final Method HUD_IS_HIDDEN_METHOD =
            GUI_HUD_FIELD == null ? null : findMethod(GUI_HUD_FIELD.getType(), "isHidden");
    private static final Method HUD_GET_CHAT_METHOD =
            GUI_HUD_FIELD == null ? null : findMethod(GUI_HUD_FIELD.getType(), "getChat");
    private static final Method GUI_GET_CHAT_METHOD = findMethod(Gui.class, "getChat");
    private static final Method HUD_SET_OVERLAY_METHOD =
            GUI_HUD_FIELD == null ? null : findOverlayMethod(GUI_HUD_FIELD.getType());
    private static final Method GUI_SET_OVERLAY_METHOD = findOverlayMethod(Gui.class);
    private static final Method MAIN_CAMERA_METHOD = findCameraMethod();
    private static final Method CAMERA_POSITION_METHOD = findCameraPositionMethod();

    /**
     * The Gui accessor takes precedence; if it exists but mc.gui is null, the result is null
     * without consulting the Minecraft field.
     */
    public static Screen screen(Minecraft mc) {
        try {
            if (GUI_SCREEN_METHOD != null) {
                return mc.gui == null ? null : (Screen) GUI_SCREEN_METHOD.invoke(mc.gui);
            }
            if (MC_SCREEN_FIELD == null) return null;
            return (Screen) MC_SCREEN_FIELD.get(mc);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Unlike screen, a null mc.gui here falls through to the Minecraft setter rather than giving
     * up; a null screen is passed on as is.
     */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc == null) return;
        try {
            if (GUI_SET_SCREEN_METHOD != null && mc.gui != null) {
                GUI_SET_SCREEN_METHOD.invoke(mc.gui, screen);
                return;
            }
            if (MC_SET_SCREEN_METHOD != null) {
                MC_SET_SCREEN_METHOD.invoke(mc, screen);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Reports whether the HUD is hidden, preferring the hud's isHidden and otherwise reading
     * Options.hideGui; a null hud reports false without checking Options.
     */
    public static boolean hideGui(Minecraft mc) {
        try {
            if (GUI_HUD_FIELD != null && HUD_IS_HIDDEN_METHOD != null && mc.gui != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                return hud != null && (Boolean) HUD_IS_HIDDEN_METHOD.invoke(hud);
            }
            if (OPTIONS_HIDE_GUI_FIELD == null || mc.options == null) return false;
            return OPTIONS_HIDE_GUI_FIELD.getBoolean(mc.options);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    public static Quaternionf cameraRotation(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && mc.gameRenderer != null) {
                Camera camera = (Camera) MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                if (camera != null) return camera.rotation();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // With no camera available, an identity quaternion, meaning no rotation, is returned.
        return new Quaternionf();
    }

    /**
     * Falls back to the player's X and Z with eye-level Y, and to Vec3.ZERO when there is no
     * player either.
     */
    public static Vec3 cameraPosition(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && CAMERA_POSITION_METHOD != null && mc != null && mc.gameRenderer != null) {
                Object camera = MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                if (camera != null) {
                    Object pos = CAMERA_POSITION_METHOD.invoke(camera);
                    if (pos instanceof Vec3 v) return v;
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        if (mc != null && mc.player != null) {
            return new Vec3(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        }
        return Vec3.ZERO;
    }

    public static void clearChat(Minecraft mc) {
        if (mc.gui == null) return;
        try {
            // Prefer the chat held by the Gui's hud when there is one; otherwise
            // fall back to the chat on Gui itself.
            if (GUI_HUD_FIELD != null && HUD_GET_CHAT_METHOD != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    ChatComponent chat = (ChatComponent) HUD_GET_CHAT_METHOD.invoke(hud);
                    // clearMessages(true) is called on whichever chat is found; once a hud exists
                    // the Gui chat is never tried, even if the hud returns no chat.
                    if (chat != null) chat.clearMessages(true);
                    return;
                }
            }
            if (GUI_GET_CHAT_METHOD != null) {
                ChatComponent chat = (ChatComponent) GUI_GET_CHAT_METHOD.invoke(mc.gui);
                if (chat != null) chat.clearMessages(true);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Shows the message as an overlay, hud first and then Gui; Boolean.FALSE fills the boolean
     * parameter of setOverlayMessage.
     */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) return;
        try {
            if (HUD_SET_OVERLAY_METHOD != null) {
                // GUI_HUD_FIELD is non-null here because HUD_SET_OVERLAY_METHOD is only resolved
                // when it is.
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    HUD_SET_OVERLAY_METHOD.invoke(hud, message, Boolean.FALSE);
                    return;
                }
            }
            if (GUI_SET_OVERLAY_METHOD != null) {
                GUI_SET_OVERLAY_METHOD.invoke(mc.gui, message, Boolean.FALSE);
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Returns null for a null owner or when no public setOverlayMessage(Component, boolean)
     * exists.
     */
    private static Method findOverlayMethod(Class<?> owner) {
        if (owner == null) return null;
        try {
            return owner.getMethod("setOverlayMessage", Component.class, boolean.class);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField sees only fields declared on owner itself, not inherited ones;
     * setAccessible lets private fields be read.
     */
    private static Field findField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public no-argument methods, inherited ones included.
     */
    private static Method findMethod(Class<?> owner, String name) {
        try {
            Method m = owner.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Method findMethodWithParams(Class<?> owner, String name, Class<?>... params) {
        try {
            Method m = owner.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    // Try the newer accessor name first, then the older getter name.
    private static Method findCameraMethod() {
        Method m = findMethod(GameRenderer.class, "mainCamera");
        return m != null ? m : findMethod(GameRenderer.class, "getMainCamera");
    }

    /**
     * Same newer-then-older order as findCameraMethod; cameraPosition needs both lookups to
     * succeed before it uses the camera.
     */
    private static Method findCameraPositionMethod() {
        Method m = findMethod(Camera.class, "position");
        return m != null ? m : findMethod(Camera.class, "getPosition");
    }
}
