/*
 * Reads a player's locale string by reflection for StatusCommand replies and VanillaBridge tab
 * text. The first of() call runs resolve() under a lock to choose either a public String
 * getLanguage method or a String field of class_3222. Later calls reuse that choice through the
 * volatile statics and only read the value. Any failure yields an empty string.
 */
package com.peltatix.playerstatuses.b.mc1_17.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * Mapping-independent access to a player's locale (e.g. "fr_fr"). The accessor is resolved
 * once via reflection, defensively, and degrades to "" on any failure (caller falls back to
 * the configured language). The value itself is read fresh on every call.
 */
public final class PlayerLanguage {
    // Candidate field names across mappings. Order = resolution preference; first String match wins.
    private static final String[] KNOWN_FIELD_NAMES =
            {"language", "field_13993", "f_8940_", "field_71148_cg"};

    private static volatile Method getter;     // non-null when exposed as a method
    private static volatile Field localeField; // non-null when read as a String field
    /**
     * Set true once resolution has been tried, whether or not it found anything, so a failed
     * lookup is never repeated.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {
    }

    public static String of(class_3222 player) {
        if (player == null) {
            return "";
        }
        // Unsynchronized fast path; resolve() checks again under its lock, so two first callers
        // resolve only once.
        if (!resolved) {
            resolve(player);
        }
        try {
            if (getter != null) {
                Object v = getter.invoke(player);
                return v == null ? "" : v.toString();
            }
            if (localeField == null) {
                return "";
            }
            Object v = localeField.get(player);
            return v == null ? "" : v.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    private static synchronized void resolve(class_3222 sample) {
        if (resolved) {
            return;
        }
        try {
            // getMethod searches the public methods of the runtime class, inherited ones included.
            // A getLanguage that returns anything but String falls through to the field search.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // no such method -> field path
        }
        // Only fields declared directly on class_3222 are searched, not those of its superclasses.
        Field[] declared = class_3222.class.getDeclaredFields();
        // (1) known field names, in preference order
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (!Modifier.isStatic(f.getModifiers())
                        && f.getType() == String.class && name.equals(f.getName())) {
                    try {
                        f.setAccessible(true);
                        localeField = f;
                        resolved = true;
                        return;
                    } catch (RuntimeException | LinkageError ignored) {
                        // can't gain access; keep scanning
                    }
                }
            }
        }
        // (2) fallback: the first non-static String field whose current value looks like a locale
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                // The choice rests on this one sample's value at resolution time and then applies
                // to every player. A sample whose locale is empty at that moment can leave the
                // field unresolved for good.
                if (v instanceof String && looksLikeLocale((String) v)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // keep scanning
            }
        }
        // unresolved: getter/localeField stay null -> of() returns "" every call (degrade)
        resolved = true;
    }

    private static boolean looksLikeLocale(String s) {
        // Accepts 4 to 16 characters with an underscore at index 2 or later that is not the last
        // character. "fr_fr" has it at 2, below 4, so it passes; "abc_" has it last and fails.
        if (s.length() < 4 || s.length() > 16) {
            return false;
        }
        int u = s.indexOf('_');
        return u >= 2 && u < s.length() - 1;
    }
}
