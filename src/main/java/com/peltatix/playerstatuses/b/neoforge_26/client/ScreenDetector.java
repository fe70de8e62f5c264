/*
 * Turns the client's current state into an Activity. No world gives LOADING and no screen gives
 * NONE; otherwise a chain of type checks runs from specific vanilla screens to generic ones.
 * Container menus are passed to MenuActivities, and unknown screens to ScreenRules.modScreen along
 * with the caller's list of ignored screens. chatText supplies the chat draft that tells commands,
 * typing and idle chat apart. Both methods are static and keep no state.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.neoforge_26.MenuActivities;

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

/** Classifies the open {@link Screen} into an {@link Activity} ({@link #detect}) and reads the chat draft ({@link #chatText}). */
public final class ScreenDetector {

  private ScreenDetector() {}

  /**
   * Classifies the open {@link Screen} into an {@link Activity}. Checked most‑specific → most‑generic (a
   * sign is an {@link AbstractSignEditScreen}; an {@code AbstractContainerScreen} covers chests,
   * furnaces, crafting‑table grids, villagers, …). Unrecognised mod screens are classified by
   * {@link ScreenRules#modScreen}.
   */
  public static Activity detect(final Minecraft mc, final List<java.lang.String> ignoredScreens) {
    // Either a missing level or a missing player counts as not in a world.
    if (mc.level == null || mc.player == null) {
      return Activity.LOADING; // not in a world
    }
    final Screen screen = ClientAccess.screen(mc); // null when no GUI is open
    if (screen == null) {
      return Activity.NONE; // plain gameplay, no GUI
    }
    if (screen instanceof ChatScreen) {
      final java.lang.String text = chatText(screen);
      // The prefix is checked before trimming: "/tp" and a bare "/" give COMMAND, " /tp" gives
      // TYPING, "hi" gives TYPING, and "  " gives CHAT.
      if (text.startsWith("/")) {
        return Activity.COMMAND;
      }
      // An empty draft in the in-bed chat screen gives NONE rather than CHAT.
      return text.trim().isEmpty() ? (screen instanceof InBedChatScreen ? Activity.NONE : Activity.CHAT) : Activity.TYPING;
    }
    if (screen instanceof AbstractCommandBlockEditScreen || screen instanceof StructureBlockEditScreen || screen instanceof JigsawBlockEditScreen) {
      return Activity.COMMAND;
    }
    // The inventory screens are container screens, so this check must come before the generic
    // container branch, which would otherwise catch them.
    if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
      return Activity.INVENTORY;
    }
    if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
      return Activity.BOOK; // a written book, or a book being edited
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
      return Activity.LOADING; // world load / dimension change
    }
    // Death counts as no activity.
    if (screen instanceof DeathScreen) {
      return Activity.NONE;
    }
    if (screen instanceof AbstractContainerScreen<?> cs) {
      final java.lang.String cls = screen.getClass().getName();
      // Vanilla container classes skip the mod rules and go straight to the menu type.
      if (!cls.startsWith("net.minecraft.")) {
        // A mod container screen: an ignored (NONE) or MAP rule wins over the menu type.
        final Activity modAct = ScreenRules.modScreen(cls, ignoredScreens);
        // Any other rule result, such as SETTINGS, is ignored here and the menu type decides.
        if (modAct == Activity.NONE || modAct == Activity.MAP) {
          return modAct;
        }
      }
      return MenuActivities.of(cs.getMenu(), true);
    }
    final java.lang.String cls = screen.getClass().getName();
    // Checked before the vanilla test so the mod's own screens always count as settings.
    if (cls.startsWith("com.peltatix.playerstatuses.")) {
      return Activity.SETTINGS; // our mod's own screens
    }
    if (cls.startsWith("net.minecraft.")) {
      // Remaining vanilla screens that close on Esc count as settings, and the rest as loading.
      return screen.shouldCloseOnEsc() ? Activity.SETTINGS : Activity.LOADING;
    }
    // All other screens are left to the mod-screen rules.
    return ScreenRules.modScreen(cls, ignoredScreens);
  }


  /**
   * The chat screen's in‑progress draft line, or {@code ""} if {@code screen} isn't a
   * {@link ChatScreen} or no draft box is found. Looks first for an {@link EditBox} among the screen's
   * children, then for a non-null {@link EditBox} field declared on the screen's class or its
   * superclasses below {@link Screen}.
   */
  public static java.lang.String chatText(final Screen screen) {
    if (!(screen instanceof ChatScreen)) {
      return "";
    }
    // The first EditBox child wins, even if the screen has several.
    for (final GuiEventListener child : screen.children()) {
      if (child instanceof EditBox box) {
        final java.lang.String v = box.getValue();
        return v != null ? v : "";
      }
    }
    // The walk starts at the runtime class and stops before Screen, so fields declared on Screen
    // itself are never scanned.
    for (Class<?> c = ((Object) screen).getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
      for (final Field f : c.getDeclaredFields()) {
        if (EditBox.class.isAssignableFrom(f.getType())) {
          // RuntimeException is caught as well, which covers a failing setAccessible as well as a
          // bad read.
          try {
            f.setAccessible(true);
            final EditBox box = (EditBox) f.get(screen);
            // A null box or a null value moves on to the next EditBox field rather than returning
            // "".
            if (box == null || box.getValue() == null) {
              continue;
            }
            return box.getValue();
          } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Unreadable field: try the next one.
          }
        }
      }
    }
    return "";
  }
}
