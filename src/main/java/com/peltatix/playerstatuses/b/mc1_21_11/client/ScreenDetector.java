/*
 * Maps whatever screen is open to an Activity for status reporting. detect runs a fixed chain of
 * instanceof checks, where the first match wins. It uses chatText to tell commands, empty chat and
 * typing apart. Screens from outside net.minecraft are passed to ScreenRules together with the
 * caller's ignore list. Container screens otherwise fall through to MenuActivities.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_21_11.MenuActivities;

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
 * Deduce la {@link Activity} que corresponde a la pantalla que Minecraft tiene
 * abierta en ese instante. Cubre las pantallas vanilla y se apoya en las reglas de
 * {@link ScreenRules} para clasificar las de otros mods.
 */
public final class ScreenDetector {

    private ScreenDetector() {
    }

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // While the world or the player is missing, the activity is LOADING whatever screen is
        // open.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }
        if (screen instanceof class_408) {
            // "/help" gives COMMAND. Blank or whitespace-only text gives CHAT, or NONE when the
            // screen is also a class_423. Any other text, such as "hi", gives TYPING.
            String text = chatText(screen);
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (text.trim().isEmpty()) {
                return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
            }
            return Activity.TYPING;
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
        // Because of the order, the specific instanceof tests above take precedence over this
        // generic container branch.
        if (screen instanceof class_465<?> container) {
            String className = screen.getClass().getName();
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                // Only NONE or MAP from the rules override here; any other rule result falls
                // through to classification by the container's method_17577.
                if (modAct == Activity.NONE || modAct == Activity.MAP) {
                    return modAct;
                }
            }
            return MenuActivities.of(container.method_17577(), true);
        }
        String className = screen.getClass().getName();
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            // Las pantallas propias del mod cuentan como configuración.
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            // For remaining vanilla screens, method_25422 alone decides between SETTINGS and
            // LOADING.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        // Non-container screens from other mods are classified entirely by the rules, with the
        // ignore list.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: it returns "" for a screen that isn't a class_408 or has no readable
     * text field.
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) {
            return "";
        }
        // The first class_342 child wins, even if its text is null.
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String v = ((class_342) child).method_1882();
                return v != null ? v : "";
            }
        }
        // Si el EditBox no figura entre los hijos, se busca como campo por reflexión.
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
                        // try the next field
                    }
                }
            }
        }
        return "";
    }
}
