/*
 * Maps the client's current screen to an Activity. With no level or player the result is LOADING,
 * and with no screen it is NONE. Known vanilla screen classes are then checked in order, container
 * screens are classified by their menu unless a mod rule overrides them, and the remaining screens
 * are sorted by the package of their class name. chatText supports the chat case by reading the
 * input text, first from child widgets and then by reflection.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_19.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;

/**
 * Translates vanilla / Forge screens into {@link Activity}; only chat content starting with
 * {@code /} counts as COMMAND. Also reads the current chat input text.
 */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    /**
     * The ChatScreen test runs first so that the InBedChatScreen case is handled inside it;
     * ignoredScreens is used only by ScreenRules.modScreen.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        // Vanilla screens first; mod screens go through configurable rules.
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // Any text starting with '/' counts as COMMAND, even a lone '/'. Whitespace-only text
            // counts as empty, so '   ' falls through to NONE or CHAT.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // Sleeping in bed opens InBedChatScreen; with no text typed it counts as NONE, not CHAT.
            if (screen instanceof InBedChatScreen) return Activity.NONE;
            return Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof SignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;

        // Only container screens whose class is outside net.minecraft. can be overridden, and only
        // by a NONE or MAP rule; any other rule result is ignored and the menu decides.
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            if (!className.startsWith("net.minecraft.")) {
                // For mod container screens, only a NONE (ignore) or MAP rule overrides the
                // menu-based classification.
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.m_6262_(), true);
        }

        // mod / unknown screens
        String className = screen.getClass().getName();
        // Screens with classes under com.peltatix.playerstatuses. count as SETTINGS before any rule
        // is consulted.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        // Vanilla fallback: screens that pause the game count as SETTINGS, the others as LOADING.
        if (className.startsWith("net.minecraft.")) return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
        // Other mod screens go through the configured rules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Current chat-input contents (empty when not in chat). */
    public static String chatText(Screen screen) {
        // Never returns null, so detect can call startsWith and trim on the result directly.
        if (!(screen instanceof ChatScreen)) return "";
        // 1) Look for the edit box among the screen's child widgets.
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox box) {
                String v = box.m_94155_();
                return v != null ? v : "";
            }
        }
        // 2) Fall back to reflection over EditBox fields of the screen class hierarchy.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    EditBox box = (EditBox) f.get(screen);
                    // Null boxes, boxes with a null value and fields that fail to read are
                    // skipped, and the search moves on to the next field.
                    if (box == null) continue;
                    String v = box.m_94155_();
                    if (v != null) return v;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return "";
    }
}
