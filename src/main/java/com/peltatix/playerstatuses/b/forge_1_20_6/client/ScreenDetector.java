/*
 * Classifies the client's state as an Activity: first by whether a world is loaded, then by the
 * open screen's type, with chat split by what has been typed. Checks run in a fixed order and the
 * first match wins, so subtypes are tested before their supertypes. Screens from other mods go
 * through ScreenRules with the caller's ignore list, and container menus go through
 * MenuActivities.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_20_6.MenuActivities;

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

/** Maps the open Minecraft screen to an activity. */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    public static Activity detect(final Minecraft mc, final List<String> ignoredScreens) {
        // Without a level or player, this returns LOADING whatever screen is open.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        final Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof ChatScreen) {
            final String text = chatText(screen);
            // The slash test uses the untrimmed text, so "/tp" gives COMMAND but " /tp" gives
            // TYPING.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // An empty chat opened from bed gives NONE; any other empty chat gives CHAT.
            return (screen instanceof InBedChatScreen) ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
            || screen instanceof StructureBlockEditScreen
            || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // These are also container screens, so they must be matched before the generic container
        // branch below.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;

        if (screen instanceof AbstractContainerScreen<?> container) {
            final String className = screen.getClass().getName();
            // Vanilla container screens skip the rules and go straight to the menu type.
            if (!className.startsWith("net.minecraft.")) {
                // Mod container screens the rules map to NONE or MAP use that result
                // instead of the menu type.
                final Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                // Any other rule result falls through to the menu-based activity.
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        // This mod's own screens count as settings.
        final String className = screen.getClass().getName();
        // This is tested before the vanilla check, so this mod's non-container screens always
        // count as settings.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens: Esc-dismissable counts as settings, otherwise loading.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Non-container screens from other mods are decided entirely by ScreenRules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Finds the text of the open chat field. */
    public static String chatText(final Screen screen) {
        // Non-chat screens give an empty string, so callers can test prefixes without a null
        // check.
        if (!(screen instanceof ChatScreen)) return "";
        // Prefer the screen's children; fall back to scanning declared EditBox fields.
        for (final GuiEventListener child : screen.children()) {
            if (child instanceof EditBox) {
                final String v = ((EditBox) child).getValue();
                return v != null ? v : "";
            }
        }
        // Walks from the concrete class up toward Screen, excluding Screen's own fields, and
        // returns the first non-null EditBox value it finds.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (final Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    // A field that throws while being read is skipped, and the scan goes on.
                    try {
                        f.setAccessible(true);
                        final EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (final ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
