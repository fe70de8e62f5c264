/*
 * Maps the currently open screen to an Activity by checking, in order: world readiness, specific
 * screen classes, container screens, and finally the screen's class name. Chat screens are
 * classified by the text in their edit box, read from the child widgets or, failing that, by
 * reflection over fields. Unknown non-vanilla screens are resolved by ScreenRules using the
 * caller's ignore list.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_20_1.MenuActivities;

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
    private ScreenDetector() {}

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // A missing level or player counts as loading before any screen is examined.
        if (mc.field_1687 == null || mc.field_1724 == null) return Activity.LOADING;
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;
        // The text checks run before the class_423 check, so a class_423 with text typed in still
        // reports COMMAND or TYPING, and only an empty one reports NONE.
        if (screen instanceof class_408) {
            // a leading "/" means a command is being typed
            String text = chatText(screen);
            if (text.startsWith("/")) return Activity.COMMAND;
            // Text made only of whitespace counts as empty.
            if (!text.trim().isEmpty()) return Activity.TYPING;
            if (screen instanceof class_423) return Activity.NONE;
            return Activity.CHAT;
        }
        if (screen instanceof class_463 || screen instanceof class_497 || screen instanceof class_3742) return Activity.COMMAND;
        if (screen instanceof class_490 || screen instanceof class_481) return Activity.INVENTORY;
        if (screen instanceof class_3872 || screen instanceof class_473) return Activity.BOOK;
        if (screen instanceof class_7743) return Activity.SIGN;
        if (screen instanceof class_457) return Activity.ADVANCEMENTS;
        if (screen instanceof class_433) return Activity.PAUSE;
        if (screen instanceof class_3928 || screen instanceof class_435) return Activity.LOADING;
        if (screen instanceof class_418) return Activity.NONE;

        // Container screens: mod rules first, then the menu type.
        if (screen instanceof class_465) {
            String containerName = screen.getClass().getName();
            if (!containerName.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(containerName, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct; // ignored mod screen or a recognised map
            }
            return MenuActivities.of(((class_465<?>) screen).method_17577(), true);
        }

        // Our own screens count as settings; other screens are classified by origin.
        String className = screen.getClass().getName();
        // Matched by package prefix, so every class under that package counts, including ones that
        // aren't settings screens.
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        if (className.startsWith("net.minecraft.")) {
            // Other vanilla screens: settings if they pause the game, otherwise loading
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Never returns null: a non-class_408 screen, or one with no readable edit box, gives "". The
     * first class_342 child wins, even when its text is empty.
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) return "";
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String v = ((class_342) child).method_1882();
                return v != null ? v : "";
            }
        }
        // Fallback: scan the class hierarchy for an edit box field.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!class_342.class.isAssignableFrom(f.getType())) continue;
                try {
                    f.setAccessible(true);
                    class_342 box = (class_342) f.get(screen);
                    if (box != null && box.method_1882() != null) return box.method_1882();
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // access denied / module restrictions: keep looking
                }
            }
        }
        return "";
    }
}
