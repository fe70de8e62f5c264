/*
 * Finds once per JVM how to read the client language off a class_3222, then reads it on every
 * call. of() runs resolve() with the first non-null player it sees. resolve() fills getter or
 * localeField and then sets resolved. Later reads use only whichever of the two was cached. The
 * shared fields are volatile and resolve() is synchronized, so only one caller performs the
 * search, and every failure ends in an empty string rather than an exception.
 */
package com.peltatix.playerstatuses.b.mc1_19.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * Reads a player's client language from the vanilla
 * {@link net.minecraft.class_3222} instance, version-tolerantly.
 *
 * <p>All reads are reflection passes. Resolution order:</p>
 * <ol>
 *   <li>A zero-arg {@code getLanguage()} method returning {@code String},
 *       if one exists.</li>
 *   <li>A declared {@code String} field matching a known field name
 *       (see {@link #KNOWN_FIELD_NAMES}).</li>
 *   <li>The first declared {@code String} whose value looks like a
 *       locale tag ({@code "xx_xx"}).</li>
 *   <li>Empty string as the default.</li>
 * </ol>
 *
 * <p>Lookup itself is cached by {@link #resolve(net.minecraft.class_3222)}
 * so later reads only pay the getter call or field read.</p>
 */
public final class PlayerLanguage {
    /** Candidate names of the language field on {@link net.minecraft.class_3222}
     *  across mappings. Only non-static {@code String} fields are accepted. */
    private static final String[] KNOWN_FIELD_NAMES = {
            "language",
            "field_13993",
            "f_8940_",
            "field_71148_cg",
    };

    /** Resolved zero-arg getter, or null if none. Cached forever;
     *  the version mapping is fixed for the JVM's lifetime. */
    private static volatile Method getter;
    /** Resolved backing field, used when no zero-arg getter is
     *  available. Cached forever. */
    private static volatile Field localeField;
    /** Set once the resolver ran (success or final fallback). */
    private static volatile boolean resolved;

    private PlayerLanguage() {}

    /** The player's client language tag. Empty when it can't be read
     *  or the player is null. Never null. */
    public static String of(class_3222 player) {
        // Null players return before resolution, so a null sample never reaches resolve().
        if (player == null) return "";
        // This check takes no lock; resolve() repeats it under the lock, so concurrent first calls
        // still search only once.
        if (!resolved) resolve(player);
        try {
            // resolve() sets at most one of getter and localeField, and the getter is tried first.
            if (getter != null) {
                Object value = getter.invoke(player);
                return value == null ? "" : value.toString();
            }
            // Both null means resolve() found nothing; every later call returns empty here without
            // searching again.
            if (localeField == null) return "";
            Object value = localeField.get(player);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** Resolve and cache the getter / field, once, using the first
     *  player instance seen. */
    private static synchronized void resolve(class_3222 sample) {
        if (resolved) return;
        // 1) Zero-arg getter, if the runtime exposes one.
        try {
            // getMethod sees only public methods, inherited ones included; a getLanguage with any
            // other return type is ignored and the field search runs.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // getLanguage isn't on every version; the field path below covers those.
        }

        // Fields come from class_3222 itself, not from the sample's runtime class, so fields
        // declared on a subclass or superclass are not considered.
        Field[] declared = class_3222.class.getDeclaredFields();

        // 2) Known name match, with String-type guard.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field field : declared) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (field.getType() != String.class) continue;
                if (!name.equals(field.getName())) continue;
                try {
                    // If setAccessible throws, the catch moves on to the next field and then to
                    // the next name.
                    field.setAccessible(true);
                    localeField = field;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    // Not accessible; fall through.
                }
            }
        }

        // 3) Pattern fallback: first declared String whose value looks like
        //    a locale tag.
        for (Field field : declared) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            if (field.getType() != String.class) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(sample);
                if (!(value instanceof String text) || !looksLikeLocale(text)) continue;
                localeField = field;
                resolved = true;
                return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Unreadable; skip and try the next candidate.
            }
        }

        // 4) Default to empty.
        resolved = true;
    }

    private static boolean looksLikeLocale(String s) {
        // 4 to 16 characters, with an underscore after at least two
        // characters and something after it.
        if (s.length() < 4 || s.length() > 16) return false;
        // For "en_us" the length is 5 and the underscore is at 2, which is >= 2 and < 4, so it
        // passes; "e_us" fails with the underscore at 1, and "en_" fails on length.
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
