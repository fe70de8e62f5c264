/*
 * Maps the client's current screen to an Activity. The order of checks matters: a missing level or
 * player comes first, then chat (its typed text picks command, typing or chat), then specific
 * vanilla editors and screens, then container screens, and finally class-name rules. Mod container
 * screens may be ignored or mapped by ScreenRules, but otherwise their menu type decides. chatText
 * reads the chat input from the screen's children or, failing that, from EditBox fields found by
 * reflection.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_17.MenuActivities;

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

    private ScreenDetector() {}

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Counts as LOADING whenever the level or player is missing, even if a screen is open.
        if (mc.f_91073_ == null || mc.f_91074_ == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // "/gamemode" gives COMMAND, "hi" gives TYPING, and only whitespace gives CHAT; " /x"
            // gives TYPING because the slash test is on untrimmed text.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // An empty in-bed chat reports NONE instead of CHAT; typed text there is still
            // classified above.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            return Activity.INVENTORY;
        }
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof SignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
            return Activity.LOADING;
        }
        // The death screen reports no activity.
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            // Non-vanilla container screens may be ignored or mapped by the screen rules;
            // otherwise the menu type decides the activity.
            String className = screen.getClass().getName();
            // From ScreenRules, only NONE or MAP is kept for a mod container screen; any other
            // result is dropped and the menu type decides.
            if (!className.startsWith("net." + "minecraft.")) {
                Activity mapped = ScreenRules.modScreen(className, ignoredScreens);
                if (mapped == Activity.NONE || mapped == Activity.MAP) return mapped;
            }
            return MenuActivities.of(containerScreen.m_6262_(), true);
        }
        // Remaining screens: own settings screens, vanilla screens, then the mod screen rules.
        String className = screen.getClass().getName();
        // This mod's own screens all count as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net." + "minecraft.")) {
            // Other vanilla screens: SETTINGS when m_6913_ returns true, otherwise LOADING.
            return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Any screen left over is classified purely by the mod screen rules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: non-chat screens and unreadable input give "".
     */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox child wins, and a null value from it becomes "".
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof EditBox editBox) {
                String value = editBox.m_94155_();
                return value == null ? "" : value;
            }
        }
        // Walks from the runtime class up to, but not including, Screen, so fields declared on
        // Screen itself are never read. The first non-null EditBox with a non-null value is
        // returned.
        for (Class<?> current = screen.getClass(); current != null && current != Screen.class;
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(field.getType())) continue;
                try {
                    field.setAccessible(true);
                    EditBox editBox = (EditBox) field.get(screen);
                    if (editBox != null && editBox.m_94155_() != null) return editBox.m_94155_();
                } catch (ReflectiveOperationException ignored) {
                } catch (RuntimeException ignored) {
                }
            }
        }
        return "";
    }
}
