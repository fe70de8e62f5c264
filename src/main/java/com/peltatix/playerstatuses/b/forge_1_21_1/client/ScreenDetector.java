/*
 * Classifies the open screen into an Activity. detect returns LOADING when there is no level or
 * player, and NONE when there is no screen. It then tests chat, editors, inventories, books,
 * signs, advancements, pause, loading and death screens in that order. Container screens map
 * through MenuActivities unless a mod rule returns NONE or MAP. chatText supports the chat branch
 * by reading the input box, so a slash command, typed text and idle chat are told apart.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_21_1.MenuActivities;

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
 * Maps the current screen to an {@link Activity}. The checks run in a fixed
 * order and the first match wins; unknown screens fall back to the class-name
 * rules.
 */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // A leading slash counts as a command even with nothing after it; text that is only
            // whitespace counts as idle.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // Idle chat while in bed reports NONE rather than CHAT.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            return Activity.INVENTORY;
        }
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> container) {
            // Mod screens ruled as NONE or MAP skip the menu-type mapping.
            String className = screen.getClass().getName();
            // Only non-vanilla container screens consult ScreenRules. Any result other than NONE
            // or MAP is dropped in favour of the menu mapping.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            // The true flag is passed to MenuActivities as it is.
            return MenuActivities.of(container.getMenu(), true);
        }
        String className = screen.getClass().getName();
        // This mod's own screens always report SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens count as SETTINGS when they close on Escape and as LOADING
            // otherwise.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // All remaining screens are classified by class name, with ignoredScreens passed through.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** The text currently in a chat screen's input field, found among its
     *  children or else reflectively. */
    public static String chatText(Screen screen) {
        // Non-chat screens yield an empty string, never null.
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox among the children is taken as the input.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox edit) {
                String v = edit.getValue();
                return v != null ? v : "";
            }
        }
        // The fallback walks declared fields up the class hierarchy, stopping before Screen
        // itself. The first non-null EditBox with a non-null value wins.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.getValue() != null) {
                            return box.getValue();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Unreadable field: try the next one, never crash.
                    }
                }
            }
        }
        // When no box is found or none is readable, this returns empty, which detect treats as
        // idle chat.
        return "";
    }
}
