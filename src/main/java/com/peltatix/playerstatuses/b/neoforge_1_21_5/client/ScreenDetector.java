/*
 * Sorts the client's open screen into an Activity by checking cases in a fixed order. No world or
 * player means LOADING and no screen means NONE. After that come chat, specific vanilla screen
 * classes, container screens, this mod's own screens, other vanilla screens, and finally
 * ScreenRules for everything else. ignoredScreens is only passed on to ScreenRules. chatText reads
 * the chat input so that idle chat, typing and commands can be told apart.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.MenuActivities;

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

/** Maps the currently open screen to an {@link Activity}. */
public final class ScreenDetector {
    private ScreenDetector() {}

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Checked before the screen, so any screen shown without a world or player reports
        // LOADING.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // A lone slash already counts as COMMAND. Whitespace-only input counts as empty, and
            // empty chat opened from bed reports NONE instead of CHAT.
            if (text.startsWith("/")) return Activity.COMMAND;
            return text.trim().isEmpty()
                    ? (screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT)
                    : Activity.TYPING;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) return Activity.COMMAND;
        // These checks come before the AbstractContainerScreen branch. Inventory screens are
        // container screens, so moving the branch earlier would send them to menu analysis
        // instead.
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) return Activity.INVENTORY;
        if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) return Activity.BOOK;
        if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        if (screen instanceof DeathScreen) return Activity.NONE;
        if (screen instanceof AbstractContainerScreen<?> container) {
            // For a non-vanilla container screen, an ignored (NONE) or map rule wins over menu analysis.
            String className = screen.getClass().getName();
            // Vanilla container screens skip ScreenRules. For other screens, any rule result
            // besides NONE or MAP is dropped in favour of MenuActivities.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        String className = screen.getClass().getName();
        // Screens from this mod's own package all count as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens: SETTINGS if ESC closes them, otherwise LOADING.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Any remaining non-vanilla screen is classified by ScreenRules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** Current chat input content, or "" if not in chat. Read from the EditBox child, or via reflection. */
    public static String chatText(Screen screen) {
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox child wins, and a null value becomes "".
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) return box.getValue() != null ? box.getValue() : "";
        }
        // Walks declared fields from the screen's class up to, but not including, Screen. A field
        // that is null, has a null value or fails to read is skipped, and the next field is tried.
        Class<?> c = screen.getClass();
        while (c != null && c != Screen.class) {
            for (Field f : c.getDeclaredFields()) {
                if (EditBox.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        EditBox box = (EditBox) f.get(screen);
                        if (box != null && box.getValue() != null) return box.getValue();
                    } catch (ReflectiveOperationException ignored) {
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            c = c.getSuperclass();
        }
        return "";
    }
}
