/*
 * Classifies the client's current screen into an Activity. detect reports LOADING without a world
 * or player and NONE without a screen. Otherwise it tests the screen against a fixed order of
 * instanceof checks, splitting chat drafts into command, typing or chat. Container screens defer
 * to MenuActivities, with ScreenRules consulted for containers outside the vanilla package, and
 * any remaining screens are sorted by package name. chatText supplies the chat draft, first from
 * the screen's children and then from any field holding an input box.
 */
package com.peltatix.playerstatuses.b.mc1_21_8.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_21_8.MenuActivities;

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
     * ignoredScreens is only forwarded to ScreenRules.modScreen, so it never affects screens in
     * the net.minecraft package.
     */
    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        // class_423 is tested inside this branch, so it reaches NONE only when its draft is blank.
        if (screen instanceof class_408) {
            // A draft starting with "/" is a command, any other non-blank draft is typing.
            String draft = chatText(screen);
            // For example, "/tp" gives COMMAND, "  hi" gives TYPING, and "   " falls through to
            // the chat result.
            if (draft.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!draft.trim().isEmpty()) {
                return Activity.TYPING;
            }
            return (screen instanceof class_423)
                    ? Activity.NONE : Activity.CHAT;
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
        // Reached only by containers that none of the checks above matched.
        if (screen instanceof class_465<?> containerScreen) {
            // A modded container that the rules mark as ignored (NONE) or as MAP keeps that result;
            // otherwise the menu type decides.
            String screenClass = screen.getClass().getName();
            // For example, a rule result of INVENTORY for a modded container is dropped here, and
            // MenuActivities decides instead.
            if (!screenClass.startsWith("net.minecraft.")) {
                Activity modActivity = ScreenRules.modScreen(screenClass, ignoredScreens);
                if (modActivity == Activity.NONE || modActivity == Activity.MAP) {
                    return modActivity;
                }
            }
            // The screen's menu, not its class, picks the activity here.
            return MenuActivities.of(containerScreen.method_17577(), true);
        }
        // This mod's own screens are recognized by package; other vanilla screens count as settings
        // or loading, and modded screens go through the screen rules.
        String screenClass = screen.getClass().getName();
        if (screenClass.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (screenClass.startsWith("net.minecraft.")) {
            // The boolean from method_25422 picks between SETTINGS and LOADING.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(screenClass, ignoredScreens);
    }

    /** The current text of the chat input box, or an empty string. */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) {
            return "";
        }
        // Direct children are searched first; the first class_342 found is used even if others
        // exist, and null text maps to empty.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342 input) {
                String draft = input.method_1882();
                return draft != null ? draft : "";
            }
        }
        // The input box may be kept only in a field (e.g. by chat mods): look it up reflectively.
        Class<?> type = screen.getClass();
        // Walks from the concrete class up to, but not including, class_437, so fields declared
        // there are never read.
        while (type != null && type != class_437.class) {
            for (Field field : type.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        class_342 box = (class_342) field.get(screen);
                        // A null box or null text does not end the search; later fields and
                        // superclasses are still tried.
                        if (box != null && box.method_1882() != null) {
                            return box.method_1882();
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
            type = type.getSuperclass();
        }
        return "";
    }
}
