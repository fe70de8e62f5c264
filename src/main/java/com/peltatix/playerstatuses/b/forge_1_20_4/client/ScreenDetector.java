/*
 * Classifies the open screen as one Activity by testing screen types in a fixed order, where the
 * first matching branch wins. Chat screens are split further by the live text of their input box,
 * which chatText reads from the child widgets or, failing that, from EditBox fields found by
 * reflection. Container screens are classified by their menu through MenuActivities unless
 * ScreenRules maps a non-vanilla class to NONE or MAP. The remaining screens are sorted by package
 * name.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_20_4.MenuActivities;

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

/** Maps the open screen to an {@link Activity}, reading live editbox text for command/typing detection. */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // If either mc.f_91073_ or mc.f_91074_ is missing, the result is loading before any screen
        // is examined.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // The slash test does not trim, so " /help" counts as typing, and whitespace-only text
            // falls through to the idle result.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // InBedChatScreen is a ChatScreen, so an empty bed chat reports NONE while typing in
            // bed still reports TYPING or COMMAND.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // Both are container screens, so they must be tested before the AbstractContainerScreen
        // branch or their menu would classify them.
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
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // Only NONE and MAP from ScreenRules override here; any other rule result gives way to
            // the menu-based activity.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.m_6262_(), true);
        }
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            // Unmapped vanilla screens count as settings when they pause the game, otherwise as loading.
            return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Returns the live text of the chat screen's first editbox, or empty; defensive across mappings. */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        // The first EditBox child wins, and a null value reads as empty.
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox) {
                String v = ((EditBox) child).m_94155_();
                return v != null ? v : "";
            }
        }
        // Walks from the concrete class up to, but not including, Screen, most derived first,
        // skipping null boxes, null text and fields that fail to read.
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
                        // try the next field
                    }
                }
            }
        }
        // An empty result makes detect report CHAT.
        return "";
    }
}
