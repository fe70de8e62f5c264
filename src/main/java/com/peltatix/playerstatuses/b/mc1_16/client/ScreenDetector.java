/*
 * Maps the client's current screen to an Activity through ordered checks, so their order decides
 * the result. First come world and player presence and a null screen. Then chat text separates
 * commands, typing and idle chat, and a fixed list of screen types follows. class_465 screens come
 * next, resolved by mod rules and then by their menu. The rest are resolved by class-name prefix.
 * chatText is public and reads the chat input either from child widgets or from fields found by
 * reflection.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.ScreenRules;
import com.peltatix.playerstatuses.b.mc1_16.MenuActivities;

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
 * Lee el screen actual y devuelve la {@link Activity} correspondiente. Sin estado (la lista de
 * screens de mods ignorados se pasa como argumento).
 *
 * Los screens con slots se distinguen por su menú (MenuActivities).
 */
public final class ScreenDetector {
    private ScreenDetector() {
    }

    public static Activity detect(class_310 mc, List<String> ignoredScreens) {
        // If either field is null, the result is LOADING before the screen is even looked at.
        if (mc.field_1687 == null || mc.field_1724 == null) return Activity.LOADING;
        class_437 screen = ClientAccess.screen(mc);
        if (screen == null) return Activity.NONE;

        if (screen instanceof class_408) {
            String text = chatText(screen);
            // Any text starting with "/", even "/" alone, is a command. Text made only of
            // whitespace counts as empty.
            if (text.startsWith("/")) return Activity.COMMAND;
            if (!text.trim().isEmpty()) return Activity.TYPING;
            // Empty text gives NONE on class_423 screens and CHAT on other class_408 screens.
            return (screen instanceof class_423) ? Activity.NONE : Activity.CHAT;
        }
        if (screen instanceof class_463
                || screen instanceof class_497
                || screen instanceof class_3742) return Activity.COMMAND;
        if (screen instanceof class_490 || screen instanceof class_481) return Activity.INVENTORY;
        if (screen instanceof class_3872 || screen instanceof class_473) return Activity.BOOK;
        if (screen instanceof class_498) return Activity.SIGN;
        if (screen instanceof class_457) return Activity.ADVANCEMENTS;
        if (screen instanceof class_433) return Activity.PAUSE;
        if (screen instanceof class_3928 || screen instanceof class_435) return Activity.LOADING;
        if (screen instanceof class_418) return Activity.NONE;

        if (screen instanceof class_465) {
            class_465<?> container = (class_465<?>) screen;
            // Screens de mods: las reglas pueden ignorarlos (NONE) o marcarlos como mapa (MAP);
            // cualquier otro caso se resuelve por el menú.
            String className = screen.getClass().getName();
            // Rules are only consulted for classes outside the net.minecraft. prefix. Any rule
            // result other than NONE or MAP is ignored here, and the menu decides.
            if (!className.startsWith("net.minecraft.")) {
                Activity modAct = ScreenRules.modScreen(className, ignoredScreens);
                if (modAct == Activity.NONE || modAct == Activity.MAP) return modAct;
            }
            return MenuActivities.of(container.method_17577(), true);
        }

        String className = screen.getClass().getName();
        // Screens propios del mod (ajustes).
        if (className.startsWith("com.peltatix.playerstatuses.")) return Activity.SETTINGS;
        // Otro screen vanilla no mapeado arriba: según pause o no.
        if (className.startsWith("net.minecraft.")) {
            // Screens with the net.minecraft. prefix that no earlier check matched depend only on
            // method_25422.
            return screen.method_25422() ? Activity.SETTINGS : Activity.LOADING;
        }
        // All remaining screens are decided entirely by ScreenRules.
        return ScreenRules.modScreen(className, ignoredScreens);
    }

    /**
     * Lee el texto del campo de entrada del chat, para distinguir comandos de mensajes.
     * Solo aplica al screen de chat; en otro caso devuelve "".
     */
    public static String chatText(class_437 screen) {
        if (!(screen instanceof class_408)) return "";
        // The first class_342 child wins, and a null value is returned as "".
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_342) {
                String value = ((class_342) child).method_1882();
                return (value == null) ? "" : value;
            }
        }
        // Fallback that walks fields declared from the runtime class up to, but not including,
        // class_437. The first non-null text wins, and a failure on one field moves on to the
        // next.
        for (Class<?> c = screen.getClass(); c != null && c != class_437.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (class_342.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        class_342 box = (class_342) f.get(screen);
                        if (box != null && box.method_1882() != null) return box.method_1882();
                    } catch (ReflectiveOperationException | RuntimeException ignored) {
                        // Reflexión best-effort: se sigue con el siguiente campo.
                    }
                }
            }
        }
        // With no input found, detect treats the chat as empty.
        return "";
    }
}
