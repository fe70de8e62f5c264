/*
 * Maps the client's world state and open screen to an Activity for auto mode. detect tests in a
 * fixed order: no world or player, no screen, chat, specific screen classes, containers, then
 * class-name rules. The first match wins, so a screen class that passes several tests gets the
 * earliest result. chatText supplies the typed text that splits chat into command, typing and
 * plain chat.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_19.MenuActivities;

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
import net.minecraft.class_498;

/**
 * decides what screen the client has open, for auto (screen-based) mode. typed text
 * is read from the chat screen's edit box, found among its children or by reflection.
 */
public final class ScreenDetector {

    private ScreenDetector() {}

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // if either field is null, the result is LOADING before any screen test runs.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof class_408) {
            String text = chatText(screen);
            // a leading slash takes priority over plain typing, and whitespace-only text counts as
            // empty.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            // class_423 is tested only inside the class_408 branch, so with empty text it reports
            // NONE instead of CHAT.
            return (screen instanceof class_423) ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof class_463 || screen instanceof class_497 || screen instanceof class_3742) {
            return Activity.COMMAND;
        }
        if (screen instanceof class_490 || screen instanceof class_481) {
            return Activity.INVENTORY;
        }
        if (screen instanceof class_3872 || screen instanceof class_473) {
            return Activity.BOOK;
        }
        if (screen instanceof class_498) {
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
        if (screen instanceof class_465<?> container) {
            // before the menu-type map, so a modded container can be mapped to map/
            // ignored by class name. vanilla screens always go through the menu map
            // below, so an entry in the mod-screen list can't silence the inventory.
            String className = screen.getClass().getName();
            // only classes outside net.minecraft. consult ScreenRules here, and its result is used
            // only when it is NONE or MAP; any other result falls through to the menu mapping.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.method_17577(), true);
        }
        String className = screen.getClass().getName();
        // this mod's own screens report SETTINGS.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            // unmatched vanilla screens split on method_25422: true gives SETTINGS and false gives
            // LOADING.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        // any other screen is decided entirely by ScreenRules and the ignore list.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /** current string in the chat screen's edit box, from its children or by reflection. */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) {
            return "";
        }
        // the first class_342 child wins, and a null value becomes an empty string.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String v = ((class_342) child).method_1882();
                return v != null ? v : "";
            }
        }
        // walks from the runtime class up to, but not including, class_437, so fields declared on
        // class_437 itself are never read; the first non-null box with non-null text wins, and a
        // failing field is skipped.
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
        // returns empty rather than null, so detect can call startsWith and trim without a null
        // check.
        return "";
    }
}
