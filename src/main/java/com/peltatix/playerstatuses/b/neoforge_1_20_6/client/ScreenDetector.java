/*
 * Classifies the local player's open screen into an Activity. detect first checks that a world and
 * player exist. It then tests screen types in a fixed order, keeping specific types ahead of the
 * generic container fallback. Last, it falls back on the class-name prefix: vanilla, this mod, or
 * other mods, which go through ScreenRules with the caller's ignored-screens list. chatText reads
 * the chat input, from the screen's child widgets first and then by reflecting over declared
 * fields, so detect can tell commands apart from typing.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.MenuActivities;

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
 * Maps the currently open screen to the {@link Activity} the local player is doing.
 */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // A missing world or player is reported as LOADING even when a screen is open.
        if (mc.level == null || mc.player == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }

        // Specific screen subtypes must win over the broad AbstractContainerScreen fallback.
        if (screen instanceof ChatScreen) {
            // "/tp" gives COMMAND and "hi" gives TYPING. Blank text falls through, giving NONE for
            // in-bed chat and CHAT otherwise. The slash check runs on untrimmed text, so " /tp"
            // counts as TYPING.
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

        // Transition screens report LOADING; the death screen reports NONE.
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }
        if (screen instanceof DeathScreen) {
            return Activity.NONE;
        }

        if (screen instanceof AbstractContainerScreen<?> container) {
            // Non-vanilla container screens may be ignored or mapped to MAP by the screen rules;
            // otherwise the menu decides.
            String className = screen.getClass().getName();
            // Vanilla container classes skip the rules. For other mods, only a NONE or MAP result
            // returns early; any other result still defers to the menu.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.getMenu(), true);
        }

        // Screens that aren't containers.
        String className = screen.getClass().getName();

        // This mod's own screens always report SETTINGS.
        boolean kasper = className.startsWith("com.peltatix.playerstatuses.");
        if (!kasper) {
            // Remaining vanilla screens report SETTINGS when they close on Esc, LOADING otherwise;
            // other mods' screens go through the screen rules.
            if (className.startsWith("net.minecraft.")) {
                return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
            }
            // Other mods' non-container screens take whatever ScreenRules returns for the class
            // name and the ignored list.
            return ScreenRules.modScreen(className, ignoredScreens);
        }
        return Activity.SETTINGS;
    }

    /**
     * Never returns null: it returns "" for non-chat screens, when no edit box holds a value, or
     * when reflection fails.
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }

        // Fast path: the first EditBox among the screen's children is taken as the input, even if
        // its value is empty.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String value = box.getValue();
                return value != null ? value : "";
            }
        }

        // Walks from the concrete class up to, but not including, Screen. A null box, a null value
        // or a reflection error moves on to the next field.
        for (Class<?> cls = screen.getClass(); cls != null && cls != Screen.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        EditBox box = (EditBox) field.get(screen);
                        if (box != null && box.getValue() != null) {
                            return box.getValue();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Keep trying other fields.
                    }
                }
            }
        }

        return "";
    }
}
