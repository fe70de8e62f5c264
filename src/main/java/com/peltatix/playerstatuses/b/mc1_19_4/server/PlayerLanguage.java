/*
 * Reads a player's client language tag by reflection and returns "" whenever it cannot. The first
 * call to of works out how to read it, under a lock: a public getLanguage() returning String, then
 * a String field declared on class_3222 with one of the known names, then any such field whose
 * current value has the shape of a locale. Whatever that first call finds is cached in the static
 * fields and used for every later player. If nothing is found, of returns "" for good.
 */
package com.peltatix.playerstatuses.b.mc1_19_4.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * The client language a player's game has selected, e.g. {@code "de_de"}, read from
 * the server's per-player state.
 *
 * <p>The field/method name differs across mappings and versions, so the accessor is
 * resolved defensively: try a {@code getLanguage()} accessor, then the known field
 * names, then finally a heuristic scan for a locale-shaped {@code String} field.
 * Everything is guarded — if the language cannot be read it degrades to {@code ""}
 * rather than crashing.
 */
public final class PlayerLanguage {

    /** Candidate names of the client-language field across mappings. */
    private static final String[] KNOWN_FIELD_NAMES = {"language", "field_13993", "f_8940_", "field_71148_cg"};

    /** {@code getLanguage()} on the player class, when it exists. */
    private static volatile Method getter;
    /** The resolved locale field, when no getter exists. */
    private static volatile Field localeField;
    /**
     * Written last in each branch of resolve, after getter or localeField. Because it is volatile,
     * a thread that sees true also sees the chosen accessor.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {}

    /** The player's language tag (e.g. {@code "de_de"}) or {@code ""} if it cannot be read. */
    public static String of(class_3222 player) {
        if (player == null) return "";
        // Only the first caller pays for the lookup; the synchronized resolve re-checks the flag,
        // so concurrent first calls resolve once.
        if (!resolved) resolve(player);
        try {
            if (getter != null) {
                Object value = getter.invoke(player);
                return value == null ? "" : value.toString();
            }
            if (localeField == null) return "";
            Object value = localeField.get(player);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static synchronized void resolve(class_3222 sample) {
        // Second check inside the lock: a thread that waited here finds the work already done.
        if (resolved) return;
        // 1) The accessor, by name — no field lookup needed.
        try {
            // getMethod looks at the runtime class and its public inherited methods. A getLanguage
            // that returns anything other than String is ignored.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        // 2) A known name for the client-language field, type String, declared on the player.
        Field[] declared = class_3222.class.getDeclaredFields();
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                if (!name.equals(f.getName())) continue;
                // If setAccessible fails for a matching field, the search goes on with the
                // remaining names.
                try {
                    f.setAccessible(true);
                    localeField = f;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {}
            }
        }
        // 3) Heuristic: any String field whose current value looks like a locale (xx_xx).
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                if (v instanceof String && looksLikeLocale((String) v)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
        }
        // Marking it resolved even on failure stops every later call from repeating the reflective
        // scan.
        resolved = true; // give up; of() will return ""
    }

    /** Rough shape of a language tag: 4–16 chars, an underscore after at least two chars and before the end. */
    private static boolean looksLikeLocale(String s) {
        // Worked examples: "en_us" (length 5, underscore at 2, and 2 < 4) passes. "a_bcd"
        // (underscore at 1) and "abcd_" (underscore at the last index) fail. A string without '_'
        // gives -1 and fails.
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
