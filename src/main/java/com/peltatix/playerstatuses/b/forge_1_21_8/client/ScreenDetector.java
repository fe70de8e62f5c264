/*
 * Maps the client's current screen to an Activity for status reporting. detect first checks that a
 * world is ready, then tests screen classes in a fixed order so that specific vanilla types win
 * before the generic container and class-name fallbacks. chatText supplies the chat input that
 * separates commands, typing and idle chat. Screens from other mods are passed to ScreenRules
 * together with the caller's ignore list.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_21_8.MenuActivities;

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
import net.minecraft.client.gui.screens.inventory.AbstractSignEditScreen;
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;

/**
 * Screen to presence mapping. Vanilla screens are recognised by class, container screens
 * fall back to their menu, and other mod screens go through {@link ScreenRules}.
 */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Without a level or player the result is LOADING, whatever screen is open.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof ChatScreen) {
            // Example: "/tp" gives COMMAND, "hi" gives TYPING, and blank or whitespace-only text
            // falls through to the idle case.
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            else if (!text.trim().isEmpty()) return Activity.TYPING;
            // An idle chat opened from a bed reports NONE, not CHAT.
            return screen instanceof InBedChatScreen
                    ? Activity.NONE
                    : Activity.CHAT;
        }

        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }

        // These checks must stay above the AbstractContainerScreen branch, because the inventory
        // screens are container screens and would otherwise be classified by their menu.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            return Activity.INVENTORY;
        }

        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
            return Activity.BOOK;
        }

        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;

        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }

        if (screen instanceof DeathScreen) return Activity.NONE;

        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // Vanilla container screens skip the mod rules and go straight to the menu mapping.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                // NONE and MAP from the mod rules win; anything else is refined from the menu.
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }

        String className = screen.getClass().getName();
        // Any screen from this mod's own package counts as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens that close on Escape count as SETTINGS; those that don't close
            // on Escape count as LOADING.
            return screen.shouldCloseOnEsc()
                    ? Activity.SETTINGS
                    : Activity.LOADING;
        }
        // Anything left is a screen from another mod, so the result depends on the class name and
        // the ignore list.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Live contents of an open chat screen's input field, or empty when not chatting. */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox among the children is taken to be the chat input.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                return box.getValue() != null ? box.getValue() : "";
            }
        }
        // Reflective fallback: walks the class chain up to but not including Screen and returns
        // the first non-null EditBox value. Access failures are skipped and the search goes on.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
