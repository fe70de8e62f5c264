/*
 * Finds, once per run, a reflective way to read a ServerPlayer's locale, then reads it on every
 * call. The first call to of searches using that player and stores the getter or field in static
 * volatile fields. All later calls, for any player, reuse that choice, even when the choice is
 * nothing.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a player's current locale (e.g. {@code "en_us"}) by reflection.
 *
 * <p>Tries a public {@code getLanguage()} method first, then a String field of
 * {@link ServerPlayer} named as in {@link #KNOWN_FIELD_NAMES}, and finally any String instance
 * field whose value looks like a locale. Resolved once, on first use; never throws — if nothing
 * is found, {@link #of} returns "".
 */
public final class PlayerLanguage {

    /** Known names for the player's language field across mappings. */
    private static final String[] KNOWN_FIELD_NAMES = {
        "language", "field_13993", "f_8940_", "field_71148_cg"};

    /**
     * At most one of localeField and getter is ever set, and of checks getter first.
     */
    private static volatile Field localeField;
    private static volatile Method getter;
    /**
     * Written last in each successful branch, so a thread that sees resolved as true also sees the
     * getter or field written before it.
     */
    private static volatile boolean resolved;

    private PlayerLanguage() {
    }

    /** The player's current locale (e.g. {@code "en_us"}), or {@code ""} if it can't be
     *  resolved on this build or its value was never set. Never throws. */
    public static String of(ServerPlayer player) {
        if (player == null) return "";
        // A cheap unsynchronized check; resolve checks again under its lock, so the search runs
        // only once.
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

    private static synchronized void resolve(ServerPlayer sample) {
        if (resolved) return;
        // Prefer a public getLanguage() accessor where one exists.
        try {
            // getMethod only sees public methods and looks them up on the sample's runtime class,
            // so a public getLanguage declared on a subclass also counts.
            Method m = sample.getClass().getMethod("getLanguage");
            if (m.getReturnType() == String.class) {
                getter = m;
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        // Only fields declared directly on ServerPlayer are searched, not those of its
        // superclasses.
        Field[] declared = ServerPlayer.class.getDeclaredFields();
        // Prefer exact-name matches.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
                if (!name.equals(f.getName())) continue;
                try {
                    f.setAccessible(true);
                    localeField = f;
                    resolved = true;
                    return;
                } catch (RuntimeException | LinkageError ignored) {
                    // try the next candidate
                }
            }
        }
        // Fallback: any String instance field whose current value is locale-shaped.
        for (Field f : declared) {
            if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                if (v instanceof String s && looksLikeLocale(s)) {
                    localeField = f;
                    resolved = true;
                    return;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        // Setting resolved here stops the search from repeating on every later call.
        resolved = true;   // resolved-to-nothing — of() returns "" from now on
    }

    /** Shape-only check: 4–16 chars with an underscore after at least two chars and not last. */
    private static boolean looksLikeLocale(String s) {
        // For "en_us", the length 5 lies within 4 to 16 and the first underscore is at index 2,
        // below 4, so it passes. "abc_" fails because its underscore is last, and a string with no
        // underscore fails because indexOf returns -1.
        if (s.length() < 4 || s.length() > 16) return false;
        int underscore = s.indexOf('_');
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
