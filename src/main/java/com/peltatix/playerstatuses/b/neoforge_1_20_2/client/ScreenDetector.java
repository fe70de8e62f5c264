/*
 * Turns the client's current state into one Activity by checking screens from the most to the
 * least specific. No world or no player means loading, and no screen means none. Chat splits into
 * command, typing or chat by its input text, and known vanilla screen types map directly.
 * Container screens from outside the vanilla package are first offered to ScreenRules, which may
 * return NONE or MAP, before the menu decides through MenuActivities. Remaining screens are
 * classified by class-name prefix, and unknown mod screens are left to ScreenRules and the ignored
 * list.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.MenuActivities;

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

/** Maps the open client screen to an {@link Activity}. */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    /**
     * ignoredScreens is passed through unchanged to ScreenRules.modScreen.
     */
    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        if (mc.level == null || mc.player == null) {
            return Activity.LOADING;
        }
        Screen screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        // A leading slash is checked before emptiness, so "/" alone is a command, "  hi" is
        // typing, and whitespace only falls through to chat.
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // InBedChatScreen is checked here because it is a ChatScreen; an empty bed chat
            // reports none rather than chat.
            return screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // Player and creative inventories are matched before the general container branch, which
        // they would otherwise reach.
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
        // Modded containers may be ignored or mapped by the screen rules before the menu decides.
        if (screen instanceof AbstractContainerScreen<?> container) {
            String className = screen.getClass().getName();
            // Only non-vanilla containers consult the rules, and only a NONE or MAP result returns
            // early; any other rule result gives way to the menu.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.getMenu(), true);
        }
        String className = screen.getClass().getName();
        // Own screens count as settings.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        // Other vanilla screens: those closable with Esc count as settings, the rest as loading.
        if (className.startsWith("net.minecraft.")) {
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Screens from any other package are resolved entirely by the rules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** EditBox text of the chat screen, or "" if none is found. */
    public static String chatText(Screen screen) {
        // Every path returns a string, never null, so detect can call startsWith and trim
        // directly.
        if (!(screen instanceof ChatScreen)) {
            return "";
        }
        // The first EditBox among the screen's children is taken as the chat input.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox box) {
                String v = box.getValue();
                return v == null ? "" : v;
            }
        }
        // Fall back to scanning declared EditBox fields up to Screen.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    EditBox box = (EditBox) f.get(screen);
                    // A null box or null value moves on to the next field instead of returning.
                    if (box != null && box.getValue() != null) {
                        return box.getValue();
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Reflection blocked; try the next field.
                }
            }
        }
        return "";
    }
}
