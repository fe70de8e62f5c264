/*
 * Classifies the currently open screen into an Activity for the status system. detect tests, in
 * order: a missing world or player, no screen, chat, block editors, a fixed set of vanilla screen
 * types, container screens, and finally class-name prefixes. Earlier checks win when a screen
 * matches several. Chat is split by its draft text, which chatText reads from the screen's EditBox
 * child or, failing that, from reflected fields. Screens from other mods go to ScreenRules
 * together with the caller's ignore list.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_21_5.MenuActivities;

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

/** Maps the open Screen to an Activity: concrete screen classes, then container menus. */
public final class ScreenDetector {
    private ScreenDetector() {}

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Without both a level and a player the result is LOADING, whatever screen is open.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        // 1) Chat: command, typing or idle chat, depending on the box text
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // A leading slash means a command even with nothing after it, and any other non-blank
            // text means typing. A blank box means chat, except in the bed chat screen, which
            // reports NONE.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return (screen instanceof InBedChatScreen) ? Activity.NONE : Activity.CHAT;
        }
        // 2) Command-like block editors
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        // 3) More specific than container screen
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        // The inventory check above must come before the container branch, since inventory screens
        // are container screens. The checks here map single vanilla screen types directly.
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;
        // 4) Container screen (vanilla or mod): live menu-based resolution
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // Only non-vanilla container classes consult the mod rules, and only a NONE or MAP
            // answer overrides the menu; any other answer falls through to MenuActivities.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        String className = screen.getClass().getName();
        // Screens from this mod's own package count as settings.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Remaining vanilla screens are split by whether Escape closes them: closable ones
            // count as settings, the rest as loading.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Current draft text in the chat box, or "" when it cannot be read. */
    public static String chatText(Screen screen) {
        // Any screen other than ChatScreen yields the empty string.
        if (!(screen instanceof ChatScreen)) return "";
        // Fast path: the EditBox among the screen's children
        for (GuiEventListener child : screen.children()) {
            // The first EditBox child decides the result, with a null value mapped to the empty
            // string.
            if (child instanceof EditBox) {
                String value = ((EditBox) child).getValue();
                return value == null ? "" : value;
            }
        }
        // Fallback: scan declared EditBox fields up the class hierarchy
        Class<?> c = screen.getClass();
        // Searches fields declared from the concrete class up to, but not including, Screen.
        while (c != null && c != Screen.class) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        // The first readable, non-null box value wins. Access failures are
                        // swallowed and the scan continues, ending with the empty string.
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {}
                }
            }
            c = c.getSuperclass();
        }
        return "";
    }
}
