/*
 * Maps the client's current state to an Activity. No level or player gives LOADING, no open screen
 * gives NONE, and otherwise the screen's type decides through checks in a fixed order. Chat
 * screens are split by their input text, which chatText reads from the screen's children or,
 * failing that, from a reflective field scan. Container screens go to MenuActivities, but
 * non-vanilla ones are first checked against ScreenRules and the ignored list. Remaining screens
 * fall back by class-name prefix.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_21_10.MenuActivities;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_342;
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
 * GUI context from level + player + open screen.
 */
public final class ScreenDetector {
    private ScreenDetector() {}

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        if (mc.field_1687 == null || mc.field_1724 == null) return Activity.LOADING;
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof class_408) {
            String text = chatText(screen);
            // Any text starting with "/" counts as a command, even a lone "/". Text made only of
            // whitespace counts as empty, so a class_423 screen gives NONE and any other chat
            // screen gives CHAT.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
        }
        // class_408 is tested first, so a chat screen never reaches these later type checks.
        if (screen instanceof class_463 || screen instanceof class_497 || screen instanceof class_3742) return Activity.COMMAND;
        if (screen instanceof class_490 || screen instanceof class_481) return Activity.INVENTORY;
        if (screen instanceof class_3872 || screen instanceof class_473) return Activity.BOOK;
        if (screen instanceof class_7743) return Activity.SIGN;
        if (screen instanceof class_457) return Activity.ADVANCEMENTS;
        if (screen instanceof class_433) return Activity.PAUSE;
        if (screen instanceof class_3928 || screen instanceof class_435) return Activity.LOADING;
        if (screen instanceof class_418) return Activity.NONE;
        if (screen instanceof class_465<?> container) {
            // Non-vanilla container screens are checked against the screen
            // rules first, so they can be ignored or mapped.
            String c = screen.getClass().getName();
            if (!c.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(c, ignoredScreens);
                // Only a NONE or MAP result from the rules takes effect here. Any other result
                // falls through to the container's own mapping.
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.method_17577(), true);
        }

        String c = screen.getClass().getName();
        if (c.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        // A vanilla screen not matched above gives SETTINGS when method_25422 is true, and LOADING
        // otherwise.
        if (c.startsWith("net.minecraft.")) return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        // Any screen from another package is left entirely to the screen rules and the ignored
        // list.
        return ScreenRules.modScreen(c, ignoredScreens);
    }

    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) return "";
        // The first class_342 child wins, and a null text is returned as "".
        for (Object child : screen.method_25396()) {
            if (child instanceof class_342 field) {
                String v = field.method_1882();
                return v != null ? v : "";
            }
        }
        // Fall back to scanning declared fields for the text box.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        class_342 field = (class_342) f.get(screen);
                        if (field != null && field.method_1882() != null) return field.method_1882();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }
        return "";
    }
}
