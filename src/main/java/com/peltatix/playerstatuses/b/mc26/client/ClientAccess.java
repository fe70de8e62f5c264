/*
 * Gives the rest of the client one stable way to read and change the open screen, check whether
 * the HUD is hidden, clear chat, show action-bar text and read the main camera's rotation and
 * position. Every lookup happens once, in static fields, when the class loads, and each field is
 * null when its member does not exist. Each public method tries the route through Gui or its hud
 * object before the older one on Minecraft or Options. Reflective failures are swallowed, so
 * callers get null, false, a default value or no effect instead of an exception.
 */
package com.peltatix.playerstatuses.b.mc26.client;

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
 * Version-spanning access to the client pieces whose API drifts: the active
 * screen, the HUD, chat, and the camera. Fields and methods are resolved
 * reflectively.
 */
public final class ClientAccess {

    /**
     * getDeclaredField finds the field even when it is not public, and findField makes it
     * accessible.
     */
    private static final Field MC_SCREEN_FIELD = findField(Minecraft.class, "screen");
    private static final Method GUI_SCREEN_METHOD = findMethod(Gui.class, "screen");
    private static final Method GUI_SET_SCREEN_METHOD = findMethodWithParams(Gui.class, "setScreen", Screen.class);
    private static final Method MC_SET_SCREEN_METHOD = findMethodWithParams(Minecraft.class, "setScreen", Screen.class);
    private static final Field OPTIONS_HIDE_GUI_FIELD = findField(Options.class, "hideGui");
    private static final Field GUI_HUD_FIELD = findField(Gui.class, "hud");
    /**
     * The hud methods are looked up on the declared type of the hud field, so they stay null
     * whenever that field is absent.
     */
    private static final Method HUD_IS_HIDDEN_METHOD = GUI_HUD_FIELD == null ? null
            : findMethod(GUI_HUD_FIELD.getType(), "isHidden");
    private static final Method HUD_GET_CHAT_METHOD = GUI_HUD_FIELD == null ? null
            : findMethod(GUI_HUD_FIELD.getType(), "getChat");
    private static final Method GUI_GET_CHAT_METHOD = findMethod(Gui.class, "getChat");
    private static final Method HUD_SET_OVERLAY_METHOD = GUI_HUD_FIELD == null ? null
            : findOverlayMethod(GUI_HUD_FIELD.getType());
    private static final Method GUI_SET_OVERLAY_METHOD = findOverlayMethod(Gui.class);

    private static final Method MAIN_CAMERA_METHOD = findCameraMethod();
    private static final Method CAMERA_POSITION_METHOD = findCameraPositionMethod();

    private ClientAccess() {
    }

    /** The screen currently open on this client, or {@code null} if none. */
    public static Screen screen(Minecraft mc) {
        try {
            if (GUI_SCREEN_METHOD != null) {
                // When Gui has a screen() method it is the only source, and a null gui gives null;
                // the Minecraft field is read only when that method does not exist.
                return mc.gui == null ? null : (Screen) GUI_SCREEN_METHOD.invoke(mc.gui);
            }
            if (MC_SCREEN_FIELD == null) return null;
            return (Screen) MC_SCREEN_FIELD.get(mc);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * With mc null, or with neither setScreen method present, the call does nothing, and a null
     * screen is passed through unchanged.
     */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc == null) return;
        try {
            // Falls back to Minecraft.setScreen when Gui lacks the method or mc.gui is still null.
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

    /** Whether the player has hidden the HUD (F1). */
    public static boolean hideGui(Minecraft mc) {
        try {
            if (GUI_HUD_FIELD != null && HUD_IS_HIDDEN_METHOD != null && mc.gui != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                // A null hud counts as not hidden, and the boxed result of isHidden is unboxed.
                return hud != null && (Boolean) HUD_IS_HIDDEN_METHOD.invoke(hud);
            }
            if (OPTIONS_HIDE_GUI_FIELD == null || mc.options == null) return false;
            // The older route reads the hideGui option directly, and a missing field or options
            // object counts as not hidden.
            return OPTIONS_HIDE_GUI_FIELD.getBoolean(mc.options);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Rotation of the main camera, or the identity rotation if unavailable. */
    public static Quaternionf cameraRotation(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && mc.gameRenderer != null) {
                Camera camera = (Camera) MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                // Only the camera getter is reflective; Camera.rotation is called directly.
                if (camera != null) return camera.rotation();
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // A new identity quaternion is built on each call, so a caller can change it without
        // affecting later calls.
        return new Quaternionf();
    }

    /** Position of the main camera, falling back to the player's eye position. */
    public static Vec3 cameraPosition(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && CAMERA_POSITION_METHOD != null
                    && mc != null && mc.gameRenderer != null) {
                Object camera = MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                if (camera != null) {
                    Object pos = CAMERA_POSITION_METHOD.invoke(camera);
                    // The pattern check also rejects a position method that returns some other
                    // type, which falls through to the player position.
                    if (pos instanceof Vec3 v) return v;
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        if (mc != null && mc.player != null) {
            // For example, a standing player at y 64 gives about y 65.62, since the eye position
            // replaces the feet; with no player the origin is returned.
            return new Vec3(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        }
        return Vec3.ZERO;
    }

    /** Clears the chat HUD. */
    public static void clearChat(Minecraft mc) {
        if (mc.gui == null) return;
        try {
            // The hud's chat is preferred; once a hud object is found, Gui.getChat is not tried,
            // even if the hud returns no chat.
            if (GUI_HUD_FIELD != null && HUD_GET_CHAT_METHOD != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    ChatComponent chat = (ChatComponent) HUD_GET_CHAT_METHOD.invoke(hud);
                    if (chat != null) {
                        // Passing true also clears the history of sent messages, not only the
                        // visible lines.
                        chat.clearMessages(true);
                    }
                    return;
                }
            }
            if (GUI_GET_CHAT_METHOD != null) {
                ChatComponent chat = (ChatComponent) GUI_GET_CHAT_METHOD.invoke(mc.gui);
                if (chat != null) {
                    chat.clearMessages(true);
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Shows a short line of action-bar (overlay) text above the hotbar.
     */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) return;
        try {
            if (HUD_SET_OVERLAY_METHOD != null) {
                // HUD_SET_OVERLAY_METHOD is non-null only when GUI_HUD_FIELD was found, so the
                // field is never null here.
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    // false is the boolean argument of setOverlayMessage(Component, boolean),
                    // which turns off the animated colour.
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
            return owner.getMethod("setOverlayMessage",
                    Component.class, boolean.class);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and only the overload with no
     * arguments.
     */
    private static Method findMethod(Class<?> owner, String name) {
        try {
            Method m = owner.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Method findMethodWithParams(Class<?> owner, String name, Class<?>... params) {
        try {
            Method m = owner.getMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Tries the newer getter name first, then the older one.
     */
    private static Method findCameraMethod() {
        Method m = findMethod(GameRenderer.class, "mainCamera");
        return m != null ? m : findMethod(GameRenderer.class, "getMainCamera");
    }

    private static Method findCameraPositionMethod() {
        Method m = findMethod(Camera.class, "position");
        return m != null ? m : findMethod(Camera.class, "getPosition");
    }
}
