/*
 * Classifies whatever client screen is open into an Activity for the player's status. It goes from
 * no world to chat contents, to specific screen types, to container menus and finally to
 * class-name rules. Chat is classified by reading the chat box text, either from the screen's
 * children or through reflection on its fields. Mod screens that are not containers are passed to
 * ScreenRules with the caller's list of ignored screens.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_18.MenuActivities;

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

/** Maps the open client screen to an {@link Activity}. */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    /**
     * Checks run in order and the first match wins, so the specific screen types are tested before
     * the general class_465 branch and the class-name fallbacks.
     */
    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // With no world or no player loaded, the client counts as loading whatever screen is open.
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return Activity.LOADING;
        }

        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) {
            return Activity.NONE;
        }

        if (screen instanceof class_408) {
            String text = chatText(screen);
            // A leading slash counts as a command even if nothing follows it. Text made only of
            // whitespace, such as a single space, counts as empty. An empty class_423 then gives
            // NONE and any other empty chat gives CHAT.
            if (text.startsWith("/")) {
                return Activity.COMMAND;
            }
            if (!text.trim().isEmpty()) {
                return Activity.TYPING;
            }
            return screen instanceof class_423 ? Activity.NONE : Activity.CHAT;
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
            // Modded container screens: a rule resolving to NONE or MAP wins over the menu type.
            String className = screen.getClass().getName();
            // Only containers from outside net.minecraft. consult the rules, and only a NONE or
            // MAP result overrides the menu-based activity. Any other rule result is ignored in
            // favour of MenuActivities.
            if (!className.startsWith("net.minecraft.")) {
                Activity ruled = ScreenRules.modScreen(className, ignoredScreens);
                if (ruled == Activity.NONE || ruled == Activity.MAP) {
                    return ruled;
                }
            }
            return MenuActivities.of(container.method_17577(), true);
        }
        String className = screen.getClass().getName();
        // The mod's own screens always count as settings.
        if (className.startsWith("com.peltatix.playerstatuses.")) {
            return Activity.SETTINGS;
        }
        if (className.startsWith("net.minecraft.")) {
            // Any other vanilla screen gives SETTINGS when method_25422 returns true, otherwise
            // LOADING.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Returns "" for non-chat screens and when no text box can be found, so the result is never
     * null. The first class_342 child wins, even when its value is null.
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) {
            return "";
        }

        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342 box) {
                String value = box.method_1882();
                return value == null ? "" : value;
            }
        }

        // No text field among the children: look for one in the screen's fields.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            // Walks each class from the concrete screen up to, but not including, class_437. A
            // null box, a null value or a reflection failure moves on to the next field.
            for (Field field : c.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        class_342 box = (class_342) field.get(screen);
                        if (box != null) {
                            String value = box.method_1882();
                            if (value != null) {
                                return value;
                            }
                        }
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                    }
                }
            }
        }

        return "";
    }
}
