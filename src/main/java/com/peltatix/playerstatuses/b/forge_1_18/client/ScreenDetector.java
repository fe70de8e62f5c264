/*
 * Maps the client's current screen to an Activity for the local player's status. It checks chat
 * first, reading the typed text, then known vanilla screen types. Container screens are resolved
 * through ScreenRules and MenuActivities, and any remaining screens are classified by the package
 * of their class name. chatText reads the chat input box either from the screen's children or by
 * reflection.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_18.MenuActivities;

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
import net.minecraft.client.gui.screens.inventory.BookEditScreen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.SignEditScreen;
import net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen;

public final class ScreenDetector {
    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // A missing world or missing local player counts as loading, before any screen is looked
        // at.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        // Chat is checked first because the typed text decides the activity. A leading slash means
        // command and any other non-blank text means typing. An empty bed chat counts as none.
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        // These type checks must stay above the AbstractContainerScreen branch, because the
        // inventory screens are container screens and would otherwise be classified by their menu.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof SignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // For a modded container, only a NONE or MAP result from ScreenRules is final; any
            // other result falls through to classification by the container's menu.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.m_6262_(), true);
        }
        String className = screen.getClass().getName();
        // This mod's own screens report as settings. Other vanilla screens report as settings or
        // loading depending on m_6913_, and unknown mod screens go to ScreenRules with the ignore
        // list.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Returns "" for non-chat screens and when no input box is found. It never returns null,
     * because a null box value is turned into "".
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox) return ((EditBox) child).m_94155_() == null ? "" : ((EditBox) child).m_94155_();
        }
        // Fallback walks the class hierarchy up to, but not including, Screen, reading any field
        // of EditBox type. Access and runtime errors on a field are skipped so that the next field
        // can be tried.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    EditBox box = (EditBox) f.get(screen);
                    if (box != null && box.m_94155_() != null) return box.m_94155_();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        return "";
    }
}
