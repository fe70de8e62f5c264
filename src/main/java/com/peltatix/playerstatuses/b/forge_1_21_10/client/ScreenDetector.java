/*
 * Classifies the open screen into an Activity through instanceof checks in a fixed order. For chat
 * it reads the input text to tell a command or typing apart from an idle chat. Container screens
 * are classed by their menu, and unknown mod screens by ScreenRules with the ignoredScreens list.
 * The order matters because several screen types share superclasses.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_21_10.MenuActivities;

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
 * Maps the open Screen to an Activity.
 */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    /**
     * ignoredScreens is passed only to ScreenRules.modScreen.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Outside a world every screen reads as loading.
        if (mc.level == null || mc.player == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        // No open screen means NONE.
        if (screen == null) return Activity.NONE;
        // InBedChatScreen extends ChatScreen, so the sleep case is told apart inside the chat branch.
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // Example: "/tp" gives COMMAND, "hi" gives TYPING, and "   " trims to empty, giving
            // CHAT, or NONE in bed.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return (screen instanceof InBedChatScreen) ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        // Must stay ahead of the AbstractContainerScreen branch, since both of these are container
        // screens and would otherwise be classed by their menu.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        // World loading reads as loading; the death screen clears the bubble.
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // A mod container screen the rules map to NONE or MAP returns that; any other
            // container activity comes from its menu.
            if (!className.startsWith("net.minecraft.")) {
                Activity mod = ScreenRules.modScreen(className, ignoredScreens);
                if (mod == Activity.NONE || mod == Activity.MAP) {
                    return mod;
                }
            }
            // Vanilla container screens, and mod containers whose rule gives anything but NONE or
            // MAP, are classed by their menu.
            return MenuActivities.of(container.getMenu(), true);
        }
        // The mod's own screens read as settings; other vanilla screens read as settings when
        // Esc closes them, else as loading; any other mod screen goes through the screen rules.
        String className = screen.getClass().getName();
        // Tested before the vanilla prefix, so the mod's own screens are always SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: "" for non-chat screens or when no edit box value is found. The screen's
     * children are searched first, then EditBox fields on each class up to but not including
     * Screen, and fields that can't be read are skipped.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String v = box.getValue();
                return v != null ? v : "";
            }
        }
        // No EditBox among the children: read EditBox fields reflectively up the screen hierarchy.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        // The first non-null value wins; a null box or value lets the scan go on.
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
