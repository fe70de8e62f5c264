/*
 * Finds a player's client locale string by reflection and caches how it was found. The search over
 * methods and fields runs once per JVM, and each later call is a single invoke or field read. of
 * triggers resolve lazily with the first non-null player. Every failure, whether during the lookup
 * or during a read, becomes the empty string rather than an exception.
 */
package com.peltatix.playerstatuses.b.forge_1_18.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a player's Minecraft client locale (e.g. {@code "ko_kr"}) from a {@link ServerPlayer},
 * without compiling against any particular MC version's mappings.
 *
 * <p>Resolution order:
 * <ol>
 *   <li>A public {@code getLanguage()} method returning {@code String}.</li>
 *   <li>A {@code String} instance field with one of the known names.</li>
 *   <li>The first {@code String} instance field whose runtime value looks like a locale.</li>
 * </ol>
 *
 * <p>Returns the empty string when no path resolves.
 */
public final class PlayerLanguage {
    // Likely names of the locale field across mappings, checked in order.
    private static final String[] KNOWN_FIELD_NAMES = {
        "language",
        "field_13993",
        "f_8940_",
        "field_71148_cg",
    };

    /**
     * Set at most once by resolve; when non-null it takes precedence over localeField.
     */
    private static volatile Method getter;
    private static volatile Field localeField;
    /**
     * Each resolve path writes this last, after getter or localeField. Through volatile ordering,
     * a reader that sees true also sees the chosen handle.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {
    }

    public static String of(ServerPlayer player) {
        if (player == null) {
            return "";
        }
        // An unsynchronized fast check. resolve rechecks under the class lock, so concurrent first
        // callers search only once.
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
            // A failed read is swallowed for this call only. The cached handle is kept, so the
            // next call tries the same read again.
            return "";
        }
    }

    private static synchronized void resolve(ServerPlayer sample) {
        if (resolved) {
            return;
        }
        // 1. Public accessor. Runtime-resolved via getMethod so the absence is benign.
        try {
            // getMethod also finds public methods inherited from superclasses, so an inherited
            // getLanguage qualifies too.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Fall through.
        }
        // 2a. Known field names.
        Field[] declared = ServerPlayer.class.getDeclaredFields();
        // The outer loop runs over names, so the earliest name in the list wins even if a later
        // name comes first in declaration order. Only fields declared directly on ServerPlayer are
        // searched.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (!Modifier.isStatic(f.getModifiers())
                        && f.getType() == String.class
                        && name.equals(f.getName())) {
                    try {
                        f.setAccessible(true);
                        localeField = f;
                        resolved = true;
                        return;
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            }
        }
        // 2b. Value fallback: walk instance String fields and pick the first whose runtime
        //     value looks like a locale.
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
                continue;
            }
            try {
                f.setAccessible(true);
                // This choice depends on the sample player's current value. If that value is unset
                // or unusual, another String field may match, and that field is then cached for
                // every later player.
                Object v = f.get(sample);
                if (v instanceof String s && looksLikeLocale(s)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        // All paths exhausted; cache the negative result so future calls don't keep walking.
        resolved = true;
    }

    private static boolean looksLikeLocale(String s) {
        // Accepts lengths from 4 to 16 inclusive.
        if (s.length() < 4 || s.length() > 16) {
            return false;
        }
        // At least two characters before the first underscore and at least one after it.
        int underscore = s.indexOf('_');
        // "en_us" has its underscore at index 2 and length 5, so it passes. "e_us" fails with the
        // underscore at index 1. "abc_" fails because the underscore is last. A string with no
        // underscore gives -1 and fails.
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
