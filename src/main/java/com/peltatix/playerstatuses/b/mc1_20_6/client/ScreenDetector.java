/*
 * Maps the currently open screen to an Activity, first by an ordered chain of instanceof checks
 * and then by class name for screens none of them match. No world or player means LOADING, and no
 * screen means NONE. Chat screens are classified by the text typed so far, which chatText reads.
 * Container screens are classified by MenuActivities from their menu, after the ignore rules get a
 * chance to override screens outside the net.minecraft. package. The first matching branch wins.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_20_6.MenuActivities;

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

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // Checked first so nothing below runs before both fields are set.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof class_408) {
            String text = chatText(screen);
            // A leading slash wins even when nothing follows it. Otherwise any non-whitespace text
            // means TYPING: " hi" gives TYPING, while "   " falls through.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // Empty chat on a class_423 screen reports NONE rather than CHAT.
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
        // Container screens: for non-vanilla ones, consult the ignore list first;
        // a NONE or MAP result wins, otherwise classify by the screen's menu.
        if (screen instanceof class_465<?> container) {
            String className = screen.getClass().getName();
            // Vanilla containers skip ScreenRules entirely. For other containers, any modScreen
            // result except NONE or MAP is discarded in favour of the menu classification.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.method_17577(), true);
        }
        // Screens that aren't container menus: classify by class name.
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS; // our own settings/picker screens
        }
        // Other vanilla screens: closable with Escape reads as SETTINGS,
        // otherwise as LOADING.
        if (className.startsWith("net.minecraft.")) {
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Any other mod screen is classified by the screen rules, honouring the
        // ignore list.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Returns "" for non-class_408 screens and when no text field yields text, so it never returns
     * null.
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) {
            return "";
        }
        // The first class_342 among the children wins, even if it is empty.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String v = ((class_342) child).method_1882();
                return v != null ? v : "";
            }
        }

        // Fall back to any text-field typed member of the screen's class hierarchy.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        class_342 box = (class_342) f.get(screen);
                        if (box != null && box.method_1882() != null) {
                            return box.method_1882();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
