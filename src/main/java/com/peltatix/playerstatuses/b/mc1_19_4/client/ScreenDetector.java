/*
 * Classifies the current client screen as an Activity through an ordered chain of type checks.
 * Screens the checks do not cover fall back to class-name prefixes and ScreenRules. The first
 * matching branch returns, so a screen that is an instance of several checked types gets the
 * earliest one. chatText supports the chat branch by reading the typed text from the screen's
 * children or, failing that, from its fields.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_19_4.MenuActivities;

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

/**
 * Maps the open screen to an {@link Activity}, by the vanilla screen classes it extends and, for
 * other screens, by class name.
 */
public final class ScreenDetector {

    private ScreenDetector() {}

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // A null field_1687 or field_1724 gives LOADING before the screen is looked at.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }

        // Chat: command when starting with "/", typing when non-blank, else chat.
        if (screen instanceof class_408) {
            // "/tp" gives COMMAND and " hi" gives TYPING. "   " trims to empty, so it gives CHAT,
            // or NONE for a class_423 screen.
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
        }
        if ((screen instanceof class_463)
            || (screen instanceof class_497)
            || (screen instanceof class_3742)) {
            return Activity.COMMAND;
        }
        if ((screen instanceof class_490) || (screen instanceof class_481)) {
            return Activity.INVENTORY;
        }
        if ((screen instanceof class_3872) || (screen instanceof class_473)) {
            return Activity.BOOK;
        }
        if (screen instanceof class_7743) return Activity.SIGN;
        if (screen instanceof class_457) return Activity.ADVANCEMENTS;
        if (screen instanceof class_433) return Activity.PAUSE;
        if ((screen instanceof class_3928) || (screen instanceof class_435)) {
            return Activity.LOADING;
        }
        if (screen instanceof class_418) {
            return Activity.NONE;
        }
        // Container screens: modded ones are checked against the screen rules first; a NONE or MAP
        // rule result wins, anything else falls through to the menu-type mapping.
        if (screen instanceof class_465) {
            String className = screen.getClass().getName();
            // Only class names outside net.minecraft. consult the rules. Vanilla class_465 screens
            // go straight to MenuActivities.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            // The menu returned by method_17577 decides the activity, passed together with true.
            return MenuActivities.of(((class_465<?>) screen).method_17577(), true);
        }

        // Own screens, then other vanilla screens, then modded screens by class name.
        String className = screen.getClass().getName();
        // This is checked before the vanilla prefix, so any screen from this package tree counts
        // as SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Any other vanilla screen is SETTINGS when method_25422 returns true, and LOADING
            // otherwise.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Remaining screens are classified by ScreenRules, using the caller's ignored list.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * The text currently in the chat box: the first text field among the screen's children, else the
     * first non-empty text field found by type in the screen's class hierarchy. Returns "" otherwise.
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) return "";
        // The first class_342 child ends the search even when its text is empty, and a null value
        // becomes "".
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String v = ((class_342) child).method_1882();
                return v != null ? v : "";
            }
        }
        // Walks from the screen's class up to, but not including, class_437, so fields declared on
        // class_437 itself are never scanned.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        class_342 box = (class_342) f.get(screen);
                        // A null field or null text moves on to the next field instead of
                        // returning.
                        if (box != null && box.method_1882() != null) return box.method_1882();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // keep trying the remaining fields
                    }
                }
            }
        }
        return "";
    }
}
