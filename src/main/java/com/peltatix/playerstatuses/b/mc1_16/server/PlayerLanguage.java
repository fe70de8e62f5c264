/*
 * Reads a player's client locale string through reflection. The lookup is resolved once, lazily,
 * from the first player passed in, and is cached in static fields that every later call reuses. It
 * tries a public String getLanguage() method first. If that fails it tries a declared String field
 * with a known name, and then any instance String field whose value on that first player looks
 * like a locale. Every failure, at resolution or at read time, yields "" rather than an exception.
 */
package com.peltatix.playerstatuses.b.mc1_16.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * The client locale a player reported. Reflective, so a renamed method or
 * field degrades to an empty locale instead of a crash.
 */
public final class PlayerLanguage {
    // Candidate names of the locale field across mappings.
    private static final String[] KNOWN_FIELD_NAMES = {"language", "field_13993", "f_8940_", "field_71148_cg"};

    /**
     * At most one of getter and localeField is used; getter wins when both could apply. volatile
     * lets readers see values published by the synchronized resolve.
     */
    private static volatile Method getter;
    private static volatile Field localeField;
    /**
     * Set true even when nothing was found, so a failed lookup is never retried and of() returns
     * "" from then on.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {
    }

    /** The player's language tag, or {@code ""} when it cannot be read. */
    public static String of(class_3222 player) {
        if (player == null) return "";
        // Unsynchronized fast path; resolve re-checks the flag under the lock, so two threads
        // racing here resolve only once.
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
        if (resolved) return;
        try {
            // getMethod only sees public methods, inherited ones included; a method with a
            // non-String return type falls through to the field search.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Fall back to the field.
        }
        // Fields declared on class_3222 itself, not on its superclasses or on the runtime subclass
        // of the sample.
        Field[] declared = class_3222.class.getDeclaredFields();
        // Names form the outer loop, so the earliest name in KNOWN_FIELD_NAMES wins when several
        // are present.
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
                }
            }
        }
        // Last resort: any short instance string that parses as a locale.
        for (Field f : declared) {
            // The choice depends on the sample's current value: the first field whose value passes
            // looksLikeLocale is kept for every later player.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                if (v instanceof String && looksLikeLocale((String) v)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        resolved = true;
    }

    private static boolean looksLikeLocale(String s) {
        // Example: "en_us" has length 5 and its underscore at index 2, with 2 < 4, so it passes;
        // "en" is too short and "_abc" fails because its underscore is at index 0.
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
