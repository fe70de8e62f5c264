/*
 * Turns the current client screen into an Activity. The checks run in a fixed order: no world yet,
 * chat by its typed text, specific vanilla screens, container screens, then any remaining screen
 * by package name. Because a later branch is reached only when earlier ones miss, moving a check
 * changes which Activity wins. chatText reads the text typed into a chat screen, first from its
 * children and then through reflection.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_21_11.MenuActivities;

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

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // A missing level or player means LOADING, whatever screen is open.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof ChatScreen) {
            // A "/" prefix means COMMAND and any non-blank text means TYPING. Empty or blank text
            // gives CHAT, or NONE for the in-bed chat; for example, "  " trims to empty and gives
            // CHAT.
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }

        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }

        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;

        // Loading and progress screens are checked after the specific vanilla screens above, and
        // the death screen reports no activity.
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;

        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // A container screen from outside the net.minecraft. package is checked against
            // ScreenRules first. Only a NONE or MAP result is returned; anything else falls back
            // to classifying the screen by its menu.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }

        String className = screen.getClass().getName();
        // This mod's own screens count as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens count as SETTINGS if Escape closes them and as LOADING
            // otherwise; non-vanilla screens are left to ScreenRules.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Returns "" for non-chat screens. It first returns the value of the first EditBox child,
     * mapping null to "". Otherwise it walks the class chain below Screen for EditBox fields,
     * skipping null boxes, null values and reflection or runtime failures, and returns "" if
     * nothing is found.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String text = box.getValue();
                return text == null ? "" : text;
            }
        }
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    EditBox box = (EditBox) f.get(screen);
                    if (box == null || box.getValue() == null) continue;
                    return box.getValue();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return "";
    }
}
