/*
 * Classifies the open screen into an Activity. It first checks the client's world and player, then
 * the chat draft, then a fixed series of class type tests, then container screens, and finally the
 * screen's class name. The first matching test wins, so the order of the checks decides the result
 * for screens that match more than one. Screens outside the net.minecraft. package are passed to
 * ScreenRules together with the caller's ignoredScreens list. chatText is public and reads the
 * chat draft from the screen's child list, or by reflection when the child list has none.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_17.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Maps the currently open screen to the player's activity.
 */
public final class ScreenDetector {
    private ScreenDetector() {}

    public static Activity detect(net.minecraft.class_310 mc, List<String> ignoredScreens) {
        // Without both the world and the player the result is LOADING, whatever screen is open.
        if (mc.field_1687 == null || mc.field_1724 == null) return Activity.LOADING;
        net.minecraft.class_437 screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        // Typing and the slash command share the chat screen: a slash draft means command mode.
        if (screen instanceof net.minecraft.class_408) {
            String text = chatText(screen);
            // A draft starting with "/" means COMMAND, and any non-blank draft means TYPING; a
            // whitespace-only draft counts as empty.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // An empty draft counts as NONE on class_423 and as CHAT on other class_408 screens.
            return screen instanceof net.minecraft.class_423 ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof net.minecraft.class_463
                || screen instanceof net.minecraft.class_497
                || screen instanceof net.minecraft.class_3742) return Activity.COMMAND;
        if (screen instanceof net.minecraft.class_490
                || screen instanceof net.minecraft.class_481) return Activity.INVENTORY;
        if (screen instanceof net.minecraft.class_3872
                || screen instanceof net.minecraft.class_473) return Activity.BOOK;
        if (screen instanceof net.minecraft.class_498) return Activity.SIGN;
        if (screen instanceof net.minecraft.class_457) return Activity.ADVANCEMENTS;
        if (screen instanceof net.minecraft.class_433) return Activity.PAUSE;
        if (screen instanceof net.minecraft.class_3928
                || screen instanceof net.minecraft.class_435) return Activity.LOADING;
        if (screen instanceof net.minecraft.class_418) return Activity.NONE;
        // For non-vanilla container classes, ScreenRules is consulted first, but only its NONE or
        // MAP results override the menu-based answer.
        if (screen instanceof net.minecraft.class_465<?> container) {
            String className = screen.getClass().getName();
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            // Any other container is classified by MenuActivities from the object that
            // method_17577 returns.
            return MenuActivities.of(container.method_17577(), true);
        }
        // Class-name fallback: our own config screens surface as SETTINGS, remaining internal
        // client screens as SETTINGS or LOADING, and any other (mod) screen goes through the
        // user's custom rules.
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Remaining vanilla screens become SETTINGS when method_25422 returns true and LOADING
            // otherwise.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** A chat screen's typed text via its edit box field, or "" when unreadable or not chat. */
    public static String chatText(net.minecraft.class_437 screen) {
        if (!(screen instanceof net.minecraft.class_408)) return "";
        // The first class_342 among the screen's children supplies the text, and a null value
        // reads as "".
        for (net.minecraft.class_364 child : screen.method_25396()) {
            if (child instanceof net.minecraft.class_342) {
                String v = ((net.minecraft.class_342) child).method_1882();
                return v != null ? v : "";
            }
        }
        // The reflection fallback walks from the runtime class up to, but not including,
        // class_437. It returns the first field holding a box with non-null text and moves on to
        // the next field on any error.
        for (Class<?> c = screen.getClass(); c != null && c != net.minecraft.class_437.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (net.minecraft.class_342.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        net.minecraft.class_342 box = (net.minecraft.class_342) f.get(screen);
                        if (box != null && box.method_1882() != null) return box.method_1882();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {}
                }
            }
        }
        return "";
    }
}
