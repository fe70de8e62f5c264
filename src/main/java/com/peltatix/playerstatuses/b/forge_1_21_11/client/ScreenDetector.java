/*
 * Maps the client's current state and open screen to an Activity. detect works in a fixed order:
 * no world or player gives LOADING, and no screen gives NONE. Chat screens are then classified by
 * their text, and known vanilla editing and menu screens by type. Container screens are classified
 * by their menu, and any other screen by class name, with non-vanilla names sent to
 * ScreenRules.modScreen along with the caller's ignore list. chatText reads the chat input, first
 * from an EditBox child and then by reflection over declared fields.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_21_11.MenuActivities;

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
     * The order of the type checks matters. InventoryScreen and CreativeModeInventoryScreen are
     * container screens, so they must be tested before the general AbstractContainerScreen branch
     * or they would be classified by their menu.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.level == null || mc.player == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // The slash check comes first, so "/" alone counts as COMMAND. Text made only of
            // whitespace counts as empty.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // An empty in-bed chat screen reports NONE rather than CHAT.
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
        // For non-vanilla container screens the mod rules are asked first, but only a NONE or MAP
        // result is used. Any other result falls through to classifying the screen by its menu.
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        // Screens from this mod's own package count as SETTINGS. Other vanilla screens are
        // SETTINGS when Escape closes them and LOADING otherwise.
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: non-chat screens and failed lookups give "", and the first EditBox child
     * found wins.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox) {
                String v = ((EditBox) child).getValue();
                return v == null ? "" : v;
            }
        }
        // Walks from the concrete class up to, but not including, Screen. A field that cannot be
        // read, or a null box or value, moves the search on to the next field.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    EditBox box = (EditBox) f.get(screen);
                    if (box != null && box.getValue() != null) {
                        return box.getValue();
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return "";
    }
}
