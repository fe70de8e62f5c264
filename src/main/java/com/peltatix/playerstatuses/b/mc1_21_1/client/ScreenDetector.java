/*
 * Maps the currently open client screen to an Activity for the local player's status. detect
 * checks screen types in a fixed order, so earlier instanceof checks win for subclasses. Chat
 * screens are judged by their typed text through chatText, and container screens by their menu
 * through MenuActivities. Screens from other mods are classed by their class name through
 * ScreenRules, with ignoredScreens passed along.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_21_1.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3742;
import net.minecraft.class_3872;
import net.minecraft.class_3928;
import net.minecraft.class_408;
import net.minecraft.class_418;
import net.minecraft.class_423;
import net.minecraft.class_433;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_457;
import net.minecraft.class_463;
import net.minecraft.class_465;
import net.minecraft.class_473;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_497;
import net.minecraft.class_7743;

public final class ScreenDetector {

  private ScreenDetector() {
  }

  /**
   * With no world or no player the result is LOADING whatever screen is open. With no screen at
   * all it is NONE.
   */
  public static Activity detect(class_310 mc, List<String> ignoredScreens) {
    if (mc.field_1687 == null || mc.field_1724 == null) {
      return Activity.LOADING;
    }
    class_437 screen = ClientAccess.screen(mc);
    if (screen == null) return Activity.NONE;

    // chat screens are classified by the typed text
    if (screen instanceof class_408) {
      String text = chatText(screen);
      // A leading "/" gives COMMAND, and any other non-blank text gives TYPING. Empty text gives
      // NONE for class_423 and CHAT otherwise.
      if (text.startsWith("/")) return Activity.COMMAND;
      if (!text.trim().isEmpty()) return Activity.TYPING;
      return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
    }

    if (screen instanceof class_463
        || screen instanceof class_497
        || screen instanceof class_3742) {
      return Activity.COMMAND;
    }
    if (screen instanceof class_490 || screen instanceof class_481) {
      return Activity.INVENTORY;
    }
    if (screen instanceof class_3872 || screen instanceof class_473) {
      return Activity.BOOK;
    }
    if (screen instanceof class_7743) {
      return Activity.SIGN;
    }
    if (screen instanceof class_457) {
      return Activity.ADVANCEMENTS;
    }
    if (screen instanceof class_433) {
      return Activity.PAUSE;
    }
    if (screen instanceof class_3928 || screen instanceof class_435) {
      return Activity.LOADING;
    }
    if (screen instanceof class_418) {
      return Activity.NONE;
    }
    // remaining container screens are classified by their menu
    if (screen instanceof class_465<?> container) {
      // Only containers whose class lies outside net.minecraft. consult the screen rules, and only
      // a NONE or MAP result overrides the menu. For example, a mod container ruled SETTINGS still
      // falls through to MenuActivities.
      String className = screen.getClass().getName();
      if (!className.startsWith("net.minecraft.")) {
        Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
        if (modAct == Activity.NONE || modAct == Activity.MAP) {
          return modAct; // a mod container ruled NONE or MAP wins over its menu
        }
      }
      return MenuActivities.of(container.method_17577(), true);
    }
    // our own screens are settings; other vanilla screens are settings if they pause the
    // game, otherwise loading; mod screens go through the screen rules
    String className = screen.getClass().getName();
    // Checked before the vanilla branch, so this mod's own screens are always SETTINGS.
    if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
    if (className.startsWith("net.minecraft.")) {
      return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
    }
    // Mod screens the rules leave unclassified, or rule NONE, end as NONE.
    Activity modActivity = ScreenRules.modScreen(className, ignoredScreens);
    if (modActivity != Activity.NONE) {
      return modActivity;
    }
    return Activity.NONE;
  }

  /**
   * Never returns null. The first class_342 child's text is used. Otherwise fields are scanned
   * from the concrete class up to, but not including, class_437, and the first field holding a
   * non-null box with non-null text wins.
   */
  public static String chatText(class_437 screen) {
    if (!(screen instanceof class_408)) return "";
    for (class_364 child : screen.method_25396()) {
      if (child instanceof class_342) {
        String v = ((class_342) child).method_1882();
        return v != null ? v : "";
      }
    }
    for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (class_342.class.isAssignableFrom(f.getType())) {
          try {
            // Access or cast failures on one field are ignored, and the scan moves on to the next
            // field.
            f.setAccessible(true);
            class_342 box = (class_342) f.get(screen);
            if (box != null && box.method_1882() != null) {
              return box.method_1882();
            }
          } catch (ReflectiveOperationException
              |
              RuntimeException ignored) {
          }
        }
      }
    }
    return "";
  }
}
