/*
 * Turns the client's current state into an Activity for the local player: no world or player means
 * LOADING, no open screen means NONE, and otherwise the screen's type decides. Checks run in a
 * fixed order because several screen classes extend others, such as the bed chat screen extending
 * the chat screen and the inventory screens being container screens. Screens outside the game's
 * own package go to ScreenRules together with the ignored list.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.MenuActivities;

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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/**
 * Maps Mojang screens to {@link Activity}.
 */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof ChatScreen) {
            // Chat content picks the activity: a leading slash means COMMAND, any non-blank text
            // TYPING, and blank or whitespace-only text CHAT, or NONE for the bed chat screen.
            String text = chatText(screen);
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // Checked before the general container branch, which would otherwise classify these by
        // their menu.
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
        if (screen instanceof AbstractContainerScreen<?> acs) {
            String className = screen.getClass().getName();
            // Mod container screens consult ScreenRules first, but only a NONE or MAP answer is
            // used; any other answer falls through to the menu-based result.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(acs.getMenu(), true);
        }
        // For non-container screens, the mod's own screens count as SETTINGS, game screens as
        // SETTINGS when Escape closes them and LOADING otherwise, and anything else goes to
        // ScreenRules.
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
     * Reads the chat input text and never returns null: first an EditBox among the screen's
     * children, then EditBox fields found by reflection from the concrete class up to, but not
     * including, Screen.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String value = box.getValue();
                // Only the first EditBox child is read; a null value becomes an empty string.
                return value != null ? value : "";
            }
        }
        Class<?> type = screen.getClass();
        while (type != null && type != Screen.class) {
            for (Field f : type.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    // Failures on one field are ignored and the scan moves on to the next field.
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
            type = type.getSuperclass();
        }
        // An empty result reads as blank chat in detect.
        return "";
    }
}
