/*
 * Gives other server classes a player's client language as a string, or the empty string on any
 * failure. The first call to of() runs resolve() under a lock. resolve() picks a getter, or else a
 * field from findLanguageField, and stores it in the volatile accessor. Every later call reuses
 * that accessor without locking. The resolved flag is set even when nothing is found, so a miss is
 * never retried.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * Reads a player's Minecraft client language from a server player.
 *
 * <p>The language is looked up by reflection: a {@code String getLanguage()}
 * method if present, otherwise a known language field, otherwise the first
 * String field whose value looks like a locale tag. The lookup runs once and
 * its result (hit or miss) is cached. Never throws.</p>
 */
public final class PlayerLanguage {

    /** Mapped and SRG candidate field names, so the fallback also holds if a mapping changes. */
    private static final String[] KNOWN_FIELD_NAMES = {"language", "field_13993", "f_8940_", "field_71148_cg"};

    /** A resolved {@code player -> language} accessor. */
    private interface Accessor {
        String get(ServerPlayerEntity player) throws ReflectiveOperationException;
    }

    /**
     * Both fields are volatile, and resolve() writes accessor before resolved, so a thread that
     * sees resolved as true also sees the accessor.
     */
    private static volatile Accessor accessor;
    private static volatile boolean resolved;

    private PlayerLanguage() {}

    /**
     * The player's language code (e.g. {@code "ja_jp"} / {@code "ja_JP"}), or an
     * empty string when it cannot be read.
     */
    public static String of(ServerPlayerEntity player) {
        if (player == null) {
            return "";
        }
        // This check runs without the lock; resolve() checks again under its lock, so two
        // concurrent first callers resolve only once.
        if (!resolved) {
            resolve(player);
        }
        Accessor a = accessor;
        if (a == null) {
            return "";
        }
        try {
            Object value = a.get(player);
            return value == null ? "" : value.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return "";
        }
    }

    /** One-time discovery against the player's concrete class. */
    private static synchronized void resolve(ServerPlayerEntity sample) {
        if (resolved) {
            return;
        }
        // The runtime class is used here, so getMethod also finds public getters declared on a
        // subclass or inherited from a superclass.
        Class<?> cls = sample.getClass();
        // 1) Prefer a no-arg 'String getLanguage()'.
        try {
            Method getter = cls.getMethod("getLanguage");
            // A getLanguage with any other return type is ignored, and the field search runs
            // instead.
            if (getter.getReturnType() == String.class) {
                final Method m = getter;
                accessor = p -> (String) m.invoke(p);
                resolved = true;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // no such getter
        }
        // 2) Fall back to the language string field.
        Field field = findLanguageField(sample);
        if (field != null) {
            final Field f = field;
            accessor = p -> {
                Object v = f.get(p);
                return v instanceof String ? (String) v : null;
            };
        }
        resolved = true;
    }

    /** Scans the declared fields of the player class for the language field. */
    private static Field findLanguageField(ServerPlayerEntity sample) {
        // Only fields declared directly on ServerPlayerEntity are searched, not fields of the
        // sample's runtime subclass.
        Field[] declared = ServerPlayerEntity.class.getDeclaredFields();
        // The outer loop runs over names, so the array order sets the priority: an earlier name
        // wins even if a later name is declared first.
        for (String name : KNOWN_FIELD_NAMES) {
            for (Field f : declared) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class || !name.equals(f.getName())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    return f;
                } catch (RuntimeException | LinkageError ignored) {
                    // keep looking
                }
            }
        }
        // Heuristic: the first String field whose value on the sample player looks like a locale tag.
        for (Field f : declared) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType() != String.class) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(sample);
                if (v instanceof String && looksLikeLocale((String) v)) {
                    return f;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // keep looking
            }
        }
        return null;
    }

    /** A locale tag: {@code aa_BB} style, 4..16 chars, underscore at index 2 or later and not last. */
    private static boolean looksLikeLocale(String s) {
        if (s.length() < 4 || s.length() > 16) {
            return false;
        }
        int underscore = s.indexOf('_');
        // Examples: "ja_jp" has length 5 and underscore 2 < 4, so it passes. "_abc" fails because
        // its underscore is at 0. "abc_" fails because its underscore is last. "abcd" fails
        // because indexOf gives -1.
        return underscore >= 2 && underscore < s.length() - 1;
    }
}
