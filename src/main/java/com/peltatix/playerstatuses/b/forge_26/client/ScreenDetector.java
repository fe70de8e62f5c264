/*
 * Classifies the screen the client has open into an Activity: a missing level or player counts as
 * loading, and no screen counts as none. Checks run from specific vanilla screen types down to the
 * generic container case, so subclass checks must stay ahead of their superclasses. Non-vanilla
 * screens are resolved by class name through ScreenRules with the caller's ignore list. Chat text
 * is read from the screen's edit box to tell typing apart from commands.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_26.MenuActivities;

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

/** Maps the open screen to an Activity; mod screens go through ScreenRules. */
public final class ScreenDetector {
    private ScreenDetector() {}

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof ChatScreen) {
            // A leading slash gives COMMAND even in bed, and any other non-blank text gives
            // TYPING. Only an empty or whitespace-only box falls through, so "  " gives CHAT, or
            // NONE in the bed chat.
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            if (screen instanceof InBedChatScreen) return Activity.NONE;
            return Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        // These are containers too, so they must be tested before the AbstractContainerScreen
        // branch.
        if (screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // Mod containers may be ignored or mapped; otherwise type by menu.
            if (!className.startsWith("net.minecraft.")) {
                // Only NONE and MAP from the rules override the container; any other result falls
                // through to the menu-based activity.
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS; // this mod's own screens
        }
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens count as SETTINGS when Esc can close them and as LOADING when
            // it cannot.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Remaining non-vanilla screens take whatever ScreenRules returns for their class name.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: a non-chat screen, a null box value and a screen with no readable box
     * all give an empty string.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox among the screen's listeners is taken as the chat input.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String v = box.getValue();
                return v != null ? v : "";
            }
        }
        // Fallback: read the first non-null EditBox field by reflection.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        // setAccessible can throw a RuntimeException under module access rules,
                        // which is caught along with reflective failures.
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // keep looking.
                    }
                }
            }
        }
        return "";
    }
}
