/*
 * Classifies the open client screen into an Activity through a chain of instanceof checks in which
 * the first match wins, so narrower screen types must be tested before the container catch-all.
 * Chat screens are refined by the live draft text that chatText reads from the screen's edit box.
 * Container screens are classified by their menu through MenuActivities, unless a non-vanilla
 * screen's user rule resolves to NONE or MAP. Remaining screens are split by class-name prefix
 * into the mod's own screens, vanilla screens and other mod screens; the last group is resolved by
 * ScreenRules against the ignored-screen list.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.MenuActivities;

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

/** Maps the open client screen to an {@link Activity}, by screen class.
 *
 *  <p>Container screens delegate to {@link MenuActivities}; mod screens additionally
 *  consult the user's ignored-screen rules via {@link ScreenRules}. */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
        // Without both a level and a player the result is LOADING, before any screen is examined.
        if (mc.level == null || mc.player == null) return Activity.LOADING;
        var screen = ClientAccess.screen(mc);
        // No open screen means NONE.
        if (screen == null) return Activity.NONE;

        // Chat: a leading "/" means a command, any other text means typing.
        if (screen instanceof ChatScreen) {
            String text = chatText(screen);
            // The command check runs first, so "/" or "/tp" counts as COMMAND; a draft of spaces
            // trims to empty and falls through.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // In-bed chat with an empty draft reports NONE instead of CHAT.
            if (screen instanceof InBedChatScreen) return Activity.NONE;
            return Activity.CHAT;
        }
        // Command block, structure block and jigsaw editors count as commands.
        if (screen instanceof AbstractCommandBlockEditScreen
                || screen instanceof StructureBlockEditScreen
                || screen instanceof JigsawBlockEditScreen) {
            return Activity.COMMAND;
        }
        // Inventory shape BEFORE the container catch-all.
        if (screen instanceof InventoryScreen
                || screen instanceof CreativeModeInventoryScreen) {
            // Both are container screens, so they must be matched here before the generic
            // container branch.
            return Activity.INVENTORY;
        }
        if (screen instanceof BookViewScreen) {
            return Activity.BOOK;
        }
        if (screen instanceof BookEditScreen) {
            return Activity.BOOK;
        }
        if (screen instanceof AbstractSignEditScreen) {
            return Activity.SIGN;
        }
        if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
        if (screen instanceof PauseScreen) return Activity.PAUSE;
        if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) return Activity.LOADING;
        // A death screen reports NONE rather than a screen activity.
        if (screen instanceof DeathScreen) return Activity.NONE;

        // Containers: mod screens mapped to NONE or MAP by the user's rules return that;
        // everything else is classified by its menu.
        if (screen instanceof AbstractContainerScreen<?> acs) {
            // The fully qualified class name separates vanilla screens from mod screens.
            String cls = screen.getClass().getName();
            if (!cls.startsWith("net.minecraft.")) {
                Activity mod = ScreenRules.modScreen(cls, ignoredScreens);
                // Any other rule result is ignored here and the menu decides.
                if (mod == Activity.NONE || mod == Activity.MAP) return mod;
            }
            return MenuActivities.of(acs.getMenu(), true);
        }

        // Non-container screens: our own screens are settings, vanilla screens are settings
        // if they close on Esc (else loading), mod screens go through the user's rules.
        String cls = screen.getClass().getName();
        // Checked before the vanilla prefix, so the mod's own screens always report SETTINGS.
        if (cls.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (cls.startsWith("net.minecraft.")) {
            // A vanilla screen that refuses Esc reports LOADING.
            return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(cls, ignoredScreens);
    }

    /** Best-effort read of the live chat draft: the first EditBox child, falling back to a
     *  reflective field scan for screens that keep the box in a field without
     *  exposing it as a child. */
    public static String chatText(Screen screen) {
        // Any other screen yields an empty string, so callers may pass any screen.
        if (!(screen instanceof ChatScreen)) return "";
        // The first EditBox child wins, even if the screen holds several.
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox eb) {
                String v = eb.getValue();
                // A null value is returned as empty, never null.
                return v == null ? "" : v;
            }
        }
        // Walks from the concrete class up to, but not including, Screen, so Screen's own fields
        // are never scanned.
        for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!EditBox.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    EditBox eb = (EditBox) f.get(screen);
                    // A null field or a null value moves on to the next field; the first non-null
                    // value wins.
                    if (eb != null && eb.getValue() != null) return eb.getValue();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // best-effort — try the next field
                }
            }
        }
        // Empty when nothing is found, which detect treats as a blank draft.
        return "";
    }
}
