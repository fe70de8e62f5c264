/*
 * Gives the client code version-tolerant access to the current screen, the HUD-hidden flag, the
 * main camera, the chat buffer and the overlay message. All reflective handles are resolved once
 * in static fields when the class initialises, and each is left null when its member is missing.
 * The public methods test those handles in a fixed order: the HUD-layer or Gui route first, then
 * the Minecraft, Options or Gui member. Reflection failures during a call are swallowed and turned
 * into a neutral result such as null, false, an identity rotation or a no-op.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

/**
 * Reflective access to client members whose location or name differs between
 * versions; each lookup probes the known spellings and falls back gracefully.
 */
public final class ClientAccess {

    /**
     * Each handle below is null when its member does not exist in the running client, and the
     * public methods branch on that.
     */
    private static final Field MC_SCREEN_FIELD = findField(Minecraft.class, "screen");
    private static final Method GUI_SCREEN_METHOD = findMethod(Gui.class, "screen");
    private static final Method GUI_SET_SCREEN_METHOD = findMethodWithParams(Gui.class, "setScreen", Screen.class);
    private static final Method MC_SET_SCREEN_METHOD = findMethodWithParams(Minecraft.class, "setScreen", Screen.class);
    private static final Field OPTIONS_HIDE_GUI_FIELD = findField(Options.class, "hideGui");
    private static final Field GUI_HUD_FIELD = findField(Gui.class, "hud");
    /**
     * The HUD methods are resolved on the declared type of the hud field and stay null whenever
     * that field is absent.
     */
    private static final Method HUD_IS_HIDDEN_METHOD = GUI_HUD_FIELD == null ? null : findMethod(GUI_HUD_FIELD.getType(), "isHidden");
    private static final Method HUD_GET_CHAT_METHOD = GUI_HUD_FIELD == null ? null : findMethod(GUI_HUD_FIELD.getType(), "getChat");
    private static final Method GUI_GET_CHAT_METHOD = findMethod(Gui.class, "getChat");
    private static final Method HUD_SET_OVERLAY_METHOD = GUI_HUD_FIELD == null ? null : findOverlayMethod(GUI_HUD_FIELD.getType());
    private static final Method GUI_SET_OVERLAY_METHOD = findOverlayMethod(Gui.class);
    private static final Method MAIN_CAMERA_METHOD = findCameraMethod();
    private static final Method CAMERA_POSITION_METHOD = findCameraPositionMethod();

    private ClientAccess() {
    }

    /** The current screen, read from Gui.screen() if present, else from the Minecraft.screen field. */
    public static Screen screen(Minecraft mc) {
        try {
            // When Gui.screen resolves, the Minecraft.screen field is never read, even if mc.gui
            // is null; in that case the result is null.
            if (GUI_SCREEN_METHOD != null) {
                return mc.gui == null ? null : (Screen) GUI_SCREEN_METHOD.invoke(mc.gui);
            }
            if (MC_SCREEN_FIELD == null) {
                return null;
            }
            return (Screen) MC_SCREEN_FIELD.get(mc);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Closes (or opens) a screen. Uses {@code Gui.setScreen} when it resolves and a Gui
     * exists, otherwise falls back to {@code Minecraft.setScreen}.
     */
    public static void setScreen(Minecraft mc, Screen screen) {
        if (mc == null) {
            return;
        }
        try {
            // If Gui.setScreen resolved but mc.gui is null, the call falls through to
            // Minecraft.setScreen instead of doing nothing.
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

    //Whether the HUD is currently hidden (F1): read from the Gui's HUD layer (HUD.isHidden) if present, else Options.hideGui.
    public static boolean hideGui(Minecraft mc) {
        try {
            if (GUI_HUD_FIELD != null && HUD_IS_HIDDEN_METHOD != null && mc.gui != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                // If the HUD route resolves but the hud object is null, the result is false, and
                // Options.hideGui is never checked.
                return hud != null && (boolean) HUD_IS_HIDDEN_METHOD.invoke(hud);
            }
            if (OPTIONS_HIDE_GUI_FIELD == null || mc.options == null) {
                return false;
            }
            return OPTIONS_HIDE_GUI_FIELD.getBoolean(mc.options);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The main camera's rotation, or identity when no camera is available. */
    public static org.joml.Quaternionf cameraRotation(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && mc.gameRenderer != null) {
                // Unlike cameraPosition, this method casts the camera directly and assumes mc
                // itself is non-null.
                net.minecraft.client.Camera camera = (net.minecraft.client.Camera) MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                if (camera != null) {
                    return camera.rotation();
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Each fallback is a new identity quaternion, so callers may change it without affecting
        // later calls.
        return new org.joml.Quaternionf();
    }

    /** The main camera's position. */
    public static net.minecraft.world.phys.Vec3 cameraPosition(Minecraft mc) {
        try {
            if (MAIN_CAMERA_METHOD != null && CAMERA_POSITION_METHOD != null
                && mc != null && mc.gameRenderer != null) {
                Object camera = MAIN_CAMERA_METHOD.invoke(mc.gameRenderer);
                if (camera != null) {
                    Object pos = CAMERA_POSITION_METHOD.invoke(camera);
                    // A position result that is not a Vec3 is ignored, and the eye-position
                    // fallback below is used.
                    if (pos instanceof net.minecraft.world.phys.Vec3 vec) {
                        return vec;
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Fallback when no camera position is available: the player's eye position.
        if (mc != null && mc.player != null) {
            return new net.minecraft.world.phys.Vec3(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ());
        }
        // When there is no player either, the origin is returned rather than null.
        return net.minecraft.world.phys.Vec3.ZERO;
    }

    /**
     * Wipes the buffered chat (ChatComponent), reached through the HUD layer if present,
     * else through the Gui.
     */
    public static void clearChat(Minecraft mc) {
        if (mc.gui == null) {
            return;
        }
        try {
            // Once a non-null hud is found, the method returns even when its chat is null. The
            // Gui.getChat route is tried only when the HUD field, its getChat or the hud object is
            // missing.
            if (GUI_HUD_FIELD != null && HUD_GET_CHAT_METHOD != null) {
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    ChatComponent chat = (ChatComponent) HUD_GET_CHAT_METHOD.invoke(hud);
                    if (chat != null) {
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
     * Shows a short line just above the hotbar via setOverlayMessage.
     * <p>
     * The overlay goes through the HUD layer ({@code Gui.hud.setOverlayMessage(Component, boolean)})
     * where it exists, otherwise directly through {@code Gui}. No-op if neither resolves.
     * </p>
     */
    public static void showOverlayMessage(Minecraft mc, Component message) {
        if (mc == null || mc.gui == null || message == null) {
            return;
        }
        try {
            if (HUD_SET_OVERLAY_METHOD != null) {
                // HUD_SET_OVERLAY_METHOD can be non-null only when GUI_HUD_FIELD resolved, so this
                // field read never uses a null handle.
                Object hud = GUI_HUD_FIELD.get(mc.gui);
                if (hud != null) {
                    // The boolean argument is always false here; a null hud falls through to the
                    // Gui route.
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

    //setOverlayMessage on the given owner (HUD or Gui); returns null if it doesn't exist there.
    private static Method findOverlayMethod(Class<?> owner) {
        if (owner == null) {
            return null;
        }
        try {
            // Requires the exact (Component, boolean) signature; an owner whose method takes other
            // parameters yields null, and the caller skips that route.
            return owner.getMethod("setOverlayMessage", Component.class, boolean.class);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Field findField(Class<?> owner, String name) {
        try {
            // getDeclaredField sees only members declared on the owner itself, not inherited ones,
            // and setAccessible lets private fields be read.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> owner, String name) {
        try {
            // getMethod finds public methods, inherited ones included, and this lookup passes no
            // parameter types, so only zero-argument methods match.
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

    private static Method findCameraMethod() {
        Method m = findMethod(GameRenderer.class, "mainCamera");
        // The record-style name is tried before the getter-style name, and the camera position
        // lookup below uses the same order.
        return m != null ? m : findMethod(GameRenderer.class, "getMainCamera");
    }

    private static Method findCameraPositionMethod() {
        Method m = findMethod(net.minecraft.client.Camera.class, "position");
        return m != null ? m : findMethod(net.minecraft.client.Camera.class, "getPosition");
    }
}
