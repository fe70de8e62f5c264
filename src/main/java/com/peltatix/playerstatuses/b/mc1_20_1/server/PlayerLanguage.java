/*
 * Reads a player's client locale string by reflection, finding the member once on first use and
 * reusing it for every later player. of() triggers the one-time synchronized resolve(), which
 * tries a public String getter, then a named String field on class_3222, then the first String
 * field whose value on the sample player looks like a locale. The choice is kept in shared static
 * fields. Every failure, including finding nothing, yields an empty string rather than an
 * exception.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * Read a player's Minecraft client language ({@code en_us}, {@code de_de}, …)
 * server-side without a hard compile-time dep on the field name. Tries a
 * {@code getLanguage()} accessor first; if that's not present, looks for a
 * {@code String} field with one of the known names, and finally scans
 * {@link class_3222} for a {@code String} field whose value looks like a
 * Minecraft locale.
 */
public final class PlayerLanguage {

    /** Known names of the player's language field across mappings. */
    private static final String[] KNOWN_FIELD_NAMES = {
            "language",
            "field_13993",
            "f_8940_",
            "field_71148_cg",
    };

    /**
     * At most one of getter and localeField is set; if both stay null after resolution, of()
     * always returns an empty string.
     */
    private static volatile Method getter;
    private static volatile Field localeField;
    /**
     * Written after getter or localeField, so a reader that sees it true through the volatile read
     * also sees the chosen member.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {}

    public static String of(class_3222 player) {
        if (player == null) return "";
        // Skips the synchronized call once resolution has finished; resolve() rechecks the flag
        // inside the lock, so only the first caller scans.
        if (!resolved) resolve(player);
        try {
            if (getter != null) {
                Object v = getter.invoke(player);
                return v == null ? "" : v.toString();
            }
            if (localeField == null) return "";
            Object v = localeField.get(player);
            return v == null ? "" : v.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return "";
        }
    }

    private static synchronized void resolve(class_3222 sample) {
        if (resolved) return;
        try {
            // getMethod sees only public methods, including inherited ones; a getLanguage with any
            // other return type is ignored and the field search runs.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // fall through to field lookup
        }

        Field[] declared = class_3222.class.getDeclaredFields();
        // Names drive the outer loop, so the array order sets priority rather than declaration
        // order; only fields declared directly on class_3222 are searched.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() != String.class) continue;
                if (!name.equals(f.getName())) continue;
                try {
                    f.setAccessible(true);
                    localeField = f;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    // try next
                }
            }
        }

        // Last resort: only accept fields that actually hold a Minecraft locale.
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                // The match is judged on this one sample's current values and is then used for
                // every player, so any other String field holding a locale-shaped value on the
                // sample would be kept instead.
                if (v instanceof String s && looksLikeLocale(s)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // try next
            }
        }

        // Permanently give up — better to return "" than the wrong field.
        resolved = true;
    }

    /** True for {@code ll_cc} locale-shaped strings. */
    private static boolean looksLikeLocale(String s) {
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        // The underscore needs at least two characters before it and one after: "en_us" has length
        // 5 and underscore index 2, so it passes, while "abc_" fails because index 3 is the last
        // position.
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
