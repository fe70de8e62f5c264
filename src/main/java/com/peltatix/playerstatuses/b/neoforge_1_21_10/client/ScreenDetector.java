/*
 * Maps the client's current state, meaning its world, player and open screen, to one Activity
 * value. detect runs a fixed chain of instanceof checks over the vanilla screen types. Container
 * screens defer to MenuActivities. Unknown screens from other mods defer to ScreenRules with the
 * caller's ignore list. chatText supports the chat branch by pulling the typed text out of the
 * screen.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.MenuActivities;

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

public final class ScreenDetector {
    private ScreenDetector() {
    }

    /**
     * The order of checks matters: InventoryScreen and CreativeModeInventoryScreen are container
     * screens too, so they must be caught before the general container branch.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.level == null || mc.player == null) {
            // No world or no player counts as loading, whatever screen is open.
            return Activity.LOADING;
        }

        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // The slash test runs on the untrimmed text, so " /help" counts as TYPING rather than
            // COMMAND.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // An empty chat opened from a bed reports NONE instead of CHAT.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
            || screen instanceof StructureBlockEditScreen
            || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        if (screen instanceof InventoryScreen
            || screen instanceof CreativeModeInventoryScreen) {
            return Activity.INVENTORY;
        }
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
            return Activity.BOOK;
        }
        if (screen instanceof AbstractSignEditScreen) {
            return Activity.SIGN;
        }
        if (screen instanceof AdvancementsScreen) {
            return Activity.ADVANCEMENTS;
        }
        if (screen instanceof PauseScreen) {
            return Activity.PAUSE;
        }
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }
        if (screen instanceof DeathScreen) {
            return Activity.NONE;
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            // Container screens from mods are checked against the screen rules first;
            // NONE and MAP from those rules win over the menu-based activity.
            String className = screen.getClass().getName();
            // Vanilla container screens skip the rules and go straight to the menu mapping.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                // Any other rule result is ignored here, and the activity comes from the
                // container's menu instead.
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        // This mod's own screens count as settings.
        String className = screen.getClass().getName();
        // Checked before the vanilla prefix test, so this mod's screens are always reported as
        // SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        // Other vanilla screens: settings when closable with ESC, otherwise loading.
        if (className.startsWith("net.minecraft.")) {
            // Example: a vanilla options screen closable with ESC gives SETTINGS, while one that
            // blocks ESC gives LOADING.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Any other mod screen goes through the screen rules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Reads the current chat input of {@code screen}: first from an {@link EditBox}
     * child, then from any {@link EditBox}-typed field up the class hierarchy
     * below {@link Screen}. Returns an empty string when nothing is found.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        // The first EditBox child wins; a null value from it is reported as an empty string.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox) {
                String v = ((EditBox) child).getValue();
                return v != null ? v : "";
            }
        }
        // Walks from the concrete class upward, stopping before Screen, so Screen's own fields are
        // never inspected.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        // A null box or null value moves on to the next field instead of
                        // returning.
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // continue
                    }
                }
            }
        }
        return "";
    }
}
