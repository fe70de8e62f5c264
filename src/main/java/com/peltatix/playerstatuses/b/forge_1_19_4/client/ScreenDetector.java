/*
 * Maps the client's current state to an Activity by testing the open screen against known vanilla
 * screen types in a fixed order. Without a level or a player the result is loading, and with no
 * screen it is none. Chat screens are refined by their input text, and container screens by their
 * menu type after mod rules have had a say. Other screens are sorted by package prefix, and
 * unknown mod screens go to ScreenRules along with the ignore list.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.forge_1_19_4.MenuActivities;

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
  private ScreenDetector() {}

  public static Activity detect(Minecraft mc, List<String> ignoredScreens) {
    if (mc.f_91073_ == null || mc.f_91074_ == null) return Activity.LOADING;
    Screen screen = ClientAccess.screen(mc);
    if (screen == null) return Activity.NONE;
    // Input that starts with a slash counts as a command whatever follows it. Blank input in the
    // bed chat screen reports none rather than chat.
    if (screen instanceof ChatScreen) {
      String text = chatText(screen);
      if (text.startsWith("/")) return Activity.COMMAND;
      if (!text.trim().isEmpty()) return Activity.TYPING;
      return (screen instanceof InBedChatScreen) ? Activity.NONE : Activity.CHAT;
    }
    // Command block, structure block and jigsaw editors are all reported as a command.
    if (screen instanceof AbstractCommandBlockEditScreen
        || screen instanceof StructureBlockEditScreen
        || screen instanceof JigsawBlockEditScreen) {
      return Activity.COMMAND;
    }
    // Must come before the generic container branch, since both of these inventory screens are
    // container screens too.
    if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
      return Activity.INVENTORY;
    }
    if (screen instanceof BookViewScreen || screen instanceof BookEditScreen) {
      return Activity.BOOK;
    }
    if (screen instanceof AbstractSignEditScreen) return Activity.SIGN;
    if (screen instanceof AdvancementsScreen) return Activity.ADVANCEMENTS;
    if (screen instanceof PauseScreen) return Activity.PAUSE;
    if (screen instanceof LevelLoadingScreen || screen instanceof ProgressScreen) {
      return Activity.LOADING;
    }
    if (screen instanceof DeathScreen) return Activity.NONE;
    if (screen instanceof AbstractContainerScreen<?> container) {
      String className = screen.getClass().getName();
      // Mod container screens consult ScreenRules first. Only a none or map answer is taken from
      // it; any other answer falls through to the menu type.
      if (!className.startsWith("net.minecraft.")) {
        Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
        if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
      }
      return MenuActivities.of(container.m_6262_(), true);
    }
    String className = screen.getClass().getName();
    // The mod's own screens always report settings.
    if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
    if (className.startsWith("net.minecraft.")) {
      // Remaining vanilla screens count as settings when m_6913_ returns true, and as loading
      // otherwise.
      return screen.m_6913_() ? Activity.SETTINGS : Activity.LOADING;
    }
    return ScreenRules.modScreen(className, ignoredScreens);
  }

  /**
   * Returns the chat input text, or an empty string, never null. It first looks for an EditBox
   * among the screen's children, then walks declared fields for one of EditBox type, skipping null
   * boxes and fields it cannot read.
   */
  public static String chatText(Screen screen) {
    if (!(screen instanceof ChatScreen)) return "";
    for (GuiEventListener child : screen.m_6702_()) {
      if (child instanceof EditBox) {
        String v = ((EditBox) child).m_94155_();
        return v != null ? v : "";
      }
    }
    // The walk stops before Screen itself, so only fields of the chat class and its subclasses are
    // scanned.
    for (Class<?> c = screen.getClass(); c != null && c != Screen.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (EditBox.class.isAssignableFrom(f.getType())) {
          try {
            f.setAccessible(true);
            EditBox box = (EditBox) f.get(screen);
            if (box == null || box.m_94155_() == null) continue;
            return box.m_94155_();
          } catch (ReflectiveOperationException | RuntimeException ignored) {
          }
        }
      }
    }
    return "";
  }
}
