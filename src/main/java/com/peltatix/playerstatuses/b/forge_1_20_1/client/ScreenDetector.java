/*
 * Classifies the open client screen as an Activity. The checks run in a fixed order, and the first
 * match wins: missing world or player, no screen, chat (split by input text), then specific
 * vanilla screens, then containers by mod rules or menu type, and finally fallbacks by class-name
 * prefix. chatText supplies the chat input, first from the screen's child listeners and otherwise
 * from EditBox fields found by reflection.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_20_1.MenuActivities;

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
     * ignoredScreens is only forwarded to ScreenRules.modScreen for screens outside the vanilla
     * package.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // Any text starting with "/" counts as a command, even a lone "/". Whitespace-only
            // input counts as empty.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // The in-bed screen is a chat screen too; with empty input it doesn't count as chatting.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        // Screens that edit command, structure or jigsaw blocks all count as COMMAND.
        if (screen instanceof AbstractCommandBlockEditScreen || screen instanceof StructureBlockEditScreen
            || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // These are container screens too, so they must be tested before the generic container
        // branch, or they would be classified by menu type.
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
        // The death screen reports no activity at all.
        if (screen instanceof DeathScreen) {
            return Activity.NONE;
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            // Modded container screens may be classified by class name first.
            String className = screen.getClass().getName();
            // Vanilla containers skip ScreenRules and go straight to the menu type.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                // Ignored screens and maps win; other modded containers use the menu type.
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.m_6262_(), true);
        }
        String className = screen.getClass().getName();
        // The mod's own screens, other than containers, always count as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        // Other vanilla screens: pausing ones count as settings, the rest as loading.
        if (className.startsWith("net.minecraft.")) {
            return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Other mods' screens are classified by class name.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null. Non-chat screens and screens with no readable box give "".
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        // The first EditBox among the child listeners wins, and a null value becomes "".
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox) {
                String v = ((EditBox) child).m_94155_();
                return v != null ? v : "";
            }
        }
        // The fallback walks declared fields from the concrete class up to, but not including,
        // Screen. The first non-null box with non-null text wins; reflective or runtime failures
        // just move on to the next field.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.m_94155_() != null) {
                            return box.m_94155_();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
