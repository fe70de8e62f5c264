/*
 * Looks up a player's language string by reflection and caches how to read it. The first call to
 * of() runs resolve() on that player, which settles once on either a String-returning getLanguage
 * method or a single String instance field. Every later call reuses that choice for all players.
 * The volatile fields let of() skip the synchronized resolve once resolved is true.
 */
package com.peltatix.playerstatuses.b.mc1_18.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * Reads a player's reported language from Minecraft internals. A {@code getLanguage}
 * getter is tried first, then known field names, and last any String field whose
 * <em>value</em> looks like a locale code such as {@code "en_us"}.
 */
public final class PlayerLanguage {

    /** Known names of the player's language field; the heuristic fallback covers the rest. */
    private static final String[] KNOWN_FIELD_NAMES = {
            "language",
            "field_13993",
            "f_8940_",
            "field_71148_cg"
    };

    /**
     * Set only when getLanguage exists and returns String; it then takes precedence over
     * localeField in of().
     */
    private static volatile Method getter;
    private static volatile Field localeField;
    /**
     * Becomes true even when no source is found, so later calls return "" without searching again.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {}

    /** The player's language (minecraft locale code), or {@code ""} if unreadable. Never throws. */
    public static String of(class_3222 player) {
        if (player == null) return "";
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
        // Re-checked inside the lock because two threads can both see resolved as false in of();
        // the second must not redo the search.
        if (resolved) return;
        try {
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Not exposed as a getter; fall through to field lookup.
        }

        // Fields come from class_3222 itself, not from the sample's runtime class, so fields
        // declared only in a subclass are never candidates.
        Field[] declared = class_3222.class.getDeclaredFields();
        // Pass 1 — known names.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
                if (!name.equals(f.getName())) continue;
                try {
                    f.setAccessible(true);
                    localeField = f;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    // Not accessible; try the next candidate.
                }
            }
        }
        // Pass 2 — heuristic: an instance String field whose value looks like a minecraft locale.
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                // Judged on this one sample: the first field whose current value passes
                // looksLikeLocale is then read for every player.
                Object v = f.get(sample);
                if (v instanceof String && looksLikeLocale((String) v)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Continue scanning.
            }
        }
        resolved = true;
    }

    /** True for "en_us"-shaped values: a short {@code xx_yy} code. */
    private static boolean looksLikeLocale(String s) {
        // Example: "en_us" has length 5 and its underscore at index 2, which is at least 2 and
        // before the last index 4, so it passes; "eng_" fails because its underscore is the last
        // character.
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
